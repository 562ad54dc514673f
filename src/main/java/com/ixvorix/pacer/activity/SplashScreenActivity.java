/*
 * Decides where the app starts. After showing the splash layout, redirect() picks one of four
 * routes from stored state and connectivity, and opens the tour, the login screen or the main
 * screen. The first-run, offline and not-logged-in routes each wait one second on a Handler, then
 * start the next activity and finish this one. The logged-in route sends the stored server token
 * through PacerAPI.login. On success it stores the returned token and profile and opens
 * MainActivity; on failure it clears the stored token and runs redirect() again on the UI thread.
 */
package com.ixvorix.pacer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.LoginResponse;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;
import com.facebook.Session;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SplashScreenActivity extends FacebookActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		redirect();
	}
	
	@Override
	protected void onUser() {
		// Hook from the FacebookActivity base. It stores the active session's access token, which
		// redirect() later checks through retrieveFacebookToken.
		Utilities.saveFacebookToken(this, Session.getActiveSession().getAccessToken());		
	}

	private void redirect() {
		//if first time after install
		
		if(Utilities.isFirstTimeAfterInstall(this)) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(SplashScreenActivity.this, TourActivity.class);
					// A false fromMain tells TourActivity to show its start screen and to open
					// LoginActivity when the tour ends.
					intent.putExtra("fromMain", false);
					startActivity(intent);
					finish();
				}
			}, 1000);
		} else if(!Utilities.isNetworkConnected(this)) {
			toast("Please connect to the internet to login");
			new Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					Intent intent = new Intent(SplashScreenActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000);
		} else if (Utilities.isPreviouslyLoggedIn(this)) {
			
			if(Utilities.retrieveFacebookToken(this)!=null){
				// The Facebook login starts alongside the server login below, not instead of it;
				// both run when a Facebook token is stored.
				doFacebookLogin();
			}
			
			// The stored server token is the login credential. On success the token in the reply
			// replaces it.
			PacerAPI.login(this, Utilities.retrieveServerToken(this), new OnWebApiListener() {
				
				@Override
				public void onSuccess(Object response, String data) {
					ObjectMapper mapper = new ObjectMapper();
					// Unknown JSON fields are ignored, so extra fields in the server reply do not
					// break parsing.
					mapper.configure(
							DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
							false);
					// A null response or null parse falls through to the thrown exception, which
					// is handled as a failed login.
					try {
						if (response != null) {
							LoginResponse parsedResponse = mapper.readValue(data,
									LoginResponse.class);
							if (parsedResponse != null) {
								com.ixvorix.pacer.model.LoginResponse loginData = parsedResponse.response_data;
								Utilities.saveServerToken(SplashScreenActivity.this,
										loginData.token);
								User.setAuthenticatedUser(loginData.profile);
								startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
			                    finish();
								// The return skips the throw below. The throw is reached only when
								// the response or the parsed value is null.
								return;
							}
						}
						throw new Exception("Unknown Exception");
					} catch (Exception ex) {
						onFailed(ex.getMessage());
					}
				}
				
				@Override
				public void onFailed(String errorMsg) {
					MyLog.e(SplashScreenActivity.this.getClass().getName(), errorMsg);
					Utilities.forgetToken(SplashScreenActivity.this);//some how the login failed
					toast("Login Failed");
					// redirect() is pushed onto the UI thread because it creates Handlers and
					// starts activities, while the thread that runs this callback is chosen by
					// PacerAPI.
					SplashScreenActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							redirect();
						}
					});
				}
			});
		} else {
			new Handler().postDelayed(new Runnable() {						
				@Override
				public void run() {
					Intent intent = new Intent(SplashScreenActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1000);
		}		
	}
}
