package com.gardaza.ane.java;

import android.util.Log;

/**
 * Log lines of the extensions, written to Android's log.
 */
public class LogHelper {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
