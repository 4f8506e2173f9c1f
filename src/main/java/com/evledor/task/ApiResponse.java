package com.evledor.task;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JSONUtils;

// server response whose received JSON is parsed lazily into status, error, data, dataT and settings
public class ApiResponse extends ServerResponseTask {

    // constants
    @SuppressWarnings("unused") // - used in logging messages ...
    private static final String TAG = "x";

    // attributes
    protected boolean parsed; // true, if received JSON has been successfully parsed into "fields"
    /**
     * status and error keep their previous values when a later parse finds no text for them.
     */
    private String status;
    private String error;
    private JSONObject data2;
    private JSONObject dataT;
    private JSONObject settings;

    @SuppressWarnings("unused") // - default constructor
    public ApiResponse() {
        // - use base constructor with data required and no initial object data
        super(true, null);

        // "reset"-ish
        parsed = false;
    }

    // parse the received data into fields -- once
    private void parseReceivedData() {
        // parsed turns true only after a successful parse. With no data, a null object or an
        // exception, every getter retries the parse.
        if (!parsed) { // ... parse only once

            try {
                //... assume false
                data2 = null;
                dataT = null;
                settings = null;

                parsed = false;

                //... parse what may be available from the received data
                if (this.hasData()) {

                    JSONObject jo = this.getData();
                    if (null == jo) {
                        // no data, so return;
                        return;
                    }

                    //... parse
                    String str = jo.optString("status", "");
                    // optString() returns "" for a missing key, and an empty string counts as
                    // absent.
                    if (!TextUtils.isEmpty(str)) {
                        status = str;
                    }
                    str = jo.optString("error", "");
                    if (!TextUtils.isEmpty(str)) {
                        error = str;
                    }

                    data2 = jo.optJSONObject("data");
                    dataT = jo.optJSONObject("dataT");
                    settings = jo.optJSONObject("settings");

                    // Set last, so a throw from any earlier line leaves parsed false.
                    parsed = true;
                }
            }
            catch (Exception e) {

                CLogger.errorWithThrowable(TAG, "problem in parseReceivedData", e);
            }
        }
    }

    // creation ...
    public static ApiResponse makeOkResult(ApiResponse reuse) {

        // internal
        String tag = TAG + ".makeOKResult -- ";

        // start point
        try {
            //... reuse or create?
            if (null == reuse) {
                // A null argument gets a fresh instance.
                reuse = new ApiResponse();
            }

            //... populate with a simple "OK" status
            JSONObject jo = new JSONObject();
            jo.put("status", "OK");

            // - pull in the result value back into the receiving result/response object
            reuse.parsed = false;
            reuse.status = null;
            reuse.error = null;
            reuse.setData(jo);

            // - tag the result -- all is ok
            reuse.setResponseCode(HttpsURLConnection.HTTP_OK); // 200 OK
            reuse.setSuccessful(true);
            reuse.setCompleted(true);
        }
        catch (Exception e) {

            // A failure is only logged, and the caller still receives an object.
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
        finally {
            //... make sure being reused is parsed
            if (null == reuse) {
                // This guarantees a non-null return even if construction above threw.
                reuse = new ApiResponse(); // for case of lower calls throwing something uncaught above
            }
            // The parsed flag, status and error were reset above, so the new data is parsed here.
            reuse.parseReceivedData();
        }

        // final result
        return reuse;
    }

    // clear -- clear out all this object's data and return object to a reusable, default settings
    @Override
    public void clear() {

        // clear optional data
        parsed = false;
        // Resetting parsed makes the next getter parse again.
        status = null;
        error = null;
        JSONUtils.cleanupJSONObject(data2);
        data2 = null;
        JSONUtils.cleanupJSONObject(dataT);
        dataT = null;
        JSONUtils.cleanupJSONObject(settings);
        settings = null;

        // clear
        super.clear();
    }

    // string form ...
    @NonNull
    @Override
    public String toString() {

        // baseline -- {protect against unexpected internal oops}
        try {
            // internal
            StringBuilder sb = new StringBuilder();

            //... stuff
            sb.append(" (parsed? ").append(parsed).append(") ; ");
            if (null != status) {
                sb.append("status: '").append(status).append("' ; ");
            }
            if (null != error) {
                sb.append("error: '").append(error).append("' ; ");
            }
            if (null != data2) {
                sb.append("dataObj: '").append(data2.toString()).append("' ; ");
            }
            if (null != dataT) {
                sb.append("dataTObj: '").append(dataT.toString()).append("' ; ");
            }
            if (null != settings) {
                sb.append("settingsObj: '").append(settings.toString()).append("' ; ");
            }

            //... dress up ...
            sb.insert(0, TAG + " = [ "); // at head of result
            // Inserting at length() is the same as appending.
            sb.insert(sb.length(), " ]"); // at tail of result

            //... dress up ApiResponse stuff ...
            sb.append(" ; <super>...\n");

            //... add parent stuff ...
            sb.append(super.toString());

            // immediate result
            return sb.toString();
        }
        catch (Exception e) {
            // backup -- return ApiResponse stuff only
            return TAG + ".toString() -- FAILED to output";
        }
    }

    // constructor with data-required flag and initial data
    public ApiResponse(boolean dataRequired, JSONObject data) {
        super(dataRequired, data);
        parsed = false;
    }

    /**
     * Returns the object parsed from the "data" key.
     */
    public JSONObject getData3() {

        // guarantees that received data object has been processed
        parseReceivedData();
        return data2;
    }

    public JSONObject getDataT() {

        // guarantees that received data object has been processed
        parseReceivedData();
        return dataT;
    }

    public String getError() {

        // guarantees that received data object has been processed
        parseReceivedData();

        // when no error message field was received, fall back to the base class's
        // error message if it has an error code
        if (null == error) {
            // The base class's message is cached into error, so later calls return it without
            // checking the error code again.
            if (this.hasErrorCode()) {
                error = getErrorMessage(); // provided by base class
            }
        }
        return error;
    }

    public JSONObject getSettings() {

        // guarantees that received data object has been processed
        parseReceivedData();
        return settings;
    }

    /**
     * Calling this itself triggers a parse attempt, so it can turn true on the first call.
     */
    public boolean isParsed() {

        // guarantees that received data object has been processed
        parseReceivedData();
        return parsed;
    }

}
