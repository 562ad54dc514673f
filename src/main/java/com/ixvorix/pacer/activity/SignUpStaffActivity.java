/*
 * Collects a staff member's sign-up details, checks them, and submits them with an optional
 * profile photo, then opens the main screen on success. Company, branch and department are picked
 * from single-choice dialogs, and each pick is stored as an index in companyId, branchId or
 * departmentId. Picking a company reveals the branch button, and picking the HQ branch reveals the
 * department button. The agreement checkboxes are set only from the result of their document
 * screens. Submission runs after validation passes and a consent dialog is answered.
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

public class SignUpStaffActivity extends BaseBaseActivity implements
		View.OnClickListener {

	/**
	 * Branch string arrays looked up by companyId, so the position here is taken as the company
	 * index; for example companyId 1 loads R.array.agic_branches.
	 */
	private static final int[] BRANCHES = new int[] { R.array.alim_branches,
			R.array.agic_branches, R.array.amb_branches };

	/**
	 * Request codes that tell the three kinds of result apart in onActivityResult.
	 */
	private static final int CODE_PRIVACY_POLICY = 1;
	private static final int CODE_TERMS_AND_CONDITIONS = 2;
	private static final int CODE_IMPORT_PHOTO = 3;
	/**
	 * True only while ivUpload shows a photo loaded from Facebook or picked from the gallery; when
	 * false, no image bytes are sent on submission.
	 */
	private boolean hasImage;

	private EditText etName;
	private EditText etEmail;
	private TextView tvCompany;
	private TextView tvDepartment;
	private TextView tvBranch;
	private CheckBox cbPrivacyPolicy;
	private CheckBox cbTermsAndConditions;
	private ImageView ivUpload;
	private View btnBranch;
	private View btnDepartment;
	/**
	 * -1 means nothing chosen yet; otherwise each holds the index picked in the matching dialog,
	 * which validateAndCreateAccount checks.
	 */
	int companyId = -1;
	int branchId = -1;
	int departmentId = -1;
	/**
	 * Read from the launching intent and passed unchanged to the sign-up call; both stay null when
	 * the intent lacks them.
	 */
	String facebookId;
	String facebookToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_staff);
		initViews();
		Intent currentIntent = getIntent();

		// With a Facebook id, the public profile picture is loaded into the upload button, and
		// hasImage follows the outcome, so a failed or cancelled load restores the upload icon and
		// nothing is uploaded.
		if (currentIntent.hasExtra("facebook_id")) {
			this.facebookId = currentIntent.getStringExtra("facebook_id");
			ImageLoader
					.getInstance()
					.displayImage(
							String.format(
									"http://graph.facebook.com/%s/picture?type=large",
									this.facebookId),
							this.ivUpload,
							Utilities.getImageLoaderOptions(this),
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									hasImage = false;
									ivUpload.setImageResource(R.drawable.signup_ic_upload);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									hasImage = true;
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									hasImage = false;
									ivUpload.setImageResource(R.drawable.signup_ic_upload);
								}
							});
		}

		if (currentIntent.hasExtra("facebook_token")) {
			this.facebookToken = currentIntent.getStringExtra("facebook_token");
		}

		// Prefills only the name; the email field is left for the user.
		if (currentIntent.hasExtra("name")) {
			etName.setText(currentIntent.getStringExtra("name"));
		}

	}

	/**
	 * Binds views and sends every click to onClick; onCreate calls it before reading the intent
	 * because the Facebook photo and name are written into these views.
	 */
	private void initViews() {

		etName = (EditText) findViewById(R.id.signup_staff_et_name);
		etEmail = (EditText) findViewById(R.id.signup_staff_et_email);
		tvCompany = (TextView) findViewById(R.id.signup_staff_tv_company);
		tvBranch = (TextView) findViewById(R.id.signup_staff_tv_branch);
		tvDepartment = (TextView) findViewById(R.id.signup_staff_tv_department);

		cbTermsAndConditions = (CheckBox) findViewById(R.id.signup_staff_cb_tnc);
		cbPrivacyPolicy = (CheckBox) findViewById(R.id.signup_staff_cb_pp);

		ivUpload = (ImageView) findViewById(R.id.signup_staff_btn_upload);
		ivUpload.setOnClickListener(this);

		btnBranch = findViewById(R.id.signup_staff_btn_branch);
		btnDepartment = findViewById(R.id.signup_staff_btn_department);

		ivUpload.setOnClickListener(this);
		cbPrivacyPolicy.setOnClickListener(this);
		cbTermsAndConditions.setOnClickListener(this);
		btnBranch.setOnClickListener(this);
		btnDepartment.setOnClickListener(this);
		findViewById(R.id.signup_staff_btn_company).setOnClickListener(this);
		findViewById(R.id.signup_staff_btn_signup).setOnClickListener(this);

		// Below API 17 both checkboxes get a left padding of 15sp converted to pixels, keeping
		// their other three paddings.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			cbTermsAndConditions.setPadding(
					Utilities.convertSpToPixels(this, 15),
					cbTermsAndConditions.getPaddingTop(),
					cbTermsAndConditions.getPaddingRight(),
					cbTermsAndConditions.getPaddingBottom());
			cbPrivacyPolicy.setPadding(Utilities.convertSpToPixels(this, 15),
					cbPrivacyPolicy.getPaddingTop(),
					cbPrivacyPolicy.getPaddingRight(),
					cbPrivacyPolicy.getPaddingBottom());
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.signup_staff_btn_company:
			showCompaniesList();
			break;
		case R.id.signup_staff_btn_branch:
			showBranchList();
			break;
		case R.id.signup_staff_btn_department:
			showDepartmentList();
			break;
		case R.id.signup_staff_btn_upload:

			showImagePicker();

			break;
		// Clearing the box undoes the tick this click just made; it becomes checked only when the
		// document screen returns RESULT_OK.
		case R.id.signup_staff_cb_tnc:
			cbTermsAndConditions.setChecked(false);
			showTermsAndConditions();
			break;
		case R.id.signup_staff_cb_pp:
			cbPrivacyPolicy.setChecked(false);
			showPrivacyPolicy();
			break;
		// The network check comes before validation, so an offline user sees only the connection
		// message.
		case R.id.signup_staff_btn_signup:
			if (!Utilities.isNetworkConnected(SignUpStaffActivity.this)) {
				toast("You are not connected to the internet.");
			} else {
				validateAndCreateAccount();
			}
			break;
		}
	}

	/**
	 * Opens the department list with the previous choice preselected, or index 0 when none; a tap
	 * stores the index and shows its label.
	 */
	private void showDepartmentList() {
		final String[] departments = getResources().getStringArray(
				R.array.departments);

		showDialogWithOptions("Choose Department", departments,
				departmentId == -1 ? 0 : departmentId,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						departmentId = which;
						tvDepartment.setText(departments[departmentId]);
						dialog.dismiss();
					}
				});

	}

	/**
	 * Choosing a company shows the branch button, clears the branch label and choice and hides the
	 * department button until an HQ branch is chosen.
	 */
	private void showCompaniesList() {
		final String[] companies = getResources().getStringArray(
				R.array.companies);

		showDialogWithOptions("Choose Company", companies,
				companyId == -1 ? 0 : companyId,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						companyId = which;
						tvCompany.setText(companies[companyId]);
						btnBranch.setVisibility(View.VISIBLE);
						tvBranch.setText("");
						branchId = -1;
						btnDepartment.setVisibility(View.GONE);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Loads the chosen company's branches from BRANCHES[companyId], e.g. companyId 2 gives
	 * R.array.amb_branches; the HQ branch shows the department button, any other hides it, and the
	 * department label and choice are cleared either way.
	 */
	private void showBranchList() {
		final String[] branches = getResources().getStringArray(
				BRANCHES[companyId]);

		showDialogWithOptions("Choose Branch", branches,
				branchId == -1 ? 0 : branchId,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						branchId = which;
						tvBranch.setText(branches[branchId]);
						if (branches[branchId].equals("HQ")) {
							btnDepartment.setVisibility(View.VISIBLE);
						} else {
							btnDepartment.setVisibility(View.GONE);
						}
						tvDepartment.setText("");
						departmentId = -1;
						dialog.dismiss();
					}
				});
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: email format, corporate
	 * domain when the email field is enabled, non-blank name, company, branch, department only for
	 * HQ, then both agreements; e.g. a valid email with no company reports only the company
	 * message.
	 */
	private void validateAndCreateAccount() {
		if (!verifyUserName()) {
			toast("Please enter a valid email.");
		} else if (etEmail.isEnabled()
				&& !etEmail.getText().toString().toLowerCase()
						.endsWith("@corp.example")) {
			toast("Please use your corporate email address.");
		} else if (etName.getText().toString().trim().length() < 1) {
			toast("Please enter a valid name");
		} else if (companyId < 0) {
			toast("Please choose your company");
		} else if (branchId < 0) {
			toast("Please choose your branch");
		} else if (tvBranch.getText().toString().equals("HQ")
				&& departmentId < 0) {
			toast("Please choose your department");
		} else if (!cbTermsAndConditions.isChecked()) {
			toast("You must agree on Terms and Conditions");
		} else if (!cbPrivacyPolicy.isChecked()) {
			toast("You must agree to the privacy policy");
		} else {

			byte[] imageInByte = null;

			// The shown image is read back from ivUpload and compressed as JPEG at quality 100,
			// relying on the drawable being a BitmapDrawable whenever hasImage is set.
			if (hasImage) {

				BitmapDrawable drawable = (BitmapDrawable) ivUpload
						.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				imageInByte = stream.toByteArray();
			}

			final byte[] finalImageBytes = imageInByte;
			// "Yes" and "No" both create the account; the answer is sent as the marketing consent
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, final int which) {

					// The progress dialog is hidden on every outcome: in finally after parsing,
					// and first thing on failure.
					final AlertDialog progressDialog = showProgressDialog(
							"Creating Account", "Please wait");

					// Sends the displayed company, branch and department labels rather than their
					// indexes, so a non-HQ branch sends an empty department; the flag is true for
					// Yes and false for No.
					PacerAPI.signUpStaff(SignUpStaffActivity.this,
							facebookToken, facebookId, etName.getText()
									.toString(), etEmail.getText().toString(),
							tvCompany.getText().toString(), tvBranch.getText()
									.toString(), tvDepartment.getText()
									.toString(), finalImageBytes,
							which == DialogInterface.BUTTON_POSITIVE,
							new OnWebApiListener() {

								@Override
								public void onSuccess(Object response,
										String data) {
									// Unknown JSON properties are ignored, so extra fields from
									// the server don't stop parsing.
									ObjectMapper mapper = new ObjectMapper();
									mapper.configure(
											DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
											false);
									// A null response or missing response_data falls through to
									// the thrown exception, which is reported like a failed
									// sign-up.
									try {
										if (response != null) {
											LoginResponse loginResponse = mapper
													.readValue(
															data,
															com.ixvorix.pacer.networking.LoginResponse.class).response_data;
											if (loginResponse != null) {

												Utilities.saveServerToken(
														SignUpStaffActivity.this,
														loginResponse.token);

												User.setAuthenticatedUser(loginResponse.profile);

												// Opens the main screen and returns RESULT_OK, which
												// makes SignUpStage1Activity close itself as well.
												startActivity(new Intent(
														SignUpStaffActivity.this,
														MainActivity.class));
												SignUpStaffActivity.this
														.setResult(
																RESULT_OK, null);
												finish();
												return;
											}
										}
										throw new Exception("Unknown Exception");
									} catch (Exception e) {
										onFailed(e.getMessage());
									} finally {
										hideDialog(progressDialog);
									}
								}

								@Override
								public void onFailed(final String errorMsg) {
									hideDialog(progressDialog);

									MyLog.e(SignUpStaffActivity.this
											.getClass().getName(), errorMsg);
									// Code 0001 gives an in-use email alert, 0002 a
									// corporate-email toast; any other value, null included, gives
									// a generic toast.
									if (errorMsg != null
											&& errorMsg
													.equalsIgnoreCase("0001")) {
										showAlertMessage("Sign Up Failed",
												"Email address is already in use.");
									} else if (errorMsg != null
											&& errorMsg
													.equalsIgnoreCase("0002")) {
										toast("Please enter your Allianz email address.");
									} else {
										toast("Login Failed");
									}

								}
							});
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this,
							R.style.Theme_AppCompat_Light));
			builder.setTitle("Creating new account");
			builder.setMessage("I understand that the Allianz Group and their agents may contact me on Allianz services and / or products which may be of interest to me and I confirm the following");
			builder.setNegativeButton("No", listener);
			builder.setPositiveButton("Yes", listener);
			builder.show();
		}
	}

	/**
	 * Agreement boxes follow the document screen's result: RESULT_OK ticks, anything else such as
	 * backing out leaves them unticked; a picked photo is shown as a 200 thumbnail and sets
	 * hasImage, while a cancelled pick keeps the current image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CODE_PRIVACY_POLICY:
			cbPrivacyPolicy.setChecked(resultCode == RESULT_OK);
			break;
		case CODE_TERMS_AND_CONDITIONS:
			cbTermsAndConditions.setChecked(resultCode == RESULT_OK);
			break;
		case CODE_IMPORT_PHOTO:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				ivUpload.setImageBitmap(Utilities.getThumbnailBitmap(this,
						selectedImage, 200));
				this.hasImage = true;
			}
			break;

		}

	}

	/**
	 * Opens the gallery picker; the chosen Uri returns under CODE_IMPORT_PHOTO.
	 */
	private void showImagePicker() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto, CODE_IMPORT_PHOTO);

	}

	/**
	 * Shows the bundled terms page in TncActivity, whose result sets the checkbox in
	 * onActivityResult.
	 */
	private void showTermsAndConditions() {
		Intent intent = new Intent(SignUpStaffActivity.this, TncActivity.class);
		intent.putExtra("title", "Terms & Conditions");
		intent.putExtra("html", "file:///android_asset/terms.html");
		startActivityForResult(intent, CODE_TERMS_AND_CONDITIONS);
		overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

	private void showPrivacyPolicy() {
		Intent intent = new Intent(SignUpStaffActivity.this, TncActivity.class);
		intent.putExtra("title", "Privacy Policy");
		intent.putExtra("html", "file:///android_asset/policy.html");
		startActivityForResult(intent, CODE_PRIVACY_POLICY);
		overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

	/**
	 * Tapping an item calls listener at once; a negative selectionId is treated as 0, and Cancel
	 * closes without changing any choice.
	 */
	private void showDialogWithOptions(String title, String[] array,
			int selectionId, DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this,
						R.style.Theme_AppCompat_Light));
		builder.setTitle(title);
		builder.setSingleChoiceItems(array, selectionId < 0 ? 0 : selectionId,
				listener);
		builder.setNegativeButton("Cancel", null);
		builder.show();

	}

	/**
	 * Lower-cases the email, then requires it to be non-blank and to match
	 * Constants.EMAIL_PATTERN.
	 */
	private boolean verifyUserName() {

		String email = etEmail.getText().toString().toLowerCase();

		return email.trim().length() > 0
				&& Constants.EMAIL_PATTERN.matcher(email).matches();
	}

}
