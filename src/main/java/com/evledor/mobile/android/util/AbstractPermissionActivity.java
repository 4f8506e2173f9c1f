package com.evledor.mobile.android.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Generic Activity that handles the permission request flow for derived classes.
 * (i.e. It handles checking for/requesting a set of permissions).
 * In particular, it handles the following:
 * <pre>
 *   a) It checks if all required permissions have been granted, and if so invokes an override-able method
 *      in the subclass to indicate such. Else,
 *   b) Launch the Android supplied permission dialog to present to the user the problematic permissions
 *      and request their resolution.
 *   c) Calls back when any of the requested permissions has been denied
 * </pre>
 *
 * When all requested permissions are approved then 'onPermissionsGranted()' is invoked.
 * This class provides virtual methods( i.e. no-op) for the following:
 * <pre>
 *    onPermissionsGranted
 *    onPermissionsDenied
 * </pre>
 *
 * Note - there are situations where a requested permission may be denied without the requester
 * seeing a dialog indicating a grant or denial decision like when the 'deny with don't show this
 * again' selected.
 *
 */
public abstract class AbstractPermissionActivity extends PWFragmentActivityBase {

    /**
     * Bundle key that keeps permissionRequested across recreation, so rotating while the system
     * dialog is up does not launch a second request.
     */
    private static final String STATE_IN_PERMISSION = "inPermission";
    private static final int REQUEST_PERMISSION = 26496;
    private final static String TAG = AbstractPermissionActivity.class.getSimpleName();
    /**
     * Set once a request has been launched; onCreate never requests again while it is true.
     */
    private boolean permissionRequested = false;
    private Bundle savedState;
    private ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Returns true for an empty array, so a subclass that requires nothing goes straight to
     * onPermissionsGranted.
     */
    private boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets up the launcher used for the permission dialog. The callback uses a map that
     * associates a permission with a boolean to indicate approval.
     */
    @Override
    protected void registerDevOptionsLauncher() {
        // The launcher is registered here, ahead of any request, because AndroidX only allows
        // registerForActivityResult before the activity is started; requestMissingPermissions logs
        // and returns while it is still null.
        super.registerDevOptionsLauncher();
        permissionLauncher = registerForActivityResult (new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(@Nullable Map<String, Boolean> result) {
                permissionRequested = false;
                // A null result calls neither callback.
                if (result == null) {
                    return;
                }

                try {
                    // An empty result map leaves allGranted true, so it is reported as granted.
                    boolean allGranted = true;
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        String permission = entry.getKey();
                        Boolean granted = entry.getValue();
                        // A null Boolean would throw on unboxing; the catch below then swallows it
                        // and neither callback runs.
                        allGranted = allGranted && granted;
                        // stop at the first denial
                        if (!allGranted) {
                            break;
                        }
                    }
                    if (!allGranted) {
                        AbstractPermissionActivity.this.onPermissionsDenied();
                    } else {
                        AbstractPermissionActivity.this.onPermissionsGranted();
                    }
                } catch (Exception e) {
                    // Exceptions thrown by the subclass callbacks also land here and are only
                    // logged.
                    CLogger.logWithPriority(TAG, Log.ERROR, "<ForegroundLocnLauncher>.onActivityResult -- problem: ", e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        final Intent tgtIntent = getIntent();
        // The EXIT_APP extra finishes the activity before any permission check or callback.
        if (tgtIntent.getBooleanExtra("com.evledor.mobile.android.EXIT_APP", false)) {
            finish();
            return;
        }

        // restore state/data for the activity, if any
        if (savedState != null) {
            // Must be restored before the check below, or a recreated activity would ask again
            // while the first request is still pending.
            permissionRequested = savedState.getBoolean(STATE_IN_PERMISSION, false);
        }

        final String[] requiredPermissions = getRequiredPermissions();
        final boolean hasAllPermissions = hasAllPermissions(requiredPermissions);
        // Runs on every creation, including recreation, so onPermissionsGranted can fire more than
        // once per activity.
        if (hasAllPermissions) {
            // we're all set ...
            onPermissionsGranted();
        } else if (!permissionRequested) {
            // We're good to go, since no outstanding permission request
            permissionRequested = true;
            // When a request is already pending, nothing is done here; its result still arrives
            // through the launcher callback.
            requestMissingPermissions();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IN_PERMISSION, permissionRequested);
    }

    /**
     * This is a method provided as a courtesy only.
     * Derived classes can choose to override it, if they need to take some action when the required
     * permissions are not granted.
     */
    protected void onPermissionsDenied() {
    }

    /**
     * This is a method provided as a courtesy only.
     * Derived classes can choose to override it, if they need to enable some functionality based on
     * the permissions granted.
     */
    protected void onPermissionsGranted() {
    }

    /**
     * Call to kick off async request for outstanding permissions(if any)
     */
    protected void requestMissingPermissions() {
        final String methodTag = TAG + ".requestPermsDialog -- ";
        if (permissionLauncher == null) {
            CLogger.log(TAG, Log.ERROR, methodTag+ "launcher not set!");
            return;
        }

        final String[] requiredPermissions = getRequiredPermissions();
        // Only the permissions not yet held are asked for; a null array counts as zero, and no
        // dialog is shown then.
        final String[] permsToAsk = filterUngrantedPermissions(requiredPermissions);

        final int numToAsk = permsToAsk == null ? 0 : permsToAsk.length;
        if (numToAsk == 0) {
            CLogger.log(TAG, Log.VERBOSE, methodTag + "no outstanding permissions to request. Won't launch the dialog");
            return;
        }
        permissionLauncher.launch(permsToAsk);
    }

    // asks the derived class for all the permissions they require.
    protected abstract String[] getRequiredPermissions();
}
