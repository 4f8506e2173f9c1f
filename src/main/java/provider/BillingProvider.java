/*
 * Interface the purchase screen implements so that the product list, its rows and RestoreTask can
 * read the store connection and each product's state by sku.
 */
package provider;

import com.evledor.mobile.android.billingmodule.billing.BillingManager;

/**
 * What the product list and its rows need from the purchase screen: the store connection and the
 * state of each product.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    /** A purchase of the product waits for payment (the store reported it pending). */
    boolean isPurchasePending(String sku);

    /** The store's purchase flow for the product is open. */
    boolean isPurchaseProcessing(String sku);

    boolean isProductOwned(String sku);

    boolean isProductPurchasable(String sku);
}
