/*
 * Builds a settings screen for display units and map layers and keeps the values the user picks in
 * sync with SettingsManager. On each rebuild, done under a static lock, addVersionInfo fills the
 * info category with app version, build code and WebView notes. Only if that succeeds does
 * setListenersAdded attach change listeners to six unit lists and six layer checkboxes; each
 * listener forwards the new value to SettingsManager under the preference's key. The same call
 * adds a click listener on the app version entry that posts delayed work to the host activity.
 * removePreferenceListeners detaches them again, and the listenersAdded field records whether the
 * last attach ran to its end.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

/**
 * Fills in the hooks of PWPreferenceFragmentBase: the XML name, the rebuild step, listener
 * attachment and listener removal.
 */
public class UnitMapFragment extends PWPreferenceFragmentBase {

    /**
     * Used as the log tag and returned by getClassname, so most log lines from this fragment carry
     * this name.
     */
    public static final String TAG = "UnitMapFragment";

    /**
     * Static, so it is shared by every instance of this fragment; two instances cannot run
     * onRebuildPreferences at the same time.
     */
    private static final Object LOCK = new Object();


    /**
     * These note lookups may return null; addVersionInfo creates the app version and code notes in
     * that case, but fails for the WebView notes.
     */
    private Preference getAppCodePref() { return getPreferenceOrNull(PrefKeys.getAppVersionCode()); }
    private Preference getAppVersionPref() { return getPreferenceOrNull(PrefKeys.getAppVersionName()); }
    private Preference getWebViewPackagePref() { return getPreferenceOrNull(PrefKeys.getWebViewPackageNote()); }
    /**
     * A null result here makes addVersionInfo return false, which stops onRebuildPreferences from
     * attaching listeners.
     */
    private Preference getWebViewVersionPref() {
        Resources res = getResources();
        return getPreferenceOrNull(PrefKeys.getWebViewVersionNote());
    } // method: getWebViewVersionPref()

    /**
     * Looks up the editable units category by its key from PrefKeys and returns null if it is
     * absent. The cast throws ClassCastException if that key belongs to a preference that is not a
     * category.
     */
    private PreferenceCategory getFirstPrefCategory() {
        PreferenceCategory prefCat = null;
        String prefKeyForFirstPrefCat = PrefKeys.getEditableUnitsCategory();
        prefCat = (PreferenceCategory) findPreference(prefKeyForFirstPrefCat);
        if (prefCat == null) {
            CLogger.debugTagged(TAG, "Category missing -- key: " + prefKeyForFirstPrefCat + " ... EXITING!");
        }
        else {
            CLogger.debugTagged(TAG, "Found category -- title: " + prefCat.getTitle() + " ; key: " + prefKeyForFirstPrefCat);
        } // if-else

        return prefCat;
    } // method: getFirstPrefCategory()


    /**
     * Get the hosting settings activity; logs and returns null on failure
     */
    private UnitMapSettings getPreferencesSettings() {
        String logTag = "getPreferencesSettings";

        try {
            return (UnitMapSettings)getSettingsActivity();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logTag +  " -- " + "problem: ", e);
        } // try-catch

        return null;
    } // method: getPreferencesSettings



    /*
        addDynamicPreferences
     */
    private boolean addDynamicPreferences() {
        String logTag = "addDynamicPreferences";
        boolean success = false;

        PreferenceCategory prefCat = getFirstPrefCategory();
        if (prefCat == null) {
            CLogger.log(TAG, Log.ERROR, logTag + " -- " + "Unable to find the first pref category!");
            return false;
        }

        try {
            // ====== CATEGORY: Version Info ======
            success = addVersionInfo();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logTag + " -- " + "problem building pref screen", e);
            return false;
        } // try-catch


        CLogger.debugTagged(TAG, logTag + " -- " + "complete");
        return success;
    } // method: addDynamicPreferences()

    /**
     * Returns true only when it reaches the end. It returns false early if the info category,
     * resources or host activity is missing, or if either WebView note is not on the screen. The
     * app version and build notes are created when missing, while the WebView notes must already
     * exist and only get new summaries.
     */
    private boolean addVersionInfo() {
        String logTag = "addVersionInfo";
        String versionInfo_key = null;
        boolean success = false;

        PreferenceCategory versionCat = getVersionCategory();
        if (versionCat == null) {
            CLogger.warn(TAG, logTag + " -- " + "Unable to build the prefs dynamically");
            return success;
        }

        CLogger.debugTagged(TAG, logTag + " -- " + "starting...");
        Resources res = getResources();
        if (res == null) {
            return success;
        }

        UnitMapSettings settings = getPreferencesSettings();
        if (settings == null) {
            return false;
        }

        // The category's own key is passed as the last argument of addNotePreference for each note
        // created below.
        versionInfo_key = versionCat.getKey();

        //
        // Prefs: showing APP VERSION, BUILD NUMBER, WebView
        //
        String versionBase = AppUtils.getVersionNameAsString();
        // A non-breaking space is appended to every value shown. For example, version name 1.2.3
        // gives the summary: label, three spaces, 1.2.3, then the non-breaking space.
        String versionSuffix = "\u00a0";
        String versionText = versionBase + versionSuffix;
        String preamble = res.getString(R.string.units_appversionnote__label);
        String summaryMessage = preamble + "   " + versionText;

        // If a preference is found under the version-name key, only its summary is rewritten, so
        // calling this again refreshes text; otherwise a new note is added under the
        // app-version-note key.
        Preference existingPref = getAppVersionPref();
        if (existingPref == null) {
            SettingsBase.addNotePreference(settings, versionCat, PrefKeys.getAppVersionNote(), summaryMessage, versionInfo_key);
        } else {
            existingPref.setSummary(summaryMessage);
            CLogger.debugTagged(TAG, logTag + " -- " + "app version preference already existed");
        }


        // The same steps for the build code, reusing versionSuffix and the shared summary
        // variables.
        versionBase = AppUtils.getVersionCodeAsString();
        versionText = versionBase + versionSuffix;
        preamble = res.getString(R.string.units_appcodennote__label);
        summaryMessage = preamble + "   " + versionText;
        existingPref = getAppCodePref();
        if (existingPref == null) {
            SettingsBase.addNotePreference(settings, versionCat, PrefKeys.getAppCodeNote(), summaryMessage, versionInfo_key);
        } else {
            existingPref.setSummary(summaryMessage);
            CLogger.debugTagged(TAG, logTag + " -- " + "app code preference already existed");
        }

        // Unlike the two notes above, this entry is never created here. If it is missing, the
        // method returns false after the app notes were already written, and the WebView version
        // note is left untouched.
        existingPref = getWebViewPackagePref();
        if (existingPref == null) {
            CLogger.log(TAG, Log.ERROR, logTag + " -- " + "failed to find webview package pref");
            return false;
        } else {
            preamble = res.getString(R.string.units_webivewpackagenote__label);
            // This default stays when reading the setting throws. If the read returns null
            // instead, string concatenation shows the word null followed by the non-breaking
            // space.
            versionBase = "-unknown-";
            try {
                versionBase = SettingsManager.getSettingAsString("Internal_WebViewPackage");
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, logTag + " -- " + "problem getting webview package", e);
            }
            versionText = versionBase + versionSuffix;
            summaryMessage = preamble + "   " + versionText;
            existingPref.setSummary(summaryMessage);
        }


        // Reached only if the package note existed; the same default and exception handling apply
        // to the WebView version setting.
        existingPref = getWebViewVersionPref();
        if (existingPref == null) {
            CLogger.log(TAG, Log.ERROR, logTag + " -- " + "failed to find webview version pref");
            return false;
        } else {
            preamble = res.getString(R.string.units_webviewversionnote__label);
            versionBase = "-unknown-";
            try {
                versionBase = SettingsManager.getSettingAsString("Internal_WebViewVersion");
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, logTag + " -- " + "problem getting webview version", e);
            }
            versionText = versionBase + versionSuffix;
            summaryMessage = preamble + "   " + versionText;
            existingPref.setSummary(summaryMessage);
        }



        CLogger.debugTagged(TAG, logTag + " -- " + "complete");
        return true;
    } // method: addVersionInfo()

    /**
     * Looks up the units info category, which holds the version notes; a null result makes
     * addVersionInfo give up before doing any other work.
     */
    private PreferenceCategory getVersionCategory() {
        PreferenceCategory prefCat = null;
        String prefKeyForVersionCat = PrefKeys.getUnitsInfoCategory();
        prefCat = (PreferenceCategory) findPreference(prefKeyForVersionCat);
        if (prefCat == null) {
            CLogger.debugTagged(TAG, "Category missing -- key: " + prefKeyForVersionCat + " ... EXITING!");
        }
        else {
            CLogger.debugTagged(TAG, "Found category -- title: " + prefCat.getTitle() + " ; key: " + prefKeyForVersionCat);
        } // if-else

        return prefCat;
    } // method: getVersionCategory()






    /*======================== START ::  FETCH_PREFERENCE (BASE) =======================*/
    public PWXListPreference getRainfallPref() { return findListPreference(PrefKeys.getUnitsRainfall()); }
    /**
     * Each unit list getter looks up its preference by a key from PrefKeys and may return null;
     * setListenersAdded skips such entries with a warning.
     */
    public PWXListPreference getTemperaturePref() { return findListPreference(PrefKeys.getUnitsTemperature()); }
    public PWXListPreference getWaveDirectionPref() { return findListPreference(PrefKeys.getUnitsWaveDirection()); }
    public PWXListPreference getWaveHeightPref() { return findListPreference(PrefKeys.getUnitsWaveHeight()); }
    public PWXListPreference getWindDirectionPref() { return findListPreference(PrefKeys.getUnitsWindDirection()); }
    public PWXListPreference getWindSpeedPref() { return findListPreference(PrefKeys.getUnitsWindSpeed()); }
    /**
     * The map-layer checkbox getters follow the same rule: a missing entry gives null and is
     * skipped when listeners are attached.
     */
    public PWXCheckBoxPreference getMarineWaterwayPref() { return findCheckBoxPreference(PrefKeys.getVectorMarine()); }
    public PWXCheckBoxPreference getCountryPref() { return findCheckBoxPreference(PrefKeys.getVectorCountry()); }
    public PWXCheckBoxPreference getPlaceNamesPref() { return findCheckBoxPreference(PrefKeys.getVectorPlaces()); }
    public PWXCheckBoxPreference getTerrainShadingPref() { return findCheckBoxPreference(PrefKeys.getVectorTerrainShading()); }
    public PWXCheckBoxPreference getBuildingsPref() { return findCheckBoxPreference(PrefKeys.getVectorBuildings()); }
    public PWXCheckBoxPreference getRoadsPref() { return findCheckBoxPreference(PrefKeys.getVectorRoads()); }
    /*======================== END ::  FETCH_PREFERENCE (BASE) =======================*/

    // ======= START: ADDING LISTENERS =======

    private
    boolean listenersAdded = false;

    /**
     * Despite its name, this attaches all the listeners. onRebuildPreferences calls it under LOCK
     * after addDynamicPreferences succeeds. A missing preference only logs a warning, while a
     * missing activity or handler ends the method before any listener is attached.
     */
    @Override
    protected
    void setListenersAdded() {
        // The log labels are final because the anonymous listeners below capture them and use them
        // long after this method returns.
        final String logTag = TAG + ".addPreferenceListeners";
        final String prefix = logTag + " -- ";
        final String clickListenerTag = TAG + ".OnPreferenceClickListener ";

        // The base class is told that listeners were added before any check below runs. An early
        // return for a null activity or handler therefore leaves that call made while
        // listenersAdded stays false.
        super.setListenersAdded();

        Preference chosenPref;
        PWXListPreference listPref;
        PWXCheckBoxPreference checkPref;
        // Kept as a final local so the delayed click Runnable can call recordSettingsClick on it.
        final UnitMapSettings settings = getPreferencesSettings();
        if (settings == null) {
            CLogger.log(TAG, Log.ERROR, prefix + "activity was null! EXITING");
            return;
        }

        // The click listener posts its work to this handler; without one the method stops here and
        // no preference gets a listener.
        final Handler handler = getHandler();
        if (handler == null) {
            CLogger.log(TAG, Log.ERROR, prefix + "handler was null!");
            return;
        }

        final ClientSettingsManager pwxSettings = ClientSettingsManager.getInstance();

        // For each unit list, the key is captured once when the listener is attached. On change,
        // the raw newValue is stored under that key through SettingsManager.addSettingNatively,
        // with prefix as the third argument. The preference's setter replaces any listener left
        // from an earlier rebuild.
        chosenPref = getWindSpeedPref();
        if (chosenPref != null) {
            listPref = (PWXListPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXListPreference ListPref = (PWXListPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ListPref.getKeyTag() + "changed to: " + newValue);
                    SettingsManager.addSettingNatively(key, newValue, prefix);
                    // Returning false instead would make the preference library reject the change
                    // and keep the old value shown.
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find wind speed pref!");
        }

        // Same handler as wind speed; only the captured key differs.
        chosenPref = getWindDirectionPref();
        if (chosenPref != null) {
            listPref = (PWXListPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXListPreference ListPref = (PWXListPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ListPref.getKeyTag() + "changed to: " + newValue);
                    SettingsManager.addSettingNatively(key, newValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find wind direction pref!");
        }

        // Same handler again, this time for the temperature unit key.
        chosenPref = getTemperaturePref();
        if (chosenPref != null) {
            listPref = (PWXListPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXListPreference ListPref = (PWXListPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ListPref.getKeyTag() + "changed to: " + newValue);
                    SettingsManager.addSettingNatively(key, newValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find temperature pref!");
        }

        // Same handler again, for the rainfall unit key.
        chosenPref = getRainfallPref();
        if (chosenPref != null) {
            listPref = (PWXListPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXListPreference ListPref = (PWXListPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ListPref.getKeyTag() + "changed to: " + newValue);
                    SettingsManager.addSettingNatively(key, newValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find rainfall pref!");
        }

        // Same handler again, for the wave height unit key.
        chosenPref = getWaveHeightPref();
        if (chosenPref != null) {
            listPref = (PWXListPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXListPreference ListPref = (PWXListPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ListPref.getKeyTag() + "changed to: " + newValue);
                    SettingsManager.addSettingNatively(key, newValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find wave height pref!");
        }

        // Last of the list preferences; same handler, for the wave direction unit key.
        chosenPref = getWaveDirectionPref();
        if (chosenPref != null) {
            listPref = (PWXListPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXListPreference ListPref = (PWXListPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ListPref.getKeyTag() + "changed to: " + newValue);
                    SettingsManager.addSettingNatively(key, newValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find wave direction pref!");
        }

        // The checkbox blocks differ from the list blocks in one way: newValue is turned into a
        // primitive boolean before it is stored, so SettingsManager always receives true or false
        // for these keys.
        chosenPref = getMarineWaterwayPref();
        if (chosenPref != null) {
            checkPref = (PWXCheckBoxPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXCheckBoxPreference ChkBoxPref = (PWXCheckBoxPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ChkBoxPref.getKeyDescription() + "changed to: " + newValue);
                    // A Boolean is unboxed and anything else, including null, becomes false. For
                    // example, Boolean.TRUE stores true, while the string true stores false.
                    boolean boolNewValue = (newValue instanceof Boolean) ? (Boolean) newValue : false;
                    SettingsManager.addSettingNatively(key, boolNewValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find marine & waterway checkbox pref!");
        }

        // Same checkbox handler, for the country layer key.
        chosenPref = getCountryPref();
        if (chosenPref != null) {
            checkPref = (PWXCheckBoxPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXCheckBoxPreference ChkBoxPref = (PWXCheckBoxPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ChkBoxPref.getKeyDescription() + "changed to: " + newValue);
                    boolean boolNewValue = (newValue instanceof Boolean) ? (Boolean) newValue : false;
                    SettingsManager.addSettingNatively(key, boolNewValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find country checkbox pref!");
        }


        // Same checkbox handler, for the place names layer key.
        chosenPref = getPlaceNamesPref();
        if (chosenPref != null) {
            checkPref = (PWXCheckBoxPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXCheckBoxPreference ChkBoxPref = (PWXCheckBoxPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ChkBoxPref.getKeyDescription() + "changed to: " + newValue);
                    boolean boolNewValue = (newValue instanceof Boolean) ? (Boolean) newValue : false;
                    SettingsManager.addSettingNatively(key, boolNewValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find place names checkbox pref!");
        }

        // Same checkbox handler, for the terrain shading layer key.
        chosenPref = getTerrainShadingPref();
        if (chosenPref != null) {
            checkPref = (PWXCheckBoxPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXCheckBoxPreference ChkBoxPref = (PWXCheckBoxPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ChkBoxPref.getKeyDescription() + "changed to: " + newValue);
                    boolean boolNewValue = (newValue instanceof Boolean) ? (Boolean) newValue : false;
                    SettingsManager.addSettingNatively(key, boolNewValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find terrain shading checkbox pref!");
        }

        // Same checkbox handler, for the buildings layer key.
        chosenPref = getBuildingsPref();
        if (chosenPref != null) {
            checkPref = (PWXCheckBoxPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXCheckBoxPreference ChkBoxPref = (PWXCheckBoxPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ChkBoxPref.getKeyDescription() + "changed to: " + newValue);
                    boolean boolNewValue = (newValue instanceof Boolean) ? (Boolean) newValue : false;
                    SettingsManager.addSettingNatively(key, boolNewValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find buildings checkbox pref!");
        }

        // Last checkbox; same handler, for the roads layer key.
        chosenPref = getRoadsPref();
        if (chosenPref != null) {
            checkPref = (PWXCheckBoxPreference) chosenPref;
            final String key = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference changedPreference, Object newValue) {
                    PWXCheckBoxPreference ChkBoxPref = (PWXCheckBoxPreference) changedPreference;
                    String LOG_PREFIX = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, LOG_PREFIX + ChkBoxPref.getKeyDescription() + "changed to: " + newValue);
                    boolean boolNewValue = (newValue instanceof Boolean) ? (Boolean) newValue : false;
                    SettingsManager.addSettingNatively(key, boolNewValue, prefix);
                    return true; // return true so that the preference is saved in shared preferences
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find raods checkbox pref!");
        }

        // Click APP VERSION
        chosenPref = getAppVersionPref();
        // The version entry gets a click listener, not a change listener. Each click posts a
        // Runnable to run after 20 ms, which calls recordSettingsClick on the captured activity.
        if (chosenPref != null) {
            final String appVersionKey = chosenPref.getKey();
            CLogger.debugTagged(TAG, getClassname() + ".addPreferenceListenersForFragment -- adding listener for app version");
            chosenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference clickedPreference) {
                    CLogger.debugTagged(TAG, clickListenerTag + "called {key: " + appVersionKey + "}");

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Renames whatever thread the handler runs on, and the name stays
                            // after the Runnable returns.
                            Thread.currentThread().setName("RF-clickVersion");
                            // Any exception from the activity call is logged here, so it does not
                            // escape the handler's thread.
                            try {
                                settings.recordSettingsClick();
                            } catch (Exception e) {
                                CLogger.errorWithThrowable(TAG, "Problem handling click", e);
                            }
                        }
                    }, 20);
                    // Returning true tells the preference library the click was handled.
                    return true;
                } // method: onPreferenceClick()
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find app version");
        } // if-else

        // Set only when the method gets here, that is, when both the activity and the handler were
        // present.
        listenersAdded = true;
    } // method: setListenersAdded()

    // ======= END: ADDING LISTENERS =======


    @Override
    protected
    void onRebuildPreferences() {
        // Holding LOCK puts building the notes and attaching listeners into one step across
        // instances. On failure nothing is detached here, so listeners from an earlier successful
        // rebuild stay in place.
        String logTag = "buildDynamicPrefsForFragment";
        synchronized (LOCK) {
            if (addDynamicPreferences()) {
                setListenersAdded();
            } else {
                CLogger.log(TAG, Log.ERROR, logTag + " -- " + "problem adding prefs (no listeners added either)");
            }
        } // synchronize
    } // method: onRebuildPreferences()

    /**
     * Gives the base class the preference XML name; the keys used by the getters above must exist
     * in that screen for listeners and WebView notes to be found.
     */
    @Override
    protected
    String getPrefXmlFile() { return "unitmap_prefs"; }

    /**
     * Returns TAG, which setListenersAdded puts in front of its log and warning messages.
     */
    @Override
    public
    String getClassname() { return UnitMapFragment.TAG; }

    /**
     * Goes over the same twelve preferences that setListenersAdded handles, passing each getter's
     * result, which may be null, to resetPreference, and then clears the version click listener.
     */
    @Override
    protected
    void removePreferenceListeners() {
        final String logTag = TAG + ".removePreferenceListeners";
        final String prefix = logTag + " -- ";

        // An exception in any of these resets skips the rest of them and leaves listenersAdded
        // unchanged. The finally block still clears the base flag and calls the superclass.
        try {
            resetPreference(getWindSpeedPref());
            resetPreference(getWindDirectionPref());
            resetPreference(getTemperaturePref());
            resetPreference(getRainfallPref());
            resetPreference(getWaveHeightPref());
            resetPreference(getWaveDirectionPref());

            resetPreference(getMarineWaterwayPref());
            resetPreference(getCountryPref());
            resetPreference(getPlaceNamesPref());
            resetPreference(getTerrainShadingPref());
            resetPreference(getBuildingsPref());
            resetPreference(getRoadsPref());

            Preference chosenPref;
            chosenPref = getAppVersionPref();
            if (chosenPref != null) {
                // Setting null removes the click listener, so later clicks post no more delayed
                // work to the activity.
                chosenPref.setOnPreferenceClickListener(null);
            } // if ...

            // Cleared only when every reset above finished without throwing.
            listenersAdded = false;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix + "problem removing listeners: ", e);
        } finally {
            // Runs on both the normal path and the exception path, so the base class flag is
            // always cleared and the superclass cleanup always happens.
            clearListenersAdded();
            super.removePreferenceListeners();
        } // try-catch-finally

    } // method: removePreferenceListeners()
} // class
