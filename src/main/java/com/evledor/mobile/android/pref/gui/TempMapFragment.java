/*
 * Preference fragment tied to TempMapSettings through the shared KEY_TEMP constant; its reported
 * name is the simple class name.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;

@TargetApi(11)
public class TempMapFragment extends PWPreferenceFragment {

   public static final String TAG = "TempFrag";

   @Override
   public String getFragmentName() {
      return TempMapFragment.class.getSimpleName();
   }

   @Override
   protected String getPreferenceKey() {
      return TempMapSettings.KEY_TEMP;
   }
}
