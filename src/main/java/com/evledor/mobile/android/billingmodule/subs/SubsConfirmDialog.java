/*
 * Builds a non-cancelable two-button confirmation dialog that hands its answer to the YesNoDialog
 * base through deliverResult or notifyResult. The static factory packs the title, the message and
 * a fixed request code into the fragment arguments. onCreateDialog reads them back, substituting
 * defaults when they are absent, and configures an AlertDialog. Each label getter first runs the
 * matching ensure method, so the listeners exist before the builder chain reads them. A positive
 * click delivers RESULT_OK with an empty Intent, a negative click notifies RESULT_CANCELED, and
 * both then dismiss the dialog.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.YesNoDialog;

import java.util.Objects;


public class SubsConfirmDialog extends YesNoDialog {

  private final static String TAG = "e0";

  /**
   * Written by the factory into every instance's arguments under the "requestCode" key.
   */
  public static final int SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE = 2800;

  private static final int BAD_INDEX = -1;


  /**
   * Returns null if building the Bundle or the fragment throws, so callers must check the result.
   * A null title is only logged and still stored; onCreateDialog later shows it as an empty title.
   */
  public static SubsConfirmDialog makeSubsConfirmDialog(String sTitle, String sMessage) {

    final String sLogPrefix = TAG + ".makeSubsConfirmDialog -- ";
    SubsConfirmDialog selectionDialog = null;

    try {
      Bundle bundle = new Bundle();
      if (sTitle == null) {
        CLogger.log(TAG, Log.ERROR, sLogPrefix + "title was NULL!");
      }
      bundle.putString("YesNoDialog.Title", sTitle);
      bundle.putString("YesNoDialog.Message", sMessage);
      bundle.putInt("requestCode", SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE);

      selectionDialog = new SubsConfirmDialog();
      selectionDialog.setArguments(bundle);
      // Turns off back-button and outside-touch dismissal, so only the two buttons close the
      // dialog.
      selectionDialog.setCancelable(false);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "unable to create dialog: ", e);
    }

    return selectionDialog;
  }


  /**
   * Creates the negative listener as a side effect: Java evaluates arguments left to right, so in
   * onCreateDialog this runs just before getNegativeListener reads it.
   */
  @Override
  protected int getNegativeLabel() {
    ensureNegativeListener();
    return android.R.string.cancel;
  }

  @Override
  protected int getPositiveLabel() {

    ensurePositiveListener();

    try {
      // Looks up the button text by resource name; if the lookup throws, the platform OK string is
      // used instead.
      return AppUtils.getResourceId(getContext(), "subscription_changeapprovaldialog_btn_change", "string");
    } catch (Exception err) {
      CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getYesButtonId -- problem: ", err);
    }

    return android.R.string.ok;
  }

  @Override
  protected void ensureNegativeListener() {

    // Keeps a listener that is already set, so repeated label calls never replace it.
    if (null != this.negativeListener) {
      return;
    }

    OnClickListener negativeBtnListener = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int itemPosition) {
        notifyResult(Activity.RESULT_CANCELED);
        dismissDialog(dialogInterface);
      }
    };

    setNegativeListener(negativeBtnListener);
  }


  @Override
  protected void ensurePositiveListener() {

    if (null != this.positiveListener) {
      return;
    }

    OnClickListener positiveBtnListener = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int itemPosition) {
        // The confirmation carries no extra data; only the RESULT_OK code matters.
        Intent intent = new Intent();
        deliverResult(Activity.RESULT_OK, intent);
        dismissDialog(dialogInterface);
      }
    };

    setPositiveListener(positiveBtnListener);
  }


  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final String sLogPrefix = TAG + ".onCreateDialog -- ";
    AlertDialog dialog = null;
    // Defaults used when the arguments lack a title or message.
    String sTitle = "";
    String sMessage = "Something went wrong!";
    Context context;

    try {
      context = getActivity();
      Objects.requireNonNull(context, sLogPrefix + "activity was null");
      Objects.requireNonNull(context.getResources(), sLogPrefix +"resources was null");

      Bundle args = getArguments();
      Objects.requireNonNull(args, sLogPrefix + "arguments was null");

      sTitle = args.getString("YesNoDialog.Title");
      if (null == sTitle) {
        sTitle = "";
      }

      sMessage = args.getString("YesNoDialog.Message");
      if (null == sMessage) {
        sMessage = "Something went wrong!";
      }
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "problem: ", e);
      // Rethrows so a missing activity or missing arguments fails dialog creation instead of
      // showing a blank dialog.
      throw e;
    }

    AlertDialog.Builder builder = null;
    try {
      // A failure here is only logged; the requireNonNull below then throws, and that exception is
      // logged and rethrown.
      builder = new AlertDialog.Builder(context, R.style.AlertDialogDefault);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "problem creating builder: ", e);
    }

    try {
      Objects.requireNonNull(builder, sLogPrefix + "builder is null");

      builder
        .setTitle(sTitle)
        .setMessage(sMessage)
        .setPositiveButton(getPositiveLabel(), getPositiveListener())
        .setNegativeButton(getNegativeLabel(), getNegativeListener())
        .setCancelable(false);

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "unable to configure dialog: ", e);
      throw e;
    }

    dialog = builder.create();
    Objects.requireNonNull(dialog, sLogPrefix + "dialog is null");

    return dialog;
  }

}
