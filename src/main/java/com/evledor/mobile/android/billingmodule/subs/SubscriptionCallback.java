/*
 * Callback contract for RevenueCat results: separate methods receive customer info, a single
 * offering or all offerings, updated offerings and completed purchases. Each kind of failure
 * (customer info, products, purchase, restore, subscription) has its own error method.
 */
package com.evledor.mobile.android.billingmodule.subs;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface SubscriptionCallback {
   void onCustomerInfoError(PurchasesError error);
   void onCustomerInfoReceived(CustomerInfo customerInfo);
   void onOfferingReceived(Offering offering);
   void onOfferingsReceived(Offerings offerings);
   void onProductsError(PurchasesError error);
   void onPurchaseCompleted(CustomerInfo customerInfo);
   void onPurchaseError(PurchasesError error);
   void onOfferingsUpdated(Offerings offerings);
   void onRestoreError(PurchasesError error);
   void onSubscriptionError(PurchasesError error);
}
