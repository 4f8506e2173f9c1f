/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.CustomerInfo (see Purchases.java): only the members the
 * app reads. The stand-in answers with unpaid() (nothing bought, nothing active); a test may build a paid one
 * with the public constructor and hand it to Purchases.setTestCustomerInfo.
 */
package com.revenuecat.purchases;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomerInfo {
    private final EntitlementInfos entitlements;
    private final Set<String> activeSubscriptions;
    private final Set<String> allPurchasedProductIds;
    private final Uri managementURL;

    /**
     * The real constructor also takes expiration and purchase dates per product, the request date
     * and more; this one keeps only what the app reads.
     */
    public CustomerInfo(Map<String, EntitlementInfo> entitlements, Set<String> activeSubscriptions,
                        Set<String> allPurchasedProductIds, Uri managementURL) {
        this.entitlements = new EntitlementInfos(entitlements == null ? new HashMap<>() : entitlements);
        this.activeSubscriptions = Collections.unmodifiableSet(activeSubscriptions == null ? new HashSet<>() : new HashSet<>(activeSubscriptions));
        this.allPurchasedProductIds = Collections.unmodifiableSet(allPurchasedProductIds == null ? new HashSet<>() : new HashSet<>(allPurchasedProductIds));
        this.managementURL = managementURL;
    }

    /** A customer with no purchases and no entitlements. */
    static CustomerInfo unpaid() {
        return new CustomerInfo(null, null, null, null);
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public Set<String> getActiveSubscriptions() {
        return activeSubscriptions;
    }

    public Set<String> getAllPurchasedProductIds() {
        return allPurchasedProductIds;
    }

    /** Null when nothing was bought through a store. */
    public Uri getManagementURL() {
        return managementURL;
    }

    @Override
    public String toString() {
        return "CustomerInfo(activeSubscriptions=" + activeSubscriptions + ", entitlements=" + entitlements.getAll().keySet() + ")";
    }
}
