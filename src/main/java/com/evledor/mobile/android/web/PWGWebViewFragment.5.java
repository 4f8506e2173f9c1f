package com.evledor.mobile.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.android.material.snackbar.Snackbar;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.ThreadUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.util.AppHelper;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;

import org.json.JSONArray;

@Keep
public abstract class PWGWebViewFragment extends PWFragmentBase implements View.OnKeyListener,
        BaseDialogFragment.ResultListener {
	private static final String TAG;
	
	/*** static values ***/	
	// guards access to the WebView
	private static final Object sWebviewLock;
	
	private volatile boolean mWebviewDestroyed;
	
	// timers set to automatically enable refresh or the webview
	// need to protect instances, but allow different threads to read them in isolation
	private static volatile AutoEnableWebviewTask mAutoEnableWebviewRunnable;
	private static volatile AutoEnableRefreshTask mAutoEnableRefreshRunnable;
	
	// need to protect the timer objects (above)
	private static final Object mAutoEnableLock;
	private static final Object mAutoRefreshLock;
	
	private static String mURLRequested;

    // javascript wrapped around the bridge unlock call
    private static String mUnlockJSApiPrefix;
    private static String mUnlockJSApiSuffix;

    /*** ids ***/

    private volatile ViewGroup mWebArea;
    // progress bars to indicate background process/network activity
    private volatile AnimateHorizontalProgressBar mWebViewProgress;

    // error dialog
    private volatile BaseDialogFragment mErrorDialog;

    /*** webview client and messaging ***/
    private volatile PWGWebChromeClient mWebChromeClient;
    private volatile PWGWebViewClient mWebClient;


    /*** webview state and flow ***/

    private volatile boolean mCleanupInProgress;
    private volatile boolean mCleanupComplete;

    private volatile boolean mTotalComplete;

    private volatile PWGWebView mGWebView;

    private volatile boolean mWebViewInited;
    private volatile boolean mWebViewResumed;

    private volatile int  mCacheMode = -1000;

    private volatile boolean mShowBridgeLogs;

    private volatile boolean mCameraAllowed = false;
    private static final Object PROGRESS_LOCK;
    private volatile Snackbar mPermissionSnackbar;
    /**
     * The snackbar is dismissed before the permission dialog is requested, so the two are not
     * shown together.
     */
    private class PermissionSnackbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismissPermissionSnackbar();
            invokeRequestUploadPermissionDialog(PWGWebViewFragment.this);
        }
    }

    // visibility state of the circular spinner
    public enum CircularSpinnerState {
        UNSET,
        TRUE,
        FALSE
    }

    /**
     * Text zoom 100 keeps page text at 100% of its normal size. Built-in zoom stays on for pinch
     * gestures while the on-screen zoom buttons are hidden.
     */
    private void setupZoom(@NonNull WebSettings settings) {
        CLogger.debug(TAG, "setupZoom -- starting...");
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        CLogger.debug(TAG, "setupZoom -- done");
    }

    /**
     * These static accessors expose fragment state to other classes in this package.
     */
    public static void accessPickerResult(PWGWebViewFragment fragment, String key, Uri uri) {
        fragment.onPickerResult(key, uri);
    }

    static int accessCacheMode(PWGWebViewFragment fragment) {
        return fragment.mCacheMode;
    }

    static PWGWebView accessWebView(PWGWebViewFragment fragment) {
        return fragment.mGWebView;
    }

    static boolean accessShowBridgeLogs(PWGWebViewFragment fragment) {
        return fragment.mShowBridgeLogs;
    }

    static ViewGroup accessWebArea(PWGWebViewFragment fragment) {
        return fragment.mWebArea;
    }

    static boolean accessWebViewInited(PWGWebViewFragment fragment) {
        return fragment.mWebViewInited;
    }

    static boolean accessWebViewResumed(PWGWebViewFragment fragment) {
        return fragment.mWebViewResumed;
    }

    /**
     * Calling this again replaces the existing client; the duplicate is only logged.
     */
    protected void createWebClient() {
        if (mWebClient != null) {
            CLogger.log(TAG, Log.ERROR, "createWebClient -- already allocated; creating another!?");
        }

        PWGWebViewClient webClient = new PWGWebResourceClient(this);
        setWebClient(webClient);
    }

    /**
     * As with createWebClient, a second call replaces the existing chrome client after logging.
     */
    protected void createWebChromeClient() {
        if (mWebChromeClient != null) {
            CLogger.log(TAG, Log.ERROR, "createWebChromeClient -- already allocated; creating another!?");
        }

        PWGWebChromeClient webChromeClient = new PWGWebChromeClient(this);
        setWebChromeClient(webChromeClient);
	}

	/**
	 * Loading is stopped before the cache is cleared. A null webview is thrown as
	 * FragmentStateException and caught in the same block, so this method only logs and never
	 * throws.
	 */
	public void clearCache(boolean trashEverything) {

		CLogger.info(TAG, "clearCache -- trashEverything=" + trashEverything + " << - starting..."); 

		AppHelper.getAppContext();
        synchronized (sWebviewLock) {

            try {
                WebView oWV = getWebView();
                if (oWV == null) {
                    throw new FragmentStateException("webview is null; Failed to clear webview's cache");
                }
                stopBrowser();

                oWV.clearCache(true);
                oWV.clearFormData();
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "clearCache -- " + "problem: ", e);
            }
        }
	    CLogger.info(TAG, "clearCache -- " + "done");
	}

    protected void clearCookies() {
        PWGCookieMgr cookieManager = getCookieManager();
        if (null == cookieManager) {
            return;
        }
        try {
            cookieManager.clearAllCookies();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "clearCookies -- " + "problem clearing cookies", e);
        }
        CLogger.log(TAG, Log.VERBOSE, "clearCookies -- " + "done");
    }

	public void createErrorAlert(@NonNull String sTitle, @NonNull String sMessage) {
        BaseDialogFragment oDiag = (OkDialog) OkDialog.makeOkDialog(sTitle, sMessage);
        oDiag.setTargetCallback(this, Consts.ORC_OK_DIALOG);
        oDiag.showDialog(getSupportFragmentManager(), "error-dialog");
	}

	/**
	 * The English defaults are used whenever resources are missing or a lookup fails. With null
	 * resources, the getString calls throw inside the try, so the defaults stay. If line1 resolves
	 * but line2 fails, line1 keeps the resource text. The default line1 ends in a blank line, so
	 * the message shows as two paragraphs.
	 */
	protected void createFlightModeAlert() {

		Context context = getParentActivity();

		Resources resources = null;
		if (null != context) {
			resources = context.getResources();
		}

		String title    = "Cannot connect to EvleDor. ";
		if (null != resources) {
			try {
				title = resources.getString(R.string.dialog_noconnection_title);
			} catch (Exception e) {
				// keep the default title
			}
		}

		String line1    = "Please ensure 'Flight mode' is off.";
		line1    = line1 + "\n\n";
		String line2    = "There may be a small delay between re-enabling networking and it actually becoming usable.";
		try {
			line1 = resources.getString(R.string.dialog_noconnection_flightmode);
			line2 = resources.getString(R.string.dialog_noconnection_delay);
		} catch (Exception e1) {
			// keep the default text
		}
		String message = line1 + line2;

		try {
			BaseDialogFragment oDiag = (OkDialog) OkDialog.makeOkDialog(title, message);
			if (null != oDiag) {
                oDiag.setTargetCallback(this, Consts.ORC_OK_DIALOG);
                oDiag.showDialog(getSupportFragmentManager(), "airplane-mode");
			}
		} catch (Exception e2) {
			CLogger.logWithPriority(TAG, Log.ERROR, "createFlightModeAlert -- problem showing offline dialog: ", e2);
		}
	}

	protected boolean displayInjectionSummary () {
		return mShowBridgeLogs;
	}

	/**
	 * Subclasses that receive value changes must override this; the base version always throws.
	 */
	protected void actionJavascriptValueChange(String functionName, String message) {
		String all = getClassname() + ".actionJavascriptValueChange(" + functionName + "," + message + ") -- must be overriden in subclass!";
		throw new FragmentSetupException(all);
	}

	/**
	 * The default still unblocks the JS API through the bridge, so the page is not left locked
	 * when no native handler exists.
	 */
	protected void actionJavascriptCallback(@NonNull String callbackSpec, @NonNull JSONArray arguments) {
		// any fragment using this should override it
		String msg = "*** " + getClassname() + ".actionJavascriptCallback(" + callbackSpec + ") -- no native implementation!";
		CLogger.unconditionalInfo(TAG, msg);
		inject_unblockJSApi(msg, RequestSource.BRIDGE);
	}

	/**
	 * Intentionally does not call super, hence the lint suppression. The flags make a second call
	 * return at once, whether the first call is still running or has finished. The webview is torn
	 * down before the error dialog.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	public void cleanupFragment() {

		final String METHOD = "cleanupFragment";

        CLogger.unconditionalInfo("f!!", getInstance() + TAG + "." + METHOD + " - starting ...");

        // prevent double-invocation and proper sequencing
        if ( mCleanupInProgress || mCleanupComplete ) {
            CLogger.unconditionalInfo("f!!", getInstance() + TAG + "." + METHOD + " - already called. Exiting!");
            return;
        }

		mCleanupInProgress = true;

        doCleanupWebview(METHOD);

        cleanupErrorDialog();

		CLogger.info("f!!",  TAG + "." + METHOD + " - done! BUT `super` yet to be called...");		

	}

	/**
	 * Replaces the content with a blank page and always stops the loading spinner, even when the
	 * webview is null.
	 */
	private void showAboutBlank() {
		PWGWebView webView = getWebView();
		if (null != webView) {
            webView.loadUrl("about:blank");
            webView.setVisibility(View.VISIBLE); // just in case...
		} else {
			CLogger.log(TAG, Log.WARN, "showAboutBlank -- webview was null! Ignoring");
		}
		showHideLoadingIndicator(false); // ensure spinner is not spinning...
	}


	private boolean webViewStateStable() {
		return getCurrentState().isStableState();
	}



	/**
	 * onResume/onPause and the visibility change sit in separate try blocks, so a failure in one
	 * still lets the other run. The webview is resumed before it is made visible and paused before
	 * it is hidden.
	 */
	private void showHideWV(@NonNull PWGWebView oWV, boolean show) {
		synchronized (sWebviewLock) {
			if (null != oWV) {
				try {
					if (show) {
						oWV.onResume();
					} else {
						oWV.onPause();
					}
				} catch (Exception e) {
					CLogger.logWithPriority(TAG, Log.ERROR, "showHideWV -- failed to call onPause/onResume", e);
				}
				try {
					if (show) {
						oWV.setVisibility(View.VISIBLE);

						CLogger.log(TAG, Log.WARN, "showHideWV -- *** Webview VISIBLE ***");
					} else {
						oWV.setVisibility(View.GONE);
						CLogger.log(TAG, Log.WARN, "showHideWV -- *** Webview HIDDEN ***");
					}
				} catch (Exception ex) {
					CLogger.logWithPriority(TAG, Log.ERROR, "showHideWV -- failed to change webview visibility: ", ex);
				}
			} else {
				if (!mWebviewDestroyed) {
					CLogger.log(TAG, Log.WARN, "showHideWV -- webview is null, but hasn't been destroyed. Ignoring.");
				}
			}

		}

	}

	private void stopBrowser(PWGWebView oGWV) {

		synchronized (sWebviewLock) {

			try {
				if (null != oGWV) {
					oGWV.stopLoading();
					CLogger.debug("PWF.webview", "stopBrowser -- " + "loading stopped. Done.");
				} else {
					CLogger.log("PWF.webview", Log.WARN, "stopBrowser -- " + "stopBrowser -- webview was null! Is this expected?");
				}
			} catch (Exception e) {
				CLogger.logWithPriority("PWF.webview", Log.ERROR, "stopBrowser -- " + "problem: ", e);
			}

		}

	}

	/**
	 * forWhat is not part of the script. 200 is only the initial builder capacity, and the builder
	 * grows if the prefix and suffix are longer.
	 */
	private String unlockBridge(@NonNull String forWhat) {
		int len = 200;
		StringBuilder oWrk = new StringBuilder(len);
		oWrk.append(mUnlockJSApiPrefix);
		oWrk.append(mUnlockJSApiSuffix);
		return oWrk.toString();
	}

    /**
     * Null arguments are only logged, and processing continues. Only BRIDGE requests produce
     * unlock JavaScript and decrement the lock count; every other source gets an empty string and
     * leaves the count unchanged.
     */
    private String unlockJSApi(@NonNull String forWhat, @NonNull RequestSource source)
    {
		if (null == forWhat || null == source) {
			CLogger.log(TAG, Log.ERROR, "unlockJSApi -- problem with args, one or more are null!");
		}

		if (RequestSource.BRIDGE == source) {
			String js = unlockBridge(forWhat);
			int decr = decrementAndGetLockCount();
			if (loggingJSApiChanges()) {
				CLogger.log("JS.Api", loggingJSAPISeverity(), "unlockJSApi -- UNLOCKING for '" + forWhat + "' ; api count now: " + decr);
			}
			return js;
		}

		CLogger.log(TAG, Log.VERBOSE, "unlockJSApi -- NOT calling done(); forWhat: " + forWhat + " ; source: " + source);
		return "";
	}

    /**
     * Spinner changes must run on the main thread. Off it, the change is posted through the
     * handler. If there is no handler, the spinner is left as is and only the current state is
     * recomputed.
     */
    private void updateCircularSpinner(final int visibility) {
        final String prefix = TAG + ".updateCircularSpinner -- ";
        final boolean onMainThread = ThreadUtils.isMainThread();
        final Handler oHandler;
        if (onMainThread) {
            oHandler = null;
        } else {
            oHandler = getHandler();
        }
        final View spinner = getCircularSpinner();
        if (null == spinner) {
            return;
        }
        if (!onMainThread && null == oHandler) {
            try {
                throw new IllegalStateException(prefix + "handler is null, and NOT on GUI thread!");
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, prefix + "sanity checks FAILED: ", e);
                updateCurrentState();
                return;
            }
        }
        Runnable spinnerUpdate = new Runnable() {

            private static final String RUNNABLE_TAG = "R-showHideCircularSpinner";

            @Override
            public void run() {
                try {
                    boolean visible = (View.VISIBLE == visibility);
                    spinner.setVisibility(visibility);
                    setCircularSpinnerState(PWGWebViewFragment.this, visible ? CircularSpinnerState.TRUE : CircularSpinnerState.FALSE);
                    PWGWebViewFragment.this.updateCurrentState();
                } catch (Exception e) {
                    CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "run -- problem: ", e);
                }
            }
        };
        synchronized (sWebviewLock) {
            if (null != oHandler) {
                oHandler.post(spinnerUpdate);
            } else {
                spinnerUpdate.run();
            }
        }
    }

    /**
     * Progress only moves forward and is shown only while the percent is above zero and the load
     * is not yet marked complete. For example, with the bar at 60, a call with 40 leaves it at 60.
     * A value of 100 or more overrides the caller's show flag with !mTotalComplete, so the
     * completion step runs at most once until mTotalComplete is reset.
     */
    private void updateLoadingProgressView(int iProgressPercent, boolean show) {
		AnimateHorizontalProgressBar progressBar = mWebViewProgress;

		if (null != progressBar) {
			boolean showProgress = ((0 < iProgressPercent) && !mTotalComplete);
			int pctComplete = progressBar.getProgress();
			if (100 <= iProgressPercent) {
				synchronized (PROGRESS_LOCK) {
                    show = !mTotalComplete;
                }
			}
			
			if ( (pctComplete < iProgressPercent) ) {
				progressBar.setProgress(iProgressPercent);
			}

			showHideLoadingProgress(showProgress);

			// Marks the load complete first, so later calls no longer show the bar. If the bar was
			// visible, it is hidden 500 ms later, giving the final value time to be seen.
			if (show) {
				synchronized (PROGRESS_LOCK) {
                    mTotalComplete = true;
                }
				if (showProgress) {
					Handler oHandler = getHandler();
					if (null == oHandler) {
						CLogger.log(TAG, Log.WARN, "updateLoadingProgressView -- handler was null. Exiting...");
						return;
					}
					oHandler.postDelayed(new Runnable() {

						private static final String RUNNABLE_TAG = "RF-hideLoadingProgress";
						
						@Override
						public void run() {
							accessShowHideLoadingProgress(PWGWebViewFragment.this, false);
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * The requested URL is static, so this clears it for every instance.
	 */
	public void clearRequestedUrl() {
		mURLRequested = null;
	}

	/**
	 * INVISIBLE rather than GONE, so the bar keeps its layout space.
	 */
	private void showHideLoadingProgress(final boolean show) {
		View progressBar = mWebViewProgress;
		if (null == progressBar) {
			return;
		}
		progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

    /**
     * The pending task is static, so at most one auto-enable refresh is queued across all
     * instances, and repeat calls are ignored until cancelAutoEnableRefresh clears it. A delay of
     * 5 seconds becomes 5000 ms; zero or a negative delay falls back to 3000 ms. postAtTime takes
     * an uptimeMillis base, which is why SystemClock.uptimeMillis is used rather than wall-clock
     * time.
     */
    public void autoEnableRefresh(int delayInSec) {

        final String tag = TAG + ".autoEnableRefresh -- ";

        if (refreshMenuVisible() || isRemoving()) {
            return;
        }

        Handler oHandler = getHandler();

        if (null != oHandler) {
            synchronized (mAutoRefreshLock) {
                if (mAutoEnableRefreshRunnable == null) {
                    mAutoEnableRefreshRunnable = new AutoEnableRefreshTask(this);
                    long now = SystemClock.uptimeMillis();
                    long delayMs;
                    if (0 < delayInSec) {
                        delayMs = delayInSec * 1000L;
                    } else {
                        delayMs = 3000L;
                    }
                    final long when = now + delayMs;
                    oHandler.postAtTime(mAutoEnableRefreshRunnable, "enablerefresh_tag", when);

                    CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "runnable posted {fires in " + (int) (delayMs / 1000L) + " seconds}");
                } else {
                    CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "runnable already exists. skipping");
                }
            }
        } else {
            CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "handler null. Exiting.");
        }
    }

    public void cancelAutoEnableRefresh() {

        String tag = TAG + ".cancelAutoEnableRefresh -- ";

        if (null == mAutoEnableRefreshRunnable) {
            CLogger.log(logAutoRefreshTag(), Log.ERROR, tag + "no runnable to stop");
            return;
        }

        Handler oHandler = getHandler();
        if (null == oHandler) {
            CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "handler null. Exiting.");
            return;
        }
        synchronized (mAutoRefreshLock) {
            mAutoEnableRefreshRunnable.markDone();
            // The token must match the one used in postAtTime, or the callback stays queued.
            oHandler.removeCallbacks(mAutoEnableRefreshRunnable, "enablerefresh_tag");
            CLogger.log(logAutoRefreshTag(), Log.VERBOSE, tag + "runnable removed");
            mAutoEnableRefreshRunnable = null;
        }
    }

    /**
     * Also static and single-instance. It always fires 61 s (61000 ms) after the first call; later
     * calls neither extend nor restart it.
     */
    public void autoEnableWebview() {

        final String tag = TAG + ".autoEnableWebview -- ";

        if (isRemoving()) {
            return;
        }

        Handler oHandler = getHandler();

        if (null != oHandler) {
            synchronized (mAutoEnableLock) {
                if (mAutoEnableWebviewRunnable == null) {
                    mAutoEnableWebviewRunnable = new AutoEnableWebviewTask(this);
                    long delayInSec = 61;
                    long delayMs = 1000 * delayInSec;
                    final long when = SystemClock.uptimeMillis() + delayMs;
                    oHandler.postAtTime(mAutoEnableWebviewRunnable, "enablewebview_tag", when);

                    CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "runnable posted {fires in " + (int) delayInSec + " seconds}");
                }
            }
        } else {
            CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "handler null. Exiting.");
        }
    }

    public void cancelAutoEnableWebview() {

        String tag = TAG + ".cancelAutoEnableWebview -- ";

        if (null == mAutoEnableWebviewRunnable) {
            CLogger.log(logAutoEnableTag(), Log.ERROR, tag + "no runnable to stop");
            return;
        }

        Handler oHandler = getHandler();
        if (null == oHandler) {
            CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "handler null. Exiting.");
            return;
        }
        synchronized (mAutoEnableLock) {
            mAutoEnableWebviewRunnable.markDone();
            // The token must match "enablewebview_tag" from autoEnableWebview.
            oHandler.removeCallbacks(mAutoEnableWebviewRunnable, "enablewebview_tag");
            CLogger.log(logAutoEnableTag(), Log.VERBOSE, tag + "runnable removed");
            mAutoEnableWebviewRunnable = null;
        }
    }

    public boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    public boolean cameraAllowed() {
        return mCameraAllowed;
    }

    /**
     * Any value other than VISIBLE, including INVISIBLE, hides the webview.
     */
    protected void changeWebViewVisibility(int newVisibility) {
        boolean show = (View.VISIBLE == newVisibility);
        showHideWebview(show);
    }

    public void approveWebviewGPSPermission(){

        PWGWebChromeClient webChromeClient = getWebChromeClient();
        if (null == webChromeClient) {
            return;
        }

        webChromeClient.grantGeolocation();

    }
    public void denyWebviewGPSPermission(){

        PWGWebChromeClient webChromeClient = getWebChromeClient();
        if (null == webChromeClient) {
            return;
        }

        webChromeClient.denyGeolocation();
    }

    /**
     * Clearing the reference makes a repeat call a no-op.
     */
    public void dismissPermissionSnackbar() {
        if (mPermissionSnackbar != null) {
            mPermissionSnackbar.dismiss();
            mPermissionSnackbar = null;
        }
    }

    /**
     * Dismisses only when the dialog is showing and the fragment is attached. The reference is
     * cleared in every case once a dialog existed.
     */
    public void dismissDialogFragment() {
        if (mErrorDialog == null) {
            return;
        }
        if (!ThreadUtils.isMainThread()) {
            CLogger.log(TAG, Log.ERROR, "dismissDialogFragment -- " + "yikes, not on main thread!");
        }

        if (mErrorDialog.isShown()) {
            if(isAdded()) {
                mErrorDialog.dismissDialog();
            }
        }

        mErrorDialog = null;
    }

    protected void displaySnackbar (String message, @NonNull String resortText) {}

}
