/*
 * Stand-in for the Facebook SDK 3 Session. There is no Facebook here: opening a session signs in
 * the account named by the system properties facebook.user.id, .email, .first_name,
 * .last_name, .username, .birthday and .gender, at once and on the caller's thread. Without
 * facebook.user.id the login fails (CLOSED_LOGIN_FAILED, no user). The access token is
 * "fb-token-" followed by the user id.
 */
package com.facebook;

import android.app.Activity;

import com.facebook.model.GraphUser;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final GraphUser user;
    private final SessionState state;

    private Session(GraphUser user) {
        this.user = user;
        this.state = user == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * allowLoginUI is accepted for the caller's sake: no login screen is ever shown.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        GraphUser user = null;
        if (System.getProperty("facebook.user.id") != null) {
            user = new GraphUser();
            for (String name : new String[] {"id", "email", "first_name", "last_name", "username", "birthday", "gender"}) {
                user.setProperty(name, System.getProperty("facebook.user." + name));
            }
        }
        activeSession = new Session(user);
        callback.call(activeSession, activeSession.state,
                user == null ? new Exception("No Facebook user is set (facebook.user.id)") : null);
        return activeSession;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return user == null ? null : "fb-token-" + user.getId();
    }

    GraphUser getUser() {
        return user;
    }
}
