/*
 * Runs a bulk refresh request and tracks which pages have had their forecasts refreshed. It uses
 * the data-manager entry 'PagesRefreshed' as a shared list of page codes, together with that
 * entry's timestamp in seconds. processData lets the base class handle the response; for a chunked
 * result of an explicit refresh, notifyPagesOfRefresh works out which pages this chunk completed,
 * stores the merged list and calls notifyPageRefreshed. processData then passes the response's
 * 'V-' keys to ViewportTiles. The static notifyPageRefreshed can also be called from elsewhere to
 * tell a listener, once per list entry, that the current page was refreshed within the last 300
 * seconds.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.ForecastHelper;
import com.evledor.mobile.android.pref.mgr.ForecastManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.ViewportTiles;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.webfrag.RequestSource;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Represents request to refresh a list of forecast urls.
 * 
 *
 */
public class PageRefreshRequest extends BulkServerRequest
{
   private static final String TAG = "l";
   
   // seconds
   private static final long VALID_REFRESH_WINDOW = 300L;
   /**
    * This value matches what ArrayList.indexOf returns for a missing element.
    */
   private static final int  NOT_FOUND_INDEX      = -1;
      
   private String            requestedPage        = null;
   
   
   public PageRefreshRequest( JSONArray bulkKeyTimes, String pageRefreshed )
   {
      super( bulkKeyTimes );

      requestedPage = pageRefreshed;
      setTaskType( TaskType.FCST_REFRESH );
      
      // getKeyTimestamps is read only for logging. Any exception is logged, so construction still
      // succeeds.
      try
      {
         final JSONArray ktSent = getKeyTimestamps();
         CLogger.debugTagged(TAG, "Initial request key-ts pairs: " + ktSent );
      }
      catch(Exception e)
      {
         CLogger.logWithPriority(TAG, Log.ERROR, "problem in <ctor>", e );
      }
   }
   
   
   /**
    *  Notifies the listener if the current page was refreshed recently.
    *  A 'null' listener is just logged, without doing anything else.
    */
   static public void notifyPageRefreshed( TaskListener listener )
   {   
      final String methodTag = TAG + ".consumePageRefreshed -- ";
      
      try {
         
         if(listener == null){
            
            CLogger.warn(TAG,methodTag+"not listener set");
            
            return;
         }
         
         final String listenerName = listener.getClass().getSimpleName(); 
         
         final String currentPage = SettingsManager.getCurrentPage();
         
         // A null or empty current page ends the method early and leaves 'PagesRefreshed'
         // unchanged.
         if( currentPage == null || currentPage.length() == 0 )
         {
            CLogger.info(TAG, listenerName + ".consumePageRefreshed -- current page is empty/null, nothing to notify" );
            
            return;
         }
         
         try
         {
            CLogger.debugTagged(TAG, listenerName + ".consumePageRefreshed -- checking for current page: " + currentPage );
            
            final JSONArray pagesJA = DataManager.getDataAsJSONArray( "PagesRefreshed" );
            final ArrayList< String > pagesList = JSONUtils.toStringArrayList( pagesJA );
            final int idxCurrPage = pagesList.indexOf( currentPage );
            
            if( idxCurrPage != NOT_FOUND_INDEX )
            {  
               final long lastModified  = DataManager.getTimestamp( "PagesRefreshed" );
               // The current time is converted to whole seconds so it can be compared with the
               // stored timestamp, which is also in seconds.
               final long timeRefreshed = System.currentTimeMillis() / 1000L;
               final long timeSinceRefresh = timeRefreshed - lastModified;
                                     
               // For example, with lastModified 1000 and now 1200, the gap is 200 < 300, so
               // onStatus is called. At 1400 the gap is 400, so no notification is sent.
               if( VALID_REFRESH_WINDOW> timeSinceRefresh )
               {
                  listener.onStatus( currentPage );
                  
                  CLogger.debugTagged(TAG, listenerName + ".consumePageRefreshed -- Notifying page refresh for: " + currentPage );
               }
               // The page is removed whether or not it was notified. Each list entry therefore
               // produces at most one notification, and stale entries are dropped.
               pagesList.remove( idxCurrPage );
               
               // The previous lastModified is written back rather than the current time, so
               // consuming one page does not extend the window for other pages still listed.
               DataManager.addData( "PagesRefreshed", JSONUtils.toJSONArray( pagesList ), lastModified, RequestSource.NATIVE, null );
            }
            
            CLogger.debugTagged(TAG, listenerName + ".consumePageRefreshed -- done" );
         }
         catch(Exception e)
         {
            CLogger.errorWithThrowable(TAG, listenerName + ".consumePageRefreshed -- problem notifying refresh for this page: " + currentPage, e );
         }
        
      }catch(Exception e){
         
         CLogger.logWithPriority(TAG,Log.ERROR,methodTag+"problem doing notification: ",e);
      }
   }
   
   
   private void notifyPagesOfRefresh( ChunkedResult result )
   {
      final String methodTag = TAG + ".notifyPagesOfRefresh -- ";
      
      final JSONArray remainingKeysJA = result.getRemaining();      
      final ArrayList<String> remainingKeys = JSONUtils.toStringArrayList( remainingKeysJA );
      // These are pages that still have forecast keys outstanding after this chunk. A page listed
      // here is not added below as refreshed, and duplicates are skipped.
      final ArrayList<String> remainingPages =  new ArrayList< String >();
      final ArrayList<String> responsePages =  new ArrayList< String >();
      
      if( remainingKeys != null )
      { 
         for( int i = 0 ; i < remainingKeys.size() ; i++ )       
         { 
            try
            {
               final String remainingKey = remainingKeys.get(i);
               final String keyPage = ForecastHelper.pageCodeFromForecast( remainingKey );
               
               if( keyPage != null && keyPage.length() != 0 )
               {
                  if( ! remainingPages.contains( keyPage ) )
                  {
                     remainingPages.add( keyPage );
                  }
               }
            }
            catch(Exception e)
            {
               // A key whose page lookup fails is skipped, and the loop continues.
               CLogger.warn(TAG, methodTag + "problem getting 'page' code from (remaining) keys");
            }
         }
      }
      
      //
      // account for timeout in seconds
      //
      
      long lastModified  = DataManager.getTimestamp( "PagesRefreshed" );
      long timeRefreshed = System.currentTimeMillis() / 1000L;
      long timeSinceRefresh = timeRefreshed - lastModified;
      
      // Earlier entries are carried over only while the stored list is less than 300 seconds old;
      // otherwise the list restarts from this response. Carried-over pages are kept even if they
      // also appear among the remaining pages.
      if( VALID_REFRESH_WINDOW > timeSinceRefresh )
      {
         JSONArray pagesRefreshedOldJA = DataManager.getDataAsJSONArray( "PagesRefreshed" );         
         if( pagesRefreshedOldJA != null )
         {
            ArrayList<String> pagesRefreshedOld = JSONUtils.toStringArrayList( pagesRefreshedOldJA );
            if( pagesRefreshedOld != null )
            {
               responsePages.addAll( pagesRefreshedOld );
            }
         }
      }
      
      //
      // account for any forecast keys included in this response
      //
      
      final JSONArray responseKeysJA = result.getRequestKeys();      
      final ArrayList< String > responseKeys = JSONUtils.toKeyList( responseKeysJA );
             
      
      for( int i = 0 ; i < responseKeys.size() ; i++ )       
      { 
         try
         {
            final String responseKey = responseKeys.get(i);
            final String keyPage = ForecastHelper.pageCodeFromForecast( responseKey );
            
            if( keyPage != null && keyPage.length() != 0 )
            {
               // A page counts as refreshed only when none of its keys remain. For example, if
               // page P1 has one key in this response but another P1 key is still remaining, P1
               // waits for a later chunk.
               if( ! ( remainingPages.contains( keyPage ) || responsePages.contains( keyPage ) ) )
               {
                  responsePages.add( keyPage );
               }
            }
         }
         catch(Exception e)
         {
            CLogger.warn(TAG, methodTag + "problem extracting page");
         }
      }

      JSONArray pagesRefreshed = JSONUtils.toJSONArray( responsePages );
      // The list is stored with timestamp 0L, unlike notifyPageRefreshed, which writes back the
      // existing timestamp.
      DataManager.addData( "PagesRefreshed", pagesRefreshed, 0L, RequestSource.NATIVE, null );
            
      TaskListener target = getConnectedListener();
      // The connected listener is then offered the current page, provided it appears in the list
      // just stored.
      PageRefreshRequest.notifyPageRefreshed( target );
   }
   
   
   @Override 
   protected void completeForSubclass()
   {
      String methodTag = TAG + ".completeForSubclass -- ";
      
      try
      {
         super.completeForSubclass();
         // Unlike ForecastRefreshRequest, this clears the flag without condition once the base
         // completion returns without throwing.
         ForecastManager.setRefreshInProgress(false);
      }
      catch( Exception e)
      {
         CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "problem: ", e);
      }
   }
   
   
   @Override 
   public String getError()
   {
      return( getErrorMessageFromResponseCode( mResponseCode ) );
   }
   
   
   @Override 
   protected void processData( ApiResponse result )
   {
      String methodTag = TAG + ".processData -- ";
      
      try
      {
         CLogger.debugTagged(TAG , methodTag + "regular 'data' processing starting..." );
            
         super.processData(result);
         
         CLogger.debugTagged(TAG , methodTag + "special processing starting..." );
         
         // Page tracking runs only for chunked results of an explicit refresh. All other results
         // go straight to viewport handling.
         boolean isChunkedResponse = ( result instanceof ChunkedResult );
         
         boolean pratnerRefresh = isExplictForecastRefresh();
         
         if( isChunkedResponse && pratnerRefresh )
         {
            CLogger.debugTagged(TAG , methodTag + "we've determined this is an explict forecast update..." );
            
            notifyPagesOfRefresh( (ChunkedResult)result );
         }
         //
         // report on request keys and viewport keys...
         //
         ArrayList<String> requestKeys = getResponseKeys();
         
         CLogger.debugTagged(TAG , methodTag + "response keys: "+requestKeys.toString() );
         
         // Keys starting with 'V-' are selected from a CopyOnWriteArrayList copy of the response
         // keys.
         ArrayList<String> viewportKeys = DataManager.keysWithPrefixInKeyList(new CopyOnWriteArrayList<>(requestKeys),"V-");
         
         String keysStr = (viewportKeys != null) ? viewportKeys.toString() : "_null_";
                  
         CLogger.debugTagged(TAG , methodTag + "calling checkForUpdatedViewportsInKeys, for viewport keys: "+keysStr);
         
         // The possibly null viewport list is passed as is; the null check comes only afterwards.
         ViewportTiles.updateViewports(viewportKeys);
         
         //
         // clear request keys immediately after use...
         //
         
         requestKeys.clear();
         
         // viewportKeys can be null here, as the log line above also allows.
         if(viewportKeys != null){
            
            viewportKeys.clear();
         }
      }
      catch( Exception e )
      {
         // Any failure is logged, and the steps after it for this response are skipped.
         CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "problem: ", e);
      }
   }
}
