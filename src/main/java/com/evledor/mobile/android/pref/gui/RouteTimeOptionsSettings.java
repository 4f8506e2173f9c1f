/*
 * Hosts the route start time and timezone preference screen and refreshes it when the settings
 * manager reports changes. The screen registers with ClientSettingsManager in onStart and
 * unregisters in onStop, so updates only arrive while it is visible. Each SETTING update goes
 * through handleUpdatedSettings, which strips any "^notifier" suffix from the keys. If it finds
 * the start date or timezone key, it asks the current RouteTimeOptionsFragment to refresh that
 * value. A nonzero intent extra turns on showDeptPrefs.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

import java.util.ArrayList;

import observer.DataObserver;
import observer.DataSubject;

public class RouteTimeOptionsSettings extends SettingsBase implements DataObserver {
	public static final String TAG = "RouteTimeOptionsSetn";


	/**
	 * The lock is static, so update handling is serialized across every instance of this screen,
	 * not just within one.
	 */
	private static final Object lock = new Object();
	private boolean showDeptPrefs;


	public RouteTimeOptionsSettings() {
	}
	
	
	/**
	 * Failures are only logged. A missing manager is thrown and then caught here, so the screen
	 * still starts without updates.
	 */
	private void registerObserver() {
		try {
			ClientSettingsManager csm = ClientSettingsManager.getInstance();
			if (null != csm) {
				csm.addObserver(this);
			} else
				throw new FragmentStateException(TAG + " Unable to setup observer -- ClientSettingsManager not setup!");
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "addObserver -- failed to add observer", e);
		}
	} // end of registerObserver()
	
	
	private void unregisterObserver() {
		try {
			ClientSettingsManager csm = ClientSettingsManager.getInstance();
			if (null != csm) {
				csm.removeObserver(this);
			} else
				throw new FragmentStateException(TAG + " Unable to remove observer -- ClientSettingsManager not setup!");
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "removeObserver -- failed to remove observer", e);
		}
	} // end of unregisterObserver()
	

	/**
	 * A null key and the internal rebuild key skip the base class's change handling.
	 */
	private boolean isIgnoredKey(String key) {
		if (null == key) return true;
		else if (key.equals("Internal_RebuildPrefs")) return true;
		
		return false;
	}
	
	
	private void handleUpdatedSettings(ArrayList<String> keys) {
		CLogger.debugTagged(TAG, "RouteTimeOptionsSetn.updatedSettings" +" -- waiting for lock...");
		synchronized(lock) {
			CLogger.debugTagged(TAG, "RouteTimeOptionsSetn.updatedSettings" +" -- Got Lock. Starting...");

			// A null list counts as zero keys, so the loop is skipped and the method returns at
			// the empty check below.
			int count = (null == keys? 0 : keys.size());			
			ArrayList<String> special_keys = new ArrayList<String>();

			for (int i = 0; i < count; i++) {
				String nuResponse = null;
				String realKey = keys.get(i);

				// compound keys have the form "key^notifier"
				int end = realKey.indexOf("^");
				// Example: "Routing_Timezone^ui" gives realKey "Routing_Timezone" and nuResponse
				// "ui". Keys without a caret are kept whole.
				if (-1 != end) {
					nuResponse = realKey.substring(end + 1);
					realKey = realKey.substring(0, end);
					CLogger.debugTagged(TAG, "RouteTimeOptionsSetn.updatedSettings -- compound key; notifier: " + nuResponse + " ; key: " + realKey);
				}

				special_keys.add(realKey);
			}

			count = special_keys.size();
			// Returning here exits the synchronized block, which releases the lock.
			if (0 == count) return;
			
			boolean isDateTimeUpdate = false;
			boolean isTimeZoneUpdate = false;
						
			// The loop stops at the first matching key, so at most one of the two flags is set per
			// call, whichever key appears first in the list.
			for (String s : special_keys) {
				if (s.equals("Routing_StartTimeDate")) { // key is for Date&Time
					isDateTimeUpdate = true;
					break;
				}
				
				if (s.equals("Routing_Timezone")) { // key is for TimeZone
					isTimeZoneUpdate = true;
					break;
				}				
			}

			RouteTimeOptionsFragment frag = null;
			// Refreshes happen only when the shown fragment is a RouteTimeOptionsFragment.
			// Otherwise both flags are computed and then unused.
			PWPreferenceFragmentBase pwpf = getPrefFragment();
			if (pwpf instanceof RouteTimeOptionsFragment)
				frag = (RouteTimeOptionsFragment)pwpf;
			
			if (isDateTimeUpdate && null != frag)
				frag.updateDateAndTime();
			
			if (isTimeZoneUpdate && null != frag)
				frag.updateTimezone();
			
			CLogger.debugTagged(TAG, "RouteTimeOptionsSetn.updatedSettings" +" -- Done.");
		
		} // end of sync block
	} // end of handleUpdatedSettings()
	
	
	@Override
	public void update(SourceType source, ArrayList<String> keys) {
		// Only SETTING sources are handled, and a null key list is ignored rather than passed on.
		switch (source) {
		case SETTING:
			String converted = (null == keys? "-null-" : keys.toString());
			if (null != keys) {
				CLogger.debugTagged(TAG, "SM Update received: " +converted);
				handleUpdatedSettings(keys);
			}
			break;
			
		default:
			break;
		}
	} // end of onSettingsUpdate()

	
	@Override
	protected void runSetup() {
		// The bundle check stays on (the default) for this Activity; getBundleParams() below
		// passes whenever there is an intent.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The transaction is scheduled with commit, not run at once, so the fragment is not
		// attached yet when the base setup runs below.
		ft.replace(R.id.preferences, new RouteTimeOptionsFragment());
		ft.commit();
		setFragmentUsable(false);
		CLogger.log(TAG, Log.ERROR, "setup -- " + "called setBundleArgsOptional...");
		super.runSetup();
		setContentMode(SettingsBase.ContentMode.DYNAMIC);
		clearSaving();
		setExitMode(SettingsBase.ExitMode.SAVE);
		// The result stays RESULT_CANCELED unless later code sets another result.
		setResult(RESULT_CANCELED);		
		CLogger.log(TAG, Log.ERROR, "setup -- " + "setup()... done");
	}
	
	
	public boolean isShowDeptPrefs() {
		return showDeptPrefs;
	}


	@Override
	public String getName() {
		return getActivityName();
	}

	
	/**
	 * Reads the Intent extras.
	 */
	@Override
	protected boolean getBundleParams() {
		CLogger.debugTagged(TAG, "getBundleParams...");
		// The flag is reset on every call, so it reflects only the current intent's extras.
		showDeptPrefs = false;
		Intent intent = getIntent();
		if (null == intent) {
			CLogger.warn(TAG, "RouteTimeOptionsSetn.getBundleParams -- intent is null!... EXITING!");
			return false;
		}
		// Missing extras still return true. Only a null intent makes the bundle check fail.
		Bundle ex = intent.getExtras();
		if (null != ex) {
			int s = ex.getInt("routetime.EXTRA_SHOWDEPTPREFS", 0);
			if (0 != s)
				showDeptPrefs = true;
		}
		return true;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (isIgnoredKey(key)) return;
		super.onSharedPreferenceChanged(preferences, key);
	}	
	
	@Override
	protected void onStart() {
		// This pairs with unregisterObserver in onStop, so updates are only received between the
		// two calls.
		registerObserver();
		super.onStart();
	}
	

	@Override
	protected void onStop() {
		unregisterObserver();
		super.onStop();
	}


	/**
	 * override to return the string to be shown as the Activity's title
	 */
	@Override
	protected String resolveTitle() {
		return getString(R.string.pref_routetime_title);
	}


	/**
	 * Only the SETTING source is supported.
	 */
	@Override
	public void setSubject(DataSubject subject, SourceType source) {
		// The subject is only validated and never stored; registration is done through
		// ClientSettingsManager instead.
		if (null == subject) throw new FragmentStateException(TAG + " -- Cannot set a 'Null' Subject");
		
		if (SourceType.SETTING != source)
			throw new FragmentStateException(TAG + " -- Unsupported SourceType: " + source);
	} // end of setSubject


	/**
	 * override to return the URL to use for help
	 */
	protected String getHelpTopic() {
		return null;
	}
	
	
}
