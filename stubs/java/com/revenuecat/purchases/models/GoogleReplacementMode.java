/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.models.GoogleReplacementMode (see ../Purchases.java):
 * the two ways the app replaces a subscription.
 */
package com.revenuecat.purchases.models;

/**
 * The real enum also has WITH_TIME_PRORATION, DEFERRED and others.
 */
public enum GoogleReplacementMode {
    CHARGE_PRORATED_PRICE,
    CHARGE_FULL_PRICE
}
