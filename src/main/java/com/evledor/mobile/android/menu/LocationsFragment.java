package com.evledor.mobile.android.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.request.DeleteLocationRequest;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.util.DebugTrace;
import com.evledor.util.ColorResolver;
import com.evledor.util.PWConnectionHelper;

import java.util.ArrayList;

/**
 * The LocationsFragment is used for the locations selection interface.
 * It hosts the search field and passes its clicks to the hosting object,
 * which must implement {@link LocationsFragmentCallback}.
 */
public class LocationsFragment extends PWListFragment<LocationsFragment.LocationsFragmentCallback>
                                implements View.OnClickListener {
  private static final String TAG = "LocationsFragment";
  private static final String SEARCH = "Search";
  /**
   * the key used in the saved instance bundle to hold the state of the selected item
   */
  private static final String STATE_CHECKED = "com.evledor.mobile.android.menu.STATE_CHECKED";
  /**
   * the hosting parent activity of this fragment
   */
  private LocationsActivity parentActivity;
  /**
   * mListView - shows the list of items to select
   */
  private ListView listView;
  /**
   * mLocnAdapter - provides the mListView with data
   */
  private ArrayAdapter<LocationItem> locnAdapter;
  /**
   * mSearchField - the search field
   */
  private EditText searchField;
  /**
   * mSearchButton - the search button for performing the search
   */
  private Button searchButton;
  /**
   * mAddNoteView - the view that says how to add additional locations
   */
  private TextView addNoteView;
  /**
   * mConnected - flag to indicate the network connectivity status
   */
  private boolean connected;
  /**
   * mAdapterReady - flag to indicate whether the adapter is ready
   */
  private boolean adapterReady;

  /**
   * Implemented by the hosting object. List selections, clicks from the search controls and the
   * single-choice decision are all handed to it.
   */
  interface LocationsFragmentCallback {
    void onLocationSelected(final LocationItem item);

    boolean isSingleChoice();

    void onClick(final View v);
  }

  /**
   * The adapter counts as ready only after setupAdapter has built it and attached it to the list
   * view. A null adapter always means not ready.
   */
  private boolean isAdapterReady() {
    return ((locnAdapter != null) && adapterReady);
  }

  /**
   * Checks the row holding the stored current location id. Nothing is checked when the id is not
   * in the location list (position -1) or the adapter is not attached yet.
   */
  private void selectCurrentLocation() {
    final long currentId = SettingsManager.getCurrentLocationId();
    final int position = LocationManager.findPosition(currentId);
    String foo = ". selectCurrentLocation -- current location id: " + currentId + " ; position: " + position;
    if ((-1 != position) && isAdapterReady()) {
      this.getListView().setItemChecked(position, true);
    }
  }

  /**
   * Reloads the location list first, so the position lookup runs against fresh data.
   */
  private void resetAndSelectLocation() {
    LocationManager.reloadLocations();
    selectCurrentLocation();
  }

  /**
   * Rebuilds the adapter from the current location list and attaches it to the list view. The
   * ready flag is cleared first and set again only after a successful attach, so a failed rebuild
   * leaves the fragment reporting not ready.
   */
  private void setupAdapter() {
    adapterReady = false; // turn off flag initially
    this.locnAdapter = null;
    // the parent activity may still be null here
    if (null == parentActivity) {
      Logger.e(TAG, "WARNING: setupAdapter -- mParentActivity is still null! Can't create adapter!");
      return;
    }
    // build the adapter manually, so we can theme the text
    final ArrayList<LocationItem> locns = LocationManager.getLocations();
    if (null != locns) {
      // The adapter gets its own list, so later changes to the manager's list only show up once a
      // fresh adapter is built.
      final ArrayList<LocationItem> items = new ArrayList<LocationItem>(locns);
      locnAdapter = new ArrayAdapter<LocationItem>(parentActivity, android.R.layout.simple_list_item_single_choice,
                                                   items) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // Use super class to create the View
          View v = super.getView(position, convertView, parent);
          TextView tv = (TextView) v.findViewById(android.R.id.text1);

          // Theme the text here - color
          tv.setTextColor(ColorResolver.resolveColor(tv.getContext(),
                                                     R.color.locations_listitem_textcolor));
          return v;
        }
      };
      locnAdapter.notifyDataSetChanged();
    }
    if ((null != listView) && (null != locnAdapter)) {
      listView.setAdapter(locnAdapter);
      listView.setDividerHeight(1);
      adapterReady = true; // mark adapter ready when done!
    } else {
      Logger.e(TAG, "WARNING: setupAdapter -- mListView or mLocnAdapter is null! Can't add adapter to list!");
      // Dropping the adapter here keeps isAdapterReady false when there is no list view to attach
      // it to.
      locnAdapter = null;
    }
  }

  /**
   * Called when a location update finishes. Does nothing until the adapter is attached. When
   * settings report changed locations, it refreshes the manager and puts up a fresh adapter before
   * reselecting.
   */
  public void notifyLocationUpdateComplete() {
    final String foo = "notifyLocationUpdateComplete(" + getClassname() + ") -- locations may have been updated";
    DebugTrace.trace();
    if (!isAdapterReady()) {
      final String foo2 = "notifyLocationUpdateComplete(" + getClassname() + ") -- adapter not setup yet";
      return;
    }
    if (SettingsManager.hasLocationsUpdated()) {
      Logger.e(TAG, "notifyLocationUpdateComplete(" + getClassname() + ") -- locations HAVE been updated");
      LocationManager.refresh(true, false);
      setupAdapter();                       // putting up a fresh adapter
    }
    final long currentId = SettingsManager.getCurrentLocationId();
    // An id of 0, or a current location found at position 0, takes the reload-then-select path.
    // Any other id reselects against the list as it is.
    if (0 == currentId) {
      this.resetAndSelectLocation();
    } else {
      if (0 == LocationManager.findPosition(currentId)) {
        this.resetAndSelectLocation();
      } else {
        this.selectCurrentLocation();
      }
    }
  }

  /**
   * Also finishes the hosting activity, so leaving this fragment closes the whole locations
   * screen.
   */
  @Override
  public void finishFragment() {
    Logger.log(TAG, getClassname() + " -- finishFragment...");
    super.finishFragment();
    if (null != parentActivity) {
      parentActivity.finish();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // listview setup
    super.onActivityCreated(savedInstanceState);
    // backing provider is the LocationsManager
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // setupAdapter needs parentActivity, so it must run after this assignment. If it runs earlier,
    // it logs a warning and leaves no adapter.
    parentActivity = (LocationsActivity) getActivity();
    setupAdapter();
    setRetainInstance(true);
    setHasOptionsMenu(true);  // bring on our menu
    // if we have connectivity we have longClick menus
    if (connected) {
      registerForContextMenu(listView);
    } else {
      // Offline, the note shows the no-connection error followed directly by the offline note,
      // with no separator between them.
      if (null != addNoteView) {
        final Resources resources = parentActivity.getResources();
        final String noConnection = resources.getString(R.string.error_no_connection);
        final String message = resources.getString(R.string.locations_offline_note);
        addNoteView.setText(noConnection + message);
      }
    }
    // setup the search box controls; on focus change should show/hide the keyboard
    if (null != searchField) {
      final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // setup the Focus change handler
      searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          final String foo = "Focus has changed. Now: " + hasFocus;
          if ((v == searchField) && (imm != null)) {
            if (hasFocus) {
              // user has touched the field to have the focus, popup keyboard and wait for text
              imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
            } else {
              // user left the field, hide the keyboard
              imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
          }
          // Any focus change, gained or lost, clears the hint, and nothing restores it.
          searchField.setHint("");  // clear the hint
        }
      });
      // setup the onclick handler
      searchField.setOnClickListener(this);
      // setup a key pressed handler (for ENTER, to have the 'default' button action too)
      searchField.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent key) {
          boolean retVal = false;
          if (null != key) {
            final int code = key.getKeyCode();
            // Only the ENTER key-down starts a search, so one press searches once. The key-up
            // event is not consumed.
            if ((key.getAction() == KeyEvent.ACTION_DOWN) && (code == KeyEvent.KEYCODE_ENTER)) {
              // leave keyboard upon this key action
              imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
              parentActivity.searchLocations();  // same as a click on the search button
              retVal = true;    // consume the key
            }
          }
          return retVal;
        }
      });
    } else {
      Logger.log(TAG, "onCreateView -- search field was null!");
    }
    // restore the selection!
    if (null != savedInstanceState) {
      // caution as the locations list may have changed if we're updated normally
      final int selectedItem = savedInstanceState.getInt(STATE_CHECKED, -1);
      // -1 is what onSaveInstanceState stores when no row was checked.
      if (selectedItem > -1) // otherwise select the current location
        this.getListView().setItemChecked(selectedItem, true);
      else
        this.selectCurrentLocation();
    } else {
      this.selectCurrentLocation();
    }
  }

  @Override
  public void onClick(View view) {
    String foo = getClassname() + ".onClick -- passing onClick to parent";
    // Clicks from both the search button and the search field arrive here and reach the host
    // unchanged.
    getCallback().onClick(view);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    String foo = "got here: " + item;
    // Context menu actions run only while connected. An exception from the handler is logged, and
    // the item is reported as not handled.
    if (connected) {
      try {
        return handleContextMenuItem(item);
      } catch (Exception e) {
        Logger.logException(TAG, "onContextItemSelected -- problem in handleContextMenuItem", e);
      }
    }
    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    getActivity().getMenuInflater().inflate(R.menu.locn_context_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.locations_fragment, container, false);
    // listview setup
    listView = (ListView) view.findViewById(android.R.id.list);
    // search controls
    // the search button, optional
    searchButton = (Button) view.findViewById(R.id.locn_search_button);
    if (null != searchButton) {
      searchButton.setOnClickListener(this);
    } else {
      Logger.log(TAG, "onCreateView -- search button was null!");
    }
    // the search field, optional
    searchField = (EditText) view.findViewById(R.id.locn_search_field);
    // Turns off the cursor and key focus, but touch focus stays on, so tapping the field still
    // focuses it.
    setSearchFocusable(false);  // turn off the cursor, but allow soft keyboard
    // extra controls
    final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.locn_search_bar);
    addNoteView = (TextView) view.findViewById(R.id.locn_add_note);
    // Connectivity is read only here, when the view is created. onActivityCreated and the context
    // menu both go by this value.
    connected = PWConnectionHelper.isConnected();
    // The note is always shown. The search bar is made visible only when connected; otherwise it
    // keeps its layout visibility.
    addNoteView.setVisibility(View.VISIBLE); // turn this on by default
    if (connected) {
      rl.setVisibility(View.VISIBLE);
    }
    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finishFragment();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // getCheckedItemPosition gives -1 when no row is checked, which the restore treats as "select
    // the current location".
    final int selected = getListView().getCheckedItemPosition();
    outState.putInt(STATE_CHECKED, selected);
  }

  @Override
  public ListView getListView() {
    // exposes the base class list view
    return super.getListView();
  }

  public void setSearchFocusable(boolean b) {
    if (null == searchField) {
      Logger.e(TAG, "mSearchField is null!");
      return;
    }
    searchField.setCursorVisible(b);
    searchField.setFocusable(b);
    // Touch focus is enabled whatever b is; only the cursor and key focus follow b.
    searchField.setFocusableInTouchMode(true);
    if (b) {
      searchField.requestFocus(); // request focus, which will show the keyboard
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // determine what we clicked
    final ArrayList<LocationItem> locations = LocationManager.getLocations();
    // The position is checked against the manager's current list, not the adapter's copy. A
    // position outside it, or an empty list, is ignored.
    final int max = (null != locations) ? locations.size() : 0;
    if ((0 <= position) && (position < max) && (max != 0)) {
      // valid range and non empty list
      if (this.getCallback().isSingleChoice()) {
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE); // set the mode
        l.setItemChecked(position, true);                // confirm selection
      } else {
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
      }
      this.getCallback().onLocationSelected(locations.get(position));
      return;
    }
    // did not handle anything
    final String foo = "onListItemClick -- invalid index, ignoring click: " + "index: " + position +
                       " ; size: " + max;
  }

  // this handles the context menu
  private boolean handleContextMenuItem(MenuItem item) {
    // The menu info belongs to the long-pressed row, and its position is that row's index in the
    // list.
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    final int position = info.position;

    final ArrayList<LocationItem> locations = LocationManager.getLocations();
    final int max = (null != locations) ? locations.size() : 0;
    if ((0 <= position) && (position < max) && (max != 0)) {
      // we have range and handled position
      LocationItem item2;
      try {
        item2 = locations.get(position);
      } catch (Exception e) {
        return false;
      }
      final String name = item2.name;
      int locationId;
      try {
        // Location ids are held as strings. An id that does not parse as an int ends the action
        // before any request is sent.
        locationId = Integer.parseInt(item2.id);
      } catch (NumberFormatException nfe) {
        Logger.logException(TAG, "handleContextMenuItem -- Problem converting locationId to an integer", nfe);
        return false;
      }
      // send the request, with the parent activity as its context
      final DeleteLocationRequest req = new DeleteLocationRequest(locationId);
      // The wait timer and request start for whichever context item was picked. Only R.id.delete
      // also clears the checked row and returns true.
      parentActivity.startWaitTimer(); // start the timer for the request
      DataChangeListeningActivity.submitRequest(req, parentActivity);
      if (item.getItemId() == R.id.delete) {
        // release the selected item
        this.getListView().clearChoices();
        return true;
      }
    } else {
      Logger.log(TAG, "handleContextMenuItem -- bad position, or empty list (out of range)");
    }
    return false;
  }
}
