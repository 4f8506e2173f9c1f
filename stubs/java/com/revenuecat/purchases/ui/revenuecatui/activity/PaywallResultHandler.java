/*
 * Stand-in for RevenueCat UI's com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler
 * (see PaywallActivityLauncher.java): an activity-result callback for a PaywallResult.
 */
package com.revenuecat.purchases.ui.revenuecatui.activity;

import androidx.activity.result.ActivityResultCallback;

public interface PaywallResultHandler extends ActivityResultCallback<PaywallResult> {
}
