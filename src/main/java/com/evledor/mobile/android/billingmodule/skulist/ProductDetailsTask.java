/*
 * Carries one billing result and product list to the main thread. It passes them, with the
 * listener's captured row list, type and completion task, to
 * AcquireFragment.handleProductDetailsResponse.
 */
package com.evledor.mobile.android.billingmodule.skulist;

import com.android.billingclient.api.BillingResult;

import java.util.List;

class ProductDetailsTask implements Runnable {
    final ProductDetailsListener listener;
    final BillingResult response;
    final List products;

    ProductDetailsTask(ProductDetailsListener l, BillingResult billingResult, List prodDetailList) {
        listener = l;
        response = billingResult;
        products = prodDetailList;
    }

    @Override
    public void run() {
        listener.fragment.handleProductDetailsResponse(listener.rows,
                listener.billingType, response, products, listener.onComplete);
    }
}
