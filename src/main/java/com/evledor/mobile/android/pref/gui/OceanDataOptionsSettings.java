package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.R;

/**************************************************************
 * The ocean data options screen.
 *************************************************************/
public class OceanDataOptionsSettings extends WeatherRoutingOptionsSettings
{
    /**
     * Only the title and fragment differ; setup, change handling and finish come from
     * WeatherRoutingOptionsSettings.
     */
    private static final String TAG = "OceanDataOptionsSetn";

    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_oceandata_title );
    }

    /**
     * The parent's setup() places this fragment in R.id.preferences.
     */
    @Override
    protected PWPreferenceFragmentBase createFragment()
    {
        return new OceanDataOptionsFragment();
    }

} // end OceanDataOptionsSettings class
