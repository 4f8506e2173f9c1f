/*
 * Builds a routing preferences page by running the inherited update steps in a fixed order and
 * stopping at the first that returns false. Before each step its name is stored in msg, so the
 * finally block can log which step failed or threw. Only inherited methods are called, and no
 * state is kept here.
 */
package com.evledor.mobile.android.pref.gui;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * Routing preferences page: route display, route optimization, route settings,
 * route defaults and advanced routing settings.
 */
public class RouteBasicOptimizationFragment extends WROptionsFragment {
    
    /**
     * Log tag, also returned by getClassname.
     */
    public static final String TAG = "g";
    
    @Override
    protected boolean addRoutingPreferences() {
        
        CLogger.debugTagged(TAG, "buildBody -- starting...");
        
        boolean success = false;
        String msg = "";
        
        try {

            // route display
            msg = "Route Display";
            success = updateRouteDisplayPrefs();
            if ( success == false ) {
                // An early return still runs the finally block, which logs this step's name, but
                // it skips the closing debug log.
                return false;
            }
            
            // route optimization
            msg = "Route Optimization";
            success = updateRouteOptimization();
            if ( success == false ) {
                return false;
            }

            // route settings
            msg = "Route Settings";
            success = updateRouteSettings();
            if ( success == false ) {
                return false;
            }

            // route defaults
            msg = "Route Defaults";
            success = updateRouteDefaults();
            if ( success == false ) {
                return false;
            }

            // advanced routing settings
            msg = "Advanced Routing Settings";
            // success is true here, since each earlier false returned, so the advanced settings
            // step runs whenever the defaults step succeeds.
            if ( success ) {
                success = updateAdvancedRoutingSettings();
            }
        }
        
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "buildBody -- problem: ", e);
            success = false;
        }
        
        finally {
            // report the step that failed
            if ( success == false ) {
                CLogger.log(TAG, Log.ERROR,  "buildBody -- " + "problem adding " + msg + " preferences");
            }
        }
        
        CLogger.debugTagged(TAG, "buildBody -- done");
        return success;
    }

    @Override
    public String getClassname() {
        return TAG;
    }

}
