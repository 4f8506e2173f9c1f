package com.evledor.mobile.android.util;

/**
 * Abstract base for MARKER classes.
 *
 */
public abstract class MarkerBaseC {
}
