package com.evledor.mobile.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * Conditional logger: most methods only log when logging has been enabled via forceEnable()
 * and the native logging setting is on.
 *
 * Is intended to be abstract. It cannot be instantiated - all its methods are static
 */
public abstract class CLogger {

    protected static final String ERROR = "E";
    public static final String ERROR_PREFIX="ERROR: ";
    public static final String WARNING_PREFIX="WARNING: ";
    private static final String LOG_TAG = "***";
    protected static final String DEBUG = "d";
    protected static final String INFO = "i";
    protected static final String VERB = "v";
    protected static final String WARN = "W";

    protected static final String TEST_TAG_BASE = "Tst-";
    protected static final String TEST_TAG_VERBOSE = TEST_TAG_BASE + VERB;
    protected static final String TEST_TAG_DEBUG = TEST_TAG_BASE + DEBUG;
    protected static final String TEST_TAG_INFO = TEST_TAG_BASE + INFO;
    protected static final String TEST_TAG_WARN = TEST_TAG_BASE + WARN;
    protected static final String TEST_TAG_ERROR = TEST_TAG_BASE + ERROR;

    protected static final String UNCDL = "U";
    protected static final String TEST_TAG_UNCONDITIONAL = TEST_TAG_BASE + UNCDL;

    protected static final String UNCONDITIONAL_PREFIX = "<U> ";
    private static final boolean FORCE_CONDITIONAL_LOGGING = false;
    /**
     * Until forceEnable() runs, isLoggingEnabled returns false without reading any setting.
     */
    private static boolean forced = false; // set by forceEnable(); the logging setting is only consulted once this is true
    /**
     * Largest fragment printLog writes per entry when it splits a message.
     */
    private static final int ENTRY_MAX_LEN = 4000;

    /**
     * Becomes true only after a successful settings read; resetState() and forceEnable() clear it.
     */
    private static boolean cacheValid = false; // whether the value of cachedEnabled is trustable..
    private static boolean cachedEnabled = false;

    private static long lastTimestamp;
    private static boolean timestampEnabled = true;
    public static void warn(String TAG, String msg) {
        if (CLogger.isLoggingEnabled()) {
            msg = buildMessage(msg);
            Log.w(TAG, msg);
        }
    }

    public static void warnWithThrowable(String TAG, String msg, Throwable t) {
        if (CLogger.isLoggingEnabled()) {
            msg = msg + " " + describeThrowable(t);
            msg = buildMessage(msg);
            Log.w(TAG, msg);
        }
    }

    private static boolean isForced() {
        return forced;
    }

    /**
     * Only formats the message; nothing is logged.
     * @param msg
     */
    public static void debug (String msg) {
        if (isLoggingEnabled()) {
            buildMessage(msg);
        }
    }

    /**
     * Only formats the message; nothing is logged.
     * @param TAG
     * @param msg
     */
    public static void debugTagged (String TAG, String msg) {
        if (CLogger.isLoggingEnabled()) {
            msg = buildMessage(msg);
        }
    }

    /**
     * Only formats the message; nothing is logged.
     */
    public static void debugWithThrowable(String TAG, String msg, Throwable t) {
        if (CLogger.isLoggingEnabled()) {
            msg = msg + " " + describeThrowable(t);
            msg = buildMessage(msg);
        }
    }

    public static void verboseFormatted(String TAG, String msg, Object ...args) {
        // Bypasses isLoggingEnabled, so it always prints, split into numbered tags.
        CLogger.printLog(Log.VERBOSE, true, TAG, msg, args);
    }



    /**
     * Convenience wrapper
     * @param TAG
     * @param msg
     */
    public static void error(String TAG, String msg) {
        if (CLogger.isLoggingEnabled()) {
            msg = buildMessage(msg);
            Log.e(TAG, msg);
        }
    }

    public static void errorWithThrowable(String TAG, String msg, Throwable t) {
        if (CLogger.isLoggingEnabled()) {
            msg = msg + " " + describeThrowable(t);
            msg = buildMessage(msg);
            Log.e(TAG, msg);
        }
    }

    /**
     * Supports the formatting of a message. In this case it simply prepends it with a timestamp.
     * @param msg
     * @return
     */
    protected static String buildMessage(String msg) {
        // A null message becomes a placeholder rather than the text "null".
        if (msg == null)
            msg = "-null-msg-";
        return timestampPrefix()+msg;
    }

    /**
     * Supports the formatting of ('{}') placeholders in the incoming String.
     * @param msgWithPlaceHolders
     * @param args
     * @return
     */
    private static String substitutePlaceholders(String msgWithPlaceHolders, Object ...args) {
        String afterStr = "-null-afterStr-";
        try {
            afterStr = msgWithPlaceHolders;
            // With no args the message is returned unchanged, so a literal "{}" survives.
            if (args.length != 0) {
                // Each "{}" becomes %s, e.g. "a {} b {}" with 1, 2 gives "a 1 b 2"; any other % in
                // the message is read as a format directive.
                String debugStr = msgWithPlaceHolders.replaceAll("\\{\\}", "%s");
                afterStr = String.format(Locale.US, debugStr, args);
            }
        } catch (Exception e) {
            CLogger.debugTagged(LOG_TAG, "formatMessage -- problem with '{}' string formatting/replacement");
            // On a format failure the raw args are appended, e.g. "n {} %d" with "x" gives "n {}
            // %dx" wrapped as "n {} %d[x]".
            afterStr = msgWithPlaceHolders +  Arrays.toString(args);
        }
        return afterStr;
    }

    protected static String describeThrowable(Throwable t) {
        if (null == t) {
            return "";
        } else {
            String msg = t.getMessage();
            String fullName =  throwableClassName(t, true);
            // fullName is already shortened, so this compares the simple name; for this type the
            // message is dropped in favour of the stack trace.
            if ("PWStackTraceException".equals(fullName))
                msg = null;
            // A null or empty message is replaced by the stack trace, or by "???" when that is
            // empty too.
            if (null == msg || msg.length() == 0) {
                msg = StringUtils.getStackTraceString(t);
                if(TextUtils.isEmpty(msg))
                    msg = "???";
            }
            return fullName+": "+msg;
        }
    }

    private static String throwableClassName(Throwable t, boolean isShorten) {
        String result = t == null ? "-null-throwable-" : t.getClass().getName();
        result = isShorten ? shortenClassName(result, false) : result;
        return result;
    }

    /**
     * Displays the given message
     * @param TAG
     * @param msg
     */
    public static void info (String TAG, String msg) {
        if (CLogger.isLoggingEnabled()) {
            msg = buildMessage(msg);
            Log.i(TAG, msg);
        }
    }

    public static void infoWithThrowable(String TAG, String msg, Throwable t) {
        if (CLogger.isLoggingEnabled()) {
            msg = msg + " " + describeThrowable(t);
            msg = buildMessage(msg);
            Log.i(TAG, msg);
        }
    }

    /**
     *
     *
     * @return current app logging state. true for ON.
     */
    public static boolean isLoggingEnabled() {
        boolean result = false;
        // Once cached, later changes to the setting go unseen until resetState() or forceEnable().
        if (cacheValid) {
            result = cachedEnabled;
        }
        else
        {
            boolean isForced = isForced();
            if (isForced) {
                String key = PrefKeys.getDebugNativeLogs();
                try {
                    // Before settings are initialized the result is false but not cached, so a
                    // later call tries again.
                    if (SettingsManager.isInitialized()) {
                        result = SettingsManager.getSettingAsBoolean(key);
                        cacheValid = true;
                        cachedEnabled = result;
                    }
                } catch (Exception e) {
                    String msg = "isLoggingEnabled -- unable to get value for: " + key;
                    // unconditionalInfo does not call isLoggingEnabled, so this cannot recurse.
                    unconditionalInfo(LOG_TAG, msg);
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Logs the given 'msg' to the platform (potentially in chunks)
     * Always logs at the level provided.
     *
     * @param loggingLevel - see android.util.Log
     * @param withRepeatingTag - when true the message is split into numbered entries ('tag_01', 'tag_02', ...)
     * @param tag
     * @param msg
     * @param args
     */
    private static void printLog(int loggingLevel, boolean withRepeatingTag, String tag, String msg, Object ...args) {
        String parsedMsg;

        // A trailing Throwable in args is left out of placeholder substitution, and its stack
        // trace goes on a new line after the message.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            Object[] noThrowable = Arrays.copyOf(args, args.length - 1);
            Throwable throwable = (Throwable) args[args.length - 1];

            String strace = "-no-stacktrace-";
            if (throwable != null) {
                try {
                    strace = Log.getStackTraceString(throwable);
                }
                catch(Exception ex) {
                    // do nothing. leave trace as is/original
                }
            }

            String fmsg = substitutePlaceholders(msg, noThrowable);
            parsedMsg = fmsg + "\n" + strace;
        }
        else {
            parsedMsg = substitutePlaceholders(msg, args);
        }

        if (withRepeatingTag) {
            // pick off fragments of at most ENTRY_MAX_LEN chars, preferably ending at a line end
            int entryCount = 0;
            while (!parsedMsg.isEmpty()) {
                entryCount++;
                // Searches backward from index 4000 for a newline, so a fragment never exceeds
                // 4000 characters; a 9000-character message with no newlines prints 4000, 4000 and
                // 1000 characters.
                int lineEnd = parsedMsg.lastIndexOf('\n', ENTRY_MAX_LEN);
                int fragmentLen;
                if (lineEnd != -1) {
                    // The fragment stops before the newline, and the newline is then skipped, so
                    // it appears in no entry; a newline at index 0 yields an empty entry.
                    fragmentLen = lineEnd;
                } else {
                    fragmentLen = Math.min(ENTRY_MAX_LEN, parsedMsg.length());
                }
                String msgFragment = parsedMsg.substring(0, fragmentLen);
                // Tag "X" gives "X_01", "X_02", and so on; past 99 it widens to "X_100".
                String msgTag = String.format(Locale.US, "%s_%02d", tag, entryCount);
                Log.println(loggingLevel, msgTag, msgFragment);
                if (lineEnd != -1) {
                    parsedMsg = parsedMsg.substring(fragmentLen+1); // jump over the found line end
                } else {
                    parsedMsg = parsedMsg.substring(fragmentLen);
                }
            }
        } else {
            Log.println(loggingLevel, tag, parsedMsg);
        }
    }

    public static void resetState() {
        cacheValid=false;
        cachedEnabled=false;
    }

    /**
     * Convenience method to return a shortened class name, limited to the max 'TAG' length
     * @param classPath a class path in java 'dot' format
     * @return the simple class name where each '$' has been swapped to a 'dot'
     */
    public static String shortClassName(String classPath){
        return shortenClassName(classPath, true);
    }
    /**
     * Shortens the incoming CLASS NAME.
     *
     * @param classNameIn
     * @return
     */
    public static String shortenClassName(String classNameIn, boolean applyLengthLimit) {
        String result=null;
        // Null is answered before the try, so result is never null below.
        if(classNameIn == null) return "-null-classname-";
        try {
            result = classNameIn;
            int loc = classNameIn.lastIndexOf('.');
            // loc > 0 leaves a name with only a leading dot unchanged; "a.b.Outer$Inner" becomes
            // "Outer.Inner".
            if (loc > 0) {
                result = classNameIn.substring(loc+1, classNameIn.length());
            }

            result = result.replace('$','.');
        } catch (Exception e) {
            CLogger.logWithPriority(LOG_TAG, Log.ERROR, "problem in shortenClassName: ", e);
        }

        String tag = result;

        if (applyLengthLimit) {
            int maxtagLen = 23; // the max tg size
            if(maxtagLen < tag.length()) {
                // Cuts to maxtagLen-1 characters, so a 30-character name keeps its first 22.
                result = tag.substring(0, maxtagLen-1);
                CLogger.unconditionalInfo(LOG_TAG, "shortenClassName -- 'name' is too long for a 'TAG'. Shortened to: "+result);
            }
        }

        return result;
    }

    /**
     * Prepends the incoming msg with a timestamp
     * @return
     */
    private static String timestampPrefix() {
        String result="";
        if (timestampEnabled) {
            long curTime = System.currentTimeMillis();
            long diff = curTime-lastTimestamp;
            lastTimestamp = curTime;
            result = String.format(Locale.US, "[%4d] ", diff);
        }
        return result;
    }

    /**
     * Logs the given message at the given priority, regardless of the logging setting
     * @param TAG
     * @param msg
     */
    public static void log(String TAG, int priority, String msg) {
        // Passes no throwable; describeThrowable gives "", so the message ends with a trailing
        // space.
        CLogger.logWithPriority(TAG, priority, msg, null);
    }
    public static void logWithPriority(String TAG, int priority, String msg, Throwable t) {
        msg=msg+ " "+describeThrowable(t);
        msg = buildMessage(UNCONDITIONAL_PREFIX + msg);
        switch (priority) {
            case Log.VERBOSE: Log.v(TAG, msg); break;
            // DEBUG priority prints nothing.
            case Log.DEBUG: break;
            case Log.INFO: Log.i(TAG, msg); break;
            case Log.WARN: Log.w(TAG, msg); break;
            case Log.ERROR: Log.e(TAG, msg); break;
            // Unknown priorities are printed at error level with a marker.
            default: Log.e(TAG, "CLogger.u -- unexpected log priority -- "+msg);
        }
    }

    public static void unconditionalInfo(String TAG, String msg) {
        msg = buildMessage(UNCONDITIONAL_PREFIX + msg);
        Log.i(TAG, msg);
    }
    public static void unconditionalInfoWithThrowable(String TAG, String msg, Throwable t) {
        msg=msg+ " "+describeThrowable(t);
        msg = buildMessage(UNCONDITIONAL_PREFIX + msg);
        Log.i(TAG, msg);
    }

    public static void forceEnable() {
        forced = true;
        // Drops the cache so the next isLoggingEnabled call reads the setting.
        CLogger.resetState();
    }

    public static void verbose(String TAG, String msg) {
        if (CLogger.isLoggingEnabled()) {
            Log.v (TAG, buildMessage(msg));
        }
    }

    public static void verboseWithThrowable(String TAG, String msg, Throwable t) {
        if (CLogger.isLoggingEnabled()) {
            msg = msg+" "+describeThrowable(t);
            Log.v(TAG, buildMessage(msg));
        }
    }
}
