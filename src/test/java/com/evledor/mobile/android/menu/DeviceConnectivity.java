/*
 * Extends Robolectric's connectivity shadow. The superclass still records the registration, and
 * only after that is the active network checked and announced to the new callback.
 */
package com.evledor.mobile.android.menu;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Test shadow: as on a device, a newly registered default-network callback is told about the
 * current default network (onAvailable, then onCapabilitiesChanged) as soon as it registers.
 * The app re-registers its callback when it queries connectivity, and counts itself offline
 * until the system answers.
 */
@Implements(ConnectivityManager.class)
public class DeviceConnectivity extends ShadowConnectivityManager {

    @Implementation
    @Override
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerDefaultNetworkCallback(callback, handler);
        final Network network = getActiveNetwork();
        final NetworkCapabilities caps = (network == null) ? null : getNetworkCapabilities(network);
        // With no active network, no capabilities, or capabilities without validation, the
        // callback hears nothing, so the app stays offline.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return;
        }
        // onAvailable comes before onCapabilitiesChanged, the order the callback is told on a
        // device.
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, caps);
    }
}
