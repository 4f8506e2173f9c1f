package com.evledor.mobile.android.web;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.camera.CameraActivity;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.util.BaseDialogFragment;
import mediapermissions.MediaPermissions;

/**
 * This class provides various utility/common functionality for all or
 * most other PW app fragments that contain a webview.
 */
@Keep
public abstract class PWGWebViewFragment extends PWFragmentBase implements
												   View.OnKeyListener,
												   BaseDialogFragment.ResultListener
{

	private static final String TAG = PWGWebViewFragment.class.getSimpleName();

	private volatile
	PWGWebView mGWebView = null;

	private volatile
	boolean mOnResumeFired;

	private volatile
	PWGWebChromeClient mWebChromeClient;

	private volatile
	PWGWebViewClient mWebClient;

	private volatile
	ViewGroup mWebArea = null;   // Placeholder ViewGroup that sub-classes can wrap web views in

	private volatile
	boolean mAnyContentLoaded;

	protected volatile boolean mIsLiveSite;

	/**
	 * This is static, so loadAboutBlank and onDestroyView are serialized across all instances, not
	 * per fragment.
	 */
	private static final Object sWebviewLock = new Object();

	private volatile boolean mWebViewResumed;

	private volatile boolean mWebviewLoading;
	private volatile String mPageURL;

	/**
	 * This is static, so every instance of every subclass shares one pending URL. The most recent
	 * request from any of them wins.
	 */
	static private String mURLRequested;
	/**
	 * This is static, so all instances share one monitor, while each instance keeps its own
	 * mJSAPILockCount.
	 */
	static private final Object JS_LOCK = new Object();
	private volatile boolean mWebViewConnected;

	private volatile PageTimerManager mPageTimerMgr;
	private volatile Runnable mRefreshPageRunnable;
	private volatile int mJSAPILockCount;

	private volatile
	boolean mDisableAutocomplete;

	/**
	 * Starts at -1000, which matches none of the WebSettings LOAD_* constants, until
	 * loadUrlNoCache assigns one.
	 */
	private volatile int mCacheMode = -1000;

	/////////////////////////////////////////////////////////////////////////////
	// --------------------------------------------------------------------------
	// Camera-related variables
	//
	/////////////////////////////////////////////////////////////////////////////

	private volatile boolean mCameraAllowed = false;
	private volatile boolean mPickerAllowed = false;

	private ActivityResultLauncher<Intent> mCameraLauncher;
	private volatile ActivityResultLauncher<Intent> mChooserLauncher;
	private volatile ActivityResultLauncher<PickVisualMediaRequest> mPhotoPickerLauncher;

	private volatile Snackbar mPermissionSnackbar;
	private volatile boolean mFirstCameraPermissionRequest = true;
	private volatile int mRequestChooserPermsCount;

	/**
	 * check if live site is true or false ... true indicates a live site
	 *
	 * @return isLiveSite - boolean value set to true for live and false for others
	 */
	public boolean isLiveSite() { return mIsLiveSite; }

	/**
	 * Returns the stored mWebViewConnected flag. No network check is made here.
	 */
	public boolean isNetworkAvailable() { return mWebViewConnected; }

	/**
	 * Call thru to webview load fw call, using the cache.
	 *
	 * @param url - the url to load within web frame
	 */
	public void loadUrlUsingCache(final String url)
	{
		if (url == null)
		{
			CLogger.fatal("CacheLoad", "loadUrlUsingCache -- FATAL: url was null!");
			return;
		}

		// always save requested url; used when webview is not yet ready;
		setRequestedUrl(url);

		if (!webviewReady())
		{
			CLogger.verbose(TAG, "loadUrlUsingCache -- webview not ready. Saved requested url (mURLRequested): " + mURLRequested);
			return;
		}

		final PWGWebView webView = getWebView();
		loadUsingCache(webView, url);

	} // loadUrlUsingCache


	/**
	 * Load the requested url, or the default url, using the cache.
	 *
	 * @param webView - the webview to use
	 */

	protected void loadRequestedUrlOrDefaultUrl(final PWGWebView webView)
	{
		// check if requested url
		if (mURLRequested != null)
		{
			// Replays the last requested URL from any instance. It is not cleared here, so later
			// calls load it again.
			loadUsingCache(webView, mURLRequested);
		}
		// otherwise load the default url
		else
		{
			CLogger.verbose(TAG, "doLoadUrl -- calling loadDefaultUrl");
			loadDefaultUrl();
		}
	} // loadRequestedUrlOrDefaultUrl

	/*
	 * Call thru to webview load fw call, NOT using the cache
	 */

	public void loadUrlNoCache(final String url)
	{
		if (url == null)
		{
			CLogger.fatal("CacheLoad", "loadUrlNoCache -- FATAL: url was null!");

			return;
		}

		// always save requested url; used when webview is not yet ready;
		setRequestedUrl(url);

		// The no-cache mode is recorded before the readiness check, so it is already set when a
		// deferred load happens later.
		mCacheMode = WebSettings.LOAD_NO_CACHE;

		if (!webviewReady())
		{
			CLogger.verbose(TAG, "loadUrlNoCache -- webview not ready. Saved requested url (mURLRequested): " + mURLRequested);
			return;
		}

		final PWGWebView webView = getWebView();

		// Timers are resumed before the load. The cached path leaves this to loadUsingCache.
		resumeWebView(webView);
		loadThisUrl(webView, url);

	} // loadUrlNoCache

	/**
	 * Shows the blank page, on the main thread.
	 */
	public void loadAboutBlank()
	{
		synchronized(sWebviewLock)
		{
			try
			{
				// On the main thread the page is shown at once. Otherwise it is posted, and
				// showAboutBlank then runs later, outside sWebviewLock.
				if (AppUtils.isMainThread())
				{
					showAboutBlank();
					return;
				}

				final Handler handler = getHandler();
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override public void run()
						{
							try
							{
								showAboutBlank();
							}
							catch (Exception e) { CLogger.logException(TAG, Log.ERROR, "loadAboutBlank -- problem: ", e); }
						}
					});
					return;
				}

				// With no handler off the main thread, the blank page is never shown.
				CLogger.log(TAG, Log.WARN, "loadAboutBlank -- handler was null. Exiting...");
			}
			catch (Exception e) { CLogger.logException(TAG, Log.ERROR, "loadAboutBlank -- problem: ", e); }
		}

	} // loadAboutBlank

	protected void loadAppTestPage()
	{
		CLogger.info(TAG, "loadAppTestPage -- Loading page from local storage");
		loadLocalPage("file:///android_asset/html/local.html");

	} // loadAppTestPage

	/**
	 * @return true if the current page was loaded from local storage
	 */
	public boolean loadedPageIsLocal()
	{
		final String currPage = getCurrPage();
		return currPage != null && currPage.startsWith("file://");

	} // loadedPageIsLocal

	// =======================================
	// Utility methods
	// =======================================

	/**
	 *
	 * @param mDisableAutocomplete - if text entered into webview should get autocompletion
	 */
	protected void setDisableAutocomplete(boolean mDisableAutocomplete)
	{
		this.mDisableAutocomplete = mDisableAutocomplete;
	}

	/**
	 * call to see if js api object is locked
	 *
	 * @return true if the lock count is above zero
	 */
	protected boolean jsApiIsLocked()
	{
		// The count is read under JS_LOCK so that it is consistent with updates made under the
		// same monitor.
		synchronized(JS_LOCK) { return mJSAPILockCount > 0; }
	}


	/**
	 * returns the js api lock count
	 *
	 * @return int representing lock count
	 */
	protected int jsAPICount()
	{
		synchronized(JS_LOCK) { return mJSAPILockCount; }
	}


	/**
	 * Logs the current stack trace, wrapped in an exception
	 *
	 * @param tag        - the logging tag / thread id... or other
	 * @param methodName - the name of the method that failed
	 * @param message    - the description of the failure
	 */
	protected void logStackTrace(@NonNull final String tag, @NonNull String methodName, @NonNull String message)
	{
		// Null arguments are replaced with placeholder text despite @NonNull, so logging never
		// fails on them.
		if (methodName == null) methodName = "*unknown-func*";
		try
		{
			if (message == null) message = "no exception message provided";
			// The exception is thrown and caught at once only so that the log shows the caller's
			// stack trace.
			throw new FragmentStateException(message);
		}
		catch (Exception e)
		{
			CLogger.logException(tag, Log.ERROR, methodName + " ; problem: ", e);
		}

	} // logStackTrace


	/**
	 * Logs the stack trace for a Javascript API lock count problem
	 *
	 * @param tag
	 */
	protected void logJSApiStackTrace(@NonNull final String tag)
	{
		// "JS.Api" is passed as the log tag, and the caller's tag goes into the method-name slot.
		logStackTrace("JS.Api", tag, "Javascript API Lock count problem; dumping stack trace");
	}


	/**
	 * log out the duration of a method in milliseconds
	 *
	 * @param startTime - start of the method as a long
	 * @param tag       - TAG associated with the class containing the profiled method
	 * @param stuff     - other stuff to output
	 */
	protected void logDuration(long startTime, @NonNull String tag, Object stuff)
	{
		AppUtils.logDuration(startTime, tag, stuff);

	} // logDuration

	// =======================================
	// Lifecycle methods
	// =======================================

	@Override
	public boolean onBackKey()
	{
		return false;
	}

	/**
	 * @param savedInstanceState The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		initializeWebview();
		signalApplyInsets();

	} // onViewCreated

	@Override
	public void onResume()
	{
		super.onResume();
		CLogger.info(TAG, "onResume -- " + TAG);

		// mOnResumeFired is true from onResume until onPause, so only the first resume after a
		// pause is logged as first.
		if (!mOnResumeFired) { CLogger.debug(TAG, "onResume -- first call!"); }
		mOnResumeFired = true;

		actionState();

		autoEnableRefresh(0);

	} // onResume

	@Override
	public void onPause()
	{
		super.onPause();
		CLogger.info(TAG, "onPause -- " + TAG);

		pauseWebView(getWebView());

		// Cleared after the webview is paused, so the flag stays true while the pause itself runs.
		mOnResumeFired = false;

	} // onPause


	/**
	 * Requests the upload permissions if they aren't granted yet and may be requested.
	 */
	public void requestUploadPermissionsIfNeeded()
	{
		final boolean granted = MediaPermissions.uploadPermissionsGranted();

		final boolean showRationale = MediaPermissions.shouldShowRationale();

		// Permission is requested only when it is not granted and a rationale should be shown. In
		// every other case nothing happens here.
		if (!granted)
		{
			if (showRationale)
			{
				requestUploadPermissions();
			}

		}
	}

	/**
	 * Cleanup fragment references (related to webview)
	 */
	@Override
	public void onDestroyView()
	{
		final String methodHeader = TAG + ".onDestroyView";

		synchronized(sWebviewLock)
		{
			final String tag = getInstance();
			CLogger.log(TAG, Log.ERROR, methodHeader + " -- Starting for: " + tag);
			// A failure in closeBrowser is caught so that the rest of the view cleanup still runs.
			try
			{
				closeBrowser(methodHeader);
			}
			catch (Exception e) { CLogger.logException(TAG, Log.ERROR, methodHeader + " -- problem in closeBrowser: ", e); }

			if (mWebArea != null) CLogger.log(TAG, Log.ERROR, methodHeader + " -- WebArea not null yet! Huh?");

			dismissPermissionSnackbar();

			setErrorDialog(null);

			resetViews();

			// The parent's onDestroyView runs last, after this class has released its own
			// references, and still inside sWebviewLock.
			super.onDestroyView();

			CLogger.log(TAG, Log.ERROR, methodHeader + " -- Done for: " + tag);
		}

	} // onDestroyView

	@Override
	public void onDestroy()
	{
		// Cleanup runs only if the webview reference survived until onDestroy.
		if (mGWebView != null)
		{
			CLogger.verbose(TAG, this.getInstance() + "onDestroy is calling cleanupFragment...");
			cleanupFragment();
		}

		super.onDestroy();
	} // onDestroy


	// =======================================
	// Generic callbacks - onKey, onDialogResult
	// =======================================
	@Override
	public boolean onKey(View v, int    keyCode, KeyEvent event)
	{
		final String methodHeader = TAG + ".onKey";

		// Only key-down events are inspected; key-up events pass straight through.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_BACK:
					// webview detected back key
					CLogger.log(TAG, Log.DEBUG, methodHeader + " -- webview detected 'back' button.");
				// The back-key case falls into default, so it only logs. onKey always returns
				// false, so the event still reaches the activity.
				default:
					// do nothing with other key events we may get
					break;
			}
		}

		/*
		 * return true if key should be swallowed here (i.e. not propagated to activity)
		 */

		return false;
	}

	// called when a dialog phones home
	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data)
	{
		String intentDesc = "-null-";

		// A null intent is logged as "-null-".
		if (data != null) intentDesc = data.toString();

		CLogger.log(TAG, Log.INFO, "onDialogResult -- dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: "
				+ intentDesc);
	} // onDialogResult


	// ============================================
	// START & COMPLETE for onPageLoad/etc...
	// ============================================

	/**
	 * Called whenever a page load begins ... such as when {@link #loadThisUrl(PWGWebView, String) }
	 * is called.
	 */
	public void onPageStarted(String url)
	{
		setWebviewLoading(true);    // Set the webview as loading content

		// don't show a spinner on local pages
		if (url != null && !url.startsWith("file://"))
		{
			showHideLoadingIndicator(true);
		}

	} // onPageStarted


	public void onPageLoaded()
	{
		CLogger.log(TAG, Log.DEBUG, "onPageLoaded -- " + "Loading @ 100% progress");
	} // onPageLoaded


	/**
	 * This method is called whenever A page finishes loading ... usually
	 * as a result of a function being called like {@link #loadThisUrl(PWGWebView, String) }
	 */
	public void onPageFinished(@NonNull final String url)
	{
		CLogger.verbose(TAG, "onPageFinished -- for url: " + url);
		// Once set, this stays true. Nothing in this class resets it.
		mAnyContentLoaded = true;

		setWebviewLoading(false);

		updateCurrentState();

		if (mPageTimerMgr != null)
		{
			// This only logs. A timer still running after the page finished is reported, not
			// stopped.
			boolean timersRunning = PageTimerManager.isTimerRunning(this);

			if (timersRunning) CLogger.log(TAG, Log.ERROR, "Timer still running... How so?");
		}

		// This is a substring test on the whole URL. Any URL containing "evledor.com" keeps
		// the loading indicator visible here.
		if (!url.contains("evledor.com"))
		{
			// hide the 'loading' indicator -- unless we're on a evledor page
			showHideLoadingIndicator(false);
		}

		updateCurrentState();

		undimRefreshMenuIcon();

		autoEnableWebview();

	} // onPageFinished


	public void setWebviewLoading(boolean wvLoading) { mWebviewLoading = wvLoading; }


	/**
	 * base implementation for cancelling out of loading indicator - children with additional web clients should override
	 */
	public void onPageTimeout() { processWebError(WebViewErrorReason.PAGE_TIMEOUT); }

	// Error / Page refresh / Entry path methods
	// ===================================================

	/**
	 * called to handle HTTPS/webview time-outs
	 *
	 * @param reason - the type of error that was encountered
	 */
	public void processWebError(@NonNull final WebViewErrorReason reason)
	{
		// The thread is renamed for the duration of the runnable and restored in finally, because
		// the handler's thread is shared with other posted work.
		final String RUNNABLE_TAG = "WVF-webError";
		final Runnable webError = new Runnable()
		{
			@Override public void run()
			{
				final Thread curThread = Thread.currentThread();
				String oldThreadName = curThread.getName();
				curThread.setName(RUNNABLE_TAG);
				try
				{
					CLogger.info(RUNNABLE_TAG, "processWebError -- Starting...");

					showHideLoadingIndicator(false);

					setWebviewLoading(false);

					handleConnectionError(reason);
					CLogger.info(RUNNABLE_TAG, "processWebError -- Done!");

				}
				catch (Exception e) { CLogger.logException(TAG, Log.ERROR, "problem handing webview error", e); }
				finally
				{
					curThread.setName(oldThreadName);
				}
			}
		};
		final Handler handler = getHandler();
		// The error is handled one second (1000 ms) after the call. Without a handler the error is
		// only logged and never handled.
		if (handler != null) handler.postDelayed(webError, 1000);
		else CLogger.warning(TAG, "WARNING: " + getClassname() + ".processWebError -- handler was null! Not handling error!");

	} // processWebError


	/**
	 * Reloads the data from the webview, but does NOT force a server or
	 * app reload of the data from its hosted (either local or network) source.
	 * <p>
	 *
	 * @param view WebView
	 */
	protected void reloadWebView(final PWGWebView view)
	{

		if (view != null)
		{
			if (webviewReady())
			{
				try
				{
					CLogger.debug(TAG, "reloadWebView -- " + "starting...");
					final String url = view.getUrl();
					// Reload is only possible when the view already has a URL. Otherwise it only
					// logs a warning.
					if (url != null) view.reload();
					else
					{
						CLogger.log(TAG, Log.WARN, "reloadWebView -- " + "webview does not have a url set!!");
					}

					CLogger.debug(TAG, "reloadWebView -- " + "done");

				}
				catch (Exception e)
				{
					CLogger.warnException(TAG, "reloadWebView -- " + "problem: ", e);
				}
			}
			else
			{
				CLogger.verbose(TAG, "Trying to reload webview, but its not ready! Skipping...");
			}
		}
		else
		{
			CLogger.info(TAG, "reloadWebView -- " + "webview is null; we will need to load/reload again");
		}

	} // reloadWebView

	/**
	 * Resumes the webview timers, if the webview is ready.
	 *
	 * @param view
	 */
	protected void resumeWebView(final PWGWebView view)
	{
		if (view != null)
		{
			if (webviewReady())
			{
				final String wvName = getInstance();
				final String tag = TAG;
				CLogger.debug(tag, "resumeWebView -- " + wvName + " is starting...");
				// Logged only before the first successful resume. The flag is set after the timers
				// and the fragment reference are updated.
				if (!mWebViewResumed)
				{
					CLogger.info(tag, "resumeWebView -- " + ". first successful call");
				}

				resumeWVTimers(view);

				updateWebFragRef(true);

				mWebViewResumed = true;

				CLogger.debug(tag, "resumeWebView -- " + getInstance() + " done");
			}
			else
			{
				CLogger.log(TAG, Log.ERROR, "resumeWebView -- " + "Trying to resume webview, but its not ready! Skipping...");
			}
		}
		else
		{
			CLogger.info(TAG, "resumeWebView -- " + "webview null; we will need to resume again");
		}


	} // resumeWebView

	// ============================================
	// Reload methods
	// ============================================

	protected void reloadAppPage()
	{
		Handler handler = this.getHandler();

		// Unlike reloadCurrPage and reloadData, which only log, this throws when no handler is
		// available.
		if (handler == null) throw new FragmentSetupException("reloadAppPage -- Unable to get handler to post a runnable!");

		final String RUNNABLE_TAG = "WVF-reloadAppPage";
		CLogger.debug(TAG, "HEALTH CHECK FAILED -- reloading app page!!!!");

		handler.post(new Runnable()
		{
			@Override public void run()
			{
				final Thread curThread = Thread.currentThread();
				String oldThreadName = curThread.getName();
				curThread.setName(RUNNABLE_TAG);
				try
				{
					final PWGWebView webView = getWebView();
					if (webView != null)
					{
						// The live-site flag comes from SettingsStore, not from mIsLiveSite.
						String url = AppUtils.buildUrl("/smartPhone/app", SettingsStore.getInstance().isLiveSite());
						loadThisUrl(webView, url);
					}
					else
					{
						CLogger.debug(RUNNABLE_TAG, "reloadAppPage -- no webview. Help me....");
					}
				}
				catch (Exception e) { CLogger.logException(TAG, Log.ERROR, "problem reloading", e); }
				finally
				{
					curThread.setName(oldThreadName);
				}
			}

		});

	} // reloadAppPage

	/**
	 * Base class implementation for refreshing page content. Subclasses
	 * override this to provide their own page and content reloading/refresh behaviour.
	 */
	protected void reloadCurrPage()
	{
		Handler handler = this.getHandler();

		if (handler != null)
		{
			// A non-null mRefreshPageRunnable means a refresh is already queued or running. Any
			// call made before the runnable clears it, including one made from inside refreshPage,
			// is dropped with a warning.
			if (mRefreshPageRunnable == null)
			{
				final String RUNNABLE_TAG = "R-reloadCurrPage-webFrag";
				mRefreshPageRunnable = new Runnable()
				{
					@Override public void run()
					{
						final Thread curThread = Thread.currentThread();
						String oldThreadName = curThread.getName();
						curThread.setName(RUNNABLE_TAG);
						try
						{
							// Clear any current page data which will be set up again with a page refresh
							PWGWebViewFragment.clearPageData(PWGWebViewFragment.this);
							showHideLoadingIndicator(true); //set spinner to spin for loading new content
							refreshPage(RefreshMode.FORCED);
							// This is cleared only after refreshPage returns, so refreshPage
							// cannot queue another refresh of its own.
							mRefreshPageRunnable = null;

						}
						finally
						{
							curThread.setName(oldThreadName);
						}

					}
				};
				handler.post(mRefreshPageRunnable);
			}
			else
			{
				CLogger.log(TAG, Log.WARN, "reloadCurrPage -- detected recursive call! Ignoring...");
			}
		}
		else
		{
			CLogger.log(TAG, Log.ERROR, "reloadCurrPage -- Unable to get handler to post a runnable!");
		}

	} // reloadCurrPage


	protected void reloadData()
	{
		Handler handler = this.getHandler();

		if (handler != null)
		{
			final String RUNNABLE_TAG = "R-reloadData-webFrag";
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					final Thread curThread = Thread.currentThread();
					String oldThreadName = curThread.getName();
					curThread.setName(RUNNABLE_TAG);
					try
					{
						loadData();
					}
					finally
					{
						curThread.setName(oldThreadName);
					}

				}
			});
		}
		else
		{
			CLogger.log(TAG, Log.ERROR, "reloadData -- Unable to get handler to post a runnable!");
		}

	} // reloadData


	protected boolean refreshMenuVisible()
	{
		return true; // override to change this behaviour
	} // refreshMenuVisible


	// ==========================================================
	//
	// Launcher handling -- e.g. for Android camera activity
	//
	// ==========================================================

	/**
	 * Launch native camera app
	 */
	public boolean launchCameraActivity()
	{
		final String runnableTag = TAG + ".launchCameraActivity";
		final String prefix = runnableTag + " -- ";

		boolean launchSuccess = false;

		try
		{
			PWFragmentActivityBase parent = getParentActivity();
			if (parent != null)
			{
				if (mCameraLauncher != null)
				{
					Intent launchCameraIntent = new Intent(parent, CameraActivity.class);
					mCameraLauncher.launch(launchCameraIntent);
					// True means the launcher accepted the intent. The camera's result arrives
					// later through the launcher's callback.
					launchSuccess = true;

				}
				else CLogger.log(TAG, Log.WARN, prefix + "mCameraLauncher is null");
			}
			else CLogger.log(TAG, Log.WARN, prefix + "parent is null");

		}
		catch (Exception e) { CLogger.logException(TAG, Log.ERROR, prefix + "problem: ", e); }
		finally
		{
			if (!launchSuccess) { CLogger.log(TAG, Log.ERROR, prefix + "failed to launch"); }
		}

		return launchSuccess;
	} // launchCameraActivity


	/**
	 * Launch native chooser activity (file picker dialogue)
	 */
	public boolean launchChooserActivity(@NonNull Intent chooserIntent)
	{
		boolean launchSuccess = false;
		final boolean getImage = MediaPermissions.usePhotoPicker();

		try
		{
			// The photo picker is limited to a single image/jpeg item. A null launcher throws, is
			// caught below, and makes this return false.
			if (getImage)
			{   // if using photo picker
				mPhotoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
												.setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType("image/jpeg"))
												.build());
			}
			else
			{
				mChooserLauncher.launch(chooserIntent);
			}
			// True means the launch call returned, not that the user picked anything.
			launchSuccess = true;
		}
		catch (Exception e)
		{
			CLogger.logException(TAG, Log.ERROR, "launchChooserActivity -- problem: ", e);
		}

		return launchSuccess;

	} // launchChooserActivity


	/**
	 * To indicate the camera should be reset to its base-state
	 */
	protected void resetCamera()
	{
		// zero out / clear the permission handling state
		mFirstCameraPermissionRequest = true;
		// Returns the permission state to its starting values, so the next request counts as the
		// first one again.
		mCameraAllowed = false;
		mPickerAllowed = false;
		mPermissionSnackbar = null;
		mRequestChooserPermsCount = 0;

		// and reset the imageUri (if needed)
		clearImageUri();

	} // resetCamera

	/**
	 * Methods for displaying/handling camera permissions
	 */

	public void requestUploadViaSnackbar()
	{
		final AppCompatActivity parent = getParentActivity();
		if (parent != null)
		{
			final Resources res = parent.getResources();
			if (res != null)
			{
				final String msg = res.getString(R.string.webview_permissions_request_media);
				final String btnLabel = res.getString(R.string.webview_permissions_ok);
				mPermissionSnackbar = AppUtils.makeSnackbar(parent, msg, Snackbar.LENGTH_INDEFINITE, btnLabel, new PermissionSnackbarClickListener());
				// On failure, mPermissionSnackbar is left null and no background is set.
				if (mPermissionSnackbar == null)
				{
					CLogger.log(TAG, Log.ERROR, "requestUploadViaSnackbar -- failed to make snackbar");

					return;
				}
				AppUtils.setSnackbarBackground(mPermissionSnackbar, R.color.snackbar_permissionrequest_background_colour);

			}
		}

	}


	// =======================================
	//   Private snackbar click listener
	// =======================================

	private class PermissionSnackbarClickListener implements View.OnClickListener
	{
		@Override public void onClick(View v)
		{
			dismissPermissionSnackbar();
			requestUploadPermissions(); // request permission and let the system flow from there
		}
	} // PermissionSnackbarClickListener


	// =======================================
	// Private navigation/helper methods
	// =======================================

	protected void setWebChromeClient(final PWGWebChromeClient client) { mWebChromeClient = client; }

	public void setWebClient(final PWGWebViewClient client) { mWebClient = client; }


	protected void reset()
	{
		final String instTag = getInstance();
		CLogger.verbose(TAG, instTag + "reset -- calling init(false)...");

		// reset always calls init with false.
		init(false);

	}// reset


	public void setCurrPage(String url) { mPageURL = url; }

} // PWGWebViewFragment
