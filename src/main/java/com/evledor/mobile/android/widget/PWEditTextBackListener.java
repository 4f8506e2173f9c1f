/*
 * Callback for PWEditTextBackEvent: it gets the field and its text, possibly empty, on back-key
 * release.
 */
package com.evledor.mobile.android.widget;

import androidx.annotation.Keep;

@Keep
public interface PWEditTextBackListener {
    void onImeBack(PWEditTextBackEvent editText, String text);
}
