/*
 * Base row delegate for one-time products. Each subclass passes one product id. The row then
 * always reports the INAPP billing type, and it counts as owned when the inherited billingProvider
 * says that id is owned.
 */
package ui;

import com.android.billingclient.api.BillingClient;
import com.evledor.mobile.android.billingmodule.skulist.row.UiManagingDelegate;

import provider.BillingProvider;

/**
 * The row of one one-time (in-app) product: shown as owned when the user owns that product.
 */
abstract class InAppUiDelegate extends UiManagingDelegate {
    private final String productId;

    InAppUiDelegate(BillingProvider provider, String productId) {
        super(provider);
        this.productId = productId;
    }

    @Override
    public String getBillingType() {
        return BillingClient.ProductType.INAPP;
    }

    @Override
    public boolean isOwned() {
        return billingProvider.isProductOwned(productId);
    }
}
