package com.evledor.mobile.android.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppLogicException;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.util.AppHelper;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.PWConnectionHelper;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base-class from which to derive all fragments which show
 * App content via a WebView.
 */
@Keep
@SuppressWarnings("unused")
abstract public class PWGWebViewFragment extends PWFragmentBase implements View.OnKeyListener
                                                                          ,BaseDialogFragment.ResultListener
                                                                          {

    /** Fragment log-activity tag */
    private static final String TAG;

    /** Synch. object for maintaining static-fragref under multi-threads */
    private static final Object sWebviewLock;

    /** Synch object for gating/updating loading progress */
    private static final Object PROGRESS_LOCK;

    /** Activity-result launchers for the camera, the photo picker and the chooser */
    private e.d_2 mCameraLauncher;
    private volatile e.d_2 mPhotoPickerLauncher;
    private volatile e.d_2 mChooserLauncher;

    /** Current webview state */
    private volatile PWGWebViewState mWebViewState;

    // Flags used to track current state of the webview/background init
    private volatile boolean mWebViewBkgrdInitStarted;      /// One-time flag + state-tracking
    /**
     * These flags are the sole inputs to updateCurrentState; the derived state only changes when
     * that method runs.
     */
    private volatile boolean mWebViewResumed;               /// True, after successful resume
    private volatile boolean mWebviewSetupFailed;

    private volatile boolean mWebViewInited;
    private volatile boolean mWebviewReady;
    private volatile boolean mWebviewDestroyed;
    private volatile String mWebViewVersionStr;
    private volatile boolean mSetupComplete;
    @SuppressWarnings("unused")
    private volatile boolean mCleanupInProgress;
    @SuppressWarnings("unused")
    private volatile boolean mCleanupComplete;

    /**
     * Together with mWebviewReady, this turns the derived state into LOADED.
     */
    private volatile boolean mAnyContentLoaded;

    /** Circular spinner state */
    private volatile CircularSpinnerState mCircularSpinnerState;

    /**
     * Static, so the requested URL and the default user agent are shared by every fragment
     * instance.
     */
    private static String mURLRequested;
    private static String mDefaultUA;

    /** Whether the live site (rather than the test site) is in use */
    protected volatile boolean mIsLiveSite;

    /** HTML loading progress percentage */
    private volatile int mHTMLProgress;

    /** Number of resources on the page */
    @SuppressWarnings("unused")
    private volatile int mRsrcProgress;

    /** A reference to the base-webview instance itself */
    private volatile PWGWebView mGWebView;

    /** A reference to the layout manager for the webview */
    private volatile ViewGroup mWebArea;

    /** Map of header KV pairs to use for webview instance, set w/ Cookie, User-Agent */
    private static final Map<String, String> mHeaders;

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
                // names() yields null for an object with no keys, so a null array is treated as
                // zero entries.
                int count = (jCookieArr == null ? 0 : jCookieArr.length());
                for (int i = 0; i < count; i++) {
                    try {
                        // Keys are of the form "<domain>:X:<path>"
                        String tmp = (String) jCookieArr.get(i);
                        // Keys must split into exactly two parts. "a.com:X:/" gives ["a.com",
                        // "/"], but "a.com:X:" gives only ["a.com"], because split drops trailing
                        // empty strings. Such keys, and keys with no separator or more than one,
                        // are skipped.
                        domainPath = tmp.split(":X:");
                        if (2 == domainPath.length) {
                            domain = domainPath[0];
                            path = domainPath[1];
                            // The cookie is set on the domain part, with the value stored under
                            // the full, unsplit key.
                            cookieManager.setCookie(domain, jObj.getString(tmp));
                        }
                    }
                    catch (Exception jExc) {
                        // Caught per entry, so one bad key or value does not stop the remaining
                        // cookies from being set.
                        CLogger.errorWithThrowable(TAG, "setupCookies -- " + "problem #1", jExc);
                    }
                }
            }
            // Reported as success even when nothing was stored or some entries failed. Only an
            // exception outside the per-entry try makes this method return false.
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
        String tag = TAG + ".setupFileAccess -- ";
    	try {
            // The file-URL setting is applied only below API 30. Each setting has its own try, so
            // a failure in one does not skip the other.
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
            // Returns before super.setupFragment, so the base setup also runs only once per
            // fragment.
            CLogger.info(TAG, "setupFragment(" + this.getClassname() + ") already called.");
            return;
        }
        super.setupFragment(parentView);

        // The refs are assigned under sWebviewLock, the same lock that updateCurrentState and
        // showHideWebview hold.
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
        // Completing setup resets both cleanup flags.
        mCleanupInProgress = mCleanupComplete = false;
        CLogger.debugTagged(TAG,  "setupFragment(" + this.getClassname() + ")... done.");

    }  // setupFragment

    /** Method to setup the result callbacks for choosing and taking pictures
     */
    @Override
    protected void setupFragmentResultCallbacks() {

        final String tag = TAG + ".setupFragmentResultCallbacks -- ";

        super.setupFragmentResultCallbacks();

        // Setup the camera capture callback
        mCameraLauncher = this.registerForActivityResult(new f.i_2(),
                new e.b_2() {
                    public void handleCameraResult(e.a_2 result) {

                        // Set default; if, no valid data, value remains as such
                        Uri imageUri = Uri.EMPTY;

                        try {
                            // Check activity return status
                            if (result.b() == Activity.RESULT_OK) {

                                CLogger.debugTagged(PWGWebViewFragment.getLogTag(),"<CameraLauncher>.onActivityResult -- returned 'RESULT_OK'");

                                // Dereference the intent and extract URI of the captured image
                                Intent resultIntent = result.a();
                                // A null result intent is replaced by an empty one, so the extra
                                // lookup returns null instead of throwing.
                                Intent intent = (resultIntent != null ? resultIntent : new Intent());
                                // The extra key has to match the key the camera result is written
                                // under, or imageUri stays EMPTY.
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
                            CLogger.logWithPriority(PWGWebViewFragment.getLogTag(), Log.ERROR, "<CameraLauncher>.onActivityResult -- problem: ", jExc);
                        }
                        finally {
                            // Runs in finally, so the image-URI callback always fires: with
                            // Uri.EMPTY on cancel, on a missing or unparsable extra, or after an
                            // exception.
                            PWGWebViewFragment.invokeSetImageUri(PWGWebViewFragment.this, imageUri);
                        }

                    }  // handleCameraResult

                    @Override
                    public void onActivityResult(Object result) {
                        // This cast sits outside the try in handleCameraResult, so a result of
                        // another type throws before the image-URI callback can run.
                        handleCameraResult((e.a_2) result);
                    }

                });

        PWActivityBase.requireLauncherNonNull(mCameraLauncher, "'" + "mCameraLauncher" + "' is null");

        // If the photo picker is available, register the callback for it
        boolean pickerAvailable = te.b_2.f();
        // Exactly one of the picker or chooser launchers is registered, and the sanity check below
        // expects only that one.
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
                return;
            }
            try {
                // Thrown and caught at once so the log carries a stack trace. A missing picker
                // launcher is only logged and setup goes on, unlike the chooser case.
                throw new FragmentStateException(tag + "Picker IS available, AND 'mPhotoPickerLauncher' is null!");
            }
            catch (Exception exc) {
                CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", exc);
            }

        }
        else {
            PWActivityBase.requireLauncherNonNull(mChooserLauncher, "'" + "Picker is unavailable, AND mChooserLauncher" + "' is null!");
        }

    }  // setupFragmentResultCallbacks

    /** Method to display a UI activity monitor
     */
    protected void showCircularSpinner() {
        showHideCircularSpinner(true);
    }

    /** Shows the given dialog fragment under the given tag, with this fragment as its result listener */
    public void showDialogFragment(BaseDialogFragment dialog, String dialogTag, int requestCode) {
        // Being off the main thread is only logged; the dialog is still recorded and displayed.
        if (!AppUtils.isMainThread()) {
            CLogger.log(TAG, Log.ERROR, "showDialogFragment -- " + "yikes, not on main thread!");
        }
        setErrorDialog(dialog);
        dialog.setResultListener(this, requestCode);
        dialog.displayDialog(getSupportFragmentManager(), dialogTag);
        CLogger.log(TAG, Log.DEBUG, "showDialogFragment -- displaying dialog with tag: " + dialogTag);
    }

    /** Method to show or hide the circular spinner
     * 1) If at "show" signal, and currently hidden -- change state to shown.
     * 2) If at "hide" signal, and currently showing -- change state to hidden.
     **/
    protected void showHideCircularSpinner(final boolean timerState) {
        final String tag = TAG + ".showHideCircularSpinner -- ";

        // A repeated show or hide request toggles nothing and only refreshes the derived state.
        // UNSET matches neither TRUE nor FALSE, so the first call always performs a transition,
        // which keeps the webview and the spinner in opposite visibility.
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

        final String tag = TAG + ".showHideWebview -- ";

        // When not on the main thread, the change is posted via the handler,
        // so the handler must not be null in that case.
        boolean onMainThread = AppUtils.isMainThread();
        // The handler is fetched only off the main thread; on the main thread it stays null and
        // the runnable runs inline.
        Handler handler = (onMainThread ? null : getHandler());

        // ============
        // Sanity checks
        // ============
        try {
            // A null web area or webview is logged at debug level and the call is dropped. A
            // missing handler off the main thread is logged as an error.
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
                    if (getWebArea(PWGWebViewFragment.this) != null) {
                        // The web area is looked up again when the runnable runs, since a posted
                        // run may come after the view tree is gone. Visibility is set only when it
                        // actually differs.
                        boolean isCurrentlyVisible = getWebArea(PWGWebViewFragment.this).getVisibility() == View.VISIBLE;
                        if (showWebview && !isCurrentlyVisible) {
                            getWebArea(PWGWebViewFragment.this).setVisibility(View.VISIBLE);
                        }
                        else if (!showWebview && isCurrentlyVisible) {
                            getWebArea(PWGWebViewFragment.this).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                catch (Exception exc) {
                    CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "run -- problem: ", exc);
                }
            }
        };
        // When posting, only the enqueue happens under sWebviewLock, and the runnable later runs
        // without it. The inline path runs while holding both this lock and the method's monitor.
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

        final AppCompatActivity activity = AppHelper.getAppCompatActivity();

        // Without an activity or a handler the snackbar is dropped silently.
        if (activity == null) {
            return;
        }

        // A null or empty message is replaced by a placeholder. A non-null prefix is joined with
        // ": ", so "Upload" and "failed" become "Upload: failed", while an empty prefix gives ":
        // failed".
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
                Snackbar snackbar = AppUtils.makeSnackbar(
                         activity
                        ,finalMessage
                        ,Snackbar.LENGTH_INDEFINITE
                        ,label
                        ,new NoOpClickListener()
                );
                // A null snackbar from makeSnackbar is skipped rather than shown.
                if (snackbar != null) {
                    AppUtils.showSnackbar(snackbar, styleOption);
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
        hideCircularSpinner();
    }

    protected void signalApplyInsets() { }

    /**
     * Invocation hook, called once the webview is ready; handles any pending
     * browser cache clear request.
     */
    protected void signalWebviewReady() {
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
                    // The combined progress is not used here; the view is forced to 100 and
                    // complete regardless.
                    PWGWebViewFragment.getCombinedProgress(PWGWebViewFragment.this);
                    PWGWebViewFragment.updateLoadingProgressView(PWGWebViewFragment.this, 100, true);
                }
                catch (Exception exc) {
                    CLogger.logWithPriority(PWGWebViewFragment.getLogTag(), Log.ERROR, "signalLoadingProgressDone -- problem: ", exc);
                }
            }
        });

    }  // signalLoadingProgressDone

    /** Checks for a network connection and records the result.
     * @return true if connected */
    public boolean testForConnection() {
        boolean connected = false;
        try {
            // If isConnected throws, the network-available flag is left unchanged and false is
            // returned.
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
                    // Only HTML progress is used, and 91 or more counts as complete: 91 gives
                    // complete, 90 does not.
                    boolean complete = (91 <= combinedProgress);
                    PWGWebViewFragment.updateLoadingProgressView(PWGWebViewFragment.this, combinedProgress, complete);
                }
                catch (Exception exc) {
                    CLogger.logWithPriority(PWGWebViewFragment.getLogTag(), Log.ERROR, "updateLoadingProgress -- problem: ", exc);
                }
            }
        });
    }

    public void updateCookieStore(String baseURL) {
        final String tag = getClassname() + ".updateCookieStore -- ";
        // A null URL is logged and ignored, so the session cookie is not read.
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
        synchronized (sWebviewLock) {
            // The checks run in precedence order: DESTROYED, READY, FAILED, INIT_COMPLETE,
            // INIT_STARTED. Moving a branch changes which state wins when several flags are set
            // together.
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
                // Only reached when the inited, ready, failed and destroyed flags are all false,
                // so this reduces to mWebViewResumed alone: ZOMBIE when not resumed, UNKNOWN when
                // resumed although background init never started.
                mWebViewState = (!mWebViewInited && !mWebviewReady && !mWebviewSetupFailed && !mWebviewDestroyed
                        && !mWebViewResumed) ? PWGWebViewState.ZOMBIE : PWGWebViewState.UNKNOWN;
            }
            // LOADED overrides whatever the chain above chose, including DESTROYED, whenever the
            // ready and content-loaded flags are both still set.
            if (mWebviewReady && mAnyContentLoaded) {
                mWebViewState = PWGWebViewState.LOADED;
            }
            if (AppUtils.isDebugMode()) {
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
            // Only debug builds throw here; otherwise UNKNOWN is kept silently. The lock is
            // released as the exception leaves the synchronized block.
            if (PWGWebViewState.UNKNOWN == mWebViewState && AppUtils.isDebugMode()) {
                throw new AppLogicException(TAG + ".updateCurrentState -- UNKNOWN state; logic error?");
            }
        }
    }  // updateCurrentState

    /** Method to attempt to update user-agent dynamically */
    public boolean updateUserAgent() {

        boolean success = false;
        try {
            if (mGWebView == null) {
                CLogger.log(TAG, Log.WARN, "updateUserAgent -- unable to specify User-Agent as webview is null!");
                // This early return, and the one below, skips the stack-trace log at the end; only
                // exceptions and failures after these checks reach it.
                return false;
            }

            // If container not ready, nothing to do yet
            if (!mWebViewInited) {
                // The user agent is only applied once the webview is inited; callers get false
                // until then.
                return false;
            }

            // Get base-user agent in use prior, to build on
            saveDefaultUserAgent();
            String PWG_USER_AGENT = SettingsStore.getInstance().getUserAgent();

            CLogger.log(TAG, Log.INFO, "updateUserAgent -- webview default User-Agent presently: " + mDefaultUA);
            CLogger.log(TAG, Log.INFO, "updateUserAgent -- V1Settings User-Agent is: " + PWG_USER_AGENT);

            // The stored agent and the version string are joined with no separator. A null version
            // string would be appended as the text "null".
            String userAgent = PWG_USER_AGENT + mWebViewVersionStr;

            // Set the User-Agent header and the webview's User-Agent
            if (mHeaders != null) {
                // mHeaders is static and shared by all instances. Its User-Agent is set only the
                // first time, so later changes reach the webview settings but not the header.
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
        WebViewHolder webHolderInst;

        try {
            webHolderInst = WebViewHolder.getInstance();

            if (isSet) {
                // Setting is honoured only when the webview is both inited and ready; otherwise
                // the holder keeps its previous fragment.
                if (mWebViewInited && mWebviewReady) {
                    webHolderInst.setWebViewFragment(this);
                }
                else {
                    CLogger.log(TAG, Log.ERROR, "updateWebFragRef -- attempting to set FragRef before webview is ready, or during cleanup... IGNORING!");
                }
            }

            // Clear ref
            if (!isSet) {
                // Clearing calls the holder's clear() without checking which fragment it currently
                // holds.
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

    /** Click listener that dismisses the permission snackbar and requests the upload permission dialog */
    private class PermissionSnackbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The snackbar is dismissed before the permission dialog is requested.
            PWGWebViewFragment.this.dismissPermissionSnackbar();
            PWGWebViewFragment.requestUploadPermissionDialog(PWGWebViewFragment.this);
        }
    }

    /**
     * State variable that indicates whether the spinner is visible or not
     */
    public enum CircularSpinnerState {
         /**
          * UNSET is the state before any show or hide, so the first request of either kind is
          * always applied.
          */
         UNSET
        ,TRUE
        ,FALSE
    }  // enum CircularSpinnerState

}  // class PWGWebViewFragment
