/*
 * Covers the settings screen reached from the dashboard drawer, the change-password and about
 * pages it opens, and linking a Facebook account from a run summary's share button. Most tests
 * sign in through AppDriver against the stub server started in setUp. They then edit views or
 * dialogs and check toasts, the signed-in User, stored tokens or the server's account records.
 * Dialog buttons are pressed through press(), which idles the main looper. Results owed to a
 * for-result caller are relayed by hand with receiveResult, and slow replies are awaited with
 * AppDriver.waitFor.
 */
package com.ixvorix.pacer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixvorix.pacer.AppDriver;
import com.ixvorix.pacer.PacerTestRunner;
import com.ixvorix.pacer.R;
import com.ixvorix.pacer.model.LocationUpdate;
import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.server.StubServer;
import com.ixvorix.pacer.utils.Utilities;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PacerTestRunner.class)
public class SettingsTest {
	/**
	 * Started in setUp and reset in tearDown; linkFailures also stops it partway through to force
	 * a network failure.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		AppDriver.reset(server);
	}

	/** Opens Settings from the dashboard's drawer, where it is position 8. */
	private SettingsActivity openSettings(MainActivity main) {
		ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		shadowOf(drawer).performItemClick(8);
		return (SettingsActivity) AppDriver.next();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		// Returns whichever dialog was shown last by any screen, so the helpers act on the most
		// recent one.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog; its click arrives through the main looper. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowProfileAndSaveItFromTheDrawer() {
		SettingsActivity settings = openSettings(AppDriver.signIn());
		// The expected values come from the signed-in profile. The birth date is shown as "June
		// 15, 1988" but stored as "1988-06-15", as asserted after saving.
		assertEquals("June 15, 1988", text(settings, R.id.tv_birhtdate));
		assertEquals("Singapore", text(settings, R.id.tv_country));
		assertEquals("Male", text(settings, R.id.tv_gender));
		assertEquals("178cm", text(settings, R.id.tv_height));
		assertEquals("72kg", text(settings, R.id.tv_weight));
		assertEquals("0.00km", text(settings, R.id.tv_total_distance));
		assertEquals("Alex Runner", text(settings, R.id.et_name));

		((TextView) settings.findViewById(R.id.et_name)).setText("Álex Swift");
		settings.findViewById(R.id.tv_gender).performClick();
		// Gender item 1 saves as Female. The country is picked by its index in the countries array
		// rather than by a fixed position.
		shadowOf(dialog()).clickOnItem(1);
		settings.findViewById(R.id.tv_country).performClick();
		shadowOf(dialog()).clickOnItem(Arrays.asList(settings.getResources().getStringArray(R.array.countries)).indexOf("Niger"));
		// The height and weight dialogs hold a NumberPicker as their view, and its value is taken
		// when the positive button is pressed.
		settings.findViewById(R.id.tv_height).performClick();
		((NumberPicker) shadowOf(dialog()).getView()).setValue(181);
		press(DialogInterface.BUTTON_POSITIVE);
		settings.findViewById(R.id.tv_weight).performClick();
		((NumberPicker) shadowOf(dialog()).getView()).setValue(69);
		press(DialogInterface.BUTTON_POSITIVE);

		// The token read before saving must match the one read after, so saving the profile keeps
		// the session.
		String token = Utilities.retrieveServerToken(settings);
		settings.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_save).performClick();
		// Saving opens the dashboard, shows a toast and finishes settings. The new values reach
		// User.getAuthenticatedUser and show again when settings reopen.
		MainActivity main = (MainActivity) AppDriver.next();
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
		assertEquals(token, Utilities.retrieveServerToken(settings));
		User me = User.getAuthenticatedUser();
		assertEquals("Álex Swift", me.getName());
		assertEquals("Female", me.getGender());
		assertEquals("Niger", me.getCountry());
		assertEquals("1988-06-15", me.getBirthDate());
		assertEquals(181, (int) me.getHeight());
		assertEquals(69, (int) me.getWeight());
		assertEquals("Niger", text(openSettings(main), R.id.tv_country));
	}

	@Test
	public void saveNeedsANameAndAConnection() {
		SettingsActivity settings = openSettings(AppDriver.signIn());
		((TextView) settings.findViewById(R.id.et_name)).setText("   ");
		// A name of only spaces is refused: no screen starts, settings stay open and the stored
		// name is unchanged.
		settings.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_save).performClick();
		AppDriver.settle();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertFalse(settings.isFinishing());
		assertEquals("Alex Runner", User.getAuthenticatedUser().getName());

		// With no active network, both save and cancel account stop at a toast; the two messages
		// differ only by a trailing period.
		shadowOf(settings.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		((TextView) settings.findViewById(R.id.et_name)).setText("Alex Swift");
		settings.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_save).performClick();
		assertEquals("You are not connected to the internet", ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.btn_cancel_account).performClick();
		assertEquals("You are not connected to the internet.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void datePickerStepsBackToToday() {
		SettingsActivity settings = openSettings(AppDriver.signIn());
		settings.findViewById(R.id.tv_birhtdate).performClick();
		DatePicker picker = ((DatePickerDialog) dialog()).getDatePicker();
		assertEquals(1988, picker.getYear());
		Calendar today = Calendar.getInstance();
		// A date a year past today is pulled back to today, so the picker cannot go beyond the
		// current date.
		picker.updateDate(today.get(Calendar.YEAR) + 1, Calendar.DECEMBER, 31);
		assertEquals(today.get(Calendar.YEAR), picker.getYear());
		assertEquals(today.get(Calendar.MONTH), picker.getMonth());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
		// Month 2 is March, because DatePicker months count from 0.
		picker.updateDate(2001, 2, 9);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("March 09, 2001", text(settings, R.id.tv_birhtdate));
	}

	@Test
	public void pickedPhotoIsUploadedAndShownNextTime() {
		SettingsActivity settings = openSettings(AppDriver.signIn());
		settings.findViewById(R.id.iv_profile).performClick();
		// AppDriver.pickPhoto answers the picker the tap started. Saving then uploads the photo,
		// and the user's avatar becomes the server's path.
		AppDriver.pickPhoto(settings);
		settings.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_save).performClick();
		MainActivity main = (MainActivity) AppDriver.next();
		assertEquals("/avatars/1.png", User.getAuthenticatedUser().getAvatar());
		// The check multiplies across instead of dividing, so integer division cannot blur the 4:3
		// ratio.
		ImageView shown = openSettings(main).findViewById(R.id.iv_profile);
		// the 4:3 photo from the server, not the square placeholder
		AppDriver.waitFor("the avatar", () -> shown.getDrawable().getIntrinsicWidth() * 3 == shown.getDrawable().getIntrinsicHeight() * 4);
	}

	@Test
	public void aboutAndPrivacyPagesOpen() {
		SettingsActivity settings = openSettings(AppDriver.signIn());
		// Both buttons open TncActivity, and the pages are told apart by title. The privacy policy
		// loads a bundled asset page.
		settings.findViewById(R.id.btn_about).performClick();
		Activity about = AppDriver.next();
		assertTrue(about instanceof TncActivity);
		assertTrue(text(about, R.id.tnc_title).startsWith("About"));
		assertTrue(about.findViewById(R.id.llClose).isShown());
		settings.findViewById(R.id.btn_privacy_policy).performClick();
		Activity policy = AppDriver.next();
		assertEquals("Privacy Policy", text(policy, R.id.tnc_title));
		assertEquals("file:///android_asset/policy.html", shadowOf((WebView) policy.findViewById(R.id.tnc_wv)).getLastLoadedUrl());
	}

	@Test
	public void changePasswordFromSettings() {
		SettingsActivity settings = openSettings(AppDriver.signIn());
		settings.findViewById(R.id.btn_change_password).performClick();
		// Both fields get the same password, which includes a non-ASCII character. After the
		// screen finishes, the server's account holds it unchanged, and a fresh email login with
		// it reaches the dashboard.
		Activity change = AppDriver.next();
		((TextView) change.findViewById(R.id.change_password_et_pass1)).setText("newpass€1");
		((TextView) change.findViewById(R.id.change_password_et_pass2)).setText("newpass€1");
		change.findViewById(R.id.change_password_btn_change).performClick();
		AppDriver.waitFor("the change", change::isFinishing);
		assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("newpass€1", server.account("runner@example.com").get("password").asText());

		Activity login = AppDriver.launch(EmailLoginActivity.class);
		((TextView) login.findViewById(R.id.login_email_et_email)).setText("runner@example.com");
		((TextView) login.findViewById(R.id.login_email_et_password)).setText("newpass€1");
		login.findViewById(R.id.login_email_btn_sign_in).performClick();
		assertTrue(AppDriver.next() instanceof MainActivity);
	}

	@Test
	public void changePasswordChecksAndFailure() {
		Activity change = AppDriver.launch(ChangePasswordActivity.class);
		TextView pass1 = change.findViewById(R.id.change_password_et_pass1), pass2 = change.findViewById(R.id.change_password_et_pass2);
		View button = change.findViewById(R.id.change_password_btn_change);
		// A trailing space makes the fields differ, which clears the second field. "  abc  " is
		// then refused as too short.
		pass1.setText("newpass1");
		pass2.setText("newpass1 ");
		button.performClick();
		assertEquals("Please re-enter your password.", ShadowToast.getTextOfLatestToast());
		assertEquals("", pass2.getText().toString());
		pass1.setText("  abc  ");
		pass2.setText("  abc  ");
		button.performClick();
		assertEquals("The password you entered is too short.", ShadowToast.getTextOfLatestToast());
		// This test never signs in. Matching passwords that pass the local checks end in the
		// failure toast, and the screen stays open.
		pass1.setText("newpass1");
		pass2.setText("newpass1");
		button.performClick();
		AppDriver.waitFor("the failure", () -> "Changing password failed: Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
	}

	@Test
	public void cancelledAccountLogsOut() {
		MainActivity main = AppDriver.signIn();
		SettingsActivity settings = openSettings(main);
		// The confirmation's positive button cancels the account and finishes settings.
		settings.findViewById(R.id.btn_cancel_account).performClick();
		assertEquals("Confirmation Required", shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		AppDriver.waitFor("the cancel", settings::isFinishing);
		assertEquals("Cancelled Account.", ShadowToast.getTextOfLatestToast());
		// Settings' result code is relayed to the dashboard's for-result request. The dashboard
		// then opens the login screen, finishes and leaves no server token.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
		assertTrue(AppDriver.next() instanceof LoginActivity);
		assertTrue(main.isFinishing());
		assertNull(Utilities.retrieveServerToken(main));
	}

	/** A run summary, as the run history opens it. */
	private RunSummaryActivity openSummary() {
		Run run = new Run();
		// The run gets an id and one default LocationUpdate before it is passed to the summary.
		run.id = "run-1";
		run.trackingData.add(new LocationUpdate());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunSummaryActivity.class).putExtra("Run", run);
		return Robolectric.buildActivity(RunSummaryActivity.class, intent).setup().get();
	}

	/** Shares the summary on Facebook without a session, accepts the link offer, and returns the link screen. */
	private FacebookAttachActivity offerLink(RunSummaryActivity summary) {
		summary.findViewById(R.id.run_iv_facebook).performClick();
		assertEquals("Not logged in with facebook", shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		return (FacebookAttachActivity) AppDriver.next();
	}

	@Test
	public void linkingFacebookFromASummaryOffersThePostAgain() {
		AppDriver.signIn();
		RunSummaryActivity summary = openSummary();
		FacebookAttachActivity attach = offerLink(summary);
		// Set after the link screen opens and before the awaited dialog; the stored token
		// "fb-token-555" then matches this id.
		System.setProperty("facebook.user.id", "555");
		AppDriver.waitFor("the link", () -> "Link Successful".equals(shadowOf(dialog()).getTitle()));
		// The token is not stored when the dialog appears, but after its negative button is
		// pressed.
		assertNull(Utilities.retrieveFacebookToken(attach));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("fb-token-555", Utilities.retrieveFacebookToken(attach));
		assertTrue(attach.isFinishing());
		// The link screen's result is relayed to the summary, which then offers the post dialog
		// with the end_run_social text.
		shadowOf(summary).receiveResult(shadowOf(summary).getNextStartedActivityForResult().intent, shadowOf(attach).getResultCode(), null);
		assertEquals("Post to facebook", shadowOf(dialog()).getTitle());
		assertEquals(summary.getString(R.string.end_run_social), shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("Shared on facebook successfully!"));
	}

	@Test
	public void linkFailures() {
		AppDriver.signIn();
		RunSummaryActivity summary = openSummary();
		// A token saved beforehand is no longer returned once the server answers that the Facebook
		// account exists. The link screen stays open until that dialog's negative button is
		// pressed.
		Utilities.saveFacebookToken(summary, "old");
		System.setProperty("facebook.user.id", "100200300");
		FacebookAttachActivity attach = offerLink(summary);
		AppDriver.waitFor("the answer", () -> "Facebook Account Exists".equals(shadowOf(dialog()).getTitle()));
		assertNull(Utilities.retrieveFacebookToken(attach));
		assertFalse(attach.isFinishing());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(attach.isFinishing());

		// With the server stopped and the active session cleared, a new link attempt fails with a
		// toast and the link screen finishes.
		server.stop();
		Session.setActiveSession(null);
		attach = offerLink(summary);
		AppDriver.waitFor("the failure", attach::isFinishing);
		assertEquals("Account linking failed", ShadowToast.getTextOfLatestToast());
	}
}
