package com.evledor.util;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.NumberUtils;

/**
 * General representation of a (long) running task that executes on a thread, and needs to be stopped at some point.
 */
public abstract class BackgroundWorker implements Runnable {

    // configuration
    private static final String TAG = "f0";
    /**
     * Marks a start or end time not yet taken. uptimeMillis() never returns a negative value, so
     * -1 cannot clash with a real reading.
     */
    private static final long INVALID_TIME = -1L;
    private static final int ROUND_PLACES = 6;

    // state
    private volatile boolean done = false;
    /**
     * Set once, when the loop starts. shouldContinue() needs it true, so the loop never begins if
     * the worker was already done.
     */
    private volatile boolean running = false;
    private volatile boolean loopEntered = false;
    /**
     * True only between a successful setThreadName() and restoreThreadName(), so a restore without
     * an earlier rename leaves the thread's name alone.
     */
    private volatile boolean threadNamed = false;

    private volatile String workerName;

    // start time, end time; each is set on first read
    private long startTime = INVALID_TIME;
    private long endTime = INVALID_TIME;


    public BackgroundWorker() {
        setDone(false);
    }

    /**
     * Do the work of the thread.
     * 
     * It is called from the worker loop; an InterruptedException thrown from here is ignored.
     * 
     * @throws InterruptedException
     */
    protected abstract void doWork() throws InterruptedException;


    /**
     * markDone() after each pass ends the loop unless onAfterIteration() clears done again.
     * onBeforeIteration() and onAfterIteration() bracket every pass.
     */
    private void runLoop() throws InterruptedException {
        running = !isDone();

        while (shouldContinue()) {
            onBeforeIteration();
            try {
                loopEntered = true;
                // A thrown exception is logged and the pass still reaches markDone(), so a failing
                // doWork() ends the loop rather than repeating.
                doWork();
            }
            catch (InterruptedException e) {
                // no need to log this
            }
            catch (Exception e) {
                String msg = "main -- problem: ";
                CLogger.logWithPriority(getLogTag(), Log.ERROR, msg, e);
            }

            markDone(); // marking done ends the loop after this pass

            // allow doWork implementations the ability to inject iteration-by-iteration behaviour
            onAfterIteration();
        }
    }


    protected void onAfterIteration() {
        // NO-OP
    }


    protected void onBeforeIteration() {
        // NO-OP
    }


    /**
     * Perform background work on the current thread. markDone() can be called to stop the work loop.
     */
    @Override
    public void run() {
        // isTimingEnabled() returns false, so neither timing block runs. When it is enabled, the
        // start time is taken before renaming and looping so that it covers both.
        if (isTimingEnabled())
            getStartTime(); // sets the start time, if not already set

        String origThreadNm = "-null-thread-";
        try {
            Thread th = Thread.currentThread();
            if (null != th) {
                origThreadNm = th.getName();
            }

            // A null worker name leaves the thread's name unchanged. An empty one is still
            // applied.
            String threadName = getWorkerName();
            if (null != threadName) {
                setThreadName(threadName);
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem getting/setting thread name: ", e);
        }

        try {
            // The name is restored only when runLoop() returns normally.
            runLoop(); // blocking loop that watches/controls this thread's state
            if (null != origThreadNm) {
                restoreThreadName(origThreadNm);
            }
        }
        catch (Exception e) {
            String logTag = getLogTag();
            String msg = "run -- problem: ";
            CLogger.logWithPriority(logTag, Log.ERROR, msg, e);
        }
        finally {
            // Runs whether or not runLoop() threw. The end time is read after onLoopStopped(), so
            // the timing includes that hook.
            onLoopStopped();
            if (isTimingEnabled())
                reportTiming(getStartTime(), getEndTime());
        }
    }


    /**
     * Stop the thread's execution loop by marking it done. The thread may not actually stop
     * immediately
     */
    public void markDone() {
        // done is volatile, so the loop thread sees the change. It is checked only between passes,
        // so a doWork() already in progress finishes first.
        setDone(true);
    }


    protected void onLoopStopped() {
        CLogger.log(getDefaultTag(), Log.DEBUG, getLogTag() + " -- main() has stopped");
    }


    public boolean isRunning() {
        return this.running;
    }


    private boolean isTimingEnabled() {
        return false;
    }


    public String getLogTag() {
        String className = getWorkerName();
        // Falls back to the class tag when the worker name is null or empty.
        return (TextUtils.isEmpty(className) ? getDefaultTag() : className);
    }


    protected String getDefaultTag() {
        return TAG;
    }


    public void reportTiming(long start, long end) {
        String methName = TAG + ".reportTiming -- ";

        boolean validStartTm = (INVALID_TIME != start);
        boolean validEndTm = (INVALID_TIME != end);

        try {
            // Start is checked before end, so when both are missing the message is "bad start
            // time".
            String duration = null;
            // Example: start 1000 and end 3500 give (3500 - 1000) / 1000.0 = 2.5 seconds.
            if (validStartTm && validEndTm)
                duration = NumberUtils.roundToDecimalPlaces(((end - start) / 1000.0f), ROUND_PLACES) + " seconds";
            else if (!validStartTm)
                duration = "bad start time";
            else if (!validEndTm)
                duration = "bad end time";

            // duration of activity
            CLogger.log(TAG, Log.INFO, getLogTag() + " elapsed duration: " + duration + " " + getTimingSuffix());

        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, methName + "problem: ", e);
        }

    }


    /**
     * Restore previous thread name.
     */
    protected void restoreThreadName(String origThreadName) {
        if (!this.threadNamed)
            return;

        try {
            Thread.currentThread().setName(origThreadName);
            this.threadNamed = false;
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "restoreThreadName -- problem: ", e);
        }
    }


    /**
     * Returns `true` if the thread should continue processing, `false` otherwise
     */
    public boolean shouldContinue() {
        return (!isDone() && isRunning());
    }


    /**
     * Override as necessary to do something meaningful in logs and possible reporting back to the user
     */
    public String getTimingSuffix() {
        return "";
    }


    /**
     * Return the instances's name. Used in logging and possibly as the name of the thread running this instance's code.
     */
    public abstract String getWorkerName();


    public void setWorkerName(String threadName) {
        this.workerName = threadName;
    }


    protected void setDone(boolean done) {
        this.done = done;
    }


    /**
     * The first call fixes the value and later calls return it unchanged, so each of start and end
     * is taken once per instance.
     */
    private long getStartTime() {
        if (INVALID_TIME == this.startTime)
            this.startTime = SystemClock.uptimeMillis();

        return this.startTime;
    }


    private long getEndTime() {
        if (INVALID_TIME == this.endTime)
            this.endTime = SystemClock.uptimeMillis();

        return this.endTime;
    }


    /**
     * Changes the current thread's name
     */
    protected void setThreadName(String threadName) {
        try {
            Thread.currentThread().setName(threadName);
            this.threadNamed = true;
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "setThreadName -- problem: ", e);
        }
    }


    public boolean isDone() {
        return this.done;
    }

    // Sets the interrupted state of the current thread
    public void interrupt2() {
        // Interrupts the calling thread. That is the worker thread only when this is called from
        // inside its own code.
        Thread.currentThread().interrupt();
    }

}
