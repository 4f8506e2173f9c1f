/*
 * Runs a screen that recommends a subscription upgrade and carries the user from login through
 * purchase or upgrade. Setup reads the preselected product from the launching intent and checks
 * the network, then starts a session login check; onLoginResult posts a billing-service login,
 * whose success callback applies customer info, makes sure a billing email is attached and
 * requests offerings. Received offerings are stored per product with their prices in BillingData,
 * then handleOfferingsForGui on the main thread picks between the paywall, an upgrade-offer dialog
 * or a confirmation. Every dialog answers through onDialogResult, keyed by request code. State is
 * shared through volatile flags written by callbacks and by main-handler runnables, and finish()
 * unregisters the DataManager observer that the constructor registered.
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
import com.evledor.client.account.LoginResult;
import com.evledor.client.account.LoginResultListener;
import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.AppClient;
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
import com.evledor.util.YesNoDialog;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallDisplayCallback;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler;

import java.util.ArrayList;
import java.util.Objects;

import observer.DataObserver;
import observer.DataSubject;

/**
 * Receives login, billing, paywall, dialog and data-manager callbacks itself, so each flag below
 * may be written by one callback and read by another posted runnable.
 */
public class RecommendedSubscriptionActivity extends BaseBillingActivity
        implements DataObserver, SubscriptionCallback, PaywallResultHandler, BaseDialogFragment.ResultListener, LoginResultListener {

	/**
	    Log/debug tag for this class.
	 */

	@Keep
	private static final String TAG = "RSA";

	
	/**
	 * Request codes given to dialogs so onDialogResult can tell them apart: 3000 is a problem
	 * dialog that exits, 3001 stops on an existing subscription and 3002 follows a new purchase;
	 * each needs a distinct value.
	 */
	private static final int SHOW_DIALOG_AND_EXIT_RC = 3000, 
							EXISTING_SUBSCRIPTION_STOP_RC = SHOW_DIALOG_AND_EXIT_RC + 1, 
							NEW_SUBSCRIPTION_PURCHASED_RC = SHOW_DIALOG_AND_EXIT_RC + 2;
    /**
     * 3003 is the yes/no upgrade offer, whose OK starts requestUpgrade, and 3004 follows a
     * successful upgrade and schedules an upgrade-check task before finishing.
     */
    private static final int EXISTING_SUBSCRIPTION_ATTEMPTUPGRADE_RC = SHOW_DIALOG_AND_EXIT_RC + 3, 
              UPGRADED_SUBSCRIPTION_SUCCESS_RC = SHOW_DIALOG_AND_EXIT_RC + 4;

    /**
     * Printed in place of a null update list when update() logs.
     */
    @Keep
    public static final String PRINTABLE_NULL = "-null-";

    // delay: 10sec
    private static final long BILLING_UPDATE_DELAY_MSEC = 10 * 1000;

    /**
     * These are volatile because billing callbacks and runnables posted to the main handler write
     * and read them; loginAttempted must be true before the login callbacks run, or they throw
     * IllegalStateException.
     */
    private volatile boolean loginChecked, loginAttempted, loggedIn, loginFailed, emailAdding, emailAddSucceeded,
              emailAddFailed,
              offeringsPending, paywallDisplayed, upgradeAccepted, finishRequested, networkAvailable,
              billingUpdatePending, upgradeSucceeded, upgradeFailed;
    /**
     * productSelection holds the raw product name from the intent extra, or null; currentState
     * holds the last status text passed to setCurrentState, with null mapped to "".
     */
    private volatile String productSelection, currentState;
    /**
     * Written after login succeeds from requestAddEmail; requestOfferings refuses to fetch unless
     * this result reports an email.
     */
    private volatile AddEmailRequestResult addEmailResult;
    private volatile PaywallActivityLauncher paywallLauncher;
    /**
     * Set as a side effect of getRecommendedOffering; offerProductUpgrade and the 3004 dialog
     * result read it, so it is stale until that method has run.
     */
    private volatile ForecastProduct recommendedProduct;
    /**
     * billingState holds the offerings and price labels per product, while billingModel holds
     * subscription status derived from customer info.
     */
    private volatile BillingData billingState;
    private volatile BillingModel billingModel;
    private volatile AppCompatTextView currentStateView;

    
    /**
     * Runs at construction, before setupScreen, so the login flags start false and the observer is
     * registered early; finish() is where that registration is undone.
     */
    public RecommendedSubscriptionActivity() {
        // Clears the four login flags so the login callbacks begin from a known state.
        resetLoginFlags();

        RevenueCatHelper.resetHook();
        networkAvailable = false;
        billingUpdatePending = false;
        upgradeSucceeded = false;
        upgradeFailed = false;

        billingState = new BillingData();
        billingModel = new BillingModel();
        // Failures here are logged, not thrown, so the activity still starts without data-manager
        // updates.
        addObserver();
    }


	/**
	 * Posts an immediate billing update, which reruns the login and offerings sequence to pick up
	 * the new purchase, then shows a non-cancelable dialog whose OK finishes with RESULT_OK.
	 */
	private void handlePaywallPurchased(PaywallResult.Purchased purchResult) {
		if (isLoggingEnabled()) {
			RevenueCatHelper.logMessage(Log.INFO, "RSA.pwPaywallSuccess -- purchase success: " + purchResult.toString());
		}
		postDelayedBillingUpdate(0);
		
		showPurchaseConfirmed();
	}


	/**
	 * Returns false without posting when no stored user id exists, when there is no main handler
	 * or when posting fails; otherwise it resets the login flags and queues the billing-service
	 * login on the main thread.
	 */
	private boolean requestLogin() {
		boolean retFlg = false;
		final String rcUserId = SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId");
		if (!TextUtils.isEmpty(rcUserId)) {
			Handler mainHandler = BaseBillingActivity.getMainHandler();
			if (null == mainHandler) {
				RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcRequestLogin -- handler is null. Cannot proceed!");
			} else {
				Runnable task = new Runnable() {

					private static final String RUNNABLE_TAG = "GSBA-getOfferings";

					@Override
					public void run() {
						// Set inside the task just before loginUser so the success and failure
						// callbacks, which throw when no login was attempted, accept the answer.
						loginAttempted = true;
						RevenueCatHelper.loginUser(RecommendedSubscriptionActivity.this, rcUserId);
					}

				};
				if (loggedIn) {
					RevenueCatHelper.logMessage(Log.WARN, "RSA.rcRequestLogin -- previously logged in. Repeating.");
				}
				// Cleared before posting, so until the task runs a late callback from an earlier
				// login sees loginAttempted false.
				loginAttempted = false;
				loggedIn = false;
				loginFailed = false;

				if (null != mainHandler) {
					retFlg = mainHandler.post(task);
				} else {
					RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcRequestLogin -- handler was null. Failed to post!");
				}
			}
		}
		return retFlg;
	}
	

	/**
	 * Fetches offerings only after login succeeded and addEmailResult reports an email; the return
	 * value is true only when the fetch task was posted, and the login-success runnable reads
	 * false as a reason to show the no-email dialog and exit.
	 */
	private boolean requestOfferings() {
		boolean retFlg = false;
		if (loggedIn) {
			if ((null != addEmailResult) && addEmailResult.hasEmail()) {
				Handler mainHandler = BaseBillingActivity.getMainHandler();
			    Runnable task = new Runnable() {

			    	private static final String RUNNABLE_TAG = "GSBA-getOfferings";

			    	@Override
			    	public void run() {
			    		// This label goes to the field only; setCurrentState writes to the view
			    		// just on its first call.
			    		setCurrentState("Requesting offerings");
			    		RevenueCatHelper.fetchOfferings(RecommendedSubscriptionActivity.this);
			    	}

			    };
			    if (null != mainHandler) {
			    	retFlg = mainHandler.post(task);
			    } else {
			    	RevenueCatHelper.logMessage(Log.ERROR, "RSA.requestOfferings -- handler was null. Failed to post!");
			    }
				
			} else {
				RevenueCatHelper.logMessage(Log.ERROR, "RSA.requestOfferings -- email not added. Exiting.");
			}
		} else {
			RevenueCatHelper.logMessage(Log.ERROR, "RSA.requestOfferings -- not logged in. Exiting.");
		}
		
		return retFlg;
	}


	/**
	 * Counterpart of addObserver, called from finish(); a missing DataManager or any exception is
	 * logged and not rethrown so finish can continue.
	 */
	private void removeObserver() {
		try {
			DataManager dm = DataManager.getInstance();
			if (dm != null) {
				dm.removeObserver(this);
			} else {
			 throw new FragmentStateException("RSA.removeObserver --  Unable to remove observer -- ClientDataManager not setup!");
			}
		} catch (Exception x) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RSA.removeObserver -- failed to remove RSA as DM-observer: ", x);
		}
	}


	/**
	 * Called from the constructor and at the start of each update sequence, so every login round
	 * starts from false flags.
	 */
	private void resetLoginFlags() {
		loginChecked = false;
		loginAttempted = false;
		loggedIn = false;
		loginFailed = false;
	}



	/**
	 * Registers this activity as both host and result handler, so paywall outcomes come back
	 * through onActivityResult(PaywallResult); it also clears paywallDisplayed and starts
	 * tracking, which finish() stops.
	 */
	private void initPaywallLauncher() {
		paywallLauncher = new PaywallActivityLauncher(this, this);
    	paywallDisplayed = false;
		startTracking();
	}

	
	/**
	 * Non-cancelable so the user must press OK, which sends 3004 to onDialogResult; that schedules
	 * the upgrade check and closes the activity.
	 */
	private void showUpgradeSuccessDialog(String confirmationMsg) {
        String titleMsg = "Subscription upgrade successful";
		final BaseDialogFragment okDlg = OkDialog.makeOkDialog(titleMsg, confirmationMsg);
        okDlg.setCancelable(false);
        okDlg.setTargetCallback(this, UPGRADED_SUBSCRIPTION_SUCCESS_RC);
        okDlg.show(getSupportFragmentManager(), "subscription-upgraded");
	}

	
	/**
	 * Non-cancelable; OK sends 3002 to onDialogResult, which finishes the activity.
	 */
	private void showPurchaseSuccessDialog(String confirmationMsg) {
        String titleMsg = "Subscription purchase successful";
		final BaseDialogFragment okDlg = OkDialog.makeOkDialog(titleMsg, confirmationMsg);
        okDlg.setCancelable(false);
        okDlg.setTargetCallback(this, NEW_SUBSCRIPTION_PURCHASED_RC);
        okDlg.show(getSupportFragmentManager(), "subscription-purchased");
	}
	
	
	/**
	 * Sets no callback itself and returns the fragment so callers that must exit afterwards can
	 * attach SHOW_DIALOG_AND_EXIT_RC; without that the dialog just closes and the activity stays.
	 */
	private BaseDialogFragment showProblemDialog(String msg) {
		final BaseDialogFragment okDlg = OkDialog.makeOkDialog("Problem with subscription", msg);
        okDlg.show(getSupportFragmentManager(), "subscription-problem");
        return okDlg;
	}
	
	
	/**
	 * Hides the help launcher on pause and shows it on resume; it only logs when the helper
	 * singleton is null.
	 */
	private void showHideIntercomLauncher(boolean doShow) {
		if (null != PWIntercomHelper.getSingleton()) {
			PWIntercomHelper.showLauncher(TAG, doShow);
		} else {
			CLogger.log(TAG, Log.ERROR, "RSA.showHideIntercomLauncher -- AppClient was null!");
		}
	}


	/**
	 * Shows a yes/no offer whose answer comes back as 3003: OK sets upgradeAccepted and calls
	 * requestUpgrade, cancel finishes.
	 */
	private void showUpgradeOfferDialog(String titleMsg, String confirmationMsg) {
		final BaseDialogFragment confirmDlg = YesNoDialog.makeYesNoDialog(titleMsg, confirmationMsg, false);
		confirmDlg.setTargetCallback(this, EXISTING_SUBSCRIPTION_ATTEMPTUPGRADE_RC);
		confirmDlg.show(getSupportFragmentManager(), "subscription-upgrade-offer");
	}
	

	/**
	 * Shows an indefinite snackbar whose OK action does nothing except dismiss it; any exception
	 * while building it is logged.
	 */
	private void showOfflineSnackbar() { 
		try {
			View.OnClickListener noOp = new NoOpClickListener();
			AppUtils.makeSnackbarWithAction(this, getResources().getString(R.string.subscription_internet_offline), Snackbar.LENGTH_INDEFINITE, "OK", noOp);
		} catch (Exception x) {
			CLogger.logWithPriority(TAG, Log.ERROR, "showOfflineSnackbar -- problem: ", x);
		}
	}

	
    /**
     * Listener used only so the snackbar has an action button.
     */
    private static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        	// no op
        }
    }
    
    
    /**
     * Always returns true, so every isLoggingEnabled guard in this class passes.
     */
    private boolean isLoggingEnabled() {
    	return true;
    }


    /**
     * Starts one update round: clear login flags, start the session login check whose answer
     * arrives in onLoginResult, and start the wait timer that the login callbacks cancel.
     */
    private void updateBillingPurchases() {
		resetLoginFlags();

		// the login check result arrives via onLoginResult
        PWLoginActivity.startSessionLogin("RSA");

        startWaitTimer();

        RevenueCatHelper.logMessage(Log.INFO, "RSA.updateBillingPurchases -- checking PW login; then starting update sequence");
    }


    /**
     * Applies customer info to billingModel, writing into billingState, and then updates the
     * status text; returns false for null info or a null model, and true when the model was
     * updated while finishing or when the GUI step ran or was posted.
     */
    private boolean updateCustomerInfo(CustomerInfo custInfo) {
    	
        CLogger.log(TAG, Log.DEBUG, "RSA.updateCustInfo -- starting...");

        // Callers must be on the main thread.
        ThreadPreconditions.checkOnMainThread();

    	if (null == custInfo) {
    		return false;
    	}
    	
    	if (billingModel == null) {
			RevenueCatHelper.logMessage(Log.ERROR, "RSA.updateCustInfo -- Billing model was null. Exiting");
			return false;
    	}

    	// The model is updated even when the activity is finishing, so later reads stay current.
    	billingModel.updateFromCustomerInfo(custInfo, billingState);

        if (isFinishing()) {
    		return true;
    	}
    	
    	// When already on the main thread the GUI step runs inline; only otherwise is it posted,
    	// and a null handler then yields false.
    	final boolean runImmediately = AppUtils.isOnMainThread();
    	
        final Handler mainHandler = runImmediately ? null : BaseBillingActivity.getMainHandler();
        final Runnable task = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-updateCustInfo-GUI";

    		@Override
    		public void run() {
    			try {
    				if (null == billingState || null == billingModel) {
    					return;
    				}
    				// With a renewing product the status label is left unchanged.
    				if (billingModel.hasRenewingProduct()) {
    					return;
    				}
    				setCurrentState("Customer info updated");
				} catch (Exception x) {
					CLogger.logWithPriority(RUNNABLE_TAG, Log.ERROR, "problem: ", x);
				}
			}
    	};
    	
        // run directly if so configured
        if (runImmediately) {
        	task.run();
        	return true;
        }
    	
    	if (null == mainHandler) {
            RevenueCatHelper.logMessage(Log.ERROR, "RSA.updateCustInfo -- handler was null. Failed to update buttons!");
    	} else {
    		return mainHandler.post(task);
    	}
    	
    	return false;
    }
    
    
    /**
     * Maps null to "" and writes to the view only when currentState was null before this call; for
     * example, setupScreen shows "(please wait)", and a later "Offerings received" updates the
     * field but not the view.
     */
    private void setCurrentState(String newState) {
    	boolean fistRun = (null == currentState);
    	currentState = (null == newState) ? "" : newState;
    	if (fistRun && (null != currentStateView)) {
    		currentStateView.setText(currentState);
    	}
    }


	/**
	 * Each entry must be a String key, optionally followed by "^" and more text that is cut off;
	 * for example "BillingPurchases^x" becomes "BillingPurchases" and reloads the stored billing
	 * status. The loop stops at the first match, and a null or empty list does nothing.
	 */
	private void handleBillingUpdate(ArrayList updateList) {
    	ArrayList updateKeyList = updateList;
    	String curFindableItem;
    	int upperCount = (null == updateKeyList) ? 0 : updateKeyList.size();
    	
    	if (0 != upperCount) {
    	
    	for (int i = 0; i < upperCount; i++) {
    		curFindableItem = (String) updateKeyList.get(i);
    		int delimiterPos = curFindableItem.indexOf("^");
    		if (-1 != delimiterPos) {
    			curFindableItem = curFindableItem.substring(0, delimiterPos);
    		}
    		if ("BillingPurchases".equals(curFindableItem)) {
    			// handle an update coming through prefs
    			if (null != billingModel) {
        			billingModel.loadStoredStatus();
    			}
    			break;
    		}
    	} // end of -for-
    	
    	} // end of -if something on list-
    }

    
    /**
     * These static helpers give the anonymous runnables and callbacks explicit access to this
     * instance's fields and private methods.
     */
    static AddEmailRequestResult getAddEmailResult(RecommendedSubscriptionActivity that) {
    	return that.addEmailResult;
    }

    
    static void setPaywallDisplayed(RecommendedSubscriptionActivity rsa, boolean doSet) {
    	rsa.paywallDisplayed = doSet;
    }
    
    
    static void setAddEmailResult(RecommendedSubscriptionActivity that, AddEmailRequestResult newResult) {
    	that.addEmailResult = newResult;
    }
	

	static void setUpgradeSucceeded(RecommendedSubscriptionActivity that, boolean doSet) {
		that.upgradeSucceeded = doSet;
	}

	
	static void runGuiOfferingsSuccess(RecommendedSubscriptionActivity that) {
		that.handleOfferingsForGui();
	}


	static void postDelayedBillingUpdateFor(RecommendedSubscriptionActivity rsa, long delay) {
		rsa.postDelayedBillingUpdate(delay);
	}


	static boolean requestOfferingsFor(RecommendedSubscriptionActivity rsa) {
    	return rsa.requestOfferings();
	}


	static BaseDialogFragment problemDialogFor(RecommendedSubscriptionActivity rsa, String errMsg) {
		return rsa.showProblemDialog(errMsg);
	}


	static boolean isLoggingEnabledFor(RecommendedSubscriptionActivity rsa) {
		return rsa.isLoggingEnabled();
	}


	static boolean updateCustomerInfoFor(RecommendedSubscriptionActivity rsa, CustomerInfo custInfo) {
		return rsa.updateCustomerInfo(custInfo);
	}


	static boolean isPaywallDisplayed(RecommendedSubscriptionActivity rsa) {
		return rsa.isPaywallDisplayed();
	}


	private boolean isPaywallDisplayed() {
		return this.paywallDisplayed ;
	}


	/**
	 * Registers for DataManager updates, which arrive in update(); a missing manager is turned
	 * into an exception that is caught and logged.
	 */
	private void addObserver() {
		try {
			DataManager dm = DataManager.getInstance();
			if (dm != null) {
				dm.addObserver(this);
			} else {
			 throw new FragmentStateException("RSA.addObserver --  Unable to setup observer -- ClientDataManager not setup!");
			}
		} catch (Exception x) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RSA.addObserver -- failed to add RSA as DM-observer", x);
		}
	}


	/**
	 * Sets RESULT_OK first, so even with no dialog the caller gets OK; a null product, a free
	 * product or an empty title shows nothing and leaves the activity open, and otherwise the
	 * upgrade-success dialog (3004) is used.
	 */
	private void showExistingSubscriptionDialog(ForecastProduct existingProduct) {
		setResult(Activity.RESULT_OK);

		String existingProductName = (null == existingProduct) 
									? ""
									: (existingProduct.isFree() ? "" : existingProduct.getTitle());
		if (TextUtils.isEmpty(existingProductName)) {
			return;
		}
		String confirmationMsg = getResources().getString(R.string.subscription_existing_subscription_match, existingProductName);
		if (isLoggingEnabled()) {
		    RevenueCatHelper.logMessage(Log.INFO, confirmationMsg);
		}
		showUpgradeSuccessDialog(confirmationMsg);
	}



	/**
	 * Marks the result OK and shows the purchase dialog (3002), whose OK simply finishes.
	 */
	private void showPurchaseConfirmed() {
		setResult(Activity.RESULT_OK);

		String confirmationMsg = getResources().getString(R.string.subscription_purchase_confirmed);
		if (isLoggingEnabled()) {
		    RevenueCatHelper.logMessage(Log.INFO, confirmationMsg);
		}
		showPurchaseSuccessDialog(confirmationMsg);
	}
	
	
	/**
	 * Uses the same confirmation text as a purchase, but through the upgrade dialog (3004) so
	 * closing it schedules the upgrade check.
	 */
	private void showUpgradeConfirmed() {
		setResult(Activity.RESULT_OK);

		String confirmationMsg = getResources().getString(R.string.subscription_purchase_confirmed);
		if (isLoggingEnabled()) {
		    RevenueCatHelper.logMessage(Log.INFO, confirmationMsg);
		}
		showUpgradeSuccessDialog(confirmationMsg);
	}



	/**
	 * Records reachability in networkAvailable and returns true when offline, after showing the
	 * snackbar; callers decide whether to stop.
	 */
	private boolean displaySnackbarIfOffline(String caller) {
		final boolean isNetReachable = PWConnectionHelper.isNetworkAvailable();
		boolean retFlg = false;
		networkAvailable = isNetReachable;
		if (!isNetReachable) {
			showOfflineSnackbar();
			retFlg = true;
		}
		if (retFlg) {
			RevenueCatHelper.logMessage(Log.WARN, "RSA.displaySnackbarIfOffline -- no networking; caller: " + caller);
		}

		return retFlg;
	}


	/*

        UI interaction.
        
	*/


    private void finishIfRequested(String sourceTag) {
		// Finishes only when a paywall cancel set finishRequested and the activity is not already
		// finishing; onResume calls this, so closing happens once the paywall screen is gone.
		if (isFinishRequested() && !isFinishing()) {
			finish();
		}
	}

	
	private String getBillingEmail() {
		// Empty or missing here means no email can be attached, which blocks offerings and fails
		// onOfferingsUpdated.
		return SettingsManager.getSettingAsStringWithConversion("Billing_UserEmail");
	}


	/**
     * Reads the preselected product from the launching intent.
     */
    
	private void readProductSelection() {
		// clear old one first
		productSelection = null;

		// Leaves productSelection null when there is no intent or the extra is missing or empty.
		Intent myIntent = getIntent();
        if (null != myIntent) {
			
        	String productName = myIntent.getStringExtra("com.evledor.billing.product.selection");
            if (!TextUtils.isEmpty(productName)) {
				productSelection = productName;
            }
		}
	}


	/**
	 * Strips the suffix from the selection, maps it to a product and looks up its offering;
	 * recommendedProduct is overwritten even when billingState is null, and the offering is null
	 * whenever the product or its offering is unknown.
	 */
	private Offering getRecommendedOffering() {
		String pwProductName4Matching = stripProductSuffix(productSelection);
        Offering offering = null;
		recommendedProduct = ForecastProduct.fromProductName(pwProductName4Matching);

		if (null != billingState) {
			offering = billingState.getOffering(recommendedProduct);
		}

		return offering;
	}


	/**
	 * Cuts at the first underscore: "a_b_c" becomes "a", a name without "_" is returned unchanged
	 * and null stays null.
	 */
	private String stripProductSuffix(String nameToStrip) {
		String retVal = nameToStrip;
		if (null != retVal) {
			int suffixPos = retVal.indexOf("_");
			if (-1 != suffixPos) {
				retVal = nameToStrip.substring(0, suffixPos);
			}
		}
		return retVal;
	}


    /**
     * Decides the next screen once offerings are stored: the paywall when the best status is free,
     * or expired and one-off; otherwise an upgrade offer when no paywall is showing and no upgrade
     * was accepted or succeeded; otherwise the upgrade confirmation if upgradeSucceeded. For
     * example, a paid, expired, non-one-off status leads to the offer.
     */
    private void handleOfferingsForGui() {

		ThreadPreconditions.checkOnMainThread();

		if (isFinishing()) {
    		RevenueCatHelper.logMessage(Log.DEBUG, "RSA.guiOfferingsSuccess --  -- activity exiting; skipping gui updates");
    		return;
    	}

        RevenueCatHelper.logMessage(Log.DEBUG, "RSA.guiOfferingsSuccess --  -- starting...");

        if (billingState == null) {
    		RevenueCatHelper.logMessage(Log.ERROR, "RSA.guiOfferingsSuccess --  -- mBillingState was null. Exiting!");
    		return;
	    }
    	
    	if (billingModel == null) {
    		RevenueCatHelper.logMessage(Log.ERROR, "RSA.guiOfferingsSuccess --  -- mBillingModel was null. Exiting!");
    		return;
    	}
    	
    	billingState.hasPurchasedIdentifiers();

    	boolean hasActiveEntitlement = billingModel.hasEntitlementId();
    	boolean hasPaidSubscription = billingModel.hasRenewingProduct();
    	// A mismatch is only logged; the flow continues using the best status.
    	if (hasActiveEntitlement != hasPaidSubscription) {
    		RevenueCatHelper.logMessage(Log.ERROR, "RSA.guiOfferingsSuccess -- hasActiveEntitlement["
    																+ hasActiveEntitlement 
    																+ "] != hasPaidSubscription["
    																+ hasPaidSubscription 
    																+ "]; user cancelled, -or- logic error?");
    	}

    	setCurrentState("Offerings received");

    	// A null best status, or a status without a product, ends here with the wait screen still
    	// showing.
    	SubscriptionStatus mostValuablePurchase = billingModel.getBestStatus();
    	
    	if (null != mostValuablePurchase) {
    		
	    	ForecastProduct curSelectedProduct = mostValuablePurchase.getProduct();
	    	if (null == curSelectedProduct) {
	    		RevenueCatHelper.logMessage(Log.ERROR, "RSA.guiOfferingsSuccess -- product was null. Exiting.");
	    		return;
	    	}
	    	boolean isFreeProduct = curSelectedProduct.isFree() ;
	    	boolean isExpired = (null == mostValuablePurchase) ? true : mostValuablePurchase.isExpired();
	    	boolean isOneOffPurchase = (null == mostValuablePurchase) ? false : mostValuablePurchase.isOneOff();
			// This reduces to isFreeProduct or (isExpired and isOneOffPurchase).
			boolean doShowPaywall = ((isFreeProduct || isExpired) && isOneOffPurchase) || isFreeProduct;
	    	boolean doStartUpgrade = !isPaywallDisplayed() && !upgradeAccepted && !upgradeSucceeded;
	
			RevenueCatHelper.logMessage(Log.DEBUG, "RSA.guiOfferingsSuccess --  -- done");
	    	
			// stop wait screen here
			setWaitScreen(false);
			if (doShowPaywall && !paywallDisplayed) {
		
				launchPaywall();
		
			} else if (doStartUpgrade) {
		
	            offerProductUpgrade(curSelectedProduct);
		
			} else {
			 	// upgrade success
				if (upgradeSucceeded) {
					showUpgradeConfirmed();
				}
				// otherwise do nothing
			}

  		} else {
			RevenueCatHelper.logMessage(Log.ERROR, "RSA.guiOfferingsSuccess -- purchase was null. Exiting.");
			return;
    	}

			
    }


	/**
	 * Refuses to launch, with a problem dialog, for an anonymous user, for a selection with no
	 * matching offering and when no email is stored, checked in that order; otherwise it clears
	 * paywallDisplayed and lets the launcher report whether the paywall appeared.
	 */
	private void launchPaywall() {
	
		if (null != billingState) {

	  		String logMsg = null, userMsg = null;
	  		
	        Resources subscriptionResourceRef = getResources();
	        
	        if (RevenueCatHelper.isAnonymous2()) {
	        	logMsg = subscriptionResourceRef.getString(R.string.subscription_anonymous_user);
	        	userMsg = logMsg;
	        	if (isLoggingEnabled()) {
		            RevenueCatHelper.logMessage(Log.ERROR, logMsg);
		        }
	        	showProblemDialog(userMsg);
				return;
	        }
	
	       	Offering curOffering = getRecommendedOffering();
	    	if ((null == curOffering) || (null == recommendedProduct)) {
	    		logMsg = subscriptionResourceRef.getString(R.string.subscription_no_matching_offering);
	    		userMsg = logMsg;
	    		if (isLoggingEnabled()) {
		            RevenueCatHelper.logMessage(Log.ERROR, logMsg);
		        }
	        	showProblemDialog(userMsg);
				return;
	    	}
	
	    	if (!RevenueCatHelper.hasStoredEmail()) {
	    		logMsg = subscriptionResourceRef.getString(R.string.subscription_no_email);
	    		userMsg = logMsg;
	    		if (isLoggingEnabled()) {
		            RevenueCatHelper.logMessage(Log.ERROR, logMsg);
		        }
	        	showProblemDialog(userMsg);
				return;
	    	}
	
			// With no launcher nothing is shown and the only trace is the log line below.
			boolean doUseLauncher = (null != paywallLauncher);
	    	paywallDisplayed = false;
			if (doUseLauncher) {
				paywallLauncher.launchIfNeeded(curOffering.getIdentifier(), curOffering, null, true, true,
						new PaywallDisplayCallback() {
							@Override
							public void onPaywallDisplayResult(boolean result) {
								// The paywall counts as displayed only from this callback, which
								// handleOfferingsForGui and later rounds read to avoid showing it
								// twice.
								setPaywallDisplayed(RecommendedSubscriptionActivity.this, result);
								if (result) {
									Tracking.trackPaywallViewed(
											SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId"),
											curOffering.getIdentifier());
								}
								if (isLoggingEnabledFor(RecommendedSubscriptionActivity.this)) {
									RevenueCatHelper.logMessage(Log.INFO, "RSA.launchPaywall -- paywall displayed: " + isPaywallDisplayed(RecommendedSubscriptionActivity.this));
								}
							}
						});
			}
	        if (isLoggingEnabled()) {
		        RevenueCatHelper.logMessage(Log.INFO, "RSA.launchPaywall -- launcher used: " + doUseLauncher);
		    }
	    }
	}



	private void hideLoadingState() {
		setWaitScreen(false);
	}


	/**
	 * Offers the recommended product only when its code is greater than the current product's; for
	 * example, recommended code 2 against current 3 is suppressed, and the existing-subscription
	 * dialog is shown instead.
	 */
	private void offerProductUpgrade(ForecastProduct currentProduct) {
		String logMsg = null, userMsg = null;
		
		Resources subscriptionResourceRef = getResources();
		String currentProductTitle = (currentProduct == null) ? "current" : currentProduct.getTitle();
		
		// Called to refresh recommendedProduct; the returned offering is not needed here.
		getRecommendedOffering();
		if (null == recommendedProduct) {
			logMsg = subscriptionResourceRef.getString(R.string.subscription_no_matching_offering);
			userMsg = logMsg;
			if (isLoggingEnabled()) {
		        RevenueCatHelper.logMessage(Log.ERROR, logMsg);
		    }
	    	showProblemDialog(userMsg);
			return;
		}

		String productTitle = recommendedProduct.getTitle();
		// This local product is rebuilt from the title and shadows the field for the rest of the
		// method.
		ForecastProduct recommendedProduct = ForecastProduct.fromProductName(productTitle);

		// only offer the recommended product if it is superior to the existing one
		boolean suppressRecommendation = (recommendedProduct.getCode() <= currentProduct.getCode());
		if (suppressRecommendation) {
			RevenueCatHelper.logMessage(Log.DEBUG, "RSA.offerProductUpgrade --  -- Suppressing upgrade as current product{" + currentProduct
																									+ "} >= recommended product{"
																									+ recommendedProduct
																									+ "}");
			// not an upgrade, suppressing
			showExistingSubscriptionDialog(currentProduct);
			return;
		}
		
		String titleMsg = subscriptionResourceRef.getString(R.string.subscription_existing_subscription_title);
   		String confirmationMsg = subscriptionResourceRef.getString(R.string.subscription_existing_subscription_upgrade, currentProductTitle, productTitle);
   		if (isLoggingEnabled()) {
	        RevenueCatHelper.logMessage(Log.INFO, confirmationMsg);
	    }
		showUpgradeOfferDialog(titleMsg, confirmationMsg);
	}


	/**
	 * Sets billingUpdatePending, shows the wait screen and reruns updateBillingPurchases after the
	 * delay; purchases use 0 and restores use BILLING_UPDATE_DELAY_MSEC, that is 10000 ms. Without
	 * a handler nothing is scheduled and the wait screen is left unchanged.
	 */
	private void postDelayedBillingUpdate(long delayMsec) 
	{
		
		billingUpdatePending = true;
		Handler mainHandler = BaseBillingActivity.getMainHandler();

		Runnable task = new Runnable() {

			private static final String RUNNABLE_TAG = "GSBA-delayedBillingUpdate";

			@Override
			public void run() {
				CLogger.log(TAG, Log.INFO, "trying to update purchases");
				updateBillingPurchases();
			}
		};
		
		if (null != mainHandler) {
			setWaitScreen(true);
			mainHandler.postDelayed(task, delayMsec);
		} else {
			CLogger.log(TAG, Log.ERROR, "RSA.postDelayedBillingPurchaseUpdate -- handler was null. Failed to post!");
		}
	}


	/**
	 * Clearing the flag lets a later round show the paywall again; the caller also requests
	 * finishing.
	 */
	private void onPaywallCancelled() {
		paywallDisplayed = false;
		if (isLoggingEnabled()) {
			RevenueCatHelper.logMessage(Log.INFO, "RSA.pwPaywallCancelled -- user cancelled");
		}
	}


	/**
	 * The order matters: the result defaults to CANCELED until a success path sets OK, the product
	 * selection is read before offerings are matched, the views are found before setCurrentState
	 * and setWaitScreen touch them, and the launcher exists before the first round can reach
	 * launchPaywall.
	 */
	@Override
	protected void setupScreen(Bundle savedInstanceState)
	{
		startAppRating();
		
		setupActionBar();
		
		setupMenu();

		setResult(Activity.RESULT_CANCELED);

		readProductSelection();
		
		waitProgress = (ProgressBar) findViewById(R.id.screen_wait);

		mainScreen = findViewById(R.id.screen_main);

		currentStateView = (AppCompatTextView) findViewById( R.id.b_currentstate_value );
		setCurrentState( "(please wait)");
		
		initPaywallLauncher();
		
		// show wait
		setWaitScreen(true);
		
		queryPurchasesIfConnected();
    }


    /**
     * When offline it only hides the wait screen and stops; nothing retries automatically, so the
     * snackbar is the only signal.
     */
    public void queryPurchasesIfConnected() {
		// Check if networking works

		boolean doDisplaySnackbar = displaySnackbarIfOffline("queryPuchasesIfConnected");

		if (doDisplaySnackbar) {
			setWaitScreen( false );
			// stop here
			return;
		}

		// call the next one
		updateBillingPurchases();
	}



	/**
	 * Returns NOT_LOGGED_IN before login, ADDED when an email is already stored, and ADDING only
	 * when addEmailCode returns 1; a sync in progress, a blank billing email, a result of -1 or
	 * any other code all give UNKNOWN.
	 */
	public synchronized AddEmailRequestResult requestAddEmail() {
	    AddEmailRequestResult retRes = AddEmailRequestResult.UNKNOWN;
	    
		if (!loggedIn) {
			retRes = AddEmailRequestResult.NOT_LOGGED_IN;
			return retRes;
		}

		// check if our email has already been added
	    boolean hasEmail = RevenueCatHelper.hasStoredEmail();
		if (hasEmail) {
			retRes = AddEmailRequestResult.ADDED;
			emailAdding = false;
            RevenueCatHelper.logMessage(Log.INFO, "RSA.rcRequestAddEmail -- email already added");
            return retRes;
		} else if (RevenueCatHelper.isSyncInProgress()) {
			RevenueCatHelper.logMessage(Log.INFO, "RSA.rcRequestAddEmail -- syncInProgress?");
			return retRes;
		}
		
		String userEmail = getBillingEmail();
		if (!TextUtils.isEmpty(userEmail)) {
			// good to go
			emailAddSucceeded = false;
			emailAddFailed = false;
	        RevenueCatHelper.logMessage(Log.INFO, "RSA.rcRequestAddEmail -- about to add email");
			int addResult = RevenueCatHelper.addEmailCode(this, userEmail);
			if (-1 == addResult) {
				return retRes;
			}
			emailAdding = (1 == addResult);
			if (!emailAdding) {
				// not really adding anymore then
				return retRes;
			}
		} else {
            RevenueCatHelper.logMessage(Log.INFO, "RSA.rcRequestAddEmail -- userEmail is currently null");
            return retRes;
        }
		// email is being added
        retRes = AddEmailRequestResult.ADDING;
        
        return retRes;
	}


	/**
	 * Receives the launcher's result and hands it to handlePaywallResult.
	 */
	@Override
	public void onActivityResult(PaywallResult payRet) {
		// the only data sent back by the Paywall
		handlePaywallResult(payRet);
	}


	@Override
	public synchronized void onPurchaseError(PurchasesError purchaseError) {
		cancelWaitTimer();
		if (loginAttempted) {
			loginFailed = true;
			RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcLoginFailure -- problem with login: " + purchaseError.toString());
		} else {
			throw new IllegalStateException("RSA.rcLoginFailure -- login failure without login attempt! Huh?");
		}
    	setWaitScreen(false);
	}


    /**
     * Needs the model's plan id and a matching store product in the recommended offering; when
     * both are found it asks for a subscription change from the active entitlement with prorated
     * charging and returns true, otherwise it returns false and nothing happens.
     */
    public boolean requestUpgrade() {
		boolean retResState = false;
		String activeEntitlementId = null, selProductPlanId = null;
	
		if (null != billingModel) {
			activeEntitlementId = billingModel.getEntitlementId();
			billingModel.getEntitlement();
			selProductPlanId = billingModel.getProductPlanId();
			billingModel.getPlanDuration();
		}

		GoogleStoreProduct curStoreProduct = null;
	
		if (null == billingState) {
	
			RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcRequestUpgrade -- BillingState was null");

		} else if (null != selProductPlanId) {
			Offering offering = getRecommendedOffering();
			curStoreProduct = billingState.getGoogleStoreProduct(offering, selProductPlanId);
		}
		
		if (null != curStoreProduct) {
			RevenueCatHelper.changeSubscriptionWithMode(this, activeEntitlementId, curStoreProduct, GoogleReplacementMode.CHARGE_PRORATED_PRICE);
			retResState = true;
		}
		
		return retResState;
	}


	/**
     * call this to signal that the activity will exit at the first possible time
     */
	protected void setFinishRequested() {
    	finishRequested = true;
	}
    
    
	/**
	 * A TIMEOUT answer hides the wait screen and finishes; every other answer, whatever
	 * loginStatus is, goes on to requestLogin, and when that fails to post the wait screen is
	 * hidden and the activity stays open.
	 */
	@Override
	public void onLoginResult( LoginResult responseSource, boolean loginStatus, String errorMsg ) {
    	
		RevenueCatHelper.logMessage(Log.INFO, "RSA.onLoginResult -- PW login-check result; src: " + responseSource 
				+ " received; success? " + loginStatus);
	
    	loginChecked = loginStatus;
    	
		// Check if networking works; warn the customer if not connected
		displaySnackbarIfOffline( "onLoginResult" );

		boolean requestTimedOut = (LoginResult.TIMEOUT == responseSource);
		boolean reUseResult = (LoginResult.NO_RESULT == responseSource);

		// if the login check timed out...
		if (requestTimedOut) {
			setWaitScreen(false);
			finish();
		} else if (!requestLogin()) {
            RevenueCatHelper.logMessage(Log.ERROR, "RSA.onLoginResult -- rcRequestLogin failed!");
    		setWaitScreen(false);
        }
	}


	/**
	 * Treats this error as a failed upgrade: a user cancellation finishes the activity, and any
	 * other error shows its message in a problem dialog whose OK finishes. Off the main thread
	 * with no handler the GUI step is skipped, but upgradeFailed is still set.
	 */
	@Override
	public void onRestoreError(PurchasesError error) {
		boolean userCancelled = (PurchasesErrorCode.PurchaseCancelledError == error.getCode());
		final boolean isCancelled = userCancelled;
		final boolean runImmediately = AppUtils.isOnMainThread();
		
        final Handler mainHandler = runImmediately ? null : BaseBillingActivity.getMainHandler();
        final Runnable task = new Runnable() {

        	private static final String RUNNABLE_TAG = "RSA-rcUpgradeFailure";

        	@Override
        	public void run() {
        		setWaitScreen(false);
        		if (isCancelled) {
        			finish();
        		} else {
        			String errMsg = error.getMessage();
        			showProblemDialog(errMsg)
        			.setTargetCallback(RecommendedSubscriptionActivity.this, SHOW_DIALOG_AND_EXIT_RC);
        		}
        	}

        };

        // run directly if so configured
        if (runImmediately) {
        	task.run();
        } else if (null != mainHandler) {
        	mainHandler.post(task);
        }

	    try {
		upgradeFailed = true;
		
		RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcUpgradeFailure -- failed to purchase: " + error.toString());
		
		} catch (Exception x) {
			RevenueCatHelper.logError(Log.ERROR, "RSA.rcUpgradeFailure -- problem: ", x);
		}
	}


	@Override
	protected String getActionBarTitle() {
		// Title shown in the action bar.
		return "Upgrade";
	}


	@Override
	public synchronized void onOfferingsReceived( Offerings offerings ) {


		if (!RevenueCatHelper.isAppUserIdValid()) {
            hideLoadingState();
			return;
		}
		

    	boolean hasBooleanValue = (null != offerings);
    	
    	// offeringsPending is false while the offerings are processed and true again only if the
    	// GUI task was queued.
    	offeringsPending = false;
    	
		RevenueCatHelper.logMessage(Log.INFO, "RSA.rcOfferingsSuccess -- got offerings? " + hasBooleanValue);

        if (!hasBooleanValue) {
        	// nothing to do, logging as appropriate
            RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcOfferingsSuccess -- no offerings, so no pricing update!");
            hideLoadingState();
        } else {
			try {
	            offerings.getAll();
				// Reset first so offerings from an earlier round do not survive.
				billingState.reset();
	            Offering offering = offerings.getCurrent();
	            billingState.setCurrentOffering(offering);
	
				ArrayList<ForecastProduct> productList = ForecastProduct.getProducts();
	            
	            String keyResultStr;
				
				/*
					Store the monthly and annual pricing for each paid product.
				*/
	            if (null != productList) {
	            		
	            	for (ForecastProduct aProduct : productList) {
	            		// skip FREE
	            		if (aProduct.getCode() <= ForecastProduct.FREE.getCode()) {
	            			continue;
						}
						String rcOfferingId = aProduct.rcOfferingIdentifier();

						// get offering
						Offering curOffering = (null != rcOfferingId) ? offerings.get(rcOfferingId) : null;
						
						// A product without an offering is skipped and never gets a price label,
						// so getRecommendedOffering returns null for it.
						if (null == curOffering) {
							rcOfferingId = (null == rcOfferingId) ? "-null-offerId-" : rcOfferingId;
				            RevenueCatHelper.logMessage(Log.WARN, "RSA.rcOfferingsSuccess -- no offering for: " + rcOfferingId);
							continue;
						}
						
						billingState.addOffering(aProduct, curOffering);
	            		
	            		// The label stays "MISSING" when there is no monthly package or product; a
	            		// formatted price ending in ".00" loses those three characters, so "$9.00"
	            		// becomes "$9" and "$9.99" is kept.
	            		String formattedPrice = "MISSING";

	            		// monthly pricing
	            		try {
							if (null != curOffering.getMonthly()) {
								StoreProduct monthlyStoreProduct = curOffering.getMonthly().getProduct();
								if (null != monthlyStoreProduct) {
									formattedPrice = monthlyStoreProduct.getPrice().getFormatted();
									if (formattedPrice.endsWith(".00")) {
										int endIdx = formattedPrice.length() - 3;
										formattedPrice = formattedPrice.substring(0, endIdx);
									}
								} else {
									RevenueCatHelper.logMessage(Log.WARN, "RSA.rcOfferingsSuccess -- no monthly product for: "
																		   + curOffering.toString());
								}
							}
							billingState.putProductLabel(aProduct, formattedPrice);
							} catch (Exception x) {
								RevenueCatHelper.logError(Log.ERROR, "RSA.rcOfferingsSuccess -- problem with monthly pricing: ", x);
							}
						// annual pricing
	            		try {
	            			// The annual price gets the same ".00" trimming, but is stored only
	            			// when an annual product exists.
	            			if (null != curOffering.getAnnual()) {
	            				StoreProduct curStoreProduct;
	            				curStoreProduct = curOffering.getAnnual().getProduct();
								if (null != curStoreProduct) {
									keyResultStr = curStoreProduct.getPrice().getFormatted();
									if (keyResultStr.endsWith(".00")) {
										int endIdx = keyResultStr.length() - 3;
										keyResultStr = keyResultStr.substring(0, endIdx);
									}
									billingState.putProductIdentifier(aProduct, keyResultStr);
								} else {
									RevenueCatHelper.logMessage(Log.WARN, "RSA.rcOfferingsSuccess -- no annual product for: "
																		   + curOffering.toString());
								}
	            			}
						} catch (Exception x) {
							RevenueCatHelper.logError(Log.ERROR, "RSA.rcOfferingsSuccess -- problem with annual pricing: ", x);
						}

	            	} // end of -for loop-
	            }

			} catch (Exception x) {
                String errMsg = x.getMessage();
                errMsg = (null == errMsg) ? "-null-errMsg-" : errMsg;
				RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcOfferingsSuccess -- problem updating state: " + errMsg);												
			}

			try {
				// update the GUI
				Runnable task = new Runnable() {

					@Override
					public void run() {
						runGuiOfferingsSuccess(RecommendedSubscriptionActivity.this);
					}

				};

				Handler mainHandler = BaseBillingActivity.getMainHandler();
				if (null != mainHandler) {
					offeringsPending = mainHandler.post(task);
				}
			} catch (Exception x) {
                String errMsg = x.getMessage();
                errMsg = (null == errMsg) ? "-null-errMsg-" : errMsg;
				RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcOfferingsSuccess -- problem updating GUI: " + errMsg);												
			}

        } // data to process

    	
	}


	@Override
	public void onCustomerInfoReceived(CustomerInfo custInfo) {
		Handler mainHandler = BaseBillingActivity.getMainHandler();
		if (null == mainHandler) {
			RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcUpgradeSuccess -- handler is null. Cannot proceed!");
		} else {
	        Runnable myRunnable = new Runnable() {
				private static final String RUNNABLE_TAG = "RSA-rcUpgradeSuccess";
				@Override
				public void run() {
					try {
						setUpgradeSucceeded(RecommendedSubscriptionActivity.this, true);
						RecommendedSubscriptionActivity.this.setWaitScreen(true);
						updateCustomerInfoFor(RecommendedSubscriptionActivity.this, custInfo);

						// to collect recently acquired subscription
						postDelayedBillingUpdateFor(RecommendedSubscriptionActivity.this, 0);
						
					} catch (Exception x) {
						RevenueCatHelper.logError(Log.ERROR, RUNNABLE_TAG + " problem: ", x);
					}
				}
			};

			mainHandler.post(myRunnable);
	        
		}
	}


	@Override
	public synchronized void onOfferingReceived(Offering offering) {
    	RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcGetOfferingSuccess -- not implemented");
	}


    @Override
	public synchronized void onProductsError(PurchasesError purchaseError) {
    	RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcGetOfferingFailure -- not implemented");
	}


    @Override
    public synchronized void onPurchaseCompleted(CustomerInfo custInfo) {
		cancelWaitTimer();
		if (loginAttempted) {
			loggedIn = true;

	        
	        Handler mainHandler = BaseBillingActivity.getMainHandler();
			if (null == mainHandler) {
		        RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcLoginSuccess -- handler is null. Cannot proceed!");
		    } else {

	            RevenueCatHelper.logMessage(Log.INFO, "RSA.rcLoginSuccess -- 'login' returned cust info: " + "-custInfo-");

		        Runnable myRunnable = new Runnable() {
					private static final String RUNNABLE_TAG = "GSBA-loginSuccess";
					@Override
					public void run() {
						try {
						    updateCustomerInfoFor(RecommendedSubscriptionActivity.this, custInfo);

				            // The email result is stored before requestOfferings runs, because
				            // requestOfferings reads it.
				            setAddEmailResult(RecommendedSubscriptionActivity.this, requestAddEmail());
						    
						    boolean handledOfferingsRetrieval = false;
						    
							AddEmailRequestResult reqResult = getAddEmailResult(RecommendedSubscriptionActivity.this);
						    if (AddEmailRequestResult.NOT_LOGGED_IN == reqResult) {
						    	RevenueCatHelper.logMessage(Log.ERROR, "GSBA-loginSuccess -- not logged in!? Exiting");
						    	return;
						    }
						    
						    boolean addingEmail = (AddEmailRequestResult.ADDING == reqResult);
						    
						    // handle offerings request
						    if (addingEmail) {
						    	handledOfferingsRetrieval = true;
						    } else {
							    handledOfferingsRetrieval = requestOfferingsFor(RecommendedSubscriptionActivity.this);
						    }
						    
						    // This is reached when no email is being added and requestOfferings
						    // did not post, for example when no email is stored; the dialog then
						    // exits through 3000.
						    if (!handledOfferingsRetrieval && !addingEmail) {
								RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcLoginSuccess -- not expecting Offerings via rcRequestAddEmail/rcRequestOfferings");
								setWaitScreen(false);
								String noEmailMsg = RecommendedSubscriptionActivity.this.getResources().getString(R.string.subscription_no_email);
								problemDialogFor(RecommendedSubscriptionActivity.this, noEmailMsg).
								setTargetCallback(RecommendedSubscriptionActivity.this, SHOW_DIALOG_AND_EXIT_RC);
								
						    }
						} catch (Exception x) {
							RevenueCatHelper.logError(Log.ERROR, "GSBA-loginSuccess -- problem in runnable: ", x);
						}
		
					}
				}; // end of -new Runnable subclass-

					mainHandler.post(myRunnable);

		    } // end of -else-

		} else {
			throw new IllegalStateException("RSA.rcLoginSuccess -- login success without login attempt! Huh?");
		}
		
    }


	@Override
	protected int getLayoutId() {
		return R.layout.activity_recommendedsubscription;
	}


	@Override
	public boolean matchesActivity(AppCompatActivity activity) {
		return (activity instanceof RecommendedSubscriptionActivity);
	}


	@Override
	public synchronized void onCustomerInfoError(PurchasesError offeringsError) {

		offeringsPending = false;

		hideLoadingState();
		
		String errMsg = offeringsError.toString();
    	
		RevenueCatHelper.logMessage(Log.ERROR, "RSA.rcOfferingsFailure -- problem with offerings: " + errMsg);
	}


	@Override
	public void finish() {
		try {
			stopTracking();
			removeObserver();
			RevenueCatHelper.invalidateCache();
			if (upgradeAccepted) {
				SettingsManager.setBillingRequested(true);
			}
		} catch (Exception x) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RSA.finish -- problem: ", x);
		}
		super.finish();
	}


	@Override
	public String getName() {
		// Identifies this activity by its log tag.
		return TAG;
	}

	
	protected boolean isFinishRequested() {
		// Set only by setFinishRequested after a paywall cancel.
		return finishRequested;
	}


	@Override
	public void onDialogResult( int requestCode, int result, Intent data ) {
		
		CLogger.log(TAG, Log.INFO, "RSA.onDialogResult -- dialog phoned home with: "
				+ "requestCode[" + requestCode + "]; resultCode[" + result + "] ; Intent: " + (null == data ? "-null-" : data.toString()));
		
		if (SHOW_DIALOG_AND_EXIT_RC == requestCode) {
			finish();
		} else if (EXISTING_SUBSCRIPTION_STOP_RC == requestCode) {
			finish();
		} else if (NEW_SUBSCRIPTION_PURCHASED_RC == requestCode) {
			finish();
		} else if (EXISTING_SUBSCRIPTION_ATTEMPTUPGRADE_RC == requestCode) {
			// Reset before reading the answer, so a result other than OK or CANCELED leaves it
			// false and the activity open.
			upgradeAccepted = false;
			
			if (Activity.RESULT_CANCELED == result) {
							
				finish();
							
			} else if (Activity.RESULT_OK == result) {
				// start the upgrade flag
				upgradeAccepted = true;
				requestUpgrade();
			}
		} else if (UPGRADED_SUBSCRIPTION_SUCCESS_RC == requestCode) {
			// The check task is created only when recommendedProduct and its name are non-null; a
			// failure is logged and the activity still finishes.
			try {
				AppClient.getInstance();
				ForecastProduct curProduct = recommendedProduct;
				if (null != curProduct) {
					String productName = curProduct.getName();
					if (null != productName) {
						AppClient.createUpgradeCheckTask(productName);
					}
				}
			} catch (Exception x) {
				CLogger.logWithPriority(TAG, Log.ERROR, "RSA.onDialogResult -- problem creating UpgradeCheck task: ", x);
			}
			finish();
		}

	}

	
    @Override
    protected void onPause() {
		super.onPause();
		
		showHideIntercomLauncher(false);

	}


	@Override
	protected void onResume() {
		super.onResume();

		showHideIntercomLauncher(true);

		finishIfRequested( "onResume" );
	}


	@Override
	public void setSubject(DataSubject subject, SourceType kind) {
        if (subject == null) {
            throw new FragmentStateException("RSA -- Cannot set a 'Null' Subject");
        }
        if (SourceType.DATA != kind)
        {
            throw new FragmentStateException("RSA.setSubject only knows about DATA");
        }

    }


	@Override
	public void update(SourceType kind, ArrayList list) {
		// handle the object
        switch (kind) {
            case DATA:

				String updateListStr = ((list == null) ? PRINTABLE_NULL : list.toString());
				if (null != list) {
					CLogger.debugTagged(TAG, "DM Update received: " + updateListStr);
					handleBillingUpdate(list);
				}
                break;
            default:
                CLogger.log(TAG, Log.WARN, "RSA.update -- ignoring update for kind: " + kind);
        }
	}


	@Override
	public void onOfferingsUpdated(Offerings offerings) {
		try {
			
			Objects.requireNonNull(billingState, "RSA.rcAddEmailSuccess -- mBillingState was null");

            String userEmail = getBillingEmail();
			if (TextUtils.isEmpty(userEmail)) {
				throw new IllegalStateException("RSA.rcAddEmailSuccess -- billing email is null/emtpy");
			}

	        emailAddSucceeded = true;
			billingState.setBillingEmail(userEmail);
			onOfferingsReceived(offerings);
			
		} catch (Exception x) {
			RevenueCatHelper.logError(Log.ERROR, "RSA.rcAddEmailSuccess -- problem: ", x);
		}
	}


	@Override
	public void onSubscriptionError( PurchasesError error )
	{
		try {

			emailAddFailed = true;

			Objects.requireNonNull(billingState, "RSA.rcAddEmailFailure -- mBillingState was null");

			billingState.setBillingEmail(null);
			onCustomerInfoError(error);

		} catch (Exception x) {
			RevenueCatHelper.logError(Log.ERROR, "RSA.rcAddEmailFailure -- problem: ", x);
		}
	}

 
	/**
	 * Cancel closes the activity on the next resume; an error is only logged and leaves the screen
	 * as it is; a purchase reruns the update at once and confirms; a restore reruns the update
	 * after 10000 ms; a null result is only logged.
	 */
	public void handlePaywallResult( PaywallResult pwResultParm ) {
		
		if (isLoggingEnabled()) {
		    RevenueCatHelper.logMessage(Log.INFO, "RSA.onActivityResult(PaywallResult) -- result received; processing...");
		}

		if (null != pwResultParm) {

			PaywallResult pwRet = pwResultParm;

			if (pwRet instanceof PaywallResult.Cancelled) {
				onPaywallCancelled();
				// close at the next resume
				setFinishRequested();
			} else if (pwRet instanceof PaywallResult.Error) {
		    	PaywallResult.Error errorResult = (PaywallResult.Error) pwRet;
				if (isLoggingEnabled()) {
                	RevenueCatHelper.logMessage(Log.ERROR, "RSA.onActivityResult(PaywallResult) -- failed with error: " + errorResult.toString());
				}

		    } else if (pwRet instanceof PaywallResult.Purchased) {
		    	
		    	handlePaywallPurchased((PaywallResult.Purchased) pwRet);
		    	
		    } else if (pwRet instanceof PaywallResult.Restored) {
		    	PaywallResult.Restored restoredResult = (PaywallResult.Restored) pwRet;
		    	if (isLoggingEnabled()) {
			        RevenueCatHelper.logMessage(Log.INFO, "RSA.onActivityResult(PaywallResult) -- restored: " + restoredResult);
			    }

                postDelayedBillingUpdate(BILLING_UPDATE_DELAY_MSEC);
			} else {
				RevenueCatHelper.logMessage(Log.WARN, "RSA.onActivityResult(PaywallResult) -- unexpected result: " + pwRet.toString());
			}
		} else {
			RevenueCatHelper.logMessage(Log.ERROR, "RSA.onActivityResult(PaywallResult) -- got a null PaywallResult from RevCat!?");
		}
	}


}
