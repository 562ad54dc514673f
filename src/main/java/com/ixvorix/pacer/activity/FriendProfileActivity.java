/*
 * Shows one friend's profile. onCreate binds the views and fills in the name, avatar and run
 * totals from the User passed in the intent extra "user". Each onResume then fetches that user's
 * activity feed from PacerAPI. The response is parsed with Jackson, each item's type is set to a
 * run, badge or challenge code, and the list is shown through a LogItemsAdapter on the UI thread.
 * The adapter field lasts across resumes, so only the first load shows a progress dialog and later
 * loads refill the same adapter.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.LogItemsAdapter;
import com.ixvorix.pacer.model.ServerActivity;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.networking.ServerActivityResponseResponse;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class FriendProfileActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ImageView ivProfile;
	private TextView tvName, tvNoActivity;
	private TextView tvRuns, tvCalories, tvDistance, tvPace;
	ListView list;
	LogItemsAdapter adapter;
	List<ServerActivity> activities;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_profile);

		initViews();

		// The caller must supply this extra; the friends list puts the tapped User here.
		// fillWithUserInfo and getUserActivity both read this.user directly, so it must not be
		// null.
		this.user = (User) getIntent().getSerializableExtra("user");
		fillWithUserInfo();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning to this screen fetches the feed again.
		getUserActivity();
	}

	private void getUserActivity() {

		// With no network this only shows a toast and leaves the current list as it is.
		if (!Utilities.isNetworkConnected(this)) {
			toast("You are not connected to the internet");
		} else {
			final AlertDialog dialog = getProgressDialog();
			// The adapter is null only until the first successful load, so the blocking dialog
			// appears once and later refreshes happen silently.
			if (this.adapter == null) {
				dialog.show();
			}
			PacerAPI.getUserActivity(this, this.user.getId(),
					new OnWebApiListener() {

						@Override
						public void onSuccess(Object response, String data) {
							hideAlertDialog(dialog);

							ObjectMapper mapper = new ObjectMapper();
							// Lets the response carry fields that ServerActivityResponseResponse
							// does not declare without failing the parse.
							mapper.configure(
									DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							try {
								if (response != null) {

									FriendProfileActivity.this.activities = mapper
											.readValue(
													data,
													ServerActivityResponseResponse.class).response_data;

									// item types: 0 = run, 1 = badge, 2 = challenge
									if (FriendProfileActivity.this.activities != null) {
										for (final ServerActivity activity : FriendProfileActivity.this.activities) {
											// Short-circuit order matters here: an item whose type
											// is already 0 keeps 0 without reading activityType.
											// Any other item becomes 0 for "run", 1 for "badge"
											// and 2 for "challenge", ignoring case, and keeps its
											// current type for any other string.
											if (activity.getType() != 0
													&& !activity.activityType
															.equalsIgnoreCase("run")) {
												if (activity.activityType
														.equalsIgnoreCase("badge")) {
													activity.setType(1);

												} else if (activity.activityType
														.equalsIgnoreCase("challenge")) {
													activity.setType(2);
												}
											} else {
												activity.setType(0);
											}
										}
									}

									if (FriendProfileActivity.this.activities != null) {
										// Views are changed only inside runOnUiThread, so they are
										// updated on the main thread whatever thread delivers the
										// callback.
										runOnUiThread(new Runnable() {

											@Override
											public void run() {

												if (FriendProfileActivity.this.activities == null
														|| FriendProfileActivity.this.activities
																.size() < 1) {

													findViewById(
															R.id.noActivity)
															.setVisibility(
																	View.VISIBLE);
												} else {
													findViewById(
															R.id.noActivity)
															.setVisibility(
																	View.GONE);
												}

												// The adapter is built once over the list it was
												// given; later responses put their list into it.
												if (FriendProfileActivity.this.adapter == null) {
													FriendProfileActivity.this.adapter = new LogItemsAdapter(
															FriendProfileActivity.this,
															R.layout.item_server_activity,
															FriendProfileActivity.this.activities);
												} else {
													FriendProfileActivity.this.adapter.clear();
													FriendProfileActivity.this.adapter
															.addAll(FriendProfileActivity.this.activities);
													FriendProfileActivity.this.adapter
															.notifyDataSetChanged();
												}

												// Runs after both branches, so the list is also
												// bound on the first load.
												FriendProfileActivity.this.list
														.setAdapter(FriendProfileActivity.this.adapter);
											}
										});

									} else {
										throw new Exception("Unknown Exception");
									}
								} else {
									throw new Exception("Unknown Exception");
								}
							} catch (Exception e) {
								// Parse errors, a null response and a null list all end here and
								// are only logged, and the screen keeps its previous contents.
								MyLog.e("FriendProfileActivity", e.getMessage());
							}
						}

						@Override
						public void onFailed(String errorMsg) {

							// A failed request closes the dialog and leaves the list unchanged.
							hideAlertDialog(dialog);
						}
					});
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		this.ivProfile = (ImageView) findViewById(R.id.menu_iv_profile);
		this.tvDistance = (TextView) findViewById(R.id.home_tv_distance);
		this.tvCalories = (TextView) findViewById(R.id.home_tv_calories);
		this.tvPace = (TextView) findViewById(R.id.home_tv_pace);
		this.tvRuns = (TextView) findViewById(R.id.home_tv_run_count);
		this.tvName = (TextView) findViewById(R.id.menu_tv_user_name);
		this.tvNoActivity = (TextView) findViewById(R.id.noActivity);

		this.list = (ListView) findViewById(R.id.log_list);

		this.list.setOnItemClickListener(this);
		// Every statistic and label uses the same bold Lato font loaded from assets.
		this.tvRuns.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		this.tvPace.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		this.tvCalories.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		this.tvDistance.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		this.tvName.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		this.tvNoActivity.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
	}

	private void fillWithUserInfo() {
		this.tvName.setText(this.user.getName());
		this.tvNoActivity.setText(user.getName() + " have no activities yet.");
		String imageUrl = this.user.getAvatar();
		// The avatar is a path on the server that is appended to the API host; with no avatar, the
		// ImageView keeps the image from its layout.
		if (imageUrl != null) {
			ImageLoader.getInstance().displayImage(
					"http://pacer-api.example" + imageUrl, this.ivProfile,
					Utilities.getImageLoaderOptions(this));
		}

		float totalRuns = this.user.getTotalRuns();
		float totalCals = this.user.getTotalCalories();
		double totalDistance = this.user.getTotalDistance();
		// Average pace is read as seconds and converted to minutes, for example 330 becomes 5.5.
		// The format below then shows the whole minutes and turns the fraction into seconds, 0.5 ×
		// 60 = 30, giving "5:30".
		float avgPace = (float) this.user.getAveragePace() / 60.0f;

		this.tvRuns.setText("" + (int) totalRuns);
		// Totals under 1000 are shown as whole numbers; larger ones are shown in thousands, for
		// example 1500 becomes "1.5K" and 2000 becomes "2.0K".
		this.tvCalories
				.setText(totalCals < 1000 ? "" + (int) totalCals
						: new DecimalFormat("#0.0#").format(totalCals / 1000f)
								+ "K");
		// Always two decimals, for example 3.14159 is shown as "3.14".
		this.tvDistance.setText(new DecimalFormat("#0.00")
				.format(totalDistance));
		// pace shown as minutes:seconds
		this.tvPace.setText(String.format("%01d:%02d", (int) avgPace,
				(int) ((avgPace - (int) avgPace) * 60)));

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

	}
}
