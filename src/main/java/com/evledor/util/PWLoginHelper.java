/*
 * Tracks whether a login is needed or already under way, and routes the user to PWLoginActivity.
 * The two volatile flags are static process state. checkLoginStatus and handleLoggedOut consult
 * loginPending so that only one login screen is launched. startLoginWithReason sets loginPending
 * just before starting that screen. Within this class, only resetLogin clears the session together
 * with both flags.
 */
package com.evledor.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;

/**
 * Login state and the way to the login screen (PWLoginActivity).
 */
public abstract class PWLoginHelper {
	private static final String TAG = "PWLoginHlpr";

	// a login was asked for (by the server or the user) and has not completed yet
	private static volatile boolean loginRequired = false;
	// the login screen has been started and has not finished yet
	private static volatile boolean loginPending = false;

	/**
	 * @return the logged-in setting kept by the SettingsManager
	 */
	public static boolean isLoginSettingSet() {
		return SettingsManager.isLoggedIn();
	}

	/**
	 * @return true when the SettingsStore holds a logged-in session
	 */
	public static boolean isLoggedIn() {
		return SettingsStore.getInstance().isLoggedIn();
	}

	public static void setLoginRequired(boolean required) {
		loginRequired = required;
	}

	public static void setLoginPending(boolean pending) {
		loginPending = pending;
	}

	/**
	 * Sends the user to the login screen when there is no logged-in session, unless the login
	 * screen is already on its way.
	 */
	public static void checkLoginStatus(Activity activity) {
		if (isLoggedIn()) {
			CLogger.log(TAG, Log.INFO, "checkLoginStatus -- logged in");
			return;
		}
		// loginRequired is set even when the login screen is already pending, so the demand is
		// recorded either way.
		setLoginRequired(true);
		if (loginPending) {
			CLogger.log(TAG, Log.INFO, "checkLoginStatus -- login already pending");
			return;
		}
		startLoginWithReason(activity, null);
	}

	/**
	 * Called when a screen finds the user logged out; null means the current activity.
	 */
	public static void handleLoggedOut(Activity activity) {
		if (loginPending) {
			CLogger.log(TAG, Log.INFO, "handleLoggedOut -- login already pending");
			return;
		}
		// handleLoggedOut does not check isLoggedIn first. When no activity is given and none is
		// current, startLoginWithReason logs and returns without starting anything.
		startLoginWithReason((activity != null) ? activity : EvleDorApp.getCurrentActivity(), null);
	}

	/**
	 * Clears the session and starts the login screen as a new task, showing 'reason' if given.
	 */
	public static void startLoginWithReason(Activity activity, String reason) {
		if (activity == null) {
			CLogger.log(TAG, Log.WARN, "startLoginWithReason -- no activity; login not started");
			return;
		}
		// The session is cleared and loginRequired is set before the PWLoginActivity check, so a
		// call made from the login screen itself still logs the user out without launching a
		// second copy.
		SessionHelper.setSession(null);
		setLoginRequired(true);
		if (activity instanceof PWLoginActivity) {
			CLogger.log(TAG, Log.INFO, "startLoginWithReason -- already on the login screen");
			return;
		}
		Intent intent = new Intent(activity, PWLoginActivity.class);
		if (reason != null) {
			intent.putExtra(Consts.EXTRA_LOGIN_REASON, reason);
		}
		// CLEAR_TASK, which needs NEW_TASK alongside it, removes every activity of the existing
		// task, so Back cannot return to a screen from the logged-out session.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Set before startActivity so that a call arriving while the screen starts already sees
		// the login as pending.
		setLoginPending(true);
		activity.startActivity(intent);
	}

	/**
	 * Starts the login screen (no reason shown).
	 */
	public static void startLoginFlow(Activity activity) {
		startLoginWithReason(activity, null);
	}

	/**
	 * Forgets the session and the login flags, so the next start asks for a login.
	 */
	public static void resetLogin() {
		SessionHelper.setSession(null);
		setLoginRequired(false);
		setLoginPending(false);
	}
}
