/*
 * Triggers a re-query of store purchases through the BillingProvider given by setActivity. The
 * results arrive through the BillingManager's listener, not from start.
 */
package restore;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.evledor.mobile.android.billingmodule.billing.BillingManager;
import com.evledor.mobile.android.util.CLogger;

import provider.BillingProvider;

/**
 * Restores the user's store purchases: asks the store again for them through the screen's
 * BillingManager, whose listener records them in the product catalogue.
 */
public class RestoreTask {
    private static final String TAG = "RestoreTask";

    private BillingProvider activity;

    public void setActivity(BillingProvider activity) {
        this.activity = activity;
    }

    public void start() {
        // setActivity must be called first; without it start does nothing.
        BillingManager billingManager = (activity == null) ? null : activity.getBillingManager();
        // BillingResponseCode.OK means the billing client is connected. Any other code skips the
        // query rather than deferring it.
        if (billingManager == null || BillingResponseCode.OK != billingManager.getBillingClientResponseCode()) {
            CLogger.log(TAG, Log.WARN, "start -- store not connected; nothing restored");
            return;
        }
        billingManager.queryPurchases();
    }
}
