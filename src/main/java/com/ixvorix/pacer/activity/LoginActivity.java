/*
 * Entry screen offering Facebook login, email login and sign-up. Email login and sign-up open
 * their own activities with REQUEST_EXIT, and onActivityResult closes this screen when they return
 * RESULT_OK. The Facebook button sets didClickLogin and starts the Facebook flow; onUser,
 * overridden from FacebookActivity, then sends the session token, Facebook id and email to
 * PacerAPI.loginFacebook, but only when that flag is set. On success the server token and profile
 * are stored and MainActivity opens; error "0003" opens sign-up prefilled with Facebook data.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.SocialLoginResponse;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;
import com.facebook.AppEventsLogger;
import com.facebook.Session;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class LoginActivity extends FacebookActivity implements View.OnClickListener {

	private View btnFacebook;
	private View btnEmail;
	private View btnSignUp;

	/**
	 * Request code for child screens whose RESULT_OK means this screen should close.
	 */
	private static final int REQUEST_EXIT = 1;

	/**
	 * Results for this code are only logged together with their intent data.
	 */
	private static final int REQUEST_LOGIN = 2;

	/**
	 * Set only by the Facebook button and cleared in onUser, so a server login starts only after
	 * the user taps that button, and only once per tap.
	 */
	private boolean didClickLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initViews();

		didClickLogin = false;

		Utilities.checkForNewVersion(this);

	}

	@Override
	protected void onResume() {
		super.onResume();

		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	private void initViews() {

		btnFacebook = findViewById(R.id.login_btn_facebook);
		btnEmail = findViewById(R.id.login_btn_email);
		btnSignUp = findViewById(R.id.login_btn_sign_up);
		btnFacebook.setOnClickListener(this);
		btnEmail.setOnClickListener(this);
		btnSignUp.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// While offline every button is blocked, before the clicked id is even checked.
		if (!Utilities.isNetworkConnected(this)) {

			toast("You are not connected to the internet.");

		} else {

			switch (v.getId()) {
			case R.id.login_btn_facebook:
				this.didClickLogin = true;
				doFacebookLogin();

				break;
			case R.id.login_btn_email:
				startActivityForResult(
						new Intent(this, EmailLoginActivity.class),
						REQUEST_EXIT);
				break;
			case R.id.login_btn_sign_up:
				startActivityForResult(
						new Intent(this, SignUpStage1Activity.class),
						REQUEST_EXIT);

				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EXIT) {
			// RESULT_OK from email login or sign-up finishes this screen, so Back does not return
			// to it.
			if (resultCode == RESULT_OK) {

				finish();
			}
		} else if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				// data is used without a null check, so a RESULT_OK for this code must carry an
				// intent.
				MyLog.i(getClass().getName(), data.toString());
			}
		}

	}

	@Override
	protected void onUser() {

		if (this.didClickLogin) {

			// Cleared before the request is sent, so another onUser call cannot start a second
			// login.
			this.didClickLogin = false;
			final AlertDialog dialog = showProgressDialog("Signing in",
					"Please wait ... ");
			// Needs an active Facebook session and mUser to be set.
			PacerAPI.loginFacebook(this, Session.getActiveSession()
					.getAccessToken(), mUser.getId(), (String) mUser
					.getProperty("email"), new OnWebApiListener() {

				@Override
				public void onSuccess(Object response, String data) {
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(
							DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
							false);
					try {
						if (response != null) {

							SocialLoginResponse loginResponse = mapper
									.readValue(data,
											com.ixvorix.pacer.networking.SocialLoginResponse.class).response_data;
							// A missing response_data counts as a failure and reaches the catch,
							// which shows the "Login Failed" toast.
							if (loginResponse != null) {
								Utilities.saveServerToken(LoginActivity.this,
										loginResponse.token);
								User.setAuthenticatedUser(loginResponse.profile);

								startActivityForResult(new Intent(
										LoginActivity.this, MainActivity.class),
										REQUEST_EXIT);
								toast("Successfully signed in.");
								// Finishing removes the login screen from the back stack once the
								// user is signed in.
								LoginActivity.this.finish();
							} else {
								throw new Exception("Unknown Exception");
							}
						} else {
							throw new Exception("Unknown Exception");
						}
					} catch (Exception ex) {
						MyLog.e(LoginActivity.this.getClass().getName(),
								ex.getMessage());
						toast("Login Failed");
					} finally {
						// The finally block closes the dialog on success and on every failure
						// path.
						hideDialog(dialog);
					}

				}

				@Override
				public void onFailed(String errorMsg) {
					hideDialog(dialog);
					// server error codes: "0003" = no account for this Facebook user, "0001" = already linked
					if (errorMsg != null
							&& errorMsg.equalsIgnoreCase("0003")) {
						// For an account that does not exist yet, sign-up stage 1 is opened with
						// the Facebook token, id, full name, email, birthday and gender.
						Intent i = new Intent(
								LoginActivity.this,
								SignUpStage1Activity.class);
						i.putExtra("facebook_token", Session.getActiveSession()
								.getAccessToken());
						i.putExtra("facebook_id", mUser.getId());
						i.putExtra("name", mUser.getFirstName() + " "
								+ mUser.getLastName());

						String userEmail = (String) mUser.getProperty("email");

						if (userEmail == null) {
							// A missing email is replaced by an address built from the username
							// ("null@facebook.com" when that is missing too).
							userEmail = mUser.getUsername() + "@facebook.com";
						}

						i.putExtra("email", userEmail);
						i.putExtra("birthdate", mUser.getBirthday());

						// Gender is added only when Facebook returned it.
						if (mUser.getProperty("gender") != null) {
							i.putExtra("gender",
									(String) mUser.getProperty("gender"));
						}

						// Uses REQUEST_EXIT so that a completed sign-up also closes this screen.
						startActivityForResult(i, REQUEST_EXIT);
					} else if (errorMsg != null
							&& errorMsg.equalsIgnoreCase("0001")) {

						showAlertMessage(
								"Facebook account exists",
								"The Facebook account you're trying to link is already linked to another StrideUp account.");
					}

					// Every failure is logged, including codes other than the two handled above,
					// which show the user nothing.
					MyLog.e(getClass().getName(), errorMsg);

				}
			});
		}

	}
}
