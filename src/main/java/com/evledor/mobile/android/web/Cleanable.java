/*
 * Declares the single release call through which an owner drops the references a helper holds once
 * it no longer needs it.
 */
package com.evledor.mobile.android.web;

/**
 * A helper that holds references (services, launchers, fragments) its owner releases explicitly
 * when it is done with it.
 */
public interface Cleanable {
    void cleanup();
}
