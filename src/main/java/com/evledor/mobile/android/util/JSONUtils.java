package com.evledor.mobile.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.dm.DataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains methods generally useful for dealing with
 * Android's <a href="https://developer.android.com/reference/org/json/JSONObject.html">JSONObject</a> and
 * <a href="https://developer.android.com/reference/org/json/JSONArray.html">JSONArray</a> objects.
 * Another option is to use GSON from Google: https://sites.google.com/site/gson/gson-user-guide
 *
 */
public abstract class JSONUtils {

    private static final String TAG = "JSONUtils";

    public static final String MATCHED_KEY_NAME = "_matchedkey";

    public static final int NOT_FOUND_INDEX = -1;
    public static final boolean DUMP_ARGS = false;

    /**
     * Empties each slot in place; the array keeps its length. Nested JSONObjects are cleared
     * first, but nested arrays are only dropped from their slot.
     */
    static public void cleanupJSONArray(JSONArray jsonArr) {
        int nLen = (jsonArr == null ? 0 : jsonArr.length());
        if (nLen > 0) {
            for (int i = 0; i < nLen; i++) {
                try {
                    Object val = jsonArr.get(i);
                    if (val instanceof JSONObject) {
                        cleanupJSONObject((JSONObject) val);
                    }
                    jsonArr.put(i, null);
                } catch (Exception ex) {
                    CLogger.errorWithThrowable(TAG, "problem in cleanupJSONArray", ex);
                }
            } // end for each nIndex in jsonMessage array
        } // end fi some elements
    }

    static public void cleanupJSONObject(JSONObject jsonObj) {
        int nLen = (jsonObj == null ? 0 : jsonObj.length());
        if (nLen > 0) {
            try {
                // The names are taken as a snapshot first, so removing keys does not disturb the
                // loop.
                JSONArray jsonArr = jsonObj.names();
                if (jsonArr != null) {
                    for (int i = 0; i < nLen; i++) {
                        String key = jsonArr.optString(i);
                        if (key != null) {
                            jsonObj.remove(key);
                        }
                    } // end for each nIndex in jsonMessage names array
                }
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "problem in cleanupJSONObject", ex);
            }
        } // end if there are entries in object
    }

    /**
     * Scans objects in array order, and within each object the keys in list order. The first
     * object with any matching key wins. The match uses equals, so Integer 5 does not match Long 5
     * or "5".
     */
    public static int firstIndexForKeys(JSONArray jsonArray, ArrayList<String> keys, Object value) {
        boolean hasMatch = false;
        String errorMsg = "";

        // do/while(false) acts as a block that break can leave early, so there is a single logging
        // point at the end.
        do {
            boolean hasValidArgs = ((value == null || keys == null || jsonArray == null) ? false : true);
            if (hasValidArgs == false) {
                errorMsg = "invalid args";
                break;
            }

            // the 'keys' argument takes precedence over all keys in any file object
            int len = jsonArray.length();
            int keysCnt = keys.size();

            for (int i = 0; i < len; i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                int itemLen = (jsonObj == null ? 0 : jsonObj.length());
                if (itemLen == 0) {
                    continue;
                }

                for (int j = 0; j < keysCnt; j++) {
                    String key = keys.get(j);
                    try {
                        Object objValue = jsonObj.opt(key);
                        if (value.equals(objValue) == false) {
                            continue; // Keep Searching
                        }
                        hasMatch = true;
                        // A match returns from inside the loop, so reaching the end of the method
                        // means nothing matched.
                        return i;
                    } catch (Exception ex) {
                        CLogger.errorWithThrowable(TAG, "problem in firstIndexForKeys -- ", ex);
                    }
                } // end for each key in keys
            } // end for each jsonObj in jsonArray

            errorMsg = "no match found";
        } while (false);

        if (hasMatch == false) {
            CLogger.debugTagged(TAG, "firstIndexForKeys -- " + errorMsg);
        }

        return ((hasMatch == true) ? 0 : NOT_FOUND_INDEX);
    }

    public static ArrayList<String> getKeys(JSONObject jsonObj) {
        ArrayList<String> keysList = new ArrayList<String>();

        if (jsonObj != null) {
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (keysList.contains(key) == false) {
                    keysList.add(key);
                }
            } // end while there's more keys
        }

        return keysList;
    }

    /**
     * isNull is true both for an absent key and for an explicit JSONObject.NULL value, so both are
     * left out.
     */
    private static ArrayList<String> getNonNullKeys(JSONObject jsonObj) {
        ArrayList<String> keysList = new ArrayList<String>();

        if (jsonObj == null) {
            return keysList;
        }

        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (jsonObj.isNull(key) == false) { // ignore null values
                if (keysList.contains(key) == false) {
                    keysList.add(key);
                }
            }
        } // end while there's more keys

        return keysList;
    }

    /**
     * Only the first character is checked, with no trimming. " {..}" and "" are STRING, and only
     * null gives UNKNOWN. The value is not parsed here.
     */
    public static DataManager.DMDataType getDataType(String value) {
        DataManager.DMDataType type = DataManager.DMDataType.UNKNOWN;

        if (value != null) {
            if (value.startsWith("[")) {
                type = DataManager.DMDataType.JSON_ARRAY;
            } else if (value.startsWith("{")) {
                type = DataManager.DMDataType.JSON_OBJECT;
            } else { // treat as simple string
                type = DataManager.DMDataType.STRING;
            }
        }

        return type;
    }

    /**
     * Returns the first object in the array whose value for key matches. Numbers match by string
     * form, so Integer 5 matches Long 5 and "5" but not 5.0. A numeric match also writes
     * MATCHED_KEY_NAME into the matched object, which changes the caller's data.
     */
    public static JSONObject jsonObjectForKey(JSONArray jsonArray, String key, Object value) {
        JSONObject jsonObj = null;
        String errorMsg = "";

        do {
            boolean hasValidArgs = false;
            hasValidArgs = (jsonArray == null ? false : true);
            hasValidArgs =
                    ((key == null || key.length() == 0 ? false : true) && hasValidArgs);
            hasValidArgs =
                    (((value == null ? false : true) && hasValidArgs));
            if (hasValidArgs == false) {
                errorMsg = "invalid args";
                break;
            }

            // the 'key' argument takes precedence over all keys in any file object
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObjItem = jsonArray.optJSONObject(i);
                int itemLen = (jsonObjItem == null ? 0 : jsonObjItem.length());
                if (itemLen == 0) {
                    continue;
                }

                try {
                    // opt returns null for a missing key, which just moves on to the next item.
                    Object objValue = jsonObjItem.opt(key);
                    // Note, getting an exception here is not normal
                    if (objValue == null) {
                        continue; // Keep Searching
                    }

                    boolean doAdd = false;
                    // looking for Integers, Long, etc.
                    if (value instanceof Number) {
                        if (value.toString().equals(objValue.toString())) {
                            // Prefix with "_" to avoid potential key name collision
                            jsonObjItem.put(MATCHED_KEY_NAME, key); // add to caller's object
                            doAdd = true;
                        }
                    } else {
                        if (value.equals(objValue)) {
                            doAdd = true;
                        }
                    }

                    if (doAdd) {
                        jsonObj = jsonObjItem;
                        break;
                    }
                } catch (JSONException jsonex) {
                    CLogger.errorWithThrowable(TAG,
                                               "jsonObjectForKey -- did not find key \'" + key +
                                                       "\' in item at index: " + i,
                                               jsonex);
                } catch (Exception ex) {
                    CLogger.errorWithThrowable(TAG, "problem in jsonObjectForKey -- ", ex);
                }
            } // end for each jsonObject in jsonArray

            errorMsg = "no match found";
        } while (false);

        if (jsonObj == null) {
            CLogger.debugTagged(TAG, "jsonObjectForKey -- " + errorMsg);
        }

        return jsonObj;
    }

    /**
     * Same as jsonObjectForKey, but tries every key in list order on each object before going on
     * to the next object. Returns null when nothing matches.
     */
    public static JSONObject jsonObjectForKeys(JSONArray jsonArray, ArrayList<String> keys,
                                               Object value) {
        JSONObject jsonObj = null;
        String errorMsg = "";

        do {
            boolean hasValidArgs = ((value == null || keys == null || jsonArray == null) ? false :
                                    true);
            if (hasValidArgs == false) {
                errorMsg = "invalid args";
                break;
            }

            // the 'keys' argument takes precedence over all keys in any file object
            int len = jsonArray.length();
            int keysCnt = keys.size();

            for (int i = 0; i < len; i++) {
                JSONObject jsonObjItem = jsonArray.optJSONObject(i);
                int itemLen = (jsonObjItem == null ? 0 : jsonObjItem.length());
                if (itemLen == 0) {
                    continue;
                }

                for (int j = 0; j < keysCnt; j++) {
                    String key = keys.get(j);
                    try {
                        Object objValue = jsonObjItem.opt(key);
                        if (objValue == null) {
                            continue; // Keep Searching
                        }

                        boolean doAdd = false;
                        // looking for Integers, Long, etc.
                        if (value instanceof Number) {
                            if (value.toString().equals(objValue.toString())) {
                                // Prefix with "_" to avoid potential key name collision
                                jsonObjItem.put(MATCHED_KEY_NAME, key); // add to caller's object
                                doAdd = true;
                            }
                        } else {
                            if (value.equals(objValue)) {
                                doAdd = true;
                            }
                        }

                        if (doAdd) {
                            return jsonObjItem;
                        }
                    } catch (Exception ex) {
                        CLogger.errorWithThrowable(TAG, "problem in jsonObjectForKeys -- ", ex);
                    }
                } // end for each key in keys
            } // end for each jsonMessageObject in jsonMessage

            errorMsg = "no match found";
        } while (false);

        if (jsonObj == null) {
            CLogger.debugTagged(TAG, "jsonObjectForKeys -- " + errorMsg);
        }

        return jsonObj;
    }

    /**
     * Returns the value of the first key in list order that is present. An explicit
     * JSONObject.NULL counts as present. An empty key list gives null.
     */
    public static Object objectForKeys(JSONObject jsonObj, ArrayList<String> keys) {
        Object keyObj = null;
        String errorMsg = "";

        do {
            boolean hasValidArgs = (keys == null || jsonObj == null) ? false : true;
            if (hasValidArgs == false) {
                errorMsg = "invalid args";
                break;
            }

            // the 'keys' argument takes precedence over all keys in any file object
            int keysCnt = keys.size();

            for (int j = 0; j < keysCnt; j++) {
                String key = keys.get(j);
                try {
                    Object objValue = jsonObj.opt(key);
                    if (objValue != null) {
                        keyObj = objValue;
                        break;
                    }

                } catch (Exception ex) {
                    CLogger.errorWithThrowable(TAG, "problem in objectForKeys -- ", ex);
                }
            } // end for each key in keys

            errorMsg = "no match found";
        } while (false);

        if (keyObj == null) {
            CLogger.debugTagged(TAG, "objectForKeys -- " + errorMsg);
        }

        return keyObj;
    } // end method objectForKeys()

    /**
     * Returns a new object without entries that are null or JSONObject.NULL; the input is not
     * modified. Null input or a copy failure gives null.
     */
    public static JSONObject sanitizeJSONObject(JSONObject jsonIn) {
        do {
            if (jsonIn == null) {
                break;
            }

            // ignore null key values
            ArrayList<String> keys = getNonNullKeys(jsonIn); // names of entries with non-null values
            if (keys == null) {
                jsonIn = null; // TODO - consider an empty object
                break;
            }

            try {
                JSONObject jsonOut = new JSONObject(jsonIn, keys.toArray(new String[0]));
                jsonIn = jsonOut;
            } catch (JSONException e) {
                CLogger.logWithPriority(TAG, Log.ERROR,
                                        "JSONUtils.sanitizeJSONObject -- failed to create JSONObject",
                                        e);
                jsonIn = null;
                break;
            }

        } while (false);

        return jsonIn;
    } // end method sanitizeJSONObject

    /**
     * Builds a copy without empty-string keys. The values are shared with the original, not
     * deep-copied.
     */
    public static JSONObject sanitizeKeys(JSONObject originalJSONObject) {
        if (originalJSONObject == null) {
            return null;
        }

        // copy every entry whose key is not empty
        JSONObject newJSONObject = new JSONObject();
        Iterator<String> jsonKeysIterator = originalJSONObject.keys();
        while (jsonKeysIterator.hasNext()) {
            String key = jsonKeysIterator.next();
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            originalJSONObject.has(key);
            // An explicit null is stored as JSONObject.NULL because put with a Java null would
            // drop the key.
            Object valueObject =
                    (originalJSONObject.isNull(key) ? JSONObject.NULL : originalJSONObject.opt(key));
            try {
                newJSONObject.put(key, valueObject);
            } catch (JSONException e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "sanitizeKeys -- problem: ", e);
                return null;
            } // end try-catch
        } // end while jsonKeysIterator has next

        return newJSONObject;
    } // end method sanitizeKeys

    /**
     * Convert JSONArray containing Strings to ArrayList<String>.
     * Null or empty strings are skipped.
     *
     * @param jsonArray the array to convert
     * @return the list of strings; empty if jsonArray is null
     */
    static public ArrayList<String> toStringArrayList(JSONArray jsonArray) {
        final String METHOD_NAME = "toArrayList_String";
        ArrayList<String> arrayList = new ArrayList<>();
        if (jsonArray == null) {
            CLogger.info(TAG, METHOD_NAME + " -- called with null array!");
            return arrayList;
        }

        int nLen = jsonArray.length();
        int numAdded = 0;
        // Empty strings are skipped and counted as not converted, so they trigger the warning
        // below.
        for (int i = 0; i < nLen; i++) {
            try {
                String str = jsonArray.getString(i);
                if (str != null && str.length() > 0) {
                    arrayList.add(str);
                    numAdded++;
                }
            } catch (JSONException e) {
                CLogger.info(TAG, METHOD_NAME + " --  -- can't getString: " + e);
            }
        }

        if (nLen != numAdded) {
            CLogger.info(TAG, METHOD_NAME + " -- WARNING: Didn't convert all items to strings. " +
                    "Expected " + nLen + "; got " + numAdded);
        }
        return arrayList;
    }

    /**
     * The inverse of toStringArrayList.
     *
     * @param arrayList the strings to convert; may be null
     * @return a JSONArray of the strings; empty if arrayList is null
     */
    static public JSONArray toJSONArray(ArrayList<String> arrayList) {
        // Returns an empty array for null, unlike toJSONArrayFromSet, which returns null.
        if (arrayList == null) {
            CLogger.info(TAG, "toJSONArray#1 -- called with null ArrayList!");
        }

        JSONArray jsonArray = new JSONArray();
        int nLen = (arrayList == null ? 0 : arrayList.size());
        for (int i = 0; i < nLen; i++) {
            jsonArray.put(arrayList.get(i));
        }

        return jsonArray;
    }

    /**
     * Convert JSONArray containing [key, timestamp, key, timestamp, ...] to ArrayList<String> containing just keys
     *
     * @param jsonArray the [key, timestamp, ...] array
     * @return the list of keys; empty if jsonArray is null
     */
    static public ArrayList<String> toKeyList(JSONArray jsonArray) {
        final String METHOD_NAME = "convertJSONKeyTimestampArrayToArrayList";
        ArrayList<String> arrayList = new ArrayList<>();
        if (jsonArray == null) {
            CLogger.info(TAG, METHOD_NAME + " -- called with null array!");
            return arrayList;
        }

        int nLen = jsonArray.length();
        int numAdded = 0;
        // ["a", 1, "b", 2] gives ["a", "b"]. With an odd length the last key is still read.
        for (int i = 0; i < nLen; i += 2) { // step is 2: {key, timestamp, key, timestamp...}
            try {
                String str = jsonArray.getString(i);
                if (str != null && str.length() > 0) {
                    arrayList.add(str);
                    numAdded++;
                }
            } catch (JSONException e) {
                CLogger.info(TAG, METHOD_NAME + " -- can't getString: " + e);
            }
        }

        // Integer division: 5 elements read 3 keys but expect 2, so the warning is logged even
        // when all succeed.
        if (nLen / 2 != numAdded) {
            CLogger.info(TAG, METHOD_NAME + " -- WARNING: Didn't convert all [key, ts] pairs.");
        }
        return arrayList;
    }

    /**
     * Convert a CopyOnWriteArraySet to a JSONArray.
     *
     * @param arraySet the set to convert
     * @return a JSONArray of the set's strings, or null if arraySet is null
     */
    static public JSONArray toJSONArrayFromSet(CopyOnWriteArraySet<String> arraySet) {
        final String METHOD_NAME = "convertCopyOnWriteArraySetToJSONArray";
        if (arraySet == null) {
            CLogger.info(TAG, METHOD_NAME + " -- called with null ArraySet!");
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        // A CopyOnWriteArraySet iterator walks a snapshot, so concurrent changes do not throw
        // here.
        for (String str : arraySet) {
            jsonArray.put(str);
        }
        return jsonArray;
    }


    /**
     * Return JSONArray as a simple array of string.
     *
     * @param jsonArray the array to convert
     * @return the strings, or null if jsonArray is null
     */
    public static String[] toStringArray(JSONArray jsonArray) {
        if (jsonArray == null)
            return null;

        int nLen = jsonArray.length();
        String[] strings = new String[nLen];
        for (int i = 0; i < nLen; i++) {
            // optString never returns null; it gives "" for missing entries.
            strings[i] = jsonArray.optString(i);
        }
        return strings;
    }

    /**
     * Parses JSON text into a JSONObject or JSONArray. A plain string is returned as is, or as
     * null when stringViaJSON is true. Empty input or malformed JSON gives null.
     */
    public static Object convertToType(String value, boolean stringViaJSON) {
        Object data = null;

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        try {
            DataManager.DMDataType type = getDataType(value);
            switch (type) {
                case JSON_OBJECT: {
                    JSONObject newJSON = new JSONObject(value);
                    data = newJSON;
                    break;
                }

                case JSON_ARRAY: {
                    JSONArray newJSON = new JSONArray(value);
                    data = newJSON;
                    break;
                }

                case STRING: {
                    data = (stringViaJSON ? null : value);
                    break;
                }

                default:
                    break;
            } // end switch on data type
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "JSONUtils.convertToType -- problem: ", e);
        }

        return data;
    }

    /**
     * Deep copy through serialising and parsing again. A null input or a parse failure gives an
     * empty object, never null.
     */
    public static JSONObject copyJSONObject(JSONObject fromJSON) {
        JSONObject toJSON = new JSONObject();

        if (fromJSON != null) {
            try {
                String jsonString = fromJSON.toString();
                toJSON = new JSONObject(jsonString);
            } catch (JSONException e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "problem in copyJSONObject: ", e);
            }
        }
        return toJSON;
    }


}
