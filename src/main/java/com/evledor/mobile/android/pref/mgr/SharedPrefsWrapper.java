/*
 * Opens an app preference file through the application context and exposes reads (getAll,
 * contains) plus a chained editor. Writes reach the file only when the editor's commit() or
 * apply() is called. open() returns null while no application context exists, so every caller must
 * null-check the wrapper before use.
 */
package com.evledor.mobile.android.pref.mgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.CLogger;

import java.util.Map;

/**
 * Thin wrapper of a {@link SharedPreferences} file of the app, opened through the application context.
 */
public class SharedPrefsWrapper {

    private static final String TAG = "SMPrefsFile";

    private final SharedPreferences prefs;

    private SharedPrefsWrapper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Opens the named preference file.
     *
     * @return the wrapper, or null when there is no application context (yet).
     */
    @Nullable
    public static SharedPrefsWrapper open(String name, int mode) {
        Context context = EvleDorApp.getAppContext();
        if (context == null) {
            CLogger.log(TAG, Log.ERROR, "open -- no application context; cannot open: " + name);
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(name, mode);
        // A null result from getSharedPreferences also yields null, so there is one failure signal
        // for callers to check.
        return (sp == null) ? null : new SharedPrefsWrapper(sp);
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public Editor edit() {
        // Each call wraps the editor returned by prefs.edit(); puts and removes made on it leave
        // the file untouched until commit() or apply() on that same wrapper.
        return new Editor(prefs.edit());
    }

    /**
     * Wrapper of {@link SharedPreferences.Editor}; changes are stored by commit() or apply().
     */
    public static class Editor {

        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            // Returning this lets calls chain, e.g. edit().putString(k, v).putLong(k2, n).apply().
            return this;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        public boolean commit() {
            // commit() writes synchronously and reports success; apply() below returns at once and
            // gives no result.
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }
    }
}
