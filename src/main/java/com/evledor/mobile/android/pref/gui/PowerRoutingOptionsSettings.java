/*
 * Configures the shared WROptionsSettings screen for power routing. It supplies a
 * RouteOptimizationFragment as the content, the power routing mode label as the preference title,
 * its own log tag and the activity title.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;

import com.evledor.mobile.android.R;

public class PowerRoutingOptionsSettings extends WROptionsSettings
{
   private static final String TAG = "PROptionsSetn";

   @Override
   protected PWPreferenceFragmentBase getPreferenceFragment() {
      return new RouteOptimizationFragment ();  // which power fragment open
   }

   @Override
   protected String getPreferenceTitle() {
      Resources resources = getResources ();
      // Missing resources give a null title rather than an exception.
      if (resources == null) {
         return null;
      }
      return resources.getString (R.string.routingmode_powerrouting__value);
   }

   @Override
   public String getLogTag() {
      return TAG;
   }

   @Override
   protected String resolveTitle () {
      return getString (R.string.pref_powerrouting_title);
   }
}
