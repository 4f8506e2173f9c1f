package com.evledor.mobile.android.web;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.Set;

/**
 * A class to receive the chosen app for file uploads from Chooser
 */
public class PWUploadSelectorReceiver extends BroadcastReceiver {

    final String logTag = "PWUploadSelectorReceiver";

    /**
     * The package is cleared first, so a null or empty broadcast leaves no earlier choice behind.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //  set to null first, so no package is kept unless one is received
        //
        FileChooserHandler.setChooserPackage(null);

        if (intent==null) {
            CLogger.log(logTag, Log.ERROR, "onReceive -- intent was null!?") ;
            return;
        }

        BaseBundle bundle = intent.getExtras() ;
        if (bundle == null) {
            CLogger.log(logTag, Log.ERROR, "onReceive -- bundle was null") ;
            return;
        }

        Set<String> keySet = bundle.keySet();
        if (keySet == null) {
            CLogger.log(logTag, Log.ERROR, "onReceive -- keySet was null") ;
            return;
        }

        //  use a 'for' loop, to handle multiple keys
        //
        for (String key : keySet) {
            // Every extra is tried as a ComponentName. Other types and null values throw and are
            // logged, and the last key that succeeds sets the package.
            try {
                ComponentName component = (ComponentName)(intent.getExtras().get(key));
                String packageName = component.getPackageName() ;
                //  save the chosen package
                FileChooserHandler.setChooserPackage(packageName) ;
            } catch(Exception e) {
                CLogger.logWithPriority("onReceive -- ", 6, "onReceive -- problem: ", e) ;
            }
        }

    }
}
