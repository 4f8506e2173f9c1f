package com.evledor.mobile.android.web;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.AppHelper;
import com.evledor.util.BaseDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the base fragment hosting a PWGWebView. Its static fields are shared by all instances,
 * and instance counting and webview creation are serialised on sWebviewLock.
 */
@Keep
abstract public class PWGWebViewFragment extends PWFragmentBase  implements View.OnKeyListener, BaseDialogFragment.ResultListener {

    private static final String TAG;

    private volatile AnimateHorizontalProgressBar mWebViewProgress;
    private volatile Snackbar mPermissionSnackbar;
    private volatile boolean mSetupComplete;
    private volatile e.d_2 mPhotoPickerLauncher;
    private volatile e.d_2 mChooserLauncher;

    private volatile boolean mInitialCacheModeSet;

    private volatile String mUnique;


    /** Timer manager for page timing. */
    private volatile PageTimerManager mPageTimerMgr;

    private volatile boolean  mOnResumeFired;
    private volatile String mWebViewVersionStr;
    private volatile boolean mWebViewInited;
    private volatile boolean  mWebViewResumed;
    private volatile boolean mWebViewBkgrdInitStarted;
    private volatile boolean mAnyContentLoaded;
    private volatile ViewGroup mWebArea;
    private volatile PWGWebView mGWebView;

    private boolean openBrowser() {
        ThreadPreconditions.checkOnMainThread();
        String m = "openBrowser -- ";
        boolean rv = false;
        // The static lock means only one fragment at a time can create and set up its webview.
        synchronized (PWGWebViewFragment.sWebviewLock) {
            try {
                // An already open browser is only logged, and a new webview is still created.
                if (OpenClosedState.OPEN == mOpenClosedState) {
                    CLogger.log("PWF.webview", Log.ERROR, m + "*** WARNING: Browser already open!");
                }

                createWebView();
                if (mGWebView == null) {
                    // not a lot to do without a webview ;-)
                    CLogger.log("PWF.webview", Log.ERROR, m + "webview is null. FATAL. Exiting...");
                    return rv;
                }
                updateCurrentState();
                rv = setupWebviewInternals();

                if( rv ) {
                    CLogger.info("PWF.webview", m + "creating a new PWGPageTimerMgr");
                    mPageTimerMgr = PageTimerManager.getInstance();
                    mPageTimerMgr.createTimer(this);
                }
                // The state becomes OPEN only after setup succeeded. On failure or exception it
                // stays as it was.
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

    protected static boolean logAutoEnableUpdates() {
        return false; // <-- set to TRUE for extra debugging of webview enabling/disabling
    }

    protected static boolean logAutoRefreshUpdates() {
        return false; // <-- set to TRUE for extra debugging of webview refreshing/autorefreshing
    }


    private int loggingJSAPISeverity() {
        return Log.WARN;
    }


    private boolean loggingJSApiChanges() {
        return false;
    }

    private volatile int mJSAPILockCount;

    private volatile boolean mShowBridgeLogs;


    /**
     * The count and the UUIDs track every live instance across the app. sLimitInstances only turns
     * on a warning when too many are created.
     */
    private static final AtomicInteger sInstanceCount;
    private static final Object sWebviewLock;
    private static final CopyOnWriteArrayList<String> sUuids;
    private static boolean mIsClientApp;
    private static boolean mIsOffshoreApp;
    private static boolean mIsCurrentApp;
    private static boolean sLimitInstances;

    private static String AUTOENABLEWEBVIEW_TAG;
    private static String AUTOENABLEREFRESH_TAG;

    private static final Object sLoadLock; // webview lock dealing specifically with page load actions
    /** Lock object for the JS API lock count. */
    private static final Object JS_LOCK;

    // Whether the browser is open or closed.
    @Keep
    private enum OpenClosedState {
        CLOSED, OPEN
    }

    //----------------------------------------------------------------------------
    // Handles clicks on the permission snackbar: dismisses it and asks for the upload
    // permission again
    private class PermissionSnackbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The snackbar is dismissed before asking again, so a denial can show a fresh one.
            dismissPermissionSnackbar();
            PWGWebViewFragment.requestUploadPermission(PWGWebViewFragment.this);
        }
    }

    /**
     * -1000 marks a cache mode that was never set. The first init() turns it into -1
     * (WebSettings.LOAD_DEFAULT), and later init() calls keep whatever mode has been set since.
     */
    private volatile int mCacheMode = -1000;

    /** Class wide reference to important current state items. */
    private volatile OpenClosedState mOpenClosedState = OpenClosedState.CLOSED;

    static private void increment(@NonNull String uuid) {
        String m = ".increment -- ";
        String tag = TAG + m;
        // Locking on the counter keeps the count and the UUID list changing together.
        synchronized (sInstanceCount) {
            final int curr = sInstanceCount.incrementAndGet();
            CLogger.log(TAG, Log.VERBOSE, tag + "incremented count to: "+curr);
            // A duplicate UUID is only logged, and the count has already been incremented.
            if( !sUuids.addIfAbsent(uuid) ){
                CLogger.log(TAG, Log.ERROR, tag + "UUID already added: " + uuid);
            }
            else {
                CLogger.log(TAG, Log.ERROR, tag + "adding UUID: " + uuid + " {not at error}");
            }
        }
    }


    /**
     * The increment runs under JS_LOCK because ++ on a volatile int is a separate read and write,
     * not one atomic step.
     */
    private int incrementAndGetLockCount() {
        synchronized (JS_LOCK) {
            return ++mJSAPILockCount;
        }
    }

    /**
     * init(true) gives this instance a fresh UUID and counts it, while init(false) uncounts the
     * UUID from an earlier init(true). Both reset all per-webview state, and both run under the
     * shared static lock.
     */
    private void init(final boolean creating){
        final String tag = TAG, m = ".init() -- ";

        synchronized (sWebviewLock) {
            final int currCount = getInstanceCount();
            CLogger.log(tag, Log.ERROR, tag+m+"instance count now: "+currCount+" ; task: "+(creating ? "creating" : "destroying"));
            // Going over the limit only logs a warning. The instance is still created and counted.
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
            if (mCacheMode == -1000) {
                mCacheMode = -1;
            }
            mInitialCacheModeSet = false;
            mWebViewBkgrdInitStarted = false;
            mWebViewInited = false;
            clearWebviewState(creating);
            mSetupComplete = false;
            mAnyContentLoaded = false;

            // client app?
            mIsClientApp = AppHelper.isClientApp();

            // These flags are static, so every instance's init() resets them for all instances.
            mIsOffshoreApp = false;
            mIsCurrentApp = false;

            // close off any open dialog
            dismissDialogFragment();
            try{
                // If reading the setting fails, mShowBridgeLogs keeps its previous value, which is
                // false on first use.
                mShowBridgeLogs = SettingsManager.getSettingAsBoolean("App_EnableBridgeLogging");
            }
            catch(Exception e){
                CLogger.debugTagged(TAG, "init -- failed to get setting for key: App_EnableBridgeLogging");
            }
        }
    }

    private void initializeWebview() {
        // Both flags are set before updateCurrentState() so that actionState() sees the webview as
        // initialised.
        mWebViewBkgrdInitStarted = true;
        mWebViewInited =  true;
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
      return new Runnable(){
          private static final String RUN_TAG = "WVF-load"; // up to 23 characters
          @Override
          public void run() {
              // Each run takes the next request number, and that number tags this load's error
              // log.
              final int myNum = getRequestNumber().incrementAndGet();
              final String threadName = Thread.currentThread().getName();
              // The thread is renamed for logging and restored in the finally block, even when the
              // load fails.
              Thread.currentThread().setName(RUN_TAG);
              // A paused webview makes this throw, and the catch below only logs it, so the load
              // is dropped and never retried.
              try{
                  String.format(Locale.US, "%,11d", myNum);

                  // sanity -- webview paused?
                  if( !getWebViewResumed(PWGWebViewFragment.this) && AppUtils.isPauseCheckRequired() ){
                      final String errMsg = "loadIt -- webview is paused. Loading will FAIL for url: " + url;
                      CLogger.log(RUN_TAG, Log.ERROR, errMsg);
                      throw new FragmentSetupException(errMsg);
                  }
                  // re-apply the cache mode before loading
                  invokeSetCacheMode(PWGWebViewFragment.this, getCacheMode(PWGWebViewFragment.this));
                  CLogger.unconditionalInfo(RUN_TAG, getInstance()+ " calling loadUrl: " + url);

                  // setup progress bar
                  updateHTMLProgress(1);
                  updateLoadingProgress();
                  temporarilyDisableRefreshMenu();
                  view.loadUrl(url, getHeaders());

                  updateCurrentState();
              }
              catch(Exception e){
                  CLogger.logWithPriority(RUN_TAG, Log.ERROR, "{"+myNum+"} problem in loadIt. Failed loading url: "+url, e);
              }
              finally { Thread.currentThread().setName(threadName);  }
          } // run()
      }; // Runnable
    }

    private void loadLocalPage(String page) {
        final String m = "loadLocalPage -- ";
        PWGWebView view = getWebView();
        if(view == null){
            CLogger.warn(TAG, m+"webview is null. Presumably we're cleaning up, and going bye-bye?");
            return;
        }
        boolean pwHost = isLiveSite();
        // Host replacement happens only for the splash asset when not on the live site. Every
        // other case goes through loadUsingCache.
        if(!pwHost && "file:///android_asset/html/splash.html".equals(page)){
            CLogger.info(TAG, m+"special load for page: "+page);
            InputStream is = null;
            try {
                CLogger.info(TAG, m+"attempting to do HOST replacement on local html... good luck ;-)");
                is = view.getContext().getAssets().open(page.substring(22), AssetManager.ACCESS_BUFFER);
                String data = StringUtils.readStreamAsString(is);
                data = data.replaceAll("https://app.forecast.example", Consts.getTestServerUrl());
                loadThisUrl(view, data);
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

    private void loadThisUrl(@NonNull final PWGWebView view, @NonNull final String url){
        final String m = "loadThisUrl -- ";
        // Nulls are checked despite @NonNull. Each early return logs and skips the load.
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

        // The lock covers only posting the task. The load itself runs later on the view's thread,
        // outside this lock.
        synchronized (sLoadLock) {
            // post the page load to the webview's thread
            view.postDelayed(loadIt(view, url), 0L);
        }
    }

    private void loadUsingCache(@NonNull PWGWebView view, @NonNull String url) {
        final String tag = TAG; final String m = tag+".loadUsingCache -- ";

        // A null view is treated like missing settings, so nothing is loaded.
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
                    connected = testForConnection();

                }catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, m + "problem; testing connection: ", e);
                    connected = false;
                }

                // if we have a connection then use the default cache mode
                if (connected) {
                    // With a connection the mode is forced to LOAD_DEFAULT (-1). Without one,
                    // cacheMode keeps the value the webview already reported.
                    cacheMode = -1;
                    setCacheMode(-1);
                }
            }
            else {
                CLogger.log(TAG, Log.DEBUG, "loading local file: " + url);
            }
        }catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, m + "problem; NOT loading: ", e);
            // Any failure while choosing the cache mode skips the load entirely.
            return;
        }

        // load site!
        cacheModeName(cacheMode);
        loadThisUrl(view, url);
    }

    /**
     * A granted permission needs no follow-up here.
     */
    private void onUploadPermissionGranted() {
    }

    private void onUploadPermissionDenied() {
        // let user know we were denied the ability to save to Media Store with a Snackbar
        final AppCompatActivity activity = getParentActivity();
        final Resources resources = activity == null ? null : activity.getResources();

        if (resources != null) {
            final String message = resources.getString(R.string.webview_permissions_response_media_denied);
            // Any earlier snackbar is dismissed first, so only the newest one is referenced.
            dismissPermissionSnackbar();
            mPermissionSnackbar = AppUtils.showSnackbar(activity, message, 0);
        }
    }

    private void handlePickerResult(String m, Uri uri) {
        // A null uri means the picker was cancelled, and it is reported as RESULT_CANCELED with an
        // empty intent.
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

    private void pauseWVTimers(@NonNull PWGWebView view) {
        final String m = "pauseWVTimers -- ";

        // This only rejects null. pauseWebView checks for null before calling it.
        if (view == null) {
            throw new IllegalArgumentException(m+"'webview' cannot be null");
        }
    }

    private void pauseWebView(PWGWebView webView) {
        final String m = "pauseWebView -- ";

        if (webView != null) {
            if (webviewReady()) {
                CLogger.debugTagged(TAG, m + getInstance()+" starting...");
                pauseWVTimers(webView);
                // The resumed flag is cleared only when the webview is ready. Otherwise it keeps
                // its old value, so loadIt's paused check will not trigger.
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
        final String m = "performFileChooserCallback -- ";

        try {
            // The array always has exactly one entry. It stays Uri.EMPTY when the path is null, is
            // not a regular file, or is 0 bytes long.
            Uri results[] = new Uri[1];
            results[0] = Uri.EMPTY;

            File file = filePath == null ? null : new File(filePath);
            if (file != null && file.isFile() && file.length() > 0) {
                results[0] = Uri.fromFile(file);
            }

            if (client != null) {
                ValueCallback theCallback = client.getFileCallback();
                if (theCallback != null) {
                    // Posting to the main looper makes the upload callback run on the UI thread,
                    // whatever thread called this method.
                    Handler innerHandler = new Handler(Looper.getMainLooper());
                    innerHandler.post(new UploadCallback(theCallback, results));
                    // Returning here is the only success path. Every other route, except the
                    // offshore app, reaches the error log at the end of the method.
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
            // Errors and other non-Exception throwables are logged and rethrown. Ordinary
            // exceptions are swallowed, and control falls through to the final error log.
            throw t;
        }
        CLogger.log(TAG, Log.ERROR, m + "*** didn't do final callback. Uploads now borked!");
    }

    private void registerChooser() {
        // Activity-result launchers have to be registered before the fragment is created,
        // otherwise AndroidX throws IllegalStateException.
        mChooserLauncher = registerForActivityResult(new f.i_2(), new e.b_2(){
            public void handleChooserResult(e.a_2 result) {
                try {
                    int resultCode = result.b();
                    Intent intent = result.a();
                    // A missing result intent is replaced with an empty one, so the handler never
                    // receives null.
                    if( intent == null ){
                        intent = new Intent();
                    }
                    if(resultCode == Activity.RESULT_OK){
                        CLogger.debugTagged(PWGWebViewFragment.getLogTag(), "<ChooserLauncher>.onActivityResult -- returned 'RESULT_OK'");
                    }
                    invokeHandleFileChooserResult(PWGWebViewFragment.this, resultCode, intent);
                } catch (Exception ex) {
                    CLogger.logWithPriority(PWGWebViewFragment.getLogTag(), Log.ERROR, "<ChooserLauncher>.onActivityResult -- Chooser problem: ", ex);
                }
            }

            @Override
            public void onActivityResult(Object result) {
                handleChooserResult((e.a_2)result);
            }
        });
    }

    private void registerPicker() {
        final String m = TAG + ".registerPicker -- ";
        // The picker result is cast to Uri, and null means cancelled.
        mPhotoPickerLauncher = registerForActivityResult(new f.f_2(), result -> dispatchPickerResult(this, m, (Uri) result));
    }

}
