/*
 * Shows one finished run passed in through the launching intent: its stats as text, its route on a
 * Google map with start and end markers, and buttons to share or delete it. onCreate reads the
 * Run, then initViews binds the views and gets the map, fillFields writes the stats, and setupMap
 * draws the route. Tapping the map switches between a large map and the normal layout with stats.
 * Deleting calls the web API first and removes the local database row only after the server
 * reports success.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.utils.MyLog;
import com.ixvorix.pacer.utils.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class RunSummaryActivity extends SocialSharingActivity implements
		View.OnClickListener {

	private TextView tvDuration;
	private TextView tvDistance;
	private TextView tvCalories;
	private TextView tvPace;
	private TextView tvDate;
	private TextView tvTime;
	private View btnFacebook;
	private View btnTwitter;
	private View btnMail;
	private View btnDelete;
	private View mapView;

	private GoogleMap googleMap;

	private ViewGroup metersContainer;
	private ViewGroup mainContentView;

	/**
	 * Read from the intent extra "Run" in onCreate and used by every later step, so the intent
	 * must carry it.
	 */
	Run runModel;

	/**
	 * False means the normal layout with stats showing; each map tap flips it.
	 */
	boolean isEnlarged = false;

	/**
	 * Built once in setupMap; if setupMap ran again, new points would be added to the same object.
	 */
	PolylineOptions polylineOptions = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_summary);

		runModel = (Run) getIntent().getSerializableExtra("Run");
		
		MyLog.i("Run JSON", runModel.toString());
		
		// initViews must run first, because fillFields and setupMap use the view and map fields it
		// sets.
		initViews();
		fillFields();
		setupMap();
	}

	private void setupMap() {
		// If the map could not be obtained, no listener, route or markers are set up and only the
		// stats are shown.
		if (googleMap != null) {

			// Tapping the map toggles between the enlarged and the normal layout
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					int padding = Utilities.convertDpToPixels(
							RunSummaryActivity.this, 20);
					int topMargin = Utilities.convertDpToPixels(
							RunSummaryActivity.this, 10);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapView
							.getLayoutParams();

					// Enlarging removes all padding except the top, hides the stats, turns on the
					// compass, zoom controls and my-location layer, and lets the map reach the
					// top.
					if (!isEnlarged) {
						mainContentView.setPadding(0, padding, 0, 0);
						metersContainer.setVisibility(View.GONE);

						googleMap.getUiSettings().setCompassEnabled(true);
						googleMap.getUiSettings().setZoomControlsEnabled(true);
						googleMap.setMyLocationEnabled(true);

						params.topMargin = 0;
						mapView.setLayoutParams(params);
					} else {
						mainContentView.setPadding(padding, padding, padding,
								padding);
						metersContainer.setVisibility(View.VISIBLE);

						googleMap.getUiSettings().setCompassEnabled(false);
						googleMap.getUiSettings().setZoomControlsEnabled(false);
						googleMap.setMyLocationEnabled(false);

						params.topMargin = topMargin;
					}

					mapView.setLayoutParams(params);

					// The flag changes only after the layout is applied, so the next tap takes the
					// other branch.
					isEnlarged = isEnlarged ? false : true;
				}
			});

			List<LocationUpdate> trackingData = runModel.getTrackingData();

			// The camera centres on the first tracking point, so the run needs at least one point
			// here.
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(trackingData
					.get(0).getLatitude(), trackingData.get(0).getLongitude())));
			// Zoom level 18 gives a street-level close-up around that first point.
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(18));
			googleMap.getUiSettings().setAllGesturesEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(false);

			if (polylineOptions == null) {
				polylineOptions = new PolylineOptions();
				polylineOptions.color(Color.parseColor("#40c0e3"));
				polylineOptions.width(20);
				polylineOptions.visible(true);
				polylineOptions.geodesic(true);
			}

			// The tracking points become polyline points in list order, so the line follows the
			// recorded path.
			for (int i = 0; i < trackingData.size(); i++) {
				LocationUpdate update = trackingData.get(i);
				polylineOptions.add(new LatLng(update.getLatitude(), update.getLongitude()));
			}

			googleMap.addPolyline(polylineOptions);

			List<LocationUpdate> marks = runModel.getKeyPoints();

			// Key point 0 is the start and key point 1 is the end. Markers are drawn only when
			// both exist, and any later key points are ignored.
			if (marks.size() > 1) {
				LocationUpdate begin = marks.get(0);
				LocationUpdate end = marks.get(1);

				MarkerOptions startMarker = new MarkerOptions();
				startMarker.position(new LatLng(begin.getLatitude(), begin.getLongitude()));
				// An anchor of 0.5, 0.5 centres each icon on its coordinate instead of placing its
				// bottom edge there.
				startMarker.anchor(0.5f, 0.5f);
				startMarker.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_track_start));

				MarkerOptions endMarker = new MarkerOptions();
				endMarker.position(new LatLng(end.getLatitude(), end.getLongitude()));
				endMarker.anchor(0.5f, 0.5f);
				endMarker.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_track_end));

				googleMap.addMarker(startMarker);
				googleMap.addMarker(endMarker);
			}
		}
	}

	private void fillFields() {
		tvDuration.setText(runModel.getFormattedDuration());
		tvDistance.setText(runModel.getFormattedDistance());
		tvCalories.setText(runModel.getFormattedCalories());
		tvPace.setText(runModel.getFormattedPace());
		
		// The start time is in seconds and is multiplied by the long 1000L to get milliseconds.
		// With an int, 1,500,000,000 × 1000 would overflow.
		tvDate.setText(Utilities.getTime(runModel.getStartTime()*1000L, "MMM dd, yyyy"));
		// "hh:mma" gives a 12-hour time with its marker, for example 07:05pm, which is then
		// upper-cased to 07:05PM.
		tvTime.setText(Utilities.getTime(runModel.getStartTime()*1000L, "hh:mma").toUpperCase());
	}

	@Override
	protected void initViews() {
		super.initViews();

		tvDuration = (TextView) findViewById(R.id.run_summary_tv_duration);
		tvDistance = (TextView) findViewById(R.id.run_summary_tv_distance);
		tvCalories = (TextView) findViewById(R.id.run_summary_tv_calories);
		tvPace = (TextView) findViewById(R.id.run_summary_tv_pace);
		tvDate = (TextView) findViewById(R.id.run_summary_tv_date);
		tvTime = (TextView) findViewById(R.id.run_summary_tv_time);
		
		tvDuration.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf"));
		tvPace.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf"));
		tvCalories.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf"));
		tvDistance.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf"));
		
		tvDate.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Bol.ttf"));
		tvTime.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Bol.ttf"));

		metersContainer = (ViewGroup) findViewById(R.id.ll_stat);
		mainContentView = (ViewGroup) findViewById(R.id.rel_main_contents);

		btnFacebook = findViewById(R.id.run_iv_facebook);
		btnTwitter = findViewById(R.id.run_iv_twitter);
		btnMail = findViewById(R.id.run_iv_mail);
		btnDelete = findViewById(R.id.run_iv_delete);

		btnFacebook.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		btnMail.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		// The map fragment's root view must have RelativeLayout params, because the map click
		// handler casts them to change the top margin.
		mapView = (ViewGroup) ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.run_summary_map)).getView();

		// getMap can return null, for example when Google Play services are unavailable, and
		// setupMap checks for that.
		googleMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.run_summary_map)).getMap();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.run_iv_facebook:
			// Only the Facebook action checks for a network connection first; Twitter and mail go
			// straight to the share helpers.
			if (!Utilities.isNetworkConnected(this)) {
				toast("You are not connected to the internet.");
			} else
				showFacebookPostDialog(getResources().getString(
						R.string.end_run_social));
			break;
		case R.id.run_iv_twitter:
			shareOnTwitter(getResources().getString(
					R.string.end_run_twitter));
			break;
		case R.id.run_iv_mail:
			// The mail body uses the same string resource as the Twitter post.
			sendEmail(getString(R.string.end_run_email_title), getResources().getString(
					R.string.end_run_twitter));
			break;
		case R.id.run_iv_delete:
			if (!Utilities.isNetworkConnected(this)) {
			} else {
				// The progress dialog stays up during the request and is hidden in both the
				// success and the failure callback.
				final AlertDialog dialog = this.getProgressDialog();
				dialog.show();
				
				PacerAPI.deleteRun(this, runModel.getId(), new OnWebApiListener() {
					
					@Override
					public void onSuccess(Object result, String request) {
						hideAlertDialog(dialog);
						// The local row is deleted only after the server confirms, and the screen
						// then closes. If the request fails, both copies stay.
						runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
						    	DatabaseHelper.getInstance(RunSummaryActivity.this).deleteRun(runModel.getId());
								Toast.makeText(RunSummaryActivity.this, "Run deleted!", Toast.LENGTH_SHORT).show();
								finish();
						    }
						});
					}
					
					@Override
					public void onFailed(String statusMessage) {
						hideAlertDialog(dialog);
						toast("Failed to delete run");
					}
				});
			}
			break;
		}
	}

}
