package com.evledor.mobile.android.menu;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.actionbar.ActionBarManager;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.locn.AddLocationActivity;
import com.evledor.mobile.android.locn.LocationAwareActivity;
import com.evledor.mobile.android.locn.LocationMenu;
import com.evledor.mobile.android.locn.LocationsActivity;
import com.evledor.mobile.android.pref.gui.UnitMapSettings;
import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.ForecastHelper;
import com.evledor.mobile.android.pref.mgr.ForecastManager;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.ContentActivity;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.mobile.android.xweb.ContentWebFragmentBase;
import com.evledor.task.BackgroundTask;
import com.evledor.task.RefreshType;
import com.evledor.util.AlertCallback;
import com.evledor.util.Alerter;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.BillingConfig;
import com.evledor.util.BillingHelper;
import com.evledor.util.PWLoginHelper;
import com.evledor.util.RevenueCatHelper;
import com.evledor.util.StatusBarHelper;

import io.intercom.android.sdk.UnreadConversationCountListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.login.tasks.SettingsUpdateTask;

/**
 * Primary mobile activity in the app, shows menu items, links to content webview.
 * Also launches the locations activity.
 *
 * Tablets that support horizontal and vertical layouts get a 2-pane experience.
 *
 *     - coordinates intents, and management of primary app activities
 *     - orchestrates content and menu fragments
 *     - handles page loading (webview requests)
 */
@SuppressWarnings({"unused"})
public class MenuActivity extends LocationAwareActivity
    implements MenuFragment.MenuContract, ContentFragment.ContentContract,
        ContentWebFragmentBase.ContentFragmentListener {

  private static boolean initDone2;

  // static TAG name to support logging.
  private static final String TAG = "MenuActivity";

  private static final String CONTENT_FRAG_TAG = "ContentFragTAG";

  private static boolean firstRun;
  private volatile boolean freshLaunch;

  // Three states: null (unknown), TRUE or FALSE. showLauncher is called only when the wanted state
  // differs. The field is static, so the cached state spans instances until a constructor resets
  // it.
  private static Boolean intercomLauncherVisible;

  private static boolean landscapeLayout;

  private volatile ContentFragment contentFragment;
  private volatile MenuFragment menuFragment;

  private static final String MAINMENU_REFRESH_TAG = "mainmenu_tag";
  private static volatile MainMenuRefreshRunnable mainMenuRefresh;

  private static final boolean REQUEST_INITIAL_DATA = true;

  // Flag used to control permission of split pane mode usage.
  protected static boolean splitPanePermitted;

  // The eligibility value is ignored. Any reported change refreshes the menu.
  private final RevenueCatHelper.TrialEligibilityListener revenueCatListener =
      eligible ->
      {
        AppClient.refreshMenu();
      };

  // keep track of currently loaded page -- track so we avoid loading it again...
  private volatile MenuRow displayedRow = null;

  // refreshes the menu when the Intercom un-read count changes
  private final UnreadConversationCountListener intercomListener = new UnreadConversationCountListener() {
    @Override
    public void onCountUpdate(int count) {
      try {
        MenuFragment frag = getMenuFragment();
        if (frag != null) {
          frag.postMenuUpdater();
        }
      } catch (Exception e) {
        CLogger.logWithPriority(TAG, Log.ERROR, "problem in onCountUpdate: ", e);
      }
    }
  };

  private static final String STATE_FIRST_RUN = "com.evledor.mobile.android.menu.STATE_FIRST_RUN";
  private static final String STATE_MENU_SELECTION = "com.evledor.mobile.android.menu.STATE_MENU_SELECTION";
  private static final String STATE_LANDSCAPE_LAYOUT = "com.evledor.mobile.android.menu.STATE_LANDSCAPE_LAYOUT";
  private static final String STATE_SPLITPANE_PERMITTED = "com.evledor.mobile.android.menu.STATE_SPLITPANE_PERMITTED";

  private static final String TAG_CONTENT_FRAGMENT = "contentFragTag";
  private static final String TAG_MENU_FRAGMENT = "menuFragTag";

  private static volatile MenuRow selectedRow;

  private static final Object refreshLock = new Object();
  private static boolean webviewRefreshPending;

  // only used to manage the location ActivityResult...
  private ActivityResultLauncher<Intent> locationsLauncher;
  private static boolean locationsLauncherReturned;

  // only used to manage the addLocation ActivityResult...
  private ActivityResultLauncher<Intent> addLocationLauncher;
  private static boolean addLocationInProgress;

  // only used to manage the content ActivityResult...
  private ActivityResultLauncher<Intent> contentLauncher;
  private static boolean contentLauncherReturned;

  // only used to manage the unit settings launcher ActivityResult...
  private ActivityResultLauncher<Intent> unitSettingsLauncher;

  // upgrade billing ActivityResult launcher
  private ActivityResultLauncher<Intent> billingLauncher2;

  // used in landscape mode to trigger launch of UnifiedMap
  private static boolean unifiedMapPending;

  private static boolean activityResultPending;

  private static final boolean TEST_FCM_UNREGISTER = false;

  public MenuActivity() {
    boolean isFirst = true;

    try {
      // if the user has previously restored a selection, then this isn't a first run
      if (ClientSettingsManager.hasSetting("Internal_RestoredMenuSelection")) {
        boolean first = SettingsManager.getSettingAsBoolean("Internal_RestoredMenuSelection");

        // The stored flag is inverted: true means a selection was restored before, so this is not
        // a first run. A missing setting or an exception leaves isFirst true, and finally applies
        // it either way.
        isFirst = first == false;
      }

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "MenuActivity <ctor> -- problem: ", e);

    } finally {
      setFirstRun(isFirst);
    }

    addLocationInProgress = false;
    initDone2 = false;

    // Null forces the next onPause or onResume to call showLauncher, whatever state the launcher
    // was left in.
    intercomLauncherVisible = null;

    // set menu selection
    MenuStatus menuStatus = MenuStatus.getInstance();

    // The page saved in settings is preferred as the starting selection. A native page is rejected
    // so the menu default is used instead.
    MenuRow row2 = MainMenu.findOrCreateItem(SettingsManager.getCurrentPage());
    if(row2 != null && row2.isNativeUrl()) {
      row2 = null;  //  don't accept a 'native' url... fall back to default
    }

    applyRowSelection(row2 != null ? row2 : menuStatus.getSelectionWithDefault("MenuActivity <ctor>"));
    // Marking the URL loaded keeps the same-row check in onRowClicked from blocking the first tap
    // on this row.
    menuStatus.setUrlLoaded(true);
  }

  private boolean handleDeepLink(Intent intent) {
    boolean deepLinkHandled = false;

    if (intent != null) {

      // handle any deep-link information that may be present in incoming Intent
      long mapId = intent.getLongExtra("com.evledor.mobile.android.menu.EXTRA_DEEPLINK_LOCATION", 0L);
      String pageId = intent.getStringExtra("com.evledor.mobile.android.menu.EXTRA_DEEPLINK_SELECTION");
      String fragment = intent.getStringExtra("com.evledor.mobile.android.menu.EXTRA_DEEPLINK_FRAGMENT");
      String source = intent.getStringExtra("com.evledor.mobile.android.menu.EXTRA_DEEPLINK_SOURCE");

      PWFragmentActivityBase.DeepLinkTarget deepLinkTarget =
          new PWFragmentActivityBase.DeepLinkTarget(mapId, pageId, fragment);
      deepLinkTarget.setSource(source);

      deepLinkHandled = handleDeepLinkRequest(deepLinkTarget);
    }

    return deepLinkHandled;
  }

  /**
   * Kick-off a refresh of the main menu.
   */
  private void scheduleMainMenuRefresh() {
    // refreshLock covers the null check and assignment of mainMenuRefresh here, and the reset in
    // cancelMainMenuRefresh. At most one refresh is queued at a time, and requests made while one
    // is pending are dropped.
    synchronized(refreshLock) {
      // ignore if activity is shutting down
      if(isFinishing() == false) {
        // ignore duplicate requests
        if (mainMenuRefresh == null) {
          Handler handler = getMainHandler();

          if (handler != null) {
            mainMenuRefresh = new MainMenuRefreshRunnable(this);

            long timeout = SystemClock.uptimeMillis() + 100L;  // 0.1 secs

            // post with a token to support removal with 'removeCallbacksAndMessages()'
            handler.postAtTime(mainMenuRefresh, MAINMENU_REFRESH_TAG, timeout);
          }
        }
      }
    }
  }

  private int getLogoViewId() {
    return isNightMode() ? R.id.m_logo_button : R.id.actionbarLogo;
  }

  private static MenuRow getSelectedRow() {
    return selectedRow;
  }

  /**
   * Handle return from Content screen.
   *
   * @param content The content page returned to be used.
   */
  private void handleContentResult(Intent content) {
    String id = null;

    BaseBundle extras = content.getExtras();
    boolean hasExtras = null != extras;

    if(hasExtras == false) {
      CLogger.info(TAG, "handleContentActivityResult -- content activity returned without 'extras'...");
    }

    if(hasExtras) {
      id = extras.getString("com.evledor.mobile.android.menu.EXTRA_ID");
    }

    if(null == id) {
      CLogger.info(TAG, "handleContentActivityResult -- missing 'ID' extra...");
    }

    MenuRow currentRow = MainMenu.findOrCreateItem(id);

    setSelectedRow(currentRow);

    CLogger.log(TAG, Log.WARN, "handleContentActivityResult -- currentUrl: " +
        (currentRow != null && !currentRow.matchesUrl("file:///android_asset/html/choose_from_menu.html") ? currentRow.getUrl() : null));
  }

  /**
   * Handle a new deep-link intent.
   *
   * @param intent The current, new intent to handle.
   * @see #onNewIntent(Intent)
   */
  private void handleNewIntent(Intent intent) {
    DeepLinkTarget deepLinkTarget = parseDeepLink(intent);
    boolean isDeepLink2 = (null != deepLinkTarget);

    if(isDeepLink2) {
      handleDeepLinkRequest(deepLinkTarget);

    } else {
      // Intents that parseDeepLink does not recognise are read through the deep-link extras. A
      // zero location and null page leave everything unchanged.
      handleDeepLink(intent);
    }
  }

  private boolean hasContentFragment() {
    return getContentFragment() != null;
  }

  private boolean hasMenuFragment() {
    return getMenuFragment() != null;
  }

  /**
   * Check if this is an initial 'cold start' activity launch.
   *
   * @return Returns true if initial launch, false otherwise.
   */
  private static boolean isFirstRun() {
    return firstRun;
  }

  /**
   * Check if this instance was created without saved state.
   *
   * @return True if 'fresh' launch, false otherwise.
   */
  private boolean isFreshLaunch() {
    return freshLaunch;
  }

  // Compares the layout inflated in onCreateContent, recorded in landscapeLayout, with what
  // isNightMode reports now. On a mismatch this instance finishes and a new one starts with the
  // saved state, because the split-pane and single-pane layouts are only chosen at creation.
  // Returns true only when a restart was started.
  private boolean handleOrientationChange() {
    if(splitPanePermitted  == false) {
      CLogger.debugTagged(TAG, "MenuActivity.makingLayoutChange -- split pane not allowed, exiting...");
      return false;
    }

    boolean haveLandscapeLayout = isNightMode();
    boolean makingLayoutChange = (landscapeLayout != haveLandscapeLayout);

    if(makingLayoutChange) {
      CLogger.info(TAG, "MenuActivity.makingLayoutChange -- orientation change, restarting to get layout done again.");

      // The spinner is stopped before finish(), which removes the content fragment.
      stopSpinnerForContent(getContentFragment());

      Bundle args = createSaveBundle();

      finish();

      // The save bundle travels as the "bundle" extra. onCreate reads it when the system supplies
      // no saved state.
      Intent intent = new Intent(this, getClass());
      intent.putExtra("bundle", args);

      startActivity(intent);

      return true;
    }

    return false;
  }

  private void sizeLogoHeight() {
    View view = getStatusBarOverlay();
    if(view == null) {
      return;
    }

    // Use statusBarHeight for the logo height
    int statusBarHeight = getStatusBarInset();

    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    // The logo view's height is set to the status bar inset.
    layoutParams.height = statusBarHeight;

    view.setLayoutParams(layoutParams);
  }

  /**
   * Synchronized method -- avoids duplicate calls to update locations menu header icon.
   */
  private synchronized void refreshLocationsState() {
    if(AppClient.hasLocations() == false) {
      requestLocations();
    } else {
      LocationMenu.refreshLocationMenu(true, true);

      MenuFragment frag = getMenuFragment();
      if(frag != null) {
        frag.postMenuUpdater();
      }
    }
  }

  /**
   * Static utility method used by callers to convert a Bundle to a JSONObject
   * containing Updated Settings ...
   * @param data The data bundle
   * @return Returns the converted JSON object, or null.
   */
  public static JSONObject processSettingChanges(final Bundle data) {
    JSONObject payload = null;

    // data must not be null. A missing change list gives a null payload.
    String changeList = data.getString("com.evledor.pref.change.list");

    if (changeList != null) {
      CLogger.debugTagged(TAG, "processSettingChanges -- these settings were 'dirty': " + changeList);

      // unpack this string list and prepare these as an array of settings ...
      int len = changeList.length();
      // Expects the list's toString form. For example, "[a, b]" (length 6) becomes "a, b", and the
      // split on ",[ ]?" gives ["a", "b"]. "[]" or shorter gives null.
      if (len > 2) {
        String fixed = changeList.substring(1, len - 1);

        ArrayList<String> list = new ArrayList<>(Arrays.asList(fixed.split(",[ ]?")));

        payload = SettingsManager.makeJSONObjectFromCurrentSettings(JSONUtils.toJSONArray(list));

        try {
          // The payload shape is {"UpdatedSettings": {...}}. The unit settings callback reads the
          // setting names back from that key.
          payload = new JSONObject().put("UpdatedSettings", payload);
        } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, "Failed to determine changed settings", e);
          payload = null;
        }
      }
    }

    return payload;
  }

  /**
   * Identifies the content fragment and removes it (if it exists).
   * 
   * The removal is only committed if the instance state has not been saved.
   */
  private void removeContentFragment() {
    boolean failed = true;
    boolean exists = false;
    String result = "content fragment removed";

    try {
      FragmentManager fragMgr = getSupportFragmentManager();
      ContentFragment contentFrag = fragMgr != null ? (ContentFragment) fragMgr.findFragmentByTag(TAG_CONTENT_FRAGMENT) : null;

      exists = contentFrag != null;

      // FragmentManager.commit throws IllegalStateException after state is saved, so removal is
      // skipped then. The field is still cleared in finally.
      if(exists && fragMgr.isStateSaved() == false) {
        fragMgr.beginTransaction().remove(contentFrag).commit();

        CLogger.log(TAG, Log.WARN, contentFrag.getInstance() + " Content Fragment removed (transaction)");

        failed = false;
      }

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "removeContentFragment -- " + "problem", e);

    } finally {
      // Always cleared, so getContentFragment returns null afterwards even if the fragment stays
      // attached.
      setContentFragment(null);

      if(failed) {
        result += " << FAILED";
      } else if(!exists) {
        result = "content fragment did NOT exist";
      }

      CLogger.log(TAG, Log.WARN, "removeContentFragment -- " + result);
    }
  }

  private void removeFragments() {
    if (hasContentFragment()) {
      removeContentFragment();
    }

    if (hasMenuFragment()) {
      removeMenuFragment();
    }
  }

  /**
   * Remove the Intercom listener used to trigger updates to the menu on un-read counts.
   */
  private void removeIntercomListener() {
    try {
      PWIntercomHelper.removeIntercomListener();

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "removeIntercomListener -- problem removing listener: ", e);
    }
  }

  private void removeMenuFragment() {
    try {
      if (getMenuFragment() != null) {
        FragmentManager fragMgr = getSupportFragmentManager();
        MenuFragment menuFragment = fragMgr != null ? (MenuFragment) fragMgr.findFragmentByTag(TAG_MENU_FRAGMENT) : null;

        // The removal is skipped once state is saved, as above. The field is cleared after the try
        // block in every case.
        if (menuFragment != null && fragMgr.isStateSaved() == false) {
          fragMgr.beginTransaction().remove(menuFragment).commit();

          CLogger.debugTagged(TAG, "removeMenuFragment -- " + "fragment removed");
        }
      }

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "removeMenuFragment -- " + "problem", e);
    }

    setMenuFragment(null);
    CLogger.info(TAG, "removeMenuFragment -- " + "done");
  }

  private void resetMenuStatus() {
    MenuStatus menuStatus = MenuStatus.getInstance();
    if(menuStatus != null) {
      CLogger.info(TAG, "resetMenuStatus -- resetting MenuStatus");

      menuStatus.resetSelection();
    }
  }

  /**
   * Clear spinner being displayed immediately.
   *
   * @param frag The webview fragment to clear spinner from.
   */
  public static void stopSpinnerForContent(ContentFragment frag) {
     boolean showing = ForecastManager.isSpinnerActive();
     if(frag != null && showing) {
       frag.stopSpinner();
     }
  }

  /**
   * Restore the remembered menu selection, or show the default content if there is none.
   *
   * @param saved The incoming Bundle from onCreate() or onRestoreInstanceState()...
   * @see #onCreate(Bundle)
   */
  private void restoreMenuSelection(Bundle saved) {
    MenuStatus menuStatus = MenuStatus.getInstance();
    MenuRow selection;

    if(menuStatus.hasSelection()) {
      selection = menuStatus.getSelection();
    } else {
      selection = menuStatus.getSelectionWithDefault("restoreMenuSelection");
    }

    // A null selection, even after defaulting, falls back to isLoadingSuppressed (the default content).
    if(selection != null) {
      setSelectedRow(selection); // save as most-recently selected row

      applyRowSelection(selection);

    } else {
      isLoadingSuppressed();
    }
  }

  private void setContentFragment(ContentFragment contentFragment) {
    this.contentFragment = contentFragment;
  }

  private static void setFirstRun(boolean firstRun) {
    MenuActivity.firstRun = firstRun;
  }

  private void setFreshLaunch(boolean freshLaunch) {
    this.freshLaunch = freshLaunch;
  }

  private void setMenuFragment(MenuFragment menuFragment) {
    this.menuFragment = menuFragment;
  }

  private static void setSelectedRow(MenuRow selection) {
    selectedRow = selection;
  }

  /**
   * Remember the given row in {@link MenuStatus}, unless a selection is already held.
   *
   * @param row The row to remember.
   * @return Returns true if a selection was already held, false otherwise.
   */
  private boolean updateMenuStatus(MenuRow row) {
    MenuStatus menuStatus = MenuStatus.getInstance();

    // In light mode nothing is remembered and false is returned, so the same-row check in
    // onRowClicked never applies there.
    if(isLightMode() == true) {
      menuStatus.rememberSelection(null);
      return false;
    }

    if(menuStatus.hasSelection()) {
      return true;
    }

    menuStatus.rememberSelection(row);

    return false;
  }

  /**
   * Start the Add Location activity and handle results in the AddLocationsLauncher result.
   */
  private void openAddLocation() {
    // Prevents a second Add Location screen from opening while one is in flight. The
    // addLocationLauncher callback clears this flag.
    if(addLocationInProgress) {
      return;
    }

    Intent intent = new Intent(this, AddLocationActivity.class);

    String title = PagesJson.getLabelForPageWithId("FindLocation");

    // map 'FindLocation' to proper URL:
    String url = UrlMapHelper.remapUrl("FindLocation");

    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", url);
    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", title);

    addLocationLauncher.launch(intent);

    addLocationInProgress = true;
  }

  /**
   * Launches ContentActivity for the given menu row (handset mode).
   */
  private void openContentActivity(MenuRow row) {

    Intent intent = new Intent(this, ContentActivity.class);

    String id = row.getId();

    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", row.getUrl());
    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_ID", id);
    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", row.getDisplayLabel());
    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME", row.getMapping());

    // add deep url, if tapping on 'deep' row
    String deepUrl = row.buildUrl();
    // The deep URL extra is added only when buildUrl returns text.
    if(!TextUtils.isEmpty(deepUrl)) {
      intent.putExtra("com.evledor.mobile.android.menu.EXTRA_DEEPURL", deepUrl);
    }

    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_SHOWUPDATETIMES", PagesJson.showUpdateTimesForPageWithId(id));

    contentLauncher.launch(intent);
  }

  private void openDevSettings() {
    SettingsManager.setSplitPaneMode(false);
    setSelectedRow(null);
  }

  /**
   * Start default Locations activity and handle results in LocationsLauncher result.
   */
  private void openLocations() {
    Intent intent = new Intent(getApplicationContext(), LocationsActivity.class);

    locationsLauncher.launch(intent);
  }

  private void openLogin() {
    startActivity(new Intent(this, PWLoginActivity.class));
  }

  /**
   * Start Activity that handles unit settings.
   */
  private void openUnitSettings() {
    Intent intent = new Intent(this, UnitMapSettings.class);

    unitSettingsLauncher.launch(intent);
  }

  /**
   * Stop the spinner if it is showing and no refresh is in progress.
   *
   * @param frag The ContentFragment currently being used.
   */
  public static void stopSpinnerWhenIdle(ContentFragment frag) {

    boolean showing = ForecastManager.isSpinnerActive();
    boolean busy = ForecastManager.isRefreshInProgress();

    if(frag != null && !busy && showing ) {
      CLogger.log(TAG, Log.DEBUG, "(static) Stopping spinner");

      frag.stopSpinner();
    }
  }

  /**
   * Tints the logo in the menu top left to be white
   */
  private void tintLogo() {
    try {
      ImageView logoView = (ImageView) findViewById(getLogoViewId());

      if(logoView != null) {
        // 0xFFFFFFFF is opaque white. SRC_IN keeps the logo's alpha and replaces its colours.
        logoView.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
      }
    } catch(Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "tweakLogo -- problem: ", e);
    }
  }

  /**
   * Update the ContentFragment page being displayed.
   *
   * @param row The row to update for.
   * @param showUpdateTimes Flag indicating if update times should be shown for row.
   */
  private void updateContentPage(MenuRow row, boolean showUpdateTimes) {
    final ContentFragment contentFrag = getContentFragment();

    boolean canNotify = (null != contentFrag);

    if(canNotify == false) {
      return;
    }

    // Runs inline under direct dispatch or when no main handler is available. Otherwise it is
    // posted to the main thread. The fragment is captured now, not when the runnable runs.
    Handler handler = AppUtils.isOnMainThread() ? null : getMainHandler();

    Runnable notifier = () -> {
      try {
        // use the deep linking URL if there is one
        String deeplinkUrl = row.buildUrl();
        String url = TextUtils.isEmpty(deeplinkUrl) ? row.getUrl() : deeplinkUrl;
        String displayLabel = row.getDisplayLabel();
        String mappingName = row.getMapping();
        row.getId();

        contentFrag.setupPage(displayLabel, mappingName, showUpdateTimes);

        contentFrag.loadUrl(url);

      } catch (Exception e) {
        CLogger.logWithPriority(TAG, Log.ERROR, "updateContent#1 -- page loading failed: ", e);
      }
    };

    if (handler != null) {
      CLogger.log(TAG, Log.ERROR, "updateContent#1 -- Not an error; posting runnable");

      handler.post(notifier);
    } else {
      notifier.run();
    }
  }

  /**
   * Common handling of ActivityResults returning to this activity.
   *
   * @param resultName the name of the relevant result launcher, used as a log prefix.
   */
  private void handleActivityResult(String resultName) {
    final String logPrefix = resultName + "[activityResultCommon] -- ";

    try {
      MenuStatus menuStatus = MenuStatus.getInstance();

      if (isLightMode()) {
        resetMenuStatus();
        return;
      }

      MenuRow selection = menuStatus.getSelection();

      // A web selection only needs its loaded flag restored. A native selection means a native
      // screen just returned, so the page from before that click is opened again.
      if (null != selection) {
        if (!selection.isNativeUrl()) {
          menuStatus.setUrlLoaded(true);

        } else {
          // if we have a native url -- then we need to take selection from 'selectedRow'
          MenuRow row = getSelectedRow();

          if (row != null) {
            row.isNativeUrl();
          }

          if (row != null) {
            onRowClicked(row);
          }
        }
      }

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, logPrefix + "problem: ", e);
    }

    // NOTE: This 'pending' is cleared in onPostResume ...
    activityResultPending = true;

    // Both flags are cleared after every result. onRowClicked sets them again before launching
    // another screen.
    setPushNotifyFlag(false);
    setLocnPermsFlag(false);
  }

  /**
   * Update main menu item with the summary info.
   */
  private void updateMainMenuTitle() {
    ActionBarManager abm = ActionBarManager.getInstance();
    if (abm == null) {
      CLogger.log(TAG, Log.ERROR, "updateMainMenu -- ActionBarManager was null!");

      return;
    }

    // An empty summary leaves the previous next-update text in place.
    String subTitle = abm.getSummary();
    if(TextUtils.isEmpty(subTitle) == false) {
      MainMenu.setNextUpdateText(subTitle);
    }
  }

  /**
   * Utility method used to update state associated with incoming selection.
   *
   * @param row The row selected.
   */
  private void applyRowSelection(MenuRow row) {
    MenuStatus.getInstance().rememberSelection(row);
    setSelectedRow(row);
  }

  /**
   * Install the Intercom listener used to trigger updates to the menu on un-read counts.
   */
  private void addIntercomListener() {
    try {
      PWIntercomHelper.addIntercomListener(intercomListener);

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "addIntercomListener -- problem adding listener: ", e);
    }
  }

  /**
   * Update webview fragment page refresh notice.
   *
   * @param frag The webview fragment to update.
   * @param info Information to send to update webview content.
   */
  public static void updateWebviewRefreshPage(ContentFragment frag, String info) {
    if(frag != null) {
      CLogger.debugTagged(TAG, "updateWebviewRefreshPage -- about to inject stuff...");

    } else {
      CLogger.debugTagged(TAG, "updateWebviewRefreshPage -- no webview to inject into");
    }
  }

  /**
   * Add fragment with the menu items.
   *
   * Doesn't add ContentFragment fragment - only the menu options list.
   * @see #setupContentFragmentForOrientation(boolean)
   */
  private void addMenuFragment() {
    MenuFragment menuFrag = null;
    String resultType;

    try {
      FragmentManager fragMgr = getSupportFragmentManager();
      menuFrag = (MenuFragment) fragMgr.findFragmentByTag(TAG_MENU_FRAGMENT);

      // Creates a fragment only when none exists under the tag and the container view is present.
      // An existing fragment is shown instead of being replaced.
      if(menuFrag == null && null != findViewById(R.id.m_menuitems_fragment)) {
        CLogger.debugTagged(TAG, getClassSimpleName() + " -- addMenuFragment: creating new fragment");

        setMenuFragment(new MenuFragment());

        fragMgr.beginTransaction().replace(R.id.m_menuitems_fragment, getMenuFragment(), TAG_MENU_FRAGMENT).commit();

        resultType = "created new menu fragment";

      } else {
        if(menuFrag != null) {
          CLogger.debugTagged(TAG, getClassSimpleName() + " -- addMenuFragment: fragment already existed");

          setMenuFragment(menuFrag);
          fragMgr.beginTransaction().show(menuFrag).commit();
        }

        resultType = "showing existing menu fragment";
      }

      CLogger.info(TAG, "addMenuFragment -- " + resultType);

    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "Yikes unable to add menu fragment", e);

      // Clearing the field on failure makes hasMenuFragment report false.
      setMenuFragment(null);
    }
  }

  /**
   * Send pending DataManager / SettingsManager changes to the webview.
   * 
   * @param frag The web content frag visible right now.
   * @return Message describing which notifications were sent,
   *          or a message indicating that none were required.
   */
  public static String notifyUpdatesForWebview(ContentFragment frag) {
    // Notifications go out only while the fragment shows a mapped URL. The message still records
    // the changes, marked "NOT notified". With no changes at all, "No notifications. " is
    // returned.
    boolean doRefresh = frag != null && frag.isShowingMappedUrl();
    String signal = doRefresh ? "notified. " : "NOT notified. ";
    String updateMsg = "";

    if (DataManager.hasWebviewPending()) {
      if (doRefresh) {
        DataManager.updateDataForWebview(RequestSource.NATIVE);
      }

      updateMsg = "Data Manager changes were " + signal;
    }

    if (SettingsManager.anyUnnotifiedChanges()) {
      if (doRefresh) {
        SettingsManager.notifyServerChangesForWebview(frag);
      }

      updateMsg += "Settings Manager changes were " + signal;
    }

    if (frag != null) {
      frag.testForConnection();
    }

    stopSpinnerWhenIdle(frag);

    return updateMsg.length() == 0 ? "No notifications. " : updateMsg;
  }

  private void addRevenueCatListener() {
    try {
      RevenueCatHelper.addEligibilityListener(revenueCatListener);

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "addRevenueCatListener --" +
          "problem adding listener: ", e);
    }
  }

  /**
   * Update webview fragment content with error details.
   *
   * @param frag The webview fragment to update.
   * @param error Error information to send to update webview content.
   */
  public static void updateWebviewWithError(ContentFragment frag, String error) {
    if(frag != null) {
      CLogger.debugTagged(TAG, "updateWebviewWithError -- about to inject stuff...");
      frag.inject_errorMessage(error,"updateWebviewWithError", RequestSource.NATIVE); // set webview error content
      frag.stopSpinner(); // need to turn off spinner after error

    } else {
      CLogger.debugTagged(TAG, "updateWebviewWithError -- no webview to inject into");
    }
  }

  /**
   * Utility method used to handle any pending deep-link requests, or the first-run selection.
   */
  private void applyPendingIntent() {
    // A pending deep link takes priority over first-run handling.
    DeepLinkTarget deepTarget = getPendingDeepLink();

    if (deepTarget != null) {
      handleDeepLinkRequest(deepTarget);

    } else if (isFirstRun() && isLightMode()) {
      setFirstRun(false); // so we don't land here again..

      MenuRow selection = getSelectedRow();
      if (selection != null) {
        resetMenuStatus();

        onRowClicked(selection);
      }

    } else if(isFirstRun() && isNightMode()) {
      // In split pane mode a first run only clears the flag and does not replay a row.
      setFirstRun(false);
    }
  }

  /**
   * Stop processing refresh for menu items.
   */
  private void cancelMainMenuRefresh() {
    synchronized(refreshLock) {
      // Nulling the field first lets a later request post again. The token removal below drops any
      // runnable still waiting in the queue.
      mainMenuRefresh = null;

      // remove any pending refresh tasks here...
      Handler handler = getMainHandler();
      if(handler != null) {
        handler.removeCallbacksAndMessages(MAINMENU_REFRESH_TAG);
      } else {
        CLogger.log(TAG, Log.VERBOSE, "MenuActivity.cancelMainMenuRefresh -- handler was null. Should it be?");
      }
    }
  }

  /**
   * Resets app 'state'.
   */
  public static void resetAppState() {
    setFirstRun(false);

    ClientDataManager.getInstance2();
    DataManager.clearDirtyKeys();
  }

  /**
   * Hide the action bar in light mode if it is showing.
   */
  private void updateActionBarState() {
    ActionBar ab = getSupportActionBar();
    // The action bar is hidden only in light mode, and only when it is showing.
    boolean isVisible = isLightMode() && ab != null && ab.isShowing();

    if(isVisible) {
      ab.hide();
    }
  }

  @Override
  public void onContentFragmentClosing() {
    refreshActionBar();

    super.onContentFragmentClosing();
  }

  /**
   * Sets the content view: portrait or landscape (split pane) layout.
   */
  @Override
  protected void onCreateContent() {
    landscapeLayout = false;

    setSplitPaneAllowed();

    if(splitPanePermitted) {
      CLogger.debugTagged(TAG, "loadLayout -- split pane allowed");

      // landscapeLayout records which layout was inflated. handleOrientationChange compares
      // against it on resume and on configuration change.
      landscapeLayout = isNightMode();
      if(landscapeLayout) {
        CLogger.debugTagged(TAG, "loadLayout -- about to select landscape layout");
        CLogger.debugTagged(TAG, "loadLayout -- using LANDSCAPE layout: 'main_menu_land'");

        setContentView(R.layout.main_menu_land);

        SettingsManager.setSplitPaneMode(true);

      } else {
        CLogger.debugTagged(TAG, "loadLayout -- using PORTRAIT layout: 'main_menu'");

        setContentView(R.layout.main_menu);
        SettingsManager.setSplitPaneMode(false);
      }

    } else {
      CLogger.debugTagged(TAG, "loadLayout -- landscape NOT allowed");
      CLogger.debugTagged(TAG, "loadLayout -- using PORTRAIT layout: 'main_menu'");

      setContentView(R.layout.main_menu);
      SettingsManager.setSplitPaneMode(false);
    }

    CLogger.debugTagged(TAG, "setContentView called...");
  }

  @Override
  public void onPageEmpty() {
    scheduleMainMenuRefresh();
  }

  /**
   * Load the default selection and reset the menu status.
   *
   * @return Always true.
   */
  @Override
  public boolean isLoadingSuppressed() {
    MenuStatus menuStatus = MenuStatus.getInstance();
    MenuRow row = menuStatus.getSelectionWithDefault("displayedDefaultContent");
    loadPage(row);

    // The selection is reset after loading, so the default page is not remembered as chosen.
    // loadPage ignores a null row.
    menuStatus.resetSelection();

    return true;
  }

  @Override
  protected void onWebViewGPSRequest() {
    PWGWebViewFragment frag = getContentFragment();
    if(null != frag) {
      frag.approveWebviewGPSPermission();
    }
  }

  /**
   * Reloads the currently selected page, unless it is null or native.
   */
  @Override
  public void reloadCurrentPage() {
    MenuStatus menuStatus = MenuStatus.getInstance();
    MenuRow row = menuStatus.getSelectionWithDefault("reloadCurrentlySelectedPage");

    if (row != null && !row.isNativeUrl()) {

      // allow reload of the same row
      if (isNightMode()) {
        // Clearing displayedRow defeats the same-row check in loadPage, so the same page really
        // reloads. This is done only in split pane mode, where loadPage drives the embedded
        // fragment.
        displayedRow = null;
      }

      loadPage(row);

    } else {
      CLogger.log(TAG, Log.ERROR, "reloadCurrentlySelectedPage -- current page is null or a native page. Can't reload");
    }
  }

  @Override
  protected void onWebViewGPSStopped() {
    PWGWebViewFragment frag = getContentFragment();
    if(null != frag) {
      frag.denyWebviewGPSPermission();
    }
  }

  @Override
  protected void configureActionBar(String prefTag) {
    super.configureActionBar(prefTag);

    ActionBarManager abm = ActionBarManager.getInstance();
    if (abm == null) {
      CLogger.log(TAG, Log.ERROR, "MenuActivity.actionbarConfig" + "ActionBarManager was null!");
      return;
    }

    boolean isLandscape = isNightMode();
    abm.setTitleChangeAllowed(isLandscape);
    abm.updateTitleToLocationName("MenuActivity.actionbarConfig");

    boolean isSubTitleAllowed = isSubtitleEnabled();
    // The condition reduces to hiding the summary unless subtitles are allowed and split pane is
    // active.
    if ((isSubTitleAllowed && !isLandscape) || !isSubTitleAllowed) {
      abm.setSummaryVisible(false);
    }

    abm.setBackEnabled(false, "MenuActivity.actionbarConfig");
  }

  /**
   * Redraw the menu options in the menu fragment.
   *
   * @param reason Reason for the request.
   */
  public void redrawMenuOptions(String reason) {

    if (hasMenuFragment()) {
      // Under direct dispatch the redraw runs inline. Otherwise it needs the main handler, and
      // without one no redraw happens.
      boolean directDispatch = AppUtils.isOnMainThread();
      Handler handler = directDispatch ? null : getMainHandler();

      final Runnable redrawRunner = new Runnable() {
        @Override
        public void run() {
          try {
            MenuFragment menuFragment = getMenuFragment();

            if (menuFragment != null) {
              menuFragment.notifyLocationMenuChanged();
            }

          } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "MenuActivity.redrawMenuOptions -- menu update failed: ", e);
          }
        } // run
      };

      if (handler != null) {
        handler.post(redrawRunner);

      } else {
        if (directDispatch) {
          redrawRunner.run();

        } else {
          CLogger.log(TAG, Log.ERROR, "MenuActivity.redrawMenuOptions -- handler was null; did not refresh");
        }
      }

    } else {
      CLogger.log(TAG, Log.ERROR, "MenuActivity.redrawMenuOptions -- 'menuFrag' is null");
    }
  }

  @Override
  public void onPageLoaded() {
    openAddLocation();
  }

  @Override
  public void onPageUnloaded() {
  }

  /**
   * Return activity title for {@link #getSupportActionBar()}.
   *
   * @return Returns the title string.
   */
  @Override
  public String getActivityTitle() {
    String title;

    // Light mode returns a fixed title without touching MenuStatus.
    if(isLightMode()) {
      return "Menu";
    }

    MenuStatus menuStatus = MenuStatus.getInstance();

    // without a selection, remember the selected row or generate a default one
    if(menuStatus.hasSelection() == false) {
      MenuRow row = getSelectedRow();

      if(row != null) {
        menuStatus.rememberSelection(row);

      } else {
        menuStatus.getSelectionWithDefault("actionbarTitle");
      }
    }

    title = super.getActivityTitle();

    return title;
  }

  /**
   * Register the ActivityResult launchers used by this activity.
   */
  @Override
  protected void registerDevOptionsLauncher() {
    super.registerDevOptionsLauncher();

    PWActivityBase.launcherNonNull(locationsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(final ActivityResult result) {
        try {
          handleActivityResult("<LocationsLauncher>.onActivityResult -- ");

          if (result.getResultCode() == RESULT_OK) {
            CLogger.debugTagged(TAG, "<LocationsLauncher>.onActivityResult -- returned 'RESULT_OK'");

            Intent data = result.getData();
            if (data == null) {
              data = new Intent(); // lets getExtras() return null gracefully
            }

            BaseBundle extras = data.getExtras();
            if (extras == null) {
              CLogger.debugTagged(TAG, "<LocationsLauncher>.onActivityResult -- returned without 'extras'... exiting");
              return;
            }

            String locnFlags = extras.getString("com.evledor.locn.change.list");
            if (locnFlags != null) {
              // The flag list is a bracketed string. Two characters or fewer, such as "[]",
              // carries no flags.
              if (locnFlags.length() > 2) {
                CLogger.debugTagged(TAG, "<LocationsLauncher>.onActivityResult -- CHANGED_LOCN_LIST: " + locnFlags);

                // Adding a location with GPS opens the Find Location page and skips all other flag
                // handling.
                if (locnFlags.contains(LocationsActivity.LocationFlag.LOCN_ADD_WITH_GPS.toString())) {
                  MenuRow row = MainMenu.getFindLocationItem();
                  onRowClicked(row);
                  return;
                }

                String cltFlagList = LocationsActivity.LocationFlag.LOCN_DELETED.toString();
                boolean deletes = locnFlags.contains(cltFlagList);
                String selectedFlag = LocationsActivity.LocationFlag.LOCN_SELECTED.toString();
                boolean changes = locnFlags.contains(selectedFlag);

                if (!deletes && !changes) {
                  CLogger.log(TAG, Log.ERROR, "<LocationsLauncher>.onActivityResult -- CHANGED_LOCN_LIST contained unknown '" + "" + "' flag");
                } else {
                  // The log text lists the deleted flag, then ", ", then the selected flag,
                  // dropping whichever is absent.
                  if (!deletes) {
                    cltFlagList = "";
                  }

                  if (changes) {
                    if (cltFlagList.length() > 0) {
                      cltFlagList = cltFlagList + ", ";
                    }
                    cltFlagList = cltFlagList + selectedFlag;

                    // Forecasts are refreshed only when the selected location changed. Deletes
                    // alone do not trigger it.
                    ForecastHelper.updateForecastsForActivity(MenuActivity.this);
                  }

                  CLogger.debugTagged(TAG, "<LocationsLauncher>.onActivityResult -- CHANGED_LOCN_LIST contains '" + cltFlagList + "' flag(s)");

                  notifyUpdatesForWebview(getContentFragment());

                  if (changes) {
                    AppClient.updateUpdates();
                  }

                  refreshActionBar();    // ActionBar text may have changed
                  onPageEmpty();
                }
              } else {
                CLogger.error(TAG, "<LocationsLauncher>.onActivityResult -- locnFlagsStr was empty?");
              }
            }
          }
        } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, "<LocationsLauncher>.onActivityResult -- problem: ", e);
        }

        locationsLauncherReturned = true;
      }} // inner class
    ), "mLocationsLauncher is null");



    PWActivityBase.launcherNonNull(addLocationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(final ActivityResult result) {
        try {
          handleActivityResult("<AddLocationsLauncher>.onActivityResult -- ");

          // update and notify no matter what we return...
          refreshActionBar();    // ActionBar text may have changed
          onPageEmpty();

        } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, "<AddLocationsLauncher>.onActivityResult -- problem: ", e);
        }

        // Cleared after any outcome, including an exception, so openAddLocation can launch again.
        addLocationInProgress = false;

        // landscape mode needs this to be pending...
        unifiedMapPending = true;
      }} // inner class
    ), "mAddLocationsLauncher is null");



    PWActivityBase.launcherNonNull(contentLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
          @Override
          public void onActivityResult(final ActivityResult result) {
            try {
              handleActivityResult("<ContentLauncher>.onActivityResult -- ");

              if (result.getResultCode() == RESULT_OK) {
                CLogger.debugTagged(TAG, "<ContentLauncher>.onActivityResult -- returned 'RESULT_OK'");

                Intent data = result.getData();
                if (data == null) {
                  data = new Intent(); // lets getExtras() return null gracefully
                }

                handleContentResult(data);

                refreshActionBar();    // ActionBar text may have changed
                onPageEmpty();
              }
            } catch (Exception e) {
              CLogger.logWithPriority(TAG, Log.ERROR, "<ContentLauncher>.onActivityResult -- problem: ", e);
            }

            contentLauncherReturned = true;
          }} // inner class impl
      ), "mContentLauncher is null");


    PWActivityBase.launcherNonNull(unitSettingsLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
          @Override
          public void onActivityResult(final ActivityResult result) {
            try {
              handleActivityResult("<UnitSettingsLauncher>.onActivityResult -- ");

              // Cancelled or failed results end here, after the common result handling.
              if (!(result.getResultCode() == RESULT_OK)) {
                return;
              }

              CLogger.debugTagged(TAG, "<UnitSettingsLauncher>.onActivityResult -- returned 'RESULT_OK'");

              Intent data = result.getData();
              if (data == null) {
                data = new Intent(); // lets getExtras() return null gracefully
              }

              final Bundle extras = data.getExtras();
              final boolean hasExtras = null != extras;
              if (hasExtras == false) {
                CLogger.debugTagged(TAG, "<UnitSettingsLauncher>.onActivityResult -- unit preference activity returned without 'extras'...");
                return;
              }

              JSONObject payload = processSettingChanges(extras);


              // An empty or missing payload means nothing changed, so nothing is merged or sent.
              if (null != payload && payload.length() != 0) {
                try {
                  DataManager.addDataFromJSON(payload);
                  DataManager.addToDirtyKeys("UpdatedSettings");

                  EvleDorApp.addTask(new SettingsUpdateTask(), MenuActivity.this);

                  //  notify web server with the modified settings
                  JSONObject updatedSettings = payload.optJSONObject("UpdatedSettings"); // could be null
                  ArrayList<String> changeList = JSONUtils.toStringArrayList(updatedSettings != null ? updatedSettings.names() : null);

                  ClientSettingsManager.getInstance();

                  SettingsManager.notifyChangesForWebview(
                      changeList,
                      "<UnitSettingsLauncher>.onActivityResult -- ",
                      RequestSource.NATIVE, // sent from native side
                      null);

                  // onPostResume picks this up and refreshes the embedded fragment in split pane
                  // mode.
                  webviewRefreshPending = true;

                } catch (Exception e) {
                  CLogger.logWithPriority(TAG, Log.ERROR, "<UnitSettingsLauncher>.onActivityResult -- " +
                      "Failed to send unit settings, or update DataManager/SettingsManager #1", e);

                } catch (VerifyError ve) {
                  CLogger.logWithPriority(TAG, Log.ERROR, "<UnitSettingsLauncher>.onActivityResult -- " +
                      "Failed to send unit settings, or update DataManager/SettingsManager #2", ve);
                }
              }
            } catch (Exception e) {
              CLogger.logWithPriority(TAG, Log.ERROR, "<UnitSettingsLauncher>.onActivityResult -- problem: ", e);
            }
          } // inner class
        } // inner constructor
      ), "mUnitSettingsLauncher is null");



    PWActivityBase.launcherNonNull(billingLauncher2 = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
          @Override
          public void onActivityResult(final ActivityResult result) {
            try {
              handleActivityResult("<BillingLauncher>.onActivityResult -- ");

              if(result.getResultCode() == RESULT_OK) {
                CLogger.debugTagged(TAG, "<BillingLauncher>.onActivityResult -- returned 'RESULT_OK'");

                PWSharedSettings.loadPrefs();
              }

            } catch (Exception e) {
              CLogger.logWithPriority(TAG, Log.ERROR, "<BillingLauncher>.onActivityResult -- problem: ", e);
            }

            // The menu refreshes whatever the billing result, even after an exception above.
            onPageEmpty();
          } // inner class
        } // inner constructor
    ), "mBillingLauncher is null");

  }

  @Override
  protected void onBeforeSetupDone() {
    if(isLightMode()) {
      Window window = this.getWindow();
      WindowCompat.setDecorFitsSystemWindows(window, false);
      // On API 35 (VANILLA_ICE_CREAM) and later the status bar colour is left untouched.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        StatusBarHelper.setStatusBarColor(window, android.R.color.transparent);
      }

      sizeLogoHeight();

    } else {
      applyWindowInsets();
    }
  }

  @Override
  protected void onSetupDone() {
    super.onSetupDone();

    applyPendingIntent();
  }

  /**
   * Construct a bundle for saving restoration content.
   *
   * @return Constructed save bundle.
   */
  protected Bundle createSaveBundle() {
    Bundle args = new Bundle();
    args = updateBundleForSave(args);
    return args;
  }

  /**
   * Set the flag determining if split pane mode is supported.
   */
  protected void setSplitPaneAllowed() {
    splitPanePermitted = false;

    if(AppUtils.isTabletDevice(this)) {
      splitPanePermitted = true;  // allowed, but may be in portrait... others must check isNightMode()...
    }

    CLogger.debugTagged(TAG, "setSplitPaneAllowed -- mSplitPanePermitted = " + splitPanePermitted);
  }

  @Override
  protected boolean isStatusBarEnabled() {
    return false;
  }

  /**
   * Adds the content fragment when in landscape mode.
   *
   * @param isLandscape Flag indicating if device is in landscape mode.
   * @see #addContentFragment()
   */
  protected void setupContentFragmentForOrientation(final boolean isLandscape) {

    CLogger.debugTagged(TAG, "setupContentFragmentForOrientation -- landscape? " + isLandscape);

    if(isLandscape) {
      addContentFragment();
    }
  }

  public void showWebview() {
    PWGWebViewFragment contentFrag = getContentFragment();
    if(null == contentFrag) {
      CLogger.log(TAG, Log.WARN, "MenuActivity.showWebview -- WARNING: contentFrag is null! Exiting");
      return;
    }

    contentFrag.showWebview();
  }

  /**
   * Finish the {@link MenuActivity}, cleaning up state.
   */
  @Override
  public void finish() {
    CLogger.debugTagged(TAG, getClassSimpleName() + ".finish -- cleaning up state...");

    ForecastHelper.reset();
    removeFragments();

    // ForecastHelper is reset and both fragments are removed before the activity finishes. The
    // orientation restart relies on this too.
    super.finish();
  }

  /**
   * Process a {@link BackgroundTask} completing; re-dispatches to the main thread.
   *
   * @param task The task that completed.
   */
  @Override
  public void onTaskComplete(final BackgroundTask task) {
    runOnUiThread(new Runnable() {
      private final static String RUNNABLE_TAG = "MA-locn-update";

      @Override
      public void run() {
        String tid = Thread.currentThread().getName();
        // The main thread's name is borrowed for logging and restored in finally, even on
        // exceptions.
        Thread.currentThread().setName(RUNNABLE_TAG);

        try {
          CLogger.debugTagged(RUNNABLE_TAG, "notifyUpdateComplete(" + getClassSimpleName() + ") -- locations may have been updated... try to send to fragment? ");

          ThreadPreconditions.checkOnMainThread();

          String refreshMsg = notifyUpdatesForWebview(getContentFragment());

          MenuFragment menuFrag = getMenuFragment();
          if (menuFrag != null) {
            menuFrag.notifyLocationUpdateComplete();
          }

          CLogger.debugTagged(TAG, "notifyUpdateComplete(" + getClassSimpleName() + ") -- data update completed. " + refreshMsg);

        } catch (Exception e) {
          CLogger.errorWithThrowable(RUNNABLE_TAG, "problem updating locations", e);

        } finally {
          Thread.currentThread().setName(tid);
        }
      }
    });
  }

  @Keep
  @Override
  protected ContentFragment getContentFragment() {
    return contentFragment;
  }

  @Keep
  protected MenuFragment getMenuFragment() {
    return menuFragment;
  }

  /**
   * Load the given row into the content fragment, unless it is already displayed.
   */
  @Override
  public void loadPage(MenuRow row) {

    if (row == null) {
      CLogger.log(TAG, Log.ERROR, "updateContent#2 -- row is null!? Exiting");
      return;
    }

    // Deep rows always reload, because their URL can differ even when the row is equal.
    boolean rowNeedsUpdating = row.isDeep();

    // if user selected currently visible row, and it isn't a deep row, then ignore...
    if(null != displayedRow && rowNeedsUpdating == false && row.equals(displayedRow)) {
      CLogger.log(TAG, Log.VERBOSE, "updateContent#2 -- looks like we're reloading this row:\n\t" + row);

      // Marking the URL loaded here keeps a repeat tap from being held back by the loading check
      // in onRowClicked.
      MenuStatus.getInstance().setUrlLoaded(true);
      return;
    }

    // Recorded before the page is handed to the fragment. The same-row check above compares
    // against this value.
    displayedRow = row;

    boolean showUpdateTimes;

    try {
      showUpdateTimes = PagesJson.showUpdateTimesForPageWithId(row.getId());
    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "updateContent#2 -- problem: ", e);
      showUpdateTimes = false;
    }

    updateContentPage(row, showUpdateTimes);
  }

  /**
   * Return the Upgrade Billing ActivityResult launcher.
   *
   * @return Returns the Upgrade Billing ActivityResult launcher.
   */
  @Override
  public ActivityResultLauncher<Intent> getBillingLauncher2() {
    return billingLauncher2;
  }

  /**
   * @param url The url that was loaded.
   */
  @Override
  public void onContentFragmentComplete(final String url) {
    MenuStatus menuStatus = MenuStatus.getInstance();
    if(menuStatus != null) {
      menuStatus.setUrlLoaded(true);

      CLogger.info(TAG, "onContentFragmentComplete -- url loading complete for: " + url);
    }

    super.onContentFragmentComplete(url);
  }

  /**
   * Report a background task error to the webview.
   *
   * @param task The task that failed.
   * @param error The error message.
   */
  @Override
  public void onTaskError(final BackgroundTask task, final String error) {
    // Cleared before the empty-error check, so the flag resets even when nothing is reported.
    ForecastManager.setRefreshInProgress(false);

    if(null == error || error.length() == 0) {
      CLogger.log(TAG, Log.WARN, "notifyError -- no error string to report. Exiting...");
      return;
    }

    runOnUiThread(new Runnable() {
      private final static String RUNNABLE_TAG = "MA-notify-error";

      @Override
      public void run() {
        String tid = Thread.currentThread().getName();
        Thread.currentThread().setName(RUNNABLE_TAG);

        try {
          CLogger.debugTagged(RUNNABLE_TAG, "notifyError(" + getClassSimpleName() +
              ") -- there was some problem with a data update.");

          ThreadPreconditions.checkOnMainThread();

          updateWebviewWithError(getContentFragment(), error); // send error details to webview fragment

          CLogger.debugTagged(TAG, "notifyError(" + getClassSimpleName() + ") -- done.");

        } catch (Exception e) {
          CLogger.errorWithThrowable(RUNNABLE_TAG, "problem updating locations", e);

        } finally {
          Thread.currentThread().setName(tid);
        }
      }
    });
  }

  /**
   * Adapt current state to {@link Bundle} suitable for saving.
   *
   * @param args The arguments to update (optional)
   * @return Bundle Passed in bundle object with state values updated.
   */
  protected Bundle updateBundleForSave(Bundle args) {
    // A null bundle is returned as null with nothing added.
    if(args != null) {
      CLogger.debugTagged(TAG, "updateBundleForSave -- Adding STATE_FIRST_RUN: " + firstRun);

      args.putBoolean(STATE_FIRST_RUN, firstRun);

      MenuRow selection = getSelectedRow();
      if(selection != null) {
        CLogger.debugTagged(TAG, "updateBundleForSave -- Adding STATE_MENU_SELECTION: " + selectedRow);

        JSONObject json = selection.toJSONObject();
        // The selection is saved only when its JSON is non-empty.
        if(json != null && json.length() > 0) {
          args.putString(STATE_MENU_SELECTION, json.toString());

        } else {
          CLogger.log(TAG, Log.ERROR, "MenuActivity.updateBundleForSave -- selectedRow json was null/empty!");
        }

      } else {
        CLogger.log(TAG, Log.ERROR, "MenuActivity.updateBundleForSave -- selected row was null!");
      }

      CLogger.debugTagged(TAG, "updateBundleForSave -- Adding STATE_LANDSCAPE_LAYOUT: " + landscapeLayout);

      args.putBoolean(STATE_LANDSCAPE_LAYOUT, landscapeLayout);

      CLogger.debugTagged(TAG, "updateBundleForSave -- Adding STATE_SPLITPANE_PERMITTED: " + splitPanePermitted);

      args.putBoolean(STATE_SPLITPANE_PERMITTED, splitPanePermitted);
    }

    return args;
  }

  @Override
  public boolean onBackKey() {
    setFirstRun(false);

    EvleDorApp.signalUserExiting();
    finish();

    return true;
  }

  @Override
  public void onClick(View v) {
    CLogger.info(TAG, "onClick -- unknown button with id: " + v.getId());
  }

  /**
   * @param bundle If the activity is being re-initialized, this bundle contains the state.
   */
  @Override
  public void onCreate(Bundle bundle) {
    setInsetsState(InsetsState.USING);

    try {
      Intent intent = getIntent();
      boolean hasBundleExtra = intent != null && intent.hasExtra("bundle");

      addRevenueCatListener();

      RevenueCatHelper.checkTrialEligibility();

      // a restart after orientation change passes the saved state as an extra
      if (hasBundleExtra && bundle == null) {
        // Used only when the system supplied no saved state. It must be swapped in before
        // super.onCreate so the base class receives the same bundle.
        Bundle extras = intent.getExtras();
        if (extras != null) {
          bundle = extras.getBundle("bundle");
        }
      }

      setFreshLaunch(bundle == null);

      // if we ARE restoring state
      if(!isFreshLaunch()) {
        boolean firstRun = false;

        if(bundle != null) {
          boolean hasFirstRun = bundle.containsKey(STATE_FIRST_RUN);
          // With the true default, a restored bundle that lacks STATE_FIRST_RUN counts as a first
          // run. onRestoreInstanceState reads the same key with a false default.
          firstRun = bundle.getBoolean(STATE_FIRST_RUN, true);
        }

        setFirstRun(firstRun);

        CLogger.info(TAG, "MenuActivity.onCreate -- restored mFirstRun: " + MenuActivity.isFirstRun());

        if (bundle != null) {
          restoreMenuSelection(bundle);
        }
      }

      DeepLinkTarget deepTarget = parseDeepLink(intent);

      if (deepTarget != null) {
        setPendingDeepLink(deepTarget);
      }

    } catch(Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "MenuActivity.onCreate -- problem before onCreate: ", e);
    }

    // The first-run flag, restored selection and pending deep link are all prepared before
    // super.onCreate runs.
    super.onCreate(bundle);

    // Cleared after base setup, so each new instance starts with no refresh marked in progress.
    ForecastManager.setRefreshInProgress(false);
  }

  @Override
  public void onDestroy() {
    // Fragments are removed and any queued menu refresh is cancelled before super.onDestroy runs.
    removeFragments();

    cancelMainMenuRefresh();

    super.onDestroy();
  }

  /**
   * @param intent The current, new intent to handle.
   * @see #handleNewIntent(Intent)
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    CLogger.info(TAG, "New intent with flags " + intent.getFlags());

    handleNewIntent(intent);
  }

  @Override
  public void onPause() {
    super.onPause();

    if(AppClient.getInstance() != null) {
      AppClient.setMenuActivity(null);
    }

    if(null != PWIntercomHelper.getSingleton()) {
      // Skips the call when the launcher is already known to be hidden. A null state counts as
      // different, so the call is made.
      if (!Objects.equals(intercomLauncherVisible, Boolean.FALSE)) {
        PWIntercomHelper.showLauncher("MenuActivity", false);

        intercomLauncherVisible = Boolean.FALSE;
      }
    }

    removeIntercomListener();
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();

    // The three flags are cleared together. Each launcher callback sets its own flag, and
    // handleActivityResult sets activityResultPending.
    if(contentLauncherReturned || locationsLauncherReturned || activityResultPending) {
      activityResultPending = false;
      contentLauncherReturned = false;
      locationsLauncherReturned = false;
    }

    ContentFragment contentFrag = getContentFragment();
    boolean isLandscape = contentFrag != null && isNightMode();

    // Set by the unit settings result. The data refresh happens only when an embedded content
    // fragment exists in split pane mode, but the flag is cleared in every case.
    if (webviewRefreshPending) {
      webviewRefreshPending = false;
      if (isLandscape) {
        contentFrag.refreshData();
      }
    }

    // Set by every add-location result. In split pane mode the UnifiedMap row is opened. Otherwise
    // the request is dropped.
    if (unifiedMapPending) {
      unifiedMapPending = false;

      if (isLandscape) {
        MenuRow row = MainMenu.findItem("UnifiedMap", false);
        if (row != null) {
          onRowClicked(row);
        }
      }
    }

    // after returning from help centre or messenger, roll back the menu status
    PWIntercomHelper helper = PWIntercomHelper.getSingleton();
    if (helper != null && (helper.wasMessengerClosed() || helper.wasHelpCentreClosed())) {
      resetMenuStatus();

      MenuRow row = getSelectedRow();

      // After the messenger or help centre closes, the remembered selection is rebuilt from
      // selectedRow. Help and support rows are excluded so they do not stay selected.
      if(row != null && MainMenu.isHelpOrSupportItem(row) == false) {
        updateMenuStatus(row);
      }
    }
  }

  /**
   * @param saved The previously saved state.
   */
  @Override
  public void onRestoreInstanceState(Bundle saved) {
    super.onRestoreInstanceState(saved);

    if(saved != null) {
      saved.setClassLoader(MenuActivity.class.getClassLoader());

      // Missing keys read as false here.
      firstRun = saved.getBoolean(STATE_FIRST_RUN);
      CLogger.info(TAG, "onRestoreInstanceState -- restored STATE_FIRST_RUN: " + firstRun);

      landscapeLayout = saved.getBoolean(STATE_LANDSCAPE_LAYOUT);
      CLogger.info(TAG, "onRestoreInstanceState -- restored STATE_LANDSCAPE_LAYOUT: " + landscapeLayout);

      splitPanePermitted = saved.getBoolean(STATE_SPLITPANE_PERMITTED);
      CLogger.info(TAG, "onRestoreInstanceState -- restored STATE_SPLITPANE_PERMITTED: " + splitPanePermitted);

      restoreMenuSelection(saved);
    }
  }

  /**
   * Restarts the activity if the orientation changed, otherwise refreshes state on resume.
   */
  @Override
  public void onResume() {
    super.onResume();

    // This instance is finishing after a layout restart, so none of the resume work below runs for
    // it.
    if(handleOrientationChange()) {
      return;
    }

    refreshRecentData();

    if (AppClient.getInstance() != null) {
      // AppClient holds this activity only while it is resumed. onPause sets it back to null.
      AppClient.setMenuActivity(this); // ensure we're the new recipient
      AppClient.resumeTimers();

    } else {
      CLogger.log(TAG, Log.ERROR, "onResume -- " + "AppClient was null!");
    }

    RevenueCatHelper.checkTrialEligibility();

    refreshLocationsState();

    boolean isLoggedIn = PWLoginHelper.isLoginSettingSet();
    PWIntercomHelper interHelper = PWIntercomHelper.getSingleton();

    // check the login state every 12 hours
    long stateTime = SettingsManager.getSettingAsLongWithConversion("Internal_LastLoginCheckTime", -1L);
    // Times are in seconds, and 43200 s is 12 h. With no stored time the default -1 gives 43199,
    // far below now, so the check runs.
    if((stateTime + 43200L) < DateUtils2.unixNowUtc()) {
      PWLoginActivity.startSessionLogin("MenuActivity");
    }

    boolean showHideState = isLightMode();

    if(interHelper != null) {
      if (isLoggedIn) {
        PWIntercomHelper.initUser();
        PWIntercomHelper.requestToken();
      } else {
        // A logged-out user never gets the launcher shown, whatever the mode.
        showHideState = false;
      }

      Boolean newState = showHideState;
      if(!Objects.equals(intercomLauncherVisible, newState)) {
        PWIntercomHelper.showLauncher("MenuActivity", showHideState);

        intercomLauncherVisible = newState;
      }
    }

    updateActionBarState();
    refreshActionBar();

    // Added here and removed in onPause, so unread-count menu updates arrive only while resumed.
    addIntercomListener();

    // close any trial paywall that was waiting:
    if (SettingsManager.getSettingAsBooleanWithConversion("Billing_PopupTrialPaywall")) {
      ClientSettingsManager.setClientSetting("Billing_PopupTrialPaywall", Boolean.FALSE);
      ClientSettingsManager.setClientSetting("App_OpenCount", 0);

      BillingConfig.isOpenTrialAllowed(false);
    }

    DataChangeListeningActivity.updateData();

    requestUserForecastKeys(RefreshType.IMPLICIT);

    CLogger.log(TAG, Log.VERBOSE, "** MenuActivity.onResume -- mFirstRun is: " + firstRun + " **");

    // AppClient.updateUpdates runs only on the first resume of a first run. firstRun is cleared
    // just below.
    if (firstRun) {
      AppClient.getInstance();

      AppClient.updateUpdates();
    }

    firstRun = false;
  }

  /**
   * Wrap call to superclass to catch an IllegalStateException.
   *
   * @param outState The save state bundle.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    if(outState == null) {
      return;
    }

    // This activity's keys are added before super runs. An IllegalStateException from super is
    // logged and swallowed.
    outState = updateBundleForSave(outState);

    try {
      super.onSaveInstanceState(outState);
    } catch (IllegalStateException ise) {
      CLogger.errorWithThrowable(TAG, "onSaveInstanceState -- problem calling super", ise);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus && getContentFragment() != null) {
      CLogger.log(TAG, Log.VERBOSE, "onWindowFocusChanged -- " + "screen is awake");
    }
  }

  public void onLocationsSelected() {
    openLocations();
  }

  @Override
  protected void handleConfigurationChange() {
    CLogger.warn(TAG, "handleConfigurationChange -- " + (handleOrientationChange() ?
        "orientation changed" : "no change") +
        " (hope that's good for you ;)");
  }

  /**
   * Handle user selection by navigating to the desired page or providing the
   * desired functionality (e.g. 'Settings' activity, etc).
   *
   * @param row The Menu item selected.
   */
  @Override
  public void onRowClicked(MenuRow row) {
    if(row == null) {
      CLogger.log(TAG, Log.ERROR, "onMenuSelected -- row cannot be null!");
      return;
    }

    CLogger.debugTagged(TAG, "onMenuSelected -- you click on this: " + row);

    setPushNotifyFlag(false);
    setLocnPermsFlag(false);

    // A row without a URL changes nothing, not even the restored-selection setting.
    if (!row.hasUrl()) {
      CLogger.debugTagged(TAG, "You clicked on a row, but it had no URL. Exiting!");
      return;
    }

    // Recording this makes the next MenuActivity constructor treat the launch as not a first run.
    SettingsManager.addSettingNatively("Internal_RestoredMenuSelection", Boolean.TRUE, "onMenuSelected");

    MenuStatus menuStatus = MenuStatus.getInstance();

    boolean isNativeRow = row.isNativeUrl();
    boolean isDeep = row.isDeep();

    // Deep rows do not call allowIntercom.
    if(!isDeep) {
      PWIntercomHelper.allowIntercom();
    }

    // updateMenuStatus stores the row only when no selection is held. A true result means an
    // earlier selection existed, and the same-row check below relies on that.
    boolean ignore = updateMenuStatus(row);

    MenuRow currentSelection = menuStatus.getSelection();

    // exclude deep url case from check against same row selection
    if (ignore && row.equals(currentSelection) && !isNativeRow && !isDeep) {
      // A repeat tap on the selected row is dropped only while its page is still loading. Once
      // loadPage or onContentFragmentComplete marks the URL loaded, the same tap goes through and
      // loads the row again.
      if(!menuStatus.isLastUrlLoaded()) {
        CLogger.info(TAG, "onMenuSelected -- you selected the same item. Loading hasn't completed yet. Ignoring!");
        return;
      }

      CLogger.info(TAG, "onMenuSelected -- your selected the same item. It loaded. We'll do it again");
    }

    // selectedRow takes the selection that was held before this click. A native row therefore
    // leaves the previously shown page recorded there. handleActivityResult replays that row when
    // the remembered selection is native. Web rows overwrite it again in the last branch below.
    setSelectedRow(currentSelection);
    menuStatus.updateSelection(row);

    String url = row.getUrl();
    String id = row.getId();
    // The FindLocation page opens the Add Location activity instead of a web page.
    boolean isAddLocn = "FindLocation".equals(id);

    if(isNativeRow) {
      if(url.equals("/native-select-location")) {
        openLocations();
        setLocnPermsFlag(true);

      } else if(url.equals("/native-add-location")) {
        openAddLocation();
        setLocnPermsFlag(true);

      } else if(url.equals("/native-dump-locations")) {
        ClientDataManager.getInstance2();
        JSONArray locations = DataManager.getDataAsJSONArray("Locations");
        CLogger.log("CDM.Locns", Log.INFO, "Locns: " + (locations == null ? "-null-locns-" : locations.toString()));

        CLogger.log("CDM.Locns", Log.INFO, "SM Key: App_CurrentLocation -> " + SettingsManager.getCurrentLocationId());

      } else if(url.equals("/native-general-settings")) {
        openUnitSettings();
        setLocnPermsFlag(true);

      } else if(url.equals("/native-/android-billing")) {
        BillingHelper.startBilling(getBillingLauncher2(), null, BillingHelper.BillingMode.NATIVE);
        setLocnPermsFlag(true);

      } else if(url.equals("/native-/android-billing")) {
        BillingHelper.startBilling(getBillingLauncher2(), "basic", BillingHelper.BillingMode.UPGRADE_2);
        setLocnPermsFlag(true);

      } else if(url.equals("/native-/android-trial")) {
        if (BillingConfig.isTrialAllowed(true)) {
          setLocnPermsFlag(true);
        }

      } else if(url.equals("/native-/android-addlocn")) {
        if (BillingConfig.isAddLocnSubscriptionAllowed(true)) {
          setLocnPermsFlag(true);
        }

      } else if(url.equals("/native-/android-onopen")) {
        if (BillingConfig.isOpenTrialAllowed(true)) {
          setLocnPermsFlag(true);
        }

      } else if(url.startsWith("/native-reset-appsflyer-vars")) {
        // Reset the setns that control AppsFlyer:
        Boolean init = Boolean.FALSE;
        SettingsManager.addSettingNatively("Tracking_AppsFlyerDialogPresented", init, "onMenuSelected");
        SettingsManager.addSettingNatively("Tracking_AppsFlyerEnabled", init, "onMenuSelected");

        setSelectedRow(null);

        logoutUser("Resetting AppsFlyer State");

      } else if(url.equals("/native-logout")) {
        boolean offline = SettingsManager.isOffline();
        Resources res = null;

        try {
          res = getResources();
        } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, "onMenuSelected -- problem: ", e);
        }

        String disconnect = "";
        // add offline message at the beginning of a msg
        if(res != null && offline) {
          disconnect = res.getString(R.string.dialog_logout_no_connection);
        }

        // Without resources, an English fallback is used for the message and the title. When
        // offline, the no-connection text comes first.
        String message = disconnect + " " + (res == null ? "Do you really want to logout?" : res.getString(R.string.dialog_logout_body));

        String title = res == null ? "Logout" : res.getString(R.string.dialog_logout_title);

        // confirm logout
        Alerter.show(this, title, message, false, new AlertCallback() {
          @Override
          public void onChosen() {
            setSelectedRow(null);
            logoutUser("");
          }
        });

      } else if(url.equals("/native-clear-data")) {
        DataManager.clearAllData();

      } else if(url.startsWith("/native-dump-data")) {
        DataManager.dumpAllData("Dump requested via menu by " + getClassSimpleName());

      } else if(url.equals("/native-clear-web-cache")) {
        CLogger.debugTagged(TAG, "onMenuSelected -- Trying to clear the web cache (only works if we have a webview loaded)");

        if (getContentFragment() != null) {
          CLogger.debugTagged(TAG, " . Cache should now be cleared");
        } else {
          CLogger.debugTagged(TAG, " . Sorry no webview currently. Boo Hoo!");
        }

      } else if(url.startsWith("/native-toggle-offline")) {

        // Each activation flips the offline override and redraws the menu so its state shows.
        SettingsManager.setOfflineOverride(! SettingsManager.offlineOverriden(),"Toggle-Offline-State", true);

        MenuFragment menuFrag = getMenuFragment();
        if(menuFrag != null) {
          menuFrag.notifyLocationMenuChanged();
        }

      } else if(url.startsWith("/native-dump-setn")) {
        SettingsManager.dumpAllSettings("Dump requested via menu by " + getClassSimpleName());

      } else if(url.startsWith("/native-playstore-pwclient-app")) {
        BillingConfig billingConfig = new BillingConfig();
        billingConfig.refreshState();

        setLocnPermsFlag(true);

      } else if(url.startsWith("/native-reset-google-store")) {
        RevenueCatHelper.invalidateCache();

      } else if(url.startsWith("/native-login")) {
        openLogin();
        setLocnPermsFlag(true);

      } else if(url.equals("/native-HelpCentre")) {
        Runnable runnable = () -> PWIntercomHelper.openIntercomHelpCenter();

        Handler messageHandler = getMainHandler();
        if (messageHandler != null) {
          // setLocnPermsFlag is set only when the runnable was actually queued.
          boolean posted = messageHandler.post(runnable);
          setLocnPermsFlag(posted);
        }

      } else if(url.equals("/native-Support")) {
        Runnable runnable = () -> PWIntercomHelper.openIntercomMessenger();

        Handler messageHandler = getMainHandler();
        if (messageHandler != null) {
          boolean posted = messageHandler.post(runnable);
          setLocnPermsFlag(posted);
        }

      } else if(url.equals("/native-VideoTutorials")) {
        Runnable runnable = () -> PWIntercomHelper.openIntercomVideoTutorials();

        Handler messageHandler = getMainHandler();
        if (messageHandler != null) {
          boolean posted = messageHandler.post(runnable);
          setLocnPermsFlag(posted);
        }

      } else if(url.startsWith("/native-dev-settings")) {
        openDevSettings();
        setLocnPermsFlag(true);

      } else if(url.startsWith("/native-reset-rating")) {
        ClientDataManager.getInstance2().removeData2("RatingInfo");

      } else if(url.startsWith("/native-refresh-menu")) {
        AppClient.refreshMenu();
      }

      menuStatus.setUrlLoaded(false); // native url won't set 'done', so let's disable for next time

    } else if(isAddLocn) {
       openAddLocation();
       setPushNotifyFlag(true);

    } else {
       setSelectedRow(row);
       setPageId(id);

       if (row.isDeep()) {
         setDeepUrl(row.buildUrl());
       }

       showWebview();

       // In split pane mode the page loads into the embedded fragment and the next-update text is
       // refreshed. Otherwise the page opens in ContentActivity.
       if (isNightMode()) {
         if (getContentFragment() == null) {
           CLogger.log(TAG, Log.WARN, "onMenuSelected -- expected to have a content fragment, but none found. Allocating one!");
           addContentFragment();
         }

         loadPage(row);

         updateMainMenuTitle();

       } else {
         setPushNotifyFlag(true);
         openContentActivity(row);
         // In ContentActivity the page loads outside this activity, so it is marked loaded at
         // once.
         menuStatus.setUrlLoaded(true);
       }
     }

     createSaveBundle();
  }

  /**
   * Add the menu fragment, and the content fragment in landscape mode.
   */
  @Override
  protected void addFragments() {
    try {
      CLogger.log(TAG, Log.VERBOSE, "addFragments - staring ...");

      addMenuFragment();
      setupContentFragmentForOrientation(isNightMode());

      tintLogo();

      CLogger.log(TAG, Log.VERBOSE, "addFragments - done.");

    } catch (Exception e) {
      CLogger.logWithPriority(TAG, Log.ERROR, "problem in addFragments", e);
    }
  }

  /**
   * Add Content Fragment (posted with a short delay).
   */
  protected void addContentFragment() {
    // This guard checks only the field. The runnable also looks up the fragment manager by tag
    // before creating a fragment.
    if (getContentFragment() != null) { return; }

    Runnable notifier = new Runnable() {
      private final static String RUNNABLE_TAG = "MA-addContentFrag";

      @Override
      public void run() {
        boolean added = false;
        boolean shown = false;

        try {
          CLogger.info(RUNNABLE_TAG, "addContentFragment -- starting...");

          ThreadPreconditions.checkOnMainThread();

          if (!isNightMode()) {
            CLogger.info(RUNNABLE_TAG, "addContentFragment -- adding contentFragment in portrait mode!?");
          }

          FragmentManager fragMgr = getSupportFragmentManager();
          FragmentTransaction ft = fragMgr.beginTransaction();

          ContentFragment existingFragment = (ContentFragment) fragMgr.findFragmentByTag(TAG_CONTENT_FRAGMENT);

          // A new fragment is created only when none is registered under the tag and the inflated
          // layout has the content container. If neither applies, nothing is committed and the
          // finally block logs the failure.
          final boolean createFragment = (existingFragment == null &&
              findViewById(R.id.m_menuitem_content) != null);

          if (createFragment) {
            CLogger.info(TAG, "addContentFragment -- creating new fragment");

            added = true;
            setContentFragment(new ContentFragment());

            ft.replace(R.id.m_menuitem_content, getContentFragment(), TAG_CONTENT_FRAGMENT);
            ft.commit();

          } else if (existingFragment != null) {
            CLogger.info(RUNNABLE_TAG, "addContentFragment -- fragment already existed");

            shown = true;
            setContentFragment(existingFragment);
            ft.show(existingFragment);
            ft.commit();
          }

          CLogger.info(RUNNABLE_TAG, "addContentFragment -- done; " + (shown ? "showing existing content fragment" :
              added ? "created new content fragment" : "unknown fragment state"));

        } catch (Exception e) {
          CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "Problem in " + RUNNABLE_TAG, e);

        } finally {
          if (getContentFragment() == null) {
            CLogger.log(RUNNABLE_TAG, Log.ERROR, "addContentFragment -- failed to create content frag!");
          }
        }
      }
    };

    Handler handler = getMainHandler();

    if (handler != null) {
      // give the fragment manager a chance to run first
      handler.postDelayed(notifier, 20L);
    } else {
      CLogger.log(TAG, Log.ERROR, "addContentFragment -- no handler. ContentFragment not added!");
    }
  }

  /**
   * Webview page refreshed notification.
   *
   * @param status The status message.
   */
  @Override
  public void onStatus(final String status) {
    runOnUiThread(new Runnable() {
      private final static String RUNNABLE_TAG = "CA-notify-pageRefreshed";

      @Override
      public void run() {
        String tid = Thread.currentThread().getName();
        Thread.currentThread().setName(RUNNABLE_TAG);

        try {
          CLogger.debugTagged(RUNNABLE_TAG, "notifyPageRefreshed(" + getClassSimpleName() +
              ") -- starting...");

          ThreadPreconditions.checkOnMainThread();

          updateWebviewRefreshPage(getContentFragment(), status);

          CLogger.debugTagged(TAG, "notifyPageRefreshed(" + getClassSimpleName() + ") -- done.");

        } catch (Exception e) {
          CLogger.errorWithThrowable(RUNNABLE_TAG, "problem updating locations", e);

        } finally {
          Thread.currentThread().setName(tid);
        }
      }
    });
  }

  /**
   * Determine if the app can show a rating prompt now.
   *
   * @return Returns true if this activity is current and the last url has loaded.
   */
  @Override
  protected boolean canRateAppNow() {
    if (isLightMode()) {
      return false;
    }

    // Prompts only while this activity is the current one and the last page finished loading.
    if (!(EvleDorApp.getCurrentAppCompatActivity() instanceof MenuActivity)) {
      return false;
    }

    MenuStatus menuStatus = MenuStatus.getInstance();
    if (menuStatus != null) {
      return menuStatus.isLastUrlLoaded();
    }
    return false;
  }

  /**
   * Returns true if the device is in landscape and split pane mode is permitted.
   * Also updates the split pane mode setting.
   */
  @Override
  protected boolean isNightMode() {
    // Every call also writes the split pane mode setting, so even read-only callers update it. The
    // result is true only in landscape with split pane permitted. Portrait, or landscape without
    // permission, stores false.
    if(Configuration.ORIENTATION_LANDSCAPE != AppUtils.getOrientationType()) {
      CLogger.debugTagged(TAG, "isLandscape - current orientation: Not Landscape (or Landscape NOT permitted)");
      SettingsManager.setSplitPaneMode(false);
      return false;
    }

    CLogger.debugTagged(TAG, "isLandscape - current orientation: Landscape");

    if(splitPanePermitted) {
      SettingsManager.setSplitPaneMode(true);
      return true;
    }

    SettingsManager.setSplitPaneMode(false);
    return false;
  }

  /**
   * @param row The menu row.
   * @return Return true if the content fragment is visible and the row is not native.
   */
  @Override
  public boolean onRowChecked(MenuRow row) {
    boolean enabled = false;
    ContentFragment contentFragment = getContentFragment();

    // Rows show as checked only while the embedded fragment is visible, and native rows never do.
    if(contentFragment != null && contentFragment.isVisible()) {
      if(row == null) {
        return false;
      }

      return !row.isNativeUrl();
    }

    return enabled;
  }

  /**
   * Handle a deep-link request: change location and/or select a page.
   *
   * @param target The DeepLinkTarget container object.
   * @return Returns true if request handled and otherwise false.
   */
  protected boolean handleDeepLinkRequest(DeepLinkTarget target) {

    if (target == null) {
      return false;
    }

    boolean handled = false;

    long mapId = target.getMapAreaId();

    // 0, the default from handleDeepLink, or a negative id leaves the location unchanged.
    if(0L < mapId) {
      AppClient.changeLocation(mapId);
      handled = true;
    }

    String pageId = target.getPageId();

    // A page id missing from the menu does not count as handled. A target carrying only that page
    // stays pending.
    if (!TextUtils.isEmpty(pageId)) {
      MenuRow row = MainMenu.findItem(pageId, false);

      if (row != null) {
        if (row.getId() != pageId) {
          row.setId(pageId);
          row.setLabel(PagesJson.getLabelForPageWithId(pageId));
        }

        if (target.hasFragment()) {
          row.setFragment(target.getFragment());
        }

        // A deep row skips the same-row checks in onRowClicked and loadPage, so it always loads.
        row.setDeep(target.isFromDeepLink());

        onRowClicked(row);

        handled = true;
      }

    }

    // don't clear pending request if we didn't handle anything...
    if (handled) {
      setPendingDeepLink(null);
    }

    return handled;
  }

  /**
   * Asynchronous refresh.
   */
  private static class MainMenuRefreshRunnable implements Runnable {
    /**
     * The activity is held weakly so a queued refresh does not keep a finished activity alive. If
     * the activity has been collected, run() exits without refreshing.
     */
    private static WeakReference<MenuActivity> activityRef;

    private final static String R_TAG = "MA-MenuRefreshRunnable";

    /**
     * @param activity The activity to use.
     */
    MainMenuRefreshRunnable(MenuActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    private int logLevel() {
      return Log.DEBUG;
    }

    @Override
    public void run() {
      MenuActivity activity = null;

      try {
        if(activityRef != null) {
          activity = activityRef.get();
          // The reference is cleared after the first read, so each runnable acts at most once.
          activityRef.clear();
        }

        if (activity == null) {
          CLogger.log(R_TAG, logLevel(), "activity is null. Exiting.");
          return;
        }

        CLogger.log(R_TAG, logLevel(), "Starting...");

        AppClient.updateForecastTime();
        CLogger.log(R_TAG, logLevel(), "Updated forecast time (if changed)");

        // mainMenuRefresh is still set at this point. The scheduleMainMenuRefresh reached through
        // onPageEmpty sees a pending refresh and posts nothing, so this runnable never
        // reschedules itself.
        activity.onPageEmpty();

      } catch (Exception e) {
        CLogger.logWithPriority(R_TAG, Log.ERROR, "Problem in " + R_TAG, e);

      } finally {
        activityRef = null;

        // The field is cleared in finally so the next onPageEmpty can schedule again, even
        // after an exception.
        mainMenuRefresh = null;
      }
    }
  } // MainMenuRefreshRunnable
}
