/*
 * Runs a trial-subscription purchase screen built on the RevenueCat SDK. setupScreen posts a query
 * flow that checks the network and the stored billing email, and may first run a session login
 * check. It then logs the user into RevenueCat, adds the email, fetches offerings and the
 * placement offering, and finally launches the paywall with that offering. Each SDK callback does
 * its work through the main Handler and starts the next step, and the steps coordinate through
 * volatile flags such as loginAttempted, loggedIn, addEmailResult and paywallDisplayed, plus the
 * shared BillingData and BillingModel. Paywall results decide the exit: a cancel marks the screen
 * dismissed so onResume finishes it, a purchase shows a confirmation dialog and reruns the billing
 * update, and a restore reruns it after ten seconds. Dialogs report back through onDialogResult by
 * request code, and finish unregisters the DataManager observer whose updates reload the stored
 * billing status.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.snackbar.Snackbar;
import com.evledor.client.account.LoginResultListener;
import com.evledor.client.account.LoginResult;
import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Tracking;
import com.evledor.mobile.android.bill.BaseBillingActivity;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.RevenueCatHelper;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallDisplayCallback;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler;

import observer.DataObserver;
import observer.DataSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * TrialSubscriptionActivity displays the trial-subscription paywall.
 */
public class TrialSubscriptionActivity extends BaseBillingActivity implements DataObserver, SubscriptionCallback, PaywallResultHandler, 
    LoginResultListener, BaseDialogFragment.ResultListener {

    /**
     * Short tag used in CLogger output, passed to PWLoginActivity.startSessionLogin and returned
     * by getName.
     */
    @Keep
    private static final String TAG = "TSA";

    /**
     * Printed in log text in place of a null Intent or a null update list.
     */
    @Keep
    public static final String PRINTABLE_NULL = "-null-";

    /**
     * Request codes for dialogs reported through onDialogResult, counting up from 3000: this one
     * is 3000 and the next four are 3001 to 3004. A dialog result with 3000 finishes the activity.
     */
    private static final int SHOW_DIALOG_AND_EXIT_RC = 3000;

    private static final int EXISTING_SUBSCRIPTION_STOP_RC = SHOW_DIALOG_AND_EXIT_RC + 1;

    /**
     * 3002 is attached to the purchase-confirmed dialog, and its result finishes the activity with
     * the RESULT_OK set in onPurchaseConfirmed.
     */
    private static final int NEW_SUBSCRIPTION_PURCHASED_RC = EXISTING_SUBSCRIPTION_STOP_RC + 1;

    /**
     * With 3003, a RESULT_OK starts requestUpgrade and a RESULT_CANCELED finishes the activity.
     */
    private static final int EXISTING_SUBSCRIPTION_ATTEMPTUPGRADE_RC = NEW_SUBSCRIPTION_PURCHASED_RC + 1;

    /**
     * 3004 resets and reschedules the upgrade check for forecastProduct before finishing.
     */
    private static final int UPGRADED_SUBSCRIPTION_SUCCESS_RC = EXISTING_SUBSCRIPTION_ATTEMPTUPGRADE_RC + 1;

    /**
     * 10 * 1000 = 10000 ms is the delay before the billing update that follows a restored paywall
     * result; purchases and upgrades use a delay of 0.
     */
    private static final long BILLING_UPDATE_DELAY_MSEC = 10 * 1000;

    /**
     * Fields are volatile because SDK callbacks and runnables posted to the main Handler write and
     * read them, and not every one of those paths holds the activity's lock.
     */
    private volatile AppCompatTextView statusTextView;

    /**
     * Product chosen by the launching Intent extra in setSelectedProduct; it is null when the
     * extra is absent or empty.
     */
    private volatile String selectedProductId;

    private volatile PaywallActivityLauncher paywallLauncher;

    /**
     * Set by the paywall display callback; onOfferingReceived checks it so it does not launch a
     * second paywall.
     */
    private volatile boolean paywallDisplayed;

    /**
     * Set only by a cancelled paywall result; shouldFinish returns it so that onResume ends the
     * screen.
     */
    private volatile boolean paywallDismissed;

    private volatile boolean paywallCancelled;

    /**
     * Placement offering from onOfferingReceived. It is cleared there first, so a null fetch
     * leaves it null and launchPaywall then shows the no-offering dialog.
     */
    private volatile Offering offering;

    /**
     * Set by getCurrentOffering from the stripped product id; onDialogResult uses its name to
     * schedule the upgrade check.
     */
    private volatile ForecastProduct forecastProduct;

    /**
     * Last status text. It stays null until the first setStatusText call, which is the only call
     * that writes the view.
     */
    private volatile String statusText;

    /**
     * Result of requestAddEmail, stored by the login-success runnable; requestOfferings refuses to
     * run unless it reports an email.
     */
    private volatile AddEmailRequestResult addEmailResult;

    /**
     * Login flags, all cleared by resetLoginFlags. loginAttempted becomes true only when the
     * posted login runnable runs, and both login callbacks throw if it is still false.
     */
    private volatile boolean loginChecked;

    private volatile boolean loginAttempted;

    /**
     * Set by onPurchaseCompleted; requestOfferings and requestAddEmail both return early without
     * it.
     */
    private volatile boolean loggedIn;

    private volatile boolean loginFailed;

    /**
     * True only when addEmailCode returned 1. The succeeded and failed flags below are set by
     * onOfferingsUpdated and onSubscriptionError.
     */
    private volatile boolean addingEmail;

    private volatile boolean emailAddSucceeded;

    private volatile boolean emailAddFailed;

    /**
     * Holds whether the Handler accepted the offerings GUI runnable; it is cleared on each
     * offerings callback and on the failure path.
     */
    private volatile  boolean guiUpdatePosted;

    private volatile boolean offeringsProcessed;

    /**
     * Left true only when the upgrade dialog returns RESULT_OK; finish then calls
     * SettingsManager.setBillingRequested(true).
     */
    private volatile boolean upgradeRequested;

    /**
     * Refreshed by every displaySnackbarIfOffline call.
     */
    private volatile boolean networkAvailable;

    private volatile boolean billingUpdatePending;

    private volatile boolean upgradeSucceeded;

    private volatile boolean upgradeFailed;

    /**
     * Offering and billing-email state shared by the offerings, upgrade and paywall steps; it is
     * reset on each successful offerings callback.
     */
    private volatile BillingData billingState;

    /**
     * Filled from CustomerInfo, and from the stored status on DataManager updates; it supplies the
     * entitlement and plan ids used by requestUpgrade.
     */
    private volatile BillingModel billingModel;


    /**
     * Construct a new instance.
     */
    public TrialSubscriptionActivity() {
        super();

        // Login flags start cleared and the RevenueCat hook is reset before any flow begins, so
        // the login callbacks can check loginAttempted.
        resetLoginFlags();
        RevenueCatHelper.resetHook();
        this.networkAvailable = false;
        this.billingUpdatePending = false;
        this.upgradeSucceeded = false;
        this.upgradeFailed = false;
        this.billingState = new BillingData();
        this.billingModel = new BillingModel();
        // Registers with DataManager so that update can reload the stored billing status, and
        // finish removes the registration. A missing DataManager is only logged.
        addObserver();
    }


    private void onPaywallPurchased(PaywallResult.Purchased result) {
        if (isLoggingEnabled()) {
            RevenueCatHelper.logMessage(Log.INFO, "TSA.pwPaywallSuccess -- purchase success: " + result.toString());

        }

        // A zero delay posts the update to the main Handler at once. The update shows the wait
        // screen and restarts the session login check, which leads back into the billing flow.
        postDelayedBillingUpdate(0);
        onPurchaseConfirmed();
        
    }


    /**
     * Starts a RevenueCat login with the stored User_IntercomUserId setting. It returns false
     * without posting when that setting is empty or there is no main Handler, and startBillingFlow
     * then hides the wait screen.
     */
    private boolean requestLogin() {
        final String intercomId = SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId");
        if (TextUtils.isEmpty(intercomId)) return false;

        final Handler handler = getMainHandler();
        if (null == handler) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcRequestLogin -- handler is null. Cannot proceed!");
            return false;
        }

        // Posted instead of run inline, so loginUser always starts from the main Handler.
        Runnable launcher = new Runnable() {
            @Override
            public void run() {
                TrialSubscriptionActivity.this.loginAttempted = true;
                RevenueCatHelper.loginUser(TrialSubscriptionActivity.this, intercomId);
            }
        };

        if (loggedIn) {
            RevenueCatHelper.logMessage(Log.WARN, "TSA.rcRequestLogin -- previously logged in. Repeating.");
        }
        // Flags are cleared before posting, so a repeated call starts from a clean state;
        // loginAttempted turns true inside the runnable just before loginUser.
        loginAttempted = false;
        loggedIn = false;
        loginFailed = false;

        if (null != handler) {
            return handler.post(launcher);
        } else {
            if (null == handler) {
                RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcRequestLogin -- handler was null. Failed to post!");
            } 
            return false;
        }
    }   // rcRequestLogin


    /**
     * Fetches offerings only after login and an added email. Either missing case logs and returns
     * false, which makes the login-success runnable show the no-email dialog.
     */
    private boolean requestOfferings() {
        if (!this.loggedIn) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.requestOfferings -- not logged in. Exiting.");
            return false;                
        }

        if ((null == this.addEmailResult) || !this.addEmailResult.hasEmail()) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.requestOfferings -- email not added. Exiting.");
            return false;
        } 

        final Handler handler = getMainHandler();
        Runnable offeringsRequest = new Runnable() {
            
            private static final String RUNNABLE_TAG = "GSBA-" + "getOfferings";

            @Override
            public void run() {
                setStatusText("Requesting offerings");
                RevenueCatHelper.fetchOfferings(TrialSubscriptionActivity.this);
            }
        };

        if (null != handler) {
            return handler.post(offeringsRequest);
        } else {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.requestOfferings -- handler was null. Failed to post!");
            return false;
        }
    }


    /**
     * Counterpart of addObserver, called from finish. Any failure, including a missing
     * DataManager, is logged and does not propagate, so finish carries on.
     */
    private void removeObserver() {
        try {
            DataManager dataManager = DataManager.getInstance();

            if (null == dataManager) {
                throw new FragmentStateException(TAG + ".removeObserver --  Unable to remove observer " + "-- ClientDataManager not setup!");
            }
            dataManager.removeObserver(this);

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".removeObserver -- failed to remove TSA as DM-observer: ", e);
        }
    }


    /**
     * Clears all four login flags; called at construction and before each session login check in
     * updateBillingPurchases.
     */
    private void resetLoginFlags() {
        this.loginChecked = false;
        this.loginAttempted = false;
        this.loggedIn = false;
        this.loginFailed = false;
    }


    /**
     * Registers this activity as the launcher's result handler, so paywall results arrive in
     * onActivityResult. It also clears the displayed and cancelled flags and starts tracking,
     * which finish stops.
     */
    private void initPaywallLauncher() {
        this.paywallLauncher = new PaywallActivityLauncher(this, this);
        this.paywallDisplayed = false;
        this.paywallCancelled = false;

        startTracking();
    }


    /**
     * True once a cancelled paywall result has been handled; finishIfNeeded checks it on resume.
     */
    protected boolean shouldFinish() {
        return this.paywallDismissed;
    }


    protected void markPaywallDismissed() {
        this.paywallDismissed = true;
    }


    /**
     * The dialog cannot be cancelled, so it closes through OK, which reports
     * SHOW_DIALOG_AND_EXIT_RC and finishes the activity.
     */
    private BaseDialogFragment showExitProblemDialog(String errMsg) {
        String title = "Problem with subscription";

        BaseDialogFragment md_exit_msg = OkDialog.makeOkDialog(title, errMsg);
        md_exit_msg.setCancelable(false);
        md_exit_msg.setTargetCallback(this, SHOW_DIALOG_AND_EXIT_RC);
        md_exit_msg.show(getSupportFragmentManager(), "subscription-problem");

        return md_exit_msg;
    }


    /**
     * Same non-cancelable pattern for the purchase message, reported under
     * NEW_SUBSCRIPTION_PURCHASED_RC, which also finishes.
     */
    private void showPurchasedDialog(String errMsg) {
        String title = "Subscription purchase successful";

        BaseDialogFragment md_success = OkDialog.makeOkDialog(title, errMsg);
        md_success.setCancelable(false);
        md_success.setTargetCallback(this, NEW_SUBSCRIPTION_PURCHASED_RC);
        md_success.show(getSupportFragmentManager(), "subscription-purchased");
    }


    /**
     * Shows the dialog with no target callback. Callers that want the screen to close attach
     * SHOW_DIALOG_AND_EXIT_RC to the returned fragment.
     */
    private BaseDialogFragment showProblemDialog(String errMsg) {
        String title = "Problem with subscription";

        BaseDialogFragment md_exit_msg = OkDialog.makeOkDialog(title, errMsg);
        md_exit_msg.show(getSupportFragmentManager(), "subscription-problem");

        return md_exit_msg;
    }


    /**
     * Shows the launcher in onResume and hides it in onPause; when PWIntercomHelper has no
     * singleton, the method only logs.
     */
    private void updateIntercomLauncher(boolean show) {
        if (PWIntercomHelper.getSingleton() != null) {
            PWIntercomHelper.showLauncher(TAG, show);
        } else {
            CLogger.log(TAG, Log.ERROR, TAG + ".showHideIntercomLauncher -- " + "AppClient was null!");
        }
    }


    /**
     * Indefinite snackbar whose OK action uses NoOpClickListener, so the action only closes the
     * snackbar; any failure is logged.
     */
    private void showOfflineSnackbar() {
        try {
            AppUtils.makeSnackbarWithAction(this, this.getResources().getString(R.string.subscription_internet_offline), Snackbar.LENGTH_INDEFINITE, "OK", new NoOpClickListener());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "showOfflineSnackbar -- problem: ", e);
        }
    }


    /**
     * A snackbar action needs a listener; this one does nothing.
     */
    private static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {}
    }


    /**
     * Indicates whether the informational billing messages are logged; always enabled.
     *
     * @return true if logging is enabled; otherwise false.
     */
    private boolean isLoggingEnabled() {
        return true;
    }


    /**
     * Entry point to the RevenueCat part of the flow. If the login request fails, the wait screen
     * is hidden and no further step runs.
     */
    private void startBillingFlow() {

        if (!requestLogin()) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.startBillingFlow -- rcRequestLogin failed!");
            setWaitScreen(false);
        }
    }


    /**
     * Restarts the session login check: it clears the login flags, calls
     * PWLoginActivity.startSessionLogin with TAG and starts a wait timer. onLoginResult handles
     * the outcome.
     */
    private void updateBillingPurchases() {
        resetLoginFlags();
        PWLoginActivity.startSessionLogin(TAG);
        startWaitTimer();
        RevenueCatHelper.logMessage(Log.INFO, "TSA.updateBillingPurchases -- checking PW login; then starting update sequence");
    }


    /**
     * Pushes CustomerInfo into billingModel and billingState, then refreshes the status text
     * unless the model has a renewing product. Returns true when finishing, or when the refresh
     * ran inline or its post was accepted; returns false for null info, a null model or no
     * Handler.
     */
    private boolean applyCustomerInfo(CustomerInfo custInfo) {

        CLogger.log(TAG, Log.DEBUG, TAG + ".updateCustInfo -- starting...");
        ThreadPreconditions.checkOnMainThread();
        boolean postOkay = false;

        if (null == custInfo) return postOkay;
            
        if (null == this.billingModel) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.updateCustInfo -- Billing model was null. Exiting");
            return postOkay;
        }

        this.billingModel.updateFromCustomerInfo(custInfo, this.billingState);

        // The model is updated even while finishing; only the GUI refresh is skipped.
        if (isFinishing()) return true;

        // Runs the refresh inline on the main thread and posts it otherwise.
        final boolean runNow = AppUtils.isOnMainThread();
        final Handler handler = runNow ? null : getMainHandler();
        Runnable refreshButtons = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-" + "updateCustInfo" + "-GUI";

            @Override
            public void run() {

                try {
                    if ((null == billingState) || (null == billingModel) || billingModel.hasRenewingProduct()) {
                        return;
                    }

                    String updatedMsg = "Customer info updated";
                    setStatusText(updatedMsg);

                } catch (Exception e) {
                    CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "problem: ", e);
                }
            }
        };

        if (runNow) {
            refreshButtons.run();
            return true;
        } else {
            if (null != handler) {
                return handler.post(refreshButtons);
            } else {
                RevenueCatHelper.logMessage(Log.ERROR, "TSA.updateCustInfo -- handler was null. Failed to update buttons!");
            }
        }
        return postOkay;
    }


    /**
     * A null argument is stored as empty text. Only the call that first fills the field writes the
     * view, such as the "(please wait)" set in setupScreen; later calls update the field only.
     */
    private void setStatusText(String statusText) {

        ThreadPreconditions.checkOnMainThread();

        boolean initialize = (null == this.statusText);
        this.statusText = (null == statusText ? "" : statusText);

        if (initialize && (null != this.statusTextView)) { 
            this.statusTextView.setText(this.statusText);
        }
    }


    /**
     * Treats each entry as a String whose part before the first '^' is the key, so
     * "BillingPurchases^abc" becomes "BillingPurchases" and reloads the stored billing status. The
     * loop stops at the first such key, so the reload happens at most once per update list.
     */
    private void handleDataUpdate(ArrayList updates) {

        int count = (null == updates ? 0 : updates.size());
        if (0 == count) return;

        for (int index=0; index < count; index++) {
            String value = (String)updates.get(index);
            int offset = value.indexOf("^");
            if (-1 != offset) {
                value = value.substring(0, offset);
            } 

            if ("BillingPurchases".equals(value)) {
                if (null != this.billingModel) {
                    this.billingModel.loadStoredStatus();
                }
                break;
            }
        }
    }


    /**
     * Called from the runnable posted by onOfferingReceived.
     */
    private void launchPaywallOnUi() {
        launchPaywall();
    }


    /**
     * First step posted by setupScreen: it shows the wait screen before the network and email
     * checks.
     */
    private void startQueryFlow() {
        setWaitScreen(true);
        queryPurchasesIfConnected();
    }


    /**
     * Sets the activity result to OK before the dialog, so the caller sees RESULT_OK once the
     * dialog's OK finishes the screen.
     */
    private void onPurchaseConfirmed() {
        setResult(RESULT_OK);

        String msg = this.getResources().getString(R.string.subscription_purchase_confirmed);

        if (isLoggingEnabled()) {
            RevenueCatHelper.logMessage(Log.INFO, msg);
        }
        showPurchasedDialog(msg);
    }

    
    /**
     * Launches only after three checks, each of which logs on failure. An anonymous RevenueCat
     * user or a missing offering also shows a problem dialog, while a missing stored email just
     * returns.
     */
    private void launchPaywall() {
        if (null == this.billingState) return;

        Resources resources = getResources();

        // if the user is anonymous, then exit
        if (RevenueCatHelper.isAnonymous2()) {
            String msg = resources.getString(R.string.subscription_anonymous_user);

            if (isLoggingEnabled()) {
                RevenueCatHelper.logMessage(Log.ERROR, msg);
            }

            showProblemDialog(msg);
            return;
        }

        // if there is no Offering (null), then exit
        final Offering offering = this.offering;
        if (null == offering) {
            String msg = resources.getString(R.string.subscription_no_matching_offering);

            if (isLoggingEnabled()) {
                RevenueCatHelper.logMessage(Log.ERROR, msg);
            }

            showProblemDialog(msg);
            return;
        }

        // email needs to be added prior to purchase (exit if not yet added)
        if (!RevenueCatHelper.hasStoredEmail()) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.launchPaywall -- email not added. Exiting.");
            return;
        }

        // launch paywall AND pass in Offering retrieved from RevCat
        boolean success = false;
        PaywallActivityLauncher launcher = this.paywallLauncher;
        boolean launcherAvailable = (null != launcher);
        // Reset so that only the display callback decides whether a paywall is showing.
        this.paywallDisplayed = false;
                
        if (launcherAvailable) {

            String offeringId = offering.getIdentifier();
            boolean shouldDisplayDismissButton = true; // 'true' = enable user is allowed to cancel screen
            
            this.paywallLauncher.launchIfNeeded(
                offeringId, offering, null, shouldDisplayDismissButton, true,
                new PaywallDisplayCallback() {

                    @Override
                    public void onPaywallDisplayResult(boolean displayed) {
                        // The paywall view is tracked only when the launcher reports the paywall
                        // as displayed.
                        TrialSubscriptionActivity.this.paywallDisplayed = displayed;
                        if (displayed) {
                            Tracking.trackPaywallViewed(SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId"), offering.getIdentifier());
                        }

                        if (TrialSubscriptionActivity.this.isLoggingEnabled()) {
                            RevenueCatHelper.logMessage(Log.INFO, "TSA.launchPaywall -- paywall displayed: " + 
                                TrialSubscriptionActivity.this.paywallDisplayed);
                        }
                    }
                }
            );
            // success only means the launcher existed; the callback reports later whether the
            // paywall actually showed.
            success = true;

        }   // if -- launcher available

        if (isLoggingEnabled()) {
            RevenueCatHelper.logMessage(Log.INFO, "TSA.launchPaywall -- launcher used: " + success);
        }
    }


    /**
     * Launches this activity from the foreground activity when the User's active product is 'FREE'
     * or not yet known.
     * <p>
     * Nothing is launched when the ActiveProductHolder is not available.
     */
    public static void startTrialIfFree() {
        ActiveProductHolder productHolder = ActiveProductHolder.getInstance();
        boolean isUserNotPurchased = false;
        // a missing active product counts as free
        if (null != productHolder) {
            ForecastProduct product = productHolder.getActiveProduct();
            // For example, a holder with no active product gives true and the screen opens, while
            // a product whose isFree is false keeps it closed.
            isUserNotPurchased = ((null == product) ? true : product.isFree());
        }

        if (isUserNotPurchased) {
            // Started from the current foreground activity; nothing happens when there is none.
            Activity activity = EvleDorApp.getCurrentActivity();
            if (null != activity) {
                Intent intent = new Intent(activity, TrialSubscriptionActivity.class);
                
                activity.startActivity(intent);
            }
        }
    }


    /**
     * Hides the wait screen where an offerings step ends without a result.
     */
    private void stopLoading() {
        setWaitScreen(false);
    }


    /**
     * Sets billingUpdatePending, shows the wait screen and posts updateBillingPurchases after
     * timeout milliseconds: 0 after a purchase or upgrade, 10000 after a restore. With no Handler
     * it only logs, and the wait screen is not shown.
     */
    private void postDelayedBillingUpdate(long timeout) {
        this.billingUpdatePending = true;
        final Handler handler = getMainHandler();
        Runnable billingUpdate = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-" + "delayedBillingUpdate";

            @Override
            public void run() {
                CLogger.log(TAG, Log.INFO, "trying to update purchases");
                updateBillingPurchases();
            }
        };

        if (null != handler) {
            setWaitScreen(true);
            handler.postDelayed(billingUpdate, timeout);
        } else {
            CLogger.log(TAG, Log.ERROR, TAG + ".postDelayedBillingPurchaseUpdate -- handler was null. Failed to post!");
        }
    }
    
    /**
     * Clears the displayed flag, which onOfferingReceived checks before launching.
     * handlePaywallResult then also marks the screen dismissed.
     */
    private void onPaywallCancelled() {
        this.paywallDisplayed = false;
        this.paywallCancelled = true;

        if (isLoggingEnabled()) {
            RevenueCatHelper.logMessage(Log.INFO, "TSA.pwPaywallCancelled -- user cancelled");
        }
    }


    /**
     * Email read from the Billing_UserEmail setting. An empty value makes
     * queryPurchasesIfConnected run the session login check first, and makes requestAddEmail
     * return UNKNOWN.
     */
    private String getBillingEmail() {
        return SettingsManager.getSettingAsStringWithConversion("Billing_UserEmail");
    }


    /**
     * Login checking doesn't start unless network is present.
     */
    public void queryPurchasesIfConnected() {
        // When offline, the snackbar is shown, the wait screen is hidden and the flow stops here.
        if (displaySnackbarIfOffline("queryPuchasesIfConnected")) {
            setWaitScreen(false);
            return;
        }

        // Without a billing email, the session login check runs first; with one, the login counts
        // as checked and the RevenueCat login starts at once.
        if (TextUtils.isEmpty(getBillingEmail())) {
            updateBillingPurchases();
        } else {
            this.loginChecked = true;
            startBillingFlow();
        }
    }


    /**
     * Receives the placement offering requested from onOfferingsReceived. A null offering shows
     * the non-cancelable exit dialog; otherwise the offering is stored and the paywall launch is
     * posted, unless a paywall is already displayed.
     */
    public synchronized void onOfferingReceived(final Offering offering) {
        offeringsProcessed = true;

        this.offering = null;
        boolean isOfferingAvailable = (null != offering);
        if (!isOfferingAvailable) {
            String msg = this.getResources().getString(R.string.subscription_no_matching_offering);

            if (isLoggingEnabled()) {
                RevenueCatHelper.logMessage(Log.ERROR, msg);
            }

            showExitProblemDialog(msg);
            return;
        }

        this.offering = offering;

        if (this.paywallDisplayed) {
            setStatusText("Complete");
            return;
        }
        
        setStatusText("Showing Purchase Screen(s)");
        // Posted so that launchPaywall runs from the main Handler; with no Handler, the paywall is
        // not launched.
        Runnable showPaywall = () -> launchPaywallOnUi();

        final Handler handler = getMainHandler();
        if (null != handler) {
            handler.post(showPaywall);
        }
    }


    /**
     * Send addEmail request to RevenueCat.
     *
     * @return Status of whether the request was submitted successfully and processed, not whether email was added successfully.
     */
    public synchronized AddEmailRequestResult requestAddEmail() {

        // Checks run in order: NOT_LOGGED_IN first, then ADDED if the email is already stored,
        // then UNKNOWN during a sync or with no billing email, and only then addEmailCode.
        if (!loggedIn) {
            return AddEmailRequestResult.NOT_LOGGED_IN;
        }

        // check whether the user email is already added
        boolean emailAlreadyAdded= RevenueCatHelper.hasStoredEmail();
        if (emailAlreadyAdded) {
            addingEmail = false;
            RevenueCatHelper.logMessage(Log.INFO, "TSA.rcRequestAddEmail -- email already added");
            return AddEmailRequestResult.ADDED;
        }

        // don't proceed when a sync is in progress
        if (RevenueCatHelper.isSyncInProgress()) {
            RevenueCatHelper.logMessage(Log.INFO, "TSA.rcRequestAddEmail -- syncInProgress?");
            return AddEmailRequestResult.UNKNOWN;
        }
        
        // check that the email is defined at the PW level
        String userEmail = getBillingEmail();
        if (TextUtils.isEmpty(userEmail)) {
            RevenueCatHelper.logMessage(Log.INFO, "TSA.rcRequestAddEmail -- userEmail is currently null");
            return AddEmailRequestResult.UNKNOWN;
        }

        // request it be added via RevenueCat code now
        emailAddSucceeded = false;
        emailAddFailed = false;
        RevenueCatHelper.logMessage(Log.INFO, "TSA.rcRequestAddEmail -- about to add email");
        int result = RevenueCatHelper.addEmailCode(this, userEmail);

        // addEmailCode results: -1 gives UNKNOWN and 1 gives ADDING. Any other value sets
        // addingEmail false and also gives UNKNOWN; for example, 0 returns UNKNOWN.
        if (-1 == result) {
            return AddEmailRequestResult.UNKNOWN;
        } else {
            addingEmail = (1 == result);
        }

        if (!addingEmail) {
            return AddEmailRequestResult.UNKNOWN;
        }

        return AddEmailRequestResult.ADDING;
    }


    /**
     * Login-success callback. It cancels the wait timer and marks the user logged in, throwing if
     * no login runnable had run, then posts the next steps.
     */
    @Override
    public synchronized void onPurchaseCompleted(final CustomerInfo custInfo) {

        cancelWaitTimer();

        if (loginAttempted) {
            loggedIn = true;
        } else {
            throw new IllegalStateException("TSA.rcLoginSuccess -- login success without login attempt! Huh?");
        }
        
        final Handler handler = getMainHandler();
        if (null == handler) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcLoginSuccess -- handler is null. Cannot proceed!");
            return;
        }
        
        RevenueCatHelper.logMessage(Log.INFO, "TSA.rcLoginSuccess -- 'login' returned cust info: " + ("-custInfo-"));

        Runnable processResult = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-" + "loginSuccess";

            @Override
            public void run() {

                // Order matters: customer info is applied first, requestAddEmail then relies on
                // loggedIn set above, and its result must be stored before requestOfferings checks
                // it.
                try {
                    applyCustomerInfo(custInfo);
                    addEmailResult = requestAddEmail();
                    boolean emailNotLoggedIn = (AddEmailRequestResult.NOT_LOGGED_IN == addEmailResult);
                    if (emailNotLoggedIn) {
                        RevenueCatHelper.logMessage(Log.ERROR, RUNNABLE_TAG + " -- not logged in!? Exiting");
                        return;
                    }

                    /*
                     If email adding was initiated, the offerings arrive via rcAddEmailSuccess;
                     otherwise they are requested here.
                    */                    
                    boolean emailBeingAdded = (AddEmailRequestResult.ADDING == addEmailResult);
                    // ADDING means the offerings arrive through onOfferingsUpdated once the email
                    // is added. Other results request them here, and a refused request, for
                    // example when addEmailResult reports no email, shows the no-email dialog that
                    // finishes the screen.
                    boolean offeringReuested = (emailBeingAdded ? true : requestOfferings());
                    if (!emailBeingAdded && !offeringReuested) {
                        RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcLoginSuccess -- not expecting Offerings via rcRequestAddEmail/rcRequestOfferings");
                        setWaitScreen(false);

                        final String msg = getResources().getString(R.string.subscription_no_email);
                        showProblemDialog(msg).setTargetCallback(TrialSubscriptionActivity.this, SHOW_DIALOG_AND_EXIT_RC);
                        
                        return;
                    }

                } catch (Exception e) {
                    RevenueCatHelper.logError(Log.ERROR, RUNNABLE_TAG + " -- problem in runnable: ", e);
                    return;
                }
            }
        };

        if (null != handler) {
            handler.post(processResult);
        }
    }   // rcLoginSuccess


    /**
     * Login-failure callback. It throws IllegalStateException if no login runnable had run;
     * otherwise it records loginFailed and hides the wait screen without showing a dialog.
     */
    @Override
    public synchronized void onPurchaseError(final PurchasesError purchaseErr) {

        cancelWaitTimer();

        if (!this.loginAttempted) {
            throw new IllegalStateException("TSA.rcLoginFailure -- login failure without login attempt! Huh?");
        }
            
        this.loginFailed = true;
        RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcLoginFailure -- problem with login: " + purchaseErr.toString());

        setWaitScreen(false);
    }   // rcLoginFailure


    /**
     * Conforms to the <code>PaywallResultHandler</code> interface.
     * Receives the result of the paywall launched via the <code>PaywallActivityLauncher</code>.
     *
     * @param any is expected to be a <code>PaywallResult</code>.
     */
    @Override
    public void onActivityResult(PaywallResult any) {
        // A null argument is logged in handlePaywallResult.
        PaywallResult result = (PaywallResult) any;
        handlePaywallResult(result);
    }   // onActivityResult


    /**
     * Dispatches on the result type. Cancelled marks the screen dismissed, Error is only logged,
     * Purchased confirms the purchase, Restored schedules the billing update after
     * BILLING_UPDATE_DELAY_MSEC, and any other type is logged as unexpected.
     */
    public void handlePaywallResult(PaywallResult result) {

        if (isLoggingEnabled()) {
            RevenueCatHelper.logMessage(Log.INFO, "TSA.onActivityResult(PaywallResult) -- result received; processing...");
        }
        
        if (null != result) {
            if (result instanceof PaywallResult.Cancelled) {
                onPaywallCancelled();
                // The activity is not finished here; finishIfNeeded does that when onResume runs
                // after the paywall activity closes.
                markPaywallDismissed();

            } else if (result instanceof PaywallResult.Error) {
                PaywallResult.Error error = (PaywallResult.Error) result;

                if (isLoggingEnabled()) {
                    RevenueCatHelper.logMessage(Log.ERROR, "TSA.onActivityResult(PaywallResult) -- failed with error: " + error.toString());
                }

            } else if (result instanceof PaywallResult.Purchased) {
                PaywallResult.Purchased purchase = (PaywallResult.Purchased)result;

                onPaywallPurchased(purchase);

            } else if (result instanceof PaywallResult.Restored) {
                PaywallResult.Restored restored = (PaywallResult.Restored) result;

                if (isLoggingEnabled()) {
                    RevenueCatHelper.logMessage(Log.INFO, "TSA.onActivityResult(PaywallResult) -- restored: " + restored);
                }

                postDelayedBillingUpdate(TrialSubscriptionActivity.BILLING_UPDATE_DELAY_MSEC);

            } else {
                RevenueCatHelper.logMessage(Log.WARN, "TSA.onActivityResult(PaywallResult) -- unexpected result: " + result.toString());
            }

        } else {    // if -- result is null from RC library
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.onActivityResult(PaywallResult) -- got a null PaywallResult from RevCat!?");
        }
    }   // onActivityResult 


    /**
     * Changes the current subscription to the plan named by billingModel, charging a prorated
     * price, and passes the entitlement id as the old purchase id. Returns false when there is no
     * billing state or when no GoogleStoreProduct matches the plan in the current offering.
     */
    public boolean requestUpgrade() {
        String purchaseOrderId = null;
        String upgradeSkuId = null;

        if (null != this.billingModel) {
            purchaseOrderId = this.billingModel.getEntitlementId();    // this is the subscription's ORDER id 
            this.billingModel.getEntitlement();
            upgradeSkuId = this.billingModel.getProductPlanId();
            this.billingModel.getPlanDuration();
        }

        if (null == this.billingState) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcRequestUpgrade -- BillingState was null");
            return false;
        }

        // set the new package to upgrade to
        GoogleStoreProduct googleProduct = null;
        
        if ((null != this.billingState) && (null != upgradeSkuId)) {
            // get package associated from offerings, and then set purchase package from that
            Offering offering = getCurrentOffering();
            googleProduct = this.billingState.getGoogleStoreProduct(offering, upgradeSkuId);
        }

        if (null == googleProduct) {
            return false;
        }

        RevenueCatHelper.changeSubscriptionWithMode(this, purchaseOrderId, googleProduct, GoogleReplacementMode.CHARGE_PRORATED_PRICE);
        return true;
    }


    /**
     * Reads the product selection extra; a missing Intent, a missing extra or an empty string
     * leaves selectedProductId null.
     */
    private void setSelectedProduct() {
        this.selectedProductId = null;
        Intent intent = this.getIntent();
        if (null != intent) {
            String spid = intent.getStringExtra("com.evledor.billing.product.selection");
            if (!TextUtils.isEmpty(spid)) {
                this.selectedProductId = spid;
            }
        }
    }   // setSelectedProduct


    /**
     * Maps the selected product id, with its suffix removed, to a ForecastProduct and looks up
     * that product's offering in billingState; returns null when there is no state.
     */
    private Offering getCurrentOffering() {    
        final String skuName = stripProductSuffix(this.selectedProductId);
        this.forecastProduct = ForecastProduct.fromProductName(skuName);

        Offering offering = null;

        BillingData state = this.billingState;
        if (null != state) {
            offering = state.getOffering(this.forecastProduct);
        }
        
        return offering;
    }   // getCurrentOffering


    /**
     * Keeps the part before the first underscore: "basic_monthly" becomes "basic", an id without
     * '_' is returned whole, and null stays null.
     */
    private String stripProductSuffix(String productId) {
                        
        // keep only the part before the first underscore
        final String regex = "_";

        if (null != productId) {        
            final int pos = productId.indexOf(regex);
            if (-1 != pos) {
                productId = productId.substring(0, pos);
            }
        }
        return productId;
    }


    /**
     * Runs from the runnable posted in onOfferingsReceived. It returns early when finishing or
     * when state is missing, logs if the entitlement and renewing-product checks disagree, and
     * sets the status text.
     */
    private void updateOfferingsGui() {

        ThreadPreconditions.checkOnMainThread();


        if (isFinishing()) {
            RevenueCatHelper.logMessage(Log.DEBUG, "TSA.guiOfferingsSuccess --  -- activity exiting; skipping gui updates");
            return;
        }

        RevenueCatHelper.logMessage(Log.DEBUG, "TSA.guiOfferingsSuccess --  -- starting...");


        if (null == this.billingState) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.guiOfferingsSuccess --  -- mBillingState was null. Exiting!");
            return;
        }

        if (null == this.billingModel) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.guiOfferingsSuccess --  -- mBillingModel was null. Exiting!");
            return;
        }

        this.billingState.hasPurchasedIdentifiers();


        boolean hasActiveEntitlement = this.billingModel.hasEntitlementId();
        boolean hasPaidSubscription = this.billingModel.hasRenewingProduct();
        if (hasActiveEntitlement != hasPaidSubscription) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.guiOfferingsSuccess -- hasActiveEntitlement[" + 
                hasActiveEntitlement + "] != hasPaidSubscription[" + hasPaidSubscription + "]; user cancelled, -or- logic error?");
        }

        String msg = "Offerings received";
        setStatusText(msg);
    }   // guiOfferingSuccess


    /**
     * Stops loading when RevenueCat is not configured or the offerings are null. Otherwise it
     * resets billingState and stores the current offering; a failure there is only logged, and the
     * GUI runnable is still posted, which then requests the placement offering for
     * getTrialProductIds.
     */
    @Override
    public synchronized void onOfferingsReceived(final Offerings offerings) {

        if (!RevenueCatHelper.isConfigured()) {
            stopLoading();
            return;
        }

        if (null == this.billingState) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcOfferingsSuccess --  -- mBillingState was null. Exiting!");
            return;
        }

        boolean hasOfferings = (null != offerings);
        this.guiUpdatePosted = false;
        RevenueCatHelper.logMessage(Log.INFO, "TSA.rcOfferingsSuccess -- got offerings? " + hasOfferings);

        if (!hasOfferings) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcOfferingsSuccess -- no offerings, so no pricing update!");
            stopLoading();
            return;
        }

        try {
            // update the offering and package variables using the new state
            offerings.getAll();

            // Reset before storing, so no offering from an earlier fetch is left in the state.
            this.billingState.reset();
            Offering offering =  offerings.getCurrent();
            this.billingState.setCurrentOffering(offering);  
                        
        } catch (Exception e) {
            String msg = e.getMessage();
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcOfferingsSuccess -- problem updating state: " + (null == msg ? "-null-errMsg-" : msg));
        }

        try {

            Runnable updateFromOfferings = new Runnable() {

                @Override
                public void run() {
                    updateOfferingsGui();
                    if (null != TrialSubscriptionActivity.this.billingState) {
                        // The offering of this screen's trial placements arrives in onOfferingReceived; a
                        // null offering leads to the exit dialog there.
                        RevenueCatHelper.getPlacementOffering(TrialSubscriptionActivity.this, getTrialProductIds());
                    }
                }
            };

            final Handler handler = getMainHandler();
            if (null != handler) {
                // Records whether the Handler accepted the runnable.
                this.guiUpdatePosted = handler.post(updateFromOfferings);
            }

        } catch (Exception e) {
            String msg = e.getMessage();
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcOfferingsSuccess -- problem updating GUI: " + (null == msg ? "-null-errMsg-" : msg));
        }
    }   // rcOfferingsSuccess


    /**
     * Offerings-failure path, also reached from onSubscriptionError: it clears guiUpdatePosted,
     * hides the wait screen and logs the error.
     */
    @Override
    public synchronized void onCustomerInfoError(final PurchasesError error) {
        // set state
        this.guiUpdatePosted = false;
        stopLoading();

        RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcOfferingsFailure -- problem with offerings: " + error.toString());
    }   // rcOfferingsFailure


    /**
     * Email-added path. It requires billingState and a non-empty billing email, records the email,
     * then continues exactly as onOfferingsReceived. Any failure, including those two checks, is
     * only logged.
     */
    @Override
    public void onOfferingsUpdated(final Offerings offerings) {
        try {
            Objects.requireNonNull(this.billingState, "TSA.rcAddEmailSuccess -- mBillingState was null");

            final String userEmail = getBillingEmail();
            final boolean hasEmail = !TextUtils.isEmpty(userEmail);
            if (!hasEmail) {
                throw new IllegalStateException(TAG + ".rcAddEmailSuccess -- billing email is null/emtpy");
            }
            this.emailAddSucceeded = true;

            // record the billing email in the billing state
            this.billingState.setBillingEmail(userEmail);

            // continue with the offerings returned
            onOfferingsReceived(offerings);

        } catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, TAG + ".rcAddEmailSuccess -- problem: ", e);
            return;
        }
    }


    /**
     * Email-add failure: it sets the flag, clears the billing email in billingState and then
     * follows the offerings-failure path.
     */
    @Override
    public void onSubscriptionError(final PurchasesError error) {
        try {
            this.emailAddFailed = true;
            Objects.requireNonNull(this.billingState, "TSA.rcAddEmailFailure -- mBillingState was null");

            this.billingState.setBillingEmail(null);

            onCustomerInfoError(error);

        } catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, TAG + ".rcAddEmailFailure -- problem: ", e);
            return;
        }
    }


    // we've finished going through the upgrade flow and have a customer info
    @Override
    public void onCustomerInfoReceived(final CustomerInfo custInfo) {

        // Upgrade-success path: through the main Handler it flags success, shows the wait screen,
        // applies the new customer info and starts an immediate billing update. With no Handler it
        // only logs.
        final Handler handler = getMainHandler();
        if (null == handler) {
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcUpgradeSuccess -- handler is null. Cannot proceed!");
            return;
        }

        Runnable upgradeSuccess = new Runnable() {

            private static final String RUNNABLE_TAG = "RSA-" + "rcUpgradeSuccess";

            @Override
            public void run() {
                try {
                    TrialSubscriptionActivity.this.upgradeSucceeded = true;
                    setWaitScreen(true);
                    applyCustomerInfo(custInfo);
                    postDelayedBillingUpdate(0);

                } catch (Exception e) {
                    RevenueCatHelper.logError(Log.ERROR, RUNNABLE_TAG + " problem: ", e);
                }
            }
        };
        handler.post(upgradeSuccess);
    }   // rcUpgradeSuccess


    @Override 
    public void onRestoreError(final PurchasesError error) {
        // A PurchaseCancelledError finishes the screen; any other error shows its message in a
        // dialog that finishes on dismissal. The handling runs inline on the main thread and is
        // posted otherwise, and upgradeFailed is set in both cases.
        boolean cancelled = (PurchasesErrorCode.PurchaseCancelledError == error.getCode());

        final boolean runNow = AppUtils.isOnMainThread();
        final Handler handler = runNow ? null : getMainHandler();
        Runnable errorHandling = new Runnable() {

            private static final String RUNNABLE_TAG = "RSA-" + "rcUpgradeFailure";

            @Override
            public void run() {
                // update state and button state
                stopLoading();

                if (cancelled) {
                    TrialSubscriptionActivity.this.finish();

                } else {
                    String msg = error.getMessage();
                    TrialSubscriptionActivity.this.showProblemDialog(msg).setTargetCallback(
                        TrialSubscriptionActivity.this, SHOW_DIALOG_AND_EXIT_RC);
                }
            }
        };

        if (runNow) {
            errorHandling.run();
        } else {
            if (null != handler) {
                handler.post(errorHandling);
            }
        }

        try {
            upgradeFailed = true;
            RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcUpgradeFailure -- failed to purchase: " + error.toString());
            
        } catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, TAG + ".rcUpgradeFailure -- problem: ", e);
            return;
        }
    }


    @Override
    public void onLoginResult(LoginResult loginResult, boolean success, String details) {
        // loginChecked follows success, and an offline state shows the snackbar without stopping
        // the flow. A TIMEOUT hides the wait screen and finishes; any other result, success or
        // not, continues with startBillingFlow.
        RevenueCatHelper.logMessage(Log.INFO, "TSA.onLoginResult -- PW login-check result; src: " + loginResult + " received; success? " + success);
        this.loginChecked = success;
        displaySnackbarIfOffline("onLoginResult");

        boolean timedOut = (LoginResult.TIMEOUT == loginResult);
        if (timedOut) {
            setWaitScreen(false);
            finish();
            return;
        }
        startBillingFlow();
    }


    /**
     * Conforms to the <code>DialogResultListener</code> interface and handles the result back from a 
     * <code>BaseDialogFragment</code> shown by this activity.
     * 
     * @param request is an identifier used to indentify the request.
     * @param result is the results identifier.
     * @param intent is the data returned with the result.
     */
    @Override
    public void onDialogResult(int request, int result, Intent intent) {
        CLogger.log(TAG, Log.INFO, TAG + ".onDialogResult -- dialog phoned home with: "
                + "requestCode[" + request + "]; resultCode[" + result + "] ; Intent: " + ((null == intent) ? PRINTABLE_NULL : intent.toString()));

        // Three request codes simply finish; the upgrade prompt and upgrade success codes are
        // handled below.
        if (SHOW_DIALOG_AND_EXIT_RC == request) {
            finish();

        } else if (EXISTING_SUBSCRIPTION_STOP_RC == request) {
            finish();

        } else if (NEW_SUBSCRIPTION_PURCHASED_RC == request) {
            finish();

        } else if (EXISTING_SUBSCRIPTION_ATTEMPTUPGRADE_RC == request) {
            // Cleared first, so only an OK answer leaves it set for finish to record.
            this.upgradeRequested = false; 
            if (android.app.Activity.RESULT_CANCELED == result) {
                finish();

            } else if (android.app.Activity.RESULT_OK == result) {
                this.upgradeRequested = true;
                requestUpgrade();
            }
        } else if (UPGRADED_SUBSCRIPTION_SUCCESS_RC == request) {
            try {
                // Reset before scheduling. A null forecastProduct or name skips the scheduling,
                // and errors are logged so that finish is still called.
                AppClient.resetUpgradeCheck();

                if (null != this.forecastProduct) {
                    final String productName = this.forecastProduct.getName();
                    if (null != productName) {
                        AppClient.scheduleUpgradeCheck(productName);
                    }
                }

            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".onDialogResult -- problem creating UpgradeCheck task: ", e);
            }
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        updateIntercomLauncher(false);
    }


    @Override
    protected String getActionBarTitle() {
        return "";
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_trialsubscriptionbilling;
    }


    @Override
    protected void onResume() {
        super.onResume();

        updateIntercomLauncher(true);

        // Ends the screen here once a cancelled paywall has been handled.
        finishIfNeeded("onResume");
    }   // onResume


    /**
     * Finishes only when shouldFinish is true and the activity is not already finishing, which
     * avoids a second finish call.
     */
    private void finishIfNeeded(String caller) {

        boolean shouldFinish = shouldFinish();
        if (shouldFinish && !isFinishing()) {
            finish();
        }
    }   // finishIfNeeded


    /**
     * Rechecks the network on each call and stores the result in networkAvailable; returns true
     * and shows the snackbar when offline.
     */
    private boolean displaySnackbarIfOffline(String caller) {

        boolean offline = false;
        this.networkAvailable = PWConnectionHelper.isNetworkAvailable();
        if (!this.networkAvailable) {
            TrialSubscriptionActivity.this.showOfflineSnackbar();    
            offline = true;
        }
        if (offline) {
            RevenueCatHelper.logMessage(Log.WARN, "TSA.displaySnackbarIfOffline -- no networking; caller: " + caller);
        }
        return offline;
    }


    @Override 
    public void finish() {
        // Cleanup runs inside try, so an error is logged and super.finish is always reached.
        try {
            stopTracking();
            removeObserver();
            RevenueCatHelper.invalidateCache();

            // Records the billing request only when the upgrade dialog was accepted.
            if (this.upgradeRequested) {
                SettingsManager.setBillingRequested(true);
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".finish -- problem: ", e);
        }
        super.finish();
    }


    @Override
    protected void setupScreen(Bundle savedInstanceState) {
        startAppRating();
        setupActionBar();
        setupMenu();

        // Set first, so leaving without a purchase reports a cancel; onPurchaseConfirmed switches
        // it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        setSelectedProduct();

        this.waitProgress = (ProgressBar) findViewById(R.id.screen_wait);
        this.mainScreen = findViewById(R.id.screen_main);
        // The views are found before setStatusText, since only that first call writes the status
        // view.
        this.statusTextView = (AppCompatTextView) findViewById(R.id.b_currentstate_value);
        
        String msg = "(please wait)";
        setStatusText(msg);

        // The launcher is created before the flow is posted, so launchPaywall finds it set.
        initPaywallLauncher();

        Runnable checkLoginStatus = () -> startQueryFlow();
        // Posted to the main Handler instead of called directly, so the query flow runs as a
        // separate step after the screen setup.
        getMainHandler().post(checkLoginStatus);
    }


    @Override
    public String getName() {
        return TAG;
    }


    @Override
    public boolean matchesActivity(AppCompatActivity activity) {
        return (activity instanceof TrialSubscriptionActivity);
    }


    /**
     * The RevenueCat placements whose offering this trial paywall shows; the first placement with
     * an offering wins, else the current offering. Subclasses name their own placements.
     */
    public ArrayList getTrialProductIds() {
        // Builds a new list on each call, holding the single placement name.
        return new ArrayList<String>(Arrays.asList("PW Trial Products"));
    }


    /**
     * The placement offering could not be fetched: loading stops and the failure is logged, as for
     * an offerings failure.
     */
    @Override
    public synchronized void onProductsError(final PurchasesError error) {
        stopLoading();

        RevenueCatHelper.logMessage(Log.ERROR, "TSA.rcGetOfferingFailure -- problem with placement offering: " + error.toString());
    }


    /**
     * Registration fails softly: a missing DataManager raises a FragmentStateException that is
     * caught and logged, and the activity then gets no data updates.
     */
    private void addObserver() {
        try {
            DataManager dataManager = DataManager.getInstance();

            if (null == dataManager) {
                throw new FragmentStateException(TAG + ".addObserver --  Unable to setup observer " + "-- ClientDataManager not setup!");
            }
            dataManager.addObserver(this);

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".addObserver -- failed to add TSA as DM-observer", e);
        }
    }

    /**
     * Accepts only a non-null subject of kind DATA; no state is held.
     * 
     * @param subject is the subject being set.
     * @param kind indicates what type of subject 'to set'.
     */
    @Override
    public void setSubject(DataSubject subject, SourceType kind) {
        if (null == subject) {
            throw new FragmentStateException("TSA -- Cannot set a 'Null' Subject");
        }

        if (SourceType.DATA != kind) {
            throw new FragmentStateException("TSA.setSubject only knows about DATA");
        }
    }


    @Override
    public void update(SourceType kind, ArrayList updates) {
        // Only DATA updates with a non-null list reach handleDataUpdate; a null list is ignored,
        // and other kinds are logged.
        switch (kind) {
            case DATA:  {
                final String updateInfo = (null == updates ? PRINTABLE_NULL : updates.toString());
                if (null != updates) {
                    CLogger.debugTagged(TAG, "DM Update received: " + updateInfo);
                    handleDataUpdate(updates);
                }
                break;
            }
            default:
                CLogger.log(TAG, Log.WARN, TAG + ".update -- ignoring update for kind: " + kind);
        }   // switch 
    }

}   // TSA class
