/*
 * Holds the app's current and previous settings as two in-memory JSON stores in static fields, so
 * every instance and every static helper shares one pair of snapshots and one encoding flag. In
 * the SIMPLE encoding a store maps each key straight to its value. In the PREFIX encoding each key
 * maps to a small object holding a type tag, the value and an optional default flag; the
 * jsonFormatPut methods build these objects and objectFromJSONObject turns them back into a
 * String, Long, Boolean or Double. Writers go through putCurrentSetting and putPreviousSetting,
 * while readers use the typed getters or the make helpers, which decode entries whenever PREFIX is
 * on. getSettingsDelta hands both snapshots to SettingsDelta, and setPreviousSettingsToCurrent and
 * ignoreUpdatedKey make the previous snapshot match the current one, either wholly or for one key.
 * Switching the encoding does not rewrite entries already stored; readers return such entries raw.
 */
package com.evledor.mobile.android.pref.mgr.notify;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.SettingsDelta;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Base of the settings manager: keeps the current and previous settings snapshots in memory, in either the SIMPLE
 or the PREFIX encoding.
 */
public abstract class SMBase {

    //constants
    private static final String TAG = "SMBase";
    
    /**
     * Log tag shared by the two makeFiltered helpers, so their warnings and debug output are
     * grouped apart from TAG.
     */
    private static final String MAKE_TAG = "makeJSON" ;


    /**
     * Fallback passed to optString when reading an entry's type tag; objectFromJSONObject treats a
     * match as an untyped entry and returns null.
     */
    private static final String INVALID_TYPE = "";
        
    /** 
         The BOOLEAN, LONG, STRING, and DOUBLE constants are used to flag the type of data stored - in the EncodingFormat.PREFIX format.
     */
    public static final String BOOLEAN = "Boolean";
    public static final String LONG = "Long";
    public static final String STRING = "String";
    public static final String DOUBLE = "Double";
    public static final String CLIENT_SETTING_PREFIX = "Client_";        //used to identify "client-only" settings
    public static final String DEV_SETTING_PREFIX = "Dev_";
    public static final String INTERNAL_SETTING_PREFIX = "Internal_";    //used to identify settings internal to the settings-manager;
                                                                        // not included by getFilteredCurrentSettings

    public static final String INT_BOOLFALSE_KEY = INTERNAL_SETTING_PREFIX + "BoolFalse";
    public static final String INT_BOOLTRUE_KEY = INTERNAL_SETTING_PREFIX + "BoolTrue";
    public static final String INT_RANDOMVALUE_KEY = INTERNAL_SETTING_PREFIX + "RandomValue";
    public static final String INT_NULLVALUE_KEY = INTERNAL_SETTING_PREFIX + "NullValue";
    
    public static final int MSECS_LENGTH = 13;                            //length of milliseconds strings
    public static final int SECS_LENGTH = 10;                             //length of seconds strings

    /**
     * upgradeToPrefixEncoding compares against this with a strict greater-than, so an app whose
     * version code equals this value stays in SIMPLE.
     */
    private static final long UPGRADE_TO_PREFIX_FORMAT_AFTER_THIS_VERSION = 3614L;

    /** used by getCurrentKeyCount methods to signify invalid store. */
    private static final int INVALID_KEYCOUNT = -1;

    @Keep
    public static final String PRINTABLE_NULL = "-null-";                //use to identify that a key or a value in the in-memory store was 'null'

    public enum EncodingFormat { SIMPLE, PREFIX };
    /**
     * Static, so one flag governs every instance, and each put and get branches on it; it is only
     * ever assigned here and in setEncoding.
     */
    private static EncodingFormat mEncodingFormat = EncodingFormat.SIMPLE;        //defaults to SIMPLE

    private static boolean mInitialized = false;    

    /** snapshot of the current settings. */
    private static JSONObject mCurrentSettings;

    /** snapshot of the previous settings. */
    private static JSONObject mPreviousSettings;
        
    //These constants denote the keys of the JSONObjects holding each value in the EncodingFormat.PREFIX format.
    protected static final String INMEM_VALUE = "value";
    /**
     * A PREFIX entry for a key holding 42 looks like {"type":"Long","value":42}. markAsDefault
     * rewrites it as {"type":"Long","value":"42","default":true}, which still decodes to 42
     * because every decode branch other than String parses value.toString().
     */
    protected static final String INMEM_DEFAULT = "default";
    protected static final String INMEM_TYPE = "type";


    /**
     * Returns the raw entry count of the previous store. INVALID_KEYCOUNT (-1) comes back only
     * when getStore yields null; an empty but present store returns 0 and logs nothing.
     */
    protected static int getPreviousKeyCount() {
        int i = getKeyCount(SnapshotSlot.PREVIOUS);
        if (INVALID_KEYCOUNT == i) {
            CLogger.log(TAG, Log.ERROR, "getPreviousKeyCount -- PREVIOUS store is empty!");
        }
        return i;
    }

    /**
     * Creates the shared stores only while they are still null, so a second instance keeps
     * whatever an earlier one or setCurrentSettings/setPreviousSettings installed.
     */
    public SMBase() {
        if (null == SMBase.mCurrentSettings) {
            SMBase.mCurrentSettings = new JSONObject();
        }
        if (null == SMBase.mPreviousSettings) {
            SMBase.mPreviousSettings = new JSONObject();
        }
    }

    /**
     * Same as getPreviousKeyCount for the current store. In PREFIX mode there is one stored entry
     * per key, whether or not it carries the default flag.
     */
    protected static int getCurrentKeyCount() {
        int i = getKeyCount(SnapshotSlot.CURRENT);
        if (INVALID_KEYCOUNT == i) {
            CLogger.log(TAG, Log.ERROR, "getCurrentKeyCount -- CURRENT store is empty!");
        }
        return i;
    }

    /**
     * Maps SIMPLE to 1 and PREFIX to 2. -1 is reached only if the flag is neither, which with this
     * two-value enum means null was passed to setEncoding.
     */
    protected static long getEncoding_asLong() {
        if (EncodingFormat.SIMPLE == mEncodingFormat) {
            return 1;
        }
        else if (EncodingFormat.PREFIX == mEncodingFormat) {
            return 2;
        }
        return -1;        //SHOULD NEVER HAPPEN
    }

    /**
     * JSONObject.names() gives null for an empty object, so that case becomes an empty array.
     * Callers therefore see null only through the exception path of
     * getCurrentKeys/getPreviousKeys.
     */
    private JSONArray getKeys(SnapshotSlot snapshotSlot) {
        JSONObject store = getStore(snapshotSlot);
        if (null == store) {
            throw new IllegalStateException("null 'store'");
        }
        JSONArray keys = store.names();
        if (null == keys) {
            keys = new JSONArray();
        }
        return keys ;
    }

    /*
     * Internal helper method that does most of the work for the getCurrentKeyCount/getPreviousKeyCount methods
     * @param snapshotSlot Indicates which store to act upon
     * @return Key count; -1 if the store is invalid; 0 if empty.
     */
    private static int getKeyCount(SnapshotSlot snapshotSlot) {
        JSONObject store = getStore(snapshotSlot);
        if (null == store) {
            return INVALID_KEYCOUNT;
        }
        return store.length();
    }

    /**
     * In SIMPLE mode this returns the live store itself, so callers that change the result change
     * the settings. In PREFIX mode it returns a newly built object of decoded plain values; for
     * example {"a":{"type":"Long","value":7}} becomes {"a":7}.
     */
    private static JSONObject getCurrentSettings() {
        if (null == mCurrentSettings) {
            CLogger.log(TAG, Log.ERROR, "getCurrentSettings -- mCurrentSettings WAS null!");
            mCurrentSettings = new JSONObject();
        }
        if (EncodingFormat.PREFIX == mEncodingFormat) {
            return makeJSONObjectFromStore(SnapshotSlot.CURRENT);
        }
        return mCurrentSettings;
    }

    /**
     * Mirror of getCurrentSettings for the previous store, with the same difference between a live
     * store in SIMPLE mode and a decoded copy in PREFIX mode.
     */
    private static JSONObject getPreviousSettings() {
        if (null == mPreviousSettings) {
            CLogger.log(TAG, Log.ERROR, "getPreviousSettings -- mPreviousSettings WAS null!");
            mPreviousSettings = new JSONObject();    //ditto
        }
        if (EncodingFormat.PREFIX == mEncodingFormat) {
            return makeJSONObjectFromStore(SnapshotSlot.PREVIOUS);
        }
        return mPreviousSettings;
    }
    
    /**
     * Returns the static field itself, not a copy, so every write to the result lands in the
     * shared snapshot. A null slot is logged and, like any other unmatched slot, yields null.
     */
    private static JSONObject getStore(SnapshotSlot snapshotSlot) {
        if (SnapshotSlot.CURRENT == snapshotSlot) {
            return mCurrentSettings;
            }
        else if (SnapshotSlot.PREVIOUS == snapshotSlot) {
            return mPreviousSettings;
        }
        if (null == snapshotSlot) {
            CLogger.log(TAG, Log.ERROR, "getStore -- 'store' was null!");
        }
        return null;
    }

    /**
     * Wraps isDefault for the current store and turns any exception into false, so callers always
     * get a plain boolean.
     */
    protected static boolean currentSettingIsDefault(@NonNull String key) {
        try {
            return isDefault(key, SnapshotSlot.CURRENT);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "currentSettingIsDefault -- problem: ", e);
            return false;
        }
    }

    /**
     * True only when the key's entry is a JSONObject whose INMEM_DEFAULT field is a Boolean true,
     * which markAsDefault writes. SIMPLE entries holding plain values, missing keys and a
     * non-Boolean flag all give false.
     */
    private static boolean isDefault(String key, SnapshotSlot snapshotSlot) {
        try {
            JSONObject store = getStore(snapshotSlot);
            if (null == store) {
                CLogger.log(TAG, Log.ERROR, "isDefault -- Settings store: " + snapshotSlot + " is null! Yikes!");
                return false;    //SHOULD NEVER HAPPEN
            }
            JSONObject jObjStore = store.optJSONObject(key) ;
            if (null == jObjStore) {
                return false;
            }
            Object value = jObjStore.opt(INMEM_DEFAULT);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "isDefault -- failed: ", ex);
        }

        return false;
    }

    /**
     * Writes a PREFIX entry such as {"type":"Boolean","value":true}, replacing any earlier entry
     * together with its default flag. Errors are logged and swallowed; because the inner object is
     * built before the outer put, a failure leaves the earlier entry in place.
     */
    private void jsonFormatPutBoolean(String key, Boolean val, SnapshotSlot snapshotSlot) {
        try {
            JSONObject store = getStore(snapshotSlot);
            if (null == store) {
                throw new IllegalStateException("jsonFormatPutBoolean -- null 'store'");
            }
            if (null == val) {
                store.remove(key);            //no place to store the null; don't leave the key around...
            }
            else {
                store.put(key, new JSONObject().put(INMEM_TYPE, BOOLEAN).put(INMEM_VALUE, val.booleanValue()));
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "jsonFormatPutBoolean -- put failed", ex);
        }
    }

    /**
     * The double is stored as its toString text: 1.5 becomes {"type":"Double","value":"1.5"}, and
     * objectFromJSONObject parses it back with Double.valueOf. Because the value is text,
     * JSONObject never receives a NaN or infinite number, which org.json rejects.
     */
    private void jsonFormatPutDouble(String key, Double val, SnapshotSlot snapshotSlot) {
        try {
            JSONObject store = getStore(snapshotSlot);
            if (null == store) {
                throw new IllegalStateException("jsonFormatPutDouble -- null 'store'");
            }
            if (null == val) {
                store.remove(key);                    //no place to store the null; don't leave the key around...
            }
            else {
                store.put(key, new JSONObject().put(INMEM_TYPE, DOUBLE).put(INMEM_VALUE, val.toString()));
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "jsonFormatPutDouble -- put failed", ex);
        }
    }

    /**
     * Stores the long as a JSON number, for example {"type":"Long","value":42}. The decoder reads
     * it through toString and Long.valueOf, so a later rewrite to the text "42" by markAsDefault
     * decodes to the same value.
     */
    private void jsonFormatPutLong(String key, Long val, SnapshotSlot snapshotSlot) {
        try {
            JSONObject store = getStore(snapshotSlot);
            if (null == store) {
                throw new IllegalStateException("jsonFormatPutLong -- null 'store'");
            }
            if (null == val) {
                store.remove(key);                        //no place to store the null; don't leave the key around...
            }
            else {
                store.put(key, new JSONObject().put(INMEM_TYPE, LONG).put(INMEM_VALUE, val.longValue()));
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "jsonFormatPutLong -- put failed", ex);
        }

    }

    /**
     * Stores the text unchanged under the String tag. An empty string is kept as a normal value;
     * only null removes the key.
     */
    private void jsonFormatPutString(String key, String val, SnapshotSlot snapshotSlot) {
        try {
            JSONObject store = getStore(snapshotSlot);
            if (null == store) {
                throw new IllegalStateException("jsonFormatPutString -- null 'store'");
            }
            if (null == val) {
                store.remove(key);                //no place to store the null; don't leave the key around...
            }
            else {
                store.put(key, new JSONObject().put(INMEM_TYPE, STRING).put(INMEM_VALUE, val));
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "jsonFormatPutString -- put failed", ex);
        }

    }

    /**
     * Rebuilds the key's entry with the same type tag, the value converted to text, and
     * INMEM_DEFAULT set to true. Keys with no entry, or with an entry lacking a value, are logged
     * and left untouched. The flag lasts only until the next put for that key, because every
     * jsonFormatPut call writes a fresh entry without it.
     */
    private static void markAsDefault(String key, SnapshotSlot snapshotSlot) {
        try {
            JSONObject store = getStore(snapshotSlot);
            if (null == store) {
                CLogger.log(TAG, Log.ERROR, "markAsDefault -- Settings store: " + snapshotSlot + " is null!");
                return ;        //SHOULD NEVER HAPPEN
            }
            JSONObject jobj = store.optJSONObject(key);
            if (null == jobj) {
                CLogger.log(TAG, Log.ERROR, "markAsDefault -- key: " + key + " has no value. Ignoring!");
                return;
            }
            Object value = jobj.opt(INMEM_VALUE);
            if (null == value) {
                CLogger.log(TAG, Log.ERROR, "markAsDefault -- key: " + key + " ; INMEM_VALUE missing. Ignoring!");
                return;
            }

            Object type = jobj.opt(INMEM_TYPE);
            store.put(key, new JSONObject().put(INMEM_TYPE, type).put(INMEM_VALUE, value.toString()).put(SMBase.INMEM_DEFAULT, true));
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "markAsDefault -- put failed", ex);
        }
    }

    /**
     * Removes the raw entry whatever the encoding, so it serves both plain SIMPLE values and
     * PREFIX objects.
     */
    private void removePreviousSetting(String key) {
        if (mPreviousSettings == null) {
            return;
        }
        mPreviousSettings.remove(key) ;
    }

    /**
     * Builds a new object holding, for each listed key, the source's value, decoding PREFIX
     * entries on the way. Keys are trimmed before lookup, so " volume" reads "volume". A key
     * missing from the source reaches put as null, which org.json treats as removal, so the key is
     * left out here; makeFilteredJSONObjectFromStore writes JSONObject.NULL for such a key
     * instead.
     */
    protected static JSONObject makeFilteredJSONObjectFromKeyList(ArrayList<String> arrayList, JSONObject jSourceObject) {
        JSONObject jNewObject = new JSONObject();

        int keyCount = (null == arrayList ? 0 : arrayList.size());

        //Is the source EMPTY?
        if ((null == jSourceObject) || (jSourceObject.length() == 0)) {    //yup, seems so, log a warning
            CLogger.warn(MAKE_TAG, "makeFilteredJSONObjectFromKeyList -- source is null/empty!");
            // Forcing the count to zero skips the loop, so a null or empty source always yields an
            // empty object and the loop never dereferences a null source.
            keyCount = 0;
        }

        for (int i = 0; i < keyCount; i++) {
            String key = arrayList.get(i);

            String k = key.trim();
            if (!k.equals(key)) {            //are we trimming whitespace
                CLogger.warn(MAKE_TAG, "makeFilteredJSONObjectFromKeyList -- WARNING: key needed whitespace trimming! Did keys originally come from a string?");
                key = k ;
            }

            Object value;
            try {
                value = jSourceObject.opt(key);

                if (null != value) {
                    // Only JSONObject values are decoded, and only in PREFIX mode; any other
                    // value, and every value in SIMPLE mode, is copied as is. If decoding fails,
                    // objectFromJSONObject returns null and the put below drops the key.
                    if ((usePrefixEncoding()) && (value instanceof  JSONObject)) {            //we convert the source, if we find the source is in storage format
                        value = objectFromJSONObject(key, (JSONObject) value);
                    }
                }
                jNewObject.put(key, value);

            } catch (JSONException ex) {
                CLogger.debugWithThrowable(MAKE_TAG, "makeFilteredJSONObjectFromKeyList -- problem creating JSONObject, or fetching mapping", ex);
            }
        }

        return jNewObject ;
    }

    /**
     * Reads the given keys from the live store into a new object, and a null store or null key
     * array gives an empty result. Present keys get their value, decoded in PREFIX mode. Absent
     * keys get JSONObject.NULL, so keys ["a","b"] against a store holding only "a" yield
     * {"a":…,"b":null}. A PREFIX entry that fails to decode yields null and is left out rather
     * than mapped to NULL.
     */
    @NonNull
    protected static JSONObject makeFilteredJSONObjectFromStore(JSONArray arrayKeys, @NonNull SnapshotSlot snapshotSlot) {
        //Create a new JSONObject that contains the requested values from the store.
        JSONObject jNewObject = new JSONObject();
        JSONObject jObjStore = getStore(snapshotSlot);        //supply of values to our new object

        int keyCount = (null == arrayKeys ? 0 : arrayKeys.length());
        keyCount = (null == jObjStore ? 0 : keyCount) ;

        for (int i = 0; i < keyCount; i++) {
            // The try sits inside the loop, so a failure on one key is logged and the remaining
            // keys are still copied.
            try {
                String key = arrayKeys.optString(i, null);
                if (null != key) {                    //sorry, cannot add entries with null keys...

                    Object value = jObjStore.opt(key);
                    if (null != value) {
                        if ((usePrefixEncoding()) && (value instanceof  JSONObject)) {            //we convert the source, if we find the source is in storage format
                            value = objectFromJSONObject(key, (JSONObject) value);
                        }

                        jNewObject.put(key, value);
                    }
                    else {
                        jNewObject.put(key, JSONObject.NULL);
                    }
                }
            }
            catch (Exception ex) {
                CLogger.debugWithThrowable(MAKE_TAG, "makeFilteredJSONObjectFromStore -- problem creating JSONObject, or fetching mapping", ex);
            }
        }

        return jNewObject;
    }

    /**
     * Decodes the whole store. An absent or empty store gives a fresh empty object; otherwise
     * every key name goes to makeFilteredJSONObjectFromStore. Since every name is present, no key
     * receives JSONObject.NULL here, and the result has at most as many keys as the store.
     */
    @NonNull
    protected static JSONObject makeJSONObjectFromStore(@NonNull SnapshotSlot snapshotSlot) {
        JSONObject jObjStore = getStore(snapshotSlot);

        if ((null == jObjStore ? 0 : jObjStore.length()) == 0) {
            return new JSONObject();
        }

        JSONArray arrayKeys = jObjStore.names();
        return makeFilteredJSONObjectFromStore(arrayKeys, snapshotSlot);
    }

    /**
     * Logs and swallows any failure, so marking a key never interrupts the caller.
     */
    protected static void markCurrentSettingAsDefault(@NonNull String key) {
        try {
            markAsDefault(key, SnapshotSlot.CURRENT);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "markCurrentSettingAsDefault -- problem: ", e);
        }
    }

    /**
     * Converts a value stored in the PREFIX format (type + value) back into a plain object.
     *
     * @return The String, Long, Boolean or Double value; null if the stored object is empty, untyped or malformed.
     */
    protected static Object objectFromJSONObject(@NonNull String key, JSONObject jObj) throws JSONException {
        if (null == jObj || jObj.length() == 0) {
            return null;
        }
        // The substitute key only feeds the log message below; it is never used for a lookup.
        if (null == key) {
            key = "-unknown-key-";
        }

        String type = jObj.optString(INMEM_TYPE, INVALID_TYPE);
        if (INVALID_TYPE.equals(type)) {
            return null;
        }

        Object value = jObj.opt(INMEM_VALUE);
        if (null == value) {
            return null;
        }

        try {
            // As a worked case, a Long entry holding "abc" makes Long.valueOf throw
            // NumberFormatException, and the catch logs it and returns null. Boolean.valueOf never
            // throws: it returns false for any text other than "true", ignoring case.
            switch (type) {
                case STRING:
                    return String.valueOf(value);
                case LONG:
                    return Long.valueOf(value.toString());
                case BOOLEAN:
                    return Boolean.valueOf(value.toString());
                case DOUBLE:
                    return Double.valueOf(value.toString());
                default:
                    break;
            }
            return null;
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "objectFromJSONObject -- type and value do not match. Previous write failed? key: " + key, ex);
            return null;
        }
    }

    /**
     * Returns true if the settings are stored in the PREFIX encoding format.
     *
     * @return true if PREFIX format, false if SIMPLE ("normal" JSON of format "{ key, value }")
     */
    public static boolean usePrefixEncoding() {
        return (EncodingFormat.PREFIX == mEncodingFormat);
    }

    /**
     * Installs the given object itself as the current store, not a copy, so later changes the
     * caller makes to it show up in the settings. Its entries are used in whatever form they
     * already have, with no re-encoding for the active format.
     */
    protected static void setCurrentSettings(@NonNull JSONObject jsonSettings) {
        try {
            if (null == jsonSettings) {
                throw new FragmentStateException("Attempting to set 'null' current settings!");
            }
            mCurrentSettings = jsonSettings ;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in setCurrentSettings; assigned empty JSONObject", ex);
            mCurrentSettings = new JSONObject();
        }
    }

    /**
     * Passes stripPrefix true, so a key equal to the prefix itself is dropped. The values are the
     * raw store entries, which in PREFIX mode are the {type, value} objects rather than decoded
     * values.
     */
    public JSONObject getCurrentKeyValuesWithPrefix(String prefix) {
        return getKeyValuesWithPrefix(SnapshotSlot.CURRENT, prefix, Boolean.TRUE);
    }

    /**
     * Returns null rather than an empty array when getKeys throws for a null store;
     * getCurrentKeysArrayList tells the two cases apart through INVALID_KEYCOUNT.
     */
    protected JSONArray getCurrentKeys() {
        JSONArray list = null;
        try {
            list = getKeys(SnapshotSlot.CURRENT);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getCurrentKeys -- problem: ", e);
        }
        return list;
    }

    /**
     * Converts the key names to a list, skipping empty strings. A null key array and an empty one
     * both give an empty list, and only the null case is logged.
     */
    @NonNull
    protected ArrayList<String> getCurrentKeysArrayList() {
        JSONArray jKeys = getCurrentKeys();
        int count = (jKeys == null ? INVALID_KEYCOUNT : jKeys.length()) ;

        ArrayList<String> keysArray = new ArrayList<>();

        if (count < 1) {
            if (INVALID_KEYCOUNT == count) {
                CLogger.log(TAG, Log.WARN, "getCurrentKeysArrayList -- WARNING: getCurrentKeys returned null!");
            }
        }
        else
        {
            for (int i = 0; i < count; i++) {
                String key = (String) jKeys.opt(i);
                if (!TextUtils.isEmpty(key)) {
                    keysArray.add(key);
                }
            }            
        }

        return keysArray;
    }
    
    /**
     * In PREFIX mode a JSONObject entry is decoded. An entry that is not a JSONObject, such as one
     * installed by setCurrentSettings or written while the flag was still SIMPLE, is returned raw.
     * In SIMPLE mode the raw value comes back, or null for a missing key.
     */
    public Object getCurrentSetting(@NonNull String key) throws JSONException {
        Object returnVal = null;

        if (key == null) {        //can't have a null key
            CLogger.log(TAG, Log.ERROR, "getCurrentSetting -- key cannot be null!");
            return returnVal;
        }

        if (null == mCurrentSettings) {
            throw new JSONException("mCurrentSettings is null!");
        }

        if (EncodingFormat.PREFIX == mEncodingFormat) {        //PREFIX format: convert the stored JSONObject value
            JSONObject jObjStore = mCurrentSettings.optJSONObject(key);
            if (null == jObjStore) {
                return mCurrentSettings.opt(key);
            }
            returnVal = objectFromJSONObject(key, jObjStore);
        }
        else {
            returnVal = mCurrentSettings.opt(key);        //SIMPLE format: plain JSON is stored
        }

        return returnVal;
    }


    /**
     * SIMPLE reads through optBoolean, which gives false for a missing key. In PREFIX a missing
     * key makes obj null, and unboxing the null Boolean throws inside the try, so false is
     * returned with no log. A String value throws ClassCastException and is logged.
     */
    public boolean getCurrentSetting_asBoolean(@NonNull String key) throws JSONException {
        boolean value = false ;

        if (null == mCurrentSettings){
            throw new JSONException("getCurrentSetting_asBoolean -- mCurrentSettings is null!");
        }

        if (EncodingFormat.SIMPLE == mEncodingFormat) {
            value = mCurrentSettings.optBoolean(key);
        }
        else {
            Object obj = getCurrentSetting(key);
            try {
                value = (Boolean) obj ;
            } catch (Exception e) {
                if (null != obj) {
                    CLogger.log(TAG, Log.ERROR, "getCurrentSetting_asBoolean -- not a Boolean type. Will return 'false'! Key: " + key);
                }
            }
        }

        return value ;
    }

    /**
     * Missing keys differ by encoding: optDouble returns NaN in SIMPLE, while PREFIX leaves the
     * value at 0. In PREFIX, text and any Number are parsed through their text, so a stored Long 3
     * gives 3.0. A Boolean matches neither branch and gives 0 with no log.
     */
    public double getCurrentSetting_asDouble(@NonNull String key) throws JSONException {
        double value = 0 ;

        if (null == mCurrentSettings){
            throw new JSONException("getCurrentSetting_asDouble -- mCurrentSettings is null!");
        }

        if (EncodingFormat.SIMPLE == mEncodingFormat) {
            value = mCurrentSettings.optDouble(key);
        }
        else {
            Object obj = getCurrentSetting(key) ;
            try {
                if (obj instanceof  String) {
                    value = Double.parseDouble((String) obj) ;
                }
                if (obj instanceof Number) {
                    value = Double.parseDouble(obj.toString()) ;
                }
            } catch (Exception e) {
                CLogger.log(TAG, Log.ERROR, "getCurrentSetting_asDouble -- not a Double type. Will return '0.0'! Key: " + key);
            }
        }

        return value ;
    }

    /**
     * SIMPLE uses getLong, which throws JSONException for a missing or non-numeric key, and that
     * exception reaches the caller. PREFIX casts to Long; a missing key or a Double value throws
     * inside the try and returns 0 after logging.
     */
    public long getCurrentSetting_asLong(@NonNull String key) throws JSONException {
        long value = 0 ;
        if (null == mCurrentSettings){
            throw new JSONException("getCurrentSetting_asLong -- mCurrentSettings is null!");
        }

        if (EncodingFormat.SIMPLE == mEncodingFormat) {
            value = mCurrentSettings.getLong(key);
        }
        else {
            Object obj = getCurrentSetting(key);
            try {
                value = ((Long)obj).longValue();
            } catch (Exception e) {
                CLogger.log(TAG, Log.ERROR, "getCurrentSetting_asLong -- not a Long type. Will return '0'! Key: " + key);
            }
        }

        return value ;
    }

    /**
     * SIMPLE uses getString, which throws JSONException for a missing key. PREFIX returns null for
     * a missing key and otherwise the value's text, so a stored Long 5 comes back as "5".
     */
    public String getCurrentSetting_asString(@NonNull String key) throws JSONException {
        String value = null ;
        if (null == mCurrentSettings){
            throw new JSONException("getCurrentSetting_asString #1 -- mCurrentSettings is null!");
        }

        if (EncodingFormat.SIMPLE == mEncodingFormat) {
            value = mCurrentSettings.getString(key);
        }
        else {
            Object obj = getCurrentSetting(key);
            if (null == obj) {
                return  value ;        //no value...
            }

            try {
                value = obj.toString() ;
            } catch (Exception e) {
                CLogger.log(TAG, Log.ERROR, "getCurrentSetting_asString #1 -- not a String type. Will return ''! Key: " + key);
                value = "";
            }
        }

        return value ;
    }

    /**
     * In PREFIX mode fallbackValue is returned when the key is missing or its entry fails to
     * decode; otherwise the value comes back as text. An empty string is returned as found.
     */
    public String getCurrentSetting_asString(@NonNull String key, String fallbackValue) throws JSONException {
        String value = null;

        if (null == mCurrentSettings){
            throw new JSONException("getCurrentSetting_asString #2 -- mCurrentSettings is null!");
        }

        if (EncodingFormat.SIMPLE == mEncodingFormat) {
            try {
                // optString gives fallbackValue for a missing key, as the PREFIX branch does for
                // an absent value.
                value = mCurrentSettings.optString(key, fallbackValue);
            } catch (Exception e) {
                CLogger.log(TAG, Log.ERROR, "getCurrentSetting_asString #2 -- was fallback was null?");
                value = fallbackValue;
            }

        }
        else {
            Object obj = getCurrentSetting(key);
            if (null == obj) {
                value = fallbackValue ;
                return value ;        //*** RETURN - NO STRING ***
            }

            try {
                value = obj.toString() ;
            } catch (Exception e) {
                CLogger.log(TAG, Log.ERROR, "getCurrentSetting_asString #2 -- not a String type. Will return ''! Key: " + key);
                value = "";
            }
        }

        return value ;
    }

    /**
     * Builds a JSONObject with the requested keys and their current values; internal settings are left out.
     *
     * @param keysToRetrieve The keys, put into a JSONArray, that we want to retrieve values for.
     * @return A JSONObject with the requested key-value pairs.
     */
    public JSONObject getFilteredCurrentSettings(JSONArray keysToRetrieve) {
        // Keys starting with INTERNAL_SETTING_PREFIX are dropped before lookup, so
        // ["Client_a","Internal_BoolTrue","b"] reads only Client_a and b. A requested key that is
        // absent still appears in the result, mapped to JSONObject.NULL.
        int count = (null == keysToRetrieve ? 0 : keysToRetrieve.length());
        JSONArray filteredKeys = new JSONArray();
        for (int i = 0; i < count; i++) {
            String key = keysToRetrieve.optString(i, null);
            if (null != key && !key.startsWith(INTERNAL_SETTING_PREFIX)) {
                filteredKeys.put(key);
            }
        }
        return makeFilteredJSONObjectFromStore(filteredKeys, SnapshotSlot.CURRENT);
    }

    /**
     * Creates a new Handler on the main looper on every call. Callers get null only if
     * construction throws, and that case is logged.
     */
    public Handler getHandler() {
        Handler handler = null;
        try {
            handler = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "SMBase.getHandler -- problem: ", e);
        }

        return handler;
    }

    /**
     * Returns a JSONObject with the key-value pairs of the specified store whose keys start with the given prefix.
     * If the prefix or the store is null, the store itself is returned.
     *
     * @param store  Which store to read from.
     * @param filterStringOrNull The prefix that the keys must start with.
     * @param stripPrefix If true, only keys longer than the prefix are included.
     * @return A JSONObject with the matching key-value pairs.
     */
    public JSONObject getKeyValuesWithPrefix(@NonNull SnapshotSlot store, String filterStringOrNull, Boolean stripPrefix)
    {
        // With prefix "Client_" and keys "Client_a", "Client_" and "Dev_b", stripPrefix true
        // returns only Client_a, while false returns Client_a and Client_. Keys are copied
        // unchanged, prefix included, and values are the raw store entries. When the prefix is
        // null the live store itself is returned, so writes to the result reach the settings.
        JSONObject jObj = getStore(store);
        if (null == filterStringOrNull) {    //null string will return unfiltered input...
            return jObj ;
        }

        if (null == jObj) {
            return jObj;
        }

        JSONObject jRetObj = new JSONObject();

        JSONArray keys = jObj.names();
        if (null == keys) {
            keys = new JSONArray();
        }

        int keyCount = keys.length();        //just grabbing a snapshot

        boolean stripPrefixBoolean = (null != stripPrefix && stripPrefix) ;
        for (int i = 0; i < keyCount; i++) {
            String key = keys.optString(i, "");

            if (TextUtils.isEmpty(key)) {
                continue;
            }

            if (key.startsWith(filterStringOrNull)) {
                if (stripPrefixBoolean) {
                    if (key.length() <= filterStringOrNull.length()) {    //key must be LARGER than prefix
                        continue;
                    }
                    try {
                        jRetObj.put(key, jObj.opt(key));
                    } catch (JSONException ex) {
                        CLogger.logWithPriority(TAG, Log.ERROR, "SMBase.getKeyValuesWithPrefix -- problem #1: ", ex);
                    }
                }
                else {
                    try {
                        jRetObj.put(key, jObj.opt(key));
                    } catch (JSONException ex) {
                        CLogger.logWithPriority(TAG, Log.ERROR, "SMBase.getKeyValuesWithPrefix -- problem #2: ", ex);
                    }
                }
            }
        }
        return jRetObj;
    }

    /**
     * Mirror of getCurrentKeys; it returns null only when getKeys throws for a null previous
     * store.
     */
    protected JSONArray getPreviousKeys() {
        JSONArray list = null ;
        try {
            list = getKeys(SnapshotSlot.PREVIOUS);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getPreviousKeys -- problem: ", e);
        }

        return list;
    }

    /**
     * @return -- A list of previous settings keys; returns empty-list if there are none.
     */
    @NonNull
    protected ArrayList<String> getPreviousKeysArrayList() {
        JSONArray jKeys = getPreviousKeys();
        int count = (jKeys == null ? INVALID_KEYCOUNT : jKeys.length()) ;

        ArrayList<String> keysArray = new ArrayList<>();

        if (count < 1) {
            if (INVALID_KEYCOUNT == count) {
                CLogger.log(TAG, Log.WARN, "getPreviousKeysArrayList -- WARNING: getPreviousKeys returned null!");
            }
        }
        else
        {
            for (int i = 0; i < count; i++) {
                String key = (String) jKeys.opt(i);
                if (!TextUtils.isEmpty(key)) {
                    keysArray.add(key);
                }
            }            
        }

        return keysArray;
    }

    /**
     * Decodes like getCurrentSetting, but from the previous store. Entries copied in by
     * setPreviousSettingsToCurrent in PREFIX mode are plain values and come back raw through the
     * non-JSONObject branch.
     */
    public Object getPreviousSetting(@NonNull String key) throws JSONException {
        Object returnVal = null;

        if (key == null) {        //can't have a null key
            CLogger.log(TAG, Log.ERROR, "getPreviousSetting -- key cannot be null!");
            return returnVal;
        }

        if (null == mPreviousSettings) {
            throw new JSONException("mPreviousSettings is null!");
        }

        if (EncodingFormat.PREFIX == mEncodingFormat) {        //PREFIX format: convert the stored JSONObject value
            JSONObject jObjStore = mPreviousSettings.optJSONObject(key);
            if (null == jObjStore) {
                return mPreviousSettings.opt(key);
            }
            returnVal = objectFromJSONObject(key, jObjStore);
        }
        else {
            returnVal = mPreviousSettings.opt(key);        //SIMPLE format: plain JSON is stored
        }

        return returnVal;
    }

    /**
     * In PREFIX mode both arguments are freshly decoded objects; in SIMPLE mode they are the live
     * stores themselves.
     */
    protected SettingsDelta getSettingsDelta() {
        JSONObject jSettingsCurrent = getCurrentSettings();
        JSONObject jSettingsPrevious = getPreviousSettings();

        return new SettingsDelta(jSettingsCurrent, jSettingsPrevious);

    }

    /**
     * Tests raw key presence in either encoding, so a key whose PREFIX entry would fail to decode
     * still counts as present.
     */
    public boolean hasCurrentSetting(@NonNull String key) {
        boolean hasKey = false;
        if (null == mCurrentSettings) {
            return false;
        }

        if (mCurrentSettings.has(key)) {
            hasKey = true;
        }

        return hasKey;
    }

    public boolean hasPreviousSetting(@NonNull String key) {
        boolean hasKey = false;

        if (null == mPreviousSettings) {
            return false;
        }

        if (mPreviousSettings.has(key)) {
            hasKey = true;
        }

        return hasKey;
    }

    /**
     * Makes the previous snapshot agree with the current one for this key, so a delta built
     * afterwards sees no change for it. The value is decoded and re-encoded, so a default flag set
     * by markAsDefault does not carry over, and a current entry that fails to decode removes the
     * previous one. Failures, including an unsupported type rethrown by putPreviousSetting, are
     * logged and swallowed.
     */
    public void ignoreUpdatedKey(@NonNull String key) {
        if (key == null) {
            CLogger.log(TAG, Log.ERROR, "SMBase.ignoreUpdatedKey -- key should not be null!");
            return;
        }
        try {
            if (hasCurrentSetting(key)) {
                putPreviousSetting(key, getCurrentSetting(key));
            }
            else {
                removePreviousSetting(key);
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "SMBase.ignoreUpdatedKey -- problem for key: " + key, e);
        }
    }
    
    /**
     * A null or JSONObject.NULL value deletes the key instead of storing it. SIMPLE stores the
     * value as given. PREFIX accepts exactly String, Boolean, Long and Double, so an int literal
     * such as 5 autoboxes to Integer and is rejected, and 5L must be passed instead. Every
     * Throwable, including JSONException and the unsupported-type exception, is rethrown unchecked
     * through sneakyThrow, although the method declares none.
     */
    public void putCurrentSetting(String key, Object value) {
        try {
            if (null == mCurrentSettings) {
                throw new JSONException("mCurrentSettings is null!");
            }

            if (key == null) {
                CLogger.log(TAG, Log.ERROR, "putCurrentSetting -- key cannot be null!");
                return ;
            }

            if (value == null || JSONObject.NULL == value) {
                removeCurrentSetting(key) ;                    //a 'null' value removes the key
                return ;
            }

            if (EncodingFormat.SIMPLE == mEncodingFormat) {
                // JSONObject.put may itself throw, for example on a NaN or infinite Double, and
                // that exception propagates through the catch below.
                mCurrentSettings.put(key, value);
            }
            else {
                if (value instanceof  String){
                    jsonFormatPutString(key, (String) value, SnapshotSlot.CURRENT);
                }
                else if (value instanceof  Boolean) {
                    jsonFormatPutBoolean(key, (Boolean) value, SnapshotSlot.CURRENT);
                }
                else if (value instanceof Long) {
                    jsonFormatPutLong(key, (Long) value, SnapshotSlot.CURRENT);
                }
                else if (value instanceof Double) {
                    jsonFormatPutDouble(key, (Double) value, SnapshotSlot.CURRENT);
                }
                else {
                    String message = "Problem with key: " + key + " ; 'value' is of an unsupported type: " + value.getClass().getSimpleName() ;
                    CLogger.log(TAG, Log.ERROR, "putCurrentSetting -- " + message);
                    throw new FragmentStateException("putCurrentSetting -- " + message);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same rules as putCurrentSetting, applied to the previous store.
     */
    public void putPreviousSetting(String key, Object value) {
        try {
            if (null == mPreviousSettings) {
                throw new JSONException("mPreviousSettings is null!");
            }

            if (key == null) {
                CLogger.log(TAG, Log.ERROR, "putPreviousSetting -- key cannot be null!");
                return;
            }

            if (value == null || JSONObject.NULL == value) {
                removePreviousSetting(key) ;                        //a 'null' value removes the key
                return ;
            }

            if (EncodingFormat.SIMPLE == mEncodingFormat) {
                mPreviousSettings.put(key, value);
            }
            else {
                if (value instanceof  String){
                    jsonFormatPutString(key, (String) value, SnapshotSlot.PREVIOUS);
                }
                else if (value instanceof  Boolean) {
                    jsonFormatPutBoolean(key, (Boolean) value, SnapshotSlot.PREVIOUS);
                }
                else if (value instanceof Long) {
                    jsonFormatPutLong(key, (Long) value, SnapshotSlot.PREVIOUS);
                }
                else if (value instanceof Double) {
                    jsonFormatPutDouble(key, (Double) value, SnapshotSlot.PREVIOUS);
                }
                else {
                    String message = "Problem with key: " + key + " ; 'value' is of an unsupported type: " + value.getClass().getSimpleName() ;
                    CLogger.log(TAG, Log.ERROR, "putPreviousSetting -- " + message);
                    throw new FragmentStateException("putPreviousSetting -- " + message);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Merges the given object into the previous store key by key rather than replacing the store.
     * Keys absent from the argument keep their old values, and a JSONObject.NULL value removes the
     * key. Each key is written inside its own try, so one failure, such as a PREFIX-mode value
     * that is not a String, Boolean, Long or Double, is logged while the remaining keys still go
     * in.
     */
    protected void putPreviousSettings(JSONObject jNewSettings) {
        int count = (jNewSettings == null ? 0 : jNewSettings.length()) ;

        if (count == 0) {
            return;
        }

        JSONArray alNames = jNewSettings.names();                //get a list of all the settings mapping keys
        if (null == alNames) {
            alNames = new JSONArray();
        }

        for (int i = 0; i < count; i++) {
            try {
                String key = alNames.optString(i, "");
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                putPreviousSetting(key, jNewSettings.get(key));        //Will remove keys if the value is 'null'.

            } catch (Exception ex) {
                CLogger.unconditionalInfoWithThrowable(TAG, "putPreviousSettings -- problem trying to update key, i: " + i, ex);
            }
        }

    }

    /**
     Removes a setting from the in-memory current settings.

     @param key -- the settings key to remove.
     ***/
    public void removeCurrentSetting(@NonNull String key) {
        if (null == mCurrentSettings) {
            return;
        }
        mCurrentSettings.remove(key) ;
    }

    /**
     * Only flips the shared flag. Entries already in either store keep their old form, and the
     * readers fall back to returning non-JSONObject entries raw.
     */
    protected void setEncoding(@NonNull EncodingFormat enumFormat) {
        mEncodingFormat = enumFormat ;
    }

    /**
     * Like setCurrentSettings, this installs the given object itself as the previous store.
     */
    protected static void setPreviousSettings(@NonNull JSONObject jsonSettings) {
        try {
            if (null == jsonSettings) {
                throw new FragmentStateException("Attempting to set 'null' previous settings!");
            }
            mPreviousSettings = jsonSettings ;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in setPreviousSettings; assigned empty JSONObject", ex);
            mPreviousSettings = new JSONObject();
        }
    }

    /**
     * Replaces the previous store with JSONUtils.copyJSONObject of getCurrentSettings. In PREFIX
     * mode that source is already a decoded object, so the previous store ends up with plain
     * values rather than {type, value} entries, and any default flags are lost; getPreviousSetting
     * returns such entries raw.
     */
    protected void setPreviousSettingsToCurrent() {
        setPreviousSettings(JSONUtils.copyJSONObject(getCurrentSettings()));
    }

    /**
     * Stores a few internal test values in the current settings.
     */
    public void test_PopulateInternalTestValues() {
        // Writes two Boolean values and a StringUtils.randomAlphanumeric(4) value under Internal_
        // keys, which getFilteredCurrentSettings leaves out. The JSONObject.NULL value stores
        // nothing: putCurrentSetting treats it as removal, so INT_NULLVALUE_KEY ends up absent.
        try {
            putCurrentSetting(INT_BOOLTRUE_KEY, Boolean.TRUE);
            putCurrentSetting(INT_BOOLFALSE_KEY, Boolean.FALSE);
            putCurrentSetting(INT_NULLVALUE_KEY, JSONObject.NULL);
            putCurrentSetting(INT_RANDOMVALUE_KEY, StringUtils.randomAlphanumeric(4));
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in test_PopulateInternalTestValues", ex);
        }
    }

    /**
     * Switches the settings to the PREFIX format once the app's version code is past
     * UPGRADE_TO_PREFIX_FORMAT_AFTER_THIS_VERSION. Upgrading from SIMPLE to PREFIX format is a one-way trip.
     */
    protected void upgradeToPrefixEncoding() {
        // Existing entries in either store are not converted; only the flag changes. A version
        // code equal to the threshold does not trigger the switch.
        if (usePrefixEncoding()) {        //already upgraded
            return ;
        }

        long verCode = AppUtils.getVersionCodeAsLong();
        if ((verCode > UPGRADE_TO_PREFIX_FORMAT_AFTER_THIS_VERSION)) {
            //turn on PREFIX configuration...
            EncodingFormat prefixEncoding = EncodingFormat.PREFIX ;
            setEncoding(prefixEncoding);
            CLogger.log(TAG, Log.WARN, "*** Upgrading settings format to: " + prefixEncoding + " ***");
        }
    }

    // rethrows a checked exception (e.g. JSONException) without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler needs no throws
        // clause, and erasure makes the cast a no-op at run time, so the original Throwable
        // propagates unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t); the method never returns.
        throw (T) thrown;
    }
}
