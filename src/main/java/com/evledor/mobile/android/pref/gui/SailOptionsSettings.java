/*
 * Hosts the sail options screen with the same setup as the power options screen. runSetup installs
 * a new SailOptionsFragment, runs the base setup, switches to dynamic content, and starts with no
 * pending changes and a canceled result. Each preference change, except one with a null key or the
 * internal rebuild key, goes to the base handler and then to writeOrDiscardPrefChanges.
 */
package com.evledor.mobile.android.pref.gui;

import android.app.Activity;
import android.content.SharedPreferences;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

public class SailOptionsSettings extends SettingsBase
{
   public static final String TAG = "SailOptionsSettings";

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

      // Changes to the internal rebuild key are filtered out, so they never trigger
      // writeOrDiscardPrefChanges.
      ignore = key.equals("Internal_RebuildPrefs");

      return ignore;
   }


   @Override
   protected void runSetup() {
      String method = "setup -- ";

      setFragmentUsable (false);
      getSupportFragmentManager ().beginTransaction()
              .replace( R.id.preferences, new SailOptionsFragment () )
              .commit();
      disableBundleCheck (); // turn off bundle check
      // Priority 6 equals Log.ERROR, the level the power screen passes by name.
      CLogger.log (TAG, 6, method + "called setBundleArgsOptional...");

      super.runSetup();

      setContentMode (ContentMode.DYNAMIC);
      setSkipReturn(true);

      clearChildpaneChanges(); // clear any pref edit children
      setDirty (false);
      setResult (Activity.RESULT_CANCELED); // canceled initially
      CLogger.log (TAG, 6, method + "setup()... done");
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
       return getString (R.string.pref_sail_title);
    }
}
