/*
 * Builds the request body from the data manager's "UpdatedSettings" entry and wraps it under a
 * "set" key for the base POST task. When that entry is null or empty, an empty JSON object is sent
 * instead.
 */
package app.login.tasks;

import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.PostRequestTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST task that sends the updated settings, packed into a "set" attribute.
 */
public class SettingsUpdateTask extends PostRequestTask {

    private static final String TAG = "g";

    /**
     * Constructor
     */
    public SettingsUpdateTask() {
        // The body is built once, when the task is created, so settings changed after construction
        // are not included.
        super(buildUpdatedSettingsBody());
    }

    public static JSONObject buildUpdatedSettingsBody() {
        JSONArray keys = new JSONArray();
        keys.put("UpdatedSettings");

        JSONObject updatedSettings = DataManager.getDataAsJSONObject(keys, false);

        // nothing to send: empty body
        if (updatedSettings == null || updatedSettings.length() == 0) {
            return new JSONObject();
        }

        JSONObject body = new JSONObject();

        try {
            body.put("set", updatedSettings);
        }
        catch(Exception ex) {
            // If the put fails, the body is still returned, but without the "set" key, so it goes
            // out empty.
            CLogger.logWithPriority(TAG, android.util.Log.ERROR, "getBody -- " + "problem constructing JSON: ", ex);
        }
        return body;
    }
}
