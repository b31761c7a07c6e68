/*
 * Thin pass-through to android.util.Log at info and error levels.
 */
package com.quadarix.middleware.log;

import android.util.Log;

public class MLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
