/*
 * Stand-in for the AppsFlyer Android SDK's com.appsflyer.AppsFlyerConversionListener, the
 * attribution-data listener type taken by AppsFlyerLib.init(). The app passes none (null), so the
 * stand-in declares no callbacks.
 */
package com.appsflyer;

/**
 * No callbacks here, unlike the SDK's interface, which declares conversion and attribution
 * callbacks.
 */
public interface AppsFlyerConversionListener {
}
