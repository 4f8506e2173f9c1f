/*
 * Shows a LocationsFragment list where the user can search, select or delete locations. Each of
 * these events is recorded as a flag name in mLocationFlags, and finish() returns that list to the
 * caller in the result intent. onCreate records the location id and the "Locations" table version.
 * notifyUpdateComplete compares later values with them to decide whether a location was added, and
 * adds a deletion flag once a deletion wait has started. A deletion wait shows a dialog and starts
 * a 30-second WaitTimer. handleResult ends the wait on task success, task error or timeout, and
 * shows a failure dialog whose result finishes the activity.
 */
package com.evledor.mobile.android.menu;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.constants.RequestCodes;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.store.SettingsDataStore;
import com.evledor.mobile.android.tasks.DeleteLocationRequest;
import com.evledor.mobile.android.util.AppInfo;
import com.evledor.mobile.android.util.DebugTrace;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.util.AlertDialogFragment;
import com.evledor.util.dialog.DialogResultListener;

import common.task.support.UpdateActivityCallback;
import common.task.support.WaitTimer;

import java.util.ArrayList;

/**
 * Handle the "Locations" activity.
 */
public class LocationsActivity extends DataChangeListeningActivity
                                implements LocationsFragment.LocationsFragmentCallback, UpdateActivityCallback, WaitTimer.WaitResponse, DialogResultListener {
    private        final static String          TAG                 = "LocationsActivity";
    /**
     * Request code placed in the failure dialog's arguments; onDialogResult finishes the activity
     * when it sees this code.
     */
    private        final static int             CONFIRM_DELETE_FAILED = 2004;
    /**
     * Seconds startWaitTimer allows a deletion request to run before onWaitTimerExpired reports a
     * timeout.
     */
    private        final static int             DELETION_TIMEOUT_SECS = 30;
    /**
     * Holds LocationFlag names. Each add is guarded by a contains check, so a name appears at most
     * once, and the list's order follows when the events were first seen.
     */
    private               ArrayList<String>     mLocationFlags = new ArrayList<String>();
    private               boolean               mLocnAdded;         // set after a location has been added
    /**
     * Set by startWaitTimer; from then on every notifyUpdateComplete adds LOCN_DELETED.
     */
    private               boolean               mLocnDeleted;
    /**
     * True from onStart, unless the activity is finishing, until finish(); fragment calls are made
     * only while it is true.
     */
    private               boolean               mStarted;
    /**
     * Set true in onCreate after resetState; locations are counted as added only while it is true.
     */
    private               boolean               mLocationChanged;
    private               Dialog                mWaitDialog;
    private               LocationsFragment     mLocationsFragment;
    /**
     * NO_RESULT until the first handleResult; afterwards it holds the latest result passed there,
     * which stops further failure dialogs.
     */
    private               UpdateActivityCallback.ResultType mSearchResult;
    /**
     * Location id at onCreate, used to detect a changed selection after an update.
     */
    private               long                  mLastSetting;
    /**
     * Table version at onCreate; a different current version means the locations table changed.
     */
    private               long                  mLocationVersion;
    /**
     * Location id when the deletion wait began.
     */
    private               long                  mSettingStartValue;
    private               WaitTimer             mLocationLookup;

    /**
     * Construct instance of this class.
     */
    public LocationsActivity() {
        super();

        mSearchResult = UpdateActivityCallback.ResultType.NO_RESULT;
        mLocationLookup = WaitTimer.getInstance();

        WaitTimer.initialize();
    }

    /**
     * Adds the fragment holding the locations list.
     */
    private void showLocationsFragment()
    {

        // A new fragment is created on each call; onCreate calls this after setupViews.
        mLocationsFragment = new LocationsFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction            ft = fm.a();

        ft.a(android.R.id.content, mLocationsFragment);
        ft.a();
    }

    private void dismissWaitDialog()
    {
        // Can be called repeatedly; after the first call the field is null and nothing further
        // happens.
        if (mWaitDialog != null && mWaitDialog.isShowing())
            mWaitDialog.dismiss();

        mWaitDialog = null;
    }

    private boolean isFragmentReady()
    {
        // Both the fragment and a started activity are needed before the fragment is called.
        return (mLocationsFragment != null && mStarted);
    }

    private String getErrorMessage()
    {
        String                 mErrorMessage;
        final android.content.res.Resources r = getResources();

        // The two strings are joined directly, with no separator between them.
        mErrorMessage = r.getString(R.string.error_unexpected_failure)+r.getString(R.string.error_retry_later);

        return mErrorMessage;
    }


    public enum LocationFlag {
        LOCN_ADDED,
        LOCN_DELETED,
        LOCN_SEARCH,
        LOCN_SELECTED;
    }

    private void requestLocationSearch()
    {
        // Flags are stored by enum name, so the caller reads names such as "LOCN_SEARCH".
        String LOCN_SEARCH = LocationFlag.LOCN_SEARCH.toString();

        if (!mLocationFlags.contains(LOCN_SEARCH)) {
            String message = "requestLocationSearch -- adding " + LOCN_SEARCH + " to mLocationFlags";

            mLocationFlags.add(LOCN_SEARCH);
        }

        // A search ends this activity at once; the search text has already gone to
        // SettingsManager, and finish() returns the flag.
        finish();

    }

    private void selectLocation()
    {
        String LOCN_SELECTED = LocationFlag.LOCN_SELECTED.toString();

        // Only records the flag; onLocationSelected calls finish() itself afterwards.
        if (!mLocationFlags.contains(LOCN_SELECTED)) {
            String message = "selectLocation -- adding " + LOCN_SELECTED + " to mLocationFlags";

            mLocationFlags.add(LOCN_SELECTED);
        }
    }

    private void setLocationResult()
    {
        String message = "setLocationResult -- mLocationFlags: " + mLocationFlags;
        Intent data;
        data = new Intent();
        // The value is the list's toString form, for example "[LOCN_ADDED, LOCN_SELECTED]", or
        // "[]" when nothing happened; the result is always RESULT_OK.
        data.putExtra("com.evledor.locn.change.list", mLocationFlags.toString());
        setResult(RESULT_OK, data);
    }

    private void resetState()
    {
        // All per-opening state returns to its defaults, including the flag list, so no earlier
        // flags carry into this opening's result.
        mLocnAdded = false;
        mLocationChanged = false;
        mLocnDeleted = false;
        mLastSetting = 0;
        mSettingStartValue = 0;

        mLocationFlags.clear();
    }

    //=============================================================================================
    //  UI response methods
    //=============================================================================================
    public void searchLocations()
    {
        EditText search;
        String   searchText;

        search = (EditText) findViewById(R.id.locn_search_field);

        if (search != null) {
            // Taps made before onStart, or after finish, are ignored without a message.
            if (!isFragmentReady())
                return;

            // The field loses focusability once a search is submitted; tapping the field makes it
            // focusable again.
            mLocationsFragment.setSearchFocusable(false);

            searchText = search.getText().toString().trim();
            // Input that is empty or only whitespace after trimming starts no search and keeps the
            // activity open.
            if (searchText != null && searchText.length() > 0) {
                SettingsManager.setSearchText(searchText);
                requestLocationSearch();
            }

        } else {
            Logger.debug(TAG, "onClick -- searchField was null!");
        }
    }

    public void startWaitTimer()
    {
        // Set before the task reports back, so its completion adds LOCN_DELETED.
        mLocnDeleted = true;
        mSettingStartValue = SettingsManager.getLocationId();

        android.content.res.Resources r = getResources();
        String message;
        message = r.getString(R.string.contacting_evledor) + "\n" + r.getString(R.string.please_wait);
        mWaitDialog = PWActivityBase.showWaitDialog(this, message, false);

        mLocationLookup = WaitTimer.getInstance();

        // The timer starts only when an instance exists; without one, only a task result can close
        // the wait dialog.
        if (mLocationLookup != null) {
            WaitTimer.start(DELETION_TIMEOUT_SECS, this);
        }
    }

    @Override
    public void finish()
    {
        // Cleared first so that update callbacks arriving during shutdown no longer reach the
        // fragment.
        mStarted = false;

        // The result must be set before super.finish() to reach the caller; every exit path runs
        // through here.
        setLocationResult();

        super.finish();
    }

    @Override
    public void onWaitTimerExpired()
    {
        String           method = "waitTimerExpired -- ";

        Logger.log(TAG, 5, method+"WaitTimer expired");

        android.content.res.Resources r = getResources();

        // The timeout path reports failure with its own message, so the failure dialog shows the
        // timeout text and not the generic error.
        String title = r.getString(R.string.dialog_locations_deletefailed_timeout);
        title+="\n"+r.getString(R.string.error_retry_later);

        handleResult(UpdateActivityCallback.ResultType.TIMEOUT, false, title);
    }

    //--------------------------------------------------------------------------------------------
    //  Activity callback methods
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String message = "onActivityResult -- resultCode = "+resultCode;

        // Results for code 1026 are handled here and go no further; any other code is passed to
        // the superclass.
        if (requestCode == 1026) {
            if (resultCode == RESULT_OK) {
                message = "onActivityResult["+requestCode+"] -- returned 'RESULT_OK'";
            } else
            if (resultCode == RESULT_CANCELED) {
                message = "onActivityResult["+requestCode+"] -- returned 'RESULT_CANCELED'";
            }

        } else {
            Logger.debug(TAG, "onActivityResult -- unknown requestCode value: "+requestCode+" -- passing to <super>");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        AppInfo.update(this);
        switch(id) {
            // Tapping the search field makes it focusable again after searchLocations disabled
            // that.
            case R.id.locn_search_field:
                if (isFragmentReady()) {
                    mLocationsFragment.setSearchFocusable(true);
                }
                break;

            case R.id.locn_search_button:
                searchLocations();
                break;

            default:
                Logger.debug(TAG, "onClick -- unknown button with id: "+id);
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // reset cycle-specific data members.
        resetState();

        // record the location id and table version as they stood when this activity opened
        mLastSetting = SettingsManager.getLocationId();
        mLocationVersion = SettingsDataStore.getTableVersion("Locations");
        // Set after resetState has cleared it, so the snapshots above are active for change
        // detection.
        mLocationChanged = true;

        setupViews();

        // set the big 'list' holding fragment
        showLocationsFragment();
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data)
    {
        // Only the result of the deletion-failed dialog closes the activity; other dialog results
        // are ignored.
        if (CONFIRM_DELETE_FAILED == requestCode) {
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        requestUpdate(false);
    }

    @Override
    protected void onStart()
    {
        String        method   = "onStart";
        String        result;


        super.onStart();

        // An activity that is already finishing never counts as started, so fragment calls stay
        // blocked.
        if (!isFinishing()) {
            mStarted = true;
        }

        result = method+"("+getInstanceName()+")... done.";
   }

    //--------------------------------------------------------------------------------------------
    // 'UpdateActivityCallback callback' methods
    //--------------------------------------------------------------------------------------------
    @Override
    public void notifyError(AsyncTask task, String errorMessage)
    {
        String        method;

        method = "notifyError -- ";

        Logger.log(TAG, 2, method+"task '"+task.getClass().getSimpleName()+"' failed; errorMessage: "+errorMessage);

        // Only deletion task errors end the wait and may show the failure dialog; errors from
        // other tasks are only logged.
        if (task instanceof DeleteLocationRequest) {
            handleResult(UpdateActivityCallback.ResultType.TASK, false, errorMessage);
        }
    }

	@Override
	public void notifyUpdateComplete(final AsyncTask task)
	{
	   // The work touches the fragment, the dialogs and the flag list, so it is posted to the UI
	   // thread.
	   runOnUiThread(new Runnable()
	   {
	       private static final String RUNNABLE_TAG = "LA-locn-update";
	
	       @Override
	       public void run()
	       {
	           String                when;
	
	           try {
	               when = "notifyUpdateComplete(" + getInstanceName() + ") -- locations may have been updated... try to send to fragment? ";
	
	               DebugTrace.mark();
	
	               // The fragment is told about the update only once it exists and the activity
	               // has started; earlier callbacks just log.
	               if (isFragmentReady()) {
	                   mLocationsFragment.notifyLocationUpdateComplete();
	
	               } else {
	                   Logger.debug(RUNNABLE_TAG, "notifyUpdateComplete() -- fragment not setup (yet?)");
	               }
	               // A finished deletion is reported as a success, which stops the timer and
	               // closes the wait dialog without an error dialog.
	               if (task instanceof DeleteLocationRequest) {
	                   // stops the wait timer and dismisses the wait dialog
	                   handleResult(UpdateActivityCallback.ResultType.TASK, true, null);
	               }
	
	               // check for any change in location that may have occurred during the last update activity
	               long currVersion = SettingsDataStore.getTableVersion("Locations");
	               long currSetting = SettingsManager.getLocationId();
	               // Example: ids 5 at onCreate and 7 now give true; if the table version also
	               // moved from 3 to 4, the location counts as added. A new selection with an
	               // unchanged version does not.
	               boolean locChangedNow = (mLocationChanged && (currSetting != mLastSetting));
	               boolean locDeleted = (mLocnDeleted && (currSetting >= mSettingStartValue));
	               if (mLocationVersion != currVersion) {
	                   if (locChangedNow)
	                       mLocnAdded = true;
	               }
	
	               // Once set, mLocnAdded stays true until resetState, so a later update cannot
	               // remove the flag.
	               if (mLocnAdded) {
	                   String LOCN_ADDED = LocationFlag.LOCN_ADDED.toString();
	
	                   if (!mLocationFlags.contains(LOCN_ADDED)) {
	                       when = "notifyUpdateComplete -- adding " + LOCN_ADDED + " to mLocationFlags";
	                       mLocationFlags.add(LOCN_ADDED);
	                   }
	               }
	               if (mLocnDeleted) {
	                   String LOCN_DELETED = LocationFlag.LOCN_DELETED.toString();
	                   if (!mLocationFlags.contains(LOCN_DELETED)) {
	                       when = "notifyUpdateComplete -- adding " + LOCN_DELETED + " to mLocationFlags";
	                       mLocationFlags.add(LOCN_DELETED);
	                   }
	               }
	
	           } catch (RuntimeException re) {
	               Logger.error(RUNNABLE_TAG, "problem updating locations", re);
	
	           } catch (Exception e) {
	               Logger.error(RUNNABLE_TAG, "problem updating locations", e);
	           }
	
	       }
	   });
	}
	
	public void handleResult(UpdateActivityCallback.ResultType result, boolean successful, String errorText)
	{
	    // The timer is stopped and the wait dialog closed for every outcome, so a late timer
	    // cannot raise a second result.
	    if (mLocationLookup != null) {
	        WaitTimer.stop();
	    }
	
	    dismissWaitDialog();
	    
	    // only the first failure is reported
	    if ((UpdateActivityCallback.ResultType.NO_RESULT == mSearchResult) &&
	        (!successful)) {
	        Resources r       = getResources();
	        String    title   = r.getString(R.string.dialog_locations_deletefailed_title);
	        // A null error text falls back to the generic unexpected-failure message.
	        String    message = (errorText == null ? getErrorMessage() : errorText);
	
	        AlertDialogFragment alert = new AlertDialogFragment();
	        
	        Bundle args = new Bundle();
	        args.putString("OKDialog.Title", title);
	        args.putString("OKDialog.Message", message);
	        // This code is how onDialogResult recognizes the dialog and finishes the activity.
	        args.putInt("requestCode", CONFIRM_DELETE_FAILED);
	        alert.setArguments(args);
	        alert.setTargetFragment(null, RequestCodes.ORC_OK_DIALOG);
	        alert.show(getSupportFragmentManager(), "deletion-failed");
	    }
	
	    // Recorded even on success, so after any result no later failure dialog appears.
	    mSearchResult = result;
	}

    //--------------------------------------------------------------------------------------------
    // getContentFragment() and getActionbarTitle()
    //--------------------------------------------------------------------------------------------
	@Override
	@Keep
    protected ContentFragment getContentFragment()
    {
        // This screen uses no ContentFragment; the list lives in LocationsFragment.
        return null;
    }

	@Override
	public String getActionBarTitle()
	{
		return getResources().getString(R.string.locations_title);
	}

    //--------------------------------------------------------------------------------------------
    // 'LocationsFragment callback' implementation method(s)
    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isSingleChoice()
    {
        return true;
    }

    @Override
    public void onLocationsLoaded()
    {
    }

    @Override
    public void onLocationSelected(LocationItem item)
    {
        String message = "onLocationSelected -- you click on this: "+item;

        try {
            long preUserSet = SettingsManager.getLocationId();
            // A non-numeric id throws before anything is stored, and the catch below leaves the
            // activity open with nothing changed.
            int locationID = Integer.parseInt(item.id);
            SettingsManager.setLocationId(locationID, "LocationsActivity.onLocationSelected", RequestSource.NATIVE);
            LocationSettings.setLocationName(item.name);

            // Choosing the location that is already current still finishes the activity, but
            // without the LOCN_SELECTED flag.
            if (SettingsManager.getLocationId() != preUserSet) {
                // user selected another location
                selectLocation();
            }
            finish();
        } catch (NumberFormatException e) {
            // ignore - invalid ID
        }
    }
}
