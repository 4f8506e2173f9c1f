/*
 * Static helpers that ask the platform InputMethodManager to hide or show the soft keyboard for an
 * activity. A null activity, a null input field or a missing service makes either call do nothing.
 * Any exception is logged rather than thrown, so callers need no error handling.
 */
package com.evledor.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evledor.mobile.android.util.CLogger;

public abstract class KeyboardHelper {

    private static final String TAG = "j";


    public static void hideKeyboard(Activity activity) {
        try {
            if (null != activity) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != inputManager) {
                    // without a focused view, use a new one to obtain a window token
                    View view = activity.getCurrentFocus();
                    if (view == null)
                        view = new View(activity);
                    // Flags 0 makes this a plain hide request, with neither HIDE_IMPLICIT_ONLY nor
                    // HIDE_NOT_ALWAYS set.
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        catch (Exception e) {
            final String METH_TAG = TAG + ".hideKeyboard -- ";
            CLogger.logWithPriority(TAG, Log.ERROR, METH_TAG + "problem: ", e);
        }
    }


    public static void showKeyboard(Activity activity, EditText input) {
        try {
            if (null != activity && null != input) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != inputManager) {
                    // Flags 0 sends a plain show request targeted at the given field, with no
                    // SHOW_ flags set.
                    inputManager.showSoftInput(input, 0);
                }
            }
        }
        catch (Exception e) {
            final String METH_TAG = TAG + ".showKeyboard -- ";
            CLogger.logWithPriority(TAG, Log.ERROR, METH_TAG + "problem: ", e);
        }
    }
}
