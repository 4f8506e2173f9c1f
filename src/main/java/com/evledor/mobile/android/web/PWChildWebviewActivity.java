/*
 * Shows one web page, whose url comes from the launching intent's extras, in a WebView that may
 * run JavaScript and play fullscreen video. During setup the action bar is coloured, a menu
 * provider is registered so the home button finishes the activity, the webview gets its clients,
 * and the result is set to cancelled. Startup then reads the url extra and either loads it or
 * finishes. The webView and targetUrl fields link these steps: loadTargetUrl does nothing unless
 * setupWebView has already found the view. The inner chrome client keeps the fullscreen view, its
 * callback and the earlier orientation between its show and hide calls.
 */
package com.evledor.mobile.android.web;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.actionbar.ActionBarHelper;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.util.StatusBarHelper;
import com.evledor.util.UiUtils;

public class PWChildWebviewActivity extends PWFragmentActivityBase {
	public static final String TAG = "PWChildWebviewActivity";

	/**
	 * Null until setupWebView finds R.id.webview; every use checks for null first.
	 */
	private WebView webView;
	/**
	 * Set only through setTargetUrl, after readIntentParams accepts the intent extra.
	 */
	private String targetUrl;
	private MenuProvider menuProvider = null;

	@Override
	protected void onCreateContent() {

		setContentView(R.layout.activity_childwebview);

	}

	/**
	 * Returns null when the activity has no window, and callers return early on null instead of
	 * throwing.
	 */
	private View getDecorView() {
		Window window = getWindow();
		if (window == null)
			return null;
		return window.getDecorView();
	}

	/**
	 * Hides the system bars while a custom (fullscreen) view is shown.
	 */
	private void hideSystemBars() {
		// API 30 and later use the insets controller; older versions fall back to the system UI
		// visibility flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Modern, Android 11 (API 30)+ API
			Window window = getWindow();
			if (window == null)
				return;
			// Lets the content draw behind the system bars so the custom view can cover the whole
			// screen.
			WindowCompat.setDecorFitsSystemWindows(window, false);
			View decorView = getDecorView();
			if (decorView == null)
				return;
			WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
			if (windowInsetsController == null)
				return;
			windowInsetsController.setSystemBarsBehavior(2); // show transient bars by swipe
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		} else {
			hideSystemBarsLegacy();
		}
	}

	@SuppressWarnings("deprecation")
	private void hideSystemBarsLegacy() {

		View decorView = getDecorView();
		if (decorView == null)
			return;

		// Legacy, pre-Android 11 API
		decorView.setSystemUiVisibility(getFullscreenFlags());

	}

	/**
	 * Layout flags keep the content sized as if fullscreen, while the hide flags remove the
	 * navigation and status bars; IMMERSIVE keeps them hidden until the user swipes.
	 */
	private int getFullscreenFlags() {
		return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |   // deprecated...
			View.SYSTEM_UI_FLAG_FULLSCREEN |        // deprecated...
			View.SYSTEM_UI_FLAG_IMMERSIVE;          // deprecated...
	}

	/**
	 * Unlike hideSystemBars this has no version branch, and it leaves decor fitting off, so
	 * content still draws behind the restored bars.
	 */
	private void showSystemBars() {
		Window window = getWindow();
		if (window == null)
			return;

		WindowCompat.setDecorFitsSystemWindows(window, false);

		View decorView = getDecorView();
		if (decorView == null)
			return;

		WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
		if (windowInsetsController == null)
			return;
		windowInsetsController.setSystemBarsBehavior(2); // show transient bars by swipe
		windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
	}

	/**
	 * Returns null, and logs, when request is null; otherwise the request's url is converted with
	 * toString.
	 */
	protected String urlFromRequest(WebResourceRequest request) {
		String url = (request == null) ? (null) : (request.getUrl().toString());
		if (url == null) {
			CLogger.log(TAG, Log.ERROR, "urlFromRequest -- url is null!");
		}
		return url;
	}

	@Override
	protected void prepareSetupResult() {
		// tag is passed to ActionBarHelper; LOC only prefixes log messages.
		final String tag = PWChildWebviewActivity.TAG + ".setup";
		final String LOC = PWChildWebviewActivity.TAG + " -- ";

		try {
			// colour the action bar background
			ColorDrawable colorDrawable = new ColorDrawable(UiUtils.getColor(this, R.color.childwebview_menubackground));
			// getSupportActionBar may return null; the exception is caught and logged, and setup
			// goes on without the colour.
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, LOC + "problem: ", e);
		}

		ActionBarHelper.configure(this, getActivityTitle(), getMenuTitle(), true, true, tag);
		setupMenu();
		setupWebView();
		// Cancelled stays the default result unless later code sets another one.
		setResult(RESULT_CANCELED); // prepare default return code;
		super.prepareSetupResult();
	}// prepareSetupResult

	@Override
	public String getMenuTitle() {
		return "";
	}

	@Override
	public String getActivityTitle() {
		return "";
	}

	@Override
	protected void onBeforeSetup() {
		applyWindowInsets();
		StatusBarHelper.setStatusBarVisible(this, false, getStatusBarOverlay());
	}

	@Override
	protected void runStartupSetup() {

		super.runStartupSetup();

		// Missing extras or a rejected url finish at once; the hasTargetUrl check repeats
		// readIntentParams' non-empty test before loading.
		if (!readIntentParams()) {
			finish();
		} else if (hasTargetUrl()) {
			loadTargetUrl();
		} else {
			finish();
		}

	}// runStartupSetup()

	@Override
	public String getDefaultTitle() {
		return "";
	}

	@Override
	protected boolean isStatusBarEnabled() {
		return false;
	}

	@Override
	protected int getNavbarColor() {
		return UiUtils.getColor(PWActivityBase.getAppContext(), R.color.childwebview_navbar_color);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// State is restored only when the webview already exists; if it is null, the saved history
		// is ignored.
		if (webView != null) {
			webView.restoreState(bundle);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (webView != null) {
			webView.saveState(bundle);
		}
	}

	/**
	 * Enables JavaScript and DOM storage on the webview, then loads the target url.
	 */
	private void loadTargetUrl() {
		if (webView != null) {
			WebSettings settings = webView.getSettings();
			// These settings are applied before loadUrl so the first page already runs with
			// JavaScript, DOM storage and script-opened windows.
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			webView.loadUrl(getTargetUrl());
		}
	}// loadTargetUrl

	private void setupWebView() {
		String strAppend = ".setupWebView -- ";
		String LOC = TAG + strAppend;

		try {
			webView = ((WebView) findViewById(R.id.webview));
			if (webView != null) {
				webView.setWebViewClient(new ChildWebViewClient());
				webView.setWebChromeClient(new FullscreenChromeClient());

				// The setting turns on contents debugging for every WebView in the process, and
				// nothing here turns it off again.
				boolean isDebug = SettingsManager.getSettingAsBooleanWithConversion(PrefKeys.getDebugWebView());
				if (isDebug) {
					WebView.setWebContentsDebuggingEnabled(true);
				}
			}
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, LOC + "problem: ", e);
		}

	}// setupWebView

	@Override
	public boolean isActionBarFlagged() {
		return true;
	}//

	private class FullscreenChromeClient extends WebChromeClient {
		private final String tag = "{cwcc}";
		/**
		 * Non-null only while a fullscreen view is attached to the decor view; onShowCustomView
		 * uses it to tell whether one is already showing.
		 */
		private View customView;
		private WebChromeClient.CustomViewCallback customViewCallback;
		private int originalOrientation;

		private FullscreenChromeClient() {}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// Replaces the WebView's default poster with a blank 10×10 ARGB bitmap.
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}

		@Override
		public void onHideCustomView() {
			// The decor view is cast to FrameLayout so the custom view can be removed from it
			// directly.
			View decorView = getDecorView();
			if (decorView == null)
				return;
			((FrameLayout) decorView).removeView(this.customView);
			this.customView = null;
			showSystemBars();
			PWChildWebviewActivity.this.setRequestedOrientation(this.originalOrientation);
			// Tells the WebView the fullscreen view has gone, then drops the callback; a further
			// hide call would reach a null callback.
			this.customViewCallback.onCustomViewHidden();
			this.customViewCallback = null;
			PWChildWebviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}//  onHideCustomView

		@Override
		public void onShowCustomView(View vw, CustomViewCallback callback) {

			// A second show request while one is visible hides the current view and returns, so
			// the new view is not attached.
			if (this.customView != null) {
				onHideCustomView();
				return;
			}
			View decorView = getDecorView();
			if (decorView == null)
				return;

			this.customView = vw;
			// Saved before the orientation is changed, so onHideCustomView can set it back.
			this.originalOrientation = getRequestedOrientation();
			this.customViewCallback = callback;
			((FrameLayout) decorView).addView(this.customView, new FrameLayout.LayoutParams(-1, -1));
			hideSystemBars();
			PWChildWebviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}// onShowCustomView
	}// FullscreenChromeClient

	protected boolean readIntentParams() {
		Bundle bundle = getIntent().getExtras();

		if (bundle == null) {
			CLogger.log(TAG, Log.ERROR, "getBundleParams -- called without 'extras'... EXITING!");
			return false;
		}

		String targetUrl = bundle.getString("com.evledor.mobile.android.menu.EXTRA_URL");

		// Null, empty or the fixed sentinel path are rejected; returning false makes
		// runStartupSetup finish the activity.
		if ((TextUtils.isEmpty(targetUrl)) || targetUrl.equals("/dontloadthisnonsense")) {
			CLogger.info(TAG, "getBundleParams -- url not valid... EXITING!");
			return false;
		}

		setTargetUrl(targetUrl);
		return true;
	}// readIntentParams

	protected String getTargetUrl() {
		return this.targetUrl;
	}//

	protected boolean hasTargetUrl() {
		String url = getTargetUrl();
		// True only for a non-null url with at least one character.
		return (url != null) && (url.length() > 0);
	}// hasTargetUrl

	protected void setTargetUrl(String url) {
		this.targetUrl = url;
	}// setTargetUrl

	protected void setupMenu() {
		final String LOC = TAG + ".setupMenu -- ";

		// createMenuProvider also stores the provider in the field, so this assignment writes the
		// same object again.
		menuProvider = createMenuProvider();
		if (menuProvider == null) {
			return;
		}

		try {
			MenuHost menuHost = getMenuHost();
			if (menuHost != null) {
				menuHost.addMenuProvider(this.menuProvider);
			}
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, LOC + "problem: ", e);
		} finally {
			invalidateMenuHost();
		}
	}// setupMenu

	private MenuProvider createMenuProvider() {
		this.menuProvider = new ChildMenuProvider();
		return this.menuProvider;
	}// createMenuProvider

	private MenuHost getMenuHost() {
		// The activity itself serves as the MenuHost, so this never returns null.
		return this;
	}//

	private void invalidateMenuHost() {
		try {
			MenuHost menuHost = getMenuHost();
			if (menuHost != null) {
				menuHost.invalidateMenu();
			}
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "invalidateMenuHost -- problem: ", e);
		}
	}// invalidateMenuHost

	private class ChildWebViewClient extends WebViewClient {
		private final String tag = "{cwvc}";

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			// Every navigation the page requests is loaded again by url into this same webview.
			webView.loadUrl( urlFromRequest(request) );
			return false;
		}
	}

	private class ChildMenuProvider implements MenuProvider {

		@Override
		public void onPrepareMenu(Menu menu) {}

		@Override
		public void onMenuClosed(Menu menu) {}

		@Override
		public boolean onMenuItemSelected(MenuItem menuItem) {
			// Only the action bar home button is handled, and it closes the activity; any other
			// item returns false for other handlers.
			boolean isClickBackAB = (android.R.id.home == menuItem.getItemId());

			if (isClickBackAB) {
				finish();
				return true;
			}

			return false;
		}

		@Override
		public void onCreateMenu(Menu menu, MenuInflater menuInflater) {}
	}// ChildMenuProvider
}// PWChildWebviewActivity
