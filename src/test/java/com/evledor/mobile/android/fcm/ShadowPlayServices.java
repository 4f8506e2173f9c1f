/*
 * This Robolectric shadow of GoogleApiAvailability makes code that checks for Play services find
 * them available, as it would on a device with them.
 */
package com.evledor.mobile.android.fcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services: Robolectric's device has no com.google.android.gms package, and
 * one a test installs cannot carry Google's signing certificate, which the library checks; so the
 * library's availability answer is shadowed (the app's own check, FCMUtils.checkPlayServices, runs as is).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Every context gets SUCCESS and no other result is ever returned, so paths for missing
        // services are not reached while this shadow is active.
        return ConnectionResult.SUCCESS;
    }
}
