/*
 * Shows the saved locations in a single-choice list and keeps the checked row matched to the
 * current location id in settings. Row clicks, button clicks and inset requests go to the
 * LocationsContract supplied by the base fragment. onCreateView finds the list. onViewCreated then
 * stores the hosting LocationsActivity, builds the adapter from LocationMenu's list plus an
 * add-location row, and checks the current row. onResume allows the long-press delete menu only
 * while the network is available. Deleting queues a DeleteLocationRequest.
 * notifyLocationUpdateComplete, on the main thread, rebuilds the adapter when settings report
 * changed or deleted locations, then reselects a row.
 */
package com.evledor.mobile.android.locn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.menu.BaseMenuFragment;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.task.DeleteLocationRequest;
import com.evledor.util.PWConnectionHelper;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class LocationsFragment extends BaseMenuFragment<LocationsFragment.LocationsContract> implements View.OnClickListener {
    public static final long INVALID_LOCATION_ID = -1L;
    private static final String STATE_CHECKED = "com.evledor.mobile.android.menu.STATE_CHECKED";
    private static final String TAG = "LocationsFragment";
    private static final String SEARCH = "Search";


    /**
     * Stays UNKNOWN until updateConnectionState runs from refreshContextMenu. Context-menu actions
     * are handled only while it is CONNECTED.
     */
    private volatile ConnectionState connectionState = ConnectionState.UNKNOWN;
    /**
     * Set true only at the end of a successful setupAdapter. Together with a non-null
     * mLocnAdapter, it gates every selection update.
     */
    private volatile boolean mAdapterReady;
    private volatile int selectedPosition;
    private volatile LocnMenuAdapter mLocnAdapter;
    private volatile LocationsActivity parentActivity;
    private volatile ListView listView;


    // ---
    // handle context menu selection
    // ---
    private boolean handleContextMenuItem(MenuItem item) {
        if ( item == null ) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info;
        Object objInfo = item.getMenuInfo();
        // A missing menu info leaves the position at -1, which ends handling below.
        int position = -1;      // -1 IS INVALID
        if ( objInfo != null ) {
            info = (AdapterView.AdapterContextMenuInfo) objInfo;
            position = info.position;
        }
        if ( -1 == position ) {     // invalid
            return false;
        }

        // Positions are checked against LocationMenu's current list, not the adapter's copy, so a
        // list changed since setupAdapter is caught by the range test.
        ArrayList<LocationItem> locations = LocationMenu.getLocations();
        int size = 0;
        if ( locations != null ) {
            size = locations.size();
        }
        // For example, with 3 locations only positions 0 to 2 continue. An empty or null list
        // rejects every position.
        if ( position < 0 || position >= size || 0 == size ) {
            CLogger.info(TAG, "handleContextMenuItem -- bad position, or empty list (out of range)");
            return false;
        }
        LocationItem locnItem = null;
        try {
            locnItem = locations.get(position);
            if ( null == locnItem ) {
                return false;
            }
        } catch (Exception exc) {
            return false;
        }

        // The add-location row has no stored location to delete.
        if ( locnItem.isAddLocationId() ) {
            return false;
        }
        // The row's label is resolved to stored location data and then to its id. A missing entry
        // or an id of -1 stops the action.
        JSONObject locnData = AppClient.findLocationByLabel(locnItem.label);
        if ( locnData == null ) {
            return false;
        }
        long locnId = AppClient.getLocationId(locnData);
        if ( INVALID_LOCATION_ID == locnId ) {
            return false;
        }
        // Only the delete item acts. The request is queued against parentActivity, the activity is
        // told a delete is pending, and list choices are cleared so no row stays checked.
        if ( item.getItemId() == R.id.delete ) {
            EvleDorApp.addTask(new DeleteLocationRequest(locnId), parentActivity);
            parentActivity.notifyDeleting();
            getMenuListView().clearChoices();
            return true;
        }
        return false;
    }

    // ---
    // determine if adapter is ready
    // ---
    private boolean isAdapterReady() {
        // False until setupAdapter has both created the adapter and attached it to the list.
        if ( mLocnAdapter == null || mAdapterReady == false ) {
            return false;
        }
        return true;
    }


    // ---
    // inspects the Network state; stores it in connectionState and returns it
    // ---
    private ConnectionState updateConnectionState() {
        // The network check runs once, and the stored state is what later context-menu handling
        // reads.
        boolean connected = PWConnectionHelper.isNetworkAvailable();   // value fetched just once
        connectionState = (connected ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED);
        return connectionState;
    }

    // ---
    // select menu location based on Settings data
    // ---
    private void selectCurrentLocation() {
        // The current location id from settings is mapped to its menu row.
        long locationId = SettingsManager.getCurrentLocationId();
        int position = LocationMenu.getMenuPosition(locationId);
        CLogger.debugTagged(TAG, ". selectCurrentLocation" +
                        " -- current location id: " + locationId +
                        " ; position: " + position);
        // Nothing changes when the id has no row (-1) or the adapter is not attached yet.
        if ( -1 == position || isAdapterReady() != true ) {   // bad position, or adapter not initialized yet ...
            return;
        }
        // The ListView check, the stored index and the adapter's own highlight are set to the same
        // position.
        getMenuListView().setItemChecked(position, true);
        selectedPosition = position;
        mLocnAdapter.setSelectedPosition(position);
    }

    // ---
    // select first location, and update selection
    // ---
    private void reloadLocations() {
        // LocationMenu.selectFirstLocation runs first, so selectCurrentLocation sees any state
        // that call changes.
        LocationMenu.selectFirstLocation();
        selectCurrentLocation();
    }

    // ---
    // setup location adapter
    // ---
    private void setupAdapter()
    {
        // Both are reset first, so any early return leaves isAdapterReady false.
        mAdapterReady = false;
        mLocnAdapter = null;
        // parentActivity is the adapter's context, so this must run after onViewCreated assigns
        // it.
        if ( parentActivity == null ) {
            CLogger.warn(TAG, "WARNING: setupAdapter -- mParentActivity is still null! Can't create adapter!");
            return;
        }
        // copy to their own list ...
        ArrayList<LocationItem> locations = LocationMenu.getLocations();
        int size = 0;
        if ( locations != null ) {
            size = locations.size();
        }
        // Appends an add-location item unless the list already ends with one. For example, [Home,
        // Work] becomes [Home, Work, Add] and [Home, Add] is unchanged. An empty list, where
        // lastIndex is -1, becomes just [Add].
        boolean lastIsAddLocation = false;
        LocationItem lastLocnItem = null;
        int lastIndex = size-1;
        if ( -1 < lastIndex ) {     // index is valid
            lastLocnItem = locations.get(lastIndex);
        }
        if ( lastLocnItem != null) {      // not null ...
            lastIsAddLocation = lastLocnItem.isAddLocationId();
        }
        LocationItem addLocnItem = LocationItem.createAddLocation();
        if ( lastIsAddLocation == false && addLocnItem != null && locations != null ) {
            locations.add(addLocnItem);
        }
        if ( locations != null ) {
            // The adapter gets its own copy, so later changes to the menu's list do not reach it.
            ArrayList<LocationItem> copy = new ArrayList<LocationItem>(locations);
            mLocnAdapter = new LocnMenuAdapter(parentActivity, copy);
        }
        // listView is null if onCreateView has not run. In that case, or if the adapter was not
        // built, the adapter is dropped so readiness stays false.
        if ( listView != null && mLocnAdapter != null ) {
            listView.setAdapter(mLocnAdapter);
            listView.setDividerHeight(1);
            mAdapterReady = true;
        } else {
            CLogger.warn(TAG, "WARNING: setupAdapter -- mListView or mLocnAdapter is null! Can't add adapter to list!");
            mLocnAdapter = null;
            // NOT setting mAdapterReady == TRUE (as if we did not setup the adapter at all)
        }
    }

    // ---
    // determine if we have connectivity
    // ---
    private boolean isConnected() {
        return ( ConnectionState.CONNECTED == connectionState ? true : false );
    }


    // ---
    // required from extended class
    // ---
    @Override
    protected int getMenuResId() {
        // No menu resource is supplied to the base fragment.
        return 0;
    }

    // ---
    // notify done location update
    //
    // NOTE: *** remember there are TWO types of "location updates" possible here?
    //           o location was selected, and we retrieved forecasts for that location
    //           o list of locations were changed, added, deleted, favorites etc.
    // ---
    public void notifyLocationUpdateComplete() {
        CLogger.debugTagged(TAG, "notifyLocationUpdateComplete(" + getClassname() + ") -- locations may have been updated");
        // Must be called on the main thread because it rebuilds and rechecks the list.
        ThreadPreconditions.checkOnMainThread();      // since we are UPDATING the view
        if ( isAdapterReady() == false ) {
            CLogger.debugTagged(TAG, "notifyLocationUpdateComplete(" + getClassname() + ") -- adapter not setup yet");
            return;
        }
        boolean dataUpdated = SettingsManager.locationsWereUpdated();
        // The id of a just-deleted location, read from settings with -1 as the default when
        // absent.
        long deleteId = SettingsManager.getSettingAsLongWithConversion("Internal_DeletedLocnId", INVALID_LOCATION_ID);
        // The adapter is rebuilt when settings flag changed locations or a deleted id is present.
        if ( dataUpdated || deleteId > -1L ) {
            CLogger.warn(TAG, "notifyLocationUpdateComplete(" + getClassname() + ") -- locations HAVE been updated");
            LocationMenu.refreshLocationMenu(true, false);
            setupAdapter();
        }
        long locationId = SettingsManager.getCurrentLocationId();
        // A valid current id that is not the deleted one is looked up in the menu. If it has no
        // row (-1), or the current location is the one just deleted, selection falls back to
        // reloadLocations. For example, if location 42 was current and 42 was deleted, the else
        // branch reloads.
        if ( INVALID_LOCATION_ID != locationId && deleteId != locationId ) {
            int position = LocationMenu.getMenuPosition(locationId);
            if ( INVALID_LOCATION_ID == position ) {
                reloadLocations();
            } else {
                selectCurrentLocation();
            }
        } else {
            reloadLocations();
        }
    }


    // ---
    // check if user is connected, and register or unregister the context menu accordingly
    // ---
    public void refreshContextMenu() {
        // The connection state is refreshed here, and the long-press menu is registered only when
        // the device is connected. When offline it is removed, so no delete can start.
        ThreadPreconditions.checkOnMainThread();
        updateConnectionState();
        if ( isConnected() ) {
            registerForContextMenu(listView);
        } else {
            unregisterForContextMenu(listView);
        }
    }

    protected int getId_layout() {
        return R.layout.locations_fragment;
    }

    // ---
    // handle clicks
    // ---
    @Override
    public void onClick(View view) {
        try {
            // A null contract throws here and is caught and logged below, so clicks are ignored
            // rather than crashing.
            LocationsContract contract = Objects.requireNonNull(getContract(), "'contract' was null");
            contract.onClick(view);
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "LocationsFragment.onClick -- problem: ", exc);
        }
    }

    // ---
    // handle context menu clicks
    // ---
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        CLogger.debugTagged(TAG, "got here: " + item);
        // This uses the state stored by the last refreshContextMenu rather than checking the
        // network again.
        if ( ConnectionState.CONNECTED == connectionState ) {
            try {
                return handleContextMenuItem(item);
            } catch (Exception exc) {
                CLogger.errorWithThrowable(TAG, "onContextItemSelected -- problem in handleContextMenuItem", exc);
            }
        }
        return false;
    }

    // ---
    // creating context menu for clicks
    // ---
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The last adapter row is the add-location row and gets no menu. For example, with an
        // adapter count of 3, a long press on position 2 shows nothing.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        int totalSize = listView.getAdapter().getCount();
        if ( position == (totalSize-1) ) {    // last position ("Add Location" position) - NO CONTEXT
            return;
        }
        Activity activity = Objects.requireNonNull(getActivity(), "activity was null");
        MenuInflater menuInflater = activity.getMenuInflater();
        menuInflater.inflate(R.menu.locn_context_menu, menu);
    }

    // ---
    // creating view
    //   - add "return fragment view", and keep track in member field ...
    // ---
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   {
        // ---
        // inflate, then assign to our designated views ...
        // ---
        final View fragmentView = inflater.inflate(getId_layout(), container, false);   // use base class
        // The layout must contain a view with android.R.id.list. onViewCreated uses listView
        // without a null check.
        listView = fragmentView.findViewById(android.R.id.list); // must have this "view" ...
        return fragmentView;
    }

    // ---
    // when resuming fragment
    // ---
    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates connectivity on every resume, so the context menu follows network changes
        // between visits.
        refreshContextMenu();
    }

    // ---
    // save current state (check item(s))
    // ---
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the checked row, or -1 when none is checked, for onViewCreated to restore.
        outState.putInt(STATE_CHECKED, getMenuListView().getCheckedItemPosition());
    }

    // --------------------
    // initialize View
    // --------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ---
        // call super and init the list
        // ---
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);    // so we can indicate selected location ...
        // The cast requires the fragment to be hosted by a LocationsActivity.
        parentActivity = (LocationsActivity) getActivity();
        setupAdapter();                                         // MUST happen after parent activity is set ...

        // ---
        // select the right menu item
        // ---
        selectCurrentLocation();
        // A restored checked row overrides the current-location selection made just above. A saved
        // value of -1 falls back to the current location.
        if ( savedInstanceState != null ) { // if we have a previous check state, we restore it, and give priority to it ...
            int checkedItem = savedInstanceState.getInt(STATE_CHECKED, -1);
            if ( checkedItem > -1 ) {
                getMenuListView().setItemChecked(checkedItem, true);
            } else {
                selectCurrentLocation();
            }
        } else {
            selectCurrentLocation();      // at first startup, the check state is null (yet we still want to check current location)
        }
        // Insets are requested last, after the list and its selection are in place.
        signalApplyInsets();
    }

    // ---
    // return type-safe ListView
    // ---
    public ListView getMenuListView() {
        // Returns the list from the base fragment's getListView.
        return super.getListView();
    }

    // ---
    // handle adapter item selection
    // ---
    @Override
    public void onListItemClick(ListView listView, View view, int index, long id) {
        // Row indices are checked against LocationMenu's list size. The extra row at index size is
        // the add-location item.
        ArrayList<LocationItem> locations = LocationMenu.getLocations();
        int size = 0;
        if ( locations != null ) {
            size = locations.size();
        }
        boolean isAddLocation = false;

        if ( listView == null ) {
            return;
        }

        // A missing adapter counts as empty, and the click is ignored.
        Adapter adapter = listView.getAdapter();
        int count = ( adapter == null ? 0 : adapter.getCount() );
        if ( count == 0 ) {
            CLogger.debugTagged(TAG, "LocationsFragment.onListItemClick -- no list items; IGNORNING");
            return;
        }

        // VALIDATE index (MUST BE ... index <= size, to include the +1 ADD-ITEM) ...
        if ( index < 0 || index > size ) {
            // For example, with size 2, indices 0 and 1 are locations, 2 is add-location, and 3 or
            // any negative index is rejected.
            CLogger.debugTagged(TAG, "LocationsFragment.onListItemClick -- invalid index/size: index: " + index + " ; size: " + size + " IGNORNING");
            return;
        }
        if ( index == size ) {
            isAddLocation = true;
        }
        // The add-location row gets a newly created item rather than an entry from the list.
        LocationItem item = ( isAddLocation ? LocationItem.createAddLocation() : locations.get(index) );
        LocationsContract contract;
        try {
            // Without a contract the click is logged and dropped before any selection changes.
            contract = Objects.requireNonNull(getContract(), "'contract' was null");
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "LocationsFragment.onListItemClick -- problem: ", exc);
            return;
        }
        try {
            // Only regular rows change the checked state. The contract decides between single
            // choice with this row checked and no choice mode at all.
            if ( isAddLocation == false ) {     // single selection only for REGULAR items ...
                if (contract.isSelectionEnabled()) {
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listView.setItemChecked(index, true);
                } else {
                    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
            }
            // The contract receives the item for both regular and add-location rows.
            contract.onLocationSelected(item);
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "LocationsFragment.onListItemClick -- problem: ", exc);
        }
    }

    // ---
    // ask the contract to apply window insets
    // ---
    protected void signalApplyInsets() {
        // A null contract is logged and skipped, and exceptions from applyInsets are caught and
        // logged.
        try {
            LocationsContract contract = getContract();
            if ( contract == null ) {
                CLogger.log(TAG, Log.ERROR, "LocationsFragment.signalApplyInsets -- Contract was null!");
                return;
            }
            contract.applyInsets();
        } catch (Exception exc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "LocationsFragment.signalApplyInsets -- problem: ", exc);
        }
    }

    /**
     * Whether the network was available at the last refreshContextMenu; UNKNOWN before the first
     * check.
     */
    private enum ConnectionState {
        UNKNOWN, CONNECTED, NOT_CONNECTED
    }

    /**
     * Callbacks supplied by the host through the base fragment's getContract. This fragment calls
     * them for row selection, selection mode, insets and clicks.
     */
    interface LocationsContract {
        void onLocationSelected(LocationItem item);

        boolean isSelectionEnabled();

        void applyInsets();

        void onClick(View view);

    }

}
