package com.evledor.mobile.android.pref.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.xweb.ContentActivity;

import app.login.tasks.LoginTask;

/**
 * Settings screen for the units map. Clicking the settings entry
 * {@link #WEBGL_TEST_CLICKS} times before the click count is reset opens
 * {@link ContentActivity} on the {@code /atlas/test} page.
 */
public class UnitMapSettings extends DeveloperShim {

    public static final String TAG = UnitMapSettings.class.getSimpleName();
    
    private static final int WEBGL_TEST_CLICKS = 5; // number of settings menu clicks that open the atlas test page
    /**
     * Passed to postDelayed, which takes milliseconds, so 5000 means the count is cleared five
     * seconds after the reset is queued.
     */
    private static final int ACTIVATION_DURATION_SEC = 5000;
    
    /**
     * Static, so the count and the queued flag are shared by every instance of this screen and
     * outlive a recreated activity.
     */
    private static int clickCount = 0;
    private static boolean rotationResetQueued = false;

    private synchronized int getClickCount() {
        return clickCount;
    }

    private synchronized void incrementClickCount() {
        ++clickCount;
        CLogger.info(TAG, "Click count incremented. Now: " + clickCount);
    }
    
    private void startAtlasTest() {
        Intent intent = new Intent(this, ContentActivity.class);
        boolean release = SettingsStore.getInstance().isLiveSite();
        String fullUrl = AppUtils.makeFullUrl("/atlas/test", release);
        
        intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", fullUrl);
        intent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", "Atlas Test");
        intent.putExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME", "AtlasTest");
        startActivity(intent);
    }
    
    /**
     * Only one reset is pending at a time. It fires a fixed delay after the click that queued it,
     * not after the last click, so all five clicks must land inside that window. With no handler,
     * no reset is queued, and the count only drops when the threshold is reached.
     */
    private void scheduleCountReset() {
        if (rotationResetQueued) {
            return;
        }
        
        final Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        Runnable runnable = new Runnable() { 
            public void run() {
                Thread.currentThread().setName("R-resetCount");
                CLogger.debugTagged(Thread.currentThread().getName(), "Resetting rotation count...");
                resetClickCount();
                
                // Cleared so the next click can queue a fresh reset.
                rotationResetQueued = false;
            } 
        };
        
        handler.postDelayed(runnable, ACTIVATION_DURATION_SEC);
        rotationResetQueued = true;
        
        CLogger.debugTagged(TAG, "Queued reset task!");
    }

    private synchronized void resetClickCount() {
        clickCount = 0;
        CLogger.info(TAG, "Click count reset!");
    }

    private boolean shouldIgnorePreference(String key) {
        // if we don't have a key, there is nothing there. If it is the fake
        // Internal_RebuildPrefs key, ignore it.
        if (key == null)
            return true;

        return key.equals("Internal_RebuildPrefs");
    }

    //
    // public API
    // 
    
    public synchronized boolean isActivationThresholdReached() {
        return (WEBGL_TEST_CLICKS <= getClickCount());
    }
    
    /**
     * Example: the fifth click within the window opens the test page and sets the count back to 0,
     * so a sixth click starts a new run.
     */
    public void recordSettingsClick() {
        incrementClickCount();
        
        if (isActivationThresholdReached()) {
            CLogger.debugTagged(TAG, "Click activation count reached.");
            startAtlasTest();
            resetClickCount();
        }
        
        // Still called after a launch; if a reset is already queued this does nothing.
        scheduleCountReset();
    }

    @Override
    protected String getActionBarSubtitle() {
        return null;
    }

    @Override
    protected String resolveTitle() {
        return this.getString(R.string.menu_settings);
    }

    @Override
    protected void runSetup() {
        setFragmentUsable(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new UnitMapFragment()).commit();
        
        disableBundleCheck(); // no args
        CLogger.log(TAG, Log.ERROR,  "setup -- " + "called setBundleArgsOptional...");

        super.runSetup();

        // make sure we're in dynamic mode
        setContentMode(ContentMode.DYNAMIC);

        // we *don't* always want to stop here.
        setSkipReturn(false);

        // make sure to clear any child-pane changes here
        clearChildpaneChanges();

        // set initial result
        setResult(RESULT_CANCELED);

        CLogger.log(TAG, Log.ERROR,  "setup -- " + "setup()... done");
    }

    @Override
    public void finish() {
        // Every exit reopens the menu; CLEAR_TOP finishes any activities above an existing menu
        // instance in the task.
        super.finish();
        Intent menuIntent = LoginTask.createMenuIntent(this);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(menuIntent);
    }

    /**
     * Ignored keys reach neither super nor writeOrDiscardPrefChanges().
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // some keys we can process, some we can't.
        if (shouldIgnorePreference(key)) {
            return; // don't call super
        }

        super.onSharedPreferenceChanged(sharedPreferences, key);
        writeOrDiscardPrefChanges();
    }

}
