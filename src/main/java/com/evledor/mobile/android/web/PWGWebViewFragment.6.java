package com.evledor.mobile.android.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.JSFragmentBridge;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.PWConnectionHelper;
import mediapermissions.MediaPermissions;
import observer.NotifierConstants;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base fragment that hosts a PWGWebView and pushes data into the page by injecting JavaScript. All
 * injection goes through injectIntoWebview, so scripts run on the fragment's handler and only once
 * the webview is usable.
 */
@Keep
public abstract class PWGWebViewFragment extends PWFragmentBase
        implements View.OnKeyListener, BaseDialogFragment.ResultListener {

    // ------------------------------------------------------------------------
    // Constants
    private static final String TAG;
    // ------------------------------------------------------------------------
    // Fields
    private static final Object PROGRESS_LOCK;
    private static String mURLRequested;
    private volatile String mUnique;
    private volatile PWGWebView mGWebView;
    private volatile PWGWebChromeClient mWebChromeClient;
    private volatile boolean mWebViewInited;
    protected volatile Bundle mExtras;
    private volatile boolean mWebviewReady;
    private volatile String mPageURL;
    private volatile int mHTMLProgress;
    private volatile Snackbar mPermissionSnackbar; //permission Snackbar
    private volatile String mLastCallbackName;

    /**
     * Health-check script to prepend to an injection, or a message telling why nothing can be injected.
     */
    private static class HealthCheckJS {
        public String script;
        public String message;

        public HealthCheckJS(String script, String message) {
            // setScript clears the message, so the message must be set after the script. Swapping
            // these two calls would lose any message passed in.
            setScript(script);
            setMessage(message);
        }

        public String getMessage() {
            return message;
        }

        public String getScript() {
            return script;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        // setting the script clears any previous message
        public void setScript(String script) {
            this.script = script;
            message = null;
        }
    }

    //-----------------------------------------------------------------------------

    @NonNull
    protected JSFragmentBridge getJSBridge() {
        return new AndroidFragmentBridge();
    }

    //-----------------------------------------------------------------------------

    @NonNull
    protected String getJSBridgeName() {
        // The injected scripts call window.android.* directly. A subclass that returns another
        // name must also change those scripts, or every call in them fails inside their catch
        // blocks.
        return "android";
    }

    public int getMaxWebViewFragInstanceCount() {
        return 1;
    }

    protected AppCompatActivity getAppCompatActivity() {
        return getParentActivity();
    }

    public result.ResultLauncher getBillingLauncher() {
        return null;
    }

    /**
     * Stores the activity's intent extras, if any, in mExtras.
     */
    protected boolean getBundleParams() {
        Bundle extras;
        try {
            Activity activity = getActivity();
            // A missing activity throws here and is caught below, so it is handled the same as an
            // intent with no extras.
            Objects.requireNonNull(activity, "activity was null");
            Intent intent = activity.getIntent();
            extras = intent != null ? intent.getExtras() : null;
        } catch (Exception e) {
            extras = null;
        }

        // Both branches return true. When there are no extras, mExtras keeps whatever value it had
        // before.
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
        // The lock is static, so reads of the progress value are serialized across all instances
        // of this fragment.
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
        return isLandscape() ? R.layout.webview_fragment_landscape : R.layout.webview_fragment;
    }

    protected int getId_loadingProgress() {
        return R.id.wvf_loading_progress;
    }

    @NonNull
    public String getInstance() {
        final String logPrefix = TAG + ".getInstance -- ";
        try {
            // Concatenating a null mUnique gives "i#null", so a null id does not reach the
            // fallback below.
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
        // Both flags must be set. Until then callers get null rather than a webview that may not
        // have finished setting up.
        boolean webViewIsUsable = (mWebViewInited && mWebviewReady);
        String status = webViewIsUsable ? "yes" : " <<< NOT READY";
        if (!webViewIsUsable) {
            CLogger.info(TAG, getInstance() + "getWebView -- mWebViewInited = "
                    + mWebViewInited + " ; mWebviewReady = " + mWebviewReady + " -> usable? " + status);
        }
        return webViewIsUsable ? mGWebView : null;
    }

    public void handleConnectionError(WebViewErrorReason errorCode) {
        final String ec = errorCode == null ? "-null-" : errorCode.toString();
        final boolean isConnected = PWConnectionHelper.isConnected();

        CLogger.info(TAG, "Got error: " + ec);
        // Client apps swap in a bundled page chosen by connectivity. Offshore apps only show a
        // message and keep the current page.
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
            AppUtils.showMessage("Problem loading content: " + strReason);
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
        showCircularSpinner();
    }

    /**
     * Posts the script to the fragment's handler for evaluation in the webview.
     * The caller text is only used for logging.
     */
    protected void injectIntoWebview(@NonNull final String script, @NonNull String caller) {
        // @NonNull is not enforced at runtime, so a null caller is replaced here to keep the log
        // text readable.
        if (caller == null) {
            caller = "-null-";
        }

        // The missing handler is reported to the caller at once by throwing. Nothing is queued in
        // that case.
        final Handler handler = getHandler();
        if (null == handler) {
            throw new FragmentSetupException("injectIntoWebview -- Unable to get handler; failed to inject into webview!");
        }

        final String callerName = caller;
        // Whether the webview is usable is checked when the runnable runs, not when it is posted.
        // A view that is torn down in between leads to a logged, dropped script rather than an
        // exception.
        handler.post(new Runnable() {
            private static final String RUNNABLE_TAG = "WVF-inject";

            @Override
            public void run() {

                // The thread is renamed so log lines from the injection carry RUNNABLE_TAG. The
                // finally block restores the old name even when evaluation throws.
                String oldName = Thread.currentThread().getName();
                Thread.currentThread().setName(RUNNABLE_TAG);
                try {
                    PWGWebView webView = PWGWebViewFragment.this.getWebView();
                    if (null != webView) {
                        // The null callback discards the script's result. Failures inside the page
                        // only reach the JS console or setHealthCheckResult.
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

        // Wrapping the code in an immediately invoked function keeps its variables out of the
        // page's global scope. The try/catch makes a throwing callback log to the console instead
        // of failing silently.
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

        // data and changedValues are embedded through toString as JSON text, which the page reads
        // as object literals. Nothing else escapes them.
        final String driver = "receivedData(" + data + ", " + changedValues + "); ";
        String js;

        final HealthCheckJS hc = getHealthCheckJS("receivedData");
        final String msg = hc.getMessage();
        // Any health-check message blocks injection entirely. The failure is only logged, and the
        // page is not told.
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
            // Payloads longer than 4096 characters are logged with plain verbose instead of the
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

        String js;
        final HealthCheckJS hcJS = getHealthCheckJS("requestHealthCheck");
        final String msg = hcJS.getMessage();
        if (null != msg) {
            String cbMessage = "inject_requestHealthCheck -- cannot inject: " + msg;
            CLogger.log(TAG, Log.ERROR, cbMessage);
            return;
        } else {
            String jsHC = hcJS.getScript();
            // The health-check script runs first inside the same try, so healthCheckResult has to
            // exist by the time it is read. Otherwise the catch reports 'requestHealthCheck
            // FAILED'.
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
        // When shouldReloadOnRefresh is missing or returns anything other than true, the page is
        // asked for a data reload, not a page reload.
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
        String js = "(function () { try { window.android.js_log('inject_sayHello() -- about to say Hello...'); " +
                "window.app.log('Hello from log() ;-)');" +
                " document.write('inject_sayHello() " +
                "says: \"Hello world!\"<br>');" +
                " window.android.js_log('inject_sayHello() " +
                "-- console print succeeded!'); " +
                " } catch(err) { console.log('caught exception: '+err); } })();";
        injectIntoWebview(js, "inject_sayHello -- ");
    }

    public void inject_unblockJSApi(@NonNull String behaviour, @NonNull final RequestSource requestType) {
        // @NonNull is not enforced at runtime, so a null behaviour gets a placeholder before it is
        // handed to unlockJSApi.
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


        String dataFormatted = data.toString();

        // escape single quotes so the keys can be passed inside a single-quoted JS string
        final String patchedKeys = dataFormatted.replace("'", "\\'");
        if (patchedKeys.length() != dataFormatted.length()) {
            CLogger.debugTagged(TAG, "inject_updatedData -- escaped single quotes (patchedkeys) for clearDataChanges");
        }

        Object[] params = new Object[]{dataFormatted, NotifierConstants.toJsArgument(tag)};
        String driver;
        try {
            // dataFormatted goes in unescaped because a JSON array is already a valid JS literal.
            // Locale.US keeps the output independent of the device locale.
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
            // clearDataChanges sits in the same try and after updatedData. If updatedData throws,
            // the changes are not cleared and the catch reports the failure instead.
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
        String logTag = tag == null ? "-unknown-" : tag;
        String logMsgHeader = "inject_updatedSetting" +
                "[ " + logTag + " ; rs: " + (requestType == null ? "-null-requestsource-" : requestType.toString()) + " ] -- ";
        String val;
        JSONObject settings = new JSONObject();
        try {
            // A failed put is only logged. Injection still goes ahead with whatever settings
            // holds, which may be an empty object.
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
        // Unlike inject_updatedSettings, no health-check script is prepended and no settings
        // changes are cleared. changedValues is always empty and the third argument is always
        // true.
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
        String logTag = tag == null ? "-unknown-" : tag;
        String logMsgHeader = "inject_updatedSettings" +
                "[ " + logTag + " ; rs: " + (requestType == null ? "-null-" : requestType.toString()) + " ] -- ";

        // The page receives true as its third argument only when the tag is exactly
        // "requestSettings".
        boolean isRequestSettingsMessageCallback = "requestSettings".equals(logTag);
        // A null settings or one with no names becomes an empty array, so the length check and
        // toString below cannot fail.
        JSONArray keys = settings == null ? null : settings.names();
        if (null == keys) {
            keys = new JSONArray();
        }

        final HealthCheckJS hc = getHealthCheckJS("updatedSettings");
        final String msg = hc.getMessage();

        // An update carrying only 'App_TimeUntilNextUpdate' is dropped without logging.
        if (null != msg) {
            try {
                // Only a single-key update consisting of App_TimeUntilNextUpdate is dropped
                // without logging. Any other key set that cannot be injected is logged as an
                // error.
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

    public boolean isFirstLoad(@NonNull String url) {
        boolean isFirstLoad = true;
        WebView webView = getWebView();
        // An unusable webview, or one with no URL loaded yet, always counts as a first load.
        if (null != webView && webviewReady()) {
            String loadedUrl = webView.getUrl();
            if (null != loadedUrl) {
                // Everything from "?debug" onward is ignored. For example, page.html?debug=1
                // matches page.html, so adding the debug query does not count as a new load.
                int tailIndex = loadedUrl.indexOf("?debug");
                String truncated = (-1 < tailIndex ? loadedUrl.substring(0, tailIndex) : loadedUrl);
                isFirstLoad = !truncated.equals(url);
            }
        }
        return isFirstLoad;
    }

    protected boolean isLandscape() {
        return 2 == AppUtils.getOrientation();
    }

    /**
     * Injects a call to the named callback with the boolean result as its argument.
     * For console.log the result is passed as a quoted string.
     *
     * @param result the boolean passed to the callback
     */
    public boolean evalConfirmCallback(final String callbackName, final boolean result) {
        if (null == callbackName) {
            CLogger.log(TAG, Log.ERROR, "evalConfirmCallback -- 'callbackName' is null. Exiting!");
            return false;
        }

        try {
            String bool = result ? "true" : "false";
            if ("console.log".equals(callbackName)) {
                // For console.log the result is printed as the text "true" or "false".
                bool = String.format(Locale.US, "\"%s\"", bool);
            }
            // callbackName is inserted as raw code, so it must be a JS expression naming a
            // function. For example, cb with true gives "cb(true); ".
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
            // The text is wrapped in a one-element JSON array so org.json escapes it for JS.
            JSONArray ja = new JSONArray();
            ja.put(messageBoxText);
            String argz = ja.toString();
            if (null != argz) {
                int firstPivot = 1;
                int lastPivot = argz.length() - 1;
                // Dropping the first and last characters removes the brackets and leaves only the
                // quoted string. For example, ["a\"b"] becomes "a\"b", which then gives
                // cb("a\"b",true).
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
}
