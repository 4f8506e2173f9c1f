package com.evledor.mobile.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.util.StreamType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constants and helper functionality for working with strings.
 */
public abstract class StringUtils {
			
	/**
	 * Character pool for randomAlphanumeric: 36 symbols, digits and uppercase letters only, so
	 * results never contain lowercase.
	 */
	static final String ALPHANUMERIC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	private static final String DEFAULT = "ISO-8859-1";
	private static final String UTF8 = "UTF-8";
	
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** 
	 * Null-safe string comparator; null sorts before any non-null string.
	 */
	public static final Comparator NULL_SAFE_STRING_COMPARATOR = new Comparator() {
		
        // Objects.equals covers the both-null case first, so the later branches see at most one
        // null: a null s1 sorts first and a null s2 sorts last.
        public int compareNullSafe(String s1, String s2) {
            if (Objects.equals(s1, s2)) {
                return EQUAL;
            } else if (s1 == null) {
                return  BEFORE;
            } else if (s2 == null) {
                return AFTER;
            } else {
                // compareTo can return any magnitude, not just BEFORE or AFTER, so callers must
                // test only the sign.
                return s1.compareTo(s2);
            }
        }

		@Override
		public int compare(Object o1, Object o2) {
			// Any element that is not a String throws ClassCastException here.
			return compareNullSafe((String)o1,(String)o2);
		}
    };
	
	public static final int BEFORE = -1;
	public static final int AFTER = 1;
	public static final int EQUAL = 0;
	
	private static final String TAG = "StringUtils";
	private static final String NBSP = "\u00A0";
	
	private static final int NOT_FOUND_INDEX = -1;
	public static final int INVALID = -100;
	
	private static final Random RANDOM = new Random();
	
	/**
	* Determines if a string is contained in the given array (of strings).
	* The comparison is case-sensitive.
	*
	* @param  array      the array (String[]) to search
	* @param  searchKey  the string to find
	* @return boolean  -- true,  if found; otherwise, false.
	*/
	public static boolean containsString (String[] array, String searchKey) {
		
	  // A null array or a null key gives false instead of throwing.
	  if  ( array == null )     {   return false;  }
	  if  ( searchKey == null )  {   return false;  }
	  
	  return Arrays.asList(array).contains(searchKey);
	   
	}// containsString
	

	/**
	 * Finds the index of a string in the given array (of strings).
	 * The comparison is case-sensitive.
	 *
	 * @param  stringArray the array (String[]) to search
	 * @param  searchKey   the string to find
	 * @return int  -- index of the stringKey in the stringArray; otherwise -1
	 */
	public static int indexOfString(String[] stringArray, String searchKey) {
		int numOfStrings = 0;
		int index = NOT_FOUND_INDEX;

		// A null key returns -1 without scanning, and a null array counts as empty.
		if (searchKey != null) {
			numOfStrings = (stringArray == null) ? 0 : stringArray.length;

			for (int i = 0; i < numOfStrings; i++) {
				String str = stringArray[i];
				// Elements must be non-null, because equals is called on each element in turn
				// until a match is found.
				if (str.equals(searchKey)) {
					index = i;
					break;
				}
			}
		}

		return index;

	}// indexOfString

	
	/**
	 * Parse a list written as "[a, b, c]".
	 *
	 * @param input the input
	 * @return the array list; empty if the input isn't a bracketed list
	 */
	public static ArrayList parseList(String input) {
		 // Null input counts as length 0 and falls through to the empty list.
		 int len = (input == null) ? 0 : input.length();
		 ArrayList out = new ArrayList();
		 
		 // The length must exceed 2, so "[]" gives an empty list; "[a]" gives ["a"].
		 if ((2 < len) && (input.startsWith("[")) && (input.endsWith("]"))) {
			 String inner = input.substring(1,input.length()-1);
			 // The split consumes a comma plus at most one space: "[a, b,c]" gives [a, b, c], but
			 // "a,  b" keeps " b". Trailing empty items are dropped by split. The result is
			 // wrapped in a new ArrayList so it can grow, unlike the fixed-size Arrays.asList
			 // view.
			 return new ArrayList(Arrays.asList(inner.split(",[ ]?")));
		 } else {
			 // ok to return an empty list...
		 }
		 
		 return out;
	}// parseList
	
	
	/**
	 * Parses the boolean string; "true" (ignoring case) gives true, anything else,
	 * including null, gives false.
	 *
	 * @param boolStr the bool str
	 * @return the boolean
	 */
	public static boolean parseBoolean(String boolStr) {
		boolean outResult = false;
				
		if (boolStr != null) {
			outResult = "true".equalsIgnoreCase(boolStr);
		}
		
		return outResult;
		
	}// parseBoolean
	

	/**
	 * Bundle to string.
	 *
	 * @param bundle the Bundle
	 * @return the string
	 */
	public static String bundleToString(Bundle bundle) {
		StringBuilder sb = new StringBuilder(200);
		String propVal = "";
		String lineSep = System.lineSeparator();

		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();

			sb.append("bundleToString -- "); sb.append("Dumping started ---");sb.append(lineSep);
			while (it.hasNext()) {
			    String key = it.next();
			    sb.append("["); sb.append(key); sb.append("=");
			    
			    Object objVal = bundle.get(key);
			    // Null values print as "-null-", so one line reads like "[key=-null- {type:
			    // -null-}]".
			    propVal = (objVal == null) ? "-null-" : objVal.toString();
			    
			    sb.append(propVal);sb.append(describeType(objVal)); sb.append("]");sb.append(lineSep);
			}
			sb.append("bundleToString -- "); sb.append("Dumping ended ---");sb.append(lineSep);
		}
		else {
			sb.append("bundleToString -- ");sb.append("bundle: -null-");sb.append(lineSep); 
		}
		
		return sb.toString();
	
	}// bundleToString
	
	
	/**
	 * Concat arrays.
	 *
	 * @param arrays the arrays
	 * @return the string []
	 */
	public static String[] concatArrays(String[]... arrays) {
        // Determine the length of the result array
        int totalLength = 0;
        // Null arrays are skipped in both passes so the length count and the copy agree. Null
        // elements inside an array are copied as they are. With no arguments the result is an
        // empty array.
        for (String[] array : arrays) {
        	if  ( array != null )  {
        		totalLength += array.length;
        	}
        }

        String[] result = new String[totalLength];

        // copy the arrays into the result array
        int offset = 0;
        for (String[] array : arrays) {
        	if  ( array != null ) {
	            for (String element : array) {
	                result[offset] = element;
	                offset++;
	            }
        	}
        }

        return result;
	}// concatArrays
	

	/**
	 * Removes all dots AFTER 1st one.
	 * e.g. "aaa.bbb.ccc.ddd" becomes "aaa.bbbcccddd".
	 *
	 * @param input the input String
	 * @return the string
	 */
	public static String removeDotsAfterFirst(String input) {
				
		// Input must be non-null. With no dot, the input is returned unchanged.
		int idx = input.indexOf(".");
		
		if  ( idx > -1 ) {
			// The first dot stays in str1; only dots in str2 are removed.
			int after = idx + 1;
			String str1 = input.substring(0, after);
			String str2 = input.substring(after);
			
			// replaceAll takes a regex, so the dot must be escaped or every character would match.
			str2 = str2.replaceAll("\\.", "");
			input = String.format("%s%s", str1, str2);
		}
		
		return input;
		
	}// removeDotsAfterFirst

	
	/**
	 * Re-decodes the string's UTF-8 bytes as ISO-8859-1.
	 *
	 * @param input the input
	 * @return the string; null if the input was null or conversion failed
	 */
	public static String convertToUTF8(String input) {
		String outStr = null;
	
		if  ( input == null ) {
			CLogger.error(TAG, "convertToUTF8 -- Bad Arg; input string was null!");
		}
		else {
			try {
				// Each UTF-8 byte becomes one ISO-8859-1 character, so ASCII is unchanged and
				// non-ASCII grows: "é" encodes as C3 A9 and comes back as "Ã©".
				outStr = new String(input.getBytes(Charsets.UTF_8), Charsets.ISO_8859_1);
			}
			catch (Exception e) {
				CLogger.warnWithThrowable(TAG, "convertToUTF8 -- problem converting string",e);
				outStr = null;
			}
		}

		return outStr;
		
	}// convertToUTF8
		
	
	/**
	 * if we have something like 1.2.3.4.5.6, then make 1.23456.
	 *
	 * @param input the input
	 * @return the string
	 */
	public static String flattenDomainLabels(String input) {
		String outStr = input;
		
		if (outStr != null) {
			// split drops trailing empty parts, so "1.2." yields ["1","2"] and is returned
			// unchanged.
			String[] parts = outStr.split("\\."); // "\\." means "the character ."
			int len = parts.length;
			
			// With one dot or none the input is returned as is. "1.2.3" becomes "1.23", and ".1.2"
			// becomes ".12".
			if (len > 2) {
			    StringBuilder multiPartBuilder = new StringBuilder(parts[0] + ".");
			    
			    for (int i = 1; i < len; i++) { multiPartBuilder.append(parts[i]); }
			    outStr = multiPartBuilder.toString();
			}
		}
		
		return outStr;
		
	}// flattenDomainLabels
	
	
	/**
	* Extract the host (without any port) from the url.
	*
	* @param url the url string
	* @param includeOffset true to keep everything preceding the host (e.g. the scheme) in the result.
	* @return the host as a string. returns "" if url is null.
	*/
	public static String extractHost(String url, boolean includeOffset) {
		String host = "";

		if (url != null) {
			int startIdx = url.indexOf("://");
			int len = url.length();
			int tailIdx = len;
			
			if (startIdx < 0) {
				startIdx = 0; // just continue, even if can't find schema sep
			}
			else {
				startIdx += 3;
			}
			tailIdx = url.indexOf('/', startIdx); // start searching after the ://
			if (tailIdx < 0) {
				tailIdx = len; // just continue, we can still likely parse the host out
			}
			
			// With includeOffset, the substring starts at 0. The port search then starts at
			// startIdx - offset, so the scheme's own colon is not mistaken for a port separator.
			int offset = (includeOffset ? 0 : startIdx);
			host = url.substring(offset, tailIdx);
			
			// possible port number follows; so remove it...
			tailIdx = host.indexOf(":", startIdx - offset);
			if (tailIdx >= 0) {
				host = host.substring(0, tailIdx);
			}
		}

		return host;
		
	}// extractHost
	
	
	/**
	 * get the stack trace for a exception as a String.
	 *
	 * @param th the Throwable
	 * @return the stack trace string
	 */
	public static String getStackTraceString(Throwable th) {
		String stackStr = "-stack-trace-";
		
		try {
		    StringWriter sw = new StringWriter();
			// A null Throwable throws here and is caught, so the placeholder "-stack-trace-" is
			// returned.
			th.printStackTrace(new PrintWriter(sw));
			stackStr = sw.toString();
		} 
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.WARN, "problem in getStackTrace: ", e);
		}

		return stackStr;
		
	}// getStackTraceString

	
	/**
	 * Gets the string resource id by name.
	 *
	 * @param name the name of the resource, usually the "key"
	 * @param context the context; if null, 0 is returned
	 * @return the string res id by name
	 */
	private  static int getStringResourceId(String name, Context context) {
		int resId = 0;
		
		if (context == null) {
			return resId;
		}
		
		try {
			String pkgName = context.getPackageName();
			Objects.requireNonNull(pkgName, "packageName was null");  // verify there was a context...
			
			Resources res = context.getResources();
			Objects.requireNonNull(res, "res was null");  //  verify there was a context...
			
			// getIdentifier returns 0 when no such string exists, and 0 is this method's not-found
			// value.
			resId = res.getIdentifier(name, "string", pkgName);
		}
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "getStringResIdByName -- problem finding 'string'", e);
			resId = 0;
		}

		return resId;

	}// getStringResIdByName
	
	
	/**
	 * Gets the string resource (xml defined) by matching its name.
	 * 
	 * @param name the name of the resource, usually the "key"
	 * @param context the context; if null, null is returned
	 * @return the string resource by name
	 */			
	public static String getStringResource(String name, Context context) {
		String resValue = null;
		
		try {
			
			if (context == null) {
				CLogger.log(TAG, Log.ERROR, "getStringResourceByName -- context is null; returning null");
				return resValue;
			}
			
			String pkgName = context.getPackageName();
			Objects.requireNonNull(pkgName, "packageName was null");  // verify there was a context...
						
			Resources res = context.getResources();
			Objects.requireNonNull(res, "res was null");   //  verify there was a context...

			
			// Any exception on this path, including a missing package or missing resources, yields
			// null rather than throwing.
			int resId = getStringResourceId(name, context);		
			if (resId != 0) {
				resValue = res.getString(resId);
			}
			else {
				CLogger.log(TAG, Log.ERROR, "didn't find a 'string' for name: " + name);
			}
		}
		catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "getStringResourceByName -- problem translating", e);
			resValue = null;
		}

		return resValue;

	}// getStringResourceByName
	
	
	/**
	 * check whether the start of the content looks like HTML.
	 *
	 * @param input the input string
	 * @return the StreamType enum
	 */
	public static StreamType detectStreamType(String input) {
		StreamType strType = StreamType.INVALID;
		
		if (input != null) {
			
			strType = StreamType.OTHER; // no type matchings found yet...
			// The match is case-sensitive and allows no leading whitespace, so "<HTML>" or "
			// <html" gives OTHER. Null input gives INVALID.
			boolean matchDocType = input.startsWith("<!DOCTYPE html>");
			if (	input.startsWith("<html") 
				||  matchDocType
				) {
				strType = StreamType.HTML;
			}
		}
				
		return strType;
		
	}// detectStreamType
	
		
	/**
	 * Returns the given string with a NBSP appended if it does not already end with a NBSP.
	 *
	 * @param str the str
	 * @return the string
	 */
	public static String appendNbsp(String str) {
		// Null or empty input gives a lone NBSP.
		String out = NBSP;
		
		if (str != null && !str.isEmpty()) {
			int len = str.length();
			String lastChar = Character.toString(str.charAt(len -1));
			
		    // Only the last character is checked, so repeated calls add at most one NBSP.
		    if (!lastChar.equals(NBSP)) {
		        StringBuilder sb = new StringBuilder(len + 1);
		        sb.append(str);
		        sb.append(NBSP);
		        
		        out = sb.subSequence(0, sb.length()).toString();
		    }
		    else {
		        out = str;
		    }
		}
		
		return out;
		
	}// appendNbsp
	
	
	/**
	 * Random alphanumeric sequence, specific length...
	 *
	 * @param len the len
	 * @return the string
	 */
	public static String randomAlphanumeric(int len) {
		// len 0 gives "" and a negative len throws. java.util.Random is predictable and not fit
		// for secrets.
		StringBuilder sb = new StringBuilder(len);
		int range = ALPHANUMERIC_CHARS.length();

		for (int i = 0; i < len; ++i) {
		    sb.append(ALPHANUMERIC_CHARS.charAt(RANDOM.nextInt(range)));
		}
		
		return sb.toString();
		
	}// randomAlphanumeric


	public abstract static class Charsets {
		public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
		public static final Charset UTF_8 = StandardCharsets.UTF_8;
		public static final Charset US_ASCII = StandardCharsets.US_ASCII;
	}// Charsets
	
	
	/**
	 * Read a stream as a string.
	 *
	 * @param stream the InputStream to read from
	 * @return the string read, completely, from the stream
	 * @throws IOException if reading the stream fails
	 */
	public static String readStreamAsString(InputStream stream) throws IOException {
        int size = 4096;
        char[] buffer = new char[size];
        StringBuilder out = new StringBuilder();
        int toRead = 0;
        // Always decoded as UTF-8. The reader is not closed, so closing the stream stays with the
        // caller.
        Reader in = new InputStreamReader(stream, UTF8);
        
        do {
            // read returns -1 at end of stream. A 0 result keeps the loop going.
            toRead = in.read(buffer, 0, size);
            if   ( toRead > 0 ) {  out.append(buffer, 0, toRead); }         
        }
        while ( toRead >= 0 ); // -1 means EOS; note '0' means nothing to read!!
        
        return out.toString();
        
	}// readStreamAsString
	

	/**
	 * Simplest number representation of the input string.
	 * 
	 * Extra decimal points are removed first; a whole value is returned without
	 * its decimal part, anything else as the double value.
	 *
	 * @param inputStr the input string or null
	 * @return the string with a simple number. null returned if inputstring was NaN
	 */
	public static String simplifyNumber(String inputStr) {
		String outStr = null;
		
		// Extra dots are flattened first so that "1.2.3" is tested as "1.23" and passes isNumeric.
		inputStr = StringUtils.flattenDomainLabels(inputStr);	// so if multiple decimal pts, they're converted...
		if (StringUtils.isNumeric(inputStr)) {
			try {
				double origValue = Double.parseDouble(inputStr);
				Double dblVal = Double.valueOf(inputStr);
				
				long l = dblVal.longValue();
				// Whole values drop the fraction: "3.0" gives "3" and "1.5e2" gives "150". "2.50"
				// gives "2.5". For "1e30", longValue clamps to Long.MAX_VALUE, so the check fails
				// and "1.0E30" is returned.
				if (l == origValue) {
					outStr = String.valueOf(l);
				}
				else {
					outStr = String.valueOf(origValue); // preserve decimal part...
				}
			}
			catch (Exception e) {
				CLogger.logWithPriority(TAG, Log.ERROR, "problem in simplestNumberString: ", e);
			}
		}
		else {
			outStr = null;
		}
		return outStr;
		
	}// simplestNumberString
	
	
	/**
	 * Join strings.
	 *
	 * @param strs the strings
	 * @param separator the separator
	 * @return the string
	 */
	public static String joinStrings(String[] strs, String separator) {
		StringBuilder sb = new StringBuilder();
		// strs must be non-null. Null elements and a null separator are appended as the text
		// "null".
		int len = strs.length;

		for (int i = 0; i < len; i++) {
	        if (i > 0) {
	            sb.append(separator);
	        }
	        sb.append(strs[i]);
		}
		
		return sb.toString();
		
	}// joinStrings
	

	/**
	 * Join strings range.
	 *
	 * @param strs the strs
	 * @param separator the separator
	 * @param startIdx the start idx; -1 means the first element
	 * @param endIdx the end idx; -1 means the last element
	 * @return the string
	 */
	public static String joinRange(String[] strs, String separator, int startIdx, int endIdx) {
		String out = null;
	
		if (strs != null) {
			StringBuilder sb = new StringBuilder();
			int len = strs.length;
			
			// Examples for {a,b,c} with "-": (-1,-1) gives "a-b-c", (1,-1) gives "b-c", (2,2)
			// gives "c", and (2,1) gives null. An empty array with (-1,-1) becomes (0,-1) and
			// returns null.
			if (-1 == startIdx) {
				startIdx = 0;
			}
			if (-1 == endIdx) {
				endIdx = len -1;
			}
	
			if (startIdx < endIdx) {
				// Only upper bounds are checked here. A negative index other than -1 throws inside
				// the loop and is caught, so it also gives null.
				if (startIdx >= len) {
					return null; // invalid
				}
				else if (endIdx >= len) {
					return null; // is invalid
				}
				
				for (int i = startIdx; i <= endIdx; i++) {
					try {
						String s = strs[i];
						
				        if (i > startIdx) {
				            sb.append(separator);
				        }
				        sb.append(s);
					}
					catch (Exception e) {
						CLogger.logWithPriority(TAG, Log.WARN, "problem in strJoin(4 args)", e);
						return null;
					}
				}
			}
			else {
				try {
					if (startIdx == endIdx) {
						sb.append(strs[startIdx]);
					}
					else {
						CLogger.log(TAG, Log.ERROR, "problem in strJoin(4 args) -- startIndex > endIndex");
						return null;
					}
				}
				catch (Exception e) {
					CLogger.logWithPriority(TAG, Log.WARN, "problem in strJoin(4 args)", e);
					return null;
				}
			}

			out = sb.toString();
		}
		
		return out;
		
	}// joinRange
	
	
	/**
	 * is boolean string.
	 *
	 * @param input the input
	 * @return true, if successful
	 */
	public static boolean isBooleanString(String input) {
		boolean isBoolStr = false;

		// Case-insensitive. A null input gives false because equalsIgnoreCase is called on the
		// literal.
		if (  ("true".equalsIgnoreCase(input)) 
			|| ("false".equalsIgnoreCase(input))
			) {
			isBoolStr = true;
		}
		
		return isBoolStr;
		
	}// isBooleanString
	
	
	/**
	 * NB: using a regex to match numeric values.
	 * All exponent forms are supported: 1.1e10, 1.1e-10
	 * 
	 * @param inputStr the string value to 'test'
	 * @return boolean.. true if looks like a number, false if doesn't
	 */
	public static boolean isNumeric(String inputStr) {
		boolean isNumber = false;
		
		if (inputStr == null) {
			return isNumber;
		}
		// The whole string must match. At least one digit must follow any dot, so ".5" passes but
		// "5." fails. Whitespace, "NaN" and "Infinity" are rejected.
		Pattern pat = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?"); // exponent supported
		Matcher matchObj = pat.matcher(inputStr);
		if (matchObj.matches()) {
			isNumber = true;
		}

		return isNumber;
		
	}// isNumeric
	
	
	/**
	 * Capitalizes the first character within string. 
	 * Note that it also replaces underscores with spaces.
	 * e.g. "site_changes" becomes "Site changes"
	 * @param ptext Text to be modified
	 * @return Capitalized text
	 */
	public static String capitalizeFirst(String ptext) {
		
		if (TextUtils.isEmpty(ptext))
			return "";
		
		String text = ptext.replace("_", " ");
		
		// The rest is lowercased with Locale.US so the result does not depend on the device
		// locale: "SITE_CHANGES" gives "Site changes".
		return Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase(Locale.US);
		
	}// capitalizeFirst
	
	
	private static String describeType(Object obj) {
		String str = " {type: -null-}";
		
		if (obj != null) {
			Class<?> cls = obj.getClass();
			str = " {type: " + cls.getSimpleName() + "}";
		}
		
		return str;
		
	}// describeType
	
}// StringUtils
