/*
 * Relays a guess at soft-keyboard visibility to an optional listener. Any focus change, gained or
 * lost, reports visible. A back-key release seen before the input method reports hidden. The
 * listener is set after construction, and while it is null both hooks only defer to the
 * superclass.
 */
package com.evledor.mobile.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports keyboard visibility to a {@link PWKeyboardListener}:
 * shown on focus change, hidden when the back key is released.
 */
public class PWEditText extends AppCompatEditText {

    public interface PWKeyboardListener {
        void onKeyboardVisibilityChanged(PWEditText pwEditText, boolean isVisible);
    }

    /**
     * Stays null until setPWKeyboardListener is called, and both callbacks check it before use.
     */
    PWKeyboardListener keyboardListener;

    public PWEditText(Context context) {
        super(context);
    }

    public PWEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PWEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gained, direction, previouslyFocusedRect);
        if (null != keyboardListener) {
            // The gained flag is not consulted, so losing focus also reports true.
            keyboardListener.onKeyboardVisibilityChanged(this, true);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP && null != keyboardListener) {
            keyboardListener.onKeyboardVisibilityChanged(this, false);
        }

        // The event still goes to the superclass, so reporting never consumes the back key.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setPWKeyboardListener(PWKeyboardListener pwKeyboardListener) {
        keyboardListener = pwKeyboardListener;
    }
}
