/*
 * Keeps the FCM registration token in a private SharedPreferences file, together with the app
 * version and, from version code 5130, the time the token last changed, and keeps the app server's
 * registration in step with it. registerInBackground starts a task that polls for a token every 5
 * seconds, up to 60 times. Meanwhile, token callbacks call updateRegistration or updateError, and
 * these set the shared volatile flags that the poll loop reads to know when to stop.
 * updateRegistration stores the token and then registers it with the server, or, when the token is
 * empty, deregisters the previously stored id. Every preference read and write takes one shared
 * lock. getInstance must have run once, so that the singleton's constructor resets the flags and
 * the task before they are used.
 */
package com.evledor.mobile.android.fcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evledor.mobile.android.notify.DeviceRegistrar;
import com.evledor.mobile.android.notify.PWRegistrationManager;
import com.evledor.mobile.android.notify.RegistrationStatus;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.BackgroundTask;
import com.evledor.mobile.android.EvleDorApp;

import java.util.Objects;

/**
 * Every member used by callers is static. The single instance exists only so that its constructor
 * runs once through InstanceHolder and resets the shared state.
 */
public class FCMUtils {

    /**
     * These are the outcomes of updateRegistration. BAD_TOKEN means the token wrapper was null,
     * and SAME_TOKEN means the wrapper is not flagged as updated. REGISTERED or DEREGISTERED
     * follows a successful server call, and FAILED covers a storage error or a failed server call.
     * updateRegistration never returns UNKNOWN.
     */
    public enum UpdateResult {
        UNKNOWN, BAD_TOKEN, SAME_TOKEN, FAILED, DEREGISTERED, REGISTERED
    }

    @Keep
    private static final String TAG = FCMUtils.class.getSimpleName();

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_UPDATE_TIME = "updateTime";

    /**
     * This is the name of the private preference file that holds the token, the app version and
     * the update time. clearRegistrationPrefs wipes this whole file.
     */
    private static final String FCM_PREFERENCE = "com.google.android.fcm";
    /**
     * The update time is written, and the expiry check runs, only from this version code on. Lower
     * versions store just the token and the version.
     */
    private static final long APP_VERSION_W_TIME = 5130L;

    /**
     * When the expiry check is enabled, a token counts as expired once this period has passed
     * since the stored update time.
     */
    private static final long EXPIRY_PERIOD = DateUtils.WEEK_IN_MILLIS;
    /**
     * getLastUpdatedTime returns this when no update time is stored or when the read fails.
     */
    private static final long INVALID_TIME = -1;

    // Enables the local expiry check in isRegistrationExpired()
    private static boolean expiryCheckEnabled;

    /**
     * This lock guards every read and write of the preference file. The synchronized methods also
     * hold the class monitor. Both monitors are reentrant, so the storage helpers can call each
     * other while holding them.
     */
    private static final Object lock = new Object();

    /**
     * Result codes of storeRegistrationId()
     */
    private static final int ERROR          = -1;
    /**
     * ERROR means the write threw. DUPLICATE_ID means the token equals the stored one, and NEW_ID
     * means it differs. RESET_ID means the token was null or empty, so the stored token was
     * removed.
     */
    private static final int DUPLICATE_ID   = 0;
    private static final int NEW_ID         = 1;
    private static final int RESET_ID       = 2;

    /**
     * This is non-null while a background registration task is pending. registerInBackground
     * refuses to start a second task, and the task clears this when it finishes or fails.
     */
    private static volatile BackgroundTask registerTask;
    /**
     * updateRegistration sets this to true when it stores a token, and the polling loop reads it
     * as "token received".
     */
    private static volatile boolean updateRequested = false;
    /**
     * updateError sets this. A non-null value makes the polling loop stop with a failure.
     */
    private static volatile String errorMessage = null;
    /**
     * This holds the token that was stored before the latest updateRegistration call.
     * deregisterDevice unregisters this value and then clears it.
     */
    private static volatile String lastRegistrationId;
    /**
     * This is the request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * Runs once, when InstanceHolder is first loaded. It resets both flags and cancels any pending
     * task.
     */
    public FCMUtils() {
        setUpdateRequested(false);

        setErrorMessage(null);

        //Set background registration process to null
        cancelRegisterTask();
    }


    /**
     * Worked example with "a" stored. A new "a" gives DUPLICATE_ID and leaves the update time
     * untouched. A new "b" gives NEW_ID and sets the update time to now. A new null or "" gives
     * RESET_ID and removes both the token and the update time, even when the stored value was also
     * empty, because emptiness is tested first. The app version is written in every case, so a
     * later getRegistrationId treats the token as belonging to the current version.
     */
    private static synchronized int storeRegistrationId(String registrationId) {

        String fname = "storeRegistrationId -- ";

        synchronized (lock) {
            int result = ERROR;
            try {
                final SharedPreferences prefs = getPreferences(getContext());
                final long appVersion = getAppVersion();
                final String oldRegId = getRawRegistrationId();
                final long lastUpdateTime = getLastUpdatedTime();
                // oldRegId is never null, because getRawRegistrationId returns "" instead, so
                // equals can be called on it. A null registrationId simply compares unequal.
                final boolean tokenIsTheSame = oldRegId.equals(registrationId);

                CLogger.info(TAG, "Saving regId on app version " + appVersion);
                final Editor editor = prefs.edit();
                // The version is stored as an int, so it matches the long version read back in
                // getRegistrationId only while the version code fits in an int.
                editor.putInt(PROPERTY_APP_VERSION, (int) appVersion);

                boolean tokenIsEmpty = false;
                if (TextUtils.isEmpty(registrationId)) {
                    editor.remove(PROPERTY_REG_ID);
                    tokenIsEmpty = true;
                } else {
                    editor.putString(PROPERTY_REG_ID, registrationId);
                }

                // the update time is only stored from app version 5130 on
                if (isUpdateTimeSupported()) {
                    final long currentTime = DateUtils2.unixTimeIfChanged();
                    if (tokenIsEmpty) {
                        editor.remove(PROPERTY_UPDATE_TIME);
                    }
                    else if (!tokenIsTheSame) {                    // Update updateTime when regId is changed
                        editor.putLong(PROPERTY_UPDATE_TIME, currentTime);
                    }
                }

                // commit writes synchronously, but its boolean result is not checked. The result
                // code below comes from the inputs, not from whether the write succeeded.
                editor.commit();

                //set for returning
                result = NEW_ID;

                if (tokenIsEmpty) {
                    result = RESET_ID;
                }
                else if (tokenIsTheSame){
                    result = DUPLICATE_ID;
                }
            }
            catch (Exception ex) {
                // On any exception the result stays ERROR, and updateRegistration turns that into
                // FAILED.
                CLogger.logWithPriority(TAG, Log.ERROR, fname + "failed to write to FCM_PREFERENCE: ", ex);
            }
            return result;
        }
    }

    // Helper function: the app has to be running at least version 5130 to have the PROPERTY_UPDATE_TIME implemented in FCM
    private static boolean isUpdateTimeSupported() {
        // getAppVersion returns -1 on failure, so a failed version lookup counts as unsupported.
        return getAppVersion() >= APP_VERSION_W_TIME;
    }

    /**
     * Records the token error so that a running poll loop in registerInBackground stops and
     * reports failure. A null wrapper, or one with no error text, changes nothing.
     */
    public static synchronized void updateError(PWIDListenerService.TokenInfo tokenInfo) {
        String fname = "updateError -- ";
        try {
            // This forces the singleton constructor to run first, since that constructor clears
            // errorMessage and would otherwise wipe the value set below.
            final FCMUtils fcm = FCMUtils.getInstance();

            if (null == tokenInfo) {
                CLogger.log(TAG, Log.ERROR, fname + "tokenInfo is null! IGNORING!!!");
                return;
            }

            final String error = tokenInfo.getErrorMessage();
            if (!TextUtils.isEmpty(error)) {
                setErrorMessage(error);
            }
            else {
                CLogger.log(TAG, Log.ERROR, fname + "token does not have an 'error'. Huh?");
                return;
            }

        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem: ", ex);
        }
    }

    /**
     * Called when the remote registration server needs to be (re)updated.
     *
     * @param tokenInfo - wrapper for an updated token...
     * @return UpdateResult enum describing the action & result that took place!
     */
    public static synchronized UpdateResult updateRegistration(PWIDListenerService.TokenInfo tokenInfo) {
        String fname = "updateRegistration -- ";
        try {
            final FCMUtils fcm = FCMUtils.getInstance();

            if (null == tokenInfo) {
                CLogger.log(TAG, Log.ERROR, fname + "tokenInfo is null! IGNORING!!!");
                return UpdateResult.BAD_TOKEN;
            }
            else if (!tokenInfo.isTokenUpdated()) {
                CLogger.log(TAG, Log.ERROR, fname + "not an 'updated' token. Huh?");
                return UpdateResult.SAME_TOKEN;
            }

            //save old reg externally
            setLastRegistrationId(getRawRegistrationId());

            // storeRegistrationId overwrites the stored token, which is why the previous id was
            // copied out just before. deregisterDevice relies on that copy when the new token is
            // empty.
            final String token = tokenInfo.getToken();
            int ret = storeRegistrationId(token);

            if (ERROR != ret) {
                // A duplicate token is still registered with the server again, not skipped. Only
                // ERROR and RESET_ID take other paths.
                final boolean newRegNeeded   = (DUPLICATE_ID == ret || NEW_ID == ret);
                final boolean deregNeeded    = (RESET_ID == ret);
                UpdateResult result = UpdateResult.FAILED;

                if (newRegNeeded) {
                    // Setting this also clears any stored error message, and it tells the polling
                    // loop that a token has arrived.
                    setUpdateRequested(true);
                }

                // registerStoredToken reads the token back through getRegistrationId, so a version
                // mismatch or an expiry turns this into a deregistration.
                if (newRegNeeded) {
                    // Register the updated token with server
                    result = registerStoredToken();
                } else if (deregNeeded) {
                    result = deregisterDevice();
                }

                return result;
            }
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem, server not updated: ", ex);
        }

        // This is reached on an ERROR from storage or after any exception.
        return UpdateResult.FAILED;
    }



    /**
     * Example with a period of 604800000: a last update of 1000 and a current time of 604802000
     * give 2000 > 1000, so the token is expired. A missing update time reads as -1, so it counts
     * as expired once the current time exceeds the period. The result is false whenever
     * expiryCheckEnabled is false or the version is below APP_VERSION_W_TIME.
     */
    private static boolean isRegistrationExpired() {
        boolean result = false;
        if (expiryCheckEnabled && isUpdateTimeSupported()) {
            final long currentTime = DateUtils2.unixTimeIfChanged();
            final long lastUpdatedTime = getLastUpdatedTime();
            result = ((currentTime - getExpiryPeriod()) > lastUpdatedTime);
            if (result) {
                CLogger.log(TAG, Log.ERROR, "updateTimeTooOld -- expiry => true");
            }
        }

        return result;
    }

    /**
     * These package-private wrappers let the anonymous task in registerInBackground reach the
     * private state.
     */
    static void setRegisterTask(BackgroundTask registerTask) {
        FCMUtils.registerTask = registerTask;
    }



    static String getErrorMessageValue() {
        return getErrorMessage();
    }

    static boolean checkUpdateRequested() {
        return isUpdateRequested();
    }

    static boolean checkErrorMessage() {
        return hasErrorMessage();
    }

    static void setUpdateRequestedFlag(boolean flag) {
        setUpdateRequested(flag);
    }



    /**
     * This uses the lazy holder idiom. The instance is built, and the constructor's reset runs,
     * the first time this call loads InstanceHolder, and class initialisation makes that happen
     * once.
     */
    public static FCMUtils getInstance() {
        return InstanceHolder.getSharedInstance();
    }

    /**
     * Starts at most one polling task. The task marks the registration INPROGRESS and calls
     * PWIDListenerService.getCurrentToken every 5 seconds. It ends when updateRegistration sets
     * the update flag, when updateError sets an error, on cancel, or after 60 tries. Its string
     * result is empty only on success.
     */
    public static void registerInBackground() {
        String fname = "registerInBackground -- ";

        // This forces the singleton to exist first. If its constructor ran later, it would cancel
        // and clear the task created below.
        FCMUtils.getInstance();
        if (registerTask != null) {
            final String taskDesc = registerTask.toString();
            CLogger.log(TAG, Log.ERROR, fname + "*** task is already running! " + taskDesc + " ***");
            return;
        }

        registerTask = new BackgroundTask() {

            final String taskName = "FCM.bkgrd";

            @Override
            protected Object doInBackground(Object params) {
                return fetchToken((Void) params);
            }

            @Override
            public String getClassname() {
                return "FCM.bkgrd";
            }

            protected String fetchToken(Void params) {

                String result = "";

                try {
                    FCMUtils.getInstance();

                    // If a registration is already in flight, the task returns a non-empty
                    // message, so handleResult records FAILED.
                    if (PWRegistrationManager.getRegistrationStatus().inFlight()) {
                        //Already in progress; nothing more to do here
                        CLogger.log(this.taskName, Log.VERBOSE, "doInBackground -- Already in progress; not starting.");
                        return "Token acquisition failed";
                    } else {
                        PWRegistrationManager.setRegistrationStatus(RegistrationStatus.INPROGRESS);
                    }

                    CLogger.log(this.taskName, Log.VERBOSE, "doInBackground -- Starting.");

                    // poll for the token: up to 60 attempts, ~5 s apart

                    setUpdateRequestedFlag(false);
                    // Both flags are reset before polling, so a token or an error left over from
                    // an earlier attempt cannot end this loop at once.
                    setErrorMessage(null);

                    boolean tokenReceived = false;
                    // 60 tries times 5000 ms gives a limit of about 300 seconds, plus the time
                    // spent in getCurrentToken.
                    int loopCount = 60;

                    int tries = 0;
                    while (!tokenReceived && loopCount > 0 && !isCancelled()) {
                        // Its return value is ignored. The loop learns of a token only through
                        // updateRegistration setting the update flag.
                        PWIDListenerService.getCurrentToken();
                        String fname = "doInBackground -- ";

                        tries++;

                        CLogger.log(this.taskName, Log.VERBOSE, fname + "fetch token attempt #" + tries);

                        int sleepInterval = 5 * 1000;

                        //wait ~5 sec. for next loop iteration...
                        try {
                            // An interrupt cuts the wait short but does not end the loop. Only
                            // cancellation, the counter or the flags end it.
                            Thread.sleep(sleepInterval);
                        } catch (InterruptedException iex) {
                            CLogger.debugWithThrowable(this.taskName, "doInBackground -- interrupted: ", iex);
                        }

                        //refresh loop counter
                        loopCount--;

                        // set once updateRegistration() has handled a new token
                        tokenReceived = checkUpdateRequested();

                        // a token error ends the polling
                        if (checkErrorMessage()) {
                            final String errMessage = getErrorMessageValue();
                            // This ends polling with the recorded error text as the exception
                            // message.
                            throw new FragmentSetupException(errMessage);
                        }
                    }

                    if (tokenReceived) {
                        // An empty result is the success signal that handleResult reads.
                        result = "";
                    } else {
                        result = "Token timeout; no valid token received";
                    }
                }
                catch (Exception ex) {
                    result = "Failed to get 'Token' :" + ex.getMessage();

                    PWRegistrationManager.setRegistrationStatus(RegistrationStatus.FAILED);
                }

                CLogger.log(this.taskName, Log.VERBOSE, "doInBackground -- final result: " + result);
                return result;
            }

            // Maps the task's string to a final status: an empty or null string means SUCCESS, and
            // anything else means FAILED and is logged. It clears registerTask last, whatever the
            // outcome, so a later registerInBackground call can start again.
            protected void handleResult(String result) {

                String fname = "onPostExecute -- ";

                try {

                    //determine success or not
                    RegistrationStatus regStatus = RegistrationStatus.FAILED;
                    // TextUtils.isEmpty treats null as empty, so a null result also counts as
                    // success.
                    if (TextUtils.isEmpty(result)) {
                        regStatus = RegistrationStatus.SUCCESS;
                    }

                    PWRegistrationManager.setRegistrationStatus(regStatus);

                    if (result != null && RegistrationStatus.SUCCESS != regStatus) {
                        PWRegistrationManager.setRegistrationStatus(RegistrationStatus.FAILED);
                        CLogger.log(this.taskName, Log.WARN, fname + "FAILED; " + result);
                    }
                }
                catch (Exception ex) {
                    CLogger.logWithPriority(this.taskName, Log.ERROR, fname + "problem: ", ex);
                }

                //Task completed
                setRegisterTask(null);
                CLogger.log(this.taskName, Log.VERBOSE, fname + "Completed.");
            }

            @Override
            protected void onBackgroundError(Exception ex) {

                String fname = "onBackgroundError -- ";

                try {
                    PWRegistrationManager.setRegistrationStatus(RegistrationStatus.FAILED);

                    String msg = "-null-exception-";
                    if (ex == null) {
                        msg= "-null-exception-";
                    }
                    else {
                        msg = ex.getMessage();
                        if (TextUtils.isEmpty(msg)) {
                            msg = ex.getClass().getSimpleName() + " -- no 'message'";
                        }
                    }

                    CLogger.log(this.taskName, Log.WARN, fname + "FAILED; " + msg);
                }
                catch (Exception ex2) {
                    CLogger.logWithPriority(this.taskName, Log.ERROR, fname + "problem: ", ex2);
                }

                //Task ended
                setRegisterTask(null);
                CLogger.log(this.taskName, Log.VERBOSE, fname + "Completed.");
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((String) result);
            }
        }.execute();
    }

    /**
     * Server Registration:
     * Unregisters the previous token from the server.
     */
    public static UpdateResult deregisterDevice() {
        // The saved previous id is read and then cleared, so a second call in a row passes null to
        // unregisterWithServer.
        final String lastId = getLastRegistrationId();
        setLastRegistrationId(null);
        //Unregister with server
        if (DeviceRegistrar.unregisterWithServer(lastId)) {
            return UpdateResult.DEREGISTERED;
        }
        return UpdateResult.FAILED;
    }

    /**
     * handles storage access as well as registration with server...
     */
    private static UpdateResult registerStoredToken() {

        // getRegistrationId returns "" when no token is stored or the app version changed. It
        // returns null when the token expired or the read failed. TextUtils.isEmpty covers both,
        // and in either case the previous token is deregistered instead.
        String registrationId = getRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            return deregisterDevice();
        }

        //Register with server
        if (DeviceRegistrar.registerWithServer(registrationId)) {
            return UpdateResult.REGISTERED;
        }
        return UpdateResult.FAILED;
    }

    private abstract static class InstanceHolder {
        //Storage for Singleton instance
        private static final FCMUtils sharedInstance = new FCMUtils();

        //Returns Singleton instance
        static FCMUtils getSharedInstance() {
            return sharedInstance;
        }
    }

    private static boolean isUpdateRequested() {
        return updateRequested;
    }

    /**
     * Setting the flag to true also clears errorMessage, so a token that arrives supersedes an
     * earlier error for the poll loop.
     */
    private static void setUpdateRequested(boolean flag) {
        FCMUtils.updateRequested = flag;
        if (updateRequested) {
            setErrorMessage(null);
        }
    }

    private static boolean hasErrorMessage() {
        return getErrorMessage() != null;
    }

    private static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * This synchronizes on the class, which is the same monitor that the public synchronized
     * methods hold.
     */
    private static synchronized void setErrorMessage(String message) {
        FCMUtils.errorMessage = message;
    }

    private static String getLastRegistrationId() {
        return lastRegistrationId;
    }

    private static void setLastRegistrationId(String registrationId) {
        FCMUtils.lastRegistrationId = registrationId;
    }


    /**
     * Cancels any pending task and always clears the reference, so the next registerInBackground
     * call starts a new task.
     */
    public static void cancelRegisterTask() {
        FCMUtils instance = FCMUtils.getInstance();
        if (registerTask != null) {
            registerTask.cancel();
        }
        registerTask = null;
    }

    /**
     * Check the device to make sure it has Google Play Services. If it
     * doesn't and the problem is user-resolvable, show the error dialog.
     */
    public static boolean checkPlayServices() {
        // Returns true only when Play services report SUCCESS for the current activity. With no
        // current activity, a non-success code or an exception, it returns false. A dialog is
        // shown only for user-resolvable codes.
        String fname = "checkPlayServices -- ";

        boolean result = true;
        try {
            final Activity activity = EvleDorApp.getCurrentActivity();
            if (activity == null) {
                return false;
            }

            final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    if (activity != null) {
                        final Dialog errorDialog = googleApiAvailability.getErrorDialog(activity, resultCode,
                                PLAY_SERVICES_RESOLUTION_REQUEST);
                        if (errorDialog != null) {
                            errorDialog.show();
                        }
                    }
                } else {
                    CLogger.log(TAG, Log.ERROR, fname + "This device is not supported.");
                }
                return false;
            }
        }
        catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, fname + "problem: ", ex);
            result = false;
        }
        return result;
    }

    /**
     * Wipes the whole preference file, then writes back only the current app version. The token
     * and the update time are gone, while getRegistrationId's version check still matches. The
     * status becomes INVALID only if this path completes without an exception.
     */
    public static synchronized void clearRegistrationPrefs() {

        final String fname = "clearRegistrationPrefs -- ";

        synchronized (lock) {
            try {
                Context context = getContext();
                // These checks turn a missing context, preferences or editor into an exception
                // caught below. That leaves the file unchanged and the status unset.
                Objects.requireNonNull(context, fname + "context was null");
                SharedPreferences prefs = getPreferences(context);
                Objects.requireNonNull(prefs, fname + "prefs was null");

                Editor editor = prefs.edit();
                Objects.requireNonNull(editor, "editor was null");

                //clear ALL preferences...
                editor.clear();

                final long appVersion = getAppVersion();

                CLogger.info(TAG, "Saving regId on app version " + appVersion);
                editor.putInt(PROPERTY_APP_VERSION, (int) appVersion);
                editor.commit();

                PWRegistrationManager.setRegistrationStatus(RegistrationStatus.INVALID);

            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, fname + "failed to write to FCM_PREFERENCE: ", ex);
            }
        }
    }


    /**
     * Returns the stored token only if it was stored under the current app version and, when the
     * expiry check applies, has not expired. A version mismatch gives "". An expiry gives null and
     * sets the status to EXPIRED.
     */
    public static synchronized String getRegistrationId() {
        String fname = "getRegistrationId -- ";

        synchronized (lock) {
            String registrationId = null;
            try {
                SharedPreferences prefs = getPreferences(getContext());
                registrationId = prefs.getString(PROPERTY_REG_ID, "");
                if (!registrationId.isEmpty()) {
                    // Integer.MIN_VALUE as the default never equals a real version or the -1
                    // fallback, so a token stored without a version is treated as stale.
                    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
                    long appVersion = getAppVersion();
                    if (registeredVersion != appVersion) {
                        CLogger.info(TAG, "App version changed. Old registration id is invalid");
                        registrationId = "";
                    }
                    else if (isRegistrationExpired()) {
                        PWRegistrationManager.setRegistrationStatus(RegistrationStatus.EXPIRED);
                        registrationId = null;
                    }
                }
                else {
                    CLogger.log(TAG, Log.INFO, "Registration not found.");
                    registrationId = "";
                }
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, fname + "failed to read from FCM_PREFERENCE", ex);
            }
            // This stays null if the read throws before the assignment.
            return registrationId;
        }
    }

    //**** Private helpers...

    /**
     * Returns the stored token update time, or -1 if none is stored.
     * @return
     */
    public static long getLastUpdatedTime() {
        String fname = "getLastUpdatedTime -- ";

        long updateTime = INVALID_TIME;
        synchronized (lock) {
            try {
                final SharedPreferences prefs = getPreferences(getContext());
                updateTime = prefs.getLong(PROPERTY_UPDATE_TIME, INVALID_TIME);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, fname + "failed to read from FCM_PREFERENCE: ", ex);
            }
        }

        return updateTime;
    }

    /**
     * Reads the stored registration id without version or expiry checks; never null.
     * @return
     */
    private static String getRawRegistrationId() {
        String fname = "getRawRegistrationId -- ";
        String registrationId = null;
        synchronized (lock) {
            try {
                SharedPreferences prefs = getPreferences(getContext());
                registrationId = prefs.getString(PROPERTY_REG_ID, "");
            }
            catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, fname + "failed to read from FCM_PREFERENCE", ex);
            }
            // This covers the exception path, where the variable is still null.
            if (registrationId == null) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE restricts the file to this app.
        return context.getSharedPreferences(FCM_PREFERENCE, Context.MODE_PRIVATE);
    }

    private static long getAppVersion() {

        String fname = TAG + ".getAppVersion -- ";

        try {
            // Any failure to read the version code gives -1. That is below APP_VERSION_W_TIME, so
            // update times are then neither written nor checked.
            return AppUtils.getVersionCodeAsLong();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, fname + "problem: ", ex);
            return -1;
        }
    }

    private static Context getContext() {
        return EvleDorApp.getAppContext();
    }

    private static final long getExpiryPeriod() {
        return FCMUtils.EXPIRY_PERIOD;
    }
}
