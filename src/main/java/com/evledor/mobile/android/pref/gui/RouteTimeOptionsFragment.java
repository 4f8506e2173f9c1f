/*
 * Builds and maintains a route start-time settings screen: a timezone list, a "start now"
 * checkbox, date and time pickers, two read-only debug summaries, and a departure planning
 * category that is removed when the host settings do not ask for it. A rebuild runs under a static
 * lock and follows the path addDynamicPreferences, buildBody, then the departure, timezone and
 * start-time updates in that order. Change listeners are attached only when that build succeeds.
 * Each listener writes the new value through SettingsManager and posts a rebuild on the fragment's
 * Handler. On stop, a start time that is not in the future is reset to now, and the date, time and
 * timezone are written back.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXDatePreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.pref.widget.PWXTimePreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.StringUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.base.BaseDateTime;

/**
 * Overrides these base-class hooks: onRebuildPreferences, setListenersAdded,
 * removePreferenceListeners, getClassname and getPrefXmlFile. Every preference is found by key in
 * the loaded preference tree rather than created here, so a key missing from that tree makes its
 * getter return null.
 */
public class RouteTimeOptionsFragment
        extends PWPreferenceFragmentBase
{
    /* CLASS GLOBALS */
    public static final String TAG = "RouteTimeOptionsFrag";

    public static final String DELAYED = "~";

    /**
     * Static, so onRebuildPreferences runs for only one instance of this fragment at a
     * time.
     */
    private static final Object lock = new Object();

    /**
     * Set to true by updateTimezone while it writes the date and time pickers, so
     * updateDateAndTime returns early instead of refreshing them mid-write. It is volatile so that
     * a write on one thread is seen by readers on other threads.
     */
    private volatile boolean updatingFields;

    /**
     * Returns null once removeDeparturePlanningPrefs has taken the category off the screen,
     * because the lookup walks the current tree.
     */
    private PreferenceCategory getDeparturePlanningCategory()
    {
        String categoryKey = PrefKeys.departurePlanningCategoryKey();

        return getPreferenceCategory(categoryKey);
    }

    /**
     * Returns null in two cases, each with a log entry: a null key, or no preference with that
     * key. The cast throws ClassCastException if the key names a preference that is not a
     * category, and the callers do not catch it themselves.
     */
    private PreferenceCategory getPreferenceCategory(String categoryKey)
    {

        if (null == categoryKey)
        {
            CLogger.error(TAG, "getPref_RouteTime_Category -- categoryKey is null!");
            return null;
        }

        // find the category in the preference tree using its 'key' property
        PreferenceCategory category = (PreferenceCategory) findPreference(categoryKey);

        if (null == category)
        {
            CLogger.debugTagged(TAG, "Didn't find the expected Category: " +
                              categoryKey +
                              " ... exiting!");
        }
        else
        {
            CLogger.debugTagged(TAG, "Found category -- title: " +
                              category.getTitle() +
                              " ; key: " +
                              categoryKey);
        }

        return category;
    }

    /**
     * The cast assumes the date key maps to a PWXDatePreference; a different widget type under
     * this key throws ClassCastException.
     */
    private PWXDatePreference getDatePref()
    {
        String prefKey = PrefKeys.dateKey();
        return (PWXDatePreference) findPreference(prefKey);
    }

    private PWXEditTextPreference getStartDateDebugPref()
    {
        String prefKey = PrefKeys.startDateDebugKey();
        return findEditTextPreference(prefKey);
    }

    private PreferenceCategory getStartTimeCategory()
    {
        String categoryKey = PrefKeys.startTimeCategoryKey();

        return getPreferenceCategory(categoryKey);
    }

    private PreferenceCategory getTimeZoneCategory()
    {
        String categoryKey = PrefKeys.timeZoneCategoryKey();

        return getPreferenceCategory(categoryKey);
    }

    private PWXEditTextPreference getStartTimeDebugPref()
    {
        String prefKey = PrefKeys.startTimeDebugKey();
        return findEditTextPreference(prefKey);
    }

    private PWXListPreference getTimeZonePref()
    {
        String prefKey = PrefKeys.timeZoneKey();
        return findListPreference(prefKey);
    }

    private PWXCheckBoxPreference getStartTimeNowPref()
    {
        String prefKey = PrefKeys.startTimeNowKey();
        return findCheckBoxPreference(prefKey);
    }

    /**
     * The key from getRouteTimeStartTime is also the settings key that setTimeIsNowForBadTimes and
     * updateStartTimePreferences read as seconds, and that writeDateTimePrefs writes as seconds.
     */
    private PWXTimePreference getTimePref()
    {
        String prefKey = PrefKeys.getRouteTimeStartTime();
        return (PWXTimePreference) findPreference(prefKey);
    }

    /**
     * Any failure while casting the host activity is caught and logged, so callers get null
     * instead of an exception. A host that is not a RouteTimeOptionsSettings therefore reads as
     * "no settings". needsDeparturePlanningUpdate treats that as a reason to remove the departure
     * category, and setListenersAdded treats it as a reason to add no listeners.
     */
    private RouteTimeOptionsSettings getSettings()
    {
        RouteTimeOptionsSettings settings = null;

        try
        {
            settings = (RouteTimeOptionsSettings) getSettingsActivity();
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "getPreferencesSettings -- " +
                                     "problem: ", ex);
        }

        return settings;
    }

    /**
     * Writes the picker's own valid date back into it so that its shown value is re-applied. A
     * null valid date leaves the picker untouched. Exceptions are logged and swallowed, so
     * updateDateAndTime carries on to the time picker either way.
     */
    private void refreshDatePref(PWXDatePreference datePref)
    {
        String validDate = null;

        try
        {

            validDate = datePref.getValidDate();

            if (validDate == null)
            {
                // nothing to do here
            }
            else
            {
                datePref.setDate(validDate);
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "refreshDatePref -- " +
                                     "problem: ", ex);
        }
    }

    /**
     * Clears any error text first, then re-applies the raw offset (milliseconds) through setOffset
     * so the picker redraws with its current value.
     */
    private void refreshTimePref(final PWXTimePreference timePref)
    {
        long milliseconds = timePref.getRawOffset();
        timePref.setErrorText(null);
        timePref.setOffset(milliseconds);
    }

    /**
     * Removes the whole category, with every preference under it, from the screen root. On a later
     * rebuild the category is already gone, so the lookup returns null and this method logs an
     * error and returns without throwing.
     */
    private void removeDeparturePlanningPrefs()
    {
        CLogger.debugTagged(TAG, "RouteTimeOptionsFrag.removeDeparturePlanningPrefs -- " +
                      "starting...");

        PreferenceCategory deptPlanningCategory = getDeparturePlanningCategory();

        if (null == deptPlanningCategory)
        {
            CLogger.error(TAG, "RouteTimeOptionsFrag.removeDeparturePlanningPrefs -- Unable to find the " +
                          "departure planning prefs dynamically");

            return;
        }
        else
        {
            getPreferenceScreen().removePreference(deptPlanningCategory);
        }
        CLogger.debugTagged(TAG, "RouteTimeOptionsFrag.removeDeparturePlanningPrefs -- " +
                      "complete");

        return;
    }

    /**
     * Stores the current time as whole seconds under Routing_StartTimeUnix. For example, 90,500 ms
     * becomes 90 s, because integer division drops the remainder. The time picker is then asked to
     * restore its value. When turnOnStartNow is false, the StartNow setting is left as it is.
     */
    private void resetToNow(boolean turnOnStartNow)
    {
        // This write happens even if the time picker lookup below fails, so the stored start time
        // is reset regardless.
        SettingsManager.addSettingNatively("Routing_StartTimeUnix", DateUtils2.now().getMillis() / 1000L, "resetToNow -- ");

        PWXTimePreference timePref = getTimePref();
        if (timePref == null)
        {
            CLogger.log(TAG, Log.ERROR, "resetToNow -- " +
                                     "failed to get 'time' pref. EXITING");
            return;
        }
        timePref.restoreValue();
        if (turnOnStartNow)
        {
            // this is needed so the option shows up as selected
            SettingsManager.addSettingNatively("Routing_StartNow", Boolean.TRUE, "resetToNow -- ");
        }
    }

    /**
     * Resets the start time to now when it is stale. The stored seconds are read with a default of
     * -1, so an absent value counts as in the past for any clock after the epoch. Example: now is
     * 1000 s and stored is 999 s, so the time resets. If stored is 1000 s, it is not in the past,
     * but it still resets if the picker's isTimeInFuture returns false.
     */
    private void setTimeIsNowForBadTimes(boolean turnOnStartNow)
    {
        PWXTimePreference timePref = getTimePref();
        if (timePref == null)
        {
            CLogger.log(TAG, Log.ERROR, "setTimeIsNowForBadTimes -- " +
                                     "failed to get 'time' pref. EXITING");
            return;
        }

        long nowSecs = DateUtils2.now().getMillis() / 1000L;
        long timeSecs = SettingsManager.getSettingAsLongWithConversion(timePref.getKey(), -1L);

        // Strictly less than, so a start time equal to the current second is not past by this test
        // alone; the picker check below can still trigger the reset.
        boolean isTimeSetInPast = timeSecs < nowSecs;

        if (isTimeSetInPast
                || (false == timePref.isTimeInFuture()))
        {
            // reset the time to now
            resetToNow(turnOnStartNow);
        }
    }

    /**
     * Returns true even when the category was already gone, because removeDeparturePlanningPrefs
     * only logs in that case. False comes only from an exception, and buildBody then stops before
     * the timezone and start-time steps.
     */
    private boolean updateDeparturePlanningPrefs()
    {
        boolean success = false;

        try
        {

            // True means the category should be hidden, so removal happens when the settings do
            // not request departure preferences or cannot be read.
            if (needsDeparturePlanningUpdate())
            {
                removeDeparturePlanningPrefs();
            }

            success = true;
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateDeparturePlanningPrefs -- " +
                                     "problem: ", ex);
        }

        CLogger.debugTagged(TAG, "RouteTimeOptionsFrag.updateDeparturePlanningPrefs -- " +
                      "complete");

        return success;
    }

    /**
     * Syncs the start-time controls with the stored settings. The checkbox takes the StartNow
     * value, the date and time pickers are enabled only while it is unchecked, and the two debug
     * summaries are filled in. It returns false, with the finally block logging failure, when the
     * category, checkbox, date picker or time picker is missing. The two debug preferences are
     * optional and never cause a false result.
     */
    private boolean updateStartTimePreferences()
    {
        boolean success = false;

        Resources resources = getResources();
        getSettingsActivity();

        PreferenceCategory startTimeCategory = getStartTimeCategory();

        if (null == startTimeCategory)
        {
            // Unable to build start time prefs dynamically
            CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                     "Unable to find the starttime category!");

            return false;
        }

        String prefTitle = null;

        ClientSettingsManager.getInstance();

        try
        {
            String categoryKey = startTimeCategory.getKey();

            resources.getString(R.string.general_dialog_list__title);

            PWXCheckBoxPreference checkPref = getStartTimeNowPref();

            if (null == checkPref)
            {
                // Unable to build start time prefs dynamically
                CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                         "failed to find pref: " +
                                         prefTitle);
                return false;
            }
            else
            {
                String prefKey = checkPref.getKey();

                boolean checked = false;
                // If the StartNow value cannot be read, checked stays false, so the box shows
                // unchecked and the date and time pickers become editable.
                try
                {
                    checked = SettingsManager.getSettingAsBoolean(prefKey);
                }
                catch (Exception ex)
                {
                    CLogger.warn(TAG, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                  "problem reading key: " +
                                  prefKey);
                }
                checkPref.setChecked(checked);

                boolean isEnabled = (!checked);

                // The selected date can only be changed if isEnabled is true
                // i.e. "Start Now"  is not checked/selected
                PWXDatePreference datePref = getDatePref();

                if (null == datePref)
                {
                    return false;
                }
                else
                {
                    // UI update only
                    datePref.setEnabled(isEnabled);
                    // Setting the summary to its own value makes the widget re-display it after
                    // the enabled state changed.
                    datePref.setSummary(datePref.getSummary());
                }

                PWXTimePreference timePref = getTimePref();

                if (null == timePref)
                {
                    return false;
                }
                else
                {
                    // The selected time can only be changed if isEnabled is true
                    // i.e. "Start Now"  is not checked/selected

                    // UI update only
                    timePref.setEnabled(isEnabled);
                    timePref.setSummary(timePref.getSummary());
                }

                // The key name says milliseconds, but the value is read as seconds; it is used
                // only for the "route-secs" line of the debug text.
                String miliSecsKey = timePref.getKey();
                long startTimeInSecs = 0;
                try
                {
                    // A default of -100 lets the debug text tell an absent value apart from the -1
                    // default used in setTimeIsNowForBadTimes.
                    startTimeInSecs = SettingsManager.getSettingAsLongWithConversion(miliSecsKey, -100L);
                }
                catch (Exception ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                             "problem reading key: " +
                                             miliSecsKey, ex);
                }

                {
                    String debugPrefKey = PrefKeys.startDateDebugKey();
                    String debugPrefTitle = resources.getString(R.string.routetime_startdate_debug__label);

                    PWXEditTextPreference debugEditPref = getStartDateDebugPref();

                    if (null == debugEditPref)
                    {
                        CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                                 "pref not found (but optional): " +
                                                 debugPrefKey);
                    }

                    // The date debug summary has two lines: the default timezone id, and the raw
                    // stored date. It shows "-null-" when the date setting is absent, and "null"
                    // when reading it threw.
                    String defaultTz = null;
                    String startDateInfo;
                    try
                    {
                        defaultTz = "defaultTz: " + SettingsManager.getDefaultTimeZoneId();

                        String rawDate;
                        try
                        {
                            rawDate = SettingsManager.getSettingAsStringWithConversion("Routing_StartTimeDate", "-null-");
                        }
                        catch (Exception ex)
                        {
                            CLogger.warn(TAG, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                          "problem reading key: " +
                                          "Routing_StartTimeDate");
                            rawDate = null;
                        }

                        startDateInfo = defaultTz +
                                        "\n" +
                                        "rawDate: " +
                                        rawDate;
                    }
                    catch (Exception ex)
                    {
                        CLogger.logWithPriority(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                                 "problem reading key, or computing info: " +
                                                 debugPrefKey, ex);

                        // Falls back to the timezone line alone. This is null if
                        // getDefaultTimeZoneId itself threw, which leaves an empty-looking
                        // summary.
                        startDateInfo = defaultTz;
                    }

                    // The debug preferences only display information; disabling them keeps the
                    // user from editing the text.
                    if (null != debugEditPref)
                    {
                        debugEditPref.setSummary(startDateInfo);
                        // leave the checkbox disabled
                        debugEditPref.setEnabled(false);
                    }
                }

                {
                    String debugPrefKey = PrefKeys.startTimeDebugKey();
                    String debugPrefTitle = resources.getString(R.string.routetime_starttime_debug__label);

                    PWXEditTextPreference debugEditPref = getStartTimeDebugPref();

                    if (null == debugEditPref)
                    {
                        CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                                 "pref not found (but optional): " +
                                                 debugPrefKey);
                    }

                    // The time debug summary shows four lines: the picker's display timezone id,
                    // the current DateTime, now in seconds, and the stored route start seconds.
                    // Comparing the last two shows whether the route time is in the past.
                    String displayTz = null;
                    String startTimeInfo;
                    try
                    {

                        displayTz = PWXTimePreference.getDisplayTimeZone().getID();

                        BaseDateTime now = DateUtils2.now();

                        long nowInSecs = now.getMillis() / 1000L;

                        startTimeInfo = "displayTz: " + displayTz +
                                        "\n" +
                                        "now: " +
                                        now +
                                        "\n" +
                                        "now-secs:\t" +
                                        nowInSecs +
                                        "\n" +
                                        "route-secs:\t" +
                                        startTimeInSecs;
                    }
                    catch (Exception ex)
                    {
                        CLogger.logWithPriority(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                                 "problem reading key, or computing info: " +
                                                 debugPrefKey, ex);

                        // As with the date block, only the timezone id survives an exception, and
                        // it may be null.
                        startTimeInfo = displayTz;
                    }

                    if (null != debugEditPref)
                    {
                        debugEditPref.setSummary(startTimeInfo);
                        // leave the checkbox disabled
                        debugEditPref.setEnabled(false);
                    }
                }
            }

            success = true;

        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                     "problem: ", ex);
        }
        finally
        {
            // The early returns inside the try also pass through here with success still false, so
            // each missing-preference case is logged as "failed!".
            if (true == success)
            {
                CLogger.debugTagged(TAG, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                              "complete");
            }
            else
            {
                CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateStartTimePreferences -- " +
                                         "failed!");
            }
        }

        return success;
    }

    /**
     * Fills the timezone list and selects a value. Entries from DateUtils2.getTimeZoneList have
     * the form "id#label". Entries that do not split into exactly two parts are skipped, as are
     * ids that Joda cannot resolve and ids already seen. The remaining ids are used as both the
     * shown entries and the stored values. The method returns false only when the category or the
     * list preference is missing.
     */
    private boolean updateTimeZonePrefs()
    {
        PreferenceCategory startTimeCategory = getTimeZoneCategory();

        if (null == startTimeCategory)
        {
            // Unable to build start time prefs dynamically
            CLogger.error(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                          "Unable to build start timezone prefs dynamically");
            return false;
        }
        CLogger.debugTagged(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                      "starting...");

        Resources resources = getResources();
        getSettingsActivity();

        String tag = null;

        String prefTitle = null;

        String categoryKey = startTimeCategory.getKey();

        String prefKey = PrefKeys.timeZoneKey();
        prefTitle = resources.getString(R.string.routetime_timezone__label);
        tag = resources.getString(R.string.general_dialog_list__title);

        ListPreference listPref = getTimeZonePref();

        if (null == listPref)
        {
            // Unable to build start time prefs dynamically
            CLogger.debugTagged(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                          "failed to find start timezone list pref");

            return false;
        }
        else
        {

            // Set up the IDs (i.e. values), and the Labels (i.e. entries)

            ArrayList<String> idsAndLabels = DateUtils2.getTimeZoneList();

            String delim = "#";
            String id = null;
            String label = null;

            // Don't add them twice!
            ArrayList<String> uniqueIds = new ArrayList<>();

            for (String idAndLabel : idsAndLabels)
            {
                // String.split takes a regex and drops trailing empty parts. "Europe/Paris#Paris"
                // gives two parts and is kept. "A#B#C" gives three parts and "UTC#" gives one
                // part, so both are skipped by the length check.
                String[] idWithLabel = idAndLabel.split(delim);
                if (null == idWithLabel)
                {
                    // Never should get here!
                    continue;
                }
                if (2 != idWithLabel.length)
                {
                    // Never should get here!
                    continue;
                }

                id = idWithLabel[0];
                label = idWithLabel[1];

                DateTimeZone dtzone = null;

                try
                {
                    // forID throws IllegalArgumentException for an unknown id. The catch logs it
                    // and leaves dtzone null, so that id is left out of the list.
                    dtzone = DateTimeZone.forID(id);
                }
                catch (IllegalArgumentException ex)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                                             "problem getting timezone for id: " +
                                             id, ex);

                }

                if (null != dtzone)
                {
                    // The first occurrence wins, so the list keeps the order of getTimeZoneList() with
                    // repeats removed.
                    if (true == uniqueIds.contains(id))
                    {
                        // Got a duplicate
                        continue;
                    }
                    uniqueIds.add(id);
                }
            }

            // idIndex stays -1 whenever neither the stored id nor the fallback default is found in
            // ids.
            int idIndex = -1;

            String[] ids = new String[uniqueIds.size()];
            uniqueIds.toArray(ids);

            // Entries and values are the same array, so the shown text and the stored value are
            // both the bare id.
            listPref.setEntries(ids);
            listPref.setEntryValues(ids);

            String storedId = null;
            String defaultId = null;

            // Selection rules. A stored id found in the list is selected by its index; for
            // example, ids {"UTC","Europe/Paris"} with stored "Europe/Paris" gives index 1. A
            // stored id not in the list leaves the selection unchanged. A null stored value picks
            // index 0. If the read throws, the JVM default zone is used when it is in the list,
            // otherwise index 0.
            try
            {
                storedId = SettingsManager.getSettingAsString(prefKey);
                idIndex = StringUtils.indexOfString(ids, storedId);
            }
            catch (Exception ex)
            {
                CLogger.error(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                              "problem getting key: " +
                              prefKey);

                // defaultId is set only on this exception path, so the "using default timezone"
                // branch below is reachable only after a failed read.
                defaultId = DateTimeZone.getDefault().getID();
                int defaultIndex = StringUtils.indexOfString(ids, defaultId);
                if (-1 == defaultIndex)
                {
                    // Throw away what you got!
                    CLogger.error(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                                  "default timezone not found in list of timezones!? Throwing away the default.");

                    defaultId = null;
                }
                else
                {
                    idIndex = defaultIndex;
                }
            }

            // A null storedId means either the read returned null, where defaultId is also null
            // and index 0 is used, or the read threw, where defaultId tells which fallback
            // applies.
            if (null == storedId)
            {
                if (null != defaultId)
                {
                    CLogger.info(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                                  "using default timezone: " +
                                  defaultId);
                    listPref.setValueIndex(idIndex);

                }
                else
                {
                    CLogger.info(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                                  "picking first timezone in the list");
                    listPref.setValueIndex(0);
                }
            }
            else if (-1 != idIndex)
            {
                listPref.setValueIndex(idIndex);
            }
            listPref.getValue();
        }

        CLogger.debugTagged(TAG, "RouteTimeOptionsFrag.updateTimeZonePrefs -- " +
                      "complete");

        return true;
    }

    /**
     * Applies the same stale-time reset as onStop and turns StartNow on whenever a reset happens.
     */
    protected void onEnsureTimeCurrent()
    {
        boolean turnOnStartNow = true;

        setTimeIsNowForBadTimes(turnOnStartNow);
    }

    /**
     * Removes the preference listeners.
     */
    @Override
    protected void removePreferenceListeners()
    {
        try
        {
            PWXListPreference timeZonePref = getTimeZonePref();
            resetPreference(timeZonePref);
            PWXCheckBoxPreference startNowPref = getStartTimeNowPref();
            resetPreference(startNowPref);
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "RouteTimeOptionsFrag.removePreferenceListeners -- " +
                                     "problem removing listeners: ", ex);
        }
        finally
        {
            clearListenersAdded();
            super.removePreferenceListeners();
        }
    }

    /**
     * Writes the pickers back to settings: the date string, the time as whole seconds, and then
     * the timezone. For example, 45,296,000 ms is stored as 45,296. Nothing is written if either
     * picker is missing or the date is invalid. A missing timezone preference or a null timezone
     * value only skips the last write, after date and time are already stored.
     */
    public void writeDateTimePrefs()
    {
        PWXDatePreference datePref = getDatePref();
        if (null == datePref)
        {
            CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag" +
                                     "writeDateTimePrefs -- " +
                                     "failed to get 'date' pref. EXITING");
            return;
        }

        PWXTimePreference timePref = getTimePref();
        if (null == timePref)
        {
            CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag" +
                                     "writeDateTimePrefs -- " +
                                     "failed to get 'time' pref. EXITING");
            return;
        }

        String date = datePref.getValidDate();
        if (date == null)
        {
            CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag" +
                                     "writeDateTimePrefs -- " +
                                     "date value not valid. EXITING");
            return;
        }

        long timeMsec = timePref.getTimeMsec();

        String dateKey = PrefKeys.dateKey();
        String timeKey = PrefKeys.getRouteTimeStartTime();

        SettingsManager.addSettingNatively(dateKey, date, "writeDateTimePrefs -- ");
        SettingsManager.addSettingNatively(timeKey, timeMsec / 1000L, "writeDateTimePrefs -- ");

        PWXListPreference tzPref = getTimeZonePref();
        if (tzPref == null)
            return;

        String timezoneid = tzPref.getValue();
        if (timezoneid == null)
            return;

        SettingsManager.addSettingNatively(tzPref.getKey(), timezoneid, "writeDateTimePrefs -- ");
    }

    /**
     * The result means "remove the departure category". Without readable settings it defaults to
     * true, so the category is hidden unless the host activity explicitly asks to show it.
     */
    protected boolean needsDeparturePlanningUpdate()
    {
        boolean isUpdateNeeded = true;

        RouteTimeOptionsSettings settings = getSettings();
        if (null == settings)
        {
            return isUpdateNeeded;
        }
        boolean showDeptPrefs = settings.isShowDeptPrefs();

        isUpdateNeeded = (!showDeptPrefs);

        return isUpdateNeeded;
    }

    @Override
    public void onStop()
    {
        // this call is edge-case for when the value of the preference
        // is not changed, but the values of date and time are in the past.
        // If they are set in the future (to something other than now), we
        // leave them be

        boolean turnOnStartNow = true;

        // Runs before writeDateTimePrefs. If a stale time is reset here, the time picker has
        // already restored its value before that value is written back.
        setTimeIsNowForBadTimes(turnOnStartNow);

        writeDateTimePrefs();

        super.onStop();
    }

    /**
     * Re-applies the current date and time values to the pickers, then re-syncs enabled states and
     * debug text through updateStartTimePreferences. The early return on updatingFields keeps this
     * from running while updateTimezone is writing the same pickers.
     */
    public void updateDateAndTime()
    {
        // Do not change the value of the preferences if not intended!
        if (true == updatingFields)
        {
            return;
        }

        PWXDatePreference datePref = getDatePref();
        if (null == datePref)
        {
            CLogger.log(TAG, Log.ERROR, "updateDateAndTime -- " +
                                     "failed to get 'date' pref. EXITING");
            return;
        }

        PWXTimePreference timePref = getTimePref();
        if (null == timePref)
        {
            CLogger.log(TAG, Log.ERROR, "updateDateAndTime -- " +
                                     "failed to get 'time' pref. EXITING");
            return;
        }

        refreshDatePref(datePref);
        refreshTimePref(timePref);

        updateStartTimePreferences();
    }

    /**
     * The base implementation runs first. Listeners are attached only when the host is a
     * RouteTimeOptionsSettings and a Handler exists; otherwise the method returns after logging.
     * Each listener stores the new value directly, then posts a rebuild instead of rebuilding
     * inside the change callback.
     */
    @Override
    protected void setListenersAdded()
    {
        super.setListenersAdded();

        {
            RouteTimeOptionsSettings settings = getSettings();
            if (null == settings)
            {
                CLogger.log(TAG, Log.ERROR, "RouteTimeOptionsFrag.addPreferenceListeners -- " +
                                         "activity was null! EXITING");
                return;
            }
        }
        final Handler handler = getHandler();

        if (null == handler)
        {
            CLogger.debugTagged(TAG, getClassname() + "RouteTimeOptionsFrag.addPreferenceListeners -- " +
                          "handler was null!");
            return;
        }

        ClientSettingsManager.getInstance();

        // Add change listeners that store the new value and refresh the UI

        {
            Preference timezonePref = getTimeZonePref();
            if (null != timezonePref)
            {
                final String timezoneKey = timezonePref.getKey();

                CLogger.debugTagged(TAG, getClassname() +
                              "RouteTimeOptionsFrag.addPreferenceListeners -- " +
                              "adding listener for: " +
                              timezoneKey);

                // Stores the chosen timezone id under the preference's key. It posts a rebuild
                // with no delay, which still runs only after this callback returns. Returning true
                // lets the list preference accept the new value.
                Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        // The cast assumes this listener is attached only to the timezone
                        // preference fetched above.
                        PWXListPreference listPref = (PWXListPreference) preference;

                        CLogger.log(TAG, Log.DEBUG, "RouteTimeOptionsFrag.addPreferenceListeners -- " +
                                                 " {onPreferenceChange} " +
                                                 listPref.getKeyTag() +
                                                 "changed to: " +
                                                 newValue);

                        SettingsManager.addSettingNatively(timezoneKey, newValue, "RouteTimeOptionsFrag.addPreferenceListeners -- ");

                        // Don't copy anything -- just update the UI
                        int delayMsec = 0;
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                RouteTimeOptionsFragment.this.rebuildPrefsForFragment();
                            }
                        }, delayMsec);
                        // return true to update the state
                        return true;
                    }
                };

                timezonePref.setOnPreferenceChangeListener(listener);
            }
            else
            {
                CLogger.error(TAG, getClassname() + " Failed to find start-time checkbox pref!");
            }
        }

        {
            final Preference startNowPref = getStartTimeNowPref();
            if (null != startNowPref)
            {
                final String startNowKey = startNowPref.getKey();

                CLogger.debugTagged(TAG, getClassname() +
                              "RouteTimeOptionsFrag.addPreferenceListeners -- " +
                              "adding listener for: " +
                              startNowKey);

                // A checked box resets the start time to now and sets StartNow. An unchecked box
                // still resets a stale time, but with turnOnStartNow false, so StartNow is not
                // switched back on. The rebuild is posted 100 ms later rather than at once.
                Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        PWXCheckBoxPreference checkPref = (PWXCheckBoxPreference) preference;

                        // Any non-Boolean newValue, including null, counts as unchecked.
                        boolean newValueAsBoolean = (newValue instanceof Boolean) ? (Boolean) newValue : false;

                        CLogger.log(TAG, Log.DEBUG, "RouteTimeOptionsFrag.addPreferenceListeners -- " +
                                                 " {onPreferenceChange} " +
                                                 checkPref.getKeyDescription() + "" +
                                                 "changed to: " +
                                                 newValueAsBoolean);

                        // This write precedes the reset below. On the checked path resetToNow
                        // writes StartNow as true again, so both writes agree.
                        SettingsManager.addSettingNatively(startNowKey, newValueAsBoolean, " {onPreferenceChange} ");

                        if (true == newValueAsBoolean)
                        {
                            // Resetting to NOW

                            boolean turnOnStartNow = true;
                            resetToNow(turnOnStartNow);

                        }
                        else
                        {
                            // unchecked -- i.e. user deselected it?

                            setTimeIsNowForBadTimes(newValueAsBoolean);
                        }
                        // Don't copy anything -- just update the UI
                        int delayMsec = 100;

                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                RouteTimeOptionsFragment.this.rebuildPrefsForFragment();
                            }
                        }, delayMsec);
                        // return true to update the state
                        return true;
                    }
                };
                startNowPref.setOnPreferenceChangeListener(listener);
            }
            else
            {
                CLogger.error(TAG, getClassname() + " Failed to find starttime-now checkbox!");
            }
        }
    }

    /**
     * Updates the date & time values for the current timezone.
     */
    public void updateTimezone()
    {

        // intended to be called when the timezone is updated

        PWXDatePreference datePref = getDatePref();
        if (null == datePref)
        {
            CLogger.log(TAG, Log.ERROR, "updateTimezone -- " +
                                     "failed to get 'date' pref. EXITING");
            return;
        }

        PWXTimePreference timePref = getTimePref();
        if (null == timePref)
        {
            CLogger.log(TAG, Log.ERROR, "updateTimezone -- " +
                                     "failed to get 'time' pref. EXITING");
            return;
        }

        long startTimeSecs;
        try
        {
            startTimeSecs = SettingsManager.getSettingAsLongWithConversion("Routing_StartTimeUnix");

        }
        catch (Exception ex)
        {
            CLogger.log(TAG, Log.ERROR, "updateTimezone -- " +
                                     "failed to get 'time'. EXITING");
            return;
        }

        // update the UI
        DateTimeZone dtz = DateUtils2.getDefaultTimeZone();

        // The stored value is in seconds, so it is scaled to milliseconds before the DateTime is
        // built.
        DateTime timeWithDtz = new DateTime((startTimeSecs * 1000L), dtz);

        int year = timeWithDtz.getYear();
        int month = timeWithDtz.getMonthOfYear();
        int day = timeWithDtz.getDayOfMonth();
        // Building the LocalDate from year, month and day keeps the date in the default zone;
        // toString gives the ISO form that setDate receives.
        String date = new LocalDate(year, month, day).toString();

        BaseDateTime midnight = timeWithDtz.withTime(0, 0, 0, 0);
        long display = timeWithDtz.getMillis() - midnight.getMillis();

        // The flag is raised only around the two setters, so updateDateAndTime skips work that
        // these writes could trigger; updateStartTimePreferences then runs with the flag cleared.
        updatingFields = true;
        datePref.setDate(date);
        timePref.setOffset(display);
        updatingFields = false;

        updateStartTimePreferences();
    }

    /**
     * The lock is static, so rebuilds of all instances of this fragment run one at a time.
     * Listeners are attached only after a successful build, so a failed build leaves the screen
     * without change handlers.
     */
    @Override
    protected void onRebuildPreferences()
    {
        synchronized (lock)
        {
            boolean success = false;

            success = addDynamicPreferences();

            if (true == success)
            {
                setListenersAdded();
            }
            else
            {
                CLogger.log(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- " +
                                         "problem adding prefs (no listeners added either)");
            }
        }
    }

    /**
     * Order matters. The departure category is removed first. The timezone list is filled before
     * the start-time controls are synced. The first step that returns false ends the build with
     * that result. Any exception is logged and turns into false.
     */
    private boolean buildBody()
    {
        CLogger.debugTagged(TAG, "buildBody -- " +
                      "starting...");

        boolean success = false;

        try
        {
            // Remove the departure planning preferences if needed
            success = updateDeparturePlanningPrefs();
            if (false == success)
            {
                return success;
            }
            // update the timezone prefs
            success = updateTimeZonePrefs();
            if (false == success)
            {
                return success;
            }
            // update the start time prefs
            success = updateStartTimePreferences();
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "buildBody -- " +
                                     "problem: ", ex);
            success = false;
        }

        CLogger.debugTagged(TAG, "buildBody -- " +
                      "done");
        return success;
    }

    /**
     * The timezone category must be present before anything is built. Its absence, or an exception
     * from buildBody, returns false, and onRebuildPreferences then adds no listeners.
     */
    private boolean addDynamicPreferences()
    {

        if (getTimeZoneCategory() == null)
        {
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " +
                                     "Unable to find the first pref category!");
            return false;
        }

        boolean success = false;

        try
        {
            // add the category and its prefs below it
            success = buildBody();
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "addDynamicPreferences -- " +
                                     "problem: ", ex);
            return false;
        }
        if (false == success)
        {
            CLogger.log(TAG, Log.ERROR, "addDynamicPreferences -- " +
                                     "problem adding preferences");

        }
        CLogger.debugTagged(TAG, "addDynamicPreferences -- " +
                      "complete");
        return success;
    }

    /**
     * Gets the classname.
     *
     * @return the classname
     */
    @Override
    public String getClassname()
    {
        // Returns the log tag, so messages that prefix getClassname() carry the same text as TAG.
        return TAG;
    }

    @Override
    protected String getPrefXmlFile()
    {
        // Names the preference XML this fragment uses; every category and key looked up above
        // returns null if that XML does not define it.
        return "routetimeoptions_prefs";
    }
}
