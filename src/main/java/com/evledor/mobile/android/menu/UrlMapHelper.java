package com.evledor.mobile.android.menu;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UrlMapHelper -- static utilities for url map manipulation.
 *
 */
public abstract class UrlMapHelper
{
	/**
	 * Tag used only by testMapEntries, so the map test output can be filtered apart from normal
	 * logging.
	 */
	private static final      String  TAG            = "UrlMapHlpr";
	private static final      String  MAP_TEST       = "MAP-TEST";     // logging tag for the map entry tests

	public             static final  String SWELL    = "Swell";
	public             static final  String WAVE     = "Wave";

	/**
	 * Timestamp of the cached map as read through DataManager. Zero means no timestamp is known,
	 * so the next getUrlMappings call decides from the stored value alone.
	 */
	private static long           urlMappingsTimestamp = 0;            // initialised/reset to zero in getUrlMappings()
	private static JSONObject     urlMappings = null;                  // ditto
	private static boolean        mapTestScheduled = false;

	/**
	 * returns a JSONObject with a simplified set of url mappings.
	 * Strips out the {##X.X.X} templates from each mapping value, and replaces them with an empty String
	 * Returns an empty object if the source map can't be obtained
	 * @return JSONObject
	 */
	public static JSONObject getSimpleMappings()
	{
		// retrieve full/actual map object
		JSONObject rawMaps = getUrlMappings();
		// Never null: callers get an empty object, not null, when the map can't be read.
		JSONObject result  = new JSONObject();

		if (null != rawMaps)
		{
			// A failure partway through leaves the entries already copied in result and drops the
			// rest.
			try
			{
				JSONArray nameArray = rawMaps.names();
				int numMaps         = (null == nameArray ? 0 : nameArray.length());

				// walk each named mapping in the JSONObject
				for (int i = 0; i < numMaps; i++)
				{
					String mapName = nameArray.optString(i);

					if (!TextUtils.isEmpty(mapName))
					{
						String mapValue      = rawMaps.getString(mapName);
						boolean hasTemplates = (!TextUtils.isEmpty(mapValue) ? mapValue.contains("{") : false);

						// process names that have a non-null value
						if (!TextUtils.isEmpty(mapValue))
						{
							if (hasTemplates == true)
							{
								// ------------------------
								// strip out the templates:  {##1.2.3_whatever}
								// ------------------------
								while (hasTemplates)
								{
									// Each pass removes the first {...} pair with its content,
									// e.g. "/Home/{##1.2.3_x}/Page" becomes "/Home//Page". An
									// unmatched or out-of-order brace makes substring throw, and
									// the outer catch then ends the whole walk.
									int openStartBrace = mapValue.indexOf("{");
									int closeEndBrace  = mapValue.indexOf("}");

									// TODO: throw if the braces are screwed up (openStartBrace >= closeEndBrace)
									mapValue     = mapValue.substring(0, openStartBrace) + mapValue.substring(closeEndBrace + 1);
									hasTemplates = (mapValue.indexOf("{") > -1 ? true : false);
								}
							}

							// Entries with empty values never reach the result.
							result.put(mapName, mapValue);
						}
					}
				}
			}
			catch (Exception exerc)
			{
				CLogger.logWithPriority(TAG, Log.ERROR, "UrlMapHelper.getSimpleMappings -- problem: ", exerc);
			}
		}

		return result;
	}


	/**
	 * returns the cached url mappings, refetching them when the stored timestamp changed
	 * @return JSONObject, or null if the mappings can't be obtained
	 */
	private static JSONObject getUrlMappings()
	{
		try
		{
			JSONObject tsJSON  = DataManager.getTimestampAsJSON("PageUrlMappings");
			// A timestamp object counts only when it holds exactly one entry. Otherwise it reads
			// as 0, which forces a refetch.
			long dbTimestamp   = (tsJSON != null && 1 == tsJSON.length() ? tsJSON.optLong("PageUrlMappings", 0) : 0);
			// Refetch when no timestamp is stored or nothing is cached yet. A stored 0 therefore
			// rereads the map on every call.
			boolean doGetMappings = ((0 == dbTimestamp) || (null == urlMappings));

			if (0 != urlMappingsTimestamp)
			{
				// Compared only once a cached timestamp exists. Any difference, older or newer,
				// reloads the map.
				if (urlMappingsTimestamp != dbTimestamp)
				{
					doGetMappings = true; // map was modified; force a new fetch
				}
			}

			if (doGetMappings)
			{
				String mapsStr = DataManager.getDataString("PageUrlMappings");

				if (null == mapsStr)
				{
					urlMappingsTimestamp = 0;
					urlMappings          = null;
					return null;
				}
				else
				{
					// A malformed string throws here, and the catch below clears both cached
					// fields and returns null.
					urlMappings = new JSONObject(mapsStr);
				}

				//--------------------------------------------------
				// refetch the ts in case it was modified since the
				// data was cached (edge condition)
				//--------------------------------------------------
				JSONObject  tsJSON2  = DataManager.getTimestampAsJSON("PageUrlMappings");
				// If this second read isn't a single entry, the previous cached timestamp is kept.
				if (tsJSON2 != null && (1 == tsJSON2.length()))
				{
					urlMappingsTimestamp = tsJSON2.optLong("PageUrlMappings", 0);
				}
			}

			if (doGetMappings)
			{
				CLogger.debugTagged(TAG, "getUrlMappings -- fetched mappings; mappingsTimestamp=" + dbTimestamp + " ; mUrlMappingsTimeStamp=" + urlMappingsTimestamp + " ; mUrlMappings=" + urlMappings.toString());
			}
		}
		catch (Exception exerc)
		{
			CLogger.logWithPriority(TAG, Log.ERROR, "getUrlMappings -- problem constructing json object", exerc);
			urlMappingsTimestamp = 0;
			urlMappings          = null; // reset;
			return null;
		}
		return urlMappings;
	}


	/**
	 * return whether url mappings exist and have length > 0
	 * @return boolean
	 */
	public static boolean hasUrlMappings()
	{
		// Reads only the cached field and never fetches. It is false until getUrlMappings has
		// succeeded, and again after a failed fetch resets the cache.
		return ((null != urlMappings && (urlMappings.length() > 0)) ? true : false);
	}


	/**
	 * Return the pageName associated with the url provided. Pass relaxed mode false if expecting a relative URL;
	 * in that case a trailing '/' is added before searching.
	 * performs relaxed mapping for Swell if Wave passed in
	 * @param url
	 * @param relaxed
	 * @return the pageName, or null if none matches
	 */
	public static String pageNameFromUrl(String url, boolean relaxed)
	{
		if (!TextUtils.isEmpty(url))
		{
			// Templates are already stripped, so the values searched below are bare paths.
			JSONObject mappings = getSimpleMappings();

			if (null == mappings)
			{
				CLogger.log(TAG, Log.ERROR, "pageNameFromUrl -- Failed to retrieve url mapping. Returning null!");
				return null;
			}

			if (relaxed && WAVE.equals(url))
			{
				url = SWELL;
			}

			// the url may already be a page name...
			if (!TextUtils.isEmpty(mappings.optString(url)))
			{
				return url;
			}

			// ...or a page name without its 'Map' suffix
			String mapName = url + "Map";
			if (!TextUtils.isEmpty(mappings.optString(mapName)))
			{
				return mapName;
			}

			// force the leading '/'
			String urlToSearch = url;
			if (!urlToSearch.startsWith("/"))
			{
				urlToSearch = "/" + urlToSearch;
			}

			// if not relaxed, fit the map pattern  ...  /Home/
			if ((!urlToSearch.endsWith("/")) && !relaxed)
			{
				urlToSearch = urlToSearch + "/";
			}

			// walk the entries and find the pageName (key) whose url (val) contains the url provided
			JSONArray pageNames = mappings.names();

			int    numMaps       = (null == pageNames ? 0 : pageNames.length());

			// The first matching entry in names() order wins.
			for (int i = 0; i < numMaps; i++)
			{
				String mapEntryName = pageNames.optString(i, null);
				if (!TextUtils.isEmpty(mapEntryName))
				{
					String mapEntry = mappings.optString(mapEntryName);
					if (!TextUtils.isEmpty(mapEntry) && mapEntry.contains(urlToSearch))
					{
						return mapEntryName;
					}
				}
			}
		} // returning null for empty or null input

		return null;
	}





	/**
	 * On basis of pageName and Map (JSONObject) replace device/user specific
	 * template values with their actual values from the settings.
	 * @param   pageName
	 * @return  String  -- a URL path
	 */
	public static String remapUrl(String pageName)
	{
		JSONObject mappings;
		String     newUrl      = null;
		String     origUrl     = null;

		String[]   splitUrl    = null;
		String[]   splitString = null;

		// Raw mappings with templates intact, unlike the stripped copy used by pageNameFromUrl.
		mappings = getUrlMappings();

		if (null == mappings)
		{
			CLogger.log(TAG, Log.ERROR, "remapUrl -- Failed to retrieve url mapping. Returning null!");
			return null;
		}

		// The test itself calls remapUrl for every entry. testMapEntries clears the flag first, so
		// this does not recurse.
		if (mapTestScheduled)
		{
			testMapEntries();
		}

		// retrieve url from map JSONObject based on pageName passed
		try
		{
			CLogger.debugTagged(TAG, "remapUrl -- searching for pageName: " + pageName);
			// A missing pageName leaves origUrl null, and the method then returns null.
			origUrl = mappings.getString(pageName);
			CLogger.debugTagged(TAG, "remapUrl -- Matching Template: >" + origUrl + "<");
		}
		catch (JSONException exerc)
		{
			// log the miss but don't bother with a stack trace
			CLogger.log(TAG, Log.ERROR, "remapUrl -- WARNING: No mapping exists for pageName: '" + pageName + "'");
		}

		// substitute user and feature settings into url
		StringBuilder sb = new StringBuilder(100); // should be more than large enough
		if (origUrl != null)
		{
			// E.g. "/a/{x}/b" splits on '}' into "/a/{x" and "/b". Each piece keeps its text
			// before '{' and replaces the name after it with that setting's value. A url without
			// '}' yields a single piece equal to itself and is returned unchanged.
			splitUrl = origUrl.split("[}]");
			if ((splitUrl.length <= 1) && origUrl.equals(splitUrl[0]))
			{
				CLogger.debugTagged(TAG, "remapUrl -- No substitution required for: " + origUrl);
				return origUrl;
			}

			CLogger.debugTagged(TAG, "remapUrl -- substitution is required...");

			for (String split : splitUrl)
			{
				splitString = split.split("[{]");

				// append left portion of the string, from before any '{'
				sb.append(splitString[0]);

				// append the setting value for the template name on the right side
				if (splitString.length > 1)
				{
					try
					{
						String substitution = SettingsManager.getSettingAsStringWithConversion(splitString[1]);
						if (null == substitution || (0 == substitution.length()))
						{
							// A missing or empty setting becomes the literal text "null" so the
							// path keeps that segment.
							substitution = new String("null");
						}
						sb.append(substitution);
					}
					catch (Exception exerc)
					{
						// A failed lookup drops only that value; the rest of the url is still
						// built.
						CLogger.logWithPriority(TAG, Log.ERROR, "remapUrl -- problem substituting variables", exerc);
					}
				}
			}

			newUrl = (sb != null ? sb.toString() : origUrl);
			CLogger.debugTagged(TAG, "remapUrl -- Replacement: >" + newUrl + "<");
		}
		return newUrl;
	} // --- end remapUrl(String pageName)


	/**
	 * causes the map contents to be validated on the next call to remapUrl(),
	 * in that caller's thread.
	 */
	public static void scheduleMapTests()
	{
		mapTestScheduled = true;
	}


	/**
	 * developer/internal util - used to catch regressions on url mappings
	 */
	private static void testMapEntries()
	{
		// Cleared before the loop, because each remapUrl call below checks this flag.
		mapTestScheduled = false;

		int mapEntries = (null != urlMappings ? urlMappings.length() : 0);

		if (0 == mapEntries)
		{
			CLogger.error(MAP_TEST, "testMapEntries -- map was null, or had not entries. Exiting...");
			return;
		}

		int    mapEntryCount = 0;

		try
		{
			CLogger.debugTagged(MAP_TEST, "testMapEntries -- testing all map entries ... ");

			Iterator<?> iterator = urlMappings.keys();
			while (iterator.hasNext())
			{
				String pageName = (String) iterator.next();
				Object pageMapValue = urlMappings.get(pageName);

				// Only string values are counted. Any other value makes mapEntryCount differ from
				// mapEntries and triggers the count-mismatch error below.
				if ((null != pageMapValue) && pageMapValue instanceof String)
				{
					// try to match the entry
					mapEntryCount++;
					String mapped = remapUrl(pageName);
					int mappedLength = (null != mapped ? mapped.length() : 0);

					if (0 == mappedLength)
					{
						// mapping failure
						CLogger.error(MAP_TEST, "testMapEntries -- failed to map this pageName (got null): " + pageName + " *****   MAPPING FAILURE   *****");
					}
				}
			}

			CLogger.debugTagged(MAP_TEST, "testMapEntries -- testing all map entries ... DONE");
		}
		catch (Exception exerc)
		{
			CLogger.errorWithThrowable(MAP_TEST, "problem in testMapEntries", exerc);
		}

		if (mapEntryCount != mapEntries)
		{
			CLogger.error(MAP_TEST, "testMapEntries -- failed to process all map entries! (count mismatch) *****   MAPPING FAILURE   *****");
		}
	}
}
