package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

/*
 * Simple Runnable to enable the headsail chart in the pref set. This 
 * is injected into the UI handler to be run after the 'Edit Headsail'
 * pref has been clicked.
 */
class HeadsailEnableRunnable implements Runnable{

    final HeadsailClickListener headsailClickListener;

    HeadsailEnableRunnable(
            HeadsailClickListener headsailClickListener) {
        super();
        this.headsailClickListener = headsailClickListener;
    }
    
    @Override
    public void run() {
        // let's enable the headsail pref
        ClientSettingsManager csm = headsailClickListener.clientSettings;
        // The flag is stored first and the settings activities are closed afterwards, so the value
        // is already in place when they finish. The key here is a literal, not taken from
        // PrefKeys.
        SettingsManager.addSettingNatively("Routing_HeadsailChartEnabled", Boolean.TRUE, headsailClickListener.logPrefix);
        
        // finally -- close the Settings activities
        SailOptionsFragment.callReloadSettings(headsailClickListener.fragment);
    }
}
