/*
 * Sets up process-wide libraries once, when the application starts: analytics is put into dry-run
 * mode and the shared image loader gets its default configuration.
 */
package com.ixvorix.pacer;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PacerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
		googleAnalytics.setDryRun(true);
		// This runs before any activity starts, so later ImageLoader calls find the loader already
		// initialized.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
