/*
 * Sets up a settings screen in a fixed order: load the settings, check the intent extras and set
 * the titles, then show the fragment. While the screen is open, one registered listener routes
 * each tracked change into SettingsManager and the dirty list. On finish the listener is dropped,
 * the result intent with the dirty keys and page extras is set, and the shared preferences are
 * saved. The static builders add rows to any PreferenceGroup and return null when the row is
 * refused.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWDateTimePickerPreference;
import com.evledor.mobile.android.pref.widget.PWEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.pref.widget.PWNotePreference;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.Alerter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the android.preference settings screens: a PreferenceActivity built from a headers
 * resource, whose {@link PWPreferenceFragment} reads and writes the GUI preference file. It keeps
 * the keys changed while it is shown ("dirty" keys), writes each change to the settings and
 * returns the keys to the caller. In DYNAMIC mode the fragment has the rows rebuilt through
 * {@link #buildDynamicPrefs(PreferenceScreen)}; in STATIC mode the rows come from the XML and
 * {@link #buildStaticPrefs(PreferenceScreen)} runs once the fragment is attached.
 */
public abstract class SettingsCommon extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * STATIC is the default. A subclass must call setPrefMode before the fragment is set, because
	 * setPrefFragment reads the mode.
	 */
	public enum PrefMode {
		STATIC,
		DYNAMIC
	}

	/**
	 * Who registered the one pref change listener; DONT_CARE matches whoever it was.
	 */
	public enum ListenerSource {
		/**
		 * The source is recorded at registration, so a caller can only drop a listener it
		 * registered, unless it passes DONT_CARE.
		 */
		DONT_CARE,
		ACTIVITY,
		FRAGMENT
	}

	private static final String TAG = "SetnCommon";

	private volatile PrefMode mPrefMode = PrefMode.STATIC;
	/**
	 * When this is true, performSetup continues without valid extras, and the page fields stay
	 * null.
	 */
	private volatile boolean mBundleOptional;
	private volatile boolean mSkipDirtyTracking;
	/**
	 * Keys are kept in first-change order without duplicates, because onKeyChanged checks contains
	 * before adding.
	 */
	private final ArrayList<String> mDirtyKeys = new ArrayList<>();
	private volatile PWPreferenceFragment mPrefFragment;

	/**
	 * The preference file the listener was registered on, kept so unregistering uses the same
	 * object even if the fragment changes later.
	 */
	private SharedPreferences mListenerPrefs;
	/**
	 * This holds a strong reference to the listener, which is needed because SharedPreferences
	 * keeps only weak references to its listeners.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mListener;
	private ListenerSource mListenerSource;

	private String mPageUrl;
	private String mMappingName;
	private String mPageTitle;

	// ------------------------------------------------------------
	// preference builders; each returns null if the row could not be added to the parent

	public static PreferenceCategory addCategory(final Context context, final PreferenceGroup parent, final String key,
			final String title, final String summary, final String extra) {
		PreferenceCategory category = new PreferenceCategory(context);
		category.setKey(key);
		category.setTitle(title);
		category.setSummary(summary);
		return addToParent(parent, category, extra);
	}

	public static PWListPreference addListPreference(final Context context, final PreferenceGroup parent, final String key,
			final String title, final String dialogTitle, final String extra) {
		PWListPreference listPref = new PWListPreference(context);
		listPref.setKey(key);
		// Persistent, so the chosen entry is written to the preference file under the key.
		listPref.setPersistent(true);
		listPref.setTitle(title);
		listPref.setDialogTitle(dialogTitle);
		return addToParent(parent, listPref, extra);
	}

	/**
	 * Adds a number row; defValue is the text shown (and its input mode) until a value is stored.
	 */
	public static PWEditNumberPreference addNumericPreference(final Context context, final PreferenceGroup parent, final String key,
			final String title, final String dialogMessage, final String defValue, final String extra) {
		PWEditNumberPreference numberPref = new PWEditNumberPreference(context);
		numberPref.setKey(key);
		numberPref.setTitle(title);
		numberPref.setDialogTitle(title);
		numberPref.setDialogMessage(dialogMessage);
		if (defValue != null) {
			// The input mode is taken from the default's text before the text itself is shown.
			numberPref.setInputModeFromString(defValue);
			numberPref.setText(defValue);
		}
		return addToParent(parent, numberPref, extra);
	}

	/**
	 * Adds a non-selectable note row showing text (a single space if null).
	 */
	public static Preference addNotePreference(final Context context, final PreferenceGroup parent, final String key,
			final String text, final String extra) {
		PWNotePreference note = new PWNotePreference(context);
		note.setKey(key);
		note.setTitle((text != null) ? text : " ");
		note.setSelectable(false);
		return addToParent(parent, note, extra);
	}

	/**
	 * Adds a check box; initialValue is used until a value is stored.
	 */
	public static PWCheckBoxPreference addCheckBoxPreference(final Context context, final PreferenceGroup parent, final String key,
			final String title, final boolean initialValue, final String extra) {
		PWCheckBoxPreference checkPref = new PWCheckBoxPreference(context);
		checkPref.setKey(key);
		checkPref.setPersistent(true);
		checkPref.setTitle(title);
		// The default is applied only when the key has no stored value.
		checkPref.setDefaultValue(initialValue);
		return addToParent(parent, checkPref, extra);
	}

	/**
	 * Adds a selectable "button" row using the layout resId.
	 */
	public static Preference addButtonPreference(final Context context, final PreferenceGroup parent, final String key,
			final String title, final String summary, final String extra, final int resId) {
		Preference button = new Preference(context);
		button.setKey(key);
		button.setLayoutResource(resId);
		button.setTitle(title);
		button.setSummary(summary);
		button.setSelectable(true);
		return addToParent(parent, button, extra);
	}

	public static PWDateTimePickerPreference addVrsDateTimePref(final Context context, final PreferenceGroup parent, final String key,
			final String title, final String dialogTitle, final String extra) {
		PWDateTimePickerPreference dateTimePref = new PWDateTimePickerPreference(context);
		dateTimePref.setKey(key);
		dateTimePref.setTitle(title);
		dateTimePref.setDialogTitle(dialogTitle);
		return addToParent(parent, dateTimePref, extra);
	}

	/**
	 * The dependency (extra) can only be set once the row is in the hierarchy.
	 */
	private static <T extends Preference> T addToParent(final PreferenceGroup parent, final T pref, final String extra) {
		// When addPreference refuses the row, the caller gets null and must check for it before
		// using the row.
		if (!parent.addPreference(pref)) {
			CLogger.info(TAG, "Failed to add preference to parent; key: " + pref.getKey());
			return null;
		}
		if (extra != null) {
			pref.setDependency(extra);
		}
		return pref;
	}

	// ------------------------------------------------------------
	// what the subclasses supply

	protected abstract boolean isValidPrefFragment(String fragmentName);

	protected abstract String getPrefsTitle();

	protected abstract String getPrefsSubtitle();

	/** The headers resource; a screen that shows its fragment itself gives an empty one. */
	protected abstract int getPrefsResourceId();

	protected void buildDynamicPrefs(PreferenceScreen prefScreen) {
	}

	protected void buildStaticPrefs(PreferenceScreen prefScreen) {
	}

	protected void addPreferenceListenersForActivity(PreferenceScreen prefScreen) {
	}

	/** Shows the fragment without going through the headers; the default leaves it to them. */
	protected void createPrefFragment() {
	}

	/** Keys starting with "Dev_" are not tracked. */
	protected boolean isKeyAllowed(String key) {
		// For example, "Dev_grid" is not tracked, and a null key is not tracked either.
		return (key != null) && !key.startsWith("Dev_");
	}

	protected boolean isConfigRefreshEnabled() {
		return true;
	}

	// ------------------------------------------------------------
	// setup

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is logged and not rethrown, so the activity stays open with
		// whatever setup completed.
		try {
			initPrefs();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "problem in SettingsCommon.onCreate", e);
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// An empty headers resource gives no headers, so a subclass that shows its fragment itself
		// gets no header list.
		loadHeadersFromResource(getPrefsResourceId(), target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return isValidPrefFragment(fragmentName);
	}

	/** Loads the settings, as the screens read them before they build. */
	protected void preInitPrefs() {
		// Called only so the ClientSettingsManager singleton is created before any row reads it.
		ClientSettingsManager.getInstance();
	}

	protected void initPrefs() {
		preInitPrefs();
		performSetup();
		createPrefFragment();
	}

	/**
	 * Checks the intent extras (unless the bundle is optional) and puts up the titles. Without a
	 * required bundle the screen finishes.
	 */
	protected void performSetup() {
		// Canceled stands as the result until finish replaces it through returnChangedPrefs.
		setResult(RESULT_CANCELED);
		// The screen is finished only when the extras are invalid and the bundle is not optional.
		// With setBundleOptional the setup continues.
		if (!readIntentExtras() && !mBundleOptional) {
			CLogger.error(TAG, getLogTag() + ".performSetup -- bundle is _NOT_ OK! Exiting!!");
			finish();
			return;
		}
		setTitle(getPrefsTitle());
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setSubtitle(getPrefsSubtitle());
		}
	}

	/**
	 * Registers (true) or drops (false) the activity itself as the pref change listener, until its
	 * fragment takes over.
	 */
	protected void onBeforeSetup(boolean listen) {
		if (listen) {
			// Registering replaces whatever listener was there, from any source.
			registerPrefChangeListener(this, ListenerSource.ACTIVITY);
		} else {
			unregisterPrefChangeListener(ListenerSource.ACTIVITY);
		}
	}

	/**
	 * Reads the page extras; false if there is no intent or no valid EXTRA_URL.
	 */
	protected boolean readIntentExtras() {
		Intent intent = getIntent();
		Bundle bundle = (intent != null) ? intent.getExtras() : null;
		if (bundle == null) {
			return false;
		}
		String pageUrl = bundle.getString("com.evledor.mobile.android.menu.EXTRA_URL");
		// A missing URL or this exact path counts as invalid extras, and nothing is stored from
		// the bundle.
		if ((pageUrl == null) || pageUrl.equals("/dontloadthisnonsense")) {
			return false;
		}
		mPageUrl = pageUrl;
		mMappingName = bundle.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
		mPageTitle = bundle.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");
		return true;
	}

	protected void setBundleOptional() {
		mBundleOptional = true;
	}

	protected void setPrefMode(PrefMode mode) {
		mPrefMode = mode;
	}

	public boolean isDynamicMode() {
		return PrefMode.DYNAMIC == mPrefMode;
	}

	protected void setSkipDirtyTracking(boolean skip) {
		mSkipDirtyTracking = skip;
	}

	protected String getLogTag() {
		return getClass().getSimpleName();
	}

	protected Handler createHandler() {
		return new Handler(Looper.getMainLooper());
	}

	// ------------------------------------------------------------
	// the fragment and the pref change listener

	public void setPrefFragment(PWPreferenceFragment prefFragment) {
		mPrefFragment = prefFragment;
		// The static rows are built each time a fragment is set, for example after the activity is
		// recreated. In DYNAMIC mode nothing is built here.
		if (!isDynamicMode()) {
			PreferenceScreen prefScreen = prefFragment.getPreferenceScreen();
			buildStaticPrefs(prefScreen);
			addPreferenceListenersForActivity(prefScreen);
		}
	}

	/** Has the fragment rebuild its dynamic rows. */
	protected void refreshFragment() {
		// A local copy is used because the field is volatile and finish sets it to null.
		PWPreferenceFragment fragment = mPrefFragment;
		if (fragment != null) {
			fragment.rebuildPrefs();
		}
	}

	/**
	 * Makes listener the only one told of changes to the fragment's preference file (the GUI file
	 * while there is no fragment).
	 */
	public void registerPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener, ListenerSource source) {
		// Only one listener exists at a time, so any earlier one is dropped whatever its source.
		unregisterPrefChangeListener(ListenerSource.DONT_CARE);
		PWPreferenceFragment fragment = mPrefFragment;
		// The fragment's preferences are used when a fragment is set, and otherwise the GUI file
		// is opened by name and mode. A listener registered before the fragment arrives stays on
		// that file.
		mListenerPrefs = (fragment != null) ? fragment.getPreferenceManager().getSharedPreferences()
				: getSharedPreferences(PWPreferenceFragmentBase.getPrefFileName(), PWPreferenceFragmentBase.getPrefMode());
		mListenerPrefs.registerOnSharedPreferenceChangeListener(listener);
		mListener = listener;
		mListenerSource = source;
	}

	public void unregisterPrefChangeListener(ListenerSource source) {
		// For example, if ACTIVITY registered, unregistering with FRAGMENT does nothing, while
		// ACTIVITY or DONT_CARE removes it. With no listener this is always a no-op.
		if ((mListener == null) || ((ListenerSource.DONT_CARE != source) && (source != mListenerSource))) {
			return;
		}
		mListenerPrefs.unregisterOnSharedPreferenceChangeListener(mListener);
		mListener = null;
		mListenerSource = null;
	}

	/**
	 * A tracked key's new value goes to the settings at once (the PW rows rewrite the preference
	 * file from the settings before each of their writes), then the key is marked dirty.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (shouldTrackKey(key)) {
			// A one-key list is built because updateSettingsFromGUIChanges takes a list of keys.
			ArrayList<String> keys = new ArrayList<>();
			keys.add(key);
			SettingsManager.updateSettingsFromGUIChanges(sharedPreferences, keys);
			onKeyChanged(key);
		}
	}

	protected boolean shouldTrackKey(String key) {
		return isKeyAllowed(key);
	}

	/** Marks the key dirty, unless dirty tracking is skipped. */
	protected void onKeyChanged(String key) {
		// With tracking skipped, the settings have already been updated in
		// onSharedPreferenceChanged, but the key is left out of the result.
		if (!mSkipDirtyTracking && !mDirtyKeys.contains(key)) {
			mDirtyKeys.add(key);
			CLogger.log(TAG, Log.INFO, getLogTag() + ".onKeyChanged -- added key: " + key);
		}
	}

	protected void removeKeyFromDirtyList(String key) {
		// Removes the key if present. An absent key leaves the list unchanged.
		mDirtyKeys.remove(key);
	}

	// ------------------------------------------------------------
	// finishing

	/**
	 * Sets the result: RESULT_OK with the changed keys (as the list's toString) and the page
	 * extras if any key changed, else RESULT_CANCELED.
	 */
	protected void returnChangedPrefs() {
		Intent intent = new Intent();
		// The keys are sent as one string, for example "[a, b]", or "[]" when nothing changed.
		intent.putExtra("com.evledor.pref.change.list", mDirtyKeys.toString());
		intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", mPageUrl);
		intent.putExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME", mMappingName);
		intent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", mPageTitle);
		// The page extras are put on the intent in every case, but RESULT_OK is returned only when
		// at least one key changed.
		setResult(mDirtyKeys.isEmpty() ? RESULT_CANCELED : RESULT_OK, intent);
	}

	@Override
	public void finish() {
		// The listener is dropped first, so no change made during the steps below adds keys or
		// updates settings after the result is built.
		unregisterPrefChangeListener(ListenerSource.DONT_CARE);
		returnChangedPrefs();
		// Clearing the fragment makes any later refreshFragment call a no-op.
		mPrefFragment = null;
		PWSharedSettings.savePrefs();
		Alerter.dismissCurrent();
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A subclass can return false from isConfigRefreshEnabled to keep its system UI unchanged
		// on configuration changes.
		if (isConfigRefreshEnabled()) {
			AppUtils.applySystemUi(this);
		}
	}
}
