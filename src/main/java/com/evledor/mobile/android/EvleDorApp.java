/*
 * Android application class that runs a fixed sequence of guarded startup steps in onCreate,
 * tracks the front activity, and drives the foreground, background and exit cycle of the whole
 * process. Each doSetup* step runs only while startupErrorIndex is 0. The first step to fail
 * records its code, and onCreate then schedules a delayed process kill instead of the app-rating
 * prompt. The process lifecycle observer routes onStart to the LifecycleDelegate's clear. onStop
 * goes to release plus an ExitTimer, or, after signalUserExiting, straight to reset and shutdown.
 * Most state is static and shared process-wide: activityLock guards the front activity, threadLock
 * guards the device-string wait thread, and a static list holds tasks added through addTask.
 */
package com.evledor.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.session.ExitTimer;

import com.evledor.mobile.android.fcm.FCMUtils;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.locn.BaseLocnDelegate;
import com.evledor.mobile.android.locn.DefaultLocnDelegate;
import com.evledor.mobile.android.locn.LocationDelegate;
import com.evledor.mobile.android.locn.LocationHelper;
import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.LifecycleDelegate;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.PWActivityRef;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.UtilException;
import com.evledor.mobile.android.util.VersionInfo;
import com.evledor.mobile.android.web.PWGWebView;
import com.evledor.task.BackgroundTask;
import com.evledor.task.RegisterDeviceRequest;
import com.evledor.task.ServerTask;
import com.evledor.task.TaskListener;
import com.evledor.task.TaskRef;
import com.evledor.util.AppOpenTracker;
import com.evledor.util.AppRatingHelper;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.RevenueCatHelper;
import com.evledor.util.SentryHelper;

import com.jaredrummler.android.device.DeviceName;

import io.intercom.android.sdk.Intercom;
import io.sentry.Breadcrumb;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Also serves as the CameraX configuration provider and as the ExitTimer listener, whose onExpired
 * starts the shutdown path.
 */
public class EvleDorApp extends Application implements DefaultLifecycleObserver, LifecycleDelegate, CameraXConfig.Provider, ExitTimer.ExitListener {
    /**
     * Guards PWActivityRef reads and writes and frontmostActivityName; Java monitors are
     * reentrant, so getCurrentAppCompatActivity can take it again through getCurrentActivity
     * without blocking.
     */
    private static final Object activityLock = new Object();
    /**
     * Guards creation of waitThread, so at most one device-string wait thread is started until
     * resetDeviceIdState clears the reference.
     */
    private final static Object threadLock = new Object();
    private static final String TAG = "PWApp";

    /**
     * Built once in the static initializer below; getInstance and the static exiting and
     * thread-avoidance helpers read and write the instance fields of this object.
     */
    private static final EvleDorApp instance;

    /**
     * Raw list of TaskRef entries, appended by addTask and searched by removeTask; each
     * constructor run replaces it with a new empty list.
     */
    private static ArrayList tasks;
    private static ArrayList bufferList;
    /**
     * Read by shouldAvoidThreadCreation; set by signalUserExiting and by onStop on the exit path,
     * cleared again by handleForeground.
     */
    private volatile boolean threadCreationAvoided;
    
    private static boolean contextReady;
    private static boolean sentryReady;

    private static boolean deviceNamesSetup;
    private static boolean deviceNameRequestPending;

    private static Context appContext;
    private static boolean activityFocused;
    private static String frontmostActivityName;

    /**
     * Zero while startup is healthy; onCreate stores the code of the first failing step here, and
     * every doSetup* method skips its work once it is non-zero.
     */
    protected static int startupErrorIndex;

    static {
        instance = new EvleDorApp();
    }

    /**
     * True from the moment requestDeviceId sends a RegisterDeviceRequest until resetDeviceIdState
     * clears it; while true no further request is sent.
     */
    private static boolean deviceIdRequested;

    /**
     * Set to FOREGROUND by handleForeground and to BACKGROUND by enterBackground; volatile so a
     * write on one thread is seen by reads on another.
     */
    private static volatile AppState appState = AppState.UNKNOWN;

    private enum AppState { UNKNOWN, FOREGROUND, BACKGROUND, EXITING }

    /**
     * Becomes true once setFrontmostActivity receives a non-null activity and stays true until
     * resetState; the device-string wait thread polls it.
     */
    static boolean isActivityFocused() {
        return activityFocused;
    }

    /**
     * Remaining RegisterDeviceRequest attempts; resetState sets it to 3 and each request sent by
     * requestDeviceId uses one.
     */
    private static int deviceIdRetriesLeft;

    /**
     * Set by signalUserExiting and cleared by clearUserExiting; onStop reads it to choose
     * immediate shutdown over the background exit timer.
     */
    private volatile boolean userExiting;

    /**
     * The default handler found when ours was installed; ours passes every exception on to it
     * after logging.
     */
    private Thread.UncaughtExceptionHandler previousUncaughtHandler;

    /**
     * Installed as the process-wide default handler by doSetupUncaughtExceptionHandler.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        private final static String UNCAUGHT_TAG = "PWApp.Uncaught";

        @Override
        public void uncaughtException(Thread thread, Throwable exc) {
            // Stays 0 unless Sentry.captureException returns normally; it only selects the log
            // trailer below.
            int isSent = 0;
            String shortMsg = "";

            // Example: with Sentry enabled but doSetupSentry not yet done, the logged text is "
            // Sentry unavailable. Unable to send. (Logged)"; with Sentry disabled it is just "
            // (Logged)".
            if (SentryLogger.isSentryEnabled()) {
                if (!isSentryReady()) {
                    shortMsg = " Sentry unavailable. Unable to send.";
                }
                else {
                    try {
                        Sentry.captureException(exc);
                        isSent = 1;
                    } catch (Exception e) {
                        shortMsg = " Problem in PWApp.uncaughtException; unable to send to Sentry.";
                    }
                }
            }

            String trailer = (isSent != 0) ? " (passed to Sentry)\n" : " (Logged)\n";

            CLogger.log(UNCAUGHT_TAG, Log.ERROR, shortMsg + trailer);

            // Chaining keeps whatever behaviour the earlier default handler had; when none was
            // set, handling ends here after the log line.
            if (previousUncaughtHandler != null) {
                previousUncaughtHandler.uncaughtException(thread, exc);
            }
        }
    };

    /**
     * The fields touched here are static, so every construction resets the process-wide startup,
     * activity and device-id state and swaps in fresh task and buffer lists.
     */
    public EvleDorApp() {
        resetState();
        tasks = new ArrayList<>();
        bufferList = new ArrayList<>();
        contextReady = false;
        appContext = null;
        setThreadCreationAvoided(false);
        CLogger.log(TAG, Log.VERBOSE, "ctor");
    }

    public static boolean isSentryReady() {
        return sentryReady;
    }

    private boolean isThreadCreationAvoided() {
        return threadCreationAvoided;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Reads the activity held by PWActivityRef under activityLock; returns null when the singleton
     * or its activity is absent, as it is right after onActivityPaused.
     */
    public static Activity getCurrentActivity() {
        Activity result = null;

        synchronized (activityLock) {
            PWActivityRef ref = PWActivityRef.getInstance();
            if (ref != null) {
                result = ref.getActivity();
            }
        }
        return result;
    }

    /**
     * Returns null both when there is no current activity and when the current one is not an
     * AppCompatActivity.
     */
    public static AppCompatActivity getCurrentAppCompatActivity() {
        AppCompatActivity result = null;

        synchronized (activityLock) {
            Activity activity = getCurrentActivity();
            if (activity instanceof AppCompatActivity) {
                result = (AppCompatActivity) activity;
            }
        }
        return result;
    }

    /**
     * Returns the front activity, not the application context, so the result is null between a
     * pause and the next start or resume.
     */
    public static Context getCurrentContext() {
        Context     result = null;

        synchronized (activityLock) {
           result = getCurrentActivity();
        }
        return result;
    }

    /**
     * Builds a new main-looper Handler on each call and returns null only if that throws;
     * exitWithDelay then runs its task at once and onExpired only logs.
     */
    public static Handler getMainHandler() {
        try {
            Looper looper = Looper.getMainLooper();
            return new Handler(looper);

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.getHandler -- problem: ", e);
        }
        return null;
    }

    /**
     * Gives "-null-" when no activity has been named since the last resetState; a paused activity
     * keeps its name here because a null activity never overwrites it.
     */
    public static String getFrontmostActivityName() {
        String result;

        synchronized (activityLock) {
            result = frontmostActivityName;
            if (result == null) {
                result = "-null-";
            }
        }
        return result;
    }

    public static EvleDorApp getInstance() {
        return instance;
    }

    /**
     * Build-variant flags. This build is the client app (ClientSettingsManager,
     * PWClientPermissionActivity); it is neither the offshore nor the "current" app.
     */
    public static boolean isClientApp() {
        return true;
    }

    public static boolean isOffshoreApp() {
        return false;
    }

    public static boolean isCurrentApp() {
        return false;
    }

    private static ArrayList getTaskList() {
        return tasks;
    }

    private boolean getUserExiting() {
        return userExiting;
    }

    /**
     * True only when getCurrentActivity returns a non-null activity at the moment of the call.
     */
    public static boolean hasCurrentActivity() {
        boolean result = false;

        if (getCurrentActivity() != null) {
            result = true;
        }
        return result;
    }

    /**
     * Compares with equals, so a null argument or no current activity both give false.
     */
    public static boolean isCurrentActivity(Activity activity) {
        boolean sameActivity = false;
        Activity currentActivity = EvleDorApp.getCurrentActivity();

        if (currentActivity != null) {
            sameActivity = currentActivity.equals(activity);
        }
        return sameActivity;
    }

    private static void unregisterNetwork() {
        PWConnectionHelper.unRegisterNetworkCallback();
    }

    private static void registerNetwork() {
        PWConnectionHelper.registerNetworkCallback();
    }

    /**
     * Called on every process onStart; each helper sits in its own try block, so a failure in
     * app-open tracking does not stop the customer-info refresh.
     */
    private void refreshAppState() {
        try {
            AppOpenTracker.registerLoginListener();
            AppOpenTracker.onAppOpen(this);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.refreshAppState -- PaywallPromptHelper failure: ", ex);
        }

        try {
            RevenueCatHelper.refreshCustomerInfo();
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.refreshAppState -- Billing failure: ", ex);
        }
    }

    /**
     * Matches by identity, removes only the first TaskRef whose task is this exact object, and
     * disconnects the task from its listener; a null argument or no match returns false with a log
     * line.
     */
    public static boolean removeTask(ServerTask task) {
        boolean result = false;

        if (task == null) {
            CLogger.error(TAG, "PWApp.removeTask -- called with 'null' task. Ignoring!");
            return result;
        }

        CLogger.warn(TAG, "PWApp.removeTask -- Looking to find this task: " + task.getClassname());

        try {
            ArrayList tasks = getTaskList();
            int count = 0;
            TaskRef ref;

            if (tasks != null) {
                count = tasks.size();
            }

            // The bound is read once before the loop; that is enough because the loop stops right
            // after its single removal.
            for (int index = 0; index < count; index += 1) {
                ref = (TaskRef)tasks.get(index);

                if (ref != null) {
                    BackgroundTask currentTask = ref.getTask();

                    if (task == currentTask) {
                        result = true;

                        EvleDorApp.tasks.remove(index);
                        task.disconnectFromListener();
                        break;
                    }
                }
            }
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.removeTask -- problem: ", e);
        }

        if (!result) {
            CLogger.warn(TAG, "PWApp.removeTask -- Failed to find instance of this task type: " +
                         task.getClass().getSimpleName() + " -- was it added?");
        }
        return result;
    }

    /**
     * Example from a fresh state with no device id, 3 retries and no request pending: one request
     * is sent, leaving 2 retries and deviceIdRequested true. Later calls send nothing until
     * resetDeviceIdState. The return value tells whether a request is outstanding, not whether the
     * id is valid.
     */
    private static boolean requestDeviceId() {
        boolean     valid;
        SettingsStore storeInstance = SettingsStore.getInstance();

        valid = SettingsStore.hasDeviceId();

        CLogger.debugTagged(TAG, "requestDeviceId -- deviceId INVALID? " + !valid);

        // A default user agent is reported whether or not the id is valid; reportInvalidUserAgent
        // itself returns early while no device id exists.
        if (storeInstance.isUserAgentDefault()) {
            reportInvalidUserAgent();
        }

        // if failed, and retries left, and no request pending
        if (!valid && (deviceIdRetriesLeft > 0) && !deviceIdRequested) {
            new RegisterDeviceRequest().execute();

            deviceIdRequested = true;
            deviceIdRetriesLeft -= 1;

            CLogger.debugTagged(TAG, "requestDeviceId -- Requesting deviceId from PW server. Retries left: " + deviceIdRetriesLeft);
        }
        return deviceIdRequested;
    }

    /**
     * Setup the global application context; throws if it is unavailable.
     */
    private void setContext() {
        // A null application context makes this throw, so doSetupContext returns false and
        // onCreate records code 2.
        appContext = getApplicationContext();
        contextReady = (appContext != null);

        if (!contextReady) {
            throw new IllegalStateException("setContext -- FATAL ERROR; unable to set global application context. Exiting!");
        }
    }

    protected static void setDeviceNamesSetup(boolean value) {
        deviceNamesSetup = value;
    }

    protected static void setDeviceNameRequestPending(boolean value) {
        deviceNameRequestPending = value;
    }

    /**
     * Stores the activity in PWActivityRef and, for a non-null one, records its class name and
     * sets activityFocused. isChanged is true only for a null-to-activity or activity-to-null
     * switch; every other call is checked below.
     */
    private static void setFrontmostActivity(Activity activity, String callerInfo) {
        synchronized (activityLock) {
            String oldName = "?";
            String newName = "?";
            boolean locOld = false;
            boolean locNew = false;
            Activity oldActivity = null;
            PWActivityRef singleton = PWActivityRef.getInstance();
            boolean isChanged = false;

            if (singleton != null) {
                oldActivity = singleton.getActivity();
            }

            if (singleton != null) {
                singleton.setActivity(activity);
            }

            locOld = (oldActivity != null);
            locNew = (activity != null);

            // Example: onActivityPaused on activity A moves the record from A to null, so
            // isChanged is true and no warning is logged.
            if (activity == null && locOld) {
                isChanged = true;
            }

            // activityFocused is only ever set true here, never cleared, so once any activity
            // appears the wait thread can finish.
            if (activity != null) {
                if (locNew && (oldActivity == null)) {
                    isChanged = true;
                }

                activityFocused = true;

                String name = activity.getClass().getSimpleName();

                frontmostActivityName = name;
                CLogger.info(TAG, "setFrontmostActivity -- " + frontmostActivityName);
            }
            else {
                CLogger.debugTagged(TAG, "setFrontmostActivity -- set to null; (changing activities, or screen asleep?)");
            }

            // this is just warning information
            if (!isChanged) {
                if (locNew) {
                    newName = activity.getClass().getSimpleName();
                }

                if (locOld) {
                    oldName = oldActivity.getClass().getSimpleName();
                }

                // Example: onActivityStarted then onActivityResumed for the same activity compare
                // equal names and log nothing. A null arriving while the record is already null
                // logs "?->?". A direct switch from A to B, with no pause in between, logs "A->B".
                if (!locNew || !locOld || !oldName.equals(newName) || "?".equals(newName)) {
                    String name = oldName + "->" + newName;

                    CLogger.error(TAG, "setFrontmostActivity -- suspect activity change for caller {" +
                                       callerInfo + "} ; (" + name + " -- CHECK THIS OUT)");
                }
            }
        }
    }

    /**
     * Set to this object by doSetupLifecycleStuff and to null by resetState; onStart, onStop and
     * onExpired skip delegate calls while it is null.
     */
    private static volatile LifecycleDelegate lifecycleDelegate;

    private void setLifecycleDelegate(LifecycleDelegate delegate) {
        lifecycleDelegate = delegate;
    }

    private void setThreadCreationAvoided(boolean value) {
        threadCreationAvoided = value;
    }

    /**
     * All doSetup* methods share one pattern: run only while startupErrorIndex is 0, catch every
     * Exception, and return true only on full success, which onCreate maps to a startup code.
     */
    @Keep
    private boolean doSetupAppClient() {
        boolean result = false;

        // A null from any of the three singletons becomes a FragmentSetupException and is caught
        // below. The data manager is expected to be started already, which doSetupDataManager does
        // earlier in onCreate.
        if (startupErrorIndex == 0) {
            try {
                SettingsChangeNotifier scManager = ClientSettingsManager.getInstance();

                if (scManager == null) {
                    throw new FragmentSetupException("doSetupAppClient -- " +
                                                     "Unable to setup AppClient -- ClientSettingsManager not setup!");
                }

                DataManager dataManager = ClientDataManager.getInstance2();

                if (dataManager == null) {
                    throw new FragmentSetupException("doSetupAppClient -- " +
                                                     "Unable to setup AppClient -- ClientDataManager not setup!");
                }

                AppClient appClient = AppClient.getInstance();

                if (appClient == null) {
                    throw new FragmentSetupException("doSetupAppClient -- " +
                                                     "Unable to setup AppClient -- getSingleton returned null!");
                }

                // The same AppClient object observes both managers, so changes to settings and to
                // data both reach it.
                scManager.addObserver(appClient);
                dataManager.addObserver(appClient);
                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupAppClient -- " +
                                                                "Problem with AppClient setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupAppRating() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                AppClient appClient = AppClient.getInstance();

                if (appClient == null) {
                    throw new FragmentSetupException("doSetupAppRating -- " +
                                                     "Unable to setup AppClient -- getSingleton returned null!");
                }

                // getAppRatingHelper returns null unless a subclass overrides it, in which case
                // AppClient receives null and showAppRating later does nothing.
                AppRatingHelper appRatingHelper = getAppRatingHelper();

                AppClient.setAppRatingHelper(appRatingHelper);

                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupAppRating -- " +
                                                                "Problem with AppRatingHelper setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupAppsFlyer() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                // setupAppsFlyer returns true as written, so this step passes unless a subclass
                // override returns false or throws.
                result = setupAppsFlyer();
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupAppsFlyer -- " +
                        "Problem with AppsFlyer SDK setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupContext() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                // setContext throws when no application context exists, and the catch turns that
                // into a false result.
                setContext();

                Context current = getAppContext();

                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupContext -- " +
                                                                "Problem context setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupDataManager() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                ClientDataManager manager = ClientDataManager.getInstance2();

                // The manager is started first, then registered as an observer of itself.
                manager.startup();
                manager.addObserver(manager);

                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupDataManager -- " +
                                                                "Problem with DataManager setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupDeviceNames() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                ClientSettingsManager.getInstance();
                // A stored non-empty friendly name ends the step early with success, and no
                // DeviceName call is made.
                String fstring = SettingsManager.getSettingAsStringWithConversion("Client_DeviceFriendlyName");

                if (!TextUtils.isEmpty(fstring)) {
                    return true;
                }

                // DeviceName.init runs once until resetState clears deviceNamesSetup.
                if (!isDeviceNamesSetup()) {
                    DeviceName.init(this);
                    setDeviceNamesSetup(true);
                }

                // a request is already in progress
                if (isDeviceNameRequestPending()) {
                    // A request already in flight makes the step return false, which onCreate
                    // records as code 8.
                    return false;
                }

                // Set before the request so a repeat call returns early; the callback clears it
                // first, whatever the outcome.
                setDeviceNameRequestPending(true);

                // Call to get the device name via async request and callback
                CLogger.log(TAG,Log.VERBOSE, "doSetupDeviceNames -- sending request");

                // The callback may run after this method has returned true, so its failures are
                // only logged and never change startupErrorIndex.
                DeviceName.with(this).request(new DeviceName.Callback() {
                    @Override public void onFinished(DeviceName.DeviceInfo info, Exception e) {

                        EvleDorApp.setDeviceNameRequestPending(false);

                        if (e != null) {
                            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "onFinished (DeviceName.Callback) -- problem: ", e);
                            return;
                        }

                        if (info == null) {
                            CLogger.log(TAG, Log.ERROR,
                                "onFinished (DeviceName.Callback) -- returned 'info' is null. Exiting!");
                            return;
                        }

                        // device name available
                        String name = null;
                        try {
                            // May be null on some devices, if the device name could not be determined.
                            name = info.getName();
                        } catch (Exception e2) {
                            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "onFinished (DeviceName.Callback) -- problem with getName: ", e2);
                        }

                        // A null or empty name leaves the setting unset, so the next run of this
                        // step will request it again.
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        // Update the SettingManager currentValue
                        ClientSettingsManager.getInstance();

                        // Stored under Client_DeviceFriendlyName, the same key checked at the
                        // start of this step.
                        SettingsManager.addSettingNatively("Client_DeviceFriendlyName", name, "onFinished (DeviceName.Callback) -- ");
                        CLogger.log(TAG, Log.VERBOSE, "onFinished (DeviceName.Callback) -- set SM variable {key: Client_DeviceFriendlyName ; value: '" + name + "''}");
                    }
                });
                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR,
                                        "doSetupDeviceNames -- Problem with DeviceName setup: ", e);
                result = false;
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupFirebase() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                result = setupFirebase();
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupFirebase -- " +
                                                                "Problem with firebase setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupIntercom() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
                Intercom.setLogLevel(Log.VERBOSE);

                // The helper is told that setup finished only after both Intercom calls return
                // normally.
                PWIntercomHelper.setAppInitDone();
                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupIntercom -- " +
                                                                "Problem with Intercom setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupLifecycleStuff() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                // The activity tracker feeds the front-activity state, and the delegate set next
                // is what onStart, onStop and onExpired call through.
                registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
                setLifecycleDelegate(this);

                ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupLifecycleStuff -- " +
                                                                "Problem with lifecycle setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupLocationDelegate() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                // Passing true installs the delegate from getLocationDelegate and starts GPS
                // updates when it is non-null. updateLocationDelegate catches its own exceptions,
                // so this step returns true even when that setup fails.
                updateLocationDelegate(true);
                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupLocationDelegate -- " +
                                                                "Problem with Location Delegate setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupMandatoryData() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                result = loadMandatoryData();
            } catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.doSetupMandatoryData -- Problem with DataManager setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupRevenueCat() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                result = setupRevenueCat();

            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupRevenueCat -- " +
                                                                "Problem with RevenueCat setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupSentry() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                // sentryReady turns true only after setupSentry returns, so the uncaught handler
                // and continueShutdown never see a failed setup as ready.
                SentryHelper.setupSentry(this);
                sentryReady = true;

                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupSentry -- " +
                                                                "Problem with Sentry setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupSettingsManager() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                SettingsChangeNotifier manager = ClientSettingsManager.getInstance();

                if (manager == null) {
                    throw new FragmentStateException("doSetupSettingsManager -- " +
                            "getSingleton returned null!");
                }
                // Logging is force-enabled only after the settings singleton is known to exist.
                CLogger.forceEnable();

                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupSettingsManager -- " +
                                                                "Problem with Client Settings Manager", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupUncaughtExceptionHandler() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupUncaughtExceptionHandler -- " +
                                        "Problem setting 'uncaught' exception handler: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupUserAgent() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                startWaitForDeviceStrings();
                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupUserAgent -- " +
                                                                "Problem with UserAgent setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doSetupV1Settings() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                SettingsStore manager = SettingsStore.getInstance();
                // Prefs are loaded first, then the store's record of changed keys is cleared.
                PWSharedSettings.loadPrefs();

                manager.clearChangedKeys();

                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "doSetupV1Settings -- " +
                                                                "Problem with V1Settings setup: ", e);
            }
        }
        return result;
    }

    @Keep
    private boolean doWebviewInit() {
        boolean result = false;

        if (startupErrorIndex == 0) {
            try {
                PWGWebView.initialize();
                result = true;
            }
            catch(Exception e) {
                CLogger.logWithPriority(TAG,
                                        Log.ERROR, "doWebviewInit -- " +
                                        "Problem with webview setup: ", e);
            }
        }
        return result;
    }

    protected static boolean isDeviceNamesSetup() {
        return deviceNamesSetup;
    }

    protected static boolean isDeviceNameRequestPending() {
        return deviceNameRequestPending;
    }

    /**
     * Called from onStop on the non-exit path; if onStart does not stop the timer first, ExitTimer
     * calls onExpired on this object.
     */
    private void startBackgroundTimer() {
        try {
            ExitTimer.start(60, this);
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.startBkgrdTimer -- problem: ", e);
        }
    }

    /**
     * Called at each onStart, so coming back to the foreground cancels any countdown begun at the
     * last onStop.
     */
    private void stopBackgroundTimer() {
        try {
            ExitTimer.stop();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.stopBkgrdTimer -- problem: ", e);
        }
    }

    /**
     * Feeds activity lifecycle events into front-activity tracking, Sentry tags and breadcrumbs,
     * Intercom screen notices and the weak ActivityRegistry.
     */
    private static final class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        private static final String ACTIVITY = "Activity ";

        private String describeActivity(Activity activity) {
            String result = "-null-";

            if (activity != null) {
                result = activity.getClass().getSimpleName();
            }
            return result;
        }

        /**
         * Matches the two Intercom activity class names exactly; any other name is ignored. Called
         * on both create and pause.
         */
        private void handleIntercomScreen(String name) {
            boolean isHelpIntercom = "IntercomHelpCenterActivity".equals(name);
            boolean isMessenger = "IntercomMessengerActivity".equals(name);

            if (isHelpIntercom || isMessenger) {
                PWIntercomHelper helper = PWIntercomHelper.getSingleton();

                if (isHelpIntercom) {
                    helper.onHelpCentreOpened();
                }
                else {
                    helper.onMessengerOpened();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String name = describeActivity(activity);

            CLogger.info(TAG, "onActivityCreated: " + name);
            try {
                // track that this activity has been created
                EvleDorApp.notifyFrontmostActivity(activity, "onActivityCreated: ");
                Sentry.setTag("activity", name);

                handleIntercomScreen(name);
            }
            finally {
                // Inside finally, so the registry still gains the activity when the Sentry or
                // Intercom calls throw.
                ActivityRegistry.addActivity(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            String name = describeActivity(activity);

            CLogger.info(TAG, "onActivityDestroyed: " + name);
            try {
                Sentry.addBreadcrumb(new Breadcrumb(ACTIVITY + name + " was destroyed."));
            }
            finally {
                // Inside finally, so the activity leaves the registry even if the breadcrumb call
                // throws.
                ActivityRegistry.removeActivity(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            String name = describeActivity(activity);

            CLogger.info(TAG, "onActivityPaused: " + name);
            // A pause clears the front activity; the next start or resume sets it again.
            EvleDorApp.notifyFrontmostActivity(null, "onActivityPaused: ");
            Sentry.addBreadcrumb(new Breadcrumb(ACTIVITY + name + " was paused."));

            handleIntercomScreen(name);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String name = describeActivity(activity);

            CLogger.info(TAG, "onActivityResumed: " + name);
            EvleDorApp.notifyFrontmostActivity(activity, "onActivityResumed: ");
            Sentry.addBreadcrumb(new Breadcrumb(ACTIVITY + name + " was resumed."));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            CLogger.info(TAG, "onActivitySaveInstanceState: " + describeActivity(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            CLogger.info(TAG, "onActivityStarted: " + describeActivity(activity));
            EvleDorApp.notifyFrontmostActivity(activity, "onActivityStarted: ");
            Sentry.addBreadcrumb(new Breadcrumb(ACTIVITY + describeActivity(activity) + " was started."));
        }

        @Override
        public void onActivityStopped(final Activity activity) {
            // Stop only adds a breadcrumb and leaves the front activity as the last pause or
            // resume set it.
            Sentry.addBreadcrumb(new Breadcrumb(ACTIVITY + describeActivity(activity) + " was stopped."));
        }
    }

    /**
     * Each step has its own try block, so a failure in one, say AppClient cleanup, does not skip
     * the data wipe, Sentry close or data-manager shutdown. Tracked activities are finished last.
     */
    private void continueShutdown() {
        try {
            AppClient.cleanup();
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "continueShutdown -- problem cleaning up AppClient: ", e);
        }

        try {
            cleanupOnTerminate();
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "continueShutdown -- problem in applicationWillTerminate(): ", e);
        }

        try {
            SentryHelper.closeSentry(isSentryReady());
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "continueShutdown -- problem closing down 'Sentry': ", e);
        }

        try {
            ClientDataManager.getInstance2().shutdown();
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                                      "continueShutdown -- problem closing down 'ClientDataManager': ", e);
        }

        ActivityRegistry.finishAll();
    }

    // Finishes all tracked activities, then kills the process.
    public static void forceExit(Activity activity) {
        // A null activity makes the call a no-op: nothing is finished and the process keeps
        // running.
        if (activity == null) {
            return;
        }

        ActivityRegistry.finishAll();

        // kill the process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Also drops the reference to the wait thread so startWaitForDeviceStrings can start a new
     * one; a thread still running is not stopped.
     */
    public static void resetDeviceIdState() {
        deviceIdRequested = false;
        EvleDorApp.waitThread = null;
    }

    /**
     * Package-level wrapper that gives the wait thread access to the private requestDeviceId.
     */
    static boolean checkDeviceId() {
        // returns true if a device-id request is pending, false otherwise
        return requestDeviceId();
    }
    private static Thread waitThread;

    /**
     * Starts at most one thread per reset. The thread polls isActivityFocused every 200 ms and
     * then calls checkDeviceId once. An interrupt ends the wait early, and the check still runs.
     */
    public static void startWaitForDeviceStrings() {
        final String TAG = "T-waitForDeviceStrings";

        synchronized (threadLock) {
            if (waitThread == null) {
                waitThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // wait until an activity has come to the front
                            CLogger.debugTagged(TAG,"Waiting...");

                            while (!isActivityFocused()) {
                                Thread.sleep(200);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        CLogger.debugTagged(TAG,"Waiting... complete");
                        checkDeviceId();
                    }
                };
                waitThread.start();
            }
            else {
                CLogger.info(EvleDorApp.TAG,"waitForDeviceStrings -- thread already created.");
            }
        }
    }

    private abstract static class ActivityRegistry {
        /**
         * Weak keys let an activity that has been garbage collected drop out of the set without
         * removeActivity.
         */
        static Set activities = Collections.newSetFromMap(new WeakHashMap<>());

        static void addActivity(Activity activity) {
            ActivityRegistry.activities.add(activity);
        }

        /**
         * Finishes every tracked activity, then empties the set.
         */
        static void finishAll() {
            Iterator<Activity> iter = activities.iterator();
            Activity activity;

            while (iter.hasNext()) {
                activity = iter.next();
                activity.finish();
            }
            ActivityRegistry.activities.clear();
        }

        static void removeActivity(Activity activity) {
            ActivityRegistry.activities.remove(activity);
        }
    }

    /**
     * Called from the constructor. Restores every flag to its start value, including 3 device-id
     * retries, and clears the lifecycle delegate, so lifecycle callbacks do nothing until
     * doSetupLifecycleStuff runs.
     */
    protected synchronized void resetState() {
        activityFocused = false;
        frontmostActivityName = null;

        sentryReady = false;

        startupErrorIndex = 0;

        resetDeviceIdState();

        // reset our retry count
        deviceIdRetriesLeft = 3;

        setDeviceNamesSetup(false);
        setDeviceNameRequestPending(false);

        setLifecycleDelegate(null);
    }

    /**
     * Overridable hook; null as written, which leaves AppClient without a rating helper.
     */
    protected AppRatingHelper getAppRatingHelper() {
        return null;
    }

    /**
     * When App_RemoveAllDataOnExit is true, detaches all data observers, removes all data and sets
     * the flag back to false, so each request wipes data once. Failures are logged, not thrown.
     */
    protected void cleanupOnTerminate() {
        try {

            ClientSettingsManager.getInstance();

            boolean remove = SettingsManager.getSettingAsBooleanWithConversion("App_RemoveAllDataOnExit");

            if (remove) {
                DataManager manager = ClientDataManager.getInstance2();

                manager.removeAllObservers();
                manager.removeAll();
                SettingsManager.addSettingNatively("App_RemoveAllDataOnExit", Boolean.FALSE, "PWApp.applicationWillTerminate -- ");
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, "PWApp.applicationWillTerminate -- problem: ", e);
        }
    }

    /**
     * Adds the TaskRef before running the task, and connects the listener only for ServerTask
     * instances. An InternalError from execute is logged as a warning and other exceptions as
     * errors. In both cases the TaskRef stays in the list.
     */
    public static void addTask(BackgroundTask task, final TaskListener listener) {
        // give up if task is null
        if (task == null) {
            CLogger.error(TAG, "PWApp.addTask -- called with 'null' task. Ignoring!");
            return;
        }

        TaskRef ref = new TaskRef(task, listener);

        try {
            getTaskList().add(ref);
            if (task instanceof ServerTask) {
                ServerTask serverTask = (ServerTask)task;

                serverTask.connectToListener(listener);
            }

            task.execute();
        }
        catch(InternalError e) {
            CLogger.logWithPriority(TAG, Log.WARN, "PWApp.addTask -- shutting down; unable to execute task: " + task, e);
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.addTask -- problem: ", e);
        }
    }

    /**
     * Overwrites the stored user agent with a fixed marker string, but only once a device id
     * exists.
     */
    public static void reportInvalidUserAgent() {
        // not ready to report unless we have a deviceId
        SettingsStore store = SettingsStore.getInstance();

        if (!SettingsStore.hasDeviceId()) {
            return;
        }
        store.setUserAgent("INVALID USER AGENT", getAppContext());
    }

    /**
     * Reads the flag through getInstance; returns false when that lookup throws.
     */
    public static boolean isUserExiting() {
        boolean result = false;

        try {
            EvleDorApp myApp = getInstance();

            result = myApp.getUserExiting();
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "userExiting -- problem: ", e);

        }
        return result;
    }

    /**
     * Lets the next onStop take the background-timer path instead of the exit path.
     */
    public void clearUserExiting() {
        setUserExiting(false);
    }

    /**
     * Also sets thread avoidance, so shouldAvoidThreadCreation returns true at once, before onStop
     * runs.
     */
    public static void signalUserExiting() {
        try {
            EvleDorApp myApp = getInstance();

            myApp.setThreadCreationAvoided(true);
            myApp.setUserExiting(true);
        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.signalUserExiting -- problem: ", e);

        }
    }

    /**
     * Starts as true so a failure while reading the flags errs toward avoiding threads; otherwise
     * true when either flag is set.
     */
    public static boolean shouldAvoidThreadCreation() {
        boolean result = true;
        EvleDorApp myApp = getInstance();

        try {
            boolean isExiting = isUserExiting();
            boolean avoidCreation = myApp.isThreadCreationAvoided();

            result = avoidCreation || isExiting;
            CLogger.log(TAG, Log.VERBOSE, "PWApp.avoidingThreadCreation -- userExiting: " + isExiting + " ; avoidCreation: " + avoidCreation);

        } catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.avoidingThreadCreation -- problem: ", e);

        }
        return result;
    }

    /**
     * LifecycleDelegate callback that onStart uses for foreground work.
     */
    @Override
    public void clear() {
        handleForeground();

        CLogger.log(TAG,Log.VERBOSE, "PWApp.notifyForegrounded -- Done");
    }

    /**
     * LifecycleDelegate callback that onStop uses when the user is not exiting.
     */
    @Override
    public void release() {
        enterBackground();

        CLogger.log(TAG,Log.VERBOSE, "PWApp.notifyBackgrounded -- Done");
    }

    /**
     * ExitTimer callback that only logs whether the timer is still running.
     */
    @Override
    public void onStopped() {
        CLogger.log(TAG, Log.VERBOSE, "PWApp.exitTimerStopped -- running? " + ExitTimer.isRunning());
    }
    
    /**
     * Stops timers and the FCM register task, and unregisters the network callback. It stores
     * Internal_GPSBackgrounded as true when location is available, which handleForeground reads
     * later. Each part has its own try block.
     */
    private void enterBackground() {
        // set app state
        appState = AppState.BACKGROUND;

        // shutdown timers
        try {
            AppClient.stopTimers();
            FCMUtils.cancelRegisterTask();
        }
        catch(Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, "enterBackground -- problem stopping timers/tasks: ", e);
        }
        // shutdown networking
        try {
            unregisterNetwork();
        }
        catch(Exception e) {
            SentryLogger.logWithPriority(TAG,Log.ERROR, "enterBackground -- problem with networking: ", e);
        }

        try {
            BaseLocnDelegate locnDelegate = getLocationDelegate();

            if (locnDelegate != null) {
                // remember this so GPS can be restored once we go back to foreground
                if (locnDelegate.isAvailable()) {
                    SettingsManager.addSettingNatively("Internal_GPSBackgrounded", Boolean.TRUE, "enterBackground");
                }

                locnDelegate.setTracking(true);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, "enterBackground -- problem stopping GPS: ", e);
        }

        CLogger.log(TAG,Log.ERROR, "enterBackground -- shutdown timers/tasks/networking/gps");
    }

    /**
     * Reached through reset, on a user exit at onStop, and through onExpired. The argument is not
     * read, so both paths run the full shutdown and then the delayed kill.
     */
    @Override
    public void setEnabled(boolean enabled) {
        continueShutdown();
        CLogger.log(TAG, Log.VERBOSE, "PWApp.notifyExiting -- Done");

        exitWithDelay();
    }

    @Override
    public void reset() {
        setEnabled(false);
    }

    // Kills the process from a background task, started after a short delay on the main thread.
    private void exitWithDelay() {
        final class ExitTask extends BackgroundTask {
            private final String classname = ExitTask.class.getSimpleName();

            @Override
            public Object doInBackground(Object paramValue){
                // The parameter is cast to Void and then ignored.
                return sleepOneSecond((Void)paramValue);
            }

            @Override
            public String getClassname(){
                return classname;
            }

            // Used to simulate background work that takes some time to complete.
            public Void sleepOneSecond(Void notUsed){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // noop
                }
                return null;
            }

            protected void exitNow(Void notUsed) {
                CLogger.log("exit -- ", Log.ERROR, "Exiting now!");

                // kill the process
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            protected void onPostExecute(Object paramValue2){
                // Runs once the background sleep completes and kills the process.
                exitNow((Void)paramValue2);
            }

            @Override
            protected boolean timingEnabled() {
                return true;
            }
        }
        final ExitTask task = new ExitTask();

        Handler handler = EvleDorApp.getMainHandler();

        // without a handler, run the task immediately
        if (handler == null) {
            task.execute();
            return;
        }
        handler.postDelayed(() -> task.execute(), 5000);
    }

    protected LifecycleDelegate getLifecycleDelegate() {
        return lifecycleDelegate;
    }

    protected void setupHook() {
        // noop
    }

    /**
     * Overridable; callers check for null, so a subclass returning null turns off the location
     * parts of startup and lifecycle handling.
     */
    protected BaseLocnDelegate getLocationDelegate() {
        return DefaultLocnDelegate.getInstance();
    }

    /**
     * Clears thread avoidance, resumes timers, re-registers the network callback and starts
     * tracking. When enterBackground left Internal_GPSBackgrounded true, the flag is reset to
     * false. Each part has its own try block, so one failure does not skip the rest.
     */
    protected void handleForeground() {
        appState = AppState.FOREGROUND;

        // startup timers
        try {
            getInstance().setThreadCreationAvoided(false);
            AppClient.resumeTimers();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, "PWApp.applicationDidBecomeActive -- Problem starting update timer: ", e);
        }

        // startup networking
        try {
            registerNetwork();
        }
        catch(Exception e) {
            SentryLogger.logWithPriority(TAG,Log.ERROR, "PWApp.applicationDidBecomeActive -- problem with networking: ", e);
        }

        // start tracking
        try {
            Tracking.startWithCurrentActivity();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, "PWApp.applicationDidBecomeActive -- problem with Tracking: ", e);
        }

        // restart GPS if needed
        try {
            boolean wasBackgrounded = SettingsManager.getSettingAsBooleanWithConversion("Internal_GPSBackgrounded");

            LocationDelegate locnDelegate = getLocationDelegate();

            if (locnDelegate != null) {
                if (wasBackgrounded) {
                    SettingsManager.addSettingNatively("Internal_GPSBackgrounded", Boolean.FALSE, "PWApp.applicationDidBecomeActive");

                    locnDelegate.isTracking();
                }
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.applicationDidBecomeActive -- problem:", e);
        }
    }

    /**
     * Entry point for the activity tracker; passes straight through to setFrontmostActivity.
     */
    static void notifyFrontmostActivity(Activity activity, String callerInfo) {
        setFrontmostActivity(activity, callerInfo);
    }

    private void setUserExiting(boolean value) {
        userExiting = value;
    }

    /**
     * Installs the location delegate and starts GPS updates, or stops them and removes the delegate.
     */
    private void updateLocationDelegate(boolean reset) {
        // Every exception, including one from getInstance, is logged here and not rethrown.
        try {
            LocationHelper  locnHelper = LocationHelper.getInstance();

           if (reset) {
                // set the new delegate
                BaseLocnDelegate delegate = getLocationDelegate();

                LocationHelper.setDelegate(delegate);

                if (delegate != null) {
                    locnHelper.startGPSUpdates();
                }
            }
            else {
                // remove the old delegate
                locnHelper.stopGPSUpdates(false);
                LocationHelper.setDelegate(null);
            }

        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateLocationDelegate -- Problem with LocationDelegate: ", e);
        }
    }

    /**
     * Runs the setup steps in a fixed order in which later steps rely on earlier ones, for
     * instance AppClient observing the already-started data manager. Example: if doSetupContext
     * fails, startupErrorIndex becomes 2 and every later doSetup* returns false at once. Their
     * codes are not stored because the index is already set, and exitWithDelay ends the process.
     */
    @Override
    public void onCreate() {
        boolean isDebugBuild = false;

        super.onCreate();

        startupErrorIndex = 0;

        if (!doSetupUncaughtExceptionHandler() && (startupErrorIndex == 0)) {
            startupErrorIndex = 1;
        }

        if (!doSetupContext() && (startupErrorIndex == 0)) {
            startupErrorIndex = 2;
        }

        if (!doSetupLifecycleStuff() && (startupErrorIndex == 0)) {
            startupErrorIndex = 4;
        }

        // setupHook runs whatever the startup state, and does nothing unless a subclass overrides
        // it.
        setupHook();

        if (!doWebviewInit() && (startupErrorIndex == 0)) {
            startupErrorIndex = 5;
        }

        if (!doSetupSettingsManager() && (startupErrorIndex == 0)) {
            startupErrorIndex = 6;
        }

        // Stays null when V1 settings setup fails; it is only used by the debug-build check below.
        SettingsStore settingsStore = null;

        if (!doSetupV1Settings()) {
            if (startupErrorIndex == 0) {
                startupErrorIndex = 7;
            }
        }
        else {
            settingsStore = SettingsStore.getInstance();
        }

        // Obtain the device name and assign to a SettingsManager variable for access by any component in the app
        if (!doSetupDeviceNames() && (startupErrorIndex == 0)) {
            startupErrorIndex = 8;
        }

        // Version info is logged even after a failed step; a failure here is only logged and sets
        // no code.
        try {
            VersionInfo vi = VersionInfo.getVersionInfo(getAppContext());
            isDebugBuild = AppUtils.isDebuggable(getAppContext());
            CLogger.unconditionalInfo(TAG, "### --- EvleDorApp has started. Version Info: code=" + vi.versionCode + " ; name=" + vi.versionName + " ; debug-build=" + isDebugBuild + " --- ###");

        } catch (Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, "ERROR: Problem displaying version info: ", e);
        }


        // The device strings are awaited on a background thread, so this step returns true as soon
        // as that thread is started or found to exist.
        if (!doSetupUserAgent() && (startupErrorIndex == 0)) {
            startupErrorIndex = 9;
        }

        if (!doSetupSentry() && (startupErrorIndex == 0)) {
            startupErrorIndex = 10;
        }

        if (!doSetupDataManager() && (startupErrorIndex == 0)) {
            startupErrorIndex = 11;
        }

        if (!doSetupMandatoryData() && (startupErrorIndex == 0)) {
            startupErrorIndex = 12;
        }

        if (!doSetupFirebase() && (startupErrorIndex == 0)) {
            startupErrorIndex = 13;
        }

        if (!doSetupIntercom() && (startupErrorIndex == 0)) {
            startupErrorIndex = 14;
        }

        if (!doSetupAppClient() && (startupErrorIndex == 0)) {
            startupErrorIndex = 15;
        }

        if (!doSetupLocationDelegate() && (startupErrorIndex == 0)) {
            startupErrorIndex = 16;
        }

        if (!doSetupAppRating() && (startupErrorIndex == 0)) {
            startupErrorIndex = 17;
        }

        if (!doSetupAppsFlyer() && (startupErrorIndex == 0)) {
            startupErrorIndex = 18;
        }

        if (!doSetupRevenueCat() && (startupErrorIndex == 0)) {
            startupErrorIndex = 19;
        }

        // Debug builds check that markNeedsSaving makes the store dirty, then clear the changes
        // and reload prefs. RuntimeExceptions are rethrown out of onCreate; other exceptions are
        // only logged.
        if (isDebugBuild) {
            try {
                // test the V1 settings
                settingsStore.markNeedsSaving();
                if (!settingsStore.isDirty()) {
                    throw new UtilException("V1 Settings should require saving, but apparently didn't change!");
                }
                settingsStore.clearChangedKeys();
                PWSharedSettings.loadPrefs();
            }
            catch(RuntimeException e) {
                throw e;
            }
            catch(Exception e) {
                CLogger.unconditionalInfoWithThrowable(TAG, "Settings problem: ", e);
            }
        }

        // take note of startup issues
        if (startupErrorIndex != 0) {
            SentryLogger.warn(TAG, "PWApp.onCreate -- Exiting because of one or more startup issues; index was: " + startupErrorIndex);

            exitWithDelay();
        }
        else {
            showAppRating();
        }
    }

    protected void showAppRating() {
        // Null unless doSetupAppRating received a helper from an overridden getAppRatingHelper.
        AppRatingHelper appRatingHelper = AppClient.getAppRatingHelper();

        if (appRatingHelper != null) {
            appRatingHelper.appLaunched();
        }
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        // Gives CameraX the default Camera2 configuration.
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).build();
    }

    /**
     * Hook returning true, so its startup step (code 18) passes unless a subclass overrides it.
     */
    public boolean setupAppsFlyer() {
        return true;
    }

    /**
     * Hook returning true, so its startup step (code 13) passes unless a subclass overrides it.
     */
    public boolean setupFirebase() {
        return true;
    }

    /**
     * Hook returning true, so its startup step (code 19) passes unless a subclass overrides it.
     */
    public boolean setupRevenueCat() {
        return true;
    }

    /**
     * Returns the manager's fetch result; false, including after a caught exception, makes
     * onCreate record code 12.
     */
    public boolean loadMandatoryData() {
        boolean     result = false;

        try {
            ClientDataManager manager = ClientDataManager.getInstance2();

            result = manager.fetchMandatoryData();
        }
        catch(Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWApp.loadMandatoryData -- Problem loading manditory data: ", e);
        }
        return result;
    }

    /* LifeCycle Callbacks */
    /**
     * Indicate that the app is entering the foreground (onStart). Global app changes are made here.
     */
    @Override
    public void onStart(final LifecycleOwner owner) {
        // Stopping the timer first means a quick return to the app cancels the shutdown countdown,
        // before foreground work runs through the delegate and app state is refreshed.
        stopBackgroundTimer();

        LifecycleDelegate delegate = getLifecycleDelegate();

        if (delegate != null) {
            delegate.clear();
        }
        refreshAppState();
    }

    /**
     * Indicate that the app is entering the background (onStop).  Global app changes are made here.
     */
    @Override
    public void onStop(final LifecycleOwner owner) {
        // get a handle on the activity-lifecycle delegate if one was set
        LifecycleDelegate delegate = getLifecycleDelegate();

        // A null delegate is only logged; the branches below still set thread avoidance or start
        // the timer.
        if (delegate == null) {
            CLogger.log(TAG, Log.ERROR, "onStop -- No delegate set!?");
        }

        // check if coming to the background after 'exit'
        if (isUserExiting()) {
            // do not allow anything to initiated due to a backgrounding event
            getInstance().setThreadCreationAvoided(true);

            if (delegate != null) {
                // reset calls setEnabled(false), which runs the full shutdown and the delayed
                // kill.
                delegate.reset();
            }
        }
        else {
            // start the exit timer in case the user does not return
            startBackgroundTimer();

            // release session -- we are now in the background
            if (delegate != null) {
                // release runs enterBackground, stopping timers, networking and location work
                // while the exit timer counts down.
                delegate.release();
            }
        }
    }

    /**
     * Called when the exit timer has expired; asks the delegate, on the main thread, to exit.
     */
    @Override
    public void onExpired() {
        // Posts setEnabled(true) to the main thread so the shutdown and delayed kill run there.
        // The delegate is read once before posting, and a null delegate makes the posted task do
        // nothing.
        try {
            CLogger.log(TAG, Log.ERROR, "PWApp.exitTimerExpired -- transition from background state to exiting");

            // get a handle on the activity-lifecycle delegate if one was set
            LifecycleDelegate delegate = getLifecycleDelegate();

            Handler handler = EvleDorApp.getMainHandler();

            if (handler != null) {
                // use the handler to insure that the delegate runs on the main thread
                handler.post(() -> {
                    if (delegate != null) {
                        delegate.setEnabled(true);
                    }
                });
            }
            else {
                CLogger.log(TAG, Log.ERROR, "PWApp.exitTimerExpired -- failed to get a handler to post!");
            }
        } catch(Exception e) {
            CLogger.logWithPriority(TAG,Log.ERROR, "PWApp.exitTimerExpired -- problem: ", e);

        }
    }
}
