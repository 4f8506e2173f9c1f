package com.evledor.task;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.CookieHelper;
import com.evledor.util.SessionHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Abstract class which implements core functionality re: talking to the server...
 */
public abstract class ServerTask extends BackgroundTask {

    // ===========================================================================================================
    // Constants...

	private static final String TAG = "b";
    
    /**
     * 60000 ms is 60 seconds.
     */
    public static final int CONNECT_TIMEOUT = 60000; // 1 min.
    
    /**
     * Joins appended errors, so "a" then "b" becomes "a ## b".
     */
    public static final String ERROR_SEPARATOR = " ## ";
    
    /**
     * 'PROBLEM' string is explicitly prepended to user-readable error messages...
     */
    public static final String PROBLEM = "Sorry, a problem occurred: ";

    /**
     * 300000 ms is 5 minutes.
     */
    public static final int READ_TIMEOUT = 300000; // 5 min.

 
    // ===========================================================================================================
    
    protected boolean mCompleteCalled; // must be set to 'true' when/if complete() is called

    private String mError;
    
    private int mItemCount;
    
    /** 
     * WeakReference so that Activity (etc) instances can go out of scope without having 
     * to disconnect themselves from the listener...
     */
    private WeakReference<TaskListener> mWeakRefListener;


    public ServerTask() {
        initialize();
    }


    /**
     * The error starts as "" rather than null, so getError() is non-null until cleanup().
     */
    private void initialize() {
        setError("");
        setItemCount(0);
    }
    
    
    private void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }
    
    
    protected void addConnectTimeout(HttpURLConnection connection, int val) {
    	connection.setConnectTimeout(val);
    }

    
    protected void addReadTimeout(HttpURLConnection connection, int val) {
    	connection.setReadTimeout(val);
    }


   
    /**
     * The regex removes every run of leading and trailing double quotes, so "\"abc\"" becomes
     * "abc" and inner quotes stay. An id that is null or empty after stripping adds no Cookie
     * header and is logged.
     */
    public void addSessionId(@NonNull HttpURLConnection connection) {
        final String METHOD = TAG + ".addSessionId -- ";
        
        String sessionId = SessionHelper.getSessionId();
        if (sessionId != null) {
            // strip surrounding quotes
            sessionId = sessionId.replaceAll("^\"+|\"+$", "");
        }
        
        if ( ! TextUtils.isEmpty(sessionId)) {
            String header = ("sessionid=" + sessionId);
            connection.addRequestProperty("Cookie", header);
        }
        else {
            String info = " {cls: " + getClassname() + "}";
            CLogger.log(TAG, Log.ERROR, METHOD + "WARNING: sessionid is null!" + info); 
        }
        
    }

    
    /**
     * Sets the "http.agent" system property to the user agent prefix followed by the user agent 
     * stored in the settings...
     */
    public void addUserAgent() {
        // http.agent is a system property, so it is process-wide and not limited to this task.
        // With no stored agent it is left unchanged, which keeps any earlier value.
        String UA_PREFIX = getUserAgentPrefix();
        if ((UA_PREFIX == null) || (UA_PREFIX.length() <= 0)) {
            UA_PREFIX = "";
        }

        String uaStr = getUserAgentFromSettings();
        if ((uaStr != null) && (uaStr.length() > 0)) {
        	// For example, prefix "X/1 " and stored agent "Y" give "X/1 Y".
        	uaStr = (UA_PREFIX + uaStr);
            System.getProperties().put("http.agent", uaStr);
        }
        else {
            CLogger.warn(TAG, (getClassname() + "addUserAgent -- did not add useragent to request! Default useragent will be used instead"));
        }
    }


    @Override
    public abstract String getClassname();

    
    /**
     * After this, getError() returns null until setError() or updateError() assigns it again.
     */
    protected void cleanup() {
        disconnectFromListener();
        mError = null;
    }

    
    /**
     * Connects the specified 'owner' to this instance... when done with an 'owner'
     * [for example, when a ViewGroup is dismissed or no longer viable], 
     * use the disconnectFromListener() method to release the 'owner'
     * 
     * WARNING: unless the listener 'owner' is manually disconnected via 'disconnectFromListener()'
     * the callback methods may be posted to a 'dead' listener...
     *  
     * @param owner (the listener which gets called by the thread to report events, etc.)
     */
    public void connectToListener(TaskListener owner) {
        // Any earlier listener is released first, even when owner is null.
        disconnectFromListener();
        
        if (owner == null) {
            CLogger.warn(TAG, "connectToListener -- " + "'owner' is null! Prefer 'disconnectFromListener()' to passing null");
        }
        else {
            mWeakRefListener = new WeakReference<TaskListener>(owner);
            CLogger.debugTagged(TAG, "Connected to listener");
        } 
    }
   

    /**
     * Can be called repeatedly. Each call logs, which is why duplicate messages are expected.
     */
    public void disconnectFromListener() {
        
        if (mWeakRefListener != null) {
            mWeakRefListener.clear();
            mWeakRefListener = null;
        }
        CLogger.debugTagged(TAG, getClassname() + " -- Disconnected from listener (ignore duplicate messages)");
            
    }

    
    /**
     * @return connected listener (if present and still 'alive'), otherwise null
     */
    public TaskListener getConnectedListener() {

        // The referent can be collected at any time, so this may be null even after
        // connectToListener().
        TaskListener mandator = ((mWeakRefListener != null) ? mWeakRefListener.get() : null);
        if (mandator == null) {
            CLogger.debugTagged(TAG, "getConnectedListener() -- not connected");
        }
        
        return mandator;
    }
   
    
    public String getError() {
        return mError; 
    }

    
    /**
     * @return timeout value (in milliseconds) to use in connection with PW server...
     */
    public int getPWConnectTimeout() {
        return CONNECT_TIMEOUT; 
    }  

    
    /**
     * @return timeout value (in milliseconds) to use in connection with PW server...
     */
    public int getPWReadTimeout() {
        return READ_TIMEOUT; 
    }  
    
    
    /**
     * @return prefix to prepend to the user agent; null or an empty string for none.
     */  
    protected String getUserAgentPrefix() {
        return ""; 
    }

    
    protected String getUserAgentFromSettings() {
        return SettingsStore.getInstance().getUserAgent();
    }    
    

    /**
     * Order: deregister the task, clear the result, then release the listener and error. An
     * exception skips the remaining steps and is only logged.
     */
    protected void onPostExecute(TaskResult result) {    
        // assure cleanup of any data that was initiated...
        try {
            EvleDorApp.removeTask(this); 
            if (result != null) {
                result.clear(); 
            }
            cleanup();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Problem in cleanup [" + getClassname() + "]", e);
        }
        CLogger.debugTagged(TAG, "onPostExecute... done!");
   }
    

    public void saveCookies (@NonNull HttpURLConnection conn) {
        CookieHelper.applyCookies(conn);
    }
 
    
    public void setError(String errorMsg) {
        // null is stored as "".
        mError = ((errorMsg != null) ? errorMsg : "");
    }

    
    /**
     * Updates the error member of this instance, appending the updating error message to the
     * existing error message ( if any ) using ERROR_SEPARATOR as separator
     *
     * @param updateErrorMsg (String containing the error message to append to the 
     * existing message)
     */
    public void updateError(String updateErrorMsg) {
        
        // Null or empty input leaves the error unchanged. The separator is added only when an
        // error already exists, so "" plus "a" gives "a" and "a" plus "b" gives "a ## b".
        if (!TextUtils.isEmpty(updateErrorMsg)) { 
            
            if ((mError == null) || (mError.length() == 0)) {
                mError = updateErrorMsg;
            }
            else {
                mError += (ERROR_SEPARATOR + updateErrorMsg);
            }
        }
        else {
            CLogger.debugTagged(TAG, getClassname() + ".updateError -- error message was null or empty!");
        }
    }

    
    /**
     * Uses the overridable PW timeout getters, unlike the protected overload that takes an
     * explicit value.
     */
    public void addConnectTimeout(@NonNull HttpURLConnection conn) {
        conn.setConnectTimeout(getPWConnectTimeout());
    }
    
    
    public void addReadTimeout(@NonNull HttpURLConnection conn) {
        conn.setReadTimeout(getPWReadTimeout());
    }
    
    
}
