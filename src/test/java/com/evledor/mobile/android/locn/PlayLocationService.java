/*
 * Replaces LocationServices under Robolectric, so getFusedLocationProviderClient returns a dynamic
 * proxy that records LocationCallbacks in one static list shared by all clients. Tests call
 * isRequested to see whether the app is listening, build fixes with fix, and push them through
 * deliver to every recorded callback. reset clears the list between tests.
 */
package com.evledor.mobile.android.locn;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test shadow: Google Play services' fused location provider, which Robolectric's device lacks. The client
 * the app gets keeps the callbacks the app registers; a test hands them a LocationResult, as Play services does.
 */
@Implements(LocationServices.class)
public class PlayLocationService {

    /**
     * Copy-on-write, so a callback that removes itself during deliver does not break the loop over
     * the list.
     */
    private static final List<LocationCallback> CALLBACKS = new CopyOnWriteArrayList<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // Each call makes a new proxy, but all proxies share CALLBACKS, so removing updates
        // through any client removes the callback.
        return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayLocationService.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            // Only a LocationCallback in the second argument is recorded;
                            // overloads with anything else in that slot still succeed but register
                            // nothing.
                            if (args[1] instanceof LocationCallback) {
                                CALLBACKS.add((LocationCallback) args[1]);
                            }
                            // An already completed task, so the app's success listeners run.
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            // Removing something not in the list leaves the list unchanged.
                            CALLBACKS.remove(args[0]);
                            return Tasks.forResult(null);
                        // Object methods also come through the handler; identity semantics let the
                        // client work as a map key and in comparisons.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "fused location client (test)";
                        default:
                            // Any other client method throws, so an unexpected call shows up in
                            // the test.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Resetter
    public static void reset() {
        CALLBACKS.clear();
    }

    /** True while the app has asked for location updates. */
    static boolean isRequested() {
        return !CALLBACKS.isEmpty();
    }

    /** A fix of the given accuracy (metres), as the provider reports it. */
    static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // Stamped with the current elapsed realtime, so the fix's age measured against SystemClock
        // is zero when it is made.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Hands a batch of fixes to the app's callbacks (the app asked for them on the main looper). */
    static void deliver(Location... fixes) {
        // All fixes go into one result in the order given, and every callback is called directly
        // on the caller's thread.
        LocationResult result = LocationResult.create(Arrays.asList(fixes));
        for (LocationCallback cb : CALLBACKS) {
            cb.onLocationResult(result);
        }
    }
}
