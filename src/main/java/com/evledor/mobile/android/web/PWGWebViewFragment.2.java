package com.evledor.mobile.android.web;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.util.BaseDialogFragment;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base view class used to contain a Geo-web View.
 */

@Keep
public abstract class PWGWebViewFragment
        extends PWFragmentBase
        implements View.OnKeyListener,
                   BaseDialogFragment.ResultListener {

    private static final String TAG;

    private static String mDefaultUA;
    private static String mURLRequested;
    private static final AtomicInteger sInstanceCount;
    private static final   Object  sWebviewLock;
    private static final CopyOnWriteArrayList<String> sUuids;
    private static final Object PROGRESS_LOCK;
    private static final Object JS_LOCK;

    /**
     * Flags used to indicate current state of spinner shown in {@link PWGWebView}.
     */
    public enum CircularSpinnerState {
        UNSET,
        TRUE,
        FALSE
    }

    private volatile boolean mAddWebViewManually;
    private volatile CircularSpinnerState mCircularSpinnerState;
    private volatile boolean mDisableAutocomplete;
    private volatile PWGWebView mGWebView;
    private volatile int mHTMLProgress;
    private volatile int mJSAPILockCount;
    private volatile PWGCookieMgr mPWGCookieMgr;
    private volatile PageTimerManager mPageTimerMgr;
    private volatile int mRsrcProgress;
    private volatile ViewGroup mWebArea;
    private volatile PWGWebViewClient mWebClient;
    private volatile boolean mWebViewInited;
    private volatile AnimateHorizontalProgressBar mWebViewProgress;
    private volatile PWGWebViewState mWebViewState;
    private volatile boolean mWebviewDestroyed;
    private volatile boolean mWebviewReady;
    private volatile boolean mWebviewSetupFailed;
    /**
     * Every instance starts CLOSED, and closeBrowser() returns it to CLOSED.
     */
    private volatile OpenClosedState mOpenClosedState = OpenClosedState.CLOSED;

    @Keep
    private enum OpenClosedState {
        CLOSED,
        OPEN
    }

    /**
     * Reset webview state.
     *
     * @param doReset true => reset view state; if false, just reset state of ready flag and associated data
     */
    private void clearWebviewState( boolean doReset ) {
        final String METHOD_TAG = TAG + ".clearWebviewState";

        // Both flags are cleared on every call. The view state is reset only when doReset is true,
        // and the App_EnableWebView setting is removed every time.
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
        final String METHOD_TAG = TAG + ".closeBrowser";
        final String LOG_PREFIX = METHOD_TAG + " -- ";

        ThreadPreconditions.checkOnMainThread();

        // The whole teardown holds sWebviewLock, so getCurrentState() blocks until the state is
        // consistent. Each stage below has its own try block, so a failure in one stage still lets
        // the later stages run.
        synchronized( sWebviewLock ) {
            mWebViewInited = false;

            CLogger.debugTagged( TAG, " . mWebViewInited: " + mWebViewInited );
            CLogger.debugTagged( TAG, " . mWebviewReady: " + mWebviewReady );

            if ( mGWebView != null ) { // .. just in case
                PWGCookieMgr cm = getCookieManager();
                try {
                    if ( null != cm ) {
                        // Cookies are flushed before the view is stopped and destroyed, while the
                        // store is still attached.
                        cm.flush(); // attempt to sync any/all data
                    }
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
                        settings.setJavaScriptEnabled( false );
                    }

                    String jsBridgeName = getJSBridgeName();

                    if ( jsBridgeName != null ) {
                        mGWebView.removeJavascriptInterface(jsBridgeName);
                    }
                } catch ( Exception e ) {
                    CLogger.logWithPriority( "PWF.webview", Log.ERROR, LOG_PREFIX + "problem closing browser; #2: ", e );
                }

                try {
                    if ( null != mGWebView ) {
                        // The chrome client is detached from the view before it is reset, so the
                        // view stops calling into a client that is being cleared.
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

                        if ( mPageTimerMgr != null ) {
                            PageTimerManager.cleanupTimer( this );
                        }
                    } catch ( Exception e ) {
                        CLogger.logWithPriority( "PWF.webview", Log.ERROR, LOG_PREFIX + "problem with page timer: ", e );
                    }

                    // This runs in the finally block, so the state becomes CLOSED even if
                    // destroying the view threw.
                    mOpenClosedState = OpenClosedState.CLOSED;
                }
                CLogger.info( "PWF.webview", LOG_PREFIX + "DONE" );
            }

            // This runs even when there was no webview to close.
            updateCurrentState();
        }
    }


    private void createCookieManager() {
        PWGCookieMgr cm = getCookieManager();

        // The manager is a shared singleton. An instance that already holds one keeps it and logs
        // instead of replacing it.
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
        final String METHOD_TAG = "createWebView";
        final String LOG_PREFIX = METHOD_TAG + " -- ";

        try {
            View parent = getView();

            // Returning here leaves mGWebView untouched, so there is still no webview to set up.
            if ( parent == null ) {
                final String MSG = METHOD_TAG + " -- parent is 'null'; cannot add webview";
                CLogger.log( "PWF.webview", Log.ERROR, MSG );
                return;
            }

            signalCreatingWebview();

            mWebViewProgress = (AnimateHorizontalProgressBar)parent.findViewById( getId_loadingProgress() );

            if ( mWebViewProgress != null ) {
                // The bar is scaled 0 to 100.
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
                // This flag is true only for a view created here. destroyWebView() uses it to
                // decide whether to remove the view from mWebArea.
                mAddWebViewManually = true;
                mGWebView = new PWGWebView(mWebArea.getContext(), instance );

                // A weight of 1 with MATCH_PARENT lets the new view fill the web area.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                mGWebView.setLayoutParams( layoutParams );

                mWebArea.addView( mGWebView );

            } else {
                mGWebView.setInstance( instance ); // assign value | instance ID
            }

            // The layout id is given to a created view as well, so later lookups by
            // getId_WebView() find it.
            mGWebView.setId( id_WebView );

        } catch( Exception e ) {
            CLogger.logWithPriority( "PWF.webview", Log.ERROR, METHOD_TAG + " -- failed to create webview: ", e );
        }
    }


    /**
     * Pass-thru required for inner classes
     */
    static void forwardFileChooserCallback( String key, PWGWebChromeClient wvcc ) {
        performFileChooserCallback( key, wvcc );
    }


    // keep track of active webviews|instances
    private static void decrement( @NonNull String uuid ) {
        final String LOG_PREFIX = TAG + ".decrement -- ";

        synchronized( sInstanceCount ) {
            // The count is decremented even when the uuid is not in the list. Holding
            // sInstanceCount keeps the count change and the list removal together. Only the first
            // matching uuid is removed, so a duplicate stays behind.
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
        int count;
        // The decrement and read happen under JS_LOCK because "--" on a volatile int is not
        // atomic. No floor is applied, so the count drops below zero if it is lowered more times
        // than it was raised.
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
        final String LOG_PREFIX = "destroyWebView -- ";
        StringBuilder msg;

        if ( mGWebView == null ) {
            msg = new StringBuilder( LOG_PREFIX );
            msg.append( "mGWebView was null. IGNORING" );
            CLogger.log( "PWF.webview", Log.ERROR, msg.toString() );
            return;
        }

        // Returning here leaves mGWebView set and not destroyed.
        if ( mWebArea == null ) {
            msg = new StringBuilder(LOG_PREFIX);
            msg.append( "mWebArea was null, but webview is not. YIKES!" );
            CLogger.log( "PWF.webview", Log.ERROR, msg.toString() );
            return;
        }

        try {
            // Only a view that createWebView() added is removed from the web area. A view declared
            // in the layout stays in the hierarchy and is just hidden and destroyed.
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

        // The references are cleared even if destroy() threw, so the view cannot be reused.
        mGWebView = null;
        mWebArea = null;
    }


    /**
     * Clear stored form data if autocomplete is disabled.
     *
     * @param ws the webview's settings
     */
    private void disableAutoComplete( @NonNull WebSettings ws ) {

        // Form data is cleared only when autocomplete is disabled for this instance.
        if ( this.mDisableAutocomplete ) {
            mGWebView.clearFormData();
        }
    }


    private void disableWebviewDebugging() {
        // This is process-wide, so closing one fragment also turns debugging off for any other
        // live webview.
        WebView.setWebContentsDebuggingEnabled( false );
    }


    /**
     * Thread-related actions to close browser and cleanup memory
     */
    private void doCleanupWebview( String source ) {


        String instance = getInstance();
        CLogger.unconditionalInfo( "f!!", instance + TAG + ".doCleanupWebview" + " - starting ... Called from: " + source  );

        Handler h = getHandler();

        // Without a handler the browser is closed synchronously. closeBrowser() checks for the
        // main thread, so this path must already be running on it. cleanupComplete() is called
        // here only if a webview existed.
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
                final String SAVED_THREAD_NAME = Thread.currentThread().getName();
                // The thread is renamed only for the duration of the runnable so log lines can be
                // attributed. The old name is restored in the finally block.
                Thread.currentThread().setName( RUNNABLE_TAG );
                try {
                    CLogger.unconditionalInfo( RUNNABLE_TAG, "Cleanup webview. Called from: " + source  );
                    closeBrowser( RUNNABLE_TAG + ".run #1" );
                    mWebArea = null;
                    CLogger.info( RUNNABLE_TAG, "    ... webview cleaned up!"  );
                } catch ( Exception e ) {
                    CLogger.logWithPriority( RUNNABLE_TAG, Log.ERROR, "problem with webview cleanup: ", e );
                } finally {
                    mGWebView = null;
                    // This is in the finally block, so completion is signalled and the reference
                    // dropped even if closing failed.
                    cleanupComplete();
                    Thread.currentThread().setName( SAVED_THREAD_NAME );
                }
            }
        };

        // A delay of 0 still queues the runnable behind the messages already in the queue rather
        // than running it inline.
        h.postDelayed( r, 0 );
    }


    /**
     * Load page after webview is 'ready'.
     *
     * @return true if page load on webview is attempted; false otherwise
     */
    private boolean doLoadUrl() {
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

        // The ready flag is set before the load starts, so callbacks fired during the load already
        // see the webview as ready.
        signalWebviewReady(); // flag as ready as soon as possible
        loadRequestedUrlOrDefaultUrl( wv );

        return true;
    }


    /**
     * Set up the webview on the UI thread.
     */
    private void doSetupWebview( String source ) {
        Runnable r;

        Handler h = getHandler();

        // The handler is only checked for null here; the runnable is posted through the activity.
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
                    invokeSetupWebview( PWGWebViewFragment.this );
                    // Cleared only when setup succeeds; an exception leaves it set.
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
            // runOnUiThread runs the runnable at once if the caller is already on the UI thread,
            // otherwise it is queued.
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
        // Only DOM storage is changed; the cache mode is left as it is.
        ws.setDomStorageEnabled( true);
    }


    /**
     * Check settings and enable web debugging if specified.
     */
    private boolean enableWebviewDebugging() {
        boolean enable = false;

        final String key = PrefKeys.getDebugWebView();

        // If the setting cannot be read, debugging stays off.
        try {
            enable = SettingsManager.getSettingAsBoolean( key );
        } catch ( Exception e ) {
            CLogger.warn( TAG, "enableWebviewDebugging -- unable to get value for: " + key );
        }

        if ( enable )  {
            showSnackbarMessage( "WebDebug", "Google webview debugging enabled." );
            // WebView debugging is a process-wide static switch, so it affects every webview, not
            // just this fragment's.
            WebView.setWebContentsDebuggingEnabled( true );
        } else {
            disableWebviewDebugging();
        }
        return enable;
    }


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


    private View getCircularSpinner() {
        final String LOG_PREFIX = TAG + ".getCircularSpinner -- ";

        View v = null;

        // Once the webview is destroyed, no spinner is returned.
        if ( mWebviewDestroyed ) {
            return null;
        }

        try {

            v = findViewByIdForFragment( getId_circularSpinner() );

            // A local page may have no spinner, so null is allowed here. Otherwise a null value is
            // logged through the catch block, and null is still returned.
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
        int progress;

        synchronized( PROGRESS_LOCK ) {
            // This is read under PROGRESS_LOCK so the two parts come from the same update.
            progress = mHTMLProgress + mRsrcProgress;
        }

        return progress;
    }


    private PWGCookieMgr getCookieManager() {
        return mPWGCookieMgr;
    }


    private PWGWebViewState getCurrentState() {
        PWGWebViewState state;

        // This takes the same lock as closeBrowser(), so it waits for a teardown in progress to
        // finish.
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
        // This is static, so the value is shared by all instances.
        return mDefaultUA;
    }

    private HealthCheckJS getHealthCheckJS( @NonNull String tag ) {
        // The script starts as null. Callers get a script only when the page is not local and the
        // webview is ready; every other path returns a message instead.
        HealthCheckJS hcj = new HealthCheckJS( null, "no injectable javascript" );

        // The local-page check runs before the readiness check, so an offline page is refused with
        // its own message even when the webview is not ready.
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

        if ( !this.webviewReady() ) {
            PWGWebViewState state = getCurrentState();

            final String stateName = state == null ? "-null-state-" : state.toString();
            final String como = mWebviewDestroyed ? "webview destroyed" : stateName;
            final String MSG = "getHealthCheckJS -- " + como + " ; injection of " + tag + "cancelled!"  ;

            CLogger.log( TAG, Log.ERROR, MSG );
            hcj.setMessage( MSG );
            return hcj;
        }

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
        String result = "";
        // Only the first "#" counts, so any later "#" stays in the returned fragment.
        int prefixIndex = url.indexOf( "#" );

        if ( -1 == prefixIndex ) {
            return result;
        }

        result = url.substring( prefixIndex );

        // check for debug param
        if ( result.endsWith( "?debug" ) ) {
            // "?debug" is six characters, so "#map?debug" becomes "#map". The suffix is cut only
            // at the very end; "#map?debug&x" is returned unchanged.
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
        // The flag is cleared right after the cache is cleared, so one request clears the cache
        // only once.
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
        final PWGWebChromeClient wvcc = getWebChromeClient();

        // The result is passed on only if both a chrome client and a chooser exist; otherwise it
        // is logged and dropped.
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


    private static class HealthCheckJS {

        public HealthCheckJS( String script, String message ) {
            // Order matters here: setScript clears message, so setting the message first would
            // erase it.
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

        /**
         * A script being set always clears the message. A usable result therefore has a non-null
         * script and a null message, while a refused one keeps a null script and an explanatory
         * message.
         */
        public void setScript( String scr ) {
            script = scr;
            message = null;
        }
    }

}
