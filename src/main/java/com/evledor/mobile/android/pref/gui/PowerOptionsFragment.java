/*
 * Builds the power-boat options screen at runtime. onRebuildPreferences holds a class-wide lock
 * while it fills two categories with numeric preferences, and only if every step succeeds does it
 * attach change listeners that push each edited value into SettingsManager. addPowerPrefs finds or
 * creates the boat polar and boat dimensions categories, empties each one, and adds four
 * one-decimal entries to each, seeded from the stored settings and given ranges. The getXxxPref
 * lookups find those entries again by their PrefKeys key, so setListenersAdded and
 * removePreferenceListeners only reach entries the last build created. The host activity must be a
 * PowerOptionsSettings, or the build and listener setup stop early.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;

@SuppressWarnings("deprecation")
public class PowerOptionsFragment extends PWPreferenceFragmentBase
{
   public static final String TAG = "PowerOptionsFragment";

   /**
    * Because the lock is static, rebuilds are serialized across every instance of this fragment,
    * not just within one. Only onRebuildPreferences takes it; removePreferenceListeners runs
    * without it.
    */
   private static final Object lock = new Object (); // for controlling concurrent rebuilding of prefs (& setup listeners)

   /**
    * Set true only at the end of setListenersAdded. It is cleared only when every reset in
    * removePreferenceListeners completes.
    */
   private boolean listenersAdded;   // true once the preference listeners have been added

   public PowerOptionsFragment ()
   {
      super ();
   }

   /**
    * Casts the host activity to PowerOptionsSettings. If getSettingsActivity throws, or the
    * activity is of another type, the failure is caught and logged and null is returned. Callers
    * treat that null as a reason not to build or attach listeners.
    */
   private PowerOptionsSettings getPowerSettings () {
      PowerOptionsSettings activity = null;
      try {
         activity = (PowerOptionsSettings) getSettingsActivity ();
      }
      catch(Exception e) {
         String method = "getPreferencesSettings -- ";
         CLogger.logWithPriority(TAG, Log.ERROR, method + "problem: ", e);
      }

      return activity;
   }

   /**
    * Wraps addPowerPrefs so that any runtime exception during the build is logged and turned into
    * false. onRebuildPreferences then skips listener setup instead of seeing the exception.
    */
   private boolean addDynamicPreferences() {
      boolean success = false;

      String method = "addDynamicPreferences -- ";
      try {
         success = addPowerPrefs ();
      }
      catch (Exception e) {
         CLogger.logWithPriority (TAG, Log.ERROR, method + "problem: ", e);
      }

      return success;
   }

   /**
    * Add power options prefs -- note the following attrs are ready to use:
    * r, c, a, ps, p
    *
    * @return true for success; otherwise false
    */
   private boolean addPowerPrefs() {
      String method = "addPowerPrefs-- ";
      CLogger.debugTagged(TAG, method + "starting...");

      final Resources r = getResources();

      Context c;
      c = getContext ();

      PowerOptionsSettings a = getPowerSettings ();

      // Resources, context, host activity and preference screen must all exist. If any is missing,
      // nothing is added and false is returned, so no listeners are attached either.
      if (r == null) {
         return false;
      }
      if (c == null) {
         return false;
      }
      if (a == null) {
         return false;
      }

      PreferenceScreen ps = getPreferenceScreen ();
      if (ps == null) {
         return false;
      }

      // add sub category for the boat polar data
      //
      PreferenceGroup boatPolarCategory = getBoatPolarCategory ();
      // Reuses the category if an earlier build left it on the screen, and creates it under the
      // screen only when the key lookup finds nothing. A rebuild therefore refills the existing
      // category rather than adding a second one with the same key.
      if ( boatPolarCategory == null){
         boatPolarCategory = SettingsBase.addPreferenceCategory (c, ps, PrefKeys.getBoatPolarCategory (),
               r.getString (R.string.routing_boatpolar_category__label),
               r.getString (R.string.routing_boatpolar_category__summary), null);
      }
      final PreferenceGroup p = boatPolarCategory;
      // Still null here means addPreferenceCategory could not create the category.
      if (p == null) {
         return false;
      }
      // Emptying the group before adding means a rebuild replaces the four polar entries instead
      // of appending copies after the old ones.
      p.removeAll ();

      // add significant height
      //
      String label = r.getString( R.string.routing_sigheight__label);
      String keystr = PrefKeys.getSigHeight();
      // This text is used only if reading the stored value throws. Otherwise it is replaced by the
      // value read with 4.5 passed as the default argument, so a stored 6.0 gives the default text
      // "6.0".
      String defaultStr = String.valueOf (4.5);

      try {
         double defaultValue = SettingsManager.getSettingAsDoubleWithConversion (keystr, 4.5);
         defaultStr = String.valueOf (defaultValue);
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
      }

      // A null result stops the build with false. Entries added so far stay in the categories, and
      // no listeners are attached.
      PWXEditNumberPreference dp = SettingsBase.addNumericPreference (c, p, keystr, label, null, defaultStr, null);
      if (dp == null) {
         return false;
      }
      dp.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
      dp.setDecimalPlaces(1);
      // Both flags are true, so the accepted range 1.0 to 20.0 includes its ends. restoreValue is
      // called last, after type, precision and range are configured.
      dp.setMinMax(1.0, true, 20.0, true);
      dp.restoreValue();

      // boat polar - eco_speed
      //
      label = r.getString( R.string.routing_ecospeed__label);
      keystr = PrefKeys.getEcoSpeed();
      // Same read-then-fallback pattern as significant height, with 8.0 as both the fallback text
      // and the default argument.
      defaultStr = String.valueOf (8.0);

      try {
         double defaultValue = SettingsManager.getSettingAsDoubleWithConversion (keystr, 8.0);
         defaultStr = String.valueOf (defaultValue);
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
      }

      dp = SettingsBase.addNumericPreference (c, p, keystr, label, null, defaultStr, null);
      if (dp == null) {
         return false;
      }
      dp.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
      dp.setDecimalPlaces(1);
      // Eco speed accepts 1.0 to 50.0, both ends included.
      dp.setMinMax(1.0, true, 50.0, true);
      dp.restoreValue();

      // boat polar - eco_rpm
      //
      label = r.getString( R.string.routing_ecorpm__label);
      keystr = PrefKeys.getEcoRpm();
      // RPM is still held as a one-decimal number, so the default shows as "2000.0".
      defaultStr = String.valueOf (2000.0);

      try {
         double defaultValue = SettingsManager.getSettingAsDoubleWithConversion (keystr, 2000.0);
         defaultStr = String.valueOf (defaultValue);
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
      }

      dp = SettingsBase.addNumericPreference (c, p, keystr, label, null, defaultStr, null);
      if (dp == null) {
         return false;
      }
      dp.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
      dp.setDecimalPlaces(1);
      // Range 500.0 to 10000.0, both ends included. A value such as 499.9 lies outside it.
      dp.setMinMax(500.0, true, 10000.0, true);
      dp.restoreValue();

      // boat polar - eco_fuel_consumption
      //
      label = r.getString( R.string.routing_ecofuelconsmptn__label);
      keystr = PrefKeys.getEcoFuelConsumption();
      // Fallback and default argument are 11.0 here.
      defaultStr = String.valueOf (11.0);

      try {
         double defaultValue = SettingsManager.getSettingAsDoubleWithConversion (keystr, 11.0);
         defaultStr = String.valueOf (defaultValue);
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
      }

      dp = SettingsBase.addNumericPreference (c, p, keystr, label, null, defaultStr, null);
      if (dp == null) {
         return false;
      }
      dp.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
      dp.setDecimalPlaces(1);
      // The inclusive lower bound of 0.0 lets consumption be zero. The upper bound is 1000.0.
      dp.setMinMax(0.0, true, 1000.0, true);
      dp.restoreValue();

      // add sub category for the boat dimension parameters
      //
      PreferenceGroup boatDimensions = getBoatDimensionsCategory ();
      // Same find-or-create step as the polar category, using the dimensions key and labels.
      if ( boatDimensions == null ) {
         boatDimensions = SettingsBase.addPreferenceCategory (c, ps, PrefKeys.getBoatDimensionsCategory (),
               r.getString (R.string.routing_boatdimensions_category__label),
               r.getString (R.string.routing_boatdimensions_category__summary), null);
      }

      if (boatDimensions == null) {
         return false;
      }

      // Cleared for the same reason as the polar group, so each rebuild starts from an empty
      // dimensions category.
      boatDimensions.removeAll ();   // set initially hidden

      // boat dimensions - displacement
      //
      label = r.getString( R.string.routing_displacement__label);
      keystr = PrefKeys.getDisplacement();

      // Unlike the polar entries, the dimension entries have no numeric default. origStr becomes
      // null when the stored value fails SettingsManager.isValidDouble or cannot be read. Each
      // entry is created as NULLABLE_DECIMAL, so it can be shown without a value.
      String origStr;
      try {
         double d = SettingsManager.getSettingAsDoubleWithConversion (keystr);
         origStr = (SettingsManager.isValidDouble (d)) ? String.valueOf (d) : null;
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
         origStr = null;
      }
      String summary = null;
      dp = SettingsBase.addNumericPreferenceWithType (c, boatDimensions, keystr, label, null,
            origStr,
            summary, PWXEditNumberPreference.NumberType.NULLABLE_DECIMAL);
      if (dp == null) {
         return false;
      }
      dp.setDecimalPlaces(1);
      // Minimum 0.1 with its flag true. The maximum argument 0 is passed with its flag false. LWL,
      // beam and draught below use the same call.
      dp.setMinMax(0.1, true, 0, false);
      // Of the four dimension entries, only displacement sets a fallback value; LWL, beam and
      // draught do not.
      dp.setFallbackValue("@none");
      dp.restoreValue();

      // boat dimensions - LWL
      label = r.getString( R.string.routing_lwl__label);
      // LWL follows the displacement steps: stored value or null, a nullable decimal entry, one
      // decimal place and the same bounds.
      keystr = PrefKeys.getLwl();

      try {
         double d = SettingsManager.getSettingAsDoubleWithConversion (keystr);
         origStr = (SettingsManager.isValidDouble (d)) ? String.valueOf (d) : null;
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
         origStr = null;
      }
      dp = SettingsBase.addNumericPreferenceWithType (c, boatDimensions, keystr, label, null,
            origStr,
            null, PWXEditNumberPreference.NumberType.NULLABLE_DECIMAL);
      if (dp == null) {
         return false;
      }
      dp.setDecimalPlaces(1);
      dp.setMinMax(0.1, true, 0, false);
      dp.restoreValue();

      // boat dimensions - beam
      label = r.getString( R.string.routing_beam__label);
      // Beam repeats the LWL steps with its own key and label.
      keystr = PrefKeys.getBeam();

      try {
         double d = SettingsManager.getSettingAsDoubleWithConversion (keystr);
         origStr = (SettingsManager.isValidDouble (d)) ? String.valueOf (d) : null;
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
         origStr = null;
      }
      dp = SettingsBase.addNumericPreferenceWithType (c, boatDimensions, keystr, label, null,
            origStr,
            null, PWXEditNumberPreference.NumberType.NULLABLE_DECIMAL);
      if (dp == null) {
         return false;
      }
      dp.setDecimalPlaces(1);
      dp.setMinMax(0.1, true, 0, false);
      dp.restoreValue();

      // boat dimensions - draught
      label = r.getString( R.string.routing_draught__label);
      // Draught repeats the LWL steps with its own key and label. It is the last entry added
      // before the build reports success.
      keystr = PrefKeys.getDraught();

      try {
         double d = SettingsManager.getSettingAsDoubleWithConversion (keystr);
         origStr = (SettingsManager.isValidDouble (d)) ? String.valueOf (d) : null;
      }
      catch (Exception e) {
         CLogger.log(TAG, Log.ERROR, method + "unable to get value for: " + keystr);
         origStr = null;
      }
      dp = SettingsBase.addNumericPreferenceWithType (c, boatDimensions, keystr, label, null,
            origStr,
            null, PWXEditNumberPreference.NumberType.NULLABLE_DECIMAL);
      if (dp == null) {
         return false;
      }
      dp.setDecimalPlaces(1);
      dp.setMinMax(0.1, true, 0, false);
      dp.restoreValue();

      CLogger.debugTagged(TAG, method + "complete");
      return true;
   }

   /**
    * Get the DraughtPref preference; null if not available
    */
   private PWXEditNumberPreference getDraughtPref() {
      return findNumberPreference( PrefKeys.getDraught() );
   }

   /**
    * Get the Beam preference; null if not available
    */
   private PWXEditNumberPreference getBeamPref() {
      return findNumberPreference( PrefKeys.getBeam() );
   }

   /**
    * Get the LwlPref preference; null if not available
    */
   private PWXEditNumberPreference getLwlPref() {
      return findNumberPreference( PrefKeys.getLwl() );
   }

   /**
    * Get the DisplacementPref preference; null if not available
    */
   private PWXEditNumberPreference getDisplacementPref() {
      return findNumberPreference( PrefKeys.getDisplacement() );
   }

   /**
    * Get the BoatDimension category; null if not available
    */
   private PreferenceCategory getBoatDimensionsCategory () {
      return findCategory( PrefKeys.getBoatDimensionsCategory() );
   }

   /**
    * Get the BoatPolar settings category; null if not available
    */
   private PreferenceCategory getBoatPolarCategory () {
      return findCategory( PrefKeys.getBoatPolarCategory() );
   }

   /**
    * Get the getEcoFuelConsumption preference; null if not available
    */
   private PWXEditNumberPreference getEcoFuelConsPref() {
      return findNumberPreference ( PrefKeys.getEcoFuelConsumption () );
   }

   /**
    * Get the getEcoRpm preference; null if not available
    */
   private PWXEditNumberPreference getEcoRpmPref() {
      return findNumberPreference ( PrefKeys.getEcoRpm () );
   }

   /**
    * Get the getEcoSpeed preference; null if not available
    */
   private PWXEditNumberPreference getEcoSpeedPref() {
      return findNumberPreference ( PrefKeys.getEcoSpeed () );
   }

   /**
    * Get the getSigHeight preference; null if not available
    */
   private PWXEditNumberPreference getSigHeightPref() {
      return findNumberPreference ( PrefKeys.getSigHeight () );
   }

   /**
    * Locate category for key; null if not found
    *
    * @param categoryKey
    *       key to preference category
    * @return category; null if not found
    */
   private PreferenceCategory findCategory(String categoryKey) {
      PreferenceCategory subCat;
      // A null key is logged and yields null without any lookup.
      if (categoryKey ==null) {
         CLogger.warn (TAG, "getPref_Dev_Category -- categoryKey is null!");
         return null;
      }

      // The cast assumes the key names a PreferenceCategory. A preference of another type under
      // that key would throw ClassCastException here, and addDynamicPreferences catches it when
      // the call comes from the build.
      subCat = (PreferenceCategory) findPreference ( categoryKey);
      if (subCat == null) {
         // didn't find it
         CLogger.debugTagged (TAG, "Didn't find the expected Category: " + categoryKey + " ... exiting!");
      }
      else {
         CLogger.debugTagged (TAG, "Found category -- title: " + subCat.getTitle() + " ; key: " + categoryKey);
      }

      return subCat;
   }

   @Override
   protected void removePreferenceListeners() {
      // Resets the eight number entries in the order they were built. resetPreference receives
      // null for any entry the lookup does not find. listenersAdded is set false only if every
      // reset finishes without throwing. The finally block runs clearListenersAdded and the base
      // removal in every case, even after an exception.
      String s = TAG + ".removePreferenceListeners -- ";

      try {
         Preference p;
         p = getSigHeightPref ();
         resetPreference (p);

         p = getEcoSpeedPref ();
         resetPreference (p);

         p = getEcoRpmPref ();
         resetPreference (p);

         p = getEcoFuelConsPref ();
         resetPreference (p);

         p = getDisplacementPref ();
         resetPreference (p);

         p = getLwlPref ();
         resetPreference (p);

         p = getBeamPref ();
         resetPreference (p);

         p = getDraughtPref ();
         resetPreference (p);

         listenersAdded = false;
      }
      catch (Exception e) {
         CLogger.logWithPriority (TAG, Log.ERROR, s + "problem removing listeners: ", e);
      }
      finally {
         clearListenersAdded ();
         super.removePreferenceListeners();
      }
   }

   /**
    * Attaches one change listener to each of the eight number entries. Each listener passes the
    * new value to SettingsManager.addSettingNatively under the entry's key, then returns true so
    * the preference accepts the change. The base implementation runs before the activity and
    * handler checks, so it runs even when this method returns early.
    */
   @Override
   protected void setListenersAdded () {
      String method = TAG + ".addPreferenceListeners -- ";
      super.setListenersAdded ();

      PowerOptionsSettings a = getPowerSettings ();
      // Both early returns leave listenersAdded unchanged.
      if (a == null) {
         CLogger.log (TAG, Log.ERROR, method + "activity was null! EXITING");
         return;
      }

      // A missing handler also stops setup before any listener is attached.
      if (getHandler () == null) {
         CLogger.debugTagged (TAG, getClassname () + method + "handler was null!");
         return;
      }

      // handle the sig height pref
      //
      Preference p = getSigHeightPref ();
      if (p != null) {
         // The key is copied into a final local once so the lambda can capture it. Every listener
         // below does the same.
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing sig height pref!");
      }

      // handle the eco speed pref
      //
      p = getEcoSpeedPref ();
      if (p != null) {
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing eco speed pref!");
      }

      // handle the eco RPM pref
      //
      p = getEcoRpmPref ();
      if (p != null) {
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing eco rpm pref!");
      }

      // handle the eco fuel consumption pref
      //
      p = getEcoFuelConsPref ();
      if (p != null) {
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing eco fuel consumption pref!");
      }

      // handle the boat dimensions -- displacement
      //
      p = getDisplacementPref ();
      if (p != null) {
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing displacement pref!");
      }

      // handle the boat dimensions -- length at waterline
      //
      p = getLwlPref ();
      if (p != null) {
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing displacement pref!");
      }

      // handle the boat dimensions -- beam
      //
      p = getBeamPref ();
      if (p != null) {
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing displacement pref!");
      }

      // handle the boat dimensions -- draught
      //
      p = getDraughtPref ();
      if (p != null) {
         final String key = p.getKey ();
         CLogger.debugTagged (TAG, getClassname () + method + "adding listener for: " + key);
         p.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            SettingsManager.addSettingNatively(key, newValue, method);
            return true;
         });
      }
      else {
         CLogger.warn(TAG, getClassname() +  " Failed to find routing displacement pref!");
      }

      // This line is also reached when some entries were missing and only warned about. So true
      // means setup ran to the end, not that all eight listeners exist.
      listenersAdded = true;
   }

   @Override
   protected void onRebuildPreferences() {
      String method = "buildDynamicPrefsForFragment -- ";
      // Build and listener setup run as one unit under the static lock, so the removeAll and add
      // steps of two rebuilds cannot interleave.
      synchronized (lock) {
         // add the power preferences
         //
         boolean success;
         success = addDynamicPreferences();
         // Listeners are attached only after a complete build. On failure, any entries already
         // built stay without listeners.
         if ( success ) {
            setListenersAdded ();
         }
         else {
            CLogger.log (TAG, Log.ERROR, method + "problem adding prefs (no listeners added either)");
         }
      }
   }

   @Override
   public String getClassname() {
      return TAG;
   }

   @Override
   protected String getPrefXmlFile() {
      return "poweroptions_prefs";
   }
}
