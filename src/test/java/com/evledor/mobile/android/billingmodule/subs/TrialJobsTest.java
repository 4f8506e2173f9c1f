/*
 * Exercises the trial paywalls for a free user. Before each test, BillingSession logs in afresh
 * with the catalogue loaded. A test then either raises the app's open counter by calling the
 * process-start callback and relaunches the app, recording which screens it starts, or clicks a
 * trial row on the menu. Tests run in name order. The counter is the App_OpenCount setting, which
 * the trial paywall resets when it is closed.
 */
package com.evledor.mobile.android.billingmodule.subs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The trial paywalls offered to a free, trial-eligible user (stand-in unpaid, never bought). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialJobsTest {

    /**
     * The menu reached by the login before each test.
     */
    private MenuActivity menu;

    @Before
    public void login() throws Exception {
        BillingSession.start();
        // The offerings are set before the menu is reached, so they are in place when it opens.
        Purchases.setTestOfferings(BillingSession.catalogue());
        menu = MenuSession.toMenu();
    }

    private static long openCount() {
        // An absent setting reads as 0.
        return SettingsManager.getSettingAsLongWithConversion("App_OpenCount", 0L);
    }

    /** The app comes to the foreground (the process lifecycle's start, handed to the app), until it has been opened n times. */
    private static void openAppUntil(long n) {
        EvleDorApp app = (EvleDorApp) RuntimeEnvironment.getApplication();
        // Each onStart is expected to add one open. The loop stops once the count reaches n, so a
        // count already at n or above triggers no call.
        while (openCount() < n) {
            app.onStart(ProcessLifecycleOwner.get());
        }
    }

    /** Starts the app as the launcher does; returns the names of the screens it starts within a few seconds (not launched). */
    private static List<String> launchApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits up to 10 seconds for the activity the launch brings up; it must be the menu, since
        // the user is logged in.
        Activity reopened = Screens.next(Screens.launchApp(), Duration.ofSeconds(10));
        assertTrue(String.valueOf(reopened), reopened instanceof MenuActivity);
        List<String> started = new ArrayList<>();
        // Watches for 3 seconds, about 15 rounds of 200 ms, because a paywall may be started after
        // the menu is already up.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Starts made through the application are read first, then those made by the menu;
            // each call consumes one recorded intent.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(reopened).getNextStartedActivity();
            }
            // Intents with no explicit component are skipped.
            if (next != null && next.getComponent() != null) {
                started.add(next.getComponent().getClassName());
            }
            Screens.settle(Duration.ofMillis(200));
        }
        return started;
    }

    /** After 10 app opens the free, trial-eligible user gets the trial paywall; after 9 not yet. Closing it starts the count again. */
    @Test
    public void a_tenthAppOpenOffersTrial() throws Exception {
        openAppUntil(9);
        // After nine opens, the launch must not start the trial paywall.
        assertFalse(launchApp().contains(OnOpenTrialSubscriptionActivity.class.getName()));

        // One more onStart brings the count to 10, the point at which the launch does start it.
        openAppUntil(10);
        List<String> started = launchApp();
        assertTrue(started.toString(), started.contains(OnOpenTrialSubscriptionActivity.class.getName()));

        // Launched directly, because launchApp only records the paywall's intent.
        Activity trial = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), OnOpenTrialSubscriptionActivity.class));
        trial.finish();
        // Closing it resets the open count to 0 and turns the popup flag off, so the next offer
        // needs ten more opens.
        assertEquals(0L, openCount());
        assertFalse(SettingsManager.getSettingAsBooleanWithConversion("Billing_PopupTrialPaywall"));
    }

    /** The menu's add-location trial row opens the add-location trial paywall. */
    @Test
    public void b_addLocationTrialRowOpensItsPaywall() throws Exception {
        // The row's fields include the path "/native-/android-addlocn" and "AddLocnTrial"; the
        // remaining fields are null.
        menu.onRowClicked(new MenuRow(null, "Free trial", null, "/native-/android-addlocn", null, null, null, "AddLocnTrial"));
        Activity trial = Screens.next(menu, Duration.ofSeconds(5));
        assertTrue(String.valueOf(trial), trial instanceof AddLocnSubscriptionActivity);
    }
}
