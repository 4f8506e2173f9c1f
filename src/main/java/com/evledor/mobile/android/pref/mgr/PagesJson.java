package com.evledor.mobile.android.pref.mgr;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.intro.EnglishStrings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.EvleDorApp;
import app.actionbar.ActionBarManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the main resources information for all of the (main) menu items
 * within the drawer in the EvleDor Mobile Application.
 * <br>
 * It contains all of the internal EvleDor page Ids and their
 * corresponding labels and optionally their access commands.
 */
public class PagesJson {

    private static final String TAG = "PagesJSON";

    /**
     * The 'name' of the key within a page entry which has the corresponding
     * access code.
     */
    public static final String CODE = "code";

    /**
     * The 'name' of the key within a page entry which has the
     * 'id' value (main menu names, used internally within the PW app.)
     */
    public static final String ID = "id";

    /**
     * The 'name' of the key within a page entry which has the
     * 'label' value (is the 'user friendly' menu name.)
     */
    public static final String LABEL = "label";

    /**
     * The 'name' of the key within a page entry which has the
     * 'res_id' value (the corresponding resource id for the menu label.)
     */
    public static final String RES_ID = "res_id";

    /**
     * The 'name' of the key within a page entry which has the
     * 'setnClass' value
     */
    public static final String SETN_CLASS = "setnClass";

    /**
     * The 'name' of the key within a page entry which has the
     * 'showUpdateTime' value flag (false if does NOT show update times.)
     */
    public static final String SHOW_TIME = "showUpdateTime";

    /**
     * The 'name' of the key within a page entry which has the
     * 'worksOffline' value flag (true if works offline.)
     */
    public static final String OFFLINE = "worksOffline";

    public static final String PAID_FEATURE = "paidFeature";

    public static final String ID_ADDLOCN = "AddLocation";
    public static final String LABEL_ADDLOCN = "Add Location";

    public static final String ID_BASEPAGE = "BasePage";

    public static final String ID_CONSOLE = "Console";

    public static final String ID_WEBCONSOLE = "WebConsole";

    public static final String ID_SUPPORT = "Support";

    public static final String ID_BILLING = "Billing";

    public static final String ID_UPGRADE = "Upgrade";

    public static final String ID_PROFILE = "Profile";

    public static final String ID_SETTINGS = "Settings";

    public static final String ID_VERSION = "Version";

    public static final String ID_LOGOUT = "Logout";

    public static final String ID_HELPCENTRE = "HelpCentre";

    public static final String ID_FINDLOCN = "FindLocation";

    public static final String ID_LIGHTNING = "Lightning";

    public static final String ID_OVERVIEW = "Overview";

    public static final String ID_TABLES = "Tables";

    public static final String ID_GRAPHS = "Graphs";

    public static final String ID_WINDMAP = "WindMap";

    public static final String ID_GUSTMAP = "GustMap";

    public static final String ID_CAPEMAP = "CAPEMap";

    public static final String ID_CLOUDMAP = "CloudMap";

    public static final String ID_GMDSS = "GMDSS";

    public static final String ID_AIRTEMPMAP = "AirTempMap";

    public static final String ID_SEATEMPMAP = "SeaTemp";

    public static final String ID_SWELLMAP = "SwellMap";

    public static final String ID_RAINMAP = "RainMap";

    public static final String ID_AMERICASCUP = "AmericasCup";

    public static final String ID_ISOBARMAP = "IsobarMap";

    public static final String ID_NEXTUPDATE = "NextUpdate";

    public static final String ID_SOLUNAR = "Solunar";

    public static final String ID_BOATTRACKING = "BoatTracking";

    public static final String ID_YBTRACKING = "YBTracking";

    public static final String ID_TRIALBANNER = "TrialBanner";

    public static final String ID_LOCATION = "Location";

    public static final String ID_VIDEOTUTORIALS = "VideoTutorials";

    public static final String ID_VALIDATION = "Validation";

    public static final String ID_HINDCAST = "Hindcast";

    public static final String ID_OBSERVATIONS = "Observations";

    public static final String ID_RAINRADAR = "RainRadar";

    public static final String ID_SAILROUTING = "SailRouting";

    public static final String ID_POWERROUTING = "PowerRouting";

    public static final String ID_LOCALKNOWLEDGE = "LocalKnowledge";

    public static final String ID_SATIMGRY = "SatelliteImagery";

    public static final String ID_CURRENTMAP = "CurrentMap";

    public static final String ID_UNIFIEDMAP = "UnifiedMap";

    public static final String ID_CLIMATEDATA = "ClimateData";

    public static final String ID_AISDATA = "AISData";

    public static final String ID_SAILPLANNER = "SailPlanner";

    public static final String ID_POWERPLANNER = "PowerPlanner";

    public static final String ID_FINDCUSTLOCN = "FindCustomLocation";

    public static final String ID_FORECASTALERTS = "ForecastAlerts";

    public static final String ID_EXTREMEWEATHERALERTS = "ExtremeWeatherAlerts";

    public static final String ID_DHR_WEATHERROUTING = "Hdr_WeatherRouting";

    public static final String ID_DHR_DEPARTUREPLANNING = "Hdr_DeparturePlanning";


    /**
     * Ids starting with this prefix are section headers, marked "isHdr" in JSON. The ID_DHR_
     * literals above also begin with it.
     */
    public static final String HDR_PREFIX = "Hdr_";

    public static final String ID_HDR_AMERICASCUP = HDR_PREFIX + ID_AMERICASCUP;

    public static final String ID_HDR_LOCALKNOWLEDGE = HDR_PREFIX + ID_LOCALKNOWLEDGE;

    public static final String ID_HDR_OBSERVATIONS = HDR_PREFIX + ID_OBSERVATIONS;

    public static final String ID_HDR_PREFS = HDR_PREFIX + "Preferences";

    public static final String ID_HDR_TOOLS = HDR_PREFIX + "Tools";

    /**
     * Spliced unescaped into JSON below, so it must stay declared above JSON, because static
     * fields initialise in text order. A '"' or '\' in the version string would make the whole
     * array fail to parse.
     */
    public static final String ID_VERSION_LABEL = SettingsManager.getAppVersion();

    /**
     * Page ids must be unique. The constructor keys pagesJson by id, so a later duplicate replaces
     * the earlier one there while both stay in pagesArray. Codes need not be unique ("Bi", "FL"
     * repeat); nothing here indexes by code. A trailing '#' on a label is carried over to the
     * localized label. Array order decides label ties in getPageIdFromLabel.
     */
    private static final String JSON = "[" +
            "{\"id\":\"" + ID_LOCATION + "\",\"label\":\"Locations\",\"showUpdateTime\":false}," +
            "{\"code\":\"Ov\",\"id\":\"" + ID_OVERVIEW + "\",\"label\":\"Daily Briefing #\"}," +
            "{\"code\":\"Ta\",\"id\":\"" + ID_TABLES + "\",\"label\":\"Tables #\",\"setnClass\":\"TableOptionsSettings\",\"showUpdateTime\":true,\"worksOffline\":true}," +
            "{\"code\":\"Gr\",\"id\":\"" + ID_GRAPHS + "\",\"label\":\"Graphs #\",\"setnClass\":\"GraphOptionsSettings\",\"showUpdateTime\":true,\"worksOffline\":true}," +
            "{\"code\":\"WM\",\"id\":\"" + ID_WINDMAP + "\",\"label\":\"Wind Map #\"}," +
            "{\"code\":\"GM\",\"id\":\"" + ID_GUSTMAP + "\",\"label\":\"Gust Map #\",\"paidFeature\":\"basic\",\"showUpdateTime\":true}," +
            "{\"code\":\"CM\",\"id\":\"" + ID_CAPEMAP + "\",\"label\":\"CAPE Map #\",\"paidFeature\":\"basic\",\"showUpdateTime\":true}," +
            "{\"code\":\"SM\",\"id\":\"" + ID_SWELLMAP + "\",\"label\":\"Wave Map #\"}," +
            "{\"code\":\"RM\",\"id\":\"" + ID_RAINMAP + "\",\"label\":\"Rain Map #\"}," +
            "{\"code\":\"CL\",\"id\":\"" + ID_CLOUDMAP + "\",\"label\":\"Cloud Map #\"}," +
            "{\"code\":\"IM\",\"id\":\"" + ID_ISOBARMAP + "\",\"label\":\"Isobar Map #\"}," +
            "{\"code\":\"AM\",\"id\":\"" + ID_AIRTEMPMAP + "\",\"label\":\"Air Temp #\"}," +
            "{\"id\":\"" + ID_CURRENTMAP + "\",\"label\":\"Currents Map #\",\"paidFeature\":standard}," +
            "{\"id\":\"" + ID_UNIFIEDMAP + "\",\"label\":\"Maps #\"}," +
            "{\"id\":\"" + ID_GMDSS + "\",\"label\":\"GMDSS #\",\"paidFeature\":basic}," +
            "{\"code\":\"ST\",\"id\":\"" + ID_SEATEMPMAP + "\",\"label\":\"Sea Temp #\",\"paidFeature\":standard}," +
            "{\"id\":\"" + ID_SOLUNAR + "\",\"label\":\"Solunar #\"}," +
            "{\"id\":\"" + ID_AMERICASCUP + "\",\"label\":\"America's Cup\"}," +
            "{\"id\":\"" + ID_VALIDATION + "\",\"label\":\"Validation #\",\"paidFeature\":\"basic\"}," +
            "{\"id\":\"" + ID_HINDCAST + "\",\"label\":\"Forecast Replay #\",\"paidFeature\":\"basic\"}," +
            "{\"code\":\"Ob\",\"id\":\"" + ID_OBSERVATIONS + "\",\"label\":\"Observations #\",\"paidFeature\":\"basic\"}," +
            "{\"id\":\"" + ID_RAINRADAR + "\",\"label\":\"Rain Radar #\",\"paidFeature\":\"basic\"}," +
            "{\"id\":\"" + ID_SATIMGRY + "\",\"label\":\"Satellite Imagery\",\"paidFeature\":\"basic\"}," +
            "{\"id\":\"" + ID_LIGHTNING + "\",\"label\":\"Lightning\",\"paidFeature\":\"basic\"}," +
            "{\"id\":\"" + ID_LOCALKNOWLEDGE + "\",\"label\":\"Local Knowledge\",\"setnClass\":\"LocalKnowledgeSettings\"}," +
            "{\"id\":\"" + ID_SAILROUTING + "\",\"label\":\"Sail Routing\",\"setnClass\":\"SailRoutingOptionsSettings\"}," +
            "{\"id\":\"" + ID_POWERROUTING + "\",\"label\":\"Power Routing\",\"setnClass\":\"PowerRoutingOptionsSettings\"}," +
            "{\"id\":\"" + ID_SAILPLANNER + "\",\"label\":\"Sail Planning\",\"setnClass\":\"SailPlanningOptionsSettings\"}," +
            "{\"id\":\"" + ID_POWERPLANNER + "\",\"label\":\"Power Planning\",\"setnClass\":\"PowerPlanningOptionsSettings\"}," +
            "{\"code\":\"BT\",\"id\":\"" + ID_BOATTRACKING + "\",\"label\":\"GPS Tracking\",\"setnClass\":\"BoatTrackingSettings\"}," +
            "{\"id\":\"" + ID_YBTRACKING + "\",\"label\":\"YB Events\",\"setnClass\":\"YBTrackingSettings\"}," +
            "{\"code\":\"FA\",\"id\":\"" + ID_FORECASTALERTS + "\",\"label\":\"Forecast Alerts #\",\"paidFeature\":\"basic\"}," +
            "{\"id\":\"" + ID_EXTREMEWEATHERALERTS + "\",\"label\":\"Extreme Weather Alerts #\",\"paidFeature\":\"basic\"}," +
            "{\"id\":\"" + ID_AISDATA + "\",\"label\":\"AIS Data\"}," +
            "{\"id\":\"" + ID_CLIMATEDATA + "\",\"label\":\"Climate Data\"}," +
            "{\"code\":\"Bi\",\"id\":\"" + ID_BILLING + "\",\"label\":\"Billing\"}," +
            "{\"code\":\"Bi\",\"id\":\"" + ID_UPGRADE + "\",\"label\":\"Upgrade\"}," +
            "{\"code\":\"Se\",\"id\":\"" + ID_SETTINGS + "\",\"label\":\"Settings\"}," +
            "{\"id\":\"" + ID_PROFILE + "\",\"label\":\"Profile\"}," +
            "{\"code\":\"FL\",\"id\":\"" + ID_FINDLOCN + "\",\"label\":\"Add Location\"}," +
            "{\"code\":\"FL\",\"id\":\"" + ID_ADDLOCN + "\",\"label\":\"Add Location\"}," +
            "{\"code\":\"FC\",\"id\":\"" + ID_FINDCUSTLOCN + "\",\"label\":\"Custom Location\"}," +
            "{\"code\":\"HC\",\"id\":\"" + ID_HELPCENTRE + "\",\"label\":\"Help Centre\"}," +
            "{\"id\":\"" + ID_VIDEOTUTORIALS + "\",\"label\":\"Video Tutorials\"}," +
            "{\"code\":\"Su\",\"id\":\"" + ID_SUPPORT + "\",\"label\":\"Support\"}," +
            "{\"code\":\"bp\",\"id\":\"" + ID_BASEPAGE + "\",\"label\":\"Base Page\"}," +
            "{\"code\":\"co\",\"id\":\"" + ID_CONSOLE + "\",\"label\":\"Console\"}," +
            "{\"code\":\"wc\",\"id\":\"" + ID_WEBCONSOLE + "\",\"label\":\"Web Console\"}," +
            "{\"id\":\"" + ID_LOGOUT + "\",\"label\":\"Logout\"}," +
            "{\"id\":\"" + ID_HDR_TOOLS + "\",\"label\":\"Tools\",\"isHdr\":\"true\"}," +
            "{\"id\":\"" + ID_HDR_PREFS + "\",\"label\":\"Preferences\",\"isHdr\":\"true\"}," +
            "{\"id\":\"" + ID_HDR_OBSERVATIONS + "\",\"label\":\"Observations\",\"isHdr\":\"true\"}," +
            "{\"id\":\"" + ID_VERSION + "\",\"label\":\"" + ID_VERSION_LABEL + "\"}," +
            "{\"code\":\"NU\",\"id\":\"" + ID_NEXTUPDATE + "\",\"label\":\"Forecast Updates\"}]";

    /**
     * The page entries of the EvleDor (main menu) pages, as parsed from JSON.
     */
    private static volatile JSONArray pagesArray = null;

    /**
     * The page entries are index by internal id, where this is its corresponding entry.
     */
    private static volatile JSONObject pagesJson = null;

    // Private static final instance of this singleton class
    private static final PagesJson INSTANCE = new PagesJson();

    private static Context appContext() {
        return EvleDorApp.getAppContext();
    }

    /**
     * Indicates the base page path for the current platform.
     *
     * @return
     *  The method returns the base page for this platform.
     */
    public static String getBasePath() {
        return "/smartPhone/app";
    }

    /**
     * Retrieves the label text (technically '@string/menu_xxx' text) corresponding to
     * the given input internal Id (as 'id') found within the page entries.
     * <br>
     * If the label has (or will have) a '#' appended to it, then it will indicated
     * in the returned value.
     *
     * @param   id
     *          internal page id, for example pass "WindMap" to get "Wind Map" (default EN-US locale).
     * @return
     *  The method returns the page label corresponding to the input id, which may be null.
     */
    public static String getLabelForPageWithId(String id) {
        // The label stays null unless the page entry has a non-empty 'label'. It may still be
        // replaced by the localized text below.
        String label = null, lclzedLabel;
        boolean hasPound = false;

        do {
            if (id == null) {
                break;
            }

            try {
                JSONObject pageJson = PagesJson.pageWithId(id);
                if (pageJson == null) break;

                // An empty object from pageWithId for an unknown id yields "" here, which is
                // treated as no label.
                label = pageJson.optString(LABEL, "");
                if (TextUtils.isEmpty(label)) {
                    label = null;
                    break;
                }

                // The '#' is only recorded here; the localized text decides what is returned.
                hasPound = label.endsWith("#");

            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "getLabelForPageWithId -- unable to get 'label' for page id: " + id, ex);
            }

        } while (false);

        // For any non-empty id this result is non-empty, since it falls back to the id itself. So
        // the text returned comes from here, and the JSON label contributes only its trailing '#'.
        // For example, "Tables" with no menu_tables string gives "Tables #".
        lclzedLabel = localizeLabel(id, hasPound);
        if (!TextUtils.isEmpty(lclzedLabel)) {
            label = lclzedLabel;
        }

        return label;
    } // end getLabelForPageWithId

    /**
     * Provides a localized label (if available) for the given input id and current locale. If the
     * id is null, then null is returned. Passing hasPound true will ensure the localized label
     * is returned with the trailing '#' character.
     *
     * @param id
     *        internal page id.
     * @param hasPound
     *        true if the page label originally had a '#' suffix.
     * @return
     *  The method returns either a localized label or (if none found) the id itself,
     *  with a '#' suffix added when hasPound is true.
     */
    private static String localizeLabel(String id, boolean hasPound) {
        String menuOption, localizedLabel;

        do {
            if (TextUtils.isEmpty(id)) {
                localizedLabel = id;
            } else {
                // Lowercased with Locale.US so the resource name does not change with the device
                // locale; "WindMap" becomes "menu_windmap".
                menuOption = String.format(Locale.US, "menu_%s", id.toLowerCase(Locale.US));
                localizedLabel = StringUtils.getStringResource(menuOption, appContext());
                if (TextUtils.isEmpty(localizedLabel)) {
                    localizedLabel = id; // no localized label found
                }
            }

            // A space goes before the '#', and none is added if the text already ends with '#'. A
            // null id stays null.
            if (hasPound && (localizedLabel != null) && !localizedLabel.endsWith("#")) {
                // we need to add the '#' if there was one present in orig label
                localizedLabel = localizedLabel + " #";
            }

        } while (false);

        return localizedLabel;
    } // end localizeLabel()

    /**
     * Provides the page id associated with the passed in "title" parameter, which will
     * either be the native ('id') string or localized page name.  If the 'title' parameter is
     * null or there is trouble finding a corresponding page Id, then a null string is returned.
     *
     * @param title
     *  The page title for which the corresponding (internal) page Id is sought.
     * @return
     *  The method returns the corresponding page Id for the given page title, null if
     *  there is trouble finding the id.
     */
    public static String getPageIdFromLabel(String title) {
        JSONArray pagesArray;
        JSONObject aPage;
        String id = null, tempStr, titleStr;
        int idx, pageCount;

        if (TextUtils.isEmpty(title)) {
            return null; // no title passed in
        }

        // A location name could coincide with a page label or id, so it is excluded before any
        // matching.
        if (title.equals(SettingsManager.getCurrentLocationName())) {
            return null; // the current location is not a page
        }

        // Taken before title is replaced by its English form. Label matching below uses this
        // localized, lowercased, trimmed text, while id matching uses the possibly translated
        // title, case-sensitively.
        titleStr = title.toLowerCase().trim();

        // Now, get the corresponding "id" string (if any) for this localized title (below)

        tempStr = menuOptionForTitle(title);
        if (!TextUtils.isEmpty(tempStr)) {
            EnglishStrings eStr = new EnglishStrings();
            String englishTitle = eStr.getEnglishString(tempStr);
            if (!TextUtils.isEmpty(englishTitle)) {
                title = englishTitle;
            }
        }

        try {

            pagesArray = PagesJson.getPagesArray();
            pageCount = (pagesArray == null ? 0 : pagesArray.length());

            for (idx = 0; idx < pageCount; idx++) {

                aPage = pagesArray.optJSONObject(idx);
                if (aPage == null) {
                    continue;
                }

                // id is overwritten on every pass, so after the loop it may hold an unrelated
                // page's id. The idx check below separates a real match from an exhausted loop.
                id = aPage.optString(ID);
                if (!TextUtils.isEmpty(id) && title.equals(id)) {
                    break; // the id found matches the passed in title, break with this 'id'
                }

                tempStr = aPage.optString(LABEL);
                if (!TextUtils.isEmpty(tempStr)) {
                    // The first match in array order wins. FindLocation and AddLocation share the
                    // label "Add Location", so a label match on it finds FindLocation first.
                    if (titleStr.equals(ActionBarManager.stripHashes(tempStr).toLowerCase())) {
                        id = aPage.optString(ID);
                        break; // the (stripped) label matches passed in (stripped) (localized) title...
                    }
                }

            } // end for

            // idx equals pageCount only when no break happened; an empty or null array also lands
            // here.
            if (idx >= pageCount || TextUtils.isEmpty(id)) {
                return null; // no corresponding page id for this 'title' could be found
            }

        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "getPageIdFromLabel -- unable to get 'id' from 'title'", ex);
        }

        return id;
    } // end getPageIdFromLabel()

    /**
     * Provides the singleton instance of this class.
     *
     * @return
     *   The singleton instance of this class is returned.
     */
    public static PagesJson getInstance() {
        return INSTANCE;
    }

    /**
     * Provides the identifier of an internal menu option given the user
     * readable label (of it), compared without whitespace. For example passing
     * in 'WindMap' matches the 'menu_windmap' string resource identifier
     * (English locale).
     *
     * @param title
     *  This is the user readable string which is compared to the menu
     *  option strings in the 'strings.xml' file.
     *
     * @return String
     *  The method returns the internal menu option identifier string.
     */
    private static String menuOptionForTitle(String title) {

        if (TextUtils.isEmpty(title)) {
            return null;
        }

        try {
            // Also checked here because pageWithId calls this method directly, not only through
            // getPageIdFromLabel.
            if (title.equals(SettingsManager.getCurrentLocationName())) {
                return null; // protected against in getPageIdFromLabel also
            }

            String[] menuOptionsArray;
            String tempStr;
            Resources appRes;
            Context context = appContext();

            if (context == null) {
                return null;
            }

            appRes = context.getResources();
            if (appRes == null) {
                return null;
            }

            menuOptionsArray = appRes.getStringArray(R.array.menu_options);
            if (menuOptionsArray == null) {
                return null;
            }

            title = title.toLowerCase(Locale.US);

            for (String menuOption : menuOptionsArray) {
                if (TextUtils.isEmpty(menuOption)) {
                    continue;
                }
                tempStr = StringUtils.getStringResource(menuOption, context);
                // guard against a null resource string
                if (tempStr == null) {
                    tempStr = "";
                }

                // Resource text and title both have all whitespace removed, so "Wind Map",
                // "WindMap" and "windmap" all match. The first match in menu_options order is
                // returned.
                if (title.replaceAll("\\s+", "").equals(tempStr.replaceAll("\\s+", "").toLowerCase(Locale.US))) {
                    return menuOption;
                }
            }

        } catch (Exception ex) {
            // Any failure, such as a missing resource, is logged and treated as no match.
            CLogger.logWithPriority(TAG, Log.ERROR, "PagesJSON.menuOptionForTitle -- problem: ", ex);
        }

        return null;
    } // end menuOptionForTitle()

    /**
     * Provides the page entry for the given (internal) page Id. An empty JSONObject is
     * returned if for some reason a corresponding (or matching) page entry can't be found.
     *
     * @param id
     *  This is the page identifier string (see the 'id' values within JSON).
     *
     * @return JSONObject
     *  The method returns the JSON object for the given page Id.
     *
     * @see #JSON
     */
    public static JSONObject pageWithId(String id) {
        JSONObject pageJSON = null;

        do {
            if (!TextUtils.isEmpty(id)) {

                try {
                    JSONObject pagesJSON = PagesJson.getPagesJSON();
                    // The id is first tried as a title. If a menu string, with whitespace removed,
                    // equals the id ignoring case, the English text of that string with whitespace
                    // removed becomes the lookup key. That key must then equal a JSON 'id', or the
                    // lookup fails.
                    String tempStr, menuOption = menuOptionForTitle(id);
                    if (!TextUtils.isEmpty(menuOption)) {
                        tempStr = new EnglishStrings().getEnglishString(menuOption);
                        if (!TextUtils.isEmpty(tempStr)) {
                            id = tempStr.replaceAll("\\s+", "");
                        }
                    }

                    // A missing key throws JSONException, and a null pagesJSON throws too. Both
                    // are caught, logged as a warning, and end in an empty object.
                    pageJSON = pagesJSON.getJSONObject(id);

                } catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.WARN, "pageWithId -- unable to find page with id: " + "[" + id + "]", ex);
                }

            } else {
                CLogger.log(TAG, Log.ERROR, "pageWithId -- bad 'id' parameter (null/empty).");
                pageJSON = null;
                break;
            }

        } while (false);

        // Never returns null. Callers get an empty object for unknown ids, so opt* reads on it
        // yield their defaults.
        if (pageJSON == null) {
            pageJSON = new JSONObject();
        }

        return pageJSON;
    } // end pageWithId()

    /**
     * Retrieves the settings class corresponding to the input EvleDor page Id except when
     * the corresponding page does not have a "setnClass" key/value entry, in which case null is
     * returned.
     *
     * @param id
     *  Is the EvleDor page Id.
     *
     * @return String
     *  The method either returns the (settings) setnClass corresponding to the id
     *  or null if it can't be found.
     *
     * @see #JSON
     */
    public static String settingsClassForPageWithId(String id) {
        String settingsClass = null;

        do {
            if (id == null) {
                break;
            }

            try {
                JSONObject pageJson = PagesJson.pageWithId(id);
                if (pageJson == null) break;

                // Missing key and empty value both map to null. Unknown ids do too, since
                // pageWithId returns an empty object.
                settingsClass = pageJson.optString(SETN_CLASS, "");
                if (TextUtils.isEmpty(settingsClass)) {
                    settingsClass = null;
                    break;
                }

            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "settingsClassForPageWithId -- unable to get " +
                        "'settingClass' for page id: " + "[" + id + "]", ex);
            }

        } while (false);

        return settingsClass;
    } // end settingsClassForPageWithId()

    /**
     * Determines whether or not the 'updated at' time should be shown on the page or not. The
     * return value is false for a null id.
     *
     * @param id
     *  is the id (i.e. EvleDor page) of the  page for which the 'show time' flag is sought.
     * @return
     *  The method returns true to show the "updated at" message when true, otherwise
     *  false is returned and no such "updated at" message is shown.
     */
    public static boolean showUpdateTimesForPageWithId(String id) {
        JSONObject pageJson;
        boolean showTimes = false;

        if (id != null) {
            try {
                pageJson = PagesJson.pageWithId(id);
                if (pageJson != null) {
                    // Default to 'true' if the property does NOT exist
                    showTimes = pageJson.optBoolean(SHOW_TIME, true);
                }
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "showUpdateTimesForPageWithId -- unable " +
                        "to get 'show time' for page with id: " + id, ex);
            }
        }

        return showTimes;
    } // end showUpdateTimesForPageWithId()

    /**
     * Provides the pages array.
     *
     * @return JSONArray
     *  The method returns the JSON array composed of each page entry retrieved
     *  from the JSON string.
     */
    public static JSONArray getPagesArray() {
        getInstance();

        // Null only when parsing JSON failed in the constructor; callers must handle null.
        if (pagesArray == null) {
            CLogger.log(TAG, Log.WARN, "getPagesArray -- PAGES_ARRAY is null!");
        }

        return pagesArray;
    } // end getPagesArray()

    /**
     * Provides the pages JSON object.
     *
     * @return JSONObject
     *  The method returns the JSON object of indexed page entries retrieved
     *  from the JSON string.
     */
    private static JSONObject getPagesJSON() {
        getInstance();

        // Null only when parsing JSON failed. pageWithId then catches the resulting exception and
        // returns an empty object.
        if (pagesJson == null) {
            CLogger.log(TAG, Log.WARN, "getPagesJSON -- PAGES_JSON is null!");
        }

        return pagesJson;
    } // end getPagesJSON()

    /**
     * Private constructor, sets up the pages array from the JSON string and the pages
     * JSON object indexed by page id.
     * <p></p>
     * @see #JSON
     */
    private PagesJson() {
        JSONObject page;
        int idx, lastIdx;
        String id;

        try {
            // This runs once, during class initialisation, through the INSTANCE field. INSTANCE is
            // declared after the '= null' initialisers of pagesArray and pagesJson, so those have
            // already run and cannot wipe the values set here. Moving INSTANCE above them would
            // reset both fields to null.
            pagesArray = new JSONArray(JSON);
            lastIdx = (pagesArray != null ? pagesArray.length() : 0);

            if (pagesJson == null) {
                pagesJson = new JSONObject();
            }

            // lastIdx becomes the last valid index, so an empty array runs no passes.
            for (idx = 0, lastIdx = lastIdx - 1; idx <= lastIdx; idx++) {
                // Each entry has its own try, so one bad entry is logged and skipped without
                // losing the rest. An entry without an 'id' stays in pagesArray but is not indexed
                // in pagesJson.
                try {
                    page = pagesArray.getJSONObject(idx);
                    if (page == null) {
                        CLogger.log(TAG, Log.ERROR, "PagesJSON <ctor> -- page is null for index: " + idx);
                        continue;
                    }

                    id = page.getString(ID);
                    // setup string resource identifier, e.g. "WindMap" gives "menu_windmap"
                    page.put(RES_ID, "menu_" + id.toLowerCase());

                    pagesJson.put(id, page);
                    continue;

                } catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "PagesJSON <ctor> -- Problem; index: " + idx, ex);
                }
            }

        } catch (JSONException jex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PagesJSON <ctor> -- Failed to setup PAGES_JSON", jex);
        }
    } // end PagesJson()

} // end PagesJson
