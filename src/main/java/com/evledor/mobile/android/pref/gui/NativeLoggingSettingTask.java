/*
 * Stores one native-logging checkbox value and then resets the logger: the task keeps its listener
 * and the new value, writes the value under the listener's preference key, and only after that
 * calls CLogger.resetState. The order matters, since a reset before the write would run while the
 * old value is still stored.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

class NativeLoggingSettingTask implements Runnable
{
    final NativeLoggingListener owner;
    final Object newValue;

    // ------------------------------------------------------------

    NativeLoggingSettingTask (NativeLoggingListener owner, Object newValue)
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

        // let the logger pick up the new setting
        CLogger.resetState();
    }
}
