/*
 * Turns a list of boat polar records, each with an id and a label, into one JSON object that holds
 * two parallel arrays, one of ids and one of labels. loadPolarArray reads a JSON array string
 * stored under PREDEFINED_KEY through DataManager. It falls back to the built-in FIXED_POLARS list
 * when the stored value is empty or does not parse. makeEntriesAndLabels calls loadPolarArray at
 * the start of every call, then walks the shared static polarArray, so each result reflects the
 * stored data at that moment.
 */
package com.evledor.mobile.android.pref.mgr;

import android.text.TextUtils;

import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class that wraps the Boat Polar JSON
 * Structure [{"id":"AC72","label":"AC72"},...]
 *
 */
public class BoatPolars 
{	

	private static final String TAG = "BoatPolarJSON";
	
	// Singleton
	private static final BoatPolars instance = new BoatPolars();
	/**
	 * Holds the most recently parsed list; it is overwritten on every loadPolarArray call rather
	 * than cached between calls.
	 */
	private static JSONArray polarArray = null;
	
	// Keys of the entries/labels JSONObject
	
    public static final String ENTRIES = "entries";
    /**
     * Keys of the object returned by makeEntriesAndLabels; the two arrays are filled in the same
     * order, so index i under ENTRIES pairs with index i under LABELS.
     */
    public static final String LABELS = "labels";
    
    /**
     * Data key whose stored string, when non-empty and valid JSON, is used instead of the built-in
     * list.
     */
    public static final String PREDEFINED_KEY = "PredefinedBoatPolars";  

	/**
	 * Built-in fallback in the same [{"id":...,"label":...}] shape, where every id equals its
	 * label.
	 */
	private static final String FIXED_POLARS = "[" +
			"{\"id\":\"8.5 multihull generic\",\"label\":\"8.5 multihull generic\"}," +
			"{\"id\":\"AC72\",\"label\":\"AC72\"}," +
			"{\"id\":\"Beneteau 40.7\",\"label\":\"Beneteau 40.7\"}," +
			"{\"id\":\"Beneteau 447\",\"label\":\"Beneteau 447\"}," +
			"{\"id\":\"Beneteau First 10R\",\"label\":\"Beneteau First 10R\"}," +
			"{\"id\":\"Beneteau First 317\",\"label\":\"Beneteau First 317\"}," +
			"{\"id\":\"Beneteau First 367\",\"label\":\"Beneteau First 367\"}," +
			"{\"id\":\"Beneteau First 40\",\"label\":\"Beneteau First 40\"}," +
			"{\"id\":\"Beneteau First 477\",\"label\":\"Beneteau First 477\"}," +
			"{\"id\":\"Beneteau OC 58\",\"label\":\"Beneteau OC 58\"}," +
			"{\"id\":\"Cal 40\",\"label\":\"Cal 40\"}," +
			"{\"id\":\"Catalina 22\",\"label\":\"Catalina 22\"}," +
			"{\"id\":\"Catalina 36\",\"label\":\"Catalina 36\"}," +
			"{\"id\":\"Class40\",\"label\":\"Class40\"}," +
			"{\"id\":\"Clipper 68\",\"label\":\"Clipper 68\"}," +
			"{\"id\":\"Contessa 32\",\"label\":\"Contessa 32\"}," +
			"{\"id\":\"Eco 60\",\"label\":\"Eco 60\"}," +
			"{\"id\":\"Elan37\",\"label\":\"Elan37\"}," +
			"{\"id\":\"Farr 1020\",\"label\":\"Farr 1020\"}," +
			"{\"id\":\"Farr 36\",\"label\":\"Farr 36\"}," +
			"{\"id\":\"Farr 40\",\"label\":\"Farr 40\"}," +
			"{\"id\":\"Farr 52\",\"label\":\"Farr 52\"}," +
			"{\"id\":\"IMOCA60\",\"label\":\"IMOCA60\"}," +
			"{\"id\":\"J105\",\"label\":\"J105\"}," +
			"{\"id\":\"J109\",\"label\":\"J109\"}," +
			"{\"id\":\"J111\",\"label\":\"J111\"}," +
			"{\"id\":\"J120\",\"label\":\"J120\"}," +
			"{\"id\":\"J130\",\"label\":\"J130\"}," +
			"{\"id\":\"J133\",\"label\":\"J133\"}," +
			"{\"id\":\"J160\",\"label\":\"J160\"}," +
			"{\"id\":\"J30\",\"label\":\"J30\"}," +
			"{\"id\":\"J46\",\"label\":\"J46\"}," +
			"{\"id\":\"Jeaneau SO 45.2\",\"label\":\"Jeaneau SO 45.2\"}," +
			"{\"id\":\"Jeanneau SO 42 DS\",\"label\":\"Jeanneau SO 42 DS\"}," +
			"{\"id\":\"Jeanneau Sunfast 3200\",\"label\":\"Jeanneau Sunfast 3200\"}," +
			"{\"id\":\"Leopard 47\",\"label\":\"Leopard 47\"}," +
			"{\"id\":\"MARTEN 55\",\"label\":\"MARTEN 55\"}," +
			"{\"id\":\"MOD70\",\"label\":\"MOD70\"}," +
			"{\"id\":\"Melges32\",\"label\":\"Melges32\"}," +
			"{\"id\":\"Mini650\",\"label\":\"Mini650\"}," +
			"{\"id\":\"Mumm30\",\"label\":\"Mumm30\"}," +
			"{\"id\":\"Mumm36\",\"label\":\"Mumm36\"}," +
			"{\"id\":\"ORMA 60\",\"label\":\"ORMA 60\"}," +
			"{\"id\":\"Santa Cruz 52\",\"label\":\"Santa Cruz 52\"}," +
			"{\"id\":\"Santa Cruz 72\",\"label\":\"Santa Cruz 72\"}," +
			"{\"id\":\"Standfast 56\",\"label\":\"Standfast 56\"}," +
			"{\"id\":\"Swan 42\",\"label\":\"Swan 42\"}," +
			"{\"id\":\"T30\",\"label\":\"T30\"}," +
			"{\"id\":\"TP52\",\"label\":\"TP52\"}," +
			"{\"id\":\"Volvo 70\",\"label\":\"Volvo 70\"}," +
			"{\"id\":\"Young 11\",\"label\":\"Young 11\"}," +
			"{\"id\":\"Young 88\",\"label\":\"Young 88\"}," +
			"{\"id\":\"x332\",\"label\":\"x332\"}," +
			"{\"id\":\"x35\",\"label\":\"x35\"}," +
			"{\"id\":\"x442\",\"label\":\"x442\"}" +
			"]";
	
    /**
     * Field names read from each record; a missing field reads as an empty string through
     * optString.
     */
    private static final String POLAR_ID = "id";
    private static final String POLAR_LABEL = "label";	
	
	public static JSONObject makeEntriesAndLabels()
	{
		loadPolarArray();
		
		// Null only when neither the stored string nor the built-in list parsed and no earlier
		// load left a value.
		if (BoatPolars.polarArray == null)
		{
			CLogger.debugTagged(TAG, "BOATPOLAR_ARRAY is null!");
			return null;
		}
		
		JSONObject obj = new JSONObject();
		JSONArray ids = polarArray;
		
	    try 
	    {
		    // An empty array skips the loop and returns an object with neither key.
		    int len = ids.length();
		    for (int i=0; i<len; i++) 
		    {
		        JSONObject item = ids.getJSONObject(i);
		        String id = item.optString(POLAR_ID);
		        String label = item.optString(POLAR_LABEL);
		        if (id != null && label != null)
		        {
			        // accumulate stores the first value as a plain string and only turns it into
			        // an array on the second, so a one-record list would give strings; put with an
			        // explicit JSONArray keeps the value an array. With two records "AC72" then
			        // "TP52", accumulate gives entries ["AC72","TP52"].
			        if (1 == len)
			        {
				        obj.put(ENTRIES, new JSONArray().put(id));
				        obj.put(LABELS, new JSONArray().put(label));
			        }
			        else
			        {
				        obj.accumulate(ENTRIES, id);
				        obj.accumulate(LABELS, label);
			        }
		        }
		    }
	    } 
	    catch (JSONException e) 
	    {
	        // A record that is not a JSON object stops the loop here, so the returned object holds
	        // only the records before it.
	        CLogger.errorWithThrowable(TAG, "Problem in makeEntriesAndLabels", e);
	    }	    
	    CLogger.debugTagged(TAG, "Returning: " + obj);
	    return obj;
	}

	public static void loadPolarArray()
	{
		boolean loaded = false;
		try
		{
			String polarString = DataManager.getDataString(PREDEFINED_KEY);
			
			// An empty or missing stored string leaves loaded false, so the finally block installs
			// the built-in list.
			if (!TextUtils.isEmpty(polarString))
			{
				polarArray = new JSONArray(polarString);
				loaded = true;
			}
		}
		catch (JSONException je)
		{
		    // A stored string that fails to parse also leaves loaded false, so the fallback below
		    // replaces it.
		    CLogger.errorWithThrowable(TAG, "Problem getting/settings Boat Polar JSON", je);
		}
		finally
		{		
			// Fall back to the built-in list when nothing usable was stored
			if (!loaded)
			{
				// If the built-in list also fails to parse, polarArray keeps whatever value it had
				// before.
				try
				{
					polarArray = new JSONArray(FIXED_POLARS);		
				}
				catch (JSONException je)
				{
				    CLogger.errorWithThrowable(TAG, "Problem getting Fixed Boat Polar JSON", je);
				}
			}
		}
	}
	
	/**
	 * Private, so the static instance is the only one; creating it runs a first load.
	 */
	private BoatPolars()
	{
		// to enforce Singleton pattern
		loadPolarArray();
	}
}
