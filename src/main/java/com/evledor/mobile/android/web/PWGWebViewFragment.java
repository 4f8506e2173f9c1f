package com.evledor.mobile.android.web;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import androidx.annotation.Keep;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;

import e.d_2;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment hosting the EvleDor {@link PWGWebView}.
 */
@Keep
public abstract class PWGWebViewFragment extends PWFragmentBase
        implements View.OnKeyListener, BaseDialogFragment.ResultListener
{
    private static final String TAG = "PWGWebViewFragment";

    public static final boolean RSRC_AFFECT_PROGRESS = false;

    public static final String CONNECT_FAILURE = "Cannot connect to EvleDor. ";

    private static final AtomicInteger sInstanceCount = new AtomicInteger();
    private static boolean sLimitInstances;
    private static final Object sWebviewLock = new Object();
    private static final CopyOnWriteArrayList<String> sUuids = new CopyOnWriteArrayList<>();
    private static final Object sLoadLock = new Object();
    private static final Object sSetupLock = new Object();
    private static final Object PROGRESS_LOCK = new Object();

    private final String HEALTH_CHECK_OK = "OK";
    private final String HEALTH_CHECK_FAILED = "FAILED";


    /**
     * These pieces are combined around a script, e.g. JS_FUNC_START + JS_TRY_START + code +
     * JS_TRY_END + JS_FUNC_END. This runs the code in its own function scope, and any thrown error
     * is logged to the page console. JS_TRY_END_SILENT drops the error instead.
     */
    public static final String JS_FUNC_START = "(function () { ";
    public static final String JS_FUNC_END   = "})();";
    public static final String JS_TRY_START  = "try { ";
    public static final String JS_TRY_END    = " } catch(err) { console.log('caught exception: '+err); } ";
    public static final String JS_TRY_END_SILENT = " } catch(err) {} ";


    private volatile int mWebViewVersion;
    private volatile String mWebViewVersionStr = null;
    protected volatile boolean mIsLiveSite;
    private volatile boolean mAddWebViewManually = false;
    private volatile boolean mTotalComplete = false;
    private volatile int  mRsrcProgress = 0;

    private volatile String mUnique;
    private volatile boolean mWebviewSetupFailed = false;

    private volatile String mPageURL = null;
    private volatile boolean mSetupComplete = false;

    private volatile boolean mCleanupInProgress = false;
    private volatile boolean mCleanupComplete = false;
    private volatile ViewGroup mWebArea = null;
    private volatile PWGWebView mGWebView = null;
    private d_2 mCameraLauncher;
    private volatile d_2 mChooserLauncher;
    private volatile d_2 mPhotoPickerLauncher;
    private volatile int mRequestChooserPermsCount = 0;
    private volatile Snackbar mPermissionSnackbar;

    protected volatile Bundle mExtras = null;
    private volatile int mJSAPILockCount = 0;
    private volatile String mLastCallbackName;

    private volatile boolean mDisableAutocomplete = false;
    private static String mDefaultUA;

    private volatile boolean mAnyContentLoaded = false;
    private volatile boolean mWebviewReady = false;
    private volatile CircularSpinnerState mCircularSpinnerState;

    private volatile BaseDialogFragment mErrorDialog;

    private volatile Thread mSetupThread     = null;
    private volatile PWGWebViewState mWebViewState = null;

    private volatile PWGCookieMgr mPWGCookieMgr;
    private volatile PageTimerManager mPageTimerMgr;
    private volatile Runnable mRefreshPageRunnable;
    private volatile PWGWebViewClient mWebClient;
    private volatile PWGWebChromeClient mWebChromeClient;
    private volatile AnimateHorizontalProgressBar mWebViewProgress;
    private volatile boolean mWebViewBkgrdInitStarted;
    private volatile boolean mWebViewInited;

    private volatile boolean mInitialCacheModeSet = false;
    private volatile int mCacheMode   = CACHE_MODE_UNSET;
    /**
     * Sentinel chosen outside every cache mode value, so "no mode chosen yet" can never be
     * mistaken for a real mode.
     */
    private static final int CACHE_MODE_UNSET = -1000;

    private static final int LOAD_CACHE_ELSE_NETWORK = 1;
    private static final int LOAD_CACHE_ONLY = 3;
    private static final int LOAD_DEFAULT = -1;
    private static final int LOAD_NO_CACHE = 2;
    private static final int LOAD_OFFLINE = 3;
    private static final int LOAD_ONLINE = -1;

    private volatile boolean mOnResumeFired = false;
    private volatile boolean mWebviewLoading = false;
    private volatile boolean mWebViewResumed = false;
    private volatile boolean mWebviewDestroyed = false;

    private static final String FRAGMENT_BRIDGE_NAME                 = "android";
    private static final String FRAGMENT_JS_INTERNAL_CALLBACK_NAME   = "app.client.response.";

    @Keep
    public static final String PWV_TAG = "PWF.webview";

    private static final String ENABLEWEVIEW_TAG = "enablewebview_tag";
    private static volatile AutoEnableWebviewTask mAutoEnableWebviewRunnable = null;
    private static String AUTOENABLEWEBVIEW_TAG = "aew";
    private static final Object mAutoEnableLock = new Object();

    private static final String ENABLEREFRESH_TAG = "enablerefresh_tag";
    private static volatile AutoEnableRefreshTask mAutoEnableRefreshRunnable = null;
    private static String AUTOENABLEREFRESH_TAG = "aer";
    private static final Object mAutoRefreshLock  = new Object();

    private static final Map<String,String> mHeaders = new HashMap<>();

    private volatile OpenClosedState mOpenClosedState = OpenClosedState.CLOSED;
    private volatile ValueCallback<Uri[]> mFileChooserCallback = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] uris) {

            int count = 0;

            if (uris != null) {
                count = uris.length;
            }

            // Resets the path and the updated flag together with the Uri, before the new value is
            // set.
            clearImageUri();

            // An empty or null array is replaced with a single Uri.EMPTY, so uris[0] below is
            // always in range. count stays 0, so the loop is skipped and the "no valid Uri's"
            // warning is also logged.
            if (count == 0) {
                CLogger.log(TAG, Log.WARN,
                    "FileChooserCallback.onReceiveValue -- received null/empty Uri[]. " + "Continuing...");

                uris = new Uri[]{Uri.EMPTY};
            }

            boolean ok = false;

            // The scan for a non-null entry only decides whether to warn. It does not change which
            // entry is passed on.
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

            // Only the first element is passed on, even when it is null and a later entry is not.
            setImageUri(uris[0]); // using only 1st URI

        }
    };

    private volatile boolean mFirstCameraPermissionRequest = true;
    private volatile boolean mCameraAllowed = false;
    private volatile boolean mPickerAllowed = false;
    private volatile boolean mShowBridgeLogs    = false;


//***********************//
//***** UPLOAD-RELATED *****//
//***********************//

    private volatile Uri    mImageUri = null; // photo being taken
    private volatile String mImagePath = null; // photo being taken (file location)
    private volatile boolean mImageUriUpdated = false;
    private static final String UPLOAD_TAG = "Webview.Upload";
    private static final String CACHE_LOAD = "CacheLoad";

    private static final String WINDOW                               = "window.";
    private final static String INJECT_TAG                           = "%Inject";
    private static final String JSAPI_TAG                            = "JS.Api";
    private final static boolean LOG_LOAD                            = false;
    public  static final String WEBVIEW_DEBUG                        = "WebDebug";
    private static final boolean PAUSE_WEBVIEW                       = false;
    private static String mURLRequested;

    private static final int MAX_HTML_PERCENTAGE = 91;
    private static final int COMBINED_PERCENTAGE = 91;
    private static final int COMPLETE_PROGRESS_PERCENTAGE = 100;
    private static final int  PER_RSRC_PROGRESS = 0;
    private static final int MAX_EXPECTED_RESOURCES = 50;
    private static final int MAX_RSRC_PERCENTAGE = 0;
    private volatile int mHTMLProgress = 0;
    private static final int ENABLEWEBVIEW_PERCENTAGE = 9;
    private static final AtomicInteger sRequestNumber = new AtomicInteger(0);
    private volatile boolean mWebViewConnected = false;

    private ValueCallback<String> mInjectionResult = new ValueCallback<String>() {

        @Override
        public void onReceiveValue(String s) {
            // evaluateJavascript reports a script that yields undefined or null as the string
            // "null". Any other result, including a returned value, is logged as an error.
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

    public enum CircularSpinnerState {
        UNSET,
        TRUE,
        FALSE
    }

    private static String mUnlockJSApiPrefix;
    private static String mUnlockJSApiSuffix;
    private static final Object JS_LOCK = new Object();
    private static boolean mIsClientApp;
    private static boolean mIsCurrentApp;
    private static boolean mIsOffshoreApp;

    static {
        // JS that releases the JS API lock on the page after a short delay
        StringBuilder builder = new StringBuilder(200);
        // Concatenating the prefix and the suffix with nothing between them gives:
        // setTimeout(function() { window.app.client.response.done(); }, 1);
        builder.append("setTimeout(function() { ");
        builder.append(WINDOW + FRAGMENT_JS_INTERNAL_CALLBACK_NAME + "done(); ");
        mUnlockJSApiPrefix = builder.toString();
        // The builder is reused, so it must be emptied before the suffix is built.
        builder.setLength(0);
        mUnlockJSApiSuffix = builder.append("}, 1); ").toString();
    }

    public PWGWebViewFragment() {
        init(true);
    }


    private void actionState() {

        String deliveredAction;

        // Holds the instance lock, so state checks and the actions they trigger do not interleave
        // on the same fragment.
        synchronized (this) {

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
                    runSetup();
                    break;

                // These states take no action here. Setup is still pending, so the method must be
                // called again once the state moves on.
                case UNKNOWN:
                case INIT_STARTED:
                    break;

                default:
                    showHideLoadingIndicator(false);

                    // getResources() throws IllegalStateException when the fragment is not
                    // attached. Only in that case is the exception message appended to the
                    // fallback text.
                    try {
                        deliveredAction = getResources().getString(R.string.webview_loading_failed);
                    } catch (Exception e) {

                        deliveredAction = "Unable to display content." + ((e instanceof IllegalStateException) ?
                                " (unable to get resource; R.string.webview_loading_failed) " + e.getMessage() :
                                " (unable to get resource; R.string.webview_loading_failed) ");
                    }

                    CLogger.log(TAG, Log.ERROR,"actionState -- FAILED; "+deliveredAction);

                    // A visible fragment shows the failure to the user. Otherwise the fragment is
                    // finished, since there is no one to show it to.
                    if (isVisible()) {
                        AppUtils.showMessage(deliveredAction);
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
        boolean interface1Added = false;
        boolean interface2Added = false;
        boolean interface3Added = false;

        // Nothing is attached and no dialog is shown when the web view has not been created.
        if (mGWebView != null)
        {

            String message = "\n\n\n\n(Failed to setup web client.)";
            String detail = null;
            Resources resources = null;

            Context parent = getParentActivity();

            if (parent != null) {
                resources = parent.getResources();
            }

//************************************************//
//***** CREATE PWG JS BRIDGE                 *****//
//***** FOR JAVASCRIPT API EXTENSIONS TO WEB *****//
//************************************************//

            try {

                // Each of the three setup steps is tried on its own, so a failure in one does not
                // skip the others. A false return from setupJSBridge() counts as a failure but
                // sets no detail text.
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
                // On success this discards the default message and carries over any bridge or web
                // client detail. That detail is null when both earlier steps succeeded.
                message = detail;
                interface3Added = true;

            } catch (Exception ex) {

                // When the chrome client fails and no string resource is found, message keeps its
                // initial fallback text, not the earlier detail.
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

                // message is null only when every step before the chrome client succeeded and the
                // chrome client succeeded too.
                if (message != null) {
                    message2 += message;
                }

                OkDialog dialog = (OkDialog) OkDialog.makeOkDialog(title, message2);
                // The dialog's result is delivered back to this fragment through ResultListener
                // under Consts.ORC_OK_DIALOG.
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
        // Two pairs of constants share a value: LOAD_ONLINE and LOAD_DEFAULT are both -1, and
        // LOAD_OFFLINE and LOAD_CACHE_ONLY are both 3. The first matching branch wins, so -1
        // returns "LOAD_ONLINE" and 3 returns "LOAD_OFFLINE". Reordering these checks changes the
        // names reported.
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

    private boolean circularSpinnerShown() {
        // UNSET, FALSE and a null field all count as not shown.
        return (CircularSpinnerState.TRUE == mCircularSpinnerState);
    }

    private void cleanupComplete() {

        // The lock is static, so cleanup is serialised across all instances.
        synchronized(sWebviewLock) {

            try {
                // Order matters here. The cached reference and the web view are dropped before the
                // base cleanup runs, and mCleanupComplete is set before reset() and
                // updateCurrentState(), so the recomputed state sees the cleanup as done.
                updateWebFragRef(false); // remove cached mWebViewFrag
                mGWebView = null;
                CLogger.unconditionalInfo("f!!", getInstance()+TAG+".cleanupComplete - about to call: super.cleanupFragment ...");
                super.cleanupFragment();
                mCleanupComplete = true;
                reset();
                updateCurrentState();

            } catch(Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR,"problem in cleanupComplete",ex);
            }

        }
    }

    private void cleanupErrorDialog() {
        dismissDialogFragment();
    }

    /**
     * Delete files older than numDays days, also in subfolders; returns the number deleted.
     */
    private static int clearCacheFolder(final File dir, final int numDays) {

        int deletedFiles = 0;

        if (dir!= null && dir.isDirectory())
        {
            try {

                File[] files = dir.listFiles();

                // listFiles() returns null on an I/O error. That case is treated as nothing
                // deleted.
                if (files == null) return deletedFiles;

                for (File file: files)
                {
                    // Subfolders are pruned before the folder itself is checked. A folder is then
                    // judged by its own lastModified, and File.delete() fails on a folder that
                    // still holds files, so only emptied, old folders are removed and counted.
                    if (file.isDirectory()) {
                        deletedFiles += clearCacheFolder(file, numDays);
                    }

                    final long now    = new Date().getTime();
                    // The cutoff is recomputed for each entry. For numDays = 7 it is now minus
                    // 604,800,000 ms. With numDays = 0 every entry older than now qualifies. The
                    // 1000L literal keeps the product in long arithmetic, so large day counts do
                    // not overflow int.
                    final long age    = now - (1000L * 60 * 60 * 24 * numDays);

                    if (file.lastModified() < age)
                    {
                        String filename = file.getName();

                        // Only successful deletions are counted. A folder removed here counts as
                        // one, alongside its files counted by the recursive call.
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

        // Locale.US keeps the digits in the log message the same on every device locale.
        CLogger.info(TAG,String.format(Locale.US,"Starting cache prune, deleting files older than %d days", numDays));

        int deletedFiles = clearCacheFolder(context.getCacheDir(), numDays);

        CLogger.info(TAG,String.format(Locale.US,"Cache pruning completed, %d files deleted", deletedFiles));

    }

    private void clearImageUri() {
        mImageUri = null;
        mImagePath = null;
        mImageUriUpdated = false;

    }

}
