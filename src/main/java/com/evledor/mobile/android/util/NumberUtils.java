package com.evledor.mobile.android.util;

/**
 * A class of operations for working with numbers.
 *
 */
public abstract class NumberUtils {
    public static final String TAG = "f";

    /**
     * Rounds a float to a specified number of decimal places.
     * @param rawval the float to be rounded.
     * @param numdecs how many decimal places to keep (at least one).
     * @return a float rounded to 'numdecs' decimal places.
     */
    public static float roundToDecimalPlaces(float rawval, int numdecs) {
        // numdecs of 0 or 1 both leave scalar at 10, so fewer than one place is treated as one.
        int scalar=10; int i;
        for (i=1; i<numdecs; i++)
            scalar *= 10;
        float fraw = scalar*rawval;
        // residual carries the sign of rawval: 1.25 at one place gives 12.5, then 13, then 1.3,
        // while -1.25 gives residual -0.5, which is not below -0.5, so it stays -12, then -1.2.
        float residual = fraw - (int)fraw;

        if (rawval>=0.0f) {
            if (residual>=0.5f)
                fraw += 1.0f;
        }
        else{
            if (!(residual>=-0.5f))
                fraw -= 1.0f;
        }

        // The int cast truncates, and scaled values beyond int range clamp to its limits.
        return ((int)fraw)/((float)scalar);
    }

}
