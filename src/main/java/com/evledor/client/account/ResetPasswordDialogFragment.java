/*
 * Shows a non-cancelable alert dialog that asks for an e-mail address. The dialog's title, message
 * and prefilled address come from the fragment's argument bundle. onCreateDialog inflates the
 * layout, fills the e-mail field and attaches a text watcher. Each edit checks the text with
 * AppClient.isValidEmail and posts a task that enables or disables the OK button. Tapping OK
 * copies the field into the email field; a non-empty address is delivered under ARG_EMAIL with
 * RESULT_OK, otherwise only RESULT_OK is notified. Dismissal runs the base handling first and then
 * clears both fields.
 */
package com.evledor.client.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.BaseDialogFragment;

import java.util.Objects;

public class ResetPasswordDialogFragment extends BaseDialogFragment {
   private static final String TAG = "e";
   public static final String ARG_TITLE   = "ResetPasswordDialog.Title";
   public static final String ARG_MESSAGE = "ResetPasswordDialog.Message";
   public static final String ARG_EMAIL   = "ResetPasswordDialog.EMail";
   /**
    * Both fields are set in onCreateDialog, read by the OK listener and the static accessors, and
    * nulled by reset() after dismissal.
    */
   private volatile EditText  emailField;
   private volatile String    email;

   /**
    * The watcher only toggles the OK button and never stores the text; the address is read from
    * the field when OK is tapped. Because it is attached before setText, the prefilled address
    * also passes through this check.
    */
   private void addEmailTextWatcher() {
      if (emailField == null) return;

      // listen for text changes to enable/disable the OK button depending on the entered text...
      TextWatcher tw = new TextWatcher() {

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) { }

         @Override
         public void afterTextChanged(Editable s) {
            String text = s.toString();
            // An invalid address disables OK, so the user cannot confirm until the text passes
            // AppClient.isValidEmail.
            boolean writeOK = AppClient.isValidEmail(text);
            enableOkButton(writeOK);
         }
      };

      emailField.addTextChangedListener(tw);
   }

   private void reset() {
      emailField = null;
      email      = null;
   }

   /**
    * Installs the OK handler only when none exists, so a listener set earlier through
    * setPositiveListener is kept.
    */
   @Override
   protected void ensurePositiveListener() {
      // check if valid dialog callback is already installed...
      if (positiveListener != null) { return; }

      // set a new positive listener -- called when OK button is tapped...
      setPositiveListener(new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

            // Reads the field at tap time; without a field, the address from the arguments is
            // used, and a null Editable counts as "".
            if (emailField != null) {
               Editable eText = emailField.getText();
               email = eText != null ? eText.toString() : "";
            }

            if (!TextUtils.isEmpty(email)) {
               // pass the e-mail address to caller...
               Intent intent = new Intent();
               intent.putExtra(ARG_EMAIL, email);

               // notify caller...
               deliverResult(Activity.RESULT_OK, intent);

            } else {
               notifyResult(Activity.RESULT_OK);
            }
         }
      });
   }

   /**
    * Silently does nothing when there is no shared handler. The enable flag is captured by the
    * posted Runnable, and any exception inside it is logged and swallowed.
    */
   public void enableOkButton(boolean enable) {
      Handler handler = BaseDialogFragment.getHandler();
      if (handler == null) return;

      Runnable r = new Runnable() {
         private final static String RUNNABLE_TAG = "R-enableDisableOKButton";

         @Override
         public void run() {
            try {
               CLogger.unconditionalInfo(RUNNABLE_TAG, "addContentFragment -- starting...");
               ThreadPreconditions.checkOnMainThread();

               AlertDialog ad = (AlertDialog) getDialog();
               if (ad == null) {
                  CLogger.log(getLogTag(), Log.VERBOSE, "enableDisableOKButton -- dialog is null. Ignoring!");
                  return;
               }

               // AlertDialog buttons are created only when the dialog is shown, so before that
               // getButton returns null and the update is skipped.
               View v = ad.getButton(DialogInterface.BUTTON_POSITIVE);
               if (v != null) {
                  v.setEnabled(enable);
               }

            } catch (Exception ex) {
               CLogger.unconditionalInfoWithThrowable(RUNNABLE_TAG, "Problem in " + RUNNABLE_TAG, ex);
            }
         }
      };
      // With the same 100 ms delay, tasks from rapid typing run in posting order, so the last
      // keystroke decides the final button state.
      handler.postDelayed(r, 100);
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog); // must be done before reset()!

      reset();
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Prefix shared by every log message and null-check message in this method.
      final String DLG_TAG = TAG + ".onCreateDialog -- ";

      FragmentActivity activity;
      View dialogView;
      String title;
      String message;
      AlertDialog.Builder dialogBuilder = null;

      // A missing activity, view, resources or argument bundle throws here; the exception is
      // logged and rethrown, so the dialog cannot be built without arguments. A missing title,
      // message or address falls back to the resource title, the literal message or "".
      try {
         // get fragment parent...
         activity = getActivity();
         Objects.requireNonNull(activity, DLG_TAG + "activity was null");

         // Get the layout inflater...
         LayoutInflater inflater = activity.getLayoutInflater();

         // read the XML passed as the view for the dialog...
         dialogView = inflater.inflate(R.layout.dialog_resetpassword, null);
         Objects.requireNonNull(dialogView, DLG_TAG + "view was null");

         Resources res = activity.getResources();
         Objects.requireNonNull(res, DLG_TAG + "resources was null");

         //
         // Configure some things based upon runtime parameters...
         //

         // set defaults...
         title   = res.getString(R.string.dialog_login_passwordresetrequest_title);

         // Set UI values...
         Bundle args = getArguments();
         Objects.requireNonNull(args, DLG_TAG + "arguments was null");

         String _title = args.getString(ARG_TITLE);
         if (_title != null) title   = _title;

         message = args.getString(ARG_MESSAGE);
         if (message == null) message = "Something went wrong!";

         email = args.getString(ARG_EMAIL);
         if (email == null) email = "";

      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, DLG_TAG + "problem: ", ex);
         throw ex;
      }

      // A builder failure is only logged here; the requireNonNull below then turns a null builder
      // into a logged, rethrown exception.
      try {
         // Build the dialog...
         dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogDefault);

      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, DLG_TAG + "problem creating builder: ", ex);
      }

      try {
         Objects.requireNonNull(dialogBuilder, DLG_TAG + "builder is null");

         // setCancelable(false) stops back presses and outside touches from closing the dialog,
         // leaving only the two buttons.
         dialogBuilder.setView(dialogView)
                      .setTitle(title)
                      .setMessage(message)
                      .setPositiveButton(getPositiveLabel(), getPositiveListener())
                      .setNegativeButton(getNegativeLabel(), getNegativeListener())
                      .setCancelable(false);

      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, DLG_TAG + "unable to configure dialog: ", ex);
         throw ex;
      }

      // create the dialog...
      AlertDialog dialog = dialogBuilder.create();
      Objects.requireNonNull(dialog, DLG_TAG + "dialog is null");

      // Get the edit field for email entry...
      emailField = (EditText) dialogView.findViewById(R.id.dialog_login_passwordreset_email__value);
      // If the layout lacks this view, no watcher is attached and OK falls back to the address
      // from the arguments.
      if (emailField != null) {
         addEmailTextWatcher();

         emailField.setText(email);
      }

      Window dlgWindow = dialog.getWindow();
      if (dlgWindow != null) {
         // Asks for the soft keyboard to be shown as soon as the dialog window appears.
         dlgWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }

      return dialog;
   }


   /////////////////////////////////////////////////////////////////
   //
   // Accessors...
   //
   /////////////////////////////////////////////////////////////////


   static String getLogTag() { return TAG; }

   /**
    * Static, package-level accessors let same-package code read or replace an instance's state.
    */
   static String getEmail(ResetPasswordDialogFragment dp) { return dp.email; }

   static EditText getEmailField(ResetPasswordDialogFragment dp) { return dp.emailField; }

   /**
    * When the e-mail field exists, a value set here is overwritten by the field text on the next
    * OK tap.
    */
   static void setEmail(ResetPasswordDialogFragment dp, String email) { dp.email = email; }
}
