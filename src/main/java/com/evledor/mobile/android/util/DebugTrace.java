package com.evledor.mobile.android.util;

/**
 * Debug trace markers: each call logs (at verbose, when logging is on) where it was made.
 */
public abstract class DebugTrace {
	private static final String TAG = "DebugTrace";

	/**
	 * Logs the calling method, e.g. "trace: LocationsFragment.notifyLocationUpdateComplete:172".
	 */
	public static void trace() {
		CLogger.verbose(TAG, "trace: " + caller());
	}

	/**
	 * Logs a marker with the calling method and thread.
	 */
	public static void mark() {
		CLogger.verbose(TAG, "mark: " + caller() + " [" + Thread.currentThread().getName() + "]");
	}

	// the frame that called trace()/mark()
	private static String caller() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length < 3) {
			return "-unknown-";
		}
		StackTraceElement e = stack[2];
		return CLogger.shortenClassName(e.getClassName(), false) + "." + e.getMethodName() + ":" + e.getLineNumber();
	}
}
