/*
 * Graph settings activity: it loads the graph_headers resource, takes its title from
 * pref_graph_title, accepts only GraphFragment as a pane, and calls onBeforeSetup(true) after the
 * base setup.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.mobile.android.R;

public class GraphSettings extends SettingsCommon {

  // private constants
  private static final String TAG = "GraphSetn";

  // public constants
  public static final String KEY_GRAPH = "graph_prefs";

  @Override
  protected boolean isValidPrefFragment(String fragmentName) {
    // The name must be fully qualified; a simple class name fails this check.
    return GraphFragment.class.getName().equals(fragmentName);
  }

  @Override
  protected String getPrefsSubtitle() {
    return null;
  }

  @Override
  protected int getPrefsResourceId() {
    return R.xml.graph_headers;
  }

  @Override
  protected String getPrefsTitle() {
    return getString(R.string.pref_graph_title);
  }

  @Override
  protected void performSetup() {
    super.performSetup();
    onBeforeSetup(true);
  }
}
