/*
 * Adds a second listener that receives the field's current text when the back key is released
 * before the input method handles it. The pre-IME hook is overridden without calling PWEditText's
 * version. A back release on this subclass therefore reaches only the back listener, not the
 * keyboard listener.
 */
package com.evledor.mobile.android.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class PWEditTextBackEvent extends PWEditText {

    private PWEditTextBackListener imeBackListener;

    public PWEditTextBackEvent(Context context) {
        super(context);
    }

    public PWEditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PWEditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // on back-key release, hand the current text to the listener
        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK
                && event.getAction()==KeyEvent.ACTION_UP) {

            if (null != imeBackListener) {
                // The text falls back to empty when getText returns null or throws, so the
                // listener never receives null.
                String str = "";

                try {
                    Editable editable = getText();
                    if (null != editable) {
                        str = editable.toString();
                    }
                } catch (Exception ex) {
                    // nothing -- "" is ok
                }
                imeBackListener.onImeBack(this, str);
            }
        }
        // The return value comes from normal key dispatch, not from the parent's pre-IME handling.
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(PWEditTextBackListener imeBackListener) {
        this.imeBackListener = imeBackListener;
    }
}
