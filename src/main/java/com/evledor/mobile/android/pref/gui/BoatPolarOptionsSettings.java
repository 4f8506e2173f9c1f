package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;

/**************************************************************
 * The boat options screen used in mobile.
 *************************************************************/
public class BoatPolarOptionsSettings extends SettingsBase
{
    public static final String TAG           = BoatPolarOptionsSettings.class.getSimpleName();

    @Override
    protected String getActionBarSubtitle()
    {
        return null;
    }

    @Override
    protected String resolveTitle()
    {
        return getString( R.string.pref_boattype_title );
    }

    @Override
    protected void runSetup()
    {
        // do not save changes immediately: SettingsBase only marks changed keys, and writes them
        // when the screen pauses or finishes

        // display the boat polar options
        getSupportFragmentManager()
          .beginTransaction()
          .replace( R.id.preferences, new BoatPolarOptionsFragment() )
          .commit();


        // Called after the fragment is placed and before super.runSetup(); keep that order when
        // moving steps.
        disableBundleCheck();  // set optional (if non-found) values...

        CLogger.log( TAG, Log.ERROR, "setup -- " + "called setBundleArgsOptional..." );

        // call parent's method to do initial data setup
        super.runSetup();

        // after the parent's setup, update the settings display dynamically
        setContentMode( ContentMode.DYNAMIC );

        // the fragment hands each change to this activity and writes pending changes on pause;
        // the action bar's home button (set up by runSetup) finishes the screen and saves

        // do not allow edit row opening yet
        setFragmentUsable( false );

        // set the default result value (0)
        this.setResult( RESULT_CANCELED );

        CLogger.log( TAG, Log.ERROR, "setup -- " + "setup()... done" );

    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPrefs, String key )
    {
        // A null key or the internal rebuild key returns early, so neither the parent handler nor
        // the summary refresh runs for it.
        if ( isIgnoredPreferenceKey( key ) ) return;

        // call parent's method to handle proper setup of the changes so far
        super.onSharedPreferenceChanged( sharedPrefs, key );

        // Summaries are refreshed only after the parent has handled the change.
        refreshSummaries();
    }

    @Override
    public void finish()
    {
        // Settings are saved on every finish, before they are stored and super.finish().
        PWSharedSettings.savePrefs();

        SettingsPrefsBase.saveCurrentSettingsToStorage( TAG + ".finish" );
        super.finish();
        CLogger.debugTagged( TAG, getActivityName() + ".finish() ... done." );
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


} // end BoatPolarOptionsSettings class
