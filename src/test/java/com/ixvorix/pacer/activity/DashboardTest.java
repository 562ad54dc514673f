/*
 * Tests the dashboard end to end under Robolectric against StubServer. Each test signs in or
 * launches MainActivity through AppDriver and lets the main looper run until the server's answers
 * arrive. It then reads the shown totals, drawer rows, started intents, toasts and dialogs. Local
 * runs go straight into DatabaseHelper, and server-side runs are made through PacerAPI requests
 * wrapped by call(), so a test can set up both sides before the dashboard syncs. setUp starts a
 * fresh server per test and tearDown resets static state, so tests do not see each other's user,
 * database or session.
 */
package com.ixvorix.pacer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.pacer.AppDriver;
import com.ixvorix.pacer.PacerTestRunner;
import com.ixvorix.pacer.R;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.server.StubServer;
import com.ixvorix.pacer.utils.Utilities;
import com.ixvorix.pacer.view.SimpleMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard (MainActivity): totals, carousel, drawer, notification icon, clean-up and sync, version check. */
@RunWith(PacerTestRunner.class)
public class DashboardTest {
	/**
	 * Reassigned by newVersionOffersUpdate when it restarts the server with changed data, so
	 * tearDown stops the current one.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Also points the app's http and https traffic at this server through the proxy
		// properties.
		server = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		AppDriver.reset(server);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A finished run of one fix with the given km and calories, lasting the given seconds. */
	private static Run run(double km, double calories, long seconds) {
		Run run = new Run();
		LocationUpdate fix = new LocationUpdate();
		fix.setDistance(km);
		fix.setCalories(calories);
		run.addLocationUpdate(fix);
		// These seconds are what the dashboard's pace divides by the distance, as the totals tests
		// show.
		run.endRun(seconds);
		return run;
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Runs, calories, km and pace as the dashboard shows them. */
	private static String totals(Activity main) {
		View v = main.getWindow().getDecorView();
		// Joined with single spaces in the order the tests assert, e.g. "2 1.23K 3.00 5:30".
		return text(v, R.id.home_tv_run_count) + " " + text(v, R.id.home_tv_calories) + " " + text(v, R.id.home_tv_distance)
				+ " " + text(v, R.id.home_tv_pace);
	}

	private static int icon(MainActivity main) {
		View bar = main.getSupportActionBar().getCustomView();
		// getCreatedFromResId gives the resource id the shown drawable was loaded from, so tests
		// compare it with R.drawable ids.
		return shadowOf(((ImageView) bar.findViewById(R.id.actionbar_btn_notification)).getDrawable()).getCreatedFromResId();
	}

	private static ListView drawer(MainActivity main) {
		return (ListView) main.findViewById(R.id.navigation_drawer);
	}

	/** The simple name of the next screen started, or "-". */
	private static String opened() {
		// getNextStartedActivity removes the intent it returns, so successive calls walk through
		// started screens one at a time, and a click that started nothing yields "-".
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The short class name is relative to the package, e.g. ".activity.RunActivity", so
		// stripping ".activity." leaves the simple name.
		return intent == null ? "-" : intent.getComponent().getShortClassName().replace(".activity.", "");
	}

	private static void setOnline(boolean online, NetworkInfo network) {
		// A null active network is what Utilities.isNetworkConnected treats as offline; callers
		// pass the saved NetworkInfo back to go online again.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? network : null);
	}

	/** Sends one request of the app's API and returns the raw answer, or "failed" and the reason. */
	private static String call(Consumer<OnWebApiListener> request) {
		// A one-element array, because the listener cannot assign a local variable; the first
		// callback to fill it ends the wait.
		String[] answer = new String[1];
		request.accept(new OnWebApiListener() {
			@Override
			public void onSuccess(Object data, String raw) {
				answer[0] = raw;
			}

			@Override
			public void onFailed(String error) {
				answer[0] = "failed " + error;
			}
		});
		// waitFor keeps idling the main looper while it polls, so callbacks posted there are
		// delivered.
		AppDriver.waitFor("the answer", () -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void dashboardShowsUserAvatarAndTotalsOfLocalRuns() throws Exception {
		// A 7x5 PNG whose width tells it apart from the placeholder once the avatar loads.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		// updateProfile is sent after login as the same user, so the name and photo are on the
		// server before the dashboard asks for them.
		call(l -> PacerAPI.login(app(), "runner@example.com", "secret123", l));
		call(l -> PacerAPI.updateProfile(app(), "Alex Runner", "0123456789", "Male", "Singapore", "June 15 1988", 178, 72,
				png.toByteArray(), l));
		// Totals: 2 km + 1 km = 3.00; 400 + 834 = 1234 calories, shown as 1.23K; (600 + 390) s / 3
		// km = 330 s/km, shown as pace 5:30.
		DatabaseHelper.getInstance(app()).saveRun(run(2, 400, 600));
		DatabaseHelper.getInstance(app()).saveRun(run(1, 834, 390));

		MainActivity main = AppDriver.signIn();
		AppDriver.waitFor("totals", () -> totals(main).equals("2 1.23K 3.00 5:30"));
		assertEquals("Alex Runner", text(main.getWindow().getDecorView(), R.id.menu_tv_user_name));
		// The drawer header repeats the name and shows the total distance.
		assertEquals("Alex Runner 3.00", text(drawer(main), R.id.menu_tv_user_name) + " " + text(drawer(main), R.id.menu_tv_total_distance));
		ImageView avatar = (ImageView) main.findViewById(R.id.menu_iv_profile);
		AppDriver.waitFor("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 7);
	}

	@Test
	public void caloriesBelowAThousandAndNoRuns() {
		MainActivity main = AppDriver.signIn();
		// With no runs every total reads 0 and the pace reads 0:00 despite the zero distance.
		AppDriver.waitFor("no runs", () -> totals(main).equals("0 0 0.00 0:00"));
		// 999 calories stay unabbreviated, and 1000 s / 2.5 km = 400 s/km, shown as 6:40.
		DatabaseHelper.getInstance(app()).saveRun(run(2.5, 999, 1000));
		// A new dashboard is launched to see the saved run.
		MainActivity later = AppDriver.launch(MainActivity.class);
		AppDriver.waitFor("totals", () -> totals(later).equals("1 999 2.50 6:40"));
		DatabaseHelper.getInstance(app()).saveRun(run(1, 1, 1));
		// One more calorie makes 1000, which is shown with the K suffix.
		MainActivity third = AppDriver.launch(MainActivity.class);
		AppDriver.waitFor("totals", () -> totals(third).startsWith("2 1.0K "));
	}

	@Test
	public void carouselPagesArrowsAndTaps() {
		MainActivity main = AppDriver.signIn();
		AppDriver.settle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.home_view_pager);
		View left = main.findViewById(R.id.home_iv_left), right = main.findViewById(R.id.home_iv_right);
		// Nine pages, indexes 0 to 8; on the first page the left arrow is disabled and dimmed to
		// 0.3 alpha.
		assertEquals(9, pager.getAdapter().getCount());
		assertFalse(left.isEnabled());
		assertEquals(0.3f, left.getAlpha(), 0.01);
		// Eight clicks move from page 0 to the last page, 8, where the right arrow is disabled and
		// dimmed instead.
		for (int i = 0; i < 8; i++) {
			right.performClick();
		}
		assertEquals(8, pager.getCurrentItem());
		assertFalse(right.isEnabled());
		assertEquals(0.3f, right.getAlpha(), 0.01);
		assertTrue(left.isEnabled());
		assertEquals(1f, left.getAlpha(), 0.01);
		AppDriver.settle();
		// Pages are found by their position tag; tapping the last one opens the tour with fromMain
		// set.
		pager.findViewWithTag(8).performClick();
		Intent tour = shadowOf(main).getNextStartedActivity();
		assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
		assertTrue(tour.getBooleanExtra("fromMain", false));
	}

	@Test
	public void drawerRowsOpenTheirScreens() {
		MainActivity main = AppDriver.signIn();
		AppDriver.settle();
		StringBuilder rows = new StringBuilder(), screens = new StringBuilder();
		// Positions 0 to 10: the header row, whose item is null, then the ten menu entries.
		for (int position = 0; position <= 10; position++) {
			Object row = drawer(main).getAdapter().getItem(position);
			rows.append(row == null ? "header" : ((SimpleMenuItem) row).getText()).append(", ");
			// A null view is passed; after each click, opened() takes the screen that row started,
			// or "-".
			drawer(main).performItemClick(null, position, position);
			screens.append(opened()).append(' ');
		}
		assertEquals("header, Run, Activity, Notifications, Badges, Run History, Challenges, Friends, Settings, Tour, Log Out, ",
				rows.toString());
		assertEquals("- RunActivity ActivityLogActivity NotificationsActivity BadgeActivity RunHistoryActivity ChallengesActivity "
				+ "FriendsListActivity SettingsActivity TourActivity LoginActivity ", screens.toString());
		// Log Out, the last row, finishes the dashboard and forgets the server token besides
		// opening the login screen.
		assertTrue(main.isFinishing());
		assertNull(Utilities.retrieveServerToken(main));
	}

	@Test
	public void offlineOnlyRunHistoryAndTourOpen() {
		MainActivity main = AppDriver.signIn();
		AppDriver.settle();
		// From here on, Utilities.isNetworkConnected reports offline.
		setOnline(false, null);
		StringBuilder screens = new StringBuilder();
		for (int position = 1; position <= 9; position++) {
			// Cleared for each row so a toast from an earlier row is not counted again.
			ShadowToast.reset();
			drawer(main).performItemClick(null, position, position);
			AppDriver.settle();
			screens.append(opened()).append(ShadowToast.getTextOfLatestToast() == null ? " " : "! ");
		}
		// Only Run, Run History and Tour open offline; the other rows start nothing and show a
		// toast instead, marked "!".
		assertEquals("RunActivity -! -! -! RunHistoryActivity -! -! -! TourActivity ", screens.toString());
		// The notification button needs the network as well.
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_notification).performClick();
		AppDriver.settle();
		assertEquals("-", opened());
		assertEquals("You are not connected to the internet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsResultLogsOutOnlyWhenOk() {
		MainActivity main = AppDriver.signIn();
		AppDriver.settle();
		// Row 8 is Settings, which is started for a result.
		drawer(main).performItemClick(null, 8, 8);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		// A cancelled result changes nothing; only RESULT_OK logs out, with the same outcome as
		// the Log Out row.
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertFalse(main.isFinishing());
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
		assertEquals("LoginActivity", opened());
		assertNull(Utilities.retrieveServerToken(main));
	}

	@Test
	public void dashboardWithoutUserGoesToLogin() {
		// Launched without signing in, so no authenticated user is set.
		MainActivity main = AppDriver.launch(MainActivity.class);
		AppDriver.settle();
		assertEquals("Authentication Error, please try signing in again", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void notificationIconFollowsHasNew() {
		MainActivity main = AppDriver.signIn();
		// The server's data reports new notifications at first.
		AppDriver.waitFor("new notifications icon", () -> icon(main) == R.drawable.ic_notif_new1);
		main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_notification).performClick();
		// The test expects opening and loading the notifications screen to clear the new state, so
		// a dashboard launched afterwards shows the plain icon.
		AppDriver.next();
		AppDriver.settle();
		MainActivity again = AppDriver.launch(MainActivity.class);
		AppDriver.waitFor("plain icon", () -> icon(again) == R.drawable.actionbar_ic_notification);
	}

	@Test
	public void notificationIconFallsBackWhenStatusFails() {
		AppDriver.signIn();
		// A controller rather than AppDriver.launch, so the same dashboard can be paused and
		// resumed.
		ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.waitFor("new notifications icon", () -> icon(dashboard.get()) == R.drawable.ic_notif_new1);
		AppDriver.useProxy(1);
		// The test expects resuming to ask for the status again and, on failure, to show the plain
		// icon rather than keep the new-notifications one.
		dashboard.pause().resume();
		AppDriver.waitFor("plain icon", () -> icon(dashboard.get()) == R.drawable.actionbar_ic_notification);
	}

	@Test
	public void firstLaunchCleansDuplicatesThenLaterLaunchSyncs() {
		DatabaseHelper db = DatabaseHelper.getInstance(app());
		Run local = run(2, 400, 600);
		db.saveRun(local);
		// Copies every row, so the saved run is stored twice.
		db.getWritableDatabase().execSQL("INSERT INTO runs SELECT * FROM runs");
		MainActivity main = AppDriver.signIn();
		// The first signed-in launch shows the clean-up dialog at once.
		AlertDialog cleaning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please wait as we clean up your runs.", shadowOf(cleaning).getMessage());
		AppDriver.waitFor("clean-up", () -> Utilities.hasClearedDuplicateRuns(main) && !cleaning.isShowing());
		// One run is left after the clean-up, and its id is not yet on the server.
		AppDriver.waitFor("totals", () -> totals(main).startsWith("1 "));
		assertFalse(call(l -> PacerAPI.getRunIds(app(), l)).contains(local.id));

		// deleted exists locally and is uploaded and then deleted on the server, so the next sync
		// must remove it locally; remote exists only on the server.
		Run deleted = run(1, 100, 300), remote = run(3, 900, 900);
		remote.timeZone = "+05:30";
		remote.startTime = 1400000000;
		db.saveRun(deleted);
		call(l -> PacerAPI.uploadRun(app(), Arrays.asList(deleted, remote), l));
		call(l -> PacerAPI.deleteRun(app(), deleted.id, l));

		MainActivity later = AppDriver.launch(MainActivity.class);
		AppDriver.waitFor("Sync Finished", () -> ShadowToast.showedToast("Sync Finished"));
		// Totals: local 2 km + remote 3 km = 5.00; 400 + 900 = 1300 calories, shown as 1.3K; (600
		// + 900) s / 5 km = 300 s/km, shown as 5:00.
		AppDriver.waitFor("totals", () -> totals(later).equals("2 1.3K 5.00 5:00"));
		assertNull(db.getRunById(deleted.id));
		// The downloaded start time moves back by the whole hours of "+05:30", so 5 h, with the
		// half hour dropped.
		assertEquals(1400000000 - 5 * 3600, db.getRunById(remote.id).startTime);
		AppDriver.waitFor("upload", () -> ShadowToast.showedToast("Runs uploaded successfully!"));
		// After the sync the local run is uploaded as well.
		assertTrue(call(l -> PacerAPI.getRunIds(app(), l)).contains(local.id));
	}

	@Test
	public void syncNeedsNetworkAndShiftsByWholeHoursOfTheZone() {
		AppDriver.signIn();
		AppDriver.settle();
		Run west = run(1, 10, 300), odd = run(1, 10, 300), mine = run(1, 10, 300);
		west.timeZone = "-03:00";
		// "Z" carries no signed offset, and the test expects that run to come down unshifted.
		odd.timeZone = "Z";
		west.startTime = odd.startTime = 1400000000;
		call(l -> PacerAPI.uploadRun(app(), Arrays.asList(west, odd), l));
		DatabaseHelper db = DatabaseHelper.getInstance(app());
		db.saveRun(mine);

		NetworkInfo network = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// While offline, a new dashboard neither downloads west nor uploads mine.
		setOnline(false, network);
		AppDriver.launch(MainActivity.class);
		AppDriver.settle();
		assertNull(db.getRunById(west.id));
		assertFalse(call(l -> PacerAPI.getRunIds(app(), l)).contains(mine.id));

		setOnline(true, network);
		server.answerBareOnce("GET runs/deleted.json"); // no list: nothing to delete
		AppDriver.launch(MainActivity.class);
		// Even with no deleted list, the sync completes and downloads the other runs.
		AppDriver.waitFor("Sync Finished", () -> ShadowToast.showedToast("Sync Finished"));
		// "-03:00" moves the start forward 3 h: 1400000000 + 10800.
		assertEquals(1400000000 + 3 * 3600, db.getRunById(west.id).startTime);
		assertEquals(1400000000, db.getRunById(odd.id).startTime);
		AppDriver.waitFor("upload", () -> ShadowToast.showedToast("Runs uploaded successfully!"));
		assertTrue(call(l -> PacerAPI.getRunIds(app(), l)).contains(mine.id));
	}

	@Test
	public void newVersionOffersUpdate() throws Exception {
		AppDriver.signIn();
		AppDriver.settle();
		// The latest dialog after the first signed-in launch is the clean-up one, so the shipped
		// data's version_code 29 brought no update offer.
		assertEquals("Cleaning up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		server.stop();
		// A new server from a copy whose version_code is 30, so the next dashboard offers an
		// update.
		server = AppDriver.startServer("\"version_code\": 29", "\"version_code\": 30");
		MainActivity later = AppDriver.launch(MainActivity.class);
		AppDriver.waitFor("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Update available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The shipped data's version_name, 2.9, appears in parentheses.
		assertEquals("A new version (2.9) is available. Would you like to update now?", shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		// The Update button opens the store page built from the package name.
		assertEquals("market://details?id=com.ixvorix.pacer", shadowOf(later).getNextStartedActivity().getDataString());
	}
}
