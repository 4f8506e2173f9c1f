package com.evledor.mobile.android.pref.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

/**
 * Purpose: Make hidden developer options accessible, only if the right number of
 * rotations occur within a brief period of time.
 * 
 */
public abstract class DeveloperShim extends SettingsBase
{
    /** log tag */
    private static final String TAG = "DevShim";

    /** the number of rotations required to trigger activation */
    private static final int ACTIVATION_ROTATIONS = 5;
    
    /** the duration within which the ACTIVATION_ROTATIONS must occur */
    private static final int ACTIVATION_DURATION_MS = 10000;
    
    /** the open / close state of the developer settings */
    private static boolean activated;

    /** flag indicating if the reset has been scheduled */
    private static boolean resetScheduled;
    
    /** rotation count */
    private static int rotationCount;

    /**
     * rotationCount is static, so each new instance clears progress made by any earlier instance.
     */
    public DeveloperShim()
    {
        // reset the rotation count
        resetRotationCount();
    }
    
    static void resetRotationCountFor( DeveloperShim shim )
    {
        shim.resetRotationCount();
    }
    
    /**
     * Static so the reset runnable can clear the shared flag.
     */
    static void setResetScheduled( boolean flag )
    {
        resetScheduled = flag;
    }
    
    /**
     * Initialize the shim.
     */
    private void initShim()
    {
    }
    
    /**
     * Get the count of rotations.
     */
    private synchronized int getRotationCount()
    {
        return rotationCount;
    }
    
    /**
     * Increment the count of rotations.
     */
    private synchronized void incrementRotationCount()
    {
        rotationCount++;
        CLogger.debugTagged(TAG, "Rotation count incremented");
    }
    
    private void onSettingsCogSelected()
    {
        openDevOptions(null);
    }

    /**
     * Reset the rotation count.
     */
    private synchronized void resetRotationCount()
    {
        rotationCount = 0;
        CLogger.info(TAG, "Rotation count reset!");
    }

    @Override
    protected boolean didHandleMenuSelection(MenuItem item)
    {
        int id = item.getItemId();

        if( R.id.menu_settings_cog == id )
        {
            onSettingsCogSelected();
            return true;
        }

        return false;
    }

    @Override
    protected boolean shouldRebuildOnChange()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initShim();

        // LOG: developer shim has been shown
        String msg = "onCreate(" + getActivityName() + ").... done.";
        CLogger.debugTagged(TAG, msg);
    }

    @Override
    protected int getDefaultMenuResId()
    {
        return R.menu.settings;
    }

    @Override
    protected boolean shouldHideMenuItem(MenuItem item)
    {
        boolean handled = false;
        
        // unless activated, we don't handle the cog... force it
        if( R.id.menu_settings_cog == item.getItemId() )
        {
            // Reports the cog as hidden while not activated; once activated it is shown.
            handled = !activated;
        }
        
        return handled;
    }
    
    public void refreshMenuForActivity()
    {
        // post refresh task in a moment to get the menu update
        Handler handler = getHandler();

        if( handler != null )
        {
            // The 10 ms delay lets the refresh run after the current pass rather than inside it.
            handler.postDelayed( refreshMenuTask, 10L );
        }
        else
        {
            CLogger.warn(TAG, "refreshMenuForActivity -- handler is null!");
        }
        
    }
    
    @Override
    protected void applyThemeOnConfigChange()
    {
        // increment the count of rotations
        if( !activated )
        {
            // Counting stops once activated; nothing in this class clears activated, so it holds
            // for the rest of the process.
            incrementRotationCount();

            // schedule a reset if not done
            if( !resetScheduled )
            {
                Handler handler = getHandler();

                if( handler != null )
                {
                    // The window starts at the first counted rotation. For example, five rotations
                    // within 10000 ms of that first one activate the options; otherwise the count
                    // drops back to 0 and the next rotation opens a new window.
                    handler.postDelayed( resetRotationsTask, ACTIVATION_DURATION_MS );
                    // Set only when a handler exists; without one, the next rotation tries to
                    // schedule again.
                    resetScheduled = true;

                    CLogger.debugTagged(TAG, "Queued reset task!");
                }
            }
            
            // activate when the required count is reached
            if( ACTIVATION_ROTATIONS == getRotationCount() )
            {
                CLogger.debugTagged(TAG, "Rotation activation count reached.");
                activated = true;

                refreshMenuForActivity();
            }
        }
    }
    
    /** runnable that clears the rotation count */
    private Runnable resetRotationsTask = new Runnable()
    {
        @Override
        public void run()
        {
            // assign a thread name and clear the rotation count
            Thread.currentThread().setName("R-" + TAG);
            CLogger.debugTagged("R-" + TAG, "Resetting rotation count...");

            resetRotationCountFor(DeveloperShim.this);
            // Cleared after the reset so the next rotation can schedule a fresh window.
            setResetScheduled(false);
        }
    };
    
    /** runnable that refreshes the activity menu */
    private Runnable refreshMenuTask = new Runnable()
    {
        @Override
        public void run()
        {
            // assign a thread name and refresh the menu
            Thread.currentThread().setName("R-" + TAG);
            CLogger.debugTagged("R-" + TAG, "Updating menu state...");

            try
            {
                String msg = getActivityName() + " -- refreshMenuForActivity: requesting refresh";
                CLogger.debugTagged("R-" + TAG, msg);

                // Makes the menu be prepared again so the cog reflects the new activated state.
                invalidateOptionsMenu();
                CLogger.debugTagged("R-" + TAG, " - refresh successful");
            }
            catch (Exception ex)
            {
                CLogger.errorWithThrowable("R-" + TAG, "Problem refreshing menu", ex);
            }
        }
    };

    public static final String MAXWELL_SMART_SUFFIX = ".86";
 
}
