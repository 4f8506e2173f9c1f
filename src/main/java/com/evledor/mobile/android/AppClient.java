/*
 * Keeps app-wide state in static fields and creates, on first use, one instance that serves as
 * data observer and upgrade listener. Update info stored under "U-L<locationId>" feeds
 * getNextUpdateTime, whose result drives the App_TimeUntilNextUpdate setting and the menu's
 * next-update text; updateUpdates adds a server request, at most one a minute, when that info is
 * missing or due. Location changes, from changeLocation or from observer notifications, end in
 * updateUpdates. Upgrade-check tasks report back to this instance, and a mismatch schedules
 * another check on the main handler a limited number of times.
 */
package com.evledor.mobile.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import app.login.tasks.FetchForecastUpdateInfoTask;
import app.login.tasks.UpdateCheckTask;
import app.push.permissions.UpdateTimer;

import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.locn.LocationMenu;
import com.evledor.mobile.android.menu.MainMenu;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.util.AppRatingHelper;
import com.evledor.util.RevenueCatHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import listeners.PWUpgradeListener;
import observer.DataObserver;
import observer.DataSubject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app-level controller: the forecast-update timer and "next update" text, the current location,
 * the menu activity to refresh, login/registration tracking, the subscription (offerings) refresh
 * and the server check after an upgrade. It observes the settings and the data managers.
 */
public class AppClient implements DataObserver, PWUpgradeListener {
    /**
     * Also returned by getName, so it is the name this instance has as an observer.
     */
    private static final String TAG = "AppClient";

    private static final String LOCATIONS_KEY = "Locations";
    private static final String CURRENT_LOCATION_KEY = "App_CurrentLocation";
    private static final String HOURS_BETWEEN_FORECASTS_KEY = "App_HoursBetweenForecasts";

    // data key of the forecast update info for a location: "U-L<locationId>"
    private static final String UPDATES_KEY_PREFIX = "U-L";

    /**
     * Fallback when the setting is missing or not positive; 12 hours adds 43200 s to an analysis
     * time.
     */
    private static final int DEFAULT_HOURS_BETWEEN_FORECASTS = 12;
    // an update-info request is not repeated within this time (seconds)
    private static final long UPDATE_INFO_RETRY_SECS = 60L;

    // upgrade check: retries while the server still reports the old product
    private static final int UPGRADE_CHECK_RETRIES = 5;
    /**
     * Each retry waits this long after a mismatch, so five retries take at least 50 s in total.
     */
    private static final long UPGRADE_CHECK_DELAY_MS = 10000L;

    /**
     * Guards both the lazy creation of the instance and the pending upgrade-check runnable that
     * scheduleUpgradeCheck and resetUpgradeCheck replace or cancel.
     */
    private static final Object lock = new Object();

    /**
     * volatile so the unlocked first check in getInstance never sees a partly built object.
     */
    private static volatile AppClient instance;

    private static volatile AppRatingHelper appRatingHelper;
    /**
     * A weak reference, so this static field does not keep a destroyed activity reachable;
     * getMenuActivity treats a cleared one as absent.
     */
    private static volatile WeakReference<MenuActivity> menuActivityRef;

    /**
     * Unix seconds of the last update-info request; starting at 0 lets the first due request pass
     * the 60-second throttle.
     */
    private static volatile long lastUpdateInfoRequest;
    /**
     * Last value written to App_TimeUntilNextUpdate; starting at -1 makes sure the first computed
     * value, which is never negative, is written.
     */
    private static volatile long lastTimeUntilNextUpdate = -1L;

    private static volatile int upgradeChecksLeft = UPGRADE_CHECK_RETRIES;
    /**
     * Kept so a later schedule or reset can remove the callback from the handler before it runs.
     */
    private static volatile Runnable pendingUpgradeCheck;

    private AppClient() {
        CLogger.log(TAG, Log.VERBOSE, "ctor");
    }

    public static AppClient getInstance() {
        // Double-checked: the lock is taken only while no instance exists, and the second check
        // stops two threads that raced past the first from creating two.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppClient();
                }
            }
        }
        return instance;
    }

    //............................................................................................
    // rating helper
    //............................................................................................

    public static void setAppRatingHelper(AppRatingHelper helper) {
        appRatingHelper = helper;
    }

    public static AppRatingHelper getAppRatingHelper() {
        return appRatingHelper;
    }

    //............................................................................................
    // timers, lifecycle
    //............................................................................................

    // the forecast-update timer calls updateUpdates() every 20 s while the app is in front
    public static void resumeTimers() {
        UpdateTimer.startTimer();
    }

    public static void stopTimers() {
        UpdateTimer.stopTimer();
    }

    public static void cleanup() {
        // Stops the timer, cancels any pending upgrade check and restores the retry count, then
        // drops the menu activity.
        stopTimers();
        resetUpgradeCheck();
        menuActivityRef = null;
        CLogger.log(TAG, Log.VERBOSE, "cleanup -- done");
    }

    // the menu activity is held (weakly) while it is resumed; it is refreshed on menu changes
    public static void setMenuActivity(MenuActivity activity) {
        menuActivityRef = (activity == null) ? null : new WeakReference<>(activity);
    }

    private static MenuActivity getMenuActivity() {
        WeakReference<MenuActivity> ref = menuActivityRef;
        MenuActivity activity = (ref == null) ? null : ref.get();

        // A finishing activity counts as absent, so refreshMenu does not redraw a screen that is
        // closing.
        return ((activity == null) || activity.isFinishing()) ? null : activity;
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the runnable runs at once, so nested calls such as refreshMenu from
        // onAddLocationPage run immediately instead of being queued.
        if (AppUtils.isOnMainThread()) {
            r.run();
            return;
        }
        Handler handler = EvleDorApp.getMainHandler();
        // Without a main handler the runnable is not run at all.
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Rebuilds the main menu rows and asks the menu activity (if showing) to redraw.
     */
    public static void refreshMenu() {
        runOnMain(() -> {
            // Caught inside the runnable because, once posted, an exception would surface on the
            // main looper rather than reach the caller.
            try {
                MainMenu.refreshMainMenu();

                MenuActivity activity = getMenuActivity();
                if (activity != null) {
                    activity.onPageEmpty();
                }
            }
            catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "refreshMenu -- problem: ", e);
            }
        });
    }

    //............................................................................................
    // next forecast update
    //............................................................................................

    public static void setNextUpdateText(String text) {
        MainMenu.setNextUpdateText(text);
    }

    /**
     * The data key holding the forecast update info ({"sources":{code:{"lastUpdateAnalysisTime":..}}})
     * of the current location; null while there is no current location.
     */
    public static String getUpdatesKey() {
        // Example: current location 42 gives "U-L42".
        long locationId = getCurrentLocationId();

        if (locationId == LocationMenu.INVALID_LOCATION_ID) {
            return null;
        }
        return UPDATES_KEY_PREFIX + locationId;
    }

    /**
     * Next forecast update (unix seconds): the earliest "last analysis time + hours between
     * forecasts" over the sources; 0 when no update info is stored.
     */
    private static long getNextUpdateTime() {
        String key = getUpdatesKey();
        JSONObject updates = (key == null) ? null : DataManager.getDataAsJSONObject(key);
        JSONObject sources = (updates == null) ? null : updates.optJSONObject("sources");
        // A missing key, data or "sources" object leaves codes null, so the result is 0, which
        // callers read as "no update info yet".
        JSONArray codes = (sources == null) ? null : sources.names();

        if (codes == null) {
            return 0L;
        }

        long hours = SettingsManager.getSettingAsLongWithConversion(HOURS_BETWEEN_FORECASTS_KEY, DEFAULT_HOURS_BETWEEN_FORECASTS);
        if (hours <= 0) {
            hours = DEFAULT_HOURS_BETWEEN_FORECASTS;
        }

        long next = 0L;
        // Example: sources A and B with analysis times 1000 and 5000 and 12 hours give due times
        // 44200 and 48200; the earliest, 44200, is returned.
        for (int i = 0; i < codes.length(); i++) {
            JSONObject source = sources.optJSONObject(codes.optString(i));
            long analysis = (source == null) ? 0L : source.optLong("lastUpdateAnalysisTime", 0L);

            // Sources without a positive analysis time are skipped; if all are skipped the result
            // stays 0.
            if (analysis > 0) {
                long due = analysis + (hours * 3600L);
                if ((next == 0L) || (due < next)) {
                    next = due;
                }
            }
        }
        return next;
    }

    /**
     * Updates App_TimeUntilNextUpdate (seconds) and the menu's "next update" text from the stored
     * update info.
     */
    public static void updateForecastTime() {
        try {
            long next = getNextUpdateTime();

            // 0 means no update info; a null text tells the menu to show its loading state.
            if (next <= 0) {
                setNextUpdateText(null); // loading...
                return;
            }

            // An overdue time is clamped to 0, which formatNextUpdate shows as the "due" text.
            long secs = Math.max(0L, next - DateUtils2.unixNowUtc());

            // Writes only when the value changes, so an overdue time that keeps clamping to 0, or
            // two calls in the same second, cause one write.
            if (secs != lastTimeUntilNextUpdate) {
                lastTimeUntilNextUpdate = secs;
                SettingsManager.addSettingNatively(ClientSettingsManager.APP_TIMEUNTILNEXTUPDATE_KEY, secs, "AppClient.updateForecastTime");
            }

            setNextUpdateText(formatNextUpdate(secs));
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateForecastTime -- problem: ", e);
        }
    }

    private static String formatNextUpdate(long secs) {
        Context ctx = EvleDorApp.getAppContext();

        if (ctx == null) {
            return null;
        }

        if (secs <= 0) {
            return ctx.getString(R.string.menu_nextupdate_due);
        }

        // Both parts round down: 5400 s shows as 1 h 30 min and 59 s as 0 h 0 min.
        long hours = secs / 3600L;
        long minutes = (secs % 3600L) / 60L;

        return ctx.getString(R.string.menu_nextupdate_in, hours, minutes);
    }

    /**
     * Called by the update timer (every 20 s) and after location changes: refreshes the "next
     * update" time, and asks the server for the update info when none is stored for the current
     * location or the next update is due (at most once a minute).
     */
    public static void updateUpdates() {
        // Runs before the guards below, so the text stays current even while logged out or
        // offline.
        updateForecastTime();

        try {
            String key = getUpdatesKey();

            // No current location, no login or offline mode means no request is sent.
            if ((key == null) || !SettingsManager.isLoggedIn() || SettingsManager.getSettingAsBooleanWithConversion("Client_Offline")) {
                return;
            }

            long now = DateUtils2.unixNowUtc();
            long next = getNextUpdateTime();
            // Missing info (0) counts as due, so a new location's info is requested straight away.
            boolean due = (next == 0L) || (next <= now);

            // Example: a request at 970 and now 1000 gives 30 s, less than 60, so nothing is sent.
            if (!due || ((now - lastUpdateInfoRequest) < UPDATE_INFO_RETRY_SECS)) {
                return;
            }
            // Set before the task is queued, so even a failed request holds back the next one for
            // 60 s.
            lastUpdateInfoRequest = now;

            JSONArray keyTimes = new JSONArray();
            // The request body is {"get":[key, stored timestamp]}, e.g. ["U-L42", timestamp of
            // U-L42].
            keyTimes.put(key).put(DataManager.getTimestamp(key));

            JSONObject request = new JSONObject();
            request.put("get", keyTimes);

            CLogger.info(TAG, "updateUpdates -- requesting update info: " + keyTimes);
            EvleDorApp.addTask(new FetchForecastUpdateInfoTask(request), null);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateUpdates -- problem: ", e);
        }
    }

    //............................................................................................
    // locations
    //............................................................................................

    public static long getCurrentLocationId() {
        return SettingsManager.getCurrentLocationId();
    }

    public static String getCurrentLocationLabel() {
        return LocationMenu.getMenuLabel(getCurrentLocationId());
    }

    public static boolean hasLocations() {
        JSONArray locations = DataManager.getDataAsJSONArray(LOCATIONS_KEY);

        // A missing or empty list both count as having no locations.
        return (locations != null) && (locations.length() > 0);
    }

    public static JSONObject findLocationByLabel(String label) {
        JSONArray locations = DataManager.getDataAsJSONArray(LOCATIONS_KEY);

        if ((label == null) || (locations == null)) {
            return null;
        }

        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            // A location without a label gets null and never matches; with duplicate labels the
            // first one wins.
            if ((location != null) && label.equals(location.optString("label", null))) {
                return location;
            }
        }
        return null;
    }

    public static long getLocationId(JSONObject location) {
        if (location == null) {
            return LocationMenu.INVALID_LOCATION_ID;
        }
        // A location without "id" gets the invalid id, the same value a null location gets.
        return location.optLong("id", LocationMenu.INVALID_LOCATION_ID);
    }

    /**
     * Makes the location with the given map area id (a deep link's "ma") the current one; a
     * location's own id is accepted as well.
     */
    public static void changeLocation(long mapId) {
        JSONArray locations = DataManager.getDataAsJSONArray(LOCATIONS_KEY);
        JSONObject found = null;

        // First pass matches mapAreaId, so that match wins even when another location's own id
        // equals mapId.
        for (int i = 0, n = (locations == null ? 0 : locations.length()); (i < n) && (found == null); i++) {
            JSONObject location = locations.optJSONObject(i);
            if ((location != null) && (location.optLong("mapAreaId", LocationMenu.INVALID_LOCATION_ID) == mapId)) {
                found = location;
            }
        }
        // Runs only if the first pass found nothing, since the loop condition stops once found is
        // set.
        for (int i = 0, n = (locations == null ? 0 : locations.length()); (i < n) && (found == null); i++) {
            JSONObject location = locations.optJSONObject(i);
            if ((location != null) && (getLocationId(location) == mapId)) {
                found = location;
            }
        }

        if (found == null) {
            CLogger.log(TAG, Log.WARN, "changeLocation -- no location for map area: " + mapId);
            return;
        }

        long locationId = getLocationId(found);
        // Choosing the location that is already current returns before saving, so no update
        // request is made.
        if (locationId == getCurrentLocationId()) {
            return;
        }

        // Saved before updateUpdates, because getUpdatesKey reads the current location id and must
        // see the new one.
        SettingsManager.saveCurrentLocationId(locationId, "AppClient.changeLocation", RequestSource.NATIVE);
        MainMenu.setLocationMenuText(found.optString("label", ""));
        updateUpdates();
    }

    /**
     * The first location was just added: select it, then refresh the menu and the update info.
     */
    public void onAddLocationPage() {
        runOnMain(() -> {
            try {
                // Runs first so the label read next comes from the refreshed location menu.
                LocationMenu.refreshLocationMenu(true, true);

                String label = getCurrentLocationLabel();
                if (label != null) {
                    MainMenu.setLocationMenuText(label);
                }
                // Already on the main thread, so refreshMenu runs inline here.
                refreshMenu();
                updateUpdates();
            }
            catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "onAddLocationPage -- problem: ", e);
            }
        });
    }

    //............................................................................................
    // device, user, login
    //............................................................................................

    public static boolean isDeviceRegistered() {
        return SettingsStore.hasDeviceId();
    }

    // the e-mail of the last login, offered again on the login screen; "" while the store holds its placeholder (no login yet)
    public static String getUsername() {
        String email = SettingsStore.getInstance().getUserEmail();
        return SettingsStore.PREF_USER_EMAIL_DEFAULT.equals(email) ? "" : email;
    }

    public static void setUsername(String username) {
        SettingsStore.getInstance().setUserEmail(username);
        // Saves the shared preferences right away so the stored e-mail survives the process.
        PWSharedSettings.savePrefs();
    }

    public static boolean isValidEmail(String text) {
        // Null or empty text is rejected before the pattern is tried.
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Encodes the values of the url's query (e.g. "referralType=EvleDor App") for loading.
     */
    public static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }

        int q = url.indexOf('?');
        // No query, or a '?' as the last character, returns the url unchanged.
        if ((q < 0) || (q == url.length() - 1)) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url.length() + 32);
        // Everything up to and including '?' is copied as it is; only the query parts are encoded.
        sb.append(url, 0, q + 1);

        // split drops trailing empty strings, so "a?x=1&" comes back as "a?x=1".
        String[] pairs = url.substring(q + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                sb.append(Uri.encode(pairs[i]));
            }
            else {
                // Splits at the first '=' only: "referralType=EvleDor App" becomes
                // "referralType=EvleDor%20App", and "a=b=c" becomes "a=b%3Dc".
                sb.append(Uri.encode(pairs[i].substring(0, eq))).append('=').append(Uri.encode(pairs[i].substring(eq + 1)));
            }
        }
        return sb.toString();
    }

    public void trackLogin() {
        // The Intercom user id setting is the identifier passed to tracking for both login and
        // registration.
        Tracking.trackLogin(SettingsManager.getSettingAsStringWithConversion(ClientSettingsManager.USER_INTERCOMUSERID_KEY));
    }

    public void trackRegistration() {
        Tracking.trackRegistered(SettingsManager.getSettingAsStringWithConversion(ClientSettingsManager.USER_INTERCOMUSERID_KEY));
    }

    // after a login from the login screen: the user's help (Intercom) and subscription state
    public void onLoginSucceeded() {
        refreshIntercom();
        refreshUserOfferings();
    }

    public void refreshIntercom() {
        PWIntercomHelper.registerEvleDorUser("AppClient.refreshIntercom");
    }

    /**
     * Refreshes what the user has and may buy: the subscription state and the trial eligibility.
     */
    public static void refreshUserOfferings() {
        // Does nothing unless RevenueCat is both enabled and configured.
        if (!RevenueCatHelper.isRevenueCatEnabled() || !RevenueCatHelper.isConfigured()) {
            return;
        }

        // Each check has its own try, so a failed subscription check still lets the eligibility
        // check run.
        try {
            RevenueCatHelper.checkForSubscription();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "refreshUserOfferings -- subscription: ", e);
        }

        try {
            RevenueCatHelper.checkTrialEligibility();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "refreshUserOfferings -- eligibility: ", e);
        }
    }

    //............................................................................................
    // upgrade check (after a purchase: does the server report the new product yet?)
    //............................................................................................

    public static void createUpgradeCheckTask(String productName) {
        CLogger.info(TAG, "createUpgradeCheckTask -- expecting: " + productName);
        // This instance is the listener, so the task's result arrives at onPwUpgradeComplete or
        // onPwUpgradeMismatch.
        EvleDorApp.addTask(new UpdateCheckTask(productName, getInstance()), null);
    }

    public static void scheduleUpgradeCheck(final String productName) {
        Handler handler = EvleDorApp.getMainHandler();

        // Without a main handler no check is scheduled, and the retry count already taken by the
        // caller is not given back.
        if (handler == null) {
            return;
        }

        synchronized (lock) {
            // Removes any earlier pending check, so at most one delayed check is waiting.
            if (pendingUpgradeCheck != null) {
                handler.removeCallbacks(pendingUpgradeCheck);
            }
            pendingUpgradeCheck = () -> {
                // Clears the field when the check starts, so a later reset has nothing left to
                // remove.
                pendingUpgradeCheck = null;
                createUpgradeCheckTask(productName);
            };
            handler.postDelayed(pendingUpgradeCheck, UPGRADE_CHECK_DELAY_MS);
        }
    }

    public static void resetUpgradeCheck() {
        synchronized (lock) {
            Handler handler = EvleDorApp.getMainHandler();

            if ((pendingUpgradeCheck != null) && (handler != null)) {
                handler.removeCallbacks(pendingUpgradeCheck);
            }
            pendingUpgradeCheck = null;
            // Restores the full retry budget for the next purchase.
            upgradeChecksLeft = UPGRADE_CHECK_RETRIES;
        }
    }

    @Override
    public void onPwUpgradeComplete(String productName) {
        CLogger.info(TAG, "onPwUpgradeComplete -- server reports: " + productName);
        // Reset first, so no delayed retry fires after the server has confirmed the product.
        resetUpgradeCheck();
        refreshUserOfferings();
        refreshMenu();
    }

    @Override
    public void onPwUpgradeMismatch(String productName, String expected) {
        CLogger.log(TAG, Log.WARN, "onPwUpgradeMismatch -- server reports: " + productName + " ; expected: " + expected);

        // Example: with 5 left, five mismatches each schedule a retry and bring the count to 0; a
        // sixth mismatch schedules nothing until resetUpgradeCheck runs.
        if (upgradeChecksLeft > 0) {
            upgradeChecksLeft -= 1;
            scheduleUpgradeCheck(expected);
        }
    }

    //............................................................................................
    // DataObserver (settings and data)
    //............................................................................................

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void setSubject(DataSubject subject, SourceType type) {
        CLogger.log(TAG, Log.VERBOSE, "setSubject -- " + type);
    }

    /**
     * Settings arrive as "key^notifier", data as keys. A new current location or new locations
     * refresh the location text and the update info; new update info refreshes the next-update
     * time.
     */
    @Override
    public void update(SourceType type, ArrayList list) {
        // A null or empty notification list changes nothing.
        if (list == null || list.isEmpty()) {
            return;
        }

        boolean locationChanged = false;
        boolean updatesChanged = false;
        // Worked out once, from the current location at the time of the call, and compared with
        // every data key below.
        String updatesKey = getUpdatesKey();

        for (Object item : list) {
            String key = String.valueOf(item);
            // Settings arrive as "key^notifier"; the part from '^' on is dropped before comparing,
            // and data keys without '^' are used as they are.
            int split = key.indexOf('^');
            if (split != -1) {
                key = key.substring(0, split);
            }

            if ((SourceType.SETTING == type) && CURRENT_LOCATION_KEY.equals(key)) {
                locationChanged = true;
            }
            else if ((SourceType.DATA == type) && LOCATIONS_KEY.equals(key)) {
                locationChanged = true;
            }
            else if ((SourceType.DATA == type) && key.equals(updatesKey)) {
                updatesChanged = true;
            }
        }

        // A location change wins over an update-info change; updateUpdates calls
        // updateForecastTime itself, so the else branch would only repeat that work.
        if (locationChanged) {
            String label = getCurrentLocationLabel();
            if (label != null) {
                MainMenu.setLocationMenuText(label);
            }
            updateUpdates();
        }
        else if (updatesChanged) {
            updateForecastTime();
        }
    }
}
