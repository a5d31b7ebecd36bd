package com.garrivik.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, so the app's logging goes through one place.
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
