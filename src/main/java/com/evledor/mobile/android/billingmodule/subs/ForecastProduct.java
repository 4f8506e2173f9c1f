/*
 * Models the subscription tiers, each with a numeric code and an entitlement name, and converts
 * between them and outside identifiers: entitlement plan and product ids, product names,
 * subscription ids and integer codes. Display text comes from app resources through
 * fpGetResources, so the title, name, upgrade text and offering identifier depend on the app
 * context being available. Upgrade order is encoded explicitly in getDefaultUpgrade and canUpgrade
 * rather than by comparing codes.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;

/*
 * Forecast product associated with a subscription. UNKNOWN and FREE have
 * no external presence - however, BASIC, STANDARD, and PROFESSIONAL do.
 */
@Keep
public enum ForecastProduct {
   UNKNOWN(-1, "")
   , FREE(0, "")
   , BASIC(1, "pw_basic_product")
   , STANDARD(2, "pw_standard_product")
   , PROFESSIONAL(3, "pw_professional_product")
   ;


   public static final String TAG = ForecastProduct.class.getSimpleName();


   public final int code;
   public final String entitlement;


   ForecastProduct(int code, @NonNull String entitlement) {
      this.code = code;
      this.entitlement = entitlement;
   }


   /**
    * Returns null only for null input; UNKNOWN and FREE give the empty string, and each paid tier
    * gives its entitlement field.
    */
   public static String entitlementNameFor(ForecastProduct fp) {
      if (null == fp) {
         return null;
      }
      else if ((BASIC == fp) || (STANDARD == fp) || (PROFESSIONAL == fp)) {
         return fp.getEntitlement();
      }
      else {
         return "";
      }
   }

   
   // get resources if possible - otherwise null:

   private Resources fpGetResources() {
      final String TAG_METHOD = TAG + ".fpGetResources -- ";

      // Any exception while reaching the context or its resources is logged and turned into null,
      // so callers need only a null check.
      try {
         final Context context = EvleDorApp.getAppContext();
         if (null == context) {
            return null;
         }

         final Resources resources = context.getResources();
         return (null != resources) ? resources : null;
      }
      catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem: ", e);
         return null;
      }
   }


   /**
    * Both identifiers must be non-empty and start with "pw_", otherwise the result is null, not
    * UNKNOWN; after that only the plan identifier picks the tier. E.g. ("pw_standard_product",
    * "pw_x") → STANDARD, ("pw_other", "pw_x") → FREE, ("", "pw_x") → null.
    */
   public static ForecastProduct fromEntitlement(String planIdentifier, String productIdentifier) {
      if (!TextUtils.isEmpty(planIdentifier) && planIdentifier.startsWith("pw_") &&
          !TextUtils.isEmpty(productIdentifier) && productIdentifier.startsWith("pw_")) {
         switch (planIdentifier) {
            case "pw_basic_product":
               return BASIC;
            case "pw_standard_product":
               return STANDARD;
            case "pw_professional_product":
               return PROFESSIONAL;
            default:
               return FREE;
         }
      }
      else {
         return null;
      }
   }


   public static ForecastProduct fromProductName(String productName) {
      // Matching is case-insensitive; null and any unrecognized name fall to FREE. E.g. "Standard"
      // → STANDARD, "gold" → FREE.
      final String name = (null == productName)
                          ? ""
                          : productName.toLowerCase();
      switch (name) {
         case "basic":
            return BASIC;
         case "standard":
            return STANDARD;
         case "professional":
            return PROFESSIONAL;
         default:
            return FREE;
      }
   }


   /** @noinspection BooleanMethodIsAlwaysInverted*/
   public boolean canUpgrade() {
      // True for every constant but PROFESSIONAL, including UNKNOWN and FREE.
      return (PROFESSIONAL != this);
   }
   

   public int getCode() {
      return code;
   }


   // find the next higher level (but not beyond PROFESSIONAL):

   public ForecastProduct getDefaultUpgrade() {
      // FREE → BASIC and BASIC → STANDARD; STANDARD, PROFESSIONAL and UNKNOWN all land on
      // PROFESSIONAL.
      final int currentCode = getCode();
      if (FREE.code == currentCode) {
         return BASIC;
      }
      else if (BASIC.code == currentCode) {
         return STANDARD;
      }
      else {
         return PROFESSIONAL;
      }
   }


   public String getEntitlement() {
      return entitlement;
   }


   // get the name of the product:

   public String getName() {
      // Lowercases the localized title, so it returns null whenever the title does, and UNKNOWN
      // gives "unknown".
      final String title = getTitle();
      return (null == title) ? null : title.toLowerCase();
   }


   // get the title of the product:

   public String getTitle() {
      final Resources res = fpGetResources();
      if (null == res) {
         return null;
      }

      //noinspection SwitchStatementWithoutDefaultBranch
      switch (this) {
         // UNKNOWN uses a fixed English string, not a resource.
         case UNKNOWN:
            return "Unknown";
         case FREE:
            return res.getString(R.string.subscription_free_label);
         case BASIC:
            return res.getString(R.string.subscription_basic_label);
         case STANDARD:
            return res.getString(R.string.subscription_standard_label);
         case PROFESSIONAL:
            return res.getString(R.string.subscription_professional_label);
      }

      return "Unknown";
   }


   @NonNull
   public String getUpgradeMessage() {
      final Resources res = fpGetResources();
      if (null == res) {
         return null;
      }

      //noinspection SwitchStatementWithoutDefaultBranch
      switch (this) {
         case BASIC:
            return res.getString(R.string.upgrade_basic_message);
         case STANDARD:
            return res.getString(R.string.upgrade_standard_message);
         case PROFESSIONAL:
            return res.getString(R.string.upgrade_professional_message);
      }

      return "";
   }


   /**
    * Keeps every constant except UNKNOWN, in declaration order: FREE, BASIC, STANDARD,
    * PROFESSIONAL.
    */
   public static ArrayList<ForecastProduct> getProducts() {
      final ArrayList<ForecastProduct> list =  new ArrayList<>();
      for (ForecastProduct p : ForecastProduct.values()) {
         if (UNKNOWN.getCode() != p.getCode()) {
            list.add(p);
         }
      }
      return list;
   }


   /** @noinspection BooleanMethodIsAlwaysInverted*/
   public boolean isFree() {
      return (FREE == this);
   }


   public boolean isPaid() {
      // True for UNKNOWN as well as for the three paid tiers.
      return !isFree();
   }


   public static boolean isForecastSubscription(String subscription) {
      if (TextUtils.isEmpty(subscription)) {
         return false;
      }

      // Everything from the first colon onward is dropped so only the base id is compared; e.g.
      // "pw_basic_subscription:monthly" → "pw_basic_subscription" → true. Null or empty input
      // gives false.
      int index = subscription.indexOf(":");
      if (-1 < index) {
         subscription = subscription.substring(0, index);
      }

      if ("pw_professional_subscription".equals(subscription)) {
         return true;
      }
      if ("pw_standard_subscription".equals(subscription)) {
         return true;
      }
      if ("pw_basic_subscription".equals(subscription)) {
         return true;
      }
      return false;
   }


   // Gets the identifier of the RevenueCat offering for this product:

   public String rcOfferingIdentifier() {
      // Derived from the enum name, e.g. STANDARD gives "evledor_standard". Returns null when
      // resources are unavailable.
      final String TAG_METHOD = TAG + ".rcOfferingIdentifier -- ";
      Resources res = fpGetResources();

      if (null == res) {
         return null;
      }

      String lcn;
      try {
         lcn = name().toLowerCase();
      }
      catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem getting enum name: ", e);
         lcn = null;
      }
      return (null == lcn) ? null : "evledor_" + lcn;
   }


   // Gets the enum corresponding to the given code value - if any - or UNKNOWN:
   public static ForecastProduct valueOf(int code) {
      // Linear scan by code; e.g. 2 → STANDARD, while -1 and 7 both give UNKNOWN.
      for (ForecastProduct p : ForecastProduct.values()) {
         if (code == p.getCode()) {
            return p;
         }
      }
      return UNKNOWN;
   }
}
