package com.evledor.mobile.android.locn;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object dedicated to managing the global state of the "locations" 
 *  presented here  
 */
public abstract class LocationMenu 
{
  /**
   * -1 marks "no location"; getMenuLabel and getMenuPosition return early for it, and
   * selectFirstLocation falls back to it when the first id can't be used.
   */
  public static final long    INVALID_LOCATION_ID    = -1;
  public static final String  INVALID_LOCATION_LABEL = null;
  
  public static final int  INVALID_MENU_INDEX   = -1;
  
  private final static String       LOCN_ID  = "id"    ;
  private final static String       LOCN_LABEL = "label" ;

  private final static String       TAG          = "LocnMenu";
  
  
  /**
   * Compared with the DataManager "Locations" timestamp; an equal value skips the rebuild. It
   * stays 0 after a rebuild that produced no rows, so the next refresh with a nonzero timestamp
   * rebuilds again.
   */
  private volatile static long                  lastTimestamp        = 0;  // the time stamp of the location data as of the last menu rebuild
  
  private final static Object menuLock = new Object();

  
  /**
   * Shared list of LocationItem rows. refreshLocationData clears and refills this same object, so
   * anyone holding the reference sees the new contents.
   */
  private static final ArrayList locations = new ArrayList(); 

  /**
   * Returns the live list, not a copy; the lock covers only this read of the field.
   */
  public static ArrayList getLocations() {
    synchronized (locations) { return locations; }
  }
  
  
  /**
   * The first use of this class loads the list and, with both flags true, stores the first
   * location as current when none is set or the stored one is absent.
   */
  static 
  {
    refreshLocationMenu( true  // selectIfNone
                        ,true  // replaceIfMissing
                      );
  }



  /**
   * Get the respective label of a given menu item id
   *
   * @param locationId - unique identifier of menu item; 
   *                     ie: the "id" key of a "Location" table row
   *
   * @return the label of the matching location, else INVALID_LOCATION_LABEL
   */
  public synchronized static String getMenuLabel( long locationId ) 
  {
    // -1 must be rejected here: every row whose id fails to parse leaves id at -1 and would
    // otherwise match.
    if ( INVALID_LOCATION_ID == locationId  )
      return INVALID_LOCATION_LABEL;
      
    try
    {
      // synchronize the list object, then enumerate through the items in it
      List list = Collections.synchronizedList( getLocations() );
      synchronized (list) 
      {
        int size = list.size();
        for (int i = 0; i < size; i++)
        {
          LocationItem item = (LocationItem) list.get(i);

          if (item != null)
          {
            int id = -1;
            // Ids are stored as strings. One that isn't an int, such as the add-location id or a
            // value beyond int range, stays -1 and never matches.
            try {   id = Integer.parseInt( item.locationId );  } 
            catch (NumberFormatException nfe) {}
            if ( id == locationId ) 
              return item.label;
          }
        }          
      }
    }
    catch (Exception e)
    {
      CLogger.logWithPriority(TAG, Log.ERROR, 
          "getMenuLabelOfLocationId -- problem: ", e);
    }
    
    return INVALID_LOCATION_LABEL;
  }
  
  
  /** 
   *  get the respective position of the given location id
   *  
   *  @param locationId - unique identifier of menu item; ie: the "id" key of a Location table row
   *  
   *  @return the menu index of the given location id, else -1 upon unknown / invalid locationId
   */
  public synchronized static int getMenuPosition( long locationId )
  {
    // Same early return as getMenuLabel, for the same reason: unparsable rows carry an id of -1.
    if ( INVALID_LOCATION_ID == locationId )
      return INVALID_MENU_INDEX;
      
    try 
    {
      // synchronize the list object, then enumerate through the items in it
      List list = Collections.synchronizedList( getLocations() );
      synchronized (list) 
      {
        int size = list.size();
        for (int i = 0; i < size; i++)
        {
          LocationItem item = (LocationItem) list.get(i);

          if (item != null)
          {
            int id = -1;
            try {   id = Integer.parseInt( item.locationId );  } 
            catch (NumberFormatException nfe) {}
            // The list index is the menu position, so the adapter rows must be in this same order.
            if ( id == locationId )
              return i;
          }
        }          
      }
    }
    catch (Exception e)
    {
      CLogger.logWithPriority(TAG, Log.ERROR, 
          "getMenuPositionOfLocationId -- problem: ", e);
    }

    return INVALID_MENU_INDEX;
  }

  
  /**
   * Retrieve the location list via DataManager and build a new list
   * of menu items from it.
   * 
   * @return the new list; empty if no usable location data was found
   */
  private static ArrayList buildLocnList()
  {
    // Always returns a list, never null; on a JSON error it keeps the rows added before the bad
    // element.
    final ArrayList list = new ArrayList();

    try
    {
      final JSONArray changesAry = DataManager.getDataAsJSONArray( "Locations" );

      if (changesAry != null)
      {
        final int count = changesAry.length();
        for (int i = 0; i < count; i++)
        {
          // getJSONObject throws if the element isn't an object; the catch below ends the whole
          // loop, so later rows are dropped.
          final JSONObject row = changesAry.getJSONObject(i);
          if (row != null)
          {
            // optString gives "" for an absent key, so the isEmpty check rejects missing and empty
            // values alike.
            final String  newLocnKey = row.optString( LOCN_ID    );
            final String  newMenuLabel    = row.optString( LOCN_LABEL );

            if (   TextUtils.isEmpty(newLocnKey   )
                || TextUtils.isEmpty(newMenuLabel))
            {
              CLogger.log(TAG, Log.ERROR, "makeLocnList -- "
                            + "Location failed to have non-empty key &/or label");
              continue;
            }

            list.add( new LocationItem(newLocnKey, newMenuLabel));
          }
        }
      }
      else CLogger.log( TAG, 
          Log.WARN, 
          "makeLocnList -- Location data is currently empty/null!");
    }
    catch (JSONException e)
    {
      CLogger.logWithPriority( TAG, 
          Log.ERROR, 
          "makeLocnList -- unable to setup locations array: ", e);
    }

    return list;
  }
  

  /** 
   * Refresh the internal states of menu situation
   */
  private static boolean refreshLocationData() 
  {
    // Returns true only when a rebuild produced at least one row. It returns false on an unchanged
    // timestamp, an empty result or an exception.
    try 
    {
      boolean dataChanged = false;
      
      final long timestamp 
              = DataManager.getTimestamp( "Locations" );

      // If the timestamp hasn't changed, no change in data
      if (lastTimestamp == timestamp)
      {
        CLogger.log(TAG, Log.VERBOSE, "refreshLocationData -- No changes (same timestamp)");
        return false;
      }

      // Rebuild list from DataManager data
      final ArrayList list = buildLocnList();

      CLogger.log( "Locn", 4, 
          "refreshLocationData -- locn list change (via DM) detected...");

      // The clear and the refill happen under the list's own lock, so readers locking `locations`
      // never see it half built.
      synchronized (locations) 
      {
        CLogger.log(TAG, Log.INFO, "refreshLocationData -- "
                         + "Rebuilding menu; timestamp changed");

        locations.clear();
        // Only a non-empty rebuild records the new timestamp. For example, if timestamp 500 gives
        // no rows, lastTimestamp stays 0 and 500 is tried again.
        lastTimestamp = 0;  // make sure we're not locking out anything here

        locations.addAll( list );
        // Assignment inside the test: dataChanged becomes true only when the new list has rows.
        if ( dataChanged = !locations.isEmpty() )
          lastTimestamp = timestamp;
      }

      return dataChanged;
    } 
    catch (Exception e)
    {
      CLogger.logWithPriority(TAG, Log.ERROR, "refreshLocationData -- Problem: ", e);
    }
    
    return false;  
  }
  
  
  /**
   * Create new list containing LocationsItem objects. If selectIfNone 
   * argument is set to true, then choose and assign current location.
   * 
   * @param selectIfNone, if true, then ensure an ID is assigned
   * @param replaceIfMissing, if true, re-sets ID if it's not found in list
   */
  public synchronized static void refreshLocationMenu( boolean selectIfNone
                                                      ,boolean replaceIfMissing 
                                                     )
  {
    CLogger.debugTagged( TAG, "refreshLocationMenu -- selectIfNone? " + selectIfNone
                              + " ; replaceIfMissing? " + replaceIfMissing);
    // The data refresh and the choice of current id run as one unit under menuLock.
    synchronized (menuLock)
    {
      try {
        
        // "refresh" location list via DataManager first
        LocationMenu.refreshLocationData();
        
        // this would be a bogus situation; but it might be possible
        if ( locations.size() == 0 )
        {
          CLogger.warn( TAG, 
              "refreshLocationMenu -- There are no locations, clearing current location id & name !");
          // With no rows, the stored id is cleared whatever the flags say.
          SettingsManager.clearCurrentLocationId();
          return;
        }
        
        // Get the current id
        long currLocationId = SettingsManager.getCurrentLocationId();
        
        // do we need to select the first location in the menu ?
        if (    selectIfNone 
             && INVALID_LOCATION_ID == currLocationId  )
        {
          CLogger.debugTagged( TAG, "refreshLocationMenu --  "
                                 + "-- Current Location Id invalid, choosing first location");
          selectFirstLocation();
        }
        
        // re-position on given location id, unless requested to clear / replace it
        // if the given id is not found in the got / refreshed 
        else if ( INVALID_MENU_INDEX == getMenuPosition( currLocationId ) )
        {
          // Also reached with an invalid id when selectIfNone is false, because getMenuPosition
          // returns -1 for it.
          CLogger.debugTagged( TAG, "refreshLocationMenu -- Current Location id "
              + "does not exist in the locations list");
          
          // With replaceIfMissing false, a stale id is left stored as it is.
          if (replaceIfMissing) {
            CLogger.debugTagged( TAG, 
                "refreshLocationMenu -- Attempting to select first item.");
            selectFirstLocation();
          }
        }
        
        else CLogger.debugTagged( TAG, "refreshLocationMenu -- Current "
            + "location id is valid, and was found in the location list");
        
        // Just some logging
        CLogger.debugTagged( TAG, "refreshLocationMenu -- "
            + "currLocationId maps to position {" 
            + getMenuPosition( SettingsManager.getCurrentLocationId() )
            + "} in the location list: (-1 is INVALID, 0 is first)");
        
      } catch (Exception e) {
        CLogger.logWithPriority(TAG, Log.ERROR, 
            "refreshLocationMenu -- problem: ", e);
      }
    }
  }
  

  /**
   * Stores the first row's id as current. An empty list, a null first row, the add-location row or
   * an id that isn't a long clears the stored id instead, through the finally block.
   */
  public synchronized static void selectFirstLocation()
  {
    try 
    {
      // synchronize the list object, then look at its first item
      final List list = Collections.synchronizedList(getLocations());
      synchronized (list) 
      {
        final int size = list.size();
        boolean selected = false;
        try {
          if (size > 0)
          {
            LocationItem item = (LocationItem) list.get(0);
            if (item != null)
            {
              long newCurrId = INVALID_LOCATION_ID;
              final String newCurrIdString = item.locationId;
              // The add-location id isn't numeric; skipping the parse leaves newCurrId at -1, so
              // the id is cleared.
              if ( !LocationItem.ADD_LOCATION_ID.equals( newCurrIdString ) )
              {
                try {    newCurrId = Long.parseLong( newCurrIdString );  } 
                catch (NumberFormatException nfe) 
                  {
                    CLogger.logWithPriority(TAG, Log.ERROR,
                        "selectFirstLocation "
                        + "-- new location 'id' could not be converted to a long: ",
                        nfe);
                  }
              }

              // A parsed value of -1 is treated as unusable too.
              if ( LocationMenu.INVALID_LOCATION_ID != newCurrId ) 
              {
                SettingsManager.saveCurrentLocationId( newCurrId 
                                                      ,"LocationMenu.selectFirstLocation" 
                                                      ,RequestSource.NATIVE
                                                     );
                selected = true;  // OK!
              }
            }
          }
        } 
        catch (Exception e) { 
          CLogger.logWithPriority(TAG, Log.ERROR, 
              "selectFirstLocation -- problem: ", e);
        } 
        finally         {
          // no usable first location was selected; clear the stored id
          if ( !selected ) {
            SettingsManager.clearCurrentLocationId();
            CLogger.warn( TAG, 
                "selectFirstLocation -- failed to select first row (size: " 
                              +   size 
                              + "). Clearing 'id'"
                        );
          }
        }
      }
    } catch (Exception e) { 
      CLogger.logWithPriority(TAG, Log.ERROR, 
          "selectFirstLocation -- problem: ", e);
    }
  }

  
}
