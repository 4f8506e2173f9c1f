/*
 * Receives the product-details callback, which may arrive off the main thread, and posts a
 * ProductDetailsTask to the main looper. AcquireFragment then handles the response there, using
 * the row list, item type and completion task captured when the query started.
 */
package com.evledor.mobile.android.billingmodule.skulist;

import android.os.Handler;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.evledor.mobile.android.util.CLogger;

import java.util.List;

// receives the product details and hands them to the fragment on the main thread.

class ProductDetailsListener implements ProductDetailsResponseListener {
    final AcquireFragment fragment;
    final List rows;
    final String billingType;
    final Runnable onComplete;

    ProductDetailsListener(AcquireFragment f, List inList, String type, Runnable completeTask) {
        fragment = f;
        rows = inList;
        billingType = type;
        onComplete = completeTask;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List list) {
        // execute on the main thread
        Handler uiHandler = fragment.getHandler();

        // Without a handler the response is dropped and the fragment keeps its wait view.
        if(uiHandler == null) {
            CLogger.log("AF", 6, "AF.addProductRows -- onProductDetailsResponse -- handler was null");
            return;
        }

        uiHandler.post(new ProductDetailsTask(this, billingResult, list));
    }
}
