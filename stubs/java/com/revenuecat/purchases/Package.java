/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.Package (see Purchases.java).
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public class Package {
    private final PackageType packageType;
    private final StoreProduct product;

    /**
     * The real constructor also takes an identifier and offering id.
     */
    public Package(PackageType packageType, StoreProduct product) {
        this.packageType = packageType;
        this.product = product;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public StoreProduct getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return "Package(packageType=" + packageType + ", product=" + product + ")";
    }
}
