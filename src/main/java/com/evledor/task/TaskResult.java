/*
 * Holds a JSON payload with completion and success flags for a finished task. The dataSet flag
 * tracks whether setData has been called since the last reset. The constructor and clear both
 * leave it false even when data is supplied, so getData logs an error and hasData answers false
 * until setData is called again.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.JSONUtils;

import org.json.JSONObject;

public abstract class TaskResult {

    // ===========================================================================================================
    // Constants...

    private final static String TAG = "a0"; 
    
    protected final static String UNPRINTABLE = ".toString() -- FAILED to output";
    
    // ===========================================================================================================

    /**
     * The data returned, if any...
     **/
    private JSONObject data; 

    /**
     * flag that indicates setData() has been called since the last reset...
     **/
    private boolean dataSet; 

    /**
     * flag that indicates this transaction already completed...
     **/
    private boolean completed; 

    private boolean successful; // flag that indicates the transaction completed w/success


    public TaskResult(JSONObject data) {
        reset(data); 
    }

    
    /**
     * setData raises dataSet, so it must be lowered after the call. For example, new
     * TaskResult(json) stores json but hasData() returns false.
     */
    private void reset(JSONObject data) {
        setData(data);
        dataSet = false;
        completed = false;
        successful = false;
    }

    
    public void clear() {
        JSONUtils.cleanupJSONObject(data);
        reset(null);
    }
    

    public JSONObject getData() {
    	
    	if (!dataSet) {
    	    // caller might want the stack trace, since getting here is most likely a bad 
    	    // symptom of a serious/subtle issue in the calling sequence per the contract...
    	    String msg = "TaskResult -- getData() called before setData()"; 
    	    try {
                // Thrown and caught at once so the log entry carries a stack trace pointing at the
                // caller; the stored data is still returned.
                throw new FragmentStateException(msg);
            }
    	    catch (Exception e) {
                final String METHOD = TAG + ".getData -- "; 
                CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", e);
            }
    	}

        return data;
    }


    public String getDataString() {
        return ((data == null) ? null : data.toString());
    }

    
    /**
     * True only after setData with a non-null object; setData(null) keeps this false.
     */
    public boolean hasData() {
        return (dataSet && (data != null));
    }
    
    
    public boolean isCompleted() {
        return completed;
    }

    
    public void setCompleted(boolean val) {
        completed = val; 
    }

    
    public void setData(JSONObject data) {
        this.data = data;
        dataSet = true; 
    }
    
    
    public void setSuccessful(boolean val) {
        successful = val;
    }
    

    public boolean isSuccessful() {
        return successful;
    }
    

    @Override
    public String toString() {
        
        try {
            String data = getDataString();
            
            // An unset payload prints as -unassigned(null)- even if the constructor stored an
            // object, while a set null payload prints as -null-.
            if (!dataSet) {
                data = "-unassigned(null)-";
            }
            else if (data == null) {
                data = "-null-";
            }
            
            String msg = (TAG + " = [ completed: " + isCompleted() + "; successful: " + isSuccessful() +  
                          " ; raw-data...\n" + data + " ]");
            
            return msg;
        }
        catch (Exception ex) {
            return (TAG + UNPRINTABLE); 
        }
        
    }
    
}
