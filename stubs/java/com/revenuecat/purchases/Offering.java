/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.Offering (see Purchases.java): the members the app
 * reads. The stand-in itself has no offerings; only a test builds one.
 */
package com.revenuecat.purchases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Offering {
    private final String identifier;
    private final List<Package> availablePackages;

    /**
     * The real constructor also takes a server description and metadata.
     */
    public Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = Collections.unmodifiableList(availablePackages == null ? new ArrayList<>() : new ArrayList<>(availablePackages));
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }

    public Package getMonthly() {
        return findPackage(PackageType.MONTHLY);
    }

    public Package getAnnual() {
        return findPackage(PackageType.ANNUAL);
    }

    private Package findPackage(PackageType type) {
        for (Package pack : availablePackages) {
            if (pack != null && pack.getPackageType() == type) {
                return pack;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Offering(identifier=" + identifier + ", availablePackages=" + availablePackages + ")";
    }
}
