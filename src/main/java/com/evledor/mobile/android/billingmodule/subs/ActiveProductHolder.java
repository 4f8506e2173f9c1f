/*
 * Maps the stored account tier to a ForecastProduct through one eagerly created instance. Each
 * call reads the tier again, so the answer follows the latest stored tier.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.text.TextUtils;

import com.evledor.util.UserAccountHelper;

/**
 * Answers which forecast product the user holds now: the product of the account tier, that is the
 * active store subscription or else the product stored by the server.
 */
final class ActiveProductHolder {
   private static final ActiveProductHolder instance = new ActiveProductHolder();

   private ActiveProductHolder() {
   }

   static ActiveProductHolder getInstance() {
      return instance;
   }

   /**
    * FREE for a free account; null when no tier is known.
    */
   ForecastProduct getActiveProduct() {
      final String tier = UserAccountHelper.getAccountTier();
      // A null or empty tier gives null. Any other text goes to fromProductName, so its handling
      // of unknown names decides the result.
      return TextUtils.isEmpty(tier) ? null : ForecastProduct.fromProductName(tier);
   }
}
