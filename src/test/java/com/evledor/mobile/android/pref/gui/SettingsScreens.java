/*
 * Drives the settings screens the way a user would in Robolectric tests. It finds preference rows
 * by key, clicks them, answers the list and text dialogs they open, and moves activities through
 * their lifecycle with the controllers Screens keeps. Each action ends with Screens.settle, so
 * posted work and dialogs have run before the caller asserts. The started-activity helpers drain
 * Robolectric's queues of started intents, so a later call sees only starts made after an earlier
 * one.
 */
package com.evledor.mobile.android.pref.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.evledor.mobile.android.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Test helper for the settings screens: the rows a user taps and the dialogs they answer. */
final class SettingsScreens {

    /**
     * No instances; every helper is static.
     */
    private SettingsScreens() {
    }

    /**
     * The row's type is inferred from the caller's variable, so asking for the wrong preference
     * type fails with a ClassCastException at the caller. A missing key fails with an
     * AssertionError naming the key and the screen class.
     */
    static <T extends Preference> T row(SettingsBase screen, String key) {
        T pref = screen.getPrefFragment().findPreference(key);
        if (pref == null) {
            throw new AssertionError("no row " + key + " on " + screen.getClass().getSimpleName());
        }
        return pref;
    }

    /** Taps a row and lets the screen react (posted refreshes, dialogs). */
    static void tap(SettingsBase screen, String key) {
        row(screen, key).performClick();
        Screens.settle(Duration.ofMillis(300));
    }

    /** The dialog the tapped row opened on the settings fragment's manager. */
    private static Dialog openDialog(SettingsBase screen) {
        // Only fragments on the preference fragment's parent manager are searched, and the first
        // DialogFragment whose dialog is showing wins. A dialog hosted anywhere else gives the
        // AssertionError below.
        for (Fragment f : screen.getPrefFragment().getParentFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
        }
        throw new AssertionError("no dialog open on " + screen.getClass().getSimpleName());
    }

    /** Taps a list row and picks the entry with the given value in its dialog. */
    static void choose(SettingsBase screen, String key, String value) {
        // The row is fetched before the tap so its entry values can be looked up afterwards.
        // findIndexOfValue gives -1 for a value that is not among the row's entry values, so value
        // must be one of them.
        ListPreference list = row(screen, key);
        tap(screen, key);
        int index = list.findIndexOfValue(value);
        ListView lv = ((AlertDialog) openDialog(screen)).getListView();
        // The view comes from the adapter at that position, and the index also serves as the item
        // id passed to the list's click handling.
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
        Screens.settle(Duration.ofMillis(300));
    }

    /** Taps a number row, types the text into its dialog and presses OK. */
    static void enter(SettingsBase screen, String key, String text) {
        tap(screen, key);
        AlertDialog dialog = (AlertDialog) openDialog(screen);
        // android.R.id.edit is the text field of the preference's edit dialog. The dialog must be
        // an appcompat AlertDialog for the cast above to hold.
        EditText field = dialog.findViewById(android.R.id.edit);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(Duration.ofMillis(300));
    }

    /** Taps the action bar's Up arrow, which closes the screen; the system then takes it down. */
    static void back(Activity screen) {
        // The Up arrow carries the id android.R.id.home. Idling the main looper then runs whatever
        // the click posted.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        // Only a finishing screen is taken down: its controller leaves Screens.started() and is
        // then driven through pause, stop and destroy. A screen that stayed open is left as it is.
        if (screen.isFinishing()) {
            ActivityController<? extends Activity> controller = Screens.controller(screen);
            Screens.started().remove(controller);
            controller.pause().stop().destroy();
        }
    }

    /** The last activity started for a result whose class is cls (earlier starts of other screens are skipped). */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> cls) {
        return startedForResult(from, cls, null);
    }

    /** As above, for the start whose menu id extra (the page it opens) is pageId, when not null. */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> cls, String pageId) {
        ShadowActivity.IntentForResult found = null;
        // getNextStartedActivityForResult removes each intent it returns, so the loop empties the
        // queue and keeps the last match. Starts of other classes are consumed as well.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            // An intent with no component never matches. When pageId is given, the menu id extra
            // must also equal it.
            if (i.intent.getComponent() != null && cls.getName().equals(i.intent.getComponent().getClassName())
                    && (pageId == null || pageId.equals(i.intent.getStringExtra("com.evledor.mobile.android.menu.EXTRA_ID")))) {
                found = i;
            }
        }
        if (found == null) {
            throw new AssertionError(cls.getSimpleName() + " was not started");
        }
        return found;
    }

    /** The last activity started (with or without a result) whose class is cls, or null. */
    static Intent started(Class<? extends Activity> cls) {
        Intent found = null;
        // Reads the application's queue, which sees starts from any activity. Like the loop above,
        // it consumes every queued intent.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** Opens a screen as Android starts it (Screens.launch, typed for the caller). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked, so a caller that declares the wrong activity type gets a
        // ClassCastException where the result is assigned.
        return (T) Screens.launch(intent);
    }

    /** Opens a screen the given one started; the starting screen is paused meanwhile, as on a device. */
    static <T extends Activity> T openOver(Activity below, Intent intent) throws ClassNotFoundException {
        // The lower screen is paused before the new one is created, in the order a device uses.
        Screens.controller(below).pause();
        return open(intent);
    }

    /** The screen below comes back to the front. */
    static void resume(Activity below) {
        Screens.controller(below).resume();
        Screens.settle(Duration.ofMillis(300));
    }

    /** Turns the device, as the system does (a changed configuration). */
    static void rotate(Activity screen, String qualifier) {
        // The new qualifiers change the resource configuration first; the controller then applies
        // the change to the activity.
        RuntimeEnvironment.setQualifiers(qualifier);
        Screens.controller(screen).configurationChange();
        Screens.settle(Duration.ofMillis(50));
    }
}
