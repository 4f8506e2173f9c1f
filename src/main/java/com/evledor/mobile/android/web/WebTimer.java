package com.evledor.mobile.android.web;

import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;

/**
 * WebTimer is a simple timer object constructed specifically to handle the situation
 * where we are awaiting some event to be sent from the web-side.
 *
 * A `Looper` is prepared on the calling thread if it has none, since CountDownTimer requires one.
 */
public class WebTimer {
    private static final String TAG = WebTimer.class.getSimpleName();
    private static final String WEB_TAG = "Web.T";
    /**
     * These fields are volatile because they are read by timer callbacks and written by callers,
     * possibly on different threads.
     */
    private volatile CountDownTimer countDownTimer;
    private volatile boolean ticked;
    private volatile Listener listener;

    public WebTimer() {
        super();
        initialize();
    }

    @Keep
    public interface Listener {
        @SuppressWarnings("unused")
        void webTimerExpired();

        @SuppressWarnings("unused")
        void webTimerCancelled();
    }

    private void clearState() {
        countDownTimer = null;
        setListener(null);
    }

    private Listener getListener() {
        return listener;
    }

    private void initialize() {
        clearState();
        // Set true on the first tick and cleared only here.
        ticked = false;
    }

    @SuppressWarnings("unused")
    public boolean isRunning() {
        return null != countDownTimer;
    }

    @SuppressWarnings("unused")
    public void setListener(Listener l1) {
        this.listener = l1;
    }

    /**
     * Start the timer, running for the duration specified.
     * @param timeoutSecs The duration (in seconds) of the timer.
     * @return this WebTimer instance if started; null on failure.
     */
    @SuppressWarnings("unused")
    public WebTimer start(long timeoutSecs, Listener l1) {
        try {
            if (null != countDownTimer) {
                // we can't create a new timer as we haven't run through a complete lifecycle yet
                CLogger.log(WEB_TAG, Log.VERBOSE, "startWebTimer -- existing timer was not stopped!!!");
                cancel();
            }
            setListener(l1);

            // ensure thread has `Looper` attached; `CountDownTimer` instances required a `Looper`
            if (null == Looper.myLooper()) {
                // prepare() does not start the loop. CountDownTimer callbacks arrive only if this
                // thread's Looper is run.
                Looper.prepare();
            }

            String expiryDate = DateUtils2.formatUnixTimeOptionalSeconds(DateUtils2.unixNowUtc()+timeoutSecs, true);
            CLogger.log(TAG, Log.VERBOSE, "startWebTimer -- starting timer; expiry at: " + expiryDate);
            // For example, 30 seconds gives a 30,000 ms countdown with ticks about every 1,000 ms.
            countDownTimer = new CountDownTimer(timeoutSecs*1000l, 1000l) {
                public void onTick(long millisUntilFinished) {
                    CLogger.log(WEB_TAG, Log.VERBOSE, "onTick - remaining: " + millisUntilFinished);
                    setTicked(WebTimer.this, true);
                }

                public void onFinish() {
                    Listener l1 = listenerOf(WebTimer.this);
                    // The listener is detached before webTimerExpired, so the cancel() below does
                    // not also report webTimerCancelled.
                    WebTimer.this.setListener(null);
                    if (l1 != null) {
                        l1.webTimerExpired();
                    }
                    CLogger.log(WEB_TAG, Log.VERBOSE, "onFinish - signalled wait over");
                    // Clears countDownTimer, so isRunning() is false after expiry.
                    WebTimer.this.cancel();
                }
            };

            if (null != countDownTimer) {
                countDownTimer.start();
            }
        } catch (Exception ex) {
            CLogger.logWithPriority(WEB_TAG, Log.ERROR, "startWebTimer -- "+"problem: ", ex);
            // On failure null is returned and the listener set above stays attached.
            return null;
        }
        return this;
    }

    /**
     * Notifies the current listener even when no timer runs, then clears it. A second call
     * therefore notifies nobody.
     */
    public void cancel() {
        if (isRunning()) {
            countDownTimer.cancel();
        }

        if (listener != null) {
            listener.webTimerCancelled();
        }

        clearState();
    }

    static void setTicked(WebTimer wt, boolean ticked) {
        wt.ticked = ticked;
    }

    static Listener listenerOf(WebTimer wt) {
        return wt.getListener();
    }
}
