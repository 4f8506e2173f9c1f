package app.login.tasks;

import android.util.Log;

import com.evledor.mobile.android.locn.LocationMenu;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewHolder;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.task.ApiResponse;
import com.evledor.task.KeyTimesGetRequest;
import com.evledor.task.TaskResult;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the Locations list from the Server.
 */
public class FetchLocationInfoTask extends KeyTimesGetRequest {
    /**
     * The constructor compares this value with the simple class name. Only instances whose name
     * equals it take part in the active count.
     */
    private final static String TAG = "b";

    private final static String LOCN_LOG = "Locn";

    private final static int LOCN_LOG_LEVEL = Log.INFO;

    /*
     * The number of tasks started and not finished currently in existence.
     * <br>
     * When the number of instances of this class is not 1 ..., a race condition is at work.
     * <p>
     */
    private static AtomicInteger activeCount = new AtomicInteger();

    /**
     * Fixed at construction. Decides whether this instance increments and decrements activeCount.
     */
    private volatile boolean counted; // set in ctor


    /**
     * Constructs a new FetchLocationInfoTask.
     *
     * @param fetchDefault - if true, requests the Locations with a 0 timestamp; if false, uses the
     *                     stored Locations timestamp
     */
    public FetchLocationInfoTask(boolean fetchDefault) {
        super(makeLocationRequest(fetchDefault));

        String classname = getClass().getSimpleName();
        // Uncounted instances always take the else branch below, since active is then 0.
        counted = TAG.equals(classname);

        // A second counted task started while one is active clears its own request and records an
        // error. It also undoes its increment, so the first task stays the only one counted.
        int active = counted ? activeCount.incrementAndGet() : 0; // NOTE: initial should == 1
        if (active > 1) {
            clearRequestJson();
            String msg = "Detected concurrent 'FetchLocationInfo' tasks; " +
                    "Cancelling last one by zapping keyTimestamp";
            updateError(msg);
            activeCount.decrementAndGet();
        } else {
            // Note: this isn't the time last fetched succesfully ... JUST THE TIME LAST ATTEMPTED
            long when = DateUtils2.unixNowUtc();
            // Records the attempt time before the request runs. completeForSubclass overwrites it
            // afterwards.
            updateLocationFetchTime(when, TAG + " <ctor>");
        }
    }

    /*
     * Make a Location JSONObject to send to the server. The JSON will look something like:
     *
     * <p>
     *     { "Locations":1540844220 }
     * <p>
     */
    private static JSONObject makeLocationRequest(boolean forDefaultLocn) {
        JSONObject locnJSON = null;
        String locnKeyName = "Locations";

        try {
            // The request asks for Locations newer than the stored timestamp. A timestamp of 0
            // asks for the full list, e.g. { "Locations":0 }.
            locnJSON = forDefaultLocn ? (new JSONObject("{ \"" + locnKeyName + "\":0 }")) : DataManager.getTimestampAsJSON(locnKeyName);
            if (locnJSON == null) {
                locnJSON = new JSONObject("{ \"" + locnKeyName + "\":0 }"); // something went wrong; use 0!
            }

            // -1 is only a sentinel for a missing key. A 0 here is valid and means a full fetch.
            long ts = locnJSON.optLong("Locations", -1L);
            if (-1L == ts) {
                CLogger.log(TAG, Log.ERROR, "makeJSON -- DM returned unexpected result, 'ts' missing!");
            } else if (0L == ts) {
                CLogger.log(TAG, Log.VERBOSE, "makeJSON -- DM returned 0 'ts' for: " + locnKeyName);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Something went wrong creating request for '" + locnKeyName + "' from server: ", e);
        } finally {
            // Covers both a null from DataManager and an exception above, so the method returns a
            // non-null request unless even the literal fails to parse.
            if (locnJSON == null) {
                try {
                    locnJSON = new JSONObject("{ \"" + locnKeyName + "\":0 }"); // fall back to a 0 timestamp
                } catch (JSONException je) { // shouldn't happen
                    CLogger.logWithPriority(TAG, Log.ERROR, "makeJSON -- failed to make default JSONObject: ", je);
                }
            }
        }

        return locnJSON;
    } // static JSONObject makeLocationRequest()

    /**
     * Defines the 'LAST time we attempted to fetch the locations list from the server' time.
     * <p>
     * Note: this isn't the time last fetched succesfully ... JUST THE TIME LAST ATTEMPTED
     * <p>
     */
    private void updateLocationFetchTime(long time, String reason) {
        WebViewHolder holder = WebViewHolder.getInstance(); // let's use the WebViewHolder

        PWGWebViewFragment webViewFragment = (holder != null) ? holder.getWebViewFragment() : null;
        boolean remotePage = (webViewFragment != null) && !webViewFragment.loadedPageIsLocal();

        // Observers are notified of the change only when a remote page is loaded. Otherwise the
        // setting is stored silently.
        if (remotePage) { // fragment present and a non-local page loaded
            SettingsManager.addSettingNatively("Internal_LastLocnFetchTime", time, reason);
            CLogger.log(LOCN_LOG, LOCN_LOG_LEVEL, "updateLocationUpdateTime -- set to: " + time);
        } else { // no fragment yet, or a local page loaded
            SettingsManager.addSettingSkipNotification("Internal_LastLocnFetchTime", time, reason);
            CLogger.log(LOCN_LOG, LOCN_LOG_LEVEL, "updateLocationUpdateTime -- set to: " + time + " < skip notification");
        }
    }

    @Override
    protected void processData(ApiResponse response) {
        String classname = getClassname();
        String mtag = TAG + ".processData[" + classname + "] -- ";
        response.setSuccessful(false); // set up to handle further processing

        CLogger.debugTagged(TAG, mtag + "processing a ServerRequestResultV2");
        boolean data = response.hasData();
        if (!data) {
            CLogger.debugTagged(TAG, mtag + "no 'real' data");
        } else {
            JSONObject dataObj = response.getData3();
            if (null == dataObj) {
                CLogger.debugTagged(TAG, mtag + "dataObj is null. Nothing more to do.");
            } else {
                // normal data appeared
                CLogger.log(LOCN_LOG, LOCN_LOG_LEVEL, mtag + "'real' data received; adding...");

                JSONObject timestampJson = response.getDataT();
                if (null != timestampJson) {
                    DataManager.addDataWithTimestamps(dataObj, timestampJson);
                } else {
                    DataManager.addDataFromJSON(dataObj);
                }

                response.setSuccessful(true);
            }
        }
    } // void processData(ApiResponse response)

    /*
     * Records the fetch time and, on success, re-saves the current location and refreshes the
     * location menu.
     * <p>
     * The active task count is always decremented when done.
     * <p>
     */
    @Override
    protected void completeForSubclass() {
        try {
            TaskResult taskResult = getTaskResult();
            // A null task result throws here. The catch below logs it, and the finally block still
            // releases the count.
            boolean successful = taskResult.isSuccessful();
            // Stored as the fetch time on completion: 0 after success, -1 after failure.
            long timestamp = -1L;
            if (successful) {
                timestamp = 0;
            }

            ClientSettingsManager settings = ClientSettingsManager.getInstance();

            updateLocationFetchTime(timestamp, TAG + " completeForSubclass");
            if (successful) {
                long currentLocnId = SettingsManager.getCurrentLocationId();
                // -1 means no current location, so nothing is re-saved.
                if (-1L != currentLocnId) {
                    SettingsManager.saveCurrentLocationId(currentLocnId, "FetchLocationInfo", RequestSource.NATIVE);
                }

                LocationMenu.refreshLocationMenu(true, true);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "completeForSubclass -- problem: ", e);
        } finally {
            // Runs even when the body throws, so a counted task always gives back its slot.
            int active = counted ? activeCount.decrementAndGet() : 0; // should see 0 afterwards
            if (0 != active) {
                CLogger.log(TAG, Log.VERBOSE, "completeForSubclass -- problem; finished and count not 0!");
            }
        }
    } // void completeForSubclass()
} // class FetchLocationInfoTask extends KeyTimesGetRequest
