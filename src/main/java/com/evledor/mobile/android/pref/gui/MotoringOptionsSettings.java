/*
 * Hosts the motoring options screen. runSetup puts a new MotoringOptionsFragment into the
 * preferences container and configures the base screen to be dynamic, to save on exit and to start
 * clean with a cancelled result. Shared-preference changes pass through a key filter before the
 * base class handles them and pending changes are written or discarded.
 */
package com.evledor.mobile.android.pref.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

public class MotoringOptionsSettings
  extends
    SettingsBase
{
    public static final String TAG = MotoringOptionsSettings.class.getSimpleName();

    /**
     * True for a null key or the internal rebuild key, so these changes never reach the base class
     * or trigger a write.
     */
    private boolean shouldSkipKey( String key )
    {
        boolean skip = ( key == null );
        if( !skip )
        {
            // ignore specific keys
            if( key.equals( "Internal_RebuildPrefs" ) )
            {
                skip = true;
            }
        }

        return skip;
    }
    
    @Override
    protected void runSetup()
    {
        setFragmentUsable( false );
        
        // commit() is asynchronous, so the fragment attaches after this call returns.
        getSupportFragmentManager().beginTransaction()
            .replace( R.id.preferences, new MotoringOptionsFragment() )
            .commit();

        // the Bundle args are optional for this pane
        disableBundleCheck();
        CLogger.log( TAG, Log.ERROR, "setup -- " + "called setBundleArgsOptional..." );

        super.runSetup();       // handles the basics via base class

        // indicate that this pane contains only dynamic controls [which we build in onRebuildPreferences()]
        ContentMode cm = ContentMode.DYNAMIC;
        setContentMode( cm );

        // These run after the base setup so that the base class's defaults do not override them;
        // the result stays RESULT_CANCELED until something changes it.
        setSkipReturn( true );
        clearChildpaneChanges();
        setExitMode( ExitMode.SAVE );   // save automatically
        
        setDirty( false );              // nothing should be dirty yet
        setResult( Activity.RESULT_CANCELED );  // default
        CLogger.log( TAG, Log.ERROR, "setup -- " + "setup()... done" );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key )
    {
        if( shouldSkipKey( key ) )
        {
            return;
        }
        
        super.onSharedPreferenceChanged( prefs, key );
        
        writeOrDiscardPrefChanges();
    }

    @Override
    protected String getActionBarSubtitle()
    {
        // A null subtitle leaves the action bar without one.
        return null;
    }

    @Override
    protected String resolveTitle()
    {
        return getString( R.string.pref_motoring_title );
    }
}
