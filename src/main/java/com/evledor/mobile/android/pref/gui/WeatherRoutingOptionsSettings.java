package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppLog;

/**************************************************************
 * The weather routing options screen.
 *************************************************************/
public class WeatherRoutingOptionsSettings extends SettingsBase
{
    public static final String TAG = "WROptionsSettings";

    @Override
    protected String getSubtitle()
    {
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_route_title );
    }

    /**
     * Subclass hook: setup() puts the returned fragment into R.id.preferences, so overriding it
     * changes which options are shown.
     */
    protected PWPreferenceFragmentBase createFragment()
    {
        return new WeatherRoutingOptionsFragment();
    }

    @Override
    protected void setup()
    {
        // do not save changes immediately
        setSaveImmediate( false );

        // display the options fragment
        getSupportFragmentManager()
          .p()
          .r( R.id.preferences, createFragment() )
          .i();

        // Called after the fragment is placed and before super.setup(); keep that order when
        // moving steps.
        setBundleArgsOptional();  // set optional (if non-found) values...

        AppLog.log( "WROptionsSettings", 6, "setup -- " + "called setBundleArgsOptional..." );

        // call parent's method to do initial data setup
        super.setup();

        // after the parent's setup, update the settings display dynamically
        setUpdateMode( UpdateMode.DYNAMIC );

        // let the fragment know the save mode as well
        setFragmentSaveImmediate( false );  // pass TRUE for SAVE IMMEDIATE
        // Save mode is set explicitly here; no done button or edit-row setting is applied on this
        // screen.
        setSaveMode( SaveMode.SAVE );

        // set the default result value (0)
        this.setResult( 0 );

        AppLog.log( "WROptionsSettings", 6, "setup -- " + "setup()... done" );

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
