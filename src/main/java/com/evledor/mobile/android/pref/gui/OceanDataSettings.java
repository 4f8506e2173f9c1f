/*
 * Ocean data settings activity that reuses TripPlanningSettings and changes only its header XML,
 * title, action-bar title flag and bundle requirement. It runs without a required bundle and
 * builds dynamic prefs through the parent class.
 */
package com.evledor.mobile.android.pref.gui;

import android.preference.PreferenceScreen;

import com.evledor.mobile.android.R;

public class OceanDataSettings extends TripPlanningSettings {

	private static final String TAG = OceanDataSettings.class.getSimpleName();

    @Override
    protected int getPrefsResourceId() { return R.xml.oceandata_headers; }

    @Override
    protected String getPrefsSubtitle() {
        return null;
    }

    /**
     * Delegates to the base implementation when a screen is given.
     *
     * @param prefScreen
     */
    @Override
    protected void buildDynamicPrefs(final PreferenceScreen prefScreen) {
        String tag = getLogTag();
        String msg = tag + ".buildDynamicPrefsForActivity ... trying to do stuff";
        // A null screen skips the parent build entirely.
        if (null != prefScreen) {
            super.buildDynamicPrefs(prefScreen);
        }
    }

    @Override
    protected String getPrefsTitle() {
        return getString(R.string.pref_oceandata_title);
    }

    @Override
    protected boolean getActionBarTitle() { return true; }

    @Override
    protected boolean isBundleRequired() { return false; }

}
