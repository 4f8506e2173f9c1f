/*
 * Row delegate fixing the product id managed.professional_1 for InAppUiDelegate's INAPP ownership
 * check.
 */
package ui;

import provider.BillingProvider;

/** The row of the 1 month professional product. */
public class ProfessionalUiDelegate extends InAppUiDelegate {
    public ProfessionalUiDelegate(BillingProvider provider) {
        super(provider, "managed.professional_1");
    }
}
