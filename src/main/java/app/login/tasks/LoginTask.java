package app.login.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.client.account.LoginResult;
import com.evledor.client.account.LoginResultListener;
import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.menu.PortraitMenuActivity;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.task.ApiResponse;
import com.evledor.task.PostRequestTask;
import com.evledor.util.SessionHelper;

import java.util.ArrayList;
import java.util.Objects;

import intercept.ActivityInterceptor;
import json.parse.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task to handle server data request asking server to exchange login info for a session.
 */
public class LoginTask extends PostRequestTask {

    private static final String TAG = "e";

    /**
     * True when the constructor got a null or empty body. processSettings then never treats the
     * result as logged in, even if SettingsStore says so.
     */
    protected boolean objectEmpty;
    protected String requestKey;
    protected boolean processed;            // once we've processed results, set this, so we don't do it twice.
    protected boolean notified;             // setting this to true avoids completeForSubclass sending another failure notification.
    /**
     * Captured once at construction. processSettings compares it with the current id and uses its
     * presence to decide whether to report VALID_SESSION.
     */
    private String session;                 // session id at the time the task was created.

    /**
     * Constructor
     *
     * @param body   the JSON for the login credentials
     */
    public LoginTask(JSONObject body) {
        super(body);
        setLoginRequired(true);
        // Example: null or {} gives true; a body with any attribute gives false.
        setObjectEmpty(!(body != null && body.length() > 0));
        processed = false;
        notified = false;
        session = SessionHelper.getSessionId();
    }

    /**
     * Pass a started Activity, and return a bare bones Intent that can launch the menu.
     *
     * Intent is:
     *   MAIN action
     *   LAUNCHER category
     *   extras: "normal_launch"=true
     *
     * @param parent   Activity used to build the Intent
     *
     * @return Intent
     *
     * @see #startMenuPage(Activity)
     */
    public static Intent createMenuIntent(Activity parent) {
        Intent launch = PortraitMenuActivity.createIntent(parent);

        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.putExtra("normal_launch", true);

        return launch;
    }

    private boolean getObjectEmpty() {
        return objectEmpty;
    }

    private void startMenuFromCurrent() {
        startMenuPage(findCurrentActivity());
    }

    private void setObjectEmpty(boolean isEmpty) {
        objectEmpty = isEmpty;
    }

    /**
     * Start the menu page from the current Activity.
     *
     * @param current   started Activity which will launch the menu. Should not be null!
     *
     * @see #createMenuIntent(Activity)
     */
    public static void startMenuPage(final Activity current) {

        if (current == null) {
            CLogger.log(TAG, Log.ERROR, "startMenuPage -- no parent activity; Exiting!");
            return;
        }

        Handler handler = getHandler();

        if (handler == null) {
            CLogger.log(TAG, Log.ERROR, "startMenuPage -- handler was null! Exiting.");
            return;
        }

        final Intent launch = createMenuIntent(current);

        // The start, delay and finish run on the handler's thread, not the caller's. A null
        // handler or activity means nothing is started.
        handler.post(new Runnable() {
            private static final String TASK_TAG = "R-startMenu";

            @Override
            public void run() {
                try {
                    current.startActivity(launch);

                    try {
                        // Gives the menu 500 ms to start before the current page is finished. This
                        // blocks the handler's thread for that long.
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException ex) {
                        CLogger.debugWithThrowable(getTag(), "startMenuPage#run -- interrupted: ", ex);
                    }

                    // finish the current page AFTER starting menu!
                    current.finish();

                    // Reached only if starting and finishing did not throw. Any exception skips
                    // login tracking and is only logged.
                    AppClient client = AppClient.getInstance();
                    if (client != null) {
                        client.trackLogin();
                    }
                }
                catch (Exception ex) {
                    CLogger.logWithPriority(TASK_TAG, Log.ERROR, "startMenuPage -- Problem in run(): ", ex);
                }
            } // run
        });
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Find the current AppCompatActivity that may receive the login result: the barebones login
     * screen, the splash screen, or an ActivityInterceptor that can handle it.
     *
     * @return AppCompatActivity or null, if no suitable current Activity.
     */
    private AppCompatActivity findCurrentActivity() {
        // Checked in this order. An ActivityInterceptor qualifies only if canHandle accepts it.
        // Any other page yields null, so callers fall back to logging or starting the menu.
        AppCompatActivity current = EvleDorApp.getCurrentAppCompatActivity();

        // is it the barebones login screen?
        if (current instanceof PWLoginActivity) {
            return current;
        }

        // maybe is it the splash screen?
        if (current instanceof SplashActivity) {
            return current;
        }

        // is it another page that is a candidate to receive the response
        if (current instanceof ActivityInterceptor) {
            if (((ActivityInterceptor) current).matchesActivity(current)) {
                return current;
            }
        }

        return null;
    }

    /**
     * Returns null instead of throwing, so callers must check the result.
     */
    public static Handler getHandler() {
        Handler handler = null;

        try {
            handler = AppUtils.getMainHandler();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getHandler -- problem: ", ex);
        }

        return handler;
    }

    /**
     * Returns the LoginResultListener to update with the LoginResult.
     *
     * @return the LoginResultListener or null.
     */
    private LoginResultListener getAccountListener() {
        LoginResultListener listener = null;

        // if Current activity is expected LoginResultListener, use it...
        AppCompatActivity current = findCurrentActivity();
        if (current instanceof LoginResultListener) {
            listener = (LoginResultListener)current;
        }

        return listener;
    }

    /**
     * Tells the current LoginResultListener, if any, that authorization is needed.
     */
    protected void notifyListenerAuthNeeded() {

        LoginResultListener listener = null;

        // if Current activity is expected LoginResultListener, use it...
        AppCompatActivity current = findCurrentActivity();
        if (current instanceof LoginResultListener) {
            listener = (LoginResultListener)current;
        }

        if (listener != null) {
            listener.onLoginResult(LoginResult.AUTH_NEEDED, false, "Please authorize");
            // Set only when a listener was actually told. Otherwise completeForSubclass may still
            // send a failure.
            notified = true;
        }
        else {
            String msg = "notifyListenerAuthNeeded -- No listener for task (" + getClassname() + ") to update!!";
            CLogger.warn(TAG, msg);
        }
    }

    /**
     * Tells the current LoginResultListener, if any, that the login failed, passing the server error.
     */
    protected void notifyLoginFailure() {

        LoginResultListener listener = null;

        // if Current activity is expected LoginResultListener, use it...
        AppCompatActivity current = findCurrentActivity();
        if (current instanceof LoginResultListener) {
            listener = (LoginResultListener)current;
        }

        if (listener != null) {
            String msg = getServerResultError();
            // A missing server error is passed on as an empty string, never null.
            if (msg == null) {
                msg = "";
            }

            listener.onLoginResult(LoginResult.LOGIN_FAILURE, false, msg);
            notified = true;
        } else {
            String msg = "notifyListenerOfFailure -- No listener for task (" + getClassname() + ") to update!!";
            CLogger.warn(TAG, msg);
        }
    }

    protected void notifyLoginSuccess() {

        CLogger.info(TAG, "notifyListenerOfSuccess -- Logged in.");

        LoginResultListener listener = null;

        // if Current activity is expected LoginResultListener, use it...
        AppCompatActivity current = findCurrentActivity();
        if (current instanceof LoginResultListener) {
            listener = (LoginResultListener)current;
        }

        if (listener != null) {
            listener.onLoginResult(LoginResult.LOGIN_SUCCESS, true, "");
            notified = true;
        }
        else {
            // no listener; start the menu page directly
            startMenuFromCurrent();
        }
    }

    /**
     * Success notifies the listener or starts the menu. Failure with a prior session reports
     * VALID_SESSION. Failure without one sends nothing from here.
     */
    protected void handleSessionResult(boolean success, boolean doRelaunch, String where) {
        if (success) {
            notifyLoginSuccess();
        }
        else {
            // if we had a session already, then we know this was a start, not from the login page.
            // let's not mess with the user - just start the app up!
            if (doRelaunch) {
                CLogger.log(TAG, Log.DEBUG, where + " -- just relaunching the app");
                LoginResultListener listener = getAccountListener();
                if (listener != null) {
                    listener.onLoginResult(LoginResult.VALID_SESSION, true, "");
                }
            }
        }
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    /**
     * Subclass to handle completion.
     */
    @Override
    protected void completeForSubclass() {
        // if we didn't explicitly mark processed or notified, report the failure.
        if (!processed && !notified) {
            // Either flag suppresses this, so a listener never gets a second notification for the
            // same task.
            notifyLoginFailure();
        }
    }

    @Override
    public String getClassname() {
        return TAG;
    }

    /**
     * Prefixes any existing error message to mark it as a data fetch failure.
     */
    @Override
    protected void handleDoUpdateError(ApiResponse response) {
        String msg = getError();
        // An empty error is left unprefixed. Example: "timeout" becomes "Data fetch failed:
        // timeout".
        if (msg.length() > 0) {
            msg = "Data fetch failed: " + msg;
            setError(msg);
        }
    }

    /**
     * Handle the response once the POST request completes.
     *
     * @param response   the server response, may be null
     */
    @Override
    protected boolean postProcess(ApiResponse response) {
        final String TASK_TAG = TAG + ".postProcess";
        final String LOG_TAG = TASK_TAG + " -- ";

        boolean success = false;

        CLogger.debugTagged(TAG, "postProcess [" + getClassname() + "]...");

        if (response != null){

            // Any Throwable, including one from processDataFromResponse, is logged here. It leaves
            // success and processed false, so completeForSubclass later reports failure.
            try {
                logPostDetails();

                boolean serverSaysLOGIN = response.serverRequestsLogin(true);
                boolean serverSaysUNAUTHORIZED = response.isUnauthorized();

                // Success needs all three conditions. Unauthorized is tested before the login
                // request, so a response with both gives AUTH_NEEDED. A response matching none
                // sends nothing here and falls to completeForSubclass.
                if (!response.hasErrorCode() && !serverSaysLOGIN && response.hasData()) {

                    // process the downloaded data
                    processDataFromResponse(response);
                    success = true;
                    processed = true;   // this is needed so that completeForSubclass DOES NOT try to notify listeners!
                    success = true;
                }
                else if (serverSaysUNAUTHORIZED) {
                    notifyListenerAuthNeeded();
                }
                else if (serverSaysLOGIN) {
                    notifyLoginFailure();
                }
            }
            catch(Throwable t) {
                //noinspection StringConcatenationMissingWhitespace
                CLogger.infoWithThrowable(TAG, LOG_TAG + "caught 'throwable'", t);
            }
        }
        else {
            CLogger.info(TAG, LOG_TAG + "server response was null!");
        }

        if (success) {
            // success is only ever true inside the non-null branch, so response is not null here.
            response.setCompleted(true);
        }

        CLogger.debugTagged(TAG, LOG_TAG + "success? " + success);
        return success;
    }

    /**
     * Process data from response.
     *
     * @param response   the server response
     */
    @Override
    protected void processData(ApiResponse response) {
        String LOG_TAG = TAG + ".processData";

        // leave this for subclass to implement
        super.processData(response);
    }

    /**
     * Repackage the server login response in the standard form.
     *
     * {"needsLogin":true}
     *
     * All top level attributes other than status, error, data, dataT and settings are moved into
     * the 'settings' dictionary, which is then stored back into the response.
     *
     * @param responseStr   the returned response
     *
     * @return true if successful.
     */
    @Override
    protected boolean processResponse(String responseStr, ApiResponse response) {
        // This local shadows the field. It is only the return value and does not stop
        // completeForSubclass from notifying.
        boolean processed = false;

        // Leaves the response's needsLogin untouched.
        if ((responseStr == null) || (responseStr.length() == 0)) {
            CLogger.warn(TAG, "processResponse() -- empty or null response! Not happy!");
            return false;
        }

        // default. On success, gets overwritten by the value directly from the server.
        boolean needsLogin = true;

        try {
            JSONObject json = new JSONObject(responseStr);

            // this is crucial to know, for success path
            needsLogin = json.optBoolean("needsLogin", false);
            response.setNeedsLogin(needsLogin);

            // Only these five attributes stay at the top level. Note that needsLogin itself is
            // moved into settings.
            ArrayList<String> has = new ArrayList<String>();
            has.add("status");
            has.add("error");
            has.add("data");
            has.add("dataT");
            has.add("settings");

            // then fill up settings
            JSONObject settings = json.optJSONObject("settings");
            if (settings == null) {
                settings = new JSONObject();
            }

            // keep the standard attributes... all others get packed into settings
            JSONArray names = json.names();
            // names() returns null for an empty object, hence the zero count.
            int numNames = (names == null) ? 0 : names.length();
            for (int ii = 0; ii < numNames; ii++) {

                String key = names.optString(ii, null);
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                if (has.contains(key)) {
                    continue;
                }

                // A top-level value overwrites the same key already in settings. Example:
                // {"status":0,"units":"kt","settings":{"units":"m"}} gives settings
                // {"units":"kt"}.
                settings.put(key, json.opt(key));
            }

            // remove the keys now held in "settings" from the top level (putting null removes the key).
            {
                // Every key now in settings is removed from the top level. The example becomes
                // {"status":0,"settings":{"units":"kt"}}.
                JSONArray keys = settings.names();
                int nSize = (keys == null) ? 0 : keys.length();

                for (int jj = 0; jj < nSize; jj++) {
                    String key = keys.optString(jj, null);
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    json.put(key, null);
                }
                json.put("settings", settings);
            }

            // The result reports success only if the response says it parsed the repackaged JSON.
            response.setData(json);

            // if we packaged it up for parse, the status is good.
            processed = response.isParsed();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "processResponse - problem parsing JSON", ex);
            processed = false;

        } finally {

            // Any failure, including an exception, leaves the response needing login.
            if (processed) {
                response.setNeedsLogin(needsLogin);
            }
            else {
                response.setNeedsLogin(true);
            }
        }

        return processed;
    }

    /**
     * Applies the settings from the login response and records the login (or login check) time.
     * @param body   the settings JSON
     */
    @Override
    protected void processSettings(JSONObject body) {

        final String TASK_TAG = TAG + ".processSettings";
        final String LOG_TAG = TASK_TAG + " -- ";

        CLogger.debugTagged(TAG, LOG_TAG + "Starting...");

        // An empty body returns before any settings, timestamps or listener notification.
        if (body.length() == 0) {
            return;
        }

        ClientSettingsManager settingsManager = ClientSettingsManager.getInstance();

        // Updates are resumed in finally under the same flag, so a pause is always paired with a
        // resume, even if an exception is thrown.
        boolean isSuspended = SettingsChangeNotifier.shouldPause();
        boolean loginState = false;
        boolean hadSession = !TextUtils.isEmpty(session);

        try {
            if (isSuspended) {
                SettingsChangeNotifier.pauseUpdates(TASK_TAG);
            }

            JsonParser.extractAllFromJson(body);

            // check for subtle logic failure! -- session probably shifted underneath!
            String js = session;
            String cs = SessionHelper.getSessionId();
            // A changed session id is only logged. Processing continues with the new state.
            if (!Objects.equals(js, cs)) {
                String msg = "Session change from: " + js + " -> " + cs;
                CLogger.log(TAG, Log.ERROR, LOG_TAG + msg);
            }

            // finally pull out useful info for the login processing...
            SettingsStore.getInstance();
            // Requires both the store's logged-in state and a non-empty credentials body.
            loginState = (SettingsStore.getInstance().isLoggedIn() && !getObjectEmpty());

            long now = DateUtils2.unixNowUtc();
            if (loginState) {
                // Exactly one of the two timestamps is written per call, both from the same "now".
                ClientSettingsManager.setClientSetting("Internal_LastLoginTime", now);
            }
            else {
                // updates the check time regardless, since the data was refreshed.
                ClientSettingsManager.setClientSetting("Internal_LastLoginCheckTime", now);
            }

            SettingsPrefsBase.saveCurrentSettingsToStorage(TASK_TAG);

        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, LOG_TAG + "problem: ", ex);
        } finally {
            if (isSuspended) {
                SettingsChangeNotifier.resumeUpdates(TASK_TAG);
                CLogger.debugTagged(TAG, LOG_TAG + "resumedUpdates (we previously paused them)");
            }
        }

        // Runs outside the try, so it happens even after an exception. loginState is then false.
        handleSessionResult(loginState, hadSession, TASK_TAG);
        CLogger.debugTagged(TAG, LOG_TAG + "Done");
    }

    /**
     * Returns the URL for the POST request.
     *
     * @param isLive if true, use the live server (as opposed to development).
     *
     * @return String url, or null if it could not be built
     */
    @Override
    protected String encodePostUrl(boolean isLive) {
        String reqURL = null;
        try {

            // On exception the caught error is logged and null is returned.
            reqURL = AppUtils.makeFullUrl("/smartPhone/json?get", isLive);

            CLogger.info(TAG, "encodePOSTUrl [" + getClassname() + "] (liveSite=" + isLive + "): " + reqURL);
        }
        catch(Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, "problem in encodePOSTUrl: ", ex);
        }
        return reqURL;
    }
}
