/*
 * Wires click handling onto the units preference screen. addPreferenceListeners attaches a
 * version-click handler and one listener for each of six display checkboxes, and all of them share
 * the fragment's Handler. A checkbox click goes from its listener to a posted task and then to
 * SettingsManager, using the key read from the preference at registration. A version click posts a
 * runnable that calls back into the UnitsSettings activity. TAG also serves as the log tag for the
 * posted checkbox tasks.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.util.CLogger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UnitsFragment extends PWPreferenceFragment {

   public static final String TAG = "UnitsFrag";

   /**
    * Yields "UnitsFragment", the prefix of every message built in this class.
    */
   @Override
   public String getFragmentName() {
      return UnitsFragment.class.getSimpleName();
   }

   @Override
   protected String getPreferenceKey() {
      return "units_prefs";
   }

   /**
    * The guards run in order: parent activity, then screen, then handler. The first null one makes
    * the method return before any listener is attached. The cast assumes the parent is a
    * UnitsSettings and throws ClassCastException otherwise; a null parent passes the cast and is
    * caught by the first guard.
    */
   @Override
   protected void addPreferenceListeners(PreferenceScreen prefScreen) {
      final UnitsSettings settings = (UnitsSettings) getParentActivity();
      if (settings == null) {
         String msg = getFragmentName() + ".addPreferenceListenersForFragment -- activity was null!";
         return;
      }

      if (prefScreen == null) {
         String msg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";
         return;
      }

      // One handler serves the version runnable and all six checkbox listeners, so all their
      // posted work runs on that handler's thread.
      final Handler handler = getHandler();
      if (handler == null) {
         String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
         return;
      }

      String startMsg = getFragmentName() + " -- Adding listeners for fragment";

      // A missing version preference only logs an error; the checkbox wiring below still runs.
      Preference appVersionPref = UnitsSettings.findAppVersionPreference(prefScreen);

      if (appVersionPref != null) {

         String msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for app version";

         appVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

               String msg = getFragmentName() + ".onPreferenceClick[appVersion] fired";

               // The delay is 20 ms, against 100 ms for the checkbox tasks.
               handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     // This renames whichever thread runs the handler, and the name stays after
                     // run returns.
                     Thread.currentThread().setName("RF-clickVersion");
                     // Any exception from handleVersionClick is logged and swallowed, so it never
                     // leaves run on the handler's thread.
                     try {
                        settings.handleVersionClick();
                     } catch (Exception ex) {
                        CLogger.errorWithThrowable(TAG, "Problem handling click", ex);
                     }
                  }
               }, 20);

               return true; // event consumed
            }
         });
      } else {
         CLogger.error(TAG, getFragmentName() + " Failed to find app version");
      }

      { // marine options

         // Each checkbox block stands alone: a missing box logs an error and the remaining boxes
         // are still wired. The pairings are C for marine, B for country, D for places, F for
         // terrain, A for buildings and E for roads.
         CheckBoxPreference marine = UnitsSettings.findOptionCPreference(prefScreen);
         if (marine != null) {
            // The key is read once here and stored in the listener. Its task writes under this
            // key, not under whatever key the preference has when clicked.
            String key = marine.getKey();

            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for checkbox: " + key;

            marine.setOnPreferenceClickListener(new MarineCheckBoxListener(this, handler, key));
         } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find 'marine' checkbox!");
         }
      }

      { // country-specific names
         CheckBoxPreference country = UnitsSettings.findOptionBPreference(prefScreen);

         if (country != null) {
            String key = country.getKey();

            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for checkbox: " + key;

            country.setOnPreferenceClickListener(new CountryCheckBoxListener(this, handler, key));
         } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find 'country' checkbox!");
         }
      }

      { // place names
         CheckBoxPreference places = UnitsSettings.findOptionDPreference(prefScreen);

         if (places != null) {
            String key = places.getKey();

            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for checkbox: " + key;

            places.setOnPreferenceClickListener(new PlacesCheckBoxListener(this, handler, key));
         } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find 'places' checkbox!");
         }
      }

      { // terrain
         CheckBoxPreference terrain = UnitsSettings.findOptionFPreference(prefScreen);

         if (terrain != null) {
            String key = terrain.getKey();

            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for checkbox: " + key;

            terrain.setOnPreferenceClickListener(new TerrainCheckBoxListener(this, handler, key));
         } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find 'terrain' checkbox!");
         }
      }

      { // buildings
         // Buildings uses option A although it is wired fifth; each block touches only its own
         // preference, so the order of the blocks does not change the result.
         CheckBoxPreference buildings = UnitsSettings.findOptionAPreference(prefScreen);

         if (buildings != null) {
            String key = buildings.getKey();

            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for checkbox: " + key;

            buildings.setOnPreferenceClickListener(new BuildingsCheckBoxListener(this, handler, key));
         } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find 'buildings' checkbox!");
         }
      }

      { // roads
         CheckBoxPreference roads = UnitsSettings.findOptionEPreference(prefScreen);

         if (roads != null) {
            String key = roads.getKey();

            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- adding listener for checkbox: " + key;

            roads.setOnPreferenceClickListener(new RoadsCheckBoxListener(this, handler, key));
         } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find 'roads' checkbox!");
         }
      }
   }
}
