package com.evledor.mobile.android.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.BoatPolars;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsActivityTracker;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the dynamic pref handling for the "Routing Options" settings.
 */
public class    SailOptionsFragment
       extends  PWPreferenceFragmentBase
{
    // constants
    public static final String TAG = "SailOptionsFragment";
    /**
     * Static, so every instance of this fragment shares one lock and rebuilds never overlap, even
     * across instances.
     */
    private static final Object preferenceLock = new Object();

    // attributes
    private boolean listenersRegistered;

    /**
     * adds the UI prefs for "Advanced Sailing" option of "Routing Options".
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addAdvancedPrefs() {
        // The note below is added with this null key. The method needs the sail polar category
        // that addSailTypePref() builds first; without it nothing is added and false is returned.
        String URLSETTING = null;
        String logMsg = "addAdvancedPrefs -- ";

        PreferenceCategory advancedCategory;
        if (getSailPolarCategory() == null) {
            CLogger.warn(TAG, logMsg + "Unable to build the advanced prefs dynamically");
            return false;
        }

        CLogger.debugTagged(TAG, logMsg + "starting...");

        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        // Reuses the category if it is still on the screen, otherwise adds a new one to the
        // preference screen.
        advancedCategory = getAdvancedCategory();
        if (advancedCategory == null) {
            String label, summary;
            String key = PrefKeys.getAdvancedCategory();
            label = resources.getString(R.string.routing_advanced_category__label);
            summary = resources.getString(R.string.routing_advanced_category__summary);
            advancedCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), key, label, summary, null);
        }
        if (advancedCategory == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "advancedCategory is null");
            return false;
        }

        // removeAll existing Prefs from the advancedCategory
        advancedCategory.removeAll();

        // *** add preferences to advancedCategory -- w/o caching their pref in attributes

        // website note
        SettingsBase.addNotePreference(context, advancedCategory, URLSETTING, resources.getString(R.string.routing_advanced_websitenote__label), null);

        CLogger.debugTagged(TAG, logMsg + "complete");
        return true;
    }

    /**
     * adds the UI prefs not yet added.
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addDynamicPreferences(){
        // Any exception from the build counts as failure, so onRebuildPreferences() then attaches
        // no listeners.
        boolean ok = false;

        try {
            ok = buildBody();
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "addDynamicPreferences -- problem: ", e);
        }

        return ok;
    }

    /**
     * adds the available preferences for the "Tack & Gybe Penalties" section.
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addPenaltyPrefs() {
        // Builds the tack and gybe penalty prefs. Both default to 15. A negative stored value is
        // shown as 0 (e.g. -5 becomes "0"), and a read failure leaves the default "15".
        String logMsg = "addPenaltyPrefs -- ";

        CLogger.debugTagged(TAG, logMsg + "starting...");

        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        // Null when the settings activity is not a SailOptionsSettings; it is passed on to
        // addNumericPreference() as is.
        SailOptionsSettings prefsActivity = getPreferencesSettings();

        String key = PrefKeys.getTackGybePenaltiesCategory();
        String label, summary;

        PreferenceCategory tackGybePenaltyCategory = getPenaltyCategory();
        if (tackGybePenaltyCategory == null) {
            label = resources.getString(R.string.routing_tackgybepenalties_category__label);
            summary = resources.getString(R.string.routing_tackgybepenalties_category__summary);
            tackGybePenaltyCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), key, label, summary, null);
        }
        // Fails without a log line, unlike the pref creation failures below.
        if (tackGybePenaltyCategory == null) {
            return false;
        }

        // removeAll existing Prefs from the tackGybePenaltyCategory
        tackGybePenaltyCategory.removeAll();

        // *** add preferences to tackGybePenaltyCategory -- w/o caching their pref in attributes

        // add the tackPenalty NumericPref; setup it's validation; and load its value (or it's default value) from settings.
        long defaultValueTCPA = 15;
        String tackPenaltyDefaultStr = String.valueOf(defaultValueTCPA);
        String value = tackPenaltyDefaultStr;

        String tack_key, tack_label;
        tack_label = resources.getString(R.string.routing_tackpenalty__label);
        tack_key = PrefKeys.getTackPenalty();
        try {
            @SuppressWarnings({"ConstantConditions"})
            long nseconds = SettingsManager.getSettingAsLongWithConversion(tack_key, defaultValueTCPA);
            // Clamped to the pref's lower bound of 0. The catch path keeps tackPenaltyDefaultStr,
            // so value is never left unset.
            value = String.valueOf(nseconds >= 0 ? nseconds : 0);
        } catch(Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + tack_key);
        }
        // we may have a previously rebuilt existential getTackPenaltyNPref. Let's reuse it!
        PWXEditNumberPreference tackPenaltyNPref = getTackPenaltyPref();

        // add the TackPenaltyPref to the tackGybePenaltyCategory if not already rebuilt
        if (tackPenaltyNPref == null) {
            // Unlike the polar prefs, no dialog message or default value is given here, and the
            // category key goes in the last argument.
            tackPenaltyNPref = SettingsBase.addNumericPreference(prefsActivity, tackGybePenaltyCategory, tack_key, tack_label, null, null, key);
        }

        if (tackPenaltyNPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to create tack penalty pref");
            return false;
        }
        // Integer entry. The lower bound 0 has its flag on and the upper bound's flag is off. The
        // value is set before restoreValue(), the same order as the gybe pref below.
        tackPenaltyNPref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
        tackPenaltyNPref.setMinMax(0, true, 0, false);
        tackPenaltyNPref.setDecimalPlaces(0);
        tackPenaltyNPref.setValueFromString(value);
        tackPenaltyNPref.restoreValue();

        // add the gybePenalty NumericPref; setup it's validation; and load its value (or it's default value) from settings.
        long defaultValueGP = 15;
        String gybePenaltyDefaultStr = String.valueOf(defaultValueGP);

        value = gybePenaltyDefaultStr;
        String gybe_key, gybe_label;
        gybe_label = resources.getString(R.string.routing_gybepenalty__label);
        gybe_key = PrefKeys.getGybePenalty();
        try {
            @SuppressWarnings({"ConstantConditions"})
            long nseconds = SettingsManager.getSettingAsLongWithConversion(gybe_key, defaultValueGP);
            // Same clamp as the tack penalty: a stored -1 is shown as "0".
            value = String.valueOf(nseconds >= 0 ? nseconds : 0);
        } catch(Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + gybe_key);
        }
        // we may have a previously rebuilt existential gybePenalty. Let's reuse it!
        PWXEditNumberPreference gybePenaltyNPref = getGybePenaltyPref();

        // add the GybePenaltyPref to the tackGybePenaltyCategory if not already rebuilt
        if (gybePenaltyNPref == null) {
            gybePenaltyNPref = SettingsBase.addNumericPreference(prefsActivity, tackGybePenaltyCategory, gybe_key, gybe_label, null, null, key);
        }

        if (gybePenaltyNPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to create gybe penalty pref");
            return false;
        }
        // Keep the type and limits in step with the tack penalty pref; both listeners store
        // whatever newValue they are given.
        gybePenaltyNPref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
        gybePenaltyNPref.setMinMax(0, true, 0, false);
        gybePenaltyNPref.setDecimalPlaces(0);
        gybePenaltyNPref.setValueFromString(value);
        gybePenaltyNPref.restoreValue();

        CLogger.debugTagged(TAG, logMsg + "complete");
        return true;
    }

    /**
     * adds the available preferences for the "Polar Speed Adjustment" section.
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addPolarSpeedAdjustmentPrefs() {
        // Upwind, downwind and night scaling are whole percentages defaulting to 100. Unlike the
        // penalties, the stored value is not clamped here, so a stored 250 reaches the pref as
        // "250".
        String logMsg = "addPolarSpeedAdjustmentPrefs -- ";

        CLogger.debugTagged(TAG, logMsg + "starting...");

        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        SailOptionsSettings prefsActivity = getPreferencesSettings();

        // key starts as the category key and is reused below for each scaling pref's own key.
        String key = PrefKeys.getPolarSpeedAdjustmentCategory();
        String label, summary;

        PreferenceCategory polarSpeedCategory = getPolarSpeedCategory();
        if (polarSpeedCategory == null) {
            label = resources.getString(R.string.routing_polarspeedadjustment_category__label);
            summary = resources.getString(R.string.routing_polarspeedadjustment_category__summary);
            polarSpeedCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), key, label, summary, null);
        }
        if (polarSpeedCategory == null) {
            return false;
        }

        // removeAll existing Prefs from the polarSpeedCategory
        polarSpeedCategory.removeAll();

        // shared label data
        String label_dialog_msg = resources.getString(R.string.routing_polarspeedadjustment_dialog__message);
        // "100" is the shared fallback string; value_default below must hold the same number as a
        // long.
        String percent_default_str = String.valueOf(100L);

        // *** add preferences to polarSpeedCategory -- w/o caching their pref in attributes

        // add the polarScalingUpwind NumericPref; setup it's validation; and load its value (or it's default value) from settings.
        long value_default = 100;
        // value_default_str is the fallback when the read throws, and value_default is the
        // fallback inside the read. The two must agree.
        String value_default_str = percent_default_str;
        String value;

        String unique_label;
        unique_label = resources.getString(R.string.routing_upwind__label);
        key = PrefKeys.getPolarScalingUpwind();
        value = value_default_str;
        try {
            @SuppressWarnings({"ConstantConditions"})
            long n = SettingsManager.getSettingAsLongWithConversion(key, value_default);
            // Not clamped; the 20-200 range set on the pref below is the only limit applied here.
            value = String.valueOf(n);
        } catch(Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + key);
        }

        // we may have a previously rebuilt existential polarScalingUpwindPref. Let's reuse it!
        PWXEditNumberPreference polarScalingUpwindNPref = getPolarUpwindPref();

        // add the polarScalingUpwindPref to the polarSpeedCategory if not already rebuilt
        if (polarScalingUpwindNPref == null) {
            // All three scaling prefs share label_dialog_msg, and the stored value is also passed
            // as the initial value when a pref is created here.
            polarScalingUpwindNPref = SettingsBase.addNumericPreference(prefsActivity, polarSpeedCategory, key, unique_label, label_dialog_msg, value, null);
        }

        if (polarScalingUpwindNPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to find polar-upwind pref");
            return false;
        }
        // Here the value is set before setMinMax(), the reverse of the penalty prefs. All three
        // scaling prefs use the same type and range; change them together.
        polarScalingUpwindNPref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
        polarScalingUpwindNPref.setValueFromString(value);
        polarScalingUpwindNPref.setMinMax(20, true, 200, true); // 20-200% required range
        polarScalingUpwindNPref.setDecimalPlaces(0);
        polarScalingUpwindNPref.restoreValue();


        // add the polarScalingDownwind NumericPref; setup it's validation; and load its value (or it's default value) from settings.
        unique_label = resources.getString(R.string.routing_downwind__label);
        key = PrefKeys.getPolarScalingDownwind();
        value = value_default_str;
        try {
            @SuppressWarnings({"ConstantConditions"})
            long n = SettingsManager.getSettingAsLongWithConversion(key, value_default);
            value = String.valueOf(n);
        } catch(Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + key);
        }

        // we may have a previously rebuilt existential polarScalingDownwindNPref. Let's reuse it!
        PWXEditNumberPreference polarScalingDownwindNPref = getPolarDownwindPref();

        // add the polarScalingDownwindPref to the polarSpeedCategory if not already rebuilt
        if (polarScalingDownwindNPref == null) {
            // Same creation as the upwind pref, with the downwind key and label.
            polarScalingDownwindNPref = SettingsBase.addNumericPreference(prefsActivity, polarSpeedCategory, key, unique_label, label_dialog_msg, value, null);
        }

        if (polarScalingDownwindNPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to find polar-upwind pref");
            return false;
        }
        polarScalingDownwindNPref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
        polarScalingDownwindNPref.setValueFromString(value);
        polarScalingDownwindNPref.setMinMax(20, true, 200, true); // 20-200% required range
        polarScalingDownwindNPref.setDecimalPlaces(0);
        polarScalingDownwindNPref.restoreValue();

        // add the polarScalingNight NumericPref; setup it's validation; and load its value (or it's default value) from settings.
        unique_label = resources.getString(R.string.routing_night__label);
        key = PrefKeys.getPolarScalingNight();
        value = value_default_str;
        try {
            @SuppressWarnings({"ConstantConditions"})
            long n = SettingsManager.getSettingAsLongWithConversion(key, value_default);
            value = String.valueOf(n);
        } catch(Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + key);
        }
        // we may have a previously rebuilt existential polarScalingNightNPref. Let's reuse it!
        PWXEditNumberPreference polarScalingNightNPref = getPolarNightPref();

        // add the polarScalingNightPref to the polarSpeedCategory if not already rebuilt
        if (polarScalingNightNPref == null) {
            // Same creation as the upwind pref, with the night key and label.
            polarScalingNightNPref = SettingsBase.addNumericPreference(prefsActivity, polarSpeedCategory, key, unique_label, label_dialog_msg, value, null);
        }

        if (polarScalingNightNPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to find polar-upwind pref");
            return false;
        }
        polarScalingNightNPref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
        polarScalingNightNPref.setValueFromString(value);
        polarScalingNightNPref.setMinMax(20, true, 200, true); // 20-200% required range
        polarScalingNightNPref.setDecimalPlaces(0);
        polarScalingNightNPref.restoreValue();

        CLogger.debugTagged(TAG, logMsg + "complete");
        return true;
    }

    /**
     * adds the UI prefs for "Predefined Boat Polar" sail type option of "Routing Options".
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addPredefinedBoatPolarPref() {
        // Fills the predefined boat polar list from BoatPolars. ok becomes true once the JSON is
        // handled, even when the list is empty or an array is null; only a JSONException yields
        // false.
        String logMsg = "addPredefinedBoatPolarPref -- ";
        boolean ok = false;

        PreferenceCategory sailPolarCategory = getSailPolarCategory();
        if (sailPolarCategory == null) {
            CLogger.warn(TAG, logMsg + "Unable to build predefined prefs dynamically");
            return false;
        }

        CLogger.debugTagged(TAG, logMsg + "starting...");

        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        String key = PrefKeys.getPredefinedBoatPolar();
        String label = resources.getString(R.string.routing_predefinedboatpolar__label);
        String dialogTitle = resources.getString(R.string.general_dialog_list__title);

        PWXListPreference predefinedBoatPolarPref = getPredefinedBoatPolarPref();
        if (predefinedBoatPolarPref == null) {
            // Created with a null initial value; entries and the stored selection are set further
            // down.
            predefinedBoatPolarPref = SettingsBase.addListPreference(context, sailPolarCategory, key, label, dialogTitle, null);
        }

        if (predefinedBoatPolarPref == null) {
            CLogger.debugTagged(TAG, logMsg + "failed to create predefinedBoatPolar list pref");
            return false;
        }

        String value;

        // restore setting for 'predefinedBoatPolar' list pref
        try {
            // A read failure leaves value null, which is then passed on to setInitialValue().
            value = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logMsg + "problem reading key: " + key, e);
            value = null;
        }

        try {
            // A null or empty object takes the setEnabled(false) branch, and no entries are set at all.
            JSONObject majorObj = BoatPolars.makeEntriesAndLabels();
            if ((majorObj == null) || (majorObj.length() <= 0)) {
                predefinedBoatPolarPref.setEnabled(false);
            } else {
                // org.json's getJSONArray() throws JSONException when "entries" or "labels" is
                // missing or is not an array. That is caught below, and the method returns false.
                JSONArray jEntriesArray = majorObj.getJSONArray("entries");
                JSONArray jLabelsArray = majorObj.getJSONArray("labels");
                if ((jEntriesArray != null) && (jLabelsArray != null)) {
                    String[] entriesStrArr = JSONUtils.toStringArray(jEntriesArray);
                    String[] labelsStrArr = JSONUtils.toStringArray(jLabelsArray);

                    // Labels are what the list shows and entries are the stored values. Both come
                    // from one object and must line up index by index.
                    predefinedBoatPolarPref.setEntries(labelsStrArr);
                    predefinedBoatPolarPref.setEntryValues(entriesStrArr);
                    predefinedBoatPolarPref.setInitialValue(value);
                }
            }
            ok = true;
        } catch (JSONException e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logMsg + "failed to set entries and labels", e);
        }

        // Logged whether or not ok is true.
        CLogger.debugTagged(TAG, logMsg + "buildPredefinedPrefs");
        return ok;
    }

    /**
     * Here we add the necessary "sail crossover chart" prefs.
     */
    private boolean addSailCrossoverChart() {
        Preference pref;
        Resources resources;
        Context context;
        PreferenceScreen prefScr;
        SailOptionsSettings prefAct;

        // Unlike the other add methods, this one also fails when the settings activity is not a
        // SailOptionsSettings, and it checks the preference screen for null.
        resources = getResources();
        context = getContext();
        prefAct =  getPreferencesSettings();

        if (resources == null) {
            return false;
        }

        if (context == null) {
            return false;
        }

        if (prefAct == null) {
            return false;
        }

        prefScr = getPreferenceScreen();
        if (prefScr == null) {
            return false;
        }

        // The sail polar category from addSailTypePref() must exist before the crossover chart
        // section is built.
        if (getSailPolarCategory() == null) {
            CLogger.warn(TAG, "addSailCrossoverChart -- Unable to build predefined prefs dynamically");
            return false;  // EXIT
        }

        PreferenceCategory scCategory = getSailCrossoverCategory();
        if (scCategory == null) {
            // Created on the preference screen itself, next to the other section categories.
            scCategory = SettingsBase.addPreferenceCategory(context,prefScr,
                    PrefKeys.getSailCrossoverChartCategory(),
                    resources.getString(R.string.routing_sailcrossoverchart_category__label),
                    resources.getString(R.string.routing_sailcrossoverchart_category__summary),
                    null);
        }

        if (scCategory == null) {
            return false;
        }

        // removeAll existing Prefs from the scCategory
        scCategory.removeAll();

        // the  "Edit Mainsail" pref
        String heading = resources.getString(R.string.routing_sailcrossoverchart_editmainsail__label);
        String key = PrefKeys.getSailCrossoverChartEditMainsail();
        // Assignment inside the condition: an existing pref is kept as is, and setSelectable(true) and
        // setEnabled(true) run only on a newly created one. Both edit prefs use the
        // custom_editsail_preference layout.
        if ((pref = getMainSailEditPref()) == null) {
            pref = SettingsBase.addPlainPreference(context,scCategory,key, heading, null, R.layout.custom_editsail_preference);
            pref.setSelectable(true);
            pref.setEnabled(true);
        }

        if (pref == null) {
            return false;
        }

        // the "Edit Headsail" pref
        heading = resources.getString(R.string.routing_sailcrossoverchart_editheadsail__label);
        key = PrefKeys.getSailCrossoverChartEditHeadsail();
        // Same pattern for the headsail. pref is reused, so it no longer holds the mainsail pref
        // after this line.
        if ((pref = getHeadSailEditPref()) == null) {
            pref = SettingsBase.addPlainPreference(context, scCategory, key, heading, null, R.layout.custom_editsail_preference);
            pref.setSelectable(true);
            pref.setEnabled(true);
        }

        if (pref == null) {
            return false;
        }

        CLogger.debugTagged(TAG, "addSailCrossoverChart -- complete");

        return true;
    }

    /**
     * adds the UI prefs for "Sail" sail type option of "Routing Options".
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addSailPrefs() {
        // Builds the max-speed-at-15-knots prefs for the "Sail" type. Defaults are 15 for upwind
        // and reaching and 18 for downwind. They are read as doubles, so a default shows as
        // "15.0".
        String logMsg = "addSailPrefs -- ";

        PreferenceCategory sailCategory;
        PWXEditNumberPreference sailMaxSpeed15KnotsUpwindPref;
        PWXEditNumberPreference sailMaxSpeed15KnotsReachingPref;
        PWXEditNumberPreference sailMaxSpeed15KnotsDownwindPref;

        if (getSailPolarCategory() == null) {
            CLogger.warn(TAG, logMsg + "Unable to build predefined prefs dynamically");
            return false;
        }

        CLogger.debugTagged(TAG, logMsg + "starting...");

        Context context = getContext();

        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        getPreferencesSettings();

        sailCategory = getSailCategory();
        if (sailCategory == null) {
            String label, summary;
            String key = PrefKeys.getRoutingAdvancedCategory();
            label = resources.getString(R.string.routing_sail_category__label);
            summary = resources.getString(R.string.routing_sail_category__summary);
            // Created under getRoutingAdvancedCategory(), the same key getSailCategory() looks up,
            // so a later rebuild finds and reuses this category.
            sailCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), key, label, summary, null);
        }
        if (sailCategory == null) {
            return false;
        }

        // removeAll existing Prefs from the sailCategory
        sailCategory.removeAll();

        // the "Max Speed -- at 15 knot wind speed" note
        SettingsBase.addNotePreference(context, sailCategory, null, resources.getString(R.string.routing_maxspeednote__label), null);

        // *** add preferences to sailCategory -- w/o caching their pref in attributes
        // add the maxSpeed15Knots NumericPrefs; setup their validation; and load their values (or their defaults) from settings.
        double value_default = 15;
        double value_default_downward = 18;
        // value is used only as the initial value when a pref is created here; a reused pref keeps
        // its own value. No range is set on these decimal prefs.
        String value = String.valueOf(value_default);

        String key;
        String defaultHeading = resources.getString(R.string.routing_powerandsail_dialog__message);

        String label;
        label = resources.getString(R.string.routing_sailmax15knotsupwind__label);
        key = PrefKeys.getSailMax15KnotsUpwind();
        try {
            //noinspection ConstantConditions
            double n = SettingsManager.getSettingAsDoubleWithConversion(key, value_default);
            value = String.valueOf(n);
        } catch(Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + key);
        }
        sailMaxSpeed15KnotsUpwindPref = getSailMax15KnotsUpwindPref();
        if (sailMaxSpeed15KnotsUpwindPref == null) {
            sailMaxSpeed15KnotsUpwindPref = SettingsBase.addNumericPreference(context, sailCategory, key, label, defaultHeading, value, null);
        }
        if (sailMaxSpeed15KnotsUpwindPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to find sailMaxSpeed15Knots-upwind pref");
            return false;
        }
        // Decimal type with no decimal places or range set, unlike the integer prefs in the other
        // sections.
        sailMaxSpeed15KnotsUpwindPref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        sailMaxSpeed15KnotsUpwindPref.restoreValue();

        label = resources.getString(R.string.routing_sailmax15knotsreaching__label);
        key = PrefKeys.getSailMax15KnotsReaching();
        // Reset to the default before each read, so a failed read never carries over the previous
        // pref's value.
        value = String.valueOf(value_default);
        try {
            //noinspection ConstantConditions
            double n = SettingsManager.getSettingAsDoubleWithConversion(key, value_default);
            value = String.valueOf(n);
        } catch(Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + key);
        }
        sailMaxSpeed15KnotsReachingPref = getSailMax15KnotsReachingPref();
        // add the sailMaxSpeed15Knots reaching NumericPref; setup its validation; and
        // load its value (or its default) from settings.
        if (sailMaxSpeed15KnotsReachingPref == null) {
            sailMaxSpeed15KnotsReachingPref = SettingsBase.addNumericPreference(context, sailCategory, key, label, defaultHeading, value, null);
        }
        if (sailMaxSpeed15KnotsReachingPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to find sailMaxSpeed15Knots-reaching pref");
            return false;
        }
        sailMaxSpeed15KnotsReachingPref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        sailMaxSpeed15KnotsReachingPref.restoreValue();

        label = resources.getString(R.string.routing_sailmax15knotsdownwind__label);
        key = PrefKeys.getSailMax15KnotsDownwind();
        // Downwind has its own default of 18, so both the fallback string and the read default
        // change here.
        value = String.valueOf(value_default_downward);
        try {
            //noinspection ConstantConditions
            double n = SettingsManager.getSettingAsDoubleWithConversion(key, value_default_downward);
            value = String.valueOf(n);
        } catch (Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + key);
        }
        sailMaxSpeed15KnotsDownwindPref = getSailMax15KnotsDownwindPref();
        // add the sailMaxSpeed15Knots downwind NumericPref; setup its validation; and
        // load its value (or its default) from settings.
        if (sailMaxSpeed15KnotsDownwindPref == null) {
            sailMaxSpeed15KnotsDownwindPref = SettingsBase.addNumericPreference(context, sailCategory, key, label, defaultHeading, value, null);
        }
        if (sailMaxSpeed15KnotsDownwindPref == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "failed to find sailMaxSpeed15Knots-downward pref");
            return false;
        }
        sailMaxSpeed15KnotsDownwindPref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        sailMaxSpeed15KnotsDownwindPref.restoreValue();

        CLogger.debugTagged(TAG, logMsg + "complete");
        return true;
    }

    /**
     * adds the UI prefs for the sail type options of "Routing Options".
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addSailTypePref() {
        // Clears the whole preference screen first, so each category lookup in this rebuild finds
        // nothing and every section is created again. buildBody() therefore calls this before any
        // other add method.
        String logMsg = "addSailTypePref -- ";

        PreferenceScreen prefScr = getPreferenceScreen();
        prefScr.removeAll();

        CLogger.debugTagged(TAG, logMsg + "starting...");

        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        String key = PrefKeys.getSailPolarCategory();
        // After the screen was cleared above, this normally creates the category anew.
        PreferenceCategory sailPolarCategory = getSailPolarCategory();
        if (sailPolarCategory == null) {
            String label = resources.getString(R.string.routing_sailpolar_category__label);
            String summary = resources.getString(R.string.routing_sailpolar_category__summary);
            sailPolarCategory = SettingsBase.addPreferenceCategory(context, prefScr, key, label, summary, null);
        }
        if (sailPolarCategory == null) {
            return false;
        }

        // removeAll existing Prefs from the sailPolarCategory
        sailPolarCategory.removeAll();

        // *** add preferences to sailPolarCategory -- w/o caching their pref in attributes

        // add the SailType list entries
        String sailTypeKey = PrefKeys.getSailType();
        String sailTypeLabel = resources.getString(R.string.routing_sailtype__label);
        String dialogTitle = resources.getString(R.string.general_dialog_list__title);
        PWXListPreference sailTypeListPref = getSailTypePref();
        if (sailTypeListPref == null) {
            // Entries and values come from the routing_sailtype arrays and are set only on a newly
            // created pref. setInitialValue() gets null here, unlike the boat polar list, which
            // gets the stored value.
            sailTypeListPref = SettingsBase.addListPreference(context, sailPolarCategory, sailTypeKey, sailTypeLabel, dialogTitle, null);
            if (sailTypeListPref != null) {
                sailTypeListPref.setEntries(R.array.routing_sailtype__labels);
                sailTypeListPref.setEntryValues(R.array.routing_sailtype__values);
                sailTypeListPref.setInitialValue(null);
            }
        }

        if (sailTypeListPref == null) {
            CLogger.debugTagged(TAG, logMsg + "failed to create sailType list pref");
            return false;
        }

        CLogger.debugTagged(TAG, logMsg + "complete");
        return true;
    }

    /**
     * adds the available preferences for "Wave Polar" data.
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addWavePolarPrefs() {
        // Builds the wave polar section. It is also rerun on its own when the checkbox changes, so
        // the category is not emptied and existing prefs are reused.
        String label, summary;  // reused by multiple preferences
        String key;
        PreferenceCategory category;
        String logMsg = "addWavePolarPrefs -- ";

        CLogger.debugTagged(TAG, logMsg + "starting...");

        // get context
        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        // get resources
        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        getPreferencesSettings();

        // get key
        key = PrefKeys.getWavePolarCategory();

        // get settingsCategory
        category = getWavePolarCategory();

        // create category if it didn't exist
        if (category == null) {
            label = resources.getString(R.string.routing_wavepolar_category__label);
            summary = resources.getString(R.string.routing_wavepolar_category__summary);
            category = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), key, label, summary, null);
        }

        // if null then error!
        if (category == null) {
            return false;
        }

        // the "enable Wave Polar" checkbox preference
        key = PrefKeys.getEnableWavePolar();
        label = resources.getString(R.string.routing_enablewavepolar__label);
        boolean isEnabled;
        // A read failure counts as disabled.
        try {
            //noinspection ConstantConditions
            isEnabled = SettingsManager.getSettingAsBoolean(key);
        } catch (Exception e) {
            CLogger.log(TAG, Log.ERROR, logMsg + "unable to get value for: " + key);
            isEnabled = false;
        }
        CLogger.debugTagged(TAG, logMsg + "enable wavePolars? " + isEnabled);

        // Found by key rather than through the category, so a checkbox left from an earlier run is
        // reused and only its checked state is updated.
        PWXCheckBoxPreference wavePolarCBPref = findCheckBoxPreference(key);
        if (wavePolarCBPref == null) {
            wavePolarCBPref = SettingsBase.addCheckBoxPreference(context, category, key, label, isEnabled, null);
        }

        if (wavePolarCBPref == null) {
            return false;
        }
        // Set even on a reused checkbox, so it always matches the setting read above.
        wavePolarCBPref.setChecked(isEnabled);

        // website note
        String websiteNoteKEY = PrefKeys.getPolarWebsiteNote();
        String websiteNoteLabel = resources.getString(R.string.routing_wavepolar_websitenote__label);

        // The note is added only when the setting is enabled and the note is absent. When it is
        // absent and disabled nothing is added, and an existing note gets setVisible(isEnabled).
        Preference websiteNotePref = getPreferenceOrNull(websiteNoteKEY);
        if (isEnabled && (websiteNotePref == null)) {
            SettingsBase.addNotePreference(context, category, websiteNoteKEY, websiteNoteLabel, null);
        } else if (websiteNotePref != null) {
            websiteNotePref.setVisible(isEnabled);
        }

        CLogger.debugTagged(TAG, logMsg + "complete");

        return true;
    }

    /**
     * helper to remove all preferences and add the necessary ones for the given SailType.
     * @return boolean true if fine, false if a problem occurred.
     */
    private boolean buildBody() {
        // Order matters. addSailTypePref() clears the screen and builds the sail polar category
        // that the crossover, predefined, sail, advanced and AI sections require. The shared
        // sections follow the section for the sail type.
        boolean ret;

        CLogger.debugTagged(TAG, "buildBody -- starting...");

        try {
            ret = addSailTypePref();
            if (!ret) {
                return ret;
            }

            ret = addSailCrossoverChart();
            if (!ret) {
                return ret;
            }

            Preference sailTypePref = getSailTypePref();
            if (sailTypePref != null) {
                String key = sailTypePref.getKey();
                String sailTypeVal;

                // restore setting for 'sailType' list pref
                try {
                    // May leave sailTypeVal null. equals() on the resource strings then returns
                    // false in every branch below.
                    sailTypeVal = SettingsManager.getSettingAsString(key);
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "buildBody -- problem reading key: " + key, e);
                    sailTypeVal = null;
                }

                CLogger.debugTagged(TAG, "buildBody -- sailType value: " + sailTypeVal);

                // *** add preferences for the SailType
                Resources resources = getResources();
                // The stored sail type is matched against these resource values, so the stored
                // setting must use exactly these strings.
                String sailTypePredefinedStr = resources.getString(R.string.sailtype_predefined__value);
                String sailTypeSailStr = resources.getString(R.string.sailtype_sail__value);
                String sailTypeAdvancedStr = resources.getString(R.string.sailtype_advanced__value);
                String sailTypeAiPolarStr = resources.getString(R.string.sailtype_aipolar__value);

                if ((sailTypePredefinedStr != null) && sailTypePredefinedStr.equals(sailTypeVal)) {
                    ret = addPredefinedBoatPolarPref();
                } else if ((sailTypeSailStr != null) && sailTypeSailStr.equals(sailTypeVal)) {
                    ret = addSailPrefs();
                } else if ((sailTypeAdvancedStr != null) && sailTypeAdvancedStr.equals(sailTypeVal)) {
                    ret = addAdvancedPrefs();
                } else if ((sailTypeAiPolarStr != null) && sailTypeAiPolarStr.equals(sailTypeVal)) {
                    ret = addAIPolarPrefs();
                } else {
                    // An unknown or missing sail type adds no type-specific section. ret stays
                    // true from addSailCrossoverChart(), so the shared sections are still built.
                    CLogger.warn(TAG, "buildBody -- unable to figure out what body to build!");
                }
            }

            if (!ret) {
                return ret;
            }

            // Each shared section runs only if the previous one succeeded. A failure skips the
            // rest and returns false.
            ret = addPolarSpeedAdjustmentPrefs();
            if (ret) {
                ret = addPenaltyPrefs();
            }
            if (ret) {
                ret = addWavePolarPrefs();
            }
        } catch(Exception e) {
            // Any exception from the sections, e.g. a ClassCastException in getPrefCategory(),
            // ends the build with false.
            CLogger.logWithPriority(TAG, Log.ERROR, "buildBody -- problem: ", e);
            ret = false;
        }

        CLogger.debugTagged(TAG, "buildBody -- done");
        return ret;
    }

    /** Simply allow this activity (and its underlying fragment) to close. */
    private void reloadSettings() {
        // Finishes every tracked settings activity, including the one hosting this fragment,
        // instead of rebuilding in place.
        SettingsActivityTracker.finishAll();
    }

    /**
     * Utility to return the {PreferenceCategory} whose key is {@link PrefKeys#getAiPolarCategory()}
     * (for use in the AI Polar section).
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getAIPolarCategory() {
        return getPrefCategory(PrefKeys.getAiPolarCategory());
    }

    /**
     * Utility to return the prefCategory whose key is {@link PrefKeys#getAdvancedCategory()}
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getAdvancedCategory() {
        return getPrefCategory(PrefKeys.getAdvancedCategory());
    }

    /**
     * Utility to return the {@link PWXEditNumberPreference} whose key is {@link PrefKeys#getGybePenalty()} or 'null' if not found.
     */
    private PWXEditNumberPreference getGybePenaltyPref() {
        return findNumberPreference(PrefKeys.getGybePenalty());
    }

    /**
     * Utility to return the pref whose key is {@link PrefKeys#getPredefinedBoatPolar()}.
     * @return the Preference or 'null' if not found
     */
    public PWXListPreference getPredefinedBoatPolarPref() {
        return findListPreference(PrefKeys.getPredefinedBoatPolar());
    }

    /**
     * Utility to return the {@link PWXEditNumberPreference} whose key is {@link PrefKeys#getPolarScalingDownwind()}.
     */
    private PWXEditNumberPreference getPolarDownwindPref() {
        return findNumberPreference(PrefKeys.getPolarScalingDownwind());
    }

    /**
     * Utility to return the {@link PWXEditNumberPreference} whose key is {@link PrefKeys#getPolarScalingNight()}.
     */
    private PWXEditNumberPreference getPolarNightPref() {
        return findNumberPreference(PrefKeys.getPolarScalingNight());
    }

    /**
     * Utility to return the {@link PWXEditNumberPreference} whose key is {@link PrefKeys#getPolarScalingUpwind()}.
     */
    private PWXEditNumberPreference getPolarUpwindPref() {
        return findNumberPreference(PrefKeys.getPolarScalingUpwind());
    }

    /**
     * Utility to return the prefCategory whose key is {@link PrefKeys#getPolarSpeedAdjustmentCategory()}
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getPolarSpeedCategory() {
        return getPrefCategory(PrefKeys.getPolarSpeedAdjustmentCategory());
    }

    /**
     * Utility to return the prefCategory whose key is {@link PrefKeys#getSailCrossoverChartCategory()}
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getSailCrossoverCategory() {
        return getPrefCategory(PrefKeys.getSailCrossoverChartCategory());
    }

    private Preference getHeadSailEditPref() {
        return getPreferenceOrNull(PrefKeys.getSailCrossoverChartEditHeadsail());
    }

    private Preference getMainSailEditPref() {
        return getPreferenceOrNull(PrefKeys.getSailCrossoverChartEditMainsail());
    }

    /**
     * Utility to return the pref whose key is {@link PrefKeys#getSailMax15KnotsDownwind()}.
     */
    private PWXEditNumberPreference getSailMax15KnotsDownwindPref() {
        return findNumberPreference(PrefKeys.getSailMax15KnotsDownwind());
    }

    /**
     * Utility to return the pref whose key is {@link PrefKeys#getSailMax15KnotsReaching()}.
     */
    private PWXEditNumberPreference getSailMax15KnotsReachingPref() {
        return findNumberPreference(PrefKeys.getSailMax15KnotsReaching());
    }

    /**
     * Utility to return the {@link PWXEditNumberPreference} whose key is {@link PrefKeys#getSailMax15KnotsUpwind()}.
     */
    private PWXEditNumberPreference getSailMax15KnotsUpwindPref() {
        return findNumberPreference(PrefKeys.getSailMax15KnotsUpwind());
    }

    /**
     * Utility to return the prefCategory whose key is {@link PrefKeys#getSailPolarCategory()}
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getSailPolarCategory() {
        return getPrefCategory(PrefKeys.getSailPolarCategory());
    }

    /**
     * Finds the PreferenceCategory with the given key.
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getPrefCategory(String category_key) {
        PreferenceCategory pref_category = null;

        // A null key skips the lookup and returns null.
        if (category_key == null) {
            CLogger.warn(TAG, "getPref_Dev_Category -- categoryKey is null!");
            return null;
        } else {
            // If a pref with this key exists but is not a PreferenceCategory, the cast throws
            // ClassCastException to the caller.
            pref_category = (PreferenceCategory)findPreference(category_key);
            if (pref_category == null) {
                CLogger.debugTagged(TAG, "Didn't find the expected Category: " + category_key + " ... exiting!");
                return pref_category;
            }
            CLogger.debugTagged(TAG, "Found category -- title: " + pref_category.getTitle() + " ; key: " + category_key);
            return pref_category;
        }
    }

    /**
     * Utility to return the prefCategory whose key is {@link PrefKeys#getRoutingAdvancedCategory()}
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getSailCategory() {
        return getPrefCategory(PrefKeys.getRoutingAdvancedCategory());
    }

    /**
     * Utility to return the prefCategory whose key is {@link PrefKeys#getTackGybePenaltiesCategory()}
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getPenaltyCategory() {
        return getPrefCategory(PrefKeys.getTackGybePenaltiesCategory());
    }
    /**
     * Utility to return the {@link PWXEditNumberPreference} whose key is {@link PrefKeys#getTackPenalty()}
     *     or 'null' if not found.
     */
    private PWXEditNumberPreference getTackPenaltyPref() {
        return findNumberPreference(PrefKeys.getTackPenalty());
    }

    /**
     * Utility to return the prefCategory whose key is {@link PrefKeys#getWavePolarCategory()}
     * @return the PreferenceCategory or 'null' if not found
     */
    private PreferenceCategory getWavePolarCategory() {
        return getPrefCategory(PrefKeys.getWavePolarCategory());
    }

    /**
     * Utility to return the pref whose key is {@link com.evledor.mobile.android.pref.mgr.PrefKeys#getEnableWavePolar()}.
     * @return the Preference or 'null' if not found
     */
    private PWXCheckBoxPreference getWavePolarEnabledPref() {
        return findCheckBoxPreference(PrefKeys.getEnableWavePolar());
    }

    /**
     * Utility to return the {@link #getSettingsActivity()} as a {@link SailOptionsSettings}.
     * @return -- the SailOptionsSettings instance or null if the cast fails.
     */
    private SailOptionsSettings getPreferencesSettings() {
        SailOptionsSettings ret = null;

        // A settings activity of another type makes the cast throw ClassCastException; it is
        // caught, and null is returned.
        try {
            ret = (SailOptionsSettings)getSettingsActivity();
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getPreferencesSettings -- problem: ", e);
            ret = null;
        }

        return ret;
    }

    /**
     *  add ui items related to the AI Polar feature.
     * @return boolean -  true if no problems;
     *                    false if any problems occurred.
     */
    private boolean addAIPolarPrefs() {
        // Same shape as addAdvancedPrefs(). It requires the sail polar category, reuses or creates
        // its own category, empties it, then adds one note with a null key.
        String URLSETTING = null;
        String logMsg = "addAIPolarPrefs -- ";

        PreferenceCategory aiCategory;
        if (getSailPolarCategory() == null) {
            CLogger.warn(TAG, logMsg + "Unable to build the advanced prefs dynamically");
            return false;
        }

        CLogger.debugTagged(TAG, logMsg + "starting...");

        // get context
        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "context is null");
            return false;
        }

        // get resources
        Resources resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "resources is null");
            return false;
        }

        aiCategory = getAIPolarCategory();
        if (aiCategory == null) {
            String label, summary;
            String key = PrefKeys.getAiPolarCategory();
            label = resources.getString(R.string.routing_aipolar_category__label);
            summary = resources.getString(R.string.routing_aipolar_category__summary);
            aiCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), key, label, summary, null);
        }
        if (aiCategory == null) {
            return false;
        }

        // removeAll existing Prefs from the aiCategory
        aiCategory.removeAll();

        // *** add preferences to aiCategory -- w/o caching their pref in attributes

        // website note
        SettingsBase.addNotePreference(context, aiCategory, URLSETTING, resources.getString(R.string.routing_aipolar_websitenote__label), null);

        CLogger.debugTagged(TAG, logMsg + "complete");
        return true;
    }

    /**
     * Add listeners so dependent Prefs and other non-primitive "to be persisted" Prefs will be updated *natively*!
     */
    @Override
    protected void setListenersAdded(){
        final String logMsg = TAG + ".addPreferenceListeners -- ";

        // super runs first, even when this method then returns early.
        super.setListenersAdded();

        final SailOptionsSettings prefsActivity = getPreferencesSettings();
        // Without the activity no listener is attached and listenersRegistered stays false.
        if (prefsActivity == null) {
            CLogger.log(TAG, Log.ERROR, logMsg + "activity was null! EXITING");
            return;
        }

        final Handler listenerHandler = getHandler();
        // A null handler also means no listeners, since the sail type, wave polar and sail edit
        // listeners all post work to it.
        if (listenerHandler == null) {
            CLogger.debugTagged(TAG, getClassname() + logMsg + "handler was null!");
        } else {
            final ClientSettingsManager settingsManager = ClientSettingsManager.getInstance();

            // Listeners attach only to prefs present now. For example, the max speed prefs exist
            // only for the "Sail" type, so for other types their warnings below are expected.
            final PWXListPreference sailTypeLPref = getSailTypePref();
            if (sailTypeLPref != null){
                final String key = sailTypeLPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                sailTypeLPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The cast holds because this listener is set only on the sail type list
                        // pref.
                        PWXListPreference pref = (PWXListPreference) preference;
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + pref.getKeyTag() + "changed to: " + newValue);

                        // The new value is stored before the reload is posted, so the reload reads
                        // the new sail type.
                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        // Zero delay still defers rebuildPrefsForFragment() until this callback has
                        // returned and the value has been accepted.
                        listenerHandler.postDelayed(new Runnable() {
                            public void run() {
                                rebuildPrefsForFragment();
                            }
                        }, 0);

                        // Returning true lets the pref accept and keep the new value.
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find sailType checkbox pref!");
            }

            final PWXEditNumberPreference sailMaxSpeed15KnotsUpwindNPref = getSailMax15KnotsUpwindPref();
            if (sailMaxSpeed15KnotsUpwindNPref != null){
                final String key = sailMaxSpeed15KnotsUpwindNPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                sailMaxSpeed15KnotsUpwindNPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + sailMaxSpeed15KnotsUpwindNPref.getKeyDescription() + "changed to: " + newValue);

                        // newValue is stored as given, with no conversion or check in this
                        // listener.
                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find sailMax15Knots-upwind pref!");
            }

            final PWXEditNumberPreference sailMaxSpeed15KnotsReachingNPref = getSailMax15KnotsReachingPref();
            if (sailMaxSpeed15KnotsReachingNPref != null){
                final String key = sailMaxSpeed15KnotsReachingNPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                sailMaxSpeed15KnotsReachingNPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + sailMaxSpeed15KnotsReachingNPref.getKeyDescription() + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find sailMax15Knots-reaching pref!");
            }

            final PWXEditNumberPreference sailMaxSpeed15KnotsDownwindNPref = getSailMax15KnotsDownwindPref();
            if (sailMaxSpeed15KnotsDownwindNPref != null){
                final String key = sailMaxSpeed15KnotsDownwindNPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                sailMaxSpeed15KnotsDownwindNPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + sailMaxSpeed15KnotsDownwindNPref.getKeyDescription() + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find sailMax15Knots-downwind pref!");
            }

            Preference mainsailPref = getMainSailEditPref();
            if (mainsailPref != null){
                final String key = mainsailPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                // Both sail edit listeners share this handler and settings manager, and they
                // finish the settings activities after storing their flag.
                mainsailPref.setOnPreferenceClickListener(new MainsailClickListener(this, logMsg, key, listenerHandler, settingsManager));
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find 'Edit Mainsail' pref");
            }

            Preference headsailPref = getHeadSailEditPref();
            if (headsailPref != null){
                final String key = headsailPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                headsailPref.setOnPreferenceClickListener(new HeadsailClickListener(this, logMsg, key, listenerHandler, settingsManager));
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find 'Edit Mainsail' pref");
            }

            final PWXEditNumberPreference polarScalingUpwindPref = getPolarUpwindPref();
            if (polarScalingUpwindPref != null){
                final String key = polarScalingUpwindPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                polarScalingUpwindPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + polarScalingUpwindPref.getKeyDescription() + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find polar speed upwind pref!");
            }

            final PWXEditNumberPreference polarScalingDownwindPref = getPolarDownwindPref();
            if (polarScalingDownwindPref != null){
                final String key = polarScalingDownwindPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                polarScalingDownwindPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + polarScalingDownwindPref.getKeyDescription() + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find polar speed downwind pref!");
            }

            final PWXEditNumberPreference polarScalingNightPref = getPolarNightPref();
            if (polarScalingNightPref != null){
                // key2 is only a separate name; each listener captures the key of its own pref at
                // registration.
                final String key2 = polarScalingNightPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key2);
                polarScalingNightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + polarScalingNightPref.getKeyDescription() + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(key2, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find polar speed night pref!");
            }

            final PWXEditNumberPreference tackPenaltyNPref = getTackPenaltyPref();
            if (tackPenaltyNPref != null){
                final String key = tackPenaltyNPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                tackPenaltyNPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + tackPenaltyNPref.getKeyDescription() + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find tack penalty pref!");
            }

            final PWXEditNumberPreference gybePenaltyNPref = getGybePenaltyPref();
            if (gybePenaltyNPref != null){
                final String key = gybePenaltyNPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key);
                gybePenaltyNPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + gybePenaltyNPref.getKeyDescription() + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(key, newValue, logMsg);
                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find gype penalty pref!");
            }

            PWXCheckBoxPreference wavePolarEnabledPref = getWavePolarEnabledPref();
            if (wavePolarEnabledPref != null){
                final String key3 = wavePolarEnabledPref.getKey();
                CLogger.debugTagged(TAG, getClassname() + logMsg + "adding listener for: " + key3);
                wavePolarEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The cast holds because this listener is set only on the wave polar
                        // checkbox.
                        PWXCheckBoxPreference pref = (PWXCheckBoxPreference) preference;
                        String logMsg2 = logMsg + " {onPreferenceChange} ";
                        CLogger.log(TAG, Log.DEBUG, logMsg2 + pref.getKeyDescription() + "changed to: " + newValue);

                        // anything other than a Boolean counts as 'false'
                        boolean value = (newValue instanceof Boolean) ? ((Boolean) newValue).booleanValue() : false;

                        // Stores the normalized boolean, not newValue, so a non-Boolean is saved
                        // as false.
                        SettingsManager.addSettingNatively(key3, value, logMsg);
                        // Reruns only the wave polar section after this callback returns; that
                        // updates the checkbox and adds or toggles the website note.
                        listenerHandler.postDelayed(new Runnable() {
                            public void run() {
                                callAddWavePolarPrefs(SailOptionsFragment.this);
                            }
                        }, 0);

                        return true;
                    }
                });
            } else {
                CLogger.warn(TAG, getClassname() + " Failed to find wavepolar-enabled checkbox pref!");
            }

            // Reached only when the handler exists; a missing pref above does not prevent it.
            listenersRegistered = true;
        }
    }

    public PWXListPreference getSailTypePref() {
        return findListPreference(PrefKeys.getSailType());
    }

    /**
     * Name of our prefs xml file.
     */
    @Override
    protected String getPrefXmlFile() {
        return "sailoptions_prefs";
    }

    @Override
    public String getClassname() {
        return TAG;
    }

    /**
     * Clears the listeners of our dynamically added prefs.
     */
    @Override
    protected void removePreferenceListeners() {
        String logMsg = TAG + ".removePreferenceListeners -- ";

        try {
            // For sections not built for the current sail type, these lookups return null, and the
            // null is passed to resetPreference() as is.
            resetPreference(getSailTypePref());

            resetPreference(getMainSailEditPref());
            resetPreference(getHeadSailEditPref());

            resetPreference(getSailMax15KnotsUpwindPref());
            resetPreference(getSailMax15KnotsReachingPref());
            resetPreference(getSailMax15KnotsDownwindPref());

            // polar speed adjustment prefs
            resetPreference(getPolarUpwindPref());
            resetPreference(getPolarDownwindPref());
            resetPreference(getPolarNightPref());

            // penalty prefs
            resetPreference(getTackPenaltyPref());
            resetPreference(getGybePenaltyPref());

            // wave polar enabled checkbox
            resetPreference(getWavePolarEnabledPref());

            // Cleared only when every reset succeeds; an exception leaves the flag unchanged.
            listenersRegistered = false;
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logMsg + "problem removing listeners: ", e);
        } finally {
            // In finally, so clearListenersAdded() and the base cleanup run even if a reset
            // throws.
            clearListenersAdded();
            super.removePreferenceListeners();
        }
    }

    /**
     * Protect Preference listeners and any clean up of old Pref objects by synchronizing.
     * NOTE: synchronized against {@link #preferenceLock}!
     */
    @Override
    protected void onRebuildPreferences(){
        // build prefs Dynamically
        synchronized(preferenceLock) {
            // add dynamically built prefs
            if (addDynamicPreferences()){
                // Listeners are attached only after a complete build. A partial build leaves its
                // prefs without listeners, and the error is logged.
                setListenersAdded();
            } else {
                CLogger.log(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- problem adding prefs (no listeners added either)");
            }
        }
    }

    /**
     * Package-level bridge that lets the wave polar listener's Runnable call the private build
     * method. The listener ignores the result.
     */
    static boolean callAddWavePolarPrefs(SailOptionsFragment fragment) {
        return fragment.addWavePolarPrefs();
    }

    /**
     * Lets the mainsail and headsail runnables finish the settings activities through the private
     * reloadSettings().
     */
    static void callReloadSettings(SailOptionsFragment fragment) {
        fragment.reloadSettings();
    }
}
