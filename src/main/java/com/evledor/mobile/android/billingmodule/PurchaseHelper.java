/*
 * Turns the store's answers from BillingManager into product catalogue entries and redraws
 * GoogleBillingActivity after each one. The activity passes the listener from getPurchaseListener
 * to its BillingManager. The catalogue singleton is the state shared with the feature checks,
 * which look up product ids by their position in PRODUCT_IDS.
 */
package com.evledor.mobile.android.billingmodule;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evledor.mobile.android.bill.ProductCatalogue;
import com.evledor.mobile.android.billingmodule.billing.BillingManager;
import com.evledor.mobile.android.util.CLogger;

import java.util.List;

import purchase.PurchaseInfo;

/**
 * The purchases side of GoogleBillingActivity: records the store's purchases in the product
 * catalogue and refreshes the screen. Feature n is active when the user owns the n-th product the
 * screen lists (BillingManager.PRODUCT_IDS).
 */
class PurchaseHelper {
    private static final String TAG = "PurchaseHelper";

    private final GoogleBillingActivity activity;

    private final BillingManager.UpdateListener purchaseListener = new BillingManager.UpdateListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
            // A failed query or connection, or an OK answer with a null list, leaves the catalogue
            // untouched and is only logged.
            if (BillingResponseCode.OK == billingResult.getResponseCode() && purchases != null) {
                ProductCatalogue catalogue = ProductCatalogue.getInstance();
                // The reset runs once for each successful answer, before any purchase in that
                // answer is recorded.
                catalogue.resetPurchases();
                for (Object item : purchases) {
                    Purchase purchase = (Purchase) item;
                    int state = purchase.getPurchaseState();
                    // The first flag is true when the store gave an order id, and the second when
                    // the state is PURCHASED. The sku is the purchase's first product, or null
                    // when it names none.
                    PurchaseInfo info = new PurchaseInfo(purchase.getOrderId() != null,
                            Purchase.PurchaseState.PURCHASED == state, false, true, false, BillingManager.getSku(purchase));
                    // Any state other than PURCHASED or PENDING, such as UNSPECIFIED_STATE, is not
                    // recorded.
                    if (Purchase.PurchaseState.PURCHASED == state) {
                        catalogue.onPurchaseCompleted(info);
                    } else if (Purchase.PurchaseState.PENDING == state) {
                        catalogue.onPurchasePending(info);
                    }
                }
            } else {
                CLogger.log(TAG, Log.WARN, "onPurchasesUpdated -- billing response: " + billingResult.getResponseCode());
            }
            // This runs on the failure path too, so the screen redraws after every answer,
            // including a failed connection that comes with null purchases.
            activity.refreshGui();
        }

        @Override
        public void onAcquireRequested() {
            // Called once the store connection is ready, so the product list fragment can be
            // attached and queried.
            activity.attachAcquireFragment();
        }

        @Override
        public void onConsumeFinished(String token, BillingResult billingResult) {
            activity.refreshGui();
        }
    };

    PurchaseHelper(GoogleBillingActivity activity) {
        this.activity = activity;
    }

    BillingManager.UpdateListener getPurchaseListener() {
        return purchaseListener;
    }

    /**
     * The index must be 0 to 4. For example, index 2 looks up "managed.basic_12", and a larger
     * index makes List.get throw IndexOutOfBoundsException.
     */
    private boolean ownsProduct(int index) {
        return ProductCatalogue.getInstance().isOwned(BillingManager.PRODUCT_IDS.get(index));
    }

    boolean isFirstFeatureActive() { return ownsProduct(0); }

    boolean isSecondFeatureActive() { return ownsProduct(1); }

    boolean isThirdFeatureActive() { return ownsProduct(2); }

    boolean isFourthFeatureActive() { return ownsProduct(3); }

    boolean isFifthFeatureActive() { return ownsProduct(4); }
}
