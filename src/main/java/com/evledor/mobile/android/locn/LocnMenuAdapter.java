package com.evledor.mobile.android.locn;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the caller's list; items is that same reference, so getCount and getItem follow changes
 * made to it.
 */
class LocnMenuAdapter extends ArrayAdapter
{
  private static final String TAG = "LocnMenuAdapter";

  private final LocationsActivity activity;
  /**
   * Starts at 0, so row 0 reports selected until setSelectedPosition is called.
   */
  private           int            selectedPosition;
  private final     int            noSelection      = -1;

  /**
   * Placeholder until the constructor stores the caller's list.
   */
  private List                     items            = Collections.EMPTY_LIST;

  public LocnMenuAdapter( @NonNull LocationsActivity context 
                         ,@NonNull ArrayList         objects )
  {
    super( context, R.layout.locn_row, objects );

    this.activity = context;
    this.items    =  objects;

    CLogger.debugTagged( TAG, "in constructor; count: " + getCount() );
  }

  /**
   * Called to ensure that the data this adapter represents, is still current
   * (the list may have either been cleared, or items changed positions.)
   *
   * Purpose is to ensure that the following getters (ie: getItem and getCount)
   * will be seeing consistent data.
   */
  private void ensureUpToDate() {
    // currently nothing to do
  }

  @Override
  public LocationItem getItem( int position )
  {
    // A bad position or a non-LocationItem element is logged and gives null; getView then leaves
    // that row unbound.
    try {   return (LocationItem) items.get( position );  }
    catch (Exception e)
    {
      CLogger.logWithPriority(
           TAG, Log.ERROR,
           "getItem -- problem: ", e   );
    }
    
    return null;
  }
  
  public int getSelectedPosition() {
    return selectedPosition;
  }

  public boolean isSelected( int position ) {
    return getSelectedPosition() == position;
  }

  public void setSelectedPosition( int position )
  {
    ensureUpToDate();

    // Ensure integrity of position, given the current count (assuming the
    // given position index value is also valid)
    final int count = getCount();

    // assumption is one item should always quality as the "add" item
    if (   count > 1
        && ( position < count-1 ) )
      selectedPosition = position;
    else {
      selectedPosition = noSelection;
    }
  }
  
  @Override
  public int getCount()
  {
    return items == null ? 0 : items.size();
  }

  @NonNull
  @Override
  public View getView( int position, View convertView, @NonNull ViewGroup parent )
  {
    LocnRowWrapper wrapper;

    ensureUpToDate();

    // Rows are recycled. The wrapper rides in the view's tag, so the inflate happens once per
    // view.
    if ( convertView == null )
    {
      convertView = LayoutInflater.from( activity )
                                  .inflate( R.layout.locn_row, parent, false );
      wrapper = new LocnRowWrapper( convertView, activity );
      convertView.setTag( wrapper );
    }
    else {
      wrapper = (LocnRowWrapper) convertView.getTag();
    }

    wrapper.updateFromModel( getItem( position )
                           , position
                           , isSelected( position ) 
                          );

    return convertView;
  }

}
