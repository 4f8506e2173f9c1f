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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.login.tasks.LoginTask;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.locn.LocationAwareActivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuStatus;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.task.BackgroundTask;

import java.net.URL;

/**
 * PWWebLoginActivity -- shows the onboarding / login web pages in a content fragment.
 */

public class PWWebLoginActivity extends LocationAwareActivity implements ContentFragment.ContentContract {

	public static final String TAG = "PWWebLoginActivity";
	
	private static final String TITLE_DEFAULT = "Let's get started";
	private static final String TAG_CONTENT_FRAGMENT = "contentFragTag";   

	private ActivityResultLauncher<?> addLocationsLauncher;

	private boolean autoLoad = true;
    private ContentFragment contentFragment;
    private String onboardingPath = "/smartPhone/onboarding/";
    private String pageTitle;
    private String subtitle = null;
    private boolean addLocationsAllowed;

    /**
     * Returns the content fragment of the given activity.
     *
	 * @return mContentFrag, even if null
	 */
	static ContentFragment contentFragmentOf( PWWebLoginActivity aActivity ){
		
		return aActivity.contentFragment;
	}

    /**
     * addContentFragment: creates the main content fragment, or shows the existing one.
     */
    private void addContentFragment(){ 

		String result;

		CLogger.verbose( TAG, "addContentFragment -- starting..." );

		try {
			
        	FragmentManager fragmentManager = getSupportFragmentManager();

		    FragmentTransaction ft = fragmentManager.beginTransaction();

		    // Looking the fragment up by tag reuses one restored after recreation, rather than
		    // adding a second copy.
		    contentFragment = (ContentFragment) fragmentManager.findFragmentByTag( TAG_CONTENT_FRAGMENT );

		    // A new fragment is created only when the layout contains this view. Otherwise
		    // contentFragment can stay null, which is why the other methods check it before use.
		    if( contentFragment == null  &&  findViewById(R.id.m_menuitem_content) != null  ){

		    	CLogger.verbose( TAG, getClassSimpleName() + " -- addContentFragment: creating new fragment" );
		    	
		    	contentFragment = new ContentFragment();
		    	
		    	ft.replace( R.id.m_menuitem_content, contentFragment, TAG_CONTENT_FRAGMENT ).commit();
		    	
		    	result = "created new content fragment"; 
		    }
		    else {

		    	if( contentFragment != null ){

		    		CLogger.verbose( TAG, getClassSimpleName() + " -- addContentFragment: fragment already existed" );
		    	
		    		ft.show( contentFragment ).commit();
		    	}
		    	
		    	result = "showing existing content fragment";
		    }

		    CLogger.verbose( TAG, "addContentFragment -- done; " + result );
		}
		catch( Exception e ){
			
			CLogger.logWithPriority( TAG, Log.ERROR, "problem in addContentFragment: ", e );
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
			
			CLogger.log( TAG, Log.WARN, "updateContent#1 -- WARNING: mContentFrag is null! Exiting. Url: " + aUrl );
			
			return;
		}

    	// Run directly when no handler is used; otherwise post the update to the handler.
    	final Handler h = AppUtils.isOnMainThread() ? null : getMainHandler(); 
    	
		Runnable runner = new Runnable(){ public void run(){
			
			try{
			
				// The fragment is looked up again at run time, so a posted runnable uses whatever
				// fragment exists then. If it has become null, the call throws and the catch below
				// logs it.
				contentFragmentOf( PWWebLoginActivity.this ).setupPage( aTitle, aSubTitle, aAddLocationsAllowed );
				contentFragmentOf( PWWebLoginActivity.this ).loadUrl( aUrl );
			}
			catch( Exception e ){
				
				CLogger.logWithPriority( TAG, Log.ERROR, "updateContent#1 -- page loading failed: ", e );
			}
		}};

		if( h != null ){ 

			CLogger.log( TAG, Log.ERROR, "updateContent#1 -- Not an error; posting runnable" );
			
			h.post( runner );
		}
		else {
			
			runner.run();
		}
    }

    @Override 
    protected void onCreateContent(){

    	setContentView( R.layout.content_layout );
    }

	@Override
	public void onPageLoaded(){}
	
	@Override
	public boolean isLoadingSuppressed(){

		return( false );
	}

	@Override
	public void reloadCurrentPage(){
    	
    	String TAG2 = "reloadCurrentlySelectedPage" + " -- ";
    	
    	MenuRow nmi = MenuStatus.getInstance().getSelectionWithDefault( "reloadCurrentlySelectedPage" );
    	
    	// Only non-native pages can be reloaded here. A missing current item or a native page is
    	// logged and nothing is loaded.
    	if( nmi != null  &&  nmi.isNativeUrl() == false ){
    		
    		loadPage( nmi );
    	}
    	else {
    		
    		CLogger.log( TAG, Log.ERROR, TAG2 + "current page is null or a native page. Can't reload" );
    	}
	}

	/**
	 * When the global FINE location permission is approved, send this information 
	 * on to the content fragment so the webview can get the permission too.
	 */
	@Override
	protected void onWebViewGPSRequest(){
		
		if( contentFragment != null ){
		
			contentFragment.approveWebviewGPSPermission();
		}
	}

	/**
	 * When the global FINE location permission is denied, send this information 
	 * on to the content fragment so the webview can get the permission too.
	 */
	@Override
	protected void onWebViewGPSStopped(){
		
		if( contentFragment != null ){
		
			contentFragment.denyWebviewGPSPermission();
		}
	}

    @Override
	public void onPageUnloaded(){
		
	}

	/**
	 * configureActionBar: Notification of title being set. Lets the base class handle
	 * it first, then calls onPageLoadHook().
	 * 
	 * @param aTitle
	 */
	@Override
	protected void configureActionBar( final String aTitle ){
		
		super.configureActionBar( aTitle );

		onPageLoadHook();
	}

    @Override 
	protected void registerDevOptionsLauncher(){
	
		super.registerDevOptionsLauncher();
		
		PWActivityBase.launcherNonNull( addLocationsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override 
			public void onActivityResult( ActivityResult aRedirectResult ) { 
	     
				try {
		    
					// Returning from the add-locations screen always closes this activity, and
					// through finish() that leads to the home screen.
					finish();
				}
				catch( Exception e ){
		      
					final String TAG2 = "<AddLocationsLauncher>.onActivityResult";
					
					CLogger.logWithPriority( TAG, Log.ERROR, TAG2 + " -- problem: ", e );
				}
			} 
		} ), "mAddLocationsLauncher is null" );
	}

    public void onClearCookiesRequested(){
    	
    	if( contentFragment != null ){

    		clearCookies( contentFragment.getWebView() );
    	}
    }
    
	@Override
	protected void onSetupDone(){

		super.onSetupDone();

		// Pushes the current title, subtitle and add-locations flag to the fragment after the base
		// refresh. When there is no fragment, it does nothing.
		if( contentFragment != null ){
			
			String tit = getPageTitle();
			String sub = getSubtitle();
			boolean alAllowed = isAddLocationsAllowed();

			contentFragment.setupPage( tit, sub, alAllowed );
		}
	}

	@Override 
	public void onFinished(){

		refreshActionBar();
		invalidateOptionsMenu();
	}

	protected boolean usesNavigationDrawer(){

		return( false );
	}

	protected boolean hasSideMenu(){

		return( false );
	}

	protected boolean isTabletLayout(){

		return( false );
	}  
    
	/**************************************************
	 * onTaskComplete -- called when a data update has completed; passes
	 * the news on to the content fragment on the UI thread.
	 * 
	 **************************************************/
	@Override
	public void onTaskComplete( BackgroundTask aTask ){
		
		this.runOnUiThread( new Runnable(){
			
			private static final String RUNNABLE_TAG = "CA-locn-update";
			
			public void run(){

				try{
					
					CLogger.debugTagged( RUNNABLE_TAG, "notifyUpdateComplete(" + getClassSimpleName() + ") -- locations may have been updated... try to send to fragment? " );

					// Time to update any visible pages... notify the associated content fragment that smart phone data 
					// refresh is complete. 
					//
					final ContentFragment cf = PWWebLoginActivity.contentFragmentOf( PWWebLoginActivity.this );
					
					// Checks that the code is on the UI thread before touching the fragment. This
					// runnable relies on runOnUiThread to get there.
					ThreadPreconditions.checkOnMainThread();
					
					String msg = MenuActivity.notifyUpdatesForWebview( cf );

					CLogger.debugTagged( TAG, "notifyUpdateComplete(" + getClassSimpleName() + ") -- data update completed. " + msg );
				} catch( Exception e ){

					CLogger.errorWithThrowable( RUNNABLE_TAG, "problem updating locations", e );
				}
			}});
	}
	
	@Override 
	public void finish(){
		
		CLogger.debugTagged( TAG, getClassSimpleName() + ".finish -- cleaning up state..." );
		
		finishWithResult();
		
		// The result is set before super.finish() so that it is delivered to the caller. Every
		// finish, including the one triggered by the add-locations result, then starts the home
		// screen with NEW_TASK and CLEAR_TOP.
		super.finish();

		// Navigate to the home page as a new task.
		//
		Intent intent = LoginTask.createMenuIntent( this );
		
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		
		startActivity( intent );
	}

	/******************************************************
	 * loadPage: loads the page described by the menu item.
	 * 
	 * @param aMenuItem
	 ******************************************************/
	@Override
	public void loadPage( MenuRow aMenuItem ){
		
		// A null menu item is ignored without logging.
		if( aMenuItem == null ) return;
		
    	boolean addLocns = false;
    	
    	try {

    		// If the preference lookup throws, adding locations defaults to false and the page
    		// still loads.
    		addLocns = PagesJson.showUpdateTimesForPageWithId( aMenuItem.getId() );
    		
    	}catch( Exception e ){
    		
    		CLogger.logWithPriority( TAG, Log.ERROR, "updateContent#2 -- " + "problem: ", e );
    	}
    	
		updateContent( aMenuItem.getDisplayLabel(), aMenuItem.getMapping(), aMenuItem.getUrl(), addLocns );
	}

	@Override
	@Keep
	protected ContentFragment getContentFragment(){

		return contentFragment;
	}

	/**
	 * finishWithResult -- sets the result (with the page title) unless a finish was requested
	 * already, then requests the finish.
	 */
	protected void finishWithResult(){

		// A second call leaves the result untouched, but requestFinish() runs in both cases.
		if( !isFinishRequested() ){

			Intent intent = new Intent();

			intent.putExtras( buildResultExtras() );

			setResult( RESULT_OK, intent );
		}

		requestFinish();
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
	public void onTaskError( BackgroundTask aTask, final String aError ){

		// A null or empty error string is not passed to the fragment. It only produces a warning.
		if( aError != null  &&  aError.length() != 0 ){

			this.runOnUiThread( new Runnable(){

				private static final String RUNNABLE_TAG = "CA-notify-error";

				public void run(){

					try{

						CLogger.debugTagged( RUNNABLE_TAG, "notifyError(" + getClassSimpleName() + ") -- there was some problem with a data update." );

						ThreadPreconditions.checkOnMainThread();

						MenuActivity.updateWebviewWithError( PWWebLoginActivity.contentFragmentOf( PWWebLoginActivity.this ), aError );

						CLogger.debugTagged( TAG, "notifyError(" + getClassSimpleName() + ") -- done." );
					} catch( Exception e ){

						CLogger.errorWithThrowable( RUNNABLE_TAG, "problem updating locations", e );
					}
				}});

			return;
		}

		CLogger.warn( TAG, "notifyError -- no error string to report. Exiting..." );
	}

    /**
     * loadPage -- hint: load the main page (the start url, Consts.EVLEDOR_START_URL) and pass it to the content fragment.
     */
    protected void loadPage(){
    	
    	final String TAG2 = TAG + ".loadPage -- ";
    	
        try {
        	
	    	if( contentFragment != null ){
	        	
	    		String urlString = null;

	    		AppClient app = AppClient.getInstance();

	    		URL url = null;
	    		if( app != null ){
	    			
	    			url = new URL( Consts.EVLEDOR_START_URL );
	    		}

	    		// When there is no AppClient instance or no start URL, nothing is loaded and
	    		// nothing is logged.
	    		if( url != null ){
	
	    			urlString = url.toString();

	    			contentFragment.loadUrl( urlString );
		        }
	        }
		    else {

		    	CLogger.log( TAG, Log.ERROR, TAG2 + "content fragment is null. Unable to load page!" );
		    }
    	}catch( Exception e ){
    		
    		CLogger.logWithPriority( TAG, Log.ERROR, TAG2 + "problem: ", e );
    	}
    }

    @Override
	public void onPageEmpty(){
		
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
    	
    	// The insets state is set before super.onCreate so the value is in place during base-class
    	// setup. The global split-pane setting is then switched off afterwards.
    	this.setInsetsState( PWFragmentActivityBase.InsetsState.USING ); // init to using the window insets
    	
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
			
		CLogger.debugTagged( TAG, TAG2 + "..." );
	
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
		
			CLogger.log( TAG, Log.VERBOSE, "onWindowFocusChanged -- screen is awake" );
		}

		PWIntercomHelper.showLauncher( TAG, false );
	}

    /**
     * onStatus -- called when a page has been refreshed; passes the news on to
     * the content fragment on the UI thread.
     * 
     * @param aUrl -- url for the page that was refreshed.
     */
	@Override
	public void onStatus( final String aUrl ){
    	
    	this.runOnUiThread( new Runnable(){
    		
    		private static final String RUNNABLE_TAG = "CA-notify-pageRefreshed";
    			
    		public void run(){
    			  			
    			try{
	    			
	    			CLogger.debugTagged( RUNNABLE_TAG, "notifyPageRefreshed(" + getClassSimpleName() + ") -- starting..." );

	    			// Time to update any visible pages... notify the associated content fragment that smart phone data 
	    			// refresh is complete. 
					//
	    			final ContentFragment cf = PWWebLoginActivity.contentFragmentOf( PWWebLoginActivity.this );
					ThreadPreconditions.checkOnMainThread();
	    			
    				MenuActivity.updateWebviewRefreshPage( cf, aUrl );

    				CLogger.debugTagged( TAG, "notifyPageRefreshed(" + getClassSimpleName() + ") -- done." );
    		
    			} catch( Exception e ){
    				
    				CLogger.errorWithThrowable( RUNNABLE_TAG, "problem updating locations", e );
    			}
    		}});
    }

    @Override 
	protected void onBeforeSetupDone(){

		addContentFragment();
	}
	
	@Override 
	public void onContentFragmentClosing(){

		String TAG2 = TAG + ".onContentFragmentClosing -- ";
		
		CLogger.debugTagged( TAG, TAG2 + "fragement closing" );
	}
	
}
