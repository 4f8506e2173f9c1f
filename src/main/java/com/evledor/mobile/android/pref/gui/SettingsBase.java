package com.evledor.mobile.android.pref.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsActivityTracker;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.util.ActivityLifecycleHelper;
import com.evledor.util.StatusBarHelper;
import com.evledor.util.Alerter;
import com.evledor.util.UiUtils;

import app.actionbar.ActionBarHelper;

import java.util.ArrayList;

/**
 * Base class of activities that are sections of the settings menu. It tracks the preference keys changed
 * while the activity is shown ("dirty" keys), including those reported by child panes, and on finish either
 * saves, discards or only reports them depending on the {@link ExitMode}.
 */
public abstract class SettingsBase extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Only read by isDynamicContent; STATIC is the default.
	 */
	public enum ContentMode {
		STATIC,
		DYNAMIC
	}

	/**
	 * Chooses what finish() does with the dirty keys; SAVE is the default.
	 */
	public enum ExitMode {
		SAVE,
		DISCARD, 
		NOTIFY
	}

	// ------------------------------------------
	// private statics
	
	private static final String TAG = "SetgBase";
	private static final String TOAST_TITLE_SEPARATOR = ":- ";
	private static final String DIE = "!!!";

	
	// ------------------------------------------
	// public statics

	public static final int NO_MENU_RESID = 0;
	public static final int INVALID_MENU_RESID = -1;


	// ------------------------------------------
	// private member data
	
	private volatile ExitMode mExitMode = ExitMode.SAVE;
	private volatile ContentMode mContentMode = ContentMode.STATIC;
	private volatile boolean mInitCalled;
	private volatile boolean mSetupCalled;
	private volatile boolean mSetupDoneCalled;
	private volatile boolean mCleanupCalled;
	private volatile boolean mResetCalled;
	
	private volatile boolean mSkipReturn;
	
	private volatile boolean mFragmentUsable;
	private volatile boolean mFinished;
	private volatile boolean mDirty;
	/**
	 * This is reset in the finally of writeOrDiscardPrefChanges and in onResume.
	 */
	private volatile boolean mSaving; // set once the pref changes have been written
	private volatile boolean mBundleCheckDisabled;
	
	private volatile String mMappingName;
	private volatile String mPageUrl;
	private volatile String mPageTitle;
	/**
	 * This is null until runSetup() creates it, and every reader must allow for that.
	 */
	private volatile ArrayList mDirtyKeys;
	
	private volatile PWPreferenceFragmentBase mPrefFragment;
	private volatile ActivityResultLauncher<Intent> mResultLauncher;

	
	// ------------------------------------------
	// protected/public member methods

	/**
	 * Adds a preference category with a summary-capable layout to {@code parent}.
	 * @return The newly created category or {@code null} if it could not be added to the parent.
	 */
	protected static PreferenceCategory addPreferenceCategory(final Context context, final PreferenceGroup parent, final String key, final String title, 
			final String summary, final String extra) {
		if (null == context) throw new IllegalArgumentException("context cannot be null");
	
		PreferenceCategory category = new PreferenceCategory(context);
		if (key != null) {
			category.setKey(key);
		}
		category.setTitle(title);
		if (summary != null) {			
			category.setSummary(summary);
		}
		category.setLayoutResource(R.layout.custom_preference_category_with_summary);
		category.setEnabled(true);
		// On a false result the category is dropped and null is returned. extra is attached only
		// to a category that was added.
		if (!parent.addPreference(category)) {
			CLogger.info(TAG, "Failed to add category to parent");
			category = null;
		} else {					
			if (extra != null) {
				category.setDependency(extra);
			} 
		}
		
		return category;
	}

	protected static PWXEditNumberPreference addNumericPreferenceWithType(final Context context, final PreferenceGroup parent, final String key, 
		final String title, final String summary, final String valueType, final String extra, final PWXEditNumberPreference.NumberType numberType) {
		if (null == context) throw new IllegalArgumentException("SetgBase.addNumericPreference #2 -- context cannot be null");

		// A null key is logged and then rejected with FragmentSetupException.
		if (key == null) {
			CLogger.warn(TAG, "SetgBase.addNumericPreference #2 -- must provide a key value!");
			throw new FragmentSetupException("SetgBase.addNumericPreference #2 -- must provide a key value!");
		}
	
		PWXEditNumberPreference numberTypePref = new PWXEditNumberPreference(context);
		numberTypePref.setKey(key);
		numberTypePref.setPersistent(true);
		numberTypePref.setTitle(title);
		numberTypePref.setDialogTitle(title);
		numberTypePref.setNumberType(numberType);
		if (summary != null) {			
			numberTypePref.setDialogMessage(summary);
		}
		if (!parent.addPreference(numberTypePref)) {
			CLogger.info(TAG, "SetgBase.addNumericPreference #2 -- Failed to add numeric preference to parent");
			numberTypePref = null;
		} else {					
			if (extra != null) {
				numberTypePref.setDependency(extra);
			} 
		}

		return numberTypePref;

	}

	protected static PWXEditNumberPreference addNumericPreference(final Context context, final PreferenceGroup parent, final String key, 
		final String title, final String summary, final String valueType, final String defValue) {
		if (null == context) throw new IllegalArgumentException("SetgBase.addNumericPreference #1 -- context cannot be null");

		if (key == null) {
			CLogger.warn(TAG, "SetgBase.addNumericPreference #1 -- must provide a key value!");
			throw new FragmentSetupException("SetgBase.addNumericPreference #1 -- must provide a key value!");
		}
	
		PWXEditNumberPreference numberTypePref = new PWXEditNumberPreference(context);
		numberTypePref.setKey(key);
		numberTypePref.setPersistent(true);
		numberTypePref.setTitle(title);
		numberTypePref.setDialogTitle(title);
		// The input mode is set only for a non-null valueType that isANumber accepts. Any other
		// value is ignored.
		if ((valueType != null) && PWXEditNumberPreference.isANumber(valueType)) {
			numberTypePref.setInputModeFromString(valueType);
			numberTypePref.setText(valueType);
		}
		if (summary != null) {			
			numberTypePref.setDialogMessage(summary);
		}
		if (!parent.addPreference(numberTypePref)) {
			CLogger.info(TAG, "SetgBase.addNumericPreference #1 -- Failed to add numeric preference to parent");
			numberTypePref = null;
		} else {					
			// defValue is applied only after the preference has been added.
			if (defValue != null) {
				numberTypePref.setDependency(defValue);
			} 
		}

		return numberTypePref;

	}

	/**
	 * Adds a non-selectable "note" preference showing {@code summary}, or a single space if it is {@code null}.
	 * @param context The context.
	 * @param parent The parent Preference object.
	 * @param key The Preference key (may be {@code null}).
	 * @param summary The text displayed (may be {@code null}).
	 * @param extra The extra string associated with the preference (may be {@code null}).
	 * @return The newly created preference OR {@code null} if it could not be added to the parent.
	 */
	public static Preference addNotePreference(final Context context, final PreferenceGroup parent, final String key, final String summary, final String extra) {		
		return addPlainPreference(context, parent, key, summary, extra, R.layout.custom_note_preference); 
	}	

	/**
	 * Adds a non-selectable preference using the layout {@code resId}.
	 * @return The newly created preference OR {@code null} if it could not be added to the parent.
	 */
	public static Preference addPlainPreference(final Context context, final PreferenceGroup parent, final String key, final String summary, 
		final String extra, final int resId) {		
		
		Preference p = new Preference(context);
		if (key != null) {
			p.setKey(key);
		}
		p.setLayoutResource(resId);		
		// A null summary is shown as a single space.
		String text = (summary != null) ? summary : " ";
		p.setTitle(text);
		p.setSelectable(false);
		if (!parent.addPreference(p)) {
			CLogger.info(TAG, "Failed to add plain preference to parent");
			p = null;
		} else {					
			if (extra != null) {
				p.setDependency(extra);
			}			
		}
		
		return p;
	}	
	
	
	/**
	 * Adds a selectable "button" preference using the layout {@code resId}.
	 * 
	 * @param context The context (cannot be null)
	 * @param parent The parent Preference object
	 * @param key The Preference key (cannot be null)
	 * @param title The title displayed.
	 * @param summary The summary displayed (value may be null)
	 * @param pageUrl The extra string associated with the preference (value may be null)
	 * @param resId The layout resource of the preference.
	 * @return The newly created preference or {@code null} if it could not be added to the parent.
	 */
	protected static Preference addButtonPreference(final Context context, final PreferenceGroup parent, final String key, final String title, final String summary, 
			final String pageUrl, final int resId) {		
		
		if (null == context) throw new IllegalArgumentException("context cannot be null");

		if (key == null) {
			CLogger.warn(TAG, "addButtonPreference -- must provide a key value!");
			throw new FragmentSetupException("addButtonPreference -- must provide a key value!");
		}		
		
		Preference preference = new Preference(context);
		preference.setKey(key);
		preference.setLayoutResource(resId);
		preference.setTitle(title);
		if (summary != null) {
			preference.setSummary(summary);
		}
		
		preference.setSelectable(true);
		preference.setEnabled(true);		
		if (!parent.addPreference(preference)) {
			CLogger.info(TAG, "Failed to add button preference to parent");
			preference = null;			
		} else if (pageUrl != null) {
			preference.setDependency(pageUrl);
		}
		return preference;
	}	
	


	/**
	 * Adds a check-box preference for {@code key}.
	 * @param context     The context (cannot be null)
	 * @param parent      The parent Preference object.
	 * @param key         The Preference key (cannot be null).
	 * @param title       The title displayed.
	 * @param initialValue The initial value of the check-box.
	 * @param url         The extra string associated with the preference (may be null).
	 * @return The newly created preference or {@code null} if it could not be added to the parent.
	 */
	protected static PWXCheckBoxPreference addCheckBoxPreference(final Context context, final PreferenceGroup parent, final String key, final String title, 
			final boolean initialValue, final String url) {		
		if (null == context) throw new IllegalArgumentException("context cannot be null");
	
		if (key == null) {
			CLogger.warn(TAG, "addCheckBoxPreference -- must provide a key value!");
			throw new FragmentSetupException("addCheckBoxPreference -- must provide a key value!");
		}			
		
		// The key is passed to the constructor instead of being set afterwards.
		PWXCheckBoxPreference checkPref = new PWXCheckBoxPreference(context, key);
		checkPref.setPersistent(true);			
		checkPref.setTitle(title);
		checkPref.setEnabled(true);
		checkPref.setDefaultValue(initialValue);
		if (!parent.addPreference(checkPref)) {
			CLogger.info(TAG, "Failed to add checkbox to parent");
			checkPref = null;			
		} else {
			if (url != null) {
				checkPref.setDependency(url);
			}	
		}
		
		return checkPref;

	}

	protected static PWXListPreference addListPreference(final Context context, final PreferenceGroup parent, final String key, 
			final String title, final String summary, final String url) {		
		if (null == context) throw new IllegalArgumentException("context cannot be null");
	
		if (key == null) {
			CLogger.warn(TAG, "addListPreference -- must provide a key value!");
			throw new FragmentSetupException("addListPreference -- must provide a key value!");
		}		
		
		PWXListPreference listPref = new PWXListPreference(context);
		listPref.setKey(key);
		listPref.setPersistent(true);		
		listPref.setTitle(title);
		// summary serves both as the dialog text and as the pending value when non-null.
		listPref.setDialogTitle(summary);
		if (summary != null) {			
			listPref.setPendingValue(summary);
		
		}
		if (!parent.addPreference(listPref)) {
			CLogger.info(TAG, "Failed to add list preference to parent");
			listPref = null;			
		} else {				
			if (url != null) {
				listPref.setDependency(url);
			}			
		}
		
		return listPref;

	}
	
	protected static PWXEditTextPreference addTextPreference(final Context context, final PreferenceGroup parent, final String key, final String title, final String summary, 
			final String pageUrl, final String url) {		
		if (null == context) throw new IllegalArgumentException("context cannot be null");
	
		if (key == null) {
			CLogger.warn(TAG, "addTextPreference -- must provide a key value!");
			throw new FragmentSetupException("addTextPreference -- must provide a key value!");
		}		
		
		PWXEditTextPreference textPref = new PWXEditTextPreference(context);
		textPref.setKey(key);
		textPref.setPersistent(true);
		textPref.setTitle(title);
		textPref.setDialogTitle(title);
		// pageUrl is applied only when non-null.
		if (pageUrl != null) {
			textPref.setText(pageUrl);
		}
		if (summary != null) {			
			textPref.setDialogMessage(summary);
		}
		if (!parent.addPreference(textPref)) {
			CLogger.info(TAG, "Failed to add edit-text preference to parent");
			textPref = null;			
		} else {			
			if (url != null) {
				textPref.setDependency(url);
			} 
		}
		
		return textPref;

	}
	
	
	private String getActionBarTitle() {
		return resolveTitle();
	}
	
	protected String getActionBarSubtitle() {
		return null;
	}
	

	/**
	 * Marks the state of the activity as having been 'reset'.
	 */
	protected void markResetCalled() {
		mResetCalled = true;
	}
	
	protected boolean didHandleMenuSelection(MenuItem item) {
		CLogger.log(TAG, Log.ERROR, "SetgBase.didHandleMenuSelection -- need to override this");
		return false;
	}

	/**
	 * Clears the 'saving' flag so that changes can be written again.
	 */
	protected void clearSaving() {
		mSaving = false;
	}
	
	protected boolean isDiscardMode() {
		return (ExitMode.DISCARD == mExitMode);
	}


	protected void applyNavBarIfPresent() {
		View navBarOverlay = getNavBarOverlay();
		// Without the overlay view in the layout, no styling is done.
		if (navBarOverlay == null) {
			return;
		}
		applyNavBarStyle();
	}
	

	private void applyNavBarStyle() {
		StatusBarHelper.setStatusBarVisible(this, false, getNavBarOverlay());
	}
	

	protected void getPWPrefFragment() {
		CLogger.warn(TAG, "SetgBase.getPWPrefFragment -- subclasses, particularly ones that implement 'sub-panes' should override this!");
	}	


	protected void setFragmentUsable(boolean usable) {
		mFragmentUsable = usable;
	}	


	/**
	 * A new main-looper handler is created on each call. null is returned if creation fails, and
	 * every caller checks for it.
	 */
	public Handler getHandler() {
		try {
			return new Handler(Looper.getMainLooper());
		} catch (Exception e) {
			
			String msg = "SetgBase.getHandler -- problem: ";
			CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
		}
		
		return null;
	}	
	

	/**
	 * See {@link #onWindowFocusChanged(boolean)}, where this method is posted.
	 */
	private void onWindowFocusDelayed() {
		applyNavBarIfPresent();
	}
	
	
	/**
	 * Initializes the activity; called from {@link #onCreate(Bundle)}.
	 */
	protected void initSettings() {
		try {			
			ActivityLifecycleHelper.onActivityCreated(this);
			mInitCalled = true;
		} catch (Exception e) {			
			CLogger.errorWithThrowable(TAG, "Problem in SettingsBase.init()", e);
		}
	}
	
	
	/**
	 * Opens the {@link DevOptionsSettings} activity.
	 *
	 * @param extras The 'extras' Bundle (which may be a {@code null} value).
	 */
	protected void openDevOptions(final Bundle extras) {
		Intent intent = new Intent(this, DevOptionsSettings.class);
		if (extras != null) {
			intent.putExtras(extras);
		}

		// mResultLauncher is set in markSetupDone. If registration failed there, it is null here.
		mResultLauncher.launch(intent);
	}	

	/**
	 * Returns the id of the view in {@code R.layout.activity_preferences} that represents the "preferences" area.
	 * 
	 * @return The id of the view associated with the "preferences" panel.
	 */
	protected int getPreferencesViewId() {
		return R.id.preferences;
	}	 

	protected View getNavBarOverlay() {
		return findViewById(R.id.navigation_bar_overlay);
	}	

	protected boolean canSave() {
		return !mSaving;
	}	
	
	protected boolean isNotifyMode() {
		return (ExitMode.NOTIFY == mExitMode);
	}	
	
	/**
	 * Called from {@link #onPause()}.
	 */
	protected void savePauseState() {
		UiUtils.overrideTransition(this, 1);
	}
	
	

	/**
	 * Removes all pending callbacks and messages of the main-thread handler.
	 * Called from {@link #onStop()}.
	 */	
	protected void removePostedRunnablesForActivity() {		
		Handler handler = getHandler();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null); // null removes ALL pending messages and callbacks
			CLogger.log(TAG, Log.VERBOSE, getActivityName() + ".removePostedRunnablesForActivity -- done");
		} else {
			CLogger.log(TAG, Log.ERROR, getActivityName() + ".removePostedRunnablesForActivity -- handler was null. Unable to remove posted tasks!");
		}
	}	
	
	
	/**
	 * If the current base has a usable preference fragment then we ask it to rebuild itself.
	 */
	protected void requestRebuildViaFragment() {
		
		PWPreferenceFragmentBase frag = getPrefFragment();
		boolean pass = (isFragmentUsable() && (null != frag));
		CLogger.log(TAG, Log.VERBOSE, "requestRebuildViaFragment -- fragmentUsable? " + pass);
		
		if (pass) {
			boolean valid = EvleDorApp.isCurrentActivity(this);
			// Rebuilding is skipped once the activity is finishing or no longer valid.
			if ( valid && (!isFinishing()) ) {
				try {							
					// Looper.prepare() throws if the thread already has a looper, so it is called
					// only on a thread without one.
					boolean noLooper = (Looper.myLooper() == null);
					if (noLooper) {
						Looper.prepare();	
					}
					
					frag.rebuildPrefsForFragment();
				} catch (Exception e) {
					String msg = "requestRebuildViaFragment -- " + "problem with rebuild: ";
					CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
				}
			}
		}
	}	

	/**
	 * Redraws the rows of the fragment shown, so their summaries show the current values.
	 */
	protected void refreshSummaries() {
		PWPreferenceFragmentBase frag = getPrefFragment();
		RecyclerView list = (frag != null) ? frag.getListView() : null;
		if ((list != null) && (list.getAdapter() != null)) {
			list.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Marks the key as having had its value changed ('dirty').
	 * 
	 * @param key
	 */
	protected void markKeyDirty(String key) {		
		addDirtyKey(key);
	}	

	/**
	 * Returns false without adding when the list does not exist yet (before setup) or already
	 * holds the key, so each key is kept once.
	 */
	private boolean addDirtyKey(String key) {
		if (getDirtyKeys() == null) {
			CLogger.warn(TAG, "addKey -- attempting to add key[" + key + "], but mDirtyList is null!");
			return false;
		}

		if (!isKeyDirty(key)) {
			mDirtyKeys.add(key);
			CLogger.debugTagged(TAG, " . adding key: " + key);
			return true;
		}

		return false;
	}

	protected void clearChildpaneChanges() {
		// The child-pane list is reset after its keys have been reported in the result.
		ClientSettingsManager.setClientSetting("Internal_ChildpanePrefChangeList", null);
		restoreKey("Internal_ChildpanePrefChangeList");
	}
	
	/**
	 * Restores the previous value of this one key through ClientSettingsManager.
	 */
	protected void restoreKey(String key) {
		ArrayList<String> list = new ArrayList<String>(1);
		list.add(key);
		ClientSettingsManager.getInstance().restorePreviousSettings(list);		
	}
	

	
	/**
	 * Writes or discards the changes and, unless skipped, sets the activity result with the changed keys.
	 */
	protected void returnChangedPrefs() {	
		// This must run before the result is built. In DISCARD mode it clears the dirty keys,
		// which turns the result into RESULT_CANCELED with an empty list.
		writeOrDiscardPrefChanges();
		
		if (!isSkipReturn()) {
			
			Intent intent = new Intent();
			ArrayList list = getDirtyKeys();			
			int size = (list != null) ? list.size() : 0;					
			// The keys travel as one string in the list's toString form, for example "[Units,
			// Theme]". The value is null only when the list was never created.
			String changedPrefs = (list != null) ? list.toString() : null;
			CLogger.debugTagged(TAG, "returnChangedPrefs -- changedPrefs: " + changedPrefs);
			intent.putExtra("com.evledor.pref.change.list", changedPrefs);
			intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", mPageUrl);
			intent.putExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME", mMappingName);
			intent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", mPageTitle);
			
			// This runs after the keys have been copied into the intent, so the shared child-pane
			// list is reset only once its content has been reported.
			clearChildpaneChanges();
			
			// RESULT_OK means at least one key changed. An empty list, for example after DISCARD,
			// reports RESULT_CANCELED with the same extras.
			setResult( ((size > 0) ? RESULT_OK : RESULT_CANCELED), intent);
		}
	}	

	
	protected boolean isSaveMode() {
		return (ExitMode.SAVE == mExitMode);
	}	


	
	/**
	 * By default, bundle checking is 'enabled'; when disabled, missing or invalid bundle extras do not stop the activity.
	 */
	protected void disableBundleCheck() {
		mBundleCheckDisabled = true;
	}

	protected void setSkipReturn(boolean value) {
		mSkipReturn = value;
	}	

	@Override
	public void setRequestedOrientation(int newOrientation) {
		int currentOrientation = getRequestedOrientation();
		CLogger.debugTagged(TAG, "setRequestedOrientation -- currentOrientation: " + currentOrientation + " ; newOrientation: " + newOrientation);
		
		// A request for the orientation already in force is ignored and never reaches the
		// framework.
		if (newOrientation == currentOrientation) {
			CLogger.debugTagged(TAG, "setRequestedOrientation -- attempting to set the same orientation. Ignoring...");
		} else {		
			super.setRequestedOrientation( newOrientation );
		}
	}	

	private void setupActivity(final boolean fromOnCreate) {
		
		// The theme is applied before setContentView so the inflated views pick it up.
		applyThemeOnLaunch(fromOnCreate);

		setPreferencesLayout();
		// This must follow setPreferencesLayout, because the overlay and preference views are
		// looked up by id in that layout.
		applyInsetsAndSystemBarColors();
		runSetup();
		checkSetupCalled();
		// markSetupDone registers the result launcher. registerForActivityResult must be called
		// before the activity is started, which is why this runs inside the onCreate path.
		markSetupDone();
		checkSetupDoneCalled();
	
	}	
	
	
	/**
	 * Returns the name of the activity as the 'simple name' of its class.
	 * @return
	 */
	protected String getActivityName() {
		return getClass().getSimpleName();
	}	

	private void checkCleanupCalled() {
		if (!mCleanupCalled) {
			StringBuilder sb = new StringBuilder();
			sb.append("SettingsBase.cleanup() [").append(getActivityName()).append("] was not called. Did you forget to call super.cleanup() ?");
			String exMsg = sb.toString();
			throw new FragmentSetupException(exMsg);
		}
	}
	
	private void checkInitCalled() {
		if (!mInitCalled) {
			StringBuilder sb = new StringBuilder();
			sb.append("SettingsBase.init() [").append(getActivityName()).append("] was not called. Did you forget to call super.init() ?");
			String exMsg = sb.toString();
			throw new FragmentSetupException(exMsg);
		}
	}	
	
	private void checkResetCalled() {
		if (!mResetCalled) {
			StringBuilder sb = new StringBuilder();
			sb.append("SettingsBase.reset() [").append(getActivityName()).append("] was not called. Did you forget to call super.reset() ?");
			String exMsg = sb.toString();
			throw new FragmentSetupException(exMsg);
		}
	}
	

	
	private void setPreferencesLayout() {
		setContentView(R.layout.activity_preferences);			
	}	
	
	/**
	 * Checks to ensure that the {@code SettingsBase.runSetup()} method was called. If it wasn't, a {@link FragmentSetupException}
	 * is thrown.
	 */
	private void checkSetupCalled() {
		if (!mSetupCalled) {
			StringBuilder sb = new StringBuilder();
			sb.append("SettingsBase.setup() [").append(getActivityName()).append("] was not called. Did you forget to call super.setup() ?");
			String exMsg = sb.toString();
			throw new FragmentSetupException(exMsg);
		}
	}

	/**
	 * Checks to ensure that the {@code SettingsBase.setupDone()} method was called. If it wasn't, a {@link FragmentSetupException}
	 * is thrown.
	 */
	private void checkSetupDoneCalled() {
		if (!mSetupDoneCalled) {
			StringBuilder sb = new StringBuilder();
			sb.append("SettingsBase.setupDone() [").append(getActivityName()).append("] was not called. Did you forget to call super.setupDone() ?");
			String exMsg = sb.toString();
			throw new FragmentSetupException(exMsg);
		}
	}

	
	private static ArrayList parseKeyList(final String listStr) {
		return StringUtils.parseList(listStr);
	}

	
	
	/**
	 * Adds the keys stored by child panes in the 'ClientSettings' sub-system to the list of 'dirty' keys, and stores
	 * the resulting list back.
	 * @return The 'dirty keys' list.
	 */
	private ArrayList syncChildpaneList() {

		// Child panes report their changes through the client setting
		// "Internal_ChildpanePrefChangeList". The list key itself is never copied into the dirty
		// list from here.
		ArrayList dirtyChildKeys = getDirtyList();
		final int childListSize = (dirtyChildKeys != null) ? dirtyChildKeys.size() : 0;

		if (childListSize > 0) {
			for (Object obj : dirtyChildKeys) {
				String key = (String)obj;

				if (!key.equals("Internal_ChildpanePrefChangeList")) {
					CLogger.log(TAG, Log.VERBOSE, "updateChildpaneList -- add key to dirty list: " + key);
					markKeyDirty(key);
				}
			}
		}

		int size;

		ArrayList<String> dirtyKeys = getDirtyKeys();
		size = (dirtyKeys != null) ? dirtyKeys.size() : 0;

		// a single entry is dropped if it is the change-list key itself
		final String CPCL = "Internal_ChildpanePrefChangeList";
		// The change-list key can still arrive through onSharedPreferenceChanged. It is removed
		// only when it is the sole entry, for example ["Internal_ChildpanePrefChangeList"] becomes
		// [] and the setting is stored as null.
		if (1 == size) {
			dirtyKeys.remove(CPCL);
			size = dirtyKeys.size();
		}

		String dirtyKeysVal = (size > 0) ? dirtyKeys.toString() : null;
		// The merged list is written back so a parent screen reading the same setting sees this
		// screen's keys too. null is written when nothing is dirty.
		ClientSettingsManager.setClientSetting(CPCL, dirtyKeysVal);

		return mDirtyKeys;
	}

	
	// ------------------------------------------
	// protected methods
	

	
	protected ArrayList getDirtyList() {
		String listStr = null;

		try {			
			// "[]" is the fallback, so a missing setting parses as an empty list.
			listStr = SettingsManager.getSettingAsStringWithConversion("Internal_ChildpanePrefChangeList", "[]");
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.VERBOSE, "getDirtyList -- problem getting key: " + "Internal_ChildpanePrefChangeList", e);
		}

		return parseKeyList(listStr);
	}

	
	protected boolean isSkipReturn() {
		return mSkipReturn;
	}	
	
	/**
	 * Checks to see whether or not the key was marked dirty
	 * @param key The preference key for which dirty status will be checked.
	 * @return Returns {@code false} if {@code key} is null or not in the dirty list, {@code true} otherwise.
	 */
	protected boolean isKeyDirty(String key) {
		// A null key is never treated as dirty.
		if (key == null) {
			return false;
		}		

		ArrayList list = getDirtyKeys();			
		int size = (list != null) ? list.size() : 0;
		if (size == 0) {
			return false;
		}
		
		return (list.contains(key));
	}	
	
	
	/**
	 * @return {@code true} if the fragment was marked usable, {@code false} otherwise.
	 */
	protected boolean isFragmentUsable() {
		return mFragmentUsable;
	}	


	/** 
	 * Posts a refresh of the action bar and the options menu to the UI thread.
	*/
	@Keep
	public void refreshActionBar() {
		if (!isFinishing()) {
			Runnable r = new Runnable() {
				private static final String TAG = "SB-refreshActionBar"; 
				@Override
				public void run() {
					try {
						// finishing is checked again, because the activity may have started
						// finishing during the 100 ms delay.
						if (!isFinishing()) {
							
							CLogger.debugTagged(TAG, "Refreshing menu state...");
							setupActionBarOf(SettingsBase.this);
							invalidateOptionsMenu();
						}
					} catch (Exception e) {
						CLogger.errorWithThrowable(TAG, "Problem in " + TAG, e);
					}
				}
			};

			Handler handler = getHandler();
			if (handler != null) {			
				// The refresh runs 100 ms later, and only if a handler could be created.
				final long delay = 100;
				handler.postDelayed(r, delay); 
			}
		}
	}	

	protected boolean isFinishingNow() {
		return isFinishing();
	}


	protected abstract String resolveTitle();

	protected void markChangesSaved() {
		mSaving = true;
	}	
	
	/**
	 * Default implementation returns {@code true}; the value is passed to the action bar setup.
	 */
	protected boolean shouldApplyInsets() {
		return true;
	}	
	
	protected void applyInsetsAndSystemBarColors() {
		try {
			int sbColor = getStatusBarColor();
			int navbarColor = getNavBarColor();
			StatusBarHelper.setupEdgeToEdge(getWindow(), getPreferencesView(), getStatusBarOverlay(), getNavBarOverlay(), sbColor, navbarColor);
			applyNavBarStyle();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "SetgBase.applyInsetsAndSystemBarColors -- problem: ", e);			
		}
	}	

	@Override
	public void finish() {
		// The result must be set before super.finish(), otherwise the caller does not receive it.
		returnChangedPrefs();
		
		mFinished = true;
		mPrefFragment = null;
		PWSharedSettings.savePrefs();	
		Alerter.dismissCurrent();
		super.finish();
		
		CLogger.debugTagged(TAG, "SettingsBase.finish() [" + getActivityName() + "]... done.");
	}	
	

	/**
	 * Marks the activity as 'cleaned up'; called from {@link #onDestroy()}.
	 */
	protected void markCleanupCalled() {
		mCleanupCalled = true;
	}	

	
	public void setDirty(boolean dirty) {
		mDirty = dirty;
	}	


	/**
	 * Default implementation returns {@code true}; it controls whether the theme is applied on launch and on configuration changes.
	 */
	protected boolean shouldRebuildOnChange() {
		return true;
	}	

	
	
	/** 
	 * Marks the setup as done and registers the activity result launcher.
	 */
	protected void markSetupDone() {
		mSetupDoneCalled = true;
		
		try {
			
			registerResultLauncher();			
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "SettingsBase.setupDone -- problem: ", e);
		}
	}
	
	public SharedPreferences getSharedPreferences() {
		
		Context context = getAppContext();
		// Returns null when no application context is available or the default preferences cannot
		// be read. writeOrDiscardPrefChanges treats null as nothing to save.
		if (context == null) {
			return null;
		}
		
		SharedPreferences sprefs = null;
		
		try {
			sprefs = PreferenceManager.getDefaultSharedPreferences(context);
		} catch (Exception e) {			
			String msg = "SetgBase.getSharedPreferences -- problem: ";
			CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
		}
		
		return sprefs;
	}	
	
	protected boolean getBundleParams() {
		boolean res = false;
		
		final Intent intent = getIntent();
		// A null intent or missing extras gives false and leaves the page fields unchanged.
		if (intent == null) {
			CLogger.log(TAG, Log.ERROR, "SetgBase.getBundleParams -- " + "] -- intent is null!... EXITING!");
			return res;
		}
		
		Bundle bundle = intent.getExtras();		
		if (null == bundle) {
			CLogger.log(TAG, Log.ERROR, "SetgBase.getBundleParams -- " + "] -- called without 'extras'... EXITING!");
			return res;
		}		
		
		// EXTRA_URL is mandatory and must not equal the "/dontloadthisnonsense" value. Mapping
		// name and title are optional and may be null.
		String pageUrl = bundle.getString("com.evledor.mobile.android.menu.EXTRA_URL");
		if (  (null == pageUrl) || (pageUrl.equals("/dontloadthisnonsense")) ) {
			CLogger.log(TAG, Log.ERROR, "SetgBase.getBundleParams -- " + "] --  called with invalid/Null 'EXTRA_URL'... EXITING!");
			return res;
		}						
		
		mPageUrl = pageUrl;
		
		mMappingName = bundle.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
		mPageTitle = bundle.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");
		
		res = true;
	
		return res;
	}	
	
	protected void applyThemeOnLaunch(boolean fromOnCreate) {
		// On launch the theme is applied only from onCreate and only when shouldRebuildOnChange
		// allows it.
		if (fromOnCreate && shouldRebuildOnChange()) {
			AppUtils.applySystemUi(this);
		}
	}
	
	public Context getAppContext() {
		return EvleDorApp.getAppContext();
	}
	
	protected ArrayList getDirtyKeys() {
		return mDirtyKeys;
	}
	
	public PWPreferenceFragmentBase getPrefFragment() {
		return mPrefFragment;
	}
	
	protected int getStatusBarColor() {
		return UiUtils.getColor(getAppContext(), R.color.settings_statusbar_color);
	}	
	
	protected int getNavBarColor() {
		return UiUtils.getColor(getAppContext(), R.color.settings_navbar_color);
	}	

	protected View getPreferencesView() {
		return findViewById(getPreferencesViewId());
	}		

	protected View getStatusBarOverlay() {
		return findViewById(R.id.status_bar_overlay);
	}


	/**
	 * @param item The item selected
	 * @return Default implementation returns {@code false}.
	 */
	protected boolean shouldHideMenuItem(MenuItem item) {
		return false;
	}	

	
	/**
	 * Creates the dirty-keys list, reads the bundle parameters and sets up the action bar. If the bundle is not
	 * valid (and bundle checking is enabled), the activity is finished and a {@link FragmentSetupException} is thrown.
	 */
	protected void runSetup() {		
		// The dirty list exists only from here on. Keys reported before runSetup() are dropped by
		// addDirtyKey.
		mDirtyKeys = new ArrayList<>();
		
		// This is the default result if the activity ends before finish() sets one.
		setResult(RESULT_CANCELED);
		
		boolean pass;
		// With the check disabled, the bundle is still read so the URL, mapping name and title are
		// filled when present. A bad bundle then leaves them null instead of stopping the
		// activity.
		if (isBundleCheckEnabled()) {
			pass = getBundleParams();
		} else {
			getBundleParams();
			pass = true;
		}
		if (!pass) {
			StringBuilder sb = new StringBuilder();
			sb.append("SettingsBase.setup() [").append(getActivityName()).append("] -- bundle is _NOT_ OK! << Did you forget to add the required values? Exiting!!");
			String exMsg = sb.toString();
			CLogger.error(TAG, exMsg);
			// finish() runs before the throw, so the activity closes with a cancelled result.
			// onCreate catches and logs the exception.
			finish();
			throw new FragmentSetupException(exMsg);
		}
		
		setDirty(false);
		
		getPWPrefFragment();		

		setupActionBar();
		
		// getSupportActionBar() returns null when there is no action bar. The resulting exception
		// is caught so only the colour is skipped.
		try {
			ColorDrawable cd = new ColorDrawable(UiUtils.getColor(this, R.color.settings_actionbar_color));
			ActionBar bar = getSupportActionBar();
			bar.setBackgroundDrawable(cd);
		} catch (Exception e) {
			String msg = "SetgBase.setup -- problem change color: ";
			CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
		}
		
		// This is set last, so any exception above leaves it false and checkSetupCalled would
		// throw.
		mSetupCalled = true;
	}	


	/**
	 * Sets the exit mode for the instance
	 * @param exitMode One of {@link ExitMode#SAVE}, {@link ExitMode#DISCARD} or {@link ExitMode#NOTIFY}
	 */
	public void setExitMode(ExitMode exitMode) {
		this.mExitMode = exitMode;
	}


	@Override
	protected void onStart() {
		super.onStart();
		SettingsActivityTracker.register(this);
	}


	@Override
	protected void onStop() {
		try {
			removePostedRunnablesForActivity();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "onStop -- problem: ", e);
		} finally {
			super.onStop();
		}
		
		CLogger.log(DIE, Log.VERBOSE, "onStop(" + getActivityName() + ") -- DONE!");
		
	}	

	
	/**
	 * Sets the content mode of this activity.
	 * @param mode Either {@link ContentMode#STATIC} or {@link ContentMode#DYNAMIC}.
	 */
	public void setContentMode(final ContentMode mode) {
		mContentMode = mode;
	}	

	
	/**
	 * @return {@link ContentMode#STATIC} (the default) or {@link ContentMode#DYNAMIC}
	 */
	private ContentMode getContentMode() {
		return mContentMode;
	}	
	
	
	/**
	 * Returns {@code true} if the content mode is {@link ContentMode#DYNAMIC}.
	 * @return
	 */
	public boolean isDynamicContent() {
		return (ContentMode.DYNAMIC == getContentMode());
	}	

	
	/**
	 * Keeps a reference to the current {@link PWPreferenceFragmentBase} instance.
	 * @param prefFragment The fragment instance for which a reference will be retained.
	 */
	public void setPrefFragment(PWPreferenceFragmentBase prefFragment) {
		this.mPrefFragment = prefFragment;
	}	

	
	private void clearDirtyKeys() {		
		if (mDirtyKeys != null) {
			mDirtyKeys.clear();
		}
	}	
	
	
	protected void registerResultLauncher() {		
		mResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
	        new ActivityResultCallback<ActivityResult>() {
	            @Override
	            public void onActivityResult(ActivityResult result) {
	                // the result is not used
				 }
	        }
		);
	}	

	
	
	/**
	 * Saves the dirty preference changes (SAVE mode) or restores the previous values (DISCARD mode).
	 */
	protected void writeOrDiscardPrefChanges() {		
		syncChildpaneList();	// update one last time

		ArrayList list = getDirtyKeys();
		int keysChanged = (list != null) ? list.size() : 0;
		
		if (0 == keysChanged) {
			return;
		}
		
		// SAVE writes through the shared preferences. DISCARD restores the previous values and
		// empties the dirty list, so the result later reports no changes. NOTIFY leaves the
		// preferences untouched but keeps the keys, so the caller still receives them.
		final boolean isReturnMode = isSaveMode();
		
		if (!isReturnMode) {
			if (isDiscardMode()) {
				// Previous values are restored only for the keys in the dirty list.
				SettingsManager manager = SettingsManager.getSingleton();
				manager.restorePreviousSettings(list);
				
				// The cleared list makes returnChangedPrefs report RESULT_CANCELED.
				clearDirtyKeys();			
			} else if (isNotifyMode()) {
				// Nothing to do for now
			}
			
			return;
		}
		
		
		// mSaving is only true between markChangesSaved and the finally block below. A second
		// write is therefore refused only while one is in progress within this call.
		if (!canSave()) {
			return;
		}
		
		try {
			SharedPreferences sprefs = getSharedPreferences();
			if (sprefs == null) {
				CLogger.log(TAG, Log.ERROR, "SetgBase.writeOrDiscardPrefChanges -- WARNING: sharedPrefs was null; unable to save values! (did you set a Preference DataStore ?)");
				return;
			}
			
			SettingsManager.updateSettingsFromGUIChanges(sprefs, list);			
			markChangesSaved();
		} finally {
			// canSave() is still true here only if the write above did not complete: shared
			// preferences were null, or the update threw. In that case the keys are logged as
			// lost.
			if (canSave()) {
				String msg = "WARNING: there are unsaved pref changes about to be lost!";
				CLogger.log(TAG, Log.ERROR, msg);
			}
			
			// mSaving is always reset, so a later finish or onResume can write again.
			clearSaving();
		}
	}	
	

	// ------------------------------------------------------------
	// <OVERRIDES>
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {			
			// The nav bar style is reapplied 150 ms after focus is gained, not on loss of focus.
			final long DELAY_MS = 150L;
			Handler hnd = getHandler();
			if (hnd != null) {
				hnd.postDelayed(() -> {
					onWindowFocusDelayed();
				}, DELAY_MS);
			}
		}
	}	

	
	@Override
	protected void onPause() {
		final String methodName = getActivityName() + ".onPause -- ";
		CLogger.debugTagged(TAG, methodName + "starting...");
		super.onPause();

		savePauseState();

		CLogger.debugTagged(TAG, methodName + " -- done.");
	}	
	


	@Override
	protected void onCreate(Bundle b) {
		// Every setup failure, including the FragmentSetupException thrown by the check methods,
		// is logged here instead of crashing the app.
		try {
			super.onCreate(b);
			initSettings();
			checkInitCalled();
		
			final boolean fromOnCreate = true;
			setupActivity(fromOnCreate);
	
			CLogger.debugTagged(TAG, getActivityName() + ".onCreate.... done.");
					
		} catch (Exception e) {					
			CLogger.logWithPriority(TAG, Log.ERROR, "problem in SettingsBase.onCreate", e);
		}
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This makes getIntent() return the latest intent. The bundle parameters are not re-read
		// here.
		setIntent(intent);
	}	


	@Override
	protected void onDestroy() {
		
		try {
			SettingsActivityTracker.unregister(this);

			// A subclass that overrides markCleanupCalled or markResetCalled without calling super
			// makes the matching check throw. The exception is logged and super.onDestroy() still
			// runs.
			markCleanupCalled();
			checkCleanupCalled();
			
			markResetCalled();
			checkResetCalled();		
			
		} catch (Exception e) {			
			CLogger.logWithPriority(TAG, Log.ERROR, "onDestroy -- problem: ", e);
		} finally {
			super.onDestroy();
		}
		
		CLogger.unconditionalInfo(DIE, "onDestroy -- " + "(" + getActivityName() + ") ; DONE!");
	}	

	@Override
	protected void onResume() {
		final String methodName = getActivityName() + ".onResume -- ";
		CLogger.debugTagged(TAG, methodName + "starting...");
		
		applyNavBarIfPresent();
		
		// Writing is re-enabled whenever the screen comes back.
		clearSaving();
		
		// notify the webview of keys already changed
		ArrayList keys = getDirtyKeys();
		// Keys changed earlier in this activity's life are announced again when it resumes, for
		// example after returning from DevOptionsSettings.
		int size = (keys != null) ? keys.size() : 0;
		if (size != 0) {
			ClientSettingsManager.getInstance();
			SettingsManager.notifyChangesForWebview(keys, "SetgBase.onResume", RequestSource.NATIVE, null);
		}		
		
		super.onResume();
		PWIntercomHelper.getSingleton();
		PWIntercomHelper.showLauncher("SetgBase", false);			
	
		CLogger.debugTagged(TAG, getActivityName() + ".onResume -- done.");
	}	
	
	
	private void setupActionBar() {
		// The action bar is configured only on the main thread; the precondition check runs before
		// any work.
		ThreadPreconditions.checkOnMainThread();
		
		String title = getActionBarTitle();
		// A null title or subtitle is shown as an empty string.
		if (null == title) title = "";
		
		String subtitle = getActionBarSubtitle();
		if (null == subtitle) subtitle = "";

		String caller = "SetgBase.setupActionBar()";
		// Both button flags come from shouldApplyInsets, so one override changes both.
		boolean showHamButton = shouldApplyInsets();
		boolean showWhiteButton = shouldApplyInsets();
		ActionBarHelper.configure(this, title, subtitle, showHamButton, showWhiteButton, caller);
	}	

	
	/**
	 * Called from {@link #onSharedPreferenceChanged(SharedPreferences, String)}; this determines if a 
	 * changed key should be tracked. Keys starting with "Dev_" are ignored.
	 * @param key The changed key.
	 * @return Returns {@code true} to indicate that the key is 'allowed' to be tracked as changed, {@code false} 
	 * otherwise.
	 */
	protected boolean allowChangesForKey(String key) {
		
		if (null == key) return false;

		// The prefix test is case-sensitive, so only keys beginning exactly with "Dev_" are
		// ignored.
		if (key.startsWith("Dev_")) {
			CLogger.debugTagged(TAG, "allowChangesforKey -- Got a key starting with 'Dev_' ; returning false");
			return false;
		}

		return true;
	}	
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only keys allowed by allowChangesForKey are tracked. A key already in the list is not
		// added twice.
		if (allowChangesForKey(key)) {
			if (addDirtyKey(key)) {
				CLogger.log(TAG, Log.ERROR, "SetgBase.onSharedPreferenceChanged -- pref changed ; added key: " + key);
			}
			return;
		}

		CLogger.log(TAG, Log.WARN, "SetgBase.onSharedPreferenceChanged -- pref changed but IGNORING!!! ; key: " + key);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CLogger.debugTagged(TAG, "onConfigurationChanged called...");
		super.onConfigurationChanged(newConfig);
		
		applyThemeOnConfigChange();
	}	
	

	/**
	 * This runs on every configuration change, subject to the same shouldRebuildOnChange switch as
	 * on launch.
	 */
	protected void applyThemeOnConfigChange() {
		 if (shouldRebuildOnChange()) {
			 AppUtils.applySystemUi(this);
		 }
	}		

	
	private boolean isBundleCheckEnabled() {
		return !mBundleCheckDisabled;
	}

	
	protected int getDefaultMenuResId() {
		return SettingsBase.NO_MENU_RESID;
	}


	static void setupActionBarOf(final SettingsBase activity) {
		activity.setupActionBar();
	}	
	
	// </OVERRIDES>
	// ------------------------------------------------------------
}
