package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

/**
 * Activity hosting AvoidRollOptionsFragment, which looks this class up by cast.
 */
public class AvoidRollOptionsSettings extends SettingsBase {
	public static final String TAG = AvoidRollOptionsSettings.class.getSimpleName();

	/**
	 * Simple utility routine to determine if we should filter out a preference
	 * key ...
	 * 
	 * @param key
	 * @return boolean true = don't process this key; otherwise false
	 */
	private boolean isIgnoredPreferenceKey(String key) {
		boolean bRet = false;

		// Android can pass a null key when preferences are cleared, so null is filtered too.
		if (key == null) {
			bRet = true;
		} else if (key.equals("Internal_RebuildPrefs")) {
			bRet = true;
		}

		return bRet;
	}

	@Override
	protected String getActionBarSubtitle() {
		return null;
	}

	@Override
	protected String resolveTitle() {
		return getString(R.string.pref_avoidroll_title);
	}

	@Override
	protected void runSetup() {
		// Marked unusable before the fragment is attached and before the base setup runs.
		setFragmentUsable(false); // flag pref fragment as *not* usable yet

		// Replaces any fragment already in the container. commit() runs the transaction later, not
		// at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new AvoidRollOptionsFragment()).commit();

		disableBundleCheck();

		CLogger.log(TAG, Log.ERROR, "setup -- " + "called setBundleArgsOptional...");

		super.runSetup();

		setContentMode(ContentMode.DYNAMIC); // handle dynamic preferences
												// ("fragment")

		setSkipReturn(true);

		clearChildpaneChanges();

		setExitMode(ExitMode.SAVE);

		setDirty(true);
		setResult(RESULT_CANCELED);

		// prefs should now be setup
		CLogger.log(TAG, Log.ERROR, "setup -- setup()... done");
	}

	/**
	 * Filtered keys reach neither the base handler nor the write-or-discard step.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// test to see if we should filter this
		if (isIgnoredPreferenceKey(key)) {
			return;
		}

		// fire off parent implementation
		super.onSharedPreferenceChanged(prefs, key);

		// at this point we can write or discard preference changes
		writeOrDiscardPrefChanges();
	}
}
