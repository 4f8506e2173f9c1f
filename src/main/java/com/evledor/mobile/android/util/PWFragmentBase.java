package com.evledor.mobile.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.actionbar.ActionBarHelper;
import app.actionbar.ActionBarManager;

import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsException;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.util.BackKeyHelper;

import java.util.Objects;

/*
 * Base Fragment class for the app's fragments.
 */
public abstract class PWFragmentBase extends Fragment
		implements BackKeyListener {
	private static final String TAG = "s";
	public static final String DIE = "f!!";

	/**
	 * Layout resource inflated by onCreateView. If inflation fails, the fragment gets no view and
	 * setup never runs.
	 */
	protected abstract int getId_layout();

	/**
	 * True only after every step of doAttach succeeds. cleanupFragment clears it, so a later
	 * onAttach runs doAttach again.
	 */
	private volatile boolean      mIsAttached = false;
	private volatile boolean      mSetupFragmentCalled = false;
	private volatile String       mClassname = CLogger.shortClassName(getClass().getName());
	private volatile PWFragmentActivityBase
	                              mParentActivity;

	/**
	 * Set by finishFragment and never cleared here, so fragmentIsFinishing stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean      mFinishFragmentCalled = false;

	/**
	 * Order matters: setupFragment, then the flag check, then setupDone. Any exception, including
	 * a missing super.setupFragment() call, is logged and swallowed. setupDone is then skipped but
	 * the fragment keeps running.
	 */
	private void doSetup(View view) {
		try {
			setupFragment(view);
			verifySetupFragmentCalled();
			setupDone();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "problem in doSetup: ", e);
		}
	}

	// this is the mechanism to obtain the parent activity
	private void attachParentActivity(String source) {
		// The cast throws ClassCastException if the host is not a PWFragmentActivityBase. A null
		// activity is stored as null after the warning.
		PWFragmentActivityBase act =
				(PWFragmentActivityBase) getActivity();
		if (act == null)
			CLogger.log(TAG, Log.WARN, source + " -- WARNING: activity is null!");

		setParentActivity(act);
	}

	private void verifySetupFragmentCalled() {
		if (!mSetupFragmentCalled)
			throw new FragmentSetupException(TAG + ".setupFragment() [" + getClassname() +
					"] was not called. Did you forget to call super.setupFragment() ?");
	}

	/**
	 * This is called to get the text for the actionbar summary.
	 * Return null if none should show.
	 *
	 * @return - the text for the actionbar summary.
	 */
    public String actionbarSummary() {
	    return null;
    }

	/**
	 * Clears the parent reference and the attached flag. getParentActivity and
	 * getSupportFragmentManager then return null until the next onViewCreated.
	 */
	protected void cleanupFragment() {
		try {
			// log before we cleanup
			PWFragmentActivityBase act = getParentActivity();
			String actName;
			actName = act != null ? act.getClass().getName() : "-null-";
			String msg = "cleanupFragment -- starting cleanup! Owning Activity is: " + actName;
			CLogger.unconditionalInfo(TAG, msg);
		} catch (Exception e) { // presumably something went wrong in above
			CLogger.logWithPriority(TAG, Log.DEBUG,
					"cleanupFragment -- problem logging activity name", e);
		}

		final String tag = TAG;
		CLogger.info(tag, tag + ".cleanupFragment -- starting...");

		mParentActivity = null;
		mIsAttached = false;

		CLogger.info(tag, tag + ".cleanupFragment -- done");
	}

	/**
	 * Returns false when no helper is available or removing the callbacks throws.
	 */
	public boolean cleanupOnBackPressedCallback() {
		final String tag = TAG + ".cleanupOnBackPressedCallback() -- ";
		try {
			BackKeyHelper backKeyHelper = getBackKeyHelper();
			if (backKeyHelper != null)
				return backKeyHelper.cleanupAllCallbacks();
		} catch (Exception e) {
			CLogger.logWithPriority(getClassname(), Log.ERROR, tag + "problem: ", e);
		}

		return false;
	}

	// can override in sub-classes
	public boolean currentlyVisible() { return isResumed(); }

	protected void doAttach() {
		final String tag = TAG + ".doAttach -- ";

		// Reset first so that a failure in any step below leaves the flag false and the next
		// onAttach retries.
		mIsAttached = false;

		try {
			Objects.requireNonNull(getActivity(), tag + "parent activity is null!");
			// Runs at attach time, before setupFragment in onViewCreated enables the back
			// callback. It registers only if the helper already reports the fragment as enabled.
			setupOnBackPressedCallback();
			setupFragmentResultCallbacks();

			mIsAttached = true;
		} catch (Exception e) {
			CLogger.logWithPriority(getClassname(), Log.ERROR, tag + "problem: ", e);
		}
	}

	/**
	 * Finish the calling activity.
	 */
	protected void finishActivity() {
		 Activity act = getActivity();
		 if (act != null)
		 	act.finish();
	}

	/**
	 * Unconditionally finish this fragment.
	 */
	public void finishFragment() {
		final String tag = com.evledor.mobile.android.util.PWFragmentBase.TAG;
		final String prefix = tag + ".finishFragment -- ";

		CLogger.info(tag, prefix + "called for " + getClassname());

		// A failure here is only logged; callback cleanup and the finishing flag below still
		// happen.
		try {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) fm.beginTransaction()
					.remove(this)
					.commit();
			else
				CLogger.log(tag, Log.ERROR, prefix + "fm was unexpected null!");
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "problem hiding UI: ", e);
		}

		cleanupOnBackPressedCallback();

		// even if it fails to remove the callback, indicate that the fragment is attempting to finish
		mFinishFragmentCalled = true;

		CLogger.info(TAG, prefix + "done for " + getClassname());
	}

	/**
	 * has finishFragment() been called?
	 *
	 * @return true - if finishFragment was called, false otherwise.
	 */
	protected boolean fragmentIsFinishing() {
		return mFinishFragmentCalled;
	}

	/**
	 * Retrieves a BackKeyHelper object if successful, null otherwise
	 *
	 * @return a BackKeyHelper object if successful, null otherwise
	 */
	public BackKeyHelper getBackKeyHelper() {
		// Returns null, after logging, when there is no activity or the activity is not a
		// PWFragmentActivityBase.
		final String tag = TAG + ".getBackKeyHelper -- ";
		FragmentActivity fa;
		try {
			fa = getActivity();
			Objects.requireNonNull(fa, "activity is null");
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem #1 ", e);
			return null;
		}
		PWFragmentActivityBase acty = null;
		if (fa instanceof PWFragmentActivityBase)
			acty = (PWFragmentActivityBase) fa;
		try {
			Objects.requireNonNull(acty, tag + "acty not a PWFragmentActivityBase");
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem #2 ", e);
			return null;
		}

		return acty.getBackKeyHelper();
	}

	public String getClassname() {
		return (mClassname != null) ? mClassname : "-null-classname-";
	}

	public Handler getHandler() {
		Handler h = null;
		try {
			// Builds a new main-thread Handler on every call, so callers never share one instance
			// through this method.
			h = new Handler(Looper.getMainLooper());
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getHandler -- problem: ", e);
		}
		return h;
	}

	// title used by sub-classes for the actionbar
	// (this method allows for customization)
	protected String getMenuTitle() {
		return "Sailcast";
	}

	public PWFragmentActivityBase getParentActivity() {
		return mParentActivity;
	}

	/**
	 * Null until attachParentActivity has run in onViewCreated, and null again after
	 * cleanupFragment.
	 */
	public FragmentManager getSupportFragmentManager() {
		FragmentManager fm = null;
		PWFragmentActivityBase parentActivity =	getParentActivity();
		if (parentActivity != null)
			fm = parentActivity.getSupportFragmentManager();

		return fm;
	}

	protected boolean hasBackIcon() { return false; }

	// returns true if a back callback has been setup
	public boolean hasEnabledBackCallback() {
		final String tag = TAG + ".hasEnabledBackCallback -- ";
		try {
			BackKeyHelper backKeyHelper = getBackKeyHelper();
			if (backKeyHelper != null)
				return backKeyHelper.isFragmentEnabled();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
		}
		return false;
	}

	protected boolean hasHomeIcon() { return false; }

	// override if needed in sub-classes
	public void onHide() { }

	protected boolean haveAttached() {
		return mIsAttached;
	}

	/**
	 * Marks the store not ready before reloading preferences. setupFragment throws while the store
	 * reports not ready.
	 */
	protected void loadSettingsForFragment() {
		SettingsStore.getInstance().markNotReady();
		PWSharedSettings.loadPrefs();
	}

	/**
	 * Called when the fragment is attached to its context.
	 *
	 * @param context - context for this activity.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// Skipped when doAttach has already succeeded for this instance.
		if (!haveAttached()) {
			CLogger.debugTagged(getClassname(), "PWFragmentBase.onAttach#context -- calling doAttach");
			doAttach();
		}
	}

	/**
	 * Always consumes the back key by finishing this fragment.
	 */
	@Override
	public boolean onBackKey() {
		finishFragment();
		return true;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		final String tag = TAG + ".onCreateView -- ";
		View v = null;
		try {
			CLogger.debugTagged(TAG, tag + "starting...");
			// On failure null is returned. With no view, onViewCreated and therefore setupFragment
			// are not invoked.
			v = inflater.inflate(getId_layout(), container, false);
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
		}
		return v;
	}

	@Override
	public void onDetach() {
		final String tag = TAG + ".onDetach -- ";
		try {
			// Back callbacks are removed first, while getActivity still returns the host. This
			// happens before cleanupFragment clears the parent and super.onDetach runs.
			cleanupOnBackPressedCallback();
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, tag +
					"problem removing BackKeyListener: ", e);
		}

		cleanupFragment();
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Fires only for hide and show transactions, not for pause or resume.
		if (hidden) onHide();
		else 		onShow();
	}

	// override if needed in sub-classes
	public void onShow() {
		CLogger.debugTagged(TAG, "onShow -- starting...");
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// Use onViewCreated to do all local variable assignment,
		// including the parent activity.
		super.onViewCreated(v, savedInstanceState);
		// The parent is attached first, so setupFragment and setupDone can use getParentActivity
		// and getSupportFragmentManager.
		attachParentActivity("onViewCreated");

		doSetup(v);
	}

	protected boolean parentIsFinishing() {
		PWActivityBase parent_act = getParentActivity();
		if (parent_act == null) {
			// A missing parent is treated as finishing.
			return true;
		}
		return (parent_act.isAboutToDie());
	}

	protected void refreshMenuForFragment() {
		try {
			// force a call to onCreateOptionsMenu to regenerate the menu items
			Activity act = getParentActivity();
			if (act != null)
				act.invalidateOptionsMenu();
		} catch (Exception e) {
			CLogger.warnWithThrowable(TAG, "refreshMenuForFragment -- problem: ", e);
		}
	}

	/**
	 * Enables or disables the back callback for this fragment.
	 *
	 * @param enable - whether the back callback should be enabled for the fragment
	 */
	public void setEnableBackCallback(boolean enable) {
		final String tag = TAG + ".setEnableBackCallback -- ";
		try {
			BackKeyHelper backKeyHelper = getBackKeyHelper();
			if (backKeyHelper != null)
				backKeyHelper.setFragmentEnabled(enable);
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
		}
	}

	protected void setParentActivity(PWFragmentActivityBase act) {
		mParentActivity = act;
	}

	/**
	 * Configure the actionbar for the fragment.
	 */
	protected void setupActionBar() {
		final String tag = TAG + ".setupActionBar -- ";
		CLogger.debugTagged( TAG, tag + "starting...");

        hasHomeIcon();
        hasBackIcon();

		// The back setting comes from the shared ActionBarManager, not from this fragment.
		final ActionBarManager abm = ActionBarManager.getInstance();
		boolean back_enabled = abm.isBackEnabled();

		ActionBarHelper.configureForFragment(
				this, getMenuTitle(), actionbarSummary(),
				back_enabled,
				back_enabled, TAG + ".setupActionBar");

		// force onCreateOptionsMenu to be called
        refreshMenuForFragment();
    }

	/**
	 * Called after setupFragment() has completed.
	 */
	protected void setupDone() {}

	/**
	 * Subclasses overriding this must call super, because it sets the flag that
	 * verifySetupFragmentCalled checks. Throws SettingsException if the hosting activity has not
	 * loaded settings.
	 */
	protected void setupFragment(View v) {
		if (SettingsStore.getInstance().isNotReady()) {
			CLogger.error(TAG, "ERROR: fragment needs to be contained in an activity that loads settings!");
			throw new SettingsException("ERROR: fragment needs to be contained in an activity that loads settings!");
		}

		setEnableBackCallback(true);	// whether the back button 'backs up' to this fragment
		mSetupFragmentCalled = true;
	}

	// override to register fragment result callbacks
	protected void setupFragmentResultCallbacks() {}

	/**
	 * Registers this fragment with the activity's onBackPressed dispatcher.
	 *
	 * @return true if the callback was set for this fragment, false otherwise
	 */
	public boolean setupOnBackPressedCallback() {
		final String tag = TAG + ".setupOnBackPressedCallback() -- ";
		// Nothing is registered unless the helper already reports the fragment callback as
		// enabled.
		if (!hasEnabledBackCallback()) return false;

		BackKeyHelper.BackKeySetupState setupState = null;
		boolean registered = false;
		try {
			BackKeyHelper backKeyHelper = getBackKeyHelper();
			Objects.requireNonNull(backKeyHelper, tag + "helper was null");
			OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
			Objects.requireNonNull(dispatcher, tag + "'dispatcher' was null");

			setupState = backKeyHelper.setupFragmentBackKey(dispatcher, this);
			registered = (BackKeyHelper.BackKeySetupState.SET_FOR_FRAGMENT == setupState);
		} catch (Exception e) {
			CLogger.logWithPriority(this.getClassname(), Log.ERROR, tag + "problem: ", e);
		} finally {
			// Also logs after an exception, when setupState may still be null.
			if (!registered)
				CLogger.log(TAG, Log.ERROR, tag + "unexpected setupState of: " + setupState);
		}

		return registered;
	}
}
