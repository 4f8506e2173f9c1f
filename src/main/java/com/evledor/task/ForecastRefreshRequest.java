/*
 * Runs a bulk forecast refresh request and manages ForecastManager's explicit-refresh and
 * refresh-in-progress flags around it. The constructor stores the refresh type and passes the
 * explicit-refresh state to ForecastManager. processData lets the base class handle the response,
 * then has ForecastHelper update forecasts; it sets a local flag when that update reports true or
 * when processing throws first. completeForSubclass clears ForecastManager's refresh-in-progress
 * only when that local flag is set, so processData must run before completion for the clear to
 * happen.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.ForecastHelper;
import com.evledor.mobile.android.pref.mgr.ForecastManager;
import com.evledor.mobile.android.util.CLogger;

import org.json.JSONArray;

/**
 * Represents request to refresh a list of forecast urls.
 * 
 *
 */
public class ForecastRefreshRequest extends BulkServerRequest
{
    private static final String TAG = "m";
     
    /**
     * This flag is set only by processData. It is read at completion to decide whether
     * ForecastManager's refresh-in-progress is cleared.
     */
    private boolean refreshInProgress;
    
    
    public ForecastRefreshRequest( JSONArray bulkKeyTimes, RefreshType refreshType )
    {
        super( bulkKeyTimes );

        setTaskType( TaskType.FCST_REFRESH );
        setRefreshType( refreshType );
        
        ForecastManager.setExplicitRefresh( isExplictForecastRefresh() );
        
        // The flag starts false, so a request that completes without processData leaves
        // ForecastManager's refresh-in-progress untouched.
        setRefreshInProgress( false );
    }
    
    
    private boolean isRefreshInProgress()
    {
        return( refreshInProgress );
    }
    
    
    private void setRefreshInProgress(boolean value)
    {
        refreshInProgress = value;
    }
    
    
    @Override
    protected void completeForSubclass()
    {
        try
        {
            super.completeForSubclass();

            // clear refresh status once no further data is needed!
            //
            if ( isRefreshInProgress() )
            {
                CLogger.log( TAG, Log.DEBUG, "completeForSubclass -- no further data needed; setRefreshInProgress --> false" );
                ForecastManager.setRefreshInProgress(false);
            }
            else
            {
                // still needed here, so leave 'refresh-in-progress' as true!
                CLogger.log( TAG, Log.DEBUG, "completeForSubclass -- further data needed; setRefreshInProgress STILL true" );
            }
        }
        catch( Exception e )
        {
            // Exceptions from the base completion or from the flag change are only logged, so
            // completion never throws from here.
            CLogger.log( TAG, Log.ERROR, "completeForSubclass -- completeForSubclass: " + e );
        }
    }
    
   
    @Override 
    public String getError()
    {
        // The message is derived only from the HTTP response code.
        return ( getErrorMessageFromResponseCode( mResponseCode ) );
    }
    
    
    @Override 
    protected void processData( ApiResponse result )
    {
        // stays true if processing fails before the update result is known
        boolean updated = true;
        try
        {               
            super.processData( result );
            
            CLogger.debugTagged( TAG, "processData -- processing a " + TAG + "!" );
            
            // activity to be notified of processing completing
            //
            TaskListener target = getConnectedListener();

            // The second argument is true only for IMPLICIT. UNKNOWN and USER_INITIATED both pass
            // false. The returned value decides the finally block below.
            updated = ForecastHelper.updateForecasts( target, ( RefreshType.IMPLICIT == getRefreshType() ) );
        }
        catch( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "processData -- problem: ", e);
        }
        finally
        {
            // no further data expected once updated, or if processing failed
            if ( updated )
            {
                setRefreshInProgress(true);
            }
        }
   }
}
