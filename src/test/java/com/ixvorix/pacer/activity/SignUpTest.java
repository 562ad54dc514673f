/*
 * Drives the user, staff and agent sign-up forms and the terms page under Robolectric against a
 * StubServer that setUp starts and tearDown hands to AppDriver.reset. Each form test presses
 * sign-up once per rule, in the order the form checks them, and asserts the toast that names the
 * first failing field. Once every field passes, signUp answers the consent dialog. stored then
 * reads the saved account back from the server, so the assertions cover what reached the server as
 * well as what the screen showed.
 */
package com.ixvorix.pacer.activity;

import android.app.*;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.ixvorix.pacer.*;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.server.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Calendar;

import static com.ixvorix.pacer.R.id.*;
import static com.ixvorix.pacer.AppDriver.*;
import static com.ixvorix.pacer.activity.StartAndLoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(PacerTestRunner.class)
public class SignUpTest {
	/**
	 * Key/value pairs: even indexes are keys and odd indexes are their values. The last test
	 * copies each pair into a system property named facebook.user. plus the key, then expects the
	 * form to open prefilled with those values.
	 */
	private static final String[] FACEBOOK = {"id", "555", "email", "jo@example.com", "first_name", "Jo", "last_name", "Doe",
			"birthday", "07/15/1990", "gender", "female"};
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		AppDriver.reset(server);
	}

	/**
	 * Chooses the item at a zero-based index in the list dialog this button opens. It relies on
	 * the click showing the dialog at once, so that the latest alert dialog is that one.
	 */
	private static void pick(Activity f, int button, int item) {
		click(f, button);
		shadowOf(getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * The checkbox click starts the terms or privacy screen. Accept or decline sets that screen's
	 * result code, and receiveResult hands the code back to the form as if the screen had
	 * returned. The box must then match the choice, so a decline after an accept unchecks it.
	 */
	private static void read(Activity f, int box, boolean accept) {
		click(f, box);
		Activity tnc = next();
		tnc.findViewById(accept ? tnc_btn_accept : tnc_btn_decline).performClick();
		shadowOf(f).receiveResult(tnc.getIntent(), shadowOf(tnc).getResultCode(), null);
		assertEquals(accept, ((CheckBox) f.findViewById(box)).isChecked());
	}

	/** Presses sign-up: this toast, or none and the consent dialog. */
	private static void press(Activity f, int button, String toast) {
		// Clearing the toast first stops an earlier press from satisfying the check. A null
		// expectation therefore means that this press showed no toast at all.
		ShadowToast.reset();
		click(f, button);
		settle();
		assertEquals(toast, getTextOfLatestToast());
	}

	/**
	 * Passes null to press, so every check must already pass. The consent answer becomes the
	 * stored "accept" field, as the final asserts show with true or false.
	 */
	private static void signUp(Activity f, int button, boolean consent) {
		press(f, button, null);
		getLatestAlertDialog().getButton(consent ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	/**
	 * Joins the string values of the named fields with "/", for example name and gender give "Pät
	 * New/Female". substring(1) drops the leading slash, so at least one field is needed.
	 */
	private String stored(String email, String... fields) {
		String values = "";
		for (String field : fields)
			values += "/" + server.account(email).get(field).asText();
		return values.substring(1);
	}

	private static void inUse() {
		waitFor("0001", () -> "Email address is already in use.".equals(alertText(false)));
	}

	@Test
	public void signUpByEmailFromTheLoginScreen() {
		click(launch(LoginActivity.class), login_btn_sign_up);
		Activity choice = next();
		click(choice, signup_btn_user);
		Activity f = next();
		type(f, signup_email_et_name, "Pät New", signup_email_et_email, "pat@example.com", signup_email_et_password1, "secret9",
				signup_email_et_password2, "secret9", signup_email_et_contact, "+60123456789");
		pick(f, signup_email_btn_gender, 1);
		pick(f, signup_email_btn_country, 1);
		// List index i holds year (current - 1 - i), so index 29 is the current year minus 30, as
		// asserted at the end. Index 30 in the day list is day 31.
		pick(f, signup_email_btn_year, 29);
		assertTrue(visibleTexts(f).contains("[Month]"));
		pick(f, signup_email_btn_day, 30); // all 31 days: no month yet
		assertEquals(31, getLatestAlertDialog().getListView().getCount());
		pick(f, signup_email_btn_month, 3); // April: day 1
		click(f, signup_email_btn_upload);
		pickPhoto(f);
		read(f, signup_email_cb_tnc, true);
		read(f, signup_email_cb_pp, true);
		// A declined consent still creates the account; it is only stored as accept false.
		signUp(f, signup_email_btn_signup, false);
		assertTrue(next() instanceof MainActivity);
		// The form's result is passed back to the choice screen, which must finish so the user
		// does not return to it.
		shadowOf(choice).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), null);
		assertTrue(choice.isFinishing());
		assertNotNull(User.getAuthenticatedUser().getAvatar());
		assertEquals("Pät New/Female/Afghanistan/" + (Calendar.getInstance().get(Calendar.YEAR) - 30) + "-04-01/false",
				stored("pat@example.com", "name", "gender", "country", "birthdate", "accept"));
	}

	@Test
	public void emailFormChecksEachFieldAndAnEmailInUse() {
		Activity f = launch(SignUpEmailActivity.class);
		int go = signup_email_btn_signup;
		// The toasts below give the checking order: email, the two passwords (a trailing space
		// counts as a mismatch), name (blank fails), phone, birth date, terms, then privacy.
		press(f, go, "Please enter a valid email");
		type(f, signup_email_et_email, "Runner@example.com", signup_email_et_password1, "secret9", signup_email_et_password2, "secret9 ");
		press(f, go, "Please check the password fields");
		type(f, signup_email_et_password2, "secret9", signup_email_et_name, " ");
		press(f, go, "Please enter a valid name");
		type(f, signup_email_et_name, "Alex", signup_email_et_contact, "123456789");
		press(f, go, "Please enter a valid phone number\n e.g. 0111111111 or 0060111111111");
		type(f, signup_email_et_contact, "012345678");
		// Day and month without a year are still an invalid birth date.
		pick(f, signup_email_btn_day, 0);
		pick(f, signup_email_btn_month, 0);
		press(f, go, "Please enter a valid birth date");
		pick(f, signup_email_btn_year, 0);
		// With year index i meaning year (current - 1 - i), (current - 1) % 4 lands on a year
		// divisible by 4. For example, in 2027 it gives 2, which is 2024. Month index 1 is
		// February and day index 28 is day 29.
		int leap = (Calendar.getInstance().get(Calendar.YEAR) - 1) % 4; // the index of a leap year
		pick(f, signup_email_btn_year, leap);
		pick(f, signup_email_btn_month, 1);
		pick(f, signup_email_btn_day, 28);
		pick(f, signup_email_btn_year, leap + 1); // no February 29: day 1
		assertEquals("1", ((TextView) f.findViewById(signup_email_tv_day)).getText().toString());
		press(f, go, "You must agree on Terms and Conditions");
		read(f, signup_email_cb_tnc, true);
		read(f, signup_email_cb_tnc, false);
		read(f, signup_email_cb_tnc, true);
		press(f, go, "You must agree to the privacy policy");
		read(f, signup_email_cb_pp, true);
		// Every check passes here, so the server's in-use alert is the only expected outcome.
		signUp(f, go, true);
		inUse();
	}

	@Test
	public void staffFormPicksBranchAndDepartmentAndMayBeRefused() throws Exception {
		// The server restarts with startServer given a pair of strings, which changes its data for
		// this run. The first full sign-up below is refused with a toast ending in "email
		// address.", and it only succeeds after a restart with plain startServer().
		server.stop();
		server = startServer("\"@corp.example\"", "\"@hq.corp.example\"");
		Activity f = launch(SignUpStaffActivity.class);
		int go = signup_staff_btn_signup;
		View branch = f.findViewById(signup_staff_btn_branch), department = f.findViewById(signup_staff_btn_department);
		type(f, signup_staff_et_email, "pat@corp");
		press(f, go, "Please enter a valid email.");
		type(f, signup_staff_et_email, "pat@example.com");
		press(f, go, "Please use your corporate email address.");
		// Mixed case passes the corporate check, and the account is later found under the
		// lower-case address.
		type(f, signup_staff_et_email, "Pat@Corp.example");
		press(f, go, "Please enter a valid name");
		type(f, signup_staff_et_name, "Pat");
		press(f, go, "Please choose your company");
		pick(f, signup_staff_btn_company, 1);
		pick(f, signup_staff_btn_branch, 0);
		// Changing the company clears the branch, so the branch must be picked again.
		pick(f, signup_staff_btn_company, 2);
		assertTrue(branch.isShown());
		press(f, go, "Please choose your branch");
		pick(f, signup_staff_btn_branch, 0); // HQ
		assertTrue(department.isShown());
		press(f, go, "Please choose your department");
		pick(f, signup_staff_btn_department, 3);
		// Only the HQ branch needs a department. Any other branch hides the field and skips its
		// check, so the next failure is the terms.
		pick(f, signup_staff_btn_branch, 1);
		assertFalse(department.isShown());
		press(f, go, "You must agree on Terms and Conditions");
		// Returning to HQ does not bring back the earlier department; it must be chosen again.
		pick(f, signup_staff_btn_branch, 0);
		press(f, go, "Please choose your department");
		pick(f, signup_staff_btn_department, 3);
		read(f, signup_staff_cb_tnc, true);
		press(f, go, "You must agree to the privacy policy");
		read(f, signup_staff_cb_pp, true);
		signUp(f, go, true);
		waitFor("0002", () -> String.valueOf(getTextOfLatestToast()).endsWith(" email address."));
		server.stop();
		server = startServer();
		// The same form is resubmitted against a restarted default server with every field still
		// filled in.
		signUp(f, go, true);
		assertTrue(next() instanceof MainActivity);
		assertEquals("Group Holdings/HQ/Marketing/true", stored("pat@corp.example", "company", "branch", "department", "accept"));
	}

	@Test
	public void agentFormChecksItsFieldsAndSignsUp() {
		Activity f = launch(SignUpAgentActivity.class);
		int go = signup_agent_btn_signup;
		press(f, go, "Please enter a valid email");
		type(f, signup_agent_et_email, "runner@example.com");
		press(f, go, "Please enter a valid name");
		type(f, signup_agent_et_name, "Sky");
		press(f, go, "Please choose your company");
		pick(f, signup_agent_btn_company, 1);
		type(f, signup_agent_et_password1, "abcd", signup_agent_et_password2, "abcd");
		// A 4-character password is rejected and 5 characters pass. Unlike the email form, the
		// password is checked after the company.
		press(f, go, "Please check the password fields");
		type(f, signup_agent_et_password1, "abcde", signup_agent_et_password2, "abcde");
		press(f, go, "You must agree on Terms and Conditions");
		read(f, signup_agent_cb_tnc, true);
		press(f, go, "You must agree to the privacy policy");
		read(f, signup_agent_cb_pp, true);
		signUp(f, go, true);
		inUse();
		// Only the address changes; the other fields and both accepted boxes carry over from the
		// refused attempt.
		type(f, signup_agent_et_email, "sky@example.com");
		signUp(f, go, false);
		assertTrue(next() instanceof MainActivity);
		assertEquals("General Insurance/false", stored("sky@example.com", "company", "accept"));
	}

	@Test
	public void facebookUserWithoutAccountSignsUpPrefilled() {
		for (int i = 0; i < FACEBOOK.length; i += 2)
			System.setProperty("facebook.user." + FACEBOOK[i], FACEBOOK[i + 1]);
		click(launch(LoginActivity.class), login_btn_facebook);
		click(next(), signup_btn_user);
		Activity f = next();
		// The token the form receives is built from the profile id 555 set above.
		assertEquals("fb-token-555", f.getIntent().getStringExtra("facebook_token"));
		// The regex fixes the order of the prefilled views: name, email, gender, day, month, year.
		assertTrue(visibleTexts(f).matches(".*\\[Jo Doe].*\\[jo@example.com].*\\[Female].*\\[15].*\\[July].*\\[1990].*"));
		type(f, signup_email_et_password1, "secret9", signup_email_et_password2, "secret9", signup_email_et_contact, "0123456789");
		read(f, signup_email_cb_tnc, true);
		read(f, signup_email_cb_pp, true);
		signUp(f, signup_email_btn_signup, true);
		assertTrue(next() instanceof MainActivity);
		assertEquals("1990-07-15/555", stored("jo@example.com", "birthdate", "fbuid"));
	}

	@Test
	public void aboutPageHasOnlyClose() {
		// With the close extra, the accept/decline bar is hidden and close alone returns
		// RESULT_OK.
		Activity about = Robolectric.buildActivity(TncActivity.class, new Intent().putExtra("text", "x").putExtra("close", true)).setup().get();
		assertFalse(about.findViewById(llBtns).isShown());
		click(about, tnc_btn_close);
		assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
		assertTrue(about.isFinishing());
	}
}
