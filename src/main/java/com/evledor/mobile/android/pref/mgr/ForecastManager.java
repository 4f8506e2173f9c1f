/*
 * Keeps process-wide refresh and spinner flags in volatile static fields, which any thread reads
 * and writes without a lock. A user-initiated refresh starts with setExplicitRefresh(true), which
 * also marks a refresh as running. It ends with setRefreshInProgress(false), which clears the
 * explicit flag and turns off the APP_ISREFRESHING setting through SettingsManager. The spinner
 * flag is independent and is cleared only by setSpinnerState(false) or resetRefreshState.
 */
package com.evledor.mobile.android.pref.mgr;

import com.evledor.mobile.android.util.CLogger;

/**
 * App-wide state of forecast refreshes: whether a (user initiated) refresh is running and
 * whether the refresh spinner is showing.
 */
public class ForecastManager {

    private static final String TAG = "FcstMgr";

    private static volatile boolean sRefreshInProgress;
    private static volatile boolean sExplicitRefresh;
    private static volatile boolean sSpinnerActive;

    private ForecastManager() {
    }

    /**
     * @return true while a user initiated forecast refresh is running.
     */
    public static boolean isRefreshInProgress() {
        return sRefreshInProgress;
    }

    /**
     * Marks the refresh as running or done; when done, the page's refreshing flag is cleared too.
     */
    public static void setRefreshInProgress(boolean inProgress) {
        sRefreshInProgress = inProgress;
        if (!inProgress) {
            sExplicitRefresh = false;
            // Writes only when the setting currently converts to true, so finishing a refresh
            // while the flag is already off leaves the settings untouched.
            if (SettingsManager.getSettingAsBooleanWithConversion(ClientSettingsManager.APP_ISREFRESHING)) {
                SettingsManager.addSettingNatively(ClientSettingsManager.APP_ISREFRESHING, Boolean.FALSE, TAG + ".setRefreshInProgress");
            }
        }
        CLogger.debugTagged(TAG, "setRefreshInProgress -- " + inProgress);
    }

    /**
     * Records whether the refresh being started was asked for by the user; such a refresh is in
     * progress until setRefreshInProgress(false).
     */
    public static void setExplicitRefresh(boolean explicit) {
        sExplicitRefresh = explicit;
        if (explicit) {
            // Only true forces the in-progress flag; setExplicitRefresh(false) leaves a refresh
            // that is already running marked as running.
            sRefreshInProgress = true;
        }
        CLogger.debugTagged(TAG, "setExplicitRefresh -- " + explicit);
    }

    public static boolean isSpinnerActive() {
        return sSpinnerActive;
    }

    public static void setSpinnerState(boolean active) {
        sSpinnerActive = active;
    }

    /**
     * Forgets any refresh and spinner state (e.g. when a new screen starts).
     */
    public static void resetRefreshState() {
        sRefreshInProgress = false;
        sExplicitRefresh = false;
        sSpinnerActive = false;
        CLogger.debugTagged(TAG, "resetRefreshState -- done");
    }

    /**
     * Logs the refresh state.
     */
    public static void showRefreshState() {
        CLogger.info(TAG, "refresh in progress: " + sRefreshInProgress + " ; explicit: " + sExplicitRefresh
                + " ; spinner active: " + sSpinnerActive);
    }
}
