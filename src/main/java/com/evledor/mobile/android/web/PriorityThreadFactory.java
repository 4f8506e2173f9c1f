/*
 * Creates threads named "JSThread#n" that set their own Android thread priority before running the
 * given task, and that log any uncaught exception. The counter is static, so numbering is shared
 * by all factory instances.
 */
package com.evledor.mobile.android.web;

import android.os.Process;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names threads "JSThread#n" and sets each thread's priority
 * before running its task.
 */
public class PriorityThreadFactory implements ThreadFactory {
    private static final String JSTF_TAG = "JSThreadFactory";
    /**
     * incrementAndGet runs before the first name is built, so numbering starts at JSThread#1.
     */
    private static AtomicInteger threadCount = new AtomicInteger();
    private String namePrefix = "JSThread#";
    private int priority;

    public PriorityThreadFactory(final int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable task) {

        final Runnable wrapperRunnable = new Runnable() {
            private final String tag = "wrapperRunnable";
            @Override public void run() {
                try {
                    // The one-argument Process.setThreadPriority sets the priority of the calling
                    // thread, so it must run inside the new thread rather than in newThread. If it
                    // fails, the error is logged and the task still runs.
                    Process.setThreadPriority(priority);
                } catch (Throwable t) {
                     CLogger.logWithPriority(JSTF_TAG, Log.ERROR, "failed to set thread priority!", t);
                }
                task.run();
            }
        };

        Thread result = new Thread(wrapperRunnable);
        result.setName(namePrefix + threadCount.incrementAndGet());
        // The handler logs only the thread name and the exception message, not the stack trace.
        result.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                CLogger.log(JSTF_TAG, Log.ERROR, t.getName() + " encountered an error: " + e.getMessage());
            }
        });
        CLogger.log(JSTF_TAG, Log.VERBOSE, "newThread -- created new thread: " + result.getName());

        return result;
    }
}
