package app.login.tasks;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.ApiResponse;
import com.evledor.task.PostRequestTask;
import com.evledor.task.TaskResult;

import org.json.JSONObject;

/**
 * Fetches the forecast update info and adds the received data to the DataManager.
 */
public class FetchForecastUpdateInfoTask extends PostRequestTask {
    private final static String TAG = "FetchFcastUpdInfo";

    public FetchForecastUpdateInfoTask(JSONObject requestJson) {
        super(requestJson);
    }

    @Override
    protected void completeForSubclass() {
        // now is not read below.
        long now = System.currentTimeMillis();

        TaskResult taskResult = getTaskResult();
        // A missing result counts as a failure too, so the next-update text is cleared whenever
        // success is not confirmed.
        if ((taskResult != null) && taskResult.isSuccessful()) {
            // nothing to do on success
        } else {
            // error or unknown
            AppClient.setNextUpdateText(""); // set to default (i.e. empty)
        }
    } // void completeForSubclass()

    @Override
    public String getClassname() {
        return TAG;
    }

    @Override
    protected void processData(ApiResponse response) {
        // The flag stays false unless data is actually stored below. An empty response or a null
        // data object leaves it false.
        response.setSuccessful(false); // set up to handle further processing

        CLogger.debugTagged(TAG, "processData -- processing a ServerRequestResultV2");
        boolean data = response.hasData();
        if (!data) {
            CLogger.debugTagged(TAG, "processData -- no 'real' data");
        } else {
            JSONObject dataObj = response.getData3();
            if (null == dataObj) {
                CLogger.debugTagged(TAG, "processData [" + getClassname() + "] -- dataObj is null. Nothing more to do.");
            } else {
                // normal data appeared
                JSONObject timestampJson = response.getDataT();
                // Server timestamps are stored with the data when present. Otherwise the data is
                // added without them.
                if (null != timestampJson) {
                    DataManager.addDataWithTimestamps(dataObj, timestampJson);
                } else {
                    DataManager.addDataFromJSON(dataObj);
                }

                response.setSuccessful(true);
            }
        }
    } // void processData(ApiResponse response)
} // class FetchForecastUpdateInfoTask
