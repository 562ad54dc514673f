/*
 * Lets the user set a new password. The button checks connectivity, that both fields match, and
 * that the trimmed password has at least six characters. It then sends the first field to the
 * server behind a progress dialog. Success closes the screen; failure keeps it open for another
 * try.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.Utilities;

public class ChangePasswordActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		final EditText etPassword = (EditText) findViewById(R.id.change_password_et_pass1);
		final EditText etPassword2 = (EditText) findViewById(R.id.change_password_et_pass2);

		findViewById(R.id.change_password_btn_change).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utilities.isNetworkConnected(ChangePasswordActivity.this)) {
					toast("You are not connected to the internet.");
					return;
				}

				// Checked before the length, so a mismatch clears only the second field and puts
				// the cursor there for re-entry.
				if (!etPassword.getText().toString().equals(etPassword2.getText().toString())) {
					toast("Please re-enter your password.");
					etPassword2.setText("");
					etPassword2.requestFocus();
					return;
				}

				// Trimming applies only to this check. "  abcde " has five characters after
				// trimming and is rejected, while a password that passes is sent with its spaces.
				if (etPassword.getText().toString().trim().length() < 6) {
					toast("The password you entered is too short.");
					return;
				}

				final AlertDialog dialog = new AlertDialog.Builder(
						new ContextThemeWrapper(ChangePasswordActivity.this, R.style.Theme_AppCompat_Light))
						.setTitle("Loading").setMessage("Please wait").show();

				PacerAPI.changePassword(ChangePasswordActivity.this, etPassword.getText().toString(),
						new OnWebApiListener() {

							@Override
							public void onSuccess(Object response, String data) {
								dialog.dismiss();
								toast("Password changed successfully");
								finish();
							}

							@Override
							public void onFailed(String errorMsg) {
								dialog.dismiss();
								toast("Changing password failed: Please try again later.");
							}

						});
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Every close, by success or by back, plays the fade-in and slide-down pair.
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
	}
}
