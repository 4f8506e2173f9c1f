package com.evledor.mobile.android.setn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import billing.BillingState;
import billing.ProductStatus;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.util.UserAgentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Singleton class that holds all of the data required for overall app configuration purposes.
 */
public class SettingsStore extends FixedSettings {

	public static final String BOGUS = "BOGUS";
	public static final String MISSING = "MISSING";
	public static final String INVALID = "INVALID";
	public static final String UNSAVED_MARKER = "#";     		// this goes before & after a "pref key" set in "changedKeys" array list
	public static final String IMPLICIT_MARKER = "*";
	public static final String CHAINED_MARKER = "(";
	public static final String COOKIE_KEY_SEPARATOR = ":X:";   	// use this to separate server & cookie name in cookies json archive "key" value

    private static final int TOTAL_INDEX = 0;                 // "position" in array returned from countProducts where total is kept
    private static final int PURCHASED_INDEX = 1;             // "position" in array returned from countProducts where purchased items count is kept
    private static final int AVAILABLE_INDEX = 2;             // "position" in array returned from countProducts where available item count is kept
    private static final int NOT_AVAILABLE_INDEX = 3;         // "position" in array returned from countProducts where not available item count is kept

    private static final int NAV_INFO_SNIPPET_LENGTH = 200; // shows us this number of "starting" characters from the navigation values Strings from server

    private static final String NOT_DIFFERENT = " -- New value matches previous value!";

    private static final String TAG = "PWSettingsSingleton";

    private static final String SESSION_COOKIE_KEY = "sessionid";

    // *******************************************************************
    // **                                                               **
    // **                            Keys                               **
    // **                                                               **
    // *******************************************************************

    /**
	 * Preference key for "page timers" data.
	 */
    public static final String PREF_PAGE_TIMEOUTS_ENABLED = "page_timeouts_enabled";

    /**
	 * Default value for "page timers" data.
	 */
    public static final boolean PREF_PAGE_TIMEOUTS_ENABLED_DEFAULT = true;

    /**
	 * Preference key for "initial page timeout" value for web page timers.
	 */
    public static final String PREF_PAGE_TIMEOUT_INITIAL = "page_timeout_initial";

    /**
	 * Default value for "initial page timeout" value for web page timers.
	 */
    public static final int PREF_PAGE_TIMEOUT_INITIAL_DEFAULT = 20;

    public static final String PREF_LOGGED_IN = "logged_in";

	/** Default value for whether user is logged in. */
    public static final boolean PREF_LOGGED_IN_DEFAULT	 = false;

    public static final String PREF_TEST_SERVER_INDEX = "test_index";

    /** Default value for index in set of test servers. */
    public static final int PREF_TEST_SERVER_INDEX_DEFAULT	 = 0;

	/** Indicates whether this is first login since app start. */
    public static final String PREF_FIRST_LOGIN = "first_login";

    /** Default value for whether this is user's first login since app start. */
    public static final boolean PREF_FIRST_LOGIN_DEFAULT	 = false;

	/** User token generated when user first visits login or signup page. */
    public static final String PREF_USER_TOKEN = "user_token";

	/** Default for getting user token (used if user token has not been generated). */
    public static final String PREF_USER_TOKEN_DEFAULT = "INVALID TOKEN";

    /** Default value for user email. */
    public static final String PREF_USER_EMAIL_DEFAULT = "INVALID EMAIL";

	/** Arbitrary "unique" string identifying user. */
    public static final String PREF_USER_ID = "user_id";
	
	/** Default value for user ID. */
    public static final String PREF_USER_ID_DEFAULT = "INVALID USER ID";

	/** User's email address at sign up. */
    public static final String PREF_USER_EMAIL = "user_email";

	/** Default value for getting user's registration data. */
    public static final String PREF_USER_REGISTRATION_DEFAULT = "INVALID REGISTRATION";

	/** User's registration data at time of sign up. */
    public static final String PREF_USER_REGISTRATION = "user_reg";

	/** Default value for getting product that the user chose in signup page or subscribed to. */
    public static final String PREF_USER_PRODUCT_DEFAULT = "INVALID PRODUCT";

	/** Default for "part" of user data -- product expiry. */
    public static final String PREF_USER_PRODUCT_EXPIRY_DEFAULT = "";

	/** The product expiry time if one has been purchased. */
    public static final String PREF_USER_PRODUCT_EXPIRY = "user_product_expiry";

	/** The product that the user chose in signup page or subscribed to. */
    public static final String PREF_USER_PRODUCT = "user_product";

    /** Default for "part" of user data -- session ID. */
    public static final String PREF_SESSION_ID_DEFAULT = "";

	/** The user's session ID received when logging in. */
    public static final String PREF_SESSION_ID = "session_id";

    /** Default value for available products data. */
    public static final String PREF_AVAILABLE_PRODUCTS_DEFAULT = "{}";

    /** The availability data kept as a JSON string. */
    public static final String PREF_AVAILABLE_PRODUCTS = "available_products";

    /** Default value for stored cookies. */
    public static final String PREF_COOKIESTORE_ID_DEFAULT = "{}";

    /** Preference key for cookie store. */
    public static final String PREF_COOKIESTORE_ID = "cookie_storage";

    /** Default value for "new" user agent -- ie. the user agent has not been set yet. */
    public static final String PREF_USER_AGENT_NEW = "";

    /** Default value for UNKNOWN or INVALID user agent. */
    public static final String PREF_USER_AGENT_BOGUS = "INVALID USER AGENT";

    /** Temporary default value for getUserAgent(). */
    public static final String PREF_USER_AGENT_DEFAULT = "INVALID USER AGENT";

    /** Value for a device ID that has not been set yet. */
    public static final String PREF_DEVICE_ID_NEW = "new";

    /** User agent string for current device. */
    public static final String PREF_USER_AGENT = "user_agent";

    /** Default value for device ID. */
    public static final String PREF_DEVICE_ID_DEFAULT = "new";

    /** Key for preference setting which indicates user wants background GPS tracking. */
    public static final String PREF_BACKGROUND_GPS = "background_gps";

    /** Default value for background GPS tracking. */
    public static final boolean PREF_BACKGROUND_GPS_DEFAULT = true;

    /** Default value for user's subscription expiry. */
    public static final long PREF_SUBSCRIPTION_EXPIRY_DEFAULT = 0;

    /** Subscription has no expiry. */
    public static final long PREF_SUBSCRIPTION_NO_EXPIRY = -1;

    /** Storage for the subscription expiry information. */
    public static final String PREF_SUBSCRIPTION_EXPIRY = "subscription_expiry";

    /** Default value for this preference key. */
    public static final boolean PREF_EXPIRY_ALLOWED_DEFAULT = true;

    /** Storage for the expiry data. */
    public static final String PREF_EXPIRY_ALLOWED = "expiry_allowed";

    /** Default value for the time of last billing check. */
    public static final long PREF_BILLING_LAST_CHECKED_DEFAULT = 0;

    /** Storage for the time of last billing check. */
    public static final String PREF_BILLING_LAST_CHECKED = "billing_checked";

    /** Default value for purchased time - ie. not purchased. */
    public static final long PREF_PURCHASE_TIME_DEFAULT = 0;

    /** Default billing state. */
    public static final int PREF_BILLING_STATE_DEFAULT = BillingState.UNKNOWN.code;

    /** UNKNOWN user purchase time. */
    public static final long PREF_PURCHASE_TIME_MISSING = -1;

    /** Storage for the purchase time information. */
    public static final String PREF_PURCHASE_TIME = "purchase_time";

	/** Storage for the billing state. */
    public static final String PREF_BILLING_STATE = "billing_state";

	public static final String PREF_PURCHASE_JSON = "purchase_json";

    /** Default value for JSON describing user's purchases. */
    public static final String PREF_PURCHASE_JSON_DEFAULT = "{}";

    /** Key for preference setting which indicates whether GPS is enabled. */
    public static final String PREF_GPS_ENABLED = "gps_enabled";

    /** Default value for GPS enablement. */
    public static final boolean PREF_GPS_ENABLED_DEFAULT = true;

    /**
	 * Preferences key for whether to use live site or test site.
	 */
    public static final String PREF_LIVE_SITE = "live";
    
    /**
	 * Default value for if the app is using live or test system.
	 */
    public static final boolean PREF_LIVE_SITE_DEFAULT = true;

    /** Update server with new information. */
    public static final String PREF_UPDATE_SERVER = "billing_update";

    /** Default value for update server information. */
    public static final boolean PREF_UPDATE_SERVER_DEFAULT = true;

    public static final String PREF_UPDATE_PRODUCTS = "product_update";

    public static final boolean PREF_UPDATE_PRODUCTS_DEFAULT = true;

	public static final String PREF_DEVICE_ID = "device_id";

	public static final String PREF_DEVICE_TOKEN = "device_token";

	public static final String PREF_DEVICE_TOKEN_DEFAULT = "";

    public static final String PREF_NAV_MAPS = "nav_maps";

    public static final String PREF_NAV_GRAPHS = "nav_graphs";

    public static final String PREF_NAV_TABLES = "nav_tables";

    public static final String PREF_NAV_CONTOURS = "nav_contours";

	public static final String PREF_NAV_DEFAULT = "";

	/**
	 * When true, the no-argument getters throw SettingsReadException until markReady. The
	 * overloads that take a flag let callers read anyway.
	 */
	private static boolean strictAccess = true;					// if true, reads of values before the settings are ready throw

	// *******************************************************************
    // **                                                               **
    // **                           Members                             **
    // **                                                               **
    // *******************************************************************

	private static boolean reloadPending;
		
	/**
	 * Holds the setter names passed to recordChange rather than preference keys, each at most
	 * once. Emptied by clearChangedKeys and resetState.
	 */
	private static ArrayList changedKeys = new ArrayList();		// list of user preferences that have been changed by code
	
	private static boolean needsSaving = false;					// if true then the data needs saving
	
	private static boolean ready;								// means that the saved settings have been loaded in

	private static final SettingsStore instance = new SettingsStore();

	/**
	 * Set by every recorded change and cleared only by resetState.
	 */
	private static boolean dirty;

    // *******************************************************************
    // **                                                               **
    // **                    User Data Members                          **
    // **                                                               **
    // *******************************************************************

    /**
     * The user token.
     */
	private static String userToken;

    /**
     * User email account set when the user has registered.
     */
    private static String userEmail;

    /**
     * Register data when the user has registered.
     */
    private static String userRegistration;

    /**
     * User product selected or subscribed to by the user.
     */
    private static String userProduct;

    /**
     * The time that the user's purchased product expires, if a product is purchased.
     */
    private static String userProductExpiry;

    /**
     * The products available to the user -- returned from the server.
     */
    private static String availableProducts;

    /**
     * The sessionId received when the user has logged in.
     * This is the value of "sessionid" cookie, saved as part of storedCookies.
     */
    private static String sessionId;

	private static boolean isFirstLogin;
	
	/**
	 * Indicates whether the user is currently logged in or not.
	 */
	private static boolean loggedIn;
	
	/**
	 * Arbitrary or actual ID value related to the user.
	 */
	private static String userId;

	/**
	 * The stored cookies
	 */
	private static JSONObject storedCookies;

	/**
	 * PREF_DEVICE_ID_NEW ("new") marks an ID that has not been assigned yet.
	 */
	private static String deviceId;

	/**
	 * Unique device token used for push notification purposes.
	 */
	private static String deviceToken;

	/**
	 * The agent string for the user's device and Android version. See UserAgentHelper for details.
	 */
	private static String userAgent;

	/**
	 * Flag to indicate whether the timers for web page loads are enabled or not.
	 */
	private static boolean hasPageTimers;
	
	/**
	 * The "initial page timeout" value for web page timers.
	 */
	private static int initialPageTimeout;

	/**
	 * Indicates whether GPS is enabled.
	 */
	private static boolean gpsEnabled;

    /**
	 * Index of the test server in use.
	 */
	private static int testServerIndex;

    private static boolean backgroundLocationTracking;

    private static boolean updateServer;

    private static boolean updateProducts;

    private static boolean expiryAllowed;

    /**
     * Milliseconds since the epoch; PREF_SUBSCRIPTION_NO_EXPIRY (-1) marks no expiry.
     */
    private static long subscriptionExpiry;

    private static long billingLastChecked;

    /**
     * PREF_PURCHASE_TIME_MISSING (-1) marks an unknown purchase time, and 0 means not purchased.
     */
    private static long purchaseTime;

    /**
     * A BillingState code, read back through BillingState.fromCode.
     */
    private static int billingState;
	
	private static String purchaseJson;

    /**
     * The nav strings are null until first set; after that the setters store "" in place of null.
     */
    private static String navMaps;

    private static String navContours;

    private static String navTables;

    private static String navGraphs;

    // *******************************************************************
    // **                                                               **
    // **                          Ctors                                **
    // **                                                               **
    // *******************************************************************

	private SettingsStore() {
		// Runs during class initialisation, while instance is still null. The setters below record
		// changes and set dirty, so resetState must follow them to leave no dirty flag or changed
		// keys behind. setNotReady comes last so strict reads throw until markReady is called.
		SettingsManager.getSingleton();
        userAgent = SettingsStore.PREF_USER_AGENT_DEFAULT;
        setHasPageTimers(PREF_PAGE_TIMEOUTS_ENABLED_DEFAULT);
        setInitialPageTimeout(PREF_PAGE_TIMEOUT_INITIAL_DEFAULT);

        sessionId = null;
        setUpdateServer(PREF_UPDATE_SERVER_DEFAULT);
        setUpdateProducts2(PREF_UPDATE_PRODUCTS_DEFAULT);
        deviceId = PREF_DEVICE_ID_DEFAULT;
		resetState();
		setNotReady();
    }

	private void logUnchanged(String key) {
        CLogger.info(TAG, key + NOT_DIFFERENT);
    }

    /**
     * Gives "<test server name>:X:<cookie name>", the same key storeCookies builds when given
     * that server name.
     */
    private String cookieKey(String cookieName) {
        return Consts.getTestServerName() + COOKIE_KEY_SEPARATOR + cookieName;
    }

    /**
     * Returns the first min(length, 200) - 1 characters, but never fewer than one. A 500-character
     * value gives 199 characters, a 50-character value gives 49 and a 1-character value gives 1.
     * An empty value makes substring(0, 1) throw, which is caught and turned into "". The value
     * must not be null; the nav setters ensure this by storing "" in place of null.
     */
    private static String truncateSnippet(String value, final String tag) {
        try {
            int minimumCharacter = 1;
            int maximumCharacter = Math.min(value.length(), NAV_INFO_SNIPPET_LENGTH);
            return value.substring(0, Math.max(minimumCharacter, maximumCharacter - 1));
        } catch (StringIndexOutOfBoundsException ex) {
            String loggingTag = (tag == null || tag.length() == 0) ? "unknown" : tag;

            CLogger.debugTagged(TAG, loggingTag + " -- String too short to make snippet from");
            return "";
        }
    }

    private void setNotReady() {
		ready = false;
	}

    /**
     * Tallies the entries of the "ANDR" array in availableProducts as [total, purchased,
     * available, not available], indexed by the *_INDEX constants. Entries with an empty status
     * are skipped entirely, and a status outside the three known ones counts toward the total
     * only. Values of two characters or fewer, such as "{}", are not parsed and give all zeros.
     * Any parse problem, including an array element that is not an object, stops the loop and
     * returns the counts gathered so far.
     */
    private int[] countProducts() {
        final String topLevelArrayKey = "ANDR";
        final String fieldStatusName = "status";
        final String fieldProductId = "product_id";
        final int[] productCounts = { 0, 0, 0, 0 };

        if (availableProducts != null && availableProducts.length() > 2) {
            try {
                JSONObject availableProductsJson = new JSONObject(availableProducts);
                JSONArray androProducts = availableProductsJson.optJSONArray(topLevelArrayKey);
                if (androProducts != null) {
                    final int productsLength = androProducts.length();
                    for (int i = 0; i < productsLength; i++) {
                        JSONObject productObject = androProducts.getJSONObject(i);
                        if (productObject != null) {
                            String statusField = productObject.optString(fieldStatusName);
                            if (!TextUtils.isEmpty(statusField)) {
                                final ProductStatus ps = ProductStatus.fromString(statusField);
                                String productId = productObject.optString(fieldProductId);
                                if (TextUtils.isEmpty(productId)) {
                                    productId = "-invalid-productId-";
                                }

                                if (ProductStatus.PURCHASED == ps) {
                                    productCounts[PURCHASED_INDEX]++;
                                    CLogger.debugTagged(TAG, "productCounts -- Purchased: " + productId);
                                } else if (ProductStatus.AVAILABLE == ps) {
                                    productCounts[AVAILABLE_INDEX]++;
                                    CLogger.debugTagged(TAG, "productCounts -- Available: " + productId);
                                } else if (ProductStatus.NOT_AVAILABLE == ps) {
                                    productCounts[NOT_AVAILABLE_INDEX]++;
                                    CLogger.debugTagged(TAG, "productCounts -- Not Available: " + productId);
                                }
                                productCounts[TOTAL_INDEX]++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "productCounts -- " + "problem counting products: ", e);
            }
        }

        return productCounts;
    }

    /**
     * Does not delete the entry. It overwrites it with "<name>=; expires=Thu, 01 Jan 1970 00:00:00
     * GMT", an empty value that expired at the Unix epoch. The key uses the current test server
     * name, matching what updateSessionCookie stored. Does nothing when no cookie store exists
     * yet.
     */
    private void removeNamedCookie(final String cookieName) {
        if (storedCookies == null) {
            return;
        }

        StringBuilder cookieString = new StringBuilder();
        cookieString.append(cookieName);
        final String splitChar = "=";
        cookieString.append(splitChar);
        final String valueSuffix = ";";
        cookieString.append(valueSuffix);
        final String tagSuffix = " expires=";
        cookieString.append(tagSuffix);
        final String valueDate = "Thu, 01 Jan 1970 00:00:00 GMT";
        cookieString.append(valueDate);
        String value = cookieString.toString();

        String cookieKey = cookieName;
        try {
            cookieKey = cookieKey( cookieName );
            storedCookies.put( cookieKey, value );

            dirty = true;
            recordChange( "storeCookies" );
        } catch (Exception e) {
            CLogger.logWithPriority( TAG, Log.ERROR, "problem in removeNamedCookie", e );
        }
    }

	public static boolean hasSessionId() {
		return isNonEmpty(sessionId);
	}

	public static SettingsStore getInstance() {
		// instance can only be null while the constructor is still running, i.e. when code called
		// from the constructor reaches getInstance during class initialisation.
		if (instance == null) {
			throw new FragmentStateException("PWSettingsSingleton.mSingleton is null!! Is there nesting in <ctor>?");
		}
		return instance;
	}

	/**
	 * Keeps each key at most once; indexOf is a linear scan.
	 */
	private void recordChange(final String key) {
        final int index = changedKeys.indexOf(key);
        if (index < 0) {
            changedKeys.add(key);
        }
	}

	public static boolean hasDeviceId() {
		return isValidDeviceId(deviceId);
	}

	public static boolean hasDeviceToken() {
		return deviceToken != null && deviceToken.length() > 0 && ! "".equals(deviceToken);
	}

	/**
	 * Rejects null, empty, the "new" placeholder and values of 256 or more characters.
	 */
	public static boolean isValidDeviceId(final String value) {
		return value != null && value.length() > 0 && ! PREF_DEVICE_ID_NEW.equals(value) && value.length() < 256;
	}

	public static boolean isNonEmpty(final String value) {
		return value != null && value.length() > 0;
	}

	public int getInitialPageTimeout() {
		return getInitialPageTimeout(strictAccess);
	}

	public int getInitialPageTimeout(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getInitialPageTimeout");
		}

		return initialPageTimeout;
	}

	public boolean getIsFirstLogin() {
		return getIsFirstLogin(strictAccess);
	}

	public boolean getIsFirstLogin(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getIsFirstLogin");
		}

		return isFirstLogin;
	}

	public boolean isNotReady() {
		return ! ready;
	}

	/**
	 * Consts.isTertiaryEnabled forces the test site (false) only in debug builds. Release builds
	 * log the fact and fall through to the enabled flag inherited from FixedSettings.
	 */
	public boolean isLiveSite() {
	    /*
	     * The forced test server only applies to debug builds.
	     */
        if (Consts.isTertiaryEnabled ) {

            if ( AppUtils.isDebuggable(EvleDorApp.getAppContext()) ) {
				return false;
            }

            CLogger.unconditionalInfo(TAG, "getLiveSite -- FORCE_TEST_SERVER is 'true'. However, Release build, so IGNORING!!!");
        }

        return enabled;
    }

	public boolean isDirty() {
		return dirty;
	}

	public boolean isLoggedIn() {
		return isLoggedIn(strictAccess);
	}

	public boolean isLoggedIn(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getLoggedIn");
		}

		final String sessionId = getSessionId(strict);

		// The flag and the session ID are expected to agree: logged in with a session ID, logged
		// out without one. A mismatch is only logged, and the flag is still returned.
		if ((loggedIn && sessionId == null) || (!loggedIn && sessionId != null)) {
			// this is certainly not a crime, but it does indicate an inconsistency -- somewhere

			CLogger.log(TAG, Log.ERROR, "getLoggedIn -- inconsistency between mIsLoggedIn & mSessionId values. Yikes!");
		}

		return loggedIn;
	}

	public String getNavContours() {
		return getNavContours(strictAccess);
	}

	public void resetCookies() {
		storedCookies = new JSONObject();
		recordChange("storeCookies");
		CLogger.debugTagged(TAG, "storeCookies(" + storedCookies.toString() + ")");

		dirty = true;

	}

	public String getNavContours(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getNavContours");
		}

		return navContours;
	}

	public String getNavGraphs() {
		return getNavGraphs(strictAccess);
	}

	/**
	 * Purchase time is set to PREF_PURCHASE_TIME_MISSING (-1), not the 0 default, so after a reset
	 * it reads as unknown rather than not purchased.
	 */
	public void resetPurchaseState() {
		setUserId(null);
		setPurchaseJson2(PREF_PURCHASE_JSON_DEFAULT);
		setPurchaseTime2(PREF_PURCHASE_TIME_MISSING);
		setBillingState2(PREF_BILLING_STATE_DEFAULT);
		setBillingLastChecked2(PREF_BILLING_LAST_CHECKED_DEFAULT);
		setUpdateServer(PREF_UPDATE_SERVER_DEFAULT);
		setUpdateProducts2(PREF_UPDATE_PRODUCTS_DEFAULT);
		setExpiryAllowed2(PREF_EXPIRY_ALLOWED_DEFAULT);
	}
	
	public String getNavGraphs(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getNavGraphs");
		}

		return navGraphs;
	}

	public void clearChangedKeys() {
        changedKeys.clear();
	}

	public String getNavMaps() {
		return getNavMaps(strictAccess);
	}

	/**
	 * An empty argument keeps the current cookies. Otherwise the store is reset before parsing, so
	 * malformed content leaves an empty store rather than the old cookies. The reset also records
	 * "storeCookies" and marks dirty.
	 */
	public void restoreCookies(String savedContent) {
		if ( TextUtils.isEmpty( savedContent )) {
			CLogger.warn( TAG, "restoreCookiesFromString" + " -- no cookies!" );

			return;
		}

		try {
			resetCookies();
			
			storedCookies = new JSONObject(savedContent);
		} catch (Exception e) {
			CLogger.errorWithThrowable( TAG,"problem in restoreCookiesFromString", e );
		}
	}

	public String getNavMaps(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getNavMaps");
		}

		return navMaps;
	}

    public String getNavTables() {
        return getNavTables(strictAccess);
    }

    public void setAvailableProducts2(String value) {
        // Null is stored as "{}", so countProducts and readers see an empty object rather than
        // null.
        if (value == null) {
            value = SettingsStore.PREF_AVAILABLE_PRODUCTS_DEFAULT;
        }

        if ( availableProducts != null && availableProducts.equals(value)) {
            logUnchanged("setAvailableProducts");
        }
        else {
            // One count must come before the assignment and one after it, so the log can compare
            // them. Moving either call across the assignment makes both sides identical.
            int[] oldProductCounts = countProducts();
            availableProducts = value;
            int[] newProductCounts = countProducts();

            recordChange("setAvailableProducts");
            CLogger.debugTagged(TAG, "setAvailableProducts(" + availableProducts + ")");

            CLogger.info(TAG, "setAvailableProducts -- available products now: " + value);
            CLogger.info(TAG, "setAvailableProducts -- Android IAP counts [total, purchased, available, not_available]: before = " +
                    Arrays.toString(oldProductCounts) + " ; after = " + Arrays.toString(newProductCounts));

            dirty = true;
        }
    }

    public String getNavTables(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getNavTables");
        }

        return navTables;
    }

    public void setBackgroundLocationTrackingEnabled(boolean newValue) {
        if (backgroundLocationTracking == newValue) {
            logUnchanged("setBackgroundLocationTrackingEnabled");
        } else {
            backgroundLocationTracking = newValue;

            recordChange("setBackgroundLocationTrackingEnabled");
            CLogger.debugTagged(TAG, "setBackgroundLocationTrackingEnabled(" + backgroundLocationTracking + ")");

            dirty = true;
        }
    }

    public String getPurchaseJson() {
        return getPurchaseJson(strictAccess);
    }

    public void setBillingLastChecked2(long newValue) {
        if (billingLastChecked == newValue) {
            logUnchanged("setBillingLastChecked");
        } else {
            billingLastChecked = newValue;

            recordChange("setBillingLastChecked");
            CLogger.debugTagged(TAG, "setBillingLastChecked(" + billingLastChecked + ")");

            dirty = true;
        }
    }

    public String getPurchaseJson(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getPurchaseJson");
        }

        return purchaseJson;
    }

    public void setBillingState2(int newValue) {
        if (billingState == newValue) {
            logUnchanged("setBillingState");
        } else {
            billingState = newValue;

            recordChange("setBillingState");
            CLogger.debugTagged(TAG, "setBillingState(" + BillingState.fromCode(billingState).toString() + ")");

            dirty = true;
        }
    }

    public long getPurchaseTime() {
        return getPurchaseTime(strictAccess);
    }

    /**
     * Null becomes "new", which isValidDeviceId rejects, so hasDeviceId stays false.
     * SettingsManager is updated on every call, even when the value is unchanged.
     */
    public void setDeviceId(String value) {
        if (value == null) {
            value = PREF_DEVICE_ID_NEW;
		}
		SettingsManager.setDeviceId(value);
        if ( deviceId != null && deviceId.equals( value )) {
            logUnchanged( "setDeviceId" );
        }
        else {
            deviceId = value;
            recordChange( "setDeviceId" );
			CLogger.debugTagged( TAG, "setDeviceId(" + deviceId + ")" );

			dirty = true;
		}
	}

    public long getPurchaseTime(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getPurchaseTime");
        }

        return purchaseTime;
    }

    /**
     * Null is accepted and stored as is. Unlike other setters, the change key is wrapped in
     * UNSAVED_MARKER, giving "#setDeviceToken#".
     */
    public void setDeviceToken(String value) {
		SettingsManager.setDeviceToken(value);
        if ( deviceToken != null && deviceToken.equals( value )) {
            logUnchanged( "setDeviceToken" );
        }
        else {
            deviceToken = value;
            recordChange( SettingsStore.UNSAVED_MARKER + "setDeviceToken" + SettingsStore.UNSAVED_MARKER );
			CLogger.debugTagged( TAG, "setDeviceToken(" + deviceToken + ")" );

			dirty = true;
		}
	}

	public String getSessionId() {
		return getSessionId(strictAccess);
	}

	public void markNeedsSaving() {
		needsSaving = true;

        recordChange("(setDirtyNeedsSavingFlag)");
		CLogger.debugTagged( TAG, "(setDirtyNeedsSavingFlag)(" + needsSaving + ")" );

		dirty = true;
	}

	public String getSessionId(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getSessionId");
		}

		return sessionId;
	}

    public void setExpiryAllowed2(boolean newValue) {
        if (expiryAllowed == newValue) {
            logUnchanged("setExpiryAllowed");
        } else {
            expiryAllowed = newValue;

            recordChange("setExpiryAllowed");
            CLogger.debugTagged(TAG, "setExpiryAllowed(" + expiryAllowed + ")");

            dirty = true;
        }
    }

    public void setGPSEnabled(boolean newValue) {
        if (gpsEnabled == newValue) {
            logUnchanged("setGPSEnabled");
        } else {
            gpsEnabled = newValue;

            recordChange("setGPSEnabled");
            CLogger.debugTagged(TAG, "setGPSEnabled(" + gpsEnabled + ")");

            dirty = true;
        }
    }

    /**
     * Non-strict, so cookies can be read before settings are ready.
     */
    public JSONObject getStoredCookies() {
		return getStoredCookies(false);
	}

	public void setHasPageTimers(boolean newValue) {
        if (hasPageTimers == newValue) {
            logUnchanged("setHasPageTimers");
        } else {
			hasPageTimers = newValue;

            recordChange("setHasPageTimers");
			CLogger.debugTagged( TAG, "setHasPageTimers(" + hasPageTimers + ")" );

			dirty = true;
		}
	}

	public JSONObject getStoredCookies(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getStoredCookies");
		}

		return storedCookies;
	}
	
	public void setInitialPageTimeout(int newValue) {
        if (initialPageTimeout == newValue) {
            logUnchanged("setInitialPageTimeout");
        } else {
	        initialPageTimeout = newValue;

            recordChange("setInitialPageTimeout");
	        CLogger.debugTagged( TAG, "setInitialPageTimeout(" + initialPageTimeout + ")" );

	        dirty = true;
	    }
	}

    public long getSubscriptionExpiry() {
        return getSubscriptionExpiry(strictAccess);
    }

    public void setIsFirstLogin2(boolean newValue) {
		if (isFirstLogin == newValue) {
            logUnchanged("setIsFirstLogin");
		} else {
			isFirstLogin = newValue;

			recordChange("setIsFirstLogin");
			CLogger.debugTagged(TAG, "setIsFirstLogin(" + isFirstLogin + ")");

			dirty = true;
		}
	}

    public long getSubscriptionExpiry(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getSubscriptionExpiry");
        }

        return subscriptionExpiry;
    }

    public void setLiveSite(boolean newValue) {
        if (newValue == enabled ) {
            logUnchanged("setLiveSite");
        } else {
            enabled = newValue;

            recordChange("setLiveSite");
            CLogger.debugTagged(TAG, "setLiveSite(" + enabled + ")");

            dirty = true;
        }
	}

	public int getTestServerIndex() {
		return getTestServerIndex(strictAccess);
	}

	/**
	 * SettingsManager is told about newValue before the guard, so it sees the request even when
	 * the local flag is refused below. Setting true requires a non-null sessionId, so
	 * setSessionId must run first. Setting false is never refused.
	 */
	public void setLoggedIn(boolean newValue) {
		SettingsManager.setLoggedIn(newValue, "PWSettingsSingleton." + "setLoggedIn", RequestSource.NATIVE );
		if ( newValue && sessionId == null ) {
			CLogger.log( TAG, Log.ERROR, "setLoggedIn -- sessionId is null. This must be set first! Ignoring!!" );
		}
		else {
			// Logs the previous value, before any update.
			CLogger.log(TAG, Log.VERBOSE, "setLoggedIn(" + loggedIn + ")" + " -- checking for change..." );
			if ( newValue == loggedIn ) {
				logUnchanged( "setLoggedIn" );
				CLogger.log(TAG, Log.VERBOSE, "setLoggedIn(" + loggedIn + ")" + " -- unchanged!" );
			}
			else {
				loggedIn = newValue;
	
				recordChange( "setLoggedIn" );
				CLogger.log(TAG, Log.VERBOSE, "setLoggedIn(" + loggedIn + ")" + " -- updated!" );
	
				dirty = true;
			}
		}
	}

	/**
	 * Logging out first keeps the flag consistent with the session ID being cleared. The finally
	 * block clears the SettingsManager session even if a step above throws.
	 */
	public void clearSessionId() {
		try {
			setLoggedIn(false);
			removeNamedCookie(SESSION_COOKIE_KEY);
			sessionId = null;
			recordChange("clearSessionId");
			dirty = true;
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "problem in clearSessionId", e);
		} finally {
			SettingsManager.setSessionId(null, "PWSettingsSingleton." + "clearSessionId");
		}
	}

	public int getTestServerIndex(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getTestServerIndex");
		}

		return testServerIndex;
	}

    /**
     * A null value is stored as "", so the field is never null after this call. The change key is
     * recorded only for non-null values, but dirty is set either way. Only the length and a
     * snippet are logged, so long server strings stay out of the log.
     */
    public void setNavContours(String value) {
        if ( navContours != null && navContours.equals( value )) {
            logUnchanged( "setNavContours" );
        }
        else {
            navContours = "";
			if (value != null) {
                navContours = value;

				recordChange( "setNavContours" );
			}

            String snippet = truncateSnippet(navContours, "setNavContours");
            String shortValue = "Length: " + navContours.length() + " ; snippet: " + snippet + " ...";

            CLogger.debugTagged(TAG, "setNavContours(" + shortValue + ")");

			dirty = true;
		}
	}

	/**
	 * setSessionId(null) already logs out, so the following setLoggedIn(false) finds the flag
	 * unchanged. The later resetCookies discards the expired session cookie that setSessionId
	 * wrote.
	 */
	public void clearUserSettings() {
        setUserToken(PREF_USER_TOKEN_DEFAULT);
        setUserProduct2(PREF_USER_PRODUCT_DEFAULT);
		setSessionId(null);
		setLoggedIn(false);
		resetCookies();
        setAvailableProducts2(PREF_AVAILABLE_PRODUCTS_DEFAULT);

		CLogger.debugTagged( TAG, "clearUserSettings" + " -- cleared userToken & userProduct" );
	}

    public boolean getUpdateProducts() {
        return getUpdateProducts(strictAccess);
    }

    /**
     * Same rules as setNavContours: null becomes "", the change is recorded only for non-null
     * values, and dirty is set either way.
     */
    public void setNavGraphs(String value) {
        if ( navGraphs != null && navGraphs.equals( value )) {
            logUnchanged( "setNavGraphs" );
        }
        else {
            navGraphs = "";
            if (value != null) {
                navGraphs = value;

                recordChange( "setNavGraphs" );
            }

            String snippet = truncateSnippet(navGraphs, "setNavGraphs");
            String shortValue = "Length: " + navGraphs.length() + " ; snippet: " + snippet + " ...";

            CLogger.debugTagged(TAG, "setNavGraphs(" + shortValue + ")");

            dirty = true;
        }
    }

    public boolean getUpdateProducts(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getUpdateProducts");
        }

        return updateProducts;
    }

    /**
     * Same rules as setNavContours: null becomes "", the change is recorded only for non-null
     * values, and dirty is set either way.
     */
    public void setNavMaps(String value) {
		if ( navMaps != null && navMaps.equals( value )) {
            logUnchanged( "setNavMaps" );
		}
		else {
			navMaps = "";
			if ( value != null ) {
				navMaps = value;
	
                recordChange( "setNavMaps" );
			}

            String snippet = truncateSnippet(navMaps, "setNavMaps");
            String shortValue = "Length: " + navMaps.length() + " ; snippet: " + snippet + " ...";

            CLogger.debugTagged(TAG, "setNavMaps(" + shortValue + ")");

            dirty = true;
		}
	}

    public boolean getUpdateServer() {
        return getUpdateServer(strictAccess);
    }

    /**
     * Same rules as setNavContours: null becomes "", the change is recorded only for non-null
     * values, and dirty is set either way.
     */
    public void setNavTables(String value) {
        if ( navTables != null && navTables.equals( value )) {
            logUnchanged( "setNavTables" );
        }
        else {
            navTables = "";
            if ( value != null ) {
                navTables = value;

                recordChange( "setNavTables" );
            }

            String snippet = truncateSnippet(navTables, "setNavTables");
            String shortValue = "Length: " + navTables.length() + " ; snippet: " + snippet + " ...";

            CLogger.debugTagged(TAG, "setNavTables(" + shortValue + ")");

            dirty = true;
        }
    }

	/**
	 * After this call, strict reads throw SettingsReadException again until markReady.
	 */
	public void markNotReady() {
		setNotReady();
	}

    public boolean getUpdateServer(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getUpdateServer");
        }

        return updateServer;
    }

    /**
     * Null is rejected with FragmentSetupException; pass PREF_PURCHASE_JSON_DEFAULT ("{}") when
     * there are no purchases.
     */
    public void setPurchaseJson2(String value) {
        if ( value == null ) {
			throw new FragmentSetupException("setPurchaseJson" + "-- called with NULL!");
		}
		else {
			if ( purchaseJson != null && purchaseJson.equals( value )) {
                logUnchanged( "setPurchaseJson" );
			}
			else {
				purchaseJson = value;
	
                recordChange( "setPurchaseJson" );
				CLogger.debugTagged( TAG, "setPurchaseJson(" + purchaseJson + ")" );

				dirty = true;
			}
		}
	}

    public String getAvailableProducts() {
        return getAvailableProducts(strictAccess);
    }

    public String getUserAgent() {
        return getUserAgent(strictAccess);
    }

    public void setPurchaseTime2(long newValue) {
        if (purchaseTime == newValue) {
            logUnchanged("setPurchaseTime");
        } else {
            purchaseTime = newValue;

            recordChange("setPurchaseTime");
            CLogger.debugTagged(TAG, "setPurchaseTime(" + purchaseTime + ")");

            dirty = true;
        }
    }

    public String getAvailableProducts(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getAvailableProducts");
        }

        return availableProducts;
    }

    public String getUserAgent(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getUserAgent");
		}

        // The constructor stores this placeholder, and setUserAgent replaces it with a built
        // value before storing.
        if (PREF_USER_AGENT_DEFAULT.equals(userAgent)) {
            CLogger.warn(TAG, "WARNING: getUserAgent returning PREF_USER_AGENT_DEFAULT!");
        }

		return userAgent;
	}

	public void setPendingReload(boolean pending) {
		reloadPending = pending;
	}

	public boolean isBackgroundLocationTrackingEnabled() {
		return isBackgroundLocationTrackingEnabled(strictAccess);
	}

	public String getUserEmail() {
		return getUserEmail(strictAccess);
	}

	/**
	 * Empty strings are treated as null. A null value also logs out and expires the stored session
	 * cookie. There is no unchanged check, so every call records a change and marks dirty. Setting
	 * a value does not log in; call setLoggedIn(true) afterwards. SettingsManager receives the
	 * value in the finally block even if an update step throws.
	 */
	public void setSessionId(String value) {
		if (TextUtils.isEmpty(value)) {
			value = null;
        }

		if ( value == null ) {
			setLoggedIn(false);
			removeNamedCookie(SESSION_COOKIE_KEY);
		}

		try {
			sessionId = value;

			recordChange( "setSessionId" );
			CLogger.log( TAG, Log.WARN, "setSessionId(" + (sessionId != null ? "<set>" : "null") + ")" );

			dirty = true;
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "problem in " + "setSessionId", e);
		} finally {
			SettingsManager.setSessionId(value, "PWSettingsSingleton." + "setSessionId");
		}
	}

	public boolean isBackgroundLocationTrackingEnabled(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getBackgroundLocationTrackingEnabled");
		}

		return backgroundLocationTracking;
	}

	public String getUserEmail(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getUserEmail");
		}

		return userEmail;
	}

    /**
     * The expiry is compared with System.currentTimeMillis, so it is in milliseconds since the
     * epoch. The default 0 and PREF_SUBSCRIPTION_NO_EXPIRY (-1) are both below the current time
     * and log as expired. The flag affects only the log.
     */
    public void setSubscriptionExpiry2(long newValue) {
        if ( subscriptionExpiry == newValue ) {
            logUnchanged( "setSubscriptionExpiry" );
        } else {
            String expiryWarning = "";
            subscriptionExpiry = newValue;

            boolean isExpired = (subscriptionExpiry < System.currentTimeMillis());

            if (isExpired) {
                expiryWarning = " <<< EXPIRED";
            }
            recordChange("setSubscriptionExpiry");
            CLogger.debugTagged(TAG, "setSubscriptionExpiry(" + subscriptionExpiry + ")" + expiryWarning);

            dirty = true;
        }
    }

    public long getBillingLastChecked() {
        return getBillingLastChecked(strictAccess);
    }

    public String getUserId() {
		return getUserId(strictAccess);
	}

	public void setTestServerIndex(int newValue) {
        if (testServerIndex == newValue ) {
            logUnchanged("setTestServerIndex");
        } else {
            testServerIndex = newValue;

            recordChange("setTestServerIndex");
            CLogger.debugTagged(TAG, "setTestServerIndex(" + testServerIndex + ")");

            dirty = true;
        }
	}

    public long getBillingLastChecked(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getBillingLastChecked");
        }

        return billingLastChecked;
    }

    public String getUserId(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getUserId");
		}

		return userId;
	}

    public void setUpdateProducts2(boolean newValue) {
        if (updateProducts == newValue) {
            logUnchanged("setUpdateProducts");
        } else {
            updateProducts = newValue;

            recordChange("setUpdateProducts");
            CLogger.debugTagged(TAG, "setUpdateProducts(" + updateProducts + ")");

            dirty = true;
        }
    }

    public BillingState getBillingState() {
        return getBillingState(strictAccess);
    }

    public String getUserProduct() {
		return getUserProduct(strictAccess);
	}

    public void setUpdateServer(boolean newValue) {
        if (updateServer == newValue) {
            logUnchanged("setUpdateServer");
        } else {
            updateServer = newValue;

            recordChange("setUpdateServer");
            CLogger.debugTagged(TAG, "setUpdateServer(" + updateServer + ")");

            dirty = true;
        }
    }

    public BillingState getBillingState(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getBillingState");
        }

        // Stored as an int code and converted on every read.
        return BillingState.fromCode(billingState);
    }

    public String getUserProduct(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getUserProduct");
        }

        return userProduct;
    }

    /**
     * Null or the placeholder default is never stored; a user agent is built from the context and
     * device ID instead. SettingsManager is updated on every call, even when the value is
     * unchanged.
     */
    public void setUserAgent(String value, final Context c) {
        if (value == null ) {
            value = PREF_USER_AGENT_DEFAULT;
        }

        if (PREF_USER_AGENT_DEFAULT.equals(value)) {
            // Read non-strictly, so this works before settings are ready. This local shadows the
            // static field. An invalid ID (null, empty, "new" or 256 or more characters) is passed
            // on as null.
            String deviceId = getDeviceId(false);

            if ( ! hasDeviceId()) {
                CLogger.error(TAG, "WARNING: deviceId is not valid.");
                deviceId = null;
            }

            value  = UserAgentHelper.buildUserAgent(c, "EvleDor", deviceId);

            CLogger.info(TAG, "Tried to set default userAgent -- generated this userAgent instead: " + value);
        }

		SettingsManager.setUserAgent(value);
        if ( userAgent != null && userAgent.equals( value )) {
            logUnchanged( "setUserAgent" );
        }
        else {
			userAgent = value;

            recordChange( "setUserAgent" );
			CLogger.debugTagged( TAG, "setUserAgent(" + userAgent + ")" );

			dirty = true;
		}
	}
	
	/**
	 * Creates an empty store on first use, so this returns "{}" instead of failing when there are
	 * no cookies.
	 */
	public String getStoredCookiesString() {
		if (storedCookies == null) {
			storedCookies = new JSONObject();
		}
		return storedCookies.toString();
	}

    public String getUserProductExpiry() {
        return getUserProductExpiry(strictAccess);
    }

	public void setUserEmail( final String value ) {
		setUserEmail(value, true);
	}

	public String getDeviceId() {
		return getDeviceId(strictAccess);
	}

    public String getUserProductExpiry(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getUserProductExpiry");
        }

        return userProductExpiry;
    }

    /**
     * SettingsManager is updated only when the value is not the placeholder default and
     * doRequestIfLoggedIn is true. setUserEmail(String) always passes true.
     */
    public void setUserEmail( final String value, boolean doRequestIfLoggedIn ) {
		if (!PREF_USER_EMAIL_DEFAULT.equals( value) && doRequestIfLoggedIn) {
			SettingsManager.setUserEmail(value);
		}

        if ( userEmail != null && userEmail.equals( value )) {
            logUnchanged( "setUserEmail" );
        }
        else {
			userEmail = value;

            recordChange( "setUserEmail" );
			CLogger.debugTagged( TAG, "setUserEmail(" + userEmail + ")" );

			dirty = true;
		}
	}

	public String getDeviceId(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getDeviceId");
		}

		return deviceId;
	}

    public String getUserRegistration() {
        return getUserRegistration(strictAccess);
    }

    public void setUserId( final String value ) {
        if ( userId != null && userId.equals( value )) {
            logUnchanged( "setUserId" );
        }
        else {
			userId = value;

            recordChange( "setUserId" );
			CLogger.debugTagged( TAG, "setUserId(" + userId + ")" );

			dirty = true;
		}
	}

	public String getDeviceToken() {
		return getDeviceToken(strictAccess);
	}

    public String getUserRegistration(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getUserRegistration");
        }

        return userRegistration;
    }

    public void setUserProduct2(final String value) {
		SettingsManager.setBillingUserProduct(value);
        if ( userProduct != null && userProduct.equals( value )) {
            logUnchanged( "setUserProduct" );
        }
        else {
			userProduct = value;

            recordChange( "setUserProduct" );
			CLogger.debugTagged( TAG, "setUserProduct(" + userProduct + ")" );

			dirty = true;
		}
	}

	public String getDeviceToken(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getDeviceToken");
		}

		return deviceToken;
	}

	public String getUserToken() {
		return getUserToken(strictAccess);
	}

    public void setUserProductExpiry2( final String value ) {
        if ( userProductExpiry != null && userProductExpiry.equals( value )) {
            logUnchanged( "setUserProductExpiry" );
        }
        else {
            userProductExpiry = value;

            recordChange( "setUserProductExpiry" );
            CLogger.debugTagged( TAG, "setUserProductExpiry(" + userProductExpiry + ")" );

            dirty = true;
        }
    }

    /**
     * Returns the list itself, not a copy. Changes made by the caller affect what is recorded
     * here, and clearChangedKeys empties it for every holder.
     */
    public ArrayList getChangedKeys() {
        return changedKeys;
    }

	public String getUserToken(boolean strict) {
		if (strict && isNotReady()) {
			throw new SettingsReadException("getUserToken");
		}

		return userToken;
	}

    /**
     * The placeholder default is stored locally but not passed to SettingsManager.
     */
    public void setUserRegistration( final String value ) {
		if (!PREF_USER_REGISTRATION_DEFAULT.equals( value)) {
			SettingsManager.setUserRegistration(value);
		}

        if ( userRegistration != null && userRegistration.equals( value )) {
            logUnchanged( "setUserRegistration" );
        }
        else {
			userRegistration = value;

            recordChange( "setUserRegistration" );
			CLogger.debugTagged( TAG, "setUserRegistration(" + userRegistration + ")" );

			dirty = true;
		}
	}

    public boolean isExpiryAllowed() {
        return isExpiryAllowed(strictAccess);
    }

	/**
	 * productId must be non-null; a null userProduct never matches.
	 */
	public boolean matchesUserProduct( String productId ) {
		return productId.equals(userProduct);
	}

    public void setUserToken(final String value) {
        if ( userToken != null && userToken.equals( value )) {
            logUnchanged( "setUserToken" );
        }
        else {
			userToken = value;

            recordChange( "setUserToken" );
			CLogger.debugTagged( TAG, "setUserToken(" + (userToken != null ? "<set>" : "null") + ")" );

			dirty = true;
		}
	}

    public boolean isExpiryAllowed(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getExpiryAllowed");
        }

        return expiryAllowed;
    }

    /**
     * The argument must be non-null; a null stored user agent never matches.
     */
    public boolean matchesUserAgent(String userAgent) {
        return userAgent.equals(SettingsStore.userAgent);
    }

    /**
     * Stores the whole cookie string, attributes included, under "hostName:X:name", so a later
     * cookie with the same host and name replaces the earlier one. Only an accepted value records
     * the change and marks dirty. An empty value returns false and leaves the store untouched.
     */
    public boolean storeCookies(String hostName, final String value) {
        boolean isValid = false;

        if (TextUtils.isEmpty(value)) {
            CLogger.warn(TAG, "storeCookies" + " -- no cookies!");

			return false;
		}

		try {
			if (storedCookies == null) {
				// Created lazily, so storing works even if the cookies were never reset or
				// restored.
				storedCookies = new JSONObject();
			}

			String[] value0 = value.split( "; " );

			// This happens when the value holds nothing but separators, e.g. "; ", because split
			// then returns no parts.
			if ( value0.length == 0 ) {
				isValid = false;
			}
			else {
				// Java's split drops trailing empty strings. So "a=b" gives two parts, "a=" gives
				// one and "a=b=c" gives three, and only the first of these is accepted.
				String[] value1 = value0[ 0 ].split( "=" );

				// only a "name=value" first part is accepted
				if ( 2 == value1.length ) {
					isValid = true;
					String key = hostName + COOKIE_KEY_SEPARATOR + value1[ 0 ];

					storedCookies.put( key, value );
				}
				else {
					isValid = false;
				}
			}
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in " + "storeCookies", e);
		}

		if ( isValid ) {
			recordChange( "storeCookies" );
			CLogger.debugTagged( TAG, "storeCookies(" + storedCookies.length() + " cookies)" );

			dirty = true;
		}

		return isValid;
	}

    public boolean isGPSEnabled() {
        return isGPSEnabled(strictAccess);
    }

	/**
	 * True only when userProduct holds the "INVALID PRODUCT" placeholder, as set by
	 * clearUserSettings.
	 */
	public boolean isUserProductDefault() {
		return matchesUserProduct(PREF_USER_PRODUCT_DEFAULT);
	}

	/**
	 * Wraps a bare session value as a "sessionid=" cookie and stores it under the current test
	 * server name. That is the same key removeNamedCookie builds through cookieKey. For example,
	 * "abc" becomes "sessionid=abc", while "sessionid=abc; Path=/" is passed on unchanged. A null
	 * argument throws inside the try, and the method then returns false.
	 */
	public boolean updateSessionCookie(final String sessionIdValue) {
		boolean isSaved = false;

		try {
			String key = sessionIdValue;
			if (!sessionIdValue.startsWith(SESSION_COOKIE_KEY)) {
				key = SESSION_COOKIE_KEY + "=" + key;
			}

			isSaved = storeCookies(Consts.getTestServerName(), key);
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "problem in updateSessionCookie", e);
		}
		return isSaved;
	}

    public boolean isGPSEnabled(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getGPSEnabled");
        }

        return gpsEnabled;
    }

	public boolean isUserAgentDefault() {
		return matchesUserAgent(PREF_USER_AGENT_DEFAULT);
	}

	/**
	 * Enables strict reads of all values; call it once the saved settings are loaded.
	 */
	public void markReady() {
		ready = true;
	}

	public boolean hasPageTimers() {
		return hasPageTimers(strictAccess);
	}

	/**
	 * The app settings a successful login returns to: the defaults the constructor applies, by pref key.
	 */
	public static Map<String, Object> getDefaultSettings() {
		Map<String, Object> defaults = new LinkedHashMap<>();
		defaults.put(PREF_PAGE_TIMEOUTS_ENABLED, PREF_PAGE_TIMEOUTS_ENABLED_DEFAULT);
		defaults.put(PREF_PAGE_TIMEOUT_INITIAL, PREF_PAGE_TIMEOUT_INITIAL_DEFAULT);
		defaults.put(PREF_UPDATE_SERVER, PREF_UPDATE_SERVER_DEFAULT);
		defaults.put(PREF_UPDATE_PRODUCTS, PREF_UPDATE_PRODUCTS_DEFAULT);
		return defaults;
	}

	/**
	 * Sets each value through its setter, which records a change only where the value differs, then
	 * saves: the changes recorded before (a login's session and flag) are written with them.
	 */
	public void applySettings(Map<String, Object> values) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			switch (entry.getKey()) {
				case PREF_PAGE_TIMEOUTS_ENABLED: setHasPageTimers((Boolean) entry.getValue()); break;
				case PREF_PAGE_TIMEOUT_INITIAL: setInitialPageTimeout((Integer) entry.getValue()); break;
				case PREF_UPDATE_SERVER: setUpdateServer((Boolean) entry.getValue()); break;
				case PREF_UPDATE_PRODUCTS: setUpdateProducts2((Boolean) entry.getValue()); break;
				default: CLogger.debugTagged(TAG, "applySettings -- no setting: " + entry.getKey());
			}
		}
		PWSharedSettings.savePrefs();
	}

	/**
	 * Clears dirty, the pending reload flag and the changed keys, but not needsSaving.
	 */
	public void resetState() {
		dirty = false;
		setPendingReload(false);
		clearChangedKeys();
	}

	public boolean hasPageTimers(boolean strict) {
        if (strict && isNotReady()) {
            throw new SettingsReadException("getHasPageTimers");
        }

        return hasPageTimers;
    }
}
