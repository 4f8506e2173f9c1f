/*
 * Stores one GPS-update checkbox value: the task keeps its listener and the new value, and when
 * run it writes that value into the settings under the listener's preference key, with the
 * listener's log prefix.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

class GpsUpdateSettingTask implements Runnable
{
    final GpsUpdateListener owner;
    final Object newValue;

    // ------------------------------------------------------------

    GpsUpdateSettingTask (GpsUpdateListener owner, Object newValue)
    {
        this.owner = owner;
        this.newValue = newValue;
    }

    // ------------------------------------------------------------

    @Override
    public void run ()
    {
        ClientSettingsManager clientSettings =
                owner.clientSettings;

        // The key was captured when the listener was built, so the value lands under that key.
        SettingsManager.addSettingNatively (
                owner.prefKey,
                newValue,
                owner.logPrefix);
    }
}
