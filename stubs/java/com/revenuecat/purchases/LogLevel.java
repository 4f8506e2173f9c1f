/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.LogLevel (see Purchases.java).
 */
package com.revenuecat.purchases;

public enum LogLevel {
    /**
     * The real enum also has VERBOSE, INFO, WARN and ERROR.
     */
    DEBUG
}
