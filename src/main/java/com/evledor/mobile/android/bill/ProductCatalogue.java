package com.evledor.mobile.android.bill;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.CLogger;

/**
 * All state is static and guarded by the static lock, so the singleton instance carries no data of
 * its own, and reset() clears it for every caller.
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

    private abstract static class CatalogueEntry {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Class fields
    ///////////////////////////////////////////////////////////////////////////

    private static CatalogueEntry[] entries = null;

    private static CatalogueListener listener;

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
