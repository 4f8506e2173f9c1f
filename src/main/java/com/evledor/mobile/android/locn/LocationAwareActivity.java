/*
 * Base activity that works out, from the current page id, whether native GPS updates are needed or
 * only a web view might use location, and that checks or requests location permission and then
 * starts or stops native updates through LocationHelper. When the content fragment finishes
 * loading, onContentFragmentComplete runs the permission check, refreshes the action bar and then
 * calls updateCurrentPage. That step may schedule a delayed injection of the requested page id
 * into the web fragment as the App_CurrentPage setting. Only one injection can be pending at a
 * time, across all instances, because it is held in a static runnable that is set under a static
 * lock and cleared when it runs. The source saved by checkOrRequestGPSPermissions decides whether
 * the granted and denied callbacks also notify the web view hooks.
 */
package com.evledor.mobile.android.locn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.menu.MainMenu;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuStatus;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.web.PWChildWebviewActivity;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.mobile.android.xweb.ContentWebFragmentBase;

public abstract class LocationAwareActivity extends DataChangeListeningActivity 
  implements ContentFragment.ContentContract, ContentWebFragmentBase.ContentFragmentListener
{
  public static final String TAG = "LocationAwareActivity";
  
  private static final String GPS_PERM_REQUEST = "GPS.perm.req",
                              CURRPAGE_UPDATE_TAG = "currapage_tag";

  @Keep
  public enum NativeGPSState { 
    GPS_UNDEFINED(-1                                       ),
    GPS_NOTREQUIRED( 0                                     ), 
    GPS_REQUIRED( 1                                        ), 
    GPS_CHECKWEBVIEW( 2                                    );
  
    public final int code;
   
    NativeGPSState(int code) 
    {
      this.code = code;
    }
    
    /**
     * Overloads the built-in valueOf(String) with a linear scan over values(); an unknown code
     * such as 7 yields GPS_UNDEFINED instead of null or an exception.
     */
    public static NativeGPSState valueOf(int code) 
    {
      NativeGPSState[] states = NativeGPSState.values();
      
      for (NativeGPSState state : states) 
      {
        if (code == state.code) 
        {
          return state;
        }
      }
      
      return GPS_UNDEFINED;
    }
  }

  /**
   * Static, so it is shared by every instance; it makes the check-and-set of currPageRunnable in
   * refreshCurrPage atomic.
   */
  private static final Object currPageLock = new Object();
  
  /**
   * Non-null while an injection is posted and has not yet run; injectCurrentPage writes it back to
   * null without holding the lock, which is why it is volatile.
   */
  private static volatile Runnable currPageRunnable = null;

  private volatile String deepUrl, pageId;
  /**
   * bundleParamsParsed is true only after getBundleParams has read the intent extras.
   */
  private volatile boolean bundleParamsParsed, pageIdSet;
  /**
   * Null until the first checkOrRequestGPSPermissions call, so before that neither permission
   * callback takes its WEBVIEW branch.
   */
  private GPSRequestSource gpsRequestSource;
  private ActivityResultLauncher<Intent/*input*/> billingLauncher;
  
  
  /**
   * Determines whether the given page needs native GPS updates, or whether
   * its web view should be checked instead.
   * 
   * @param pageId
   */
  public static NativeGPSState getNativeGPSState(String pageId) 
  {
    // Returns null rather than a state, so in checkOrRequestPermissions a null page matches no
    // state, has no web view, and falls through to the error log.
    if (pageId == null) 
    {
      CLogger.log(TAG, Log.ERROR, "isPageNativeLocationAware -- pageId was null!");

      return null;
    }

    NativeGPSState isNative = NativeGPSState.GPS_REQUIRED;
    
    if ("FindLocation".equals(pageId)) 
    {
      // NOTE: the "FindLocation" page always requires native GPS services.
      return isNative;
    }
    else if (pageId.endsWith("Map") && pageId.length() > 3) 
    {
      // NOTE: pages whose id ends with 'Map' need native location-awareness.
      return isNative;  
    }
    
    // NOTE: for all non-matched 'pageId' values, the web-view has to be checked.
    isNative = NativeGPSState.GPS_CHECKWEBVIEW; 

    return isNative; 
  }
  
  
  
  protected void checkOrRequestPermissions()
  {
  	// First check to see if the app already has permission
  	// to use Location if our current page needs it
  	NativeGPSState nativeGPSState = getPageGPSState();
  	boolean pageHasWebview = currentPageHasWebview();
  	String pageId = getCurrentPage();
  	
  	// Only GPS_REQUIRED leads to a permission request here; web view pages are just logged.
  	// Because any non-null id maps to a state, the final else is reached only for a null page id.
  	if (NativeGPSState.GPS_REQUIRED == nativeGPSState) 
  	{
  	  checkOrRequestGPSPermissions(GPSRequestSource.NATIVE);
  	}
  	else if (pageHasWebview || (NativeGPSState.GPS_CHECKWEBVIEW == nativeGPSState))
  	{
  	  CLogger.log(GPS_PERM_REQUEST, Log.DEBUG, "checkOrRequestPermissions -- webview MIGHT use GeoLocation APIs; pageId: "+pageId);
  	}
  	else
  	{
  	  CLogger.log(GPS_PERM_REQUEST, Log.ERROR, "checkOrRequestPermissions -- problem: gps permissions source not determined for page id: " + pageId);
  	}
  }

  protected boolean currentPageHasWebview()
  {
    return pageHasWebview(getCurrentPage());
  }

  protected NativeGPSState getPageGPSState()
  {
      return LocationAwareActivity.getNativeGPSState(getCurrentPage());
  }

	private Runnable createCurrPageRunnable(final String value, final String what) 
	{  
	  return () -> injectCurrentPage(value, what);
	}
	
  private String getCurrentPage()
	{
	  ClientSettingsManager.getInstance();
	  return SettingsManager.getCurrentPage();
	}

	private void injectCurrentPage(String pageId, String refreshTag)
	{
    try 
    {
      // The comparison is made again when the runnable fires, after the 500ms delay, so nothing is
      // injected if the page already matches by then; a null pageId throws here and is caught
      // below.
      if (pageId.equals(getCurrentPage()))
      {
        return;
      }
      
      PWGWebViewFragment fragment = getContentFragment();
      
      if (null != fragment)
      {
        fragment.inject_updatedSetting("App_CurrentPage", pageId, refreshTag, RequestSource.NATIVE);
      }
    }
    catch (Exception e) 
    {
      CLogger.logWithPriority(TAG, Log.ERROR, "createCurrPageRunnable -- problem: ", e);
    }
    finally
    {
      // Runs on every path, including the early return, so the next refreshCurrPage call can post
      // again.
      currPageRunnable = null;
    }
	}
  
  public static boolean pageHasWebview(String pageId)
  {
    if (pageId == null)
    {
      return false;
    }
    
    // A page counts as having a web view only if the URL map yields a URL for it; a missing entry
    // and an unloaded map both give false, and only the unloaded map is logged.
    String url = UrlMapHelper.remapUrl(pageId);
    
    if (url == null)
    {
      // CASE: url mapping is not loaded
      if (!UrlMapHelper.hasUrlMappings())
      {
        CLogger.log(TAG, Log.ERROR, "pageHasWebview -- called, but url map not loaded!");
      }
    }
    
    return (url != null);
  }
  
	private void setNoGPSPermissions()
	{
		String methodTag = TAG +".setNoGPSPermissions -- ";
		
		// Returns with a warning if either the helper or its delegate is absent; otherwise the
		// delegate is told that permission was denied.
		if(LocationHelper.getInstance() == null)
		{
			CLogger.log(TAG, Log.WARN, methodTag + "LocationHelper is null");
			return;
		}
		
		BaseLocnDelegate delegate = LocationHelper.getDelegate();
		
		if (delegate == null)
		{
			CLogger.log(TAG, Log.WARN, methodTag + "LocationDelegate not currently set. Exiting");
			return;
		}
		
		delegate.onPermissionDenied();
	}

  private void startNativeUpdates()
  {
    String errMsg = null;
    boolean res = false;
    boolean gpsLocationExpected = false;
    
    try
    {
      // start native-driven location updates if required...
      LocationHelper locnHelper = LocationHelper.getInstance();
      
      // If getInstance() returns null or a call throws, both flags stay false, so the error is
      // only logged and no toast appears.
      res = locnHelper.startGPSUpdates();
      gpsLocationExpected = locnHelper.expectGPSLocationUpdates();
    }
    catch (Exception e) 
    {
      CLogger.logWithPriority(TAG, Log.ERROR, "startNativeUpdates -- problem: ", e);
    }
    
    // The toast appears only when GPS updates were expected but starting them failed.
    if (gpsLocationExpected && !res)
    {
      errMsg = "Unable to get position";
      AppUtils.showTitledToast("Location", errMsg);
    }
  }
  
  protected void stopNativeUpdates(boolean isDestroy)
  {
    try
    {
      LocationHelper locnHelper = LocationHelper.getInstance();
      
      // Exceptions are logged and never propagated, so finish() still reaches super.finish().
      locnHelper.stopGPSUpdates(isDestroy);
    }
    catch (Exception e) 
    {
      CLogger.logWithPriority(TAG, Log.ERROR, "stopNativeUpdates -- problem: ", e);
    }
  }

  private void updateCurrentPage(String url)
  {
    String methodTag = TAG +".updateCurrentPage", methodPrefix = methodTag +" -- ";
    boolean cont = false;
 
    // Every condition must hold: a non-null url, a non-empty deepUrl, a non-empty URL fragment for
    // deepUrl (empty when no content fragment exists), a main handler and a content fragment.
    if ((url != null) && !(TextUtils.isEmpty(getDeepUrl())) && !(TextUtils.isEmpty(getPageUrlFragment(getDeepUrl()))) &&
        (null != getMainHandler()) && (null != getContentFragment()))
    {
      cont = true;
    }
    
    if (!cont)
    {
      return;
    }
    
    String currentPage = getCurrentPage();
    String requestedPage = getPageId();

    // A null requested page, or one equal to the stored current page, needs no injection.
    if ((requestedPage != null) && !requestedPage.equals(currentPage))
    {
      CLogger.log(TAG, Log.DEBUG, methodPrefix +"key: App_CurrentPage ; have: "+ currentPage +", want: "+ requestedPage);
     
      refreshCurrPage(requestedPage);
    }
    else
    {
      CLogger.log(TAG, Log.DEBUG, methodPrefix +"no action required");
    }
  }
  
  protected boolean getBundleParams()
  {
    String methodTag = TAG +".getBundleParams -- ";
    // Cleared first so that any early return leaves it false; in that case pageId and deepUrl keep
    // their previous values.
    setBundleParamsParsed(false);

    Intent i = getIntent();

    if (i == null) 
    {
      return false;
    }
    
    Bundle b = i.getExtras();

    if (b == null) 
    {
      CLogger.warn(TAG, methodTag +"called without 'extras'... EXITING!");
      return false;
    }
    
    // Missing keys store null, yet the method still reports success.
    setPageId(b.getString("com.evledor.mobile.android.menu.EXTRA_ID"));    
    setDeepUrl(b.getString("com.evledor.mobile.android.menu.EXTRA_DEEPURL"));
    
    setBundleParamsParsed(true);
    
    return true;
  }

  /**
   * Empty hooks for subclasses, called from the granted and denied callbacks when the request came
   * from the web view.
   */
  protected void onWebViewGPSRequest()
  {
  }

  protected void onWebViewGPSStopped()
  {
  }
  
  public void checkOrRequestGPSPermissions(GPSRequestSource source)
  {
  	CLogger.log(GPS_PERM_REQUEST, Log.VERBOSE, "checkOrRequestGPSPermissions -- checking for source: "+ source);
  	
  	// The source is stored before the capability check, so it is overwritten even on a device
  	// without GPS.
  	gpsRequestSource = source;
  	
  	if (!LocationDelegate.deviceHasGpsCapability())
  	{
  		CLogger.log(GPS_PERM_REQUEST, Log.WARN, "checkOrRequestGPSPermissions -- device doesn't have GPS. Exiting!");
  		
  		return;
  	}
  	
  	// When location is already enabled, the granted callback runs at once and starts native
  	// updates.
  	if (isLocationEnabled())
  	{
  		// Permissions are already granted.
  		onLocnPermissionsGranted();
  		CLogger.log(GPS_PERM_REQUEST, Log.DEBUG, "checkOrRequestGPSPermissions -- permissions granted");
  	}
  	else
  	{
  		enableLocation();
  	}
  }
  
	public String[] getNativeLocationPages()
	{
		return LocnPermissions.getRequiredPermissions();
	}

  public void setPageId(String targetPageId)
  {
    pageId = targetPageId;
    pageIdSet = true;
  }

  public void setDeepUrl(String targetDeepUrl)
  {
    deepUrl = targetDeepUrl; 
  }

  public String getPageId()
  {
    return pageId;
  }
  
  public String getDeepUrl()
  {
    return deepUrl; 
  }
  
	public void setBundleParamsParsed(boolean isParsed)
	{
		bundleParamsParsed = isParsed;
	}

  @Keep
  public enum GPSRequestSource
  {
    NATIVE,
    WEBVIEW
  }
  
  @Override
  protected void registerDevOptionsLauncher()
  {
    // call base-class' implementation, as well...
    super.registerDevOptionsLauncher();
    
    // Only RESULT_OK reloads the shared preferences; other result codes are ignored, and
    // exceptions are logged.
    billingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
      @Override
      public void onActivityResult(ActivityResult result)
      {
        try
        {
          if (result.getResultCode() == RESULT_OK)
          {
            CLogger.debugTagged(TAG, "<BillingLauncher>.onActivityResult -- returned 'RESULT_OK'");

            // reload shared settings
            PWSharedSettings.loadPrefs();
          }
        }
        catch (Exception e)
        {
          CLogger.logWithPriority(TAG, Log.ERROR, "<BillingLauncher>.onActivityResult -- problem: ", e);
        }
      }
    });
    
    PWActivityBase.launcherNonNull(billingLauncher, "mBillingLauncher is null");
  }
  
  @Override
  protected void onLocnPermissionsDenied()
  {
    // The delegate is notified first; the web view hook runs only when the last request came from
    // WEBVIEW.
    setNoGPSPermissions();
  
    if (GPSRequestSource.WEBVIEW == gpsRequestSource)
    {
      onWebViewGPSStopped();
    }
  }
  
  @Override
  protected void onLocnPermissionsGranted()
  {
    // Native updates start for both sources; for WEBVIEW the hook runs before them.
    if (GPSRequestSource.WEBVIEW == gpsRequestSource)
    {
      onWebViewGPSRequest();
    }
    
    startNativeUpdates();
  }
  
  
  //=== Public API:
  
  @Override
  public ActivityResultLauncher<Intent/*input*/> getBillingLauncher2()
  {
    return billingLauncher;
  }
  
  /**
   * Schedules injection of the given page id as the current page, 500ms from now,
   * unless an injection is already pending.
   * 
   * @param pageId
   */
  @Keep
  public void refreshCurrPage(String pageId)
  {
    String methodTag = TAG +".refreshCurrPage";
    
    // The dying check sits inside the lock, so an activity that is going away posts nothing. While
    // a runnable is pending, later requests are dropped rather than merged: refreshCurrPage("A")
    // followed by refreshCurrPage("B") within 500ms posts only A.
    synchronized (currPageLock)
    {
      if (isAboutToDie())
      {
        return;
      }
      
      Handler mainHandler = getMainHandler();
      
      if (null != mainHandler)
      {
        if (null == currPageRunnable)
        {
          currPageRunnable = createCurrPageRunnable(pageId, methodTag);
          
          // Posted with CURRPAGE_UPDATE_TAG as its token, for 500ms after the current uptime; with
          // no main handler nothing is posted and the slot stays null.
          mainHandler.postAtTime(currPageRunnable, CURRPAGE_UPDATE_TAG, SystemClock.uptimeMillis() + 500L);
        }
        else
        {
          CLogger.log(TAG, Log.ERROR, methodTag +"'mCurrPageRunnable' Runnable exists. Skipping!");
        }
      }
    }
  }

	@Override
	public void finish()
	{
		// Native updates are stopped in destroy mode before the base class finishes the activity.
		stopNativeUpdates(true);
		
		super.finish();
	}
	
  /**
   * Opens a link that must not replace the current page in its own web view screen.
   */
  @Override
  public void launchWebview(String url)
  {
    Intent intent = new Intent(this, PWChildWebviewActivity.class);
    intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", url);
    startActivity(intent);
  }

  public boolean handleMenuAction(String action)
  {
    boolean handled = false;
    // Any non-null item is remembered as the current selection and the action counts as handled;
    // null means it is not handled.
    MenuRow item = MainMenu.findOrCreateItem(action);

    if (item != null)
    {
      MenuStatus.getInstance().rememberSelection(item); // mark this as currently selected

      handled = true;
    }

    return (handled);
  }

  @Override
  public void onContractEvent()
  {
    setupNavigationBar();
    
    hideStatusBar();
  }

  
  //== Our sub-class API:
  
  protected String getPageUrlFragment(String pageId)
  {
    PWGWebViewFragment fragment = getContentFragment();
    
    // The fragment instance is only a presence check; the fragment itself comes from a static
    // lookup by page id.
    if (fragment == null)
    {
      return "";
    }
    
    return PWGWebViewFragment.getUrlFragment(pageId);
  }

  
  //=== ContentFragmentListener API:
  
  @Override
  public void onContentFragmentClosing() 
  {
    // do nothing
  }

  @Override
  public void onContentFragmentComplete(String url)
  {
    String methodTag = TAG +".onContentFragmentComplete",  methodPrefix = methodTag +" -- ";

    // Order matters: permissions are checked first, then the action bar is refreshed, and then the
    // page update runs; url is used only for its null check.
    checkOrRequestPermissions();
    refreshActionBar();
    updateCurrentPage(url);
    
    CLogger.log(TAG, Log.DEBUG, methodPrefix +"done");
  }
}
