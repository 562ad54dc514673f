package com.ixvorix.pacer.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; a null message is logged as "null" because Log rejects it.
 */
public class MyLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg == null ? "null" : msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg == null ? "null" : msg);
	}
}
