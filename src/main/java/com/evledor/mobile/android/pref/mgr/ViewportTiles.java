/*
 * Turns a list of viewport keys into tile URL strings for map tiles. updateViewports first checks
 * login and offline state through SettingsManager, maps each key to a forecast with
 * ForecastHelper, sorts the forecasts, and fetches each matching viewport object from DataManager.
 * downloadTiles then reads the zoom and the tile bounds from each viewport and walks every tile in
 * the rectangle. urlForTile and urlPiece fill each tile's coordinates into the template stored in
 * the TILE_URL setting. Failures are logged and swallowed rather than thrown to the caller.
 */
package com.evledor.mobile.android.pref.mgr;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class ViewportTiles
{    
    private static final String TAG = "VportHlpr";
    
    private static final String VPORT_KEY = "key";
    /**
     * Both keys hold "key"; TILE_KEY is the field read from each sorted forecast entry to get the
     * viewport's DataManager key.
     */
    private static final String TILE_KEY = "key";

    /**
     * Single-letter fields of a viewport object: the zoom level and the west, north, east and
     * south tile indices.
     */
    private static final String ZOOM_KEY = "Z";
    private static final String WEST_KEY = "W";
    private static final String NORTH_KEY = "N";
    private static final String EAST_KEY = "E";
    private static final String SOUTH_KEY = "S";

    /**
     * Selects which side of the first "{" in the tile URL template urlPiece returns.
     */
    private enum UrlPart
    {
        PREFIX( 0 ),
        SUFFIX( 1 )
        ;
        
        private final int value;
        
        UrlPart( int part )
        {
            this.value = part;
        }
    };

    /**
     * Setting that holds the tile URL template; everything before its first "{" is the prefix and
     * the rest is the suffix with {x}, {y} and {z} placeholders.
     */
    private static final String TILE_URL = "Maps_TileOverrideUrl";
    private static final String TILE_COUNT = "count";
    private static final String TILE_NAMES = "tiles";

    private static final int INVALID_VALUE = Integer.MIN_VALUE;
    
    private static final boolean SAVE_TILE_INFO_TO_DATAMGR = false;

    
    /**
     * A null or empty list returns before any settings are read. Elements must be Strings; a
     * ClassCastException lands in the outer catch and abandons the remaining keys.
     */
    public static void updateViewports( ArrayList aViewportKeyArray )
    {        
        int     keyCount = 0;   

        // check for return array of viewport key strings before processing 

        if ( aViewportKeyArray != null )
        {
            keyCount = aViewportKeyArray.size();
        }
        if ( keyCount == 0 )
        {
            CLogger.debugTagged( TAG, "checkForUpdatedViewportsInKeys -- Returned viewport key list is empty/null. Nothing to do. Exiting..." );
            return;
        }
                
        // convert the keys returned to full forecast JSON objects

        boolean isLoggedIn = SettingsManager.isLoggedIn();
        boolean isOffline  = SettingsManager.isOffline();
        if ( isLoggedIn && ! isOffline ) 
        {    
            try
            {
                // make forecast entries from the viewport keys ...

                JSONArray forecasts = new JSONArray();
            
                for ( int i = 0; i < keyCount; i++ ) 
                {
                    String key = (String) aViewportKeyArray.get( i );
                    JSONObject fc = ForecastHelper.forecastForKey( key );
        
                    if ( fc != null ) 
                    {
                        forecasts.put( fc );
                    }
                }                    
                                
                // The count comes from the unsorted array and is then used to index sortedPage.
                int pageLen = forecasts.length(); 
                if ( pageLen == 0 ) 
                {
                    CLogger.debugTagged( TAG, "checkForUpdatedViewportsInKeys -- No matching viewports in forecast? Exiting...");
                    return;
                }

                JSONArray sortedPage = ForecastHelper.sortForecastArray( forecasts );
                if ( sortedPage != null ) 
                {
                    // A single array is shared by every viewport in this call, so URLs from all
                    // viewports accumulate in it.
                    JSONArray tileUrls = new JSONArray();
                    
                    for ( int i=0; i < pageLen; i++ ) 
                    {
                        // The per-viewport catch lets one bad entry be logged while the loop moves
                        // on to the next.
                        try 
                        {
                            String vportKey = sortedPage.getJSONObject( i ).getString( TILE_KEY );
                            JSONObject vport = DataManager.getDataAsJSONObject( vportKey );
                            if ( vport != null ) 
                            {
                                CLogger.debugTagged( TAG, "checkForUpdatedViewportsInKeys -- Attempting tile download for Viewport with key: " + vportKey );
                                downloadTiles( vport, vportKey, tileUrls );
                            }
                            else 
                            {
                                CLogger.info( TAG, "checkForUpdatedViewportsInKeys -- No matching Viewport for key: " + vportKey );
                            }
                        } 
                        catch ( Exception e ) 
                        {
                            CLogger.logWithPriority( TAG, Log.ERROR, "checkForUpdatedViewportsInKeys -- Problem getting tiles for viewport", e );
                        }
                    }
                }
            }
            catch ( Exception e2 )
            {
                CLogger.logWithPriority( TAG, Log.ERROR, "checkForUpdatedViewportsInKeys -- Problem: ", e2 );
            }
        }
        else
        {
            CLogger.debugTagged( TAG, "checkForUpdatedViewportsInKeys -- offline/not logged in. Exiting...");
        }
    }
    
    
    /**
     * If any of the five fields is missing or is not an int, the method logs and returns without
     * adding anything to aTileUrls.
     */
    private static void downloadTiles( JSONObject aViewport, String aViewportKey, JSONArray aTileUrls )
    {
        int zoom = INVALID_VALUE;
        int west = INVALID_VALUE;
        int north = INVALID_VALUE;
        int east = INVALID_VALUE;
        int south = INVALID_VALUE;

        try 
        {
            zoom = aViewport.getInt( ZOOM_KEY );
            west = aViewport.getInt( WEST_KEY );
            north = aViewport.getInt( NORTH_KEY );
            east = aViewport.getInt( EAST_KEY );
            south = aViewport.getInt( SOUTH_KEY );
        } 
        catch ( Exception e ) 
        {
            String   note = "downloadTilesForViewport -- unable to get viewport settings: ";
            CLogger.logWithPriority( TAG, Log.ERROR, note, e );
            return;
        }
    
        // Tiles per axis at this zoom, e.g. zoom 3 gives 8.
        int count = 1 << zoom; // count = power(2, zoom)
    
        // A viewport crossing the antimeridian has east below west; with count 8, west 6 and east
        // 2, east becomes 10, so x runs 6 to 9.
        if ( east < west ) 
        {
            east += count;  // merc projection wraps around the world
        }    
        // The prefix is only used to log full URLs; the stored entries are suffixes alone.
        final String urlPrefix = ViewportTiles.urlPiece( UrlPart.PREFIX );

        try
        {
            JSONArray tileInfo = aTileUrls;
            
            // Both ranges are half-open (north and west included, south and east excluded), so
            // south <= north or east <= west yields no tiles.
            for ( int yCurr = north; yCurr < south; yCurr++ ) 
            {
                for ( int xCurr = west; xCurr < east; xCurr++ ) 
                {
                    // Folds wrapped indices back into 0..count-1: with count 8, x values 8 and 9
                    // become tiles 0 and 1.
                    int tmp = (xCurr % count);
                    
                    String  tileUrl = ViewportTiles.urlForTile( zoom, tmp, yCurr );
                    if ( tileUrl == null )
                    {
                        CLogger.warn( TAG, "downloadTilesForViewport -- Problem constructing tile url!" );
                    }
                    else
                    {
                        tileInfo.put( tileUrl );                         
                        CLogger.debugTagged( TAG, "downloadTilesForViewport -- Tile url: " + new StringBuilder( 100 ).append( urlPrefix ).append( tileUrl ).toString() );
                    }
                }    
            }
        }
        catch ( Exception e ) 
        {
            String   note = "downloadTilesForViewport -- problem generating list of tiles: ";
            CLogger.logWithPriority( TAG, Log.ERROR, note, e );
        }    
    }
    
    
    /**
     * Replaces only the first {x}, {y} and {z} in the suffix, e.g. "{z}/{x}/{y}.png" with zoom 3,
     * x 6, y 2 gives "3/6/2.png". A null suffix throws inside the try, and null is returned.
     */
    private static String urlForTile( int aTileZoom, int aTileX, int aTileY )
    {
        String retval = null;
        
        try
        {
            retval = urlPiece( UrlPart.SUFFIX ).replaceFirst( "\\{x\\}", String.valueOf( aTileX ) );
         
            retval = retval.replaceFirst( "\\{y\\}", String.valueOf( aTileY ) );
            retval = retval.replaceFirst( "\\{z\\}", String.valueOf( aTileZoom ) );
        }
        catch ( Exception e )
        {
            CLogger.errorWithThrowable( TAG, "problem in urlSuffixForTileAtZoom: ", e );
        }
        
        return retval;
    }
    
    
    /**
     * Reads the setting again on every call, so each tile triggers a fresh lookup. For
     * "base/{z}/{x}/{y}" the prefix is "base/" and the suffix is "{z}/{x}/{y}". A "{" at index 0,
     * a missing "{", or a null setting returns null.
     */
    private static String urlPiece( UrlPart aWhichPiece )
    {
        String retval = null;
        
        try 
        {
            final String zipXml = SettingsManager.getSettingAsString( TILE_URL );
    
            final String pw = "{";
            final int tilesLoc = zipXml.indexOf( pw );
        
            if ( tilesLoc > 0 ) 
            {
                if ( UrlPart.PREFIX == aWhichPiece )
                {
                    retval = zipXml.substring( 0, tilesLoc );
                }
                else 
                {
                    retval = zipXml.substring( tilesLoc );
                }
            }
        }
        catch ( Exception e )
        {
            CLogger.unconditionalInfoWithThrowable( TAG, "problem in urlPieceForTiles: ", e );
        }
        
        return retval;
    }

}
