package com.evledor.mobile.android.billingmodule.subs;

import android.net.Uri;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.models.GoogleStoreProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Holds various data relating to the billing system.
 */
class BillingData {

    //////////////////////////////////////////////////////////////
    // static constants and ivars
    //////////////////////////////////////////////////////////////
    private final String    tag;               	// the class name - for logging.
    
    // points to all the query results from offerings lookups
    private HashMap offeringsByProduct; // [ForecastProduct] -> RC Offering
    /**
     * Set only through setCurrentOffering; it is independent of offeringsByProduct and survives
     * reset().
     */
    private Offering currentOffering;
    
    private HashMap productLabels;       // [ForecastProduct] -> String (label for product)
    private HashMap productIdentifiers;  // [ForecastProduct] -> String (identifier as per RC)
    private ForecastProduct selectedProduct;  // ForecastProduct currently selected

    private Uri managementUri;
    private ArrayList purchasedIdentifiers;   // holds all the product IDs for which the user has PURCHASED an entitlement
    private String billingEmail;

    
    //////////////////////////////////////////////////////////////
    // C'tor
    //////////////////////////////////////////////////////////////
    public
    BillingData() {
        super();

        tag = BillingData.class.getSimpleName();

        offeringsByProduct = new HashMap();
        currentOffering = null;
        productLabels = new HashMap();
        productIdentifiers = new HashMap();
        
        // Starts with no selection, so getSelectedOffering returns null until a product is
        // selected.
        setSelectedProduct(null);  // NONE

        // Create array to hold ALL of the product IDs that the user has
        // previously purchased
        purchasedIdentifiers = new ArrayList();
    }

    //////////////////////////////////////////////////////////////
    // 
    //////////////////////////////////////////////////////////////
    public void addPurchasedIdentifier(String id) {
        // Keeps each ID once; repeated adds of the same ID do not grow the count.
        if (purchasedIdentifiers == null)
            return;

        if (!purchasedIdentifiers.contains(id))
            purchasedIdentifiers.add(id);
    }


    //--------------------------------------------------------------------------
    // stores the given Offering for the given product
    //--------------------------------------------------------------------------

    public void addOffering(ForecastProduct prod, Offering offering) {

        // A null product or offering is ignored. A later offering for the same product replaces
        // the earlier one.
        if ((prod == null) || (offering == null))
            return;

        offeringsByProduct.put(prod, offering);

    } // end addOffering()
    

    /**
     * Clears offerings, labels, identifiers and the selection. It keeps currentOffering,
     * managementUri, purchasedIdentifiers and billingEmail.
     */
    public void reset() {

        if (offeringsByProduct != null)
            offeringsByProduct.clear();
        
        if (productLabels != null)
            productLabels.clear();

        if (productIdentifiers != null)
            productIdentifiers.clear();

        setSelectedProduct(null);

    } // end reset()

    public void clearPurchasedIdentifiers() {
        if (purchasedIdentifiers != null)
            purchasedIdentifiers.clear();
    }

    //------------------------------------------------------------------------------------
    // returns the current Offering
    //------------------------------------------------------------------------------------
    public Offering getCurrentOffering() {
        return currentOffering;
    }

    //--------------------------------------------------------------------------
    // returns associated GoogleStoreProduct
    // NOTE: the caller MUST supply the appropriate Offering; the package is
    // chosen according to the given plan id
    //--------------------------------------------------------------------------
    public GoogleStoreProduct getGoogleStoreProduct(Offering forOffering, String planIdStr) {
        // Returns null when the offering is null, it has no packages, the plan ID maps to no
        // PackageType or throws, or no package has that type. Otherwise the first matching package
        // wins.
        GoogleStoreProduct googPlan;
        List<com.revenuecat.purchases.Package> packages;
        PackageType packType;

        String logmsg = tag + ".getGoogleStoreProductWith -- ";

        if (forOffering == null)
            return null;

        packages = forOffering.getAvailablePackages();

        int size = (packages == null)
                ? 0
                : packages.size();
        if (size == 0)
            return null;

        packType = null;
        try {
            // Convert the planDuration into the equivalent PackageType
            packType = PlanDuration.getPackageTypeForPlanIdName(planIdStr);
        } catch (Exception ex) {
            CLogger.logWithPriority(tag, Log.ERROR, logmsg + "problem determining package: ", ex);
        }

        if (packType == null)
            return null;

        com.revenuecat.purchases.Package pack;
        PackageType thisType;
        try {
            for (int ii = 0; ii < size; ii++) {
                pack = packages.get(ii);
                if (pack == null)
                    continue;

                thisType = pack.getPackageType();
                if (!Objects.equals(packType, thisType))
                    continue;

                // Found the package
                // Convert it to a google store product!
                googPlan = (GoogleStoreProduct) pack.getProduct();
                return googPlan;
            }

        } catch (Exception ex) {
            CLogger.logWithPriority(tag, Log.ERROR, logmsg + "problem: ", ex);
        }

        return null;
    } // end getGoogleStoreProduct()


    public Uri getManagementUri() {
        return managementUri;
    }

    /**
     * Never returns null: a null product, an unknown product or a stored null label all give "".
     */
    public String getProductLabel(ForecastProduct prodObj) {
        String label;

        if (prodObj == null)
            return "";
        if (productLabels == null)
            return "";

        if (!productLabels.containsKey(prodObj))
            return "";

        label = (String) productLabels.get(prodObj);
        if (label == null)
            return "";

        return label;
    } // end getProductLabel()

    
    //--------------------------------------------------------------------------
    // returns associated RC Offering
    //--------------------------------------------------------------------------
    public Offering getOffering(ForecastProduct prodObj) {

        // A free product never yields an offering, even if one was added for it.
        if ((prodObj == null) || prodObj.isFree())
            return null;

        if (offeringsByProduct == null)
            return null;

        return (Offering) offeringsByProduct.get(prodObj);

    } // end getOffering()

    public Offering getSelectedOffering() {
        ForecastProduct prod;

        prod = getSelectedProduct();
        if (prod == null)
            return null;

        // Unlike getOffering, this does not exclude a free product.
        return (Offering) offeringsByProduct.get(prod);
    }
    
    public
    ForecastProduct getSelectedProduct() {
        return selectedProduct;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // helpers
    //////////////////////////////////////////////////////////////////////////////////////////

    //------------------------------------------------------------------------------------
    // returns indication whether or not the user has purchased at least one entitlement
    // (that is: regardless of the state of a subscription)
    //------------------------------------------------------------------------------------
    public boolean hasPurchasedIdentifiers() {
        return (getPurchasedIdentifierCount() > 0);
    }

    public boolean hasOffering(ForecastProduct prodObj) {
        return (getOffering(prodObj) != null);
    }

    public boolean hasOfferings() {
        if (offeringsByProduct == null)
            return false;

        return (offeringsByProduct.size() > 0);

    } // end hasOfferings()


    ////////////////////////////////////////////////////////////////////////////////////////////
    // If the host of the management URL contains "google", we can assume 
    // the active subscription is on the Google Play Store.
    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isGoogleStore() {
        Uri uri = getManagementUri();
        if (uri == null) {
            return false;
        }

        // Substring match on the host, so "play.google.com" gives true. A URI without a host gives
        // false.
        String host = uri.getHost();
        return (host != null && host.contains("google"));
    }

    public int getPurchasedIdentifierCount() {
        if (purchasedIdentifiers == null)
            return 0;

        return purchasedIdentifiers.size();
    }

    
    ////////////////////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////////////////////

    public void
    setBillingEmail(String newEmail) {
        // Null is accepted and stored; it is only logged.
        if (newEmail == null) {
            String logmsg = "setBillingEmail -- setting null billing email";
           com.evledor.util.RevenueCatHelper.logMessage(Log.ERROR, logmsg);
        }

        billingEmail = newEmail;
    }

    public
    void setCurrentOffering(Offering offering) {
        currentOffering = offering;
    }

    public void setManagementUri(Uri uri) {
        this.managementUri = uri;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    //////////////////////////////////////////////////////////////////////////////////////
    public
    void setSelectedProduct(ForecastProduct newProduct) {
        selectedProduct = newProduct;
    }

    public void putProductIdentifier(ForecastProduct product, String identifier) {
        // A null product is ignored, but a null identifier is stored as given.
        if(product != null)
            productIdentifiers.put(product, identifier);
    }

    public void
    putProductLabel(ForecastProduct product, String label) {
        if(product != null)
            productLabels.put(product, label);
    }

} // BillingData class
