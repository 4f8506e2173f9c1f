/*
 * Activity that hosts TableOptionsFragment and persists its settings. runSetup commits the
 * fragment into the preferences container, then configures content, exit and result behaviour
 * through the base class. onSharedPreferenceChanged ignores the internal rebuild key and null
 * keys, and otherwise passes the change to the base class before writing or discarding it. onStop
 * saves to storage in two steps, logging two table options before, between and after the saves.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that hosts the settings for table forecasts.
 */
public class TableOptionsSettings
    extends SettingsBase
{

    public static final String TAG = TableOptionsSettings.class.getSimpleName();


    @Override
    protected String
    getActionBarSubtitle() {
        return null;
    }

    @Override
    protected String
    resolveTitle() {
        return getString(R.string.pref_table_title);
    }

    private boolean
    isRebuildPrefsKey(String prefKey) {
        // A null key is handled like the rebuild key, so such notifications never reach the base
        // handler or trigger a write.
        if (prefKey == null) {
            return true;
        }

        return prefKey.equals("Internal_RebuildPrefs");
    }

    private void
    writePrefsAndVerify() {

        //Log current setting of ShowLightning and ShowGust to compare later
        ArrayList<String> tableOptionsPrefKeys = new ArrayList<>(Arrays.asList("Tables_ShowGust", "Tables_ShowLightning"));

        SettingsPrefsBase.dumpGUIPrefSubset(tableOptionsPrefKeys);

        //Try and save
        try {
            // Each save step has its own try block, so a failure in the first still lets the
            // PWSharedSettings save run.
            SettingsPrefsBase.saveCurrentSettingsToStorage("writePrefs");
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "writePrefs -- problem #1: ", e);
        }

        //Log new setting of same pref
        SettingsPrefsBase.dumpGUIPrefSubset(tableOptionsPrefKeys);

        try {
            PWSharedSettings.savePrefs();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "writePrefs -- problem #2: ", e);
        }

        //Confirm settings have actually been set.
        for(String key : tableOptionsPrefKeys)  {
            // Read back after both saves, so the log shows the values as they stand once saving is
            // done.
            boolean aBoolean = SettingsManager.getSettingAsBooleanWithConversion(key);

            CLogger.log(TAG, Log.ERROR, "writePrefskey: " + key + " -> " + aBoolean);
        }

    }

    @Override
    protected void
    returnChangedPrefs() {
        // does nothing here
    }

    /**
     * Sets up the activity: hosts the table options fragment, then configures the common settings
     * behaviour.
     */
    @Override
    protected void
    runSetup()
    {
        setFragmentUsable(false);

        // commit() is asynchronous, so the fragment is attached after this method continues rather
        // than immediately.
        getSupportFragmentManager().beginTransaction().replace(R.id.preferences,
            new TableOptionsFragment()).commit();

        disableBundleCheck();

        CLogger.log(TAG, Log.ERROR,
            new StringBuilder().append("setup -- ").append("called setBundleArgsOptional...").
                toString());

        super.runSetup();

        setContentMode(ContentMode.DYNAMIC);

        setExitMode(ExitMode.SAVE);

        setSkipReturn(false);

        clearChildpaneChanges();

        setDirty(true);

        // The result defaults to cancelled unless later code changes it.
        setResult(RESULT_CANCELED);

        CLogger.log(TAG, Log.ERROR,
            new StringBuilder().append("setup -- ").append("setup()... done").toString());
    }

    @Override
    protected void
    onStop()
    {
        // The finally block guarantees super.onStop() runs, which Android requires even when
        // writing fails.
        try {
            // write currently known values before stopping
            writePrefsAndVerify();
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "onStop -- problem: ", ex);
        } finally {
            super.onStop();
        }
    }

    /**
     * Behaviour when this listener trips.
     *
     * @param prefs
     * @param updatedPrefKey
     */
    @Override
    public void
    onSharedPreferenceChanged(SharedPreferences prefs, String updatedPrefKey) {

        if (isRebuildPrefsKey(updatedPrefKey)) {
            return;
        }

        super.onSharedPreferenceChanged(prefs, updatedPrefKey);

        // Runs only after the base class has handled the change.
        writeOrDiscardPrefChanges();
    }
}
