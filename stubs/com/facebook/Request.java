/*
 * Stand-in for the Facebook SDK 3 Request. While the session is open, a GET answers with the
 * session's user and a POST (a feed post) with the new post's id: user id, "_", a counter.
 * Otherwise the response holds an error. executeAsync calls back at once, on the caller's thread.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static int postCount;

    private final Session session;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    public void executeAsync() {
        if (session == null || session.getState() != SessionState.OPENED) {
            callback.onCompleted(new Response(null, new FacebookRequestError("The Facebook session is not open")));
        } else if (httpMethod == HttpMethod.GET) {
            callback.onCompleted(new Response(session.getUser(), null));
        } else {
            GraphObject post = new GraphObject();
            post.setProperty("id", session.getUser().getId() + "_" + (++postCount));
            callback.onCompleted(new Response(post, null));
        }
    }
}
