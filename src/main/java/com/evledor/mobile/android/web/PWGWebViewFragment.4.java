package com.evledor.mobile.android.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.intro.SupportedLocale;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.util.ThreadUtils;
import com.evledor.mobile.android.xweb.JSFragmentBridge;
import com.evledor.task.DescribedTask;
import com.evledor.task.SerialTaskQueue;
import com.evledor.util.BaseDialogFragment;

import mediapermissions.MediaPermissions;
import mediapermissions.PermissionRequestResult;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Root Android Fragment supporting all aspects of WebView processing.
 * <p>
 * Override to add any custom features into the web view.
 */
@SuppressWarnings("WeakerAccess")
@Keep  // to prevent proguard from stripping _out_ the class information
public abstract class PWGWebViewFragment extends PWFragmentBase
        implements View.OnKeyListener, BaseDialogFragment.ResultListener {

    private static final String TAG;

    /**
     * Default User Agent before it was changed to add some key substring.
     * Used to detect if agent already updated to prevent re-adding the same substring.
     */
    private static String mDefaultUA = null;

    /** Url requested.  Preserved for SSL failure retries. */
    private static String mURLRequested = null;

    /** http-header's */
    private static final Map<String, String> mHeaders;

    /**
     * START-TIMING/CONTROL-RELATED variables
     * <p>
     * Controlling/timing: Thread used by runSetup() to wait until the webview is created
     */
    private volatile Thread mSetupThread;

    /** Lock me to prevent multiple mSetupThread threads running! */
    private static final Object sSetupLock;


    /**
     * WEBVIEW INFORMATION section (loading progress)
     */
    private volatile AnimateHorizontalProgressBar mWebViewProgress;

    /**
     * Internal object to synchronize progress updates so the correct calculations can be made.
     * <blockquote>
     * <i>Object is static so it _sort of_ acts like a Class.class</i>
     * </blockquote>
     * */
    private static final Object PROGRESS_LOCK;

    /**
     * Progress value for this main HTML page and resources embedded on that web page.
     * <p>Values valid [1, 100]. Although "0" is not depicted by the browser or web debugging tools,
     * use of this value helps with determining if at least 1 visit has taken place!</p>
     */
    private volatile int mHTMLProgress = 0;   // backing data for HTML loading progress

    /**
     * Progress value for resources embedded on the main HTML page.
     * <p>Values valid [1, 100]. Setting is allowed to help with implementing functionality.</p>
     */
    private volatile int mRsrcProgress = 0;   // backing data for RSRC loading progress

    /**
     * Set to {@code true} when all identified and reported resources have finished loading.
     * <p>Is it possible that not all resources are identified/reported for various reasons. This
     * then might not get set to {@code true} if the page does not update the associated value in the
     * JavaScript context.</p>
     */
    private volatile boolean mTotalComplete = false;   // indicate when total load is complete

    /** Webview still needs to be loaded? */
    private volatile boolean mWebViewInited = false;  // internal flag; {@code true} when webview fully created and inflated

    /** Webview loaded/ready to GO! */
    private volatile boolean mWebviewReady = false;  // internal flag

    /** Webview is currently resumed */
    private volatile boolean mWebViewResumed = false;  // internal flag

    /** Webview network indicator -- available/unavailable */
    private volatile boolean mWebViewConnected = false;  // internal flag for connection availability; not certain of this default value

    /** Indicate if initial cache mode has been set. Used to ensure is set only once! */
    private volatile boolean mInitialCacheModeSet = false;

    /** Version of the installed WebView */
    private volatile int mWebViewVersion;

    /** WebView package and version, formatted for appending to other text */
    private volatile String mWebViewVersionStr;

    /** {@code PWGWebView} -- extends {@code WebView} */
    private volatile PWGWebView mGWebView;  // customized WebView

    /** Client customizations for WebView */
    private volatile PWGWebViewClient mWebClient;
    /** Client customizations for WebView */
    private volatile PWGWebChromeClient mWebChromeClient;

    /** Area where the WebView lives. Pass to {@link #showHideWV(PWGWebView, boolean)} to change visibility when that is needed!*/
    private volatile ViewGroup mWebArea;

    /** Error dialog -- One of {@link #mErrorDialog} or {@link #mPermissionSnackbar} can be active at a time. */
    private volatile BaseDialogFragment mErrorDialog = null;   // Dialog to hold error information

    /**
     * Permission request progress -- if that is needed.
     * Can be dismissed or tracked for possible completion.
     * */
    private volatile Snackbar mPermissionSnackbar;

    /** Cookie related info */
    private volatile PWGCookieMgr mPWGCookieMgr;

    /** Key to identify last returned value from JS function */
    private volatile String mLastCallbackName;

    /**
     * UPLOAD helpers. Upload helpers included here because the entire process started with the
     * use of the web client sub-class of {@code WebChromeClient} and has been modified for
     * upload processing, including permissions processing.</p>
     * <p>
     * Booleans intended to cache user responses.</p>
     * */
    private volatile boolean mCameraAllowed = false;


    /** Dismisses the permission snackbar when its action is clicked, then hands over to the fragment. */
    private class PermissionSnackbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Dismiss first so the snackbar is gone before the fragment acts on the click.
            PWGWebViewFragment.this.dismissPermissionSnackbar();
            PWGWebViewFragment.handlePermissionSnackbarAction(PWGWebViewFragment.this);
        }
    }


    /** Tell the user that uploads are disabled, if the needed permission was denied. */
    private void requestUploadPermissionDialog() {
        final PermissionRequestResult requestResult = MediaPermissions.checkUploadPermissions(true);

        // Only a denied result shows the snackbar; every other result leaves the user uninformed
        // here.
        if( PermissionRequestResult.PERMS_DENIED == requestResult ) {
            showSnackbarMessageWithListener("Uploads disabled; required permission not granted",
                    "\n\tTo change, edit AcmeWeather app's \"Files and Media\" permission using the (Android) Settings app.",
                    "Ok", R.color.snackbar_permissionrequestfailed_background_colour);
        }
    }


    private void requestUploadPermissions() {
        final String TAG_METHOD = TAG + ".requestUploadPermissions -- ";
        final PermissionRequestResult requestResult = MediaPermissions.checkUploadPermissions(false);

        // Only NOT_REQUESTED goes on to the dialog. The denied and unsupported results are just
        // logged, and any other result returns silently.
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
        // Counts are reset under PROGRESS_LOCK first, even when no progress view exists or the
        // view update is never posted.
        resetProgressCounts(true);

        // Read the volatile field once, so the posted runnable works on the same bar even if
        // resetViews() nulls the field before it runs.
        final AnimateHorizontalProgressBar progressBar = mWebViewProgress;
        if( progressBar == null ) {
            return;
        }

        // Views may only be changed on the main thread; from any other thread the update is
        // posted. With no handler, the counts stay reset but the bar keeps its old value.
        if( ThreadUtils.isMainThread() ) {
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


    private void resetLoadingProgressView(AnimateHorizontalProgressBar bar) {
        bar.setProgress(0);
        // After zeroing the bar it is set to 1, the lowest valid progress value, matching the
        // count reset with htmlStarted = true.
        updateLoadingProgressView(1, false);
    }


    private void resetProgressCounts(boolean htmlStarted) {
        synchronized (PROGRESS_LOCK) {
            // 1 rather than 0 marks that an HTML load has started, since 0 means no visit has
            // taken place yet.
            mHTMLProgress = htmlStarted ? 1 : 0;
            mRsrcProgress = 0;
            mTotalComplete = false;
        }
    }


    /** Clear view related references; the webview and clients are expected to already be released. */
    private void resetViews() {
        final String TAG_METHOD = TAG + ".resetViews -- ";
        final PWGWebView webView = mGWebView;
        final String NULL_TEXT = "-null-";

        // Both references are dropped even though they should already be null; the error log
        // records that release did not happen earlier.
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

        // These references are dropped without dismissing the dialog or snackbar.
        mErrorDialog = null;
        mPermissionSnackbar = null;
        mWebViewProgress = null;
    }


    private void resumeWVTimers(@NonNull PWGWebView webview) {
        if( webview == null ) {
            throw new IllegalArgumentException("resumeWVTimers -- 'webview' cannot be null");
        }
    }


    /** Start a thread that waits until the webview is inited and then continues the setup. */
    private void runSetup() {
        synchronized (sSetupLock) {
            // Only the first call on an instance creates and starts the thread. mSetupThread is
            // never cleared here, so later calls do nothing. The lock is static, so this check is
            // serialized across all fragment instances.
            if (null == mSetupThread) {
                mSetupThread = new Thread() {
                    static final String THRD_TAG = "Web-init";
                    int count = 1;

                    @Override
                    public void run() {

                        // Polls every 100 ms with no time limit, so this thread ends only after
                        // mWebViewInited turns true. An interrupt only cuts one sleep short;
                        // polling resumes.
                        while (!mWebViewInited) {
                            try {
                                sleep(100);
                            } catch (InterruptedException ie) { }
                            CLogger.log(THRD_TAG, Log.DEBUG, String.format(Locale.US, "%d. Webview inited? %s", ++count, mWebViewInited));
                        }
                        PWGWebViewFragment.invokeDoSetupWebview(PWGWebViewFragment.this, "runSetup");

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
        WebSettings  settings;
        final String TAG_METHOD = TAG + ".saveDefaultUserAgent -- ";

        // mDefaultUA is static, so the first webview's agent is kept for all instances and later
        // calls return here.
        if( mDefaultUA != null ) {
            CLogger.log(TAG, Log.DEBUG, TAG_METHOD + "value already set!");
            return;
        }

        if( mGWebView != null ) {
            try {

                settings = mGWebView.getSettings();
                if( settings != null ) {
                    // Stays null if settings are null or the call throws, so a later call tries
                    // again.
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
        final String HDR_NAME = "Accept-Language";

        try {
            final PWFragmentActivityBase parent = getParentActivity();
            // A null parent throws here, is caught below, and leaves the header unset.
            Objects.requireNonNull(parent, "setAcceptLanguages -- 'parent' cannot be null");

            final String LANG = SupportedLocale.getSettingsLocale(parent).getLanguage();
            final SupportedLocale sLocale = SupportedLocale.valueFor(LANG);
            final Locale locale = sLocale.getLocale();
            // Locale.getLanguage() yields only the language code, so a region such as the NZ in
            // en_NZ is not part of the header value.
            final String hdrValue = locale.getLanguage().replace("_", "-");

            CLogger.debugTagged(TAG, "setAcceptLanguages -- setAcceptLanguages -- setting " + HDR_NAME + " to: " + hdrValue);
            // mHeaders is static and shared. The first value stored wins; a later change of the
            // language setting does not replace it.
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
        // Decided from the test server name every time the webview internals are set up.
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
        final String TAG_METHOD = TAG + ".setCacheMode -- ";
        boolean  returnValue=false;
        WebSettings settings;

        // -1000 is refused outright and the settings are left untouched.
        if( -1000 == mode ) {
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + "BAD cache mode. Ignoring");
            return returnValue;
        }


        // Also returns false when the webview or its settings are null; the outcome is logged at
        // info either way.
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


    private void setErrorDialog(BaseDialogFragment dialog) {

        // The previous dialog is cleaned up before replacement, so only one error dialog is
        // tracked at a time; passing null just clears it.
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
        // Captured once on the calling thread; the background task uses this activity even if the
        // fragment changes activity before it runs.
        final Activity activity= getActivity();
        DescribedTask  processUpload;

        processUpload= new DescribedTask() {
            private static final String RUNNABLE_TAG = "BR-Webview.Upload";

            @Override
            public  String    getDisplayName()  { return "Webview.Upload"; }

            @Override
            protected String  getDefaultTag()      { return RUNNABLE_TAG; }

            @Override
            public void  runInBackground() {
                // Remains null for any resize result other than RESIZE_REQUIRED or GOOD, on an
                // exception, or when saving returns no file. The finally block forwards it
                // regardless, so the chooser callback is answered on every path through the task.
                String imagePath = null;

                try {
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

        // If the queue refuses the task, only this log entry is made; the chrome client callback
        // is not called from here.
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
        // The flag becomes true only when setCacheMode() succeeds, so a failed attempt is retried
        // on the next call.
        if( !mInitialCacheModeSet && (mGWebView != null) ) {
            mInitialCacheModeSet = setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }  // setInitialCacheMode -- end


    private void setJSImageUploadCallbackName(String callbackName) {
        mLastCallbackName = callbackName;
    }


    /** Make the webview focusable and route its key events to this fragment. */
    private void setKeyListener() {
        if( mGWebView != null ) {
            try {
                // Key events reach an OnKeyListener only while its view has focus, hence
                // focusable, focusable in touch mode and a focus request before the listener is
                // set.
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

        mGWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }


    /** Record the connection state and, shortly after, pass the current availability to the webview. */
    private void setNetworkAvailable(boolean connected) {
        // Ignored until the webview is ready; mWebViewConnected is not updated before then.
        if( mWebviewReady ) {
            mWebViewConnected = connected;

            final Handler handler = getHandler();
            if( handler != null ) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed task asks isNetworkAvailable() itself rather than using the
                        // 'connected' argument.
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
        settings.setGeolocationEnabled(true);
        CLogger.debugTagged(TAG, "setupGPS -- done");
    }


    /** Add the javascript bridge to the webview; only possible once init is complete. */
    private boolean setupJSBridge() {
        // States are compared by their numeric code, so any state from INIT_COMPLETE onward allows
        // the bridge.
        if( getCurrentState().code < PWGWebViewState.INIT_COMPLETE.code ) {
            CLogger.log(TAG, Log.ERROR, "setupJSBridge -- called before we can set this! Exiting...");
            return false;
        }

        try {
            final JSFragmentBridge jsBridge = getJSBridge();
            final String jsBridgeName = getJSBridgeName();

            // A null bridge or a null or empty name means nothing is added and false is returned.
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
        boolean  setupProblem = false;

        // Must run on the main thread, since it creates, shows and loads the webview.
        ThreadPreconditions.checkOnMainThread();

        try {
            String   memProblem = "finishing";

            // A second call after a successful setup returns without touching the webview.
            if( mWebviewReady ) {
                CLogger.unconditionalInfo(TAG, "setupWebview -- WARNING: mWebviewReady is true! Exiting...");
                return;
            }

            // All stop conditions are checked before returning. memProblem only distinguishes the
            // null-activity case; the others report "finishing".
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

            // Ready depends solely on openBrowser(); the state is updated right after so it
            // reflects the outcome.
            mWebviewReady = openBrowser();
            updateCurrentState();

            // Resumed before the page is shown and loaded.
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
            // On an exception mWebviewReady may still be false, so a later call passes the guard
            // above and tries setup again.
            updateCurrentState();
        }

    }  // setupWebview -- end


    /**
     * Configures the webview once it is inited. Only a null webview, uninited state, null
     * settings, a failed user-agent update, or a failure adding interfaces or setting BasicAuth
     * abort with false. Version, layer, zoom, GPS and cache failures are logged and setup carries
     * on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private boolean setupWebviewInternals() {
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
            mWebViewVersion = mGWebView.getWebviewVersion();
            final String WV_PACKAGE = SettingsManager.getSettingAsStringWithConversion("Internal_WebViewPackage");
            final String WV_VERSION = SettingsManager.getSettingAsStringWithConversion("Internal_WebViewVersion");

            // mWebViewVersionStr is left unset unless both settings are non-empty. With package
            // "pkg" and version "1.2" it becomes "; webview=pkg; webviewVersion=1.2".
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
            // A user agent that could not be updated fails the whole setup. setAcceptLanguages()
            // is skipped only if updateUserAgent() throws.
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
            // Unlike GPS, a BasicAuth failure aborts setup.
            setBasicAuth();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem setting BasicAuth", e);
            return false;
        }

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

        // JavaScript is enabled only after bridge, cookies-independent settings and key listener
        // are in place; the method's result then rests on cookie setup alone.
        settings.setJavaScriptEnabled(true);
        return( setupCookies() );

    } // setupWebViewInternals -- end


} // class-def -- end
