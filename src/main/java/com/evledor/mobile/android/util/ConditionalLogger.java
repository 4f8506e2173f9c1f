package com.evledor.mobile.android.util;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import java.util.Locale;

/**
 * Conditional logging facility; messages are logged only when the logging setting is enabled.
 * This class is intended to be abstract. It cannot be instantiated - all its methods are static
 */
public abstract class ConditionalLogger {

    protected final static String ERROR = "E";
    private final static String LOG_TAG = "***";
    protected final static String DEBUG = "d";
    protected final static String INFO = "i";
    protected final static String VERB = "v";
    protected final static String WARN = "W";
    private static boolean timestampEnabled = true;
    /**
     * Starts at 0, so the first prefix shows milliseconds since the epoch.
     */
    private static long lastTimestamp;

    protected final static String TEST_TAG_BASE = "Tst-";
    protected final static String TEST_TAG_VERBOSE = TEST_TAG_BASE + VERB;
    protected final static String TEST_TAG_DEBUG = TEST_TAG_BASE + DEBUG;
    protected final static String TEST_TAG_INFO = TEST_TAG_BASE + INFO;
    protected final static String TEST_TAG_WARN = TEST_TAG_BASE + WARN;
    protected final static String TEST_TAG_ERROR = TEST_TAG_BASE + ERROR;

    protected final static String UNCDL = "*U*";
    protected final static String TEST_TAG_UNCONDITIONAL = TEST_TAG_BASE + UNCDL;


    protected final static String UNCONDITIONAL_PREFIX = "<UNCONDITIONAL> ";

    /**
     * Generally, just a way to define what is a debug message.
     * Only formats the message; nothing is logged.
     * @param msg
     */
    public static void debugMessage (String TAG, String msg) {
        if (ConditionalLogger.isLoggingEnabled()) {
            // formatMessage still moves lastTimestamp, so the next logged prefix counts from this
            // call.
            msg = formatMessage(msg);
        }
    }

    /**
     * Convenience wrapper
     * @param TAG
     * @param msg
     */
    public static void error(String TAG, String msg) {
        if (ConditionalLogger.isLoggingEnabled()) {
            Log.e(TAG, formatMessage(msg));
        }
    }

    /**
     * Supports the formatting of a message. In this case it simply prepends it with a timestamp.
     * @param msg
     * @return
     */
    protected static String formatMessage(String msg) {
        return timestampPrefix()+msg;
    }

    /**
     * Displays the given message
     * @param TAG
     * @param msg
     */
    public static void info (String TAG, String msg) {
        if (ConditionalLogger.isLoggingEnabled()) {
            msg = formatMessage(msg);
            Log.i(TAG, msg);
        }
    }

    /**
     *
     *
     * @return current app logging state. true for ON.
     */
    public static boolean isLoggingEnabled() {
        // Read on every call, with no cache; before SettingsManager is initialized the answer is
        // false and messages are dropped.
        String key = PrefKeys.getDebugJsLogs();
        try {
            return SettingsManager.isInitialized() ? SettingsManager.getSettingAsBoolean(key) : false;
        }
        catch(Exception e) {
            String msg = "isLoggingEnabled -- unable to get value for: "+key;
            // logUnconditional does not consult this method, so reporting the failure cannot
            // recurse.
            logUnconditional(LOG_TAG, msg);
            return false;
        }
    }

    /**
     * Loggable timestamp prefix
     * @return
     */
    private static String timestampPrefix() {
        String result="";
        if (timestampEnabled) {
            long curTime = System.currentTimeMillis();
            long diff = curTime-lastTimestamp;
            lastTimestamp = curTime;
            // Milliseconds since the previous formatted message, e.g. calls 1500 ms apart give
            // "[1500] "; %4d pads to four characters but never truncates.
            result = String.format(Locale.US, "[%4d] ", diff);
        }
        return result;
    }

    /**
     * Logs the given message regardless of the logging setting
     * @param TAG
     * @param msg
     */
    public static void logUnconditional(String TAG, String msg) {
        // The marker goes inside the timestamp, e.g. "[  12] <UNCONDITIONAL> msg".
        msg = formatMessage(UNCONDITIONAL_PREFIX+msg);
        Log.i(TAG, msg);
    }

    /**
     * Convenience wrapper
     * @param TAG
     * @param msg
     */
    public static void warn(String TAG, String msg) {
        if (ConditionalLogger.isLoggingEnabled()) {
            Log.w (TAG, formatMessage(msg));
        }
    }
}
