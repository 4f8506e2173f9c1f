/*
 * Builds the shared fixture for the billing tests. start prepares a logged-in install with the
 * RevenueCat setup switched on. catalogue and paid build the offerings and customer records that
 * tests hand to Purchases. The remaining helpers read the menu's billing row and drive or read
 * dialogs. start runs first in each test, and the menu passed to billingRowId comes from
 * MenuSession.toMenu after it. The class has only static members and cannot be instantiated.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.models.Price;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Test helper: a logged-in session on the stand-in server, with RevenueCat switched on (the stand-in answers unpaid). */
final class BillingSession {

    private BillingSession() {
    }

    /**
     * Starts the stand-in server and the app's RevenueCat setup as a start with the setting
     * Billing_UseRevenueCat on runs it (the setting is off on a fresh install).
     */
    static void start() throws Exception {
        // The property is set before install, so activities started from then on get display-bound
        // contexts.
        System.setProperty("robolectric.createActivityContexts", "true");
        Screens.standInServer(MenuSession.EMAIL, MenuSession.PASSWORD);
        Screens.install();
        // Written straight into settings before setupRevenueCat, since a fresh install has it off
        // and the setup must run as it does with the setting on.
        SettingsManager.addSettingNatively("Billing_UseRevenueCat", Boolean.TRUE, "BillingSession");
        ((EvleDorApp) RuntimeEnvironment.getApplication()).setupRevenueCat();
    }

    /** The id of the menu list's Billing/Upgrade row ("Upgrade" or "Billing"); null if none. */
    static String billingRowId(MenuActivity menu) {
        // Returns the id of the first row that reports itself as the billing or upgrade row; later
        // matches are never looked at.
        for (MenuRow row : MenuSession.rows(menu)) {
            if (row.isBillingOrUpgrade()) {
                return row.getId();
            }
        }
        return null;
    }

    /** The store's catalogue: one offering per paid tier, monthly and annual (what RevenueCat would list; it sells nothing here). */
    static Offerings catalogue() {
        // LinkedHashMap keeps the offerings in tier order: basic, standard, professional.
        Map<String, Offering> all = new LinkedHashMap<>();
        // Each row holds a tier, its monthly price and its annual price. For "standard" the loop
        // yields offering "evledor_standard", with packages "pw_standard_subscription:monthly" at
        // $10.00 and "pw_standard_subscription:annual" at $100.00.
        String[][] tiers = {{"basic", "$5.00", "$50.00"}, {"standard", "$10.00", "$100.00"}, {"professional", "$20.00", "$200.00"}};
        for (String[] t : tiers) {
            String sub = "pw_" + t[0] + "_subscription";
            all.put("evledor_" + t[0], new Offering("evledor_" + t[0], Arrays.asList(
                    new Package(PackageType.MONTHLY, new GoogleStoreProduct(sub + ":monthly", new Price(t[1]))),
                    new Package(PackageType.ANNUAL, new GoogleStoreProduct(sub + ":annual", new Price(t[2]))))));
        }
        // The standard offering is the current one, and the extra map ties the key "billing" to
        // that same offering id.
        return new Offerings(all.get("evledor_standard"), all, Collections.singletonMap("billing", "evledor_standard"));
    }

    /** A customer holding an active, renewing store subscription of the tier (e.g. "standard"). */
    static CustomerInfo paid(String tier) {
        String sub = "pw_" + tier + "_subscription";
        // The entitlement is keyed "pw_<tier>_product" and points at the monthly product. Its
        // expiry is 30 days ahead: 30L*24*3600*1000 is 2,592,000,000 ms, which is beyond int
        // range, hence the long literal.
        EntitlementInfo ent = new EntitlementInfo("pw_" + tier + "_product", true, true, sub + ":monthly", "monthly",
                new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        return new CustomerInfo(Collections.singletonMap("pw_" + tier + "_product", ent),
                Collections.singleton(sub + ":monthly"), Collections.singleton(sub + ":monthly"),
                Uri.parse("https://play.google.com/store/account/subscriptions"));
    }

    /** The dialog the screen shows under the fragment tag, once it is up (null if none comes). */
    static AlertDialog dialog(FragmentActivity screen, String tag) {
        DialogFragment f = Screens.dialog(screen, tag);
        // Null only when no fragment appears under the tag; a fragment whose dialog is not an
        // AlertDialog makes the cast throw ClassCastException.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** Picks the list row of a choice dialog and presses its positive button, as a user does. */
    static void choose(AlertDialog dialog, int row) {
        ListView list = dialog.getListView();
        // The adapter builds the row's view just for this click; both the position and the id
        // passed are the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pause lets the work started by the positive button run before the caller checks its
        // outcome.
        Screens.settle(Duration.ofMillis(300));
    }

    /** The message of the dialog shown last, or null. */
    static String lastDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a message left over from an earlier, closed dialog
        // is never returned.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog without the standard message view also gives null.
        return message == null ? null : String.valueOf(message.getText());
    }
}
