/*
 * Wraps one BillingClient for the lifetime of the purchase screen. The constructor connects at
 * once. A successful setup queries the owned purchases and tells the listener the store is ready,
 * and a failed setup hands the listener the failure. Purchases from both queryPurchases and the
 * purchase flow pass through handlePurchases, which acknowledges them and forwards them. Two
 * volatile fields carry the shared state: the connection's response code, and the product whose
 * flow is open.
 */
package com.evledor.mobile.android.billingmodule.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The purchase screen's link to Google Play Billing: connects the billing client, queries the
 * one-time products and the user's purchases, opens the purchase flow, acknowledges new purchases,
 * consumes them on request, and hands every answer to its UpdateListener. Without a store (no Play
 * Store, or it cannot be reached) the connection ends in the client's own error code, which the
 * listener is given as a failed purchases update.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingMgr";

    /** The one-time products of the purchase screen, in the order it lists them. */
    public static final List<String> PRODUCT_IDS = Collections.unmodifiableList(Arrays.asList(
            "managed.basic_1", "managed.basic_3", "managed.basic_12", "managed.standard_1", "managed.professional_1"));

    /** Not connected (yet, or any more). */
    private static final int NOT_CONNECTED = -1;

    /**
     * Calls reach the listener from the posted setup outcome and from the client's callbacks for
     * queries, purchase flows and consumes.
     */
    public interface UpdateListener {
        /** The purchases the store reports, or the failed result of a query or the connection. */
        void onPurchasesUpdated(BillingResult billingResult, List purchases);

        /** The store is ready, so an open product list can be queried again. */
        void onAcquireRequested();

        /**
         * Receives the purchase token the client reports back, together with the consume result.
         */
        void onConsumeFinished(String token, BillingResult billingResult);
    }

    private final Activity activity;
    private final UpdateListener updateListener;
    private final BillingClient billingClient;

    /**
     * This is volatile so a read from any thread sees the latest write made by the connection
     * callbacks or by destroy.
     */
    private volatile int responseCode = NOT_CONNECTED;
    // the product whose purchase flow is open; null when none is
    private volatile String purchasingId;

    public BillingManager(Activity activity, UpdateListener updateListener) {
        this.activity = activity;
        this.updateListener = updateListener;

        // setListener(this) routes purchase flow outcomes to onPurchasesUpdated below. Enabling
        // pending one-time purchases lets PENDING purchases reach the listener, which records them
        // separately.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The connection is begun once, here. After onBillingServiceDisconnected nothing in this
        // class starts it again, so the code stays -1 until a new manager is made.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // This is stored before the post, so getBillingClientResponseCode already reflects
                // the outcome when the posted work runs.
                responseCode = billingResult.getResponseCode();
                CLogger.log(TAG, Log.INFO, "onBillingSetupFinished -- response: " + responseCode + " ; " + billingResult.getDebugMessage());

                // The client may answer at once, inside this constructor, so the outcome is handed
                // on from the main thread's queue, once the screen holds this manager.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // On OK the purchases are queried and the listener is told the store is ready.
                    // Any other code, for example 3 (billing unavailable), reaches the listener as
                    // a failed update with null purchases.
                    if (BillingResponseCode.OK == billingResult.getResponseCode()) {
                        queryPurchases();
                        updateListener.onAcquireRequested();
                    } else {
                        updateListener.onPurchasesUpdated(billingResult, null);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // This is also reached after a successful setup if the service drops later, and it
                // makes isConnected-style checks against 0 fail.
                responseCode = NOT_CONNECTED;
                CLogger.log(TAG, Log.WARN, "onBillingServiceDisconnected -- billing service disconnected");
            }
        });
    }

    /**
     * @return the response code of the connection: 0 (OK) when connected, -1 when not connected,
     * otherwise the code the connection failed with (e.g. 3, billing unavailable)
     */
    public int getBillingClientResponseCode() {
        return responseCode;
    }

    /**
     * Returns the activity given to the constructor.
     */
    public Context getContext() {
        return activity;
    }

    /** Asks the store for the user's one-time purchases; the answer goes to onPurchasesUpdated. */
    public void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // Only INAPP purchases are requested. The answer goes through handlePurchases, so
        // unacknowledged purchases are acknowledged here just as they are after a purchase flow.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> handlePurchases(billingResult, purchases));
    }

    /** Asks the store for the details of PRODUCT_IDS; the answer goes to the given listener. */
    public void queryProductDetails(ProductDetailsResponseListener listener) {
        // Builds one INAPP product entry per id, in PRODUCT_IDS order. The listener receives
        // whatever details the store returns for them.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : PRODUCT_IDS) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /** Opens the store's purchase flow for the product; its outcome arrives in onPurchasesUpdated. */
    public void launchPurchaseFlow(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams))
                .build();

        // This is set before the launch so isPurchasing is true while the flow is open. It is
        // cleared at once if the launch fails, and otherwise when onPurchasesUpdated reports the
        // flow's end. A second launch overwrites it.
        purchasingId = productDetails.getProductId();
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        if (BillingResponseCode.OK != result.getResponseCode()) {
            purchasingId = null;
            handleError(result, "launchPurchaseFlow -- ");
        }
    }

    /** @return true while the purchase flow of the product is open */
    public boolean isPurchasing(String productId) {
        // A null id never matches, and when no flow is open every id gives false.
        return productId != null && productId.equals(purchasingId);
    }

    /** Consumes the purchase with the token; the outcome goes to onConsumeFinished. */
    public void consumeAsync(String token) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> updateListener.onConsumeFinished(purchaseToken, billingResult));
    }

    /**
     * Only logs the consumed product, or null when the purchase names none.
     */
    public void onItemConsumed(Purchase purchase) {
        CLogger.log(TAG, Log.INFO, "onItemConsumed -- consumed: " + getSku(purchase));
    }

    public void handleError(BillingResult billingResult, String tag) {
        CLogger.log(TAG, Log.ERROR, tag + "billing response: " + billingResult.getResponseCode() + " ; " + billingResult.getDebugMessage());
    }

    /** @return the (first) product of the purchase; null when it names none */
    public static String getSku(Purchase purchase) {
        List<String> products = purchase.getProducts();
        // A null or empty product list gives null. A purchase of several products gives only the
        // first.
        return (products == null || products.isEmpty()) ? null : products.get(0);
    }

    public void destroy() {
        // This is set before endConnection so getBillingClientResponseCode reports -1 immediately.
        responseCode = NOT_CONNECTED;
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any outcome of the flow (bought, cancelled or failed) ends it, so the open product is
        // cleared before the result is handled.
        purchasingId = null;
        handlePurchases(billingResult, purchases);
    }

    // Acknowledges the purchased, unacknowledged purchases, then hands all of them on.
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        // A failed result or a null list skips acknowledging, but the listener is still told
        // below.
        if (BillingResponseCode.OK == billingResult.getResponseCode() && purchases != null) {
            for (Purchase purchase : purchases) {
                // PENDING purchases are not acknowledged here. They are acknowledged by a later
                // update or query that reports them as PURCHASED.
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() && !purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // Acknowledging is asynchronous, and a failure is only logged. The purchase
                    // stays unacknowledged and is tried again by the next answer that lists it.
                    billingClient.acknowledgePurchase(params, result -> {
                        if (BillingResponseCode.OK != result.getResponseCode()) {
                            handleError(result, "acknowledgePurchase -- ");
                        }
                    });
                }
            }
        }
        // The listener gets the list before the acknowledgements finish, so those purchases may
        // still report isAcknowledged false.
        updateListener.onPurchasesUpdated(billingResult, purchases);
    }
}
