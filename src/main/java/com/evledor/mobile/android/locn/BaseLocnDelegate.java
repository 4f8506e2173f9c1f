/*
 * Base for location delegates. Its defaults report GPS as unavailable and expect no location
 * updates. A delegate is named by its runtime class. A denied permission marks GPS unauthorized
 * through LocationDelegate. The static clearGPSLocation lets any caller reset the stored
 * GeoLocation entry.
 */
package com.evledor.mobile.android.locn;

import android.content.Context;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;

import org.json.JSONObject;

public abstract class BaseLocnDelegate implements LocationDelegate {
    private static final String TAG = "e";

    public static void clearGPSLocation() {
        String className = TAG;
        String methodName = className + ".clearGPSLocation";
        String prefix = methodName + " -- ";
        try {
            // The entry is reset only when it exists and its stored JSON has a coords member. It
            // is overwritten with an empty JSONObject through ClientDataManager rather than
            // removed, so hasKey stays true afterwards.
            boolean hasKey = DataManager.hasKey("GeoLocation");
            if (hasKey) {
                JSONObject data = DataManager.getDataAsJSONObject("GeoLocation");
                if (data != null && data.has("coords")) {
                    ClientDataManager cdm = ClientDataManager.getInstance();          // local reference
                    cdm.setObjectForKey("GeoLocation", new JSONObject());
                }
            }
        } catch (Exception exc) {
            // Any failure while reading or writing the entry is logged at ERROR and not rethrown.
            CLogger.logWithPriority(TAG, Log.ERROR, prefix + "problem removing key: GeoLocation", exc);
        }
    }

    public boolean expectGPSLocationUpdates() {
        return false;
    }

    public static Context getContext() {
        return EvleDorApp.getAppContext();
    }

    public boolean isAvailable() {
        return false;
    }

    public String getDelegateName() {
        return getClass().getSimpleName();
    }

    public void onPermissionDenied() {
        LocationDelegate.setGpsUnauthorized();
        CLogger.log(TAG, Log.VERBOSE, "did not get permissions");
    }
}
