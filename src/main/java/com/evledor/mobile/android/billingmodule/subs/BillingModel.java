package com.evledor.mobile.android.billingmodule.subs;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Model class for the billing system - holds the data and state
 * information relating to the billing system.
 */
class BillingModel {

    ////////////////////////////////////// 
    // static constants and ivars
    ////////////////////////////////////// 
    @SuppressWarnings("unused")
    static final String TAG = "a";

    ///////////////////////////////////////// 
    // data retrieved from PW server
    // (ie: assigned during loadStoredStatus() )
    ///////////////////////////////////////// 

    private SubscriptionStatus storedStatus;        // Any purchase status stored in the PW data management system

    ///////////////////////////////////////// 
    // data retrieved from the store
    // (ie: assigned during updateFromCustomerInfo() )
    ///////////////////////////////////////// 

    private SubscriptionStatus purchaseStatus = null;   // Any purchase status provided by RevenueCat
    private String entitlementId = null;                // product identifier of the best active entitlement, if there is one
    private EntitlementInfo entitlement = null;         // RevCat Entitlement object of the best active entitlement
    private ArrayList activeSubscriptions = null;       // array of String - all potentially active subscriptions associated with the account


    /**
     * The stored status is loaded up front, so getBestStatus can compare as soon as
     * updateFromCustomerInfo has set a purchase status.
     */
    public BillingModel() {
        loadStoredStatus();
    }

    private void updateEntitlement(String id, EntitlementInfo value) {
        this.entitlementId = id;
        this.entitlement = value;
    }

    /**
     * Merges the given IDs into activeSubscriptions and skips duplicates. Earlier entries stay
     * across calls; only a null set empties the list. Each element is cast to String, so a
     * non-String element throws ClassCastException.
     */
    private void addActiveSubscriptions(Set subs) {

        // Created on first use, so a model that has never been updated reports no active
        // subscriptions.
        if (activeSubscriptions == null) {
            activeSubscriptions = new ArrayList();
        }

        if (subs == null) {
            activeSubscriptions.clear();
            return;
        }

        String sub;
        for (Object ss : subs) {
            sub = (String) ss;
            if (!activeSubscriptions.contains(sub))
                activeSubscriptions.add(sub);
        }
    }

    ///////////////////////////////////////// 
    // accessors
    ///////////////////////////////////////// 


    ///////////////////////////////////////////////////////////////////////
    // Note: getEntitlement returns the RevCat Entitlement object 
    // fetched during the most recent updateFromCustomerInfo()
    ///////////////////////////////////////////////////////////////////////
    public EntitlementInfo getEntitlement() {
        return entitlement;
    }

    public String getEntitlementId() {
        return entitlementId;
    }


    ///////////////////////////////////////// 
    // Note: returns a ForecastProduct only if it is NOT the free tier product
    ///////////////////////////////////////// 
    public ForecastProduct getActiveProduct() {
            // Null until updateFromCustomerInfo latches a paid active entitlement, and null again
            // after an update that finds none.
            EntitlementInfo info = getEntitlement();
            if (info == null) {
                return null;
            }

            String productId = info.getProductIdentifier();
            // The entitlement key and the store product ID together select the ForecastProduct;
            // null means the pair maps to no known product.
            ForecastProduct prod = ForecastProduct.fromEntitlement(info.getIdentifier(), productId);
            if (prod == null
                    || prod.isFree())
                return null;

            return prod;
    }

    /**
     * Null when no entitlement is latched or it has no plan ID; otherwise the plan ID is mapped by
     * PlanDuration.fromPlanIdName.
     */
    public PlanDuration getPlanDuration() {
        PlanDuration planDur;
        String planId;

        planId = getProductPlanId();
        if (planId == null)
            return null;

        planDur = PlanDuration.fromPlanIdName(planId);
        return planDur;
    }

    public String getProductPlanId() {
        if (entitlement == null)
            return null;

        return entitlement.getProductPlanIdentifier();
    }

    /**
     * A product counts as renewing only if all of these hold: the best status exists, its product
     * is paid, that product's entitlement equals getEntitlementId(), and the status recurs.
     */
    public ForecastProduct getRenewingProduct() {
        ForecastProduct prod;

        SubscriptionStatus status = getBestStatus();
        if (status == null)
            return null;

        prod = status.getProduct();
        if (prod == null
                || prod.isFree())
            return null;

        String ent = prod.getEntitlement();
        if (TextUtils.isEmpty(ent))
            return null;

        // getEntitlementId() holds the store product identifier passed to updateEntitlement, not
        // the entitlement map key, so the product's entitlement string must equal that identifier.
        if (!ent.equals(getEntitlementId()))
            return null;

        if (status.isAutoRenewing())
            return prod;

        return null;
    }

    ///////////////////////////////////////////////////////////////
    // getPurchaseStatus returns the "current" state of 
    // purchases for the user's store account, as last
    // updated from customer info.
    // returns null if no current purchase
    ///////////////////////////////////////////////////////////////
    public SubscriptionStatus getPurchaseStatus() {
        return purchaseStatus;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // helpers
    ///////////////////////////////////////////////////////////////////////////////

    public boolean hasEntitlementId() {
        return !TextUtils.isEmpty(getEntitlementId());
    }

    public boolean hasActiveSubscriptions() {
        if (activeSubscriptions == null)
            return false;

        return (activeSubscriptions.size() > 0);
    }

    //-------------------------------------------------------------
    // Indicates whether the current subscription (if there is one)
    // will auto-renew at expiry.
    //-------------------------------------------------------------
    public boolean hasRenewingProduct() {
        return (getRenewingProduct() != null);
    }

    //--------------------------------------------------------------
    // Get whichever of the device Purchase or PW Status is best
    // -- null if either of them is missing
    //--------------------------------------------------------------
    public SubscriptionStatus getBestStatus() {

        // Both sides are required, so this stays null until stored data has loaded and a
        // customer-info update has run.
        if ((storedStatus == null)
                || (purchaseStatus == null))
            return null;

        // The higher product code wins and a tie goes to the store purchase status. For example,
        // codes 2 and 2 return purchaseStatus, while 1 against 3 returns storedStatus.
        if (purchaseStatus.getProduct().getCode()
                >= storedStatus.getProduct().getCode())
            return purchaseStatus;
        else
            return storedStatus;
    }

    /**
     * Replaces any earlier stored status; the result is null when nothing is stored or the fetch
     * fails.
     */
    public void loadStoredStatus() {
        storedStatus = SubscriptionStatus.loadCurrent();
    }

    //------------------------------------------------------------------
    // Updates this model (and the given BillingData, if any) from the
    // RevenueCat customer info.
    //------------------------------------------------------------------
    public void updateFromCustomerInfo(CustomerInfo customerInfo, BillingData data) {
        String logmsg = TAG + ".updateCustInfo -- ";

        // Any exception is logged and ends the update. Fields already set keep their new values,
        // and purchaseStatus keeps its previous value.
        try {
            // Save the management URL for Google Play, DirectAMZ or otherwise
            Uri mgtUri = customerInfo.getManagementURL();
            if (data != null)
                data.setManagementUri(mgtUri);


            // Gather all the product identifiers from the EntitlementInfo objects (whether active or expired)
            if (data != null)
                data.clearPurchasedIdentifiers();

            // Purchased identifiers were cleared above, so they reflect only this customer info.
            // Expired entitlements count too, but null product IDs and unmapped or free products
            // are skipped.
            Map<String, EntitlementInfo> entMap = customerInfo.getEntitlements().getAll();
            for (Map.Entry<String, EntitlementInfo> entry : entMap.entrySet()) {
                String entKey = entry.getKey();
                EntitlementInfo entValue = entry.getValue();

                String productId = entValue.getProductIdentifier();
                if (productId == null) {
                    continue;
                }

                if (data != null) {
                    ForecastProduct prod = ForecastProduct.fromEntitlement(entKey, productId);
                    if (prod == null
                            || prod.isFree())
                        continue;

                    data.addPurchasedIdentifier(productId);
                }
            } // end for(entries)

            // Merged into, not replacing, the IDs from earlier updates.
            addActiveSubscriptions(customerInfo.getActiveSubscriptions());
            boolean hasActiveSubs = hasActiveSubscriptions();

            boolean hasPurchasedIds = (data != null)
                    ? data.hasPurchasedIdentifiers()
                    : false;

            //
            // Now, find the "best" active entitlement
            //
            Map<String, EntitlementInfo> activeEntitlements = customerInfo.getEntitlements().getActive();


            String productId;

            int size = activeEntitlements.size();
            com.evledor.util.RevenueCatHelper.logMessage(Log.INFO, logmsg + "number active entitlements: " + size);

            // Start with "free" and then progressively upgrade the current Purchases object as each is found.
            SubscriptionStatus currPurchases = new SubscriptionStatus(ForecastProduct.FREE, null, false);
            // Cleared before the scan, so a customer with no paid active entitlement ends with no
            // entitlement and a FREE, non-recurring status with no expiry.
            updateEntitlement(null, null);

            for (Map.Entry<String, EntitlementInfo> entry : activeEntitlements.entrySet()) {
                String entKey = entry.getKey();
                EntitlementInfo entVal = entry.getValue();
                if (!entVal.isActive())
                    // Doesn't seem possible as active entitlements should always be active.
                    continue;

                productId = entVal.getProductIdentifier();
                ForecastProduct thisProduct = ForecastProduct.fromEntitlement(entKey, productId);
                if (thisProduct == null
                        || thisProduct.isFree())
                    continue;

                com.evledor.util.RevenueCatHelper.logMessage(Log.INFO, logmsg + "now considering: " + productId);

                // The comparison is strict, so among products with equal codes the first one in
                // map iteration order is kept.
                if (thisProduct.getCode() > currPurchases.getProduct().getCode()) {
                    // Found a better one!
                    Date expiry = entVal.getExpirationDate();
                    boolean recurring = entVal.getWillRenew();

                    // latch it!
                    currPurchases = new SubscriptionStatus(thisProduct, expiry, recurring);
                    com.evledor.util.RevenueCatHelper.logMessage(Log.INFO, logmsg + "purchase upgraded to: " + currPurchases.toString());

                    // Records the store product identifier, not entKey, as the entitlement ID.
                    updateEntitlement(productId, entVal);
                }

            } // end for(active entitlements)

            // Reached only when the whole scan completes without an exception.
            purchaseStatus = currPurchases;
        } catch (Exception ex) {
            String msg = TextUtils.isEmpty(ex.getMessage())
                    ? "-unknown-message-"
                    : ex.getMessage();

            com.evledor.util.RevenueCatHelper.logMessage(Log.ERROR, logmsg + "problem: " + msg);
        }

        CLogger.log(TAG, Log.ERROR, logmsg + "BillingModel updated");

    } // end updateFromCustomerInfo() 

} // end class BillingModel
