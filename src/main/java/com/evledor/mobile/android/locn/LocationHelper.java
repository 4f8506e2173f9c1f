/*
 * Holds the active BaseLocnDelegate in a static field and offers a singleton facade that forwards
 * to it. startGPSUpdates returns the delegate's isTracking result, stopGPSUpdates passes its flag
 * to setTracking, and expectGPSLocationUpdates asks the delegate directly. setDelegate has to run
 * before these calls do anything. While no delegate is set, the facade logs and returns false or
 * does nothing.
 */
package com.evledor.mobile.android.locn;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

public class LocationHelper {
    private static final String TAG = "f";
    private static final LocationHelper instance = new LocationHelper();

    /**
     * Static, so every caller and the singleton share one delegate; it is null until setDelegate
     * is called.
     */
    private static BaseLocnDelegate delegate = null;

    private int logLevel() {
        // Fixed log level used only for the no-delegate messages; other messages take
        // LocationDelegate.getLogLevel.
        return 5;
    }

    public static BaseLocnDelegate getDelegate() {
        return delegate;
    }

    public static LocationHelper getInstance() {
        LocationHelper _instance = instance;
        if (_instance == null) {
            throw new FragmentStateException("LocationHelper.mSingleton is null!");
        }
        return _instance;
    }

    private static int defaultLogLevel() {
        return LocationDelegate.getLogLevel();
    }

    public static void setDelegate(BaseLocnDelegate dlg) {
        delegate = dlg;
        // Passing null clears the delegate without logging.
        if (delegate != null) {
            CLogger.log(TAG, defaultLogLevel(), "setDelegate -- delegate set to: " + delegate.getDelegateName());
        }
    }

    // ---
    // expectGPSLocationUpdates
    // ---
    public boolean expectGPSLocationUpdates() {
        try {
            BaseLocnDelegate delegate = LocationHelper.getDelegate();
            if (delegate == null) {
                CLogger.log(TAG, logLevel(), "expectGPSLocationUpdates -- " + "no delegate set. Ignoring request.");
                return false;
            }
            return delegate.expectGPSLocationUpdates();
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "expectGPSLocationUpdates -- " + "problem: ", exc);
        }
        return false;
    }

    // ---
    // startGPSUpdates
    // ---
    public boolean startGPSUpdates() {
        try {
            LocationDelegate delegate = LocationHelper.getDelegate();
            if (delegate == null) {
                CLogger.log(TAG, logLevel(), "startGPSUpdates -- " + "no delegate set. Ignoring request.");
                return false;
            }
            // The result of isTracking is returned as the outcome of starting updates; with
            // DefaultLocnDelegate this is always false.
            return delegate.isTracking();
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "startGPSUpdates -- " + "problem: ", exc);
        }
        return false;
    }

    // ---
    // stopGPSUpdates
    // ---
    public void stopGPSUpdates(boolean onFlag) {
        // Unlike the two methods above, this one has no try block, so an exception from
        // setTracking reaches the caller.
        LocationDelegate delegate = LocationHelper.getDelegate();
        if (delegate == null) {
            return;
        }
        delegate.setTracking(onFlag);
    }
}
