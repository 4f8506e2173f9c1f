/*
 * Holds the display data for one row of the product list, either a product row built from Play
 * Billing ProductDetails or a header row of type 0 that carries only a title. Product titles and
 * descriptions come from substrings of the product id, through the static titleFor and is* helpers
 * and through descriptionFor, which formats localized feature text from the application's
 * Resources. Availability has two stages: setAvailableForPurchase sets a local flag, and
 * isAvailableForPurchase also asks ProductCatalogue. UiManager and the row delegates treat a row
 * as buyable only when both agree.
 */
package com.evledor.mobile.android.billingmodule.skulist.row;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.Keep;

import com.android.billingclient.api.ProductDetails;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.bill.ProductCatalogue;

/**
 * Class that holds data for a specific row for use in the RecyclerView.
 */
public class ProductRowData {

    // constants
    private static final String BASIC = "basic";
    private static final String PRO = "professional";
    /**
     * Sentinel description returned by descriptionFor when the id matches no rule.
     */
    public static final String INVALID_DESCRIPTION = "-invalid-description-";
    /**
     * Sentinel title returned by titleFor when the id matches no rule.
     */
    public static final String INVALID_TITLE = "-invalid-title-";
    private static final String STD = "standard";

    @Keep private final String TAG = "PRD";

    // members
    private String id;
    private String title;
    private String price;
    private String description;
    /**
     * Zero marks a header row; UiManager branches on it both when creating and when binding view
     * holders.
     */
    private int type;
    private String billingType;
    private boolean availableForPurchase;
    private ProductDetails productDetails;

    /**
     * Title, description and price are computed once here; the price is the formatted price of the
     * product's one-time purchase offer.
     */
    public ProductRowData(ProductDetails prodDetails, int type, String billingType) {
        this.productDetails = prodDetails;
        this.id = prodDetails.getProductId();
        this.title = titleFor(id);
        this.price = prodDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        this.description = descriptionFor(id);
        this.type = type;
        this.billingType = billingType;
        // Product rows start unavailable, so their button stays disabled until
        // setAvailableForPurchase(true) is called.
        this.availableForPurchase = false;
    }

    /**
     * Creates a 'header row' item (type 0).
     *
     * @param prodName - null gives an empty title
     */
    public ProductRowData(String prodName) {
        // Id, price, description and product details stay null here. A null id is what
        // UiDelegatesFactory treats as a header row when a button is clicked.
        this.title = ( prodName == null ? "" : prodName);
        this.type = 0;
        this.billingType = null;
    }

    private static String twelveMonthBasicTitle() { return "12 Months Basic"; }

    private String basicFeaturesDescription() {
        Resources res = getResources();

        return res.getString(R.string.billing_subscription_features_basic,
                    res.getString(R.string.subscription_basic_label));
    }

    private String professionalFeaturesDescription() {
        Resources res = getResources();

        return res.getString(R.string.billing_subscription_features_professional,
                    res.getString(R.string.subscription_professional_label),
                    res.getString(R.string.subscription_standard_label));
    }

    /**
     * Returns null when EvleDorApp has no application context.
     */
    private Resources getResources() {
        Context context = EvleDorApp.getAppContext();
        if (context == null) {
            return null;
        }
        return context.getResources();
    }

    private String standardFeaturesDescription() {
        Resources res = getResources();

        return res.getString(R.string.billing_subscription_features_standard,
                    res.getString(R.string.subscription_standard_label),
                    res.getString(R.string.subscription_basic_label));
    }

    /**
     * Matching is by substring, and the order of checks decides ties: an id containing "standard"
     * is titled Standard even if it also contains "basic".
     */
    public static String titleFor(String productId) {

        if (isStandard(productId)) {
            return oneMonthStandardTitle();
        }

        if (isProfessional(productId)) {
            return oneMonthProfessionalTitle();
        }

        if (isBasic(productId)) {
            // For example, "managed.basic_3" splits into "managed.basic" and "3", so the qualifier
            // is 3 and the title is "3 Months Basic".
            String[] items = productId.split("_");
            int qualifier = 0;

            if (2 == items.length) {
                // Only an id with exactly one underscore gets a qualifier. A non-numeric suffix
                // makes Integer.parseInt throw NumberFormatException out of titleFor and out of
                // the constructor.
                qualifier = Integer.parseInt(items[1]);
            }

            if (1 == qualifier) {
                return oneMonthBasicTitle();
            }
            else if (3 == qualifier) {
                return threeMonthBasicTitle();
            }
            else if (12 == qualifier) {
                return twelveMonthBasicTitle();
            }
        }

        // test SKUs use their id as title
        if (productId.equals( purchasedTestSkuId() ))           { return purchasedTestSkuId(); }
        if (productId.equals( canceledTestSkuId() ))            { return canceledTestSkuId(); }
        if (productId.equals( itemUnavailableTestSkuId() ))     { return itemUnavailableTestSkuId(); }
        if (productId.equals( refundedTestSkuId() ))            { return refundedTestSkuId(); }

        // Reached for any id that matches no rule, including basic ids whose suffix is not 1, 3 or
        // 12, such as "managed.basic_6".
        return INVALID_TITLE;
    }

    /**
     * The substring tests are case-sensitive and also match "basic", "standard" or "professional"
     * anywhere inside a longer id.
     */
    public static boolean isBasic(String productId)        { return (productId.contains(BASIC));       }

    public static boolean isProfessional(String productId) { return (productId.contains(PRO));         }

    public static boolean isStandard(String productId)     { return (productId.contains(STD));         }

    private static String oneMonthBasicTitle() { return "1 Month Basic"; }

    private static String oneMonthProfessionalTitle() { return "1 Month Professional"; }

    private static String oneMonthStandardTitle() { return "1 Month Standard"; }

    private static String canceledTestSkuId() {
        return "android.test.canceled";
    }

    private static String purchasedTestSkuId() { return "android.test.purchased"; }

    private static String refundedTestSkuId() { return "android.test.refunded"; }

    private static String itemUnavailableTestSkuId() { return "android.test.item_unavailable"; }

    private static String threeMonthBasicTitle() { return "3 Months Basic"; }

    private String orPlaceholder(String data) {
        // Lets toString print fields that are null in header rows.
        return data == null ? "-null-" : data;
    }

    public boolean isAvailableForPurchase() {
        // The local flag short-circuits, so the catalogue is consulted only for rows already
        // marked available.
        if (!availableForPurchase) {
            return false;
        }

        ProductCatalogue pc = ProductCatalogue.getInstance();
        // The catalogue is loaded before every query, so each availability check, including the
        // one in toString, goes through load().
        pc.load();
        return pc.isPurchasable( getId());
    }

    public String getDescription() {
        return description;
    }

    /**
     * Checks basic before standard. titleFor checks standard first, so an id containing both words
     * gets a Standard title but a Basic description.
     */
    public String descriptionFor(String forProductId) {
        if (isBasic(forProductId)) {
            return basicFeaturesDescription();
        }
        if (isStandard(forProductId)) {
            return standardFeaturesDescription();
        }

        if (isProfessional(forProductId)) {
            return professionalFeaturesDescription();
        }

        // Ids with this prefix, which covers the four test ids in titleFor, share one fixed
        // English description.
        if (forProductId.startsWith("android.test.")) {
            return "Magical Test SKU, only available for purchase for a special few";
        }

        return INVALID_DESCRIPTION;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public int getType() { return type; }

    public String getTitle() { return title; }

    public void setAvailableForPurchase(boolean val) {
        this.availableForPurchase = val;
    }

    @Override
    public String toString() {
        ProductDetails prodDetails = getProductDetails();

        // Header rows have no product details, so a placeholder is printed instead.
        String details = prodDetails == null ? "-null-prod-details-" : prodDetails.toString();

        StringBuilder sb = new StringBuilder();
        sb.append("\n<");
        sb.append("id: ");             sb.append(orPlaceholder(this.id));
        sb.append(" ; title: ");       sb.append(orPlaceholder(this.title));
        sb.append(" ; price: ");       sb.append(orPlaceholder(this.price));
        sb.append(" ; type: ");        sb.append(this.type);
        sb.append(" ; billingType: "); sb.append(orPlaceholder(this.billingType));
        sb.append(" ; availableForPurchase: ");
        // Calls the full availability check, so building this string also loads the product
        // catalogue.
        sb.append(isAvailableForPurchase());
        sb.append(" ; ");
        sb.append(" ;");
        sb.append("\\ndescription: ");
        sb.append(orPlaceholder(this.description));
        sb.append(" ;");
        sb.append("\\nprodDetails: ");
        sb.append(details);
        sb.append(">");

        return sb.toString();
    }
}
