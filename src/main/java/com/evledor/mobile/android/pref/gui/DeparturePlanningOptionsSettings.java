package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.R;

/**************************************************************
 * The departure planning options screen.
 *************************************************************/
public class DeparturePlanningOptionsSettings extends WeatherRoutingOptionsSettings
{
    /**
     * Only the title and fragment differ; setup, change handling and finish come from
     * WeatherRoutingOptionsSettings.
     */
    private static final String TAG = "DeptPlanOptionsSetn";

    @Override
    protected String resolveTitle() {
        return getString( R.string.pref_plan_title );
    }

    /**
     * The parent's runSetup() places this fragment in R.id.preferences.
     */
    @Override
    protected PWPreferenceFragmentBase createFragment()
    {
        return new DeparturePlanningOptionsFragment();
    }

} // end DeparturePlanningOptionsSettings class
