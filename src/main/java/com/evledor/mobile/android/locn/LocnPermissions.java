/*
 * Works out whether location can be used: whether the GPS hardware is present, which location
 * permissions this Android version requires, and whether they are granted. getLocnStatus runs
 * these checks in a fixed order and returns the first state that applies; only at the end does it
 * ask the current activity to request permissions. getRequiredPermissions feeds both
 * hasLocnPermissions and getLocnPermissionsStatus, so the two agree on which permissions count.
 * Nothing is cached, so each call queries the system again.
 */
package com.evledor.mobile.android.locn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.CLogger;

import mediapermissions.PermissionHelper;

import java.util.List;

public abstract class LocnPermissions extends PermissionHelper 
{
  public final static String TAG                    = "i";
  
  /**
   * These are non-final, but the arrays below copy their values when the class is initialised;
   * reassigning one later changes the equality checks but not the arrays.
   */
  public static String coarseLocationPermission     = "android.permission.ACCESS_COARSE_LOCATION"; 
  public static String fineLocationPermission       = "android.permission.ACCESS_FINE_LOCATION";
  
  private static final  String[]  locationPermissions = { 
                                                          coarseLocationPermission
                                                         ,fineLocationPermission
                                                       };
  
  private static final  String[]  coarseOnlyPermissions = { 
                                                              coarseLocationPermission
                                                          };

  private static final  String[]  fineOnlyPermissions   = { 
                                                              fineLocationPermission
                                                          };


  /**
   * The order of checks decides the result. For example, without the permission and with
   * requestIfNot false, it returns NOT_REQUESTED without looking for an activity. With a GPS
   * device, no grant, an activity present, a status other than 1 and a PermissionCallback
   * activity, it fires the request and returns REQUESTING_PERMS; the user's answer is not part of
   * this return value.
   */
  public static LocationPermissionState getLocnStatus( boolean requestIfNot )
  {
    if ( !deviceHasGps() )
      return LocationPermissionState.NO_GPS;
    
    if ( hasLocnPermissions() )
      return LocationPermissionState.PERMS_GRANTED;
    
    if ( !requestIfNot )
      return LocationPermissionState.NOT_REQUESTED;
    
    // get current activity and, if possible, request permissions
    AppCompatActivity acty = EvleDorApp.getCurrentAppCompatActivity();
    if ( null == acty )
      return LocationPermissionState.NO_ACTIVITY;
    
    // a status of 1 is treated as a refusal
    if ( 1 == getLocnPermissionsStatus( acty ) )
      return LocationPermissionState.PERMS_DENIED;
    
    // This must come before requestLocnPermissions, which casts the activity to
    // PermissionCallback.
    if ( !isCompatibleActivity( acty ) ) 
      return LocationPermissionState.INCOMPATIBLE_CLIENT;
    
    requestLocnPermissions( acty );
    
    return LocationPermissionState.REQUESTING_PERMS;
  }
  
  
  /**
   * Looks for GPS_PROVIDER among the providers that LocationManager lists. A null context, manager
   * or list, or any exception, gives false, and getRequiredPermissions then falls back to the
   * coarse permission only.
   */
  private static boolean hasFineGpsProvider()
  {
    final String methodName = "deviceHasFineGPSCapability";
    final String prefix = TAG + "." + methodName + " -- "; 
  
    try 
    {
      Context ctxt = getAppContext(); 
      if (ctxt == null)
        return false;
  
      LocationManager locnMgr = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
      if (locnMgr == null)
        return false;
  
      List<String> providers = locnMgr.getAllProviders();
      if (providers == null)
        return false;
      
      return providers.contains( LocationManager.GPS_PROVIDER );
    } 
    catch (Exception e)
    {
      CLogger.logWithPriority( TAG, Log.ERROR,
                               prefix + "problem: ", e);
    }
  
    return false;
  }
  
  
  /**
   * Checks the hardware feature flag, not the registered providers. A false result, including one
   * caused by a null context or an exception, makes getLocnStatus return NO_GPS.
   */
  public static boolean deviceHasGps()
  {
    final String methodName = "deviceHasGPSCapability";
    final String prefix = TAG + "." + methodName + " -- "; 
  
    try 
    {
      Context ctxt = getAppContext(); 
      if (ctxt == null)
        return false;
  
      PackageManager pm = ctxt.getPackageManager();
      return pm.hasSystemFeature( PackageManager.FEATURE_LOCATION_GPS );
    } 
    catch (Exception e)
    {
      CLogger.logWithPriority( TAG, 
          Log.ERROR,
          prefix + "problem: ", e);
    }
  
    return false;
  }
  
  
  private static Context getAppContext()
  {
    return EvleDorApp.getAppContext();
  }

  /**
   * On Android 12 and later both permissions are required. Earlier versions require only fine when
   * a GPS provider exists, and only coarse otherwise. The shared static arrays are returned
   * themselves, so changing an element changes later results.
   */
  public static String[] getRequiredPermissions() 
  {
    if (isAndroid12OrLater())
      return locationPermissions;
    else 
    {
      if ( hasFineGpsProvider() )
        return fineOnlyPermissions;
      else 
        return coarseOnlyPermissions;
    }
  }

  protected static boolean isAndroid12OrLater() 
  {
      // VERSION_CODES.S is API level 31, which is Android 12.
      return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
  }
  

  /** 
   * Query whether the app has been granted the required location permissions
   * 
   * @return TRUE when the required permissions are granted; FALSE otherwise
   */
  public static boolean hasLocnPermissions()
  {
    final String methodName = "hasLocnPermissions";
    final String prefix = TAG + "." + methodName + " -- "; 
        
    final Context ctxt = getAppContext();
    
    if ( ctxt == null ) {
      CLogger.log( TAG, Log.ERROR,
                   prefix + "WARN: context is presently null. Returning false");
      
      return false;
    }

    boolean hasFinePerm   = false;
    boolean hasCoarsePerm = false;
  
    // Before Android 12 the array has a single entry, so at most one of the two flags is ever set;
    // the other stays false.
    final String[] permissions = getRequiredPermissions();
    if ( null != permissions )
    {
      for ( String permission : permissions )
      {
        if ( fineLocationPermission.equals( permission ) ) 
          hasFinePerm = PermissionHelper.hasPermission( ctxt, permission );
        else if ( coarseLocationPermission.equals( permission ) ) 
          hasCoarsePerm = PermissionHelper.hasPermission( ctxt, permission );
      }
    }

    // Android 12 or later needs both permissions; earlier versions need either one
    boolean isA12OrLater = isAndroid12OrLater();
    // This mirrors getRequiredPermissions: both permissions are needed when both were required,
    // and either one is enough when only one was required.
    if (isA12OrLater)
    {
      return (hasFinePerm && hasCoarsePerm);
    }
    else
    {
      return (hasFinePerm || hasCoarsePerm);
    }
  }
  
  
  /**
   * A null activity yields false, because instanceof is false for null.
   */
  public static boolean isCompatibleActivity( AppCompatActivity acty )
  {
    if ( acty instanceof PermissionCallback )
      return true;
    
    return false;
  }

  
  /**
   * Returns PERMISSION_GRANTED at once if access is already granted, and PERMISSION_DENIED for a
   * null activity. Otherwise it asks PermissionHelper for the status of each required permission
   * and combines the two. For example, on Android 12 or later, if the fine permission reports 1
   * the result is whatever the coarse permission reported.
   */
  protected static int getLocnPermissionsStatus( final Activity acty )
  {
    final String methodName = "locnPermissionsStatus";
    final String prefix = TAG + "." + methodName + " -- "; 
        
    if ( hasLocnPermissions() )   // before going further, grant status if granted
      return PackageManager.PERMISSION_GRANTED;
    
    if ( acty == null ) 
    {
      CLogger.log( TAG, Log.ERROR,
                   prefix + "WARN: acty is presently null. Returning false" );
      return PackageManager.PERMISSION_DENIED;
    }

    // Both values start at PERMISSION_DENIED, so a permission that is not required counts as
    // denied when they are combined.
    int finePermStatus   = PackageManager.PERMISSION_DENIED;
    int coarsePermStatus = PackageManager.PERMISSION_DENIED;
  
    final String[] permissions = getRequiredPermissions();
    if ( null != permissions )
    {
      for ( String permission : permissions )
      {
        if ( fineLocationPermission.equals( permission ) ) 
          finePermStatus = PermissionHelper.getPermissionStatus( acty, permission );
        else if ( coarseLocationPermission.equals( permission ) ) 
          coarsePermStatus = PermissionHelper.getPermissionStatus( acty, permission );
      }
    }
    
    // both still denied -> denied
    if (    ( PackageManager.PERMISSION_DENIED == finePermStatus        ) 
         && ( PackageManager.PERMISSION_DENIED == coarsePermStatus      )  )
      return PackageManager.PERMISSION_DENIED;

    // fine status of 1 -> return coarse perms disposition
    if ( 1 == finePermStatus )
      return coarsePermStatus;

    // otherwise -> return fine perms disposition
    return finePermStatus; 
  }


  /**
   * Request one or more android permissions
   */
  public static void requestLocnPermissions( AppCompatActivity acty ) 
  {
    // No dialog is shown here. The tag "LocnPerms" and the required permissions are handed to the
    // activity's PermissionCallback.onPermissionsResult. A null activity, or one that is not a
    // PermissionCallback, throws inside the try and is only logged, which is why getLocnStatus
    // checks isCompatibleActivity first.
    final String methodName = "requestLocnPermissionDialog";
    final String prefix = TAG + "." + methodName + " -- "; 
        
    try 
    {
      ((PermissionCallback) acty).onPermissionsResult( "LocnPerms",
                                                       getRequiredPermissions() );
    } 
    catch (Exception e)
    {
      CLogger.logWithPriority( TAG, Log.ERROR,
          prefix + "problem: ", e );
    }
  }


}
