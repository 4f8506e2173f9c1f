/*
 * Tells a refresh whether the page chooses what to reload or always reloads.
 */
package com.evledor.mobile.android.webfrag;

/**
 * How a web page refresh is requested: REGULAR lets the page decide what must be refreshed,
 * FORCED always reloads it.
 */
public enum RefreshMode {
    REGULAR,
    FORCED
}
