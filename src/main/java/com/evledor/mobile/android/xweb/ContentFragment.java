package com.evledor.mobile.android.xweb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.AppCommon;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.locn.AddLocationActivity;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.menu.MainMenu;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuStatus;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.gui.GraphOptionsSettings;
import com.evledor.mobile.android.pref.gui.PowerPlanningOptionsSettings;
import com.evledor.mobile.android.pref.gui.PowerRoutingOptionsSettings;
import com.evledor.mobile.android.pref.gui.SailPlanningOptionsSettings;
import com.evledor.mobile.android.pref.gui.SailRoutingOptionsSettings;
import com.evledor.mobile.android.pref.gui.TableOptionsSettings;
import com.evledor.mobile.android.pref.mgr.ForecastManager;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.TypeMismatchException;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.route.RouteExportHelper;
import com.evledor.mobile.android.route.RouteExporter;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.web.PWGWebView;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.task.DescribedTask;
import com.evledor.task.PageRefreshRequest;
import com.evledor.task.SerialTaskQueue;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.UiUtils;
import app.actionbar.ActionBarManager;
import app.push.permissions.NotifyPermissions;
import app.push.permissions.PermissionStatus;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentFragment extends ContractFragment<ContentFragment.ContentContract>  {
  private static final String TAG = "d";
  private static final String CALLBACK_TAG = "js-Cb";
  private final String refreshLogTag = "rfsh";
  private static final String MAP = "mapUrl";
  
  /**
   * Static, so the spinner view is shared by all ContentFragment instances.
   */
  private static ImageView spinnerView;

  /**
   * Bridge callbacks can arrive off the UI thread (the jsEnable methods check for it), so these
   * flags and strings are volatile.
   */
  private volatile boolean menuIconsVisible;
  private volatile boolean pageLoaded;

  private volatile String menuTitle;
  private volatile String pageTitle;
  private volatile String mappingName;

  private volatile String loadedUrl;
  private volatile String currentPageName;
  
  private volatile String settingsClassName;       // first nav level, e.g., "TableOptionsSettings"
  
  private volatile boolean settingsLaunched;
  private volatile boolean settingsOpened;
  private volatile ActivityResultLauncher<Intent> settingsLauncher;

  private volatile boolean pageSetupDone;
  private volatile boolean backButtonEnabled;
  private volatile boolean backButtonVisible;

  private static volatile UndimIconTask undimTask;
  
  private String exportRouteFile = null;
  private String exportRouteLabel = null;
  private String exportDirName = null;
  
  private static final int GPX_EXPORT_REQUEST_CODE = 4745;

  private volatile MenuItem refreshMenuItem;
  private volatile Runnable pendingRefresh;
  private boolean refreshMenuShown = true;                // default to actually show it in page menu
  private volatile MenuProvider mMenuProvider = null;

  /**
   * Commands routed to actionSmBridgeOperations, checked before any other command.
   */
  private static ArrayList settingsCommands = new ArrayList<>( Arrays.asList( "requestSettings", 
                                                                              "setSetting", 
                                                                              "setSettings", 
                                                                              "pauseUpdates", 
                                                                              "resumeUpdates",
                                                                              "ignoreUpdatedKey",
                                                                              "ignoreUpdatedKeys" ) );
  
  /**
   * Commands routed to actionDataBridgeOperations.
   */
  private static ArrayList dataCommands = new ArrayList<>( Arrays.asList( "requestData", 
                                                                          "setData", 
                                                                          "clearData" ) );
  
  /**
   * Commands routed to actionJsShowDialog.
   */
  private static ArrayList dialogCommands = new ArrayList<>( Arrays.asList( "alertMessage", 
                                                                            "confirmMessage", 
                                                                            "promptMessage" ) );
                                                                          
  /**
   * Guards the static undimTask.
   */
  private static final Object lock = new Object();


  private RefreshType getRefreshType() {
    // Checks run in a fixed order. Billing returns RELOAD at once. A location change is checked
    // last, so UPDATE_TITLE replaces INJECT_SETTINGS when both apply.
    RefreshType result = RefreshType.NOT_REQUIRED;
    
    // billing requires a full reload (we might need to navigate to a different part of the web-page)
    
    if ( SettingsManager.billingWasRequested() ) {
      RefreshType reload = RefreshType.RELOAD;
      String msg = "getRefreshType -- billingWasRequested returned true; request "+ reload;
      CLogger.debugTagged( refreshLogTag, msg);
      return reload;
    }
    if ( SettingsManager.anyUnnotifiedChanges() ) {
      result = RefreshType.INJECT_SETTINGS;
      String msg = "getRefreshType -- anyUnnotifiedChanges returned true; request "+ result;
      CLogger.debugTagged( refreshLogTag, msg);
    }
    
    // if only our location changed, a title update is enough
    
    if ( SettingsManager.locationDidChange() ) {
      result = RefreshType.UPDATE_TITLE;
      String msg = "getRefreshType -- locationDidChange returned true; request "+ result;
      CLogger.debugTagged( refreshLogTag, msg);
    }
    
    return result;
  }
  

/**
  * Indicate if spinner is active.
  * @return true if device communications are in progress.
  */
  private boolean isSpinnerActive() {
    return ForecastManager.isSpinnerActive();
  }


  /**
  * Starts a data refresh of the current page.
  */
  public void refreshData() {
    String currentPage = SettingsManager.getCurrentPage();
    
    if ( currentPage == null || currentPage.length() == 0 ) {
      CLogger.info( TAG, "dataRefresh -- no current page.");
    }
    else {
      // A user-initiated refresh leaves offline mode before the reload.
      if ( SettingsManager.isOffline() ) {
        SettingsManager.setOffline( false, "refreshData", RequestSource.NATIVE );
      }
      JSONArray jdata = new JSONArray();
      jdata.put( "Observations" ).put( "WindMap" ).put( "SwellMap" ).put( "RainMap" );
      jdata.put( "CloudMap" ).put( "IsobarMap" ).put( "AirTempMap" ).put( "SeaTemp" );
      DataManager.addData( "PagesRefreshed", jdata, 0L, RequestSource.NATIVE, null );
      // Set only if the key already exists. onPageLoaded2 turns it back off after the reload.
      SettingsManager.replaceSettingIfPresent( "App_ShouldRefreshAfterReload", Boolean.TRUE, "refreshData", RequestSource.NATIVE);
      reloadCurrPage();
    }
    
  } // refreshData

  
/**
  * Returns Json object for processing requestSettings.
  * 
  * Customization hook. Default is no transform - returns original Json object.
  *
  * @param jsonIn Json that was requested.
  * @return Possibly built or updated Json object.
  */
  protected JSONObject transformSettingsJson(JSONObject jsonIn) {
    // Subclass hook. The result is injected as the page's settings, so returning null or a
    // different object changes what the page receives.
    return( jsonIn );       // default - no transform
  }


  /**
  * Run a pending route export, if its parameters were set.
  */
  public void runPendingExportRoute() {
    if  ( ((exportRouteFile != null) && (exportRouteLabel != null)) ) {
      jsExportRoute( exportRouteFile, exportRouteLabel );
    }
  }
  
  
// ----------------------------------------------------------------------------
//-------------------- Initialization and lifecycle -----------------------------

  /**
  * Default constructor
  */
  public ContentFragment() {
  }
  
  /**
  * Adds this fragment's menu provider to the host activity.
  */
  @Override
  public void onViewCreated( View view, Bundle savedInstanceState) {
    String ma = TAG +".onViewCreated -- ";
    super.onViewCreated( view, savedInstanceState);
    
    mMenuProvider = createMenuProvider(); 
    if ( mMenuProvider == null ) {
      return;
    }
    try {
      MenuHost menuHost = getMenuHost();
      if ( menuHost == null ) {
        return;
      }
      menuHost.addMenuProvider( mMenuProvider );
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, ma +"problem: ", ex);
    }
    finally {
      // Runs in finally, so the host menu is rebuilt even when adding the provider fails.
      invalidateMenuHost();
    }
  }
  
  /**
  * Handle menu preparation
  *
  */
  private class MenuCallbacks implements MenuProvider {
    
/**
  * Prepare menu for display
  * @param menu being operated on
  */
    @Override
    public void onPrepareMenu( Menu menu ) {
      ContentFragment contentFragment = ContentFragment.this;
      contentFragment.showHideCogMenuItem( menu, contentFragment.isPageSettingsUsable());
      final boolean showingRefresh = ContentFragment.this.refreshMenuVisible(); 
      ContentFragment.this.applyRefreshMenuItem( menu, showingRefresh);
      ContentFragment.this.applyProxyMenuItem( menu);
      MenuItem menuItem = menu.findItem( R.id.menu_refresh_forecast);
      // The spinner view is static and shared by all instances. It is cleared before each prepare
      // so only the current menu's item animates.
      ContentFragment.this.clearSpinner(); 
      if ( ContentFragment.this.isSpinnerActive()) {
        ContentFragment.this.startSpinnerOnItem( menuItem);
      }
      ContentFragment.this.noOpHook();
    } // onPrepareMenu
    
/**
  * Process specific menu button
  * @param item reference to clicked menu item
  * @return flag indicating if the event was handled
  */
    @Override
    public boolean onMenuItemSelected( MenuItem item) {
      final int itemId = item.getItemId();
      ContentContract contract = ContentFragment.this.getContract();

      if (itemId == android.R.id.home) {
        ContentFragment.this.finishFragment();
        return true;
      }
      else if (R.id.menu_has_proxy == itemId) {
        return true;
      }
      else if (R.id.menu_refresh_forecast == itemId) {
        // A click on a disabled or hidden refresh item is consumed without a refresh. A local page
        // is reloaded, and any other page gets a data refresh.
        if ( item.isEnabled() && item.isVisible() ) {
          if (ContentFragment.this.loadedPageIsLocal()) {
            ContentFragment.this.reloadCurrentlySelectedPage();
          } else {
            ContentFragment.this.refreshData();
          }
          
          // disable the refresh menu for a period
          
          ContentFragment.this.temporarilyDisableRefreshMenu();
        }
        return true;
      } else if (R.id.menu_settings_cog == itemId ) {
        if ( ContentFragment.this.isSettingsPageEnabled()) {
          ContentFragment.this.openSettings();
        }
        else {
          AppUtils.showToast( "Page settings not currently enabled!");
        }
        return true;
      } 
      return false;
    } // onMenuItemSelected
    
/**
  * Construct menu
  *
  * @param menuIn reference
  * @param menuInflater reference
  */
    @Override
    public void onCreateMenu( Menu menuIn, MenuInflater menuInflater ) {
      // Cleared before inflating so a repeated create never duplicates items.
      menuIn.clear();
      menuInflater.inflate( R.menu.actions, menuIn);
    }
    
/**
  * Called when the menu is closed.
  *
  * @param menuIn reference
  */
    @Override
    public void onMenuClosed( Menu menuIn ) {
      // default -- NO-OP
    }
    
  } // MenuCallbacks
  
/**
  * Return instance of new 'Menu Provider'.
  *
  * @return instance of 'MenuProvider'
  */
  private MenuProvider createMenuProvider() {
    mMenuProvider = new MenuCallbacks();
    return( mMenuProvider);
  }
  
  
/**
  * Return the menu host (the host activity)
  * 
  * @return MenuHost reference or null if not available
  */
  private MenuHost  getMenuHost() {
    try {
      // Null when the fragment is not attached, so callers skip menu work instead of failing in
      // requireActivity.
      if ( isAdded()) {
        return requireActivity();
      }
      return null;
    }
    catch( Exception ex) {
      String mehta = TAG +".getMenuHost -- problem: ";
      CLogger.logWithPriority( TAG, Log.ERROR, mehta, ex);
      return null;
    }
  } // getMenuHost
  
/**
  * Invalidate menu for the host activity
  */
  private void invalidateMenuHost() {
    try {
      MenuHost menuHost = getMenuHost();
      if ( menuHost == null ) {
        return;       // ABORT
      }
      menuHost.invalidateMenu();
    }
    catch( Exception ex) {
      CLogger.logWithPriority( TAG, Log.ERROR, "invalidateMenuHost -- problem: ", ex);
    }
  }
  

// ----------------------------------------------------------------------------------
// helpers

/**
  * Stops the spinner animation without resetting the spinner state.
  */
  private void cleanupSpinner() {
    CLogger.error(TAG, "cleanupSpinner -- stopping animation spinnner, but not resetting state");
    clearSpinner();
  }
  
/**
  * Process a menu selection that opens this page's settings.
  */
  private void openSettings() {
    String mta = "openSettings["+ this.getClassname() +"] -- ";
    // Cleared on every open attempt. The launcher callback sets it again when the returned
    // settings changed any keys.
    settingsLaunched = false;
    
    if ( this.getParentActivity() == null ) {
      return;
    }
    if ( !hasSettingsClass() ) {
      CLogger.debugTagged( TAG, mta +"No settings defined");
      return;
    }
    
    settingsOpened = true;
    final String settingsClass = getSettingsClassName();
    CLogger.debugTagged( TAG, mta +"trying to open settings page for: "+ settingsClass);
      
    // Only the Options settings classes open a separate activity through settingsLauncher. The
    // tracking and local-knowledge classes instead set a flag that the web page acts on, and only
    // when their own page is current.
    if ( "TableOptionsSettings".equals( settingsClass) ) {
      Intent intent = new Intent( getActivity(), TableOptionsSettings.class);
      settingsLauncher.launch( intent);         // launch -- we'll be notified when its done ...
    }
    else if ( "GraphOptionsSettings".equals( settingsClass) ) {
      Intent intent = new Intent( getActivity(), GraphOptionsSettings.class);
      settingsLauncher.launch( intent);
    }
    else if ( "BoatTrackingSettings".equals( settingsClass) ) {
      String curPage = SettingsManager.getCurrentPage();
      if ( "BoatTracking".equals( curPage)) {
        SettingsManager.addSetting( "BoatTracking_ShowGroups", Boolean.TRUE, "openSettings", RequestSource.NATIVE);
      }
    }
    else if ( "YBTrackingSettings".equals( settingsClass) ) {
      String curPage = SettingsManager.getCurrentPage();
      if ( "YBTracking".equals( curPage)) {
        SettingsManager.addSetting( "BoatTracking_ShowGroups", Boolean.TRUE, "openSettings", RequestSource.NATIVE);
      }
    }
    else if ( "LocalKnowledgeSettings".equals( settingsClass) ) {
      String curPage = SettingsManager.getCurrentPage();
      if ( "LocalKnowledge".equals( curPage)) {
        SettingsManager.addSetting( "LocalKnowledge_ShowSettings", Boolean.TRUE, "openSettings", RequestSource.NATIVE);
      }
    }
    else if ( "SailRoutingOptionsSettings".equals( settingsClass) ) {
      Intent intent = new Intent( getActivity(), SailRoutingOptionsSettings.class);
      settingsLauncher.launch( intent);         // launch -- we'll be notified when its done ...
    }
    else if ( "PowerRoutingOptionsSettings".equals( settingsClass) ) {
      Intent intent = new Intent( getActivity(), PowerRoutingOptionsSettings.class);
      settingsLauncher.launch( intent);         // launch -- we'll be notified when its done ...
    }
    else if ( "SailPlanningOptionsSettings".equals( settingsClass) ) {
      Intent intent = new Intent( getActivity(), SailPlanningOptionsSettings.class);
      settingsLauncher.launch( intent);         // launch -- we'll be notified when its done ...
    }
    else if ( "PowerPlanningOptionsSettings".equals( settingsClass) ) {
      Intent intent = new Intent( getActivity(), PowerPlanningOptionsSettings.class);
      settingsLauncher.launch( intent);         // launch -- we'll be notified when its done ...
    }
    else {
      // settingsOpened is reset only for an unknown class. It stays true for the setting-only
      // branches, even when the page check fails.
      settingsOpened = false;
      CLogger.warn( TAG, mta +"Unable to start the appropriate settings page for: "+ settingsClass);
    }
  } // openSettings
  

/**
  * Stops the spinner animation and forgets the spinner view
  */
  private void clearSpinner() {
    View view = spinnerView;
    if ( view != null ) {
      view.clearAnimation();
    }
    spinnerView = null;
  }
  
  
/**
  * Post page finished processing
  * @param url of the loaded page
  */
  private void onPageLoaded2( String url) {
    pageLoaded = true;
    
    SettingsManager.isLoggedIn();
    SettingsManager.isOffline();
    final String curPageName = SettingsManager.getCurrentPage();
    
    CLogger.log( TAG, Log.DEBUG, "*** pageLoaded -- App_CurrentPage is: "+ curPageName +" ; url is: "+ url );
    stopSpinner();
    showPageMenu();
    
    try {
      // The flag set by refreshData is reset once the reloaded page finishes.
      boolean shouldRefresh = SettingsManager.getSettingAsBoolean( "App_ShouldRefreshAfterReload");
      if ( shouldRefresh) {
        SettingsManager.replaceSettingIfPresent( "App_ShouldRefreshAfterReload", Boolean.FALSE, "pageLoaded", RequestSource.NATIVE);
      }
    }
    catch( TypeMismatchException tex) {
      CLogger.logWithPriority( TAG, Log.ERROR, "pageLoaded -- problem getting key: " + "App_ShouldRefreshAfterReload", tex);
    }
    catch( Exception ex) {
      CLogger.errorWithThrowable( TAG, "pageLoaded -- problem arranging data refresh after reload", ex);
    }
    updateSettingsClass( curPageName);
    
    // if we can, notify the app-side that a page finished refresh
    
    if ( curPageName != null ) {
      PageRefreshRequest.notifyPageRefreshed( (DataChangeListeningActivity) getParentActivity() );
    }
    
    checkPushNotificationPerms();
  } // onPageLoaded2
  
  
/**
  * Reload the existing page in the webview
  */
  private void reloadUrl() {
    PWGWebView webView = getWebView();
    if ( webView != null ) { 
      showSpinner();
      this.reloadWebView( webView);
      CLogger.debugTagged( TAG, "reloadUrl -- attempting to reload existing page...");
    }
    else if ( getRawWebView() != null ) {
      CLogger.debugTagged( TAG, "reloadUrl -- webview exists, but is not setup yet. Ignoring.");
    }
    else {
      CLogger.log( TAG, Log.ERROR, "reloadUrl -- no webview! Help me, Obi-Wan...");
    }
  } // reloadUrl
  
/**
  * Empty hook, called after the menu has been prepared.
  */
  private void noOpHook() {
  }
  
/**
  * Starts a chooser Activity for the GPX export
  *
  * @param exportIntent for exporting GPX route
  * @return true if chooser was started ...
  */
  private boolean tryStartGpxChooser( Intent exportIntent ) {
    try {
      PWFragmentActivityBase parent = this.getParentActivity();
      if ( parent == null ) {
        return false;
      }
      parent.getPackageManager();
      List activitiesList = UiUtils.queryActivities( exportIntent);
      // The chooser starts only when at least one activity accepts the intent. Otherwise the
      // caller shows the no-suitable-app dialog.
      if ( activitiesList != null  &&  activitiesList.size() > 0 ) {
        // Started from the parent activity, so its result arrives there under
        // GPX_EXPORT_REQUEST_CODE rather than in this fragment.
        parent.startActivityForResult( Intent.createChooser( 
                                                            exportIntent, "Select Application to open GPX file"), 
                                                            GPX_EXPORT_REQUEST_CODE );
        return true;
      }
      return false;
    }
    catch ( ActivityNotFoundException anfex ) {
      CLogger.logWithPriority( TAG, Log.WARN, 
                              "didStartAppForGPXExport -- problem starting activity", anfex );
      return false;
    }
  }

  
 /**
  * Initiate dimming of the refresh menu icon; posts to the UI thread when not on it.
  */
  private void dimRefreshMenu() {
    
    // MenuItem changes must happen on the UI thread. Off it, the change is posted to the handler,
    // and it is dropped when there is no handler.
    if ( AppUtils.isOnMainThread() ) {                                 // on the UI thread
      dimRefreshMenuItem();
      return;
    }
    
    // we'll run the change in a Runnable and post it to the Handler
    
    Handler handler = this.getHandler();
    if ( handler == null ) {
      CLogger.log( TAG, Log.WARN, "dimMenu -- handler was null. Exiting...");
      return;
    }
    Runnable dimMenuRunnable = new Runnable() {
      private static final String RUNNABLE_TAG = "CF-dimMenu";
      
      @Override
      public void run() {
        try {
          dimRefreshMenuItem();
        }
        catch ( Exception ex ) {
          CLogger.logWithPriority( RUNNABLE_TAG, Log.ERROR, "dimMenu -- problem: ", ex);
        }
      }
    };
    
    handler.post( dimMenuRunnable);
  } // dimRefreshMenu
  

/**
  * Set export route params in preparation for the command
  *
  * @param fileSpec of the route
  * @param nameFmt format of the export
  */
  private void setExportRoute( String fileSpec, String nameFmt) {
    exportRouteFile = fileSpec;
    exportRouteLabel = nameFmt;
  }
  

/**
  * Start an alert dialog and display 'no suitable app installed' prompt
  */
  private void showNoSuitableAppDialog() {
    BaseDialogFragment _dialog = (OkDialog) OkDialog.makeOkDialog( "No suitable App installed", 
       "Your device doesn't seem to have any other Apps installed that can open this document."
    );
    _dialog.setTargetCallback( this, Consts.ORC_OK_DIALOG );
    _dialog.show( getSupportFragmentManager(), "route-export-failed");
  }
  
  
  /**
  * Returns true when we're showing the refresh button now, else false
  */
  private boolean isRefreshButtonShown() {
    boolean refreshEnabled = isRefreshEnabledNow();
    boolean spinnerActive = isSpinnerActive();
    // The refresh item counts as shown while the spinner runs, even when refresh is disabled.
    boolean result = refreshEnabled || spinnerActive;
    
    CLogger.info( TAG, "displayRefreshButton -- refreshEnabled: "+ refreshEnabled 
                        +" ; spinnerActive: "+ spinnerActive +" ; shown: "+ result );
  
    return result;
  }
  

/**
  * Dims and disables the cached refresh menu item.
  */
  private void dimRefreshMenuItem() {
    // Works only on the item cached by applyRefreshMenuItem. Before the menu has been prepared
    // there is nothing to dim.
    MenuItem menuItem = refreshMenuItem;
    if ( menuItem != null ) {
      menuItem.setVisible( true);
      Drawable icon = menuItem.getIcon();
      if ( icon != null ) {
        // Drawable alpha runs from 0 to 255, so 128 shows the icon at about half opacity.
        // undimRefreshMenuItem restores 255.
        icon.setAlpha( 128);
      }
      menuItem.setEnabled( false);
      refreshMenuForFragment();
      CLogger.log( TAG, Log.DEBUG, "doDimRefreshMenu --  -- done");
    }
  }
  
  
/**
* Returns true when menu icons are visible, refresh is enabled in the settings,
* and the current page is not 'ForecastAlerts'.
* 
* @return true if the 'refresh' menu item should be displayed, else false.
*/
  private boolean isRefreshEnabledNow() {
    // Reads the current menuIconsVisible. Once the icons are hidden, the refresh item alone keeps
    // them visible only while the spinner runs, until applyRefreshEnabled shows them again.
    boolean result = this.menuIconsVisible  &&  SettingsManager.isRefreshEnabled();
    if ( result ) {                                             // settings indicate we're enabled, check: {current page}
      String curPage = SettingsManager.getCurrentPage();
      if ( curPage != null ) {
        if ( curPage.equals( "ForecastAlerts") ) {
          CLogger.unconditionalInfo( TAG, "isRefreshEnabled -- hiding refresh icon, as on 'ForecastAlerts' page");
          return false;
        }
      }
    }
  
    return result;
  }
  
  
/**
  * Set directory name of the exported file
  * @param dirName name of directory to set 
  */
  private void setExportDirName( String dirName) {
    exportDirName = dirName;
  }

/**
  * Return directory name for exported file (or null if none is known) 
  * @return null or the directory name
  */
  private String getExportDirName() {
    return exportDirName;
  }

/**
  * Test and make visible menu icons  
  * @param enabled true for enabled
 */
  private void showHideSettingsMenu( boolean enabled) {
    final boolean hasSettingsClass = hasSettingsClass();
    boolean cogEnabled = enabled  &&  hasSettingsClass;
    boolean refreshEnabled = isRefreshButtonShown();
    // Icons stay visible when either the cog or the refresh item would show.
    boolean showMenuIcons = cogEnabled || refreshEnabled;
    if ( enabled != showMenuIcons ) {
      CLogger.warn( TAG, "showHideSettingsMenu -- show icons: "+ showMenuIcons
                          +" ; rfrsh vis? "+ refreshEnabled +" ; cog vis? "+ cogEnabled 
                          +" ; setns defn: "+ hasSettingsClass +" ; classname: "+ getSettingsClassName() );
    }
  
    setMenuIconsVisible( showMenuIcons);
  } // showHideSettingsMenu
  
  
  /**
  * Indicate existence of settings class
  */
  private boolean hasSettingsClass() {
    return(! TextUtils.isEmpty( settingsClassName) );
  }
  
  /**
  * Show correct page menu
  */
  private void showPageMenu() {
    this.onShow();
    this.enableFragmentMenuItems( true);
  }
  
  
  /**
  * Set settings class - either to none, or to the class name being reported
  *
  * @param settingsClassIn class name we should associate with this page
  */
  private void setSettingsClassName( String settingsClassIn) {
    // Passing null clears the class, and hasSettingsClass then reports false.
    if ( settingsClassIn == null  &&  settingsClassName != null ) {
      CLogger.log( TAG, Log.VERBOSE, "setSettingsClass -- clearing setting classname; was: "+ settingsClassName);
    }
    settingsClassName = settingsClassIn;
  } // setSettingsClassName
  
  
  /**
  * Start the task that undims the menu icons, unless it is already running.
  */
  public void ensureUndimTask() {
    // undimTask is static and guarded by the static lock, so only one undim task runs across all
    // ContentFragment instances. A second call while one is pending does nothing.
    synchronized( lock ) {
      if (undimTask == null) {
        undimTask = new UndimIconTask(this);
        SerialTaskQueue.post(undimTask);
      }
    }
  } // ensureUndimTask
  
  
 /**
  * Undim the refresh menu icon; posts to the UI thread when not on it.
  */
  private void undimRefreshMenu() {
    if ( AppUtils.isOnMainThread() ) {                                 // on the UI thread
      undimRefreshMenuItem();
      return;
    }
    
    // we'll run the change in a Runnable and post it to the Handler
  
    Handler handler = this.getHandler();
    if ( handler == null ) {
      CLogger.log( TAG, Log.WARN, "undimMenu -- handler was null. Exiting...");
      return;
    }
    Runnable undimMenuRunnable = new Runnable() {
      private static final String RUNNABLE_TAG = "CF-undimMenu";
      
      @Override
      public void run() {
        try {
          undimRefreshMenuItem();
        }
        catch ( Exception ex ) {
          CLogger.logWithPriority( TAG, Log.ERROR, "undimMenu -- problem: ", ex);
        }
      }
    };
    
    handler.post( undimMenuRunnable);
  } // undimRefreshMenu
  
  
/**
  * Restores and enables the cached refresh menu item.
  */
  private void undimRefreshMenuItem() {
    MenuItem menuItem = refreshMenuItem;
    if ( menuItem != null ) {
      menuItem.setVisible( true);
      Drawable icon = menuItem.getIcon();
      if ( icon != null ) {
        icon.setAlpha( 255);
      }
      menuItem.setEnabled( true);
      refreshMenuForFragment();
      CLogger.log( TAG, Log.DEBUG, "doUndimRefreshMenu --  -- done");
    }
  }
  
  
  /**
  * Internal method to update the displayed menu icons
  * 
  * @param enable true means we're enabled
  */
  private void updateMenuAfterChange( boolean enable) {
    setupBackButton( enable);
    showPageMenu();
  }

/**
  * Looks up the settings class for the page and updates the menu
  *
  * @param curPage used to get class for
  */
  private void updateSettingsClass(String curPage) {
    if ( curPage == null ) {
      return;                                 // INPUT INVALID
    }
    
    // Pages without a settings class give null, which hides the cog.
    setSettingsClassName( PagesJson.settingsClassForPageWithId( curPage) );       // can properly be null

    boolean settingsEnable = SettingsManager.isSettingsEnabled();
    CLogger.debugTagged( TAG, "updateSettingsClass -- show settings menu? "+ settingsEnable );
    showHideSettingsMenu( settingsEnable);
    updateMenuAfterChange( true);
  }
  
/**
  * Define when we should allow access to page settings
  * 
  * @return TRUE when allowed, otherwise FALSE
  */
  private boolean isSettingsPageEnabled() {
    boolean usable = isPageSettingsUsable();
    boolean settingsEnabled = SettingsManager.isSettingsEnabled(); 
    return usable  &&  settingsEnabled;
  }
  
/**
  * Page settings are usable when a settings class is known and menu icons are visible.
  * 
  * @return TRUE when usable
  */
  private boolean isPageSettingsUsable() {
    boolean hasClass = hasSettingsClass();
    boolean iconsVisible = menuIconsVisible;
    return hasClass  &&  iconsVisible;
  }
  
/**
  * Update the action bar title to the location name.
  * 
  * @param reason for the update (used in logging)
  */
  public void updateTitle( String reason) {
    ActionBarManager.getInstance().updateTitleToLocationName( TAG +".updateTitle("+ reason +")");
  }
  
  
/**
  * Process received data via the bridge.
  * 
  * @param command to be processed
  * @param params array of parameters
  */
  @Override
  protected void actionJavascriptCallback( String command, JSONArray params) {
    final String nullProductId = "-null-prodId-";
    final String nullFeatureName = "-null-featureName-";
    final String nullSearchText = "searchText: -null-";

    if ( command == null ) {
      String msg = "actionJavascriptCallback -- 'command' cannot be null.";
      CLogger.log( TAG, Log.ERROR, msg);
      throw new IllegalArgumentException( msg);
    }
    if ( params == null ) {
      String msg = "actionJavascriptCallback -- 'params' cannot be null.";
      CLogger.log( TAG, Log.ERROR, msg);
      throw new IllegalArgumentException( msg);
    }
      
    // do a couple of quick checks before we process further
    
    int ct = jsAPICount();
    if ( 1 != ct ) {
      String msg = "actionJavascriptCallback -- *** jsAPI count: "+ ct +" ... meaning outstanding request in progress?";
      CLogger.log(  TAG, Log.ERROR, msg);
    }
    
    // A handler that returns false does not end processing here; the command falls through to the
    // checks below.
    if ( settingsCommands.contains( command )  &&  actionSmBridgeOperations( command, params) ) {
      return;
    }
    if ( dataCommands.contains( command )  &&  actionDataBridgeOperations( command, params) ) {
      return;
    }
      
    if ( command.equals( "log") ) {
      try {
        CLogger.info( CALLBACK_TAG, "log says: "+ params.getString( 0));
      } 
      catch ( JSONException jsex ) {
        String msg = "actionJavascriptCallback -- problem extracting parameters (msg) for " + command;
        CLogger.errorWithThrowable( CALLBACK_TAG, msg,  jsex);
      }
      finally {
        // Every branch unblocks the JS API in finally, so a page waiting on a native reply is
        // released even when parsing or the call fails.
        logAndUnblock( "actionJavascriptCallback -- ", "log", null);
      }
    }
    else if ( command.equals( "exportRoute") ) {
      boolean hasParams = false;
      String fileSpec = null;
      String nameFmt = null;
      try {
        fileSpec = params.getString( 0);
        nameFmt = params.getString( 1);
        boolean emptySpec = TextUtils.isEmpty( fileSpec);
        boolean isGpx = RouteExporter.isGpxFormat( nameFmt);
        // Needs a non-empty file spec and a GPX format. jsExportRoute throws
        // IllegalArgumentException on empty arguments, and the catch below logs it.
        hasParams = !emptySpec  &&  isGpx;
      } 
      catch ( JSONException jsex ) {
        String msg = "actionJavascriptCallback -- problem extracting parameters (keys) for " + command;
        CLogger.errorWithThrowable( CALLBACK_TAG, msg,  jsex);
      }
      try {
        if ( hasParams ) {
          jsExportRoute( fileSpec, nameFmt);
        }
        else {
          CLogger.warn( CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " +
            command + " are invalid. Ignoring...");
        }
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() +
            "actionJavascriptCallback -- problem invoking jsExportRoute()", ex);
      }
      finally {
        logAndUnblock( "actionJavascriptCallback -- ", "exportRoute", null);
      }
    }
    else if ( command.equals( "findLocation") ) {
      String searchText = null;
      boolean displayPrompt = false;
      try {
        String text = params.optString( 0);
        if ( !TextUtils.isEmpty( text)) {
          searchText = text;
        }
        displayPrompt = params.optBoolean( 1);
      }
      catch ( Exception ex ) {
        String msg = "actionJavascriptCallback -- " + "findLocation" +
          "problem extracting 1-2 parameters (searchText, displayPrompt) for " +
          "findLocation";
        CLogger.errorWithThrowable( CALLBACK_TAG, msg,  ex );
      }
      try {
        jsFindLocation();
      }
      catch (Exception ex) {
        CLogger.errorWithThrowable(
            CALLBACK_TAG, getClassname() +
                "actionJavascriptCallback -- problem invoking jsFindLocation()", ex);
      }
      finally {
        String sinfo = searchText == null ? nullSearchText : "searchText: "+ searchText;
        String info = sinfo +" ; displayPrompt: "+ displayPrompt;
        logAndUnblock( "actionJavascriptCallback -- ", "findLocation", info );
      }
    }
    else if ( command.equals( "upgrade") ) {
      // optString with a null fallback gives null for an absent or JSON-null entry, never the text
      // "null".
      String productId = params.optString(0,null);          // (can be null)
      String featureName = params.optString(1,null);        // (can be null)
      try {
        upgradeAccount( productId, featureName);
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() + 
            "actionJavascriptCallback -- problem invoking upgradeAccount(): ", ex);
      }
      finally {
        String text = "productId: "+ (productId != null ? productId : nullProductId) +
            " , featureName: "+ (featureName != null ? featureName : nullFeatureName);
        logAndUnblock( "actionJavascriptCallback -- ", "upgrade", text);
      }
    }
    else if ( command.equals( "openIntercomMessenger") ) {
      try {
        jsOpenMessenger();
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() + 
            "actionJavascriptCallback -- problem invoking "+ command, ex);
      }
      finally {
        logAndUnblock( "actionJavascriptCallback -- ", "openIntercomMessenger", null);
      }
    }
    else if ( command.equals( "openIntercomArticle") ) {
      // -1 marks a missing article id, so a real id of -1 can't be opened.
      long articleId = params.optLong( 0, -1L);
      try {
        if ( -1L != articleId ) {
          jsOpenArticle( String.valueOf( articleId) );
        }
        else {
          CLogger.unconditionalInfo( CALLBACK_TAG, getClassname() + 
            "actionJavascriptCallback -- problem; no 'articleId' ");
        }
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() + 
            "actionJavascriptCallback -- problem invoking "+ command, ex);
      }
      finally {
        logAndUnblock( "actionJavascriptCallback -- ", "openIntercomArticle", null);
      }
    }
    else if ( dialogCommands.contains( command ) ) {
      try {
        actionJsShowDialog( command, params);
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() + 
            "actionJavascriptCallback -- problem invoking "+ command, ex);
      }
      finally {
        logAndUnblock( "actionJavascriptCallback -- ", command, null);
      }
    }
    else {
      CLogger.error( CALLBACK_TAG, 
        "Shouldn't get here -- we have an unimplemented native method: > "+ command +" <");
      
      // An unknown command still releases a locked JS API, so the page is not left waiting.
      if ( this.jsApiIsLocked() ) {
        inject_unblockJSApi( String.format( Locale.US, "*** %s jsCallback(%s) -- no native implementation! ***", 
          getClassname(), command), RequestSource.BRIDGE );
      }
    }
  } // actionJavascriptCallback

  
  // helpers ...
  
/**
  * Handles the settings manager bridge commands.
  * 
  * @param command to be processed
  * @param params array of parameters
  * @return true when the command was handled
  */
  private boolean actionSmBridgeOperations( String command, JSONArray params) {
    String prefix = TAG +".actionSMBridgeOperations -- ";
    
    if ( command.equals( "requestSettings") ) {
      try {
        jsRequestSettings();
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, prefix +"problem processing requestSettings", ex);
      }
      finally {
        logAndUnblock( prefix, "requestSettings", null);
      }
      return true;
    }
    
    String key;
    if ( "setSetting".equals( command)  ||  "ignoreUpdatedKey".equals( command) ) {
      try {
        key = params.getString( 0);
      }
      catch ( JSONException jsex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, prefix +"problem extracting param[0] as 'String'; command: "+ command, jsex);
        key = "-null-key-";
      }
    }
    else {
      key = "-null-key-";
    }
    
    if ( command.equals( "setSetting") ) {
      boolean result = false;
      try {
        result = actionJavascriptSmAdd( command, params);
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, prefix +"problem processing setSetting", ex);
      }
      finally {
        logAndUnblock( prefix, "setSetting", "key: "+ key);
      }
      return result;
    }
    
    if ( command.equals( "setSettings") ) {
      JSONObject values = null;
      try {
        values = params.getJSONObject( 0);
        if ( values != null ) {
          values.length();
        }
      }
      catch ( JSONException jsex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, prefix +"problem extracting parameter (values) for "+ command, jsex);
      }
      ArrayList keys = null;
      try {
        keys = JSONUtils.getKeys( values);
        int count = keys == null ? 0 : keys.size();
        for ( int ix = 0; ix < count; ix++ ) {
          String settingKey = (String) keys.get( ix);
          if ( !TextUtils.isEmpty( settingKey) ) {
            // A key with no value is sent as JSONObject.NULL, which jsSetSetting turns back into
            // null.
            Object value = values != null ? values.opt( settingKey) : null;
            if ( value == null ) {
              value = JSONObject.NULL;
            }
            try {
              // Each entry is wrapped as a one-pair [key, value] array and goes through the same
              // path as a single setSetting. A failure on one key is logged and the remaining keys
              // are still applied.
              JSONArray single = new JSONArray();
              single.put( settingKey);
              single.put( value);
              actionJavascriptSmAdd( "setSetting", single);
            }
            catch ( Exception ex ) {
              CLogger.log( TAG, Log.ERROR, prefix +"setSettings ; problem adding setting with key: "+ settingKey);
            }
          }
        }
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, prefix +"problem processing setSettings", ex);
        return false;
      }
      finally {
        logAndUnblock( prefix, "setSettings", "keys: "+ String.valueOf( keys == null ? new ArrayList() : keys));
      }
      return true;
    }
    
    if ( command.equals( "pauseUpdates") ) {
      try {
        if ( SettingsChangeNotifier.shouldPause() ) {
          SettingsChangeNotifier.pauseUpdates( "actionSMBridgeOperations");
        }
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, prefix +"problem processing pauseUpdates", ex);
      }
      finally {
        logAndUnblock( prefix, "pauseUpdates", null);
      }
      return true;
    }
    
    if ( command.equals( "resumeUpdates") ) {
      try {
        if ( !SettingsChangeNotifier.shouldPause() ) {
          SettingsChangeNotifier.resumeUpdates( "actionSMBridgeOperations");
        }
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, prefix +"problem processing resumeUpdates", ex);
      }
      finally {
        logAndUnblock( prefix, "resumeUpdates", null);
      }
      return true;
    }
    
    if ( command.equals( "ignoreUpdatedKey") ) {
      boolean empty = TextUtils.isEmpty( key);
      try {
        if ( !empty ) {
          SettingsManager.removeUpdatedKey( key);
        }
        else {
          CLogger.warn( CALLBACK_TAG, prefix +"parameter is invalid. Ignoring...");
        }
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, prefix +"problem processing ignoreUpdatedKey", ex);
      }
      finally {
        logAndUnblock( prefix, "ignoreUpdatedKey", "key: "+ key);
      }
      return true;
    }
    
    if ( command.equals( "ignoreUpdatedKeys") ) {
      JSONArray keys;
      boolean valid;
      try {
        keys = params.getJSONArray( 0);
        valid = true;
      }
      catch ( JSONException jsex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, prefix +"problem extracting parameter 'keys' for ignoreUpdatedKeys", jsex);
        keys = null;
        valid = false;
      }
      try {
        if ( valid ) {
          int length = keys.length();
          for ( int ix = 0; ix < length; ix++ ) {
            String updatedKey = keys.getString( ix);
            if ( !TextUtils.isEmpty( updatedKey) ) {
              SettingsManager.removeUpdatedKey( updatedKey);
            }
          }
        }
        else {
          CLogger.warn( CALLBACK_TAG, prefix +"'keys' is invalid. Ignoring...");
        }
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, prefix +"problem processing ignoreUpdatedKeys", ex);
      }
      finally {
        logAndUnblock( prefix, "ignoreUpdatedKeys", "keys:"+ (keys != null ? keys.toString() : "-null-keys"));
      }
      return true;
    }
    
    return false;
  } // actionSmBridgeOperations
  
  
/**
  * Handles the data manager bridge commands.
  * 
  * @param command to be processed
  * @param params array of parameters
  * @return true when the command was handled
  */
  private boolean actionDataBridgeOperations( String command, JSONArray params) {
    String prefix = TAG +".actionDMBridgeOperations -- ";
    
    if ( command.equals( "setData") ) {
      String key = null;
      Object value = null;
      long timestamp = 0L;
      boolean valid = false;
      try {
        key = params.getString( 0);
        // A JSON null value is passed on as Java null, and a missing timestamp becomes 0.
        if ( !params.isNull( 1) ) {
          value = params.get( 1);
        }
        timestamp = params.optLong( 2, 0L);
        valid = true;
      }
      catch ( JSONException jsex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, prefix +"problem extracting parameters (key, value, [timestamp]) for setData", jsex);
      }
      try {
        if ( valid ) {
          jsSetData( key, value, timestamp);
        }
        else {
          CLogger.warn( CALLBACK_TAG, getClassname() + prefix +"parameters to "+ command +" are invalid. Ignoring...");
        }
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() + prefix +"problem invoking jsSetData()", ex);
      }
      finally {
        logAndUnblock( prefix, "setData", ", key: "+ key +" ; value: "+ (value == null ? "-null-" : "-data-"));
      }
      return true;
    }
    
    if ( command.equals( "requestData") ) {
      JSONArray keys = null;
      boolean valid = false;
      try {
        keys = params.getJSONArray( 0);
        valid = true;
      }
      catch ( JSONException jsex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, prefix +"problem extracting parameters (keys) for "+ command, jsex);
      }
      try {
        if ( valid ) {
          jsRequestData( keys);
        }
        else {
          CLogger.log( CALLBACK_TAG, Log.VERBOSE, getClassname() + prefix +"parameters to "+ command +" are invalid. Ignoring...");
        }
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() + prefix +"problem invoking jsRequestData()", ex);
      }
      finally {
        logAndUnblock( prefix, "requestData", ", keys: "+ String.valueOf( keys));
      }
      return true;
    }
    
    if ( command.equals( "clearData") ) {
      try {
        DataManager.clearUserData();
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( CALLBACK_TAG, getClassname() + prefix +"problem invoking clearUserData()", ex);
      }
      finally {
        logAndUnblock( prefix, "clearData", null);
      }
      return true;
    }
    
    return false;
  } // actionDataBridgeOperations
  
  
/**
  * Handles the dialog bridge commands.
  * 
  * @param command to be processed
  * @param params array of parameters
  * @return true when the dialog was requested
  */
  private boolean actionJsShowDialog( String command, JSONArray params) {
    String prefix = TAG +".actionJSShowDialog -- ";
    
    if ( command.equals( "alertMessage") ) {
      try {
        // The page sends [title, message], while jsAlertMessage takes (message, title), so the
        // arguments are swapped here.
        String title = params.optString( 0, null);
        jsAlertMessage( params.optString( 1, null), title);
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, getClassname() + prefix +"problem invoking alertMessage", ex);
        return false;
      }
      finally {
        logAndUnblock( prefix, "alertMessage", null);
      }
      return true;
    }
    if ( command.equals( "confirmMessage") ) {
      try {
        // Page parameter order is title, message, positive label, negative label. promptMessage
        // adds a default value as a fifth entry, and any missing entry arrives as null.
        jsConfirmMessage( params.optString( 0, null), params.optString( 1, null), params.optString( 2, null),
                          params.optString( 3, null));
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, getClassname() + prefix +"problem invoking confirmMessage", ex);
        return false;
      }
      finally {
        logAndUnblock( prefix, "confirmMessage", null);
      }
      return true;
    }
    if ( command.equals( "promptMessage") ) {
      try {
        jsPromptMessage( params.optString( 0, null), params.optString( 1, null), params.optString( 2, null),
                         params.optString( 3, null), params.optString( 4, null));
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( CALLBACK_TAG, Log.ERROR, getClassname() + prefix +"problem invoking promptMessage", ex);
        return false;
      }
      finally {
        logAndUnblock( prefix, "promptMessage", null);
      }
      return true;
    }
    CLogger.log( TAG, Log.ERROR, prefix +"unexpected command: "+ command);
    return false;
  } // actionJsShowDialog
  
  
/**
  * Handles a single 'setSetting' command; some keys are handled natively, the rest are stored.
  * 
  * @param command should be 'setSetting'
  * @param params key and value
  * @return true when the command was processed
  */
  private boolean actionJavascriptSmAdd( String command, JSONArray params) {
    if ( !"setSetting".equals( command) ) {
      return false;
    }
    String key = null;
    Object value = null;
    boolean valid = false;
    try {
      key = params.getString( 0);
      value = params.get( 1);
      valid = !TextUtils.isEmpty( key);
    }
    catch ( JSONException jsex ) {
      CLogger.errorWithThrowable( CALLBACK_TAG, 
          "actionJavascriptSMAdd -- problem extracting 2 parameters (key, value) for "+ command, jsex);
      valid = false;
    }
    if ( !valid ) {
      return false;
    }
    
    boolean handled = false;
    // key is non-empty here: valid is false for a null or empty key, and a switch on a null String
    // would throw.
    switch ( key ) {
      case "Maps_TileLayerUrl":
        if ( value instanceof String ) {
          jsChangeTileUrl( (String) value);
          handled = true;
        }
        break;
      case "App_EnableNavigation":
      case "App_EnableRefresh":
      case "App_EnableWebView":
      case "App_EnableSettings": {
        String text = value.toString();
        
        // coerce numbers and boolean strings to Boolean
        
        boolean fromNumber = false;
        if ( value instanceof Number ) {
          // Numbers become Booleans: anything that normalizes to "0" gives FALSE and any other
          // number gives TRUE, so 1 or 2 enable and 0 disables.
          value = "0".equals( StringUtils.simplifyNumber( text)) ? Boolean.FALSE : Boolean.TRUE;
          fromNumber = true;
        }
        boolean fromString = false;
        if ( value instanceof String ) {
          // Only text that isBooleanString accepts is converted. Other strings stay Strings, fail
          // the Boolean test below, and are stored generically through jsSetSetting.
          if ( StringUtils.isBooleanString( text) ) {
            value = StringUtils.parseBoolean( text);
          }
          fromString = true;
        }
        if ( fromNumber ) {
          CLogger.log( TAG, Log.ERROR, "actionJavascriptSMAdd -- WARN; Expecting Bool, got Number: "+ text +" -> "+ value);
        }
        if ( fromString ) {
          CLogger.log( TAG, Log.ERROR, "actionJavascriptSMAdd -- WARN; Expecting Bool, got String: '"+ text +"' -> "+ value);
        }
        if ( value instanceof Boolean ) {
          boolean enable = (Boolean) value;
          if ( key.equals( "App_EnableSettings") ) {
            jsEnableSettings( enable);
            handled = true;
          }
          else if ( key.equals( "App_EnableRefresh") ) {
            jsEnableRefresh( enable);
            handled = true;
          }
          else if ( key.equals( "App_EnableNavigation") ) {
            jsEnableNavigation( enable);
            handled = true;
          }
          else if ( key.equals( "App_EnableWebView") ) {
            jsEnableWebView( enable);
            handled = true;
          }
          break;
        }
        CLogger.log( CALLBACK_TAG, Log.ERROR, 
            getClassname() +"actionJavascriptSMAdd -- expecting a boolean value for key: "+ key +"!...");
        break;
      }
      case "App_CurrentLocation":
        // An Integer id changes the location but leaves handled false, so the value is also stored
        // through jsSetSetting. A non-Integer value is marked handled and is neither acted on nor
        // stored.
        if ( value instanceof Integer ) {
          jsChangeLocation( (Integer) value);
          break;
        }
        handled = true;
        break;
      case "App_CurrentPage":
        // Saved through saveCurrentPage rather than stored as an ordinary setting.
        jsSetCurrentPage( value != null ? value.toString() : null);
        handled = true;
        break;
      default:
        break;
    }
    if ( !handled ) {
      jsSetSetting( key, value);
    }
    // Returns true for any valid key, whether the value was handled natively or stored.
    return true;
  } // actionJavascriptSmAdd
  
  
/**
  * Unlock JS API to proceed, if necessary.
  * 
  * @param prefix eg. function name (unused)
  * @param cmd which was last executed
  * @param detail optional text appended to the command
  */
  private void logAndUnblock( String prefix, String cmd, String detail ) {
    if ( !TextUtils.isEmpty( detail) ) {
      cmd = cmd +" "+ detail;
    }
    if ( this.jsApiIsLocked() ) {
      inject_unblockJSApi( cmd, RequestSource.BRIDGE );
    }
  } // logAndUnblock
  
/**
  * Build the intent used to open the exported GPX file in an external App.
  * @return the intent, or null when the file can't be shared.
  */
  private Intent makeGpxSharingIntent() {
    // The authority must match the FileProvider declared for the app, otherwise getUriForFile
    // throws and the route is not shared.
    final String authority = EvleDorApp.getAppContext().getPackageName() +".cp.file";
    
    File gpxFile = FileUtils.getFilesDirFile( "exported/pwclient-route.gpx");
    if ( gpxFile == null ) {
      return( null);                            // FAILED -- no GPX file for exportation ...
    }
    
    Uri gpxUri;
    try {
      PWFragmentActivityBase activity = this.getParentActivity();
      if ( activity != null ) {
        gpxUri = FileProvider.getUriForFile( activity, authority, gpxFile); 
      }
      else {
        gpxUri = null;
      }
    }
    catch( Exception ex) {
      CLogger.warnWithThrowable( TAG, "makeGPXFileSharingIntent -- the route can't be shared: ", ex);
      gpxUri = null;
    }
    
    if ( gpxUri == null ) {
      return( null);                            // FAILED -- Unable to export GPX file
    }
    
    Intent intent = new Intent( Intent.ACTION_VIEW, gpxUri);
    intent.setDataAndType( gpxUri, "application/gpx+xml");
    // Lets the receiving App read the content URI without storage permission.
    intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  } // makeGpxSharingIntent
  
  
/**
  * Stops the spinner animation and resets the spinner state
  */
  public void stopSpinner() {
    cleanupSpinner();
    CLogger.error( TAG, "stopSpinner -- resetting state");
    // Resets the shared spinner state, unlike cleanupSpinner, so isSpinnerActive turns false and
    // the refresh item becomes eligible again.
    ForecastManager.setSpinnerState(false);
  }

 
  /**
  * If the undim task is running, ask it to stop
  */
  private void stopUndimTask() {
    synchronized( lock ) {
      if (undimTask != null) {
        // The stop flag is set before the interrupt, so the sleep the interrupt wakes sees the
        // stop request and ends the wait without undimming.
        undimTask.markDone();
        undimTask.interruptTask();
      }
    }
  }
  
/**
  * Return true when the undim task is running
  */
  private boolean isUndimTaskRunning() {
    synchronized( lock ) {
      return undimTask != null;
    }
  }
  
/**
  * Returns the remapped url for the current page
  *
  * @param useMappedUrl when true, the mapping name (if any) replaces the current page
  * @return mappedUrl
  */
  private String getMappedUrl(boolean useMappedUrl) {
    String mta = TAG + "." + MAP + " -- "; 
    String pageName = SettingsManager.getCurrentPage();

    // Only loadUrl passes true. isShowingMappedUrl passes false, so checking the mapping never
    // rewrites the saved current page.
    if(mappingName != null && useMappedUrl) { //only if mapping exists
      CLogger.info(MAP,"Replacing pageName("+pageName+") with mappingName("+mappingName+")");
      pageName = mappingName;
      SettingsManager.saveCurrentPage(pageName, RequestSource.NATIVE);
    }

    try {
      // A null current page is logged and replaced by "", so UrlMapHelper.remapUrl always gets a
      // non-null name.
      Objects.requireNonNull(pageName, "CURRENT_PAGE_KEY is null. Using '' instead");
    } catch(Exception ex) {
      CLogger.logWithPriority(MAP, Log.ERROR, mta + "problem: ", ex);
      pageName = ""; //avoid NPE
    }
      
    String mappedUrl = UrlMapHelper.remapUrl(pageName); 
    CLogger.debugTagged(MAP, "mappedUrl is: " + mappedUrl);
    return(mappedUrl);

  }//getMappedUrl


/**
 * On the 'ForecastAlerts' page, tell the user (once) when the notification permission was denied
 */
  private void checkPushNotificationPerms() {
    boolean isWeatherAlerts = "ForecastAlerts".equals( SettingsManager.getCurrentPage() );

    if ( isWeatherAlerts && isWeatherAlerts && NotifyPermissions.requiresNotifyPermission() 
         && !NotifyPermissions.hasPermissions() ) {
      PermissionStatus statusResult = NotifyPermissions.getPermissionStatus( true);
      
      if ( PermissionStatus.PERMS_DENIED == statusResult ) {
        // The previous value is read before the flag is set to TRUE, so the snackbar is shown only
        // the first time the permission is found denied.
        boolean didNotifyUserBefore = SettingsManager.getSettingAsBooleanWithConversion( "Internal_PushNotifyPermsDenied" );
        SettingsManager.addSettingNatively( "Internal_PushNotifyPermsDenied", Boolean.TRUE, "checkPushNotificationPerms" );
        
        if ( !didNotifyUserBefore ) {
          String msgTitle = "Notifications disabled; required permission not granted";
          String msgBody =   "\n\tTo change, edit EvleDor app's \"Notifications\" permission using the (Android) Settings app."; 
          String approved = "Ok";
          int bgColour = R.color.snackbar_permissionrequestfailed_background_colour;

          showSnackbarMessageWithListener( msgTitle, msgBody, approved, bgColour );
        }
      }
    }
  }

/**
  * Start the spinner
  */
  public void showSpinner() {
  	CLogger.error( TAG, "Start Spinnner...");
    // The state is set before the menu refresh, so onPrepareMenu sees the spinner as active and
    // starts it on the refresh item.
    ForecastManager.setSpinnerState(true);
    showPageMenu();       // both cog and refresh menu items
  }


/**
  * Return menu title, based on the selected menu row
  *
  * @return menu title, "Menu" when none is known
  */
  public String getMenuTitle3() {
    MenuRow row = MenuStatus.getInstance().getSelection();
    boolean isLocation = row.isLocationRow();
    
    if ( !isLocation ) {
      String menuKey = row.getMenuKey();
      if ( menuKey != null ) {
        PWFragmentActivityBase parent = this.getParentActivity();
        if ( parent != null ) {
          String value = StringUtils.getStringResource( menuKey, parent );
          // When the resource lookup fails, menuTitle keeps its previous value. "Menu" is used
          // only when none was ever set.
          if ( !TextUtils.isEmpty( value) ) {
            menuTitle = value;
          }
        }
      }
    }
    else if ( isLocation ) {
      menuTitle = AppClient.getCurrentLocationLabel();
    }
    
    if ( menuTitle == null ) {
      menuTitle = "Menu";
    }
    return menuTitle;
  } // getMenuTitle3
  
  /**
  * Begins loading user's forecast names and locations
  */
  @Override
  protected void loadData() {
    DataChangeListeningActivity activity = (DataChangeListeningActivity) getParentActivity();
    if ( activity != null ) {
      showSpinner();
      activity.requestUserForecastKeys( com.evledor.task.RefreshType.USER_INITIATED);
    }
  }

  /**
  * Load the last url, or finish the fragment when there is none (outside the menu activity).
  */
  @Override
  protected void loadDefaultUrl() {
    final String lduma = TAG;
    final boolean inMenuActivity = this.getParentActivity() instanceof MenuActivity;
    final boolean mannedFragment;

    if ( inMenuActivity ) {
      CLogger.debugTagged( lduma, "loadDefaultUrl -- splitPaneMode? "+ SettingsManager.isSplitPaneMode() );
      mannedFragment = false;
    }
    else {
      mannedFragment = true;
    }
    // An already loaded url is reused. Outside MenuActivity, having no url finishes the fragment.
    // In MenuActivity it only warns, and only when the contract has no pending action.
    if ( loadedUrl != null ) {
      loadUrlUsingCache( this.loadedUrl);
      return;
    }
    showHideLoadingIndicator( false);
    if ( mannedFragment ) {
      CLogger.log( lduma, Log.ERROR, "loadDefaultUrl -- no URL to load. finishingFragment");
      this.finishFragment();
      return;
    }
    ContentContract contract = this.getContract();
    boolean noAction = (contract == null) ? true : !contract.isLoadingSuppressed();
    if ( noAction ) {
      CLogger.log( lduma, Log.WARN, "WARNING: loadDefaultUrl -- no url, and no action taken. Is that what you wanted?");
    }
  }

/**
  * Stops the action bar spinner.
  */
  @Override
  protected void hideActionbarSpinner() {
    stopSpinner();
  }


  @Override
  protected void hideRefreshMenu() {
    // Only records the choice. The new value takes effect when the invalidated menu is prepared
    // again.
    refreshMenuShown = false;
    invalidateMenuHost();
  }

/**
  * Select the menu page with the given id, unless it is already selected.
  *
  * @param pageId of the page
  * @return true when the page was selected
  */
  @Override
  public boolean loadPageWithId( String pageId) {
    String lpwma = TAG +".loadPageWithId -- ";
    MenuRow row = MainMenu.findItem( pageId, false);
    if ( row == null ) {					// unknown pageId submitted
      CLogger.log( TAG, Log.ERROR, lpwma +"failed to find page with 'id': "+ pageId);
      return false;
    }
    
    boolean matches = MenuStatus.getInstance().rowMatches( row);
    CLogger.log( TAG, Log.ERROR, lpwma +"reloadWebview: "+ !matches );
    // Returns false when the row is already selected. The page id is set on the contract before
    // the row is selected.
    if ( matches ) {
      return false;
    }
    ContentContract contract = this.getContract();
    if ( contract == null ) {
      CLogger.log( TAG, Log.ERROR, lpwma +"contract was null");
      return false;
    }
    contract.setPageId( pageId);
    contract.loadPage( row);
    return true;
	} // loadPageWithId
  
/**
  * Return flag indicating if a page was loaded.
  * @return true if so ...
  */
  protected boolean isPageLoaded() {
    return pageLoaded;
  }
  
/**
  * Set flag indicating if a page was loaded.
  * @param loaded new value
  */
  protected void setPageLoaded( boolean loaded) {
    this.pageLoaded = loaded;
  }
  
  /**
  * Clears the spinner, unless the fragment is finishing.
  */
  @Override
  public void onHide() {
    // When the fragment is finishing, the spinner is left as it is.
    if ( !this.fragmentIsFinishing() ) {
      clearSpinner();
    }
    else {
      CLogger.debugTagged( TAG, "onHide -- fragment exiting. Not resetting Action bar");
    }
    super.onHide();
  } // onHide
  
/**
  * Called when the web client finished loading the page.
  * 
  * @param url of loaded page.
  */
  @Override
  public void onPageFinished( String url ) {
    // Exceptions are caught so a failure here never propagates into the web client callback.
    try {
      super.onPageFinished( url);
      onPageLoaded2( url);
    }
    catch( Exception ex) {
      CLogger.logWithPriority( TAG, Log.ERROR, "problem in onPageFinished: ", ex);
    }
  }
  

  @Override
  public void onPause() {
    CLogger.debugTagged( TAG, "ContentFragment.onPause...");
    
    super.onPause();
    // Pausing hides the fragment, so the spinner stops while it is not visible.
    this.onHide();
  }


  @Override
  public void onResume() {
    CLogger.debugTagged( TAG, "ContentFragment.onResume...");
    super.onResume();
  }


  @Override
  protected boolean refreshMenuVisible() {
    return refreshMenuShown;
  }


  /**
  * Refresh requested -- reload, inject settings or update the title
  *
  * @param mode of refresh being requested
  */
  @Override
  public void refreshPage( RefreshMode mode ) {
  
    RefreshType type;
    if ( RefreshMode.FORCED == mode ) {
      CLogger.debugTagged( refreshLogTag, "refreshPage -- Forced Reload");
      type = RefreshType.RELOAD;
    }
    else {
      type = getRefreshType();
    }
    boolean offline = SettingsManager.isOffline();
    boolean doConnect = testForConnection();
    
    // Coming back online always forces a full reload, even when getRefreshType asked for less.
    if ( offline  &&  doConnect ) {
      CLogger.debugTagged( refreshLogTag, "refreshPage -- Forced Reload (Offline > Online)");
      type = RefreshType.RELOAD;
    }
    
    // now decide which type of refresh we'll do ...
    
    if ( RefreshType.RELOAD == type ) {
      CLogger.info( TAG, "refreshPage -- requesting reload of url");
      reloadUrl();
    }
    else {
      // type holds exactly one value, so at most one of the branches below runs, and the page menu
      // is refreshed after any non-reload type.
      if ( RefreshType.INJECT_SETTINGS == type ) {
        CLogger.info( TAG, "refreshPage -- requesting injection of settings");
        SettingsManager.notifyServerChangesForWebview( this);
      }
      
      if ( RefreshType.UPDATE_TITLE == type ) {
        CLogger.info( TAG, "refreshPage -- requesting title update");
        updateTitle( "refreshPage");
      }
    
      if ( RefreshType.NOT_REQUIRED == type ) {
        CLogger.debugTagged( TAG, "refreshPage -- no injection/reload required");
      }
      
      showPageMenu();
    }
    CLogger.debugTagged( TAG, "refreshPage... done");
  }
  
  /**
  * Ask the contract to reload the currently selected page
  */
  @Override
  protected void reloadCurrentlySelectedPage() {
    ContentContract contract = this.getContract();

    if ( contract == null ) {
      String msg = "reloadCurrentlySelectedPage -- Contract was null!";
      CLogger.log( TAG, Log.ERROR, msg);
    }
    else {
      contract.reloadCurrentPage();
    } 
  } // reloadCurrentlySelectedPage

  
/**
  * Set the Title for when this Fragment renders itself in the Activity's ActionBar.
  * 
  * @param title to use in the action bar
  */
  public void setTitle( String title) {
    String mta = TAG +".setTitle -- ";
    ActionBarManager.getInstance().setTitle( title, mta);
  }
  

  @Override
  protected void setupDone() {
    resetCamera();
    super.setupDone();
  }
  
  
/**
  * Registers the launcher used to open the settings pages.
  */
  @Override
  protected void setupFragmentResultCallbacks() {

    super.setupFragmentResultCallbacks();
    
    // define the launcher we'll use to open the settings page ...
    
    settingsLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() { 
        @Override
        public void onActivityResult( ActivityResult result) {
          if ( result.getResultCode() != Activity.RESULT_OK ) {
            return;
          }
          CLogger.debugTagged( TAG, "<SettingsLauncher>.onActivityResult -- returned 'RESULT_OK'");
                                                
          // unpack extras found in the returned Intent
          
          Intent intent = result.getData();
          // A missing result Intent is treated like one without extras.
          Bundle extras = (intent == null ? new Intent() : intent).getExtras();
          if ( extras == null ) {
            CLogger.log( TAG, Log.DEBUG, "<SettingsLauncher>.onActivityResult -- preference activity returned without 'extras'... oops");
            return;
          }

          String changeList = extras.getString( "com.evledor.pref.change.list");
          if ( changeList != null ) {
            
            CLogger.debugTagged( TAG, "<SettingsLauncher>.onActivityResult -- these settings were changed for the top-level settings class: "+ changeList );
            
            int listLength = changeList.length();
            if ( 2 == listLength ) {
              CLogger.debugTagged( TAG, "<SettingsLauncher>.onActivityResult -- so _NO_ changes to GUI settings (at the top level)");
            }
            
            // convert the bracketed, comma separated list
            
            ArrayList guiKeys = null;
            
            if ( listLength > 2 ) {
              // The change list arrives as bracketed text. "[a, b]" gives the keys "a" and "b",
              // and "[]" (length 2) means no top-level GUI changes.
              String inner = changeList.substring( 1, listLength-1);       // strip brackets
              // The separator is a comma followed by at most one space, so "[a,b]" and "[a, b]"
              // split the same way.
              guiKeys = new ArrayList<>( Arrays.asList( inner.split( ",[ ]?")) );
              SettingsManager.updateSettingsFromGUIChanges( guiKeys);
            }
            
            ArrayList<String> changedKeyList = SettingsManager.changedKeyList();
            // Set from the settings manager's changed-key list, not only from the GUI keys parsed
            // above. Both lists are cleared right after use.
            settingsLaunched = changedKeyList != null  &&  changedKeyList.size() > 0;
            if ( guiKeys != null) {
              guiKeys.clear();
            }
            if ( changedKeyList != null) {
              changedKeyList.clear();
            }
          }
          
          // Once setupPage has run, the returned page extras are ignored and the current page
          // stays as it is.
          if ( !pageSetupDone ) {
            String url = extras.getString( "com.evledor.mobile.android.menu.EXTRA_URL");
            String mappingName = extras.getString( "com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
            String title = extras.getString( "com.evledor.mobile.android.menu.EXTRA_TITLE");
            boolean showUpdateTimes = extras.getBoolean( "com.evledor.mobile.android.menu.EXTRA_SHOWUPDATETIMES" );
            
            if ( url == null ) {
              CLogger.debugTagged( TAG, "<SettingsLauncher>.onActivityResult -- problem returning from settings page. Bundle extras empty.");
              return;
            }

            ContentFragment.this.setupPage( title, mappingName, showUpdateTimes );
            ContentFragment.this.loadUrl( url );
          }
        }
      });

    PWActivityBase.launcherNonNull( settingsLauncher, "'mSettingsLauncher' is null");
    
  } // setupFragmentResultCallbacks

/**
  * Finishes the fragment, and its activity unless that is the menu activity
  */
  @Override
  public void finishFragment() {
    CLogger.info( TAG, this.getClassname() +" -- finishFragment..." );
    
    super.finishFragment();
    
    // attempt to close the Activity
    
    Activity activity = (AppCompatActivity) getActivity();
    // MenuActivity hosts the menu and is left running. Any other host activity is finished with
    // the fragment.
    if ( !(activity instanceof MenuActivity)  &&  activity != null ) {
      activity.finish();
    }
  } // finishFragment
  

  /**
  * @return launcher to use with upgrade purchase flow, or null
  */
  @Override
  public ActivityResultLauncher<Intent> getBillingLauncher() {
    try {
      ContentContract contract = this.getContract();
      // Null when there is no contract or reading it fails.
      if ( contract != null ) {
        return contract.getBillingLauncher2();
      }
      return null;
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, "getBillingLauncher -- problem: ", ex );
      return null;
    }
  }
  
  
/**
  * Show or hide the settings 'cog' menu item
  *
  * @param menu reference to use
  * @param show true to show
  * @return true when the item is now visible
  */
  private boolean showHideCogMenuItem( Menu menu, boolean show) {
    if ( show  &&  !hasSettingsClass() ) {
      CLogger.warn( TAG, "showHideCogMenuItem hiding cog because no class name for settings page!");
      show = false;
    }
    MenuItem item = menu.findItem( R.id.menu_settings_cog);
    if ( item != null ) {
      String vis = show ? "V" : "Inv";
      CLogger.debugTagged( TAG, "Cog menu is now: "+ vis +"isible");
      item.setVisible( show);
      return show;
    }
    CLogger.debugTagged( TAG, "Unable to find cog menu item");
    return false;
  }
  
  
/**
  * Hide the proxy menu item
  *
  * @param menu reference to use
  */
  private void applyProxyMenuItem( Menu menu) {
    MenuItem item = menu.findItem( R.id.menu_has_proxy);
    if ( item != null ) {
      PWConnectionHelper.hasProxy();
      item.setVisible( false);
      return;
    }
    CLogger.error( TAG, "Unable to find 'proxy' menu item!");
  }
  
  
/**
  * Refresh the fragment's menu items
  *
  * @param enable requested state (logged only)
  */
  private void enableFragmentMenuItems( boolean enable) {
    CLogger.debugTagged( TAG, "enableFragmentMenuItems? "+ enable);
    refreshMenuForFragment();
  }
  
  
/**
  * Set refresh menu item's visibility
  *
  * @param menu reference to use
  * @param visible  flag (usually TRUE)
  */
  private void applyRefreshMenuItem( Menu menu, boolean visible) {
    MenuItem item = menu.findItem( R.id.menu_refresh_forecast);
    if ( item != null ) {
      String vis = visible ? "V" : "Inv"; 
      // While the spinner runs, visibility is left alone so the spinner action view stays shown.
      // The item is still cached for the dim and undim calls.
      if ( !isSpinnerActive() ) {
        CLogger.debugTagged( TAG, "Refresh menu is now: "+ vis +"isible");
        item.setVisible(visible);
      }
      refreshMenuItem = item;     // cache
    }
    else {
      CLogger.error( TAG, "Unable to find refresh menu item!");
    }
  } // applyRefreshMenuItem
  
  
/**
  * Replace the menu item's view with an animated spinner
  *
  * @param item the refresh menu item
  */
  private void startSpinnerOnItem( MenuItem item) {
    if ( item == null ) {
      CLogger.debugTagged( TAG, "startSpinnerForMenuItem -- menu item is null!");
      return;
    }
    // An item that already has an action view is taken as already spinning, so a second spinner is
    // never stacked on it.
    if ( item.getActionView() != null ) {
      CLogger.debugTagged( TAG, "startSpinnerForMenuItem -- item already animated?");
      return;
    }
    try {
      Context ctx = getParentActivity();
      if ( ctx != null ) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        if ( inflater != null ) {
          spinnerView = (ImageView) inflater.inflate( R.layout.iv_action_spinner, null);
          Animation animation = AnimationUtils.loadAnimation( ctx, R.anim.rotate_spinner);
          // Repeats until clearSpinner clears the animation.
          animation.setRepeatCount( Animation.INFINITE);
          spinnerView.startAnimation( animation);
          item.setActionView( spinnerView);
        }
      }
    }
    catch ( Exception ex ) {
      CLogger.errorWithThrowable( TAG, "startSpinnerForMenuItem - problem animating spinner", ex);
    }
  }
  
  
/**
  * Dims the refresh menu item and starts the task that undims it again, or hides it.
  *
  * @param menuItem the refresh menu item
  * @param show true to dim (and later undim), false to hide
  */
  private void updateRefreshMenuItem( MenuItem menuItem, boolean show) {
    if ( menuItem == null ) {
      return;
    }
    boolean visible = menuItem.isVisible();
    if ( show ) {
      // Dims only when no refresh is pending. A visible item is hidden when show is false.
      if ( pendingRefresh == null ) {
        dimRefreshMenu();
        ensureUndimTask();
      }
    }
    else if ( visible ) {
      menuItem.setVisible( false);
      refreshMenuForFragment();
    }
  }
  
  
/**
  * Disable the refresh menu icon for a period of time, then undim it again.
  */
  @Override
  protected void temporarilyDisableRefreshMenu() {
    MenuItem menuItem = refreshMenuItem;
    // No effect until the menu has been prepared and the refresh item is visible.
    if ( menuItem == null  ||  !menuItem.isVisible() ) {
      return;
    }
    updateRefreshMenuItem( menuItem, true);
  }
  
  
  @Override
  protected void undimRefreshMenuIcon() {
    // Stops a pending undim task and undims right away, on the UI thread or via a posted runnable.
    // The lock is reentrant, so the nested synchronized calls don't block. With no task running,
    // the icon is left as it is.
    synchronized( lock ) {
      if ( isUndimTaskRunning() ) {
        stopUndimTask();
        undimRefreshMenu();
      }
    }
  }
  
  
  @Override
  protected boolean upgradeCapable() {
    return true;
  }
  
  
  @Override
  protected void showActionbarSpinner() {
    showSpinner();
  }
  
  
  @Override
  protected void showRefreshMenu() {
    refreshMenuShown = true;
    invalidateMenuHost();
  }
  
  
/**
  * Shows the snackbar message, unless the snackbar is already in use.
  */
  @Override
  protected void showSnackbarMessage( String title, String message) {
    // While the permission snackbar is showing, other messages are dropped, not queued.
    if ( getPermissionSnackbar() != null ) {
      String titleText = title == null ? "-null-" : title;
      CLogger.log( TAG, Log.VERBOSE, "showSnackbarMessage -- snackbar already in use! NOT displaying this >> {title: "+ titleText
                   +" , message: "+ message +"}");
      return;
    }
    super.showSnackbarMessage( title, message);
  }
  
  
  @Override
  protected void signalApplyInsets() {
    String mta = TAG +".signalApplyInsets -- ";
    try {
      ContractFragment.ContractCallback contract = this.getContract();
      if ( contract == null ) {
        CLogger.log( TAG, Log.ERROR, mta +"Contract was null!");
        return;
      }
      contract.onContractEvent();
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, mta +"problem: ", ex);
    }
  }
  
  
/**
  * Launch the WebView activity for the url.
  *
  * @param urlIn to load
  * @return true when activity was launched.
  */
  public boolean launchWebviewActivity(String urlIn) {
    String lwvma = "launchWebviewActivity -- ";
    
    // Needs a url, network access and a contract. It returns false otherwise.
    if(urlIn != null) {                         // have to have a url to load
      try {
        if ( !PWConnectionHelper.isNetworkAvailable() ) {
          CLogger.log( TAG, Log.ERROR, lwvma +"no internet; skipping");
          return false;
        }
        ContentContract contract = this.getContract();
        if ( contract != null ) {
          contract.launchWebview( urlIn );
          return true;
        }
      }
      catch ( Exception ex ) {
        CLogger.logWithPriority( TAG, Log.ERROR, lwvma +"problem: ", ex);
      }
    }
    return false;
  }
  
/**
  * Ask the contract to start finding a location
  */
  private void jsFindLocation() {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsFindLocation");
    final ContentContract contract = this.getContract();
    if ( contract != null ) {
      contract.onPageLoaded();
    }
    
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsFindLocation");
  }
  

/**
  * Handler for webpage requests to open a help article.
  *
  * @param articleId is stringified long (article identifier)
  */
  private void jsOpenArticle( String articleId) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsOpenArticle");
    Runnable openArticleRunnable = () -> PWIntercomHelper.openHelpArticle( articleId);

    Handler handler = getHandler();
    if ( handler != null ) {
      handler.post( openArticleRunnable);
    }

    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsOpenArticle");
  }
    
  
  /**
  * Handler for webpage requests to open Intercom Messenger.
  */
  private void jsOpenMessenger() {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsOpenMessenger");
    Runnable openRunnable = () -> PWIntercomHelper.openIntercomMessenger();
    
    Handler handler = getHandler();
    if ( handler != null ) {
      handler.post( openRunnable);
    }
      
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsOpenMessenger");
  }
  
/**
  * Call AppCommon to show an alert
  *
  * @param message to display
  * @param title of the alert
  */
  private void jsAlertMessage(String message, String title) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsAlertMessage");
    
    try {
      AppCommon app = AppCommon.getInstance();
      if(app == null) {
        CLogger.log(TAG, Log.ERROR, "jsAlertMessage -- AppCommon is null! Exiting");
        return;
      }
      app.showAlert( message, title);
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, "jsAlertMessage -- problem: ", ex);
    }
    
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsAlertMessage");
  }
  
/**
  * Call AppCommon to ask the user for confirmation
  */
  private void jsConfirmMessage(String title, String message, String posBtnLabel, String negBtnLabel) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsConfirmMessage");
    
    try {
      AppCommon app = AppCommon.getInstance();
      if(app == null) {
        CLogger.log(TAG, Log.ERROR, "jsConfirmMessage -- AppCommon is null! Exiting");
        return;
      }
      app.showConfirm( message, title, posBtnLabel, negBtnLabel);
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, "jsConfirmMessage -- problem: ", ex);
    }
    
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsConfirmMessage");
  }
  
/**
  * Call AppCommon to prompt the user
  *
  * @param title as the prompt title
  * @param message to display in the body of the prompt
  * @param posBtnLabel for the 'positive result' button
  * @param negBtnLabel for the 'negative result' button
  * @param defValue default value used
  */
  private void jsPromptMessage(String title, String message, String posBtnLabel, String negBtnLabel, String defValue) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsPromptMessage");
    
    try {
      AppCommon app = AppCommon.getInstance();
      if(app == null) {
        CLogger.log(TAG, Log.ERROR, "jsPromptMessage -- AppCommon is null! Exiting");
        return;
      }
      app.showPrompt( message, title, defValue, posBtnLabel, negBtnLabel);
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, "jsPromptMessage -- problem: ", ex);
    }
    
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsPromptMessage");
  }
  
/**
  * Send off a request for data.
  * 
  * @param keys as JSON array or null.
  */
  private void jsRequestData( JSONArray keys) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsRequestData");
    DataManager.requestData( keys);
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsRequestData");
  }
  

/**
  * Injects all app settings into the webview.
  */
  private void jsRequestSettings() {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsRequestSettings");
    
    JSONObject json = new JSONObject();
    
    try {
      // Subclasses can transform the settings. An empty object is injected when this fails, and
      // injection always runs, so the page always gets a reply.
      json = transformSettingsJson( SettingsManager.requestSettings());
    }
    catch ( Exception ex ) {
      CLogger.errorWithThrowable( CALLBACK_TAG, "problem in jsRequestSettings(native): ", ex);
    }
    finally {
      inject_updatedSettings( json, new JSONObject(), "requestSettings", RequestSource.BRIDGE);
    }
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsRequestSettings");
  } // jsRequestSettings
  
  
/**
  * Stores a data value sent by the webview.
  */
  private void jsSetData( String key, Object value, long timestamp) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsSetData");
    if ( !(value instanceof String) ) {
      CLogger.debugTagged( CALLBACK_TAG, "jsSetData -- value is not a string !!!");
    }
    DataManager.addData( key, value, timestamp, RequestSource.BRIDGE, null);
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsSetData");
  }
  
  
/**
  * Stores a setting sent by the webview.
  */
  private void jsSetSetting( String key, Object value) {
    if ( key == null ) {
      CLogger.debugTagged( TAG, "jsSetSettingkey is null. Ignoring");
      return;
    }
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsSetSetting; "+ key +" == "+ value);
    // JSONObject.NULL from the bridge is stored as Java null.
    if ( value != null  &&  value.equals( JSONObject.NULL) ) {
      value = null;
    }
    // Integers and other unexpected types are only logged. Every value is still stored.
    if ( value != null  &&  !(value instanceof String)  &&  !(value instanceof Boolean)  &&  !(value instanceof Long)
         &&  !(value instanceof Double) ) {
      if ( value instanceof Integer ) {
        CLogger.info( CALLBACK_TAG, " jsSetSetting -- value is an Integer");
      }
      else {
        CLogger.error( CALLBACK_TAG, " jsSetSetting -- value not one of: boolean | double | long | string | nor -null- ; "
                       + value.getClass().getSimpleName());
      }
    }
    SettingsManager.addSetting( key, value, "jsSetSetting", RequestSource.BRIDGE);
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsSetSetting");
  }
  
  
/**
  * Exports the route on the UI thread and offers the GPX file to other Apps.
  *
  * @param fileSpec of the route
  * @param nameFmt format of the export
  */
  private void jsExportRoute( final String fileSpec, final String nameFmt) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsExportRoute");
    if ( TextUtils.isEmpty( fileSpec)  ||  TextUtils.isEmpty( nameFmt) ) {
      throw new IllegalArgumentException( "jsExportRoute -- invalid/empty args");
    }
    // The export and the chooser run on the handler's thread. With no handler the export is
    // dropped and only logged.
    Runnable exportRunnable = new Runnable() {
      @Override
      public void run() {
        final String strategy = "provider";
        JSONArray args = new JSONArray();
        args.put( fileSpec);
        args.put( nameFmt);
        args.put( strategy);
        String exported = doExportRoute( args);
        boolean done = false;
        if ( exported != null ) {
          if ( "file".equals( strategy) ) {
            String dirName = getExportDirName();
            AppUtils.showToast( !TextUtils.isEmpty( dirName)
                ? String.format( Locale.US, "File exported to '%s'", dirName) : "Export failed");
            return;
          }
          Intent intent = makeGpxSharingIntent();
          if ( intent != null ) {
            try {
              done = tryStartGpxChooser( intent);
            }
            catch ( ActivityNotFoundException anfex ) {
              CLogger.logWithPriority( TAG, Log.WARN, "jsExportRoute -- no suitable app for GPX export: ", anfex);
            }
          }
          if ( !done ) {
            showNoSuitableAppDialog();
          }
        }
        if ( !done ) {
          CLogger.log( TAG, Log.WARN, "jsExportRoute -- (provider-based) exported route failed");
        }
      }
    };
    Handler handler = getHandler();
    if ( handler == null ) {
      CLogger.log( TAG, Log.ERROR, "jsExportRoute -- handler was null. Can't post export runnable. Exiting!");
    }
    else {
      handler.post( exportRunnable);
    }
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsExportRoute");
  }
  
  
/**
  * Writes the route and reads back the export result.
  *
  * @param args file spec, format and strategy
  * @return the exported result, or null on failure
  */
  private String doExportRoute( JSONArray args) {
    // Clears the saved export parameters and directory first, so runPendingExportRoute can't start
    // the same export twice and an old directory name never shows up for this run.
    setExportRoute( null, null);
    setExportDirName( null);
    RouteExportHelper.exportRoute( args);
    // exportRoute leaves its result in the "RouteExport" data object. If that object or one of its
    // required keys is missing, the export counts as failed (null).
    JSONObject result = DataManager.getDataAsJSONObject( "RouteExport");
    if ( result == null ) {
      return null;
    }
    try {
      String exported = result.getString( "exported");
      int readCount = result.getInt( "rtept_read_count");
      int writeCount = result.getInt( "rtept_write_count");
      String dirName = result.optString( "external_dir_name");
      if ( !TextUtils.isEmpty( dirName) ) {
        setExportDirName( dirName);
      }
      // A count mismatch only warns the user. The export is still returned as successful.
      if ( readCount != writeCount ) {
        AppUtils.showToast( "Exporting Route -- # samples written is smaller (duplicates?).");
        return exported;
      }
      CLogger.info( TAG, "doExportRoute -- "+ writeCount +" samples were written");
      return exported;
    }
    catch ( Exception ex ) {
      CLogger.errorWithThrowable( TAG, "doExportRoute -- problem getting exported result", ex);
      return null;
    }
  }
  

/**
  * Enable/disable navigation as indicated by the enable parameter.
  *
  * @param enable to enable navigation
  */
  private void applyNavigationEnabled( boolean enable) {
    try {
      ThreadPreconditions.checkOnMainThread();
      SettingsManager.addSetting( "App_EnableNavigation", enable, "doEnableNavigation -- ", RequestSource.BRIDGE);
      updateMenuAfterChange( enable);
    }
    catch( Exception ex) {
      CLogger.logWithPriority( TAG, Log.ERROR, "doEnableNavigation -- problem: ", ex);
    }
  }
  
/**
  * Enable/disable refresh item as indicated by the enable parameter.
  *
  * @param enable to enable refresh item
  */
  private void applyRefreshEnabled( boolean enable) {
    try {
      ThreadPreconditions.checkOnMainThread();
      SettingsManager.setRefreshEnabled( enable, "doEnableRefreshIcon -- ", RequestSource.BRIDGE );
      if ( enable ) {
        // Enabling refresh shows the icons directly, since showHideSettingsMenu would not show
        // them again once hidden.
        setMenuIconsVisible( true);
      }
      updateMenuAfterChange( true);
    }
    catch( Exception ex) {
      CLogger.logWithPriority( TAG, Log.ERROR, "doEnableRefreshIcon -- problem: ", ex);
    }
  }
  
/**
  * Enable/disable the settings item as indicated by the enable parameter.
  *
  * @param enable to enable the settings item
  */
  private void applySettingsEnabled( boolean enable) {
    try {
      ThreadPreconditions.checkOnMainThread();
      SettingsManager.setSettingsEnabled( enable, "doEnableSettingsIcon -- ", RequestSource.BRIDGE );
      showHideSettingsMenu( enable);
      updateMenuAfterChange( true);
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority(TAG, Log.ERROR, "doEnableSettingsIcon -- problem: ", ex);
    }
  }
  
/**
  * Enable/disable the webview; while disabled the circular spinner is shown.
  *
  * @param enable to enable the webview
  */
  private void applyWebviewEnabled( boolean enable) {
    boolean showCircularSpinner = !enable;
    try {
      ThreadPreconditions.checkOnMainThread();
      if ( PWGWebViewFragment.logAutoEnableUpdates() ) {
        CLogger.log( PWGWebViewFragment.logAutoEnableTag(), Log.VERBOSE, "doEnableWebview -- enable: "+ enable);
      }
      // Stores null rather than the passed flag for App_EnableWebView.
      SettingsManager.addSetting( "App_EnableWebView", null, "doEnableWebview -- ", RequestSource.BRIDGE);
      showHideCircularSpinner( showCircularSpinner);
      // Any pending auto-enable is cancelled first, and disabling schedules a new one, so at most
      // one is pending.
      cancelAutoEnableWebview();
      if ( !enable ) {
        autoEnableWebview();
      }
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, "doEnableWebview -- problem: ", ex);
    }
  }
  
  
/**
  * Decide whether the back button is shown and enabled.
  *
  * @param enable true to consult the 'App_EnableNavigation' setting
  */
  private void setupBackButton( boolean enable) {
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // A back button is offered only inside ContentActivity or AddLocationActivity, never in
    // MenuActivity.
    boolean navigable = !(activity instanceof MenuActivity)
        && ( activity instanceof ContentActivity  ||  activity instanceof AddLocationActivity );
    boolean visible = navigable;
    // The App_EnableNavigation setting is read only when enable is true. If reading it fails,
    // navigation stays enabled.
    if ( enable  &&  navigable ) {
      boolean navEnabled = true;
      try {
        navEnabled = SettingsManager.getSettingAsBoolean( "App_EnableNavigation");
      }
      catch ( Exception ex ) {
        CLogger.errorWithThrowable( TAG, "problem in setupBackButton", ex);
      }
      if ( !navEnabled ) {
        CLogger.info( TAG, "setupBackButton -- disabling navigation [setting false]");
        navigable = false;
        visible = false;
      }
    }
    // The back button is enabled only while it is visible.
    backButtonEnabled = visible ? navigable : false;
    backButtonVisible = visible;
  }
  
  
/**
  * Return the settings class name of the current page
  */
  private String getSettingsClassName() {
    return settingsClassName;
  }
  
  
/**
  * Set up this fragment for a page.
  *
  * @param title for the action bar
  * @param mapping page mapping name (whitespace is removed)
  * @param showUpdateTimes flag from the menu
  */
  public void setupPage( String title, String mapping, boolean showUpdateTimes) {
    CLogger.debugTagged( TAG, "setupPage -- title="+ title +" ; mapping="+ mapping);
    pageTitle = title;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // Whitespace is removed from the mapping name, so "Wind Map" becomes "WindMap".
    mappingName = mapping == null ? null : mapping.replaceAll( "\\s", "");
    // Icons and settings start hidden and disabled for each new page until the page or
    // updateSettingsClass enables them.
    setMenuIconsVisible( false);
    SettingsManager.setSettingsEnabled( false, "setupPage -- ", RequestSource.NATIVE);
    setTitle( title);
    setCurrentPage( mappingName);
    // Set once the page is set up. Later settings results then leave the page alone rather than
    // reloading it.
    pageSetupDone = true;
    SettingsManager.addSettingNatively( "App_EnableNavigation", Boolean.TRUE, "setupPage");
    try {
      PWActivityBase parentActivity = getParentActivity();
      if ( parentActivity != null ) {
        parentActivity.refreshActionBar();
      }
    }
    catch ( Exception ex ) {
      CLogger.warnWithThrowable( TAG, "setupPage -- failed to refresh action bar (via parent activity)", ex);
    }
  }
  
  
/**
  * Save the current page and update the title.
  *
  * @param pageName of the page; the default page when null
  */
  public void setCurrentPage( String pageName) {
    ActionBarManager actionBarManager = ActionBarManager.getInstance();
    if ( actionBarManager == null ) {
      CLogger.log( TAG, Log.ERROR, "setCurrentPage -- ActionBarManager was null! EXITING!");
      return;
    }
    if ( pageName == null ) {
      CLogger.log( TAG, Log.WARN, "setCurrentPage -- pageName should not be null!");
      // A null page name falls back to the action bar's default page before it is normalized and
      // saved.
      pageName = actionBarManager.getDefaultPageName();
    }
    try {
      String page = ActionBarManager.stripHashes( pageName);
      SettingsManager.saveCurrentPage( page, RequestSource.NATIVE);
      CLogger.info( TAG, "setCurrentPage -- set current page to: "+ page);
      currentPageName = page;
      updateTitle( "setCurrentPage -- ");
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.ERROR, "setCurrentPage -- problem: ", ex);
    }
  }
  
  
/**
  * Set visibility of the menu icons.
  *
  * @param visible new visibility
  */
  protected void setMenuIconsVisible( boolean visible) {
    CLogger.log( TAG, Log.VERBOSE, "setMenuIconsVisible -- visible: "+ visible);
    boolean wasVisible = menuIconsVisible;
    menuIconsVisible = visible;
    if ( wasVisible  &&  !visible ) {
      CLogger.log( TAG, Log.VERBOSE, "setMenuIconsVisible -- "+ "changing to not visible");
    }
  }
  
  
/**
  * Load the passed url, remapping app urls and adding the 'debug' parameter when enabled
  *
  * @param urlIn url to load
  */
  public void loadUrl( String urlIn) {
    String lvma = "loadUrl -- ";
    // Cleared before anything else, so isShowingMappedUrl reports false until onPageFinished marks
    // the new page loaded, even when the url is null and nothing loads.
    setPageLoaded( false);
    if ( urlIn == null ) {
      CLogger.log( TAG, Log.WARN, lvma +"url was null. Ignoring!");
      return;
    }

    CLogger.debugTagged( TAG, lvma +"url: "+ urlIn);
    
    // An app url ending in '/smartPhone/app' is replaced by the current page's remapped url.
    // getMappedUrl(true) also saves the mapping name as the current page.
    if ( urlIn.endsWith( "/smartPhone/app") ) {
      String remappedUrl = this.getMappedUrl( true);
      if ( remappedUrl != null ) {
        CLogger.info( TAG, lvma +"remapping url: "+ urlIn +" with "+ remappedUrl);
        urlIn = remappedUrl;
      }
    }
    
    String mappedUrl = AppUtils.makeFullUrl( urlIn, SettingsStore.getInstance().isLiveSite());
    urlIn.startsWith( "file");
    loadedUrl = mappedUrl;
    
    final String curPage = SettingsManager.getCurrentPage();
    if ( curPage != null  &&  !curPage.equals( currentPageName ) ) {
      CLogger.warn( TAG, "WARNING, App_CurrentPage has been changed behind our backs! FIX this !!!");
    }
    
    String debugKey = PrefKeys.getDebugJsLogs();
    boolean debugJSLogs;
    try {
      debugJSLogs = SettingsManager.getSettingAsBoolean( debugKey );
    }
    catch ( Exception ex ) {
      CLogger.logWithPriority( TAG, Log.WARN, lvma +"problem reading key: "+ debugKey, ex);
      debugJSLogs = false;
    }
    
    final int hashIndex = urlIn.indexOf( "#");
    boolean hasHashTag = -1 != hashIndex;
    
    String hashPart = hasHashTag ? urlIn.substring( hashIndex) : "";
    
    if ( debugJSLogs ) {
      
      // rebuild the url with the 'debug' clause added (note that pre-existing parms use '&')
      
      final String newParms = -1 == mappedUrl.indexOf("?") ? "?" + "debug" : "&" + "debug";
      if ( hasHashTag ) {
        mappedUrl = mappedUrl.substring( 0, hashIndex);
      }
      mappedUrl = mappedUrl + newParms;
      if ( hasHashTag ) {
        mappedUrl = mappedUrl + hashPart;
      }
    }
    
    this.loadUrlUsingCache( mappedUrl);
    settingsLaunched = false;
    settingsOpened = false;
    
    // Remembers the page that was current when the load began. The next loadUrl compares against
    // it to log an outside change to App_CurrentPage.
    this.currentPageName = curPage;
  } // loadUrl
  
/**
  * Indicates whether the loaded url is the mapped url of the current page
  *
  * @return true when yes, otherwise false
  */
  public boolean isShowingMappedUrl() {
    // False until a url has been loaded and onPageFinished has run for it. The comparison is a
    // suffix match against the current page's mapped url.
    if ( loadedUrl == null ) {
      return( false);           // NOTHING YET!
    }
    if ( !isPageLoaded() ) {
      return( false);
    }
    
    if ( SettingsManager.getCurrentPage() != null ) {
      String mapped = this.getMappedUrl( false);
      if ( mapped != null ) {
        return loadedUrl.endsWith( mapped);
      }
    }
    
    return false;
  }
  
  
/**
  * Save the current page requested by the webview.
  *
  * @param page name of the page
  */
  public void jsSetCurrentPage( String page) {
    SettingsManager.saveCurrentPage( page, RequestSource.BRIDGE);
  }
  
  
/**
  * Change the current location on the UI thread.
  *
  * @param locationId of the new location
  */
  protected void jsChangeLocation( final int locationId) {
    CLogger.log( "{ChgLocn}", Log.ERROR, ">>> Start jsChangeLocation");
    Runnable changeRunnable = new Runnable() {
      @Override
      public void run() {
        SettingsManager.saveCurrentLocationId( locationId, "jsChangeLocation", RequestSource.BRIDGE);
        boolean splitLayout = ( ContentFragment.this.getParentActivity() != null && !ContentFragment.this.getParentActivity().isFinishing() )
            ? SettingsManager.isSplitPaneMode() : false;
        String currentPage = SettingsManager.getCurrentPage();
        boolean isAddLocation = "AddLocation".equals( currentPage);
        // A location picked from the find or add location page switches to the UnifiedMap page.
        if ( "FindLocation".equals( currentPage)  ||  isAddLocation ) {
          ContentFragment.this.loadPageWithId( "UnifiedMap");
        }
        ContentFragment.this.showWebview();
        ContentContract contract = ContentFragment.this.getContract();
        if ( contract != null ) {
          // onPageEmpty is called only in split layout, and only when a contract exists.
          if ( splitLayout ) {
            contract.onPageEmpty();
          }
          ContentFragment.this.setupActionBar();
        }
        CLogger.log( "{ChgLocn}", Log.ERROR, ">>> End jsChangeLocation");
      }
    };
    Handler handler = getHandler();
    if ( handler == null ) {
      CLogger.log( TAG, Log.ERROR, "jsChangeLocation -- handler was null. Can't post change locn runnable. Exiting!");
      return;
    }
    handler.post( changeRunnable);
  }
  
  
/**
  * Change the map tile url.
  *
  * @param url of the tile layer
  */
  protected void jsChangeTileUrl( String url) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsChangeTileUrl");
    SettingsManager.setTileUrl( url, "jsChangeTileUrl", RequestSource.BRIDGE);
    CLogger.debugTagged( CALLBACK_TAG, ">>> End jsChangeTileUrl");
  }
  
  
  protected void jsEnableNavigation( final boolean enable) {
    CLogger.debugTagged( CALLBACK_TAG, "jsEnableNavigation -- >>> Starting; enable? "+ enable);
    // Runs at once on the UI thread, otherwise posts to the handler. With no handler the change is
    // dropped and only logged.
    boolean runNow = AppUtils.isOnMainThread();
    if ( runNow ) {
      applyNavigationEnabled( enable);
    }
    else {
      Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
          applyNavigationEnabled( enable);
        }
      };
      Handler handler = getHandler();
      if ( handler == null ) {
        CLogger.log( TAG, Log.ERROR, "jsEnableNavigation -- unable to get handler. Can't post runnable. Exiting!");
      }
      else {
        handler.post( enableRunnable);
      }
    }
    CLogger.debugTagged( CALLBACK_TAG, "jsEnableNavigation -- >>> End; "+ (runNow ? "Done" : "Runnable Posted"));
  }
  
  
  protected void jsEnableRefresh( final boolean enable) {
    CLogger.debugTagged( CALLBACK_TAG, "jsEnableRefresh -- >>> Starting; enable? "+ enable);
    boolean runNow = AppUtils.isOnMainThread();
    if ( runNow ) {
      applyRefreshEnabled( enable);
    }
    else {
      Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
          applyRefreshEnabled( enable);
        }
      };
      Handler handler = getHandler();
      if ( handler == null ) {
        CLogger.log( TAG, Log.ERROR, "jsEnableRefresh -- unable to get handler. Can't post runnable. Exiting!");
      }
      else {
        handler.post( enableRunnable);
      }
    }
    CLogger.debugTagged( CALLBACK_TAG, "jsEnableRefresh -- >>> End; "+ (runNow ? "Done" : "Runnable Posted"));
  }
  
  
  protected void jsEnableSettings( final boolean enable) {
    CLogger.debugTagged( CALLBACK_TAG, "jsEnableSettings -- >>> Starting; enable? "+ enable);
    boolean runNow = AppUtils.isOnMainThread();
    if ( runNow ) {
      applySettingsEnabled( enable);
    }
    else {
      Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
          applySettingsEnabled( enable);
        }
      };
      Handler handler = getHandler();
      if ( handler == null ) {
        CLogger.log( TAG, Log.ERROR, "jsEnableSettings -- unable to get handler. Can't post runnable. Exiting!");
      }
      else {
        handler.post( enableRunnable);
      }
    }
    CLogger.debugTagged( CALLBACK_TAG, "jsEnableSettings -- >>> End; "+ (runNow ? "Done" : "Runnable Posted"));
  }
  
  
  protected void jsEnableWebView( final boolean enable) {
    CLogger.debugTagged( CALLBACK_TAG, ">>> Start jsEnableWebView; enabled? "+ enable);
    boolean runNow = AppUtils.isOnMainThread();
    if ( runNow ) {
      applyWebviewEnabled( enable);
    }
    else {
      Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
          applyWebviewEnabled( enable);
        }
      };
      Handler handler = getHandler();
      if ( handler == null ) {
        CLogger.log( TAG, Log.ERROR, "jsEnableWebViewunable to get handler. Can't post runnable. Exiting!");
      }
      else {
        handler.post( enableRunnable);
      }
    }
    CLogger.debugTagged( CALLBACK_TAG, "jsEnableWebView>>> End; "+ (runNow ? "Done" : "Runnable Posted"));
  }
  
  
  /**
   * Host-side operations the fragment asks for. Every use checks first that the contract is not
   * null.
   */
  public interface ContentContract extends ContractFragment.ContractCallback {
    void onPageEmpty();

    boolean isLoadingSuppressed();

    void reloadCurrentPage();

    void onPageUnloaded();

    void launchWebview( String url);

    void loadPage( MenuRow row);

    ActivityResultLauncher<Intent> getBillingLauncher2();

    void onPageLoaded();

    void setPageId( String pageId);
  }
  
  
  /**
   * Kinds of refresh from least to most work. refreshPage acts on exactly one of them.
   */
  private enum RefreshType {
    NOT_REQUIRED,
    INJECT_SETTINGS,
    UPDATE_TITLE,
    RELOAD
  }
  
  
  /**
  * Waits up to 30 x 100ms, then undims the refresh menu icon (unless stopped).
  */
  private static class UndimIconTask extends DescribedTask {
  
    private static final int REPEATS = 30;
    private static final String R_TAG = "CF-StoppableUndimIcon";
    /**
     * A weak reference, so a queued or sleeping task never keeps a finished fragment alive. A
     * collected fragment simply gets no undim.
     */
    private WeakReference fragmentRef;
    /**
     * Thread running doWork(), while it runs; interruptTask() wakes it from its sleep.
     */
    private volatile Thread workerThread;
      
    UndimIconTask( ContentFragment fragment) {
      fragmentRef = new WeakReference<>( fragment);
    }
    
    @Override
    protected String getDefaultTag() {
      return TAG;
    }
    
    /**
     * Interrupts the thread running this task, if it is running.
     */
    void interruptTask() {
      final Thread t = workerThread;
      if ( t != null ) {
        t.interrupt();
      }
    }
    
    @Override
    public void doWork() {
      workerThread = Thread.currentThread();
      try {
        if ( !isDone() ) {
          boolean shouldWait = true;
          int repeats = 0;
          
          while ( shouldWait ) {
            try {
              Thread.sleep( 100L);
            }
            catch ( InterruptedException intex ) {
              CLogger.debugWithThrowable( TAG, "StoppableUndimMenuIcon.main -- interrupted: ", intex );
            }
            if ( isDone() ) {
              break;                                            // we're outa here ... 
            }
            if ( REPEATS <= ++repeats ) {
              CLogger.debugTagged( getDefaultTag(), "we're done waiting");
              shouldWait = false;                              // we'll try to undim anyway
            }
          }
        }
      }
      catch ( Exception ex ) { 
        CLogger.logWithPriority( getDefaultTag(), Log.ERROR, "Problem: ", ex );
      }
      finally {
        try {
          if ( !isDone() ) {
            Reference ref = this.fragmentRef;
            ContentFragment fragment;
            if ( ref != null ) {
              fragment = (ContentFragment) ref.get();
              // The reference is cleared once read, so this task never reaches the fragment a
              // second time.
              this.fragmentRef.clear();
            }
            else {
              fragment = null;
            }
            if ( fragment != null ) {
              fragment.undimRefreshMenu();
            }
          }
        }
        catch ( Exception ex ) {
          CLogger.log( getDefaultTag(), Log.ERROR, "problem in finally: "+ ex );
        }
        finally {
          this.fragmentRef = null;
          workerThread = null;
          // Clearing the static slot is what lets ensureUndimTask post a new task. It is the
          // task's last step on every path, even when the undim itself throws.
          undimTask = null;
        }
      }
    } // doWork
  } // UndimIconTask
  
}//ContentFragment
