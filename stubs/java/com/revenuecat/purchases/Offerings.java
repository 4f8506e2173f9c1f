/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.Offerings (see Purchases.java). The stand-in always
 * answers with none(): no current offering, no offerings, no placements.
 */
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Offerings {
    private final Offering current;
    private final Map<String, Offering> all;
    private final Map<String, String> placements;   // placement id -> offering id

    public Offerings(Offering current, Map<String, Offering> all, Map<String, String> placements) {
        this.current = current;
        this.all = Collections.unmodifiableMap(all == null ? new LinkedHashMap<>() : new LinkedHashMap<>(all));
        this.placements = placements == null ? Collections.emptyMap() : new LinkedHashMap<>(placements);
    }

    static Offerings none() {
        return new Offerings(null, null, null);
    }

    public Offering getCurrent() {
        return current;
    }

    public Map<String, Offering> getAll() {
        return all;
    }

    public Offering get(String identifier) {
        return all.get(identifier);
    }

    /** The offering a placement names; null when the placement names none. */
    public Offering getCurrentOfferingForPlacement(String placementId) {
        // No fallback here: the real lookup uses the placements' fallback offering when the id is
        // not mapped.
        String offeringId = placements.get(placementId);
        return offeringId == null ? null : all.get(offeringId);
    }
}
