package com.evledor.mobile.android.pref.gui;

import android.os.Handler;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.util.CLogger;

/*
 * HeadsailClickListener handles clicks to the Headsail
 * chart entry in the settings panel. When the user clicks
 * it, the Headsail chart gets turned on.
 */
class HeadsailClickListener implements Preference.OnPreferenceClickListener{

    /**
     * Package-private so that HeadsailEnableRunnable can read the fragment, log prefix and
     * settings manager from this listener.
     */
    final String key;
    final Handler handler;
    final ClientSettingsManager clientSettings;
    final SailOptionsFragment fragment;
    final String logPrefix;
    
    HeadsailClickListener(
            SailOptionsFragment fragment, 
            String s, 
            String key, 
            Handler handler,
            ClientSettingsManager clientSettings) {
        super();
        this.fragment = fragment;
        // s is the log prefix and is kept as logPrefix for the runnable's log lines.
        this.logPrefix = s;
        this.key = key;
        this.handler = handler;
        this.clientSettings = clientSettings;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        CLogger.debugTagged(SailOptionsFragment.TAG, this.logPrefix + "OnPreferenceClick called {key: "
                + this.key + "}");

        // Queue up a HeadsailEnableRunnable to be executed on the UI
        // thread after this handler has been called
        handler.postDelayed(new HeadsailEnableRunnable(this), 0);
        // Returns at once; the flag and the closing of the activities follow on the handler.
        return true;
    }
    
}
