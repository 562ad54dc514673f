/*
 * Lets the user pick one of three sign-up paths and passes on the profile details it was launched
 * with. Non-empty extras from the starting intent are copied to the chosen screen. When that
 * screen finishes with RESULT_OK, this one also finishes with RESULT_OK, so the whole sign-up
 * chain closes.
 */
package com.ixvorix.pacer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvorix.pacer.R;

public class SignUpStage1Activity extends BaseBaseActivity implements
		View.OnClickListener {

	private static final int REQUEST_EXIT = 1;

	/**
	 * Each field stays null unless the launching intent carries the extra of the same name.
	 */
	private String birthdate;
	private String name;
	private String email;
	private String country;
	private String facebookId;
	private String facebookToken;
	private String gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_stage1);
		initViews();
		Intent currentIntent = getIntent();

		if (currentIntent.hasExtra("facebook_id")) {
			this.facebookId = currentIntent.getStringExtra("facebook_id");
		}

		if (currentIntent.hasExtra("facebook_token")) {
			this.facebookToken = currentIntent.getStringExtra("facebook_token");
		}

		if (currentIntent.hasExtra("name")) {
			this.name = currentIntent.getStringExtra("name");
		}

		if (currentIntent.hasExtra("birthdate")) {
			this.birthdate = currentIntent.getStringExtra("birthdate");
		}

		if (currentIntent.hasExtra("email")) {
			this.email = currentIntent.getStringExtra("email");
		}

		if (currentIntent.hasExtra("country")) {
			this.country = currentIntent.getStringExtra("country");
		}

		if (currentIntent.hasExtra("gender")) {
			this.gender = currentIntent.getStringExtra("gender");
		}
	}

	private void initViews() {
		findViewById(R.id.signup_btn_user).setOnClickListener(this);
		findViewById(R.id.signup_btn_agent).setOnClickListener(this);
		findViewById(R.id.signup_btn_staff).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the three sign-up buttons register this listener, so one case always sets intent.
		Intent intent = null;
		switch (view.getId()) {
		case R.id.signup_btn_user:
			intent = new Intent(SignUpStage1Activity.this,
					SignUpEmailActivity.class);
			break;
		case R.id.signup_btn_staff:
			intent = new Intent(SignUpStage1Activity.this,
					SignUpStaffActivity.class);
			break;
		case R.id.signup_btn_agent:
			intent = new Intent(SignUpStage1Activity.this,
					SignUpAgentActivity.class);
			break;
		}

		// Null or empty values are skipped, so the next screen gets an extra only when it holds
		// text.
		if (facebookId != null && !facebookId.equals("")) {
			intent.putExtra("facebook_id", this.facebookId);
		}
		if (facebookToken != null && !facebookToken.equals("")) {
			intent.putExtra("facebook_token", this.facebookToken);
		}
		if (name != null && !name.equals("")) {
			intent.putExtra("name", this.name);
		}
		if (email != null && !email.equals("")) {
			intent.putExtra("email", this.email);
		}
		if (country != null && !country.equals("")) {
			intent.putExtra("country", this.country);
		}
		if (birthdate != null && !birthdate.equals("")) {
			intent.putExtra("birthdate", this.birthdate);
		}
		if (gender != null && !gender.equals("")) {
			intent.putExtra("gender", this.gender);
		}

		startActivityForResult(intent, REQUEST_EXIT);
	}

	/**
	 * A successful child result is passed up and this screen closes; any other result keeps it
	 * open for another choice.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
