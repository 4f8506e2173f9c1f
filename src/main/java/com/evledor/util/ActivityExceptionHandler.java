/*
 * Logs each uncaught thread exception together with the name from the held activity's
 * getClassSimpleName, then passes the exception on to whichever default handler existed when this
 * instance was built. The activity is held only through a weak reference, so this handler does not
 * keep it alive. setActivity replaces the reference, and clearIfCurrent drops it only when the
 * caller is the activity being held.
 */
package com.evledor.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.SentryLogger;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Exception handler used by activities.
 * </p>
 */
public class ActivityExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "PW-UEH";
	private Thread.UncaughtExceptionHandler defaultHandler;
	private WeakReference activityRef; 
	
	
	public ActivityExceptionHandler(PWActivityBase activity)
	{
		setActivity(activity);
		
		// Captured once here; uncaughtException forwards to it after logging so the earlier crash
		// handling still runs, and nothing is forwarded when it was null.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		
	}

	/**
	 * @return the activity
	 */
	private PWActivityBase getActivity()
	{
		return activityRef != null ? (PWActivityBase)activityRef.get() : null;
	}
	
	public void clearActivity()
	{
		if (activityRef != null) activityRef.clear();
		activityRef = null;
	}
	
	public void clearIfCurrent(PWActivityBase activity)
	{
		PWActivityBase currentActivity = getActivity();
		// The equality check means a call from an activity that is no longer the held one leaves
		// the newer reference in place.
		if (currentActivity != null)
			if (currentActivity.equals(activity)) clearActivity();
	}

	protected void handleException( Thread t, Throwable e)
	{
		String threadName = t == null ? "-null-thread-" : t.getName();
		threadName = TextUtils.isEmpty(threadName) ? "-null-threadname-" : threadName;

		// appending activity info to the log
		PWActivityBase activity = getActivity();
		String actyName = activity != null ? activity.getClassSimpleName() : "-null-actyname-";
		
		String SEL = TAG + ".handleException -- ";
		SentryLogger.logWithPriority(TAG, Log.ERROR, SEL + "Acty[" + actyName + "] ; thread exception: (" + threadName + ") ", e);
	}

	
	/**
	 * @param activity
	 *            the activity to set
	 */
	public void setActivity(PWActivityBase activity)
	{
		clearActivity();
		
		activityRef = new WeakReference(activity);
	}

	@Override
	public void uncaughtException( Thread t, Throwable e)
	{
		handleException(t, e);

		if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
	}
}
