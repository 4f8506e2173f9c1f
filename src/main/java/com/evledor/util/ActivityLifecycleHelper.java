/*
 * Gives activities outside the app's base activity the start-up step that marks the user as
 * staying in the app. A screen being created clears the app's user-exiting flag, and the call is
 * then logged.
 */
package com.evledor.util;

import android.app.Activity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.CLogger;

/**
 * Lifecycle bookkeeping for activities that do not extend PWActivityBase (the settings screens).
 * It does for them what PWActivityBase.initActivity() does on create: a screen that is being created means
 * the user is not leaving the app, so the app's "user exiting" state is cleared.
 */
public final class ActivityLifecycleHelper
{
	private static final String TAG = "ActLifecycle";

	private ActivityLifecycleHelper()
	{
	}

	/**
	 * Called from the activity's onCreate (SettingsBase.initSettings). A null activity is refused
	 * with IllegalArgumentException, which the caller logs.
	 */
	public static void onActivityCreated(Activity activity)
	{
		// The check comes first, so a null activity leaves the exiting flag untouched.
		if (activity == null) throw new IllegalArgumentException("activity cannot be null");

		// This must run on every create. Otherwise the app could still treat the user as leaving
		// while the screen is open.
		EvleDorApp.getInstance().clearUserExiting();

		CLogger.debugTagged(TAG, "onActivityCreated -- " + activity.getClass().getSimpleName());
	}
}
