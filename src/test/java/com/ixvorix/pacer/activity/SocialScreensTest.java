/*
 * Opens the activity log, notifications, badges, challenges and friends screens through dashboard
 * drawer positions 2, 3, 4, 6 and 7 after AppDriver.signIn, and checks their rows against a
 * StubServer. Tests change the server mid-way in two ways: by editing an account's JSON through
 * server.account, or by making real PacerAPI calls through call, which waits for success and turns
 * a failure into an AssertionError. comeBack then pauses and resumes a screen so it loads again.
 * The last test rewrites the server's data file to cover empty lists, a stopped server and a
 * missing network.
 */
package com.ixvorix.pacer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvorix.pacer.AppDriver;
import com.ixvorix.pacer.PacerTestRunner;
import com.ixvorix.pacer.R;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.LogActivityItem;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.ixvorix.pacer.server.StubServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activity log, notifications, badges, challenges and friends, each opened from the dashboard's
 * drawer against the server stand-in.
 */
@RunWith(PacerTestRunner.class)
public class SocialScreensTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		AppDriver.reset(server);
	}

	@Test
	public void activityLogListsRunsBadgesAndChallengesAndOpensThem() {
		MainActivity main = AppDriver.signIn();
		// The rows read as 5.00 km in 00:30:00 for 1800 s and 3.00 km in 00:20:00 for 1200 s.
		Run local = run(5, 1800), remote = run(3, 1200);
		// Only the local run is saved on the device; both runs reach the server.
		DatabaseHelper.getInstance(main).saveRun(local);
		call("upload", listener -> PacerAPI.uploadRun(main, new Run[] {local, remote}, listener));
		Activity screen = fromDrawer(main, 2);
		ListView log = loadedList(screen, R.id.log_list);
		String texts = AppDriver.visibleTexts(screen);
		assertTrue(texts, texts.contains("[Running on ]") && texts.contains("[5.00 km in 00:30:00]"));
		assertTrue(texts, texts.contains("[Earned Badge on ] [Apr 08, 2014] [ at ] [06:45AM] [Ran before 7 AM]"));
		assertTrue(texts, texts.contains("[Completed Challenge on ] [Apr 20, 2014]"));

		// a run missing here is fetched from the server; a run stored here opens without it
		assertEquals(remote.id, ((Run) tap(log, "3.00 km in 00:20:00", RunSummaryActivity.class).getSerializableExtra("Run")).id);
		// With both runs deleted from the server, the local one still opens its summary from the
		// database. The remote one, now stored nowhere, opens the run history instead.
		call("delete", listener -> PacerAPI.deleteRun(main, local.id, listener));
		call("delete", listener -> PacerAPI.deleteRun(main, remote.id, listener));
		assertEquals(local.id, ((Run) tap(log, "5.00 km in 00:30:00", RunSummaryActivity.class).getSerializableExtra("Run")).id);
		tap(log, "3.00 km in 00:20:00", RunHistoryActivity.class);
		tap(log, "Ran before 7 AM", BadgeActivity.class);
		tap(log, "Run 50 km between April 1 and April 21.", ChallengesActivity.class);
	}

	@Test
	public void notificationRowsExpandCollapseAndReload() {
		Activity screen = fromDrawer(AppDriver.signIn(), 3);
		ListView list = loadedList(screen, R.id.log_list);
		AppDriver.settle();
		// Three rows must be present; row 1 is the badge notification used below.
		assertEquals(3, list.getCount());
		View row = list.getChildAt(1);
		TextView details = (TextView) row.findViewById(R.id.item_notification_tv_details);
		assertEquals("You earned the Early Bird badge", ((TextView) row.findViewById(R.id.item_notification_tv_body)).getText().toString());
		assertEquals(View.GONE, details.getVisibility());
		list.performItemClick(row, 1, 1);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals("You finished a run before seven in the morning.", details.getText().toString());
		// Expanding one row leaves the others collapsed.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_notification_tv_details).getVisibility());
		list.performItemClick(row, 1, 1);
		assertEquals(View.GONE, details.getVisibility());

		((ArrayNode) server.account("runner@example.com").get("notifications")).addObject().put("body", "Sam joined");
		comeBack(screen);
		AppDriver.waitFor("the new list", () -> list.getCount() == 4);
	}

	@Test
	public void achievedBadgesOpenTheirDetails() {
		Activity badges = fromDrawer(AppDriver.signIn(), 4);
		View early = badges.findViewById(R.id.badge6), tenK = badges.findViewById(R.id.badge3);
		// Earned badges are drawn at full alpha and unearned ones at 0.2. Tapping an unearned
		// badge must start nothing.
		AppDriver.waitFor("the badges", () -> early.getAlpha() == 1f);
		assertEquals("Ran before 7 AM", early.getContentDescription());
		assertEquals(0.2f, tenK.getAlpha(), 0.001f);
		tenK.performClick();
		AppDriver.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		early.performClick();
		Activity details = AppDriver.next();
		assertEquals("Early Bird", ((TextView) details.findViewById(R.id.badge_details_tv_title)).getText().toString());
		assertEquals("You finished a run before seven in the morning.",
				((TextView) details.findViewById(R.id.badge_details_tv_description)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) details.findViewById(R.id.badge_details_iv)).getDrawable()).getBitmap());
	}

	@Test
	public void challengeScreenFollowsItsDateWindow() {
		Calendar today = Calendar.getInstance();
		// The test is skipped inside the challenge's date window, because the screen only shows
		// "Expired" after it.
		assumeFalse("1-21 April 2014 is the challenge's window", today.get(Calendar.YEAR) == 2014
				&& today.get(Calendar.MONTH) == Calendar.APRIL && today.get(Calendar.DAY_OF_MONTH) <= 21);
		Activity challenges = fromDrawer(AppDriver.signIn(), 6);
		AppDriver.settle();
		TextView state = (TextView) challenges.findViewById(R.id.challenge_tv_accepted);
		assertEquals("Expired", state.getText().toString());
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(View.GONE, challenges.findViewById(R.id.challenge_btn_accept).getVisibility());
		assertEquals(View.INVISIBLE, challenges.findViewById(R.id.item_dashboard_tv_line2).getVisibility());
	}

	@Test
	public void friendOpensTheirProfileAndFeed() {
		MainActivity main = AppDriver.signIn();
		Activity screen = fromDrawer(main, 7);
		ListView friends = loadedList(screen, R.id.list);
		String texts = AppDriver.visibleTexts(screen);
		// Sam's total of 152.30 becomes 155.70 after his 3.4 km run below (152.30 + 3.4).
		assertTrue(texts, texts.contains("[Sam Stride] [152.30]") && texts.contains("[Kim Pace]"));
		friends.performItemClick(null, 0, 0);
		Activity profile = AppDriver.next();
		loadedList(profile, R.id.log_list);
		texts = AppDriver.visibleTexts(profile);
		assertTrue(texts, texts.contains("[Sam Stride]"));
		assertTrue(texts, texts.contains("[24] [Runs]") && texts.contains("[9.12K] [kcal]"));
		assertTrue(texts, texts.contains("[Earned Badge on ] [Apr 10, 2014] [ at ] [06:30PM] [Ran 100 km in total]"));
		// The profile lists the friend's badges only, not the signed-in runner's.
		assertFalse(texts, texts.contains("Ran before 7 AM"));

		// Sam uploads a 3.4 km run; both screens show it when they come back
		Bundle runner = new Bundle();
		// The runner's cookies are saved before signing in as Sam so the upload counts for Sam.
		// Restoring them afterwards keeps the reopened screens on the runner's session.
		PacerAPI.saveCookies(main, runner);
		call("Sam's sign-in", listener -> PacerAPI.login(main, "sam@example.com", "stride456", listener));
		call("Sam's run", listener -> PacerAPI.uploadRun(main, new Run[] {run(3.4, 1200)}, listener));
		PacerAPI.restoreCookies(main, runner);
		comeBack(profile);
		AppDriver.waitFor("the new feed", () -> AppDriver.visibleTexts(profile).contains("[3.40 km in 00:20:00]"));
		comeBack(screen);
		AppDriver.waitFor("the new total", () -> AppDriver.visibleTexts(screen).contains("[Sam Stride] [155.70]"));
	}

	@Test
	public void emptyFailedAndOfflineLists() throws Exception {
		// the demo runner without badges, challenges, notifications or friends
		server.stop();
		ObjectMapper mapper = new ObjectMapper();
		// Takes the first user from the default data file and empties their badges and challenges
		// (objects) and their notifications and friends (arrays). It then serves the result from a
		// temporary copy.
		ObjectNode data = (ObjectNode) mapper.readTree(new File("stubs/server-data.json"));
		ObjectNode runner = (ObjectNode) data.get("users").get(0);
		runner.putObject("badges");
		runner.putObject("challenges");
		runner.putArray("notifications");
		runner.putArray("friends");
		File file = File.createTempFile("server-data", ".json");
		file.deleteOnExit();
		mapper.writeValue(file, data);
		server = StubServer.start(0, file);
		// The app is pointed at the new server's port, since this server is not the one setUp
		// started.
		AppDriver.useProxy(server.getPort());

		MainActivity main = AppDriver.signIn();
		assertEmpty(fromDrawer(main, 2), "[No activity yet.]");
		assertEmpty(fromDrawer(main, 3), "[No notifications yet.]");
		assertEmpty(fromDrawer(main, 7), "[No friends yet.]");

		// With the server stopped, loading fails with a toast and the screen still falls back to
		// its empty view.
		server.stop();
		Activity notifications = fromDrawer(main, 3);
		AppDriver.waitFor("the failure", () -> "Data Loading failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEmpty(notifications, "[No notifications yet.]");

		// With no active network, the log screen toasts and finishes before loading anything.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity log = AppDriver.launch(ActivityLogActivity.class);
		assertEquals("You are not connected to the internet", ShadowToast.getTextOfLatestToast());
		assertTrue(log.isFinishing());
	}

	private static void assertEmpty(Activity screen, String text) {
		AppDriver.waitFor(text, () -> screen.findViewById(R.id.noActivity).isShown());
		assertTrue(AppDriver.visibleTexts(screen).contains(text));
	}

	private static Run run(double km, long seconds) {
		Run run = new Run();
		run.id = UUID.randomUUID().toString();
		run.totalDistance = km;
		run.totalDuration = seconds;
		// Both times are in seconds since the epoch, the unit the run fields hold here.
		run.startTime = run.timeAdded = System.currentTimeMillis() / 1000;
		return run;
	}

	private interface Call {
		void send(OnWebApiListener listener);
	}

	/** Makes one of the app's server calls and waits for its success. */
	private static void call(String what, Call call) {
		// A one-element array, because the anonymous listener cannot assign a local variable.
		final boolean[] done = new boolean[1];
		call.send(new OnWebApiListener() {
			@Override
			public void onSuccess(Object data, String raw) {
				done[0] = true;
			}

			@Override
			public void onFailed(String error) {
				throw new AssertionError(what + ": " + error);
			}
		});
		AppDriver.waitFor(what, () -> done[0]);
	}

	/** Leaves the screen and comes back to it. */
	private static void comeBack(Activity screen) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
	}

	/** Opens a drawer item of the dashboard and builds the screen it starts. */
	private static Activity fromDrawer(MainActivity main, int position) {
		// The drawer fragment's root view is the menu list, and the position is used as both
		// position and id.
		ListView menu = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		menu.performItemClick(null, position, position);
		return AppDriver.next();
	}

	private static ListView loadedList(Activity screen, int id) {
		ListView list = (ListView) screen.findViewById(id);
		// A non-null adapter shows the load has finished. settle then lets the rows render before
		// they are read.
		AppDriver.waitFor("the list", () -> list.getAdapter() != null);
		AppDriver.settle();
		return list;
	}

	/** Taps the log row with this text and returns the intent of the screen it opens. */
	private static Intent tap(ListView log, String text, Class<?> expected) {
		for (int i = 0; i < log.getCount(); i++) {
			// Every row is assumed to hold a LogActivityItem. The first row whose text matches is
			// tapped.
			if (text.equals(((LogActivityItem) log.getItemAtPosition(i)).getText())) {
				log.performItemClick(null, i, i);
				Intent[] started = new Intent[1];
				// Polls until an activity start is recorded. getNextStartedActivity consumes it,
				// so each tap sees only its own intent.
				AppDriver.waitFor(text, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
				assertEquals(expected.getName(), started[0].getComponent().getClassName());
				return started[0];
			}
		}
		throw new AssertionError("no row " + text);
	}
}
