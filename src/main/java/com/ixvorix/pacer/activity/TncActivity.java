/*
 * Shows a titled document in a WebView and returns the user's choice as the activity result.
 * onCreate reads the intent extras (the title, either an "html" URL or inline "text", and whether
 * "close" is present) before initViews() uses them, so that order must hold. Accept and close both
 * report RESULT_OK, decline reports RESULT_CANCELED, and every exit animates through the
 * overridden finish().
 */
package com.ixvorix.pacer.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvorix.pacer.R;

public class TncActivity extends BaseBaseActivity implements OnClickListener {
	private WebView webView;
	private TextView tvTitle;
	private String title, htmlPath, text;
	boolean shouldShowClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tnc);

		title = getIntent().getStringExtra("title");
		// When both extras are present, "html" wins and "text" is ignored.
		if (getIntent().hasExtra("html")) {
			htmlPath = getIntent().getStringExtra("html");
		} else if (getIntent().hasExtra("text")) {
			htmlPath = null;
			text = getIntent().getStringExtra("text");
		}
		// Only the presence of "close" counts; its value is never read.
		shouldShowClose = getIntent().hasExtra("close");

		initViews();

	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.tnc_wv);
		tvTitle = (TextView) findViewById(R.id.tnc_title);
		tvTitle.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Reg.ttf"));

		findViewById(R.id.tnc_btn_accept).setOnClickListener(this);
		findViewById(R.id.tnc_btn_decline).setOnClickListener(this);
		findViewById(R.id.tnc_btn_close).setOnClickListener(this);

		tvTitle.setText(title);

		if (htmlPath != null) {
			webView.loadUrl(htmlPath);
		} else {
			webView.loadData(text, "text/html", "utf-8");
		}

		// Close mode swaps the accept/decline row for a single close button.
		if (shouldShowClose) {
			findViewById(R.id.llBtns).setVisibility(View.GONE);
			findViewById(R.id.llClose).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.llBtns).setVisibility(View.VISIBLE);
			findViewById(R.id.llClose).setVisibility(View.GONE);
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish(), so on exit the next screen fades in while this one slides
		// down.
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tnc_btn_accept:
		case R.id.tnc_btn_close:
			setResult(Activity.RESULT_OK);
			finish();
			break;

		case R.id.tnc_btn_decline:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}
}
