package com.evledor.mobile.android.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.task.DescribedTask;
import com.evledor.task.SerialTaskQueue;
import com.evledor.util.PWLoginHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

/**
 * WebViewClient for pages shown in a {@link PWGWebViewFragment}.
**/
public class PWGWebViewClient extends WebViewClient {

  //
  // Resource runnable and data.
  //
  private final static Object RSRC_DATA_LOCK = new Object();
  /**
   * RUNNABLE_LOCK guards creating and stopping the shared counter task. RSRC_DATA_LOCK guards the
   * count and URL list, so the two can be held independently.
   */
  private final static Object RUNNABLE_LOCK  = new Object();
  
  //
  // Resource number and data to track.
  //
  private static int mResourceCount;
  /**
   * Static, so one counter task is shared by every client instance. createResourceCounter posts a
   * new one only while this is null.
   */
  private static volatile ResourceCounter mResourceRunnable;
  private static ArrayList<String> mResourceUrls;
  
  /**
   * Class that simply counts the number of requested resources by fragment.
   */
  private static class ResourceCounter extends DescribedTask {

    private final static String TAG = "ResourceCounter"; // our tag

    /**
     * A stable pass needs an unchanged count and the page at 100%. Done is signalled on the 11th
     * such pass, so with a 150 ms sleep per pass this takes at least about 1650 ms.
     */
    private final int limit = 10; // resource calls must stabilize to this count to signal done!
    /**
     * Weak, so a queued or running task does not keep the client and its fragment alive after the
     * fragment is gone.
     */
    private WeakReference clientRef;
    /**
     * Thread running main(), while it runs; interruptTask() wakes it from its sleep.
     */
    private volatile Thread workerThread;


    //
    // Methods.
    //
    public ResourceCounter(PWGWebViewClient r) {
      super();
      this.clientRef = new WeakReference(r);
    }

    @Override
    protected String getDefaultTag() {
      return TAG;
    }

    /**
     * Interrupts the thread running this task, if it is running.
     */
    public void interruptTask() {
      final Thread t = workerThread;
      if (t != null) {
        t.interrupt();
      }
    }

    @Override
    public void doWork() {
      workerThread = Thread.currentThread();
      int urlCount = -1;          // url count returned
      int prevCount = -1;         // previous count
      int iSameCount = 0;         // same resource count
      boolean done = false;       // true when done looping
      boolean bRunning = true;    // true if still running
      PWGWebViewClient pwc = null;// webviewclient
      PWGWebViewFragment pwgf = null; // fragment


      try {
        // main loop
        while (bRunning && !done && !isDone()) {
          // delay in attempt to let things process...
          try {
            // clearResourceRunnable interrupts this sleep. The isDone check below then ends the
            // loop without a further pass.
            Thread.sleep(150);
          } catch (InterruptedException ie) {
            CLogger.debugWithThrowable(TAG, TAG+".main -- interrupted: ", ie);
          }

          if (isDone()) { // if done...
            done = true;
            continue;
          }

          // lock the data
          synchronized (getResourceLock()) {
            // get our resource list
            if (getResourceUrls() != null) {
              urlCount = getResourceUrls().size();
            } else {
              urlCount = -1;
            }

            // get previous count
            prevCount = getResourceCount();
            // Reading the previous count and storing the new one under the same lock keeps the
            // swap consistent with clearResourceState. A null list is stored as -1.
            setResourceCount(urlCount);
          }

          // get our prev fragment
          if(null != this.clientRef) {
            pwc = (PWGWebViewClient)this.clientRef.get();
          }

          // pwgf is assigned only on a pass where the count changed. If no change has been seen
          // yet, progress stays -1 and the loop ends below.
          if (prevCount == urlCount) { // if same count...

            // get the html progress
            int htmlProgress = -1;
            if (pwgf != null) {
              htmlProgress = pwgf.getHTMLProgress();
            }

            // no progress available; stop counting
            if (-1 ==htmlProgress) {
              // No fragment has been seen yet, or the fragment reports no progress. The loop ends
              // without signalling done.
              done = true;
              continue;
            }

            // if any loading...
            if (htmlProgress < 100) {
              // Still loading. The stable count is neither advanced nor reset, so a partially
              // loaded page only delays the finish.
              continue;
            }

            // indicate getting stable
            if (1 == ++iSameCount) {
              CLogger.log(getDefaultTag(), 3, "awoke; resource updated to: " + urlCount);
            }

            // check for max limit
            if (this.limit < iSameCount) {
              if (pwgf!=null) {
                pwgf.signalLoadingProgressDone();
              }

              CLogger.debugTagged(getDefaultTag(), "signalling we're done loading");
              bRunning = false;
            }
          } else { // url count is different...
            if (pwc != null) {
              // get the fragments to convenience
              pwgf = pwc.getWebViewFragment();

              // update fragment resource count
              if (pwgf != null) {
                pwgf.updateRsrcCount(urlCount);

                // update progress
                pwgf.updateLoadingProgress();
              }
            }

            // Any change in the count restarts the stability count from zero.
            iSameCount = 0;
          }
        } // end loop
      } catch(Exception e) {
        CLogger.logWithPriority(getDefaultTag(), 6, "Problem: ", e);
      } finally {
        // let's clear the reference
        if(null != this.clientRef) {
          // Runs on every exit, including exceptions. Clearing the shared slot lets the next
          // createResourceCounter post a fresh task.
          this.clientRef.clear();
        }
        this.clientRef = null;

        // signal we're done with the current
        setResourceRunnable(null);
        workerThread = null;
      }
    }
  }

  //
  @Keep
  private final String TAG = "{pwvc}";
  private final int MAX_ERRORS = 20;                      // max errors to handle

  // variables
  private volatile PWGWebViewFragment mWebviewFrag;       // our webview fragment
  private volatile String mFinishedUrl;                   // url of last page finished
  private volatile boolean mLoadingFinished;              // true when loading finished
  private volatile int sErrorCount = 0;                   // error count; cleared on init
  private volatile String mPageURL;                       // current page
  private volatile boolean mLoggingOn;                    // true to log more

  //
  // Error codes.
  //
  private static final String ERR_ADDRESS_UNREACHABLE = "net::ERR_ADDRESS_UNREACHABLE";
  /**
   * The error helpers below compare these by exact string equality against the WebResourceError
   * description text.
   */
  private static final String ERR_CONNECTION_ABORTED  = "net::ERR_CONNECTION_ABORTED";
  private static final String ERR_CONNECTION_TIMEOUT  = "net::ERR_CONNECTION_TIMED_OUT";
  private static final String ERR_FAILED              = "net::ERR_FAILED";
  private static final String ERR_INET_DISCONNECTED   = "net::ERR_INTERNET_DISCONNECTED";
  private static final String ERR_INVALID_URL         = "net::ERR_INVALID_URL";
  private static final String ERR_NAME_NOT_RESOLVED   = "net::ERR_NAME_NOT_RESOLVED";
  private static final String ERR_HTTP2_PROTOCOL      = "net::ERR_HTTP2_PROTOCOL_ERROR";
  private static final String ERR_HTTP_404            = "net::ERR_HTTP_RESPONSE_CODE_FAILURE";
  private static final String ERR_TIMED_OUT           = "net::ERR_TIMED_OUT";
  private static final String ERR_UNKNOWN_URL_SCHEME  = "net::ERR_UNKNOWN_URL_SCHEME";
  private static final String SPDY_ERROR              = "net::ERR_SPDY_PROTOCOL_ERROR";
  private static final String NOT_FOUND               = "net::ERR_FILE_NOT_FOUND";
  private static final String CACHE_MISS              = "net::ERR_CACHE_MISS";

  /**
   * Constructor.
   *
   * @param webFrag - {@link PWGWebViewFragment} of client (required); cannot be null
   */
  public PWGWebViewClient(final PWGWebViewFragment webFrag) {
    // A null fragment is accepted only later, through cleanup calling init(null).
    if(null == webFrag) {
      throw new IllegalArgumentException("webFrag cannot be null");
    }

    // init. the object
    init(webFrag);
  }


  /**
   * Obtain the current resource count lock.
   *
   * NOTE: This should always be referenced in a synchronized block.
   *
   * @return Object corresponding to the resource count lock on data.
   */
  static Object getResourceLock() {
    // Callers must synchronize on this same object that the counter and clearResourceState use.
    // Otherwise the count and list can be read mid-update.
    return RSRC_DATA_LOCK;
  }

  /**
   * Get the current resource count.
   *
   * NOTE: This should be synchronized using one of the lock objects!
   *
   * @return the current resource count
   */
  static int getResourceCount() {
    return mResourceCount;
  }

  /**
   * Get the current list of resource URLs.
   *
   * NOTE: This should be synchronized using one of the lock objects!
   *
   * @return ArrayList containing the URLs
   */
  static ArrayList getResourceUrls() {
    return mResourceUrls;
  }

  /**
   * Set the current resource count.
   *
   * NOTE: This should be synchronized using one of the lock objects!
   *
   * @param count - the current resource count
   */
  static void setResourceCount(int count) {
    mResourceCount = count;
  }

  /**
   * Set the current resource runnable.
   *
   * @param r - {@link PWGWebViewClient.ResourceCounter} runnable object
   */
  static void setResourceRunnable(ResourceCounter r) {
    mResourceRunnable = r;
  }

  /**
   * Stops the running resource counter, if any.
   */
  private void clearResourceRunnable() {
    // The task is stopped before it is interrupted. The interrupted sleep then finds isDone()
    // true and exits the loop.
    synchronized(RUNNABLE_LOCK) {
      if(null != mResourceRunnable) {
        mResourceRunnable.markDone();
        mResourceRunnable.interruptTask();
      }
    }
  }

  /**
   * Get the log level. Used with #CLogger.
   *
   * @return log level
   */
  private int getLogLevel() {
    // Fixed level used for all optional web client logging.
    return 2;
  }

  /**
   * True if address not reachable.
   *
   * @param errorText - webview error text
   * @return true if address unreachable
   */
  private boolean isAddressUnreachable(String errorText) {
    if (errorText == null) {
      return false;
    }

    return ERR_ADDRESS_UNREACHABLE.equals(errorText);
  }

  /**
   * @param errorText - webview error text
   *
   * @return true if cache miss
   */
  private boolean isCacheMiss(String errorText) {
    if (errorText == null) {
      return false;
    }

    return CACHE_MISS.equals(errorText);
  }

  /**
   * True if connection aborted.
   *
   * @param errorText - webview error text
   * @return true if connection aborted
   */
  private boolean isConnectionAborted(String errorText) {
    if (errorText == null) {
      return false;
    }

    return ERR_CONNECTION_ABORTED.equals(errorText);
  }


  /**
   * True if name not resolved error.
   *
   * @param errorText - webview error text
   * @return true if name not resolved webview error
   */
  private boolean isNameNotResolved(String errorText) {
    if (errorText == null) {
      return false;
    }

    return ERR_NAME_NOT_RESOLVED.equals(errorText);
  }

  /**
   * True if invalid url.
   *
   * @param errorText - webview error text
   * @return true if url is invalid
   */
  private boolean isInvalidUrl(String errorText) {
    if (errorText == null) {
      return false;
    }

    return ERR_INVALID_URL.equals(errorText);
  }

  /**
   * True if internet disconnected.
   *
   * @param errorText - webview error text
   * @return true if internet disconnected
   */
  private boolean isInternetDisconnected(String errorText) {
    if (errorText == null) {
      return false;
    }

    return ERR_INET_DISCONNECTED.equals(errorText);
  }

  /**
   * Clear state for resource calls.
   */
  private void clearResourceState() {
    synchronized (RSRC_DATA_LOCK) {
      // The list is emptied in place rather than replaced, so any holder of the same list sees it
      // empty.
      mResourceCount = 0;
      if(null != mResourceUrls) {
        mResourceUrls.clear();
      }
    }
  }

  /**
   * Utility method. True if logging on.
   *
   * @return true to log more
   */
  private boolean isLoggingOn() {
    return mLoggingOn;
  }

  /**
   * Stop timer using specified url.
   *
   * @param url - url of page being stopped
   */
  private void stopTimer(String url) {
    try {
      // Timer failures are only logged, so callers continue their page processing regardless.
      PageTimer t = PageTimerManager.getTimer(mWebviewFrag);
      if (t != null) {
        t.stopTimer(url);
      }
    } catch (Exception e) {
      // only log errors -- don't yet notify user
      CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".stopTimer -- problem stopping timer: ", e);
    }
  }

  /**
   * Clears/nulls out data and stops running thread if running.
   */
  public void cleanup() {
    // The counter is stopped before init(null) detaches the fragment.
    clearResourceRunnable();

    // do other necessary clean up steps
    init(null);
  }

  /**
   * Create the resource counter runnable.
   */
  public void createResourceCounter() {
    // start resource-stopping runnable now
    synchronized(RUNNABLE_LOCK) {
      // A second call while a counter is running does nothing.
      if(null == mResourceRunnable) {
        mResourceRunnable = new ResourceCounter(this);
        SerialTaskQueue.post(mResourceRunnable);
      }
    }
  }

  /**
   * Handles an error that indicates no Internet connection.
   *
   * @param webView - WebView object
   * @param errReason - WebViewErrorReason
   */
  protected void errorNoInternet(@NonNull final WebView webView, @NonNull final WebViewErrorReason errReason) {
    // load empty page
    webView.loadUrl("about:blank");

    // if fragment...
    if (mWebviewFrag != null) {
      // call load
      mWebviewFrag.loadAboutBlank();
    }

    //
    // call handle error to report error
    //
    handleError(errReason);
  }

  /**
   *
   * Get the parent {@link PWFragmentActivityBase} object of this WebView, i.e. in which the webview was loaded.
   *
   * @return {@link PWFragmentActivityBase} object of parent.
   *
   */
  public PWFragmentActivityBase getParentActivity() {
    // Returns null after cleanup has detached the fragment.
    final PWFragmentBase webviewFrag = getWebViewFragment();

    if (null == webviewFrag) {
      return null;
    }

    return webviewFrag.getParentActivity();

  }

  /**
   * Get the requested URL.
   *
   * @return String containing requested URL
   */
  protected String getRequestedUrl() {
    // Returns null after cleanup has detached the fragment.
    if (null == mWebviewFrag) return null;

    return mWebviewFrag.getRequestUrl();
  }

  /**
   *
   * @return the {@link PWGWebViewFragment} in which this webview exists.
   *
   */
  protected PWGWebViewFragment getWebViewFragment() {

    return mWebviewFrag;

  }

  /**
   * Handle reported error.
   *
   * @param errReason - WebViewErrorReason
   */
  protected void handleError(@NonNull WebViewErrorReason errReason) {

    // Errors that arrive after cleanup are dropped. A null reason is still mapped to UNKNOWN
    // despite @NonNull.
    if (null == mWebviewFrag) {
      return;
    }

    if (null == errReason) {
      errReason = WebViewErrorReason.UNKNOWN;
    }

    mWebviewFrag.processWebError(errReason);

  }

  /**
   * Initialize.
   *
   * @param webFrag - the {@link PWGWebViewFragment} in which this client is contained
   */
  public void init(final PWGWebViewFragment webFrag) {
    // Null detaches the client. Callbacks check for this and then return early or throw.
    mWebviewFrag = webFrag; // can be null
    sErrorCount = 0;
    mLoadingFinished = false;
    mPageURL = null;
    mFinishedUrl = null;

    // NOTE: We load the setting once at init time to keep the data const., i.e. we don't want data flipping.

    mLoggingOn = SettingsManager.getSettingAsBooleanWithConversion("App_EnableWebClientLogging");

    // clear resource state
    clearResourceState();
  }

  /**
   * Log the time taken to process a request (in milliseconds).
   *
   * @param startTime - start time (in milliseconds)
   * @param methodName - method name to log
   * @param retValue -- return value of function
   */
  protected void logDuration(long startTime, @NonNull String methodName, Object retValue) {
    AppUtils.logElapsedTime(startTime, methodName, retValue);
  }

  /**
   * Notified of a resource load.
   */
  @Override
  public void onLoadResource(WebView view, String url) {
    super.onLoadResource(view, url);

    if (null == url) {
      return;
    }

    getWebViewFragment();
  }

  /**
   * Notified page has loaded.
   *
   * @param view - WebView instance.
   * @param url - String url page
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    // stop timer for page
    stopTimer(url);

    // if no owning frag...
    if(null == mWebviewFrag) {
      // After cleanup only the timer is stopped. The rest of the finish processing is skipped.
      CLogger.log(TAG, Log.ERROR, "onPageFinished -- No owning web fragment. Exiting.");
      return;
    }

    // save page url
    mPageURL = url;

    CLogger.info(TAG, "onPageFinished --  for ["+url+"]... starting" );

    // call super.
    super.onPageFinished(view, url);

    // hide the loading indicator
    mWebviewFrag.showHideLoadingIndicator(false);

    // update cookie store
    mWebviewFrag.updateCookieStore(url);

    // NOTE: if this page (with NO # in the url) has already finished, skip the end of page processing that follows.

    if(-1 == url.indexOf("#")) {
      // Only URLs without '#' are deduplicated. A second finish for "a/b" right after "a/b" is
      // skipped, but "a/b#c" is processed every time.
      if (mFinishedUrl != null && mFinishedUrl.equals(url)) {
        // log if necessary
        if (isLoggingOn()) {
          CLogger.log(TAG, getLogLevel(), "onPageFinished -- stopping AGAIN for this url: " + url + " ; SKIPPING end of page processing");

          // hide the loading indicator
          mWebviewFrag.showHideLoadingIndicator(false);
        }

        return; // done processing
      }

    }

    // save url
    mFinishedUrl = url;

    // log if necessary
    if (isLoggingOn()) {
      CLogger.log(TAG, getLogLevel(), "onPageFinished -- mFinished set to: " + mFinishedUrl);
    }

    // get the title of current page
    String title = mWebviewFrag.getCurrPage();

    // get title of page
    if (!TextUtils.isEmpty(url)) {
      // Any non-empty URL replaces the stored page. The stored value is kept only when the URL is
      // empty.
      title = url;
    }

    // save the title...
    mWebviewFrag.setCurrPage(title);

    // indicate loading complete
    mWebviewFrag.hideActionbarSpinner();

    // off control to all
    mWebviewFrag.onPageFinished(title);

    CLogger.debugTagged(TAG, "onPageFinished --  for ["+url+"]... done" );
  }

  /**
   * Notified page has started loading.
   *
   * @param view - WebView instance.
   * @param url - String url page
   * @param favicon - Bitmap of favicon
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // get fragment
    if (null == mWebviewFrag) {
      // Unlike onPageFinished, a start after cleanup throws rather than returning.
      throw new IllegalStateException("onPageStarted -- FATAL: No owning web fragment");
    }

    // if no url...
    if (null == url) {
      CLogger.log(TAG, Log.ERROR, "onPageStarted -- url was NULL; changed to " + "about:blank");

      // generate empty page
      url = "about:blank";
    }

    // log if necessary
    if (isLoggingOn()) {
      CLogger.log(TAG, getLogLevel(), "onPageStarted -- webview load started for: [" + url + "]");
    }

    // clear finished data
    mLoadingFinished = false;
    // Clearing this lets onPageFinished fully process the same URL again after a new start.
    mFinishedUrl = null;

    // log if necessary
    if (isLoggingOn()) {
      CLogger.log(TAG, getLogLevel(), "onPageStarted -- mFinished set to: " + mFinishedUrl);
    }

    // call super.
    super.onPageStarted(view, url, favicon);

    // tell owner page has started
    boolean timer = false; // true to start timer

    // if we have a URL and it's really a page start...
    if (url != null) {
      // URLs starting with "untimed", and about:blank in any case, are not timed.
      if (url.startsWith("untimed") || // don't time if untimed...
              url.equalsIgnoreCase("about:blank")) { // as well as for the blank page...
        timer = false;
      } else {
        timer = true;
      }
    }

    // call owner
    mWebviewFrag.onPageStarted(url);

    // call super.
    super.onPageStarted(view, url, favicon);

    // start timer
    if (timer) { // if should time

      // If the timer cannot be obtained or started, the method returns here. setCurrPage below is
      // then skipped for this start.
      try {
        PageTimer t = PageTimerManager.getTimer(mWebviewFrag);

        Objects.requireNonNull(t, "'timer' was null");

        // start page timer...
        mPageURL = t.startPageTimer(url);
      } catch (Exception e) {
        // log only here -- don't overwrite error obtaining content with this
        CLogger.logWithPriority(TAG, Log.ERROR, "onPageStarted -- problem starting timer for url: " + url, e);

        // get out here; timer not set; don't do anything...
        return;
      }
    }

    if (url.contains("login")) {
      // no special handling for the login page
    }

    // With no timer started, mPageURL keeps its earlier value: the last finished URL, or null
    // after init. That value is what gets set as the current page.
    if (mPageURL != null && mPageURL.startsWith("untimed")) {
      // do nothing for now
    } else {
      // set the current page being viewed
      mWebviewFrag.setCurrPage(mPageURL);
    }
  }

  /**
   * Notifies about an resource error that occurred.
   */
  @Override
  public void onReceivedError(WebView view, WebResourceRequest webReq, WebResourceError webErrorData) {
    // get descr
    int errCode = 0;
    // These defaults are used if reading the error throws. "-unknown-error-" matches none of the
    // description checks below.
    String description = "";

    try {
      errCode = webErrorData.getErrorCode();
      description = webErrorData.getDescription().toString();
    } catch (Exception te) {
      CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".onReceivedError -- problem getting errorcode/description: ", te);

      description = "-unknown-error-"; // indicate we have one...
    }

    // get failing url
    String failingUrl = webReq.getUrl().toString();
    // The timer is stopped for the WebView's current URL, not the failing resource. The finally
    // block does this on every return path.
    String docStatsUrl = view.getUrl();

    if (docStatsUrl == null) {
      docStatsUrl = "";
    }

    try {
      WebViewErrorReason errReason = WebViewErrorReason.UNKNOWN;

      try {
        // If the code cannot be converted, the reason stays UNKNOWN.
        errReason = WebViewErrorReason.valueOf(errCode);
      } catch (Exception iex) {
        CLogger.warnWithThrowable(TAG, TAG + ".onReceivedError -- problem getting WebViewErrorReason", iex);
      }

      if (isLoggingOn()) { // if logging on...
        CLogger.log(TAG, Log.VERBOSE, TAG + ".onReceivedError -- Webview reported error: " + description);
      }

      // Invalid-URL errors are ignored entirely, before any host check.
      if (isInvalidUrl(description)) {
        return;
      }

      // get the host
      String host = StringUtils.extractHost(failingUrl, true);

      // if no host...
      if (TextUtils.isEmpty(host)) {
        // Errors for URLs with no extractable host are ignored.
        return;
      }

      // host is valid url but not ours...
      if (!host.contains("evledor.com")) {
        // This is a substring match, so any host containing the domain text passes here.
        return; // ignore errors from other hosts
      }

      // ignore any tiles that have errors
      if (failingUrl != null && failingUrl.endsWith(TileFormat.RAW.toString())) {
        // Failed tile loads are ignored so a missing tile does not raise a page error.
        CLogger.log(TAG, Log.INFO, TAG + ".onReceivedError -- failed loading tile: " + failingUrl + " ; Ignoring...");

        return;
      }

      // check for cache miss and unknown error -- for these we let the load continue
      boolean bCacheMiss = WebViewErrorReason.ERROR_UNKNOWN == errReason;

      // Skipped only when the text is a cache miss and the code maps to ERROR_UNKNOWN. A cache
      // miss with any other code falls through.
      if ((isCacheMiss(description) && bCacheMiss)) {
        CLogger.log(TAG, Log.INFO, TAG + ".onReceivedError -- cache miss for: " + failingUrl + " ; Ignoring...");
        return;
      }

      // check for various Internet disconnected errors
      boolean bNoFound = isNameNotResolved(description) || WebViewErrorReason.ERROR_HOST_LOOKUP == errReason;
      // Host lookup is recognised by text or by code. The other three are recognised by
      // description text only.
      boolean bInetDiscon = isInternetDisconnected(description);
      boolean bConnAbort = isConnectionAborted(description);
      boolean bAddrUnreach = isAddressUnreachable(description);

      // any of these is treated as no network
      if (bNoFound || bInetDiscon || bConnAbort || bAddrUnreach) {
        // display message
        errorNoInternet(view, errReason);

        // Any other error that reaches this point is only logged, and the timer is stopped.
        return;
      }


    } catch (Exception fe) {
      // log out the error
      CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".onReceivedError -- problem: ", fe);

    } finally {
      // stop timer on error as well
      stopTimer(docStatsUrl);
    }
  }

  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    // validate
    if(null == view) {
      CLogger.log(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- "+"webview is null. Exiting...");
      return;
    }

    // validate
    if(null == handler) {
      CLogger.log(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- "+"HttpAuthHandler is null/empty. Exiting...");
      return;
    }

    // validate
    if(TextUtils.isEmpty(host)) {
      CLogger.log(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- "+"host is null/empty. Exiting...");
      return;
    }

    // log request
    CLogger.log(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- called with host: '"+host+"' ; realm: '"+realm+"'");

    //
    // Only PW hosts get the credentials.
    //
    if(!(host.equals("evledor.com") || host.endsWith(".evledor.com"))) {
      // Only the exact domain or a dot-prefixed subdomain passes. A host that merely contains the
      // domain text is cancelled here.
      CLogger.log(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- "+"host is not PW. Exiting...");
      // The request is cancelled so the WebView does not wait for an answer.
      handler.cancel();
      return;
    }

    // save the host
    BasicAuthManager.saveBasicAuthHost(host);

    try {
      // Credentials are used only when there are exactly two entries, username then password.
      String bauthCreds[] = BasicAuthManager.getBasicAuthCredentials();
      if(null != bauthCreds && 2 == bauthCreds.length) {
        // Only a successful proceed returns. The cancel path and the exception path both fall
        // through to the login redirect.
        handler.proceed(bauthCreds[0],bauthCreds[1]);
        return;
      } else {
        handler.cancel();
      }
    } catch(Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- "+"problem with HttpAuthHandler: ", e);
    }

    //
    // At this point, we have some failed login, so give up & configure/restart the login screen.
    //
    CLogger.log(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- Could not find BasicAuth username/password for domain: " + host +", with realm = " + realm);

    try {
      //
      // Returns basic auth failed to the screen, passes reason to user, navigates to login screen.
      //
      Activity a = EvleDorApp.getCurrentActivity();
      // No redirect happens from the login screen itself, so a failure there does not restart
      // login in a loop.
      final boolean bLoginActivity = (a instanceof com.evledor.client.account.PWLoginActivity);
      if((null != a) && !bLoginActivity) {
        PWLoginHelper.startLoginWithReason(a, a.getResources().getString(R.string.login_authfailed));
        // The current activity is finished so the user lands on the login screen.
        a.finish();
      }
    } catch(Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- "+"problem starting login screen: ", e);
    }

  }

  @Override
  public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
    // Returning true tells WebView the app has handled the renderer loss, so the app process is
    // not killed. The dead view is destroyed and must not be used afterward.
    super.onRenderProcessGone(view, detail);

    if (view != null) {
      view.destroy();
    }

    return true;
  }

  /**
   * Utility string method - Obtains the url string from the request.
   *
   * @param webRes - the web resource request
   * @return String containing url found in request; null if the request is null or no url present.
   */
  protected String urlFromRequest(final WebResourceRequest webRes) {

    // Returns null for a null request, a null URI, or any exception while reading it.
    if (null == webRes) {
      return null;
    }

    // get the uri
    Uri uri = null;
    String strUrl = null;

    try {
      uri = webRes.getUrl();

      if (null == uri) {
        strUrl = null;
      } else {
        strUrl = uri.toString();
      }

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "urlFromRequest -- problem: ", e);

      strUrl = null;

    }

    return strUrl;
  }

  /**
   * Log magnitude as well as time taken to process a request (in milliseconds).
   *
   * @param startTime - start time (in milliseconds)
   * @param methodName - method name to log
   * @param code - code to log
   * @param retValue -- return value of function
   */
  protected void logDuration(long startTime, @NonNull String methodName, int code, Object retValue) {
    AppUtils.logElapsedTime(startTime, methodName, code, retValue);
  }


}
