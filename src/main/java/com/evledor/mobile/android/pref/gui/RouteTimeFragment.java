/*
 * Preference fragment for route time settings whose key comes from the "resource" argument. Each
 * rebuild attaches change listeners to up to four prefs found through RouteTimeSettings: departure
 * spacing, routing time zone, the start-now checkbox and the start date-time. Each listener
 * accepts the change and posts a task 20 ms later on the main looper. That task writes the value
 * into SettingsManager under the pref's key with a "~"-prefixed source tag, then calls
 * rebuildPrefs, which rebuilds the dynamic prefs and reattaches these listeners. A pref that is
 * not found is logged and skipped.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

/**
 * Preference fragment for the RouteTimeSettings activity.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RouteTimeFragment extends PWPreferenceFragment {

    public static final String TAG = RouteTimeFragment.class.getSimpleName();

    /** Prefix for the source tag passed along with settings updates. */
    public static final String DELAYED = "~";

    /** Return the tag used to identify this fragment. */
    @Override
    public String getFragmentName() { return TAG; }

    /**
     * Reads the preference key from the fragment's 'resource' argument.
     */
    @Override
    protected String getPreferenceKey() {
        // Throws NullPointerException when the fragment has no arguments; a missing "resource"
        // entry returns null, which findPrefScreen reports as an error.
        String value = getArguments().getString(RESOURCE);
        String msg = getFragmentName() + ".getPreferenceKey [override] -- " + value;
        return value;
    }

    /**
     * Looks up the xml resource named by the preference key; 0 if that fails.
     */
	@Override
	protected int getXmlResourceId() {
        // Same lookup as the base version, but through getActivity() with no SettingsCommon cast;
        // any failure, including a null activity, yields 0 with nothing logged.
        Activity parent = getActivity();
        int resourceId = 0;
        try {
        	String key = getPreferenceKey();
            Resources resources = parent.getResources();
            resourceId = resources.getIdentifier(key, "xml", parent.getPackageName());
        }
        catch (Exception ex) {
            resourceId = 0;
        }
        String msg = getFragmentName() + ".getXMLResourceId [override] -- layout resource id: " + resourceId;
        return resourceId;
	}

	/**
	 * Each listener pushes the changed value to the SettingsManager shortly after
	 * the change and then rebuilds the prefs.
	 */
    @Override
    protected void addPreferenceListeners(final PreferenceScreen prefScreen) {
        // The parent must be a RouteTimeSettings or the cast throws. A missing activity, screen or
        // handler returns silently before any listener is attached.
        RouteTimeSettings activity = (RouteTimeSettings) getParentActivity();
        if (activity == null) {
            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- activity was null!";
            return;
        }
		if (prefScreen == null) {
            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";
            return;
        }
    	final Handler handler = getHandler();
    	if (handler == null) {
            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
            return;
    	}
        // The source tag built next is DELAYED plus TAG plus the method name, giving
        // "~RouteTimeFragment.addPreferenceListenersForFragment" for every update made here.
        String msg = getFragmentName() + " -- Adding listeners for fragment";

        // Source tag for the settings updates ...
        final String listenerTag = DELAYED + TAG + ".addPreferenceListenersForFragment";

        // setOnPreferenceChangeListener replaces any earlier listener, so reattaching after every
        // rebuild does not stack listeners.
        ListPreference deptSpacing = RouteTimeSettings.findRouteListPreference(prefScreen);
        if (deptSpacing != null) {
            String value = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for deptSpacing";
            deptSpacing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference pref, final Object newValue) {
                    String tag = TAG;
                    final String msg = getFragmentName() + ".onPreferenceChange[deptSpacing] changed to: " + newValue;
                    // Future, update & notify ...
                    Runnable future = new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setName("TripPlanning_Spacing-*");
                            String key = pref.getKey();
                            SettingsManager.getSingleton();
                            // A ListPreference delivers newValue as a String, which is stored
                            // under the pref's key.
                            SettingsManager.addSettingNatively(key, newValue, listenerTag);
                            String msg = "<Future> SM update & NOTIFICATION for key: " + key + " ; value: " + newValue;

                            // Rebuild in case it affected dynamic prefs ...
                            rebuildPrefs();
                        }
                    };
                    // Returning true lets the framework store the new value now; the delayed task
                    // runs the SettingsManager update and the rebuild after this callback has
                    // returned.
                    handler.postDelayed(future, 20);
                    return true;
                }
            });
        }
        else {
            // Logged only at info level, since the spacing pref can be absent from the screen.
            CLogger.info(TAG, getFragmentName() + " Failed to find deptSpacing selector! (pref could be 'hidden')");
        }

        ListPreference timeZone = RouteTimeSettings.findRoutingTimeZonePref(prefScreen);
        if (timeZone != null) {
            String value = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for routeTZ";
            timeZone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference pref, final Object newValue) {
                    String tag = TAG;
                    final String msg = getFragmentName() + ".onPreferenceChange[routeTZ] changed to: " + newValue;
                    // Future, update & notify ...
                    Runnable future = new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setName("Routing_Timezone-*");
                            String key = pref.getKey();
                            SettingsManager.getSingleton();
                            SettingsManager.addSettingNatively(key, newValue, listenerTag);
                            String msg = "<Future> SM update & NOTIFICATION for key: " + key + " ; value: " + newValue;
                            rebuildPrefs();
                        }
                    };
                    handler.postDelayed(future, 20);
                    return true;
                }
            });
        }
        else {
            // Unlike the spacing pref, a missing time zone pref is logged as an error.
            CLogger.error(TAG, getFragmentName() + " Failed to find timezone selector!");
        }

        final CheckBoxPreference startNow = RouteTimeSettings.findStartNowPref(prefScreen);
        if (startNow != null) {
            String value = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for startNow";
            startNow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference pref, final Object newValue) {
                    String tag = TAG;
                    final String msg = getFragmentName() + ".onPreferenceChange[startNow] changed to: " + newValue;
                    // Future, update & notify ...
                    Runnable future = new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setName("Routing_StartNow-*");
                            // Reads the checkbox itself instead of newValue; by the time the
                            // delayed task runs, the framework has applied the new checked state,
                            // and a non-checkbox pref counts as false.
                            boolean isChecked = ((pref instanceof CheckBoxPreference) && ((CheckBoxPreference) pref).isChecked());
                            String key = pref.getKey();
                            SettingsManager.getSingleton();
                            // Stored as a Boolean object, while the other three listeners pass
                            // newValue through unchanged.
                            SettingsManager.addSettingNatively(key, Boolean.valueOf(isChecked), listenerTag);
                            String msg = "<Future> SM update & NOTIFICATION for key: " + key + " ; value: " + isChecked;
                            rebuildPrefs();
                        }
                    };
                    handler.postDelayed(future, 20);
                    return true;
                }
            });
        }
        else {
            CLogger.error(TAG, getFragmentName() + " Failed to find start now checkbox!");
        }
        
        final DialogPreference startCal = RouteTimeSettings.findStartTimePref(prefScreen);
        if (startCal != null) {
        	String value = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for startDateTime";
            startCal.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference pref, final Object newValue) {
                    String tag = TAG;
                    final String msg = getFragmentName() + ".onPreferenceChange[startDateTime] changed to: " + newValue;
                    // Future, update & notify ...
                    Runnable future = new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setName("Routing_StartTimeUnix-*");
                            String key = pref.getKey();
                            SettingsManager.getSingleton();
                            // newValue is passed as given, so its type depends on the
                            // DialogPreference subclass that findStartTimePref returns.
                            SettingsManager.addSettingNatively(key, newValue, listenerTag);
                            String msg = "<Future> SM update & NOTIFICATION for key: " + key + " ; value: " + newValue;
                            rebuildPrefs();
                        }
                    };
                    handler.postDelayed(future, 20);
                    return true;
                }
            });
        }
        else {
            // A missing start date-time pref is logged at info level, like the spacing pref.
            CLogger.info(TAG, getFragmentName() + " Failed to find start datetime pref! (pref could be 'hidden')");
        }

    }
}
