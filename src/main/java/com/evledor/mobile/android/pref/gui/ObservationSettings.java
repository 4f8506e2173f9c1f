/*
 * Settings activity for observation preferences, whose headers come from the observation_headers
 * XML and which accepts only ObservationFragment as its fragment.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.R;

public class ObservationSettings extends SettingsCommon {

    private static final String TAG = "ObsSetn";
    public static final String KEY_OBSERVATION = "observation_prefs";

    @Override
    protected boolean isValidPrefFragment(String name) {
        return ObservationFragment.class.getName().equals(name);
    }

    @Override
    protected String getPrefsTitle() {
        return getString(R.string.pref_observation_title);
    }

    @Override
    protected void performSetup() {
        // The base setup runs before onBeforeSetup(true); unlike the motoring screen, no pref mode
        // is set here.
        super.performSetup();
        onBeforeSetup(true);
    }

    @Override
    protected int getPrefsResourceId() { return R.xml.observation_headers; }

    @Override
    protected String getPrefsSubtitle() { return null; }

}
