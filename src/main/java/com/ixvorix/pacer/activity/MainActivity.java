/*
 * Dashboard screen shown to a signed-in user: it builds a custom action bar with a notification
 * button, the navigation drawer and a paged summary carousel, then fills in the user's run totals.
 * On creation it runs a one-time background clean-up of duplicate local runs and records that it
 * is done. Only when that flag was already set does it sync with the server: it deletes runs the
 * server reports as deleted, uploads local runs the server lacks and fetches server runs missing
 * locally. Drawer picks and taps go through switchActivity, which opens the matching screen, most
 * of them only when online. onResume refreshes totals and the notification icon, and onStop closes
 * the shared database connection in the background.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.adapter.DashboardPageAdapter;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.fragment.NavigationDrawerFragment;
import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.NameValue;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.GetRunResponse;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.networking.RunsIdResponse;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;
import com.facebook.AppEventsLogger;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	/**
	 * Request code for the settings screen; a RESULT_OK reply carrying this code makes
	 * onActivityResult log the user out.
	 */
	private static final int CODE_LOG_OUT = 1;

	/**
	 * Arrow controls that page the carousel; updateButtonsStatus dims and disables whichever one
	 * points past an end.
	 */
	private View btnLeft;

	private View btnRight;

	private ImageView ivProfile;

	private TextView tvDistance;
	private TextView tvCalories;
	private TextView tvPace;
	private TextView tvRuns;
	private TextView tvName;

	/**
	 * Its getCount() bounds the arrow logic and the dimming in updateButtonsStatus.
	 */
	DashboardPageAdapter adapter;

	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Obtains the database helper before initViews, the clean-up task or the sync touch it;
		// the result is not kept because every caller goes through getInstance again.
		DatabaseHelper.getInstance(this);

		// Must run before onResume, because updateButtonsStatus and refreshViews read pager,
		// adapter and the text views assigned there.
		initViews();

		ActionBar actionBar = getSupportActionBar();
		// Inflated with no parent; the layout params below pin it to the right, vertically
		// centred, and its notification button reports to onClick.
		View actionBarView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_custom_view, null);
		actionBarView.findViewById(R.id.actionbar_btn_notification)
				.setOnClickListener(this);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
						| Gravity.RIGHT);
		actionBar.setCustomView(actionBarView, params);
		actionBar.setDisplayShowCustomEnabled(true);

		// The drawer fragment is declared in activity_main, so this lookup only works after
		// setContentView; mTitle is what restoreActionBar later shows.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getString(R.string.title_home);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		// check for new version
		Utilities.checkForNewVersion(MainActivity.this);

		//remove duplicate runs from local database
		removeDuplicatesFromDatabase();

		//a check to if we need to upload runs to server or download from it
		if(Utilities.hasClearedDuplicateRuns(this)){
			// Reached only if the flag was set before this onCreate; on the launch that starts the
			// clean-up, that task has not finished by now, so the first sync happens on a later
			// creation of this screen.
			checkAndUpdateRunsWithServer();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();


	}

	/**
	 * Builds 30 runs, each with two location updates of distance 100, ended with 100 * i; ids
	 * cycle through "0", "1", "2", so i = 4 gives id "1" and endRun(400), and saveRun sees ten
	 * runs per id.
	 */
	private void InsertTestRuns() {
		for (int i = 0; i < 30; i++) {
			Run r = new Run();
			LocationUpdate u;
			u = new LocationUpdate();
			u.setDistance(100);
			r.addLocationUpdate(u);
			u = new LocationUpdate();
			u.setDistance(100);
			r.addLocationUpdate(u);
			r.endRun(100 * i);
			r.id = "" + ((i) % 3);
			DatabaseHelper.getInstance(this).saveRun(r);
		}
	}

	/**
	 * Does nothing once the flag is set; otherwise shows a progress dialog, deletes duplicates off
	 * the main thread, then sets the flag, refreshes the totals and hides the dialog.
	 */
	private void removeDuplicatesFromDatabase(){

		if(!Utilities.hasClearedDuplicateRuns(this)){

			final AlertDialog dialog = showProgressDialog("Cleaning up", "Please wait as we clean up your runs.");

			new AsyncTask<Object, Object, Boolean>(){

				@Override
				protected Boolean doInBackground(Object... params) {

					DatabaseHelper.getInstance(MainActivity.this).deleteDuplicateRuns();

					return true;
				}

				@Override
				protected void onPostExecute(Boolean aBoolean) {
					// Set only after the deletion returns, so if the process dies mid-clean-up the
					// work is repeated on the next launch.
					Utilities.setClearedUpDuplicates(MainActivity.this, true);

					// onPostExecute already runs on the main thread, so this runnable executes
					// immediately.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshViews();
							hideAlertDialog(dialog);
						}
					});
				}
			}.execute();
		}
	}

	/**
	 * Three chained stages, each started from the previous one's success: fetch deleted ids and
	 * remove them locally, fetch the server's run ids, then upload and download the differences.
	 * Offline it does nothing, and the empty onFailed handlers end the chain without a message.
	 */
	private void checkAndUpdateRunsWithServer(){

		if(Utilities.isNetworkConnected(this)){
			//get all the deleted runs
			PacerAPI.getDeletedRuns(this, new OnWebApiListener() {
				@Override
				public void onSuccess(Object response, String responseString) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						final RunsIdResponse resultRunDeleted = mapper.readValue(responseString, RunsIdResponse.class);
						if(resultRunDeleted != null){
							DatabaseHelper database = DatabaseHelper.getInstance(MainActivity.this);
							if(resultRunDeleted.response_data != null)
							for(NameValue deletedRun : resultRunDeleted.response_data){
								// Null or blank guids are skipped so deleteRun is never called
								// with an empty id.
								if(deletedRun.guid != null && !deletedRun.guid.trim().isEmpty()){
									//delete from local database
									database.deleteRun(deletedRun.guid);
								}
							}
							// check for unsynced runs
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									//Compare Runs ids and if there is a difference then we have an issue
									PacerAPI.getRunIds(MainActivity.this, new OnWebApiListener() {
										@Override
										public void onSuccess(Object response, String responseString) {

											ObjectMapper mapper = new ObjectMapper();
											try {
												final RunsIdResponse resultRuns = mapper.readValue(responseString, RunsIdResponse.class);

												if(resultRuns.response_data != null) {
													final List<String> runIDsServer = new ArrayList<String>();
													for (NameValue run : resultRuns.response_data) {
														// Null entries and empty guids are dropped so they
														// can neither match nor exclude a local run in the
														// comparisons below.
														if(run != null && run.guid != null && !run.guid.equalsIgnoreCase("")){
															runIDsServer.add(run.guid);
														}
													}

													// Passes the cleaned server id list; any runs
													// returned are sent together in one uploadToServer
													// call.
													final List<Run> runsToUpload = DatabaseHelper.getInstance(MainActivity.this).getAllRunsExcept(runIDsServer);
													if (runsToUpload != null && runsToUpload.size() > 0) {
														//upload the local runs that are missing on the server
														toast("Sync started...\nthe info will be refreshed after the sync is finished");
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																uploadToServer(runsToUpload);
															}
														});
													}

													// Uses the same server id list; every id returned is
													// requested separately with getRunById below, all
													// sharing one listener.
													final List<String> runsToDownload = DatabaseHelper.getInstance(MainActivity.this).getMissingRunIds(runIDsServer);
													// Shared by every download request: downloadCounter
													// counts replies, successes and failures alike, and
													// when it reaches runsToDownload.size() the sync
													// ends with a toast and a refresh, then the counter
													// returns to 0.
													final OnWebApiListener listener = new OnWebApiListener() {
														@Override
														public void onSuccess(Object response, String responseString) {
															try {
																downloadCounter++;
																ObjectMapper mapper = new ObjectMapper();
																final GetRunResponse runUpdate = mapper.readValue(responseString, GetRunResponse.class);
																if (runUpdate.response_data != null) {
																	int hours = 0;
																	try {
																		// A leading '+' is skipped and the next two digits
																		// read; otherwise three characters keep the sign, so
																		// "+05:30" gives 5 and "-03:00" gives -3. Minutes
																		// are ignored, and any parse error, such as a null
																		// or short zone, leaves hours at 0 and the times
																		// unchanged.
																		if (runUpdate.response_data.timeZone.charAt(0) == '+') {
																			hours = Integer.parseInt(runUpdate.response_data.timeZone.substring(1, 3));
																		} else {
																			hours = Integer.parseInt(runUpdate.response_data.timeZone.substring(0, 3));
																		}
																	} catch (Exception e) {

																	}

																	// Shifts both timestamps by hours * 3600, treating
																	// them as seconds: "+05:30" subtracts 18000,
																	// "-03:00" adds 10800, before the run is saved
																	// locally.
																	runUpdate.response_data.startTime -= hours * 60 * 60;
																	runUpdate.response_data.timeAdded -= hours * 60 * 60;
																	DatabaseHelper.getInstance(MainActivity.this).saveRun(runUpdate.response_data);
																}
															} catch (IOException e) {
																MyLog.e("SYNC", e.getMessage());
															}

															// With three downloads pending, the third reply
															// makes the counter 3, equal to the size, and
															// triggers the finish.
															if(downloadCounter == runsToDownload.size()){
																toast("Sync Finished");
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		refreshViews();
																	}
																});
																downloadCounter = 0;
															}

														}

														@Override
														public void onFailed(String errorMsg) {
															downloadCounter++;
															if(downloadCounter == runsToDownload.size()){
																toast("Sync Finished");
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		refreshViews();
																	}
																});
																downloadCounter = 0;
															}
															MyLog.e("SYNC", errorMsg);
														}
													};
													runOnUiThread(new Runnable() {
														@Override
														public void run() {

															// Reset just before the requests go out so replies
															// from this batch count from zero.
															downloadCounter = 0;
															for (String runId : runsToDownload) {
																PacerAPI.getRunById(MainActivity.this, runId, listener);
															}
														}
													});


												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onFailed(String errorMsg) {

										}
									});
								}
							});

						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailed(String errorMsg) {

				}
			});


		}
	}

	/**
	 * Sends the whole list in one uploadRun call; offline it does nothing, and the only report of
	 * the outcome is a toast.
	 */
	private void uploadToServer(final List<Run> runsToUpload){
		if(Utilities.isNetworkConnected(this)) {
			PacerAPI.uploadRun(this, runsToUpload, new OnWebApiListener() {
				@Override
				public void onSuccess(Object response, String responseString) {
					toast("Runs uploaded successfully!");
				}

				@Override
				public void onFailed(String errorMsg) {
					toast("Runs cannot be uploaded!");
				}
			});
		}
	}

	@Override
	protected void initViews() {
		super.initViews();

		pager = (ViewPager) findViewById(R.id.home_view_pager);
		// Keeps up to three pages on each side of the current one alive; the 60 dp margin is
		// converted to pixels for this density.
		pager.setOffscreenPageLimit(3);
		pager.setPageMargin(Utilities.convertDpToPixels(this, 60));
		pager.setOnClickListener(this);
		adapter = new DashboardPageAdapter(this);
		pager.setAdapter(adapter);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
				// Updating on every scroll callback keeps the arrows in step with swipes, not only
				// with arrow taps.
				updateButtonsStatus();

			}

			@Override
			public void onPageSelected(int i) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		ivProfile = (ImageView) findViewById(R.id.menu_iv_profile);
		tvDistance = (TextView) findViewById(R.id.home_tv_distance);
		tvCalories = (TextView) findViewById(R.id.home_tv_calories);
		tvPace = (TextView) findViewById(R.id.home_tv_pace);
		tvRuns = (TextView) findViewById(R.id.home_tv_run_count);
		tvName = (TextView) findViewById(R.id.menu_tv_user_name);
		// Each label gets the bold Lato font from assets; a new Typeface is created for every
		// view.
		tvRuns.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		tvPace.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		tvCalories.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		tvDistance.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		tvName.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));


		btnLeft = findViewById(R.id.home_iv_left);
		btnRight = findViewById(R.id.home_iv_right);

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);

	}

	@Override
	public void onStop() {
		// The connection is closed on a background thread only if not already closed;
		// super.onStop() does not wait, so the close may finish after the activity has stopped.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (!DatabaseHelper.isClosed()) {
					DatabaseHelper.closeConnection();
				}
				return null;
			}

		}.execute();
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports an app activation to Facebook app events on every resume.
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

		updateButtonsStatus();
		refreshViews();
		// has_new true shows the new-notification icon; false, malformed JSON or a failed request
		// all restore the default icon. Each change is posted to the main thread because it
		// touches the action bar view.
		PacerAPI.hasNewNotifications(this, new OnWebApiListener() {
			@Override
			public void onSuccess(Object response, String responseString) {
				try{
					if(new JSONObject(response.toString()).getBoolean("has_new")){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ImageView notificationIcon = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_notification);
								notificationIcon.setImageResource(R.drawable.ic_notif_new1);
							}
						});
					}
					else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ImageView notificationIcon = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_notification);
								notificationIcon.setImageResource(R.drawable.actionbar_ic_notification);
							}
						});
					}
				}catch (JSONException e){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView notificationIcon = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_notification);
							notificationIcon.setImageResource(R.drawable.actionbar_ic_notification);
						}
					});
				}
			}

			@Override
			public void onFailed(String errorMsg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageView notificationIcon = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_notification);
						notificationIcon.setImageResource(R.drawable.actionbar_ic_notification);
					}
				});
			}
		});

	}

	/**
	 * Counts download replies during a sync; read and reset only by the listener and the runnable
	 * that issues getRunById.
	 */
	private int downloadCounter;

	/**
	 * With no authenticated user it shows an error, opens LoginActivity with CLEAR_TOP and
	 * finishes. Otherwise it sets name and avatar at once, and fills the totals after
	 * getUserStatistics runs in the background.
	 */
	private void refreshViews() {
		final User authenticatedUser = User.getAuthenticatedUser();
		if (authenticatedUser != null) {

			new AsyncTask<Object, Object, Boolean>(){

				int totalRuns;
				double totalCals;
				double totalDistance;
				double avgPace;

				@Override
				protected Boolean doInBackground(Object... params) {


					// It fills authenticatedUser's totals; the figures shown are read afterward from
					// authenticatedUser on the main thread.
					DatabaseHelper.getInstance(MainActivity.this).getUserStatistics();

					HttpGet get = new HttpGet("http://pacer-api.example/api/v1/notifications/status");

					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);

					if(!result){
						toast("You have no runs yet!");
					}


					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							totalRuns = authenticatedUser.getTotalRuns();
							totalCals = authenticatedUser.getTotalCalories();
							// Distance is divided by 1000 and pace by 60; for example, a pace of
							// 330 becomes 5.5, shown as "5:30" because the fraction 0.5 times 60
							// gives 30 seconds.
							totalDistance = authenticatedUser.getTotalDistance() /1000.0f;
							avgPace = authenticatedUser.getAveragePace() / 60.0f;

							tvRuns.setText("" + totalRuns);
							// Below 1000 calories the whole number is shown, e.g. 850 as "850";
							// from 1000 it is shown in thousands with up to two decimals, so 1234
							// becomes "1.23K". Distance 5234 is shown as "5.23".
							tvCalories
									.setText(totalCals < 1000 ? "" + (int) totalCals :
											new DecimalFormat("#0.0#")
													.format(totalCals / 1000) + "K");
							tvDistance.setText(new DecimalFormat("#0.00")
									.format(totalDistance));
							tvPace.setText(String.format("%01d:%02d",
									(int) avgPace,
									(int) ((avgPace - (int) avgPace) * 60)));


							mNavigationDrawerFragment.refreshUser();
						}
					});
				}
			}.execute();

			tvName.setText(authenticatedUser.getName());

			String imageUrl = authenticatedUser.getAvatar();
			// The avatar is a path appended to the API host; a null avatar leaves the profile
			// image as it was.
			if (imageUrl != null) {
				ImageLoader.getInstance().displayImage(
						"http://pacer-api.example"
								+ imageUrl, ivProfile,
						Utilities.getImageLoaderOptions(MainActivity.this));
			}
		}
		else{
			toast("Authentication Error, please try signing in again");
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
			// Finishing keeps the back button from returning to a dashboard with no user.
			finish();
		}
	}

	/**
	 * Both arrows are first reset to opaque and enabled, then the one at an end is dimmed to 0.3
	 * alpha and disabled; with nine pages, page 8 dims the right arrow and page 0 the left.
	 */
	private void updateButtonsStatus() {
		ViewHelper.setAlpha(btnRight, 1);
		ViewHelper.setAlpha(btnLeft, 1);
		btnLeft.setEnabled(true);
		btnRight.setEnabled(true);

		int currentPage = pager.getCurrentItem();
		if (currentPage == 0) {
			ViewHelper.setAlpha(btnLeft, 0.3f);
			btnLeft.setEnabled(false);
		} else if (currentPage == adapter.getCount() - 1) {
			ViewHelper.setAlpha(btnRight, 0.3f);
			btnRight.setEnabled(false);
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// open the screen for the selected drawer item
		switchActivity(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tapping the pager opens switchActivity(current + 1), so page 0 opens position 1, the run
	 * screen; arrow taps animate one page and refresh the arrow states.
	 */
	@Override
	public void onClick(View v) {
		int currentPosition = pager.getCurrentItem();
		switch (v.getId()) {
			case R.id.actionbar_btn_notification:
				if(Utilities.isNetworkConnected(this))
					startActivity(new Intent(this, NotificationsActivity.class));
				else
					toast("You are not connected to the internet.");
				break;
			case R.id.home_view_pager:
				switchActivity(currentPosition + 1);
				break;
			case R.id.home_iv_left:
				if (currentPosition > 0) {
					pager.setCurrentItem(currentPosition - 1, true);
					updateButtonsStatus();
				}
				break;
			case R.id.home_iv_right:
				if (currentPosition < adapter.getCount()) {
					pager.setCurrentItem(currentPosition + 1, true);
					updateButtonsStatus();
				}
				break;
		}

	}

	/**
	 * Maps drawer positions to screens; 0 and unknown positions do nothing. Positions 1, 5 and 9
	 * open even when offline, 2, 3, 4, 6, 7 and 8 need a connection and otherwise show a toast,
	 * and 10 logs out.
	 */
	private void switchActivity(int position) {
		switch (position) {
			default:
				break;
			case 1:
				startActivity(new Intent(this, RunActivity.class));
				break;
			case 2:
				if(Utilities.isNetworkConnected(this))
					startActivity(new Intent(this, ActivityLogActivity.class));
				else
					toast("You are not connected to the internet.");
				break;
			case 3:
				if(Utilities.isNetworkConnected(this))
					startActivity(new Intent(this, NotificationsActivity.class));
				else
					toast("You are not connected to the internet.");
				break;
			case 4:
				if(Utilities.isNetworkConnected(this))
					startActivity(new Intent(this, BadgeActivity.class));
				else
					toast("You are not connected to the internet.");
				break;
			case 5:
				startActivity(new Intent(this, RunHistoryActivity.class));
				break;
			case 6:
				if(Utilities.isNetworkConnected(this))
					startActivity(new Intent(this, ChallengesActivity.class));
				else
					toast("You are not connected to the internet.");
				break;
			case 7:
				if(Utilities.isNetworkConnected(this))
					startActivity(new Intent(this, FriendsListActivity.class));
				else
					toast("You are not connected to the internet.");
				break;
			case 8:
				// Started for a result so that a RESULT_OK reply from settings, under
				// CODE_LOG_OUT, ends in logOut.
				if(Utilities.isNetworkConnected(this))
					startActivityForResult(new Intent(this, SettingsActivity.class),
						CODE_LOG_OUT);
				else
					toast("You are not connected to the internet.");
				break;
			case 9:
				Intent intent = new Intent(this, TourActivity.class);
				// Tells the tour screen it was opened from the dashboard.
				intent.putExtra("fromMain", true);
				startActivity(intent);
				break;
			case 10:
				logOut();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings result is handled; any other request code or result is ignored.
		switch (requestCode) {
			case CODE_LOG_OUT:
				if (resultCode == RESULT_OK) {
					logOut();
				}
				break;

		}
	}

	/**
	 * Clears the stored token, then opens the login screen and finishes this one; unlike the error
	 * path in refreshViews, no CLEAR_TOP flag is added.
	 */
	private void logOut() {
		Utilities.forgetToken(this);
		startActivity(new Intent(MainActivity.this, LoginActivity.class));
		finish();
	}

	/**
	 * Called from onCreateOptionsMenu only while the drawer is closed, putting back standard
	 * navigation and the title stored in mTitle.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including logOut and the sign-in error path, uses a fade transition
		// instead of the default one.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}
}
