/*
 * Stand-in for the AppsFlyer Android SDK's com.appsflyer.AppsFlyerLib (install attribution and
 * in-app event logging). It answers as an SDK that is not configured and has no network: nothing
 * leaves the machine. init() only records the dev key; start() and logEvent() report failure to
 * their listener (a missing or placeholder dev key, or no network); the privacy switches and the
 * customer id have nothing to act on. Written from the app's calls (Tracking, AppsFlyerHelper),
 * not from the vendor's code.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;

public class AppsFlyerLib {

    /** Error code reported when no usable dev key was given. */
    private static final int ERROR_NO_DEV_KEY = 1;
    /** Error code reported for any request: this stand-in has no network. */
    private static final int ERROR_OFFLINE = 2;

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private volatile String devKey;

    protected AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionDataListener, Context context) {
        this.devKey = key;
        return this;
    }

    public void start(Context context, String key, AppsFlyerRequestListener listener) {
        if (key != null && !key.isEmpty()) {
            devKey = key;
        }

        if (listener == null) {
            return;
        }
        if (!isDevKeyUsable(devKey)) {
            listener.onError(ERROR_NO_DEV_KEY, "AppsFlyer dev key is missing");
        }
        else {
            listener.onError(ERROR_OFFLINE, "AppsFlyer is not reachable (offline)");
        }
    }

    /**
     * The SDK reports onSuccess once an event is sent; here every event gets onError, whatever its
     * name or values.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        if (listener != null) {
            listener.onError(ERROR_OFFLINE, "event not sent (SDK not started; offline): " + eventName);
        }
    }

    public void anonymizeUser(boolean shouldAnonymize) {
    }

    public void setCollectAndroidID(boolean isCollect) {
    }

    public void setCollectIMEI(boolean isCollect) {
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
    }

    private static boolean isDevKeyUsable(String key) {
        return key != null && !key.isEmpty() && !key.startsWith("YOUR_");
    }
}
