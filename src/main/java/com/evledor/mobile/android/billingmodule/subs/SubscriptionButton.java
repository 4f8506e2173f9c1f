/*
 * A custom ConstraintLayout that inflates a subscription-choice button with an icon, a title and
 * monthly and annual price texts, filling them from XML styled attributes. Its own selected flag
 * replaces the view's built-in selection state and drives a gradient background and a checked or
 * unchecked icon. The constructor runs init, which inflates and fills the child views; each setter
 * keeps the stored string and its text view in step, then requests a redraw and relayout.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.SubscriptionStyleables;
import com.evledor.mobile.android.util.CLogger;

import java.util.Objects;

public class SubscriptionButton extends ConstraintLayout {
   private static final String TAG = SubscriptionButton.class.getSimpleName();

   private String annualPrice;
   private TextView annualPriceView;
   private String buttonTitle;
   private ImageView iconView;
   private String monthlyPrice;
   private TextView monthlyPriceView;
   private TextView titleView;
   /**
    * Backs the overridden isSelected and setSelected instead of View's own selection state.
    */
   private boolean selectedState;


   public SubscriptionButton(Context context) {
      // Passes null attributes, so every styled value read later comes back null and the texts
      // start empty.
      this(context, null);
   }

   public SubscriptionButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs);
   }


   private void init(Context context, AttributeSet attrs) {
      final String TAG_METHOD = TAG + ".init -- ";

      // A null context is logged and construction continues with nothing inflated, leaving the
      // child view fields null.
      try {
         Objects.requireNonNull(context, "context was null");
      }
      catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem: ", e);
         return;
      }

      inflateAndPopulate(context, attrs);
   }


   /**
    * Blue gradient when selected, grey gradient otherwise.
    */
   protected void applyBackground(Context context, boolean isSelected) {
      final Drawable back = ContextCompat.getDrawable(context,
                                                      isSelected
                                                      ? R.drawable.btn_blue_gradient
                                                      : R.drawable.btn_grey_gradient);
      setBackground(back);
   }

   protected void applyIcon(Context context, boolean isSelected) {
      final int id = isSelected
                     ? R.drawable.btn_subscription_checked
                     : R.drawable.btn_subscription_unchecked;
      // iconView stays null if inflation or lookup failed; the icon update is then skipped instead
      // of throwing.
      if (null != iconView) {
         final Drawable icon = ContextCompat.getDrawable(context, id);
         iconView.setImageDrawable(icon);
      }
   }

   protected void inflateAndPopulate(Context context, AttributeSet attrs) {
      final String TAG_METHOD = TAG + ".inflateAndPopulate -- ";
      ConstraintLayout layout;

      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      String message = TAG_METHOD + "failed to inflate layout!";
      try {
         // With this button as the root, inflate attaches the layout's children to it and returns
         // the button itself.
         layout = (ConstraintLayout) inflater.inflate(R.layout.billing_subs_button, this);
         Objects.requireNonNull(layout, message);
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, message);
         return;
      }

      try {
         iconView = layout.findViewById(R.id.btn_icon);
         titleView = layout.findViewById(R.id.btn_title);
         monthlyPriceView = layout.findViewById(R.id.price_monthly);
         annualPriceView = layout.findViewById(R.id.price_annual);

         // The indices below must follow the order of the SUBSCRIPTION_BUTTON attribute array: 1
         // is the title, 2 the monthly price and 0 the annual price. The array is recycled in
         // finally so it is released even if a read throws.
         final TypedArray array = context.obtainStyledAttributes(attrs, SubscriptionStyleables.SUBSCRIPTION_BUTTON, 0, 0);
         try {
            buttonTitle = array.getString(1);
            monthlyPrice = array.getString(2);
            annualPrice = array.getString(0);
         }
         finally {
            array.recycle();
         }

         titleView.setText(buttonTitle);
         monthlyPriceView.setText(monthlyPrice);
         annualPriceView.setText(annualPrice);
         // Goes through the overridden setSelected so the unselected background and icon are
         // applied from the start.
         setSelected(false);
      }
      catch (Exception e) {
         // Any failure after inflation is only logged; fields assigned before the failure keep
         // their values.
         CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "population failed: ", e);
      }
   }


   public String getAnnualPrice() {
      return annualPrice;
   }

   public String getButtonTitle() {
      return buttonTitle;
   }

   public String getMonthlyPrice() {
      return monthlyPrice;
   }


   @Override
   public boolean isSelected() {
      return selectedState;
   }


   public void setAnnualPrice(String price) {
      annualPrice = price;
      // Uses annualPriceView directly, so this needs inflation to have succeeded.
      annualPriceView.setText(price);
      invalidate();
      requestLayout();
   }

   public void setButtonTitle(String title) {
      buttonTitle = title;
      titleView.setText(title);
      invalidate();
      requestLayout();
   }

   public void setMonthlyPrice(String price) {
      monthlyPrice = price;
      monthlyPriceView.setText(price);
      invalidate();
      requestLayout();
   }


   @Override
   public void setSelected(boolean isSelected) {
      // The flag is stored before the visuals change, so isSelected already reports the new state
      // while they are updated.
      selectedState = isSelected;
      final Context context = getContext(); // not null

      applyBackground(context, isSelected);
      applyIcon(context, isSelected);

      // update display:
      invalidate();
      requestLayout();
   }
}
