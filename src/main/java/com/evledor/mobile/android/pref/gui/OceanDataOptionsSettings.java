package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.R;

/**************************************************************
 * The ocean data options screen.
 *************************************************************/
public class OceanDataOptionsSettings extends WeatherRoutingOptionsSettings
{
    /**
     * Only the title differs; setup, change handling and finish come from
     * WeatherRoutingOptionsSettings.
     */
    private static final String TAG = "OceanDataOptionsSetn";

    @Override
    protected String resolveTitle() {
        return getString( R.string.pref_oceandata_title );
    }

    /**
     * The parent's runSetup() places this fragment in R.id.preferences; the fragment takes the
     * ocean-data mode from this activity's class.
     */
    @Override
    protected PWPreferenceFragmentBase createFragment()
    {
        return new WeatherRoutingOptionsFragment();
    }

} // end OceanDataOptionsSettings class
