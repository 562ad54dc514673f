/*
 * Runs the onboarding tour. A start screen with a logo leads into a ViewPager of five images, and
 * an indicator image tracks the current page. The "fromMain" extra switches between two modes.
 * Opened from the main screen, the tour skips the start screen and keeps "End Tour" visible.
 * Otherwise "End Tour" appears only on the last page, and ending the tour opens LoginActivity.
 * currentIndex holds the shared page position: onPageSelected and the moveLeft/moveRight helpers
 * set it, and it indexes tourIndicators.
 */
package com.ixvorix.pacer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.ImagePagerAdapter;

public class TourActivity extends BaseBaseActivity implements OnClickListener,
		OnPageChangeListener {
	/**
	 * Swipe threshold in pixels; not read anywhere.
	 */
	private static final int MAJOR_MOVE = 50;
	/**
	 * These are the page images in tour order, handed to ImagePagerAdapter.
	 */
	static final int[] tourResources = new int[] { R.drawable.tour_1_image,
			R.drawable.tour_2_image, R.drawable.tour_3_image,
			R.drawable.tour_4_image, R.drawable.tour_5_image, };
	/**
	 * Holds one indicator per entry of tourResources, in the same order. onPageSelected indexes it
	 * by pager position, so the two arrays must keep equal length.
	 */
	static final int[] tourIndicators = new int[] { R.drawable.tour_1_indicator,
			R.drawable.tour_2_indicator, R.drawable.tour_3_indicator,
			R.drawable.tour_4_indicator, R.drawable.tour_5_indicator, };

	private View layoutStart;
	private View layoutSwitcher;

	private ImageView ivLogo;
	private ImageView ivStart;
	private ImageView ivIndicator;
	private TextView tvEndTour;
	private ViewPager viewPager;
	int currentIndex;
	private boolean isOpenedFromMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour);

		if (getIntent().hasExtra("fromMain")
				&& getIntent().getBooleanExtra("fromMain", false)) {
			isOpenedFromMain = true;
		} else {
			isOpenedFromMain = false;
		}

		initViews();
		currentIndex = 0;
	}

	protected void initViews() {
		ivLogo = (ImageView) findViewById(R.id.tour_iv_logo);
		ivStart = (ImageView) findViewById(R.id.tour_iv_start);
		ivIndicator = (ImageView) findViewById(R.id.tour_iv_indicator);
		tvEndTour = (TextView) findViewById(R.id.tour_tv_end);

		layoutSwitcher = findViewById(R.id.tour_rl_switcher);
		layoutStart = findViewById(R.id.tour_rl_start);
		viewPager = (ViewPager) findViewById(R.id.tour_switcher);

		if (isOpenedFromMain) {
			ivLogo.setVisibility(View.GONE);
			layoutStart.setVisibility(View.GONE);
			layoutSwitcher.setVisibility(View.VISIBLE);
			tvEndTour.setVisibility(View.VISIBLE);
			tvEndTour.setText("End Tour ");

		}

		tvEndTour.setOnClickListener(this);
		ivStart.setOnClickListener(this);
		// Touches anywhere on the switcher layout are forwarded to the pager, so swipes outside
		// the pager's own bounds still turn pages.
		layoutSwitcher.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return viewPager.onTouchEvent(event);
			}
		});

		viewPager.setPageMargin(0);
		// Keeps two pages alive on each side of the current one. With five pages, that holds at
		// most five.
		viewPager.setOffscreenPageLimit(2);

		viewPager.setAdapter(new ImagePagerAdapter(this, tourResources));
		viewPager.setOnPageChangeListener(this);

	}

	/**
	 * Steps forward one page unless already on the last one (index 4 of 5). It changes only
	 * currentIndex and the indicator, not the pager. On first run it shows "End Tour" only on
	 * reaching the last page.
	 */
	void moveLeft() {
		if (currentIndex < (tourIndicators.length - 1)) {
			ivIndicator.setImageResource(tourIndicators[++currentIndex]);
			if (!isOpenedFromMain) {
				if (currentIndex == (tourIndicators.length - 1)) {
					tvEndTour.setVisibility(View.VISIBLE);
				} else {
					tvEndTour.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Steps back one page unless at index 0. Any step back leaves the last page, so on first run
	 * "End Tour" is hidden.
	 */
	void moveRight() {
		if (currentIndex > 0) {
			if (!isOpenedFromMain && tvEndTour.getVisibility() != View.GONE) {
				tvEndTour.setVisibility(View.GONE);
			}
			ivIndicator.setImageResource(tourIndicators[--currentIndex]);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Start reveals the pager and leaves "End Tour" as onPageSelected last set it.
		case R.id.tour_iv_start:
			ivLogo.setVisibility(View.GONE);
			layoutStart.setVisibility(View.GONE);
			layoutSwitcher.setVisibility(View.VISIBLE);
			break;

		case R.id.tour_tv_end:
			// When opened from the main screen, ending just closes the tour. On first run it opens
			// login first.
			if (!isOpenedFromMain) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Example: position 4 shows tour_5_indicator and, on first run, reveals "End Tour". Moving
		// to position 3 hides it again.
		currentIndex = position;
		ivIndicator.setImageResource(tourIndicators[currentIndex]);
		if (!isOpenedFromMain) {
			if (currentIndex == (tourIndicators.length - 1)) {
				tvEndTour.setVisibility(View.VISIBLE);
			} else {
				tvEndTour.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
