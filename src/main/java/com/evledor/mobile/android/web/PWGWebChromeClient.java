/*
 * Bridges a WebView fragment's page events to native Android behaviour: JavaScript alert, confirm
 * and prompt become non-cancelable AlertDialogs, console output is logged at a possibly promoted
 * level, and load progress is forwarded to a page timer and the fragment. Fullscreen video is
 * shown by attaching the supplied view to the window's decor view, hiding the system bars and
 * saving the orientation and UI flags, which onHideCustomView later restores. Geolocation requests
 * and file chooser requests keep the page's callbacks in fields until grantGeolocation,
 * denyGeolocation or the chooser flow answers them. All of this depends on the fragment reference,
 * which reset() clears, after which most handlers log and return early.
 */
package com.evledor.mobile.android.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.locn.LocationAwareActivity;
import com.evledor.mobile.android.locn.LocnPermissions;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ConditionalLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * WebChromeClient provides hooks into the java script events triggered via the web page.
 */
public final class PWGWebChromeClient extends WebChromeClient {

    /**
     * Log tag for this client's own diagnostics; CONSOLE below tags messages forwarded from the
     * page's JavaScript console.
     */
    private static final String TAG = "{gwcc}";
    private static final String CONSOLE = "{js}";
    /**
     * WebView reports loading progress from 0 to 100; reaching this value marks a finished load in
     * onProgressChanged.
     */
    public static final int PROGRESS_COMPLETE = 100;

    /**
     * JavaScript error-type names; onConsoleMessage checks whether a message starts with
     * TYPE_ERROR or REF_ERROR to promote it to error level.
     */
    private static final String TYPE_ERROR = "TypeError";
    private static final String EVAL_ERROR = "EvalError";
    private static final String SYNTAX_ERROR = "SyntaxError";
    private static final String RANGE_ERROR = "RangeError";
    private static final String URI_ERROR = "URIError";
    private static final String REF_ERROR = "ReferenceError";
    private static final String INTERNAL_ERROR = "InternalError";

    /**
     * Set once by the constructor and nulled by reset(); many paths test it for null before use
     * because reset() can run while callbacks are still arriving.
     */
    private volatile PWGWebViewFragment fragment;

    /**
     * Created lazily by showFileChooser on first use and reused after that; reset() clears it.
     */
    private volatile FileChooserHandler fileChooser;
    /**
     * On API R and later this holds the insets controller's system-bars behaviour constant, below
     * R it holds the decor view's getSystemUiVisibility bits, so its meaning depends on the API
     * level.
     */
    private volatile int savedUiFlags; // capturing/saving during fullscreen video play
    /**
     * Non-null while a fullscreen view is attached; onShowCustomView uses this to treat a second
     * request as a request to hide.
     */
    private volatile View customView; // typically video view
    /**
     * Requested orientation captured before fullscreen forces SCREEN_ORIENTATION_UNSPECIFIED,
     * restored in onHideCustomView.
     */
    private volatile int savedOrientation;
    /**
     * WebView's callback for the fullscreen view; it is told the view is hidden and then dropped
     * in onHideCustomView.
     */
    private volatile WebChromeClient.CustomViewCallback customViewCallback;
    private volatile FrameLayout customViewContainer;

    // flag used to enabled debug time-diff logging
    private volatile boolean consoleTimingEnabled = false;
    private volatile int progress; // last reported progress, used to skip repeated 100% notifications
    /**
     * Raw ValueCallback as handed in by onShowFileChooser; exposed through getFileCallback for
     * code that answers the chooser later.
     */
    private volatile ValueCallback fileCallback; // web callback info - capture, store

    /**
     * Passed as the retain argument of GeolocationPermissions.Callback.invoke, so WebView keeps
     * the allow or deny decision for the origin.
     */
    private volatile boolean geoRetain = true;
    /**
     * Pending request origin; together with geoCallback it is set by
     * onGeolocationPermissionsShowPrompt and cleared once grantGeolocation or denyGeolocation
     * answers it.
     */
    private volatile String geoOrigin; // origin from web
    private volatile GeolocationPermissions.Callback geoCallback; // callback provided by web page

    // message time-tracking - debug-only
    private volatile long firstMsgTime;
    private volatile long lastMsgTime;
    /**
     * Static, so the threshold is shared by every instance of this client.
     */
    private static long intervalThresholdMs = 50; // report intervals between adjacent console msgs when > n msec (debug)


    /**
     * Construct a PWGWebChromeClient with the existing fragment passed in as a reference.
     *
     * @param frag A valid fragment reference must be provided here for proper operation. Otherwise an exception will
     * be thrown.
     */
    public PWGWebChromeClient(PWGWebViewFragment frag) {
        // Fails fast at construction, since most handlers depend on the fragment to reach the
        // activity and window.
        if (frag == null)
            throw new IllegalArgumentException("PWGWebChromeClient <ctor> -- fragment can't be null");

        fragment = frag;
    }


    /**
     * The activity argument is used only on API R and later, where the controller is built from
     * its window; earlier versions get it from the decor view alone. Any exception is logged and
     * turned into null, so callers only need a null check.
     */
    private WindowInsetsControllerCompat getInsetsController(final PWFragmentActivityBase activity) {
        View view = null; // get ref to top level view for fullscreen/immersive support
        try {
            view = getDecorView(); // get ref to top level view for fullscreen/immersive support
            if (null == view) return null; // guard
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return WindowCompat.getInsetsController(activity.getWindow(), view);
            } else {
                return ViewCompat.getWindowInsetsController(view);
            }
        } catch (Exception E) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getInsetsController -- problem: ", E);
            return null;
        }
    }

    /**
     * Returns null after reset() has dropped the fragment, and callers treat null as nothing to
     * do.
     */
    private PWFragmentActivityBase getParentActivity() {
        if (fragment == null)
            return null;
        return fragment.getParentActivity();
    }


    /**
     * Dispatches on API level to the matching capture routine. If capture is skipped, because
     * there is no activity, decor view or controller, the previous savedUiFlags value is returned
     * unchanged.
     */
    private int captureUiFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            captureInsetsFlags();
        else
            captureSystemUiFlags();

        return savedUiFlags;
    }

    /**
     * Walks fragment, activity, window and decor view, returning null at the first missing link
     * instead of throwing.
     */
    private View getDecorView() {
        Activity activity = getParentActivity();
        if (activity == null) return null;
        Window window = activity.getWindow();
        if (window == null) return null;
        return window.getDecorView();
    }

    /**
     * Present a dialog containing upload options back to the user (takephoto, choose a photo, cancel) using this
     * activity.
     *
     * @return True if dialog presented. False if not.
     */
    private boolean presentUploadOptionsDialog(final WebView webView, final ValueCallback callback,
                                               final String acceptType) {

        // Without a WebView there is no context for the dialog, so the chooser is left unanswered
        // and false is returned.
        if (webView == null) return false;
        boolean ret = true;

        Context context = webView.getContext();
        Resources res = null;
        try {
            // Any failure reading resources leaves res null, which returns false below before any
            // dialog strings are loaded.
            res = context.getResources();
        } catch (Exception E) {
            CLogger.logWithPriority(TAG, Log.ERROR, "presentUploadOptionsDialog -- problem: ", E);
        }

        if (res == null)
            return false;

        ArrayList<String> dynItems = new ArrayList<>(); // combo of static + dyn items

        String takePhoto = res.getString(R.string.webview_uploadchoice_takephoto);
        String choosePhoto = res.getString(R.string.webview_uploadchoice_choosephoto);
        String cancel = res.getString(R.string.webview_uploadchoice_cancel);
        String title = res.getString(R.string.webview_uploadchoice_title);

        // No null check here: callers reach this only after confirming the fragment is non-null.
        boolean hasCam = fragment.checkCameraHardware(context);

        // N.B. selecting cancel is just like ignoring dialog.
        // taking a photo is only offered from API 26 (O) on
        boolean capture = AppUtils.getSdkInt() >= Build.VERSION_CODES.O;
        // insert the take photo item only if we have a camera on this host
        if (hasCam && capture) {
            // The list has three items, take, choose and cancel, when a camera exists on API 26 or
            // later, and two otherwise, so item positions shift between devices.
            dynItems.add(takePhoto);
        }
        dynItems.add(choosePhoto);
        dynItems.add(cancel);
        int numItems = dynItems.size();
        final String[] items = new String[numItems];
        for (int ix = 0; ix < numItems; ix++) {
            items[ix] = dynItems.get(ix);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title);
        // Not cancelable, so the dialog closes only through an item click, and each click either
        // hands the callback to a follow-up flow or answers it with an empty result.
        b.setCancelable(false);
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                boolean didResponsePost = false;

                // Matched on the label text rather than the index because the take-photo entry may
                // be absent, which shifts choose and cancel up by one.
                if (items[item].equals(takePhoto)) {
                    boolean okOnLaunchCamera = false;
                    if (fragment != null) {
                        okOnLaunchCamera = fragment.launchCameraActivity();
                    }
                    // When the camera launched, the answer to the page is left to that flow; a
                    // failed launch falls through to the empty answer below.
                    didResponsePost = okOnLaunchCamera;
                    if (!okOnLaunchCamera) {
                        CLogger.log(TAG, Log.ERROR, "<UploadOptionsDialog>.onClick -- "
                                                    + "failed to launch camera activity!");
                    }
                } else if (items[item].equals(choosePhoto)) {
                    // Capture is passed as false because the photo-taking path is the separate
                    // take-photo entry.
                    showFileChooser(webView, callback, acceptType, false);
                    didResponsePost = true;
                } else if (items[item].equals(cancel)) {
                    // nothing to do - will clear value below
                }

                if (!didResponsePost) {
                    // A one-element array holding Uri.EMPTY answers the callback so the page's
                    // chooser request does not stay pending; it is sent on cancel or a failed
                    // camera launch.
                    Uri[] ret = {Uri.EMPTY};
                    callback.onReceiveValue(ret); // callback -> web page
                }
            }
        });

        AlertDialog photoUpload = b.create();
        photoUpload.show();

        // Always true here: every early exit above returns false before the dialog is built.
        return ret;
    }

    private void captureInsetsFlags() {
        PWFragmentActivityBase activity = getParentActivity();

        if (activity == null) {
            CLogger.log(TAG, Log.ERROR, "saveUIFlags_new -- activity is null. Skipping");
            return;
        }

        WindowInsetsControllerCompat wic = getInsetsController(activity);
        if (wic == null) {
            CLogger.log(TAG, Log.ERROR, "saveUIFlags_new -- windowInsetsController was null. Skipping");
            return;
        }

        // Saves the bars behaviour rather than visibility bits, so on API R and later savedUiFlags
        // is not a set of SYSTEM_UI_FLAG values.
        savedUiFlags = wic.getSystemBarsBehavior();
    }

    private void captureSystemUiFlags() {
        View view = getDecorView();
        // Pre-R path that stores the visibility bits restored later by setSystemUiFlags.
        if (view != null) // get ref to top level view for fullscreen/immersive support
            savedUiFlags = view.getSystemUiVisibility();
    }

    /**
     * On API R and later the saved value is not used; the window is switched to not fit system
     * windows. Below R the saved visibility bits are written back to the decor view.
     */
    private void setSystemUiFlags(View decorView, int savedUiFlags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = null;
            if (decorView.getContext() instanceof Activity)
                window = ((Activity) decorView.getContext()).getWindow();
            if (window != null)
                window.setDecorFitsSystemWindows(false);
        } else {
            int flags = savedUiFlags;
            decorView.setSystemUiVisibility(flags);
        }

    }

    private void setFileCallback(ValueCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    /**
     * Any exception is logged and swallowed, so a failure to toggle the bars never aborts entering
     * or leaving fullscreen.
     */
    private void showHideSystemBars(boolean show) {
        try {
            PWFragmentActivityBase activity = getParentActivity();
            if (activity == null) {
                return;
            }

            WindowInsetsControllerCompat wic = getInsetsController(activity);
            if (wic == null) {
                CLogger.log(TAG, Log.ERROR, "showHideSystemBars -- wic is null!");
                return;
            }

            if (show) {
                wic.show(WindowInsetsCompat.Type.systemBars());
            } else {
                // The behaviour is set before hiding so that, while in fullscreen, a swipe shows
                // the bars temporarily instead of leaving them hidden for good.
                wic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                wic.hide(WindowInsetsCompat.Type.systemBars());
            }
        } catch (Exception E) {
            CLogger.logWithPriority(TAG, Log.ERROR, "showHideSystemBars -- problem: ", E);
        }
    }

    /**
     * Does nothing when no request is pending. Clearing the origin and callback makes repeated
     * calls harmless, and the current page is reloaded after the grant.
     */
    public void grantGeolocation() {
        if (geoCallback != null) {
            geoCallback.invoke(geoOrigin, true, geoRetain);

            geoOrigin = null;
            geoCallback = null;
            if (fragment != null)
                fragment.reloadCurrPage();
        }
    }

    /**
     * Detaches the client: with fragment null, most handlers log and return early. It clears the
     * pending geolocation request without answering it. Saved orientation, UI flags and timing
     * fields keep their values.
     */
    public void reset() {
        fragment = null;
        progress = 0;
        setFileChooser(null);
        setFileCallback(null);

        geoOrigin = null;
        geoCallback = null;

        customView = null;
        customViewCallback = null;
        customViewContainer = null;
    }

    /**
     * Same as grantGeolocation with allow false, except the page is not reloaded.
     */
    public void denyGeolocation() {
        if (geoCallback != null) {
            geoCallback.invoke(geoOrigin, false, geoRetain);

            geoOrigin = null;
            geoCallback = null;
        }
    }

    public ValueCallback getFileCallback() {
        return fileCallback;
    }

    public FileChooserHandler getFileChooser() {
        return fileChooser;
    }

    /**
     * Returning null leaves WebView to use its default video poster.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (!AppUtils.isOnMainThread()) {
            CLogger.log(TAG, Log.ERROR, "onConsoleMessage -- " + "yikes, not on main thread!");
        }
        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        String msg = consoleMessage.message();

        // handle some known general errors - publish as errors
        if (msg.startsWith(TYPE_ERROR) || msg.startsWith(REF_ERROR)) {
            level = ConsoleMessage.MessageLevel.ERROR;
        }

        msg = msg + " -- From line " + consoleMessage.lineNumber()
              + " of " + consoleMessage.sourceId();

        // *** debug-only use of console intervals **//
        if (consoleTimingEnabled) {
            if (msg != null) {
                // Timing trace for messages at 1000, 1030 and 1100 ms: the first sets firstMsgTime
                // to 1000, the second sets lastMsgTime to 1030 (interval 30, not reported), the
                // third shifts to 1030 and 1100 (interval 70, above the 50 ms threshold, so it is
                // reported).
                long nowMsec = System.currentTimeMillis();

                if (0L == firstMsgTime)
                    firstMsgTime = nowMsec;
                else {
                    if (0L == lastMsgTime)
                        lastMsgTime = nowMsec;
                    else { // established adjacent msg times
                        firstMsgTime = lastMsgTime;
                        lastMsgTime = nowMsec;
                    }
                }
            }
        }

        // DEBUG and any other level besides ERROR and WARNING are logged at info.
        if (ConsoleMessage.MessageLevel.ERROR == level)
            ConditionalLogger.error(CONSOLE, msg);
        else if (ConsoleMessage.MessageLevel.WARNING == level)
            ConditionalLogger.warn(CONSOLE, msg);
        else if (ConsoleMessage.MessageLevel.DEBUG == level)
            ConditionalLogger.info(CONSOLE, msg);
        else
            ConditionalLogger.info(CONSOLE, msg);


        // *** debug-only use of console intervals **//
        if (consoleTimingEnabled) {
            // No interval is reported until at least two timed messages have arrived.
            if (0L != lastMsgTime) {
                long msgInterval = lastMsgTime - firstMsgTime;
                if (msgInterval > intervalThresholdMs) {
                    String intervalMsg = "onConsoleMessage -- ^^ interval between this & prev msg (msec): "
                                         + msgInterval;
                    ConditionalLogger.debugMessage(CONSOLE, intervalMsg);
                }
            }
        }

        return true;  // console message expected to have been handled/successful, always return true here
    }

    /**
     * Requests are parked in geoOrigin and geoCallback before anything is checked. If the device
     * has no GPS, no location permissions are listed, or the permissions must first be requested,
     * the request stays pending until grantGeolocation or denyGeolocation is called.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        if (!AppUtils.isOnMainThread()) {
            CLogger.log(TAG, Log.ERROR, "onGeolocationPermissionsShowPrompt"
                                        + " -- yikes, not on main thread!");
        }
        if (fragment == null) {
            CLogger.log(TAG, Log.ERROR, "onGeolocationPermissionsShowPrompt -- no ref to web fragment");
            return;
        }

        PWFragmentActivityBase activity = getParentActivity();
        if (activity == null) {
            CLogger.log(TAG, Log.ERROR, "onGeolocationPermissionsShowPrompt -- no ref to parent activity");
            return;
        }

        if (activity instanceof LocationAwareActivity) {
            final LocationAwareActivity lactivity = (LocationAwareActivity) activity;
            geoOrigin = origin;
            geoCallback = callback;
            // Returns with the request still pending and no answer sent to the page.
            if (! LocnPermissions.deviceHasGps()) {  // runtime check if device has GPS supported
                return;
            }

            String[] permList = lactivity.getNativeLocationPages(); // list of needed permissions

            int ix;
            int permCount = 0;
            if (permList != null)
                permCount = permList.length;

            if (0 == permCount) {
                String msg = "onGeolocationPermissionsShowPrompt -- "
                             + "no GPS permission in getDesiredPermissions! Exiting...";
                CLogger.log(TAG, Log.ERROR, msg);
                return;
            }

            boolean[] permsStates = new boolean[permCount];
            for (ix = 0; ix < permCount; ix++) {
                String perm = permList[ix];
                if (perm != null) {
                    // Only coarse and fine location entries are checked; any other entry keeps its
                    // default false in permsStates.
                    if (LocnPermissions.coarseLocationPermission.equals(perm)
                        || LocnPermissions.fineLocationPermission.equals(perm)) {
                        boolean has = ContextCompat.checkSelfPermission(lactivity, perm)
                                      == PackageManager.PERMISSION_GRANTED;
                        permsStates[ix] = has;
                    }
                }
            }

            // every entry must be granted; entries that are not location permissions count as not granted
            boolean allPermsOK = true;
            for (ix = 0; ix < permCount; ix++) {
                allPermsOK = allPermsOK && permsStates[ix];
            }

            // For example a list of fine and coarse location both granted is answered at once,
            // while a missing grant, or a non-location entry, leads to the permission request
            // below.
            if (allPermsOK)
                grantGeolocation();
            else {
                // Hands off to the activity with the WEBVIEW source; the stored callback stays
                // pending until the permission result leads to grantGeolocation or
                // denyGeolocation.
                lactivity.checkOrRequestGPSPermissions(LocationAwareActivity.GPSRequestSource.WEBVIEW);
                return;
            }
        } else
            CLogger.log(TAG, Log.ERROR, "onGeolocationPermissionsShowPrompt -- "
                                        + "parent activity is not a LocationAwareActivity! Exiting.");
    }

    /**
     * Reverses onShowCustomView: detaches the fullscreen view from the decor view, restores the UI
     * flags, shows the bars, restores the saved orientation, tells WebView the view is hidden and
     * brings back the action bar. Nothing happens if there is no decor view, and exceptions are
     * logged and swallowed.
     */
    @Override
    public void onHideCustomView() {
        try {
            View decorView = getDecorView(); // top level window ref
            if (decorView != null) {
                if (customView != null)
                    ((FrameLayout) decorView).removeView(customView); // put the web view back in play
                customView = null;
                setSystemUiFlags(decorView, savedUiFlags);
                showHideSystemBars(true);
                PWActivityBase activity = getParentActivity();
                if (activity != null) {
                    activity.setRequestedOrientation(savedOrientation); // back to orignal
                    if (customViewCallback != null)
                        customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                    activity.setActionBarVisible(true);
                    activity.setupActionBar();
                }
            }
        } catch (Exception E) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".onHideCustomView -- problem: ", E);
        }
    }

    /**
     * Returning true tells WebView the alert is handled here; the page stays blocked until OK
     * calls confirm, and the dialog cannot be dismissed any other way.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (!AppUtils.isOnMainThread()) {
            CLogger.log(TAG, Log.ERROR, "onJsAlert -- " + "yikes, not on main thread!");
        }

        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();

        return true;
    }

    /**
     * OK maps to confirm and Cancel to cancel; not cancelable, so the page always gets exactly one
     * of the two.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               final JsResult result) {
        if (!AppUtils.isOnMainThread()) {
            CLogger.log(TAG, Log.ERROR, "onJsConfirm -- " + "yikes, not on main thread!");
        }
        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        result.confirm();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        result.cancel();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    /**
     * Shows the prompt with an EditText pre-filled with the page's default value; OK returns the
     * field's current text through confirm, and Cancel calls cancel.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, final JsPromptResult result) {
        if (!AppUtils.isOnMainThread()) {
            CLogger.log(TAG, Log.ERROR, "onJsPrompt -- " + "yikes, not on main thread!");
        }

        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        final EditText input = new EditText(context);
        input.setText(defaultValue);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                result.confirm(value);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }


    /**
     * Skips a 100% report that follows another 100%, because WebView can report completion more
     * than once per load. For example the sequence 10, 100, 100 forwards only 10 and the first
     * 100, while 100, 30, 100 forwards all three because progress was reset to 30 in between.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        boolean progFin = PROGRESS_COMPLETE == newProgress;

        // a repeated 100% (last was 100 && this is 100) is ignored
        boolean ok = true;
        if (progFin)
        {
            if (PROGRESS_COMPLETE == progress)
                ok = false;
        }

        if (ok) {
            progress = newProgress;

            String suffix = "";
            if (progFin)
                suffix = " -- Complete";

            CLogger.log(TAG, Log.DEBUG, "onProgressChanged -- "
                                        + String.format(Locale.US, "progress now: %d%%%s", newProgress, suffix));

            // The timer is looked up by fragment; without one, neither the timer nor the fragment
            // receives the update, and only an error is logged.
            PageTimer fetchTimer = PageTimerManager.getTimer(fragment);
            if (fetchTimer != null) {
                fetchTimer.updateProgress(newProgress);
                if (fragment != null) {
                    fragment.updateHTMLProgress(newProgress);
                    fragment.updateLoadingProgress();
                }

            } else {
                String msg = "onProgressChanged -- " + "timer is null; can't notify progress. Is this expected?!";
                CLogger.log(TAG, Log.ERROR, msg);
            }
        }
    }

    /**
     * Enters fullscreen: saves UI flags and orientation, hides the action bar, stores the WebView
     * callback, adds the view over the whole decor view, then hides the system bars. Saving
     * happens before anything changes, so onHideCustomView has the original state to restore.
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            // this handler is called when a user selects the full screen video button (typical in a video)

            // if a custom view is already shown, hide it instead of stacking a new one
            if (customView != null) {
                // A request while a view is already shown is treated as a toggle: the current view
                // is hidden and the new view is not attached.
                onHideCustomView();
                return;
            }

            customView = view;
            View decorView = getDecorView(); // get ref to top level view for fullscreen/immersive support
            if (decorView != null) {
                // Flags are captured before showHideSystemBars changes them below.
                captureUiFlags();
                PWFragmentActivityBase activity = getParentActivity();
                if (activity != null) {
                    activity.setActionBarVisible(false);

                    // Saved first, then released to UNSPECIFIED so the video can follow device
                    // rotation while in fullscreen.
                    savedOrientation = activity.getRequestedOrientation();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);


                    customViewCallback = callback;

                    ((FrameLayout) decorView).addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // Bars are hidden last, once the video view is in the window.
                    showHideSystemBars(false);
                }
            }
        } catch (Exception E) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".onShowCustomView -- problem: ", E);
        }
    }


    /**
     * Stores the web page's callback and presents a dialog with the upload options (take photo, choose photo,
     * cancel) before launching the chosen native flow.
     *
     * @return false if the fragment or its file chooser callback is missing, else whether the dialog was presented.
     */
    @Keep
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // With no fragment the page's callback is not stored, and returning false leaves WebView
        // to treat the request as not handled.
        if (fragment == null) {
            String msg = "onShowFileChooser -- fragment is null!";
            CLogger.log(TAG, Log.ERROR, msg);
            return false;
        }
        setFileCallback(filePathCallback);

        // The dialog answers the fragment's own chooser callback, not the filePathCallback stored
        // just above.
        ValueCallback webFileCallback = fragment.getFileChooserCallback();
        if (webFileCallback == null) {
            return false;
        }

        String acceptType = "";
        boolean capture = false;
        if (fileChooserParams != null) {
            String[] accepted = fileChooserParams.getAcceptTypes();
            if (accepted != null) {
                acceptType = StringUtils.joinStrings(accepted, ",");
            }
            capture = fileChooserParams.isCaptureEnabled();
        }

        return presentUploadOptionsDialog(webView, webFileCallback, acceptType);
    }

    public void setFileChooser(FileChooserHandler fch) {
        fileChooser = fch;
    }

    @Keep
    public boolean showFileChooser(final WebView webFrag, final ValueCallback<Uri[]> filePathcallback,
                                   @NonNull final String acceptType, boolean capture) {
        if (fragment == null) {
            String msg = "showFileChooser -- " + "webfrag is null!";
            CLogger.log(TAG, Log.ERROR, msg);
            return false;
        }
        Activity activity = getParentActivity();
        if (activity == null) {
            String msg = "showFileChooser -- " + "parent is null!";
            CLogger.log(TAG, Log.ERROR, msg);
            return false;
        }

        String qualifiedAcceptType = acceptType;
        if (qualifiedAcceptType == null)
            qualifiedAcceptType = "";
        if (TextUtils.isEmpty(qualifiedAcceptType))
            qualifiedAcceptType = "image/*"; // default when no type was given

        try {
            FileChooserHandler fch = getFileChooser();
            if (fch == null) {
                fch = new FileChooserHandler(fragment);
                setFileChooser(fch);
            }

            // The handler takes the capture flag as the text "true" or "false".
            String stringifiedCapBoolean = capture ? "true" : "false";
            fch.showFileChooser(filePathcallback, qualifiedAcceptType, stringifiedCapBoolean);
        } catch (Exception E) {
            String msg = "showFileChooser -- " + "problem: ";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, E);
            return false;
        }
        return true;
    }

}
