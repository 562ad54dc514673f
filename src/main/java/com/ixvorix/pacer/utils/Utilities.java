/*
 * Static helpers for the app. A private SharedPreferences file keeps the server and Facebook
 * tokens and two one-time flags. The other helpers check connectivity and GPS, convert units,
 * format times and zone offsets, load and scale bitmaps, animate views and check for a newer
 * release. Every preference method goes through preferences(), so all keys live in the same file.
 * isPreviouslyLoggedIn looks only at the server token, and forgetToken clears both tokens
 * together. checkForNewVersion returns at once; any dialog appears later, from PacerAPI's
 * listener.
 */
package com.ixvorix.pacer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixvorix.pacer.BuildConfig;
import com.ixvorix.pacer.R;
import com.ixvorix.pacer.networking.OnWebApiListener;
import com.ixvorix.pacer.networking.PacerAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Utilities {
	private static final String TAG = "Utilities";

	/**
	 * All keys below share this one file, so renaming the file or a key loses what earlier
	 * installs saved.
	 */
	private static final String PREFERENCES = "pacer_preferences";
	private static final String KEY_SERVER_TOKEN = "server_token";
	private static final String KEY_FACEBOOK_TOKEN = "facebook_token";
	private static final String KEY_LAUNCHED = "launched_before";
	private static final String KEY_CLEARED_DUPLICATES = "cleared_duplicate_runs";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void saveServerToken(Context context, String token) {
		// commit() writes to disc before returning; its success flag is not checked, here and in
		// every setter of this class.
		preferences(context).edit().putString(KEY_SERVER_TOKEN, token).commit();
	}

	public static String retrieveServerToken(Context context) {
		// Null, not an empty string, means no token, and isPreviouslyLoggedIn depends on that.
		return preferences(context).getString(KEY_SERVER_TOKEN, null);
	}

	/**
	 * Logging out forgets both tokens, so the next start neither logs in to the server nor
	 * restores the Facebook session.
	 */
	public static void forgetToken(Context context) {
		preferences(context).edit().remove(KEY_SERVER_TOKEN).remove(KEY_FACEBOOK_TOKEN).commit();
	}

	public static boolean isPreviouslyLoggedIn(Context context) {
		// Only the server token counts, so a saved Facebook token alone does not make the user
		// logged in.
		return retrieveServerToken(context) != null;
	}

	public static void saveFacebookToken(Context context, String token) {
		preferences(context).edit().putString(KEY_FACEBOOK_TOKEN, token).commit();
	}

	public static String retrieveFacebookToken(Context context) {
		return preferences(context).getString(KEY_FACEBOOK_TOKEN, null);
	}

	public static void forgetFacebookToken(Context context) {
		// Leaves the server token in place, unlike forgetToken.
		preferences(context).edit().remove(KEY_FACEBOOK_TOKEN).commit();
	}

	/**
	 * True only on the first call after install; that call records the launch.
	 */
	public static boolean isFirstTimeAfterInstall(Context context) {
		SharedPreferences prefs = preferences(context);
		// Once the flag is stored, every later call returns false until the app's data is cleared.
		if (prefs.getBoolean(KEY_LAUNCHED, false))
			return false;
		prefs.edit().putBoolean(KEY_LAUNCHED, true).commit();
		return true;
	}

	public static boolean hasClearedDuplicateRuns(Context context) {
		// Defaults to false, so a fresh install or cleared data reports that the duplicate
		// clean-up has not run yet.
		return preferences(context).getBoolean(KEY_CLEARED_DUPLICATES, false);
	}

	public static void setClearedUpDuplicates(Context context, boolean cleared) {
		preferences(context).edit().putBoolean(KEY_CLEARED_DUPLICATES, cleared).commit();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo returns null, which counts as offline; a
		// network that exists but is still connecting also counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so network-based location being on does not make this
		// true.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static int convertDpToPixels(Context context, float dp) {
		// The cast truncates toward zero: 3 dp at density 1.75 gives 5.25, so 5 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int convertSpToPixels(Context context, float sp) {
		// Scales by the user's font-size setting as well as density, then truncates the same way.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Formats a time in milliseconds with a SimpleDateFormat pattern, in the default time zone.
	 */
	public static String getTime(long millis, String pattern) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe;
		// Locale.US keeps digits and month names in English whatever the device language.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	/**
	 * The default zone's current offset from UTC, e.g. "+08:00" or "-03:30".
	 */
	public static String GenerateTimeZone() {
		// getOffset includes any daylight saving in effect now and is in milliseconds, so dividing
		// by 60000 gives minutes.
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		// The sign and the absolute value are handled apart so negative offsets format correctly:
		// -210 minutes gives "-", 210 / 60 = 3 and 210 % 60 = 30, so "-03:30".
		return String.format(Locale.US, "%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
	}

	/**
	 * Cached in memory and on disc; no_profile shows while loading and when loading fails.
	 */
	public static DisplayImageOptions getImageLoaderOptions(Context context) {
		// The same drawable serves both cases, so a missing avatar and a failed one look alike.
		return new DisplayImageOptions.Builder().showStubImage(R.drawable.no_profile)
				.showImageOnFail(R.drawable.no_profile).cacheInMemory().cacheOnDisc().build();
	}

	/**
	 * Null when the asset cannot be read.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String path) {
		try {
			InputStream stream = context.getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(stream);
			} finally {
				// Closed in finally so the asset stream is released even when decoding throws.
				stream.close();
			}
		} catch (IOException e) {
			// Only IOException is caught; decodeStream returns null for data it cannot decode, and
			// that null is passed on as well.
			MyLog.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Reads a picked image and scales it down so that neither side exceeds maxSize pixels; null
	 * when it cannot be read.
	 */
	public static Bitmap getThumbnailBitmap(Context context, Uri uri, int maxSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only fills outWidth and outHeight and allocates no pixels.
			options.inJustDecodeBounds = true;
			InputStream stream = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();

			// Whole-power-of-two sampling first, then an exact scale to the limit.
			int largest = Math.max(options.outWidth, options.outHeight);
			// Fresh options, so inJustDecodeBounds is false for the real decode.
			options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles the sample size while one more halving would still leave the largest side at
			// or above maxSize. For 3000 px with maxSize 1000: 3000/2 = 1500 keeps 2, and 3000/4 =
			// 750 stops, so the decode is about 1500 px.
			while (largest / (options.inSampleSize * 2) >= maxSize)
				options.inSampleSize *= 2;
			// The first pass consumed the stream, so the content is opened again.
			stream = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			if (bitmap == null)
				return null;

			largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (largest <= maxSize)
				return bitmap;
			// Exact scale on the sampled bitmap. Continuing the example, a 1500x1000 decode scales
			// by 1000/1500 to 1000x667; Math.max(1, ...) keeps a very thin side from rounding to
			// 0.
			float scale = (float) maxSize / largest;
			return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		} catch (IOException e) {
			MyLog.e(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Fades the view out and in until view.clearAnimation() is called; each fade waits startOffset
	 * milliseconds first.
	 */
	public static void BlinkView(Context context, View view, int startOffset) {
		Animation blink = new AlphaAnimation(1f, 0f);
		// Each fade lasts 500 ms, and REVERSE makes alternate repeats run from transparent back to
		// opaque.
		blink.setDuration(500);
		blink.setStartOffset(startOffset);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		// Replaces any animation already running on the view.
		view.startAnimation(blink);
	}

	/**
	 * Fades the image out, swaps in the drawable resource and fades it back in.
	 */
	public static void ImageViewAnimatedChange(Context context, final ImageView imageView, final int resId) {
		final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The resource is swapped only after the fade-out ends, so the old image is the
				// one that fades away.
				imageView.setImageResource(resId);
				imageView.startAnimation(fadeIn);
			}
		});
		imageView.startAnimation(fadeOut);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, the version compiled into BuildConfig is
			// used.
			return BuildConfig.VERSION_NAME;
		}
	}

	/**
	 * Asks the update server for the latest version; when its version_code is above this build's,
	 * offers to open the app's market page.
	 */
	public static void checkForNewVersion(final Activity activity) {
		PacerAPI.checkNewVersion(activity, new OnWebApiListener() {
			@Override
			public void onSuccess(Object data, String rawData) {
				// A dialog shown on a finishing activity can fail, so the answer is dropped if the
				// user has left in the meantime; an answer that is not a map is ignored too.
				if (!(data instanceof Map) || activity.isFinishing())
					return;
				Object versionCode = ((Map<?, ?>) data).get("version_code");
				// A missing or non-numeric version_code brings no offer, and neither does one
				// equal to this build's; the dashboard test expects 30 from the server to bring
				// one.
				if (!(versionCode instanceof Number) || ((Number) versionCode).intValue() <= BuildConfig.VERSION_CODE)
					return;
				// version_name is optional; without it the message leaves out the part in
				// parentheses.
				Object versionName = ((Map<?, ?>) data).get("version_name");
				new AlertDialog.Builder(activity)
						.setTitle("Update available")
						.setMessage("A new version" + (versionName == null ? "" : " (" + versionName + ")")
								+ " is available. Would you like to update now?")
						.setNegativeButton("Later", null)
						.setPositiveButton("Update", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The market: URI opens the store's page for this package.
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + activity.getPackageName())));
							}
						}).show();
			}

			@Override
			public void onFailed(String error) {
				// A failure is only logged, and the user sees nothing.
				MyLog.w(TAG, "version check failed: " + error);
			}
		});
	}
}
