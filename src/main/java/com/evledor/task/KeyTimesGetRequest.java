/*
 * Base for GET requests that send a JSON object of key-times to the data endpoint as a URL-encoded
 * query value. The constructor keeps the caller's object by reference. getUrl returns null instead
 * of a URL when that object is null or has no keys. Subclasses can call clearRequestJson, after
 * which every getUrl call returns null.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 
 * Base class for data-manager related GET requests that might require key-times
 *
 */
public abstract class KeyTimesGetRequest extends ServerRequestTask
{
    private static final String TAG = "DMGetRequest";
    
    protected JSONObject      requestJson;      
    
    
    public KeyTimesGetRequest(JSONObject requestJson)
    {
        this.requestJson      = requestJson;    
                
        //
        // do NOT take ownership of the JSONObject!
        //
    }
      
    
    private boolean hasKeyTimes()
    {
        // length() counts the object's keys, so an empty {} is treated the same as null.
        return((requestJson != null) && (requestJson.length()>0));
    }
        
    
    @Override
    public String getClassname()
    {
        return(TAG);
    }
    
    
    @Override
    protected String getUrl(boolean isLiveSite)
    {
        String methodTag        = "getUrl -- ";
        String requestStr       = null;
        
        //
        //  do NOT send empty requests! 
        //  -- just return null (if not key-times)
        //
        
        if(hasKeyTimes() == false){
            
            CLogger.log(TAG,Log.VERBOSE,methodTag+"returning null, as no key-times");
            
            return(null);
        }

        String result = null;        
        
        try
        {            
            // The whole JSON text is encoded. For example, {"A":1} becomes %7B%22A%22%3A1%7D,
            // appended directly after '?get='.
            requestStr = URLEncoder.encode(requestJson.toString(),"UTF-8");      
                    
            String path = AppUtils.makeFullUrl("/smartPhone/data/?get=", isLiveSite) ;
            
            result = path+requestStr;  
            
            CLogger.info(TAG,methodTag+"getUrl ["+getClassname()+"] (liveSite="+isLiveSite+"): "+result);

        } catch(UnsupportedEncodingException uee){
            
            // On encoding failure, result stays null and null is returned.
            CLogger.unconditionalInfoWithThrowable(TAG,methodTag+"Problem encoding url",uee);
        }

        return(result);
    }
    
    
    protected void clearRequestJson()
    {        
        // Only this class's reference is dropped; the caller's object is left as it was.
        requestJson         = null;
    }
}
