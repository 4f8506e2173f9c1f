/*
 * Row delegate fixing the product id managed.basic_1 for InAppUiDelegate's ownership check.
 */
package ui;

import provider.BillingProvider;

/** The row of the 1 month basic product. */
public class BasicUiDelegate extends InAppUiDelegate {
    public BasicUiDelegate(BillingProvider provider) {
        super(provider, "managed.basic_1");
    }
}
