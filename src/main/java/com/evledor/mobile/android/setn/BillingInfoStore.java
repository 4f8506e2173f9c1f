/*
 * Process-wide singleton, created eagerly when the class loads, that records the order id of the
 * current store purchase; each setOrderId overwrites the previous value and logs it.
 */
package com.evledor.mobile.android.setn;

import com.evledor.mobile.android.util.CLogger;

/**
 * Holds the order id of the store purchase in hand.
 */
public class BillingInfoStore {
    private static final String TAG = "BillingInfo";
    private static final BillingInfoStore instance = new BillingInfoStore();

    /**
     * Volatile, so a value set on one thread is visible to others without locking.
     */
    private volatile String orderId;

    private BillingInfoStore() {
    }

    public static BillingInfoStore getInstance() {
        return instance;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
        CLogger.debugTagged(TAG, "setOrderId(" + orderId + ")");
    }
}
