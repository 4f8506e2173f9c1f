/*
 * Static helpers that turn Android Location readings, permission refusals and write failures into
 * JSON records stored under the "GeoLocation" key of DataManager, and read that key back as text.
 * onLocationUpdated builds {"coords":{latitude,longitude,accuracy}} and passes it to saveLocation
 * on the main thread; setGpsUnauthorized and setGpsNotSupported write {"status":"unauthorized"};
 * saveLocationError writes {"error":{code,description}}. getStoredLocation renders whichever of
 * these shapes is stored. Implementers supply only the tracking flag; formatLocation and
 * deviceHasGpsCapability work on their own.
 */
package com.evledor.mobile.android.locn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Stores GPS location readings, and location errors, in the Data Manager under the "GeoLocation" key.
 */
public interface LocationDelegate {

    String TAG = LocationDelegate.class.getSimpleName();
    String LOCATION_DOMAIN = "location-domain";
    float HUNDRED_METRES = 100.0f;                  //GPS Accuracy value

    /**
     * Code and description pairs for saveLocationError; every catch block here that records an
     * error passes the write-failed pair.
     */
    int DM_GPSNOTSUPPORTED_CODE = -101;            //GPS was not supported
    int DM_WRITEFAILED_CODE = -100;                 //failed to write to Data Manager
    String DM_GPSNOTSUPPORTED_DESCRIPTION = "Unable to get GPS location";
    String DM_WRITEFAILED_DESCRIPTION = "Failed to save new 'location' to DM";

    boolean isTracking();

    void setTracking(boolean isTracking);

    /**
     * Renders the stored record after a leading newline: a coords record gives e.g. "\nLat: 51.5;
     * Lng -0.12; acc: 20.0", a missing field shows a placeholder such as "?lat?", and "\n???" is
     * returned when reading throws.
     */
    static String getStoredLocation() {
        final String fName = TAG + ".getDMLocn -- ";
        String locn = "???";

        try {
            String STORED_LOCATION = "GeoLocation";
            JSONObject jo = DataManager.getDataAsJSONObject(STORED_LOCATION);
            // optJSONObject yields null when "coords" is absent or not an object, which sends
            // status and error records to the raw JSON branch.
            JSONObject joCoords = jo.optJSONObject("coords");

            if (joCoords != null) {
                String lat = joCoords.optString("latitude", "?lat?");
                String lng = joCoords.optString("longitude", "?lng?");
                String acc = joCoords.optString("accuracy", "?acc?");

                locn = String.format(Locale.US, "Lat: %s; Lng %s; acc: %s", lat, lng, acc);
            } else {
                locn = jo.toString();
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, fName + "problem: ", e);
        }

        return "\n" + locn;
    }

    /**
     * Clears ClientDataManager's location state before storing the status record; if either step
     * throws, a write-failed error record is stored instead.
     */
    static void setGpsUnauthorized() {
        final String fName = TAG + ".setGPSUnauthorized -- ";

        try {

            JSONObject jo = new JSONObject();
            jo.put("status", "unauthorized");

            ClientDataManager.resetLocationState();
            DataManager.addDataWithTimestamp("GeoLocation", jo, 0);

            CLogger.log(getLogTag(), getLogLevel(), fName + "location permission(s) not granted");

        } catch (Exception e) {
            CLogger.log(TAG, Log.ERROR, fName + "problem: " + e);
            saveLocationError(DM_WRITEFAILED_CODE, DM_WRITEFAILED_DESCRIPTION);
        }
    }

    /**
     * Stores the same {"status":"unauthorized"} record as a refused permission, by delegating to
     * setGpsUnauthorized.
     */
    static void setGpsNotSupported() {
        final String fName = TAG + ".setGPSNotSupported -- ";
        JSONObject jo = new JSONObject();

        try {

            //same as unauthorized permissions case
            setGpsUnauthorized();

        } catch (Exception e) {
            CLogger.log(TAG, Log.ERROR, fName + "problem: " + e);
            saveLocationError(DM_WRITEFAILED_CODE, DM_WRITEFAILED_DESCRIPTION);
        }
    }

    /**
     * Returns false for a null location or when building the JSON throws (a write-failed error is
     * then saved), and true once the save has run or been queued.
     */
    static boolean onLocationUpdated(Location location) {
        final String fName = TAG + ".didUpdateLocations -- ";

        if (location == null) {
            return false;
        }

        try {
            String locnSrc = location.getProvider(); // 'gps', 'network', 'passive', 'fused', etc.

            JSONObject jo = new JSONObject();
            JSONObject joCoords = new JSONObject();
            joCoords.put("latitude", location.getLatitude());
            joCoords.put("longitude", location.getLongitude());
            float fAccuracy = location.getAccuracy();

            joCoords.put("accuracy", fAccuracy);
            jo.put("coords", joCoords);

            // A copy made through a string round trip, so the runnable posted to the main looper
            // holds its own object rather than jo.
            final JSONObject finalJo = new JSONObject(jo.toString());    // short-cut CLONE

            if (jo.length() > 0) {
                // DataManager writes are made on the main thread: directly when already there,
                // otherwise posted, in which case true is returned before the write happens.
                if (AppUtils.isOnMainThread()) {
                    saveLocation(finalJo, fAccuracy);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        saveLocation(finalJo, fAccuracy);
                    });
                }
                return true;
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, fName + "problem updating `GeoLocation`: ", e);
            saveLocationError(DM_WRITEFAILED_CODE, DM_WRITEFAILED_DESCRIPTION);
        }

        return false;
    }

    static void showGpsToast(String msg) {
        // Toasts appear only when the "Internal_GPSShowUpdates" setting is true (false when
        // absent) and a current AppCompatActivity exists.
        boolean shouldShowToast = SettingsManager.getSettingAsBooleanWithConversion("Internal_GPSShowUpdates", false);
        if (shouldShowToast) {
            AppCompatActivity activity = EvleDorApp.getCurrentAppCompatActivity();
            if (activity != null) {
                AppUtils.showToast(msg);
            }
        }
    }

    /**
     * Write a location error code and description into the Data Manager.
     */
    static void saveLocationError(int code, String description) {
        final String fName = TAG + ".didFailWithError -- ";

        // Off the main thread the write is posted to the main handler; with no handler the error
        // is only logged and never stored.
        final boolean runningOnMainThread = AppUtils.isOnMainThread();
        Handler handler = null;
        // only need to switch thread if not on main
        if (runningOnMainThread == false) {
            handler = AppUtils.getMainHandler();

            if (handler == null) {
                CLogger.log(TAG, Log.ERROR, fName + "update failed");
                return;
            }
        }

        final Handler hdlr = handler;
        Runnable r = new Runnable() {

            @Override
            public void run() {

                try {
                    JSONObject jo = new JSONObject();
                    JSONObject joError = new JSONObject();
                    joError.put("code", code);
                    joError.put("description", description);
                    jo.put("error", joError);

                    if (jo.length() > 0) {
                        DataManager.addDataWithTimestamp("GeoLocation", jo, 0);
                        CLogger.log(getLogTag(), getLogLevel(), fName + "wrote error to DM");
                    }

                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, fName + "problem updating DM key `GeoLocation`: ", e);
                }
            }
        };

        // On the main thread hdlr stays null, so the write runs synchronously before this method
        // returns.
        if (hdlr != null) {
            hdlr.post(r);
        } else if (runningOnMainThread) {
            r.run();
        }
    }

    /**
     * Level used for the success logs of saveLocation, saveLocationError and setGpsUnauthorized.
     */
    static int getLogLevel() {
        return Log.VERBOSE;
    }

    /**
     * Stores jo under "GeoLocation", as onLocationUpdated's callers expect, then logs the full
     * JSON; the accuracy argument is not read here.
     */
    static void saveLocation(JSONObject jo, float accuracy) {
        DataManager.addDataWithTimestamp("GeoLocation", jo, 0);
        CLogger.log(getLogTag(), getLogLevel(), "saveLocation -- wrote location to DM: " + jo);
    }

    static String getLogTag() {
        return "PWLocationDelegate";
    }

    /**
     * Returns "-null-" for a null location, otherwise e.g. "GPS update: Lat: 51.5; Lng -0.12; acc:
     * 20.0", or "GPS update: ???" if reading the fields throws.
     */
    static String formatLocation(Location location) {
        final String fName = TAG + ".outputLocation -- ";
        String locn = "???";

        if (location == null) {
            return "-null-";
        }

        try {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            float acc = location.getAccuracy();

            locn = String.format(Locale.US, "Lat: %s; Lng %s; acc: %s", String.valueOf(lat), String.valueOf(lng), String.valueOf(acc));
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, fName + "problem: ", e);
        }

        return "GPS update: " + locn;
    }

    /**
     * False when there is no app context or the PackageManager query throws; true only when the
     * system reports the GPS location feature.
     */
    static boolean deviceHasGpsCapability() {
        final String fName = "deviceHasGPSCapability -- ";
        boolean bHasGpxCap = false;

        try {
            Context ctx = EvleDorApp.getAppContext();

            // Runs at most once; the loop serves only so that break can skip the query when ctx is
            // null.
            while (true) {
                if (ctx == null) {
                    break;
                }

                bHasGpxCap = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
                break;
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, fName + "problem: ", e);
        }

        return bHasGpxCap;
    }
}
