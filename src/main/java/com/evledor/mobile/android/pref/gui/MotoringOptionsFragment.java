/*
 * Shows the motoring options screen, in which one master checkbox controls whether the boat speed,
 * wind speed and note preferences are visible, and writes user edits through SettingsManager.
 * onRebuildPreferences holds a static lock while it runs addDynamicPreferences, which calls
 * updateMotoringPreferences to read the stored enable flag and apply it to each child. Only when
 * that succeeds does it call setListenersAdded to attach change listeners. A checkbox change saves
 * the new value and then posts a refresh to the fragment's handler 100 ms later, so the children's
 * visibility follows the saved value. removePreferenceListeners resets the three listened
 * preferences and clears the attached state.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;

/**
 * User setting for the motoring option.
 * 
 */
 public class MotoringOptionsFragment
  extends
    PWPreferenceFragmentBase
{
    /**
     * Simple class name, used both as the log tag and as the value returned by getClassname.
     */
    public static final String TAG = MotoringOptionsFragment.class.getSimpleName();
    
    /**
     * Static, so a rebuild in one instance of this fragment waits for a rebuild in progress in any
     * other instance.
     */
    private static final Object lock = new Object();

    /**
     * Set only after setListenersAdded gets past the activity and handler checks, even if some
     * preferences were missing. Cleared in removePreferenceListeners.
     */
    private boolean listenersAttached;
        
    /**
     * Each lookup below runs again on every call and is not cached, so a caller sees whatever the
     * current preference tree holds, or null.
     */
    private PWXCheckBoxPreference getMotoringCheckbox()
    {
        return findCheckBoxPreference( PrefKeys.getEnableMotoring() );
    }

    /**
     * Looks up the preference stored under the motoring-note key; this is the plain note that is
     * only shown or hidden.
     */
    private Preference getJsLogsPreference()
    {
        return getPreferenceOrNull( PrefKeys.getMotoringNote() );
    }

    private PWXEditNumberPreference getSpeedPreference()
    {
        return findNumberPreference( PrefKeys.getMotoringBoatSpeed() );
    }

    private PWXEditNumberPreference getWindPreference()
    {
        return findNumberPreference( PrefKeys.getMotoringWindSpeed() );
    }
    
    /**
     * Returns the hosting activity only when it is a MotoringOptionsSettings; a failed cast is
     * logged and yields null, which setListenersAdded treats as a reason to stop.
     */
    private MotoringOptionsSettings getMotoringSettings()
    {
        MotoringOptionsSettings prefsSettings = null;

        try
        {
            prefsSettings = (MotoringOptionsSettings)getSettingsActivity();
        }
        catch( Exception e )
        {
            String prefix = "getPreferencesSettings -- ";
            CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem: ", e );
        }

        return prefsSettings;
    }
    
    /**
     * Makes the three child preferences visible when the stored motoring flag is true and hides
     * them otherwise. It returns false as soon as the category or any preference is missing, and
     * returns true otherwise. Because the early returns happen inside the try, the finally block
     * still runs with success false and logs "failed!".
     */
    private boolean updateMotoringPreferences()
    {
        String prefix = "updateMotoringPreferences -- ";
        boolean success = false;

        Resources res = getResources();
        getSettingsActivity();

        // cache our pref category
        PreferenceCategory prefCategory = findMotoringCategory();
        // Without the category there is nothing to update, so the method stops before touching any
        // child preference.
        if( prefCategory == null )
        {
            CLogger.log( TAG, Log.ERROR, prefix + "Unable to find the motoring category!" );
            return false;
        }

        ClientSettingsManager settings = ClientSettingsManager.getInstance();

        try
        {
            String categoryKey = prefCategory.getKey();
            String categoryName = null;
            if( categoryName == null ) // default to the pref string identified for this category in its xml file
            {
                categoryName = res.getString( R.string.general_dialog_list__title );
            }

            //  enable the child preferences if the MASTER is also enabled
            boolean elements = false;

            // Motoring checkbox
            {
                Preference pref = getMotoringCheckbox();
                if( pref == null )
                {
                    CLogger.log( TAG, Log.ERROR, prefix + "failed to find pref: " + null );
                    return false;
                }
            
                String prefKey = pref.getKey();

                try
                {
                    // The stored value, not the checkbox widget's state, drives visibility. The
                    // delayed refresh relies on this, because it runs only after the listener has
                    // saved the new value.
                    elements = SettingsManager.getSettingAsBoolean( prefKey );
                }
                catch( Exception e )
                {
                    CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem reading key: " + prefKey, e );
                    // An unreadable flag counts as disabled, so the children are hidden rather
                    // than shown.
                    elements = false;
                }
            } //- Motoring checkbox
            
            // Boat Speed
            {
                String prefTitle = res.getString( R.string.routing_motoringboatspeed__label);
    
                String prefKey = PrefKeys.getMotoringBoatSpeed();
    
                // Used if the converted read throws. With the default 8.0 the string below is
                // "8.0", so hasDecimals is true.
                double boatSpeed = 8.0;
                try
                {
                    // Get the speed in the user's native units
                    boatSpeed = SettingsManager.getSettingAsDoubleWithConversion( prefKey, 8.0 );
                }
                catch( Exception e )
                {
                    CLogger.unconditionalInfo( TAG, prefix + "problem reading key: " + prefKey );
                }
                String speedStr = Double.valueOf( boatSpeed ).toString();
                boolean hasDecimals = speedStr.contains( "." );

                PWXEditNumberPreference pref = getSpeedPreference();
                if( pref == null )
                {
                    CLogger.log( TAG, Log.ERROR, prefix + "failed to find pref: " + prefKey );
                    return false;
                }
    
                // Visibility follows the master flag, and the number type is set before
                // restoreValue so the restored value is handled as a decimal.
                pref.setVisible( elements );
                pref.setNumberType( PWXEditNumberPreference.NumberType.DECIMAL );
                pref.restoreValue();
            } //- Boat Speed
            
            // Wind Speed
            {
                String prefTitle = res.getString( R.string.routing_motoringwindspeed__label);
    
                String prefKey = PrefKeys.getMotoringWindSpeed();
    
                // Same pattern as boat speed, with 4.0 as the fallback.
                double windSpeed = 4.0;
                try
                {
                    // Get the speed in the user's native units
                    windSpeed = SettingsManager.getSettingAsDoubleWithConversion( prefKey, 4.0 );
                }
                catch( Exception e )
                {
                    CLogger.unconditionalInfo( TAG, prefix + "problem reading key: " + prefKey );
                }
                String speedStr = Double.valueOf( windSpeed ).toString();
                boolean hasDecimals = speedStr.contains( "." );

                PWXEditNumberPreference pref = getWindPreference();
                if( pref == null )
                {
                    CLogger.log( TAG, Log.ERROR, prefix + "failed to find pref: " + prefKey );
                    return false;
                }

                pref.setVisible( elements );
                pref.setNumberType( PWXEditNumberPreference.NumberType.DECIMAL );
                pref.restoreValue();
            } //- Wind Speed
            
            // Motoring note
            {
                String prefKey = PrefKeys.getMotoringNote();

                Preference pref = getJsLogsPreference();
                if( pref == null )
                {
                    CLogger.log( TAG, Log.ERROR, prefix + "failed to find pref: " + prefKey );
                    return false;
                }

                // The note has no number type or stored value to restore, so only its visibility
                // follows the flag.
                pref.setVisible( elements );
            } //- Motoring note

            // Reached only when all four preferences were found, and it is what the finally block
            // checks to choose between the success and failure logs.
            success = true;
        }
        catch( Exception e )
        {
            CLogger.logWithPriority( TAG, Log.ERROR, prefix + "problem: ", e );
            return false;
        }
        finally
        {
            if( success )
            {
                CLogger.debugTagged( TAG, prefix + "complete" );
            }
            else
            {
                CLogger.log( TAG, Log.ERROR, prefix + "failed!" );
            }
        }

        return true;
    }

    // Used by the delayed refresh posted from the motoring checkbox listener
    static boolean refreshMotoringPreferences( final MotoringOptionsFragment motoringPrefsFragment )
    {
        return motoringPrefsFragment.updateMotoringPreferences();
    }

    /**
     * Checks that the category exists and then defers the work to updateMotoringPreferences. Its
     * result decides whether onRebuildPreferences attaches listeners.
     */
    private boolean addDynamicPreferences()
    {
        // cache our pref category
        PreferenceCategory prefCategory = findMotoringCategory();
        if( prefCategory == null )
        {
            CLogger.log( TAG, Log.ERROR, "addDynamicPreferences -- " + "Unable to find the first pref category!" );
            return false;
        }

        boolean success = true;

        try
        {
            success = updateMotoringPreferences();
        }
        catch( Exception e )
        {
            CLogger.logWithPriority( TAG, Log.ERROR, "addDynamicPreferences -- " + "problem: ", e );
            return false;
        }

        if( !success )
        {
            CLogger.log( TAG, Log.ERROR, "addDynamicPreferences -- " + "problem adding preferences" );
        }

        CLogger.debugTagged( TAG, "addDynamicPreferences -- " + "complete" );

        return success;
    }

    /**
     * The key comes from PrefKeys. A null result is only logged at debug level here; each caller
     * decides how to fail.
     */
    private PreferenceCategory findMotoringCategory()
    {
       String categoryKey = PrefKeys.getChildPaneMotoringCategory();

       PreferenceCategory category = (PreferenceCategory)findPreference( categoryKey );
       if( category == null )
       {
           CLogger.debugTagged( TAG, "Category missing -- key: " + categoryKey + " ... EXITING!" );
       }
       else
       {
           CharSequence title = category.getTitle();
           CLogger.debugTagged( TAG, "Found category -- title: " + title + " ; key: " + categoryKey );
       }

       return category;
    }
  
    /**
     * Attaches change listeners to the checkbox and both speed preferences. It stops early,
     * without setting listenersAttached, when the host activity is not a MotoringOptionsSettings
     * or no handler is available. A missing preference only produces a warning and is skipped, so
     * the flag can be set with only some listeners attached.
     */
    @Override
    protected void setListenersAdded()
    {
        final String TAG = MotoringOptionsFragment.TAG;
        final String logPrefix = TAG + ".addPreferenceListeners -- ";

        super.setListenersAdded();

        final MotoringOptionsSettings settingsActivity = getMotoringSettings();
        if( settingsActivity == null )
        {
            CLogger.log( TAG, Log.ERROR, logPrefix + "activity was null! EXITING" );
            return;
        }

        // The checkbox listener needs the handler to post its refresh, so without one no listener
        // is attached at all.
        final Handler handler = getHandler();
        if( handler == null )
        {
            CLogger.debugTagged( TAG, getClassname() + logPrefix + "handler was null!" );
            return;
        }

        ClientSettingsManager settings = ClientSettingsManager.getInstance();

        // Motoring checkbox
        {
            final Preference pref = getMotoringCheckbox();
            if( pref == null )
            {
                CLogger.warn( TAG, getClassname() + " Failed to find debug jslogs checkbox!" );
            }
            else
            {
                final String prefKey = pref.getKey();
                CLogger.debugTagged( TAG, getClassname() + logPrefix + "adding listener for: " + prefKey );
    
                // Coerces newValue to a boolean, so a non-Boolean value is stored as false. It
                // saves the value first and refreshes afterwards, so the refresh reads the new
                // setting. Returning true accepts the change, letting the checkbox update its own
                // state.
                pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange( Preference preference, Object newValue )
                    {
                        PWXCheckBoxPreference prefCat = (PWXCheckBoxPreference)preference;

                        String msg = logPrefix + " {onPreferenceChange} " + prefCat.getKeyDescription() + "changed to: " + newValue;
                        CLogger.log( TAG, Log.DEBUG, msg );

                        boolean enabled = false;
                        if( newValue instanceof Boolean )
                        {
                            enabled = (Boolean)newValue;
                        }

                        // Add or update the setting via the settings manager
                        SettingsManager.addSettingNatively( prefKey, enabled, logPrefix);

                        // Post a runnable to do the preferences refresh
                        handler.postDelayed( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Asynchronously pick up the saved change.
                                MotoringOptionsFragment.refreshMotoringPreferences( MotoringOptionsFragment.this );
                            }
                        }, 100 );

                        return true;
                    }
                } );
    
            }
        } //- Motoring checkbox
        
        // Boat Speed
        {
            final Preference pref = getSpeedPreference();
            if( pref == null )
            {
                CLogger.warn( TAG, getClassname() + " Failed to find debug jslogs checkbox!" );
            }
            else
            {
                final String prefKey = pref.getKey();
                CLogger.debugTagged( TAG, getClassname() + logPrefix + "adding listener for: " + prefKey );
    
                // Unlike the checkbox listener, this one passes newValue on as received, with no
                // type check or unit conversion, and always accepts the change.
                pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange( Preference preference, Object newValue )
                    {
                        String msg = logPrefix + " {onPreferenceChange} " + prefKey + "changed to: " + newValue;
                        CLogger.log( TAG, Log.DEBUG, msg );

                        // Add or update the setting via the settings manager
                        SettingsManager.addSettingNatively( prefKey, newValue, logPrefix);
                        return true;
                    }
                } );
    
            }
        } //- Boat Speed
        
        // Wind Speed
        {
            final Preference pref = getWindPreference();
            if( pref == null )
            {
                CLogger.warn( TAG, getClassname() + " Failed to find debug jslogs checkbox!" );
            }
            else
            {
                final String prefKey = pref.getKey();
                CLogger.debugTagged( TAG, getClassname() + logPrefix + "adding listener for: " + prefKey );
    
                // Same as the boat speed listener, keyed to the wind speed preference.
                pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange( Preference preference, Object newValue )
                    {
                        String msg = logPrefix + " {onPreferenceChange} " + prefKey + "changed to: " + newValue;
                        CLogger.log( TAG, Log.DEBUG, msg );

                        // Add or update the setting via the settings manager
                        SettingsManager.addSettingNatively( prefKey, newValue, logPrefix);
                        return true;
                    }
                } );
    
            }
        } //- Wind Speed

        this.listenersAttached = true;
    }
    
    /**
     * Listeners are attached only after the child preferences were found and configured. If the
     * build fails, none are attached, and the lock keeps concurrent rebuilds from interleaving.
     */
    @Override
    protected void onRebuildPreferences()
    {
        synchronized( lock )
        {   
            // build the dynamic preferences, then attach their listeners
            boolean success = addDynamicPreferences();
            if( success )
            {
                setListenersAdded();
            }
            else
            {
                CLogger.log( TAG, Log.ERROR, "buildDynamicPrefsForFragment -- problem adding prefs (no listeners added either)" );
            }
        }
    }

    @Override
    protected String getPrefXmlFile()
    {
        // Base name of the preference XML resource that defines this screen's layout and keys.
        return "motoringoptions_prefs";
    }

    // for logging
    @Override
    public String getClassname()
    {
        return TAG;
    }
    
    /**
     * Resets the checkbox and both speed preferences. listenersAttached is cleared only if no
     * exception occurs, but the finally block always clears the base class's added state and calls
     * the superclass. The note preference never gets a listener, so it is not reset.
     */
    @Override
    protected void removePreferenceListeners()
    {
        final String TAG = MotoringOptionsFragment.TAG;
        final String logPrefix = TAG + ".removePreferenceListeners -- ";
        
        try
        {
            Preference pref;

            pref = getMotoringCheckbox();
            resetPreference( pref );
            
            pref = getSpeedPreference();
            resetPreference( pref );
            
            pref = getWindPreference();
            resetPreference( pref );

            this.listenersAttached = false;
        }
        catch( Exception e )
        {
            CLogger.logWithPriority( TAG, Log.ERROR, logPrefix + "problem removing listeners: ", e );
        }
        finally
        {
            clearListenersAdded();
            super.removePreferenceListeners();
        }
    }
}
