package com.evledor.task;

import android.content.Context;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Result of a server request: holds the HTTP response code and whether a
 * (re-)login is needed.
 * 
 *
 */
public abstract class ServerResponseTask extends TaskResult
{ 
    private static final String TAG = "n";
    
    // 
    // The following range of values are available to indicate non-internet related errors.
    // The HTTP_NO_RESPONSE is the only one which predefined -- to indicate failure to
    // obtain an http response from the server.
    //
    public static final int HTTP_NO_ERROR       =   0;
    /**
     * Local codes are zero or negative, so they never collide with HTTP status codes.
     */
    public static final int HTTP_NO_RESPONSE    =  -1;    // indicates not even an HTTP error code returned
    public static final int HTTP_TIMEOUT        =  -2;
    public static final int HTTP_MISSING_DATA   =  -3; 
    public static final int NEEDS_LOGIN         =  -4;    // indicates that user needs to (re-)login    
    public static final int OTHER_ERROR         =  -5;    // something else happened    
    
    
    private boolean dataRequired;
    private boolean needsLogin;
    
    private int responseCode; // the server's response code, or one of the codes above
    
    
    /**
     * The code starts as HTTP_NO_RESPONSE. Until setResponseCode is called, hasErrorCode is true
     * and getErrorMessage gives the check-internet text.
     */
    public ServerResponseTask( boolean requiresData, JSONObject bundleData )
    {
       super( bundleData );
        
       needsLogin           = false;
       dataRequired         = requiresData;
       responseCode         = HTTP_NO_RESPONSE;         
    }
    
    
    /**
     * Only 2xx counts as success, e.g. 204 passes while 304, 0 and the negative local codes do
     * not.
     */
    static public boolean isSuccessCode( int responseCode )
    {
      return( responseCode >= 200 && responseCode < 300 );
    }
   
    
    /**
     * Resets only dataRequired here; needsLogin and the response code keep their values.
     */
    @Override
    public void clear()
    {
        dataRequired = false;
        
        super.clear(); // call to parent to handle it's part of the clearing
    }
    
 
    public boolean isUnauthorized()
    {
        return ( HttpURLConnection.HTTP_UNAUTHORIZED == responseCode );
    }
   
   
    public boolean hasErrorCode()
    {
       // gets response code
       int code = getResponseCode();
       
       boolean errorReported = ( isSuccessCode( code ) ) ? false : true;
       
       if ( errorReported )
       {
          CLogger.debugTagged(TAG, "errorReported returning true for code: " + code );
       }
              
       return ( errorReported );
    }
    
    
    /**
     * Returns the English fallback if the lookup throws; a null result from the lookup is returned
     * as null.
     */
    protected String getCheckInternetMessage()
    {
        String resultStr = "Please check your internet connection.";;
        
        final String methodTag = "getCheckInternetString -- ";
        
        try
        {
            final String keyStr = "dialog_login_loginfailed_checkinternet";
            final Context context = EvleDorApp.getAppContext();
            resultStr = StringUtils.getStringResource( keyStr, context );

        }
        catch( Exception e )
        {
            CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "problem with string lookup", e);
        }
        
        return resultStr;
    }
    
    
    public boolean isNeedsLogin()
    {
       
       if(needsLogin) {
          
          CLogger.log(TAG,Log.WARN,"getNeedsLogin -- " + "We need to login!");
       }
       
       return needsLogin;
    }
    
    
    public int getResponseCode()
    {
       return( responseCode );
    }
   
   
    /**
     * Empty for every real HTTP code, including 4xx and 5xx, and for HTTP_NO_ERROR. Only the five
     * negative local codes give the check-internet message.
     */
    public String getErrorMessage( )
    {
      String result = "";
       
      int code = getResponseCode();

      if( OTHER_ERROR      == code || 
          NEEDS_LOGIN      == code || 
          HTTP_MISSING_DATA == code || 
          HTTP_TIMEOUT     == code || 
          HTTP_NO_RESPONSE == code )
      {
          result = getCheckInternetMessage();
      }

      return ( result );
     } 

       
     /**
      * Call to determine if we need to login.
      * 
      * @param validateData When true, returns false if no data was received.
      * @return true if "login" is needed (might be due to invalid user credentials
      *         or due to dropped connection to PW server), false otherwise
      * 
      * */
     public boolean serverRequestsLogin( boolean validateData )
     {  
        // if data is required but none was received, then return false,
        // to indicate that logging back in won't help this time... 
        // otherwise continue...
         
        boolean result = true;
      
        if( validateData )
        {
            if ( !hasData() )
            {
                 CLogger.warn( TAG, "serverRequestsLogin() -- dataIsRequired is true, but no data received, so returning false!" );
                 result = false;
            }
        }

        if( result )
        {
            result = isNeedsLogin();
        }
       
        return( result );
     }
     

     ///////////////////////////////////////////////////////////////////////////   
     // set methods...
     ///////////////////////////////////////////////////////////////////////////

    
     public void setNeedsLogin( boolean result )
     {
        if(result) {
           
           CLogger.log(TAG,Log.WARN,"setNeedsLogin -- " + "set 'needsLogin'!");
        }
        
        this.needsLogin = result;
     }
    
    
     /** sets response code */
     public void setResponseCode( int responseCode )
     {
        this.responseCode = responseCode;
     }


   /**
    * isNeedsLogin logs a warning when the flag is set, so printing this object can add that log
    * line. Any failure yields fixed text.
    */
   @Override
    public String toString()
    {
       String result = null;
      
       try
       {
          result = super.toString();
          if( result == null )
          {
             result = "-null-";
          }

          result = TAG + " = [ responseCode: " + 
          getResponseCode() + " ; needsLogin: " + isNeedsLogin() + " ; <super>...\n" + result + " ]";
       }
       catch (Exception e)
       {
             result = TAG + ".toString() -- FAILED to output";
       }

       return( result );
    }
}
