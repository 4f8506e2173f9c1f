/*
 * Stores the setting values held by SettingsManager in a preference file opened through
 * SharedPrefsWrapper, and reads them back. When usePrefixEncoding() is on, strings, longs and
 * doubles are written as strings that carry a four-character type prefix.
 * saveCurrentSettingsToStorage compares each stored entry with the manager's current value, queues
 * keys to update or delete, and then adds manager keys the file lacks.
 * refreshCurrentSettingsFromStorage works the other way: it decodes each file entry into the
 * manager and then applies registry defaults. Single changes go through
 * updateGUIPrefFromSettingChange, which commits at once. The static invariant and numeric key
 * arrays steer which keys are skipped and how numbers are converted. setupDeveloperSettings must
 * finish before getTestServerState reports more than NOT_INITIALIZED.
 */
package com.evledor.mobile.android.pref.mgr.notify;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.mgr.GuiPrefValue;
import com.evledor.mobile.android.pref.mgr.PrefEntry;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsDelta;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsRegistry;
import com.evledor.mobile.android.pref.mgr.SharedPrefsWrapper;
import com.evledor.mobile.android.pref.mgr.ValueType;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supports the SettingsManager in writing and reading preference data for settings.
 *
 * The generic preference file handling methods are located here and can be used by both the
 * SettingsManager and the preference fragments without coupling them to each other.
 */
public abstract class SettingsPrefsBase extends SMBase
{
    private static final boolean DUMP_UNCONDITIONALLY = true;
    private static final boolean NULL_WARNING = false;

	/**
	 * Listed in sInvariantKeys from the start, so updateGUIPrefFromSettingChange refuses to write
	 * this key to the file (a null value still removes it).
	 */
	public static final String INT_REBUILD_PREFS_KEY = "Internal_RebuildPrefs";
	/**
	 * saveCurrentSettingsToStorage deletes unknown keys from the file only when the manager holds
	 * Boolean true under this key. Because the key starts with "Internal_", it is itself never put
	 * on the delete list.
	 */
	public static final String INT_REMOVEUNKNOWNSMPREFSETTINGS = "Internal_RemoveUnknownSMPrefSettings";

    /**
     * Log tag for the save path, kept apart from TAG so that writes can be filtered on their own.
     */
    private static final String SAVE_TAG = "Setn-WRITE";
    /**
     * Log tag for the restore path in refreshCurrentSettingsFromStorage.
     */
    private static final String RESTORE_TAG = "Setn-INIT";

	/**
	 * Log tag used for every line that dumpPrefFile emits through logPref.
	 */
	private final static String PREFFILE_DUMP = "PrefFile";

    /**
     * The shared two-character lead of every STRINGPREF prefix below, exposed to subclasses.
     */
    protected static final String ENCODING_PREFIX = "#!";
    /**
     * Logged by dumpPrefFile in place of a confidential setting's value when the app is not
     * debuggable.
     */
    protected static final String HIDDEN = "-hidden-";

	/*
     * These keys are never written from the device to the preference file.
     */
    private static String sInvariantKeys[] = { INT_REBUILD_PREFS_KEY };

    /*
     * Keys whose values are numbers of a specific type.
     */
    private static String sIntegerKeys[] = new String[0];
    /**
     * Like sIntegerKeys, this starts empty and is only ever replaced by a grown copy in
     * addNumericKeys; getNumericType searches it after the integer list.
     */
    private static String sLongKeys[] = new String[0];
    private static String sDoubleKeys[] = new String[0];

    /**
     * encodeString returns exactly this four-character string for a NULLABLE value, whatever the
     * input. decodeString turns any value that starts with it into null.
     */
    private static final String STRINGPREF_NULLABLE_PREFIX = "#!Sn";	// nullable preferences only
    private static final String STRINGPREF_STRING_PREFIX = "#!SS";
    /**
     * For example, Long 42 is stored as "#!SL42", and convertToNumberTypeIfRequired turns that
     * back into Long 42.
     */
    private static final String STRINGPREF_LONG_PREFIX = "#!SL";
    private static final String STRINGPREF_DOUBLE_PREFIX = "#!SD";

    /**
     * decodeString, putCurrentSetting and the restore loop test for this three-character lead.
     * Whatever character follows is treated as the type letter, and the value starts at index 4.
     */
    private static final String STRINGPREF_V2_PREFIX = "#!S";	// common lead of all the prefixes above

    /**
     * Compared with rawValue.substring(3, 4) in refreshCurrentSettingsFromStorage, so each letter
     * must stay identical to the fourth character of its STRINGPREF prefix.
     */
    private static final String ENCODED_STRING = "S";   // these values match the "STRINGPREF_xx_PREFIX" constants
    private static final String ENCODED_LONG = "L";
    private static final String ENCODED_DOUBLE = "D";
    private static final String ENCODED_NULL = "n";

    private static final String TAG = "SMPrefs";

    /**
     * INTEGER, LONG and DOUBLE name the list a key was registered in. DEFAULT means the key is in
     * none of the lists. getNumericType returns NO_CONVERSION only when sIntegerKeys is null.
     */
    public static enum NumericType
    {
    	NO_CONVERSION, INTEGER, LONG, DOUBLE, DEFAULT;
    };

	/**
	 * NOT_INITIALIZED means setupDeveloperSettings has not yet completed. NO_SETTING means the
	 * file is empty or lacks the key. INVALID means the stored value is not a Boolean.
	 */
	private enum TestServerState
	{
		NOT_INITIALIZED, INVALID, NO_SETTING, DISABLED, ENABLED;
	}

	/*
	 * Set once the developer settings have been read by setupDeveloperSettings().
	 */
	private static boolean mDevSettingsInitialized;

	/*
	 * Adds keys to the list of keys that are never written to the preference file. Duplicates are ignored.
	 */
	protected static void addInvariantKeys(String[] keys, @NonNull String caller)
	{
		// A null array counts as zero keys, so null and empty input both return without logging or
		// touching sInvariantKeys.
		int numKeys = (keys == null) ? 0 : keys.length;
		if (numKeys == 0) { return; }

		CLogger.unconditionalInfo(TAG, "addInvariantKeys -- keys: " + Arrays.toString(keys) + " ; called by: " + caller);

		// Works on a local reference and publishes it with a single assignment after the loop.
		// Each new key grows the array by one through concatArrays, and the duplicate check runs
		// against the grown copy, so input {B, B} adds B once and logs the second B as a
		// duplicate.
		String[] invariantKeys = sInvariantKeys;
		for (int i = 0; i < numKeys; i++)
		{
			String key = keys[i];
			// indexOfString gives -1 when the key is absent, and only then is the key appended.
			if (-1 == StringUtils.indexOfString(invariantKeys, key))
			{
				invariantKeys = StringUtils.concatArrays(invariantKeys, new String[]{ key });
			}
			else
			{
				CLogger.log(TAG, Log.DEBUG, "addNumericKeys -- ignoring duplicate key: " + key);
			}
		}
		sInvariantKeys = invariantKeys;
	}// end-method: addInvariantKeys()

	/*
	 * Adds keys to the list of keys of the given numeric type. Duplicates are ignored.
	 */
	protected static void addNumericKeys(String[] keys, @NonNull NumericType type, @NonNull String caller)
	{
		// As in addInvariantKeys, a null or empty array makes the whole method a no-op.
		int numKeys = (keys == null) ? 0 : keys.length;
		if (numKeys != 0)
		{
			CLogger.unconditionalInfo(TAG, "addNumericKeys -- keys: " + Arrays.toString(keys) + " ; type: " + type + " ; called by: " + caller);

			// Picks the static array that matches the type. The same if-chain below writes the
			// result back, so the two chains must list the same types.
			String[] numericKeys;
			if (NumericType.INTEGER == type)
			{
				numericKeys = sIntegerKeys;
			}
			else if (NumericType.LONG == type)
			{
				numericKeys = sLongKeys;
			}
			else if (NumericType.DOUBLE == type)
			{
				numericKeys = sDoubleKeys;
			}
			else
			{
				String logStr = "addNumericKeys -- does not handle type: " + type;
				CLogger.log(TAG, Log.ERROR, logStr);
				// Only a debuggable build throws on an unsupported type such as NO_CONVERSION or
				// DEFAULT; in other builds the call is just logged.
				if (AppUtils.isDebuggable(EvleDorApp.getAppContext()))
				{
					throw new FragmentStateException(logStr);
				}
				numericKeys = null;
			}

			// Duplicates are checked against the array as it grows, so repeats inside the input
			// are skipped as well as keys already registered. For example, {"a", "a"} on an empty
			// LONG list yields {"a"}.
			for (int i = 0; i < numKeys; i++)
			{
				String key = keys[i];
				if (-1 == StringUtils.indexOfString(numericKeys, key))
				{
					numericKeys = StringUtils.concatArrays(numericKeys, new String[]{ key });
				}
				else
				{
					CLogger.log(TAG, Log.DEBUG, "addNumericKeys -- ignoring duplicate key: " + key);
				}
			}

			// Only the three supported types are stored back; for any other type, none of the
			// static arrays change.
			if (NumericType.INTEGER == type)
			{
				sIntegerKeys = numericKeys;
			}
			else if (NumericType.LONG == type)
			{
				sLongKeys = numericKeys;
			}
			else if (NumericType.DOUBLE == type)
			{
				sDoubleKeys = numericKeys;
			}
		}
	}// end-method: addNumericKeys()

	/**
	 * This method must be called once to setup the various developer only settings.
	 * Static because it's independent of the SettingsManager instance.
	 */
	protected static void setupDeveloperSettings()
	{
		// Once a run completes without an exception, later calls do nothing. If the prefs can't be
		// opened, the method returns before the flag is set, so a later call tries again.
		if (!mDevSettingsInitialized)
		{
			CLogger.info(TAG, "setupDeveloperSettings -- Starting...");

			// Opens the file directly rather than through getSharedPrefs, so it runs without any
			// SettingsManager instance.
			SharedPrefsWrapper prefs = SharedPrefsWrapper.open(PWPreferenceFragmentBase.getPrefFileName(),
														PWPreferenceFragmentBase.getPrefMode());
			if (prefs == null)
			{
				CLogger.log(TAG, Log.ERROR, "setupDeveloperSettings -- " + "failed to get shared prefs. EXITING!");
				return;
			}

			Map<String, ?> entries = prefs.getAll();

			try
			{
				// An empty or missing map skips the reads, but the method still calls savePrefs
				// and marks itself initialized.
				if (entries != null && !entries.isEmpty())
				{
					String keyTestServer = PrefKeys.getUseTestServer();
					String keyTestIndex = PrefKeys.getTestServerIndex();
					boolean preferenceKeyExists = entries.containsKey(keyTestServer);
					boolean indexKeyExists = entries.containsKey(keyTestIndex);
					// Stays false when the test-server key is missing or not a Boolean. In that
					// case setLiveSite below is given true.
					boolean testServer = false;

					if (preferenceKeyExists)
					{
						Object valueObj = entries.get(keyTestServer);
						if (valueObj instanceof Boolean) {testServer = ((Boolean)valueObj).booleanValue();}
					}

					if( indexKeyExists)
					{
						// this entry is a _string_ pref, so grab and convert
						Object valueObj = entries.get(keyTestIndex);
						// The index is a string preference, possibly encoded. For example, "#!SS3"
						// decodes to "3" and sets index 3, while a plain "3" passes decodeString
						// unchanged. A "#!Sn" value decodes to null, parseInt throws, and only a
						// log line results.
						if (valueObj instanceof String)
						{
							String decodedValueStr = decodeString( (String)valueObj );
							try
							{
								int testServerIndex = Integer.parseInt( decodedValueStr );
								Consts.setTestServerIndex(testServerIndex);
								CLogger.log(TAG, Log.DEBUG, "Set Test Server Index to: " + testServerIndex);
							}
							catch (Exception e)
							{
								CLogger.errorWithThrowable(TAG, "setupDeveloperSettings -- " +
										"Problem converting test server setting into an index", e);
							} // end-catch
							// Runs after the parse attempt whether or not it succeeded, but only
							// when the index key holds a String. Without that entry, the live-site
							// flag is left as it was. The live site is the inverse of the
							// test-server flag.
							SettingsStore.getInstance().setLiveSite( !testServer );
						}
					}
				}

				// Called before the flag is set; if it throws, the outer catch logs the exception
				// and mDevSettingsInitialized stays false.
				PWSharedSettings.savePrefs();

				mDevSettingsInitialized = true;
			}
			catch (Exception e)
			{
				// Any failure in the block above is logged at debug level only and leaves the
				// method eligible to run again.
				CLogger.debugWithThrowable(TAG, "setupDeveloperSettings -- " + "Problem reading developer preferences", e);
			} // end-catch

			finally
			{
				CLogger.info(TAG, "setupDeveloperSettings -- " + "Done");
			}
		} // end-if
	} // end-method: setupDeveloperSettings()

    /*
     * Writes a setting value through the given editor. With prefix encoding, strings and numbers are
     * written as encoded strings. The editor is not committed here.
     *
     * returns 'true' if a key was written ; returns 'false' when no key was written.
     */
    private static boolean putPreference(SharedPrefsWrapper.Editor mPrefsEditor, String key, Object obj)
    {
        // With prefix encoding on, every value is written in its stored form. For example, String
        // "abc" becomes "#!SSabc", Long 5 becomes "#!SL5", Double 2.5 becomes "#!SD2.5", and
        // booleans are stored natively.
        if (usePrefixEncoding())
        {
            if ( obj instanceof Boolean)
            {
                boolean newValue = ((Boolean) obj).booleanValue();
                mPrefsEditor.putBoolean(key, newValue);
            }
            else
            {
                // A null or an Integer matches none of these flags and reaches the throw below.
                // The callers in saveCurrentSettingsToStorage catch the exception and log it for
                // that key.
                boolean isString = (obj instanceof String);
                boolean isLong = (obj instanceof Long);
                boolean isDouble = (obj instanceof Double);

                if (isString)
                {
                    mPrefsEditor.putString(key, STRINGPREF_STRING_PREFIX + obj); // prepend our namespace/type encoding
                }
                else if (isLong)
                {
                    mPrefsEditor.putString(key, STRINGPREF_LONG_PREFIX + obj); // prepend our namespace/type encoding for a Long
                }
                else
                {
                    if (!isDouble)
                    {
                        throw new FragmentSetupException("writeObjectToStorage -- 'value' is not a supported type");
                    }
                    mPrefsEditor.putString(key, STRINGPREF_DOUBLE_PREFIX + obj); // prepend our namespace/type encoding for a Double
                }
            }

            // Always true on this branch, because unsupported types throw instead of returning.
            return true;
        }

        // Without prefix encoding, number settings and Number values with a numeric type are
        // turned into plain numeric strings. For example, Long 5 is stored as "5".
        if ( isWritableAsString(key) )
        {
            obj = convertNumericToString(key, obj);
        }

        // After the optional conversion, only String and Boolean can be written. Anything else,
        // such as a Long that was not converted, returns false, and the caller does not count it
        // as written.
        if (obj instanceof String)
        {
            mPrefsEditor.putString(key, (String) obj);
        }
        else if (obj instanceof Boolean)
        {
            boolean newValue = ((Boolean) obj).booleanValue();
            mPrefsEditor.putBoolean(key, newValue);
        }
        else
        {
            CLogger.log(TAG, Log.ERROR, "writeObjectToStorage -- *** don't know how to write out object with key: " + key);
            return false;
        }

        return true;
    }// end-method: putPreference

	/*
     *  Converts a setting value into the string representation of a number. Returns "0" if no
     *  number could be made.
     */
    public static String convertNumericToString(@NonNull String key, Object obj)
    {
        // Non-number results and a null conversion both end in "0". For example, a number setting
        // holding "abc" fails to parse, becomes null and returns "0", while Double 2.5 returns
        // "2.5".
        obj = convertToNumberTypeIfRequired(key, obj);

        if (obj != null)
        {
	        if (obj instanceof Number)
	        {
	            return obj.toString();
	        }
	
	        return "0";
        }

        CLogger.log(TAG, Log.WARN, "convertNumericToString -- failed to convert to string for key: " + key + " ; returning \"0\"");
        return "0";
    }// end-method: convertNumericToString()

    /*
     * Decodes prefix-encoded values and, for number settings, converts the value to a Double or Long
     * (depending on the key's numeric type). Returns null for number settings that can't be converted.
     */
    protected static Object convertToNumberTypeIfRequired(@NonNull String key, Object obj)
    {
    	// A null input skips both stages: it is returned unchanged for ordinary keys and ends as
    	// null for number settings.
    	boolean validObject = (obj != null);
    	SettingsManager sm = SettingsManager.getSingleton();

    	boolean isEncodedString = false, isEncodedLong = false, isEncodedDouble = false;
    	// The flags are taken from the raw string before decoding. An unencoded string, or one
    	// with an unknown type letter such as "#!SX5", matches none of them and falls through to
    	// the number step, the latter as "5" after decoding.
    	if (validObject && usePrefixEncoding() && obj instanceof String)
    	{
    		String strValue = (String)obj;
    		isEncodedString = strValue.startsWith(STRINGPREF_STRING_PREFIX);
    		isEncodedLong = strValue.startsWith(STRINGPREF_LONG_PREFIX);
    		isEncodedDouble = strValue.startsWith(STRINGPREF_DOUBLE_PREFIX);

    	    // A nullable marker decodes to null, so the method returns null before any number
    	    // handling.
    	    String decodedStr = decodeString(strValue);
    	    if (decodedStr == null) { return null; }

    		// An encoded string is returned decoded even for a number setting. For example,
    		// "#!SS12" yields String "12", not a Number.
    		if (isEncodedString) { return decodedStr; }
    		else if (isEncodedLong)
    		{
    			// When parsing fails, the error is logged and execution falls through to the
    			// number-setting step with the original encoded obj.
    			try
    			{
    				return Long.valueOf(decodedStr);
    			}
    			catch (NumberFormatException nfe)
    			{
    				CLogger.logWithPriority(TAG, Log.ERROR,
    				"convertToNumberTypeIfRequired -- number is not a Long", nfe);
    			} // end-catch
    		}
    		else if (isEncodedDouble)
    		{
    			try
    			{
    				return Double.valueOf(decodedStr);
    			}
    			catch (NumberFormatException nfe)
    			{
    				CLogger.logWithPriority(TAG, Log.ERROR,
    				"convertToNumberTypeIfRequired -- number is not a Double", nfe);
    			} // end-catch
    		}
    	}

    	// Only keys the registry marks as numbers are converted; every other value is returned as
    	// it stands at this point.
    	if ( SettingsRegistry.isNumberSetting(key) )
    	{
	        boolean writeAsLong = false, writeAsDouble = false;
	        Number number = null;

	        if (validObject)
	        {
		        // Stripped again because obj may be a non-string whose toString is plain, such as
		        // Long 7 giving "7", or a string that skipped the decoding above.
		        String numericStr = decodeString( obj.toString() );
		        if (numericStr == null) { return null; }

		        // Routing start times are always tried as a long. If the key also has DEFAULT or
		        // DOUBLE type, the double is parsed first and then overwritten by the long. For
		        // example, "1700000000.9" ends as Long 1700000000.
		        writeAsLong = sm.isRoutingStartTime(key);

		        NumericType numericConversion = getNumericType(key);
		        switch (numericConversion)
		        {
		           case DEFAULT:
		               CLogger.debugTagged(TAG, "convertToNumberTypeIfRequired -- not a special key, attempting default behaviour (convert to double)");
		               writeAsDouble = true;
		               break;
		           case DOUBLE: writeAsDouble = true; break;
		           case LONG: writeAsLong = true; break;
		           // INTEGER keys produce a Long, not an Integer, because convertToLong returns a
		           // long. For example, "42" becomes Long 42.
		           case INTEGER: writeAsLong = true; break;
		           // With NO_CONVERSION, neither flag is set, so number stays null and the number
		           // setting's value becomes null below.
		           case NO_CONVERSION: break;
		        }

		        // "3" parses to Double 3.0. On failure the exception is logged and number stays
		        // null, unless the long step also applies.
		        if (writeAsDouble)
		        {
		            CLogger.info(TAG, "convertToNumberTypeIfRequired -- attempting to convert to double for key: " + key);
		            try
		            {
		                number = Double.parseDouble(numericStr);
		                CLogger.debugTagged(TAG, "convertToNumberTypeIfRequired -- Successful conversion to a double: "
		                                                        + number + " ; for key: " + key);
		            }
		            catch (NumberFormatException nfe)
		            {
		                CLogger.logWithPriority(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- Problem converting numeric type to a double, conversion failed", nfe);
		            }
		            catch (Exception e)
		            {
		                CLogger.unconditionalInfoWithThrowable(TAG, "convertToNumberTypeIfRequired -- Problem converting numeric type to a double", e);
		            }
		        }

		        if (writeAsLong)
		        {
		            CLogger.info(TAG, "convertToNumberTypeIfRequired -- attempting to convert to long for key: " + key);
		            try
		            {
		                long middleMan;
		                // convertToLong receives the decoded String, so its String branch applies:
		                // "12.9" becomes 12 by truncation.
		                middleMan = convertToLong(key, numericStr);

		                // lastUnixTimestamp is the failure value of convertToLong, so a real
		                // value equal to it is also treated as a failure.
		                if (DateUtils2.lastUnixTimestamp != middleMan)
		                {
		                    number = middleMan;
		                    CLogger.debugTagged(TAG, "convertToNumberTypeIfRequired -- Successful conversion to a long: "
		                                                            + number + " ; for key: " + key);
		                }
		                else
		                {
		                    CLogger.warn(TAG, "convertToNumberTypeIfRequired -- Warning: UNSUCCESSFUL conversion to a long: "
		                    	+ number + " ; for key: " + key);
		                }
		            }
		            catch (NumberFormatException nfe)
		            {
		                CLogger.logWithPriority(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- Problem converting numeric type to a long, conversion failed", nfe);
		            }
		            catch (Exception e)
		            {
		                CLogger.logWithPriority(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- Problem converting numeric type to a long", e);
		            }
		        }
	        }// end-if

	        obj = number;	// null when no conversion succeeded
    	}// end-if
        return obj;
    }// end-method: convertToNumberTypeIfRequired()

    /**
     * Converts an Integer, Long, Double or numeric String into a long.
     * @param key the setting key (used for logging)
     * @param value the value to convert
     * @return the long value, or DateUtils2.lastUnixTimestamp if the value can't be converted.
     */
    protected static long convertToLong(@NonNull String key, Object value)
    {
        // Starts at the failure sentinel. The Integer and Long branches return at once, while the
        // Double and String branches overwrite returnValue.
        long returnValue = DateUtils2.lastUnixTimestamp;
        try
        {
            if (value instanceof Integer)
            {
                CLogger.debugTagged(TAG, "convertToLong -- [" + key + "] -- object is Integer");
                return ((Integer) value).longValue();
            }
            else if (value instanceof Long)
            {
                CLogger.debugTagged(TAG, "convertToLong -- [" + key + "] -- object is Long");
                return ((Long) value).longValue();
            }
            else if (value instanceof Double)
            {
                CLogger.debugTagged(TAG, "convertToLong -- [" + key + "] -- object is Double");
                Double doubleValue = ((Double) value);
                // longValue truncates toward zero, so -2.7 gives -2; NaN gives 0.
                returnValue = doubleValue.longValue();
            }
            else if (value instanceof String)
            {
                CLogger.debugTagged(TAG, "convertToLong -- [" + key + "] -- object is String");
                String stringValue = (String) value;
                // Parsed as a double first, so "12.5" and "1e3" are accepted and give 12 and 1000.
                // Non-numeric text throws, and the catch leaves the sentinel in place.
                double dummy = Double.parseDouble(stringValue);

                returnValue = Double.valueOf(dummy).longValue();
            }
            else
            {
                CLogger.warn(TAG, "convertToLong -- *** WARNING: convertToLong -- new value not an expected type [not Integer/Long/Double/String]");
            }
        }
        catch (Exception nfe)
        {
            // Any exception leaves returnValue at the sentinel, which callers must compare against
            // to detect failure.
            CLogger.log(TAG, Log.ERROR, "convertToLong -- *** EXCEPTION: convertToLong -- cannot convert new value to a 'long'. Skipping.");
        }

        return returnValue;
    }// end-method: convertToLong()

    /*
     * Decodes a String object; any other object is returned unchanged.
     */
    public static Object decodeObject(Object object)
    {
        // Non-strings, including null, are returned unchanged. A "#!Sn" string becomes null, and
        // "#!SSabc" becomes "abc".
        if (object instanceof String)
        {
	        String decodedStr = decodeString( (String)object );
	        object = decodedStr;
        }// end-if

        return object;
    }// end-method: decodeObject()

    /*
     * Strips the 4 character encoding ("#!SS", "#!SL", "#!SD") from a value. Returns null for a
     * null value or the nullable encoding. Values that aren't encoded are returned unchanged.
     */
    public static String decodeString(String value)
    {
    	if (value == null) { return null; }
        
    	// Any value with the three-character lead loses its first four characters, whatever the
    	// type letter. For example, "#!SD2.5" becomes "2.5".
    	if ( value.startsWith(STRINGPREF_V2_PREFIX) )
        {
            boolean isNull = value.startsWith( STRINGPREF_NULLABLE_PREFIX );
            if (isNull) { value = null; }
            else
            {
                 // 4 is the length of every STRINGPREF prefix.
                 value = value.substring( 4 );   // skip encoding
            }
        }
        return value;
    }// end-method: decodeString()

    /*
     * Prepends the encoding for the given type. Values that are already encoded are not encoded again
     * (except for the nullable type).
     */
    @NonNull
    public static String encodeString( String value, @NonNull ValueType type)
    {
        // For non-nullable types, null becomes empty, so a null STRING is encoded as the bare
        // "#!SS".
        if ((value == null) && (ValueType.NULLABLE != type))
        {
            CLogger.log(TAG, Log.WARN, "SMPrefs.encodeString -- rawValue is 'null' => empty string for " + type);
            value = "";
        }

        String encodedValue;
        String prefix = "";

        // A prefix is added only with prefix encoding on. A value that already starts with "#!S"
        // is left as is, so "#!SL5" stays "#!SL5", whereas NULLABLE is always encoded. With
        // encoding off, the prefix stays empty and the value is returned unchanged.
        if ( usePrefixEncoding() && (ValueType.NULLABLE == type || !value.startsWith( STRINGPREF_V2_PREFIX )) )
        {
	        switch (type)
	        {
	            // The value itself is dropped: any nullable value is stored as the bare marker, so
	            // "" becomes "#!Sn".
	            case NULLABLE: return STRINGPREF_NULLABLE_PREFIX;
	            case STRING: prefix = STRINGPREF_STRING_PREFIX; break;
	            case LONG: prefix = STRINGPREF_LONG_PREFIX; break;
	            case DOUBLE: prefix = STRINGPREF_DOUBLE_PREFIX; break;
	            // BOOLEAN and UNKNOWN land here and throw, because booleans must go through
	            // writeBoolPref instead.
	            default:
	            {
	                String logStr = "encodeString -- don't know how to encode 'SettingType' of: " + type + " <<<  IGNORING";
	                CLogger.log(TAG, Log.ERROR, logStr);
	
	                throw new FragmentSetupException( logStr );
	            }
	        }
        }

        encodedValue = prefix + value;

        return encodedValue;
    }// end-method: encodeString()

    /**
     * Booleans are stored natively, not as encoded strings, and committed synchronously. If the
     * file can't be opened, requireNonNull throws to the caller.
     */
    private static void writeBoolPref(String key, boolean boolValue)
    {
        SharedPrefsWrapper.Editor mPrefsEditor = getPrefEditor();

        Objects.requireNonNull(mPrefsEditor, "updateBoolPrefFromSettingChange -- editor was null. Cannot save!");

        mPrefsEditor.putBoolean(key, boolValue);

        saveEditor(mPrefsEditor);
    }// end-method: writeBoolPref()

    /*
     * Writes a string, long or double setting as an encoded string.
     */
    private static void writeStringPref(String key, GuiPrefValue pref)
    {
        // The catch covers every step, so a failure to open, encode or commit is only logged and
        // the caller never sees it.
        try
        {
            SharedPrefsWrapper.Editor mPrefsEditor = getPrefEditor();

            Objects.requireNonNull(mPrefsEditor, "updateStringPrefFromSettingChange -- editor was null. Cannot save!");

            if ( "Routing_BoatDisplacement".equals( key ) )
            {
                int xxx = 77;
            }

            String rawStringValue = pref.stringValue;
            ValueType storageType = pref.type;
            String encodedValue;

            // For nullable settings, a null or empty value is stored as the nullable marker. For
            // example, "" becomes "#!Sn" here, while a non-nullable "" becomes "#!SS".
            if( SettingsRegistry.isNullableSetting( key ) )
            {
                storageType = ( rawStringValue == null || rawStringValue.length() == 0) ? ValueType.NULLABLE : storageType;
            }

            // The caller sets pref.type, for example LONG with stringValue "5", which encodes to
            // "#!SL5".
            encodedValue = encodeString(rawStringValue, storageType);
            mPrefsEditor.putString(key, encodedValue); // save as encoded string

            saveEditor(mPrefsEditor);   // writes out latest values
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateStringPrefFromSettingChange -- problem: ", e);
        }
    }

    /*
    * Stores the revision number and the encoding version in the preference file.
    */
    protected static void writeRevisionInfoToGUIPrefs(int revision)
    {
        try
        {
	        boolean unknownEncoding = true;
	        long encodingNumber = SMBase.getEncoding_asLong();
	
	        // Only a negative number counts as unknown; zero is written like any other version.
	        unknownEncoding = (0L > encodingNumber);
	
	        if (!unknownEncoding)
	        {
	            SharedPrefsWrapper.Editor mPrefsEditor = getPrefEditor();
	
	            Objects.requireNonNull(mPrefsEditor, "writeRevisionInfoToGUIPrefs -- " +
	                                "editor was null. Cannot save!");
	
	            // Both keys are removed and then written as longs on the same editor, and
	            // everything is saved in the single commit below.
	            mPrefsEditor.remove("Internal_SVNRevision");
	            mPrefsEditor.remove("Internal_Version");
	
	            mPrefsEditor.putLong("Internal_SVNRevision", revision);
	            mPrefsEditor.putLong("Internal_Version", encodingNumber);
	
	            CLogger.info(TAG, "writeRevisionInfoToGUIPrefs -- revision: " + revision + " ; version: " + encodingNumber);
	
	            // Committed synchronously, so the revision info is on disk when the method
	            // returns.
	            commitOrApply(mPrefsEditor, true);   // writes out latest values
	        }
	        else
	        {
	            CLogger.log(TAG, Log.ERROR, "writeRevisionInfoToGUIPrefs -- " +
	                    "'encoding version' is invalid!!!! HELP me Obi-wan");
	            CLogger.log(TAG, Log.ERROR, "writeRevisionInfoToGUIPrefs -- " +
	                    "FAILED to write out \"revision\" numbers to prefs!");
	        }
        }
        catch (Throwable t)
        {
            CLogger.log(TAG, Log.ERROR, "writeRevisionInfoToGUIPrefs -- " +
                    "FAILED to write out \"revision\" numbers to prefs!");
            // Rethrown after logging, so the caller still sees the failure, including the
            // NullPointerException from requireNonNull.
            throw t;
        }
    }// end-method: writeRevisionInfoToGUIPrefs()

    /*
     * Removes the key from the preference file and commits the change.
     */
    protected static void removeGUIPrefFromSettingsFile( @NonNull String key )
    {
        // Opens a fresh editor for each call and commits synchronously, so removing many keys
        // costs one commit per key.
        SharedPrefsWrapper.Editor mPrefsEditor = getPrefEditor();
        Objects.requireNonNull(mPrefsEditor, "removeGUIPrefFromSettingsFile -- editor was null. Cannot save!");

        mPrefsEditor.remove(key);
        commitOrApply(mPrefsEditor, true);
    }// end-method: removeGUIPrefFromSettingsFile()

    /**
     * Same steps as removeGUIPrefFromSettingsFile, with a synchronous commit, but callable from
     * outside the class hierarchy.
     */
    public static void removeGUIPrefFromSettingsFileNow(@NonNull String key)
    {
        SharedPrefsWrapper.Editor mPrefsEditor = getPrefEditor();
        Objects.requireNonNull(mPrefsEditor, "removeGUIPrefFromSettingsFileNow -- editor was null. Cannot save!");

        mPrefsEditor.remove(key);
        commitOrApply(mPrefsEditor, true);
    }

    /*
     * Checks if a given settings key is considered "invariant".
     */
    private static boolean isInvariantKey(String key)
    {
        return StringUtils.containsString(sInvariantKeys, key);
    }// end-method: isInvariantKey()

    /**
     * Updates the GUI preference file with the _current_ values of settings within the SettingsManager.
     *
     * Keys starting with "Client_" or "Internal_" that are unknown to the SettingsManager are kept.
     * @param        reason	A unique string describing how this method was called.
     */
    public static void saveCurrentSettingsToStorage(@NonNull String reason)
    {
        CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- starting (for: " + reason + ")...");

        // 1. read in existing preference file
        // 2. find keys to update and keys to delete
        // 3. remove the keys to delete (if allowed)
        // 4. write out the keys to update
        // 5. add the settings that aren't in the preference file yet

        // 1. read in existing preference file
        SharedPrefsWrapper mPrefs = getSharedPrefs();
        // If the file can't be opened, nothing is written or deleted.
        if (mPrefs == null) { CLogger.log(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- failed to get shared prefs. EXITING!"); return;}

        // One editor is shared by the delete, update and add phases. Each phase commits only when
        // it changed something, and that commit also flushes anything still queued on this editor.
        SharedPrefsWrapper.Editor mPrefsEditor = mPrefs.edit();

        SettingsManager sm = SettingsManager.getSingleton();

        // A snapshot taken before any edits, so iterating it is not affected by the removals and
        // writes queued later.
        Map<String, ?> entries = mPrefs.getAll();

        ArrayList<String> lstUpdateKeys = new ArrayList<>();
        ArrayList<String> lstDeleteKeys = new ArrayList<>();

        int numKeys = 0;
        try
        {
            Set<?> entrySet = entries.entrySet();
            Iterator<?> iter = entrySet.iterator();
            while (iter.hasNext())
            {
                Map.Entry<?, ?> thisEntry = (Map.Entry<?, ?>) iter.next();
                String key = (String) thisEntry.getKey();

                if (TextUtils.isEmpty(key))
                {
                    continue;		// skip keys without a name
                }
                numKeys++;

                try
                {
                    Object object = thisEntry.getValue();
                    boolean changedSetting;
                    // Keys the manager knows are compared by type and value. Unknown keys go to
                    // the else branch.
                    boolean keyExists = sm.hasCurrentSetting(key);
                    if (keyExists)
                    {
                        Object settingsObj = sm.getCurrentSetting(key);
                        // Types are compared by simple class name. A null on either side is named
                        // "-null-class-", so a null stored value and a null setting count as the
                        // same type.
                        String settingsObjType = settingsObj == null ? "-null-class-" : settingsObj.getClass().getSimpleName();

                        String prefObjTypeStr = object == null ? "-null-class-" : object.getClass().getSimpleName();
                        boolean sameObjType = prefObjTypeStr.equals( settingsObjType );
                        boolean prefIsStringObj =  "String".equals( prefObjTypeStr );
                        // A stored String against a Long or Double setting counts as the same
                        // type, because numbers are kept as strings. For example, "#!SL5" against
                        // Long 5 decodes to "5", which equals "5", so nothing is queued.
                        if (!sameObjType && prefIsStringObj)
                        {
                            // numbers are stored as strings
                            boolean settingIsEitherLongOrDouble = settingsObjType.equals("Long") || settingsObjType.equals("Double");
                            if (settingIsEitherLongOrDouble) { sameObjType = true; }
                        }
                        String prefObjValueStr = object == null ? null : object.toString();
                        String settingsObjValueStr = settingsObj == null ? null : settingsObj.toString();
                        if (sameObjType)
                        {
                            boolean saveKey;
                            boolean wasEncoded = false;
                            String decodedObjValueStr = prefObjValueStr;

                            // 2. Compare the stored value against the setting's value
                            if( prefIsStringObj )
                            {
                                decodedObjValueStr = decodeString( prefObjValueStr );
                                // wasEncoded is true only when decoding changed the text. A "#!Sn"
                                // marker decodes to null, so it counts as not encoded and, with
                                // prefix encoding on, is rewritten.
                                wasEncoded = (decodedObjValueStr != null && !decodedObjValueStr.equals( prefObjValueStr ));
                            }

                            // Compared as strings. For example, a stored "#!SD2.0" against Double
                            // 2.0 gives "2.0" on both sides, so the key is not saved.
                            saveKey = !Objects.equals(decodedObjValueStr, settingsObjValueStr);

                            if (saveKey)
                            {
                                CLogger.unconditionalInfo(SAVE_TAG,
                                        "saveCurrentSettingsToStorage -- Value change: key: " + key + " ; prefValue: " + decodedObjValueStr + " != setnValue: " + settingsObjValueStr);
                            }

                            if (usePrefixEncoding() && prefIsStringObj && !wasEncoded)
                            {
                                // stored value wasn't encoded, force it to be rewritten encoded
                                saveKey = true;
                            }

                            changedSetting = saveKey;
                        }
                        else if (prefObjTypeStr.equals("String") && SettingsRegistry.isNumberSetting(key))
                        {
                            String normalizedPrefValue = SettingsDelta.normalizeNumber(prefObjValueStr);
                            boolean equalValues = Objects.equals(SettingsDelta.normalizeNumber(settingsObjValueStr), normalizedPrefValue);
                            changedSetting = !equalValues;

                            CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- *** key: " + key + " ; its a numeric type, and a String, "
                                    + ((!equalValues) ? "value mismatch, write it anyway" : "leave it be..."));
                        }
                        else
                        {
                            // Any other type mismatch, such as a stored Boolean against a String
                            // setting, is always queued for rewrite.
                            CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- *** key: " + key + " ; type change from " + prefObjTypeStr + " to " + settingsObjType);
                            changedSetting = true;
                        }

                        if (changedSetting)
                        {
                            lstUpdateKeys.add(key);
                        }
                    }       // end-if
                    else
                    {
                        // unknown keys are deleted, except "Client_" and "Internal_" keys
                        if (!key.startsWith("Client_") && !key.startsWith("Internal_"))
                        {
                            CLogger.debugTagged(SAVE_TAG, "saveCurrentSettingsToStorage -- *** key: " + key + " ; to be removed. ");
                            lstDeleteKeys.add(key);
                        }
                        // For unknown keys this flag only affects the null warning below; such
                        // keys are never added to the update list.
                        changedSetting = true;
                    }

                    // Only a warning; nothing is written in this loop, and the actual writes
                    // happen in phase 4.
                    if (object == null)
                    {
                        CLogger.warn(SAVE_TAG, "saveCurrentSettingsToStorage -- *** key: " + key
                        + " ; value was null. " + ((changedSetting) ? "Need to write out new value" : "") );
                    }
                }
                catch (Exception e)
                {
                    // The per-key catch means one bad entry is logged and the remaining entries
                    // are still examined.
                    CLogger.logWithPriority(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem checking/saving pref key: " + key, e);
                }
            } // end-while

            CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- number of settings read from prefs: " + numKeys);
        }
        catch (Exception e)
        {
            // The outer catch lets the later phases run with whatever keys were collected before
            // the failure.
            CLogger.logWithPriority(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem @1, reading/processing pref file: ", e);
        }

        // 3. Remove the keys to delete, only if the setting allows it
        boolean shouldRemoveUnknownSettings = false;
        try
        {
            String keySMPrefsRemoveUnknown = INT_REMOVEUNKNOWNSMPREFSETTINGS;
            if( sm.hasCurrentSetting(keySMPrefsRemoveUnknown) )
            {
                Object valueObj = sm.getCurrentSetting(keySMPrefsRemoveUnknown);
                // Only a Boolean value is honoured. A missing or non-Boolean setting leaves the
                // default of false, so unknown keys stay in the file.
                shouldRemoveUnknownSettings = (valueObj instanceof Boolean) ? (boolean)valueObj : shouldRemoveUnknownSettings;
            }// end-if
        }
        catch (Exception e)
        {
            CLogger.log(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- problem getting key: " +INT_REMOVEUNKNOWNSMPREFSETTINGS);
        }

        int actualDeletions = 0;
        try
        {
            int expectedDeletions = lstDeleteKeys.size();
            boolean deleteKeys = (shouldRemoveUnknownSettings && expectedDeletions > 0);

            if (deleteKeys)
            {
                for (int i = 0; i < expectedDeletions; i++)
                {
                    String deleteKey = lstDeleteKeys.get(i);
                    mPrefsEditor.remove(deleteKey);
                    actualDeletions++;

                    CLogger.unconditionalInfo(SAVE_TAG, " ... deleted key: " + deleteKey);
                }// end-for

                // Always true, because the counter rises with each remove; the comparison exists
                // only for the log line.
                boolean match = (expectedDeletions == actualDeletions);
                CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- number of expected deletions: "
                                                + expectedDeletions + "; Matches actual deletions? " + match);
            }
            else
            {
                if (expectedDeletions > 0)
                {
                    CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- not deleting keys: " + lstDeleteKeys);
                }
                else
                {
                    CLogger.debugTagged(SAVE_TAG, " ... No keys to delete");
                }
            }
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem @2, handling deleted keys: ", e);
        }
        finally
        {
            // Committed in finally, so removals already queued are saved even if the loop threw
            // partway through.
            if (actualDeletions != 0) { commitOrApply(mPrefsEditor, true); }
        }

        // 4. Update each key in list of "to be updated keys"
        int actualUpdates = 0;
        try
        {
            int expectedUpdates = lstUpdateKeys.size();

            if (expectedUpdates > 0)
            {
                for (int i = 0; i < expectedUpdates; i++)
                {
                    String updateKey = lstUpdateKeys.get(i);

                    if( TextUtils.isEmpty( updateKey ) )
                    {
                        continue;
                    }

                    try
                    {
                        // The old entry is removed before the new value is put. If writing then
                        // fails, the removal stays queued on the editor and is saved by any later
                        // commit on it.
                        mPrefsEditor.remove(updateKey);

                        Object newSettingsValue = sm.getCurrentSetting(updateKey);
                        if (newSettingsValue == null)
                        {
                            CLogger.log(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- current value is 'null' for key: "
                                + updateKey + " ; writing will fail");
                        }

                        // Returns false when the value can't be written without encoding, and may
                        // throw under encoding for an unsupported type or null. Either way the key
                        // is not counted.
                        boolean keyWasWritten = putPreference(mPrefsEditor, updateKey, newSettingsValue);
                        if (keyWasWritten)
                        {
                            actualUpdates++;
                            CLogger.unconditionalInfo(SAVE_TAG, " ... updated key: " + updateKey);
                        }
                    }
                    catch (Exception er)
                    {
                        CLogger.logWithPriority(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- failed to save setting with key: " + updateKey, er);
                    }
                }// end-for

                boolean match = (expectedUpdates == actualUpdates);
                CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- number of expected updates: "
                                + expectedUpdates + "; Matches actual updates? " + match);
            }
            else
            {
                CLogger.debugTagged(SAVE_TAG, " ... No keys to update");
            }
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem @3, updating keys: ", e);
        }
        finally
        {
            // Runs in finally, so keys written before an exception are still committed.
            if (actualUpdates != 0) { commitOrApply(mPrefsEditor, true); }
        }

        // 5. Add the settings that aren't in the preference file yet
        int numAdded = 0;
        try
        {
            int numNewKeys = 0;
            // All keys the manager currently holds; a null array is treated as zero keys.
            JSONArray arr = sm.getCurrentKeys();
            if (arr != null)
            {
                numNewKeys = arr.length();
            }

            if (numNewKeys > 0)
            {
                for (int i = 0; i < numNewKeys; i++)
                {
                    String newKey = arr.getString(i);

                    if (TextUtils.isEmpty(newKey))
                    {
                        continue;		// skip keys without a name
                    }

                    // Don't add a key that is handled above or already stored
                    if (!lstUpdateKeys.contains(newKey) && !lstDeleteKeys.contains(newKey) && !mPrefs.contains(newKey))
                    {
                        // mPrefs.contains reflects the file as committed so far, so keys saved in
                        // the phases above are not written twice.
                        try
                        {
                            Object newSettingsObj = sm.getCurrentSetting(newKey);
                            if (newSettingsObj == null)
                            {
                                CLogger.log(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- current value is 'null' for key: "
                                    + newKey + " ; writing will fail");
                            }

                            // Uses the same editor and encoding rules as phase 4. A key that can't
                            // be written is just not counted.
                            boolean keyWasWritten = putPreference(mPrefsEditor, newKey, newSettingsObj);

                            if (keyWasWritten)
                            {
                                numAdded++;
                                CLogger.unconditionalInfo(SAVE_TAG, " ... adding key: " + newKey);
                            }
                        }
                        catch (Exception er)
                        {
                            CLogger.log(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- problem saving 'new' setting with key: " + newKey);
                        }
                    }// end-if -- not contained in Prefs
                }// end-for - looping for new keys in sMgr

                CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- 'new' settings written: " + numAdded);
            }// end-if
            else
            {
                CLogger.debugTagged(SAVE_TAG, " ... No new keys to add");
            }
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem @4: writing new keys: ", e);
        }
        finally
        {
            // The last commit on the shared editor, made only if at least one new key was written.
            if (numAdded != 0) { commitOrApply(mPrefsEditor, true); }
        }

        CLogger.info(SAVE_TAG, "saveCurrentSettingsToStorage -- Done!");
    }// end-method: saveCurrentSettingsToStorage()

    @Override
    public void putCurrentSetting(@NonNull String key, Object value)
    {
        // Strips the encoding before the value reaches the base store, so values held in memory
        // are plain. For example, "#!SSabc" becomes "abc" and "#!Sn" becomes null. "#!SL5" becomes
        // the String "5" here, not a Long.
        if (value instanceof String)
        {
            String strValue = (String) value;
            if (strValue.startsWith(STRINGPREF_V2_PREFIX))
            {
                value = decodeString(strValue);
            }
        }
        super.putCurrentSetting(key, value);
    }

    @Override
    public void putPreviousSetting(@NonNull String key, Object value)
    {
        if (value instanceof String)
        {
            String strValue = (String) value;
            if (strValue.startsWith(STRINGPREF_V2_PREFIX))
            {
                value = decodeString(strValue);
            }
        }
        super.putPreviousSetting(key, value);
    }

    /*
     * Sets up the SettingsManager with values read from the preference file, then applies the
     * defaults for all settings that weren't restored.
     *<ol>
     *   <li>loop for each key/value pair
     *     <ol>
     *     <li>decode the value (string, long or double encoding)
     *     <li>write the "key/value" pair into the SettingsManager
     *     </ol>
     *   <li>add default values for the remaining settings to the manager and the preferences
     *</ol>
	*/
	protected void refreshCurrentSettingsFromStorage()
    {
        SharedPrefsWrapper mPrefs = getSharedPrefs();
        // If the file can't be opened, neither stored values nor defaults are applied.
        if (mPrefs == null) { CLogger.log(TAG, Log.ERROR, "refreshCurrentSettingsFromStorage -- failed to get shared prefs. EXITING!"); return; }

        Map<String, ?> prefs = mPrefs.getAll();

        ArrayList<String> addedKeys = new ArrayList<>();

        SettingsManager sm = SettingsManager.getSingleton();
        // Checked before the loop because every restored value and every default goes into this
        // manager.
        if (sm == null)
        {
            CLogger.log(TAG, Log.ERROR, "refreshCurrentSettingsFromStorage -- sm is null! Yikes");
            return;
        }

        // Declared outside the loop so that the outer catch can name the key being processed when
        // it failed.
        String key = null;
        int numKeys = 0;

        try
        {
            Set<?> entrySet = prefs.entrySet();
            Iterator<?> iter = entrySet.iterator();
            while (iter.hasNext())
            {
                Map.Entry<?, ?> thisEntry = (Map.Entry<?, ?>) iter.next();
                key = (String) thisEntry.getKey();
                // Entries with a null key are skipped and are not counted in numKeys.
                if (key != null)
                {
                    Object valueObj = thisEntry.getValue();

                    // Determine if the value string is an encoded long, double or string
                    if (valueObj instanceof String)
                    {
                        String rawValue = (String) valueObj;

                        boolean isEncodedObj = rawValue.startsWith( STRINGPREF_V2_PREFIX );
                        if ( isEncodedObj )
                        {
                            int charCount = rawValue.length();
                            // Values of exactly four characters, such as the bare "#!SS" stored
                            // for an empty string or the "#!Sn" marker, skip this decoding and
                            // continue as the raw string.
                            if (charCount > 4)
                            {
                                // Index 3 holds the type letter. For example, "#!SD2.5" gives type
                                // "D" and value "2.5".
                                String encodingType = rawValue.substring(3, 4);
                                String decodedValueStr = rawValue.substring(4); // skip encoding

                                switch(encodingType)
                                {
                                    case ENCODED_STRING:
                                        {
                                            valueObj = decodedValueStr;
                                            break;
                                        }
                                    case ENCODED_LONG:
                                        {
                                            try
                                            {
                                                // "#!SL5" gives Long 5. "#!SL5.0" fails parseLong,
                                                // and the key is skipped entirely: it is not put in
                                                // the manager and not added to addedKeys.
                                                valueObj = Long.parseLong(decodedValueStr);
                                            }
                                            catch (Exception ef)
                                            {
                                                CLogger.unconditionalInfoWithThrowable(TAG, "refreshCurrentSettingsFromStorage -- problem with encoding for key: " + key + " ; can't make a Long!", ef);
                                                continue;	// skip this key
                                            }

                                            break;
                                        }
                                    case ENCODED_DOUBLE:
                                        {
                                            try
                                            {
                                                valueObj = Double.parseDouble(decodedValueStr);
                                            }
                                            catch (Exception ed)
                                            {
                                                CLogger.unconditionalInfoWithThrowable(TAG, "refreshCurrentSettingsFromStorage -- problem with encoding for key: " + key + " ; can't make a Double!", ed);
                                                continue;	// skip this key
                                            }

                                            break;
                                        }
                                    // An unknown letter only logs. valueObj keeps the full raw
                                    // string, prefix included, and is restored as it is.
                                    default:
                                        {
                                            CLogger.unconditionalInfo(TAG, "refreshCurrentSettingsFromStorage -- unexpected encoding: "
                                                    + encodingType + " for key: " + key + " <<< encoding IGNORED!");
                                        }
                                }// end-switch
                            }// end-if
                        }// end-if
                        else
                        {
                            // An unencoded string is logged as an error but is still restored
                            // unchanged below.
                            CLogger.log(TAG, Log.ERROR, "refreshCurrentSettingsFromStorage -- "
                                                            + "String 'value' not encoded for key: " + key);
                        }
                    }// end-if

                    Object coercedValue;
                    try
                    {
                        // A null result is logged but still stored below. Only an exception from
                        // the coercion skips the key.
                        coercedValue = sm.coerceValueToSupportedType(valueObj);
                        if (coercedValue == null)
                        {
                            CLogger.log(TAG, Log.ERROR, "refreshCurrentSettingsFromStorage -- failed to convert 'value' (" + valueObj + ") to supported type!!!  Key: " + key);
                        }
                    }
                    catch (Exception ec)
                    {
                        CLogger.unconditionalInfoWithThrowable(TAG, "problem coercing type for key: " + key, ec);
                        continue;	// skip this key
                    }

                    try
                    {
                        // The key is recorded in addedKeys even when its value is null, so no
                        // default is expected for it later.
                        sm.putCurrentSetting(key, coercedValue);
                        addedKeys.add(key);
                        numKeys++;

                        if (coercedValue == null)
                        {
                            CLogger.warn(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- *** key: " + key
                            + " ; value is null. Any previous value (if any) will be removed!");
                        }
                    }
                    catch (Exception e)
                    {
                        CLogger.error(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- Problem restoring pref key: " + key);
                    }
                }// end-if - not null
            }// end-while

            CLogger.info(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- number of restored settings from prefs: " + numKeys);
        }
        catch (Exception e)
        {
            // A failure outside the per-key handlers stops restoring the remaining entries, but
            // the defaults phase below still runs.
            CLogger.logWithPriority(RESTORE_TAG, Log.ERROR, "refreshCurrentSettingsFromStorage -- Problem restoring preferences from storage; key: " + key, e);
        }

        int numDefaultsApplied = 0;
        try
        {
            // The loop below treats any returned key that is already in addedKeys as an error and
            // logs it, but still applies that default.
            ArrayList<PrefEntry> defaults = SettingsRegistry.makeSettingDefaults(addedKeys);

            int numDefaults = defaults.size();
            PrefEntry thisDefault;

            for (int i = 0; i < numDefaults; i++)
            {
                thisDefault = defaults.get(i);
                String keyName = thisDefault.getKey();
                Object defaultValue = thisDefault.getDefaultValue();

                if (addedKeys.contains(keyName))
                {
                    CLogger.error(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- ERROR - about to add a default for a value that should have been restored; key: " + keyName);
                }

                defaultValue = sm.coerceValueToSupportedType(defaultValue);
                if (defaultValue == null)
                {
                    CLogger.log(TAG, Log.ERROR, "refreshCurrentSettingsFromStorage -- failed to convert 'defaultValue' to supported type!!!  Key: " + keyName);
                }

                // The default is written to the file before it goes into the manager. A default
                // that coerces to null removes the key from the file instead.
                updateGUIPrefFromSettingChange(keyName, defaultValue);

                try
                {
                	sm.putCurrentSetting(keyName, defaultValue);
                    // Because addedKeys grows inside the loop, a key listed twice in defaults is
                    // reported by the check above on its second occurrence.
                    addedKeys.add(keyName);
                    numDefaultsApplied++;
                }
                catch(Exception e)
                {
                	CLogger.error(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- Problem applying default with key: " + keyName);
                }
            } // end-for

            boolean numDefaultsRestored = numDefaults == numDefaultsApplied;

            CLogger.info(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- number of defaults applied: "
                                            + numDefaultsApplied + "; Matches expected defaults? " + numDefaultsRestored);
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(RESTORE_TAG, Log.ERROR, "Problem applying defaults", e);
        } // end-catch

        // The expected and actual counts are only logged side by side, never enforced.
        int numExpectedKeys = numKeys + numDefaultsApplied;
        CLogger.info(RESTORE_TAG, " Currently " + SMBase.getCurrentKeyCount() + " settings; " + numExpectedKeys + " expected");

        CLogger.info(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- Done!");
    }// end-method: refreshCurrentSettingsFromStorage()

    /*
     * Returns an editor for the preference file, or null if the file can't be opened.
     */
    protected static SharedPrefsWrapper.Editor getPrefEditor()
    {
        // Callers must check for null. Each call opens the file and returns a new editor.
        SharedPrefsWrapper prefs = getSharedPrefs();
        if (prefs == null) { CLogger.log(TAG, Log.ERROR, "getPrefEditor -- failed to get shared prefs. EXITING!"); return null;}

        return prefs.edit();
    }

    private static String getPrefsFileName()
    {
        return PWPreferenceFragmentBase.getPrefFileName();
    }

    public static int getPrefsMode() { return PWPreferenceFragmentBase.getPrefMode(); }

    /**
     * True only for ENABLED. Every other state, and a null state when the file can't be opened,
     * gives false.
     */
    public static boolean isTestServerEnabled()
    {
    	TestServerState state = getTestServerState();
    	return TestServerState.ENABLED == state;
    }

   /*
    * Returns the state of the "use test server" preference.
    */
    private static TestServerState getTestServerState()
    {
    	// Until setupDeveloperSettings has completed, the file is not read.
    	if ( !mDevSettingsInitialized ) { return TestServerState.NOT_INITIALIZED; }

        // Read afresh on each call, so the result reflects the latest committed value.
        SharedPrefsWrapper mPrefs = SharedPrefsWrapper.open( getPrefsFileName(), getPrefsMode());
        if (mPrefs == null)
        {
        	CLogger.log(TAG, Log.ERROR, "checkTestServerEnabled -- failed to get shared prefs. EXITING!");
        	return null;
        }

        Map<String, ?> entries = mPrefs.getAll();
        TestServerState returnVal = TestServerState.NO_SETTING;

        // An empty file or a missing key leaves NO_SETTING; only a present key can yield ENABLED,
        // DISABLED or INVALID.
        if (entries != null && !entries.isEmpty())
        {
            String prefKey = PrefKeys.getUseTestServer();
            if (entries.containsKey(prefKey))
            {
                Boolean serverPref = null;
                Object valueObj = entries.get(prefKey);
                if ( valueObj instanceof Boolean )
                {
                	serverPref = ((Boolean)valueObj).booleanValue();
                	returnVal = serverPref ? TestServerState.ENABLED : TestServerState.DISABLED;
                }
                else { returnVal = TestServerState.INVALID;	}
            }// end-if
        }
        return returnVal;
    }// end-method: getTestServerState()

    private static SharedPrefsWrapper getSharedPrefs()
    {
        // Opens the file on every call; none of the callers here keep the result beyond one
        // method.
        return SharedPrefsWrapper.open( getPrefsFileName(), getPrefsMode());
    }// end-method: getSharedPrefs()

    /**
     * Removes all preferences from the preference file, then writes the revision info back.
     */
    protected static void removeAllGUIPrefs()
    {
        SharedPrefsWrapper pref = getSharedPrefs();

        // If the file can't be opened, nothing is removed and the revision info is not written.
        if (pref == null) { CLogger.log(TAG, Log.ERROR, "removeAllGUIPrefs -- failed to get shared prefs. EXITING!"); return; }

        Map<String, ?> entries = pref.getAll();

        CLogger.log(TAG, Log.WARN, "removeAllGUIPrefs -- Starting to remove preferences");
      try
      {
            Set<?> keys = entries.entrySet();
            // Iterates the getAll snapshot, not the live file. Each key is removed through
            // removeGUIPrefFromSettingsFile with its own synchronous commit.
            for (Object key1 : keys)
            {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) key1;
                String key = (String) entry.getKey();
                removeGUIPrefFromSettingsFile(key);
                CLogger.debugTagged(TAG, "\tremoving key from file: " + key);
            }
      }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "removeAllGUIPrefs -- Problem removing preferences from storage", e);
        }

        // add the revision info back, with an explicit revision number
	    writeRevisionInfoToGUIPrefs(2063);
        CLogger.log(TAG, Log.WARN, "removeAllGUIPrefs -- Finish removing preferences, added back revision info");
    } // end-method: removeAllGUIPrefs()

	public static void dumpAllPrefs()
	{
		dumpGUIPrefFile();
	}// end-method: dumpAllPrefs()

	/*
	 * sends string, 1 per line, to our logs for the preference file
	 */
	protected static void dumpGUIPrefFile()
    {
        String setnFileName = getPrefsFileName();

        // A null key list makes dumpPrefFile log every key that is not secret.
        dumpPrefFile( setnFileName, null );
    }// end-method: dumpGUIPrefFile()

	/*
	 * sends string, 1 per line, to our logs for the keys of the preference file that are in the given list
	 */
	public static void dumpGUIPrefSubset(ArrayList<String> listDesiredPreferences)
    {
        String setnFileName = getPrefsFileName();
        // Only listed keys are logged, and secret ones are still skipped.
        dumpPrefFile(setnFileName, listDesiredPreferences);
    }// end-method: dumpGUIPrefSubset()

    /*
	 * sends string, 1 per line, to our logs for the given file
	 * If a list is provided (not 'null') then only the keys in that list are dumped.
	 * Secret settings are never dumped.
	 */
	private static void dumpPrefFile( String setnFileName, ArrayList<String> listPrefix )
		{
        if (setnFileName == null) { CLogger.log(TAG, Log.ERROR, "dumpPrefFile -- filename can't be null!"); return; }

        // Nothing is read from the file when logging is disabled.
        if (!CLogger.isLoggingEnabled())
        {
            CLogger.unconditionalInfo(TAG, "dumpPrefFile -- native logging not setup & enabled. Won't log!");
            return;
        }

	        SharedPrefsWrapper mPrefs = SharedPrefsWrapper.open( setnFileName, getPrefsMode());
	        if (mPrefs == null) { CLogger.log(TAG, Log.ERROR, "dumpPrefFile -- failed to get shared prefs! EXITING"); return; }

	        Map<String, ?> entries = mPrefs.getAll();
	        ArrayList<String> listKeys = null;

		if ( entries != null && !entries.isEmpty() )
	        {
	            // loop for each setting
		            listKeys = new ArrayList<>(entries.keySet());

		            // Sorted so that the dump lists keys in alphabetical order whatever the map's
		            // order.
		            Collections.sort(listKeys);
		            logPref( PREFFILE_DUMP, " --- Dumping preferences, file: " + setnFileName );
	
			            int numKeys = listKeys.size();
			            for (int i = 0; i < numKeys; i++)
			            {
			                String key = listKeys.get(i);
		
			                // don't log settings tagged as "secret"
		                boolean dumpKey = !SettingsRegistry.isSecretSetting( key );
		                // A secret key is skipped even when listed. A null list means all keys
		                // qualify.
		                if ( dumpKey &&
		                	( (listPrefix == null)
		                	  || listPrefix.contains(key) ) )	// key is 1 of our designated keys for printing
	                {
		                    Object keyValue = entries.get(key);
		                    // String.valueOf prints a null value as "null" instead of throwing.
		                    String keyValueStr = String.valueOf(keyValue);
		                    boolean hiddenValue = SettingsRegistry.isConfidentialSetting( key );
		
		                    // an empty encoded string has nothing to hide
		                    if ( hiddenValue && keyValue instanceof String && STRINGPREF_STRING_PREFIX.equals(keyValueStr) )
		                    {
		                        hiddenValue = false;
		                    }
		
	                      // In a debuggable build, confidential values are logged in full.
	                      hiddenValue = hiddenValue && !AppUtils.isDebuggable(EvleDorApp.getAppContext());
		
	                      String logValueStr = hiddenValue ? HIDDEN : keyValueStr;
	                      // Each line has the form "key: value", formatted with Locale.US so the
	                      // output does not depend on the device locale.
	                      logPref( PREFFILE_DUMP, String.format( Locale.US, "%s: %s", key, logValueStr ) );
		                }// end-if
			            }// end-for

	            logPref( PREFFILE_DUMP, " --- Dumping complete.");
	        }// end-if - settings file not empty
	        else
	        {            
	            logPref( PREFFILE_DUMP, " --- Dumping preferences, file: " + setnFileName + " ; doesn't contain any prefs. Done.");
	        }
    }// end-method: dumpPrefFile()

    private static void logPref(String tag, String content)
    {
    	// Every dump line is logged at info level under the tag it is given.
    	CLogger.info(tag, content);
    }// end-method: logPref

    /*
     * Saves an editor synchronously.
     */
    private static void saveEditor(SharedPrefsWrapper.Editor editor)
    {
        commitOrApply(editor, true);
    }

    /**
     * commit writes synchronously and apply does not. Each caller in this class passes true, so
     * apply is not reached from here.
     */
    private static void commitOrApply(SharedPrefsWrapper.Editor editor, boolean flagCommit)
    {
        if (flagCommit)
        {
            editor.commit();
        }
        else
        {
            editor.apply();
        }
    }// end-method: commitOrApply()

    /*
     * Writes the new value of a setting to the preference file. If 'object' is null, the key is
     * removed from the preference file. Invariant keys are never written.
     */
    public static void updateGUIPrefFromSettingChange(@NonNull String key, Object object)
    {
    	// The null check comes before the invariant check, so a null value removes even an
    	// invariant key from the file.
    	if (object == null)
    	{
    		CLogger.warn(TAG, "updateGUIPrefFromSettingChange -- { object:null; key: " + key + " }; removing preference!");
    		removeGUIPrefFromSettingsFile( key );
    		return;
    	}// end-if

    	if ( isInvariantKey(key) )
    	{
    		CLogger.info(TAG, "updateGUIPrefFromSettingChange -- deliberately NOT writing key: " + key );
    		return;
    	}

    	// The writers read only type, stringValue and boolValue from the holder; the other fields
    	// are filled in for completeness and logging.
    	GuiPrefValue holder = new GuiPrefValue(ValueType.UNKNOWN, false, null, 0.0, 0, 0L);

    	// the object could be: String, Boolean, Long, Double
    	if (object instanceof String)
    	{
    		String strVal = (String)object;
    		holder.type = ValueType.STRING;
    		holder.stringValue = strVal;

    		// writeStringPref catches its own failures, so a failed string write only shows in the
    		// log.
    		writeStringPref(key, holder);

    		CLogger.debugTagged(TAG, "updateGUIPrefFromSettingChange -- ("+key+", [string]) : "+holder.stringValue);
    	}
    	else if (object instanceof Boolean)
    	{
    		boolean booleanVal = (boolean)object;
    		holder.type = ValueType.BOOLEAN;
    		holder.boolValue = booleanVal;

    		// writeBoolPref does not catch, so an unopenable file throws out of this method.
    		writeBoolPref(key, holder.boolValue);

    		CLogger.debugTagged(TAG, "updateGUIPrefFromSettingChange -- ("+key+", [boolean]) : "+holder.boolValue);
    	}
    	else if( object instanceof Long )
    	{
    		long longValue = (long)object;
    		holder.type = ValueType.LONG;
    		holder.longValue = longValue;
    		// String.valueOf(Long 5) gives "5", which is stored as "#!SL5" under prefix encoding.
    		holder.stringValue = String.valueOf(object);
    		writeStringPref(key, holder);	// a number is written as a string

    		CLogger.debugTagged(TAG, "updateGUIPrefFromSettingChange -- ("+key+", [long]) - write as ** String ** : "+holder.stringValue);
    	}
    	else if( object instanceof Double)
    	{
    		double doubleValue = (double)object;
    		holder.type = ValueType.DOUBLE;
    		holder.doubleValue = doubleValue;

    		// Double 2.0 gives "2.0", stored as "#!SD2.0". Without prefix encoding, encodeString
    		// leaves the text plain.
    		holder.stringValue = String.valueOf(object);
    		writeStringPref(key, holder);

    		CLogger.debugTagged(TAG, "updateGUIPrefFromSettingChange -- ("+key+", [double]) - write as ** String ** : "+holder.stringValue);
    	}
    	else // got an object type that is not supported
    	{
    		// For example, an Integer ends here and the key in the file is left unchanged.
    		CLogger.log(TAG, Log.ERROR, "updateGUIPrefFromSettingChange -- FAILED to write key: " + key + " ; got an unexpected type: " + object.getClass().getSimpleName());
    	}
    }// end-method: updateGUIPrefFromSettingChange

    /**
     * Returns <i>true</i> if the setting with the given key should be written as a (numeric) string.
     */
    private static boolean isWritableAsString(String key)
    {
        // Number settings are always written as strings, without looking at the current value.
        if( SettingsRegistry.isNumberSetting( key ) )
        {
            return true;
        }

        Object object = null;
        SettingsManager sm = SettingsManager.getSingleton();

        try
        {
            // On an exception the problem is logged, object stays null, and the method returns
            // false below.
            object = sm.getCurrentSetting(key);
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "writeAsString -- problem getting key: " + key, e);
        }

        boolean writePrefMayBeWritable = false;

        if (object == null)
        {
            CLogger.log(TAG, Log.DEBUG, "writeAsString -- setting is null. Returning 'false'");
            return false;
        }
        else
        {
            // A String is written as it is; other non-Number values such as Boolean are never
            // turned into strings.
            if (object instanceof String)
            {
                writePrefMayBeWritable = false;
            }
            else if (!(object instanceof Number))
            {
                writePrefMayBeWritable = false;
            }
            else
            {
                // Only with NO_CONVERSION is a Number written unconverted. A DEFAULT key qualifies
                // too, with a warning that it is in none of the numeric lists.
                NumericType type = getNumericType(key);
                if (NumericType.NO_CONVERSION == type)
                {
                    writePrefMayBeWritable = false;
                }
                else
                {
                    writePrefMayBeWritable = true;
                    if (NumericType.DEFAULT == type)
                    {
                        // key not in the integer/long/double lists
                        CLogger.log(TAG, Log.WARN, "writeAsString -- dynamically allocated setting; key: " + key);
                    }// end-if
                }// end-else
            }// end-else
        }// end-else

        return writePrefMayBeWritable;
    }// end-method: isWritableAsString()

    /*
     * Returns the numeric "class" for the setting with key 'key'. Keys that aren't in any of the
     * integer/long/double lists are 'DEFAULT'.
     */
    private static NumericType getNumericType(String key)
    {
        NumericType returnVal;

        if (sIntegerKeys == null)
        {
            return NumericType.NO_CONVERSION;
        }

        // The lists are checked in the order integer, long, double, so a key registered in more
        // than one list resolves to the first match.
        if( -1 != StringUtils.indexOfString(sIntegerKeys, key))
        {
            returnVal = NumericType.INTEGER;
        }
        else if ( -1 != StringUtils.indexOfString(sLongKeys, key))
        {
            returnVal = NumericType.LONG;
        }
        else if ( -1 != StringUtils.indexOfString(sDoubleKeys, key))
        {
            returnVal = NumericType.DOUBLE;
        }
        else
        {
            // Keys in none of the lists get DEFAULT, which convertToNumberTypeIfRequired treats as
            // a double.
            returnVal = NumericType.DEFAULT;
        }

        return returnVal;
    }// end-method: getNumericType()

    /**
     * Restores the previous values of the given settings in the preference file. Keys without a
     * previous value are removed from the preference file.
     *
     * @param affectedSettings	keys of the settings that may have changed. May be null or empty.
     */
    public void restorePreviousSettings(ArrayList<String> affectedSettings)
    {
        // A null list counts as empty, and nothing is opened or changed.
        int numKeys = affectedSettings == null ? 0 : affectedSettings.size();

        if (numKeys != 0)
        {
            CLogger.debugTagged(TAG, "restorePreviousSettings -- These settings _may_ have changed; keys: "+affectedSettings);

            SharedPrefsWrapper mPrefs = getSharedPrefs();
            if (mPrefs == null) { CLogger.log(TAG, Log.ERROR, "restorePreviousSettings -- " + "failed to get shared prefs. EXITING!"); return; }

            Map<String, ?> preferencesMap = mPrefs.getAll();

            JSONObject declaredObject = new JSONObject();

            for (int i = 0; i < numKeys; i++)
            {
                String key = affectedSettings.get(i);
                // Only keys present in the file are restored. A missing key is logged and skipped.
                boolean hasKey = preferencesMap.containsKey(key);

                if (hasKey)
                {
                    try
                    {
                        // Previous values come from the base store, which putPreviousSetting fills
                        // with decoded values.
                        boolean hasPrevious = hasPreviousSetting(key);

                        if (hasPrevious)
                        {
                            Object previousSettingsObj = getPreviousSetting(key);
                            // A previous value of null removes the key from the file, because
                            // updateGUIPrefFromSettingChange treats null as removal.
                            updateGUIPrefFromSettingChange(key, previousSettingsObj);
                            // JSONObject.put throws JSONException for non-finite doubles. The file
                            // has already been updated above, so only the entry in declaredObject
                            // is lost.
                            declaredObject.put(key, previousSettingsObj);
                        }
                        else
                        {
                            CLogger.warn(TAG, "restorePreviousSettings -- A previous value doesn't exist, so removing 'pref' with key: " + key);
                            removeGUIPrefFromSettingsFile( key );
                        }
                    }
                    catch (JSONException e)
                    {
                        // The failure is logged at debug level and the loop goes on with the next
                        // key.
                        CLogger.debugWithThrowable(TAG, "restorePreviousSettings -- Problem restoring previous value for this key: " + key, e);
                    } // end-catch
                }// end-if
                else
                {
                    CLogger.log(TAG, Log.WARN, "restorePreviousSettings -- Failed to find GUI prefs key: " + key + " <<< Acceptable for one-shots");
                }// end-else
            } // end-for
        } // end-if
    }// end-method: restorePreviousSettings

}// end-class: SettingsPrefsBase.java
