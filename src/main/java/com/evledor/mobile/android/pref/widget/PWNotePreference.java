package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom preference type whose sole purpose is to allow for making notes that
 * you want on as part of your preference layout.
 */
public class PWNotePreference extends Preference
{
   private static final String TAG = PWNotePreference.class.getSimpleName();
   
   /**
    * Our constructor.
    */
   public PWNotePreference(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   
   /**
    * Override of the Preference method. If the created view is a LinearLayout whose
    * first child is a TextView, that TextView gets a fixed padding.
    */
   @Override
   public View onCreateView(ViewGroup parent)
   {
      View view = super.onCreateView(parent);
      
      if (view != null) {
         if (view instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout)view;
            // Only a LinearLayout whose first child is a TextView is changed. Any other view is
            // returned as created.
            View v0 = ll.getChildAt(0);
            if (v0 != null) {
               if (v0 instanceof TextView) {
                  TextView tv = (TextView)v0;
                  int padLeft     = tv.getPaddingLeft();
                  int padRight    = tv.getPaddingRight();
                  int padBottom   = tv.getPaddingBottom();
                  
                  // These are pixel values, not dp, so the on-screen spacing varies with screen
                  // density.
                  final int PAD_LEFT = 36;
                  final int PAD_BOTTOM = 3;
                  // The top and right padding are zeroed, not kept.
                  tv.setPadding(
                     PAD_LEFT,   // left
                     0,          // top
                     0,          // right
                     PAD_BOTTOM  // bottom
                  );
               }
            }
         }
      }
      
      return view;
   }
   
   
   /**
    * Our constructor.
    */
   public PWNotePreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   
   /**
    * Our constructor.
    */
   public PWNotePreference(Context context)
   {
      super(context);
   }
}
