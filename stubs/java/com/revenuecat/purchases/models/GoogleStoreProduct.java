/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.models.GoogleStoreProduct (see ../Purchases.java): a
 * Play Store product as a store product; the app casts to it and hands it back for a plan change.
 */
package com.revenuecat.purchases.models;

public class GoogleStoreProduct implements StoreProduct {
    /**
     * No getter here, unlike the real productId.
     */
    private final String productId;
    private final Price price;

    public GoogleStoreProduct(String productId, Price price) {
        this.productId = productId;
        this.price = price;
    }

    @Override
    public Price getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "GoogleStoreProduct(productId=" + productId + ")";
    }
}
