/*
 * Lists the billing periods, each with a positive code and a plan identifier string, and converts
 * between them, plan identifier text, integer codes and RevenueCat package types. Lookups from
 * text, code or package type return null rather than a default when nothing matches. The plan
 * identifier also serves as toString output, and getRenewalInfo reads the localized renewal
 * wording from app resources.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.revenuecat.purchases.PackageType;

import java.util.ArrayList;
import java.util.Objects;

/*
 * Plan identifiers.
 */
@Keep
public enum PlanDuration {
   MONTHLY(1, "monthly")
   , THREE_MONTH(2, "3-monthly")
   , ANNUAL(3, "annual")
   ;


   public static final String TAG = PlanDuration.class.getSimpleName();


   public final int code;
   public final String planIdentifier;


   PlanDuration(int code, @NonNull String id) {
      this.code = code;
      planIdentifier = id;
   }


   /**
    * Matching is case-insensitive; e.g. "Annual" → ANNUAL and "3-Monthly" → THREE_MONTH, while
    * null or unknown text → null.
    */
   public static PlanDuration fromPlanIdName(String planIdName) {
      final String name = (null == planIdName)
                          ? ""
                          : planIdName.toLowerCase();
      switch (name) {
         case "monthly":
            return MONTHLY;
         case "annual":
            return ANNUAL;
         case "3-monthly":
            return THREE_MONTH;
      }
      return null;
   }


   /**
    * Gets the PackageType corresponding to the given PlanIdName string.
    * @param planIdName The plan identifier. May not be null.
    * @return PackageType. null if unrecognized plan identifier.
    */
   public static PackageType getPackageTypeForPlanIdName(@NonNull String planIdName) {
      // Goes through fromPlanIdName, so matching is case-insensitive; calling equals on the
      // constant keeps an unmatched null result from throwing and sends it to the null branch.
      final PlanDuration p = PlanDuration.fromPlanIdName(planIdName);

      if (ANNUAL.equals(p)) {
         return PackageType.ANNUAL;
      }
      else if (THREE_MONTH.equals(p)) {
         return PackageType.THREE_MONTH;
      }
      else if (MONTHLY.equals(p)) {
         return PackageType.MONTHLY;
      }
      else {
         return null;
      }
   }


   /**
    * Keeps only constants whose code is above zero; every current constant qualifies, so all three
    * come back in declaration order.
    */
   public static ArrayList<PlanDuration> getPlans() {
      final ArrayList<PlanDuration> list =  new ArrayList<>();
      final PlanDuration[] plans = PlanDuration.values();
      if (null != plans) {
         for (PlanDuration p : plans) {
            if (0 < p.getCode()) {
               list.add(p);
            }
         }
      }
      return list;
   }


   /**
    * packageType must not be null, because switching on a null enum throws NullPointerException;
    * any package type other than these three gives null.
    */
   public static PlanDuration planFromPackageType(PackageType packageType) {
      switch (packageType) {
         case ANNUAL:
            return ANNUAL;
         case THREE_MONTH:
            return THREE_MONTH;
         case MONTHLY:
            return MONTHLY;
         default:
            return null;
      }
   }


   public int getCode() {
      return code;
   }


   /**
    * Same mapping as getPackageTypeForPlanIdName, but taken from the constant itself instead of
    * parsing text.
    */
   public PackageType getPackageType() {
      if (isAnnually()) {
         return PackageType.ANNUAL;
      }
      else if (isQuarterly()) {
         return PackageType.THREE_MONTH;
      }
      else if (isMonthly()) {
         return PackageType.MONTHLY;
      }
      else {
         return null;
      }
   }


   public String getPlan() {
      return planIdentifier;
   }


   /* the renewal info text:
    *
    * @return the renewal info - or null
    */
   public String getRenewalInfo() {
      final String TAG_METHOD = TAG + ".getRenewalInfo -- ";
      Resources res;

      // requireNonNull turns a missing context or missing resources into exceptions, so one catch
      // logs both cases and returns null.
      try {
         final Context context = EvleDorApp.getAppContext();
         Objects.requireNonNull(context, "context is null");

         res = context.getResources();
         Objects.requireNonNull(res, "resources is null");
      }
      catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem: ", e);
         return null;
      }

      if (isAnnually()) {
         return res.getString(R.string.subscription_renewal_annual);
      }
      else if (isQuarterly()) {
         return res.getString(R.string.subscription_renewal_quarterly);
      }
      else if (isMonthly()) {
         return res.getString(R.string.subscription_renewal_monthly);
      }
      else {
         return null;
      }
   }


   /**
    * @noinspection BooleanMethodIsAlwaysInverted
    */
   public boolean isAnnually() {
      return (ANNUAL == this);
   }

   /**
    * @noinspection BooleanMethodIsAlwaysInverted
    */
   public boolean isMonthly() {
      return (MONTHLY == this);
   }

   /**
    * @noinspection BooleanMethodIsAlwaysInverted
    */
   public  boolean isQuarterly() {
      return (THREE_MONTH == this);
   }


   @Override
   @NonNull
   public String toString() {
      // Returns the identifier string, e.g. THREE_MONTH prints "3-monthly", which fromPlanIdName
      // maps back to the same constant.
      return getPlan();
   }


   // Gets the enum corresponding to the given code value - if any - or NULL:
   public static PlanDuration valueOf(int code) {
      // E.g. 3 → ANNUAL, while 0 or 4 → null.
      for (PlanDuration p : PlanDuration.values()) {
         if (code == p.getCode()) {
            return p;
         }
      }
      return null;
   }
}
