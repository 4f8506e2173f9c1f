/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesConfiguration (see Purchases.java): only the
 * builder members the app calls. The stand-in talks to no service, so the context and API key are taken
 * but not used; only the app user id matters.
 */
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    private final String appUserID;

    PurchasesConfiguration(Builder builder) {
        appUserID = builder.appUserID;
    }

    String getAppUserID() {
        return appUserID;
    }

    public static class Builder {
        private String appUserID;

        public Builder(Context context, String apiKey) {
            // no service to reach with them
        }

        public Builder appUserID(String appUserID) {
            this.appUserID = appUserID;
            return this;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
