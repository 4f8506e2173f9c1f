package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Custom preference type that properly supports multi-line titles.
 *
 */
public class PWMultilinePreference extends Preference
{
   @SuppressWarnings("unused")
   private final static String TAG = PWMultilinePreference.class.getSimpleName();
   
   /**
    * Our constructor.
    */
   public PWMultilinePreference(Context context)
   {
      super(context);
   }

   
   /**
    * Our constructor.
    */
   public PWMultilinePreference(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   
   /**
    * We override this method, call the super method, and then do our updates.
    */
   @Override
   protected void onBindView(View view)
   {
      super.onBindView(view);
      
      TextView title = (TextView)view.findViewById(android.R.id.title);
      if (title != null) {
         // The stock title is single-line and ellipsized. Clearing both lets long titles wrap.
         // This has to run after super.onBindView, which binds the view.
         title.setSingleLine(false);
         title.setEllipsize(null);
      }
   }

   
   /**
    * Our constructor.
    */
   public PWMultilinePreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
}
