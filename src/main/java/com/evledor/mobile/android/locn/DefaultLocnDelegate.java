/*
 * Fallback delegate with no location support, held as an eagerly created singleton. isTracking
 * only logs the attempt, marks GPS as not supported and returns false. setTracking clears the
 * stored GeoLocation when passed true and then logs, so with false it does nothing but log.
 */
package com.evledor.mobile.android.locn;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

public class DefaultLocnDelegate extends BaseLocnDelegate implements LocationDelegate {
    private static final String TAG = "b";
    private static final DefaultLocnDelegate instance = new DefaultLocnDelegate();

    private static int getLogLevel() {
        return LocationDelegate.getLogLevel();
    }

    // ---
    // startGPSUpdates (not supported by this delegate)
    // ---
    @Override
    public boolean isTracking() {

        try {
            CLogger.log(TAG, getLogLevel(), "startGPSUpdates -- " + "attempting to request location [but NOT supported]");
            // No location request is made here; the request is only recorded as unsupported.
            LocationDelegate.setGpsNotSupported();
        } catch (SecurityException exc) {
            // A SecurityException from this block marks GPS unauthorized instead of unsupported.
            // Other exceptions are only logged at ERROR.
            CLogger.logWithPriority(TAG, getLogLevel(), "startGPSUpdates -- " + "did not have permission to use locations", exc);
            LocationDelegate.setGpsUnauthorized();
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "startGPSUpdates -- " + "problem: ", exc);
        }
        // Every path, including the exception paths, reports that tracking did not start.
        return false;
    }

    // ---
    // stopGPSUpdates
    // ---
    @Override
    public void setTracking(boolean onFlag) {
        // Passing true resets GeoLocation to an empty object through
        // BaseLocnDelegate.clearGPSLocation. Passing false skips that.
        if (onFlag) {                            // we clear out GeoLocation
            clearGPSLocation();
        }
        CLogger.log(TAG, getLogLevel(), "stopGPSUpdates -- " + "stopped requesting location(s) [no error]");
    }

    // ---
    // singleton
    // ---
    public static DefaultLocnDelegate getInstance() {
        // The instance is created when the class loads, so this returns that same object on every
        // call.
        DefaultLocnDelegate _instance = instance;
        if (_instance == null) {
            throw new FragmentStateException("DefaultLocnDelegate.mSingleton is null!");
        }
        return _instance;
    }
}
