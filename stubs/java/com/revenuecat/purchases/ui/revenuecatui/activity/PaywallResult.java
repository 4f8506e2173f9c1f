/*
 * Stand-in for RevenueCat UI's com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult (see
 * PaywallActivityLauncher.java): how a paywall ended.
 */
package com.revenuecat.purchases.ui.revenuecatui.activity;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public abstract class PaywallResult {
    private PaywallResult() {
    }

    /** The user closed the paywall. */
    public static final class Cancelled extends PaywallResult {
        /**
         * No instance can be made here, as the constructor is private and there is no INSTANCE; in
         * RevenueCat UI, Cancelled is a Kotlin object, reached from Java as
         * PaywallResult.Cancelled.INSTANCE.
         */
        private Cancelled() {
        }

        @Override
        public String toString() {
            return "Cancelled";
        }
    }

    /** The paywall failed. */
    public static final class Error extends PaywallResult {
        private final PurchasesError error;

        public Error(PurchasesError error) {
            this.error = error;
        }

        @Override
        public String toString() {
            return "Error(error=" + error + ")";
        }
    }

    /** Something was bought; the stand-in never answers this. */
    public static final class Purchased extends PaywallResult {
        private final CustomerInfo customerInfo;

        public Purchased(CustomerInfo customerInfo) {
            this.customerInfo = customerInfo;
        }

        @Override
        public String toString() {
            return "Purchased(customerInfo=" + customerInfo + ")";
        }
    }

    /** Earlier purchases were restored; the stand-in never answers this. */
    public static final class Restored extends PaywallResult {
        private final CustomerInfo customerInfo;

        public Restored(CustomerInfo customerInfo) {
            this.customerInfo = customerInfo;
        }

        @Override
        public String toString() {
            return "Restored(customerInfo=" + customerInfo + ")";
        }
    }
}
