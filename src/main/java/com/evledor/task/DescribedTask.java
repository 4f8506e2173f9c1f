package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.BackgroundWorker;

/**
 * Adds description members to BackgroundWorker (DescribedTask), to handle 'self-describing' Runnables (both one-shot and for loop)
 * that run as shared threads within a threadpool environment...
 */

public abstract class DescribedTask extends BackgroundWorker {
    
    // ===========================================================================================================
    // Constants

    private static final String TAG = "c";
    
    // ---------------------------------------------------------------------------------------

    private boolean isLoggingEnabled() {
        // Always false, so the start and exit lines from onBeforeIteration() and onLoopStopped()
        // are never logged.
        return false;
    }
    
    
    private int getLogLevel() {
        return Log.DEBUG;        
    }
    
    // ===========================================================================================================

    private volatile String description; 
    
    
    @Override
    protected abstract String getDefaultTag();
    
    
    /**
     * Gives, for example, "starting -- Sync". With no description it falls back to the worker
     * name, so it gives "exiting -- <tag>(-null-desc-)".
     */
    private String describeState(boolean isStarting) {
        String prefix = (isStarting ? "starting -- " : "exiting -- ");
        String desc;
        if (description != null) {
            desc = description;
        }
        else {
            // fall back to the worker name when no description was assigned
            String workerName = getWorkerName();
            desc = ((workerName == null) ? "" : workerName) + "(-null-desc-)";
        }
        return prefix + desc;
    }


    @Override
    protected void onLoopStopped() {
        if (isLoggingEnabled()) {
            CLogger.log(getDefaultTag(), getLogLevel(), describeState(false));
        }
    }
    
    
    @Override
    public String getWorkerName() {
        // The worker name is the default tag, which also serves as the fallback in
        // describeState().
        return getDefaultTag();
    };

    
    @Override
    protected void onBeforeIteration() {
        if (isLoggingEnabled()) {
            CLogger.log(getDefaultTag(), getLogLevel(), describeState(true));
        }
    }
    

    public String getDescription() {
        return description;
    }

    
    /**
     * Sets the description used when logging the start and exit of this task...
     */
    public void setDescription(String val) {
        // The field is volatile, so a value set on one thread is seen by the pool thread that runs
        // the task.
        description = val;
    }

    
}
