/*
 * Stores purchase information in two places. The purchases list of the login response is wrapped
 * and saved as JSON in the SettingsStore. The current subscription status is read from the
 * DataManager under a fixed key. Nothing here parses or checks the entries' fields.
 */
package purchase;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the user's purchases: the list from the login response (in the SettingsStore purchase
 * JSON) and the current subscription status the server sends as data key "BillingPurchases".
 */
public abstract class PurchaseDataStore {
    private static final String TAG = "PurchaseStore";

    // data key of the current subscription status, e.g. {"product_name":"Standard","expiry":1655551224,"recurring":false}
    public static final String BILLING_PURCHASES_KEY = "BillingPurchases";
    // name of the purchases list inside the stored purchase JSON
    public static final String USER_PURCHASES_KEY = "userPurchases";

    /**
     * Stores the purchases of the login response, e.g. [{"product":"Standard","expiry":1655551224,"recurring":true}],
     * as {"userPurchases":[...]}; null stores an empty list.
     */
    public static void storePurchases(JSONArray purchases) {
        try {
            JSONObject jo = new JSONObject();
            // Wrapping keeps the stored form an object; for example, null gives
            // {"userPurchases":[]}.
            jo.put(USER_PURCHASES_KEY, (purchases != null) ? purchases : new JSONArray());
            SettingsStore.getInstance().setPurchaseJson2(jo.toString());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "storePurchases -- problem: ", e);
        }
    }

    /**
     * @return the current subscription status object, or null when there is none
     */
    public static JSONObject fetchPurchaseData() {
        return DataManager.getDataAsJSONObject(BILLING_PURCHASES_KEY);
    }
}
