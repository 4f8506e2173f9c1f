package app.push.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.locn.PermissionCallback;
import com.evledor.mobile.android.util.CLogger;

import mediapermissions.PermissionHelper;

public abstract class NotifyPermissions extends PermissionHelper {

    public static final String TAG = "b";

    /**
     * Every result except PERMS_GRANTED means the permission is not held yet; request only decides
     * whether a dialog may be triggered.
     */
    public static PermissionStatus getPermissionStatus(boolean request) {
        if ( hasPermissions() ) {
            return PermissionStatus.PERMS_GRANTED;
        }

        if ( !request ) {
            // No permission and there's no request for one --- client must request it. Deemed NOT-GRANTED!
            return PermissionStatus.NOT_REQUESTED;
        }

        // Must do things to request appropriate permission ...

        final AppCompatActivity acty = EvleDorApp.getCurrentAppCompatActivity();

        if ( acty == null ) {
            // We could not request one! Deemed NOT-GRANTED!
            return PermissionStatus.NO_ACTIVITY;
        }

        int notifyPermsStatus = getNotifyPermissionsStatus(acty);

        // Only a status of 1 stops here; any other value, including the -1 fallback, goes on to a
        // request.
        if ( notifyPermsStatus == 1 ) {
            // We know it was denied ... no need to request!? Deemed NOT-GRANTED!
            return PermissionStatus.PERMS_DENIED;
        }

        if ( !isActivityCompatible(acty) ) {
            // Client does not implement the PermissionCallback! Deemed NOT-GRANTED!
            return PermissionStatus.INCOMPATIBLE_CLIENT;
        }

        // Hands the request to the activity; the outcome is not known when this returns.
        requestPermissionDialog(acty);

        // Called the client, so he has 'a way!' Deemed NOT-GRANTED!
        return PermissionStatus.REQUESTING_PERMS;
    } // END getPermissionStatus


    /**
     * Returns null below Android 13 (TIRAMISU), where notifications need no runtime permission, so
     * callers must handle null.
     */
    public static String[] getDesiredPermissions() {
        if ( requiresNotifyPermission() ) {
            return new String[]{ Manifest.permission.POST_NOTIFICATIONS };
        }
        else {
            return null;    // Nothing - we should have permission!
        }
    } // END getDesiredPermissions


    /**
     * False when there is no app context; true on devices below Android 13 without checking
     * anything further.
     */
    public static boolean hasPermissions() {
        final String m = TAG + ".hasPermissions -- ";
        final Context context = EvleDorApp.getAppContext();

        if ( context == null ) {
            CLogger.log(TAG, Log.ERROR, m+"WARN: context is presently null. Returning false");
            return false;
        }

        if ( !requiresNotifyPermission() ) {
            return true;
        }

        final String[] permsArr = getDesiredPermissions();

        // Not null here, because requiresNotifyPermission was true, but checked anyway.
        if ( permsArr != null  ) {
            boolean foundACCESS_NOTIFICATION_POLICY = false;

            // Only POST_NOTIFICATIONS counts; if it appeared twice, the last entry's result would
            // win.
            for (final String perm : permsArr) {
                if (Manifest.permission.POST_NOTIFICATIONS.equals(perm)
                   ) {
                    foundACCESS_NOTIFICATION_POLICY = PermissionHelper.hasPermission(context, perm);
                }
            } // END For: each perm in permsArr

            return foundACCESS_NOTIFICATION_POLICY;
        }

        return false;
    } // END hasPermissions


    public static boolean isActivityCompatible(final AppCompatActivity acty) {
        return (acty instanceof PermissionCallback);
    }


    /**
     * API 33 and up need POST_NOTIFICATIONS granted at runtime.
     */
    public static boolean requiresNotifyPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
    }


    /**
     * Gives PERMISSION_GRANTED when already held, -1 with no activity or no permission list,
     * otherwise permissionStatus for POST_NOTIFICATIONS.
     */
    protected static int getNotifyPermissionsStatus(final Activity acty) {
        final String m = TAG + ".notifyPermissionsStatus -- ";

        // Checked first, so devices below Android 13 with a context report granted, even though
        // getDesiredPermissions is null there.
        if ( hasPermissions() ) {
            return PackageManager.PERMISSION_GRANTED;
        }

        if ( acty == null ) {
            CLogger.log(TAG, Log.ERROR, m+"WARN: acty is presently null. Returning false");
            return -1;
        }

        final String[] permsArr = getDesiredPermissions();

        if ( permsArr != null  ) {
            int policyStatus = -1;

            for (final String perm : permsArr) {
                if (Manifest.permission.POST_NOTIFICATIONS.equals(perm)
                    ) {
                    policyStatus = PermissionHelper.getPermissionStatus(acty, perm);
                }
            } // END For: each perm in permsArr

            return policyStatus;
        }

        CLogger.log(TAG, Log.ERROR, m+"WARNING: getDesiredPermissions returned 'null', but we expect otherwise!?");

        return -1;
    } // END getNotifyPermissionsStatus


    /**
     * The cast is unchecked; an activity that is not a PermissionCallback throws
     * ClassCastException, which is caught and logged below.
     */
    public static void requestPermissionDialog(final AppCompatActivity acty) {
        final String m = TAG + ".requestPermissionDialog -- ";

        try {
            final PermissionCallback permRequester = ((PermissionCallback) acty);
            permRequester.onPermissionsResult(PermissionRequester.PUSHNOTIFY_PERMS, getDesiredPermissions());
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, m+"problem: ", ex);
        }
    } // END requestPermissionDialog

}
