package com.evledor.mobile.android.util;

import android.util.Log;

/**
 * The Class ThreadPreconditions.
 */
public abstract class ThreadPreconditions  {
	
	private static final String TAG = "ThreadPre";
	
	/**
	* Check on main thread.
	*
	* Throws an exception and catches it locally, so that the problem is logged
	* with a stack trace without interrupting the caller.
	*/
	public static void checkOnMainThread() {

		// Off the main thread this only logs a stack trace; the caller always continues, so
		// nothing is enforced.
		if  ( !AppUtils.isOnMainThread() )  {
			try {
				throw new FragmentStateException("method -NOT- on main/GUI thread");
			}
			catch (Exception e) {
				CLogger.logWithPriority(TAG, Log.ERROR, "checkOnMainThread -- problem: ", e);
			}
		}
	}// checkOnMainThread
	
}// ThreadPreconditions
