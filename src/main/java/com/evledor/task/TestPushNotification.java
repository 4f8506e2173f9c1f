/*
 * Asks the server to send a test push notification to this device and reports the outcome to the
 * user. doInBackground first checks for an FCM registration id and fails early when it is empty;
 * otherwise it defers to the superclass, and getUrl supplies a URL that embeds the device id and a
 * timestamped message. processResponse ignores a non-empty response body and stores a small status
 * JSON built from the response code. complete shows a snackbar and logs either success or the
 * accumulated error.
 */
package com.evledor.task;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.fcm.FCMUtils;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class is responsible for communicating with the PW server 
 * to issue a 'test push notification' request for this user and device.
 **/
@SuppressWarnings("all")
@Keep
public class TestPushNotification extends ServerRequestTask {

    // ===========================================================================================================
    // Constants...

    @Keep
    public static final String TAG = "TestPushNotification";

    // ===========================================================================================================
    
    private boolean mLiveSite;
    /**
     * Message text supplied by the public constructor. When it is null, getUrl uses a fixed
     * default text after the timestamp.
     */
    private String mBody;
    
    
    /**
     * Constructor...
     **/
    private TestPushNotification() { }

    
    /**
     * Builds {"status":"OK"} only when mResponseCode is 200, otherwise status FAILED; returns null
     * if the put fails.
     */
    private JSONObject makeResponseJSON() {
    	JSONObject ret = null;
    	
    	try {
    		ret = new JSONObject();
    		ret.put("status", ((HttpURLConnection.HTTP_OK == mResponseCode) ? "OK" : "FAILED"));
    	}
    	catch (Exception ex) {
    		CLogger.logWithPriority(TAG, Log.ERROR, "makeResponseJSON -- problem: ", ex);
    	}
    	
    	return ret;
    }

    @Override
    @SuppressLint ("MissingSuperCall")
    protected void complete() {
        final String METHOD = getClassname() + ".complete -- ";

        // Set first so the flag is true even though the superclass complete() is not called.
        mCompleteCalled = true;
        ThreadPreconditions.checkOnMainThread();
        
        // The snackbar is only shown when a current activity exists; the log line is written
        // either way.
        AppCompatActivity acty = EvleDorApp.getCurrentAppCompatActivity();
        boolean haveActy = (acty != null);        
        String msg; 

        // call succeeds... if return code indicates SUCCESS...
        if (HttpURLConnection.HTTP_OK == getResponseCode()) {
            // success...
            msg = "Successfully sent request to PW server.";
            if (haveActy) {
                AppUtils.makeSnackbar(acty, msg, Snackbar.LENGTH_LONG);
            }
            CLogger.log(TAG, Log.INFO, METHOD + msg); 
        }
        else {
            // getError holds the messages joined by updateError, for example the registrationId
            // message set in doInBackground.
            msg = "Test notification failed.\n\nError: " + getError(); 
            
            if (haveActy) {
                AppUtils.makeSnackbar(acty, msg, Snackbar.LENGTH_LONG);
            }
            CLogger.log(TAG, Log.ERROR, METHOD + msg); 
        }
    }
    
    
    @Override
    public String getClassname() {
        return TAG;
    }

    
    @Override
    @NonNull
    public String getExceptionMessage(String basemsg) {
        final String METHOD = TAG + ".getExceptionMessage -- ";
        String msg = (getClassname() + " " + super.getExceptionMessage(basemsg));
        CLogger.log(TAG, Log.ERROR, METHOD + msg);
        return msg;
    }


    @Override
    protected String getUrl(boolean liveSite) {
        final String METHOD = "getUrl -- ";
        CLogger.debugTagged(TAG, METHOD + "starting...");
        
        mLiveSite = liveSite;
        String url = null;
        
    	try {
            String deviceId = "";
            SettingsStore settings = SettingsStore.getInstance();
            if (SettingsStore.hasDeviceId()) {
                deviceId = settings.getDeviceId();
                
                // A leading pwid prefix is dropped, so pwidABC123 becomes ABC123. An id shorter
                // than four characters makes substring throw, which the catch below logs, leaving
                // the url null.
                if ("pwid".equals(deviceId.substring(0, 4))) {
                    deviceId = deviceId.substring(4);
                }
                // Form-style encoding, so spaces become + and reserved characters become percent
                // escapes.
                deviceId = URLEncoder.encode(deviceId, "UTF-8");          
            }
            else {
                CLogger.log(TAG, Log.ERROR, METHOD + "deviceId not valid, returning null for url!");
                return null;
            }                

            // A timestamp in the device's time zone, with US day and month names, the day of month
            // and 24-hour time, is prefixed to every message.
            String requestInfo = ("Requested @ " + new SimpleDateFormat("EEE, d MMM, HH:mm", Locale.US).format(Calendar.getInstance().getTime()));
            String msg;
            if (mBody == null) {
                msg = (requestInfo + 
                        "\n\nCurabitur blandit tempus porttitor. Morbi leo risus, porta ac consectetur ac, vestibulum at eros. Aenean eu leo quam. Pellentesque ornare sem lacinia quam venenatis vestibulum. Vivamus sagittis lacus vel augue laoreet rutrum faucibus dolor auctor."); 
            }
            else {
                msg = (requestInfo + "\n\n" + mBody);
            }

            // The whole message, including the newlines, is encoded so it can sit in the query
            // string after message=.
            msg = URLEncoder.encode(msg, "UTF-8");

            //Url: /alerts/iphone/test?smartdevice_id=<device_hash>&message=<message>
            url = (Consts.getTestServerName() + "/alerts/iphone/test?smartdevice_id=" + deviceId + "&message=" + msg);
            CLogger.log(TAG, Log.DEBUG, METHOD + "returning: " + url);
    	}
    	catch(Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getUrl -- Problem encoding url: ", ex);
    	}
    	
 
    	return url;
    }

    
    /**
     * Constructor...
     */
    public TestPushNotification(String body) {
        // The only public way to build this task; the no-argument constructor is private.
        mBody = body;
    }    

    
    @Override
    protected ApiResponse doInBackground(Void arg0) {
        final String METHOD = TAG + ".doInBackground -- ";
        CLogger.log(TAG, Log.DEBUG, METHOD + "Starting...");
        
        // checking validity of registration id... 
        String regId = FCMUtils.getRegistrationId();
        if (TextUtils.isEmpty(regId)) {
            // -5 is not an HTTP code, so makeResponseJSON reports status FAILED.
            mResponseCode = -5;
            ApiResponse ret = new ApiResponse(false, makeResponseJSON());
            updateError ("registrationId is not valid");
            return ret;
        }
        
    	// Only reached with a non-empty registration id; otherwise the request proceeds through
    	// the superclass.
    	return super.doInBackground(arg0);
    }  
       
    /**
     * Left empty so this task adds no handling of its own for update errors.
     */
    @Override
    protected void handleDoUpdateError(ApiResponse result) { 
        // no-OP
    }


    @Override
    protected void notifyRequestInitiated() {
        final String METHOD = TAG + ".notifyRequestInitiated -- ";
        CLogger.unconditionalInfo(TAG, METHOD + "request sent");
    }

    
    @Override
    protected boolean processResponse(String resp, ApiResponse respSummary) {
        final String METHOD = TAG + ".processResponse -- ";
        CLogger.debugTagged(TAG, METHOD + "Starting...");
        boolean ret = false;
        
        // An empty body returns false without setting data on respSummary.
        if (resp == null || resp.length() == 0) {
            CLogger.warn(TAG, METHOD + "empty or null response! Hope that is what you were expecting!"); 
        }
        else {
            try {
            	// in this case, the response data is not parsed... there is no need for it!
            	JSONObject json = makeResponseJSON(); 
            	CLogger.log(TAG, Log.INFO, METHOD + "faked response (JSON): " + json.toString()); 
            	// The stored data reflects only the response code held in mResponseCode, not the
            	// body text.
            	respSummary.setData(json);
                ret =  true; 
            }           
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem parsing JSON: ", ex);
            }
            finally {
                // Runs whether or not building the JSON threw, so a non-empty response never marks
                // the result as needing login.
                respSummary.setNeedsLogin(false);
            }
        }
        return ret; 
    } 

    
    @Override
    protected void setResponseCode(int code, ApiResponse respSummary) {
        final String METHOD = TAG + ".setResponseCode -- ";
        
        // Delegated before logging, so this override adds only log output.
        super.setResponseCode(code, respSummary);
        
        if (HttpURLConnection.HTTP_OK == code) {
            CLogger.log(TAG, Log.INFO, METHOD + "expected response code received: " + code);
        }
        else {
            CLogger.log(TAG, Log.ERROR, METHOD + "UNEXPECTED response code received: " + code); 

            // Codes of 500 and above get an extra log line asking whether the device is
            // registered.
            if (code >= 500) {
                CLogger.log(TAG, Log.ERROR, "is device registered?"); 
            }
        }
    }  
    

}
