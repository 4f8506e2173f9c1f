/*
 * Lists web view lifecycle states with fixed integer codes and converts a code back to its state.
 */
package com.evledor.mobile.android.xweb;

import androidx.annotation.Keep;

@Keep
public enum PWXWebViewState
{
    UNKNOWN(0),
    INIT_STARTED(1),
    INIT_COMPLETE(2),
    READY(3),
    LOADED(4),
    FAILED(5),
    DESTROYED(6);

    public final int code;

    PWXWebViewState(int code)
    {
        this.code = code;
    }

    public static PWXWebViewState valueOf(int statusCode)
    {
        PWXWebViewState[] values = PWXWebViewState.values();
        // Any code outside 0 to 6, such as -1 or 9, is replaced by UNKNOWN's code, so the lookup
        // returns UNKNOWN.
        if((statusCode < UNKNOWN.code) || (statusCode > DESTROYED.code))
            statusCode = UNKNOWN.code;
        for(PWXWebViewState s : values)
        {
            if(statusCode == s.code)
                return s;
        }
        return UNKNOWN;
    }
}
