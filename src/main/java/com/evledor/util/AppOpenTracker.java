/*
 * Counts app opens in persisted settings and raises a trial-paywall flag once an account is free,
 * has opened the app at least ten times and has been reported eligible. Each onAppOpen first
 * starts a trial-eligibility check, then increments the stored count and runs checkPaywall.
 * Eligibility arrives asynchronously through loginListener, which stores it in the shared eligible
 * field and re-runs checkPaywall, so registerLoginListener must be called for the flag to ever be
 * set. If the billing helper is not ready, one delayed retry runnable polls it on the main
 * handler, and pendingCheck makes sure only one such runnable exists at a time.
 */
package com.evledor.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

import java.util.Locale;

/**
 * Tracks the number of app opens and manages the presentation of certain 'popups'.
 */
public abstract class AppOpenTracker {
    /**
     * Persisted open counter: incremented by onAppOpen, read by checkPaywall and zeroed by
     * resetOnOpenVars.
     */
    @VisibleForTesting
    private static final String KEY_OPEN_COUNT = "App_OpenCount";

    /**
     * Non-null while a delayed eligibility retry is queued or running; only assigned under the
     * class lock, and cleared when the retry succeeds, gives up or throws.
     */
    private static volatile @Nullable Runnable pendingCheck;
    /**
     * Starts false and changes only when the eligibility listener fires, so the paywall flag
     * cannot be set before that callback.
     */
    private static volatile boolean eligible;

    private static final String TAG = AppOpenTracker.class.getSimpleName();

    /**
     * @return The tag used for logging.
     */
    @VisibleForTesting
    static String getTag() { return TAG; }

    // --------------------------------------------------------- Internal support
    /**
     * No handling needed, just clear state.
     */
    static void onCheckDone() {
        clearPendingCheck();
    }

    // --------------------------------------------------------- Public methods
    /**
     * Reset all app-open state variables.
     */
    public static void resetOpenState() {
        // Shares resetOnOpenVars with clearOpenState, so both clear the same persisted values.
        resetOnOpenVars();
    }

    /**
     * Start an upgrade (purchase) by triggering the paywall page.
     */
    private static void checkPaywall() {
        final boolean isFree = UserAccountHelper.isFreeAccount();
        logUserState(isFree);

        final long appOpenCount = SettingsManager.getSettingAsLongWithConversion(KEY_OPEN_COUNT, 0);
        CLogger.log(TAG, Log.ERROR, "Count: " + appOpenCount);
        // The count is read after onAppOpen stores it, so the tenth open (stored value 10) is the
        // first that can pass this test.
        if ((appOpenCount >= 10) && isFree) {
            try {
                // before triggering 'trial' confirm user is eligible
                if (eligible) {
                    SettingsManager.addSettingNatively("Billing_PopupTrialPaywall", Boolean.TRUE, "onOpenApp");
                }
            }
            catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "failed to launch paywall: ", ex);
            }
        }
    }

    /**
     * Check trial eligibility, retrying after a short delay until logged in.
     */
    private static void checkTrialEligibility() {
        final String prefix = TAG + ".checkTrialEligibility -- ";
        // A retry is already scheduled, so a second one is not stacked; that retry will run the
        // check itself.
        if(pendingCheck != null) {
            RevenueCatHelper.logMessage(Log.DEBUG, prefix + "already checking; skipping");
            return;
        }

        // if already logged in then check right away
        if (RevenueCatHelper.isReady()) {
            RevenueCatHelper.logMessage(Log.DEBUG, prefix + "currently logged in; checking eligibility");
            RevenueCatHelper.checkTrialEligibility();
        }
        else {
            if( setPendingCheck(new Runnable() {
                int attempt = 0;
                @Override
                public void run() {
                    try {
                        RevenueCatHelper.logMessage(Log.DEBUG, prefix + "doCheck: starting attempt: " + attempt);
                        // logged in yet?
                        if (RevenueCatHelper.isReady()) {
                            // Clears the slot before checking, so a later onAppOpen can schedule a
                            // new retry.
                            onCheckDone();
                            RevenueCatHelper.logMessage(Log.DEBUG, prefix + "doCheck: now checking eligibility; attempt: " + attempt);
                            RevenueCatHelper.checkTrialEligibility();
                        } else {
                            // Attempt counts not-ready runs: the first run is three seconds after
                            // posting, and the seventh not-ready run, about 21 seconds in, reaches
                            // 7 and stops without checking.
                            if (++attempt >= 7) {
                                RevenueCatHelper.logMessage(Log.DEBUG, prefix + "doCheck: giving up after attempt: " + attempt);
                                onCheckDone();
                            } else {
                                RevenueCatHelper.logMessage(Log.DEBUG, prefix + "doCheck: posting retry runnable: " + attempt);
                                // Re-posts this same instance so the attempt counter carries
                                // across retries.
                                AppUtils.getMainHandler().postDelayed(this, 3000);
                            }
                        }
                    }
                    catch (Exception exc) {
                         CLogger.logWithPriority(getTag(), Log.ERROR, "checkTrialEligibility^doCheck -- problem: ", exc);
                        // Frees the slot on failure as well, otherwise pendingCheck would stay set
                        // and every later call would skip the check.
                        onCheckDone();
                    }
                }
            }) ) {
                // Only the caller whose runnable was stored in pendingCheck posts it.
                AppUtils.getMainHandler().postDelayed(pendingCheck, 3000);
            }
        }
    }

    private static void clearPendingCheck() {
        synchronized (AppOpenTracker.class) {
            pendingCheck = null;
        }
    }

    /**
     * Kept in a static field so the listener passed to addEligibilityListener is one fixed
     * instance.
     */
    private static final RevenueCatHelper.TrialEligibilityListener loginListener = isEligible -> {
            onEligibilityChanged(isEligible);
    };

    public static void registerLoginListener() {
        RevenueCatHelper.addEligibilityListener(loginListener);
    }

    private static void logUserState(final boolean isFree) {
        CLogger.log(TAG, Log.ERROR, TAG + ".logUserState -- " + String.format(Locale.US, "acType:%s free:%b eligible:%b", UserAccountHelper.getAccountTier(), isFree, eligible));
    }

    /**
     * Increment number of app opens, trigger paywall if appropriate.
     *
     * @param pContext the context
     */
    public static void onAppOpen(final Context pContext) {
        final String tag = TAG + ".onAppOpen -- ";
        if (pContext == null) {
            CLogger.warn(TAG, tag + "called with null context. Exiting.");
            return;
        }

        checkTrialEligibility();

        long appOpenCount = SettingsManager.getSettingAsLongWithConversion(KEY_OPEN_COUNT, 0);
        appOpenCount++;
        CLogger.debugTagged(TAG, "Count: " + appOpenCount);
        // The count is written here but read through SettingsManager in checkPaywall.
        ClientSettingsManager.setClientSetting(KEY_OPEN_COUNT, appOpenCount);

        checkPaywall();
    }

    /**
     * Clear all state that could impact app open handling.
     */
    public static void clearOpenState() {
        resetOnOpenVars();
    }

    private static void resetOnOpenVars() {
        final String tag = TAG + ".resetOnOpenVars";
        SettingsManager.addSettingNatively("Billing_PopupTrialPaywall", Boolean.FALSE, tag);
        SettingsManager.addSettingNatively(KEY_OPEN_COUNT, 0, tag);
        CLogger.debugTagged(TAG, tag + " -- values reset");
    }

    // -------------------------------------------------------- Handlers
    private static void onEligibilityChanged(final boolean isEligible) {
        // Stored before checkPaywall runs so that check sees the new value.
        eligible = isEligible;
        checkPaywall();
    }

    /**
     * Atomically claims the single retry slot: returns true and stores runnable only when no check
     * is pending.
     */
    private static boolean setPendingCheck(final Runnable runnable) {
        final boolean result;
        synchronized (AppOpenTracker.class) {
            if (pendingCheck == null) {
                result = true;
                pendingCheck = runnable;
            }
            else {
                result = false;
            }
        }
        return result;
    }
}
