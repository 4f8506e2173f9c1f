/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.models.Price (see ../Purchases.java): the app only
 * shows the formatted price.
 */
package com.revenuecat.purchases.models;

public class Price {
    private final String formatted;

    /**
     * The real Price also holds amountMicros and currencyCode.
     */
    public Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }
}
