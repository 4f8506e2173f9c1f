/*
 * Reacts to a change of the native-logging checkbox by logging the new value and posting a
 * NativeLoggingSettingTask to the fragment's handler. DevOptionsFragment builds one instance
 * during its listener pass and passes the log prefix, the handler, the client settings and the
 * preference key read at that moment. The task reads the key and prefix back from this object.
 */
package com.evledor.mobile.android.pref.gui;

import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.util.CLogger;

class NativeLoggingListener implements Preference.OnPreferenceChangeListener
{
    final DevOptionsFragment fragment;
    final String logPrefix;
    final Handler handler;
    final ClientSettingsManager clientSettings;
    final String prefKey;

    // ------------------------------------------------------------
    // ------------------------------------------------------------

    NativeLoggingListener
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
    public boolean onPreferenceChange(final Preference pref, final Object newValue)
    {
        // The cast assumes the listener sits on a PWXCheckBoxPreference, which is what
        // getNativeLoggingPreference returns.
        final PWXCheckBoxPreference xpref = (PWXCheckBoxPreference) pref;
        String logPrefix2 = logPrefix + " {onPreferenceChange} ";

        CLogger.log(DevOptionsFragment.TAG, Log.DEBUG, logPrefix2
            + xpref.getKeyDescription() + "changed to: " + newValue);

        // The write and the logger reset are deferred to the handler with no delay instead of
        // running inside the callback.
        handler.postDelayed
            (
                new NativeLoggingSettingTask (this, newValue), 0L
            );

        // Returning true lets the checkbox accept the new value.
        return true;
    }
}
