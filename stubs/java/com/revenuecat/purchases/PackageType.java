/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.PackageType (see Purchases.java): the package lengths
 * the app maps to its plan durations.
 */
package com.revenuecat.purchases;

/**
 * The real enum also has WEEKLY, LIFETIME and others.
 */
public enum PackageType {
    MONTHLY,
    THREE_MONTH,
    ANNUAL
}
