/*
 * Decides which stored forecast keys need downloading for the current location and sends them off
 * as one refresh request. updateForecasts checks login and offline state, records a weakly held
 * listener and finds the current location in the "Locations" data. updateForecastsForLocation then
 * turns the "UserForecastKeys" entries into descriptor objects with forecastForKey, filters them
 * by location and orders them with sortForecastArray. It compares each stored timestamp with the
 * analysis time of its source and hands the stale, new or forced keys to downloadDataForKeys,
 * which adds map-tile coordinates and queues a PageRefreshRequest. The static listeningRef,
 * forceDownload and allDataFetched fields carry state between these calls, and reset returns them
 * to their initial values.
 */
package com.evledor.mobile.android.pref.mgr;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.task.PageRefreshRequest;
import com.evledor.task.RefreshType;
import com.evledor.task.TaskListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so all callers share the listener and the two flags below.
 */
public abstract class ForecastHelper {

    private static final String TAG = "FcstHlpr";

    private static final boolean sDisableForDEBUG = false;
    private static final boolean IMMEDIATE_EXPIRY = false;
    /**
     * Marks "not found" when compared with JSONUtils.firstIndexForKeys results in
     * sortForecastArray.
     */
    private static final int NOT_FOUND_INDEX = -1;

    /**
     * Marks "no location". It is the optLong default for descriptors without a location, and
     * passing it to forecastsForLocation turns off location filtering.
     */
    private static final long INVALID_LOCN_ID = -1;
    /**
     * Return values for the comparators in sortForecastArray: negative puts the first argument
     * earlier.
     */
    private static final int BEFORE = -1, EQUAL = 0, AFTER = 1;

    /**
     * Setting parsed as a whole number of hours in updateForecastsForLocation; it gives the
     * fallback expiry window when a source has no analysis time.
     */
    private static final String APP_HRSBTWNFCSTS = "App_HoursBetweenForecasts";
    private static final String FCST_CODE = "code";
    private static final String FCST_ID = "id";
    private static final String FCST_LENGTH = "length";
    private static final String FCST_LOCATION = "location";
    private static final String FCST_MAPAREAID = "mapAreaId";
    private static final String FCST_MODEL = "model";
    private static final String FCST_PAGE = "page";
    private static final String FCST_RESOLUTION = "resolution";

    /**
     * Descriptor field that holds the raw forecast key; forecastForKey always sets it on a
     * non-null result.
     */
    public static final String FCST_KEY = "key";

    /**
     * Viewport JSON fields; downloadDataForKeys reads them with getLong/getDouble, so a missing
     * field throws and skips that viewport.
     */
    private static final String VPORT_LAT = "lat";
    private static final String VPORT_LONG = "lon";
    private static final String VPORT_ZOOM = "zoom";

    /**
     * Held weakly so that this static field does not keep the listener alive; once it is
     * collected, getListeningRef returns null and requests run without a listener.
     */
    private static WeakReference listeningRef = null;
    /**
     * Overwritten on every updateForecasts call, even when the login or offline check then stops
     * the update.
     */
    private static boolean forceDownload = false;
    /**
     * updateForecastsForActivity sets this to true, and downloadDataForKeys sets it to false once
     * it queues a request. The value returned by updateForecasts therefore means "nothing was
     * queued".
     */
    private static boolean allDataFetched = false;

    private static boolean isAllDataFetched() {
        return allDataFetched;
    }

    /**
     * Puts all shared state back to its initial values: no listener, no forced download, nothing
     * fetched.
     */
    public static void reset() {
        clearListeningRef();
        forceDownload = false;
        allDataFetched = false;
    }

    /**
     * Clears the old weak reference before dropping it, so a listener that is still alive can no
     * longer be reached through it.
     */
    private static void clearListeningRef() {
        if (listeningRef != null) {
            CLogger.warn(TAG, "clearListeningRef -- We had an existing reference! Wiping it out...");
            listeningRef.clear();
            listeningRef = null;
        }
    }

    /**
     * Rewrites "F-" keys that match a stored "V-" viewport to carry z-x-y tile coordinates, then
     * sends all keys as one PageRefreshRequest. Does nothing when offline or when the list is null
     * or empty. The caller's list is never changed.
     */
    private static void downloadDataForKeys(ArrayList keyArray, String what) {
        int numKeys;
        JSONArray jsonArray = null;
        ArrayList viewportArray = null;
        ArrayList updatedKeyArray = null;

        if (isOffline()) {
            CLogger.debugTagged(TAG, "downloadDataForKeys -- Offline, skipped. Exiting...");
            return;
        }

        numKeys = (keyArray != null ? keyArray.size() : 0);
        if (0 == numKeys) {
            CLogger.debugTagged(TAG, "downloadDataForKeys -- No keys, skipped. Exiting...");
            return;
        }

        // Raised only after the offline and empty checks pass. This method never lowers it again,
        // including on the WorldMagneticModel early exit below.
        SettingsManager.addSettingNatively("App_IsRefreshing", true, "downloadDataForKeys");
        viewportArray = DataManager.getKeysWithPrefix("V-");
        // The copy is edited by index while keyArray is still being read, and the two lists share
        // their order, so index i refers to the same key in both.
        updatedKeyArray = new ArrayList(keyArray); // Start w/a copy of the passed-in keyArray
        try {
            int matchCount = 0;
            for (int i = 0; i < numKeys; i++) {
                String key = (String) keyArray.get(i);
                if (key != null && key.startsWith("F-")) {
                    for (int k = 0, numV = (viewportArray != null ? viewportArray.size() : 0); k < numV; k++) {
                        // Determine if there's anything in the 'App-FORECASTS-*Keys'
                        // which matches the viewport code (excluding the prefix)
                        String vkey = (String) viewportArray.get(k);
                        // Dropping the viewport's first character leaves "-code", and index 1
                        // means the forecast key continues with it straight after its own prefix
                        // letter. For example, vkey "V-abc" gives "-abc", which is found at index
                        // 1 in "F-abc-48".
                        int idx = key.indexOf(vkey.substring(1));

                        // If so=>modify the key (for that forecast) to include the tile info (z,x,y)
                        if (idx == 1) {
                            // Counted before the tile check, so rejected viewports still count
                            // towards the later warnings.
                            matchCount++;
                            try {
                                CLogger.debugTagged(TAG, "downloadDataForKeys -- found viewport: " + vkey + " for forecast key: " + key);
                                JSONObject jobj = DataManager.getDataAsJSONObject(vkey);
                                if (jobj != null) {
                                    long vzoom = jobj.getLong(VPORT_ZOOM);
                                    double vlon = jobj.getDouble(VPORT_LONG);
                                    double vlat = jobj.getDouble(VPORT_LAT);
                                    long x = tileX(vlon, vzoom);
                                    long y = tileY(vlat, vzoom);
                                    String zStr = String.valueOf(vzoom);
                                    String xStr = String.valueOf(x);
                                    String yStr = String.valueOf(y);
                                    int zLen = zStr.length();
                                    // A zoom must have at most two digits, and x and y must be
                                    // below 2^zoom. For zoom 3 there are 8 tiles per axis, so only
                                    // 0 to 7 are valid.
                                    boolean zTooLong = 2 < zLen;
                                    boolean xOverMax = x >= ((long) Math.pow(2, vzoom));
                                    boolean yOverMax = y >= ((long) Math.pow(2, vzoom));
                                    if (zTooLong || xOverMax || yOverMax) {
                                        CLogger.warn(TAG, "downloadDataForKeys -- Invalid z,x,y found -- lat: " + vlat + " ; lng: " + vlon + " ; z: " + zStr + " ; x: " + xStr + " ; y: " + yStr + " -- incorrect conversion?");
                                        // Moves on to the next viewport and leaves this key as it
                                        // was.
                                        continue;
                                    }

                                    // Modify the key (for that forecast) to include the tile info (z,x,y)
                                    String newKey = String.format(Locale.US, "%s@%d-%d-%d", key, vzoom, x, y);
                                    updatedKeyArray.set(i, newKey);
                                }
                            } catch (Exception e) {
                                CLogger.logWithPriority(TAG, Log.ERROR, "downloadDataForKeys -- problem with viewport: ", e);
                            }
                        }
                    }
                }
            }

            jsonArray = JSONUtils.toJSONArray(updatedKeyArray);
            int jsonArrayLength = jsonArray != null ? jsonArray.length() : 0;
            if (jsonArrayLength < matchCount) {
                CLogger.warn(TAG, "downloadDataForKeys -- fewer keys that we expected; found " + matchCount + " matching viewports, but only " + jsonArrayLength + " download keys!");
            }

            // A request made of nothing but WorldMagneticModel returns without queuing anything
            // and without changing allDataFetched.
            if (1 == jsonArrayLength) { // If one key (and if it's "WMM", skip the download)
                try {
                    String critKey = jsonArray.getString(0);
                    if ("WorldMagneticModel".equals(critKey)) {
                        CLogger.debugTagged(TAG, "downloadDataForKeys -- postponed download, as request would only be for: WorldMagneticModel. Exiting...");
                        return;
                    }
                } catch (Exception e) {
                    CLogger.debugWithThrowable(TAG, "downloadDataForKeys -- unable to get first download key", e);
                }
            }

            if (jsonArrayLength > 0) {
                PageRefreshRequest pageRequest = new PageRefreshRequest(jsonArray, what);
                // A request made during a user-started refresh is marked as user-started as well,
                // so it is treated the same way as that refresh.
                if (ForecastManager.isRefreshInProgress()) {
                    // If a user initiated refresh is in progress, flag this task as user initiated too
                    CLogger.log(TAG, Log.DEBUG, "downloadDataForKeys -- creating a forecast task while a user initiated refresh is in progress");
                    pageRequest.setRefreshType(RefreshType.USER_INITIATED);
                }
                // execute the request
                TaskListener l = getListeningRef();
                if (l != null)
                    EvleDorApp.addTask(pageRequest, l);
                else
                    pageRequest.execute();
                // Tells updateForecasts, and through it updateForecastsForActivity, that a
                // download is now pending.
                setAllDataFetched(false);
            } else if (0 != matchCount) {
                CLogger.error(TAG, "downloadDataForKeys -- no keys to download, but there should be at least: " + matchCount);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "downloadDataForKeys -- problem: ", e);
        } finally {
            // Only the method's own lists are cleared; updatedKeyArray is a copy, so the caller's
            // keyArray survives.
            if (viewportArray != null)
                viewportArray.clear();
            if (updatedKeyArray != null)
                updatedKeyArray.clear();
            JSONUtils.cleanupJSONArray(jsonArray);
        }
    }

    /**
     * Parses a key into a descriptor object: it always holds "key", and for "F-" or "V-" keys it
     * may also hold page, location, resolution, model and length. Returns null for a null or empty
     * key. Any other prefix, or a one-character key, gives a descriptor with only "key".
     */
    public static JSONObject forecastForKey(String forecastKey) {
        int keyLength = (forecastKey != null ? forecastKey.length() : 0);
        if (0 == keyLength) {
            CLogger.debugTagged(TAG, "FcstHlpr.forecastForKey -- forecastKey is null/empty. Exiting...");
            return null;
        }

        JSONObject forecastDetails = new JSONObject();
        try {
            forecastDetails.put(FCST_KEY, forecastKey);
        } catch (JSONException e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "FcstHlpr.forecastForKey -- unable to put key. Exiting...", e);
            return null;
        }

        boolean isForecastForecast = false;
        boolean isForecastViewport = false;
        try {
            // substring(0, 2) throws on a one-character key, which is caught below and gives a
            // descriptor with only "key".
            String codeStr = forecastKey.substring(0, 2);
            isForecastForecast = codeStr.equals("F-");
            isForecastViewport = codeStr.equals("V-");
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "FcstHlpr.forecastForKey -- key was too short (ignoring): ", e);
            return forecastDetails;
        }

        if (isForecastForecast || isForecastViewport) {
            Matcher matcher;
            // Try to find (for already existing forecasts) which page if belongs to
            matcher = Pattern.compile("^(F|V)-(\\w+)\\b").matcher(forecastKey);
            if (matcher.find()) {
                String code = matcher.group(2);

                // look up the page whose code matches, and use its id
                JSONObject jObj = JSONUtils.jsonObjectForKey(PagesJson.getPagesArray(), FCST_CODE, code);
                if (jObj != null) {
                    String id = jObj.optString(FCST_ID);
                    if (!TextUtils.isEmpty(id))
                        try {
                            forecastDetails.put(FCST_PAGE, id);
                        } catch (JSONException e) {
                            CLogger.logWithPriority(TAG, Log.ERROR, "FcstHlpr.forecastForKey -- unable to put page", e);
                        }
                }
            }

            // If there's any location related info, try to add that
            matcher = Pattern.compile("\\bL(\\d+)\\b").matcher(forecastKey);
            if (matcher.find()) {
                String locationStr = matcher.group(1);
                try {
                    Objects.requireNonNull(locationStr, "locationStr was null");
                    forecastDetails.put(FCST_LOCATION, Long.parseLong(locationStr));
                } catch (Exception e) {
                    CLogger.errorWithThrowable(TAG, "FcstHlpr.forecastForKey -- problem converting location to a long: ", e);
                    return forecastDetails;
                }
            }

            // If there's any resolution information, try to add that
            matcher = Pattern.compile("\\b(\\d+k)\\b").matcher(forecastKey);
            if (matcher.find()) {
                String resStr = matcher.group(1);
                try {
                    forecastDetails.put(FCST_RESOLUTION, resStr);
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "FcstHlpr.forecastForKey -- failed to put resolution", e);
                }
            }

            // If there's any information about the model, try to add that
            matcher = Pattern.compile("\\b(pwg|pwc|gfs|cmc|wave)\\b").matcher(forecastKey);
            if (matcher.find()) {
                String model = matcher.group(1);
                try {
                    forecastDetails.put(FCST_MODEL, model);
                } catch (JSONException e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "FcstHlpr.forecastForKey -- failed to put model", e);
                }
            }

            // If there's any length information, try to add that
            matcher = Pattern.compile("\\b(\\d+)\\b").matcher(forecastKey);
            if (matcher.find()) {
                String lengthStr = matcher.group(1);
                try {
                    Objects.requireNonNull(lengthStr, "lengthStr was null");
                    forecastDetails.put(FCST_LENGTH, Integer.parseInt(lengthStr));
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "FcstHlpr.forecastForKey -- failed to convert length to an int: ", e);
                }
            }

        }

        return forecastDetails;
    }

    /**
     * Builds descriptors for every "UserForecastKeys" entry. It keeps those whose location equals
     * locationId, and always keeps those without a location. Passing INVALID_LOCN_ID keeps every
     * descriptor, because matchLocation is then false and everything goes to the else branch.
     */
    private static JSONArray forecastsForLocation(final long locationId) {
        JSONArray filtered = new JSONArray();
        JSONArray all = DataManager.getDataAsJSONArray("UserForecastKeys");
        boolean matchLocation = (INVALID_LOCN_ID != locationId);
        int len = (all != null ? all.length() : 0);
        CLogger.debugTagged(TAG, "FcstHlpr.forecastsForLocation -- num (potential) keys: " + len);
        for (int i = 0; i < len; i++) {
            String forecastKey = all.optString(i, null);
            if (forecastKey != null) {
                try {
                    JSONObject forecast = forecastForKey(forecastKey);
                    if (forecast != null) {
                        // Reassigned from the descriptor only for the log message below.
                        forecastKey = forecast.getString(FCST_KEY);
                        if (forecast.has(FCST_LOCATION) && matchLocation) {
                            if (locationId == forecast.getLong(FCST_LOCATION)) {
                                CLogger.debugTagged(TAG, "FcstHlpr.forecastsForLocation -- adding forecast (matching locationId): " + forecast);
                                filtered.put(forecast);
                            }
                        } else {
                            CLogger.debugTagged(TAG, "FcstHlpr.forecastsForLocation -- adding this non-location based forecast key: " + forecastKey);
                            filtered.put(forecast);
                        }
                    } else {
                        CLogger.warn(TAG, "FcstHlpr.forecastsForLocation -- forecastForKey returned null!");
                    }
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "FcstHlpr.forecastsForLocation -- problem: ", e);
                }
            }
        }

        JSONUtils.cleanupJSONArray(all);
        return filtered;
    }

    /**
     * Returns null if no listener was ever set, if it was cleared, or if it has been
     * garbage-collected.
     */
    private static TaskListener getListeningRef() {
        TaskListener ref = (listeningRef != null ? (TaskListener) listeningRef.get() : null);
        if (null == ref)
            CLogger.debugTagged(TAG, "getListeningRef() -- no valid reference (currently)");
        return ref;
    }

    private static boolean isLoggedIn() {
        return SettingsManager.isLoggedIn();
    }

    private static boolean isOffline() {
        return SettingsManager.isOffline();
    }

    /**
     * Web Mercator tile row, counted from the north edge: y = floor((1 − ln(tan φ + 1/cos φ)/π)/2
     * · 2^zoom). For example, latitude 0 at zoom 1 gives floor(1/2 · 2) = 1.
     */
    private static long tileY(double lat, long zoom) {
        double latRad = lat * Math.PI / 180.0;
        return (long) Math.floor((1.0 - (Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI)) / 2.0 * Math.pow(2.0, zoom));
    }

    /**
     * Tile column from longitude: longitude −180 gives 0, and longitude 0 at zoom 1 gives
     * floor(0.5 · 2) = 1.
     */
    private static long tileX(double lon, long zoom) {
        return (long) Math.floor((lon + 180.0) / 360.0 * Math.pow(2.0, zoom));
    }

    /**
     * Returns null when the key is null or empty, or when the descriptor has no "page": getString
     * then throws, and the exception is caught below.
     */
    public static String pageCodeFromForecast(String forecastKey) {
        try {
            JSONObject jsonObj = forecastForKey(forecastKey);
            return ((jsonObj != null) ? jsonObj.getString(FCST_PAGE) : null);    // NOTE: returns page ID; not code!
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "pageCodeFromForecast -- problem getting page code for key: [" + forecastKey + "]", e);
            return null;
        }
    }

    private static void setAllDataFetched(boolean fetched) {
        allDataFetched = fetched;
        CLogger.log(TAG, Log.DEBUG, "setAllDataFetched -- now: " + allDataFetched);
    }

    /**
     * Drops the previous listener first, so only one listener is ever held.
     */
    private static void setListeningRef(TaskListener newRef) {
        clearListeningRef();
        listeningRef = new WeakReference(newRef);
    }

    /**
     * Sorts forecast descriptors for the download order. First come those on the current page,
     * then other page tags alphabetically. Ties are broken by location: the current location
     * first, then by position in the "Locations" array. Null or empty input is returned unchanged.
     */
    public static JSONArray sortForecastArray(JSONArray forecasts) {
        final int fLen = forecasts != null ? forecasts.length() : 0;
        if (fLen == 0) {
            CLogger.debugTagged(TAG, "sortForecastArray -- forecastKeys is null/empty. Exiting...");
            return forecasts;
        }

        final ArrayList cmpKeys = new ArrayList();
        cmpKeys.add(FCST_MAPAREAID);
        cmpKeys.add(FCST_ID);
        final JSONArray locArray = DataManager.getDataAsJSONArray("Locations");
        // Finds the current location using both the mapAreaId and id keys. A missing entry or a
        // non-numeric value leaves currentLocationId at INVALID_LOCN_ID, so no forecast sorts
        // first by location.
        JSONObject currLocJobj = JSONUtils.jsonObjectForKeys(locArray, cmpKeys, SettingsManager.getCurrentLocationId());
        Object obj = JSONUtils.objectForKeys(currLocJobj, cmpKeys);
        final long currentLocationId = ((obj != null && obj instanceof Number) ? (((Number) obj).longValue()) : INVALID_LOCN_ID);
        JSONUtils.cleanupJSONObject(currLocJobj);
        final String currentPage = SettingsManager.getCurrentPage();

        ArrayList toSort = new ArrayList();
        // Entries that are not JSON objects are logged and dropped, so the result can be shorter
        // than the input.
        for (int i = 0; i < fLen; i++) {
            try {
                toSort.add(forecasts.getJSONObject(i));
            } catch (JSONException e) {
                CLogger.errorWithThrowable(TAG, "sortForecastArray -- failed to get forecasts", e);
            }
        }
        // ArrayList.sort is stable, so pairs that compare EQUAL keep their input order.
        toSort.sort(new Comparator() {

            public int compareForecasts(JSONObject fJObj1, JSONObject fJObj2) {
                // first, sort by page
                String pageTag1 = fJObj1.optString(FCST_PAGE);      // page tag (used internally across screens)
                String pageTag2 = fJObj2.optString(FCST_PAGE);      // page tag (used internally across screens)
                int pLen1 = pageTag1.length(), pLen2 = pageTag2.length();
                // Page rules run only when at least one side has a page and the two tags differ.
                // If just one side is tagged and neither is the current page, the pair falls
                // through to the location rules.
                if ((pLen1 > 0 || pLen2 > 0) && !pageTag1.equals(pageTag2)) {
                    if (pLen1 > 0 && pageTag1.equals(currentPage))
                        return BEFORE;
                    if (pLen2 > 0 && pageTag2.equals(currentPage))
                        return AFTER;
                    if (pLen1 > 0 && pLen2 > 0)
                        return pageTag1.compareTo(pageTag2);
                }

                // second, sort by locationId
                long locationId1 = fJObj1.optLong(FCST_LOCATION, INVALID_LOCN_ID);
                long locationId2 = fJObj2.optLong(FCST_LOCATION, INVALID_LOCN_ID);
                boolean isLoc1 = (INVALID_LOCN_ID != locationId1), isLoc2 = (INVALID_LOCN_ID != locationId2);
                if ((isLoc1 || isLoc2) && (locationId1 != locationId2)) {
                    if (isLoc1 && (currentLocationId == locationId1))
                        return BEFORE;
                    if (isLoc2 && (currentLocationId == locationId2))
                        return AFTER;

                    // finally, sort by the index order in the locationArray
                    if (null != locArray) {
                        int idx1 = JSONUtils.firstIndexForKeys(locArray, cmpKeys, locationId1);
                        int idx2 = JSONUtils.firstIndexForKeys(locArray, cmpKeys, locationId2);
                        // A location found in the array goes before one that is missing, and
                        // between two found locations the lower index goes first. Two missing
                        // locations fall through to EQUAL.
                        if ((idx1 != NOT_FOUND_INDEX) && ((idx2 == NOT_FOUND_INDEX) || (idx1 < idx2)))
                            return BEFORE;
                        if ((idx2 != NOT_FOUND_INDEX) && ((idx1 == NOT_FOUND_INDEX) || (idx2 < idx1)))
                            return AFTER;
                    }
                }

                // if we get here, they must be about equal
                return EQUAL;
            }

            @Override
            public int compare(Object o1, Object o2) {
                // The casts hold because toSort contains only JSONObjects added in the loop above.
                return compareForecasts((JSONObject) o1, (JSONObject) o2);
            }
        });

        // The result is built before toSort is cleared.
        JSONArray jsonArray = new JSONArray(toSort);
        toSort.clear();
        return jsonArray;
    }

    /**
     * Starts a forced update on behalf of an activity. Returns false only when that update queued
     * a download request; the flag is set to true first so a run that queues nothing reports true.
     */
    public static boolean updateForecastsForActivity(DataChangeListeningActivity listeningActivity) {
        setAllDataFetched(true);
        return updateForecasts(listeningActivity, true);
    }

    /**
     * Returns true when logged out, when offline or when no location data exists; otherwise it
     * returns allDataFetched. Called directly, it reports whatever that flag already held.
     */
    public static boolean updateForecasts(TaskListener listeningObj, boolean forceDownl) {
        long currentLocationId;
        JSONArray allLocations;
        JSONObject locationJobj;

        forceDownload = forceDownl;
        boolean loggedIn = isLoggedIn(), offline = isOffline();
        boolean conditionsOK = (loggedIn && !offline);
        if (conditionsOK) {
            try {
                // Recorded before the location lookup so downloadDataForKeys can route the request
                // through EvleDorApp.addTask with this listener.
                setListeningRef(listeningObj);

                currentLocationId = SettingsManager.getCurrentLocationId();

                if (INVALID_LOCN_ID != currentLocationId) {
                    allLocations = DataManager.getDataAsJSONArray("Locations");
                    int numLocations = (allLocations != null ? allLocations.length() : 0);
                    if (numLocations == 0) {
                        CLogger.debugTagged(TAG, "updateForecasts -- no location data. Exiting...");
                        // This early return skips the later cleanup and reports true, whatever the
                        // state of allDataFetched.
                        return true;
                    }

                    // Here the location is matched by "id" only, unlike sortForecastArray, which
                    // also uses "mapAreaId".
                    locationJobj = JSONUtils.jsonObjectForKey(allLocations, FCST_ID, currentLocationId);
                    if (locationJobj != null)
                        updateForecastsForLocation(locationJobj, forceDownload);
                    else
                        CLogger.debugTagged(TAG, "updateForecasts -- Failed to find the current location, based on id. Exiting...");
                    JSONUtils.cleanupJSONArray(allLocations);
                } else
                    CLogger.debugTagged(TAG, "updateForecasts -- currentLocationId is invalid. Nothing to do.");
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "updateForecasts -- problem: ", e);
            }
            return isAllDataFetched();
        }

        CLogger.debugTagged(TAG, "updateForecasts -- offline:" + offline + " ; loggedIn:" + loggedIn + ". Exiting...");
        return true;
    }

    /**
     * Chooses which forecast keys to download and passes them to downloadDataForKeys. It needs to
     * be logged in and online, and locationJobj must not be null. A key is downloaded when the
     * download is forced, when it has no location, when no timestamp is stored for it, or when its
     * timestamp is older than the analysis time of its source.
     */
    private static void updateForecastsForLocation(JSONObject locationJobj, boolean forceDownl) {
        boolean loggedIn = isLoggedIn(), offline = isOffline();
        boolean conditionsOK = (loggedIn && !offline);
        if (conditionsOK) {
            JSONArray forecasts, keysArray;
            if (locationJobj == null) {
                CLogger.debugTagged(TAG, "updateForecastsForLocation -- location was null. Exiting...");
                return;
            }

            // A missing setting keeps 12 hours; a value that does not parse is logged and also
            // keeps 12.
            int hrsBtwnFcsts = 12;
            try {
                String hrStr = SettingsManager.getSettingAsStringWithConversion(APP_HRSBTWNFCSTS);
                if (null != hrStr)
                    hrsBtwnFcsts = Integer.parseInt(hrStr);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "updateForecastsForLocation -- " + APP_HRSBTWNFCSTS + " couldn't be converted to an integer, using default (" + hrsBtwnFcsts + ")", e);
            }
            long nowMinuteSecs = (System.currentTimeMillis() / 1000L);
            // fallback expiry time, used when no source analysis time is known
            final long fourRecentNoonsAgo = nowMinuteSecs - (hrsBtwnFcsts * 3600L);
            long currentLocation;

            try {
                // The location id used for filtering comes from AppClient; locationJobj only
                // controls whether this method runs.
                currentLocation = AppClient.getCurrentLocationId();
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "updateForecastsForLocation -- problem finding either 'id' or 'mapAreaId' in the location! Exiting...", e);
                return;
            }

            //  get a list of forecast keys from the forecast node for the specified location
            forecasts = forecastsForLocation(currentLocation);
            JSONArray sortedForecastKeys = sortForecastArray(forecasts);
            if (null == sortedForecastKeys || sortedForecastKeys.length() == 0) {
                CLogger.log(TAG, Log.VERBOSE, "updateForecastsForLocation -- no forecasts after sorting!");
                return;
            }

            //  get the forecast analysis key dict from the 'sources' node of the updates file
            //  as the 'updates key', get whatever is the current updates key
            final String updatesKey = AppClient.getUpdatesKey();
            if (null == updatesKey) {
                CLogger.log(TAG, Log.VERBOSE, "updateForecastsForLocation -- 'currentNextUpdatesKey' returned null!");
                return;
            }
            // If the updates data or its "sources" object is missing, sourcesObj stays an empty
            // object, so every key falls back to the hours-based expiry.
            JSONObject sourceJObj, allUpdatesJObj = DataManager.getDataAsJSONObject(updatesKey);
            JSONObject sourcesObj = new JSONObject();
            try {
                if (null != allUpdatesJObj)
                    sourcesObj = allUpdatesJObj.getJSONObject("sources");
                if (null == sourcesObj)
                    sourcesObj = new JSONObject();
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "updateForecastsForLocation -- problem: ", e);
            }

            //  collect the source codes, sorted with the wave sources first
            final ArrayList sourceKeysToUse = new ArrayList();
            keysArray = sourcesObj != null ? sourcesObj.names() : null;
            for (int i = 0, n = keysArray != null ? keysArray.length() : 0; i < n; i++) {
                String jcode;
                try {
                    jcode = keysArray.getString(i);
                    if (!TextUtils.isEmpty(jcode))
                        sourceKeysToUse.add(jcode);
                } catch (JSONException e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "updateForecastsForLocation -- failed to get source keys", e);
                }
            }
            // Source codes that start with "wave-" (in any case) go first, then all codes
            // alphabetically in lower case. For example, "WAVE-x" sorts before "gfs". This order
            // decides which code the matching loop below tries first.
            sourceKeysToUse.sort(new Comparator() {

                public int compareSourceKeys(String src1, String src2) {
                    final String WAVE_MODEL = "wave-";
                    String k1 = (src1 != null ? src1.toLowerCase() : "");
                    String k2 = (src2 != null ? src2.toLowerCase() : "");
                    boolean isWaveCode1 = k1.startsWith(WAVE_MODEL);
                    boolean isWaveCode2 = k2.startsWith(WAVE_MODEL);
                    if (isWaveCode1 != isWaveCode2)
                        return (isWaveCode1 ? -1 : 1);

                    // If we get here, things ar equal (in this regard)=>alpha sort
                    return k1.compareTo(k2);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareSourceKeys((String) o1, (String) o2);
                }
            });

            //  form the final list of forecast keys to download
            final ArrayList keysToDownload = new ArrayList();
            try {
                String targetKey;
                boolean isDownloadNeeded, isNewForecast, isExpiredForecast, isNonLocForecast;
                for (int i = 0, numSorted = sortedForecastKeys.length(); i < numSorted; i++) {
                    JSONObject forecastKeyJObj = sortedForecastKeys.optJSONObject(i);
                    if (null != forecastKeyJObj) {
                        targetKey = forecastKeyJObj.optString(FCST_KEY);
                        if (TextUtils.isEmpty(targetKey))
                            continue;

                        // Verify if that exists (or not)=>set flag to check the forecast either way, according
                        long timestamp = DataManager.getTimestamp(targetKey);
                        // A timestamp of 0 from DataManager means no data is stored for this key.
                        isNewForecast = (timestamp == 0);   // If TS not found, obviously it's a NEW FORECAST!

                        // Determine the timestamp of the proper source analysis
                        long relevantTimestamp = 0;
                        // The first source code found in the key as "-code" supplies
                        // "lastUpdateAnalysisTime". A source whose value is not an object throws,
                        // which ends the whole loop in the outer catch, and the keys gathered so
                        // far are still downloaded.
                        for (Object code : sourceKeysToUse)
                            if (targetKey.contains(String.format(Locale.US, "-%s", code))) {
                                sourceJObj = sourcesObj.getJSONObject((String) code);
                                if (sourceJObj != null) {
                                    relevantTimestamp = sourceJObj.optLong("lastUpdateAnalysisTime", 0);
                                    break;
                                }
                            }
                        if (relevantTimestamp == 0)
                            relevantTimestamp = fourRecentNoonsAgo;

                        // For example, an analysis time of 1000 and a stored timestamp of 900 make
                        // the forecast expired.
                        isExpiredForecast = (timestamp < relevantTimestamp);
                        // Forecasts without a location are downloaded on every run. The logged
                        // reason covers only new, expired or current, not forced or location-free
                        // downloads.
                        isNonLocForecast = (-1L == forecastKeyJObj.optLong(FCST_LOCATION, INVALID_LOCN_ID));
                        String reason = (isNewForecast ? "New file" : (isExpiredForecast ? "Expired" : "Current"));
                        isDownloadNeeded = (forceDownl || isNonLocForecast || isNewForecast || isExpiredForecast);

                        if (isDownloadNeeded)
                            CLogger.info(TAG, "updateForecastsForLocation -- (" + reason + ") -- download this key: " + targetKey);
                        else
                            CLogger.debugTagged(TAG, "updateForecastsForLocation -- (" + reason + ") -- DONT download key: " + targetKey);

                        if (isDownloadNeeded)
                            keysToDownload.add(targetKey);
                    }
                }
                // This return leaves without calling downloadDataForKeys, so a lone "Locations"
                // key never starts a request.
                if ((1 == keysToDownload.size()) && keysToDownload.get(0).equals("Locations")) {
                    // If 1 key (and if it's LOC), skip the download
                    return;
                }
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "updateForecastsForLocation -- problem: ", e);
            }

            JSONUtils.cleanupJSONArray(forecasts);
            JSONUtils.cleanupJSONArray(sortedForecastKeys);
            // An empty list is fine: downloadDataForKeys returns before raising App_IsRefreshing.
            downloadDataForKeys(keysToDownload, "Updated Forecasts");
            // Safe to clear here, because downloadDataForKeys works on its own copy and queues a
            // JSON array built from it.
            keysToDownload.clear();
        } else
            CLogger.debugTagged(TAG, "updateForecastsForLocation -- offline:" + offline + " ; loggedIn:" + loggedIn + ". Exiting...");
    }

}
