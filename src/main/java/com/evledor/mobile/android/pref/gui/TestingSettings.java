package com.evledor.mobile.android.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

import java.util.ArrayList;

import observer.DataObserver;
import observer.DataSubject;

/**
 * Settings Activity for testing purposes.
 */
public class TestingSettings extends SettingsBase implements DataObserver {

    /**
     * Activity that hosts TestingFragment and observes the ClientSettingsManager between onStart
     * and onStop.
     */
    public static final String TAG = "TestingSettings";

    /**
     * Preference key used to store the testing settings-screen option.
     */
    public final static String KEY_TESTING = "testing_prefs";

    /**
     * Static, so settings updates arriving for any instance are handled one at a time.
     */
    private static final Object updateLock = new Object();

    /** Subject set via {@link #setSubject}. */
    private static DataSubject subject;

    /**
     * Normal Constructor.
     */
    public TestingSettings() {
        super();
    }



    //============================================
    // Private convenience methods.
    //============================================

    private void registerObserver() {
        // Failures are logged and not rethrown, so onStart finishes without the observer
        // registered.
        try {

            // Grab the Settings Manager; if we can't get it, it's an error...
            ClientSettingsManager sm = ClientSettingsManager.getInstance();
            if (null == sm) {
                throw new FragmentStateException("Unable to setup observer -- ClientSettingsManager not setup!");
            }

            // Tell the settings manager we're listening for changes.
            sm.addObserver(this);

        } catch (Exception exc) {
            // log error...
            CLogger.logWithPriority(TAG, Log.ERROR, "addObserver -- " +
                    "failed to add observer", exc);
        }
    }

    private void unregisterObserver() {
        try {

            // Grab the Settings Manager; if we can't get it, it's an error...
            ClientSettingsManager sm = ClientSettingsManager.getInstance();
            if (null == sm) {
                throw new FragmentStateException("Unable to remove observer -- ClientSettingsManager not setup!");
            }

            // Tell the "settings manager" we're no longer listening for changes.
            sm.removeObserver(this);

        } catch (Exception exc) {
            // log error...
            CLogger.logWithPriority(TAG, Log.ERROR, "removeObserver -- " +
                    "failed to remove observer", exc);
        }
    }

    private boolean isRebuildTrigger(String key) {

        // If we're building from scratch, then return true so we don't trigger another rebuild!!!
        boolean isTrigger = false;
        // A null key counts as a trigger too, so that change never starts another rebuild.
        if (null == key) {
            isTrigger = true;

        } else if (key.equals("Internal_RebuildPrefs")) {
            isTrigger = true;
        }

        // Now return the result.
        return isTrigger;
    }


    //============================================
    // Methods that override base class methods.
    //============================================

    @Override
    protected void runSetup() {

        // Put the testing fragment in place; then finish the setup.
        setFragmentUsable(false);
        // The fragment is put in place before super.runSetup(), and setFragmentUsable(false) runs
        // before the fragment is created.
        TestingFragment prefFragment = new TestingFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preferences, prefFragment)
                .commit();

        disableBundleCheck();
        CLogger.log(TAG, Log.ERROR, "setup -- " +
                "called setBundleArgsOptional...");

        // Finish the setup...
        super.runSetup();
        setContentMode(ContentMode.DYNAMIC);
        clearChildpaneChanges();
        // Defaults the activity result to cancelled.
        setResult(RESULT_CANCELED);
        CLogger.log(TAG, Log.ERROR, "setup -- " +
                "setup()... done");
    }

    // Returns the current class name string.
    @Override
    public String getName() {
        return this.getActivityName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

        // We have to suppress the rebuild trigger (otherwise we get a crazy tailspin).
        if (isRebuildTrigger(key)) {
            return;             // BAIL OUT EARLY...
        }

        // Call the super class...
        super.onSharedPreferenceChanged(sharedPrefs, key);

        // Write or discard the pending preference changes.
        writeOrDiscardPrefChanges();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterObserver in onStop, so updates arrive only while the activity is
        // started.
        registerObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterObserver();
    }

    @Override
    public void setSubject(DataSubject callbackTarget, SourceType sourceType) {

        // If we're null, that's an error!
        if (null == callbackTarget) {
            // Only non-null SETTING subjects are accepted; anything else throws before the static
            // field changes.
            throw new FragmentStateException(TAG + " -- Cannot set a 'Null' Subject");

        } else if (SourceType.SETTING != sourceType) {
            throw new FragmentStateException(TAG + " -- Unsupported SourceType: " + sourceType);
        }

        // Set the target object here.
        switch(sourceType) {
            case SETTING:
                // Static, so the last instance to call this replaces the subject for all
                // instances.
                subject = callbackTarget;
                break;
        }
    }

    @Override
    protected String getActionBarSubtitle() {
        return null;
    }

    @Override
    public void update(SourceType sourceType, ArrayList updatedSettings) {

        // Other source types are ignored, and a null list is dropped without logging.
        switch (sourceType) {

            case SETTING:
                String updateString = "-null-";
                if (null != updatedSettings) {
                    updateString = updatedSettings.toString();
                }

                // Log the receipt of the data...
                if (null != updatedSettings) {
                    CLogger.debugTagged(TAG, "SM Update received: " + updateString);
                    handleUpdatedSettings(updatedSettings);
                }
                break;
        }
    }

    /**
     * Handle any changes to the settings specified by the list parameter; requests a rebuild when a relevant
     * key has changed.
     *
     * @param updatedSettings  A list of the Settings that need updating.
     */
    private void handleUpdatedSettings(final ArrayList updatedSettings) {

        // Apply the necessary updates...
        String logPrefix = "updatedSettings";
        CLogger.debugTagged(TAG, logPrefix + " -- waiting for lock...");

        // Returning early inside this block still releases the lock.
        synchronized (updateLock) {
            CLogger.debugTagged(TAG, logPrefix + " -- Got Lock. Starting...");

            boolean notificationReceived = false;

            int numSettings = (null == updatedSettings) ? 0 : updatedSettings.size();
            ArrayList keysOnlyList = new ArrayList();
            for (int i = 0; i < numSettings; i++) {

                // Make a copy of the key and remove compounds if need be...
                String key = (String)updatedSettings.get(i);
                // A compound key "key^target" is split at its first '^', e.g. "MapSize^foo" gives
                // key "MapSize".
                int markerOffset = key.indexOf("^");
                if (-1 != markerOffset) {
                    String target = key.substring(markerOffset+1);  // only logged
                    key = key.substring(0, markerOffset);           // separate key from target
                    CLogger.debugTagged(TAG, logPrefix + " -- " +
                            "compound key; notifier: " + target + " ; key: " + key);
                }
                // Add it to a list that we can use for comparison purposes.
                keysOnlyList.add(key);
            }

            // Short-circuit...
            if (0 == keysOnlyList.size()) {
                return;             // nothing to do -- return immediately...
            }

            int numKeys = keysOnlyList.size();
            for (int i = 0; i < numKeys; i++) {
                String key = (String)keysOnlyList.get(i);

                // Rebuild if an enabled, size or currents download key changed.
                if (key.endsWith("Enabled")) {
                        notificationReceived = true;

                } else if (key.endsWith("Size")) {
                        notificationReceived = true;

                } else if (key.startsWith("Download_CurrentsEnabled")) {
                        notificationReceived = true;
                }
            }

            // If we have to rebuild, then do it not within the embedded class...
            boolean nearlyDone = isFinishingNow();
            if (notificationReceived) {
                // No rebuild is requested while the activity is finishing, even when a matching
                // key changed.
                if (!nearlyDone) {

                    // Rebuild post-update...
                    requestRebuildViaFragment();
                }
            }

            // Log we're done and the lock is being released.
            CLogger.debugTagged(TAG, logPrefix + " -- Done.");
        }
    }

    @Override
    protected String resolveTitle() {
        return getString(R.string.pref_testing_title);
    }
}
