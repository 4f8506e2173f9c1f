package com.evledor.task;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.NumberUtils;

/**
 * class used to spawn a task in the background that can message back to a UI thread.
 * doInBackground() runs on the BackgroundExecutor's executor; results, errors and progress are
 * posted back via the BackgroundExecutor's Handler.
 */
public abstract class BackgroundTask {

    // constants
    private static final String TAG = "t";
    /**
     * Sentinel for "not yet marked". uptimeMillis() never returns a negative value, so -1 cannot
     * clash with a real reading.
     */
    private static final long INVALID_TIME = -1;
    private static final int ROUND_PLACES = 3;

    // class data attributes
    public interface OnCancelledListener {
    }
    public interface OnProgressListener {
    }

    // instance attributes
    private boolean cancelled = false;
    /**
     * Each time is recorded at most once per instance, so timing describes only the first run of
     * this object.
     */
    private long startTime = INVALID_TIME;
    private long endTime = INVALID_TIME;

    // never assigned; the setters below do nothing
    private OnCancelledListener onCancelledListener;
    private OnProgressListener onProgressListener;

    // convenience method -- execute() with doInBackground() param defaulting to null
    public BackgroundTask execute() {
        // doInBackground() then receives null and must handle it.
        return execute(null);
    }

    // to be implemented by subclasses
    protected abstract Object doInBackground(Object obj);

    /**
     * Used as the label at the start of the timing log line.
     */
    public abstract String getClassname();

    // request cancellation; doInBackground() should check isCancelled() and react
    public void cancel() {
        cancelled = true;
    }

    // isCancelled -- whether a request to cancel doInBackground() is in effect. It's up to the
    // doInBackground() implementation itself to frequently call this method and react when "true"
    // is returned.
    protected boolean isCancelled() {
        return cancelled;
    }

    /**
     * Hook whose text is appended to the end of the timing log line. It is empty by default.
     */
    public String moreTimingContext() {
        return "";
    }

    // onBackgroundError -- exceptions thrown during doInBackground() are delivered back here
    // - default implementation logs an error
    // - extensions can elect to override or not
    protected void onBackgroundError(@NonNull Exception backgroundException) {

        CLogger.logWithPriority(TAG, Log.ERROR, "onBackgroundError -- problem: ", backgroundException);
    }

    // called when doInBackground() finished after a cancel request
    protected void onCancelled() {

        // post a (no-op) cancellation notice to the handler thread
        final BackgroundExecutor executor = BackgroundExecutor.getInstance();
        // If either the executor or its handler is null, the cancel notice is silently dropped.
        if (null != executor) {
            final Handler handler = executor.getHandler();
            if (null != handler) {
                handler.post( () -> {
                    notifyCancelled();
                });
            }
        }

        // This runs on the background thread, because runInBackground() calls onCancelled()
        // directly.
        if (timingEnabled()) {
            markEndTime(); // - mark end time
        }
    }

    // called on the thread that calls execute(), before doInBackground() starts
    // - override as needed
    protected void onPreExecute() {
    }

    // deliver result from BackgroundTask operation (on the handler thread)
    protected void onPostExecute(Object obj) {
    }

    // receives progress published via publishProgress() (on the handler thread)
    protected void onProgress(Object obj) {
    }

    // delivered to self via a handler to get out of the background thread
    private void deliverResult(Object result) {
        onPostExecute(result);

        // Recorded after onPostExecute() returns, on the handler thread. markEndTime() keeps only
        // the first call, so whichever marking runs first fixes the end time.
        if (timingEnabled()) {
            markEndTime(); // - mark end time
        }
    }

    // delivered to self via a handler to get out of the background thread
    private void deliverError(Exception e) {
        onBackgroundError(e);

        if (timingEnabled()) {
            markEndTime(); // - mark end time
        }
    }

    // posted from onCancelled(); does nothing
    private void notifyCancelled() {
    }

    // deliver in progress notification to onProgress()
    private void deliverProgress(Object progress) {
        onProgress(progress);
    }

    private long markEndTime() {
        // mark/record current uptimeMillis() time as the endTime -- once
        if (INVALID_TIME == endTime) {
            // Later calls return the first value unchanged.
            endTime = SystemClock.uptimeMillis();
        }

        return endTime;
    }

    private long markStartTime() {
        // mark/record current uptimeMillis() time as the startTime -- once
        if (INVALID_TIME == startTime) {
            startTime = SystemClock.uptimeMillis();
        }

        return startTime;
    }

    // runs on the executor's thread
    private void runInBackground(Object doInBackgroundParam) {

        // Only Exception is caught. An exception is delivered as an error even if cancel() was
        // requested, and onCancelled() is then not called.
        try {
            Object result = doInBackground(doInBackgroundParam);

            // Cancellation is checked only after doInBackground() returns. A cancelled run's
            // result is discarded and never reaches onPostExecute().
            if (isCancelled()) { // cancelled?

                 // indicate cancelled operation
                 onCancelled();
            }
            else { // normal operation progression

                // deliver back to handler thread ...
                final BackgroundExecutor executor = BackgroundExecutor.getInstance();
                // With no executor or handler the result is dropped, and onPostExecute() never
                // runs.
                if (null != executor) {
                    final Handler handler = executor.getHandler();
                    if (null != handler) {
                        final Object localResult = result;
                        handler.post( () -> {
                            deliverResult(localResult);
                        });
                    }
                }
            }
        }
        catch (Exception e) {

            // deliver back to handler thread ...
            final BackgroundExecutor executor = BackgroundExecutor.getInstance();
            if (null != executor) {
                final Handler handler = executor.getHandler();
                if (null != handler) {
                    final Exception localException = e;
                    handler.post( () -> {
                        deliverError(localException);
                    });
                }
            }
        }

        // Runs on the background thread right after posting, so it can fix the end time before the
        // handler delivers. markStartTime() here fills the start only if execute() did not.
        if (timingEnabled()) {
            reportTiming(markStartTime(), markEndTime());
        }
    }

    // does nothing
    public void setOnCancelledListener(OnCancelledListener newOnCancelledListener) {
    }

    // does nothing
    public void setOnProgressListener(OnProgressListener newOnProgressListener) {
    }

    // return true to log the timing of this task
    protected boolean timingEnabled() {

        // Timing is off unless a subclass overrides this to return true.
        return false; // off by default
    }

    // deliver progress to onProgress() via the handler
    protected void publishProgress(Object progress) {

        // Meant to be called from doInBackground(). Progress is dropped when there is no executor
        // or handler.
        final BackgroundExecutor executor = BackgroundExecutor.getInstance();
        if (null != executor) {
            final Handler handler = executor.getHandler();
            if (null != handler) {
                final Object localProgress = progress;
                handler.post( () -> {
                    deliverProgress(localProgress);
                });
            }
        }
    }

    // start the task: calls onPreExecute() on the calling thread, then runs doInBackground()
    // on the background executor
    public BackgroundTask execute(Object doInBackgroundParam) {

        // Marked before onPreExecute(), so preparation time counts toward the elapsed duration.
        if (timingEnabled()) {
            markStartTime(); // - mark start time
        }

        // prepare in anticipation of work ...
        onPreExecute();

        final BackgroundExecutor executor = BackgroundExecutor.getInstance();
        final Object localParam = doInBackgroundParam;
        // Only the task is queued here. onPreExecute() has already finished on the caller's
        // thread.
        executor.getExecutor().execute( () -> {
            runInBackground(localParam);
        });
        // Returning this allows calls to be chained.
        return this;
    }

    // log the elapsed duration between the given start and end times
    public void reportTiming(long startTime, long endTime) {

        //... elapsed
        String elapsed;
        boolean saneStart = (INVALID_TIME != startTime);
        boolean saneEnd = (INVALID_TIME != endTime);
        if (saneStart && saneEnd) {
            // This holds milliseconds until the division below. For example, start 1000 and end
            // 3456 give 2456, which is logged as 2.456 seconds.
            float elapsedSeconds = (float) (endTime - startTime);
            elapsed = NumberUtils.roundToDecimalPlaces(elapsedSeconds/1000, ROUND_PLACES) + " seconds";
        }
        else {
            elapsed = null;
            // When both times are bad, the start message wins.
            if (!saneStart) {
                elapsed = "bad start time";
            }
            if (!saneEnd) {
                elapsed = (null == elapsed) ? "bad end time" : elapsed;
            }
        }

        //... report timing
        String details = getClassname() + " elapsed duration: " + elapsed + " " + moreTimingContext();
        CLogger.log(TAG, Log.INFO, details);
    }

}
