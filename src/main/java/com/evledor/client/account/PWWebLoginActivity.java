package com.evledor.client.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.locn.LocationAwareActivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuItemInfo;
import com.evledor.mobile.android.menu.MenuManager;
import com.evledor.mobile.android.pref.mgr.PagePrefs;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.PWLog;
import com.evledor.mobile.android.util.ThreadUtils;
import com.evledor.mobile.android.util.UiThreadCheck;
import com.evledor.mobile.android.xweb.ContentWebFragment;
import com.evledor.mobile.android.xweb.UpdateNotifier;
import com.evledor.task.DataTask;

import java.net.URL;

/**
 * PWWebLoginActivity -- shows the onboarding / login web pages in a content fragment.
 */

public class PWWebLoginActivity extends LocationAwareActivity implements ContentWebFragment.Host, UpdateNotifier.Listener {

	public static final String TAG = "PWWebLoginActivity";
	
	private static final String TITLE_DEFAULT = "Let's get started";
	private static final String TAG_CONTENT_FRAGMENT = "contentFragTag";   

	private ActivityResultLauncher<?> addLocationsLauncher;

	private boolean autoLoad = true;
    private ContentWebFragment contentFragment;
    private String onboardingPath = "/smartPhone/onboarding/";
    private String pageTitle;
    private String subtitle = null;
    private boolean addLocationsAllowed;

    /**
     * Returns the content fragment of the given activity.
     *
	 * @return mContentFrag, even if null
	 */
	static ContentWebFragment contentFragmentOf( PWWebLoginActivity aActivity ){
		
		return aActivity.contentFragment;
	}

    /**
     * addContentFragment: creates the main content fragment, or shows the existing one.
     */
    private void addContentFragment(){ 

		String result;

		PWLog.verbose( TAG, "addContentFragment -- starting..." );

		try {
			
        	FragmentManager fragmentManager = getSupportFragmentManager();

		    FragmentTransaction ft = fragmentManager.beginTransaction();

		    // Looking the fragment up by tag reuses one restored after recreation, rather than
		    // adding a second copy.
		    contentFragment = (ContentWebFragment) fragmentManager.findFragmentByTag( TAG_CONTENT_FRAGMENT );

		    // A new fragment is created only when the layout contains this view. Otherwise
		    // contentFragment can stay null, which is why the other methods check it before use.
		    if( contentFragment == null  &&  findViewById(R.id.m_menuitem_content) != null  ){

		    	PWLog.verbose( TAG, getActivityName() + " -- addContentFragment: creating new fragment" );
		    	
		    	contentFragment = new ContentWebFragment();
		    	
		    	ft.r( android.R.id.content, contentFragment, TAG_CONTENT_FRAGMENT ).h();
		    	
		    	result = "created new content fragment"; 
		    }
		    else {

		    	if( contentFragment != null ){

		    		PWLog.verbose( TAG, getActivityName() + " -- addContentFragment: fragment already existed" );
		    	
		    		ft.v( contentFragment ).h();
		    	}
		    	
		    	result = "showing existing content fragment";
		    }

		    PWLog.verbose( TAG, "addContentFragment -- done; " + result );
		}
		catch( Exception e ){
			
			PWLog.logThrowable( TAG, Log.ERROR, "problem in addContentFragment: ", e );
		}
    }

	private void clearWebData( CookieManager manager, WebView view, Boolean success ){
        // Flushes the cookie store right after removal so that its state is written before the
        // rest of the web data is cleared.
        manager.flush();

        //Clear LocalStorage & SessionStorage
        WebStorage.getInstance().deleteAllData();

        // With no WebView, local and session storage are still cleared, but no cache clearing or
        // reload happens.
        if(view != null){
            view.clearCache( true );
            view.clearHistory();
            view.clearFormData();
            loadPage();

        }
    }

    private Bundle buildResultExtras(){ 

    	Bundle result = new Bundle();
    	
    	// The caller reads the page title under this extra key, so the key string must match on
    	// both sides.
    	result.putString( "com.evledor.mobile.android.menu.EXTRA_TITLE", getPageTitle() );
    	
    	return( result );
    }

	private void clearCookies( WebView aView ){

		CookieManager manager = CookieManager.getInstance();

		manager.setAcceptCookie(true);

		// The lambda runs only after the cookie store has removed all cookies, so web storage
		// clearing, cache clearing and the reload always happen after cookies are gone. The
		// Boolean result is passed on, but clearWebData does not use it.
		manager.removeAllCookies( (Boolean b) -> { clearWebData(manager, aView, b); } );
	}

    /******************************************************
     * updateContent -- updates the arguments (title, subtitle, url)
     * and displays the given url. The title and subtitle appear 
     * above the web content in the smartphone layout.
     *  
     * @param aTitle
     * @param aSubTitle
     * @param aUrl
     * @param aAddLocationsAllowed
     ******************************************************/
    private void updateContent( final String aTitle, final String aSubTitle, final String aUrl, final boolean aAddLocationsAllowed ){
    	
		if( contentFragment == null ){
			
			PWLog.log( TAG, Log.WARN, "updateContent#1 -- WARNING: mContentFrag is null! Exiting. Url: " + aUrl );
			
			return;
		}

    	// Run directly when no handler is used; otherwise post the update to the handler.
    	final Handler h = ThreadUtils.isMainThread() ? null : getMainHandler(); 
    	
		Runnable runner = new Runnable(){ public void run(){
			
			try{
			
				// The fragment is looked up again at run time, so a posted runnable uses whatever
				// fragment exists then. If it has become null, the call throws and the catch below
				// logs it.
				contentFragmentOf( PWWebLoginActivity.this ).setPageInfo( aTitle, aSubTitle, aAddLocationsAllowed );
				contentFragmentOf( PWWebLoginActivity.this ).loadUrl( aUrl );
			}
			catch( Exception e ){
				
				PWLog.logThrowable( TAG, Log.ERROR, "updateContent#1 -- page loading failed: ", e );
			}
		}};

		if( h != null ){ 

			PWLog.log( TAG, Log.ERROR, "updateContent#1 -- Not an error; posting runnable" );
			
			h.post( runner );
		}
		else {
			
			runner.run();
		}
    }

    @Override 
    protected void setContentLayout(){

    	setContentView( R.layout.content_layout );
    }

	@Override
	public void onContentReady(){}
	
	@Override
	public boolean isSplitPaneEnabled(){

		return( false );
	}

	@Override
	public void reloadCurrentPage(){
    	
    	String TAG2 = "reloadCurrentlySelectedPage" + " -- ";
    	
    	MenuItemInfo nmi = MenuManager.getInstance().getCurrentItem( "reloadCurrentlySelectedPage" );
    	
    	// Only non-native pages can be reloaded here. A missing current item or a native page is
    	// logged and nothing is loaded.
    	if( nmi != null  &&  nmi.isNative() == false ){
    		
    		loadPageFromMenu( nmi );
    	}
    	else {
    		
    		PWLog.log( TAG, Log.ERROR, TAG2 + "current page is null or a native page. Can't reload" );
    	}
	}

	/**
	 * When the global FINE location permission is approved, send this information 
	 * on to the content fragment so the webview can get the permission too.
	 */
	@Override
	protected void onGpsPermissionApproved(){
		
		if( contentFragment != null ){
		
			contentFragment.approveWebviewGPSPermission();
		}
	}

	/**
	 * When the global FINE location permission is denied, send this information 
	 * on to the content fragment so the webview can get the permission too.
	 */
	@Override
	protected void onGpsPermissionDenied(){
		
		if( contentFragment != null ){
		
			contentFragment.denyWebviewGPSPermission();
		}
	}

    @Override
	public void onPageFinished(){
		
	}

	/**
	 * onPageTitleSet: Notification of title being set. Lets the base class handle
	 * it first, then calls onPageLoadHook().
	 * 
	 * @param aTitle
	 */
	@Override
	protected void onPageTitleSet( final String aTitle ){
		
		super.onPageTitleSet( aTitle );

		onPageLoadHook();
	}

    @Override 
	protected void registerResultLaunchers(){
	
		super.registerResultLaunchers();
		
		PWActivityBase.checkNotNull( addLocationsLauncher = registerForActivityResult(new f.i_2(), new ActivityResultCallback<ActivityResult>() {
			@Override 
			public void onActivityResult( ActivityResult aRedirectResult ) { 
	     
				try {
		    
					// Returning from the add-locations screen always closes this activity, and
					// through finish() that leads to the home screen.
					finish();
				}
				catch( Exception e ){
		      
					final String TAG2 = "<AddLocationsLauncher>.onActivityResult";
					
					PWLog.logThrowable( TAG, Log.ERROR, TAG2 + " -- problem: ", e );
				}
			} 
		} ), "mAddLocationsLauncher is null" );
	}

    @Override
    protected void prepareContent(){

    	super.prepareContent(); // sets up mainview, etc.

		// Content is made visible and the side menu reset only after the base class has prepared
		// the main view.
		this.setContentVisible( true ); // sets content.visible yes (prepares to show final result).
		this.resetSideMenu(); // sets side menu to default state (closed for phones, open/default for tablets).
    }
    
    @Override 
    public void onClearCookiesRequested(){
    	
    	if( contentFragment != null ){

    		clearCookies( contentFragment.getWebView() );
    	}
    }
    
	@Override
	protected void refreshContentFragment(){

		super.refreshContentFragment();

		// Pushes the current title, subtitle and add-locations flag to the fragment after the base
		// refresh. When there is no fragment, it does nothing.
		if( contentFragment != null ){
			
			String tit = getPageTitle();
			String sub = getSubtitle();
			boolean alAllowed = isAddLocationsAllowed();

			contentFragment.setPageInfo( tit, sub, alAllowed );
		}
	}

	@Override 
	public void onDataRefreshed(){

		updateTitles();
		updateMenus();
	}

	@Override
	protected boolean usesNavigationDrawer(){

		return( false );
	}

    @Override
	protected boolean hasSideMenu(){

		return( false );
	}

    @Override
	protected boolean isTabletLayout(){

		return( false );
	}  
    
	/**************************************************
	 * notifyUpdateComplete -- called when a data update has completed; passes
	 * the news on to the content fragment on the UI thread.
	 * 
	 **************************************************/
	@Override
	public void notifyLocationsUpdated( DataTask aTask ){
		
		this.runOnUiThread( new Runnable(){
			
			private static final String RUNNABLE_TAG = "CA-locn-update";
			
			public void run(){

				try{
					
					PWLog.debug( RUNNABLE_TAG, "notifyUpdateComplete(" + getActivityName() + ") -- locations may have been updated... try to send to fragment? " );

					// Time to update any visible pages... notify the associated content fragment that smart phone data 
					// refresh is complete. 
					//
					final ContentWebFragment cf = PWWebLoginActivity.contentFragmentOf( PWWebLoginActivity.this );
					
					// Checks that the code is on the UI thread before touching the fragment. This
					// runnable relies on runOnUiThread to get there.
					UiThreadCheck.verify();
					
					String msg = MenuActivity.notifyFragmentDataUpdated( cf );

					PWLog.debug( TAG, "notifyUpdateComplete(" + getActivityName() + ") -- data update completed. " + msg );
				} catch( Exception e ){

					PWLog.error( RUNNABLE_TAG, "problem updating locations", e );
				}
			}});
	}
	
	@Override 
	public void finish(){
		
		PWLog.debug( TAG, getActivityName() + ".finish -- cleaning up state..." );
		
		finishWithResult();
		
		// The result is set before super.finish() so that it is delivered to the caller. Every
		// finish, including the one triggered by the add-locations result, then starts the home
		// screen with NEW_TASK and CLEAR_TOP.
		super.finish();

		// Navigate to the home page as a new task.
		//
		Intent intent = home.HomeIntents.create( this );
		
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		
		startActivity( intent );
	}

	/******************************************************
	 * loadPageFromMenu: loads the page described by the menu item.
	 * 
	 * @param aMenuItem
	 ******************************************************/
	@Override
	public void loadPageFromMenu( MenuItemInfo aMenuItem ){
		
		// A null menu item is ignored without logging.
		if( aMenuItem == null ) return;
		
    	boolean addLocns = false;
    	
    	try {

    		// If the preference lookup throws, adding locations defaults to false and the page
    		// still loads.
    		addLocns = PagePrefs.isAddLocationsAllowed( aMenuItem.getPageKey() );
    		
    	}catch( Exception e ){
    		
    		PWLog.logThrowable( TAG, Log.ERROR, "updateContent#2 -- " + "problem: ", e );
    	}
    	
		updateContent( aMenuItem.getTitle(), aMenuItem.getSubtitle(), aMenuItem.getUrl(), addLocns );
	}

	@Override
	@Keep
	protected ContentWebFragment getContentFragment(){

		return contentFragment;
	}

	/**
	 * finishWithResult -- sets the result (with the page title) unless it is suppressed,
	 * then cleans up state.
	 */
	protected void finishWithResult(){

		// A suppressed result leaves the result untouched, but cleanUpState() runs in both cases.
		if( !isResultSuppressed() ){

			Intent intent = new Intent();

			intent.putExtras( buildResultExtras() );

			setResult( RESULT_OK, intent );
		}

		cleanUpState();
	}

	protected String getSubtitle(){

		return subtitle;
	}

	protected String getPageTitle(){

		return pageTitle;
	}

	protected boolean isAddLocationsAllowed(){

		return addLocationsAllowed;
	}

	@Override
	public void notifyError( DataTask aTask, final String aError ){

		// A null or empty error string is not passed to the fragment. It only produces a warning.
		if( aError != null  &&  aError.length() != 0 ){

			this.runOnUiThread( new Runnable(){

				private static final String RUNNABLE_TAG = "CA-notify-error";

				public void run(){

					try{

						PWLog.debug( RUNNABLE_TAG, "notifyError(" + getActivityName() + ") -- there was some problem with a data update." );

						UiThreadCheck.verify();

						MenuActivity.notifyFragmentError( PWWebLoginActivity.contentFragmentOf( PWWebLoginActivity.this ), aError );

						PWLog.debug( TAG, "notifyError(" + getActivityName() + ") -- done." );
					} catch( Exception e ){

						PWLog.error( RUNNABLE_TAG, "problem updating locations", e );
					}
				}});

			return;
		}

		PWLog.warn( TAG, "notifyError -- no error string to report. Exiting..." );
	}

    /**
     * loadPage -- hint: load the main page (get url from AppClient) and pass it to the content fragment.
     */
    protected void loadPage(){
    	
    	final String TAG2 = TAG + ".loadPage -- ";
    	
        try {
        	
	    	if( contentFragment != null ){
	        	
	    		String urlString = null;

	    		AppClient app = AppClient.getInstance();

	    		URL url = null;
	    		if( app != null ){
	    			
	    			url = app.getStartUrl();
	    		}

	    		// When there is no AppClient instance or no start URL, nothing is loaded and
	    		// nothing is logged.
	    		if( url != null ){
	
	    			urlString = url.toString();

	    			contentFragment.loadUrl( urlString );
		        }
	        }
		    else {

		    	PWLog.log( TAG, Log.ERROR, TAG2 + "content fragment is null. Unable to load page!" );
		    }
    	}catch( Exception e ){
    		
    		PWLog.logThrowable( TAG, Log.ERROR, TAG2 + "problem: ", e );
    	}
    }

    @Override
	public void onContentRefresh(){
		
	}

	/**
	 * onPageLoadHook -- override in descendent. Called after the page title has been set.
	 */
	protected void onPageLoadHook(){
		
	}
    
	/*
	 * Life-cycle methods. 
	 */
    @Override 
	public void onCreate( Bundle icicle ){
    	
    	// Split-pane usage is set before super.onCreate so the value is in place during base-class
    	// setup. The global setting is then switched off afterwards.
    	this.setSplitPaneUsage( PWFragmentActivityBase.SplitPaneUsage.USING ); // init to using split-pane layout
    	
    	super.onCreate( icicle );

        //
        // Split-pane is not used here; the set below ensures that all contexts that
        // check for split-pane (e.g. in menu handlers) will get the right answer...
        //
    	SettingsManager.setSplitPaneMode(  false ); // turn it OFF
    }

	@Override 
	public void onResume(){
    	
		final String TAG2 = TAG + ".onResume";
			
		PWLog.debug( TAG, TAG2 + "..." );
	
		super.onResume();

		PWIntercomHelper.getSingleton();
		// The launcher is hidden on resume and again on every focus change, so it stays hidden on
		// this screen.
		PWIntercomHelper.showLauncher( TAG, false );
	}

    @Override 
    public void onWindowFocusChanged( boolean aHasFocus ){
    	
		super.onWindowFocusChanged( aHasFocus );
	
		if( aHasFocus  &&  contentFragment != null ){
		
			PWLog.log( TAG, Log.VERBOSE, "onWindowFocusChanged -- screen is awake" );
		}

		PWIntercomHelper.showLauncher( TAG, false );
	}

    /**
     * notifyPageRefreshed -- called when a page has been refreshed; passes the news on to
     * the content fragment on the UI thread.
     * 
     * @param aUrl -- url for the page that was refreshed.
     */
	@Override
	public void notifyPageRefreshed2( final String aUrl ){
    	
    	this.runOnUiThread( new Runnable(){
    		
    		private static final String RUNNABLE_TAG = "CA-notify-pageRefreshed";
    			
    		public void run(){
    			  			
    			try{
	    			
	    			PWLog.debug( RUNNABLE_TAG, "notifyPageRefreshed(" + getActivityName() + ") -- starting..." );

	    			// Time to update any visible pages... notify the associated content fragment that smart phone data 
	    			// refresh is complete. 
					//
	    			final ContentWebFragment cf = PWWebLoginActivity.contentFragmentOf( PWWebLoginActivity.this );
					UiThreadCheck.verify();
	    			
    				MenuActivity.notifyFragmentPageRefreshed( cf, aUrl );

    				PWLog.debug( TAG, "notifyPageRefreshed(" + getActivityName() + ") -- done." );
    		
    			} catch( Exception e ){
    				
    				PWLog.error( RUNNABLE_TAG, "problem updating locations", e );
    			}
    		}});
    }

    @Override 
	protected void onCreateContent(){

		addContentFragment();
	}
	
	@Override 
	public void onContentFragmentClosing(){

		String TAG2 = TAG + ".onContentFragmentClosing -- ";
		
		PWLog.debug( TAG, TAG2 + "fragement closing" );
	}
	
}
