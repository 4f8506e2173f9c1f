/*
 * Every read and write goes through static methods that fetch the singleton, which the constructor
 * registers before loading, so calls made during the load already reach it. All writes funnel into
 * applySetting. It coerces the value to a stored type, then, under WRITE_LOCK, compares it with
 * the stored value, writes memory and the preference file through writeValue, and records the key;
 * observers are notified afterwards unless the write is delayed or updates are suspended. The web
 * page learns of changes by comparing the current settings with a previous snapshot, and
 * refreshPreviousSettings and removeUpdatedKey mark changes as delivered. The location-change,
 * split-pane and billing flags live only in static fields, not in the settings.
 */
package com.evledor.mobile.android.pref.mgr;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.locn.LocationMenu;
import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewHolder;
import com.evledor.mobile.android.webfrag.RequestSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings manager: keeps every setting in memory (SMBase), mirrors it to the GUI preference
 * file (SettingsPrefsBase) and tells observers of changes (SettingsChangeNotifier).
 *
 * There is one instance, the app's ClientSettingsManager. Its construction loads the stored
 * settings and the model defaults; the static methods below are the way the rest of the app
 * reads and writes settings.
 *
 * Writers take the value boxed (Boolean, Integer, Long, Double, String); a null value removes the
 * setting. A tag starting with DELAYED ("~") holds back the observer notification until the next
 * notifying change (or resume).
 */
public abstract class SettingsManager extends SettingsChangeNotifier {

    private static final String TAG = "SetnMgr";
    private static final String DUMP_TAG = "SetnDump";

    /** Key of the session id setting (confidential). */
    private static final String SESSION_KEY = "Client_SessionId";

    private static final String APP_CURRENTLOCATION_KEY = "App_CurrentLocation";
    private static final String APP_ENABLEREFRESH_KEY = "App_EnableRefresh";
    private static final String APP_ENABLESETTINGS_KEY = "App_EnableSettings";
    private static final String APP_ENABLETOUR_KEY = "App_EnableTour";
    private static final String CLIENT_LOGGEDIN_KEY = "Client_LoggedIn";
    private static final String CLIENT_OFFLINE_KEY = "Client_Offline";
    private static final String CLIENT_APPVERSION_KEY = "Client_AppVersion";
    private static final String CLIENT_DEVICEUID_KEY = "Client_DeviceUID";
    private static final String CLIENT_DEVICETOKEN_KEY = "Client_DeviceToken";
    private static final String CLIENT_USERAGENT_KEY = "Client_UserAgent";
    private static final String INT_OFFLINEOVERRIDE_KEY = "Internal_OfflineOverride";
    private static final String MAPS_TILEOVERRIDEURL_KEY = "Maps_TileOverrideUrl";
    private static final String BILLING_USERPRODUCT_KEY = "Billing_UserProduct";
    private static final String USER_EMAIL_KEY = "User_Email";
    private static final String USER_REGISTRATIONID_KEY = "User_RegistrationId";
    private static final String ROUTING_STARTTIMEUNIX_KEY = "Routing_StartTimeUnix";
    /**
     * Marks a setting as belonging to the logged-in user; clearUserSettings removes every key that
     * starts with it.
     */
    private static final String USER_SETTING_PREFIX = "User_";

    /** How a write is applied. */
    private enum WriteMode { SET, DEFAULT, IF_PRESENT }

    /** The one instance; set first thing in the constructor, so the load can already use it. */
    private static volatile SettingsManager sSingleton;

    /** True once the stored settings have been loaded. */
    private static volatile boolean sInitialized;

    /** Serialises the read-compare-write of a setting. */
    private static final Object WRITE_LOCK = new Object();

    /**
     * Set by applySetting whenever APP_CURRENTLOCATION_KEY actually changes, removal included;
     * read, and by default cleared, by locationDidChange.
     */
    private static volatile boolean sLocationChanged;
    /**
     * Timestamp of the Locations data seen by the last locationsWereUpdated call; Long.MIN_VALUE
     * also stands for absent data, so the first call returns true only when the data exists.
     */
    private static volatile long sLastLocationsTimestamp = Long.MIN_VALUE;
    /**
     * Held only in memory: it is not a setting, so it is lost with the process and never notifies
     * observers.
     */
    private static volatile boolean sSplitPaneMode;
    /**
     * One-shot flag that billingWasRequested reads and clears.
     */
    private static volatile boolean sBillingRequested;

    /** The app version stored by the previous launch; null on a first launch. */
    protected String mPreviousAppVersion;

    /** The version of the running app. */
    protected String mCurrentAppVersion;

    /** The advanced comfort settings (reset when upgrading from 5.54 or earlier). */
    protected String[] mAdvancedComfortSettings = {
            ClientSettingsManager.ROUTING_COMFORTMAXROLL_KEY, ClientSettingsManager.ROUTING_COMFORTMAXROLLENABLED_KEY,
            ClientSettingsManager.ROUTING_COMFORTMAXSLAM_KEY, ClientSettingsManager.ROUTING_COMFORTMAXSLAMENABLED_KEY,
            ClientSettingsManager.ROUTING_COMFORTMAXVERTACC_KEY, ClientSettingsManager.ROUTING_COMFORTMAXVERTACCENABLED_KEY };

    /**
     * Result of coerceValueToSupportedType(key, value): whether the value can be stored, and the
     * value in its stored form.
     */
    public static class CoercedValue {
        /**
         * False only when a non-null value has no stored form; a null input counts as supported
         * and means a removal.
         */
        public boolean supported;
        /**
         * The value to store (String, Boolean, Long or Double), or null for a removal.
         */
        public Object value;

        public CoercedValue(boolean supported, Object value) {
            this.supported = supported;
            this.value = value;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // construction / load
    // ---------------------------------------------------------------------------------------------

    /**
     * Registers this instance as the singleton and loads the stored settings: switches the encoding
     * if the app version calls for it, rebuilds the preference file when its revision is too old,
     * reads the developer preferences, restores every stored setting, applies the model defaults
     * and records the app version. The previous snapshot is then made equal to the current one, so
     * the web page starts with no pending changes.
     */
    protected SettingsManager() {
        super();
        // If this were assigned later, a getSingleton call during the load would see null and go
        // to ClientSettingsManager.getInstance while this instance is still being built.
        sSingleton = this;

        CLogger.info(TAG, "<ctor> -- loading settings...");
        // Each load step has its own try block, so a failure in one is logged and the later steps
        // still run, including marking the manager initialized.
        try {
            upgradeToPrefixEncoding();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "<ctor> -- problem setting the encoding: ", e);
        }

        try {
            RevisionInfo stored = RevisionInfo.load();
            RevisionInfo model = SettingsRegistry.getVersion();
            // An invalid stored revision never triggers a rebuild; the else branch only writes the
            // model's revision, so the next launch has a valid one to compare.
            boolean rebuild = !stored.isInvalid() && RevisionInfo.needsFullReplacement(stored, model);
            CLogger.info(TAG, "<ctor> -- stored: " + stored + " ; model: " + model + " ; rebuild? " + rebuild);
            if (rebuild) {
                // removeAllGUIPrefs writes the revision info back itself
                removeAllGUIPrefs();
            } else if (stored.isInvalid()) {
                writeRevisionInfoToGUIPrefs((int) model.svnRevision);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "<ctor> -- problem checking the settings revision: ", e);
        }

        try {
            setupDeveloperSettings();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "<ctor> -- problem reading developer settings: ", e);
        }

        try {
            // Runs after the revision check, so settings are read from a file that has already
            // been rebuilt when that was needed.
            refreshCurrentSettingsFromStorage();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "<ctor> -- problem restoring settings: ", e);
        }

        try {
            // Read before the put below overwrites it; in the other order the previous version
            // would always equal the current one.
            mPreviousAppVersion = hasCurrentSetting(CLIENT_APPVERSION_KEY) ? getCurrentSetting_asString(CLIENT_APPVERSION_KEY, null) : null;
            mCurrentAppVersion = AppUtils.getVersionNameAsString();
            if (mCurrentAppVersion != null) {
                // Stored only when the version name is known; a null name leaves the stored
                // version in place.
                putCurrentSetting(CLIENT_APPVERSION_KEY, mCurrentAppVersion);
                // Written to memory and the preference file directly, without applySetting, so no
                // observer is notified during construction.
                updateGUIPrefFromSettingChange(CLIENT_APPVERSION_KEY, mCurrentAppVersion);
            }
            CLogger.info(TAG, "<ctor> -- app version; previous: " + mPreviousAppVersion + " ; current: " + mCurrentAppVersion);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "<ctor> -- problem recording the app version: ", e);
        }

        setPreviousSettingsToCurrent();
        // Set last, so isInitialized stays false until every load step has been attempted,
        // including steps that failed.
        sInitialized = true;
        CLogger.info(TAG, "<ctor> -- settings loaded; count: " + getCurrentKeysArrayList().size());
    }

    /**
     * @return the settings manager; its first use loads the settings (ClientSettingsManager).
     *         Null only if that load failed.
     */
    public static SettingsManager getSingleton() {
        SettingsManager sm = sSingleton;
        if (sm == null) {
            // Called for its side effect: creating the ClientSettingsManager runs this class's
            // constructor, which sets sSingleton; the return value of getInstance is not used.
            ClientSettingsManager.getInstance();
            sm = sSingleton;
        }
        return sm;
    }

    /**
     * @return true once the stored settings are loaded. Never starts the load.
     */
    public static boolean isInitialized() {
        // Both are set by the constructor, sInitialized last, so true means construction has
        // finished.
        return sInitialized && (sSingleton != null);
    }

    @Override
    public String getName() {
        // Uses the runtime class, so the ClientSettingsManager subclass reports its own name.
        return getClass().getSimpleName();
    }

    // ---------------------------------------------------------------------------------------------
    // type coercion
    // ---------------------------------------------------------------------------------------------

    /**
     * Turns a value into one of the stored types: Integer/Short/Byte become Long, Float and other
     * numbers become Double, JSON objects and arrays become their text. String, Boolean, Long and
     * Double stay as they are.
     *
     * @return the stored form, or null when the value has no stored form.
     */
    public Object coerceValueToSupportedType(Object value) {
        // JSONObject.NULL gives null just like a real null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Widened to Long so every integral setting has one stored type and the Objects.equals
            // check in applySetting compares Long with Long; Integer 5 becomes 5L.
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            // Float and any other Number, such as BigDecimal, become Double; 1.5f gives 1.5.
            return Double.valueOf(((Number) value).doubleValue());
        }
        // A Character is stored as a one-character String.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            // JSON containers are stored as their serialized text, not as objects.
            return value.toString();
        }
        CLogger.log(TAG, Log.ERROR, "coerceValueToSupportedType -- unsupported type: " + value.getClass().getSimpleName());
        return null;
    }

    /**
     * Like coerceValueToSupportedType(Object); number settings of the model are also turned into
     * their number type (e.g. "15" becomes 15L or 15.0).
     */
    public CoercedValue coerceValueToSupportedType(String key, Object value) {
        Object coerced = coerceValueToSupportedType(value);
        if (coerced == null) {
            // A null input is a valid removal (supported, null value); a non-null input with no
            // stored form is unsupported, and callers then reject the write.
            return new CoercedValue(value == null, null);
        }
        // Booleans are never converted, even for a number setting; other values of a number
        // setting go through convertToNumberTypeIfRequired.
        if (key != null && !(coerced instanceof Boolean) && SettingsRegistry.isNumberSetting(key)) {
            Object number = convertToNumberTypeIfRequired(key, coerced);
            // Only a Long or Double result replaces the value; any other result keeps the coerced
            // value, which is still stored, and logs a warning.
            if (number instanceof Long || number instanceof Double) {
                coerced = number;
            } else {
                CLogger.log(TAG, Log.WARN, "coerceValueToSupportedType -- number setting: " + key + " ; kept as: " + coerced);
            }
        }
        return new CoercedValue(true, coerced);
    }

    /**
     * @return true for the routing start time, which is always stored as a long (seconds).
     */
    public boolean isRoutingStartTime(String key) {
        return ROUTING_STARTTIMEUNIX_KEY.equals(key);
    }

    // ---------------------------------------------------------------------------------------------
    // readers
    // ---------------------------------------------------------------------------------------------

    public static boolean hasSetting(String key) {
        SettingsManager sm = getSingleton();
        // Returns false when the manager could not be created or the key is null, instead of
        // throwing.
        return (sm != null) && (key != null) && sm.hasCurrentSetting(key);
    }

    /**
     * @return the stored value (String, Boolean, Long or Double), or null when absent.
     */
    public static Object getSetting(String key) {
        SettingsManager sm = getSingleton();
        if (sm == null || key == null) {
            return null;
        }
        try {
            // Exceptions from the in-memory lookup are logged and reported as an absent setting.
            return sm.getCurrentSetting(key);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getSetting -- problem for key: " + key, e);
            return null;
        }
    }

    /**
     * @return the value of a Boolean setting; false when the setting is absent.
     * @throws TypeMismatchException when the stored value is not a Boolean.
     */
    public static boolean getSettingAsBoolean(String key) throws TypeMismatchException {
        Object value = getSetting(key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Names the stored value's type for the exception; anything other than String, Long or
        // Double is reported as UNKNOWN.
        ValueType found = (value instanceof String) ? ValueType.STRING
                : (value instanceof Long) ? ValueType.LONG
                : (value instanceof Double) ? ValueType.DOUBLE : ValueType.UNKNOWN;
        throw new TypeMismatchException("getSettingAsBoolean -- key: " + key, ValueType.BOOLEAN, found);
    }

    /**
     * @return the value as text, or null when absent.
     */
    public static String getSettingAsString(String key) {
        Object value = getSetting(key);
        // Numbers and booleans come back through toString, so 15L gives "15" and 1.5 gives "1.5".
        return (value == null) ? null : value.toString();
    }

    public static boolean getSettingAsBooleanWithConversion(String key) {
        return getSettingAsBooleanWithConversion(key, false);
    }

    /**
     * Booleans as they are; "true"/"false" text (any case); numbers: non-zero is true.
     * Anything else, or an absent setting, gives the default.
     */
    public static boolean getSettingAsBooleanWithConversion(String key, boolean defaultValue) {
        Object value = getSetting(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Non-zero is true: 0L and 0.0 give false, while 2L and -1.5 give true.
            return ((Number) value).doubleValue() != 0.0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Text goes to the boolean parser first and falls back to a numeric parse only when
            // StringUtils does not accept it as a boolean word; text that is neither gives the
            // default.
            if (StringUtils.isBooleanString(text)) {
                return StringUtils.parseBoolean(text);
            }
            try {
                return Double.parseDouble(text) != 0.0;
            } catch (NumberFormatException e) {
                // not a number either; fall through to the default
            }
        }
        return defaultValue;
    }

    public static String getSettingAsStringWithConversion(String key) {
        return getSettingAsStringWithConversion(key, null);
    }

    /**
     * @return the value as text (numbers and booleans included), or the default when absent.
     */
    public static String getSettingAsStringWithConversion(String key, String defaultValue) {
        Object value = getSetting(key);
        // Same conversion as getSettingAsString, but an absent setting gives the default.
        return (value == null) ? defaultValue : value.toString();
    }

    public static long getSettingAsLongWithConversion(String key) {
        return getSettingAsLongWithConversion(key, 0L);
    }

    /**
     * Numbers are truncated to a long; numeric text is parsed ("12.9" gives 12). Anything else, or
     * an absent setting, gives the default.
     */
    public static long getSettingAsLongWithConversion(String key, long defaultValue) {
        Object value = getSetting(key);
        if (value instanceof Number) {
            // longValue truncates toward zero: a stored 12.9 gives 12 and -12.9 gives -12.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // The text is parsed as a double and then cast, so "1e3" gives 1000, values beyond
                // the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE, and "NaN" gives 0.
                return (long) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                CLogger.log(TAG, Log.WARN, "getSettingAsLongWithConversion -- not a number; key: " + key + " ; value: " + value);
            }
        }
        return defaultValue;
    }

    /**
     * @return the value as a double, or NaN when absent or not a number (see isValidDouble).
     */
    public static double getSettingAsDoubleWithConversion(String key) {
        return getSettingAsDoubleWithConversion(key, Double.NaN);
    }

    public static double getSettingAsDoubleWithConversion(String key, double defaultValue) {
        Object value = getSetting(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Accepts anything Double.parseDouble accepts, including "NaN" and "Infinity", so
                // a successful parse can still fail isValidDouble.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                CLogger.log(TAG, Log.WARN, "getSettingAsDoubleWithConversion -- not a number; key: " + key + " ; value: " + value);
            }
        }
        return defaultValue;
    }

    /**
     * @return false for NaN and infinities.
     */
    public static boolean isValidDouble(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    // ---------------------------------------------------------------------------------------------
    // writers
    // ---------------------------------------------------------------------------------------------

    public static void addSettingNatively(String key, Object value, String tag) {
        addSetting(key, value, tag, RequestSource.NATIVE);
    }

    /**
     * Sets (or, with a null value, removes) a setting: the value is kept in memory, written to the
     * GUI preference file and the observers are told.
     */
    public static void addSetting(String key, Object value, String tag, RequestSource source) {
        applySetting(key, value, tag, source, WriteMode.SET, null, true);
    }

    /**
     * Sets every key of the object (JSONObject.NULL removes it); observers are told once, at the
     * end, with each key carrying the notifier ("key^notifier") when one is given.
     */
    public static void addSettings(JSONObject settings, String tag, RequestSource source, String notifier) {
        int count = (settings == null) ? 0 : settings.length();
        if (count == 0) {
            CLogger.debugTagged(TAG, "addSettings -- nothing to add; tag: " + tag);
            return;
        }
        boolean anyChange = false;
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = settings.opt(key);
            if (value == JSONObject.NULL) {
                value = null;
            }
            // Each key is written without notifying (notifyNow is false) but is still added to the
            // notify list, so observers get one notification for the whole batch.
            anyChange |= applySetting(key, value, tag, source, WriteMode.SET, notifier, false);
        }
        CLogger.info(TAG, "addSettings -- " + count + " settings from: " + tag + " ; changes? " + anyChange);
        // A batch in which every value equals the stored one sends no notification.
        if (anyChange && !updatesSuspended()) {
            notifyChangeForObservers();
        }
    }

    /**
     * Sets the value now; observers are told with the next notifying change.
     */
    public static void addSettingDelayed(String key, Object value, String tag) {
        // The DELAYED source makes applySetting treat the write as delayed even without a "~" tag;
        // notifyNow false already skips the notification, and the key stays on the notify list for
        // the next one.
        applySetting(key, value, tag, RequestSource.DELAYED, WriteMode.SET, null, false);
    }

    /**
     * Sets the value without telling the observers.
     */
    public static void addSettingSkipNotification(String key, Object value, String tag) {
        SettingsManager sm = getSingleton();
        if (sm == null || TextUtils.isEmpty(key)) {
            CLogger.log(TAG, Log.ERROR, "addSettingSkipNotification -- no settings manager or no key; key: " + key);
            return;
        }
        // Writes under the same lock as applySetting but skips the equality check, the default
        // marking, the request source, the location flag and the notify list, so observers never
        // hear of this change.
        synchronized (WRITE_LOCK) {
            Object stored = null;
            if (value != null) {
                CoercedValue cv = sm.coerceValueToSupportedType(key, value);
                if (!cv.supported) {
                    CLogger.log(TAG, Log.ERROR, "addSettingSkipNotification -- unsupported value for key: " + key);
                    return;
                }
                stored = cv.value;
            }
            writeValue(sm, key, stored);
        }
        CLogger.debugTagged(TAG, "addSettingSkipNotification -- key: " + key + " ; tag: " + tag);
    }

    /**
     * Sets the value only if the setting is absent, and marks it as a default.
     */
    public static void setDefaultSetting(String key, Object value, String tag, RequestSource source) {
        applySetting(key, value, tag, source, WriteMode.DEFAULT, null, true);
    }

    /**
     * Sets the value whether or not the setting exists.
     */
    public static void replaceSetting(String key, Object value, String tag, RequestSource source) {
        applySetting(key, value, tag, source, WriteMode.SET, null, true);
    }

    /**
     * Sets the value only if the setting exists already.
     */
    public static void replaceSettingIfPresent(String key, Object value, String tag, RequestSource source) {
        applySetting(key, value, tag, source, WriteMode.IF_PRESENT, null, true);
    }

    public static void removeSetting(String key, String tag, RequestSource source) {
        applySetting(key, null, tag, source, WriteMode.SET, null, true);
    }

    /**
     * Sets the value if it differs from the stored one.
     *
     * @return true if the setting changed.
     */
    public static boolean updateIfChanged(String key, Object value) {
        return applySetting(key, value, "updateIfChanged", RequestSource.NATIVE, WriteMode.SET, null, true);
    }

    /**
     * The one place a setting is written.
     *
     * @return true if the stored value changed.
     */
    private static boolean applySetting(String key, Object value, String tag, RequestSource source,
                                        WriteMode mode, String notifier, boolean notifyNow) {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            CLogger.log(TAG, Log.ERROR, "applySetting -- no settings manager! key: " + key + " ; tag: " + tag);
            return false;
        }
        if (TextUtils.isEmpty(key)) {
            CLogger.log(TAG, Log.ERROR, "applySetting -- key cannot be empty; tag: " + tag);
            return false;
        }
        if (tag == null) {
            tag = "-unknown-";
        }
        // Either signal delays the notification: a tag starting with DELAYED, or the DELAYED
        // source.
        boolean delayed = tag.startsWith(DELAYED) || (RequestSource.DELAYED == source);

        Object newValue = null;
        // Coercion runs before the lock is taken, so an unsupported value is rejected without
        // touching the stored setting.
        if (value != null && value != JSONObject.NULL) {
            CoercedValue cv = sm.coerceValueToSupportedType(key, value);
            if (!cv.supported) {
                CLogger.log(TAG, Log.ERROR, "applySetting -- unsupported value type for key: " + key + " ; tag: " + tag + " ; type: " + value.getClass().getSimpleName());
                return false;
            }
            newValue = cv.value;
        }

        // The existence check, read, comparison and write all happen under WRITE_LOCK, so two
        // threads cannot both see the old value and both report a change.
        synchronized (WRITE_LOCK) {
            boolean exists = sm.hasCurrentSetting(key);
            // DEFAULT mode never overwrites: any stored value wins, even one equal to the default.
            if (WriteMode.DEFAULT == mode && exists) {
                return false;
            }
            if (WriteMode.IF_PRESENT == mode && !exists) {
                CLogger.debugTagged(TAG, "applySetting -- not present, not replaced; key: " + key + " ; tag: " + tag);
                return false;
            }

            Object oldValue = null;
            try {
                // A failed read leaves oldValue null, which then differs from any non-null new
                // value, so the write goes ahead.
                oldValue = sm.getCurrentSetting(key);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "applySetting -- problem reading key: " + key, e);
            }
            // A no-op needs both an equal value and matching presence. Setting 5L over a stored 5L
            // returns false, and so does removing an absent key. Removing a stored key always
            // writes, because exists is true and newValue is null.
            if (Objects.equals(oldValue, newValue) && (exists == (newValue != null))) {
                return false;
            }

            try {
                // If writeValue throws, the method returns false before the default marking,
                // request source, location flag or notify list are touched.
                writeValue(sm, key, newValue);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "applySetting -- could not store key: " + key + " ; tag: " + tag, e);
                return false;
            }
            // Marking needs prefix encoding; without it the value is stored but not marked as a
            // default.
            if (WriteMode.DEFAULT == mode && newValue != null && usePrefixEncoding()) {
                markCurrentSettingAsDefault(key);
            }
            setRequestSource(source);
            if (APP_CURRENTLOCATION_KEY.equals(key)) {
                sLocationChanged = true;
            }
        }

        // Confidential values are logged as HIDDEN; the stored value itself is unchanged.
        String logValue = SettingsRegistry.isConfidentialSetting(key) ? HIDDEN : String.valueOf(newValue);
        CLogger.debugTagged(TAG, "applySetting -- key: " + key + " = " + logValue + " ; tag: " + tag + " ; source: " + source);

        // The key is listed even when notification is held back, so a later
        // notifyChangeForObservers delivers it; a key "A" with notifier "n" is listed as "A^n".
        addToNotifyList((notifier == null) ? key : key + "^" + notifier);
        // Notifies only when the caller asked for it, the write is not delayed and updates are not
        // suspended; otherwise the key waits on the list.
        if (notifyNow && !delayed && !updatesSuspended()) {
            notifyChangeForObservers();
        }
        return true;
    }

    /**
     * Stores the value in memory and in the GUI preference file; null removes both.
     */
    private static void writeValue(SettingsManager sm, String key, Object value) {
        // Memory is updated first and is what readers see; an exception from the preference-file
        // write is logged and not passed on.
        if (value == null) {
            sm.removeCurrentSetting(key);
        } else {
            sm.putCurrentSetting(key, value);
        }
        try {
            updateGUIPrefFromSettingChange(key, value);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "writeValue -- problem writing the pref for key: " + key, e);
        }
    }

    /**
     * Reads the given keys back from the GUI preference file (after the preference screens changed
     * them) into the settings.
     */
    public static void updateSettingsFromGUIChanges(ArrayList<String> keys) {
        // Opens the GUI preference file by its name and mode on each call, and reads all of its
        // entries once.
        SharedPrefsWrapper prefs = SharedPrefsWrapper.open(PWPreferenceFragmentBase.getPrefFileName(), getPrefsMode());
        if (prefs == null) {
            CLogger.log(TAG, Log.ERROR, "updateSettingsFromGUIChanges -- no preference file!");
            return;
        }
        updateSettingsFromPrefMap(prefs.getAll(), keys);
    }

    public static void updateSettingsFromGUIChanges(SharedPreferences prefs, ArrayList<String> keys) {
        if (prefs == null) {
            CLogger.log(TAG, Log.ERROR, "updateSettingsFromGUIChanges -- 'prefs' is null!");
            return;
        }
        updateSettingsFromPrefMap(prefs.getAll(), keys);
    }

    private static void updateSettingsFromPrefMap(Map<String, ?> entries, ArrayList<String> keys) {
        int count = (keys == null) ? 0 : keys.size();
        for (int i = 0; i < count; i++) {
            String key = keys.get(i);
            if (key == null) {
                continue;
            }
            // Keys are trimmed before lookup, so " Foo " finds the entry "Foo"; null and blank
            // keys are skipped.
            key = key.trim();
            if (key.isEmpty()) {
                continue;
            }
            // Keys missing from the file are skipped with a warning rather than removed, so their
            // settings keep their values.
            if (entries == null || !entries.containsKey(key)) {
                CLogger.log(TAG, Log.WARN, "updateSettingsFromGUIChanges -- not in the preference file: " + key);
                continue;
            }
            Object raw = entries.get(key);
            // Only String entries go through convertToNumberTypeIfRequired (for example "15" for a
            // number setting); booleans and numbers from the file pass through unchanged.
            Object value = (raw instanceof String) ? convertToNumberTypeIfRequired(key, raw) : raw;
            // Each key is written with its own addSetting call, so observers can be notified once
            // for each changed key.
            addSetting(key, value, "updateSettingsFromGUIChanges", RequestSource.NATIVE);
        }
    }

    /**
     * Clears the user's settings on logout: every "User_" setting and the session, and marks the
     * user logged out.
     */
    public static void clearUserSettings() {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            return;
        }
        final String tag = TAG + ".clearUserSettings";
        ArrayList<String> keys = sm.getCurrentKeysArrayList();
        for (String key : keys) {
            // Only the "User_" prefix is matched, and the match is case-sensitive; the session key
            // and the logged-in flag are handled after the loop.
            if (key.startsWith(USER_SETTING_PREFIX)) {
                removeSetting(key, tag, RequestSource.NATIVE);
            }
        }
        removeSetting(SESSION_KEY, tag, RequestSource.NATIVE);
        // Each removal notifies separately; the logged-in flag changes last, so observers see it
        // after the user data is gone.
        addSetting(CLIENT_LOGGEDIN_KEY, Boolean.FALSE, tag, RequestSource.NATIVE);
    }

    // ---------------------------------------------------------------------------------------------
    // app state
    // ---------------------------------------------------------------------------------------------

    public static String getCurrentPage() {
        return getSettingAsStringWithConversion(ClientSettingsManager.APP_CURRENTPAGE_KEY);
    }

    public static void saveCurrentPage(String page, RequestSource source) {
        addSetting(ClientSettingsManager.APP_CURRENTPAGE_KEY, page, "saveCurrentPage", source);
    }

    /**
     * @return the id of the current location, or -1 when there is none.
     */
    public static long getCurrentLocationId() {
        // An absent or non-numeric setting gives LocationMenu.INVALID_LOCATION_ID.
        return getSettingAsLongWithConversion(APP_CURRENTLOCATION_KEY, LocationMenu.INVALID_LOCATION_ID);
    }

    public static void saveCurrentLocationId(long locationId, String tag, RequestSource source) {
        // Goes through applySetting, which also raises the location-changed flag when the id
        // actually changes.
        addSetting(APP_CURRENTLOCATION_KEY, Long.valueOf(locationId), tag, source);
    }

    public static void clearCurrentLocationId() {
        // A removal also counts as a location change for locationDidChange.
        removeSetting(APP_CURRENTLOCATION_KEY, "clearCurrentLocationId", RequestSource.NATIVE);
    }

    /**
     * @return the label of the current location, or null.
     */
    public static String getCurrentLocationName() {
        return LocationMenu.getMenuLabel(getCurrentLocationId());
    }

    /**
     * @return true if the current location changed since the flag was last cleared.
     */
    public static boolean locationDidChange() {
        // Clears the flag, so a second call returns false until the location changes again.
        return locationDidChange(true);
    }

    /**
     * @param reset whether to clear the flag
     */
    public static boolean locationDidChange(boolean reset) {
        boolean changed = sLocationChanged;
        if (reset) {
            sLocationChanged = false;
        }
        return changed;
    }

    /**
     * @return true if the data "Locations" changed since the last call.
     */
    public static boolean locationsWereUpdated() {
        // Absent data maps to Long.MIN_VALUE, the same value as the initial timestamp, so data
        // that is still absent reports no update, while removing existing data reports one.
        long ts = DataManager.hasKey(Consts.DATA_LOCATIONS) ? DataManager.getTimestamp(Consts.DATA_LOCATIONS) : Long.MIN_VALUE;
        boolean updated = (ts != sLastLocationsTimestamp);
        sLastLocationsTimestamp = ts;
        return updated;
    }

    public static boolean isLoggedIn() {
        return getSettingAsBooleanWithConversion(CLIENT_LOGGEDIN_KEY);
    }

    public static void setLoggedIn(boolean loggedIn, String tag, RequestSource source) {
        addSetting(CLIENT_LOGGEDIN_KEY, Boolean.valueOf(loggedIn), tag, source);
    }

    public static boolean isOffline() {
        return getSettingAsBooleanWithConversion(CLIENT_OFFLINE_KEY);
    }

    /**
     * While the offline override is on, the app stays offline.
     */
    public static void setOffline(boolean offline, String tag, RequestSource source) {
        // With the override on, passing false still stores true: the override wins over the
        // caller.
        addSetting(CLIENT_OFFLINE_KEY, Boolean.valueOf(offline || offlineOverriden()), tag, source);
    }

    public static boolean offlineOverriden() {
        return getSettingAsBooleanWithConversion(INT_OFFLINEOVERRIDE_KEY);
    }

    /**
     * @param applyNow also set the offline state to the override
     */
    public static void setOfflineOverride(boolean override, String tag, boolean applyNow) {
        // The override is stored first, so a setOffline call made afterwards already sees it.
        addSetting(INT_OFFLINEOVERRIDE_KEY, Boolean.valueOf(override), tag, RequestSource.NATIVE);
        if (applyNow) {
            // applyNow sets the offline state to the override itself, so turning the override off
            // with applyNow also puts the app online.
            addSetting(CLIENT_OFFLINE_KEY, Boolean.valueOf(override), tag, RequestSource.NATIVE);
        }
    }

    public static boolean isRefreshEnabled() {
        return getSettingAsBooleanWithConversion(APP_ENABLEREFRESH_KEY);
    }

    public static void setRefreshEnabled(boolean enabled, String tag, RequestSource source) {
        addSetting(APP_ENABLEREFRESH_KEY, Boolean.valueOf(enabled), tag, source);
    }

    public static boolean isSettingsEnabled() {
        return getSettingAsBooleanWithConversion(APP_ENABLESETTINGS_KEY);
    }

    public static void setSettingsEnabled(boolean enabled, String tag, RequestSource source) {
        addSetting(APP_ENABLESETTINGS_KEY, Boolean.valueOf(enabled), tag, source);
    }

    /**
     * @return true while the tablet split layout (menu beside content) is shown.
     */
    public static boolean isSplitPaneMode() {
        return sSplitPaneMode;
    }

    public static void setSplitPaneMode(boolean splitPane) {
        sSplitPaneMode = splitPane;
    }

    public static void setTourEnabled(boolean enabled) {
        addSettingNatively(APP_ENABLETOUR_KEY, Boolean.valueOf(enabled), "setTourEnabled");
    }

    public static void setTileUrl(String url, String tag, RequestSource source) {
        addSetting(MAPS_TILEOVERRIDEURL_KEY, url, tag, source);
    }

    /**
     * Records that the user went through billing, so the page is reloaded on return.
     */
    public static void setBillingRequested(boolean requested) {
        sBillingRequested = requested;
    }

    /**
     * @return true (once) after billing was requested; the flag is cleared.
     */
    public static boolean billingWasRequested() {
        boolean requested = sBillingRequested;
        sBillingRequested = false;
        return requested;
    }

    public static void setBillingUserProduct(String product) {
        addSettingNatively(BILLING_USERPRODUCT_KEY, product, "setBillingUserProduct");
    }

    public static void setDeviceId(String deviceId) {
        addSettingNatively(CLIENT_DEVICEUID_KEY, deviceId, "setDeviceId");
    }

    public static void setDeviceToken(String deviceToken) {
        addSettingNatively(CLIENT_DEVICETOKEN_KEY, deviceToken, "setDeviceToken");
    }

    public static void setUserAgent(String userAgent) {
        addSettingNatively(CLIENT_USERAGENT_KEY, userAgent, "setUserAgent");
    }

    public static void setUserEmail(String email) {
        addSettingNatively(USER_EMAIL_KEY, email, "setUserEmail");
    }

    public static void setUserRegistration(String registration) {
        addSettingNatively(USER_REGISTRATIONID_KEY, registration, "setUserRegistration");
    }

    public static void setSessionId(String sessionId, String tag) {
        // An empty session id is stored as null, which removes the setting instead of keeping an
        // empty string.
        addSettingNatively(SESSION_KEY, TextUtils.isEmpty(sessionId) ? null : sessionId, tag);
    }

    /**
     * @return the key of the session id setting. Used while SettingsRegistry loads, so it must not
     *         use SettingsRegistry.
     */
    public static String getSessionKey() {
        return SESSION_KEY;
    }

    /**
     * @return the app's version name.
     */
    public static String getAppVersion() {
        String version = getSettingAsStringWithConversion(CLIENT_APPVERSION_KEY);
        // Falls back to the installed app's version name when the setting is empty or absent.
        return TextUtils.isEmpty(version) ? AppUtils.getVersionNameAsString() : version;
    }

    /**
     * @return the id of the device's time zone, the default of the route time zone.
     */
    public static String getDefaultTimeZoneId() {
        return DateUtils2.getSystemTimeZoneId();
    }

    // ---------------------------------------------------------------------------------------------
    // changes for the web page (current against previous snapshot)
    // ---------------------------------------------------------------------------------------------

    /**
     * @return true if a setting changed since the page was last told.
     */
    public static boolean anyUnnotifiedChanges() {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            return false;
        }
        SettingsDelta delta = sm.getSettingsDelta();
        // The delta compares the current settings with the previous snapshot; it is empty right
        // after refreshPreviousSettings.
        return !delta.isEmpty();
    }

    /**
     * @return the keys changed since the page was last told.
     */
    public static ArrayList<String> changedKeyList() {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            return new ArrayList<>();
        }
        ArrayList<String> keys = new ArrayList<>();
        for (Object key : sm.getSettingsDelta().getNewKeys()) {
            // String.valueOf turns each delta key into text, whatever type getNewKeys holds.
            keys.add(String.valueOf(key));
        }
        return keys;
    }

    /**
     * The page handled this key: it no longer counts as changed.
     */
    public static void removeUpdatedKey(String key) {
        SettingsManager sm = getSingleton();
        if (sm != null) {
            // Only this key is dropped from the pending changes; other changed keys stay pending.
            sm.ignoreUpdatedKey(key);
        }
    }

    /**
     * The page has been told of all changes: the previous snapshot becomes the current one.
     */
    public static void refreshPreviousSettings(String tag) {
        SettingsManager sm = getSingleton();
        if (sm != null) {
            CLogger.debugTagged(TAG, "refreshPreviousSettings -- for: " + tag);
            sm.setPreviousSettingsToCurrent();
        }
    }

    /**
     * Tells the page of the given keys' current values (a "key^notifier" entry names its notifier).
     */
    public static void notifyChangesForWebview(ArrayList<String> keys, String tag, RequestSource source, String notifier) {
        SettingsManager sm = getSingleton();
        int count = (keys == null) ? 0 : keys.size();
        if (sm == null || count == 0) {
            return;
        }
        // Without a webview the keys are not queued: the method logs and returns.
        PWGWebViewFragment frag = WebViewHolder.getInstance().getWebViewFragment();
        if (frag == null) {
            CLogger.log(TAG, Log.WARN, "notifyChangesForWebview -- no webview; keys: " + keys + " ; tag: " + tag);
            return;
        }
        JSONObject settings = new JSONObject();
        JSONObject previous = new JSONObject();
        for (int i = 0; i < count; i++) {
            String key = keys.get(i);
            if (key == null) {
                continue;
            }
            // Notify-list entries can carry a "^notifier" suffix; it is cut off, so "A^n" reads
            // the setting "A".
            int sep = key.indexOf('^');
            if (sep != -1) {
                key = key.substring(0, sep);
            }
            key = key.trim();
            // Internal settings are never sent to the page.
            if (key.isEmpty() || key.startsWith(INTERNAL_SETTING_PREFIX)) {
                continue;
            }
            try {
                Object value = sm.getCurrentSetting(key);
                // Absent values are sent as JSON null, so the page sees a removed setting as null
                // rather than as a missing key.
                settings.put(key, value == null ? JSONObject.NULL : value);
                // hasPreviousSetting is checked first, so a key that is new since the last
                // snapshot is reported with null as its previous value.
                Object old = sm.hasPreviousSetting(key) ? sm.getPreviousSetting(key) : null;
                previous.put(key, old == null ? JSONObject.NULL : old);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "notifyChangesForWebview -- problem with key: " + key, e);
            }
        }
        // If every key was internal, blank or failed, nothing is injected.
        if (settings.length() == 0) {
            return;
        }
        CLogger.info(TAG, "notifyChangesForWebview -- keys: " + settings.names() + " ; tag: " + tag + " ; notifier: " + notifier);
        // A null tag or source falls back to a default, so the page always receives both.
        frag.inject_updatedSettings(settings, previous, tag == null ? "notifyChangesForWebview" : tag,
                source == null ? RequestSource.NATIVE : source);
    }

    /**
     * Tells the given page of every setting changed since it was last told.
     */
    public static void notifyServerChangesForWebview(PWGWebViewFragment frag) {
        SettingsManager sm = getSingleton();
        if (sm == null || frag == null) {
            return;
        }
        SettingsDelta delta = sm.getSettingsDelta();
        if (delta.isEmpty()) {
            return;
        }
        JSONObject settings = new JSONObject();
        JSONObject previous = new JSONObject();
        for (Object k : delta.getNewKeys()) {
            String key = String.valueOf(k);
            if (key.startsWith(INTERNAL_SETTING_PREFIX)) {
                continue;
            }
            try {
                // Values come from the delta's own snapshots, not from a fresh read, so the new
                // and previous values are the ones the comparison found.
                settings.put(key, delta.newSettings.opt(key));
                // oldSettings can be null, in which case every key is sent with a null previous
                // value.
                Object old = (delta.oldSettings == null) ? null : delta.oldSettings.opt(key);
                previous.put(key, old == null ? JSONObject.NULL : old);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "notifyServerChangesForWebview -- problem with key: " + key, e);
            }
        }
        if (settings.length() == 0) {
            return;
        }
        // The snapshot is not reset here; that is left to refreshPreviousSettings.
        frag.inject_updatedSettings(settings, previous, "notifyServerChangesForWebview", RequestSource.NATIVE);
    }

    /**
     * @return every setting except the internal ones (for the page's requestSettings).
     */
    public static JSONObject requestSettings() {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            return new JSONObject();
        }
        // Passes every current key to the same filter that makeJSONObjectFromCurrentSettings uses,
        // so both leave out internal settings; with no manager, both return an empty object rather
        // than null.
        return sm.getFilteredCurrentSettings(sm.getCurrentKeys());
    }

    /**
     * @return {key: value} for the given keys (internal ones left out; absent ones as null).
     */
    public static JSONObject makeJSONObjectFromCurrentSettings(JSONArray keys) {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            return new JSONObject();
        }
        return sm.getFilteredCurrentSettings(keys);
    }

    // ---------------------------------------------------------------------------------------------
    // logging
    // ---------------------------------------------------------------------------------------------

    /**
     * Logs every setting, sorted by key; confidential values hidden, secret settings skipped.
     */
    public static void dumpAllSettings(String reason) {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            return;
        }
        ArrayList<String> keys = sm.getCurrentKeysArrayList();
        // Sorted in natural String order, so keys that share a prefix are logged together.
        Collections.sort(keys);
        CLogger.info(DUMP_TAG, " --- Dumping " + keys.size() + " settings; reason: " + reason);
        for (String key : keys) {
            // Secret settings are left out entirely, key included; confidential ones show their
            // key with HIDDEN, though a null confidential value still logs as null.
            if (SettingsRegistry.isSecretSetting(key)) {
                continue;
            }
            Object value = getSetting(key);
            String text = SettingsRegistry.isConfidentialSetting(key) && value != null ? HIDDEN : String.valueOf(value);
            CLogger.info(DUMP_TAG, String.format(Locale.US, "%s: %s", key, text));
        }
        CLogger.info(DUMP_TAG, " --- Dumping complete.");
    }

    public static void logAdvancedComfortSettings() {
        SettingsManager sm = getSingleton();
        if (sm == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("advanced comfort settings -- ");
        for (String key : sm.mAdvancedComfortSettings) {
            // An absent key gives null from getSetting, which the StringBuilder appends as "null".
            sb.append(key).append(": ").append(getSetting(key)).append(" ; ");
        }
        CLogger.info(TAG, sb.toString());
    }

    /**
     * The app store the developer settings chose; the vendor until one is chosen.
     */
    public static String getAppStore() {
        // The vendor name is only the default for an absent setting; a stored value is returned as
        // it is, even when empty.
        return getSettingAsStringWithConversion(PrefKeys.getAppStoreKey(), AppUtils.getVendorName());
    }

    public static void setAppStore(String store) {
        addSettingNatively(PrefKeys.getAppStoreKey(), store, "setAppStore");
    }
}
