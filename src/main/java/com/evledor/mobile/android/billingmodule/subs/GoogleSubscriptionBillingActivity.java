package com.evledor.mobile.android.billingmodule.subs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.Snackbar;
import com.evledor.client.account.LoginResult;
import com.evledor.client.account.LoginResultListener;
import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Tracking;
import com.evledor.mobile.android.bill.BaseBillingActivity;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.RevenueCatHelper;
import com.evledor.util.UserAccountHelper;
import com.evledor.util.OkDialog;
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
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import observer.DataObserver;
import observer.DataSubject;

/**
 * The SubscriptionCallback methods are handled as outcomes of this class's own requests.
 * onPurchaseCompleted and onPurchaseError answer the login. onOfferingsUpdated and
 * onSubscriptionError answer the add-email request. onOfferingsReceived and onCustomerInfoError
 * answer the offerings fetch. onOfferingReceived and onProductsError answer the placement request,
 * and onCustomerInfoReceived and onRestoreError answer a subscription change. Several of these are
 * synchronized and share this activity's monitor with requestAddEmail.
 */
public class GoogleSubscriptionBillingActivity extends BaseBillingActivity implements DataObserver, SubscriptionCallback,
                                                                                     PaywallResultHandler,
                                                                                     BaseDialogFragment.ResultListener,
                                                                                     LoginResultListener {

    /**
     * Delay of 10,000 ms (10 s) before purchases are reloaded after a paywall restore; purchases
     * and subscription changes pass a delay of 0 instead.
     */
    private static final long BILLING_UPDATE_DELAY_MSEC = 10000L;
    /**
     * -1 serves both as the "no current selection" index for the change dialogs and as the
     * not-found result of String.indexOf in extractProductName, so it must stay -1.
     */
    private static final int BAD_INDEX = -1;
    /**
     * Request codes tag each dialog's callback so onDialogResult can tell the answers apart, so
     * they must stay distinct. The management, change-product, change-duration and confirm-changes
     * codes are used in that order as one dialog chain.
     */
    private static final int SUBS_MGMT_DIALOG_REQUESTCODE = 2500;
    private static final int SUBS_CHANGEPRODUCT_DIALOG_REQUESTCODE = 2600;
    private static final int SUBS_CHANGEDURATION_DIALOG_REQUESTCODE = 2700;
    private static final int SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE = 2800;
    private static final int UPGRADED_SUBSCRIPTION_SUCCESS_RC = 2900;
    /**
     * Used only by showProblemDialog; when that dialog answers, onDialogResult finishes the
     * activity.
     */
    private static final int SHOW_DIALOG_AND_EXIT_RC = 2400;
    /**
     * Holds the per-product offerings, the price labels, the selected product, the billing email
     * and the current placement offering; it is filled by the offerings callbacks and passed to
     * billingModel when customer info arrives.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final BillingData billingState;       // access to billing data
    /**
     * Updated from RevenueCat customer info; it answers the renewing, entitlement, active-product,
     * duration and best-status questions that drive which layout and buttons are shown.
     */
    private final BillingModel billingModel;      // higher-level model of billing details

    private volatile TextView accountValueView; // account value text view
    private volatile TextView currentPackageValueView;// current package value text view

    private volatile AppCompatButton purchaseButton; // 'purchase' button

    private volatile SubscriptionButton selectedSubscriptionButton; // selected product button

    //rc fields
    private volatile Offering currentOffering;//  Current parent Offering from RevenueCat.
    private volatile PaywallActivityLauncher paywallLauncher; // used to launch paywall dialog
    /**
     * Written by the paywall display callback; onOfferingReceived launches a paywall only while
     * this is false.
     */
    private volatile boolean paywallShown; // true if paywall was displayed
    private volatile boolean paywallCancelled; // true if paywall was cancelled
    /**
     * requestPlacementOffering accepts this result in place of emailAdded when it reports an
     * email.
     */
    private volatile AddEmailRequestResult addEmailResult; // the most recent email request result
    /**
     * The login and email flags below are cleared by resetLoginState or clearRcFlags before each
     * new login. requestOfferings and requestPlacementOffering refuse to run unless rcLoggedIn and
     * emailAdded are set.
     */
    private volatile boolean pwLoggedIn;         // true if logged into Pw acct
    private volatile boolean loginFailed;        // true if there was a problem logging in
    private volatile boolean loginAttempted;     // true if login has been attempted
    private volatile boolean rcLoggedIn;         // true if successfully logged into RevCat
    private volatile boolean emailFailed;        // true if there was a problem adding email
    private volatile boolean emailAdding;        // true if add email request was made
    private volatile boolean emailAdded;         // true if email has been added
    private volatile boolean offeringsLoaded;    // true if offerings successfully loaded
    private volatile boolean placementOfferingLoaded;      // true if placement offering successfully received
    /**
     * Each time field is 0 when no request is pending, is set just before the request, and is
     * passed to logTiming when the answer arrives.
     */
    private volatile long loginRequestTime;      // when login was requested
    private volatile long addEmailRequestTime;   // when add email was requested
    private volatile long offeringsRequestTime;  // when offerings were requested
    private volatile long placementRequestTime;  // when placement offering was requested
    private volatile long placementSuccessTime;  // when placement offering was received
    private volatile long paywallLaunchTime;     // when a request to launch a paywall was made
    /**
     * Starts on the basic button and is moved one tier up by updateHighestPurchase;
     * onPurchaseButtonClicked maps it back to the product to sell.
     */
    private volatile int selectedButtonId = R.id.b_btn_basic;

    /**
     * Refreshed on every displaySnackbarIfOffline call; applySubscriptionInfo shows "loading"
     * rather than "unknown" for the expiry while this is true.
     */
    private volatile boolean networkAvailable;   // true if networking is available
    /**
     * Set by scheduleBillingUpdate and cleared by updateHighestPurchase; it only adds a note to
     * the log text in applySubscriptionInfo.
     */
    private volatile boolean recentPurchase;     // true if recent purchase made
    /**
     * Set when a change request is sent and cleared when the confirm dialog answers; while it is
     * set, queryPurchasesIfConnected does not start a purchase update.
     */
    private volatile boolean changingSubscription;       // true if user has begun changing products/durations
    /**
     * Captured when the change dialogs open (from billingModel) and compared with upgradeProduct
     * and upgradeDuration when the confirm dialog answers.
     */
    private volatile ForecastProduct currentProduct;
    private volatile PlanDuration currentDuration;
    private volatile boolean upgradeInProgress;  // true after a successful upgrade
    private volatile boolean upgradeFailed;      // true if an upgrade failed
    /**
     * Set from the change-product dialog before the duration dialog opens; showFamilyPlanOption
     * and the upgrade-success branch of onDialogResult also read it.
     */
    private volatile ForecastProduct upgradeProduct;
    private volatile PlanDuration upgradeDuration;

    /**
     * At most one of these two layouts is meant to be visible; toggleSubscriptionLayout and
     * showManagementLayoutIfSubscribed switch them as a pair.
     */
    private volatile LinearLayout managementLayout;
    private volatile LinearLayout subscriptionLayout;
    private volatile AppCompatButton managementButton;


    @Keep private static final String TAG = "GSBA";
    /**
     * Printed in place of a null value in log text.
     */
    @Keep public static final String PRINTABLE_NULL = "-null-";

    /**
     * Runs before any view exists, so it only resets state and registers as a DataManager
     * observer. That registration is undone in finish, so a constructed activity that never
     * reaches finish stays registered.
     */
    public GoogleSubscriptionBillingActivity() {
        resetLoginState();
        RevenueCatHelper.resetHook();
        networkAvailable = false;
        recentPurchase = false;
        changingSubscription = false;
        upgradeInProgress = false;
        upgradeFailed = false;
        billingState = new BillingData();
        billingModel = new BillingModel();
        currentProduct = null;
        currentDuration = null;
        upgradeProduct = null;
        upgradeDuration = null;
        addDataManagerObserver();
    }

    @Override
    protected void setupScreen(Bundle savedInstanceState) {
        startAppRating();
        setupActionBar();
        setupMenu();

        //get references
        waitProgress = (ProgressBar) findViewById(R.id.screen_wait);
        mainScreen = findViewById(R.id.screen_main);
        managementLayout = findViewById(R.id.b_managment_layout);
        subscriptionLayout = findViewById(R.id.b_subscription_layout);
        managementButton = findViewById(R.id.b_btn_subscriptionmgmt);
        if (null != managementButton) {
            View.OnClickListener onClickListener = createManagementClickListener();
            managementButton.setOnClickListener(onClickListener);
        }

        //if we need to select a button by default, do it here
        if (selectedSubscriptionButton != null) {
            selectedSubscriptionButton.setSelected(true);
        }

        initPurchaseButton();

        if (null != managementLayout)
            setManagementLayoutVisible(false);

        accountValueView = findViewById(R.id.b_account_value);
        currentPackageValueView = findViewById(R.id.b_currentpackage_value);
        expiryPair = findViewById(R.id.b_expiry_pair);
        expiryValue = findViewById(R.id.b_expiry_value);

        initPaywallLauncher();

        //start the PW-login flow..
        getMainHandler().post(() -> initialSubscriptionUi());
    }

    /**
     * The wait screen goes up first. Every path through queryPurchasesIfConnected and the
     * RevenueCat callbacks ends by calling setWaitScreen(false) or by showing a dialog.
     */
    private void initialSubscriptionUi() {
        setWaitScreen(true);
        refreshAccountInfo();
        queryPurchasesIfConnected();
    }

    // release resources that were used.
    @Override
    public void finish() {
        // Failures while unregistering are only logged, so super.finish always runs.
        try {
            stopTracking();
            removeDataManagerObserver();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "GSBA.finish -- problem: ", e);
        }
        super.finish();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return TAG;
    }

    /** {@inheritDoc} */
    @Override
    public boolean matchesActivity(AppCompatActivity activity) {
        return activity instanceof GoogleSubscriptionBillingActivity;
    }

    /** {@inheritDoc} */
    @Override
    protected String getActionBarTitle() {
        // The boolean setting picks which page label titles the action bar: "Upgrade" when it is
        // true, "Billing" otherwise.
        return PagesJson.getLabelForPageWithId(SettingsManager.getSettingAsBooleanWithConversion("Internal_ShowUpgradeForBilling") ? "Upgrade" : "Billing");
    }
    private View.OnClickListener createManagementClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showManagementDialog();
            }
        };
    }
    /** {@inheritDoc} */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_googlesubscriptionbilling;
    }

    //
    // GSBA related methods
    //
    /** {@inheritDoc} */
    @Override
    public void refreshAccountInfo() {
        // The label falls back in order: "(unknown)", then the localized unknown string, then the
        // RevenueCat email when that is non-empty. For example, with no RevenueCat email the view
        // shows the localized string.
        String userEmailAddr = "(unknown)";
        Resources resources = getResources();
        if (null != resources) {
            try {
                userEmailAddr = resources.getString(R.string.subscription_is_unknown);
            }
            catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "updateAccountInfo -- failed getting 'unknown' string: ", e);
            }
        }
        String emailFromRC = RevenueCatHelper.getUserEmail();
        if (!TextUtils.isEmpty(emailFromRC)) {
            userEmailAddr = emailFromRC;
        }
        if ((null != accountValueView) && (null != userEmailAddr)) {
            accountValueView.setText(userEmailAddr);
        }
    }

    // tags used when requesting the placement offering
    public ArrayList getPlacementTags() {
        // Both tags go to RevenueCatHelper.getPlacementOffering; a new list is built on each call.
        return new ArrayList<String>(Arrays.asList("billing", "PW Trial Products"));
    }

    // Observer Methods
    @Override
    public void setSubject(DataSubject subject, SourceType kind) {
        // Nothing is stored here; the method only rejects a null subject or any kind other than
        // DATA by throwing FragmentSetupException.
        if (subject == null) 
            throw new FragmentSetupException("GSBA -- Cannot set a 'Null' Subject");

        if (kind != SourceType.DATA) {
            throw new FragmentSetupException("GSBA.setSubject only knows about DATA");
        }
    }

    @Override
    public void update(SourceType kind, ArrayList source) {
        // A null source is dropped silently; a non-null DATA update is logged and scanned by
        // handleDataUpdate.
        switch (kind) {
            case DATA:
                String sourceString = (source == null) ? PRINTABLE_NULL : source.toString();
                if (source != null) {
                    CLogger.debugTagged(TAG, "DM Update received: " + sourceString);
                    handleDataUpdate(source);
                }
                break;
            default:
                CLogger.log(TAG, Log.WARN, "GSBA.update -- ignoring update for kind: " + kind);
                break;
        }
    }


    /** {@inheritDoc} */
    @Override
    public synchronized void onPurchaseCompleted(CustomerInfo updatedCustomerInfo) {
        // The wait timer started in updateBillingPurchases is cancelled first. A success with no
        // login attempt on record throws instead of continuing.
        cancelWaitTimer();
        //elapsed time for login
        logTiming("Login-success", loginRequestTime);

        //sanity check
        if (!loginAttempted)
            throw new IllegalStateException("GSBA.rcLoginSuccess -- login success without login attempt! Huh?");

        // Setting this before posting means requestAddEmail, which runs on the main thread,
        // already sees the login when handleLoginSuccess calls it.
        rcLoggedIn = true;
        final CustomerInfo custInfo = updatedCustomerInfo;
        RevenueCatHelper.logMessage(Log.INFO, "GSBA.rcLoginSuccess -- 'login' returned cust info: " + "-custInfo-");
        getMainHandler().post(() -> handleLoginSuccess(custInfo));
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onPurchaseError(PurchasesError error) {
        // A login failure sets loginFailed and drops the wait screen; no offerings are requested
        // afterwards.
        cancelWaitTimer();
        //elapsed time for login
        logTiming("Login-failure", loginRequestTime);

        //sanity check
        if (!loginAttempted)
            throw new IllegalStateException("GSBA.rcLoginFailure -- login failure without login attempt! Huh?");

        loginFailed = true;
        RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcLoginFailure -- problem with login: " + error);
        setWaitScreen(false);
    }

    /**
     * The customer info is applied first so that the layouts reflect the account even if the email
     * step stops the chain.
     */
    private void handleLoginSuccess(final CustomerInfo custInfo) {
        try {
            //update customer info
            updateCustomerInfo(custInfo);
            boolean shouldWait = false;

            //is user email already added?
            addEmailResult = requestAddEmail(); //check if email has been added
            boolean ok = false; //overall result is ok
            // NOT_LOGGED_IN returns without clearing the wait screen.
            if (AddEmailRequestResult.NOT_LOGGED_IN == addEmailResult) {
                RevenueCatHelper.logMessage(Log.ERROR, "GSBA-loginSuccess -- not logged in!? Exiting");
                return;
            }
            else {
                // ADDING counts as success because onOfferingsUpdated or onSubscriptionError will
                // continue the chain. Both ADDED and UNKNOWN go straight on to nextAfterRCLogin.
                shouldWait = AddEmailRequestResult.ADDING == addEmailResult;
                ok = shouldWait ? true : nextAfterRCLogin(); //adding email is not 'ok', though we'll wait for async result
            }

            //no wait, something failed; try to stop wait screen?
            if (!shouldWait && !ok) {
                // This point is reached only when the post in nextAfterRCLogin failed, since the
                // other results either returned or waited.
                RevenueCatHelper.logMessage(Log.ERROR, "GSBA-loginSuccess -- not expecting Offerings via rcRequestAddEmail/rcRequestOfferings");
                setWaitScreen(false);
            }
        }
        catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, "GSBA-loginSuccess -- problem in runnable: ", e);
        }
    }
    /**
     * Marks the email as added, which requestOfferings requires, and then posts the offerings
     * request. The result is false only when the handler refused the post.
     */
    private boolean nextAfterRCLogin() {
        emailAdded = true;
        RevenueCatHelper.logMessage(Log.INFO, "GSBA.nextAfterRCLogin -- requesting offerings");
        boolean posted = getMainHandler().post(() -> requestOfferingsAfterLogin());
        if (!posted)
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.nextAfterRCLogin -- 'post' failed! GUI likely stuck...");

        return posted;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onCustomerInfoError(PurchasesError error)  {
        // Also called from onSubscriptionError, so a failed add-email ends the same way as a
        // failed offerings fetch, with the purchase button hidden and the wait screen dropped.
        logTiming("Offerings-success", offeringsRequestTime);
        offeringsLoaded = false;
        handleOfferingsFailure();
        RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcOfferingsFailure -- problem with offerings: " + error);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onOfferingsReceived(final Offerings offerings) {
        //log timing..
        logTiming("Offerings-success", offeringsRequestTime);

        // Offerings for an invalid app user id are discarded before any state is touched.
        if (!RevenueCatHelper.isAppUserIdValid()) {
            handleOfferingsFailure();
            return;
        }

        // offeringsLoaded stays false until the loop below completes; only then is the UI step
        // posted.
        boolean gotOfferings = offerings != null;//true if we have RC offerings for the customer
        offeringsLoaded = false;
        RevenueCatHelper.logMessage(Log.INFO, "GSBA.rcOfferingsSuccess -- got offerings? " + gotOfferings);
        if (!gotOfferings) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcOfferingsSuccess -- no offerings, so no pricing update!");
            handleOfferingsFailure();
            return;
        }

        //get offerings for each ForecastProduct, as well as monthly pricing for each
        try {
            //if there are no offerings, we'll have issues..
            Map<String, Offering> map = offerings.getAll();
            // A null map marks all three paid products "ERROR" and returns. This skips both
            // offeringsLoaded and the UI step, so the wait screen is left as it is.
            if (null == map) {
                billingState.putProductLabel(ForecastProduct.BASIC, "ERROR");
                billingState.putProductLabel(ForecastProduct.STANDARD, "ERROR");
                billingState.putProductLabel(ForecastProduct.PROFESSIONAL, "ERROR");
                return;
            }

            offerings.getCurrent();

            //iterate through products; ignore free
            ArrayList<ForecastProduct> products = ForecastProduct.getProducts();
            if (products != null) {
                Offering offering;
                // Products whose code is at or below the FREE code are skipped, because only paid
                // tiers have a RevenueCat offering.
                for (ForecastProduct prod : products) {
                    //skip Free; not an offering to get
                    if (prod.getCode() <= ForecastProduct.FREE.getCode()){
                        //don't store a FREE offering
                        continue;
                    }

                    //get offering
                    String offeringId = prod.rcOfferingIdentifier();
                    // A product with no identifier, or with no offering under its identifier, is
                    // logged and skipped, so billingState simply has no offering for it.
                    offering = (offeringId != null)?offerings.get(offeringId):null;
                    if (offering == null) {
                        if (offeringId == null)
                            offeringId = "-null-offerId-";
                        RevenueCatHelper.logMessage(Log.WARN, "GSBA.rcOfferingsSuccess -- no offering for: " + offeringId);
                        continue;
                    }

                    //store offering before we do anything that could fail below
                    billingState.addOffering(prod, offering);

                    // Stays "MISSING" when the offering has no monthly package or that package has
                    // no product.
                    String price = "MISSING";//default price

                    //get monthly product info
                    try {
                        if (offering.getMonthly() != null) {
                            StoreProduct monthlyProd = offering.getMonthly().getProduct();
                            if (null !=monthlyProd) {
                                price = monthlyProd.getPrice().getFormatted();
                                //strip cents, example: $5.00 --> $5
                                if (price.endsWith(".00")) {
                                    // Only a trailing ".00" is removed: "$5.00" becomes "$5",
                                    // "$4.99" is kept, and "5,00 €" is kept because it does not
                                    // end in ".00".
                                    price = price.substring(0, price.length() - 3);
                                }
                            }
                            else {
                                RevenueCatHelper.logMessage(Log.WARN, "GSBA.rcOfferingsSuccess -- no monthly product for: " + offering.toString());
                            }
                        }
                        // The label is stored even when no monthly price was found, so the UI then
                        // shows "MISSING". Each price block has its own catch, so a monthly
                        // failure does not stop the annual lookup.
                        billingState.putProductLabel(prod, price);
                    } catch (Exception e) {
                        RevenueCatHelper.logError(Log.ERROR, "GSBA.rcOfferingsSuccess -- problem with monthly pricing: ", e);
                    }

                    //get annual product info (if available)
                    try {
                        if (offering.getAnnual() != null) {
                            StoreProduct annualFetched = offering.getAnnual().getProduct();
                            if (null !=annualFetched) {
                                String annualPrice = annualFetched.getPrice().getFormatted();
                                //strip cents, example: $5.00 --> $5
                                if (annualPrice.endsWith(".00")) {
                                    annualPrice = annualPrice.substring(0, annualPrice.length() - 3);
                                }
                                // The trimmed annual price is stored through putProductIdentifier;
                                // nothing is stored when no annual package exists.
                                billingState.putProductIdentifier(prod, annualPrice);
                            }
                            else {
                                RevenueCatHelper.logMessage(Log.WARN, "GSBA.rcOfferingsSuccess -- no annual product for: " + offering.toString());
                            }
                        }
                    } catch (Exception e) {
                        RevenueCatHelper.logError(Log.ERROR, "GSBA.rcOfferingsSuccess -- problem with annual pricing: ", e);
                    }
                }
            }

        } catch (Exception e) {
            // Errors inside the loop are logged and execution falls through, so offeringsLoaded
            // still becomes true and the UI step still runs.
            String msg = e.getMessage();
            msg = (msg == null ? "-null-errMsg-" : msg);
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcOfferingsSuccess -- problem updating state: " + msg);
        }

        //we have all the offerings loaded in the billing state
        offeringsLoaded = true;

        //continue work on UI thread
        try {
            // Posting moves the next step from the callback onto the main thread, where
            // nextAfterOfferings may post further work or update views.
            getMainHandler().post(() -> nextAfterOfferingsUi());
        }
        catch (Exception e) {
            String msg = e.getMessage();
            msg = (msg == null ? "-null-errMsg-" : msg);
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcOfferingsSuccess -- problem updating GUI: " + msg);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCustomerInfoReceived(final CustomerInfo updatedCustomerInfo) {
        // The posted step shows the wait screen and reloads purchases at once.
        getMainHandler().post(() -> handleUpgradeSuccess(updatedCustomerInfo));
    }

    /**
     * The customer info is applied, and then scheduleBillingUpdate with a delay of 0 reruns the
     * whole login and offerings sequence for the changed subscription.
     */
    private void handleUpgradeSuccess(final CustomerInfo updatedCustomerInfo) {
            try {
                upgradeInProgress = true;
                setWaitScreen(true);

                //get cust info
                updateCustomerInfo(updatedCustomerInfo);

                //request an update after a delay

                long delay = 0;
                scheduleBillingUpdate(delay);
            }
            catch (Exception e) {
                RevenueCatHelper.logError(Log.ERROR, "GSBA-rcUpgradeSuccess problem: ", e);
                //no other action..
            }
    }

    /** {@inheritDoc} */
    @Override
    public void onOfferingsUpdated(Offerings offerings) {
        // An empty email throws; the exception is caught below, so the chain stops with the wait
        // screen still up. Otherwise the email is recorded and offerings are requested through
        // nextAfterEmail.
        try {
            logTiming("AddEmail-success", addEmailRequestTime);

            //safety check: mBillingState should be available
            Objects.requireNonNull(billingState, "GSBA.rcAddEmailSuccess -- mBillingState was null");

            //fetch offerings after adding
            String userEmailAddr = getUserEmail();
            // The email is re-read from RevenueCatHelper instead of being taken from the callback.
            if (TextUtils.isEmpty(userEmailAddr))
                throw new IllegalStateException("GSBA.rcAddEmailSuccess -- billing email is null/empty");
            emailAdded = true;
            billingState.setBillingEmail(userEmailAddr);

            //request offerings..
            nextAfterEmail();

        }
        catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, "GSBA.rcAddEmailSuccess -- problem: ", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSubscriptionError(PurchasesError error) {
        // A failed add-email clears the billing email and ends through the same failure path as
        // offerings: the purchase button is hidden and the wait screen is dropped.
        try {
            logTiming("AddEmail-failure", addEmailRequestTime);
            emailFailed = true;

            //safety check: mBillingState should be available
            Objects.requireNonNull(billingState, "GSBA.rcAddEmailFailure -- mBillingState was null");
            billingState.setBillingEmail(null);

            //not much we can do except report the failure..
            onCustomerInfoError(error);
        }
        catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, "GSBA.rcAddEmailFailure -- problem: ", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRestoreError(PurchasesError error) {
        // A PurchaseCancelledError means the user backed out; handlePurchaseError then finishes
        // the activity, while any other error shows a dialog with the error message.
        final boolean cancel = PurchasesErrorCode.PurchaseCancelledError == error.getCode();
        final PurchasesError err = error;
        Runnable runnable = () -> handlePurchaseError(cancel, err);
        // The handler runs inline when already on the main thread, so the UI work never runs off
        // that thread.
        if (AppUtils.isOnMainThread()) {
            runnable.run();
        }
        else {
            getMainHandler().post(runnable);
        }
        try {
            upgradeFailed = true;
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcUpgradeFailure -- failed to purchase: " + error);
            //no other action..
        }
        catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, "GSBA.rcUpgradeFailure -- problem: ", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onLoginResult(LoginResult source, boolean loggedIn, String message) {
        // This is the EvleDor login check result. The RevenueCat sequence starts whatever the
        // outcome, including when offline or not logged in. A timeout only clears the wait screen
        // first.
        RevenueCatHelper.logMessage(Log.INFO, "GSBA.onLoginResult -- PW login-check result; src: " + source + " received; success? "+loggedIn);
        // pwLoggedIn records the result, but startRCSequence runs whether or not the login
        // succeeded; only a TIMEOUT source drops the wait screen beforehand.
        pwLoggedIn = loggedIn;

        boolean offline =  displaySnackbarIfOffline("onLoginResult");
        if (!offline) {
            //update account info
            refreshAccountInfo();
        }
        //stop wait on timeout
        if (LoginResult.TIMEOUT == source) {
            setWaitScreen(false);
        }

        //continue sequence..
        startRCSequence();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onOfferingReceived(final Offering offering) {
        // placementSuccessTime is zeroed first so that a null offering leaves no stale start time
        // for launchPaywall's timing log.
        logTiming("Placement-success", placementRequestTime); //log timing..

        placementOfferingLoaded = true;
        placementSuccessTime = 0;

        //save offering?
        currentOffering = null;
        // With no offering, showProblemDialog is shown; its answer finishes the activity.
        if (offering == null) {
            String error = getResources().getString(R.string.subscription_no_matching_offering);
            if (isVerboseLogging())
                RevenueCatHelper.logMessage(Log.ERROR, error);
            showProblemDialog(error);
            return;
        }

        currentOffering = offering;
        billingState.setCurrentOffering(currentOffering);

        //report status, or launch the paywall
        if (paywallShown) {
            // If a paywall is already on screen, the new offering is only stored and no second
            // launch happens.
            reportPlacementStatus("Complete");
        }
        else {
            reportPlacementStatus("Showing Purchase Screen(s)");
            placementSuccessTime = System.currentTimeMillis();
            // The start time set just before this post is what launchPaywall logs its elapsed time
            // against.
            getMainHandler().post(() -> launchPaywallAfterPlacement());
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void onProductsError(PurchasesError error)  {
        // A placement failure is only logged; the wait screen and layouts are left as they are.
        logTiming("Placement-failure",placementRequestTime); //log timing..

        RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcGetOfferingFailure -- not implemented");
    }

    @SuppressWarnings("squid:S4524")
    public void handlePaywallResult(PaywallResult paywallResult) {
        if (isVerboseLogging())
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.onActivityResult(PaywallResult) -- result received; processing...");

        // handle paywall result
        if (paywallResult != null) {
            // The result types are tested with instanceof in turn; any other subtype is only
            // logged.
            if (paywallResult instanceof PaywallResult.Cancelled) {
                // User clicked the 'X'
                onPaywallCancelled();
            }
            else if (paywallResult instanceof PaywallResult.Error) {
                PaywallResult.Error errorResult = (PaywallResult.Error) paywallResult;
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.ERROR, "GSBA.onActivityResult(PaywallResult) -- failed with error: " + errorResult);
                // back to the offer: the wait screen from the paywall launch is cleared
                refreshSubscriptionUi();
            }
            else if (paywallResult instanceof PaywallResult.Purchased) {
                PaywallResult.Purchased purchasedInfo = (PaywallResult.Purchased) paywallResult;
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.INFO, "GSBA.onActivityResult(PaywallResult) -- purchase success: "+purchasedInfo);
                onPaywallPurchased(purchasedInfo);
            }
            else if (paywallResult instanceof PaywallResult.Restored) {
                PaywallResult.Restored restoredInfo = (PaywallResult.Restored) paywallResult;
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.INFO, "GSBA.onActivityResult(PaywallResult) -- restored: "+restoredInfo);
                // reload purchases after a delay
                long delay = BILLING_UPDATE_DELAY_MSEC;
                // The delay gives the restore time before the reload reruns the full login
                // sequence.
                scheduleBillingUpdate(delay);
            }
            else {
                RevenueCatHelper.logMessage(Log.WARN, "GSBA.onActivityResult(PaywallResult) -- unexpected result: " + paywallResult);
            }
        }
        else {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.onActivityResult(PaywallResult) -- got a null PaywallResult from RevCat!?");
        }
    }

    //
    // *** END INTERFACE IMPLEMENTATIONS  ***
    //
    //
    // rev cat paywall handling
    //
    private void initPaywallLauncher() {
        // The launcher is built with this activity as both the owner and the PaywallResultHandler,
        // so results return through onActivityResult and handlePaywallResult.
        paywallLauncher = new PaywallActivityLauncher(this, this);
        paywallShown = false; //paywall not started
        paywallCancelled = false;
        startTracking();
    }

    /**
     * Three checks stop the launch, each dropping the wait screen: an anonymous user, a missing
     * current offering and a missing stored email. On success the wait screen stays up until the
     * paywall result refreshes the UI.
     */
    private void launchPaywall() {
        logTiming("launchPaywall", placementSuccessTime);
        boolean launcherUsed = false;
        if ((null != billingState) && (null != billingModel)) {
            Resources res = getResources();

            //anonymous users can't purchase
            if (RevenueCatHelper.isAnonymous2()) {
                // The first two refusals show a general-issue dialog, which leaves the activity
                // open; the missing-email case only logs.
                setWaitScreen(false);
                String error = res.getString(R.string.subscription_anonymous_user);
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.ERROR, error);
                showGeneralIssueDialog(error);
                return;
            }

            final Offering offering = currentOffering;
            if (null == offering) {
                setWaitScreen(false);
                String error = res.getString(R.string.subscription_no_matching_offering);
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.ERROR, error);
                showGeneralIssueDialog(error);
                return;
            }

            if (!RevenueCatHelper.hasStoredEmail()) {
                setWaitScreen(false);
                RevenueCatHelper.logMessage(Log.ERROR, "GSBA.launchPaywall -- email not added. Exiting.");
                return;
            }

            // The paywall flags are reset before the launch, so paywallShown reflects only this
            // launch's display callback.
            paywallShown = false;
            paywallCancelled = false;
            paywallLaunchTime = 0;
            if (null != paywallLauncher) {
                final String offeringId = offering.getIdentifier();
                paywallLaunchTime = System.currentTimeMillis();
                // The offering identifier is captured first so that the display callback can
                // report the same identifier to Tracking.
                paywallLauncher.launchIfNeeded(offeringId, offering, null, true, true, new PaywallDisplayCallback() {
                    @Override
                    public void onPaywallDisplayResult(boolean wasDisplayed) {
                        // This is written from the display callback; onOfferingReceived reads it
                        // to decide whether to launch again.
                        paywallShown = wasDisplayed;
                        logTiming("PaywallShown", paywallLaunchTime);
                        if (wasDisplayed) {
                            Tracking.trackPaywallViewed(SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId"), offeringId);
                        }
                        if (isVerboseLogging())
                            RevenueCatHelper.logMessage(Log.INFO, "GSBA.launchPaywall -- paywall displayed: " + paywallShown);
                    }
                });
                launcherUsed = true;
            }
            if (isVerboseLogging())
                RevenueCatHelper.logMessage(Log.INFO, "GSBA.launchPaywall -- launcher used: " + launcherUsed);
            return;
        }
        setWaitScreen(false);
    }

    /**
     * The reload is scheduled first with no delay, then the helper is reset and the user offerings
     * are refreshed, and finally the subscription UI is refreshed.
     */
    private void onPaywallPurchased(PaywallResult.Purchased purchasedInfo) {
        if (isVerboseLogging())
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.pwPaywallSuccess -- purchase success: "+ purchasedInfo);

        //reload purchases: update the billing module data
        long delay = 0;
        scheduleBillingUpdate(delay);

        //reset helper
        RevenueCatHelper.resetHelper();

        //update to get new SPD info
        AppClient.refreshUserOfferings();

        //update gui
        refreshSubscriptionUi();
    }
    /**
     * Clearing paywallShown lets a later placement offering launch the paywall again.
     */
    private void onPaywallCancelled () {
        paywallShown = false;
        paywallCancelled = true;
        refreshSubscriptionUi();
        if (isVerboseLogging())
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.pwPaywallCancelled -- user cancelled");
    }

    /**
     * Every reload goes through here, so recentPurchase is always set before
     * updateBillingPurchases runs; the delay is in milliseconds.
     */
    private void scheduleBillingUpdate(long delay) {
        recentPurchase = true;
        getMainHandler().postDelayed(() -> updateBillingPurchasesDelayed(), delay);
    }
    private void updateBillingPurchasesDelayed() {
        CLogger.log(TAG, Log.INFO, "trying to update purchases");
        // queryPurchases
        updateBillingPurchases();
    }
    /**
     * Always true, so every isVerboseLogging-guarded log line is written.
     */
    private boolean isVerboseLogging() {
        return true;
    }
    /** {@inheritDoc} */
    @Override
    public void onActivityResult(@NonNull PaywallResult paywallResult) {
        handlePaywallResult(paywallResult);
    }

    /**
     * The dialog cannot be cancelled and answers with SHOW_DIALOG_AND_EXIT_RC, so pressing OK
     * finishes the activity.
     */
    private BaseDialogFragment showProblemDialog(String pwErrorMsg) {
        String title = "Problem with subscription";
        BaseDialogFragment dialog = OkDialog.makeOkDialog(title, pwErrorMsg);
        dialog.setCancelable(false);
        dialog.setTargetCallback(this,SHOW_DIALOG_AND_EXIT_RC);
        dialog.show(getSupportFragmentManager(), "subscription-problem");
        return dialog;
    }


    /**
     * Unlike showProblemDialog, this sets no target callback, so dismissing it leaves the activity
     * open.
     */
    private BaseDialogFragment showGeneralIssueDialog(String pwErrorMsg) {
        String title = getString(R.string.subscription_generalissue_title);
        BaseDialogFragment dialog = OkDialog.makeOkDialog(title, pwErrorMsg);
        dialog.show(getSupportFragmentManager(), "subscription-problem");
        return dialog;
    }
    /**
     * The Intercom launcher is shown while this screen is resumed and hidden while it is paused.
     */
    private void setIntercomLauncherVisible(boolean visible) {
        if (PWIntercomHelper.getSingleton() != null)
            PWIntercomHelper.showLauncher(TAG, visible);
        else
            CLogger.log(TAG, Log.ERROR, "GSBA.showHideIntercomLauncher -- AppClient was null!");
    }
    @Override
    protected void onPause() {
        super.onPause();
        setIntercomLauncherVisible(false);
    }
    @Override
    protected void onResume() {
        super.onResume();
        setIntercomLauncherVisible(true);
    }
    //
    // RC Sequence Methods (Login; AddEmail; RequestOfferings)
    //
    //start the RevenueCat flow for KAR
    private void startRCSequence() {
        // When no RevenueCat login could be requested, the wait screen is dropped here, because no
        // login callback will arrive to drop it.
        if (!requestRcLogin()) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.startRCSequence -- rcRequestLogin failed!");
            setWaitScreen(false);
        }
    }

    /**
     * Used after a successful add-email; it mirrors nextAfterRCLogin but does not touch
     * emailAdded, which onOfferingsUpdated has already set.
     */
    private boolean nextAfterEmail() {
        RevenueCatHelper.logMessage(Log.INFO, "GSBA.nextAfterEmail -- requesting offerings");
        boolean posted = getMainHandler().post(() -> requestOfferingsOnUi());
        if (!posted)
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.nextAfterEmail -- 'post' failed! GUI likely stuck...");
        return posted;
    }
    private void requestOfferingsAfterLogin() {
        requestOfferings();
    }
    private void requestOfferingsOnUi() {
        requestOfferings();
    }
    /**
     * The placement offering, and through it the paywall, is requested only when
     * hasActiveSubscription is false; active users get the subscription info and management panel
     * instead.
     */
    private void nextAfterOfferings() {
        placementRequestTime = 0;
        //only publish offering if no active subscription
        boolean hasActiveSub = hasActiveSubscription();
        if (!hasActiveSub) {
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.nextAfterOfferings -- requesting placement offering");
            placementRequestTime = System.currentTimeMillis();
            getMainHandler().post(() -> requestPlacementOfferingOnUi());
            // fall-through to 'wait screen'
        }
        else {
            refreshSubscriptionUi();//no paywall; clear wait screen
        }
    }
    private void requestPlacementOfferingOnUi() {
        requestPlacementOffering();
    }
    /**
     * The refresh is posted, so it runs after the current main-thread work even when called from
     * the main thread.
     */
    private void refreshSubscriptionUi() {
        RevenueCatHelper.logMessage(Log.INFO, "GSBA.showSubsInfoAndMgmt -- update gui; show mgmt layout");
        //now update gui to show mgmt buttons
        getMainHandler().post(() -> refreshSubscriptionState());
    }
    private void nextAfterOfferingsUi() {
        nextAfterOfferings();
    }

    /**
     * Used on every offerings or add-email failure; it hides the purchase button and drops the
     * wait screen.
     */
    private void handleOfferingsFailure() {
        hidePurchaseButton(false);
        setWaitScreen(false);
    }

    private void launchPaywallAfterPlacement() {
        launchPaywall();
    }
    //
    //Billing Sequence Methods
    //
    //generic billing update for KAR; data connected only
    private void updateBillingPurchases() {

        // Purchases count as recently synced when the last sync is at most 60 s old. For example,
        // a sync at T with now at T+45 skips the EvleDor login, while now at T+61 does not.
        // The default 0 means "never", so the difference is the whole epoch time and the login
        // always runs.
        final long NUM_SEC_IN_MINUTE = 60L;
        //get last billing update; only get it if likely to be out of date
        long timeOfLastBillingSyncUtc = SettingsManager.getSettingAsLongWithConversion("User_SPD_LastUpdated", 0L /*never updated*/);
        long nowUtc = DateUtils2.unixNowUtc();
        long secondsSinceLastUpdate = nowUtc - timeOfLastBillingSyncUtc;
        boolean updatedRecently = secondsSinceLastUpdate <= NUM_SEC_IN_MINUTE;

        //put up wait screen
        startWaitTimer();

        //if billing purchases updated recently, skip login; initiate a purchase refresh
        if (updatedRecently) {
            // The recent-sync path treats the PW login as done and goes straight to the RevenueCat
            // login through startUpdateSequence.
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.updateBillingPurchases -- SKIPPING PW login; starting update sequence");
            startUpdateSequence();
        }
        else {
            // Stale EvleDor and RevenueCat login flags are cleared before the login check
            // starts again.
            resetLoginState();

            //try logging into PW site before going to paywall..
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.updateBillingPurchases -- checking PW login; then starting update sequence");

            // Nothing further is started here; in this class startRCSequence is reached only from
            // onLoginResult or startUpdateSequence.
            PWLoginActivity.startSessionLogin(TAG);
        }
    }
    /**
     * A recent sync is taken as proof of a EvleDor login, so pwLoggedIn is set without
     * checking.
     */
    private void startUpdateSequence() {
        //begin
        pwLoggedIn = true;
        // clearRcFlags leaves pwLoggedIn set, which resetLoginState would clear.
        clearRcFlags();
        startRCSequence();
    }
    /**
     * This returns false when there is no EvleDor user id or the post failed. In both cases
     * the caller drops the wait screen.
     */
    private boolean requestRcLogin() {
        // An empty RevenueCat user id returns false and no login is posted. A repeated login is
        // allowed and only logged as a warning.
        boolean posted = false;

        final String pwUserId = RevenueCatHelper.getUserId();
        boolean ok = (!TextUtils.isEmpty(pwUserId));
        if (ok) {
            final String userId = pwUserId;
            Runnable login = () -> loginUser(userId);
            if (rcLoggedIn) {
                RevenueCatHelper.logMessage(Log.WARN, "GSBA.rcRequestLogin -- previously logged in. Repeating.");
            }

            // reset flags
            clearRcFlags();

            // ready for Login callback
            loginRequestTime = System.currentTimeMillis();
            // The flags are cleared before the post and loginAttempted is set inside loginUser, so
            // the login callbacks see a fresh attempt.
            posted = getMainHandler().post(login);
        }
        return posted;
    }
    /**
     * loginAttempted is set immediately before the helper call, because onPurchaseCompleted and
     * onPurchaseError throw when it is false.
     */
    private void loginUser(String userId) {
        loginAttempted = true;
        RevenueCatHelper.loginUser(this, userId);
    }
    /**
     * Returns NOT_LOGGED_IN before the RevenueCat login, ADDED when an email is already stored,
     * and ADDING when the add request was accepted. It returns UNKNOWN when a sync is in progress,
     * the email is empty, or the helper returns something other than 1.
     */
    public synchronized AddEmailRequestResult requestAddEmail() {
        addEmailRequestTime = 0;
        if (!rcLoggedIn) {
            return AddEmailRequestResult.NOT_LOGGED_IN;
        }

        if (RevenueCatHelper.hasStoredEmail()) {//already added?
            emailAdding = false;     //signal no wait
            emailAdded = true;
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.rcRequestAddEmail -- email already added");
            return  AddEmailRequestResult.ADDED;
        }

        if (!RevenueCatHelper.isSyncInProgress()) {
            final String userEmailAddress = getUserEmail();
            if (!TextUtils.isEmpty(userEmailAddress)) {
                emailAdded = false;      //confirm email is not added
                emailFailed = false;
                RevenueCatHelper.logMessage(Log.INFO, "GSBA.rcRequestAddEmail -- about to add email");
                addEmailRequestTime = System.currentTimeMillis();
                int result = RevenueCatHelper.addEmailCode(this, userEmailAddress);
                // The helper's int result is read as follows: -1 gives UNKNOWN, 1 gives ADDING,
                // and any other value gives UNKNOWN with emailAdding left false.
                if (-1 == result)
                    return AddEmailRequestResult.UNKNOWN;

                //block other calls until we hear back; set the flag to 'true'..
                emailAdding = (1 == result);
                if (!emailAdding) {
                    return AddEmailRequestResult.UNKNOWN;
                }
                else return AddEmailRequestResult.ADDING;
            }
            else {
                RevenueCatHelper.logMessage(Log.INFO, "GSBA.rcRequestAddEmail -- userEmail is currently null");
            }
        }
        else {
            RevenueCatHelper.logMessage(Log.INFO, "GSBA.rcRequestAddEmail -- syncInProgress?");
        }
        return AddEmailRequestResult.UNKNOWN;
    }
    /**
     * INVISIBLE is used rather than GONE, so hiding keeps the button's space in the layout. The
     * view is set only when the visibility actually changes.
     */
    private void setPurchaseButtonVisibility(boolean makeVisible) {
        int visibility = (makeVisible) ? View.VISIBLE : View.INVISIBLE;

        //no button, or no visibility change, so we're done..
        if ((purchaseButton == null) || (visibility == purchaseButton.getVisibility()))
            return;

        purchaseButton.setVisibility(visibility);
    }

    /**
     * Redundant calls only log at DEBUG; invalidate runs only when the visibility really changes.
     */
    private void setManagementLayoutVisible(boolean makeVisible) {
        int visibility = makeVisible ? View.VISIBLE : View.INVISIBLE;

        if (null != managementLayout) {
            // if there is a visibility change, show/hide the layout
            if (visibility != managementLayout.getVisibility()) {
                managementLayout.setVisibility(visibility);
                managementLayout.invalidate();
            }
            else {
                CLogger.log(TAG, Log.DEBUG, "GSBA.showHideManagementLayout -- no visibility change");
            }
        }
    }

    private void setSubscriptionLayoutVisible(boolean makeVisible) {
        int visibility = makeVisible ? View.VISIBLE : View.INVISIBLE;

        if (null != subscriptionLayout) {
            // if there is a visibility change, show/hide the layout
            if (visibility != subscriptionLayout.getVisibility()) {
                subscriptionLayout.setVisibility(visibility);
                subscriptionLayout.invalidate();
            }
            else {
                CLogger.log(TAG, Log.DEBUG, "GSBA.showHideSubscriptionLayout -- no visibility change");
            }
        }
    }

    // shows either the subscription layout or the management layout
    private void toggleSubscriptionLayout(boolean showSubscription) {
        // The two layouts are always switched as a pair, so exactly one of them is set visible.
        ThreadPreconditions.checkOnMainThread();
        setSubscriptionLayoutVisible(showSubscription);
        setManagementLayoutVisible(!showSubscription);
    }


    private void fetchOfferings() {
        RevenueCatHelper.fetchOfferings(this);
    }

    /**
     * placementOfferingLoaded is cleared before the request so that onOfferingReceived alone sets
     * it; exceptions from the request are logged and go no further.
     */
    private void fetchPlacementOffering() {
        try {
            placementOfferingLoaded = false;
            reportPlacementStatus("Requesting offering");
            RevenueCatHelper.getPlacementOffering(this, getPlacementTags());
        }
        catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, "GSBA.rcRequestPlacementOffering -- problem: ", e);
        }
    }
    private void reportPlacementStatus(String statusString) {
    }
    /**
     * offeringsRequestTime is zeroed on refusal, so a late callback logs against 0 rather than a
     * stale time. The fetch itself is posted, and the result is whether the post succeeded.
     */
    private boolean requestOfferings() {
        //don't request offerings if not ready..
        offeringsRequestTime = 0;
        if (!rcLoggedIn) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.requestOfferings -- not logged in. Exiting.");
            return false;
        }
        if (!emailAdded) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.requestOfferings -- email not added. Exiting.");
            return false;
        }
        offeringsRequestTime = System.currentTimeMillis();
        Runnable runnable = () -> fetchOfferings();
        return getMainHandler().post(runnable);
    }
    /**
     * Unlike requestOfferings, this also runs when emailAdded is false, provided addEmailResult
     * reports an email.
     */
    private boolean requestPlacementOffering() {
        //don't request offerings if not ready..
        placementRequestTime = 0;
        if (!rcLoggedIn) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcRequestPlacementOffering -- not logged in. Exiting.");
            return false;
        }
        if (!emailAdded) {
            if (null == addEmailResult || (!addEmailResult.hasEmail())) {
                RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcRequestPlacementOffering -- email not added. Exiting.");
                return false;
            }
        }
        // Clearing the offering before the request means launchPaywall cannot use one from an
        // earlier placement.
        currentOffering = null;
        placementRequestTime = System.currentTimeMillis();
        Runnable runnable = () -> fetchPlacementOffering();
        return getMainHandler().post(runnable);
    }
    /**
     * This clears the EvleDor login flag as well. clearRcFlags alone keeps it.
     */
    private void resetLoginState() {
        pwLoggedIn = false;
        clearRcFlags();
    }
    /**
     * Leaves pwLoggedIn as it is, so the recent-sync path can keep its assumed PW login.
     */
    private void clearRcFlags() {
        loginAttempted = false;
        rcLoggedIn = false;
        loginFailed = false;
    }
    private String getUserEmail() {
        return RevenueCatHelper.getUserEmail();
    }
    /**
     * The selection moves one tier up from the user's product. For example, a STANDARD subscriber
     * gets the professional button and the product from STANDARD.getDefaultUpgrade(). An unknown
     * product (button id 0) changes nothing, but recentPurchase is cleared in every case.
     */
    private void updateHighestPurchase(ForecastProduct product) {
        //update best product for data view
        int views = getSubscriptionButtonIdForProduct(product);
        if (views != 0) {
            //track the selected button
            selectedButtonId = views;

            // get the next product to purchase
            ForecastProduct highestProd = getNextProduct(product);
            if (null != billingState) {
                billingState.setSelectedProduct(highestProd);
            }
        }
        recentPurchase = false;
    }
    /**
     * Each timing label is logged with the "[GBSA]" prefix against the given start time.
     */
    private void logTiming(String scheme, long startTime)  {
        RevenueCatHelper.logDuration("[GBSA]" + scheme, startTime);
    }

    /**
     * The button starts hidden; refreshSubscriptionState shows it once the account is known to
     * have no active subscription.
     */
    protected void initPurchaseButton() {
        purchaseButton = (AppCompatButton) findViewById(R.id.b_btn_purchase);
        if (null != purchaseButton) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPurchaseButtonClicked();
                }
            };
            purchaseButton.setOnClickListener(listener);
            setPurchaseButtonVisibility(false);
        }
    }
    /**
     * Offline: the snackbar is shown, the wait screen drops, and both the purchase button and the
     * management layout are hidden. Online: purchases reload unless a subscription change is under
     * way.
     */
    public void queryPurchasesIfConnected() {
        boolean doFinish = false;
        //confirm we have networking enabled and query purchases
        if (displaySnackbarIfOffline("queryPurchasesIfConnected")) {
            setWaitScreen(false);
            hidePurchaseButton(doFinish);
            setManagementLayoutVisible(false);
        } else {
            if (!changingSubscription) {
                updateBillingPurchases();
            }
        }
    }
    // check for networking and show a snackbar if disconnected
    private boolean displaySnackbarIfOffline(String caller) {
        // networkAvailable is refreshed here as a side effect that applySubscriptionInfo reads
        // later; the method returns true when offline.
        networkAvailable = PWConnectionHelper.isNetworkAvailable();
        boolean show = !networkAvailable;
        if (show) {
            showOfflineSnackbar();
        }
        if (show)
            RevenueCatHelper.logMessage(Log.WARN, "GSBA.displaySnackbarIfOffline -- no networking; caller: " + (caller));
        return show;
    }
    private static class NoOpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // intentionally blank
        }
    }
    /**
     * Failures while building the snackbar are only logged, so the callers' offline handling
     * continues.
     */
    private void showOfflineSnackbar() { //show network error snackbar
        try {
            String msg = getResources().getString(R.string.subscription_internet_offline);
            //offline: show snack bar
            View.OnClickListener clickListener = new NoOpClickListener();
            AppUtils.makeSnackbarWithAction(this, msg, Snackbar.LENGTH_INDEFINITE, "OK", clickListener);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "showOfflineSnackbar -- problem: ", e);
        }
    }
    private void hidePurchaseButton(boolean makeVisible) {
        ThreadPreconditions.checkOnMainThread();
        setPurchaseButtonVisibility(makeVisible);
    }

    /**
     * Management opens only when billingState has a management URI and the purchase was made on
     * Google's store; a purchase from any other store gets an explanatory dialog instead.
     */
    private void openPlayStoreSubscriptions() {
        final String ourAppName = getPackageName();

        if (null != billingState) {
            // no Play store data; can't use
            Uri uri = billingState.getManagementUri();
            if (null != uri) {
                // we can only open play store where 'purchase' was made
                boolean usePlayStore = billingState.isGoogleStore();
                if (usePlayStore) {
                    // make sure ourselves in the management URI
                    Set<String> params =  uri.getQueryParameterNames();
                    boolean isSet = params.contains("package");
                    Uri.Builder builder = uri.buildUpon();
                    if (!isSet) {
                        builder.appendQueryParameter("package", ourAppName);
                        uri = builder.build();
                    }

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    catch (ActivityNotFoundException e) {
                        CLogger.logWithPriority(TAG, Log.ERROR, "GSBA.onSubsMgmtButtonClicked -- problem starting PlayStore: ", e);
                    }
                }
                else {
                    // can't use play store; tell user..
                    showGeneralIssueDialog(getResources().getString(R.string.subscription_not_playstore_item));
                    // fall through; we're done....
                }
            }
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A selection of -1 means the dialog sent no radio-button extra. Each branch below decodes
        // the selection index with its own extra key.
        final int RADIOBUTTON_NO_SELECTION = -1;
        CLogger.log(TAG, Log.INFO,
            "GSBA.onDialogResult -- dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" +
            + resultCode+ "] ; Intent: " + ((data == null) ? PRINTABLE_NULL : data.toString()));
        int selection;
        boolean dialogIssue = false;
        // Each follow-up step runs inline on the main thread and is posted otherwise, so the next
        // dialog is always shown from the main thread.
        final boolean onUiThread = AppUtils.isOnMainThread();

        // The problem dialog's answer always closes the activity, whatever its result code.
        if (SHOW_DIALOG_AND_EXIT_RC == requestCode) {
            finish();
        }
        else if (SUBS_MGMT_DIALOG_REQUESTCODE == requestCode) {
            // choices after 'manage' clicked
            boolean changePlan = false;
            boolean launchPlayStore = false;

            //confirm we have user choice from parent activity
            if (Activity.RESULT_OK == resultCode) {
                CLogger.log(TAG, Log.ERROR, "GSBA.onDialogResult -- 'OK' button pressed");
                if (data != null) {
                    selection = RADIOBUTTON_NO_SELECTION; //initialize 'no selection' value
                    final String EXTRA_RADIOBUTTON_SELECTION = "SubsMgmtDialog.EXTRA_RADIOBUTTON_SELECTION";
                    if (data.hasExtra(EXTRA_RADIOBUTTON_SELECTION)) {
                        selection = data.getIntExtra(EXTRA_RADIOBUTTON_SELECTION, RADIOBUTTON_NO_SELECTION);
                    }
                    // In the management dialog, index 0 starts the plan change and index 1 opens
                    // Play Store management; any other index does nothing.
                    changePlan = (0 == selection);
                    launchPlayStore = (1 == selection);
                }
                else {
                    dialogIssue = true; // bad Intent; ignore..
                }
            }
            else {
                dialogIssue = true; // Cancel or unexpected result code; ignore..
            }

            // change plan or view play store?..
            Runnable dialogLauncher = null;
            if (changePlan)
                dialogLauncher = () -> showChangeProductDialogLater();
            else if (launchPlayStore) {
                dialogLauncher = () -> openPlayStoreOnUi(); // Play Store management..
            }

            //execute runnable only if not a 'bad result' case
            if (dialogIssue)
                dialogLauncher = null; //stop processing; nothing more to do...

            if (dialogLauncher != null) {
                if (onUiThread) {
                    dialogLauncher.run(); //execute on this thread
                }
                //marshall when posting
                else {
                    getMainHandler().post(dialogLauncher);
                }
            }
        }
        else if (SUBS_CHANGEPRODUCT_DIALOG_REQUESTCODE == requestCode) {
            //initialize new product selection to 'null' for safety..
            upgradeProduct = null;

            // Any OK answer with data opens the duration dialog. An index outside 0 to 2 leaves
            // upgradeProduct null, and showConfirmChangesDialog then stops.
            boolean showDurationDialog = false;
            //confirm we have user choice from parent activity
            if (Activity.RESULT_OK == resultCode) {
                CLogger.log(TAG, Log.ERROR, "GSBA.onDialogResult -- 'OK' button pressed");
                if (data != null) {
                    selection = RADIOBUTTON_NO_SELECTION; //initialize 'no selection' value
                    final String EXTRA_RADIOBUTTON_SELECTION = "SubsChangeProductDialog.EXTRA_RADIOBUTTON_SELECTION";
                    if (data.hasExtra(EXTRA_RADIOBUTTON_SELECTION)) {
                        selection = data.getIntExtra(EXTRA_RADIOBUTTON_SELECTION, RADIOBUTTON_NO_SELECTION);
                    }
                    // Index 0 is the highest tier, matching the order used by
                    // showChangeProductDialog: professional 0, standard 1, basic 2.
                    boolean selectedPro = (0 == selection);
                    boolean selectedStandard = (1 == selection);
                    boolean selectedBasic = (2 == selection);

                    if (selectedPro)
                        upgradeProduct = ForecastProduct.PROFESSIONAL;
                    else if (selectedStandard)
                        upgradeProduct = ForecastProduct.STANDARD;
                    else if (selectedBasic)
                        upgradeProduct = ForecastProduct.BASIC;

                    showDurationDialog = true;
                }
            }

            // show dialog to change duration?..
            if (showDurationDialog) {
                Runnable durationDialog = () -> showChangeDurationDialogLater();
                if (onUiThread) {
                    durationDialog.run(); //execute on this thread
                }
                //marshall when posting
                else {
                    getMainHandler().post(durationDialog);
                }
            }
        }
        else if (SUBS_CHANGEDURATION_DIALOG_REQUESTCODE == requestCode) {
            //initialize new duration selection to 'null' for safety..
            upgradeDuration = null;

            boolean showConfirmDialog = false;
            //confirm we have user choice from parent activity
            if (Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    selection = RADIOBUTTON_NO_SELECTION; //initialize 'no selection' value
                    final String EXTRA_RADIOBUTTON_SELECTION = "SubsChangeDurationDialog.EXTRA_RADIOBUTTON_SELECTION";
                    if (data.hasExtra(EXTRA_RADIOBUTTON_SELECTION)) {
                        selection = data.getIntExtra(EXTRA_RADIOBUTTON_SELECTION, RADIOBUTTON_NO_SELECTION);
                    }
                    // The duration indexes run the other way from the product indexes: monthly 0,
                    // three-month 1, annual 2, matching showChangeDurationDialog.
                    boolean selectedAnnual = (2 == selection);
                    boolean selectedThreeMonth = (1 == selection);
                    boolean selectedMonthly = (0 == selection);

                    if (selectedAnnual)
                        upgradeDuration = PlanDuration.ANNUAL;
                    else if (selectedThreeMonth)
                        upgradeDuration = PlanDuration.THREE_MONTH;
                    else if (selectedMonthly)
                        upgradeDuration = PlanDuration.MONTHLY;

                    showConfirmDialog = true;
                }
            }

            // show confirmation dialog?..
            if (showConfirmDialog) {
                Runnable showConfirmDialog2 = () -> showConfirmChangesDialogLater();
                if (onUiThread) {
                    showConfirmDialog2.run(); //execute on this thread
                }
                //marshall when posting
                else {
                    getMainHandler().post(showConfirmDialog2);
                }
            }
        }
        else if (SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE == requestCode) {
            // The change flag is cleared on any answer, including cancel, so
            // queryPurchasesIfConnected can reload purchases again.
            changingSubscription = false;
            //confirmed??
            if (Activity.RESULT_OK == resultCode) {
                //did the client really change something..
                boolean productChanged = !Objects.equals(currentProduct, upgradeProduct);
                // The confirm dialog appears only when all four selections are non-null, and the
                // code comparisons below rely on that.
                productChanged &= (currentProduct != null);
                boolean durationChanged = !Objects.equals(currentDuration, upgradeDuration);
                durationChanged &= (upgradeDuration != null);

                boolean isValidProductChange = productChanged || durationChanged;
                if (isValidProductChange) {
                    // The target's entitlement name is later narrowed by extractProductName to
                    // find its offering.
                    String productName = upgradeProduct.getEntitlement();
                    boolean upgradingProduct = (upgradeProduct.getCode() > currentProduct.getCode());
                    boolean downgrading = (currentProduct.getCode() > upgradeProduct.getCode()); //upgrade vs. downgrade
                    boolean changingProduct = (upgradingProduct || downgrading);// changing product?

                    boolean upgradingDuration = (upgradeDuration.getCode() > currentDuration.getCode());
                    boolean downGradingDuration = (currentDuration.getCode() > upgradeDuration.getCode());//upgrade vs. downgrade
                    boolean changingDuration = (upgradingDuration || downGradingDuration);// changing duration?

                    // Selections that differ only by equals but have the same codes stop here
                    // without a request.
                    if (!changingProduct && !changingDuration) {
                        RevenueCatHelper.logMessage(Log.ERROR, "GSBA.onDialogResult -- no product/duration changes. Exiting.");
                        return;
                    }

                    GoogleReplacementMode changeMode;
                    // Only a move to a higher product code with the same duration code is charged
                    // prorated. For example, codes 2 to 3 at the same duration are prorated, while
                    // 3 to 2, or any duration change, is charged full price.
                    if (upgradingProduct && !changingDuration) {
                        changeMode = GoogleReplacementMode.CHARGE_PRORATED_PRICE;
                    }
                    else {
                        changeMode = GoogleReplacementMode.CHARGE_FULL_PRICE;
                    }

                    //do we have a valid choice?
                    if (changeMode != null) {

                        //flag correct change-mode
                        final GoogleReplacementMode finalChangeMode = changeMode;

                        //pass control back to RC
                        Runnable changeTask = () -> requestUpgradeWithMode(productName, finalChangeMode);
                        // Posting defers the upgrade request until after the dialog callback
                        // returns.
                        getMainHandler().post(changeTask);
                    }
                    else {
                        CLogger.log(TAG, Log.ERROR, "GSBA.onDialogResult -- failed to specify a valid replacement mode. Exiting");
                    }
                }// else fall-thru; did nothing..

            }// else fall-thru; did nothing..
        }
        else if (UPGRADED_SUBSCRIPTION_SUCCESS_RC == requestCode) {
            // Starts an upgrade check task for the chosen product's name; failures are only
            // logged.
            try {
                AppClient.getInstance();
                if (null != upgradeProduct) {
                    String sku = upgradeProduct.getName();
                    if (sku != null) {
                        AppClient.createUpgradeCheckTask(sku);
                    }
                }
            }
            catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "GSBA.onDialogResult -- problem creating UpgradeCheck task: ", e);
            }
        }
    }

    //
    // rc customer info
    //
    private boolean updateCustomerInfo(CustomerInfo customerInfo) {
        // Returns false for null info or a null model. When the activity is finishing, the models
        // are still updated but no UI refresh is posted.
        CLogger.log(TAG, Log.DEBUG, "GSBA.updateCustInfo -- starting...");
        if (null == customerInfo)
            return false;

        // update models from the customer info
        if (null != billingModel) {
            // billingState is passed to the model along with the new customer info.
            billingModel.updateFromCustomerInfo(customerInfo, billingState);

            //was activity destroyed; exiting early?
            if (isFinishing())
                return true;

            Runnable runnable = () -> refreshPurchaseUi();
            getMainHandler().post(runnable);
        } else {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.updateCustInfo -- Billing model was null. Exiting");
            return false;
        }
        return true;
    }



    /**
     * A renewing product switches to the management layout. Otherwise paid products with an
     * entitlement name are counted when billingState holds an offering for them. A count of 0
     * hides the purchase button; on the renewing path the count always stays 0.
     */
    private void refreshPurchaseUi() {
        //determine overall subscription status
        try {
            //no updates if we don't have RevCat data available..
            if ((billingState == null) || (billingModel == null))
                return;

            final ArrayList<ForecastProduct> products = ForecastProduct.getProducts();

            // iterate through the products and count the purchased entitlements
            int FOUND_ENTITLEMENT = 0;
            if (billingModel.hasRenewingProduct()) {
                toggleSubscriptionLayout(false);
            } else {
                for (int i = 0; i < products.size(); i++) {
                    ForecastProduct p = products.get(i);
                    boolean noAction = p == null || p.isFree();//ignore FREE products
                    if (noAction)
                        continue;

                    //can only test for entitlement purchases..
                    String entitlement = ForecastProduct.entitlementNameFor(p);
                    if (!TextUtils.isEmpty(entitlement)) {
                        // Only entitlement products with an offering loaded are counted, so a
                        // failed offerings fetch also hides the button.
                        boolean purchased = billingState.hasOffering(p);
                        FOUND_ENTITLEMENT += purchased ? 1 : 0;

                    }
                    SubscriptionStatus sub_status = billingModel.getPurchaseStatus();
                    if (sub_status != null) {
                        sub_status.getProduct();
                    }
                }
            }

            // hide the purchase button if no entitlement was found
            if (FOUND_ENTITLEMENT == 0) {
                hidePurchaseButton(false);
            }
            // update the subscription info pane
            applySubscriptionInfo();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG + "-updateCustInfo-GUI",Log.ERROR,"problem: ", e);
        }
    }

    /**
     * A null product falls back to PROFESSIONAL; otherwise the product's own default upgrade is
     * used.
     */
    private ForecastProduct getNextProduct(ForecastProduct product) {
        if(product == null) {
            RevenueCatHelper.logMessage(Log.ERROR, "getNextProduct -- product was null. Returning");
            return ForecastProduct.PROFESSIONAL;
        }
        return product.getDefaultUpgrade();
    }

    /**
     * Each product maps to the button one tier up, and PROFESSIONAL maps to its own button. An
     * unknown or null product returns 0, which updateHighestPurchase ignores.
     */
    private int getSubscriptionButtonIdForProduct(ForecastProduct product) {
        if (ForecastProduct.FREE == product)
            return R.id.b_btn_basic;
        else if(ForecastProduct.BASIC == product)
            return R.id.b_btn_standard;
        else if(ForecastProduct.STANDARD == product)
            return R.id.b_btn_professional;
        else if(ForecastProduct.PROFESSIONAL == product)
            return R.id.b_btn_professional;
        else {
            RevenueCatHelper.logMessage(Log.ERROR, "getNextSubscriptionButtonIdForProduct -- bad product: " + ((product == null) ? "-null-product-" : product.toString()));
            return 0;
        }
    }

    /**
     * Any unknown id falls back to FREE, so the result is never null.
     */
    private ForecastProduct getProductForButtonId(int buttonId) {
        if (R.id.b_btn_basic == buttonId)
            return ForecastProduct.BASIC;
        else if (R.id.b_btn_standard == buttonId)
            return ForecastProduct.STANDARD;
        else if (R.id.b_btn_professional == buttonId)
            return ForecastProduct.PROFESSIONAL;
        else
            return ForecastProduct.FREE;
    }

    /**
     * The selected product is stored before the paywall launch is posted; launchPaywall itself
     * uses currentOffering and not this product.
     */
    private void onPurchaseButtonClicked(){
        ForecastProduct product = getProductForButtonId(selectedButtonId);
        if (null == product) {
            CLogger.log(TAG, Log.ERROR, "GSBA.onContinueButtonClicked -- no selected product. Exiting");
            return;
        }
        billingState.setSelectedProduct(product);
        Runnable runnable = () -> launchPaywallOnContinue();
        getMainHandler().post(runnable);
    }
    private void launchPaywallOnContinue() {
        launchPaywall();
    }
    /**
     * The dialog's answer returns to onDialogResult with SUBS_MGMT_DIALOG_REQUESTCODE.
     */
    private void showManagementDialog() {
        Resources res = getResources();
        String title = res.getString(R.string.subscription_mgmtdialog_title);
        String message = res.getString(R.string.subscription_mgmtdialog_message);
        BaseDialogFragment dialog = SubsMgmtDialog.makeSubsMgmtDialog(title, message);
        dialog.setTargetCallback(this,SUBS_MGMT_DIALOG_REQUESTCODE);
        dialog.show(getSupportFragmentManager(), "subscription-mgmt");
    }
    private void showChangeProductDialogLater() {
        showChangeProductDialog();
    }
    /**
     * The current product is captured here for the later confirm step. A product outside the three
     * paid tiers, or none at all, logs an error and opens no dialog, which ends the change chain.
     */
    private void showChangeProductDialog() {
        Resources res = getResources();
        String title = res.getString(R.string.subscription_changeproddialog_title);

        //get dialog item to select
        int dialogItemIndex;
        if (null != billingModel) {
            currentProduct = billingModel.getActiveProduct();
            if (null != currentProduct) {
                if (ForecastProduct.BASIC.equals(currentProduct))
                    dialogItemIndex = 2;
                else if (ForecastProduct.STANDARD.equals(currentProduct))
                    dialogItemIndex = 1;
                else if (ForecastProduct.PROFESSIONAL.equals(currentProduct))
                    dialogItemIndex = 0;
                else dialogItemIndex = BAD_INDEX;
            }
            else dialogItemIndex = BAD_INDEX;
        }
        else dialogItemIndex = BAD_INDEX;

        if (BAD_INDEX == dialogItemIndex) {
            CLogger.log(TAG, Log.ERROR, "GSBA.showDialogSubsProduct -- unable to determine current subscription product");
        }
        else {
            // dialog
            BaseDialogFragment dialog = ChangeProductDialog.newInstance(title, dialogItemIndex);
            dialog.setTargetCallback(this,SUBS_CHANGEPRODUCT_DIALOG_REQUESTCODE);
            dialog.show(getSupportFragmentManager(), "subscription-change-product");
        }
    }
    private void openPlayStoreOnUi() {
        openPlayStoreSubscriptions();
    }

    /**
     * The duration comes from the field set by the duration dialog, not from a parameter.
     */
    private void requestUpgradeWithMode(String productName, GoogleReplacementMode mode) {
        requestUpgrade(productName, upgradeDuration, mode);
    }
    /**
     * A change needs an existing entitlement id, an offering found from the product name, and a
     * Google store product for that offering and duration; if any of these is missing, it stops
     * with nothing shown.
     */
    public void requestUpgrade(String productName, PlanDuration duration, GoogleReplacementMode mode) {
        //safety checks..
        if (null == billingModel) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcRequestUpgrade -- BillingModel was null");
            return;
        }
        if (null == billingState) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcRequestUpgrade -- BillingState was null");
            return;
        }

        //require existing billingProductId
        String oldProductId = billingModel.getEntitlementId();
        if (null == oldProductId) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.rcRequestUpgrade -- oldProductId was null. No existing subscription. Use paywall instead!");
            return;
        }

        //determine offering details
        Offering offering = getOfferingForProductName(productName);
        // The duration is passed by its toString value to pick the store product within the
        // offering.
        GoogleStoreProduct upgradeProduct = billingState.getGoogleStoreProduct(offering, duration.toString());
        if (null == upgradeProduct)
            return;

        final GoogleReplacementMode inputMode = mode;
        final GoogleStoreProduct finalUpgradeProduct = upgradeProduct;
        Runnable upgradeTask = () -> changeSubscriptionMode(oldProductId, finalUpgradeProduct, inputMode);
        getMainHandler().post(upgradeTask);
    }
    /**
     * changingSubscription and the wait screen are set before the change request. The result
     * arrives through onCustomerInfoReceived or onRestoreError.
     */
    private void changeSubscriptionMode(String oldProductId, GoogleStoreProduct googleStoreProduct, GoogleReplacementMode mode) {
        //initiate change request..
        try {
            changingSubscription = true;
            setWaitScreen(true);
            RevenueCatHelper.changeSubscriptionWithMode(this, oldProductId, googleStoreProduct, mode);
        }
        catch (Exception e) {
            RevenueCatHelper.logError(Log.ERROR, "RSA-changeSubsMode problem: ", e);
        }
    }
    /**
     * The wait screen is dropped first; a cancel then closes the activity, and any other error
     * shows the RevenueCat message.
     */
    private void handlePurchaseError(boolean wasCancelled, PurchasesError purchError) {
        setWaitScreen(false);

        if (wasCancelled) {
            //exit paywall..
            finish();
        }
        else {
            showGeneralIssueDialog(purchError.getMessage());
        }

    }
    /**
     * The purchase button shows only when the account has no active subscription. The management
     * panel additionally needs a paid RevenueCat subscription from Google's store.
     */
    private void refreshSubscriptionState() {
        //update purchase button visibility
        boolean dismiss = hasActiveSubscription();
        setWaitScreen(false);

        //update subscription info pane
        applySubscriptionInfo();

        //update gui, based on PW premium/active subscription...
        setPurchaseButtonVisibility(!dismiss); //hide if active; show if not
        if (isPaidRcSubscription())
            showManagementLayoutIfSubscribed();
    }
    /**
     * For a non-Google store the layouts are left unchanged and false is returned; the finally
     * block drops the wait screen on every path.
     */
    private boolean showManagementLayoutIfSubscribed() {
        boolean googleStore = false;
        try {
            googleStore = billingState.isGoogleStore();
            if (!googleStore) {
                return googleStore;
            }
            setSubscriptionLayoutVisible(false);
            setManagementLayoutVisible(true);
            RevenueCatHelper.logMessage(Log.DEBUG, "GSBA.showMgmtLayout -- showing 'manage subscription' button");
        }
        catch (Exception e) {
            String msg = e.getMessage();
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.showMgmtLayout -- problem updating GUI: " + ((msg == null) ? "-null-errMsg-" : msg));
        }
        finally {
            setWaitScreen(false);
        }
        return googleStore;
    }
    /**
     * The product name is narrowed to its middle part and mapped to a ForecastProduct, and that
     * product's stored offering is returned, or null.
     */
    private Offering getOfferingForProductName(String productName) {
        String sku = extractProductName(productName);
        Offering offering = null;
        ForecastProduct product = ForecastProduct.fromProductName(sku);
        if (null != billingState)
            offering = billingState.getOffering(product);
        return offering;
    }
    /**
     * The result is the text between the first and second underscores. For example,
     * "x_standard_annual" gives "standard", "a_b" gives "b", and a name with no underscore is
     * returned whole.
     */
    private String extractProductName(String productName) {
        String name = productName;
        if (null != productName) {
            final int start = productName.indexOf("_");
            if (BAD_INDEX != start) {
                name = productName.substring(start + 1);
            }
            final int end = name.indexOf("_");
            if (BAD_INDEX != end) {
                name = name.substring(0, end);
            }
        }
        return name;
    }
    private void showConfirmChangesDialogLater() {
        showConfirmChangesDialog();
    }
    /**
     * All four of the current and chosen product and duration must be set, or the dialog is not
     * shown.
     */
    private void showConfirmChangesDialog() {
        boolean ok = false;
        ok = currentProduct != null;
        ok = ok && (currentDuration != null);
        ok = ok && (upgradeProduct != null);
        ok = ok && (upgradeDuration != null);

        // Log and abort for safety if selections weren't correctly initialized
        if (!ok) {
            CLogger.log(TAG, Log.ERROR, "GSBA.showDialogSubsConfirm -- at least one of the current/upgrade selections was null. Exiting");
            return;
        }

        //get content strings
        Resources res = getResources();
        String title = res.getString(R.string.subscription_changeapprovaldialog_title);
        // The message is filled with the current title and duration followed by the new title and
        // duration, using the durations' own string forms.
        String message = res.getString(R.string.subscription_changeapprovaldialog_message,
                currentProduct.getTitle(), currentDuration, upgradeProduct.getTitle(), upgradeDuration
                );

        // dialog
        BaseDialogFragment dialog = SubsConfirmDialog.makeSubsConfirmDialog(title, message);
        // The dialog cannot be cancelled, so the change chain ends only through onDialogResult.
        dialog.setCancelable(false);
        dialog.setTargetCallback(this,SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE);
        dialog.show(getSupportFragmentManager(), "subscription-confirm-changes");
    }
    private void showChangeDurationDialogLater() {
        showChangeDurationDialog();
    }
    /**
     * The current duration is captured for the confirm step. The family-plan flag depends on
     * upgradeProduct, so the product dialog must answer before this runs.
     */
    private void showChangeDurationDialog() {
        Resources res = getResources();
        String title = res.getString(R.string.subscription_changedurationdialog_title);

        //get dialog item to select
        int dialogItemIndex = BAD_INDEX;
        if (null != billingModel) {
            currentDuration = billingModel.getPlanDuration();
            if (null != currentDuration) {
                if (PlanDuration.MONTHLY.equals(currentDuration))
                    dialogItemIndex = 0;
                else if (PlanDuration.THREE_MONTH.equals(currentDuration))
                    dialogItemIndex = 1;
                else if (PlanDuration.ANNUAL.equals(currentDuration))
                    dialogItemIndex = 2;
            }
        }

        if (BAD_INDEX == dialogItemIndex) {
            CLogger.log(TAG, Log.ERROR, "GSBA.showDialogSubsDuration -- unable to determine current subscription duration");
        }
        else {
            // dialog
            BaseDialogFragment dialog = ChangeDurationDialog.newInstance(title, dialogItemIndex, showFamilyPlanOption());
            dialog.setTargetCallback(this,SUBS_CHANGEDURATION_DIALOG_REQUESTCODE);
            dialog.show(getSupportFragmentManager(), "subscription-change-duration");
        }
    }
    // family plan option is offered only for Professional
    private boolean showFamilyPlanOption() {
        return Objects.equals(ForecastProduct.PROFESSIONAL, upgradeProduct);
    }
    /**
     * Any known EvleDor account type counts as active. Only when there is none does the
     * RevenueCat state decide.
     */
    private boolean hasActiveSubscription() {
        // Any non-null account type from UserAccountHelper counts as active even when RevenueCat
        // reports no paid subscription.
        boolean active;
        if (UserAccountHelper.getAccountTypeOrNull() == null)
            active = isPaidRcSubscription();
        else active = true;
        return active;
    }

    //
    // rc subscription state
    //
    private boolean isPaidRcSubscription() {
        // A renewing product or any entitlement id counts as paid; an exception is logged and
        // counts as not paid.
        boolean isPaid = false;
        try {
            isPaid = billingModel.hasRenewingProduct() || billingModel.hasEntitlementId();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "isPaidRCSubscription -- ", e);
        }
        return isPaid;
    }
    /**
     * Returns false, leaving the views as they are, when there is no model, no best status or no
     * product. Otherwise it fills the package title and expiry, then may move the suggested
     * upgrade button.
     */
    private boolean applySubscriptionInfo() {
        ThreadPreconditions.checkOnMainThread();

        if (null == billingModel) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.applySubscriptionInfo -- mBillingModel is null. Exiting.");
            return false;
        }

        SubscriptionStatus purchase = billingModel.getBestStatus();

        if (null == purchase) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.applySubscriptionInfo -- purchase was null! Exiting");
            return false;
        }

        final ForecastProduct product = purchase.getProduct();
        if (null == product) {
            RevenueCatHelper.logMessage(Log.ERROR, "GSBA.applySubscriptionInfo -- product was null! Exiting");
            return false;
        }

        final boolean isRenewing = purchase.isAutoRenewing();
        final boolean isOneOff = purchase.isOneOff();
        final boolean isFree = product.isFree();

        try {
            // A product that is neither renewing, nor one-off, nor free sets the purchase button
            // invisible through hidePurchaseButton(false).
            boolean showPurchase = (!isRenewing && !isOneOff && !isFree);

            String productIdentifier = product.getTitle();
            if (null == productIdentifier) {
                productIdentifier = "";
            }
            boolean missingTitle = TextUtils.isEmpty(productIdentifier);

            if (isRenewing && !missingTitle && null != billingModel) {
                billingModel.getPlanDuration();
            }

            if (null != currentPackageValueView) {
                CharSequence existingTitle = currentPackageValueView.getText();
                String existingTitleStr = (existingTitle == null) ? "" : existingTitle.toString();

                if (showPurchase) {
                    hidePurchaseButton(false);
                }
                // The view text is replaced only when the title differs from what is shown.
                if (!productIdentifier.equals(existingTitleStr)) {
                    currentPackageValueView.setText(productIdentifier);
                }
            } //null == currentPackageValueView

            //update subscription 'expires' info
            Resources res = getResources();
            String forecastExpiryStr = res.getString(R.string.subscription_is_unknown);
            String forecastLoadStr = res.getString(R.string.subscription_is_loading);

            if (null != expiryValue) {
                // Expiry text priority: a non-null formatted expiry wins. Otherwise the "loading"
                // string is shown when online and the "unknown" string when offline, and an empty
                // result falls back to the "no expiry" string.
                if (networkAvailable) {
                    forecastExpiryStr = forecastLoadStr;
                }
                String expiry = purchase.getFormattedExpiry();
                forecastExpiryStr = (expiry == null ? forecastExpiryStr : expiry);
                boolean updateLabel = purchase.isRecurring() && (null != expiryLabel);
                if (updateLabel) {
                    String renewsLabel = res.getString(R.string.subscription_renews_label);
                    expiryLabel.setText(renewsLabel);
                }

                //no expiry string? make sure we have something, for safety..
                String noExpiry = res.getString(R.string.subscription_no_expiry);
                // The label switches to "renews" only for a recurring status and only when the
                // label view exists.
                forecastExpiryStr = TextUtils.isEmpty(forecastExpiryStr) ? noExpiry : forecastExpiryStr;
                if (forecastExpiryStr != null) {
                    expiryValue.setText(forecastExpiryStr);
                }
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "GSBA.applySubscriptionInfo -- problem updating Subscription/Expires details: ", e);
            return false;
        }

        try {
            String recentStr = purchase.toString();
            if (recentPurchase)
                recentStr += " ; recent purchased!";

            // Only paid, renewing products move the suggested next-tier button; one-off and free
            // products leave it alone.
            boolean givePreference = !product.isFree() && isRenewing;

            if (givePreference) {
                RevenueCatHelper.logMessage(Log.DEBUG, "GSBA.applySubscriptionInfo -- considering highestPurchase of: " + recentStr);
                updateHighestPurchase(product);
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "GSBA.applySubscriptionInfo -- problem with Subscription button selection: ", e);
            return false;
        }
        return true;
    }

    /**
     * A missing DataManager is logged, not thrown, so the constructor still completes without an
     * observer.
     */
    private void addDataManagerObserver() {
        try {
            DataManager dm = DataManager.getInstance();
            if (null == dm) {
                throw new FragmentSetupException("GSBA.addObserver --  Unable to setup observer -- ClientDataManager not setup!");
            }
            dm.addObserver(this);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "GSBA.addObserver -- failed to add GSBA as DM-observer", e);
        }
    }
    /**
     * Mirrors addDataManagerObserver; failures are only logged so that finish can go on.
     */
    private void removeDataManagerObserver() {
        try {
            DataManager dm = DataManager.getInstance();
            if (null == dm) {
                throw new FragmentSetupException("GSBA.removeObserver --  Unable to remove observer -- ClientDataManager not setup!");
            }
            dm.removeObserver(this);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "GSBA.removeObserver -- failed to remove GSBA as DM-observer: ", e);
        }
    }

    /**
     * Each element is cast to String and cut at its first '^'. For example, "BillingPurchases^x"
     * matches "BillingPurchases". The first match reloads the stored status into billingModel and
     * stops the scan, without refreshing any view.
     */
    private void handleDataUpdate(ArrayList source) {
        int numItems = (source == null ? 0 : source.size());

        if (numItems == 0)
            return;

        int value;
        String dataName;
        for (int i=0; i<numItems; i++) {
            dataName = (String) source.get(i);
            value = dataName.indexOf("^");//strip anything after '^'
            if (value != -1) {
                dataName = dataName.substring(0, value);
            }
            if ("BillingPurchases".equals(dataName)) {
                if (null != billingModel) {
                    billingModel.loadStoredStatus();
                }
                return;
            }
        }
    }
}
