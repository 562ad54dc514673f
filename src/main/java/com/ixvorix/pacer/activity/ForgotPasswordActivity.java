/*
 * Requests a password-reset email for the entered address. The button checks connectivity and the
 * address format, then calls the API behind a progress dialog. Success shows the address in a
 * toast and closes the screen; failure keeps it open.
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
import com.ixvorix.pacer.utils.Constants;
import com.ixvorix.pacer.utils.Utilities;

public class ForgotPasswordActivity extends BaseBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        final EditText etEmail = (EditText) findViewById(R.id.forgot_password_et_email);
        findViewById(R.id.forgot_password_btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utilities.isNetworkConnected(ForgotPasswordActivity.this)) {
                    toast("You are not connected to the internet.");
                    return;
                }

                // The address is lowercased and trimmed only for this check; the request sends it
                // trimmed, and the success toast uses the text as entered.
                if (Constants.EMAIL_PATTERN.matcher(etEmail.getText().toString().toLowerCase().trim()).matches()) {

                    // The ContextThemeWrapper gives the dialog the AppCompat light style
                    // regardless of the activity's own theme.
                    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                            ForgotPasswordActivity.this, R.style.Theme_AppCompat_Light)).setTitle("Loading")
                            .setMessage("Please wait").show();

                    PacerAPI.forgetPassword(ForgotPasswordActivity.this, etEmail.getText().toString().trim(),
                            new OnWebApiListener() {

                                @Override
                                public void onSuccess(Object response, String data) {
                                    // The dialog is dismissed before the toast and finish, so it
                                    // does not outlive the activity.
                                    dialog.dismiss();
                                    toast("Successfully sent email to " + etEmail.getText().toString());
                                    finish();
                                }

                                @Override
                                public void onFailed(String errorMsg) {
                                    // The dialog is closed but the screen stays, so the user can
                                    // correct the address and retry.
                                    dialog.dismiss();
                                    toast("Password reset failed: Please check the email and / or network connectivity.");
                                }
                            });

                } else
                    toast("Please enter a valid email address");
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Plays fade-in and slide-down on every close, matching the slide-up that
        // EmailLoginActivity plays when it opens this screen.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
    }
}
