/*
 * Trip-planning variant of WeatherRoutingSettings. It swaps in the plan header resource and title,
 * requires a bundle, reports false for the action bar title, and skips dynamic preference building
 * when there is no screen.
 */
package com.evledor.mobile.android.pref.gui;

import android.preference.PreferenceScreen;

import com.evledor.mobile.android.R;

public class TripPlanningSettings extends WeatherRoutingSettings {

   private static final String TAG = "TripPlanSetn";

   /**
    * With a null screen the superclass is never called, so no dynamic preferences are built;
    * otherwise the work goes entirely to WeatherRoutingSettings.
    */
   @Override
   protected void buildDynamicPrefs(PreferenceScreen prefScreen) {

      String msg = getLogTag() + ".buildDynamicPrefsForActivity ... trying to do stuff";

      if (prefScreen != null) {
         super.buildDynamicPrefs(prefScreen);
      }
   }

   @Override
   protected int getPrefsResourceId() {
      return R.xml.plan_headers;
   }

   @Override
   protected String getPrefsSubtitle() {
      return null;
   }

   @Override
   protected String getPrefsTitle() {
      return getString(R.string.pref_plan_title);
   }

   /**
    * TripPlanning prefs must have a bundle
    */
   @Override
   protected boolean isBundleRequired() {
      return true;
   }

   /**
    * TripPlanning prefs always return false here.
    */
   @Override
   protected boolean getActionBarTitle() {
      return false;
   }
}
