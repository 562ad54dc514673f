/*
 * Signs a user in with email and password, and links to sign-up and password reset. The sign-in
 * button checks connectivity and input format, then calls the login API. On success it parses the
 * response, stores the server token and the authenticated user, opens MainActivity and finishes
 * with RESULT_OK. Sign-up is started for a result, so its success also closes this screen and
 * passes RESULT_OK on to whoever opened it.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.LoginResponse;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.Constants;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class EmailLoginActivity extends BaseBaseActivity implements View.OnClickListener {

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);
        initViews();
    }

    /**
     * Request code for sign-up; onActivityResult finishes this screen only for this code together
     * with RESULT_OK.
     */
    private static final int REQUEST_EXIT = 1;

    protected void initViews() {
        etEmail = (EditText) findViewById(R.id.login_email_et_email);
        etPassword = (EditText) findViewById(R.id.login_email_et_password);

        TextView tvForgot = (TextView) findViewById(R.id.login_email_tv_forgot);
        TextView tvNewAccount = (TextView) findViewById(R.id.login_email_tv_new);

        Button btnSignIn = (Button) findViewById(R.id.login_email_btn_sign_in);
        tvForgot.setOnClickListener(this);
        tvNewAccount.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);
        
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_email_tv_new: {
                Intent intent = new Intent(EmailLoginActivity.this, SignUpStage1Activity.class);
                startActivityForResult(intent, REQUEST_EXIT);
                break;
            }

            case R.id.login_email_tv_forgot: {
                Intent intent = new Intent(EmailLoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                // The slide-up entry pairs with the slide-down exit that ForgotPasswordActivity
                // plays in its finish.
                overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
                break;
            }

            case R.id.login_email_btn_sign_in: {

                if (!Utilities.isNetworkConnected(EmailLoginActivity.this)) {
                    toast("You are not connected to the internet.");
                    break;
                }

                // Short-circuit: when the email fails, the password is not checked, and one toast
                // covers both.
                if (!verifyUserName() || !verifyPassword()) {
                    // display error
                    toast("Please check your username and/or password");
                    break;
                }

                final AlertDialog dialog = showProgressDialog("Signing in", "Please wait");

                PacerAPI.login(EmailLoginActivity.this, etEmail.getText().toString(), etPassword.getText()
                        .toString(), new OnWebApiListener() {

                    @Override
                    public void onSuccess(Object response, String data) {
                        hideDialog(dialog);
                        ObjectMapper mapper = new ObjectMapper();
                        // Unknown JSON fields are ignored, so extra server fields do not turn a
                        // good login into a parse failure.
                        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        try {
                            // A missing response or missing response_data both end in the catch
                            // below, which reports them as a failed login.
                            if (response != null) {
                                // The body is read as the networking wrapper, whose response_data
                                // holds the model LoginResponse with the token and profile.
                                LoginResponse loginResponse = mapper.readValue(data,
                                        com.ixvorix.pacer.networking.LoginResponse.class).response_data;

                                if (loginResponse == null)
                                    throw new Exception("Unknown Exception");

                                // Token and user are stored before MainActivity starts, so that
                                // screen can read them.
                                Utilities.saveServerToken(EmailLoginActivity.this, loginResponse.token);
                                User.setAuthenticatedUser(loginResponse.profile);

                                startActivity(new Intent(EmailLoginActivity.this, MainActivity.class));
                                // RESULT_OK tells the activity that started this one that the
                                // login finished.
                                setResult(RESULT_OK, null);
                                finish();
                            } else
                                throw new Exception("Unknown Exception");
                        } catch (Exception ex) {
                            // Any thrown exception, including a Jackson parse error, goes through
                            // onFailed, which hides the dialog again and shows the failure
                            // message.
                            onFailed(ex.getMessage());
                        }

                    }

                    @Override
                    public void onFailed(String errorMsg) {

                        hideDialog(dialog);
                        MyLog.e(EmailLoginActivity.this.getClass().getName(), errorMsg);
                        // Only the exact code "0001", in any letter case, gets the alert dialog;
                        // any other message, null included, gets a toast.
                        if (errorMsg != null && errorMsg.equalsIgnoreCase("0001"))
                            showAlertMessage("Login Failed", "Invalid email/password");
                        else
                            toast("Login Failed");

                    }
                });
                break;
            }
        }
    }

    private boolean verifyPassword() {

        String password = etPassword.getText().toString();
        // Needs at least five characters after trimming: "abcd" fails and "abcde" passes.
        return password.trim().length() > 4;
    }

    private boolean verifyUserName() {
        String email = etEmail.getText().toString().toLowerCase();
        // The pattern is matched against the lowercased, untrimmed text. Leading or trailing
        // spaces pass the length test but must still satisfy the pattern.
        return email.trim().length() > 0 && Constants.EMAIL_PATTERN.matcher(email).matches();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as backing out of sign-up, leaves this screen open.
        if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            // Exiting
            setResult(RESULT_OK, null);
            finish();
        }
    }
}// End of activity
