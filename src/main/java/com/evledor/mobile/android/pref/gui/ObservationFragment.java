/*
 * Preference fragment that identifies its preferences by the fixed key "observation_prefs", which
 * the base class uses both to find the XML resource and to find the child screen.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ObservationFragment extends PWPreferenceFragment {

    public static final String TAG = "ObsFrag";

    @Override
    public String getFragmentName() { return ObservationFragment.class.getSimpleName(); }

    @Override
    protected String getPreferenceKey() {
        return "observation_prefs";
    }

}
