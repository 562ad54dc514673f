/*
 * Runs the e-mail sign-up form. It collects name, e-mail, passwords, phone, country, gender, birth
 * date, an optional photo and two agreements, and can pre-fill these from intent extras. Each pick
 * list stores the chosen index in a field and updates the visible label. The year, month and day
 * lists also update chosenCalendar, which holds the birth date that is sent. Tapping sign-up
 * checks the network, validates the fields in a fixed order, asks a yes/no marketing question,
 * then calls PacerAPI.signUp. On success it stores the server token and user and moves to
 * MainActivity.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One click handler serves every button and both checkboxes, and onClick dispatches on the view
 * id.
 */
public class SignUpEmailActivity extends BaseBaseActivity implements View.OnClickListener{

    /**
     * Holds the birth date that is sent. It starts at today minus one year and is changed only by
     * the birth date extra and the year, month and day pickers.
     */
    Calendar chosenCalendar;
    private static final int CODE_PRIVACY_POLICY = 1;
    private static final int CODE_TERMS_AND_CONDITIONS = 2;
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell the three
     * returning screens apart.
     */
    private static final int CODE_IMPORT_PHOTO = 3;
    private EditText etName, etEmail, etPassword1, etPassword2, etContact;
    private TextView tvCountry, tvDay, tvMonth, tvYear, tvGender;
    private CheckBox cbTermsAndConditions, cbPrivacyPolicy;
    private ImageView ivUpload;
    /**
     * True only while ivUpload shows a loaded or picked photo instead of the placeholder icon. It
     * decides whether image bytes are sent.
     */
    private boolean hasImage;
    /**
     * Stay null unless the matching extras are present, and are passed to signUp as they are.
     */
    String facebookId, facebookToken;
    /**
     * Each is a list index, and -1 means nothing chosen yet. dayId is day minus 1, monthId is the
     * Calendar month (0 for January), and yearId counts back from last year.
     */
    int countryId = -1, genderId=-1, yearId=-1, monthId=-1, dayId=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_email);
        // Must run first, because the extras below write into the views and into chosenCalendar,
        // which initViews creates.
        initViews();
        Intent intent = getIntent();
        if(intent.hasExtra("facebook_id")) {
            facebookId = intent.getStringExtra("facebook_id");
            // Loads the large Facebook profile picture for that id into ivUpload. The listener
            // keeps hasImage in step, and on failure or cancel it puts the placeholder back so no
            // photo is sent.
            ImageLoader.getInstance().displayImage(String.format("http://graph.facebook.com/%s/picture?type=large", facebookId),
                    ivUpload, Utilities.getImageLoaderOptions(this), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    hasImage = false;
                    ivUpload.setImageResource(R.drawable.signup_ic_upload);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    hasImage = true;
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    hasImage = false;
                    ivUpload.setImageResource(R.drawable.signup_ic_upload);
                }
            });
        }
        if(intent.hasExtra("facebook_token")) {
            facebookToken = intent.getStringExtra("facebook_token");
        }
        if(intent.hasExtra("name")) {
            etName.setText(intent.getStringExtra("name"));
        }
        if(intent.hasExtra("gender")) {
            // Matches the gender entry ignoring case, and the first equal entry wins. With no
            // match, the "Male" label and index 0 set in initViews remain.
            String gender = intent.getStringExtra("gender");
            String[] genders = getResources().getStringArray(R.array.genders);
            for(int c=0;c<genders.length;c++) {
                String row = genders[c];
                if(row.toLowerCase().equals(gender.toLowerCase())) {
                    tvGender.setText(row);
                    genderId = c;
                    break;
                }
            }
        }
        if(intent.hasExtra("email")) {
            etEmail.setText(intent.getStringExtra("email"));
        }
        // Countries match when the entry contains the given name; an equal entry ends the search,
        // otherwise the last matching entry in the array wins. With no match, the default stays.
        if(intent.hasExtra("country")) {
            String country = intent.getStringExtra("country");
            String[] countries = getResources().getStringArray(R.array.countries);
            for(int c =0; c < countries.length; c++){
                String row = countries[c];
                if(row.toLowerCase().contains(country.toLowerCase())) {
                    tvCountry.setText(row);
                    countryId = c;
                    if(row.equalsIgnoreCase(country)) break;
                }
            }
        }
        if(intent.hasExtra("birthdate")) {
            String birthdate = intent.getStringExtra("birthdate");
            // For example, "03/05/1990" gives day label "05", month "March", dayId 4 and monthId
            // 2. If parsing fails, all three ids stay -1, and validation later asks for a birth
            // date.
            SimpleDateFormat parserSDF=new SimpleDateFormat("MM/dd/yyyy");
            try {
                Date dob = parserSDF.parse(birthdate);
                long dobTicks = dob.getTime();
                tvDay.setText(Utilities.getTime(dobTicks, "dd"));
                tvMonth.setText(Utilities.getTime(dobTicks, "MMMM"));
                tvYear.setText(Utilities.getTime(dobTicks, "yyyy"));
                dayId = Integer.parseInt(Utilities.getTime(dobTicks, "dd")) - 1;
                // The year list starts at last year, so the index counts back from there
                yearId = (Calendar.getInstance().get(Calendar.YEAR) - 1) - Integer.parseInt(Utilities.getTime(dobTicks, "yyyy"));
                monthId = Integer.parseInt(Utilities.getTime(dobTicks, "MM")) - 1;
                chosenCalendar.setTimeInMillis(dobTicks);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        etName = (EditText) findViewById(R.id.signup_email_et_name);
        etEmail = (EditText) findViewById(R.id.signup_email_et_email);
        etContact = (EditText) findViewById(R.id.signup_email_et_contact);
        etPassword1 = (EditText) findViewById(R.id.signup_email_et_password1);
        etPassword2 = (EditText) findViewById(R.id.signup_email_et_password2);
        tvCountry = (TextView)findViewById(R.id.signup_email_tv_country);
        tvDay = (TextView) findViewById(R.id.signup_email_tv_day);
        tvMonth = (TextView) findViewById(R.id.signup_email_tv_month);
        tvYear = (TextView) findViewById(R.id.signup_email_tv_year);
        tvGender = (TextView)findViewById(R.id.signup_email_tv_gender);
        cbTermsAndConditions = (CheckBox) findViewById(R.id.signup_email_cb_tnc);
        cbPrivacyPolicy = (CheckBox) findViewById(R.id.signup_email_cb_pp);
        ivUpload = (ImageView) findViewById(R.id.signup_email_btn_upload);
        ivUpload.setOnClickListener(this);
        findViewById(R.id.signup_email_btn_country).setOnClickListener(this);
        findViewById(R.id.signup_email_btn_day).setOnClickListener(this);
        findViewById(R.id.signup_email_btn_gender).setOnClickListener(this);
        findViewById(R.id.signup_email_btn_month).setOnClickListener(this);
        findViewById(R.id.signup_email_btn_year).setOnClickListener(this);
        findViewById(R.id.signup_email_btn_signup).setOnClickListener(this);
        findViewById(R.id.signup_email_cb_pp).setOnClickListener(this);
        findViewById(R.id.signup_email_cb_tnc).setOnClickListener(this);
        chosenCalendar = Calendar.getInstance();
        chosenCalendar.set(Calendar.YEAR, chosenCalendar.get(Calendar.YEAR) -1);
        // Below API level 17, both checkboxes get 15 sp of left padding, converted to pixels, and
        // keep their other padding.
        if(Build.VERSION.SDK_INT < 17) {
            cbTermsAndConditions.setPadding(Utilities.convertSpToPixels(this, 15),
                    cbTermsAndConditions.getPaddingTop(),
                    cbTermsAndConditions.getPaddingRight(),
                    cbTermsAndConditions.getPaddingBottom());

            cbPrivacyPolicy.setPadding(Utilities.convertSpToPixels(this, 15),
                    cbPrivacyPolicy.getPaddingTop(),
                    cbPrivacyPolicy.getPaddingRight(),
                    cbPrivacyPolicy.getPaddingBottom());
        }
        // The default label is paired with index 0, so validation passes without a pick and the
        // dialog opens on the first entry.
        tvCountry.setText("Malaysia");
        countryId=0;

        tvGender.setText("Male");
        genderId=0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signup_email_btn_gender:
                showGenderList();
                break;
            case R.id.signup_email_btn_day:
                showDaysList();
                break;
            case R.id.signup_email_btn_month:
                showMonthsList();
                break;
            case R.id.signup_email_btn_year:
                showYearsList();
                break;
            case R.id.signup_email_btn_country:
                showCountriesList();
                break;
            case R.id.signup_email_btn_upload:
                showImagePicker();
                break;
            // A tap never ticks a checkbox directly. The box is cleared, and onActivityResult
            // ticks it only if the document screen returns RESULT_OK.
            case R.id.signup_email_cb_tnc:
                cbTermsAndConditions.setChecked(false);
                showTermsAndConditions();
                break;
            case R.id.signup_email_cb_pp:
                cbPrivacyPolicy.setChecked(false);
                showPrivacyPolicy();
                break;
            case R.id.signup_email_btn_signup:
                // With no network, only a toast is shown and nothing is validated.
                if(Utilities.isNetworkConnected(this)) {
                    validateAndCreateAccount();
                } else {
                    toast("You are not connected to the internet.");
                }
                break;
        }
    }

    private void validateAndCreateAccount(){
        // The checks run in this order, and only the first failing one is reported as a toast.
        if(!verifyUserName()) {
            toast("Please enter a valid email");
        } else if(!verifyPassword()){
            toast("Please check the password fields");
        } else if(etName.getText().toString().trim().length() < 1) {
            toast("Please enter a valid name");
        } else if(genderId < 0) {
            toast("Please choose a gender");
        } else if(countryId < 0) {
            toast("Please choose a country");
        } else if(!verifyNumber()) {
            toast("Please enter a valid phone number\n e.g. 0111111111 or 0060111111111");
        } else if(!(dayId >=0 && monthId >= 0 && yearId >= 0)) {
            toast("Please enter a valid birth date");
        } else if(!cbTermsAndConditions.isChecked()) {
            toast("You must agree on Terms and Conditions");
        } else if(!cbPrivacyPolicy.isChecked()) {
            toast("You must agree to the privacy policy");
        } else {
            byte[] imageInByte = null;
            // The drawable must be a BitmapDrawable, which setImageBitmap provides. The photo is
            // encoded as JPEG at quality 100.
            if(hasImage) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)ivUpload.getDrawable();
                Bitmap bitmap = bitmapDrawable.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imageInByte = stream.toByteArray();
            }
            final byte[] finalImageInByte = imageInByte;
            // Both dialog buttons share this listener, so answering "No" still creates the
            // account. The answer reaches signUp only as the boolean computed from which.
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    final AlertDialog dialog = showProgressDialog("Creating Account", "Please wait");
                    // The birth date is formatted from chosenCalendar, for example "March 05
                    // 1990", and country and gender are sent as their label text.
                    PacerAPI.signUp(SignUpEmailActivity.this, facebookToken, facebookId,
                            etName.getText().toString(), etEmail.getText().toString(),
                            etPassword1.getText().toString(), etContact.getText().toString(),
                            tvCountry.getText().toString(), tvGender.getText().toString(),
                            Utilities.getTime(chosenCalendar.getTimeInMillis(), "MMMM dd yyyy"),
                            finalImageInByte, (which == DialogInterface.BUTTON_POSITIVE),
                            new OnWebApiListener() {
                                @Override
                                public void onSuccess(Object result, String data) {
                                    hideDialog(dialog);
                                    // Unknown JSON properties are ignored, so extra fields in the
                                    // reply do not fail parsing.
                                    ObjectMapper mapper = new ObjectMapper();
                                    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                                    try {
                                        // A null result or a null response_data throws, and the
                                        // exception is reported like a failed sign-up.
                                        LoginResponse response = result!=null?mapper.readValue(data, com.ixvorix.pacer.networking.LoginResponse.class).response_data:null;
                                        if(response != null) {
                                            // On success the token is saved and the user set
                                            // before MainActivity starts. RESULT_OK is then
                                            // returned to the caller and this screen closes.
                                            Utilities.saveServerToken(SignUpEmailActivity.this, response.token);
                                            User.setAuthenticatedUser(response.profile);
                                            startActivity(new Intent(SignUpEmailActivity.this, MainActivity.class));
                                            setResult(RESULT_OK, null);
                                            finish();
                                        } else {
                                            throw new Exception("Unknown Exception");
                                        }
                                    } catch (Exception ex) {
                                        onFailed(ex.getMessage());
                                    }
                                }

                                @Override
                                public void onFailed(String message) {
                                    hideDialog(dialog);
                                    MyLog.e(SignUpEmailActivity.this.getClass().getName(), message);
                                    // Server code "0001" is the only one mapped to a specific
                                    // message, an e-mail already in use.
                                    if(message != null && message.equalsIgnoreCase("0001")) {
                                        showAlertMessage("Sign Up Failed", "Email address is already in use.");
                                    } else {
                                        toast("Login Failed");
                                    }
                                }
                            });
                }
            };
            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
            dialog.setTitle("Creating new account");
            dialog.setMessage("I understand that the Allianz Group and their agents may contact me on Allianz services and / or products which may be of interest to me and I confirm the following");
            dialog.setNegativeButton("No", click);
            dialog.setPositiveButton("Yes", click);
            dialog.show();
        }
    }

    private boolean verifyNumber(){
        // Needs more than 8 characters starting with "0" or "+". For example, "0111111111" (10
        // characters) passes and "123456789" fails.
        String phoneNumber = etContact.getText().toString();
        return phoneNumber.length() > 8 && (phoneNumber.startsWith("0")||phoneNumber.startsWith("+"));
    }

    private boolean verifyPassword() {
        String password1 = etPassword1.getText().toString();
        // The first password must have at least 5 characters after trimming, and the second must
        // equal it exactly, untrimmed.
        return password1.trim().length() > 4 && password1.equals(etPassword2.getText().toString());
    }

    private boolean verifyUserName() {
        // The address is lower-cased before matching Constants.EMAIL_PATTERN, so capital letters
        // do not affect the result.
        String email = etEmail.getText().toString().toLowerCase();
        return email.trim().length() > 0 && Constants.EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * A negative index (nothing chosen) preselects the first row only. The field itself changes
     * only when a row is tapped.
     */
    private void showDialogWithOptions(String title, int res, int currentSelection, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
        dialog.setTitle(title);
        dialog.setSingleChoiceItems(res, currentSelection<0?0:currentSelection, listener);
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    /**
     * Same as the resource version, but for lists built at run time such as years and days.
     */
    private void showDialogWithOptions(String title, String[] array, int currentSelection, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
        dialog.setTitle(title);
        dialog.setSingleChoiceItems(array, currentSelection<0?0:currentSelection, listener);
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    private void showImagePicker() {
        // The picked image comes back in onActivityResult under CODE_IMPORT_PHOTO.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, CODE_IMPORT_PHOTO);
    }

    private void showTermsAndConditions() {
        // The result code from TncActivity decides whether the checkbox becomes ticked.
        Intent tncIntent = new Intent(this, TncActivity.class);
        tncIntent.putExtra("title","Terms & Conditions");
        tncIntent.putExtra("html","file:///android_asset/terms.html");
        startActivityForResult(tncIntent, CODE_TERMS_AND_CONDITIONS);
        overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
    }

    private void showPrivacyPolicy() {
        Intent policyIntent = new Intent(this, TncActivity.class);
        policyIntent.putExtra("title","Privacy Policy");
        policyIntent.putExtra("html","file:///android_asset/policy.html");
        startActivityForResult(policyIntent, CODE_PRIVACY_POLICY);
        overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
    }

    private void showGenderList() {
        showDialogWithOptions("Choose Gender", R.array.genders, genderId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] genders = getResources().getStringArray(R.array.genders);
                // The tapped row index is stored directly as genderId.
                genderId = which;
                tvGender.setText(genders[genderId]);
                dialog.dismiss();
            }

        });
    }

    private void showYearsList() {
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Index c shows the year c+1 years ago, so index 0 is last year and index 119 is 120 years
        // back. The same formula sets the calendar year below.
        final String[] years = new String[120];
        for(int c=0;c<years.length;c++) {
            years[c] = ""+( currentYear - (c + 1 ));
        }
        showDialogWithOptions("Choose Year", years, yearId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yearId = which;
                tvYear.setText(years[yearId]);
                // Goes through setMonthOrYear so the chosen day is checked against the new year's
                // month length.
                setMonthOrYear(Calendar.YEAR, currentYear - (which+1));
                dialog.dismiss();
            }

        });
    }

    private void showMonthsList() {
        showDialogWithOptions("Choose Month", R.array.months, monthId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] months = getResources().getStringArray(R.array.months);
                monthId = which;
                tvMonth.setText(months[monthId]);
                // The row index is used directly as the Calendar month value.
                setMonthOrYear(Calendar.MONTH, which);
                dialog.dismiss();
            }

        });
    }

    /**
     * Changing the month or year can leave the chosen day beyond that month's length. For example,
     * day 31 with a 30-day month, or 29 February with a year that lacks it, resets the day to 1
     * (label "1", index 0) once a month is chosen. Day 1 first, so that the old day cannot roll the
     * calendar into the next month.
     */
    private void setMonthOrYear(int field, int value) {
        chosenCalendar.set(Calendar.DAY_OF_MONTH, 1);
        chosenCalendar.set(field, value);
        if(!tvMonth.getText().equals("Month") && dayId+1 > chosenCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            tvDay.setText("1");
            dayId = 0;
        }
        // With no day chosen yet (dayId -1), the calendar keeps day 1.
        if(dayId >= 0) chosenCalendar.set(Calendar.DAY_OF_MONTH, dayId + 1);
    }

    private void showDaysList() {
        final String[] days;
        int maxDays = 31;
        // Until a month is chosen, offer all 31 days
        if(!tvMonth.getText().equals("Month")) {
            // The length comes from chosenCalendar's current month and year. For example, February
            // gives 29 in a leap year and 28 otherwise.
            maxDays = chosenCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        days = new String[maxDays];
        for(int c=0;c<days.length;c++) {
            days[c] = ""+(c+1);
        }
        showDialogWithOptions("Choose Day", days, dayId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dayId = which;
                tvDay.setText(days[dayId]);
                // The 0-based row becomes the 1-based day of the month.
                chosenCalendar.set(Calendar.DAY_OF_MONTH, which+1);
                dialog.dismiss();
            }

        });
    }

    private void showCountriesList() {
        showDialogWithOptions("Choose Country", R.array.countries, countryId, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] countries = getResources().getStringArray(R.array.countries);
                // The tapped row index is stored directly as countryId.
                countryId = which;
                tvCountry.setText(countries[countryId]);
                dialog.dismiss();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_PRIVACY_POLICY:
                // Any result other than RESULT_OK, including pressing back, leaves the agreement
                // unticked.
                cbPrivacyPolicy.setChecked(resultCode == RESULT_OK);
                break;
            case CODE_TERMS_AND_CONDITIONS:
                cbTermsAndConditions.setChecked(resultCode == RESULT_OK);
                break;
            case CODE_IMPORT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The picked image is shown through Utilities.getThumbnailBitmap with 200.
                    // hasImage is set so the next sign-up encodes and sends it.
                    Uri selectedImage = data.getData();
                    ivUpload.setImageBitmap(Utilities.getThumbnailBitmap(this, selectedImage, 200));
                    hasImage = true;
                }
                break;
        }
    }

}
