package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;

/**
 * The Fragment containing the list of testing Preferences.
 */
public class TestingFragment extends PWPreferenceFragmentBase {

    /** Self-referential tag -- for logging. */
    public static final String TAG = "TestingFragment";

    /** Marker object for updating the dynamic prefs. */
    private static final Object dynamicPrefsLock = new Object();

    /** Set to true when listeners are attached and false once removed. */
    private boolean listenersAttached;

    /**
     * Normal Constructor.
     */
    public TestingFragment() {
        // No setup happens here; the preferences are built in onRebuildPreferences.
        super();
    }



    //============================================
    // Private convenience methods.
    //============================================

    /**
     * Convenience method to return a {@link Preference} object for the dynamic test button.
     *
     * @return The requested Preference; or null if it can't be retrieved.
     */
    private Preference findButtonPreference() {

        // Open up the shared preferences.
        Resources resources = getResources();
        // Null resources give null, the same result as a missing key, so callers only need one
        // check.
        if (null == resources) {
            return null;
        }

        String key = resources.getString(R.string.test_dynamic_button__key);
        return getPreference(key);
    }

    /**
     * Convenience method to return a {@link PWXCheckBoxPreference} object.
     *
     * @return The requested Preference; or null if it can't be retrieved.
     */
    private PWXCheckBoxPreference findCheckBoxPreference() {

        // Open up the shared preferences.
        Resources resources = getResources();
        if (null == resources) {
            return null;
        }

        String key = resources.getString(R.string.test_dynamic_checkbox__key);
        return findCheckBoxPreference(key);
    }

    /**
     * Convenience method to return a {@link PWXEditNumberPreference} object.
     *
     * @param keyId      The name of the key's string resource.
     *
     * @return The requested Preference; or null if it can't be retrieved.
     */
    private PWXEditNumberPreference findEditNumberPreference(String keyId) {

        // keyId is a resource name such as "test_dynamic_editnumber1__key", not an R id; it is
        // resolved by name through StringUtils.
        PWXEditNumberPreference pref;
        String key;

        Resources resources = getResources();
        // Resources are only checked here so that a detached fragment returns null like the other
        // finders; the lookup itself goes by name.
        if (null == resources) {
            return null;
        }

        key = StringUtils.getStringResource(keyId, getContext());
        pref = findNumberPreference(key);

        return pref;
    }


    /**
     * Convenience method to return a {@link PWXEditTextPreference} object.
     *
     * @return The requested Preference; or null if it can't be retrieved.
     */
    private PWXEditTextPreference findEditTextPreference() {

        // Open up the shared preferences.
        Resources resources = getResources();
        if (null == resources) {
            return null;
        }

        String key = resources.getString(R.string.test_dynamic_edittext__key);
        return findEditTextPreference(key);
    }

    /**
     * Convenience method to return a {@link PWXListPreference} object.
     *
     * @return The requested Preference; or null if it can't be retrieved.
     */
    private PWXListPreference findListPreference() {

        PWXListPreference pref;

        // Open up the shared preferences.
        Resources resources = getResources();
        if (null == resources) {
            return null;
        }

        String key = resources.getString(R.string.test_dynamic_list__key);
        // The cast throws ClassCastException if this key is ever bound to a preference of another
        // type.
        pref = (PWXListPreference)findPreference(key);

        return pref;
    }

    /**
     * Returns null when the category is absent. That is only logged at debug level here, so the
     * caller must check and report it.
     */
    private PreferenceCategory findDynamicCategory() {

        String dynamicCategoryKey = PrefKeys.getDynamicCategory();
        // A preference under this key that is not a category makes the cast throw.
        PreferenceCategory prefCategory =  (PreferenceCategory)findPreference(dynamicCategoryKey);
        if (null == prefCategory) {

            // Log the failed attempt and return null.
            CLogger.debugTagged(TAG, "Category missing -- key: " + dynamicCategoryKey + " ... EXITING!");

        } else {
            CLogger.debugTagged(TAG, "Found category -- title: " + prefCategory.getTitle() + " ; key: " + dynamicCategoryKey);
        }
        return prefCategory;
    }

    /**
     * Returns null when the host activity is missing or is not a TestingSettings; a failed cast is
     * logged, not thrown.
     */
    private TestingSettings getTestingSettings() {

        TestingSettings settings = null;
        try {
            settings = (TestingSettings)getSettingsActivity();
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getTestingSettings -- problem: ", exc);
        }

        return settings;
    }



    //============================================
    // Methods to support testing.
    //============================================

    /**
     * Provided for testing purposes.  Describes the given value; does nothing if the value is null.
     *
     * @param key        The Key string whose value is being described.
     * @param value      The Object being described, namely the value whose key is specified.
     */
    private void describeValue(String key, Object value) {

        if (null == value) {
            return;             // BAIL OUT EARLY...
        }

        String description = value.toString();
    }

    /**
     * Static entry point that takes the fragment explicitly; it is called from the posted click
     * Runnable in attachBackButtonListener.
     */
    static void describeValueOf(TestingFragment tf, final String key, final Object value) {
        tf.describeValue(key, value);
    }


    //============================================
    // Methods that override base class methods.
    //============================================

    /**
     * Convenience method to add the testing {@link Preference} elements.  Returns <code>true</code>
     * if successful or <code>false</code> otherwise.
     *
     * @return A flag that is set to true if we were able to add the preferences;
     *         false otherwise.
     */
    private boolean addDynamicPreferences() {

        // Check preconditions.
        TestingSettings testingSettings = getTestingSettings();
        // Each precondition returns false before the category is touched, so a failed call leaves
        // the existing entries in place.
        if (null == testingSettings) {
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " +
                    "parent activity is null! EXITING");
            return false;
        }

        // Check preconditions.
        Resources resources = getResources();
        if (null == resources) {
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " +
                    "resources are null! EXITING");
            return false;
        }

        // Grab the category; if we can't find it, then bail out immediately.
        PreferenceGroup prefCategory = findDynamicCategory();
        if (null == prefCategory) {

            // Log the failed attempt and return false.
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " +
                    "Unable to find the dynamic pref category! EXITING");
            return false;
        }

        boolean success = false;
        ClientSettingsManager.getInstance();
        try {

            //======================================
            // Clear all dynamic preferences first.
            //======================================

            // Need to clear them all the prefs so they don't get duplicated (which of course fails during the add).
            prefCategory.removeAll();

            ////////////////////////////////////////////
            // Begin Preferences.
            ////////////////////////////////////////////

            String categoryKey = PrefKeys.getDynamicCategory();     // all test prefs go in the dynamic category

            // Add all our preferences...
            String label = resources.getString(R.string.test_dynamic_checkbox__label);
            // Each entry below follows one pattern: read its stored value, fall back on a read
            // failure, and add it only when no preference with that key exists yet.
            String key = resources.getString(R.string.test_dynamic_checkbox__key);
            boolean initialValue;
            try {
                initialValue = SettingsManager.getSettingAsBoolean(key);
            } catch (Exception exc) {
                CLogger.unconditionalInfo(TAG, "addDynamicPreferences -- " +
                        "problem reading key: " + key);
                // An unreadable checkbox value starts unchecked.
                initialValue = false;
            }

            PWXCheckBoxPreference pref = findCheckBoxPreference();
            if (null == pref) {
                SettingsBase.addCheckBoxPreference(testingSettings, prefCategory,
                        key, label, initialValue, categoryKey);
            }

            label = resources.getString(R.string.test_dynamic_edittext__label);
            key = resources.getString(R.string.test_dynamic_edittext__key);
            // Stays null on a read failure, and is passed through as null.
            String defaultValue = null;
            try {
                defaultValue = SettingsManager.getSettingAsString(key);
            } catch (Exception exc) {
                CLogger.unconditionalInfo(TAG, "addDynamicPreferences -- " +
                        "problem reading key: " + key);
            }
            PWXEditTextPreference pref2 = findEditTextPreference();
            if (null == pref2) {
                SettingsBase.addTextPreference(testingSettings, prefCategory,
                        key, label, null, defaultValue, categoryKey);
            }

            label = resources.getString(R.string.test_dynamic_editnumber1__label);
            key = resources.getString(R.string.test_dynamic_editnumber1__key);
            defaultValue = null;
            try {
                defaultValue = SettingsManager.getSettingAsString(key);
            } catch (Exception exc) {
                CLogger.unconditionalInfo(TAG, "addDynamicPreferences -- " +
                        "problem reading key: " + key);
            }

            // A missing first number defaults to "-1" and gets no ".0" suffix, so it stays in
            // integer form.
            if (null == defaultValue) {
                defaultValue = "-1";
            }

            // Uses the resource name, not the key string resolved above; both refer to the same
            // resource.
            PWXEditNumberPreference pref3 = findEditNumberPreference("test_dynamic_editnumber1__key");
            if (null == pref3) {
                SettingsBase.addNumericPreference(testingSettings, prefCategory,
                        key, label, null, defaultValue, categoryKey);
            }

            label = resources.getString(R.string.test_dynamic_editnumber2__label);
            key = resources.getString(R.string.test_dynamic_editnumber2__key);
            defaultValue = "0";
            try {
                defaultValue = SettingsManager.getSettingAsString(key);
            } catch (Exception exc) {
                CLogger.unconditionalInfo(TAG, "addDynamicPreferences -- " +
                        "problem reading key: " + key);
            }
            if (null == defaultValue) {
                defaultValue = "0";
            }
            // Forces decimal form on the second number, e.g. "5" becomes "5.0" and "2.5" is kept
            // as is; a missing value gives "0.0".
            if (!defaultValue.contains(".")) {
                defaultValue += ".0";
            }

            PWXEditNumberPreference pref4 = findEditNumberPreference("test_dynamic_editnumber2__key");
            if (null == pref4) {
                SettingsBase.addNumericPreference(testingSettings, prefCategory,
                        key, label, null, defaultValue, categoryKey);
            }

            key = resources.getString(R.string.test_dynamic_list__key);
            label = resources.getString(R.string.test_dynamic_list__label);
            String dialogTitle = resources.getString(R.string.general_dialog_list__title);

            PWXListPreference pref5 = findListPreference();
            if (null == pref5) {
                pref5 = SettingsBase.addListPreference(testingSettings, prefCategory,
                        key, label, dialogTitle, categoryKey);
            }

            // Without the list preference we give up here.
            if (null == pref5) {
                // Returning here still runs the finally block, which logs "failed!" because
                // success is still false.
                return false;
            }

            // Fill the list with the temperature units.
            try {
                // A failure filling the entries is only logged at debug level and does not fail
                // the build; the list is then left without entries.
                pref5.setEntries(R.array.units_temperature__labels);
                pref5.setEntryValues(R.array.units_temperature__values);
                pref5.setInitialValue(null);
            } catch (Exception exc) {
                CLogger.debugWithThrowable(TAG, "addDynamicPreferences -- " +
                        "failed to set entries/labels for interval", exc);
            }

            String buttonKey = resources.getString(R.string.test_dynamic_button__key);
            String buttonLabel = resources.getString(R.string.test_dynamic_button__label);
            String buttonSummary = resources.getString(R.string.test_dynamic_button__summary);

            Preference buttonPref = findButtonPreference();
            if (null == buttonPref) {
                // The button is added last, with its own layout; attachBackButtonListener finds it
                // by buttonKey afterwards.
                SettingsBase.addButtonPreference(testingSettings, prefCategory,
                        buttonKey, buttonLabel, buttonSummary, categoryKey, R.layout.dev_logout_button_preference);
            }

            // Only reached when every step above ran without throwing.
            success = true;

        } catch(Exception exc) {
            // Log error and reset flag.
            success = false;
            CLogger.logWithPriority(TAG, Log.ERROR, "addDynamicPreferences -- " +
                    "problem: ", exc);

        } finally {

            // Log the outcome
            if (success) {
                CLogger.debugTagged(TAG, "addDynamicPreferences -- " +
                        "complete");
            } else {
                CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " +
                        "failed!");
            }
        }

        // All done.
        return success;
    }

    /**
     * The super call comes first, so the base class records listeners as added even when a check
     * below returns early.
     */
    @Override
    protected void setListenersAdded() {

        // Log entry and check preconditions.
        String methodName = ".addPreferenceListeners -- ";
        String logPrefix = TAG + methodName;
        super.setListenersAdded();

        // Check preconditions.
        SettingsBase parent = getTestingSettings();
        // Without the TestingSettings host, no listener is attached and listenersAttached stays
        // false.
        if (null == parent) {
            CLogger.log(TAG, Log.ERROR, logPrefix +
                    "activity was null! EXITING");
            return;
        }

        // Check preconditions.
        Handler handler = getHandler();
        if (null == handler) {
            CLogger.log(TAG, Log.ERROR, logPrefix +
                    "handler was null!");
            return;
        }

        // Begin code section to add our preference listeners...
        ClientSettingsManager.getInstance();
        CLogger.log(TAG, Log.INFO, logPrefix +
                " -- Adding listeners; note a prefs 'newValue' may be rejected (particularly dates/times etc)");

        // The button's click listener needs this handler to post its work, so a null handler
        // returns early above.
        attachBackButtonListener(handler);

        // Flag that we've tried to add all the preference listeners successfully.
        listenersAttached = true;
    }

    @Override
    protected void onRebuildPreferences() {

        // Building and attaching run under the same lock. The category is cleared and refilled
        // each time, so the new button needs its listener again.
        synchronized (dynamicPrefsLock) {

            // Add the dynamic preferences.
            boolean success = addDynamicPreferences();

            // Now add all the preference listeners...
            if (success) {
                // Listeners are only attached after a full successful build; after a failure the
                // button may be missing.
                setListenersAdded();
            } else {
                CLogger.log(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- " +
                        "problem adding prefs (no listeners added either)");
            }
        }
    }

    @Override
    protected String getPrefXmlFile() {
        return "testing_prefs";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassname() {
        return TAG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void removePreferenceListeners() {

        // The prefix names removePreferenceListeners and is only used for logging.
        String methodName = ".removePreferenceListeners -- ";
        String logPrefix = TAG + methodName;
        try {
            Preference pref;

            // Remove the listener.
            pref = findButtonPreference();
            if (null != pref) {
                // Detaching by key reaches the current button object; after a rebuild that is the
                // instance that got the listener.
                pref.setOnPreferenceClickListener(null);
            }

            // Set all the booleans to false since we've attempted to remove all.
            listenersAttached = false;

        } catch(Exception exc) {
            // Log error...
            CLogger.logWithPriority(TAG, Log.ERROR, logPrefix +
                    "problem removing listeners: ", exc);

        } finally {
            // Runs even after an exception, so the base flag and the base class cleanup never get
            // skipped.
            clearListenersAdded();
            super.removePreferenceListeners();
        }
    }

    /**
     * A null handler makes this a no-op, with no warning logged.
     */
    public void attachBackButtonListener(final Handler handler) {

        // Check the handler.
        if (null == handler) {
            return;             // BAIL OUT EARLY...
        }

        final String logPrefix = TAG + ".onPreferenceClick ";
        Preference buttonPref = findButtonPreference();
        if (buttonPref != null) {

            // Sink key within scope of listener.
            final String myKey = buttonPref.getKey();

            // Now add the click handler...
            buttonPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    CLogger.debugTagged(TAG, logPrefix +
                            "called {key: " + myKey + "}");

                    // When clicked, run the handler...
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Exceptions are caught inside the Runnable so that they are logged
                            // and do not propagate out of the handler's run.
                            try {

                                // Describe the test value...
                                describeValueOf(TestingFragment.this, myKey, "Hasta la vista, baby.");

                            } catch(Exception exc) {
                                CLogger.errorWithThrowable(TAG, "Problem with toast", exc);
                            }
                        }
                    },
                    0);

                    // Flag the click was handled.
                    return true;
                }
            });

        } else {
            // The layout is only added after a successful addDynamicPreferences, so this warning
            // usually means that build failed.
            CLogger.warn(TAG, getClassname() + " Failed to find back Button!");
        }
    }
}
