/*
 * A plain model for one row of the location menu: an id string plus the label shown for it. A
 * reserved id marks the extra "add location" row, whose label comes from a string resource.
 * Equality and hashing use both fields, and the display text is the label.
 */
package com.evledor.mobile.android.locn;

import android.content.Context;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.Arrays;
import java.util.Objects;

public class LocationItem
{
  private static final String TAG = "j";

  public static final String ADD_LOCATION_ID = "Add-Locn";    //  may not "clash" with 'real' Id value

  String locationId;
  String label;
  
  private static final boolean showFullDetails = false;

  public LocationItem(String locationId, String label)
  {
    this.locationId = locationId;
    this.label      = label;
  }
  
  
  /**
   * Returns null, rather than throwing, when there is no application context or when the resource
   * lookup fails; the failure is logged.
   */
  public static LocationItem createAddLocation()
  {
    final Context ctxt = EvleDorApp.getAppContext();
    
    if ( ctxt == null ) 
      return null;
    
    try
    {
      final String addLabel = ctxt.getResources().getString(
                                        R.string.locations_addlocationrow_title  );
      return new LocationItem( LocationItem.ADD_LOCATION_ID, addLabel );
    }
    catch (Exception e)
    {
      final String methodName = "makeAddLocation";
      CLogger.logWithPriority( TAG, Log.ERROR,
          methodName + " -- problem: ", e);
    }
    
    return null;
  }
  
  public boolean isAddLocation() {
    return isAddLocationId();
  }
  
  /**
   * The constant is the receiver, so an item whose id is null simply reports false.
   */
  public boolean isAddLocationId() {
    return ADD_LOCATION_ID.equals( locationId );
  }


  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Comparing with getClass means an instance of a subclass is never equal to a plain
    // LocationItem.
    if (o == null || getClass() != o.getClass()) return false;
    LocationItem that = (LocationItem) o;

    if (!Objects.equals(locationId, that.locationId)) return false;
    return Objects.equals(label, that.label);
  }

  @Override
  public int hashCode()
  {
    // Combines the same two fields that equals compares, and accepts nulls, so equal items always
    // hash alike.
    return Arrays.hashCode(new Object[]{locationId, label});
  }


  @Override
  public String toString()
  {
    // This is the label verbatim, so an item built with a null label yields null here.
    return label;
  }
}
