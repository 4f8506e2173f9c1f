/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.models.StoreTransaction (see ../Purchases.java). The
 * app only receives it in PurchaseCallback.onCompleted, which the stand-in never calls (nothing can be
 * bought), so it carries nothing.
 */
package com.revenuecat.purchases.models;

/**
 * Empty here; the real class holds order and product ids.
 */
public class StoreTransaction {
}
