/*
 * Builds the intents that open the subscription screens and launches them. startBilling goes
 * through the caller's ActivityResultLauncher so the caller receives the result.
 * createBillingIntent only returns an intent for the caller to start. Both build from the
 * application context and return false or null when it is missing. Launch errors are logged and
 * reported as false, not thrown.
 */
package com.evledor.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.billingmodule.subs.GoogleSubscriptionBillingActivity;
import com.evledor.mobile.android.billingmodule.subs.RecommendedSubscriptionActivity;
import com.evledor.mobile.android.billingmodule.subs.UpgradeSubscriptionActivity;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.util.CLogger;

/**
 * Starts the billing screens. Each screen does its own purchase and subscription checks; this class
 * only builds the intents that open them.
 */
public abstract class BillingHelper {
    private static final String TAG = "BillingHlpr";

    /**
     * Which billing screen to open.
     */
    public enum BillingMode {
        /** The billing screen: subscribe, or manage the current subscription. */
        NATIVE,
        /** The upgrade offer for a given product. */
        UPGRADE_2
    }

    /**
     * Opens the billing screen for the mode through the caller's launcher, so the caller hears the
     * result. The product is the selection to offer (e.g. "basic"); null for none.
     *
     * @return true if the screen was launched
     */
    public static boolean startBilling(ActivityResultLauncher<Intent> launcher, String product, BillingMode mode) {
        // The launcher is checked first, so a null launcher fails without touching the app
        // context.
        if (launcher == null) {
            CLogger.log(TAG, Log.ERROR, "BillingHlpr.startBilling -- launcher was null");
            return false;
        }

        // The application context is used because these intents carry only a target class and
        // extras.
        final Context context = EvleDorApp.getAppContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, "BillingHlpr.startBilling -- no app context");
            return false;
        }

        final Intent intent;
        // Only UPGRADE_2 picks the recommended screen. NATIVE, and also a null mode, open the main
        // billing screen.
        if (BillingMode.UPGRADE_2 == mode) {
            intent = new Intent(context, RecommendedSubscriptionActivity.class);
        }
        else {
            intent = new Intent(context, GoogleSubscriptionBillingActivity.class);
        }
        // A null or empty product adds no extra, so the screen shows its default selection.
        if (!TextUtils.isEmpty(product)) {
            intent.putExtra(Consts.BILLING_SELECTION, product);
        }

        // A failed launch, for example from an unregistered launcher, is logged and reported as
        // false.
        try {
            launcher.launch(intent);
            return true;
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "BillingHlpr.startBilling -- problem: ", e);
        }
        return false;
    }

    /**
     * The intent for the upgrade screen that offers the product a feature needs and names the
     * feature. Null when it cannot be built (no app context).
     */
    public static Intent createBillingIntent(String productSKU, String featureName) {
        // Unlike startBilling, this only builds the intent. Starting it is up to the caller.
        final Context context = EvleDorApp.getAppContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, "BillingHlpr.createBillingIntent -- no app context");
            return null;
        }

        final Intent intent = new Intent(context, UpgradeSubscriptionActivity.class);
        // Both extras are added even when null, so the upgrade screen must allow for a missing
        // product or feature name.
        intent.putExtra(Consts.BILLING_SELECTION, productSKU);
        intent.putExtra(Consts.BILLING_FEATURENAME, featureName);
        return intent;
    }
}
