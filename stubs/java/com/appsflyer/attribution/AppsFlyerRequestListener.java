/*
 * Stand-in for the AppsFlyer Android SDK's com.appsflyer.attribution.AppsFlyerRequestListener: the
 * result callback of AppsFlyerLib.start() and logEvent(), with the two members the app implements.
 */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorDesc);
}
