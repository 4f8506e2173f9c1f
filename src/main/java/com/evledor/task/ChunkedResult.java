package com.evledor.task;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that contains or specifies required 'chunked' results metadata from a request
 */
public class ChunkedResult extends ApiResponse {

    // ===========================================================================================================
    // Constants...
    
    private final static String TAG = "g"; 
    
    // ===========================================================================================================
    
    /** Indicates whether the response had a 'chunked' format or not */  
    private boolean chunked; 

    /** a JSON object containing the 'timestamps' data returned by the response (if present) */
    private JSONObject timestamps;

    /** the 'remaining' array of the response (if present) */  
    private JSONArray remaining;

    /** a JSON array containing the keys to request */
    private JSONArray requestKeys; 
    
    
    /**
     * Constructor...
     **/ 
    public ChunkedResult(boolean successful, JSONObject data) {
        super(successful, data);
        // Parsing is deferred until a getter needs it.
        parsed = false;
    }

    
    /**
     * Runs on every call to getRemaining(), getTimestamps() or isChunked(). "chunked" means the
     * data holds a "remaining" array, so {"remaining":[...]} gives true. Without data nothing
     * changes, and an absent array leaves any earlier remaining value in place.
     */
    private void parseReceivedData() {
        if (hasData()) {
            JSONObject data = getData();
            JSONArray remaining = ((data != null) ? data.optJSONArray("remaining") : null);
            
            this.timestamps = getDataT();
           
            boolean chunked = (remaining != null);
            this.chunked = chunked;
            
            if (chunked) {
                this.remaining = remaining; 
            }
            
            parsed = true;
        }
    }


    public JSONArray getRemaining() {
        parseReceivedData();
        return remaining;
    }
    
    
    /**
     * Not parsed lazily. It stays null until setRequestKeys() is given a valid JSON array string.
     */
    public JSONArray getRequestKeys() {
        return requestKeys;
    }

    
    public JSONObject getTimestamps() {
        parseReceivedData();
        return timestamps;
    }
    

    
    /** @return indicates whether the response had a 'chunked' format or not  */
    public boolean isChunked() {
        parseReceivedData();
        return chunked;
    }

    
    public void setRequestKeys(String requestKeys) {
        // parse and set request keys...
        this.requestKeys = null; 
        
        try {
            // Text that is not a JSON array leaves the keys null and only logs.
            this.requestKeys = new JSONArray(requestKeys);
        }
        catch (JSONException e) {
            CLogger.errorWithThrowable(TAG, "setRequestKeys -- problem creating request keys", e);
        }
    }

    
    /**
     * The local containers are cleaned up before super.clear(). requestKeys are kept.
     */
    @Override
    public void clear() {
        
        this.chunked = false;
        
        JSONUtils.cleanupJSONObject(timestamps);
        this.timestamps = null;
        
        JSONUtils.cleanupJSONArray(remaining);
        this.remaining = null;
        
        super.clear();
    }


    /**
     * Reads the fields directly without parsing, so it shows the state from the last getter call.
     */
    @Override
    public String toString() {
        
        try {
                
            StringBuilder buff = new StringBuilder();
            if (timestamps != null) {
                buff.append("timestamps: ");
                buff.append(timestamps);
                buff.append(" ; ");
            }
            buff.append("chunked: ");
            buff.append(this.chunked);
            buff.append(" ; ");
            
            if (this.remaining != null) {
                buff.append("remaining: '");
                buff.append(remaining.toString());
                buff.append("' ; ");
            }
            return (TAG + " = [ " + buff + " ]\n" + " >> " + super.toString());
        }
        catch (Exception e) {
            // Used if building the description throws.
            return (TAG + UNPRINTABLE); 
        }
}

    
    
}
