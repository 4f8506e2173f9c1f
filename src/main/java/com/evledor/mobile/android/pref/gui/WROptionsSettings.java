package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

/**
 * Base for routing option screens; subclasses supply the fragment shown and the tag used for setup
 * logging.
 */
public abstract class WROptionsSettings extends SettingsBase {

    protected abstract String getPreferenceTitle(); // abstract method - each extending class should return title
    
    /**
     * Called on each runSetup(), before super.runSetup().
     */
    protected abstract PWPreferenceFragmentBase getPreferenceFragment(); // get fragment for this perference page
    
    public abstract String getLogTag(); // get the logging tag for the class in the child
    
    /**
     * notifies this screen that one (of many) preference keys has changed.
     * @param sharedPreferences object that is managing the state for all the preferences
     * @param key the preference key which has changed
     */
    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        
        // some keys we can process, some we can't.
        if (shouldIgnorePreference(key)) {
            return; // don't call super
        }
        
        // we have a genuine preference.  Pass onto super
        super.onSharedPreferenceChanged(sharedPreferences, key);
        
        // write or discard the pending preference changes
        writeOrDiscardPrefChanges(); // special case for settings
    }
    
    // 
    // helper methods
    //

    /**
     * check to see if this key should be ignored
     * @param key the key we'd like so much to ignore.
     * @return TRUE if the key should be ignored. FALSE otherwise
     */
    private boolean shouldIgnorePreference( String key ) {
        
        // if we don't have a key, there is nothing there. If it is the
        // fake Internal_RebuildPrefs key, ignore it.
        if (key == null)
            return true;
        
        // Case-sensitive match; only this exact key and null are ignored, every other key is
        // processed.
        return key.equals("Internal_RebuildPrefs");
    }

    /**
     * Run the setup tasks necessary to complete this activity.
     */
    @Override
    protected void runSetup() {
        
        setFragmentUsable(false);
        
        // create preference fragment and replace as main content
        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, getPreferenceFragment()).commit();

        disableBundleCheck(); // no args
        CLogger.log(getLogTag(), Log.ERROR,  "setup -- " + "called setBundleArgsOptional...");

        // The settings below are applied after the base setup, so moving them above this call
        // changes which value is in effect if the base setup also sets them.
        super.runSetup();

        // make sure we're in dynamic mode
        setContentMode(ContentMode.DYNAMIC);

        // we *don't* always want to stop here.
        setSkipReturn(false);
        
        // defer all preferences until we exit the screen
        setExitMode( ExitMode.SAVE );

        // since we defer writes until we exit the child-pane, let the
        // system know that there may be a change.
        setDirty(true);
        
        // set initial result to cancelled.
        setResult(RESULT_CANCELED);

        CLogger.log(getLogTag(), Log.VERBOSE,  "setup -- " + "setup()... done");
    }

    @Override
    public void finish() {
        
        // Only delegates; unlike UnitMapSettings this does not reopen the menu.
        super.finish();
        
    }
}
