/*
 * Hosts a locations list fragment where the user picks a current location, starts adding one with
 * GPS, or deletes one, and records what happened as flag strings that become the activity result
 * when it finishes. Connection-type callbacks refresh the fragment's context menu on the main
 * thread and schedule another network test five seconds later, so testing repeats while the type
 * keeps changing. A delete runs in order: notifyDeleting shows a progress dialog and starts
 * DeleteTimer, then a task callback or the timer's expiry calls notifyDeletionResult, which closes
 * the dialog and may show a failure dialog whose dismissal finishes the activity. Fields are
 * volatile because these callbacks can arrive off the main thread.
 */
package com.evledor.mobile.android.locn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.actionbar.ActionBarManager;
import app.login.tasks.LoginTask;
import app.session.DeleteTimer;
import app.session.WaitResult;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.menu.MainMenu;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.task.BackgroundTask;
import com.evledor.task.DeleteLocationRequest;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.KeyboardHelper;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.StatusBarHelper;
import com.evledor.util.UiUtils;

import java.util.ArrayList;

public class LocationsActivity extends DataChangeListeningActivity
        implements LocationsFragment.LocationsContract, DeleteTimer.DeleteListener, BaseDialogFragment.ResultListener, PWConnectionHelper.ConnectionTypeCallback {

    private static final String TAG = "LocationsActivity";

    /**
     * The same tag is used to add the fragment and to find it again for removal, so both uses must
     * stay identical.
     */
    private static final String TAG_LOCN_FRAGMENT = "locnFragTag";

    /**
     * Request code sent both in the dialog arguments and as the target callback code;
     * onDialogResult finishes the activity only when it gets this value back.
     */
    private static final int CONFIRM_DELETE_FAILED = 2004;

    /**
     * Sentinel for "no location"; deletion is detected with "greater than" this value, so any
     * stored id of 0 or more counts as a deleted location.
     */
    public static final long INVALID_LOCATION_ID = -1;

    /**
     * Seconds given to DeleteTimer.start; if no task result arrives first, onExpired reports a
     * timeout.
     */
    private static final int DELETION_TIMEOUT_SECS = 30;

    private volatile LocationsFragment locationsFragment;
    private volatile boolean pendingSelection;
    /**
     * Stays NO_RESULT until the first deletion result; only while it is NO_RESULT can a failure
     * dialog be shown, so a later timeout after a task result shows nothing.
     */
    private volatile WaitResult deleteResult = WaitResult.NO_RESULT;
    /**
     * Raw list of flag strings, turned into the result extra with ArrayList.toString, for example
     * "[locn_selected, locn_deleted]".
     */
    private volatile ArrayList locationFlags = new ArrayList();
    private volatile boolean locationsChanged;
    private volatile long lastLocationsVersion;

    private volatile boolean locationDeleted;
    private volatile boolean deleteInProgress;
    private volatile long deletedLocationId;
    private volatile long pendingLocationId;
    private volatile long locationIdBeforeDelete;

    private volatile boolean isStarted;
    private volatile boolean intentLaunched;

    private volatile AlertDialog waitDialog;

    private volatile PWConnectionHelper.PWConnectionType connectionType;

    /**
     * Registering in the constructor means connection callbacks can arrive before onCreate has
     * created the fragment, which is why onConnectionTypeChanged checks for a null fragment.
     */
    public LocationsActivity() {
        DeleteTimer.reset();

        PWConnectionHelper.addConnectionTypeCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the flags and sentinel ids so every new creation starts with an empty result.
        resetState2();

        // The fragment is placed in android.R.id.content, so it replaces the whole content view.
        addLocationsFragment();
    }

    @Override
    protected void onCreateContent() {

    }

    @Override
    protected void onStart() {
        super.onStart();

        // isStarted, together with a non-null fragment, decides whether onTaskComplete may call
        // into the fragment; finish sets it back to false.
        if (!isFinishing()) {
            isStarted = true;
        }

        CLogger.debugTagged(TAG, "onStart(" + getClassSimpleName() + ")... done.");
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onDestroy() {
        PWConnectionHelper.unRegisterNetworkCallback();

        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateConnectionState(LocationsFragment fragment, PWConnectionHelper.PWConnectionType connectionType) {
        // The context menu is refreshed first, whatever the connection state.
        fragment.refreshContextMenu();

        // A null type is handled as offline.
        if (connectionType != null && connectionType.isUsable()) {
            CLogger.log(TAG, Log.VERBOSE, "LocationsActivity.hasConnectionType -- online");
            setConnectionUsable(true);
        } else {
            CLogger.log(TAG, Log.VERBOSE, "LocationsActivity.hasConnectionType -- offline");
            setConnectionUsable(false);
        }
    }

    private void setConnectionUsable(boolean usable) {

    }

    @Override
    public void onConnectionTypeChanged(PWConnectionHelper.PWConnectionType connectionType) {
        String typeStr = (connectionType == null ? "-null-type-" : connectionType.toString());
        // Compared by reference, so the same type reported again returns early and schedules no
        // retest.
        boolean changed = (this.connectionType != connectionType);
        if (!changed) {
            return;
        }
        String changeStr = (changed ? " *CHANGED*" : " (unchanged)");
        if (changed) {
            CLogger.log(TAG, Log.ERROR, "LocationsActivity.hasConnectionType -- type: " + typeStr + changeStr);
        }

        final LocationsFragment fragment = getFragment();
        // Returning here, before the field is stored, means the type is not remembered, so a later
        // report of the same type still counts as a change.
        if (fragment == null) {
            CLogger.log(TAG, Log.ERROR, "LocationsActivity.hasConnectionType -- locn fragment is null!");
            return;
        }

        this.connectionType = connectionType;

        // Captures the parameter, not the field, so a posted update applies the type it was
        // created for.
        Runnable myRunnable = () -> LocationsActivity.this.updateConnectionState(fragment, connectionType);

        // run directly when already on the main thread, otherwise post to the main handler
        boolean fromMainThread = AppUtils.isOnMainThread();
        // The handler is only fetched off the main thread; if it comes back null there, the UI
        // update is dropped but the retest below is still scheduled.
        Handler handler = (fromMainThread ? null : AppUtils.getMainHandler());

        if (fromMainThread) {
            myRunnable.run();
        } else if (handler != null) {
            handler.post(myRunnable);
        }

        // Each accepted change queues another test five seconds later.
        scheduleNetworkRetest();
    }

    private void retestNetwork() {
        startNetworkTest();
    }

    private boolean isFragmentReady() {
        return (locationsFragment != null) && isStarted;
    }

    @Override
    protected int getMainContentId() {
        return R.id.locn_frag_layout;
    }

    private void addLocationsFragment() {

        // Exceptions are logged and swallowed; the field then still holds the new fragment even
        // though the commit may not have happened.
        try {
            FragmentTransaction ft = null;

            locationsFragment = new LocationsFragment();

            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, locationsFragment, TAG_LOCN_FRAGMENT);
            ft.commit();
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "LocationsActivity.addLocationsFragment -- problem ", ex);
        }
    }

    private void removeLocationsFragment() {

        if (locationsFragment == null) {
            return;
        }

        // look the fragment up by its tag and, if it exists, remove it...
        boolean failed = true;
        boolean exists = false;
        try {
            FragmentManager fm = getSupportFragmentManager();
            LocationsFragment fragLocn = ((fm != null) ? (LocationsFragment) fm.findFragmentByTag(TAG_LOCN_FRAGMENT) : null);
            exists = (fragLocn != null);
            // Committing after the state is saved would throw IllegalStateException, so the
            // removal is skipped and failed stays true.
            if (exists && !fm.isStateSaved()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragLocn);
                ft.commit();
                failed = false;
            }
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "removeLocationsFragment -- problem: ", ex);
        } finally {
            // Cleared in finally, so after any call, even a failed one, isFragmentReady returns
            // false.
            locationsFragment = null;
            String msg = "location fragment removed";
            // Produces "location fragment removed << FAILED" when the fragment existed but could
            // not be removed, or "did NOT exist" when the lookup found nothing.
            if (failed) {
                msg = msg + " << FAILED";
            } else if (!exists) {
                msg = "location fragment did NOT exist";
            }
            CLogger.log(TAG, Log.WARN, "removeLocationsFragment -- "+msg);
        }
    }

    @Override
    protected int getNavbarColor() {
        Context ctx = PWActivityBase.getAppContext();
        return UiUtils.getColor(ctx, R.color.locns_navbar_color);
    }

    @Override
    protected void configureActionBar(String title) {
        super.configureActionBar(title);

        //Set the summary message to be not visible in the action bar.
        ActionBarManager actionBarManager = ActionBarManager.getInstance();
        actionBarManager.setSummaryVisible(false);
    }

    @Override
    @Keep
    protected ContentFragment getContentFragment() {
        return null;
    }

    @Override
    public boolean isSelectionEnabled() {
        return true;
    }

    @Override
    public void onLocationSelected(LocationItem location) {
        if (location == null) {
            return;
        }

        CLogger.debugTagged(TAG, "onLocationSelected -- you click on this: " + location);
        long prevId; // locationId that was current before selection
        prevId = SettingsManager.getCurrentLocationId();

        try {
            // The add entry only flags a GPS add and finishes; the current location id is left as
            // it was.
            if (location.isAddLocationId()) {
                flagAddWithGps();
                return;
            }
            // The id is held as a string; a non-numeric id is logged and the activity stays open,
            // with no flag and no saved change.
            int locnId = Integer.parseInt(location.locationId);

            SettingsManager.saveCurrentLocationId(locnId, "LocationsActivity.onLocationSelected", RequestSource.NATIVE);
            MainMenu.setLocationMenuText(location.label);

            long newId = SettingsManager.getCurrentLocationId();
            // Flagged only when the stored id really changed, e.g. tapping the already current
            // location 7 adds no flag, but the activity still finishes.
            if (newId != prevId) {
                flagLocationSelected();
            }

            finish();
        } catch (NumberFormatException nfex) {
            CLogger.debugWithThrowable(TAG, "location 'id' is not a number!", nfex);
        }
    }

    /**
     * Unlike flagLocationSelected, this adds the flag without a duplicate check.
     */
    private void flagAddWithGps() {
        String name = LocationFlag.LOCN_ADD_WITH_GPS.toString();
        locationFlags.add(name);

        finish();
    }

    private void flagLocationSelected() {
        String name = LocationFlag.LOCN_SELECTED.toString();
        if (!locationFlags.contains(name)) {
            CLogger.debugTagged(TAG, "selectLocation -- adding " + name + " to mLocationFlags");
            locationFlags.add(name);
        }
    }

    /**
     * Built in finish before super.finish, so the caller receives the flags gathered up to that
     * point.
     */
    private void setLocationResult() {
        Intent intent = new Intent();
        CLogger.debugTagged(TAG, "setLocationResult -- mLocationFlags: " + locationFlags);
        intent.putExtra("com.evledor.locn.change.list", locationFlags.toString());
        setResult(Activity.RESULT_OK, intent);
    }

    private void launchHome() {
        // finish can run more than once (for example from the failure dialog), and this guard
        // starts the menu intent only the first time.
        if (intentLaunched) {
            return;
        }
        Intent intent = LoginTask.createMenuIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        intentLaunched = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        requestLocations(false);

        // Network testing runs on each resume and again whenever the window regains focus.
        startNetworkTest();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            startNetworkTest();
        }
    }

    @Override
    public void applyInsets() {
        applyWindowInsets();
        StatusBarHelper.setStatusBarVisible(this, false, getNavigationBarOverlay());
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();

        Activity activity = this;

        KeyboardHelper.hideKeyboard(activity);

        // Every click is handed to KeyboardHelper.hideKeyboard and then logged as an unknown button. No
        // view id gets its own handling here.
        CLogger.info(TAG, "onClick -- unknown button with id: " + vid);
    }

    protected LocationsFragment getFragment() {
        return locationsFragment;
    }

    /**
     * Must run before the delete request so the prior location id is recorded and the timer is
     * armed; DeleteTimer calls back onExpired on this activity.
     */
    public void notifyDeleting() {
        deleteInProgress = true;

        locationIdBeforeDelete = SettingsManager.getCurrentLocationId();

        Resources res = getResources();
        waitDialog = AppUtils.createProgressDialog(LocationsActivity.this, res.getString(R.string.contacting_evledor) + "\n" + res.getString(R.string.please_wait), false);

        try {
            DeleteTimer.start(DELETION_TIMEOUT_SECS, this);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "LocationsActivity.notifyDeleting -- problem: ", ex);
        }
    }

    @Override
    public void onExpired() {
        String msg = "WaitTimer expired";

        CLogger.log(TAG, Log.WARN, "waitTimerExpired -- " + msg);

        Resources res = getResources();
        // The timeout message is built from resources and passed as the additional message, so the
        // failure dialog shows it in place of the generic error.
        msg = res.getString(R.string.dialog_locations_deletefailed_timeout) + "\n" + res.getString(R.string.error_retry_later);

        notifyDeletionResult(WaitResult.TIMEOUT, false, msg);
    }

    /**
     * On every call the timer is stopped and the wait dialog closed, but deleteResult is
     * overwritten each time; e.g. a task failure shows the dialog and sets TASK, and a later
     * timeout then shows nothing.
     */
    public void notifyDeletionResult(WaitResult result, boolean success, String additionalMsg) {
        DeleteTimer.stop();

        dismissWaitDialog();

        if (WaitResult.NO_RESULT == deleteResult) {
            if (!success) {
                Resources res = getResources();

                String title = res.getString(R.string.dialog_locations_deletefailed_title);
                // A null message falls back to the generic unexpected-failure text.
                String msg = (additionalMsg != null) ? additionalMsg : getErrorMessage();
                Bundle args = new Bundle();

                OkDialog dlg = new OkDialog();
                args.putString("OKDialog.Title", title);
                args.putString("OKDialog.Message", msg);
                args.putInt("requestCode", CONFIRM_DELETE_FAILED);
                dlg.setArguments(args);
                // Routes the dialog's dismissal to onDialogResult with CONFIRM_DELETE_FAILED,
                // which finishes the activity.
                dlg.setTargetCallback(this, CONFIRM_DELETE_FAILED);
                dlg.show(getSupportFragmentManager(), "deletion-failed");
            }
        }

        deleteResult = result;
    }

    private void scheduleNetworkRetest() {
        Handler handler = this.getMainHandler();
        if (handler != null) {
            // 5 * 1000 milliseconds, i.e. a five-second delay before testing again.
            handler.postDelayed(this::retestNetwork, (5 * 1000));
        } else {
            CLogger.log(TAG, Log.ERROR, "LocationsActivity.retestNetwork -- handler is null; can't post runnable (testNetworking)");
        }
    }

    private void startNetworkTest() {
        ArrayList<PWConnectionHelper.PWConnectionType> types = new ArrayList<>();
        // Only the ANY type is tested; any failure of the call is logged and not rethrown.
        types.add(PWConnectionHelper.PWConnectionType.ANY);
        try {
            CLogger.log(TAG, Log.ERROR, "LocationsActivity.testNetworking -- calling 'testNetworking'...");
            PWConnectionHelper.testNetworking(types);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "LocationsActivity.testNetworking -- problem: ", ex);
        }
    }

    /**
     * Only selection and deletion tracking is reset; deleteResult, lastLocationsVersion and
     * connectionType keep their values.
     */
    private void resetState2() {
        this.locationsChanged = false;
        this.pendingSelection = false;
        this.locationDeleted = false;
        this.deleteInProgress = false;
        this.deletedLocationId = INVALID_LOCATION_ID;
        this.pendingLocationId = INVALID_LOCATION_ID;
        this.locationIdBeforeDelete = INVALID_LOCATION_ID;
        this.locationFlags.clear();
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }

        // Cleared even when the dialog was not showing, so repeated calls do nothing further.
        waitDialog = null;
    }

    private String getErrorMessage() {
        Resources res = getResources();
        return res.getString(R.string.error_unexpected_failure) + res.getString(R.string.error_retry_later);
    }

    @Override
    public void finish() {
        // Order matters: the fragment is removed and isStarted cleared so late task callbacks skip
        // the fragment, the result is set before super.finish, then the home menu intent is
        // started.
        removeLocationsFragment();

        isStarted = false;

        setLocationResult();

        super.finish();

        launchHome();
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        super.onDialogResult(requestCode, resultCode, data);

        // Other request codes only go to the superclass.
        if (CONFIRM_DELETE_FAILED == requestCode) {
            finish();
        }
    }

    public enum LocationFlag {
        /**
         * Each constant's string is what lands in the result list; the GPS add constant reports
         * "locn_added".
         */
        LOCN_DELETED("locn_deleted"), LOCN_SELECTED("locn_selected"), LOCN_ADD_WITH_GPS("locn_added");

        private final String name;

        LocationFlag(String nameString) {
            this.name = nameString;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    @Override
    public void onTaskComplete(BackgroundTask task) {

        // run on UI 'thread' (of the main looper)...
        runOnUiThread(new Runnable() {

            private static final String RUNNABLE_TAG = "LA-locn-update";

            @Override
            public void run() {
                try {
                    CLogger.debugTagged(RUNNABLE_TAG, "notifyUpdateComplete(" + getClassSimpleName() + ") -- locations may have been updated... try to send to fragment? ");
                    ThreadPreconditions.checkOnMainThread();

                    // Without a ready fragment the update is only logged, and the rest of the
                    // checks still run.
                    boolean canUpdateFragmt = isFragmentReady();

                    // notify fragment about locations being updated...
                    if (canUpdateFragmt) {
                        locationsFragment.notifyLocationUpdateComplete();
                    } else {
                        CLogger.info(RUNNABLE_TAG, "notifyUpdateComplete() -- fragment not setup (yet?)");
                    }

                    // A finished DeleteLocationRequest is reported as a successful deletion, which
                    // closes the wait dialog.
                    if (task instanceof DeleteLocationRequest) {
                        // notify activity that we're no longer waiting for the locations update...
                        notifyDeletionResult(WaitResult.TASK, true, null);
                    }

                    long locnVersion = DataManager.getTimestamp("Locations");
                    long curLocnId = SettingsManager.getCurrentLocationId();

                    // True only while a selection is pending and the current id differs from the
                    // pending one.
                    boolean locnChanged = (pendingSelection && (curLocnId != pendingLocationId));

                    if (deleteInProgress) {
                        long prevLocnId = locationIdBeforeDelete;
                        int idCompResult = Long.compare(curLocnId, prevLocnId);
                    }

                    // check to see if current deleted id is set...
                    long locnDeletedId = SettingsManager.getSettingAsLongWithConversion("Internal_DeletedLocnId", INVALID_LOCATION_ID);
                    deletedLocationId = locnDeletedId;
                    locationDeleted = (deletedLocationId > INVALID_LOCATION_ID);

                    // Both a new locations timestamp and a changed selection are needed to mark
                    // the locations as changed.
                    if ((lastLocationsVersion != locnVersion) && locnChanged) {
                        locationsChanged = true;
                    }

                    if (locationDeleted) {
                        String locnDeletedFlag = LocationFlag.LOCN_DELETED.toString();

                        if (!locationFlags.contains(locnDeletedFlag)) {
                            CLogger.debugTagged(TAG, "notifyUpdateComplete -- adding " + locnDeletedFlag + " to mLocationFlags");
                            locationFlags.add(locnDeletedFlag);
                        }
                    }

                } catch (Exception ex) {
                    CLogger.errorWithThrowable(RUNNABLE_TAG, "problem updating locations", ex);
                } finally {
                    // Resetting the setting to -1 in finally means the same deletion is not
                    // reported again by the next completion, even when the block above threw.
                    SettingsManager.addSettingNatively("Internal_DeletedLocnId", INVALID_LOCATION_ID, TAG + "notifyUpdatesComplete -- ");
                }
            }

        });
    }

    @Override
    public void onTaskError(BackgroundTask task, String errorMessage) {
        CLogger.log(TAG, Log.VERBOSE, "notifyError -- task '" + task.getClass().getSimpleName() + "' failed; errorMessage: " + errorMessage);

        // Errors from other tasks are only logged; just delete requests produce a failure result
        // and dialog.
        if (!(task instanceof DeleteLocationRequest)) {
            return;
        }

        notifyDeletionResult(WaitResult.TASK, false, errorMessage);
    }

}
