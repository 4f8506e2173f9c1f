/*
 * Adds a settable description to a BackgroundWorker and uses it in "starting"/"exiting" log lines
 * from the before-iteration and loop-stopped hooks, which log only when isLoggingEnabled returns
 * true. The worker name and default tag both come from the fixed TAG.
 */
package com.evledor.mobile.android.web;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.BackgroundWorker;

/**
 * DescribedTask provides a description field on BackgroundWorker, which can be
 * used in logging/exceptions etc.
 *
 */
public abstract class DescribedTask extends BackgroundWorker {
    private static final String TAG = "a";
    /**
     * Volatile, so a description set from another thread is visible when the worker builds its log
     * text.
     */
    volatile private String description;

    @SuppressWarnings("unused")
    private boolean isLoggingEnabled() {
        return false;
    }

    private int getLogLevel() {
        return Log.DEBUG;
    }

    private String describeState(boolean starting) {
        // A null description still gives readable text, e.g. "exiting -- -null-description-".
        return (starting? "starting -- ": "exiting -- ")+(description==null?"-null-description-": description);
    }

    @Override
    protected void onLoopStopped() {
        if (isLoggingEnabled()) {
            CLogger.log(getLogTag(), getLogLevel(), describeState(false));
        }
    }

    @Override
    public String getWorkerName() {
        return getDefaultTag();
    }

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    protected void onBeforeIteration() {
        if (isLoggingEnabled()) {
            CLogger.log(getLogTag(), getLogLevel(), describeState(true));
        }
    }

    public String getDescription() {
        return description;
    }

    @SuppressWarnings("unused")
    public void setDescription(String description) {
        this.description = description;
    }
}
