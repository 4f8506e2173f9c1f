/*
 * Runs one process-wide countdown on an Android CountDownTimer and tells a single listener when it
 * expires or is stopped. All state is held in static volatile fields, so only one listener can be
 * registered at a time, and start cannot be called again until stop or reset clears it. On expiry
 * the timer calls onExpired and then stop, so the listener sees onExpired followed by onStopped.
 */
package app.session;

import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.CLogger;

import java.util.Locale;

public abstract class BillingTimer {
    /**
     * Tag for countdown progress logs; TAG is used only when start catches an exception.
     */
    private static final String WAIT_TAG = "BillingWait";
    private static final String TAG = "a";

    /**
     * The anonymous CountDownTimer reads the listener through this accessor at the moment it
     * finishes, so expiry reaches whichever listener is registered then.
     */
    static BillingListener getListener() { return listener; }
    static void setTicked(boolean how) { ticked = how; }
    private static void clearState() {
        ticked = false;
        timer = null;
        listener = null;
    }
    /**
     * Drops the timer and listener references without cancelling the countdown or calling
     * onStopped.
     */
    public static void reset() { clearState(); }

    //............................................................................................................................................................
    // Timer operations
    //............................................................................................................................................................
    private static volatile boolean ticked = false;
    /**
     * Non-null from a successful start until stop or reset; isRunning depends on nothing else.
     */
    private static volatile CountDownTimer timer;
    private static volatile BillingListener listener = null;

    public interface BillingListener {
        void onExpired();
        void onStopped();
    }

    /**
     * A null listener gives IllegalArgumentException, and a call while another listener is
     * registered gives IllegalStateException naming both listener classes.
     */
    public synchronized static void start(final long delayInSeconds, final BillingListener timeoutListener) {
        if (null == timeoutListener) {
            throw new IllegalArgumentException("timeoutListener cannot be null!");
        }
        if (null != listener) {
            String msg = String.format(Locale.US, "listeners (existing:%s ; new:%s)",
                listener.getClass().getSimpleName(), timeoutListener.getClass().getSimpleName());
            throw new IllegalStateException("BillingTimer is ALREADY in use -- " + msg);
        }
        listener = timeoutListener;

        try {
            // Start Billing Timer

            if (null != timer) {
                CLogger.log(WAIT_TAG, Log.ERROR, "startBillingTimer -- existing timer. Exiting");
                // Returns without starting a countdown, and the listener stored just above stays
                // registered.
                return;
            }

            // CountDownTimer delivers its callbacks through a Handler bound to the calling
            // thread's Looper, so one is prepared if the thread has none.
            if (null == Looper.myLooper()) {
                Looper.prepare();
            }

            String formatted = DateUtils2.formatUnixTimeOptionalSeconds(DateUtils2.unixNowUtc() + delayInSeconds, true);
            CLogger.log(WAIT_TAG, Log.VERBOSE, "startBillingTimer -- starting CountDownTimer; expiry at: " + formatted);
            // The delay is in seconds and CountDownTimer takes milliseconds, so a delay of 30
            // becomes 30000 ms, with a tick every 1000 ms.
            timer = new CountDownTimer(delayInSeconds*1000L, 1000L) {
                final int period = 5;
                // Starts at -1 so the first tick becomes 0 and is logged; with a period of 5,
                // ticks 0, 5, 10 and so on are logged, one line about every five seconds.
                long tickCount = -1;
                @Override
                public void onTick(long millisUntilFinished) {
                    tickCount++;
                    if ((tickCount % period) == 0) {
                        CLogger.log(WAIT_TAG, Log.VERBOSE, "onTick - remaining millis: " + millisUntilFinished);
                    }
                    setTicked(true);
                }
                // Fires onExpired, then calls stop, which also delivers onStopped and clears both
                // fields so the next start can succeed.
                @Override
                public void onFinish() {
                    // we've reached the end of the timer, trigger the timeout
                    if (null != getListener()) {
                        getListener().onExpired();
                    }
                    stop();
                    CLogger.log(WAIT_TAG, Log.VERBOSE, "onFinish - wait over");
                }
            };
            if (null != timer) {
                timer.start();
            }
        } catch (Exception ex) {
            // Exceptions are only logged and not rethrown, and the listener set earlier stays
            // registered.
            CLogger.logWithPriority(TAG, Log.ERROR, "startBillingTimer -- problem: ", ex);
        }
    }

    public synchronized static void stop() {
        // Cancel Billing Timer

        if (isRunning()) {
            timer.cancel();
        }
        timer = null;

        // The timer is cleared before onStopped runs, so isRunning already returns false inside
        // the callback.
        if (null != listener) {
            listener.onStopped();
        }
        listener = null;
    }

    /**
     * Not synchronized; it relies on timer being volatile.
     */
    public static boolean isRunning() {
        return (null != timer);
    }
}
