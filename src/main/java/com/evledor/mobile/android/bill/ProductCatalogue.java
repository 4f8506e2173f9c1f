package com.evledor.mobile.android.bill;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.CLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import billing.ProductStatus;
import json.parse.JsonParser;
import purchase.PurchaseInfo;

/**
 * All state is static and guarded by the static lock, so the singleton instance carries no data of
 * its own, and reset() clears it for every caller.
 *
 * The catalogue of the one-time store products: load() reads the server's product list (the
 * "ANDR" products of the login response, each with its status), and the purchase screen records
 * the store's purchases of this session. A product is offered when the server lists it as
 * available, owned when the server lists it as purchased or the store reports it bought, and
 * purchasable when it is offered, not owned and no purchase of it is pending.
 */
public class ProductCatalogue {
    private static final String PRD_TAG = "BillDetail";
    private static final int NOT_FOUND_INDEX = -1;

    private static final String TAG = "ProductCatalogue";

    private static final String CATALOG_STATE_TAG = "CatState";

    private static final ProductCatalogue instance = new ProductCatalogue();
    private static final Object lock = new Object();

    /** Refresh state of the catalogue. */
    private enum RefreshState {
        UNKNOWN,
        UPDATE_PROGRESSING,
        UPDATE_COMPLETE
    }

    /**
     * Null until the first override or reset, because no initial state is assigned.
     */
    private static RefreshState refreshState;

    private static class CatalogueEntry {
        final String productId;
        final ProductStatus status;

        CatalogueEntry(String productId, ProductStatus status) {
            this.productId = productId;
            this.status = status;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Class fields
    ///////////////////////////////////////////////////////////////////////////

    private static CatalogueEntry[] entries = null;

    private static CatalogueListener listener;

    // store purchases of this session, by product id
    private static final Set<String> purchasedIds = new HashSet<>();
    private static final Set<String> pendingIds = new HashSet<>();

    protected ProductCatalogue() {
    }

    public static ProductCatalogue getInstance() {
        return instance;
    }

    private static void overrideRefreshState(final RefreshState newState, final String caller) {
        // reset() already holds this lock when it calls in here. Java monitors are reentrant, so
        // the nested acquire does not block.
        synchronized (lock) {
            // A null state is rejected with a FragmentSetupException rather than stored, so after
            // any override the state is never null.
            if (newState == null) {
                throw new FragmentSetupException("overrideCatalogRefreshState -- " +
                        "newState is null (NOT allowed). Exiting...");
            }

            final String stateName = newState.toString();

            refreshState = newState;
            CLogger.warn(CATALOG_STATE_TAG, "overrideCatalogRefreshState -- caller(" + caller +
                    ") -- overriding to this state: " + stateName);
        }

    }

    public void reset() {
        synchronized (lock) {
            overrideRefreshState(RefreshState.UNKNOWN, "reset -- " + "resetting catalogue, listener");
            // Entries and the listener are cleared under the same lock as the state change, so no
            // reader sees UNKNOWN with stale entries.
            entries = null;
            listener = null;
            purchasedIds.clear();
            pendingIds.clear();
        }
    }

    public void setListener(CatalogueListener catalogueListener) {
        synchronized (lock) {
            listener = catalogueListener;
        }
    }

    /**
     * Reads the server's product list from the settings.
     *
     * @return false if it could not be read
     */
    public boolean load() {
        try {
            JSONObject products = new JSONObject(SettingsStore.getInstance().getAvailableProducts());
            JSONArray list = products.optJSONArray(JsonParser.IN_APP_ANDROID_PRODUCTS_NAME);
            int count = (list == null) ? 0 : list.length();

            CatalogueEntry[] loaded = new CatalogueEntry[count];
            for (int i = 0; i < count; i++) {
                JSONObject product = list.getJSONObject(i);
                loaded[i] = new CatalogueEntry(product.optString("product_id"), ProductStatus.fromString(product.optString("status")));
            }

            synchronized (lock) {
                entries = loaded;
                overrideRefreshState(RefreshState.UPDATE_COMPLETE, "load");
            }
            return true;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "load -- problem reading the product list: ", e);
            return false;
        }
    }

    public boolean isLoaded() {
        return RefreshState.UPDATE_COMPLETE == refreshState;
    }

    private static int indexOf(String productId) {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].productId.equals(productId)) {
                    return i;
                }
            }
        }
        return NOT_FOUND_INDEX;
    }

    private static ProductStatus statusOf(String productId) {
        synchronized (lock) {
            int index = indexOf(productId);
            return (NOT_FOUND_INDEX == index) ? ProductStatus.UNKNOWN : entries[index].status;
        }
    }

    public boolean isOffered(String productId) {
        return ProductStatus.AVAILABLE == statusOf(productId);
    }

    public boolean isOwned(String productId) {
        synchronized (lock) {
            if (purchasedIds.contains(productId)) {
                return true;
            }
        }
        return ProductStatus.PURCHASED == statusOf(productId);
    }

    public boolean isPending(String productId) {
        synchronized (lock) {
            return pendingIds.contains(productId);
        }
    }

    public boolean isPurchasable(String productId) {
        return isOffered(productId) && !isOwned(productId) && !isPending(productId);
    }

    /** True when a basic product is owned, so only the upgrades from it are worth offering. */
    public boolean upgradesAvailable() {
        synchronized (lock) {
            for (String id : purchasedIds) {
                if (id.contains("basic")) {
                    return true;
                }
            }
            if (entries != null) {
                for (CatalogueEntry entry : entries) {
                    if (ProductStatus.PURCHASED == entry.status && entry.productId.contains("basic")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The store can be asked for a purchase once the product list is loaded. */
    public boolean isPurchaseEnabled() {
        return isLoaded();
    }

    /** A purchase may start when the store can be asked and no purchase is pending. */
    public boolean isPurchaseAllowed() {
        synchronized (lock) {
            return isPurchaseEnabled() && pendingIds.isEmpty();
        }
    }

    /** Purchases can be restored from the store once the product list is loaded. */
    public boolean isRestoreEnabled() {
        return isLoaded();
    }

    /** The catalogue holds one-time products only; subscriptions are sold by the subscription screens. */
    public boolean isSubscriptionEnabled() {
        return false;
    }

    public void resetPurchases() {
        synchronized (lock) {
            purchasedIds.clear();
            pendingIds.clear();
        }
    }

    public void onPurchaseCompleted(PurchaseInfo info) {
        synchronized (lock) {
            pendingIds.remove(info.sku);
            if (info.purchased) {
                purchasedIds.add(info.sku);
            }
        }
    }

    public void onPurchasePending(PurchaseInfo info) {
        synchronized (lock) {
            pendingIds.add(info.sku);
        }
    }

    /**
     * A consumed purchase is no longer held by the store, so the session's store purchases are
     * dropped and the product list is to be read again.
     */
    public static void updateAfterConsume() {
        synchronized (lock) {
            purchasedIds.clear();
            overrideRefreshState(RefreshState.UNKNOWN, "updateAfterConsume");
        }
    }

    public void logStatus(String caller) {
        synchronized (lock) {
            CLogger.debugTagged(TAG, caller + "catalogue: " + refreshState + " ; products: "
                    + (entries == null ? 0 : entries.length) + " ; bought: " + purchasedIds + " ; pending: " + pendingIds);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // listener
    ///////////////////////////////////////////////////////////////////////////

    @Keep
    public interface CatalogueListener {
        boolean consumePurchase(@NonNull String skuId);

        void requestRefreshGUI();
    }

    @Keep
    public enum ProductMatchType {

        EXACT_MATCH(0),
        PARTIAL_MATCH(1);

        public final int code;

        ProductMatchType(int code) {
            this.code = code;
        }

    }


}
