/*
 * Stand-in for RevenueCat UI's com.revenuecat.purchases.ui.revenuecatui.activity.PaywallDisplayCallback
 * (see PaywallActivityLauncher.java).
 */
package com.revenuecat.purchases.ui.revenuecatui.activity;

public interface PaywallDisplayCallback {
    void onPaywallDisplayResult(boolean wasDisplayed);
}
