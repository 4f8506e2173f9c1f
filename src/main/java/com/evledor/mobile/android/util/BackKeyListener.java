package com.evledor.mobile.android.util;

/**
 * Generic "back" key listener interface.
 */
public interface BackKeyListener {
    boolean onBackKey();
}
