package com.evledor.mobile.android.pref.gui;

import android.os.Handler;
import android.preference.Preference;

class TerrainCheckBoxListener implements Preference.OnPreferenceClickListener {

   final Handler handler;
   final String key;

   TerrainCheckBoxListener(UnitsFragment unused, Handler handler, String key) {
      this.handler = handler;
      this.key = key;
   }

   /**
    * Consumes the click. The checkbox state is read 100 ms later in the posted task.
    */
   @Override
   public boolean onPreferenceClick(Preference preference) {

      // handle the change after a short delay
      handler.postDelayed(new TerrainCheckBoxTask(this, preference), 100);

      // event consumed
      return true;
   }
}
