/*
 * Builds the motoring settings screen, whose preferences are created in code. performSetup puts
 * the activity into dynamic mode, createPrefFragment shows the motoring fragment, and
 * buildDynamicPrefs fills the motoring category. To fill it, the category is cleared, the
 * enable-motoring checkbox is added from the stored setting, and boat and wind speed inputs are
 * added only when that checkbox is checked. A change to a tracked key goes to the base class and
 * then triggers refreshFragment, so toggling the checkbox can add or remove the nested inputs.
 * isKeyAllowed accepts only the keys in the static internalKeys list.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;

import java.util.ArrayList;

/**
 * Settings screen for the motoring-related preferences.
 */
public class MotoringSettings extends SettingsCommon {

    private static final String TAG = MotoringSettings.class.getSimpleName();

    /** Tells us if the 'motoring' checkbox is enabled or not. */
    public enum MotoringEnabledState {
        /**
         * The code values are fixed at 0, 1 and 2, but only the enum constants themselves are
         * compared inside this class.
         */
        UNKNOWN(0),
        CHECKED(1),
        UNCHECKED(2);

        final public int code;
        private MotoringEnabledState(int code) { this.code = code; }
    }

    /**
     * Public key constant for this screen; no code in this class reads it.
     */
    public static final String KEY_MOTORING = "route_prefs";

    /**
     * Internal set of keys accepted by isKeyAllowed().
     */
    private static ArrayList<String> internalKeys = null;
	static {
        // Filled once when the class loads with four keys: the child-pane change list key plus the
        // enable, boat speed and wind speed keys. isKeyAllowed matches against them with exact
        // string equality.
        if (internalKeys == null) {
            internalKeys = new ArrayList<String>();
            internalKeys.add("Internal_ChildpanePrefChangeList");
            internalKeys.add(PrefKeys.getEnableMotoring());
            internalKeys.add(PrefKeys.getMotoringBoatSpeed());
            internalKeys.add(PrefKeys.getMotoringWindSpeed());
        }
    }

    /**
     * The tag is shared with MotoringFragment, so createPrefFragment can find an already attached
     * instance of that fragment.
     */
    public String getPrefFragmentTag() { return MotoringFragment.TAG; }

    @Override
    protected void buildStaticPrefs(PreferenceScreen prefScreen) {
        // Only logs at error level and adds nothing; this screen builds its preferences through
        // buildDynamicPrefs instead.
        CLogger.log(TAG, Log.ERROR, "addPreferenceListenersForActivity() -- shouldn't be here!");
    }

    @Override
    protected boolean isKeyAllowed(String key) {
        // Searches the four listed keys; a null or unlisted key returns false.
        return (internalKeys != null && internalKeys.contains(key));
    }

    @Override
    protected String getPrefsTitle() {
        return getString(R.string.pref_motoring_title);
    }

    @Override
    protected boolean isValidPrefFragment(String name) {
        // Accepts only the fully qualified class name of MotoringFragment, so no other fragment
        // class passes this check.
        return MotoringFragment.class.getName().equals(name);
    }

    @Override
    protected int getPrefsResourceId() { return R.xml.motoring_headers; }

    @Override
    protected String getPrefsSubtitle() { return null; }

    @Override
    public boolean onIsMultiPane() { return false; }

    @Override
    protected void performSetup() {
        // The bundle is marked optional before the base setup runs. After the base setup, the
        // screen is switched to dynamic mode and dirty tracking is turned off.
        setBundleOptional();
        super.performSetup();
        onBeforeSetup(true);
        setPrefMode(PrefMode.DYNAMIC);
        setSkipDirtyTracking(true);
    }

    /**
     * Find the motoring fragment by its tag (or create a new one) and show it as the content.
     */
    @Override
    protected void createPrefFragment() {
        String fragmentTag = getPrefFragmentTag();
        String msg = getLogTag() + " -- getPWPrefFragment: we want a fragment with tag: " + fragmentTag;
        // A fragment already registered under the tag, such as one retained by the fragment
        // manager, is reused before a new one is created.
        PWPreferenceFragment fragment = (PWPreferenceFragment) getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment == null) {
            msg = getLogTag() + " -- getPWPrefFragment: creating new fragment";
            fragment = newPrefFragment();
        }
        else {
            msg = getLogTag() + " -- getPWPrefFragment: fragment already existed";
        }
        if (fragment != null) {
            // Replaces the whole content view and registers the fragment under the tag, so the
            // next lookup by that tag finds it.
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, fragmentTag).commit();
        }
        else {
            // Reached only when newPrefFragment returned null; the content view is then left as it
            // was.
            SentryLogger.error(TAG, getLogTag() + " -- getPWPrefFragment: unable to create/find fragment with tag: " + fragmentTag);
        }
    }

    protected PWPreferenceFragment newPrefFragment() {
        // Delegates to MotoringFragment's static findPrefScreen; a null result is reported by
        // createPrefFragment.
        return MotoringFragment.findPrefScreen();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A key that fails shouldTrackKey is dropped without reaching the base class or refreshing
        // the fragment.
        if (shouldTrackKey(key)) {
            super.onSharedPreferenceChanged(prefs, key);
            String msg = "pref changed ; key: " + key;
            // Refreshing after each tracked change lets buildMotoringPrefs add or remove the speed
            // inputs when the checkbox toggles.
            refreshFragment();
        }
        else {
            String msg = "IGNORING pref change ; key: " + key;
        }
    }

    /**
     * Build the dynamic preferences for the given PreferenceScreen.
     *
     * @param screen
     */
    @Override
    protected void buildDynamicPrefs(final PreferenceScreen screen) {
        final String tag = getLogTag();
        final String msg = tag + ".buildDynamicPrefsForActivity ... trying to do stuff";
        // A null screen builds nothing.
        if (null != screen) {
            buildMotoringPrefs(screen);
        }
    }

    /**
     * Find the category holding the motoring prefs.
     */
    private PreferenceCategory findMotoringCategory(PreferenceScreen prefScreen) {
        String key = PrefKeys.getChildPaneMotoringCategory();
        // The preference under this key is cast to PreferenceCategory, so a preference of another
        // type there throws ClassCastException.
        PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(key);
        if (category == null) {
            String msg = "Category missing -- key: " + key + " ... EXITING!";
        }
        else {
            String msg = "Found category -- title: " + category.getTitle() + " ; key: " + key;
        }
        // Returns null when the category is absent; buildMotoringPrefs then aborts without
        // touching the screen.
        return category;
    }

    /**
     * Find the 'enable motoring' checkbox on the given screen.
     *
     * @param prefScreen
     */
    public static PWCheckBoxPreference findMotoringCheckBox(PreferenceScreen prefScreen) {
        String key = PrefKeys.getEnableMotoring();
        // Returns null when no preference has the key; a preference of another type under the key
        // throws ClassCastException on the cast.
        return (PWCheckBoxPreference) prefScreen.findPreference(key);
    }

    /**
     * Maps the checkbox to one of three states: UNKNOWN for a null screen or a missing checkbox,
     * otherwise CHECKED or UNCHECKED from isChecked.
     */
    private MotoringEnabledState getMotoringEnabledState(PreferenceScreen screen) {
        if (screen == null) {
           CLogger.error(TAG, "getMotoringEnabledState -- pref screen is null");
           return MotoringEnabledState.UNKNOWN;
        }

        CheckBoxPreference checkBoxPreference = findMotoringCheckBox(screen);
        if (checkBoxPreference == null) {
            CLogger.error(TAG, "getMotoringEnabledState -- Unable to find motoringEnabled");
            return MotoringEnabledState.UNKNOWN;
        }
        else {
            boolean isChecked = checkBoxPreference.isChecked();
            String msg = "getMotoringEnabledState -- found checkbox currently: " + isChecked;
            return (isChecked) ? MotoringEnabledState.CHECKED : MotoringEnabledState.UNCHECKED;
        }
    }

    /**
     * Don't show nested prefs unless the main check box is enabled.
     */
    private boolean shouldShowNestedMotoringPrefs(PreferenceScreen prefScreen) {
        // Starts as false, so UNKNOWN, UNCHECKED and any exception during the lookup all hide the
        // nested prefs.
        boolean rc = false;
        try {
            MotoringEnabledState motoringEnabledState = getMotoringEnabledState(prefScreen);
            rc = (MotoringEnabledState.CHECKED == motoringEnabledState);
        }
        catch (Exception ex) {
            SentryLogger.errorWithThrowable(TAG, "problem in showNestedMotoringPrefs", ex);
        }
        return rc;
    }

    /**
     * Add preferences for configuring motoring stuff if user has enabled motoring routing.
     *
     * @param prefScreen
     */
    private void buildMotoringPrefs(PreferenceScreen prefScreen) {

        // Ensure we can find the correct category, abort here if not ...
        PreferenceCategory category = findMotoringCategory(prefScreen);
        if (category == null) {
            CLogger.error(TAG, "Unable to build the motoring prefs dynamically");
            return;
        }

        // Each rebuild clears the category and re-adds everything, so repeated refreshes never
        // leave duplicate prefs in it.
        Resources resources = getResources();
        String key = PrefKeys.getMotoringEdit();

        // Start from an empty category
        category.removeAll();

        final String ENABLE_MOTORING_KEY = PrefKeys.getEnableMotoring();

        String title = resources.getString(R.string.routing_enablemotoring__label);

        // Stays false if the stored value cannot be read or converted, so the checkbox then starts
        // unchecked.
        boolean enableMotoring = false;
        try {
            enableMotoring = SettingsManager.getSettingAsBooleanWithConversion(ENABLE_MOTORING_KEY);
        }
        catch (Exception ex) {
            String msg = "buildMotoringPrefs -- unable to get value for: " + key;
            CLogger.error(TAG, msg);
        }
        String msg = "buildMotoringPrefs -- enable motoring? " + enableMotoring;

        // The checkbox must be added before shouldShowNestedMotoringPrefs runs, because that check
        // reads the checkbox on the screen rather than the enableMotoring variable.
        SettingsCommon.addCheckBoxPreference(this, category, ENABLE_MOTORING_KEY,
                                             title, enableMotoring, null);

        // Allow all the rest of the motoring prefs to appear if motoring is enabled ...
        if (shouldShowNestedMotoringPrefs(prefScreen)) {
            // boat speed input (double) ...
            title = resources.getString(R.string.routing_motoringboatspeed__label);
            key = PrefKeys.getMotoringBoatSpeed();
            String description = resources.getString(R.string.routing_motoringspeed_dialog__message);
            // Defaults are given as strings: "8.0" here and "4.0" for wind speed, and both inputs
            // are set to DECIMAL input mode.
            String defaultValue = "8.0";
            // Both speed inputs name the enable-motoring key as their dependency, tying them to
            // the checkbox.
            String dependencyKey = ENABLE_MOTORING_KEY;
            SettingsCommon.addNumericPreference(this, category, key,
                                                title, description, defaultValue, dependencyKey)
                          .setInputMode(PWEditNumberPreference.InputMode.DECIMAL);

            // wind speed input (double) ... reuse some stuff
            String temp = resources.getString(R.string.routing_motoringwindspeed__label);
            // The wind speed input reuses the boat speed description text and the same dependency
            // key; only its title, key and default differ.
            key = PrefKeys.getMotoringWindSpeed();
            defaultValue = "4.0";
            SettingsCommon.addNumericPreference(this, category, key,
                                                temp, description, defaultValue, dependencyKey)
                          .setInputMode(PWEditNumberPreference.InputMode.DECIMAL);
        }
    } // buildMotoringPrefs()

}
