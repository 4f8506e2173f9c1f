/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.EntitlementInfo (see Purchases.java): the members the
 * app reads. Only a test builds one (the stand-in's customers have none).
 */
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
    private final String identifier;
    private final boolean active;
    private final boolean willRenew;
    private final String productIdentifier;
    private final String productPlanIdentifier;
    private final Date expirationDate;

    /**
     * The real class also carries store, period type and purchase dates; only these six are kept
     * here.
     */
    public EntitlementInfo(String identifier, boolean active, boolean willRenew, String productIdentifier,
                           String productPlanIdentifier, Date expirationDate) {
        this.identifier = identifier;
        this.active = active;
        this.willRenew = willRenew;
        this.productIdentifier = productIdentifier;
        this.productPlanIdentifier = productPlanIdentifier;
        this.expirationDate = expirationDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isActive() {
        return active;
    }

    public boolean getWillRenew() {
        return willRenew;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public String getProductPlanIdentifier() {
        return productPlanIdentifier;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String toString() {
        return "EntitlementInfo(identifier=" + identifier + ", isActive=" + active + ", productIdentifier=" + productIdentifier + ")";
    }
}
