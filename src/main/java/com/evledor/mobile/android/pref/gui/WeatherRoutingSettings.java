/*
 * Builds the weather routing settings screen. A static key list answers isKeyAllowed, and changes
 * accepted by shouldTrackKey go to the base class and then refresh the fragment. Each dynamic
 * build clears the optimise-route category and re-adds the optimise-for list. Wind and swell limit
 * fields are added only when the stored choice is the comfort value. Two overridable flags then
 * decide which categories are removed. Change listeners are attached by WeatherRoutingFragment
 * rather than by this activity.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.widget.PWEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;

public class WeatherRoutingSettings extends SettingsCommon {
	// ---------------------------------------------------------------------------------------------

	public static final String KEY_WEATHER = "route_prefs";

	private static final String TAG = "RouteSetn";
	/**
	 * Static, filled once by the static initializer and shared by every instance.
	 */
	private static ArrayList<String> visibleKeys;

	// ---------------------------------------------------------------------------------------------
	static {
		if (visibleKeys == null) // first time
		{
			visibleKeys = new ArrayList<String>();

			// need this one to allow change notifiers to work....
			visibleKeys.add("Internal_ChildpanePrefChangeList");

			//	Options
			visibleKeys.add(PrefKeys.getOptimiseFor());
			visibleKeys.add(PrefKeys.getComfortWindLimitKey());
			visibleKeys.add(PrefKeys.getComfortSwellLimitKey());

			//	Boat type w/shared prefs
			visibleKeys.addAll(BoatTypeSettings.getDirtyList());
			// Boat type keys come from BoatTypeSettings, so changes to the shared boat settings
			// also pass isKeyAllowed.
			visibleKeys.addAll(BoatTypeSettings.getDirtyList());

			visibleKeys.add(PrefKeys.getRouteOptionsKey());
			visibleKeys.add(PrefKeys.getRouteExtrasKey());

		} // end if ... processing for first time

	} // end static init

	//-----------------------------------------------------------------------------------------------------

	private PreferenceCategory findForecastModelCategory(PreferenceScreen prefScreen) {

		String key = PrefKeys.getForecastModelCategory();
		PreferenceCategory ppc = (PreferenceCategory) prefScreen.findPreference(key);
		if (ppc == null) {
			String msg = "Didn't find the expected Category: " + ppc; //$NON-NLS-1$
		}
		return ppc;
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWListPreference findRouteOptimizePreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getOptimiseFor();
		return (PWListPreference) prefScreen.findPreference(key);
	}

	//---------------------------------------------------------------------------------------------
	// there is no sat com category yet
	private PreferenceCategory findSatComCategory(PreferenceScreen prefScreen) {
		// Always returns null, so on every build removeSatComPrefs logs its error and removes
		// nothing.
		return null;
	}

	//-----------------------------------------------------------------------------------------------------
	private PreferenceCategory findComfortCategory(PreferenceScreen prefScreen) {

		// Uses the optimise-route category key, the same key findRouteOptimizationCategory uses,
		// so the comfort prefs and the route optimization category are one group on screen.
		String key = PrefKeys.getOptimizeRouteCategory();
		PreferenceCategory ppc = (PreferenceCategory) prefScreen.findPreference(key);
		if (ppc == null) {
			String msg = "Didn't find the expected Category: " + key + " ... exiting!"; //$NON-NLS-1$ $NON-NLS-2$
		}
		return ppc;
	}

	//-----------------------------------------------------------------------------------------------------

	private PreferenceCategory findRouteOptimizationCategory(PreferenceScreen prefScreen) {

		String key = PrefKeys.getOptimizeRouteCategory();
		PreferenceCategory ppc = (PreferenceCategory) prefScreen.findPreference(key);
		if (ppc == null) {
			String msg = "Didn't find the expected Category: " + ppc; //$NON-NLS-1$
		}
		return ppc;
	}

	//-----------------------------------------------------------------------------------------------------
	private void removeForecastModelPrefs(PreferenceScreen prefScreen) {

		PreferenceCategory ppc = findForecastModelCategory(prefScreen);
		if (ppc == null) {
			CLogger.error(TAG, "Unable to find the forecast model prefs dynamically");
			return;
		}
		// Removes the whole category, children included, from the screen.
		prefScreen.removePreference(ppc);
	}

	//-----------------------------------------------------------------------------------------------------
	private void removeRouteOptimizationPrefs(PreferenceScreen prefScreen) {

		PreferenceCategory ppc = findRouteOptimizationCategory(prefScreen);
		if (ppc == null) {
			CLogger.error(TAG, "Unable to find the route optimzation prefs dynamically");
			return;
		}
		// This is the category buildComfortPrefs just filled, so removing it also drops the
		// optimise-for list and the comfort fields.
		prefScreen.removePreference(ppc);
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void addPreferenceListenersForActivity(PreferenceScreen prefScreen) {

		// Logged at error level, since listeners for this screen are added by
		// WeatherRoutingFragment.addPreferenceListeners instead.
		String logMsg = "addPreferenceListenersForActivity() -- shouldn't be here!";
		CLogger.log(TAG, Log.ERROR, logMsg);
	}

	//-----------------------------------------------------------------------------------------------------

	@Override
	protected void buildDynamicPrefs(PreferenceScreen prefScreen) {

		String logMsg;

		logMsg = getLogTag() + ".buildDynamicPrefsForActivity ... trying to do stuff";

		// A null screen skips the building and every removal.
		if (prefScreen != null) {
			// Comfort prefs are built first. With the default flags, the forecast model category
			// is then removed and the route optimization category is kept.
			buildComfortPrefs(prefScreen);

			// close everything up again ...

			removeSatComPrefs(prefScreen);

			if (getActionBarTitle()) {
				removeForecastModelPrefs(prefScreen);
			}

			if (isBundleRequired()) {
				removeRouteOptimizationPrefs(prefScreen);
			}

		} // end if

	}

	@Override
	protected boolean isKeyAllowed(String key) {
		// A null list or an unknown key gives false.
		if ((visibleKeys != null) && visibleKeys.contains(key)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isValidPrefFragment(String fragmentName) {
		boolean result;

		// Only WeatherRoutingFragment's fully qualified class name is valid.
		result = WeatherRoutingFragment.class.getName().equals(fragmentName);
		return result;
	}

	@Override
	protected String getPrefsTitle() {
		return getString(R.string.pref_route_title);
	}

	//------------------------------------------------------------------------
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String logMsg;

		// An untracked key is ignored entirely: neither the base handler nor the refresh runs.
		if (shouldTrackKey(key)) {
			super.onSharedPreferenceChanged(prefs, key);

			logMsg = "pref changed ; key: " + key;
			// The refresh runs only after the base class has handled the change.
			refreshFragment();

		} else {
			logMsg = "IGNORING pref change ; key: " + key;
		}

	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void performSetup() {
		super.performSetup();

		onBeforeSetup(true);

		// make sure dynamic prefs are shown
		setPrefMode(PrefMode.DYNAMIC);
	}

	//-----------------------------------------------------------------------------------------------------

	private void buildComfortPrefs(PreferenceScreen prefScreen) {

		String logMsg;

		// The comfort fields live in the optimise-route category; without it nothing is built.
		PreferenceCategory ppc = findComfortCategory(prefScreen);
		if (ppc == null) {
			logMsg = "Unable to build the comfort prefs dynamically";
			CLogger.error(TAG, logMsg);
			return;
		}

		//	Clear the category ...
		ppc.removeAll();
		Resources resources = getResources();

		// Added fresh after each clear, so the list is always the first child of the category.
		PWListPreference listPref = SettingsCommon.addListPreference(this, ppc, PrefKeys.getOptimiseFor(),
			resources.getString(R.string.routing_optimisefor__label),
			resources.getString(R.string.general_dialog_list__title), null);

		// If adding the list fails, the category stays empty after the clear.
		if (listPref == null) {
			return;
		}

		listPref.setEntries(R.array.routing_optimisefor__labels);
		listPref.setEntryValues(R.array.routing_optimisefor__values);

		// Forcing the initial value gives getValue a value to compare below.
		listPref.restoreInitialValue(true, null); // force value

		// If the stored choice equals routing_optimisefor_comfort__value, the wind limit field
		// (default 25, whole numbers), the swell limit field (default 3.0, decimals) and their
		// notes are added. Any other choice leaves only the list.
		if (listPref.getValue().equals(getResources().getString(R.string.routing_optimisefor_comfort__value))) {
			String labelText, labelKey, noteText, noteKey;

			// "comfort"
			// ------------------------------------------------------------------------------------

			labelText = resources.getString(R.string.routing_comfortwindlimit__label);
			labelKey = PrefKeys.getComfortWindLimitKey();
			noteText = resources.getString(R.string.routing_comfortwindlimit_note__label);

			// Looked up on the whole screen. After the clear above, a field that lived in this
			// category is gone and gets re-added, so an existing field is found only if it sits
			// outside the category.
			if ((PWEditNumberPreference) prefScreen.findPreference(labelKey) == null) {
				SettingsCommon.addNumericPreference(this, ppc, labelKey, labelText, noteText, "25", null)
					.setInputMode(PWEditNumberPreference.InputMode.WHOLE);
			}
			// The note has its own key, so it is checked separately from the numeric field.
			noteKey = PrefKeys.getComfortWindLimitNoteKey();
			if (prefScreen.findPreference(noteKey) == null) {
				SettingsCommon.addNotePreference(this, ppc, noteKey, noteText, null);
			}

			labelText = resources.getString(R.string.routing_comfortswelllimit__label);
			labelKey = PrefKeys.getComfortSwellLimitKey();
			noteText = resources.getString(R.string.routing_comfortswelllimit_note__label);

			// The swell limit accepts decimals, unlike the whole-number wind limit.
			if ((PWEditNumberPreference) prefScreen.findPreference(labelKey) == null) {
				SettingsCommon.addNumericPreference(this, ppc, labelKey, labelText, noteText, "3.0", null)
					.setInputMode(PWEditNumberPreference.InputMode.DECIMAL);
			} // end if ... didn't have the preference
			noteKey = PrefKeys.getComfortSwellLimitNoteKey();
			if (prefScreen.findPreference(noteKey) == null) {
				SettingsCommon.addNotePreference(this, ppc, noteKey, noteText, null);
			}

		} // end if ... got a comfort label

	} // end buildComfortPrefs

	//-----------------------------------------------------------------------------------------------------

	private void removeSatComPrefs(PreferenceScreen prefScreen) {

		PreferenceCategory ppc = findSatComCategory(prefScreen);
		if (ppc == null) {
			CLogger.error(TAG, "Unable to find the sat com prefs dynamically");
			return;
		}

		prefScreen.removePreference(ppc);
	}

	//---------------------------------------------------------------------------------------------
	// whether the route optimization category gets removed
	protected boolean isBundleRequired() {
		// False here, so the route optimization category stays; a subclass can override this to
		// remove it.
		return false;
	}

	//---------------------------------------------------------------------------------------------
	// whether the forecast model category gets removed
	protected boolean getActionBarTitle() {
		// True here, so every build removes the forecast model category unless a subclass
		// overrides this.
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	protected int getPrefsResourceId() {
		return R.xml.route_headers;
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	protected String getPrefsSubtitle() {
		return null;
	}

} // end class WeatherRoutingSettings
