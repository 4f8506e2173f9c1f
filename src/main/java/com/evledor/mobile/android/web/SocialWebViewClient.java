/*
 * Routes a WebView's navigation, load errors and HTTP auth prompts to an owning screen through
 * OwnerInterface, and hands social sign-in pages to AppAuth instead of loading them.
 * shouldOverrideUrlLoading sorts each navigation: app-scheme and intent URLs go to the owner, and
 * sign-in URLs go through routeAuthUri to startAppAuthFromUri. That method parses the query into
 * AuthParams, builds an AuthorizationRequest and fires it through the stored launcher. The owner
 * is set only by setOwner, while the fragment, authorization service, launcher and insecure flag
 * come from the constructor or reset, and cleanup clears them. startAppAuthFromUri needs a
 * non-null service and launcher from a prior reset, or it returns false.
 */
package com.evledor.mobile.android.web;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Keep;

import com.evledor.client.account.SocialLoginActivity;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * Until setOwner is called, every owner-forwarding helper below logs an error and drops the call,
 * so page callbacks can safely arrive before the owner is attached.
 */
@SuppressWarnings("Anonymous2MethodRef")
public class SocialWebViewClient extends WebViewClient implements Cleanable {

  /**
   * Text forms of WebView network error descriptions, matching what
   * WebResourceError.getDescription can report.
   */
  private static final String            ERR_ADDRESS_UNREACHABLE     = "net::ERR_ADDRESS_UNREACHABLE";
  private static final String            ERR_CONNECTION_ABORTED      = "net::ERR_CONNECTION_ABORTED";
  private static final String            ERR_CONNECTION_TIMEOUT      = "net::ERR_CONNECTION_TIMED_OUT";
  private static final String            ERR_FAILED                  = "net::ERR_FAILED";
  private static final String            ERR_HTTP_404                = "net::ERR_HTTP_RESPONSE_CODE_FAILURE";
  private static final String            ERR_HTTP2_PROTOCOL          = "net::ERR_HTTP2_PROTOCOL_ERROR";
  private static final String            ERR_INET_DISCONNECTED       = "net::ERR_INTERNET_DISCONNECTED";
  private static final String            ERR_INVALID_URL             = "net::ERR_INVALID_URL";
  private static final String            ERR_NAME_NOT_RESOLVED       = "net::ERR_NAME_NOT_RESOLVED";
  private static final String            ERR_UNKNOWN_URL_SCHEME      = "net::ERR_UNKNOWN_URL_SCHEME";
  private static final String            SPDY_ERROR                  = "net::ERR_SPDY_PROTOCOL_ERROR";
  private static final String            CACHE_MISS                  = "net::ERR_CACHE_MISS";
  private static final String            NOT_FOUND                   = "net::ERR_FILE_NOT_FOUND";

  private static final String            DELETE_ACCOUNT              = "delete-account";
  private static final String            ERR_TIMED_OUT               = "net::ERR_TIMED_OUT";
  private static final String            AUTH_TAG                    = "Auth";
  protected static final String          APPLE_COM                   = "apple.com";
  protected static final String          GOOGLE_COM                  = "google.com";
  protected static final String          FACEBOOK_COM                = "facebook.com";
  /**
   * Matched by substring in isKnownHost, so any host containing one of these strings counts as
   * known.
   */
  private static final String[]          KNOWN_HOSTS                 = { APPLE_COM, GOOGLE_COM, FACEBOOK_COM };

  /**
   * Log tag for the helpers that forward calls to the owner, kept apart from TAG so those calls
   * can be filtered on their own.
   */
  private static final String            OWNER_TAG                   = "{swvc_owner}"; // owner log tag.
  /**
   * Written into log lines in place of null values.
   */
  public static final String             PRINTABLE_NULL              = "-null-";

  @Keep
  private final String                   TAG                         = "{swvc}";   // client log tag.

  //
  // Callbacks into the screen that owns this client.
  //
  @Keep
  public interface OwnerInterface {
    public void handleUrl(String url);

    public void webLoadingFailed();

    public void updateSpinner(boolean show);

    public void showAuthDialog(HttpAuthHandler handler);

    public void showOkDialog(String title, String message);

    public void updateLastLoadedUrl(String url);

    public void updatePendingLoginType(SocialLoginActivity.LoginType type);

    public void showOfflinePage();
  }

  /**
   * Fields are volatile because shouldInterceptRequest is called on a WebView background thread
   * while the other callbacks run on the UI thread.
   */
  private volatile OwnerInterface        owner;

  private volatile PWGWebViewFragment    webFragment;
  private volatile AuthorizationService  authService;
  private volatile ActivityResultLauncher<Intent>        intentLauncher;
  /**
   * Boxed so it can be null; isInsecureAllowed treats null as false.
   */
  private volatile Boolean               allowInsecure;
  /**
   * Set by shouldInterceptRequest and cleared only by reset.
   */
  private volatile boolean               deleteAccountSeen;
  private volatile boolean               errorReported;

  /**
   * Constructor takes in the full data set.
   *
   * @param webFrag
   * @param auth
   * @param intentLauncher
   * @param insecure
   */
  public SocialWebViewClient(PWGWebViewFragment webFrag,
                             AuthorizationService auth,
                             ActivityResultLauncher<Intent> intentLauncher,
                             Boolean insecure) {
    // A null fragment is allowed; hasWebFragment then returns false, and routeAuthUri starts
    // AppAuth without showing the insecure-link dialog.
    if (webFrag == null) {
      CLogger.log(TAG, Log.WARN, TAG + " <ctor> -- webFrag is null!?");
    }

    // Going through reset also starts both flags at false.
    reset(webFrag, auth, intentLauncher, insecure);
  }

  /**
   * Forwards a custom-scheme URL to the owner.
   *
   * @param url
   */
  private void handleUrl(String url) {
    // Each forwarding helper follows the same pattern: drop the call with an error log if no owner
    // is set, log the arguments, then delegate.
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.handleUrl -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      CLogger.log(OWNER_TAG, Log.INFO, TAG + ".handleUrl -- " + url);
    }

    owner.handleUrl(url);
  }

  private void updateLastLoadedUrl(String url) {
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.updateLastLoadedUrl -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      CLogger.log(OWNER_TAG, Log.INFO, TAG + ".updateLastLoadedUrl -- " + url);
    }

    owner.updateLastLoadedUrl(url);
  }

  private void updatePendingLoginType(SocialLoginActivity.LoginType lt) {
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.updatePendingLoginType -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      // A null login type is logged as PRINTABLE_NULL but still passed on to the owner as null.
      CLogger.log(OWNER_TAG, Log.INFO, TAG + ".updatePendingLoginType -- " + (lt == null ? PRINTABLE_NULL : lt.name()));
    }

    owner.updatePendingLoginType(lt);
  }

  private void webLoadingFailed() {
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.webLoadingFailed -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      CLogger.log(OWNER_TAG, Log.INFO, TAG + ".webLoadingFailed -- invoking");
    }

    owner.webLoadingFailed();
  }

  /**
   * hide the spinner.
   */
  protected void hideSpinner() {
    updateSpinner(false);
  }

  private void updateSpinner(boolean show) {
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.updateSpinner -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      CLogger.log(OWNER_TAG, Log.INFO, TAG + ".updateSpinner -- " + show);
    }

    owner.updateSpinner(show);
  }

  private void showAuthDialog(HttpAuthHandler handler) {
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.showAuthDialog -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      // Only whether a handler exists is logged, not the handler itself.
      String msg = TAG + ".showAuthDialog -- " + (handler == null ? "-null-handler" : "-handler-");
      CLogger.log(OWNER_TAG, Log.INFO, msg);
    }

    owner.showAuthDialog(handler);
  }

  private void showOfflinePage() {
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.showOfflinePage -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      CLogger.log(OWNER_TAG, Log.INFO, TAG + ".showOfflinePage -- invoking");
    }

    owner.showOfflinePage();
  }

  private void showOkDialog(String title, String msg) {
    if (owner == null) {
      CLogger.log(OWNER_TAG, Log.ERROR, "{swvc}.showOkDialog -- no owner set!");
      return;
    }

    if (isLoggingEnabled()) {
      String printTitle = (title == null) ? PRINTABLE_NULL : title;
      String printMsg = (msg == null) ? PRINTABLE_NULL : msg;

      // Locale.US keeps the format independent of device settings, and title and message go on
      // separate lines.
      String outStr = String.format(Locale.US, "t:%s\nm:%s\n", printTitle, printMsg);
      CLogger.log(OWNER_TAG, Log.INFO, TAG + ".showOkDialog -- " + outStr);
    }

    owner.showOkDialog(title, msg);
  }


  /**
   * Forwards a visited URL that uses a custom scheme to the owner.
   *
   * @param view          WebView
   * @param url           The visited page address.
   * @param isReload      Whether the page is being reloaded.
   */
  @Override
  public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    // Gives the owner another path to app-scheme URLs besides shouldOverrideUrlLoading and
    // onReceivedError, so the same URL can reach owner.handleUrl more than once.
    super.doUpdateVisitedHistory(view, url, isReload);

    if ((url != null) && isCustomScheme(url)) {
      handleUrl(url);
    }
  }

  /**
   * Show the spinner.
   */
  protected void showSpinner() {
    updateSpinner(true);
  }

  /**
   * Provide the new data set.
   * Parameters can change on a per-call basis.
   * Passing all 'null' values resets the state.
   *
   * @param webFrag
   * @param auth
   * @param intentLauncher
   * @param insecure
   */
  public void reset(PWGWebViewFragment webFrag,
                    AuthorizationService auth,
                    ActivityResultLauncher<Intent> intentLauncher,
                    Boolean insecure) {
    // Each field is written on its own with no lock, so a reader on another thread may briefly see
    // a mix of old and new values.
    webFragment = webFrag;
    authService = auth;
    this.intentLauncher = intentLauncher;
    allowInsecure = insecure;
    deleteAccountSeen = false;
    errorReported = false;
  }

  /**
   * Set the owner of this helper.
   *
   * @param own
   */
  public void setOwner(OwnerInterface own) {
    // The owner is kept apart from reset, so cleanup leaves it attached.
    owner = own;
  }

  /**
   * Focuses the element marked "autofocus" on the loaded page, or else
   * the first non-hidden input, clicking it if focusing alone did not work.
   */
  private void focusFirstInput(WebView view) {
    // Posted to the view's message queue to run 300 milliseconds after the call, not straight
    // away.
    view.postDelayed(() -> {
      String js_FocusFirstEditText =
          "(function() { " +
              "var el = document.querySelector('[autofocus]') || document.querySelector('input:not([type=hidden])'); " +
              "if (el) { " +
              "    el.focus(); " +
              "    if (document.activeElement !== el) { " +
              "        el.click(); " +
              "    } " +
              "} " +
          "})();";
      // The script returns nothing and the callback is null, so a missing element is silently
      // ignored.
      view.evaluateJavascript(js_FocusFirstEditText, null);
      // Focuses the WebView itself so the element focused by the script can receive keyboard
      // input.
      view.requestFocus();
    }, 300);
  }

  @Override
  public void cleanup() {
    // Drops the fragment, service, launcher and insecure flag and clears both flags; the owner
    // stays set.
    reset(null, null, null, null);
  }

  /**
   * Hides the spinner, records the loaded URL and focuses the first input.
   *
   * @param view        The WebView that is initiating the callback.
   * @param url         The loaded page address.
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    // Steps run in order: stop the spinner, report the URL to the owner, then schedule the input
    // focus.
    super.onPageFinished(view, url);
    hideSpinner();
    updateLastLoadedUrl(url);
    focusFirstInput(view);
  }

  /**
   * Shows the spinner and resets the pending login type to email.
   *
   * @param view        The Web View that is initiating the callback.
   * @param url         The page address being loaded.
   * @param icon
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap icon) {
    super.onPageStarted(view, url, icon);

    showSpinner();
    // Every page start puts the pending login type back to EMAIL. Sign-in URLs never start a page,
    // because shouldOverrideUrlLoading returns true for them, so a SOCIAL value set there is not
    // overwritten by that navigation.
    updatePendingLoginType(SocialLoginActivity.LoginType.EMAIL);
  }

  /**
   * Handles errors of main frame requests: custom-scheme URLs are forwarded
   * to the owner, connection failures show the offline page and a dialog,
   * other errors are only logged.
   *
   * @param view        The WebView that is initiating the callback.
   * @param request     The originating request.
   * @param error       Information about the error occured.
   */
  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);

    // Errors with no request or no URL are ignored completely.
    if ((request != null) && (request.getUrl() != null)) {
      String errDesc = "";
      // If reading the code throws, ec stays 0, which matches none of the cases below, so the
      // error is only logged as a warning.
      int ec = 0;

      // Only main-frame errors are handled; failing images, scripts and other subresources are
      // ignored here.
      if ((error != null) && request.isForMainFrame()) {
        try {
          ec = error.getErrorCode();
          // A null description makes toString throw, which the catch turns into "-unknown-error-".
          errDesc = error.getDescription().toString();
        } catch (Exception err) {
          String logMsg = "problem getting errorcode/description: ";
          CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".onReceivedError -- " + logMsg, err);
          errDesc = "-unknown-error-";
        } // catch

        String url = urlFromRequest(request);

        // This check and the next one are independent, so an unsupported-scheme error is forwarded
        // to the owner and also logged as a warning in the else branch.
        if (ec == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
          // received an unknown scheme error - forward a custom-scheme URL to the owner
          CLogger.log(TAG, Log.INFO, TAG + ".onReceivedError -- Unknown scheme error for URL: " + url);
          if (isCustomScheme(url)) {
            handleUrl(url);
          }
        }

        // Only timeout, host-lookup and connect failures count as offline: the owner is told
        // loading failed, the offline page is shown, then a dialog.
        if ((ec == WebViewClient.ERROR_TIMEOUT) || (ec == WebViewClient.ERROR_HOST_LOOKUP) ||
            (ec == WebViewClient.ERROR_CONNECT)) {
          webLoadingFailed();

          // show the offline page
          showOfflinePage();

          // The English defaults stay in place if a resource lookup throws.
          Resources res = EvleDorApp.getAppContext().getResources();

          String title = "Connection failed";
          try {
            title = res.getString(R.string.error_no_connection);
          } catch (Exception ex) {}

          String msg = "No internet";
          try {
            msg = res.getString(R.string.offlinelogin_needsinternet);
          } catch (Exception ex) {}

          // display no connection error popup
          showOkDialog(title, msg);

        } else {
          String msg = TAG + ".onReceivedError -- error received: " + String.format(Locale.US, "errorCode: %d description: %s", ec, errDesc);
          CLogger.log(TAG, Log.WARN, msg);
        }
      }
    }
  }

  /**
   * Handles HTTP authentication requests for EvleDor hosts.
   * Stored credentials are used if present, otherwise the owner is asked
   * to show an auth dialog. Other hosts are cancelled.
   *
   * @param view              The object of WebView class.
   * @param handler           The HttpAuthHandler handler.
   * @param host              Contain the host name.
   * @param realm             Contain the realm.
   */
  @Override
  public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
    // Collects every missing argument before returning, so each one is logged.
    boolean error = false;
    final String MSG = "onReceivedHttpAuthRequest -- ";

    if (view == null) {
      error = true;
      CLogger.log(TAG, Log.ERROR, MSG + "webview is null.");
    }

    try {
      if (handler == null) {
        error = true;
        CLogger.log(TAG, Log.ERROR, MSG + "HttpAuthHandler is null");
      }

      if (TextUtils.isEmpty(host)) {
        error = true;
        CLogger.log(TAG, Log.ERROR, MSG + "host is null/empty. Exiting...");
      }

      if (error) {
        return;
      }

      // Logged at error level even though this is the normal path.
      CLogger.log(TAG, Log.ERROR, MSG + "called with host: '" + host + "' ; realm: '" + realm + "'");

      boolean exitNow = false;
      // hostMatches requires an exact match or a dot before the domain: "evledor.com" and
      // "login.evledor.com" pass, but "myevledor.com" does not.
      if (!hostMatches(host.toLowerCase(Locale.US), "evledor.com")) {
        exitNow = true;
        CLogger.log(TAG, Log.ERROR, MSG + "host is not PW. Exiting...");
      }

      // Hosts outside the domain are cancelled, so the request fails without the user being
      // prompted.
      if (error || exitNow) {
        if (handler != null) {
          handler.cancel();
        }

        return;
      }

      // we have a host and realm parameter, so check if details exist already before prompting user.
      BasicAuthManager.saveBasicAuthHost(host);
      // The host is saved before stored credentials are read.
      try {
        String[] HostRealmInfo = BasicAuthManager.getBasicAuthCredentials();

        // Stored credentials are used only when exactly two entries (user and password) come back;
        // anything else asks the owner for a dialog, which keeps the handler open.
        if ((HostRealmInfo == null) || (2 != HostRealmInfo.length)) {
          showAuthDialog(handler);
        } else { // we have host/realm details, so proceed.
          handler.proceed(HostRealmInfo[0], HostRealmInfo[1]);
        }
      } catch (Exception ex) {
        CLogger.logWithPriority(TAG, Log.ERROR, MSG + "problem with HttpAuthHandler: ", ex);
        // A failure while reading credentials or proceeding cancels the request instead of leaving
        // it pending.
        handler.cancel();
      }
    } finally {
      // Runs after the early return for missing arguments, cancelling a non-null handler when the
      // host was empty.
      if (error)
        if (handler != null) {
          handler.cancel();
        }
    }
  }

  @Override
  public void onReceivedHttpError(final WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    final String MSG = TAG + ".onReceivedHttpError -- ";
    try {
      // A null request or response throws here and is caught below, so this callback never throws.
      Uri requestUri = request.getUrl();
      String url = requestUri.toString();
      int statusCode = errorResponse.getStatusCode();

      // 401 responses get their own message and skip the generic status log.
      if (statusCode == 401) {
        CLogger.log(TAG, Log.WARN, MSG + "Auth Failure: IP likely not whitelisted or credentials rejected.");
        return;
      }

      // A 404 for favicon.ico is dropped without logging, since browsers request it on their own.
      if ((statusCode == 404) && ("favicon.ico".equals(requestUri.getLastPathSegment()))) {
        // a missing favicon is ignored.
        return;
      }

      CLogger.log(TAG, Log.WARN, MSG + "status(" + statusCode + ") -- url: " + url);
    } catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, MSG + "problem: ", ex);
    } // catch
  }

  /**
   * Returns null for a null request, a null URI or a failure while reading it, so callers must
   * handle null.
   */
  protected String urlFromRequest(WebResourceRequest request) {
    if (request == null) {
      return null;
    }

    try {
      Uri uri = request.getUrl();
      return ((uri == null) ? null : (uri.toString()));
    } catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, "urlFromRequest -- problem: ", ex);
    }

    return null;
  }

  /**
   * Called when the render process is gone; the WebView is destroyed.
   *
   * @param view          The affected web view.
   * @param detail
   * @return Always true, the crash is handled here.
   */
  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    // Once the view is destroyed it must not be used again. Returning true tells the platform the
    // crash was handled, so the app process is not killed.
    super.onRenderProcessGone(view, detail);

    if (view != null) view.destroy();
    return true;
  }

  /**
   * Builds an AppAuth authorization request from the given social login URI and launches it.
   *
   * @param uri
   * @return true if the authorization intent was launched, otherwise false.
   */
  public boolean startAppAuthFromUri(Uri uri) {
    // AuthParams throws if the platform or a required parameter is missing; the catch below turns
    // that into false.
    try {
      AuthParams params = new AuthParams(uri);
      // The authorization endpoint is the incoming URL without its query, and the token endpoint
      // is chosen per platform.
      AuthorizationServiceConfiguration cfg = new AuthorizationServiceConfiguration(Uri.parse(params.authEndpoint), Uri.parse(params.tokenEndpoint));

      AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(cfg, params.clientId, params.responseType, Uri.parse(params.redirectUri));

      if (params.scope != null) {
        builder.setScope(params.scope);
        CLogger.log(AUTH_TAG, getAuthLogLevel(), TAG + ".startAppAuthFromUri -- 'scope' set");
      }

      if (params.state != null) {
        builder.setState(params.state);
        CLogger.log(AUTH_TAG, getAuthLogLevel(), TAG + ".startAppAuthFromUri -- 'state' set");
      }

      if (params.nonce != null) {
        builder.setNonce(params.nonce);
        CLogger.log(AUTH_TAG, getAuthLogLevel(), TAG + ".startAppAuthFromUri -- 'nonce' set");
      }

      if (params.responseMode != null) {
        builder.setResponseMode(params.responseMode);
        CLogger.log(AUTH_TAG, getAuthLogLevel(), TAG + ".startAppAuthFromUri -- 'response mode' set");
      }

      // Parameters outside the standard set, such as frame_id, m and v, are passed through so they
      // reach the provider unchanged.
      if ((params.additionalParams != null) && !params.additionalParams.isEmpty()) {
        builder.setAdditionalParameters(params.additionalParams);
        Set<String> keys = params.additionalParams.keySet();
        CLogger.log(AUTH_TAG, getAuthLogLevel(), TAG + ".startAppAuthFromUri -- additional params keys: " + keys);
      }

      // no code verifier for Facebook and Google.
      if (AuthPlatform.isFacebook(params.platform) || AuthPlatform.isGoogle(params.platform)) {
        // The AppAuth builder creates a PKCE code verifier by default; it is cleared for Facebook
        // and Google, so only Apple requests keep one.
        builder.setCodeVerifier(null);
        CLogger.log(AUTH_TAG, getAuthLogLevel(), TAG + ".startAppAuthFromUri -- code verifyier cleared; platform: " + params.platform);
      }

      // launch the authorization intent
      AuthorizationRequest appAuthRequest = builder.build();
      // A null service, or a null launcher below, throws and is caught, giving false.
      Intent authIntent = authService.getAuthorizationRequestIntent(appAuthRequest);

      boolean startAuth = (authIntent != null);
      if (startAuth) {
        // The result comes back through the launcher's callback, not through this method.
        intentLauncher.launch(authIntent);
      }

      return startAuth;
    } catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".startAppAuthFromUri -- probem: ", ex);
    }

    return false;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // A substring match anywhere in the URL, including the query; once set, the flag stays true
    // until reset.
    if (request.getUrl().toString().contains(DELETE_ACCOUNT)) {
      deleteAccountSeen = true;
    }

    return super.shouldInterceptRequest(view, request);
  }

  /**
   * Custom-scheme and intent URLs are passed to the owner.
   * Social login URLs are started through AppAuth and not loaded
   * in the WebView. All other URLs load normally.
   *
   * @param view              Initiator of the url loading view class object.
   * @param request           Provides information about the loading request.
   * @return true if the WebView must not load the url.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Stays false unless one of the branches below claims the URL, so ordinary pages load in the
    // WebView.
    boolean handled = false;
    Uri uri = request.getUrl();
    String navigateTo = urlFromRequest(request);

    CLogger.log(TAG, Log.DEBUG, TAG + ".shouldOverrideUrlLoading -- NavigationRequest: " + navigateTo);

    // App-scheme and intent URLs are claimed so the WebView never tries to load a scheme it cannot
    // handle.
    if (isCustomScheme(navigateTo) || navigateTo.startsWith("intent:")) {
      handleUrl(navigateTo);
      handled = true;
    } else {
      if (!isKnownHost(uri.getHost())) {
        handled = false;
      }

      // Sign-in URLs are always kept out of the WebView, even when routing fails; SOCIAL is
      // recorded only if AppAuth was launched.
      if (isAuthUrl(uri)) {
        handled = true;
        if (routeAuthUri(uri)) {
          updatePendingLoginType(SocialLoginActivity.LoginType.SOCIAL);
        }
      }
    }

    return handled;
  }

  /**
   * Checks if the url uses the app's own scheme or is an intent url.
   *
   * @param url             The URL to check.
   * @return true for a custom-scheme or intent url.
   */
  private boolean isCustomScheme(String url) {
    if (url == null) {
      CLogger.log(TAG, Log.ERROR, TAG + ".isCustomScheme -- null 'url'! Returning false");
      return false;
    }

    return (url.startsWith("evledor://") || url.startsWith("intent:"));
  }

  private boolean isAuthUrl(Uri url) {
    String domain = (url.getHost() == null) ? "" : url.getHost();
    String path = url.toString();

    return (domain.contains("accounts.google.com") ||
      domain.contains(FACEBOOK_COM) ||
      domain.contains(APPLE_COM) ||
      path.contains("/auth/google") ||
      path.contains("/auth/facebook") ||
      path.contains("/auth/apple"));
  }

  private boolean routeAuthUri(Uri url) {
    // The dialog is shown only when a fragment is attached and insecure mode is off. With no
    // fragment, or with insecure allowed, AppAuth is started directly.
    boolean tellUser = hasWebFragment();

    if (tellUser && isInsecureAllowed()) {
      tellUser = false;
    }

    boolean result = true;
    if (tellUser) {
      Resources res = EvleDorApp.getAppContext().getResources();
      // Returning false here means the URL is still blocked but the login type is not changed to
      // SOCIAL.
      showOkDialog(res.getString(R.string.dialog_profile_linkfailed_title), res.getString(R.string.dialog_profile_linkfailed_insecure));
      result = false;
    } else {
      result = startAppAuthFromUri(url);
    }

    return result;
  }

  private boolean isInsecureAllowed() {
    // Unboxes the flag, mapping null to false.
    return ((allowInsecure == null) ? false : (allowInsecure));
  }

  private static boolean hostMatches(String host, String domain) {
    // The dot prefix stops look-alike suffixes: "appleid.apple.com" matches "apple.com", but
    // "notapple.com" does not.
    return host.equals(domain) || host.endsWith("." + domain);
  }

  private boolean isKnownHost(String host) {
    if (host == null) {
      return false;
    }

    for (String item : KNOWN_HOSTS) {
      if (host.contains(item)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Inner class, so it can use TAG and the outer static helpers. Its constructor reads everything
   * from one sign-in URL and throws IllegalStateException when a required value is missing.
   */
  private class AuthParams {
    private static final String APPLE_TOKEN_ENDPOINT  = "https://appleid.apple.com/auth/token";

    private static final String GOOGLE_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";

    /**
     * Query parameter names read into the typed fields below.
     */
    public final String paramClientId         = "client_id";
    public final String paramRedirectUri      = "redirect_uri";
    public final String paramScope            = "scope";
    public final String paramState            = "state";
    public final String paramNonce            = "nonce";
    public final String paramResponseMode     = "response_mode";
    public final String paramResponseType     = "response_type";

    /**
     * Names excluded from additionalParams because they map to dedicated builder setters.
     */
    private final Set<String> knownParamKeys          = new HashSet<>(Arrays.asList("client_id",
                                                                                   "redirect_uri",
                                                                                   "scope",
                                                                                   "state",
                                                                                   "response_type",
                                                                                   "nonce",
                                                                                   "response_mode"));
    /**
     * The extra names the constructor expects; other names, or a different count, only trigger
     * warnings.
     */
    private final Set<String> additionalParamKeys     = new HashSet<>(Arrays.asList("frame_id", "m", "v"));

    public String                  tokenEndpoint;
    public String                  clientId;
    public String                  redirectUri;
    public String                  responseType;
    public String                  scope;
    public String                  authEndpoint;
    public String                  state;
    public String                  responseMode;
    public String                  nonce;
    public Map                     additionalParams;
    public AuthPlatform            platform;

    public AuthParams(Uri uri) {
      platform = AuthPlatform.platformFromUri(uri);
      // Fails before any parsing when the host belongs to none of the three providers.
      if (AuthPlatform.isUnknown(platform)) throw new IllegalStateException("AuthParams <ctor> -- Unsupported or unknown platform in URI: " + uri);

      clientId     = uri.getQueryParameter(paramClientId);
      redirectUri  = uri.getQueryParameter(paramRedirectUri);
      scope        = uri.getQueryParameter(paramScope);
      responseType = uri.getQueryParameter(paramResponseType);
      state        = uri.getQueryParameter(paramState);
      // The nonce keeps its percent-encoded form, while the other values are decoded by
      // getQueryParameter; "a%2Bb" stays "a%2Bb" instead of becoming "a+b".
      nonce        = encodedQueryValue(uri, paramNonce);
      responseMode = uri.getQueryParameter(paramResponseMode);

      collectAdditionalParams(uri);
      authEndpoint = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();

      // Must run after authEndpoint is set, because the Facebook token URL takes its version
      // segment from it.
      resolveTokenEndpoint(platform);

      if (platform == null) throw new IllegalStateException("Auth -- null 'platform'");
      if (TextUtils.isEmpty(authEndpoint)) throw new IllegalStateException("Auth -- unknown 'auth_endpoint'");
      if (TextUtils.isEmpty(tokenEndpoint)) throw new IllegalStateException("Auth -- unknown 'token_endpoint'");
      if (TextUtils.isEmpty(clientId)) throw new IllegalStateException("Auth -- unknown 'client_id'");
      if (TextUtils.isEmpty(redirectUri)) throw new IllegalStateException("Auth -- unknown 'redirect_uri'");
      if (TextUtils.isEmpty(scope)) throw new IllegalStateException("Auth -- unknown 'scope'");
      if (TextUtils.isEmpty(state)) throw new IllegalStateException("Auth -- unknown 'state'");
      if (TextUtils.isEmpty(responseType)) throw new IllegalStateException("Auth -- unknown 'response_type'");

      // Apple also requires nonce and response_mode; the other platforms accept them when missing.
      boolean appleStrict = (AuthPlatform.APPLE == platform);

      if (appleStrict) {
        if (TextUtils.isEmpty(nonce)) throw new IllegalStateException("Auth -- unknown 'nonce'");
        if (TextUtils.isEmpty(responseMode)) throw new IllegalStateException("Auth -- unknown 'response_mode'");
      }

      // Unexpected or missing extras are only logged and never reject the request.
      if (additionalParams != null) {
        for (String key : (Set<String>)additionalParams.keySet()) {
          if (!additionalParamKeys.contains(key)) {
            CLogger.log(TAG, Log.WARN, "AuthParams <ctor> -- unexpected additional param -- key: " + key);
          }
        }
        // Compares counts only: frame_id, m and v plus one unknown name gives expected 3 and
        // actual 4 and logs a mismatch.
        int expected = additionalParamKeys.size();
        int actual = additionalParams.size();
        if (expected != actual) {
          CLogger.log(TAG, Log.WARN, "AuthParams <ctor> -- additional params mismatch: expected(" + expected + ") != actual(" + actual + ")");
        }
      }
    }

    /**
     * Returns the fallback when the input is empty or has no version segment.
     */
    private String apiVersionFrom(String uri) {
      if (TextUtils.isEmpty(uri)) {
        return "v22.0";
      }

      // Takes the first path segment made of "v", digits and optionally a dot and more digits, and
      // it must be enclosed by slashes on both sides.
      Pattern pattern = Pattern.compile("/(v\\d+(\\.\\d+)?)/");
      Matcher matcher = pattern.matcher(uri);

      if (matcher.find()) {
        return matcher.group(1);
      }

      // fallback
      return "v22.0";
    }

    /**
     * Returns null for a null URI, which would make the loop in collectAdditionalParams throw.
     */
    private Set queryParameterNames(Uri uri) {
      return ((uri == null) ? null : uri.getQueryParameterNames());
    }

    /**
     * Splits the raw query on "&" and returns the value of the first pair whose encoded name
     * equals the key. Pairs without "=" are skipped, and a missing key gives null.
     */
    private String encodedQueryValue(Uri uri, String key) {
      String query = uri.getEncodedQuery();
      if (query == null || key == null) return null; // nothing to look for...

      String[] pairs = query.split("&");
      for (String pair : pairs) {
        int idx = pair.indexOf("=");
        if (idx != -1 && pair.substring(0, idx).equals(key)) {
          return pair.substring(idx + 1);
        }
      }
      return null; // nothing found
    }

    private void collectAdditionalParams(Uri uri) {
      Map addParams = new HashMap();
      Set<String> allParamNames = queryParameterNames(uri);

      // For a name that repeats, getQueryParameter returns only its first value.
      for (String paramName : allParamNames) {
        if (knownParamKeys.contains(paramName)) continue;

        String value = uri.getQueryParameter(paramName);
        addParams.put(paramName, value);
      }

      // Always a map, possibly empty, so the null check in the constructor never fails after this.
      additionalParams = addParams;
    }

    private void resolveTokenEndpoint(AuthPlatform platform) {
      // The constructor has already rejected UNKNOWN, and platformFromUri never returns null, so
      // the default branch is not reached from there.
      switch(platform) {
        case APPLE:
          tokenEndpoint = APPLE_TOKEN_ENDPOINT;
          break;

        case GOOGLE:
          tokenEndpoint = GOOGLE_TOKEN_ENDPOINT;
          break;

        case FACEBOOK:
          String apiVer = apiVersionFrom(authEndpoint);
          // Builds the Graph token URL from the version found in the authorization path, or the
          // fallback version.
          tokenEndpoint = "https://graph.facebook.com/" + apiVer + "/oauth/access_token";
          break;

        default:
          tokenEndpoint = null;
          break;
      }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String toString() {
      // Lists every parsed value, including state and nonce.
      String platformStr = ((platform == null) ? "-null-" : platform.toString());
      return "Auth Request params" +
          " (for " + platformStr + ")" +
          " {" +
          "client_id='" + clientId + '\'' +
          ", redirect_uri='" + redirectUri + '\'' +
          ", scope='" + scope + '\'' +
          ", response_type='" + responseType + '\'' +
          ", state='" + state + '\'' +
          ", nonce='" + nonce + '\'' +
          ", response_mode='" + responseMode + '\'' +
          ", additional_params=" + additionalParams +
          '}';
    }
  }

  /**
   * All sign-in log lines use this single level.
   */
  private int getAuthLogLevel() {
    return Log.DEBUG;
  }

  /**
   * Read by routeAuthUri to decide whether the insecure-link dialog can be shown.
   */
  private boolean hasWebFragment() {
    return (webFragment != null);
  }

  /**
   *  NOTE: This always returns 'true' by default.
   *
   * @return  Always true
   */
  private boolean isLoggingEnabled() {
    return true;
  }

  /**
   * Maps a sign-in host to its provider; UNKNOWN stands for any host that matches none of them.
   */
  private enum AuthPlatform {
    APPLE(APPLE_COM),
    GOOGLE(GOOGLE_COM),
    FACEBOOK(FACEBOOK_COM),
    UNKNOWN("");

    private final String hostFragment;

    AuthPlatform(String hostFragment) {
      this.hostFragment = hostFragment;
    }

    public static AuthPlatform platformFromUri(Uri uri) {
      if (uri == null || uri.getHost() == null) return UNKNOWN;

      String host = uri.getHost().toLowerCase();
      for (AuthPlatform platform : values()) {
        // UNKNOWN is skipped so its empty fragment is never compared.
        if (platform == UNKNOWN) continue;
        if (hostMatches(host, platform.hostFragment)) return platform;
      }

      return UNKNOWN;
    }

    public static boolean isFacebook(AuthPlatform platform) {
      return (FACEBOOK == platform);
    }

    public static boolean isGoogle(AuthPlatform platform) {
      return (GOOGLE == platform);
    }

    public static boolean isUnknown(AuthPlatform platform) {
      return (UNKNOWN == platform);
    }
  }
}
