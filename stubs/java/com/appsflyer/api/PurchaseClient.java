/*
 * Stand-in for the AppsFlyer purchase connector's com.appsflyer.api.PurchaseClient (it reports
 * store purchases to AppsFlyer). Only the members the app calls: the Builder with its switches,
 * and start/stop of observing transactions. With no network nothing is reported; the client only
 * keeps its settings and whether it is observing.
 */
package com.appsflyer.api;

import android.content.Context;

public class PurchaseClient {

    private final Store store;
    private final boolean logSubscriptions;
    private final boolean autoLogInApps;
    private final boolean sandbox;
    private volatile boolean observing;

    private PurchaseClient(Builder builder) {
        this.store = builder.store;
        this.logSubscriptions = builder.logSubscriptions;
        this.autoLogInApps = builder.autoLogInApps;
        this.sandbox = builder.sandbox;
    }

    public void startObservingTransactions() {
        observing = true;
    }

    public void stopObservingTransactions() {
        observing = false;
    }

    public static class Builder {
        private final Store store;
        private boolean logSubscriptions;
        private boolean autoLogInApps;
        private boolean sandbox;

        public Builder(Context context, Store store) {
            if (context == null || store == null) {
                throw new IllegalArgumentException("context and store are required");
            }
            this.store = store;
        }

        public Builder logSubscriptions(boolean value) {
            logSubscriptions = value;
            return this;
        }

        public Builder autoLogInApps(boolean value) {
            autoLogInApps = value;
            return this;
        }

        public Builder setSandbox(boolean value) {
            sandbox = value;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
