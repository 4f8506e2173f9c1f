/*
 * Attaches a change listener to the route optimise-for list so that choosing a new value rebuilds
 * the screen's preferences shortly afterwards. It first needs the parent activity, the screen and
 * a Handler. If any of them is null, it returns without adding a listener.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.util.CLogger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WeatherRoutingFragment extends PWPreferenceFragment {
	public static final String TAG = "WeatherFrag";

	@Override
	public String getFragmentName() {
		return WeatherRoutingFragment.class.getSimpleName();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getPreferenceKey() {
		return WeatherRoutingSettings.KEY_WEATHER;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void addPreferenceListeners(final PreferenceScreen prefScreen) {
		String logMsg;

		// WeatherRoutingSettings is the parent
		final WeatherRoutingSettings parent = (WeatherRoutingSettings)getParentActivity();
		if (parent == null) {
			logMsg = getFragmentName() + ".addPreferenceListenersForFragment -- activity was null!";

			return;
		}

		if (prefScreen == null) {
			logMsg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";

			return;
		}

		final Handler handler = getHandler();
		if (handler == null) {
			logMsg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";

			return;
		}

		logMsg = getFragmentName() + " -- Adding listeners for fragment";

		ListPreference listPref = WeatherRoutingSettings.findRouteOptimizePreference(prefScreen);

		if (listPref != null) {
			logMsg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for routeOptimizeFor";
			listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String msg = getFragmentName() + ".onPreferenceChange[routeOptimizeFor] changed to: " + newValue;

					// The rebuild is posted with a 100 ms delay rather than run inline. It
					// therefore happens after this listener returns and the list has stored the
					// new value.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("RF-routeOptimizeFor-changed");

							rebuildPrefs();
						}
					}, 100L);

					// Returning true lets the list accept and save the new value.
					return true;
				} // end onPreferenceChange
			});
		} else {
			CLogger.error(TAG, getFragmentName() + " Failed to find map format selector!");
		} // end else
	}
}
