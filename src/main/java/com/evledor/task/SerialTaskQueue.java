/*
 * Runs DescribedTask instances one at a time, in submission order, on a single worker thread with
 * a bounded backlog. post lazily builds the shared singleton, whose constructor creates the static
 * queue and executor, then hands the task to the executor and reports whether it was accepted. All
 * state is static and post is synchronized on the class, so creation happens once.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialTaskQueue {
 
    // ===========================================================================================================
    // Constants...

    private static final String TAG = "e";

    private static final int MIN_THREADS = 1; 

    /** ... keeping this value the same as MIN_THREADS makes this more queue type behavior... */
    private static final int MAX_THREADS = 1;

    /**
     * Only threads beyond the core count time out, and with both counts at 1 there are none, so
     * the single worker stays alive once started.
     */
    private static final int KEEP_ALIVE_TIME = 10; // in seconds...

    /**
     * With one task running and ten waiting, a twelfth concurrent post is rejected by the executor
     * and post returns false.
     */
    private static final int MAX_ITEMS = 10; 
    
    // ===========================================================================================================
    // Private data members...

    /** singleton instance... */
    private volatile static SerialTaskQueue instance; 
    
    private volatile static LinkedBlockingQueue queue;

    private volatile static ThreadPoolExecutor executor;
    

    private SerialTaskQueue() {
        getOrCreateExecutor(); 
    }
    
    
	public synchronized static boolean post(DescribedTask descTask) {
        final String METHOD = TAG + ".post -- ";		

        // Checked before the singleton is built, so while thread creation is disallowed no
        // executor or thread is made at all.
        if (EvleDorApp.shouldAvoidThreadCreation()) {
            String msg = "not presently allowed; avoiding thread creation!"; 
            CLogger.log(TAG, Log.ERROR, METHOD + msg);        
            return false; 
        }

        if (instance == null) {
            instance = new SerialTaskQueue();
        }
        
        boolean ret = false;

        // The size is read before execute, so the logged count excludes this task.
        int queueCount = getQueueSize();
        String msgRe = (descTask.getDescription() + " ; ");
        try {
            String msg = "[" + queueCount + "] queued item(s): now queuing/executing this: " + msgRe; 
            CLogger.log(TAG, Log.INFO, METHOD + msg);
            executor.execute(descTask); 
            ret = true; 
        } 
        catch(RejectedExecutionException ree) { 
            String msg = "Failed to execute task: " + msgRe + " ; queue count: " + queueCount + " "; 
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + msg, ree);
        }
        catch(Exception ex) { 
            String msg = "Failed: " + msgRe; 
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + msg, ex);
        }        
       
        return ret;
	}
	
	
	private static ThreadPoolExecutor getOrCreateExecutor() {
	    if (queue == null) {
	        queue = new LinkedBlockingQueue(MAX_ITEMS);
	    }
	    
	    if (executor == null) {
	    
            // worker threads run at priority -8 (android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY)
            executor = new ThreadPoolExecutor(MIN_THREADS, MAX_THREADS, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    queue, new BackgroundThreadFactory(-8));
	    }
	    return executor;
	}
	

    private static int getQueueSize() {
        return ((queue == null) ? 0 : queue.size());
    }
	
	
}
