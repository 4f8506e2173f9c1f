package com.evledor.mobile.android.util;

/**
 * Wraps a message in an exception.
 */
public class MessageWrapper extends FragmentSetupException {

    public MessageWrapper(String message) {
        super(message);
    }
}
