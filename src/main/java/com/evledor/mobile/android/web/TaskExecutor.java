package com.evledor.mobile.android.web;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread executor for posting DescribedTask instances onto a bounded queue.
 */
public class TaskExecutor {
    private static final String TAG = "b";
    private static final int MAX_ITEMS = 10;
    private static final int MAX_THREADS = 1;
    private static final int MIN_THREADS = 1;
    private static int keepAliveSeconds = 10;

    private static ThreadPoolExecutor executor;
    private static LinkedBlockingQueue queue;
    private static TaskExecutor instance;

    private TaskExecutor() {
        getOrCreateExecutor();
    }

    /**
     * Synchronized with post, so a task cannot be posted onto an executor while it is being reset.
     */
    public static synchronized void shutdown() {
        if (null == instance) { // noop if not yet instantiated
            return;
        } else {
            try {
                if (null != queue) {
                    queue.clear();
                }

                if (null != executor) {
                    // The queue was cleared above, so only a task already running is left to
                    // finish.
                    executor.shutdown(); // finish the tasks already submitted before stopping
                    executor.purge(); // clears any cancelled tasks
                }
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "finish" + "problem cleaning up queue/pool: ", ex);
            } finally {
                // After reset, the next post builds a new queue and executor.
                reset();
            }
        }
    }

    private static ThreadPoolExecutor getOrCreateExecutor() {
        /*
         * ThreadPoolExecutor(
         *     int corePoolSize,
         *     int maximumPoolSize,
         *     long keepAliveTime,
         *     TimeUnit unit,
         *     BlockingQueue<Runnable> workQueue,
         *     ThreadFactory threadFactory
         * )
         *
         * A max. of 10 items can be enqueued (MAX_ITEMS); should the queue be full when a task
         * is submitted, it is rejected with a `RejectedExecutionException`.
         */
        if (null == queue) {
            // With one thread, one task can run and 10 can wait. A further submission while all 11
            // are held is rejected.
            queue = new LinkedBlockingQueue<Runnable>(MAX_ITEMS);
        }

        if (null == executor) {
            // Core and maximum sizes are both 1, so keepAliveSeconds never retires the thread.
            executor = new ThreadPoolExecutor(MIN_THREADS, MAX_THREADS, keepAliveSeconds, TimeUnit.SECONDS,
                                              queue, new PriorityThreadFactory(-19));
        }

        return executor;
    }

    private static int queueSize() {
        return (queue == null)? 0: queue.size();
    }

    /**
     * Queue the task specified.
     * The code queued runs on the pool's single thread.
     *
     * @return `true` if queued, `false` on failure; the queue size is exceeded when
     *         RejectedExecutionException is reported
     */
    public static synchronized boolean post(DescribedTask task) {
        // Created lazily on first post, and again after shutdown().
        if (null == instance) {
            instance = new TaskExecutor();
        }

        // Read before execute and used only in the rejection log.
        int count = queueSize();
        // A null task throws NullPointerException here, outside the try, to the caller.
        String description = task.getDescription() + " ; ";
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "post -- "+"Failed to execute task: "+description+" ; queue count: "+count+" ", ex);
        } catch (Exception ex) { // safety
            CLogger.logWithPriority(TAG, Log.ERROR, "post -- "+"Failed: "+description, ex);
        }

        return false;
    }

    private static void reset() {
        instance = null;
        executor = null;
        queue = null;
    }
}
