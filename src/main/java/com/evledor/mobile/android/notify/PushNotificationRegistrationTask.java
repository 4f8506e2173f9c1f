/*
 * Sends this device's FCM registration token to the PW server with an HTTP GET, as a background
 * ServerTask, either to register it (active=1) or to unregister it (active=0). The constructor
 * fixes the mode. doInBackground compares the token with the one held in SettingsStore and calls
 * doUpdate only when the token changed or the mode forces a send. doUpdate checks login and device
 * credentials, builds the query URL, performs the request, stores the token outcome in
 * SettingsStore and publishes a RegistrationStatus through PWRegistrationManager. Both
 * onPostExecute and onBackgroundError call DeviceRegistrar.clearTask().
 */
package com.evledor.mobile.android.notify;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.fcm.FCMUtils;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.UtilException;
import com.evledor.mobile.android.web.BasicAuthManager;
import com.evledor.task.ApiResponse;
import com.evledor.task.ServerTask;
import com.evledor.task.TaskResult;
import com.evledor.mobile.android.EvleDorApp;
import com.jaredrummler.android.device.DeviceName;
import se.PushRegistrationException;
import se.PushRegistrationLoginException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PushNotificationRegistrationTask extends ServerTask {

    /**
     * Used as the log tag for every message and returned by getClassname, so toString output also
     * starts with it.
     */
    @Keep
    private static final String TAG = "PushNotifRegTask";

    // a flag set in the ctor for what kind of task we are (active=1 or inactive=0)
    private int active;

    // FCM registration token to send to the PW server
    private String registrationId;

    // send even if the token is unchanged (set when unregistering)
    private boolean forceUpdate;

    // true once the token was sent successfully
    private boolean tokenSent;

    // encoding version -- first query parameter of the request
    private static final String ENCODING_VERSION = "v=1.0";

    /**
     * Fixes the mode once per task: active is normalized to 1 or 0, and the inactive mode also
     * sets forceUpdate.
     */
    public PushNotificationRegistrationTask(String regId, int active) {
        // TextUtils.isEmpty covers both null and "", so a task never holds an empty token at
        // start.
        if (TextUtils.isEmpty(regId))
            throw new IllegalArgumentException("PushNotificationRegistrationTask <ctor> -- regId cannot be null/empty" );
        this.registrationId = regId;
        this.forceUpdate = false;
        this.tokenSent = false;
        // An expired registration overrides the caller's choice, e.g. new
        // PushNotificationRegistrationTask(tok, 1) with an expired status runs as an unregister
        // with forceUpdate set.
        if (PWRegistrationManager.getRegistrationStatus().isExpired()) {
            CLogger.log(TAG, Log.ERROR, "PushNotificationRegistrationTask <ctor> -- registration has expired, unregistering first!" );
            active = 0;
        }
        // Any positive value becomes 1 and zero or negative becomes 0. Unregistering must force
        // the send because doInBackground otherwise skips when the stored token equals regId,
        // which is exactly the case for a registered device.
        if (active > 0) {
            this.active = 1;
        } else {
            this.active = 0;
            this.forceUpdate = true;
        }
    }

    // util method to determine if running as active or inactive
    private boolean isActive() {
        return (1 == active);
    }

    /**
     * Key strings already carry the leading '&' and trailing '=', so only key and value are
     * concatenated. On any null argument nothing is appended and false is returned, so the caller
     * can report which keys are missing.
     */
    private boolean appendParam(StringBuilder sb, String key, String value) {
        if (sb == null) return false;
        if (key == null) return false;
        if (value == null) return false;
        sb.append(key).append(value);
        return true;
    }

    /**
     * Registers (or unregisters) the device token with the PW server. The request carries
     * src, uid, deviceuid, devicetoken, appname, appversion, devicemanufacturer, devicename,
     * devicemodel, deviceversion and active.
     *
     * @return an empty string on success, otherwise an error message
     */
    private String doUpdate() {
        logDebug("PushNotifRegTask.doUpdate -- Starting {uses network} ... ");

        // default result -- generic failure message
        String result = "Device registration failed.";
        try {
            // appResources returns null when there is no app context, so getString then throws and
            // the catch keeps the English default; the same pattern is used for each message
            // below.
            result = appResources().getString(R.string.device_task_registration_failed);
        } catch (Exception ignored) {}

        SettingsStore cfg = SettingsStore.getInstance();

        // This local boolean shadows the int field of the same name; isActive() and this.active
        // still read the field.
        final boolean active = isActive();	// for un/registration

        HttpURLConnection urlConnection = null;
        try {
            // STEP a: get user's deviceId and userToken
            // ----------------------------------------------------------------
            final String deviceId = cfg.getDeviceId();
            final String userToken = cfg.getUserToken();
            final boolean liveSite = cfg.isLiveSite();

            // STEP b: do we have the necessary credentials so we can proceed?
            // ------------------------------------------------------------------------
            {
                final boolean loggedIn = cfg.isLoggedIn();

                // Thread.interrupted() clears the flag, so the InterruptedException handler sets
                // it again.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                // If they're not logged in yet, we can't register yet
                if (!loggedIn && active) {
                    logDebug("PushNotifRegTask.doUpdate -- Not Logged in...");

                    String msg = "User not logged in. Cannot check device registration.";
                    try {
                        msg = appResources().getString(R.string.device_task_registration_nologin);
                    } catch (Exception ignored) {}
                    throw new PushRegistrationLoginException(msg);
                }

                // STEP c: do we already have a registration?
                // --------------------------------------------
                String existingToken = cfg.getDeviceToken();
                boolean hasExistingToken = SettingsStore.hasDeviceToken();
                // When the server already has this token, the method returns a non-empty message
                // without a request or a status change, which doInBackground reports as
                // unsuccessful.
                if (active && hasExistingToken) {
                    if (existingToken.equals(registrationId)) {
                        String msg = "Device token already registered with PW server.";
                        try {
                            msg = appResources().getString(R.string.device_task_existing_registration);
                        } catch (Exception ignored) {}
                        return msg;
                    }
                }

                // STEP d: do we even have a proper deviceId or userToken?
                // --------------------------------------------
                if ("new".equals(deviceId)) {
                    logDebug("PushNotifRegTask.doUpdate -- Invalid deviceId");

                    // We cant register with these yet
                    EvleDorApp.startWaitForDeviceStrings();
                    String msg = "Invalid device-id for registration";
                    try {
                        msg = appResources().getString(R.string.device_task_invalid_deviceid);
                    } catch (Exception ignored) {}
                    throw new PushRegistrationException(msg);

                } else if ("INVALID TOKEN".equals(userToken)) {

                    logDebug("PushNotifRegTask.doUpdate -- Invalid userToken");

                    String msg = "Invalid user-token for registration";
                    try {
                        msg = appResources().getString(R.string.device_task_invalid_token);
                    } catch (Exception ignored) {}
                    throw new PushRegistrationException(msg);
                }
            }// end-scope

            // -- basic check passed, so we may proceed with the core work

            // STEP e: build request
            // ----------------------------------------------------------------
            final String src = URLEncoder.encode("ANDR", "UTF-8");
            final String uid = URLEncoder.encode(deviceId, "UTF-8");
            final String user = URLEncoder.encode(userToken, "UTF-8");
            final String token = URLEncoder.encode(registrationId, "UTF-8");
            final String version = URLEncoder.encode(SettingsManager.getAppVersion(), "UTF-8");

            final String devicemanufacturer = URLEncoder.encode(AppUtils.getManufacturer(), "UTF-8");
            final String devicename = URLEncoder.encode(DeviceName.getDeviceName(), "UTF-8");
            final String devicemodel = URLEncoder.encode(AppUtils.getModel(), "UTF-8");
            final String deviceversion = URLEncoder.encode(AppUtils.getReleaseVersion(), "UTF-8");

            // Build our new registration URL
            final String partialUrl = AppUtils.makeFullUrl("/alerts/android/fcm", liveSite);

            final StringBuilder url = new StringBuilder(100);
            url.append(partialUrl).append('?');

            // note, first param doesn't need to prepend with '&'
            url.append(ENCODING_VERSION);

            // check for each NULL value; record keys with missing values

            boolean appended_src = appendParam(url, "&src=", src);
            // The "uid" parameter carries the user token and "deviceuid" carries the device id.
            boolean appended_uid = appendParam(url, "&uid=", user);
            boolean appended_deviceuid = appendParam(url, "&deviceuid=", uid);
            boolean appended_devicetoken = appendParam(url, "&devicetoken=", token);
            boolean appended_appname = appendParam(url, "&appname=", "EvleDor");
            boolean appended_appversion = appendParam(url, "&appversion=", version);
            boolean appended_devicemanufacturer = appendParam(url, "&devicemanufacturer=", devicemanufacturer);
            boolean appended_devicename = appendParam(url, "&devicename=", devicename);
            boolean appended_devicemodel = appendParam(url, "&devicemodel=", devicemodel);
            boolean appended_deviceversion = appendParam(url, "&deviceversion=", deviceversion);
            // The field is already 0 or 1, so it is appended without encoding.
            url.append("&active=").append(this.active);
            // Missing keys are only logged; the request is still sent without them.
            if (!appended_src || !appended_uid || !appended_deviceuid
                    || !appended_devicetoken || !appended_appname || !appended_appversion
                    || !appended_devicemanufacturer || !appended_devicename
                    || !appended_devicemodel || !appended_deviceversion) {
                List<String> keysMissed = new ArrayList<>();
                if (!appended_src) keysMissed.add("src");
                if (!appended_uid) keysMissed.add("uid");
                if (!appended_deviceuid) keysMissed.add("deviceuid");
                if (!appended_devicetoken) keysMissed.add("devicetoken");
                if (!appended_appname) keysMissed.add("appname");
                if (!appended_appversion) keysMissed.add("appversion");
                if (!appended_devicemanufacturer) keysMissed.add("devicemanufacturer");
                if (!appended_devicename) keysMissed.add("devicename");
                if (!appended_devicemodel) keysMissed.add("devicemodel");
                if (!appended_deviceversion) keysMissed.add("deviceversion");
                CLogger.log(TAG, Log.ERROR, "PushNotifRegTask.doUpdate -- problem building url; one or more items not appended: " + keysMissed);
            }

            // STEP f: log the request, keeping its parameters hidden
            // ----------------------------------------------------------------
            String debug = url.toString();
            CLogger.debugTagged(TAG, "PushNotifRegTask.doUpdate -- registration_url("
                    + debug.length() + "): " + partialUrl + "?-hidden-");

            logDebug("PushNotifRegTask.doUpdate -- "
                    + ((active) ? "Registering" : "Unregistering") + " with PW; id=-hidden-");

            // STEP g: open connection for request
            // ----------------------------------------------------------------
            addUserAgent();
            // Timeouts, method, session id and authorization must all be set on the connection
            // before connect() below.
            urlConnection = (HttpURLConnection) ((new URL(url.toString()).openConnection()));
            addReadTimeout(urlConnection);
            addConnectTimeout(urlConnection);
            urlConnection.setRequestMethod("GET");
            addSessionId(urlConnection);
            addAuthorization(urlConnection);
            urlConnection.setUseCaches(false);

            // STEP h: perform un/registration
            // ----------------------------------------------------------------
            PWRegistrationManager.setRegistrationStatus(RegistrationStatus.NETWORKING);

            urlConnection.connect();

            if (Thread.interrupted()) { throw new InterruptedException(); }

            // The stored token is cleared before the response code is checked. A non-200 reply or
            // an exception then leaves it empty, so the next doInBackground sees a changed token
            // and sends again.
            cfg.setDeviceToken("");

            int responseCode = urlConnection.getResponseCode();
            // Any code other than 200, including other 2xx codes, is treated as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logDebug("PushNotifRegTask.doUpdate -- Unexpected HTTP result code: " + responseCode);
                throw new UtilException("Unexpected HTTP response from server: " + responseCode);
            }

            logDebug("PushNotifRegTask.doUpdate -- Got expected result code: " + responseCode);

            // when unregistering, the stored token is cleared
            if (!isActive()) {
                registrationId = "";
            }

            cfg.setDeviceToken(registrationId);

            // Only the first line of the body is read; the server is expected to echo the device
            // id.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8 * 1024);
            String payload = reader.readLine();
            reader.close();

            // STEP i: expect to get same deviceId back
            // ----------------------------------------------------------------
            boolean success = false;
            // A non-empty payload that differs from deviceId is only logged and sets no error, so
            // the run still counts as successful. An empty or null payload records an error and
            // leads to FAILED.
            if (payload != null && payload.length() > 0) {
                success = deviceId.equals(payload);
            } else {
                // rewrite the error message result
                result = "Empty/null server response!?";
                updateError(result);
            }

            if (success) {
                CLogger.log(TAG, Log.DEBUG, "PushNotifRegTask.doUpdate -- Registration succeeded!");
            } else {
                CLogger.log(TAG, Log.ERROR, "PushNotifRegTask.doUpdate -- didn't get the expected payload (deviceId)!");
            }
        } catch (UnknownHostException ue) {
            // Each handler stores its message through updateError; getError after the finally
            // block decides the outcome. UnknownHostException and SocketTimeoutException must
            // precede IOException because they are subclasses of it.
            logException("UnknownHostException", ue);
            updateError(ue.getMessage());
        } catch (SocketTimeoutException se) {
            logException("NetworkTimeout", se);
            updateError(se.getMessage());
        } catch (InterruptedException intxp) {
            logException("InterruptedException", intxp);
            updateError("Device registration interrupted.");
            // Restores the interrupt flag cleared by Thread.interrupted() so callers up the stack
            // can still see it.
            Thread.currentThread().interrupt();
        } catch (IOException ie) {
            logException("IOException", ie);
            updateError(ie.getMessage());
        } catch (PushRegistrationLoginException plxp) {
            logException("PushRegistrationLoginException", plxp);
            updateError(plxp.getMessage());
        } catch (PushRegistrationException prxp) {
            logException("PushRegistrationException", prxp);
            updateError(prxp.getMessage());
        } catch (UtilException ux) {
            logException("EvleDorException", ux);
            updateError(ux.getMessage());
        } catch (Exception e) {
            logException("Exception", e);
            updateError(e.getMessage());
        } finally {
            // Runs on every path; on the early return from step c the connection is still null and
            // nothing is closed.
            if (urlConnection != null) try { urlConnection.disconnect(); } catch (Exception e) { CLogger.errorWithThrowable(TAG, "Closing connection", e); }
        }

        String error = getError();
        if (!TextUtils.isEmpty(error)) {
            // The failure is logged only while an activity is current; the status is set to FAILED
            // either way.
            boolean hasTarget = (EvleDorApp.getCurrentActivity() != null);
            if (hasTarget) {
                String err = "[FCM] client -> PWServer un/registration failed: " + error;
                CLogger.log(TAG, Log.ERROR, "PushNotifRegTask.doUpdate -- " + err );
                appResources().getString(R.string.device_task_registration_failed);
            }
            RegistrationStatus status = RegistrationStatus.FAILED;
            logDebug("PushNotifRegTask.doUpdate -- RegistrationStatus now: " + status.toString());
            PWRegistrationManager.setRegistrationStatus(status);

        } else {

            tokenSent = true;

            // A successful register yields SUCCESS and a successful unregister yields DELAYED.
            RegistrationStatus status;
            if (active) {
                status = RegistrationStatus.SUCCESS;
            } else {
                status = RegistrationStatus.DELAYED;
            }

            PWRegistrationManager.setRegistrationStatus(status);
            logDebug("PushNotifRegTask.doUpdate -- RegistrationStatus now: " + status.toString());

            // also record the time of the last successful send
            if (active) {
                // Stores the current UTC time after a register; -1 after an unregister marks that
                // no token is currently sent.
                SettingsManager.addSettingNatively("Client_DeviceTokenSentAt", DateUtils2.unixNowUtc(), "PushNotifRegTask.doUpdate");
            } else {
                SettingsManager.addSettingNatively("Client_DeviceTokenSentAt", -1, "PushNotifRegTask.doUpdate");
            }

            // if un-registering, clear registration prefs on success
            if (!active) {
                // Registration prefs are cleared only after the server accepted the unregister,
                // never on failure.
                FCMUtils.clearRegistrationPrefs();
            }

            result = "";    // no error
        }

        logDebug("PushNotifRegTask.doUpdate -- Done");

        return result;
    }

    private void logException(String type, Exception e) {
        CLogger.errorWithThrowable(TAG, type, e);
    }

    private void logDebug(String msg) {
        CLogger.info(TAG, msg);
    }

    /**
     * Returns null when EvleDorApp has no context yet; callers wrap getString in try/catch for
     * that case.
     */
    private Resources appResources() {
        Context appContext = EvleDorApp.getAppContext();
        return (appContext != null) ? appContext.getResources() : null;

    }
    // ---------------------------------------------------------------------------------------------
    //

    @Override
    protected Object doInBackground(Object param) {
        // Bridges the untyped ServerTask entry point to the typed overload; since Void has no
        // instances, the parameter must be null or the cast throws.
        return doInBackground((Void) param);
    }

    @Override
    public String getClassname() {
        return TAG;
    }

    /**
     * Clears the registrar's task reference on error as well, matching onPostExecute.
     */
    @Override
    protected void onBackgroundError(Exception x) {
        DeviceRegistrar.clearTask();
        CLogger.logWithPriority(TAG, Log.ERROR, "onBackgroundError -- problem: ", x);
    }

    /**
     * The single-argument addConnectTimeout and addReadTimeout used in doUpdate are inherited from
     * ServerTask and pass their value here.
     */
    @Override
    protected void addConnectTimeout(HttpURLConnection connection, int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    protected void addReadTimeout(HttpURLConnection connection, int timeout) {
        connection.setReadTimeout(timeout);
    }

    /**
     * Bridges the untyped callback to the TaskResult overload below.
     */
    @Override
    protected void onPostExecute(Object objResult) {
        onPostExecute((TaskResult) objResult);
    }

    /**
     * Adds the authorization header to the connection.
     *
     * @param urlConnection
     *            the connection.
     */
    public void addAuthorization(HttpURLConnection urlConnection) {
        // The log prefix passed in includes getClassname() so authorization messages can be traced
        // to this task.
        BasicAuthManager.addAuthorization(urlConnection, "PushNotifRegTask.addAuthorization[" + getClassname() + "] -- " );
    }

    @Override
    public String toString() {

        // Shows only whether regId is null, never its value, so logging a task does not expose the
        // token.
        StringBuilder sb = new StringBuilder(getClassname());

        sb.append(" [");
        sb.append("regId: ");
        sb.append((registrationId == null) ? "-null-regId-" :"-valid-");

        sb.append(" ; ");

        sb.append("active: ");
        sb.append((1 == active) ? "yes" : "no");

        sb.append(" ; ");

        sb.append("sent: ");
        sb.append(tokenSent);

        sb.append(" ]");

        return sb.toString();

    }

    /**
     * Decides whether a send is needed, runs doUpdate, and turns its returned string into an
     * ApiResponse: an empty string means success.
     */
    protected ApiResponse doInBackground(Void dummy) {

        // Returned unchanged, marked unsuccessful, if anything below throws.
        ApiResponse response = new ApiResponse(false, null);

        try {
            String error = "";

            SettingsStore config = SettingsStore.getInstance();
            String existingToken = config.getDeviceToken();
            // Objects.equals tolerates a null stored token. Example: stored "abc" and regId "abc"
            // with active=1 skips the send; the same pair with active=0 sends because forceUpdate
            // is true.
            boolean registrationIdHasChanged = !Objects.equals(existingToken, registrationId);
            boolean groundWork = (registrationIdHasChanged || forceUpdate);
            if (groundWork) {
                try {
                    // If doUpdate throws, error stays "" and the response is still marked
                    // successful.
                    error = doUpdate();
                } catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "PushNotifRegTask.doInBackground -- problem: ", ex);
                }
            }

            // The status is read from the shared manager, so when no send happened it is whatever
            // an earlier run left there.
            RegistrationStatus status = PWRegistrationManager.getRegistrationStatus();
            CLogger.log(TAG, Log.INFO, "PushNotifRegTask.doInBackground -- RegistrationStatus is: " + status.toString());
            if (RegistrationStatus.SUCCESS == status) {
                ClientSettingsManager.getInstance();
                // Only a SUCCESS status copies the token into client settings; DELAYED after an
                // unregister leaves them as they are.
                ClientSettingsManager.setClientSetting("Client_DeviceToken", null);
                ClientSettingsManager.setClientSetting("Client_DeviceToken", registrationId);
            }

            response = ApiResponse.makeOkResult(response);

            if (!groundWork) {
                // nothing was sent
                response.setResponseCode(0);
            }

            // represent any status/result generated in doUpdate()
            boolean isNoError = TextUtils.isEmpty(error);
            response.setSuccessful(isNoError);

            CLogger.log(TAG, Log.ERROR, "result -- " + isNoError);

        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PushNotifRegTask.doInBackground -- problem: ", ex);
        }

        return response;
    }

    /**
     * Clears the registrar's task before logging. A null result is logged as not successful before
     * being passed to the superclass.
     */
    @Override
    protected void onPostExecute(TaskResult objResult) {
        DeviceRegistrar.clearTask();
        boolean success = (objResult == null) ? false : objResult.isSuccessful();
        RegistrationStatus status = PWRegistrationManager.getRegistrationStatus();
        String sStatus = (status == null) ? "-null-status-" : status.toString();
        CLogger.log(TAG, Log.INFO, "PushNotifRegTask.onPostExecute -- " +
                String.format(Locale.US, "status: %s ; success? %b", sStatus, success) );
        super.onPostExecute(objResult);
    }

}
