/*
 * Collects step labels of the purchase flow in one shared static buffer and logs each line as it
 * is added. Every access to the buffer and the timer is synchronized on the class; the trace
 * methods go through the synchronized add.
 */
package trace;

import android.os.SystemClock;

import com.evledor.mobile.android.util.CLogger;

/**
 * A step trace of the purchase flow (process a purchase, consume it, consumption finished) for the
 * app's log. begin() opens a section; its marks and steps are logged and gathered, a leaving mark
 * with the time since the entering one; end() logs the section and closes it. While the app's
 * logging is on, getMessage() gives the gathered section, otherwise null.
 */
public abstract class TraceSection {
    private static final String TAG = "Trace";

    private static final StringBuilder section = new StringBuilder();
    /**
     * A single timer serves the whole class, so a second entering mark before the leaving one
     * restarts it.
     */
    private static long enteredAt;

    public static synchronized void begin() {
        // Drops anything left over from an unfinished section.
        section.setLength(0);
    }

    public static synchronized void end() {
        CLogger.verbose(TAG, "section: " + section);
        // Cleared after logging, so getMessage after end returns an empty string.
        section.setLength(0);
    }

    /** Marks entering (true) or leaving (false) the traced step. */
    public static synchronized void mark(boolean entering, String label) {
        if (entering) {
            enteredAt = SystemClock.elapsedRealtime();
            add(label);
        } else {
            // Example: entering at 1000 ms and leaving at 1250 ms gives "label (250 ms)".
            // elapsedRealtime is monotonic, so wall-clock changes do not affect it.
            add(label + " (" + (SystemClock.elapsedRealtime() - enteredAt) + " ms)");
        }
    }

    public static void traceProcessPurchase() {
        add("process purchase");
    }

    public static void traceConsume() {
        add("consume purchase");
    }

    public static void traceConsumeFinished() {
        add("consumption finished");
    }

    public static synchronized String getMessage() {
        return CLogger.isLoggingEnabled() ? section.toString() : null;
    }

    private static synchronized void add(String line) {
        CLogger.verbose(TAG, line);
        // The newline goes only between lines, so the section never starts or ends with one.
        if (section.length() > 0) {
            section.append('\n');
        }
        section.append(line);
    }
}
