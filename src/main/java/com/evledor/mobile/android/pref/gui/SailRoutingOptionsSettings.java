/*
 * Configures the shared WROptionsSettings screen for sail routing. It supplies a
 * RouteBasicOptimizationFragment as the content, the sail routing mode label as the preference
 * title, its own log tag and the activity title.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;

import com.evledor.mobile.android.R;

public class SailRoutingOptionsSettings extends WROptionsSettings
{
   private static final String TAG = "SROptionsSetn";

   @Override
   protected PWPreferenceFragmentBase getPreferenceFragment() {
      return new RouteBasicOptimizationFragment ();
   }

   @Override
   protected String getPreferenceTitle() {
      Resources resources = getResources ();
      // Missing resources give a null title rather than an exception.
      if (resources == null) {
         return null;
      }
      return resources.getString (R.string.routingmode_sailrouting__value);
   }

   @Override
   public String getLogTag() {
      return TAG;
   }

   @Override
   protected String resolveTitle () {
      return getString (R.string.pref_sailrouting_title);
   }
}
