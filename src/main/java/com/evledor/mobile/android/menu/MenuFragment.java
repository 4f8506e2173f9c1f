/*
 * Shows the app's main menu as a list, rebuilds it from MainMenu when the fragment resumes or
 * locations change, and keeps three rows current: the next-update row, the support row and the
 * billing/upgrade row. The refresh runs on the fragment's Handler as a chain of one-pass
 * MenuRefreshRunnable workers. The current worker lives in the static updateRunnable field. Each
 * pass refreshes the rows if the fragment is visible, then posts a successor 20 seconds later,
 * until createUpdateRunnable returns null. Subscription changes from RevenueCatHelper are stored
 * in the SHOWUPGRADE_KEY setting, which doUpdateRows reads to swap the Billing row for Upgrade or
 * back. The lifecycle hooks must pair up: onStart/onStop register and unregister the listener, and
 * onResume/onPause start and stop the refresh chain.
 */
package com.evledor.mobile.android.menu;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.locn.LocationMenu;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.BackgroundWorker;
import com.evledor.util.PWLoginHelper;
import com.evledor.util.RevenueCatHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "MagicNumber"})
public class MenuFragment extends BaseMenuFragment<MenuFragment.MenuContract> implements View.OnClickListener, RevenueCatHelper.SubscriptionListener {
  private static final String LOG_TAG = "MRR";
  private static final String TAG = "MenuFragment";
  private static final boolean SHOWUPGRADE_FREEDEFAULT = true;
  // Boolean setting shared between onSubscriptionStateChanged, which writes it, and
  // shouldShowUpgradeForBilling, which reads it during doUpdateRows.
  private static final String SHOWUPGRADE_KEY = "Internal_ShowUpgradeForBilling";
  // Bundle key for the checked list position; onSaveInstanceState writes it and onViewCreated
  // reads it back.
  private static final String STATE_CHECKED = "com.evledor.mobile.android.menu.STATE_CHECKED";
  // 1000 * 20 = 20,000 ms between refresh passes; the first pass after startMenuUpdates is posted
  // with no delay.
  private static final long MENU_UPDATE_FREQ = 1000 * 20;

  // Static, so one worker reference is shared by every MenuFragment instance. setUpdateRunnable
  // removes the previous worker from the handler queue before storing a new one.
  private static volatile BackgroundWorker updateRunnable;

  private volatile IconicMenuAdapter adapter;
  // Last state applied; onSubscriptionStateChanged compares the new state against it by identity
  // to decide whether rows need refreshing.
  private volatile RevenueCatHelper.SubscriptionState subscriptionState;

  // Keeps addSubscriptionListener from being called twice; releaseResources resets it so the next
  // onStart registers again.
  private volatile boolean listening;
  // While true, createUpdateRunnable returns null, so the running chain posts no successor.
  // stopMenuUpdates sets it and startMenuUpdates clears it.
  private volatile boolean stopping = false;
  private volatile ListView listView;

  /* ============================ */

  @SuppressWarnings({"WeakerAccess"})
  private static class MenuRefreshRunnable extends BackgroundWorker {
    private static final String R_TAG = "R-MenuRefreshRunnable";
    // Weak so that a worker waiting in the handler queue does not keep a released fragment
    // reachable; onLoopStopped clears it.
    private WeakReference<MenuFragment> fragmentRef;

    MenuRefreshRunnable(final MenuFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override public String getWorkerName() { return "MenuRefreshRunnable"; }

    @Override protected String getDefaultTag() { return R_TAG; }

    @Override protected void onBeforeIteration() {
      if (isDebugEnabledFor()) {
        CLogger.log(getDefaultTag(), Log.VERBOSE, "starting -- main() about to be called");
      }
    }

    // One pass per worker. A null fragment marks the worker done. A null successor or null handler
    // calls markDone and nothing is posted. Otherwise the successor is posted with the 20 s delay.
    // The outer catch only logs, so an exception before the post ends the chain with no successor.
    @Override protected void doWork() {
      final boolean debug = isDebugEnabledFor();

      try {
        if (debug) {
          CLogger.log(getDefaultTag(), Log.VERBOSE, "Refreshing menu state...");
        }

        final MenuFragment frag = getFragment();

        if (frag == null) {
          CLogger.log(getDefaultTag(), Log.VERBOSE, "main -- " + "'frag' was null. Exiting");
          setDone(true);
        } else {
          // A hidden fragment skips the refresh but still schedules the next pass, so rows catch
          // up once it becomes visible again.
          if (frag.currentlyVisible()) {
            doUpdateRowsFor(frag, "MRR");
          }

          // This call keeps the chain alive. It returns null when the contract is about to die,
          // when stopping is set, when the fragment is detached or when the user is logged out.
          final BackgroundWorker rnbl = createUpdateRunnableFor(frag);

          if (rnbl == null) {
            CLogger.log(getDefaultTag(), Log.VERBOSE, "main -- " + "'runnable' was null. No further updates!" + " [#3]");
            markDone();
            return;
          } else {
            final Handler hndlr = frag.getHandler();

            if (hndlr == null) {
              CLogger.log(getDefaultTag(), Log.VERBOSE, "main -- " + "'handler' was null. No further updates!" + " [#1]");
              markDone();

            } else {
              // A worker already marked done at this point posts no successor.
              if (! isDone()) {
                try {
                  @SuppressWarnings("UnnecessaryLocalVariable")
                  final long delayBetweenRunsInMilliseconds = MENU_UPDATE_FREQ;

                  // Use Handler to post runnable to the MAIN/UI THREAD
                  final boolean accepted = hndlr.postDelayed(rnbl, delayBetweenRunsInMilliseconds);
                  if (debug) {
                    CLogger.log(getDefaultTag(), Log.ERROR, "Posted update via handler -- " + "delaying (msec): " + delayBetweenRunsInMilliseconds + " ; accepted? " + accepted);
                  }
                } catch (Exception x) {
                  // NOTE: Since we are unable to re-post we will STOP the background task.
                  CLogger.logWithPriority(getDefaultTag(), Log.ERROR, "problem posting update. Stopping...", x);
                  // Any failure here ends the chain; only startMenuUpdates or postMenuUpdater can
                  // start a new one.
                  markDone();
                }
              }
            }
          }
        }
      } catch (Exception x) {
        CLogger.logWithPriority(getDefaultTag(), Log.ERROR, "main -- " + "problem: ", x);
      }
    }

    private void clearFragmentRef() {
      if (fragmentRef != null) {
        fragmentRef.clear();
      }
      fragmentRef = null;
    }

    private MenuFragment getFragment() {
      MenuFragment result = null;

      if (fragmentRef != null) {
        result = fragmentRef.get();
      }

      return result;
    }

    // Runs when the worker's loop ends, dropping the fragment link so the finished worker holds
    // nothing.
    @Override protected void onLoopStopped() {
      clearFragmentRef();

      if (isDebugEnabledFor()) { CLogger.log(getDefaultTag(), Log.VERBOSE, "exiting -- main() has stopped"); }
    }
  }

  /* =================================== */

  private static void doUpdateRowsFor(final MenuFragment frag, final String loc) {
    frag.doUpdateRows(loc);
  }

  private static BackgroundWorker createUpdateRunnableFor(final MenuFragment frag) {
    return frag.createUpdateRunnable();
  }

  private static boolean isDebugEnabledFor() { return MenuFragment.isDebugEnabled(); }

  // Constant false, so every isDebugEnabled/isDebugEnabledFor-guarded log in this class and its
  // worker is skipped.
  private static boolean isDebugEnabled() {
    return false;
  }

  /* ============================ */

  private boolean isAboutToDie() {
    // A missing contract is treated like one about to die, so no worker is created after the host
    // is gone.
    final MenuFragment.MenuContract mc = getContract();

    return (mc == null) || mc.isAboutToDie();
  }

  private boolean isStopping() {
    return stopping;
  }

  private void setStopping(final boolean stop) {
    this.stopping = stop;
  }

  @SuppressWarnings("StatementWithEmptyBody")
  private synchronized BackgroundWorker createUpdateRunnable() {
    BackgroundWorker result = null;

    if (isAboutToDie()) {
      CLogger.log(LOG_TAG, getLogLevel(), "createUpdateRunnable -- aboutToDie() >> return 'null'");
    } else if (isStopping()) {
      CLogger.log(LOG_TAG, getLogLevel(), "createUpdateRunnable -- STOPPING >> return 'null'");
    } else if (! isAdded()) {
      CLogger.log(LOG_TAG, getLogLevel(), "createUpdateRunnable -- Not 'added' to Activity >> return 'null'");
    } else if (! PWLoginHelper.isLoggedIn()) {
      PWLoginHelper.handleLoggedOut(null);
      CLogger.log(LOG_TAG, getLogLevel(), "createUpdateRunnable -- Not logged in >> return 'null'");
    } else {
      result = getUpdateRunnable();
      // A worker runs one pass only (BackgroundWorker marks it done), so one that has started gets a successor.
      final boolean createNew = (result == null) || result.isRunning() || result.isDone();
      final String rStr;

      if (createNew) {
        final BackgroundWorker runnable = new MenuRefreshRunnable(this);
        // With a null handler, setUpdateRunnable leaves the static field null, so the next line
        // yields null and the caller posts nothing.
        setUpdateRunnable(getHandler(), runnable);
        result = getUpdateRunnable();
      }

      rStr = (result == null) ? "-null-" : result.toString();
      CLogger.log(LOG_TAG, getLogLevel(), "createUpdateRunnable -- createNew: " + createNew + " ; runnable: " + rStr);
    }

    return result;
  }

  // Scans the adapter once to record positions, then replaces rows in place by removing one and
  // inserting the fresh item at the same index. Each replacement keeps the count unchanged, so the
  // other recorded indexes stay valid. Example: [Home, NextUpdate, Support] replaces index 1 and
  // Support remains at 2.
  private void doUpdateRows(final String loc) {
    final String locStr = "MenuFragment.doUpdateRows[" + loc + "] -- ";
    final boolean debug = isDebugEnabled();

    if (debug) { CLogger.log(TAG, Log.VERBOSE, locStr + "starting"); }

    try {
      if (adapter != null) {
        int foundAt = -1, ndx = 0;
        final int cnt = adapter.getCount();
        MenuRow row = null, foundRow = null;
        int updateIndex = -1;
        MenuRow rowForUpdate = null;
        int supportIndex = -1;
        MenuRow rowForSupport = null;

        int billingIndex = -1;
        MenuRow rowForBilling = null;

        // 1. Find the items to be refreshed
        while (ndx < cnt) {
          // Assumes every adapter item is a MenuRow; any other type throws and is caught by the
          // outer handler.
          row = (MenuRow) adapter.getItem(ndx);

          if ((row != null)) {
            final String id = row.getId();

            if (id != null) {
              if (id.equals("NextUpdate")) {
                updateIndex = ndx;
                rowForUpdate = row;
              }

              if (id.equals("Support")) {
                supportIndex = ndx;
                rowForSupport = row;
              }

              // NOTE: We check for BILLING or UPGRADE - either could be present; not both!
              if (row.isBillingOrUpgrade()) {
                // If more than one row matches, the last one scanned is the one processed.
                billingIndex = ndx;
                rowForBilling = row;
              }
            }
          }

          ndx++;
        }

        boolean updateRedrawRequired = false;

        // 2. Set the text into the Menu items
        final MenuRow updateItem = MainMenu.getNextUpdateItem();
        if (-1 != updateIndex) {
          foundRow = rowForUpdate;
          foundAt = updateIndex;
          // The next-update and support rows are replaced on every pass that finds them, so each
          // such pass ends in a redraw.
          adapter.remove(foundRow);
          adapter.insert(updateItem, foundAt);

          updateRedrawRequired = true;
        }

        // 3. Process support
        boolean suppDrawRequired = false;   // false OK
        final MenuRow supportItem = MainMenu.getSupportItem();
        if (-1 != supportIndex) {
          foundRow = rowForSupport;
          foundAt = supportIndex;
          adapter.remove(foundRow);
          adapter.insert(supportItem, foundAt);

          suppDrawRequired = true;
        }

        // 4. Process billing/upgrade
        boolean billDrawRequired = false; // false OK
        if (-1 != billingIndex) {
          foundRow = rowForBilling;
          foundAt = billingIndex;
          final String id = foundRow.getId(); // assume 'Billing' or 'Upgrade'
          final boolean isUpgrade = "Upgrade".equals(id);
          final boolean isBilling = "Billing".equals(id);
          final boolean showUpgrade = shouldShowUpgradeForBilling();
          // Billing with showUpgrade true becomes Upgrade; Upgrade with showUpgrade false becomes
          // Billing; any other combination leaves the row untouched and needs no redraw.
          final boolean changeToUpgrade = (isBilling && showUpgrade);
          final boolean changeToBilling = (isUpgrade && (! showUpgrade));

          if (changeToUpgrade && changeToBilling) {
            CLogger.log(TAG, Log.ERROR, locStr + "logic problem: both changeToUpgrade && changeToBilling are true");
          }

          if (changeToUpgrade) {
            final MenuRow upgradeItem = MainMenu.getUpgradeItem();
            adapter.remove(foundRow);
            adapter.insert(upgradeItem, foundAt);
            billDrawRequired = true;
            CLogger.log(TAG, Log.ERROR, locStr + "change to 'Upgrade'");
          } else if (changeToBilling) {
            final MenuRow billingItem = MainMenu.getBillingItem();
            adapter.remove(foundRow);
            adapter.insert(billingItem, foundAt);
            billDrawRequired = true;
            CLogger.log(TAG, Log.ERROR, locStr + "change to 'Billing'");
          }
        }

        // 5. Redraw (if needed)
        String about = "";
        if (updateRedrawRequired) {
          about += "forecast";
        }
        if (suppDrawRequired) {
          about += " ; support";
        }
        if (billDrawRequired) {
          about += " ; billing";
        }

        // A single notifyDataSetChanged covers every replacement made in this pass.
        final boolean forceRedraw = (updateRedrawRequired || suppDrawRequired || billDrawRequired);
        if (forceRedraw) {
          notifyRowsChanged();
          if (debug) {
            CLogger.log(TAG, Log.VERBOSE, locStr + "redraw was required (" + about + ")");
          }
        }
      }
    } catch (Exception x) {
      CLogger.logWithPriority(TAG, Log.ERROR, locStr + "problem: ", x);
    }
  }

  private boolean shouldShowUpgradeForBilling() {
    final boolean result = (SettingsManager.getSettingAsBooleanWithConversion(SHOWUPGRADE_KEY));

    return result;
  }

  // The cached state is applied at once; refreshCustomerInfo may later deliver a newer state
  // through onSubscriptionStateChanged.
  private void refreshSubscriptionState() {
    final RevenueCatHelper.SubscriptionState subsState = RevenueCatHelper.getSubscriptionState();

    onSubscriptionStateChanged(subsState);
    RevenueCatHelper.refreshCustomerInfo();
  }

  private int getLogLevel() {
    return Log.VERBOSE;
  }

  private void registerSubscriptionListener() {
    // NOTE: Ensure the listener is only registered a single time!
    if (listening) {
      return;
    }

    RevenueCatHelper.addSubscriptionListener(this);

    listening = true;
  }

  private void unregisterSubscriptionListener() {
    if (! listening) {
      return;
    }

    RevenueCatHelper.removeSubscriptionListener(this);

    listening = false;
  }

  // Must be called on the main thread; it always rebuilds the menu, unlike
  // notifyLocationUpdateComplete, which rebuilds only when SettingsManager reports updated
  // locations.
  public void notifyLocationMenuChanged() {
    CLogger.debugTagged(TAG, "notifyLocationMenuChanged(" + getClassname() + ") -- locations may have been updated");
    ThreadPreconditions.checkOnMainThread();

    rebuildMenu();
  }

  public void notifyLocationUpdateComplete() {
    CLogger.debugTagged(TAG, "notifyLocationUpdateComplete(" + getClassname() + ") -- locations may have been updated");
    ThreadPreconditions.checkOnMainThread();

    if (SettingsManager.locationsWereUpdated()) {
      CLogger.warn(TAG, "notifyLocationUpdateComplete(" + getClassname() + ") -- locations HAVE been updated");

      // We must tell the Location menu that its settings have changed and it needs to regenerate.
      LocationMenu.refreshLocationMenu(true, false);
      rebuildMenu();
    }
  }

  // Posts a worker with no delay and returns true only if the handler accepted it. It returns
  // false when the handler is null or createUpdateRunnable refuses.
  public boolean postMenuUpdater() {
    boolean result = false;
    final Handler hndlr = getHandler();

    if (hndlr == null) {
      CLogger.log(LOG_TAG, Log.WARN, "postMenuUpdater -- handler was null!");
    } else {
      final BackgroundWorker rnbl = createUpdateRunnable();

      if (rnbl != null) {
        result = hndlr.post(rnbl);

        if (! result) {
          CLogger.log(TAG, Log.ERROR, "postMenuUpdater -- post() failed");
        }
      }
    }

    return result;
  }

  public void notifyRowsChanged() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  // Synchronized on the fragment, like createUpdateRunnable. The adapter is replaced only after
  // MainMenu is regenerated, so it copies the fresh item list.
  private synchronized void rebuildMenu() {
    MainMenu.refreshMainMenu();

    setupAdapter();
    notifyRowsChanged();
    CLogger.debugTagged(TAG, "rebuilt menu...");
  }

  @Override
  public void onSubscriptionStateChanged(final RevenueCatHelper.SubscriptionState newState) {
    final RevenueCatHelper.SubscriptionState oldState = subscriptionState;

    subscriptionState = newState;

    final boolean changed = (oldState != newState);

    if (RevenueCatHelper.SubscriptionState.UNKNOWN == newState) {
      SettingsManager.updateIfChanged(SHOWUPGRADE_KEY, Boolean.TRUE);
    } else {
      boolean showUpgrade = (RevenueCatHelper.SubscriptionState.PAID == newState);
      final boolean isActive = (RevenueCatHelper.SubscriptionState.ACTIVE == newState);

      // At this point showUpgrade ends up true only when the state is neither PAID nor ACTIVE.
      showUpgrade = ((! showUpgrade) && (! isActive));
      SettingsManager.updateIfChanged(SHOWUPGRADE_KEY, Boolean.valueOf(showUpgrade));

      if (changed) {
        doUpdateRows("subsState:" + newState);
      }
    }
  }

  // Builds a new adapter over a copy of MainMenu.menuItems and attaches it to listView. If
  // listView is null, the new adapter is stored but not attached. A non-MenuActivity host makes
  // the cast throw, which is caught and logged. Every path that does not attach ends with the
  // warning.
  private void setupAdapter() {
    try {
      final MenuActivity act = (MenuActivity) getActivity();

      if (act != null) {
        final ArrayList<MenuRow> menuItemList = MainMenu.menuItems;

        if (menuItemList != null) {
          final ArrayList<MenuRow> mmiList = new ArrayList<>(menuItemList);   // we need to send a copy so the ArrayAdapter will not fail in add() or remove() calls
          adapter = new IconicMenuAdapter(act, mmiList);

          if ((adapter != null) && (listView != null)) {
            listView.setAdapter(adapter);
            listView.setDividerHeight(1);
            listView.setScrollbarFadingEnabled(false);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            return;
          }
        }
      }
    } catch (Exception x) {
      CLogger.errorWithThrowable(TAG, "setupAdapter -- problem setting up menu!", x);
    }

    CLogger.warn(TAG, "setupAdapter -- failed to setup menu!");
  }

  @Override protected int getMenuResId() {
    return 0;
  }

  // Drops the view and adapter references and resets listening before the base class releases its
  // own resources.
  @Override protected void releaseResources() {
    listView = null;
    adapter = null;
    listening = false;

    super.releaseResources();
  }

  public synchronized BackgroundWorker getUpdateRunnable() {
    return updateRunnable;
  }

  // Does nothing if the same worker is passed. Otherwise it clears the field, removes the old
  // worker from the handler queue and stores the new one. With a null handler the new worker is
  // not stored and the field stays null. Passing null, as stopMenuUpdates does, dequeues and
  // clears.
  private static synchronized void setUpdateRunnable(final Handler handler, final BackgroundWorker runnable) {
    if (Objects.equals(updateRunnable, runnable)) {
      CLogger.log(LOG_TAG, Log.VERBOSE, "setUpdateRunnable -- runnable unchanged...");
    } else {
      if (isDebugEnabled() && (updateRunnable != null)) {
        CLogger.log(LOG_TAG, Log.VERBOSE, "setUpdateRunnable -- runnable was already set...");
        updateRunnable.markDone();
      }

      final BackgroundWorker doomed = updateRunnable;
      updateRunnable = null; // NOTE: During the deQ of the runnable ensure no other thread can reference it!

      if (handler == null) {
        CLogger.log(LOG_TAG, Log.VERBOSE, "setUpdateRunnable -- handler is null. Unable to continue!");
      } else {
        if (doomed != null) {
          handler.removeCallbacks(doomed);
          CLogger.log(LOG_TAG, Log.VERBOSE, "setUpdateRunnable -- attempt to deQ old runnable");
        }

        updateRunnable = runnable;

        if (isDebugEnabled()) {
          if (updateRunnable != null) {
            CLogger.log(LOG_TAG, Log.VERBOSE, "setUpdateRunnable -- runnable now set");
          } else {
            CLogger.log(LOG_TAG, Log.VERBOSE, "setUpdateRunnable -- runnable now cleared");
          }
        }
      }
    }
  }

  // stopping must be cleared before createUpdateRunnable, which returns null while it is set. The
  // stored worker is posted at once and later passes follow every 20 s.
  private boolean startMenuUpdates() {
    boolean result = false;
    final Handler hndlr = getHandler();

    if (hndlr == null) {
      CLogger.log(LOG_TAG, Log.WARN, "startMenuUpdates -- handler was null!");
    } else {
      setStopping(false);
      BackgroundWorker rnbl = getUpdateRunnable();

      if (rnbl == null) {
        rnbl = createUpdateRunnable();
      }

      if (rnbl != null) {
        result = hndlr.post(rnbl);

        if (! result) {
          CLogger.log(TAG, Log.ERROR, "startMenuUpdates -- post() failed");
        }
      }
    }

    return result;
  }

  // stopping is set first so a pass already running gets null from createUpdateRunnable and
  // schedules nothing. Then the stored worker is removed from the queue.
  private void stopMenuUpdates() {
    setStopping(true);
    final Handler hndlr = getHandler();

    setUpdateRunnable(hndlr, null);
    if (hndlr == null) {
      CLogger.log(LOG_TAG, Log.VERBOSE, "stopMenuUpdates -- handler was null!");
    }
  }

  /* ======================================== */

  @Override public void onStart() {
    super.onStart();
    registerSubscriptionListener();
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View result = inflater.inflate(R.layout.menu_fragment, container, false);

    if (result == null) {
      CLogger.warn(TAG, "Failed to inflate the menu fragment! Exiting...");
    } else {
      final View listViewV = result.findViewById(android.R.id.list);

      listView = (ListView) listViewV;

      if (listView != null) {
        listView.setSelector(android.R.color.darker_gray);
      }
    }

    return result;
  }

  /* ======================================== */

  @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // set the ListAdapter here
    setupAdapter();

    // restore state...
    if (savedInstanceState != null) {
      // -1 means no position was saved; only non-negative positions are restored.
      final int checkedPosition = savedInstanceState.getInt(STATE_CHECKED, -1);

      if (checkedPosition > -1) {
        //noinspection ConstantConditions
        getListView().setItemChecked(checkedPosition, true);
      }
    }
  }

  @Override public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(STATE_CHECKED, getListView().getCheckedItemPosition());
  }

  @Override
  public void onClick(final View mciV) {
    final MenuContract mc = getContract();

    if (mc != null) {
      mc.onClick(mciV);
    }
  }

  @Override public void onResume() {
    super.onResume();

    refreshSubscriptionState();
    // Order matters. The cached subscription state is written to the setting before the menu is
    // rebuilt, and updates start last, so the first pass sees both the rebuilt adapter and the
    // current setting.
    rebuildMenu();
    startMenuUpdates();
  }

  @Override public void onPause() {
    // Stops the chain before the base pause so no pass is posted after the fragment leaves the
    // foreground.
    stopMenuUpdates();
    super.onPause();
  }

  @Override public void onStop() {
    unregisterSubscriptionListener();
    super.onStop();
  }

  /* ======================================== */

  @Override public void onListItemClick(final ListView lv, final View v, final int pos, final long id) {
    // The row is highlighted only if the contract accepts it in onRowChecked; otherwise any
    // highlight is cleared with -1. onRowClicked is called afterwards in both cases when a
    // contract exists.
    final MenuRow row = (MenuRow) lv.getItemAtPosition(pos);

    CLogger.debugTagged(TAG, "list detected a click");

    final MenuContract mc = getContract();

    if ((mc != null) && mc.onRowChecked(row)) {
      if (adapter != null) {
        adapter.setSelectedIndex(pos);
        notifyRowsChanged();
      }
    } else {
      if (adapter != null) {
        adapter.setSelectedIndex(-1);
        notifyRowsChanged();
      }
    }

    if (mc != null) {
      mc.onRowClicked(row);
    }
  }

  /* ============================ */

  @SuppressWarnings("EmptyMethod")
  interface MenuContract {
    /**
     * Returning true keeps the clicked row highlighted in the adapter.
     */
    boolean onRowChecked(MenuRow row);

    void onRowClicked(MenuRow row);

    void onClick(View v);

    /**
     * Returning true stops createUpdateRunnable from creating workers, which ends the refresh
     * chain.
     */
    boolean isAboutToDie();
  }

  /* ================================= */

}
