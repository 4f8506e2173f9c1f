/*
 * Base class for settings screens hosted by a SettingsBase activity. It points the
 * PreferenceManager at one fixed GUI prefs file and builds its rows from an XML resource that the
 * subclass names, either once in onCreatePreferences or again on every resume when the activity
 * reports dynamic content. While resumed it listens to that prefs file and forwards every change
 * to the activity. The volatile associated flag and the activity's registered fragment are set
 * together in onResume and cleared in onStop, and a rebuild runs only while both point at this
 * instance. Number rows open a custom dialog whose value comes back as a fragment result, and a
 * menu provider delegates inflation, visibility and selection to the activity.
 */
package com.evledor.mobile.android.pref.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import dialogs.EditNumberDialogFragment;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.util.StatusBarHelper;

import java.util.Objects;

/**
 * Subclasses supply the XML name, a class name for logging and a hook run after each rebuild; the
 * host activity must be a SettingsBase or getSettingsActivity throws ClassCastException.
 */
public abstract class PWPreferenceFragmentBase extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener  {
	public static final String TAG = "PWPrefFragBase" ;

	protected static final String RESOURCE = "resource" ;
	protected static final String FRAG_NAME = "frag_name";


	/**
	 * Keys of the result Bundle read in onCreate: PREF_TYPE picks the preference kind, PREF_KEY
	 * names the row and PREF_VAL carries the new value as a string.
	 */
	public final static String PREF_KEY = "prefKey" ;
	public final static String PREF_VAL = "prefVal" ;
	public final static String PREF_TYPE = "prefType" ;
	public final static String PREF_REQ_KEY = "prefRequestKey" ;    // request key used to match results to requester

	// prefs file name
	private static final String GUI_PREF_FILE = "V2GUIPrefsFile";



	/**
	 * associated is true from associateWithActivity in onResume until breakAssociation in onStop;
	 * listenerRegistered lets onPause unregister only when onResume actually registered.
	 */
	private volatile boolean associated, listenerRegistered;

	/**
	 * Fixed by the constructor at -1 and 0 and only read by subclasses.
	 */
	protected final int defaultInt ;
	protected final int defaultFlags ;




	public PWPreferenceFragmentBase( ) {
		defaultInt = -1;
		defaultFlags = 0;
	}

	/**
	 * Set by subclasses through setListenersAdded; if still true when the base
	 * removePreferenceListeners runs, that method logs a missing override.
	 */
	private volatile boolean listenersAdded = false ;

	public static String getPrefFileName() {
		return GUI_PREF_FILE;
	}

	public static int getPrefMode() {
		// The value 0 equals Context.MODE_PRIVATE, which configurePreferenceManager passes on.
		return 0;	// Context.MODE_PRIVATE
	}

	/**
	 * Mark that listeners have been added to the preference GUI.
	 */
	protected void setListenersAdded() {
		listenersAdded = true;
	}

	/**
	 * Build preference screen.
	 * @param prefIntent	intent attached to the screen
	 * @param strArg1	key of the screen, if not null
	 * @param strArg2	title of the screen
	 * @param strArg3	summary of the screen, if not null
	 * @return	PreferenceScreen, or null if none could be created
	 */
	protected PreferenceScreen buildPreferenceScreen(final Intent prefIntent, final String strArg1, final String strArg2, final String strArg3) {
		// A null screen means no PreferenceManager was available, and callers get null rather than
		// an exception.
		PreferenceScreen prefScreen = createPreferenceScreen();
		if (prefScreen == null) {
			return null;
		}
		// The title is always set, even to null, while key and summary are set only when non-null,
		// so the screen's defaults stay otherwise.
		prefScreen.setTitle(strArg2);
		if (strArg3 != null) {
			prefScreen.setSummary(strArg3);
		}
		if (strArg1 != null) {
			prefScreen.setKey(strArg1);
		}
		prefScreen.setIntent(prefIntent);

		return prefScreen;
	}

	/**
	 * Hook run after every reloadPreferenceScreen, both the first inflation and each dynamic
	 * rebuild.
	 */
	protected void onPrefsReloaded() {	}

	protected Preference getPreference(String key) {
		return getPreferenceOrNull(key);
	}

	@Nullable protected PWXCheckBoxPreference findCheckBoxPreference(String key) {
		// A null or empty key returns null without a lookup; a key naming a row of another type
		// makes the cast throw ClassCastException.
		if (TextUtils.isEmpty(key))	return null;
		return (PWXCheckBoxPreference) findPreference(key);
	}
	@Nullable protected PWXEditNumberPreference findNumberPreference(String key) {
		if (TextUtils.isEmpty(key))	return null;
		return (PWXEditNumberPreference) findPreference(key);
	}
	@Nullable protected PWXEditTextPreference findEditTextPreference(String key) {
		if (TextUtils.isEmpty(key))	return null;
		return (PWXEditTextPreference) findPreference(key);
	}
	@Nullable protected PWXListPreference findListPreference(String key) {
		if (TextUtils.isEmpty(key))	return null;
		return (PWXListPreference) findPreference(key);
	}

	protected SettingsBase getSettingsActivity() {
		// Null once the fragment is detached, which most callers here check before use.
		return (SettingsBase) getActivity();
	}

	protected Preference getPreferenceOrNull (String key) {
		if (TextUtils.isEmpty(key))	return null;
		return findPreference(key);
	}

	/** Get the preference manager, pointed at the GUI prefs file and mode. */
	private PreferenceManager configurePreferenceManager() {
		// Name and mode must be set before the manager opens its SharedPreferences or creates a
		// screen, so reads and writes go to GUI_PREF_FILE rather than the default prefs file.
		final PreferenceManager mgr = getPreferenceManager() ;
		if (mgr != null) {
			mgr.setSharedPreferencesName(getPrefFileName());
			mgr.setSharedPreferencesMode(getPrefMode());
		}
		return mgr ;
	}

	protected PreferenceScreen createPreferenceScreen() {
		final PreferenceManager mgr = configurePreferenceManager() ;
		if (mgr == null) {
			return null ;
		}
		// Calls configurePreferenceManager first, so every new screen is bound to the GUI prefs
		// file.
		return mgr.createPreferenceScreen(mgr.getContext());
	}

	protected void finishActivity() {
		try {
			final Activity ref = getActivity() ;
			// Finishing is skipped when detached, and any exception is only logged.
			if (ref != null)	ref.finish();
		}
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.finishActivity -- problem: ", e) ;
		}
	}
	public void finishFragment() {
		// The menu provider is removed first so the host stops calling into this fragment while
		// the activity finishes.
		removeMenuProvider();
		finishActivity() ;
	}

	@Override
	public void onDisplayPreferenceDialog(@NonNull  Preference preference) {
		FragmentManager fragMgr = getParentFragmentManager();
		final String prefKey = preference.getKey();
		// Number rows get an EditNumberDialogFragment keyed by the preference key, and its value
		// returns through the result listener set in onCreate; other row kinds use the library's
		// default dialogs.
		if (preference instanceof PWXEditNumberPreference ) {
			EditNumberDialogFragment dialogFrag = EditNumberDialogFragment.newInstance(prefKey);
			dialogFrag.setTargetFragment(this,0);
			dialogFrag.show(fragMgr, null);
		}
		else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	private Handler mainHandler;

	public Handler getHandler() {
		try {
			// Created lazily on the main looper and then reused, so removePostedRunnables can
			// clear everything posted through it; null is returned only if construction throws.
			if (mainHandler == null)	mainHandler = new Handler(Looper.getMainLooper());
			return mainHandler;
		}
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.getHandler -- problem: ",e);
		}
		return null;
	}

	public SharedPreferences getSharedPrefs() {
		PreferenceManager prefMgr = getPreferenceManager() ;
		// Without a manager this returns null, which onResume and onPause both handle.
		if (prefMgr == null)	return null;
		return prefMgr.getSharedPreferences() ;
	}

	protected abstract String getPrefXmlFile();

	/**
	 * Return the resource id needed to build the preference screen:
	 *
	 * @return  the resource  id for the preference xml file
	 * @throws FragmentSetupException if the resource is not found
	 */
	protected int getXMLResourceId() {
		// Resolves the subclass's XML name to a resource id of type "xml" in the activity's
		// package; for example a name "x" yields the id of res/xml/x.
		final String FUNCNAME = "getXMLResourceId" ;

		int resId ;
		final SettingsBase activity = getSettingsActivity();
		final String prefXMLFile = getPrefXmlFile() ;
		try {
			Objects.requireNonNull(activity, "parentActivity was null") ;
			Objects.requireNonNull(prefXMLFile, "prefXMLFile was null") ;
			// getIdentifier returns 0 for an unknown name, and a null activity or name also ends
			// at 0 through the catch.
			resId = activity.getResources().getIdentifier(prefXMLFile, "xml", activity.getPackageName());
		}
		catch (Exception e) {
			resId = 0;
			CLogger.logWithPriority(TAG, Log.ERROR, "getXMLResourceId -- problem getting resource id", e);
		}

		if (resId != 0) {
			CLogger.debugTagged(TAG, getClassname() + "." + FUNCNAME + " -- layout resource id: " + resId );
			return resId ;
		}
		final String errMsg = "failed to get resId for preference xml file: " + prefXMLFile;
		CLogger.log(TAG, Log.ERROR, FUNCNAME + " -- " + errMsg );
		// Throwing rather than returning 0 stops setPreferencesFromResource from ever getting an
		// invalid id; the exception propagates out of reloadPreferenceScreen.
		throw new FragmentSetupException(FUNCNAME + " -- " + errMsg);
	} /* getXMLResourceId */

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final FragmentManager fragmentMgr = getParentFragmentManager() ;
		// Bound to this fragment's lifecycle, so results are delivered while it is at least
		// started and the listener is dropped when it is destroyed.
		fragmentMgr.setFragmentResultListener(PREF_REQ_KEY, this, new FragmentResultListener() {
			@Override public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
				if (!PREF_REQ_KEY.equals(requestKey))	return ;
				final String prefType = result.getString(PREF_TYPE) ;
				final String prefKey = result.getString(PREF_KEY) ;
				final String prefVal = result.getString(PREF_VAL) ;

				// Only results whose type equals PWXEditNumberPreference.TAG are applied; any
				// other result is logged with its whole bundle.
				if (PWXEditNumberPreference.TAG.equals(prefType)) {
					final PWXEditNumberPreference prefItem = findNumberPreference(prefKey) ;
					if (prefItem != null) {
						CLogger.debugTagged(TAG, "Updating PWXEditNumberPreference -- key: " + prefKey + " -> value: " + prefVal) ;
						// The row is looked up again by key because the screen may have been
						// rebuilt while the dialog was open.
						prefItem.setValueAndNotify(prefVal);
					}
					else {
						CLogger.log(TAG, Log.ERROR, "PWPrefFragBase.onFragmentResult -- failed to find PWXEditNumberPreference with key: " + prefKey);
					}
				}
				else {
					CLogger.log(TAG, Log.ERROR, "PWPrefFragBase.onFragmentResult -- Don't know what to do with this result:\n" + StringUtils.bundleToString(result));
				}
			}
		});
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A fresh provider is made for each view and kept in the field, because removal needs the
		// same instance that was added.
		menuProvider = createMenuProvider();
		if (menuProvider != null) {
			try {
				MenuHost menuHost = getMenuHost();
				Objects.requireNonNull(menuHost, "PWPrefFragBase.onViewCreated -- menuHost is null");
				menuHost.addMenuProvider(menuProvider);
			} catch (Exception e) {
				CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.onViewCreated -- problem: ", e);
			}
			finally {
				// The menu is invalidated in finally so it is rebuilt even when adding the
				// provider failed.
				invalidateMenuHost();
			}
		}

		try {
			// Pads the view for system bars using the overlay views from the layout; a failure
			// here is logged and does not stop view creation.
			StatusBarHelper.applyInsetPadding(view, view.findViewById(R.id.status_bar_overlay),
					view.findViewById(R.id.navigation_bar_overlay));
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.onViewCreated -- problem applying insets: ", e);
		}
	}

	@Override
	public void onDestroyView() {
		try {
			CLogger.log(TAG, Log.ERROR, "onDestroyView -- starting...") ;

			// Menu provider and posted tasks go before the view does; super.onDestroyView sits in
			// finally so it runs even when this cleanup throws.
			removeMenuProvider();
			removePostedRunnables() ;
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "onDestroyView -- problem: ", e);
		}
		finally {
			super.onDestroyView();
		}

		CLogger.log(TAG, Log.ERROR, "onDestroyView -- done");
	}

	@Override public void onPause() {
		// write any pending prefs
		SettingsBase settingsBase = getSettingsActivity();
		// Pending changes are written or discarded through the activity only while this fragment
		// is associated with it.
		if (settingsBase != null && isAssociated()) {
			settingsBase.writeOrDiscardPrefChanges() ;
		}

		try	{
			SharedPreferences prefs = getSharedPrefs() ;
			if (listenerRegistered) {
				if (prefs != null)	prefs.unregisterOnSharedPreferenceChangeListener(this);
				else {
					CLogger.log(TAG, Log.ERROR, "onPause -- FAILED to get SharedPreferences; unable to unregister. Help!!!");
					return ;
				}
			}
		}
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "onPause -- problem: ", e);
		}
		finally {
			// The flag is cleared on every path, including the early return when prefs cannot be
			// obtained.
			listenerRegistered = false;
		}

		super.onPause();
		CLogger.log(TAG, Log.INFO, getClassname() + " ~ Fragment unregistered as pref change listener");
	} /* onPause */

	@Override public void onResume() {
		super.onResume();

		SharedPreferences prefs = getSharedPrefs() ;
		if (prefs == null) {
			CLogger.log(TAG, Log.ERROR, "onResume -- FAILED to get SharedPreferences; unable to register. Help!!!");
			return ;
		}
		// Registration happens on every resume and is undone on every pause, so changes are
		// forwarded only while visible.
		prefs.registerOnSharedPreferenceChangeListener(this);
		CLogger.log(TAG, Log.INFO, getClassname() + " ~ Fragment registered as pref change listener");
		listenerRegistered = true;

		// associate with the parent activity before rebuilding
		associateWithActivity();

		// tell the parent activity that fragment is usable
		final SettingsBase settingsBase = getSettingsActivity() ;
		if (settingsBase != null && isAssociated()) {
			settingsBase.setFragmentUsable(true);
			// Association comes before the rebuild because rebuildPrefsForFragment requires
			// isAssociated() and the activity's registered fragment to be this instance.
			rebuildPrefsForFragment();
		}
	} /* onResume */

	@Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Static screens are inflated once here; dynamic ones are filled in onResume, but the
		// manager still needs the GUI file so getSharedPrefs returns it.
		if (!hasDynamicSettings())	reloadPreferenceScreen();
		else	configurePreferenceManager();	// so onResume listens to the GUI prefs file the rebuilt rows write
	}

	/**
	 * Delegates preference changes to the owning activity.
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Android passes a null key when the preferences are cleared; there is no single
		// preference to forward then, so the event is dropped.
		if (key == null) {
			CLogger.log(TAG, Log.ERROR, "PWPrefFragBase.onSharedPreferenceChanged -- key is null. Ignoring...");
			return ;
		}
		SettingsBase settingsActivity = getSettingsActivity() ;
		if (settingsActivity == null) {
			CLogger.log(TAG, Log.ERROR, "PWPrefFragBase.onSharedPreferenceChanged -- parent activity is null. Ignoring...");
			return ;
		}

		CLogger.debugTagged(TAG, "delegating fragment preference change to activity; key: " + key);
		// The activity does the real handling; with no activity attached the change is only
		// logged.
		settingsActivity.onSharedPreferenceChanged(sharedPreferences, key);
	}

	protected void resetPreference(Preference prefItem) {
		if (prefItem==null) return;
		// Detaches only the change listener; a null item is ignored.
		prefItem.setOnPreferenceChangeListener(null);
	}

	/**
	 * Called when the activity stops the fragment. Derived classes need to make sure to call super.onStop
	 */
	@Override public void onStop() {
		try {
			// Association is broken before references are removed; both run inside the try so
			// super.onStop is reached even on failure.
			breakAssociation();
			removeReferences();
		}
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "onStop -- problem: ", e) ;
		}
		super.onStop() ;
	}

	protected void clearListenersAdded() {
		listenersAdded = false ;
	}

	protected void removePreferenceListeners() {
		// The base version removes nothing; it only records, with a stack trace from a
		// thrown-and-caught exception, that listeners were flagged but never removed by an
		// override.
		if (listenersAdded) {
			// listeners were added, but the subclass did not remove them
			try {
				throw new FragmentStateException
						(getClassname() + " should implement removePreferenceListeners(); see example in PWPrefFragBase");
			}
			catch (FragmentStateException fse_) {
				CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.removePreferenceListeners -- missing implementation;", fse_);
			}
		}

		CLogger.log(TAG, Log.DEBUG, "PWPrefFragBase.removePreferenceListeners -- Done") ;
	}

	protected void removePostedRunnables() {
		Handler mainThreadHandler = getHandler() ;
		if (mainThreadHandler == null) {
			CLogger.log(TAG, Log.ERROR, getClassname() + ".removePostedRunnablesForFragment -- handler was null. Unable to remove posted tasks!");
			return ;
		}

		// remove any posted tasks
		mainThreadHandler.removeCallbacksAndMessages(null) ;
		CLogger.log(TAG, Log.VERBOSE, getClassname() + ".removePostedRunnablesForFragment -- done");
	}

	protected void removeReferences() {
		try {
			CLogger.log(TAG, Log.WARN, "PWPrefFragBase.removeReferences -- Starting...");

			removePreferenceListeners();

			CLogger.log(TAG, Log.DEBUG, "PWPrefFragBase.removeReferences -- fragment refs cleaned") ;
		}
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.removeReferences -- problem: ", e);
		}
		finally {
			CLogger.log(TAG, Log.WARN, "PWPrefFragBase.removeReferences -- Done") ;
		}
	}

	public void rebuildPrefsForFragment() {
		final String FUNCNAME = "rebuildPrefsForFragment" ;
		// Static screens never rebuild; they were inflated once in onCreatePreferences.
		if (!hasDynamicSettings())	return ;	// nothing to do!

		final String TAG_FRAG_NAME = getClassname() + FUNCNAME ;
		CLogger.debugTagged(TAG, TAG_FRAG_NAME + " -- we have dynamic settings to rebuild") ;

		final SettingsBase parentActivity = getSettingsActivity();
		if (parentActivity == null) {
			CLogger.log(TAG, Log.ERROR, "Failed to get reference to owning activity. Yikes!!!") ;
			return ;
		}

		final boolean isUsable = isAssociated() ;

		final PWPreferenceFragmentBase registeredFragment = parentActivity.getPrefFragment();
		// When the activity holds another fragment, or holds none while we are associated, the
		// rebuild is refused; after onStop both are cleared and the call returns quietly.
		if (this != registeredFragment) {
			// not an error if neither we nor the parent hold an association
			if (registeredFragment != null || isUsable) {
				final String REG_INFO = (registeredFragment == null) ? "-null-" : "different" ;
				CLogger.log(TAG, Log.ERROR, "Parent has a " + REG_INFO + " fragment than us! Yikes!!!") ;
				return ;
			}
		}
		else {
			// A new screen is created, which also reconfigures the manager, and the rebuild needs
			// the association to still hold.
			final PreferenceGroup prefScreen = createPreferenceScreen();
			if (prefScreen == null || !isUsable) {
				CLogger.log(TAG, Log.VERBOSE, FUNCNAME + " -- prefScreen is null!?");
				return ;
			}
			try {
				removePreferenceListeners();
				prefScreen.removeAll() ;
				// Listeners come off before the rows are cleared and the XML is inflated again,
				// which replaces the fragment's screen.
				reloadPreferenceScreen() ;
			} catch (Exception e) {
				CLogger.logWithPriority(TAG, Log.ERROR, "rebuildPrefsForFragment -- problem getting prefs ready for rebuild: ", e);
			}

			// The subclass hook runs even when the reload threw, because the catch above only
			// logs.
			onRebuildPreferences();
		}
	} /* rebuildPrefsForFragment */
	/**
	 * Called after the preferences have been rebuilt by rebuildPrefsForFragment.
	 */
	protected abstract void onRebuildPreferences();

	private void reloadPreferenceScreen() {
		// A null root key inflates the whole file, and the new screen replaces the current one
		// before onPrefsReloaded runs.
		setPreferencesFromResource(getXMLResourceId(), null);
		onPrefsReloaded();
	}

	private boolean hasDynamicSettings() {
		final SettingsBase settingsBase = getSettingsActivity();
		// False when detached, so a detached fragment treats its content as static.
		return (settingsBase != null && settingsBase.isDynamicContent()) ;
	}

	private boolean isAssociated() {
		return associated ;
	}

	private void breakAssociation() {
		// Cleared first so isAssociated reports false even when the activity is already gone.
		associated = false;
		final SettingsBase parentActivity = getSettingsActivity();
		if (parentActivity == null)	{
			CLogger.log(TAG, Log.ERROR, "breakAssociation -- failed to get ref to parent. Exiting!!") ;
			return ;
		}
		parentActivity.setPrefFragment(null);
		parentActivity.setFragmentUsable(false);
	}

	private void associateWithActivity() {
		final SettingsBase parentActivity = getSettingsActivity() ;
		if (parentActivity == null)	{
			CLogger.log(TAG, Log.ERROR, "associateWithActivity -- failed to get ref to parent. Exiting!!") ;
			return ;
		}
		// The flag is set only after the activity records this fragment; with no activity it is
		// left unchanged.
		parentActivity.setPrefFragment(this);
		associated = true;
	}

	public abstract String getClassname();

	// ------------------------------------------ menu support ----------------------------------------

	private volatile MenuProvider menuProvider = null;  // instance must be same when we add/remove at menuHost

	/** Create the menu provider for the fragment. */
	private MenuProvider createMenuProvider() {
		// Each call makes a new instance and overwrites the field.
		menuProvider = new MenuProviderImpl();
		return menuProvider;
	}

	private MenuProvider getMenuProvider() {
		return menuProvider;
	}

	private void clearMenuProvider() {
		menuProvider = null;
	}

	/**
	 * Synchronized, and the field is cleared before removal, so a second call (finishFragment and
	 * then onDestroyView) finds null and does nothing.
	 */
	private synchronized void removeMenuProvider() {
		final MenuProvider provider = getMenuProvider();
		if (provider != null) {
			try {
				clearMenuProvider();
				MenuHost menuHost = getMenuHost();
				if (menuHost != null) {
					menuHost.removeMenuProvider(provider);
				}
			} catch (Exception e) {
				CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.removeMenuProvider -- problem: ", e);
			}
		}
	}

	// ----------------------------------------------------------------

	private boolean handleMenuItem(MenuItem menuItem) {
		boolean handled = false;
		SettingsBase settings = getSettingsActivity();
		if (null != settings) {
			// Returns false when no activity is attached, leaving the item to other handlers.
			handled = settings.didHandleMenuSelection(menuItem);
		}
		return handled;
	}

	/**
	 * Static bridges like this one let MenuProviderImpl reach the private helpers through an
	 * explicit fragment reference.
	 */
	static boolean dispatchMenuItem(PWPreferenceFragmentBase frag, MenuItem menuItem) {
		return frag.handleMenuItem(menuItem);
	}

	/**
	 * Get the menu resource id for the the menu items to be shown when the platform menu is clicked.
	 *
	 * @return menu resource id or -1 if none
	 */
	private int getMenuResourceId() {
		SettingsBase settingsActivity = getSettingsActivity();
		// -1 when detached; onCreateMenu inflates only positive ids, so -1 and 0 both mean no
		// menu.
		return (settingsActivity == null) ? -1 : settingsActivity.getDefaultMenuResId();
	}

	static int menuResourceFrom(PWPreferenceFragmentBase frag) {
		return frag.getMenuResourceId();
	}

	private MenuHost getMenuHost() {
		MenuHost menuHost = null;
		try {
			// requireActivity throws when the fragment is not attached; the activity it returns is
			// a MenuHost, and on failure null is returned.
			menuHost =  requireActivity(); // throws if not available
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "PWPrefFragBase.getMenuHost -- problem: ", e);
		}
		return menuHost;
	}


	private class MenuProviderImpl implements MenuProvider {

		@Override
		public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
			// Clearing first keeps items from an earlier inflation from being duplicated when the
			// menu is recreated.
			menu.clear();
			int menuResId = menuResourceFrom(PWPreferenceFragmentBase.this);
			if (menuResId > 0) {
				menuInflater.inflate(menuResId, menu);
			}
		}

		@Override
		public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
			 switch (menuItem.getItemId()) {
				// The up button finishes the hosting activity and consumes the event; all other
				// ids go to the activity.
				case android.R.id.home: { // handle back button
					finishFragment() ;
					return true;
				}
			}

			return dispatchMenuItem(PWPreferenceFragmentBase.this, menuItem);
		}

		@Override
		public void onPrepareMenu(@NonNull Menu menu) {
			// Visibility is recomputed on every prepare, and items are hidden when no activity is
			// attached.
			final int cnt = menu.size();
			for (int i = 0; i < cnt; i++) {
				MenuItem item = menu.getItem(i);
				if (null != item) {
					boolean isHidden = isMenuItemHidden(PWPreferenceFragmentBase.this, item);
					item.setVisible(!isHidden);
				}
			}
		}

		@Override
		public void onMenuClosed(@NonNull Menu menu) {

		}
	}

	private void invalidateMenuHost() {
		try {
			MenuHost menuHost = getMenuHost();
			if (null == menuHost) {return;}
			menuHost.invalidateMenu();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "invalidateMenuHost -- problem: ", e);
		}
	}

	/**
	 * Ask the owning activity whether a menu item should be hidden.
	 *
	 * @param menuItem  the menu item to check
	 * @return true if it should be hidden (also when there is no owning activity); false otherwise
	 */
	private boolean shouldHideMenuItem(MenuItem menuItem) {
		boolean shouldHide = true; // by default, we hide the menu items unless they are managed
		SettingsBase settings = getSettingsActivity();
		if (null != settings) {
			shouldHide = settings.shouldHideMenuItem(menuItem);
		}
		return shouldHide;
	}

	static boolean isMenuItemHidden(PWPreferenceFragmentBase frag, MenuItem menuItem) {
		return frag.shouldHideMenuItem(menuItem);
	}


	@Keep
	private enum CheckboxState {
		UNKNOWN(0),
		CHECKED(1),
		UNCHECKED(2)
		;
		public final int code;

		CheckboxState(int state) {
			code = state;
		}

		/**
		 * Overloads the enum's built-in valueOf(String) with a lookup by code.
		 */
		public static CheckboxState valueOf(int value) {
			CheckboxState checkboxState = UNKNOWN;
			CheckboxState[] states = CheckboxState.values();
			if (value < 0 || value >= states.length) {
				value = UNKNOWN.code;
			}
			checkboxState = states[value];
			return checkboxState;
		}
	}
} /* PWPreferenceFragmentBase */
