/*
 * Stand-in for RevenueCat's paywall UI launcher, com.revenuecat.purchases.ui.revenuecatui.activity.
 * PaywallActivityLauncher (RevenueCat UI library, which this build cannot use). Not the vendor's code: only
 * the members the app calls. No paywall can be shown here, so every launch fails at once: the display
 * callback hears "not displayed" and the result handler receives PaywallResult.Error, both posted to the
 * main thread as the real results would arrive.
 */
package com.revenuecat.purchases.ui.revenuecatui.activity;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.ui.revenuecatui.fonts.ParcelizableFontProvider;

public class PaywallActivityLauncher {
    private final PaywallResultHandler resultHandler;

    public PaywallActivityLauncher(ComponentActivity activity, PaywallResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void launchIfNeeded(String requiredEntitlementIdentifier, Offering offering,
                               ParcelizableFontProvider fontProvider, boolean shouldDisplayDismissButton,
                               boolean edgeToEdge, PaywallDisplayCallback paywallDisplayCallback) {
        final PurchasesError error = new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                "the paywall is not available in this build");
        // Every call fails here without checking the entitlement; the real launcher shows the
        // paywall when the entitlement is missing and reports true to the display callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paywallDisplayCallback != null) {
                paywallDisplayCallback.onPaywallDisplayResult(false);
            }
            if (resultHandler != null) {
                resultHandler.onActivityResult(new PaywallResult.Error(error));
            }
        });
    }
}
