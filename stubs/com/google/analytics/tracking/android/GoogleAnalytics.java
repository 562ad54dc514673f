/*
 * Stand-in for Google Analytics v3's GoogleAnalytics, which is not served: no hit is ever sent,
 * so the dry-run setting does nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setDryRun(boolean dryRun) {
    }
}
