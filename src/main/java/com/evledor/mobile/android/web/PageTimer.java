package com.evledor.mobile.android.web;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.BaseDialogFragment;

import java.util.Objects;

/**
 * Tracks page-load timing for a PWGWebViewFragment.
 *
 * After the first timeout a slow-connection message is shown and the timer is restarted;
 * after the second timeout the fragment is told that the page timed out.
 */
public class PageTimer implements WebTimer.Listener {
  private final static String TAG = "{gpt}"; // NON-NLS
  private final static int NO_PROGRESS = -1;
  private final static int COMPLETE = 100;

  /**
   * Example: a warning comes after 60 s, then the timer restarts for 300 - 60 = 240 s, so the
   * error fires 300 s after start.
   */
  private final static int PAGE_WARNING_TIMEOUT_SECS = 60;
  private final static int PAGE_ERROR_TIMEOUT_SECS = 300;

  private WebTimer timer;
  private final Object lock = new Object();

  private boolean timerRunning = false;
  private boolean slowWarningShown = false;
  private boolean dialogShown = false;
  private boolean loadComplete = false;
  private int progress = NO_PROGRESS;
  private String currentUrl = null;
  /**
   * Phase 1 is set whenever the state is reset, so after the first restart every expiry takes the
   * phase 2 path until the timer is next stopped or cleaned up.
   */
  private int phase; // [1 or 2]

  private BaseDialogFragment dialog = null;
  private PWGWebViewFragment webFragment = null;

  // *** PUBLIC METHODS BEGIN ***

  PageTimer(PWGWebViewFragment webFragment){
    // resetState takes the same lock again, which is allowed because Java monitors are reentrant.
    synchronized(lock) {
      if (webFragment == null) {
        throw new IllegalArgumentException("PWGPageTimer <ctor>" + "webfrag cannot be null!");
      }
      this.webFragment = webFragment;
      resetState();
      currentUrl = null;
      phase = 1; // indicate we're starting in phase 1
    }
  } // ctor

  public void cleanup(){
    final String logPrefix = "cleanup -- ";

    synchronized(lock) {
      timerRunning = false;
      resetState();
      dismissDialog();
      // After this, pending posted work that touches webFragment throws and is caught and logged.
      webFragment = null;
      timer = null;
    }
    CLogger.info(TAG, logPrefix + "Done!");
  }

  public String getCurrentUrl(){
    synchronized(lock) {
      return currentUrl;
    }
  }

  public boolean hasCurrentUrl(){
    boolean rc = false;
    synchronized(lock) {
      rc = (currentUrl != null);
    }
    return rc;
  }

  public String startPageTimer(String url){
    return startTimer(url, PAGE_WARNING_TIMEOUT_SECS);
  }

  public String stopTimer(String url){
    final String logPrefix = "stopTimer";
    String url_copy = null;

    synchronized(lock) {
      try {
        if (timerRunning){
          CLogger.debugTagged(TAG, logPrefix + " -- Stopping PageTimer for URL: " + url);

          if (url != null) {
            // Untimed URLs return early, so the running timer and currentUrl are left untouched. A
            // mismatched URL still stops the timer.
            if (url.startsWith("file") || url.startsWith("about:blank") || url.endsWith("#")) {
              return "untimed"; // NON-NLS
            } else if (!url.equals(currentUrl)) {
              final String msg = logPrefix + " -- Page URL doesn't match.\n" +
                                 "Expecting " + currentUrl + " ; got " + url;
              CLogger.log(TAG, Log.WARN, msg);
            }
          }
        }
        // The URL is copied before currentUrl is cleared, so the caller gets the URL that was
        // being timed.
        url_copy = getCurrentUrl();

        resetState();
      } catch (Exception e) {
       CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + " -- problem: ", e);
      }
      currentUrl = null;

      return url_copy;
    } // sync blk
  }

  // records the latest progress; notifies the fragment once the page reports 100%
  public void updateProgress(int newProgress){
    final String logPrefix = "updateProgress -- ";

    // This is not under the lock. Repeats are ignored, and onPageLoaded fires each time progress
    // changes to 100.
    if (progress == newProgress ) {
      CLogger.log(TAG, Log.WARN, logPrefix + "progress updated to SAME value: " + newProgress);
      return;
    }
    progress = newProgress;
    if (COMPLETE == newProgress) {
      if (null != webFragment) {
        webFragment.onPageLoaded();
      }
    }
  }

  // *** WebTimer.Listener METHODS BEGIN ***

  // called when the underlying timer is canceled
  @Override
  public void webTimerCancelled(){
    String instance = "-webfrag-ref-cleared-"; // NON-NLS
    if (null != webFragment) {
      instance = webFragment.getInstance();
    }
    CLogger.log(TAG, Log.DEBUG, "webTimerCancelled -- Finished with timer for: " + instance);
  }

  // WebTimer has fired. Handle UI operations
  @Override
  public void webTimerExpired(){
    boolean uiThread = AppUtils.isOnMainThread();
    Handler handler = getFragmentHandler();
    if (1 == phase) {
      if (uiThread) {
        showSlowConnectionDialog(); // just execute
      } else {
        // Returning here also skips restartTimer, so no phase 2 timer is started.
        if (handler == null) {
          CLogger.log(TAG, Log.WARN, "webTimerExpired -- handler was null. Exiting (Phase 1)");
          return;
        }
        handler.post(new Runnable() {
          @Override
          public void run() { runSlowConnectionDialog(PageTimer.this); }
        });
      }
      // The second window starts immediately on this thread, whether or not the posted message has
      // been shown yet.
      restartTimer();
    } else { // PHASE 2
      if (uiThread) {
        finalTimeout(); // just execute here
      } else {
        if (handler == null) {
          CLogger.log(TAG, Log.WARN, "webTimerExpired -- handler was null. Exiting (Phase 2)");
          return;
        }
        handler.post(new Runnable() {
          @Override
          public void run() { runFinalTimeout(PageTimer.this); }
        });
      }
    }
  }

  // *** PUBLIC METHODS END ***

  // *** NON-PUBLIC (INTERNAL) METHODS BEGIN ***

  // ensures any dialog being displayed is dismissed
  private void dismissDialog(){
    if (dialog != null) {
      if (webFragment != null){
        webFragment.dismissDialogFragment();
      }
    }
    dialog = null;
  }

  /**
   * Runs finalTimeout() for the given instance.
   */
  static void runFinalTimeout(PageTimer instance) {
    instance.finalTimeout();
  }

  /**
   * Local final timeout invocation
   */
  private void finalTimeout(){
    final String logPrefix = "finalTimeout -- ";

    // ensure any dialog is dismissed before calling onPageTimeout
    try {
      // Dismissing first keeps any dialog from lingering over the timeout handling.
      webFragment.dismissDialogFragment();
      webFragment.onPageTimeout();
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem: ", e);
    }
  }

  /**
   * Runs showSlowConnectionDialog() for the given instance.
   */
  static void runSlowConnectionDialog(PageTimer instance) {
    instance.showSlowConnectionDialog();
  }

  // get the fragment's handler
  // returns null if no handler could be gotten
  private Handler getFragmentHandler(){
    Handler handler = null;
    if (webFragment != null) {
      handler = webFragment.getHandler();
    }
    return handler;
  }

  // does the housecleaning for the various flags
  private void resetState(){
    synchronized(lock) {
      slowWarningShown = false;
      dialogShown = false;
      loadComplete = false;
      progress = NO_PROGRESS;
      phase = 1;

      if (timer != null) {
        timer.cancel();
        timer = null;
        // timerRunning is cleared only when a timer existed.
        timerRunning = false;
      }
    }
  }

  // used internal to automatically restart the timer upon it's expiry. Expects to
  // find the last known URL in the currentUrl field.
  private void restartTimer(){
    final String logPrefix = "restartTimer -- ";
    String url = getCurrentUrl();
    if (url == null) {
      final String msg = logPrefix + "unable to restart timer, no url";
      CLogger.log(TAG, Log.ERROR, msg);
      return;
    }

    // The expired timer is dropped without cancel. Clearing timerRunning lets startTimer begin the
    // 240 s window.
    timer = null;
    timerRunning = false;
    phase = 2;
    startTimer(url, PAGE_ERROR_TIMEOUT_SECS-PAGE_WARNING_TIMEOUT_SECS);
  } // restartTimer()

  // shows the slow networkconnection dialog
  private void showSlowConnectionDialog(){
    final String logPrefix = "showSlowConnectionDialog -- ";
    try {
      Context context = webFragment.getParentActivity();
      Objects.requireNonNull(context, "context was null");
      Resources res = context.getResources();

      String title = res.getString(R.string.dialog_slowconnection_title);
      String msg = res.getString(R.string.dialog_slowconnection_body);
      webFragment.showSnackbarMessage(title, msg);
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem with Phase_1 dialog: ", e);
    }
  }

  // does the common handling of the start timer requests, depending on
  // the types of URLs being presented. Returns "untimed" for file: and
  // about:blank urls, otherwise the current url the timer was started for.
  private String startTimer(String url, int seconds){
      final String logPrefix = "startTimer#2 -- ";
      synchronized(lock) {
          try {
              // While a timer runs, a new start does not restart it, but currentUrl is still
              // replaced below.
              if (!timerRunning) {
                  if (url != null) {
                      if (url.startsWith("file") || url.startsWith("about:blank")) {
                          // Untimed URLs leave both the timer state and currentUrl unchanged.
                          return "untimed";
                      }
                  }
                  final String msg = logPrefix + "Starting PageTimer for URL: " + url;
                  CLogger.debugTagged(TAG, msg);
                  timer = new WebTimer().start(seconds, this);
                  timerRunning = true;
              }
          } catch (Exception e) {
              CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem: ", e);
          }
          currentUrl = url;
          return getCurrentUrl();
      }
  }

} // class PageTimer
