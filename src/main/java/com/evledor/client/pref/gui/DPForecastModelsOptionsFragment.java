/*
 * Preference screen for choosing forecast models, loaded from the "dpforecastmodel_prefs" XML.
 * Each rebuild holds a static lock while it adds or removes a note preference in the forecast
 * model category, following the boolean setting "Routing_ErrorDepartureModelCount". The listeners
 * flag is set only when that step succeeds, the hosting activity is a
 * DPForecastModelsOptionsSettings and a handler exists. The settings activity calls
 * showHideModelCountNote through requestNoteRefresh to update the note after a change.
 * removePreferenceListeners clears the flag before delegating to the base class.
 */
package com.evledor.client.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.gui.SettingsBase;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

/////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Provide a way to select from a number of available Forecast Models
 */
public class DPForecastModelsOptionsFragment extends PWPreferenceFragmentBase {
   public static final String TAG = "DPFcastModelsFrag";
   /**
    * Static, so rebuilds run one at a time across every instance of this fragment.
    */
   private static final Object lock = new Object();
   /**
    * True only after a successful rebuild with a settings host and a handler; reset to false when
    * listeners are removed.
    */
   private boolean listenersAdded;
   /**
    * Returns null when the note is absent; showHideModelCountNote uses that to choose between
    * adding and removing it.
    */
   private Preference findModelCountNotePreference() { return getPreferenceOrNull(PrefKeys.getForecastModelCountNote()); }

   /**
    * @param pref_Routing_Category_Key key of the category to look up
    * @return the specified Preference Group or NULL if NOT found.
    */
   private PreferenceCategory getRoutingCategory(String pref_Routing_Category_Key) {
      // A null key or a missing category returns null after logging. A key naming a preference
      // that is not a category makes the cast throw ClassCastException.
      final String FNAME = ".getPref_Routing_Category -- ";

      if (pref_Routing_Category_Key == null) {
         CLogger.warn(TAG, TAG + FNAME + "categoryKey is null!");
         return null;
      }

      PreferenceCategory cat = (PreferenceCategory) (findPreference(pref_Routing_Category_Key));
      if (cat == null) {
         CLogger.debugTagged(TAG, TAG + FNAME + "Didn't find the expected Category: "+pref_Routing_Category_Key+" ... exiting!");
         return cat;
      }

      CLogger.debugTagged(TAG, TAG + FNAME + "Found category -- title: " + cat.getTitle() + " ; key: " + pref_Routing_Category_Key);

      return cat;
   }

   /**
    * Any exception from the note update becomes false, and the caller then skips
    * setListenersAdded.
    */
   private boolean addDynamicPreferences() {
      final String FNAME = "addDynamicPreferences -- ";
      boolean result = true;
      try {
         result = showHideModelCountNote();

      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, FNAME + "problem: ", ex);
         return false;
      }

      if (!result) {
         CLogger.log(TAG, Log.ERROR, FNAME + "problem adding preferences");
      }

      CLogger.debugTagged(TAG, FNAME + "complete");

      return result;
   }

   /**
    * A host of another type makes the cast throw; that is logged and null is returned, so
    * setListenersAdded treats it like a missing activity.
    */
   private DPForecastModelsOptionsSettings getParentSettings() {
      DPForecastModelsOptionsSettings dpfoptSettings = null;
      try {
         dpfoptSettings = (DPForecastModelsOptionsSettings) getSettingsActivity();

      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, "getParentSettings -- problem: ", ex);
      }

      return dpfoptSettings;
   }

   // Get the first Pref Category present...
   private PreferenceCategory getFirstCategory() {
      return getRoutingCategory(PrefKeys.getForecastModelCategory());
   }

   /**
    * Idempotent: with the setting on and the note present, or off and absent, nothing changes.
    * Returns false only when the category is missing or an exception occurs.
    */
   public boolean showHideModelCountNote() {
      final String METHOD_NAME = ".showHideModelCountNote -- ";

      PreferenceCategory pref_routing_base = getFirstCategory();
      if (pref_routing_base == null) {
         CLogger.log(TAG, Log.ERROR, TAG+METHOD_NAME+"Unable to find the first pref category!");
         return false;
      }

      // Same key as modelCountKey in DPForecastModelsOptionsSettings, so toggling that preference
      // and then calling this method adds or removes the note.
      boolean deptModelCountEnabled = SettingsManager.getSettingAsBooleanWithConversion("Routing_ErrorDepartureModelCount");

      try {
         Preference pref = findModelCountNotePreference();

         // show preference if setting is 'on' AND the pref wasn't found...
         if (deptModelCountEnabled) {
            // if NOT found, create it, and show it...
            if (pref == null) {
               // make the new preference, and add as a child...
               Resources r  = getResources();
               Context context = getContext();
               getSettingsActivity();
               // Adds the note under the forecast model category with the custom note layout,
               // using the same key that findModelCountNotePreference looks up.
               SettingsBase.addPlainPreference(context, pref_routing_base, PrefKeys.getForecastModelCountNote(), r.getString(R.string.dp_fcstmodel_modelcountnote__label), null, R.layout.custom_dpforecastmodel_note_preference);
            }
            // setting is 'off' ... hide preference
         } else {
            // remove found preference...
            if (pref != null) {
               // Removed from the category that was just looked up, so a later call with the
               // setting on will recreate it.
               pref_routing_base.removePreference(pref);
            }
         }

      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, TAG + METHOD_NAME + "problem: ", ex);
         return false;
      }

      return true;
   }

   /**
    * The base method runs first; an early return leaves listenersAdded false even though the base
    * bookkeeping has already run.
    */
   @Override
   protected void setListenersAdded() {
      super.setListenersAdded();

      if (getParentSettings() == null) { CLogger.log(TAG, Log.ERROR, TAG + ".addPreferenceListeners -- activity was null! EXITING"); return; }

      if (getHandler() == null) {
         CLogger.debugTagged(TAG, getClassname()+TAG + ".addPreferenceListeners -- handler was null!");
         return;
      }

      listenersAdded = true;
   }

   @Override
   protected void onRebuildPreferences() {
      // Holding the lock means the note check and the flag update finish before another rebuild
      // can start.
      synchronized(lock) {
         boolean success = addDynamicPreferences(); // add the dynamic preferences

         // if successful adding preferences
         if (success) { // prefs added successfully... add our listeners
            setListenersAdded();
         } else {
            CLogger.log(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- problem adding prefs (no listeners added either)");
         }
      }
   }

   @Override
   protected String getPrefXmlFile() {
      return "dpforecastmodel_prefs";
   }

   @Override
   public String getClassname() { return "DPFcastModelsFrag"; }

   /**
    * The flag is cleared first, and the finally block makes sure clearListenersAdded and the base
    * removal run even on failure.
    */
   @Override
   protected void removePreferenceListeners() {
      try {
         listenersAdded = false;

      } catch (Exception ex) {
         CLogger.logWithPriority(TAG, Log.ERROR, getClassname()+".removePreferenceListeners -- problem removing listeners: ", ex);
      } finally {
         clearListenersAdded();

         super.removePreferenceListeners();
      }
   }
}
