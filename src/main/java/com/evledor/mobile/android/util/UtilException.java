/*
 * Checked exception that carries only a message, never a cause.
 */
package com.evledor.mobile.android.util;

public class UtilException extends Exception {
    public UtilException(String message) {
        super(message);
    }
}
