/*
 * Stand-in for the AppsFlyer purchase connector's com.appsflyer.api.PurchaseClient (it reports
 * store purchases to AppsFlyer). Only the members the app calls: the Builder with its switches,
 * and start/stop of observing transactions. With no network nothing is reported, so the switches
 * and the observing calls have nothing to act on.
 */
package com.appsflyer.api;

import android.content.Context;

public class PurchaseClient {

    private PurchaseClient() {
    }

    /**
     * Empty body: the connector would watch Google Play Billing and report each purchase, while
     * here no purchase is ever seen.
     */
    public void startObservingTransactions() {
    }

    public void stopObservingTransactions() {
    }

    public static class Builder {
        public Builder(Context context, Store store) {
            if (context == null || store == null) {
                throw new IllegalArgumentException("context and store are required");
            }
        }

        public Builder logSubscriptions(boolean value) {
            return this;
        }

        public Builder autoLogInApps(boolean value) {
            return this;
        }

        public Builder setSandbox(boolean value) {
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient();
        }
    }
}
