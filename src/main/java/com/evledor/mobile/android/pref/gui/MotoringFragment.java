/*
 * Preference fragment for the motoring screen that loads its XML by resource name and rebuilds
 * itself when motoring is toggled. findPrefScreen creates the fragment with that name in its
 * arguments. getPreferenceKey reads the name back, and getXmlResourceId turns it into a resource
 * id. addPreferenceListeners attaches a change listener to the motoring checkbox found through
 * MotoringSettings, and the listener schedules rebuildPrefs on the fragment's handler.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.util.CLogger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MotoringFragment extends PWPreferenceFragment {

  public static final String TAG = MotoringFragment.class.getSimpleName();

  /**
   * getPreferenceKey depends on the "resource" argument set here. The bundle capacity of 3 matches
   * the three entries put into it.
   */
  public static MotoringFragment findPrefScreen() {
    MotoringFragment fragment = new MotoringFragment();
    Bundle args = new Bundle(3);
    args.putString("frag_name", fragment.getFragmentName());
    args.putString("resource", "motoring_prefs");
    args.putBoolean("PreferenceActivity.EXTRA_NO_HEADERS", true);
    fragment.setArguments(args);
    return fragment;
  }

  public MotoringFragment() {
    super();
  }

  @Override
  public String getFragmentName() {
    return TAG;
  }

  @Override
  protected String getPreferenceKey() {
    String pref = getArguments().getString("resource");
    String msg = getFragmentName() + ".getPreferenceKey [override] -- " + pref;
    return pref;
  }
  
  @Override
  protected int getXmlResourceId() {
    Activity activity = getActivity();
    int resId = 0;
    try {
      // getIdentifier looks the name up among this package's xml resources and returns 0 when none
      // matches; for example, "motoring_prefs" gives that file's id if it exists. An exception
      // also leaves 0.
      resId = activity.getResources().getIdentifier(getPreferenceKey(), "xml", activity.getPackageName());
    } catch (Exception ex) {
      // no op
    }
    String msg = getFragmentName() + ".getXMLResourceId [override] -- layout resource id: " + resId;
    return resId;
  }
  
  

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    String msg = getFragmentName() + ".onActivityCreated -- views setup";
  }

  @Override
  public void onResume() {
    super.onResume();
    String msg = getFragmentName() + ".onResume";
  }
  
  @Override
  protected void addPreferenceListeners(PreferenceScreen prefScreen) {
    // The cast assumes that the parent activity is a MotoringSettings. If the activity, the screen
    // or the handler is null, setup ends early and no listener is attached.
    MotoringSettings activity = (MotoringSettings)getParentActivity();
    if (activity == null) {
      String msg = getFragmentName() + ".addPreferenceListenersForFragment -- activity was null!";
      return;
    }
    if (prefScreen == null) {
      String msg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";
      return;
    }
    final Handler handler = getHandler();
    if (handler == null) {
      String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
      return;
    }
    String msg = getFragmentName() + " -- Adding listeners for fragment";
    
    final CheckBoxPreference enableMotoring = MotoringSettings.findMotoringCheckBox(prefScreen);
    if (enableMotoring != null) {

      String listenerMsg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for routeEnableMotoring";
      enableMotoring.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          String msg = getFragmentName() + ".onPreferenceChange[" + "routeEnableMotoring" + "] changed to: " + newValue;
          // Allow the change to happen in the UI. Then rebuild and re-display
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Renames whatever thread the handler runs on, and the new name stays after run
              // returns.
              Thread.currentThread().setName("RF-routeEnableMotoring-changed");
              rebuildPrefs();
            }
          }, 100L);
          // NEEDED: return true to force update the preference
          return true;
        }
      });
    } else CLogger.error(TAG, getFragmentName() + " Failed to find enable motoring selector!");
  }
  
}
