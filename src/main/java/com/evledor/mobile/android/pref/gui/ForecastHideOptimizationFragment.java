package com.evledor.mobile.android.pref.gui;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * Routing preferences page: route display, forecast models, route settings,
 * route defaults and advanced routing settings, with the route optimization
 * preferences removed when {@link #shouldHideRouteOptimization()} says so.
 */
public class ForecastHideOptimizationFragment extends WROptionsFragment {
    
    public static final String TAG = "f";
    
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
            // When disabled, success stays true from route display and the check below passes.
            if ( isForecastModelsEnabled() ) {
                success = addForecastModelPrefs();
            }
            if ( success == false ) {
                return false;
            }

            // hides Route Optimization
            msg = "Hide Route Optimization";
            // The removal result is not checked; success carries over from the previous step. An
            // exception here is logged under this step's name.
            if ( shouldHideRouteOptimization() ) {
                removeRouteOptimizationPrefs();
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
            // Always true here; unlike RouteForecastFragment, this page updates the advanced
            // settings instead of removing them.
            if ( success ) {
                success = updateAdvancedRoutingSettings();
            }
        }
        
        catch (Exception e) {
            // Exceptions end the build with false and are not rethrown.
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

    /**
     * flag indicating if we should have the route optimization settings hidden.
     *
     * @return TRUE if we should hide the route optimization items
     */
    protected boolean shouldHideRouteOptimization() {
        // Override to return false and keep the route optimization preferences.
        return true;
    }
    
    @Override
    public String getClassname() {
        return TAG;
    }

    /**
     * Override to return false to leave out the forecast model preferences.
     */
    protected boolean isForecastModelsEnabled() {
        return true;
    }

}
