/*
 * Reacts to a change of the web-client debug checkbox by logging the new value and posting a
 * DebugWebClientSettingTask to the fragment's handler. DevOptionsFragment builds one instance
 * during its listener pass and passes the log prefix, the handler, the client settings and the
 * preference key read at that moment. The task reads the key and prefix back from this object when
 * it runs.
 */
package com.evledor.mobile.android.pref.gui;

import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.util.CLogger;

class DebugWebClientListener implements Preference.OnPreferenceChangeListener
{
    final DevOptionsFragment fragment;
    final String logPrefix;
    final Handler handler;
    final ClientSettingsManager clientSettings;
    final String prefKey;

    // ------------------------------------------------------------
    // ------------------------------------------------------------

    DebugWebClientListener
        (
            DevOptionsFragment fragment,
            String logPrefix,
            Handler handler,
            ClientSettingsManager clientSettings,
            String prefKey
        )
    {
        this.fragment = fragment;
        this.logPrefix = logPrefix;
        this.handler = handler;
        this.clientSettings = clientSettings;
        this.prefKey = prefKey;
    }

    // ------------------------------------------------------------

    @Override
    public boolean onPreferenceChange
    (
        Preference pref,
        Object newValue
    )
    {
        // The cast assumes the listener sits on a PWXCheckBoxPreference, which is what
        // getDebugWebClientPreference returns.
        PWXCheckBoxPreference xpref = (PWXCheckBoxPreference)pref;
        String logPrefix2 = logPrefix + " {onPreferenceChange} ";

        CLogger.log (DevOptionsFragment.TAG, Log.DEBUG, logPrefix2
            + xpref.getKeyDescription() + "changed to: " + newValue);

        // The setting write is handed to the handler with no delay rather than done inside the
        // change callback.
        handler.postDelayed
            (
                new DebugWebClientSettingTask (this, newValue), 0L
            );

        // Returning true lets the checkbox accept the new value.
        return true;
    }
}
