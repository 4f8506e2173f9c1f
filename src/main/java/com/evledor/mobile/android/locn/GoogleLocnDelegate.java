/*
 * Singleton that starts fused-provider location updates when isTracking is called and stops them
 * in setTracking. isTracking checks location permission, builds a high-accuracy request and
 * registers a callback. The callback picks the most accurate sample in each batch, counts it, and
 * forwards it only if its accuracy is within 100 metres. All request state lives in static fields
 * shared by both methods, so isTracking must run before setTracking has anything to remove.
 * isAvailable reports the same flag that makes repeat isTracking calls return early.
 */
package com.evledor.mobile.android.locn;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GoogleLocnDelegate extends BaseLocnDelegate implements LocationDelegate
{
    private static final String TAG = "GoogleLocnDelegate";

    /**
     * Uses the log level shared with LocationDelegate, so the start and stop messages follow that
     * shared setting.
     */
    private static int getLogLevel() {
        return LocationDelegate.getLogLevel();
    }

    // internal tag: selectively filters this class.
    @Keep
    private static final String LOCN_TAG = "Locn.Updated";

    /**
     * Created when the class loads, so getInstance hands out this one object.
     */
    private static final GoogleLocnDelegate instance = new GoogleLocnDelegate();

    /**
     * Set only after requestLocationUpdates returns without throwing, and cleared in setTracking.
     * While it is true, isTracking returns at once without building a second request or callback.
     */
    private static boolean isRequestingLocations = false;

    private static FusedLocationProviderClient fusedLocationClient = null;

    private static LocationRequest locationRequest = null;

    private static LocationCallback locationCallback = null;

    /**
     * Counts callbacks that produced a usable best sample. It is reset to 0 just before each new
     * request.
     */
    private static int sampleCount = 0;

    // config values
    private static int intervalSeconds = 30;

    /**
     * Passed as the minimum update distance, so smaller moves do not trigger a callback.
     */
    private static float minDistance = 10.0f; // 10 meters

    /**
     * Static bridge that lets the anonymous callback reach the private outputLocation on the
     * enclosing instance.
     */
    static void outputLocationFromCallback(GoogleLocnDelegate gld, Location loc) {
        gld.outputLocation(loc);
    }

    static void setSampleCount(int val) {
        sampleCount = val;
    }

    static int getSampleCount() {
        return sampleCount;
    }

    public static GoogleLocnDelegate getInstance()
    {
        if( instance == null ) {
            // this should never happen; for debugging only
            throw new FragmentStateException("GoogleLocnDelegate.mSingleton is null!");
        }
        return instance;
    }

    private void outputLocation(Location location)
    {
        final String method = TAG + ".outputLocation -- ";

        // Null locations are ignored. Otherwise the method only logs, under LOCN_TAG.
        if (location == null) {
            return;
        }

        CLogger.log(LOCN_TAG, Log.INFO, method + LocationDelegate.formatLocation(location));
    }

    /**
     * Calls to start GPS location updates.
     */
    @Override
    public boolean isTracking()
    {
        try {

            // update the recorded state w/r/t/ state of location permissions: false = don't prompt
            LocationPermissionState locnPermState = LocnPermissions.getLocnStatus(false);

            // Any state other than granted marks GPS as unauthorized and returns false before a
            // client is created.
            if (locnPermState != LocationPermissionState.PERMS_GRANTED) {
                LocationDelegate.setGpsUnauthorized();
                return false;
            }

            if (isRequestingLocations) {
                return true;
            }

            // Add a GPS status stream entry
            DataManager.addDataWithTimestamp("GeoLocation", "{}", 0);

            Context context = getContext();
            if( context == null) {
                CLogger.log(TAG, getLogLevel(), "context was null. Exiting");
                return false;
            }

            // A new client is fetched for each start and kept statically so setTracking can remove
            // the same callback.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            if( fusedLocationClient == null) {
                CLogger.log(TAG, Log.ERROR, "startGPSUpdates -- fusedLocationClient was null. EXITING!");
                return false;
            }

            CLogger.log(LOCN_TAG, Log.WARN, "startGPSUpdates -- about to request location updates");

            // priority 100: high accuracy
            LocationRequest.Builder requestBuilder = new LocationRequest.Builder(100, intervalSeconds * 1000L);
            // The interval is 30 s × 1000 = 30000 ms, but updates may come as often as every 15000
            // ms, only after moving 10 m, and only once an accurate first fix is available.
            requestBuilder.setGranularity(0);
            requestBuilder.setMinUpdateIntervalMillis(15000L); // 15 seconds
            requestBuilder.setWaitForAccurateLocation(true);
            requestBuilder.setMinUpdateDistanceMeters(minDistance);
            locationRequest = requestBuilder.build();

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {

                    if (locationResult == null) {
                        // nothing to do
                        return;
                    }

                    List<Location> locList = locationResult.getLocations();
                    int size = (locList == null) ? 0 : locList.size();

                    if (size == 0) {
                         return;
                    }

                    // Sorts newest first. For times 5 and 9, compare(5, 9) returns 1, so the
                    // sample at 9 comes first.
                    if (1 < size) {
                        // sort locations in reverse-chronological order;
                        // i.e. most recent locations at top of list.
                        //
                        Collections.sort(locList, new Comparator<Location>() {

                            private int compareLocations(Location lhs, Location rhs) {

                                long t1 = lhs.getElapsedRealtimeNanos();
                                long t2 = rhs.getElapsedRealtimeNanos();

                                if (t1 == t2) {return  0;}
                                if (t1 <  t2) {return  1;}
                                return -1;
                            }

                            @Override
                            public int compare(Location lhs, Location rhs) {
                                return compareLocations(lhs, rhs);
                            }
                        });
                    }

                    Location bestLocn = null;
                    for (int i = 0; i < size; ++i) {
                        Location locn = locList.get(i);
                        // Samples without an accuracy value are skipped. The strict greater-than
                        // test means that when two samples have equal accuracy, the earlier one in
                        // the list, which is the newer one, is kept.
                        if (locn != null && locn.hasAccuracy()) {
                            float accuracy = locn.getAccuracy();
                            // An accuracy of exactly 0 is treated as unusable and discarded.
                            if (Double.compare(0.0f, accuracy) == 0) {
                                CLogger.log(LOCN_TAG, Log.WARN,
                                        "startGPSUpdates -- discarding sample with accuracy: " + accuracy
                                );
                                continue;
                            }
                            if (bestLocn == null ||
                                    (bestLocn.getAccuracy() > (locn.getAccuracy()))) {
                                bestLocn = locn;
                            }
                        }
                    }
                    // If every sample was skipped, the callback does nothing and the count stays
                    // the same.
                    if (bestLocn != null) {
                        // update count of accumulated location samples...
                        setSampleCount( getSampleCount() + 1 );

                        // determine whether accuracy is suitable
                        float accuracy = bestLocn.getAccuracy();
                        // Samples with an accuracy radius up to 100 m are accepted. For example,
                        // 100.0 is kept, while 100.5 is dropped with the toast "DISCARD locn;
                        // accuracy: 100.50".
                        boolean locationAccurate = 100.0f >= accuracy;
                        if (locationAccurate) {
                            outputLocationFromCallback(GoogleLocnDelegate.this, bestLocn);
                            LocationDelegate.onLocationUpdated(bestLocn);

                        } else {
                            String text = String.format(
                                    Locale.US, "DISCARD locn; accuracy: %.2f", accuracy);
                            LocationDelegate.showGpsToast(text);
                        }
                    }
                }
            };

            // Callbacks are delivered on the main looper, so the callback code runs on the UI
            // thread.
            sampleCount = 0;
            fusedLocationClient.requestLocationUpdates(
                    locationRequest, locationCallback, Looper.getMainLooper());

            isRequestingLocations = true;
            CLogger.log(LOCN_TAG, getLogLevel(),
                    "startGPSUpdates -- requesting location updates [success; only shown once]"
            );

        } catch (SecurityException e) {
            CLogger.logWithPriority(TAG, getLogLevel(),
                    "startGPSUpdates -- did not have permission to use locations", e
            );
            LocationDelegate.setGpsUnauthorized();

        } catch (Exception e) {
            // Any other failure is logged only. The method then returns whatever the flag holds,
            // which is false unless the request had already succeeded.
            CLogger.logWithPriority(TAG, Log.ERROR, "startGPSUpdates -- problem: ", e);
        } finally {
            CLogger.log(LOCN_TAG, getLogLevel(),
                    "startGPSUpdates -- mIsRequestingLocations: " + isRequestingLocations
            );
        }

        return isRequestingLocations;
    }

    @Override
    public void setTracking(boolean clearLocation)
    {
        // Updates are removed only when both a client and a callback exist. The static state is
        // then cleared in every case, so the next isTracking call starts from scratch.
        if( fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        locationCallback = null;
        locationRequest = null;
        fusedLocationClient = null;
        isRequestingLocations = false;

        // The stored GPS location is cleared only when the caller asks for it.
        if(clearLocation) {
            clearGPSLocation();
        }

        CLogger.log(LOCN_TAG, getLogLevel(), "stopGPSUpdates -- stopped requesting location(s) [no error]" );
    }

    @Override
    public boolean isAvailable() {
        // Reflects whether updates were requested, not whether any location has arrived yet.
        return isRequestingLocations;
    }

    /**
     * Whether to expect GPS location updates.
     * @return always true for this delegate
     */
    @Override
    public boolean expectGPSLocationUpdates()
    {
        return true;
    }
}
