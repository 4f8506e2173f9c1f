/*
 * Shows a boat type preference screen whose XML is picked by a resource name stored in the
 * fragment arguments, and re-renders the screen when settings are edited. findPrefScreen builds
 * the instance and its arguments. getPreferenceKey reads the name back, and getXmlResourceId turns
 * it into an xml resource id at runtime. addPreferenceListeners attaches two change listeners. The
 * boat type list triggers a delayed rebuildPrefs through the fragment's handler. The polar speed
 * adjustment text is parsed, clamped to 20–200 and written to both SettingsManager and the GUI
 * preference file before the screen is rebuilt.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.util.CLogger;

/**
 * The BoatTypeFragment implements the Boat Type selection screen.
 */
@TargetApi(11)
public class BoatTypeFragment extends PWPreferenceFragment {

  public static final String TAG = BoatTypeFragment.class.getSimpleName();


  /**
   * Factory for the screen: the arguments must be set here before the fragment is used, because
   * getPreferenceKey calls getString on getArguments() directly.
   */
  public static BoatTypeFragment findPrefScreen() {
    final BoatTypeFragment frag = new BoatTypeFragment();
    // setup the fragment arguments
    final Bundle args = new Bundle(3);
    args.putString("frag_name", frag.getFragmentName());
    args.putString("resource", "boattype_prefs");
    args.putBoolean("PreferenceActivity.EXTRA_NO_HEADERS", true);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public String getFragmentName() {
    return TAG;
  }

  @Override
  protected String getPreferenceKey() {
    final Bundle args = getArguments();
    final String rsrc = args.getString("resource");
    String foo = getFragmentName() + ".getPreferenceKey [override] -- " + rsrc;
    return rsrc;
  }

  @Override
  protected int getXmlResourceId() {
    int rsrcId = 0;
    final Activity activity = getActivity();
    try {
      // getIdentifier looks up the xml resource named boattype_prefs in this package and yields 0
      // when none exists. Any exception, for example from a null activity, also leaves rsrcId at
      // 0.
      rsrcId = activity.getResources().getIdentifier(getPreferenceKey(), "xml", activity.getPackageName());
    } catch (Exception ignored) {
      // silently ignore
    }
    String foo = getFragmentName() + ".getXMLResourceId [override] -- layout resource id: " + rsrcId;
    return rsrcId;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    String foo = getFragmentName() + ".onActivityCreated -- views setup";
  }

  @Override
  public void onResume() {
    super.onResume();
    String foo = getFragmentName() + ".onResume";
  }

  @Override
  protected void addPreferenceListeners(final PreferenceScreen prefScreen) {
    // setup the onChangeListener to dynamically refresh the page when the boat
    // type updates
    final BoatTypeSettings parentActivity = (BoatTypeSettings) getParentActivity();
    // Each missing prerequisite (activity, screen, handler) ends setup early, and then no
    // listeners are attached.
    if (null == parentActivity) {
      String foo = getFragmentName() + "addPreferenceListenersForFragment -- activity was null!";
      return;
    }
    if (null == prefScreen) {
      String foo = getFragmentName() + "addPreferenceListenersForFragment -- prefScreen was null!";
      return;
    }
    final Handler hndlr = getHandler(); // for our delayed updates
    if (null == hndlr) {
      String foo = getFragmentName() + "addPreferenceListenersForFragment -- handler was null!";
      return;
    }
    String foo = getFragmentName() + "addPreferenceListenersForFragment -- Adding listeners for fragment";
    // 1) update the screen when the boat-type list of options changes
    final ListPreference boatType = BoatTypeSettings.findBoatTypePreference(prefScreen);
    if (null != boatType) {
      foo = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for routingBoatType";
      boatType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          String foo = getFragmentName() + ".onPreferenceChange[routingBoatType] changed to: " +
              newValue;
          // The rebuild is posted 100 ms later instead of run here, so this callback can return
          // true first and the framework stores the new boat type before the screen is rebuilt
          // from it.
          hndlr.postDelayed(new Runnable() {
            @Override
            public void run() {
              rebuildPrefs(); // rerender
            }
          }, 100L);
          return true;  // use the updated state
        }
      });
    } else {
      CLogger.error(TAG, getFragmentName() + " Failed to find routingBoatType selector!");
    }
    // 2) when the polar speed adjustment changes, range check and store the new value
    final EditTextPreference spdAdjust = BoatTypeSettings.findPolarSpeedAdjustmentPreference(prefScreen);
    if (null != spdAdjust) {
        final String key = spdAdjust.getKey();
        foo = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for: " + key;
        spdAdjust.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            final String foo2 = "onPreferenceChange(" + key + ")";
            String foo = getFragmentName() + ".onPreferenceChange[polarSpeedAdjustment] changed to: " +
                newValue;
            String rawData = null;
            if (newValue instanceof String) {
              rawData = (String) newValue;
            }
            // Used when the new value is empty, not a String or not a number; for example "abc"
            // gives 100.
            long newLongVal = 100;  // default value
            if (!TextUtils.isEmpty(rawData)) {
              // convert string value to a long
              try {
                // Parsed as a double and then truncated, so "87.9" becomes 87 and "1e2" becomes
                // 100.
                final double dblVal = Double.parseDouble(rawData);
                final Double dblData = Double.valueOf(dblVal);
                newLongVal = dblData.longValue();
              } catch (NumberFormatException nfe) {
                CLogger.logWithPriority(TAG, Log.ERROR, "addPreferenceListenersForFragment -- problem converting " +
                                          "pref value to 'long', using default", nfe);
              }
            }
            // range check the data entry
            if (newLongVal < 20) {
              // Clamp to 20..200: "5" is stored as 20, "250" as 200, and "150" is unchanged.
              newLongVal = 20;      // minimum is 20%
            } else if (newLongVal > 200) {
              newLongVal = 200;     // maximum is 200%
            }
            // The clamped number goes to the native settings and is mirrored into the GUI
            // preference file, so both hold the same value.
            SettingsManager.addSettingNatively(key, newLongVal, foo2);
            // also update the stored value in the GUI preference file
            SettingsPrefsBase.updateGUIPrefFromSettingChange(key, newLongVal);
            rebuildPrefs(); // rerender
            // Returning false stops the framework from saving the raw text the user typed, which
            // may be out of range.
            return false;  // the range-checked value was already stored above
          }
        });
      } else {
        CLogger.error(TAG, getFragmentName() + " Failed to find polarSpeedAdjustment selector!");
      }
   }
}
