/*
 * A trial-subscription screen variant that reuses the shared trial billing layout and supplies its
 * own pair of trial product identifiers; a static launcher decides whether to open it on top of
 * the current activity.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.util.UserAccountHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class AddLocnSubscriptionActivity extends TrialSubscriptionActivity {
   @Keep
   public static final String PRINTABLE_NULL = "-null-";

   @Keep
   private static final String TAG = "ALSA";


   /**
    * Launch is allowed when no account type is known or the caller passes eligible; if there is no
    * current activity to start from, it returns false, so true means a start was actually
    * requested. E.g. account type null, eligible false → launches and returns true.
    */
   public static boolean launchIfEligible(boolean eligible) {
      final String accountType = UserAccountHelper.getAccountTypeOrNull();
      final boolean result = (null == accountType) || eligible;
      if (result) {
         final Activity activity = EvleDorApp.getCurrentActivity();
         if (null != activity) {
            final Intent intent = new Intent(activity, AddLocnSubscriptionActivity.class);
            activity.startActivity(intent);
         }
         else {
            return false;
         }
      }
      return result;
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
      return (activity instanceof AddLocnSubscriptionActivity);
   }

   /**
    * Builds a new list on each call, so a caller can change the result without affecting later
    * calls.
    */
   @Override
   public ArrayList getTrialProductIds() {
      return new ArrayList<String>(Arrays.asList("new_user_free_trial_on_add_location",
                                                 "PW Trial Products"
                                                ));
   }

}
