/*
 * Routes the back key through one OnBackPressedCallback per fragment, all kept in a list that
 * every public method works on under this helper's lock. setFragmentEnabled must be switched on
 * before setupFragmentBackKey will register anything. When a callback runs, it asks its fragment
 * first. If the fragment does not consume the key, the callback disables itself for one nested
 * dispatch, so the key reaches the next callback or the activity's default. cleanupAllCallbacks
 * removes everything at the end.
 */
package com.evledor.util;

import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.Fragment;

import com.evledor.mobile.android.util.BackKeyListener;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Per-activity helper that routes the back key to its fragments. Each fragment gets one
 * OnBackPressedCallback (tied to the fragment's lifecycle); a fragment that is a BackKeyListener
 * is asked first through onBackKey(), and a key it does not handle goes on to the next handler.
 */
public class BackKeyHelper {
	private static final String TAG = "BackKeyHlpr";

	public enum BackKeySetupState {
		SET_FOR_FRAGMENT,   // a callback is registered for the fragment
		NOT_ENABLED,        // fragment back handling is switched off; nothing registered
		FAILED              // missing dispatcher/fragment, or registration threw
	}

	// whether fragments' back callbacks are active
	private boolean fragmentEnabled = false;

	/**
	 * Entries stay here until their fragment is set up again or cleanupAllCallbacks runs. This
	 * holds even after the dispatcher has dropped them at the end of the fragment's lifecycle.
	 */
	private final List<FragmentCallback> callbacks = new ArrayList<>();

	private static final class FragmentCallback extends OnBackPressedCallback {
		private final Fragment fragment;
		private final OnBackPressedDispatcher dispatcher;

		FragmentCallback(boolean enabled, Fragment fragment, OnBackPressedDispatcher dispatcher) {
			super(enabled);
			this.fragment = fragment;
			this.dispatcher = dispatcher;
		}

		@Override
		public void handleOnBackPressed() {
			boolean handled = false;
			// A fragment that is not a BackKeyListener never consumes the key, so the key always
			// passes on.
			if (fragment instanceof BackKeyListener) {
				handled = ((BackKeyListener) fragment).onBackKey();
			}
			if (!handled) {
				// pass the key up the chain: step aside for one dispatch
				setEnabled(false);
				dispatcher.onBackPressed();
				// This re-enables unconditionally. The callback only runs while enabled, so it
				// returns to its earlier state.
				setEnabled(true);
			}
		}
	}

	public boolean isFragmentEnabled() {
		return fragmentEnabled;
	}

	/**
	 * Switches the fragments' back callbacks on or off.
	 */
	public synchronized void setFragmentEnabled(boolean enabled) {
		fragmentEnabled = enabled;
		// Every registered callback follows the flag, so turning it off makes the dispatcher skip
		// them all.
		for (FragmentCallback cb : callbacks) {
			cb.setEnabled(enabled);
		}
	}

	/**
	 * Registers (or re-registers) the back callback of 'fragment' with 'dispatcher'.
	 */
	public synchronized BackKeySetupState setupFragmentBackKey(OnBackPressedDispatcher dispatcher, Fragment fragment) {
		// This returns before the null checks, so with handling off even a null dispatcher gives
		// NOT_ENABLED.
		if (!fragmentEnabled) {
			return BackKeySetupState.NOT_ENABLED;
		}
		if (dispatcher == null || fragment == null) {
			CLogger.log(TAG, Log.ERROR, "setupFragmentBackKey -- dispatcher or fragment is null");
			return BackKeySetupState.FAILED;
		}
		try {
			// Dropping the fragment's earlier callbacks first keeps one per fragment. Otherwise
			// repeated setup would leave stacked callbacks that each ask the fragment in turn.
			removeCallbacksOf(fragment);
			FragmentCallback cb = new FragmentCallback(true, fragment, dispatcher);
			// This is registered with the fragment as lifecycle owner, so the dispatcher only uses
			// it while the fragment is started and drops it when the fragment is destroyed. The
			// newest callback is asked first.
			dispatcher.addCallback(fragment, cb);
			callbacks.add(cb);
			return BackKeySetupState.SET_FOR_FRAGMENT;
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "setupFragmentBackKey -- problem: ", e);
			return BackKeySetupState.FAILED;
		}
	}

	/**
	 * Removes every registered fragment callback.
	 *
	 * @return false if removing threw
	 */
	public synchronized boolean cleanupAllCallbacks() {
		try {
			// If a remove throws part way through, the list is not cleared and the method returns
			// false. Some callbacks may then already be detached.
			for (FragmentCallback cb : callbacks) {
				cb.remove();
			}
			callbacks.clear();
			return true;
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "cleanupAllCallbacks -- problem: ", e);
			return false;
		}
	}

	private void removeCallbacksOf(Fragment fragment) {
		Iterator<FragmentCallback> it = callbacks.iterator();
		while (it.hasNext()) {
			FragmentCallback cb = it.next();
			// Callbacks are matched by fragment identity, not by equals.
			if (cb.fragment == fragment) {
				cb.remove();
				it.remove();
			}
		}
	}
}
