package com.quaratec.utility;

import android.util.Log;

/**
 * Logcat wrapper: each call logs only when its enabled flag is true, so callers pass their own
 * DEBUG_CLASS or DEBUG_METHOD_CALLS switch.
 */
public class Dlog {

	public static final String CLASS_NAME = Dlog.class.getSimpleName();

	public static void d(String tag, String msg, boolean enabled) {
		if (enabled) Log.d(tag, msg);
	}

	public static void e(String tag, String msg, boolean enabled) {
		if (enabled) Log.e(tag, msg);
	}

	public static void i(String tag, String msg, boolean enabled) {
		if (enabled) Log.i(tag, msg);
	}

	/**
	 * Without a tag the message is logged under CLASS_NAME.
	 */
	public static void i(String msg, boolean enabled) {
		i(CLASS_NAME, msg, enabled);
	}

	public static void i(String msg) {
		i(CLASS_NAME, msg, true);
	}

	public static void v(String tag, String msg, boolean enabled) {
		if (enabled) Log.v(tag, msg);
	}

	public static void w(String tag, String msg, boolean enabled) {
		if (enabled) Log.w(tag, msg);
	}
}
