/*
 * Stand-in for RevenueCat UI's com.revenuecat.purchases.ui.revenuecatui.fonts.ParcelizableFontProvider (see
 * ../activity/PaywallActivityLauncher.java). The app passes none (null); the stand-in shows no paywall.
 */
package com.revenuecat.purchases.ui.revenuecatui.fonts;

public interface ParcelizableFontProvider {
}
