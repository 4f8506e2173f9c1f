/*
 * Row delegate fixing the product id managed.basic_12 for InAppUiDelegate's ownership check.
 */
package ui;

import provider.BillingProvider;

/** The row of the 12 months basic product. */
public class TwelveMonthUiDelegate extends InAppUiDelegate {
    public TwelveMonthUiDelegate(BillingProvider provider) {
        super(provider, "managed.basic_12");
    }
}
