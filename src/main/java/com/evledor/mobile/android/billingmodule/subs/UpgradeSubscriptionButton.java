/*
 * A custom ConstraintLayout for an upgrade choice: it inflates an icon, a title, a monthly price
 * and an upgrade message, fills them from XML styled attributes, and tracks its own selected flag,
 * which swaps a bordered background and a checked or unchecked icon. The constructor runs init and
 * then inflateAndPopulate; each setter stores its string, updates the child view when present, and
 * requests a redraw and relayout. setShown switches between visible and invisible, so a hidden
 * button still takes up its space.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.SubscriptionStyleables;
import com.evledor.mobile.android.util.CLogger;

import java.util.Objects;

public class UpgradeSubscriptionButton extends ConstraintLayout {
   private static final String TAG = UpgradeSubscriptionButton.class.getSimpleName();

   private String buttonTitle;
   private ImageView iconView;
   private String monthlyPrice;
   private TextView monthlyPriceView;
   private TextView titleView;
   private String upgradeMessage;
   private TextView upgradeMessageView;
   /**
    * Backs the overridden isSelected and setSelected instead of View's own selection state.
    */
   private boolean selectedState;


   public UpgradeSubscriptionButton(Context context) {
      // Passes null attributes, so the title, price and message start out null.
      this(context, null);
   }

   public UpgradeSubscriptionButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context, attrs);
   }


   private void init(Context context, AttributeSet attrs) {
      final String TAG_METHOD = TAG + ".init -- ";

      try {
         // A null context is logged and construction continues with nothing inflated, leaving
         // every child view field null.
         Objects.requireNonNull(context, "context was null");
      }
      catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem: ", e);
         return;
      }

      inflateAndPopulate(context, attrs);
   }


   /**
    * Selection shows a blue border, non-selection a grey border, rather than the gradients
    * SubscriptionButton uses.
    */
   protected void applyBackground(Context context, boolean isSelected) {
      final Drawable back =
                ContextCompat.getDrawable(context,
                                          isSelected
                                          ? R.drawable.btn_blue_border
                                          : R.drawable.btn_grey_border);
      setBackground(back);
   }

   protected void applyIcon(Context context, boolean isSelected) {
      final int id = isSelected
                     ? R.drawable.btn_subscription_checked
                     : R.drawable.btn_subscription_unchecked;
      // Skips the icon when the icon view was never found, so a failed inflation doesn't throw
      // here.
      if (null != iconView) {
         final Drawable icon = ContextCompat.getDrawable(context, id);
         iconView.setImageDrawable(icon);
      }
   }


   /**
    * Clears with the empty string rather than null, so getMonthlyPrice returns "" afterwards.
    */
   public void clearMonthlyPrice() {
      setMonthlyPrice("");
   }


   protected void inflateAndPopulate(Context context, AttributeSet attrs) {
      final String TAG_METHOD = TAG + ".inflateAndPopulate -- ";
      ConstraintLayout layout;

      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      String message = TAG_METHOD + "failed to inflate layout!";
      try {
         // With this button as the root, inflate attaches the children to it and returns the
         // button itself.
         layout = (ConstraintLayout) inflater.inflate(R.layout.billing_upgrade_button, this);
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
         upgradeMessageView = layout.findViewById(R.id.upgrade_message);

         // Here index 0 is the title, 1 the monthly price and 2 the upgrade message; the indices
         // must match the order of the UPGRADE_SUBSCRIPTION_BUTTON array. Recycling in finally
         // releases the array even if a read throws.
         final TypedArray array = context.obtainStyledAttributes(attrs, SubscriptionStyleables.UPGRADE_SUBSCRIPTION_BUTTON, 0, 0);
         try {
            buttonTitle = array.getString(0);
            monthlyPrice = array.getString(1);
            upgradeMessage = array.getString(2);
         }
         finally {
            array.recycle();
         }

         titleView.setText(buttonTitle);
         monthlyPriceView.setText(monthlyPrice);
         upgradeMessageView.setText(upgradeMessage);
         // Applies the unselected border and icon through the overridden setSelected.
         setSelected(false);
      }
      catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "population failed: ", e);
      }
   }


   public void setShown(boolean isShown) {
      // Uses INVISIBLE rather than GONE so the layout keeps the button's space; visibility is
      // changed only on a real change, e.g. setShown(true) on a visible button does nothing.
      final int state = (isShown)
                        ? View.VISIBLE
                        : View.INVISIBLE;

      final int current = getVisibility();
      if (state != current) {
         setVisibility(state);
      }
   }


   public String getButtonTitle() {
      return buttonTitle;
   }

   public String getMonthlyPrice() {
      return monthlyPrice;
   }

   public String getUpgradeMessage() {
      return upgradeMessage;
   }

   @Override
   public boolean isSelected() {
      return selectedState;
   }



   public void setButtonTitle(String title) {
      buttonTitle = title;
      // titleView is used directly, so this needs inflation to have succeeded, unlike the price
      // and message setters.
      titleView.setText(title);
      invalidate();
      requestLayout();
   }

   public void setMonthlyPrice(String price) {
      monthlyPrice = price;
      // The null check lets the stored price update even when inflation failed.
      if (null != monthlyPriceView) {
         monthlyPriceView.setText(price);
      }
      invalidate();
      requestLayout();
   }


   @Override
   public void setSelected(boolean isSelected) {
      // Stores the flag first so isSelected already reports the new state while the border and
      // icon change.
      selectedState = isSelected;
      final Context context = getContext(); // not null

      applyBackground(context, isSelected);
      applyIcon(context, isSelected);

      // update display:
      invalidate();
      requestLayout();
   }


   public void setUpgradeMessage(String msg) {
      upgradeMessage = msg;
      // The message field is always updated; the view is touched only if it was found during
      // inflation.
      if (null != upgradeMessageView) {
         upgradeMessageView.setText(msg);
      }
      invalidate();
      requestLayout();
   }

}
