package com.evledor.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.evledor.client.account.TrackingDialogFragment;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.DescribedTask;
import com.evledor.task.SerialTaskQueue;
import com.evledor.util.AppsFlyerHelper;
import intercept.ActivityInterceptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A class that wraps the AppsFlyer tracker to enable it to be notified of
 * certain events in the apps lifecycle.
 *
 */
public abstract class Tracking {

    private static final String TAG = "Tracking";

    //setting keys...
    private static final String DIALOG_PRESENTED_KEY = "Tracking_AppsFlyerDialogPresented";

    private static final String TRACKING_ENABLED_KEY = "Tracking_AppsFlyerEnabled";

    //max no. of events we'll hold in queue, if needs be
    private static final int mMaxSavedEvents = 20;

    /**
     * Start state shared by all callers. It moves from START_REQUESTED to STARTED or FAILED, and
     * ResetStateTask moves FAILED back to WAITING.
     */
    private static volatile AFStartState startState = AFStartState.UNKNOWN;

    private static volatile boolean afConfigured = false;

    private static volatile boolean dialogPending = true;

    private static volatile boolean sdkStarted;

    private static Map extraParams = null;

    private static volatile ResetStateTask resetTask;

    private static final Object startLock = new Object();

    /**
     * Maps event name to parameters, held until the SDK has started; emptied only by reset().
     */
    private static ArrayMap queuedEvents = new ArrayMap();

    /**
     * Maps event name to the number of confirmed sends. Registration and login stay at 1 and are
     * used to drop duplicates.
     */
    private static ArrayMap eventCounts = new ArrayMap();

    private static PurchaseClient purchaseClient = null;

    private static boolean observingTransactions = false;

    /**
     * Enum to control the tracking scheme.
     */
    @Keep
    public enum AFAuthState {
        UNKNOWN(0), NOT_PRESENTED(1), PRESENTING(2), DENIED(3), ALLOWED(4);

        /**
         * ctor
         * 
         * @param value
         */
        private AFAuthState(int value) {
            this.code = value;
        }

        boolean isAllowed() {
            return ALLOWED.code == this.code;
        }

        /**
         * Helper method
         * 
         * @return true if not allowed to track.
         */
        boolean isDenied() {
            return DENIED.code == this.code;
        }

        /**
         * Helper method
         * 
         * @return true if the tracking dialog is currently being presented.
         */
        boolean isPresenting() {
            return PRESENTING.code == this.code;
        }

        public final int code;
    }


    /**
     * Enum to control start request state
     */
    @Keep
    public enum AFStartState {

        UNKNOWN(0), INITIALIZED(1),

        WAITING(2), ERROR(3),

        ANONYMOUS(5), START_REQUESTED(6), STARTED(7), FAILED(8), DISABLED(9);

        /**
         * ctor
         * 
         * @param value
         */
        private AFStartState(int value) {
            this.code = value;
        }


        public final int code;


        /**
         * Returns matching StartState for given code int; else, UNKNOWN.
         * 
         * @param code
         * @return
         */
        public static AFStartState valueOf(int code) {
            // This overloads the enum's built-in valueOf(String). Codes skip 4, so valueOf(4) or
            // any other unknown code gives UNKNOWN instead of throwing.
            for (final AFStartState value : AFStartState.values()) {
                if (code == value.code) {
                    return value;
                }
            }

            return UNKNOWN;
        }
    }


    /**
     * Helper method, called whenever Tracking should be started/restarted...
     */
    public static void startWithCurrentActivity() {
        // A null user id makes configureAndStart read it from settings; with no current activity
        // the state becomes WAITING.
        Tracking.configureAndStart(EvleDorApp.getCurrentActivity(), null);
    }


    /**
     * Track app has been logged in
     * 
     * @param intercomUserId
     *            the user identifier as defined in Intercom
     */
    public static void trackLogin(String intercomUserId) {
        final String localTag = TAG + ".loggedIn -- ";

        // Only null is rejected; an empty id is put in the map and sent.
        if (null == intercomUserId) {
            CLogger.log(TAG, Log.ERROR, localTag + "intercomUserId is null. Exiting!");
            return;
        }

        final Map eventParams = new HashMap();
        eventParams.put("af_login", true);
        eventParams.put("af_customer_user_id", intercomUserId);
        Tracking.askForPermissionThenTrackEvent("af_login", eventParams);
    }


    /**
     * Helper mehod; configures/creates and shows the user with tracking
     * permissions.
     * 
     * @return true if the dialog was presented, else false.
     */
    private static boolean showAuthDialog() {
        final String localTag = TAG + ".makeAndShowAuthDialog -- ";

        // Every requireNonNull failure is caught below, so this method does not throw; it logs and
        // returns false.
        try {
            final Context context = EvleDorApp.getAppContext();
            Objects.requireNonNull(context, "context is null");

            final Resources resources = context.getResources();
            Objects.requireNonNull(resources, "resources is null");

            final String title = resources.getString(R.string.tracking_dialog_title);
            Objects.requireNonNull(title, "trackingTitle was null");

            //build up the dialog body text for localization
            final String message1 = resources.getString(R.string.tracking_dialog_message_1);
            Objects.requireNonNull(message1, "message1 was null");

            final String message2 = resources.getString(R.string.tracking_dialog_message_2);
            Objects.requireNonNull(message2, "message2 was null");

            //add h/r between message1 and 2...
            final String message = message1 + "\n\n" + message2;

            final TrackingDialogFragment dialog = TrackingDialogFragment.makeTrackingDialog(title, message);

            //OK... show the dialog
            if (null != dialog) {
                final FragmentActivity activity = EvleDorApp.getCurrentAppCompatActivity();
                Objects.requireNonNull(activity, "activity was null");

                //this will ensure the users's tracking preferences are respected
                //on first go...
                dialog.show(activity.getSupportFragmentManager(), "tracking-dialog");
                return true;
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem: ", e);
        }

        return false;
    }


    /**
     * Count of queued events.
     * 
     * @return
     */
    private static int queuedEventCount() {
        return ((null == queuedEvents) ? 0 : queuedEvents.size());
    }


    /**
     * Track paywall viewed
     * 
     * @param userId
     *            the app user's identifier as defined in Intercom.
     * @param contentId
     *            the id of the offering, etc. in RevenueCat
     */
    public static void trackPaywallViewed(String userId, String contentId) {
        final String localTag = TAG + ".paywallviewed-- ";

        if (null == userId) {
            CLogger.log(TAG, Log.ERROR, localTag + "intercomUserId is null. Exiting!");
            return;
        }

        // A null contentId is still put in the map and sent.
        final Map eventParams = new HashMap();
        eventParams.put("af_customer_user_id", userId);
        eventParams.put("af_content_id", contentId);

        Tracking.askForPermissionThenTrackEvent("revenuecat_paywall_viewed", eventParams);
    }


    /**
     * Helper method, called whenever Tracking is enabled, pauses are finished,
     * etc.
     * 
     * @return
     */
    private static boolean processWaitingEvents() {
        final String localTag = TAG + ".processWaitingEvents -- ";

        // This locks Tracking.class, the same monitor as the static synchronized trackEvent and
        // configureAndStart, so the nested calls re-enter rather than block.
        synchronized (Tracking.class) {
            if (isSdkStarted()) {
                final Activity activity = EvleDorApp.getCurrentActivity();
                // With no front activity nothing is sent and false is returned; the events stay
                // queued.
                if (null == activity) {
                    CLogger.log(TAG, Log.WARN, localTag + "no front activity. Igoring!");
                    return false;
                }

                int queued = queuedEventCount();
                String eventName;
                Map eventParams;

                for (int ii = 0; ii < queued; ++ii) {
                    try {
                        eventName = (String) queuedEvents.keyAt(ii);
                        if (TextUtils.isEmpty(eventName)) {
                            continue;
                        }

                        eventParams = (Map) queuedEvents.get(eventName);
                        if (null != eventParams) {
                            Tracking.trackEvent(activity, eventName, eventParams);
                        }
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem: ", e);
                    }
                }

                return true;
            } else {
                CLogger.log(TAG, Log.WARN, localTag + "called but NOT started. Igoring!");
            }
        }

        return false;
    }


    /**
     * Queue up an event to be sent when tracking is active again.
     * 
     * @param eventName
     * @param eventData
     */
    private static void queueEvent(String eventName, Map eventData) {
        final String localTag = TAG + ".queueEvent -- ";

        try {
            // Entries are keyed by event name, so a second event with the same name replaces the
            // earlier parameters. The 20-entry limit is checked before put, so once 20 names are
            // held even a replacement of an existing name is dropped.
            if (queuedEventCount() < mMaxSavedEvents) {
                queuedEvents.put(eventName, eventData);

            } else {
                CLogger.log(TAG, Log.DEBUG, localTag + "Too many saved events; DISCARDING eventName: " + eventName);
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem queuing event: ", e);
        }

    }


    /**
     * Track app has been registered
     * 
     * @param intercomUserId
     *            the user identifier as defined in Intercom
     */
    public static void trackRegistered(String intercomUserId) {
        final String localTag = TAG + ".registered -- ";

        if (null == intercomUserId) {
            CLogger.log(TAG, Log.ERROR, localTag + "intercomUserId is null. Exiting!");
            return;
        }

        final Map eventParams = new HashMap();
        eventParams.put("af_success", true);
        eventParams.put("af_login", true);
        eventParams.put("af_customer_user_id", intercomUserId);
        Tracking.askForPermissionThenTrackEvent("af_complete_registration", eventParams);
    }


    /**
     * Flags start as requested and makes the request to AppsFlger...
     * 
     * @param afslInstance
     * @param context
     * @param customerId
     */
    private static void requestStart(AppsFlyerLib afslInstance, Context context, String customerId) {
        final String localTag = TAG + ".requestStart -- ";

        // START_REQUESTED, STARTED and FAILED all block a new request. After FAILED, only
        // ResetStateTask moving the state to WAITING opens it again.
        if (isStartInProgress()) {
            CLogger.log(TAG, Log.ERROR, localTag + "previously called");
            return;
        }

        // Cleared before the request, so configureAndStart and askForPermissionThenTrackEvent
        // treat the SDK as not running until onSuccess sets it again.
        sdkStarted = false;

        try {
            final int anon = Tracking.getAnonymizationMode();
            // An undecided user (-1) gets no start request, and the start state is left as it was.
            if (anon < 0) {
                return;
            } else {
                //apply/configure Tracking param flags...
                Tracking.configureSdk(afslInstance, context, customerId);

                final AppsFlyerRequestListener afslLsr = new AppsFlyerRequestListener() {

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        try {
                            Tracking.setSdkStarted(false);

                            CLogger.log(Tracking.getTag(), Log.ERROR,
                                    "AFRL.onError -- failed; code=" + errorCode + " ; error=" + errorDesc);

                            Tracking.setStartState(AFStartState.FAILED);
                            // Nothing is sent here, because processWaitingEvents only sends while
                            // sdkStarted is true and it was just cleared. Queued events stay for a
                            // later start.
                            Tracking.processQueue();

                        } catch (Exception xx) {
                            CLogger.log(Tracking.getTag(), Log.ERROR, "AFRL.onError -- problem: ");
                        }
                    }


                    @Override
                    public void onSuccess() {
                        try {
                            // sdkStarted and STARTED are set before processQueue because
                            // processWaitingEvents and trackEvent both need them before they send.
                            Tracking.setSdkStarted(true);
                            Tracking.setStartState(AFStartState.STARTED);
                            Tracking.processQueue();

                        } catch (Exception xx) {
                            CLogger.log(Tracking.getTag(), Log.ERROR, "AFRL.onSuccess -- problem: ");
                        }

                        // The purchase client is created 500 ms later on the UI handler. Until
                        // then startObservingTransactions returns early because purchaseClient is
                        // still null. With no UI handler, it is not created from here.
                        final Runnable impl = () -> Tracking.ensurePurchaseConnector();

                        final Handler mainHandler = AppUtils.getMainHandler();
                        if (null != mainHandler) {
                            mainHandler.postDelayed(impl, 500);
                        }
                    }
                };

                //reflect sdk start initiated...
                Tracking.setStartState(AFStartState.START_REQUESTED);
                // The state is set to START_REQUESTED before start(), so a listener callback, even
                // one made during this call, leaves STARTED or FAILED as the final state and is
                // not overwritten.
                afslInstance.start(context, AppsFlyerHelper.getAppsFlyerKey(), afslLsr);

                CLogger.debugTagged(TAG, localTag + "appsflyer start() called");
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem: ", e);

            //try and process any waiting events, if possible...
            Tracking.processWaitingEvents();
        }
    }


    /**
     * Resets state if configuration changes; else you may end up with a warning
     * when calling configureAndStart()
     */
    public static void reset() {
        //dump event/stats and reinitialize 
        Tracking.dumpEventStats();
        // Clearing comes after the dump so the final counts reach the log first. Clearing the
        // counts also lets registration and login be sent again.
        Tracking.clearQueuedEvents();
        Tracking.clearEventCounts();

        Tracking.sdkStarted = false;
        Tracking.startState = AFStartState.UNKNOWN;
        Tracking.afConfigured = false;
        // This only drops the reference; it does not stop a task already posted.
        Tracking.resetTask = null;
        Tracking.observingTransactions = false;

        //need to show the user the dialog again after a reset...
        Tracking.dialogPending = true;
    }


    /**
     * @param state
     */
    public static AFStartState setStartState(AFStartState state) {
        // Returns the state now held so callers can set it and return it in one statement.
        if (null == Tracking.startState) {
            Tracking.startState = AFStartState.UNKNOWN;
        } else {
            Tracking.startState = state;
        }

        return Tracking.startState;
    }


    /**
     * Creates the purchase client, if not yet created.
     */
    private static void setupPurchaseConnector() {
        final String localTag = TAG + ".setupPurchaseConnector -- ";

        // The client is created once. If construction throws, purchaseClient stays null and a
        // later call tries again.
        if (null != Tracking.purchaseClient) {
            return;
        }

        try {
            final Context context = EvleDorApp.getAppContext();

            // Google Play store, logging subscriptions and in-app purchases, with sandbox off.
            Tracking.purchaseClient = new PurchaseClient.Builder(context, Store.GOOGLE)
                .logSubscriptions(true)
                .autoLogInApps(true).setSandbox(false).build();

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem: ", e);
        }
    }


    /**
     * If transactions has not been started...
     */
    public static void startObservingTransactions() {
        final String localTag = TAG + ".startObservingTransactions -- ";

        // Does nothing until STARTED and until the purchase client exists, which is created 500 ms
        // after a successful start.
        if (!isStarted())
            return;

        if (Tracking.purchaseClient == null) {
            CLogger.log(TAG, Log.ERROR, localTag + "Purchase client is null!");
            return;
        }

        // Already observing is only logged; the start call still goes ahead.
        if (Tracking.observingTransactions) {
            CLogger.log(TAG, Log.ERROR, localTag + "already started. Did you forget to stop? (continuing)");
        }

        try {
            Tracking.purchaseClient.startObservingTransactions();
            Tracking.observingTransactions = true;

        } catch (Exception x) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem: ", x);
        }
    }


    /**
     * @return
     */
    public static boolean isStartRequested() {
        return (AFStartState.START_REQUESTED == Tracking.startState);
    }


    /**
     * 
     * @return
     */
    public static boolean isStartInProgress() {
        //show user if start has been request, has started or if it failed to
        //start
        return (isStartRequested() || isStarted() || isFailed());
    }


    /**
     * Stop transaction observation...
     */
    public static void stopObservingTransactions() {
        final String localTag = TAG + ".stopObservingTransactions -- ";

        if (!isStarted())
            return;

        if (Tracking.purchaseClient == null) {
            CLogger.log(TAG, Log.ERROR, localTag + "Purchase client is null!");
            return;
        }

        // Stopping without a start is only logged; the stop call still goes ahead.
        if (!Tracking.observingTransactions) {
            CLogger.log(TAG, Log.ERROR, localTag + "did not start observing! (continuing)");
        }

        try {
            Tracking.purchaseClient.stopObservingTransactions();
            Tracking.observingTransactions = false;

        } catch (Exception x) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem: ", x);
        }
    }


    /**
     * AppsFlyer event tracking method. Removes the customer id when the user
     * is anonymized, starts tracking if needed, discards duplicate
     * registration/login events and logs the event.
     *
     * @param context
     *            Application context.
     * @param eventName
     *            Event name.
     * @param eventValues
     *            Additional values that can be attached to event.
     */
    private static synchronized void trackEvent(final Context context, final String eventName,
        final Map eventValues) {
        final String localTag = TAG + ".trackEvent -- ";

        //enforce user anonymity...
        if (0 != getAnonymizationMode() && null != eventValues) {
            // Any mode other than 0, including -1 for undecided, strips the customer id. This
            // changes the caller's map, which for queued events is the same object held in
            // queuedEvents.
            eventValues.remove("af_customer_user_id");
        }

        try {
            // configureAndStart returns the current state at once when the SDK already runs. Only
            // a STARTED result lets the event through; anything else discards it instead of
            // queuing it.
            AFStartState configResult = Tracking.configureAndStart(context, null);
            if (AFStartState.STARTED == configResult) {
                //apply registration or login counting rule
                if (isRegistrationOrLogin(eventName)) {
                    if (null != eventCounts) {
                        // eventCounts is written only in onSuccess, so this check sees only
                        // registrations or logins already confirmed sent. It is cleared only by
                        // reset().
                        if (eventCounts.containsKey(eventName)) {
                            CLogger.log(TAG, Log.ERROR, "discarding duplicate event: " + eventName);
                            return;
                        }
                    }
                }

                //log the event
                AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        CLogger.debugTagged(TAG, localTag + eventName + " event sent successfully");
                        if (null != getEventCounts()) {
                            final boolean counted = isCountedEvent(eventName);
                            // The first success stores 1. Later successes increment only for other
                            // events, so af_login stays at 1 while three successful paywall views
                            // reach 3.
                            int count = (Integer) getEventCounts().getOrDefault(eventName, 0);

                            if (0 == count) {
                                getEventCounts().put(eventName, 1);

                            } else {
                                if (!counted) {
                                    getEventCounts().put(eventName, ++count);
                                }
                            }
                        }
                    }


                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        CLogger.log(TAG, Log.ERROR,
                            "Event failed to be sent:\n" + "Error code: " + errorCode + "\n" + "Error description: "
                                + errorDesc);

                    }
                });

            } else {
                CLogger.log(TAG, Log.ERROR, localTag + "tracking NOT started, discarding event: " + eventName
                    + "; startState: " + configResult);
            }

        } catch (Exception wtf) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem; discarding event: " + eventName + " ", wtf);
        }
    }


    /**
     * Sets additional name-value pairs for tracking.
     *
     * @param extraParams
     *            - a map of name-value pairs to track
     */
    public static void setExtraParams(Map extraParams) {
        Tracking.extraParams = extraParams;
    }


    /**
     * @return
     */
    private static boolean isAuthorized() {
        final AFAuthState authState = getAuthState();

        // True once the user has answered the dialog either way. A denial still counts, because
        // events are then sent with the user anonymized rather than dropped.
        return authState.isAllowed() || authState.isDenied();
    }


    static String getTag() {
        return TAG;
    }


    static ArrayMap getEventCounts() {
        return eventCounts;
    }


    static void setResetTask(ResetStateTask task) {
        Tracking.resetTask = task;
    }


    static void setSdkStarted(boolean value) {
        Tracking.sdkStarted = value;
    }


    /**
     * Method used to enforce counting rule only.
     * 
     * @return TRUE if the event is counted only once, else false.
     */
    static boolean isCountedEvent(String evtName) {
        return isRegistrationOrLogin(evtName);
    }


    /**
     * Called from task to present dialog...
     */
    static boolean showAuthDialogFromTask() {
        return showAuthDialog();
    }


    /**
     * Called to push queued events through after a start attempt.
     * 
     * @return
     */
    static boolean processQueue() {
        return processWaitingEvents();
    }


    /**
     * Sets up the purchase connector.
     */
    static void ensurePurchaseConnector() {
        Tracking.setupPurchaseConnector();
    }


    /**
     * Internal method, track event *with* name/params specified...
     * 
     * @param context
     * @param eventName
     * @param eventParams
     */
    static void trackEventNow(final Context context, final String eventName, final Map eventParams) {
        Tracking.trackEvent(context, eventName, eventParams);
    }


    /**
     * @param app
     */
    private static void configureSdk(AppsFlyerLib app, final Context context, String customerId) {
        final String localTag = TAG + ".afConfigureSDK -- ";

        // Configuration runs once. A later change in the user's answer is applied only after
        // reset() clears afConfigured.
        if (afConfigured) {
            return;
        }

        try {
            //get anonymization for AF...
            final int mode = getAnonymizationMode();
            // Mode 1 (denied) anonymizes the user and drops the customer id before it is logged.
            // Mode -1 never gets here because requestStart returns first, so the else branch
            // serves mode 0.
            if (1 == mode) {
                app.anonymizeUser(true);
                app.setCollectAndroidID(false);
                app.setCollectIMEI(false);

                //remove CID...
                customerId = null;

            } else {
                //NOTE: allows cid to be set...
                app.anonymizeUser(false);
            }

            app.setCustomerIdAndLogSession(customerId, context);

            // Set only after every call above succeeds. A failure leaves it false, so the next
            // start request configures again.
            afConfigured = true;

        } catch (Exception x) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem: ", x);

            afConfigured = false;
        }
    }


    /**
     * Helper method to reduce code duplication somewhat...
     * 
     * @param eventName
     * @param eventParams
     */
    private static void askForPermissionThenTrackEvent(String eventName, Map eventParams) {
        final String localTag = TAG + ".askForPermissionThenTrackEvent -- ";

        final boolean runInline = AppUtils.isOnMainThread();
        final Handler mainHandler = ((!runInline) ? AppUtils.getMainHandler() : null);

        //if not yet initialized, queue these events...
        final boolean allowed = Tracking.isAuthorized();

        if (allowed && sdkStarted) {
            final Runnable trackImpl = new Runnable() {
                @Override
                public void run() {
                    try {
                        final Context context = EvleDorApp.getAppContext();
                        Objects.requireNonNull(context, "context was null");

                        Tracking.trackEventNow(context, eventName, eventParams);

                    } catch (Exception e) {
                        CLogger.logWithPriority(Tracking.getTag(), Log.ERROR, localTag + "problem: ", e);
                    }
                }
            };

            // On the UI thread the event is sent at once; otherwise it is posted to the UI
            // handler, and with no handler it is dropped.
            if (runInline) {
                trackImpl.run();

            } else {
                if (null != mainHandler) {
                    mainHandler.post(trackImpl);

                } else {
                    CLogger.log(TAG, Log.DEBUG,
                        localTag + "Did not send eventName: " + eventName + " as handler was null!");
                }
            }

        } else if (allowed && !sdkStarted) {
            //save the event until started...
            Tracking.queueEvent(eventName, eventParams);

            //and try to start later...using current activity
            Tracking.startWithCurrentActivity();

        } else if (Tracking.attemptAuthorization()) {
            // A dialog is being shown, so the event is held in the queue until a start succeeds.
            Tracking.queueEvent(eventName, eventParams);

        } else {
            // No dialog could be shown (no activity, suppressed, or the post failed), so the event
            // is dropped, not queued.
            CLogger.log(TAG, Log.DEBUG, localTag + "Did not send eventName: " + eventName + " as NOT authorized");
        }
    }


    /**
     * Presents the tracking dialog, unless it is already being presented,
     * tracking was denied or the current activity suppresses it.
     * 
     * @return true if the dialog is being presented, else false.
     */
    private static boolean attemptAuthorization() {
        final String localTag = TAG + ".attemptAuthorization -- ";

        //is a dialog in the process of being displayed?
        final AFAuthState authState = Tracking.getAuthState();
        // A dialog already showing returns true, so the caller queues the event without opening a
        // second dialog.
        if (authState.isPresenting()) {
            //true = a dialog is being presented
            return true;

        } else if (authState.isDenied()) {
            //reflect this in the state machine for Tracking/AF...
            Tracking.setStartState(AFStartState.ANONYMOUS);

            //false = has and did not allow this...
            return false;
        }

        //OK... need to check if we have a front activity
        final AppCompatActivity activity = EvleDorApp.getCurrentAppCompatActivity();
        if (null == activity) {
            return false;
        }

        //don't present the dialog if the current activity is warning about
        //billing policy
        if ((activity instanceof ActivityInterceptor)) {
            final ActivityInterceptor interceptor = ((ActivityInterceptor) activity);
            final boolean suppress = ((null != interceptor) && interceptor.matchesActivity(activity));

            if (suppress) {
                CLogger.log(TAG, Log.INFO, localTag + "dialog suppress (on billing page)");
                return false;
            }
        }

        //present the dialog on the UI thread
        final boolean runInline = AppUtils.isOnMainThread();
        final Runnable impl = new Runnable() {
            @Override
            public void run() {
                Tracking.showAuthDialogFromTask();
            }
        };

        //OK..show the dialog...
        if (runInline) {
            // Run inline, true is returned even if showAuthDialog fails. When posted, true only
            // means the runnable was queued on the UI handler.
            impl.run();
            return true;
        } else {
            return Tracking.getMainHandler().post(impl);
        }
    }


    /**
     * Configures and Starts AF
     * 
     * @param context
     * @param intercomUserId
     */
    public synchronized static AFStartState configureAndStart(Context context, String intercomUserId) {
        final String localTag = TAG + ".configureAndStart -- ";

        try {
            // Once sdkStarted is set, every later call returns here without checking context, user
            // id or authorization again.
            if (Tracking.isSdkStarted()) {
                return Tracking.getStartState();
            }

            if (null == context) {
                CLogger.log(TAG, Log.ERROR, localTag + "context is null. Exiting!");
                // Both a null context and an empty user id set WAITING, which makes the next call
                // with valid inputs eligible to start.
                return Tracking.setStartState(AFStartState.WAITING);
            }

            if (null == intercomUserId) {
                intercomUserId = SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId");
            }

            if (TextUtils.isEmpty(intercomUserId)) {
                CLogger.log(TAG, Log.ERROR, localTag + "userId is null. Exiting!");
                return Tracking.setStartState(AFStartState.WAITING);
            }

            //ensure we can start...
            final AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            if (null == appsFlyerLib) {
                CLogger.log(TAG, Log.ERROR, localTag + "appsflyer cannot be null");
                return Tracking.setStartState(AFStartState.ERROR);

            } else if (!Tracking.isAuthorized()) {
                CLogger.log(TAG, Log.ERROR, localTag + "either not authorized/not yet determined. Exiting!");
                // An undecided user leaves the state unchanged; no dialog is shown from here.
                return Tracking.getStartState();
            }

            // Only INITIALIZED or WAITING may go on to a start request, and every other state is
            // returned unchanged. A FAILED state first gets one ResetStateTask, which after 3
            // sleeps of 5 seconds (about 15 s) sets WAITING so that a later call can retry.
            if (!Tracking.isInitialized() && !Tracking.isWaiting()) {
                if (Tracking.isFailed()) {
                    synchronized (startLock) {
                        // The null check under startLock keeps at most one reset task posted. The
                        // task clears resetTask itself when it ends, which lets a later failure
                        // post a new one.
                        if (null == resetTask) {
                            resetTask = new ResetStateTask();
                            SerialTaskQueue.post(resetTask);
                        }
                    }
                }

                return Tracking.getStartState();
            }

            //request the start
            Tracking.requestStart(appsFlyerLib, context, intercomUserId);

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, localTag + "problem trying to start AppsFlyer: ", e);
        }

        return Tracking.getStartState();
    }


    public static boolean isStarted() {
        return (AFStartState.STARTED == Tracking.startState);
    }


    /**
     * Clears the event counts.
     */
    private static synchronized void clearEventCounts() {
        if (null != eventCounts) {
            eventCounts.clear();
        }
    }


    /**
     * Clears the queued events.
     */
    private static synchronized void clearQueuedEvents() {
        if (null != queuedEvents) {
            queuedEvents.clear();
        }
    }


    /**
     * Helper, just to log the current event counts.
     */
    public static void dumpEventStats() {
        final String localTag = TAG + ".dumpEventStats -- ";

        if (null == eventCounts) {
            CLogger.log(TAG, Log.ERROR, localTag + "map should not be null!?");
            return;
        }

        CLogger.log(TAG, Log.ERROR, localTag + "event stats: " + eventCounts.toString());
    }


    /**
     * @return
     */
    public static boolean isFailed() {
        return (AFStartState.FAILED == Tracking.startState);
    }


    /**
     * @return allowed as per setting in app...
     */
    private static synchronized AFAuthState getAuthState() {
        //key not found: the dialog was never presented
        if (!ClientSettingsManager.hasSetting(DIALOG_PRESENTED_KEY)) {
            return AFAuthState.NOT_PRESENTED;
        }

        //the key is there, but it might be due to the dialog being presented
        //if the TRACKING_ENABLED_KEY is not found, we are currently
        //presenting... yeah, I know; this is tricky :-(
        if (!ClientSettingsManager.hasSetting(TRACKING_ENABLED_KEY)) {
            // The state comes only from which keys exist. Clearing TRACKING_ENABLED_KEY while
            // DIALOG_PRESENTED_KEY remains reads as PRESENTING, which makes attemptAuthorization
            // queue events without showing a dialog.
            return AFAuthState.PRESENTING;
        }

        //value of auth...
        return ((SettingsManager.getSettingAsBooleanWithConversion(TRACKING_ENABLED_KEY)) ? AFAuthState.ALLOWED
            : AFAuthState.DENIED);
    }


    /**
     * 
     * @return
     */
    private static Handler getMainHandler() {
        return AppUtils.getMainHandler();
    }


    /**
     * @return the startState
     */
    private static AFStartState getStartState() {
        return Tracking.startState;
    }


    /**
     * @return the sdkStarted
     */
    private static boolean isSdkStarted() {
        return sdkStarted;
    }


    public static boolean isInitialized() {
        return (AFStartState.INITIALIZED == Tracking.startState);
    }


    /**
     * Determines if AF is "allowed" to track the user.
     *
     * @return 0 if allowed, 1 if anonymized, -1 if not yet determined
     */
    private static int getAnonymizationMode() {
        final AFAuthState authState = getAuthState();

        if (null == authState) {
            return -1;

        } else if (authState.isDenied()) {
            return 1;

        } else if (authState.isAllowed()) {
            return 0;
        }

        // getAuthState never returns null, so -1 here means NOT_PRESENTED or PRESENTING.
        return -1;
    }


    /**
     * 
     * @param eventName
     * @return
     */
    private static boolean isRegistrationOrLogin(String eventName) {
        // These two names are the only events counted once and checked for duplicates.
        return ("af_complete_registration".equals(eventName)) || ("af_login".equals(eventName));
    }


    /**
     * 
     * @return
     */
    public static boolean isWaiting() {
        return AFStartState.WAITING == Tracking.startState;
    }


    /**
     * A task that waits a while, then sets the start state to WAITING
     * before allowing a new start request.
     *
     */
    private static class ResetStateTask extends DescribedTask {

        // restarts to wait after...
        private static final int REPEATS = 3;

        private static final String R_TAG = "T-StoppableResetState";


        ResetStateTask() {
            super();
        }


        /**
         * @see com.evledor.task.DescribedTask#getDefaultTag()
         */
        @Override
        protected String getDefaultTag() {
            return Tracking.getTag();
        }


        /**
         * Sleeps, periodically awaking to check whether the task was stopped;
         * if not yet, sleep again; and then ultimately set the start state
         * to WAITING.
         */
        @Override
        public void doWork() {
            boolean keepGoing = true;
            int count = 0;

            try {
                // Each pass sleeps 5 s and counts a wake-up only if the task was not stopped.
                // After REPEATS (3) wake-ups, about 15 s, the loop ends. An interrupt is logged
                // and still counts as a wake-up, so it shortens the wait.
                while (shouldContinue()) {
                    if (!keepGoing) {
                        break;
                    }

                    try {
                        //sleep for five seconds
                        Thread.sleep(5 * 1000);

                    } catch (InterruptedException i) {
                        CLogger.debugWithThrowable(Tracking.getTag(),
                            "StoppableUndimMenuIcon.main -- interrupted: ", i);
                    }

                    if (shouldContinue()) {
                        ++count;
                        CLogger.log(getDefaultTag(), Log.DEBUG, "awoke; count now: " + count);

                        if (REPEATS <= count) {
                            CLogger.debugTagged(getDefaultTag(), "we're done waiting");

                            keepGoing = false;
                        }
                    }
                }
            } catch (Exception e) {
                CLogger.logWithPriority(getDefaultTag(), Log.ERROR, "Problem: ", e);

            } finally {
                try {
                    // A stopped task leaves the state alone. resetTask is cleared in either case
                    // so configureAndStart can post a new task.
                    if (shouldContinue()) {
                        Tracking.setStartState(Tracking.AFStartState.WAITING);
                    }

                } catch (Exception wtf) {
                    //this should never happen...
                    CLogger.log(getDefaultTag(), Log.ERROR, "problem in finally: " + wtf);
                }

                Tracking.setResetTask(null);
            }
        }
    }
}
