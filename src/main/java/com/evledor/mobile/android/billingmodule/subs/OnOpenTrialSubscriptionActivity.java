/*
 * A trial-subscription screen variant for app open, using the shared trial billing layout with its
 * own pair of trial product identifiers. A static launcher opens it over the current activity when
 * allowed, and closing the screen resets the app-open tracking state before the normal finish
 * runs.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.AppOpenTracker;
import com.evledor.util.RevenueCatHelper;
import com.evledor.util.UserAccountHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class OnOpenTrialSubscriptionActivity extends TrialSubscriptionActivity {
   @Keep
   private static final String TAG = "OOTSA";


   /**
    * Launch is allowed for a free account that is trial-eligible, or whenever the caller passes
    * eligible. The returned value reflects only that decision: it stays true even when there is no
    * current activity and nothing is started. E.g. a paid account with eligible false → false.
    */
   public static boolean launchIfEligible(boolean eligible) {
      final boolean free = UserAccountHelper.isFreeAccount();
      final boolean canBeLaunched = (free && RevenueCatHelper.isTrialEligible()) || eligible;

      if (canBeLaunched) { // then launch:
         final Activity activity = EvleDorApp.getCurrentActivity();
         if (null != activity) {
            final Intent intent = new Intent(activity, OnOpenTrialSubscriptionActivity.class);
            activity.startActivity(intent);
         }
      }

      return canBeLaunched;
   }


   @Override
   protected int getLayoutId() {
      return R.layout.activity_trialsubscriptionbilling;
   }


   @Override
   public String getName() {
      return TAG;
   }

   @Override
   public boolean matchesActivity(AppCompatActivity activity) {
      return (activity instanceof OnOpenTrialSubscriptionActivity);
   }

   @Override
   public ArrayList getTrialProductIds() {
      return new ArrayList<String>(Arrays.asList("free_trial_on_10_launches",
                                                 "PW Trial Products"
                                                ));
   }

   @Override
   public void finish() {
      // The reset is wrapped so that a failure there is only logged and never keeps super.finish()
      // from closing the screen.
      try {
         AppOpenTracker.resetOpenState();
      }
      catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".finish -- problem: ", e);
      }
      super.finish();
   }

}
