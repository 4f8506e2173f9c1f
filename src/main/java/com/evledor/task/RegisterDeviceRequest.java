/*
 * Asks the server to register this device and stores the device id it returns. getUrl sends the
 * platform tag, the app name and version, and the device name, model, OS version, manufacturer and
 * current id as URL-encoded query parameters. processResponse wraps the raw response text as an
 * 'id' field. processData checks that id and, when SettingsStore accepts it, saves it, resets the
 * user agent and persists preferences. complete overrides the base completion: it reports through
 * SentryLogger when no device id is stored, then resets the app's device-id state.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.jaredrummler.android.device.DeviceName;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RegisterDeviceRequest extends ServerRequestTask
{ 
    public static final String TAG = "k";
    
    
    public RegisterDeviceRequest()
    {        
        super();
        
        CLogger.debugTagged(TAG, "<ctor> -- starting..." );
    }
    
    
    @Override
    protected void complete()
    {
        // mark that this async op is complete!
        mCompleteCalled = true;
        
        if ( !SettingsStore.hasDeviceId() )
        {
            SentryLogger.error( TAG, "Failed to get device id from EvleDor." );
        }
        
        // The device-id state is reset in both cases, after any missing-id report.
        EvleDorApp.resetDeviceIdState();
    }
    
    
    @Override
    public String getClassname()
    {
       return( TAG );
    }
    
    
    @Override
    public String getError()
    {
       String methodTag = getClassname() + ".getError -- ";
       
       String error = getErrorMessageFromResponseCode( mResponseCode );
       CLogger.debugTagged(TAG , methodTag + "returning: " + error );
     
       return( error );
    }
     

    @Override
    protected String getUrl( boolean isLiveSite )
    {
        String methodTag    = getClassname() + ".getUrl -- ";
        String url = null;
       
        CLogger.debugTagged(TAG , methodTag + "Starting..." );
       
        try
        {
            // The id stored now is sent as deviceuid, so the server sees the current value.
            String deviceId = SettingsStore.getInstance().getDeviceId();
           
            // Each value is encoded separately, so characters such as '&' or '=' in a device name
            // stay inside their own parameter. For example, a space becomes '+'.
            String src = URLEncoder.encode("ANDR", "UTF-8");
            String appName = URLEncoder.encode("EvleDor", "UTF-8");
            String appVersion = URLEncoder.encode(SettingsManager.getAppVersion(), "UTF-8");
            String deviceName = URLEncoder.encode(DeviceName.getDeviceName(), "UTF-8");
            String deviceModel = URLEncoder.encode(AppUtils.getModel(), "UTF-8");
            String deviceVersion = URLEncoder.encode(AppUtils.getReleaseVersion(), "UTF-8");
            String deviceManufacturer = URLEncoder.encode(AppUtils.getManufacturer(), "UTF-8");
            String deviceUid = URLEncoder.encode(deviceId, "UTF-8");

            // The host comes from Consts.getTestServerName(); isLiveSite appears only in the log
            // line below.
            url = Consts.getTestServerName()
                   + "/register/device"
                   + "?src=" + src
                   + "&appname=" + appName
                   + "&appversion=" + appVersion
                   + "&devicename=" + deviceName
                   + "&devicemodel=" + deviceModel
                   + "&deviceversion=" + deviceVersion
                   + "&devicemanufacturer=" + deviceManufacturer
                   + "&deviceuid=" + deviceUid;
           
           CLogger.info(TAG, methodTag + "liveSite=" + isLiveSite + "; " + url);
           
       } catch(UnsupportedEncodingException e){
           // If encoding fails, url stays null and null is returned.
           CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "Problem encoding url: ", e);
       }
       
       return( url );
    }

      
    @Override
    protected String getUserAgentPrefix()
    {
        // user-agent can change as result of this request, so no prefix
        // (that includes the UA) is used
        return( null );
    }
    

    @Override
    protected void processData(ApiResponse result)
    {
        String methodTag    = getClassname() + ".processData -- ";
      
        CLogger.debugTagged(TAG , methodTag + "Starting..." );
        try
        {
            // the returned id is unvalidated data, so check it before use
           
            JSONObject dataObj = result.getData();
            // getString throws if 'id' is missing; the catch below logs the exception and nothing
            // is stored.
            String newDeviceId = dataObj.getString("id");

            // Ids outside 1 to 255 characters are ignored, with no log entry and no change. For
            // example, a 300-character response leaves the stored id as it was.
            if ( newDeviceId.length() > 0 && newDeviceId.length() < 256 )
            {   CLogger.debugTagged(TAG , methodTag + "validating device id - " + newDeviceId );
                
                SettingsStore settings = SettingsStore.getInstance();
                String currentDeviceId = settings.getDeviceId();
                
                // Validity is checked before comparing with the current id, so a valid id equal to
                // the stored one is still saved again.
                if ( SettingsStore.isValidDeviceId(newDeviceId) )
                {   
                    settings.setDeviceId( newDeviceId );
                    
                    // be sure that user-agent is updated
                    settings.setUserAgent( "INVALID USER AGENT", getContext() );
                    // The user agent is read back only for the log line below.
                    String uaStrGot = settings.getUserAgent();
                    
                    // Preferences are persisted after both setters, so the new id and the user
                    // agent are saved together.
                    PWSharedSettings.savePrefs();
                    
                    CLogger.log(TAG,Log.DEBUG,methodTag+"device-id now: "+newDeviceId);
                    CLogger.log(TAG,Log.DEBUG,methodTag+"user-agent now: "+uaStrGot); 
                }
                else if (( currentDeviceId != null ) && ( currentDeviceId.equals(newDeviceId) ))
                {
                    CLogger.log( TAG, Log.ERROR, "Yikes. PW server did NOT give us a new value!" );
                }
                else
                {
                    CLogger.log(TAG, Log.ERROR, "Newly returned id is NOT valid! -- " + newDeviceId );
                }
           }
        }
        catch( Exception e)
        {
            // just log here, and don't bubble up the exception
            CLogger.logWithPriority( TAG, Log.ERROR, methodTag + "problem: ", e );
        }
    }
    
      
    /**
     * Utility function used to process the server's content response.
     * 
     * @param      responseText The server response as string/text.
     * @param      data         Object into which response data can be placed. 
     * @return  True if processing succeeded, false otherwise.
     * 
     **/
    @Override
    protected boolean processResponse(String responseText, ApiResponse data)
    {   
        final String methodTag = getClassname() + ".processResponse -- ";
        boolean bSuccess = true;
         
        CLogger.debugTagged(TAG , methodTag + "Starting..." );
        // Null or empty text fails without touching data, so setNeedsLogin is not called on this
        // path.
        if ((responseText == null) || ( responseText.length() == 0 ))
        {
            CLogger.warn(TAG, methodTag + "empty or null response! Hope that is what you were expecting!" );
            bSuccess = false;
        }
        else
        {
            try
            {
                // data will be validated in processData() method
                //
               CLogger.debugTagged(TAG , methodTag + "response:\n" + responseText );
              
               JSONObject dataObj = new JSONObject();
               // The text is not parsed as JSON here. For example, a response 'abc123' becomes
               // {"id":"abc123"} for processData to check.
               dataObj.put("id", responseText);
               data.setData(dataObj);
            }
            catch( Exception e)
            {
                bSuccess = false;
                  
                CLogger.unconditionalInfoWithThrowable(TAG,methodTag+"problem parsing JSON? ", e);
            }
            finally
            {
                // assume no login needed, no matter what response was -- could just be an error response, after all!
                data.setNeedsLogin( false );
            }
        }
         
        return ( bSuccess );
    }


    @Override
    protected void reportAnyError()
    {            
        String methodTag    = getClassname() + ".reportAnyError -- ";
         
        CLogger.debugTagged(TAG , methodTag + "Starting..." );
         
        //
        //  only report if HTTP result not ok
        //
         
        boolean errorReported = ( HttpURLConnection.HTTP_OK == mResponseCode ) ? false : true;
         
        // Any code other than 200 is reported, including other success codes such as 204.
        if ( errorReported )
        {
            TaskListener target = getConnectedListener();
              
            try
            {
                // A null listener shows up as a NullPointerException, which is told apart below by
                // checking target.
                target.onTaskError( this, getError() );
            }
            catch(NullPointerException npe)
            {
                if( target == null )
                {
                    CLogger.info(TAG, methodTag + " -- no listening activity (null)");
                }
                else
                {   // unexpected failure!
                    CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "problem in reportAnyError: ", npe);
                }
            }
            catch( Exception e )
            {
                CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "problem: ", e);
            }
        }
    }
}
