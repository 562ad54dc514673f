/*
 * Stand-in for the Facebook SDK 3 AppEventsLogger: app activations are not reported anywhere.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
