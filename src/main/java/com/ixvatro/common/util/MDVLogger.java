/*
 * Forwards debug, error and verbose messages to android.util.Log, passing a null message on as the
 * text "null".
 */
package com.ixvatro.common.util;

import android.util.Log;

/** The library's logger, on top of android.util.Log. */
public class MDVLogger {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
