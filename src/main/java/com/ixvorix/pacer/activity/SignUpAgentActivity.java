/*
 * Collects an agent's sign-up details and sends them to the server through PacerAPI.signUpAgent.
 * onCreate builds the views and prefills name, email, photo and token from intent extras. onClick
 * routes taps to the company picker, the photo picker, the two document screens and the submit
 * path. A tap never leaves either agreement box ticked: onClick clears it, and only
 * onActivityResult sets it from the document screen's result. hasImage and companyId are shared
 * state, written by the async photo load, the picker dialog and onActivityResult, and read by
 * validateAndCreateAccount.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.LoginResponse;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.Constants;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayOutputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SignUpAgentActivity extends BaseBaseActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult. onActivityResult tells the three returning screens
	 * apart by these values (2 here, 1 and 3 below), so they must stay distinct.
	 */
	private final static int	CODE_TERMS_AND_CONDITIONS	= 2;

	private CheckBox			cbTermsAndConditions,
								cbPrivacyPolicy;
	private TextView			tvCompany;
	private ImageView			ivUpload;
	/**
	 * Set only from intent extras, so both stay null for a plain email sign-up and are passed to
	 * signUpAgent as they are.
	 */
	String						facebookToken,
								facebookId;
	private EditText			etName,
								etEmail,
								etPassword1,
								etPassword2;

	private final static int	CODE_PRIVACY_POLICY			= 1;
	private final static int	CODE_IMPORT_PHOTO			= 3;
	/**
	 * True only while ivUpload shows a picked or loaded photo rather than the placeholder. It
	 * decides whether the drawable is encoded and sent, so it must be cleared whenever the
	 * placeholder is restored.
	 */
	private boolean				hasImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_agent);
		// initViews must run before the extras are read, because the prefill below writes into
		// etName, etEmail and ivUpload.
		initViews();
		Intent currentIntent = getIntent();
		if (currentIntent.hasExtra("facebook_id"))
		{
			facebookId = currentIntent.getStringExtra("facebook_id");
			// The picture loads asynchronously and hasImage is set only when the listener fires,
			// so a sign-up submitted before then is sent without a photo.
			ImageLoader.getInstance().displayImage(String.format("http://graph.facebook.com/%s/picture?type=large", facebookId), ivUpload, Utilities.getImageLoaderOptions(this),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view)
						{

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
							// Failure and cancellation both restore the upload placeholder and
							// clear hasImage, so the placeholder is not encoded as the user's
							// photo.
							hasImage = false;
							ivUpload.setImageResource(R.drawable.signup_ic_upload);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							hasImage = true;
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
							hasImage = false;
							ivUpload.setImageResource(R.drawable.signup_ic_upload);
						}
					});
		}
		if (currentIntent.hasExtra("facebook_token"))
			facebookToken = currentIntent.getStringExtra("facebook_token");
		if (currentIntent.hasExtra("name"))
			etName.setText(currentIntent.getStringExtra("name"));
		if (currentIntent.hasExtra("email"))
			etEmail.setText(currentIntent.getStringExtra("email"));
	}

	private void initViews()
	{
		etName = (EditText) findViewById(R.id.signup_agent_et_name);
		etEmail = (EditText) findViewById(R.id.signup_agent_et_email);
		etPassword1 = (EditText) findViewById(R.id.signup_agent_et_password1);
		etPassword2 = (EditText) findViewById(R.id.signup_agent_et_password2);
		tvCompany = (TextView) findViewById(R.id.signup_agent_tv_company);
		cbTermsAndConditions = (CheckBox) findViewById(R.id.signup_agent_cb_tnc);
		cbPrivacyPolicy = (CheckBox) findViewById(R.id.signup_agent_cb_pp);
		ivUpload = (ImageView) findViewById(R.id.signup_agent_btn_upload);
		ivUpload.setOnClickListener(this);
		ivUpload.setOnClickListener(this);
		cbPrivacyPolicy.setOnClickListener(this);
		cbTermsAndConditions.setOnClickListener(this);
		findViewById(R.id.signup_agent_btn_company).setOnClickListener(this);
		findViewById(R.id.signup_agent_btn_signup).setOnClickListener(this);
		// Below API level 17, the left padding of both checkboxes is replaced by 15sp converted to
		// pixels, and the other three paddings are kept.
		if (Build.VERSION.SDK_INT < 17)
		{
			cbTermsAndConditions.setPadding(Utilities.convertSpToPixels(this, 15), cbTermsAndConditions.getPaddingTop(), cbTermsAndConditions.getPaddingRight(), cbTermsAndConditions.getPaddingBottom());
			cbPrivacyPolicy.setPadding(Utilities.convertSpToPixels(this, 15), cbPrivacyPolicy.getPaddingTop(), cbPrivacyPolicy.getPaddingRight(), cbPrivacyPolicy.getPaddingBottom());
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.signup_agent_btn_company:
				showCompaniesList();
				break;
			case R.id.signup_agent_btn_signup:
				// Connectivity is checked before validation, so an offline user sees only the
				// network toast.
				if (!Utilities.isNetworkConnected(this))
				{
					toast("You are not connected to the internet.");
				} else
				{
					validateAndCreateAccount();
				}
				break;
			case R.id.signup_agent_cb_pp:
				// The tap's own toggle is undone at once. The box becomes checked only if the
				// document screen returns RESULT_OK to onActivityResult.
				cbPrivacyPolicy.setChecked(false);
				showPrivacyPolicy();
				break;
			case R.id.signup_agent_cb_tnc:
				cbTermsAndConditions.setChecked(false);
				showTermsAndConditions();
				break;
			case R.id.signup_agent_btn_upload:
				showImagePicker();
				break;
		}
	}

	/**
	 * Index into R.array.companies chosen in the dialog. The value -1 means no choice yet and
	 * blocks sign-up in validateAndCreateAccount.
	 */
	int	companyId	= -1;

	private void showCompaniesList()
	{
		final String[] companies = getResources().getStringArray(R.array.companies);
		// With no company chosen the list preselects row 0, but companyId stays -1 until a row is
		// tapped. For example, opening the list and pressing Cancel still fails the company check.
		showDialogWithOptions("Choose Company", companies, companyId == -1 ? 0 : companyId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				companyId = which;
				tvCompany.setText(companies[companyId]);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Checks run in a fixed order and only the first failure is shown: email, name, company,
	 * password, then the two agreements. When all pass, the contact notice is shown, and the
	 * request is sent from its button listener.
	 */
	private void validateAndCreateAccount()
	{
		if (!verifyUserName())
		{
			toast("Please enter a valid email");
		} else if (etName.getText().toString().trim().length() < 1)
		{
			toast("Please enter a valid name");
		} else if (companyId < 0)
		{
			toast("Please choose your company");
		} else if (!verifyPassword())
		{
			toast("Please check the password fields");
		} else if (!cbTermsAndConditions.isChecked())
		{
			toast("You must agree on Terms and Conditions");
		} else if (!cbPrivacyPolicy.isChecked())
		{
			toast("You must agree to the privacy policy");
		} else
		{
			// The photo is read back from ivUpload's drawable and encoded as JPEG at quality 100.
			// With no photo the array stays null.
			byte[] imageInByte = null;
			if (hasImage)
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable) ivUpload.getDrawable();
				Bitmap bitmap = bitmapDrawable.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				imageInByte = stream.toByteArray();
			}
			// Copied into a final local so the anonymous listener can capture it.
			final byte[] finalImageInByte = imageInByte;
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, final int which) {

					final AlertDialog progressDlg = showProgressDialog("Creating Account", "Please wait");
					// Both dialog buttons share this listener, and "which" is BUTTON_POSITIVE only
					// for the "Yes" button, so the flag sent to the server is true only when
					// the user accepts the contact notice. Either answer still creates the
					// account.
					PacerAPI.signUpAgent(SignUpAgentActivity.this, facebookToken, facebookId, etName.getText().toString(), etEmail.getText().toString(),
							tvCompany.getText().toString(), etPassword1.getText().toString(), finalImageInByte, which == DialogInterface.BUTTON_POSITIVE, new OnWebApiListener() {

								@Override
								public void onSuccess(Object object, String strResult)
								{
									hideDialog(progressDlg);
									ObjectMapper mapper = new ObjectMapper();
									mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
									try
									{
										if (object != null)
										{
											// The mapper set up above ignores unknown JSON fields.
											// The body is read into the networking LoginResponse
											// wrapper, whose response_data field, typed as the
											// model LoginResponse, carries the token and profile.
											LoginResponse responseData = mapper.readValue(strResult, com.ixvorix.pacer.networking.LoginResponse.class).response_data;
											if (responseData != null)
											{
												// Token and profile are stored before MainActivity
												// starts. setResult and finish then close this
												// screen, and return skips the throw below.
												Utilities.saveServerToken(SignUpAgentActivity.this, responseData.token);
												User.setAuthenticatedUser(responseData.profile);
												startActivity(new Intent(SignUpAgentActivity.this, MainActivity.class));
												setResult(RESULT_OK, null);
												finish();
												return;
											}
										}
										// A null object or missing response_data ends up here and
										// is reported like a failed sign-up.
										throw new Exception("Unknown Exception");
									} catch (Exception ex)
									{
										onFailed(ex.getMessage());
									}
								}

								@Override
								public void onFailed(String strMessage)
								{
									hideDialog(progressDlg);
									MyLog.e(SignUpAgentActivity.this.getClass().getName(), strMessage);
									// The server code "0001" is shown as an email-in-use alert.
									// Any other message, including a parse error passed on from
									// onSuccess, gets the generic toast.
									if (strMessage != null && strMessage.equalsIgnoreCase("0001"))
									{
										showAlertMessage("Sign Up Failed", "Email address is already in use.");
									} else
									{
										toast("Login Failed");
									}
								}
							});

				}
			};
			AlertDialog.Builder notice = new AlertDialog.Builder(new ContextThemeWrapper(this, android.support.v7.appcompat.R.style.Theme_AppCompat_Light));
			notice.setTitle("Creating new account");
			notice.setMessage("I understand that the Allianz Group and their agents may contact me on Allianz services and / or products which may be of interest to me and I confirm the following");
			// Both buttons use the same listener, so this dialog only sets the consent flag. If it
			// is dismissed without a button, no request is sent.
			notice.setNegativeButton("No", click);
			notice.setPositiveButton("Yes", click);
			notice.show();
		}
	}

	private boolean verifyPassword()
	{
		String password = etPassword1.getText().toString();
		// The password needs more than four characters after trimming: "abcd" fails and "abcde"
		// passes. The untrimmed text must also equal the confirmation exactly.
		return password.trim().length() > 4 && password.equals(etPassword2.getText().toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case CODE_PRIVACY_POLICY:
				// Any result other than RESULT_OK, including backing out, leaves the box
				// unchecked.
				cbPrivacyPolicy.setChecked(resultCode == RESULT_OK);
				break;
			case CODE_TERMS_AND_CONDITIONS:
				cbTermsAndConditions.setChecked(resultCode == RESULT_OK);
				break;
			case CODE_IMPORT_PHOTO:
				if (resultCode == RESULT_OK)
				{
					// The picked image is scaled by Utilities.getThumbnailBitmap with 200 before
					// display. Because validateAndCreateAccount reads the photo back from
					// ivUpload, this thumbnail is what gets uploaded, not the picked file.
					Uri selectedImage = data.getData();
					ivUpload.setImageBitmap(Utilities.getThumbnailBitmap(this, selectedImage, 200));
					hasImage = true;
				}
				break;
		}
	}

	private void showImagePicker()
	{
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto, CODE_IMPORT_PHOTO);
	}

	private void showTermsAndConditions()
	{
		Intent intent = new Intent(this, TncActivity.class);
		intent.putExtra("title", "Terms & Conditions");
		intent.putExtra("html", "file:///android_asset/terms.html");
		startActivityForResult(intent, CODE_TERMS_AND_CONDITIONS);
		// The transition is set right after startActivityForResult so that it applies to this
		// launch.
		overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

	private void showPrivacyPolicy()
	{
		Intent intent = new Intent(this, TncActivity.class);
		intent.putExtra("title", "Privacy Policy");
		intent.putExtra("html", "file:///android_asset/policy.html");
		startActivityForResult(intent, CODE_PRIVACY_POLICY);
		overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

	private void showDialogWithOptions(String title, String[] array, int selectionId, DialogInterface.OnClickListener onClickListener)
	{
		AlertDialog.Builder notice = new AlertDialog.Builder(new ContextThemeWrapper(this, android.support.v7.appcompat.R.style.Theme_AppCompat_Light));
		notice.setTitle(title);
		// A negative selection is clamped to 0, so the list always shows a checked row. The item
		// listener, not a positive button, commits the choice.
		notice.setSingleChoiceItems(array, selectionId < 0 ? 0 : selectionId, onClickListener);
		notice.setNegativeButton("Cancel", null);
		notice.show();
	}

	private boolean verifyUserName()
	{
		// The email is lowercased before it is matched against EMAIL_PATTERN, but it is sent to
		// the server as typed.
		String text = etEmail.getText().toString().toLowerCase();
		return text.trim().length() > 0 && Constants.EMAIL_PATTERN.matcher(text).matches();
	}
}
