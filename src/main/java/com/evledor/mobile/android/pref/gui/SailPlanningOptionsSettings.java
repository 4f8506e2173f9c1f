/*
 * Configures the shared WROptionsSettings screen for sail planning. It supplies a
 * ForecastHideOptimizationFragment as the content, the sail planning mode label as the preference
 * title, its own log tag and the activity title.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;

import com.evledor.mobile.android.R;

public class SailPlanningOptionsSettings extends WROptionsSettings
{
   private static final String TAG = "SPOptionsSetn";

   @Override
   protected PWPreferenceFragmentBase getPreferenceFragment() {
      return new ForecastHideOptimizationFragment ();
   }

   @Override
   protected String getPreferenceTitle() {
      Resources resources = getResources ();
      // Missing resources give a null title rather than an exception.
      if (resources == null) {
         return null;
      }
      return resources.getString (R.string.routingmode_sailplanning__value);
   }

   @Override
   public String getLogTag() {
      return TAG;
   }

   @Override
   protected String resolveTitle () {
      return getString (R.string.pref_sailplanning_title);
   }

}
