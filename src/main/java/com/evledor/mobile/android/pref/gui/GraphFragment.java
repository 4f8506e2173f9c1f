/*
 * Preference fragment for the graph settings pane: it names itself by its simple class name and
 * takes its preference key from GraphSettings.KEY_GRAPH.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GraphFragment extends PWPreferenceFragment {

    public static final String TAG = "GraphFrag";

    public GraphFragment() {
      super();
    }

    @Override
    public String getFragmentName() {
      return GraphFragment.class.getSimpleName();
    }

    @Override
    protected String getPreferenceKey() {
      return GraphSettings.KEY_GRAPH;
    }

}
