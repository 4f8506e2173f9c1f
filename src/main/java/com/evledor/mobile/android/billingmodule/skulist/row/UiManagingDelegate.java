/*
 * Base for the per-product delegates that UiDelegatesFactory maps product ids to. A delegate
 * renders a product row and starts its purchase. When binding, it copies description and price
 * into the RowViewHolder, then combines its own isOwned hook, the row's availability and the
 * billing provider's pending and processing state to choose the button label. Availability alone
 * decides whether the button is enabled and which text colours are used. UiManager forwards only
 * non-header rows here for binding, and clicks only for rows that report themselves available.
 * Subclasses supply the billing type that UiDelegatesFactory filters ids by.
 */
package com.evledor.mobile.android.billingmodule.skulist.row;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.android.billingclient.api.ProductDetails;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.billingmodule.billing.BillingManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.UiUtils;

import app.util.precondition.Preconditions;
import provider.BillingProvider;

public abstract class UiManagingDelegate {

    // constants
    @Keep private static final String TAG = "UMD";

    // members
    protected final BillingProvider billingProvider;

    /**
     * Requires a billing provider, which later steps use both for purchase state and for the
     * BillingManager that launches purchases.
     */
    public UiManagingDelegate(BillingProvider provider) {
        Preconditions.requireNonNullWithMessage(provider, "billingProvider was null");

        this.billingProvider = provider;
    }

    public abstract String getBillingType();

    /**
     * The base hook reports not owned, so unless a subclass overrides it the "own" label is never
     * chosen.
     */
    public boolean isOwned(){ return false; }

    private boolean isPending(String id) { return billingProvider.isPurchasePending(id); }

    private boolean isProcessing(String id) { return billingProvider.isPurchaseProcessing(id); }

    /**
     * NOTE: expecting type == 0 data NOT to end up here
     * @param data
     * @param holder
     */
    public void bindViewHolder(ProductRowData data, RowViewHolder holder) {
        // Any exception while binding is logged and swallowed, which can leave the row partly
        // updated.
        try {
            Preconditions.requireNonNullWithMessage(data, "data was null");
            Preconditions.requireNonNullWithMessage(holder, "holder was null");

            String traceName = getClass().getSimpleName();

            String id = data.getId();
            // A missing id is replaced with an empty string before the pending and processing
            // queries to the billing provider.
            if (TextUtils.isEmpty(id)) {
                id = "";
            }

            // resolve description text
            String contributeText = data.getDescription();
            // A null description or price leaves whatever text the holder already showed.
            if (contributeText != null) {
                holder.descriptionView.setText(contributeText);
            }

            // resolve price text
            String priceText = data.getPrice();
            if (priceText != null) {
                holder.priceView.setText(priceText);
            }

            // resolve 'isOwned' and 'isAvailable' states
            boolean isOwned = isOwned(); // NOTE: an overriding subclass provides the proper hooks
            boolean isAvailableForPurchase = data.isAvailableForPurchase();
            boolean isPending = isPending(id);
            boolean isBillingProcessing = isProcessing(id);

            // Owned together with available or pending is only logged; the label still resolves to
            // "own" below.
            if (isOwned) {
                if (isAvailableForPurchase) {
                    CLogger.log("UMD", 6, "UMD.onBindViewHolder -- (for " + traceName + "); apparently were purhcased AND available. Huh!?");
                }
                else if (isPending) {
                    CLogger.log("UMD", 6, "UMD.onBindViewHolder -- (for " + traceName + "); apparently were purhcased AND pending. Huh!?");
                }
            }

            // resolve button text
            int buttonTextId = resolveBuyButtonTextId(isOwned, isAvailableForPurchase, isPending,
                                                      isBillingProcessing);

            // The label is a string resource id chosen by resolveBuyButtonTextId.
            holder.button.setText(buttonTextId);

            // apply UI state per 'isAvailable' and text colours
            Context context = holder.priceView.getContext();
            int ascent = UiUtils.getColor(context, R.color.ascent_color);
            int ascentLight = UiUtils.getColor(context, R.color.ascent_color_light);
            int primary = UiUtils.getColor(context, R.color.primary_color);
            int primaryLight = UiUtils.getColor(context, R.color.primary_color_light);

            // An owned row that is not available still gets a disabled button and the light
            // colours, even though its label reads "own".
            if (isAvailableForPurchase) {
                holder.button.setEnabled(true);
                holder.titleView.setTextColor(primary);
                holder.descriptionView.setTextColor(primary);
                holder.priceView.setTextColor(ascent);
            }
            else {
                holder.button.setEnabled(false);
                holder.titleView.setTextColor(primaryLight);
                holder.descriptionView.setTextColor(primaryLight);
                holder.priceView.setTextColor(ascentLight);
            }
        } catch (Exception ex) {
            CLogger.logWithPriority("UMD", 6, "UMD.onBindViewHolder -- problem: ", ex);
        }
    }

    /**
     * Resolves the button text for the row's state.
     *
     * @return
     */
    private int resolveBuyButtonTextId(boolean isOwned,
                                       boolean isAvailable,
                                       boolean isPending,
                                       boolean isProcessing) {

        // Order gives priority: owned, then processing, then pending, then available. For example,
        // pending and processing both true yield the processing label, and all four false yield
        // the unavailable label.
        if (isOwned) {
            return R.string.button_own;
        }

        if (isProcessing) {
            return R.string.button_processing;
        }

        if (isPending) {
            return R.string.button_pending;
        }

        if (isAvailable) {
            return R.string.button_buy;
        }

        return R.string.button_unavailable;
    }

    /**
     * Checks run in order: provider, billing manager, row data, product details. Any missing one
     * ends the click silently apart from a log line.
     */
    public void onButtonClicked(ProductRowData data) {
        // guard Clause
        if (this.billingProvider == null) {
            CLogger.log("UMD", 6, "UMD.onButtonClicked -- mBillingProvider is null. Exiting!");
            return;
        }
        BillingManager billingManager = this.billingProvider.getBillingManager();
        if (billingManager == null) {
            CLogger.log("UMD", 6, "UMD.onButtonClicked -- mBillingProvider is null. Exiting!");
            return;
        }

        // do nothing for 'header row item'
        if (data == null) {
            return;
        }

        // Header rows and rows without ProductDetails cannot start a purchase, because the flow
        // needs the details object.
        ProductDetails prodDetails = data.getProductDetails();
        if (prodDetails == null) {
            CLogger.log("UMD", 5, "UMD.onButtonClicked -- prodDetails is null. Exiting!");

            return;
        }

        // launch the 'purchase' flow
        billingManager.launchPurchaseFlow(prodDetails);
    }

    protected void showAlreadyPurchasedToast() {
        // Uses the billing manager's context for the toast.
        Context context = this.billingProvider.getBillingManager().getContext();

        Toast.makeText(context, R.string.alert_already_purchased, Toast.LENGTH_LONG).show();
    }
}
