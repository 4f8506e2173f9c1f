/*
 * Hosts the developer options fragment and manages its setup, saving and exit. runSetup records
 * whether the launching intent carried the caller extra, logs the first access once in each
 * process through a static flag, then installs DevOptionsFragment and configures the base
 * activity. finish saves the settings before closing. A dialog result with request code 2003 leads
 * to finishAfterTourReset.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.PWLoginHelper;

/**
 * Purpose: Manage "Developer Options" preference settings {@link DevOptionsFragment fragment}.   
 * 
 *
 */
public class DevOptionsSettings extends SettingsBase implements BaseDialogFragment.ResultListener
{
	/** The tag used for logging purposes */
	public static final String TAG = "DevOptionsSettings";

	/**
	 * Static, so once set it stops repeat logging for the rest of the process, whatever the number
	 * of activity instances.
	 */
	private static boolean devAccessLogged;
    
	/** Determine if the specified <i>prefKey</i> should be ignored. */
	private boolean shouldIgnorePrefKey(String prefKey)
	{
	    // Null keys and the internal rebuild key are ignored, so neither triggers a write or
	    // discard of changes.
	    return prefKey == null ? true : prefKey.equals("Internal_RebuildPrefs");
	}
	
	/** True if we were started from the DevSettings */
	private static boolean calledFromDevSettings;
	
	/**
	 * Get a value indicating if we were called from inside Dev
	 */
	public boolean isCalledFromDevSettings()
	{
		return calledFromDevSettings;
	}

	@Override
	protected void runSetup()
	{
		final String PREFIX = "setup -- ";

		Intent intent = getIntent();
		if (intent != null)
		{
			// With a null intent, the static flag keeps its value from an earlier launch.
			calledFromDevSettings = intent.getStringExtra("com.evledor.mobile.android.EXTRA_DEVSETN_CALLER") != null;
		}

		if(!devAccessLogged)
		{
			SentryLogger.unconditionalInfo(TAG, "Dev Settings Accessed");
			devAccessLogged = true;
		}

		setFragmentUsable(false);

    	// Display the fragment as the main content using the <i>full path</i> class name.
	    getSupportFragmentManager().beginTransaction()
	        .replace(R.id.preferences, new DevOptionsFragment())
	        .commit();

	    disableBundleCheck();

	    super.runSetup();

	    // dynamic/static content modes and skip-return settings are applied after super.runSetup()
	    setContentMode(ContentMode.DYNAMIC);
	    // Unlike the other settings screens, this one does not skip the return step and starts not
	    // dirty.
	    setSkipReturn(false);
	    clearChildpaneChanges();
	    setDirty(false);
	    setResult(RESULT_CANCELED);

        CLogger.log(TAG, Log.ERROR, PREFIX + "setup()... done");
	}

	@Override
	public void finish()
	{
		// Both saves run before super.finish, so changes are stored even as the activity closes.
		PWSharedSettings.savePrefs();
		SettingsPrefsBase.saveCurrentSettingsToStorage(TAG + ".finish");
		super.finish();

		// LOG: finishing activity
		String msg = getActivityName() + ".finish() ... done.";
		CLogger.debugTagged(TAG, msg);
	}

	@Override
	public void onDialogResult(int reqCode, int resultCode, Intent data)
	{
		final String PREFIX = "onDialogResult -- ";

		String dataStr = (data == null) ? "-null-" : data.toString();
		String msg = PREFIX + "dialog phoned home with: requestCode[" + reqCode + "]; resultCode[" + resultCode + "] ; Intent: " + dataStr;
		CLogger.log(TAG, Log.INFO, msg);

		switch (reqCode)
		{
			// Any other request code is logged above and otherwise ignored.
			case 2003:
				finishAfterTourReset(resultCode == RESULT_OK);
				break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (shouldIgnorePrefKey(key)) return;

		super.onSharedPreferenceChanged(sharedPreferences, key);

		writeOrDiscardPrefChanges();
	}

	public void startLogin()
	{
		PWLoginHelper.startLoginFlow(EvleDorApp.getCurrentActivity());
	}

	public void finishAfterTourReset(boolean doReset)
	{
		// A result other than RESULT_OK does nothing and the activity stays open.
		if (doReset)
		{
			SettingsManager.setTourEnabled(true);
			PWLoginHelper.resetLogin();
			// After the tour is enabled and the login is reset, finishAffinity closes this
			// activity and the activities below it in the task that share its affinity.
			finishAffinity();
		}
	}

    @Override
    protected String getActionBarSubtitle()
    {
        return null;
    }

    @Override
    protected String resolveTitle()
    {
        return getString(R.string.pref_dev_title);
    }
}
