/*
 * Base activity that keeps track of the resumed screen, queues server tasks and handles permission
 * requests, taking task results as a TaskListener. onResume and onPause set and clear
 * PWActivityRef, and updateData uses that reference to choose the listener for its request. For
 * permissions, onPermissionsResult filters out granted entries, remembers the request name in
 * pendingPermsRequest and launches permsRequestLauncher; its callback reads and clears that name
 * and routes a location answer to onLocnPermissionsGranted or onLocnPermissionsDenied. A second
 * launcher checks storage permissions and calls onPermissionsGranted or onPermissionsDenied. Both
 * launchers exist only after registerDevOptionsLauncher has run, and notification registration
 * state lives in a static flag shared by all instances.
 */
package com.evledor.mobile.android.menu;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evledor.mobile.android.locn.LocationPermissionState;
import com.evledor.mobile.android.locn.LocnPermissions;
import com.evledor.mobile.android.locn.PermissionCallback;
import com.evledor.mobile.android.notify.PWRegistrationManager;
import com.evledor.mobile.android.notify.RegistrationStatus;
import com.evledor.mobile.android.pref.mgr.ForecastHelper;
import com.evledor.mobile.android.pref.mgr.ForecastManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.PWActivityRef;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.task.BackgroundTask;
import com.evledor.task.BulkServerRequest;
import com.evledor.task.ForecastRefreshRequest;
import com.evledor.task.RefreshType;
import com.evledor.task.TaskListener;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.PWLoginHelper;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import app.login.tasks.FetchLocationInfoTask;

import java.util.Map;

import org.json.JSONArray;

/**
 * The root of all Activities in this App that can react to changes in the Data Manager
 *
 */
public abstract class DataChangeListeningActivity extends PWFragmentActivityBase implements TaskListener, PermissionCallback {
    private static final String TAG = "DataChangeListeningActivity";
    private static final String FCM_TAG = "PW.FCMReg";
    /**
     * Static, so one flag covers every instance; onTaskError sets it to true.
     */
    private static volatile boolean dataErrorFlag;

    /**
     * Storage permissions that permissionLauncher's callback checks; both must be granted for
     * onPermissionsGranted to run.
     */
    public static String writeStoragePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static String readStoragePermission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Raw-typed launcher for the storage permissions; its callback casts the result to a Map
     * before checking it.
     */
    private ActivityResultLauncher permissionLauncher;
    // asks for the permissions handed to onPermissionsResult (location, media)
    private ActivityResultLauncher<String[]> permsRequestLauncher;
    /**
     * Name of the request awaiting an answer; only one is held, so a second launch before the
     * first answer replaces it.
     */
    private volatile String pendingPermsRequest;

    private static void setDataErrorFlag(boolean dataErrorFlag) {
        DataChangeListeningActivity.dataErrorFlag = dataErrorFlag;
    }

    /**
     * Queues a single BulkServerRequest for three data keys; the listener is the resumed
     * DataChangeListeningActivity, or null when none is resumed.
     */
    public static void updateData() {
        try {
            JSONArray ja = new JSONArray().put("PageUrlMappings").put("WorldMagneticModel");

            ja.put("PredefinedBoatPolars");

            BulkServerRequest req = new BulkServerRequest(ja);
            req.setPassThrough(false);
            EvleDorApp.addTask(req, getCurrentActivity());
            JSONUtils.cleanupJSONArray(ja); // clean up memory

        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "Something went wrong in updateData", e);
        }
    }

    /**
     * Null when there is no PWActivityRef or the tracked activity is of another type.
     */
    private static DataChangeListeningActivity getCurrentActivity() {
        DataChangeListeningActivity dchActivity = null;
        PWActivityRef pwRef = PWActivityRef.getInstance();

        if (pwRef != null) {
            Activity activity = pwRef.getActivity();

            if (activity instanceof DataChangeListeningActivity) {
                dchActivity = (DataChangeListeningActivity) activity;
            }
        }

        return dchActivity;
    }

    /**
     * A null activity clears the reference instead of storing null.
     */
    private static void setCurrentActivity(DataChangeListeningActivity activity) {
        // track activity that is in view...
        PWActivityRef ref = PWActivityRef.getInstance();
        if (ref != null) {
            if (activity != null) {
                ref.setActivity(activity);
            } else {
                // clear the current activity
                ref.clearActivity();
            }
        }
    }

    public void requestLocations() {
        requestLocations(true);
    }

    /**
     * Queues a FetchLocationInfoTask with a null listener, so this activity's task callbacks are
     * not passed for it; the refresh argument is not read.
     */
    public void requestLocations(boolean refresh) {
        try {
            FetchLocationInfoTask runner = new FetchLocationInfoTask(false);
            EvleDorApp.addTask(runner, null);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "requestLocations #2 -- " + "Something went wrong requesting 'locations' from server", e);
        }
    }

    /**
     * Refreshes the current location's forecasts that are due (nothing is forced); results reach
     * this activity's onTaskComplete.
     */
    protected void refreshRecentData() {
        try {
            ForecastHelper.updateForecasts(this, false);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "refreshRecentData -- problem: ", e);
        }
    }

    /**
     * Hook: adds this screen's fragments; runs once the content view exists (after onCreateContent).
     */
    protected void addFragments() {
    }

    @Override
    protected void onBeforeSetup() {
        super.onBeforeSetup();
        addFragments();
    }

    /**
     * True when the location permissions this device needs are granted.
     */
    protected boolean isLocationEnabled() {
        return LocnPermissions.hasLocnPermissions();
    }

    /**
     * Asks for the location permissions (through onPermissionsResult). Granted at once or refused
     * without a dialog (no GPS, refused before, no activity) ends in the matching hook.
     */
    protected void enableLocation() {
        // PERMS_GRANTED runs the granted hook now; REQUESTING_PERMS calls no hook here and waits
        // for the launcher's answer; any other state runs the denied hook.
        LocationPermissionState state = LocnPermissions.getLocnStatus(true);
        CLogger.log(TAG, Log.DEBUG, "enableLocation -- state: " + state);

        if (LocationPermissionState.PERMS_GRANTED == state) {
            onLocnPermissionsGranted();
        } else if (LocationPermissionState.REQUESTING_PERMS != state) {
            onLocnPermissionsDenied();
        }
    }

    /**
     * A permission request (LocnPermissions, MediaPermissions): the permissions not yet granted
     * are asked for; the location request's answer goes to onLocnPermissionsGranted/Denied.
     */
    @Override
    public void onPermissionsResult(String requestName, String[] permissions) {
        // When nothing is left ungranted, only a location request fires a hook; other requests end
        // silently.
        String[] ungranted = filterUngrantedPermissions(permissions);

        if (ungranted.length == 0) {
            if (PermissionCallback.LOCN_PERMS.equals(requestName)) {
                onLocnPermissionsGranted();
            }
            return;
        }

        // Before registerDevOptionsLauncher has run the launcher is null, so the request is
        // dropped with a log and no hook is called.
        if (permsRequestLauncher == null) {
            CLogger.log(TAG, Log.ERROR, "onPermissionsResult -- launcher not set; can't request: " + requestName);
            return;
        }

        // Set before launching so the launcher's callback can tell which request it is answering.
        pendingPermsRequest = requestName;
        permsRequestLauncher.launch(ungranted);
    }

    /**
     * DataChangeListeningActivity -- Override to use the GPS/Locn permission(s) once granted
     */
    protected void onLocnPermissionsGranted() {
        CLogger.log(TAG, Log.DEBUG, "onLocnPermissionsGranted -- GPS/Locn permission(s) were granted");
    }

    /**
     * DataChangeListeningActivity -- Override to manage GPS/Locn permission(s) that were not granted
     */
    protected void onLocnPermissionsDenied() {
        CLogger.log(TAG, Log.WARN, "onLocnPermissionsDenied -- GPS/Locn permission(s) were NOT granted");
    }

    /**
     * Dialog results (BaseDialogFragment.ResultListener) no subclass handles are only logged;
     * subclasses handle their own request codes and call super for the rest.
     */
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        CLogger.debugTagged(TAG, getClassSimpleName() + ".onDialogResult -- requestCode: " + requestCode + " ; resultCode: " + resultCode);
    }

    public void logoutUser(String logoutMsg) {
        // Unregisters from notifications first, then hands over to the login flow with the given
        // reason.
        unregisterForNotifications();
        PWLoginHelper.startLoginWithReason(this, logoutMsg);
    }

    /**
     * Passes this activity as listener, so the result arrives in onTaskComplete or onTaskError.
     */
    public void requestUserForecastKeys(RefreshType refreshType) {
        try {
            JSONArray ja = new JSONArray().put("UserForecastKeys");
            EvleDorApp.addTask(new ForecastRefreshRequest(ja, refreshType), this);
            JSONUtils.cleanupJSONArray(ja); // clean up memory
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "Something went wrong requesting 'user forecast keys' from server", e);
        }
    }

    /**
     * Applies the status in order: success sets the flag, then invalid or delayed clears it, so a
     * status that is both ends cleared. Not supported only logs; registered and not failed only
     * logs; every other case calls registerForFCM. Example: a delayed status clears the flag and
     * triggers a new registration.
     */
    public synchronized void registerForNotifications() {
        try {

            RegistrationStatus rs = PWRegistrationManager.getRegistrationStatus();
            String rsStr = rs == null ? "-null-" : rs.toString();

            if (rs.success()) {
                notificationsRegistered = true;
            }

            if (rs.isInvalid() || rs.isDelayed()) {
                notificationsRegistered = false;
            }

            boolean isNoSupport = rs.notSupported();
            boolean hasFailed = rs.failed();

            if (isNoSupport) {
                CLogger.log(FCM_TAG, Log.DEBUG, "DataChangeListeningActivity.registerForNotifications -- FCM not supported!");
            } else if (notificationsRegistered && !hasFailed) {
                CLogger.log(FCM_TAG, Log.INFO, "DataChangeListeningActivity.registerForNotifications -- Attempting to re-register? State: " + rsStr);
            } else {
                CLogger.log(FCM_TAG, Log.INFO, "DataChangeListeningActivity.registerForNotifications -- Attempting to register for FCM; State: " + rsStr);

                PWRegistrationManager.registerForFCM();
            }

        } catch (Exception e) {
            CLogger.logWithPriority(FCM_TAG, Log.ERROR, "Something went wrong registering for 'notifications' from server: ", e);
        }
    }

    /**
     * Unregisters and clears the flag only when FCM is supported; otherwise the flag is left as it
     * was.
     */
    public synchronized void unregisterForNotifications() {
        try {
            RegistrationStatus rs = PWRegistrationManager.getRegistrationStatus();
            String rsStr = rs == null ? "-null-" : rs.toString();

            if (!rs.notSupported()) {
                PWRegistrationManager.unregisterForFCM();
                notificationsRegistered = false;
            }
        } catch (Exception e) {
            CLogger.logWithPriority(FCM_TAG, Log.ERROR, "Something went wrong unregistering for 'notifications' from server: ", e);
        }
    }

    /**
     * Static and volatile, so all instances see the same registration state.
     */
    private static volatile boolean notificationsRegistered;

    @Override
    protected void initActivity() {
        super.initActivity();
        // Runs after the base class's initialisation.
        ForecastManager.showRefreshState();
    }

    @Override
    protected void registerDevOptionsLauncher() {
        super.registerDevOptionsLauncher();

        permissionLauncher = registerForActivityResult(new RequestMultiplePermissions(),
                new ActivityResultCallback() {
                    public void handleResult(Map<String, Boolean> isGranted) {
                        if (isGranted == null)
                            return;

                        try {
                            // A missing entry counts as refused; both read and write must be true,
                            // otherwise onPermissionsDenied runs.
                            Boolean isReadGranted = isGranted.getOrDefault(readStoragePermission, Boolean.FALSE);
                            Boolean isWriteGranted = isGranted.getOrDefault(writeStoragePermission, Boolean.FALSE);

                            if (isReadGranted != null && isReadGranted && isWriteGranted != null && isWriteGranted) {
                                onPermissionsGranted();
                            } else {
                                onPermissionsDenied();
                            }
                        } catch (Exception e) {
                            CLogger.logWithPriority(TAG, Log.ERROR, "" +
                                    "<GPXExportPermissionsLauncher>.onActivityResult -- problem: ", e);
                        }
                    }

                    @Override
                    public void onActivityResult(Object result) {
                        handleResult((Map<String, Boolean>) result);
                    }
                });

        // Answers the launches made by onPermissionsResult.
        permsRequestLauncher = registerForActivityResult(new RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> isGranted) {
                        // Read and cleared together, so a later answer with no pending request has
                        // a null name and is only logged.
                        String requestName = pendingPermsRequest;
                        pendingPermsRequest = null;

                        try {
                            // Only the location request has hooks; the others check again when next needed.
                            if (PermissionCallback.LOCN_PERMS.equals(requestName)) {
                                // Checks again through LocnPermissions rather than the returned
                                // map, so the hook follows the full set of location permissions
                                // LocnPermissions requires.
                                if (LocnPermissions.hasLocnPermissions()) {
                                    onLocnPermissionsGranted();
                                } else {
                                    onLocnPermissionsDenied();
                                }
                            } else {
                                CLogger.log(TAG, Log.DEBUG, "<PermsRequestLauncher>.onActivityResult -- " + requestName + ": " + isGranted);
                            }
                        } catch (Exception e) {
                            CLogger.logWithPriority(TAG, Log.ERROR, "<PermsRequestLauncher>.onActivityResult -- problem: ", e);
                        }
                    }
                });
    }

    /**
     * DataChangeListeningActivity -- Override to manage any new GPX export permissions obtained
     */
    protected void onPermissionsGranted() {
        final String fName = "DataChangeListeningActivity.onGPXExportPermissionsGranted -- ";
        CLogger.verbose(TAG, fName + "GPS/Locn permission(s) were granted");
        // Resumes a pending route export on the content fragment, if this screen has one.
        ContentFragment cf = getContentFragment();
        if (cf != null) {
            cf.runPendingExportRoute();
        }
    }

    /**
     * DataChangeListeningActivity -- Override to manage GPS/Locn permission(s) that were not granted
     */
    protected void onPermissionsDenied() {
        final String fName = "DataChangeListeningActivity.onLocnPermissionsGranted -- ";
        CLogger.log(TAG, Log.WARN, fName + "GPS/Locn permission(s) were NOT granted");
    }

    @Override
    public void onTaskComplete(BackgroundTask forTask) {
        // Default handling only logs the task's class name; subclasses override it to use the
        // data.
        String taskName = forTask.getClass().getSimpleName();
        CLogger.debugTagged(TAG, getClassSimpleName() + " -- data updates completed for " + taskName + ". Do something useful ;-)");
    }

    @Override
    public void onFinished() {
        CLogger.warn(TAG, getClassSimpleName() + ".notifyUpdated() -- are updates are being ignored?");
    }

    @Override
    public void onStatus(String status) {
        CLogger.debugTagged(TAG, getClassSimpleName() + ".notifyPageRefresh() -- this page's data was refreshed: " + status);
    }

    @Override
    public void onTaskError(BackgroundTask forTask, String error) {
        // Every task failure sets the shared error flag, whichever instance was the listener.
        DataChangeListeningActivity.setDataErrorFlag(true);

        CLogger.debugTagged(TAG, getClassSimpleName() + ".notifyError() -- async task '" + forTask.getClass().getSimpleName() + "'' failed: " + error);
    }

    @Override
    public void onPause() {
        // Cleared before the base pause so that updateData, from this point on, no longer uses
        // this activity as its listener.
        DataChangeListeningActivity.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Becomes the tracked activity before the base resume runs.
        DataChangeListeningActivity.setCurrentActivity(this);
        super.onResume();
    }

    /**
     * Gain access to the specific content fragment (if relevant)
     */
    protected abstract ContentFragment getContentFragment();
}
