package com.evledor.mobile.android.util;

/**
 *
 * Generic PW Exception.
 *
 */
public class PWException extends UtilException {

    /**
     * Convenience constructor
     * @param message
     */
    public PWException(String message) {
        // Keeps only the message; no cause is attached.
        super(message);
    }
}
