/*
 * Presents a dialog that cannot be cancelled, listing three subscription tiers (professional,
 * standard, basic) as a single-choice list, and returns the chosen row index through its base
 * dialog. The static factory stores the title, request code 2600 and the preselected row in the
 * arguments bundle; onCreateDialog reads them, fills the list and attaches the buttons. Row taps
 * write selectedIndex, which the Continue listener sends back in an Intent with RESULT_OK; Cancel
 * reports 0 instead. Each label getter sets up its default listener before returning.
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
class ChangeProductDialog extends YesNoDialog {

    //////////////////////////////////
    // static constants 
    //////////////////////////////////
    public static final int SUBS_CHANGEPRODUCT_DIALOG_REQUESTCODE = 2600;  
    
    /**
     * Int extra for the tier row, used for the starting choice in the arguments and for the answer
     * in the result Intent: 0 professional, 1 standard, 2 basic.
     */
    public static final String EXTRA_RADIOBUTTON_SELECTION = "SubsChangeProductDialog.EXTRA_RADIOBUTTON_SELECTION";
    private static final String TAG = "d0";

    /**
     * Default when the arguments hold no starting row; with -1 the list opens with nothing
     * checked.
     */
    private static final int BAD_INDEX = -1;

    //////////////////////////////////
    // ivars 
    //////////////////////////////////

    private int selectedIndex = 0; // professional
    
    //////////////////////////////////////////////////////////////////
    // C'tor
    //////////////////////////////////////////////////////////////////
    public
    ChangeProductDialog() {
    }

    /**
     * selection is stored unchanged and becomes the checked row; if anything throws, the error is
     * logged and null is returned, so callers must check.
     */
    public static
    ChangeProductDialog newInstance(String title, int selection) {
        ChangeProductDialog dlg = null;
        Bundle b;
        final String logmsg = TAG + ".makeSubsChangeProductDialog -- ";

        try {
            b = new Bundle();

            // A null title passes through after logging and is later shown as an empty title.
            if (title == null) CLogger.log(TAG, Log.ERROR, (logmsg + "title was NULL!"));
            b.putString("YesNoDialog.Title", title);
            // 2600 tells this dialog apart from ChangeDurationDialog's 2700 under the same
            // argument key.
            b.putInt("requestCode", SUBS_CHANGEPRODUCT_DIALOG_REQUESTCODE);

            b.putInt(EXTRA_RADIOBUTTON_SELECTION, selection);

            dlg = new ChangeProductDialog();
            dlg.setArguments(b);
            // Blocks dismissal by back press or outside touch; only the button listeners close the
            // dialog.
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
        // Must run before getNegativeListener() is called, so that a default Cancel listener
        // exists for the builder.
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

        try {
            // If this name lookup throws, the platform OK label set above remains.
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

        // Keeps any listener installed earlier.
        if (negativeListener != null)
            return;

        // Assign a default Cancel listener
        newlistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                // Cancel produces no Intent or extra, only notifyResult(0) followed by dismissal.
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
                // Built at tap time, so it holds the current selectedIndex: the last row tapped,
                // or else the row preselected from the arguments.
                Intent data = new Intent();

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

        //---------------------------------------------------
        // Get title, labels, selection from arguments(bundle)
        //---------------------------------------------------

        selectedIndex = BAD_INDEX;
        // A null activity, resources or arguments makes requireNonNull throw; the exception is
        // logged and rethrown, so no dialog is created.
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

            // Replaces the -1 reset with the argument value; since savedInstanceState is ignored,
            // a rebuilt dialog starts again from the arguments.
            selectedIndex = args.getInt(EXTRA_RADIOBUTTON_SELECTION, BAD_INDEX);

        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, (logmsg + "problem: "), ex);
            throw ex;
        }

        // Build the dialog from a builder
        try {
            // A failure is only logged; the null builder is then caught by requireNonNull in the
            // next block.
            builder = new AlertDialog.Builder(ctx, R.style.AlertDialogDefault);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, logmsg + "problem creating builder: ", ex);
        }

        // Populate the radiogroup 
        labels = new String[]{
                rez.getString(R.string.subscription_professional_label),  // "Professional"
                rez.getString(R.string.subscription_standard_label), // "Standard",
                rez.getString(R.string.subscription_basic_label) // "Basic"
        };

        // Writes the tapped row into selectedIndex for the Continue listener to read.
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                selectedIndex = i;
            }
        };

        try {
            Objects.requireNonNull(builder, logmsg + "builder is null");
            // In each setButton call, the label getter runs first and installs the listener that
            // the second argument then fetches.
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
    
} // end class ChangeProductDialog
