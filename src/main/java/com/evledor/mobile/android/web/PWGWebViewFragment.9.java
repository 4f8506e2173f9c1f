package com.evledor.mobile.android.web;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.BridgeLogReason;
import com.evledor.mobile.android.xweb.JSFragmentBridge;
import com.evledor.util.BackgroundWorker;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.BillingHelper;
import com.evledor.util.PWConnectionHelper;
import java.lang.ref.WeakReference;

import launcher.ResultLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public abstract
class PWGWebViewFragment extends PWFragmentBase implements View.OnKeyListener, BaseDialogFragment.ResultListener {

    private static final String TAG;

    /**
     * Volatile so that reads from bridge and worker threads see the latest value without locking.
     */
    private volatile boolean mWebviewLoading;

    protected abstract void loadDefaultUrl();
    protected abstract void loadData();
    public abstract boolean loadPageWithId(@NonNull String pageId);
    protected abstract void reloadCurrentlySelectedPage();
    public abstract void refreshPage(final RefreshMode refreshMode);

    protected void upgradeAccount(String productSKU, String featureName) {

        CLogger.debugTagged( TAG, "request to upgradeAccount -- productId: "+productSKU+" ; featureName: "+featureName);

        // Each guard must hold before billing starts: upgrades enabled, a handler present, the
        // parent not finishing, a launcher available, and a non-null intent. Any failure only
        // logs.
        if (upgradeCapable()) {
            if (getHandler() != null) {
                if ( !(parentIsFinishing()) ) {

                    ResultLauncher launcher = getBillingLauncher();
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
        AppUtils.logDuration(start, msg, level, caller);
    }

    // stops the current webview (if any); must run on the main thread
    private void stopBrowser() {
        // WebView calls must happen on the main thread. This check rejects any other caller.
        ThreadPreconditions.checkOnMainThread();
        final PWGWebView webView = getWebView();
        if (webView != null) {
            stopBrowser(webView);
        }
    }

    // indicates webviewRef is available and fully loaded
    protected boolean webviewReady() {
        // Ready means the current state reports usable; the loading flag is not consulted.
        return ( getCurrentState().isUsable() );
    }

    //
    // ====================================================================================
    // various enums, classes, interfaces supporting class...
    //
    public boolean webviewLoading() {
        return mWebviewLoading;
    }

    static
    private class HealthCheckJS {

        /**
         * setScript resets the message, so the script is set first. Reversing the two calls would
         * lose msg.
         */
        public HealthCheckJS(String jsPayload, String msg) { setScript(jsPayload); setMessage(msg); }

        public String getMessage() { return message; }
        public String getScript() { return script; }
        public void setMessage(String m) { message = m; }
        /**
         * A new script makes any earlier message void.
         */
        public void setScript(String js) { script = js; message = null; }

        public String script, message;
    }

    public
    enum CircularSpinnerState { UNSET, TRUE, FALSE }


    @Keep
    private
    enum OpenClosedState { CLOSED, OPEN }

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
                    // The reference is cleared right after reading, so a single task acts on the
                    // fragment at most once. The weak reference lets a pending task never keep a
                    // destroyed fragment alive.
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
                // Marked done even when showWebview throws, so the worker never repeats the call.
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
                    // Cleared right after reading, so the refresh menu is offered at most once per
                    // task.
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
                // Marked done even on failure, so the worker runs a single pass.
                setDone(true);
            }
        }

        @Override
        protected void onLoopStopped() {
            if (null != fragmentRef) {
                fragmentRef.clear();
                fragmentRef = null;
            }
            // Clearing the stored runnable under the shared lock lets the next autoEnableRefresh
            // schedule a fresh task, rather than seeing a stopped one.
            synchronized(getAutoRefreshLock()) {
                setAutoEnableRefreshRunnable(null);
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

        final private String TAG = "AFBridge";

        // -----------------------------------------------------------------------------------------------
        // truncation methods -- minimize logged setData content...
        // -----------------------------------------------------------------------------------------------
        private static final int TRUNCATE_SETDATA_LENGTH = 100;
        private boolean TRUNCATE_SETDATA_LOGGING = true;
        private String truncateSetDataData(final JSONArray params) {
            if (params == null) {
                return "";
            }
            JSONObject obj;
            try {
                // Offshore builds log a copy of the first element, so writing the PWLogObj marker
                // never alters the caller's array. Other builds treat params as a name/value pair,
                // e.g. ["speed", 12] becomes {"speed":12}.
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
            // With no names there is nothing to log, so an empty string is returned.
            if (len == 0) {
                return "";
            }
            String key;
            for (int i = 0; i < len; ++i) {
                try {
                    // A name that is not a String throws here and is skipped. The scan goes on
                    // with the next name.
                    key = (String) names.get(i);
                    if ("PWLogObj".equals(key)) {
                        obj.put("PWLogObj", "-- logging truncated by truncateSetDataData --");
                        hitPWLogObj = true;
                        // Only one PWLogObj key is possible, so the first match ends the scan.
                        break;  // exit as soon as we know the target condition is true...
                    }
                } catch (Exception e) {
                    CLogger.unconditionalInfoWithThrowable( TAG, "truncateSetDataData -- "+"problem iterating over 'data' ", e);
                    // -- eat the exception (keep going)...
                }
            }

            String data = obj.toString();
            // Truncation applies when the text exceeds 100 characters with logging truncation on,
            // or whenever PWLogObj was present, whatever the length.
            if (  ( (TRUNCATE_SETDATA_LOGGING) && (TRUNCATE_SETDATA_LENGTH < data.length() ) ) || (hitPWLogObj) ) {
                // The cut keeps at most 100 characters and always drops the final one. A
                // 250-character object logs its first 100 characters. A 40-character object that
                // held PWLogObj logs its first 39.
                data = "TRUNCATED >> "+data.substring(0, Math.min(data.length()-1, TRUNCATE_SETDATA_LENGTH) )+" ... ";
            }
            return data;
        }

        // log native method requests
        public void log(BridgeLogReason reason, String p1) {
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
                    // JS_NATIVE_METHOD entries only reach the log when bridge logging is on for
                    // this fragment.
                    if (getShowBridgeLogs(PWGWebViewFragment.this)) {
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
            CLogger.debugTagged("%Inject", "clearDataChanges -- for: "+tag);
            DataManager.clearDirtyKeys();
        }

        @JavascriptInterface
        public void clearSettingsChanges(String tag) {
            if (getShowBridgeLogs(PWGWebViewFragment.this)) {
                CLogger.verboseFormatted("%Inject", "clearSettingsChanges -- for: " + tag);
            }
            SettingsManager.refreshPreviousSettings(tag);  // update settings map
        }

        @JavascriptInterface
        public void nativeMethod(@NonNull String action, String paramStr) {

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

            // Counted before the finally block replaces a failed parse with an empty array. A
            // parse failure reports 0 arguments.
            final int argCount = params==null?0:params.length();
            String debugLongParams = "-null-ParamStr-";
            try {
                // For setData, debugLongParams becomes the 6-character "_null_", so the reported
                // params size is 6 whatever the payload.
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
                // From here on params is never null. A null or unparsable paramStr becomes an
                // empty array, so optString below cannot fail.
                if (params == null) {
                    params = new JSONArray();
                }
            }

            if (!couldConvertParams) {
                CLogger.log(TAG, Log.ERROR, "nativeMethod -- unable to convert values from javascript! Problems ahoy?...");
            }

            String keyP1;
            // A missing first parameter logs as "-null-".
            keyP1 = params.optString(0, "-null-");
            // For setSetting the whole array, e.g. ["units", "metric"], becomes the key text.
            if ("setSetting".equals(action)) {
                // ...form is key/param pair
                keyP1 = params.toString();
            }

            final String taskDescr = action + " ; key: " + keyP1;
            final int capturedArgCount = argCount;
            final int paramStrLen = debugLongParams.length();
            final String finalAction = action;
            final JSONArray callbackParams = params;

            // This runs later on TaskExecutor, so it captures only final copies. Parameter
            // failures have already been folded into an empty array by this point.
            DescribedTask task = new DescribedTask() {
                private final static String RUNNABLE_TAG = "JS.Api";
                @Override
                public void runTask() {
                    try {
                        updateWebFragRef(true); // populate/update cached references (if required)...

                        // The count is raised before the callback runs. The finally block below
                        // relies on that to detect a lock the callback never released.
                        int lockCount = incrementAndGetLockCount(PWGWebViewFragment.this);
                        if (invokeLoggingJSApiChanges(PWGWebViewFragment.this)) {
                            CLogger.log(RUNNABLE_TAG, invokeLoggingJSAPISeverity(PWGWebViewFragment.this), "nativeMethod -- LOCKING for '" + taskDescr + "'("+capturedArgCount+" params-size {"+paramStrLen+"}) ; api count now: " + lockCount);
                        }
                        actionJavascriptCallback( finalAction, callbackParams );
                    } catch (Exception e) {
                        CLogger.logWithPriority( RUNNABLE_TAG, Log.ERROR, "problem processing js bridge request", e);
                    } finally {
                        // Every bridge task is expected to finish with the API lock count back at
                        // 0. If the callback threw or left a lock held, the block is released here
                        // so later JS API calls are not stuck.
                        if ( jsAPICount() != 0 ) {
                            CLogger.log( RUNNABLE_TAG, Log.ERROR, "***** nativeMethod -- "+finalAction+" << UNLOCKING; lock count should be 0, but was NOT!! *****");
                            inject_unblockJSApi("nativeMethod -- "+finalAction, RequestSource.BRIDGE);
                        }
                    }
                }
            };


            // Also refreshed on the bridge thread before posting, so the references are current
            // when the task is queued as well as when it runs.
            updateWebFragRef(true); // populate/update cached references (if required)...
            task.setDescription(taskDescr);
            TaskExecutor.post(task); // run asynchronously

        }

        @JavascriptInterface
        public void requestDataReload() {
            if (getShowBridgeLogs(PWGWebViewFragment.this)) {
                CLogger.verboseFormatted("%Inject", "requestDataReload {called by bridge} >> reloadData()");
            }
            log(BridgeLogReason.JS_RELOAD_DATA, "");
            reloadData();
        }

        @JavascriptInterface
        public void requestPageReload() { // requests on demand that a page reload...
            if (getShowBridgeLogs(PWGWebViewFragment.this)) {
                CLogger.verboseFormatted("%Inject", "requestPageReload {called by bridge} >> reloadCurrPage()");
            }
            log(BridgeLogReason.JS_RELOAD_PAGE, "");
            // Set before the reload so the reloaded page can see it. The setting is only replaced
            // if it already exists.
            SettingsManager.replaceSettingIfPresent("App_ShouldRefreshAfterReload", Boolean.TRUE, "requestPageReload", RequestSource.NATIVE);
            reloadCurrPage();
        }

        @JavascriptInterface
        public void setHealthCheckResult(String result) {

            if (getShowBridgeLogs(PWGWebViewFragment.this)) {
                CLogger.verboseFormatted("%Inject", "setHealthCheckResult -- result: " + result);
            }

            // The match is exact and case-sensitive. Any other value, including null or "ok",
            // starts the failure handling.
            if ( !("OK".equals(result)) ) {
                try {
                    log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, "setHealthCheckResult --  health check failed, result: " + result);

                    final Handler handler = getHandler();

                    if (handler == null) {
                        CLogger.log(TAG, Log.WARN, "setHealthCheckResult -- handler was null. Exiting...");
                        return;
                    }

                    // JavascriptInterface calls arrive on a WebView background thread. The
                    // recovery work is posted to the fragment's handler rather than run here.
                    handler.post( new Runnable() {
                        private final static String RUNNABLE_TAG = "RF-healthCheckFailed-webFrag";
                        @Override
                        public void run() {
                            try {
                                boolean encounteredLocalPage = loadedPageIsLocal();
                                boolean hasNetwork = PWConnectionHelper.hasNetworking();
                                boolean webviewReady = webviewReady();
                                String recoverySucceeded = "Not able to recover.";

                                // A null or empty result keeps "Not able to recover." as the base
                                // text. The local-page and network notes are appended to whichever
                                // base is chosen.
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

                                // After a failed health check the spinner is hidden and the
                                // refresh control is offered again through autoEnableRefresh(5).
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

    private
    class PermissionSnackbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The snackbar is dismissed before the click is handled, so the handler never runs
            // with it still showing.
            dismissPermissionSnackbar();
            handlePermissionSnackbarClick(PWGWebViewFragment.this);
        }
    }

    private static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) { }
    }


}
