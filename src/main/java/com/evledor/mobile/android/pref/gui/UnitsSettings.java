/*
 * Builds the units settings screen from a static whitelist of unit-list and map-option keys;
 * onKeyChanged passes on only changes whose key is in that list. On each dynamic build the unit
 * lists are disabled when offline, and an info category is cleared and refilled with notes for the
 * app version, app code, account, package and WebView. When offline, a dialog follows the build.
 * Separately, handleVersionClick counts taps in a static counter that a delayed Handler task
 * clears. Five taps inside one reset window open a test page in ContentActivity.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.xweb.ContentActivity;
import com.evledor.util.AlertCallback;
import com.evledor.util.Alerter;
import com.evledor.util.PWConnectionHelper;

import java.util.ArrayList;

public class UnitsSettings extends SettingsCommon {
	public static final String TAG = "UnitsSetn"; //$NON-NLS-1$
	public static final String KEY_UNITS = "units_prefs"; //$NON-NLS-1$

	/**
	 * Keys this screen lets through isKeyAllowed. The list is static, so the first constructor
	 * builds it once and every later instance shares it.
	 */
	private static ArrayList<String> visiblePrefKeys;
	private static final int WEBGL_TEST_CLICKS = 5;
	/**
	 * Taps counted by handleVersionClick. It is static and shared across instances, so a new
	 * instance starts from zero only because its constructor resets it.
	 */
	private static int clickCount;
	/**
	 * True while a reset Runnable is queued, so repeated taps never queue more than one reset at a
	 * time.
	 */
	private static boolean resetPending;
	/**
	 * Passed to Handler.postDelayed, which takes milliseconds, so the count clears 5000 ms after
	 * the tap that scheduled the reset.
	 */
	private static final int ACTIVATION_DURATION_SEC = 5000;

	//-----------------------------------------------------------------------------------------------------
	public UnitsSettings() {
		// Clears any count left in the static field by an earlier instance, so taps from a
		// previous visit never count toward the five.
		resetClickCount();
		// Only the first instance fills the static list; later constructors reuse it unchanged.
		if (visiblePrefKeys == null) {

			visiblePrefKeys = new ArrayList<String>();

			// unit lists
			visiblePrefKeys.add(PrefKeys.getTimeKey());
			visiblePrefKeys.add(PrefKeys.getUnitsWindDirection());
			visiblePrefKeys.add(PrefKeys.getDistanceKey());
			visiblePrefKeys.add(PrefKeys.getUnitsWindSpeed());
			visiblePrefKeys.add(ClientSettingsManager.UNITS_PRESSURE_KEY);
			visiblePrefKeys.add(PrefKeys.getUnitsWaveHeight());

			//	interface options
			visiblePrefKeys.add(PrefKeys.getVectorMarine());
			visiblePrefKeys.add(PrefKeys.getVectorCountry());
			visiblePrefKeys.add(PrefKeys.getVectorPlaces());
			visiblePrefKeys.add(PrefKeys.getVectorTerrainShading());
			visiblePrefKeys.add(PrefKeys.getVectorBuildings());
			visiblePrefKeys.add(PrefKeys.getVectorRoads());
		}

		PWConnectionHelper.isConnected();
	}

	//-----------------------------------------------------------------------------------------------------
	private synchronized int getClickCount() {
		return clickCount;
	}

	//-----------------------------------------------------------------------------------------------------
	private synchronized void incrementClickCount() {
		clickCount++;
		CLogger.debugTagged(TAG, "Click count incremented. Now: " + clickCount); //$NON-NLS-1$
	}

	//-----------------------------------------------------------------------------------------------------
	private void scheduleClickReset() {
		// Only the first tap of a burst schedules a reset, so the window is anchored to that tap,
		// not the latest one. Taps at 0, 1, 2, 3 and 4 seconds reach five. Four taps before the
		// 5-second reset and one after it leave the count at 1.
		if (!resetPending) {
			final Handler handler = createHandler();

			// If no Handler is available, nothing is scheduled and resetPending stays false. The
			// count then keeps growing until five taps or a new instance resets it.
			if (handler != null) {
				Runnable resetTimerTask = new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setName("R-resetCount");
						resetClickCount();
						// Clearing the flag lets the next tap schedule a fresh window.
						resetPending = false;
					}
				};

				handler.postDelayed(resetTimerTask, ACTIVATION_DURATION_SEC);
				// Set only after posting succeeds, and it stays true until the Runnable runs.
				resetPending = true;
			} // end if ... got a handler
		} // end if ... no pending reset
	}

	//-----------------------------------------------------------------------------------------------------
	private synchronized void resetClickCount() {
		clickCount = 0;
		CLogger.debugTagged(TAG, "Click count reset!"); //$NON-NLS-1$
	}

	//-----------------------------------------------------------------------------------------------------
	private void showOfflineDialog() {
		Resources res = getResources();

		// The callback does nothing, so choosing in the dialog leaves the screen as built, with
		// the unit lists still disabled.
		Alerter.show(
			this,
			res.getString(R.string.dialog_unitsettings_offline_title),
			res.getString(R.string.dialog_unitsettings_offline_body),
			true,
			new AlertCallback() {
				@Override
				public void onChosen() {
				}
			});
	}

	//-----------------------------------------------------------------------------------------------------
	public static Preference findAccountPreference(
		PreferenceScreen prefScreen) {

		// Looks up the account note by key anywhere under the screen and returns null if no
		// preference has that key. The other find helpers work the same way. Those casting to
		// PWListPreference or PWCheckBoxPreference throw ClassCastException if the key holds a
		// preference of another type.
		String key = PrefKeys.getAccountKey();
		return (Preference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static Preference findAppCodePreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getAppCodeNote();
		return (Preference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static Preference findAppVersionPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getAppVersionNote();
		return (Preference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	private PreferenceCategory findFixedCategory(PreferenceScreen prefScreen) {

		String key = PrefKeys.getUnitsInfoCategory();
		PreferenceCategory ppc = (PreferenceCategory)prefScreen.findPreference(key);
		// A missing category is signalled only by the null return; buildFixedPrefs logs the error
		// and skips building the notes.
		if (ppc == null) {
			String msg = "Didn't find the expected Category: " + key + " ... exiting!"; //$NON-NLS-1$ $NON-NLS-2$
		} // end else ... didn't find the category
		return ppc;
	}

	//-----------------------------------------------------------------------------------------------------
	public static Preference findPackagePreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getPackageKey();
		return (Preference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWListPreference findSpeedPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getUnitsWindSpeed();
		// Wind speed unit list, one of the six lists disableUnitLists turns off when offline.
		return (PWListPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWListPreference findDistancePreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getDistanceKey();
		return (PWListPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWListPreference findPressurePreference(
		PreferenceScreen prefScreen) {

		String key = ClientSettingsManager.UNITS_PRESSURE_KEY;
		return (PWListPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static Preference findWebViewPackagePreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getWebViewPackageNote();
		return (Preference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static Preference findWebViewVersionPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getWebViewVersionNote();
		return (Preference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWListPreference findWindPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getUnitsWindDirection();
		return (PWListPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWListPreference findTimePreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getTimeKey();
		return (PWListPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWCheckBoxPreference findOptionAPreference(
		PreferenceScreen prefScreen) {

		// Checkbox stored under the vector buildings key.
		String key = PrefKeys.getVectorBuildings();
		return (PWCheckBoxPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWCheckBoxPreference findOptionBPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getVectorCountry();
		return (PWCheckBoxPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWCheckBoxPreference findOptionCPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getVectorMarine();
		return (PWCheckBoxPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWCheckBoxPreference findOptionDPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getVectorPlaces();
		return (PWCheckBoxPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWCheckBoxPreference findOptionEPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getVectorRoads();
		return (PWCheckBoxPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	public synchronized boolean hasReachedWebGlTestClicks() {
		// True at five or more taps. The count is reset right after launching, so in practice it
		// triggers at exactly five.
		return 5 <= getClickCount();
	}

	//-----------------------------------------------------------------------------------------------------
	public void handleVersionClick() {
		// Incrementing first lets the fifth tap itself trigger the launch.
		incrementClickCount();

		// once the required clicks have arrived, launch the Atlas test
		if (hasReachedWebGlTestClicks()) {
			launchAtlasTest();
			// Resetting after the launch makes a sixth tap start a new count at 1 instead of
			// launching again.
			resetClickCount();
		} // end if ... got required number of clicks

		// Runs even after a launch. If a reset is already pending it does nothing, and that
		// pending reset later clears the count again.
		scheduleClickReset();
	}

	//-----------------------------------------------------------------------------------------------------
	public void launchAtlasTest() {
		// makeFullUrl receives the relative path and whether the live site is selected. The
		// resulting URL, a title and a mapping name reach ContentActivity as intent extras.
		String content = AppUtils.makeFullUrl("/atlas/test", SettingsStore.getInstance().isLiveSite());
		Intent intent = new Intent(this, ContentActivity.class);
		intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", content);
		intent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", "Atlas Test");
		intent.putExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME", "AtlasTest");

		startActivity(intent);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void addPreferenceListenersForActivity(PreferenceScreen prefScreen) { }

	//---------------------------------------------------------------------------------------------
	@Override
	protected void buildDynamicPrefs(PreferenceScreen prefScreen) {
		// Read once, so the disabling and the dialog use the same offline state.
		boolean isOffline = SettingsManager.isOffline();

		// Disabling runs before the fixed notes are built; the info category is rebuilt whether
		// offline or not.
		disableUnitLists(prefScreen, isOffline);
		buildFixedPrefs(prefScreen);

		if (isOffline) {
			// Shown after the screen is built, so the disabled lists are already in place behind
			// the dialog.
			showOfflineDialog();
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean isKeyAllowed(String key) {
		// An unknown key or a null list gives false, which makes onKeyChanged drop the change.
		if ((visiblePrefKeys != null) && visiblePrefKeys.contains(key)) {
			return true;
		} else {
			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean isValidPrefFragment(String fragmentName) {
		boolean result;

		// Only the fully qualified UnitsFragment class name is accepted; any other fragment name
		// is rejected.
		result = UnitsFragment.class.getName().equals(fragmentName);
		return result;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getPrefsTitle() {
		return getString(R.string.menu_settings);
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void performSetup() {
		setBundleOptional();
		super.performSetup();
		// make sure dynamic prefs are shown
		setPrefMode(PrefMode.DYNAMIC);
	}

	//-----------------------------------------------------------------------------------------------------
	private void buildFixedPrefs(PreferenceScreen prefScreen) {
		String method = "buildFixedPrefs -- ";
		String logMsg;

		// Without the info category there is nowhere to put the notes, so the method logs and
		// returns, leaving the rest of the screen unchanged.
		PreferenceCategory ppc = findFixedCategory(prefScreen);
		if (ppc == null) {
			logMsg = method + "Unable to build the fixed prefs dynamically"; //$NON-NLS-1$
			CLogger.error(TAG, logMsg);
			return;
		}

		logMsg = method + "starting..."; //$NON-NLS-1$

		//	Clear the category ...
		ppc.removeAll();
		Resources resources = getResources();

		//	App Version ...
		Preference ppp = findAppVersionPreference(prefScreen);
		// The category was just cleared, so a note that lived in it is no longer found and is
		// added again with current text. The else branch runs only if a preference with this key
		// sits elsewhere on the screen.
		if (ppp == null) {
			String key = PrefKeys.getAppVersionNote();
			String label = resources.getString(R.string.units_appversionnote__label);
			// The note title becomes the label, three spaces, then the version name followed by a
			// non-breaking space.
			String value = AppUtils.getVersionNameAsString() + "\u00a0";
			ppp = SettingsCommon.addNotePreference(this, ppc, key, label + "   " + value, null);
			// Made selectable and enabled so the note can take clicks. The two WebView notes below
			// are added without these calls.
			ppp.setSelectable(true);
			ppp.setEnabled(true);

		} else {
			logMsg = method + "app version preference already existed"; //$NON-NLS-1$
		} // end else ... found the app version preference

		//	App Code ...
		ppp = findAppCodePreference(prefScreen);
		if (ppp == null) {
			String key = PrefKeys.getAppCodeNote();
			String label = resources.getString(R.string.units_appcodennote__label);
			String value = AppUtils.getVersionCodeAsString() + "\u00a0";
			ppp = SettingsCommon.addNotePreference(this, ppc, key, label + "   " + value, null);
			ppp.setSelectable(true);
			ppp.setEnabled(true);

		} else {
			logMsg = method + "app code preference already existed"; //$NON-NLS-1$
		} // end else ... found the app code preference

		// Account ...
		String accountName = SettingsStore.getInstance().getUserEmail();
		// A null email or the placeholder "BOGUS EMAIL" shows as "???" followed by a non-breaking
		// space.
		if (accountName == null || "BOGUS EMAIL".equals(accountName)) {
			accountName = "???";
		}

		ppp = findAccountPreference(prefScreen);
		if (ppp == null) {
			String key = PrefKeys.getAccountKey();
			String label = resources.getString(R.string.units_accountnote__label);
			String value = accountName + "\u00a0";
			ppp = SettingsCommon.addNotePreference(this, ppc, key, label + "   " + value, null);
			ppp.setSelectable(true);
			ppp.setEnabled(true);
		} else {
			logMsg = method + "account preference already existed"; //$NON-NLS-1$
		} // end else ... found the account preference

		// PWPackage ...
		ppp = findPackagePreference(prefScreen);
		if (ppp == null) {
			String key = PrefKeys.getPackageKey();
			String label = resources.getString(R.string.units_packagenote__label);
			// The app's package name.
			String value = getPackageName() + "\u00a0";
			ppp = SettingsCommon.addNotePreference(this, ppc, key, label + "   " + value, null);
			ppp.setSelectable(true);
			ppp.setEnabled(true);
		} else {
			logMsg = method + "package preference already existed"; //$NON-NLS-1$
		} // end else ... found the package preference

		// WebView ...
		ppp = findWebViewPackagePreference(prefScreen);
		if (ppp == null) {
			String key = PrefKeys.getWebViewPackageNote();
			String label = resources.getString(R.string.units_webivewpackagenote__label);
			// This default is kept when the lookup throws. The exception is logged and the note is
			// still added.
			String value = "-unknown-";
			try {
				value = SettingsManager.getSettingAsString("Internal_WebViewPackage");
			} catch (Exception ex) {
				CLogger.logWithPriority(TAG, Log.ERROR, method + "problem getting webview package", ex);
			}
			value = value + "\u00a0";
			SettingsCommon.addNotePreference(this, ppc, key, label + "   " + value, null);
		} else {
			logMsg = method + "webview package preference already existed"; //$NON-NLS-1$
		} // end else ... found the webview package preference

		// WebView version
		ppp = findWebViewVersionPreference(prefScreen);
		if (ppp == null) {
			String key = PrefKeys.getWebViewVersionNote();
			String label = resources.getString(R.string.units_webviewversionnote__label);
			String value = "-unknown-";
			try {
				// Same fallback as the WebView package note: if the lookup fails, "-unknown-"
				// stays in the title.
				value = SettingsManager.getSettingAsString("Internal_WebViewVersion");
			} catch (Exception ex) {
				CLogger.logWithPriority(TAG, Log.ERROR, method + "problem getting webview version", ex);
			}
			value = value + "\u00a0";
			SettingsCommon.addNotePreference(this, ppc, key, label + "   " + value, null);
		} else {
			logMsg = method + "webview version preference already existed"; //$NON-NLS-1$
		} // end else ... found the webview version preference

		logMsg = method + "complete"; //$NON-NLS-1$
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWListPreference findHeightPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getUnitsWaveHeight();
		return (PWListPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	@Override
	protected void onKeyChanged(String key) {
		// Changes to keys outside visiblePrefKeys are dropped here and never reach the base
		// handling.
		if (isKeyAllowed(key)) {
			super.onKeyChanged(key);
		}
	}

	//-----------------------------------------------------------------------------------------------------
	private void disablePreference(PWListPreference pref) {
		// Tolerates null, since a unit list missing from the layout gives null from its finder.
		if (pref != null) {
			// Both flags are cleared, so the list is greyed out and does not open on tap.
			pref.setEnabled(false);
			pref.setSelectable(false);
		}
	}

	//-----------------------------------------------------------------------------------------------------
	public static PWCheckBoxPreference findOptionFPreference(
		PreferenceScreen prefScreen) {

		String key = PrefKeys.getVectorTerrainShading();
		return (PWCheckBoxPreference)prefScreen.findPreference(key);
	}

	//-----------------------------------------------------------------------------------------------------
	private void disableUnitLists(PreferenceScreen prefScreen, boolean isOffline) {
		// disable unit lists because user expected to be offline
		if (isOffline) {
			// Covers only the six unit lists, not the map-option checkboxes. When online nothing
			// happens, so this method never re-enables a list.
			disablePreference(findTimePreference(prefScreen));
			disablePreference(findWindPreference(prefScreen));
			disablePreference(findDistancePreference(prefScreen));
			disablePreference(findSpeedPreference(prefScreen));
			disablePreference(findPressurePreference(prefScreen));
			disablePreference(findHeightPreference(prefScreen));
		}
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected int getPrefsResourceId() {
		return R.xml.units_headers;
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	protected String getPrefsSubtitle() {
		return null;
	}
}
