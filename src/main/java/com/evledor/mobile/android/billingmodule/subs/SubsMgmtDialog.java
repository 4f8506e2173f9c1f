/*
 * Builds a non-cancelable dialog that asks the user to pick one of two options from a
 * single-choice list and returns that pick. The factory stores the title, the message and a fixed
 * request code in the fragment arguments. onCreateDialog reads the title, lists two string
 * resources as radio items and wires up the buttons. Tapping an item stores its index in
 * selectedOption. The positive button delivers RESULT_OK with that index under
 * EXTRA_RADIOBUTTON_SELECTION, and the negative button notifies RESULT_CANCELED. As in the confirm
 * dialog, each label getter runs its ensure method before the builder reads the listener.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.YesNoDialog;

import java.util.Objects;


public class SubsMgmtDialog extends YesNoDialog {

  private final static String TAG = "f0";

  public static final int SUBS_MGMT_DIALOG_REQUESTCODE = 2500;
  /**
   * Key in the result Intent for the chosen index, which is 0 or 1.
   */
  public static final String EXTRA_RADIOBUTTON_SELECTION = "SubsMgmtDialog.EXTRA_RADIOBUTTON_SELECTION";

  /**
   * Index of the chosen list item. It starts at 0, so the first option is preselected and is
   * returned if the user confirms without tapping. A recreated fragment starts again at 0.
   */
  private int selectedOption = 0;


  /**
   * Returns null if creation throws. Null values are logged only when both the title and the
   * message are null; a single null is stored without comment.
   */
  public static SubsMgmtDialog makeSubsMgmtDialog(String sTitle, String sMessage) {

    final String sLogPrefix = TAG + ".makeSubsMgmtDialog -- ";
    SubsMgmtDialog selectionDialog = null;

    try {
      Bundle bundle = new Bundle();
      if ((sTitle == null) && (sMessage == null)) {
        CLogger.log(TAG, Log.ERROR, sLogPrefix + "title and message should not both be NULL!");
      }
      bundle.putString("YesNoDialog.Title", sTitle);
      bundle.putString("YesNoDialog.Message", sMessage);
      bundle.putInt("requestCode", SUBS_MGMT_DIALOG_REQUESTCODE);

      selectionDialog = new SubsMgmtDialog();
      selectionDialog.setArguments(bundle);
      // Blocks back-button and outside-touch dismissal, so a result always comes from one of the
      // buttons.
      selectionDialog.setCancelable(false);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "unable to create dialog: ", e);
    }

    return selectionDialog;
  }


  @Override
  protected int getNegativeLabel() {
    ensureNegativeListener();
    return android.R.string.cancel;
  }

  @Override
  protected int getPositiveLabel() {

    // Creates the positive listener before the builder chain calls getPositiveListener, because
    // arguments are evaluated left to right.
    ensurePositiveListener();

    try {
      // Resolves the label by resource name; if the lookup throws, the platform OK string is used.
      return AppUtils.getResourceId(getContext(), "subscription_mgmtdialog_btn_change", "string");
    } catch (Exception err) {
      CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getYesButtonId -- problem: ", err);
    }

    return android.R.string.ok;
  }

  @Override
  protected void ensureNegativeListener() {

    // Returns early when a listener exists, so the one created on the first label call is kept.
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
        Intent intent = new Intent();
        // selectedOption is read when the button is clicked, not when the listener is made. For
        // example, tapping the second item and then the positive button sends 1.
        intent.putExtra(EXTRA_RADIOBUTTON_SELECTION, selectedOption);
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
    String sTitle = "";
    Context context;
    Resources resources;

    try {
      context = getActivity();
      Objects.requireNonNull(context, sLogPrefix + "activity was null");
      resources = context.getResources();
      Objects.requireNonNull(resources, sLogPrefix +"resources was null");

      Bundle args = getArguments();
      Objects.requireNonNull(args, sLogPrefix + "arguments was null");

      sTitle = args.getString("YesNoDialog.Title");
      if (null == sTitle) {
        sTitle = "";
      }

      // the message is read but not shown; the options list takes its place
      args.getString("YesNoDialog.Message");
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "problem: ", e);
      // Rethrows so that a missing activity, missing resources or missing arguments stops dialog
      // creation.
      throw e;
    }

    AlertDialog.Builder builder = null;
    try {
      // A failure is only logged here; the requireNonNull check further down then throws and
      // rethrows.
      builder = new AlertDialog.Builder(context, R.style.AlertDialogDefault);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "problem creating builder: ", e);
    }

    // Array order fixes the indices: option1 is 0 and option2 is 1, matching what selectedOption
    // and the result extra hold.
    String options[] = {
      resources.getString(R.string.subscription_mgmtdialog_radio_option1),
      resources.getString(R.string.subscription_mgmtdialog_radio_option2)
    };

    OnClickListener optionClickListener = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // which is the tapped item's position. The dialog stays open; only the positive button
        // sends the value back.
        selectedOption = which;
      }
    };

    try {
      Objects.requireNonNull(builder, sLogPrefix + "builder is null");

      // setSingleChoiceItems checks the item at selectedOption, so the initial mark matches the
      // value the positive button would send.
      builder
        .setTitle(sTitle)
        .setPositiveButton(getPositiveLabel(), getPositiveListener())
        .setNegativeButton(getNegativeLabel(), getNegativeListener())
        .setCancelable(false)
        .setSingleChoiceItems(options, selectedOption, optionClickListener);

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, sLogPrefix + "unable to configure dialog: ", e);
      throw e;
    }

    dialog = builder.create();
    Objects.requireNonNull(dialog, sLogPrefix + "dialog is null");

    return dialog;
  }

}
