/*
 * Supplies the two values a PWPreferenceFragment subclass provides: a fragment name taken from
 * this class's simple name, and TableSettings.KEY_TABLE as the preference key.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Preference fragment for the table settings screen, bound to TableSettings.KEY_TABLE.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TableFragment extends PWPreferenceFragment {

    public static final String TAG = "TableFrag";

    @Override
    public String getFragmentName() {
      return TableFragment.class.getSimpleName();
    }

    @Override
    protected String getPreferenceKey() {
      return TableSettings.KEY_TABLE;
    }

}
