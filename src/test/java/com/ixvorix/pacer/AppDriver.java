package com.ixvorix.pacer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.ixvorix.pacer.activity.EmailLoginActivity;
import com.ixvorix.pacer.activity.MainActivity;
import com.ixvorix.pacer.db.DatabaseHelper;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.server.StubServer;
import com.ixvorix.pacer.tracking.RunningManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app the way a user's device would: the server stand-in behind the proxy setting, the
 * main looper run while the network answers, and each screen the app opens built from its intent.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts the server stand-in on a free port with the shipped data and points the app at it. */
	public static StubServer startServer() throws IOException {
		StubServer server = StubServer.start(0, new File("stubs/server-data.json"));
		useProxy(server.getPort());
		return server;
	}

	/** Like startServer(), from a copy of the shipped data with one text replaced (e.g. a higher version_code). */
	public static StubServer startServer(String text, String replacement) throws IOException {
		File data = File.createTempFile("server-data", ".json");
		data.deleteOnExit();
		Files.writeString(data.toPath(), Files.readString(new File("stubs/server-data.json").toPath()).replace(text, replacement));
		StubServer server = StubServer.start(0, data);
		useProxy(server.getPort());
		return server;
	}

	/**
	 * Points the app's http and https requests at this port of 127.0.0.1 and has it trust the server
	 * stand-in's certificate (one key store file for every stand-in: the JVM keeps its first default SSL context).
	 */
	public static void useProxy(int port) {
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port));
		}
		System.setProperty("javax.net.ssl.trustStore", StubServer.KEY_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", StubServer.KEY_STORE_PASSWORD);
	}

	/** Signs in by email as the data file's demo runner, the way a user does, and returns the dashboard. */
	public static MainActivity signIn() {
		Activity login = launch(EmailLoginActivity.class);
		((TextView) login.findViewById(R.id.login_email_et_email)).setText("runner@example.com");
		((TextView) login.findViewById(R.id.login_email_et_password)).setText("secret123");
		login.findViewById(R.id.login_email_btn_sign_in).performClick();
		return (MainActivity) next();
	}

	/**
	 * Drops what the app keeps in static fields, so that each test starts like a fresh process,
	 * and the Facebook account a test named.
	 */
	public static void reset(StubServer server) {
		server.stop();
		DatabaseHelper.closeConnection();
		User.setAuthenticatedUser(null);
		RunningManager.stopUpdates();
		ImageLoader.getInstance().destroy();
		Session.setActiveSession(null);
		for (String name : new String[] {"id", "email", "first_name", "last_name", "username", "birthday", "gender"})
			System.clearProperty("facebook.user." + name);
	}

	public static <T extends Activity> T launch(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	/** Runs the app (timers, the server's answers) until the condition holds; fails after 10 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** Runs the app for a while so that pending answers arrive. */
	public static void settle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(10);
		}
	}

	/** Waits for the next screen the app starts and builds it from its intent. */
	public static Activity next() {
		final Intent[] started = new Intent[1];
		waitFor("the next screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		try {
			Class<? extends Activity> activityClass = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(activityClass, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user picks a 4:3 photo in the gallery that the screen's last started intent opened. */
	public static void pickPhoto(Activity screen) {
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(screen.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
	}

	/** The texts a user sees on the screen, each in brackets. */
	public static String visibleTexts(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collectTexts(screen.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
