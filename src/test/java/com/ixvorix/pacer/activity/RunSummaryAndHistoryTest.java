/*
 * Drives the run summary and run history screens end to end under Robolectric, against a stub
 * server that each test starts and resets. savedRun builds a run and writes it to the local
 * database. The run is then either handed to RunSummaryActivity in an Intent extra under "Run" or
 * found again through the history calendar. The tests check the shown figures, the map's route and
 * markers, the sharing intents and dialogs, and deletion. Where the screen reacts later, they
 * advance the main looper or poll with AppDriver.waitFor.
 */
package com.ixvorix.pacer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.ixvorix.pacer.AppDriver;
import com.ixvorix.pacer.PacerTestRunner;
import com.ixvorix.pacer.R;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A run's summary (RunSummaryActivity), and the calendar of past runs (RunHistoryActivity). */
@RunWith(PacerTestRunner.class)
public class RunSummaryAndHistoryTest {
	/**
	 * Started in setUp and passed back to AppDriver.reset in tearDown, so each test runs against
	 * its own started server.
	 */
	private StubServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		AppDriver.reset(server);
	}

	/** A finished run of three fixes 111 m apart, saved as the run screen saves it. */
	private Run savedRun(int monthsBack, int day, int hour) {
		// The three fixes run 0.001 degrees of latitude apart, from 1.3 to 1.302, with distances
		// 0, 0.111 and 0.111 km. The run therefore covers 0.222 km, which the summary and history
		// show as 0.22.
		Run run = new Run();
		for (int i = 0; i < 3; i++) {
			LocationUpdate update = new LocationUpdate();
			update.setLatitude(1.3 + i * 0.001);
			update.setDistance(i == 0 ? 0 : 0.111);
			update.setCalories(i * 6.5);
			run.addLocationUpdate(update);
		}
		// The start is the current moment moved back monthsBack months, then pinned to the given
		// day and hour at minute 5, which is why rows read 07:05AM or 18:05. The value is stored
		// in whole seconds.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MONTH, -monthsBack);
		start.set(Calendar.DAY_OF_MONTH, day);
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, 5);
		run.setStartTime(start.getTimeInMillis() / 1000);
		// The summary shows 83 as a duration of 00:01:23. Over 0.222 km that is 83 / 0.222 = 373.9
		// s per km, shown as the 6:13 pace.
		run.endRun(83);
		// Saving here lets the history calendar find the run and the delete test look it up by id.
		DatabaseHelper.getInstance(app).saveRun(run);
		return run;
	}

	private RunSummaryActivity summaryOf(Run run) {
		Intent intent = new Intent(app, RunSummaryActivity.class).putExtra("Run", run);
		return Robolectric.buildActivity(RunSummaryActivity.class, intent).setup().get();
	}

	/**
	 * Scans from cell 0 to the first cell whose adapter item is not null. The tests treat that
	 * cell as the day holding their saved runs, and the previous-month test reads its item as a
	 * Calendar for the 15th.
	 */
	private int firstRunDay(GridView days) {
		int cell = 0;
		while (days.getAdapter().getItem(cell) == null)
			cell++;
		return cell;
	}

	/**
	 * The click's handling arrives through the main looper, so idling it makes the dialog's effect
	 * happen before the caller goes on.
	 */
	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CharSequence text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText();
	}

	@Test
	public void historyFromTheDrawerListsADaysRunsAndOpensOne() {
		MainActivity dashboard = AppDriver.signIn();
		// Today's day of the month at hour 0 keeps the run inside the month the history opens on.
		Run run = savedRun(0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 0);
		((ListView) dashboard.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
				.performItemClick(null, 5, 5);
		// Drawer position 5 opens the history screen. Its header must name the current month in
		// the same US "MMMM yyyy" form built next.
		Activity history = AppDriver.next();
		String month = new SimpleDateFormat("MMMM yyyy", Locale.US).format(Calendar.getInstance().getTime());
		assertTrue(AppDriver.visibleTexts(history).contains(month));
		GridView days = history.findViewById(R.id.gv_calendar);
		int cell = firstRunDay(days);
		View day = days.getAdapter().getView(cell, null, days);
		// A day cell with a run must show its first child view.
		assertEquals(View.VISIBLE, ((ViewGroup) day).getChildAt(0).getVisibility());
		// Picking the day fills the list under the calendar. Clicking that list's first row must
		// start a screen carrying the same run under "Run".
		days.performItemClick(day, cell, 0);
		((ListView) history.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(run.getId(), ((Run) AppDriver.next().getIntent().getSerializableExtra("Run")).getId());
	}

	@Test
	public void previousAndNextMonthWithADaysRuns() {
		// Two runs a month back on the 15th, at 07:05 and 18:05, give the previous month one day
		// with two runs.
		savedRun(1, 15, 7);
		savedRun(1, 15, 18);
		Activity history = AppDriver.launch(RunHistoryActivity.class);
		// Stepping back a month makes the right arrow visible. Stepping forward to the current
		// month makes it INVISIBLE again, so the calendar does not move past the current month.
		history.findViewById(R.id.ib_calendar_left).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.ib_calendar_right).getVisibility());
		GridView days = history.findViewById(R.id.gv_calendar);
		int cell = firstRunDay(days);
		assertEquals(15, ((Calendar) days.getAdapter().getItem(cell)).get(Calendar.DAY_OF_MONTH));
		days.performItemClick(null, cell, 0);
		ListView list = history.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The first row is the 07:05 run, so the day's list puts the earlier run first.
		assertEquals("07:05AM", text(row, R.id.item_run_history_tv_time));
		assertEquals("0.22 km", text(row, R.id.item_run_history_tv_distance));
		history.findViewById(R.id.ib_calendar_right).performClick();
		assertEquals(View.INVISIBLE, history.findViewById(R.id.ib_calendar_right).getVisibility());
	}

	@Test
	public void summaryShowsFiguresRouteAndMarkersAndTheMapEnlarges() {
		RunSummaryActivity summary = summaryOf(savedRun(0, 1, 7));
		// Each figure is looked for wrapped in brackets, as entries appear in the text
		// visibleTexts returns.
		String texts = AppDriver.visibleTexts(summary);
		// The run was pinned to day 1 of the current month, so the expected date quotes 01
		// literally and takes the month and year from now.
		String date = new SimpleDateFormat("MMM '01', yyyy", Locale.US).format(new Date());
		for (String shown : new String[] { "00:01:23", "0.22", "20", "6:13", "07:05AM", date })
			assertTrue(shown, texts.contains("[" + shown + "]"));
		SupportMapFragment fragment = (SupportMapFragment) summary.getSupportFragmentManager().findFragmentById(R.id.run_summary_map);
		GoogleMap map = fragment.getMap();
		// One polyline passes through all three fixes. The camera centres on the first fix at 1.3,
		// the start marker comes first, and the end marker sits on the last fix at 1.302.
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		assertEquals(1.3, map.getCameraTarget().latitude, 1e-9);
		assertEquals(R.drawable.ic_track_start, map.getMarkers().get(0).getIcon().getResourceId());
		assertEquals(R.drawable.ic_track_end, map.getMarkers().get(1).getIcon().getResourceId());
		assertEquals(1.302, map.getMarkers().get(1).getPosition().latitude, 1e-9);

		// A tap on the map switches to a larger map: the stats panel goes GONE and zoom controls
		// turn on. A second tap restores both.
		fragment.getView().performClick();
		assertEquals(View.GONE, summary.findViewById(R.id.ll_stat).getVisibility());
		assertTrue(map.getUiSettings().isZoomControlsEnabled());
		fragment.getView().performClick();
		assertEquals(View.VISIBLE, summary.findViewById(R.id.ll_stat).getVisibility());
		assertFalse(map.getUiSettings().isZoomControlsEnabled());
	}

	@Test
	public void shareByTwitterEmailAndFacebook() {
		RunSummaryActivity summary = summaryOf(savedRun(0, 1, 7));
		// With no app resolving a plain-text ACTION_SEND, the Twitter button only shows a toast.
		// Once the package manager holds a matching ResolveInfo, the same tap starts an activity
		// for result.
		summary.findViewById(R.id.run_iv_twitter).performClick();
		assertEquals("You don't seem to have twitter installed on your phone.", ShadowToast.getTextOfLatestToast());
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		summary.findViewById(R.id.run_iv_twitter).performClick();
		Intent tweet = shadowOf(summary).getNextStartedActivityForResult().intent;
		assertEquals("I just finished a run!", tweet.getStringExtra(Intent.EXTRA_TEXT));
		// Returning RESULT_OK to that request and idling the looper produces the success toast.
		shadowOf(summary).receiveResult(tweet, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("shared on twitter successfully!", ShadowToast.getTextOfLatestToast());

		// The mail button starts an intent that wraps, under EXTRA_INTENT, a mailto intent
		// carrying the subject.
		summary.findViewById(R.id.run_iv_mail).performClick();
		Intent mail = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("My run", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Without a Facebook session linking is offered, then the post.
		summary.findViewById(R.id.run_iv_facebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		press(ShadowAlertDialog.getLatestAlertDialog());
		Intent link = shadowOf(summary).getNextStartedActivityForResult().intent;
		assertEquals(FacebookAttachActivity.class.getName(), link.getComponent().getClassName());
		// A session is opened before the link screen's result is delivered, so the summary next
		// shows the post dialog rather than the linking offer.
		System.setProperty("facebook.user.id", "100200300");
		Session.openActiveSession(summary, false, (session, state, error) -> { });
		shadowOf(summary).receiveResult(link, Activity.RESULT_OK, null);
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("I just finished a run. Come and run with me!", shadowOf(post).getMessage());
		press(post);
		assertTrue(ShadowToast.showedToast("Shared on facebook successfully!"));
	}

	@Test
	public void deleteRemovesTheRunOnTheServerThenHere() {
		AppDriver.signIn();
		Run uploaded = savedRun(0, 1, 7);
		Run localOnly = savedRun(0, 1, 9);
		// A one-element array lets the anonymous listener set the flag that waitFor polls.
		final boolean[] done = new boolean[1];
		PacerAPI.uploadRun(app, new Run[] { uploaded }, new OnWebApiListener() {
			public void onSuccess(Object data, String raw) { done[0] = true; }
			public void onFailed(String error) { }
		});
		// Only this run is uploaded, so the stub server holds it and never receives localOnly.
		AppDriver.waitFor("the upload", () -> done[0]);

		RunSummaryActivity summary = summaryOf(uploaded);
		summary.findViewById(R.id.run_iv_delete).performClick();
		AppDriver.waitFor("the delete", () -> "Run deleted!".equals(ShadowToast.getTextOfLatestToast()));
		// After the server accepts the delete, the local row is gone and the summary is finishing.
		assertNull(DatabaseHelper.getInstance(app).getRunById(uploaded.getId()));
		assertTrue(summary.isFinishing());
		// A run the server does not have stays here.
		summaryOf(localOnly).findViewById(R.id.run_iv_delete).performClick();
		AppDriver.waitFor("the refusal", () -> "Failed to delete run".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(DatabaseHelper.getInstance(app).getRunById(localOnly.getId()));
	}
}
