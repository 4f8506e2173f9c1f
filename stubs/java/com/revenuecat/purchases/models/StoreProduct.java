/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.models.StoreProduct (see ../Purchases.java): the app
 * only reads the price.
 */
package com.revenuecat.purchases.models;

/**
 * The real interface also has id, title, period and more.
 */
public interface StoreProduct {
    Price getPrice();
}
