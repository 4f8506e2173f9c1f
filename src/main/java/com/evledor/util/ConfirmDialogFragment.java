/*
 * Builds a non-cancelable yes/no alert dialog and reports which button was pressed to a JavaScript
 * callback in the current web view fragment. makeConfirmDialog packs the title, message, OK label
 * and callback name into the fragment arguments. onCreateDialog reads them back, fills in
 * defaults, stores the callback name in a static field, then calls setupYesNoListener, which must
 * run after that store because it reads the static. One listener serves both buttons: on a click
 * it looks up the web view fragment through WebViewHolder and passes true for OK or false for
 * Cancel.
 */
package com.evledor.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewHolder;

import java.util.Objects;

public class ConfirmDialogFragment extends BaseDialogFragment {

    // configuration
    private static final String TAG = "h";

    /**
     * Keys are prefixed with the simple class name, giving for example
     * ConfirmDialogFragment.Message, so they differ from PromptDialogFragment's keys.
     */
    public static final String ARG_MESSAGE = ConfirmDialogFragment.class.getSimpleName() + ".Message";
    public static final String ARG_TITLE = ConfirmDialogFragment.class.getSimpleName() + ".Title";
    public static final String ARG_LABEL = ConfirmDialogFragment.class.getSimpleName() + ".Label";
    public static final String ARG_CALLBACK = ConfirmDialogFragment.class.getSimpleName() + ".CallbackName";

    // state
    private static volatile String  sCallbackName;


    static String getLogTag() {
        return TAG;
    }


    /**
     * Returns whatever name the most recent onCreateDialog() of any instance stored. Listeners
     * capture the name when setupYesNoListener() runs.
     */
    static String getCallbackName() {
        return sCallbackName;
    }


    /**
     * Create an instance
     * @param title dialog title
     * @param message dialog message
     * @param label label for OK
     * @param callbackName JS callback name
     * @return ref An initialized instance
     */
    public static ConfirmDialogFragment makeConfirmDialog(String title, String message, String label, String callbackName) {
        // Stays null and is returned as null if building the arguments or the fragment throws; the
        // caller gets no exception.
        ConfirmDialogFragment ref = null;

        try {
            Bundle args = new Bundle();

            // Both being null is only logged, not rejected, because onCreateDialog later
            // substitutes a default title and message.
            if (null == title && null == message)
                CLogger.log(getLogTag(), Log.ERROR, "makeJSConfirmDialog -- title and message should not both be NULL!");

            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            args.putString(ARG_LABEL, label);
            args.putString(ARG_CALLBACK, callbackName);

            ref = new ConfirmDialogFragment();
            ref.setArguments(args);
            // Not cancelable, so back presses and outside taps do not dismiss the dialog; it
            // closes through its buttons.
            ref.setCancelable(false);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, "makeJSConfirmDialog -- unable to create dialog: ", e);
        }

        return ref;
    }


    protected boolean setupYesNoListener() {
        boolean done = false;

        // Returns false without installing listeners. When this is reached from onCreateDialog the
        // name is not null, because an empty name has already become console.log.
        if (null == sCallbackName) {
            CLogger.log(TAG,Log.ERROR,"setupYesNoListener -- mCallbackName is null. Exiting");
            return done;
        }
        // PWATODO: for these cases, better to show a warning in the JS console ?
        final String callbackName = getCallbackName();

        // The name was copied into a local before this listener is built, so a later dialog
        // overwriting the shared static does not change which callback this listener invokes.
        setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                WebViewHolder holder = WebViewHolder.getInstance();
                // If no holder or fragment is available, the click is only logged and the
                // JavaScript side receives no answer.
                if (null == holder) {
                    CLogger.log(getLogTag(), Log.ERROR, "onClick -- no current webfrag-Ref. Exiting");
                    // PWATODO: for these cases, better to show a warning in the JS console ?
                    return;
                }

                PWGWebViewFragment aFrag = holder.getWebViewFragment();
                if (null == aFrag) {
                    CLogger.log(getLogTag(), Log.ERROR, "onClick -- ref is null. Exiting");
                    // PWATODO: for these cases, better to show a warning in the JS console ?
                    return;
                }

                // which identifies the pressed button, since both buttons share this listener; for
                // example, Cancel arrives as BUTTON_NEGATIVE and evaluates the callback with
                // false.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    aFrag.evalConfirmCallback(callbackName, true);
                else if (which == DialogInterface.BUTTON_NEGATIVE)
                    aFrag.evalConfirmCallback(callbackName, false);
                else
                    CLogger.log(getLogTag(), Log.WARN, "onClick -- neither button choice (positive/negative) taken!?");

                return;
            }
        });

        // the same listener handles both buttons
        setNegativeListener(getPositiveListener());

        done = true;

        return done;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertBuilder = null;

        final String logTag = TAG + ".onCreateDialog -- ";

        String msg = null;
        String title = null;
        String okStr = null;
        String callbackName = null;

        // Each argument is read in its own try block, so one failed read leaves only that value
        // null, and the defaults below then replace it.
        Bundle args = getArguments();
        if (null == args) {
            CLogger.log(TAG, Log.WARN, logTag + "no arguments passed!");
        } else {
            try {
                msg = args.getString(ARG_MESSAGE);
            }
            catch (Exception e) {
                // do nothing
            }
            try {
                title = args.getString(ARG_TITLE);
            }
            catch (Exception e) {
                // do nothing
            }
            try {
                okStr = args.getString(ARG_LABEL);
            }
            catch (Exception e) {
                // do nothing
            }
            try {
                callbackName = args.getString(ARG_CALLBACK);
                // The literal text "null" is treated as absent, so a callback named "null" falls
                // through to the console.log default below.
                if ("null".equals(callbackName))
                    callbackName = null;
            }
            catch (Exception e) {
                // do nothing
            }
        }

        if (TextUtils.isEmpty(title))
            title = "Oops"; // PWATODO: place in res/value/strings.xml

        if (TextUtils.isEmpty(msg))
            msg = "Something went wrong!"; // PWATODO: place in res/value/strings.xml

        if (TextUtils.isEmpty(okStr))
            okStr = getString(android.R.string.ok);

        if (TextUtils.isEmpty(callbackName))
            callbackName = "console.log";

        FragmentActivity appCtx = getActivity();
        // Throws NullPointerException with this message when the fragment has no activity, before
        // any shared state is changed.
        Objects.requireNonNull(appCtx, logTag + "context was null");

        // The value is shared by every instance, so the most recently created dialog's name is the
        // one setupYesNoListener captures.
        sCallbackName = callbackName;   // NOTE: global assignment!
        setupYesNoListener();           // NOTE: for global assignment above

        // build the dialog
        try {
            alertBuilder = new AlertDialog.Builder(appCtx, R.style.AlertDialogDefault);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logTag + "problem creating builder: ", e);
        }
        Objects.requireNonNull(alertBuilder, logTag + "builder was null");

        // If configuring fails, the error is logged and the dialog is still created from whatever
        // the builder holds.
        try {
            alertBuilder
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(okStr, getPositiveListener())
                    .setNegativeButton(android.R.string.cancel, getNegativeListener())
            ;
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, logTag + "unable to configure dialog: ", e);
        }

        return alertBuilder.create();
    }

}
