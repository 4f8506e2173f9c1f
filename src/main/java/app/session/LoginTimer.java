/*
 * Runs a single process-wide countdown on an Android CountDownTimer and notifies the one
 * registered listener on expiry or stop. Its static volatile fields allow one listener at a time,
 * and start throws until stop or reset has released it. On finish, a countdown that is still
 * current fires onExpired and then stops the class, so onStopped follows onExpired for the same
 * listener.
 */
package app.session;

import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.CLogger;

import java.util.Locale;

public abstract class LoginTimer {
    private static final String WAIT_TAG = "LoginWait";
    private static final String TAG = "g";

    /**
     * The anonymous countdown reads the listener through this accessor at finish time, so it
     * always reaches the current registration.
     */
    static LoginListener getListener() { return listener; }
    static void setTicked(boolean how) { ticked = how; }
    private static void clearState() {
        ticked = false;
        timer = null;
        listener = null;
    }
    /**
     * Clears fields without cancelling the countdown or calling onStopped; a countdown left
     * running this way is ignored by the guard in onFinish.
     */
    public static void reset() { clearState(); }

    //............................................................................................................................................................
    // Timer operations
    //............................................................................................................................................................
    private static volatile boolean ticked = false;
    /**
     * A non-null value means a countdown is running, which is all that isRunning checks.
     */
    private static volatile CountDownTimer timer;
    private static volatile LoginListener listener = null;

    public interface LoginListener {
        void onExpired();
        void onStopped();
    }

    /**
     * A null listener throws IllegalArgumentException; a second listener while one is held throws
     * IllegalStateException naming both classes.
     */
    public synchronized static void start(final long delayInSeconds, final LoginListener timeoutListener) {
        if (null == timeoutListener) {
            throw new IllegalArgumentException("timeoutListener cannot be null!");
        }
        if (null != listener) {
            String msg = String.format(Locale.US, "listeners (existing:%s ; new:%s)",
                    listener.getClass().getSimpleName(), timeoutListener.getClass().getSimpleName());
            throw new IllegalStateException("LoginTimer is ALREADY in use -- " + msg);
        }
        listener = timeoutListener;

        try {
            // Start Login Timer

            if (null != timer) {
                CLogger.log(WAIT_TAG, Log.ERROR, "startLoginTimer -- existing timer. Exiting");
                // Returns without a new countdown, leaving the just-stored listener registered.
                return;
            }

            // Prepares a Looper for threads without one, since CountDownTimer schedules its
            // callbacks on the calling thread's Looper.
            if (null == Looper.myLooper()) {
                Looper.prepare();
            }

            String formatted = DateUtils2.formatUnixTimeOptionalSeconds(DateUtils2.unixNowUtc() + delayInSeconds, true);
            CLogger.log(WAIT_TAG, Log.VERBOSE, "startLoginTimer -- starting CountDownTimer; expiry at: " + formatted);
            // A delay of 60 seconds becomes 60000 ms, with ticks spaced 1000 ms apart.
            timer = new CountDownTimer(delayInSeconds*1000L, 1000L) {
                final int period = 5;
                // Starts at -1 so that tick 0 is logged first; with a period of 5, ticks 0, 5, 10
                // and so on each produce one log line.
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
                    // A stale countdown, for example one still running after reset and a new
                    // start, returns here instead of firing the newer listener or stopping the
                    // newer timer.
                    if (timer != this) {
                        return;
                    }
                    // we've reached the end of the timer, trigger the timeout
                    if (null != getListener()) {
                        getListener().onExpired();
                    }
                    CLogger.log(WAIT_TAG, Log.VERBOSE, "onFinish - wait over");
                    // Cancels nothing further, but it clears the timer, delivers onStopped and
                    // releases the listener for the next start.
                    LoginTimer.stop();
                }
            };
            if (null != timer) {
                timer.start();
            }
        } catch (Exception ex) {
            // Exceptions are only logged, and the listener set earlier stays registered.
            CLogger.logWithPriority(TAG, Log.ERROR, "startLoginTimer -- problem: ", ex);
        }
    }

    public synchronized static void stop() {
        // Cancel Login Timer

        if (isRunning()) {
            timer.cancel();
        }
        timer = null;

        // The timer is already null here, so isRunning returns false while onStopped runs.
        if (null != listener) {
            listener.onStopped();
        }
        listener = null;
    }

    /**
     * Not synchronized; it reads the volatile timer.
     */
    public static boolean isRunning() {
        return (null != timer);
    }
}
