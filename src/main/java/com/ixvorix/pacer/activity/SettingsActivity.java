/*
 * Shows the signed-in user's profile for editing and sends the edited values to the server.
 * onCreate finds the views first, then fills them from User.getAuthenticatedUser(). Taps open
 * list, number, date or photo pickers, and these write their choices back into the labels and into
 * shared fields: the list indexes, currentHeight, currentWeight, myCalendar and hasImage. Saving
 * reads those labels and fields, calls PacerAPI.updateProfile, and on success stores the returned
 * token and profile, then opens MainActivity. A confirmed account cancellation calls
 * PacerAPI.cancelProfile and closes the screen with RESULT_OK.
 */
package com.ixvorix.pacer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.LoginResponse;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Weight and height bounds in kilograms and centimetres. The MIN values are also offsets: a
	 * list index is the value minus its MIN.
	 */
	private static final int MIN_WEIGHT = 10;
	private static final int MAX_WEIGHT = 300;
	private static final int MIN_HEIGHT = 40;
	private static final int MAX_HEIGHT = 250;

	/**
	 * Labels that also act as tap targets; saveSettings reads their displayed text, so each
	 * label's text is the value that gets sent.
	 */
	private TextView tvTotalDistance, tvGender, tvBirthdate, tvCountry, tvHeight, tvWeight;
	private EditText etContact, etName;
	private TextView tvUserName;
	private ImageView ivProfile;
	private View btnChangePassword;

	// request codes for startActivityForResult.
	private final static int CODE_PRIVACY_POLICY = 1;
	private final static int CODE_ABOUT = 2;
	private final static int CODE_IMPORT_PHOTO = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the keyboard hidden on open, so the two EditTexts don't pop it up as soon as the
		// screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_settings);
		// initViews must run before fillWithUserDetails, which writes into the views it looks up.
		initViews();
		fillWithUserDetails();
	}

	/**
	 * Copies each stored profile value into its view and seeds the index fields that the pickers
	 * later use as their starting selection. A field that is null or not positive is left at its
	 * default.
	 */
	private void fillWithUserDetails() {
		myCalendar = Calendar.getInstance();
		User me = User.getAuthenticatedUser();
		
		try {
			// The stored birth date is expected as year-month-day. If it fails to parse, the error
			// is logged and myCalendar stays at the current date, so the date picker still has a
			// value to open on.
			myCalendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(me.getBirthDate()));
			updateLabel();
		}  catch (ParseException e) {
			MyLog.e("Settings", e.getMessage());
		}
		
		
		// Takes the index of the matching entry in the countries array, so the country list later
		// opens with that entry selected.
		if (me.getCountry() != null) {
			String country = me.getCountry();
			String[] countries = getResources().getStringArray(R.array.countries);
			
			for (int i=0; i<countries.length; i++) {
				String name = countries[i];
				// An entry equal to the stored country ends the search; otherwise the last entry
				// containing it wins. For example, "niger" gives "Niger", not "Nigeria".
				if (name.toLowerCase().contains(country.toLowerCase())) {
					tvCountry.setText(name);
					countryId = i;
					if (name.equalsIgnoreCase(country)) break;
				}
			}
		}
		
		if (me.getGender() != null) {
			String sex = me.getGender();
			String[] genders = getResources().getStringArray(R.array.genders);
			
			for (int i=0; i<genders.length; i++) {
				String name = genders[i];
				// Gender needs an exact match, ignoring case. With no match, genderId stays 0 and
				// the label keeps its layout text.
				if (name.toLowerCase().equals(sex.toLowerCase())) {
					tvGender.setText(name);
					genderId = i;
					break;
				}
			}
		}
		
		if(me.getAvatar() != null){
			ImageLoader.getInstance().displayImage("http://pacer-host.example" + me.getAvatar(), ivProfile, Utilities.getImageLoaderOptions(this));
		} else {
			ivProfile.setImageResource(R.drawable.signup_ic_upload);
		}
		
		if (me.getName() != null) {
			etName.setText(me.getName());
			tvUserName.setText(me.getName());
		}
		
		if (me.getPhone() != null) {
			etContact.setText(me.getPhone());
		}
		
		// heightId is the value's position in showHeightPicker's list, which starts at MIN_HEIGHT:
		// 175 cm gives index 135, whose entry is "175".
		if (me.getHeight() > 0) {
			currentHeight = (int) me.getHeight();
			tvHeight.setText(((int) me.getHeight()) + "cm");
			heightId = ((int) me.getHeight()) - MIN_HEIGHT;
		}
		
		if (me.getWeight() > 0) {
			currentWeight = (int) me.getWeight();
			tvWeight.setText(((int)me.getWeight()) + "kg");
			// Same offset as height: 70 kg gives index 60, the entry "70" in showWeightPicker's
			// list.
			weightId = ((int)me.getWeight()) - MIN_WEIGHT;
		}
		
		if (me.getTotalDistance() >= 0) {
			// The stored distance is divided by 1000 and shown with two decimals and at least one
			// integer digit: 5230 gives "5.23km" and 800 gives "0.80km".
			tvTotalDistance.setText(new DecimalFormat("#0.00").format(me.getTotalDistance()/1000f) + "km");
		}
	}
	
	@Override
	protected void initViews() {
		ActionBar actionBar = getSupportActionBar();

		LayoutInflater inflater = LayoutInflater.from(this);
		View customActionBarView = inflater.inflate(R.layout.settings_actionbar_custom_view, null);

		View btnSave = customActionBarView.findViewById(R.id.actionbar_btn_save);
		btnSave.setOnClickListener(this);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		actionBar.setCustomView(customActionBarView, lp);
		actionBar.setDisplayShowCustomEnabled(true);

		ivProfile = (ImageView) findViewById(R.id.iv_profile);
		tvUserName = (TextView) findViewById(R.id.tv_user_name);
		tvTotalDistance = (TextView) findViewById(R.id.tv_total_distance);
		etName = (EditText) findViewById(R.id.et_name);
		tvGender = (TextView) findViewById(R.id.tv_gender);
		tvBirthdate = (TextView) findViewById(R.id.tv_birhtdate);
		tvCountry = (TextView) findViewById(R.id.tv_country);
		etContact = (EditText) findViewById(R.id.et_contact);
		tvHeight = (TextView) findViewById(R.id.tv_height);
		tvWeight = (TextView) findViewById(R.id.tv_weight);
		btnChangePassword = findViewById(R.id.btn_change_password);
		
		tvUserName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf"));
		tvTotalDistance.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Bol.ttf"));
		
		tvGender.setOnClickListener(this);
		ivProfile.setOnClickListener(this);
		tvBirthdate.setOnClickListener(this);
		tvCountry.setOnClickListener(this);
		tvHeight.setOnClickListener(this);
		tvWeight.setOnClickListener(this);
		btnChangePassword.setOnClickListener(this);
	}

	/**
	 * Both overloads show a single-choice list. A negative selection becomes 0, so the first entry
	 * is checked. Picking an entry calls the listener, which has to dismiss the dialog itself.
	 * Cancel closes without changing anything.
	 */
	private void showDialogWithOptions(String title, int strArrayResId, int selectionId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
		builder.setTitle(title);
		builder.setSingleChoiceItems(strArrayResId, (selectionId < 0) ? 0 : selectionId, 
		listener);
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * List positions of the current selections and the height and weight values that get saved.
	 * The pickers update them, and saveSettings reads currentHeight and currentWeight.
	 */
	private int genderId, countryId, heightId, weightId, currentHeight, currentWeight;

	private void showDialogWithOptions(String title, String[] array, int selectionId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
		builder.setTitle(title);
		builder.setSingleChoiceItems(array, (selectionId < 0) ? 0 : selectionId, listener);
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * On newer platforms this shows a NumberPicker bounded by min and max and starting at
	 * currentValue. Only "Set" passes the value on, to onWeightSelected or onHeightSelected
	 * depending on isWeight.
	 */
	private void showNumberPicker(String title, int currentValue, int min, int max, final boolean isWeight) {
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light));
			builder.setTitle(title);
			final NumberPicker np = new NumberPicker(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light));
			np.setMinValue(min);
			np.setMaxValue(max);
			np.setValue(currentValue);
			builder.setView(np);
	
			builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
	
				@SuppressLint("NewApi")
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (isWeight) {
						onWeightSelected(np.getValue());
					} else {
						onHeightSelected(np.getValue());
					}
				}
	
			});
			builder.show();
		} else {
			// NumberPicker is unavailable on older platforms, fall back to a list dialog
			if (isWeight) {
				showWeightPicker();
			} else {
				showHeightPicker();
			}	
		}
	}

	/**
	 * Builds one string per centimetre from MIN_HEIGHT to MAX_HEIGHT inclusive, 211 entries, so an
	 * entry's index is its value minus MIN_HEIGHT.
	 */
	private void showHeightPicker() {
		final String heights[] = new String[MAX_HEIGHT-MIN_HEIGHT+1];

		for (int i = MIN_HEIGHT; i < MAX_HEIGHT + 1; i++) {
			heights[i - MIN_HEIGHT] = "" + i;
		}

		showDialogWithOptions("Choose Height", heights, heightId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Updates the index along with the value, so reopening the list checks the same
				// entry.
				heightId = which;
				tvHeight.setText(heights[heightId] + "cm");
				currentHeight = Integer.parseInt(heights[heightId]);
				dialog.dismiss();
			}
		});
	}

	private void showWeightPicker() {
		// 291 entries, from MIN_WEIGHT to MAX_WEIGHT kilograms. Index 0 is "10".
		final String weights[] = new String[MAX_WEIGHT-MIN_WEIGHT+1];
		for (int i = MIN_WEIGHT; i < MAX_WEIGHT + 1; i++) {
			weights[i - MIN_WEIGHT] = "" + i;
		}

		showDialogWithOptions("Choose Weight", weights, weightId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				weightId = which;
				currentWeight = Integer.parseInt(weights[weightId]);
				tvWeight.setText(weights[weightId] + "kg");
				dialog.dismiss();
			}
		});
	}

	/**
	 * The NumberPicker path changes the label and currentHeight but not heightId.
	 */
	private void onHeightSelected(int height) {
		tvHeight.setText(height + "cm");
		currentHeight = height;
	}

	private void onWeightSelected(int weight) {
		tvWeight.setText(weight + "kg");
		currentWeight = weight;
	}

	private void showImagePicker() {
		// The chosen image comes back to onActivityResult under CODE_IMPORT_PHOTO.
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(pickPhoto, CODE_IMPORT_PHOTO);
	}

	private void showAbout() {
		// Opens TncActivity with an inline title and text. The text ends with the app's version
		// name from Utilities.getVersionName.
		Intent i = new Intent(this, TncActivity.class);
		i.putExtra("title", "About Allianz Pacer");
		i.putExtra("text", "The Allianz Pacer is your definite app for your running activity. Featuring calorie counts, distance and progress recording, you'll be more than motivated to run and earn numerous badges and beat challenges.<br/><br/>* Continued use of GPS running in the background can dramatically decrease battery life.<br/><br/>Version: " + Utilities.getVersionName(this));
		i.putExtra("close", true);
		startActivityForResult(i, CODE_ABOUT);
		overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

	private void showPrivacyPolicy() {
		Intent i = new Intent(this, TncActivity.class);
		i.putExtra("title", "Privacy Policy");
		// Unlike showAbout, this passes a local asset page under the "html" extra instead of
		// inline text.
		i.putExtra("html", "file:///android_asset/policy.html");
		i.putExtra("close", true);
		startActivityForResult(i, CODE_PRIVACY_POLICY);
		overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

	private void showGenderList() {
		showDialogWithOptions("Choose Gender", R.array.genders, genderId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener reloads the same array the dialog showed, so which indexes it
				// directly.
				String[] genders = getResources().getStringArray(R.array.genders);
				genderId = which;
				tvGender.setText(genders[genderId]);
				dialog.dismiss();
			}
		});
	}

	private void showCountriesList() {
		showDialogWithOptions("Choose Country", R.array.countries, countryId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[] countries = getResources().getStringArray(R.array.countries);

				countryId = which;
				tvCountry.setText(countries[countryId]);
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_profile:
			showImagePicker();
			break;
		case R.id.tv_gender:
			showGenderList();
			break;
		case R.id.tv_birhtdate:
			showDatePicker();
			break;
		case R.id.tv_country:
			showCountriesList();
			break;
		case R.id.tv_height:
			// Height opens with 20 to 300 as the picker bounds, rather than MIN_HEIGHT and
			// MAX_HEIGHT.
			showNumberPicker("Height", currentHeight, 20, 300, false);
			break;
		case R.id.tv_weight:
			showNumberPicker("Weight", currentWeight, MIN_WEIGHT, MAX_WEIGHT, true);
			break;
		case R.id.btn_about:
			showAbout();
			break;
		case R.id.btn_privacy_policy:
			showPrivacyPolicy();
			break;
		case R.id.btn_change_password:
			showChangePassword();
		break;
		case R.id.btn_cancel_account:
			if (!Utilities.isNetworkConnected(this)) {
				toast("You are not connected to the internet.");
			} else {
				cancelAccount();
			}
		break;
		case R.id.actionbar_btn_save:
			if (!Utilities.isNetworkConnected(this)) {
				toast("You are not connected to the internet");
			} else {
				// Saving goes ahead only if verifyForm accepts the name.
				if (verifyForm()) {
					try {
						saveSettings();
					} catch (ParseException e) {
						MyLog.e("Settings", e.getMessage());
					}
				}
			}
		default:
			break;
		}
	}
	
	private void showChangePassword() {
		startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class));
		overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
	}

	private boolean verifyForm() {
		// True only when the name has some text other than whitespace: "  " is rejected, "A" is
		// accepted.
		return etName.getText().toString() != null && !etName.getText().toString().trim().equalsIgnoreCase("");
	}

	/**
	 * Shows a progress dialog, then sends every field, plus the photo as JPEG bytes if one was
	 * picked. Every outcome hides the progress dialog.
	 */
	private void saveSettings() throws ParseException {
		
		final AlertDialog dialog = showProgressDialog("Saving your settings", "Please wait");
		
		byte[] imageInByte = null;
		
		// hasImage becomes true only after a picked photo has been set as a bitmap, so the
		// drawable holds a Bitmap at this point. Without a new photo, null is sent for the image.
		if(hasImage){
			BitmapDrawable drawable = (BitmapDrawable) ivProfile.getDrawable();
			Bitmap bitmap = drawable.getBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			imageInByte = stream.toByteArray();
		}
		
		// The date label comes from updateLabel. Dropping its comma sends month name, day and year
		// separated by spaces.
		PacerAPI.updateProfile(this, etName.getText().toString(), etContact.getText().toString(), tvGender.getText().toString(), tvCountry.getText().toString(),
				tvBirthdate.getText().toString().replace(",", ""), currentHeight, currentWeight, 
				imageInByte, new OnWebApiListener() {
			
			// Parses the raw response body and ignores fields it doesn't know. On success it saves
			// the new server token and replaces the authenticated user before leaving the screen.
			public void onSuccess(Object response, String data) {
				hideAlertDialog(dialog);
				
				ObjectMapper mapper = new ObjectMapper();
		        // Without this setting, an extra field in the server's JSON would throw and be
		        // reported as a failed save.
		        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				try {
					
					if (response != null) {
						LoginResponse loginResponse = mapper.readValue(data, com.ixvorix.pacer.networking.LoginResponse.class).response_data;
						
						if (loginResponse!= null) {
							Utilities.saveServerToken(SettingsActivity.this, loginResponse.token);
							User.setAuthenticatedUser(loginResponse.profile);
							
							// Clears the disc and memory image caches after a photo upload, so the
							// avatar is fetched again instead of the old cached copy being shown.
							if(hasImage){
								ImageLoader.getInstance().clearDiscCache();
								ImageLoader.getInstance().clearMemoryCache();
							}
							
							// Opens MainActivity and finishes this screen, so Back doesn't return
							// to the form.
							startActivity(new Intent(SettingsActivity.this, MainActivity.class));
							toast("Settings saved");
							finish();
							return;
						}
					} 
					
					// Reached when the response or its response_data is null. Throwing here sends
					// that case to the catch, which reports it like a failed save.
					throw new Exception("Unknown Exception");
					
				} catch (Exception e) {
					onFailed(e.getMessage());
				}
			}
			
			// Any failure, including a parse error passed on from onSuccess, shows the same
			// connection message; errorMsg is not shown.
			public void onFailed(String errorMsg) {
				hideAlertDialog(dialog);
				toast("failed to save settings, please check your internet connection");
			}
		});
	}
	
	private void cancelAccount() {
		// Runs only when "Yes" is pressed in the confirmation dialog built below. "No" or
		// dismissing the dialog sends nothing.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				final AlertDialog progressDialog = showProgressDialog("Saving your data", "Please wait");
				PacerAPI.cancelProfile(SettingsActivity.this, new OnWebApiListener() {
					
					public void onSuccess(Object response, String data) {
						hideAlertDialog(progressDialog);
						toast("Cancelled Account.");
						// RESULT_OK lets the screen that started this one know the account was
						// cancelled.
						setResult(RESULT_OK);
						finish();
					}
					
					public void onFailed(String errorMsg) {
						// On failure the user is told and the screen stays open.
						hideAlertDialog(progressDialog);
						MyLog.e("SettingsActivity", errorMsg);
						toast("Failed to cancel account.");
						
					}
				});
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
		builder.setMessage("Are you sure you want to cancel your account?\nTHIS ACTION CANNOT BE UNDONE").setTitle("Confirmation Required")
				.setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", null).setCancelable(true).show();
	}
	
	/**
	 * Holds the birth date shown in the label. fillWithUserDetails sets it, the date picker opens
	 * on it and the listener below changes it.
	 */
	Calendar myCalendar;

	/**
	 * Writes the picked year, month and day into myCalendar, then refreshes the label through
	 * updateLabel.
	 */
	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateLabel();
		}

	};

	/**
	 * Set only in onActivityResult after a successful photo pick. saveSettings uses it to decide
	 * whether to send image bytes and clear the image caches.
	 */
	private boolean hasImage = false;

	private void showDatePicker() {
		
		// Read once when the dialog is built; every check in onDateChanged compares against it.
		final Calendar today = Calendar.getInstance();
		
		DatePickerDialog dialog = new DatePickerDialog(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)){
			// steps the picked date back until it is no later than today
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				super.onDateChanged(view, year, monthOfYear, dayOfMonth);
				
				boolean dismiss = false;
				
				// Each call moves one field back by one step: a later month in this year goes back
				// a month, a later day in this month goes back a day, and a later year goes back a
				// year. For example, if today is the 10th and the 12th of this month is picked,
				// the picker is reset to the 11th.
				if (year == today.get(Calendar.YEAR)) {
					if (monthOfYear > today.get(Calendar.MONTH)) {
						dismiss = true;
						monthOfYear--;					
					} else if (monthOfYear == today.get(Calendar.MONTH)) {
						if (dayOfMonth > today.get(Calendar.DAY_OF_MONTH)) {
							dismiss = true;
							dayOfMonth--;
						}
					}
				} else if (year > today.get(Calendar.YEAR)) {
					dismiss = true;
					year--;
				}
				
				// updateDate is called only when the date was past today; dates on or before today
				// are left as picked.
				if(dismiss) {
					view.updateDate(year, monthOfYear, dayOfMonth);
				}
			}
		};
		
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CODE_IMPORT_PHOTO:

			if (resultCode == RESULT_OK) {
				// Only RESULT_OK is handled; a cancelled pick leaves the current photo and
				// hasImage unchanged.
				Uri selectedImage = data.getData();

				// Shows a thumbnail made from the chosen URI by Utilities.getThumbnailBitmap. This
				// bitmap is what saveSettings later compresses and uploads.
				ivProfile.setImageBitmap(Utilities.getThumbnailBitmap(this, selectedImage, 200));
				hasImage = true;

			}
			break;

		default:
			break;
		}
	}
	
	private void updateLabel() {
		// The label shows the full month name, a two-digit day and the year, using the US locale
		// so month names are in English on any device; saveSettings sends this text with the comma
		// removed.
		String myFormat = "MMMM dd, yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

		tvBirthdate.setText(sdf.format(myCalendar.getTime()));
	}
}
