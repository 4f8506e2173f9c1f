package com.evledor.client.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.evledor.mobile.android.Tracking;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.YesNoDialog;

/**
 * Presents a Dialog informing the user about things that our Tracking
 * systems need to be allowed.
 */
public class TrackingDialogFragment extends YesNoDialog {
   public static final String TRACKING_REQCODE = "TrackingDialog.REQCODE";
   public static final int TRACKING_DIALOG_REQ_CODE = 3001;

   private static final String TAG = "f";

   public TrackingDialogFragment() { super(); }

   static String getLogTag() { return TAG; }

   /**
    * Returns null if construction throws, so callers must check. Both title and message being null
    * is only logged; the dialog is still built.
    */
   public static TrackingDialogFragment makeTrackingDialog(String title, String message) {
      final String FNAME = ".makeTrackingDialog -- ";
      final String TDF_FNAME  = TAG + FNAME;

      TrackingDialogFragment dialog = null;
      try {
         Bundle args = new Bundle();

         if (title == null && message == null) {
            CLogger.log(TAG, Log.ERROR, TDF_FNAME + "title and message should not both be NULL!");
         }

         args.putString("YesNoDialog.Title", title);
         args.putString("YesNoDialog.Message", message);

         dialog = new TrackingDialogFragment();
         dialog.setArguments(args);
         dialog.setCancelable(false);
         dialog.setRequestCode(TRACKING_DIALOG_REQ_CODE);

      } catch (Exception se) {
         CLogger.logWithPriority(TAG, Log.ERROR, TDF_FNAME + "unable to create dialog: ", se);
      }

      return dialog;
   }

   /**
    * The presented flag is written only after super.show() returns normally. If that call throws,
    * nothing is recorded.
    */
   @Override
   public void show(FragmentManager manager, String tag) {
      super.show(manager, tag);

      // record that the tracking dialog has been presented...
      SettingsManager.addSettingNatively("Tracking_AppsFlyerDialogPresented", Boolean.TRUE, "TrackingDialog");
   }

   @Override
   protected int getNegativeLabel() {
      // Ensures the listener exists whenever the button label is requested.
      ensureNegativeListener();

      try {
         return AppUtils.getResourceId(getContext(), "tracking_dialog_button_deny", "string");
      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getNoButtonId -- problem: ", ex);
      }

      // The platform cancel label is used if the resource lookup throws.
      return android.R.string.cancel;
   }

   @Override
   protected int getPositiveLabel() {
      ensurePositiveListener();

      try {
         return AppUtils.getResourceId(getContext(), "tracking_dialog_button_allow", "string");
      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getYesButtonId -- problem: ", ex);
      }

      return android.R.string.ok;
   }

   @Override
   protected void ensureNegativeListener() {
      // check if valid dialog callback is already installed...
      if (negativeListener != null) { return; }

      // set a new negative listener -- called when NO button is tapped...
      setNegativeListener(new DialogInterface.OnClickListener() {
         // Deny order: store the disabled setting, report RESULT_CANCELED, dismiss, then start
         // tracking. The setting is therefore written before tracking starts.
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // disable AppsFlyer tracking...
            SettingsManager.addSettingNatively("Tracking_AppsFlyerEnabled", Boolean.FALSE, "TrackingDialog -- Deny");

            notifyResult(Activity.RESULT_CANCELED);

            // finally, dismiss the dialog...
            if (isShown()) {
               dialog.dismiss();
            }

            try {
               Tracking.startWithCurrentActivity();
            } catch (Exception ex) {
               // A failure to start tracking is logged only; the result has already been
               // delivered.
               CLogger.logWithPriority(getLogTag(), Log.ERROR, getLogTag() + "problem in kick(): ", ex);
            }
         }
      });
   }
   @Override
   protected void ensurePositiveListener() {
      // check if valid dialog callback is already installed...
      if (positiveListener != null) { return; }

      // set a new positive listener -- called when YES button is tapped...
      setPositiveListener(new DialogInterface.OnClickListener() {
         // Allow stores the enabled setting and starts tracking before reporting RESULT_OK, which
         // is the reverse of the deny ordering.
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // enable AppsFlyer tracking...
            SettingsManager.addSettingNatively("Tracking_AppsFlyerEnabled", Boolean.TRUE, "TrackingDialog -- Allow");

            try {
               Tracking.startWithCurrentActivity();
            } catch (Exception ex) {
               CLogger.logWithPriority(getLogTag(), Log.ERROR, getLogTag() + "problem in kick(): ", ex);
            }

            notifyResult(Activity.RESULT_OK);

            // finally, dismiss the dialog...
            if (isShown()) {
               dialog.dismiss();
            }
         }
      });
   }
}
