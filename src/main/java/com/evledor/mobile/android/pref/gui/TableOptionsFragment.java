/*
 * Builds the dynamic parts of the table-options preference screen and watches one of its settings.
 * onRebuildPreferences, under a lock shared by all instances of the class, calls
 * addDynamicPreferences. That method first fills the direction-indicator list's entries. It then
 * creates or refreshes four forecast-model checkboxes in the location-forecast category. Each box
 * is checked from its stored show setting and enabled only when a matching availability setting is
 * true. A note preference is shown when no model is available. A change listener on the direction
 * list then writes new values into SettingsManager and sets listenersAdded, which
 * removePreferenceListeners later clears.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;

public class TableOptionsFragment
    extends PWPreferenceFragmentBase
{
    /**
     * Used as the log tag and also returned by getClassname, so log prefixes and the class name
     * match.
     */
    public static final String TAG = TableOptionsFragment.class.getSimpleName();

    /**
     * Static, so rebuilds running in different fragment instances cannot add or update the dynamic
     * preferences at the same time.
     */
    private static final Object dynamicPrefsLock = new Object();
    /**
     * Private method to find preference category using the category key provided
     */
    private PreferenceCategory
    findCategory(String categoryKey) {
        
        // A null key is logged and returned as null, which every caller treats the same as a
        // category that is not on the screen.
        if (categoryKey == null) {
            CLogger.warn(TAG, "getPref_Dev_Category -- categoryKey is null!");
            return null;
        }
        
        // The cast expects the key to name a PreferenceCategory; a different Preference type
        // stored under that key would throw ClassCastException here rather than return null.
        PreferenceCategory category = (PreferenceCategory) findPreference(categoryKey);
        
        if (category == null) {
            CLogger.debugTagged(TAG, "Didn't find the expected Category: " + categoryKey + " ... exiting!");
        } else {
            CLogger.debugTagged(TAG, "Found category -- title: " + category.getTitle() + " ; key: " + categoryKey);
        }
        
        return category;
    }

    /**
     * Getter for the category holding the display settings of this fragment.
     *
     * @return The PreferenceCategory to display some settings for this fragment.
     */
    protected PreferenceCategory
    getDisplayCategory() {
        // Both the display-step check in addDynamicPreferences and updateDisplaySettings resolve
        // the category through this key, so a missing category fails both.
        String idStr = PrefKeys.getTableSettingsCategory();
        return findCategory(idStr);
    }

    protected PreferenceCategory
    getLocationForecastCategory() {
        String idStr = PrefKeys.getLocationForecastModelsCategory();
        return findCategory(idStr);
    }

    private PWXListPreference
    findDirectionPref() {
        // Shared by listener setup and removal, so both act on the same list preference.
        String keyStr = PrefKeys.getDirectionIndicator();
        return findListPreference(keyStr);
    }

    private Preference
    findNotApplicablePref() {
        String keyStr = PrefKeys.getLocationForecastModelsNotApplicable();

        // Callers compare the result with null to decide whether the note already exists before
        // adding or removing it.
        return getPreferenceOrNull(keyStr);

    }

    private TableOptionsSettings
    getPreferencesSettings() {
        TableOptionsSettings settingsActivity = null;
        // If the host activity is another SettingsBase subclass, the cast throws. The exception is
        // logged, and null is returned for setListenersAdded to treat as failure.
        try {
            SettingsBase settingsBase = getSettingsActivity();
            settingsActivity = (TableOptionsSettings) settingsBase;
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getPreferencesSettings -- problem: ", ex);
        }
        return settingsActivity;
    }

    /**
     * Helper to set the entries and values of the direction-indicator list preference.
     */
    private boolean
    updateDisplaySettings()
    {
        final String tag = TAG + ".updateDisplaySettings -- ", key;

        // Returning false here makes addDynamicPreferences skip the forecast-model step entirely.
        final Preference parent = getDisplayCategory();
        if (parent == null) {
            CLogger.warn(TAG, tag + "Unable to find the root pref category!");
            return false;
        }

        final Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, tag + "context is null");
            return false;
        }

        final Resources res = getResources();
        getSettingsActivity();
        final String categoryName = parent.getKey(),
                parentTitle = res.getString(R.string.general_dialog_list__title),
                prefXMLResKey = categoryName;

        // entries/values for the dir-ind pref
        key = PrefKeys.getDirectionIndicator();
        String defValue = res.getString(R.string.general_directionindicator__label);

        PWXListPreference dirIndListPref = findListPreference(key);
        if ((dirIndListPref == null)  &&  (dirIndListPref == null)) {
            CLogger.debugTagged(TAG, tag + "failed to find list pref: " + key);
        }

        // The entries array and the values array are matched by index, so both are set together.
        // An exception here is only logged, and the method still reports success.
        if (dirIndListPref != null) {
            try {
                // set-up entries/labels
                dirIndListPref.setEntries(R.array.general_directionindicator__labels);
                dirIndListPref.setEntryValues(R.array.general_directionindicator__values);
                dirIndListPref.setInitialValue(null);
            }
            catch (Exception ex) {
                CLogger.debugWithThrowable(TAG, tag + "failed to set entries/labels for list: " + key,
                    ex);
            }
        }

        // Returns true even when the direction list was not found; only a missing category or
        // context counts as failure.
        return true;
    }

    /**
     * Helper to add custom prefs to the prefs manager, based on available location forecast models.
     *
     */
    private boolean
    updateLocationForecastModelPrefs()
    {
        final String tag = "updateLocationForecastModelPrefs -- ";

        // All locationforecastmodel prefs to go in this category
        final PreferenceCategory targetPreference = getLocationForecastCategory();
        if (targetPreference == null) {
            CLogger.warn(TAG, tag + "Unable to find the root pref category!");
            return false;
        }

        // Get context to figure out preferences
        final Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, tag + "context is null");
            return false;
        }

        final Resources res = getResources();
        getSettingsActivity();
        final String categoryName = targetPreference.getKey(),
            parentTitle = res.getString(R.string.general_dialog_list__title),
            prefXMLResKey = categoryName; // the key under which the new prefs are added

        String key;
        String title;
        // isChecked and hasPrefs are reused by all four model blocks; each block assigns them
        // again before reading them.
        boolean isChecked = false;
        boolean hasPrefs = false;
        // Counts models whose availability setting is true. For example, with only HRRR and NAM
        // available it ends at 2 and the note is removed; with none it stays 0 and the note is
        // added.
        int prefsFound = 0;

        //Read and have a boolean true if we showArome
        key = PrefKeys.getTablesShowArome();
        title = res.getString(R.string.tables_showarome__label);

        try {
            isChecked = SettingsManager.getSettingAsBoolean(key);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);
            // When the stored show value cannot be read, the checkbox defaults to checked.
            isChecked = true;
        }

        // An existing checkbox is reused, so repeated rebuilds refresh it instead of adding a
        // duplicate under the same key.
        PWXCheckBoxPreference arome = findCheckBoxPreference(key);

        if (arome == null) {
            arome = SettingsBase.addCheckBoxPreference(context, targetPreference, key, title, isChecked, prefXMLResKey);
        }

        // A failed creation ends the whole method with false, leaving later models and the note
        // untouched.
        if (arome == null)
            return false;

        // Applied to reused checkboxes as well, so a rebuild always reflects the stored show
        // value.
        arome.setCheckedValue(isChecked);
        // The availability setting has its own resource key, separate from the show key read
        // above.
        String aromeKey = res.getString(R.string.tables_hasarome__key);
        try {
            // converts between Integer and Boolean/String values
            hasPrefs = SettingsManager.getSettingAsBooleanWithConversion(aromeKey);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);
            hasPrefs = false;
        }

        // An unavailable model stays visible and keeps its checked value but cannot be toggled;
        // only enabled models raise prefsFound.
        if (hasPrefs == false) {
            arome.setEnabled(false);
        } else {
            arome.setEnabled(true);
            prefsFound++;
        }

        //Read and have a boolean true if we showHrrr
        key = PrefKeys.getTablesShowHrrr();
        title = res.getString(R.string.tables_showhrrr__label);

        try {
            isChecked = SettingsManager.getSettingAsBoolean(key);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);
            isChecked = true;
        }

        PWXCheckBoxPreference hrrr = findCheckBoxPreference(key);

        if (hrrr == null) {
            hrrr = SettingsBase
                           .addCheckBoxPreference(context, targetPreference, key, title, isChecked,
                               prefXMLResKey);
        }

        if (hrrr == null)
            return false;

        hrrr.setCheckedValue(isChecked);
        String hrrrKey = res.getString(R.string.tables_hashrrr__key);
        try {
            // converts between Integer and Boolean/String values
            hasPrefs = SettingsManager.getSettingAsBooleanWithConversion(hrrrKey);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);

            hasPrefs = false;
        }

        if (hasPrefs == false) {
            hrrr.setEnabled(false);
        } else {
            hrrr.setEnabled(true);
            prefsFound++;
        }

        //Read and have a boolean true if we showNam
        key = PrefKeys.getTablesShowNam();
        title = res.getString(R.string.tables_shownam__label);

        try {
            isChecked = SettingsManager.getSettingAsBoolean(key);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);
            isChecked = true;
        }

        PWXCheckBoxPreference nam = findCheckBoxPreference(key);

        if (nam == null) {
            nam = SettingsBase
                          .addCheckBoxPreference(context, targetPreference, key, title, isChecked,
                              prefXMLResKey);
        }

        if (nam == null)
            return false;

        nam.setCheckedValue(isChecked);
        String namKey = res.getString(R.string.tables_hasnam__key);
        try {
            // converts between Integer and Boolean/String values
            hasPrefs = SettingsManager.getSettingAsBooleanWithConversion(namKey);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);
            hasPrefs = false;
        }

        if (hasPrefs == false) {
            nam.setEnabled(false);
        } else {
            nam.setEnabled(true);
            prefsFound++;
        }

        //Read and have a boolean true if we showUKMOUK
        key = PrefKeys.getTablesShowUkmoUk();
        title = res.getString(R.string.tables_showukmouk__label);

        try {
            isChecked = SettingsManager.getSettingAsBoolean(key);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);
            isChecked = true;
        }

        PWXCheckBoxPreference ukmo = findCheckBoxPreference(key);

        if (ukmo == null) {
            ukmo = SettingsBase
                          .addCheckBoxPreference(context, targetPreference, key, title, isChecked,
                              prefXMLResKey);
        }

        if (ukmo == null)
            return false;

        ukmo.setCheckedValue(isChecked);
        String ukmoKey = res.getString(R.string.tables_hasukmouk__key);
        try {
            // converts between Integer and Boolean/String values
            hasPrefs = SettingsManager.getSettingAsBooleanWithConversion(ukmoKey);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.WARN, tag + "problem reading key: " + key, e);
            hasPrefs = false;
        }

        if (hasPrefs == false) {
            ukmo.setEnabled(false);
        } else {
            ukmo.setEnabled(true);
            prefsFound++;
        }

        Preference na = findNotApplicablePref();


        // The note is added only when no model is available and it is not already present, so
        // rebuilds add at most one.
        if (prefsFound == 0) {
            if (na == null) {
                key = PrefKeys.getLocationForecastModelsNotApplicable();
                title = res.getString(R.string.table_locationforecastmodels_notapplicable__label);
                String summary = null;
                SettingsBase
                    .addNotePreference(context, targetPreference, key, title, summary);
            }

        } else {
            // Once any model is available, an existing note is removed from the category.
            if (na != null) {
                targetPreference.removePreference(na);
            }

        }

        CLogger.debugTagged(TAG, tag + "complete");
        return true;
    }

    private boolean
    addDynamicPreferences() {
        final String tag = "addDynamicPreferences -- ";

        // Fails early with the same category lookup that updateDisplaySettings repeats.
        final PreferenceCategory rootPreference = getDisplayCategory();
        if (rootPreference == null) {
            CLogger.log(TAG, Log.ERROR, tag + "Unable to find the first pref category!");
            return false;
        }

        boolean allDone = updateDisplaySettings();
        if (!allDone) {
            CLogger.log(TAG, Log.ERROR, tag + "updateDisplaySettings() failed");
        }

        // The forecast-model step runs only when the display step succeeded.
        if (allDone) {
            allDone = updateLocationForecastModelPrefs();
        }

        if (!allDone) {
            CLogger.log(TAG, Log.ERROR, tag + "updateLocationForecastModelPrefs() failed");
        }

        CLogger.debugTagged(TAG, tag + "complete");

        return allDone;
    }

    /**
     * Whether the preference listeners have been added successfully.
     */
    private volatile boolean listenersAdded = false;

    /**
     * Override to add listeners for prefs which need it for monitoring changes.
     */
    @Override
    protected void
    setListenersAdded() {
        final String tag = TAG + ".addPreferenceListeners -- ";
        // Cleared first, so an early return leaves it false and onRebuildPreferences reports the
        // listeners as failed.
        listenersAdded = false;

        final TableOptionsSettings settings = getPreferencesSettings();
        if (settings == null) {
            CLogger.log(TAG, Log.ERROR, tag + "activity was null! EXITING");
            return;
        }

        final ClientSettingsManager csm = ClientSettingsManager.getInstance();

        Preference tempPref;

        //  wind direction indicator listener
        {
            tempPref = findDirectionPref();
            if (tempPref != null) {
                // The key is captured once so the listener always writes under the key of the
                // preference it was attached to.
                final String prefKey = tempPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + tag + "adding listener for: " + prefKey);
                {
                    Preference.OnPreferenceChangeListener listener2 = new Preference.
                                                                          OnPreferenceChangeListener() {
                        @Override
                        public boolean
                        onPreferenceChange(Preference pref, Object newVal) {
                            PWXListPreference listpref = (PWXListPreference)pref;

                            final String tag2 = tag + " {onPreferenceChange} ";

                            {
                                CLogger.log(TAG, Log.DEBUG, tag2 + listpref.getKeyTag() +
                                    "changed to: " + newVal);
                            }

                            // Stores the new value in SettingsManager under the captured key.
                            // Returning true lets the preference also accept and persist the
                            // value.
                            SettingsManager.addSettingNatively(prefKey, newVal,
                                tag);

                            return true;
                        }
                    };
                    tempPref.setOnPreferenceChangeListener(listener2);
                }
            } else {
                // A missing direction list is only warned about; the flag below is still set to
                // true.
                CLogger.warn(TAG, getClassname() + " Failed to find wind direction pref!");
            }
        }
        listenersAdded = true;
    }

    /**
     * Removes the preference listeners added by {@link #setListenersAdded()}.
     */
    @Override
    protected void
    removePreferenceListeners() {
        String methodTag = TAG + ".removePreferenceListeners -- ";

        try {
            //  wind direction indicator listener
            resetPreference(findDirectionPref());
            listenersAdded = false;
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "problem removing listeners: ", ex);
        } finally {
            clearListenersAdded();
            super.removePreferenceListeners();
        }
    }

    /**
     * Adds the dynamic prefs and their listeners for this fragment.
     */
    @Override
    protected void
    onRebuildPreferences() {
        // Building preferences and attaching listeners happen as one locked step, listeners only
        // after the preferences exist.
        synchronized (dynamicPrefsLock) {
            // inserts settings unique to this fragment
            try {
                final boolean dynamicPrefsAdded = addDynamicPreferences();
                if (!dynamicPrefsAdded) {
                    throw new IllegalStateException(
                        "buildDynamicPrefsForFragment -- failed to add prefs successfully");
                }
                setListenersAdded();
                if (!listenersAdded) {
                    throw new IllegalStateException(
                        "buildDynamicPrefsForFragment -- failed to add listeners");
                }
            } catch (Exception ex) {
                // Failures are logged, not rethrown, so the screen stays up with whatever was
                // built.
                CLogger.logWithPriority(TAG, Log.ERROR,
                    "buildDynamicPrefsForFragment -- problem adding prefs/listeners: ", ex);
            }
        }
    }

    @Override
    protected void
    onPrefsReloaded() {
        // dump all java prefs to log
        SettingsPrefsBase.dumpAllPrefs();
    }

    @Override
    protected String
    getPrefXmlFile() {
        // Name of the preferences XML resource that holds this screen's static entries and
        // categories.
        return "tableoptions_prefs";
    }

    @Override
    public String getClassname() {
        return TAG;
    }
}
