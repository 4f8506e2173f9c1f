/*
 * Builds the boat-type settings screen dynamically from code rather than from fixed preference
 * XML. A list preference picks the boat type. buildBody reads its value and adds one matching
 * section: a predefined-polar list, power speeds, sail speeds, or an advanced note. It then always
 * adds the polar speed adjustment field and the wave polar check box. The static key list decides
 * which keys isKeyAllowed accepts, and getDirtyList hands that same list out. createPrefFragment
 * shows the fragment tagged with BoatTypeFragment.TAG, and tracked preference changes call
 * refreshFragment.
 */
package com.evledor.mobile.android.pref.gui;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.BoatPolars;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all settings sub-children for Boat Type
 */
public class BoatTypeSettings extends SettingsCommon {

	// ====== STATIC MEMBERS ==================================================


	public static final String KEY_BOATTYPE			= "route_prefs";

	/**
	 * Log tag passed to every CLogger call in this class.
	 */
	private static final String TAG = "BoatTypeSetn";


	/**
	 * One list shared by all instances; getDirtyList returns this same object, so any change a
	 * caller makes to it also changes what isKeyAllowed accepts.
	 */
	private static ArrayList<String> internalKeys;

	static {
		// Runs once when the class is initialized and fills the shared key list before any
		// instance can query it.
		if (internalKeys == null) {
			internalKeys = new ArrayList<String>();

			// The only entry given as a literal rather than taken from PrefKeys.
			internalKeys.add("Internal_ChildpanePrefChangeList");
			internalKeys.add(PrefKeys.boatTypeKey());

			internalKeys.add(PrefKeys.getPredefinedBoatPolar());

			internalKeys.add(PrefKeys.powerUpwindKey());
			internalKeys.add(PrefKeys.powerReachingKey());
			internalKeys.add(PrefKeys.powerDownwindKey());

			internalKeys.add(PrefKeys.getSailMax15KnotsUpwind());
			internalKeys.add(PrefKeys.getSailMax15KnotsReaching());
			internalKeys.add(PrefKeys.getSailMax15KnotsDownwind());

			internalKeys.add(PrefKeys.getPolarSpeedAdjustmentKey());


			internalKeys.add(PrefKeys.getEnableWavePolar());
		}
	} // static constructor


	// ====== PUBLIC STATIC METHODS ===========================================

	public static ArrayList<String> getDirtyList() {
		// Never returns null: it creates an empty list if none exists and otherwise returns the
		// live shared list.
		if (internalKeys == null) {
			internalKeys = new ArrayList<String>();
		}
		return internalKeys;
	} // getDirtyList()



	// ====== PRIVATE METHODS =================================================

	/**
	 * Individually build the boat type preference (so that we can adjust the
	 * boat type prefs that should be in the master list)
	 */
	private void buildBoatTypePrefs(PreferenceScreen ps)  {

		// The whole screen is emptied first, so the category and list lookups below find nothing
		// and every section is created fresh on each pass.
		ps.removeAll();

		Resources r = this.getResources();

		PreferenceCategory pc = null;
		String id = PrefKeys.getBoatTypeCategoryKey();		// id is key for category in XML
		pc = findBoatTypeCategory(ps);
		if (pc == null) {
			pc = SettingsCommon.addCategory(this, ps, id,
					r.getString(R.string.childpane_boattype_category__label),
					r.getString(R.string.childpane_boattype_category__summary), null);
		}
		// Clears the category's children so a rebuild does not stack duplicate list preferences.
		pc.removeAll();

		String key, label, listTitle;
		PWListPreference ppl;

		String payload = null;

		key = PrefKeys.boatTypeKey();
		label = r.getString(R.string.routing_boattype__label);
		listTitle = r.getString(R.string.general_dialog_list__title);

		ppl = findBoatTypePreference(ps);
		if (ppl == null) {
			// The list uses string-array resources, the labels for display and the values for
			// storage, so the stored value is compared against the *_value resource strings in
			// buildBody.
			ppl = SettingsCommon.addListPreference(this, pc, key, label, listTitle, payload);
			ppl.setEntries(R.array.routing_boattype__labels);
			ppl.setEntryValues(R.array.routing_boattype__values);
			ppl.restoreInitialValue(true, null);
		}
	} // buildBoatTypePrefs()


	/**
	 * Build the preferences for this horizontal preference.
	 */
	private void buildBody(PreferenceScreen ps) {

		// Must run before reading the value, because the branch below depends on the list
		// preference this call creates.
		buildBoatTypePrefs(ps);		// always make sure the boat type pref is up-to-date

		ListPreference lp = findBoatTypePreference(ps);
		if (lp != null) {

			String value = lp.getValue();

			String m = "boatType value: " + value;

			String predefinedValue = getResources().getString(R.string.routing_boattype_predefined__value);
			String powerValue = getResources().getString(R.string.routing_boattype_power__value);
			String sailValue = getResources().getString(R.string.routing_boattype_sail__value);
			String advancedValue = getResources().getString(R.string.routing_boattype_advanced__value);


			// Exactly one section is built. For example, a stored value equal to
			// R.string.routing_boattype_sail__value leads to buildSailPrefs. A null or unknown
			// value matches no branch and only logs an error.
			if ((predefinedValue != null) && predefinedValue.equals(value)) {
				buildPredefinedPrefs(ps);
			}
			else if ((powerValue != null) && powerValue.equals(value)) {
				buildPowerPrefs(ps);
			}
			else if ((sailValue != null) && sailValue.equals(value)) {
				buildSailPrefs(ps);
			}
			else if ((advancedValue != null) && advancedValue.equals(value)) {
				buildAdvancedPrefs(ps);
			}
			else {
				CLogger.error(TAG, "buildBody -- unable to figure out what body to build!");
			}
		}
		// These two sections are built for every boat type, and also when the boat type list was
		// not found.
		buildPolarSpeedAdjustmentPrefs(ps);
		buildWavePolarPrefs(ps);

	} // buildBody()


	/**
	 * Adds a whole-number field under its own category. Its text is the stored setting, or 100
	 * when reading fails.
	 */
	private void buildPolarSpeedAdjustmentPrefs(PreferenceScreen ps) {

		String m = "buildPolarSpeedAdjustmentPrefs -- " + "starting...";

		Resources r = this.getResources();

		PreferenceCategory pc = null;
		String id = PrefKeys.getPolarSpeedAdjustmentCategory();		// id is key for category in XML
		pc = findPolarSpeedAdjustmentCategory(ps);
		if (pc == null) {
			pc = SettingsCommon.addCategory(this, ps, id,
					r.getString(R.string.routing_polarspeedadjustment_category__label),
					r.getString(R.string.routing_polarspeedadjustment_category__summary), null);
		}
		pc.removeAll();

		String key, label, msg, defValStr;
		key = PrefKeys.getPolarSpeedAdjustmentKey();

		label = r.getString(R.string.routing_polarspeedadjustment__label);
		msg = r.getString(R.string.routing_polarspeedadjustment_dialog__message);
		defValStr = "100.0";


		PWEditNumberPreference p = SettingsCommon.addNumericPreference(this, pc, key, label,
				msg, defValStr, null);

		// Restricts entry to whole numbers, which matches the long read back below.
		p.setInputMode(PWEditNumberPreference.InputMode.WHOLE);
		long lDef = 100; // 100%
		try {
			// The 100 passed in is the fallback for the conversion helper. If the helper throws,
			// lDef keeps 100 and the error is logged.
			long l = SettingsManager.getSettingAsLongWithConversion(key, lDef);
			lDef = l;
		}
		catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "buildPolarSpeedAdjustmentPrefs -- problem reading from key: " + key, e);
		}
		// Overrides the field's text with the stored value, so the "100.0" default string only
		// matters when nothing else is set.
		p.setText(String.valueOf(lDef));


		m = "buildPolarSpeedAdjustmentPrefs -- " + "complete";

	} // buildPolarSpeedAdjustmentPrefs()


	/**
	 * Needs the boat type category to exist and returns early with an error if it is missing. It
	 * builds two categories: a note and three speeds (defaults 15, 18, 18) in the first, and the
	 * no-wind speed (default 25) in the second. All four numeric fields share one dialog message.
	 */
	private void buildPowerPrefs(PreferenceScreen ps) {

		PreferenceCategory pcParent = findBoatTypeCategory(ps);
		if (pcParent == null) {
			CLogger.error(TAG, "Unable to build the power prefs dynamically");
			return;
		}

		Resources r = this.getResources();

		PreferenceCategory pc1 = findPowerCategory(ps);

		if (pc1 == null) {
			pc1 = SettingsCommon.addCategory(this, ps, PrefKeys.power1CategoryKey(),
					r.getString(R.string.routing_power1_category__label),
					r.getString(R.string.routing_power1_category__summary), null);
		}
		// Emptying the category before adding makes repeated builds idempotent.
		pc1.removeAll();

		String p1text = r.getString(R.string.routing_maxspeednote__label);

		SettingsCommon.addNotePreference(this, pc1, null, p1text, null);

		String key, label, msg, defValStr;
		msg = r.getString(R.string.routing_powerandsail_dialog__message);

		key = PrefKeys.powerUpwindKey();
		label = r.getString(R.string.routing_powermax15knotsupwind__label);
		defValStr = "15";

		SettingsCommon.addNumericPreference(this, pc1, key, label, msg, defValStr, null);

		key = PrefKeys.powerReachingKey();
		label = r.getString(R.string.routing_powermax15knotsreaching__label);
		defValStr = "18";

		SettingsCommon.addNumericPreference(this, pc1, key, label, msg, defValStr, null);

		key = PrefKeys.powerDownwindKey();
		label = r.getString(R.string.routing_powermax15knotsdownwind__label);
		defValStr = "18";

		SettingsCommon.addNumericPreference(this, pc1, key, label, msg, defValStr, null);

		// now deal with the second preference category for power
		//
		PreferenceCategory pc2 = findPower2Category(ps);

		if (pc2 == null) {
			pc2 = SettingsCommon.addCategory(this, ps, PrefKeys.power2CategoryKey(),
					r.getString(R.string.routing_power2_category__label),
					r.getString(R.string.routing_power2_category__summary), null);
		}
		// Same clearing as the first category, so the single no-wind field is never added twice.
		pc2.removeAll();

		key = PrefKeys.powerNoWindKey();
		label = r.getString(R.string.routing_powermaxnowind__label);
		defValStr = "25";

		SettingsCommon.addNumericPreference(this, pc2, key, label, msg, defValStr, null);

	} // buildPowerPrefs()


	/**
	 * Unlike the power and sail builders, this adds the list straight into the boat type category
	 * instead of a category of its own.
	 */
	private void buildPredefinedPrefs(PreferenceScreen ps) {

		PreferenceCategory pcParent = findBoatTypeCategory(ps);
		if (pcParent == null) {
			CLogger.error(TAG, "Unable to build the power prefs dynamically");
			return;
		}

		Resources r = this.getResources();

		String key, label, listTitle;
		PWListPreference ppl;

		String payload = null;

		key = PrefKeys.getPredefinedBoatPolar();
		label = r.getString(R.string.routing_predefinedboatpolar__label);
		listTitle = r.getString(R.string.general_dialog_list__title);

		ppl = SettingsCommon.addListPreference(this, pcParent, key, label, listTitle, payload);
		if (ppl == null) {
			return;
		}

		// now see if the list should be enabled or disabled
		//
		try {
			// Expects a JSON object holding parallel "entries" and "labels" arrays. A null or
			// empty object disables the list instead of leaving it with no choices.
			JSONObject jo = BoatPolars.makeEntriesAndLabels();

			if ((jo == null) || (jo.length() <= 0)) {
				ppl.setEnabled(false);
				return;
			}

			// otherwise, everything should be fine, place the labels/values in the list
			//
			JSONArray joEntries = jo.getJSONArray("entries");
			// org.json getJSONArray throws JSONException when a key is missing or not an array.
			// That lands in the catch below, which leaves the list added but with no entries.
			JSONArray joLabels = jo.getJSONArray("labels");

			if ((joEntries == null) || (joLabels == null)) {
				return;
			}

			String[] entries =  JSONUtils.toStringArray(joEntries);
			String[] labels =  JSONUtils.toStringArray(joLabels);

			// Labels are shown and entries are stored, paired by index: labels[i] is the display
			// text for entries[i].
			ppl.setEntries(labels);
			ppl.setEntryValues(entries);
			ppl.restoreInitialValue(true, null);
		}
		catch (JSONException e) {
			return;
		}
	} // buildPredefinedPrefs()


	/**
	 * Build the preferences for the wave polar.
	 */
	private void buildWavePolarPrefs(PreferenceScreen ps) {
		// Adds one check box in its own category. Its initial state comes from the stored setting,
		// and it stays unchecked if reading throws.
		Resources r = this.getResources();

		PreferenceCategory pc = null;

		// build the preference category for wave polars
		//
		String id = PrefKeys.getWavePolarCategory();
		pc = findWavePolarCategory(ps);
		if (pc == null) {
			pc = SettingsCommon.addCategory(this, ps, id,
					r.getString(R.string.routing_wavepolar_category__label),
					r.getString(R.string.routing_wavepolar_category__summary), null);
		}
		pc.removeAll();

		// build the check box for wave polars
		//
		String key, label;
		boolean isChecked = false;

		key = PrefKeys.getEnableWavePolar();
		label = r.getString(R.string.routing_enablewavepolar__label);

		try {
			isChecked = SettingsManager.getSettingAsBooleanWithConversion(key);
		}
		catch (Exception e) {
			CLogger.log(TAG, Log.ERROR, "buildWavePolarPrefs -- unable to get value for: " + key);
		}

		String m = "buildWavePolarPrefs -- enable wavePolars? " + isChecked;

		SettingsCommon.addCheckBoxPreference(this, pc, key, label, isChecked, null);

	} // buildWavePolarPrefs()


	/**
	 * Returns the boat type category, or null when the screen does not contain it. The build
	 * methods use a null result to decide whether to create the category or to abort.
	 */
	private PreferenceCategory findBoatTypeCategory(PreferenceScreen ps) {

		String id = PrefKeys.getBoatTypeCategoryKey();		// id is key for category in XML
		PreferenceCategory pc = (PreferenceCategory) ps.findPreference(id);
		if (pc == null) {
			String m = "Didn't find the expected Category: " + id + " ... exiting!";
			return null;
		}

		String m = "Found category -- title: " + pc.getTitle() + " ; key: " + id;

		return pc;
	} // findBoatTypeCategory()

	/**
	 * Same lookup pattern as findBoatTypeCategory, keyed by the polar speed adjustment category.
	 */
	private PreferenceCategory findPolarSpeedAdjustmentCategory(PreferenceScreen ps) {

		String id = PrefKeys.getPolarSpeedAdjustmentCategory();		// id is key for category in XML
		PreferenceCategory pc = (PreferenceCategory) ps.findPreference(id);
		if (pc == null) {
			String m = "Didn't find the expected Category: " + id + " ... exiting!";
			return null;
		}

		String m = "Found category -- title: " + pc.getTitle() + " ; key: " + id;

		return pc;
	} // findPolarSpeedAdjustmentCategory()


	/**
	 * Lookup for the first power category; buildPowerPrefs creates it under the same key when this
	 * returns null.
	 */
	private PreferenceCategory findPowerCategory(PreferenceScreen ps) {

		String id = PrefKeys.power1CategoryKey();		// id is key for category in XML
		PreferenceCategory pc = (PreferenceCategory) ps.findPreference(id);
		if (pc == null) {
			String m = "Didn't find the expected Category: " + id + " ... exiting!";
			return null;
		}

		String m = "Found category -- title: " + pc.getTitle() + " ; key: " + id;

		return pc;
	} // findPowerCategory()


	/**
	 * Lookup for the second power category, which holds the no-wind speed.
	 */
	private PreferenceCategory findPower2Category(PreferenceScreen ps) {

		String id = PrefKeys.power2CategoryKey();		// id is key for category in XML
		PreferenceCategory pc = (PreferenceCategory) ps.findPreference(id);
		if (pc == null) {
			String m = "Didn't find the expected Category: " + id + " ... exiting!";
			return null;
		}

		String m = "Found category -- title: " + pc.getTitle() + " ; key: " + id;

		return pc;
	} // findPower2Category()


	/**
	 * Accessor
	 */
	public static PWListPreference findBoatTypePreference(PreferenceScreen ps) {

		// findPreference returns null when the key is absent. The cast throws ClassCastException
		// if a preference of another type uses this key.
		return (PWListPreference) ps.findPreference(PrefKeys.boatTypeKey());
	} // findBoatTypePreference()


	public static PWEditNumberPreference findPolarSpeedAdjustmentPreference(PreferenceScreen ps) {

		// Same pattern for the polar speed adjustment field, which buildPolarSpeedAdjustmentPrefs
		// adds as a PWEditNumberPreference.
		return (PWEditNumberPreference) ps.findPreference(PrefKeys.getPolarSpeedAdjustmentKey());
	} // findPolarSpeedAdjustmentPreference()


	private PreferenceCategory findSailCategory(PreferenceScreen ps) {

		// Uses the same key that buildSailPrefs passes to addCategory, so the lookup and creation
		// stay in step.
		String id = PrefKeys.getRoutingAdvancedCategory();		// id is key for category in XML
		PreferenceCategory pc = (PreferenceCategory) ps.findPreference(id);
		if (pc == null) {
			String m = "Didn't find the expected Category: " + id + " ... exiting!";
			return null;
		}

		String m = "Found category -- title: " + pc.getTitle() + " ; key: " + id;

		return pc;
	} // findSailCategory()


	private PreferenceCategory findWavePolarCategory(PreferenceScreen ps) {

		// Returns null when the wave polar category is absent, which makes buildWavePolarPrefs
		// create it.
		String id = PrefKeys.getWavePolarCategory();		// id is key for category in XML - see findBoatTypeCategory()
		PreferenceCategory pc = (PreferenceCategory) ps.findPreference(id);
		if (pc == null) {
			String m = "Didn't find the expected Category: " + id + " ... exiting!";
			return null;
		}

		String m = "Found category -- title: " + pc.getTitle() + " ; key: " + id;

		return pc;
	} // findWavePolarCategory()


	// ====== PROTECTED METHODS ===============================================

	public String isBundleRequired() {
		// Also serves as the fragment tag in createPrefFragment, so a later call can find the
		// fragment committed earlier.
		return BoatTypeFragment.TAG;
	} // isBundleRequired()


	@Override
	protected void buildStaticPrefs(PreferenceScreen ps) {
		// Only logs, because performSetup puts this screen in DYNAMIC mode and all content comes
		// from buildDynamicPrefs.
		CLogger.log(TAG, Log.ERROR, "addPreferenceListenersForActivity() -- shouldn't be here!");
	}

	@Override
	protected void buildDynamicPrefs(PreferenceScreen ps) {

		String m = getLogTag() + ".buildDynamicPrefsForActivity ... trying to do stuff";

		// A null screen builds nothing.
		if (ps != null) {
			buildBody(ps);
		}
	}

	@Override
	protected boolean isKeyAllowed(String key) {
		// A key is allowed only if it appears in the shared static list. Any other key is
		// rejected, and a null list rejects everything.
		return (internalKeys != null) && internalKeys.contains(key);
	}


	@Override
	protected boolean isValidPrefFragment(String fragmentName) {
		// Exact match on the fully qualified class name; any other fragment name is refused.
		return BoatTypeFragment.class.getName().equals(fragmentName);
	}


	@Override
	protected void createPrefFragment()  {

		String tag = isBundleRequired();

		FragmentManager fm = this.getFragmentManager();
		PWPreferenceFragment frag = null;

		String m = getLogTag() + " -- getPWPrefFragment: we want a fragment with tag: " + tag;

		// first, try to locate an existing instance, if one exists
		//
		frag = (PWPreferenceFragment) fm.findFragmentByTag(tag);
		if (frag == null) {
			m = getLogTag() + " -- getPWPrefFragment: creating new fragment";

			// otherwise, create a new instance of the pref Fragment
			//
			frag = getActionBarTitle();
		}
		else if (frag != null) {
			m = getLogTag() + " -- getPWPrefFragment: fragment already existed";
		}

		if (frag != null) {
			// Replaces whatever is in the activity's content view and registers the fragment under
			// the tag that the lookup above searches for.
			this.getFragmentManager().beginTransaction().replace(android.R.id.content, frag, tag).commit();
		}
		else {
			// Reached only when no fragment could be found or made; it logs the error, and the
			// content view is left unchanged.
			m = getLogTag() + " -- getPWPrefFragment: unable to create/find fragment with tag: " + tag;
			CLogger.error(TAG, m);
		}
	}

	@Override
	protected String getPrefsTitle() {
		return getString(R.string.pref_boattype_title);
	}

	@Override
	protected String getPrefsSubtitle() {
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Changes to keys this screen does not track are ignored. Tracked changes go to the base
		// handler first and then refresh the fragment.
		if (shouldTrackKey(key)) {

			super.onSharedPreferenceChanged(prefs, key);

			String m = "pref changed ; key: " + key;

			refreshFragment();
		}
		else {
			String m = "IGNORING pref change ; key: " + key;
		}
	}

	@Override
	protected void performSetup() {

		// Marks the bundle as optional before the base setup runs. After that the screen is
		// switched to dynamic building and dirty tracking is turned off.
		setBundleOptional();
		super.performSetup();

		onBeforeSetup(true);

		this.setPrefMode(PrefMode.DYNAMIC);

		setSkipDirtyTracking(true);

	} // performSetup()


	/**
	 * Creates a new instance of the boat type preference fragment
	 */
	protected PWPreferenceFragment getActionBarTitle() {
		// The result may be null; createPrefFragment checks for that and logs instead of
		// committing.
		return BoatTypeFragment.findPrefScreen();
	} // getActionBarTitle()


	/**
	 * Needs the boat type category to exist. It builds a separate advanced category holding only a
	 * note.
	 */
	private void buildAdvancedPrefs(PreferenceScreen ps) {

		PreferenceCategory pcParent = findBoatTypeCategory(ps);
		if (pcParent == null) {
			CLogger.error(TAG, "Unable to build the advanced prefs dynamically");
			return;
		}

		Resources r = this.getResources();

		PreferenceCategory pc1 = findAdvancedCategory(ps);

		if (pc1 == null) {
			pc1 = SettingsCommon.addCategory(this, ps, PrefKeys.getAdvancedCategory(),
					r.getString(R.string.routing_advanced_category__label),
					r.getString(R.string.routing_advanced_category__summary), null);
		}
		// Clearing keeps a rebuilt note from appearing twice.
		pc1.removeAll();

		String p1text = r.getString(R.string.routing_advanced_websitenote__label);

		SettingsCommon.addNotePreference(this, pc1, null, p1text, null);

	} // buildAdvancedPrefs()


	/**
	 * Lookup for the advanced category, which buildAdvancedPrefs creates under the same key when
	 * this returns null.
	 */
	private PreferenceCategory findAdvancedCategory(PreferenceScreen ps) {

		String id = PrefKeys.getAdvancedCategory();		// id is key for category in XML
		PreferenceCategory pc = (PreferenceCategory) ps.findPreference(id);
		if (pc == null) {
			String m = "Didn't find the expected Category: " + id + " ... exiting!";
			return null;
		}

		String m = "Found category -- title: " + pc.getTitle() + " ; key: " + id;

		return pc;
	} // findAdvancedCategory()


	/**
	 * Mirrors buildPowerPrefs with a single category: a note plus upwind, reaching and downwind
	 * speeds, defaulting to 15, 15 and 18.
	 */
	private void buildSailPrefs(PreferenceScreen ps) {

		PreferenceCategory pcParent = findBoatTypeCategory(ps);
		if (pcParent == null) {
			CLogger.error(TAG, "Unable to build the power prefs dynamically");
			return;
		}

		Resources r = this.getResources();

		PreferenceCategory pc1 = findSailCategory(ps);

		if (pc1 == null) {
			pc1 = SettingsCommon.addCategory(this, ps, PrefKeys.getRoutingAdvancedCategory(),
					r.getString(R.string.routing_sail_category__label),
					r.getString(R.string.routing_sail_category__summary), null);
		}
		// Cleared before adding, like the other builders, so repeated builds do not duplicate the
		// note or fields.
		pc1.removeAll();

		String p1text = r.getString(R.string.routing_maxspeednote__label);

		SettingsCommon.addNotePreference(this, pc1, null, p1text, null);

		String key, label, msg, defValStr;
		msg = r.getString(R.string.routing_powerandsail_dialog__message);

		key = PrefKeys.getSailMax15KnotsUpwind();
		label = r.getString(R.string.routing_sailmax15knotsupwind__label);
		defValStr = "15";
		SettingsCommon.addNumericPreference(this, pc1, key, label, msg, defValStr, null);

		key = PrefKeys.getSailMax15KnotsReaching();
		label = r.getString(R.string.routing_sailmax15knotsreaching__label);
		defValStr = "15";
		SettingsCommon.addNumericPreference(this, pc1, key, label, msg, defValStr, null);

		key = PrefKeys.getSailMax15KnotsDownwind();
		label = r.getString(R.string.routing_sailmax15knotsdownwind__label);
		defValStr = "18";
		SettingsCommon.addNumericPreference(this, pc1, key, label, msg, defValStr, null);


	} // buildSailPrefs()


	@Override
	protected int getPrefsResourceId() {
		// Header XML that the base class loads for this screen.
		return R.xml.boattype_headers;
	}

	@Override
	public boolean onIsMultiPane() {
		// Always reports single-pane layout, whatever the device size.
		return false;
	}
} // end-of-class
