/*
 * Builds the weather-routing options screen and keeps it in step with stored settings, which
 * decide whether each preference is shown, hidden, removed or created at run time.
 * onRebuildPreferences, under a static lock, runs addDynamicPreferences and then buildBody, which
 * calls the update steps in a fixed order. Each step finds preferences by PrefKeys keys, reads
 * stored values through SettingsManager, and sets checked state, visibility or number format. When
 * the build succeeds, setListenersAdded attaches change listeners that store each new value and
 * post the matching update step, so the screen refreshes. Several steps depend on the routing
 * mode, which getRoutingMode takes from the concrete class of the settings activity.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evledor.client.pref.gui.DPForecastModelsOptionsSettings;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference.NumberType;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.NumberUtils;

/**
 * A preference fragment that allows a user to adjust the weather routing options settings for vessels.
 */
public class WeatherRoutingOptionsFragment extends PWPreferenceFragmentBase
{
    // ==============================
    // CONSTANTS
    // ==============================
    
    private static final Object LOCK = new Object();    

    /**
     * Log tag for every message in this class; getClassname returns it as well, so messages built
     * from either prefix match.
     */
    public static final String TAG = WeatherRoutingOptionsFragment.class.getSimpleName();

    // ==============================
    // DATA MEMBERS
    // ==============================

    private boolean listenersAdded;

    // ==============================
    // GETTERS
    // ==============================
    
    private PWXEditNumberPreference getTwdAdjustmentPref () { return findNumberPreference(PrefKeys.getTwdAdjustment()); }
    /**
     * Each getter does a fresh lookup by key on every call, and no field caches the result, so it
     * sees preferences that earlier steps added or removed.
     */
    private PWXEditNumberPreference getTwsScaleFactorPref () { return findNumberPreference(PrefKeys.getTwsScaling()); }

    /**
     * The routing-mode list is found with the depth-avoidance key; updateRouteSettingsPreferences,
     * its listener and removePreferenceListeners all go through this getter, so a change to the
     * key affects all three.
     */
    private PWXListPreference getRoutingModePref() { return findListPreference(PrefKeys.getDepthAvoidance()); }
    /**
     * updateMotoring sets the visibility of this screen, which is found with the motoring-edit
     * key, from the stored boat type.
     */
    private PreferenceScreen getRoutingScreen() { return findScreen(PrefKeys.getMotoringEdit()); }

    /**
     * The wave-height and wind-speed categories can be absent until
     * updateRouteOptimizationPreferences creates them in comfort mode, so on a first build these
     * lookups can return null.
     */
    private PreferenceCategory getWaveHeightCategory() { return findCategory(PrefKeys.waveHeightCategoryKey()); }
    private PreferenceCategory getWindSpeedCategory() {return findCategory(PrefKeys.windSpeedCategoryKey()); }
    private PWXListPreference getOptimiseForPref() { return findListPreference(PrefKeys.getOptimiseFor()); }

    /**
     * updateRouteDefaults looks up this category only to confirm it exists before it handles the
     * currents preferences.
     */
    private PreferenceCategory getRouteDefaultsCategory() { return findCategory(PrefKeys.getRouteDefaultsCategory()); }
    private PWXListPreference getCurrentsModelPref() { return findListPreference(PrefKeys.getCurrentsModel()); }
    private PWXCheckBoxPreference getCurrentsEnabledPref() { return findCheckBoxPreference(PrefKeys.getEnableTidalCurrents()); }
    private PWXCheckBoxPreference getMapFollowsBoatPref() { return findCheckBoxPreference(PrefKeys.getAnimFollowsBoat()); }
    private PWXCheckBoxPreference getShowExtremeWarningsPref() { return findCheckBoxPreference(PrefKeys.getWarningsShownOnMap()); }

    /**
     * The category found with the optimise-route key is the parent that comfort-mode categories
     * are added to. It is also the group that removeRouteOptimizationPrefs drops from the root
     * screen.
     */
    private PreferenceCategory getWeatherForecastCategory() { return findCategory(PrefKeys.getOptimizeRouteCategory()); }
    private PreferenceCategory getRouteSettingsCategory() { return findCategory(PrefKeys.getRouteSettingsCategory()); }

    /**
     * Returns null for a null key, with a warning, and for a key with no match, with a debug
     * message. A key that matches a preference of another type makes the cast throw
     * ClassCastException, which reaches the caller's catch.
     */
    private PreferenceCategory findCategory(String preferenceCategoryKey)
    {
        String method = ".getPref_WeatherRouting_Category -- ";

        if (preferenceCategoryKey == null)
        {
            // key was null
            CLogger.warn(TAG, TAG + method + "categoryKey is null!");
            return null;
        }

        // obtain the preference category
        PreferenceCategory pw = (PreferenceCategory) findPreference(preferenceCategoryKey);

        // validate
        if (pw == null)
        {
            CLogger.debugTagged(TAG, TAG + method + "Didn't find the expected Category: " + preferenceCategoryKey + " ... exiting!");
            return null;
        }

        // prepare log statement preference category
        String ctg = preferenceCategoryKey;
        // String.valueOf turns a null title into the text "null" for the log instead of throwing.
        String title = String.valueOf(pw.getTitle());
        CLogger.debugTagged(TAG, TAG + method + "Found category -- title: " + title + " ; key: " + ctg);

        // return the result
        return pw;
    }

    /**
     * Same contract as findCategory, applied to preference screens: null for a null key or no
     * match, and ClassCastException when the key matches a preference of another type.
     */
    private PreferenceScreen findScreen(String key)
    {
        String method = ".getPref_Routing_Screen -- ";

        if (key == null)
        {
            // key was null
            CLogger.warn(TAG, TAG + method + "key is null!");
            return null;
        }

        // obtain the preference screen
        PreferenceScreen screen = (PreferenceScreen) findPreference(key);

        // validate
        if (screen == null)
        {
            CLogger.debugTagged(TAG, TAG + method + "Didn't find the expected pref screen using key: " + key + " ... exiting!");
            return null;
        }

        // prepare log statement preference screen
        String title = String.valueOf(screen.getTitle());
        CLogger.debugTagged(TAG, TAG + method + "Found screen -- title: " + title + " ; key: " + key);

        // return the result
        return screen;
    }

    // get the settings object for weather-routing
    // * returns the settings object, or null if not found
    private WeatherRoutingOptionsSettings getPreferencesSettings()
    {
        String method = "getPreferencesSettings -- ";
        WeatherRoutingOptionsSettings prefs = null;

        try
        {
            // getSettingsActivity returns the SettingsBase type. The cast throws when the host
            // activity is not a WeatherRoutingOptionsSettings, and the catch turns that into null,
            // which setListenersAdded and getRoutingMode treat as no activity.
            prefs = (WeatherRoutingOptionsSettings) getSettingsActivity();
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
            return null;
        }

        // return the result
        return prefs;
    }

    /**
     * Returns true when any non-null entry of modes equals getRoutingMode() or is the literal
     * "all". Otherwise it removes pref from group, when pref is non-null, and returns false. A
     * null group returns false and removes nothing; an exception from getRoutingMode also returns
     * false, before the removal step is reached. Example: with modes {routing, planning} and the
     * activity in ocean-data mode, nothing matches, so the pref is removed and false is returned.
     */
    private boolean shouldShowForRoutingMode(PreferenceCategory group, Preference pref, String[] modes)
    {
        String method = "hidePrefBasedOnRoutingMode -- ";

        boolean result = false;

        if (group == null)
        {
            // preference category param was null
            CLogger.log(TAG, Log.ERROR, method + "category was null. EXITING.");
            return result;

        }

        String routeMode = null;

        try
        {
            routeMode = getRoutingMode();

            // A null modes array counts as empty, so nothing matches and the pref is removed.
            int count = (modes == null) ? 0 : modes.length;
            for ( int i = 0; i < count; i++ )
            {
                String mode = modes[i];
                if ((mode != null) && ( mode.equals(routeMode) || mode.equals("all") ) )
                {
                    // the prefs will be shown only for the specified modes
                    result = true;
                    break;
                }
            }
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem getting routing mode: ", e);
            return result;
        }

        // Nothing in this class adds a removed preference back, so later lookups by its key return
        // null. Passing a null pref, as addForecastModelPrefs does, turns this method into a pure
        // mode test.
        if (!result)
        {
            //  mode is NOT in the list so remove the preference
            result = false;

            if ( pref != null )
            {
                group.removePreference( pref );
            }
        }

        // RETURN RESULT
        return result;
    }

    /**
     * Removes the whole weather-forecast category, together with every preference and comfort-mode
     * category inside it, from the root screen. buildBody calls it only when
     * shouldHideRouteOptimization returns true. If the category is missing, a warning is logged
     * and nothing is removed.
     */
    private void removeRouteOptimizationPrefs()
    {
        String method = "removeRouteOptimizationPrefs -- ";

        CLogger.debugTagged(TAG, method + "starting...");

        // get the preference category
        PreferenceCategory pcRoot  = getWeatherForecastCategory();
        if ( pcRoot == null )
        {
            // didn't find the category for the route optimization prefs
            String msg = method + "Unable to find the forecast model prefs dynamically";
            CLogger.warn(TAG, msg);
            return;
        }

        PreferenceScreen root = getPreferenceScreen();
        root.removePreference(pcRoot);
        
        CLogger.debugTagged(TAG, method + "complete");
        return;
    }


    /**
     * Shows or hides the TWS scale-factor and TWD adjustment number preferences from the stored
     * value of the advanced-adjustments checkbox. It sets both to integer format before restoring
     * their values. The category lookup only confirms that the advanced settings category exists.
     * Returns true only when the category and all three preferences are found and the checkbox
     * value is read. A failed read of either number is logged as a warning and the step carries
     * on. It runs last in buildBody and again from the advanced checkbox listener.
     */
    private boolean updateAdvancedSettings()
    {
        Resources res  = getResources();

        getSettingsActivity();
        
        boolean result = false;

        // identity
        String method = "updateAdvancedSettings -- ";

        // get the preference category
        PreferenceCategory pcRoot  = getRouteDefaultsPrefCategory();
        if ( pcRoot == null )
        {
            // didn't find the category for the advanced settings
            String msg = method + "Unable to find the route-defaults category!";
            CLogger.log(TAG, Log.ERROR, msg);
 
            return result; 
        }

        ClientSettingsManager.getInstance();
        
        try
        {
            pcRoot.getKey();
            String key = null;
    
            res.getString(R.string.general_dialog_list__title);

            PWXCheckBoxPreference pwCurrents = getAdvancedCurrentsPref();
            
            // A missing checkbox, or a checkbox value that can't be read, ends the step, because
            // without that boolean the visibility of the two number preferences can't be decided.
            if ( pwCurrents == null )
            {
                String msg = method + "failed to find currents-enabled pref";
                CLogger.log(TAG, Log.ERROR, msg);
                return result;
            }
            
            boolean currents;
            try
            {
                key = pwCurrents.getKey();
                currents = SettingsManager.getSettingAsBoolean( key );
            }
            catch ( Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, method + "problem reading key: " + key,  e);
                return result;
            }
            
            // *************************
            // Tws Scale
            // *************************
            
            // get the preference
            PWXEditNumberPreference pwTws = getTwsScaleFactorPref();
            if ( pwTws == null )
            {
                String msg = method + "failed to find tws-scalefactor pref";
                CLogger.log(TAG, Log.ERROR, msg);
                return result;
            }
            
            // 100 is passed to the read as its default argument and stays in place if the read
            // throws.
            double dTwsScale = 100f;
            
            try
            {
                key = pwTws.getKey();
                dTwsScale = SettingsManager.getSettingAsDoubleWithConversion( key, dTwsScale );
            }
            catch ( Exception e)
            {
                CLogger.log(TAG, Log.WARN, method + "problem reading key: " + key);
            }
            String value = Double.valueOf(dTwsScale).toString();
            
            // The number type is set before restoreValue, so the restore runs with INTEGER already
            // in place. Both number preferences are visible only while the stored
            // advanced-checkbox value is true.
            pwTws.setNumberType(NumberType.INTEGER);
            pwTws.setVisible(currents);
            pwTws.restoreValue();
            
            
            // *************************
            // Twd Adjustment
            // *************************
           
            PWXEditNumberPreference pwTwd = getTwdAdjustmentPref();
            if ( pwTwd == null )
            {
                String msg = method + "failed to find twd-adjustment pref";
                CLogger.log(TAG, Log.ERROR, msg);
                return result;
            }
            
            // 0 is the default argument for the TWD adjustment read and stays in place if the read
            // throws.
            double dTwdAdjust = 0f;
            
            try
            {
                key = pwTwd.getKey();
                dTwdAdjust = SettingsManager.getSettingAsDoubleWithConversion( key, dTwdAdjust );
            }
            catch ( Exception e)
            {
                CLogger.log(TAG, Log.WARN, method + "problem reading key: " + key);
            }
            value = Double.valueOf(dTwdAdjust).toString();
            
            pwTwd.setNumberType(NumberType.INTEGER);
            pwTwd.setVisible(currents);
            pwTwd.restoreValue();
            
            // result must be true before this return, because the finally block logs "failed!"
            // whenever result is false. That includes each early return above, so a missing
            // preference produces two error lines.
            result = true;
    
            // log complete
            CLogger.debugTagged(TAG, method + "complete");
            return result;  
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }
        finally
        {
            if ( !result ) CLogger.log(TAG, Log.ERROR, method + "failed!");
        }
        
        return result;
    }
    /**
     * Hides the screen from getRoutingScreen when the stored boat type equals the power-boat
     * string resource, and shows it otherwise. A failed read is logged, and the comparison then
     * uses boatType's initial value. If the screen is not found, setVisible throws
     * NullPointerException; the catch logs it and false is returned, and in buildBody that skips
     * the route-defaults and advanced steps.
     */
    private boolean updateMotoring()
    {
        final Resources res = getResources();

        getSettingsActivity();
        
        boolean result = false;

        // identity
        String method = "updateMotoring -- ";

        Preference screen = getRoutingScreen(); 
        
        ClientSettingsManager.getInstance();
        
        try
        {
            String key = null;
            String boatType = "";
            try
            {
                key = PrefKeys.boatTypeKey();
                boatType = SettingsManager.getSettingAsString( key );    
            }
            catch ( Exception e )    
            {
                CLogger.logWithPriority(TAG, Log.ERROR, method + "problem reading key: " + key,  e);
            }
            
            // determine which mode we are in (sail vs motor)
            boolean hideMotorString = res.getString(R.string.routing_boattype_power__value).equals( boatType );
            
            // Example: a stored boat type equal to routing_boattype_power__value makes
            // hideMotorString true, so the screen is hidden; any other stored value shows it.
            screen.setVisible(!hideMotorString);         
    
            result = true;
    
            // log complete
            CLogger.debugTagged(TAG, method + "complete");
            return result;  
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }
        finally
        {
            if ( !result ) CLogger.log(TAG, Log.ERROR, method + "failed!");
        }
        
        return result;
    }

    /**
     * Shows the currents-model list only while the stored tidal-currents checkbox value is true.
     * Returns false if the route-defaults category, the checkbox or the list is missing, or if the
     * checkbox read throws, because visibility can't be set without that value. Runs from
     * buildBody and again from the currents-enabled listener after each change.
     */
    private boolean updateRouteDefaults()
    {
        Resources res  = getResources();

        getSettingsActivity();
        
        boolean result = false;

        // identity
        String method = "updateRouteDefaults -- ";

        // get the preference category
        PreferenceCategory pcRoot  = getRouteDefaultsCategory();
        if ( pcRoot == null )
        {
            // didn't find the category for the route defaults
            String msg = method + "Unable to find the route-defaults category!";
            CLogger.log(TAG, Log.ERROR, msg);

            return result; 
        }

        ClientSettingsManager.getInstance();
        
        try
        {
            pcRoot.getKey();
            String key = null;

            res.getString(R.string.general_dialog_list__title);

            PWXCheckBoxPreference pwCurrentsEnabled =  getCurrentsEnabledPref(); 

            if ( pwCurrentsEnabled == null )
            {
                String msg = method + "failed to find currents-enabled pref";
                CLogger.log(TAG, Log.ERROR, msg);
                return result;
            }
            
            boolean bCurrentsEnabled;
            try
            {
                key = pwCurrentsEnabled.getKey();
                bCurrentsEnabled = SettingsManager.getSettingAsBoolean( key );
            }
            catch ( Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, method + "problem reading key: " + key,  e);
                return result;
            }
            
            Preference pwCurrentsModel =  getCurrentsModelPref();
            if ( pwCurrentsModel == null )
            {
                String msg = method + "failed to find currents-model pref";
                CLogger.log(TAG, Log.ERROR, msg);
                return result;
            }
            
            pwCurrentsModel.setVisible(bCurrentsEnabled);
    
            result = true;
    
            // log complete
            CLogger.debugTagged(TAG, method + "complete");
            return result;  
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }
        finally
        {
            if ( !result ) CLogger.log(TAG, Log.ERROR, method + "failed!");
        }
        
        return result;
    }
    
    /**
     * Copies the stored map-follows-boat and extreme-warnings values into their checkboxes.
     * Returns false only when the route-display category or either checkbox is missing. This step
     * runs first in buildBody, so such a failure stops the whole build. It runs again from both
     * checkbox listeners.
     */
    private boolean updateRouteDisplayPrefs()
    {
        getResources();

        getSettingsActivity(); 
        
        // identity
        final String method = "updateRouteDisplayPrefs -- ";

        // get the parent category
        PreferenceCategory parent = getRouteDisplayCategory();
        if ( parent == null )
        {
            CLogger.log(TAG, Log.ERROR, method + "Unable to find 'route display' category!" );
            return false;
        }

        // get the mapFollowsBoat boat preference
        PWXCheckBoxPreference mapFollowsCB = getMapFollowsBoatPref();
        if (mapFollowsCB == null) {
            CLogger.log(TAG, Log.ERROR, method + "failed to find map-follows-boat pref" );
            return false;
        }

        // get the value to provide to the checkbox
        String key = mapFollowsCB.getKey();
        // Each checkbox value starts as true, so a read that throws is logged as a warning and
        // leaves the box checked.
        boolean bMapFollowsBoat = true;
        
        try
        {
            bMapFollowsBoat = SettingsManager.getSettingAsBoolean( key ); 
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.WARN, method + "problem reading key: " + key,  e);
        }
        
        // set checked state 
        mapFollowsCB.setChecked( bMapFollowsBoat );
        
        // get the show extreme warnings preference
        PWXCheckBoxPreference extremeWarningsCB = getShowExtremeWarningsPref();
        if (extremeWarningsCB == null) {
            CLogger.log(TAG, Log.ERROR, method + "failed to find show extreme warnings pref" );
            return false;
        }

        // get the value to provide to the checkbox
        key = extremeWarningsCB.getKey();
        boolean bExtremeWarnings = true;
        
        try
        {
            bExtremeWarnings = SettingsManager.getSettingAsBoolean( key ); 
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.WARN, method + "problem reading key: " + key,  e);
        }
        
        // set checked state 
        extremeWarningsCB.setChecked( bExtremeWarnings );
        
        return true;
    }

    /**
     * Shows comfort-mode limit preferences, creating them if needed, and hides them outside
     * comfort mode. Comfort mode holds when the stored optimise-for value equals the comfort
     * string resource. The first comfort-mode run creates the wind-speed and wave-height
     * categories under the forecast category, each holding upwind, reaching and downwind limits.
     * Later runs find these by key and only change their visibility, so no key is added twice.
     * Returns false when the forecast category, the optimise-for list or a needed category is
     * missing, or when any exception occurs.
     */
    private boolean updateRouteOptimizationPreferences()
    {
        Resources res = getResources();

        SettingsBase base = getSettingsActivity(); 
        
        boolean result = false;

        // identity
        String method = "updateRouteOptimizationPreferences -- ";

        // get the preference category
        PreferenceCategory pcRoot  = getWeatherForecastCategory();
        if ( pcRoot == null )
        {
            // didn't find the category for the route optimization prefs
            String msg = method + "Unable to find the weather forecast category!";
            CLogger.log(TAG, Log.ERROR, msg);

            return false; 
        }

        ClientSettingsManager.getInstance();
        
        try
        {
            // key of the parent category, passed to the added prefs
            String key = pcRoot.getKey();
            
            // prepare arguments
            String value = null;

            res.getString(R.string.general_dialog_list__title);
            
            Preference pListPreference = getOptimiseForPref();
            if ( pListPreference == null )
            {
                String msg = method + "failed to find pref: " + value;
                CLogger.log(TAG, Log.ERROR, msg);
                return false;
            }
            
            try
            {
                value = SettingsManager.getSettingAsString( pListPreference.getKey() );
            }
            catch ( Exception e )
            {    
                CLogger.logWithPriority(TAG, Log.ERROR, method + "problem reading key: " + value,  e);
            }
            
            String comfortString =  getResources().getString(R.string.routing_optimisefor_comfort__value);
    
            // A read that throws leaves value null, and null, like any value other than the
            // comfort string, leaves comfortMode false, so nothing is created and existing limits
            // are hidden.
            boolean comfortMode = false;
            if ( value != null && value.equals(comfortString) )
                comfortMode = true;
    
            
            // *********************************************************
            // wind-speed category
            // *********************************************************
            
            PreferenceCategory pcWindSpeedCat  = getWindSpeedCategory();
            
            // determine if we need to add it, remove it or enable it
            if ( comfortMode && pcWindSpeedCat == null )
            {  
                // Example: the first switch to comfort creates this category, switching away hides
                // it, and switching back shows the same category again without creating a second
                // one.
                String title = res.getString(R.string.optimise_windspeed_category__label);
                pcWindSpeedCat = SettingsBase.addPreferenceCategory(base, pcRoot, PrefKeys.windSpeedCategoryKey(), title, null, key);
            }
            else if ( pcWindSpeedCat != null )
            {
                pcWindSpeedCat.setVisible( comfortMode );
            }
            
            // In comfort mode, a null category here means addPreferenceCategory returned null, which counts
            // as failure. Outside comfort mode a missing category is allowed.
            if ( comfortMode && pcWindSpeedCat == null )
            {
                String msg = method + "failed to find windspeed-category pref";
                CLogger.log(TAG, Log.ERROR, msg);
                return false;
            }
            
            // *****************
            // WIND LIMIT TWA
            // *****************
            
            String prefKey = null;
            String label = null;
            
            PWXEditNumberPreference pwLimit = null;
            PWXEditNumberPreference cbLimit = null;
            PWXEditNumberPreference broadLimit = null;
    
            // ppc is the parent for the wind limits. It can be null outside comfort mode, but
            // preferences are added only in comfort mode, where the check above guarantees a
            // category.
            PreferenceCategory ppc = pcWindSpeedCat;
    
            // 25 is the default for each wind-limit read. Double.valueOf(25).toString() gives
            // "25.0", which becomes value only when a read throws.
            double dFactor = 25;
            String defValue = Double.valueOf(dFactor).toString();
            
            String note =  res.getString( R.string.routing_comfortwindlimit_note__label);
            
            //***********************************************
            // upwind start
            //***********************************************
            label = res.getString( R.string.routing_upwind__label);
            prefKey = PrefKeys.comfortWindUpwindKey();
            double d = dFactor;
            try
            {
                d = SettingsManager.getSettingAsDoubleWithConversion( prefKey, dFactor );
                // A successful read is rounded to 0 decimal places and becomes the initial text of
                // a newly added preference; value is not used when the preference already exists.
                value = String.valueOf( NumberUtils.roundToDecimalPlaces((float) d, 0));    
            }
            catch ( Exception e ) 
            {
                String msg = method + "unable to get value for: " + prefKey;
                CLogger.log(TAG, Log.ERROR, msg);
                value = defValue;
            }
            
            // A preference left from an earlier run is reused here, and only a missing one is
            // created, and only in comfort mode.
            pwLimit = findNumberPreference( prefKey ); 
            
            if ( comfortMode && pwLimit == null )
            {
                // pref
                pwLimit = SettingsBase.addNumericPreference(base, ppc, prefKey, label, note, value, key);
                // If addNumericPreference returns null, this call throws and the outer catch makes
                // the whole step return false. restoreValue runs last, after the type and bounds
                // are set.
                pwLimit.setNumberType(NumberType.INTEGER);
                pwLimit.setMinMax(25, true, 0, false);
                pwLimit.restoreValue();
            }
    
            // This runs for new and existing preferences alike, so a limit from an earlier
            // comfort-mode run is hidden once comfort mode ends.
            if (pwLimit != null ) pwLimit.setVisible(comfortMode);
            
            //***********************************************
            // reaching start
            //***********************************************
            label = res.getString( R.string.routing_reaching__label);
            // The reaching and downwind blocks repeat the upwind pattern with their own keys;
            // cbLimit and broadLimit hold each result separately.
            prefKey = PrefKeys.comfortWindReachingKey();
            d = dFactor;
            try
            {
                d = SettingsManager.getSettingAsDoubleWithConversion( prefKey, dFactor );
                value = String.valueOf( NumberUtils.roundToDecimalPlaces((float) d, 0));    
            }
            catch ( Exception e ) 
            {
                String msg = method + "unable to get value for: " + prefKey;
                CLogger.log(TAG, Log.ERROR, msg);
                value = defValue;
            }
            
            cbLimit = findNumberPreference( prefKey ); 
            
            if ( comfortMode && cbLimit == null )
            {
                // pref
                cbLimit = SettingsBase.addNumericPreference(base, ppc, prefKey, label, note, value, key);
                cbLimit.setNumberType(NumberType.INTEGER);
                cbLimit.setMinMax(25, true, 0, false);
                cbLimit.restoreValue();
            }
    
            if (cbLimit != null ) cbLimit.setVisible(comfortMode);
    
            //***********************************************
            // downwind start
            //***********************************************
            label = res.getString( R.string.routing_downwind__label);
            prefKey = PrefKeys.comfortWindDownwindKey();
            d = dFactor;
            try
            {
                d = SettingsManager.getSettingAsDoubleWithConversion( prefKey, dFactor );
                value = String.valueOf( NumberUtils.roundToDecimalPlaces((float) d, 0));    
            }
            catch ( Exception e ) 
            {
                String msg = method + "unable to get value for: " + prefKey;
                CLogger.log(TAG, Log.ERROR, msg);
                value = defValue;
            }
            
            broadLimit = findNumberPreference( prefKey ); 
            
            if ( comfortMode && broadLimit == null )
            {
                // pref
                broadLimit = SettingsBase.addNumericPreference(base, ppc, prefKey, label, note, value, key);
                broadLimit.setNumberType(NumberType.INTEGER);
                broadLimit.setMinMax(25, true, 0, false);
                broadLimit.restoreValue();
            }
    
            if (broadLimit != null ) broadLimit.setVisible(comfortMode);
            
            // *************************************************
            // Wave Limits
            // *************************************************
            
            // *********************************************************
            // wave-height category
            // *********************************************************
            
            PreferenceCategory pcWaveHeightCat  = getWaveHeightCategory();
            
            // determine if we need to add it, remove it or enable it
            if ( comfortMode && pcWaveHeightCat == null )
            {  
                String title = res.getString(R.string.optimise_waveheight_category__label);
                // The wave-height category follows the same create-or-toggle rule as wind speed,
                // under the same parent category and with the same key for the added item.
                pcWaveHeightCat = SettingsBase.addPreferenceCategory(base, pcRoot, PrefKeys.waveHeightCategoryKey(), title, null, key);
            }
            else if ( pcWaveHeightCat != null )
            {
                pcWaveHeightCat.setVisible( comfortMode );
            }
            
            if ( comfortMode && pcWaveHeightCat == null )
            {
                String msg = method + "failed to find waveheight-category pref";
                CLogger.log(TAG, Log.ERROR, msg);
                return false;
            }
            
            // *****************
            // SWELL LIMIT
            // *****************
            
            dFactor = 3.0;
            // Swell limits switch the default to 3.0. Double.valueOf(3.0).toString() gives "3.0",
            // which is used as value when a read throws.
            defValue = Double.valueOf(dFactor).toString();
            
            if ( !defValue.contains(".")) 
                defValue += ".0";
            
            note =  res.getString( R.string.routing_comfortswelllimit_note__label);
            
            // From here on, new swell preferences go into the wave-height category, which the
            // check above guarantees in comfort mode.
            ppc = pcWaveHeightCat;
            
            //***********************************************
            // upwind start
            //***********************************************
            label = res.getString( R.string.routing_upwind__label);
            prefKey = PrefKeys.comfortSwellUpwindKey();
            d = dFactor;
            try
            {
                d = SettingsManager.getSettingAsDoubleWithConversion( prefKey, dFactor );
                // Swell reads are rounded to one decimal place, to match the DECIMAL type with one
                // decimal place that is set on newly added swell preferences.
                value = String.valueOf( NumberUtils.roundToDecimalPlaces((float) d, 1));    
            }
            catch ( Exception e ) 
            {
                String msg = method + "unable to get value for: " + prefKey;
                CLogger.log(TAG, Log.ERROR, msg);
                value = defValue;
            }
            
            pwLimit = findNumberPreference( prefKey ); 
            
            if ( comfortMode && pwLimit == null )
            {
                // pref
                pwLimit = SettingsBase.addNumericPreference(base, ppc, prefKey, label, note, value, key);
                pwLimit.setNumberType(NumberType.DECIMAL);
                pwLimit.setDecimalPlaces(1);
                pwLimit.setMinMax(2.5, true, 8.0, true);
                pwLimit.restoreValue();
            }
    
            if (pwLimit != null ) pwLimit.setVisible(comfortMode);
            
            //***********************************************
            // reaching start
            //***********************************************
            label = res.getString( R.string.routing_reaching__label);
            prefKey = PrefKeys.comfortSwellReachingKey();
            d = dFactor;
            try
            {
                d = SettingsManager.getSettingAsDoubleWithConversion( prefKey, dFactor );
                value = String.valueOf( NumberUtils.roundToDecimalPlaces((float) d, 1));    
            }
            catch ( Exception e ) 
            {
                String msg = method + "unable to get value for: " + prefKey;
                CLogger.log(TAG, Log.ERROR, msg);
                value = defValue;
            }
            
            cbLimit = findNumberPreference( prefKey ); 
            
            if ( comfortMode && cbLimit == null )
            {
                // pref
                cbLimit = SettingsBase.addNumericPreference(base, ppc, prefKey, label, note, value, key);
                cbLimit.setNumberType(NumberType.DECIMAL);
                cbLimit.setDecimalPlaces(1);
                cbLimit.setMinMax(2.5, true, 8.0, true);
                cbLimit.restoreValue();
            }
    
            
            if (cbLimit != null ) cbLimit.setVisible(comfortMode);
            
            //***********************************************
            // downwind start
            //***********************************************
            label = res.getString( R.string.routing_downwind__label);
            prefKey = PrefKeys.comfortSwellDownwindKey();
            d = dFactor;
            try
            {
                d = SettingsManager.getSettingAsDoubleWithConversion( prefKey, dFactor );
                value = String.valueOf( NumberUtils.roundToDecimalPlaces((float) d, 1));    
            }
            catch ( Exception e ) 
            {
                String msg = method + "unable to get value for: " + prefKey;
                CLogger.log(TAG, Log.ERROR, msg);
                value = defValue;
            }
            
            broadLimit = findNumberPreference( prefKey ); 
            
            if ( comfortMode && broadLimit == null )
            {
                // pref
                broadLimit = SettingsBase.addNumericPreference(base, ppc, prefKey, label, note, value, key);
                broadLimit.setNumberType(NumberType.DECIMAL);
                broadLimit.setDecimalPlaces(1);
                broadLimit.setMinMax(2.5, true, 8.0, true);
                broadLimit.restoreValue();
            }


            if (broadLimit != null ) broadLimit.setVisible(comfortMode);
    
            result = true;

            // log complete
            CLogger.debugTagged(TAG, method + "complete");
            // result is set to true just before, so the finally block doesn't log a failure on
            // this path.
            return true;  
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }
        finally
        {
            if ( !result ) CLogger.log(TAG, Log.ERROR, method + "failed!");
        }
        
        return false;
    }
    
    /**
     * Keeps the list from getRoutingModePref in the route-settings category only in routing and
     * planning modes, and removes it in any other mode, in which case the step still succeeds.
     * When the list is kept, its initial value comes from the stored string, with "2" as the
     * default. Returns false if the category is missing, the mode can't be read, or an exception
     * occurs. Runs from buildBody and again from that list's own listener.
     */
    private boolean updateRouteSettingsPreferences() 
    {
        getResources();

        getSettingsActivity();
        
        boolean result = false;

        // identity
        String method = "updateRouteSettingsPreferences -- ";

        // get the preference category
        PreferenceCategory pcRoot  = getRouteSettingsCategory();
        if ( pcRoot == null )
        {
            // didn't find the category for the route settings
            String msg = method + "Unable to find the weather forecast category!";
            CLogger.log(TAG, Log.ERROR, msg);

            return result; 
        }

        // GET THE CURRENT ROUTING SETTING
        String mode = null;
        try
        {
            mode = getRoutingMode();
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem getting routing mode: ", e);
        }
        
        // getRoutingMode falls back to the routing value, so mode is null here only after an
        // exception.
        if ( mode == null ) return result;

        try
        {
            // modes that the preference is shown for, if that mode is not specified, then the pref is hidden
            String[] modes = new String[] {getResources().getString (R.string.routemode_routing__value),
                    getResources().getString( R.string.routemode_planning__value) };

            // get the preference
            PWXListPreference listPreference = getRoutingModePref();

            // determine whether to show the pref & remove it if not needed
            boolean show = shouldShowForRoutingMode(pcRoot, listPreference, modes); 

            if (show)
            {
                // obtain the pref value
                String key = listPreference.getKey();

                // the value is stored as a String
                String value = "2";        // default value
            
                try
                {
                    // "2" is passed as the default argument for the conversion read and stays in
                    // place if the read throws; setInitialValue then receives it.
                    value = SettingsManager.getSettingAsStringWithConversion( key, value );
                }
                catch ( Exception e )
                {
                    CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + key);
                }
            
                listPreference.setInitialValue( value );
            }

            result = true;

            // log complete
            CLogger.debugTagged(TAG, method + "complete");
            return result;  
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }
        finally
        {
            if ( !result ) CLogger.log(TAG, Log.ERROR, method + "failed!");
        }

        return result;
    }

    /**
     * Adds a forecast-model category to the route-display category, holding one sub-screen that
     * opens DPForecastModelsOptionsSettings, and does so only in planning mode. Other modes return
     * true with no change, because a mode that doesn't need the category is not a failure. Returns
     * false if the route-display category is missing, the mode can't be read, or the category or
     * sub-screen can't be created. buildBody calls it only when shouldAddForecastModels returns
     * true.
     */
    private boolean addForecastModelPrefs()
    {
        // get resources
        Resources res = getResources();

        // get settings reference
        SettingsBase base = getSettingsActivity();

        // Identity
        String method = "addForecastModelPrefs -- ";

        boolean result = false;

        // get parent
        PreferenceCategory parent = getRouteDisplayCategory();
        if ( parent == null )
        {
            CLogger.log(TAG, Log.ERROR, method + "Unable to find 'route display' category!" );
            return false;
        }

        // The forecast model sub-category is only added here in Planning mode
        String mode = null;
        try
        {
            mode = getRoutingMode();
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem getting routing mode: ", e);
        }
        
        if ( mode == null ) return false;
        
        String[] modes = new String[] { getResources().getString( R.string.routemode_planning__value) };
        // Example: in routing mode the only entry, planning, doesn't match, so show is false and
        // the method returns true at once; the null pref means nothing is removed.
        boolean show = shouldShowForRoutingMode(parent, null, modes);
        if ( !show ) return true;

        try
        {
            String key = parent.getKey();
            // With ordering-as-added on, androidx orders children in insertion order instead of by
            // title, so the new category and its sub-screen appear in the order they are added.
            parent.setOrderingAsAdded(true);

            // Add the Category (we verify it was added before adding the sub-screen)
            String title = res.getString( R.string.dp_fcstmodel_category__label );
            String summary = res.getString( R.string.dp_fcstmodel_category__summary );
            PreferenceGroup ppGrp = SettingsBase.addPreferenceCategory(base, parent, PrefKeys.getForecastModelCategory(), title, summary, key);
            if (ppGrp == null) return false;

            ppGrp.setOrderingAsAdded(true);

            // Add a sub-screen for all the routing individual forecast model prefs
            PreferenceScreen prefScreen = createForecastModelsScreen();
            if (prefScreen == null) return false;

            // Add the sub-screen to the category (for planningmode)
            result = ppGrp.addPreference(prefScreen);
            return result;
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }
        finally
        {
            // Runs on every exit from the try, including the early false returns above, which are
            // logged as failed.
            if ( result )
            {
                CLogger.debugTagged( TAG, method + "complete" );
            }
            else
            {
                CLogger.log(TAG, Log.ERROR, method + "failed!");
            }
        }
        return result;
    }
    
    /**
     * Runs buildBody only when the route-display category exists. Returns buildBody's result, or
     * false if buildBody throws.
     */
    private boolean addDynamicPreferences() 
    {
        String method = "addDynamicPreferences -- ";

        // get the parent category
        PreferenceCategory parent = getRouteDisplayCategory();

        if ( parent == null )
        {
            CLogger.log(TAG, Log.ERROR, method + "Unable to find the 'Route Display' category!" );
            return false;
        }

        // is a flag indicating whether the update was successful or not
        boolean result = false;

        try
        {
            result = buildBody();
            if ( !result ) CLogger.log(TAG, Log.ERROR, method + "problem adding preferences" );
            CLogger.debugTagged( TAG, method + "complete" );
            return result;
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
        }

        // return result
        return result;
    }

    /**
     * Builds the sub-screen that launches DPForecastModelsOptionsSettings through an explicit
     * Intent, taking its key, title and summary from string resources. Returns null when no
     * settings activity is available as the Intent's context, or when buildPreferenceScreen
     * returns null.
     */
    private PreferenceScreen createForecastModelsScreen()
    {
        // create child intent
        SettingsBase ctxt = getSettingsActivity();
        if ( ctxt == null ) return null;

        Intent intent = new Intent(ctxt, DPForecastModelsOptionsSettings.class );

        Resources res = getResources();
        String title = res.getString( R.string.dp_forecastmodels_edit__label );
        String summary = res.getString( R.string.dp_forecastmodels_edit__summary );
        String key = res.getString( R.string.dp_forecastmodels_edit__key );
        PreferenceScreen ps = buildPreferenceScreen(intent, key, title, summary);

        if ( ps == null ) return null;

        return ps;
    }

    // determine whether to add the forecast model prefs to the 'route display' category
    protected boolean shouldAddForecastModels() { return false; }
    /**
     * Subclass hook: when it returns true, buildBody removes the whole weather-forecast category
     * after that category has been updated. Both hooks return false here, so neither optional step
     * runs for this class.
     */
    protected boolean shouldHideRouteOptimization() { return false; }

    /**
     * Runs the steps in this order: route display, route optimisation, optional forecast models,
     * optional removal, route settings, motoring, route defaults, advanced settings. A failure in
     * any of the first three returns at once and skips the closing log. From route settings on,
     * each step runs only if the one before it succeeded, so one failure skips the rest. The
     * result of the removal is not checked. onRebuildPreferences uses the returned value to decide
     * whether to attach listeners.
     */
    private boolean buildBody()
    {
        CLogger.debugTagged(TAG, "buildBody -- starting...");
        boolean result = false;
        
        // action holds the label most recently assigned, for the failure log. Example: if
        // updateMotoring returns false, the two later labels are still assigned while their steps
        // are skipped, so the log names "Advanced Settings".
        String action = null;

        try
        {
            // update the Route Display settings
            action = "Route Display";
            result = updateRouteDisplayPrefs();
            if (!result) return false;

            // update the Route Optimisation settings
            action = "Route Optimization";
            result = updateRouteOptimizationPreferences();
            if (!result) return false;

            // add the Forecast Models in Planning Mode
            action = "Add Forecast Models (DP only)";
            if ( shouldAddForecastModels() )
            {
                result = addForecastModelPrefs();
                if (!result) return false;
            }

            // remove the Route Optimization
            action = "Show/Hide Route Optimization";
            if ( shouldHideRouteOptimization() )
            {
              removeRouteOptimizationPrefs();
            }

            // update the Route Settings
            action = "Route Settings";
            result = updateRouteSettingsPreferences();           
            
            // update the Motoring
            action = "Show/Hide Motoring";
            if ( result )
            {
                result = updateMotoring();
            }
            
            // update the Route Defaults
            action = "Route Defaults";
            if ( result )
            {
                result = updateRouteDefaults();
            }
            
            // update the Advanced Settings
            action = "Advanced Settings";
            if ( result )
            {
                result = updateAdvancedSettings();
            }
            
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "buildBody -- " + "problem: ", e);
        }

        if (!result)
            CLogger.log(TAG, Log.ERROR, "buildBody -- problem adding " + action + " preferences");
        
        CLogger.debugTagged(TAG, "buildBody -- done");
        
        return result;
    }
    
    /**
     * The advanced-adjustments checkbox, whose stored value decides the visibility of the TWS and
     * TWD number preferences in updateAdvancedSettings.
     */
    private PWXCheckBoxPreference getAdvancedCurrentsPref()
    {
        return findCheckBoxPreference(PrefKeys.getAdvancedAdjustmentsEnabled());
    }
      
    /**
     * Looks up the category under the advanced-settings key; updateAdvancedSettings uses it only
     * as an existence check.
     */
    private PreferenceCategory getRouteDefaultsPrefCategory()
    {
        return findCategory(PrefKeys.getAdvancedSettingsCategory());
    }
     

    /**
     * Calls the base implementation first, then attaches change listeners to the map-follows-boat,
     * extreme-warnings, optimise-for, routing-mode, currents-enabled and advanced-adjustments
     * preferences. Each listener stores the new value through SettingsManager.addSettingNatively,
     * posts the matching update step to the handler and returns true. A missing preference only
     * produces a warning. A null settings activity or a null handler ends the method early, so no
     * listeners are attached and listenersAdded is left unchanged.
     */
    @Override
    protected void setListenersAdded()
    {
        super.setListenersAdded();
        
        // Every listener captures this prefix for its log messages and passes it to
        // addSettingNatively.
        final String method = TAG + ".addPreferenceListeners -- ";

        // the settings activity is required
        if ( getPreferencesSettings() == null )
        {
            // settings reference was null
            CLogger.log(TAG, Log.ERROR, method + "activity was null! EXITING" );    
            return;
        }

        // Each listener captures this handler. Posting with zero delay queues the refresh as a
        // later message, so it runs after onPreferenceChange has returned rather than inside it.
        final Handler handler = getHandler();
        if ( handler == null )
        {
            // handler is null
            CLogger.debugTagged(TAG, getClassname() + method + "handler was null!" );
            return;
        }

        ClientSettingsManager.getInstance();


        // ****************************
        // MAP FOLLOWS BOAT
        // ****************************

        PWXCheckBoxPreference mapFollowsCB = getMapFollowsBoatPref(); 
        if ( mapFollowsCB != null )
        {
          final String key = mapFollowsCB.getKey(); 
          CLogger.debugTagged(TAG, getClassname() + method + "adding listener for: " + key );
          mapFollowsCB.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
              @Override
              public boolean onPreferenceChange(Preference pref, Object newValue)
              {
                  // Handle any change in state to the map-follows-boat checkbox
                  PWXCheckBoxPreference lp = (PWXCheckBoxPreference)pref;
                  CLogger.log(TAG, Log.DEBUG, method + " {onPreferenceChange} " +  lp.getKeyDescription() + "changed to: "+ newValue);
                  
                  // obtain the new value
                  boolean newBoolean = false;
                  // Any newValue that is not a Boolean, null included, is stored as false.
                  if ( newValue instanceof Boolean )
                  {
                      newBoolean = ((Boolean)newValue).booleanValue();
                  }

                  // store the new value
                  SettingsManager.addSettingNatively( key, newBoolean, method );

                  // Synchronise the UI after the framework has updated it with the selected value 
                  handler.postDelayed( new Runnable()
                  {
                      // Reads the value just stored back into the checkbox, so the widget shows
                      // what SettingsManager holds.
                      public void run()
                      {
                          // Synchronise the route display settings
                          updateRouteDisplayPrefs();
                      }
                  }, 0);

                  // Returning true lets the framework apply the new value to the widget; returning
                  // false would reject the change.
                  return true;
              }
          });
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find map-follows-boat checkbox pref!");
        }
        
        PWXCheckBoxPreference extremeWarningsCB = getShowExtremeWarningsPref(); 
        if ( extremeWarningsCB != null )
        {
          final String key = extremeWarningsCB.getKey(); 
          CLogger.debugTagged(TAG, getClassname() + method + "adding listener for: " + key );
          extremeWarningsCB.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
              @Override
              public boolean onPreferenceChange(Preference pref, Object newValue)
              {
                  // Handle any change in state to the show-extreme-warnings checkbox
                  PWXCheckBoxPreference lp = (PWXCheckBoxPreference)pref;
                  CLogger.log(TAG, Log.DEBUG, method + " {onPreferenceChange} " +  lp.getKeyDescription() + "changed to: "+ newValue);
                  
                  // obtain the new value
                  boolean newBoolean = false;
                  if ( newValue instanceof Boolean )
                  {
                      newBoolean = ((Boolean)newValue).booleanValue();
                  }

                  // store the new value
                  SettingsManager.addSettingNatively( key, newBoolean, method );

                  // Synchronise the UI after the framework has updated it with the selected value 
                  handler.postDelayed( new Runnable()
                  {
                      public void run()
                      {
                          // Synchronise the route display settings
                          updateRouteDisplayPrefs();
                      }
                  }, 0);

                  return true;
              }
          });
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find show-extreme-warnings checkbox pref!");
        }

        Preference optimiseListPref = getOptimiseForPref();
        if ( optimiseListPref != null )
        {
          final String key = optimiseListPref.getKey(); 
          CLogger.debugTagged(TAG, getClassname() + method + "adding listener for: " + key );
          optimiseListPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
              @Override
              public boolean onPreferenceChange(Preference pref, Object newValue)
              {
                  // Handle any change to the optimise-for list
                  PWXListPreference lp = (PWXListPreference)pref;
                  // Unlike the checkbox listeners, this one stores newValue as given, without
                  // conversion; the posted update reads it back to decide comfort mode.
                  CLogger.log(TAG, Log.DEBUG, method + " {onPreferenceChange} " +  lp.getKeyTag() + "changed to: "+ newValue);

                  // store the new value
                  SettingsManager.addSettingNatively( key, newValue, method );

                  // Synchronise the UI after the framework has updated it with the selected value 
                  handler.postDelayed( new Runnable()
                  {
                      // Re-evaluating comfort mode creates, shows or hides the limit categories
                      // and their preferences to match the new choice.
                      public void run()
                      {
                          // Synchronise the route optimization settings
                          updateRouteOptimizationPreferences();
                      }
                  }, 0);

                  return true;
              }
          });
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find start-time checkbox pref!");
        }

        PWXListPreference routingModePref = getRoutingModePref(); 
        if ( routingModePref != null )
        {
          final String key = routingModePref.getKey(); 
          CLogger.debugTagged(TAG, getClassname() + method + "adding listener for: " + key );
          routingModePref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
              @Override
              public boolean onPreferenceChange(Preference pref, Object newValue)
              {
                  // Handle any change to the depth avoidance list
                  PWXListPreference lp = (PWXListPreference)pref;
                  // The list under the depth-avoidance key uses the same pattern; the posted
                  // updateRouteSettingsPreferences applies the routing-mode rule again and reloads
                  // the list's initial value.
                  CLogger.log(TAG, Log.DEBUG, method + " {onPreferenceChange} " +  lp.getKeyTag() + "changed to: "+ newValue);

                  // update depth avoidance pref
                  SettingsManager.addSettingNatively( key, newValue, method );

                  // Synchronise the UI after the framework has updated it with the selected value 
                  handler.postDelayed( new Runnable()
                  {
                      public void run()
                      {
                          // Synchronise the route settings
                          updateRouteSettingsPreferences();
                      }
                  }, 0);

                  return true;
              }
          });
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find depth avoidance pref!");
        }

        PWXCheckBoxPreference currentsEnabledCB = getCurrentsEnabledPref(); 
        if ( currentsEnabledCB != null )
        {
          final String key = currentsEnabledCB.getKey(); 
          CLogger.debugTagged(TAG, getClassname() + method + "adding listener for: " + key );
          currentsEnabledCB.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
              @Override
              public boolean onPreferenceChange(Preference pref, Object newValue)
              {
                  // Handle any change in state to the currents-enabled checkbox
                  PWXCheckBoxPreference lp = (PWXCheckBoxPreference)pref;
                  CLogger.log(TAG, Log.DEBUG, method + " {onPreferenceChange} " +  lp.getKeyDescription() + "changed to: "+ newValue);
                  
                  // obtain the new value
                  boolean newBoolean = false;
                  if ( newValue instanceof Boolean )
                  {
                      newBoolean = ((Boolean)newValue).booleanValue();
                  }

                  // store the new value
                  SettingsManager.addSettingNatively( key, newBoolean, method );

                  // Synchronise the UI after the framework has updated it with the selected value 
                  handler.postDelayed( new Runnable()
                  {
                      // Of the preferences handled here, only the currents-model list's visibility
                      // depends on this checkbox.
                      public void run()
                      {
                          // Synchronise the route defaults
                          updateRouteDefaults();
                      }
                  }, 0);

                  return true;
              }
          });
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find currents-enabled checkbox pref!");
        }
        
        PWXCheckBoxPreference advancedCurrentsCB = getAdvancedCurrentsPref(); 
        if ( advancedCurrentsCB != null )
        {
          final String key = advancedCurrentsCB.getKey(); 
          CLogger.debugTagged(TAG, getClassname() + method + "adding listener for: " + key );
          advancedCurrentsCB.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
          {
              @Override
              public boolean onPreferenceChange(Preference pref, Object newValue)
              {
                  // Handle any change in state to the advanced currents checkbox
                  PWXCheckBoxPreference lp = (PWXCheckBoxPreference)pref;
                  CLogger.log(TAG, Log.DEBUG, method + " {onPreferenceChange} " +  lp.getKeyDescription() + "changed to: "+ newValue);
                  
                  // obtain the new value
                  boolean newBoolean = false;
                  if ( newValue instanceof Boolean )
                  {
                      newBoolean = ((Boolean)newValue).booleanValue();
                  }

                  // store the new value
                  SettingsManager.addSettingNatively( key, newBoolean, method );

                  // Synchronise the UI after the framework has updated it with the selected value 
                  handler.postDelayed( new Runnable()
                  {
                      // Refreshes the TWS and TWD number preferences' visibility and format from
                      // the value just stored.
                      public void run()
                      {
                          // Synchronise the advanced settings
                          updateAdvancedSettings();
                      }
                  }, 0);

                  return true;
              }
          });
        }
        else
        {
            CLogger.warn(TAG, getClassname() + " Failed to find currents-enabled checkbox pref!");
        }

        // Reached only when the method gets to its end; removePreferenceListeners sets it back to
        // false.
        listenersAdded = true;
      }

    /**
     * Rebuilds the dynamic preferences and attaches listeners only if that succeeds. LOCK is
     * static, so rebuilds from every instance of this class run one at a time.
     */
    @Override
    protected void onRebuildPreferences()
    {
        // identity
        String method = "buildDynamicPrefsForFragment -- ";

        synchronized ( LOCK )
        {
            // dynamically add the preferences
            boolean result = addDynamicPreferences();
            if ( result )
                // add the listeners for the preferences
                setListenersAdded();
            else
            {
                {CLogger.log(TAG, Log.ERROR, method + "problem adding prefs (no listeners added either)");}
            }
        }

        return;
    }


    /**
     * Looks up the parent category that addDynamicPreferences, updateRouteDisplayPrefs and
     * addForecastModelPrefs all require; because it is protected, a subclass can return a
     * different category.
     */
    protected PreferenceCategory getRouteDisplayCategory() { return findCategory(PrefKeys.getRouteDisplayCategory()); }

    /**
     * Name of the preference XML resource handed to the base class.
     */
    @Override
    protected String getPrefXmlFile() { return "routeoptions_prefs"; }

    /**
     * Returns TAG, so log prefixes built from getClassname match those built from TAG.
     */
    @Override
    public String getClassname() { return TAG; }

    /**
     * Covers the same six prefs that setListenersAdded handles. clearListenersAdded and the super call
     * run in finally, so they happen even when removing a listener throws. listenersAdded is reset
     * only on the path with no exception.
     */
    @Override
    protected void removePreferenceListeners()
    {
        String message = TAG + ".removePreferenceListeners -- ";

        try
        {
            // remove preference listeners
            Preference map = getMapFollowsBoatPref();
            // Each of the six preferences from setListenersAdded goes through resetPreference; a
            // null returned by a getter is passed on unchanged.
            resetPreference(map);
            
            Preference wind = getShowExtremeWarningsPref();
            resetPreference(wind);
            
            Preference optimise = getOptimiseForPref();
            resetPreference(optimise);
            
            Preference mode = getRoutingModePref();
            resetPreference(mode);
            
            mode = getCurrentsEnabledPref();
            resetPreference(mode);
            
            mode = getAdvancedCurrentsPref();
            resetPreference(mode);
            
            listenersAdded = false;
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, message + "problem removing listeners: ", e);
        }
        finally
        {
            clearListenersAdded();
            super.removePreferenceListeners();
        }
    }

    /**
     * Returns one of three mode strings from string resources, chosen by the class of the settings
     * activity. This value is what shouldShowForRoutingMode compares its modes against with
     * equals, so the resource strings and this mapping must stay in line with each other.
     */
    public String getRoutingMode()
    {
        String nodeVal = getResources().getString(R.string.routemode_routing__value);   // standard routing
        String modeVal = getResources().getString(R.string.routemode_oceandata__value); // ocean data
        String deptVal = getResources().getString(R.string.routemode_planning__value);  // departure planning
        
        // default is the standard routing mode
        String result = nodeVal;  

        try
        {
            WeatherRoutingOptionsSettings prefs = getPreferencesSettings();
            // DeparturePlanningOptionsSettings gives the planning value and
            // OceanDataOptionsSettings the ocean-data value. instanceof is false for null, so a
            // missing activity falls through to the routing default. The planning check comes
            // first, so it wins if an activity is an instance of both classes.
            if ( prefs instanceof DeparturePlanningOptionsSettings ) return deptVal;
            else if ( prefs instanceof OceanDataOptionsSettings) return modeVal;
        }
        catch ( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "getCurrentRoutingMode -- problem: ", e);
        }

        // return the settting
        return result;
    }
}
