/*
 * Drives the live run screen with a stateless4j state machine over INITIAL, RUNNING, LOCKED and
 * PAUSED, where each state's entry action restyles the label, the main button and the slider.
 * RunningManager feeds location and GPS updates into the StatusUpdateListener callbacks, which
 * refresh distance, pace, calories and the GPS icon. The main button fires START or PAUSE. Sliding
 * the seek bar past its end locks or unlocks the screen, or ends the run when paused. Ending a run
 * saves it locally, starts an upload and opens RunSummaryActivity, while runs with fewer than two
 * tracking points are discarded.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvorix.pacer.R;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.tracking.RunningManager;
import com.ixvorix.pacer.utils.Utilities;
import com.nineoldandroids.view.ViewHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.customsoft.stateless4j.StateMachine;
import org.customsoft.stateless4j.delegates.Action;

public class RunActivity extends SocialSharingActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		RunningManager.StatusUpdateListener {
	/**
	 * Built in setupStateMachine during onCreate; onResume and every click or slider handler read
	 * it, so it must exist before them.
	 */
	StateMachine<States, Triggers> mMachine;
	private RunningManager runningManager;

	private void setupStateMachine() {
		// Allowed transitions are START from INITIAL or PAUSED to RUNNING, PAUSE or LOCK out of
		// RUNNING, and UNLOCK back from LOCKED; callers wrap Fire in try/catch, and onCheat checks
		// CanFire first.
		mMachine = new StateMachine<States, Triggers>(States.INITIAL);
		try {
			mMachine.Configure(States.INITIAL).OnEntry(starter)
					.Permit(Triggers.START, States.RUNNING);
			mMachine.Configure(States.RUNNING).OnEntry(runner)
					.Permit(Triggers.PAUSE, States.PAUSED)
					.Permit(Triggers.LOCK, States.LOCKED);
			mMachine.Configure(States.LOCKED).OnEntry(locker)
					.Permit(Triggers.UNLOCK, States.RUNNING);
			mMachine.Configure(States.PAUSED).OnEntry(pauseEnter)
					.OnExit(pauseExit).Permit(Triggers.START, States.RUNNING);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run);
		// Keeps the display awake for the whole run so the timer and stats stay visible without
		// touching the screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		setupStateMachine();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager is fetched once per activity instance, so returning to this screen does not
		// start a second update stream.
		if (runningManager == null) {
			runningManager = RunningManager.getInstance(this, this);
			// The GPS icon starts in the no-signal state, blinking and redirecting the main
			// button, until the manager reports a real status.
			onGpsSignalStatusChanged(RunningManager.GpsSignalStatus.NO_SIGNAL);
			runningManager.startReceivingUpdates();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without cancelling, the timer thread would keep posting duration updates after the
		// screen is gone.
		if (durationTimer != null)
			durationTimer.cancel();
		RunningManager.stopUpdates();
	}

	@Override
	protected void initViews() {
		super.initViews();
		tvDuration = (TextView) findViewById(R.id.run_tv_duration);
		tvRunLabel = (TextView) findViewById(R.id.run_label);
		tvPace = (TextView) findViewById(R.id.run_tv_pace);
		tvDistance = (TextView) findViewById(R.id.run_tv_distance);
		tvCalories = (TextView) findViewById(R.id.run_tv_calories);
		tvSlider = (TextView) findViewById(R.id.run_tv_slider);
		ivGpsStatus = (ImageView) findViewById(R.id.run_iv_gps);
		ivPace = (ImageView) findViewById(R.id.run_img_pace);
		ivFacebook = (ImageView) findViewById(R.id.run_iv_facebook);
		ivTwitter = (ImageView) findViewById(R.id.run_iv_twitter);
		ibMainButton = ((ImageView) findViewById(R.id.run_ibtn_main));
		seekBar = (SeekBar) findViewById(R.id.run_seekBar);
		rlSlider = (RelativeLayout) findViewById(R.id.run_rl_slider);
		rlShare = (RelativeLayout) findViewById(R.id.run_rl_share);
		tvDuration.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Bol.ttf"));
		tvPace.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Reg.ttf"));
		tvCalories.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Reg.ttf"));
		tvDistance.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Reg.ttf"));
		ibMainButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		ivTwitter.setOnClickListener(this);
		ivFacebook.setOnClickListener(this);
		seekBar.setThumbOffset(20);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		// Any menu item acts as back; true is returned only when the run is not locked, paused or
		// running, which means onBackPressed closed the screen directly.
		return !isLocked && mMachine.getState() != States.PAUSED
				&& mMachine.getState() != States.RUNNING;
	}

	@Override
	public void onClick(View v) {
		// While locked every button is ignored, and only the slider can unlock.
		if (isLocked)
			return;
		switch (v.getId()) {
		case R.id.run_ibtn_main:
			try {
				// LOCKED needs no case here because isLocked has already returned; INITIAL and
				// PAUSED start or resume, and RUNNING pauses.
				switch (mMachine.getState()) {
				case INITIAL:
				case PAUSED:
					mMachine.Fire(Triggers.START);
					break;
				case RUNNING:
					mMachine.Fire(Triggers.PAUSE);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.run_iv_facebook:
			if (!Utilities.isNetworkConnected(this)) {
				toast("You are not connected to the internet.");
				return;
			}
			showFacebookPostDialog(getString(R.string.share_run_social));
			break;
		case R.id.run_iv_twitter:
			shareOnTwitter(getString(R.string.share_run_twitter));
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The slider label fades as the thumb advances: progress 500 gives alpha 0.5 and 1000
		// gives 0.
		ViewHelper.setAlpha(tvSlider, 1 - (float) progress / 1000f);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// Only a release past 940 counts as a finished slide; a shorter drag just springs back.
		if (seekBar.getProgress() > 940)
			sliderDidSlide();
		// Every 5 ms the thumb steps back 10 units on the UI thread; from 600 it reaches 0 after
		// 60 steps, about 300 ms, and the timer then cancels itself.
		final Timer timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int progress = RunActivity.this.seekBar.getProgress();
						if (progress > 10)
							RunActivity.this.seekBar.setProgress(progress - 10);
						else {
							RunActivity.this.seekBar.setProgress(0);
							timer.cancel();
						}
					}
				});
			}
		}, 0, 5);
	}

	private void sliderDidSlide() {
		try {
			// A finished slide ends the run when paused, locks when running and unlocks when
			// locked; in INITIAL it does nothing.
			switch (mMachine.getState()) {
			case PAUSED:
				moveToResultsPage();
				break;
			case RUNNING:
				mMachine.Fire(Triggers.LOCK);
				break;
			case LOCKED:
				mMachine.Fire(Triggers.UNLOCK);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void moveToResultsPage() {
		// Stops tracking and passes the seconds counted by the duration timer.
		Run run = RunningManager.stopRun(timeElapsed);
		// A run with fewer than two tracking points is closed without saving, uploading or showing
		// a summary.
		if (run.getTrackingData().size() < 2) {
			finish();
			return;
		}
		// The run is stored locally before the upload starts, so it is kept whichever way the
		// upload ends.
		DatabaseHelper.getInstance(this).saveRun(run);
		toast("trying to upload track to the server");
		PacerAPI.uploadRun(this, new Run[] { run }, new OnWebApiListener() {
			@Override
			public void onSuccess(Object object, String result) {
				toast("Track uploaded successfully");
			}

			@Override
			public void onFailed(String errorMsg) {
				toast("Track upload failed,\n we will try again next time you open the app");
			}
		});
		// The summary opens at once and does not wait for the upload callback, which only shows a
		// toast.
		Intent summary = new Intent(this, RunSummaryActivity.class);
		summary.putExtra("Run", run);
		startActivity(summary);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (isLocked)
			return;
		// Back leaves at once only in INITIAL; in a paused or running session the user must
		// confirm, and YES finishes without saving.
		if (mMachine.getState() != States.PAUSED
				&& mMachine.getState() != States.RUNNING)
			super.onBackPressed();
		else {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("End run");
			alertDialog
					.setMessage("Are you sure you want to end the run without saving");
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
					(DialogInterface.OnClickListener) null);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alertDialog.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onLocationUpdateReceived(LocationUpdate newLocation,
			RunningManager.RunningPaceRange currentPace) {
		// Distance is shown with three decimals, so 2.5 is shown as 2.500.
		NumberFormat formatter = new DecimalFormat("#0.000");
		Run run = runningManager.getRunModel();
		tvDistance.setText(formatter.format(run.getDistance()));
		double pace = newLocation.getPace();
		// Pace is split into whole minutes and seconds, so 5.75 is shown as 5:45.
		tvPace.setText(String.format("%01d:%02d", (int) pace,
				(int) ((pace - (int) pace) * 60)));
		tvCalories.setText("" + (int) run.getTotalCalories());
		// The icon is animated only when the pace range changes; BELOW_AVERAGE, AVERAGE and any
		// other range each have their own drawable.
		if (oldPace != currentPace)
			Utilities
					.ImageViewAnimatedChange(
							this,
							ivPace,
							(currentPace == RunningManager.RunningPaceRange.BELOW_AVERAGE) ? R.drawable.run_ic_pace
									: ((currentPace == RunningManager.RunningPaceRange.AVERAGE) ? R.drawable.run_ic_pace_medium
											: R.drawable.run_ic_pace_high));
		oldPace = currentPace;
	}

	@Override
	public void onGpsSignalStatusChanged(
			RunningManager.GpsSignalStatus gpsSignalStatus) {
		// Kept so that pauseEnter can reapply the no-signal handling when the run is paused.
		this.gpsSignalStatus = gpsSignalStatus;
		// Each call first clears the previous blink and the icon's listener and gives the main
		// button back to this activity, then applies the new status.
		ivGpsStatus.clearAnimation();
		ivGpsStatus.setOnClickListener(null);
		ibMainButton.setOnClickListener(this);
		switch (gpsSignalStatus) {
		case GOOD_SIGNAL:
			ivGpsStatus.setImageResource(R.drawable.run_ic_gps_active);
			break;
		case MEDIUM_SIGNAL:
		case WEAK_SIGNAL:
			ivGpsStatus.setImageResource(R.drawable.run_ic_gps_medium);
			break;
		case NO_SIGNAL:
			ivGpsStatus.setImageResource(R.drawable.run_ic_gps_no_signal);
			Utilities.BlinkView(this, ivGpsStatus, 500);
			// Tapping while there is no signal offers the location settings if GPS is off, and
			// otherwise only says it is waiting for GPS.
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utilities.isGpsEnabled(RunActivity.this))
						new AlertDialog.Builder(RunActivity.this)
								.setNegativeButton("Cancel", null)
								.setPositiveButton("Enable Gps",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												startActivity(intent);
											}
										}).setTitle("GPS Disabled")
								.setMessage("Please enable GPS Satellite from settings.")
								.show();
					else
						Toast.makeText(RunActivity.this,
								"Waiting for GPS", Toast.LENGTH_SHORT).show();
				}
			};
			ivGpsStatus.setOnClickListener(listener);
			// Without a signal a run cannot start or resume: in INITIAL or PAUSED the main button
			// shows the GPS prompt instead of firing START.
			if (mMachine.getState() == States.INITIAL
					|| mMachine.getState() == States.PAUSED)
				ibMainButton.setOnClickListener(listener);
			break;
		}
	}

	@Override
	public void onCheat() {
		// The first detection warns and pauses, and CanFire guards the pause because only RUNNING
		// permits PAUSE; a second detection finishes the screen without saving.
		if (!hasCheated) {
			showAlertMessage("You're going too fast!",
					"You should slow down a little. We'll just pause the run for your own safety, and resume it when you're on the right speed.");
			try {
				if (mMachine.CanFire(Triggers.PAUSE))
					mMachine.Fire(Triggers.PAUSE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hasCheated = true;
		} else {
			toast("Run Not Saved");
			finish();
		}
	}

	// UI element referances
	private TextView tvDuration;
	private TextView tvDistance;
	private TextView tvPace;
	private TextView tvCalories;
	private TextView tvSlider;
	private TextView tvRunLabel;
	private ImageView ivGpsStatus;
	private ImageView ivPace;
	private ImageView ivFacebook;
	private ImageView ivTwitter;
	private ImageView ibMainButton;
	private SeekBar seekBar;
	private RelativeLayout rlSlider;
	private RelativeLayout rlShare;

	// Device Internal Variables
	Timer durationTimer;
	// The last reported GPS signal status; a pause without a signal routes the main button to the
	// GPS prompt.
	RunningManager.GpsSignalStatus gpsSignalStatus;
	/**
	 * Seconds of active running, incremented once a second by the duration timer in RUNNING and
	 * LOCKED and frozen while paused.
	 */
	long timeElapsed;
	/**
	 * Starts at BELOW_AVERAGE, so the first location update animates the icon only if the reported
	 * range differs.
	 */
	RunningManager.RunningPaceRange oldPace = RunningManager.RunningPaceRange.BELOW_AVERAGE;
	/**
	 * Mirrors the LOCKED state so the click, back and menu handlers can ignore input without
	 * asking the machine.
	 */
	boolean isLocked = false;
	/**
	 * Set after the first speed warning so a second one ends the run instead of pausing again.
	 */
	boolean hasCheated = false;

	private enum States {
		INITIAL, RUNNING, LOCKED, PAUSED
	}

	private enum Triggers {
		START, PAUSE, LOCK, UNLOCK
	}

	/**
	 * Entry action for RUNNING, reached by START and by UNLOCK; it replaces any existing duration
	 * timer, resumes location updates and clears isLocked, while timeElapsed keeps its count.
	 */
	Action runner = new Action() {
		@Override
		public void doIt() {
			tvRunLabel.setText("Running");
			ibMainButton.setImageResource(R.drawable.run_btn_pause);
			rlShare.setVisibility(View.GONE);
			rlSlider.setVisibility(View.VISIBLE);
			seekBar.setThumb(getResources()
					.getDrawable(
							R.drawable.run_ic_slider_lock));
			seekBar.setThumbOffset(20);
			tvSlider.setText("SLIDE TO LOCK SCREEN");
			if (durationTimer != null) {
				durationTimer.cancel();
				durationTimer = null;
			}
			durationTimer = new Timer();
			// The first tick comes one second after entry; 3725 seconds are shown as 01:02:05.
			durationTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timeElapsed++;
							tvDuration
									.setText(String
											.format("%02d:%02d:%02d",
													timeElapsed / 3600,
													(timeElapsed / 60) % 60,
													timeElapsed % 60));
						}
					});
				}
			}, 1000, 1000);
			runningManager.resumeUpdates();
			isLocked = false;
		}
	};
	/**
	 * Entry action for LOCKED changes only the controls and sets isLocked; the duration timer and
	 * location updates keep running.
	 */
	Action locker = new Action() {
		@Override
		public void doIt() {
			tvRunLabel.setText("Locked");
			ibMainButton.setImageResource(R.drawable.run_btn_locked);
			seekBar.setThumb(getResources().getDrawable(
					R.drawable.run_ic_unlock));
			seekBar.setThumbOffset(20);
			tvSlider.setText("SLIDE TO UNLOCK");
			isLocked = true;
		}
	};
	Action starter = new Action() {
		@Override
		public void doIt() {
		}
	};
	/**
	 * Stops the blink that pauseEnter started on the duration text.
	 */
	Action pauseExit = new Action() {
		@Override
		public void doIt() {
			tvDuration.clearAnimation();
		}
	};
	/**
	 * Entry action for PAUSED stops the duration timer and location updates, so paused time and
	 * movement are not counted.
	 */
	Action pauseEnter = new Action() {
		@Override
		public void doIt() {
			tvRunLabel.setText("Paused");
			ibMainButton.setImageResource(R.drawable.run_btn_play);
			seekBar.setThumb(getResources().getDrawable(
					R.drawable.run_ic_finish));
			seekBar.setThumbOffset(20);
			tvSlider.setText("SLIDE TO END RUN");
			Utilities.BlinkView(RunActivity.this, tvDuration, 0);
			// PAUSED is only entered from RUNNING, whose entry action created the timer, so it is
			// not null here.
			durationTimer.cancel();
			durationTimer = null;
			runningManager.pauseUpdates();
			// Reapplies the no-signal case now that the state is PAUSED, so the main button opens
			// the GPS prompt instead of resuming.
			if (gpsSignalStatus == RunningManager.GpsSignalStatus.NO_SIGNAL)
				onGpsSignalStatusChanged(gpsSignalStatus);
		}
	};

}
