/*
 * Builds the avoid-roll preference screen and sends edits of its numeric limit to SettingsManager.
 * onRebuildPreferences runs under a class-wide lock. First addDynamicPreferences checks that the
 * avoid-roll category exists. Then updateAvoidRollPreferences requires the enable checkbox and the
 * numeric preference and sets the number up as a one-decimal value. Only if that succeeds does
 * setListenersAdded attach the change listener, and removePreferenceListeners later resets the
 * numeric preference and clears the listener state.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;

/**
 * Avoid Roll Preference options
 */

public class AvoidRollOptionsFragment extends PWPreferenceFragmentBase {
	public static final String TAG = AvoidRollOptionsFragment.class.getSimpleName();

	/**
	 * Static, so all instances of this fragment share it and no two rebuilds overlap.
	 */
	private static final Object lock = new Object();

	// set once the change listener has been attached
	private boolean listenersAttached = false;

	@Override
	public String getClassname() {
		return TAG;
	}

	/**
	 * Both lookups go by PrefKeys keys; callers treat a null result as not found.
	 */
	private PWXEditNumberPreference getAvoidRollNumberPreference() {
		return findNumberPreference(PrefKeys.getAvoidRollComfortMaxRoll());
	}

	private PWXCheckBoxPreference getAvoidRollCheckBoxPreference() {
		return findCheckBoxPreference(PrefKeys.getAvoidRollComfortMaxRollEnabled());
	}

	/**
	 * A host of another type makes the cast throw, which is logged and returned as null; a null
	 * host also yields null.
	 */
	private AvoidRollOptionsSettings getAvoidRollSettings() {
		AvoidRollOptionsSettings activity = null;
		try {
			activity = (AvoidRollOptionsSettings) getSettingsActivity();
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "getPreferencesSettings -- " + "problem: ", ex);
		}
		return activity;
	}

	@Override
	protected void setListenersAdded() {
		final String TAGM = TAG + ".addPreferenceListeners -- ";

		// Base bookkeeping runs before the early returns below, so it happens even when this
		// method gives up.
		super.setListenersAdded();

		AvoidRollOptionsSettings activity = getAvoidRollSettings();
		if (activity == null) {
			CLogger.log(TAG, Log.ERROR, TAGM + "activity was null! EXITING");
			return;
		}

		if (getHandler() == null) {
			CLogger.debugTagged(TAG, getClassname() + TAGM + "handler was null!");
			return;
		}

		ClientSettingsManager prefsMgr = ClientSettingsManager.getInstance();

		PWXEditNumberPreference avoidRollPrefCheckBox = getAvoidRollNumberPreference();
		if (avoidRollPrefCheckBox != null) {
			final String key = avoidRollPrefCheckBox.getKey();
			CLogger.debugTagged(TAG, getClassname() + TAGM + "adding listener for: " + key);

			// Setting a listener replaces any earlier one, so rebuilds do not stack them;
			// returning true lets the preference keep the value after it goes to SettingsManager
			// under the same key.
			avoidRollPrefCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String TAG_PCL = TAGM + " {onPreferenceChange} ";

					CLogger.log(TAG, android.util.Log.DEBUG, TAG_PCL + key + "changed to: " + newValue);

					// tell SettingsManager ...
					SettingsManager.addSettingNatively(key, newValue, TAGM);

					return true;
				}
			});
		} else {
			CLogger.warn(TAG, getClassname() + " Failed to preference!");
		}

		// Reached whenever activity and handler exist, even if the numeric preference was not
		// found.
		listenersAttached = true;
	}

	private String getPreferenceTitle(final Preference p) {
		if (p == null) {
			return null;
		}
		final CharSequence charSeq = p.getTitle();
		if (charSeq == null) {
			return null;
		}
		return charSeq.toString();
	}

	/**
	 * Returns true only when category, checkbox and numeric preference are all found and
	 * configured without an exception.
	 */
	private boolean updateAvoidRollPreferences() {

		Resources res = getResources();

		boolean bRet = false;

		getSettingsActivity();
		PreferenceCategory mainPrefCategory = getPrefCategory();
		if (mainPrefCategory == null) {
			CLogger.log(TAG, Log.ERROR, "updateAvoidRollPreferences -- " + "Unable to find the motoring category!");
			return bRet;
		}

		ClientSettingsManager prefsMgr = ClientSettingsManager.getInstance();

		try {
			String categoryKey = mainPrefCategory.getKey();
			String strDialogListPickerTitle = res.getString(R.string.general_dialog_list__title);

			// Max Roll
			PWXCheckBoxPreference maxRollCheckBoxPref = getAvoidRollCheckBoxPreference();
			// The checkbox is required for the screen to build, though only its key is read below.
			if (maxRollCheckBoxPref == null) {
				CLogger.log(TAG, Log.ERROR, "updateAvoidRollPreferences -- " + "failed to find pref: " + null);
				return bRet;
			}

			String title = getPreferenceTitle(maxRollCheckBoxPref);
			String key = maxRollCheckBoxPref.getKey();

			boolean check = SettingsManager.getSettingAsBooleanWithConversion(key, true);

			PWXEditNumberPreference avoidRollPrefEditNumberPref = getAvoidRollNumberPreference();
			if (avoidRollPrefEditNumberPref == null) {
				CLogger.log(TAG, Log.ERROR, "updateAvoidRollPreferences -- " + "failed to find pref: " + key);
				return bRet;
			}

			String titleEditText = getPreferenceTitle(avoidRollPrefEditNumberPref);

			// 4.0 is the fallback passed for the numeric key.
			Double val = SettingsManager.getSettingAsDoubleWithConversion(avoidRollPrefEditNumberPref.getKey(), 4.0);
			boolean bDouble = (val.toString().contains(".") ? true : false);

			// Format and range are set before restoreValue, so the restored value uses a decimal
			// type with one place.
			avoidRollPrefEditNumberPref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);

			avoidRollPrefEditNumberPref.setDecimalPlaces(1);

			avoidRollPrefEditNumberPref.setMinMax(0.0, true, 0.0, false);

			avoidRollPrefEditNumberPref.restoreValue();

			bRet = true;

		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "updateAvoidRollPreferences -- " + "problem: ", ex);
		} finally {
			// Also runs for the early returns inside try, so those paths log "failed!" too.
			if (!bRet) {
				CLogger.log(TAG, Log.ERROR, "updateAvoidRollPreferences -- " + "failed!");
			} else {
				CLogger.debugTagged(TAG, "updateAvoidRollPreferences -- " + "complete");
			}
		}

		return bRet;
	}

	private PreferenceCategory getPrefCategory() {
		final String key = PrefKeys.getChildPaneAvoidRollCategory();

		// A preference under this key that is not a PreferenceCategory makes the cast throw.
		PreferenceCategory category = (PreferenceCategory) findPreference(key);

		if (category == null) {
			CLogger.debugTagged(TAG, "Category missing -- " + "key: " + key + " ... EXITING!");
		} else {
			CLogger.debugTagged(TAG, "Found category -- title: " + category.getTitle() + " ; key: " + key);
		}

		return category;
	}

	private boolean addDynamicPreferences() {

		boolean bRet = false;

		final String TAGM = "addDynamicPreferences -- ";

		PreferenceCategory category = getPrefCategory();
		if (category == null) {
			CLogger.log(TAG, Log.ERROR, TAGM + "Unable to find the first pref category!");
			return bRet;
		}

		try {
			// Exceptions from the update become false rather than propagating.
			bRet = updateAvoidRollPreferences();
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, TAGM + "problem: ", ex);
			bRet = false;
			return bRet;
		}

		if (!bRet) {
			CLogger.log(TAG, Log.ERROR, TAGM + "problem adding preferences");
		}

		CLogger.debugTagged(TAG, TAGM + "complete");

		return bRet;
	}

	@Override
	protected void onRebuildPreferences() {
		final String TAGM = "buildDynamicPrefsForFragment -- ";

		synchronized (lock) {
			// Listeners are attached only after a successful build; a failed one leaves none.
			if (addDynamicPreferences()) {
				setListenersAdded();
			} else {
				CLogger.log(TAG, Log.ERROR, TAGM + "problem adding prefs (no listeners added either)");
			}
		}
	}

	@Override
	protected void removePreferenceListeners() {
		final String TAGM = TAG + ".removePreferenceListeners -- ";

		try {

			resetPreference(getAvoidRollNumberPreference());

			listenersAttached = false;
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, TAGM + "problem removing listeners: ", ex);
		} finally {
			// Base cleanup runs even when the reset throws.
			clearListenersAdded();

			super.removePreferenceListeners();
		}
	}

	@Override
	protected String getPrefXmlFile() {
		// Preference XML name for this screen, returned to the base class.
		return "avoidroll_prefs";
	}
}
