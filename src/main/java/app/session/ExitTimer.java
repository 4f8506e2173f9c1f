/*
 * Maintains one process-wide countdown on an Android CountDownTimer and informs a single listener
 * when it expires or is stopped. The timer and listener are static volatile fields; start rejects
 * a second listener until stop or reset has cleared the first. A finishing countdown first checks
 * that it is still the current timer, then calls onExpired and stop, so the listener is told
 * onExpired and afterwards onStopped.
 */
package app.session;

import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.CLogger;

import java.util.Locale;

public abstract class ExitTimer {
    private static final String WAIT_TAG = "ExitWait";
    private static final String TAG = "e";

    /**
     * These accessors are what the anonymous countdown uses, so at finish it sees the listener
     * registered at that moment.
     */
    static ExitListener getListener() { return listener; }
    static void setTicked(boolean how) { ticked = how; }
    private static void clearState() {
        ticked = false;
        timer = null;
        listener = null;
    }
    /**
     * Drops references without cancelling or notifying. A running timer keeps ticking but no longer calls back.
     */
    public static void reset() { clearState(); }

    //............................................................................................................................................................
    // Timer operations
    //............................................................................................................................................................
    private static volatile boolean ticked = false;
    /**
     * Stays non-null while a countdown is active; only stop and reset clear it.
     */
    private static volatile CountDownTimer timer;
    private static volatile ExitListener listener = null;

    public interface ExitListener {
        void onStopped();
        void onExpired();
    }

    /**
     * Rejects a null listener with IllegalArgumentException and a second listener with
     * IllegalStateException before anything is stored.
     */
    public synchronized static void start(final long delayInSeconds, final ExitListener timeoutListener) {
        if (null == timeoutListener) {
            throw new IllegalArgumentException("timeoutListener cannot be null!");
        }
        if (null != listener) {
            String msg = String.format(Locale.US, "listeners (existing:%s ; new:%s)",
                    listener.getClass().getSimpleName(), timeoutListener.getClass().getSimpleName());
            throw new IllegalStateException("ExitTimer is ALREADY in use -- " + msg);
        }
        listener = timeoutListener;

        try {
            // Start Exit Timer

            if (null != timer) {
                CLogger.log(WAIT_TAG, Log.ERROR, "startExitTimer -- existing timer. Exiting");
                // Exits without building a countdown; the listener assigned above remains in
                // place.
                return;
            }

            // The countdown's Handler needs a Looper on the current thread, so one is prepared if
            // it is missing.
            if (null == Looper.myLooper()) {
                Looper.prepare();
            }

            String formatted = DateUtils2.formatUnixTimeOptionalSeconds(DateUtils2.unixNowUtc() + delayInSeconds, true);
            CLogger.log(WAIT_TAG, Log.VERBOSE, "startExitTimer -- starting CountDownTimer; expiry at: " + formatted);
            // Converts seconds to milliseconds with ticks one second apart: a delay of 45 runs for
            // 45000 ms.
            timer = new CountDownTimer(delayInSeconds*1000L, 1000L) {
                final int period = 5;
                // Starts at -1 so the first tick is number 0; with a period of 5, ticks 0, 5, 10
                // and so on are logged, one line about every five seconds.
                long tickCount = -1;
                @Override
                public void onTick(long millisUntilFinished) {
                    tickCount++;
                    if ((tickCount % period) == 0) {
                        CLogger.log(WAIT_TAG, Log.VERBOSE, "onTick - remaining millis: " + millisUntilFinished);
                    }
                    // Records that at least one tick has been delivered.
                    setTicked(true);
                }
                @Override
                public void onFinish() {
                    // Ignores a finish from a countdown that has been replaced or dropped by
                    // reset, so it cannot fire or stop the current timer.
                    if (timer != this) {
                        return;
                    }
                    // we've reached the end of the timer, trigger the timeout
                    if (null != getListener()) {
                        getListener().onExpired();
                    }
                    // Called after onExpired, so the same listener also receives onStopped and the
                    // class is free for another start.
                    stop();
                    CLogger.log(WAIT_TAG, Log.VERBOSE, "onFinish - wait over");
                }
            };
            if (null != timer) {
                timer.start();
            }
        } catch (Exception ex) {
            // Logs and swallows exceptions; the listener stored earlier remains registered.
            CLogger.logWithPriority(TAG, Log.ERROR, "startExitTimer -- problem: ", ex);
        }
    }

    public synchronized static void stop() {
        // Cancel Exit Timer

        if (isRunning()) {
            timer.cancel();
        }
        // Nulled before onStopped, so isRunning reads false within the callback.
        timer = null;

        if (null != listener) {
            listener.onStopped();
        }
        listener = null;
    }

    /**
     * Unsynchronized check that relies on timer being volatile.
     */
    public static boolean isRunning() {
        return (null != timer);
    }
}
