/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.Purchases (the RevenueCat Android SDK, which this
 * build cannot use). Not the vendor's code: it holds only the members the app calls, written from its
 * callers (com.evledor.util.RevenueCatHelper). No billing service is behind it and it sends nothing
 * anywhere. It answers as for an unpaid customer: no purchases, no entitlements, no offerings. A purchase
 * fails at once through its callback. Only a test's own call to setTestCustomerInfo may make it report a
 * paid customer; a test may also give it offerings to show (setTestOfferings), which still sell nothing.
 */
package com.revenuecat.purchases;

import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncAttributesAndOfferingsCallback;

public final class Purchases {
    private static volatile Purchases sharedInstance;
    /** Set only by a test (setTestCustomerInfo); null means the unpaid customer. */
    private static volatile CustomerInfo testCustomerInfo;
    /** Set only by a test (setTestOfferings); null means no offerings. */
    private static volatile Offerings testOfferings;

    private volatile String appUserID;

    private Purchases(PurchasesConfiguration configuration) {
        appUserID = configuration.getAppUserID();
    }

    /** Makes the shared instance; an id-less configuration gives an anonymous user. */
    public static synchronized Purchases configure(PurchasesConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration is null");
        }
        sharedInstance = new Purchases(configuration);
        return sharedInstance;
    }

    /** Throws until configure has run, as the SDK does. */
    public static Purchases getSharedInstance() {
        Purchases instance = sharedInstance;
        if (instance == null) {
            throw new IllegalStateException("Purchases has not been configured; call Purchases.configure first");
        }
        return instance;
    }

    /**
     * Does nothing here; the real SDK uses the level for its own log output.
     */
    public static void setLogLevel(LogLevel level) {
    }

    /** Test hook: the customer every later call reports; null returns to the unpaid customer. */
    public static void setTestCustomerInfo(CustomerInfo customerInfo) {
        testCustomerInfo = customerInfo;
    }

    /**
     * Test hook: the offerings (the store's catalogue) every later call reports; null returns to none.
     * Offerings make nobody paid: a purchase and the paywall still fail.
     */
    public static void setTestOfferings(Offerings offerings) {
        testOfferings = offerings;
    }

    private static Offerings currentOfferings() {
        Offerings offerings = testOfferings;
        return offerings != null ? offerings : Offerings.none();
    }

    private static CustomerInfo currentCustomerInfo() {
        CustomerInfo info = testCustomerInfo;
        return info != null ? info : CustomerInfo.unpaid();
    }

    public boolean isAnonymous() {
        return appUserID == null || appUserID.length() == 0;
    }

    public String getAppUserID() {
        // Null for an anonymous user here; the real SDK gives an anonymous user a generated id
        // instead.
        return appUserID;
    }

    /** Switches to the given user and answers with that user's (unpaid) customer info. */
    public void logIn(String newAppUserID, LogInCallback callback) {
        if (newAppUserID == null || newAppUserID.trim().length() == 0) {
            callback.onError(new PurchasesError(PurchasesErrorCode.InvalidAppUserIdError, "app user id is empty"));
            return;
        }
        // True whenever the id changes here; the real SDK sets created only when its backend made
        // a new user.
        boolean created = !newAppUserID.equals(appUserID);
        appUserID = newAppUserID;
        // Runs synchronously on the caller's thread, as do all callbacks here; the SDK answers
        // later on the main thread.
        callback.onReceived(currentCustomerInfo(), created);
    }

    public void logOut() {
        appUserID = null;
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(currentCustomerInfo());
    }

    /** No offerings are available from the stand-in unless a test set some. */
    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onReceived(currentOfferings());
    }

    public void setEmail(String email) {
        // no service to send it to
    }

    public void syncAttributesAndOfferingsIfNeeded(SyncAttributesAndOfferingsCallback callback) {
        callback.onSuccess(currentOfferings());
    }

    public void invalidateCustomerInfoCache() {
        // nothing is cached by the stand-in
    }

    /** Nothing can be bought: the purchase fails at once through the callback. */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        callback.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                "purchases are not available in this build"), false);
    }
}
