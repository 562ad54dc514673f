package com.ixvorix.pacer.activity;

import com.ixvorix.pacer.utils.MyLog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

/**
 * Base of the screens that sign in with Facebook: doFacebookLogin opens the session, loads the
 * signed-in user into mUser and then calls onUser. A failed login is only logged.
 */
public abstract class FacebookActivity extends BaseBaseActivity {

	protected GraphUser mUser;

	protected void doFacebookLogin() {
		Session.openActiveSession(this, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (state != SessionState.OPENED) {
					MyLog.e(FacebookActivity.this.getClass().getName(), "Facebook login failed: " + exception);
					return;
				}
				Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user == null) {
							MyLog.e(FacebookActivity.this.getClass().getName(), "Facebook user not loaded: "
									+ response.getError().getErrorMessage());
							return;
						}
						mUser = user;
						onUser();
					}
				}).executeAsync();
			}
		});
	}

	/**
	 * Called once mUser holds the signed-in Facebook user.
	 */
	protected abstract void onUser();
}
