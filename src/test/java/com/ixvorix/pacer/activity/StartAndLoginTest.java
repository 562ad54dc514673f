/*
 * Covers how the splash screen routes the user and how the login screens behave. A first start
 * goes through the tour; a saved token goes to the dashboard, and a refused token goes back to
 * login. It also covers email and Facebook login, forgot password, the update offer, logout, and a
 * session cookie restored from saved state. Each test runs against a StubServer, and tests restart
 * it with changed data where a case needs that. The static helpers click, type and alertText are
 * also imported by SignUpTest.
 */
package com.ixvorix.pacer.activity;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.ixvorix.pacer.*;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.networking.*;
import com.ixvorix.pacer.server.StubServer;
import com.ixvorix.pacer.utils.Utilities;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static com.ixvorix.pacer.R.id.*;
import static com.ixvorix.pacer.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(PacerTestRunner.class)
public class StartAndLoginTest {
	private StubServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		AppDriver.reset(server);
	}

	/**
	 * Returns whichever activity the splash screen starts next.
	 */
	private static Activity splash() {
		launch(SplashScreenActivity.class);
		return next();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/**
	 * Arguments alternate Integer view id and String text. An odd count throws on the last missing
	 * text.
	 */
	static void type(Activity f, Object... idsAndTexts) { // id, text, id, text...
		for (int i = 0; i < idsAndTexts.length; i += 2)
			((TextView) f.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
	}

	static String alertText(boolean title) {
		AlertDialog d = getLatestAlertDialog();
		// Returns null when no dialog has been shown. String.valueOf turns a missing title or
		// message into "null".
		return d == null ? null : String.valueOf(title ? shadowOf(d).getTitle() : shadowOf(d).getMessage());
	}

	@Test
	public void firstStartTakesTheTourToLogin() {
		TourActivity tour = (TourActivity) splash();
		ViewPager pager = tour.findViewById(tour_switcher);
		View end = tour.findViewById(tour_tv_end);
		assertEquals(5, pager.getAdapter().getCount());
		click(tour, tour_iv_start);
		assertTrue(pager.isShown());
		pager.setCurrentItem(3);
		// The end link appears only on the last page, index 4.
		assertFalse(end.isShown());
		pager.setCurrentItem(4);
		assertTrue(end.isShown());
		assertEquals(R.drawable.tour_5_indicator, shadowOf(((ImageView) tour.findViewById(tour_iv_indicator)).getDrawable()).getCreatedFromResId());
		end.performClick();
		assertTrue(next() instanceof LoginActivity);
		assertTrue(splash() instanceof LoginActivity); // the tour comes once
	}

	@Test
	public void tourFromTheDashboardJustCloses() {
		// Drawer item 9 opens the tour. From there the end link is already shown on page 2 and
		// only closes the tour.
		signIn().onNavigationDrawerItemSelected(9);
		TourActivity tour = (TourActivity) next();
		((ViewPager) tour.findViewById(tour_switcher)).setCurrentItem(2);
		assertTrue(tour.findViewById(tour_tv_end).isShown());
		click(tour, tour_tv_end);
		assertTrue(tour.isFinishing());
		assertNull(shadowOf(tour).getNextStartedActivity());
	}

	@Test
	public void savedTokenLogsInAndARefusedOneIsForgotten() {
		// Called first so that the splash screen skips the tour, which the first test shows on a
		// first start.
		Utilities.isFirstTimeAfterInstall(app);
		signIn();
		settle();
		String token = Utilities.retrieveServerToken(app);
		User.setAuthenticatedUser(null);
		assertTrue(splash() instanceof MainActivity);
		assertEquals("Alex Runner", User.getAuthenticatedUser().getName());
		assertEquals(token, Utilities.retrieveServerToken(app));
		// A token the server refuses sends the user to login with a toast and is cleared.
		Utilities.saveServerToken(app, "stale");
		assertTrue(splash() instanceof LoginActivity);
		assertEquals("Login Failed", getTextOfLatestToast());
		assertNull(Utilities.retrieveServerToken(app));
		signIn();
		settle();
		// The next login is answered bare, and the splash screen must fall back to login.
		server.answerBareOnce("POST login");
		assertTrue(splash() instanceof LoginActivity);
	}

	@Test
	public void loginButtonsAndTheOfflineBranches() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, login_btn_email);
		Activity email = next();
		assertTrue(email instanceof EmailLoginActivity);
		// When the email login returns RESULT_OK, the login screen finishes too.
		shadowOf(login).receiveResult(email.getIntent(), Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());

		Utilities.isFirstTimeAfterInstall(app);
		// Removing the active network makes the splash screen warn and the login buttons refuse to
		// start anything.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login = (LoginActivity) splash();
		assertEquals("Please connect to the internet to login", getTextOfLatestToast());
		click(login, login_btn_facebook);
		settle();
		assertEquals("You are not connected to the internet.", getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void newVersionOfferedOnlyWhenTheServersIsHigher() throws Exception {
		launch(LoginActivity.class);
		settle();
		assertNull(getLatestAlertDialog());
		server.stop();
		// The server restarts with startServer given a pair of strings that changes its data. The
		// default server brings no dialog, while this one brings the update offer.
		server = startServer("\"version_code\": 29", "\"version_code\": 30");
		LoginActivity login = launch(LoginActivity.class);
		waitFor("the offer", () -> "Update available".equals(alertText(true)));
		getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("market://details?id=com.ixvorix.pacer", shadowOf(login).getNextStartedActivity().getDataString());
	}

	@Test
	public void emailLoginChecksFieldsAndReportsARefusal() {
		EmailLoginActivity login = launch(EmailLoginActivity.class);
		// Both pairs fail on the device before any request: one has a malformed address, the other
		// a password padded with spaces.
		for (String[] wrong : new String[][] {{"runner@example", "secret123"}, {"Runner@example.com", " 1234 "}}) {
			type(login, login_email_et_email, wrong[0], login_email_et_password, wrong[1]);
			click(login, login_email_btn_sign_in);
			settle();
			assertEquals("Please check your username and/or password", getTextOfLatestToast());
		}
		// Keeps the previous email and changes only the password, so the server's refusal alert is
		// reached and no token is saved.
		type(login, login_email_et_password, "secret124");
		click(login, login_email_btn_sign_in);
		waitFor("the refusal", () -> "Invalid email/password".equals(alertText(false)));
		assertNull(Utilities.retrieveServerToken(app));
	}

	@Test
	public void forgotPasswordChecksTheEmailAndAsks() {
		click(launch(EmailLoginActivity.class), login_email_tv_forgot);
		Activity forgot = next();
		String[][] cases = {{"runner.example.com", "Please enter a valid email address"},
				{"nobody@example.com", "Password reset failed: Please check the email and / or network connectivity."},
				{"Runner@example.com", "Successfully sent email to Runner@example.com"}};
		for (String[] c : cases) {
			type(forgot, forgot_password_et_email, c[0]);
			click(forgot, forgot_password_btn_reset);
			waitFor(c[1], () -> c[1].equals(getTextOfLatestToast()));
			// Only the last case, the successful reset, finishes the screen; == compares the array
			// references.
			assertEquals(c == cases[2], forgot.isFinishing());
		}
	}

	@Test
	public void facebookLoginOfALinkedAccount() {
		System.setProperty("facebook.user.id", "100200300");
		System.setProperty("facebook.user.email", "sam@example.com");
		LoginActivity login = launch(LoginActivity.class);
		click(login, login_btn_facebook);
		assertTrue(next() instanceof MainActivity);
		assertEquals("Sam Stride", User.getAuthenticatedUser().getName());
		assertTrue(login.isFinishing());
		// 0001: another Facebook user, a linked account's email
		System.setProperty("facebook.user.id", "999");
		click(launch(LoginActivity.class), login_btn_facebook);
		waitFor("the alert", () -> "Facebook account exists".equals(alertText(true)));
	}

	@Test
	public void logOutAndTheSessionCookieSurvivesASavedState() {
		MainActivity main = signIn();
		settle();
		Bundle state = new Bundle();
		Robolectric.buildActivity(TncActivity.class).setup().saveInstanceState(state);
		// An empty, already expired session cookie overrides the current one, so the next request
		// returns HTTP 401.
		BasicClientCookie gone = new BasicClientCookie("session", ""); // a new process has no cookie
		gone.setDomain("api.runner.example");
		gone.setExpiryDate(new Date(0));
		new BaseWebApi(app).setCookies(Collections.singletonList(gone));
		assertTrue(activities().startsWith("HTTP 401"));
		// Restoring the activity from the bundle saved while signed in brings the session back,
		// and the same request now succeeds.
		Robolectric.buildActivity(TncActivity.class).setup(state);
		assertEquals("ok", activities());

		((ListView) main.findViewById(navigation_drawer)).performItemClick(null, 10, 10);
		assertTrue(next() instanceof LoginActivity);
		assertTrue(main.isFinishing());
		assertNull(Utilities.retrieveServerToken(app));
	}

	/**
	 * Waits for getActivities and returns "ok", or the failure reason it reported.
	 */
	private String activities() {
		String[] result = new String[1];
		PacerAPI.getActivities(app, new OnWebApiListener() {
			public void onSuccess(Object response, String raw) { result[0] = "ok"; }
			public void onFailed(String reason) { result[0] = reason; }
		});
		waitFor("the answer", () -> result[0] != null);
		return result[0];
	}
}
