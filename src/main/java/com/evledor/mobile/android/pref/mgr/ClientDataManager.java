/*
 * Wraps the shared DataManager in a lazily created singleton and adds app-level data jobs on top
 * of the inherited store operations (hasKey, removeData, getDataCount, addData). getInstance,
 * getInstance2 and getDataManager all return the same object, which is created on the first call
 * under a class lock. fetchMandatoryData must run after the manager is initialized. It walks the
 * shipped asset folder and loads each JSON file whose key is not yet stored, so data already
 * present is never replaced by the shipped copy.
 */
package com.evledor.mobile.android.pref.mgr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;

import org.json.JSONObject;

/**
 * The app's data manager: the one DataManager instance the app starts, observes and shuts down,
 * plus the app specific data jobs (mandatory data, location state).
 */
public class ClientDataManager extends DataManager {

    private static final String TAG = "ClientDataMgr";

    /** Asset folder of the data the app ships; each file "Key.json" holds the data of "Key". */
    private static final String MANDATORY_DATA_FOLDER = "data";
    private static final String JSON_SUFFIX = ".json";

    private static volatile ClientDataManager sInstance;

    protected ClientDataManager() {
        super();
    }

    /**
     * @return the app's data manager (created on first use).
     */
    public static ClientDataManager getInstance2() {
        // Double-checked locking: the volatile read lets later callers skip the lock, and the
        // second read inside the lock stops two threads that both saw null from creating two
        // instances.
        ClientDataManager dm = sInstance;
        if (dm == null) {
            synchronized (ClientDataManager.class) {
                dm = sInstance;
                if (dm == null) {
                    dm = new ClientDataManager();
                    sInstance = dm;
                }
            }
        }
        return dm;
    }

    public static ClientDataManager getInstance() {
        return getInstance2();
    }

    public static DataManager getDataManager() {
        return getInstance2();
    }

    /**
     * @return the number of the user's locations (0 when there are none).
     */
    public static int getLocationCount() {
        // Math.max clamps any negative count to 0, so callers can treat the result as a plain
        // count.
        return Math.max(0, getDataCount(Consts.DATA_LOCATIONS));
    }

    /**
     * Forgets the stored device location, so an old position is not sent again.
     */
    public static void resetLocationState() {
        // The key is checked first, so removeData is only called for a stored key; with no stored
        // location nothing happens.
        if (hasKey(Consts.GEOLOCATION)) {
            removeData(Consts.GEOLOCATION);
        }
    }

    /**
     * Loads the data the app ships and cannot run without: every "data/Key.json" asset whose key
     * is not stored yet. Requires the data manager to be started.
     *
     * @return true when the data manager is running and every missing item could be loaded.
     */
    public boolean fetchMandatoryData() {
        if (!isInitialized()) {
            CLogger.log(TAG, Log.ERROR, "fetchMandatoryData -- data manager not started!");
            return false;
        }
        boolean ok = true;
        try {
            Context context = EvleDorApp.getAppContext();
            // A missing context, asset manager or file list each leaves count at 0, so the loop is
            // skipped and the method returns true.
            AssetManager assets = (context == null) ? null : context.getAssets();
            String[] files = (assets == null) ? null : assets.list(MANDATORY_DATA_FOLDER);
            int count = (files == null) ? 0 : files.length;
            for (int i = 0; i < count; i++) {
                String file = files[i];
                if (!file.endsWith(JSON_SUFFIX)) {
                    continue;
                }
                // Strips the suffix, so a file "Foo.json" gives the key "Foo".
                String key = file.substring(0, file.length() - JSON_SUFFIX.length());
                // Keys already in the store are skipped, so a stored copy is never overwritten by
                // the shipped file.
                if (hasKey(key)) {
                    continue;
                }
                boolean loaded = loadJSONData(MANDATORY_DATA_FOLDER + "/" + file, key);
                CLogger.info(TAG, "fetchMandatoryData -- " + key + (loaded ? " loaded" : " FAILED"));
                // The &= lets the loop go on after a failure so the other files still load, but
                // the result stays false once any file fails.
                ok &= loaded;
            }
        } catch (Exception e) {
            // Any exception, such as an IOException from listing the assets, stops the loop and
            // makes the result false; files loaded before it stay loaded.
            CLogger.logWithPriority(TAG, Log.ERROR, "fetchMandatoryData -- problem: ", e);
            ok = false;
        }
        return ok;
    }

    /**
     * Removes the data of the key, if stored.
     */
    public void removeData2(String key) {
        // A null key, or a key that is not stored, is ignored instead of being passed to
        // removeData.
        if (key != null && hasKey(key)) {
            removeData(key);
        }
    }

    /**
     * Stores the object as the data of the key.
     */
    public void setObjectForKey(String key, JSONObject object) {
        // Stored with INVALID_TS as its timestamp and NATIVE as the request source.
        addData(key, object, INVALID_TS, RequestSource.NATIVE, null);
    }
}
