/*
 * Decides which subscription offers may open, starts the matching trial screens, and turns
 * RevenueCat's active forecast subscription into a "tier_id" string. Eligibility comes from the
 * user-account and RevenueCat helpers. Each launch is left to the screen class, which makes its
 * own final check. refreshState clears the cached store state so that the next checks ask
 * RevenueCat again.
 */
package com.evledor.util;

import android.text.TextUtils;

import com.evledor.mobile.android.AppClient;

import com.evledor.mobile.android.billingmodule.subs.AddLocnSubscriptionActivity;
import com.evledor.mobile.android.billingmodule.subs.ForecastProduct;
import com.evledor.mobile.android.billingmodule.subs.OnOpenTrialSubscriptionActivity;
import com.evledor.mobile.android.billingmodule.subs.TrialSubscriptionActivity;

/**
 * Which billing offers the user may be shown, and the store subscription the user holds. The
 * offers open their trial screens; the purchase itself is always made in the store.
 */
public class BillingConfig {

    /**
     * The trial paywall, for a free user who never had a forecast subscription, or when forced.
     * The trial screen itself still opens only for a free (or unknown) product.
     *
     * @return true if the trial was allowed (and so requested)
     */
    public static boolean isTrialAllowed(boolean force) {
        // Forcing skips both the account and the eligibility checks. Either way, an allowed result
        // also starts the trial screen as a side effect, so this is not a pure query.
        final boolean allowed = force || (UserAccountHelper.isFreeAccount() && RevenueCatHelper.isTrialEligible());
        if (allowed) {
            TrialSubscriptionActivity.startTrialIfFree();
        }
        return allowed;
    }

    /**
     * The trial offered on opening the app, for a free, trial-eligible user, or when forced.
     */
    public static boolean isOpenTrialAllowed(boolean force) {
        // The eligibility check and the launch both happen inside the screen class, and its answer
        // is returned as it is.
        return OnOpenTrialSubscriptionActivity.launchIfEligible(force);
    }

    /**
     * The trial offered when a location is added, for a user with no paid tier, or when forced.
     */
    public static boolean isAddLocnSubscriptionAllowed(boolean force) {
        // Like the open-app trial, this hands forcing and the eligibility check to the screen
        // class and returns its result.
        return AddLocnSubscriptionActivity.launchIfEligible(force);
    }

    /**
     * The forecast subscription RevenueCat reports active, as "tier_subscriptionId" (e.g.
     * "standard_pw_standard_subscription:monthly"); null when there is none.
     */
    public static String getActiveSubscriptionId() {
        final String subscription = RevenueCatHelper.getActiveForecastSubscription();
        if (TextUtils.isEmpty(subscription)) {
            return null;
        }

        // "pw_<tier>_subscription[:plan]"
        final String[] parts = subscription.split("_");
        // An id with no underscore has no tier part, so it is treated as no subscription.
        if (parts.length < 2) {
            return null;
        }
        final ForecastProduct product = ForecastProduct.fromProductName(parts[1]);
        // A tier that maps to the free product counts as no paid subscription, so this returns
        // null.
        if (product.isFree()) {
            return null;
        }
        // The lowercased tier is prefixed to the full id. "pw_standard_subscription:monthly"
        // becomes "standard_pw_standard_subscription:monthly".
        return parts[1].toLowerCase() + "_" + subscription;
    }

    /**
     * Drops what is known of the store state and asks RevenueCat again for the subscription state
     * and the trial eligibility.
     */
    public void refreshState() {
        // The helper and its cache are reset before offerings are refreshed, so the refresh cannot
        // be served from old state.
        RevenueCatHelper.resetHelper();
        RevenueCatHelper.invalidateCache();
        AppClient.refreshUserOfferings();
    }
}
