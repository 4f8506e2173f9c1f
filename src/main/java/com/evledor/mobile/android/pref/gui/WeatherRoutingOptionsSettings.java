package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

/**************************************************************
 * The weather routing options screen.
 *************************************************************/
public class WeatherRoutingOptionsSettings extends SettingsBase
{
    public static final String TAG = "WROptionsSettings";

    @Override
    protected String getActionBarSubtitle()
    {
        return null;
    }

    @Override
    protected String resolveTitle() {
        return getString( R.string.pref_route_title );
    }

    /**
     * Subclass hook: runSetup() puts the returned fragment into R.id.preferences, so overriding it
     * changes which options are shown.
     */
    protected PWPreferenceFragmentBase createFragment()
    {
        return new WeatherRoutingOptionsFragment();
    }

    @Override
    protected void runSetup()
    {
        // do not save changes immediately: SettingsBase only marks changed keys, and writes them
        // when the screen pauses or finishes

        // display the options fragment
        getSupportFragmentManager()
          .beginTransaction()
          .replace( R.id.preferences, createFragment() )
          .commit();

        // Called after the fragment is placed and before super.runSetup(); keep that order when
        // moving steps.
        disableBundleCheck();  // set optional (if non-found) values...

        CLogger.log( "WROptionsSettings", 6, "setup -- " + "called setBundleArgsOptional..." );

        // call parent's method to do initial data setup
        super.runSetup();

        // after the parent's setup, update the settings display dynamically
        setContentMode( ContentMode.DYNAMIC );

        // the fragment hands each change to this activity and writes pending changes on pause
        // Save mode is set explicitly here; no done button or edit-row setting is applied on this
        // screen.
        setExitMode( ExitMode.SAVE );

        // set the default result value (0)
        this.setResult( RESULT_CANCELED );

        CLogger.log( "WROptionsSettings", 6, "setup -- " + "setup()... done" );

    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPrefs, String key )
    {
        // A null key or the internal rebuild key returns early, so neither the parent handler nor
        // the summary refresh runs for it.
        if ( isIgnoredPreferenceKey( key ) ) return;

        // call parent's method to handle proper setup of the changes so far
        super.onSharedPreferenceChanged( sharedPrefs, key );

        refreshSummaries();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * True for a null key or an exact, case-sensitive match of "Internal_RebuildPrefs".
     */
    private boolean isIgnoredPreferenceKey( String key )
    {
        if ( key == null ) return true;
        // ignore the internal one to rebuild prefs
        return key.equals( "Internal_RebuildPrefs" );
    }


} // end WeatherRoutingOptionsSettings class
