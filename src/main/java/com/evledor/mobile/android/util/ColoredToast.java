package com.evledor.mobile.android.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

/**
 *
 * Builds a normal Android Toast whose text is colored red.
 *
 */
public abstract class ColoredToast extends Toast {
    public final static String TAG = "BetterToast";

    /**
     * Makes a Toast with red text
     *
     * @param context
     *            Context, must not be null
     * @param text
     *            String
     * @param duration
     *            the Toast duration (LENGTH_SHORT or LENGTH_LONG)
     *
     * @return the Toast (not yet shown)
     */
    public static Toast makeRedToast(Context context, String text, int duration) {
        // Checked up front so a null context fails with this message instead of inside
        // Toast.makeText.
        if (context == null) {
            throw new MessageWrapper("BetterToast.makeText() -- context is null");
        }
        Toast toast = Toast.makeText(context, text, duration);

        //# colored text
        SpannableString ss = new SpannableString(text);
        // The span runs from 0 to the full length, so all of the text is red.
        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
        // Replaces the plain text set by makeText with the colored span.
        toast.setText(ss);

        //# follow up with the duration
        toast.setDuration(duration);
        return toast;
    }

    /**
     * Dummy protected ctor; passes a 'null' context to the superclass
     */
    protected ColoredToast() {
        // The class is abstract, so this runs only from a subclass, and it passes a null context.
        super(null);
    }
}
