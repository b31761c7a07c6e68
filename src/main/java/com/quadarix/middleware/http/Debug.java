/*
 * Logs an exception's full stack trace at error level through MLog, under tag "Debug".
 */
package com.quadarix.middleware.http;

import android.util.Log;

import com.quadarix.middleware.log.MLog;

public class Debug
{
	private static final String TAG = "Debug";

	public static void warning(Exception e)
	{
		MLog.e(TAG, Log.getStackTraceString(e));
	}
}
