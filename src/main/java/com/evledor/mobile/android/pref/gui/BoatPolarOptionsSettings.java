package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.sm.LifecycleManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppLog;

/**************************************************************
 * The boat options screen used in mobile.
 *************************************************************/
public class BoatPolarOptionsSettings extends SettingsBase
{
    public static final String TAG           = BoatPolarOptionsSettings.class.getSimpleName();

    @Override
    protected String getSubtitle()
    {
        return null;
    }

    @Override
    protected String getScreenTitle()
    {
        return getString( R.string.pref_boattype_title );
    }

    @Override
    protected void setup()
    {
        // do not save changes immediately
        setSaveImmediate( false );

        // display the boat polar options
        getSupportFragmentManager()
          .p()
          .r( R.id.preferences, new BoatPolarOptionsFragment() )
          .i();


        // Called after the fragment is placed and before super.setup(); keep that order when
        // moving steps.
        setBundleArgsOptional();  // set optional (if non-found) values...

        AppLog.log( TAG, 6, "setup -- " + "called setBundleArgsOptional..." );

        // call parent's method to do initial data setup
        super.setup();

        // after the parent's setup, update the settings display dynamically
        setUpdateMode( UpdateMode.DYNAMIC );

        // let the fragment know the save mode as well
        setFragmentSaveImmediate( false );  // pass TRUE for SAVE IMMEDIATE

        // show the done (floating) button
        showDoneButton();

        // do not allow edit row opening yet
        setEditRowOpenAllowed( false );

        // set the default result value (0)
        this.setResult( 0 );

        AppLog.log( TAG, 6, "setup -- " + "setup()... done" );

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
        // Settings are saved on every finish, before the lifecycle notification and
        // super.finish().
        PWSharedSettings.saveSettings();

        LifecycleManager.onFinish( TAG + ".finish" );
        super.finish();
        AppLog.debug( TAG, getActivityName() + ".finish() ... done." );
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
