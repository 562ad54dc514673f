/*
 * Links the current account to a Facebook account. Creation shows a progress dialog, and each
 * resume waits two seconds, then starts the Facebook login if mUser is still unset. Once onUser
 * runs, it sends the active session token and user id to the server. On success it stores the
 * token and returns RESULT_OK; on failure it clears the stored token and finishes after an alert
 * or a toast.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.Utilities;
import com.facebook.Session;

public class FacebookAttachActivity extends FacebookActivity {

	AlertDialog firstDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		firstDialog = showProgressDialog("Contacting facebook" , "Please Wait ...") ;
	}

	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// The Handler binds to the thread running onPostResume and runs the check there after 2000
		// ms; every resume posts a new check.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				// When a user is already known the login is skipped, so a later resume does not
				// start it again.
				if(mUser == null)
				{
					doFacebookLogin() ;	
				}
			}
		}, 2000)	;
	}
	@Override
	protected void onUser() {
		// Replaces the first dialog with one for the linking request.
		hideDialog(firstDialog);
		final AlertDialog dialog = showProgressDialog("Linking account", "Linking Allianz Pacer with Facebook");
		
		PacerAPI.linkFacebookAccount(this, Session.getActiveSession().getAccessToken(),
				mUser.getId(), new OnWebApiListener() {
					
					@Override
					public void onSuccess(Object response, String data) {
						hideDialog(dialog);
						showAlertMessage(
								"Link Successful",
								"Your Allianz Pacer account is now linked to your Facebook account.\n"+
								"You can now share your activity with your friends and use Facebook login!", "Great !",
								new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										// The token is stored once the user closes the success
										// message, by its button or by back.
										Utilities.saveFacebookToken(FacebookAttachActivity.this, Session.getActiveSession().getAccessToken() );
										setResult(RESULT_OK);
										finish() ;
									}
								});
					}
					
					@Override
					public void onFailed(String errorMsg) {
						hideDialog(dialog);
						// The stored token is cleared on every failure, before either message is
						// shown.
						Utilities.forgetFacebookToken(FacebookAttachActivity.this);
						if (errorMsg != null && errorMsg.equalsIgnoreCase("0001")) {
						
							// The alert is built on the main thread; its OK button and back both
							// finish the activity without setting a result.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									new AlertDialog.Builder(new ContextThemeWrapper( FacebookAttachActivity.this , R.style.Theme_AppCompat_Light)).setTitle("Facebook Account Exists")
									.setMessage("The Facebook account is already attached to another Allianz Pacer account.\n"+
														"to login with your Facebook account, please try logging out and clicking \"Sign in with Facebook\".").setNegativeButton("OK", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															finish() ;
															
														}
													}).setOnCancelListener(new DialogInterface.OnCancelListener() {
														
														@Override
														public void onCancel(DialogInterface dialog) {
															finish() ;
														}
													}).show()	;
								}
							});
						} else
						{
							toast("Account linking failed");
							finish() ;
						}
						
					}
				});		
	}
}
