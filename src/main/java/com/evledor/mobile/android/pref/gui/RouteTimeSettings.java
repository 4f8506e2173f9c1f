package com.evledor.mobile.android.pref.gui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWDateTimePickerPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.webfrag.RequestSource;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Provide a GUI for updating the settings appropriate for setting when and how 'routes' are processed in the app.
 */
public class RouteTimeSettings extends SettingsCommon
{
    public final static String TAG = RouteTimeSettings.class.getSimpleName();
    public final static String KEY_ROUTETIME = "routetime_prefs";
    
    private static boolean showDeptPrefs = false; // indicates whether or not to show the departure prefs on the
                                                  // 'screen'.
    
    // Prefix put on the pref change tag when the write was made with a DELAYED request source
    public static final String DELAYED = "~";
    
    /**
     * UNKNOWN stands for "state could not be read" and is distinct from UNCHECKED.
     */
    public enum StartNowState
    {
        UNKNOWN( 0 ),
        CHECKED( 1 ),
        UNCHECKED( 2 );
        
        private StartNowState(int code)
        {
            this.code = code;
        }
        
        public final int code;
    }
    
    @Override
    protected void buildStaticPrefs(PreferenceScreen prefScreen)
    {
        // NOP -- nothing to do
    }
    
    @Override
    protected void buildDynamicPrefs(PreferenceScreen prefScreen)
    {
        String logTag = getLogTag();
        String msg = logTag + ".buildDynamicPrefsForActivity ... trying to do stuff";
        
        if (prefScreen != null)
        {
            // remove the departure prefs unless the intent extras asked for them
            removeDeptPrefsUnlessShown(prefScreen);
            // The time zone prefs must be built first, because buildStartTimePrefs() reads the
            // selected zone back from the screen through currentRoutingTimeZone().
            buildTimeZonePrefs(prefScreen);
            buildStartTimePrefs(prefScreen);
        }
    }
    
    @Override
    protected boolean isValidPrefFragment(String fragmentName)
    {
        // Only RouteTimeFragment is accepted as a fragment for this screen.
        return RouteTimeFragment.class.getName().equals(fragmentName);
    }
    
    /*
     * The following methods are related to building the preferences dynamically.
     */
    
    private void buildStartTimePrefs(PreferenceScreen prefScreen)
    {
        // first locate a place for the *category
        PreferenceCategory startTimeCat = findStartTimeCategory(prefScreen);
        if (startTimeCat == null)
        {
            final String unableToBuild = "Unable to build the motoring start time dynamically";
            CLogger.error(TAG, "buildStartTimePrefs -- " + unableToBuild);
            return;
        }
        
        // Remove all of the existing preferences from the 'category'. We will re-add at the appropriate time.
        final String starting = "starting...";
        // Clearing the category makes rebuilding repeatable and keeps the picker from being left
        // behind once 'Start now' is checked.
        startTimeCat.removeAll();
        
        final Resources res = getResources();
        // The 'Start now' checkbox pref
        final String catKey = PrefKeys.startTimeCategoryKey();
        final String startNowPrefKey = PrefKeys.startTimeNowKey();
        final String startNowPrefTitle = res.getString(R.string.routetime_startnow_enabled__label);
        
        // build it dynamically and hook it up to the 'category'
        // - dependent on: startTimeCat, startNowPrefKey, startNowPrefTitle, catKey ...
        SettingsCommon.addCheckBoxPreference(this, startTimeCat, startNowPrefKey, startNowPrefTitle, true, catKey);
        
        // if the "start now" pref is unchecked, then add the date/time picker pref.
        StartNowState startNowState = getStartNowState(prefScreen);
        // UNKNOWN is treated like CHECKED, so the picker is shown only when the checkbox is found
        // and is unchecked.
        boolean disabled = StartNowState.UNCHECKED == startNowState;
        if (disabled)
        {
            // add the departure date/time picker pref
            final String deptDatePrefKey = PrefKeys.getRouteTimeStartTime();
            final String deptDatePrefTitle = res.getString(R.string.routetime_start_alternative__label);
            final String dialogTitle = res.getString(R.string.routetime_start_alternative_dialog__message);
            
            // - dependent on: startTimeCat, deptDatePrefKey, deptDatePrefTitle, catKey ...
            final PWDateTimePickerPreference deptDatePref = SettingsCommon.addVrsDateTimePref(this, startTimeCat,
                    deptDatePrefKey, deptDatePrefTitle, dialogTitle, catKey);
            // The picker's zone and saved time come from the current zone pref and the stored
            // start time. Both fall back (to UTC and to now) rather than fail.
            deptDatePref.setZone(currentRoutingTimeZone(prefScreen));
            deptDatePref.setSavedTime(currentUnixStyleTime(prefScreen));
        }
        
        final String complete = "complete";
    }
    
    /**
     * Build the preferences for determining the timezone of the routing start time.
     * 
     * @param prefScreen the 'screen' to add all of the time zone preferences
     */
    private void buildTimeZonePrefs(PreferenceScreen prefScreen)
    {
        // first locate a place for the *category
        final PreferenceCategory timeZoneCat = findTimeZoneCategory(prefScreen);
        if (timeZoneCat == null)
        {
            final String unableToBuild = "Unable to build start timezone prefs dynamically";
            CLogger.error(TAG, "buildTimeZonePrefs -- " + unableToBuild);
            return;
        }
        
        // Remove all of the existing preferences from the 'category'. We will re-add at the appropriate time.
        final String starting = "starting...";
        timeZoneCat.removeAll();
        
        final Resources res = getResources();
        final String timeZoneKey = PrefKeys.timeZoneKey();
        final String timeZonePref = res.getString(R.string.routetime_timezone__label);
        final String dialogTitle = res.getString(R.string.general_dialog_list__title);
        final String catKey = PrefKeys.startTimeCategoryKey();
        
        // set up the user-input 'list' pref
        ListPreference startTimePref = SettingsCommon.addListPreference(this, timeZoneCat, timeZoneKey, timeZonePref,
                dialogTitle, catKey);
        if (startTimePref == null)
        {
            final String failedToCreate = "failed to create start timezone list pref";
            return;
        }
        
        // set up the 'startTimePref' with entries and entryvalues ...
        ArrayList<String> timeZones = DateUtils2.getTimeZoneList();
        final ArrayList<String> justTZIds = new ArrayList<>();
        for (String tzIdAndName : timeZones)
        {
            // Each list entry is expected as "id#name". Entries that do not split into exactly two
            // parts are skipped, and the name part is not used.
            final String[] elements = tzIdAndName.split("#");
            if ((elements != null) && (2 == elements.length))
            {
                final String tzId = elements[0];
                final String tzName = elements[1];
                // Duplicate ids are dropped, keeping the first one and the list order. The
                // contains() check makes this quadratic in the list size.
                if (!justTZIds.contains(tzId))
                {
                    justTZIds.add(tzId);
                }
            }
        }
        
        final String[] tzIds = new String[justTZIds.size()];
        justTZIds.toArray(tzIds);
        startTimePref.setEntries(tzIds);
        // Entries and entry values are both the raw zone ids, so the stored pref value is the id
        // itself.
        startTimePref.setEntryValues(tzIds);
        
        // select the stored value (but leave open the possibility that the key doesn't exist)
        int defaultZoneIndex = -1;
        String defaultZoneTZId = null;
        String startTimeZoneTZId = null;
        try
        {
            startTimeZoneTZId = SettingsManager.getSettingAsString(timeZoneKey);
            // defaultZoneIndex is -1 when the stored id is not among tzIds.
            defaultZoneIndex = StringUtils.indexOfString(tzIds, startTimeZoneTZId);
        }
        catch (Exception e)
        {
            final String errPrefix = "buildTimeZonePrefs -- ";
            CLogger.error(TAG, errPrefix + "problem getting key: " + timeZoneKey);
            // in this case, set with the timezone of the device and the user can then change from there ...
            DateTimeZone currentTimeZone = DateTimeZone.getDefault();
            defaultZoneTZId = currentTimeZone.getID();
            // verify it is in the 'list'
            defaultZoneIndex = StringUtils.indexOfString(tzIds, defaultZoneTZId);
            if (-1 == defaultZoneIndex)
            {
                final String notInList = errPrefix + "default timezone not found in list of timezones!? Throwing away the default.";
                CLogger.error(TAG, notInList);
                defaultZoneTZId = null;
            }
        } // end catch
        
        // A null stored id selects the device zone if it was found in the list, and otherwise the
        // first entry.
        if (null == startTimeZoneTZId)
        {
            // no stored value ... so default it here
            if (null != defaultZoneTZId)
            {
                // use the default because it was found in the list
                final String usingDefault = "buildTimeZonePrefs -- using default timezone: " + defaultZoneTZId;
                CLogger.info(TAG, usingDefault);
                startTimePref.setValueIndex(defaultZoneIndex);
            }
            else
            {
                // here we selected the first timezone in the list as a default
                final String lastResort = "buildTimeZonePrefs -- picking first timezone in the list";
                CLogger.info(TAG, lastResort);
                startTimePref.setValueIndex(0);
            } // end else -- not in list
        }
        else
        {
            // the pref in some way is already set to a value so just use that
            if (-1 != defaultZoneIndex)
            {
                startTimePref.setValueIndex(defaultZoneIndex);
            }
        }
        
        final String curValue = startTimePref.getValue();
        
        final String complete = "complete";
    }
    
    private DateTimeZone currentRoutingTimeZone(PreferenceScreen prefScreen)
    {
        // default to the UTC/GMT timezone
        final String errPrefix = "currentRoutingTimeZone -- ";
        // UTC is returned whenever the screen, the pref or the id conversion is unavailable.
        // DateTimeZone.forID() throws for an unknown id, which the catch below turns into UTC.
        DateTimeZone dtTimeZone = DateTimeZone.UTC; 
        if (prefScreen == null)
        {
            CLogger.error(TAG, "PrefScreen was null. Defaulting to UTC as timezone.");
            return dtTimeZone;
        }
        
        ListPreference timeZonePref = findRoutingTimeZonePref(prefScreen);
        if (timeZonePref == null)
        {
            CLogger.error(TAG, "Failed to find routing timezone preference. Defaulting to UTC as timezone.");
            return dtTimeZone;
        }
        
        String id = null;
        try
        {
            id = timeZonePref.getValue();
            final String foundTZ = errPrefix + "found this TZ Id: " + id;
            
            dtTimeZone = DateTimeZone.forID(id);
        }
        catch (Exception e)
        {
            CLogger.warnWithThrowable(TAG, errPrefix + "unable to convert 'id' to DateTimeZone. Defaulting to UTC as timezone", e);
        }
        
        return dtTimeZone;
    } // end currentRoutingTimeZone(...)
    
    /**
     * Returns the stored start time, or the current time when the key is absent or cannot be read.
     */
    private long currentUnixStyleTime(PreferenceScreen prefScreen)
    {
        final String startTimeKey = PrefKeys.getRouteTimeStartTime();
        final String errPrefix = "currentUnixStyleTime -- ";
        long currentTime = DateUtils2.unixNowUtc();
        try
        {
            currentTime = SettingsManager.getSettingAsLongWithConversion(startTimeKey, currentTime);
        }
        catch (Exception e)
        {
            CLogger.warn(TAG, errPrefix + "problem reading key: " + startTimeKey);
        }
        return currentTime;
    } // end currentUnixStyleTime(...)
    
    /**
     * Find the category on the provided {@link PreferenceScreen} that is the  departure planning category.
     * 
     * @param prefScreen the screen to search for the category
     * @return the category found on the given screen or null if not found
     */
    private PreferenceCategory findDeptPlanningCategory(PreferenceScreen prefScreen)
    {
        final String key = PrefKeys.departurePlanningCategoryKey();
        // The cast requires the pref under this key to be a PreferenceCategory, otherwise it
        // throws ClassCastException. The screen must not be null.
        PreferenceCategory deptPlanningCat = (PreferenceCategory) prefScreen.findPreference(key);
        if (deptPlanningCat == null)
        {
            final String catMissing = "Category missing -- key: " + key + " ... EXITING!";
        }
        else
        {
            CharSequence title = deptPlanningCat.getTitle();
            final String catFound = "Found category -- title: " + title + " ; key: " + key;
        }
        
        return deptPlanningCat;
    } // end findDeptPlanningCategory(...)
    
    /**
     * The prefScreen must be non-null. The result is null when the key is absent, and the cast
     * throws if the pref under the key is not a PWListPreference.
     */
    public static PWListPreference findRouteListPreference(PreferenceScreen prefScreen)
    {
        final String routesListPrefKey = ClientSettingsManager.TRIPPLAN_SPACING_KEY;
        return (PWListPreference) prefScreen.findPreference(routesListPrefKey);
    }

    /**
     * Find the category on the provided {@link PreferenceScreen} that is the timezone-selection category.
     * 
     * @param prefScreen the screen to search for the category
     * @return the category found on the given screen or null if not found
     */
    private PreferenceCategory findTimeZoneCategory(PreferenceScreen prefScreen)
    {
        final String key = PrefKeys.timeZoneCategoryKey();
        PreferenceCategory timeZoneCat = (PreferenceCategory) prefScreen.findPreference(key);
        if (timeZoneCat == null)
        {
            final String catMissing = "Category missing -- key: " + key + " ... EXITING!";
        }
        else
        {
            CharSequence title = timeZoneCat.getTitle();
            final String catFound = "Found category -- title: " + title + " ; key: " + key;
        }
        
        return timeZoneCat;
    }
    
    public static PWDateTimePickerPreference findStartTimePref(PreferenceScreen prefScreen)
    {
        final String startTimePrefKey = PrefKeys.getRouteTimeStartTime();
        return (PWDateTimePickerPreference) prefScreen.findPreference(startTimePrefKey);
    }
    
    /**
     * Locate the place to add the preferences for determining how the motoring timestamp is going to be built.
     * 
     * @param prefScreen the 'screen' to object to search for a matching placeholder for the preference(s) that need to
     * be added.
     * @return the 'category' that can root the 'tree' of preferences that will be added in the building steps
     */
    private PreferenceCategory findStartTimeCategory(PreferenceScreen prefScreen)
    {
        final String key = PrefKeys.startTimeCategoryKey();
        PreferenceCategory cat = (PreferenceCategory) prefScreen.findPreference(key);
        if (cat == null)
        {
            final String catMissing = "Category missing -- key: " + key + " ... EXITING!";
        }
        else
        {
            CharSequence title = cat.getTitle();
            final String catFound = "Found category -- title: " + title + " ; key: " + key;
        }
        
        return cat;
    }
    
    /**
     * 'Find' the 'start now checkbox'.
     * 
     * @return the checkbox object located on the {@link PreferenceScreen} given.
     */
    public static PWCheckBoxPreference findStartNowPref(PreferenceScreen prefScreen)
    {
        // The prefScreen must be non-null. The cast requires the pref under the start-now key to
        // be a PWCheckBoxPreference.
        return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.startTimeNowKey());
    }
    
    /**
     * @return the current state of the motoring enabled checkbox
     */
    private StartNowState getStartNowState(PreferenceScreen prefScreen)
    {
        String errMsg = "getStartNowState -- ";
        if (null == prefScreen)
        {
            CLogger.error(TAG, errMsg + "pref screen is null");
            return StartNowState.UNKNOWN;
        }
        
        CheckBoxPreference motoringEnabled = findStartNowPref(prefScreen);
        if (motoringEnabled == null)
        {
            CLogger.error(TAG, errMsg + "Unable to find motoringEnabled");
            return StartNowState.UNKNOWN;
        }
        
        final boolean curState = motoringEnabled.isChecked();
        final String foundState = "getStartNowState -- found checkbox currently: " + curState;
        return curState ? StartNowState.CHECKED : StartNowState.UNCHECKED;
    }
    
    @Override
    protected boolean readIntentExtras()
    {
        // The flag is static and shared by all instances, so it is reset here. Otherwise a value
        // from an earlier intent would carry over.
        showDeptPrefs = false; // init to disabled
        Intent callingIntent = getIntent();
        if (callingIntent == null)
        {
            CLogger.error(TAG, TAG + ".getBundleParams -- intent is null!... EXITING!");
            return false;
        }
        
        // get the extras that were passed when the intent was created
        Bundle bundle = callingIntent.getExtras();
        if (bundle != null)
        {
            // Any non-zero int extra shows the departure prefs. A missing extra or zero keeps them
            // hidden.
            if (bundle.getInt("routetime.EXTRA_SHOWDEPTPREFS", 0) != 0)
                showDeptPrefs = true;
        }
        
        return true;
    } // end readIntentExtras()
    
    /**
     * Run the 'remove' method unless the flag indicates we are keeping them
     * @param prefScreen the screen to remove them from ...
     */
    private void removeDeptPrefsUnlessShown(PreferenceScreen prefScreen)
    {
        Resources res = getResources();
        
        if (!showDeptPrefs)
            removeDeptPlanningPrefs(prefScreen);
    }
    
    /**
     * Removes the whole departure planning category from the screen. If the category is absent,
     * this only logs.
     */
    private void removeDeptPlanningPrefs(PreferenceScreen preferenceScreen)
    {
        // first locate a place for the *category
        PreferenceCategory deptPlanningCat = findDeptPlanningCategory(preferenceScreen);
        if (deptPlanningCat == null)
        {
            final String unableToBuild = "Unable to find the departure planning prefs dynamically";
            CLogger.error(TAG, unableToBuild);
            return;
        }
        
        // Remove the whole 'category' from the screen.
        preferenceScreen.removePreference(deptPlanningCat);
    }
    
    @Override
    public void finish()
    {
        if (AppUtils.isDebuggable(this))
        {
            SettingsManager.dumpAllSettings(TAG + ".onCreate");
        }
        super.finish();
    }
    
    @Override
    protected String getPrefsTitle()
    {
        return getString(R.string.pref_routetime_title);
    }
    
    @Override
    protected void initPrefs()
    {
        // routeStartTimeMakeCurrent() runs before super.initPrefs(), so the start time and 'Start
        // now' flag are already up to date when that call runs.
        preInitPrefs();
        routeStartTimeMakeCurrent();
        super.initPrefs();
        setPrefMode(SettingsCommon.PrefMode.DYNAMIC);
        if (AppUtils.isDebuggable(this))
        {
            SettingsManager.dumpAllSettings(TAG + ".onCreate");
        }
    }
    
    @Override
    protected String getPrefsSubtitle()
    {
        return null;
    }
    
    @Override
    protected int getPrefsResourceId()
    {
        return R.xml.routetime_headers;
    }
    
    /**
     * Writes the current time to the route start time key and returns the same value. When src is
     * DELAYED, the change tag gets the "~" prefix, e.g.
     * "~RouteTimeSettings.setRouteStartTimeToNow".
     */
    public static long setRouteStartTimeToNow(RequestSource src)
    {
        String unixTimePrefKey = PrefKeys.getRouteTimeStartTime();
        
        long nowTime = DateUtils2.unixNowUtc();
        
        // dump some info
        String infoMsg = "setRouteStartTimeToNow -- start time set to: " + nowTime;
        CLogger.info(TAG, infoMsg);
        
        String prefChangeTag = TAG + ".setRouteStartTimeToNow";
        
        if (RequestSource.DELAYED == src)
        {
            // mark it as being 'delayed'
            prefChangeTag = DELAYED + prefChangeTag;
        }
        
        SettingsManager.addSetting(unixTimePrefKey, nowTime, prefChangeTag, src);
        
        return nowTime;
    }
    
    /**
     * Runs on every initPrefs(). Reads 'Start now' and treats it as false if the read throws. It
     * rewrites the start time when the flag is set or the stored time is stale.
     */
    private static void routeStartTimeMakeCurrent()
    {
        String motoringEnabledPref = PrefKeys.startTimeNowKey();
        
        final String methodTag = "routeStartTimeMakeCurrent";
        String prefChangeTag = TAG + "." + methodTag;
        
        boolean prefVal = false;
        
        // read the 'Start now' pref from the SettingsManager
        try
        {
            prefVal = SettingsManager.getSettingAsBooleanWithConversion(motoringEnabledPref);
        }
        catch (Exception e)
        {
            CLogger.warnWithThrowable(TAG, methodTag + " -- problem reading from key: " + motoringEnabledPref, e);
        }
        
        // Reset the start time to now if 'Start now' is selected or the stored time is more than 120 behind now
        
        DateTime curRoutingDT = isBundleRequired();
        // isBundleRequired() may itself write 'now' into the start time when the stored value is
        // negative, so after such a reset curRoutingTime is about curTime and the age check below
        // does not fire.
        long curRoutingTime = DateUtils2.toUnixSeconds(curRoutingDT);
        long curTime = DateUtils2.unixNowUtc();
        
        boolean fixRouteTime = prefVal;
        if (!fixRouteTime)
        {
            // The start time is reset only when it is more than 120 behind now, in the units of
            // DateUtils2.unixNowUtc(). For example, with now at 1000 a stored 879 is reset (880 >
            // 879), but a stored 880 is kept.
            if ((curTime - 120L) > curRoutingTime)
                fixRouteTime = true;
        }
        
        if (fixRouteTime)
        {
            String msg = prefVal ? "Start now selected" : "Existing start time too old";
            CLogger.info(TAG, methodTag + " -- setting Routing_StartTimeUnix to now because: " + msg);
            setRouteStartTimeToNow(RequestSource.DELAYED);
            
            // Whenever the time was reset because it was too old, 'Start now' is switched on, so
            // the stored flag and the freshly written time agree.
            if (!prefVal)
            {
                // the time was reset, so turn 'Start now' on
                CLogger.info(TAG, methodTag + " -- enabling 'Start now'");
                // This write passes no request source, but its tag still carries the DELAYED
                // prefix to match the time write above.
                SettingsManager.addSettingNatively(motoringEnabledPref, true, DELAYED + prefChangeTag);
            }
        } // end if ...
        
    } // end routeStartTimeMakeCurrent()
    
    /**
     * Returns the stored route start time as a DateTime. A missing key (-1) or a failed read (-2)
     * is first replaced by now and written back with a DELAYED source, so calling this can change
     * the settings.
     */
    private static DateTime isBundleRequired()
    {
        String startTimeKey = PrefKeys.getRouteTimeStartTime();
        long prefTime;
        try
        {
            prefTime = SettingsManager.getSettingAsLongWithConversion(startTimeKey, -1L);
        }
        catch (Exception e)
        {
            CLogger.warnWithThrowable(TAG, "problem reading from key: " + startTimeKey, e);
            prefTime = -2;
        }

        // a missing or unreadable time is forced to now
        DateTime startTimeDT = null;
        // Any negative value means there is no usable time. This also covers a stored negative
        // value, not just the -1 and -2 markers above.
        if (0 > prefTime)
        {
            // reset it to 'now'
            prefTime = setRouteStartTimeToNow(RequestSource.DELAYED);
        } // end if ...

        startTimeDT = DateUtils2.dateTimeFromUnix(prefTime);
        return startTimeDT;
    }
    
    public static PWListPreference findRoutingTimeZonePref(PreferenceScreen parentPrefScreen)
    {
        final String prefKey = PrefKeys.timeZoneKey();
        return (PWListPreference) parentPrefScreen.findPreference(prefKey);
    }
} // end class
