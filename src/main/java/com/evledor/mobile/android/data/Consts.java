/*
 * Holds the app's shared string and number constants: server paths, placeholder paths, Intent
 * extra keys, HTTP header and MIME names, JSON keys, request codes and feature flags. It also
 * holds a small amount of logic for choosing a server. setTestServerIndex writes an index into
 * SettingsStore. getTestServerUrl reads that index back on every call and maps it through
 * testServerUrlForIndex, where index 6 reads the volatile local-server URL that
 * setLocalTestServerPort rewrites. isDevOrTestServer works on its own: it parses a URL's host and
 * checks whether the host ends in the test or dev suffix.
 */
package com.evledor.mobile.android.data;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.OkDialog;
import com.evledor.util.YesNoDialog;

import java.net.URL;

/**
 * The annotation only silences the IDE inspection that suggests narrower visibility; every member
 * stays as declared.
 */
@SuppressWarnings("WeakerAccess")
public class Consts {
    /**
     * Log tag passed to CLogger by the server methods at the end of the class.
     */
    public static final String TAG = "Consts";

    /**
     * Source labels. SRC_UNKNOWN is set off by dashes, so it cannot be mistaken for a real source
     * name.
     */
    public static final String SRC_NOTIFICATION = "Notification";
    public static final String SRC_DEEPLINK = "DeepLink";
    public static final String SRC_UNKNOWN = "-unknown-source-";

    /**
     * Intent extra keys. Every value in this group differs from the others, so several extras can
     * sit in one Intent without overwriting each other.
     */
    public static final String EXTRA_URL = "com.evledor.mobile.android.menu.EXTRA_URL";
    public static final String EXTRA_TITLE = "com.evledor.mobile.android.menu.EXTRA_TITLE";
    public static final String BACK_TARGET = "com.evledor.back.target";

    public static final String EXTRA_ID = "com.evledor.mobile.android.menu.EXTRA_ID";
    public static final String EXTRA_MAPPINGNAME = "com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME";

    public static final String EXTRA_LOGIN_REASON = "com.evledor.mobile.android.EXTRA_LOGIN_REASON";
    public static final String EXTRA_SETTINGSNAME = "com.evledor.mobile.android.menu.EXTRA_SETTINGSNAME";
    public static final String EXTRA_SHOWDEPTPREFS = "routetime.EXTRA_SHOWDEPTPREFS";
    public static final String EXTRA_SHOWUPDATETIMES = "com.evledor.mobile.android.menu.EXTRA_SHOWUPDATETIMES";
    public static final String EXTRA_DEVSETN_CALLER = "com.evledor.mobile.android.EXTRA_DEVSETN_CALLER";
    public static final String EXTRA_EXIT_APP = "com.evledor.mobile.android.EXIT_APP";
    public static final String EXTRA_FINISH_ACTIVITY = "com.evledor.mobile.android.EXTRA_FINISH_ACTIVITY";
    public static final String EXTRA_DEEPURL = "com.evledor.mobile.android.menu.EXTRA_DEEPURL";
    public static final String EXTRA_DEEPLINK_SOURCE = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_SOURCE";
    public static final String EXTRA_DEEPLINK_SELECTION = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_SELECTION";
    public static final String EXTRA_DEEPLINK_LOCATION = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_LOCATION";
    public static final String EXTRA_DEEPLINK_FRAGMENT = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_FRAGMENT";

    /**
     * These page ids are the same words that the Introduction, HelpCentre, VideoTutorials and
     * Support placeholders append to NATIVE_URL_PREFIX. Those placeholders repeat the words as
     * literals, so renaming an id here does not change them.
     */
    public static final String ID_INTRODUCTION = "Introduction";
    public static final String ID_VIDEOTUTORIALS = "VideoTutorials";
    public static final String ID_HELPCENTRE = "HelpCentre";
    public static final String ID_TABLES = "Tables";
    public static final String ID_SUPPORT = "Support";

    /**
     * Standard HTTP header names, spelled exactly as they appear on the wire.
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String COOKIE = "Cookie";
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String USER_AGENT = "User-Agent";

    public static final String LOGOUT_PAGE = "/logout";
    public static final String LOGIN_PAGE = "/login";
    /**
     * SMARTPHONE_LOGIN is the bare path that EVLEDOR_START_URL builds on.
     * SMARTPHONE_LOGIN_PAGE below is the same path with the no_intro argument added.
     */
    private static final String SMARTPHONEDATA = "/smartPhoneData";
    private static final String SMARTPHONE_LOGIN = "/login/smartPhoneData";
    /**
     * This holds the text of SMARTPHONE_LOGIN plus LOGIN_NO_INTRO_FIRST_ARG, written out in full,
     * so editing either of those does not update this value.
     */
    public static final String SMARTPHONE_LOGIN_PAGE = "/login/smartPhoneData?no_intro=1";
    /**
     * ALERTS_PAGE and LOCATIONS_PAGE hold the same path, so a URL compared against one also
     * matches the other.
     */
    public static final String ALERTS_PAGE = "/location";
    public static final String LOCATIONS_PAGE = "/location";
    public static final String ADD_LOCATION_PAGE = "/location/add";
    public static final String GPS_TRACKING_PAGE = "/tracking/unit";
    public static final String TRACKING_PAGE = "/tracking";
    public static final String TRIP_PAGE = "/trip";
    public static final String PAGES_REFRESHED = "PagesRefreshed";
    public static final String ROUTING_PAGE = "/gmap/router";
    public static final String OBSERVATIONS_PAGE = "/metar";
    /**
     * OBSERVATIONS_GRAPH ends in a slash so a code can follow it; the next constant is this path
     * with "TE" appended.
     */
    public static final String OBSERVATIONS_GRAPH = "/metar/graphDisplay/";
    public static final String OBSERVATIONS_GRAPH_TAMIKI_ESTUARY = "/metar/graphDisplay/TE";
    public static final String GRAPHS_PAGE = "/graphs/all";
    public static final String ATLAS_TEST_URL = "/atlas/test";
    /**
     * Both delete paths end in a slash, ready for one more path segment to be appended.
     */
    public static final String EVLEDOR_DELETE_TRK_DATA_URL = "/smartPhone/tracking/delete/";
    public static final String EVLEDOR_DELETE_LOCN_URL = "/smartPhone/location/delete/";

    public static final String UNITS_PAGE = "/changeUnits";
    /**
     * Ends in "?", so the caller appends the query arguments directly.
     */
    public static final String REGISTRATION_SCREEN_URL = "/register/free/yourDetails?";
    public static final String REGISTRATION_DELETED = "/login/registrationDeleted";
    public static final String LOGOUT_LOGIN_PAGE = "/logout/next/login/smartPhoneData&no_intro=1";
    /**
     * Ends in "=", so the tracking value is concatenated straight after it.
     */
    public static final String GPS_TOGGLE_STATE_PAGE = "/smartPhone/json?trackingEnabled=";
    public static final String LOGIN_NEXT = "/login?next=/login/smartPhoneData";
    /**
     * Equals LOGIN_NEXT followed by LOGIN_NO_INTRO_ADDED_ARG, written as a literal. Because the
     * next= argument already opens the query, no_intro joins it with "&".
     */
    public static final String CLIENT_LOGIN_PREFIX = "/login?next=/login/smartPhoneData&no_intro=1";
    public static final String NEEDS_LOGIN_PAGE = "/smartPhone/json";
    /**
     * GET and POST forms share the "/smartPhone/data/" path. The GET form already opens the query
     * with "?get=", so the requested key is appended to it.
     */
    public static final String EVLEDOR_GET_DATA_PAGE = "/smartPhone/data/?get=";
    public static final String EVLEDOR_POST_DATA_PAGE = "/smartPhone/data/";
    public static final String EVLEDOR_APP_PAGE = "/smartPhone/app";
    public static final String SMARTPHONEDATA_PAGE = "/smartPhone/json?get";
    /**
     * Most placeholder paths below are built on this prefix, so a single startsWith test can tell
     * them apart from server paths. The gps values and the PACKAGE values are plain literals that
     * do not carry it.
     */
    public static final String NATIVE_URL_PREFIX = "/native-";
    public static final String PLACEHOLDER_ADD_LOCATION_URL = NATIVE_URL_PREFIX + "add-location";
    public static final String PLACEHOLDER_SELECT_LOCATION_URL = NATIVE_URL_PREFIX + "select-location";
    public static final String PLACEHOLDER_DEV_SETTINGS_URL = NATIVE_URL_PREFIX + "dev-settings";
    public static final String PLACEHOLDER_TEST_SETTINGS_URL = NATIVE_URL_PREFIX + "test-settings";
    public static final String PLACEHOLDER_REFRESH_MENU_URL = NATIVE_URL_PREFIX + "refresh-menu";
    public static final String PLACEHOLDER_RESET_RATING_URL = NATIVE_URL_PREFIX + "reset-rating";
    public static final String PLACEHOLDER_DUMP_DATAMGR_URL = NATIVE_URL_PREFIX + "dump-data";
    public static final String PLACEHOLDER_CLEAR_DATAMGR_URL = NATIVE_URL_PREFIX + "clear-data";
    public static final String PLACEHOLDER_DUMP_SETNMGR_URL = NATIVE_URL_PREFIX + "dump-setn";
    public static final String PLACEHOLDER_DUMP_LOCATIONS_URL = NATIVE_URL_PREFIX + "dump-locations";
    public static final String PLACEHOLDER_FORECAST_SETTINGS_URL = NATIVE_URL_PREFIX + "forecast-settings";
    public static final String PLACEHOLDER_GENERAL_SETTINGS_URL = NATIVE_URL_PREFIX + "general-settings";
    public static final String PLACEHOLDER_CLEAR_WEBCACHE_URL = NATIVE_URL_PREFIX + "clear-web-cache";
    public static final String PLACEHOLDER_VERSION_NUMBER_URL = NATIVE_URL_PREFIX + "version-number";
    /**
     * These two gps paths do not start with NATIVE_URL_PREFIX, so a prefix test alone does not
     * catch them.
     */
    public static final String PLACEHOLDER_GPS_TOGGLE_URL = "/gps-toggle";
    public static final String PLACEHOLDER_ENABLE_GPS = "/gps-on";

    public static final String PLACEHOLDER_PS_PWAPP_LISTING_URL = NATIVE_URL_PREFIX + "playstore-pwclient-app";
    public static final String PLACEHOLDER_LOGIN_URL = NATIVE_URL_PREFIX + "login";
    public static final String PLACEHOLDER_LOGOUT_SCREEN_URL = NATIVE_URL_PREFIX + "logout";
    public static final String PLACEHOLDER_INTRODUCTION_URL = NATIVE_URL_PREFIX + "Introduction";
    /**
     * The prefix already ends in "-" and this suffix starts with "/", so the value becomes
     * "/native-/android-billing". PLACEHOLDER_BILLING_UPGRADE_URL below holds the identical
     * string, so the two cannot be told apart by comparison.
     */
    public static final String PLACEHOLDER_BILLING_SCREEN_URL = NATIVE_URL_PREFIX + "/android-billing";
    public static final String PLACEHOLDER_HELPCENTRE_SCREEN_URL = NATIVE_URL_PREFIX + "HelpCentre";
    public static final String PLACEHOLDER_VIDEO_TUTORIAL_URL = NATIVE_URL_PREFIX + "VideoTutorials";
    public static final String PLACEHOLDER_SUPPORT_SCREEN_URL = NATIVE_URL_PREFIX + "Support";
    public static final String PLACEHOLDER_RESET_APPSFLYER_URL = NATIVE_URL_PREFIX + "reset-appsflyer-vars";
    public static final String PLACEHOLDER_TOGGLE_GOOGLESTORE_URL = NATIVE_URL_PREFIX + "toogle-google-store";
    public static final String PLACEHOLDER_RESET_REVENUECAT_URL = NATIVE_URL_PREFIX + "reset-google-store";
    public static final String PLACEHOLDER_TOGGLE_OFFLINE_URL = NATIVE_URL_PREFIX + "toggle-offline";

    public static final String PLACEHOLDER_BILLING_UPGRADE_URL = NATIVE_URL_PREFIX + "/android-billing";

    /**
     * Gives "/native-/android-onopen". PLACEHOLDER_PACKAGE_ONOPEN_URL near the end is
     * "/android-onopen", so an equality test against one never matches the other. The same holds
     * for the addlocn and trial pairs.
     */
    public static final String PLACEHOLDER_BILLING_ONOPEN = NATIVE_URL_PREFIX + "/android-onopen";

    public static final String PLACEHOLDER_BILLING_ADDLOCN = NATIVE_URL_PREFIX + "/android-addlocn";

    public static final String PLACEHOLDER_BILLING_TRIAL = NATIVE_URL_PREFIX + "/android-trial";

    /**
     * Unlike the billing placeholders above, this one has no NATIVE_URL_PREFIX.
     */
    public static final String PLACEHOLDER_PACKAGE_UPGRADE2_URL = "/android-usa";

    /**
     * The no_intro argument without a separator. The two private constants below prefix it with
     * "?" or "&" depending on whether it opens the query or follows another argument.
     */
    public static final String NO_INTRO = "no_intro=1";
    public static final String EVLEDOR_HELP_SECTION = "200053759-Android-App";
    /**
     * Body pieces for the data requests. The "&" variant is the form used after a first pair, so
     * "get=" + a + "&set=" + b gives "get=a&set=b".
     */
    public static final String EVLEDOR_GET_POSTDATA = "get=";
    public static final String EVLEDOR_SET_UPDATEDSETTINGS_POSTDATA = "set=";
    public static final String EVLEDOR_SET_DATA_EXTRA = "&set=";
    /**
     * Billing body pieces. "data=" opens the body and "&retryCount=" follows it, for example
     * "data=x&retryCount=2".
     */
    public static final String EVLEDOR_BILLING_DATA_POSTDATA = "data=";
    public static final String EVLEDOR_BILLING_DATA_EXTRA_POSTDATA = "&retryCount=";
    public static final String GOOGLE = "Google";
    public static final String AMAZON = "Amazon";
    public static final String ROCKCHIP = "rockchip";
    public static final String BANDG = "BandG";
    public static final String RAYMARINE = "Raymarine";
    public static final String ANDROID_SOURCE = "ANDR";
    public static final String DEVICE_MFR = "deviceMfr";
    public static final String PWAPP_PAGE_TABLES = "Tables";
    /**
     * Bare scheme names without "://", for comparing against a scheme already parsed out of a URI.
     * FILE, HTTP and HTTPS further down include "://" for prefix tests on whole strings.
     */
    public static final String CHROME_URI_SCHEME = "chrome";
    public static final String ABOUT_URI_SCHEME = "about";
    public static final String FILE_URI_SCHEME = "file";

    /**
     * Choose FIRST_ARG when the URL has no "?" yet, for example "/login/smartPhoneData" +
     * "?no_intro=1". Choose ADDED_ARG when a query already exists, for example "...?next=x" +
     * "&no_intro=1".
     */
    private static final String LOGIN_NO_INTRO_FIRST_ARG = "?" + NO_INTRO;
    private static final String LOGIN_NO_INTRO_ADDED_ARG = "&" + NO_INTRO;

    /**
     * The nine standard HTTP request method names, in upper case as HTTP requires.
     */
    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String HEAD = "HEAD";
    public static final String OPTIONS = "OPTIONS";
    public static final String PUT = "PUT";
    public static final String PATCH = "PATCH";
    public static final String DELETE = "DELETE";
    public static final String TRACE = "TRACE";
    public static final String CONNECT = "CONNECT";

    /**
     * Conditional and partial-content headers; IF_RANGE pairs with RANGE, and the reply to a range
     * request carries CONTENT_RANGE.
     */
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String IF_RANGE = "If-Range";
    public static final String LAST_MODIFIED = "Last-Modified";

    public static final String ACCEPT = "Accept";
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    public static final String CACHE_CONTROL = "Cache-Control";
    /**
     * Cache-Control value that forbids storing a response and demands revalidation before any
     * reuse.
     */
    public static final String NO_CACHE = "no-cache, no-store, must-revalidate";

    public static final String CONTENT_TYPE  = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String RANGE = "Range";
    public static final String CONTENT_RANGE = "Content-Range";

    /**
     * Accept and Content-Type values. ANY and IMG_MIME are wildcards for Accept, and IMG_SLASH is
     * a prefix for testing whether a concrete type is an image.
     */
    public static final String ANY = "*/*";
    public static final String IMG_MIME = "image/*";
    public static final String IMG_SLASH = "image/";
    public static final String HTML_MIME = "text/html";
    public static final String XML_MIME = "application/xhtml+xml";
    public static final String SVG_MIME = "image/svg+xml";
    public static final String CSS_MIME = "text/css";
    public static final String JS_MIME = "text/javascript";
    public static final String JSON_MIME_TYPE = "application/json";
    public static final String PNG_MIME = "image/png";
    public static final String JPEG_MIME = "image/jpeg";
    public static final String FONT_MIME = "application/x-font-opentype";
    public static final String GIF_MIME = "image/gif";
    public static final String ICO_MIME = "image/x-icon";
    /**
     * Despite the name, the value is the form-encoding type, which matches bodies built from the
     * "get=" and "set=" pairs above.
     */
    public static final String JSON_POST_TYPE = "application/x-www-form-urlencoded";
    /**
     * The generic binary type; nothing in the value is specific to the format the name mentions.
     */
    public static final String GRIB_MIME = "application/octet-stream";
    public static final String VECTOR_MIME = "application/x-protobuf";
    public static final String GPX_MIME = "application/gpx+xml";
    /**
     * File extensions without the leading dot; both "jpeg" and "jpg" exist so either spelling can
     * be matched.
     */
    public static final String JPEG = "jpeg";
    public static final String JPG = "jpg";
    public static final String PNG = "png";
    public static final String GIF = "gif";
    public static final String TXT = "txt";

    /**
     * The directory ends in a slash, so joining the two gives "exported/pwclient-route.gpx" with
     * no separator needed.
     */
    public static final String ROUTE_EXPORT_DIR = "exported/";
    public static final String ROUTE_EXPORT_FILENAME = "pwclient-route.gpx";

    /**
     * The HTTP status code for a successful request.
     */
    public static final int HTTP_OK = 200;

    /**
     * Keys read from push and message payloads.
     */
    public static final String TITLE_KEY = "title";
    public static final String MESSAGE_KEY = "message";
    public static final String BODY_KEY = "body";
    public static final String MAPAREAID_KEY = "mapAreaId";
    public static final String PAGE_KEY = "page";
    public static final String ALERT_KEY = "alert";

    /**
     * Holds the same text as MESSAGE_KEY, so both name the same payload field.
     */
    public static final String C2DM_MESSAGE_EXTRA = "message";
    /**
     * Keys with the package-style prefix are Intent or bundle keys; the short capitalised names
     * below are data-store entry names.
     */
    public static final String CHANGED_PREFS_LIST = "com.evledor.pref.change.list";
    public static final String CHANGED_LOCN_LIST = "com.evledor.locn.change.list";
    public static final String BILLING_PURCHASES = "BillingPurchases";
    public static final String BILLING_PRODUCT_IDS = "com.evledor.billing.product.ids";
    public static final String BILLING_SELECTION = "com.evledor.billing.product.selection";
    public static final String BOAT_POLARS = "PredefinedBoatPolars";
    public static final String DATA_LOCATIONS = "Locations";
    public static final String DATA_ROUTE_EXPORT = "RouteExport";
    public static final String UPDATED_SETTINGS = "UpdatedSettings";
    public static final String USER_FORECAST_KEYS = "UserForecastKeys";
    public static final String PAGE_URL_MAPPINGS = "PageUrlMappings";
    public static final String TILE_CACHE = "Internal_TileCache";
    public static final String DATA_RATINGINFO = "RatingInfo";
    public static final String DATA_LOCATIONTIMEZONE = "CurrentLocationTimezone";
    public static final String DATA_LOCATIONFORECASTDOMAINS = "CurrentLocationDomains";
    public static final String PAGES = "Pages";
    public static final String SIZE = "size";
    public static final String TIME = "time";
    public static final String LIST_SECTION = "com.evledor.list.section";
    public static final String MENU = "Menu";

    /**
     * Scheme prefixes including "://", for startsWith tests on whole URL strings.
     */
    public static final String FILE = "file://";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    /**
     * A single ellipsis character (U+2026), one character wide, unlike three dots.
     */
    public static final String ELLIPSIS = "\u2026";
    public static final String ROUTER_INITAL_VALUES = "routerInitialValues";
    public static final String WEATHER_ROUTING_RESULT = "F-WR-Result";
    public static final String ROUTER_OUTPUT = "routerOutput";
    public static final String TIMER_START_FAILED = "timer_start_error";

    public static final String WORLD_MAG_MODEL = "WorldMagneticModel";

    public static final String GEOLOCATION = "GeoLocation";

    /**
     * Keys used in JSON objects exchanged with the server and the web pages.
     */
    public static final String JSON_ID = "id";
    public static final String JSON_LABEL = "label";
    public static final String JSON_SRC_TAG = "src";

    public static final String JSON_ERROR_TAG = "error";
    public static final String JSON_FORMAT_TAG = "format";
    public static final String JSON_NEEDS_LOGIN_TAG = "needsLogin";
    public static final String JSON_STATUS_TAG = "status";

    public static final String JSON_REMAINING_TAG = "remaining";
    public static final String JSON_SIGNED_DATA_TAG = "signedData";
    public static final String JSON_COMPLETED_TAG = "purchaseComplete";
    public static final String JSON_CONSUMED_TAG = "consumedPurchase";
    public static final String JSON_VALID_SIGNATURE_TAG = "validSignature";
    public static final String JSON_NOTIFIED_TAG = "notifiedServer";
    public static final String JSON_STATUS_MSG_TAG = "statusMessage";
    public static final String JSON_PRODUCT_ID_TAG = "productId";
    public static final String JSON_PRODUCT_NAME_TAG = "productName";
    public static final String JSON_BILLING_STATE_TAG = "billingState";
    public static final String JSON_TRANSACTION_STATE_TAG = "transactionState";
    public static final String JSON_TRANSACTION_TIME_TAG = "transactionTime";
    public static final String JSON_USER_TOKEN_TAG = "userToken";
    public static final String JSON_SUCCESS_URL_TAG = "successUrl";
    public static final String JSON_SPINNER_POSITION_TAG = "spinnerPosition";
    public static final String JSON_DATA_TAG = "data";
    public static final String JSON_DATA_TS_TAG = "dataT";
    public static final String JSON_SETTINGS_TAG = "settings";
    public static final String JSON_TARGET_INDEX_TAG = "targetIndex";
    public static final String JSON_ERROR_MSG_TAG = "errorMessage";

    /**
     * Values expected under JSON_STATUS_TAG.
     */
    public static final String JSON_STATUS_OK = "OK";
    public static final String JSON_STATUS_FAILED = "FAILED";

    public static final String JSON_DATA = "com.evledor.smartphone.data";

    public static final String APPLICATION_NAME = "MarineApp";
    public static final String APPLICATION_TITLE = "MarineApp App";

    public static final String DEVICE_REGISTRATION_URL = "/register/device";
    public static final String FCM_REGISTER_PAGE = "/alerts/android/fcm";
    public static final String INAPP_PURCHASE_PAGE = "/register/inApp";
    public static final String C2DM_SENDER = "push.sender@mail.example";
    public static final String DEVICE_REGISTRATION_ID_PREFIX = "pwid";
    public static final String DEVICE_REGISTRATION_APP_NAME = "MarineApp";

    /**
     * Activity request codes. The valid ones are all distinct, so the result handler can tell
     * which activity returned; -1 marks no request.
     */
    public static final int PWRC_INVALID_ID = -1;
    public static final int PWRC_CLIENT_ACTIVITY = 1000;
    public static final int PWRC_MENU_ACTIVITY = 1007;
    public static final int PWRC_BOATTYPE_SETTING_ACTIVITY = 1018;
    public static final int PWRC_LOCATIONS_ACTIVITY = 1019;
    public static final int PWRC_TRIPPLAN_SETTING_ACTIVITY = 1020;
    public static final int PWRC_GRAPHS_ACTIVITY = 1035;
    public static final int PWRC_OBSERVATIONS_ACTIVITY = 1034;
    public static final int PWRC_CAMERA_ACTIVITY = 1050;

    public static final int PWRC_TESTING_SETTINGS_ACTIVITY = 1040;

    public static final int PWRC_ADD_LOCATION_ACTIVITY = 1033;

    public static final int PWRC_LOGIN_ACTIVITY = 1031;

    /**
     * These take their values from the dialog classes, so they stay equal to whatever codes those
     * dialogs report.
     */
    public static final int ORC_OK_DIALOG = OkDialog.OK_REQUEST_CODE;
    public static final int ORC_YES_NO_DIALOG = YesNoDialog.YES_NO_REQUEST_CODE;

    /**
     * User-facing error texts.
     */
    public static final String ERROR_500_ERROR =
            "The server is unable to handle your request at this time, please try again later.";
    public static final String ERROR_MISSING_DATA =
            "Expected data was not available, please try again later";
    /**
     * Ends in a space, so a detail appended directly reads as a following sentence.
     */
    public static final String ERROR_GENERAL_ERROR =
            "Cannot connect to MarineApp. ";
    public static final String ERROR_WEBVIEW_LOADING_FAILED =
            "Unable to display content.";
    public static final String ERROR_NO_ERROR = "";

    public static final String GZIP = "gzip";
    public static final String BZIP2 = "bzip2";
    public static final String ALL = "*";


    /**
     * Production hosts. Being compile-time constants, they do not follow the test server
     * selection.
     */
    public static final String EVLEDOR_LIVE_URL = "https://iphone.marineapp.example";
    public static final String FORECAST_LIVE_URL = "https://forecast.marineapp.example";

    /**
     * The test hosts are private and are reached only through testServerUrlForIndex, by indices 0
     * to 5.
     */
    private static final String EVLEDOR_TEST_0_URL = "https://iphone-alpha-test.marineapp.example";
    private static final String EVLEDOR_TEST_1_URL = "https://iphone-branch-alpha-test.marineapp.example";
    private static final String EVLEDOR_TEST_2_URL = "https://iphone-beta-test.marineapp.example";
    private static final String EVLEDOR_TEST_3_URL = "https://gamma-dev.marineapp.example";
    private static final String EVLEDOR_TEST_4_URL = "https://delta-dev.marineapp.example";
    private static final String EVLEDOR_TEST_5_URL = "https://epsilon-dev.marineapp.example";

    /**
     * Test server index 6 selects the local stand-in server (stubs/server): plain http to the
     * basic-auth test host, which the test JVM's hosts file resolves to this machine, at the port
     * the server was started on (tests start it on a free port).
     */
    public static final int LOCAL_TEST_SERVER_INDEX = 6;
    /**
     * Ends in ":", so appending a port number yields scheme, host and port in one string.
     */
    private static final String LOCAL_TEST_SERVER_HOST = "http://forecast-host.example:";
    /**
     * Starts at port 8080 until setLocalTestServerPort runs. It is volatile so that a port written
     * on one thread is seen by testServerUrlForIndex on another.
     */
    private static volatile String localTestServerUrl = LOCAL_TEST_SERVER_HOST + 8080;

    /**
     * The port is not range-checked; for example 54321 gives the host prefix followed by "54321".
     * Call this before the URL is requested, because testServerUrlForIndex reads the field at call
     * time.
     */
    public static void setLocalTestServerPort(int port) {
        localTestServerUrl = LOCAL_TEST_SERVER_HOST + port;
    }

    /**
     * A compile-time constant: classes that read it take its value when they are built, so
     * changing it requires rebuilding them.
     */
    public static final boolean PUSH_NOTIFICATIONS_ENABLED = true;

    public static final String PUSH_NOTIFICATION_TEST_PAGE = "/alerts/iphone/test";

    // Live server start url
    public static final String EVLEDOR_START_URL = EVLEDOR_LIVE_URL + SMARTPHONE_LOGIN;

    /**
     * Pages bundled in the app's assets. Each starts with ASSETS_FILE_PREFIX.
     */
    public static final String EVLEDOR_SPLASH_PAGE = "file:///android_asset/html/splash.html";
    public static final String EVLEDOR_LOCAL_APP_TEST_PAGE = "file:///android_asset/html/local.html";
    public static final String EVLEDOR_LOCAL_CHOOSE_MENU_PAGE = "file:///android_asset/html/choose_from_menu.html";
    public static final String EVLEDOR_LOCAL_UPLOAD_TEST_PAGE = "file:///android_asset/html/fileupload_test.html";
    public static final String EVLEDOR_OFFLINE_PAGE = "file:///android_asset/html/offline.html";
    public static final String EVLEDOR_ONLINE_PAGE = "file:///android_asset/html/online.html";
    public static final String EVLEDOR_CONNECTION_ERROR_PAGE = "file:///android_asset/html/connection_error.html";

    public static final String INVALID_SETTING_NAME = "invalid";

    public static final String CHROME_APP_CACHE_PAGE = "chrome://appcache-internals/";
    public static final String FILE_SCHEME = "file";
    public static final String HTTP_SCHEME = "http";
    public static final String ABOUT_BLANK_URL = "about:blank";
    /**
     * A path that is never meant to resolve to a real page.
     */
    public static final String INVALID_URL = "/dontloadthisnonsense";
    public static final String ASSETS_DIRNAME = "android_asset/"; // mind the trailing slash!
    public static final String ASSETS_FILE_PREFIX = FILE + "/" + ASSETS_DIRNAME;
    /**
     * A custom scheme. java.net.URL rejects unknown protocols, so isDevOrTestServer returns false
     * for such a URL.
     */
    public static final String PWC_UPLOADS_PREFIX = "pwclient:///uploads/";

    /**
     * Both sentinels are -1, so either can be tested against a lookup that returns -1 for no
     * match.
     */
    public static final int INVALID_URL_INDEX = -1;
    public static final int NOT_FOUND_INDEX = -1;
    public static final boolean JS_INJECTION_LOG_OUTPUT = false;
    /**
     * Names of callbacks exchanged with the JavaScript in the web views. They must match the page
     * script spelling exactly, including case.
     */
    public static final String JS_CALLBACK_CLEAR_DATA = "clearData";
    public static final String JS_CALLBACK_EXPORT_ROUTE = "exportRoute";
    public static final String JS_CALLBACK_FIND_LOCN = "findLocation";
    public static final String JS_CALLBACK_IGNORE_KEY = "ignoreUpdatedKey";
    public static final String JS_CALLBACK_IGNORE_KEYS = "ignoreUpdatedKeys";
    public static final String JS_CALLBACK_LOG = "log";
    public static final String JS_CALLBACK_PAUSE_UPDATES = "pauseUpdates";
    public static final String JS_CALLBACK_RESUME_UPDATES = "resumeUpdates";
    public static final String JS_CALLBACK_REQUEST_DATA = "requestData";
    public static final String JS_CALLBACK_REQUEST_SETTINGS = "requestSettings";
    public static final String JS_CALLBACK_REQUEST_PHOTO = "requestUserPhotoURL";
    public static final String JS_CALLBACK_ALERT_MSG = "alertMessage";
    public static final String JS_CALLBACK_CONFIRM_MSG = "confirmMessage";
    public static final String JS_CALLBACK_PROMPT_MSG = "promptMessage";
    public static final String JS_CALLBACK_OPEN_MESSENGER = "openIntercomMessenger";
    public static final String JS_CALLBACK_OPEN_ARTICLE = "openIntercomArticle";
    public static final String JS_CALLBACK_SET_DATA = "setData";
    public static final String JS_CALLBACK_SET_SETTING = "setSetting";
    public static final String JS_CALLBACK_SET_SETTINGS = "setSettings";
    public static final String JS_CALLBACK_ENABLE_SETTINGS = "fakeEnableSettings";
    public static final String JS_CALLBACK_UPGRADE = "upgrade";

    /**
     * Intent extra keys for the billing and sub-webview screens.
     */
    public static final String BILLING_FEATURENAME = "com.evledor.billing.upgrade.featurename";
    public static final String BILLING_UNIQUE_ID = "com.evledor.billing.id";

    public static final String BILLING_SUCCESS_URL = "com.evledor.billing.success.url";
    public static final String NEW_URL = "com.evledor.webview.url";
    public static final String HAS_SECOND_BUTTON = "com.evledor.webview.has.button";
    public static final String SUBVIEW_PAGETITLE = "com.evledor.webview.page.title";

    public static final String SUBVIEW_ORIENTATION = "com.evledor.webview.page.orientation";

    public static final String SUBVIEW_BUTTON_URLS = "com.evledor.webview.button.urls";
    public static final String SUBVIEW_BUTTON_NAMES = "com.evledor.webview.button.names";
    public static final String SUBVIEW_URL_INDEX = "com.evledor.webview.button.url.index";

    /**
     * Charset name for byte and string conversions.
     */
    public static final String UTF8 = "UTF-8";

    @Keep
    public static final String PRINTABLE_NULL = "-null-";
    @Keep
    public static final String NULL_CLASSNAME = "-null-classname-";
    @Keep
    public static final String NULL_THREAD = "-null-thread-";

    /**
     * These are ints. A product taken in int can overflow: 3 seconds in nanoseconds, 3 *
     * MSEC_PER_SEC * NSEC_PER_MSEC = 3,000,000,000, is already past the int range, so such
     * products need long. Dividing a nanosecond interval by NSEC_PER_MSEC gives milliseconds, for
     * example 5,000,000 / 1,000,000 = 5.
     */
    public static final int SEC_PER_MIN = 60;
    public static final int NSEC_PER_MSEC = 1000000;
    public static final int MSEC_PER_SEC = 1000;

    /**
     * Unlike the final flags, these are plain mutable statics. Any code can reassign them at run
     * time, and every reader sees the one shared value without any synchronization.
     */
    public static boolean isPrimaryEnabled = true;
    public static boolean isSecondaryEnabled = false;
    public static boolean isTertiaryEnabled = false;

    public static boolean isQuaternaryEnabled = true;

    /**
     * getTestServerUrl maps only indices 0 to 6 to a server. Any other index there yields an empty
     * URL.
     */
    public static void setTestServerIndex(int index) {
        // The index is kept only in SettingsStore, and nothing here caches it, so the next
        // getTestServerUrl call sees the new value.
        SettingsStore.getInstance().setTestServerIndex(index);
    }

    /**
     * The server prefix: the live server when the live site is selected, else the test server of
     * the selected index.
     */
    public static String getTestServerName() {
        return AppUtils.makeFullUrl("", SettingsStore.getInstance().isLiveSite());
    }

    /**
     * An index outside 0 to 6 gives an empty string, so callers must check for empty before
     * building a request from it.
     */
    public static String getTestServerUrl() {
        // Reads the index on each call instead of keeping it, so a change made through
        // setTestServerIndex takes effect immediately.
        int index = SettingsStore.getInstance().getTestServerIndex();
        return testServerUrlForIndex(index);
    }

    /**
     * A fixed switch from index to base URL. For example, index 2 gives the beta test host, and 7
     * or -1 fall through to the error branch.
     */
    private static String testServerUrlForIndex(int index) {
        String url;

        switch (index) {
            case 0:
                url = EVLEDOR_TEST_0_URL;
                break;
            case 1:
                url = EVLEDOR_TEST_1_URL;
                break;
            case 2:
                url = EVLEDOR_TEST_2_URL;
                break;
            case 3:
                url = EVLEDOR_TEST_3_URL;
                break;
            case 4:
                url = EVLEDOR_TEST_4_URL;
                break;
            case 5:
                url = EVLEDOR_TEST_5_URL;
                break;
            // Reads the volatile field now, so a port set after start-up is reflected here.
            case LOCAL_TEST_SERVER_INDEX:
                url = localTestServerUrl;
                break;
            default:
                // Logs and returns an empty URL instead of throwing, which leaves the empty check
                // to callers.
                CLogger.log(TAG, Log.ERROR, "getTestServerUrl -- unrecognized index value!");
                url = "";
        }

        return url;
    }

    // return true for urls known to be intended for a dev or test server
    public static boolean isDevOrTestServer(String url) {
        // Null or empty input is logged and treated as not a test server.
        if (TextUtils.isEmpty(url)) {
            CLogger.log(TAG, Log.ERROR, "isDevOrTestServer -- url can't be null/empty! Returning 'false'");
            return false;
        }

        // Suffix tags with a leading dash: a host counts only when a label ends in "-test" or
        // "-dev" directly before the domain.
        String testTag = "-test.marineapp.example";
        String devTag = "-dev.marineapp.example";
        String serverName;

        try {
            if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                url = "http://" + url;
            }

            serverName = new URL(url).getHost();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "isDevOrTestServer -- problem: ", e);
            // A URL that cannot be parsed, such as one with an unknown scheme, falls back to
            // PRINTABLE_NULL, which ends in neither tag and so yields false.
            serverName = PRINTABLE_NULL;
        }

        try {
            // The test tag is checked first, and the first match returns true. An exception in
            // either check is logged and counts as no match.
            if (serverName.endsWith(testTag)) return true;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "isDevOrTestServer -- problem: ", e);
        }

        try {
            if (serverName.endsWith(devTag)) return true;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "isDevOrTestServer -- problem: ", e);
        }

        // Reached for the production host and for any other host that ends in neither tag.
        return false;
    }

    /**
     * The tags inside isDevOrTestServer are separate literals ending in this same text, so
     * changing this value alone does not change that check.
     */
    public static final String EVLEDOR_SUFFIX = "marineapp.example";
    /**
     * Compile-time feature and debug switches. Classes that read them take the values when they
     * are built, so flipping one requires a rebuild.
     */
    public static final boolean FEATURE_UPGRADEBILLINGITEM_ENABLED = true;
    public static final boolean FEATURE_TRIALMENUBANNER_ENABLED = true;
    public static final boolean FEATURE_SHOWPAYWALLONOPEN_ENABLED = true;
    public static final boolean DEBUG_SHOW_DEV_UID = false;
    public static final boolean DEBUG_SHOW_USER_TOKEN = false;
    public static final boolean DEBUG_SHOW_DEV_TOKEN = false;
    public static final boolean WEBVIEW_PHOTO_UPLOADS_ENABLED = true;
    public static final int API_REQD_FCM = 16;
    public static final boolean SHOW_TEST_PRODUCTS = false;
    /**
     * The same billing paths as the PLACEHOLDER_BILLING constants, but without NATIVE_URL_PREFIX.
     */
    public static final String PLACEHOLDER_PACKAGE_UPGRADE_URL = "/android-billing";
    public static final String PLACEHOLDER_PACKAGE_ONOPEN_URL = "/android-onopen";
    public static final String PLACEHOLDER_PACKAGE_ADDLOCN_URL = "/android-addlocn";
    public static final String PLACEHOLDER_PACKAGE_TRIAL_URL = "/android-trial";
    public static final boolean SHOW_EXTRA_MENU_OPTIONS = false;
    public static final boolean DEBUG_BILLING = false;
    public static final boolean DEBUG_BILLING_MENU = false;
    public static final String PRODUCT_FREE = "free";

    public static final boolean DEBUG_UPDATE_BILLING_TASK_ALLOWS_DISCONNECTION = false;
    public static final boolean DEBUG_UPDATE_BILLING_TASK_SIMULATE_FAULTS = false;

    /**
     * Target indices. -1 means no target has been assigned yet.
     */
    public static final int TARGET_UNASSIGNED = -1;
    public static final int TARGET_MAIN_WEBVIEW = 0;
    public static final int TARGET_INDEX = 1;

    public static final String VPORT_SEPARATOR = "@";
    public static final String COMMA = ",";
    /**
     * A non-breaking space (U+00A0), which keeps adjacent words on one line.
     */
    public static final String NBSP = "\u00A0";
    public static final String F_ = "F-";
    public static final String V_ = "V-";
    public static final String CONVERT_TITLE_TO_LOCATION_FLAG = "#";
    /**
     * Settings class names; they must match the names the stored settings use.
     */
    public static final String GRAPH_SETTINGS_CLASS = "GraphOptionsSettings";
    public static final String TABLE_SETTINGS_CLASS = "TableOptionsSettings";
    public static final String YBTRACKING_SETTINGS_CLASS = "YBTrackingSettings";
    public static final String BOATTRACK_SETTINGS_CLASS = "BoatTrackingSettings";
    public static final String LOCALKNOWLEDGE_SETTINGS_CLASS = "LocalKnowledgeSettings";
    public static final String POWERROUTING_SETTINGS_CLASS = "PowerRoutingOptionsSettings";
    public static final String SAILROUTING_SETTINGS_CLASS = "SailRoutingOptionsSettings";
    public static final String POWERPLANNING_SETTINGS_CLASS = "PowerPlanningOptionsSettings";
    public static final String SAILPLANNING_SETTINGS_CLASS = "SailPlanningOptionsSettings";
    public static final String DEVELOPER_SETTINGS_CLASS = "DeveloperSettings";

    /**
     * Button labels for the gps toggle.
     */
    public static final String GPS_BUTTON_ENABLED_TEXT = "Enable GPS Tracking";
    public static final String GPS_BUTTON_DISABLED_TEXT = "Disable GPS Tracking";
    public static final String UNTIMED_PAGE = "untimed";

    public static final String URL_DEBUG_ARG = "debug";
}
