/*
 * Sends a server request to delete one saved location by id, then records whether the local
 * 'Locations' data changed. The constructor takes a snapshot of the data-manager's timestamp and
 * item count for 'Locations'. getUrl builds the delete URL from the id. completeForSubclass
 * compares the snapshot with the current values and writes either the id or -1 to the internal
 * setting 'Internal_DeletedLocnId'. reportAnyError turns a non-ok server result into a message for
 * the connected listener. Because the snapshot is taken at construction, any change to 'Locations'
 * made by other code between construction and completion also counts as an update.
 */
package com.evledor.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeleteLocationRequest extends ServerRequestTask
{
    private static final boolean TRASH_URL                  = false;
    private static final String  TAG                        = "j";
    private static final String  LOCATIONS                  = "Locations";
    
    /**
     * Id of the location to delete. It is used as the last URL path segment and, when the delete
     * appears to have reached local data, it is written to settings.
     */
    private long                 locationId;
    private long                 initialLocationsTimestamp;
    private int                  initialLocationsCount;
    
    
    
    public DeleteLocationRequest(long locnId)
    {
        locationId                  = locnId;
        
        //
        // remember the state of 'Locations' in the data-manager,
        // to determine if it is updated after a successful delete
        //
        ClientDataManager.getInstance2();
        
        // These are the baseline for completeForSubclass. A different timestamp or a different
        // count there is taken as evidence that the delete reached the local 'Locations' data.
        initialLocationsTimestamp   = DataManager.getTimestamp(LOCATIONS);
        initialLocationsCount       = DataManager.getDataCount(LOCATIONS);
    }

    
    @Override
    protected void completeForSubclass()
    {
        final String methodTag  = getClassname() + ".completeForSubclass";
        
        final long finalLocationsTimestamp  = DataManager.getTimestamp(LOCATIONS);
        final int finalLocationsCount       = DataManager.getDataCount(LOCATIONS);
        long tempLocationId                 = locationId;
        
        // Either difference is enough. For example, timestamp 100 before and 100 after, with count
        // 5 before and 4 after, makes countUpdated true, so the real id is kept.
        boolean dataUpdated = ( finalLocationsTimestamp != initialLocationsTimestamp ) ? true : false;
        boolean countUpdated = ( finalLocationsCount != initialLocationsCount ) ? true : false;
        
        if ( dataUpdated || countUpdated )
        {
            // yes, we think the local 'Locations' has been updated!
        }
        else
        {   // no, indicate that id wasn't successfully updated...
            // With neither value changed, -1 is stored instead of the id, so the setting can hold
            // a real id only when 'Locations' changed.
            tempLocationId                  = -1;
        }

        ClientSettingsManager.getInstance();
        // The setting is written on every completion, whichever branch ran, so the value from an
        // earlier delete is always overwritten.
        SettingsManager.addSettingNatively( "Internal_DeletedLocnId", tempLocationId, methodTag );        
    }
    
    
    @Override
    public String getClassname()
    {
        return( TAG );
    }
    
    
    @Override
    protected String getUrl(boolean isLiveSite)
    {
        String                methodTag       = getClassname() + ".getUrl -- ";
        String                urlToUse        = null;
        String                request         = null;
        
        try
        {
            String locationIdStr = String.valueOf( locationId );
            // A decimal long contains only digits and possibly '-', which URLEncoder leaves as
            // they are. For example, id 42 yields a URL ending in
            // '/smartPhone/location/delete/42'.
            request = URLEncoder.encode(locationIdStr, "UTF-8");
            
            String site = AppUtils.makeFullUrl("/smartPhone/location/delete/", isLiveSite);
            
            urlToUse = site + request;
            
            CLogger.info(TAG,methodTag+"liveSite: "+isLiveSite+" ; "+urlToUse);
            
        }catch(UnsupportedEncodingException e){
            
            // If encoding fails, urlToUse stays null and null is returned.
            CLogger.logWithPriority(TAG,Log.ERROR,methodTag+"Problem encoding url",e);
        }
        
        return(urlToUse);
    }
        

    @Override
    protected void reportAnyError()
    {            
        String                methodTag       = getClassname() + ".reportAnyError -- ";
        Context               context         = null;        
        Resources             res             = null;
        TaskListener            listener        = null;
        String                errorMessage    = null;
        ResultCode            serverResult    = null;
        
        serverResult = serverResultReportsError();
        
        // An ok result returns early, so the listener is only called for failures.
        if(serverResult.isOk() == true){
            
            //
            // server returned 'ok' result
            // -- no error!
            //
            
            return;
        }
        
        listener  = getConnectedListener();

        context = EvleDorApp.getAppContext();        
        
        try {
            
            if(context != null){
                
                res = context.getResources();
                
                if(res != null){
                    
                    // The localized text is used when the app context and its resources are
                    // available; any exception during the lookup leaves errorMessage null.
                    errorMessage = res.getString(R.string.error_unexpected_failure);
                }
            }
            
        }catch(Exception e){
            // squash
        }
        
        if(errorMessage == null){
            
            // This English fallback applies when the resource lookup produced nothing.
            errorMessage = "There was an unexpected error.";
        }
        
        if(serverResult.isUndefined() == true){
            
            CLogger.log(TAG,Log.VERBOSE,methodTag+"serverRequestResult is null! Logic error?");
        }
        
        String fullMessage  = errorMessage;
        String error        = getError();
        
        // Details are appended only when getError returns non-empty text. For example, with error
        // 'timeout' the message becomes 'There was an unexpected error.' followed by a blank line
        // and '(timeout)'.
        if((error != null) && (error.length() != 0)){
            
            //
            // have details of error
            //
                        
            fullMessage += "\n\n("+error+")";            
        }
                
        // The finished message is handed to whichever listener getConnectedListener returned.
        listener.onTaskError(this, fullMessage);        
    }
}
