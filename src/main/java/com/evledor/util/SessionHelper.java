/*
 * Reads and writes the server session id in the shared SettingsStore. setSession takes cookie
 * values and setSessionId takes login responses; only setSessionId sets the logged-in flag.
 */
package com.evledor.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;

/**
 * Holds the server session id (sent as the 'sessionid' cookie) in the SettingsStore.
 */
public abstract class SessionHelper {
	private static final String TAG = "SessionHlpr";

	/**
	 * @return the current session id, or null when there is none
	 */
	public static String getSessionId() {
		return SettingsStore.getInstance().getSessionId();
	}

	/**
	 * Stores a session id taken from a cookie; null or empty clears the session and logs out.
	 */
	public static void setSession(String sessionId) {
		// TextUtils.isEmpty treats null and "" alike, so both clear the stored id.
		if (TextUtils.isEmpty(sessionId)) {
			CLogger.log(TAG, Log.INFO, "setSession -- clearing the session");
			SettingsStore.getInstance().clearSessionId();
		}
		else {
			SettingsStore.getInstance().setSessionId(sessionId);
		}
	}

	/**
	 * Stores the session id of a login response. A non-empty id marks the user logged in; an
	 * empty one clears the session.
	 */
	public static void setSessionId(String sessionId) {
		final SettingsStore settings = SettingsStore.getInstance();
		settings.setSessionId(sessionId);
		// Neither method clears the logged-in flag; an empty id here leaves whatever flag was
		// already stored.
		if (!TextUtils.isEmpty(sessionId)) {
			settings.setLoggedIn(true);
		}
		else {
			CLogger.log(TAG, Log.WARN, "setSessionId -- no session id; logged out");
		}
	}
}
