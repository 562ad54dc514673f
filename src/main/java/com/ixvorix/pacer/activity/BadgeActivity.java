/*
 * Shows a fixed grid of badge views and marks which ones the user has earned. Each resume fetches
 * the badge list through PacerAPI. A UI runnable then matches every badge to the view tagged with
 * its name and sets that view's alpha to 1 or 0.2. onClick uses that alpha to decide whether a
 * tapped view opens BadgeDetailsActivity.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.Badge;
import com.ixvorix.pacer.networking.BadgesResponse;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class BadgeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null until the first successful load; onClick searches this list, so taps are matched
	 * against the latest fetched badges.
	 */
	List<Badge> badges;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_badges);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
	}

	private void refreshViews() {
		final AlertDialog dialog = getProgressDialog("Getting Badges", "Please wait");
		// The dialog only appears before the first load; later resumes refresh without it.
		if (badges == null)
			dialog.show();//Make api call to get badges
		PacerAPI.getBadges(this, new OnWebApiListener() {
			@Override
			public void onSuccess(Object response, String rawResponseStr) {
				hideAlertDialog(dialog);
				ObjectMapper mapper = new ObjectMapper();
				try {
					BadgesResponse serverResponse = mapper.readValue(rawResponseStr, BadgesResponse.class);
					// A null badge list leaves the views as they were.
					if (serverResponse != null) {
						badges = serverResponse.response_data;
						if (badges != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Badge views are tagged with the badge name; achieved ones are fully opaque
									for (Badge b : badges) {
										if (b.isAchieved()) {
											View v = getWindow().getDecorView().findViewWithTag(b.name);
											if (v != null) {
												ViewHelper.setAlpha(v, 1f);
												v.setContentDescription(b.details);
											}
										} else {
											View v = getWindow().getDecorView().findViewWithTag(b.name);
											if (v != null) {
												// Unachieved badges are drawn at 20% opacity, so
												// onClick, which wants 1, ignores them.
												ViewHelper.setAlpha(v, 0.2f);
											}
										}
									}
								}
							});
						}

					}
				} catch (IOException e) {
					// A parse failure only prints the stack trace; the dialog was already hidden
					// above.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String errorMsg) {
				hideAlertDialog(dialog);
			}
		});

	}

	@Override
	protected void initViews() {
		super.initViews();
		// Below Honeycomb, each of the twelve badge views starts dimmed to 0.2 through ViewHelper;
		// on later versions this code leaves their alpha alone.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ViewHelper.setAlpha(findViewById(R.id.badge1), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge2), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge3), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge4), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge5), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge6), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge7), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge8), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge9), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge10), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge11), 0.2f);
			ViewHelper.setAlpha(findViewById(R.id.badge12), 0.2f);
		}
	}

	@Override
	public void onClick(View v) {
		// The exact float test works because achieved views are set to exactly 1f; a tap on a view
		// dimmed to 0.2 does nothing.
		if (ViewHelper.getAlpha(v) == 1.0f) {
			String name = v.getTag().toString();
			Badge clickedBadge = null;
			// Names match case-insensitively and the loop does not stop early, so with duplicate
			// names the last match wins.
			for (Badge b : badges) {
				if (name.equalsIgnoreCase(b.name)) {
					clickedBadge = b;
				}
			}
			if (clickedBadge != null) {
				Intent i = new Intent(this, BadgeDetailsActivity.class);
				i.putExtra("badge", clickedBadge);
				startActivity(i);
				// This slide-up entry pairs with the slide-down exit in
				// BadgeDetailsActivity.finish.
				overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
			}
		}
	}

}
