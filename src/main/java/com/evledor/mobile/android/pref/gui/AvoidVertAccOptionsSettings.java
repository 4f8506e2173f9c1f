package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

/**
 * Purpose: Manage "Avoid Vertical Acceleration" preference settings {@link AvoidVertAccOptionsFragment fragment}.
 * 
 */
public class AvoidVertAccOptionsSettings extends SettingsBase
{
	/** The tag used for logging purposes */
	public static final String TAG = "AvoidVertAccOptionsSettings";
	
	/** Determine if the specified <i>prefKey</i> should be ignored. */
	private boolean shouldIgnorePrefKey(String prefKey)
	{
	    // Null keys and the internal rebuild key are ignored so they never trigger a write or
	    // discard.
	    return prefKey == null ? true : prefKey.equals("Internal_RebuildPrefs");
	}
	
	@Override
	protected void runSetup()
	{
	    final String PREFIX = "setup -- ";

	    // Marked unusable before the fragment is added; commit() is asynchronous, so the fragment
	    // attaches later.
	    setFragmentUsable(false);
	    
    	// Display the fragment as the main content using the <i>full path</i> class name.
	    getSupportFragmentManager().beginTransaction()
	        .replace(R.id.preferences, new AvoidVertAccOptionsFragment())
	        .commit();

	    disableBundleCheck();
	    CLogger.log(TAG, Log.ERROR, PREFIX + "called setBundleArgsOptional...");

	    super.runSetup();

	    // dynamic/static content modes and skip-return settings are applied after super.runSetup()
	    setContentMode(ContentMode.DYNAMIC);
	    setSkipReturn(true);
	    clearChildpaneChanges();
	    setExitMode(ExitMode.SAVE);
	    // Starts dirty with exit mode SAVE, and the result stays RESULT_CANCELED unless it is set
	    // later.
	    setDirty(true);
	    setResult(RESULT_CANCELED);
	    
        CLogger.log(TAG, Log.ERROR, PREFIX + "setup()... done");
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (shouldIgnorePrefKey(key)) return;

		super.onSharedPreferenceChanged(sharedPreferences, key);

		// Every accepted key change is followed by a write-or-discard pass.
		writeOrDiscardPrefChanges();
	}

    @Override
    protected String getActionBarSubtitle()
    {
        return null;
    }

    @Override
    protected String resolveTitle()
    {
        return getString(R.string.pref_avoidvertacc_title);
    }

}
