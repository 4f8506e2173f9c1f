/*
 * Builds and keeps up to date a weather-routing preference screen, reshaping it for one of four
 * routing modes and reacting to changes the user makes. onRebuildPreferences works out the mode
 * from the settings activity's preference title, runs the subclass hook addRoutingPreferences, and
 * only if that succeeds calls setListenersAdded to attach change listeners. Each listener writes
 * the new value through SettingsManager.addSettingNatively, and several then post a refresh
 * (updateRouteDisplayPrefs, updateRouteOptimization, updateRouteDefaults or
 * updateAdvancedRoutingSettings) to the fragment's handler so that dependent preferences are
 * re-read or re-enabled. The routingMode field is the shared state behind every isSail/isPower
 * helper, so setRoutingMode must run before any of them. removePreferenceListeners takes the same
 * preferences back out of the listener wiring.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evledor.client.pref.gui.DPForecastModelsOptionsSettings;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.YesNoDialog;

import java.util.ArrayList;

/**
 * Subclasses supply addRoutingPreferences and getClassname; this base class holds mode detection,
 * lookup of preferences by key, removal of screens that do not apply to a mode, and the listener
 * lifecycle.
 */
public abstract class WROptionsFragment extends PWPreferenceFragmentBase {

    /**
     * Used as the log tag in every CLogger call and as the start of several log prefixes.
     */
    public static final @NonNull String TAG = "WROptionsFragment";

    @Keep
    public enum RoutingModeEnum {
        /**
         * setRoutingMode maps the strings "sailrouting", "powerrouting", "sailplanning" and
         * "powerplanning" to SR, PR, SP and PP, in that order.
         */
        SR, PR, SP, PP
    }

    /**
     * This lock is static, so it is shared by every instance of every subclass, and only one
     * onRebuildPreferences body runs at a time in the whole process.
     */
    private final static Object       lock                       = new Object();

    /**
     * Added to the end of the comfort screen summaries, so a stored value of 4.0 is shown as "4.0
     * >".
     */
    private static final String       RIGHT_CHEVRON              = " >";

    // flags for preference management
    public static final boolean       USE_NEW_COMFORT_SETTINGS   = true;
    public static final boolean       USE_OLD_COMFORT_CATEGORIES = false;

    /**
     * volatile makes a value written by setRoutingMode under the lock visible to later reads from
     * listener callbacks without further locking. It is null until a known mode string has been
     * mapped, and the default branch of setRoutingMode does not assign it, so an unrecognised
     * string leaves the earlier value in place.
     */
    private volatile  RoutingModeEnum routingMode;

    /**
     * Set to true at the end of setListenersAdded and back to false in removePreferenceListeners.
     */
    private boolean       listenersAdded               = false;

    //========================================================================================
    //                                 Preference Management
    //========================================================================================

    protected boolean addForecastModelPrefs() {
        // Works only in the planning modes (SP or PP). There it creates a forecast-model category
        // inside the route display category and places a screen in it that opens
        // DPForecastModelsOptionsSettings. In the routing modes it returns true and changes
        // nothing. It returns false when resources, the parent category, the new category or the
        // screen cannot be obtained.
        String prefix = null;
        prefix = "addForecastModelPrefs -- ";

        Resources resources = null;
        resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"resources is null");
            return false;
        }

        SettingsBase prefSettings = null;
        prefSettings = getSettingsActivity();

        PreferenceCategory routeDisplay = null;
        routeDisplay = getRouteDisplayCategory();
        // The route display lookup comes before the mode check, so a missing category reports
        // failure even in the routing modes, where nothing would have been added.
        if (routeDisplay == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"Unable to find 'route display' category!");
            return false;
        }

        // the forecast models category is only added in the planning modes
        if ( isSailPlanning() || isPowerPlanning() ) {
            // continue
        } else {
            // do *not* complain
            return true;
        }

        PreferenceGroup fcstmodel     = null;
        PreferenceScreen screen = null;

        // status starts as false, so the finally block logs "failed!" for every exit from the try
        // that does not reach the addPreference result, including the null returns and any
        // exception.
        boolean status = false;

        try {
            final String KEY_CAT     = routeDisplay.getKey();

            // The parent is made visible before the new category is nested in it, because a child
            // of a hidden group is not shown either.
            routeDisplay.setVisible(true);

            String title = resources.getString(R.string.dp_fcstmodel_category__label);
            String summ  = resources.getString(R.string.dp_fcstmodel_category__summary);

            // The new category is keyed by PrefKeys.getForecastModelCategory, and the parent's key
            // is passed along as the last argument.
            fcstmodel = SettingsBase.addPreferenceCategory(prefSettings, routeDisplay,
                    PrefKeys.getForecastModelCategory(), title, summ, KEY_CAT);
            if (fcstmodel == null) {
                return false;
            }

            fcstmodel.setVisible(true);

            // add the forecast models screen to the new category
            screen = addForecastModelsScreen();
            if (screen == null) {
                return false;
            }

            // The method's return value is the result of adding the screen to the new category.
            status = fcstmodel.addPreference(screen);
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem: ", ex);
            return false;
        }
        finally {
            if (status) {
                CLogger.debugTagged(TAG, prefix+"complete");
            }
            else {
                CLogger.log(TAG, Log.ERROR, prefix+"failed!");
            }
        }

        return status;
    }   // addForecastModelPrefs

    /**
     * Returns the advanced-comfort toggle key followed by the four child keys, five in all, so
     * that updateComfortPreferences can switch the whole group in one call.
     */
    private ArrayList<String> getComfortKeys() {
        ArrayList<String> keys = new ArrayList<>();

        keys.add(PrefKeys.getComfortAdvancedEnabled());

        ArrayList<String> children = getComfortChildKeys();

        keys.addAll(children);

        return(keys);
    }

    /**
     * Index 0 is the minimum-fuel label and index 1 the comfort label. setEntries replaces only
     * the displayed labels, so this order has to match the order of the list's entry values.
     */
    private String[] getOptimiseForLabels() {
        String labels[] = new String[]{
                getResources().getString(R.string.optimisefor_minfuel__label),
                getResources().getString(R.string.optimisefor_comfort__label)

        };

        return labels;
    }

    /**
     * The mode is taken from the settings activity's preference title. The result is null when the
     * activity is missing or is not a WROptionsSettings, because getPreferencesSettings then
     * returns null.
     */
    protected @Nullable String getRoutingModeString() {
        WROptionsSettings prefSettings = getPreferencesSettings();
        if (prefSettings == null) {
            return(null);
        }

        String title = prefSettings.getPreferenceTitle();

        return(title);
    }

    /**
     * Covers the three comfort screens and the note but not the advanced-enabled toggle. When
     * advanced comfort is off, these are the entries that get disabled while the toggle itself
     * stays usable.
     */
    private ArrayList<String> getComfortChildKeys() {
        ArrayList<String> keys = new ArrayList<>();

        keys.add(PrefKeys.getComfortAvoidRollScreen());
        keys.add(PrefKeys.getComfortAvoidVertAccScreen());
        keys.add(PrefKeys.getComfortAvoidSlamIncScreen());

        keys.add(PrefKeys.getComfortAdvancedNote());

        return(keys);
    }

    /**
     * Returns null when the category is absent; getCategory logs a warning in that case.
     */
    protected @Nullable PreferenceCategory getRouteDisplayCategory() {
        PreferenceCategory pref = null;
        String ROUTE_DISPLAY_CAT = PrefKeys.getRouteDisplayCategory();
        pref = getCategory(ROUTE_DISPLAY_CAT);

        return(pref);
    }

    /**
     * Null before setRoutingMode has run, and also after it has run with a null title.
     */
    protected RoutingModeEnum getRoutingMode() {
        return(routingMode);
    }

    /**
     * The four mode tests compare against routingMode, so all of them are false while it is null.
     * In that state addForecastModelPrefs skips its work and updateRouteSettings exits early.
     */
    protected boolean isSailRouting() {
        return(getRoutingMode() == RoutingModeEnum.SR);
    }

    protected boolean isPowerRouting() {
        return(getRoutingMode() == RoutingModeEnum.PR);
    }

    protected boolean isSailPlanning() {
        return(getRoutingMode() == RoutingModeEnum.SP);
    }

    protected boolean isPowerPlanning() {
        return(getRoutingMode() == RoutingModeEnum.PP);
    }

    @Override
    protected String getPrefXmlFile() {
        // Name of the preference XML resource used for this fragment.
        return "wroptions_prefs";
    }


    /**
     * Despite its name, this finds the advanced-adjustments checkbox
     * (PrefKeys.getAdvancedAdjustmentsEnabled). That checkbox decides whether the TWS scale and
     * TWD adjustment fields are enabled in updateAdvancedRoutingSettings.
     */
    private PWXCheckBoxPreference getCurrentsEnabledPref() {
        // Advanced Route Adjustments
        PWXCheckBoxPreference pref = findCheckBoxPreference(PrefKeys.getAdvancedAdjustmentsEnabled());

        return(pref);
    }

    /**
     * This category holds the TWS scale, the TWD adjustment and the advanced-adjustments checkbox;
     * removeAdvancedRoutingSettings removes it as a whole.
     */
    private PreferenceCategory getAdvancedSettingsCategory() {
        PreferenceCategory pref = null;
        String ADV_SETTINGS_CAT = PrefKeys.getAdvancedSettingsCategory();
        pref = getCategory(ADV_SETTINGS_CAT);

        return(pref);
    }

    private PWXEditNumberPreference getTwdAdjustmentPref() {
        // twd adjust
        PWXEditNumberPreference pref = findNumberPreference(PrefKeys.getTwdAdjustment());

        return(pref);
    }

    private PWXEditNumberPreference getTwsScaleFactorPref() {
        PWXEditNumberPreference pref = findNumberPreference(PrefKeys.getTwsScaling());

        return(pref);
    }

    private PWXCheckBoxPreference getAdvancedComfortEnabledPref() {
        PWXCheckBoxPreference pref = findCheckBoxPreference(PrefKeys.getComfortAdvancedEnabled());

        return(pref);
    }

    /**
     * Requires the route display category to exist, then hands over to the subclass's
     * addRoutingPreferences. An exception thrown there is caught and reported as false, and a
     * false result stops onRebuildPreferences from attaching listeners.
     */
    private boolean addDynamicPreferences() {
        String prefix = null;
        prefix = "addDynamicPreferences -- ";

        //
        // the route-display category is required for adding the forecast models screen...
        //
        PreferenceCategory routeDisplay = null;
        routeDisplay = getRouteDisplayCategory();
        if (routeDisplay == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"Unable to find the 'Route Display' category!");
            return(false);
        }

        boolean status = true;

        try {

            // Subclass hook; its result becomes the return value of this method.
            status = addRoutingPreferences();

        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem: ", e);
            return(false);
        }

        if (!status) {
            CLogger.log(TAG, Log.ERROR, prefix+"problem adding preferences");
        }

        // "complete" is logged even when status is false, right after the error line.
        CLogger.debugTagged(TAG, prefix+"complete");

        return(status);
    }

    private PreferenceScreen getMotoringScreen() {
        // motoring screen edit
        PreferenceScreen scr = getScreen(PrefKeys.getMotoringEdit());
        return(scr);
    }

    private PWXListPreference getOptimizeForPref() {
        // optimizeFor preference
        PWXListPreference pref = null;
        pref = findListPreference(PrefKeys.getOptimiseFor());

        return(pref);
    }

    private PreferenceScreen getPowerSettingsScreen() {
        // Boat Power Settings screen edit
        PreferenceScreen scr = getScreen(PrefKeys.getPowerSettingsEdit());
        return(scr);
    }

    private PreferenceCategory getRouteDefaultsCategory() {
        PreferenceCategory pref = null;
        String ROUTE_DEF_CAT = PrefKeys.getRouteDefaultsCategory();
        pref = getCategory(ROUTE_DEF_CAT);

        return(pref);
    }

    private PWXListPreference getCurrentsModelPref() {
        // Ocean/Tidal Current Settings
        PWXListPreference pref = findListPreference(PrefKeys.getCurrentsModel());

        return(pref);
    }

    private PWXCheckBoxPreference getRouteDefaultsCurrentsEnabledPref() {
        // ocean/currents enabled
        PWXCheckBoxPreference pref = findCheckBoxPreference(PrefKeys.getEnableTidalCurrents());

        return(pref);
    }

    private PWXCheckBoxPreference getMapFollowsBoatPref() {
        //  map-follows-boat checkbox pref
        PWXCheckBoxPreference pref = findCheckBoxPreference(PrefKeys.getAnimFollowsBoat());
        return(pref);
    }

    private PWXCheckBoxPreference getShowExtremeWarningsPref() {
        // showExtremeWarnings checkbox pref
        PWXCheckBoxPreference pref = findCheckBoxPreference(PrefKeys.getWarningsShownOnMap());
        return(pref);
    }

    /**
     * Despite its name, this looks up the optimise-route category. updateRouteOptimization and
     * removeRouteOptimizationPrefs both work on it, and displayAdvancedComfortSettings searches
     * inside it for the comfort screens.
     */
    private PreferenceCategory getForecastModelsCategory() {
        // Route optimization category
        return getCategory(PrefKeys.getOptimizeRouteCategory());
    }

    /**
     * The route settings category is the parent of the motoring, power settings and sail polar
     * screens, and those screens are removed from it according to the mode.
     */
    private PreferenceCategory getWeatherRoutingCategory() {
        PreferenceCategory pref = null;
        pref = getCategory(PrefKeys.getRouteSettingsCategory());
        return(pref);
    }

    private PreferenceScreen getSailPolarsScreen() {
        PreferenceScreen pref = getScreen(PrefKeys.getSailSettingsEdit());
        return(pref);
    }

    /**
     * Detaches the whole advanced settings category from the root screen, which takes the TWS, TWD
     * and advanced-adjustments preferences with it. After that their lookups return null, so
     * updateAdvancedRoutingSettings returns false and setListenersAdded logs warnings for those
     * three preferences.
     */
    protected boolean removeAdvancedRoutingSettings() {
        String prefix = TAG + ".removeAdvancedRoutingSettings -- ";

        boolean success = false;

        try {

            // remove twd-adjustment, tws-scale-factor, and advanced-adjustments-enabled

            PreferenceCategory advSettings = getAdvancedSettingsCategory();

            if (advSettings == null) {
                CLogger.warn(TAG, prefix+"Unable to find advanced settings prefs dynamically");
                return(false);
            }

            // The category is removed from the root screen, so it has to sit directly under the
            // root for the removal to take effect.
            PreferenceScreen prefScreen = getPreferenceScreen();

            prefScreen.removePreference(advSettings);

            success = true;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem: ", ex);
            return(false);
        }
        finally {
            String suffix = " -- success? " + success;
            CLogger.debugTagged(TAG, prefix + suffix);
        }

        return(true);
    }

    /**
     * Called from updateRouteSettings in the power modes (PR, PP), together with
     * removeSailPolarScreen.
     */
    private void removeMotoringScreen() {
        String prefix = "removeMotoringScreen -- ";

        PreferenceScreen motoring = getMotoringScreen();
        if (motoring == null) {
            CLogger.warn(TAG, "Unable to find motoring screen dynamically");
            return;
        }

        PreferenceCategory category = getWeatherRoutingCategory();
        // The category is not null-checked here. updateRouteSettings, which calls this, returns
        // before reaching this point when the route settings category is missing.
        boolean status = category.removePreference(motoring);

        CLogger.debugTagged(TAG, prefix+"complete");
    }

    /**
     * Called from updateRouteSettings in the sail modes (SR, SP).
     */
    private void removePowerSettingsScreen() {
        String prefix = "removePowerSettingsScreen -- ";

        PreferenceScreen powerSettings = getPowerSettingsScreen();
        if (powerSettings == null) {
            CLogger.warn(TAG, "Unable to find the powersettings screen dynamically");
            return;
        }

        PreferenceCategory category = getWeatherRoutingCategory();
        boolean status = category.removePreference(powerSettings);

        CLogger.debugTagged(TAG, prefix+"complete");
    }

    /**
     * Removes the optimise-route category from the root screen. Afterwards updateRouteOptimization
     * returns false, and the optimise-for and advanced-comfort lookups in setListenersAdded find
     * nothing and only log warnings.
     */
    protected void removeRouteOptimizationPrefs() {
        String prefix = "removeRouteOptimizationPrefs -- ";
        CLogger.debugTagged(TAG, prefix+"starting...");

        PreferenceCategory category = getForecastModelsCategory();
        if (category == null) {
            CLogger.warn(TAG, prefix+"Unable to find the forecast model prefs dynamically");
            return;
        }

        PreferenceScreen scr = getPreferenceScreen();
        boolean status = scr.removePreference(category);

        CLogger.debugTagged(TAG, prefix+"complete");
    }

    /**
     * Called from updateRouteSettings in the power modes (PR, PP).
     */
    private void removeSailPolarScreen() {
        String prefix = "removeSailPolarScreen -- ";

        PreferenceScreen sailPolars = getSailPolarsScreen();
        if (sailPolars == null) {
            CLogger.warn(TAG, "Unable to find sailpolars screen dynamically");
            return;
        }

        PreferenceCategory category = getWeatherRoutingCategory();
        boolean status = category.removePreference(sailPolars);

        CLogger.debugTagged(TAG, prefix+"complete");
    }

    /**
     * Returns null, with a warning, for a null key or a key that is not found. A preference found
     * under the key that is not a category makes the cast throw ClassCastException.
     */
    private PreferenceCategory getCategory(String key) {
        String prefix = TAG + ".getPref_WeatherRouting_Category -- ";

        PreferenceCategory pref = null;

        if (key == null) {
            CLogger.warn(TAG, prefix+"categoryKey is null!");
            return(pref);
        }

        pref = (PreferenceCategory) findPreference(key);
        if (pref == null) {
            CLogger.warn(TAG, prefix+"Didn't find the expected Category: " + key + " ... exiting!");
            return(pref);
        }

        CharSequence title = pref.getTitle();
        CLogger.debugTagged(TAG, prefix+"Found category -- title: " + title + " ; key: " + key);

        return(pref);
    }

    /**
     * Same contract as getCategory, but for PreferenceScreen. A preference of another type under
     * the key throws ClassCastException.
     */
    private PreferenceScreen getScreen(String key) {
        String prefix = TAG + ".getPref_Routing_Screen -- ";

        PreferenceScreen pref = null;

        if (key == null) {
            CLogger.warn(TAG, prefix+"key is null!");
            return(pref);
        }

        pref = (PreferenceScreen) findPreference(key);
        if (pref == null) {
            CLogger.warn(TAG, prefix+"Didn't find the expected pref screen using key: " + key + " ... exiting!");
            return(pref);
        }

        CharSequence title = pref.getTitle();
        CLogger.debugTagged(TAG, prefix+"Found screen -- title: " + title + " ; key: " + key);

        return(pref);
    }

    /**
     * A null title clears routingMode. onRebuildPreferences then throws, catches its own exception
     * and shows the error dialog.
     */
    protected void setRoutingMode() {
        String prefix = getClassname() + ".setRoutingMode -- ";

        String stringMode = getRoutingModeString();
        if (stringMode == null) {
            routingMode = null;
            CLogger.log(TAG, Log.ERROR, prefix+"mode NOT set!");
            return;
        }

        // A switch on a String matches exactly and is case-sensitive, so "SailRouting" would fall
        // to the default branch and leave routingMode unchanged.
        switch (stringMode) {
            case "sailrouting":
                routingMode = RoutingModeEnum.SR;
                break;
            case "powerrouting":
                routingMode = RoutingModeEnum.PR;
                break;
            case "sailplanning":
                routingMode = RoutingModeEnum.SP;
                break;
            case "powerplanning":
                routingMode = RoutingModeEnum.PP;
                break;
            default:
                CLogger.log(TAG, Log.ERROR, prefix+"unexpected value for 'modeStr'");
                break;
        }

        return;
    }

    private @Nullable WROptionsSettings getPreferencesSettings() {
        WROptionsSettings prefSettings = null;

        try {
            // A ClassCastException from an activity of another type is caught here and gives null.
            // A null activity casts to null without any exception.
            prefSettings = (WROptionsSettings) getSettingsActivity();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getPreferencesSettings -- problem: ", ex);
        }

        return(prefSettings);
    }

    /**
     * A null list does nothing. Keys whose preference is not found are skipped silently through
     * getPreferenceOrNull, so a partly removed hierarchy is tolerated.
     */
    private void setPreferencesEnabled(boolean enabled, ArrayList<String> keys) {
        if (keys == null) {
            return;
        }

        for (String key : keys) {
            Preference pref = getPreferenceOrNull(key);
            if (pref == null) {
                continue;
            }

            if (enabled) {
                pref.setEnabled(true);
            }
            else {
                pref.setEnabled(false);
            }
        }
    }

    /**
     * The motoring argument is true when the optimise-for value equals the comfort value. If
     * false, all five comfort keys are disabled. If true with advanced on, all five are enabled.
     * If true with advanced off, only the toggle is enabled and the four children are disabled.
     */
    private void updateComfortPreferences(boolean motoring, boolean advEnabled) {
        if (!motoring) {
            setPreferencesEnabled(false, getComfortKeys());   // set all disabled
            return;
        }

        if (advEnabled) {
            setPreferencesEnabled(true,  getComfortKeys());   // set all enabled
        }
        else {
            // Leave the advancedComfortEnabled Preference ON
            Preference scr = getPreferenceOrNull(PrefKeys.getComfortAdvancedEnabled());
            if (scr != null) {
                scr.setEnabled(true);
            }

            // Disable all other comfort Preferences (ALL but advancedComfortEnabled)

            ArrayList<String> children = getComfortChildKeys();

            setPreferencesEnabled(false, children);
        }
    }

    /**
     * Reads the advanced-adjustments flag and uses it to enable or disable the TWS scale and TWD
     * adjustment fields. It forces integer entry on both and reloads their displayed values. It
     * returns false when the category or any of the three preferences is missing, or when the flag
     * cannot be read; failures reading the two numbers are only logged.
     */
    protected boolean updateAdvancedRoutingSettings() {
        Resources resources = null;
        resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- resources is null");
            return(false);
        }

        SettingsBase prefSettings = null;
        prefSettings = getSettingsActivity();

        PreferenceCategory category = null;
        category = getAdvancedSettingsCategory();

        if (category == null) {
            CLogger.log(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- Unable to find the route-defaults category!");
            return(false);
        }

        ClientSettingsManager settings = null;
        settings = ClientSettingsManager.getInstance();

        boolean success = false;

        try {
            final String KEY_CAT  = category.getKey();
            final String BLANK    = resources.getString(R.string.general_dialog_list__title);

            String currEnabledKey = null;
            boolean currEnabled   = false;

            // is currentsEnabled
            PWXCheckBoxPreference currentsEnabled = getCurrentsEnabledPref();
            if (currentsEnabled == null) {
                CLogger.log(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- failed to find currents-enabled pref");
                return(false);
            }

            // Without the flag there is no way to choose the enabled state, so a read failure here
            // ends the method with false.
            try {
                currEnabledKey = currentsEnabled.getKey();
                currEnabled = SettingsManager.getSettingAsBoolean(currEnabledKey);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- problem reading key: " + currEnabledKey, ex);
                return(false);
            }

            // tws scale factor
            PWXEditNumberPreference twsScaleFactor = getTwsScaleFactorPref();
            if (twsScaleFactor == null) {
                CLogger.log(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- failed to find tws-scalefactor pref");
                return(false);
            }

            String twsKey = currEnabledKey;
            double twsScale = 100D;
            try {
                twsKey = twsScaleFactor.getKey();
                twsScale = SettingsManager.getSettingAsDoubleWithConversion(twsKey, 100.0);
            }
            catch (Exception ex) {
                CLogger.log(TAG, Log.WARN, "updateAdvancedRoutingSettings -- problem reading key: " + twsKey);
            }
            // always refresh initial value...
            twsScaleFactor.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            // With the advanced-adjustments box unchecked, both number fields are disabled.
            twsScaleFactor.setEnabled(currEnabled);
            twsScaleFactor.restoreValue();

            // twd adjustment
            PWXEditNumberPreference twdAdj = getTwdAdjustmentPref();
            // If this preference is missing, the TWS field above has already been updated, while
            // the TWD field is left as it was.
            if (twdAdj == null) {
                CLogger.log(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- failed to find twd-adjustment pref");
                return(false);
            }

            String twdKey = twsKey;
            double twdAdjust = 0;

            try {
                twdKey = twdAdj.getKey();
                twdAdjust = SettingsManager.getSettingAsDoubleWithConversion(twdKey, 0.0);
            }
            catch (Exception ex) {
                CLogger.log(TAG, Log.WARN, "updateAdvancedRoutingSettings -- problem reading key: " + twdKey);
            }

            // always refresh initial value...
            twdAdj.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            twdAdj.setEnabled(currEnabled);
            twdAdj.restoreValue();

            success = true;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- problem: ", ex);
            return(false);
        }
        finally {
            if (!success) {
                CLogger.log(TAG, Log.ERROR, "updateAdvancedRoutingSettings -- failed!");
            }
        }

        CLogger.debugTagged(TAG, "updateAdvancedRoutingSettings -- complete");

        // Every failure path returns false earlier, so reaching this line means both fields were
        // updated.
        return(true);
    }

    /**
     * Follows the same pattern as updateAdvancedRoutingSettings. The currents-enabled checkbox in
     * route defaults decides whether the currents model list is enabled.
     */
    protected boolean updateRouteDefaults() {
        Resources resources = null;
        resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, "updateRouteDefaults -- resources is null");
            return(false);
        }

        SettingsBase prefSettings = null;
        prefSettings = getSettingsActivity();

        PreferenceCategory category = null;
        category = getRouteDefaultsCategory();

        if (category == null) {
            CLogger.log(TAG, Log.ERROR, "updateRouteDefaults -- Unable to find the route-defaults category!");
            return(false);
        }

        ClientSettingsManager settings = null;
        settings = ClientSettingsManager.getInstance();

        boolean success = false;

        try {
            final String KEY_CAT  = category.getKey();
            final String BLANK    = resources.getString(R.string.general_dialog_list__title);

            String currEnabledKey = null;
            boolean currEnabled   = false;

            // is currentsEnabled
            PWXCheckBoxPreference currentsEnabled = getRouteDefaultsCurrentsEnabledPref();
            if (currentsEnabled == null) {
                CLogger.log(TAG, Log.ERROR, "updateRouteDefaults -- failed to find currents-enabled pref");
                return(false);
            }

            // A read failure returns false and leaves the currents model list in whatever enabled
            // state it had before.
            try {
                currEnabledKey = currentsEnabled.getKey();
                currEnabled = SettingsManager.getSettingAsBoolean(currEnabledKey);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "updateRouteDefaults -- problem reading key: " + currEnabledKey, ex);
                return(false);
            }

            // currents model
            PWXListPreference currentsModel = getCurrentsModelPref();
            if (currentsModel == null) {
                CLogger.log(TAG, Log.ERROR, "updateRouteDefaults -- failed to find currents-model pref");
                return(false);
            }

            // always refresh initial value...
            currentsModel.setEnabled(currEnabled);

            // By now the currents model list's enabled state follows the stored currents flag, so
            // an unchecked box disables the list.
            success = true;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateRouteDefaults -- problem: ", ex);
            return(false);
        }
        finally {
            if (!success) {
                CLogger.log(TAG, Log.ERROR, "updateRouteDefaults -- failed!");
            }
        }

        CLogger.debugTagged(TAG, "updateRouteDefaults -- complete");

        return(true);
    }

    /**
     * Reloads the checked state of the map-follows-boat and show-extreme-warnings checkboxes from
     * SettingsManager; a read failure falls back to checked. The listeners post this refresh after
     * a change, so each box ends up showing the stored value. If the first checkbox is missing,
     * the method returns false before the second is refreshed.
     */
    protected boolean updateRouteDisplayPrefs() {
        Resources resources = null;
        resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, "updateRouteDisplayPrefs -- resources is null");
            return(false);
        }

        SettingsBase prefSettings = null;
        prefSettings = getSettingsActivity();

        PreferenceCategory category = null;
        category = getRouteDisplayCategory();

        if (category == null) {
            CLogger.log(TAG, Log.ERROR, "updateRouteDisplayPrefs -- Unable to find 'route display' category!");
            return(false);
        }

        {
            boolean value = true;

            PWXCheckBoxPreference pref = getMapFollowsBoatPref();
            if (pref == null) {
                CLogger.log(TAG, Log.ERROR, "updateRouteDisplayPrefs -- failed to find map-follows-boat pref");
                return(false);
            }

            String key = pref.getKey();

            try {
                value = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.WARN, "updateRouteDisplayPrefs -- problem reading key: " + key, ex);
                // Falls back to true so that a read failure leaves the option turned on.
                value = true;
            }

            // always refresh initial value...
            pref.setCheckedValue(value);
        }

        {

            boolean value = true;

            PWXCheckBoxPreference pref = getShowExtremeWarningsPref();
            if (pref == null) {
                CLogger.log(TAG, Log.ERROR, "updateRouteDisplayPrefs -- failed to find show extreme warnings pref");
                return(false);
            }

            String key = pref.getKey();

            try {
                value = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.WARN, "updateRouteDisplayPrefs -- problem reading key: " + key, ex);
                value = true;
            }

            // always refresh initial value...
            pref.setCheckedValue(value);
        }

        return(true);

    }

    /**
     * Loads the optimise-for list from the stored value, relabels it in power routing, and then
     * shows the comfort settings for that choice. The return value is the result of
     * displayAdvancedComfortSettings; an exception, a missing category or a missing list gives
     * false.
     */
    protected boolean updateRouteOptimization() {
        String prefix = null;
        prefix = "updateRouteOptimization -- ";

        Resources resources = null;
        resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"resources is null");
            return(false);
        }

        SettingsBase prefSettings = null;
        prefSettings = getSettingsActivity();


        PreferenceCategory category = null;
        category = getForecastModelsCategory();
        if (category == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"Unable to find the weather forecast category!");
            return(false);
        }
        
        ClientSettingsManager settings = null;
        settings = ClientSettingsManager.getInstance();

        // flags to determine what to return
        boolean status     = false;
        boolean retvalComf = false;

        String currValue = null;
        String prefKey = null;
        try
        {
            final String KEY_CAT  = category.getKey();
            final String BLANK    = resources.getString(R.string.general_dialog_list__title);

            PWXListPreference pref = null;
            pref = getOptimizeForPref();
            if (pref == null) {
                CLogger.log(TAG, Log.ERROR, prefix+"failed to find pref: " + null);
                return(false);
            }

            prefKey = pref.getKey();
            // hasSetting is checked first, so a key that has never been saved goes straight to the
            // default branch instead of being read.
            if (ClientSettingsManager.hasSetting(prefKey)) {
                try {
                    currValue = SettingsManager.getSettingAsString(prefKey);
                }
                catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem reading key: " + prefKey, ex);
                }
            }

            // If there is no stored value or the read fails, setValueIndex(0) selects the first
            // entry, which matches the minimum-fuel label in getOptimiseForLabels.
            if (currValue != null) {
                pref.setInitialValue(currValue);
            }
            else {
                // default value is at pos=0
                pref.setValueIndex(0);
            }

            // The value is read back from the list, so the comfort test sees what the list
            // actually holds after defaulting. For example, when nothing is stored, entry 0 is
            // selected and compared with the comfort value.
            currValue = pref.getValue();
            if (isPowerRouting() == true) {
                String[] optimiseForLabels = getOptimiseForLabels();
                if (optimiseForLabels != null) {
                    pref.setEntries(optimiseForLabels);
                }
            }

            final String strComfort = resources.getString(R.string.routing_optimisefor_comfort__value);
            // The comfort test compares the list's current entry value with the comfort string
            // resource; any other value, or null, passes false as the motoring flag.
            retvalComf = displayAdvancedComfortSettings(resources, prefSettings, category, currValue != null && currValue.equals(strComfort));
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem, key: " + prefKey + " ", ex);
        }
        finally {
            // NOTE: return status is false if anything fails
            status = retvalComf;

            // retvalComf stays false when an exception interrupts the try, so the finally block
            // logs "failed!" in that case.
            if (status == true) {
                CLogger.debugTagged(TAG, prefix+"complete");
            }
            else {
                CLogger.log(TAG, Log.ERROR, prefix+"failed!");
            }
        }

        return(status);
    }   // updateRouteOptimization

    /**
     * Removes the screens that do not apply to sail or power, then loads the depth avoidance list
     * with "2" as the default. It returns false when resources, the route settings category, the
     * mode string or the depth list is missing, or when the two mode tests cannot tell sail from
     * power.
     */
    protected boolean updateRouteSettings() {
        String prefix = null;
        prefix = "updateRouteSettings -- ";

        Resources resources = null;
        resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"resources is null");
            return(false);
        }

        SettingsBase prefSettings = null;
        prefSettings = getSettingsActivity();

        PreferenceCategory category = null;
        category = getWeatherRoutingCategory();
        if (category == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"Unable to find the weather forecast category!");
            return(false);
        }
        
        String strRoutingMode = getRoutingModeString();
        if (strRoutingMode == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"bad routing mode. Exiting");
            return false;
        }

        // routingMode holds only one value, so both flags can be equal only when both are false.
        // That happens when routingMode is null even though the title string exists.
        Boolean sailingMode = isSailRouting() || isSailPlanning();
        Boolean poweringMode = isPowerRouting() || isPowerPlanning();
        if (sailingMode.equals(poweringMode)) {
            // shouldn't happen, but just incase
            CLogger.log(TAG, Log.ERROR, prefix+"unable to determine childpanes to remove. Exiting");
            return false;
        }

        // The sail modes (SR, SP) remove the power settings screen. The power modes (PR, PP)
        // remove the sail polar and motoring screens.
        if (sailingMode) {
            removePowerSettingsScreen();
        }
        else {
            removeSailPolarScreen();
            removeMotoringScreen();
        }

        boolean success = false;
        try
        {
            // This value is passed to the lookup as its default and is kept unchanged when the
            // lookup throws.
            String sDefaultValType = "2";

            // Depth avoidance option
            PWXListPreference pref = null;
            pref = getDepthAvoidancePref();
            if (pref != null) {
                String prefKey = pref.getKey();

                try {
                    sDefaultValType = SettingsManager.getSettingAsStringWithConversion(prefKey, sDefaultValType);
                }
                catch (Exception ex) {
                    CLogger.log(TAG, Log.ERROR, prefix+"unable to get value for: " + prefKey);
                }

                pref.setInitialValue(sDefaultValType);
            } else {
                // A missing depth preference returns false, and because success is still false the
                // finally block logs "failed!".
                return(false);
            }

            success = true;
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem: ", ex);
            return(false);
        } finally {
            if (!success) {
                CLogger.log(TAG, Log.ERROR, prefix+"failed!");
            }
        }

        CLogger.debugTagged(TAG, prefix+"complete");
        return(true);
    }   // updateRouteSettings

    @Override
    protected void onRebuildPreferences() {
        // Rebuilds the screen for the current mode while holding the shared lock. An exception,
        // including the one thrown for a null mode, is logged and reported in an error dialog. If
        // addDynamicPreferences only returns false, the failure is logged and no dialog is shown.
        String prefix = "buildDynamicPrefsForFragment -- ";

        synchronized (lock) {
            try {
                // related routing mode
                setRoutingMode();

                RoutingModeEnum mode = getRoutingMode();
                // Throwing here sends a missing mode down the same catch path as other failures,
                // so the user sees the dialog.
                if (mode == null) {
                    IllegalStateException ex = new IllegalStateException(prefix+"routing enum NOT set!");
                    throw(ex);
                }
                
                // add the dynamic prefs

                boolean status = addDynamicPreferences();
                if (status) {
                    // Listeners are attached only after the dynamic preferences were added, so
                    // they never point at a half-built hierarchy.
                    setListenersAdded();
                }
                else {
                    CLogger.log(TAG, Log.ERROR, prefix+"problem adding prefs (no listeners added either)");
                }
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem: ", ex);

                showGenericDialog();
            }

        }   // synchronized lock
    }

    private void showGenericDialog() {
        // The dialog is shown through the activity's support fragment manager under the tag
        // "WR-buildingWRPrefs". Without an activity, the same title and message are written to the
        // log.
        FragmentActivity activity = getSettingsActivity();

        if (activity != null) {
            YesNoDialog.makeYesNoDialog("Weather Routing Preference Error",
                                        "There was an unexpected error trying to display or update routing preferences.",
                                        false).show(activity.getSupportFragmentManager(), "WR-buildingWRPrefs");
        }
        else {
            CLogger.log(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- unable to display dialog" +
                                "\ntitle: " + "Weather Routing Preference Error" +
                                "\nmessage: " + "There was an unexpected error trying to display or update routing preferences.");
        }
    }

    /**
     * Builds a screen whose intent opens DPForecastModelsOptionsSettings, taking its key, title
     * and summary from string resources. It returns null when the activity or resources are
     * missing, or when buildPreferenceScreen returns null.
     */
    protected @Nullable PreferenceScreen addForecastModelsScreen() {
        String prefix = TAG + ".addForecastModelsScreen -- ";

        SettingsBase prefSettings = null;
        prefSettings = getSettingsActivity();
        if (prefSettings == null) {
            return(null);
        }

        // The settings activity is the Context for the intent that opens the forecast models
        // activity.
        Intent intent = new Intent(prefSettings, DPForecastModelsOptionsSettings.class);

        Resources resources = null;
        resources = getResources();
        if (resources == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"resources is null");
            return null;
        }

        final String FCST    = resources.getString(R.string.dp_forecastmodels_edit__label);
        final String SUMM    = resources.getString(R.string.dp_forecastmodels_edit__summary);
        final String KEY     = resources.getString(R.string.dp_forecastmodels_edit__key);


        PreferenceScreen scr = buildPreferenceScreen(intent, KEY, FCST, SUMM);
        if (scr == null) {
            return(null);
        }

        return(scr);
    }

    /**
     * Called from addDynamicPreferences inside its try. A false result or an exception means
     * setListenersAdded is not called for that rebuild.
     */
    protected abstract boolean addRoutingPreferences();

    @Override
    public abstract String getClassname();

    /**
     * Makes sure the advanced-comfort checkbox exists, creating it in the category if it is
     * missing, and sets it from the stored value. It writes the stored roll, vertical-acceleration
     * and slamming values into the three comfort screen summaries, then applies
     * updateComfortPreferences. It returns false only when the context is null or the checkbox
     * cannot be created.
     */
    private boolean displayAdvancedComfortSettings(Resources resources, SettingsBase prefSettings, PreferenceCategory category, boolean motoring) {
        String prefix = null;
        prefix = TAG + ".displayAdvancedComfortSettings -- ";

        Context context = getContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"context is null");
            return(false);
        }

        final String KEY_CAT = category.getKey();
        final String CHOOSE  = resources.getString(R.string.general_dialog_list__title);

        // advanced comfort enabled
        String advEnabledKey = PrefKeys.getComfortAdvancedEnabled();

        boolean advEnabled = false;
        try {
            // A read failure leaves advanced comfort off, which disables the four child
            // preferences in updateComfortPreferences.
            advEnabled = SettingsManager.getSettingAsBoolean(advEnabledKey);
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.WARN, prefix+"problem reading key: " + advEnabledKey, ex);
            advEnabled = false;
        }

        final String comfEnabledTitle       = resources.getString(R.string.comfort_advancedenabled__label);

        PWXCheckBoxPreference pref = getAdvancedComfortEnabledPref();

        if (pref == null) {
            // The checkbox is created with the stored value as its initial state and is added to
            // the category passed in, which is the optimise-route category.
            pref = SettingsBase.addCheckBoxPreference(context, category, advEnabledKey, comfEnabledTitle, advEnabled, KEY_CAT);
            if (pref == null) {
                return(false);
            }
        }

        // Applied to a checkbox that already existed too, so a change made through the listener
        // shows up after the posted refresh.
        pref.setCheckedValue(advEnabled);

        // ==========================================================================================================
        //                                       COMFORT SETTINGS ROLL
        // ==========================================================================================================
        String  key = null;
        double  value = 0.00D;
        PreferenceScreen comfort = null;

        key = PrefKeys.getAvoidRollComfortMaxRoll();
        // 4.0 is the default passed in. String.valueOf on a double keeps the decimal point, so a
        // value of 4 is shown as "4.0 >".
        double adjustedValue = SettingsManager.getSettingAsDoubleWithConversion(key, 4.0);
        // The search covers only the category passed in, so a comfort screen placed elsewhere
        // keeps its old summary.
        comfort = category.findPreference(PrefKeys.getComfortAvoidRollScreen());
        if (comfort != null) {
            comfort.setSummary(String.valueOf(adjustedValue) + RIGHT_CHEVRON);
        }

        // ==========================================================================================================
        //                                       COMFORT SETTINGS VERTACC
        // ==========================================================================================================
        key = PrefKeys.getAvoidVertAccComfortMaxVertAcc();
        value = 0.2d;
        adjustedValue = SettingsManager.getSettingAsDoubleWithConversion(key, value);

        comfort = category.findPreference(PrefKeys.getComfortAvoidVertAccScreen());
        if (comfort != null) {
            comfort.setSummary(String.valueOf(adjustedValue) + RIGHT_CHEVRON);
        }

        // ==========================================================================================================
        //                                       COMFORT SETTINGS SLAMMING
        // ==========================================================================================================
        key = PrefKeys.getComfortAvoidSlamInc();
        // 50.0 is the default passed in, so this summary reads "50.0 >" when that value comes
        // back.
        adjustedValue = SettingsManager.getSettingAsDoubleWithConversion(key, 50.0);
        comfort = category.findPreference(PrefKeys.getComfortAvoidSlamIncScreen());
        if (comfort != null) {
           comfort.setSummary(String.valueOf(adjustedValue) + RIGHT_CHEVRON);
        }

        // This runs after the checkbox and summaries are set, so the enabled states match the
        // values just loaded.
        updateComfortPreferences(motoring, advEnabled);

        return(true);
    }

    @CallSuper
    @Override
    protected void setListenersAdded() {
        // After the base call, a WROptionsSettings activity and a handler are both required;
        // without either, the method returns before any listener is attached and listenersAdded
        // keeps its previous value. Each of the ten preferences is then looked up, and a missing
        // one only logs a warning.
        String prefix = TAG + ".addPreferenceListeners -- ";

        super.setListenersAdded();

        WROptionsSettings activity = getPreferencesSettings();
        if (activity == null) {
            CLogger.log(TAG, Log.ERROR, prefix+"activity was null! EXITING");
            return;
        }

        // The handler is captured as final because each listener's Runnable refers to it.
        final Handler handler = getHandler();

        if (handler == null) {
            CLogger.debugTagged(TAG, getClassname() + prefix + "handler was null!");
            return;
        }

        ClientSettingsManager settings = null;
        settings = ClientSettingsManager.getInstance();

        //  map-follows-boat checkbox pref
        PWXCheckBoxPreference mapPref = getMapFollowsBoatPref();
        if (mapPref != null) {
            final String key = mapPref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);

            // Returning true from onPreferenceChange accepts the change, so the checkbox takes the
            // new state as well as the value stored here.
            mapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXCheckBoxPreference checkBoxPreference = (PWXCheckBoxPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + checkBoxPreference.getKeyDescription() + "changed to: " + value);

                    // A value that is not a Boolean is stored as false.
                    boolean boolValue = false;
                    if (value instanceof Boolean) {
                        boolValue = ((Boolean) value).booleanValue();
                    }

                    SettingsManager.addSettingNatively(key, boolValue, prefix);

                        // The refresh is posted with zero delay, so it runs after this callback
                        // returns and the checkbox has taken its new state.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateRouteDisplayPrefs();
                            }
                        }, 0);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find map-follows-boat checkbox pref!");
        }
        // map-follows-boat

        //  show-extreme-warnings
        PWXCheckBoxPreference showExtremePref = getShowExtremeWarningsPref();
        if (showExtremePref != null) {
            final String key = showExtremePref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);

            // Works the same way as the map-follows-boat listener, storing the Boolean and posting
            // updateRouteDisplayPrefs.
            showExtremePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXCheckBoxPreference checkBoxPreference = (PWXCheckBoxPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + checkBoxPreference.getKeyDescription() + "changed to: " + value);

                    boolean boolValue = false;
                    if (value instanceof Boolean) {
                        boolValue = ((Boolean) value).booleanValue();
                    }

                    SettingsManager.addSettingNatively(key, boolValue, prefix);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateRouteDisplayPrefs();
                        }
                    }, 0);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find show-extreme-warnings checkbox pref!");
        }
        // show-extreme-warnings

        // Listen for changes to the 'Optimise For' setting
        // Optimises for either Min Fuel or Comfort
        PWXListPreference optimizeForPref = getOptimizeForPref();
        if (optimizeForPref != null) {
            final String key = optimizeForPref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            optimizeForPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXListPreference listPreference = (PWXListPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + listPreference.getKeyTag() + "changed to: " + value);

                    // The list's new value is stored as the object received, without conversion,
                    // unlike the checkbox listeners.
                    SettingsManager.addSettingNatively(key, value, prefix);


                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Re-running updateRouteOptimization re-evaluates whether comfort
                                // is selected and re-enables or disables the comfort preferences
                                // to match.
                                updateRouteOptimization();
                            }
                        }, 0);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find optimizeFor pref!");
        }
        // optimizeFor

        // advanced comfort enabled
        PWXCheckBoxPreference currentEnabledPref = getAdvancedComfortEnabledPref();
        if (currentEnabledPref != null) {
            final String key = currentEnabledPref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            currentEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXCheckBoxPreference checkBoxPreference = (PWXCheckBoxPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + checkBoxPreference.getKeyDescription() + "changed to: " + value);

                    boolean boolValue = false;
                    if (value instanceof Boolean) {
                        boolValue = ((Boolean) value).booleanValue();
                    }

                    SettingsManager.addSettingNatively(key, boolValue, prefix);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Toggling advanced comfort also goes through updateRouteOptimization,
                            // because that is the path that calls updateComfortPreferences with
                            // both the comfort selection and the new flag.
                            updateRouteOptimization();
                        }
                    }, 0);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find Ocean/Tidal CurrentEnabled checkbox pref!");
        }

        PWXListPreference depthPref = getDepthAvoidancePref();
        if (depthPref != null) {
            final String key = depthPref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            depthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXListPreference listPreference = (PWXListPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + listPreference.getKeyTag() + "changed to: " + value);

                    // No refresh is posted, since the depth avoidance value does not change the
                    // enabled state of any other preference here.
                    SettingsManager.addSettingNatively(key, value, prefix);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find depth avoidance pref!");
        }

        PWXCheckBoxPreference currentDefsPref = getRouteDefaultsCurrentsEnabledPref();
        if (currentDefsPref != null) {
            final String key = currentDefsPref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            currentDefsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXCheckBoxPreference checkBoxPreference = (PWXCheckBoxPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + checkBoxPreference.getKeyDescription() + "changed to: " + value);

                    boolean boolValue = false;
                    if (value instanceof Boolean) {
                        boolValue = ((Boolean) value).booleanValue();
                    }

                    SettingsManager.addSettingNatively(key, boolValue, prefix);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // updateRouteDefaults enables the currents model list when this box is
                            // checked and disables it when unchecked.
                            updateRouteDefaults();
                        }
                    }, 0);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find Ocean/Tidal CurrentEnabled checkbox pref!");
        }
        // Ocean/Tidal CurrentEnabled

        PWXListPreference tidalModelPref = getCurrentsModelPref();
        if (tidalModelPref != null) {
            final String key = tidalModelPref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);
            tidalModelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXListPreference listPreference = (PWXListPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + listPreference.getKeyTag() + "changed to: " + value);

                    // The currents model value is stored as received, and nothing else is
                    // refreshed.
                    SettingsManager.addSettingNatively(key, value, prefix);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find route defaults currents model pref!");
        }

        PWXCheckBoxPreference currentParentPref = getCurrentsEnabledPref();
        if (currentParentPref != null) {
            final String key = currentParentPref.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);

            currentParentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    PWXCheckBoxPreference checkBoxPreference = (PWXCheckBoxPreference) pref;

                    String logTag = prefix + " {onPreferenceChange} ";
                    CLogger.log(TAG, Log.DEBUG, logTag + checkBoxPreference.getKeyDescription() + "changed to: " + value);

                    boolean boolValue = false;
                    if (value instanceof Boolean) {
                        boolValue = ((Boolean) value).booleanValue();
                    }

                    SettingsManager.addSettingNatively(key, boolValue, prefix);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // updateAdvancedRoutingSettings enables the TWS and TWD fields when
                            // this box is checked and disables them when unchecked.
                            updateAdvancedRoutingSettings();
                        }
                    }, 0);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find advanced routing adjustments checkbox pref!");
        }

        PWXEditNumberPreference tws = getTwsScaleFactorPref();
       if (tws != null) {
            final String key = tws.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);

            tws.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    // The number is stored as received, with no type check and no posted refresh.
                    SettingsManager.addSettingNatively(key, value, prefix);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find advanced TWS ScaleFactor pref!");
        }

        PWXEditNumberPreference twd = getTwdAdjustmentPref();
        if (twd != null) {
            final String key = twd.getKey();

            CLogger.debugTagged(TAG, getClassname() + prefix + "adding listener for: " + key);

            twd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    SettingsManager.addSettingNatively(key, value, prefix);

                    return(true);
                }

            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find advanced TWD Adjustment pref!");
        }

        // Reached only when both the activity and the handler were found, whether or not every
        // preference was.
        listenersAdded = true;
    }

    //========================================================================================
    //                              Destructor (removeListeners)
    //========================================================================================

    @CallSuper
    @Override
    protected void removePreferenceListeners() {
        // Resets the same ten preferences that setListenersAdded wires. If one reset throws, the
        // preferences after it in this list are not reset, but the finally block still clears the
        // flag and calls the base method.
        String prefix = TAG + ".removePreferenceListeners -- ";

        try {
            resetPreference(getMapFollowsBoatPref());
            resetPreference(getShowExtremeWarningsPref());
            resetPreference(getOptimizeForPref());
            resetPreference(getAdvancedComfortEnabledPref());
            resetPreference(getDepthAvoidancePref());
            resetPreference(getRouteDefaultsCurrentsEnabledPref());
            resetPreference(getCurrentsModelPref());
            resetPreference(getCurrentsEnabledPref());
            resetPreference(getTwsScaleFactorPref());
            resetPreference(getTwdAdjustmentPref());
            // Set here in the normal path; clearListenersAdded in finally covers the path where an
            // exception was thrown.
            listenersAdded = false;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, prefix+"problem removing listeners: ", ex);
        }
        finally {
            clearListenersAdded();
            super.removePreferenceListeners();
        }
    }

    /**
     * Used by updateRouteSettings to load the depth avoidance list and by setListenersAdded to
     * attach its listener; it returns null when the list is not in the hierarchy.
     */
    private @Nullable PWXListPreference getDepthAvoidancePref() {
        PWXListPreference pref = findListPreference(PrefKeys.getDepthAvoidance());
        return(pref);
    }
}
