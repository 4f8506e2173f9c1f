package com.evledor.client.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewErrorReason;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.BridgeLogReason;
import com.evledor.mobile.android.xweb.JSFragmentBridge;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;
import json.parse.JsonParser;
import app.login.tasks.LoginTask;

@Keep
public class RegistrationWebview extends PWGWebViewFragment implements BaseDialogFragment.ResultListener {

    /**
     * "Internal" bridge class.
     */
    @Keep final class AndroidRegistrationBridge implements JSFragmentBridge {

        protected static final String TAG = "AndroidRegBridge";

        /**
         * Constructor.
         */
        AndroidRegistrationBridge() {
            // Do nothing on construction
        }

        /*
        * smartPhoneData() - is expected to be called if the registration page was
        * a success. This is the 'login completed successfully' callback.
        *
        * At this point, we want to store the payload (smartPhoneData)
        * and launch into the 'menu'. Any other outcome puts up the
        * registration-failed alert.
        */
        @JavascriptInterface
        public void smartPhoneData(String smartPhoneData) {
            // A null payload counts as empty, so a null or "" call from the page takes the failure
            // path and raises the registration-failed alert.
            int len = (smartPhoneData == null ? 0 : smartPhoneData.length());
            boolean haveSPData = (len > 0);
            String classname = getClassname();
            final String fm = classname + ".smartPhoneData -- json len: " + len;
            log(BridgeLogReason.DATA, "received data? " + haveSPData);

            boolean loginFailed = true;
            try {
                // Cleared first so that an empty or failing call never leaves an earlier payload
                // behind in this fragment.
                mSmartPhoneData = null;

                if (haveSPData) {
                    mLoggingIn = false;
                    mIsLoggedIn = true;

                    // ----
                    // Save smartphone data locally
                    // ----
                    mSmartPhoneData = smartPhoneData;

                    // --------
                    // Since the app will now be logged in, the session is taken
                    // from the cookies received from the registration website.
                    //
                    // Once this is done, the session ID can be retrieved from SettingsStore.
                    // --------

                    final SettingsStore appSettings = SettingsStore.getInstance();

                    // ----
                    // The session id may come from the smartPhoneData payload and
                    // from the cookie data; warn if these values differ.
                    // ----

                    JsonParser.extractAllFromString(mSmartPhoneData);
                    // The payload is stored before the cookies are read. The id read here is the
                    // one left after that store, and it is compared with the one after the cookie
                    // update.
                    String sessionIDBefore = appSettings.getSessionId();
                    // The session id is taken from the registration site's cookies. From here on,
                    // SettingsStore holds the cookie-derived id.
                    updateCookieStore(null);
                    String sessionIDxxx = appSettings.getSessionId();
                    // No warning is logged when there was no id before the cookie update. Only a
                    // differing non-null earlier id is reported.
                    if ((sessionIDBefore != null) && !(sessionIDBefore.equals(sessionIDxxx))) {
                        CLogger.log(TAG, Log.VERBOSE, "smartPhoneData -- " +
                                "*** WARNING: SessionId in smartphone blob different from set-cookie ones! ***");
                    }

                    // hasSession follows the id left after the cookie update, not the one from the
                    // payload.
                    if (sessionIDxxx != null) {
                        appSettings.setLoggedIn(true);
                    } else {
                        appSettings.setLoggedIn(false);
                    }

                    // Success is decided by SettingsStore after the session update, not by the
                    // payload arriving. A non-empty payload that still leaves the app logged out
                    // raises the alert.
                    boolean onboardStatus = appSettings.isLoggedIn();
                    SettingsManager.setLoggedIn(onboardStatus, "smartPhoneData", RequestSource.NATIVE);
                    String msg = TAG + "." + "smartPhoneData -- ";
                    SettingsPrefsBase.saveCurrentSettingsToStorage(msg);

                    // loginFailed is cleared only after the menu launch returns. An exception from
                    // any earlier step is logged, and the alert still appears.
                    if (onboardStatus) {
                        PWLoginActivity.clearLoginSettings();
                        PWLoginActivity.startSessionPoller();
                        CLogger.log(TAG, Log.DEBUG, "smartPhoneData -- " + "Logged in. Starting menu...");
                        LoginTask.startMenuPage(getParentActivity());
                        loginFailed = false;
                    }
                }
            } catch (RuntimeException rte) {
                SentryLogger.errorWithThrowable(TAG, "smartPhoneData() - runtime issue", rte);
            } catch (Exception ex) {
                SentryLogger.errorWithThrowable(TAG, "smartPhoneData() - issue", ex);
            }
            // Reached for an empty payload, a logged-out status or any exception.
            if (loginFailed) {
                CLogger.log(TAG, Log.ERROR, "smartPhoneData -- " + "Login FAILED! Putting up alert");
                showRegistrationError();
            }
        }

        public void log(BridgeLogReason reason, String msg) {
            String fullMsg = reason.toString() + msg;
        }
    } // end of code for custom webview-to-java bridge class

    /**
     * The alert is targeted at this fragment with this code, so its result comes back through
     * onDialogResult.
     */
    private static final int     REGISTRATION_FAILED_OK_RC = OkDialog.OK_REQUEST_CODE;

    private static final String LOAD_TAG = "localPage";
    private static final String TAG = RegistrationWebview.class.getSimpleName();
    /**
     * The JavaScript object name under which the page reaches AndroidRegistrationBridge.
     */
    private static final String LOGIN_BRIDGE_NAME = "evledor";
    private static final String kService_LocalErrorPageFileName = "file:///android_asset/html/connection_error.html";

    private Handler mGUIThread;
    private String mSmartPhoneData;

    private boolean mLoggingIn;
    private boolean mIsLoggedIn;
    private String mTitle;

    private boolean getLiveSite() {
        return isLiveSite();
    }

    // Builds the registration URL.
    private String getRegistrationUrl() {

        StringBuilder url  = new StringBuilder(100);
        String refType      = "EvleDor App";
        SettingsStore settings = SettingsStore.getInstance();

        // Builds something like ".../register/free/yourDetails?referralType=EvleDor
        // App&ua=<user agent>", and AppClient.encodeUrl then encodes it.
        url.append(AppUtils.makeFullUrl("/register/free/yourDetails?", settings.isLiveSite()));
        url.append("referralType="); url.append(refType);

        url.append("&");
        url.append("ua="); url.append(settings.getUserAgent());

        return AppClient.encodeUrl(url.toString());
    }

    private void loadConnectionErrorPage() {
        CLogger.debugTagged(TAG, "{13} Load connection-error page");
        // This URL is to the connection error file that comes from PW assets.
        // Refer to kService_LocalErrorPageFileName above
        loadLocalPage(kService_LocalErrorPageFileName);
    }

    private void loadLocalPage(String url) {
        boolean isErrPage = kService_LocalErrorPageFileName.equals(url);
        WebView webView = getWebView();
        if (webView != null) {
            CLogger.debugTagged(LOAD_TAG, "loadLocalPage -- loading page: " + url);
            webView.loadUrl(url);
        } else {
            CLogger.log(LOAD_TAG, Log.ERROR, "Webview did not exist. Trying to load page: " + url);
        }
    }

    // Loads the registration URL on the GUI thread.
    private void requestRegistration() {
        // Posted to the handler taken in the constructor, so the WebView is always loaded from
        // that handler's thread, whatever thread calls this.
        mGUIThread.post(new Runnable() {
            @Override
            public void run() {
                String url = getRegistrationUrl();

                // Always load the registration page without caching
                loadUrlNoCache(url);
            }
        });
    }

    /**
     * NOTE: The default page for this fragment is always the
     * registration page.
     */
    @Override protected void loadDefaultUrl() {
        requestRegistration();   // request registration from the default location
    }

    private void showRegistrationError() {
        final Resources res = getParentActivity().getResources();
        final int textBodyId = R.string.dialog_login_registrationfailed_body;
        final int specialTitleId = R.string.dialog_login_registrationfailed_title;
        OkDialog fragment = (OkDialog) OkDialog.makeOkDialog(res.getString(specialTitleId), res.getString(textBodyId));

        int reqCode = REGISTRATION_FAILED_OK_RC;
        fragment.setTargetCallback(this, reqCode);
        showDialogFragment(fragment, "registration-webview", reqCode);
    }

    public RegistrationWebview() {
        super();
        // The handler is captured at construction. requestRegistration and onConnectionError both
        // post to it.
        mGUIThread = getHandler();
        clearRequestedUrl();
    }

    @Override
    public void finishFragment() {
        CLogger.debugTagged(TAG, getClassname()+" -- finishFragment...");
        super.finishFragment();

        // Finishing the fragment also closes the host activity. A null activity means it is
        // already detached.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity != null){
            activity.finish();
        }
    }

    @Override
    protected JSFragmentBridge getJSBridge() {
        return new RegistrationWebview.AndroidRegistrationBridge();
    }

    @Override
    protected String getJSBridgeName() {
        return LOGIN_BRIDGE_NAME;
    }

    @Override
    protected String getMenuTitle() {
        return mTitle;
    }

    // Returns the URL stored in the bundle, if any.
    protected String getUrlToLoad(Bundle savedInstanceState) {
        String url = null;

        if(savedInstanceState != null){
            // Only this key is read. Without a saved state the result is null.
            url = savedInstanceState.getString("com.evledor.webview.url");
        }

        CLogger.verbose(TAG, "getUrlToLoad -- url to load is: " + url);
        return url;
    }

    @Override
    public void handleConnectionError(WebViewErrorReason errorReason) {
        String reason = ((errorReason == null) ? "-null-" : errorReason.toString());
        CLogger.debugTagged(TAG, "Got error: " + reason);

        boolean isConnected = PWConnectionHelper.isConnected();
        // Only the offshore app has connection-error handling. Other builds just log.
        if (isOffshoreApp()) {
            if (!isConnected) {
                // No connection. Enable flight mode here
                createFlightModeAlert();
                // After the flight-mode alert, the spinner is shown and the local error page
                // follows after a delay.
                onConnectionError();
            } else {      // Connected, but the page still failed to load
                // The network is up but the page failed, so the bundled error page is loaded
                // straight away.
                loadConnectionErrorPage();
            }
        } else {
            CLogger.log(TAG, Log.ERROR,
                    "handleConnectionError -- FIX ME -- unexpected use case?");
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void reloadCurrentlySelectedPage() {
    }

    @Override
    public boolean loadPageWithId(String pageId) {
        String msg = TAG + "loadPageWithId -- should not be called!";
        // This fragment only shows the registration page. Any request for a named page throws.
        throw new FragmentSetupException(msg);
    }

    public void loadStartPage() {
        loadDefaultUrl();
    }

    // Method which shows the spinner and then switches to the connection error page.
    public void onConnectionError() {

        // The error page is loaded after a short delay
        final Runnable connErrTask = new Runnable() {
            final static private String RUNNABLE_TAG = "T-connError-webView";

            @Override
            public void run() {
                Thread.currentThread().setName(RUNNABLE_TAG);
                CLogger.debugTagged(RUNNABLE_TAG, "<Callback> onConnectionError -- spinner + error page...");
                loadConnectionErrorPage();
                CLogger.debugTagged(RUNNABLE_TAG, "<Callback> onConnectionError -- Done!");
            }
        };

        // Showing the spinner also hides the WebView until the error page replaces it.
        showHideCircularSpinner(true);
        final long delay = 1000L;    // # msec delay
        // With delay 1000L, the error page loads about one second after the spinner appears.
        mGUIThread.postDelayed(connErrTask, delay);
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        final String fm = "onDialogResult -- ";
        // ----
        // We've been called back by a dialog present on this fragment;
        // the result is only logged.
        // ----
        String resultIntent = ((data == null) ? "-null-" : data.toString());
        CLogger.log(TAG, Log.INFO, fm + "dialog phoned home with: " +
                "requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: " + resultIntent);
    }

    @Override
    public void refreshPage(RefreshMode refreshCode) {
        CLogger.log(TAG, Log.WARN, "refreshPage -- TODO; implement me?");
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    protected boolean setupCookies() {
        // The super call runs first so that its cookie setup happens before the registration
        // cookies are cleared. Its result is returned whatever the clearing does.
        final boolean ok = super.setupCookies();
        clearCookies();      // first remove any previous cookie data used to register
        // The old session is dropped so that a later session id can only come from the new
        // registration cookies.
        SettingsStore.getInstance().clearSessionId();
        return ok;
    }

    // Sets the page title, enables navigation and refreshes the menu.
    public void setupPage(String name, String resId) {

        final String fm = "setupPage -- ";
        final String updateInfo = fm +
                "title=" + name + " ; mapping=" + resId;

        setTitle(name);
        // Navigation is turned on whenever a page is set up.
        SettingsManager.addSettingNatively("App_EnableNavigation", Boolean.TRUE, "setupPage");
        try {
            // A menu refresh failure is logged and not passed to the caller. The title set above
            // stays in place.
            refreshMenuForFragment();
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, fm + "failed to refresh action bar", ex);
        }
    }

    @Override
    protected void showHideCircularSpinner(boolean showLoading) {
        Activity activity = getParentActivity();
        // There is no activity during tear-down, so nothing is changed.
        if (activity == null) {
            // No activity; or in the process of tear-down...
            return;
        }

        View spinner = activity.findViewById(getId_circularSpinner());
        if (spinner == null) {
            return;
        }  // No spinner

        if (showLoading) {
            // INVISIBLE keeps the WebView's layout space, while the spinner uses GONE so it takes
            // no space once hidden.
            changeWebViewVisibility(View.INVISIBLE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            changeWebViewVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }
    }
}
