package com.ixvorix.pacer;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ixvorix.pacer.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would, under Robolectric: PacerApplication and the manifest's launcher
 * activity, then each screen it opens, printing the screen and its visible texts. On this first
 * run after install the splash opens the tour; the user ends it, signs in by email with
 * -Dstart.email / -Dstart.password and reaches the dashboard; a second start then goes from the
 * splash to the dashboard with the saved token. -Dhttp.proxyHost / -Dhttp.proxyPort point the
 * app at the server stand-in. Run it with `mvn -q test-compile exec:exec` (README).
 */
@RunWith(PacerTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity screen = show(AppDriver.launch(SplashScreenActivity.class));
		screen = show(AppDriver.next());
		screen.findViewById(R.id.tour_iv_start).performClick();
		((ViewPager) screen.findViewById(R.id.tour_switcher)).setCurrentItem(4);
		show(screen);
		screen.findViewById(R.id.tour_tv_end).performClick();
		screen = show(AppDriver.next());
		screen.findViewById(R.id.login_btn_email).performClick();
		screen = show(AppDriver.next());
		((TextView) screen.findViewById(R.id.login_email_et_email)).setText(System.getProperty("start.email", ""));
		((TextView) screen.findViewById(R.id.login_email_et_password)).setText(System.getProperty("start.password", ""));
		screen.findViewById(R.id.login_email_btn_sign_in).performClick();
		show(AppDriver.next());

		System.out.println("--- second start, with the saved token");
		show(AppDriver.launch(SplashScreenActivity.class));
		show(AppDriver.next());
	}

	/** Prints the screen and its visible texts once its network calls had time to answer. */
	private static Activity show(Activity screen) {
		AppDriver.settle();
		System.out.println(screen.getClass().getSimpleName() + ":" + AppDriver.visibleTexts(screen));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		return screen;
	}
}
