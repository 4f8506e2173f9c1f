/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.PurchaseParams (see Purchases.java): only the builder
 * members the app calls for a subscription change. The stand-in refuses every purchase, so the
 * parameters are taken but not read.
 */
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.GoogleStoreProduct;

public class PurchaseParams {
    PurchaseParams() {
    }

    public static class Builder {
        /**
         * These builder arguments are dropped here; the real builder keeps them for the purchase.
         */
        public Builder(Activity activity, GoogleStoreProduct product) {
            // nothing can be bought; see Purchases.purchase
        }

        public Builder oldProductId(String oldProductId) {
            return this;
        }

        public Builder googleReplacementMode(GoogleReplacementMode mode) {
            return this;
        }

        public PurchaseParams build() {
            return new PurchaseParams();
        }
    }
}
