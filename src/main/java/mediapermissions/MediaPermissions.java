/*
 * Checks and requests the image-read permission needed for uploads from a web page.
 * checkUploadPermissions walks a fixed ladder: already granted, permission list available, request
 * allowed, current activity present, not refused before, and activity able to take the request.
 * The first failing step decides the result. The request itself is handed to the current activity
 * as a PermissionCallback under MEDIA_PERMS, so REQUESTING_PERMS means only that the request was
 * passed on. The status helpers build on PermissionHelper's three-way status.
 */
package mediapermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.locn.PermissionCallback;
import com.evledor.mobile.android.util.CLogger;

/**
 * Permission needed to upload images from the device to a web page (read access to the
 * device's images). Requests go through the current activity when it is a
 * {@link PermissionCallback}, under the request name {@link #MEDIA_PERMS}.
 */
public abstract class MediaPermissions extends PermissionHelper {

    public static final String TAG = "m";

    /** Request name handed to {@link PermissionCallback#onPermissionsResult(String, String[])}. */
    public static final String MEDIA_PERMS = "MediaPerms";

    /**
     * Every result except PERMS_GRANTED means the permission is not held yet; request only decides
     * whether a dialog may be triggered.
     */
    public static PermissionRequestResult checkUploadPermissions(boolean request) {
        if ( hasPermissions() ) {
            return PermissionRequestResult.PERMS_GRANTED;
        }

        final String[] permissions = getDesiredPermissions();
        if ( permissions == null ) {
            return PermissionRequestResult.NOT_SUPPORTED;
        }

        // With request set to false the method only reports, so callers can test the permission
        // without showing a dialog.
        if ( !request ) {
            return PermissionRequestResult.NOT_REQUESTED;
        }

        final AppCompatActivity acty = EvleDorApp.getCurrentAppCompatActivity();
        if ( acty == null ) {
            return PermissionRequestResult.NO_ACTIVITY;
        }

        // a refusal already given is not asked again
        if ( getMediaPermissionsStatus(acty) == PERMISSION_REFUSED ) {
            return PermissionRequestResult.PERMS_DENIED;
        }

        if ( !(acty instanceof PermissionCallback) ) {
            return PermissionRequestResult.INCOMPATIBLE_CLIENT;
        }

        // An exception from the activity is logged, and the method still returns REQUESTING_PERMS.
        try {
            ((PermissionCallback) acty).onPermissionsResult(MEDIA_PERMS, permissions);
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".checkUploadPermissions -- problem: ", ex);
        }

        return PermissionRequestResult.REQUESTING_PERMS;
    }

    /**
     * Android 13 and later split image access into its own permission; earlier versions use read
     * access to external storage.
     */
    public static String[] getDesiredPermissions() {
        // TIRAMISU is API 33 (Android 13); each branch returns a single permission.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            return new String[]{ Manifest.permission.READ_MEDIA_IMAGES };
        }
        return new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    /**
     * False when there is no app context.
     */
    public static boolean hasPermissions() {
        final Context context = EvleDorApp.getAppContext();
        // Uses the application context rather than an activity, so it needs no screen in front.
        if ( context == null ) {
            CLogger.log(TAG, Log.ERROR, TAG + ".hasPermissions -- WARN: context is presently null. Returning false");
            return false;
        }

        final String[] permissions = getDesiredPermissions();
        if ( permissions == null ) {
            return false;
        }
        // Every listed permission must be granted; the first missing one returns false.
        for ( String permission : permissions ) {
            if ( !hasPermission(context, permission) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the user refused the permission before and Android asks for an explanation
     * before asking again.
     */
    public static boolean shouldShowRationale() {
        final AppCompatActivity acty = EvleDorApp.getCurrentAppCompatActivity();
        // When there is no current activity, the result is false.
        return ( acty != null ) && ( getMediaPermissionsStatus(acty) == PERMISSION_REFUSED );
    }

    /**
     * Images are picked with the Android photo picker when the device has one; it needs no
     * permission.
     */
    public static boolean usePhotoPicker() {
        // Depends only on the device and AndroidX, not on any permission state.
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable();
    }

    /**
     * The worst status of the desired permissions: PERMISSION_GRANTED only when all are held.
     */
    protected static int getMediaPermissionsStatus(final Activity acty) {
        final String[] permissions = getDesiredPermissions();
        if ( permissions == null ) {
            return PackageManager.PERMISSION_DENIED;
        }
        // Starts at GRANTED and is lowered by each non-granted status. REFUSED returns at once
        // because it outranks DENIED. Example: a permission that was never asked gives
        // PERMISSION_DENIED (-1); one refused with a rationale pending gives PERMISSION_REFUSED
        // (1).
        int status = PackageManager.PERMISSION_GRANTED;
        for ( String permission : permissions ) {
            final int permStatus = getPermissionStatus(acty, permission);
            if ( permStatus == PERMISSION_REFUSED ) {
                return PERMISSION_REFUSED;
            }
            if ( permStatus != PackageManager.PERMISSION_GRANTED ) {
                status = permStatus;
            }
        }
        return status;
    }
}
