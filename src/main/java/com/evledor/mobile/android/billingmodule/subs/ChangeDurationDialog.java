/*
 * Shows a dialog that cannot be cancelled, listing plan durations (monthly, 3-monthly and, unless
 * hidden, annual) as a single-choice list, and hands the chosen index back through its base
 * dialog. newInstance packs the title, request code, hide flag and starting index into the
 * arguments, and onCreateDialog reads them back to build the list and buttons. Each button-label
 * getter installs a default listener before returning, so the listener getter called right after
 * it has one to return. Taps on the list update selectedIndex; Continue returns that index with
 * RESULT_OK, and Cancel reports 0.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.YesNoDialog;

import java.util.Objects;

import androidx.appcompat.app.AlertDialog;

public
class ChangeDurationDialog extends YesNoDialog {

    //////////////////////////////////
    // static constants 
    //////////////////////////////////
    public static final int SUBS_CHANGEDURATION_DIALOG_REQUESTCODE = 2700;
    /**
     * Key of the int extra holding the list index, used both for the starting choice in the
     * arguments and for the final choice in the result Intent: 0 monthly, 1 3-monthly, 2 annual.
     */
    public static final String EXTRA_RADIOBUTTON_SELECTION = "SubsChangeDurationDialog.EXTRA_RADIOBUTTON_SELECTION";
    /**
     * Argument key for the flag that drops the annual row, which leaves only indices 0 and 1.
     */
    public static final String EXTRA_HIDE_ANNUAL = "SubsChangeDurationDialog.EXTRA_HIDE_ANNUAL";

    private static final String TAG = "c0";

    /**
     * Fallback when the arguments carry no selection; AlertDialog treats -1 as no item checked.
     */
    private static final int BAD_INDEX = -1;

    //////////////////////////////////
    // ivars 
    //////////////////////////////////

    private int selectedIndex = 0; // monthly
    

    //////////////////////////////////////////////////////////////////
    // C'tor
    //////////////////////////////////////////////////////////////////
    public
    ChangeDurationDialog() {
    }

    /**
     * Returns null after logging if building the arguments or the fragment throws, so callers must
     * check the result. When hideAnnual is set, the starting index is capped at 1: a planIndex of
     * 2 (annual) becomes 1 (3-monthly), while 0 stays 0.
     */
    public static
    ChangeDurationDialog newInstance(String title, int planIndex, boolean hideAnnual) {
        ChangeDurationDialog dlg = null;
        Bundle b;
        final String logmsg = TAG + ".makeSubsChangeDurationDialog -- ";

        try {
            b = new Bundle();

            if (title == null) CLogger.log(TAG, Log.ERROR, (logmsg + "title was NULL!"));
            // A null title is only logged here; onCreateDialog later puts an empty string in its
            // place.
            b.putString("YesNoDialog.Title", title);
            // Request code 2700 tells this dialog apart from ChangeProductDialog, which stores
            // 2600 under the same key.
            b.putInt("requestCode", SUBS_CHANGEDURATION_DIALOG_REQUESTCODE);

            // If the annual plan duration is hidden, then adjust the initial 
            // radio button choice accordingly, (that is: use "3 monthly" in lieu of hidden "annual").
            if (hideAnnual)
                planIndex = Math.min(1, planIndex);
            b.putBoolean(EXTRA_HIDE_ANNUAL, hideAnnual);
            b.putInt(EXTRA_RADIOBUTTON_SELECTION, planIndex);

            dlg = new ChangeDurationDialog();
            dlg.setArguments(b);
            // Turns off dismissal by the back button and by touches outside, so only the button
            // listeners close the dialog.
            dlg.setCancelable(false);

        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, (logmsg + "unable to create dialog: "), ex);
        }

        return dlg;

    } // end newInstance()

    //////////////////////////////////////////////////////////////////////////
    //
    //////////////////////////////////////////////////////////////////////////
    @Override
    protected
    int getNegativeLabel() {
        // Installs the default Cancel listener before the label is returned, so
        // getNegativeListener() has a listener when the builder asks for one.
        ensureNegativeListener();
        return android.R.string.cancel;
    }

    //-------------------------------------------------------
    //
    //-------------------------------------------------------
    @Override
    protected
    int getPositiveLabel() {
        int resId = android.R.string.ok;

        ensurePositiveListener();

        // Looks up the Continue label by resource name; if the lookup throws, the OK label set
        // above is kept.
        try {
            resId = AppUtils.getResourceId(getContext(), "subscription_changedialog_btn_continue", "string");
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, (TAG + ".getYesButtonId -- problem: "), ex);
        }

        return resId;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    //---------------------------------------------------------------------
    // Sets a default negative Cancel listener, unless one is already set.
    //---------------------------------------------------------------------
    @Override
    protected 
    void ensureNegativeListener() {
        DialogInterface.OnClickListener newlistener;

        // A listener the caller already set stays in place; the default is only a fallback.
        if (negativeListener != null)
            return;

        // Assign a default Cancel listener
        newlistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                // Cancel adds no selection extra; it only reports 0 through notifyResult and then
                // dismisses.
                notifyResult(0);
                dismissDialog(dialog);
            }
        };
        
        setNegativeListener(newlistener);
        
    } // end ensureNegativeListener()

    //-----------------------------------------------------------------------
    // Sets a default positive Continue listener that delivers the associated
    // extras w/ the given selected radio button index.
    //-----------------------------------------------------------------------
    @Override
    protected
    void ensurePositiveListener() {
        DialogInterface.OnClickListener newlistener;

        if (positiveListener != null)
            return;

        // Assign a default Continue listener
        newlistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                Intent data;

                // selectedIndex is read when Continue is tapped, not when this listener is made,
                // so it holds the last row tapped, or the starting index if nothing was tapped.
                data = new Intent();

                // Return the selected radio button index to the caller
                data.putExtra(EXTRA_RADIOBUTTON_SELECTION, selectedIndex);
                deliverResult(Activity.RESULT_OK, data);

                dismissDialog(dialog);
            }
        };

        setPositiveListener(newlistener);
        
    } // end ensurePositiveListener()
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    // YesNoDialog override ...
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg;
        AlertDialog.Builder builder = null;
        DialogInterface.OnClickListener listener;
        String[] labels;
        String title;
        String logmsg = TAG + ".onCreateDialog -- ";
        Context ctx;
        Resources rez;
        Bundle args;
        boolean hideAnnual;

        //---------------------------------------------------
        // Get title, labels, selection from arguments(bundle)
        //---------------------------------------------------

        selectedIndex = BAD_INDEX;
        // A missing activity, resources or arguments stops creation: requireNonNull throws a
        // NullPointerException carrying the message, which is logged and rethrown.
        try {
            ctx = getActivity();
            Objects.requireNonNull(ctx, (logmsg + "activity was null"));

            rez = ctx.getResources();
            Objects.requireNonNull(rez, (logmsg + "resources was null"));

            args = getArguments();
            Objects.requireNonNull(args, (logmsg + "arguments was null"));

            title = args.getString("YesNoDialog.Title");
            if (title == null)
                title = "";

            hideAnnual = args.getBoolean(EXTRA_HIDE_ANNUAL, false);

            // Overwrites the BAD_INDEX reset with the starting choice from the arguments, so every
            // creation starts from the arguments and not from an earlier tap; the result is -1 if
            // the key is absent.
            selectedIndex = args.getInt(EXTRA_RADIOBUTTON_SELECTION, BAD_INDEX);

        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, (logmsg + "problem: "), ex);
            throw ex;
        }

        // Build the dialog from a builder
        try {
            // A failure here is only logged; the requireNonNull on the builder in the next block
            // then throws.
            builder = new AlertDialog.Builder(ctx, R.style.AlertDialogDefault);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, logmsg + "problem creating builder: ", ex);
        }

        // Populate the radiogroup 
        labels = hideAnnual
                ? new String[]{
                rez.getString(R.string.subscription_monthly_label),  // "Monthly",
                rez.getString(R.string.subscription_3monthly_label) // "3-monthly",

        }
                : new String[]{
                rez.getString(R.string.subscription_monthly_label),  // "Monthly",
                rez.getString(R.string.subscription_3monthly_label), // "3-monthly",
                rez.getString(R.string.subscription_annual_label) // "Annual"
        };

        // Records each row tap; the Continue listener reads this field later.
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                selectedIndex = i;
            }
        };

        try {
            Objects.requireNonNull(builder, logmsg + "builder is null");
            // Within each setButton call, Java evaluates the label getter before the listener
            // getter, and that order is what gives each getter a listener to return.
            builder
                    .setTitle(title)
                    .setPositiveButton(getPositiveLabel(), getPositiveListener())
                    .setNegativeButton(getNegativeLabel(), getNegativeListener())
                    .setCancelable(false)
                    .setSingleChoiceItems(labels, selectedIndex, listener);

        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, logmsg + "unable to configure dialog: ", ex);
            throw ex;
        }

        dlg = builder.create();
        Objects.requireNonNull(dlg, (logmsg + "dialog is null"));
        return dlg;
    }
    
} // end class ChangeDurationDialog
