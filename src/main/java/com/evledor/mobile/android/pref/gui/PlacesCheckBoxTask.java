/*
 * Runs on the handler after a places-checkbox click. It reads whether the clicked preference is
 * checked and passes that boolean, with the listener's key, to SettingsManager.addSettingNatively.
 */
package com.evledor.mobile.android.pref.gui;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

class PlacesCheckBoxTask implements Runnable {

   /**
    * Only the key is used from the listener; UnitsFragment read it from the preference at
    * registration time.
    */
   private final PlacesCheckBoxListener listener;
   private final Preference preference;

   PlacesCheckBoxTask(PlacesCheckBoxListener listener, Preference preference) {
      this.listener = listener;
      this.preference = preference;
   }

   /**
    * The state is read when the task runs, not when the click happened, so two quick clicks both
    * write the latest state.
    */
   @Override
   public void run() {

      // read the current state of the checkbox
      boolean checked = false;
      // A preference of any other type leaves checked at false and logs an error, yet false is
      // still written under the key.
      if (preference instanceof CheckBoxPreference) { 
         checked = ((CheckBoxPreference) preference).isChecked();
      } else {
         CLogger.error(UnitsFragment.TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
      }

      // persist the new value
      ClientSettingsManager.getInstance();
      SettingsManager.addSettingNatively(listener.key, Boolean.valueOf(checked), UnitsFragment.TAG);
   }
}
