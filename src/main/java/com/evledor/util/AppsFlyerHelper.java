/*
 * Initializes the AppsFlyer SDK with the app's key and reports whether it worked. Every failure,
 * whether a null instance or a thrown exception, is logged and turned into false rather than
 * passed on.
 */
package com.evledor.util;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.evledor.mobile.android.util.CLogger;

/**
 * Sets up the AppsFlyer SDK (install attribution). Tracking starts it later, once the user has
 * answered the tracking dialog.
 */
public abstract class AppsFlyerHelper {
    private static final String TAG = "AFHelper";

    // placeholder like the other SDK keys of the app: the dev key is not part of the sources
    private static final String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Initialization always reads the key through this method.
     */
    public static String getAppsFlyerKey() {
        return APPSFLYER_DEV_KEY;
    }

    /**
     * @return false only if the SDK could not be initialised (the app then exits at start-up).
     */
    public static boolean initAppsFlyer(Application app) {
        try {
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();

            // Guards the case where the SDK hands back no instance. That case is logged and
            // reported as failure instead of throwing.
            if (appsFlyerLib == null) {
                CLogger.log(TAG, Log.ERROR, "initAppsFlyer -- AppsFlyerLib instance is null!");
                return false;
            }

            // The second argument is the conversion-data listener, and none is registered here.
            // init only configures the SDK and does not start tracking.
            appsFlyerLib.init(getAppsFlyerKey(), null, app);
            return true;
        }
        catch (Exception e) {
            // Any exception from the SDK is logged and falls through to return false.
            CLogger.logWithPriority(TAG, Log.ERROR, "initAppsFlyer -- problem: ", e);
        }
        return false;
    }
}
