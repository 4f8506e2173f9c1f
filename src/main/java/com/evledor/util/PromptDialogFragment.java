/*
 * Builds a non-cancelable text-input dialog and reports the entered text, plus whether OK or
 * Cancel was pressed, to a JavaScript callback in the current web view fragment. makePromptDialog
 * stores the title, message, initial text, OK label and callback name as fragment arguments.
 * onCreateDialog reads them, fills in defaults, seeds two static fields with the callback name and
 * the initial text, then calls setupYesNoListener. A watcher on the EditText keeps the static text
 * current as the user types, and the shared button listener reads that text at click time.
 */
package com.evledor.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewHolder;

import java.util.Objects;

public class PromptDialogFragment extends BaseDialogFragment {

    // configuration
    private static final String TAG = "i";

    /**
     * Keys are prefixed with the simple class name, giving for example PromptDialogFragment.Text,
     * so they differ from ConfirmDialogFragment's keys.
     */
    public static final String ARG_MESSAGE = PromptDialogFragment.class.getSimpleName() + ".Message";
    public static final String ARG_TITLE = PromptDialogFragment.class.getSimpleName() + ".Title";
    public static final String ARG_TEXT = PromptDialogFragment.class.getSimpleName() + ".Text";
    public static final String ARG_LABEL = PromptDialogFragment.class.getSimpleName() + ".Label";
    public static final String ARG_CALLBACK = PromptDialogFragment.class.getSimpleName() + ".CallbackName";

    // state
    private static volatile String sCallbackName;
    /**
     * Holds the current input text and is shared by all instances. onCreateDialog and the EditText
     * watcher write it, and the button listener reads it when clicked.
     */
    private static volatile String sPromptText;


    static String getLogTag() {
        return TAG;
    }


    static String getCallbackName() {
        return sCallbackName;
    }


    static String getPromptText() {
        return sPromptText;
    }


    // Create an instance
    public static PromptDialogFragment makePromptDialog(String title, String message, String editable, String label, String callbackName) {
        // Returned as null when building the arguments or the fragment throws.
        PromptDialogFragment ref = null;

        try {
            Bundle args = new Bundle();

            // This case is only logged; onCreateDialog supplies a default title and message.
            if (null == title && null == message)
                CLogger.log(getLogTag(), Log.ERROR, "makeJSPromptDialog -- title and message should not both be NULL!");

            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            args.putString(ARG_TEXT, editable);
            args.putString(ARG_LABEL, label);
            args.putString(ARG_CALLBACK, callbackName);

            ref = new PromptDialogFragment();
            ref.setArguments(args);
            // Not cancelable, so back presses and outside taps do not dismiss the dialog; it
            // closes through its buttons.
            ref.setCancelable(false);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, "makeJSPromptDialog -- unable to create dialog: ", e);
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

        // The callback name is fixed in a local now, but the text is read through getPromptText()
        // at click time. The callback therefore receives the text as last edited, not as it was
        // when the dialog opened.
        setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                WebViewHolder holder = WebViewHolder.getInstance();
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

                // Both buttons pass the current text and only the flag differs; for example,
                // Cancel after typing abc evaluates the callback with abc and false.
                if (which == DialogInterface.BUTTON_POSITIVE)      // true: accepted
                    aFrag.evalPromptCallback(callbackName, getPromptText(), true);
                else if (which == DialogInterface.BUTTON_NEGATIVE) // false: cancelled
                    aFrag.evalPromptCallback(callbackName, getPromptText(), false);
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
        String txt = null;
        String okStr = null;
        String callbackName = null;

        // Each argument is read in its own try block, so a failed read leaves only that value null
        // for the defaults below to replace.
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
                // A callback named with the literal text "null" counts as absent and becomes
                // console.log below.
                if ("null".equals(callbackName))
                    callbackName = null;
            }
            catch (Exception e) {
                // do nothing
            }
            try {
                txt = args.getString(ARG_TEXT);
            }
            catch (Exception e) {
                // do nothing
            }
        }

        if (TextUtils.isEmpty(title))
            title = "Oops"; // PWATODO: place in res/value/strings.xml

        if (TextUtils.isEmpty(msg))
            msg = "Something went wrong!"; // PWATODO: place in res/value/strings.xml

        // An absent initial text becomes empty, so the field starts blank and sPromptText is
        // seeded with a non-null value.
        if (TextUtils.isEmpty(txt))
            txt = "";

        if (TextUtils.isEmpty(okStr))
            okStr = getString(android.R.string.ok);

        if (TextUtils.isEmpty(callbackName))
            callbackName = "console.log";

        FragmentActivity appCtx = getActivity();
        // Throws NullPointerException when the fragment has no activity, before either shared
        // field is written.
        Objects.requireNonNull(appCtx, logTag + "context was null");

        // Both statics must be set before setupYesNoListener runs. Seeding sPromptText with the
        // initial text means that pressing OK without editing reports that text.
        sCallbackName = callbackName;
        sPromptText = txt;
        setupYesNoListener();

        // build the dialog
        try {
            alertBuilder = new AlertDialog.Builder(appCtx, R.style.AlertDialogDefault);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logTag + "problem creating builder: ", e);
        }
        Objects.requireNonNull(alertBuilder, logTag + "builder was null");

        try {
            final EditText input = new EditText(appCtx);
            // setText runs before the watcher is attached, so it does not trigger
            // afterTextChanged; sPromptText already holds the same value.
            input.setText(txt);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit replaces the shared text; for example, typing x after an initial
                    // ab makes it abx.
                    sPromptText = s.toString();
                }
            });
            alertBuilder
                    .setTitle(title)
                    .setMessage(msg)
                    .setView(input)
                    .setPositiveButton(okStr, getPositiveListener())
                    .setNegativeButton(android.R.string.cancel, getNegativeListener())
            ;
        }
        catch (Exception e) {
            // If configuring fails, the error is logged and the dialog is still created from
            // whatever the builder holds.
            CLogger.logWithPriority(TAG,Log.ERROR, logTag + "unable to configure dialog: ", e);
        }

        return alertBuilder.create();
    }

}
