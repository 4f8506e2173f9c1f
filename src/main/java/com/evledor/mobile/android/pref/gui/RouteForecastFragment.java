/*
 * Builds a routing preferences page by running inherited steps in order, returning false at the
 * first that fails and logging the step name from msg in the finally block. The forecast models
 * step runs only when isForecastModelsEnabled returns true, which subclasses can override. The
 * final step removes the advanced routing settings, and its result becomes the return value.
 */
package com.evledor.mobile.android.pref.gui;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * Routing preferences page: route display, forecast models, route settings,
 * route defaults and advanced routing settings.
 */
public class RouteForecastFragment extends WROptionsFragment {
    
    public static final String TAG = "d";
    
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
                return false;
            }

            // forecast models
            msg = "Forecast Models";
            // When this step is skipped, success keeps the true value from the route display step,
            // so the check below passes.
            if ( isForecastModelsEnabled() ) {
                success = addForecastModelPrefs();
            }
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
            if ( success ) {
                success = removeAdvancedRoutingSettings();
            }
        }
        
        catch (Exception e) {
            // A thrown exception is logged with its stack trace here, then finally logs msg,
            // naming the step that was running.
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

    /**
     * Returns true here; overriding it to return false drops the forecast models step.
     */
    protected boolean isForecastModelsEnabled() {
        return true;
    }

}
