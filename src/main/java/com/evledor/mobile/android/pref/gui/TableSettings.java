/*
 * Table settings screen: gives SettingsCommon the table header resource, a localized title and no
 * subtitle, and accepts only TableFragment as its preference fragment.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.R;

public class TableSettings extends SettingsCommon {

    private static final String TAG = "TableSetn";

    public static final String KEY_TABLE = "table_prefs";

    @Override
    protected boolean isValidPrefFragment(String fragmentName) {
        // Compares against the fully qualified class name, so a simple class name or null returns
        // false.
        return TableFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected int getPrefsResourceId() {
        return R.xml.table_headers;
    }

    @Override
    protected String getPrefsSubtitle() {
        return null;
    }

    @Override
    protected String getPrefsTitle() {
        return getString(R.string.pref_table_title);
    }

    @Override
    protected void performSetup() {
        // The superclass setup runs before onBeforeSetup(true).
        super.performSetup();

        onBeforeSetup(true);
    }
}
