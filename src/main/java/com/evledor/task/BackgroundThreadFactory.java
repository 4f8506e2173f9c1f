/*
 * Creates threads that first set their own Android scheduling priority to the value given at
 * construction and then run the supplied task. Each thread gets a numbered name and an
 * uncaught-exception handler that only logs. Each creation is logged, with the worker name added
 * when the task is a BackgroundWorker.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.BackgroundWorker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** 
  * ThreadFactory which creates named threads running at the given priority...
  */

public class BackgroundThreadFactory implements ThreadFactory { 

    // ===========================================================================================================
    //  Constants

    
    private static final String BGTF_TAG = "BkgrdThreadFactory";
    

    // ===========================================================================================================
    //  Private data members

    private static AtomicInteger threadCounter = new AtomicInteger(); 
    /**
     * Combined with the class-wide counter, the first thread made by any factory is named
     * BkgrdThread#1, the next BkgrdThread#2, and so on.
     */
    private String namePrefix = "BkgrdThread#";
    private int priority;  

    public BackgroundThreadFactory(int priority) {
        this.priority = priority; 
    }

    
    @Override
    public Thread newThread(final Runnable r) {
        Runnable wrapperRunnable = new Runnable() {
             private final String name = "wrapperRunnable"; 

            @Override
            public void run() { 
                try { 
                    // Process.setThreadPriority(int) acts on the calling thread, so it has to run
                    // here inside the new thread rather than in newThread. A failure is logged and
                    // the task still runs with its priority unchanged.
                    android.os.Process.setThreadPriority(priority); 
                } 
                catch(Throwable t) { 
                    CLogger.logWithPriority(BGTF_TAG, Log.ERROR, "newThread.run -- failed to set thread priority!", t);
                    // that's OK...
                } 
                r.run(); 
            } 
        };
		
        Thread t = new Thread(wrapperRunnable);

        t.setName(namePrefix + threadCounter.incrementAndGet()); 
        
        // optional...
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                CLogger.log(BGTF_TAG, Log.ERROR, thread.getName() + " encountered an error: " + ex.getMessage());
            }
        }); 

        String klassName = (r instanceof BackgroundWorker) ? " for " + ((BackgroundWorker)r).getWorkerName() : "";
        CLogger.log(BGTF_TAG, Log.VERBOSE, "newThread -- created new thread: " + t.getName() + klassName);   
        return t; 
    }


}
