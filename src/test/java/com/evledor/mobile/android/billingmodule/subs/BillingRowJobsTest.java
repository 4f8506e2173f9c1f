/*
 * Pushes one store-side change through the app's foreground path. BillingSession.start switches on
 * the RevenueCat setup for a customer who has not paid, and the menu is opened. A paid customer is
 * then injected and the app's process-start callback is called by hand. The test polls the menu
 * row, then checks the subscription state and active id that the same refresh produced.
 */
package com.evledor.mobile.android.billingmodule.subs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.util.BillingConfig;
import com.evledor.util.RevenueCatHelper;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu's Billing/Upgrade row follows the store subscription (first login of its own JVM). */
@RunWith(RobolectricTestRunner.class)
public class BillingRowJobsTest {

    /** The test sets the stand-in paid; at the app's next foreground the menu row turns from Upgrade to Billing. */
    @Test
    public void paidStandInTurnsUpgradeRowIntoBilling() throws Exception {
        BillingSession.start();
        MenuActivity menu = MenuSession.toMenu();
        // Before any purchase, the billing row is the Upgrade row.
        assertEquals("Upgrade", BillingSession.billingRowId(menu));
        assertEquals(RevenueCatHelper.SubscriptionState.INACTIVE, RevenueCatHelper.getSubscriptionState());

        // The customer info is set before onStart, because the foreground callback is what makes
        // the app read it again.
        Purchases.setTestCustomerInfo(BillingSession.paid("standard"));
        ((EvleDorApp) RuntimeEnvironment.getApplication()).onStart(androidx.lifecycle.ProcessLifecycleOwner.get());

        // The row changes asynchronously, so it is polled. The expected id below joins the tier to
        // the monthly product id that paid("standard") grants.
        assertTrue(Screens.waitFor(() -> "Billing".equals(BillingSession.billingRowId(menu))));
        assertEquals(RevenueCatHelper.SubscriptionState.ACTIVE, RevenueCatHelper.getSubscriptionState());
        assertEquals("standard_pw_standard_subscription:monthly", BillingConfig.getActiveSubscriptionId());
    }
}
