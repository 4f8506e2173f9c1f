package com.evledor.mobile.android.locn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;

import app.actionbar.ActionBarManager;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.menu.MainMenu;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuStatus;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.mobile.android.xweb.ContentWebFragmentBase;
import com.evledor.task.BackgroundTask;

// ------------------------------------------------------------------------------------------------------------------------
// IMPL CLASS (Activity). This the activity for accessing the Add Location page
// ------------------------------------------------------------------------------------------------------------------------
public class AddLocationActivity extends LocationAwareActivity implements ContentFragment.ContentContract, ContentWebFragmentBase.ContentFragmentListener {

    /**
     * Log tag for this activity; the configureActionBar and getActivityTitle action bar tags are
     * built from it.
     */
    public static final String TAG = "AddLocationActivity";

    /**
     * Created or reused in onBeforeSetupDone and set back to null in finish; calls that use it
     * check for null first, except onResume.
     */
    private LocationsMenu locationFragment;

	// true if we have verified the start Intent/Params for this activity: in that case,
	// we will load the page. If not, we will shut down...
	private boolean m_params_valid;
	
	// the page is only loaded on the first resume
	private boolean m_first_load = true;

	// URL for page to be rendered in fragment for this activity
	private String url;
	
	private String title;

	private String mappingName;
	private String settingsName;

    /**
     * Location label captured when the activity is constructed; getActivityTitle compares it with
     * the current label to detect a change.
     */
    private String appClientId = AppClient.getCurrentLocationLabel();
	private String pendingPageTitle = null;
    // ------------------------------------------------------------------------------------------------------------------------
    private void addAddLocationFragment() {
		// Looks for an existing fragment in the container first, so a recreated activity reuses it
		// instead of stacking a second one.
		final FragmentManager fm = getSupportFragmentManager();
        locationFragment = (LocationsMenu)fm.findFragmentById(getFragmentContainerId());
		if( locationFragment == null) {
			locationFragment = new LocationsMenu();
			getSupportFragmentManager().beginTransaction().add(getFragmentContainerId(), locationFragment).commit();
			CLogger.log(TAG, Log.VERBOSE, "addAddLocationFragment -- added AddLocationFragment");
		}
    }

    /**
     * When the current page is not the Find Location page, native updates are stopped, the title
     * becomes the current location name and only the location is updated.
     */
    private void updateContentForPage(MenuRow row) {
        String title = row.getDisplayLabel();
        String mappingName = row.getMapping();
        String url = row.getUrl();
        boolean refresh = refreshLocationIfChanged();
        if (refresh) {
            title = MainMenu.getCurrentLocationName();
        }
        updateContent(title, mappingName, url, refresh);
    }

	/**
	 * Both lookup and insertion use this id, so it must give the same answer for both. Large
	 * screens in night mode use a separate container.
	 */
	private int getFragmentContainerId(){
	    int container;
		if(AppUtils.isTabletDevice(this) && isNightMode())
			container = R.id.addlocn_fragment;
		else
			container = getMainContentId();

		return container;
	}
    // ------------------------------------------------------------------------------------------------------------------------
    // Public method (static). Returns the page setting corresponding to the "Find Location" pages logical name
    public static String getFindLocationSetting() {
        // Whitespace is stripped, e.g. "Find Location" becomes "FindLocation", to match the stored
        // current-page name. A null label is passed through.
        String settingLabel = PagesJson.getLabelForPageWithId("FindLocation");
        // remove spaces from 'Find Location', so it looks the same....
        settingLabel = (settingLabel != null)?(settingLabel.replaceAll("\\s+","")):settingLabel;
        return settingLabel;
    }

    public static boolean isCurrentPageDifferent() {
        String settingLabel = getFindLocationSetting();
        String currentPage = SettingsManager.getCurrentPage();
        // A null current page counts as not different. A null Find Location label with a non-null
        // current page counts as different.
        return currentPage != null && !currentPage.equals(settingLabel);
    }

	// ------------------------------------------------------------------------------------------------------------------------
	private void removeAddLocationFragment() {
		if( locationFragment == null) {
            return;
        }
		try {
			FragmentManager fm = getSupportFragmentManager();
			// isStateSaved() is checked before committing the removal.
			if( fm != null && !fm.isStateSaved() ) {
				fm.beginTransaction().remove(locationFragment).commit();
			}
		} catch( Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "removeAddLocationFragment -- problem", e);
		}
		finally {
			// Cleared in finally, so a failed removal is not retried and later updateContent calls
			// exit early.
			locationFragment = null;
			CLogger.log(TAG, Log.VERBOSE, "removeAddLocationFragment -- removed AddLocationFragment");
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	private void updateContent(final String pageTitle, final String pageSettingName, final String pageUrl, final boolean onlyUpdateLocation) {
    	if( locationFragment == null) {
    		CLogger.log(TAG, Log.WARN, "updateContent#1 -- WARNING: mAddLocationFrag is null! Exiting. Url: " + pageUrl);
    		return; // FAIL
    	}
    	// Off the UI thread the work is posted to the main handler. If no handler can be created,
    	// it runs on the calling thread.
    	final Handler h = AppUtils.isOnMainThread() ? null : getMainHandler();
    	
    	final Runnable r = new Runnable() {
			@Override
			public void run() {
				// Failures in setup or loading are logged and not passed to the caller.
				try {
					locationFragment.setupPage(pageTitle, pageSettingName, onlyUpdateLocation);
					locationFragment.loadUrl(pageUrl);
				} 
				catch(Exception e) {
					CLogger.logWithPriority(TAG, Log.ERROR, "updateContent#1 -- page loading failed: ", e);
				}
			}
		};
		
		if( h != null) {
			CLogger.log(TAG, Log.ERROR, "updateContent#1 -- Not an error; posting runnable");
			h.post(r);
		} else {
			r.run(); // call on this thread
		}
	}

    @Override
    protected void onCreateContent() {

        if(isNightMode()){
            setContentView(R.layout.activity_addlocation_land);
        } else {
            setContentView(R.layout.activity_addlocation);
        }
    }

	@Override
	public void onPageEmpty() {
		
	}

	@Override
	public boolean isLoadingSuppressed() {
		return false;
	}

	@Override
	public void reloadCurrentPage() {
		MenuStatus status = MenuStatus.getInstance();
		MenuRow row = status.getSelectionWithDefault("reloadCurrentlySelectedPage");
		// reload the page only if it is not a native page
		if(row != null && !row.isNativeUrl() ) {
			loadPage(row);
		} else {
			CLogger.log(TAG, Log.ERROR, new StringBuilder()
					.append("reloadCurrentlySelectedPage -- ")
					.append("current page is null or a native page. Can't reload")
					.toString()
			);
		}
	}

	/**
	 * Called when the activity is first Create (or re-create): we copy the data out of the Intent that is used to start
	 * the activity rather than use "getIntent()" throughout the rest of the activity lifecycle because the Page
	 * (represented by the "getIntent" call data) may get changed once the activity is started,
	 *  
	 * @return TRUE if there were valid params and the were read ok, FALSE if there was no data (in which case we just close).
	 */
	@Override
	protected boolean getBundleParams() {
		CLogger.debugTagged(TAG, "getBundleParams...");
		// The super call comes first so base-class parameters are read even when this method
		// returns false.
		super.getBundleParams(); // call super
		Intent startInt = getIntent();
		Bundle extras = startInt.getExtras();
		if( extras == null) {
			CLogger.warn(TAG, "getBundleParams -- called without 'extras'... EXITING!");
			return false;
		}
		
		String tmpUrl = extras.getString("com.evledor.mobile.android.menu.EXTRA_URL");
		// This sentinel URL is treated the same as a missing one, and the activity closes.
		if( tmpUrl == null || tmpUrl.equals("/dontloadthisnonsense")) {
			CLogger.info(TAG, "getBundleParams -- called with invalid/Null 'EXTRA_URL'... EXITING!");
			return false;
		}
		
		url = tmpUrl;
		settingsName = extras.getString("com.evledor.mobile.android.menu.EXTRA_SETTINGSNAME");
		mappingName = extras.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");		
		title = extras.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");
		return true;
	}
	
	@Override
	protected void configureActionBar(String tag) {
	
		super.configureActionBar(tag);

		// update Action Bar title (location name) if it has changed...
		//
		final String ab_tag = TAG + ".actionbarActivityConfig";
		ActionBarManager actionbar = ActionBarManager.getInstance();
		actionbar.setTitleChangeAllowed(true);
		actionbar.updateTitleToLocationName(ab_tag );
	}
	
	@Override
	protected void prepareSetupResult() {
		super.prepareSetupResult();
		// When this is false, finish runs now and onResume never loads a page.
		m_params_valid = getBundleParams();
		
		if( !m_params_valid) {
			finish(); // SETTING IS INVALID: close
		}
	}
	
	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPageLoaded() {
	}

	@Override
	public String getActivityTitle()
	{
		// Starts from the title in the start Intent. Falls back to the Find Location label, then
		// "", so null is never returned.
		String title = this.title;

		if(getContentFragment()!= null){

			// if we have changed the current location add that in the title
            String currentId = AppClient.getCurrentLocationLabel();
            // A change from no label to a label counts as a change, as does any change between two
            // labels.
            boolean diffDef = appClientId == null && currentId != null;
            boolean okDif = appClientId != null && !appClientId.equals(currentId);
			if(diffDef || okDif){
				if(currentId != null){
					// update Action Bar
					ActionBarManager actionbar = ActionBarManager.getInstance();
					final String ab_tag = TAG + ".actionbarTitle";
					actionbar.setTitleChangeAllowed(true);
					actionbar.setTitle(currentId, ab_tag);
					actionbar.updateTitleToLocationName(ab_tag);
					title = actionbar.getTitle();
				}
			}
		}

		if(title == null)
			title = PagesJson.getLabelForPageWithId("FindLocation");

		return (title != null)?title:"";
	}

	// -----------------------------------------------------------------------------------------------------------------------
	// this page always requires GPS / location data
	@Override
	protected NativeGPSState getPageGPSState() {
		return NativeGPSState.GPS_REQUIRED;
	}

	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void finish() {
		removeAddLocationFragment();
		super.finish();
	}

	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String labelAddLocation = PagesJson.getLabelForPageWithId("FindLocation");
		// The remapped Find Location URL replaces any URL read before this point. It is the URL
		// onResume loads.
		url = UrlMapHelper.remapUrl("FindLocation");
		if(locationFragment != null)
			locationFragment.setupPage(labelAddLocation, null, false);

		// Cancelled is the default result unless it is changed later.
		setResult(RESULT_CANCELED);
	}

	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		CLogger.debugTagged(TAG, TAG + ".onResume...");
		super.onResume();

		if( m_params_valid ) {
			CLogger.debugTagged(TAG, "loading url: " + url + " ; mFirstLoad? " + m_first_load );
			// The page loads only on the first valid resume. Later resumes keep what is shown.
			if( m_first_load) {
				locationFragment.loadUrl(url);
			}
			m_first_load = false;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPageUnloaded() {

	}

	// ------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onBeforeSetupDone() {
		addAddLocationFragment();
	}

	@Override
	public void onTaskComplete(BackgroundTask task)
	{
		// Refreshes only when the location changed and the fragment still exists.
		boolean locationChanged = SettingsManager.locationDidChange(false);

		CLogger.debugTagged(TAG, "notifyUpdateComplete -- location update? " + locationChanged);

		// reload the displayed page if the GPS location changed...
		if (locationChanged && locationFragment != null) {
			locationFragment.refreshPage(RefreshMode.REGULAR);
		}
	}

	@Override
	@Keep
	protected ContentFragment getContentFragment()
	{
		return locationFragment;
	}

	@Override
	public void loadPage(final MenuRow row)
	{
		// Content updates must run on the UI thread. Off it, the row is posted to the main
		// handler.
		if(AppUtils.isOnMainThread()){
			updateContentForPage(row);
		} else {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					updateContentForPage(row);
				}
			};

			// updating content should be done on UI thread...
			final Handler h = getMainHandler();

			// With no handler the request is dropped, not run on the wrong thread.
			if (h == null) {
				CLogger.log(TAG, Log.ERROR, new StringBuilder()
						.append("updateContent#2 -- ")
						.append("unable to get handler. Can't post runnable. Exiting!")
						.toString()
				);
				return; // FAIL
			}
			h.post(runnable);
		}

	}

	/**
	 * check if the current page is different from the "Find Location" page; if so, native location updates are stopped
	 * @return true if the current page is different; false otherwise
	 */
	public boolean refreshLocationIfChanged() {
		boolean addLocationMenu = isCurrentPageDifferent();
		if(addLocationMenu){
			stopNativeUpdates(true);
		}
		return addLocationMenu;
	}
}
