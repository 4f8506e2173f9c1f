package com.evledor.mobile.android.notify;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.fcm.FCMUtils;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.CLogger;

public class DeviceRegistrar
{
	@Keep
	private static final String      TAG           = "DeviceRegistrar";

	private static final int         REGISTER      = 1;
	private static final int         UNREGISTER    = 0;

	/**
	 * Only one registration or unregistration task is tracked at a time. taskStartTime is 0
	 * whenever none is tracked.
	 */
	private static volatile PushNotificationRegistrationTask currentTask = null;
	private static volatile long                               taskStartTime = 0;

	private final static Object      lock          = new Object();

	private static final boolean     SKIP_REGISTRATION = false;

	public static synchronized void clearTask()
	{
		synchronized (lock)
		{
			setCurrentTask(null);
		}
	}


	/**
	 * registerWithServer initiates background task to register with our server
	 * @param  id  -- registration id
	 * @return boolean (true = registration task started, false = it didn't)
	 */
	public static synchronized boolean registerWithServer(String id)
	{
		if (TextUtils.isEmpty(id))
		{
			CLogger.log(TAG, Log.ERROR, "registerWithServer -- id is empty/null! Ignoring");
			// Also drops any tracked task, so a later call with a valid id can start at once.
			clearTask(); // reset the status
			return false;
		}

		// Attempting to start a new task, see if there is one currently running?
		if (isTaskRunning())
		{
			// Non-null here: isTaskRunning just returned true, and every method that sets the task
			// is synchronized on the class.
			String desc = currentTask.toString();
			CLogger.log(TAG, Log.WARN, "registerWithServer -- Task already running; " + desc + " -- discarding further attempts until task completes");
			return false;
		}

		// prepare to initiate task
		synchronized (lock)
		{
			CLogger.debugTagged(TAG, "registerWithServer -- Starting registration task with id: " + id);
			try
			{
				PushNotificationRegistrationTask task = new PushNotificationRegistrationTask(id, REGISTER);
				EvleDorApp.addTask(task,  null);
				// Tracked only after addTask returns, so a throw there leaves no task recorded.
				setCurrentTask(task);
			}
			catch (Exception exerc)
			{
				CLogger.logWithPriority(TAG, Log.ERROR, "registerWithServer -- problem: ", exerc);
				clearTask();   // silent un-set of task so further attempts aren't blocked
				return false;
			}
		}

		return true;
	}


	private static void setCurrentTask(PushNotificationRegistrationTask taskX)
	{
		currentTask = taskX;
		taskStartTime = (null == taskX ? 0 : DateUtils2.unixTimeIfChanged());
	}


	/**
	 * determines if a registration/unregistration task appears to be running
	 * @return boolean -- true if task appears to be running.
	 */
	private static synchronized boolean isTaskRunning()
	{
		//-----------------------------------------
		// work around thread leaks/hangs, if the
		// task is hung.
		//-----------------------------------------

		// forget/discard the task, if appropriate
		// maximum life...
		final long MAX_WAIT_MSEC = (2 * 60 * 1000);

		// A task older than MAX_WAIT_MSEC (2 * 60 * 1000 = 120000) is forgotten, so a hung task
		// blocks new starts for at most that long. The task itself is not cancelled here.
		if (0 != taskStartTime)
		{
			long timeAgo = DateUtils2.unixTimeIfChanged() - taskStartTime;
			if (timeAgo > MAX_WAIT_MSEC)
			{
				setCurrentTask(null);
			}
		}

		return (null != currentTask);
	}



	/**
	 * unregisterWithServer initiates background task to unregister with our server,
	 * cancelling any task already running
	 * @param id -- registration id
	 * @return boolean (false if a problem occurred)
	 */
	public static synchronized boolean unregisterWithServer(final String id)
	{
		try
		{
			// With an empty id, only the local prefs and the tracked task are cleared, and the
			// call still reports success.
			if (TextUtils.isEmpty(id))
			{
				CLogger.log(TAG, Log.ERROR, "unregisterWithServer -- id is empty/null!");
				FCMUtils.clearRegistrationPrefs();
				clearTask();
				return true;
			}
		}
		catch (Exception exerc)
		{
			CLogger.logWithPriority(TAG, Log.ERROR, "unregisterWithServer -- problem @1: ", exerc);
			return false;
		}

		// prepare to initiate task
		synchronized (lock)
		{
			CLogger.debugTagged(TAG, "Starting (un)registration task with id: " + id);
			try
			{
				// Unlike registration, a running task is cancelled and replaced here rather than
				// blocking this request.
				if (isTaskRunning())
				{
					CLogger.log(TAG, Log.WARN, "unregisterWithServer -- Task already running; " + currentTask.toString() + " -- attempting to cancel");
					try
					{
						currentTask.cancel();
					}
					catch (Exception exerc)
					{
						CLogger.logWithPriority(TAG, Log.ERROR, "unregisterWithServer -- problem: ", exerc);
					}
					// Cleared even when cancel threw, so the new task can be tracked.
					setCurrentTask(null);
				}
				final PushNotificationRegistrationTask task = new PushNotificationRegistrationTask(id, UNREGISTER);
				EvleDorApp.addTask(task,  null);
				setCurrentTask(task);
			}
			catch (Exception exerc)
			{
				CLogger.logWithPriority(TAG, Log.ERROR, "unregisterWithServer -- problem @2: ", exerc);
				return false;
			}
		}
		return true;
	}
}
