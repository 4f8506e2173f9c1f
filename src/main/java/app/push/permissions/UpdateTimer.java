/*
 * Runs AppClient.getInstance().updateUpdates() on a repeating background Timer, first at once and
 * then every 20 seconds. The static timer and timerTask are shared by all callers. startTimer and
 * stopTimer lock on TIMER_TAG, and a start always stops any earlier timer first.
 */
package app.push.permissions;

import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.util.CLogger;

import java.util.Timer;
import java.util.TimerTask;

public abstract class UpdateTimer {

    private static final String TAG = "d";
    
    private static Timer timer;
    private static TimerTask timerTask;

    private static final String TIMER_TAG = "FcastUpds.Timer";

    private static TimerTask createTimerTask() {
        timerTask = new TimerTask() {
                @Override
                public void run() {
                    AppClient.getInstance().updateUpdates();
                }
            };
        return timerTask;
    }
    
    public static boolean startTimer() {
        final String m = "startTimer -- ";
        boolean wasStarted = false;

        synchronized (TIMER_TAG) {
            CLogger.unconditionalInfo(TIMER_TAG, m+"processing ...");

            if (isTimerRunning()) {
                stopTimer();
                CLogger.unconditionalInfo(TIMER_TAG, m+"timer was running already; stopped it!");
            }

            // Looper.prepare throws if the thread already has a Looper, so it is only called when
            // myLooper returns null.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            timer = new Timer(TIMER_TAG);

            timerTask = createTimerTask();

            try {
                // 20000.0 becomes 20000 ms, so with delay 0 the task runs at once and then every
                // 20 seconds.
                long repeatMsec = Double.valueOf(20000.0).longValue();

                timer.schedule(timerTask, 0, repeatMsec);

                wasStarted = true;

                CLogger.unconditionalInfo(TIMER_TAG, m + "new' timer started; scheduled repeatMsec: " + repeatMsec + "; Done.");
            }
            catch (Exception ex) {
                // If scheduling throws, the error is logged and wasStarted stays false.
                CLogger.logWithPriority(TAG, Log.ERROR, m + "timer probably not started!", ex);
            }
        }
        return wasStarted;
    } // END startTimer
    
        
    public static void stopTimer() {
        final String m = "stopTimer -- ";

        synchronized (TIMER_TAG) {
            CLogger.unconditionalInfo(TIMER_TAG, m+"processing ...");

            // The fields are cleared before cancelling, so isTimerRunning reports false at once;
            // cancel stops further runs and purge drops cancelled tasks from the timer's queue.
            Timer t = timer;
            timer = null;
            timerTask = null;

            if (t != null) {
                t.cancel();
                t.purge();
            }

            CLogger.unconditionalInfo(TIMER_TAG, m+"Done");
        }
    } // END stopTimer


    public static boolean isTimerRunning() {
        return (timer != null);
    }

}
