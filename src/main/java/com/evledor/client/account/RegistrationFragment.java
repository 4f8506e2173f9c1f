/*
 * Hosts a web view page for registration, loaded from a server URL built from the current
 * settings, and exposes a JavaScript bridge named "evledor" to it. The page either returns to
 * login through backToLogin or calls smartPhoneData with a JSON string. Non-empty data is stored
 * and parsed, and settings are saved; when parsing reports a login, the session poller and menu
 * page start. In every other case, an error dialog appears after a delay. On connection errors,
 * the fragment shows either a flight-mode alert followed by the local error page, or the local
 * error page alone. Page loads and error displays run through the mGUIThread handler, and
 * finishing the fragment also finishes its activity.
 */
package com.evledor.client.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.help.PWIntercomHelper;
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
import com.evledor.mobile.android.xweb.BridgeLogReason;
import com.evledor.mobile.android.xweb.ContractFragment;
import com.evledor.mobile.android.xweb.JSFragmentBridge;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;
import json.parse.JsonParser;
import app.login.tasks.LoginTask;

import java.util.Objects;

/**
 * This provides a native Android page for registration in the Free app.
 */
@Keep
public class RegistrationFragment extends ContractFragment<ContractFragment.ContractCallback> implements BaseDialogFragment.ResultListener {

   private static final String TAG = RegistrationFragment.class.getSimpleName();
   /**
    * Used both as the dialog's target-callback code and as the show code, so the OK result comes
    * back to onDialogResult with this value.
    */
   private static final int REGISTRATION_FAILED_OK_RC = OkDialog.OK_REQUEST_CODE;
   /**
    * The name under which the page script reaches the bridge, returned by getJSBridgeName.
    */
   private static final String LOGIN_BRIDGE_NAME = "evledor";
   private static final String LOAD_TAG = "localPage";
   @Keep
   final class AndroidRegistrationBridge implements JSFragmentBridge {

      protected static final String TAG = "AndroidRegBridge";

      @JavascriptInterface
      public void backToLogin() {
         finishFragment();
      }

      public void log(BridgeLogReason reason, String message) {
         CLogger.debugTagged(TAG, reason.toString() + message);
      }

      /**
       * Called from page script on a WebView bridge thread, not the main thread, so the error
       * dialog is posted through mGUIThread rather than shown directly.
       */
      @JavascriptInterface
      public void smartPhoneData(String jsonResponseString) {
         int len = 0;
         if (jsonResponseString != null) {
            len = jsonResponseString.length();
         }

         // A null or empty string counts as no data and goes straight to the error dialog.
         boolean gotData = false;
         if (len > 0) {
            gotData = true;
         }
         CLogger.debugTagged(TAG, "AndroidRegBridge.smartPhoneData -- json response len: " + len);

         log(BridgeLogReason.DATA, "received data? " + gotData);
         try {
            // Cleared first, so a failed or empty call leaves no stale data from an earlier call.
            setSmartPhoneData(null);
            if (gotData) {
               setLoggingIn(false); // success from the get-go
               setLoggedIn(true);
               setSmartPhoneData(jsonResponseString);
               PWIntercomHelper.setPWRegistrationTimeNow();
               // The parse result decides whether this counts as logged in; settings are saved
               // below either way.
               boolean loggedIn = JsonParser.extractAllFromString(getSmartPhoneData());
               SettingsPrefsBase.saveCurrentSettingsToStorage(TAG + ".AndroidRegBridge.smartPhoneData -- ");
               if (loggedIn) {
                  PWLoginActivity.clearLoginSettings(); // clears for next time.
                  // restart the session change handler (after log-in):
                  PWLoginActivity.startSessionPoller();

                  CLogger.log(TAG, Log.DEBUG, TAG + ".smartPhoneData -- Logged in. Starting menu...");
                  LoginTask.startMenuPage(getParentActivity());

                  // Returning here is the only path that skips the error dialog.
                  return;
               }
               // Data arrived but did not log in, so the registration time is recorded as -2
               // instead of now.
               PWIntercomHelper.setPWRegistrationTime(-2L);
            }
         } catch (Exception e) {
            // Any exception falls through to the error dialog below.
            SentryLogger.unconditionalInfoWithThrowable(TAG, TAG + ".smartPhoneData -- problem: ", e);
         }

         CLogger.log(TAG, Log.ERROR, TAG + ".smartPhoneData -- Login FAILED! Putting up alert");

         showRegistrationError();
      }
   }

   /**
    * Taken in the constructor; the registration request and both error displays are posted to it.
    */
   private Handler mGUIThread;
   private String mSmartPhoneData;
   private String mTitle;
   private boolean mIsLoggedIn;
   private boolean mLoggingIn;
   /**
    * Volatile because onViewCreated writes it and getId_loadingProgress reads it; once it is true,
    * the progress bar id is reported as 0.
    */
   private volatile boolean mHideLoadingProgressId;

   public RegistrationFragment() {
      mGUIThread = getHandler();
      // clear out any previous saved urls:
      clearRequestedUrl();
   }

   private boolean getLiveSite() {
      return isLiveSite();
   }

   /**
    * makeFullUrl picks the host from the live-site setting, then the query is appended and the
    * whole string encoded, giving, before encoding, something like
    * "<host>/register/free/yourDetails?referralType=EvleDor App&ua=<user agent>".
    */
   private String getRegistrationUrl() {
      // build the full URL:
      StringBuilder sb = new StringBuilder(100);

      SettingsStore settings = SettingsStore.getInstance();
      return  AppClient.encodeUrl(sb.append(AppUtils.makeFullUrl("/register/free/yourDetails?", settings.isLiveSite())).
                                   append("referralType=").append("EvleDor App").append("&").
                                   append("ua=").append(settings.getUserAgent()).toString());
   }

   private void loadConnectionErrorPage() {
      CLogger.info(TAG, "{13} Load connection-error page");
      loadLocalPage("file:///android_asset/html/connection_error.html");
   }

   /**
    * With no web view, the page is logged and dropped instead of loaded.
    */
   private void loadLocalPage(String pageUrl) {
      if ("file:///android_asset/html/connection_error.html".equals(pageUrl)) {
      }
      WebView webView = getWebView();
      if (webView == null) {
         CLogger.log(LOAD_TAG, Log.ERROR, "Webview did not exist. Trying to load page: " + pageUrl);
      } else {
         CLogger.info(LOAD_TAG, "loadLocalPage -- loading page: " + pageUrl);

         webView.loadUrl(pageUrl);
      }
   }

   /**
    * Posted to the handler so loadUrlNoCache runs on that thread, since WebView calls must be made
    * on the UI thread.
    */
   private void requestRegistration() {
      // make a separate, non-cached request
      Runnable r = new Runnable() {
         @Override
         public void run() {
            loadUrlNoCache(getRegistrationUrl());
         }
      };
      mGUIThread.post(r);
   }

   /**
    * After the delay, hides the loading indicator and shows an OkDialog whose OK result returns to
    * this fragment; without an activity, it only logs.
    */
   private void showRegistrationError() {
      Runnable r = new Runnable() {

         private static final String RUNNABLE_TAG = "T-regError-webView";

         @Override
         public void run() {
            showHideLoadingIndicator(false);
            Context parentActivity = getParentActivity();
            if (parentActivity != null) {
               try {
                  Resources res = parentActivity.getResources();
                  Objects.requireNonNull(res, "res was null");

                  String title = res.getString(R.string.dialog_login_registrationfailed_title);
                  String message = res.getString(R.string.dialog_login_registrationfailed_body);
                  int okRc = REGISTRATION_FAILED_OK_RC;

                  OkDialog f = (OkDialog)OkDialog.makeOkDialog(title, message);
                  f.setTargetCallback(RegistrationFragment.this, okRc);

                  showDialogFragment(f, "registration-webview", okRc);
               } catch (Exception e) {
                  CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "problem: ", e);
               }
            } else {
               // activity is null; just log the error:
               CLogger.log(RUNNABLE_TAG, Log.ERROR, "activity is null. Did not show Registration error dialog!");
            }
         }
      };
      // The cast applies only to 1.5, which becomes 1, so the delay is 1 × 1000 = 1000 ms.
      final long ERROR_DELAY = (long) 1.5 * 1000L; // millis
      mGUIThread.postDelayed(r, ERROR_DELAY);
   }

   /**
    * Hides the loading indicator and shows the connection-error page after a delay.
    */
   public void onConnectionError() {
      // The indicator is hidden at once, while the error page loads only after the delay below.
      Runnable r = new Runnable() {

         private static final String RUNNABLE_TAG = "T-connError-webView";

         @Override
         public void run() {

            CLogger.info(RUNNABLE_TAG, "<Callback> onConnectionError -- spinner + error page...");

            // load page into webview, to show error.
            loadConnectionErrorPage();

            CLogger.info(RUNNABLE_TAG, "<Callback> onConnectionError -- Done!");
         }
      };
      showHideLoadingIndicator(false);
      final long ERROR_DELAY = (long) 1.5 * 1000L; // millis
      mGUIThread.postDelayed(r, ERROR_DELAY);
   }

   //============================
   //  Contract methods
   //============================

   @Override
   protected void signalApplyInsets() {
      // Forwards the insets event to the contract callback; a missing contract or a throwing
      // callback is only logged.
      final String mt = TAG + ".signalApplyInsets -- ";
      try {
         ContractCallback cb = getContract();
         if (cb == null) {
            CLogger.log(TAG, Log.ERROR, mt + "Contract was null!");
         } else {
            cb.onContractEvent();
         }
      } catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, mt + "problem: ", e);
      }

   }
   //============================
   //  Protected methods
   //============================

   @Override
   protected String getMenuTitle() {
      // Null until setupPage or setTitle sets it.
      return mTitle;
   }

   // Get the URL for the initial page for the fragment, using the arguments.
   protected String getUrlToLoad(Bundle b) {
      // Null when there is no bundle or it lacks "com.evledor.webview.url".
      String url = null;
      if (b != null) {
         url = b.getString("com.evledor.webview.url");
      }

      CLogger.error(TAG, "getUrlToLoad -- url to load is: " + url);
      return url;
   }

   /**
    * Implemented: <code>FragmentCallback</code> method. When offline, shows the flight-mode alert;
    * otherwise loads the local connection-error page.
    *
    * @param errorReason a {@link WebViewErrorReason} enum specifying the error reason.
    */
   @Override
   public void handleConnectionError(WebViewErrorReason errorReason) {
      // Connection error occurred, but we could be in airplane mode, so
      // we need to check the connection, to determine what error to show the user.
      // (i.e. actual connection error, or airplane mode):
      String reasonErrorString = (errorReason == null ? "-null-" : errorReason.toString());
      CLogger.info(TAG, "Got error: " + reasonErrorString);

      // Connectivity is read before the offshore check, but it is only used after that check
      // passes.
      boolean connected = PWConnectionHelper.isConnected();
      // In any other app variant, the error is only logged and nothing is shown.
      if (!PWGWebViewFragment.isOffshoreApp()) {
         CLogger.log(TAG, Log.ERROR, "handleConnectionError -- FIX ME -- unexpected use case?");
         return;
      } 
      // Offline: flight-mode alert plus the delayed error page. Online: the local error page loads
      // at once.
      if (!connected) {
         // not connected at all; display full error dialog:
         createFlightModeAlert();
         onConnectionError();
         return;
      }
      // else, is connected, so display a local page showing the connection error:
      loadConnectionErrorPage();
   }

   // Stub method. We do nothing in this case.
   @Override
   protected void loadData() {
   }

   /**
    * Invoked to load the default URL for the fragment.
    */
   @Override
   protected void loadDefaultUrl() {
      // The default URL for this fragment is for a registration page.
      requestRegistration();
   }

   /**
    * Always throws, because this fragment loads only its registration URL.
    */
   @Override
   public boolean loadPageWithId(@NonNull String pageId) {
      throw new FragmentSetupException(TAG + "loadPageWithId -- should not be called!");
   }

   @Override
   protected void reloadCurrentlySelectedPage() {
      // not used for registration page.
   }

   /**
    * Same as loadDefaultUrl: posts a fresh, non-cached registration request.
    */
   public void loadStartPage() {
      loadDefaultUrl();
   }

   // Set up cookies, then clear them and reset the stored cookie settings.
   @Override
   protected boolean setupCookies() {
      // The base result is returned as is, even though cookies and stored cookie settings are
      // cleared afterwards.
      boolean res = super.setupCookies();
      clearCookies();
      SettingsStore settings = SettingsStore.getInstance();
      settings.resetCookies();

      return res;
   }

   @Override
   public void refreshPage(RefreshMode refreshMode) {
      CLogger.log(TAG, Log.WARN, "refreshPage -- TODO; implement me?");
   }

   /**
    * Sets the title, enables navigation through a native setting, then refreshes the action bar; a
    * refresh failure is logged so that the title and setting still apply.
    */
   public void setupPage(String pageTitle, String pageMapping) {
      CLogger.debugTagged(TAG, "setupPage -- title=" + pageTitle + " ; mapping=" + pageMapping);
      setTitle(pageTitle);
      // Enable navigation:
      SettingsManager.addSettingNatively("App_EnableNavigation", Boolean.TRUE, "setupPage");

      // Refresh the action bar:
      try {
         refreshMenuForFragment();
      } catch (Exception e) {
         CLogger.infoWithThrowable(TAG, "setupPage -- failed to refresh action bar", e);
      }
   }
   //================================================
   //  ContractFragment methods
   //================================================

   @Override
   protected int getId_loadingProgress() {
      // onViewCreated looks up the bar with this method before setting the flag, so that lookup
      // still gets the real id.
      if (mHideLoadingProgressId) {
         return 0; // no progress bar
      }
      return R.id.wvf_loading_progress;
   }
    
   @NonNull
   @Override
   protected JSFragmentBridge getJSBridge() {
      // A new bridge instance is created on each call.
      return new AndroidRegistrationBridge();
   }

   @NonNull
   @Override
   protected String getJSBridgeName() {
      return LOGIN_BRIDGE_NAME;
   }

   /**
    * Run when finished with this fragment. Also finishes the hosting activity.
    */
   @Override
   public void finishFragment() {
      // The base finish runs first, then the host activity closes if one is still attached.
      CLogger.info(TAG, getClassname() + " -- finishFragment...");

      super.finishFragment();
      AppCompatActivity smActivity = (AppCompatActivity) getActivity();
      if (smActivity != null) {
         smActivity.finish();
      }
   }

   @Override
   public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
      final String mt = TAG + ".onViewCreated -- ";
      super.onViewCreated(view, savedInstanceState);
      try {
         AnimateHorizontalProgressBar pb;
         // The flag is set only when the bar is found, so a layout without it keeps reporting the
         // real id.
         pb = (AnimateHorizontalProgressBar)view.findViewById(getId_loadingProgress());
         if (pb != null) {
            pb.setVisibility(View.GONE); // NEVER use a progress-bar for the registration w-v
            mHideLoadingProgressId = true;
         }
      } catch (Exception e) {
         CLogger.logWithPriority(TAG, Log.ERROR, mt + "problem with observers: ", e);
      }
   }

   public void setTitle(String title) {
      mTitle = title;
   }
   //================================================
   //  Implemented methods
   //================================================

   /**
    * Implemented: Handles results returned from dialogs.
    *
    * @param requestCode the request ID
    * @param resultCode the dialog result code.
    * @param returnIntent return Intent.
    */
   @Override
   public void onDialogResult(int requestCode, int resultCode, Intent returnIntent) {
      // Only logs the result, including the OK from the registration-error dialog; nothing else
      // happens.
      String intentString = (returnIntent == null ? "-null-" : returnIntent.toString());
      CLogger.log(TAG, Log.INFO, "onDialogResult -- dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" + resultCode + "]" + " ; Intent: " + intentString);
   }

   /**
    * The login flags are written only by the bridge's smartPhoneData.
    */
   private void setLoggedIn(boolean loggedIn) {
      mIsLoggedIn = loggedIn;
   }

   private void setLoggingIn(boolean loggingIn) {
      mLoggingIn = loggingIn;
   }
   //===============================
   //  KEEP class methods
   //===============================

   private void setSmartPhoneData(String data) {
      mSmartPhoneData = data;
   }
   private String getSmartPhoneData() {
      return mSmartPhoneData;
   }
}
