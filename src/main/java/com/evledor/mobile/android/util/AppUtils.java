/*
 * Static helpers for an Android app. They read the app's version code and name from package info
 * and build a shortened version string from them. They classify the device by tablet size,
 * manufacturer, VM type, orientation and screen size. They also show toasts, snackbars and a
 * progress dialog built in code. The UI helpers find the current activity through EvleDorApp.
 * Toast requests from other threads are posted to one shared main-looper Handler, while the
 * snackbar helpers only act on the main thread and otherwise just log. Screen and display helpers
 * branch on API level R: WindowMetrics or Context.getDisplay at R and above, and the deprecated
 * Display/WindowManager calls below it.
 */
package com.evledor.mobile.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.StatusBarHelper;
import com.evledor.util.UiUtils;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Pretty much a grab-bag of various utilities that are very-generally useful. For us.
 */
public abstract class AppUtils {
    /**
     * Created when the class loads and bound to the main looper. makeToast posts through it, by
     * way of getMainHandler, so that toasts requested from a background thread still run on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Random random = new Random();
    private static final String ARC = "org.chromium.arc.device_management";

    /**
     * Equals Integer.MIN_VALUE. getImageId returns it when it cannot perform the lookup at all. A
     * lookup that runs but finds no drawable returns 0 from getIdentifier, so callers see two
     * different failure values.
     */
    public static final int INVALID_ID = 0x80000000;    // magic number
    /**
     * getDensity returns this when densityDpi cannot be read. Because it is negative, it always
     * fails the DENSITY_MEDIUM comparison in hasMediumOrBetterDensity.
     */
    public static final int INVALID_DENSITY = -1;
    /**
     * formatTitleMessage places this between the upper-cased title and the message.
     */
    private static final String TOAST_TITLE_SEPARATOR = ":- ";
    /**
     * Tag used by the CLogger calls in this class. The toast Runnable inside makeToast logs under
     * its own tag instead.
     */
    private static final String TAG = "Utils";

    /**
     * The platform's root content view id. Both snackbar builders anchor their Snackbar to the
     * view found under it in the given activity.
     */
    private static int getContentViewId() {
        return android.R.id.content;
    }

    /**
     * Picks the API 28+ path (getLongVersionCode) or the legacy versionCode field. Both helpers
     * catch their own exceptions and report failure as 0, which is mapped here to the same 5000
     * fallback used as the initial value. Callers therefore never receive 0, and they cannot tell
     * a real 5000 from a failed lookup.
     */
    public static long getVersionCodeAsLong() {
        long versionCode = 5000L;
        try {
            // API level 28 is where PackageInfo.getLongVersionCode became available. Below it,
            // only the int versionCode field exists.
            versionCode = (android.os.Build.VERSION.SDK_INT >= 28) ? getVersionCodeNew() : getVersionCodeOld();
            if (0 == versionCode) {
                versionCode = 5000L;
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Utils.getVersionCodeAsLong -- problem: ", e);
        }
        finally {
            CLogger.debugTagged(TAG, "Utils.getVersionCodeAsLong -- versionCode = " + versionCode);
        }
        return versionCode;
    }

    /**
     * Decimal text of getVersionCodeAsLong. sanitizeVersionName uses its digit count to decide how
     * many characters of the versionName to keep; for example, "5000" gives 4.
     */
    public static String getVersionCodeAsString() {
        return String.valueOf(getVersionCodeAsLong());
    }

    /**
     * Reads the long version code and narrows it to int with a cast. Any exception, such as a null
     * application context or a null PackageInfo dereferenced here, is logged and turned into 0.
     */
    @SuppressWarnings("deprecation")
    private static int getVersionCodeNew() {
        int rv;
        try {
            String packageName = getContext().getPackageName();
            PackageInfo info = UiUtils.getPackageInfo(packageName);
            rv = (int)info.getLongVersionCode();
        }
        catch (Exception pe) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getVersionCode_new -- problem: ", pe);
            rv = 0;
        }
        return rv;
    }

    /**
     * The requireNonNull calls turn a null context or package name into a NullPointerException
     * with a readable message, which the catch below logs. A null PackageInfo is mapped straight
     * to 0, so every failure path ends in 0.
     */
    private static int getVersionCodeOld() {
        int rv;
        try {
            Context context = getContext();
            Objects.requireNonNull(context, "context was null");

            String packageName = context.getPackageName();
            Objects.requireNonNull(packageName, "packageName was null");

            PackageInfo info = UiUtils.getPackageInfo(packageName);
            rv = (null == info) ? 0 : info.versionCode;
        }
        catch (Exception pe) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getVersionCode_old -- problem: ", pe);
            rv = 0;
        }
        return rv;
    }

    public static long getVersionNameAsLong() {
        long longValue = -1;
        try {
            String versionName = "5.5.4.0";
            // The character class matches a literal dot. A bare "." in a regex would match every
            // character and leave an empty string.
            String sansDecimals = versionName.replaceAll("[.]", "");
            longValue = Long.parseLong(sansDecimals);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Utils.getVersionNameAsLong" + "problem: ", e);
        }
        finally {
            CLogger.debugTagged(TAG, "Utils.getVersionNameAsLong" + "versionName = " + longValue);
        }
        return longValue;
    }

    /**
     * Gets the application's versionName from its package info.
     *
     * @return VersionName, e.g., "4.5.0.0"; "5.000" if it could not be read
     */
    public static String getVersionNameAsString() {
        // Returned unchanged when package info cannot be read or has a null versionName.
        String versionName = "5.000";
        try {
            PackageInfo pi = UiUtils.getPackageInfo(getContext().getPackageName());
            // A null PackageInfo throws here, and the catch below keeps the "5.000" default.
            String appVersion = pi.versionName;
            if (appVersion != null) {
                versionName = appVersion;
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getVersionNameAsString -- problem getting version-name: ", e);
        }
        finally {
            CLogger.debugTagged(TAG, "getVersionNameAsString -- versionName = " + versionName);
        }
        return versionName;
    }

    /**
     * Returns the current Activity from EvleDorApp, not the application context that getContext
     * returns. Toasts, density checks and orientation lookups therefore get null whenever no
     * activity is registered.
     */
    private static Context getVisualContext() {
        Activity ctx = EvleDorApp.getCurrentActivity();
        if (null == ctx) {
            CLogger.log(TAG, Log.VERBOSE, "getVisualContext() -- returning null!");
        }
        return ctx;
    }

    /**
     * Density is read from the current activity, not from the activity passed to isTabletDevice.
     * The result is false when there is no current activity or when getDensity fails and returns
     * -1. For example, 160 dpi passes and 120 dpi does not.
     */
    private static boolean hasMediumOrBetterDensity() {
        boolean rv = false;
        Context context = getVisualContext();
        if (null != context) {
            int deviceDensity = getDensity(context);
            rv = deviceDensity >= DisplayMetrics.DENSITY_MEDIUM;       // 160;
        }
        else {
            CLogger.log(TAG, Log.WARN, "hasMediumOrBetterDensity -- context was null! " + "Returning FALSE");
        }
        return rv;
    }

    /**
     * Always returns false.
     */
    public static boolean isFlagDisabled() {
        return false;
    }

    /**
     * Tests FLAG_DEBUGGABLE in the app's ApplicationInfo flags. A null context gives false instead
     * of throwing.
     */
    public static boolean isDebuggable(Context context) {
        boolean rv = false;
        if (null != context) {
            rv = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        }
        return rv;
    }

    /**
     * True only when the calling thread is the main looper's thread. makeToast uses this to choose
     * between running inline and posting; the snackbar builders use it to decide whether to act at
     * all.
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    /**
     * @return {@code true} if the current orientation type is landscape
     */
    public static boolean isLandscapeOrientation() {
        // getOrientationType returns ORIENTATION_UNDEFINED when no activity or display is
        // available, so this also returns false in that case.
        return getOrientationType() == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Always returns false. When it returns true, isTabletDevice reports a tablet without looking
     * at the screen.
     */
    public static boolean isDebugOverride() {
        return false;
    }

    /**
     * Build flag: when true, light navigation-bar icons are used whatever the bar colour.
     */
    public static boolean forceLightNavigationBar() {
        return false;
    }

    /**
     * Build flag: when true, login first checks for an HTTP proxy.
     */
    public static boolean shouldCheckProxy() {
        return false;
    }

    public static boolean isEnabledByDefault() {
        return true;
    }

    /**
     * @return {@code true} if this is a Samsung device, {@code false} otherwise
     */
    public static boolean isSamsungDevice() {
        // Compares Build.MANUFACTURER to a fixed lower-case name, ignoring case. A null
        // manufacturer gives false, because equalsIgnoreCase(null) is false.
        boolean rv = false;
        String manufacturer = getManufacturer();
        if ("samsung".equalsIgnoreCase(manufacturer)) {
            rv = true;
        }
        return rv;
    }

    /**
     * @return {@code true} if this is (esp.) an *Android* TABLET, {@code false} otherwise
     */
    public static boolean isTabletDevice(Activity activity) {
        // Reports a tablet when the screen-layout size bucket is LARGE or XLARGE and the current
        // activity's density is at least 160 dpi. For example, LARGE at 240 dpi gives true, while
        // NORMAL gives false at any density. A null activity yields SIZE_UNDEFINED and so false,
        // and any exception is logged and treated as not a tablet.
        boolean rv = false;
        if (isDebugOverride()) {
            rv = true;
        }
        else {
            try {
                int screenLayoutSize = getScreenLayoutSize(activity);
                CLogger.debugTagged(TAG, "isTabletDevice -- screenSize: " + screenLayoutSize);
                // Both branches give the same result; they differ only in the log text.
                if (isScreenSizeXLarge(screenLayoutSize)
                    && hasMediumOrBetterDensity()) {
                    rv = true;
                    CLogger.debugTagged(TAG, "isTabletDevice -- XLarge layout, MDPI or better ---> TABLET");
                }
                else if (isScreenSizeLarge(screenLayoutSize)
                    && hasMediumOrBetterDensity()) {
                    rv = true;
                    CLogger.debugTagged(TAG, "isTabletDevice -- Large layout, MDPI or better ---> TABLET");
                }
            }
            catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "isTabletDevice -- problem (assuming NOT tablet): ", e);
            }
        }
        if (!rv) {
            CLogger.debugTagged(TAG, "isTabletDevice --> NOT a tablet");
        }
        return rv;
    }

    /**
     * @return the title (upper-cased, followed by the separator), if any, followed by the message
     */
    public static String formatTitleMessage(final String title, final String msg) {
        // For example, title "note" and msg "saved" give "NOTE:- saved". A null title gives just
        // the message. Locale.US keeps the upper-casing independent of the device language. A null
        // msg is appended as the text "null" by string concatenation.
        String rv = (null == title) ? "" : title.toUpperCase(Locale.US) + TOAST_TITLE_SEPARATOR;
        rv += msg;
        return rv;
    }

    private static boolean isScreenSizeLarge(int screenLayoutSize) {
        return screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean isScreenSizeXLarge(int screenLayoutSize) {
        return screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Locks the screen orientation to the current one.
     */
    public static void lockScreenOrientation(Activity activity) {
        // Converts the current display rotation into a fixed SCREEN_ORIENTATION_* request, so
        // later turns of the device no longer rotate the activity. The method logs and returns
        // without changes when the activity or its display is null.
        if (null == activity) {
            CLogger.log(TAG, Log.ERROR, "lockScreenOrientation -- activity should not be null!");
        }
        else {
            Configuration config = activity.getResources().getConfiguration();
            Display display = getDisplay(activity);
            if (null == display) {
                CLogger.log(TAG, Log.ERROR, "lockScreenOrientation -- display was null");
            }
            else {
                int rotation = display.getRotation();
                // The configuration orientation is paired with the rotation to infer the device's
                // natural orientation. A device that reports landscape at rotation 0 or 180, or
                // portrait at rotation 90 or 270, must be landscape when held naturally.
                int orientation = config.orientation;
                // Search for the natural position of the device
                if ((Configuration.ORIENTATION_LANDSCAPE == orientation && (Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation)) ||           // landscape-ish
                    (Configuration.ORIENTATION_PORTRAIT == orientation && (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation))) {      // portrait-ish
                    // Natural position is Landscape
                    CLogger.debugTagged(TAG, "lockScreenOrientation - natural position is 'Landscape'");
                    // Mapping for landscape-natural devices: 0 gives LANDSCAPE, 90 gives
                    // REVERSE_PORTRAIT, 180 gives REVERSE_LANDSCAPE and 270 gives PORTRAIT. The 90
                    // and 270 cases are swapped compared with the portrait-natural branch below.
                    if (Surface.ROTATION_0 == rotation) {   // NOTE: May want to use instead "ActivityInfo.SCREEN_ORIENTATION_USER" on some devices?
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    else if (Surface.ROTATION_90 == rotation) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else if (Surface.ROTATION_180 == rotation) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    else if (Surface.ROTATION_270 == rotation) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                else {
                    // Natural position is Portrait
                    CLogger.debugTagged(TAG, "lockScreenOrientation - natural position is 'Portrait'");
                    // pivot for 90°
                    if (Surface.ROTATION_0 == rotation) {       // NOTE: May want to use instead "ActivityInfo.SCREEN_ORIENTATION_USER" on some devices?
                        // Mapping for portrait-natural devices: 0 gives PORTRAIT, 90 gives
                        // LANDSCAPE, 180 gives REVERSE_PORTRAIT and 270 gives REVERSE_LANDSCAPE.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    else if (Surface.ROTATION_90 == rotation) {    // pivoting
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    else if (Surface.ROTATION_180 == rotation) {   // pivoting by 180°
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else if (Surface.ROTATION_270 == rotation) {   // pivoting
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
            }
        }
    }

    /**
     * Logs the time elapsed since a given start time.
     *
     * @param startTime   a System millisecond value at commencement of a related operation
     * @param message     additional text to add to output String, maybe BLANK
     * @param thresholdMS if the elapsed-time delta is not greater, no output
     * @param details     optional details; appended to the output if not null
     */
    public static void logElapsedTime(long startTime, String message, int thresholdMS, Object details) {
        // Uses wall-clock milliseconds, so startTime must also come from
        // System.currentTimeMillis().
        long endTime = System.currentTimeMillis();
        long delta = endTime - startTime;
        // Logs only when the delta is strictly greater than the threshold. With a threshold of
        // 100, a delta of 100 logs nothing and a delta of 101 is logged.
        if (thresholdMS < delta) {
            String tmp = "time: " + message + " == " + delta + " msec " + ((null == details) ? "" : details.toString());
            CLogger.log(TAG, Log.DEBUG, tmp);
        }
    }

    public static void logElapsedTime(long startTime, String message, Object details) {
        // Any delta of 0 or more exceeds -1, so this overload logs every call made after
        // startTime.
        logElapsedTime(startTime, message, -1, details);   // threshold of -1 means "always report"
    }

    /**
     * Creates a URL string representing a full endpoint based on a partial one.
     *
     * @param partialUrl a partial URL starting with "/"
     * @param release    if {@code true} the release server is used, otherwise the test server
     * @return a complete URL string
     */
    public static String makeFullUrl(String partialUrl, boolean release) {
        String rv = partialUrl;
        if (null != partialUrl) {
            if (partialUrl.startsWith("file") || partialUrl.startsWith("chrome") || partialUrl.startsWith("https://") || partialUrl.startsWith("about")) {
                return partialUrl;
            }
            else if (partialUrl.startsWith("http://")) {
                if (!partialUrl.contains("forecastco")) {
                    return partialUrl;
                }
                CLogger.warn(TAG, "WARNING: makeFullUrl -- found request with 'http', replacing with 'https' is this OK?");
                return "https://" + rv.substring(7);   // replace leading "http://"
            }
        }
        else {
            CLogger.warn(TAG, "WARNING: makeFullUrl -- partial url should not be null!");
            rv = "";    // just in case
        }
        // With release false, "/api/x" becomes Consts.getTestServerUrl() + "/api/x".
        String prefix = release ? "https://iphone.forecastco.example" : Consts.getTestServerUrl();
        return prefix + rv;
    }

    /**
     * A convenience method for showing a Snackbar message, also {@link #showLongSnackbar}.
     *
     * @param activity AppCompatActivity whose content view hosts the Snackbar
     * @param msg      text to show
     * @param duration how long to show the message
     * @return the Snackbar (that is visible) or null
     */
    @Nullable
    public static Snackbar makeSnackbar(@NonNull AppCompatActivity activity, @NonNull String msg, int duration) {
        // Returns the shown Snackbar. It returns null when the activity or message is null, when
        // it is called off the main thread, or when the content view is missing. The text is
        // styled white with at most 10 lines before show() is called.
        Snackbar snackbar = null;
        if (null == activity) {
            CLogger.log(TAG, Log.ERROR, "makeSnackbar#1 -- " + "called with 'null' context!");
        }
        else if (null == msg) {
            CLogger.log(TAG, Log.ERROR, "makeSnackbar#1 -- " + "called with 'null' message!");
        }
        else if (isOnMainThread()) {
            int parentViewId = getContentViewId();
            View parentView = activity.findViewById(parentViewId);
            if (null == parentView) {
                CLogger.log(TAG, Log.ERROR, "makeSnackbar#1 -- failed to find view with 'id': " + parentViewId);
            }
            else {
                snackbar = Snackbar.make(parentView, msg, duration);
                styleSnackbarText(snackbar, R.color.white);
                snackbar.show();
            }
        }
        else {
            CLogger.log(TAG, Log.ERROR, "makeSnackbar#1 -- not on GUI thread; Message was: " + msg);
        }
        return snackbar;
    }

    @Nullable
    public static Snackbar makeSnackbarWithAction(@NonNull AppCompatActivity activity, @NonNull String msg,
                                                  int duration, @Nullable String btnActionText, @Nullable View.OnClickListener btnActionListener) {
        // Same checks and return rules as makeSnackbar. The action button is added only when both
        // its text and its listener are non-null; otherwise the Snackbar is still shown, without
        // an action. The action text colour is set after the text styling.
        Snackbar snackbar = null;
        if (null == activity) {
            CLogger.log(TAG, Log.ERROR, "makeSnackbar#2 -- " + "called with 'null' activity!");
        }
        else if (null == msg) {
            CLogger.log(TAG, Log.ERROR, "makeSnackbar#2 -- " + "called with 'null' message!");
        }
        else if (isOnMainThread()) {
            int parentViewId = getContentViewId();
            View parentView = activity.findViewById(parentViewId);
            if (null == parentView) {
                CLogger.log(TAG, Log.ERROR, "makeSnackbar#2 -- failed to find view with 'id': " + parentViewId);
            }
            else {
                snackbar = Snackbar.make(parentView, msg, duration);
                if (null != btnActionText && null != btnActionListener) {
                    snackbar.setAction(btnActionText, btnActionListener);
                }
                else {
                    CLogger.log(TAG, Log.ERROR, "makeSnackbar#2 -- " + "WARNING: need both a (action) button and listener!");
                }
                styleSnackbarText(snackbar, R.color.white);
                setSnackbarActionColor(snackbar, R.color.white);
                snackbar.show();
            }
        }
        else {
            CLogger.log(TAG, Log.ERROR, "makeSnackbar#2 -- not on GUI thread; Message was: " + msg);
        }
        return snackbar;
    }

    /**
     * A toast for debugging only; shown only when debug toasts are enabled. Same arguments
     * as {@link #showToast Utils.showToast()}
     *
     * @param toast the message to display
     */
    public static void debugToast(String toast) {
        // The flag is checked here and again inside makeToast's Runnable. The second check reads
        // the flag when the toast actually runs, which can be later if the toast was posted from
        // another thread.
        if (Consts.isSecondaryEnabled) {
            makeToast(getVisualContext(), toast, ToastType.TOAST_DEBUG);
        }
    }

    /**
     * Returns true when the toast was shown inline or posted to the main handler. It returns false
     * for a null context or a null handler. A null or empty message is replaced by a fixed notice,
     * and every message gets three trailing no-break spaces.
     */
    private static boolean makeToast(Context context, String message, ToastType tType) {
        boolean rv = false;
        if (null == context) {
            CLogger.warn(TAG, "makeToast -- context was null! Unable to display toast message: " + message);
        }
        else {
            // guarantee non-empty, and non-null; with ending whitespace (poor-man's padding)!
            final String toastMsg = ((TextUtils.isEmpty(message) ? "Oops, no useful 'message' was provided!" : message) + "\u00A0\u00A0\u00A0");
            // The Runnable captures the context, padded text and type, so the same work runs
            // whether it is called inline or posted.
            Runnable showToast = new Runnable() {
                private static final String TAG_ = "R-showToast";

                @Override
                public void run() {
                    CLogger.log(TAG_, Log.VERBOSE, "run() -- Toast message: " + toastMsg);

                    // TOAST_UNKNOWN is only logged. TOAST_DEBUG is prefixed and gated by
                    // isSecondaryEnabled. TOAST_ERROR is gated by isPrimaryEnabled. TOAST_MESSAGE
                    // is always shown. BETTERTOAST_MESSAGE goes through ColoredToast.makeRedToast.
                    // All of them use LENGTH_LONG.
                    switch (tType) {
                        case TOAST_UNKNOWN:
                            CLogger.log(TAG_, Log.ERROR, "makeToast -- unknown ToastType(" + tType + ")! Message was: " + toastMsg);
                            break;

                        case TOAST_DEBUG:
                            String msg = "DBG TOAST: " + toastMsg;
                            if (Consts.isSecondaryEnabled) {
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                            break;

                        case TOAST_ERROR:
                            if (Consts.isPrimaryEnabled) {
                                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                            }
                            break;

                        case TOAST_MESSAGE:
                            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                            break;

                        case BETTERTOAST_MESSAGE:
                            ColoredToast.makeRedToast(context, toastMsg, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            };
            // On the main thread the toast is shown at once. From any other thread it is queued on
            // the main looper, so the method may return true before the toast appears.
            if (isOnMainThread()) {
                showToast.run();
                rv = true;
            }
            else {
                Handler mainLooper = getMainHandler();
                if (null != mainLooper) {
                    mainLooper.post(showToast);
                    rv = true;
                }
                else {
                    CLogger.log(TAG, Log.WARN, "Failed to show a toast; no handler. Message below:\n\t" + toastMsg);
                }
            }
        }
        return rv;
    }

    /**
     * Shown only if Consts.isPrimaryEnabled is true when the Runnable runs.
     */
    public static void errorToast(String msg) {
        makeToast(getVisualContext(), msg, ToastType.TOAST_ERROR);
    }

    /**
     * Unlike makeToast, this neither pads the text nor switches to the main thread. It does
     * nothing when no activity is current.
     */
    public static void showBetterToast(String msg) {
        Context context = getVisualContext();
        if (null != context) {
            ColoredToast.makeRedToast(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the activity's window the default status and navigation bar colours (below API 35;
     * from API 35 on the bars are coloured through StatusBarHelper.setupEdgeToEdge()).
     */
    public static void applySystemUi(Activity activity) {
        // Returns early when there is no activity or window, so the colour calls below never
        // receive a null window.
        if (null == activity || null == activity.getWindow()) {
            CLogger.log(TAG, Log.ERROR, "applySystemUi -- activity or window was null!");
            return;
        }
        StatusBarHelper.setStatusBarColor(activity.getWindow(), R.color.default_statusbar_color);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.getWindow().setNavigationBarColor(UiUtils.getColor(activity, R.color.default_navbar_color));
        }
    }

    /**
     * @return {@code true} if the shared external storage is mounted writable; logged if not
     */
    public static boolean checkExternalStorageWritable() {
        // MEDIA_MOUNTED is the only state meaning readable and writable. MEDIA_MOUNTED_READ_ONLY,
        // unmounted, removed and the other states all give false.
        boolean rv = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!rv) {
            CLogger.log(TAG, Log.WARN, "checkExternalStorageWritable -- external storage is not writable; state: " + Environment.getExternalStorageState());
        }
        return rv;
    }

    public static int getSdkInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * A null activity is ignored silently. Every other check, including the main-thread
     * requirement, happens in makeSnackbar.
     */
    public static void showTitledSnackbar(AppCompatActivity activity, String title, String msg, int duration) {
        if (null != activity) {
            makeSnackbar(activity, formatTitleMessage(title, msg), duration);
        }
    }

    /**
     * Determines if we are running on the Dalvik VM - or the newer ART VM.
     *
     * @return {@link VmType#DALVIK} or {@link VmType#ART}
     */
    public static VmType getVmType() {
        // Reads java.vm.version, defaulting to "0", which counts as DALVIK. The string passes
        // through StringUtils.removeDotsAfterFirst before BigDecimal, which accepts at most one
        // decimal point. For example, "2.1" compares at least 2.0 and gives ART, while "1.6" gives
        // DALVIK. BigDecimal throws NumberFormatException on non-numeric text, and this method
        // does not catch it.
        VmType rv = VmType.DALVIK;
        String vmVersion = System.getProperty("java.vm.version", "0");
        vmVersion = StringUtils.removeDotsAfterFirst(vmVersion);
        BigDecimal bigVer = new BigDecimal(vmVersion);
        BigDecimal lastOfTheDalvik = new BigDecimal("2.0");
        // compareTo ignores scale, so "2.00" equals "2.0" and is reported as ART.
        int comparison = bigVer.compareTo(lastOfTheDalvik);
        if (comparison < 0) {
            CLogger.info(TAG, "Using DALVIK; vmVersion: " + vmVersion);
            rv = VmType.DALVIK;
        }
        else {
            CLogger.info(TAG, "Using ART; vmVersion: " + vmVersion);
            rv = VmType.ART;
        }
        return rv;
    }

    /**
     * Targets the current AppCompatActivity from EvleDorApp. When there is none, the title and
     * message are only logged.
     */
    public static void showLongSnackbar(String title, String msg) {
        AppCompatActivity activity = EvleDorApp.getCurrentAppCompatActivity();
        if (null == activity) {
            formatTitleMessage(title, msg);
            CLogger.log(TAG, Log.WARN, "msgLongSnackbar -- unable to show snackbar; title: " + title + " ; msg: " + msg);
        }
        else {
            showTitledSnackbar(activity, title, msg, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * @return the vendor name, 'Google'
     */
    public static String getVendorName() {
        // Returns a fixed string; nothing is read from Build.
        return "Google";
    }

    /**
     * A 'convenience' util. for the (Android) Toast mechanism; may be called from any thread.
     *
     * @param toast the message to display
     */
    public static void showToast(String toast) {
        // Safe to call from any thread because makeToast posts to the main handler. It does
        // nothing visible when no activity is current.
        makeToast(getVisualContext(), toast, ToastType.TOAST_MESSAGE);
    }

    /**
     * Application context from EvleDorApp, used by the version-code and version-name lookups. A
     * null result is only logged, and the callers' own catches handle it.
     */
    private static Context getContext() {
        Context rv = EvleDorApp.getAppContext();
        if (null == rv) {
            CLogger.log(TAG, Log.VERBOSE, "getContext() -- returning null!");
        }
        return rv;
    }

    /**
     * Utility method that shows a toast, targeted at the current visual Activity. Has optional Title and Message strings. NULL allowed -- but no prefix
     * if so.
     *
     * @param title may be null
     * @param msg   the text message to display
     */
    public static void showTitledToast(String title, String msg) {
        // For example, ("alert", "done") shows "ALERT:- done", and (null, "done") shows "done".
        String tiMsg = formatTitleMessage(title, msg);
        showToast(tiMsg);
    }

    /**
     * Returns densityDpi, for example 160 for mdpi or 320 for xhdpi. A null context or missing
     * resources is logged and gives INVALID_DENSITY.
     */
    private static int getDensity(Context context) {
        int rv = INVALID_DENSITY;
        try {
            Resources resources = context.getResources();
            Objects.requireNonNull(resources, "Resources is null");
            DisplayMetrics metrics = resources.getDisplayMetrics();
            rv = metrics.densityDpi;
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getDensity -- problem: ", e);
        }
        return rv;
    }

    /**
     * Shortens the versionName to the length implied by the versionCode, dropping trailing zero parts.
     *
     * @return the stripped versionName, e.g., "1.2.200"
     */
    public static String sanitizeVersionName() {
        String rv = "5.000";
        try {
            String versionCode = getVersionCodeAsString();
            String versionName = getVersionNameAsString();

            String suffix = ".86";

            // A name ending in ".86" has that suffix removed. The trimmed name may then have one
            // more dotted part than usual.
            boolean maxWasHere = versionName.endsWith(suffix);
            if (maxWasHere) {
                versionName = versionName.substring(0, versionName.length() - suffix.length());
                CLogger.debugTagged(TAG, "sanitizeVersionName -- 'Maxwell Smart' was here ; trimmed versionName now: " + versionName);
            }
            int maxPieces = 4;
            if (maxWasHere) {
                maxPieces += 1;     // one extra piece allowed when the suffix was trimmed
            }
            String extra = "^[1-9]([0-9])*(\\.[0-9]{1}){1," + (maxPieces - 1) + "}$";
            boolean passesRegex = versionName.matches(extra);
            if (!passesRegex) {
                CLogger.log(TAG, Log.ERROR, "sanitizeVersionName -- versionName (in Manifest) is " +
                    "invalid. Only digits and periods allowed; in pattern V.X.Y.Z");
                // A name that fails the pattern throws FragmentSetupException. This exception is
                // the only one rethrown to the caller; the catch clause below it logs other
                // exceptions and swallows them.
                throw new FragmentSetupException("sanitizeVersionName -- versionName (in Manifest) is " + "invalid. Only digits and periods allowed; in pattern " +
                    "V.X.Y.Z");
            }
            String[] semver = versionName.split("[+]");
            int vcLength = versionCode.length();
            rv = semver[0].substring(0, vcLength + (vcLength - 1));               // like "1.647"
            String zero = String.valueOf('0');
            boolean cleanUp = true;
            int idx = rv.length();
            while (cleanUp) {
                String c = rv.substring(idx - 1, idx);
                // could be like "1.4.0"
                if (rv.indexOf(".") != rv.lastIndexOf(".") && zero.equals(c)) {
                    int len = rv.length();
                    rv = rv.substring(0, len - 2);
                    idx -= 2;
                }
                else {
                    cleanUp = false;
                }
            }
            // Covers a one-digit versionCode, where only the first character survives. For
            // example, "1" becomes "1.0".
            if (3 > rv.length()) {
                rv = rv + ".0";
            }
        }
        catch (FragmentSetupException fse) {
            CLogger.errorWithThrowable(TAG, "problem in sanitizeVersionName()", fse);
            throw fse;
        }
        catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in sanitizeVersionName()", e);
        }
        CLogger.log(TAG, Log.DEBUG, "versionName: " + rv);
        return rv;
    }

    /**
     * Always returns the single static main-looper Handler, so the null branch in makeToast never
     * receives null from it.
     */
    @NonNull
    public static Handler getMainHandler() {
        return AppUtils.mainHandler;
    }

    /**
     * From API 30 this uses Context.getDisplay; below it, the WindowManager default display is
     * used. Callers here pass an Activity, a context associated with a display. A null context is
     * logged and gives null.
     */
    public static Display getDisplay(Context context) {
        Display rv = null;
        if (null == context) {
            CLogger.log(TAG, Log.ERROR, "getDisplay -- context was null!");
        }
        else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rv = getDisplayApi30(context);
        }
        else {
            rv = getDisplayLegacy(context);
        }
        return rv;
    }

    /**
     * Provide a quick and easy to use way to allow a specific 'color' for the Snackbar.
     *
     * @param snackbar the object to process
     * @param colorId  the relevant color
     */
    public static void setSnackbarBackground(Snackbar snackbar, int colorId) {
        // The colour is resolved against the Snackbar view's own context, so theme-dependent
        // colour resources resolve the same way the Snackbar does.
        View snackbarView = snackbar.getView();
        Context snackbarContext = snackbarView.getContext();
        int snackbarColor = UiUtils.getColor(snackbarContext, colorId);
        snackbarView.setBackgroundColor(snackbarColor);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private static Display getDisplayApi30(Context context) {
        return (null == context) ? null : context.getDisplay();
    }

    /**
     * Provide a quick, easy and consistent way to allow a specific 'color' for the Snackbar action button.
     *
     * @param snackbar the object to process (must not be 'null')
     * @param colorId  the relevant color
     */
    @SuppressWarnings("SameParameterValue")
    private static void setSnackbarActionColor(Snackbar snackbar, int colorId) {
        // Colours the action button found by R.id.snackbar_action inside the Snackbar's view,
        // resolving the colour through that view's context.
        View view = snackbar.getView();
        AppCompatButton appCompatButton = view.findViewById(R.id.snackbar_action);
        Context snackbarContext = view.getContext();
        int snackbarColor = UiUtils.getColor(snackbarContext, colorId);
        appCompatButton.setTextColor(snackbarColor);
    }

    @SuppressWarnings("deprecation")
    private static Display getDisplayLegacy(Context context) {
        Display rv = null;
        // Deprecated path used below API 30. It yields null if the window service is not
        // available.
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (null != windowManager) {
            rv = windowManager.getDefaultDisplay();
        }
        return rv;
    }

    /**
     * Sets the Snackbar's text to at most 10 lines in the given color.
     *
     * @param snackbar non-'null'
     * @param colorId  a color resource id
     */
    private static void styleSnackbarText(Snackbar snackbar, int colorId) {
        // Changes the text view found by R.id.snackbar_text in place, so this must be called
        // before show() for the new style to appear on first display.
        View snackView = snackbar.getView();
        TextView text = snackView.findViewById(R.id.snackbar_text);
        int maxLines = 10;
        text.setMaxLines(maxLines);
        Context context = snackView.getContext();
        int textColor = UiUtils.getColor(context, colorId);
        text.setTextColor(textColor);
    }

    /**
     * CREATE A "PROGRESS DIALOG" PROGRAMMATICALLY.
     *
     * @param context project standard (i.e., "visual" Context)
     * @param msg     text to update the progress dialog with
     * @param cancel  allow the dialog to be cancelled if {@code true}
     * @return the progress dialog created
     */
    public static AlertDialog createProgressDialog(Context context, String msg, boolean cancel) {
        // Uses R.color.primary_text as the message colour.
        return createProgressDialog(context, msg, cancel, R.color.primary_text);
    }

    /**
     * Looks up the id of a drawable resource by name.
     *
     * @param context     the Context whose package is searched
     * @param imageName   name of the drawable
     * @return the resource id, or {@link #INVALID_ID} on failure
     */
    public static int getImageId(Context context, String imageName) {
        // Looks up "drawable/<name>" with no separate type, in the context's own package. It
        // returns getIdentifier's result, which is 0 when no such drawable exists. INVALID_ID is
        // returned for a null or empty name, a null context or package name, or an exception.
        if (null != imageName && !imageName.isEmpty()) {
            if (null == context) {
                CLogger.debugTagged(TAG, "Utils.getImageId -- context was null");
                return INVALID_ID;
            }
            String pkgName = context.getPackageName();
            if (null == pkgName) {
                CLogger.debugTagged(TAG, "Utils.getImageId -- pkgName was null");
                return INVALID_ID;
            }
            try {
                return context.getResources().getIdentifier("drawable/" + imageName, null, pkgName);
            }
            catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "Utils.getImageId -- problem: ", e);
                return INVALID_ID;
            }
        }
        CLogger.debugTagged(TAG, "Utils.getImageId -- imageName was null or empty");
        return INVALID_ID;
    }

    /**
     * CREATE A "PROGRESS DIALOG" PROGRAMMATICALLY.
     *
     * @param context project standard (i.e., "visual" Context)
     * @param msg     text to update the progress dialog with
     * @param cancel  allow the dialog to be cancelled if {@code true}
     * @param color   color code for dialog e.g. R.color.colorPrimaryDark
     * @return the progress dialog created
     */
    public static AlertDialog createProgressDialog(Context context, String msg, boolean cancel, @ColorRes int color) {
        // Builds a horizontal, centred layout with an indeterminate spinner and a message
        // TextView, sets it as an AlertDialog's view, and shows the dialog at once. Padding values
        // are raw pixels because setPadding takes pixels, and setTextSize(20) means 20 sp.
        LinearLayout.LayoutParams params;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(30, 30, 30, 30);
        layout.setGravity(Gravity.CENTER);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);

        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setPadding(0, 0, 30, 0);
        // The first params object is shared by the layout and the spinner; a new one is created
        // for the TextView.
        progress.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        TextView message = new TextView(context);
        message.setText(msg);
        message.setTextColor(UiUtils.getColor(context, color));
        message.setTextSize(20);
        message.setLayoutParams(params);
        // This id lets updateProgressMessage find the TextView again inside the dialog.
        message.setId(R.id.pd_tv_message);

        layout.addView(progress);
        layout.addView(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancel);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.show();

        // copyFrom keeps all the window's current attributes, so only width and height change,
        // both to WRAP_CONTENT.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        return (dialog);
    }

    /**
     * Collapses the four rotation-derived codes from getOrientationCode into two Configuration
     * values: both landscape codes give LANDSCAPE, and both portrait codes give PORTRAIT.
     * SCREEN_ORIENTATION_UNSPECIFIED, returned when no activity or display exists, gives
     * ORIENTATION_UNDEFINED.
     */
    public static int getOrientationType() {
        int rv;
        int code = getOrientationCode();
        switch (code) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                rv = Configuration.ORIENTATION_LANDSCAPE;
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                rv = Configuration.ORIENTATION_LANDSCAPE;
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                rv = Configuration.ORIENTATION_PORTRAIT;
                break;

            default:
                rv = Configuration.ORIENTATION_UNDEFINED;
                break;
        }
        return rv;
    }

    public static void updateProgressMessage(AlertDialog dialog, String msg) {
        // A null dialog or null message leaves the dialog unchanged.
        if (null != dialog && null != msg) {
            TextView tv = (TextView)dialog.findViewById(R.id.pd_tv_message);
            // Does nothing for a dialog not built by createProgressDialog(), since the id is
            // missing there.
            if (null != tv) {
                tv.setText(msg);
            }
        }
    }

    /**
     * This method retrieves the device-Manufacturer.
     *
     * @return the device's manufacturer, e.g., "samsung"
     */
    public static String getManufacturer() {
        // Raw Build.MANUFACTURER value, returned as it is.
        return (android.os.Build.MANUFACTURER);
    }

    /**
     * This method retrieves the model of the device. Spaces, maybe embedded, are substituted with a dash.
     *
     * @return the device's model, e.g., ASUS TF700T => "TF700T"
     */
    public static String getModel() {
        // Every run of whitespace becomes one dash. For example, "Model X  1" gives "Model-X-1". A
        // null model becomes a fixed placeholder first.
        String model = android.os.Build.MODEL;
        if (null == model) {
            model = "unknown-model";
        }
        model = model.replaceAll("\\s+", "-");
        return model;
    }

    /**
     * This method retrieves the product of the device.
     *
     * @return the vendor's product line, e.g., ASUS TF700T => "ASUS_T00L"
     */
    public static String getProduct() {
        return (android.os.Build.PRODUCT);
    }

    /**
     * This method retrieves the version of the Android OS.
     *
     * @return the device's OS release version number, e.g., 3.2.1
     */
    public static String getReleaseVersion() {
        return (android.os.Build.VERSION.RELEASE);
    }

    /**
     * Returns getIdentifier's result, which is 0 when no match exists, or -1 when an exception
     * occurs. Callers therefore face two different failure values. A null pkgName is turned into a
     * NullPointerException and caught here.
     */
    public static int getResourceId(@NonNull Context context, String resName, String resType) {
        int rv = -1;
        try {
            String pkgName = context.getPackageName();
            Objects.requireNonNull(pkgName, "pkgName is null");
            Resources resources = context.getResources();
            rv = resources.getIdentifier(resName,       // like "profile_quote1"
                resType,                // like "raw"
                pkgName);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Utils.getResourceId -- problem: ", e);
        }
        return rv;
    }

    /**
     * Chooses the WindowMetrics path at API 30 and above, and the deprecated DisplayMetrics path
     * below it.
     */
    public static int getScreenHeight(Activity activity) {
        int rv = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rv = getScreenHeightApi30(activity);
        }
        else {
            rv = getScreenHeightLegacy(activity);
        }
        return rv;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private static int getScreenHeightApi30(Activity activity) {
        // The height is the window bounds minus the bottom system-bar inset. In landscape on a
        // screen whose smallest width is below 600 dp, nothing is subtracted. For example,
        // portrait bounds 2400 high with a 48 px bottom inset give 2352.
        // getInsetsIgnoringVisibility counts the bars even while they are hidden.
        WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
        // Gets all excluding insets
        WindowInsets windowInsets = metrics.getWindowInsets();
        Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        int insetsHeight = 0;
        Rect bounds = metrics.getBounds();
        if (activity.getResources()
            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && activity.getResources()
            .getConfiguration().smallestScreenWidthDp < 600) {
            // landscape
            insetsHeight = 0;
        } else {
            // portrait
            insetsHeight = insets.bottom;
        }
        return bounds.height() - insetsHeight;
    }

    @SuppressWarnings("deprecation")
    private static int getScreenHeightLegacy(Activity activity) {
        int screenHeight = 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Deprecated path used below API 30. It reads heightPixels from the default display's
        // metrics.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        return screenHeight;
    }

    /**
     * Calculate our best estimate on "screen-size".
     *
     * @param activity null allowed
     * @return the size value int ordinal, 0...4: undefined -> xlarge
     */
    private static int getScreenLayoutSize(Activity activity) {
        // The mask keeps only the size bits of screenLayout: 1 is SMALL, 2 is NORMAL, 3 is LARGE
        // and 4 is XLARGE. A null activity or an exception leaves SIZE_UNDEFINED, which is 0.
        int rv = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
        if (null != activity) {
            try {
                Resources resources = activity.getResources();
                Objects.requireNonNull(resources, "Resources was null");
                Configuration configuration = resources.getConfiguration();
                Objects.requireNonNull(configuration, "configuration was null");
                rv = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            }
            catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "getScreenLayoutSize -- problem: ", e);
            }
        }
        return rv;
    }

    public static int getOrientationCode() {
        // This remains SCREEN_ORIENTATION_UNSPECIFIED unless there is a current AppCompatActivity,
        // a visual context and a display.
        int rv = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        AppCompatActivity activity = EvleDorApp.getCurrentAppCompatActivity();
        if (null != activity) {
            Context context = getVisualContext();
            if (null != context) {
                Display display = getDisplay(context);
                if (null != display) {
                    int rotation = display.getRotation();           // 0 ,1 , ...  (int = 0...3)
                    int sw = getScreenWidth(activity);
                    int sh = getScreenHeight(activity);
                    // Screen width and height are compared with the rotation to infer the natural
                    // orientation. For example, rotation 0 with 1080x2340 means portrait-natural
                    // and gives PORTRAIT, while rotation 1 with 2340x1080 gives LANDSCAPE. When
                    // the width equals the height, the condition fails and the landscape-natural
                    // mapping below is used.
                    if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && sh > sw ||
                        (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && sw > sh) {
                        switch (rotation) {
                            case Surface.ROTATION_0:
                                rv = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                break;

                            case Surface.ROTATION_90:
                                rv = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                break;

                            case Surface.ROTATION_180:
                                rv = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                break;

                            case Surface.ROTATION_270:
                                rv = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                break;

                            default:
                                rv = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                CLogger.warn(TAG, "Unknown screen orientation. Defaulting to portrait.");
                                break;
                        }
                    }
                    else {
                        // if the device's natural orientation is landscape or if the device
                        // is square:
                        switch (rotation) {
                            // Landscape-natural mapping: 0 gives LANDSCAPE, 90 gives PORTRAIT, 180
                            // gives REVERSE_LANDSCAPE and 270 gives REVERSE_PORTRAIT.
                            case Surface.ROTATION_0:
                                rv = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                break;

                            case Surface.ROTATION_90:
                                rv = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                break;

                            case Surface.ROTATION_180:
                                rv = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                break;

                            case Surface.ROTATION_270:
                                rv = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                break;

                            default:
                                rv = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                CLogger.warn(TAG, "Unknown screen orientation. Defaulting to landscape.");
                                break;
                        }
                    }
                }
            }
        }
        return rv;
    }

    /**
     * Chooses the WindowMetrics path at API 30 and above, and the deprecated DisplayMetrics path
     * below it, like getScreenHeight.
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Activity activity) {
        int rv = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rv = getScreenWidthApi30(activity);
        }
        else {
            rv = getScreenWidthLegacy(activity);
        }
        return rv;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private static int getScreenWidthApi30(Activity activity) {
        // Mirrors getScreenHeightApi30 with the cases swapped. Left and right system-bar insets
        // are subtracted only in landscape on screens whose smallest width is below 600 dp;
        // otherwise the full bounds width is returned. For example, bounds 2400 wide with 48 px
        // side insets give 2352.
        WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
        // Gets all excluding insets
        WindowInsets windowInsets = metrics.getWindowInsets();
        Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        int insetsWidth = 0;
        Rect bounds = metrics.getBounds();
        if (activity.getResources()
            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && activity.getResources()
            .getConfiguration().smallestScreenWidthDp < 600) {
            // landscape
            insetsWidth = insets.right + insets.left;
        } else {
            // portrait
            insetsWidth = 0;
        }
        return bounds.width() - insetsWidth;
    }

    @SuppressWarnings("deprecation")
    private static int getScreenWidthLegacy(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // Deprecated path used below API 30. It reads widthPixels from the default display's
        // metrics.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    @SuppressWarnings("unused")
    public enum ToastType {
        TOAST_UNKNOWN,
        TOAST_DEBUG,
        TOAST_ERROR,
        TOAST_MESSAGE,
        BETTERTOAST_MESSAGE
    }

    /**
     * Result of getVmType. A java.vm.version below 2.0 maps to DALVIK, and anything else maps to
     * ART.
     */
    public enum VmType {
        DALVIK, ART
    }
}
