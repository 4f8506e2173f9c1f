/*
 * Abstract list fragment that binds itself to its hosting activity for one attach cycle. On attach
 * it stores the activity as a typed contract, then enables and registers back-key handling through
 * the parent activity's back-key helper. On view creation it registers a menu provider that
 * inflates the subclass's menu resource. On detach it cleans up the callbacks, removes the
 * provider and clears the contract. The home menu item and the back key both reach finishFragment,
 * which removes the provider and finishes the whole activity.
 */
package com.evledor.mobile.android.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedDispatcher;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.evledor.mobile.android.util.BackKeyListener;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.util.BackKeyHelper;

import java.util.Objects;

public abstract class BaseMenuFragment<T> extends ListFragment implements BackKeyListener {
    private static final String TAG = "a";

    /**
     * Holds the hosting activity, set in doAttach and nulled in releaseResources; getContract
     * hands it back cast to T, so it is null before attach and after detach.
     */
    private volatile Object contract;
    /**
     * True from the end of doAttach until releaseResources; onAttach checks it so the setup runs
     * once per attach cycle.
     */
    private volatile boolean attached;

    /**
     * Provider currently registered with the activity's MenuHost, or null when none is;
     * removeMenuProvider treats null as nothing to remove.
     */
    private volatile MenuProvider menuProvider = null;

    /**
     * Index constants for subclasses; -1 means no selection, the same value as the adapter's
     * NO_SELECTION.
     */
    protected final int unselectedIndex = -1;
    protected final int defaultIndex = 0;

    /**
     * Menu resource inflated by the provider; a value of zero or less leaves the menu empty.
     */
    protected abstract int getMenuResId();

    private MenuProvider getMenuProvider() {
        return this.menuProvider;
    }

    /**
     * Asks the host to rebuild its menu; failures, including a missing activity, are only logged.
     */
    private void invalidateHostMenu() {
        try {
            MenuHost menuHost = getMenuHost();
            if (menuHost == null)
                return;

            menuHost.invalidateMenu();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "invalidateMenuHost -- problem: ", e);
        }
    }

    /**
     * Synchronized on the fragment, so only one caller takes and removes a given provider; a
     * second call finds the field null and returns at once.
     */
    private synchronized void removeMenuProvider() {

        String tag = TAG + ".removeMenuProvider -- ";

        // Nothing to do if our MenuProvider is null
        MenuProvider menuProvider = getMenuProvider();
        if (menuProvider == null)
            return;

        // The field is cleared before the host lookup, so even when no host is found the provider
        // counts as gone and later calls return early.
        try {
            // Clear our MenuProvider reference since we're discarding it
            clearMenuProvider();

            // Retrieve the Activity's MenuHost (this could be null).
            MenuHost menuHost = getMenuHost();
            if (menuHost == null)
                return;

            // Remove our MenuProvider from the host, then invalidate the menu.
            menuHost.removeMenuProvider(menuProvider);
            // Invalidating after removal makes the host rebuild its menu without this fragment's
            // items.
            invalidateHostMenu();

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }

    /**
     * Created anew for each view; it reads getMenuResId every time the menu is built and routes
     * item clicks back to the fragment.
     */
    private class FragmentMenuProvider implements MenuProvider {
        @Override
        public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
            // Clears every item already in the passed menu, including ones added before this call,
            // so only this fragment's resource remains.
            menu.clear();
            int menuResId = getMenuResId();
            if (menuResId > 0) {
                menuInflater.inflate(menuResId, menu);
            }
        }

        @Override
        public void onPrepareMenu(Menu menu) {

        }

        @Override
        public void onMenuClosed(Menu menu) {

        }

        @Override
        public boolean onMenuItemSelected(MenuItem menuItem) {
            // The home key always finishes the Fragment; other items go to the subclass
            if (android.R.id.home == menuItem.getItemId()) {
                finishFragment();
                return true;
            }

            // A false result from the hook lets the host keep dispatching the click to other
            // providers.
            return BaseMenuFragment.this.onMenuItemSelected(menuItem);

        }
    }

    /**
     * Default handles nothing; subclasses override and return true for the items they consume.
     */
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    private void setMenuProvider(MenuProvider menuProvider) {
        this.menuProvider = menuProvider;
    }

    private void clearMenuProvider() {
        setMenuProvider(null);
    }

    /**
     * Stores a fresh provider on every call, so a provider from an earlier view is replaced, not
     * reused.
     */
    private MenuProvider createMenuProvider() {
        setMenuProvider(new FragmentMenuProvider());
        return getMenuProvider();
    }

    /**
     * Returns null after logging when requireActivity throws because there is no activity, or when
     * the cast to MenuHost fails.
     */
    private MenuHost getMenuHost() {
        MenuHost menuHost = null;

        try {

            FragmentActivity fragmentActivity = requireActivity();
            menuHost = (MenuHost) fragmentActivity;

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getMenuHost -- problem: ", e);
        }

        return menuHost;
    }

    //
    // Back Key handling
    //

    public boolean cleanupOnBackPressedCallback() {

        String tag = TAG + ".cleanupOnBackPressedCallback() -- ";
        // Stays false when the parent activity is missing, since getBackKeyHelper then throws and
        // the exception is only logged.
        boolean success = false;

        try {

            // Cleanup all callbacks held by the helper
            success = getBackKeyHelper().cleanupAllCallbacks();

        } catch (Exception e) {
            CLogger.logWithPriority(getClassname(), 6, tag + "problem: ", e);
        }

        return success;
    }

    /**
     * Return true if the Fragment is currently resumed
     */
    public boolean currentlyVisible() {
        return isResumed();
    }

    /**
     * The contract is stored first, then back handling is enabled and registered, and only then is
     * the fragment marked attached. A missing activity is rethrown as IllegalStateException, so
     * attaching without an activity fails at once.
     */
    protected void doAttach() {

        String methodTag = TAG + ".doAttach -- ";

        CLogger.debugTagged(TAG, methodTag + "starting...");

        FragmentActivity fragmentActivity = null;

        try {

            fragmentActivity = getActivity();
            Objects.requireNonNull(fragmentActivity, "activity is null");

            this.contract = fragmentActivity;

        } catch (NullPointerException e) {
            throw new IllegalStateException(methodTag + "activity was null", e);
        } catch (ClassCastException e) {
            String contractActy = "-unknown-acty-class-";

            if (fragmentActivity != null) {
                contractActy = fragmentActivity.getClass().getSimpleName();
                if (TextUtils.isEmpty(contractActy)) {
                    contractActy = "-unknown-acty-class-";
                }
            }

            throw new IllegalStateException(contractActy + " does not implement contract interface for " + this.getClass().getSimpleName(), e);
        } catch (Exception e) {
            throw new IllegalStateException(methodTag + "problem: ", e);
        }

        //
        // Setup for BackKey handling
        //

        setEnableBackCallback(true);

        // Must follow the enabling call, because setupOnBackPressedCallback returns false straight
        // away while the helper reports the fragment disabled.
        setupOnBackPressedCallback();

        // Set last, so if the contract step throws, the next onAttach tries the whole setup again.
        this.attached = true;

        CLogger.debugTagged(TAG, methodTag + "done");

    }

    /**
     * Does nothing when the fragment has no activity; errors from finish are logged, not thrown.
     */
    protected void finishActivity() {

        String tag = TAG + ".finishActivity -- ";

        try {
            Activity activity = getActivity();

            if (activity != null) {
                activity.finish();
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }

    //
    // This method signifies the 'finishing' of the entire Fragment...
    //
    public void finishFragment() {
        // The provider is removed before finishing, so the closing activity's menu no longer sends
        // clicks to this fragment.
        removeMenuProvider();

        finishActivity();
    }

    /**
     * Throws NullPointerException when the activity is absent or is not a PWFragmentActivityBase;
     * the callers in this class catch and log it.
     */
    public BackKeyHelper getBackKeyHelper() {

        PWFragmentActivityBase parent = getParentActivity();
        Objects.requireNonNull(parent, "parent is null");
        return parent.getBackKeyHelper();
    }

    public String getClassname() {
        String clAsSname = "-null-classname-";

        try {
            clAsSname = getClass().getSimpleName();
        } catch (Exception ignored) {
        }

        return clAsSname;
    }

    public final T getContract() {
        return (T) this.contract;
    }

    public Handler getHandler() {
        Handler handler = null;

        try {

            // Builds a new main-thread handler on each call; callers get null only if construction
            // throws.
            handler = new Handler(Looper.getMainLooper());

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getHandler -- problem: ", e);
        }

        return handler;
    }

    /**
     * Returns null when there is no activity or it is a FragmentActivity of another type.
     */
    public PWFragmentActivityBase getParentActivity() {
        PWFragmentActivityBase fragmentActivityBase = null;

        FragmentActivity activity = getActivity();
        if (activity instanceof PWFragmentActivityBase) {
            fragmentActivityBase = (PWFragmentActivityBase) activity;
        }

        return fragmentActivityBase;
    }

    public boolean hasEnabledBackCallback() {

        String methodTag = TAG + ".hasEnabledBackCallback -- ";
        // Defaults to false, so a missing parent activity reads as disabled.
        boolean hasEnabledBackCallback = false;

        try {

            BackKeyHelper backKeyHelper = getBackKeyHelper();

            hasEnabledBackCallback = backKeyHelper.isFragmentEnabled();

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, methodTag + "problem: ", e);
        }

        return hasEnabledBackCallback;
    }

    protected boolean haveAttached() {
        return this.attached;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A later attach in the same cycle skips doAttach; releaseResources in onDetach clears the
        // flag so the next cycle runs it again.
        if (!haveAttached()) {
            CLogger.debugTagged(TAG, "ContractListFragment.onAttach#context -- calling doAttach");
            doAttach();
        }
    }

    /**
     * Handle BackKey onBackPressed() call.
     *
     * @return - true if handled, false if call should be 'passed up the chain'
     */
    @Override
    public boolean onBackKey() {
        // Consumes every back press: finishing the fragment finishes the activity too, and true
        // stops the key going further up the chain.
        finishFragment();
        return true;
    }

    @Override
    public void onDetach() {
        releaseResources();

        super.onDetach();
    }

    //______________________________________________________________________________________________
    // START: Fragment visiblility event methods
    //______________________________________________________________________________________________

    /**
     * Handle the Fragments 'onHiddenChanged...' lifecycle method call.
     *
     * @param hidden - whether Fragment is to be hidden or otherwise
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        CLogger.debugTagged(TAG, "onHiddenChanged -- hidden? " + hidden);

        // Reached only through onHiddenChanged, that is, for show and hide transactions, not for
        // pause or resume.
        if (hidden)
            onHide();
        else
            onShow();

    }

    /**
     * Call to inform Fragment that it's being made invisible
     */
    public void onHide() {

    }

    /**
     * Call to inform Fragment that it's being made visible
     */
    public void onShow() {

    }

    //______________________________________________________________________________________________
    // END: Fragment visiblility event methods
    //______________________________________________________________________________________________

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        String tag = TAG + ".onViewCreated -- ";

        super.onViewCreated(view, savedInstanceState);

        // Register the MenuProvider with the hosting FragmentActivity.
        this.menuProvider = createMenuProvider();
        // If the host lookup fails, the error is logged but the field keeps the provider, and the
        // finally block still invalidates the host menu.
        if (this.menuProvider != null) {
            try {

                // FragmentActivity will implement MenuHost interface
                MenuHost menuHost = getMenuHost();
                Objects.requireNonNull(menuHost, tag + "menuHost is null");

                // Added without a lifecycle owner, so the host keeps it until removeMenuProvider
                // runs from finishFragment or releaseResources.
                menuHost.addMenuProvider(this.menuProvider);

            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
            } finally {
                invalidateHostMenu();
            }
        }

        // Subclass hook, called after the menu setup whether or not registration succeeded.
        setupDone();
    }

    /**
     * Failures such as a missing parent activity are logged and leave the helper's previous state
     * as it was.
     */
    public void setEnableBackCallback(boolean onOff) {

        String tag = TAG + ".setEnableBackCallback -- ";

        try {

            getBackKeyHelper().setFragmentEnabled(onOff);

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }

    protected void setupDone() {
    }

    /**
     * Success means the helper answered SET_FOR_FRAGMENT. Any other state, a thrown exception or a
     * null state is logged in the finally block. The early false return when the callback is
     * disabled is not logged.
     */
    public boolean setupOnBackPressedCallback() {

        String tag = TAG + ".setupOnBackPressedCallback() -- ";
        boolean success = false;
        BackKeyHelper.BackKeySetupState setupState = null;

        if (!hasEnabledBackCallback()) {
            return false;
        }

        try {

            OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();

            Objects.requireNonNull(dispatcher, tag + "'dispatcher' was null");

            setupState = getBackKeyHelper().setupFragmentBackKey(dispatcher, this);

            success = (BackKeyHelper.BackKeySetupState.SET_FOR_FRAGMENT == setupState);

        } catch (Exception e) {
            CLogger.logWithPriority(getClassname(), 6, tag + "problem: ", e);
        } finally {
            if (!success) {
                CLogger.log(TAG, Log.ERROR, tag + "unexpected setupState of: " + setupState);
            }
        }

        return success;
    }

    /**
     * Called from onDetach; resetting attached lets the next onAttach repeat doAttach, and nulling
     * the contract makes getContract return null until then.
     */
    protected void releaseResources() {
        cleanupOnBackPressedCallback();

        removeMenuProvider();

        this.contract = null;
        this.attached = false;

    }
}
