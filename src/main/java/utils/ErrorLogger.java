/*
 * Logs exceptions and errors at error level under one tag, with their stack traces.
 */
package utils;

import android.util.Log;

public class ErrorLogger {

	private static final String	TAG	= "Forum";

	public static void log(Exception ex) {
		Log.e(TAG, ex.toString(), ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, error.toString(), error);
	}
}
