/*
 * Relays the application's ON_START and ON_STOP lifecycle events to the matching EvleDorApp
 * methods. An optional MethodCallsLogger can veto each call, and every other event and the
 * catch-all pass are ignored.
 */
package com.evledor.mobile.android;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Sends the application's lifecycle events to EvleDorApp, which only handles ON_START and
 * ON_STOP.
 */
public class EvleDorApp_LifecycleAdapter implements GeneratedAdapter {

    final EvleDorApp app;

    EvleDorApp_LifecycleAdapter(EvleDorApp app) {
        this.app = app;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {

        boolean hasLogger = logger != null;
        // The catch-all pass has no handler here, so it returns before any event is matched.
        if (onAny) return;

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                app.onStop(owner);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                app.onStart(owner);
            }
            return;
        }
    }
}
