/*
 * Fetches a set of data keys from the server's bulk data endpoint, using several POST requests
 * when the server answers in chunks. A constructor records each key with a timestamp in a flat
 * key/timestamp array. doInBackground then calls doUpdate repeatedly, and each call builds its
 * request body through nextKeyTimestamps. That method sends every key the first time and
 * afterwards only the keys the previous ChunkedResult listed as remaining. Each result is kept
 * oldest first, and processData hands returned data and matching timestamps to DataManager while
 * collecting response keys. cleanup empties and nulls the shared lists once the task is finished.
 */
package com.evledor.task;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.JSONUtils;
import com.evledor.mobile.android.util.MessageException;
import com.evledor.mobile.android.util.PWException;
import com.evledor.mobile.android.util.UtilException;
import com.evledor.mobile.android.EvleDorApp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkServerRequest extends ServerRequestTask {
    private static final String TAG = BulkServerRequest.class.getSimpleName();

    /**
     * Number of request bodies built so far, incremented by nextKeyTimestamps on each call, and
     * zero selects the full-key first request.
     */
    private volatile int requestCount;
    /**
     * Flat array alternating key and timestamp, for example ["a", 5, "b", 0], so keys sit at even
     * indexes and their timestamps at the following odd index.
     */
    private volatile JSONArray keyTimestamps;

    /**
     * Keys without duplicates, first those passed to a constructor, then any key a response lists
     * as remaining; its size bounds how many requests needMore allows.
     */
    private volatile ArrayList requestedKeys;
    /**
     * Cumulative, duplicate-free list of every key seen in response data across all chunks, filled
     * by updateResponseKeys before sanitizing.
     */
    private volatile ArrayList responseKeys;
    // contains only ITS OWN results
    private volatile ArrayList results;

    /**
     * When true, sanitize returns response data untouched; initialize sets it to true, so
     * sanitizing only happens after setPassThrough(false).
     */
    private volatile boolean passThrough;

    /**
     * Starting buffer for reading a reply, and BUF_EXPAND_SIZE is how much it grows each time it
     * fills.
     */
    private static final int BUF_INITIAL_SIZE = 200 * 1024;
    private static final int BUF_SIZE = 200 * 1024;
    private static final int BUF_EXPAND_SIZE = 200 * 1024;

    /**
     * Catches ConcurrentModificationException because the list may be changed by the request
     * thread while toString iterates it for the timing context.
     */
    private String describeRequestedKeys() {
        if (requestedKeys == null) {
            return "--reqKeys-null--";
        }
        try {
            return requestedKeys.toString();
        } catch (ConcurrentModificationException e1) {
            return "--reqKeys-concurrent-mod-ex--";
        } catch (NullPointerException e) {
            return "--reqKeys-npe--";
        }
    }

    /**
     * Same guarded description as for requested keys, so a timing log never fails because of a
     * concurrent change.
     */
    private String describeResponseKeys() {
        if (responseKeys == null) {
            return "--resKeys-null--";
        }
        try {
            return responseKeys.toString();
        } catch (ConcurrentModificationException e1) {
            return "--respKeys-concurrent-mod-ex--";
        } catch (NullPointerException e) {
            return "--respKeys-npe--";
        }
    }

    @Override
    public String moreTimingContext() {
        return String.format(Locale.US, "ReqKeys: %s ; RespKeys %s",
            describeRequestedKeys(), describeResponseKeys());
    }

    /**
     * Builds the request from parallel arrays, where timestamp i belongs to key i. Any exception,
     * including the length mismatch, is logged and leaves the lists as far as they got, so with
     * mismatched arrays nothing is requested. Example: keys ["a", "", "b"] with timestamps [5, 9,
     * -3] give keyTimestamps ["a", 5, "b", 0].
     */
    public BulkServerRequest(JSONArray keysArray, JSONArray timestampArray) {
        initialize();
        try {
            int keyCount;
            if ((keyCount = keysArray.length()) != timestampArray.length()) {
                throw new FragmentSetupException(TAG +
                    " -- <ctor> called with improper arguments. keys & timestamps must have the same number of items!"); //$NON-NLS-1$
            }
            for (int i = 0; i < keyCount; i++) {
                String key = keysArray.getString(i);
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // A missing or non-numeric timestamp becomes 0 and a negative one is clamped to 0,
                // so the server always gets a non-negative value.
                long ts = timestampArray.optLong(i, 0);
                if (ts < 0) {
                    ts = 0;
                }
                // existing timestamp
                this.keyTimestamps.put(key).put(ts);
                addRequestedKey(key);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Problem in <ctor> [2]", e); //$NON-NLS-1$
        }
    }

    /**
     * Builds the request from keys alone, taking each key's stored timestamp from DataManager.
     * Empty keys are skipped and errors are logged, leaving whatever keys were added before the
     * failure.
     */
    public BulkServerRequest(JSONArray keysArray) {
        initialize();
        try {
            int keyCount = keysArray.length();
            for (int i = 0; i < keyCount; i++) {
                String key = keysArray.getString(i);
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                long ts = DataManager.getTimestamp(key);
                // negative timestamps are clamped to zero
                if (ts < 0) {
                    ts = 0;
                }
                // might be a real timestamp, or a 0, but we should still request
                this.keyTimestamps.put(key).put(ts);
                addRequestedKey(key);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Problem in <ctor> [1]", e); //$NON-NLS-1$
        }
    }

    private JSONObject sanitize(JSONObject json) {
        if (json == null) {
            return null;
        }
        // With pass-through on, the same object is returned, so the caller works on the raw
        // response data.
        boolean bPass = getPassThrough();
        if (bPass) {
            return json;
        }
        return JSONUtils.sanitizeJSONObject(json);
    }

    private boolean getPassThrough() {
        return passThrough;
    }

    /**
     * Reads the whole stream into a byte array that grows as needed, and returns null if reading
     * fails. Example: a 450 KB reply fills 204800 bytes, grows to 409600, fills again, grows to
     * 614400, then reaches end of stream. The bytes are decoded with the platform default charset.
     */
    private String readStringFromStream(InputStream in) {
        String method = TAG + ".stringFromStream -- "; //$NON-NLS-1$
        BufferedInputStream bis = null;
        String result = null;
        try {
            bis = new BufferedInputStream(in);
            byte[] b = new byte[BUF_INITIAL_SIZE];
            int offset = 0;
            int curRead;
            while ( (curRead = bis.read(b, offset, b.length-offset))!=-1 ) {
                offset += curRead;
                // Growing only when the buffer is exactly full keeps the next read's length
                // argument above zero.
                if (offset == b.length) {
                    b = Arrays.copyOf(b, b.length + BUF_EXPAND_SIZE);
                    CLogger.debugTagged(TAG,method+"expanding buffer, now: "+b.length); //$NON-NLS-1$
                }
            }
            // Only a read that reached end of stream produces a string; an exception skips this
            // and leaves result null.
            if (curRead == -1) {
                result = new String(b, 0, offset);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, method+"problem: ", e);  //$NON-NLS-1$
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * True when more request bodies have been built than there are known keys. Each request must
     * account for at least one key, so exceeding that count means the chunk loop should stop.
     */
    private boolean needMore() {
        return requestCount > requestedKeys.size();
    }

    /**
     * Adds every top-level key of the response data to responseKeys, keeping the list cumulative
     * over all chunks.
     */
    private void updateResponseKeys(JSONObject dataObj) {
        if (dataObj == null) {
            CLogger.debugTagged(TAG, "updateResponseKeys -- dataObj is null"); //$NON-NLS-1$
            return;
        }
        try {
            String key;
            Iterator<String> iter = dataObj.keys();
            while (iter.hasNext()) {
                key = iter.next();
                addResponseKey(key);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in updateResponseKeys: ", e); //$NON-NLS-1$
        }
    }

    private void addRequestedKey(String key) {
        if (!requestedKeys.contains(key)) {
            CLogger.debugTagged(TAG, "addKeyToRequestedList -- Adding this key: "+key); //$NON-NLS-1$
            requestedKeys.add(key);
        }
    }

    private void addResponseKey(String key) {
        if (!responseKeys.contains(key)) {
            CLogger.debugTagged(TAG, "addKeyToResponseList -- Adding this key: "+key); //$NON-NLS-1$
            responseKeys.add(key);
        }
    }

    /**
     * Merges keys, such as a response's remaining list, into requestedKeys one by one so
     * duplicates are dropped; null adds nothing.
     */
    private void addRequestedKeys(ArrayList keys) {
        if (keys != null) {
            int count = keys.size();
            for (int i=0; i<count; i++) {
                addRequestedKey((String)keys.get(i));
            }
        }
    }

    /*
     * build bulk request url
     * 
     */
    private String buildDataUrl(boolean isLive) {
        String method = TAG + ".encodePOSTUrl -- "; //$NON-NLS-1$
        String result = null;
        try {
            result = AppUtils.makeFullUrl("/smartPhone/data/", isLive); //$NON-NLS-1$
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, method+"problem: ", e); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Scans results oldest first and returns the response code of the first one that reports an
     * error, or 0 when none does.
     */
    private int findErrorCode() {
        if (results != null) {
            int count = results.size();
            ChunkedResult cres;
            // oldest first
            for (int i=0; i<count; i++) {
                cres = (ChunkedResult) results.get(i);
                if (cres.hasErrorCode()) {
                    return cres.getResponseCode();
                }
            }
        }
        return 0;
    }

    @Override
    protected void reportAnyError() {
        int code = findErrorCode();
        if (code != 0) {
            TaskListener listener = getConnectedListener();
            if (listener != null) {
                listener.onTaskError(this, getErrorMessageFromResponseCode(code));
            }
        }
    }

    @Override
    public String getClassname() {
        return TAG;
    }

    @Override
    protected String getUrl(boolean isLive) {
        return buildDataUrl(isLive);
    }

    /*
     * return the next set of timestamp data in the form of a json string
     * [key1, time1, key2, time2, ..., keyN, timeN]
     * the first call returns all keys; later calls return only the keys
     * still remaining after the last chunked response
     * 
     */
    private String nextKeyTimestamps() {
        String json = null;
    
        String method = TAG + ".getKeyTimestamps -- "; //$NON-NLS-1$
        // The first request sends every key with its timestamp, serialized straight from
        // keyTimestamps.
        if (requestCount == 0) {
            json = keyTimestamps.toString();
        } else {
            ChunkedResult cres = getLastResponse();
            // Building a further body when requests already outnumber keys throws, which stops the
            // chunk loop in doInBackground.
            if (needMore()) {
                String msg = TAG+ " -- Attempting to make more requests to server than there are keys!"; //$NON-NLS-1$
                CLogger.warn(TAG, method+"we are trying to make more requests than there are keys, something is wrong!"); //$NON-NLS-1$
                throw new MessageException(msg);
            }
            // Later bodies need a chunked last response; otherwise json stays null but
            // requestCount is still incremented below.
            if ((cres != null) && (cres.isChunked())) {
                try {
                    String next;
                    String ts;
                    // only the first "delay" entry is skipped
                    boolean bDelayFound = false;
                    JSONArray chunks = new JSONArray();
                    JSONArray remaining = cres.getRemaining();
                    int keyCount = remaining.length();
                    // For each remaining key, every even index of keyTimestamps is scanned and
                    // each match is copied with its timestamp. Example: keyTimestamps ["a", 5,
                    // "b", 0, "c", 7] and remaining ["delay…", "b", "c"] give ["b", 0, "c", 7].
                    for (int i=0; i<keyCount; i++) {
                        next = remaining.getString(i);
                        if (!bDelayFound) {
                            // Only the first entry starting with "delay" is dropped; any later
                            // such entry is matched against keys like a normal name.
                            if (next.startsWith("delay")) { //$NON-NLS-1$
                                bDelayFound = true;
                                continue;
                            }
                        }
                        for (int j = 0, jlen = keyTimestamps.length(); j < jlen; j++) {
                            if (0 == j % 2) {
                                ts = keyTimestamps.getString(j);
                                if (ts != null && ts.equals(next)) {
                                    chunks.put(ts).put(keyTimestamps.optLong(j + 1, 0));
                                }
                            }
                        }
                    }
                    json = chunks.toString();
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, method+"problem: ", e); //$NON-NLS-1$
                }
            } else {
                CLogger.log(TAG, Log.ERROR, method+"called more than once, but lastResponse is null, or not chunked!"); //$NON-NLS-1$
            }
        }
        requestCount++;
        return json;
    }

    /**
     * Returns the newest stored result, or null when nothing has been stored yet.
     */
    private ChunkedResult getLastResponse() {
        int count;
        if (this.results == null) {
            count = 0;
        } else {
            count = this.results.size();
        }
        if (count == 0) {
            return null;
        }
        count--;
        if (count >= 0) {
            try {
                return (ChunkedResult) this.results.get(count);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "getLastResponse -- problem with getting index: "+count, e); //$NON-NLS-1$
            }
        }
        return null;
    }

    protected ArrayList getResponseKeys() {
        return responseKeys;
    }

    public void setPassThrough(boolean bPassThrough) {
        passThrough = bPassThrough;
    }

    /**
     * Sets every shared field to a fresh, empty value so the constructors can append to them
     * straight away.
     */
    private void initialize() {
        this.requestCount = 0;
        this.keyTimestamps = new JSONArray();
        this.requestedKeys = new ArrayList();
        this.responseKeys = new ArrayList();
        this.results = new ArrayList();
        setPassThrough(true);
    }

    @Override
    public ChunkedResult doUpdate() {
        String method = TAG + ".doUpdate[" + getClassname() + "] -- "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        ChunkedResult cres = new ChunkedResult(false, null);
        SettingsStore settings = null;
        String reply = null;
        InputStream is = null;
        PrintWriter out = null;
        long start;
        HttpURLConnection conn = null;
        try {
            CLogger.debugTagged(TAG, method + " [" + getClassname() + "] -- starting..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Interruption is checked before connecting, after sending and after processing, so a
            // cancelled task stops at the next step.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Reset to -1 so a failure before a response arrives does not leave the previous
            // request's code in place.
            mResponseCode = -1;
            settings = SettingsStore.getInstance();
            settings.getUserAgent();
            String url = getUrl(settings.isLiveSite());
            if (TextUtils.isEmpty(url)) {
                throw new UtilException(method + "Unable to compute data url"); //$NON-NLS-1$
            }
            addUserAgent();

            URL url2 = new URL(url);
            conn = (HttpURLConnection)url2.openConnection();
            addTimeouts(conn);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST"); //$NON-NLS-1$

            addSessionId(conn);
            addAuthorization(conn, method);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$

            // The body is built only after the connection is configured. Each call advances
            // requestCount, so doUpdate must be called once per request.
            String json = nextKeyTimestamps();
            // The keys sent are stored on the result for the processing that follows.
            cres.setRequestKeys(json);
            CLogger.debugTagged(TAG, method +"json is:\n\t" + json); //$NON-NLS-1$

            // The JSON is URL-encoded as the value of the form field "get", matching the form
            // content type set above.
            String data = "get=" + URLEncoder.encode(json, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

            // The encoded body is plain ASCII, so its byte count equals what the PrintWriter
            // writes, as fixed-length streaming requires.
            conn.setFixedLengthStreamingMode(data.getBytes().length);

            out = new PrintWriter(conn.getOutputStream());
            out.print(data);
            out.close();

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // The code is stored both on the task and on the result so findErrorCode can find it
            // later.
            cres.setResponseCode(mResponseCode = conn.getResponseCode());
            // Any status other than 200 becomes a PWException, which is recorded as the task error
            // and skips reading the body.
            if (HttpURLConnection.HTTP_OK != mResponseCode) {
                CLogger.info(TAG, method + "Unexpected result code was: " + mResponseCode); //$NON-NLS-1$
                throw new PWException("Cannot connect to EvleDor. "); //$NON-NLS-1$
            }

            CLogger.isLoggingEnabled();

            is = conn.getInputStream();
            if (is != null) {
                try {
                    start = System.currentTimeMillis();
                    // A reading failure is only logged, leaving reply null, which processResponse
                    // still receives.
                    reply = readStringFromStream(is);
                    CLogger.debugTagged(TAG, method + "reading reply size ["+reply.length()+"] took (ms): "+(System.currentTimeMillis() - start)); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Throwable t) {
                    CLogger.infoWithThrowable(TAG, method + "problem reading reply: ", t); //$NON-NLS-1$
                }
            } else {
                CLogger.debugTagged(TAG, method + "input stream was null!"); //$NON-NLS-1$
            }
            processResponse(reply, cres);

            if (reply == null) {
                CLogger.info(TAG, method + "No reply!?!"); //$NON-NLS-1$
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        } catch (RuntimeException re) {
            updateError(getClassname() + " -- runtime exception in doUpdate"); //$NON-NLS-1$
            CLogger.errorWithThrowable(TAG, "RuntimeException", re); //$NON-NLS-1$
            throw re;
        } catch (SocketTimeoutException ste) {
            CLogger.errorWithThrowable(TAG, "NetworkTimeout", ste); //$NON-NLS-1$
            updateError(ste.getMessage());
        } catch (InterruptedException e) {
            CLogger.errorWithThrowable(TAG, "InterruptedException", e); //$NON-NLS-1$
            updateError("InterruptedException"); //$NON-NLS-1$
            // Restores the interrupt flag cleared by Thread.interrupted() so the caller can still
            // see the cancellation.
            Thread.currentThread().interrupt();
        } catch (PWException e) {
            CLogger.errorWithThrowable(TAG, "BadResponseException", e); //$NON-NLS-1$
            updateError(e.getMessage());
        } catch (UnknownHostException e) {
            CLogger.errorWithThrowable(TAG, "UnknownHostException: (networking down?)", e); //$NON-NLS-1$
            updateError(e.getMessage());
        } catch (IOException ioe) {
            String errname = ioe.getClass().getSimpleName() + "(IOException)"; //$NON-NLS-1$
            CLogger.errorWithThrowable(TAG, errname, ioe);
            updateError(ioe.getMessage());
        } catch (UtilException e) {
            CLogger.errorWithThrowable(TAG, "PWException", e); //$NON-NLS-1$
            updateError(e.getMessage());
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "Exception", e); //$NON-NLS-1$
            updateError(e.getMessage());
        } catch (Throwable t) {
            CLogger.errorWithThrowable(TAG, "Throwable", t); //$NON-NLS-1$
            updateError(t.getMessage());
        } finally {
            // The stream and connection are released on every path, including the rethrown
            // RuntimeException.
            FileUtils.closeQuietly(is);
            if (conn != null) {
                // close the connection
                conn.disconnect();
            }
        }
        CLogger.log(TAG, Log.DEBUG, method + "needs login?: " + cres.isNeedsLogin()); //$NON-NLS-1$
        String errMsg = getError();
        // Any recorded error is prefixed so callers see it as a data fetch failure.
        if (errMsg.length() > 0) {
            setError("Data fetch failed: " + errMsg); //$NON-NLS-1$
        }
        return cres;
    }

    protected JSONArray getKeyTimestamps() {
        return keyTimestamps;
    }

    @Override
    protected void processData(ApiResponse response) {
        String method = TAG + ".processData -- "; //$NON-NLS-1$
        if (!(response instanceof ChunkedResult)) {
            CLogger.warn(TAG, method+"Warning: processing a regular ServerRequestResult!"); //$NON-NLS-1$
            super.processData(response);
            return;
        }
ChunkedResult cres = (ChunkedResult) response;

        CLogger.debugTagged(TAG, method+"processing a BulkRequestResult!"); //$NON-NLS-1$
        if (!cres.hasData()) {
            return;
        }
        // response got our data
        JSONObject dataObj = cres.getData3();
        if (dataObj == null) {
            CLogger.debugTagged(TAG, method + getClassname() + " ; dataObj is null. Nothing more to do."); //$NON-NLS-1$
            return;
        }

        // need cumulative responseKeys list
        updateResponseKeys(dataObj);

        JSONObject curData = sanitize(dataObj);

    	if (curData == null) { 
    		CLogger.log(TAG, Log.WARN, method + "sanitized dataObj is null!?"); //$NON-NLS-1$
    		return;
    	}

		if (curData.length() == 0) {
			CLogger.log(TAG, Log.WARN, method + "sanitized dataObj has no keys!?"); //$NON-NLS-1$
			return;
		}

		// With timestamps present, only the non-empty keys left in the sanitized data are kept
		// from the timestamp object. This way DataManager never receives timestamps for data this
		// chunk does not contain.
		JSONObject timestamps = cres.getTimestamps();
		if (timestamps != null) {
			// need list of keys from the data, and it must match that of timestamps
			// to avoid mismatch in timestamps and data
			ArrayList keys = new ArrayList();
			String key;
			Iterator<String> iter = curData.keys();
			while (iter.hasNext()) {
				key = iter.next();
				if (TextUtils.isEmpty(key)) {
					continue;
				}
				keys.add(key);
			}
			String[] aKeys = (String[]) keys.toArray(new String[]{});
			try {
				// here, we make sure the timestamp data only matches the keys in this block of data, no more
				timestamps = new JSONObject(timestamps, aKeys);
			} catch (JSONException e) {
				// A failure here skips storing this chunk entirely rather than storing data
				// without matching timestamps.
				CLogger.logWithPriority(TAG, Log.ERROR, method + "skipping DM update; problem:", e);
				return;
			}
			DataManager.addDataWithTimestamps(curData, timestamps);
		} else {
			// no timestamps, so there is no mapping to do
			DataManager.addDataFromJSON(curData);
		}
    }

    @Override
    protected void notifyAndComplete(TaskResult result) {
        complete();
    }

    @Override
    protected void complete() {
        mCompleteCalled = true;
        try {
            // The task is removed from the app in the finally block even if subclass completion
            // throws.
            completeForSubclass();
        } finally {
            EvleDorApp.removeTask(this);
        }
    }

    @Override
    protected void cleanup() {
        try {
            requestCount = 0;
            JSONUtils.cleanupJSONArray(keyTimestamps);
            keyTimestamps = null;
            if (requestedKeys != null) {
                requestedKeys.clear();
                requestedKeys = null;
            }
            if (responseKeys != null) {
                responseKeys.clear();
                responseKeys = null;
            }
            int numResults = results != null ? results.size() : 0;
            for (int i = 0; i < numResults; i++) {
                ((ChunkedResult) results.get(i)).clear();
            }
            if (results != null) {
                results.clear();
                results = null;
            }
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in cleanup", e);
        } finally {
        	super.cleanup();
        }
    }

    @Override
    protected ApiResponse doInBackground(Void dummy) {
        String method = TAG + ".doInBackground -- "; //$NON-NLS-1$
        CLogger.log(TAG, Log.DEBUG, method + " [" + getClassname() + "] starting..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        boolean bDone = false;
        ChunkedResult cres;
        JSONArray arr;
        ArrayList keys;
        try {
            do {
                cres = doUpdate();
                if (cres != null) {
                    arr = cres.getRemaining();
                    if (arr != null) {
                        // The remaining keys are merged into requestedKeys, so the key count that
                        // needMore checks can grow as chunks arrive.
                        keys = JSONUtils.toStringArrayList(arr);
                        // record which keys we are STILL interested in - may be empty
                        addRequestedKeys(keys);
                        keys.clear();
                    }
                    // oldest first
                    results.add(cres);
                    // Example: three keys and a first chunked reply whose postProcess succeeds
                    // leave requestCount 1, which is not above 3, so another request follows.
                    if (postProcess(cres)) {
                        bDone = needMore();
                        if (!bDone) {
                            // only a chunked response needs another request
                            bDone = !cres.isChunked();
                        }
                    } else {
                        bDone = true;
                    }
                    CLogger.debugTagged(TAG, method + " [" + getClassname() + "]... more to do? " + !bDone); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                } else {
                    CLogger.error(TAG, method + " [" + getClassname() + "] -- response was null! Finishing...");
                    bDone = true;
                }
            } while (!bDone);
            CLogger.debugTagged(TAG, method + " [" + getClassname() + "]... Done"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } catch (Throwable e) {
            CLogger.infoWithThrowable(TAG, method + "problem, caught this", e); //$NON-NLS-1$
        }
        return getLastResponse();
    }
}
