/*
 * Row delegate fixing the product id managed.standard_1 for InAppUiDelegate's ownership check.
 */
package ui;

import provider.BillingProvider;

/** The row of the 1 month standard product. */
public class StandardUiDelegate extends InAppUiDelegate {
    public StandardUiDelegate(BillingProvider provider) {
        super(provider, "managed.standard_1");
    }
}
