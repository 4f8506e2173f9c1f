/*
 * Attaches click and change listeners to the developer preference screen so that each entry runs a
 * debug action. addPreferenceListeners is the entry point. It finds each preference through a
 * static getter on DeveloperSettings, attaches a listener when one is found, and logs an error
 * when one is missing. Every listener captures the same Handler and posts its work to run 100 ms
 * later, renaming the thread that runs it. The actions are: switching the live-site flag and
 * rebuilding the screen, storing a checkbox value through SettingsManager, queuing test push
 * notifications, dumping data, settings or prefs, and calling into the parent DeveloperSettings
 * activity.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.fcm.PWIDListenerService;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.task.TestPushNotification;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;

/**
 * Holds the preferences and related listeners to support developer tasks
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DeveloperFragment extends PWPreferenceFragment 
{ // begin class 

	/**
	 * Log tag passed to every CLogger call in this class; it is shorter than the value
	 * getFragmentName returns.
	 */
	public static final String TAG = "DevFrag";
	

	/** For logout button */
	private void logoutForFragment() 
	{
		// The cast is outside the try, so a parent activity of another class throws
		// ClassCastException here unhandled. A null activity passes the cast and fails inside the
		// try, where it is logged.
		DeveloperSettings activity =  (DeveloperSettings) this.getParentActivity();
		try {
			// The returned value is not kept; only an exception from this call is handled, by
			// logging it.
			activity.getActionBarTitle();
		} catch (Exception e) { 		
			CLogger.errorWithThrowable(TAG, "problem in logoutForFragment", e);					
		}		
				
	} // end logout

	
	/**
	 * Helper that creates a preference listener
	 * @return - a preference listener
	 */
	private OnPreferenceChangeListener makeChangeListenerForFragment() 
	{
		// Builds a fresh listener on each call; it is used for the test server list below.
		return new OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) 
			{
				Handler handler = getHandler();
				// Returning false rejects the change, so the preference keeps its old value when
				// no Handler is available.
				if (handler == null) { 
					String msg = getFragmentName() + ".makeChangeListenerForFragment -- handler was null!";
					return false;
				}
								
				String s = getFragmentName() + ".onPreferenceChange -- changed to: " + newVal;
				// The rebuild is posted instead of run inline, so onPreferenceChange returns true
				// first and the preference can take newVal before the screen is rebuilt.
				handler.postDelayed(new Runnable() { public void run() { 
					Thread.currentThread().setName("RF-devFrag-changed");
					rebuildPrefs(); } }, 
				100);
				// Accepting the change lets the framework store newVal for this preference.
				return true;
			}
		};
	}

	private void slideshowForFragment() 
	{
		// Same pattern as logoutForFragment: the cast can throw outside the try, while a null
		// activity or a failure in isBundleRequired is caught and logged.
		DeveloperSettings activity =  (DeveloperSettings) this.getParentActivity();
		try {
			// The result of isBundleRequired is discarded.
			activity.isBundleRequired();
		} catch (Exception e) { 		
			CLogger.errorWithThrowable(TAG, "problem in slideshowForFragment", e);					
		}		
		
	} // end slideshow

	/**
	 * Name of the SharedPreferences file the base fragment uses for this screen.
	 */
	@Override	protected String getPrefsFileName() { return "DevPrefsFile"; } //  the name of the prefs file
	/**
	 * Key of the preference element the base fragment loads for this screen.
	 */
	@Override	protected String getPreferenceKey() { return "dev_prefs"; } //  the key of the preference element

	/**
	 * Returns "DeveloperFragment", which prefixes the log messages built in this class.
	 */
	@Override 
	public String getFragmentName() { return DeveloperFragment.class.getSimpleName(); } 
	
	/**
	 * Helper that adds the listener(s) the preferences for this Fragment.
	 */
	@Override
	protected void addPreferenceListeners(PreferenceScreen prefScreen)
	{
		// The three guards run in order (activity, screen, handler), and any failure returns
		// before a single listener is attached.
		if ((DeveloperSettings) this.getParentActivity() == null) {
			String msg = getFragmentName() + ".addPreferenceListenersForFragment -- activity was null!";
			return;
		}
				
		if (prefScreen == null) {
			String msg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";
			return;
		}
	
		// This one Handler is captured by every listener below, so all deferred actions run on its
		// looper thread. Each renames that thread with setName.
		Handler handler = getHandler();
		if (handler == null) { 
			String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
			return; 
		}

		
		String msg = getFragmentName() + " -- Adding listeners for fragment";
		
		
		// Checkbox that chooses between the test server and the live site.
		CheckBoxPreference serverPref = DeveloperSettings.getTestServerCheckPref(prefScreen);
		if (serverPref != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for test server checkbox";
			
			serverPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	String msg = getFragmentName() + ".onPreferenceClick[useTestServer] fired";
		        	// Posting gives the click time to finish. The checkbox has already toggled by
		        	// the time isChecked is read in the runnable.
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RF-toggleTestServer");
		        		Preference p = preference;
		        		boolean newState = false;
		        		// Anything other than a checkbox leaves newState false, which the next
		        		// step turns into setLiveSite(true).
		        		if (p instanceof CheckBoxPreference) {
		        			CheckBoxPreference cbp = (CheckBoxPreference)p;
		        			newState = cbp.isChecked();
		        		} else {
		        			CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
		        		}
		        		// The flag is inverted: a checked box (use test server) stores false for
		        		// live site, and an unchecked box stores true. rebuildPrefs then redraws
		        		// the screen to match.
		        		SettingsStore.getInstance().setLiveSite(!newState);
		        		rebuildPrefs();
		        	} }, 100 );
	                // Returning true marks the click as handled by this listener.
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find debug jslogs checkbox!"); }		
		
		///////////////////////////////////////////////////////////////////////////////
		// TEST SERVER/////////////////////////////////////////////////////////////////
		final ListPreference testServerPref = DeveloperSettings.getTestServerPref(prefScreen);
		// The server name list uses the shared change listener, so picking an entry rebuilds the
		// screen about 100 ms later.
		if (testServerPref != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for testServerName";
			testServerPref.setOnPreferenceChangeListener(makeChangeListenerForFragment());
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find testServerName!"); }		
		
		////////////////////////////////////////////////////////////////////////////////
		// LOGOUT //////////////////////////////////////////////////////////////////////
		final Preference logoutPref = DeveloperSettings.getLogoutPref(prefScreen);
		// A missing logout button only skips this listener; the sections after it still run.
		if (logoutPref != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for Logout button";
			
			logoutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	String msg = getFragmentName() + ".onPreferenceClick[logoutButton] fired";
		        	// logoutForFragment runs later on the Handler thread, not inside the click
		        	// callback.
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RF-logoutButton");
		        		logoutForFragment(); } }, 100 );
	                return true;
				}
		    });       	
		} else { 
			CLogger.error(TAG, getFragmentName() + " Failed to find Logout Button!");
		}
		
		////////////////////////////////////////////////////////////////////////////////
		// TEST NOTIFICATION ///////////////////////////////////////////////////////////
		final Preference testNotificationPref = DeveloperSettings.getTestNotificationPref(prefScreen);
		// Button that injects sample push notifications without a real push message.
		if (testNotificationPref != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for Test Notification button";
			testNotificationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
			{
				public boolean onPreferenceClick(Preference preference) 
				{
		        	String msg = getFragmentName() + ".onPreferenceClick[testNotificationButton] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RA-TestNotificationButton");
		        			try {
		                	// Two tasks are queued in order, one per sample alert text. Both sit
		                	// in the same try, so an exception from the first example or task
		                	// skips the second.
		                	String noticeMsg1 = PWIDListenerService.examplePWGForecastAlertText();
		                	TestPushNotification aft1 = new TestPushNotification(noticeMsg1);
		                	// The second argument of addTask is passed as null for both tasks.
		                	EvleDorApp.addTask(aft1, null);

		                	String noticeMsg2 = PWIDListenerService.examplePWEForecastAlertText();
		                	TestPushNotification aft2 = new TestPushNotification(noticeMsg2);
		                	EvleDorApp.addTask(aft2, null);
		                	
		            	} catch (Exception e) { CLogger.errorWithThrowable(TAG, "Problem dumping settings", e); }
		        		return; } }, 100 );
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find Test Notification Button!"); }
		
		
		////////////////////////////////////////////////////////////////////////////////
		// ENABLE WEBVIEW DEBUGGER /////////////////////////////////////////////////////
		CheckBoxPreference debugWebview = DeveloperSettings.getDebugWebviewPref(prefScreen);
		// Debug WebView checkbox; its new state is stored as a native setting rather than through
		// a rebuild.
		if (debugWebview != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for debug webview checkbox";
			
		    debugWebview.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	String msg = getFragmentName() + ".onPreferenceClick[debugWebview] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RF-toggleDebugWebview");
		        		Preference p = preference;
		        		boolean newState = false;
		        		// A preference that is not a checkbox stores false, not its current value.
		        		if (p instanceof CheckBoxPreference) {
		        			CheckBoxPreference cbp = (CheckBoxPreference)p;
		        			newState = cbp.isChecked();
		        		} else {
		        			CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
		        		}
		        		// The preference's own key is the setting key, so the stored name follows
		        		// whatever key the layout gives this checkbox. The third argument names
		        		// the caller.
		        		SettingsManager.addSettingNatively(preference.getKey(), Boolean.valueOf(newState), "DeveloperFragment.addPreferenceListenersForFragment");		    
		        	} }, 100 );
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find debug webview checkbox!"); }
		
		
		////////////////////////////////////////////////////////////////////////////////
		// ENABLE NATIVE BRIDGE LOGGING ////////////////////////////////////////////////
		CheckBoxPreference bridgeLogs = DeveloperSettings.getNativeBridgeLogsPref(prefScreen);
		// Native bridge logging uses the same pattern as the WebView checkbox: read isChecked
		// after the delay and store key to Boolean through SettingsManager.
		if (bridgeLogs != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for native bridge logging checkbox";
			
		    bridgeLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	String msg = getFragmentName() + ".onPreferenceClick[enableBridgeLogs] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RF-toggleBridgeLogs");
		        		Preference p = preference;
		        		boolean newState = false;
		        		// A type mismatch is logged and false is stored under the key.
		        		if (p instanceof CheckBoxPreference) {
		        			CheckBoxPreference cbp = (CheckBoxPreference)p;
		        			newState = cbp.isChecked();
		        		} else {
		        			CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
		        		}
		        		SettingsManager.addSettingNatively(preference.getKey(), Boolean.valueOf(newState), "DeveloperFragment.addPreferenceListenersForFragment");		    
		        	} }, 100 );
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find native bridge logs checkbox!"); }
		
		
		
		
		////////////////////////////////////////////////////////////////////////////////
		// ENABLE DEBUG JSLOGS /////////////////////////////////////////////////////////
		CheckBoxPreference jslogs = DeveloperSettings.getJSLogsPref(prefScreen);
		// JS logging checkbox, handled in the same way as the two checkboxes above it.
		if (jslogs != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for debug jslogs checkbox";
			
		    jslogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	String msg = getFragmentName() + ".onPreferenceClick[enableJSLogs] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RF-toggleJSLogs");
		        		Preference p = preference;
		        		boolean newState = false;
		        		if (p instanceof CheckBoxPreference) {
		        			CheckBoxPreference cbp = (CheckBoxPreference)p;
		        			newState = cbp.isChecked();
		        		} else {
		        			CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
		        		}
		        		
		        		// The stored value is a Boolean object built from newState, keyed by the
		        		// preference key.
		        		SettingsManager.addSettingNatively(preference.getKey(), Boolean.valueOf(newState), "DeveloperFragment.addPreferenceListenersForFragment");		    
		        	} }, 100 );
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find debug jslogs checkbox!"); }
		
		
		////////////////////////////////////////////////////////////////////////////////
		// ENABLE NATIVE LOGGING ///////////////////////////////////////////////////////
		CheckBoxPreference nativelogs = DeveloperSettings.getNativeLogsPref(prefScreen);
		// Native logging checkbox, the last of the four checkboxes that write straight to
		// SettingsManager.
		if (nativelogs != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for native logging checkbox";
			
			nativelogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	String msg = getFragmentName() + ".onPreferenceClick[enableNativeLogs] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RF-toggleNativeLogs");
		        		Preference p = preference;
		        		boolean newState = false;
		        		if (p instanceof CheckBoxPreference) {
		        			CheckBoxPreference cbp = (CheckBoxPreference)p;
		        			newState = cbp.isChecked();
		        		} else {
		        			CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
		        		}
		        		
		        		// As above, a non-checkbox preference causes false to be stored.
		        		SettingsManager.addSettingNatively(preference.getKey(), Boolean.valueOf(newState), "DeveloperFragment.addPreferenceListenersForFragment");		    
		        	} }, 100 );
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find native logs checkbox!"); }
		
		
		
		////////////////////////////////////////////////////////////////////////////////
		// DUMP DATA ///////////////////////////////////////////////////////////////////
		final Preference dataPref = DeveloperSettings.getDevKeyPref(prefScreen);
		// The Dump Data button is looked up by the getDevKeyPref getter.
		if (dataPref != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for Dump Data button";
			
			dataPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
		        	String msg = getFragmentName() + ".onPreferenceClick[dumpDataButton] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RA-DumpDataButton");
		        		// The try keeps an exception from the dump inside this runnable, so it is
		        		// logged instead of escaping into the Handler's looper.
		        		try {
		                	// The argument passed to dumpAllData combines TAG with the button
		                	// name.
		                	DataManager.dumpAllData(TAG + " ; Dump Data button");
		            	} catch (Exception e) { CLogger.errorWithThrowable(TAG, "Problem dumping data", e); }
		        		return; } }, 100 );
	                return true;
				}
		    });       	
		} else { 
			CLogger.error(TAG, getFragmentName() + " Failed to find Dump Data Button!");
		}
			
		////////////////////////////////////////////////////////////////////////////////
		// DUMP SETTINGS //////////////////////////////////////////////////////////////
		final Preference setnPref = DeveloperSettings.getDevMiscPref(prefScreen);
		// The Dump Settings button is looked up by the getDevMiscPref getter.
		if (setnPref != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for Dump Settings button";
			setnPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
			{
				public boolean onPreferenceClick(Preference preference) 
				{
		        	String msg = getFragmentName() + ".onPreferenceClick[dumpSetnButton] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RA-DumpSetnButton");
		        			try {
		                	// The label passed here repeats the TAG value as a literal.
		                	SettingsManager.dumpAllSettings("DevFrag ; Dump Settings button");
		            	} catch (Exception e) { CLogger.errorWithThrowable(TAG, "Problem dumping settings", e); }
		        		return; } }, 100 );
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find Dump Settings Button!"); }


		////////////////////////////////////////////////////////////////////////////////
		// DUMP PREFS //////////////////////////////////////////////////////////////////
		final Preference keyPref = DeveloperSettings.getDevExtraPref(prefScreen);
		// The Dump Prefs button is looked up by getDevExtraPref; its log messages reuse the Dump
		// Settings wording.
		if (keyPref != null) {
			msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for Dump Settings button";
			keyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
			{
				// The clicked preference, named p here, is not read by this listener.
				public boolean onPreferenceClick(Preference p) 
				{
		        	String msg = getFragmentName() + ".onPreferenceClick[dumpPrefsButton] fired";
		        	handler.postDelayed(new Runnable() { public void run() { 
		        		Thread.currentThread().setName("RA-DumpPrefsButton");
		        			try {
		                	// Dumps every pref through a static call on SettingsPrefsBase. Any
		                	// exception is caught and logged, as with the other dump buttons.
		                	SettingsPrefsBase.dumpAllPrefs();
		            	} catch (Exception e) { CLogger.errorWithThrowable(TAG, "Problem dumping settings", e); }
		        		return; } }, 100 );
	                return true;
				}
		    });       	
		} else { CLogger.error(TAG, getFragmentName() + " Failed to find Dump Settings Button!"); }
		

	////////////////////////////////////////////////////////////////////////////////
	// SLIDE SHOW //////////////////////////////////////////////////////////////
	final Preference slideshowPref = DeveloperSettings.getSlideshowPref(prefScreen);
	// The slideshow button is the last listener attached; a missing button is logged and the
	// method returns normally.
	if (slideshowPref != null) {
		msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for SlideShow button";
		slideshowPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
			public boolean onPreferenceClick(Preference p) 
			{
	        	String msg = getFragmentName() + ".onPreferenceClick[slideshowButton] fired";
	        	handler.postDelayed(new Runnable() { public void run() { 
	        		Thread.currentThread().setName("RA-SlideShowButton");
	        			try {
	                // slideshowForFragment catches its own exceptions after the cast. This outer
	                // try adds a log entry for a failed cast or anything else that escapes it.
	                slideshowForFragment();
	            	} catch (Exception e) { CLogger.errorWithThrowable(TAG, "Problem resetting slideshow", e); }
	        		return; } }, 100 );
                // Returning true consumes the click right away; the slideshow work itself runs
                // about 100 ms later.
                return true;
			}
	    });       	
	} else { CLogger.error(TAG, getFragmentName() + " Failed to find slideshow Button!"); }
		
	} // end addPreferenceListeners
	

} // end class
