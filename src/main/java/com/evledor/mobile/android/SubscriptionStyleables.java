/*
 * Lists the attribute ids each billing button hands to obtainStyledAttributes. A button reads each
 * value back by its position in the array, so moving an entry changes which attribute every index
 * returns.
 */
package com.evledor.mobile.android;

/**
 * Attribute sets of the billing buttons, for obtainStyledAttributes. The indices the buttons read
 * are the positions here; the ids ascend in this order (see res/values/billing_attrs.xml).
 */
public final class SubscriptionStyleables {
    /** SubscriptionButton: 0 annual price, 1 title, 2 monthly price. */
    public static final int[] SUBSCRIPTION_BUTTON = {
            R.attr.annualPrice,
            R.attr.buttonTitle,
            R.attr.monthlyPrice
    };

    /** UpgradeSubscriptionButton: 0 title, 1 monthly price, 2 upgrade message. */
    public static final int[] UPGRADE_SUBSCRIPTION_BUTTON = {
            R.attr.buttonTitle,
            R.attr.monthlyPrice,
            R.attr.upgradeMessage
    };

    /**
     * Only the static arrays are used, so no instance is ever made.
     */
    private SubscriptionStyleables() {
    }
}
