/*
 * Holds one process-wide instance, created eagerly when the class loads. It exposes a fixed pool
 * of three worker threads for background work and hands out Handlers bound to the main looper for
 * posting work back to the UI thread.
 */
package com.evledor.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    // ===========================================================================================================
    // Constants...

    private final static String TAG = "a";

    private final static int NUMBER_OF_THREADS = 3; 
    
    // ===========================================================================================================

    private ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
    private static final BackgroundExecutor instance = new BackgroundExecutor();
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    private BackgroundExecutor() { }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Builds a new main-looper Handler on each call rather than returning mainHandler. If
     * construction throws, the problem is logged and null is returned, so callers must check the
     * result.
     */
    public Handler getHandler(){
    	try {
    		return new Handler(Looper.getMainLooper());
    	}
    	catch (Exception e){
            final String METHOD = TAG + ".getHandler -- ";
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", e);
     	}
    	return null;
    }
    
}
