package com.evledor.mobile.android.pref.gui;

import android.os.Handler;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.util.CLogger;

/*
 * MainsailClickListener handles clicks to the Mainsail
 * chart entry in the settings panel. When the user clicks
 * it, the Mainsail chart gets turned on.
 */
class MainsailClickListener implements Preference.OnPreferenceClickListener{

    /**
     * Package-private so that MainsailEnableRunnable can read the fragment, log prefix and
     * settings manager from this listener.
     */
    final String key;
    final Handler handler;
    final ClientSettingsManager clientSettings;
    final SailOptionsFragment fragment;
    final String logPrefix;
    
    MainsailClickListener(
            SailOptionsFragment fragment, 
            String logPrefix,
            String key, 
            Handler handler,
            ClientSettingsManager clientSettings) {
        super();
        
        this.fragment = fragment;
        this.logPrefix = logPrefix;
        this.key = key;
        this.handler = handler;
        this.clientSettings = clientSettings;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        CLogger.debugTagged(SailOptionsFragment.TAG, this.logPrefix + "OnPreferenceClick called {key: "
                + this.key + "}");

        // Queue up a MainsailEnableRunnable to be executed on the UI
        // thread after this handler has been called
        handler.postDelayed(new MainsailEnableRunnable(this), 0);
        // Returns at once; storing the flag and closing the activities happen later, when the
        // handler runs the posted runnable.
        return true;
    }
    
}
