/*
 * Shows the "avoid vertical acceleration" preference screen and, on each rebuild, sets up its
 * decimal number preference and a listener that stores edits. onRebuildPreferences holds a static
 * lock shared by every instance while it calls addDynamicPreferences, which calls
 * updateAvoidVertAccPreferences; setListenersAdded runs only if that succeeds. setListenersAdded
 * attaches the listener only when the hosting activity is an AvoidVertAccOptionsSettings and a
 * handler exists. removePreferenceListeners resets the number preference and clears the listening
 * state.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;

/**
 * Purpose: Main preferences for "Avoid Vertical Acceleration"
 * 
 */
public class AvoidVertAccOptionsFragment extends PWPreferenceFragmentBase
{
    /** the tag for this object */
    public static final String TAG = "AvoidVertAccOptionsFragment";
   
    /** used for locking critical sections of code */
    private static final Object LOCK = new Object();
   
    /** Are we currently listening for pref changes? */
    private boolean listening;
    
    /**
     * Get the 'EditNumberPreference' for "avoid vert acc SPIN NUMBER".
     * 
     * @return the preference for "avoid vert acc SPIN NUMBER".
     */
    private PWXEditNumberPreference getEditNumberPreference()
    {
        // Looks the preference up by key in the loaded hierarchy; callers handle a null result
        // when the key is not in the XML.
        return findNumberPreference(PrefKeys.getAvoidVertAccComfortMaxVertAcc());
    }
    

    /**
     * Get the 'CheckBoxPreference' for "avoid vert acc CHECK BOX".
     * 
     * @return the preference for "avoid vert acc CHECK BOX".
     */
    private PWXCheckBoxPreference getCheckBoxPreference()
    {
        // Used only to read the checkbox title during the update; a null result gives a null
        // title.
        return findCheckBoxPreference(PrefKeys.getAvoidVertAccComfortMaxVertAccEnabled());
    }
    
  
    /**
     * Get the Preferences Settings Activity interface as a AvoidVertAccOptionsSettings.
     * 
     * @return the PreferencesSettings interface
     */
    private AvoidVertAccOptionsSettings getPreferencesSettings()
    {
        final String PREFIX = "getPreferencesSettings -- ";
        AvoidVertAccOptionsSettings rs = null;

        try
        {
            // If the hosting activity is of another type, the cast throws ClassCastException,
            // which is logged, and null is returned; setListenersAdded depends on that null to
            // skip adding listeners.
            rs = (AvoidVertAccOptionsSettings) getSettingsActivity();
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, PREFIX  + "problem: ", ex);
        }

        return rs;
    }
    
    
    /**
     * Update the 'AvoidVertAcc' preferences to match current settings with proper display values.
     * 
     * @return success
     */
    private boolean updateAvoidVertAccPreferences()
    {
        // Becomes true only after the number preference is found and configured with no exception;
        // any other path returns false.
        boolean handled = false;  // did we handle call?

        final String PREFIX = "updateAvoidVertAccPreferences -- ";
        final Resources rs = getResources();
        getSettingsActivity();
        final Preference pc = findPreferenceCategory();
        double val;
        PWXEditNumberPreference np;
        String key;
        String title;

        // A missing category returns false right away and skips the finally logging below, which
        // covers only the try path.
        if (pc == null)
        {
            CLogger.log(TAG, Log.ERROR, PREFIX + "Unable to find the motoring category!");
        }
        else
        {
            // get applicable shared info
            ClientSettingsManager.getInstance();

            try
            {
                key = pc.getKey();
                title = rs.getString(R.string.general_dialog_list__title);
                
                title = getPreferenceTitle(getCheckBoxPreference());
                key = pc.getKey();
                boolean autoAdjustEnabled = SettingsManager.getSettingAsBooleanWithConversion(key, true);

                // handle to the number preference
                np = getEditNumberPreference();

                // Without the number preference there is nothing to configure, so handled stays
                // false and the rebuild attaches no listeners.
                if (np == null) 
                {
                    CLogger.log(TAG, Log.ERROR, PREFIX + "failed to find pref: " + key);
                }
                else
                {
                    title = getPreferenceTitle(np);
                    // 0.2 is passed as the default value for the stored setting, read under the
                    // number preference's own key.
                    val = SettingsManager.getSettingAsDoubleWithConversion(np.getKey(), 0.2);  
                    Double.valueOf(val).toString().contains(".");

                    // The number type, one decimal place and limits are set on the widget before
                    // restoreValue, so the stored value is restored into the configured widget.
                    np.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
                    np.setDecimalPlaces(1);
                    np.setMinMax(0.0, true, 0.0, false);
                    
                    np.restoreValue();

                    handled = true;  
                }
            }
            catch (Exception ex) 
            {
                CLogger.logWithPriority(TAG, Log.ERROR, PREFIX + "problem: ", ex);
            }
            finally
            {
                // The finally block logs the outcome on success, on a missing preference and after
                // a caught exception alike.
                String msg = PREFIX + (handled ? "complete" : "failed!");

                if (handled)
                {
                    CLogger.debugTagged(TAG,msg);
                }
                else
                {
                    CLogger.log(TAG, Log.ERROR, msg);
                }
            }
        }

        return handled;
    }

    /**
     * Handle adding the preferences.
     * 
     * @return
     *          the flag indicating success (<code>true</code>) or not (<code>false</code>)
     */
    private boolean addDynamicPreferences()
    {        
        final String PREFIX = "addDynamicPreferences -- ";
        final Preference pc = findPreferenceCategory();

        // This repeats the category check from updateAvoidVertAccPreferences so that a missing
        // category stops the rebuild before any update is tried.
        if (pc == null)
        {
            // critical problem -- abort
            CLogger.log(TAG, Log.ERROR, PREFIX + "Unable to find the first pref category!");
            
            return false; 
        }

        boolean success = false;

        try
        {
            // now update AvoidVertAcc preferences with dynamic entries and current state
            success = updateAvoidVertAccPreferences();
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, PREFIX + "problem: ", ex);
            // An exception returns false, so onRebuildPreferences logs that no listeners were
            // added.
            return false;
        }

        if (!success)
        {
            CLogger.log(TAG, Log.ERROR, PREFIX + "problem adding preferences");
        }

        // "complete" is logged even when success is false; the return value carries the real
        // outcome.
        String msg = PREFIX + "complete";
        CLogger.debugTagged(TAG, msg);
        return success;
    }
    
    
    /**
     * Get the title string from a given <i>preference</i>.
     * 
     * @param preference
     *          the preference to get the title string for
     * 
     * @return the preference's title
     */
    private String getPreferenceTitle(Preference preference)
    {
        // Returns null when the preference or its title is null, so callers can pass a failed
        // lookup directly.
        String title = null;

        if (preference != null)
        {
            CharSequence cs = preference.getTitle();
            if (cs != null)
            {
                title = cs.toString();
            }
        }

        return title;
    }
    
    /**
     * Returns the category for the avoid-vert-acc child pane key, or null when that key is not in
     * the loaded hierarchy.
     */
    private PreferenceCategory findPreferenceCategory()
    {
        final String key = PrefKeys.getChildPaneAvoidVertAccCategory();
        final Preference preference = findPreference(key);
 
        PreferenceCategory category = null;
        if (preference == null)
        {
            CLogger.debugTagged(TAG, "Category missing -- key: " + key + " ... EXITING!");
        }
        else
        {
            category = (PreferenceCategory) preference;
            CLogger.debugTagged(TAG, "Found category -- title: " + category.getTitle() + " ; key: " + key);
        }
        
        return category;
    }

    /**
     * Set the "listeners added" flag.
     */
    @Override
    protected void setListenersAdded()
    {
        // The base flag is set first, so it is set even when a check below fails and no listener
        // is attached.
        final String PREFIX = TAG + ".addPreferenceListeners -- ";

        super.setListenersAdded();

        if (getPreferencesSettings() == null)
        {
            String msg = PREFIX + "activity was null! EXITING";
            CLogger.log(TAG, Log.ERROR, msg);
        }
        else if (getHandler() == null)
        {
            String msg = getClassname() + PREFIX + "handler was null!";
            CLogger.debugTagged(TAG, msg);
        }
        else
        {
            final String PREFIX2 = PREFIX + " {onPreferenceChange} ";
            ClientSettingsManager.getInstance();
            Preference pref;
            String prefKey, msg;

            // handle AvoidVertAcc Number preferences
            pref = getEditNumberPreference();
            if (pref != null)
            {
                prefKey = pref.getKey();
                msg = getClassname() + PREFIX + "adding listener for: " + prefKey;
                CLogger.debugTagged(TAG, msg);

                // Returning true lets the preference accept the new value; the listener also
                // writes the value through SettingsManager under the same key.
                pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        CLogger.log(TAG, Log.DEBUG, PREFIX2 + prefKey + "changed to: " + newValue);

                        SettingsManager.addSettingNatively(prefKey, newValue, PREFIX);

                        return true;
                    }
                }); 
            }
            else
            {
                CLogger.warn(TAG, getClassname() + " Failed to find preference!");
            }

            // listening becomes true only on this path, where the activity and the handler were
            // both present.
            listening = true;
        }
    }
    
    
    /**
     * Serialized on the static LOCK, so rebuilds in separate instances cannot interleave.
     */
    @Override
    protected void onRebuildPreferences()
    {   
        final String PREFIX = "buildDynamicPrefsForFragment -- ";
        
        // siphon access to dynamic preferences during pref building
        synchronized (LOCK)
        {
            // Listeners are attached only after a successful rebuild, which keeps the listener
            // from being attached to a preference that was not configured.
            if (addDynamicPreferences())
            {
                setListenersAdded();

            }
            else 
            {
                CLogger.log(TAG, Log.ERROR, PREFIX + "problem adding prefs (no listeners added either)");
            }
        }
    }
    
    @Override
    protected String getPrefXmlFile()  
    {
        // Names the preference XML resource that the base fragment loads for this screen.
        return "avoidvertacc_prefs";
    }
    
    @Override
    public String getClassname()
    {
        return TAG;
    }

    @Override
    protected void removePreferenceListeners()
    {
        final String PREFIX = TAG + ".removePreferenceListeners -- ";

        try
        {            
            // If the reset throws, listening keeps its current value, but the finally block still
            // clears the flag and runs the base cleanup.
            resetPreference(getEditNumberPreference());

            listening = false;
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, PREFIX + "problem removing listeners: ", ex);
        }
        finally
        {
            clearListenersAdded();

            super.removePreferenceListeners();  //...done even if exception/failure 
        }
    }
}
