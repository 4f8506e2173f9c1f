/*
 * Singleton with a static weak reference. Its private constructor clears any existing reference.
 */
package com.evledor.mobile.android.util;

import android.util.Log;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;

/**
 * Singleton that holds a <b>weak</b> reference.
 */
public class PWContextRef {
    @Keep
    private final static String TAG = PWContextRef.class.getSimpleName();
    private final static PWContextRef instance = new PWContextRef();
    private static WeakReference contextRef;

    private PWContextRef() {
        clearRef();
    }

    private void clearRef() {
        if (contextRef != null) {
            CLogger.log(TAG, Log.WARN, "clearRef -- removing existing reference!");
            // Clearing before nulling drops the referent even for other holders of this same
            // `WeakReference` object.
            contextRef.clear();
            contextRef = null;
        }
    }
}
