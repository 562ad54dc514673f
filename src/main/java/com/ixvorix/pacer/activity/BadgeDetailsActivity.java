/*
 * Shows one badge passed in the intent extra "badge": its image from assets, its title and its
 * description, and leaves with a slide-down exit.
 */
package com.ixvorix.pacer.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.Badge;
import com.ixvorix.pacer.utils.Utilities;

public class BadgeDetailsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_badge_details);
		initViews();
	}

	@Override
	protected void initViews() {
		super.initViews();
		ImageView image = (ImageView) findViewById(R.id.badge_details_iv);
		TextView tvTitle = (TextView) findViewById(R.id.badge_details_tv_title);
		TextView tvDescription = (TextView) findViewById(R.id.badge_details_tv_description);
		// The extra must be present, because its fields are read with no null check.
		Badge clickedBadge = (Badge) getIntent().getSerializableExtra("badge");
		// The asset path is built from the badge name: a name N loads badges/N.png.
		image.setImageBitmap(Utilities.getBitmapFromAsset(this, String.format("badges/%s.png", clickedBadge.name)));
		tvTitle.setText(clickedBadge.title);
		tvDescription.setText(clickedBadge.description);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
	}
}
