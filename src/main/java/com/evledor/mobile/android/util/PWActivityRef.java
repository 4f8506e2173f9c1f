/*
 * Process-wide singleton that keeps a weak reference to one Activity, so callers can reach the
 * current activity without stopping it from being collected. `setActivity` replaces the reference
 * only when the given activity differs from the one still held. `getActivity` returns null and
 * logs a warning once the activity is collected or cleared. The reference is static, and the
 * public methods all lock on the single instance.
 */
package com.evledor.mobile.android.util;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;

/**
 * Provides a weak reference to the current activity
 *
 */
public class PWActivityRef {
    @Keep
    private final static String TAG = PWActivityRef.class.getSimpleName();
    private final static PWActivityRef instance = new PWActivityRef();
    /**
     * This is a raw `WeakReference`, so `getActivity` casts what it returns.
     */
    private static WeakReference activityRef;

    /**
     * When true, the missing-reference warning carries a stack trace showing who asked.
     */
    private static boolean stackTraceRequested = false; // turn to true to hunt around "missing activity logging"

    private PWActivityRef() {
        clearRef();
    }

    private void clearRef() {
        if (activityRef != null) {
            CLogger.log(TAG, Log.WARN, "clearRef -- removing existing reference!");
            activityRef.clear();
            activityRef = null;
        }
    }

    public static PWActivityRef getInstance() {
        return instance;
    }

    public void clearActivity() {
        synchronized (PWActivityRef.getInstance()) {
            clearRef();
        }
    }

    public Activity getActivity() {
        synchronized (PWActivityRef.getInstance()) {
            Activity result = null;
            if (activityRef != null) {
                result = (Activity) activityRef.get();
            }
            if (result == null) {
                if (! stackTraceRequested) {
                    CLogger.log(TAG, Log.WARN, "getActy() -- no valid reference (currently)");
                } else {
                    try {
                        // The exception is thrown and caught at once only to hand the log call a
                        // throwable holding the current stack.
                        throw new FragmentStateException("getActy() -- stacktrace requested");
                    }
                    catch(Exception e) {
                        CLogger.logWithPriority(TAG, Log.WARN, "getActy() -- no valid reference (w trace): ", e);
                    }
                }

            }
            return result;
        }
    }

    public void setActivity(Activity activity) {
        synchronized (PWActivityRef.getInstance()) {
            boolean createNewRef = false;
            if ((activityRef == null)) {
                // no activity reference currently set, so set one up now
                createNewRef = true;
            } else {
                // have an existing reference active, so check if its for new Activity
                Activity existingActivity = getActivity();
                // This compares by identity. A collected referent reads as null, so any non-null
                // activity replaces it. The nested `getActivity` call re-enters the same lock
                // without blocking.
                if (existingActivity != activity) {
                    createNewRef = true;
                }
            }

            if (createNewRef) {
                clearRef();
                // The old reference is already cleared at this point, so passing null leaves no
                // activity held.
                if (activity == null) {
                    CLogger.log(TAG, Log.ERROR, "setActy -- setting a null Activity. UNEXPECTED!");
                    return;
                }
                activityRef = new WeakReference(activity);
            }
        }
    }
}
