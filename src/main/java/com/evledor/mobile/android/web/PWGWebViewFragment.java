/*
 * Hosts a WebView in a fragment base: builds and tears it down with the lifecycle, loads pages
 * under a chosen cache mode, and passes calls between native code and page script. Lifecycle flags
 * are folded into one PWGWebViewState by updateCurrentState, and actionState reads it from
 * onViewCreated and onResume to start setup, resume the view or report failure. Setup polls on a
 * thread; then, on the UI thread, openBrowser creates and configures the view before a saved or
 * default URL loads. Native-to-page calls go through injectIntoWebview, page-to-native calls
 * arrive on AndroidFragmentBridge, and upload results reach the chrome client's callback through a
 * background task.
 */
package com.evledor.mobile.android.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.camera.CameraActivity;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.intro.SupportedLocale;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.MessageException;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.BridgeLogReason;
import com.evledor.mobile.android.xweb.JSFragmentBridge;
import com.evledor.task.SerialTaskQueue;
import com.evledor.util.BackgroundWorker;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.BillingHelper;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;

import mediapermissions.MediaPermissions;
import mediapermissions.PermissionRequestResult;
import observer.NotifierConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the EvleDor {@link PWGWebView}.
 */
@Keep
public abstract class PWGWebViewFragment extends PWFragmentBase
        implements View.OnKeyListener, BaseDialogFragment.ResultListener
{
    /** Fragment log-activity tag */
    private static final String TAG = "PWGWebViewFragment";

    public static final boolean RSRC_AFFECT_PROGRESS = false;

    /**
     * Same text as the fallback dialog title that createFlightModeAlert uses when the string
     * resource cannot be read.
     */
    public static final String CONNECT_FAILURE = "Cannot connect to EvleDor. ";

    /**
     * Process-wide count of constructed instances. init(true), run from the constructor,
     * increments it, and init(false), reached through reset during cleanup, decrements it. The
     * object is also the monitor in increment and decrement, so the count and sUuids change
     * together.
     */
    private static final AtomicInteger sInstanceCount = new AtomicInteger();
    /**
     * Starts false, so the over-limit check in init stays off unless something sets it. Even when
     * it is on, going past getMaxWebViewFragInstanceCount only logs a warning, and construction
     * goes ahead.
     */
    private static boolean sLimitInstances;
    // guards access to the WebView
    private static final Object sWebviewLock = new Object();
    /**
     * UUIDs of live instances, one per constructed fragment. addIfAbsent keeps duplicates out, and
     * decrement removes an entry by its index.
     */
    private static final CopyOnWriteArrayList<String> sUuids = new CopyOnWriteArrayList<>();
    /**
     * Held only while loadThisUrl posts its load task, so callers on different threads and
     * different instances enqueue their loads one at a time.
     */
    private static final Object sLoadLock = new Object();
    /** Lock me to prevent multiple mSetupThread threads running! */
    private static final Object sSetupLock = new Object();
    /**
     * Internal object to synchronize progress updates so the correct calculations can be made.
     * <blockquote>
     * <i>Object is static so it _sort of_ acts like a Class.class</i>
     * </blockquote>
     * */
    private static final Object PROGRESS_LOCK = new Object();

    /**
     * Result strings of the health-check protocol. The injected script starts at 'FAILED' and
     * compares the page's answer with 'OK'. setHealthCheckResult treats anything other than 'OK'
     * as a failure.
     */
    private final String HEALTH_CHECK_OK = "OK";
    private final String HEALTH_CHECK_FAILED = "FAILED";


    /**
     * Pieces that wrap injected script in an immediately invoked function and a try/catch. The
     * inject methods inline the same text, so a call body B becomes (function () { try { B }
     * catch(err) {...} })(); and a script error is logged in the page console instead of escaping.
     */
    public static final String JS_FUNC_START = "(function () { ";
    public static final String JS_FUNC_END   = "})();";
    public static final String JS_TRY_START  = "try { ";
    public static final String JS_TRY_END    = " } catch(err) { console.log('caught exception: '+err); } ";
    /**
     * Variant of the closing catch that swallows the error with no console output.
     */
    public static final String JS_TRY_END_SILENT = " } catch(err) {} ";


    /** Version of the installed WebView */
    private volatile int mWebViewVersion;
    /** WebView package and version, formatted for appending to other text */
    private volatile String mWebViewVersionStr = null;
    /** Whether the live site (rather than the test site) is in use */
    protected volatile boolean mIsLiveSite;
    /**
     * True only when createWebView had to build the WebView itself because the layout had none.
     * destroyWebView removes the view from the web area only in that case and leaves an inflated
     * view in its layout.
     */
    private volatile boolean mAddWebViewManually = false;
    /**
     * Set to {@code true} when all identified and reported resources have finished loading.
     * <p>Is it possible that not all resources are identified/reported for various reasons. This
     * then might not get set to {@code true} if the page does not update the associated value in the
     * JavaScript context.</p>
     */
    private volatile boolean mTotalComplete = false;
    /**
     * Progress value for resources embedded on the main HTML page.
     * <p>Values valid [1, 100]. Setting is allowed to help with implementing functionality.</p>
     */
    private volatile int  mRsrcProgress = 0;

    /**
     * Random UUID assigned when the instance is constructed. getInstance prefixes it with 'i#' to
     * tag log lines, createWebView hands it to the PWGWebView, and it is the key kept in sUuids.
     * init(false) keeps the value, so the matching UUID is the one removed.
     */
    private volatile String mUnique;
    /**
     * Maps to FAILED in updateCurrentState, but only when the view is neither destroyed nor ready,
     * because those two flags are checked first. clearWebviewState resets it.
     */
    private volatile boolean mWebviewSetupFailed = false;

    private volatile String mPageURL = null;
    /**
     * Lets the body of setupFragment run once. init clears it, so a reset instance can be set up
     * again.
     */
    private volatile boolean mSetupComplete = false;

    /**
     * Cleanup guards. cleanupFragment returns at once while either one is true, so cleanup starts
     * a single time. cleanupComplete sets mCleanupComplete, and setupFragment clears both.
     */
    private volatile boolean mCleanupInProgress = false;
    private volatile boolean mCleanupComplete = false;
    /** Area where the WebView lives. Pass to {@link #showHideWV(PWGWebView, boolean)} to change visibility when that is needed!*/
    private volatile ViewGroup mWebArea = null;
    /** {@code PWGWebView} -- extends {@code WebView} */
    private volatile PWGWebView mGWebView = null;
    /** Activity-result launchers for the camera, the photo picker and the chooser */
    private ActivityResultLauncher<Intent> mCameraLauncher;
    /**
     * Only one of the chooser and picker launchers gets registered, depending on whether the photo
     * picker is available when setupFragmentResultCallbacks runs. launchChooserActivity picks
     * between them and returns false if launching throws.
     */
    private volatile ActivityResultLauncher<Intent> mChooserLauncher;
    private volatile ActivityResultLauncher<PickVisualMediaRequest> mPhotoPickerLauncher;
    private volatile int mRequestChooserPermsCount = 0;
    /**
     * Permission request progress -- if that is needed.
     * Can be dismissed or tracked for possible completion.
     * */
    private volatile Snackbar mPermissionSnackbar;

    /**
     * Intent extras of the hosting activity, stored by getBundleParams during setupFragment. Stays
     * null when the intent has none.
     */
    protected volatile Bundle mExtras = null;
    /**
     * Count of bridge requests still waiting for an unlock. Each nativeMethod task increments it
     * before calling actionJavascriptCallback, and each BRIDGE unlock decrements it. Guarded by
     * JS_LOCK. It has no lower bound, so an unlock with nothing outstanding takes it below zero.
     */
    private volatile int mJSAPILockCount = 0;
    /** Key to identify last returned value from JS function */
    private volatile String mLastCallbackName;

    /**
     * When true, setupWebviewInternals clears the WebView's stored form data through
     * disableAutoComplete.
     */
    private volatile boolean mDisableAutocomplete = false;
    /**
     * Default User Agent before it was changed to add some key substring.
     * Used to detect if agent already updated to prevent re-adding the same substring.
     */
    private static String mDefaultUA;

    /**
     * Set by onPageFinished. Together with mWebviewReady it turns the derived state into LOADED,
     * which actionState treats as resumable.
     */
    private volatile boolean mAnyContentLoaded = false;
    /** Webview loaded/ready to GO! */
    private volatile boolean mWebviewReady = false;
    /** Circular spinner state */
    private volatile CircularSpinnerState mCircularSpinnerState;

    /** Error dialog -- One of {@link #mErrorDialog} or {@link #mPermissionSnackbar} can be active at a time. */
    private volatile BaseDialogFragment mErrorDialog;

    /**
     * START-TIMING/CONTROL-RELATED variables
     * <p>
     * Controlling/timing: Thread used by runSetup() to wait until the webview is created
     */
    private volatile Thread mSetupThread     = null;
    /** Current webview state */
    private volatile PWGWebViewState mWebViewState = null;

    /** Cookie related info */
    private volatile PWGCookieMgr mPWGCookieMgr;
    /** Timer manager for page timing. */
    private volatile PageTimerManager mPageTimerMgr;
    /**
     * Non-null while a reload posted by reloadCurrPage is pending. Further calls are ignored until
     * the runnable clears it after refreshPage returns.
     */
    private volatile Runnable mRefreshPageRunnable;
    /** Client customizations for WebView */
    private volatile PWGWebViewClient mWebClient;
    /** Client customizations for WebView */
    private volatile PWGWebChromeClient mWebChromeClient;
    /**
     * WEBVIEW INFORMATION section (loading progress)
     */
    private volatile AnimateHorizontalProgressBar mWebViewProgress;
    // Flags used to track current state of the webview/background init
    private volatile boolean mWebViewBkgrdInitStarted;
    /** Webview still needs to be loaded? */
    private volatile boolean mWebViewInited;

    /** Indicate if initial cache mode has been set. Used to ensure is set only once! */
    private volatile boolean mInitialCacheModeSet = false;
    /**
     * Cache mode that loadIt applies before every load. It starts at the CACHE_MODE_UNSET
     * sentinel, but init changes -1000 to -1 (LOAD_DEFAULT) during construction. loadUrlUsingCache
     * then sets LOAD_DEFAULT and loadUrlNoCache sets LOAD_NO_CACHE.
     */
    private volatile int mCacheMode   = CACHE_MODE_UNSET;
    private static final int CACHE_MODE_UNSET = -1000;

    /**
     * Local copies of WebSettings cache-mode values, used only by cacheModeName for log text. Two
     * pairs share a value: LOAD_OFFLINE and LOAD_CACHE_ONLY are both 3, and LOAD_ONLINE and
     * LOAD_DEFAULT are both -1.
     */
    private static final int LOAD_CACHE_ELSE_NETWORK = 1;
    private static final int LOAD_CACHE_ONLY = 3;
    private static final int LOAD_DEFAULT = -1;
    private static final int LOAD_NO_CACHE = 2;
    private static final int LOAD_OFFLINE = 3;
    private static final int LOAD_ONLINE = -1;

    /**
     * True from onResume until onPause; init resets it.
     */
    private volatile boolean mOnResumeFired = false;
    /**
     * True from onPageStarted until onPageFinished or a processed web error; read through
     * webviewLoading.
     */
    private volatile boolean mWebviewLoading = false;
    /** Webview is currently resumed */
    private volatile boolean mWebViewResumed = false;
    /**
     * Set after closeBrowser destroys the view and cleared by initializeWebview.
     * updateCurrentState checks it first, so a destroyed view reports DESTROYED whatever the other
     * flags say.
     */
    private volatile boolean mWebviewDestroyed = false;

    /**
     * Default bridge name. The injected scripts call window.android, which matches the name
     * getJSBridgeName returns.
     */
    private static final String FRAGMENT_BRIDGE_NAME                 = "android";
    /**
     * Namespace of the page's response functions. The static initializer uses it to build the call
     * to done() that unlocks the page's JS API.
     */
    private static final String FRAGMENT_JS_INTERNAL_CALLBACK_NAME   = "app.client.response.";

    @Keep
    public static final String PWV_TAG = "PWF.webview";

    /**
     * Token passed to postAtTime and removeCallbacks, so cancelAutoEnableWebview removes only this
     * pending task. The methods repeat the literal value.
     */
    private static final String ENABLEWEVIEW_TAG = "enablewebview_tag";
    // timers set to automatically enable refresh or the webview
    // need to protect instances, but allow different threads to read them in isolation
    private static volatile AutoEnableWebviewTask mAutoEnableWebviewRunnable = null;
    /**
     * Log tag returned by logAutoEnableTag for the auto-enable timer.
     */
    private static String AUTOENABLEWEBVIEW_TAG = "aew";
    // need to protect the timer objects (above)
    private static final Object mAutoEnableLock = new Object();

    private static final String ENABLEREFRESH_TAG = "enablerefresh_tag";
    /**
     * Static, so across all instances only one refresh timer is pending at a time.
     * cancelAutoEnableRefresh or the task's onLoopStopped clears it, and a new one can then be
     * posted.
     */
    private static volatile AutoEnableRefreshTask mAutoEnableRefreshRunnable = null;
    private static String AUTOENABLEREFRESH_TAG = "aer";
    private static final Object mAutoRefreshLock  = new Object();

    /** http-header's */
    private static final Map<String,String> mHeaders = new HashMap<>();

    /**
     * OPEN after a successful openBrowser and CLOSED at the end of closeBrowser's teardown.
     * openBrowser only logs when asked to open a browser that is already open.
     */
    private volatile OpenClosedState mOpenClosedState = OpenClosedState.CLOSED;
    /**
     * Receives file-chooser results and passes exactly one Uri on to setImageUri, which starts the
     * background image preparation.
     */
    private volatile ValueCallback<Uri[]> mFileChooserCallback = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] uris) {

            // A null array counts as zero entries. The count is taken before any replacement, so
            // the loop below sees the received length.
            int count = 0;

            if (uris != null) {
                count = uris.length;
            }

            // Drops the previous photo Uri and path before the new result is processed.
            clearImageUri();

            if (count == 0) {
                CLogger.log(TAG, Log.WARN,
                    "FileChooserCallback.onReceiveValue -- received null/empty Uri[]. " + "Continuing...");

                // Empty input is replaced by a single Uri.EMPTY so that uris[0] exists. With a
                // count of zero the loop below does not run, and the warning after it is logged.
                uris = new Uri[]{Uri.EMPTY};
            }

            boolean ok = false;

            // Only checks, for logging, whether any entry is non-null. For [null, b] the check
            // passes, yet the first entry, null, is what gets passed on.
            for(int i=0;i<count;i++) {
                if (uris[i] != null) {
                    ok=true;
                    break;
                }
            }

            if (!ok) {

                CLogger.log(TAG, Log.WARN,
                        "FileChooserCallback.onReceiveValue -- no valid Uri's. " + "Continuing...");
            }

            setImageUri(uris[0]); // using only 1st URI

        }
    };

    private volatile boolean mFirstCameraPermissionRequest = true;
    /**
     * UPLOAD helpers. Upload helpers included here because the entire process started with the
     * use of the web client sub-class of {@code WebChromeClient} and has been modified for
     * upload processing, including permissions processing.</p>
     * <p>
     * Booleans intended to cache user responses.</p>
     * */
    private volatile boolean mCameraAllowed = false;
    private volatile boolean mPickerAllowed = false;
    /**
     * Read from the App_EnableBridgeLogging setting in init. It turns on the injection summaries
     * and the bridge's verbose logs. A failed read leaves the previous value.
     */
    private volatile boolean mShowBridgeLogs    = false;


//***********************//
//***** UPLOAD-RELATED *****//
//***********************//

    private volatile Uri    mImageUri = null; // photo being taken
    /**
     * File path and update flag for the photo being captured; clearImageUri resets them together
     * with mImageUri.
     */
    private volatile String mImagePath = null; // photo being taken (file location)
    private volatile boolean mImageUriUpdated = false;
    private static final String UPLOAD_TAG = "Webview.Upload";
    private static final String CACHE_LOAD = "CacheLoad";

    private static final String WINDOW                               = "window.";
    private final static String INJECT_TAG                           = "%Inject";
    private static final String JSAPI_TAG                            = "JS.Api";
    private final static boolean LOG_LOAD                            = false;
    public  static final String WEBVIEW_DEBUG                        = "WebDebug";
    /**
     * loadIt refuses to load into a paused view only when this is true. With false, loads go ahead
     * whether or not the view was resumed.
     */
    private static final boolean PAUSE_WEBVIEW                       = false;
    /** Url requested.  Preserved for SSL failure retries. */
    private static String mURLRequested;

    /**
     * Progress thresholds. updateLoadingProgress uses the same value, 91, as a literal and treats
     * HTML progress at or above it as complete.
     */
    private static final int MAX_HTML_PERCENTAGE = 91;
    private static final int COMBINED_PERCENTAGE = 91;
    private static final int COMPLETE_PROGRESS_PERCENTAGE = 100;
    private static final int  PER_RSRC_PROGRESS = 0;
    private static final int MAX_EXPECTED_RESOURCES = 50;
    private static final int MAX_RSRC_PERCENTAGE = 0;
    /**
     * Progress value for this main HTML page and resources embedded on that web page.
     * <p>Values valid [1, 100]. Although "0" is not depicted by the browser or web debugging tools,
     * use of this value helps with determining if at least 1 visit has taken place!</p>
     */
    private volatile int mHTMLProgress = 0;
    private static final int ENABLEWEBVIEW_PERCENTAGE = 9;
    /**
     * Numbers each loadIt run across all instances so the log lines of one load can be matched;
     * the first load gets 1.
     */
    private static final AtomicInteger sRequestNumber = new AtomicInteger(0);
    /** Webview network indicator -- available/unavailable */
    private volatile boolean mWebViewConnected = false;

    /**
     * evaluateJavascript passes the script's result as JSON text, so a script that ends without a
     * value yields the string 'null'. Anything else is logged as an error.
     */
    private ValueCallback<String> mInjectionResult = new ValueCallback<String>() {

        @Override
        public void onReceiveValue(String s) {
            if (!"null".equals(s)) { // check for 'null' only

                CLogger.log(TAG, Log.ERROR,"evaluateJavascriptCallback.onReceiveValue -- "+s);
            }

        }
    };

    @Keep
    private enum OpenClosedState {
        CLOSED,
        OPEN
    }

    /**
     * clearWebviewState sets UNSET, so the first showHideCircularSpinner call acts in either
     * direction. TRUE and FALSE record the last visibility applied.
     */
    public enum CircularSpinnerState {
        UNSET,
        TRUE,
        FALSE
    }

    // javascript wrapped around the bridge unlock call
    private static String mUnlockJSApiPrefix;
    private static String mUnlockJSApiSuffix;
    /** Lock object for the JS API lock count. */
    private static final Object JS_LOCK = new Object();
    /**
     * Static app-type flags, rewritten in init by each new instance. init sets the offshore and
     * current flags to false; the upload and connection-error paths branch on these flags.
     */
    private static boolean mIsClientApp;
    private static boolean mIsCurrentApp;
    private static boolean mIsOffshoreApp;

    static {
        // JS that releases the JS API lock on the page after a short delay
        StringBuilder builder = new StringBuilder(200);
        // Builds the two halves of the unlock script once. unlockBridge joins them into
        // 'setTimeout(function() { window.app.client.response.done(); }, 1); ', which runs done()
        // about 1 ms later, after the current script has finished.
        builder.append("setTimeout(function() { ");
        builder.append(WINDOW + FRAGMENT_JS_INTERNAL_CALLBACK_NAME + "done(); ");
        mUnlockJSApiPrefix = builder.toString();
        builder.setLength(0);
        mUnlockJSApiSuffix = builder.append("}, 1); ").toString();
    }

    /**
     * Runs init(true) before any view exists. This assigns the instance UUID, raises the instance
     * count and sets the state to UNKNOWN.
     */
    public PWGWebViewFragment() {
        init(true);
    }


    /**
     * Acts on the derived state. Called from initializeWebview and onResume, and synchronized on
     * the instance so the two calls cannot overlap. READY and LOADED resume the view,
     * INIT_COMPLETE starts the setup thread, and UNKNOWN and INIT_STARTED wait. Any other state,
     * such as FAILED or DESTROYED, is reported as a load failure.
     */
    private void actionState() {

        String deliveredAction;

        synchronized (this) {

            // Not null here: init(true) in the constructor sets UNKNOWN through clearWebviewState,
            // and later writes only assign enum values.
            PWGWebViewState webviewState = getCurrentState();
            CLogger.unconditionalInfo(TAG, getInstance()+" actionState -- PWGWebViewState = "+webviewState.toString());

            switch (webviewState) {

                case READY:
                    deliveredAction = "ready...";
                    CLogger.debugTagged(TAG, "actionState -- "+deliveredAction);
                    resumeWebView(getWebView());
                    break;

                case LOADED:
                    deliveredAction = "content previously loaded";
                    CLogger.debugTagged(TAG, "actionState -- "+deliveredAction);
                    resumeWebView(getWebView());
                    break;

                case INIT_COMPLETE:
                    deliveredAction = "starting setup";
                    CLogger.debugTagged(TAG,getInstance()+"actionState -- "+deliveredAction);
                    // runSetup starts at most one waiting thread, so a second INIT_COMPLETE pass
                    // from onResume adds nothing.
                    runSetup();
                    break;

                case UNKNOWN:
                case INIT_STARTED:
                    break;

                default:
                    showHideLoadingIndicator(false);

                    try {
                        deliveredAction = getResources().getString(R.string.webview_loading_failed);
                    } catch (Exception e) {

                        // getResources throws IllegalStateException when the fragment is detached;
                        // the fallback text then carries the exception message.
                        deliveredAction = "Unable to display content." + ((e instanceof IllegalStateException) ?
                                " (unable to get resource; R.string.webview_loading_failed) " + e.getMessage() :
                                " (unable to get resource; R.string.webview_loading_failed) ");
                    }

                    CLogger.log(TAG, Log.ERROR,"actionState -- FAILED; "+deliveredAction);

                    // A visible fragment shows the failure as a toast; a fragment that is not
                    // visible is finished instead.
                    if (isVisible()) {
                        AppUtils.showToast(deliveredAction);
                    } else {
                        finishFragment();
                    }
                    break;
                }
        }

    }

    /**
     * Add the JS bridge, WebViewClient and WebChromeClient to {@link PWGWebView}.
     */
    private void addInterfaces()
    {
        // Result flags for the bridge, the WebViewClient and the WebChromeClient. All three must
        // end true, or an OK dialog explains the failure. Each step has its own try, so one
        // failure does not skip the rest.
        boolean interface1Added = false;
        boolean interface2Added = false;
        boolean interface3Added = false;

        if (mGWebView != null)
        {

            // Default detail text, used when a client step fails and no readable resource replaces
            // it.
            String message = "\n\n\n\n(Failed to setup web client.)";
            String detail = null;
            Resources resources = null;

            // Resources come from the parent activity, so with no parent every message falls back
            // to its built-in default.
            Context parent = getParentActivity();

            if (parent != null) {
                resources = parent.getResources();
            }

//************************************************//
//***** CREATE PWG JS BRIDGE                 *****//
//***** FOR JAVASCRIPT API EXTENSIONS TO WEB *****//
//************************************************//

            try {

                // setupJSBridge can also return false without throwing, for example when called
                // before INIT_COMPLETE or without a bridge name. That counts as a failure below,
                // while detail stays null.
                interface1Added = setupJSBridge();

            } catch (Exception ex) {

                detail = "\n\n(Failed to setup JS bridge.)";

                if (resources != null) {
                    try {
                        detail = resources.getString(R.string.dialog_loading_failed_bridge);
                    } catch (Exception ex2) {
                        // ignore if not set
                    }
                }

                CLogger.logWithPriority(TAG, Log.ERROR, "addInterfaces -- problem setting up js bridge", ex);

                interface1Added = false;

            }

            try {

                // createWebClient replaces any client left from an earlier setup with a new
                // PWGWebResourceClient.
                createWebClient();
                PWGWebViewClient client = getWebClient();
                mGWebView.setWebViewClient(client);

                CLogger.debugTagged(TAG, "addInterfaces -- webclient added");
                interface2Added = true;

            } catch (Exception ex) {

                if (resources != null) {
                    try {
                        // try to get a better message:
                        detail = resources.getString(R.string.dialog_loading_failed_webclient);
                    } catch (Exception ex2) {
                        detail = message;
                    }
                } else {
                    detail = message;
                }

                CLogger.logWithPriority(TAG, Log.ERROR, "addInterfaces -- problem setting up webui client", ex);

                interface2Added = false;
            }

            try {

                createWebChromeClient();

                PWGWebChromeClient chromeclient = getWebChromeClient();
                mGWebView.setWebChromeClient(chromeclient);

                CLogger.debugTagged(TAG, "addInterfaces -- webchromeclient added");
                // On success the chrome step carries any earlier detail into message, so the
                // dialog reports bridge or web-client failures. With no earlier failure, message
                // becomes null.
                message = detail;
                interface3Added = true;

            } catch (Exception ex) {

                // A chrome-client failure overwrites message with its own resource text, or keeps
                // the default when that cannot be read. Either way it replaces any earlier detail.
                if (resources != null) {
                    try {
                        // try to get a better message:
                        message = resources.getString(R.string.dialog_loading_failed_chromeclient);
                    } catch (Exception ex2) {
                        // ignore if not set
                    }
                }

                CLogger.logWithPriority(TAG, Log.ERROR, "addInterfaces -- problem setting up webchromeclient", ex);

                interface3Added = false;

            }

            boolean noerrors = interface1Added && interface2Added && interface3Added;

            if (!noerrors) {

                String title   = "Problem displaying page";
                String message2 = "Sorry, the webview cannot display that content. ";

                try {

                    if (resources != null) title = resources.getString(R.string.dialog_loading_failed_title);
                    if (resources != null) message2 = resources.getString(R.string.dialog_loading_failed_body);

                } catch (Exception ex) {
                    // ignore, using defaults
                }

                // Example: a bridge failure with both clients working gives the dialog body
                // followed by the bridge detail text. A bridge that was merely not added leaves
                // message null, so only the body is shown.
                if (message != null) {
                    message2 += message;
                }

                // The dialog reports back to this fragment with Consts.ORC_OK_DIALOG, and
                // onDialogResult only logs it.
                OkDialog dialog = (OkDialog) OkDialog.makeOkDialog(title, message2);
                dialog.setTargetCallback(this, Consts.ORC_OK_DIALOG);
                dialog.show(getSupportFragmentManager(), "webview-setup-failure");

            }

        }

    }

    /**
     * Readable name of a WebView cache mode constant.
     *
     * @param mode cache mode constant
     */
    private String cacheModeName(int mode) {
        // Maps a mode to text for logs. The checks run in order, so shared values resolve to the
        // first match: 3 gives 'LOAD_OFFLINE' and -1 gives 'LOAD_ONLINE'. An unknown 7 gives
        // 'unexpected cache mode: [7]'.
        if (mode == LOAD_ONLINE) {
            return "LOAD_ONLINE";
        } else if (mode == LOAD_OFFLINE) {
            return "LOAD_OFFLINE";
        } else if (mode == LOAD_DEFAULT) {
            return "LOAD_DEFAULT";
        } else if (mode == LOAD_NO_CACHE) {
            return "LOAD_NO_CACHE";
        } else if (mode == LOAD_CACHE_ONLY) {
            return "LOAD_CACHE_ONLY";
        } else {
            return "unexpected cache mode: [" + mode + "]";
        }
    }

    /**
     * Only TRUE counts as shown; UNSET and FALSE both return false.
     */
    private boolean circularSpinnerShown() {
        return (CircularSpinnerState.TRUE == mCircularSpinnerState);
    }

    /**
     * Last stage of cleanup, run under the WebView lock. In order: drop the WebViewHolder
     * reference and the view, run the base cleanup, mark cleanup complete, reset through
     * init(false) to lower the instance count and clear flags, then recompute the state. An
     * exception skips the remaining steps and is logged.
     */
    private void cleanupComplete() {

        synchronized(sWebviewLock) {

            try {
                updateWebFragRef(false); // remove cached mWebViewFrag
                mGWebView = null;
                CLogger.unconditionalInfo("f!!", getInstance()+TAG+".cleanupComplete - about to call: super.cleanupFragment ...");
                super.cleanupFragment();
                // Set before reset because init(false) does not touch the cleanup flags. It keeps
                // cleanupFragment from running again until setupFragment clears it.
                mCleanupComplete = true;
                reset();
                updateCurrentState();

            } catch(Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR,"problem in cleanupComplete",ex);
            }

        }
    }

    private void cleanupErrorDialog() {
        // Dismisses and forgets any tracked error dialog through dismissDialogFragment.
        dismissDialogFragment();
    }

    /**
     * Delete files older than numDays days, also in subfolders; returns the number deleted.
     */
    private static int clearCacheFolder(final File dir, final int numDays) {

        // Walks dir depth first and deletes every entry whose last-modified time is older than
        // numDays days, counting each deletion. Example: numDays 7 puts the cutoff 604,800,000 ms
        // before now. A directory is visited before its own age is checked, so one the recursion
        // emptied can itself be deleted. File.delete fails on a non-empty directory, and such
        // failures are not counted.
        int deletedFiles = 0;

        if (dir!= null && dir.isDirectory())
        {
            try {

                File[] files = dir.listFiles();

                // listFiles returns null on an I/O error. That returns the count so far, which is
                // zero at this point.
                if (files == null) return deletedFiles;

                for (File file: files)
                {
                    if (file.isDirectory()) {
                        deletedFiles += clearCacheFolder(file, numDays);
                    }

                    // The cutoff is recomputed for each entry, so it moves slightly forward during
                    // a long walk.
                    final long now    = new Date().getTime();
                    final long age    = now - (1000L * 60 * 60 * 24 * numDays);

                    if (file.lastModified() < age)
                    {
                        String filename = file.getName();

                        if (file.delete())
                        {
                            CLogger.debugTagged(TAG,"   clearCacheFolder -- deleted file: " + filename);
                            deletedFiles++;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // An exception stops the walk of this directory. Deletions already made stay
                // counted, because the count is returned after the catch.
                CLogger.error(TAG, "clearCacheFolder -- Failed to clean the cache, error:" + e.getMessage());
            }

        }

        return deletedFiles;

    }

    /**
     * Clear cache files older than numDays days
     */
    private static void clearFileCache(Context context, int numDays)
    {

        CLogger.info(TAG,String.format(Locale.US,"Starting cache prune, deleting files older than %d days", numDays));

        // Prunes the app's cache directory and logs how many entries were removed.
        int deletedFiles = clearCacheFolder(context.getCacheDir(), numDays);

        CLogger.info(TAG,String.format(Locale.US,"Cache pruning completed, %d files deleted", deletedFiles));

    }

    /**
     * Resets all three capture fields together, so no earlier photo is carried into the next
     * upload.
     */
    private void clearImageUri() {
        mImageUri = null;
        mImagePath = null;
        mImageUriUpdated = false;

    }

    /**
     * Reset webview state.
     *
     * @param doReset true => reset view state; if false, just reset state of ready flag and associated data
     */
    private void clearWebviewState( boolean doReset ) {
        // Marks the view not ready and not failed, sets the spinner state to UNSET and removes the
        // App_EnableWebView setting. The state itself goes back to UNKNOWN only with doReset,
        // which init passes as true when creating. During teardown, updateCurrentState derives the
        // state afterwards.
        final String METHOD_TAG = TAG + ".clearWebviewState";

        mWebviewReady = false;
        mWebviewSetupFailed = false;

        if ( doReset ) {
            mWebViewState = PWGWebViewState.UNKNOWN;
        }

        mCircularSpinnerState = CircularSpinnerState.UNSET;
        SettingsManager.removeSetting( "App_EnableWebView", METHOD_TAG, RequestSource.NATIVE );
    }

    /**
     * Close browser and clean-up instance. Must be called on the main/UI thread.
     *
     * @param source source | location where this call originated.
     */
    private void closeBrowser( @NonNull String source ) {
        // Tears the browser down in four guarded groups, so a failure in one still lets the next
        // run. First: flush cookies, stop loading, shut down TaskExecutor, hide the view and turn
        // off debugging. Second: reset settings and remove the bridge. Third: detach and reset
        // both clients. Fourth: destroy the view. Checks that it is on the main thread and holds
        // the WebView lock throughout.
        final String METHOD_TAG = TAG + ".closeBrowser";
        final String LOG_PREFIX = METHOD_TAG + " -- ";

        ThreadPreconditions.checkOnMainThread();

        synchronized( sWebviewLock ) {
            // Cleared first, so getWebView, which needs inited and ready, returns null to other
            // callers during teardown.
            mWebViewInited = false;

            CLogger.debugTagged( TAG, " . mWebViewInited: " + mWebViewInited );
            CLogger.debugTagged( TAG, " . mWebviewReady: " + mWebviewReady );

            // With no view, only the flag above and the state update at the end take effect.
            if ( mGWebView != null ) { // .. just in case
                PWGCookieMgr cm = getCookieManager();
                try {
                    if ( null != cm ) {
                        cm.flush(); // attempt to sync any/all data
                    }
                    // TaskExecutor is where nativeMethod posts bridge tasks; it is shut down
                    // before the bridge is removed further down.
                    stopBrowser( mGWebView );
                    TaskExecutor.shutdown(); // shutdown any async tasks
                    showHideWV( mGWebView, false );     // immediately hide from view

                    disableWebviewDebugging();
                } catch ( Exception e ) {
                    CLogger.logWithPriority( TAG, Log.ERROR, LOG_PREFIX + "problem closing browser; #1: ", e );
                }

                try {
                    final WebSettings settings = mGWebView.getSettings();

                    if ( settings != null ) {
                        // reset state
                        settings.setSupportZoom( false );
                        settings.setBuiltInZoomControls( false );
                        // JavaScript is switched off before the bridge is removed. This undoes
                        // setupWebviewInternals, which enables it as its last step.
                        settings.setJavaScriptEnabled( false );
                    }

                    // Uses the same name that setupJSBridge registered the interface under.
                    String jsBridgeName = getJSBridgeName();

                    if ( jsBridgeName != null ) {
                        mGWebView.removeJavascriptInterface(jsBridgeName);
                    }
                } catch ( Exception e ) {
                    CLogger.logWithPriority( "PWF.webview", Log.ERROR, LOG_PREFIX + "problem closing browser; #2: ", e );
                }

                try {
                    if ( null != mGWebView ) {
                        // The view loses its chrome client before that client is reset and
                        // dropped.
                        mGWebView.setWebChromeClient(null);
                    }

                    PWGWebChromeClient wc = getWebChromeClient();

                    if ( null != wc ) {
                        wc.reset();
                        setWebChromeClient( null );
                    }

                    PWGWebViewClient wvclient = getWebClient();

                    if ( null != wvclient ) {
                        wvclient.cleanup();
                        setWebClient( null );
                    }
                } catch ( Exception e ) {
                    CLogger.logWithPriority( "PWF.webview", Log.ERROR, LOG_PREFIX + "problem closing browser; #3: ", e );
                }

                try {
                    // destroyWebView destroys and forgets the view. The flags below change only if
                    // it returns without throwing.
                    destroyWebView();

                    mWebviewReady = false;
                    mWebviewDestroyed = true;

                    CLogger.debugTagged( TAG, " . mWebviewReady: " + mWebviewReady );
                } catch ( Exception e ) {
                    CLogger.logWithPriority( "PWF.webview", Log.ERROR, LOG_PREFIX + "problem destroying webview; #4: ", e );
                } finally {
                    try {
                        CLogger.unconditionalInfo( "PWF.webview", getInstance() +
                                             LOG_PREFIX + "destroyed webview" );

                        // cleanupTimer receives this fragment, the same object openBrowser gave to
                        // createTimer.
                        if ( mPageTimerMgr != null ) {
                            PageTimerManager.cleanupTimer( this );
                        }
                    } catch ( Exception e ) {
                        CLogger.logWithPriority( "PWF.webview", Log.ERROR, LOG_PREFIX + "problem with page timer: ", e );
                    }

                    // In finally, so once a view was present the browser is recorded CLOSED
                    // whether or not destruction succeeded.
                    mOpenClosedState = OpenClosedState.CLOSED;
                }
                CLogger.info( "PWF.webview", LOG_PREFIX + "DONE" );
            }

            // Recomputes the state after the flags changed; with the view destroyed it becomes
            // DESTROYED.
            updateCurrentState();
        }
    }

    /**
     * Keeps an existing manager and logs the repeat; otherwise stores the shared PWGCookieMgr
     * singleton for this fragment.
     */
    private void createCookieManager() {
        PWGCookieMgr cm = getCookieManager();

        if ( cm != null ) {
            final String msg = "createCookieManager -- already allocated; skipping!";
            CLogger.log( TAG, Log.ERROR, msg );
            return;
        }
        cm = PWGCookieMgr.getSingleton();
        setCookieManager( cm );
    }

    /**
     * Create Webview in fragment.
     */
    private synchronized void createWebView() {
        // Synchronized on the instance. Looks up the progress bar, web area and WebView by id in
        // the fragment's root view. If the layout has no WebView, it builds one that fills the web
        // area and adds it. Returns early, without assigning mGWebView, when there is no root view
        // or no web area.
        final String METHOD_TAG = "createWebView";
        final String LOG_PREFIX = METHOD_TAG + " -- ";

        try {
            View parent = getView();

            if ( parent == null ) {
                final String MSG = METHOD_TAG + " -- parent is 'null'; cannot add webview";
                CLogger.log( "PWF.webview", Log.ERROR, MSG );
                return;
            }

            // Subclass notification, sent before any lookup.
            signalCreatingWebview();

            mWebViewProgress = (AnimateHorizontalProgressBar)parent.findViewById( getId_loadingProgress() );

            if ( mWebViewProgress != null ) {
                // The bar works in percent, matching the 0 to 100 values the progress methods
                // pass.
                mWebViewProgress.setMax( 100 );
            }

            mWebArea = (ViewGroup)parent.findViewById( getId_WebArea() );

            if ( mWebArea == null ) {
                final String MSG = METHOD_TAG + " -- failed to find 'webarea'; cannot add webview";
                CLogger.log( "PWF.webview", Log.ERROR, MSG );
                return;
            }

            // if no webview specified in the layout is found, a new one is created and added to the layout
            mAddWebViewManually = false;

            final int id_WebView = getId_WebView();
            mGWebView = (PWGWebView)parent.findViewById( id_WebView );

            if ( null != mGWebView ) {
                final String MSG = LOG_PREFIX + "webview (id=" + id_WebView + ") found in layout!";
                CLogger.log( "PWF.webview", Log.ERROR, MSG );
            }

            final String instance = getInstance(); // used like a tag | signature

            if ( mGWebView == null ) {
                mAddWebViewManually = true;
                // The instance tag goes into the constructor here, and through setInstance for a
                // WebView from the layout, so both paths carry the same tag.
                mGWebView = new PWGWebView(mWebArea.getContext(), instance );

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // MATCH_PARENT on both axes with weight 1 fills the web area; the weight takes
                // effect when the area is a LinearLayout.
                mGWebView.setLayoutParams( layoutParams );

                mWebArea.addView( mGWebView );

            } else {
                mGWebView.setInstance( instance ); // assign value | instance ID
            }

            // Gives a built view the layout id, so later lookups by getId_WebView find it as well.
            mGWebView.setId( id_WebView );

        } catch( Exception e ) {
            CLogger.logWithPriority( "PWF.webview", Log.ERROR, METHOD_TAG + " -- failed to create webview: ", e );
        }
    }

    /**
     * Pass-thru required for inner classes
     */
    static void forwardFileChooserCallback( String key, PWGWebChromeClient wvcc ) {
        // Static entry used by the background upload task in setImageUri; it calls
        // performFileChooserCallback with its arguments unchanged.
        performFileChooserCallback( key, wvcc );
    }

    // keep track of active webviews|instances
    private static void decrement( @NonNull String uuid ) {
        // Runs under the same monitor as increment, so the count and the UUID list change
        // together. The count drops even when the UUID is not found, and the miss is logged.
        final String LOG_PREFIX = TAG + ".decrement -- ";

        synchronized( sInstanceCount ) {
            final int count = sInstanceCount.decrementAndGet();
            CLogger.log( TAG, Log.VERBOSE, LOG_PREFIX + "decremented count to: " + count );

            boolean found = false;
            final int index = sUuids.indexOf( uuid );

            if ( -1 != index ) {
                found = true;
                CLogger.log( TAG, Log.ERROR, LOG_PREFIX + "removing UUID: " + uuid + " {not an error}; index: " + index );
                sUuids.remove( index );
            }

            if ( !found ) {
                CLogger.log( TAG, Log.ERROR, LOG_PREFIX + "failed to find uuid: " + uuid );
            }
        }
    }

    /**
     * Attempt to remove lock on Javascript API executions as applicable.
     *
     * @return the count after atomic decrement
     */
    private int decrementAndGetLockCount() {
        // The decrement and the read happen under JS_LOCK, so the returned value is the one this
        // call produced. From 0 the result is -1.
        int count;
        synchronized( JS_LOCK ) {
            --mJSAPILockCount;
            count = mJSAPILockCount;
        }
        return count;
    }

    /**
     * Destroy and release internal references to the webview objects managed by this instance.
     * See closeBrowser()
     */
    private void destroyWebView() {
        // Needs both the view and its area. With no area it logs and returns, leaving mGWebView as
        // it was. Otherwise the view is removed from the area only if createWebView built it, then
        // hidden and destroyed. Both references are cleared even when destroy throws.
        final String LOG_PREFIX = "destroyWebView -- ";
        StringBuilder msg;

        if ( mGWebView == null ) {
            msg = new StringBuilder( LOG_PREFIX );
            msg.append( "mGWebView was null. IGNORING" );
            CLogger.log( "PWF.webview", Log.ERROR, msg.toString() );
            return;
        }

        if ( mWebArea == null ) {
            msg = new StringBuilder(LOG_PREFIX);
            msg.append( "mWebArea was null, but webview is not. YIKES!" );
            CLogger.log( "PWF.webview", Log.ERROR, msg.toString() );
            return;
        }

        try {
            if ( mAddWebViewManually ) {
                mWebArea.removeView(mGWebView);
            }

            mGWebView.setVisibility( View.GONE);
            mGWebView.destroy();
        } catch ( Exception e ) {
            msg = new StringBuilder( LOG_PREFIX );
            msg.append( "failed to destroy webview: ");
            CLogger.logWithPriority( "PWF.webview", Log.ERROR, msg.toString(), e );
        }

        mGWebView = null;
        mWebArea = null;
    }

    /**
     * Clear stored form data if autocomplete is disabled.
     *
     * @param ws the webview's settings
     */
    private void disableAutoComplete( @NonNull WebSettings ws ) {

        // Clears the stored form data of mGWebView when autocomplete is disabled for this
        // fragment.
        if ( this.mDisableAutocomplete ) {
            mGWebView.clearFormData();
        }
    }

    private void disableWebviewDebugging() {
        // The debugging switch is process-wide, so turning it off affects every WebView in the
        // app.
        WebView.setWebContentsDebuggingEnabled( false );
    }

    /**
     * Thread-related actions to close browser and cleanup memory
     */
    private void doCleanupWebview( String source ) {


        // Runs the teardown on the handler's thread when a handler exists; postDelayed with 0
        // queues it behind messages already pending. Without a handler it closes and completes
        // inline, but only when a view exists. With neither a handler nor a view, nothing runs and
        // cleanupComplete is not reached.
        String instance = getInstance();
        CLogger.unconditionalInfo( "f!!", instance + TAG + ".doCleanupWebview" + " - starting ... Called from: " + source  );

        Handler h = getHandler();

        if ( null == h ) {
            final String msg = "WARNING: " + this.getClassname() + ".doCleanupWebview" +
                    " -- handler was null! " +
                    "Called from: " + source;
            CLogger.log( TAG, Log.WARN, msg );
            if ( null != mGWebView ) {
                closeBrowser( "doCleanupWebview #2" );
                cleanupComplete();
            }
            return;
        }

        Runnable r = new Runnable()
        {
            private static final String RUNNABLE_TAG = "RF-webview-destroy";
            @Override
            public void run() {
                // The thread is renamed with a tag for the work and restored in finally, so logs
                // show which runnable ran.
                final String SAVED_THREAD_NAME = Thread.currentThread().getName();
                Thread.currentThread().setName( RUNNABLE_TAG );
                try {
                    CLogger.unconditionalInfo( RUNNABLE_TAG, "Cleanup webview. Called from: " + source  );
                    closeBrowser( RUNNABLE_TAG + ".run #1" );
                    mWebArea = null;
                    CLogger.info( RUNNABLE_TAG, "    ... webview cleaned up!"  );
                } catch ( Exception e ) {
                    CLogger.logWithPriority( RUNNABLE_TAG, Log.ERROR, "problem with webview cleanup: ", e );
                } finally {
                    // In finally, so cleanupComplete, and with it the instance reset, runs even
                    // when closeBrowser throws.
                    mGWebView = null;
                    cleanupComplete();
                    Thread.currentThread().setName( SAVED_THREAD_NAME );
                }
            }
        };

        h.postDelayed( r, 0 );
    }

    /**
     * Load page after webview is 'ready'.
     *
     * @return true if page load on webview is attempted; false otherwise
     */
    private boolean doLoadUrl() {
        // Main thread only. getWebView returns null unless the view is inited and ready, so a call
        // before setup finishes logs and returns false.
        ThreadPreconditions.checkOnMainThread();

        final String MSG = "doLoadUrl -- mURLRequested: " + mURLRequested;
        CLogger.log( TAG, Log.DEBUG, MSG );

        PWGWebView wv = this.getWebView();

        if ( null == wv ) { // .. check required for null pointer warning
            final String errMsg = "doLoadUrl -- webview NOT 'ready'. Yikes! This should not happen!!";
            CLogger.error( TAG, errMsg );
            return false;
        }

        this.resumeWebView( wv );

        signalWebviewReady(); // flag as ready as soon as possible
        // Loads the URL that loadUrlUsingCache or loadUrlNoCache saved before the view was ready,
        // or the subclass default when none was saved.
        loadRequestedUrlOrDefaultUrl( wv );

        return true;
    }

    /**
     * Set up the webview on the UI thread.
     */
    private void doSetupWebview( String source ) {
        // Hands setupWebview to the activity's UI thread; the handler is only checked for
        // existence. Without an activity nothing is posted.
        Runnable r;

        Handler h = getHandler();

        if ( null == h ) {
            final String MSG = "WARNING: " + this.getClassname() + ".doSetupWebview".concat( " -- handler was null! " ) +
                               "Can't setup webview! " +
                               "Called from: " + source;

            CLogger.log( TAG, Log.ERROR, MSG );
            return;
        }

        r = new Runnable()
        {
            private static final String RUNNABLE_TAG = "WVF-webview-init";
            @Override
            public void run() {
                final String THREAD_NAME = Thread.currentThread().getName();
                Thread.currentThread().setName( RUNNABLE_TAG );

                try {
                    CLogger.info( RUNNABLE_TAG, "Attempting to setup webview. Called from: " + source  );
                    // mSetupThread is cleared only after a setup that did not throw. After an
                    // exception it stays set, so runSetup does not start another thread.
                    setupWebview();
                    mSetupThread = null;
                    CLogger.info( RUNNABLE_TAG, "    ... webview setup up!"  );
                } catch ( Exception e ) {
                    CLogger.errorWithThrowable( RUNNABLE_TAG, "problem setting up webview", e );
                } finally {
                    Thread.currentThread().setName( THREAD_NAME );
                }
            }
        };

        Activity a = this.getParentActivity();

        if ( a != null ) {
            a.runOnUiThread( r );
        } else {
            String msg = "doSetupWebview -- activity is null. FATAL.";
            CLogger.log( TAG, Log.ERROR, msg );
        }
    }

    /**
     * Enable DOM storage via {@link WebSettings#setDomStorageEnabled(boolean)}.
     *
     * @param ws the {@link WebSettings} to configure for DOM Storage
     */
    private void enableDisableCache( @NonNull WebSettings ws ) {
        // Turns on DOM storage only; the cache mode is set separately by setCacheMode.
        ws.setDomStorageEnabled( true);
    }

    /**
     * Check settings and enable web debugging if specified.
     */
    private boolean enableWebviewDebugging() {
        // Reads the web-debugging preference; a failed read counts as off. The switch it sets is
        // process-wide, and the result is passed on to setInitialCacheMode.
        boolean enable = false;

        final String key = PrefKeys.getDebugWebView();

        try {
            enable = SettingsManager.getSettingAsBoolean( key );
        } catch ( Exception e ) {
            CLogger.warn( TAG, "enableWebviewDebugging -- unable to get value for: " + key );
        }

        if ( enable )  {
            showSnackbarMessage( "WebDebug", "Google webview debugging enabled." );
            WebView.setWebContentsDebuggingEnabled( true );
        } else {
            disableWebviewDebugging();
        }
        return enable;
    }

    /**
     * Returns null when the fragment has no root view, when the id is absent, or when the lookup
     * throws.
     */
    private View findViewByIdForFragment( int id_view ) {
        View view = null;

        try {
            view = getView();

            if ( ( view != null ) ) {
                view = view.findViewById( id_view );
            }

        } catch ( Exception e ) {
            CLogger.error( TAG, "unable to find 'id' in layout!" );
            view = null;
        }

        return view;
    }

    /**
     * Returns null once the view is destroyed. On a local page a missing spinner is allowed and
     * returned as null. Elsewhere the null check throws, is logged as an error, and null is still
     * returned.
     */
    private View getCircularSpinner() {
        final String LOG_PREFIX = TAG + ".getCircularSpinner -- ";

        View v = null;

        if ( mWebviewDestroyed ) {
            return null;
        }

        try {

            v = findViewByIdForFragment( getId_circularSpinner() );

            if ( loadedPageIsLocal() ) {
                return v; // possible to have NO spinner in UI
            }

            Objects.requireNonNull( v,"'circularSpinner' should not be null" );
        } catch ( Exception e ) {
            CLogger.logWithPriority( TAG, Log.ERROR, LOG_PREFIX + "problem: ", e );
        }
        return v;
    }

    /**
     * Get page load progress.
     *
     * @return sum of web page and resource load progress
     */
    private int getCombinedProgress() {
        // Sum of page and resource progress, read under PROGRESS_LOCK so both values come from one
        // moment. Every write to the resource progress stores 0, so the sum equals the HTML
        // progress, for example 91 + 0 = 91.
        int progress;

        synchronized( PROGRESS_LOCK ) {
            progress = mHTMLProgress + mRsrcProgress;
        }

        return progress;
    }

    private PWGCookieMgr getCookieManager() {
        return mPWGCookieMgr;
    }

    /**
     * Reads the state under the same WebView lock that updateCurrentState writes it under.
     */
    private PWGWebViewState getCurrentState() {
        PWGWebViewState state;

        synchronized( sWebviewLock ) {
            state = mWebViewState;
        }

        return state;
    }

    /**
     * Get the webview's default user-agent.
     *
     * @return the original default user-agent; null if value not yet set
     */
    public static String getDefaultUserAgent() {
        // Static copy taken by saveDefaultUserAgent from the first WebView set up; null until
        // then.
        return mDefaultUA;
    }

    /**
     * Yields either a script with a null message, or a message with a null script, and callers
     * abort when the message is set. Local pages and views that are not ready get a message. The
     * script is spliced into each caller's function, so its return statements leave that function:
     * the call appended after it is skipped when the bridge or app.client.healthCheck is missing.
     * A result other than 'OK' is reported through setHealthCheckResult before leaving.
     */
    private HealthCheckJS getHealthCheckJS( @NonNull String tag ) {
        HealthCheckJS hcj = new HealthCheckJS( null, "no injectable javascript" );

        if ( loadedPageIsLocal() ) {
            hcj.setMessage( "'offline' page does not support bridging function callbacks!" );
            return hcj;
        }

        // checks that the functions exist before attempting to call them
        String script = "var healthCheckResult = 'FAILED'; " +
                        "var healthCheckFunctionExists = false; " +
                        "try { " +
                        "if (typeof window.android === 'undefined') { " +
                        "console.error('**_HealthCheck_**: js bridge functions missing; EXITING! '); " +
                        "return; " +
                        "} " +
                        "var healthCheckFunctionExists = window.app && app.client && app.client.healthCheck; " +
                        "if (!healthCheckFunctionExists) { " +
                        "var appclienthc = (typeof app.client.healthCheck) !== 'undefined'; " +
                        "console.debug('app.client.healthCheck exists? '+appclienthc); " +
                        "console.error('**_HealthCheck_**: app.js functions inaccessible; EXITING!'); " +
                        "return; " +
                        "} " +
                        "healthCheckResult = app.client.healthCheck(); " +
                        "console.info('[PWG] doHealthCheck -- result: '+healthCheckResult); " +
                        "if ('OK' !== healthCheckResult) { " +
                        "window.android.setHealthCheckResult('" + tag + " HealthCheck FAILED'); " +
                        "return;  }  " +
                        "} " +
                        "catch(err) {} ";

        // Readiness comes from the stored state, so it reflects the flags as of the last
        // updateCurrentState call.
        if ( !this.webviewReady() ) {
            PWGWebViewState state = getCurrentState();

            final String stateName = state == null ? "-null-state-" : state.toString();
            // A destroyed view is named as such in the message; otherwise the state name is used.
            final String como = mWebviewDestroyed ? "webview destroyed" : stateName;
            final String MSG = "getHealthCheckJS -- " + como + " ; injection of " + tag + "cancelled!"  ;

            CLogger.log( TAG, Log.ERROR, MSG );
            hcj.setMessage( MSG );
            return hcj;
        }

        // setScript clears the message, which is what lets callers go ahead.
        hcj.setScript( script );

        return hcj;
    }

    private int getId_WebArea() {
        return R.id.wvf_web_area;
    }

    /**
     * Current number of non-destroyed webviews managed by this class.
     *
     * @return non-destroyed webviews managed by this class
     */
    private static int getInstanceCount() {
        // Raised for each construction and lowered for each reset, so an instance that was never
        // cleaned up stays counted.
        return sInstanceCount.get();
    }

    /**
     * Get the fragment part of a URL (from "#" on), without a trailing "?debug" param.
     *
     * @param url the URL of interest
     *
     * @return the fragment part as described; an empty string if the URL has no "#"
     */
    @NonNull
    public static String getUrlFragment( @NonNull String url ) {
        // Example: 'page#home?debug' gives '#home', and 'page' gives ''. Only an exact trailing
        // '?debug' is cut, six characters, so 'page#home?debug=1' is returned whole.
        String result = "";
        int prefixIndex = url.indexOf( "#" );

        if ( -1 == prefixIndex ) {
            return result;
        }

        result = url.substring( prefixIndex );

        // check for debug param
        if ( result.endsWith( "?debug" ) ) {
            result = result.substring( 0, result.length() - 6 );
        }

        return result;
    }

    private PWGWebViewClient getWebClient() {
        return mWebClient;
    }

    /**
     * Checks for flag(s) indicating that the webview's cache should be cleared.
     */
    private void handleBrowserCacheClearRequest() {
        // One-shot request: when the Internal_ClearWebCache flag is set, the cache is cleared and
        // the flag is stored back as false, so the next ready view does not clear it again.
        if ( SettingsManager.getSettingAsBooleanWithConversion( "Internal_ClearWebCache" ) ) {
            clearCache( false);

            // reset so we don't clear on next open
            ClientSettingsManager.setClientSetting( "Internal_ClearWebCache", Boolean.FALSE );
            CLogger.log( TAG, Log.WARN, "handleBrowserCacheClearRequest -- " + "action: cleared web-cache" );
        }
    }

    /**
     * Pass a file chooser result on to the chrome client's file chooser, if any.
     *
     * @param resultCode the result code of the chooser activity
     * @param data the result data of the chooser activity
     */
    private void handleFileChooserResult( int resultCode, @NonNull Intent data ) {
        // Passes the result to the chrome client's FileChooserHandler. Without a client or a
        // handler the result is only logged and dropped, so nothing from here reaches the page's
        // pending chooser callback.
        final PWGWebChromeClient wvcc = getWebChromeClient();

        if ( wvcc != null ) {
            final FileChooserHandler chooser = wvcc.getFileChooser();

            if ( null != chooser ) {
                chooser.onChooserResult( resultCode, data );
                return;
            } else {
                CLogger.log( TAG, Log.ERROR, "processFileChooserResult -- no FileChooser set!" );
            }
        } else {
            CLogger.log( TAG, Log.ERROR, "processFileChooserResult -- no PWGWebChromeClient set!" );
        }
    }

    /**
     * Holds either the health-check script or the reason it cannot be injected. setScript clears
     * the message, so whichever setter ran last decides what callers see.
     */
    private static class HealthCheckJS {

        public HealthCheckJS( String script, String message ) {
            setScript( script );
            setMessage( message );
        }

        public String script;
        public String message;

        public String getMessage() {
            return message;
        }

        public String getScript() {
            return script;
        }

        public void setMessage( String msg ) {
            message = msg;
        }

        public void setScript( String scr ) {
            script = scr;
            message = null;
        }
    }

    /**
     * Checks for the main thread and holds the WebView lock. Creates or finds the view, records
     * the state, then configures the view. A page timer is created and the browser marked OPEN
     * only when configuration succeeds. Returns false for a missing view, a failed configuration
     * or any exception.
     */
    private boolean openBrowser() {
        ThreadPreconditions.checkOnMainThread();
        String m = "openBrowser -- ";
        boolean rv = false;
        synchronized (PWGWebViewFragment.sWebviewLock) {
            try {
                if (OpenClosedState.OPEN == mOpenClosedState) {
                    CLogger.log("PWF.webview", Log.ERROR, m + "*** WARNING: Browser already open!");
                }

                createWebView();
                if (mGWebView == null) {
                    // not a lot to do without a webview ;-)
                    CLogger.log("PWF.webview", Log.ERROR, m + "webview is null. FATAL. Exiting...");
                    return rv;
                }
                // The state is recomputed before configuring, so setupJSBridge's check sees
                // INIT_COMPLETE or later.
                updateCurrentState();
                rv = setupWebviewInternals();

                if( rv ) {
                    CLogger.info("PWF.webview", m + "creating a new PWGPageTimerMgr");
                    mPageTimerMgr = PageTimerManager.getInstance();
                    mPageTimerMgr.createTimer(this);
                }
                if( rv ) {
                    mOpenClosedState = OpenClosedState.OPEN;
                }
                return rv;
            }catch (Exception e) {
                rv = false;
                CLogger.logWithPriority("PWF.webview", Log.ERROR, m + "problem: ", e);
            }
            return rv;
        } // sync block
    }

    protected static String logAutoEnableTag() {
        return AUTOENABLEWEBVIEW_TAG;
    }

    protected static String logAutoRefreshTag() {
        return AUTOENABLEREFRESH_TAG;
    }

    /**
     * Fixed false, which turns off the verbose per-run logs of AutoEnableWebviewTask;
     * logAutoRefreshUpdates plays the same role for the refresh task.
     */
    protected static boolean logAutoEnableUpdates() {
        return false; // <-- set to TRUE for extra debugging of webview enabling/disabling
    }

    protected static boolean logAutoRefreshUpdates() {
        return false; // <-- set to TRUE for extra debugging of webview refreshing/autorefreshing
    }

    /**
     * Log level for lock and unlock messages. Those messages are written only when
     * loggingJSApiChanges returns true, and it returns false.
     */
    private int loggingJSAPISeverity() {
        return Log.WARN;
    }

    private boolean loggingJSApiChanges() {
        return false;
    }

    /**
     * Runs under the sInstanceCount monitor. The count rises even when the UUID is already listed,
     * and that case is logged.
     */
    static private void increment(@NonNull String uuid) {
        String m = ".increment -- ";
        String tag = TAG + m;
        synchronized (sInstanceCount) {
            final int curr = sInstanceCount.incrementAndGet();
            CLogger.log(TAG, Log.VERBOSE, tag + "incremented count to: "+curr);
            if( !sUuids.addIfAbsent(uuid) ){
                CLogger.log(TAG, Log.ERROR, tag + "UUID already added: " + uuid);
            }
            else {
                CLogger.log(TAG, Log.ERROR, tag + "adding UUID: " + uuid + " {not at error}");
            }
        }
    }

    /**
     * The increment and the read happen together under JS_LOCK, so the returned count is the one
     * this call produced.
     */
    private int incrementAndGetLockCount() {
        synchronized (JS_LOCK) {
            return ++mJSAPILockCount;
        }
    }

    /**
     * Shared set-up and reset path: creating is true from the constructor and false from reset
     * during cleanup. Creating assigns a new UUID and raises the count, while destroying lowers it
     * for the existing UUID. Both paths clear view references, clients and lifecycle flags,
     * re-read the app-type flags and the bridge-logging setting, and dismiss any error dialog, all
     * under the WebView lock.
     */
    private void init(final boolean creating){
        final String tag = TAG, m = ".init() -- ";

        synchronized (sWebviewLock) {
            final int currCount = getInstanceCount();
            CLogger.log(tag, Log.ERROR, tag+m+"instance count now: "+currCount+" ; task: "+(creating ? "creating" : "destroying"));
            // Going past the limit only logs; construction continues.
            if( creating
                    && sLimitInstances
                    && getMaxWebViewFragInstanceCount() <= currCount ){
                CLogger.log(tag, Log.WARN, tag+m+"attempting to create too many instances of PWGWebViewFragment!?");
            }
            // modify instance count
            if (creating) {
                mUnique = UUID.randomUUID().toString();
                Objects.requireNonNull(mUnique, tag+m+"'mUnique' is null {#1}");
                increment(mUnique);
            }
            else {
                decrement(mUnique);
            }
            CLogger.log(tag, Log.ERROR, tag+m+"instance count updated: "+getInstanceCount()+" ; latest instance: "+getInstance());

            // cleaning up (if completing previously opened instance)
            mWebViewProgress = null;
            mWebArea = null;
            mGWebView = null;
            mWebViewVersionStr = ""; // 'empty', but not 'null' is our vibe
            mWebViewResumed = false;
            mOnResumeFired = false;
            setWebClient(null);
            setWebChromeClient(null);
            // Turns the unset sentinel into -1, LOAD_DEFAULT. A mode chosen later by a load call
            // is not -1000, so it survives a reset.
            if (mCacheMode == -1000) {
                mCacheMode = -1;
            }
            mInitialCacheModeSet = false;
            mWebViewBkgrdInitStarted = false;
            mWebViewInited = false;
            // Passing creating means the state goes back to UNKNOWN only for a new instance.
            clearWebviewState(creating);
            mSetupComplete = false;
            mAnyContentLoaded = false;

            // client app?
            mIsClientApp = EvleDorApp.isClientApp();

            mIsOffshoreApp = false;
            mIsCurrentApp = false;

            // close off any open dialog
            dismissDialogFragment();
            try{
                mShowBridgeLogs = SettingsManager.getSettingAsBoolean("App_EnableBridgeLogging");
            }
            catch(Exception e){
                CLogger.debugTagged(TAG, "init -- failed to get setting for key: App_EnableBridgeLogging");
            }
        }
    }

    /**
     * Called from onViewCreated. With ready, failed and destroyed all false and inited true,
     * updateCurrentState yields INIT_COMPLETE. actionState therefore calls runSetup, and its
     * thread finds mWebViewInited already true and hands off at once.
     */
    private void initializeWebview() {
        mWebViewBkgrdInitStarted = true;
        mWebViewInited =  true;
        mWebviewDestroyed = false;
        updateCurrentState();
        actionState();
    }

    protected static boolean isClientApp() {
        return mIsClientApp;
    }

    protected static boolean isCurrentApp() {
        return mIsCurrentApp;
    }

    protected static boolean isOffshoreApp() {
        return mIsOffshoreApp;
    }

    /** Builds the task that loads the given url into the given webview. */
    private Runnable loadIt(@NonNull final PWGWebView view, @NonNull final String url){
      // Builds the task that loadThisUrl posts. Each run takes a request number and re-applies
      // mCacheMode. It sets HTML progress to 1, posts a progress update and lets the subclass
      // disable its refresh menu. It then loads the URL with the shared header map, which holds
      // the User-Agent and Accept-Language values. Any exception is logged with the request number
      // and the URL.
      return new Runnable(){
          private static final String RUN_TAG = "WVF-load"; // up to 23 characters
          @Override
          public void run() {
              final int myNum = sRequestNumber.incrementAndGet();
              final String threadName = Thread.currentThread().getName();
              Thread.currentThread().setName(RUN_TAG);
              try{
                  String.format(Locale.US, "%,11d", myNum);

                  // sanity -- webview paused?
                  if( !mWebViewResumed && PAUSE_WEBVIEW ){
                      final String errMsg = "loadIt -- webview is paused. Loading will FAIL for url: " + url;
                      CLogger.log(RUN_TAG, Log.ERROR, errMsg);
                      throw new FragmentSetupException(errMsg);
                  }
                  // re-apply the cache mode before loading
                  setCacheMode(mCacheMode);
                  CLogger.unconditionalInfo(RUN_TAG, getInstance()+ " calling loadUrl: " + url);

                  // setup progress bar
                  updateHTMLProgress(1);
                  updateLoadingProgress();
                  temporarilyDisableRefreshMenu();
                  // mHeaders is static, so every instance sends the header values that the first
                  // instance to set each key put there.
                  view.loadUrl(url, mHeaders);

                  updateCurrentState();
              }
              catch(Exception e){
                  CLogger.logWithPriority(RUN_TAG, Log.ERROR, "{"+myNum+"} problem in loadIt. Failed loading url: "+url, e);
              }
              finally { Thread.currentThread().setName(threadName);  }
          } // run()
      }; // Runnable
    }

    /**
     * On the test site the splash asset gets special handling. Every other page, including the
     * splash page on the live site, goes through loadUsingCache.
     */
    private void loadLocalPage(String page) {
        final String m = "loadLocalPage -- ";
        PWGWebView view = getWebView();
        if(view == null){
            CLogger.warn(TAG, m+"webview is null. Presumably we're cleaning up, and going bye-bye?");
            return;
        }
        boolean pwHost = isLiveSite();
        if(!pwHost && "file:///android_asset/html/splash.html".equals(page)){
            CLogger.info(TAG, m+"special load for page: "+page);
            InputStream is = null;
            try {
                CLogger.info(TAG, m+"attempting to do HOST replacement on local html... good luck ;-)");
                is = view.getContext().getAssets().open(page.substring(22), AssetManager.ACCESS_BUFFER);
                String data = StringUtils.readStreamAsString(is);
                // Replaces a fixed live host with the test server URL throughout the page.
                // replaceAll reads the search text as a regular expression.
                data = data.replaceAll("https://app.forecast.example", Consts.getTestServerUrl());
                final String html = data;
                // Loaded with the asset URL as its base, so relative references in the page
                // resolve against the asset folder. Posted so the load runs on the view's thread.
                view.post(() -> view.loadDataWithBaseURL(page, html, "text/html", "UTF-8", null));
            }
            catch(IOException e){
                CLogger.info(TAG, "ioe; loadLocalPage: " + e);
            }
            catch(Exception e){
                CLogger.info(TAG, "loadLocalPage: " + e);
            }
            finally {
                if(is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        CLogger.info(TAG, "loadLocalPage: " + e);
                    }
                }
            }
        }
        else{
            CLogger.info(TAG, m+"normal load for page: "+page);
            loadUsingCache(view, page);
        }
    }

    private void loadSplashPage() {
        CLogger.info(TAG, "Load splash page");

        loadLocalPage("file:///android_asset/html/splash.html");
    }

    /**
     * Skips a null view, a null URL or a view that is not ready, logging each case. Otherwise
     * posts the task from loadIt to the view with no delay, so it runs on the view's thread after
     * work already queued.
     */
    private void loadThisUrl(@NonNull final PWGWebView view, @NonNull final String url){
        final String m = "loadThisUrl -- ";
        if( view == null ){ // e.g. - webview isn't ready; doesn't exist; etc...
            CLogger.unconditionalInfo(TAG, m+"webview is null (loading impossible); url: "+url);
            return;
        }
        else if( url == null ){
            CLogger.unconditionalInfo(TAG, m+"url is null (loading impossible) ; skipping!");
            return;
        }
        else if( !webviewReady() ){
            CLogger.log(TAG, Log.ERROR, m+"webview not ready! IGNORING!!");
            return;
        }

        synchronized (sLoadLock) {
            // post the page load to the webview's thread
            view.postDelayed(loadIt(view, url), 0L);
        }
    }

    /**
     * For a non-file URL the connection is tested first, and when connected the view switches to
     * mode -1, LOAD_DEFAULT. A file URL keeps the view's current mode. loadIt applies mCacheMode
     * just before loading, so that value is the one in force when the load starts. An exception
     * outside the connection test aborts the load.
     */
    private void loadUsingCache(@NonNull PWGWebView view, @NonNull String url) {
        final String tag = TAG; final String m = tag+".loadUsingCache -- ";

        WebSettings webSettings = view == null ? null : view.getSettings();
        if( webSettings == null ){
            CLogger.unconditionalInfo(tag, m+"webSettings is null!");
            return; // <-- can't do anything without 'webSettings'
        }

        int cacheMode = webSettings.getCacheMode();
        cacheModeName(cacheMode);
        try {
            // if its not a 'local' file, then try to hit server before dipping into cache!
            if (!url.startsWith("file://")) {
                boolean connected = false;
                try {
                    // testForConnection also records the result and passes it to the view when the
                    // view is ready.
                    connected = testForConnection();

                }catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, m + "problem; testing connection: ", e);
                    connected = false;
                }

                // if we have a connection then use the default cache mode
                if (connected) {
                    cacheMode = -1;
                    setCacheMode(-1);
                }
            }
            else {
                CLogger.log(TAG, Log.DEBUG, "loading local file: " + url);
            }
        }catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, m + "problem; NOT loading: ", e);
            return;
        }

        // load site!
        cacheModeName(cacheMode);
        loadThisUrl(view, url);
    }

    private void onUploadPermissionGranted() {
    }

    /**
     * Shows a long snackbar about the denial, first dismissing any earlier permission snackbar.
     * Without an activity nothing is shown.
     */
    private void onUploadPermissionDenied() {
        // let user know we were denied the ability to save to Media Store with a Snackbar
        final AppCompatActivity activity = getParentActivity();
        final Resources resources = activity == null ? null : activity.getResources();

        if (resources != null) {
            final String message = resources.getString(R.string.webview_permissions_response_media_denied);
            dismissPermissionSnackbar();
            mPermissionSnackbar = AppUtils.makeSnackbar(activity, message, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * A null Uri, which the picker returns on cancel, becomes RESULT_CANCELED. The Uri is wrapped
     * as Intent data, so the chooser handler gets the same shape as a chooser result.
     */
    private void handlePickerResult(String m, Uri uri) {
        int resultCode = uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        try {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setData(uri);
            handleFileChooserResult(resultCode, photoPickerIntent);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, m + "Picker problem: ", e);
        }
    }

    /**
     * Only validates its argument and throws IllegalArgumentException for null; no timers are
     * touched.
     */
    private void pauseWVTimers(@NonNull PWGWebView view) {
        final String m = "pauseWVTimers -- ";

        if (view == null) {
            throw new IllegalArgumentException(m+"'webview' cannot be null");
        }
    }

    /**
     * Requires a ready view. Marks it not resumed, so resumeWebView logs its first-call message
     * again on the next resume.
     */
    private void pauseWebView(PWGWebView webView) {
        final String m = "pauseWebView -- ";

        if (webView != null) {
            if (webviewReady()) {
                CLogger.debugTagged(TAG, m + getInstance()+" starting...");
                pauseWVTimers(webView);
                mWebViewResumed = false;
                CLogger.debugTagged(TAG, m + getInstance()+" done");
            }
            else {
                CLogger.log(TAG, Log.ERROR, m + "Trying to pause webview, but its not ready! Skipping...");
            }
        }
        else {
            CLogger.info(TAG, m + "webview is null. Ignoring.");
        }
    }

    /**
     * Does the final file chooser upload callback for the given WebChromeClient instance.
     *
     * @param filePath - the file location, or <code>null</code>
     * @param client - the object whose upload callback will be called with this file
     */
    private static void performFileChooserCallback(String filePath, @NonNull PWGWebChromeClient client) {
        // Builds a one-element result: the file's Uri when the path names a non-empty regular
        // file, otherwise Uri.EMPTY. With a callback present, delivery is posted to the main
        // looper and the method returns. A missing callback outside the offshore app, a null
        // client or an exception falls through to the error log. Throwables that are not
        // Exceptions are logged and rethrown.
        final String m = "performFileChooserCallback -- ";

        try {
            Uri results[] = new Uri[1];
            results[0] = Uri.EMPTY;

            File file = filePath == null ? null : new File(filePath);
            if (file != null && file.isFile() && file.length() > 0) {
                results[0] = Uri.fromFile(file);
            }

            if (client != null) {
                ValueCallback theCallback = client.getFileCallback();
                if (theCallback != null) {
                    Handler innerHandler = new Handler(Looper.getMainLooper());
                    innerHandler.post(new UploadCallback(theCallback, results));
                    return;
                }

                // no failure message for the offshore app
                if (isOffshoreApp()) {
                    return;
                }
            }
            else {
                CLogger.log(TAG, Log.ERROR, m + "chromeClient is null!");
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, m + "problem: ", e);
        }
        catch (Throwable t) {
            CLogger.log(TAG, Log.ERROR, m + "*** didn't do final callback. Uploads now borked!");
            throw t;
        }
        CLogger.log(TAG, Log.ERROR, m + "*** didn't do final callback. Uploads now borked!");
    }

    /**
     * Registers the fallback chooser launcher. A null result Intent is replaced by an empty one,
     * because handleFileChooserResult takes a non-null Intent. registerForActivityResult must be
     * called before the fragment is started; setupFragmentResultCallbacks calls this method.
     */
    private void registerChooser() {
        mChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>(){
            public void handleChooserResult(ActivityResult result) {
                try {
                    int resultCode = result.getResultCode();
                    Intent intent = result.getData();
                    if( intent == null ){
                        intent = new Intent();
                    }
                    if(resultCode == Activity.RESULT_OK){
                        CLogger.debugTagged(TAG, "<ChooserLauncher>.onActivityResult -- returned 'RESULT_OK'");
                    }
                    handleFileChooserResult(resultCode, intent);
                } catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "<ChooserLauncher>.onActivityResult -- Chooser problem: ", ex);
                }
            }

            @Override
            public void onActivityResult(ActivityResult result) {
                handleChooserResult(result);
            }
        });
    }

    /**
     * Registers the photo-picker launcher. Its single Uri, or null on cancel, goes to
     * handlePickerResult with this method's tag as the log prefix.
     */
    private void registerPicker() {
        final String m = TAG + ".registerPicker -- ";
        mPhotoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result -> handlePickerResult(m, result));
    }

    /** Tell the user that uploads are disabled, if the needed permission was denied. */
    private void requestUploadPermissionDialog() {
        // Shows an indefinite snackbar only when the permission check reports PERMS_DENIED; any
        // other result shows nothing.
        final PermissionRequestResult requestResult = MediaPermissions.checkUploadPermissions(true);

        if( PermissionRequestResult.PERMS_DENIED == requestResult ) {
            showSnackbarMessageWithListener("Uploads disabled; required permission not granted",
                    "\n\tTo change, edit AcmeWeather app's \"Files and Media\" permission using the (Android) Settings app.",
                    "Ok", R.color.snackbar_permissionrequestfailed_background_colour);
        }
    }

    /**
     * Only NOT_REQUESTED leads on, to requestUploadPermissionDialog. Denied, unsupported,
     * missing-activity and incompatible results are logged and stop here.
     */
    private void requestUploadPermissions() {
        final String TAG_METHOD = TAG + ".requestUploadPermissions -- ";
        final PermissionRequestResult requestResult = MediaPermissions.checkUploadPermissions(false);

        switch( requestResult ) {
            case PERMS_DENIED:
                CLogger.log(TAG, Log.ERROR, TAG_METHOD + "not requesting dialog; requestResult: " + requestResult);
                return;
            case NOT_SUPPORTED:
            case NO_ACTIVITY:
            case INCOMPATIBLE_CLIENT:
                CLogger.log(TAG, Log.ERROR, TAG_METHOD + "not requesting dialog; requestResult: " + requestResult);
                return;
            case NOT_REQUESTED:
                requestUploadPermissionDialog();
                return;
            default:
                return;
        }
    }

    /** Reset the progress counters and the progress view; the view is updated on the main thread. */
    private void resetLoadingProgress() {
        // HTML progress 1 marks a load as started. The bar is then reset directly on the main
        // thread or through the handler, and skipped when no bar was found or there is no handler.
        resetProgressCounts(true);

        // Read once into a local, so a later clearing of the field does not affect the posted
        // work.
        final AnimateHorizontalProgressBar progressBar = mWebViewProgress;
        if( progressBar == null ) {
            return;
        }

        if( AppUtils.isOnMainThread() ) {
            resetLoadingProgressView(progressBar);
            return;
        }

        final Handler handler = getHandler();
        if( handler == null ) {
            CLogger.log(TAG, Log.WARN, "resetLoadingProgress -- handler was null. Exiting...");
            return;
        }

        handler.post(new Runnable() {
            private static final String RUNNABLE_TAG = "RF-resetLoadingProgress";

            @Override
            public void run() {
                try {
                    resetLoadingProgressView(progressBar);
                }
                catch(Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "resetLoadingProgress -- problem: ", e);
                }
            }
        });
    }

    /**
     * setProgress(0) lets the bar go back down, since updateLoadingProgressView only raises it.
     * The value 1 then shows the bar, because mTotalComplete was just cleared.
     */
    private void resetLoadingProgressView(AnimateHorizontalProgressBar bar) {
        bar.setProgress(0);
        updateLoadingProgressView(1, false);
    }

    /**
     * htmlStarted true gives 1 and false gives 0. Resource progress goes to 0 and the completion
     * flag is cleared, all under PROGRESS_LOCK.
     */
    private void resetProgressCounts(boolean htmlStarted) {
        synchronized (PROGRESS_LOCK) {
            mHTMLProgress = htmlStarted ? 1 : 0;
            mRsrcProgress = 0;
            mTotalComplete = false;
        }
    }

    /** Clear view related references; the webview and clients are expected to already be released. */
    private void resetViews() {
        // Expects closeBrowser to have cleared the view and clients already. Any leftover is
        // logged as an error and cleared anyway. The dialog, snackbar and progress references are
        // dropped without dismissing anything.
        final String TAG_METHOD = TAG + ".resetViews -- ";
        final PWGWebView webView = mGWebView;
        final String NULL_TEXT = "-null-";

        if( webView != null || mWebArea != null ) {
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + "Should already be null; webview: "
                    + (mGWebView == null ? "-null-" : mGWebView.toString()) + " ; webarea: "
                    + (mWebArea == null ? "-null-" : mWebArea.toString()));
            mGWebView = null;
            mWebArea = null;
        }

        if( mWebClient != null || mWebChromeClient != null ) {
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + "Should already be null; webclientInfo: "
                    + (mWebClient == null ? "-null-" : mWebClient.toString()) + " ; webchromeInfo: "
                    + (mWebChromeClient != null ? mWebChromeClient.toString() : NULL_TEXT));
            mWebClient = null;
            mWebChromeClient = null;
        }

        mErrorDialog = null;
        mPermissionSnackbar = null;
        mWebViewProgress = null;
    }

    /**
     * Only validates its argument; throws IllegalArgumentException for null.
     */
    private void resumeWVTimers(@NonNull PWGWebView webview) {
        if( webview == null ) {
            throw new IllegalArgumentException("resumeWVTimers -- 'webview' cannot be null");
        }
    }

    /** Start a thread that waits until the webview is inited and then continues the setup. */
    private void runSetup() {
        // The static lock together with the mSetupThread check allows one setup thread per
        // fragment. The thread polls every 100 ms, ignoring interrupts, until mWebViewInited is
        // true, then posts setup to the UI thread. If the flag never turns true, it keeps polling.
        synchronized (sSetupLock) {
            if (null == mSetupThread) {
                mSetupThread = new Thread() {
                    static final String THRD_TAG = "Web-init";
                    int count = 1;

                    @Override
                    public void run() {

                        while (!mWebViewInited) {
                            try {
                                sleep(100);
                            } catch (InterruptedException ie) { }
                            CLogger.log(THRD_TAG, Log.DEBUG, String.format(Locale.US, "%d. Webview inited? %s", ++count, mWebViewInited));
                        }
                        doSetupWebview("runSetup");

                    } // run -- end
                };

                mSetupThread.start();
            }  // if not already created
        } // sync -- end
    } // runSetup

    /**
     * Save a copy of the default/system user-agent for this WebView. This value gets modified in {@link #updateUserAgent()}
     * to help our web properties identify when user-requested features might be present!
     */
    private void saveDefaultUserAgent() {
        // Saved once per process. The first WebView to get here sets the value, and later views
        // return early.
        WebSettings  settings;
        final String TAG_METHOD = TAG + ".saveDefaultUserAgent -- ";

        if( mDefaultUA != null ) {
            CLogger.log(TAG, Log.DEBUG, TAG_METHOD + "value already set!");
            return;
        }

        if( mGWebView != null ) {
            try {

                settings = mGWebView.getSettings();
                if( settings != null ) {
                    mDefaultUA = settings.getUserAgentString();
                }
            }
            catch(Exception e) {
                // eating exceptions down here!
                CLogger.unconditionalInfoWithThrowable(TAG, TAG_METHOD + "failed to get default UA: ", e );
            }
        }

    }  // saveDefaultUserAgent -- end

    /** Add the Accept-Language header, based on the locale chosen in the settings. */
    private void setAcceptLanguages() {
        // Takes the language code of the app's settings locale, for example 'de', and adds it as
        // Accept-Language. The map is static and the header is added only when absent, so the
        // first value stays for every instance and a later locale change does not replace it.
        final String HDR_NAME = "Accept-Language";

        try {
            final PWFragmentActivityBase parent = getParentActivity();
            Objects.requireNonNull(parent, "setAcceptLanguages -- 'parent' cannot be null");

            final String LANG = SupportedLocale.getSettingsLocale(parent).getLanguage();
            final SupportedLocale sLocale = SupportedLocale.valueFor(LANG);
            final Locale locale = sLocale.getLocale();
            final String hdrValue = locale.getLanguage().replace("_", "-");

            CLogger.debugTagged(TAG, "setAcceptLanguages -- setAcceptLanguages -- setting " + HDR_NAME + " to: " + hdrValue);
            if( mHeaders != null && !mHeaders.containsKey(HDR_NAME) ) {
                mHeaders.put(HDR_NAME, hdrValue);
            }
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "setAcceptLanguages -- failed to set header: " + HDR_NAME, e);
        }
    }

    /**
     * Retrieve BasicAuth credentials when connected to a -dev or -test server; otherwise
     * clear them.
     */
    private void setBasicAuth() {
        // Fetches Basic Auth credentials for a dev or test server and clears them for any other
        // server.
        final boolean isDevTest = Consts.isDevOrTestServer(Consts.getTestServerName());

        if( isDevTest ) {
            BasicAuthManager.getBasicAuthCredentials();
        }

        else {
            BasicAuthManager.clearBasicAuthCredentials();
            CLogger.debugTagged(TAG, "setBasicAuth -- Server is not '-dev...' or '-test...'; cleared BasicAuth credentials");
        }

    } // setBasicAuth -- end

    /**
     * Set the cache mode of the WebView.
     *
     * @param mode new cache mode to be set; -1000 is rejected.
     * @return {@code true} if setting was successful.
     */
    private boolean setCacheMode(int mode) {
        // Rejects the -1000 sentinel. Returns false when there is no view or no settings, so a
        // mode can be applied only once the view exists.
        final String TAG_METHOD = TAG + ".setCacheMode -- ";
        boolean  returnValue=false;
        WebSettings settings;

        if( -1000 == mode ) {
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + "BAD cache mode. Ignoring");
            return returnValue;
        }


        if( mGWebView != null ) {
            settings = mGWebView.getSettings();

            if( settings != null ) {
                settings.setCacheMode(mode);
                returnValue = true;
            }
        }

        CLogger.info(TAG, "setCacheMode(" + mode + ") -- successful? " + returnValue );
        return returnValue;

    }

    private void setCameraAllowed(boolean allowed) {
        mCameraAllowed = allowed;
    }

    private void setCookieManager(PWGCookieMgr pwCookieMgr) {
        mPWGCookieMgr = pwCookieMgr;
    }

    /**
     * Replacing a dialog dismisses the previous one first; passing null just dismisses and clears.
     */
    private void setErrorDialog(BaseDialogFragment dialog) {

        if( mErrorDialog != null ) {
            cleanupErrorDialog();
        }

        mErrorDialog = dialog;
    }

    /**
     * Prepare the image, found at the designated {@code Uri}, for upload from the WebView. The
     * work is done on a background task; the resulting file path (or {@code null}) is always
     * passed back to the web chrome client.
     * @param imageUri a {@code Uri} pointing the image data.
     */
    private void setImageUri(final Uri imageUri) {
        // Queues the image work on SerialTaskQueue. The task resizes the image when PickerHelper
        // asks for it, or saves a copy when it is already fine. In finally it forwards the
        // resulting path, or null, to the chrome client, and performFileChooserCallback turns null
        // into Uri.EMPTY, so the page's callback gets an answer even on failure. If posting fails,
        // only a log line results.
        final Activity activity= getActivity();
        com.evledor.task.DescribedTask  processUpload;

        processUpload= new com.evledor.task.DescribedTask() {
            private static final String RUNNABLE_TAG = "BR-Webview.Upload";

            @Override
            public  String    getWorkerName()  { return "Webview.Upload"; }

            @Override
            protected String  getDefaultTag()      { return RUNNABLE_TAG; }

            @Override
            public void  doWork() {
                String imagePath = null;

                try {
                    // The activity was read when the task was created, so the work uses that
                    // activity even if the fragment detaches in the meantime.
                    PickerHelper.ResizeResult resizeNeeded = PickerHelper.imageNeedsResizing(activity, imageUri);

                    if (PickerHelper.ResizeResult.RESIZE_REQUIRED == resizeNeeded) {
                        imagePath = PickerHelper.resizeAsMediumImage(activity, imageUri, true);

                    } else if (PickerHelper.ResizeResult.GOOD == resizeNeeded) {
                        final File imageFile = PickerHelper.saveImage(activity, imageUri, true);

                        if( imageFile != null ) {
                            imagePath = imageFile.getPath();
                        }
                    }
                }
                catch(Exception e) {
                    CLogger.logWithPriority(getDefaultTag(), Log.ERROR, "setImageUri -- problem: ", e);
                }
                finally {
                    // always reset; safely passed with `null`
                    PWGWebViewFragment.forwardFileChooserCallback(imagePath, PWGWebViewFragment.this.getWebChromeClient());
                }

            }

        }  // DescribedTask -- end

        ;   // statement end

        processUpload.setDescription("Background webview image file upload");

        // A refused post means the background work never runs, so no callback is made for this
        // upload.
        if( SerialTaskQueue.post(processUpload) == false) {
            CLogger.log(TAG, Log.ERROR, "setImageUri -- did not post processUpload request");
        }

    }  // setImageUri -- end

    /**
     * Set the initial cache mode to {@code WebSettings.LOAD_DEFAULT}, once only.
     * @param debugMode indicates if the app is running in debug mode.
     * @see #setupWebviewInternals()
     */
    private void setInitialCacheMode(boolean debugMode) {
        // Applies LOAD_DEFAULT once. The flag records whether setCacheMode succeeded, so a failed
        // attempt is tried again on the next call.
        if( !mInitialCacheModeSet && (mGWebView != null) ) {
            mInitialCacheModeSet = setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }  // setInitialCacheMode -- end

    private void setJSImageUploadCallbackName(String callbackName) {
        mLastCallbackName = callbackName;
    }

    /** Make the webview focusable and route its key events to this fragment. */
    private void setKeyListener() {
        // Makes the view focusable in touch mode and gives it focus so key events reach onKey.
        // onKey only logs the back key and returns false for every key.
        if( mGWebView != null ) {
            try {
                mGWebView.setFocusable(true);
                mGWebView.setFocusableInTouchMode(true);
                mGWebView.requestFocus();
                mGWebView.setOnKeyListener(this);
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "setKeyListener -- problem with setting up key listener", e);
            }
        }
    }

    private void setLayerType() {
        if( mGWebView == null ) {
            CLogger.log(TAG, Log.ERROR, "webview is null. Exiting!");
            return;
        }

        // Hardware layer for the WebView's rendering.
        mGWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /** Record the connection state and, shortly after, pass the current availability to the webview. */
    private void setNetworkAvailable(boolean connected) {
        // Acts only once the view is ready: stores the result and, 10 ms later, passes it to the
        // view's setNetworkAvailable, which updates the page's navigator.onLine.
        if( mWebviewReady ) {
            mWebViewConnected = connected;

            final Handler handler = getHandler();
            if( handler != null ) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads back the stored value when the task runs, so if several updates
                        // are queued, the latest stored result wins.
                        final boolean networkAvailable = PWGWebViewFragment.this.isNetworkAvailable();

                        if( mGWebView != null ) {
                            mGWebView.setNetworkAvailable(networkAvailable);
                            CLogger.log(TAG, Log.INFO, "setNetworkAvailable -- isConnected now: " + networkAvailable);
                        }
                    }
                }, 10L);
            }
        }
    }

    private void setRequestedUrl(String url) {
        mURLRequested = url;
    }

    private void setupGPS(@NonNull WebSettings settings) {
        CLogger.debugTagged(TAG, "setupGPS -- starting...");
        // Lets pages request location. The chrome client holds the prompt, and
        // approveWebviewGPSPermission and denyWebviewGPSPermission answer it.
        settings.setGeolocationEnabled(true);
        CLogger.debugTagged(TAG, "setupGPS -- done");
    }

    /** Add the javascript bridge to the webview; only possible once init is complete. */
    private boolean setupJSBridge() {
        // Refuses to run before INIT_COMPLETE, judged by comparing state codes.
        // addJavascriptInterface exposes the bridge's @JavascriptInterface methods to the page as
        // a window property named after the bridge. A missing bridge or empty name adds nothing
        // and returns false.
        if( getCurrentState().code < PWGWebViewState.INIT_COMPLETE.code ) {
            CLogger.log(TAG, Log.ERROR, "setupJSBridge -- called before we can set this! Exiting...");
            return false;
        }

        try {
            final JSFragmentBridge jsBridge = getJSBridge();
            final String jsBridgeName = getJSBridgeName();

            if( jsBridge != null && jsBridgeName != null && jsBridgeName.length() > 0 ) {
                mGWebView.addJavascriptInterface(jsBridge, jsBridgeName);
                CLogger.debugTagged(TAG, "setupJSBridge -- javascript bridge added");
                return true;
            }

            CLogger.log(TAG, Log.WARN, "setupJSBridge -- no bridge/bridgeName provided! NOT added!");
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "setupJSBridge -- problem: ", e);
        }

        return false;
    }

    /*
      Set up a WebView and call methods that set up its' operation.
      <p>
      NOTE: Should be called AFTER the inflated view is resumed!!!
      @see #onResume
     */
    private void setupWebview() {
        // Checks for the main thread; normally run through doSetupWebview. Skips when already
        // ready, and stops when the fragment or activity is finishing or the activity is gone.
        // Otherwise it opens the browser: on success it shows the view and loads the page, on
        // failure it reports WEBVIEW_INIT_FAILED through processWebError.
        boolean  setupProblem = false;

        ThreadPreconditions.checkOnMainThread();

        try {
            // Reason text for the log; only a missing activity changes it from 'finishing'.
            String   memProblem = "finishing";

            if( mWebviewReady ) {
                CLogger.unconditionalInfo(TAG, "setupWebview -- WARNING: mWebviewReady is true! Exiting...");
                return;
            }

            if( fragmentIsFinishing() ) {
                CLogger.info(TAG, "setupWebview -- STOPPED: fragmentIsFinishing!");
                setupProblem = true;
            }

            final Activity  parent = getParentActivity();
            if( parent == null ) {
                CLogger.info(TAG, "setupWebview -- STOPPED: activity is null!");
                setupProblem = true;
                memProblem = "null activity";
            } else if( parent.isFinishing() ) {
                CLogger.info(TAG, "setupWebview -- STOPPED: activity is finishing!");
                setupProblem = true;
            }

            if( setupProblem ) {
                CLogger.log(TAG, Log.WARN, "setupWebview -- stopping setup; reason: " + memProblem);
                return;
            }  // if problem-at-startup

            // The ready flag and the recomputed state must be in place first: resumeWebView and
            // doLoadUrl both check readiness and would skip otherwise.
            mWebviewReady = openBrowser();
            updateCurrentState();

            resumeWebView(mGWebView);

            CLogger.debugTagged(TAG, "setupWebview -- settings dump: ");

            CLogger.debugTagged(TAG, " . mWebViewInited: " + mWebViewInited);
            CLogger.debugTagged(TAG, " . mWebviewReady: " + mWebviewReady);
            CLogger.debugTagged(TAG, " . mWebViewResumed: " + mWebViewResumed);

            if (mWebviewReady ) {
                showHideWV(mGWebView, /* show = */ true);
                doLoadUrl();
            }  // webview ready
            else {
                CLogger.log(TAG, Log.ERROR, "setupWebview -- setup failure!");
                processWebError(WebViewErrorReason.WEBVIEW_INIT_FAILED);
            }
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Problem in setupWebview", e);
            updateCurrentState();
        }

    }  // setupWebview -- end

    @SuppressLint("SetJavaScriptEnabled")
    private boolean setupWebviewInternals() {
        // Configures the new view in a fixed order. A null view, an un-inited view, null settings,
        // a User-Agent failure, or an exception from addInterfaces or Basic Auth returns false.
        // Failures in the other steps are logged and setup continues. JavaScript is enabled last,
        // and the result of restoring cookies becomes the return value.
        final String TAG_METHOD = "setupWebviewInternals -- ";

        if( mGWebView == null ) {
            CLogger.error(TAG, TAG_METHOD + "webview is null! Exiting...");   // does NOT throw npe
            return false;
        }

        if( mWebViewInited == false ) {
            final String  MSG = "webview not 'inited'";
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + MSG + ". Exiting!");
            return false;
        }

        WebSettings  settings;

        try {
            // Builds the suffix appended to the User-Agent: package 'p' and version '9' give ';
            // webview=p; webviewVersion=9'. If either setting is empty, the suffix stays the empty
            // string set by init.
            mWebViewVersion = mGWebView.getWebviewVersion();
            final String WV_PACKAGE = SettingsManager.getSettingAsStringWithConversion("Internal_WebViewPackage");
            final String WV_VERSION = SettingsManager.getSettingAsStringWithConversion("Internal_WebViewVersion");

            if( TextUtils.isEmpty(WV_PACKAGE) == false && TextUtils.isEmpty(WV_VERSION) == false ) {
                final String WEBVIEW = "; webview=";
                final String WEBVIEW_VERSION = "; webviewVersion=";

                mWebViewVersionStr = (WEBVIEW + WV_PACKAGE + WEBVIEW_VERSION + WV_VERSION + "");
            }
        }
        catch(Exception e) {
            CLogger.errorWithThrowable(TAG, TAG_METHOD + "failed to get webview version info", e );
            // the webview version is not needed to proceed.
        }

        try {
            setLayerType();
        }
        catch(Exception e) {
            CLogger.errorWithThrowable(TAG, TAG_METHOD + "failed to set layer type", e );
        }

        settings = mGWebView.getSettings();
        if( settings == null ) {
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + "settings are null! Exiting...");
            return false;
        }

        try {
            setupZoom(settings);
            disableAutoComplete(settings);
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem with zoom settings", e);
        }

        boolean  settingsProblem = false;

        try {
            // updateUserAgent signals failure by returning false or by throwing; either stops
            // setup.
            settingsProblem = ( !updateUserAgent() );

            setAcceptLanguages();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "FATAL problem with User-Agent << NOT setting up necessary web interfaces.", e);
            return false;
        }

        if( settingsProblem ) {
            // let callers deal with failed startup!
            return false;
        }

        // Add AFTER doing the user agent updates.
        try {
            // addInterfaces handles its own step failures by showing a dialog, so this catch only
            // sees other exceptions.
            addInterfaces();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem adding interfaces", e);
            return false;
        }

        try {
            setupGPS(settings);
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem setting up GPS", e);
        }

        try {
            setBasicAuth();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem setting BasicAuth", e);
            return false;
        }

        // Records the current connection state. mWebviewReady is still false at this point, so
        // setNetworkAvailable stores nothing and the view is not told.
        testForConnection();

        try {
            final boolean   DEBUG_MODE = enableWebviewDebugging();

            enableDisableCache(settings);
            setupFileAccess(settings);
            setInitialCacheMode(DEBUG_MODE);
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem with setting up debugging settings, enabling cache or file access", e);
        }

        setKeyListener();

        settings.setJavaScriptEnabled(true);
        // Stored cookies are restored last. A failed restore fails the whole setup, and
        // openBrowser then leaves the browser CLOSED.
        return( setupCookies() );

    }

    /**
     * Pinch zoom without on-screen buttons, text at 100 percent, and a wide viewport with overview
     * mode so pages fit the screen width.
     */
    private void setupZoom(@NonNull WebSettings settings) {
        CLogger.debugTagged(TAG, "setupZoom -- starting...");
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        CLogger.debugTagged(TAG, "setupZoom -- done");
    }

    /**
     * Public static route to handlePickerResult for callers outside this class.
     */
    public static void accessPickerResult(PWGWebViewFragment fragment, String key, Uri uri) {
        fragment.handlePickerResult(key, uri);
    }

    /**
     * Package-level accessors that let other classes in this package read private fields of a
     * given fragment.
     */
    static int accessCacheMode(PWGWebViewFragment fragment) {
        return fragment.mCacheMode;
    }

    static PWGWebView accessWebView(PWGWebViewFragment fragment) {
        return fragment.mGWebView;
    }

    static boolean accessShowBridgeLogs(PWGWebViewFragment fragment) {
        return fragment.mShowBridgeLogs;
    }

    static ViewGroup accessWebArea(PWGWebViewFragment fragment) {
        return fragment.mWebArea;
    }

    static boolean accessWebViewInited(PWGWebViewFragment fragment) {
        return fragment.mWebViewInited;
    }

    static boolean accessWebViewResumed(PWGWebViewFragment fragment) {
        return fragment.mWebViewResumed;
    }

    /**
     * Creates a PWGWebResourceClient bound to this fragment and stores it; an existing client is
     * replaced after a log line.
     */
    protected void createWebClient() {
        if (mWebClient != null) {
            CLogger.log(TAG, Log.ERROR, "createWebClient -- already allocated; creating another!?");
        }

        PWGWebViewClient webClient = new PWGWebResourceClient(this);
        setWebClient(webClient);
    }

    protected void createWebChromeClient() {
        if (mWebChromeClient != null) {
            CLogger.log(TAG, Log.ERROR, "createWebChromeClient -- already allocated; creating another!?");
        }

        PWGWebChromeClient webChromeClient = new PWGWebChromeClient(this);
        setWebChromeClient(webChromeClient);
	}

	/**
	 * trashEverything is only logged. Needs a ready view; otherwise a FragmentStateException is
	 * thrown, caught and logged. Loading is stopped first, through an overload that checks for the
	 * main thread, then the cache, including disk files, and the form data are cleared. The
	 * WebView cache is shared by the app's WebViews. All of this runs under the WebView lock.
	 */
	public void clearCache(boolean trashEverything) {

		CLogger.info(TAG, "clearCache -- trashEverything=" + trashEverything + " << - starting..."); 

		EvleDorApp.getAppContext();
        synchronized (sWebviewLock) {

            try {
                WebView oWV = getWebView();
                if (oWV == null) {
                    throw new FragmentStateException("webview is null; Failed to clear webview's cache");
                }
                stopBrowser();

                oWV.clearCache(true);
                oWV.clearFormData();
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "clearCache -- " + "problem: ", e);
            }
        }
	    CLogger.info(TAG, "clearCache -- " + "done");
	}

    /**
     * Does nothing without a cookie manager; removal failures are logged.
     */
    protected void clearCookies() {
        PWGCookieMgr cookieManager = getCookieManager();
        if (null == cookieManager) {
            return;
        }
        try {
            cookieManager.removeAllCookies();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "clearCookies -- " + "problem clearing cookies", e);
        }
        CLogger.log(TAG, Log.VERBOSE, "clearCookies -- " + "done");
    }

	/**
	 * Shows an OK dialog that reports back with Consts.ORC_OK_DIALOG. It is not stored in
	 * mErrorDialog, so dismissDialogFragment does not close it.
	 */
	public void createErrorAlert(@NonNull String sTitle, @NonNull String sMessage) {
        BaseDialogFragment oDiag = (OkDialog) OkDialog.makeOkDialog(sTitle, sMessage);
        oDiag.setTargetCallback(this, Consts.ORC_OK_DIALOG);
        oDiag.show(getSupportFragmentManager(), "error-dialog");
	}

	/**
	 * Builds the no-connection dialog text from resources, falling back to built-in defaults. With
	 * no activity, resources stays null and the second lookup throws, so the default text is used.
	 */
	protected void createFlightModeAlert() {

		Context context = getParentActivity();

		Resources resources = null;
		if (null != context) {
			resources = context.getResources();
		}

		String title    = "Cannot connect to EvleDor. ";
		if (null != resources) {
			try {
				title = resources.getString(R.string.dialog_noconnection_title);
			} catch (Exception e) {
				// keep the default title
			}
		}

		String line1    = "Please ensure 'Flight mode' is off.";
		line1    = line1 + "\n\n";
		String line2    = "There may be a small delay between re-enabling networking and it actually becoming usable.";
		try {
			line1 = resources.getString(R.string.dialog_noconnection_flightmode);
			line2 = resources.getString(R.string.dialog_noconnection_delay);
		} catch (Exception e1) {
			// keep the default text
		}
		String message = line1 + line2;

		try {
			BaseDialogFragment oDiag = (OkDialog) OkDialog.makeOkDialog(title, message);
			if (null != oDiag) {
                oDiag.setTargetCallback(this, Consts.ORC_OK_DIALOG);
                oDiag.show(getSupportFragmentManager(), "airplane-mode");
			}
		} catch (Exception e2) {
			CLogger.logWithPriority(TAG, Log.ERROR, "createFlightModeAlert -- problem showing offline dialog: ", e2);
		}
	}

	/**
	 * Gates the logging of injected scripts; it is the bridge-logging setting read in init.
	 */
	protected boolean displayInjectionSummary () {
		return mShowBridgeLogs;
	}

	/**
	 * Throws unless a subclass overrides it.
	 */
	protected void actionJavascriptValueChange(String functionName, String message) {
		String all = getClassname() + ".actionJavascriptValueChange(" + functionName + "," + message + ") -- must be overriden in subclass!";
		throw new FragmentSetupException(all);
	}

	/**
	 * Default handling for bridge calls that a subclass does not override: logs the call and
	 * unlocks the page's JS API at once. Example: nativeMethod raises the lock count to 1 and this
	 * unlock brings it back to 0, so the task's finally block finds nothing left to unlock.
	 */
	protected void actionJavascriptCallback(@NonNull String callbackSpec, @NonNull JSONArray arguments) {
		// any fragment using this should override it
		String msg = "*** " + getClassname() + ".actionJavascriptCallback(" + callbackSpec + ") -- no native implementation!";
		CLogger.unconditionalInfo(TAG, msg);
		inject_unblockJSApi(msg, RequestSource.BRIDGE);
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public void cleanupFragment() {

		// Starts asynchronous cleanup without calling super here. super.cleanupFragment runs later
		// from cleanupComplete, after the view is closed, and the missing-super warning is
		// suppressed for that reason.
		final String METHOD = "cleanupFragment";

        CLogger.unconditionalInfo("f!!", getInstance() + TAG + "." + METHOD + " - starting ...");

        // prevent double-invocation and proper sequencing
        if ( mCleanupInProgress || mCleanupComplete ) {
            CLogger.unconditionalInfo("f!!", getInstance() + TAG + "." + METHOD + " - already called. Exiting!");
            return;
        }

		mCleanupInProgress = true;

        doCleanupWebview(METHOD);

        cleanupErrorDialog();

		CLogger.info("f!!",  TAG + "." + METHOD + " - done! BUT `super` yet to be called...");		

	}

	/**
	 * Loads about:blank, makes the view visible and stops the loading indicator. With no ready
	 * view, only the indicator is stopped.
	 */
	private void showAboutBlank() {
		PWGWebView webView = getWebView();
		if (null != webView) {
            webView.loadUrl("about:blank");
            webView.setVisibility(View.VISIBLE); // just in case...
		} else {
			CLogger.log(TAG, Log.WARN, "showAboutBlank -- webview was null! Ignoring");
		}
		showHideLoadingIndicator(false); // ensure spinner is not spinning...
	}

	private boolean webViewStateStable() {
		return getCurrentState().isStableState();
	}

	/**
	 * Pauses or resumes the view's processing with onPause and onResume, then hides or shows it.
	 * The two steps have separate try blocks, so visibility still changes if the pause call fails.
	 * A null view is logged only when it was not destroyed.
	 */
	private void showHideWV(@NonNull PWGWebView oWV, boolean show) {
		synchronized (sWebviewLock) {
			if (null != oWV) {
				try {
					if (show) {
						oWV.onResume();
					} else {
						oWV.onPause();
					}
				} catch (Exception e) {
					CLogger.logWithPriority(TAG, Log.ERROR, "showHideWV -- failed to call onPause/onResume", e);
				}
				try {
					if (show) {
						oWV.setVisibility(View.VISIBLE);

						CLogger.log(TAG, Log.WARN, "showHideWV -- *** Webview VISIBLE ***");
					} else {
						oWV.setVisibility(View.GONE);
						CLogger.log(TAG, Log.WARN, "showHideWV -- *** Webview HIDDEN ***");
					}
				} catch (Exception ex) {
					CLogger.logWithPriority(TAG, Log.ERROR, "showHideWV -- failed to change webview visibility: ", ex);
				}
			} else {
				if (!mWebviewDestroyed) {
					CLogger.log(TAG, Log.WARN, "showHideWV -- webview is null, but hasn't been destroyed. Ignoring.");
				}
			}

		}

	}

	/**
	 * Stops any load in progress, under the WebView lock; a null view is only logged.
	 */
	private void stopBrowser(PWGWebView oGWV) {

		synchronized (sWebviewLock) {

			try {
				if (null != oGWV) {
					oGWV.stopLoading();
					CLogger.debugTagged("PWF.webview", "stopBrowser -- " + "loading stopped. Done.");
				} else {
					CLogger.log("PWF.webview", Log.WARN, "stopBrowser -- " + "stopBrowser -- webview was null! Is this expected?");
				}
			} catch (Exception e) {
				CLogger.logWithPriority("PWF.webview", Log.ERROR, "stopBrowser -- " + "problem: ", e);
			}

		}

	}

	/**
	 * Returns the same text for every caller: the deferred done() call assembled in the static
	 * initializer. The 200 only sets the buffer's starting size.
	 */
	private String unlockBridge(@NonNull String forWhat) {
		int len = 200;
		StringBuilder oWrk = new StringBuilder(len);
		oWrk.append(mUnlockJSApiPrefix);
		oWrk.append(mUnlockJSApiSuffix);
		return oWrk.toString();
	}

    /**
     * Only BRIDGE requests decrement the lock count and get the done() script. Any other source
     * gets an empty string, so the wrapper that inject_unblockJSApi injects does nothing. Null
     * arguments are logged but not rejected.
     */
    private String unlockJSApi(@NonNull String forWhat, @NonNull RequestSource source)
    {
		if (null == forWhat || null == source) {
			CLogger.log(TAG, Log.ERROR, "unlockJSApi -- problem with args, one or more are null!");
		}

		if (RequestSource.BRIDGE == source) {
			String js = unlockBridge(forWhat);
			int decr = decrementAndGetLockCount();
			if (loggingJSApiChanges()) {
				CLogger.log("JS.Api", loggingJSAPISeverity(), "unlockJSApi -- UNLOCKING for '" + forWhat + "' ; api count now: " + decr);
			}
			return js;
		}

		CLogger.log(TAG, Log.VERBOSE, "unlockJSApi -- NOT calling done(); forWhat: " + forWhat + " ; source: " + source);
		return "";
	}

    /**
     * Applies the visibility change directly on the main thread and posts it otherwise; the
     * spinner state is recorded when the change runs. Returns quietly when there is no spinner,
     * and logs when off the main thread without a handler.
     */
    private void updateCircularSpinner(final int visibility) {
        final String prefix = TAG + ".updateCircularSpinner -- ";
        final boolean onMainThread = AppUtils.isOnMainThread();
        final Handler oHandler;
        if (onMainThread) {
            oHandler = null;
        } else {
            oHandler = getHandler();
        }
        final View spinner = getCircularSpinner();
        if (null == spinner) {
            return;
        }
        if (!onMainThread && null == oHandler) {
            try {
                throw new IllegalStateException(prefix + "handler is null, and NOT on GUI thread!");
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, prefix + "sanity checks FAILED: ", e);
                updateCurrentState();
                return;
            }
        }
        Runnable spinnerUpdate = new Runnable() {

            private static final String RUNNABLE_TAG = "R-showHideCircularSpinner";

            @Override
            public void run() {
                try {
                    boolean visible = (View.VISIBLE == visibility);
                    spinner.setVisibility(visibility);
                    mCircularSpinnerState = visible ? CircularSpinnerState.TRUE : CircularSpinnerState.FALSE;
                    PWGWebViewFragment.this.updateCurrentState();
                } catch (Exception e) {
                    CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "run -- problem: ", e);
                }
            }
        };
        synchronized (sWebviewLock) {
            if (null != oHandler) {
                oHandler.post(spinnerUpdate);
            } else {
                spinnerUpdate.run();
            }
        }
    }

    /**
     * Example at 100: show follows mTotalComplete. If loading was not complete, the bar goes to
     * 100 and stays visible, is marked complete and is hidden after 500 ms. Called again at 100,
     * both flags are false and the bar is hidden at once. The bar only moves up: at 60, a value of
     * 30 leaves it at 60.
     */
    private void updateLoadingProgressView(int iProgressPercent, boolean show) {
		AnimateHorizontalProgressBar progressBar = mWebViewProgress;

		if (null != progressBar) {
			boolean showProgress = ((0 < iProgressPercent) && !mTotalComplete);
			int pctComplete = progressBar.getProgress();
			if (100 <= iProgressPercent) {
				synchronized (PROGRESS_LOCK) {
                    show = !mTotalComplete;
                }
			}
			
			if ( (pctComplete < iProgressPercent) ) {
				progressBar.setProgress(iProgressPercent);
			}

			showHideLoadingProgress(showProgress);

			if (show) {
				synchronized (PROGRESS_LOCK) {
                    mTotalComplete = true;
                }
				if (showProgress) {
					Handler oHandler = getHandler();
					if (null == oHandler) {
						CLogger.log(TAG, Log.WARN, "updateLoadingProgressView -- handler was null. Exiting...");
						return;
					}
					oHandler.postDelayed(new Runnable() {

						private static final String RUNNABLE_TAG = "RF-hideLoadingProgress";
						
						@Override
						public void run() {
							showHideLoadingProgress(false);
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * mURLRequested is static, so clearing it affects every instance.
	 */
	public void clearRequestedUrl() {
		mURLRequested = null;
	}

	/**
	 * INVISIBLE rather than GONE, so the hidden bar keeps its space in the layout.
	 */
	private void showHideLoadingProgress(final boolean show) {
		View progressBar = mWebViewProgress;
		if (null == progressBar) {
			return;
		}
		progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

    /**
     * Schedules the refresh-menu task once across all instances. The base refreshMenuVisible
     * returns true, so in the base class this returns immediately. A delay of 0 or less means 3 s:
     * 0 gives 3000 ms and 5 gives 5000 ms. postAtTime uses uptime plus the delay, with the tag
     * token that cancelAutoEnableRefresh uses to remove it.
     */
    public void autoEnableRefresh(int delayInSec) {

        final String tag = TAG + ".autoEnableRefresh -- ";

        if (refreshMenuVisible() || isRemoving()) {
            return;
        }

        Handler oHandler = getHandler();

        if (null != oHandler) {
            synchronized (mAutoRefreshLock) {
                if (mAutoEnableRefreshRunnable == null) {
                    mAutoEnableRefreshRunnable = new AutoEnableRefreshTask(this);
                    long now = SystemClock.uptimeMillis();
                    long delayMs;
                    if (0 < delayInSec) {
                        delayMs = delayInSec * 1000L;
                    } else {
                        delayMs = 3000L;
                    }
                    final long when = now + delayMs;
                    oHandler.postAtTime(mAutoEnableRefreshRunnable, "enablerefresh_tag", when);

                    CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "runnable posted {fires in " + (int) (delayMs / 1000L) + " seconds}");
                } else {
                    CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "runnable already exists. skipping");
                }
            }
        } else {
            CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "handler null. Exiting.");
        }
    }

    /**
     * Marks the pending task done and removes it by the tag token it was posted with. Clearing the
     * field lets a new timer be scheduled.
     */
    public void cancelAutoEnableRefresh() {

        String tag = TAG + ".cancelAutoEnableRefresh -- ";

        if (null == mAutoEnableRefreshRunnable) {
            CLogger.log(logAutoRefreshTag(), Log.ERROR, tag + "no runnable to stop");
            return;
        }

        Handler oHandler = getHandler();
        if (null == oHandler) {
            CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "handler null. Exiting.");
            return;
        }
        synchronized (mAutoRefreshLock) {
            mAutoEnableRefreshRunnable.markDone();
            oHandler.removeCallbacks(mAutoEnableRefreshRunnable, "enablerefresh_tag");
            CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "runnable removed");
            mAutoEnableRefreshRunnable = null;
        }
    }

    /**
     * After each finished page, schedules a task that shows the webview 61 s (61,000 ms) later
     * unless it is cancelled. A new task is posted only while the static field is null, and
     * cancelAutoEnableWebview clears it.
     */
    public void autoEnableWebview() {

        final String tag = TAG + ".autoEnableWebview -- ";

        if (isRemoving()) {
            return;
        }

        Handler oHandler = getHandler();

        if (null != oHandler) {
            synchronized (mAutoEnableLock) {
                if (mAutoEnableWebviewRunnable == null) {
                    mAutoEnableWebviewRunnable = new AutoEnableWebviewTask(this);
                    long delayInSec = 61;
                    long delayMs = 1000 * delayInSec;
                    final long when = SystemClock.uptimeMillis() + delayMs;
                    oHandler.postAtTime(mAutoEnableWebviewRunnable, "enablewebview_tag", when);

                    CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "runnable posted {fires in " + (int) delayInSec + " seconds}");
                }
            }
        } else {
            CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "handler null. Exiting.");
        }
    }

    public void cancelAutoEnableWebview() {

        String tag = TAG + ".cancelAutoEnableWebview -- ";

        if (null == mAutoEnableWebviewRunnable) {
            CLogger.log(logAutoEnableTag(), Log.ERROR, tag + "no runnable to stop");
            return;
        }

        Handler oHandler = getHandler();
        if (null == oHandler) {
            CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "handler null. Exiting.");
            return;
        }
        synchronized (mAutoEnableLock) {
            mAutoEnableWebviewRunnable.markDone();
            oHandler.removeCallbacks(mAutoEnableWebviewRunnable, "enablewebview_tag");
            CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "runnable removed");
            mAutoEnableWebviewRunnable = null;
        }
    }

    /**
     * FEATURE_CAMERA stands for a back-facing camera, so a device with only a front camera returns
     * false.
     */
    public boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    public boolean cameraAllowed() {
        return mCameraAllowed;
    }

    /**
     * Any value other than VISIBLE, such as INVISIBLE or GONE, hides the web area.
     */
    protected void changeWebViewVisibility(int newVisibility) {
        boolean show = (View.VISIBLE == newVisibility);
        showHideWebview(show);
    }

    /**
     * Answers a pending geolocation request through the chrome client; without a client nothing
     * happens.
     */
    public void approveWebviewGPSPermission(){

        PWGWebChromeClient webChromeClient = getWebChromeClient();
        if (null == webChromeClient) {
            return;
        }

        webChromeClient.grantGeolocation();

    }

    /**
     * Same path as approveWebviewGPSPermission, but denies the pending request.
     */
    public void denyWebviewGPSPermission(){

        PWGWebChromeClient webChromeClient = getWebChromeClient();
        if (null == webChromeClient) {
            return;
        }

        webChromeClient.denyGeolocation();
    }

    /**
     * Dismisses and drops the permission snackbar, if there is one.
     */
    public void dismissPermissionSnackbar() {
        if (mPermissionSnackbar != null) {
            mPermissionSnackbar.dismiss();
            mPermissionSnackbar = null;
        }
    }

    /**
     * Off the main thread this only logs and carries on. The dialog is dismissed only when it is
     * shown and this fragment is still added; the reference is cleared in every case.
     */
    public void dismissDialogFragment() {
        if (mErrorDialog == null) {
            return;
        }
        if (!AppUtils.isOnMainThread()) {
            CLogger.log(TAG, Log.ERROR, "dismissDialogFragment -- " + "yikes, not on main thread!");
        }

        if (mErrorDialog.isShown()) {
            if(isAdded()) {
                mErrorDialog.dismiss();
            }
        }

        mErrorDialog = null;
    }

    /**
     * Empty in the base class. showSnackbarMessage calls it, so its messages appear only when a
     * subclass implements it.
     */
    protected void displaySnackbar (String message, @NonNull String resortText) {}

    //-----------------------------------------------------------------------------

    @NonNull
    protected JSFragmentBridge getJSBridge() {
        // Returns a new bridge on each call; setupJSBridge asks for one per setup.
        return new AndroidFragmentBridge();
    }

    //-----------------------------------------------------------------------------

    @NonNull
    protected String getJSBridgeName() {
        // The injected scripts call window.android, so a different name here leaves those calls
        // with nothing to reach.
        return "android";
    }

    /**
     * Limit that init checks only while sLimitInstances is true.
     */
    public int getMaxWebViewFragInstanceCount() {
        return 1;
    }

    protected AppCompatActivity getAppCompatActivity() {
        return getParentActivity();
    }

    /**
     * Null in the base class, which makes upgradeAccount log and stop.
     */
    public ActivityResultLauncher<Intent> getBillingLauncher() {
        return null;
    }

    /**
     * Stores the activity's intent extras, if any, in mExtras.
     */
    protected boolean getBundleParams() {
        // Always returns true. A missing activity or intent is treated like having no extras and
        // leaves mExtras unchanged.
        Bundle extras;
        try {
            Activity activity = getActivity();
            Objects.requireNonNull(activity, "activity was null");
            Intent intent = activity.getIntent();
            extras = intent != null ? intent.getExtras() : null;
        } catch (Exception e) {
            extras = null;
        }

        if (extras == null) {
            CLogger.info(TAG, "getBundleParams -- no extras");
            return true;
        } else {
            mExtras = extras;
            return true;
        }
    }

    public String getCurrPage() {
        return mPageURL;
    }

    public ValueCallback<Uri[]> getFileChooserCallback() {
        return mFileChooserCallback;
    }

    public int getHTMLProgress() {
        synchronized (PROGRESS_LOCK) {
            return mHTMLProgress;
        }
    }

    protected int getId_WebView() {
        return R.id.wvf_webview;
    }

    protected int getId_circularSpinner() {
        return R.id.wvf_loading_spinner;
    }

    @Override
    protected int getId_layout() {
        // The layout is chosen by the orientation at the time it is requested.
        return isLandscape() ? R.layout.webview_fragment_landscape : R.layout.webview_fragment;
    }

    protected int getId_loadingProgress() {
        return R.id.wvf_loading_progress;
    }

    /**
     * Tag 'i#' plus the instance UUID, used as a prefix in log lines and handed to the WebView.
     */
    @NonNull
    public String getInstance() {
        final String logPrefix = TAG + ".getInstance -- ";
        try {
            return "i#" + mUnique;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem: ", e);
            return "-null-instance-";
        }
    }

    public String getJSImageUploadCallbackName() {
        return mLastCallbackName;
    }

    protected Snackbar getPermissionSnackbar() {
        return mPermissionSnackbar;
    }

    public PWGWebView getRawWebView() {
        return mGWebView;
    }

    public String getRequestUrl() {
        return mURLRequested;
    }

    protected PWGWebChromeClient getWebChromeClient() {
        return mWebChromeClient;
    }

    // --------------------------------------------------------------------------
    // web control

    public PWGWebView getWebView() {
        // Returns the view only when it is inited and ready; otherwise null plus a log line.
        // getRawWebView returns the field without these checks.
        boolean webViewIsUsable = (mWebViewInited && mWebviewReady);
        String status = webViewIsUsable ? "yes" : " <<< NOT READY";
        if (!webViewIsUsable) {
            CLogger.info(TAG, getInstance() + "getWebView -- mWebViewInited = "
                    + mWebViewInited + " ; mWebviewReady = " + mWebviewReady + " -> usable? " + status);
        }
        return webViewIsUsable ? mGWebView : null;
    }

    /**
     * Client app: loads the bundled offline page when there is no connection or the online page
     * when there is one, then hides the refresh menu. Offshore app: shows a toast with the reason.
     * Any other app only logs.
     */
    public void handleConnectionError(WebViewErrorReason errorCode) {
        final String ec = errorCode == null ? "-null-" : errorCode.toString();
        final boolean isConnected = PWConnectionHelper.isConnected();

        CLogger.info(TAG, "Got error: " + ec);
        if (isClientApp()) {
            if (!isConnected) {
                loadLocalPage("file:///android_asset/html/offline.html");
            } else {
                loadLocalPage("file:///android_asset/html/online.html");
            }

            // Hide refresh menu when load error occurs
            hideRefreshMenu();
        } else if (isOffshoreApp()) {
            String strReason = errorCode != null ? errorCode.toString() : "-null-reason-";
            AppUtils.showToast("Problem loading content: " + strReason);
        } else {
            CLogger.error(TAG, "handleConnectionError -- FIX ME");
        }
    }

    public boolean hasUploadPermissions() {
        return MediaPermissions.hasPermissions();
    }

    protected void hideActionbarSpinner() {
        // override to hide the spinner in your toolbar
    }

    protected void hideCircularSpinner() {
        showHideCircularSpinner(false);
    }

    protected void hideRefreshMenu() {
        // override to hide the refresh menu
    }

    /**
     * Hides the webview by showing the circular spinner.
     */
    public void hideWebview() {
        // Hides the webview by showing the spinner; showHideCircularSpinner hides the web area as
        // part of that.
        showCircularSpinner();
    }

    /**
     * Posts the script to the fragment's handler for evaluation in the webview.
     * The caller text is only used for logging.
     */
    protected void injectIntoWebview(@NonNull final String script, @NonNull String caller) {
        // Posts the script to the handler and evaluates it when the task runs, ignoring the
        // result. Throws FragmentSetupException when there is no handler. The view is fetched when
        // the task runs, so if it is not ready then, the script is dropped with an error log, and
        // the script text is logged at verbose level.
        if (caller == null) {
            caller = "-null-";
        }

        final Handler handler = getHandler();
        if (null == handler) {
            throw new FragmentSetupException("injectIntoWebview -- Unable to get handler; failed to inject into webview!");
        }

        final String callerName = caller;
        handler.post(new Runnable() {
            private static final String RUNNABLE_TAG = "WVF-inject";

            @Override
            public void run() {

                String oldName = Thread.currentThread().getName();
                Thread.currentThread().setName(RUNNABLE_TAG);
                try {
                    PWGWebView webView = PWGWebViewFragment.this.getWebView();
                    if (null != webView) {
                        webView.evaluateJavascript(script, null);
                    } else {
                        CLogger.log(RUNNABLE_TAG, Log.ERROR, "injectIntoWebview -- webview NULL, can't inject!" +
                                "\n\tCaller: " + callerName + " (details at 'verbose' level log)");
                        CLogger.verboseFormatted(RUNNABLE_TAG, "injectIntoWebview -- failed injection content follows:\n" + script);
                    }
                } catch (Exception e) {
                    CLogger.unconditionalInfoWithThrowable(RUNNABLE_TAG,
                            "injectIntoWebview -- problem injecting javascript", e);
                } finally {
                    Thread.currentThread().setName(oldName);
                }
            }
        });
    }

    public void inject_callbackJs(@NonNull String callbackJS) {

        // Wraps the body in the function and try/catch pattern, so a throwing callback only logs
        // to the page console.
        String js = "(function () { try { " + callbackJS + " } catch(err) { console.log('caught exception: '+err); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.debugTagged("%Inject", "inject_callbackJs -- " + RequestSource.NATIVE
                    + "; injecting js: " + js);
        }

        injectIntoWebview(js, "inject_callbackJs");
    }

    /**
     * @param msg         The error message.
     * @param type        The message type.
     * @param requestType The request source.
     */
    public void inject_errorMessage(@NonNull String msg, @NonNull final String type, @NonNull final RequestSource requestType) {
        // JSONObject.quote turns the message into a quoted, escaped JS string literal, so quotes
        // and newlines in it stay inside the literal. A failure inside is reported back as
        // 'errorMessage FAILED (catch)' through setHealthCheckResult, which starts the recovery
        // path.
        String js = "(function () { try { " +
                "window.app.client.response.errorMessage(" + JSONObject.quote(msg) + "); " +
                " } catch(err) { console.log(err); window.android.setHealthCheckResult('errorMessage FAILED (catch)'); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.debugTagged("%Inject", "inject_errorMessage -- " + requestType + "; injecting js: " + js);
        }

        String logText = "inject_errorMessage -- ";
        injectIntoWebview(js, logText);
    }

    /**
     * Logs the page's href and hash to the JS console.
     */
    public void inject_logUrl() {
        // Diagnostic that writes the page's href and hash to the console.
        String js = "(function () { try { console.log('href=' + location.href + ', hash=' + location.hash);" +
                "  } catch(err) { console.log('caught exception: '+err); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.debugTagged("%Inject", "inject_logUrl" +
                    " -- " + "; injecting js: " + js);
        }

        injectIntoWebview(js, "inject_logUrl -- ");
    }

    /**
     * @param msg         The refresh message.
     * @param type        The message type.
     * @param requestType The request source.
     */
    public void inject_pageRefreshed(@NonNull String msg,
                                     @NonNull final String type, @NonNull final RequestSource requestType) {

        // Same pattern as inject_errorMessage, calling pageRefreshed with the quoted message.
        String js = "(function () { try { " +
                "window.app.client.response.pageRefreshed(" + JSONObject.quote(msg) + "); " +
                " } catch(err) { console.log(err); window.android.setHealthCheckResult('pageRefreshed FAILED (catch)'); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.debugTagged("%Inject", "inject_pageRefreshed" +
                    " -- " + requestType + "; injecting js: " + js);
        }

        injectIntoWebview(js, "inject_pageRefreshed -- ");
    }

    /**
     * Sends the response to the javascript as receivedData(data, changedValues).
     *
     * @param data
     * @param changedValues
     */
    public void inject_receivedData(@NonNull JSONObject data,
                                    @NonNull JSONObject changedValues,
                                    @NonNull String callbackName,
                                    @NonNull RequestSource requestType,
                                    String tag) {

        // JSONObject.toString yields valid JavaScript object literals, so data and changedValues
        // go into the call as they are. The health-check prefix runs first and leaves before the
        // call if the page API is missing.
        final String driver = "receivedData(" + data + ", " + changedValues + "); ";
        String js;

        final HealthCheckJS hc = getHealthCheckJS("receivedData");
        final String msg = hc.getMessage();
        // A message means a local page or a view that is not ready; the data is dropped with a log
        // line and not queued.
        if (null != msg) {
            String cbMessage = "inject_receivedData -- cannot inject: " + msg;
            CLogger.log(TAG, Log.ERROR, cbMessage);
            return;
        } else {
            String hcJS = hc.getScript();
            js = "(function () { try { " + hcJS + "window.app.client.response." +
                    driver + " } catch(err) { console.log(err); window.android.setHealthCheckResult('receivedData FAILED (catch)'); } })();";
        }

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            final String dataBody = driver;
            int payloadSize = dataBody.length();
            String logEntryBody = "inject_receivedData[" + payloadSize + " bytes]" + " -- " + requestType + "; receivedDataJS: " + dataBody;
            // Payloads over 4096 characters go to plain verbose logging and smaller ones to the
            // formatted variant.
            if (4096 < payloadSize) {
                CLogger.verbose("%Inject", logEntryBody);
            } else {
                CLogger.verboseFormatted("%Inject", logEntryBody);
            }
        }

        String logText = "inject_receivedData -- ";
        injectIntoWebview(js, logText);
    }

    /**
     * Asks the page for its health-check result.
     *
     * @param requestType
     */
    public void inject_requestHealthCheck(@NonNull final RequestSource requestType) {

        // Runs the health-check prefix, then reports healthCheckResult through the bridge. When
        // the prefix leaves early because the bridge or the app functions are missing, the report
        // line is skipped and nothing comes back.
        String js;
        final HealthCheckJS hcJS = getHealthCheckJS("requestHealthCheck");
        final String msg = hcJS.getMessage();
        if (null != msg) {
            String cbMessage = "inject_requestHealthCheck -- cannot inject: " + msg;
            CLogger.log(TAG, Log.ERROR, cbMessage);
            return;
        } else {
            String jsHC = hcJS.getScript();
            js = "(function () { try { " + jsHC + "window.android.setHealthCheckResult( healthCheckResult ); " +
                    " } catch(err) { console.log(err); window.android.setHealthCheckResult('requestHealthCheck FAILED (catch)'); } })();";
        }

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.debugTagged("%Inject", "inject_requestHealthCheck" +
                    " -- " + requestType + "; injecting js: " + js);
        }

        String logText = "inject_requestHealthCheck -- ";
        injectIntoWebview(js, logText);
    }

    public void inject_requestReloadCheck(RequestSource requestType) {
        // Lets the page choose. If window.app.client.response.shouldReloadOnRefresh exists and
        // returns true, the page calls requestPageReload; in every other case, including a missing
        // function, it calls requestDataReload.
        String js = "(function () { try { var requestNativeRefresh = false;" +
                " var reloadFunctionExists = false;" +
                " var reloadFunctionExists = window.app && app.client && window.app.client.response.shouldReloadOnRefresh;" +
                " if (reloadFunctionExists) { requestNativeRefresh = window.app.client.response.shouldReloadOnRefresh();" +
                " } if (requestNativeRefresh == true) { window.android.requestPageReload();" +
                " } else { window.android.requestDataReload(); } " +
                " } catch(err) { console.log('caught exception: '+err); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.verboseFormatted("%Inject", "inject_requestReloadCheck" +
                    " -- " + requestType.toString() + "; injecting js: " + js);
        }
        injectIntoWebview(js, "inject_requestReloadCheck -- ");
    }

    public void inject_sayHello() {
        // Diagnostic script that logs through the bridge and the page's app.log and writes a
        // greeting into the document.
        String js = "(function () { try { window.android.js_log('inject_sayHello() -- about to say Hello...'); " +
                "window.app.log('Hello from log() ;-)');" +
                " document.write('inject_sayHello() " +
                "says: \"Hello world!\"<br>');" +
                " window.android.js_log('inject_sayHello() " +
                "-- console print succeeded!'); " +
                " } catch(err) { console.log('caught exception: '+err); } })();";
        injectIntoWebview(js, "inject_sayHello -- ");
    }

    /**
     * A null behaviour is replaced by a fixed label. unlockJSApi returns the done() script for
     * BRIDGE and an empty body for any other source.
     */
    public void inject_unblockJSApi(@NonNull String behaviour, @NonNull final RequestSource requestType) {
        if (null == behaviour) {
            behaviour = "_unblockJSApi_";
        }

        String jsHC = unlockJSApi(behaviour, requestType);
        String js = "(function () { try { " + jsHC + " } catch(err) { console.log('caught exception: '+err); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.debugTagged("%Inject", "inject_unblockJSApi" +
                    " -- " + requestType + "; injecting js: " + js);
        }

        String logText = "inject_unblockJSApi -- ";
        injectIntoWebview(js, logText);
    }

    /**
     * Sends the response to the javascript as updatedData(data, tag), then clears
     * the data changes for the sent keys.
     *
     * @param data
     */
    public void inject_updatedData(@NonNull JSONArray data, @NonNull String callbackName,
                                   @NonNull RequestSource requestType, String tag) {


        // Sends the data array and tag to updatedData, then calls clearDataChanges with the array
        // text. Single quotes are escaped because that text sits inside a single-quoted JS string:
        // ["it's"] becomes ["it\'s"]. The bridge only logs that argument, and
        // DataManager.clearDirtyKeys takes none.
        String dataFormatted = data.toString();

        // escape single quotes so the keys can be passed inside a single-quoted JS string
        final String patchedKeys = dataFormatted.replace("'", "\\'");
        if (patchedKeys.length() != dataFormatted.length()) {
            CLogger.debugTagged(TAG, "inject_updatedData -- escaped single quotes (patchedkeys) for clearDataChanges");
        }

        // The tag is converted by NotifierConstants.toJsArgument before being formatted into the
        // call with %s.
        Object[] params = new Object[]{dataFormatted, NotifierConstants.toJsArgument(tag)};
        String driver;
        try {
            driver = String.format(Locale.US, "updatedData(%s, %s); ", params);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "inject_updatedData -- problem; unable to construct injectable response: ",
                    e);
            return;
        }

        final HealthCheckJS hcJS = getHealthCheckJS("updatedData");
        final String msg = hcJS.getMessage();
        if (null != msg) {
            String cbMessage = "inject_updatedData -- cannot inject: " + msg;
            CLogger.log(TAG, Log.ERROR, cbMessage);
            return;
        } else { // build full injectable string
            String jsHC = hcJS.getScript();
            String js = "(function () { try { " +
                    jsHC +
                    "window.app.client.response." + driver +
                    "window.android.clearDataChanges('" + patchedKeys + "'); " +
                    " } catch(err) { console.log(err); window.android.setHealthCheckResult('updatedData FAILED (catch)'); } })();";

            String logObject = "updatedDataJS";
            String logText = "inject_updatedData" + " -- ";
            String dataBody = driver;
            boolean showSummary = displayInjectionSummary();
            if (showSummary) {
                CLogger.verboseFormatted("%Inject", logText + requestType + "; " + logObject + ": " + dataBody);
            }

            injectIntoWebview(js, "inject_updatedData -- ");
        }
    }

    /**
     * Injects a single setting through updatedSettings(...).
     *
     * @param key
     * @param value
     * @param tag
     * @param requestType
     */
    public void inject_updatedSetting(@NonNull String key, Object value, String tag, @NonNull RequestSource requestType) {
        // Sends one setting with an empty changedValues object and true as the third argument.
        // JSONObject.put with a null value removes the key, so a null value sends {}. A failed put
        // is logged and the call still goes out. Here the health check only gates injection; its
        // script is not prepended.
        String logTag = tag == null ? "-unknown-" : tag;
        String logMsgHeader = "inject_updatedSetting" +
                "[ " + logTag + " ; rs: " + (requestType == null ? "-null-requestsource-" : requestType.toString()) + " ] -- ";
        String val;
        JSONObject settings = new JSONObject();
        try {
            settings.put(key, value);
        } catch (Exception e) {
            val = value == null ? "-null-" : value.toString();
            String cbMessage = logMsgHeader + "problem add [key,value] to 'newSettings'; key:" + key + " ; value: " + val;
            CLogger.log(TAG, Log.ERROR, cbMessage);
        }

        JSONObject changedValues = new JSONObject();

        final HealthCheckJS hc = getHealthCheckJS("updatedSetting");
        final String msg = hc.getMessage();
        if (null != msg) {
            String cbMessage = logMsgHeader + "cannot inject: " + msg + " ; key: " + key;
            CLogger.log(TAG, Log.ERROR, cbMessage);
            return;
        }

        // Build data entry
        String js;
        String driver = "updatedSettings(" + settings + ", " + changedValues + ", true); ";
        js = "(function () { try { " +
                "window.app.client.response." + driver +
                " } catch(err) { console.log(err); window.android.setHealthCheckResult('updatedSetting FAILED (catch)'); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.verboseFormatted("%Inject", logMsgHeader + requestType + "; updatedSettingJS: " + driver);
        }

        injectIntoWebview(js, logMsgHeader);
    }

    public void inject_updatedSettings(@NonNull JSONObject settings, @NonNull JSONObject changedValues,
                                       @NonNull String tag, @NonNull RequestSource requestType) {
        // The third argument is true only when the tag is 'requestSettings'. After the update, the
        // key list is quoted with JSONObject.quote, so keys a and b reach clearSettingsChanges as
        // the string '["a","b"]'.
        String logTag = tag == null ? "-unknown-" : tag;
        String logMsgHeader = "inject_updatedSettings" +
                "[ " + logTag + " ; rs: " + (requestType == null ? "-null-" : requestType.toString()) + " ] -- ";

        boolean isRequestSettingsMessageCallback = "requestSettings".equals(logTag);
        JSONArray keys = settings == null ? null : settings.names();
        if (null == keys) {
            keys = new JSONArray();
        }

        final HealthCheckJS hc = getHealthCheckJS("updatedSettings");
        final String msg = hc.getMessage();

        // An update carrying only 'App_TimeUntilNextUpdate' is dropped without logging.
        if (null != msg) {
            try {
                // When injection is blocked and the only key is App_TimeUntilNextUpdate, the
                // update is dropped without the error log.
                boolean suppressLog = 1 == keys.length() && "App_TimeUntilNextUpdate".equals(keys.getString(0));
                if (suppressLog) {
                    return;
                }
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, logMsgHeader + "problem: ", e);
            }

            String cbMessage = logMsgHeader + "cannot inject: " + msg + " ; keys: " + keys;
            CLogger.log(TAG, Log.ERROR, cbMessage);
            return;
        }

        // Build data entry
        String js;
        String jsHC;
        String driver = "updatedSettings(" + settings + ", " + changedValues + ", " + isRequestSettingsMessageCallback + "); ";
        jsHC = hc.getScript();
        js = "(function () { try { " +
                jsHC +
                "window.app.client.response." + driver +
                "window.android.clearSettingsChanges(" + JSONObject.quote(keys.toString()) + "); " +
                " } catch(err) { console.log(err); window.android.setHealthCheckResult('updatedSettings FAILED (catch)'); } })();";

        boolean showSummary = displayInjectionSummary();
        if (showSummary) {
            CLogger.verboseFormatted("%Inject", logMsgHeader + requestType + "; updateSettingsJS: " + driver);
        }

        injectIntoWebview(js, logMsgHeader);
    }

    /**
     * True unless a ready view already shows this URL. The loaded URL is compared without its
     * '?debug' part and everything after it. Example: loaded 'app?debug' against 'app' gives
     * false; no view, or a view that is not ready, gives true.
     */
    public boolean isFirstLoad(@NonNull String url) {
        boolean isFirstLoad = true;
        WebView webView = getWebView();
        if (null != webView && webviewReady()) {
            String loadedUrl = webView.getUrl();
            if (null != loadedUrl) {
                int tailIndex = loadedUrl.indexOf("?debug");
                String truncated = (-1 < tailIndex ? loadedUrl.substring(0, tailIndex) : loadedUrl);
                isFirstLoad = !truncated.equals(url);
            }
        }
        return isFirstLoad;
    }

    protected boolean isLandscape() {
        return 2 == AppUtils.getOrientationType();
    }

    /**
     * Injects a call to the named callback with the boolean result as its argument.
     * For console.log the result is passed as a quoted string.
     *
     * @param result the boolean passed to the callback
     */
    public boolean evalConfirmCallback(final String callbackName, final boolean result) {
        // Builds 'name(true); ' or 'name(false); '. For console.log the value is quoted, giving
        // console.log("true");. Returns false only for a null name or an exception.
        if (null == callbackName) {
            CLogger.log(TAG, Log.ERROR, "evalConfirmCallback -- 'callbackName' is null. Exiting!");
            return false;
        }

        try {
            String bool = result ? "true" : "false";
            if ("console.log".equals(callbackName)) {
                bool = String.format(Locale.US, "\"%s\"", bool);
            }
            String eval = String.format(Locale.US, "%s(%s); ", callbackName, bool);

            CLogger.log(TAG, Log.VERBOSE, "evalConfirmCallback -- about to inject: " + eval);
            inject_callbackJs(eval);

            return true;

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "evalConfirmCallback -- problem: ", e);
            return false;
        }
    }

    /**
     * Injects a call to the named callback with the prompt text (JSON-escaped) and the boolean result.
     */
    public boolean evalPromptCallback(String cbContext, @NonNull String messageBoxText, boolean result) {
        // Encodes the text as a JSON string by putting it in a one-element array and stripping the
        // brackets, so a"b serializes to ["a\"b"] and "a\"b" is kept. The call then reads
        // name("a\"b",true); with the result as its last argument.
        if (null == cbContext) {
            CLogger.log(TAG, Log.ERROR, "evalPromptCallback -- 'callbackName' is null. Exiting!");
            return false;
        }

        try {
            // prepare callback parameters
            String bool = result ? "true" : "false";
            if ("console.log".equals(cbContext)) {
                bool = String.format(Locale.US, "\"%s\"", bool);
            }
            JSONArray ja = new JSONArray();
            ja.put(messageBoxText);
            String argz = ja.toString();
            if (null != argz) {
                int firstPivot = 1;
                int lastPivot = argz.length() - 1;
                argz = argz.substring(firstPivot, lastPivot);
            } else {
                argz = "";
            }
            String eval = String.format(Locale.US, "%s(%s,%s); ", cbContext,
                    argz, bool);

            CLogger.log(TAG, Log.VERBOSE, "evalPromptCallback -- about to inject: " + eval);
            inject_callbackJs(eval);

            return true;

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "evalPromptCallback -- problem: ", e);
            return false;
        }
    }

	/**
	 * check if live site is true or false ... true indicates a live site
	 *
	 * @return isLiveSite - boolean value set to true for live and false for others
	 */
	public boolean isLiveSite() { return mIsLiveSite; }

	/**
	 * Returns the value setNetworkAvailable last stored while the view was ready, not a fresh
	 * check.
	 */
	public boolean isNetworkAvailable() { return mWebViewConnected; }

	/**
	 * Call thru to webview load fw call, using the cache.
	 *
	 * @param url - the url to load within web frame
	 */
	public void loadUrlUsingCache(final String url)
	{
		// The URL is saved first, in a static field shared by all instances, so a view that is not
		// ready yet loads it when setup reaches doLoadUrl. mCacheMode becomes LOAD_DEFAULT for
		// this load and later ones.
		if (url == null)
		{
			CLogger.error("CacheLoad", "loadUrlUsingCache -- FATAL: url was null!");
			return;
		}

		// always save requested url; used when webview is not yet ready;
		setRequestedUrl(url);

		mCacheMode = WebSettings.LOAD_DEFAULT;

		if (!webviewReady())
		{
			CLogger.verbose(TAG, "loadUrlUsingCache -- webview not ready. Saved requested url (mURLRequested): " + mURLRequested);
			return;
		}

		final PWGWebView webView = getWebView();
		loadUsingCache(webView, url);

	} // loadUrlUsingCache

	/**
	 * Load the requested url, or the default url, using the cache.
	 *
	 * @param webView - the webview to use
	 */

	protected void loadRequestedUrlOrDefaultUrl(final PWGWebView webView)
	{
		// check if requested url
		if (mURLRequested != null)
		{
			// A saved URL goes through loadUsingCache with its connection check; otherwise the
			// subclass's default URL is loaded.
			loadUsingCache(webView, mURLRequested);
		}
		// otherwise load the default url
		else
		{
			CLogger.verbose(TAG, "doLoadUrl -- calling loadDefaultUrl");
			loadDefaultUrl();
		}
	} // loadRequestedUrlOrDefaultUrl

	/*
	 * Call thru to webview load fw call, NOT using the cache
	 */

	public void loadUrlNoCache(final String url)
	{
		// Like loadUrlUsingCache, but with LOAD_NO_CACHE. A ready view is resumed and loads
		// directly, without the connection check.
		if (url == null)
		{
			CLogger.error("CacheLoad", "loadUrlNoCache -- FATAL: url was null!");

			return;
		}

		// always save requested url; used when webview is not yet ready;
		setRequestedUrl(url);

		mCacheMode = WebSettings.LOAD_NO_CACHE;

		if (!webviewReady())
		{
			CLogger.verbose(TAG, "loadUrlNoCache -- webview not ready. Saved requested url (mURLRequested): " + mURLRequested);
			return;
		}

		final PWGWebView webView = getWebView();

		resumeWebView(webView);
		loadThisUrl(webView, url);

	} // loadUrlNoCache

	/**
	 * Shows the blank page, on the main thread.
	 */
	public void loadAboutBlank()
	{
		// Runs showAboutBlank directly on the main thread or posts it; without a handler it only
		// logs.
		synchronized(sWebviewLock)
		{
			try
			{
				if (AppUtils.isOnMainThread())
				{
					showAboutBlank();
					return;
				}

				final Handler handler = getHandler();
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override public void run()
						{
							try
							{
								showAboutBlank();
							}
							catch (Exception e) { CLogger.logWithPriority(TAG, Log.ERROR, "loadAboutBlank -- problem: ", e); }
						}
					});
					return;
				}

				CLogger.log(TAG, Log.WARN, "loadAboutBlank -- handler was null. Exiting...");
			}
			catch (Exception e) { CLogger.logWithPriority(TAG, Log.ERROR, "loadAboutBlank -- problem: ", e); }
		}

	} // loadAboutBlank

	protected void loadAppTestPage()
	{
		CLogger.info(TAG, "loadAppTestPage -- Loading page from local storage");
		loadLocalPage("file:///android_asset/html/local.html");

	} // loadAppTestPage

	/**
	 * @return true if the current page was loaded from local storage
	 */
	public boolean loadedPageIsLocal()
	{
		// A null current page counts as not local.
		final String currPage = getCurrPage();
		return currPage != null && currPage.startsWith("file://");

	} // loadedPageIsLocal

	// =======================================
	// Utility methods
	// =======================================

	/**
	 *
	 * @param mDisableAutocomplete - if text entered into webview should get autocompletion
	 */
	protected void setDisableAutocomplete(boolean mDisableAutocomplete)
	{
		this.mDisableAutocomplete = mDisableAutocomplete;
	}

	/**
	 * call to see if js api object is locked
	 *
	 * @return true if the lock count is above zero
	 */
	protected boolean jsApiIsLocked()
	{
		// A negative count, reached by unlocking more often than locking, also reads as unlocked.
		synchronized(JS_LOCK) { return mJSAPILockCount > 0; }
	}

	/**
	 * returns the js api lock count
	 *
	 * @return int representing lock count
	 */
	protected int jsAPICount()
	{
		synchronized(JS_LOCK) { return mJSAPILockCount; }
	}

	/**
	 * Logs the current stack trace, wrapped in an exception
	 *
	 * @param tag        - the logging tag / thread id... or other
	 * @param methodName - the name of the method that failed
	 * @param message    - the description of the failure
	 */
	protected void logStackTrace(@NonNull final String tag, @NonNull String methodName, @NonNull String message)
	{
		// Throws and catches its own exception so the log entry carries the current stack trace;
		// nothing reaches the caller.
		if (methodName == null) methodName = "*unknown-func*";
		try
		{
			if (message == null) message = "no exception message provided";
			throw new FragmentStateException(message);
		}
		catch (Exception e)
		{
			CLogger.logWithPriority(tag, Log.ERROR, methodName + " ; problem: ", e);
		}

	} // logStackTrace

	/**
	 * Logs the stack trace for a Javascript API lock count problem
	 *
	 * @param tag
	 */
	protected void logJSApiStackTrace(@NonNull final String tag)
	{
		logStackTrace("JS.Api", tag, "Javascript API Lock count problem; dumping stack trace");
	}

	/**
	 * log out the duration of a method in milliseconds
	 *
	 * @param startTime - start of the method as a long
	 * @param tag       - TAG associated with the class containing the profiled method
	 * @param stuff     - other stuff to output
	 */
	protected void logDuration(long startTime, @NonNull String tag, Object stuff)
	{
		AppUtils.logElapsedTime(startTime, tag, stuff);

	} // logDuration

	// =======================================
	// Lifecycle methods
	// =======================================

	@Override
	public boolean onBackKey()
	{
		// Returns false, leaving the back key to the activity.
		return false;
	}

	/**
	 * @param savedInstanceState The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		// super runs first so the view exists; initializeWebview then sets the flags and starts
		// setup through actionState.
		super.onViewCreated(view, savedInstanceState);
		initializeWebview();
		signalApplyInsets();

	} // onViewCreated

	@Override
	public void onResume()
	{
		// actionState resumes a ready or loaded view, or calls runSetup again while still at
		// INIT_COMPLETE, which adds no second thread. autoEnableRefresh(0) means the default 3 s
		// delay.
		super.onResume();
		CLogger.info(TAG, "onResume -- " + TAG);

		if (!mOnResumeFired) { CLogger.debugTagged(TAG, "onResume -- first call!"); }
		mOnResumeFired = true;

		actionState();

		autoEnableRefresh(0);

	} // onResume

	@Override
	public void onPause()
	{
		// Pauses only a ready view; otherwise getWebView returns null and pauseWebView logs it.
		super.onPause();
		CLogger.info(TAG, "onPause -- " + TAG);

		pauseWebView(getWebView());

		mOnResumeFired = false;

	} // onPause

	/**
	 * Requests the upload permissions if they aren't granted yet and may be requested.
	 */
	public void requestUploadPermissionsIfNeeded()
	{
		// Requests only when the permission is missing and a rationale should be shown; otherwise
		// does nothing.
		final boolean granted = MediaPermissions.hasPermissions();

		final boolean showRationale = MediaPermissions.shouldShowRationale();

		if (!granted)
		{
			if (showRationale)
			{
				requestUploadPermissions();
			}

		}
	}

	/**
	 * Cleanup fragment references (related to webview)
	 */
	@Override
	public void onDestroyView()
	{
		// Under the WebView lock: closes the browser, dismisses the permission snackbar and the
		// error dialog, and clears the view references before the base class destroys the view
		// hierarchy.
		final String methodHeader = TAG + ".onDestroyView";

		synchronized(sWebviewLock)
		{
			final String tag = getInstance();
			CLogger.log(TAG, Log.ERROR, methodHeader + " -- Starting for: " + tag);
			try
			{
				closeBrowser(methodHeader);
			}
			catch (Exception e) { CLogger.logWithPriority(TAG, Log.ERROR, methodHeader + " -- problem in closeBrowser: ", e); }

			if (mWebArea != null) CLogger.log(TAG, Log.ERROR, methodHeader + " -- WebArea not null yet! Huh?");

			dismissPermissionSnackbar();

			setErrorDialog(null);

			resetViews();

			super.onDestroyView();

			CLogger.log(TAG, Log.ERROR, methodHeader + " -- Done for: " + tag);
		}

	} // onDestroyView

	@Override
	public void onDestroy()
	{
		// Cleanup runs from here only while a view reference is still held. When closeBrowser in
		// onDestroyView destroyed the view, destroyWebView has already cleared it.
		if (mGWebView != null)
		{
			CLogger.verbose(TAG, this.getInstance() + "onDestroy is calling cleanupFragment...");
			cleanupFragment();
		}

		super.onDestroy();
	} // onDestroy

	// =======================================
	// Generic callbacks - onKey, onDialogResult
	// =======================================
	@Override
	public boolean onKey(View v, int    keyCode, KeyEvent event)
	{
		// Logs the back key and falls through to the default branch; the method returns false for
		// every key, so events keep propagating.
		final String methodHeader = TAG + ".onKey";

		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_BACK:
					// webview detected back key
					CLogger.log(TAG, Log.DEBUG, methodHeader + " -- webview detected 'back' button.");
				default:
					// do nothing with other key events we may get
					break;
			}
		}

		/*
		 * return true if key should be swallowed here (i.e. not propagated to activity)
		 */

		return false;
	}

	// called when a dialog phones home
	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data)
	{
		// Only logs the result; the dialogs this class shows report here with their request code.
		String intentDesc = "-null-";

		if (data != null) intentDesc = data.toString();

		CLogger.log(TAG, Log.INFO, "onDialogResult -- dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: "
				+ intentDesc);
	} // onDialogResult

	// ============================================
	// START & COMPLETE for onPageLoad/etc...
	// ============================================

	/**
	 * Called whenever a page load begins ... such as when {@link #loadThisUrl(PWGWebView, String) }
	 * is called.
	 */
	public void onPageStarted(String url)
	{
		// The loading flag is set for every URL; the progress indicator is reset and shown only
		// for non-file URLs.
		setWebviewLoading(true);    // Set the webview as loading content

		// don't show a spinner on local pages
		if (url != null && !url.startsWith("file://"))
		{
			showHideLoadingIndicator(true);
		}

	} // onPageStarted

	public void onPageLoaded()
	{
		CLogger.log(TAG, Log.DEBUG, "onPageLoaded -- " + "Loading @ 100% progress");
	} // onPageLoaded

	/**
	 * This method is called whenever A page finishes loading ... usually
	 * as a result of a function being called like {@link #loadThisUrl(PWGWebView, String) }
	 */
	public void onPageFinished(@NonNull final String url)
	{
		// Records that content loaded, clears the loading flag and recomputes the state, which
		// becomes LOADED for a ready view. Then it hides the loading indicator, except for URLs
		// containing the site's domain, undims the refresh icon and schedules the 61 s auto-enable
		// of the webview.
		CLogger.verbose(TAG, "onPageFinished -- for url: " + url);
		mAnyContentLoaded = true;

		setWebviewLoading(false);

		updateCurrentState();

		if (mPageTimerMgr != null)
		{
			boolean timersRunning = PageTimerManager.isTimerRunning(this);

			if (timersRunning) CLogger.log(TAG, Log.ERROR, "Timer still running... How so?");
		}

		// This is a substring test on the whole URL. Any URL containing "evledor.com" keeps
		// the loading indicator visible here.
		if (!url.contains("evledor.com"))
		{
			// hide the 'loading' indicator -- unless we're on a evledor page
			showHideLoadingIndicator(false);
		}

		updateCurrentState();

		undimRefreshMenuIcon();

		autoEnableWebview();

	} // onPageFinished

	public void setWebviewLoading(boolean wvLoading) { mWebviewLoading = wvLoading; }

	/**
	 * base implementation for cancelling out of loading indicator - children with additional web clients should override
	 */
	public void onPageTimeout() { processWebError(WebViewErrorReason.PAGE_TIMEOUT); }

	// Error / Page refresh / Entry path methods
	// ===================================================

	/**
	 * called to handle HTTPS/webview time-outs
	 *
	 * @param reason - the type of error that was encountered
	 */
	public void processWebError(@NonNull final WebViewErrorReason reason)
	{
		// Error handling is posted to the handler with a 1000 ms delay. It hides the loading
		// indicator, clears the loading flag and hands the reason to handleConnectionError.
		// Without a handler the error is only logged.
		final String RUNNABLE_TAG = "WVF-webError";
		final Runnable webError = new Runnable()
		{
			@Override public void run()
			{
				final Thread curThread = Thread.currentThread();
				String oldThreadName = curThread.getName();
				curThread.setName(RUNNABLE_TAG);
				try
				{
					CLogger.info(RUNNABLE_TAG, "processWebError -- Starting...");

					showHideLoadingIndicator(false);

					setWebviewLoading(false);

					handleConnectionError(reason);
					CLogger.info(RUNNABLE_TAG, "processWebError -- Done!");

				}
				catch (Exception e) { CLogger.logWithPriority(TAG, Log.ERROR, "problem handing webview error", e); }
				finally
				{
					curThread.setName(oldThreadName);
				}
			}
		};
		final Handler handler = getHandler();
		if (handler != null) handler.postDelayed(webError, 1000);
		else CLogger.warn(TAG, "WARNING: " + getClassname() + ".processWebError -- handler was null! Not handling error!");

	} // processWebError

	/**
	 * Reloads the data from the webview, but does NOT force a server or
	 * app reload of the data from its hosted (either local or network) source.
	 * <p>
	 *
	 * @param view WebView
	 */
	protected void reloadWebView(final PWGWebView view)
	{

		// Reloads a ready view only if it already has a URL; otherwise logs.
		if (view != null)
		{
			if (webviewReady())
			{
				try
				{
					CLogger.debugTagged(TAG, "reloadWebView -- " + "starting...");
					final String url = view.getUrl();
					if (url != null) view.reload();
					else
					{
						CLogger.log(TAG, Log.WARN, "reloadWebView -- " + "webview does not have a url set!!");
					}

					CLogger.debugTagged(TAG, "reloadWebView -- " + "done");

				}
				catch (Exception e)
				{
					CLogger.warnWithThrowable(TAG, "reloadWebView -- " + "problem: ", e);
				}
			}
			else
			{
				CLogger.verbose(TAG, "Trying to reload webview, but its not ready! Skipping...");
			}
		}
		else
		{
			CLogger.info(TAG, "reloadWebView -- " + "webview is null; we will need to load/reload again");
		}

	} // reloadWebView

	/**
	 * Resumes the webview timers, if the webview is ready.
	 *
	 * @param view
	 */
	protected void resumeWebView(final PWGWebView view)
	{
		// Requires a ready view. resumeWVTimers only validates, updateWebFragRef(true) registers
		// this fragment with WebViewHolder, and the resumed flag is set.
		if (view != null)
		{
			if (webviewReady())
			{
				final String wvName = getInstance();
				final String tag = TAG;
				CLogger.debugTagged(tag, "resumeWebView -- " + wvName + " is starting...");
				if (!mWebViewResumed)
				{
					CLogger.info(tag, "resumeWebView -- " + ". first successful call");
				}

				resumeWVTimers(view);

				updateWebFragRef(true);

				mWebViewResumed = true;

				CLogger.debugTagged(tag, "resumeWebView -- " + getInstance() + " done");
			}
			else
			{
				CLogger.log(TAG, Log.ERROR, "resumeWebView -- " + "Trying to resume webview, but its not ready! Skipping...");
			}
		}
		else
		{
			CLogger.info(TAG, "resumeWebView -- " + "webview null; we will need to resume again");
		}


	} // resumeWebView

	// ============================================
	// Reload methods
	// ============================================

	protected void reloadAppPage()
	{
		// Throws FragmentSetupException when there is no handler. Otherwise posts a load of the
		// app page, built from a fixed path and the live-site setting; the load is skipped when no
		// ready view exists.
		Handler handler = this.getHandler();

		if (handler == null) throw new FragmentSetupException("reloadAppPage -- Unable to get handler to post a runnable!");

		final String RUNNABLE_TAG = "WVF-reloadAppPage";
		CLogger.debugTagged(TAG, "HEALTH CHECK FAILED -- reloading app page!!!!");

		handler.post(new Runnable()
		{
			@Override public void run()
			{
				final Thread curThread = Thread.currentThread();
				String oldThreadName = curThread.getName();
				curThread.setName(RUNNABLE_TAG);
				try
				{
					final PWGWebView webView = getWebView();
					if (webView != null)
					{
						String url = AppUtils.makeFullUrl("/smartPhone/app", SettingsStore.getInstance().isLiveSite());
						loadThisUrl(webView, url);
					}
					else
					{
						CLogger.debugTagged(RUNNABLE_TAG, "reloadAppPage -- no webview. Help me....");
					}
				}
				catch (Exception e) { CLogger.logWithPriority(TAG, Log.ERROR, "problem reloading", e); }
				finally
				{
					curThread.setName(oldThreadName);
				}
			}

		});

	} // reloadAppPage

	/**
	 * Base class implementation for refreshing page content. Subclasses
	 * override this to provide their own page and content reloading/refresh behaviour.
	 */
	protected void reloadCurrPage()
	{
		// Posts one refresh at a time: while mRefreshPageRunnable is set, further calls are
		// ignored. The task clears the current page, shows the loading indicator and calls
		// refreshPage(FORCED).
		Handler handler = this.getHandler();

		if (handler != null)
		{
			if (mRefreshPageRunnable == null)
			{
				final String RUNNABLE_TAG = "R-reloadCurrPage-webFrag";
				mRefreshPageRunnable = new Runnable()
				{
					@Override public void run()
					{
						final Thread curThread = Thread.currentThread();
						String oldThreadName = curThread.getName();
						curThread.setName(RUNNABLE_TAG);
						try
						{
							// Clear any current page data which will be set up again with a page refresh
							setCurrPage(null);
							showHideLoadingIndicator(true); //set spinner to spin for loading new content
							refreshPage(RefreshMode.FORCED);
							mRefreshPageRunnable = null;

						}
						finally
						{
							curThread.setName(oldThreadName);
						}

					}
				};
				handler.post(mRefreshPageRunnable);
			}
			else
			{
				CLogger.log(TAG, Log.WARN, "reloadCurrPage -- detected recursive call! Ignoring...");
			}
		}
		else
		{
			CLogger.log(TAG, Log.ERROR, "reloadCurrPage -- Unable to get handler to post a runnable!");
		}

	} // reloadCurrPage

	protected void reloadData()
	{
		// Posts loadData to the handler; the bridge's requestDataReload arrives here.
		Handler handler = this.getHandler();

		if (handler != null)
		{
			final String RUNNABLE_TAG = "R-reloadData-webFrag";
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					final Thread curThread = Thread.currentThread();
					String oldThreadName = curThread.getName();
					curThread.setName(RUNNABLE_TAG);
					try
					{
						loadData();
					}
					finally
					{
						curThread.setName(oldThreadName);
					}

				}
			});
		}
		else
		{
			CLogger.log(TAG, Log.ERROR, "reloadData -- Unable to get handler to post a runnable!");
		}

	} // reloadData

	protected boolean refreshMenuVisible()
	{
		// True in the base class, so unless a subclass overrides it, autoEnableRefresh never
		// schedules and AutoEnableRefreshTask does not call showRefreshMenu.
		return true; // override to change this behaviour
	} // refreshMenuVisible

	// ==========================================================
	//
	// Launcher handling -- e.g. for Android camera activity
	//
	// ==========================================================

	/**
	 * Launch native camera app
	 */
	public boolean launchCameraActivity()
	{
		// Launches CameraActivity through the camera launcher. The result returns in the callback
		// registered by setupFragmentResultCallbacks, which passes the image Uri to setImageUri.
		// Returns false, with a log line, when there is no parent or launcher or an exception
		// occurs.
		final String runnableTag = TAG + ".launchCameraActivity";
		final String prefix = runnableTag + " -- ";

		boolean launchSuccess = false;

		try
		{
			PWFragmentActivityBase parent = getParentActivity();
			if (parent != null)
			{
				if (mCameraLauncher != null)
				{
					Intent launchCameraIntent = new Intent(parent, CameraActivity.class);
					mCameraLauncher.launch(launchCameraIntent);
					launchSuccess = true;

				}
				else CLogger.log(TAG, Log.WARN, prefix + "mCameraLauncher is null");
			}
			else CLogger.log(TAG, Log.WARN, prefix + "parent is null");

		}
		catch (Exception e) { CLogger.logWithPriority(TAG, Log.ERROR, prefix + "problem: ", e); }
		finally
		{
			if (!launchSuccess) { CLogger.log(TAG, Log.ERROR, prefix + "failed to launch"); }
		}

		return launchSuccess;
	} // launchCameraActivity

	/**
	 * Launch native chooser activity (file picker dialogue)
	 */
	public boolean launchChooserActivity(@NonNull Intent chooserIntent)
	{
		// When MediaPermissions.usePhotoPicker says so, opens the photo picker for a single JPEG
		// image and ignores chooserIntent; otherwise launches chooserIntent. A launcher that was
		// never registered throws on launch, which is caught and gives false.
		boolean launchSuccess = false;
		final boolean getImage = MediaPermissions.usePhotoPicker();

		try
		{
			if (getImage)
			{   // if using photo picker
				mPhotoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
												.setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType("image/jpeg"))
												.build());
			}
			else
			{
				mChooserLauncher.launch(chooserIntent);
			}
			launchSuccess = true;
		}
		catch (Exception e)
		{
			CLogger.logWithPriority(TAG, Log.ERROR, "launchChooserActivity -- problem: ", e);
		}

		return launchSuccess;

	} // launchChooserActivity

	/**
	 * To indicate the camera should be reset to its base-state
	 */
	protected void resetCamera()
	{
		// zero out / clear the permission handling state
		mFirstCameraPermissionRequest = true;
		// Cached answers go back to not allowed; the snackbar reference is dropped without
		// dismissing the snackbar.
		mCameraAllowed = false;
		mPickerAllowed = false;
		mPermissionSnackbar = null;
		mRequestChooserPermsCount = 0;

		// and reset the imageUri (if needed)
		clearImageUri();

	} // resetCamera

	/**
	 * Methods for displaying/handling camera permissions
	 */

	public void requestUploadViaSnackbar()
	{
		// Builds an indefinite snackbar whose OK action dismisses it and requests the permissions.
		// Without an activity or resources nothing happens.
		final AppCompatActivity parent = getParentActivity();
		if (parent != null)
		{
			final Resources res = parent.getResources();
			if (res != null)
			{
				final String msg = res.getString(R.string.webview_permissions_request_media);
				final String btnLabel = res.getString(R.string.webview_permissions_ok);
				mPermissionSnackbar = AppUtils.makeSnackbarWithAction(parent, msg, Snackbar.LENGTH_INDEFINITE, btnLabel, new PermissionSnackbarClickListener());
				if (mPermissionSnackbar == null)
				{
					CLogger.log(TAG, Log.ERROR, "requestUploadViaSnackbar -- failed to make snackbar");

					return;
				}
				AppUtils.setSnackbarBackground(mPermissionSnackbar, R.color.snackbar_permissionrequest_background_colour);

			}
		}

	}

	// =======================================
	//   Private snackbar click listener
	// =======================================

	private class PermissionSnackbarClickListener implements View.OnClickListener
	{
		/**
		 * Dismisses first, so the snackbar does not stay up behind the permission request that
		 * follows.
		 */
		@Override public void onClick(View v)
		{
			dismissPermissionSnackbar();
			requestUploadPermissions(); // request permission and let the system flow from there
		}
	} // PermissionSnackbarClickListener

	// =======================================
	// Private navigation/helper methods
	// =======================================

	protected void setWebChromeClient(final PWGWebChromeClient client) { mWebChromeClient = client; }

	/**
	 * Public setter; closeBrowser and init pass null to drop the client.
	 */
	public void setWebClient(final PWGWebViewClient client) { mWebClient = client; }

	protected void reset()
	{
		// init(false) lowers the instance count and clears references and flags. It keeps the UUID
		// and leaves the state as is; cleanupComplete calls updateCurrentState afterwards.
		final String instTag = getInstance();
		CLogger.verbose(TAG, instTag + "reset -- calling init(false)...");

		init(false);

	}// reset

	/**
	 * Only stores the URL; getCurrPage and loadedPageIsLocal read it.
	 */
	public void setCurrPage(String url) { mPageURL = url; }

    /**
     * Restores cookies saved in SettingsStore. Each key has the form '<domain>:X:<path>':
     * 'shop:X:/cart' splits into 'shop' and '/cart', and the stored value is set as a cookie for
     * that domain. Keys that do not split into exactly two parts, such as 'shop', are skipped, and
     * a bad entry is logged without stopping the rest. Returns true unless the outer block throws.
     */
    @SuppressWarnings("PMD.CollapsibleIfStatements")
    protected boolean setupCookies() {
        createCookieManager();
        boolean success = false;
        PWGCookieMgr cookieManager = this.getCookieManager();
        SettingsStore settingsStore = SettingsStore.getInstance();
        try {
            String domain, path;
            String[] domainPath;
            JSONObject jObj = settingsStore.getStoredCookies();   // May be null
            if (jObj != null && 0 != jObj.length()) {
                JSONArray jCookieArr = jObj.names();
                int count = (jCookieArr == null ? 0 : jCookieArr.length());
                for (int i = 0; i < count; i++) {
                    try {
                        // Keys are of the form "<domain>:X:<path>"
                        String tmp = (String) jCookieArr.get(i);
                        domainPath = tmp.split(":X:");
                        if (2 == domainPath.length) {
                            domain = domainPath[0];
                            path = domainPath[1];
                            cookieManager.setCookie(domain, jObj.getString(tmp));
                        }
                    }
                    catch (Exception jExc) {
                        CLogger.errorWithThrowable(TAG, "setupCookies -- " + "problem #1", jExc);
                    }
                }
            }
            success = true;
        }
        catch (Exception exc) {
            CLogger.debugWithThrowable(TAG, "setupCookies -- " + "problem #2", exc);
        }
        return success;
    }

    /**
     * Enables file access in the given webview settings; access from file URLs
     * is only enabled below API 30.
     */
    protected void setupFileAccess(@NonNull WebSettings webSettings) {
        // Lets file: URLs read other file: URLs only below API 30. File access itself is enabled
        // on every version. Each step has its own try, so one failure does not block the other.
        String tag = TAG + ".setupFileAccess -- ";
    	try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
    	        webSettings.setAllowFileAccessFromFileURLs(true);  // Allows use of file: URLs
            }
    	}
    	catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem #1: ", exc);
    	}
    	try {
    	    webSettings.setAllowFileAccess(true);  // Ensure allowed, may throw
    	}
    	catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem #2: ", exc);
    	}
    }

    /** Completes the setup of the fragment: caches the web area and the webview found in the
     * passed-in view, determines whether the live site is in use and reads the bundle parameters.
     * Only runs once.
     */
    @SuppressWarnings("unused")
    @Override
    protected void setupFragment(@NonNull final View parentView) {

        // If already setup, bug-out -- this merely prevents accidental multiple calls
        if (mSetupComplete) {
            CLogger.info(TAG, "setupFragment(" + this.getClassname() + ") already called.");
            return;
        }
        // Past the guard, runs once per setup. The base class runs first, then the web area and
        // WebView references are cached under the WebView lock, the live-site choice and the
        // intent extras are read, and both cleanup flags are cleared so cleanupFragment can run
        // again for this setup.
        super.setupFragment(parentView);

        synchronized (sWebviewLock) {

            // Cache refs into both web area and webview
            mWebArea = parentView.findViewById(getId_WebArea());
            mGWebView = parentView.findViewById(getId_WebView());
        }

        // Determine whether live site or test site in use
        mIsLiveSite = SettingsStore.getInstance().isLiveSite();

        // Acquire any initialization parameters passed in
        getBundleParams();

        // Done.
        mSetupComplete = true;
        mCleanupInProgress = mCleanupComplete = false;
        CLogger.debugTagged(TAG,  "setupFragment(" + this.getClassname() + ")... done.");

    }  // setupFragment

    /** Method to setup the result callbacks for choosing and taking pictures
     */
    @Override
    protected void setupFragmentResultCallbacks() {

        // Registers the camera launcher, then the photo-picker or chooser launcher depending on
        // picker availability, and checks that the chosen one exists. The camera callback reads
        // the image Uri from the 'CameraActivity.ImageUri' extra. A cancelled capture, a missing
        // extra or an exception leaves Uri.EMPTY, and setImageUri runs in finally, so the page
        // gets an answer in every case.
        final String tag = TAG + ".setupFragmentResultCallbacks -- ";

        super.setupFragmentResultCallbacks();

        // Setup the camera capture callback
        mCameraLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    public void handleCameraResult(ActivityResult result) {

                        // Set default; if, no valid data, value remains as such
                        Uri imageUri = Uri.EMPTY;

                        try {
                            // Check activity return status
                            if (result.getResultCode() == Activity.RESULT_OK) {

                                CLogger.debugTagged(TAG,"<CameraLauncher>.onActivityResult -- returned 'RESULT_OK'");

                                // Dereference the intent and extract URI of the captured image
                                Intent resultIntent = result.getData();
                                Intent intent = (resultIntent != null ? resultIntent : new Intent());
                                String uriString = intent.getStringExtra("CameraActivity.ImageUri");
                                if (uriString != null) {
                                    Uri parsedUri = Uri.parse(uriString);
                                    if (parsedUri != null) {
                                        imageUri = parsedUri;
                                    }
                                }
                            }
                        }
                        catch (Exception jExc) {
                            CLogger.logWithPriority(TAG, Log.ERROR, "<CameraLauncher>.onActivityResult -- problem: ", jExc);
                        }
                        finally {
                            setImageUri(imageUri);
                        }

                    }  // handleCameraResult

                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleCameraResult(result);
                    }

                });

        // launcherNonNull checks that registration produced a launcher.
        PWActivityBase.launcherNonNull(mCameraLauncher, "'" + "mCameraLauncher" + "' is null");

        // If the photo picker is available, register the callback for it
        boolean pickerAvailable = ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable();
        if (pickerAvailable) {
            registerPicker();
        }

        // Picker not available, use the chooser for finding and choosing photos
        else {
            registerChooser();
        }

        // ============
        // Sanity checks
        // ============
        if (pickerAvailable) {
            if (null != mPhotoPickerLauncher) {
                // The picker is available and its launcher is registered, so there is nothing left
                // to check.
                return;
            }
            try {
                throw new FragmentStateException(tag + "Picker IS available, AND 'mPhotoPickerLauncher' is null!");
            }
            catch (Exception exc) {
                CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", exc);
            }

        }
        else {
            PWActivityBase.launcherNonNull(mChooserLauncher, "'" + "Picker is unavailable, AND mChooserLauncher" + "' is null!");
        }

    }  // setupFragmentResultCallbacks

    /** Method to display a UI activity monitor
     */
    protected void showCircularSpinner() {
        showHideCircularSpinner(true);
    }

    /** Shows the given dialog fragment under the given tag, with this fragment as its result listener */
    public void showDialogFragment(BaseDialogFragment dialog, String dialogTag, int requestCode) {
        // Replaces and dismisses any earlier tracked dialog, then shows this one with this
        // fragment as its result target. Off the main thread it only logs and continues.
        if (!AppUtils.isOnMainThread()) {
            CLogger.log(TAG, Log.ERROR, "showDialogFragment -- " + "yikes, not on main thread!");
        }
        setErrorDialog(dialog);
        dialog.setTargetCallback(this, requestCode);
        dialog.show(getSupportFragmentManager(), dialogTag);
        CLogger.log(TAG, Log.DEBUG, "showDialogFragment -- displaying dialog with tag: " + dialogTag);
    }

    /** Method to show or hide the circular spinner
     * 1) If at "show" signal, and currently hidden -- change state to shown.
     * 2) If at "hide" signal, and currently showing -- change state to hidden.
     **/
    protected void showHideCircularSpinner(final boolean timerState) {
        // Three-state toggle. A request that matches the recorded state only logs and recomputes
        // the state. Showing the spinner hides the web area, and hiding the spinner shows it. From
        // UNSET either request is applied.
        final String tag = TAG + ".showHideCircularSpinner -- ";

        if ((timerState && (CircularSpinnerState.TRUE == mCircularSpinnerState))
            ||
            (!timerState && (CircularSpinnerState.FALSE == mCircularSpinnerState))
        ) {
            // No state change required
            CLogger.log(TAG, Log.WARN, tag + "no change to spinner state required?!");
            updateCurrentState();
        }
        else if (timerState) {
            // "transition to shown":
            //   -- webview: transition from VISIBLE --> INVISIBLE
            //   -- spinner: transition from INVISIBLE --> VISIBLE
            changeWebViewVisibility(View.INVISIBLE);
            updateCircularSpinner(View.VISIBLE);
        }
        else {
            changeWebViewVisibility(View.VISIBLE);
            updateCircularSpinner(View.INVISIBLE);
        }

    }  // showHideCircularSpinner

    /** Method to show or hide the loading indicator, based on the passed-in value
     * @param toggleState The state to toggle the progress dialog to */
    public void showHideLoadingIndicator(boolean toggleState) {
        // true resets the progress bar and shows it from 1; false completes it at 100 and then
        // hides it.
        if (toggleState) {
            resetLoadingProgress();
        }
        else {
            signalLoadingProgressDone();
        }
    }

    /**
     * If true, shows the webview, if false will hide it, without
     * destroying it.
     * @param showWebview Show/Hide webview
     */
    @SuppressWarnings("PMD.CollapsibleIfStatements")
    public synchronized void showHideWebview(final boolean showWebview) {

        // Synchronized on the instance. Toggles the web area, not the WebView, and only when a web
        // area and a ready view exist. Off the main thread it needs a handler and posts the
        // change. A missing area or view is logged at debug level and ignored.
        final String tag = TAG + ".showHideWebview -- ";

        // When not on the main thread, the change is posted via the handler,
        // so the handler must not be null in that case.
        boolean onMainThread = AppUtils.isOnMainThread();
        Handler handler = (onMainThread ? null : getHandler());

        // ============
        // Sanity checks
        // ============
        try {
            Objects.requireNonNull(mWebArea, tag + "mWebArea is null.");
            Objects.requireNonNull(getWebView(), tag + "webview is null.");
            if (!onMainThread && (null == handler)) {
                throw new IllegalStateException(tag + "handler is null, and NOT on GUI thread!");
            }
        }
        catch (java.lang.NullPointerException npe) {
            CLogger.logWithPriority(TAG, Log.DEBUG, tag + "-null- checks triggered: ", npe);
            return;
        }
        catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "sanity checks FAILED: ", exc);
            return;
        }

        // Actual runnable
        Runnable runnable = new Runnable() {
            final String RUNNABLE_TAG = "R-showHideWebview";
            @Override
            public void run() {
                try {
                    // The web area may be gone, e.g. after the view tree was destroyed
                    if (mWebArea != null) {
                        boolean isCurrentlyVisible = mWebArea.getVisibility() == View.VISIBLE;
                        if (showWebview && !isCurrentlyVisible) {
                            mWebArea.setVisibility(View.VISIBLE);
                        }
                        else if (!showWebview && isCurrentlyVisible) {
                            mWebArea.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                catch (Exception exc) {
                    CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "run -- problem: ", exc);
                }
            }
        };
        synchronized (sWebviewLock) {
            if (handler != null) {
                handler.post(runnable);
            }
            else {
                runnable.run();
            }
        }
    }  // showHideWebview

    /** Method to display the refresh menu
     */
    protected void showRefreshMenu() {
        // No-op by default
    }

    /** Temporarily disables the refresh menu */
    protected void temporarilyDisableRefreshMenu() {
        // No-op by default
    }

    /** Method to undim the refresh menu icon if appropriate */
    protected void undimRefreshMenuIcon() {
        // No-op by default
    }

    /** Method to display a "Snackbar" for the current screen
     */
    @Keep
    protected void showSnackbarMessage(String message, @NonNull final String label) {
        displaySnackbar(message, label);
    }

    /**
     * Displays an indefinite snackbar whose action does nothing but dismiss it.
     * @param prefix optional text put before the message
     * @param message the message
     * @param label the action label
     * @param styleOption the style to show the snackbar with
     */
    @Keep
    protected void showSnackbarMessageWithListener(String prefix
                                                  ,@NonNull String message
                                                  ,@NonNull final String label
                                                  ,final int styleOption) {

        // Uses the app's current activity rather than this fragment's parent. The snackbar is
        // built on the handler thread, and its action does nothing beyond the snackbar's own
        // dismissal on tap. A prefix is joined as 'prefix: message'.
        final AppCompatActivity activity = EvleDorApp.getCurrentAppCompatActivity();

        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(message)) {
            message = "-unknown-message-";
        }

        // If value available, prepend to message string
        final String finalMessage = (prefix != null ? (prefix + ": " + message) : message);
        Handler handler = getHandler();
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = AppUtils.makeSnackbarWithAction(
                         activity
                        ,finalMessage
                        ,Snackbar.LENGTH_INDEFINITE
                        ,label
                        ,new NoOpClickListener()
                );
                if (snackbar != null) {
                    AppUtils.setSnackbarBackground(snackbar, styleOption);
                }
            }
        });

    }  // showSnackbarMessageWithListener()

    /**
     * Override to support fragment specific spinner action.
     */
    protected void showActionbarSpinner() { }

    /**
     * Override to support fragment specific action when the webview is created.
     */
    protected void signalCreatingWebview() { }

    /**
     * Displays content in the WebView and hides the progress bar
     */
    public void showWebview() {
        // Shows the webview by hiding the spinner, which makes the web area visible.
        hideCircularSpinner();
    }

    protected void signalApplyInsets() { }

    /**
     * Invocation hook, called once the webview is ready; handles any pending
     * browser cache clear request.
     */
    protected void signalWebviewReady() {
        // Runs when doLoadUrl marks the view ready; in the base class it handles a pending
        // cache-clear request.
        handleBrowserCacheClearRequest();
    }

    /**
     * Called when all resources are complete; no-op by default.
     */
    public void signalResourcesComplete() { }

    /**
     * When loading progress strikes 100%, this quick method does its job
     */
    @SuppressWarnings("PMD.UseDiamondOperator")
    public void signalLoadingProgressDone() {

        // Posts a completion update at 100 percent. That shows the bar briefly and then hides it,
        // or hides it at once if loading was already complete.
        Handler handler = getHandler();
        if (handler == null) {
            CLogger.log(TAG, Log.WARN, "signalLoadingProgressDone -- handler was null. Exiting...");
            return;
        }

        handler.post(new Runnable() {
            final String RUNNABLE_TAG = "RF-completeLoadingProgress";
            @Override
            @SuppressWarnings("PMD.EmptyCatchBlock")
            public void run() {
                try {
                    getCombinedProgress();
                    updateLoadingProgressView(100, true);
                }
                catch (Exception exc) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "signalLoadingProgressDone -- problem: ", exc);
                }
            }
        });

    }  // signalLoadingProgressDone

    /** Checks for a network connection and records the result.
     * @return true if connected */
    public boolean testForConnection() {
        // Records the connection result through setNetworkAvailable and returns it; an exception
        // returns false.
        boolean connected = false;
        try {
            connected = PWConnectionHelper.isConnected();
            setNetworkAvailable(connected);
            return connected;
        }
        catch (Exception exc) {
            CLogger.errorWithThrowable(TAG, "problem in testForConnection", exc);
            return connected;
        }
    }

    /**
     * Resets the resource progress; the passed-in count is not used.
     */
    public void updateRsrcCount(int progress) {
        // Stores 0 whatever the argument, so resource progress stays at 0.
        synchronized (PROGRESS_LOCK){
            mRsrcProgress = 0;
        }
    }

    /** Stores the HTML loading progress
     * @param progress The progress value to be assigned
     */
    public void updateHTMLProgress(int progress) {
        synchronized (PROGRESS_LOCK){
            mHTMLProgress = progress;
        }
    }

    /**
     * Posts an update driven by HTML progress alone, treating 91 or more as complete. Example
     * while loading is not yet complete: 50 sets the bar to 50 and shows it; 95 sets 95, shows it
     * and hides it 500 ms later.
     */
    public void updateLoadingProgress() {

        Handler handler = getHandler();
        if (handler == null) {
            CLogger.log(TAG, Log.WARN, "updateLoadingProgress -- handler was null. Exiting...");
            return;
        }

        handler.post(new Runnable() {
            final String RUNNABLE_TAG = "RF-updateLoadingProgress";
            @Override
            @SuppressWarnings("PMD.EmptyCatchBlock")
            public void run() {
                try {
                    int combinedProgress = PWGWebViewFragment.this.getHTMLProgress();
                    boolean complete = (91 <= combinedProgress);
                    updateLoadingProgressView(combinedProgress, complete);
                }
                catch (Exception exc) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "updateLoadingProgress -- problem: ", exc);
                }
            }
        });
    }

    /**
     * Uses the shared PWGCookieMgr singleton, not this fragment's field, to read the session
     * cookie for baseURL.
     */
    public void updateCookieStore(String baseURL) {
        final String tag = getClassname() + ".updateCookieStore -- ";
        if (baseURL == null) {
            CLogger.log(TAG, Log.ERROR, tag + "url should NOT be null, Exiting...");
            return;
        }
        PWGCookieMgr cookieMgr = PWGCookieMgr.getSingleton();
        if (cookieMgr != null) {
            cookieMgr.getSessionCookieFromWebview(baseURL);
        }
        else {
            CLogger.log(TAG, Log.ERROR, tag + "cookieMgr should NOT be null!");
        }
    }

    /** Derives the current webview state from the state flags; in debug mode, dumps the
     * settings and throws on an UNKNOWN state.
     */
    protected void updateCurrentState() {
        // Priority order: destroyed, ready, failed, inited, background init started. When none of
        // these holds, the remaining test reduces to whether the view is resumed: ZOMBIE if not
        // resumed, UNKNOWN if resumed. A ready view with loaded content is then upgraded to
        // LOADED.
        synchronized (sWebviewLock) {
            if (mWebviewDestroyed) {
                mWebViewState = PWGWebViewState.DESTROYED;
            }
            else if (mWebviewReady) {
                mWebViewState = PWGWebViewState.READY;
            }
            else if (mWebviewSetupFailed) {
                mWebViewState = PWGWebViewState.FAILED;
            }
            else if (mWebViewInited) {
                mWebViewState = PWGWebViewState.INIT_COMPLETE;
            }
            else if (mWebViewBkgrdInitStarted) {
                mWebViewState = PWGWebViewState.INIT_STARTED;
            }
            else {
                mWebViewState = (!mWebViewInited && !mWebviewReady && !mWebviewSetupFailed && !mWebviewDestroyed
                        && !mWebViewResumed) ? PWGWebViewState.ZOMBIE : PWGWebViewState.UNKNOWN;
            }
            if (mWebviewReady && mAnyContentLoaded) {
                mWebViewState = PWGWebViewState.LOADED;
            }
            // Debuggable builds dump every flag on each update.
            if (AppUtils.isDebuggable(PWActivityBase.getAppContext())) {
                String visible = currentlyVisible() ? " yes " : " *NO* ";
                String logTag = TAG;
                CLogger.verbose(logTag, getInstance() + "; isVisible(" + visible + "); updateCurrentState -- settings dump: ");
                CLogger.verbose(logTag, " * mWebView: " + mGWebView);
                CLogger.verbose(logTag, " . mWebViewState: " + mWebViewState.toString());
                CLogger.verbose(logTag, " . mWebViewInited: " + mWebViewInited);
                CLogger.verbose(logTag, " . mWebviewReady: " + mWebviewReady);
                CLogger.verbose(logTag, " . mWebviewSetupFailed: " + mWebviewSetupFailed);
                CLogger.verbose(logTag, " . mWebviewDestroyed: " + mWebviewDestroyed);
                CLogger.verbose(logTag, " . mWebViewResumed: " + mWebViewResumed);
                CLogger.verbose(logTag, " . mURLRequested: " + mURLRequested);
                CLogger.verbose(logTag, " . mAnyContentLoaded: " + mAnyContentLoaded);
                CLogger.verbose(logTag, " * App_CurrentPage: " + SettingsManager.getCurrentPage());
                boolean hasSetting = ClientSettingsManager.hasSetting("App_EnableWebView");
                boolean webViewEnabled = SettingsManager.getSettingAsBooleanWithConversion("App_EnableWebView");
                CLogger.verbose(logTag, " . App_EnableWebView: "
                        + (hasSetting ? (webViewEnabled ? "-enabled-" : "-disabled-") : "-null-"));
                CLogger.verbose(logTag, " . mCircularSpinnerState: "
                        + (mCircularSpinnerState == null ? "-null-" : mCircularSpinnerState.toString()));
                CLogger.verbose(logTag, " * Instance count now: " + getInstanceCount());
            }
            // In debuggable builds an UNKNOWN result throws MessageException, so a resumed view
            // with no other flag set stops execution there.
            if (PWGWebViewState.UNKNOWN == mWebViewState && AppUtils.isDebuggable(PWActivityBase.getAppContext())) {
                throw new MessageException(TAG + ".updateCurrentState -- UNKNOWN state; logic error?");
            }
        }
    }  // updateCurrentState

    /** Method to attempt to update user-agent dynamically */
    public boolean updateUserAgent() {

        // The User-Agent is the settings value plus the WebView version suffix, for example 'UA' +
        // '; webview=p; webviewVersion=9'. The view's setting is updated on every call, but the
        // static header map keeps its first value. Returns false without a view or before init; a
        // failure also logs a stack trace.
        boolean success = false;
        try {
            if (mGWebView == null) {
                CLogger.log(TAG, Log.WARN, "updateUserAgent -- unable to specify User-Agent as webview is null!");
                return false;
            }

            // If container not ready, nothing to do yet
            if (!mWebViewInited) {
                return false;
            }

            // Get base-user agent in use prior, to build on
            saveDefaultUserAgent();
            String PWG_USER_AGENT = SettingsStore.getInstance().getUserAgent();

            CLogger.log(TAG, Log.INFO, "updateUserAgent -- webview default User-Agent presently: " + mDefaultUA);
            CLogger.log(TAG, Log.INFO, "updateUserAgent -- V1Settings User-Agent is: " + PWG_USER_AGENT);

            String userAgent = PWG_USER_AGENT + mWebViewVersionStr;

            // Set the User-Agent header and the webview's User-Agent
            if (mHeaders != null) {
                if (!mHeaders.containsKey("User-Agent")) {
                    mHeaders.put("User-Agent", userAgent);
                }
            }
            WebSettings ws = mGWebView.getSettings();
            if (ws != null) {
                ws.setUserAgentString(userAgent);
            }
            success = true;
        }
        catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateUserAgent -- problem setting User-Agent", exc);
        }
        if (!success) {
            logStackTrace(TAG, "updateUserAgent -- ", "failed to update User-Agent");
        }
        return success;

    }  // updateUserAgent

    /** Sets or clears this fragment as the active webview fragment in the webview holder.
     * Setting is ignored unless the webview is inited and ready.
     * @param isSet If false, it clears the fragment ref from being active
     */
    protected void updateWebFragRef(boolean isSet) {
        // Registers this fragment with WebViewHolder only when inited and ready. Clearing empties
        // the holder whichever fragment is registered.
        WebViewHolder webHolderInst;

        try {
            webHolderInst = WebViewHolder.getInstance();

            if (isSet) {
                if (mWebViewInited && mWebviewReady) {
                    webHolderInst.setWebViewFragment(this);
                }
                else {
                    CLogger.log(TAG, Log.ERROR, "updateWebFragRef -- attempting to set FragRef before webview is ready, or during cleanup... IGNORING!");
                }
            }

            // Clear ref
            if (!isSet) {
                webHolderInst.clear();
            }
        }
        catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateWebFragRef -- problem: ", exc);
        }

    }  // updateWebFragRef

    /** Click listener that does nothing; used for snackbar actions that only dismiss.
     */
    private static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) { /* A NOOP here */ }
    }

    /** Hands the chosen upload file(s) to the page's file chooser callback; posted to the main thread.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class UploadCallback implements Runnable {
        // Raw callback type, so one runnable serves whatever ValueCallback the chrome client
        // holds; it is run on the main looper.
        private final ValueCallback callback;
        private final Uri[] results;

        UploadCallback(ValueCallback callback, Uri[] results) {
            this.callback = callback;
            this.results = results;
        }

        @Override
        public void run() {
            callback.onReceiveValue(results);
        }
    }

    /**
     * Loaded when no URL was saved before setup finished.
     */
    protected abstract void loadDefaultUrl();

    /**
     * Called on the handler thread by reloadData, for example after the page asks for a data
     * reload.
     */
    protected abstract void loadData();

    public abstract boolean loadPageWithId(@NonNull String pageId);

    protected abstract void reloadCurrentlySelectedPage();

    /**
     * Called with FORCED by reloadCurrPage after the current page is cleared.
     */
    public abstract void refreshPage(final RefreshMode refreshMode);

    protected void upgradeAccount(String productSKU, String featureName) {

        // Launches billing only when upgradeCapable is true, a handler exists, the parent is not
        // finishing, a launcher exists and BillingHelper builds an intent; each missing condition
        // is logged.
        CLogger.debugTagged( TAG, "request to upgradeAccount -- productId: "+productSKU+" ; featureName: "+featureName);

        if (upgradeCapable()) {
            if (getHandler() != null) {
                if ( !(parentIsFinishing()) ) {

                    ActivityResultLauncher<Intent> launcher = getBillingLauncher();
                    if (launcher != null) {
                        Intent billingIntent = BillingHelper.createBillingIntent(productSKU, featureName);
                        if (null!=billingIntent) {
                            launcher.launch(billingIntent);
                        } else {
                            CLogger.warn(TAG, "WARNING: " + getClassname() + ".upgradeAccount -- billingIntent is null!");
                            CLogger.log(TAG, Log.WARN, "Account Upgrades are not possible/enabled!");
                        }
                    } else {
                        CLogger.warn(TAG, "WARNING: " + getClassname() + ".upgradeAccount -- launcher is null!");
                    }
                } else {
                    CLogger.warn(TAG, "WARNING: " + getClassname() + ".upgradeAccount -- parent is about to exit!");
                }
            } else {
                CLogger.warn(TAG, "WARNING: " + getClassname() + ".upgradeAccount -- handler was null!");
            }
        } else {
            CLogger.log(TAG, Log.WARN, "Account Upgrades are not possible/enabled!");
        }
    }

    // indicates if overriding PWGWebViewFragment supports upgrades...
    protected boolean upgradeCapable() { return false; }

    // used/known by derived classes to log info
    protected void logDuration(final long start, @NonNull String msg, final int level, Object caller) {
        AppUtils.logElapsedTime(start, msg, level, caller);
    }

    // stops the current webview (if any); must run on the main thread
    private void stopBrowser() {
        // Checks for the main thread and acts only on a ready view; clearCache calls it before
        // clearing.
        ThreadPreconditions.checkOnMainThread();
        final PWGWebView webView = getWebView();
        if (webView != null) {
            stopBrowser(webView);
        }
    }

    // indicates webviewRef is available and fully loaded
    protected boolean webviewReady() {
        // Decided from the stored state, which changes only in updateCurrentState, so flag changes
        // show up here once that method has run.
        return ( getCurrentState().isUsable() );
    }

    //
    // ====================================================================================
    // various enums, classes, interfaces supporting class...
    //
    public boolean webviewLoading() {
        return mWebviewLoading;
    }

    /**
     * Timer task that shows the webview. It holds the fragment weakly, so a pending timer does not
     * keep a destroyed fragment in memory. The reference is cleared after one use, and
     * setDone(true) ends the task.
     */
    private static
    class AutoEnableWebviewTask extends BackgroundWorker {

        private WeakReference fragmentRef;

        private final static String R_TAG = "R-EnableWebviewRunnable";

        AutoEnableWebviewTask(final PWGWebViewFragment frag) {
            fragmentRef = new WeakReference(frag);
        }

        @Override
        public String getWorkerName() {
            return "EnableWebviewRunnable";
        }

        @Override
        protected String getDefaultTag() {
            return logAutoEnableTag();
        }

        @Override
        protected void doWork() {

            final String defaultTag = getDefaultTag();
            final boolean logItActive = logAutoEnableUpdates();

            try {
                final PWGWebViewFragment frag;
                if (null != fragmentRef) {
                    // Get, then clear: the task acts on the fragment at most once.
                    frag = (PWGWebViewFragment) fragmentRef.get();
                    fragmentRef.clear();
                } else {
                    frag = null;
                }
                if (frag != null) {
                    // frag is good...work with it...
                    frag.showWebview();

                    if (logItActive) {
                        CLogger.log(defaultTag, Log.VERBOSE, getWorkerName() + " -- main; showWebview called");
                    }
                } else {
                    CLogger.log(defaultTag, Log.VERBOSE, "main -- 'frag' was null. Exiting.");
                }
            } catch (Exception e) {
                CLogger.logWithPriority(defaultTag, Log.ERROR, "main -- problem: ", e);
            } finally {
                setDone(true);
            }
        }

        @Override
        protected void onLoopStopped() {
            if (null != fragmentRef) {
                fragmentRef.clear();
                fragmentRef = null;
            }
        }

        @Override
        protected void onAfterIteration() {
            if (logAutoEnableUpdates()) {
                CLogger.log(getDefaultTag(), Log.VERBOSE, getWorkerName() + " -- stopping(); didStart: " + isRunning());
            }
        }
    }

    /**
     * Timer task that shows the refresh menu when networking is available and the menu is not
     * visible. Like the webview task it holds the fragment weakly. When it stops, it also clears
     * the static field under mAutoRefreshLock, so autoEnableRefresh can post a new one.
     */
    private static
    class AutoEnableRefreshTask extends BackgroundWorker {

        private WeakReference fragmentRef;

        private final static String R_TAG = "R-EnableRefreshRunnable";

        AutoEnableRefreshTask(final PWGWebViewFragment frag) {
            fragmentRef = new WeakReference(frag);
        }

        @Override
        public String getWorkerName() {
            return "EnableRefreshRunnable";
        }

        @Override
        protected String getDefaultTag() {
            return logAutoRefreshTag();
        }

        @Override
        protected void doWork() {

            final String defaultTag = getDefaultTag();
            final boolean logItActive = logAutoRefreshUpdates();

            try {
                final PWGWebViewFragment frag;
                if (null != fragmentRef) {
                    frag = (PWGWebViewFragment) fragmentRef.get();
                    fragmentRef.clear();
                } else {
                    frag = null;
                }
                if (frag != null) {
                    // frag is good...work with it...

                    if ( PWConnectionHelper.hasNetworking() ) {

                        if ( !(frag.refreshMenuVisible()) ) {
                            frag.showRefreshMenu();

                            if (logItActive) {
                                CLogger.log(defaultTag, Log.VERBOSE, getWorkerName() + " -- main; showRefreshMenu called");
                            }
                        } else {
                            if (logItActive) {
                                CLogger.log(defaultTag, Log.VERBOSE, getWorkerName() + " -- main; refreshIcon is already visible");
                            }

                        }
                    } else {
                        if (logItActive) {
                            CLogger.log(defaultTag, Log.VERBOSE, "main -- still no internet. Exiting.");
                        }
                    }
                } else {
                    if (logItActive) {
                        CLogger.log(defaultTag, Log.VERBOSE, "main -- 'frag' was null. Exiting.");
                    }
                }
            } catch (Exception e) {
                CLogger.logWithPriority(defaultTag, Log.ERROR, "main -- problem: ", e);
            } finally {
                setDone(true);
            }
        }

        @Override
        protected void onLoopStopped() {
            if (null != fragmentRef) {
                fragmentRef.clear();
                fragmentRef = null;
            }
            synchronized(mAutoRefreshLock) {
                mAutoEnableRefreshRunnable = null;
            }
        }

        @Override
        protected void onAfterIteration() {
            if (logAutoRefreshUpdates()) {
                CLogger.log(getDefaultTag(), Log.VERBOSE, getWorkerName() + " -- stopping(); didStart: " + isRunning());
            }
        }
    }

    @Keep
    final
    class AndroidFragmentBridge implements JSFragmentBridge {

        /**
         * Shadows the fragment's TAG, so bridge logs carry their own tag.
         */
        final private String TAG = "AFBridge";

        // -----------------------------------------------------------------------------------------------
        // truncation methods -- minimize logged setData content...
        // -----------------------------------------------------------------------------------------------
        private static final int TRUNCATE_SETDATA_LENGTH = 100;
        /**
         * With this true, setData log text longer than TRUNCATE_SETDATA_LENGTH is cut.
         */
        private boolean TRUNCATE_SETDATA_LOGGING = true;
        /**
         * Builds a short log form of setData parameters: for the offshore app a copy of the first
         * object, otherwise {params[0]: params[1]}. A PWLogObj key has its value replaced. Text
         * over 100 characters, or any text after a PWLogObj hit, becomes 'TRUNCATED >> ' plus the
         * first min(length-1, 100) characters and ' ... '. A 250-character text keeps 100; a
         * 40-character one with PWLogObj keeps 39.
         */
        private String truncateSetDataData(final JSONArray params) {
            if (params == null) {
                return "";
            }
            JSONObject obj;
            try {
                if (isOffshoreApp()) {
                    obj = JSONUtils.copyJSONObject(params.getJSONObject(0));
                } else {
                    obj = new JSONObject();

                }
            } catch (Exception e) {
                CLogger.unconditionalInfoWithThrowable( TAG, "truncateSetDataData -- "+"problem getting 'data' ", e);
                return "";
            }
            JSONArray names;
            if (isOffshoreApp()) {
                names = obj.names();
            } else {
                names = new JSONArray();
                try {
                    final String getRidOfLintWarning = params.getString(0);
                    names.put(getRidOfLintWarning);
                    final Object ugh2 = params.opt(1);

                    obj.put(getRidOfLintWarning, ugh2);
                } catch (JSONException e) {
                    CLogger.unconditionalInfoWithThrowable(TAG, "truncateSetDataData -- " + "problem getting 'names'", e);
                }
            }
            boolean hitPWLogObj = false;
            final int len = names==null?0:names.length();
            if (len == 0) {
                return "";
            }
            String key;
            for (int i = 0; i < len; ++i) {
                try {
                    key = (String) names.get(i);
                    if ("PWLogObj".equals(key)) {
                        obj.put("PWLogObj", "-- logging truncated by truncateSetDataData --");
                        hitPWLogObj = true;
                        break;  // exit as soon as we know the target condition is true...
                    }
                } catch (Exception e) {
                    CLogger.unconditionalInfoWithThrowable( TAG, "truncateSetDataData -- "+"problem iterating over 'data' ", e);
                    // -- eat the exception (keep going)...
                }
            }

            String data = obj.toString();
            if (  ( (TRUNCATE_SETDATA_LOGGING) && (TRUNCATE_SETDATA_LENGTH < data.length() ) ) || (hitPWLogObj) ) {
                data = "TRUNCATED >> "+data.substring(0, Math.min(data.length()-1, TRUNCATE_SETDATA_LENGTH) )+" ... ";
            }
            return data;
        }

        // log native method requests
        public void log(BridgeLogReason reason, String p1) {
            // Logs by reason; native-method details appear only with bridge logging on.
            switch (reason) {
                case BILLING:
                    CLogger.debugTagged(TAG, "Billing enabled? (true) ");
                    break;
                case DATA:
                    CLogger.debugTagged( TAG, "smartPhoneData -- received");
                    break;
                case LOGOUT_LOGIN:
                    CLogger.debugTagged(TAG, "LOGOUT_LOGIN -- request logout/login");
                    break;
                case JS_ENABLE_SETTINGS:
                    CLogger.debugTagged(TAG, reason+""+p1);
                    break;
                case JS_NATIVE_METHOD:
                    if (mShowBridgeLogs) {
                        CLogger.verboseFormatted(TAG, reason + " -- " + p1);
                    }
                    break;
                case JS_HEALTH_CHECK_RESULT:
                    CLogger.info( TAG, reason + p1);
                    break;
                case JS_CLEAR_SETTINGS_CHANGES:
                case JS_CLEAR_DATA_CHANGES:
                    CLogger.debugTagged(TAG, "clear changes: " + reason + p1);
                    break;
                case JS_RELOAD_PAGE:
                case JS_RELOAD_DATA:
                    CLogger.debugTagged(TAG, "reload: " + reason + p1);
                    break;
                default:
                    CLogger.log(TAG, Log.VERBOSE, "Unknown reason of: " + reason);
                    break;
            }
        }


        // ------------------------------------------------------------
        // JavascriptInterface methods
        //
        @JavascriptInterface
        public void clearDataChanges(String tag) {
            // Called by the page after updatedData. The tag is only logged, and
            // DataManager.clearDirtyKeys clears the dirty keys.
            CLogger.debugTagged("%Inject", "clearDataChanges -- for: "+tag);
            DataManager.clearDirtyKeys();
        }

        @JavascriptInterface
        public void clearSettingsChanges(String tag) {
            // Called after updatedSettings with the quoted key list, which
            // SettingsManager.refreshPreviousSettings receives as text.
            if (mShowBridgeLogs) {
                CLogger.verboseFormatted("%Inject", "clearSettingsChanges -- for: " + tag);
            }
            SettingsManager.refreshPreviousSettings(tag);  // update settings map
        }

        @JavascriptInterface
        public void nativeMethod(@NonNull String action, String paramStr) {

            // Parses paramStr as a JSON array: null becomes an empty array, and invalid JSON is
            // replaced by an empty array in finally, with an error log. Builds a task description
            // and posts the work to TaskExecutor, so the call returns without waiting for it. The
            // task locks the JS API, runs actionJavascriptCallback, and unlocks again in finally
            // if the count is not back to 0.
            JSONArray params;
            CLogger.debugTagged(TAG, "nativeMethod -- called for: "+action);

            boolean couldConvertParams = false;
            try {
                if (paramStr == null) {
                    CLogger.info(TAG, " . params is null!");
                    params = new JSONArray();
                } else {
                    params = new JSONArray( paramStr );
                    couldConvertParams = true;
                }
            } catch (JSONException e) {
                CLogger.logWithPriority( TAG, Log.ERROR, "nativeMethod -- Unable to convert 'params' into JSONArray: ", e);
                params = null;
            }

            final int argCount = params==null?0:params.length();
            String debugLongParams = "-null-ParamStr-";
            try {
                if ("setData".equals(action)) {
                    if (couldConvertParams) {
                        truncateSetDataData(params);
                    }
                    debugLongParams = "_null_";
                } else {
                    debugLongParams = (params != null) ? params.toString() : debugLongParams;
                }
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "nativeMethod -- ",e);
                debugLongParams = "-invalid string-";
            } finally {
                if (params == null) {
                    params = new JSONArray();
                }
            }

            if (!couldConvertParams) {
                CLogger.log(TAG, Log.ERROR, "nativeMethod -- unable to convert values from javascript! Problems ahoy?...");
            }

            String keyP1;
            // Key for the description: the first parameter, or '-null-' if there is none;
            // setSetting uses the whole array, since it carries a key and value pair.
            keyP1 = params.optString(0, "-null-");
            if ("setSetting".equals(action)) {
                // ...form is key/param pair
                keyP1 = params.toString();
            }

            final String taskDescr = action + " ; key: " + keyP1;
            final int capturedArgCount = argCount;
            final int paramStrLen = debugLongParams.length();
            final String finalAction = action;
            final JSONArray callbackParams = params;

            DescribedTask task = new DescribedTask() {
                private final static String RUNNABLE_TAG = "JS.Api";
                @Override
                public void doWork() {
                    try {
                        // Refreshes the WebViewHolder reference on the task thread as well; it is
                        // set only while the view is ready.
                        updateWebFragRef(true); // populate/update cached references (if required)...

                        // Raises the count before the handler runs, so a handler that unlocks
                        // brings it back to 0.
                        int lockCount = incrementAndGetLockCount();
                        if (loggingJSApiChanges()) {
                            CLogger.log(RUNNABLE_TAG, loggingJSAPISeverity(), "nativeMethod -- LOCKING for '" + taskDescr + "'("+capturedArgCount+" params-size {"+paramStrLen+"}) ; api count now: " + lockCount);
                        }
                        actionJavascriptCallback( finalAction, callbackParams );
                    } catch (Exception e) {
                        CLogger.logWithPriority( RUNNABLE_TAG, Log.ERROR, "problem processing js bridge request", e);
                    } finally {
                        // Example: the count was 0, this task raised it to 1 and the handler did
                        // not unlock, so this finds 1 and injects an unlock that brings it back to
                        // 0. Other outstanding tasks also keep the count above 0 here.
                        if ( jsAPICount() != 0 ) {
                            CLogger.log( RUNNABLE_TAG, Log.ERROR, "***** nativeMethod -- "+finalAction+" << UNLOCKING; lock count should be 0, but was NOT!! *****");
                            inject_unblockJSApi("nativeMethod -- "+finalAction, RequestSource.BRIDGE);
                        }
                    }
                }
            };


            updateWebFragRef(true); // populate/update cached references (if required)...
            task.setDescription(taskDescr);
            TaskExecutor.post(task); // run asynchronously

        }

        @JavascriptInterface
        public void requestDataReload() {
            if (mShowBridgeLogs) {
                CLogger.verboseFormatted("%Inject", "requestDataReload {called by bridge} >> reloadData()");
            }
            log(BridgeLogReason.JS_RELOAD_DATA, "");
            reloadData();
        }

        @JavascriptInterface
        public void requestPageReload() { // requests on demand that a page reload...
            if (mShowBridgeLogs) {
                CLogger.verboseFormatted("%Inject", "requestPageReload {called by bridge} >> reloadCurrPage()");
            }
            log(BridgeLogReason.JS_RELOAD_PAGE, "");
            SettingsManager.replaceSettingIfPresent("App_ShouldRefreshAfterReload", Boolean.TRUE, "requestPageReload", RequestSource.NATIVE);
            reloadCurrPage();
        }

        @JavascriptInterface
        public void setHealthCheckResult(String result) {

            if (mShowBridgeLogs) {
                CLogger.verboseFormatted("%Inject", "setHealthCheckResult -- result: " + result);
            }

            if ( !("OK".equals(result)) ) {
                try {
                    log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, "setHealthCheckResult --  health check failed, result: " + result);

                    final Handler handler = getHandler();

                    if (handler == null) {
                        CLogger.log(TAG, Log.WARN, "setHealthCheckResult -- handler was null. Exiting...");
                        return;
                    }

                    handler.post( new Runnable() {
                        private final static String RUNNABLE_TAG = "RF-healthCheckFailed-webFrag";
                        @Override
                        public void run() {
                            try {
                                boolean encounteredLocalPage = loadedPageIsLocal();
                                boolean hasNetwork = PWConnectionHelper.hasNetworking();
                                boolean webviewReady = webviewReady();
                                String recoverySucceeded = "Not able to recover.";

                                if (!TextUtils.isEmpty(result)) {
                                    recoverySucceeded = result;
                                }

                                if (encounteredLocalPage) {
                                    recoverySucceeded += " {'local' page does not support bridging function callbacks!}";
                                }
                                if (!hasNetwork) {
                                    recoverySucceeded += " {networking down}";
                                }

                                CLogger.log(RUNNABLE_TAG, Log.ERROR, "setHealthCheckResult -- webview healthcheck failed. " + (webviewReady?recoverySucceeded:recoverySucceeded+" {webview not ready yet}"));

                                showHideCircularSpinner(false);
                                autoEnableRefresh(5);

                            } catch (Exception e) {
                                CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "problem: ", e);
                            }
                        }
                    } );

                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "setHealthCheckResult -- problem reloading page: ", e);
                    return;
                }
            } else {
                log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, " result: " + result);
            }
        }
    }
}
