/*
 * TempMap settings screen: gives SettingsCommon the temp header resource, a localized title and no
 * subtitle, and accepts only TempMapFragment as its preference fragment.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.R;

public class TempMapSettings extends SettingsCommon {

    private static final String TAG = "TempSetn";

    public static final String KEY_TEMP = "temp_prefs";

    @Override
    protected boolean isValidPrefFragment(String fragmentName) {
        // Compares against the fully qualified class name, so the simple name returned by
        // TempMapFragment.getFragmentName, or null, returns false.
        return TempMapFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected int getPrefsResourceId() {
        return R.xml.temp_headers;
    }

    @Override
    protected String getPrefsSubtitle() {
        return null;
    }

    @Override
    protected String getPrefsTitle() {
        return getString(R.string.pref_temp_title);
    }

    @Override
    protected void performSetup() {
        super.performSetup();

        onBeforeSetup(true);
    }
}
