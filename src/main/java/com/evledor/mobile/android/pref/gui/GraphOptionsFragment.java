/*
 * Shows the graph options screen from the graphoptions_prefs XML alone; a rebuild adds no dynamic
 * preferences and attaches no listeners.
 */
package com.evledor.mobile.android.pref.gui;

/**
 * Purpose: Main preferences
 * 
 */
public class GraphOptionsFragment extends PWPreferenceFragmentBase
{
    /** the tag for this object */
    public static final String TAG = "GraphOptionsFragment";

    @Override
    protected void onRebuildPreferences()
    {
    }
    
    @Override
    protected String getPrefXmlFile()  
    {
        return "graphoptions_prefs";
    }
    
    @Override
    public String getClassname()
    {
        return TAG;
    }
}
