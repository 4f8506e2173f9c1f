/*
 * Keeps a single process-wide countdown on an Android CountDownTimer and notifies one registered
 * listener when the countdown expires or is stopped. Static volatile fields hold the timer and
 * listener, and start refuses a new listener until stop or reset has cleared the old one. A
 * finishing countdown acts only if it is still the current timer; it then calls onExpired and
 * stop, so the listener receives onExpired and then onStopped.
 */
package app.session;

import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.CLogger;

import java.util.Locale;

public abstract class DeleteTimer {
    private static final String WAIT_TAG = "DeleteWait";
    private static final String TAG = LoginTimer.class.getSimpleName();

    /**
     * The countdown callbacks go through these package-level accessors, reading the listener that
     * is current when the countdown finishes.
     */
    static DeleteListener getListener() { return listener; }
    static void setTicked(boolean how) { ticked = how; }
    private static void clearState() {
        ticked = false;
        timer = null;
        listener = null;
    }
    /**
     * Clears references without cancelling the countdown or calling onStopped; the guard in
     * onFinish keeps such an orphaned countdown from acting later.
     */
    public static void reset() { clearState(); }

    //............................................................................................................................................................
    // Timer operations
    //............................................................................................................................................................
    private static volatile boolean ticked = false;
    /**
     * Non-null means a countdown is running; stop and reset set it back to null.
     */
    private static volatile CountDownTimer timer;
    private static volatile DeleteListener listener = null;

    public interface DeleteListener {
        void onExpired();
        void onStopped();
    }

    /**
     * Validates before storing: a null listener throws IllegalArgumentException, and an
     * already-registered listener throws IllegalStateException.
     */
    public synchronized static void start(final long delayInSeconds, final DeleteListener timeoutListener) {
        if (null == timeoutListener) {
            throw new IllegalArgumentException("timeoutListener cannot be null!");
        }
        if (null != listener) {
            String msg = String.format(Locale.US, "listeners (existing:%s ; new:%s)",
                    listener.getClass().getSimpleName(), timeoutListener.getClass().getSimpleName());
            throw new IllegalStateException("DeleteTimer is ALREADY in use -- " + msg);
        }
        listener = timeoutListener;

        try {
            // Start Delete Timer

            if (null != timer) {
                CLogger.log(WAIT_TAG, Log.ERROR, "startDeleteTimer -- existing timer. Exiting");
                // Leaves without creating a countdown, while the newly stored listener remains
                // registered.
                return;
            }

            // CountDownTimer posts its ticks through a Handler on this thread's Looper, so one is
            // prepared when the thread lacks it.
            if (null == Looper.myLooper()) {
                Looper.prepare();
            }

            String formatted = DateUtils2.formatUnixTimeOptionalSeconds(DateUtils2.unixNowUtc() + delayInSeconds, true);
            CLogger.log(WAIT_TAG, Log.VERBOSE, "startDeleteTimer -- starting CountDownTimer; expiry at: " + formatted);
            // Seconds are converted to milliseconds with a one-second interval, so a delay of 10
            // gives 10000 ms and a tick about every second.
            timer = new CountDownTimer(delayInSeconds*1000L, 1000L) {
                final int period = 5;
                // Begins at -1 so the first tick counts as 0; with a period of 5 only ticks 0, 5,
                // 10 and so on write a log line.
                long tickCount = -1;
                @Override
                public void onTick(long millisUntilFinished) {
                    tickCount++;
                    if ((tickCount % period) == 0) {
                        CLogger.log(WAIT_TAG, Log.VERBOSE, "onTick - remaining millis: " + millisUntilFinished);
                    }
                    setTicked(true);
                }
                @Override
                public void onFinish() {
                    // A finish from a countdown that is no longer current, for example one left
                    // running by reset before a new start, returns here so it cannot fire the new
                    // listener or stop the new timer.
                    if (timer != this) {
                        return;
                    }
                    // we've reached the end of the timer, trigger the timeout
                    if (null != getListener()) {
                        getListener().onExpired();
                    }
                    CLogger.log(WAIT_TAG, Log.VERBOSE, "onFinish - wait over");
                    // Clears the timer and listener after onExpired, and stop also calls onStopped
                    // on the same listener.
                    DeleteTimer.stop();
                }
            };
            if (null != timer) {
                timer.start();
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, and the listener stored before the try block is
            // kept.
            CLogger.logWithPriority(TAG, Log.ERROR, "startDeleteTimer -- problem: ", ex);
        }
    }

    public synchronized static void stop() {
        // Cancel Delete Timer

        if (isRunning()) {
            timer.cancel();
        }
        timer = null;

        // The timer is nulled first, so isRunning reports false while onStopped runs.
        if (null != listener) {
            listener.onStopped();
        }
        listener = null;
    }

    /**
     * Unsynchronized read of the volatile timer.
     */
    public static boolean isRunning() {
        return (null != timer);
    }
}
