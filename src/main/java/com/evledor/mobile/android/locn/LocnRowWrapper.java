/*
 * A reusable holder for one inflated location row. It caches the label and icon views, binds a
 * LocationItem into them through updateFromModel, and listens for clicks on the label, passing the
 * bound item to the activity. Because a recycled row keeps its wrapper, the fields always describe
 * the item bound most recently.
 */
package com.evledor.mobile.android.locn;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

class LocnRowWrapper implements View.OnClickListener 
{
  private final static String TAG = "LocnRowWrapper";

  View rowView;
  TextView labelView;
  ImageView iconView;
  boolean checked;
  private int position;
  private LocationItem location;
  private LocationsActivity activity;

  LocnRowWrapper( View rowView
                 ,LocationsActivity activity 
                )
  {
    this.rowView = rowView;
    this.activity = activity;
  }

  /**
   * Expects location to be non-null, which updateFromModel guarantees before calling this. A null
   * label is shown as empty text, so a recycled row does not keep the previous label.
   */
  private void bindRowContents()
  {
    String methodName = "setAsLocn";
    String label = location.label;
      
    TextView tv = getLabelView();
    
    if ( tv == null )
    {
      CLogger.warn( TAG, methodName
                        + "Text view is null!"
                  );
      return ;
    }
      
    if ( label != null )
      tv.setText( label );
    
    else {
      tv.setText( ""    );
      CLogger.debugTagged( TAG,
                          methodName
                        + "model's label was null!"
                  );
    }
  
    CompoundButton button = getRadioButton();

    // the 'add location' row won't have a button
    if (button != null)
      button.setChecked( checked );
    
    tv.setOnClickListener( this );
    
    // possibly show the icon view
    ImageView imgView = getIconView();
    // The icon is made visible only for the add-location row.
    if (    ( imgView  != null ) 
         && (   location.isAddLocation() ) 
       )
      imgView.setVisibility(View.VISIBLE);
  }
  
  
  ImageView getIconView()
  {
    if ( iconView == null)
    {
      iconView = rowView.findViewById( R.id.locn_row_icon);
    }
    
    return iconView;
  }
  
  
  TextView getLabelView()
  {
    if ( labelView == null)
    {
      labelView = rowView.findViewById( R.id.locn_row_label);
    }
    
    return labelView;
  }
  
  /**
   * Unlike the label and icon views, the button is not cached; it is looked up again on every
   * call.
   */
  RadioButton getRadioButton() 
  {
    return (RadioButton) rowView.findViewById( R.id.radio);
  }
  
  
  void updateFromModel( LocationItem model, int position, boolean checked )
  {
    // A null model leaves the row, and the item a click would report, exactly as they were last
    // bound.
    if (model == null) 
    {
      CLogger.log( TAG, 
                   Log.ERROR,
                   "LocnRowWrapper.updateRowFromModel -- model is null. Exiting."
                 );
      return;
    }
    
    this.location     = model;
    this.position     = position;
    this.checked      = checked;
    
    bindRowContents();
  }

  // Create menu item click listener
  @Override
  public void onClick( View view ) 
  {
    // Reports the item bound most recently; this is null if no bind has succeeded yet.
    activity.onLocationSelected( location );
  }
}
