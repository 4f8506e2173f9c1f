/*
 * Initialises the Sentry SDK once per process and closes it on request, with both steps serialised
 * on a single lock. initDone records whether setup has run. closeSentry clears it, so a later
 * setupSentry call initialises the SDK again.
 */
package com.evledor.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;

/**
 * Sets up and closes the Sentry error reporting.
 *
 * The DSN comes only from the manifest meta-data "io.sentry.dsn" (read by SentryAndroid). Without
 * it the DSN is set empty, which keeps the SDK disabled: nothing is sent anywhere, and the
 * SentryLogger/Sentry calls of the app do nothing.
 */
public abstract class SentryHelper {
    private static final String TAG = "SentryHlpr";

    private static final Object lock = new Object();
    private static volatile boolean initDone;

    /**
     * Runs once per process (the application and every screen's init call it); later calls return
     * at once.
     */
    public static void setupSentry(Context context) {
        synchronized (lock) {
            if (initDone) {
                return;
            }

            // The null check comes after the initDone test, so a null context throws only when
            // setup has not yet run.
            if (context == null) {
                throw new IllegalArgumentException("setupSentry -- context cannot be null");
            }

            // The application context outlives any activity, so the SDK keeps no reference to the
            // screen that called this; the passed context is used only when it has no application
            // context.
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

            SentryAndroid.init(appContext, options -> {
                // The callback runs during init with any manifest DSN already in the options, so
                // an existing DSN is kept.
                if (TextUtils.isEmpty(options.getDsn())) {
                    options.setDsn(""); // no DSN configured: SDK stays disabled
                }
                // The SDK's debug output follows whether the app is debuggable.
                options.setDebug(AppUtils.isDebuggable(appContext));
                options.setAttachStacktrace(true);
            });

            initDone = true;
            CLogger.log(TAG, Log.INFO, "setupSentry -- done; enabled? " + Sentry.isEnabled());
        }
    }

    /**
     * Flushes and closes Sentry when it was set up (sentryReady).
     */
    public static void closeSentry(boolean sentryReady) {
        synchronized (lock) {
            // Both the caller's flag and initDone must be true; otherwise nothing is closed.
            if (!sentryReady || !initDone) {
                return;
            }

            Sentry.close();
            initDone = false;
            CLogger.log(TAG, Log.INFO, "closeSentry -- done");
        }
    }
}
