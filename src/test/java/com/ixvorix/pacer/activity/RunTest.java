/*
 * Exercises the run screen by pushing simulated GPS fixes through Robolectric's location manager
 * shadow, tapping the main button and moving the lock slider. The fix helper keeps a running clock
 * and a latitude in fields. Each call moves time and position forward from the previous fix, and
 * the shown distance, pace and calories follow from those steps. The tests cover the GPS icon and
 * prompts; pausing, locking and leaving; figures computed from fixes; and runs that are saved,
 * uploaded and summarised or discarded without a summary.
 */
package com.ixvorix.pacer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvorix.pacer.AppDriver;
import com.ixvorix.pacer.GpsStatusLocationManager;
import com.ixvorix.pacer.PacerTestRunner;
import com.ixvorix.pacer.R;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The run screen (RunActivity), fed GPS fixes through the device's location manager. */
@RunWith(PacerTestRunner.class)
public class RunTest {
	/**
	 * The test runner's location manager shadow. The lock test casts it to
	 * GpsStatusLocationManager to check that its status listeners are removed.
	 */
	private final ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE));
	private StubServer server;
	private RunActivity run;
	/**
	 * A fixed starting clock in milliseconds. fix() adds to it, so fix times rise with each call
	 * regardless of the real clock.
	 */
	private long time = 1400000000000L;
	/**
	 * Starts at 0, on the equator, and changes only in fix().
	 */
	private double lat;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		AppDriver.reset(server);
	}

	/** A fix some seconds after the last, some 55 m steps further north. */
	private void fix(int seconds, int steps, float accuracy) {
		time += seconds * 1000L;
		// 0.0005 degrees of latitude is about 55.3 m near the equator, so three counted steps give
		// the 0.166 km checked later.
		lat += steps * 0.0005;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// The elapsed-realtime stamp is kept equal to the fix time, expressed in nanoseconds.
		location.setElapsedRealtimeNanos(time * 1000000L);
		// Idling after each fix lets the screen handle the location before the test reads its
		// views.
		gps.simulateLocation(location);
		idle();
	}

	private void gpsOn(boolean on) {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		run.findViewById(id).performClick();
		idle();
	}

	private void slide(int progress) {
		SeekBar bar = run.findViewById(R.id.run_seekBar);
		// setProgress does not invoke the touch callback, so the release is delivered by calling
		// onStopTrackingTouch directly. 1000 is a full slide, while 900 in the lock test leaves
		// the state unchanged.
		bar.setProgress(progress);
		run.onStopTrackingTouch(bar);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) run.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		// Compares drawables by the resource id they were created from.
		return shadowOf(((ImageView) run.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A first fix and the main button: the run starts. */
	private void start() {
		// This first fix gives a position before the tap; without one the tap only shows the
		// waiting toast, as the GPS test checks.
		fix(0, 0, 5);
		tap(R.id.run_ibtn_main);
	}

	@Test
	public void runFromTheDashboardIsSavedUploadedAndSummarised() {
		// Tapping the dashboard's pager opens the run screen.
		AppDriver.signIn().findViewById(R.id.home_view_pager).performClick();
		run = (RunActivity) AppDriver.next();
		start();
		for (int i = 0; i < 4; i++)
			fix(20, 1, 5);
		assertEquals("0.166", text(R.id.run_tv_distance));
		assertEquals("6:01", text(R.id.run_tv_pace));
		assertEquals("12", text(R.id.run_tv_calories));
		// Pausing and then sliding fully ends the run and opens the summary. The saved run has two
		// key points, the last at the final latitude.
		tap(R.id.run_ibtn_main);
		slide(1000);
		RunSummaryActivity summary = (RunSummaryActivity) AppDriver.next();
		AppDriver.waitFor("the upload", () -> "Track uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
		Run saved = DatabaseHelper.getInstance(run).getRunById(((Run) summary.getIntent().getSerializableExtra("Run")).getId());
		assertEquals(2, saved.getKeyPoints().size());
		assertEquals(lat, saved.getKeyPoints().get(1).getLatitude(), 1e-9);
	}

	@Test
	public void gpsIconsAndThePromptWhileThereIsNoFix() {
		run = AppDriver.launch(RunActivity.class);
		assertEquals(R.drawable.run_ic_gps_no_signal, image(R.id.run_iv_gps));
		gpsOn(false);
		// With GPS disabled, the main button raises the GPS Disabled prompt, whose positive button
		// opens the location source settings.
		tap(R.id.run_ibtn_main);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS Disabled", shadowOf(prompt).getTitle());
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run).getNextStartedActivity().getAction());
		gpsOn(true);
		tap(R.id.run_ibtn_main);
		assertEquals("Waiting for GPS", ShadowToast.getTextOfLatestToast());
		assertEquals("Ready", text(R.id.run_label));

		// Accuracy 12 and 20 give the medium icon and accuracy 5 the active one; after these fixes
		// the main button starts the run.
		fix(0, 0, 12);
		assertEquals(R.drawable.run_ic_gps_medium, image(R.id.run_iv_gps));
		fix(2, 1, 20);
		assertEquals(R.drawable.run_ic_gps_medium, image(R.id.run_iv_gps));
		fix(2, 1, 5);
		assertEquals(R.drawable.run_ic_gps_active, image(R.id.run_iv_gps));
		tap(R.id.run_ibtn_main);
		assertEquals("Running", text(R.id.run_label));

		// Without a signal a running run still pauses, but a paused one cannot resume.
		gpsOn(false);
		assertEquals(R.drawable.run_ic_gps_no_signal, image(R.id.run_iv_gps));
		tap(R.id.run_ibtn_main);
		assertEquals("Paused", text(R.id.run_label));
		gpsOn(true);
		gpsOn(false);
		// Turning GPS on and off again leaves no signal. The resume tap is refused, and the latest
		// dialog is a new one rather than the first prompt.
		tap(R.id.run_ibtn_main);
		assertEquals("Paused", text(R.id.run_label));
		assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void lockUnlockPauseResumeTheClockAndBack() {
		ActivityController<RunActivity> screen = Robolectric.buildActivity(RunActivity.class).setup();
		run = screen.get();
		start();
		// Waits until the clock has ticked, so that its later freeze can be told apart from
		// 00:00:00.
		AppDriver.waitFor("the clock", () -> !text(R.id.run_tv_duration).equals("00:00:00"));
		// A full slide while running locks the screen. While locked, the main button and Back are
		// ignored, and a 900 slide does not unlock.
		slide(1000);
		assertEquals("Locked", text(R.id.run_label));
		tap(R.id.run_ibtn_main);
		run.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(run.isFinishing());
		slide(900);
		assertEquals("Locked", text(R.id.run_label));
		slide(1000);
		assertEquals("SLIDE TO LOCK SCREEN", text(R.id.run_tv_slider));

		// The run is now paused, and two settles later the duration text has not moved.
		tap(R.id.run_ibtn_main);
		assertEquals("Paused", text(R.id.run_label));
		String paused = text(R.id.run_tv_duration);
		AppDriver.settle();
		AppDriver.settle();
		assertEquals(paused, text(R.id.run_tv_duration));
		// Back while paused asks before discarding. The negative button keeps the run; after
		// resuming, Back and the positive button finish the screen.
		run.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to end the run without saving", shadowOf(ask).getMessage());
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		tap(R.id.run_ibtn_main);
		assertEquals("Running", text(R.id.run_label));
		run.onBackPressed();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(run.isFinishing());
		// Once the activity is destroyed, the clock stops updating and the location manager holds
		// no status listeners.
		screen.pause().stop().destroy();
		String left = text(R.id.run_tv_duration);
		AppDriver.settle();
		AppDriver.settle();
		assertEquals(left, text(R.id.run_tv_duration));
		assertTrue(((GpsStatusLocationManager) gps).statusListeners.isEmpty());
	}

	@Test
	public void distancePaceAndCaloriesFromFixes() throws InterruptedException {
		run = AppDriver.launch(RunActivity.class);
		start();
		// Of these two fixes only the second move counts: 55.3 m in 20 s, giving 0.055 km and a
		// 6:01 pace.
		fix(20, 1, 5);
		fix(20, 1, 5);
		assertEquals("0.055", text(R.id.run_tv_distance));
		assertEquals("6:01", text(R.id.run_tv_pace));
		assertEquals(R.drawable.run_ic_pace, image(R.id.run_img_pace));
		// A pause of 2.5-3 s (the device's clock) is taken off the next accepted 20 s: 55 m in 17 s.
		tap(R.id.run_ibtn_main);
		Thread.sleep(2500);
		tap(R.id.run_ibtn_main);
		// A move shorter than the fix's accuracy is ignored.
		fix(10, -1, 60);
		assertEquals("0.055", text(R.id.run_tv_distance));
		// This move is two steps from the dropped fix but one step, 55 m, from the last accepted
		// one, so the distance reaches 0.111. 17 s over 0.0553 km is about 307 s per km, shown as
		// 5:07.
		fix(10, 2, 5);
		assertEquals("0.111", text(R.id.run_tv_distance));
		assertEquals("5:07", text(R.id.run_tv_pace));
		assertEquals("8", text(R.id.run_tv_calories));
		AppDriver.settle();
		// After a settle, the pace icon switches to the medium one for this faster pace.
		assertEquals(R.drawable.run_ic_pace_medium, image(R.id.run_img_pace));
		// A pause as long as the gap to the next fix leaves it no running second: it is ignored.
		tap(R.id.run_ibtn_main);
		Thread.sleep(2500);
		tap(R.id.run_ibtn_main);
		fix(3, 1, 5);
		assertEquals("0.111", text(R.id.run_tv_distance));
	}

	@Test
	public void runsThatEndUnsaved() {
		run = AppDriver.launch(RunActivity.class);
		start();
		// One fix after the start, then a pause and a full slide: the screen finishes and no
		// summary activity is started.
		fix(20, 1, 5);
		tap(R.id.run_ibtn_main);
		slide(1000);
		assertTrue(run.isFinishing());
		assertNull(shadowOf(run).getNextStartedActivity());

		// Three fast fixes pause the run with a warning; three more end it.
		run = AppDriver.launch(RunActivity.class);
		start();
		// Fixes 2 s apart with 55 m steps run at about 27 m/s. After the uncounted first move,
		// three such moves pause the run with a warning dialog.
		for (int i = 0; i < 4; i++)
			fix(2, 1, 5);
		assertEquals("Paused", text(R.id.run_label));
		assertEquals("You're going too fast!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		tap(R.id.run_ibtn_main);
		// After resuming, three more fast fixes end the run unsaved, again with no summary
		// started.
		for (int i = 0; i < 3; i++)
			fix(2, 1, 5);
		assertEquals("Run Not Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(run.isFinishing());
		assertNull(shadowOf(run).getNextStartedActivity());
	}
}
