package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

/*
 * Simple Runnable to enable the main sail chart in the pref set. This
 * is injected into the UI handler to be run after the 'Edit Mainsail'
 * pref has been clicked.
 */
class MainsailEnableRunnable implements Runnable{

    final MainsailClickListener mainsailClickListener;

    MainsailEnableRunnable(
            MainsailClickListener mainsailClickListener) {
        super();
        this.mainsailClickListener = mainsailClickListener;
    }
    
    @Override
    public void run() {
        // let's enable the Mainsail pref
        ClientSettingsManager settingsManager = mainsailClickListener.clientSettings;
        // The flag is stored first and the settings activities are closed afterwards, so the value
        // is already in place when they finish. The key here is a literal, not taken from
        // PrefKeys.
        SettingsManager.addSettingNatively("Routing_MainsailChartEnabled", Boolean.TRUE, mainsailClickListener.logPrefix);
        
        // finally -- close the Settings activities
        SailOptionsFragment.callReloadSettings(mainsailClickListener.fragment);
    }
}
