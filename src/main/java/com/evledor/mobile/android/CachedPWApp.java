package com.evledor.mobile.android;

import android.content.Context;
import android.os.Build;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;

import java.io.File;

/**
 * Extending Application class here to have main Application containing states across app.
 */
public class CachedPWApp extends EvleDorApp {

    private static final String TAG = CLogger.shortClassName(CachedPWApp.class.getName());
    
    private static final int TILE_WIDTH = 256;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // AQuery is set up only on API level 11 and above; on older devices it keeps its defaults
        // and startupErrorIndex is left unchanged.
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                File tilePath = getApplicationContext().getDir("tiles", Context.MODE_PRIVATE);
                String s = "Tile path: " + tilePath.getAbsolutePath();
            
                AQUtility.setCacheDir(tilePath);
                AbstractAjaxCallback.setNetworkLimit(8);
                BitmapAjaxCallback.setCacheLimit(100);
                // One tile is 256 * 256 = 65,536 pixels.
                BitmapAjaxCallback.setPixelLimit(TILE_WIDTH * TILE_WIDTH);
                // 256 * 256 * 100 = 6,553,600 is below 8,000,000, so the max pixel limit ends up
                // as 8,000,000.
                BitmapAjaxCallback.setMaxPixelLimit(Math.max(TILE_WIDTH * (TILE_WIDTH * 100), 8000000));
            } catch (Exception x) { 
                // Records the failure so the startup issue check below reports it.
                startupErrorIndex = 101;
                SentryLogger.errorWithThrowable(TAG, "problem intializing AQuery", x);
            }
        }
        
        if (startupErrorIndex != 0) {
            SentryLogger.error(TAG , "CachedPWApp.onCreate() -- One or more startup issues; latest index was: "+startupErrorIndex);
        }
    }
    
}
