/*
 * Runs the upgrade screen as a chain of asynchronous callbacks. onResume calls refreshPurchases,
 * which starts the PW session login; onLoginResult posts a RevenueCat login, and its success path
 * applies the customer info and adds the billing email. Offerings are then fetched directly, or
 * arrive with the email-add result. onOfferingsReceived stores prices in billingState and posts
 * updateOfferingsGui. The continue button sends non-subscribers to the paywall and subscribers
 * through duration and confirm dialogs that end in startUpgradePurchase. Volatile flags,
 * billingState and billingModel are shared between callback threads and runnables posted to the
 * main handler.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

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
import com.evledor.mobile.android.util.StringUtils;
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
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallDisplayCallback;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler;

import observer.DataObserver;
import observer.DataSubject;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A <a href=https://docs.revenuecat.com/docs> RevenueCat </a> backed 'upgrade subscription' Activity.
 * <br>
 * Shows the available forecast products with their pricing, launches the RevenueCat paywall for new
 * purchases and walks existing subscribers through product/duration change dialogs.
 */
public class UpgradeSubscriptionActivity extends BaseBillingActivity implements
            DataObserver,
            SubscriptionCallback,
            PaywallResultHandler,
            BaseDialogFragment.ResultListener,
            LoginResultListener
{

    /**
     * Log tag. It is also passed as the caller name to the session login and the launcher helper,
     * and it is returned by getName, so changing it changes all three.
     */
    @Keep private static final String TAG = "USA";

    @SuppressWarnings ( "WeakerAccess" )
    @Keep public static final String PRINTABLE_NULL = "-null-";

    /**
     * Delay before the billing update that follows a restored paywall result. A purchased paywall
     * result and a successful subscription change post the same update with zero delay instead.
     */
    private static final long BILLING_UPDATE_DELAY_MSEC = 10000;

    /**
     * Marks that showChangeDurationDialog could not map the current PlanDuration to a radio index
     * (0 monthly, 1 three-month, 2 annual). In that case the dialog is not shown at all.
     */
    private static final int BAD_INDEX = -1;

    /**
     * Request codes are handed to dialogs through setTargetCallback and matched in onDialogResult,
     * so they must stay distinct from one another. This one makes onDialogResult call finish
     * immediately.
     */
    private static final int SHOW_DIALOG_AND_EXIT_RC = 2400;

    /**
     * Target code of the purchase-success dialog. onDialogResult treats it exactly like the
     * upgrade code: it schedules the upgrade check task, then clears state and finishes one second
     * later.
     */
    private static final int NEW_SUBSCRIPTION_PURCHASED_RC = 3000;

    /**
     * Target code of the upgrade-success dialog shown from updateOfferingsGui when
     * purchaseConfirmPending is set; it shares the finishing branch of onDialogResult with the
     * purchase code.
     */
    private static final int UPGRADED_SUBSCRIPTION_SUCCESS_RC = 2900;

    /**
     *  The subscription management related dialog RequestCodes: using DialogFragment;
     */
    private static final int SUBS_MGMT_DIALOG_REQUESTCODE = 2500;
    /**
     * The result of this dialog carries a radio index read in onDialogResult: 0 selects
     * PROFESSIONAL, 1 STANDARD, 2 BASIC. It is followed by the duration dialog.
     */
    private static final int SUBS_CHANGEPRODUCT_DIALOG_REQUESTCODE = 2600;
    /**
     * The result carries the duration radio index (0 monthly, 1 three-month, 2 annual). It sets
     * upgradeDuration and then opens the confirm dialog.
     */
    private static final int SUBS_CHANGEDURATION_DIALOG_REQUESTCODE = 2700;
    /**
     * An OK result compares current and requested product and duration, picks a replacement mode
     * and posts startUpgradePurchase.
     */
    private static final int SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE = 2800;


    /** -- Panel layouts ** */
    private        volatile LinearLayout managementLayout;
    private        volatile LinearLayout benefitsLayout;
    private        volatile LinearLayout subscriptionLayout;

    /** -- Our buttons! ** */
    private        volatile UpgradeSubscriptionButton basicButton;
    private        volatile UpgradeSubscriptionButton standardButton;
    private        volatile UpgradeSubscriptionButton professionalButton;

    /** -- 'Next' button. ** */
    private        volatile AppCompatButton purchaseButton;

    /** Result of the PW login check. */
    private volatile boolean loginResult;
    /**
     * Set only inside the runnable posted by requestRcLogin, just before the helper login call.
     * onPurchaseCompleted and onPurchaseError throw IllegalStateException while it is false, so
     * every login callback must follow that runnable.
     */
    private volatile boolean loginRequested;
    /**
     * Set by the login success callback. requestAddEmail returns NOT_LOGGED_IN and
     * requestOfferings refuses to post while it is false.
     */
    private volatile boolean loggedIn;
    /**
     * Set by onPurchaseError. Cleared by resetFlags and again by each requestRcLogin call.
     */
    private volatile boolean loginFailed;

    /**
     * True only while the helper reported an email add in flight (return code 1). It is cleared
     * when the email turns out to be stored already.
     */
    private volatile boolean emailAddPending;
    /**
     * emailAdded is set by the email-add success path (onOfferingsUpdated) and emailAddFailed by
     * the failure path (onSubscriptionError). Both are reset before each new add attempt in
     * requestAddEmail.
     */
    private volatile boolean emailAdded;
    private volatile boolean emailAddFailed;

    /**
     * Result of the requestAddEmail call made in the login-success runnable. requestOfferings
     * needs it to be non-null with hasEmail() true, so offerings cannot be fetched before that
     * runnable has run.
     */
    @Nullable
    private volatile AddEmailRequestResult addEmailResult;

    /**
     * Holds whether onOfferingsReceived managed to post the GUI update. Both the offerings success
     * and failure paths clear it first.
     */
    private volatile boolean offeringsPending;

    /**
     * Set on the main thread when the subscription change is handed to the helper. While it is
     * true, refreshPurchases skips the billing update. The confirm dialog result and clearState
     * clear it.
     */
    private volatile boolean upgradeInProgress;

    /**
     * Set by onCustomerInfoReceived, so the next updateOfferingsGui pops the upgrade-success
     * dialog once and clears it.
     */
    private volatile boolean purchaseConfirmPending;

    private volatile boolean purchaseFailed;

    /**
     * Created in setupScreen through setupPaywallLauncher. launchPaywall checks it and does not
     * launch when it is null.
     */
    private volatile PaywallActivityLauncher paywallLauncher;
    /**
     * Written by the paywall display callback, possibly off the main thread, and cleared on
     * cancel. While it is true, updateOfferingsGui keeps the product buttons, the purchase button
     * and the benefits hidden.
     */
    private volatile boolean paywallShown;

    /**
     * The existing plan for the change flow. showConfirmChangesDialog needs currentProduct,
     * currentDuration, upgradeProduct and upgradeDuration all non-null, and onDialogResult
     * compares their codes to pick the replacement mode.
     */
    private volatile ForecastProduct currentProduct;
    private volatile ForecastProduct upgradeProduct;

    /**
     * currentDuration is refreshed from the model each time the duration dialog opens.
     * upgradeDuration stays null unless the dialog returns a known index.
     */
    private volatile PlanDuration currentDuration;
    private volatile PlanDuration upgradeDuration;

    /**
     * Raw product name from the starting Intent, or the default product string. setupScreen parses
     * it into startProduct, so applyIntentFeatureText must run first.
     */
    private volatile String featureProductName;

    /**
     * Product requested by the Intent. The basic button stays visible and enabled only when this
     * is BASIC.
     */
    @Nullable
    private volatile ForecastProduct startProduct;

    /**
     * Initial selection made in setupScreen: PROFESSIONAL if the Intent asked for it, otherwise
     * STANDARD. Button clicks do not change it. The duration flow copies it into upgradeProduct,
     * and the success dialogs name the upgrade check task after it.
     */
    @Nullable
    private volatile ForecastProduct selectedProduct;

    /**
     * View id of the highlighted button. onContinueClicked maps it back to a product, so every
     * highlight change through switchSelectedButton updates it too.
     */
    private volatile int selectedButtonId = R.id.b_btn_basic; // default.

    /**
     * Refreshed by showSnackbarIfOffline. When it is true, applySubscriptionInfo shows the loading
     * text instead of the unknown text until an expiry is known.
     */
    private volatile boolean networkAvailable;

    /**
     * Set whenever a billing update is posted after a purchase, restore or change. It only adds a
     * note to a log line and is cleared by selectHighestPurchase.
     */
    private volatile boolean recentPurchase;

    /**
     * Per-product offerings, price labels and the selected product. It is filled by
     * onOfferingsReceived and read by the pricing, paywall and upgrade paths; clearState nulls it,
     * after which those paths return early.
     */
    private volatile BillingData billingState;

    /**
     * Customer status derived from CustomerInfo: entitlement, renewal, plan duration and best
     * status. It drives whether the continue button opens the paywall or the change dialogs.
     */
    private volatile BillingModel billingModel;

    /**
     * Sets state only, since no view exists yet. clearState nulls billingState and billingModel,
     * so the fresh instances must be created after it. The DataManager observer registered here is
     * removed again in finish.
     */
    public UpgradeSubscriptionActivity () {
        super();
        resetFlags();
        RevenueCatHelper.resetHook();

        networkAvailable = false;
        recentPurchase = false;

        clearState();
        billingState = new BillingData();
        billingModel = new BillingModel();

        addDataObserver();
    }

    /**
     * Shows the subscription layout and hides the management layout, or the other way round.
     *
     * @param isLoggedIn - {@code true} to show the subscription layout
     */
    @MainThread
    private void updateLoginUi(final boolean isLoggedIn) {
        ThreadPreconditions.checkOnMainThread();
        // Both layouts toggle between VISIBLE and INVISIBLE, so the hidden one keeps its space.
        // applyCustomerInfo passes false for a renewing subscriber, which shows management and
        // hides the purchase layout.
        setSubscriptionVisible(isLoggedIn);
        _setManagementVisible(!isLoggedIn);
    }

    // HELPERS --------------------------------------------------------------
    /**
     * Sets the result and pops the 'upgrade successful' dialog.
     */
     private void showUpgradeConfirmed () {
         // RESULT_OK is set before the dialog is shown, so the caller sees success even though
         // finish only follows later from onDialogResult.
         setResult(Activity.RESULT_OK);

         final String upgradeMsg = getResources().getString(R.string.upgrade_purchase_confirmed);
         if (isVerboseLogging())
             RevenueCatHelper.logMessage(Log.INFO, upgradeMsg);

         showUpgradeSuccessDialog(upgradeMsg);
     }

    /**
     * Updates the colour of the benefits text and icons. The first two benefits are
     * always lit; the next three follow the mid tier, the last three the top tier.
     *
     * @param midTierLit - Mid tier
     * @param topTierLit - Top tier
     */
    private void updateBenefitColors (final boolean midTierLit,
                                      final boolean topTierLit) {
        // Collects the icon and text of each benefit row found, skipping rows absent from the
        // layout. The fixed indexes 0 to 7 below therefore need all eight rows present; with fewer
        // rows, get throws.
        final ArrayList<ImageView> viewIcons = new ArrayList<>();
        final ArrayList<TextView> viewTexts = new ArrayList<>();

        final int[] uniqueIds = {
                R.id.benefit1,
                R.id.benefit2,
                R.id.benefit3,
                R.id.benefit4,
                R.id.benefit5,
                R.id.benefit6,
                R.id.benefit7,
                R.id.benefit8};

        for (final int uniqueId : uniqueIds) {
            final View inflatedViewItem = findViewById(uniqueId);
            if (inflatedViewItem != null) {
                // Each row is an included layout that reuses the child ids benefit_icon and
                // benefit_text, so the lookup is scoped to the row view rather than the activity.
                final ImageView tick = (ImageView) inflatedViewItem
                        .findViewById(R.id.benefit_icon);
                final TextView textview = (AppCompatTextView) inflatedViewItem
                        .findViewById(R.id.benefit_text);

                viewIcons.add(tick);
                viewTexts.add(textview);
            }
        }
        // these are always bright
        final int brightBenefitColor = R.color.upgrade_benefit_bright;
        ImageView img = viewIcons.get(0);
        img.setColorFilter(ContextCompat.getColor(this, R.color.upgrade_benefit_bright));

        TextView txt = viewTexts.get(0);
        if (txt != null) {
            txt.setText(R.string.feature_0__label);
            txt.setTextColor(ContextCompat.getColor(this, R.color.upgrade_benefit_bright));
        }
        img = viewIcons.get(1);
        img.setColorFilter(ContextCompat.getColor(this, R.color.upgrade_benefit_bright));

        txt = viewTexts.get(1);
        if (txt != null) {
            txt.setText(R.string.feature_1__label);
            txt.setTextColor(ContextCompat.getColor(this, R.color.upgrade_benefit_bright));
        }

        // Colours are resource ids, resolved through ContextCompat.getColor at each use. Example:
        // standard selected gives midTierLit true and topTierLit false, so rows 2 to 4 are bright
        // and rows 5 to 7 dim.
        final int midBenefitColor = (midTierLit) ?
                R.color.upgrade_benefit_bright: R.color.upgrade_benefit_dim;
        img = viewIcons.get(2);
        img.setColorFilter(ContextCompat.getColor(this, midBenefitColor));

        txt = viewTexts.get(2);
        if (txt != null) {
            txt.setText(R.string.feature_2__label);
            txt.setTextColor(ContextCompat.getColor(this, midBenefitColor));
        }
        img = viewIcons.get(3);
        img.setColorFilter(ContextCompat.getColor(this, midBenefitColor));

        txt = viewTexts.get(3);
        if (txt != null) {
            txt.setText(R.string.feature_3__label);
            txt.setTextColor(ContextCompat.getColor(this, midBenefitColor));
        }
        img = viewIcons.get(4);
        img.setColorFilter(ContextCompat.getColor(this, midBenefitColor));

        txt = viewTexts.get(4);
        if (txt != null) {
            txt.setText(R.string.feature_4__label);
            txt.setTextColor(ContextCompat.getColor(this, midBenefitColor));
        }

        // Rows 5 to 7 follow the top tier only, independent of midTierLit.
        final int topBenefitColor = (topTierLit) ?
                brightBenefitColor: R.color.upgrade_benefit_dim;
        img = viewIcons.get(5);
        img.setColorFilter(ContextCompat.getColor(this, topBenefitColor));

        txt = viewTexts.get(5);
        if (txt != null) {
            txt.setText(R.string.feature_5__label);
            txt.setTextColor(ContextCompat.getColor(this, topBenefitColor));
        }
        img = viewIcons.get(6);
        img.setColorFilter(ContextCompat.getColor(this, topBenefitColor));

        txt = viewTexts.get(6);
        if (txt != null) {
            txt.setText(R.string.feature_6__label);
            txt.setTextColor(ContextCompat.getColor(this, topBenefitColor));
        }
        img = viewIcons.get(7);
        img.setColorFilter(ContextCompat.getColor(this, topBenefitColor));

        txt = viewTexts.get(7);
        if (txt != null) {
            txt.setText(R.string.feature_7__label);
            txt.setTextColor(ContextCompat.getColor(this, topBenefitColor));
        }
    }

     /**
      *  Internal helper manages network state.
      *  @return {@code true} iff there is no network (and the offline snackbar was shown).
      */
     private boolean showSnackbarIfOffline (final String caller) {
         // Updates the shared networkAvailable flag on every call, whatever the caller, so later
         // reads in applySubscriptionInfo see the last check.
         networkAvailable = PWConnectionHelper.isNetworkAvailable();
         final boolean noNet = !networkAvailable;

         if (noNet) {
             showOfflineSnackbar();
         }

         if (noNet)
             RevenueCatHelper.logMessage(Log.WARN,
                     "USA.displaySnackbarIfOffline -- no networking; caller: " + caller);

         return noNet;
     }

    /**
     * Update Billing purchase data: checks the PW login first, then starts the update sequence.
     */
    @AnyThread
    private void startBillingUpdate() {
        // Clears the login flags before the chain restarts. Until requestRcLogin's runnable sets
        // loginRequested again, a late login callback from an earlier round throws.
        resetFlags();

        // Starts the PW session check. This activity is the LoginResultListener, and the chain
        // continues in onLoginResult.
        PWLoginActivity.startSessionLogin(TAG);

        // The wait timer is cancelled by both RevenueCat login callbacks, onPurchaseCompleted and
        // onPurchaseError.
        startWaitTimer();

        RevenueCatHelper.logMessage(Log.INFO,
                "USA.updateBillingPurchases -- checking PW login; then starting update sequence");
    }

    /**
     * Reads the billing email setting. requestAddEmail needs it non-empty before adding, and the
     * email-add success path throws when it is empty.
     */
    private String getBillingUserEmail() {
        return SettingsManager.getSettingAsStringWithConversion("Billing_UserEmail");
    }

    /**
     * Update {@code billingModel} from the server data, then refresh the buttons on the main thread.
     *
     * @param cInfo - the Server billing data.
     * @return {@code true} iff the GUI update was run or posted.
     */
    @AnyThread
    private boolean applyCustomerInfo(final CustomerInfo cInfo) {
        // The model is updated before the finishing check, so stored billing state stays current
        // even when the views are no longer touched.
        CLogger.log(TAG, Log.DEBUG, "USA.updateCustInfo -- starting...");

        if (cInfo == null) {
            return false;
        }

        if (billingModel == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.updateCustInfo -- Billing model was null. Exiting");
            return false;
        }

        // billingState is passed in alongside the info, so both shared objects are updated
        // together before any view work.
        billingModel.updateFromCustomerInfo(cInfo, billingState);

        // The view updates assume the activity is *not* finishing or already finished.
        if (isFinishing()) {
            return true;
        }

        final boolean isMainThread = AppUtils.isOnMainThread();
        // The handler is only fetched off the main thread; on the main thread the runnable runs
        // inline and returns true.
        @Nullable final Handler noRemoveMainHandler = isMainThread ? null: getMainHandler();

        final Runnable updateCustInfoButtons = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-updateCustInfo-GUI";

            @Override
            @MainThread
            public void run() {
                try {
                    if (billingState == null || billingModel == null) {
                        return;
                    }

                    final ArrayList<ForecastProduct> products = ForecastProduct.getProducts();

                    int activePurchaseCount = 0;

                    // A renewing subscriber gets the management layout. Otherwise each paid
                    // product's button is enabled only if billingState holds an offering for it.
                    if (billingModel.hasRenewingProduct()) {
                        updateLoginUi(false);
                    }
                    else {
                        // Set buttons to active/inactive depending on whether the paid product was purchased.
                        for (int i = 0; i < products.size(); i++) {
                            final ForecastProduct nthProduct = products.get(i);
                            // Null and free products have no button, so they are skipped before
                            // the entitlement lookup.
                            if (nthProduct == null || nthProduct.isFree()) {
                                continue;
                            }

                            // A product with an empty entitlement name leaves its button untouched
                            // and is not counted as active.
                            final String entitlementName = ForecastProduct.entitlementNameFor(nthProduct);
                            if (!TextUtils.isEmpty(entitlementName)) {
                                final boolean isActive = billingState.hasOffering(nthProduct);
                                if (isActive) {
                                    activePurchaseCount++;
                                }

                                setProductButtonActive(nthProduct, isActive);
                            }

                            final SubscriptionStatus purchaseStatus = billingModel.getPurchaseStatus();
                            if (purchaseStatus != null) {
                                purchaseStatus.getProduct();
                            }
                        } // for()
                    }

                    // If no product was counted active, all buttons are disabled and the purchase
                    // button hidden. The renewing branch never counts, so it always reaches this
                    // too.
                    if (activePurchaseCount == 0) {
                        refreshButtons(false);
                    }
                    applySubscriptionInfo();
                }
                catch (final Exception xx) {
                    // Exceptions in the runnable are logged, not rethrown, so a failure cannot
                    // crash the main thread; the subscription info is then left unapplied.
                    CLogger.logWithPriority(RUNNABLE_TAG,    Log.ERROR,
                            "problem: ", xx);
                }
            }
        };

        // ----------
        // UI Thread
        // ----------
        if (isMainThread) {
            updateCustInfoButtons.run();
            return true;
        }

        if (noRemoveMainHandler != null) {
            // The return value reports only that the runnable was queued, not that the buttons
            // were updated.
            return noRemoveMainHandler.post(updateCustInfoButtons);
        }

        final String noHandlerMsg = "USA.updateCustInfo -- handler was null. Failed to update buttons!";
        RevenueCatHelper.logMessage(Log.ERROR, noHandlerMsg);
        return false;
    } // applyCustomerInfo(CustomerInfo)

    /**
     * Maps a product to its button id. FREE, null and any other value fall back to the basic
     * button.
     */
    @IdRes
    private int buttonIdFor(final ForecastProduct product) {
        if (ForecastProduct.BASIC == product) {
            return R.id.b_btn_basic;
        }
        if (ForecastProduct.STANDARD == product) {
            return R.id.b_btn_standard;
        }
        if (ForecastProduct.PROFESSIONAL == product) {
            return R.id.b_btn_professional;
        }

        return R.id.b_btn_basic;
    }

    /**
     * Shows which feature needs which product, as passed in the starting Intent.
     */
    private void applyIntentFeatureText () {
        final TextView featureInfo = (AppCompatTextView) findViewById(R.id.u_featureinfo_text);
        // The extras are read only when the feature text view exists. Without it,
        // featureProductName stays null and setupScreen parses null.
        if (featureInfo != null) {
            final Intent startIntent = getIntent();

            String featureName = startIntent.getStringExtra("com.evledor.billing.upgrade.featurename");
            if (TextUtils.isEmpty(featureName))
                featureName = getString(R.string.feature_defaultname);

            String featureProduct = startIntent.getStringExtra("com.evledor.billing.product.selection");
            if (TextUtils.isEmpty(featureProduct))
                featureProduct = getString(R.string.feature_defaultproduct);

            // featureProductName keeps the unmodified extra; only the displayed text goes through
            // capitalizeFirst.
            featureProductName = featureProduct;
            featureInfo.setText(getString(R.string.feature_needs, featureName,
                    StringUtils.capitalizeFirst(featureProduct)));
        }
    } // applyIntentFeatureText()

    /**
     * @param product the current product
     * @return the default upgrade of {@code product}; PROFESSIONAL if {@code product} is null.
     */
    private ForecastProduct getNextProduct (final ForecastProduct product) {
        if (product == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "getNextProduct -- product was null. Returning");
            return ForecastProduct.PROFESSIONAL;
        }

        return product.getDefaultUpgrade();
    }

    /**
     * Selects the button of the product following the highest purchased {@code product},
     * and makes that the selected product.
     *
     * @param product - the highest purchased product.
     */
    private void selectHighestPurchase(final ForecastProduct product) {
        final int updateButtonId = getNextButtonId(product);

        // A zero id means getNextButtonId met an unknown product. The selection then stays as it
        // was, but recentPurchase is still cleared.
        if (updateButtonId != 0) {
            // The highlight, selectedButtonId and billingState's selected product move together.
            // Example: highest purchase STANDARD selects the professional button and the default
            // upgrade of STANDARD.
            switchSelectedButton(selectedButtonId, updateButtonId);
            selectedButtonId = updateButtonId;

            final ForecastProduct nextProduct = getNextProduct(product);
            if (billingState != null)
                billingState.setSelectedProduct(nextProduct);
        }

        recentPurchase = false;
    } // selectHighestPurchase(ForecastProduct)

    /**
     * @return the id of the button for the product following {@code product}, or 0 for an unknown product.
     */
    @IdRes
    private int getNextButtonId (final ForecastProduct product) {
        if (ForecastProduct.FREE == product)
            return R.id.b_btn_basic;
        if (ForecastProduct.BASIC == product)
            return R.id.b_btn_standard;
        if (ForecastProduct.STANDARD == product)
            return R.id.b_btn_professional;
        // PROFESSIONAL maps to its own button, since there is no higher tier to move to.
        if (ForecastProduct.PROFESSIONAL == product)
            return R.id.b_btn_professional;

        final String errText = (product == null) ? "-null-product-": product.toString();

        RevenueCatHelper.logMessage(Log.ERROR,
                "getNextSubscriptionButtonIdForProduct -- bad product: " + errText);
        return 0;
    }

    /**
     * Update the GUI representation for pricing.
     */
    @MainThread
    private void updatePricing () {
        ThreadPreconditions.checkOnMainThread();

        if (billingState == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.updateSubscriptionButtonsPricing -- mBillingState is null. Exiting");
            // Without state, prices are cleared so the buttons show no label at all.
            resetButtons();
            return;
        }

        try {
            final ForecastProduct basicProduct = ForecastProduct.BASIC;
            final ForecastProduct standardProduct = ForecastProduct.STANDARD;
            final ForecastProduct professionalProduct = ForecastProduct.PROFESSIONAL;

            // A non-empty label gets the '/m.' suffix; an empty one is passed through. Example:
            // the stored '$5.00' was trimmed to '$5' in onOfferingsReceived and shows as '$5/m.'.
            final String BASIC_SUFFIX = "/m.";
            final String STANDARD_SUFFIX = "/m.";
            final String PROF_SUFFIX = "/m.";

            String basicLabel;
            String basicMonthlyPricing = billingState.getProductLabel(basicProduct);
            if (basicButton != null) {
                basicLabel = basicMonthlyPricing;
                final boolean hasPricing = !TextUtils.isEmpty(basicMonthlyPricing);
                basicLabel = hasPricing ? basicMonthlyPricing + BASIC_SUFFIX: basicLabel;

                basicButton.setMonthlyPrice(basicLabel);
            }

            String standardLabel;
            String standardMonthlyPricing = billingState.getProductLabel(standardProduct);
            if (standardButton != null) {
                standardLabel = standardMonthlyPricing;
                final boolean hasPricing = !TextUtils.isEmpty(standardMonthlyPricing);
                standardLabel = hasPricing ? standardMonthlyPricing + STANDARD_SUFFIX: standardLabel;

                standardButton.setMonthlyPrice(standardLabel);
            }

            String profLabel;
            String professionalMonthlyPricing = billingState.getProductLabel(professionalProduct);
            if (professionalButton != null) {
                profLabel = professionalMonthlyPricing;
                final boolean hasPricing = !TextUtils.isEmpty(professionalMonthlyPricing);
                profLabel = hasPricing ? professionalMonthlyPricing + PROF_SUFFIX: profLabel;

                professionalButton.setMonthlyPrice(profLabel);
            }
        }
        catch (final Exception xx) {
            final String errMsg = xx.getMessage();
            final String errText = (errMsg == null) ? "-null-errMsg-": errMsg;
            final String exitMsg = "USA.updateSubscriptionButtonsPricing -- problem updating button pricing: " + errText;
            RevenueCatHelper.logMessage(Log.ERROR, exitMsg);
        }
    } // updatePricing()

    /**
     * Get the Offering for a given product.
     * @param productName - a product/sku name, eg: containing '_standard_'
     * @return an appropriate 'Offering' or {@code null}.
     */
    @Nullable
    private Offering getOfferingForProduct (final String productName) {
        // Example: 'x_standard_y' gives 'standard', which fromProductName turns into the product
        // used for the billingState lookup. An unknown name can yield a null offering.
        final String displayName = productNameFromSku(productName);
        final ForecastProduct product = ForecastProduct.fromProductName(displayName);
        Offering offering = null;

        if (billingState != null) {
            offering = billingState.getOffering(product);
        }
        return offering;
    } // getOfferingForProduct(String)

    /**
     * @param updateParams a collection of {@link DataManager} keys
     */
    private void handleDataUpdate (final ArrayList updateParams) {
        final int checkSize = (updateParams == null) ? 0: updateParams.size();
        if (0 == checkSize)
            return;

        for (int i = 0; i < checkSize; i++) {
            // Every element must be a String. Any other type throws ClassCastException out of
            // update, which does not catch it.
            String key = (String) updateParams.get(i);

            // A simple test to allow for 'message^whatever' cases....
            int sepIndex = key.indexOf("^");
            if (-1 != sepIndex)
                key = key.substring(0, sepIndex);

            // The first 'BillingPurchases' key reloads the stored status once and ends the loop,
            // so later keys in the same list are ignored.
            if ("BillingPurchases".equals(key)) {
                if (billingModel != null)
                    billingModel.loadStoredStatus();
                return;
            }
        }
    }

    /**
     * Requests the offerings on the main thread, once logged in and the email was added.
     * @return {@code true} iff the request was posted.
     */
    private boolean requestOfferings () {
        // Both checks run before posting. A false result makes the login-success runnable dismiss
        // the wait screen.
        if (!loggedIn) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.requestOfferings -- not logged in. Exiting.");
            return false;
        }

        if (addEmailResult == null || !addEmailResult.hasEmail()) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.requestOfferings -- email not added. Exiting.");
            return false;
        }

        final Handler handler = getMainHandler();
        // The fetch runs on the main thread with this activity as the callback, so the result
        // comes back through the offerings callbacks.
        final Runnable getOfferings = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-getOfferings";

            @Override
            public void run() {
                RevenueCatHelper.fetchOfferings(UpgradeSubscriptionActivity.this);
            }
        };

        if (handler != null)
            return handler.post(getOfferings);

        RevenueCatHelper.logMessage(Log.ERROR,
                "USA.requestOfferings -- handler was null. Failed to post!");
        return false;
    }

    /**
     * Yields the part of a sku name between the first and the next '_', eg: 'standard'.
     */
    private String productNameFromSku (final String skuName) {
        String modName = skuName;
        if (skuName != null) {
            // Example: 'a_standard_b' becomes 'standard_b', then 'standard'. A name without '_' is
            // returned whole, one with a single '_' loses everything up to it, and null stays
            // null.
            final String prefix = "_";
            int index = skuName.indexOf(prefix);
            if (-1 != index)
                modName = skuName.substring(index + 1);

            final String suffix = prefix;
            index = modName.indexOf(suffix);
            if (-1 != index)
                modName = modName.substring(0, index);
        }
        return modName;
    }

    /**
     * Returns the {@link ForecastProduct} associated with the button identified by {@code buttonId}.
     * @param buttonId the Button's unique id...
     * @return the product; FREE for an unknown id.
     */
    private ForecastProduct productForButtonId(final int buttonId) {
        ForecastProduct product = ForecastProduct.FREE;
        if (R.id.b_btn_basic == buttonId) {
            product = ForecastProduct.BASIC;
        } else if (R.id.b_btn_standard == buttonId) {
            product = ForecastProduct.STANDARD;
        } else if (R.id.b_btn_professional == buttonId) {
            product = ForecastProduct.PROFESSIONAL;
        }
        return product;
    }

    /**
     * Returns the button identified by {@code buttonId}.
     * @param buttonId the Button's unique id...
     * @return the button - or 'null' -
     */
    @Nullable private UpgradeSubscriptionButton buttonForId(
            final int buttonId) {
        UpgradeSubscriptionButton button = null;

        if (R.id.b_btn_basic == buttonId) {
            button = basicButton;
        } else if (R.id.b_btn_standard == buttonId) {
            button = standardButton;
        } else if (R.id.b_btn_professional == buttonId) {
            button = professionalButton;
        }
        return button;
    } // buttonForId(int)

    /**
     * Returns the button associated with a given {@link ForecastProduct}.
     */
    private UpgradeSubscriptionButton buttonForProduct(
            final ForecastProduct product) {
        UpgradeSubscriptionButton button = null;
        if (ForecastProduct.BASIC == product) {
            button = basicButton;
        } else if (ForecastProduct.STANDARD == product) {
            button = standardButton;
        } else if (ForecastProduct.PROFESSIONAL == product) {
            button = professionalButton;
        }
        return button;
    }

    /**
     * Returns the click listener for the subscription buttons.
     * @return 'non-null'.
     */
    private View.OnClickListener createButtonClickListener() {
        // One listener serves all three product buttons; onSubscriptionButtonClicked tells them
        // apart by view id.
        return new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                onSubscriptionButtonClicked(view);
            }
        };
    } // createButtonClickListener()

    /**
     * Configures the buttons, benefits and pricing once the offerings arrived.
     */
    @MainThread
    private void updateOfferingsGui() {
        ThreadPreconditions.checkOnMainThread();

        // This runs from a posted runnable that may arrive after finish has started, so the views
        // are left alone then.
        if (isFinishing()) {
            RevenueCatHelper.logMessage(Log.DEBUG,
                    "USA.guiOfferingsSuccess --  -- activity exiting; skipping gui updates");
            return;
        }
        RevenueCatHelper.logMessage(Log.DEBUG,
                "USA.guiOfferingsSuccess --  -- starting...");

        if (billingState == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.guiOfferingsSuccess --  -- mBillingState was null. Exiting!");
            return;
        }

        if (billingModel == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.guiOfferingsSuccess --  -- mBillingModel was null. Exiting!");
            return;
        }

        billingState.hasPurchasedIdentifiers();

        final boolean hasEntitlement = billingModel.hasEntitlementId();
        final boolean subscribed = billingModel.hasRenewingProduct();
        // A mismatch is only logged; the display continues using the offerings and status checks
        // below.
        if (hasEntitlement != subscribed) {
            final String errMsg = "USA.guiOfferingsSuccess -- hasActiveEntitlement[" +
                    hasEntitlement + "] != hasPaidSubscription[" + subscribed + "]; user cancelled, -or- logic error?";
            RevenueCatHelper.logMessage(Log.ERROR, errMsg);
        }

        // The flag is true only when offerings exist, a best status exists and it names a product.
        // Example: offerings loaded but no best status gives false, so buttons stay disabled and
        // hidden.
        boolean hasActiveOffering = billingState.hasOfferings();
        SubscriptionStatus purchaseStatus = billingModel.getBestStatus();
        if (purchaseStatus == null) {
            hasActiveOffering = false;
        }

        ForecastProduct selectedProduct = null;
        if (hasActiveOffering) {
            selectedProduct = purchaseStatus.getProduct();
        }

        if (selectedProduct == null) {
            hasActiveOffering = false;
        }

        if (hasActiveOffering) {
            selectedProduct.isFree();
        }

        // Once the paywall was shown, don't show the buttons.
        hasActiveOffering = paywallShown ? false: hasActiveOffering;

        // One flag drives the purchase button, button enabling and the benefits panel together.
        setPurchaseButtonVisible(hasActiveOffering);
        setButtonsEnabled(hasActiveOffering);
        setBenefitsVisible(hasActiveOffering);

        if (hasActiveOffering) {
            updatePricing();
        }

        // Upgrade completed.
        if (purchaseConfirmPending) {
            purchaseConfirmPending = false;
            showUpgradeConfirmed();
        }

        RevenueCatHelper.logMessage(Log.DEBUG,
                "USA.guiOfferingsSuccess --  -- done");

        // Reached on every path past the null checks; the early returns above leave the wait
        // screen as it was.
        setWaitScreen(false);
    } // updateOfferingsGui()

    /**
     * @return {@code true} iff the {@link #billingModel} is non-null and has active subscriptions.
     */
    private boolean hasActiveEntitlement() {
        if (billingModel == null)
            return false;
        return billingModel.hasActiveSubscriptions();
    }

    private boolean isBasicSelected () {
        // Compares the Intent's start product, not the current button selection.
        return (ForecastProduct.BASIC == startProduct);
    }

    /**
     * Launches the RevenueCat paywall for the selected product, or shows a problem dialog
     * when there is no selection, the user is anonymous or has no email.
     */
    @MainThread
    private void launchPaywall() {
        if (billingState != null) {
            final Resources res = getResources();
            final ForecastProduct product = billingState.getSelectedProduct();
            // The Offering comes from the stored selection only when any offerings exist. The
            // identifier comes from the product, and both go to launchIfNeeded.
            final Offering offering = billingState.hasOfferings() ?
                    billingState.getSelectedOffering(): null;

            final String offeringId = (product != null) ? product.rcOfferingIdentifier(): null;

            if ((product == null) || (offering == null) || (offeringId == null)) {
                final String noIdMsg = res.getString(R.string.subscription_no_selection);
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.ERROR, noIdMsg);

                showProblemDialog(noIdMsg);
                return;
            }

            // The three checks run in order, and the first one that fails picks the message of the
            // problem dialog.
            if (RevenueCatHelper.isAnonymous2()) {
                final String noNameMsg = res.getString(R.string.subscription_anonymous_user);
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.ERROR, noNameMsg);

                showProblemDialog(noNameMsg);
                return;
            }

            if (!RevenueCatHelper.hasStoredEmail()) {
                final String noEmailMsg = res.getString(R.string.subscription_no_email);
                if (isVerboseLogging())
                    RevenueCatHelper.logMessage(Log.ERROR, noEmailMsg);

                showProblemDialog(noEmailMsg);
                return;
            }

            final PaywallActivityLauncher locLauncher = paywallLauncher;
            boolean launcherUsed = (locLauncher != null);

            // Cleared before launching; the display callback then sets it to whether the paywall
            // actually appeared.
            paywallShown = false;
            if (launcherUsed) {
                paywallLauncher.launchIfNeeded(offeringId, offering,
                        null, true, true,
                        new PaywallDisplayCallback() {

                            @Override
                            @AnyThread
                            public void onPaywallDisplayResult(final boolean wasDisplayed) {
                                // May run on any thread, which is why paywallShown is volatile.
                                paywallShown = wasDisplayed;

                                if (wasDisplayed){
                                    // Tracking happens only for a displayed paywall, using the
                                    // stored user id setting and the offering id.
                                    Tracking.trackPaywallViewed(
                                            SettingsManager.getSettingAsStringWithConversion(
                                                    "User_IntercomUserId"),
                                            offeringId);
                                }

                                if (isVerboseLogging())
                                    RevenueCatHelper.logMessage(Log.INFO,
                                        "USA.launchPaywallActivity -- paywall displayed: " + paywallShown);
                            }
                        }
                );
            }

            if (isVerboseLogging())
                RevenueCatHelper.logMessage(Log.INFO,
                    "USA.launchPaywallActivity -- launcher used: " + launcherUsed);
        }
     } // launchPaywall()

    /**
     * Reset the view to its 'no offerings' appearance.
     */
    @MainThread
    private void resetOfferingsView () {
        // Used on every offerings failure: prices cleared, buttons disabled, purchase button
        // hidden and wait screen removed.
        resetButtons();
        refreshButtons(false);
        setWaitScreen(false);
    }

    /**
     * Handles the 'continue' button: existing subscribers get the change-duration dialog,
     * everyone else the paywall.
     */
    @MainThread
    private void onContinueClicked() {
        final int buttonId = selectedButtonId;

        final ForecastProduct buttonSelection = productForButtonId(buttonId);

        if (buttonSelection == null) {
            CLogger.log(TAG, Log.ERROR, "USA.onContinueButtonClicked -- no selected product. Exiting");
            return;
        }

        // The selection is stored before posting, so launchPaywall reads the same product from
        // billingState.
        if (billingState != null)
            billingState.setSelectedProduct(buttonSelection);

        final Handler handler = getMainHandler();
        // Posted rather than run inline, so the choice between paywall and dialogs uses the
        // entitlement state at the moment it runs.
        final Runnable askUser = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-launchPaywall";

            @Override
            @MainThread
            public void run()  {
                if ( (billingState == null) || (billingModel == null))
                    return;

                // Subscribers never reach the paywall from here. They go duration dialog, then
                // confirm dialog, then startUpgradePurchase.
                if ( hasActiveEntitlement() ) {
                    showChangeDurationDialog();
                }
                else {
                    launchPaywall();
                }
            }
        };

        if (handler != null)
            handler.post(askUser);
        else {
            final String errMsg = "USA.onContinueButtonClicked -- handler was null. Failed to post!";
            CLogger.log(TAG, Log.ERROR, errMsg);
        }
    } // onContinueClicked()

    /**
     * Handles clicks on the subscription buttons: selects the clicked one and updates the benefits.
     * @param view - the clicked button.
     */
    @MainThread
    private void onSubscriptionButtonClicked(final View view) {
        final int buttonId = view.getId();

        final boolean basicButtonClicked =      (R.id.b_btn_basic == buttonId);
        final boolean standardButtonClicked =   (R.id.b_btn_standard == buttonId);
        final boolean proButtonClicked =        (R.id.b_btn_professional == buttonId);

        final boolean anyButtonClicked = basicButtonClicked ||
                        standardButtonClicked || proButtonClicked;

        if (! anyButtonClicked) {
            CLogger.log(TAG, Log.ERROR,
                "USA.onSubscriptionButtonClicked -- unexpected click on view with 'id': " + buttonId);
            return;
        }

        // Clicking the already selected button does not touch the highlight.
        if (selectedButtonId != buttonId) {
            switchSelectedButton(selectedButtonId, buttonId);
        }
        selectedButtonId = buttonId;

        // Basic leaves both tiers dim, standard lights the mid tier, and professional lights both;
        // updateBenefitsForProduct uses the same mapping. billingState learns the selection only
        // in onContinueClicked.
        boolean midTierLit = standardButtonClicked;
        boolean topTierLit = proButtonClicked;

        if (standardButtonClicked) {
            midTierLit = true;
            topTierLit = false;
        }
        else if (proButtonClicked) {
            midTierLit = true;
            topTierLit = true;
        }
        updateBenefitColors(midTierLit, topTierLit);
    } // onSubscriptionButtonClicked(View)

    /**
     * Posts a billing update after {@code delayMillis}.
     */
    @AnyThread
    private void postDelayedBillingUpdate(final long delayMillis) {
        // Set before posting, so applySubscriptionInfo can mark the status log line while the
        // update is queued.
        recentPurchase = true;

        final Handler handler = getMainHandler();
        // startBillingUpdate restarts the whole login chain, so a purchase is followed by a fresh
        // login, customer info, email check and offerings fetch.
        final Runnable updateSeq = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-delayedBillingUpdate";

            @Override
            @AnyThread
            public void run() {
                CLogger.log(TAG,    Log.INFO, "trying to update purchases");
                startBillingUpdate();
            }
        };

        // A zero delay still queues the update, so it runs after the current main-thread work.
        if (handler != null)
            handler.postDelayed(updateSeq, delayMillis);
        else {
            final String errMsg = "USA.postDelayedBillingPurchaseUpdate" + " -- handler was null. Failed to post!";
            CLogger.log(TAG,    Log.ERROR, errMsg);
        }
    } // postDelayedBillingUpdate(long)

    /**
     * The Paywall 'cancelled' result.
     */
    @MainThread
    private void onPaywallCancelled() {
        // Cleared so the next updateOfferingsGui may show the buttons again.
        paywallShown = false;
        if (isVerboseLogging())
            RevenueCatHelper.logMessage(Log.INFO,
                    "USA.pwPaywallCancelled -- user cancelled");
    }

    /**
     * The Paywall 'success' result.
     */
    @MainThread
    private void onPaywallPurchased(final PaywallResult.Purchased result) {
        if (isVerboseLogging())
            RevenueCatHelper.logMessage(Log.INFO,
                    "USA.pwPaywallSuccess -- purchase success: " + result.toString());

        // The refresh is queued before the dialog. The dialog's result finishes the activity one
        // second later through onDialogResult.
        postDelayedBillingUpdate(0);

        showPurchaseConfirmed();
    } // onPaywallPurchased(PaywallResult.Purchased)

    /**
     * Starts the RevenueCat login on the main thread, using the stored Intercom user id.
     * @return {@code true} iff the login was posted.
     */
    private boolean requestRcLogin() {
        final String userId = SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId");
        // With no stored user id, it returns false without touching any flag, and onLoginResult
        // then removes the wait screen.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        final Handler handler = getMainHandler();
        if (handler == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcRequestLogin -- handler is null. Cannot proceed!");
            return false;
        }

        final Runnable login = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-getOfferings";

            @Override
            public void run() {
                // Set right before the helper call inside the runnable, so callbacks of this
                // attempt pass the loginRequested check.
                loginRequested = true;
                RevenueCatHelper.loginUser(UpgradeSubscriptionActivity.this, userId);
            }
        };

        if (loggedIn) {
            RevenueCatHelper.logMessage(Log.WARN,
                    "USA.rcRequestLogin -- previously logged in. Repeating.");
        }

        // Reset synchronously before posting, so a repeated login starts without the previous
        // attempt's state.
        loginRequested = false;
        loggedIn = false;
        loginFailed = false;

        if (handler != null) {
            return handler.post(login);
        }
        if (handler == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcRequestLogin -- handler was null. Failed to post!");
        }
        return false;
    }

    private void hideBasicButton() {
        if (basicButton == null) {
            return;
        }
        // GONE removes the button from the layout, unlike the INVISIBLE used for the layouts.
        basicButton.setVisibility(View.GONE);
    }

    private void removeDataObserver() {
        // Failures are logged, not thrown, so finish still reaches super.finish.
        try {
            final DataManager dataManager = DataManager.getInstance();
            if (dataManager == null) {
                throw new FragmentStateException("USA.removeObserver --  Unable to remove observer -- ClientDataManager not setup!");
            }
            dataManager.removeObserver(this);
        }
        catch (final Exception xx) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                    "USA.removeObserver -- failed to remove USA as DM-observer: ", xx);
        }
    }

    private void resetFlags() {
        // Only the login flags are reset; email, purchase and upgrade flags keep their values.
        loginResult = false;
        loginRequested = false;
        loggedIn = false;
        loginFailed = false;
    }

    private void updateDataBeforeDuration() {
        if (billingModel != null) {
            // Fills currentProduct from the model before the confirm dialog needs it; a null model
            // leaves the previous value.
            currentProduct = billingModel.getActiveProduct();
        }
    }

    private void bindBenefitsLayout() {
        benefitsLayout = (LinearLayout) findViewById(R.id.u_benefits_layout);
    }

    private void setupPaywallLauncher() {
        // The activity is both the host and the PaywallResultHandler, so results arrive in
        // onActivityResult(PaywallResult).
        paywallLauncher = new PaywallActivityLauncher(this, this);
        paywallShown = false;
        startTracking();
    }

    private void showUpgradeSuccessDialog(final String message) {
        final BaseDialogFragment dialog = OkDialog.makeOkDialog("Subscription upgrade successful", message);
        // Not cancelable, and its result goes to onDialogResult under the upgrade code, which
        // leads to finish.
        dialog.setCancelable(false);
        dialog.setTargetCallback(this, UPGRADED_SUBSCRIPTION_SUCCESS_RC);
        dialog.show(getSupportFragmentManager(), "subscription-upgraded");
    }

    private void showPurchaseSuccessDialog(final String message) {
        // Same as the upgrade dialog but uses the purchase code; both codes share one branch in
        // onDialogResult.
        final BaseDialogFragment dialog = OkDialog.makeOkDialog("Subscription purchase successful", message);
        dialog.setCancelable(false);
        dialog.setTargetCallback(this, NEW_SUBSCRIPTION_PURCHASED_RC);
        dialog.show(getSupportFragmentManager(), "subscription-purchased");
    }

    private BaseDialogFragment showProblemDialog(final String message) {
        // No target callback is set, unlike the success and change dialogs, so this dialog's
        // result never reaches onDialogResult.
        final BaseDialogFragment dialog = OkDialog.makeOkDialog("Problem with subscription", message);
        dialog.show(getSupportFragmentManager(), "subscription-problem");
        return dialog;
    }

    /**
     * Asks the user to approve the change from the current to the upgrade product/duration.
     */
    private void showConfirmChangesDialog() {
        // In the continue path, upgradeProduct comes from selectedProduct and currentProduct from
        // the model; if either is missing the flow stops here with a log.
        final boolean haveSelections = (currentProduct != null) && (currentDuration != null)
                && (upgradeProduct != null) && (upgradeDuration != null);
        if (!haveSelections) {
            CLogger.log(TAG, Log.ERROR,
                    "USA.showDialogUpgradeConfirm -- at least one of the current/upgrade selections was null. Exiting");
            return;
        }

        final Resources res = getResources();
        final BaseDialogFragment dialog = SubsConfirmDialog.makeSubsConfirmDialog(
                res.getString(R.string.upgrade_changeapprovaldialog_title),
                res.getString(R.string.upgrade_changeapprovaldialog_message,
                        currentProduct.getTitle(), currentDuration, upgradeProduct.getTitle(), upgradeDuration));
        dialog.setCancelable(false);
        dialog.setTargetCallback(this, SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE);
        dialog.show(getSupportFragmentManager(), "subscription-confirm-changes");
    }

    /**
     * Shows the duration choice, preselecting the current subscription duration.
     */
    private void showChangeDurationDialog() {
        final String title = getResources().getString(R.string.upgrade_changedurationdialog_title);

        int durationIndex = BAD_INDEX;
        if (billingModel != null) {
            // Overwrites currentDuration from the model. Example: ANNUAL gives index 2, which the
            // dialog preselects.
            currentDuration = billingModel.getPlanDuration();
            if (currentDuration != null) {
                if (PlanDuration.MONTHLY.equals(currentDuration)) {
                    durationIndex = 0;
                } else if (PlanDuration.THREE_MONTH.equals(currentDuration)) {
                    durationIndex = 1;
                } else if (PlanDuration.ANNUAL.equals(currentDuration)) {
                    durationIndex = 2;
                }
            }
        }

        if (BAD_INDEX == durationIndex) {
            CLogger.log(TAG, Log.ERROR,
                    "USA.showDialogUpgradeDuration -- unable to determine current subscription duration");
            return;
        }

        // The last argument is true only for a PROFESSIONAL upgradeProduct. Objects.equals also
        // accepts a null upgradeProduct and gives false.
        final BaseDialogFragment dialog = ChangeDurationDialog.newInstance(title, durationIndex,
                Objects.equals(ForecastProduct.PROFESSIONAL, upgradeProduct));
        dialog.setTargetCallback(this, SUBS_CHANGEDURATION_DIALOG_REQUESTCODE);
        dialog.show(getSupportFragmentManager(), "subscription-change-duration");
    }

    private void setButtonsEnabled(final boolean enabled) {
        if (basicButton != null) {
            // Each call re-hides the basic button unless the Intent asked for BASIC, so enabling
            // never brings it back.
            if (isBasicSelected()) {
                basicButton.setEnabled(enabled);
            } else {
                hideBasicButton();
            }
        }
        if (standardButton != null) {
            standardButton.setEnabled(enabled);
        }
        if (professionalButton != null) {
            professionalButton.setEnabled(enabled);
        }
    }

    private void setBenefitsVisible(final boolean visible) {
        if (benefitsLayout == null) {
            return;
        }
        if (visible) {
            benefitsLayout.setVisibility(View.VISIBLE);
            return;
        }
        benefitsLayout.setVisibility(View.GONE);
    }

    @MainThread
    private void refreshButtons(final boolean enabled) {
        ThreadPreconditions.checkOnMainThread();
        // Button enabling and purchase-button visibility follow the same flag.
        setButtonsEnabled(enabled);
        setPurchaseButtonVisible(enabled);
    }

    private void setPurchaseButtonVisible(final boolean visible) {
        // INVISIBLE keeps the button's space, and setVisibility is called only on an actual
        // change.
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (purchaseButton != null && visibility != purchaseButton.getVisibility()) {
            purchaseButton.setVisibility(visibility);
        }
    }

    private void showHideIntercomLauncher(final boolean show) {
        if (PWIntercomHelper.getSingleton() != null) {
            // Shown on resume and hidden on pause; when the helper singleton is missing, the call
            // is only logged.
            PWIntercomHelper.showLauncher(TAG, show);
            return;
        }
        CLogger.log(TAG, Log.ERROR, "USA.showHideIntercomLauncher -- AppClient was null!");
    }

    private void _setManagementVisible(final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (managementLayout != null) {
            // The layout is invalidated only on a change; an unchanged visibility is just logged.
            if (visibility != managementLayout.getVisibility()) {
                managementLayout.setVisibility(visibility);
                managementLayout.invalidate();
                return;
            }
            CLogger.log(TAG, Log.DEBUG, "USA.showHideManagementLayout -- no visibility change");
        }
    }

    private void addDataObserver() {
        // Called from the constructor. Failures are only logged, so the screen works without
        // DataManager updates.
        try {
            final DataManager dataManager = DataManager.getInstance();
            if (dataManager == null) {
                throw new FragmentStateException("USA.addObserver --  Unable to setup observer -- ClientDataManager not setup!");
            }
            dataManager.addObserver(this);
        }
        catch (final Exception xx) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                    "USA.addObserver -- failed to add USA as DM-observer", xx);
        }
    }

    private void setProductButtonActive(final ForecastProduct product, final boolean active) {
        if (product != null) {
            final UpgradeSubscriptionButton button = buttonForProduct(product);
            if (button != null) {
                // Enabling follows whether billingState holds an offering for this product; null
                // products and unknown buttons are ignored.
                button.setEnabled(active);
            }
        }
    }

    private void switchSelectedButton(final int oldButtonId, final int newButtonId) {
        // Either id may match no button; then only the other button's selection changes.
        final UpgradeSubscriptionButton oldButton = buttonForId(oldButtonId);
        final UpgradeSubscriptionButton newButton = buttonForId(newButtonId);
        if (oldButton != null) {
            oldButton.setSelected(false);
        }
        if (newButton != null) {
            newButton.setSelected(true);
        }
    }

    private void setSubscriptionVisible(final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (subscriptionLayout != null) {
            if (visibility != subscriptionLayout.getVisibility()) {
                subscriptionLayout.setVisibility(visibility);
                subscriptionLayout.invalidate();
                return;
            }
            CLogger.log(TAG, Log.DEBUG,
                    "USA.showHideSubscriptionLayout -- no visibility change");
        }
    }

    /**
     * Shows the current subscription title and expiry, and selects the button following the
     * highest active purchase.
     * @return {@code true} iff the info was applied.
     */
    @MainThread
    private boolean applySubscriptionInfo() {
        ThreadPreconditions.checkOnMainThread();

        if (billingModel == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.applySubscriptionInfo -- mBillingModel is null. Exiting.");
            return false;
        }

        final SubscriptionStatus status = billingModel.getBestStatus();
        if (status == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.applySubscriptionInfo -- purchase was null! Exiting");
            return false;
        }

        final ForecastProduct product = status.getProduct();
        if (product == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.applySubscriptionInfo -- product was null! Exiting");
            return false;
        }

        // Renewing counts as active and one-off as cancelled, and free products are exempt.
        final boolean isActive = status.isAutoRenewing();
        final boolean isCancelled = status.isOneOff();
        final boolean isFree = product.isFree();

        try {
            // Buttons are disabled only for a paid product that neither renews nor is one-off.
            final boolean disableButtons = !isActive && !isCancelled && !isFree;

            String title = product.getTitle();
            if (title == null) {
                title = "";
            }
            final boolean noTitle = TextUtils.isEmpty(title);
            if (isActive && !noTitle && billingModel != null) {
                billingModel.getPlanDuration();
            }

            // The title is written only when it differs from the shown text, avoiding needless
            // relayout.
            if (currentPackageValue != null) {
                String shownTitle = "";
                final CharSequence text = currentPackageValue.getText();
                if (text != null) {
                    shownTitle = text.toString();
                }
                if (disableButtons) {
                    refreshButtons(false);
                }
                if (!title.equals(shownTitle)) {
                    currentPackageValue.setText(title);
                }
            }

            final Resources res = getResources();
            // Precedence: the unknown text first, then the loading text when online, then the
            // status expiry, and the no-expiry text when empty. Example: online with no expiry
            // shows the loading text.
            String expiryText = res.getString(R.string.subscription_is_unknown);
            final String loadingText = res.getString(R.string.subscription_is_loading);
            if (expiryValue != null) {
                if (networkAvailable) {
                    expiryText = loadingText;
                }
                final String statusExpiry = status.getFormattedExpiry();
                if (statusExpiry != null) {
                    expiryText = statusExpiry;
                }
                if (status.isRecurring() && expiryLabel != null) {
                    final String renewsLabel = res.getString(R.string.subscription_renews_label);
                    expiryLabel.setText(renewsLabel);
                }
                final String noExpiryText = res.getString(R.string.subscription_no_expiry);
                if (TextUtils.isEmpty(expiryText)) {
                    expiryText = noExpiryText;
                }
                if (expiryText != null) {
                    expiryValue.setText(expiryText);
                }
            }
        }
        catch (final Exception xx) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                    "USA.applySubscriptionInfo -- problem updating Subscription/Expires details: ", xx);
            return false;
        }

        try {
            String statusText = status.toString();
            // recentPurchase only changes this log text.
            if (recentPurchase) {
                statusText = statusText + " ; recent purchased!";
            }
            // Only a renewing paid product moves the selection to the next tier; free or
            // non-renewing status leaves it.
            if (!product.isFree() && isActive) {
                RevenueCatHelper.logMessage(Log.DEBUG,
                        "USA.applySubscriptionInfo -- considering highestPurchase of: " + statusText);
                selectHighestPurchase(product);
            }
            return true;
        }
        catch (final Exception xx) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                    "USA.applySubscriptionInfo -- problem with Subcription button selection: ", xx);
            return false;
        }
    }

    private void showOfflineSnackbar() {
        try {
            // The OK action uses a listener whose click does nothing itself. Any failure is
            // logged, so an offline check never throws.
            AppUtils.makeSnackbarWithAction(this,
                    getResources().getString(R.string.subscription_internet_offline), -2,
                    "OK", new DismissSnackbarListener());
        }
        catch (final Exception xx) {
            CLogger.logWithPriority(TAG, Log.ERROR, "showOfflineSnackbar -- problem: ", xx);
        }
    }

    private void clearState() {
        // Also nulls billingState and billingModel, after which the paths that need them return
        // early. It runs in the constructor before the fresh instances and right before finish
        // after a success dialog.
        billingState = null;
        billingModel = null;
        upgradeInProgress = false;
        purchaseConfirmPending = false;
        purchaseFailed = false;
        currentProduct = null;
        currentDuration = null;
        upgradeProduct = null;
        upgradeDuration = null;
        featureProductName = null;
        startProduct = null;
        selectedProduct = null;
    }

    private boolean isVerboseLogging() {
        // Always true, so every message guarded by it is logged.
        return true;
    }

    @MainThread
    private void resetButtons() {
        ThreadPreconditions.checkOnMainThread();
        // Clears all three price labels; a missing button is skipped.
        if (basicButton != null) {
            basicButton.clearMonthlyPrice();
        }
        if (standardButton != null) {
            standardButton.clearMonthlyPrice();
        }
        if (professionalButton != null) {
            professionalButton.clearMonthlyPrice();
        }
    }

    private void showPurchaseConfirmed() {
        // Mirrors showUpgradeConfirmed: RESULT_OK first, then a non-cancelable dialog with the
        // purchase code.
        setResult(Activity.RESULT_OK);

        final String purchaseMsg = getResources().getString(R.string.subscription_purchase_confirmed);
        if (isVerboseLogging())
            RevenueCatHelper.logMessage(Log.INFO, purchaseMsg);

        showPurchaseSuccessDialog(purchaseMsg);
    }

    private void updateBenefitsForProduct(final ForecastProduct product) {
        // PROFESSIONAL lights both tiers, STANDARD the mid tier, and any other product, null
        // included, neither.
        boolean midTierLit = true;
        final boolean topTierLit;
        if (ForecastProduct.PROFESSIONAL == product) {
            topTierLit = true;
        } else {
            topTierLit = false;
            if (ForecastProduct.STANDARD != product) {
                midTierLit = false;
            }
        }
        updateBenefitColors(midTierLit, topTierLit);
    }

    @Override
    protected void setupScreen(final Bundle savedInstanceState) {
        // Order matters: the Intent text must set featureProductName before it is parsed, and the
        // buttons must be bound before setButtonsEnabled. The wait screen stays until the
        // offerings GUI or a failure hides it.
        setupActionBar();
        setupMenu();
        findBillingViews();
        applyIntentFeatureText();

        waitProgress = (ProgressBar) findViewById(R.id.screen_wait);
        mainScreen = findViewById(R.id.screen_main);
        subscriptionLayout = (LinearLayout) findViewById(R.id.b_subscription_layout);
        bindBenefitsLayout();

        // Parses the Intent's product name into startProduct, which later decides the basic
        // button's visibility.
        startProduct = ForecastProduct.fromProductName(featureProductName);
        selectedProduct = startProduct;
        final ForecastProduct professional = ForecastProduct.PROFESSIONAL;
        // Any start product other than PROFESSIONAL, BASIC included, preselects STANDARD;
        // startProduct keeps the original request.
        if (professional != selectedProduct) {
            selectedProduct = ForecastProduct.STANDARD;
        }
        selectedButtonId = buttonIdFor(selectedProduct);
        updateBenefitsForProduct(selectedProduct);

        final View.OnClickListener listener = createButtonClickListener();
        final boolean basicSelected = isBasicSelected();
        final boolean standardSelected = (ForecastProduct.STANDARD == selectedProduct);
        final boolean professionalSelected = (professional == selectedProduct);

        basicButton = (UpgradeSubscriptionButton) findViewById(R.id.b_btn_basic);
        if (basicButton != null) {
            // A hidden basic button still gets the listener, but GONE keeps it from being clicked.
            if (!basicSelected) {
                hideBasicButton();
            }
            basicButton.setOnClickListener(listener);
        }

        standardButton = (UpgradeSubscriptionButton) findViewById(R.id.b_btn_standard);
        if (standardButton != null) {
            if (standardSelected) {
                standardButton.setSelected(true);
            }
            standardButton.setOnClickListener(listener);
        }

        professionalButton = (UpgradeSubscriptionButton) findViewById(R.id.b_btn_professional);
        if (professionalButton != null) {
            if (professionalSelected) {
                professionalButton.setSelected(true);
            }
            professionalButton.setOnClickListener(listener);
        }

        // Buttons stay disabled until updateOfferingsGui enables them from the offerings state.
        setButtonsEnabled(false);
        bindPurchaseButton();
        if (managementLayout != null) {
            _setManagementVisible(false);
        }
        setupPaywallLauncher();
        setWaitScreen(true);
    }

    protected void onBillingStart() {}

    @Override
    public synchronized void onPurchaseError(final PurchasesError error) {
        // Treated as the RevenueCat login failure: it needs a requested login, then cancels the
        // timer and removes the wait screen. It is synchronized, like the other callbacks, so they
        // serialize on the activity.
        cancelWaitTimer();

        if (!loginRequested)
            throw new IllegalStateException("USA.rcLoginFailure -- login failure without login attempt! Huh?");

        loginFailed = true;
        RevenueCatHelper.logMessage(Log.ERROR,
                "USA.rcLoginFailure -- problem with login: " + error.toString());
        setWaitScreen(false);
    }

    protected void onBillingStop() {}

    @Override
    public void onLoginResult(final LoginResult source, final boolean success, final String message) {
        // The RevenueCat login is attempted whatever success says; when online, the account row is
        // refreshed first.
        RevenueCatHelper.logMessage(Log.INFO,
                "USA.onLoginResult -- PW login-check result; src: " + source + " received; success? " + success);
        loginResult = success;

        if (!showSnackbarIfOffline("onLoginResult")) {
            updateAccountInfo();
        }

        // A timeout removes the wait screen, but the chain still goes on to requestRcLogin.
        if (LoginResult.TIMEOUT == source) {
            setWaitScreen(false);
        }

        // A false result, such as a missing user id or handler, removes the wait screen, since no
        // login callback will follow.
        if (!requestRcLogin()) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.onLoginResult -- rcRequestLogin failed!");
            setWaitScreen(false);
        }
    }

    @Override
    public void onRestoreError(final PurchasesError error) {
        // Treated as the subscription change failure. A user cancel finishes the activity; any
        // other error shows its message in a problem dialog.
        final boolean cancelled = (PurchasesErrorCode.PurchaseCancelledError == error.getCode());

        final boolean isMainThread = AppUtils.isOnMainThread();
        @Nullable final Handler noRemoveMainHandler = isMainThread ? null: getMainHandler();

        final Runnable upgradeFailure = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-rcUpgradeFailure";

            @Override
            public void run() {
                setWaitScreen(false);
                // Both outcomes remove the wait screen first. Off the main thread with no handler,
                // the UI step is skipped, but purchaseFailed is still set below.
                if (cancelled) {
                    finish();
                    return;
                }
                final String errMsg = error.getMessage();
                showProblemDialog(errMsg);
            }
        };

        if (isMainThread) {
            upgradeFailure.run();
        } else if (noRemoveMainHandler != null) {
            noRemoveMainHandler.post(upgradeFailure);
        }

        try {
            purchaseFailed = true;
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcUpgradeFailure -- failed to purchase: " + error.toString());
        }
        catch (final Exception xx) {
            RevenueCatHelper.logError(Log.ERROR, "USA.rcUpgradeFailure -- problem: ", xx);
        }
    }

    @Override
    protected String getActionBarTitle() {
        return "Upgrade";
    }

    /**
     * Stores the offerings and their monthly/annual pricing, then updates the GUI on the main thread.
     */
    @Override
    public synchronized void onOfferingsReceived(final Offerings offerings) {
        // If the helper is not configured, the view is reset and offeringsPending keeps its value.
        if (!RevenueCatHelper.isConfigured()) {
            resetOfferingsView();
            return;
        }

        final boolean gotOfferings = (offerings != null);
        offeringsPending = false;
        RevenueCatHelper.logMessage(Log.INFO,
                "USA.rcOfferingsSuccess -- got offerings? " + gotOfferings);

        if (!gotOfferings) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcOfferingsSuccess -- no offerings, so no pricing update!");
            resetOfferingsView();
            return;
        }

        try {
            // A null offering collection writes 'ERROR' into all three labels and returns before
            // the GUI post, so the wait screen stays.
            if (offerings.getAll() == null) {
                billingState.putProductLabel(ForecastProduct.BASIC, "ERROR");
                billingState.putProductLabel(ForecastProduct.STANDARD, "ERROR");
                billingState.putProductLabel(ForecastProduct.PROFESSIONAL, "ERROR");
                return;
            }

            final Offering current = offerings.getCurrent();
            billingState.setCurrentOffering(current);

            final ArrayList<ForecastProduct> products = ForecastProduct.getProducts();
            if (products != null) {
                for (final ForecastProduct product : products) {
                    // Products whose code is at or below FREE have no offering and are skipped.
                    if (product.getCode() <= ForecastProduct.FREE.getCode()) {
                        continue;
                    }

                    String offeringId = product.rcOfferingIdentifier();
                    // Offerings are looked up by each product's identifier. Missing ones are
                    // logged and skipped, so their buttons keep no label.
                    final Offering offering = (offeringId != null) ? offerings.get(offeringId) : null;
                    if (offering == null) {
                        if (offeringId == null) {
                            offeringId = "-null-offerId-";
                        }
                        RevenueCatHelper.logMessage(Log.WARN,
                                "USA.rcOfferingsSuccess -- no offering for: " + offeringId);
                        continue;
                    }

                    billingState.addOffering(product, offering);

                    // The label stays 'MISSING' without a monthly product. Example: a formatted
                    // '$9.00' becomes '$9', while '$9.99' is kept whole.
                    String monthlyPrice = "MISSING";
                    try {
                        if (offering.getMonthly() != null) {
                            final StoreProduct monthlyProduct = offering.getMonthly().getProduct();
                            if (monthlyProduct != null) {
                                monthlyPrice = monthlyProduct.getPrice().getFormatted();
                                if (monthlyPrice.endsWith(".00")) {
                                    monthlyPrice = monthlyPrice.substring(0, monthlyPrice.length() - 3);
                                }
                            } else {
                                RevenueCatHelper.logMessage(Log.WARN,
                                        "USA.rcOfferingsSuccess -- no monthly product for: " + offering.toString());
                            }
                        }
                        // The label is stored even when it is still 'MISSING', so the button shows
                        // that text.
                        billingState.putProductLabel(product, monthlyPrice);
                    }
                    catch (final Exception xx) {
                        // Monthly and annual prices have separate try blocks, so one failure does
                        // not skip the other or the next product.
                        RevenueCatHelper.logError(Log.ERROR,
                                "USA.rcOfferingsSuccess -- problem with monthly pricing: ", xx);
                    }

                    try {
                        if (offering.getAnnual() != null) {
                            final StoreProduct annualProduct = offering.getAnnual().getProduct();
                            if (annualProduct != null) {
                                String annualPrice = annualProduct.getPrice().getFormatted();
                                if (annualPrice.endsWith(".00")) {
                                    annualPrice = annualPrice.substring(0, annualPrice.length() - 3);
                                }
                                // The trimmed annual price is stored through putProductIdentifier;
                                // updatePricing reads only the monthly labels.
                                billingState.putProductIdentifier(product, annualPrice);
                            } else {
                                RevenueCatHelper.logMessage(Log.WARN,
                                        "USA.rcOfferingsSuccess -- no annual product for: " + offering.toString());
                            }
                        }
                    }
                    catch (final Exception xx) {
                        RevenueCatHelper.logError(Log.ERROR,
                                "USA.rcOfferingsSuccess -- problem with annual pricing: ", xx);
                    }
                }
            }
        }
        catch (final Exception xx) {
            final String errMsg = xx.getMessage();
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcOfferingsSuccess -- problem updating state: " + (errMsg == null ? "-null-errMsg-" : errMsg));
        }

        try {
            final Runnable updateGui = new Runnable() {
                @Override
                public void run() {
                    updateOfferingsGui();
                }
            };
            final Handler handler = getMainHandler();
            if (handler != null) {
                // Records whether the GUI update was queued. An exception in the state update
                // above is only logged, and the GUI is still posted.
                offeringsPending = handler.post(updateGui);
            }
        }
        catch (final Exception xx) {
            final String errMsg = xx.getMessage();
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcOfferingsSuccess -- problem updating GUI: " + (errMsg == null ? "-null-errMsg-" : errMsg));
        }
    }

    @Override
    public void updateAccountInfo() {
        final Resources res = getResources();
        // This fallback remains only when resources are null or the lookup throws; a non-empty
        // billing email replaces either text.
        String accountText = "(unknown)";
        if (res != null) {
            try {
                accountText = res.getString(R.string.subscription_is_unknown);
            }
            catch (final Exception xx) {
                CLogger.logWithPriority(TAG, Log.ERROR,
                        "updateAccountInfo -- failed getting 'unknown' string: ", xx);
            }
        }

        final String billingEmail = SettingsManager.getSettingAsStringWithConversion("Billing_UserEmail");
        if (!TextUtils.isEmpty(billingEmail)) {
            accountText = billingEmail;
        }

        if (accountValue != null && accountText != null) {
            accountValue.setText(accountText);
        }
    }

    @Override
    public void onCustomerInfoReceived(final CustomerInfo cInfo) {
        // Treated as the subscription change success. Everything runs posted to the main thread;
        // with no handler nothing happens.
        final Handler handler = getMainHandler();
        if (handler == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcUpgradeSuccess -- handler is null. Cannot proceed!");
            return;
        }

        handler.post(new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-rcUpgradeSuccess";

            @Override
            public void run() {
                try {
                    // Set before the customer info is applied, so the success dialog appears from
                    // the next updateOfferingsGui, which the billing update below leads to.
                    purchaseConfirmPending = true;
                    setWaitScreen(true);
                    applyCustomerInfo(cInfo);
                    // Restarts the login chain; its offerings step ends with updateOfferingsGui,
                    // which removes the wait screen.
                    postDelayedBillingUpdate(0);
                }
                catch (final Exception xx) {
                    RevenueCatHelper.logError(Log.ERROR,
                            RUNNABLE_TAG + " problem: ", xx);
                }
            }
        });
    }

    /**
     * Dispatches the paywall result to the cancelled/purchased handlers.
     */
    public void handlePaywallResult(final PaywallResult result) {
        if (isVerboseLogging())
            RevenueCatHelper.logMessage(Log.INFO,
                    "USA.onActivityResult(PaywallResult) -- result received; processing...");

        if (result == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.onActivityResult(PaywallResult) -- got a null PaywallResult from RevCat!?");
            return;
        }

        if (result instanceof PaywallResult.Cancelled) {
            onPaywallCancelled();
            return;
        }

        // Errors are only logged; paywallShown keeps the value set by the display callback.
        if (result instanceof PaywallResult.Error) {
            final PaywallResult.Error error = (PaywallResult.Error) result;
            if (isVerboseLogging())
                RevenueCatHelper.logMessage(Log.ERROR,
                        "USA.onActivityResult(PaywallResult) -- failed with error: " + error.toString());
            return;
        }

        if (result instanceof PaywallResult.Purchased) {
            final PaywallResult.Purchased purchased = (PaywallResult.Purchased) result;
            if (isVerboseLogging())
                RevenueCatHelper.logMessage(Log.INFO,
                        "USA.onActivityResult(PaywallResult) -- purchase success: " + purchased.toString());
            onPaywallPurchased(purchased);
            return;
        }

        if (result instanceof PaywallResult.Restored) {
            final PaywallResult.Restored restored = (PaywallResult.Restored) result;
            if (isVerboseLogging())
                RevenueCatHelper.logMessage(Log.INFO,
                        "USA.onActivityResult(PaywallResult) -- restored: " + restored);
            // A restore shows no dialog; the billing update is just delayed by
            // BILLING_UPDATE_DELAY_MSEC.
            postDelayedBillingUpdate(BILLING_UPDATE_DELAY_MSEC);
            return;
        }

        RevenueCatHelper.logMessage(Log.WARN,
                "USA.onActivityResult(PaywallResult) -- unexpected result: " + result.toString());
    }

    @Override
    public synchronized void onOfferingReceived(final Offering offering) {
        RevenueCatHelper.logMessage(Log.ERROR, "USA.rcGetOfferingSuccess -- not implemented");
    }

    @Override
    public synchronized void onProductsError(final PurchasesError error) {
        RevenueCatHelper.logMessage(Log.ERROR, "USA.rcGetOfferingFailure -- not implemented");
    }

    /**
     * Starts a billing update unless offline or an upgrade is in progress.
     */
    public void refreshPurchases () {
        // Offline, the wait screen, buttons and management layout are all hidden, and no login is
        // started.
        if (showSnackbarIfOffline("queryPuchasesIfConnected")) {
            setWaitScreen(false);
            refreshButtons(false);
            _setManagementVisible(false);

            return;
        }

        // While a subscription change is running, no new login chain is started on resume.
        if (! upgradeInProgress)
            startBillingUpdate();
    }

    /**
     * Adds the billing email to the RevenueCat user, unless already added or a sync is in progress.
     *
     * @return the state of the email add request.
     */
    @SuppressWarnings("WeakerAccess")
    public synchronized AddEmailRequestResult requestAddEmail() {
        // The checks run in order: logged in, email already stored, sync running, empty email, and
        // only then an add.
        if (!loggedIn) {
            return AddEmailRequestResult.NOT_LOGGED_IN;
        }

        if (RevenueCatHelper.hasStoredEmail()) {
            emailAddPending = false;
            RevenueCatHelper.logMessage(Log.INFO,
                    "USA.rcRequestAddEmail -- email already added");

            return AddEmailRequestResult.ADDED;
        }

        if (RevenueCatHelper.isSyncInProgress()) {
            RevenueCatHelper.logMessage(Log.INFO,
                    "USA.rcRequestAddEmail -- syncInProgress?");

            return AddEmailRequestResult.UNKNOWN;
        }

        final String userEmail = getBillingUserEmail();

        if (TextUtils.isEmpty(userEmail))  {
            RevenueCatHelper.logMessage(Log.INFO,
                    "USA.rcRequestAddEmail -- userEmail is currently null");

            return AddEmailRequestResult.UNKNOWN;
        }

        emailAdded = false;
        emailAddFailed = false;

        RevenueCatHelper.logMessage(Log.INFO,
                "USA.rcRequestAddEmail -- about to add email");

        // Only a helper code of 1 returns ADDING. Then the offerings come with the add result, so
        // the login runnable does not fetch them itself. Any other code gives UNKNOWN.
        final int addRes = RevenueCatHelper.addEmailCode(this, userEmail);
        if (-1 == addRes)
            return AddEmailRequestResult.UNKNOWN;

        emailAddPending = (1 == addRes);

        if (!emailAddPending)
            return AddEmailRequestResult.UNKNOWN;

        return AddEmailRequestResult.ADDING;
    } // requestAddEmail()

    /**
     * Changes the existing subscription to the product of {@code sku} with the given duration.
     *
     * @param sku the product/entitlement name
     */
    @AnyThread
    public void startUpgradePurchase(final String sku, final PlanDuration duration,
                                     final GoogleReplacementMode modeRC) {
        if (billingModel == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcRequestUpgrade -- BillingModel was null");

            return;
        }

        if (billingState == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcRequestUpgrade -- BillingState was null");

            return;
        }

        // The current entitlement id is the product being replaced; without it, nothing is
        // changed.
        final String oldProductId = billingModel.getEntitlementId();
        if (oldProductId == null) {
            RevenueCatHelper.logMessage(Log.ERROR,
                    "USA.rcRequestUpgrade -- oldProductId was null. No existing subscription. Use paywall instead!");

            return;
        }

        // sku is passed through productNameFromSku, and duration must be non-null because its
        // string form selects the store product.
        final Offering offering = getOfferingForProduct(sku);
        final String durStr = duration.toString();

        // A null offering or a missing duration match yields no store product, and the change is
        // silently skipped.
        final GoogleStoreProduct storeProProduct = billingState.getGoogleStoreProduct(offering, durStr);
        if (storeProProduct == null)
            return;

        final Handler handler = getMainHandler();
        if (handler == null) {
            final String errMsg = "USA.rcRequestUpgrade -- handler is null. Cannot proceed!";
            RevenueCatHelper.logMessage(Log.ERROR, errMsg);
            return;
        }

        handler.post(new Runnable() {

            private static final String RUNNABLE_TAG = "RSA-rcUpgradeSuccess";

            @Override
            @MainThread
            public void run() {
                try {
                    // The flag and the wait screen are set on the main thread right before the
                    // helper call, so refreshPurchases pauses while the change runs.
                    upgradeInProgress = true;
                    setWaitScreen(true);

                    RevenueCatHelper.changeSubscriptionWithMode(
                            UpgradeSubscriptionActivity.this, oldProductId, storeProProduct, modeRC);
                }
                catch (final Exception xx) {
                    RevenueCatHelper.logError(Log.ERROR,
                            RUNNABLE_TAG + " problem: ", xx);
                }
            }
        });
    } // startUpgradePurchase(String, PlanDuration, GoogleReplacementMode)

    /**
     * RevenueCat login succeeded: applies the customer info, then adds the email or requests the offerings.
     */
    @Override
    public synchronized void onPurchaseCompleted(
            @Nullable final CustomerInfo cInfo) {
        cancelWaitTimer();

        // Treated as the RevenueCat login success. It throws unless requestRcLogin's runnable has
        // set loginRequested, then marks loggedIn.
        if (!loginRequested)
            throw new IllegalStateException("USA.rcLoginSuccess -- login success without login attempt! Huh?");

        loggedIn = true;

        final Handler handler = getMainHandler();
        if (handler == null) {
            final String errMsg = "USA.rcLoginSuccess -- handler is null. Cannot proceed!";
            RevenueCatHelper.logMessage(Log.ERROR, errMsg);
            return;
        }

        final String infoMsg = "USA.rcLoginSuccess -- 'login' returned cust info: " + "-custInfo-";
        RevenueCatHelper.logMessage(Log.INFO, infoMsg);

        final Runnable loginSuccess = new Runnable() {

            private static final String RUNNABLE_TAG = "GSBA-loginSuccess";

            @Override
            @MainThread
            public void run() {
                try {
                    applyCustomerInfo(cInfo);

                    // Stored in the field because requestOfferings checks it for an added email.
                    addEmailResult = requestAddEmail();
                    if (AddEmailRequestResult.NOT_LOGGED_IN == addEmailResult) {
                        RevenueCatHelper.logMessage(Log.ERROR,
                                RUNNABLE_TAG + " -- not logged in!? Exiting");
                        return;
                    }
                    final boolean addingEmail = (AddEmailRequestResult.ADDING == addEmailResult);

                    // While the email is being added, the offerings follow the add-email result.
                    if (!addingEmail && !requestOfferings()) {
                        final String errMsg = RUNNABLE_TAG + " -- not expecting Offerings via rcRequestAddEmail/rcRequestOfferings";
                        RevenueCatHelper.logMessage(Log.ERROR, errMsg);

                        // Removes the wait screen when neither the email-add result nor a posted
                        // fetch will deliver offerings.
                        setWaitScreen(false);
                    }
                }
                catch (final Exception xx) {
                    RevenueCatHelper.logError(Log.ERROR,
                            RUNNABLE_TAG + " -- problem in runnable: ", xx);
                }
            }
        };

        if (handler != null) {
            handler.post(loginSuccess);
        }
    } // onPurchaseCompleted(CustomerInfo)

    @Override
    public void finish() {
        // Cleanup runs on every finish call, including the dialog results and a cancelled change.
        // Errors are logged, so super.finish always runs.
        try {
            stopTracking();
            removeDataObserver();
            RevenueCatHelper.resetHook();
        }
        catch (final Exception xx) {
            CLogger.logWithPriority(TAG, Log.ERROR, "USA.finish -- problem: ", xx);
        }
        super.finish();
    }

    @Override
    public String getName() {
        return TAG;
    }

    protected void bindPurchaseButton() {
        purchaseButton = (AppCompatButton) findViewById(R.id.b_btn_purchase);
        // The continue button routes to onContinueClicked, which posts the paywall or
        // change-dialog decision.
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onContinueClicked();
                }
            });
            // Hidden until updateOfferingsGui finds an active offering.
            setPurchaseButtonVisible(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upgradesubscriptionbilling;
    }

    @Override
    public boolean matchesActivity(final AppCompatActivity activity) {
        return activity instanceof UpgradeSubscriptionActivity;
    }

    /**
     * RevenueCat offerings failed.
     */
    @Override
    public synchronized void onCustomerInfoError(final PurchasesError error) {
        // Also reached from the email-add failure path in onSubscriptionError, so both failures
        // end in the reset view.
        offeringsPending = false;
        resetOfferingsView();

        RevenueCatHelper.logMessage(Log.ERROR,
                "USA.rcOfferingsFailure -- problem with offerings: " + error.toString());
    } // onCustomerInfoError(PurchasesError)

    /**
     * The {@link PaywallResult} acts as the UI 'callback'.
     */
    @MainThread
    @Override
    public void onActivityResult(final PaywallResult aResult) {
        handlePaywallResult(aResult);
    }

    /**
     * Handles the results of the success, change product, change duration and confirm dialogs.
     */
    @Override
    public void onDialogResult(
            final int requestCode,
            final int resultCode,
            @Nullable final Intent data) {

        CLogger.log(TAG, Log.INFO,
                "USA.onDialogResult -- dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" + resultCode +
                        "] ; Intent: " + ((data == null) ? "-null-": data.toString()));

        final boolean isMainThread = AppUtils.isOnMainThread();
        // The handler is fetched here only off the main thread; the branches that post fetch it
        // later if it is still null.
        @Nullable Handler noRemoveMainHandler = isMainThread ? null: getMainHandler();

        // --------------
        // 'finish' case
        // --------------
        if (SHOW_DIALOG_AND_EXIT_RC == requestCode) {
            finish();
            return;
        }

        // ---------------------------------
        // purchase / upgrade success dialog
        // ---------------------------------
        if ((NEW_SUBSCRIPTION_PURCHASED_RC == requestCode) ||
                (UPGRADED_SUBSCRIPTION_SUCCESS_RC == requestCode)) {

            try {
                AppClient.getInstance();
                // selectedProduct is the initial choice from setupScreen, not the last clicked
                // button, so the check task is named after that choice.
                if (this.selectedProduct != null) {
                    String prodTitle = selectedProduct.getName();
                    if (prodTitle != null) {
                        AppClient.createUpgradeCheckTask(prodTitle);
                    }
                }
            } catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, ("USA.onDialogResult -- problem creating UpgradeCheck task: "), e);
            }

            final Runnable clearAndFinish = new Runnable() {
                @Override
                @MainThread
                public void run() {
                    clearState();
                    finish();
                }
            };

            // Always posted, even on the main thread, so finishing waits one second (1 * 1000 ms)
            // after the dialog closes.
            if (noRemoveMainHandler == null)
                noRemoveMainHandler = getMainHandler();

            // clearState nulls the billing objects right before finish, so callbacks arriving
            // later return early.
            if (noRemoveMainHandler != null)
                noRemoveMainHandler.postDelayed(clearAndFinish, 1 * 1000);
        }

        // ----------------------------
        // 'change product' -- 'chosen'
        // ----------------------------
        else if (SUBS_CHANGEPRODUCT_DIALOG_REQUESTCODE == requestCode) {
            // Reset on any result, so a cancel leaves upgradeProduct null.
            upgradeProduct = null;

            if (Activity.RESULT_OK == resultCode) {
                CLogger.log(TAG,    Log.ERROR,
                        "USA.onDialogResult -- 'OK' button pressed");

                if (data != null) {
                    int radioSelection = -1;
                    if (data.hasExtra("SubsChangeProductDialog.EXTRA_RADIOBUTTON_SELECTION")) {
                        radioSelection = data.getIntExtra("SubsChangeProductDialog.EXTRA_RADIOBUTTON_SELECTION", -1);
                    }

                    boolean upToPro = false;
                    boolean upToStd = false;
                    boolean downToBasic = false;

                    // 'radioSelection' holds the radio button index.
                    if (radioSelection == 0) upToPro = true;
                    if (1 == radioSelection) upToStd = true;
                    if (2 == radioSelection) downToBasic = true;

                    // Example: index 1 gives STANDARD; -1 or any other index leaves upgradeProduct
                    // null, but the duration dialog still opens.
                    if (upToPro) upgradeProduct = ForecastProduct.PROFESSIONAL;
                    else if (upToStd) upgradeProduct = ForecastProduct.STANDARD;
                    else if (downToBasic) upgradeProduct = ForecastProduct.BASIC;

                    final Runnable showDialog = new Runnable() {
                        @Override
                        @MainThread
                        public void run()  {
                            showChangeDurationDialog();
                        }
                    };

                    if (isMainThread) showDialog.run();
                    else {
                        if (noRemoveMainHandler != null)
                            noRemoveMainHandler.post(showDialog);
                    }
                }
            }
        }

        // ------------------------------
        // 'change duration' -- 'chosen'
        // ------------------------------
        else if (SUBS_CHANGEDURATION_DIALOG_REQUESTCODE == requestCode) {
            upgradeDuration = null;

            if (Activity.RESULT_OK == resultCode)  {
                // Replaces any product chosen in the product dialog with selectedProduct before
                // the current product is read.
                upgradeProduct = selectedProduct;
                updateDataBeforeDuration();

                if (data != null) {
                    int radioSelection = -1;

                    if (data.hasExtra("SubsChangeDurationDialog.EXTRA_RADIOBUTTON_SELECTION")) {
                        radioSelection = data.getIntExtra("SubsChangeDurationDialog.EXTRA_RADIOBUTTON_SELECTION", -1);
                    }

                    boolean yearly = false;
                    boolean quarterly = false;
                    boolean monthly = false;

                    // 'radioSelection' holds the radio button index.
                    if (radioSelection == 2) yearly = true;
                    if (1 == radioSelection) quarterly = true;
                    if (radioSelection == 0) monthly = true;

                    // Example: index 2 gives ANNUAL. Any other index leaves upgradeDuration null,
                    // and the confirm dialog then stops with a log.
                    if (yearly) upgradeDuration = PlanDuration.ANNUAL;
                    else if (quarterly) upgradeDuration = PlanDuration.THREE_MONTH;
                    else if (monthly) upgradeDuration = PlanDuration.MONTHLY;

                    final Runnable showDialog = new Runnable() {
                        @Override
                        @MainThread
                        public void run()  {
                            showConfirmChangesDialog();
                        }
                    };

                    if (isMainThread) showDialog.run();
                    else {
                        if (noRemoveMainHandler != null)
                            noRemoveMainHandler.post(showDialog);
                    }
                }
            }
        }

        // -----------------------------
        // 'confirm changes' -- 'chosen'
        // -----------------------------
        else if (SUBS_CONFIRMCHANGES_DIALOG_REQUESTCODE == requestCode) {
            // Cleared on every confirm result; startUpgradePurchase sets it again when the change
            // is posted.
            upgradeInProgress = false;

            if (Activity.RESULT_OK == resultCode)  {
                // A product change counts only when a current product exists; a duration change
                // only when a duration was chosen.
                boolean productChanged = !Objects.equals(currentProduct, upgradeProduct) && (currentProduct != null);
                boolean durationChanged = !Objects.equals(currentDuration, upgradeDuration) && (upgradeDuration != null);

                if (productChanged || durationChanged) {
                    final String entId = upgradeProduct.getEntitlement();

                    final boolean productUpgrade = (upgradeProduct.getCode() > currentProduct.getCode());
                    final boolean productDowngrade = (currentProduct.getCode() > upgradeProduct.getCode());
                    final boolean productProrate = productUpgrade || productDowngrade;

                    final boolean durationUpgrade = upgradeDuration.getCode() > currentDuration.getCode();
                    final boolean durationDowngrade = currentDuration.getCode() > upgradeDuration.getCode();
                    final boolean durationProrate = durationUpgrade || durationDowngrade;

                    // The codes decide the direction; equal codes on both sides mean nothing to
                    // change, and the flow stops.
                    if (!productProrate && !durationProrate) {
                        RevenueCatHelper.logMessage(Log.ERROR,
                                "USA.onDialogResult -- no product/duration changes. Exiting.");
                        return;
                    }

                    // Full price, except for a product upgrade that keeps the duration.
                    final GoogleReplacementMode DEFAULT_MODE = GoogleReplacementMode.CHARGE_FULL_PRICE;
                    GoogleReplacementMode modeRC = DEFAULT_MODE;

                    // Example: STANDARD to PROFESSIONAL at the same duration uses
                    // CHARGE_PRORATED_PRICE. PROFESSIONAL to STANDARD, or any duration change,
                    // uses CHARGE_FULL_PRICE.
                    if (productProrate && !durationProrate) {
                        modeRC = productUpgrade ? GoogleReplacementMode.CHARGE_PRORATED_PRICE: DEFAULT_MODE;
                    }

                    if (modeRC == null) {
                        CLogger.log(TAG,    Log.ERROR,
                                "USA.onDialogResult -- failed to specify a valid replacement mode. Exiting");
                        return;
                    }
                    final GoogleReplacementMode changeModeRC = modeRC;

                    final Runnable changeSub = new Runnable() {
                        @Override
                        public void run() {
                            // The entitlement name is used as the sku, from which
                            // startUpgradePurchase takes the part between underscores.
                            startUpgradePurchase(entId, upgradeDuration, changeModeRC);
                        }
                    };

                    if (noRemoveMainHandler == null)
                        noRemoveMainHandler = getMainHandler();

                    if (noRemoveMainHandler != null) {
                        noRemoveMainHandler.post(changeSub);
                    }
                }
            }
        }
    } // onDialogResult(...)

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the launcher while the activity is in the background; onResume shows it again.
        showHideIntercomLauncher(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showHideIntercomLauncher(true);
        // Every return to the foreground restarts the billing refresh, unless offline or a change
        // is in progress.
        refreshPurchases();
    }

    @Override
    public void setSubject(final DataSubject subject, final SourceType type) {
        // Only validates the arguments; the subject itself is not stored.
        if (subject == null) {
            throw new FragmentStateException("USA -- Cannot set a 'Null' Subject");
        }
        if (SourceType.DATA != type) {
            throw new FragmentStateException("USA.setSubject only knows about DATA");
        }
    }

    @Override
    public void update(final SourceType type, final ArrayList updateParams) {
        // Only DATA updates are handled, and a null parameter list is ignored.
        switch (type) {
            case DATA: {
                final String paramsText = (updateParams == null) ? "-null-" : updateParams.toString();
                if (updateParams != null) {
                    CLogger.debugTagged(TAG, "DM Update received: " + paramsText);
                    handleDataUpdate(updateParams);
                }
                return;
            }
            default:
                CLogger.log(TAG, Log.WARN, "USA.update -- ignoring update for kind: " + type);
        }
    }

    @Override
    public void onOfferingsUpdated(final Offerings offerings) {
        try {
            // Treated as the email-add success: it needs billingState and a non-empty email,
            // records the email, then processes the carried offerings. Any exception is logged,
            // and the offerings are dropped.
            Objects.requireNonNull(billingState, "USA.rcAddEmailSuccess -- mBillingState was null");
            final String userEmail = getBillingUserEmail();
            if (TextUtils.isEmpty(userEmail)) {
                throw new IllegalStateException("USA.rcAddEmailSuccess -- billing email is null/emtpy");
            }
            emailAdded = true;
            billingState.setBillingEmail(userEmail);
            onOfferingsReceived(offerings);
        }
        catch (final Exception xx) {
            RevenueCatHelper.logError(Log.ERROR, "USA.rcAddEmailSuccess -- problem: ", xx);
        }
    }

    @Override
    public void onSubscriptionError(final PurchasesError error) {
        try {
            // Treated as the email-add failure: it clears the stored email, then resets the view
            // through the offerings failure handler.
            emailAddFailed = true;
            Objects.requireNonNull(billingState, "USA.rcAddEmailFailure -- mBillingState was null");
            billingState.setBillingEmail(null);
            onCustomerInfoError(error);
        }
        catch (final Exception xx) {
            RevenueCatHelper.logError(Log.ERROR, "USA.rcAddEmailFailure -- problem: ", xx);
        }
    }

    /** Action of the offline snackbar; it only dismisses it. */
    private static class DismissSnackbarListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {}
    }
} // class UpgradeSubscriptionActivity
