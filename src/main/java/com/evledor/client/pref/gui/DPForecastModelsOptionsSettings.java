/*
 * Activity that hosts DPForecastModelsOptionsFragment and tracks changes to forecast model
 * preferences. runSetup installs the fragment and then sets defaults: dynamic content, skip
 * return, no child-pane changes, not dirty and RESULT_CANCELED. onSharedPreferenceChanged accepts
 * only the eight model keys and the model count key; it records each key once in changedKeys,
 * which getDirtyList returns, forwards it to the base class, and copies model booleans into
 * SettingsManager. The static requestNoteRefresh lets other code refresh the fragment's note when
 * this activity is current.
 */
package com.evledor.client.pref.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.gui.SettingsBase;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;

public class DPForecastModelsOptionsSettings extends SettingsBase {
   public static final String TAG = "DPFcstModelSetn";

   private final static String EVENT_TAG = "DPFMSetn.EventBus";

   /**
    * Recorded as a change but never mirrored into SettingsManager, because
    * onSharedPreferenceChanged skips it.
    */
   private final String modelCountKey  = "Routing_ErrorDepartureModelCount";

   /**
    * These eight keys, plus modelCountKey, are the only preferences isModelPreference accepts.
    */
   private String firstModelKey        = PrefKeys.getForecastModelPwg();
   private String secondModelKey       = PrefKeys.getForecastModelPwe();
   private String thirdModelKey        = PrefKeys.getForecastModelPwa();
   private String fourthModelKey       = PrefKeys.getForecastModelEcmwf();
   private String fifthModelKey        = PrefKeys.getForecastModelGfs();
   private String sixthModelKey        = PrefKeys.getForecastModelUkmo();
   private String seventhModelKey      = PrefKeys.getForecastModelIcon();
   private String eighthModelKey       = PrefKeys.getForecastModelAifs();

   /**
    * Holds each changed key once, and nothing shown removes entries, so it grows for the life of
    * the activity instance.
    */
   private ArrayList changedKeys;

   public DPForecastModelsOptionsSettings() {
      changedKeys  = new ArrayList<String>();
   }

   /**
    * Example: the ECMWF key or modelCountKey gives true; null or any other key gives false.
    */
   private boolean isModelPreference(String s) {
      if (s == null) return false;

      boolean isModel = false;
      if (s.equals(firstModelKey))  { isModel = true; }
      if (s.equals(secondModelKey)) { isModel = true; }
      if (s.equals(thirdModelKey))  { isModel = true; }
      if (s.equals(fourthModelKey)) { isModel = true; }
      if (s.equals(fifthModelKey))  { isModel = true; }
      if (s.equals(sixthModelKey))  { isModel = true; }
      if (s.equals(seventhModelKey)){ isModel = true; }
      if (s.equals(eighthModelKey)) { isModel = true; }

      boolean isModelCount = s.equals(modelCountKey);

      return (isModel || isModelCount);
   }

   /**
    * Returns quietly when there is no current activity, it is not this type, the fragment is
    * unusable or absent, or the activity is finishing.
    */
   public static void requestNoteRefresh() {
      AppCompatActivity act = EvleDorApp.getCurrentAppCompatActivity();
      if (act == null) return;

      DPForecastModelsOptionsSettings s = (act instanceof DPForecastModelsOptionsSettings) ? (DPForecastModelsOptionsSettings)act : null;
      boolean sCasted = s != null; // true if our data type test passed

      DPForecastModelsOptionsFragment f = sCasted ? (DPForecastModelsOptionsFragment)s.getPrefFragment() : null;

      // only if our cast succeeded
      if (sCasted && s != null && s.isFragmentUsable() && f != null && sCasted && !s.isFinishing()) {
         try {
            // Looper.prepare throws if a Looper already exists, so it is called only when the
            // calling thread has none.
            if (Looper.myLooper() == null) { Looper.prepare(); }

            f.showHideModelCountNote();

         } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "requestNoteRefreshViaFragment -- "+"problem: ", ex);
         }
      }
   }

   @Override
   protected void runSetup() {
      // Marked unusable before the fragment is replaced, so requestNoteRefresh skips it while this
      // flag is false.
      setFragmentUsable(false);
      // commit() schedules the transaction, so the fragment is not attached yet when the following
      // setup lines run.
      getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new DPForecastModelsOptionsFragment()).commit();

      this.disableBundleCheck();
      CLogger.log(TAG, Log.ERROR, "setup -- "+"called setBundleArgsOptional...");

      // The defaults below come after the base setup, so they are the values in effect when setup
      // returns.
      super.runSetup();

      // set default values for this class...
      setContentMode(ContentMode.DYNAMIC);
      setSkipReturn(true);
      clearChildpaneChanges();
      setDirty(false);
      // Defaults to RESULT_CANCELED, so leaving without changes reports a cancel.
      setResult(Activity.RESULT_CANCELED);

      CLogger.log(TAG, Log.ERROR, "setup -- "+"setup()... done");
   }

   @Override
   protected ArrayList getDirtyList() {
      return changedKeys;
   }

   @Override
   protected String getActionBarSubtitle() {
      return null;
   }

   @Override
   protected void onPause() {
      super.onPause();
   }
   @Override
   protected String resolveTitle() {
      return getString(R.string.pref_dpforecastmodelsettings_title);
   }
   @Override
   protected void onResume() {
      super.onResume();
   }
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
      // Order matters: the key is recorded, the base class is notified, and then the model
      // selection is mirrored into SettingsManager; keys outside the model set are ignored.
      if (isModelPreference(key)) {
         recordChangedKey(key);

         super.onSharedPreferenceChanged(sp, key);

         // model selections are stored as settings here...
         if (!modelCountKey.equals(key)) {
            // Example: checking the ECMWF model stores true under its key in SettingsManager; a
            // missing value is read as false.
            boolean modelSelected = sp.getBoolean(key, false);
            CLogger.log(TAG, Log.DEBUG, TAG+".onSharedPreferenceChanged -- key: " + key + " -> " + modelSelected);

            // set the Setting
            SettingsManager.addSettingNatively(key, modelSelected, TAG + ".onSharedPreferenceChanged");
         }

      }
   }
   /**
    * A null list or null key is ignored, and a key already present is not added twice.
    */
   private void recordChangedKey(String key) {
      if (changedKeys != null) {
         if (key != null) {
            if (!changedKeys.contains(key)) {
               changedKeys.add(key);
            }
         }
      }
   }
}
