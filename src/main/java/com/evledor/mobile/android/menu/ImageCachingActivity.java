/*
 * Base activity that manages the AQuery bitmap and file caches. On create, a stored internal
 * setting can request a forced full clear, and that setting is reset to false afterwards. When the
 * task's root activity is destroyed, the cache is trimmed with the default thresholds.
 * clearImageCache first clears the in-memory bitmap cache, then asks AQuery to clean its file
 * cache in the background.
 */
package com.evledor.mobile.android.menu;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.evledor.mobile.android.locn.LocationAwareActivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

public abstract class ImageCachingActivity extends LocationAwareActivity {
    public static final String                          TAG = "ImageCachingActivity";

    public static void clearImageCache(boolean force, Activity forContext)
    {
        try {
            BitmapAjaxCallback.clearCache();
            // By default, cleanup starts once the cache exceeds about 8,000,000 bytes and trims it
            // down to about 6,000,000.
            long triggerSize = 8000000, targetSize = 6000000;
            // forced: clean as soon as anything is cached, down to nothing
            if (force) {
                triggerSize = 1;
                targetSize  = 0;
            }
            AQUtility.cleanCacheAsync(forContext, triggerSize, targetSize);
            CLogger.debugTagged(TAG, " . using triggerSize: "+triggerSize+" ; targetSize: "+targetSize + " - DONE");
        } catch (RuntimeException re) {
            // Failures are logged and swallowed, so a cache problem never interrupts onCreate or
            // onDestroy.
            CLogger.errorWithThrowable(TAG, "problem in cleanTileCache", re);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in cleanTileCache", e);
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is read and handled before super.onCreate, so the cache is already cleared when
        // the subclass sets up its views.
        boolean have = SettingsManager.getSettingAsBooleanWithConversion("Internal_ClearAQueryCache");
        if (have) {
            clearImageCache(true, this);

            //
            // clear the flag
            //
            SettingsManager.addSettingNatively("Internal_ClearAQueryCache", Boolean.FALSE, TAG + ".onCreate");
        }

        super.onCreate(savedInstanceState);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only the root activity of the task trims the cache, so closing activities above it
        // leaves the cache alone.
        if (isTaskRoot() && Build.VERSION.SDK_INT >= 11) {
            clearImageCache(false, this);
        }
    }

}
