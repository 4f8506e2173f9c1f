/*
 * Runs a login screen that either submits a login token or loads a starting page in an embedded
 * WebView, and completes social sign-in through AppAuth. onCreate builds the views, sets the
 * cookie policy and reads the launch intent into a single deferred action, which onResume takes
 * and posts to the main thread. A page load first wipes cookies and web storage, then wires the
 * WebView's settings, client and JavaScript bridge and loads the URL, with connectivity rechecks
 * every five seconds while the network is unusable. Token logins are queued as a LoginTask under a
 * 30-second LoginTimer, and every result is funnelled through onLoginResult onto the main thread.
 * AppAuth authorization codes are exchanged for tokens, and the updated AuthState is kept in
 * private shared preferences.
 */
package com.evledor.client.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.gui.DevOptionsSettings;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWException;
import com.evledor.mobile.android.web.BasicAuthManager;
import com.evledor.mobile.android.web.Cleanable;
import com.evledor.mobile.android.web.PWGCookieMgr;
import com.evledor.mobile.android.web.SocialAuthProvider;
import com.evledor.mobile.android.web.SocialWebViewClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.SessionHelper;

import java.util.Objects;

import app.login.tasks.LoginTask;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evledor.LoginCallbackActivity;

import app.session.LoginTimer;

/**
 * Android activity: Hosts the embedded Android WebView used to log in,
 * either with a login token or by loading an initial URL. Social logins
 * are completed via the AppAuth library.
 */
public class SocialLoginActivity extends AppCompatActivity
	implements LoginResultListener,
		BaseDialogFragment.ResultListener,
		View.OnClickListener, // hidden tap area
		LoginTimer.LoginListener,
		SocialWebViewClient.OwnerInterface,
		SocialAuthProvider, // support the AppAuth callback handler
		PWConnectionHelper.ConnectionTypeCallback
{

	private static final int ACTIVATION_DURATION_SEC = 5000;

	/**
	 * Key under which the serialized AuthState JSON is stored in the AUTH_PREF_NAME preferences
	 * file; loadAuthState reads it and saveAuthState writes it.
	 */
	private static final String AUTH_JSON_KEY = "jsonState";

	/**
	 * Name of the private SharedPreferences file that holds the AppAuth state between launches.
	 */
	private static final String AUTH_PREF_NAME = "auth";

	/** Our Auth tag for the logger. */
	private static final String AUTH_TAG = "Auth";

	/** Number of taps on the hidden area needed to open the developer options. */
	private static final int DEV_SETTING_CLICKS = 5;

	/** The StringExtra key in the Intent used to launch this activity which
	 * indicates the initial URL to load in the Web View. */
	public static final String EXTRA_INITIAL_URL = "initial_url";

	/** The StringExtra key in our Intent indicating [LoginType] of any redirect. */
	public static final String EXTRA_LOGINTYPE = "EXTRA_LOGINTYPE";

	/** The StringExtra key in the Intent used to launch this activity which 
	 * indicates the token to use for a login. */
	public static final String EXTRA_LOGIN_TOKEN = "login_token";

	/**
	 * Name under which the JsBridge object is exposed to page JavaScript, returned by
	 * getJsBridgeName and used for both adding and removing the interface.
	 */
	private static final String FRAGMENT_BRIDGE_NAME = "android";

	// how long to wait when attempting a login (timeout)
	protected static final int LOGIN_TIMEOUT_SECS = 30;

	/**
	 * Number of delayed connectivity rechecks allowed while the network stays unusable before the
	 * load is marked as failed; see onConnectionTypeChanged.
	 */
	private static final int MAX_NETWORK_TESTS = 3;

	/**
	 * Delay between connectivity rechecks; with three rechecks a lasting outage is reported about
	 * 15 seconds after the first check.
	 */
	private static final int NETWORK_TEST_DELAY_MS = 5000;

	// used when the offline access needs to be shown to the user
	private static final String OFFLINE_PAGE_URL = "file:///android_asset/html/offline.html";

	/** Identifies the OKDialog result response. */
	private static final int OK_DIALOG_REQCODE = 2110;

	/**
	 * Placeholder logged in place of a null source, message or intent.
	 */
	public static final String PRINTABLE_NULL = "-null-";

	public static final String REDIRECT_URL = "register/pleaseLaunchApp/?launchApp=EvleDor&action=login";

	/** Identifies the basic-auth dialog result callback. */
	private static final int REQUEST_BASIC_AUTH = 2006;

	/**
	 * Used as the log tag, as the LoginTask request key and as the caller extra passed to the
	 * developer options.
	 */
	private static final String TAG = SocialLoginActivity.class.getSimpleName();

	public static final String TOO_MANY_LOGINS = "/login/tooManyLogins/";

	private static final boolean mDisableTimer = false;

	/**
	 * Shared by all instances and bound to the main looper, so anything posted through
	 * getMainHandler runs on the UI thread even when posted from a background callback.
	 */
	private static final Handler mainHandler = new Handler( Looper.getMainLooper() );

	/**
	 * Static tap counter for the hidden area, read and written only through the synchronized
	 * helpers below.
	 */
	private static int clickCount;
	/**
	 * True while a reset of the tap count is posted, so at most one reset runnable is pending at
	 * any time.
	 */
	private static boolean resetQueued;

	/**
	 * Both flags are put back to ready true and busy false when the login timer reports that it
	 * stopped.
	 */
	private static volatile boolean ready = true;
	private static volatile boolean busy = false;

	/**
	 * URL reported by the web view client through updateLastLoadedUrl; loginWithToken passes it to
	 * saveSessionId before queueing the task.
	 */
	private String lastLoadedUrl;

	/**
	 * URL waiting to be handed to the WebView; set by startLoadingUrl and loaded at most once by
	 * loadPendingUrl, guarded by urlLoaded.
	 */
	private String pendingUrl;

	/** True once the pending URL was handed to the WebView. */
	private boolean urlLoaded;

	/**
	 * Set when a page load fails or the connectivity rechecks run out; while true, startLoadingUrl
	 * waits for a usable network before loading, and onResume starts a fresh round of checks.
	 */
	private boolean webLoadFailed;

	/**
	 * Keeps onStart and onStop from registering or clearing the connection callback twice.
	 */
	private boolean connectionRegistered;

	/**
	 * Created lazily by getAuthService and disposed in cleanupResources.
	 */
	private AuthorizationService authService;

	/**
	 * Restored from preferences in onCreate, or new when nothing usable is stored, and updated
	 * after each successful token exchange.
	 */
	private AuthState authState;

	/**
	 * The single deferred step taken from the launch intent (token login or page load), run once
	 * from onResume.
	 */
	private Runnable pendingAction;

	/** Called to retry an attempt to connect. */
	private Runnable connectionRetryTask;

	/**
	 * Rechecks made so far during the current outage; cancelConnectionRetry puts it back to 0.
	 */
	private int connectionRetryCount;

	/** Hidden tap area for dev options. */
	private View hiddenTapArea;
	/**
	 * View behind the status bar whose height applyInsets sets to the status-bar inset.
	 */
	private View statusBarScrim;

	/** WebView surface and its container. */
	private FrameLayout webViewContainer;
	/**
	 * The WebView from the layout; cleanupResources sets it to null after destroying it, so later
	 * getWebView callers get null.
	 */
	private WebView webView;

	/**
	 * Created on first use by getWebViewClient and cleared by cleanupWebViewClient.
	 */
	private WebViewClient webViewClient;

	/** Spinner container and text. */
	private LinearLayout progressContainer;
	private TextView progressText;

	private boolean enabled = true;

	private boolean webViewReady = false;

	/**
	 * Once a LoginTask has been queued, further loginWithToken calls on this instance are refused.
	 */
	private boolean loginSent = false;

	/**
	 * Result of the most recent anyConnection check, stored by refreshConnectionType.
	 */
	private boolean connected = false;

	/**
	 * Set by the web view client through updatePendingLoginType; an EMAIL value suppresses the
	 * logging-in spinner in debuggable builds.
	 */
	private LoginType pendingLoginType = LoginType.UNKNOWN;

	/**
	 * Registered while the activity is being constructed, as AndroidX requires result launchers to
	 * be registered before the activity is started.
	 */
	@NonNull
	protected ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult( ActivityResult result ) {
			// result is ignored
		}
	} );

	/**
	 * Our AppAuth authorization Activity result handler, whether success or failure.
	 */
	private final ActivityResultLauncher<Intent> authLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		result -> handleAuthResult( result )
	);

	final String authLogTag = "SLA.AUTH";

	/**
	 * Activity constructor.
	 */
	public SocialLoginActivity() {
		super();

		// Resets the shared LoginTimer state before this instance starts or stops it.
		initLibrary();

		// Records this screen as the login source for LoginCallbackActivity as soon as the
		// instance exists.
		LoginCallbackActivity.setLoginSource( LoginCallbackActivity.LoginSource.SocialLogin );
	}

	/**
	 * Called when any login attempt has completed.
	 * This runs on the UI thread.
	 *
	 * @param src The source of the login result.
	 * @param success When true the login succeeded.
	 * @param msg When not null, contains an error description suitable for display to the user.
	 */
	private void handleLoginResult( @Nullable LoginResult src, final boolean success, String msg ) {
		String tag = TAG + ".handleLoginResult -- ";

		// A null source or message is logged as the placeholder text rather than as null.
		String srcText = ( src != null ? src.toString() : PRINTABLE_NULL );
		String omsg = ( msg != null ? msg : PRINTABLE_NULL );
		CLogger.log( TAG, Log.INFO, tag + "login result: resultSource[" + srcText + "]; success[" + success + "] ; errorMessage: " + omsg );
		try {
			// first things first kill the timer no matter what
			stopLoginTimer();
			switch ( src ) {

				case VALID_SESSION:
					// drop thru
				case LOGIN_SUCCESS:
					getMainHandler().postDelayed( () -> onLoginSucceeded(), 100 );
					break;

				case LOGIN_FAILURE:
					// An empty title makes showOkDialog fall back to its default failure title.
					showOkDialog( "", msg );
					break;

				case TIMEOUT:
					showOkDialog( "Timeout", msg );
					break;

				case NO_RESULT:
				case AUTH_NEEDED:
					// nothing to do here
					break;

				default:
					// Thrown only to reach the catch below, which logs it; nothing propagates to
					// the caller.
					throw new PWException( tag + "unhandled value: " + srcText );
			}
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, tag + "problem: ", ex );
		}
	}

	private synchronized void incrementClickCount() {
		clickCount++;
		CLogger.verbose( TAG, "Click count incremented. Now: " + clickCount );
	}

	private synchronized void resetClickCount() {
		clickCount = 0;
		CLogger.verbose( TAG, "Click count reset!" );
	}

	private synchronized int getClickCount() {
		return clickCount;
	}

	/**
	 * Posts one reset of the tap count 5 seconds out unless one is already pending, so the window
	 * starts at the first tap and later taps do not extend it. Example: taps at 0, 1, 2, 3 and 4.5
	 * s reach five and open the options; taps at 0, 2, 4 and 6 s are cleared by the reset at 5 s,
	 * leaving a count of 1.
	 */
	private void queueReset() {
		if ( ! resetQueued ) {
			// set the reset timer - but ONLY if none is queued
			final Handler hdlr = getMainHandler();

			if ( hdlr != null ) {
				hdlr.postDelayed( new Runnable(){
					@Override
					public void run() {
						resetClickCount();

						// Now a new one can be queued
						resetQueued = false;
					}
				}, (1000*5) );  // 5 seconds

				// Set only after posting, so a missing handler leaves no reset marked as pending.
				resetQueued = true;
				CLogger.debugTagged( TAG, "Queued reset task!" );
			}
		}
	}

	/**
	 * Entry point for the token-login action built by extractIntentData and run from onResume.
	 */
	private void loginWithTokenDeferred( String token ) {
		loginWithToken( token );
	}

	/**
	 * Loads the URL only after cookies and web data are wiped; any exception is logged under the
	 * caller's tag.
	 */
	private void loadInitialUrl( String url, String tag ) {
		// load our new page now
		try {
			clearCookiesAndLoad( this.webView, url );
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, tag + "problem with webview: ", ex );
		}
	}

	private void onLoginSucceeded() {
		// App settings are reset to their defaults (as after the login screen's login) before
		// LoginTask.startMenuPage is called.
		PWLoginActivity.clearLoginSettings();

		// Opens the menu page only after the stored login settings were cleared on the line above.
		LoginTask.startMenuPage( this );
	}

	/** Called when the AppAuth activity finished with a result. */
	private void handleAuthResult( ActivityResult result ) {
		result.getResultCode();

		// Any returned intent goes to handleAuthIntent whatever the result code; without data the
		// spinner is hidden so the web view shows again.
		Intent data = result.getData();
		if ( data != null ) {
			handleAuthIntent( data );
			return;
		}

		hideSpinner();
	}

	/**
	 * Callback for the AppAuth token request: with a response the state is updated, passing along
	 * any exception, and persisted; without one only the exception is logged.
	 */
	private void handleTokenResponse( TokenResponse response, AuthorizationException exception ) {
		if ( response != null ) {
			authState.update( response, exception );
			saveAuthState( authState );
			return;
		}

		CLogger.logWithPriority( AUTH_TAG, Log.ERROR, "Token exchange failed", exception );
	}

	/**
	 * Once we have our code from the auth service 
	 * we can request the Access Token from the server. 
	 */
	private void exchangeAuthCode( AuthorizationResponse response ) {
		// Builds the token request from the authorization code carried in the response; the
		// outcome arrives later in handleTokenResponse.
		TokenRequest request = response.createTokenExchangeRequest();
		this.authService.performTokenRequest( request, this::handleTokenResponse );
	}

	/**
	 * A response takes priority over any exception in the same intent. A user cancel hides the
	 * spinner, while other errors are only logged and leave the spinner as it is.
	 */
	private void handleAuthIntent( Intent data ) {
		AuthorizationResponse resp = AuthorizationResponse.fromIntent( data );
		AuthorizationException exception = AuthorizationException.fromIntent( data );

		if ( resp != null ) {
			// -- good response - exchange the code --
			exchangeAuthCode( resp );
			return;
		}

		if ( exception != null ) {
			if ( AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code == exception.code ) {
				CLogger.log( AUTH_TAG, Log.INFO, "User cancelled the flow. No action needed." );
				hideSpinner();
				return;
			}

			CLogger.log( AUTH_TAG, Log.ERROR, "Authorization failed: " + exception.getMessage() );
		}
	}

	/**
	 * Intents whose login-type extra names SOCIAL carry an AppAuth result and are always accepted;
	 * other intents need a URL or token extra, and a null intent is rejected.
	 */
	private boolean handleIntent( Intent intent ) {
		String prefix = TAG + ".handleIntent -- ";

		if ( intent == null ) {
			return false;
		}

		String loginType = intent.getStringExtra( EXTRA_LOGINTYPE );
		if ( LoginType.SOCIAL.name().equals( loginType ) ) {
			handleAuthIntent( intent );
			return true;
		}

		if ( ! extractIntentData( intent ) ) {
			CLogger.log( TAG, Log.ERROR, prefix + "Unexpected 'intent', missing expected 'extras'" );
			return false;
		}

		return true;
	}

	/**
	 * Called upon starting our Activity.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		String tag = TAG + ".onCreate -- ";

		super.onCreate( savedInstanceState );

		// init UI
		initViews();

		configureCookies( this.webView );

		// A rejected intent returns before the auth state is loaded.
		if ( handleIntent( getIntent() ) == false ) {
			CLogger.log( TAG, Log.ERROR, tag + "bad intent? => exiting" );
			return;
		}

		// Restores the state saved by an earlier token exchange; a missing or unreadable entry
		// yields a fresh AuthState.
		if ( (authState = loadAuthState()) == null ) {
			authState = new AuthState();
		}
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		String tag = TAG + ".onNewIntent -- ";
		super.onNewIntent( intent );

		// Makes later getIntent calls see the new intent; extractIntentData writes it back again
		// after stripping the extras.
		setIntent( intent );

		WebView webView = getWebView();
		if ( webView != null ) {
			configureCookies( webView );
		}

		if ( handleIntent( intent ) == false ) {
			CLogger.log( TAG, Log.ERROR, tag + "bad intent? => exiting" );
		}
	}

	/**
	 * Called to resume after we temporarily go into the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The deferred action from the intent runs here, posted 150 ms later; returning skips the
		// connectivity restart on this pass.
		Runnable pend = takePendingAction();
		if ( pend != null ) {
			getMainHandler().postDelayed( pend, 150 );
			return;
		}

		String pendingUrl = getPendingUrl();
		// After a failed load, coming back to the foreground starts a fresh round of connectivity
		// checks with the retry count back at 0.
		if ( this.webLoadFailed && (pendingUrl != null) ) {
			cancelConnectionRetry();
			refreshConnectionType();
		}
	}

	@Override
	protected void onStart() {
		String prefix = TAG + ".onStart -- ";
		super.onStart();

		try {
			// Connection callbacks are kept only between onStart and onStop.
			registerConnectionCallback();
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem: ", ex );
		}
	}

	@Override
	protected void onDestroy() {
		cleanupResources();

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		String prefix = TAG + ".onStop -- ";

		try {
			// Pending rechecks are dropped before unregistering, so no recheck runs while the
			// activity is stopped.
			cancelConnectionRetry();
			unregisterConnectionCallback();
		}
		catch (Exception ex) {
			CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem: ", ex );
		}

		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void unregisterConnectionCallback() {
		// Only clears callbacks if this instance registered them.
		if ( this.connectionRegistered == false ) {
			return;
		}

		PWConnectionHelper.clearConnectionCallbacks();
		this.connectionRegistered = false;
	}

	private void registerConnectionCallback() {
		if ( this.connectionRegistered ) {
			return;
		}

		PWConnectionHelper.addConnectionTypeCallback( this );
		this.connectionRegistered = true;
	}

	/**
	 * At most one recheck is pending at a time. The runnable clears its own field before checking,
	 * so the check it triggers can schedule the next one, and it counts each recheck it runs.
	 */
	private void scheduleConnectionRetry() {
		if ( this.connectionRetryTask != null ) {
			return;
		}

		this.connectionRetryTask = () -> {
			this.connectionRetryTask = null;
			this.connectionRetryCount++;
			refreshConnectionType();
		};
		getMainHandler().postDelayed( this.connectionRetryTask, NETWORK_TEST_DELAY_MS );
	}

	/**
	 * Also resets the count, so the next outage gets a full set of rechecks.
	 */
	private void cancelConnectionRetry() {
		if ( this.connectionRetryTask != null ) {
			getMainHandler().removeCallbacks( this.connectionRetryTask );
			this.connectionRetryTask = null;
		}
		this.connectionRetryCount = 0;
	}

	/**
	 * Stores the connectivity result in connected and feeds it through onConnectionTypeChanged as
	 * ANY or NONE, so manual rechecks and system callbacks share one path.
	 */
	private void refreshConnectionType() {
		onConnectionTypeChanged( (this.connected = PWConnectionHelper.anyConnection())
			? PWConnectionHelper.PWConnectionType.ANY
			: PWConnectionHelper.PWConnectionType.NONE );
	}

	@Override
	public void onConnectionTypeChanged( PWConnectionHelper.PWConnectionType type ) {
		// Null and shutdown types are ignored. For an unusable network a recheck is scheduled
		// while fewer than three have run; the report after the third recheck marks the load
		// failed and shows the no-internet message. Trace: first check count 0, then rechecks at
		// counts 1, 2 and 3, and the last one gives up.
		if ( type == null ) {
			return;
		}
		else if (type.isShutdown()) {
			return;
		}
		else if (type.isUsable() == false) {
			if ( this.connectionRetryCount < MAX_NETWORK_TESTS ) {
				scheduleConnectionRetry();
			}
			else {
				this.webLoadFailed = true;
				cancelConnectionRetry();
				showLoginFailure( getString( R.string.offlinelogin_needsinternet ) );
			}

			return;
		}

		// assumed connected
		cancelConnectionRetry();

		// Does nothing when the URL was already handed to the WebView, so repeated connection
		// reports do not reload it.
		loadPendingUrl();
	}

	@Override
	public void onStopped() {
		ready = true;
		busy = false;
	}

	@Override
	public void onExpired() {
		CLogger.log( TAG, Log.WARN, "loginTimerExpired -- LoginTimer expired" );
		// The spinner is hidden before the timeout is reported as a login result.
		hideSpinner();

		try {
			Resources resources = getResources();
			String timeoutMsg = resources.getString( R.string.dialog_login_loginfailed_timeout );
			String checkMsg = resources.getString( R.string.dialog_login_loginfailed_checkinternet );
			// Routed through onLoginResult like any other result, so handleLoginResult stops the
			// timer and shows the Timeout dialog with both messages on separate lines.
			onLoginResult( LoginResult.TIMEOUT, false, timeoutMsg + "\n" + checkMsg );
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, "loginTimerExpired -- problem: ", ex );
		}
	}

	@Override
	public void onLoginResult( LoginResult src, boolean success, String msg ) {
		// Results may arrive off the UI thread, so handling is always posted to the main handler.
		getMainHandler().post( () -> handleLoginResult( src, success, msg ) );
	}

	/**
	 * Utility: setup the CookieManager and its cookie policies.
	 */
	private void configureCookies( WebView webView ) {
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie( true );
		// Third-party cookies are enabled for this WebView only; the flush writes the cookie store
		// to storage.
		cm.setAcceptThirdPartyCookies( webView, true );
		cm.flush();
	}

	/** Removes all cookies and web data, then sets up the WebView to load the given URL. */
	private void clearCookiesAndLoad( WebView webView, String url ) {
		CookieManager cm = CookieManager.getInstance();
		// Removal is asynchronous; the WebView is reset and loaded only in the completion
		// callback.
		cm.removeAllCookies( removed -> onCookiesRemoved( cm, webView, url, removed ) );
	}

	private void onCookiesRemoved( CookieManager cm, WebView webView, String url, Boolean removed ) {
		cm.flush();
		// Web Storage data is wiped along with cookies, so the page starts with no stored login
		// state from before.
		WebStorage.getInstance().deleteAllData();

		webView.stopLoading();
		// Blanks the page before the cache, history and form data are cleared.
		webView.loadUrl( "about:blank" );
		webView.clearCache( true );
		webView.clearHistory();
		webView.clearFormData();

		configureCookies( webView );

		// Posted to the WebView's queue so setup runs after the reset steps above.
		webView.post( () -> setupWebView( url ) );
	}

	protected void setupWebView( String loadUrl ) {
		String prefix = TAG + ".setupWebView -- ";

		WebView webView = getWebView();
		if ( webView == null ) {
			CLogger.log( TAG, Log.ERROR, prefix + "webview is null. Exiting!" );
			return;
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );
		settings.setMediaPlaybackRequiresUserGesture( false );

		webView.setFocusable( true );
		webView.setFocusableInTouchMode( true );

		// An empty or failed lookup keeps the WebView's default user agent.
		String userAgent = getUserAgent();
		if ( TextUtils.isEmpty( userAgent ) == false ) {
			settings.setUserAgentString( userAgent );
		}
		else {
			CLogger.log( TAG, Log.ERROR, prefix + "bad user-agent! (keeping default)" );
		}

		configureWebDebugging(); // sets up based on the developer setting

		WebViewClient webViewClient = getWebViewClient();

		// The client gets this activity as its owner, so it can call back through the
		// OwnerInterface methods implemented here.
		if (webViewClient instanceof SocialWebViewClient) {
			((SocialWebViewClient) webViewClient).setOwner( this );
		}

		webView.setWebViewClient( webViewClient );

		// Wiring the bridge into the JavaScript namespace.
		try {
			// A bridge failure is logged, and setup continues without the bridge.
			if ( addJsBridge( webView ) == false) {
				throw new IllegalStateException( prefix + "setupJSBridge() failed" );
			}
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem setting up js bridge", ex );
		}

		BasicAuthManager.getBasicAuthCredentials();

		webView.clearCache( true );

		// Stores the URL as pending and loads it now or after a usable network is reported.
		startLoadingUrl( loadUrl );
	}

	/**
	 * After a failed load the URL waits for a connectivity check that reports a usable network;
	 * otherwise it loads at once and a check follows, which may start rechecks.
	 */
	private void startLoadingUrl( String url ) {
		setPendingUrl( url );

		if ( this.webLoadFailed ) {
			refreshConnectionType();
			return;
		}

		loadPendingUrl();
		refreshConnectionType();
	}

	private void loadPendingUrl() {
		String url = getPendingUrl();
		// The URL stays pending when there is no WebView, so a later call can still load it.
		if ( url != null && ! this.urlLoaded ) {
			WebView webView = getWebView();
			if ( webView != null ) {
				this.urlLoaded = true;
				webView.loadUrl( url );
			}
		}
	}

	private String getPendingUrl() {
		return this.pendingUrl;
	}

	/**
	 * Clearing urlLoaded lets a new URL be loaded even after an earlier one was.
	 */
	private void setPendingUrl( String url ) {
		this.pendingUrl = url;
		this.urlLoaded = false;
	}

	/**
	 * Returns an empty string when the store fails or has no value, which setupWebView treats as
	 * keep the default.
	 */
	private String getUserAgent() {
		String prefix = TAG + ".getUserAgent -- ";

		String userAgent;
		try {
			userAgent = SettingsStore.getInstance().getUserAgent();
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem setting User-Agent", ex );
			return "";
		}

		if ( userAgent == null ) {
			return "";
		}
		return userAgent;
	}

	/**
	 * Counts taps on the hidden area and launches the developer options once enough were made.
	 */
	public synchronized boolean isActivationReached() {
		return DEV_SETTING_CLICKS <= getClickCount();
	}

	/**
	 * On reaching five taps the options open and the count drops to 0; queueReset still runs after
	 * every tap.
	 */
	public void handleHiddenTap() {
		incrementClickCount();

		if ( isActivationReached() ) {
			CLogger.debugTagged( TAG, "Click activation count reached." );

			Bundle extras = new Bundle();
			extras.putString( "com.evledor.mobile.android.EXTRA_DEVSETN_CALLER", TAG );
			launchDevOptions( extras );

			resetClickCount();
		}

		queueReset();
	}

	/** Launches the dev-settings panel. */
	protected void launchDevOptions( Bundle extras ) {
		Intent intent = new Intent( this, DevOptionsSettings.class );
		if (extras != null) {
			intent.putExtras(extras);
		}

		// Launched through settingsLauncher, whose result callback does nothing.
		this.settingsLauncher.launch( intent );
	}

	@Override
	public void onClick( View view ) {
		if ( view != null && R.id.hidden_tap_area == view.getId() ) {
			handleHiddenTap();
		}
	}

	/**
	 * Spinner and web view are shown inversely; the web view goes INVISIBLE rather than GONE so it
	 * keeps its layout. Off the UI thread the change is posted through the progress container, so
	 * without a container nothing happens. A null text keeps the current label.
	 */
	protected void showSpinnerWithText( boolean visible, @Nullable String text ) {
		Runnable doIt;

		doIt = () -> {
				if ( this.progressContainer != null ) {
					int progImageVis = (visible ? View.VISIBLE : View.GONE);
					this.progressContainer.setVisibility( progImageVis );
				}

				View sv = getWebView();
				if ( sv != null ) {
					int vis = (visible ? View.INVISIBLE : View.VISIBLE);
					sv.setVisibility( vis );
				}

				if ( text != null && this.progressText != null ) {
					this.progressText.setText( text );
				}
		};

		if ( AppUtils.isOnMainThread() ) {
			doIt.run();
		}
		else {
			// schedule on the UI thread
			if ( this.progressContainer != null ) {
				this.progressContainer.post( doIt );
			}
		}
	}

	/**
	 * Same visibility rule as showSpinnerWithText but without touching the label; setSpinner calls
	 * it on the UI thread.
	 */
	private void setSpinnerVisible( boolean visible ) {
		if ( this.progressContainer != null ) {
			int progImageVis = (visible ? View.VISIBLE : View.GONE);
			this.progressContainer.setVisibility( progImageVis );
		}

		View sv = getWebView();
		if ( sv != null ) {
			int vis = (visible ? View.INVISIBLE : View.VISIBLE);
			sv.setVisibility( vis );
		}
	}

	/**
	 * @param visible true shows the spinner and hides the web view, otherwise the reverse.
	 */
	protected void setSpinner( final boolean visible ) {
		Runnable doIt = () -> { setSpinnerVisible( visible ); };

		if ( AppUtils.isOnMainThread() ) {
			doIt.run();
		}
		else {
			// schedule on the UI thread
			if ( this.progressContainer != null ) {
				this.progressContainer.post( doIt );
			}
		}
	}

	/**
	 * @param visible true makes the progress container visible, otherwise it is hidden.
	 */
	protected void setProgressVisible( boolean visible ) {
		// Changes only the spinner container and leaves the web view as it is, unlike setSpinner.
		if ( this.progressContainer == null ) {
			return;
		}

		int progImageVis = (visible ? View.VISIBLE : View.GONE);
		this.progressContainer.setVisibility( progImageVis );
	}

	/**
	 * Hides the spinner.
	 */
	protected void hideSpinner() {
		setSpinner( false );
	}

	@Override
	public void updateSpinner( boolean visible ) {
		setSpinner( visible );
	}

	public void showLoggingIn() {
		showLoggingInSpinner();
	}

	protected void showLoggingInSpinner() {
		// In debuggable builds a pending email login shows no logging-in spinner.
		if ( AppUtils.isDebuggable( this ) && isPendingEmailLogin() ) {
			return;
		}

		showSpinnerWithText( true, getResources().getString( R.string.sociallogin_logging_in ) );
	}

	private boolean isPendingEmailLogin() {
		LoginType type = this.pendingLoginType;
		if ( type == null ) {
			return false;
		}
		return type.isEmail();
	}

	/**
	 * Cleans up the WebView, its client and the auth service.
	 */
	private void cleanupResources() {
		String prefix = TAG + ".cleanup -- ";

		try {
			// Loads are stopped, the client detached and the bridge removed before the WebView is
			// destroyed; the client and bridge steps have their own catches so a failure there
			// still lets destroy run.
			WebView webView = getWebView();
			if ( webView != null ) {
				// Always stop any loads as soon as possible.
				webView.stopLoading();

				try {
					cleanupWebViewClient();
				}
				catch ( Exception ex ) {
					CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem with webview client cleanup: ", ex );
				}

				try {
					removeJsBridge( webView );
				}
				catch ( Exception ex ) {
					CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem removed bridge: ", ex );
				}

				webView.destroy();
			}

			setWebView( null );
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem cleaning up webview: ", ex );
		}

		try {
			// Fetched without creating one, so cleanup never builds a service just to dispose it;
			// the field is cleared before dispose.
			AuthorizationService svc = getAuthService( false );

			setAuthService( null );

			// release the resources used by the service
			if ( svc != null ) {
				svc.dispose();
			}
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem cleaning up mAuthService: ", ex );
		}
	}

	/**
	 * The field and the WebView drop the client before its own cleanup, so the WebView no longer
	 * calls into it while it is being cleaned up.
	 */
	protected void cleanupWebViewClient() {
		String tag = TAG + ".cleanupWebviewClient -- ";

		try {
			WebViewClient webViewClient = getWebViewClient();

			// clear it asap
			setWebViewClient( null );

			WebView webView = getWebView();
			if ( webView != null ) {
				webView.setWebViewClient( null );
			}

			if ( webViewClient != null ) {
				if ( webViewClient instanceof Cleanable) {
					((Cleanable)webViewClient).cleanup();
				}
			}
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, tag + "problem: ", ex );
		}
	}

	/**
	 * Enables or disables WebView debugging based on the developer setting.
	 */
	protected boolean configureWebDebugging() {
		// Any failure reading the preference counts as false. The WebView debugging flag is a
		// static setting, so it applies to every WebView in the process.
		String tag = TAG + ".enableWebviewDebugging -- ";

		boolean rawFlag;

		String key = PrefKeys.getDebugWebView();

		try {
			rawFlag = SettingsManager.getSettingAsBoolean( key );
		} catch ( Exception ex ) {
			CLogger.warn( TAG, tag + "unable to get value for: " + key );
			rawFlag = false;
		}

		if ( rawFlag ) {
			enableWebDebugging();
		}
		else {
			disableWebDebugging();
		}
		return rawFlag;
	}

	private void disableWebDebugging() {
		WebView.setWebContentsDebuggingEnabled( false );
	}

	private void enableWebDebugging() {
		WebView.setWebContentsDebuggingEnabled( true );
	}

	/**
	 * Adds our JavaScript interface to the WebView.
	 */
	protected boolean addJsBridge( WebView webView ) {
		if ( webView == null ) {
			return false;
		}

		String sname = getJsBridgeName();
		if ( TextUtils.isEmpty( sname ) ) {
			return false;
		}

		webView.addJavascriptInterface( new JsBridge(this), sname );
		return true;
	}

	/**
	 * Removes our JavaScript interface from the WebView.
	 */
	protected void removeJsBridge( WebView webView ) {
		if ( webView == null ) {
			return;
		}

		String sname = getJsBridgeName();
		if ( TextUtils.isEmpty( sname ) ) {
			return;
		}

		webView.removeJavascriptInterface( sname );
	}

	/**
	 * @return Identifies the bridge for this app.
	 */
	protected String getJsBridgeName() {
		return FRAGMENT_BRIDGE_NAME;
	}

	/**
	 * @param it Intent which can contain an EXTRA_INITIAL_URL to load or EXTRA_LOGIN_TOKEN to use.
	 *
	 * @return false if the intent had neither a valid EXTRA_INITIAL_URL or EXTRA_LOGIN_TOKEN
	 * and should not be used, otherwise true to indicate Intent was acceptable.
	 */
	protected boolean extractIntentData( Intent it ) {
		// Both extras are trimmed, so whitespace-only values count as missing. When both are
		// present the token wins: initial_url "  x" with login_token "abc" queues a token login
		// with "abc". The extras are then removed from the intent and written back, so they are
		// used only once.
		String prefix = TAG + ".extractIntentData -- ";

		if ( it == null ) {
			return false;
		}

		String initialUrl = it.getStringExtra( EXTRA_INITIAL_URL );
		if ( initialUrl != null ) {
			initialUrl = initialUrl.trim();
		}

		String loginToken = it.getStringExtra( EXTRA_LOGIN_TOKEN );
		if ( loginToken != null ) {
			loginToken = loginToken.trim();
		}

		boolean nullInitialUrl = TextUtils.isEmpty( initialUrl );
		boolean nullLoginToken = TextUtils.isEmpty( loginToken );

		// Intent must contain one or the other (or both in odd case), but must not contain neither
		if ( nullInitialUrl && nullLoginToken ) {
			CLogger.log( TAG, Log.ERROR, prefix + "Unexpected intent, missing expected extras" );
			return false;
		}
		else if ( (nullInitialUrl == false) && (nullLoginToken == false) ) {
			CLogger.log( TAG, Log.WARN, prefix + "Intent had both initial_url and login_token; preferring login_token" );
		}

		it.removeExtra( EXTRA_INITIAL_URL );
		it.removeExtra( EXTRA_LOGIN_TOKEN );

		setIntent( it );

		if ( nullLoginToken == false ) {
			// Using final variable to play nice in lambda.
			final String har = loginToken;
			// Only stored here; onResume runs it.
			updatePendingAction( () -> {
				loginWithTokenDeferred( har );
			});
		}
		else {
			final String hub = initialUrl;
			updatePendingAction( () -> {
				loadInitialUrl( hub, prefix );
			});
		}

		return true;
	}

	/**
	 * An existing action is only reported in the log; the newer action replaces it.
	 */
	protected void updatePendingAction( Runnable r ) {
		String tag = TAG + ".updatePendingAction -- ";

		if ( this.pendingAction != null ) {
			CLogger.log( TAG, Log.ERROR, tag + "a pending action already exists. Logic error?" );
		}

		this.pendingAction = r;
	}

	/**
	 * @return The action, or null if none.
	 */
	protected Runnable takePendingAction() {
		// Clears the action while returning it, so each action runs at most once.
		Runnable r = this.pendingAction;
		clearPendingAction();

		return r;
	}

	/**
	 * Set to null.
	 */
	protected void clearPendingAction() {
		this.pendingAction = null;
	}

	/**
	 * The timer starts before the task is built; if nothing gets queued it is stopped again, so no
	 * timeout dialog follows. The method returns the value of loginSent set below.
	 */
	protected boolean loginWithToken( String token ) {
		String tag = TAG + ".loginWithToken -- ";

		if ( this.loginSent ) {
			CLogger.log( TAG, Log.ERROR, tag + "already sent! Skipping" );
			return false;
		}

		try {
			startLoginTimer();
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, tag + "problem with login timer: ", ex );
		}

		// loginSent becomes true only after the task was handed to EvleDorApp.addTask. A null JSON or a
		// thrown exception leaves it false.
		this.loginSent = false;
		try {
			JSONObject json = makeTokenJson( token );
			if ( json != null ) {
				try {
					LoginTask task = new LoginTask( json );
					task.setRequestKey( TAG );
					// Runs saveSessionId on the last loaded page's URL before the task is queued;
					// a null URL skips it.
					saveSessionId( getLastLoadedUrl() );
					EvleDorApp.addTask( task, null );
					this.loginSent = true;
				}
				catch ( Exception ex ) {
					CLogger.logWithPriority( TAG, Log.ERROR, tag + "problem: ", ex );
				}
			}
		}
		finally {
			if ( this.loginSent ) {
				showLoggingIn();
			}
			else {
				try {
					stopLoginTimer();
				}
				catch ( Exception ex ) {
					CLogger.logWithPriority( TAG, Log.ERROR, tag + "problem with login timer: ", ex );
				}
			}
			return this.loginSent;
		}
	}

	/**
	 * Produces an object with a single "token" field; a null token yields null, and loginWithToken
	 * then queues nothing.
	 */
	private JSONObject makeTokenJson( String token ) {
		if ( token == null ) {
			return null;
		}

		try {
			JSONObject json = new JSONObject();
			json.put( "token", token );
			return json;
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, "makeTokenJSON -- problem creating JSON: ", ex );
			return null;
		}
	}

	/**
	 * The stored session is replaced only when the new value differs; the log line says only
	 * whether the previous id was empty, never the id itself.
	 */
	private void saveSessionId( String url ) {
		String tag = TAG + ".saveSessionId -- ";

		if ( url == null ) {
			return;
		}

		String[] cookie = extractSessionId( url );
		if ( cookie == null ) {
			return;
		}

		String cookieName = cookie[0];
		String value = cookie[1];
		if ( value != null ) {
			String current = SessionHelper.getSessionId();
			if ( ! Objects.equals( current, value ) ) {
				CLogger.log( TAG, Log.INFO, tag + "updated value: " + ( current != null && ! current.isEmpty() ? "good" : "-empty/null-" ) );
				SessionHelper.setSession( value );
			}
		}
	}

	/** @return The session cookie name and the current session id. */
	private String[] extractSessionId( String url ) {
		PWGCookieMgr mgr = PWGCookieMgr.getSingleton();
		if ( mgr != null ) {
			mgr.getSessionCookieFromWebview( url );
		}

		return new String[] { "sessionid", SessionHelper.getSessionId() };
	}

	private String getLastLoadedUrl() {
		return this.lastLoadedUrl;
	}

	@Override
	public void updateLastLoadedUrl( String url ) {
		this.lastLoadedUrl = url;
	}

	@Override
	public void updatePendingLoginType( LoginType type ) {
		this.pendingLoginType = type;
	}

	private void initLibrary() {
		LoginTimer.reset();
	}

	/**
	 * Failures are logged rather than thrown, so the login continues without a timer.
	 */
	private void startLoginTimer() {
		String tag = TAG + ".startLoginTimer -- ";

		try {
			LoginTimer.start( LOGIN_TIMEOUT_SECS, this );
		}
		catch ( Exception ex ) {
			CLogger.logWithPriority( TAG, Log.ERROR, tag + "problem: ", ex );
		}
	}

	private void stopLoginTimer() {
		LoginTimer.stop();
	}

	/**
	 * Marks the load as failed and blanks the page first, so a later resume starts new
	 * connectivity checks; a null title gives the default title.
	 */
	private void showLoginFailure( String msg ) {
		webLoadingFailed();
		hideSpinner();
		showOkDialog( null, msg );
	}

	/**
	 * Saves credentials only when the data, the username and the password are all present; the
	 * password is masked in the log.
	 */
	private void handleBasicAuthCredentials( Intent data ) {
		if ( data == null ) {
			CLogger.log( TAG, Log.ERROR, "basicAuthCredentials -- " + "No 'data'. Exiting..." );
			return;
		}

		String username = data.getStringExtra( "BasicAuthDialog.Username" );
		if ( username == null ) {
			CLogger.log( TAG, Log.ERROR, "basicAuthCredentials -- " + "No username. Exiting..." );
			return;
		}

		String password = data.getStringExtra( "BasicAuthDialog.Password" );
		if ( password == null ) {
			CLogger.log( TAG, Log.ERROR, "basicAuthCredentials -- " + "No password. Exiting..." );
			return;
		}

		CLogger.log( TAG, Log.VERBOSE, "basicAuthCredentials -- User username: " + username );
		CLogger.log( TAG, Log.VERBOSE, "basicAuthCredentials -- User password: ********" );
		BasicAuthManager.saveBasicAuthCredentials( username, password );
	}

	@Override
	public void onDialogResult( int requestCode, int resultCode, Intent data ) {
		String prefix = TAG + ".onDialogResult -- ";

		CLogger.log( TAG, Log.INFO, prefix + "dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: "
			+ ( data == null ? PRINTABLE_NULL : data.toString() ) );

		// Only the basic-auth dialog's result is acted on; OK-dialog results are just logged.
		if ( requestCode != REQUEST_BASIC_AUTH ) {
			return;
		}

		handleBasicAuthCredentials( data );
	}

	/**
	 * Returns null when nothing is stored or the stored JSON cannot be read.
	 */
	private AuthState loadAuthState() {
		String json = getSharedPreferences( AUTH_PREF_NAME, MODE_PRIVATE ).getString(
			AUTH_JSON_KEY,
			null
		);

		if ( json != null ) {
			try {
				return AuthState.jsonDeserialize( json );
			} catch ( JSONException exc ) {
				CLogger.logWithPriority( AUTH_TAG, Log.ERROR, "Failed to deserialize state", exc );
				return null;
			}
		}
		return null;
	}

	private void saveAuthState( AuthState state ) {
		// apply() writes the preference in the background, without blocking the caller.
		getSharedPreferences( AUTH_PREF_NAME, MODE_PRIVATE ).edit().putString( AUTH_JSON_KEY, state.jsonSerializeString() ).apply();
	}

	/**
	 * @return The launcher used for the AppAuth flow.
	 */
	@Override
	public ActivityResultLauncher<Intent> getAuthLauncher() {
		return authLauncher;
	}

	/**
	 * Returns the existing auth-service; when doCreate is true one is created if none exists yet.
	 *
	 * @param doCreate If true, will create and return one even if none yet exists.
	 */
	@Override
	public AuthorizationService getAuthService( boolean doCreate ) {
		// The service is created on first request unless doCreate is false.
		if ( doCreate && (authService == null) ) {
			createAuthService();
		}

		return authService;
	}

	@Override
	public AuthorizationService getAuthService() {
		return getAuthService( true );
	}

	private boolean createAuthService() {
		setAuthService( new AuthorizationService( this ) );
		return true;
	}

	private void setAuthService( AuthorizationService service ) {
		String prefix = TAG + ".setAuthService -- ";

		String what = ( service == null ? "-cleared-authService-" : "-set-authService-" );
		CLogger.log( getAuthLogTag(), getAuthLogLevel(), prefix + what );
		this.authService = service;
	}

	private int getAuthLogLevel() {
		// Equal to Log.INFO.
		return 4;
	}

	private String getAuthLogTag() {
		return "SLA.AUTH";
	}

	@Override
	@SuppressWarnings("deprecation")
	public Boolean hasSecureBrowser() {
		// Always reports true.
		return new Boolean( true );
	}

	@Override
	public void handleUrl( String url ) {
		String prefix = TAG + ".handleUrl -- ";

		CLogger.debugTagged( TAG, prefix + "URL: " + url );
		try {
			// intent: URLs are parsed and given the BROWSABLE category, with component and
			// selector cleared, so they resolve only through intent filters of activities that
			// accept browsable intents. All other URLs go to ACTION_VIEW; an unresolved URL is
			// only logged.
			if ( url.startsWith( "intent:" ) ) {
				Intent intent = Intent.parseUri( url, Intent.URI_INTENT_SCHEME );
				intent.addCategory( Intent.CATEGORY_BROWSABLE );
				intent.setComponent( null );
				intent.setSelector( null );
				if ( intent.resolveActivity( getPackageManager() ) != null ) {
					startActivity( intent );
					return;
				}

				CLogger.log( TAG, Log.WARN, "No app and no fallback for intent URL" );
				return;
			}

			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			if ( intent.resolveActivity( getPackageManager() ) != null ) {
				startActivity( intent );
				return;
			}

			CLogger.warn( TAG, prefix + "No activity found to handle URL: " + url );
		}
		catch ( ActivityNotFoundException ex ) {
			CLogger.warnWithThrowable( TAG, prefix + "No activity found for URL: " + url, ex );
		}
		catch ( Exception ex ) {
			CLogger.warnWithThrowable( TAG, prefix + "Failed to handle URL: " + url, ex );
		}
	}

	@Override
	public void showAuthDialog( HttpAuthHandler handler ) {
		// The entered credentials come back through onDialogResult under REQUEST_BASIC_AUTH.
		BasicAuthDialogFragment dialog = BasicAuthDialogFragment.newInstance( null,
			getResources().getString( R.string.dialog_login_loginfailed_authorizationrequired ) );
		dialog.setAuthHandler( handler );
		dialog.setTargetCallback( this, REQUEST_BASIC_AUTH );
		dialog.show( getSupportFragmentManager(), "basic-auth" );
	}

	@Override
	public void showOfflinePage() {
		WebView webView = getWebView();
		if ( webView != null ) {
			webView.stopLoading();
			webView.loadUrl( OFFLINE_PAGE_URL );
		}
	}

	@Override
	public void showOkDialog( String title, String message ) {
		Resources resources = getResources();
		String defaultTitle = resources.getString( R.string.dialog_sociallogin_loginfailed_title );
		String defaultMessage = resources.getString( R.string.dialog_sociallogin_loginfailed_unknownreason );
		// A null or empty title or message falls back to the default failure texts.
		String dialogTitle = TextUtils.isEmpty( title ) ? defaultTitle : title;
		String dialogMessage = TextUtils.isEmpty( message ) ? defaultMessage : message;

		OkDialog dialog = new OkDialog();
		Bundle args = new Bundle();
		args.putString( "OKDialog.Title", dialogTitle );
		args.putString( "OKDialog.Message", dialogMessage );
		args.putInt( "requestCode", OK_DIALOG_REQCODE );
		dialog.setArguments( args );
		dialog.setTargetCallback( this, OK_DIALOG_REQCODE );
		dialog.show( getSupportFragmentManager(), "ok-dialog" );
	}

	@Override
	public void webLoadingFailed() {
		this.webLoadFailed = true;
		// Clearing urlLoaded lets the pending URL load again once a usable connection is reported.
		this.urlLoaded = false;

		WebView webView = getWebView();
		if ( webView != null ) {
			webView.stopLoading();
			webView.loadUrl( "about:blank" );
		}
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * @return Valid view or null.
	 */
	protected WebView getWebView() {
		return this.webView;
	}

	private void setWebView(WebView webView) {
		this.webView = webView;
	}

	protected WebViewClient getWebViewClient() {
		// Built on first call, which also creates the auth service if none exists yet.
		if (this.webViewClient == null) {
			// The client is always built with no web fragment and takes the current auth service and
			// launcher.
			setWebViewClient( new SocialWebViewClient( null, this.getAuthService(), this.getAuthLauncher(), null ) );
		}

		return this.webViewClient;
	}

	private void setWebViewClient( WebViewClient webViewClient ) {
		this.webViewClient = webViewClient;
	}

	/**
	 * Called in onCreate; sets the layout and initialises the views.
	 */
	protected void initViews() {
		setContentView( R.layout.activity_sociallogin );

		initHiddenTap();

		this.statusBarScrim = this.findViewById(R.id.status_bar_scrim);
		this.webViewContainer = (FrameLayout) this.findViewById(R.id.webview_container);
		setWebView( (WebView) this.findViewById(R.id.webview) );

		this.progressContainer = (LinearLayout) this.findViewById(R.id.progress_container);
		this.progressText = (TextView) this.findViewById( R.id.progress_text );
		setProgressVisible( true );

		// The original paddings are captured once, so each inset pass adds to the layout padding
		// rather than to insets applied before.
		final int originalPaddingStart = this.webViewContainer.getPaddingLeft();
		final int originalPaddingTop = this.webViewContainer.getPaddingTop();
		final int originalPaddingEnd = this.webViewContainer.getPaddingRight();
		final int originalPaddingBottom = this.webViewContainer.getPaddingBottom();

		ViewCompat.setOnApplyWindowInsetsListener(
			this.webViewContainer,
			(view, insets) -> {
				return applyInsets( originalPaddingStart, originalPaddingTop, originalPaddingEnd, originalPaddingBottom, view, insets );
			}
		);

		// A pass-through listener replaces the WebView's own inset handling, so only the
		// container's padding accounts for the system bars.
		ViewCompat.setOnApplyWindowInsetsListener(
			getWebView(),
			(view, insets) -> {
				return insets;
			}
		);

		// Requests an inset pass so the container is padded as soon as it is attached.
		ViewCompat.requestApplyInsets( this.webViewContainer );
	}

	protected void initHiddenTap() {
		View view = findViewById( R.id.hidden_tap_area );
		this.hiddenTapArea = view;
		if ( view != null ) {
			// The background is removed so the area shows nothing but still receives taps.
			view.setBackground( null );
			this.hiddenTapArea.setVisibility( View.VISIBLE );
			this.hiddenTapArea.setOnClickListener( this );
		}
	}

	/**
	 * Pads the container for the system bars and sizes the status bar scrim.
	 */
	private WindowInsetsCompat applyInsets(int originalPaddingStart, int originalPaddingTop, int originalPaddingEnd, int originalPaddingBottom, final View view, final WindowInsetsCompat insets) {
		Insets ib = insets.getInsets( WindowInsetsCompat.Type.statusBars() );

		final int top = ib.top;

		Insets bInsets = insets.getInsets( WindowInsetsCompat.Type.navigationBars() );
		Insets eInsets = insets.getInsets( WindowInsetsCompat.Type.ime() );

		// Bottom padding uses the larger of the navigation-bar and keyboard insets. Example: with
		// a nav bar of 48 and a keyboard of 300 the container gets 300 extra; once the keyboard
		// hides, 48.
		final int bottom = ( bInsets.bottom > eInsets.bottom ? bInsets.bottom : eInsets.bottom );

		view.setPadding(
			originalPaddingStart,
			originalPaddingTop + top,
			originalPaddingEnd,
			originalPaddingBottom + bottom
		);

		ViewGroup.LayoutParams lp = this.statusBarScrim.getLayoutParams();
		// The scrim is sized to exactly the status-bar height that was added to the top padding.
		lp.height = top;

		this.statusBarScrim.setLayoutParams( lp );

		return insets;
	}

	/**
	 * handleIntent compares these names with the login-type extra; only SOCIAL is acted on there.
	 */
	public enum LoginType {
		UNKNOWN(0),
		EMAIL(1),
		SOCIAL(2);

		private final int code;

		LoginType( int code ) {
			this.code = code;
		}

		public boolean isEmail() {
			return this == EMAIL;
		}

		public boolean isSocial() {
			return this == SOCIAL;
		}
	}

	/** JavaScript bridge exposed to the loaded pages. */
	public class JsBridge {
		private final AppCompatActivity activity;

		public JsBridge( AppCompatActivity activity ) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void nativeMethod( @NonNull String method, String params ) {
			String prefix = TAG + ".nativeMethod -- ";

			String printableParams = "_null_";
			JSONArray array = null;
			try {
				if ( params == null ) {
					CLogger.verbose( TAG, " . params is null!" );
					array = new JSONArray();
					params = "_null_";
				}
				else if ( params.startsWith( "[" ) ) {
					array = new JSONArray( params );
				}
				else {
					params = "_null_";
				}
				printableParams = params;
			}
			catch ( JSONException ex ) {
				CLogger.logWithPriority( TAG, Log.ERROR, prefix + "Unable to convert 'params' into JSONArray: ", ex );
			}

			int count = ( array == null ? 0 : array.length() );
			CLogger.log( TAG, Log.ERROR, prefix + "unsupported method: " + method + " , params[" + count + "]: " + printableParams );
		}
	}
}
