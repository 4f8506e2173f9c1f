package com.evledor.mobile.android.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.BoatPolars;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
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
 * Provides the settings for boat polar.
 *
 */
public class BoatPolarOptionsFragment extends PWPreferenceFragmentBase
{
	public static final String TAG = BoatPolarOptionsFragment.class.getSimpleName();
	
	/**
	 * One lock shared by all instances guards onRebuildPreferences.
	 */
	private static final Object LOCK = new Object();
	
	/**
	 * Tracks if the listeners have been added.
	 */
	private boolean listenersAdded;
		
	// /////////////////////////////////////////////////
	// Helpers
	// /////////////////////////////////////////////////
	
	/**
	 * Find the category preference using the pref key. NOTE: a message will be logged if the desired preference could not be found.
	 * 
	 * @param categoryKey -- the unique key to the preference object representing the category. 
	 * @return the category preference object or null if not found.
	 */
	private PreferenceCategory findCategory(String categoryKey){
		// A null key is logged and returns null before any lookup.
		if (categoryKey == null){
			CLogger.warn(TAG,"getPref_Dev_Category -- categoryKey is null!");
			return null;
		}
		
		PreferenceCategory category;
		
		// The cast throws ClassCastException if the key names a preference that is not a
		// PreferenceCategory. It is not caught here.
		category  = (PreferenceCategory) findPreference(categoryKey);
		if (category == null){
			CLogger.info(TAG, "Didn't find the expected Category: " + categoryKey + " ... exiting!");
		}
		else{
			CLogger.info(TAG, "Found category -- title: " +  category.getTitle() +" ; key: " + categoryKey);
		}
		
		return category;
	}
	
	/**
	 * Get the BoatType Preference Category.
	 * 
	 * @return the BoatType preferenceCategory object or null if not found.
	 */	
	private PreferenceCategory	getBoatTypeCategory(){
		return(findCategory(PrefKeys.getBoatPolarCategory()));
	}
	
	/**
	 * Get the Polar Speed Adjustment Preference Category.
	 * 
	 * @return the Polar Speed Adjustment preferenceCategory object or null if not found.
	 */	
	private PreferenceCategory	getPolarSpeedCategory(){
		return(findCategory(PrefKeys.getPolarSpeedAdjustmentCategory()));
	}
	
	/**
	 * Get the Power1 Preference Category.
	 * 
	 * @return the Power1 preferenceCategory object or null if not found.
	 */	
	private PreferenceCategory	getPower1Category(){
		return(findCategory(PrefKeys.power1CategoryKey()));
	}
	
	/**
	 * Get the Power2 Preference Category.
	 * 
	 * @return the Power2 preferenceCategory object or null if not found.
	 */	
	private PreferenceCategory	getPower2Category(){
		return(findCategory(PrefKeys.power2CategoryKey()));
	}
	
	/**
	 * Get the Sail Preference Category.
	 * 
	 * @return the Sail preferenceCategory object or null if not found.
	 */	
	private PreferenceCategory	getSailCategory(){
		return(findCategory(PrefKeys.getSailPolarCategory()));
	}
	
	/**
	 * Get the Penalty Preference Category.
	 * 
	 * @return the Penalty preferenceCategory object or null if not found.
	 */	
	private PreferenceCategory	getPenaltyCategory(){
		return(findCategory(PrefKeys.getTackGybePenaltiesCategory()));
	}
	
	/**
	 * Get the WavePolar Preference Category.
	 * 
	 * @return the WavePolar preferenceCategory object or null if not found.
	 */		
	private PreferenceCategory getWavePolarCategory(){
		return(findCategory(PrefKeys.getWavePolarCategory()));
	}
	
	/**
	 * Get the WavePolar Checkbox checkbox preference.
	 * 
	 * @return the WavePolar checkbox preference, or a null if one could not be found.
	 */
	private PWXCheckBoxPreference getWavePolarCheckbox(){
		return findCheckBoxPreference(PrefKeys.getEnableWavePolar());
	}
	
	/**
	 * Obtain the settings for this fragment.
	 * 
	 * @return BoatPolarOptionsSettings - settings for this page, or null if there was a problem.
	 */
	private BoatPolarOptionsSettings getSettings(){
		BoatPolarOptionsSettings settings;
		
		try{
			// Any exception from the lookup or the cast is logged, and null is returned instead.
			settings = (BoatPolarOptionsSettings) getSettingsActivity();
		}
		catch(Exception ex){
			CLogger.logWithPriority(TAG,Log.ERROR,"getPreferencesSettings -- " + "problem: ",ex);
			settings = null;
		}
		return(settings);
	}
		
	// =====================================================
	// Top-level Preferences
	// =====================================================
	
	/**
	 * Adds the advanced preferences. Returns true if advanced preferences were added; false if not.
	 * 
	 * @return true if advanced preferences were added; false if not.
	 */
	private boolean addAdvancedPrefs(){
		// The type-specific sections go under the screen built by addBoatTypePref. If the boat
		// type category is missing, nothing is added here.
		if (getBoatTypeCategory() == null){
			CLogger.warn(TAG,"addAdvancedPref -- " + "Unable to build the advanced prefs dynamically");
			return(false);
		}
		final String LOG_PREFIX = "addAdvancedPref -- "; 
		CLogger.info(TAG,LOG_PREFIX+"starting..." );
				
		// standard stuff we need
		final Resources resources   = getResources();
		final Context context 	    = getContext();
		getSettings();

		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Advanced category
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		PreferenceGroup advancedCategory = getAdvancedCategory();
		if (advancedCategory == null){
			final String categoryKey = PrefKeys.getAdvancedCategory();
			final String title = resources.getString(R.string.routing_advanced_category__label);
			final String summary = resources.getString(R.string.routing_advanced_category__summary);
			advancedCategory = SettingsBase.addPreferenceCategory(context,  getPreferenceScreen(), 
    	    		  categoryKey,title,summary,null);
		}
		
		// clear the preferences currently in the category
		advancedCategory.removeAll();
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Website note for users (no key)
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		final String  websiteNote_label = resources.getString(R.string.routing_advanced_websitenote__label);
		// The note has no key, so it cannot be looked up later and is recreated on every rebuild.
		SettingsBase.addNotePreference( context, advancedCategory,
							        null, websiteNote_label, null);
		
		CLogger.info(TAG,LOG_PREFIX+"complete" );
		
		return(true);
	}
	
	/**
	 * Adds the BoatType prefs that are common to all boat types. Returns true if the prefs were added okay; false if not.
	 * 
	 * @return true if the prefs were added okay; false if not.
	 * 
	 */
	private boolean addBoatTypePref(){
		
		final PreferenceScreen screen = getPreferenceScreen();
		// Clearing the whole screen drops every category built on an earlier pass, so this method
		// has to run before any other add method; buildBody calls it first for that reason.
		// Anything added before this line would be wiped.
		screen.removeAll();
		
		final String LOG_PREFIX = "addBoatTypePref -- "; 
		
		CLogger.info(TAG,LOG_PREFIX+"starting..." );
		
		// standard stuff we need
		final Resources resources   = getResources();
		final Context context 	    = getContext();
		getSettings();

		PreferenceGroup boatTypeCategory;
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// BoatType category
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		final String categoryKey = PrefKeys.getBoatPolarCategory();		
		
		// After the screen was cleared above, this lookup normally finds nothing and the category
		// is created again.
		boatTypeCategory = getBoatTypeCategory();
		if (boatTypeCategory == null){
			final String title = resources.getString(R.string.routing_boatpolar_category__label);
			final String summary = resources.getString(R.string.routing_boatpolar_category__summary);
			boatTypeCategory = SettingsBase.addPreferenceCategory(context,  screen, 
	    		  categoryKey,title,summary,null);
		}
		
		// clear the preferences currently in the category
		boatTypeCategory.removeAll();
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// BoatType
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		final String	boatTypeKey   		= PrefKeys.boatTypeKey();
		final String  boatTypeLabel 		= resources.getString(R.string.routing_boattype__label);		
		final String  boatTypeDialogTitle 	= resources.getString(R.string.general_dialog_list__title);
		// The list pref is created with no value. The section to build comes from the stored
		// setting read in buildBody, not from this pref.
		PWXListPreference boatTypePref = getBoatTypePref();
		if (boatTypePref == null){
			boatTypePref = SettingsBase.addListPreference(context, boatTypeCategory,
					boatTypeKey,boatTypeLabel,boatTypeDialogTitle,null);
			boatTypePref.setEntries(R.array.routing_boattype__labels);
	        boatTypePref.setEntryValues(R.array.routing_boattype__values);

	        // no default value is set for this preference
    	    boatTypePref.setValue(null);
		}

		if (boatTypePref == null){
			CLogger.info(TAG,LOG_PREFIX+"failed to create boatType list pref" );
			return(false);
		}
		
		CLogger.info(TAG,LOG_PREFIX+"complete" );
		return(true);
	}

	/**
	 * Add the dynamic settings that go under each boat type. Returns true if the build was okay; false if not.
	 * 
	 * @return true if the build was okay; false if not.
	 */
	private boolean addDynamicPreferences(){
		// The boat type category must already exist. buildBody recreates the rest of the screen
		// under it.
		if (getBoatTypeCategory() == null){
			CLogger.log(TAG,Log.ERROR,"addDynamicPreferences -- " + "Unable to find the first pref category!");
			return(false);
		}
		
		boolean err = true;

		try{
			// The value returned by buildBody is true on success, so err holds true when the build
			// went well.
			err = buildBody();
		}
		catch(Exception ex){
			CLogger.logWithPriority(TAG, Log.ERROR,"addDynamicPreferences -- " + "problem: ",ex);
			return(false);
		}
		if (!err){
			CLogger.log(TAG, Log.ERROR,"addDynamicPreferences -- " + "problem adding preferences");
		}
		
		CLogger.info(TAG,"addDynamicPreferences -- " + "complete");
		return(err);
	}

	/**
	 * Adds the tack/gybe penalty preferences.
	 *
	 * @return true if the preferences were added okay; false if not.
	 */
	private boolean addPenaltyPrefs(){	     
        final String LOG_PREFIX = "addPenaltyPrefs -- ";
        CLogger.info(TAG,LOG_PREFIX+"starting..." );

        // standard stuff we need
        final Resources resources = getResources();
        final Context context = getContext();
        final BoatPolarOptionsSettings settings = getSettings();

        PreferenceCategory penaltyCategory;

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        // Penalty Category
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        final String categoryKey = PrefKeys.getTackGybePenaltiesCategory();

        penaltyCategory = getPenaltyCategory();
        if (penaltyCategory == null) {

            final String title = resources.getString(R.string.routing_tackgybepenalties_category__label);
            final String summary = resources.getString(R.string.routing_tackgybepenalties_category__summary);
            penaltyCategory = SettingsBase.addPreferenceCategory(context,  getPreferenceScreen(),
                    categoryKey, title, summary, null);
        }

        // clear the preferences currently in the category
        penaltyCategory.removeAll();

        // default value used when a setting cannot be read
        String initBedVal = String.valueOf(15L);

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        // Tack Penalty Preference
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        final String tackpenalty_label = resources.getString(R.string.routing_tackpenalty__label);
        final String tackpenalty_key = PrefKeys.getTackPenalty();

        final long tackpenaltyDefVal = 15L;
        long tackpenaltySetVal;
        String tackpenaltyVal;
        try {
            tackpenaltySetVal = SettingsManager.getSettingAsLongWithConversion(tackpenalty_key, tackpenaltyDefVal);
            // A stored negative penalty is shown as 0. For example, -5 becomes "0", and a read of
            // 30 stays "30".
            if (tackpenaltySetVal < 0) tackpenaltySetVal = 0;  // prevent negative values
            tackpenaltyVal = String.valueOf(tackpenaltySetVal);
        } catch (Exception ex) {
            // Unable to read the setting -- set it to the default
            CLogger.log(TAG, Log.ERROR, "addPenaltyPrefs -- " + "unable to get value for: " + tackpenalty_key);
            tackpenaltyVal = initBedVal;
        }

        PWXEditNumberPreference tackpenalty_Pref = findNumberPreference(tackpenalty_key);
        if (tackpenalty_Pref == null) {
            // The pref is created with no initial value. The text is then set from the value read
            // above, or from the "15" fallback if the read failed.
            tackpenalty_Pref = SettingsBase.addNumericPreference(settings, penaltyCategory, tackpenalty_key, tackpenalty_label, null, null, categoryKey);
            tackpenalty_Pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            // The tack and gybe prefs use the same limits, number type and precision.
            tackpenalty_Pref.setMinMax(0, true, 0, false);
            tackpenalty_Pref.setDecimalPlaces(0);
            tackpenalty_Pref.setText(tackpenaltyVal);
            tackpenalty_Pref.updateSummary(LOG_PREFIX);

            if (tackpenalty_Pref == null) {
                CLogger.log(TAG, Log.ERROR, LOG_PREFIX + "failed to create tack penalty pref");
                return(false);
            }
        }

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        // Gybe Penalty Preference
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        final String gybepenalty_label = resources.getString(R.string.routing_gybepenalty__label);
        final String gybepenalty_key = PrefKeys.getGybePenalty();
        final long gybepenaltyDefVal = 15L;
        long gybepenaltySetVal;

        try {
            gybepenaltySetVal = SettingsManager.getSettingAsLongWithConversion(gybepenalty_key, gybepenaltyDefVal);
            // Clamped the same way as the tack penalty, so a stored -5 shows as "0".
            if (gybepenaltySetVal < 0) gybepenaltySetVal = 0;  // prevent negative values
            // initBedVal is reused for the gybe value. It still holds "15" from above because the
            // tack block wrote to tackpenaltyVal, so a failed gybe read falls back to "15" and not
            // to the tack value.
            initBedVal = String.valueOf(gybepenaltySetVal);
        } catch (Exception ex) {
            // Unable to read the setting -- keep the default
            CLogger.log(TAG, Log.ERROR, "addPenaltyPrefs -- " + "unable to get value for: " + gybepenalty_key);
        }

        PWXEditNumberPreference gybepenalty_Pref = findNumberPreference(gybepenalty_key);
        if (gybepenalty_Pref == null) {
            gybepenalty_Pref = SettingsBase.addNumericPreference(settings, penaltyCategory, gybepenalty_key, gybepenalty_label, null, null, categoryKey);
            gybepenalty_Pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            gybepenalty_Pref.setMinMax(0, true, 0, false);
            gybepenalty_Pref.setDecimalPlaces(0);
            // initBedVal holds the stored gybe penalty here, or "15" if the read failed.
            gybepenalty_Pref.setText(initBedVal);
            gybepenalty_Pref.updateSummary(LOG_PREFIX);

            if (gybepenalty_Pref == null) {
                CLogger.log(TAG, Log.ERROR, LOG_PREFIX + "failed to create gybe penalty pref");
                return (false);
            }
        }

        CLogger.info(TAG, LOG_PREFIX + "complete");
        return (true);
    }

	/**
	 * Add the polar speed adjustment preferences. Returns true if successful; false if errors occurred.
	 * 
	 * @return true if successful; false if errors occurred.
	 */	
	private boolean addPolarSpeedAdjustmentPrefs() {
		final String LOG_PREFIX = "addPolarSpeedAdjustmentPrefs -- ";
		
		CLogger.info(TAG,LOG_PREFIX+"starting..." );
		
		// standard stuff we need
		final Resources resources   = getResources();
		final Context context 	    = getContext();
		final BoatPolarOptionsSettings settings  = getSettings();

		PreferenceCategory polarAdjCategory;
				
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Speed Adjustment Category
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
				
		final String categoryKey = PrefKeys.getPolarSpeedAdjustmentCategory();
				
		polarAdjCategory = getPolarSpeedCategory();
		if (polarAdjCategory == null){
			final String title = resources.getString(R.string.routing_polarspeedadjustment_category__label);
			final String summary = resources.getString(R.string.routing_polarspeedadjustment_category__summary);
			polarAdjCategory = SettingsBase.addPreferenceCategory(context,  getPreferenceScreen(), 
    	    		  categoryKey,title,summary,null);
		}
		
		// clear the preferences currently in the category
		polarAdjCategory.removeAll();
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Adjustment Upwind Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		final String polarAdj_dialog_message = resources.getString(R.string.routing_polarspeedadjustment_dialog__message);
		
		// 100 is the default for all three speed adjustments, and it lies inside the 20 to 200
		// limits set below.
		final String initPercentStr = String.valueOf(100L);
		
		final String polarAdjUpwind_label = resources.getString(R.string.routing_upwind__label);
		final String polarAdjUpwind_key = PrefKeys.getPolarScalingUpwind();
		
		String polarAdjUpwindSetting;
		try{
			// A missing setting reads as 100, so a new install shows "100".
			polarAdjUpwindSetting = String.valueOf(SettingsManager.getSettingAsLongWithConversion(polarAdjUpwind_key,100L));
		}
		catch(Exception ex){
			// Unable to read the setting -- set it to the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + polarAdjUpwind_key);
			polarAdjUpwindSetting = initPercentStr;
		}

		PWXEditNumberPreference polarAdjUpwind_Pref = findNumberPreference(polarAdjUpwind_key);
		if (polarAdjUpwind_Pref == null){
			polarAdjUpwind_Pref = SettingsBase.addNumericPreference(settings,  polarAdjCategory, 
    	    		  polarAdjUpwind_key,
    	    		  polarAdjUpwind_label,
    	    		  polarAdj_dialog_message,
    	    		  	polarAdjUpwindSetting,
    	    		  null);
			polarAdjUpwind_Pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
			// The text is set again after creation, so the shown value always matches the stored
			// setting or the "100" fallback.
			polarAdjUpwind_Pref.setText(polarAdjUpwindSetting);
			// Upwind, downwind and night use the same bounds of 20 and 200.
			polarAdjUpwind_Pref.setMinMax(20,true,200,true);
			polarAdjUpwind_Pref.setDecimalPlaces(0);
			polarAdjUpwind_Pref.updateSummary(LOG_PREFIX);
		}
		if (polarAdjUpwind_Pref == null){
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "failed to find polar-upwind pref");
			return(false);
		}
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Adjustment Downwind Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		final String polarAdjDownwind_label = resources.getString(R.string.routing_downwind__label);
		final String polarAdjDownwind_key = PrefKeys.getPolarScalingDownwind();
		
		String polarAdjDownwindSetting;
		try{
			polarAdjDownwindSetting = String.valueOf(SettingsManager.getSettingAsLongWithConversion(polarAdjDownwind_key,100L));
		}
		catch(Exception ex){
			// Unable to read the setting -- set it to the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + polarAdjDownwind_key);
			polarAdjDownwindSetting = initPercentStr;
		}
		
		PWXEditNumberPreference polarAdjDownwind_Pref = findNumberPreference(polarAdjDownwind_key);
		if (polarAdjDownwind_Pref == null){
			polarAdjDownwind_Pref = SettingsBase.addNumericPreference(settings,  polarAdjCategory, 
    	    		  polarAdjDownwind_key,
    	    		  polarAdjDownwind_label,
    	    		  polarAdj_dialog_message,
    	    		  	polarAdjDownwindSetting,
    	    		  	null);
			polarAdjDownwind_Pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
			polarAdjDownwind_Pref.setText(polarAdjDownwindSetting);
			polarAdjDownwind_Pref.setMinMax(20,true,200,true);
			polarAdjDownwind_Pref.setDecimalPlaces(0);
			polarAdjDownwind_Pref.updateSummary(LOG_PREFIX);
		}
		if (polarAdjDownwind_Pref == null){
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "failed to find polar-upwind pref");
			return(false);
		}
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Adjustment Night Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		final String polarAdjNight_label = resources.getString(R.string.routing_night__label);
		final String polarAdjNight_key = PrefKeys.getPolarScalingNight();
		
		String polarAdjNightSetting;
		try{
			polarAdjNightSetting = String.valueOf(SettingsManager.getSettingAsLongWithConversion(polarAdjNight_key,100L));
		}
		catch(Exception ex){
			// Unable to read the setting -- set it to the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + polarAdjNight_key);
			polarAdjNightSetting = initPercentStr;
		}
		
		PWXEditNumberPreference polarAdjNight_Pref = findNumberPreference(polarAdjNight_key);
		if (polarAdjNight_Pref == null){
			polarAdjNight_Pref = SettingsBase.addNumericPreference(settings,  polarAdjCategory, 
    	    		  polarAdjNight_key,
    	    		  polarAdjNight_label,
    	    		  polarAdj_dialog_message,
    	    		  	polarAdjNightSetting,
    	    		  	null);
			polarAdjNight_Pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
			polarAdjNight_Pref.setText(polarAdjNightSetting);
			polarAdjNight_Pref.setMinMax(20,true,200,true);
			polarAdjNight_Pref.setDecimalPlaces(0);
			polarAdjNight_Pref.updateSummary(LOG_PREFIX);
		}
		if (polarAdjNight_Pref == null){
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "failed to find polar-upwind pref");
			return(false);
		}
		
		CLogger.info(TAG,LOG_PREFIX+"complete" );
		return(true);
	}
	
	/**
	 * Adds the power boat preferences.
	 * 
	 * @return true if successful; false if errors occurred.
	 */	
	private boolean addPowerPrefs(){
		if (getBoatTypeCategory() == null){
			CLogger.warn(TAG,"addPowerPrefs -- " + "Unable to build the power prefs dynamically");
			return(false);
		}
		
		
		final String LOG_PREFIX = "addPowerPrefs -- ";
		
		CLogger.info(TAG,LOG_PREFIX+"starting..." );
		
		// standard stuff we need
		final Resources resources   = getResources();
		final Context context 	    = getContext();
		getSettings();
		
		PreferenceCategory power1Category;
		PreferenceCategory power2Category;
		PreferenceScreen pScreen    = getPreferenceScreen();
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Power Category1
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		power1Category = getPower1Category();
		if (power1Category == null){
			final String category1Key = PrefKeys.power1CategoryKey();
			final String title = resources.getString(R.string.routing_power1_category__label);
			final String summary = resources.getString(R.string.routing_power1_category__summary);
			power1Category = SettingsBase.addPreferenceCategory(context,  pScreen, 
    	    		  category1Key,title,summary,null);
		}
		
		// clear the preferences currently in the category
		power1Category.removeAll();
		
		// Note for users
		SettingsBase.addNotePreference( context, power1Category,
				null, 
				resources.getString(R.string.routing_maxspeednote__label), null);
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Max Power @ 15 knots upwind Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		final String powerUpwind_label = resources.getString(R.string.routing_powermax15knotsupwind__label);
		final String powerUpwind_key = PrefKeys.powerUpwindKey();
		final String powerUpwind_dialogMessage = resources.getString(R.string.routing_powerandsail_dialog__message);
		// String.valueOf(15.0) gives "15.0". That text is kept when the read fails.
		String powerUpwindVal = String.valueOf(15.0);
		
		try{
			powerUpwindVal = String.valueOf(SettingsManager.getSettingAsDoubleWithConversion(powerUpwind_key,15.0));
		}
		catch(Exception ex){
			// Unable to read the setting -- keep the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + powerUpwind_key);
		}

		// The power prefs are always created new, with no lookup for an existing one. This relies
		// on power1Category having been cleared above, so each key appears only once per rebuild.
		PWXEditNumberPreference powerUpwind_Pref = SettingsBase.addNumericPreference( context, power1Category, 
						powerUpwind_key, 
						powerUpwind_label, 
						powerUpwind_dialogMessage,
						powerUpwindVal, null);
		// DECIMAL is used here, unlike the INTEGER penalty and speed prefs, so values such as
		// "18.5" are accepted.
		powerUpwind_Pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
		powerUpwind_Pref.updateSummary(LOG_PREFIX);
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Max Power @ 15 knots reaching Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		final String powerReaching_label = resources.getString(R.string.routing_powermax15knotsreaching__label);
		final String powerReaching_key =  PrefKeys.powerReachingKey();
		String powerReachingVal = String.valueOf(18.0);

		try{
			powerReachingVal = String.valueOf(SettingsManager.getSettingAsDoubleWithConversion(powerReaching_key,18.0));
		}
		catch(Exception ex){
			// Unable to read the setting -- keep the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + powerReaching_key);
		}

		PWXEditNumberPreference powerReaching_Pref = SettingsBase.addNumericPreference( context, power1Category, 
						powerReaching_key, 
						powerReaching_label, 
						powerUpwind_dialogMessage,
						powerReachingVal, null);
		powerReaching_Pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
		powerReaching_Pref.updateSummary(LOG_PREFIX); 
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Max Power @ 15 knots downwind Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		final String powerDownwind_label = resources.getString(R.string.routing_powermax15knotsdownwind__label);
		final String powerDownwind_key =  PrefKeys.powerDownwindKey();
		String powerDownwindVal = String.valueOf(18.0);

		try{
			powerDownwindVal = String.valueOf(SettingsManager.getSettingAsDoubleWithConversion(powerDownwind_key,18.0));
		}
		catch(Exception ex){
			// Unable to read the setting -- keep the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + powerDownwind_key);
		}

		PWXEditNumberPreference powerDownwind_Pref = SettingsBase.addNumericPreference( context, power1Category, 
						powerDownwind_key, 
						powerDownwind_label, 
						powerUpwind_dialogMessage,
						powerDownwindVal, null);
		powerDownwind_Pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
		powerDownwind_Pref.updateSummary(LOG_PREFIX); 
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Power Category 2
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		power2Category = getPower2Category();
		if (power2Category == null){
			final String category2Key = PrefKeys.power2CategoryKey();
			final String title = resources.getString(R.string.routing_power2_category__label);
			final String summary = resources.getString(R.string.routing_power2_category__summary);
			power2Category = SettingsBase.addPreferenceCategory(context,  pScreen, 
    	    		  category2Key,title,summary,null);
		}
		
		// clear the preferences currently in the category
		power2Category.removeAll();
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Max Power @ No Wind Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		final String powerNoWind_label = resources.getString(R.string.routing_powermaxnowind__label);
		final String powerNoWind_key =  PrefKeys.powerNoWindKey();
		String powerNoWindVal = String.valueOf(25.0);

		try{
			powerNoWindVal = String.valueOf(SettingsManager.getSettingAsDoubleWithConversion(powerNoWind_key,25.0));
		}
		catch(Exception ex){
			// Unable to read the setting -- keep the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + powerNoWind_key);
		}

		// Created new on every call, like the other power prefs. Only the category clear above
		// keeps the key from appearing twice.
		PWXEditNumberPreference powerNoWind_Pref = SettingsBase.addNumericPreference( context, power2Category, 
						powerNoWind_key, 
						powerNoWind_label, 
						powerUpwind_dialogMessage,
						powerNoWindVal, null);
		powerNoWind_Pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
		powerNoWind_Pref.updateSummary(LOG_PREFIX); 
				
		CLogger.info(TAG,LOG_PREFIX+"complete" );
		return(true);
	}

	/**
	 * Adds the predefined boat polar list preference and fills in its entries.
	 * 
	 * @return true if the preference was set up; false if not.
	 */
	private boolean addPredefinedBoatPolarPref() {
		// The predefined list goes into the boat type category, right after the boat type list.
		final PreferenceCategory boatTypeCategory = getBoatTypeCategory();
        if (boatTypeCategory == null) {
            CLogger.warn(TAG, "addPredefinedBoatPolarPref -- " + "Unable to build predefined prefs dynamically");
            return (false);
        }

		final String LOG_PREFIX = "addPredefinedBoatPolarPref -- ";

		CLogger.info(TAG, LOG_PREFIX+"starting..." );
		
		// standard stuff we need
		final Resources resources   = getResources();
		final Context context 	    = getContext();
		getSettings();

		boolean wasOkay = false;
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Predefined preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
				
		final String predefined_key =  PrefKeys.getPredefinedBoatPolar();
		final String  predefined_label = resources.getString(R.string.routing_predefinedboatpolar__label);
		final String  predefined_dialogTitle = resources.getString(R.string.general_dialog_list__title);
		
		
		// The pref is reused if it already exists, so rebuilding never adds a second predefined
		// list.
		PWXListPreference predefinedBoatPolarPref = getPredefinedBoatPolarPref();
		if (predefinedBoatPolarPref == null){
			predefinedBoatPolarPref = SettingsBase.addListPreference(context, boatTypeCategory,
													predefined_key, predefined_label, predefined_dialogTitle,null);
		}
		
		if (predefinedBoatPolarPref == null){
			CLogger.info(TAG, LOG_PREFIX + "failed to create predefinedBoatPolar list pref" );
			return(false);
		}

		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Set up to get boat polar data -- fill in entry names and values
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
			
		String initBoatPolar = null;
		
		try{
			initBoatPolar = SettingsManager.getSettingAsString(predefined_key); 
		}
		catch(Exception ex){
			CLogger.logWithPriority(TAG,Log.ERROR,LOG_PREFIX + "problem reading key: " + predefined_key,ex);
		}
		
		// now fill in the entries and labels, and set the current value
		try{
            // The predefined data must hold "entries" and "labels" arrays. If either key is
            // missing, getJSONArray throws JSONException, wasOkay stays false and the build stops
            // after the speed section is skipped.
            JSONObject bpObj = BoatPolars.makeEntriesAndLabels();	
            if ((bpObj != null) && (bpObj.length() > 0)){
            	JSONArray entries = bpObj.getJSONArray("entries");
            	JSONArray labels = bpObj.getJSONArray("labels");
            	if ((entries != null) &&
            		(labels != null)){
                	String[] entriesArray = JSONUtils.toStringArray(entries);
                	String[] labelsArray = JSONUtils.toStringArray(labels);
                	// Labels are the shown text and entries are the stored values. A
                	// ListPreference pairs them by index, so both arrays should have the same
                	// length.
                	predefinedBoatPolarPref.setEntries(labelsArray);
                	predefinedBoatPolarPref.setEntryValues(entriesArray);
                	// now assign the initial value
                	predefinedBoatPolarPref.setValue(initBoatPolar);
            	}
            	wasOkay = true;
            }
            else{
            	// no boat polar data was found
            	predefinedBoatPolarPref.setEnabled(false);
            	wasOkay = true;
            }
		}
		catch(JSONException ex){
			CLogger.logWithPriority(TAG,Log.ERROR,LOG_PREFIX + "failed to set entries and labels",ex);
		}
		
		CLogger.info(TAG,LOG_PREFIX + "buildPredefinedPrefs" );
		return(wasOkay);
	}
	
		
	/**
	 * Adds the sail prefs to this fragment.
	 * 
	 * @return true if successful; false if errors occurred.
	 */
	private boolean addSailPrefs(){
		if (getBoatTypeCategory() == null){
			CLogger.warn(TAG,"addSailPrefs -- " + "Unable to build the sail prefs dynamically");
			return(false);
		}
		
		
		final String LOG_PREFIX = "addSailPrefs -- ";
		
		CLogger.info(TAG,LOG_PREFIX+"starting..." );
		
		// standard stuff we need
		final Resources resources   = getResources();
		final Context context 	    = getContext();
		getSettings();
		
		PreferenceCategory sailCategory;
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Sail Category
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		sailCategory = getSailCategory();
		if (sailCategory == null){
			final String categoryKey = PrefKeys.getSailPolarCategory();
			final String title = resources.getString(R.string.routing_sail_category__label);
			final String summary = resources.getString(R.string.routing_sail_category__summary);
			sailCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(),
    	    		  categoryKey,title,summary,null);
		}
		
		// clear the preferences currently in the category
		sailCategory.removeAll();
		
		// Note for users
		SettingsBase.addNotePreference( context, sailCategory,
				null, 
				resources.getString(R.string.routing_maxspeednote__label), null);
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Max Sail @ 15 knots upwind Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		final String sailUpwind_label = resources.getString(R.string.routing_sailmax15knotsupwind__label);
		final String sailUpwind_key = PrefKeys.getSailMax15KnotsUpwind();
		final String sailUpwind_dialogMessage = resources.getString(R.string.routing_powerandsail_dialog__message);
		String sailUpwindVal = String.valueOf(15.0);
		
    	try{
    		sailUpwindVal = String.valueOf(SettingsManager.getSettingAsDoubleWithConversion(sailUpwind_key,15.0));
    	}
    	catch(Exception ex){
    		// Unable to read the setting -- keep the default
    		CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + sailUpwind_key);
    	}
		
		// As with the power prefs, these are created without a lookup. The sailCategory clear
		// above keeps each key unique across rebuilds.
		PWXEditNumberPreference sailUpwind_Pref = SettingsBase.addNumericPreference( context, sailCategory, 
						sailUpwind_key, 
						sailUpwind_label, 
						sailUpwind_dialogMessage,
						sailUpwindVal, null);
		sailUpwind_Pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
		sailUpwind_Pref.updateSummary(LOG_PREFIX);
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Max Sail @ 15 knots reaching Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		final String sailReaching_label = resources.getString(R.string.routing_sailmax15knotsreaching__label);
		final String sailReaching_key =  PrefKeys.getSailMax15KnotsReaching();
		String sailReachingVal = String.valueOf(15.0);
		
    	try{
    		sailReachingVal = String.valueOf(SettingsManager.getSettingAsDoubleWithConversion(sailReaching_key,15.0));
    	}
    	catch(Exception ex){
    		// Unable to read the setting -- keep the default
    		CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + sailReaching_key);
    	}
		
		PWXEditNumberPreference sailReaching_Pref = SettingsBase.addNumericPreference( context, sailCategory, 
						sailReaching_key, 
						sailReaching_label, 
						sailUpwind_dialogMessage,
						sailReachingVal, null);
		sailReaching_Pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
		sailReaching_Pref.updateSummary(LOG_PREFIX); 
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Max Sail @ 15 knots downwind Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

		final String sailDownwind_label = resources.getString(R.string.routing_sailmax15knotsdownwind__label);
		final String sailDownwind_key =  PrefKeys.getSailMax15KnotsDownwind();
		String sailDownwindVal = String.valueOf(18.0);

    	try{
    		sailDownwindVal = String.valueOf(SettingsManager.getSettingAsDoubleWithConversion(sailDownwind_key,18.0));
    	}
    	catch(Exception ex){
    		// Unable to read the setting -- keep the default
    		CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + sailDownwind_key);
    	}
		
		PWXEditNumberPreference sailDownwind_Pref = SettingsBase.addNumericPreference( context, sailCategory, 
						sailDownwind_key, 
						sailDownwind_label, 
						sailUpwind_dialogMessage,
						sailDownwindVal, null);
		sailDownwind_Pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
		sailDownwind_Pref.updateSummary(LOG_PREFIX); 
		
		CLogger.info(TAG,LOG_PREFIX+"complete" );
		return(true);
	}
	

	/**
	 * Adds wave polar preferences to this fragment. Returns true if successful; false if errors occurred.
	 * 
	 * @return true if successful; false if errors occurred.
	 */
	private boolean addWavePolarPrefs(){
		final String LOG_PREFIX = "addWavePolarPrefs -- ";
		
		CLogger.info(TAG,LOG_PREFIX+"starting..." );

		// standard stuff we need
		final Resources resources   = getResources();
		final Context context 	    = getContext();
		getSettings();

		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Category
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		final String categoryKey = PrefKeys.getWavePolarCategory();
		
		// Unlike the other sections, this category is not cleared. This method also runs on its
		// own from the wave polar checkbox listener, so it reuses the checkbox and note that are
		// already there instead of rebuilding them.
		PreferenceCategory wavePolarCategory = getWavePolarCategory();
		if (wavePolarCategory == null){
			final String title = resources.getString(R.string.routing_wavepolar_category__label);
			final String summary = resources.getString(R.string.routing_wavepolar_category__summary);
			wavePolarCategory = SettingsBase.addPreferenceCategory(context,  getPreferenceScreen(), 
    	    		  categoryKey,title,summary,null);
		}
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Enable Wave Polar Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		final String currentsEnabled_key = PrefKeys.getEnableWavePolar();
		final String  currentsEnabled_label = resources.getString(R.string.routing_enablewavepolar__label);
		// Starts as false and is replaced by the stored flag. If the read throws, wave polars are
		// treated as off.
		boolean currentsEnabled_defVal = false;
		try{
			currentsEnabled_defVal = SettingsManager.getSettingAsBoolean(currentsEnabled_key);
		}
		catch(Exception ex){
			// Unable to read the setting -- keep the default
			CLogger.log(TAG,Log.ERROR,LOG_PREFIX + "unable to get value for: " + currentsEnabled_key);
		}
		
		CLogger.info(TAG,LOG_PREFIX + "enable wavePolars? " + currentsEnabled_defVal );
		
		// The checkbox is created only when it is absent, because this category is never cleared.
		PWXCheckBoxPreference currentsEnabled_Pref = findCheckBoxPreference(currentsEnabled_key);
		if (currentsEnabled_Pref == null){
			SettingsBase.addCheckBoxPreference(context, wavePolarCategory, 
	    			  currentsEnabled_key,
	    			  currentsEnabled_label,
	    			  currentsEnabled_defVal,
	    			  null);
		}
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Website note for users
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		final String websiteNote_key = PrefKeys.getPolarWebsiteNote();
		final  String websiteNote_label = resources.getString(R.string.routing_wavepolar_websitenote__label);

		Preference websiteNote_Pref = getPreference(websiteNote_key);
		
		// The note is created only when wave polars are enabled and no note exists yet. If a note
		// already exists, it is passed the current enabled flag instead, so a second call never
		// adds a duplicate note.
		if (currentsEnabled_defVal && (websiteNote_Pref == null)){
			SettingsBase.addNotePreference( context, wavePolarCategory,
										 websiteNote_key, websiteNote_label, null);
		}
		else if (websiteNote_Pref != null){
			websiteNote_Pref.setVisible(currentsEnabled_defVal);
		}
		
		CLogger.info(TAG,LOG_PREFIX+"complete" );
		return(true);
	}
	
	/**
	 * Builds the boat type preference, the preferences for the chosen boat type, and the preferences common to all boat types.
	 *
	 * @return true if the build was okay; false if not.
	 */
	private boolean buildBody(){
		final String LOG_PREFIX = "buildBody -- ";
		CLogger.info(TAG,LOG_PREFIX+"starting..." );
		
		boolean body_okay = true;
		
		try{
			// Order matters here: addBoatTypePref clears the whole screen, so it has to come
			// first. The type-specific and common sections are then added to the fresh screen.
			body_okay = addBoatTypePref();
			if (!body_okay ){
				return(body_okay);
			}
			
			Preference boatTypePref = getBoatTypePref();
			if (boatTypePref != null){
				String boatTypeKey = boatTypePref.getKey();
				String polarType = null;
				try{
					// If the read fails, polarType stays null and matches no boat type. Only the
					// common sections are then built, and body_okay stays true.
					polarType = SettingsManager.getSettingAsString(boatTypeKey);
				}
				catch(Exception ex){
					CLogger.logWithPriority(TAG,Log.ERROR,LOG_PREFIX + "problem reading key: " + boatTypeKey,ex);
				}
				CLogger.info(TAG,LOG_PREFIX+"boatType value: " + polarType);
				
				final String routingBoatType_predefinedValue = getResources().getString(R.string.routing_boattype_predefined__value);
				final String routingBoatType_powerValue     = getResources().getString(R.string.routing_boattype_power__value);
				final String routingBoatType_sailValue      = getResources().getString(R.string.routing_boattype_sail__value);
				final String routingBoatType_advancedValue  = getResources().getString(R.string.routing_boattype_advanced__value);
				// Each value is compared with equals on the resource string, so a null polarType
				// never matches.
				if ((routingBoatType_predefinedValue != null) &&
					((routingBoatType_predefinedValue.equals(polarType)))){
						body_okay = addPredefinedBoatPolarPref();
				}
				else if ((routingBoatType_powerValue != null) && (routingBoatType_powerValue.equals(polarType))){
					body_okay = addPowerPrefs();
				}
				else if ((routingBoatType_sailValue != null) && (routingBoatType_sailValue.equals(polarType))){
					body_okay = addSailPrefs();
				}
				else if ((routingBoatType_advancedValue != null) && (routingBoatType_advancedValue.equals(polarType))){
					body_okay = addAdvancedPrefs();
				}
				else{
					// got a problem!
					CLogger.warn(TAG,LOG_PREFIX + "unable to figure out what body to build!");
				}	
			}
			if (!body_okay){
				return(body_okay);
			}
			
			// The common sections are added in screen order and the chain stops at the first one
			// that fails.
			body_okay = addPolarSpeedAdjustmentPrefs();
			if (body_okay){
				body_okay = addPenaltyPrefs();
			}
			if (body_okay){
				body_okay = addWavePolarPrefs();
			}

		}
		catch(Exception ex){
			CLogger.logWithPriority(TAG,Log.ERROR,LOG_PREFIX + "problem: ",ex);
			body_okay = false;
		}
		
		CLogger.info(TAG,LOG_PREFIX+"done");
		return(body_okay);
	}
	
	/**
	 * Provides the category containing all Advanced settings.
	 *
	 * @return the category containing all Advanced settings or null if not found.
	 */
	private PreferenceCategory getAdvancedCategory(){
		return(findCategory(PrefKeys.getAdvancedCategory()));
	}
	
	// /////////////////////////////////////////////////
	// base class overrides
	// /////////////////////////////////////////////////
	
	/**
	 * Add the OnPreferenceChangeListener's that we need for this fragment, and mark the listeners as added.
	 */
	@Override
	protected  void setListenersAdded(){
		final String prefix = (TAG+".addPreferenceListeners -- ");
		
		// The base class listeners are added first, before any of the early returns below.
		super.setListenersAdded();
		
		BoatPolarOptionsSettings settings = getSettings();
		if (settings == null){
			CLogger.log(TAG,Log.ERROR,prefix+"activity was null! EXITING");
			return;
		}
		
		final Handler handler = getHandler();
		if (handler == null){
			CLogger.info(TAG,getClassname() + prefix + "handler was null!");
			return;
		}
		
		ClientSettingsManager registry = ClientSettingsManager.getInstance();
			
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Boat type Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		PWXListPreference boatTypePref = getBoatTypePref();
		// A missing boat type pref only skips its listener; the wave polar listener is still
		// added.
		if (boatTypePref != null){

			final String boatTypeKey = boatTypePref.getKey();
				
			CLogger.info(TAG,getClassname() + prefix + "adding listener for: " + boatTypeKey);
			
		 	boatTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

		    	/**
		    	 * Save the new value and rebuild the preferences.
		    	 */
		 		@Override
		    	public boolean onPreferenceChange(final Preference preference, final Object newValue){
		    		PWXListPreference checkbox = (PWXListPreference) preference; 
		    		final String LOG_PREFIX = prefix + " {onPreferenceChange} ";
		        	CLogger.log(TAG, Log.DEBUG,LOG_PREFIX + checkbox.getValue() +
		    				"changed to: " + newValue);
		    		
		    		// Save before posting the rebuild. buildBody picks the sections from the
		    		// stored setting, not from the list's value, so a later rebuild must find the
		    		// new value already saved.
		    		SettingsManager.addSettingNatively(boatTypeKey, newValue,prefix);
		    		
		    		// A zero delay still defers the rebuild to a later message on the handler.
		    		// That lets this callback return before the preferences are rebuilt.
		    		handler.postDelayed(new Runnable(){
		    			public void run(){
		    				rebuildPrefsForFragment();
		    			}
		    		}, 0);
		    		
		        	return(true);
		    	}
	    	
	    	});
		 	
		}
		else{
			CLogger.warn(TAG,getClassname() + " Failed to find start-time checkbox pref!");
		}
		
		
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Wave polar checkbox Preference
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		
		PWXCheckBoxPreference currentsEnabledPref = getWavePolarCheckbox();
		if (currentsEnabledPref != null){

			final String currentsEnabledKey = currentsEnabledPref.getKey();
				
			CLogger.info(TAG,getClassname() + prefix + "adding listener for: " + currentsEnabledKey);
			
		 	currentsEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

		    	/**
		    	 * Save the new value and rebuild the wave polar preferences.
		    	 */
		 		@Override
		    	public boolean onPreferenceChange(final Preference preference, final Object newValue){
		    		PWXCheckBoxPreference checkbox = (PWXCheckBoxPreference) preference; 
		    		final String LOG_PREFIX = prefix + " {onPreferenceChange} ";
		        	CLogger.log(TAG, Log.DEBUG,LOG_PREFIX + checkbox.isChecked() +
		    				"changed to: " + newValue);
		
		    		boolean isOn;
		    		// Any value that is not a Boolean, including null, is saved as false.
		    		if (newValue instanceof Boolean){
		    			isOn = (Boolean) newValue;
		    		}
		    		else{
		    			isOn = false;
		    		}
		    		
		    		// The save comes before the posted rebuild because addWavePolarPrefs reads the
		    		// enabled flag from SettingsManager, not from the checkbox.
		    		SettingsManager.addSettingNatively(currentsEnabledKey, isOn,prefix);
		    		
		    		handler.postDelayed(new Runnable(){
		    			public void run(){
		    				// Only the wave polar section is rebuilt here; the boat type sections
		    				// and their values stay as they are.
		    				addWavePolarPrefs();
		    			}
		    		}, 0);
		    		
		        	return(true);
		    	}
	    	
	    	});
		 	
		}
		else{
			CLogger.warn(TAG,getClassname() + " Failed to find currents-enabled checkbox pref!");
		}
		
		// Set even when the boat type or checkbox preference was not found, but never when
		// settings or the handler were null, since both of those return early.
		listenersAdded = true;
	}


	/**
	 * Adds the dynamic preferences and, if that worked, their listeners. Synchronized on LOCK.
	 */
	@Override
	protected void onRebuildPreferences(){
		// LOCK is static, so builds are serialized across every instance of this fragment, not
		// just this one.
		synchronized(LOCK){

				// Listeners are attached only after a complete build. A failed build leaves every
				// preference without a change listener.
				if (addDynamicPreferences()){
					setListenersAdded();
				}
				else{
					CLogger.log(TAG,Log.ERROR,"buildDynamicPrefsForFragment -- " +
							"problem adding prefs (no listeners added either)");
				}
		}
	}
			
	// /////////////////////////////////////////////////////////////////////
	// Helpers
	// /////////////////////////////////////////////////////////////////////

	/**
	 * Provides the boat type preference, or null if it could not be found.
	 *
	 * @return the boat type preference, or null if it could not be found.
	 */
	public PWXListPreference getBoatTypePref(){
		return(findListPreference(PrefKeys.boatTypeKey()));
	}
	
	public PWXListPreference getPredefinedBoatPolarPref(){
		return (findListPreference(PrefKeys.getPredefinedBoatPolar()));
	}
	
	@Override
	public String getClassname(){
		return TAG;
	}

	/**
	 * Provides the preference key for this fragment.
	 *
	 * @return the preference key for this fragment.
	 */
	@Override
	protected String getPrefXmlFile(){

		// This key names the preferences for this fragment and is returned by getPrefXmlFile.
		return "boatpolar_prefs";
	}
	
	/**
	 * Remove the OnPreferenceChangeListener's.
	 */
	@Override
	protected void removePreferenceListeners(){
		final String LOG_PREFIX = TAG + ".removePreferenceListeners -- ";
		
		try{
			// Clears the listeners on the two preferences that setListenersAdded set them on.
			resetPreference(getBoatTypePref());
			resetPreference(getWavePolarCheckbox());
			listenersAdded = false;
		}
		catch(Exception ex){
			CLogger.logWithPriority(TAG, Log.ERROR,LOG_PREFIX + "problem removing listeners: ",ex);
		}
		finally{
			// The finally block makes sure clearListenersAdded and the base class cleanup always
			// run, even when clearing a listener throws. listenersAdded is reset only when both
			// clears succeed.
			clearListenersAdded();
			super.removePreferenceListeners();
		}
	}
}
