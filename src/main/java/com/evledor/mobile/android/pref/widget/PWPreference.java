package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evledor.mobile.android.R;
import com.evledor.util.UiUtils;

/**
 * Custom view for generic <code>Preference</code> usage.
 */
public class PWPreference extends Preference implements PWStyleable
{
   //===========
   // Constants
   //===========
   public static final String  TAG = "PWPreference";
   
   
   //========================
   // Instance Variable Area
   //========================
   /** Tracks the style level. */
   private int level;

   
   //====================
   // Constructor Area
   //====================
  /**
   * Our constructor.
   */
   public PWPreference(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      applyDefaultStyle();
   }

   
   /**
    * Our constructor.
    */
   public PWPreference(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      applyDefaultStyle();
   }
   
   
   //===================
   // Non-Public Method Area
   //===================
   // applying the styles
   private void applyDefaultStyle()
   {
      // Every instance starts at level 10, a black, bold, size-24 title.
      setStyle(10);
   }
   
   
   /**
    * Applies the generic title font (size 18, normal sans serif) to the given view.
    */
   private void styleTitleGeneric(TextView title)
   {
      // TextView.setTextSize takes sp by default.
      title.setTextSize(18);
      title.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
   }
   
   
   /**
    * @return the resolved RED color. 
    */
   private int getRedColor(View host)
   {
      return UiUtils.getColor(host.getContext(), R.color.red);
   }
   
   
   /**
    * @return hardcoded gray. 
    */
   private int getGrayColor(View host)
   {
      return Color.GRAY;
   }
   
   
   /**
    * @return hardcoded black. 
    */
   private int getBlackColor(View host)
   {
      return Color.BLACK;
   }
   
   
   /**
    * @return the resolved MenuBlue color. 
    */
   private int getMenuBlue(View host)
   {
      return UiUtils.getColor(host.getContext(), R.color.pw_menu_blue);
   }
   
   
   /**
    * Convenience method for slightly lessening the amount of code needed to define a style on the title area.<br>
    * <br>
    * Sets the title to size 24, bold sans serif.
    */
   private void styleTitleBold(TextView title)
   {
      title.setTextSize(24);
      title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
   }
   
   
   /**
    * Make the title area big and red at the same time...
    * 
    * @param view parent view
    */
   private void styleTitleRed(View view)
   {
      // The bound layout must contain android.R.id.title, or this throws NullPointerException. The
      // same holds for android.R.id.summary in the summary styles.
      TextView title = (TextView)view.findViewById(android.R.id.title);
      title.setTextColor(getRedColor(view));
      styleTitleBold(title);
   }
   
   
   /**
    * Not as bold as some of the other font style effects.
    * 
    * @param view parent view
    */
   private void styleTitleGray(View view)
   {
      TextView title = (TextView)view.findViewById(android.R.id.title);
      title.setTextColor(getGrayColor(view));
      styleTitleGeneric(title);
   }
   
   
   /**
    * Big, bold and black.
    * 
    * @param view parent view
    */
   private void styleTitleBlack(View view)
   {
      TextView title = (TextView)view.findViewById(android.R.id.title);
      title.setTextColor(getBlackColor(view));
      styleTitleBold(title);
   }
   
   
   /**
    * Make the summary area red.
    * 
    * @param view parent view
    */
   private void styleSummaryRed(View view)
   {
      TextView summary = (TextView)view.findViewById(android.R.id.summary);
      summary.setTextColor(getRedColor(view));
   }
   
   
   /**
    * Make the summary area menu blue.
    * 
    * @param view parent view
    */
   private void styleSummaryBlue(View view)
   {
      TextView summary = (TextView)view.findViewById(android.R.id.summary);
      summary.setTextColor(getMenuBlue(view));
   }
   
   
   /**
    * Make the title area bold and menu blue, on a tangarine background.
    * 
    * @param view parent view
    */
   private void styleTitleHighlight(View view)
   {
      TextView title = (TextView)view.findViewById(android.R.id.title);
      title.setTextColor(getMenuBlue(view));
      styleTitleBold(title);
      title.setBackgroundColor(UiUtils.getColor(view.getContext(), R.color.tangarine));
   }
   

   @Override
   protected void onBindView(View view)
   {
      super.onBindView(view);
      
      // Styling is reapplied on every bind. Levels 40 and 50 only recolour the summary and leave
      // the title as it is.
      switch (level) {
         case 0: styleTitleGray(view);       break;
         case 10: styleTitleBlack(view);     break;
         case 20: styleTitleRed(view);       break;
         case 30: styleTitleHighlight(view); break;
         
         case 40: styleSummaryRed(view);     break;
         case 50: styleSummaryBlue(view);    break;
      }
   }
   
   
   /**
    * Method used to set the style that will be applied by this type.
    * 
    * @param level the style level; anything other than 20 or 30 becomes 10.
    */
   @Override
   public void setStyle(int level)
   {
      // Any other level falls to 10, e.g. setStyle(25) gives the black bold title. No refresh
      // happens here, so a bound view changes only on its next bind.
      switch (level) {
         case 20 :  this.level = 20; break;
         case 30 :  this.level = 30; break;
         // leave the 10 here just in case default ever changes.
         case 10 :// intentional control flow
         default :  this.level = 10; break;
      }
   }
}
