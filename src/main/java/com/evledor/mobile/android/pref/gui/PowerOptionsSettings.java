/*
 * Hosts the power options screen. runSetup installs a new PowerOptionsFragment in the preferences
 * container, runs the base setup, switches to dynamic content, and starts with no pending changes
 * and a canceled result. Each shared-preference change, except one with a null key or the internal
 * rebuild key, goes to the base handler and then to writeOrDiscardPrefChanges.
 */
package com.evledor.mobile.android.pref.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

public class PowerOptionsSettings extends SettingsBase
{
   public static final String TAG = "PowerOptionsSettings";

   /**
    * Keys we want to ignore
    * @param key the preference key
    * @return true to ignore; otherwise false
    */
   private boolean isIgnoredPrefKey(String key) {
      boolean ignore = false;

      if (key == null) {
         return true;
      }

      // Changes to the internal rebuild key are dropped here, so they never reach
      // writeOrDiscardPrefChanges.
      ignore = key.equals("Internal_RebuildPrefs");

      return ignore;
   }


   @Override
   protected void runSetup() {
      String method = "setup -- ";

      // The fragment is marked unusable before the transaction is committed. commit only schedules
      // the replace, so the base runSetup runs with the fragment queued rather than attached.
      setFragmentUsable (false);
      getSupportFragmentManager ().beginTransaction()
              .replace( R.id.preferences, new PowerOptionsFragment () )
              .commit();
      disableBundleCheck (); // turn off bundle check
      CLogger.log (TAG, Log.ERROR, method + "called setBundleArgsOptional...");

      super.runSetup();

      setContentMode (ContentMode.DYNAMIC);
      setSkipReturn(true);

      clearChildpaneChanges(); // clear any pref edit children
      setDirty (false);
      setResult (Activity.RESULT_CANCELED); // canceled initially
      CLogger.log (TAG, Log.ERROR, method + "setup()... done");
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (isIgnoredPrefKey(key)) {
         return;
      }
      super.onSharedPreferenceChanged (sharedPreferences, key);
      writeOrDiscardPrefChanges ();
   }


   @Override
   protected String getActionBarSubtitle() {
      return null;
   }

   @Override
   protected String resolveTitle() {
      return getString (R.string.pref_power_title);
   }
}
