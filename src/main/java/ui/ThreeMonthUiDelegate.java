/*
 * Row delegate fixing the product id managed.basic_3 for InAppUiDelegate's ownership check.
 */
package ui;

import provider.BillingProvider;

/** The row of the 3 months basic product. */
public class ThreeMonthUiDelegate extends InAppUiDelegate {
    public ThreeMonthUiDelegate(BillingProvider provider) {
        super(provider, "managed.basic_3");
    }
}
