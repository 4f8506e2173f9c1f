package com.evledor.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.PWException;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.UtilException;
import com.evledor.mobile.android.web.BasicAuthManager;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.PWLoginHelper;
import com.evledor.util.SessionHelper;
import com.evledor.util.StreamType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Base task for GET requests to the server. Processes the JSON response (login requests, data and settings)
 * and notifies the connected listener when complete.
 */
public abstract class ServerRequestTask extends ServerTask {

    private static final String TAG = "v";

    public static enum TaskType
    {
        UNKNOWN(0), OTHER(1), FCST_REFRESH(2);

        private final int value;

        TaskType(int value)
        {
            this.value = value;
        }
    }

    protected boolean mCompleteCalled;
    private boolean mLoginRequired;
    private RefreshType mRefreshType;
    protected String mFullUrl;
    private ApiResponse mResult;
    protected int mResponseCode;
    private TaskType mTaskType;

    /** */
    public ServerRequestTask()
    {
        super();
        initialize();
    }

    private void initialize()
    {
        setError(""); 
        mLoginRequired = false;
        mCompleteCalled = false;
        setTaskType(TaskType.OTHER);
        setRefreshType(RefreshType.IMPLICIT);
        mResult = null;
    }

    /** Add long timeouts to the connection */
    private void addLongTimeouts(HttpURLConnection connection)
    {
        // 120 * 1000 = 120000 ms for both connect and read.
        final int twoMinutesInMillis = 120 * 1000;
        addConnectTimeout(connection, twoMinutesInMillis);
        addReadTimeout(connection, twoMinutesInMillis);
    }

    private void requireComplete()
    {
        // Fails when an override of complete or notifyAndComplete skips the super call.
        // onPostExecute catches and logs the exception.
        if (!mCompleteCalled)
            throw new FragmentSetupException(
                    "ServerRequestAsyncTask.complete() [" + getClassname() + "] was not called. Did you forget to call super.complete() or super.notifyAndComplete() ?");
    }

    /** Add an authorization to the request, if available. */
    public boolean addAuthorization(@NonNull HttpURLConnection connection, @NonNull String logPrefix)
    {
        return BasicAuthManager.addAuthorization(connection, logPrefix);
    }

    /** Decorate the connection with the standard PW timeouts. */
    protected void addPWStandardTimeouts(@NonNull HttpURLConnection connection)
    {
        addConnectTimeout(connection);
        addReadTimeout(connection);
    }

    /**
     * Some requests may take a long time so we provide a mechanism to explicitly add long timeouts, depending on the host of the request.
     */
    protected void addTimeouts(@NonNull HttpURLConnection connection)
    {
        String url = connection.getURL().getHost();
        boolean isDevServer = Consts.isDevOrTestServer(url);

        // Three cases. A non-dev host containing this name gets the standard timeouts. A dev or
        // test server gets two-minute timeouts. Every other host has both timeouts set to 0 by
        // disableTimeouts.
        if (!isDevServer && url.contains("weather-service.example"))
        {
            addPWStandardTimeouts(connection);
        }
        else
        {
            if (isDevServer)
            {
                addLongTimeouts(connection);
            }
            else
            {
                disableTimeouts(connection);
            }
        }
    }

    

    /** {@inheritDoc} */
    @Override
    protected void cleanup()
    {
        // Detaches the listener before the per-request state is reset. super.cleanup runs last.
        disconnectFromListener();

        setError(null);
        mFullUrl = null;
        mLoginRequired = false;
        mCompleteCalled = false;
        mResult = null;

        super.cleanup();
    }

    /**
     * Mark the task as complete and notify the listening activity (if there is one). Calls completeForSubclass at the appropriate point
     * (after 'onFinished' but before 'onTaskComplete')
     */
    protected void complete()
    {
        // Set before notifying the listener, so requireComplete passes even when a listener
        // callback throws.
        mCompleteCalled = true;

        TaskListener activity = getConnectedListener();
        if (activity != null)
        {
            try
            {
                CLogger.debugTagged(TAG, "Notifying listening activity... [" + getClassname() + "]");
                reportAnyError();
                activity.onFinished();

                // completeForSubclass runs exactly once on either branch. Here it sits between
                // onFinished and onTaskComplete.
                completeForSubclass(); // allow subclass to perform actions before 'onTaskComplete' is called 
                activity.onTaskComplete(this);
            }
            finally
            {
                EvleDorApp.removeTask(this); 
            }
        }
        else // login request made... OR problem ?
        {
            CLogger.debugTagged(TAG, "There is no listening activity... (or login request may already have been made)");
            completeForSubclass(); // always call at conclusion (since 'onTaskComplete' is not called above)
        }
    }

    /**
     * Subclasses should override this method to perform any post-processing actions. This allows them to perform actions after 'onFinished' has
     * been called but before 'onTaskComplete' is called.
     */
    protected void completeForSubclass()
    {
    }

    /** Disable timeouts for the connection. */
    protected void disableTimeouts(@NonNull HttpURLConnection connection)
    {
        addConnectTimeout(connection, 0);
        addReadTimeout(connection, 0);
    }

    /** Perform a GET request to the url from getUrl() and process the server response. */
    @SuppressLint("NewApi")
    public ApiResponse doGetUpdate()
    {
        final String LOG_PREFIX = TAG + ".doGetUpdate[" + getClassname() + "] -- ";

        ApiResponse result = makeInitialRequestResult();
        InputStream streamResource = null;
        HttpURLConnection debugConnection = null;
        String jsonStr = null;

        // -1 means no response code has been read yet. This class also uses -2 for a socket
        // timeout and -5 for a failed fetch, and maps -3 to the missing-data message.
        mResponseCode = -1;

        try
        {
            CLogger.debugTagged(TAG, LOG_PREFIX + "starting...");

            // Thread.interrupted() clears the interrupt flag as it tests it. Each check here ends
            // the request through the InterruptedException catch below.
            if (Thread.interrupted())
                throw new InterruptedException();

            // get URL from subclass
            String url = getUrl();
            if (url == null || url.length() == 0)
                throw new UtilException(LOG_PREFIX + "Unable to compute data url");
            // Kept for the log in notifyAndComplete. cleanup resets it to null.
            mFullUrl = url; // save

            // Add our user-agent
            addUserAgent();

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            debugConnection = connection;
            addTimeouts(connection);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            addSessionId(connection);
            addAuthorization(connection, LOG_PREFIX);

            CLogger.debugTagged(TAG, LOG_PREFIX + "connecting...");

            connection.connect();

            if (Thread.interrupted())
                throw new InterruptedException();

            notifyRequestInitiated();

            // Records the code both on the task and on the result returned to the caller.
            setResponseCode(connection.getResponseCode(), result);
            boolean isOK = (HttpURLConnection.HTTP_OK == mResponseCode);
            boolean needsAuthentication = (401 == mResponseCode);

            // ----------------------------------------------------------------------
            // might not have been expecting that response code - bail here...
            // ----------------------------------------------------------------------
            if (!isOK && !needsAuthentication)
            {
                String msg = "Unexpected result code was: " + mResponseCode;
                CLogger.log(TAG, Log.ERROR, LOG_PREFIX + msg);
                throw new PWException(msg);
            }

            // ----------------------------------------------------------------------
            // handle the response from the server
            // ----------------------------------------------------------------------
            if (needsAuthentication)
            {
                CLogger.log(TAG, Log.ERROR, LOG_PREFIX + "Not authorized");
            }
            else
            {
                CLogger.debugTagged(TAG, LOG_PREFIX + "got valid response code...");

                streamResource = connection.getInputStream();
                StringBuilder builder = new StringBuilder();

                final int BUFFER_SIZE = 8192;
                // Lines are joined without separators, so the text passed to processResponse has
                // its line breaks removed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(streamResource, "UTF-8"), BUFFER_SIZE);

                String line;
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                reader.close();

                jsonStr = builder.toString();
            }

            // Cookies are saved for both 200 and 401 responses.
            saveCookies(connection);
            CLogger.debugTagged(TAG, LOG_PREFIX + "finished reading server response...");

            // Process the JSON (to determine if server requested a login)
            processResponse(jsonStr, result);

            if (jsonStr == null)
                CLogger.info(TAG, LOG_PREFIX + "No reply! (Expected for a LocationUpdateAsyncTask)");

            // A final interrupt check after processResponse. The parsed result is still returned,
            // but with the interruption recorded as error text.
            if (Thread.interrupted())
                throw new InterruptedException();
        }
        catch (SocketTimeoutException tex)
        {
            CLogger.errorWithThrowable(TAG, "NetworkTimeout; are you using a proxy that is requesting permission to use a connection?", tex);
            // A timeout records -2 but sets no error text. handleDoUpdateError only overrides it
            // with -5 if error text was already present.
            setResponseCode(-2, result);
        }
        catch (InterruptedException ex)
        {
            CLogger.debugWithThrowable(TAG, "InterruptedException", ex);
            updateError("InterruptedException");
        }
        catch (PWException bre)
        {
            CLogger.errorWithThrowable(TAG, "BadResponseException", bre);
            updateError(getExceptionMessage(bre.getMessage()));
        }
        catch (IOException ie)
        {
            String errorCode = ie.getClass().getSimpleName() + "(IOException)";

            CLogger.errorWithThrowable(TAG, errorCode, ie);
            updateError(getExceptionMessage(ie.getMessage()));
        }
        catch (UtilException uex)
        {
            CLogger.errorWithThrowable(TAG, "EvleDorException", uex);
            updateError(getExceptionMessage(uex.getMessage()));
        }
        catch (Exception e)
        {
            CLogger.errorWithThrowable(TAG, "Exception", e);
            updateError(getExceptionMessage(e.getMessage()));
        }
        finally
        {
            // close the stream
            if (streamResource != null)
            {
                try
                {
                    streamResource.close();
                }
                catch (IOException ie)
                {
                    CLogger.errorWithThrowable(TAG, "problem closing input stream in ServerRequestAsyncTaskV2.doUpdate", ie);
                }
            }
            // close the connection
            if (debugConnection != null)
            {
                debugConnection.disconnect();
            }
        }

        // Runs after the stream and connection are closed. If any catch left a non-empty
        // getError(), the response code becomes -5. That overwrites -1, or a 200 or 401 already
        // read.
        handleDoUpdateError(result);

        CLogger.debugTagged(TAG, "doUpdate -- needs login?: " + result.isNeedsLogin());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected Object doInBackground(Object   params)
    {
        // Only null passes this cast. Any other argument throws ClassCastException.
        return doInBackground((Void)params);
    }

    /** Performs the request; called from doInBackground. */
    @SuppressLint("NewApi")
    public ApiResponse doUpdate()
    {
        return doGetUpdate();
    }

    protected ApiResponse doInBackground(Void unused)
    {
        String tag = TAG;
        final String LOG_PREFIX = tag + ".doInBackground[" + getClassname() + "] -- ";

        CLogger.debugTagged(tag, LOG_PREFIX + "starting...");
        // Returned when doUpdate throws, so the caller never gets null from this path.
        ApiResponse serverResponse = new ApiResponse(true, null);
        try
        {
            serverResponse = doUpdate();
            // postProcess, and with it any data, settings or login handling, runs here inside
            // doInBackground before onPostExecute.
            CLogger.debugTagged(tag, LOG_PREFIX + "success? " + postProcess(serverResponse));
            return serverResponse;
        }
        catch (Throwable ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, LOG_PREFIX + "problem(Throwable): ", ex);
            return serverResponse;
        }
    }


    /** @return context (usually global application context) */
    protected Context getContext()
    {
        return EvleDorApp.getAppContext();
    }

    protected String getErrorMessageFromResponseCode(int responseCode)
    {
        String msg = getErrorString("error_no_error");
        // Success codes return the no-error string. 500 and -3 have their own messages. Every
        // other code gets the general error.
        if (ServerResponseTask.isSuccessCode(responseCode))
        {
            CLogger.debugTagged(TAG, getClassname() + ".getErrorMessageFromResponseCode() -- returning: " + msg);
            return msg;
        }

        // Error was reported, default to a general one
        msg = getErrorString("error_general_error");

        // Map all known errors to a string
        if (500 == responseCode)
            msg = getErrorString("error_500_error"); // special case
        else if (-3 == responseCode)
            msg = getErrorString("error_missing_data");

        CLogger.debugTagged(TAG, getClassname() + ".getErrorMessageFromResponseCode() -- returning: " + msg);
        return msg;
    }

    /**
     * Return the error string for the given error key (for translation purposes).
     *
     * If the key is null, return <code>null</code>.
     */
    protected String getErrorString(String key)
    {
        if (key == null)
        {
            return null;
        }

        return StringUtils.getStringResource(key, getContext());
    }

    /** Return the current exception message or a generic message if parameter is null/empty. */
    public String getExceptionMessage(String msg)
    {
        // Null and empty both yield the placeholder, so the stored error text is never empty from
        // this path.
        if (!TextUtils.isEmpty(msg))
            return msg;

        return "-null-exception-message-";
    }

    protected boolean getLoginRequired()
    {
        return mLoginRequired;
    }

    public RefreshType getRefreshType()
    {
        // A null refresh type is replaced with IMPLICIT on read and stored.
        if (mRefreshType == null)
            setRefreshType(RefreshType.IMPLICIT); // default for potential unknown error conditions

        return mRefreshType;
    }

    protected int getResponseCode()
    {
        return mResponseCode;
    }

    /** If a result can be processed, return the error (or null) else return null. */
    protected String getServerResultError()
    {
        if (mResult == null)
            return null;

        return mResult.getError();
    }

    protected ApiResponse getTaskResult()
    {
        return mResult;
    }

    public TaskType getTaskType()
    {
        // A null task type reads as UNKNOWN, which is never FCST_REFRESH.
        return (mTaskType == null) ? TaskType.UNKNOWN : mTaskType;
    }

    /**
     * Return the task url dependent on whether the current server is the live site or not.
     */
    protected String getUrl()
    {
        // An exception from the subclass becomes null here. doGetUpdate then reports it as a
        // UtilException.
        boolean isOnLive = SettingsStore.getInstance().isLiveSite();
        try
        {
            return getUrl(isOnLive);
        } catch (Exception t)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getUrl() -- problem: ", t);
            return null;
        }
    }

    /**
     * Subclasses should override to handle doUpdate errors not directly caught and set by the checking done in doUpdate. This base provides
     * generic handling for situations where an 'error' string was set via 'setError(...)'.
     */
    protected void handleDoUpdateError(ApiResponse result)
    {
        String err = getError();
        if (!TextUtils.isEmpty(err))
        {
            // For example, "timeout" becomes "Data fetch failed: timeout".
            setError("Data fetch failed: " + err);
            setResponseCode(-5, result);
        }
    }

    /** True for a user-initiated forecast refresh. */
    public boolean isExplictForecastRefresh()
    {
        return (TaskType.FCST_REFRESH == getTaskType() && RefreshType.USER_INITIATED == getRefreshType());
    }

    protected void logPostDetails()
    {
        // do nothing
    }

    protected ApiResponse makeInitialRequestResult()
    {
        return new ApiResponse(getLoginRequired(), null);
    }

    /** Store the result (if it is an ApiResponse) and then call 'complete'. */
    protected void notifyAndComplete(TaskResult taskResult)
    {
        if (taskResult != null)
        {
            CLogger.debugTagged(TAG, "Processed response for task (" + getClassname() + ") from this url: " + mFullUrl);
        }
        else
            CLogger.info(TAG, "serverResult was null!");

        // A result that is not an ApiResponse leaves mResult as it was. complete() is still
        // called.
        if (taskResult instanceof ApiResponse)
            mResult = (ApiResponse) taskResult;
        complete(); // complete always follows, regardless of result. The user
                    // can verify success via listener.
    }

    /** Subclasses can override, by default only logs. */
    protected void notifyRequestInitiated()
    {
        CLogger.debugTagged(TAG, "notifyRequestInitiated...");
    }

    @Override
    protected void onPostExecute(Object taskResult)
    {
        onPostExecute((TaskResult) taskResult);
    }

    protected abstract String getUrl(boolean isOnLive);

    /** @param taskResult
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object) */
    @Override
    protected void onPostExecute(TaskResult taskResult)
    {
        // Completion and super.onPostExecute sit in separate try blocks, so the base class still
        // runs when completion throws.
        try
        {
            notifyAndComplete(taskResult); // always post, the user can verify
                                           // success via listener.
            requireComplete();
        } catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "onPostExecute -- Problem with completion [" + getClassname() + "]: ", ex);
        }

        try
        {
            super.onPostExecute(taskResult);
        } catch (Exception ex)
        {
            // do nothing, just notifying
            CLogger.logWithPriority(TAG, Log.ERROR, "onPostExecute -- Problem with cleanup [" + getClassname() + "]: ", ex);
        }
    }

    /** Handles a login request or the data of the server response.
     * 
     * @return true iff server result provides something that can be 'used', false otherwise */
    protected boolean postProcess(ApiResponse serverResponse)
    {
        final String LOG_PREFIX = TAG + ".postProcess[" + getClassname() + "] -- ";
        boolean success = false;

        CLogger.debugTagged(TAG, LOG_PREFIX + "starting...");

        if (serverResponse != null)
        {
            try
            {
                logPostDetails();
                // The login request is checked first. When it is set, the response data is not
                // applied and the result still counts as a success.
                if (serverResponse.serverRequestsLogin(true))
                {
                    processLogin();

                    success = true;
                }
                else if (!serverResponse.hasData())
                {
                    CLogger.error(TAG, LOG_PREFIX + "no login requested, and no data!");
                }
                else
                {
                    // response does not request a login...
                    // only call processDataFromResponse if no login was
                    // requested...
                    processDataFromResponse(serverResponse);
                    success = true;
                }
            }
            catch (Throwable tx)
            {
                CLogger.infoWithThrowable(TAG, LOG_PREFIX + "caught 'throwable': ", tx);
            }
        }
        else
        {
            CLogger.info(TAG, LOG_PREFIX + "server response was null!");
        }

        if (success)
        {
            // success is only true inside the non-null branch, so serverResponse cannot be null
            // here.
            serverResponse.setCompleted(true);
        }

        CLogger.debugTagged(TAG, LOG_PREFIX + "success? " + success);
        return success;
    }

    /** Process the task data that was included in the response. */
    protected void processData(ApiResponse serverResponse)
    {
        final String LOG_PREFIX = TAG + ".processData[" + getClassname() + "] -- ";

        if (serverResponse == null)
            return;
        if (!serverResponse.hasData())
        {
            CLogger.debugTagged(TAG, LOG_PREFIX + "no 'data' set");
            return; // allow for tasks that logically don't return anything to be
                    // used here
        }

        JSONObject dataObj = serverResponse.getData3();
        if (dataObj != null)
        {
            CLogger.debugTagged(TAG, LOG_PREFIX + "have update to apply");
            // When a "dataT" object is present, the data is stored together with those timestamps.
            // Otherwise it is added without them.
            JSONObject timestampsObj = serverResponse.getDataT(); // timestamps
            if (null == timestampsObj)
            {
                // no timestamps in the response
                DataManager.addDataFromJSON(dataObj);
            }
            else
            {
                DataManager.addDataWithTimestamps(dataObj, timestampsObj);
            }
        }
        else
        {
            CLogger.debugTagged(TAG, LOG_PREFIX + "dataObj is 'null'");
        }
    }

    // Processes the data and then the settings of the response
    protected void processDataFromResponse(ApiResponse serverResponse)
    {
        final String LOG_PREFIX = TAG + ".processDataFromResponse[" + getClassname() + "] -- ";

        CLogger.debugTagged(TAG, LOG_PREFIX + "response to process...");

        // processData and processSettings have their own try blocks, so a failure applying data
        // does not stop the settings update.
        try
        {
            processData(serverResponse);
        }
        catch (Exception ex)
        {
            // don't allow this exception to prevent Settings from being updated !
            CLogger.logWithPriority(TAG, Log.ERROR, LOG_PREFIX + "Problem in processData: ", ex);

        }

        try
        {
            JSONObject settingsObj = serverResponse.getSettings();
            if (settingsObj != null)
            {
                processSettings(settingsObj); // add any new settings
            }
        }
        catch (Exception ex)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, LOG_PREFIX + "Problem in processSettings", ex);
        }
    }

    protected void processLogin()
    {
        String tag = TAG;
        CLogger.log(tag, Log.WARN, "processLogin [" + getClassname() + "] -- requested a login!");

        // clear the session
        SessionHelper.setSession(null);

        EvleDorApp.removeTask(this);

        Activity currentActivity = EvleDorApp.getCurrentActivity();
        if (currentActivity == null)
        {
            return;
        }

        PWLoginHelper.checkLoginStatus(currentActivity);
    }

    /**
     * Process the response by retrieving data that came back as part of the response. In the case a login is requested, some sort of indicator
     * should be set so that a proper command is issued.
     */
    protected boolean processResponse(String jsonStr, ApiResponse serverResponse)
    {
        String tag = TAG;

        // This early return comes before the try, so the finally that forces needsLogin to true
        // does not run. Empty or null bodies leave the login flag untouched.
        if (jsonStr == null || jsonStr.length() == 0)
        {
            // Return here in case any subclasses will call this method and put
            // their own logic in
            CLogger.warn(tag, "processResponse() -- empty or null response! Hope that is what you were expecting!");
            return true;
        }

        boolean success = false;

        try
        {
            JSONObject json = new JSONObject(jsonStr);
            boolean needsLogin = json.optBoolean("needsLogin", false);

            serverResponse.setData(json);

            boolean okToCheckLoginStatus = serverResponse.isParsed();
            success = okToCheckLoginStatus;

            // if the response was parsed, the login flag follows the 'needsLogin' value of the response
            if (okToCheckLoginStatus)
            {
                serverResponse.setNeedsLogin(needsLogin);
            }
        }
        catch (Exception ex)
        {
            // if we've been given an exception instead of any useful status, assume login is required...
            String errorTag = "processResponse";
            if (StreamType.HTML == StringUtils.detectStreamType(jsonStr))
                errorTag += " - problem parsing JSON (Got HTML content)";
            else
                errorTag += " - problem parsing JSON";

            CLogger.errorWithThrowable(TAG, errorTag, ex);
        }
        finally
        {
            // Runs on a parse exception and when isParsed() is false after setData. Both cases
            // mark the response as needing a login.
            if (!success)
            {
                serverResponse.setNeedsLogin(true);
            }
        }

        return success;
    }

    /** Apply the settings from the server response, skipping 'Dev_' and 'Internal_' keys. */
    protected void processSettings(@NonNull JSONObject settingsObj)
    {
        CLogger.debugTagged(TAG, "processSettings [" + getClassname() + "] -- update for SettingsManager...");
        JSONObject filteredSettings = new JSONObject();
        try
        {
            // Must skip certain types of keys
            Iterator<String> iter = settingsObj.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                // value is read before the null check, and the Dev_/Internal_ match is
                // case-sensitive. For example, "dev_x" is kept.
                Object value = settingsObj.get(key);

                if (key == null)
                    continue;

                if (key.startsWith("Dev_") || key.startsWith("Internal_"))
                {
                    CLogger.info(TAG, "processSettings -- skipping key: '" + key + "'");
                }
                else
                {
                    CLogger.info(TAG, "processSettings -- adding key: '" + key + "'");
                    filteredSettings.put(key, value);
                }
            }
        }
        catch (JSONException jex)
        {
            CLogger.errorWithThrowable(TAG, "processSettings(json) -- problem adding settings", jex);
        }
        // Runs after the catch as well. On a JSONException, the keys filtered before the failure
        // are still applied.
        SettingsManager.addSettings(filteredSettings, "server-response", RequestSource.NATIVE, null);
    }

    protected void reportAnyError()
    {
        // Base class reports nothing
    }

    /** 'undefined' if there is no result, 'error' if the result has an error code, else 'ok'. */
    protected ResultCode serverResultReportsError()
    {
        // undefined means no ApiResponse was stored by notifyAndComplete.
        if (mResult == null)
        {
            return ResultCode.undefined();
        }
        if (mResult.hasErrorCode())
        {
            return ResultCode.error();
        }
        return ResultCode.ok();
    }

    protected void setLoginRequired(boolean value)
    {
        mLoginRequired = value;
    }

    public void setRefreshType(RefreshType refreshType)
    {
        mRefreshType = refreshType;
    }

    protected void setResponseCode(int errorCode, ApiResponse serverResponse)
    {
        mResponseCode = errorCode;

        // just assign here, every time it is called (cost is low)
        if (serverResponse != null)
        {
            serverResponse.setResponseCode(errorCode);
        }
    }

    protected void setTaskType(TaskType taskType)
    {
        mTaskType = taskType;
    }
    

    protected boolean showPostToast()
    {
        return false;
    }

    // show toast messages for every task?
    protected boolean showPreToast()
    {
        return false;
    }
}
