/*
 * Base preference fragment that ties a SettingsCommon activity to its preferences. onCreate points
 * the PreferenceManager at the prefs file name and mode, loads the XML resource whose name equals
 * getPreferenceKey(), and checks that a child screen with that key exists. onActivityCreated hands
 * the fragment to the parent, onResume makes it the parent's pref-change listener and rebuilds,
 * and onPause unregisters it. Rebuilding runs only when the parent is in dynamic mode: the parent
 * builds the dynamic prefs on the child screen, then the subclass attaches its listeners.
 * Preference changes received here are passed straight to the parent.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.FragmentSetupException;

import java.security.InvalidParameterException;

/**
 * Base PreferenceFragment for the settings activities.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class PWPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    
    public static final String TAG = "PWPrefFrag";
    /**
     * These are argument keys: RESOURCE is read by subclasses such as RouteTimeFragment to get the
     * preference key, and FRAG_NAME supplies only the label in onCreate.
     */
    protected static final String RESOURCE = "resource";
    protected static final String FRAG_NAME = "frag_name";


    /**
     * Get name of this "settings fragment".
     * @return String fragment name
     */
    public abstract String getFragmentName();

    /**
     * Get key associated with this 'pref fragment'.
     * We use the key to identify the preferences associated with this fragment.
     */
    protected abstract String getPreferenceKey();

	/**
	 * Find the child preference screen matching this fragment's key.
	 * 
	 * @return
	 */
    private PreferenceScreen findPrefScreen() {
        // Returns null when the screen or key is missing, or when no preference has the key; a
        // non-screen preference under the key throws ClassCastException.
        PreferenceScreen screen = getPreferenceScreen();
        String key = getPreferenceKey();
        if (screen == null){
            CLogger.error(TAG, "null pref screen! Yikes");
            return null;
        }
        if (key == null) {
            CLogger.error(TAG, "null pref key! Yikes");
            return null;
        }
        return (PreferenceScreen) screen.findPreference(key);
    }
    
    /**
     * Must be overriden in subclass to do their thing.
     */
    protected void addPreferenceListeners(final PreferenceScreen prefScreen) {
        // The default always throws, so any subclass that can reach rebuildPrefs in dynamic mode
        // has to override this.
        String msg = getFragmentName() + ".addPreferenceListenersForFragment -- must be overriden in fragment subclass!";
        throw new FragmentSetupException(msg);
    }

    protected Handler getHandler() {
        // A new Handler on the main looper is made on each call, so work posted to it runs on the
        // UI thread.
        Looper mainLooper = Looper.getMainLooper();
        return new Handler(mainLooper);
    }
    
	/**
	 * Whether the parent activity is in dynamic mode.
	 * 
	 * @return
	 */
	private boolean hasDynamicPrefs() {
		SettingsCommon parent = getParentActivity();
		// A detached fragment counts as not dynamic, so rebuildPrefs then does nothing.
		return (parent != null) ? parent.isDynamicMode() : false;
	}

    protected SettingsCommon getParentActivity() {
        return (SettingsCommon) getActivity();
    }

    protected String getPrefsFileName() {
        // Both values come from static state in PWPreferenceFragmentBase and are read only while
        // attached. A detached fragment gets null and 0, and a null name makes setupPreferences
        // throw.
        return (getParentActivity() != null) ? PWPreferenceFragmentBase.getPrefFileName() : null;
    }

    protected int getPrefsMode() {
        return (getParentActivity() != null) ? PWPreferenceFragmentBase.getPrefMode() : 0;
    }

    /**
     * Configure the PreferenceManager with the prefs file name & mode and load
     * the preferences from the XML resource.
     */
    private void setupPreferences() {

        // -- Configure the Preference Manager --
        try {
            PreferenceManager prefMgr = getPreferenceManager();
            if (prefMgr == null) {
                throw new InvalidParameterException("setupPreferences -- preference manager is null!");
            }

            String name = getPrefsFileName();
            if (name == null) {
                String msg = "setupPreferences -- preference filename cannot be null!";
                throw new InvalidParameterException(msg);
            }

            int mode = getPrefsMode();
            // The name and mode must be set before addPreferencesFromResource, because the
            // PreferenceManager binds the loaded preferences to that file.
            prefMgr.setSharedPreferencesName(name);
            prefMgr.setSharedPreferencesMode(mode);
            String msg = "setupPreferences -- PrefManager setup with name/mode";
            CLogger.info(TAG, msg);
        }
        catch (Exception ex) {
            String msg = "setupPreferences -- problem setting up PrefMgr";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, ex);
            // Rethrown after logging; onCreate catches it, so a failure ends setup there.
            throw ex;
        }

        // -- Configure the preferences from the app's resources & package --
        try {
            int resourceId = getXmlResourceId();
            // getIdentifier returns 0 when no XML resource matches the key, so that case only logs
            // a warning and loads nothing.
            if (resourceId > 0) {
                addPreferencesFromResource(resourceId);
            }
            else {
                String msg = "WARNING: bad 'resourceId' for XML resource!";
                CLogger.log(TAG, Log.WARN, msg);
            }
        }
        catch (Exception ex) {
            String msg = "setupPreferences -- problem loading pref file";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, ex);
            throw ex;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
        	super.onCreate(savedInstanceState);
            String label = "-null-";
            Bundle argsBundle = getArguments();
            if (argsBundle != null) {
                CharSequence charSeq = argsBundle.getCharSequence(FRAG_NAME);
                if (charSeq != null) {
                    label = charSeq.toString();
                }
            }
        	String msg = getFragmentName() + ".onCreate -- title: " + label;

        	// Without a SettingsCommon parent, the method returns before any prefs are loaded.
        	SettingsCommon parent = getParentActivity();
        	if (parent == null) {
        		String msgErr = "Failed to get reference to owning activity. Yikes!!!";
        		SentryLogger.error(TAG, msgErr);
        		return;
        	}

            // setupPreferences throws on failure; the outer catch reports the error and skips the
            // remaining steps.
            setupPreferences();
            
            PreferenceScreen prefScreen = findPrefScreen();
            if (prefScreen == null) {
            	CLogger.error(TAG, "prefScreen is null!");
            	// Instance retention is requested only after a matching child screen was found.
            	return;
            }

            // Indicate we want to retain our instance data ...
            setRetainInstance(true);
        }
        catch (Exception ex) {
        	SentryLogger.errorWithThrowable(TAG, "Problem in PWPreferenceFragment.onCreate", ex);
        }
    }

    public void rebuildPrefs() {
	    // The parent builds first and listeners are attached afterwards, so they land on the
	    // freshly built prefs. This runs from onResume and again from each RouteTimeFragment
	    // change task.
	    if (hasDynamicPrefs()) {
	        String msg = getFragmentName() + ".rebuildPrefsForFragment -- we have dynamic settings to rebuild";
	        PreferenceScreen ps = findPrefScreen();
	        if (ps != null) {
	            buildDynamicPrefs(ps);
	            addPreferenceListeners(ps);
	        }
	        else {
	            CLogger.log(TAG, Log.VERBOSE, "rebuildPrefsForFragment -- prefScreen is null!?");
	        }
	    }
    }

    /**
     * Get the resId of the xml pref resource named by the preference key.
     */    
    protected int getXmlResourceId() {
        // Resolves the XML resource whose name equals the preference key; for example,
        // "observation_prefs" looks up an xml resource of that name. Any exception, such as one
        // from a null parent, yields 0.
        PreferenceActivity parent = getParentActivity();
        int resourceId = 0;
        try {
            String key = getPreferenceKey();
            Resources resources = parent.getResources();
            resourceId = resources.getIdentifier(key, "xml", parent.getPackageName());
        }
        catch (Exception ex) {
            String msg = "getXMLResourceId -- problem getting resource id";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, ex);
            resourceId = 0;
        }
        String msg = getFragmentName() + ".getXMLResourceId -- layout resource id: " + resourceId;
        return resourceId;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // The attached activity must be a SettingsCommon, or the cast throws.
	    getParentActivity().setPrefFragment(this);
    }

    /**
     * Listener for when activity running fragment gets suspended.
     * We disable fragment as a pref change listener.
     */
    @Override
    public void onPause() {
        String name = getFragmentName();
        String msg = "onPause(" + name + ")...";
        // Unregistering before super.onPause stops change callbacks from reaching the fragment
        // while it is paused.
        getParentActivity().unregisterPrefChangeListener(SettingsCommon.ListenerSource.FRAGMENT);
        msg = getFragmentName() + " ~ Fragment unregistered as pref change listener";
        CLogger.info(TAG, msg);
        super.onPause();
        msg = "onPause(" + name + ")... done.";
    }

    /** Register this PWPreferenceFragment as the only listener for pref changes. */
    @Override
    public void onResume() {
        String name = getFragmentName();
        String msg = "onResume(" + name + ")...";
        SettingsCommon parent = getParentActivity();
        super.onResume();
        // The DONT_CARE unregister runs before this fragment registers as FRAGMENT, so it cannot
        // remove the new registration.
        parent.unregisterPrefChangeListener(SettingsCommon.ListenerSource.DONT_CARE);
        parent.registerPrefChangeListener(this, SettingsCommon.ListenerSource.FRAGMENT);
        msg = getFragmentName() + " ~ Fragment registered as pref change listener";
        CLogger.info(TAG, msg);
        rebuildPrefs();
        msg = "onResume(" + name + ")... done.";
    }

    /**
     * We delegate pref changes to the SettingsCommon parent.
     */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
        String msg = "delegating fragment preference change to application; key: " + key;
        SettingsCommon activity = getParentActivity();
        // The parent decides what to do with the key; MotoringSettings, for example, refreshes the
        // fragment only for tracked keys.
        activity.onSharedPreferenceChanged(sharedPreferences, key);
	}

    /**
     * Build the dynamic components of the preferences via the parent activity.
     *
     * @param prefScreen
     */
    private void buildDynamicPrefs(final PreferenceScreen prefScreen) {
    	try {
            // A null screen only causes a warning and is still passed to the parent.
            // MotoringSettings and OceanDataSettings both skip a null screen.
            if (null == prefScreen) {
                CLogger.log(TAG, Log.WARN, "buildDynamicPrefsForFragment -- prefScreen is null!?");
            }

    		SettingsCommon activity = getParentActivity();
    		if (null != activity) {
    			activity.buildDynamicPrefs(prefScreen);
    		}
    		else {
                CLogger.log(TAG, Log.WARN, "buildDynamicPrefsForFragment -- parentActivity is null!?");
    		}
    	}
    	catch (Exception ex) {
    		// Exceptions from the parent build are logged and swallowed, so rebuildPrefs still
    		// goes on to addPreferenceListeners.
    		CLogger.logWithPriority(TAG, Log.ERROR, "problem in buildDynamicPrefsForFragment", ex);
    	}
    }

}
