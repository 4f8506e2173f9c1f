/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.interfaces.SyncAttributesAndOfferingsCallback (see ../Purchases.java).
 */
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface SyncAttributesAndOfferingsCallback {
    void onSuccess(Offerings offerings);

    void onError(PurchasesError error);
}
