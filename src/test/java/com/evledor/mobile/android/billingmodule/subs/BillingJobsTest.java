/*
 * Robolectric tests of the subscription screens. Before each test the billing session restarts,
 * the RevenueCat Purchases test hooks go back to no customer info plus the session's catalogue,
 * and a fresh login reaches the menu. Tests then open screens from the menu or through the web
 * page's bridge, and assert which views are shown, which dialogs appear by tag, and what their
 * messages say. Static app state survives between methods, so the a_ to e_ prefixes set the run
 * order, and a test that needs paid state sets it itself.
 */
package com.evledor.mobile.android.billingmodule.subs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.bill.BaseBillingActivity;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.util.BillingConfig;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Billing and subscriptions on the RevenueCat stand-in, which answers unpaid unless a test
 * sets it paid. Each method logs in afresh; the app keeps its statics for the whole class, so the
 * methods run in name order (unpaid first). The Billing/Upgrade row is in BillingRowJobsTest (it needs the
 * first login of a JVM), the trial paywalls in TrialJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingJobsTest {

    /**
     * The menu that each test's login reaches; every test opens its screen from here.
     */
    private MenuActivity menu;

    @Before
    public void login() throws Exception {
        BillingSession.start();
        // Cleared before the login, so every test starts unpaid unless it sets paid itself.
        Purchases.setTestCustomerInfo(null);
        // Restores the catalogue for each test, since b_ removes it.
        Purchases.setTestOfferings(BillingSession.catalogue());
        menu = MenuSession.toMenu();
    }

    private static boolean shown(Activity screen, int id) {
        View view = screen.findViewById(id);
        // isShown needs the view and all its ancestors visible and attached, unlike the view's own
        // visibility flag.
        return view != null && view.isShown();
    }

    /** The Upgrade row opens the billing screen; unpaid, it offers to subscribe, and a purchase attempt fails back to that offer. */
    @Test
    public void a_upgradeRowOffersSubscriptionAndFailedPurchaseReturnsToOffer() throws Exception {
        // Unpaid, the menu's billing row is Upgrade.
        assertEquals("Upgrade", BillingSession.billingRowId(menu));
        Activity billing = MenuSession.open(menu, "Upgrade");
        assertTrue(String.valueOf(billing), billing instanceof GoogleSubscriptionBillingActivity);

        // the paywall the screen opens by itself fails at once (stand-in): back to the offer, no spinner left
        assertTrue(Screens.waitFor(() -> shown(billing, R.id.b_btn_purchase)));
        // The spinner and the management button must both be gone once the offer shows.
        assertFalse(shown(billing, R.id.screen_wait));
        assertFalse(shown(billing, R.id.b_btn_subscriptionmgmt));
        assertTrue(Screens.visibleTexts(billing).contains(MenuSession.EMAIL));
        assertEquals("Free", ((TextView) billing.findViewById(R.id.b_currentpackage_value)).getText().toString());
        assertEquals(billing.getString(R.string.subscription_no_expiry), ((TextView) billing.findViewById(R.id.b_expiry_value)).getText().toString());

        // The purchase attempt fails: the offer stays, the wait view is gone, the screen stays
        // open and no subscription becomes active.
        billing.findViewById(R.id.b_btn_purchase).performClick();
        Screens.settle(Duration.ofSeconds(1));
        assertTrue(shown(billing, R.id.b_btn_purchase));
        assertFalse(shown(billing, R.id.screen_wait));
        assertFalse(billing.isFinishing());
        assertNull(BillingConfig.getActiveSubscriptionId());
        // The menu row still reads Upgrade afterwards.
        assertEquals("Upgrade", BillingSession.billingRowId(menu));
    }

    /** No offer at all (the stand-in's default): the screen says so and closes on OK. */
    @Test
    public void b_billingWithoutAnyOfferSaysSoAndCloses() throws Exception {
        // Removes the offerings for this test only; the next login() puts the catalogue back.
        Purchases.setTestOfferings(null);
        GoogleSubscriptionBillingActivity billing = (GoogleSubscriptionBillingActivity) MenuSession.open(menu, BillingSession.billingRowId(menu));
        AlertDialog problem = BillingSession.dialog(billing, "subscription-problem");
        assertNotNull(problem);
        // lastDialogMessage gives the message of the dialog just shown, here the
        // no-matching-offering text.
        assertEquals(billing.getString(R.string.subscription_no_matching_offering), BillingSession.lastDialogMessage());
        assertFalse(shown(billing, R.id.b_btn_purchase));

        // OK finishes the billing screen; 500 ms lets the click's work run.
        problem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(Duration.ofMillis(500));
        assertTrue(billing.isFinishing());
    }

    /** The page's "upgrade" command (product, feature) opens the upgrade screen, which names the feature. */
    @Test
    public void c_pageUpgradeCommandOpensUpgradeScreenNamingFeature() throws Exception {
        // The Overview page's web view carries the bridge that callBridge reaches.
        Activity page = MenuSession.open(menu, "Overview");
        WebView web = Screens.webView(page);
        // The params are a JSON array: the product id first, then the feature name, which the
        // upgrade screen puts into its text.
        Screens.callBridge(web, "upgrade", "[\"standard\",\"Tidal graphs\"]");

        Activity upgrade = Screens.next(page, Duration.ofSeconds(5));
        assertTrue(String.valueOf(upgrade), upgrade instanceof UpgradeSubscriptionActivity);
        // The product travels to the upgrade screen as the BILLING_SELECTION extra.
        assertEquals("standard", upgrade.getIntent().getStringExtra(Consts.BILLING_SELECTION));
        assertTrue(Screens.visibleTexts(upgrade).toString(),
                Screens.visibleTexts(upgrade).contains("Tidal graphs needs a Standard subscription."));
    }

    /** Account details show the free account; Home returns to the menu. */
    @Test
    public void d_accountDetailsShowFreeAccountAndHomeReturnsToMenu() throws Exception {
        // Launched directly rather than from the menu, so its Home step can be seen to start the
        // menu.
        Activity account = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), BaseBillingActivity.class));
        assertTrue(Screens.visibleTexts(account).containsAll(java.util.Arrays.asList(
                MenuSession.EMAIL, "Free", account.getString(R.string.billing_accountinfo_subs_never))));

        // Simulates a tap on the action bar's Home item.
        shadowOf(account).clickMenuItem(android.R.id.home);
        assertTrue(account.isFinishing());
        // The intent is read from the shadow without launching it.
        Intent next = shadowOf(account).getNextStartedActivity();
        // isAssignableFrom also accepts a subclass of MenuActivity.
        assertTrue(String.valueOf(next), MenuActivity.class.isAssignableFrom(Class.forName(next.getComponent().getClassName())));
    }

    /** Paid (the test's own call): manage → change plan → product → duration → confirm, each through onDialogResult; the store refuses the change. */
    @Test
    public void e_planChangeDialogsChainThroughOnDialogResult() throws Exception {
        // Paid with the standard product before the screen opens, so it shows management instead
        // of purchase.
        Purchases.setTestCustomerInfo(BillingSession.paid("standard"));
        GoogleSubscriptionBillingActivity billing = (GoogleSubscriptionBillingActivity) MenuSession.open(menu, BillingSession.billingRowId(menu));
        assertTrue(Screens.waitFor(() -> shown(billing, R.id.b_btn_subscriptionmgmt)));
        assertFalse(shown(billing, R.id.b_btn_purchase));

        billing.findViewById(R.id.b_btn_subscriptionmgmt).performClick();
        // Each choose picks item 0. Each choice's result opens the next dialog, so each one is
        // awaited by its tag.
        BillingSession.choose(BillingSession.dialog(billing, "subscription-mgmt"), 0);           // change plan
        BillingSession.choose(BillingSession.dialog(billing, "subscription-change-product"), 0); // Professional
        AlertDialog duration = BillingSession.dialog(billing, "subscription-change-duration");
        assertEquals(2, duration.getListView().getCount());                                      // no annual for Professional
        BillingSession.choose(duration, 0);                                                      // monthly
        AlertDialog confirm = BillingSession.dialog(billing, "subscription-confirm-changes");
        // The confirmation names the current plan, Standard monthly, and then the new one,
        // Professional monthly.
        assertEquals(billing.getString(R.string.subscription_changeapprovaldialog_message, "Standard", "monthly", "Professional", "monthly"),
                BillingSession.lastDialogMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the stand-in refuses the purchase: the failure dialog, the wait ends, the plan is unchanged
        assertNotNull(BillingSession.dialog(billing, "subscription-problem"));
        // The message also serves as the assertion's failure text, so a different refusal shows
        // what was said.
        assertTrue(BillingSession.lastDialogMessage(), BillingSession.lastDialogMessage().contains("not allowed"));
        // The wait view is gone and management is still offered, so the screen is back where the
        // change began.
        assertFalse(shown(billing, R.id.screen_wait));
        assertTrue(shown(billing, R.id.b_btn_subscriptionmgmt));
    }
}
