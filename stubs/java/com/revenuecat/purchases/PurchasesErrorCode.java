/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesErrorCode (see Purchases.java): the codes the
 * app tests for, plus those the stand-in itself reports.
 */
package com.revenuecat.purchases;

/**
 * The real enum has many more codes, such as StoreProblemError and NetworkError.
 */
public enum PurchasesErrorCode {
    UnknownError("Unknown error."),
    PurchaseCancelledError("Purchase was cancelled."),
    PurchaseNotAllowedError("The device or user is not allowed to make the purchase."),
    InvalidAppUserIdError("The app user id is not valid.");

    private final String description;

    PurchasesErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
