/*
 * Keeps the app's link to the Intercom SDK in static state. It logs the signed-in user in or out,
 * passes the push token, toggles the launcher, and opens messenger, help and video content.
 * registerPWUser reads login details from SettingsManager and compares them with the copies in
 * static fields, then logs in, logs out or does nothing. Afterwards the status callback or a
 * 60-second timeout runnable settles the registration state. Token uploads go through
 * requestTokenForIntercom and updateIntercomToken, with one background task at a time. Many entry
 * points return early until allowIntercom clears the disabled flag.
 */
package com.evledor.mobile.android.help;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.fcm.PWIDListenerService;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.notify.PWRegistrationManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.task.BackgroundTask;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.PWLoginHelper;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomContent;
import io.intercom.android.sdk.IntercomError;
import io.intercom.android.sdk.IntercomStatusCallback;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.helpcenter.api.CollectionRequestCallback;
import io.intercom.android.sdk.helpcenter.collections.HelpCenterCollection;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static methods hold most of the behaviour. The one instance, from getSingleton, is used by the
 * open* wrappers and by the instance methods that record whether the messenger and help centre
 * were opened or closed.
 */
public final class PWIntercomHelper {

    @Keep
    public enum IntercomTokenState {
        INVALID(0),
        NOT_ENABLED(1),
        PROCESSING(2),
        WAITING(3),
        UPDATED(4),
        DUPLICATE(5),
        REMOVED(6),
        FAILED(7),
        TIMED_OUT(8);

        public final int code;

        IntercomTokenState(int code) {
            this.code = code;
        }

        /**
         * Compares codes rather than identity. WAITING and PROCESSING are the states the
         * background token task sets while it waits for an activity and while it sends, so true
         * marks either of those phases.
         */
        public boolean processing() {
            return PROCESSING.code == this.code || WAITING.code == this.code;
        }

        /**
         * Scans values() for a matching code and falls back to INVALID instead of throwing.
         * Example: valueOf(4) returns UPDATED, while valueOf(9) or valueOf(-1) returns INVALID.
         * This overload takes an int; the background task uses the enum's built-in valueOf(String)
         * instead.
         */
        public static IntercomTokenState valueOf(int value) {
            IntercomTokenState result = INVALID;   // default result

            for (IntercomTokenState item : values()) {
                if (value == item.code) {
                    result = item;
                    break;
                }
            }

            return result;
        }
    }   // enum IntercomTokenState

    // why we are logging out from Intercom
    public enum LogoutReason {
        /**
         * USER_ACTION makes logoutForIntercom also erase the stored ID, JWT and email from
         * SettingsManager. AUTO_ID_CHANGED is used by registerPWUser when the ID differs, and it
         * leaves them in place for the next login.
         */
        USER_ACTION,
        AUTO_ID_CHANGED,
    }   // enum LogoutReason

    /**
     * Value that allowIntercom copies into mIntercomDisabled; being false, that call turns
     * Intercom use on.
     */
    public static final boolean INTERCOM_DISABLED = false;
    /**
     * Starts true, so Intercom stays off until allowIntercom runs. It is volatile so that a change
     * made on one thread is seen by the others without a lock.
     */
    private static volatile boolean mIntercomDisabled = true;

    // used to filter messages relating to Intercom
    public static final String INTERCOM_TAG = "PW.Intercom";
    public static final String TAG = PWIntercomHelper.class.getSimpleName();

    /**
     * Formats epoch seconds as ISO-8601 UTC text, e.g. 0 becomes 1970-01-01T00:00:00Z; used by
     * utcDateString.
     */
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /**
     * Guards mIntercomTokenState only. The token value, sent flag and throttle fields are written
     * by synchronized static methods or by plain volatile writes.
     */
    private static final Object TOKEN_LOCK = new Object();
    /**
     * Guards the stored credentials, credential flag, registration state, status callback, push
     * client, login attempt token and timeout runnable. registerPWUser makes its Intercom login
     * and logout calls after leaving this lock.
     */
    private static final Object INTERCOM_LOCK = new Object();

    /**
     * Registration states are held in mIntercomRegistrationState and mirrored to the
     * User_IntercomRegistrationState setting. IN_PROGRESS marks a pending login and makes
     * registerPWUser return early.
     */
    private static final String NOT_REGISTERED = "NOT-registered";
    private static final String IN_PROGRESS = "in-progress";
    private static final String REGISTERED = "registered";
    private static final String IDLE = "idle";

    /**
     * 60 * 1000 = 60000 ms, the delay before the login timeout runnable clears a login whose
     * status callback has not arrived.
     */
    private static final long INTERCOM_LOGIN_TIMEOUT_MS = 60 * 1000;

    private static volatile boolean mIntercomPWAppInitDone = false;
    /**
     * Token last sent to Intercom; mIntercomSentToken says that upload succeeded.
     * updateIntercomToken nulls both before starting a task, and the task sets them only after
     * sendTokenToIntercom returns, so a failed upload leaves them unset.
     */
    private static volatile String mIntercomToken;
    private static volatile boolean mIntercomSentToken;
    /**
     * Says whether login is possible. It is set from checkCredentials at reset, true on login
     * success, and false on failure or logout. fromBackgroundRequestToken and updateIntercomToken
     * read it before doing token work.
     */
    private static volatile boolean mIntercomHasCredentials;
    /**
     * Copies of the Intercom user ID, email and JWT as last loaded or last used for a login.
     * registerPWUser compares fresh SettingsManager values against them.
     */
    private static volatile String mIntercomRegistrationId;
    private static volatile String mIntercomRegistrationEmail;
    private static volatile String mIntercomRegistrationState = NOT_REGISTERED;
    private static volatile String mIntercomRegistrationJWT;
    /**
     * Non-null only while a login is pending. It is created just before loginIdentifiedUser and
     * cleared by onLoginFinished, the timeout runnable, logout and reset. registerPWUser refuses
     * to log in while one exists.
     */
    private static volatile IntercomStatusCallback mIntercomStatusCallback;
    /**
     * Time in ms of the last token request that went through. It is -1 after resetToken, so the
     * next request passes the throttle. mTokenRequestDiscardCount counts throttled requests since
     * the last reset.
     */
    private static volatile long mLastTokenRequestTime;
    private static volatile int mTokenRequestDiscardCount;
    private static volatile boolean mMessengerOpen;
    /**
     * Listener currently registered with the SDK for unread counts. It is read and written under
     * INTERCOM_LISTENER_LOCK so that add and remove calls from different threads agree on it.
     */
    private static UnreadConversationCountListener mCountListener;

    // only one background token update may run at a time
    private static volatile BackgroundTask mBackgroundRegTask;
    private static final Object INTERCOM_LISTENER_LOCK = new Object();
    private static volatile boolean mWasMessengerClosed;
    private static volatile boolean mHelpCentreOpen;
    private static volatile boolean mWasHelpCentreClosed;
    /**
     * -1 means not set. setPWRegistrationTime stores seconds, or -1 for null, and resetIntercom
     * puts it back to -1.
     */
    private static volatile Long mPWRegistrationTime = -1L; // set on Forecast registration
    private static PWIntercomHelper mSingleton;

    /**
     * Latest result of the token flow, read and written under TOKEN_LOCK through getTokenState and
     * setTokenState.
     */
    private static IntercomTokenState mIntercomTokenState = IntercomTokenState.INVALID;

    // for updating launcher state (relative to Intercom state)
    private static final Object LAUNCHER_LOCK = new Object();

    /**
     * Pending launcher update: the runnable posted to the main handler, the visibility it should
     * apply and the caller that asked. All three are handled under LAUNCHER_LOCK, so a new request
     * can replace one that has not run yet.
     */
    private static Runnable mPendingLauncherRunnable;
    private static boolean mDesiredLauncherVisibility;
    private static String mPendingLauncherOwner;
    /**
     * Created lazily by getOrCreatePushClient once the SDK reports a logged-in user, then reused.
     */
    private static volatile IntercomPushClient mIntercomPushClient;

    /**
     * Increases on each new login attempt, on login completion, on timeout and on logout. A
     * timeout runnable compares it with the value it captured, so any of these events makes an
     * older runnable return without acting. mLoginTimeoutRunnable is the runnable for the current
     * attempt.
     */
    private static long mLoginAttemptToken = 0;
    private static Runnable mLoginTimeoutRunnable = null;

    // UTC seconds of the last time the user was seen in the app
    private static final AtomicLong mLastSeenSecs = new AtomicLong();


    // bitmask: WHICH intercom "login details" are different for caller
    private static final int DIFF_NONE = 0;
    /**
     * One bit per login detail, so diffIntercomDetails_Locked can report several changes at once.
     * For example, a new email and JWT give 0x02 | 0x04 = 0x06.
     */
    private static final int DIFF_ID = 0x01;
    private static final int DIFF_EMAIL = 0x02;
    private static final int DIFF_JWT = 0x04;

    /**
     * Handler on the main looper. Posted work (listener changes, registration, launcher updates,
     * login timeouts, settings writes) runs on the UI thread in posting order.
     */
    @NonNull
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Usage counters, split by whether Intercom was logged in at the call. The launcher-hide
     * counter counts hides made while not logged in. dumpIntercomUsageCounters logs them.
     */
    private static final AtomicInteger sMessengerBeforeRegCount = new AtomicInteger(0);
    private static final AtomicInteger sMessengerAfterRegCount = new AtomicInteger(0);
    private static final AtomicInteger sHelpCentreBeforeRegCount = new AtomicInteger(0);
    private static final AtomicInteger sHelpCentreAfterRegCount = new AtomicInteger(0);
    private static final AtomicInteger sHelpArticleBeforeRegCount = new AtomicInteger(0);
    private static final AtomicInteger sHelpArticleAfterRegCount = new AtomicInteger(0);
    private static final AtomicInteger sVideoBeforeRegCount = new AtomicInteger(0);
    private static final AtomicInteger sVideoAfterRegCount = new AtomicInteger(0);
    private static final AtomicInteger sLauncherShowBeforeRegCount = new AtomicInteger(0);
    private static final AtomicInteger sLauncherShowAfterRegCount = new AtomicInteger(0);
    private static final AtomicInteger sLauncherHideCount = new AtomicInteger(0);

    static {
        // Loads credentials and registration state from SettingsManager when the class is
        // initialised, so the first registerPWUser comparison runs against what was stored.
        resetIntercom();
    }

    /**
     * Tells Intercom to add a listener for changes in the "unread message
     * count" value. Any previously added listener is removed first.
     */
    @SuppressWarnings("ConstantConditions")
    private static void addCountListener(@NonNull UnreadConversationCountListener  listener) {
        // Checks run in order: Intercom disabled, SDK not logged in, or no client. Each returns
        // with a log message and leaves mCountListener unchanged.
        try {
            if (intercomDisabled()) {
                CLogger.log(INTERCOM_TAG, Log.WARN, "addCountListener -- Intercom disabled; Ignoring...");
                return;
            }

            if (!PWIntercomHelper.isRegistered()) {
                CLogger.log(INTERCOM_TAG, Log.WARN, "addCountListener -- Not registered; Ignoring");
                return;
            }

            final Intercom intercom = Intercom.client();
            if (intercom == null) {
                CLogger.log(TAG, Log.ERROR, "addCountListener -- Intercom was null! Ignoring");
                return;
            }

            // The swap happens under the lock so concurrent add and remove calls see one
            // consistent listener. Passing the same instance again does nothing. A failure
            // removing the old listener is logged, but the old reference is still dropped before
            // the new one is added.
            synchronized (INTERCOM_LISTENER_LOCK) {
                if (mCountListener == listener) {
                    CLogger.log(INTERCOM_TAG, Log.WARN, "addCountListener -- matching listener already set; Ignoring");
                    return;
                }

                if (null != mCountListener) {
                    // old one exists; get rid of it
                    try {
                        intercom.removeUnreadConversationCountListener(mCountListener);
                    } catch (Exception ex) {
                        SentryLogger.logWithPriority(TAG, Log.ERROR, "addCountListener -- problem removing old listener: ", ex);
                    }
                    mCountListener = null;
                }

                intercom.addUnreadConversationCountListener(listener);

                mCountListener = listener;
            }
        } catch (Exception ex) {
            // Any failure ends here, including one from adding the new listener. In that case
            // mCountListener keeps the value it had just before the add.
            SentryLogger.logWithPriority(TAG, Log.ERROR, "addCountListener -- problem adding listener: ", ex);
        }
    }

    /**
     * Tells Intercom to add a listener for changes in the "unread message
     * count" value.
     *
     * This can be called from any thread; off the main thread the work is
     * posted to the main handler.
     */
    public static void addIntercomListener(@NonNull final UnreadConversationCountListener listener) {
        // On the main thread the listener is added at once. Elsewhere the call is posted, so it
        // runs later and its outcome is not reported to the caller.
        if(AppUtils.isOnMainThread()) {
            addCountListener(listener);
        } else {
            Runnable action = () -> addCountListener(listener);
            getHandler().post(action);
        }
    }

    public static void allowIntercom() {
        // Clears the disabled flag; until then everything guarded by intercomDisabled() returns
        // early.
        mIntercomDisabled = INTERCOM_DISABLED;
    }

    /**
     * Asks the current activity to start EvleDor registration for
     * notifications.
     * <p>
     * @return boolean true   if the request was passed to the activity
     *                 false  if not logged in, or no suitable activity
     */
    private static boolean attemptForecastRegistration() {
        // Holds the class monitor, the same one taken by the synchronized static methods here,
        // including requestTokenForIntercom, which calls this.
        synchronized (PWIntercomHelper.class) {
            final String METHOD = TAG + ".attemptForecastRegistration -- ";
            boolean ableToPost = false;

            // Example: when logged in with a DataChangeListeningActivity in front,
            // registerForNotifications is called on it and true is returned. A null or other
            // activity, or no login, gives false. True only means the request was handed over, not
            // that registration finished.
            if (PWLoginHelper.isLoginSettingSet()) {
                final Activity activity = EvleDorApp.getCurrentActivity();
                if (activity == null) {
                    CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "activity is null; can't start.");
                }
                else if (activity instanceof DataChangeListeningActivity) {
                    ableToPost = true;

                    ((DataChangeListeningActivity)activity).registerForNotifications();
                }
                else {   // handle/log case where activity is of an unexpected type
                    CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "activity not right type: (" + activity.getClass().getSimpleName() + ")");
                }
            }
            else {
                CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "not logged in! Exiting.");
            }

            return ableToPost;
        }
    }

    /**
     * Ensures we have all the details Intercom needs to do valid
     * registration.
     * <p>
     *
     * @return boolean true    all values needed do exist
     *                 false   any one of email / reg ID / JWT are missing
     */
    private static boolean checkCredentials() {
        synchronized (INTERCOM_LOCK) {
            final boolean missingId = TextUtils.isEmpty(mIntercomRegistrationId);
            final boolean missingEmail =  TextUtils.isEmpty(mIntercomRegistrationEmail);
            final boolean missingJWT =  TextUtils.isEmpty(mIntercomRegistrationJWT);

            // Empty strings count as missing. The "evledor_" prefix is not checked here, only
            // in registerPWUser.
            return !(missingId || missingEmail || missingJWT);
        }
    }

    /**
     * The name marks it for use while INTERCOM_LOCK is held, as in logoutForIntercom,
     * onLoginFinished and resetIntercom. The field is volatile, so the write is visible at once.
     */
    private static void clearStatusCallback_Locked() {
        mIntercomStatusCallback = null;
    }

    /**
     * Called when the Intercom login reports success.
     */
    private static void completeRegistration() {
        final String METHOD = TAG + ".completeRegistration -- ";

        synchronized (INTERCOM_LOCK) {
            try {
                // Marks the credentials as good, then checks the SDK's own view; a mismatch is
                // only reported. The push client is created here because getOrCreatePushClient
                // makes one only once the SDK reports a logged-in user.
                setHasRequiredLoginCredentials(true);
                boolean regStatus = sdkUserLoggedIn();
                if (!regStatus) {
                    SentryLogger.unconditionalInfo(INTERCOM_TAG, METHOD + "login successful; BUT sdkUserLoggedIn 'false'!");
                }

                // logged in to Intercom now, so create push client if needed
                getOrCreatePushClient();
            } catch (Exception ex) {
                CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, "completeRegistration problem: ", ex);
            }
        }

        CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "done");
    }

    /**
     * Compares the stored Intercom credential values (email, ID, JWT) with values
     * the caller collected from the SM.
     * <p>
     * MUST be called while {@link #INTERCOM_LOCK} is held.
     *
     * @return int mask indicating which of the details are different.
     *         0  no differences
     */
    private static int diffIntercomDetails_Locked(String updatedEmail,
                                                  String updatedId,
                                                  String updatedJWT) {
        // Objects.equals treats two nulls as equal and null against a value as different. Example:
        // stored ID "a", email "x" and JWT null, updated with "a", "y" and "t", give DIFF_EMAIL |
        // DIFF_JWT = 0x06.
        int result = DIFF_NONE;

        if (!Objects.equals(updatedId, mIntercomRegistrationId)) {
            result |= DIFF_ID;
        }

        if (!Objects.equals(updatedEmail, mIntercomRegistrationEmail)) {
            result |= DIFF_EMAIL;
        }

        if (!Objects.equals(updatedJWT, mIntercomRegistrationJWT)) {
            result |= DIFF_JWT;
        }

        return result;
    }

    private static void dumpIntercomState(String assembledMsg) {
    }

    private static void dumpIntercomUsageCounters() {
        // Logs each before/after pair at the Intercom log level. The counters are read one by one,
        // so a concurrent increment can land between reads.
        int level = intercomLogLevel();

        CLogger.log(INTERCOM_TAG, level, "dumpIntercomUsageCounters -- Messenger before/after: "
                + sMessengerBeforeRegCount.get() + " / " + sMessengerAfterRegCount.get());
        CLogger.log(INTERCOM_TAG, level, "dumpIntercomUsageCounters -- HelpCentre before/after: "
                + sHelpCentreBeforeRegCount.get() + " / " + sHelpCentreAfterRegCount.get());
        CLogger.log(INTERCOM_TAG, level, "dumpIntercomUsageCounters -- HelpArticle before/after: "
                + sHelpArticleBeforeRegCount.get() + " / " + sHelpArticleAfterRegCount.get());
        CLogger.log(INTERCOM_TAG, level, "dumpIntercomUsageCounters -- Video before/after: "
                + sVideoBeforeRegCount.get() + " / " + sVideoAfterRegCount.get());
        CLogger.log(INTERCOM_TAG, level, "dumpIntercomUsageCounters -- showLauncherBeforeReg=" + sLauncherShowBeforeRegCount.get()
                + " ; showLauncherAfterReg=" + sLauncherShowAfterRegCount.get() + " ; hideLauncher=" + sLauncherHideCount.get());
    }

    /**
     * Lock guarding the Intercom login state; used by the login timeout runnable.
     **/
    static Object getIntercomLock() {
        return INTERCOM_LOCK;
    }

    /**
     * Lock guarding the pending launcher update; used by the launcher runnable.
     **/
    static Object getLauncherLock() { return LAUNCHER_LOCK;}

    /**
     * Holds the class monitor, so it cannot overlap the other synchronized token methods;
     * requestTokenForIntercom is entered again reentrantly. Nothing happens once the token is
     * marked sent or when login credentials are missing.
     */
    synchronized public static void fromBackgroundRequestToken() {
        final String METHOD = TAG + ".fromBackgroundRequestToken -- ";

        if (skipPushNotifications()) return;

        if (intercomDisabled()) return;

        if (!intercomSentToken() && hasRequiredLoginCredentials()) {
            final long now = System.currentTimeMillis();

            // Example: last request at 10,000 ms and now 13,000 ms gives 3,000, which is not over
            // 5,000, so the request is dropped and counted; at 15,001 ms it goes through.
            // requestTokenForIntercom updates the time only when it actually requests a token, and
            // after resetToken the time is -1.
            final boolean doRequest = ((now - mLastTokenRequestTime) > 5000);

            // throttle requests to at most one per 5 seconds
            if (doRequest) {
                requestTokenForIntercom();
            } else {
                ++mTokenRequestDiscardCount;
                CLogger.log(TAG, Log.ERROR, METHOD + "WARNING: request for token throttled" +
                        " (discard count: " + mTokenRequestDiscardCount + ")");
            }
        }
    }

    static boolean getDesiredLauncherVisibility() {
        return mDesiredLauncherVisibility;
    }

    /**
     * Fetches the help-centre collections and logs each one's ID, title and summary. Results
     * arrive in the callback, so nothing is returned. Needs the main thread and an Intercom login.
     */
    private void getCollectionsList() {
        if (intercomDisabled()) {
            return;
        }

        // checkOnMainThread runs after the disabled check, so the thread rule is enforced only
        // while Intercom is enabled; the open methods follow the same order.
        ThreadPreconditions.checkOnMainThread(); // Ensure this method runs on the main thread

        if (!PWIntercomHelper.isRegistered()) {
            CLogger.log(INTERCOM_TAG, Log.WARN, "openVideoTutorials -- called before Intercom login. Ignoring");
        } else {
                Intercom intercom = Intercom.client();
                intercom.fetchHelpCenterCollections(new CollectionRequestCallback() {
                    @Override
                    public void onComplete(List<HelpCenterCollection> resultCollections) {
                        for (HelpCenterCollection collection : resultCollections) {
                            CLogger.log("Intercom Collections -- ", Log.INFO, "Collection ID: " + collection.getId());
                            CLogger.log("Intercom Collections -- ", Log.INFO, "Collection Title: " + collection.getTitle());
                            CLogger.log("Intercom Collections -- ", Log.INFO, "Collection Summary: " + collection.getSummary());
                        }
                    }

                    @Override
                    public void onError(int code) {
                        // Only the numeric error code is logged; onFailure covers the case where
                        // there is no code.
                        CLogger.log("Intercom Collections -- ", Log.ERROR, "Error fetching collections: " + code + " - ");
                    }

                    @Override
                    public void onFailure() {
                        CLogger.log("Intercom Collections -- ", Log.ERROR, "Failed to fetch collections due to connectivity or unknown error.");
                    }
                });
            }
    }

    @NonNull
    private static Handler getHandler() {
        return MAIN_HANDLER;
    }

    /**
     * Whether the Help Centre was closed.
     */
    private static boolean getHelpCentreClosed() {
        return mWasHelpCentreClosed;
    }

    /**
     * Whether the Help Centre is open.
     */
    private static boolean getHelpCentreOpen() {
        return mHelpCentreOpen;
    }

    public static String getIntercomEmail() {
        synchronized (INTERCOM_LOCK) {
            return mIntercomRegistrationEmail;
        }
    }

    /**
     * Fixed collection ID that openHelpCentre passes to HelpCenterCollections;
     * getIntercomVideoSection supplies the one used by openVideoTutorials.
     */
    private String getIntercomHelpSection() {
        return "1680721";
    }

    private String getIntercomVideoSection() {
        return "10830457";
    }

    /**
     * UTC timestamp, in seconds, of when the user was last seen in the app
     * (as stored by {@link #saveLastSeenTs()}).
     */
    private static long getLastSeenTs() {
        return mLastSeenSecs.get();
    }

    /**
     * Whether the Messenger was closed.
     */
    private static boolean getMessengerClosed() {
        return mWasMessengerClosed;
    }

    /**
     * Whether the Messenger is open.
     */
    private static boolean getMessengerOpen() {
        return mMessengerOpen;
    }

    /**
     *
     * @return IntercomPushClient  instance if the SDK user is logged in;
     *         null                otherwise
     */
    public static IntercomPushClient getOrCreatePushClient() {
        // Creates the client lazily under INTERCOM_LOCK. While the SDK reports no logged-in user
        // it returns null and tries again on the next call; once created, the same client is
        // returned. requestToken and tokenUpdated skip token work on a null result.
        final String METHOD = TAG + ".getOrCreatePushClient -- ";

        synchronized (INTERCOM_LOCK) {
            if (mIntercomPushClient == null) {
                // create it ONLY IF logged in to Intercom
                if (sdkUserLoggedIn()) {
                    mIntercomPushClient = new IntercomPushClient();
                }
            }

            CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "Push client created? " + (null != mIntercomPushClient));

            return mIntercomPushClient;
        }
    }

        private static IntercomStatusCallback getOrCreateStatusCallback() {
            final String METHOD = TAG + ".getOrCreateStatusCallback -- ";

            synchronized (INTERCOM_LOCK) {
                if (mIntercomStatusCallback == null) {
                    // One callback per login attempt. onSuccess and onFailure run the success or
                    // failure step first, then call onLoginResult in finally. The attempt is
                    // therefore closed, its timeout cancelled and its state stored even if the
                    // first step throws.
                    mIntercomStatusCallback =  new IntercomStatusCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                onRegistrationSucceeded();
                            }
                            catch (Exception ex) {
                                CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, "IntercomStatusCallback.onSuccess - problem: ", ex);
                            }
                            finally {
                                onLoginResult(true, null);
                            }
                        }

                        @Override
                        public void onFailure(@NonNull IntercomError err) {
                            try {
                                onRegistrationFailed();
                            }
                            catch (Exception ex) {
                                CLogger.logWithPriority(TAG, Log.ERROR, "IntercomStatusCallback.onFailure -- problem: ", ex);
                            }
                            finally {
                                onLoginResult(false, err);
                            }
                        }
                    };
                }
                else {
                    // registerPWUser checks getStatusCallback() for null before calling this, so
                    // reaching here means a callback from an earlier attempt was still set; it is
                    // returned unchanged.
                    CLogger.log(TAG, Log.ERROR, METHOD + "callback ALREADY created, huh?");
                }

                return mIntercomStatusCallback;
            }
        }

    /**
     * The Intercom user ID currently in use.
     */
    public static String getRegId() {
        synchronized (INTERCOM_LOCK) {
            return mIntercomRegistrationId;
        }
    }

    private static String getRegistrationState() {
        synchronized (INTERCOM_LOCK) {
            return mIntercomRegistrationState;
        }
    }

    /**
     * Created on the first call and reused afterwards. The open* wrappers call it only after the
     * disabled check, so no instance is made while Intercom is off.
     */
    public static PWIntercomHelper getSingleton() {
        if (null == mSingleton){
            mSingleton = new PWIntercomHelper();
        }
        return mSingleton;
    }

    private static IntercomStatusCallback getStatusCallback() {
        synchronized (INTERCOM_LOCK) {
            return mIntercomStatusCallback;
        }
    }

    public static IntercomTokenState getTokenState() {
        synchronized (TOKEN_LOCK) {
            return mIntercomTokenState;
        }
    }

    /**
     * The number of unread messages found in this client's Intercom
     * Messages feature.
     *
     * @return int - number of unread messages waiting for user
     */
    public static int getUnreadCount() {
        // Returns 0 when Intercom is off, not logged in or without a client, or when the SDK
        // throws, so a result of 0 does not distinguish an empty inbox from an unavailable one.
        if (intercomDisabled()) return 0;

        try {
            if(isRegistered()) {
                final Intercom intercom = Intercom.client();
                if (intercom != null) {
                    return intercom.getUnreadConversationCount();
                }
            }
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getUnreadCount -- problem: ", ex);
        }

        return 0;
    }

    /**
     * Token of the current login attempt; lets a delayed login timeout
     * check that it still belongs to the latest attempt.
     */
    static long getLoginAttemptToken() {
        return mLoginAttemptToken;
    }

    /**
     * Determines if the credentials needed for Intercom login are present.
     *
     * @return boolean true    have ALL credentials needed for registration
     */
    private static boolean hasRequiredLoginCredentials() {
        synchronized (INTERCOM_LOCK) {
            return mIntercomHasCredentials;
        }
    }

    static String getPendingLauncherOwner() {
        return mPendingLauncherOwner;
    }

    /**
     * If logged in to EvleDor but not registered with Intercom, asks the
     * app client to refresh Intercom.
     */
    public static void initUser() {
        // Acts only when logged in to the app while the SDK has no logged-in user.
        // AppClient.refreshIntercom then does the work, and a null AppClient means nothing
        // happens.
        String METHOD = TAG + ".initUser";

        // Nothing happens when the user is logged out of EvleDor or already logged in to
        // Intercom.
        if(PWLoginHelper.isLoginSettingSet()) {
            if(!isRegistered()) {
                final AppClient appClient = AppClient.getInstance();
                if (appClient != null) {
                    appClient.refreshIntercom();
                }
            }
        }
    }

    /**
     * Read the stored Intercom registration state from the SettingsManager
     */
    private static void initializeRegistrationState() {
        // Example: a stored "in-progress" becomes "NOT-registered", while "registered" or "idle"
        // are kept as stored.
        final String value = SettingsManager.getSettingAsStringWithConversion("User_IntercomRegistrationState");
        // a stored in-progress login cannot still be pending in this process
        setRegistrationState(IN_PROGRESS.equals(value) ? NOT_REGISTERED : value);
    }

    public static boolean intercomDisabled() {
        return mIntercomDisabled;
    }

    private static int intercomLogLevel() {
        return Log.VERBOSE;
    }

    /**
     * Clearing the credential flag stops fromBackgroundRequestToken and updateIntercomToken from
     * sending a token until a later login succeeds or resetIntercom recomputes the flag.
     */
    private static void intercomRegistrationFailed() {
        final String METHOD = TAG + ".intercomRegistrationFailed -- ";

        synchronized (INTERCOM_LOCK) {
            try {
                setHasRequiredLoginCredentials(false);
            } catch (Exception ex) {
                CLogger.logWithPriority(INTERCOM_TAG, intercomLogLevel(), METHOD + "problem: ", ex);
            }
        }

        CLogger.log(INTERCOM_TAG, Log.WARN, METHOD + "done");
    }

    /**
     * Lets us know if token for PW Android has been sent to Intercom.
     *
     * @return boolean true    token sent
     *                 false   not yet sent
     */
    public static boolean intercomSentToken() {
        return mIntercomSentToken;
    }


    /**
     * Lets us know if the app initialisation needed before registering
     * with Intercom has been done.
     *
     * @return boolean true  we flagged all work done
     *                 false not done yet
     */
    public static boolean isAppInitDone() {
        return mIntercomPWAppInitDone ;
    }

    /**
     * @return boolean  true    an Intercom login is in progress
     *                  false   otherwise
     */
    private static boolean isInProgress() {
        synchronized (INTERCOM_LOCK) {
            if (IN_PROGRESS.equals(mIntercomRegistrationState)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Checks if Intercom still thinks we are registered.
     *
     * @return boolean  true    Intercom is "registered" (logged in)
     *                  false   Intercom has us logged out
     */
    private static boolean isRegistered() {
        return sdkUserLoggedIn();
    }

    /**
     * Example: "evledor_42" is valid; "EvleDor_42", "" and null are not.
     */
    private static boolean isUserIdValid(String userid) {

        boolean valid = false;

        if (null != userid) {
            valid = userid.startsWith("evledor_");
        }
        // else null input; return false

        return valid;
    }

    static Runnable getPendingLauncherRunnable() {
        return mPendingLauncherRunnable;
    }

    static AtomicInteger getLauncherHideCount() {
        return sLauncherHideCount;
    }

    static AtomicInteger getLauncherShowBeforeRegCount() {
        return sLauncherShowBeforeRegCount;
    }

    /**
     * Logs the Intercom state and usage counters.
     */
    public static void logIntercomState() {

        dumpIntercomState("(requested)");
        dumpIntercomUsageCounters();
    }

    /**
     * Logs out of Intercom: cancels any pending login timeout, resets the
     * registration state and token, and clears stored credentials when the
     * user asked for the logout.
     */
    public static void logoutForIntercom(@NonNull LogoutReason reason) {
        // Order matters. The pending attempt is ended under the lock first: flag cleared, callback
        // dropped, token bumped. Its timeout is then removed outside the lock. State, stored
        // credentials and token are reset next, and only then is the SDK told to log out.
        Handler handler = getHandler();
        Runnable oldRunnable = null;

        synchronized (INTERCOM_LOCK) {
            setHasRequiredLoginCredentials(false);
            clearStatusCallback_Locked();

            // Bumping the attempt token makes a timeout runnable that is already past
            // removeCallbacks return without changing state.
            mLoginAttemptToken++;
            oldRunnable = mLoginTimeoutRunnable;
            mLoginTimeoutRunnable = null;
        }

        if (null != oldRunnable) {
            handler.removeCallbacks(oldRunnable);
        }

        // IDLE is stored rather than NOT_REGISTERED, and initializeRegistrationState keeps it as
        // it is on the next start.
        smUpdateRegistrationState(IDLE);

        if (LogoutReason.USER_ACTION == reason) {
            smClearCredentials();
        }

        // resetToken clears the sent flag, so a later login sends the push token again.
        resetToken();

        final Intercom intercom = Intercom.client();
        if (intercom == null) {
            CLogger.log(TAG, Log.ERROR, "logoutForIntercom -- intercom is null! Exiting...");
            return;
        }

        // With no client the SDK logout is skipped, but the local state has already been reset.
        intercom.logout();
    }

    static void setBackgroundRegTask(BackgroundTask bkTask) {
        mBackgroundRegTask = bkTask;
    }

    /**
     * Builds the SDK Registration from the attributes, user ID and email. Any failure, including a
     * null argument, is sent to Sentry and null is returned, which registerPWUser treats as a
     * reason to stop.
     */
    private static Registration makeRegistration(@NonNull UserAttributes userAttributes, @NonNull String userId, @NonNull String email) {
        final String METHOD = TAG + ".makeRegistration -- ";

        Registration registration = null;
        try {
            Objects.requireNonNull(userAttributes, "userAttr was null");
            Objects.requireNonNull(userId, "userId was null");
            Objects.requireNonNull(email, "userEmail was null");

            registration = Registration.create()
                    .withUserAttributes(userAttributes)
                    .withUserId(userId)
                    .withEmail(email);

            Objects.requireNonNull(registration, "registration is null");
        } catch (Exception ex) {
            final String msg = "failed: ";
            SentryLogger.unconditionalInfoWithThrowable(INTERCOM_TAG, METHOD + msg, ex);
        }

        return registration;
    }

    /**
     * helper that makes a new Intercom User Attributes each time called
     *
     * @return UserAttributes   successfully created instance        <br/>
     *         null             creation failed
     */
    private static UserAttributes makeUserAttributes() {
        final String METHOD = TAG + ".makeUserAttributes -- ";

        UserAttributes userAttributes = null;

        try {
            // Sets two custom attributes: a fixed last_seen_app value, and last_seen_at taken from
            // mLastSeenSecs, which registerPWUser refreshes just before this call. A new builder
            // on each call means nothing carries over between logins.
            final UserAttributes.Builder builder = new UserAttributes.Builder();
            userAttributes = builder
                    .withCustomAttribute("last_seen_app", "android_evledor")
                    .withCustomAttribute("last_seen_at", getLastSeenTs())
                    .build();

            Objects.requireNonNull(userAttributes,"userAttributes is null");
        }
        catch (Exception ex) {
            final String msg = "failed: ";
            SentryLogger.unconditionalInfoWithThrowable(INTERCOM_TAG, METHOD + msg, ex);
        }

        return userAttributes;
    }

    static void setIntercomSentToken(boolean completed) {
        PWIntercomHelper.mIntercomSentToken = completed;
    }

    static void setIntercomToken(String token) {
        PWIntercomHelper.mIntercomToken = token;
    }

    /**
     * Called when the Intercom login attempt finished (successfully or not).
     */
    private static void onLoginFinished(boolean success, IntercomError error)  {
        // Shared end of a login attempt, reached from the status callback for both outcomes. Under
        // INTERCOM_LOCK it bumps the attempt token and takes the timeout runnable, so a late
        // timeout cannot act. It also clears the callback so a new login is allowed. The runnable
        // is removed outside the lock.
        final String METHOD = TAG + ".onLoginFinished -- ";
        Handler handler = getHandler();
        Runnable oldRunnable = null;

        synchronized (INTERCOM_LOCK) {
            mLoginAttemptToken++;
            oldRunnable = mLoginTimeoutRunnable;
            mLoginTimeoutRunnable = null;

            clearStatusCallback_Locked();
        }

        if (null != oldRunnable) {
            handler.removeCallbacks(oldRunnable);
        }

        // Stores REGISTERED or NOT_REGISTERED, which replaces IN_PROGRESS so registerPWUser stops
        // returning early. Failures are also sent to Sentry with the SDK error.
        final String state = success ? REGISTERED : NOT_REGISTERED;
        smUpdateRegistrationState(state);

        try {
            final String msg = "loginIdentifiedUser finished (success=" + success + ")";
            dumpIntercomState(msg);

            if (!success) {
                sendSDKErrorToSentry(error, "loginIdentifiedUser onFailure");
            }
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", ex);
        }
    }

    public static void openHelpArticle(String articleId) {
        final String METHOD = TAG + ".openHelpArticle -- ";

        if (intercomDisabled()) {
            return;
        }

        // The main-thread check runs after the disabled check. When the SDK has no logged-in user
        // the article is not shown; it is only counted and logged with its ID.
        ThreadPreconditions.checkOnMainThread();

        if (!PWIntercomHelper.isRegistered()) {
            int count = sHelpArticleBeforeRegCount.incrementAndGet();
            CLogger.log(INTERCOM_TAG, Log.WARN, METHOD + "called before registration, ignoring. count=" + count + "; articleId=" + articleId);
        } else {
            int count = sHelpArticleAfterRegCount.incrementAndGet();
            CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + " after registration. count=" + count + "; articleId=" + articleId);
            try {
                final Intercom intercom = Intercom.client();
                if (intercom != null) {
                    // presentContent with an Article opens that article. A missing client skips it
                    // without a log entry, while an exception goes to Sentry.
                    intercom.presentContent(new IntercomContent.Article(articleId));
                }
            } catch (Exception ex) {
                SentryLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD + "problem: ", ex);
            }
        }
    }

    private void openHelpCentre() {
        final String METHOD = TAG + ".openHelpCentre -- ";

        if (intercomDisabled()) return;

            ThreadPreconditions.checkOnMainThread(); // Ensure this method runs on the main thread

        if (!PWIntercomHelper.isRegistered()) {
            CLogger.log(INTERCOM_TAG, Log.WARN, METHOD + "called before registration, ignoring. count=" + sHelpCentreBeforeRegCount.incrementAndGet());
        } else {
            CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "called after registration. count=" + sHelpCentreAfterRegCount.incrementAndGet());
            try {
                final Intercom intercom = Intercom.client();
                // Wraps the single fixed collection ID in a one-element list for
                // HelpCenterCollections; any exception while building or presenting it is sent to
                // Sentry.
                final IntercomContent.HelpCenterCollections helpCentreContent = new IntercomContent.HelpCenterCollections(
                        Collections.singletonList(getIntercomHelpSection())
                );
                intercom.presentContent(helpCentreContent);
            } catch (Exception ex) {
                SentryLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD + "failed to open 'Help Center': ", ex);
            }
        }

    }

    public static void openIntercomHelpCenter() {
        if (intercomDisabled()) return; // bail now before instance created

        PWIntercomHelper helper = getSingleton();
        if (null != helper) {
            helper.openHelpCentre();
        }
    }

    public static void openIntercomMessenger() {
        if (intercomDisabled()) return; // bail now before instance created

        PWIntercomHelper helper = getSingleton();
        if (null != helper) {
            helper.openMessenger();
        }
    }

    public static void openIntercomVideoTutorials() {
        if (intercomDisabled()) return; // bail now before instance created

        PWIntercomHelper helper = getSingleton();
        if (null != helper) {
            helper.openVideoTutorials();
        }
    }

    private void openMessenger() {
        final String METHOD = TAG + ".openMessenger -- ";

        if (intercomDisabled()) return;

        ThreadPreconditions.checkOnMainThread(); // Ensure this method runs on the main thread

            // A call before login returns after counting. After login the counter goes up before
            // the SDK call, so it counts attempts, not successful openings.
            if (!PWIntercomHelper.isRegistered()) {
                CLogger.log(INTERCOM_TAG, Log.WARN, METHOD + " called before registration, ignoring. count=" + sMessengerBeforeRegCount.incrementAndGet());
                return;
            } else {
                int count = sMessengerAfterRegCount.incrementAndGet();
                CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + " called after registration. count=" + count);
            }

            try {
                final Intercom intercom = Intercom.client();
                if (intercom != null) {
                    intercom.present();
                }
            } catch (Exception ex) {
                SentryLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD + "problem: ", ex);
            }
    }

    static void setLoginAttemptToken(long value) {
        mLoginAttemptToken = value;
    }

    static void setLoginTimeoutRunnable(Runnable runnable) {
        mLoginTimeoutRunnable = runnable;
    }

    static void setPendingLauncherRunnable(Runnable pendingLauncherRunnable) {
        mPendingLauncherRunnable = pendingLauncherRunnable;
    }

    /**
     * Runs on the main thread.
     * <p>
     * Reads the credentials from the SM and, depending on what changed,
     * logs in to or out of Intercom.
     *
     * @return boolean   true   login started, already in progress, or nothing to change
     *                  false   missing values, failure, or a logout was done
     */
    private static boolean registerPWUser(String whoCalled) {
        // Decision, run on the main thread, once all three values are valid and no login is
        // pending. A changed ID while logged in logs out. A changed JWT or email while logged in,
        // or any change while logged out, logs in. No change does nothing. The stored copies are
        // updated only when a login starts.
        final String METHOD = "registerPWUser{" + whoCalled + "} -- ";

        Handler handler = getHandler();
        Runnable oldRunnable = null;

        try {
            // fetch and validate individual credentials directly from the SM
            final String[] credentials = smGetCredentials();
            // Index order follows smGetCredentials: ID, JWT, email. makeRegistration and
            // diffIntercomDetails_Locked take their arguments in other orders.
            final String regIdUpdate = credentials[0];
            final String regJWTUpdate = credentials[1];
            final String regEmailUpdate = credentials[2];

            // The ID must start with "evledor_"; the JWT and email only need to be non-empty.
            // If none of the three is usable, the method returns false without a warning.
            final boolean haveValidId = isUserIdValid(regIdUpdate);
            final boolean haveJWT = !TextUtils.isEmpty(regJWTUpdate);
            final boolean haveEmail = !TextUtils.isEmpty(regEmailUpdate);

            // Example: a valid ID and a JWT with an empty email give haveSomeValue true and
            // haveAllValues false, so a warning is logged and false returned. All three empty
            // returns false without a warning.
            final boolean haveSomeValue = (haveValidId || haveJWT || haveEmail);
            final boolean haveAllValues = (haveValidId && haveJWT && haveEmail);

            boolean loginStarted = false;

            if (!haveAllValues) {
                // warning _only_ if some but not all values exist
                if (haveSomeValue) {
                    String msg = METHOD + "missing values; SKIPPING -- ";
                    msg += String.format(Locale.US, "valid ?? i{%b}, e{%b}, j{%b}",
                                          haveValidId, haveEmail, haveJWT);

                    CLogger.log(INTERCOM_TAG, Log.WARN, msg);
                }
            }
            else {   // all values present
                final Intercom intercom = Intercom.client();

                //noinspection ConstantConditions
                if (null == intercom) {
                    CLogger.log(INTERCOM_TAG, Log.ERROR, METHOD + "intercom is null!");
                }
                else {
                    // The last-seen time is refreshed before the attributes are built, so
                    // last_seen_at carries this call's time.
                    saveLastSeenTs();

                    final UserAttributes userAttributes = makeUserAttributes();
                    if (userAttributes == null) {
                        CLogger.log(TAG, Log.ERROR, METHOD + "UserAttributes were null. Exiting!");
                    }
                    else {
                        final Registration registration = makeRegistration(userAttributes, regIdUpdate, regEmailUpdate);
                        if (registration == null) {
                            CLogger.log(TAG, Log.ERROR, METHOD + "registration is null. Exiting!");
                        }
                        else {
                            // decide what calls, if any, to make with Intercom
                            boolean doLogin = false;
                            boolean doLogout = false;
                            IntercomStatusCallback loginCallback = null;
                            Runnable timeoutRunnable = null;

                            // The whole decision happens under INTERCOM_LOCK, so no other caller
                            // can start a second login in between. The SDK calls come later, after
                            // the lock is released.
                            synchronized (INTERCOM_LOCK) {
                                // A pending login wins: the method returns true without comparing
                                // details, and the finally block still runs. The status callback
                                // or the timeout later replaces IN_PROGRESS.
                                if (IN_PROGRESS.equals(getRegistrationState())) {
                                    loginStarted = true;

                                    // exit early; nothing more to do
                                    return loginStarted;
                                }

                                int diffFlags = diffIntercomDetails_Locked(regEmailUpdate, regIdUpdate, regJWTUpdate);
                                if (diffFlags != DIFF_NONE) {
                                    final boolean idChanged = (0 != (diffFlags & DIFF_ID));
                                    final boolean jwtChanged = (0 != (diffFlags & DIFF_JWT));
                                    final boolean emailChanged = (0 != (diffFlags & DIFF_EMAIL));

                                    // Asks the SDK, not the stored state, whether a user is logged
                                    // in. Example: logged in with the same ID and a new JWT leads
                                    // to a fresh login; logged in with a new ID leads to logout
                                    // only. Once the SDK reports no logged-in user, a later call
                                    // still sees the ID differ from the stored copy and takes the
                                    // first-login branch.
                                    final boolean wasLoggedIn = isRegistered();

                                    if (wasLoggedIn) {
                                        if (idChanged) {
                                            // changed ID means a different user; log out
                                            doLogout = true;
                                        }
                                        else if (jwtChanged || emailChanged) {
                                            doLogin = true;
                                        }
                                    }
                                    else {
                                        // first time login
                                        doLogin = true;
                                    }

                                    if (doLogin) {
                                        // A leftover callback means another attempt is unfinished.
                                        // Login is cancelled for this call, yet loginStarted still
                                        // ends up true because no logout was chosen.
                                        if (null != getStatusCallback()) {
                                            // should always be null; logic error!
                                            SentryLogger.unconditionalInfo(TAG, METHOD +
                                                    "IntercomStatusCallback already set? Logic error!");
                                            doLogin = false;    // ensure don't try to mess with Intercom
                                        }
                                        else {
                                            // callback only exists while the login is pending
                                            loginCallback = getOrCreateStatusCallback();
                                            if (null == loginCallback) {
                                                throw new FragmentSetupException(METHOD +
                                                        "IntercomStatusCallback was null! FATAL.");
                                            }

                                            // updates state to equal very latest we've got from SM
                                            updateIntercomDetails_Locked(regEmailUpdate, regIdUpdate, regJWTUpdate);

                                            // Details and IN_PROGRESS are recorded before the SDK
                                            // is called, so a second call during the login sees
                                            // IN_PROGRESS and returns. If the SDK never answers,
                                            // the timeout resets the state.
                                            smUpdateRegistrationState(IN_PROGRESS);

                                            // our own timeout, in case the status callback never comes
                                            final long token = ++mLoginAttemptToken;
                                            // The previous attempt's runnable is remembered here
                                            // and removed outside the lock, just before the new
                                            // one is posted.
                                            oldRunnable = mLoginTimeoutRunnable;

                                            timeoutRunnable = new Runnable() {
                                                /**
                                                 * If we fire and our token still matches, the login
                                                 * attempt timed out; clear the login state.
                                                 */
                                                @Override
                                                public void run() {
                                                    // Example: this attempt captured token 7. If the
                                                    // status callback came first, onLoginFinished raised
                                                    // the token to 8, so 8 != 7 and the runnable
                                                    // returns. Otherwise the runnable raises it to 8
                                                    // itself, drops the callback, stores NOT_REGISTERED
                                                    // and reports the timeout to Sentry with a null
                                                    // error.
                                                    synchronized (getIntercomLock()) {
                                                        if (getLoginAttemptToken() != token) {
                                                            return;
                                                        }
                                                        setLoginAttemptToken(getLoginAttemptToken() + 1);
                                                        setLoginTimeoutRunnable(null);
                                                        clearStatusCallback();
                                                    }

                                                    logIntercomStateMessage(METHOD + "LOGIN TIMEOUT fired; state cleared");

                                                    updateRegistrationState(NOT_REGISTERED);

                                                    reportSdkErrorToSentry(null, "loginIdentifiedUser Timeout (" + INTERCOM_LOGIN_TIMEOUT_MS + "ms)");
                                                }
                                            };

                                            mLoginTimeoutRunnable = timeoutRunnable;
                                        }
                                    }
                                }
                                else {
                                    CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "details not changing, ignoring");
                                }
                            }

                            final String msg = METHOD + "decision made (shouldLogin=" + doLogin + ", shouldLogout=" + doLogout + ")";
                            dumpIntercomState(msg);

                            // *** do NOT call Intercom in any way while within the lock!!! ***

                            if (doLogout) {
                                LogoutReason reason = LogoutReason.AUTO_ID_CHANGED;
                                logoutForIntercom(reason);
                            }
                            else {
                                // prior to starting timeout timer, remove its predecessor
                                if (null != oldRunnable) {
                                    // The earlier attempt's timeout is removed before the new one
                                    // is posted, so it cannot also fire against this attempt.
                                    handler.removeCallbacks(oldRunnable);
                                }

                                if (null != timeoutRunnable) {
                                    // The 60-second timer starts before loginIdentifiedUser is
                                    // called, so it also covers a login call that throws. In that
                                    // case the outer catch returns false and the timeout later
                                    // replaces IN_PROGRESS.
                                    handler.postDelayed(timeoutRunnable, INTERCOM_LOGIN_TIMEOUT_MS);
                                }

                                if (doLogin) {
                                    Objects.requireNonNull(regJWTUpdate, "want to login, but jwt is null!");
                                    Objects.requireNonNull(registration, "want to login, but registration is null!");
                                    Objects.requireNonNull(loginCallback, "want to login, but statusCallback is null!");

                                    try {
                                        // A failure to set the SDK log level is logged and the
                                        // login continues.
                                        Intercom.setLogLevel(intercomLogLevel());
                                    } catch (Exception ex) {
                                        CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD + "setLogLevel failed: ", ex);
                                    }

                                    final long nowTs = DateUtils2.unixNowUtc();

                                    boolean ableToLogin = false;

                                    try {
                                        // only considered successful if didn't blow up
                                        intercom.setUserJwt(regJWTUpdate);
                                        // ableToLogin is true only if setUserJwt returned
                                        // normally. The login is attempted either way; ableToLogin
                                        // only decides whether User_IntercomJWT_SDKUpdated is
                                        // written with nowTs.
                                        ableToLogin = true;
                                    } catch (Exception ex) {
                                        SentryLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD +
                                                "setUserJwt failed: ", ex);
                                    }

                                    try {
                                        String assembledMsg = "Internal_LastLoginCheckTime";
                                        SettingsManager.getSettingAsLongWithConversion(assembledMsg);

                                        if (ableToLogin) {
                                            String info = "registerPWUser";

                                            SettingsManager.addSettingNatively("User_IntercomJWT_SDKUpdated", nowTs, info);
                                        } else {
                                            CLogger.log(INTERCOM_TAG, Log.ERROR, METHOD +
                                                    "failed to set User_IntercomJWT_SDKUpdated");
                                        }
                                    } catch (Exception ex) {
                                        CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD +
                                                "setUserJwt TS logging failed: ", ex);
                                    }

                                    try {
                                        String[] fogBank = {
                                                "id:%s",
                                                "email:%s",
                                                "jwt:%s"
                                        };

                                        String inUse = String.join("\n",fogBank);
                                        String assembledMsg = String.format(Locale.US, inUse, regIdUpdate, regEmailUpdate, regJWTUpdate);

                                        CLogger.log(INTERCOM_TAG, Log.ERROR, METHOD + "** Intercom Login ** (not an error)");
                                        CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "*** calling loginIdentifiedUser() ***\n");

                                    } catch (Exception ex) {
                                        CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "failed to log details about login", ex);
                                    }

                                    // the status callback reports the result of this call
                                    intercom.loginIdentifiedUser(registration, loginCallback);
                                }
                            }

                            // a logout does not count as a started login
                            loginStarted = !doLogout;
                        }
                    }
                }   // else we did have an intercom instance
            }

            // True for a started login, a pending one, no change, or a login skipped because a
            // callback was left over. False for missing values, a missing client, failed attribute
            // or registration building, or a logout.
            return loginStarted;
        } catch (Exception ex) {
           // Any exception, including the requireNonNull checks and the FragmentSetupException
           // above, is sent to Sentry and turned into false.
           SentryLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD +
                    "problem with Intercom login: ", ex);

            return false;
        } finally {
            dumpIntercomState(METHOD + "Done");
        }
    }

    /**
     * Starts registration of the logged-in EvleDor user with Intercom,
     * on the main thread.
     *
     * @return boolean true   registration ran or was posted
     *                 false  Intercom disabled, not logged in, or posting failed
     **/
    public static boolean registerEvleDorUser(String whodunnit) {
        // reason carries the caller's name into registerPWUser's log prefix.
        final String reason = "registerEvleDorUser{" + whodunnit + "}";
        final String METHOD = TAG + ".registerEvleDorUser -- ";

        if (intercomDisabled()) {
            CLogger.log(INTERCOM_TAG, Log.WARN, METHOD + "Intercom currently disabled; Ignoring");
            return false;
        }

        boolean loggedIn = PWLoginHelper.isLoginSettingSet();
        if (!loggedIn) {
            CLogger.log(INTERCOM_TAG, Log.DEBUG, METHOD + "hasLoggedIn == false");
            return false;
        }

        // The registerPWUser result is dropped, so this method's return value only says the work
        // ran or was queued, not that a login started.
        final Runnable action = () -> {
            try {
                // result is not used
                registerPWUser(reason);
            }
            catch (Exception ex) {
                CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD + "register runnable failed: ", ex);
            }
        };

        // On the main thread it runs synchronously. Otherwise Handler.post queues the work and
        // returns false when the message could not be queued, which is logged.
        if(AppUtils.isOnMainThread()) {
            action.run();
            return true;
        } else {
            final Handler handler = getHandler();
            boolean result = handler.post(action);

            if (!result) {
                CLogger.log(INTERCOM_TAG, Log.ERROR, METHOD + "failed to post registration runnable");
            }

            return result;
        }
    }

    /**
     * Remove the Intercom unread count listener, if one is set.
     */
    @SuppressWarnings("ConstantConditions")
    private static void removeCountListener() {
        // The listener is taken and cleared under the lock, and the SDK is called after the lock
        // is released. Without a client only the local reference is dropped.
        try {
            final Intercom intercom = Intercom.client();

            UnreadConversationCountListener listener = null;

            synchronized (INTERCOM_LISTENER_LOCK) {
                listener = mCountListener;
                mCountListener = null;
            }

            if (null != listener) {
                if (null != intercom) {
                    intercom.removeUnreadConversationCountListener(listener);
                }
                else {
                    CLogger.log(TAG, Log.WARN, "removeCountListener -- Intercom was null; cleared local listener only");
                }
            }
            else {
                CLogger.log(INTERCOM_TAG, Log.VERBOSE, "removeCountListener -- listener not set; Ignoring...");
            }
        } catch (Exception ex) {
            SentryLogger.logWithPriority(TAG, Log.ERROR, "removeCountListener -- problem removing listener: ", ex);
        }
    }

    /**
     * Remove the Intercom unread count listener. Can be called from any
     * thread; off the main thread the work is posted to the main handler.
     */
    public static void removeIntercomListener() {
        // Same dispatch as addIntercomListener. A posted removal runs after any add posted earlier
        // to the same handler.
        if(AppUtils.isOnMainThread()) {
            removeCountListener();
        } else {
            Runnable action = () -> removeCountListener();
            getHandler().post(action);
        }
    }

    /**
     * Requests the current FCM token, if a push client exists.
     */
    public static void requestToken() {
        // bail now before instance created
        if (intercomDisabled()) return;

        // getOrCreatePushClient returns null until the SDK has a logged-in user, so no token is
        // requested before an Intercom login. After that, PWIDListenerService is asked for the
        // current token.
        if (null != getOrCreatePushClient()) {
            PWIDListenerService.getCurrentToken();
        }
    }

    /**
     * Requests the current FCM token for Intercom, if push notifications
     * were requested and PW Forecast registration is done; otherwise tries
     * to start that registration.
     * <p>
     * @return boolean   true  request asked
     *                   false not ready yet
     */
    synchronized public static boolean requestTokenForIntercom() {
        // Checks run in order: Intercom enabled, push allowed for the build, the
        // Client_PushNotificationsRequested setting, then the app's push registration. Only a
        // completed push registration requests the token and returns true. Otherwise registration
        // is started and false returned, so the caller has to try again later.
        boolean result = false;

        String reason = null;

        try {
            if (intercomDisabled()) {
                reason = "Intercom currently disabled";
                return result;
            }

            if (skipPushNotifications()) {
                reason = "not supported for build variant";
                return result;
            }

            boolean enabled = false;

            try {
                // A failure reading the setting leaves enabled false, which is treated the same as
                // notifications not requested.
                enabled = SettingsManager.getSettingAsBoolean("Client_PushNotificationsRequested");
            }
            catch (Exception ex) {
                CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, "requestTokenForIntercom -- problem with setting: ", ex);
            }

            if (!enabled) {
                reason = "registerForNotifications (SM var) is false";
                CLogger.log(INTERCOM_TAG, intercomLogLevel(), "requestTokenForIntercom -- SM setting for key Client_PushNotificationsRequested is: " + enabled + " ; ignoring request!");
                return result;
            }

            PWRegistrationManager.getInstance();
            boolean registered = PWRegistrationManager.isRegistered();

            CLogger.log(INTERCOM_TAG, intercomLogLevel(), "requestTokenForIntercom -- PW Forecast Registration status: " + registered);

            if (registered) {
                // The request time is recorded before the token is asked for; this is the time
                // fromBackgroundRequestToken's 5-second throttle measures.
                mLastTokenRequestTime = System.currentTimeMillis();

                CLogger.log(INTERCOM_TAG, intercomLogLevel(), "requestTokenForIntercom -- > requesting current token <");

                PWIDListenerService.getCurrentToken();

                result = true;
            }
            else {
                reason = "PWRegistrationManager says we haven't registered yet; trying to do that first";

                // try to register first; the token is not requested yet
                boolean result2 = attemptForecastRegistration();

                String status = result2 ? " >> attempted" : " >> FAILED";

                if (result2) {
                    reason += status;
                }
            }
        }
        finally {
            // Both outcomes are logged at ERROR level with the throttle fields. The finally block
            // also runs for the early returns, each of which has set reason.
            String counters = "\n\t(mLastTokenRequestTime:" + mLastTokenRequestTime + " ; mTokenRequestDiscardCount: " + mTokenRequestDiscardCount + ")";
            if (result) {
                CLogger.log(INTERCOM_TAG, Log.ERROR, "requestTokenForIntercom -- returning true" + counters);
            } else {
                CLogger.log(INTERCOM_TAG, Log.ERROR, "requestTokenForIntercom -- returning false... " + reason + counters);
            }
        }

        return result;
    }

    /**
     * Reloads the Intercom credentials and registration state from the
     * SettingsManager and resets the local Intercom state.
     */
    private static void resetIntercom() {
        // Reloads the three credentials and the registration state, then recomputes the credential
        // flag. It also clears the messenger and help trackers and the pending callback, and
        // resets the token. Runs from the static initializer.
        ClientSettingsManager.getInstance();    // make _sure_ it is instantiated

        synchronized (INTERCOM_LOCK) {
            try {
                // If one read throws, the fields read before it keep their new values and the
                // later ones their old values. The credential flag below is still computed from
                // whatever is there.
                mIntercomRegistrationEmail = SettingsManager.getSettingAsStringWithConversion("User_Email");
                mIntercomRegistrationId = SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId");
                mIntercomRegistrationJWT = SettingsManager.getSettingAsStringWithConversion("User_IntercomJWT");

                initializeRegistrationState();
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "resetIntercom -- problem reading one/more of Intercom's email, user, hash values: ", ex);
            }

            // Uses checkCredentials, so an empty email, ID or JWT leaves the flag false and blocks
            // token work until a login succeeds.
            setHasRequiredLoginCredentials(checkCredentials());
            mPWRegistrationTime = -1L;

            resetMsgrHelpCntrState();   // resets our trackers
            clearStatusCallback_Locked();

            resetToken();
        }

        CLogger.log(INTERCOM_TAG, intercomLogLevel(), "resetIntercom -- !!! resetIntercom !!!");
    }

    private static void resetMsgrHelpCntrState() {
        setMessengerOpen(false);
        setMessengerClosed(false);
        setHelpCentreOpen(false);
        setHelpCentreClosed(false);
    }

    /**
     * Returns token bookkeeping to its start: no token, not sent, state INVALID, throttle time -1
     * so the next request passes, and discard count 0.
     */
    synchronized private static void resetToken() {
        mIntercomToken = null;
        mIntercomSentToken = false;

        setTokenState(IntercomTokenState.INVALID);

        mLastTokenRequestTime = -1L;
        mTokenRequestDiscardCount = 0;

        // Dropping the reference does not stop a running task; it only lets updateIntercomToken
        // start another.
        mBackgroundRegTask = null;
    }

    private static void resetUser() {
        synchronized (INTERCOM_LOCK) {
            mIntercomRegistrationEmail = null;
            mIntercomRegistrationId = null;
            mIntercomRegistrationJWT = null;
            mIntercomRegistrationState = null;
        }
    }

    /* Clears the login status callback; used by the login timeout runnable.
     */
    static void clearStatusCallback() {
        clearStatusCallback_Locked();
    }

    /**
     * Stores 'now' (UTC seconds) as the time the user was last seen.
     *
     * @return the 'now' time in seconds
     */
    private static long saveLastSeenTs() {
        final long nowSecs = utcSeconds();

        // Stored in an AtomicLong, so makeUserAttributes on another thread reads the whole value.
        mLastSeenSecs.set(nowSecs);

        return nowSecs;
    }

    /**
     * Whether the Intercom SDK reports a logged-in user.
     *
     * @return boolean   true   yes, Intercom __has__ an active session
     *                   false  Intercom has logged us out, or no client
     */
    public static boolean sdkUserLoggedIn() {
        final String METHOD = TAG + ".sdkUserLoggedIn -- ";

        // False when there is no client, otherwise whatever the SDK reports. isRegistered and
        // checkRegistered both return this value; the stored registration state string is tracked
        // separately.
        final Intercom intercom = Intercom.client();
        if (intercom == null) {
            CLogger.log(INTERCOM_TAG, Log.ERROR, METHOD + "intercom is null!");
            return false;
        }

        return intercom.isUserLoggedIn();
    }

    private static void sendErrorToSentry(@NonNull String errMsg, @NonNull String location) {
        final String METHOD = TAG + ".sendErrorToSentry -- ";

        try {
            // Sends a formatted ERROR message to Sentry. Example: location "login" and errMsg
            // "timeout" give "Android Intercom error in login: timeout".
            final String funkyMsg = String.format(Locale.US, "Android Intercom error in %s: %s", location, errMsg);
            Sentry.captureMessage(funkyMsg, SentryLevel.ERROR);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", ex);
        }
    }

    /**
     * Sends an Intercom SDK error to Sentry, tagged with the error code,
     * the error text and a summary of the stored user credentials.
     * <p>
     * @param err     IntercomError instance; may be null
     * @param source  description of where the error came from
     */
    private static void sendSDKErrorToSentry(IntercomError err, @NonNull String source) {
        final String METHOD = TAG + ".sendSDKErrorToSentry -- ";

        try {
            // The defaults -1 and "null IntercomError" mark a missing error, as in the login
            // timeout report.
            int intercomErrCode = -1;    // no error instance
            String intercomErrMsg = "null IntercomError";

            if (null != err) {
                intercomErrCode = err.getErrorCode();
                intercomErrMsg = err.toString();
            }

            // Credentials are read fresh from SettingsManager, so the summary shows the stored
            // settings at the time of the error.
            final String[] info = smGetCredentials();

            String regIdUpdate = info[0];
            String regJWTUpdate = info[1];
            String regEmailUpdate = info[2];

            String uInfo = "-invalid-id-";

            // Only a valid ID that contains a dot is summarised: the text after the first dot,
            // with p for IDs containing "prod" and o otherwise. Example: "evledor_prod.123"
            // gives "p(123)". A valid ID with no dot stays "-invalid-id-".
            if (isUserIdValid(regIdUpdate)) {
                int dotIdx = regIdUpdate.indexOf(".");
                if (-1 < dotIdx) {
                    // p - production
                    // o - other
                    if (regIdUpdate.contains("prod")) {
                        uInfo = "p(" + regIdUpdate.substring(dotIdx + 1) + ")";
                    } else {
                        uInfo = "o(" + regIdUpdate.substring(dotIdx + 1) + ")";
                    }
                }
            }

            // '@' in the email is replaced by "AT"
            String uEmail = null;
            if (TextUtils.isEmpty(regEmailUpdate)) {
                uEmail = "-invalid-email-";
            } else {
                uEmail = regEmailUpdate.replace("@", "AT");
            }

            String uJwt = "-invalid-jwt-";
            if (!TextUtils.isEmpty(regJWTUpdate)) {
                uJwt = "valid";
            }

            String queryStr = "id:%s, j:%s, e:%s";

            final String uInfo2 = String.format(Locale.US, queryStr, uInfo, uJwt, uEmail);
            //noinspection UnnecessaryLocalVariable
            String msgFmt = "Intercom error (%s)";
            final String msgStr = String.format(Locale.US, msgFmt, source);

            // One ERROR event whose message names the source. Its tags carry the SDK code, the SDK
            // message and the credential summary, e.g. in-uInfo "id:p(123), j:valid, e:aATb.com".
            final SentryEvent bugInfo = new SentryEvent();
            bugInfo.setLevel(SentryLevel.ERROR);

            final Message msgInfo = new Message();
            msgInfo.setMessage(msgStr);

            bugInfo.setMessage(msgInfo);
            bugInfo.setTag("in-code", String.valueOf(intercomErrCode));
            bugInfo.setTag("in-msg", intercomErrMsg);
            bugInfo.setTag("in-uInfo", uInfo2);

            Sentry.captureEvent(bugInfo);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", ex);
        }
    }

    public static void setAppInitDone() {
        mIntercomPWAppInitDone = true;
    }

    /**
     * Writes under INTERCOM_LOCK. Callers such as completeRegistration already hold it, which
     * works because Java monitors are reentrant.
     */
    private static void setHasRequiredLoginCredentials(boolean enoughForLogin) {
        synchronized (INTERCOM_LOCK) {
            mIntercomHasCredentials = enoughForLogin;
        }
    }

    private static void setHelpCentreClosed(boolean theValue) {
        mWasHelpCentreClosed = theValue;
    }

    private static void setHelpCentreOpen(boolean theValue) {
        mHelpCentreOpen = theValue;
    }

    private static void setMessengerClosed(boolean theValue) {
        mWasMessengerClosed = theValue;
    }

    private static void setMessengerOpen(boolean theValue) {
        mMessengerOpen = theValue;
    }

    /**
     * Sets the time of PW registration.
     *
     * @param value Long seconds; null sets it to -1 (not set)
     */
    public static void setPWRegistrationTime(Long value) {
        // Example: setPWRegistrationTime(null) stores -1L; setPWRegistrationTimeNow stores the
        // current epoch seconds.
        synchronized (INTERCOM_LOCK) {
            if (value != null) {
                mPWRegistrationTime = value;
            } else {
                mPWRegistrationTime = -1L;
            }
        }
    }

    /**
     * Set to UTC seconds of 'now'.
     */
    public static void setPWRegistrationTimeNow() {
        setPWRegistrationTime(utcSeconds());
    }

    private static void setRegistrationState(@NonNull String current) {
        synchronized (INTERCOM_LOCK) {
            mIntercomRegistrationState = current;
        }
    }

    /**
     * Logs each change with its old and new state.
     */
    private static void setTokenState(IntercomTokenState state) {
        synchronized (TOKEN_LOCK) {
            IntercomTokenState prev = mIntercomTokenState;
            mIntercomTokenState = state;

            CLogger.log(TAG, intercomLogLevel(), "setTokenState -- changing from " + prev +
                                                 " to " + mIntercomTokenState);
        }
    }

    /**
     * Coalesces launcher requests: a new runnable is posted unless one is already pending with the
     * same visibility and owner. Example: show from "A" twice before the first runs ignores the
     * second. Show then hide removes the first runnable and posts a new one.
     */
    public static void showLauncher(@NonNull String caller, boolean visible) {
        final String METHOD = TAG + ".showLauncher -- ";
        if (intercomDisabled()) return;

        Handler handler = getHandler();

        synchronized (LAUNCHER_LOCK) {
            if ((null == mPendingLauncherRunnable) ||
                (mDesiredLauncherVisibility != visible) ||
                (!Objects.equals(mPendingLauncherOwner, caller))) {

                final String prevOwner = mPendingLauncherOwner;

                mDesiredLauncherVisibility = visible;
                mPendingLauncherOwner = caller;

                // call back already set; remove it so we only have one....
                if (null != mPendingLauncherRunnable) {
                    // Removing the old runnable leaves one launcher update from this method on the
                    // queue.
                    handler.removeCallbacks(mPendingLauncherRunnable);

                    CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "removing existing callback from owner=" + prevOwner);

                    mPendingLauncherRunnable = null;
                }

                // The runnable reads the desired visibility and owner when it runs, not when it is
                // posted, so it applies the latest request even if the fields changed in between.
                final Runnable action = new Runnable() {
                    /**
                     * Applies the latest desired launcher visibility, if
                     * registered with Intercom.
                     */
                    @Override
                    public void run() {
                        boolean loginNow;
                        String caller;

                        synchronized (getLauncherLock()) {
                            loginNow = getDesiredLauncherVisibility();
                            caller = getPendingLauncherOwner();

                            // Clears the pending slot only if it still holds this runnable, so a
                            // newer runnable stored by a later call stays registered for its own
                            // run.
                            if (getPendingLauncherRunnable() == this) {
                                setPendingLauncherRunnable(null);
                            }
                        }

                        try {
                            // While the SDK has no logged-in user, requests are counted and
                            // dropped rather than kept. A later showLauncher call is needed once
                            // logged in.
                            boolean notReadyYet = !checkRegistered();
                           if (notReadyYet) {  // if not reg yet...
                                if(!loginNow) {
                                    int count = getLauncherHideCount().incrementAndGet();

                                    CLogger.log(INTERCOM_TAG, getIntercomLogLevel(), METHOD + "Attempt to HIDE launcher icon before registration. Ignoring. count=" + count);
                                }
                                else {
                                    int count = getLauncherShowBeforeRegCount().incrementAndGet();

                                    CLogger.log(INTERCOM_TAG, Log.WARN, METHOD + "Attempt to " + "SHOW launcher icon before registration. Ignoring. count=" + count +
                                            " " + "visibleNow" + "=" + loginNow + " " +
                                            "owner" + "=" + caller);
                                }
                            }
                            else {
                                // VISIBLE for show and GONE for hide; a missing client skips both
                                // SDK calls.
                                Intercom.Visibility newVisibility = loginNow ? Intercom.Visibility.VISIBLE : Intercom.Visibility.GONE;

                                final Intercom intercom = Intercom.client();
                                if (null != intercom) {
                                    intercom.setBottomPadding(25);

                                    intercom.setLauncherVisibility(newVisibility);
                                }
                            }
                        }
                        catch (Exception ex) {
                            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", ex);
                        }
                    }
                };

                // If posting fails, the desired visibility and owner stay updated but no runnable
                // is pending. The next request, even with the same arguments, therefore posts
                // again.
                if (!handler.post(action)) {
                    CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "posting failed!");
                }
                else {
                    mPendingLauncherRunnable = action;   // matches what we passed...
                    mPendingLauncherOwner = caller;
                }
            }
            else {
                // same update already pending
                CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "pending launcher update already for owner=" + caller + " show=" + visible + ", ignoring");
            }
        }
    }

    /**
     * Returns false, so the push checks in fromBackgroundRequestToken and requestTokenForIntercom
     * do not stop there.
     */
    private static boolean skipPushNotifications() {
        return false;
    }

    /**
     * Clears the Intercom user ID, JWT and email in the SettingsManager,
     * pausing settings updates while doing so when needed.
     */
    synchronized private static void smClearCredentials() {
        // Writes null for the ID, JWT and email. When SettingsChangeNotifier.shouldPause() says
        // so, change notifications are paused for the writes and resumed in finally, even if a
        // write throws.
        final String METHOD = TAG + ".smClearCredentials";

        ClientSettingsManager.getInstance();
        final boolean pausedUpdates = SettingsChangeNotifier.shouldPause();

        try {
            if (pausedUpdates) {
                SettingsChangeNotifier.pauseUpdates(METHOD);
            }

            SettingsManager.addSettingNatively("User_IntercomUserId", null, METHOD);
            SettingsManager.addSettingNatively("User_IntercomJWT", null, METHOD);

            SettingsManager.addSettingNatively("User_Email", null, METHOD);
        }
        finally {
            if (pausedUpdates) {
                SettingsChangeNotifier.resumeUpdates(METHOD);
            }
        }
    }

    /**
     * Reads the three values needed for Intercom login from the SettingsManager.
     *
     * @return String[]     three pieces of information needed to log-in
     *                          [0]     Intercom Reg ID
     *                          [1]     Intercom Json Web Token
     *                          [2]     User's Email
     */
    synchronized private static String[] smGetCredentials() {
        // Uses the same pause and resume pattern as smClearCredentials. Any of the three returned
        // values may be null or empty.
        final String METHOD = TAG + ".smGetCredentials";

        // make __sure__ the instance is non-null
        ClientSettingsManager.getInstance();

        final boolean pausedUpdates = SettingsChangeNotifier.shouldPause();

        try {
            if (pausedUpdates) {
                SettingsChangeNotifier.pauseUpdates(METHOD);
            }

            final String regId = SettingsManager.getSettingAsStringWithConversion("User_IntercomUserId");
            final String jwt = SettingsManager.getSettingAsStringWithConversion("User_IntercomJWT");
            final String email = SettingsManager.getSettingAsStringWithConversion("User_Email");

            String[] result = {regId, jwt, email};

            return result;
        }
        finally {
            if (pausedUpdates) {
                SettingsChangeNotifier.resumeUpdates(METHOD);
            }
        }
    }

    /**
     * Updates the local registration state and posts a runnable that
     * stores it in the SettingsManager.
     */
    private static void smUpdateRegistrationState(@NonNull String state) {
        // The in-memory state changes at once, so checks such as the IN_PROGRESS test in
        // registerPWUser see it immediately. The settings write is posted to the main handler and
        // happens later.
        setRegistrationState(state);

        final Runnable action = () -> {

            String logMsg = "smUpdateRegistrationState #1 -> " + state;

            try {
                SettingsManager.addSetting("User_IntercomRegistrationState", state, "smUpdateRegistrationState #1", RequestSource.NATIVE);
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "smUpdateRegistrationState #1 problem: ", ex);
            } finally {
                CLogger.log(TAG, Log.VERBOSE, logMsg);
            }
        };

        Handler handler = getHandler();
        handler.post(action);
    }

    /**
     * Completes registration with Intercom.
     */
    static void onRegistrationSucceeded() {
        // Forwards to completeRegistration. The status callback, timeout runnable and background
        // task in this class reach the private steps through these package-level forwarders.
        completeRegistration();
    }

    static void onRegistrationFailed() {
        intercomRegistrationFailed();
    }

    static void onLoginResult(boolean success, IntercomError error) {
        onLoginFinished(success, error);
    }

    static void reportSdkErrorToSentry(IntercomError error, String source) {
        sendSDKErrorToSentry(error, source);
    }

    static void updateRegistrationState(String state) {
        smUpdateRegistrationState(state);
    }

    static void setTokenStateFromTask(IntercomTokenState state) {
        setTokenState(state);
    }

    static int getIntercomLogLevel() {
        return intercomLogLevel();
    }

    static boolean checkRegistered() {
        return isRegistered();
    }

    /**
     * Called with a new FCM token; passes it to Intercom if a push client
     * exists.
     * @param token
     */
    public static void tokenUpdated(String token) {
        // A null token is ignored. Otherwise the token is passed on only when
        // getOrCreatePushClient returns a client, which it creates only while the SDK reports a
        // logged-in user.
        final String METHOD = TAG + ".tokenUpdated -- ";

        if (token == null) return;

        try {
            if (null != getOrCreatePushClient()) {
                updateIntercomToken(token);
            } else {
                CLogger.log(TAG, Log.WARN, METHOD + "pushClient is null! Logic Error?");
            }
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", ex);
        }
    }

    static void logIntercomStateMessage(String assembledMsg) {
        dumpIntercomState(assembledMsg);
    }

    /**
     * Overwrites the current local view of the Intercom details with the
     * provided values.
     * <p>
     * MUST be called while {@link #INTERCOM_LOCK} is held.
     */
    private static void updateIntercomDetails_Locked(String email, String id, String jwt) {
        // Takes no lock itself. registerPWUser calls it inside its INTERCOM_LOCK block, just
        // before marking the login IN_PROGRESS.
        final String METHOD = TAG + ".updateIntercomDetails_Locked -- ";

        mIntercomRegistrationId = id;
        mIntercomRegistrationEmail = email;
        mIntercomRegistrationJWT = jwt;

        dumpIntercomState(METHOD + "updated");
    }

    /**
     * Sends the FCM token to Intercom from a background task, unless push
     * notifications are not requested, credentials are missing, the same
     * token was already sent, or a task is already running.
     * <p>
     * @param token     <b>NOT NULL</b> FCM token
     */
    synchronized
    public static void updateIntercomToken(@NonNull String token) {
        // Holds the class monitor for the checks and the task start; the upload itself runs on the
        // task's background thread after this returns.
        final String METHOD = TAG + ".updateIntercomToken -- ";

        if (intercomDisabled()) {
            CLogger.log(INTERCOM_TAG, Log.ERROR, METHOD + "called; but intercomDisabled so exiting...");
            return;
        }

        // When EvleDorApp says to avoid thread creation, the method returns before any task is created, and
        // the token is not kept.
        if (EvleDorApp.shouldAvoidThreadCreation()) {
            dumpIntercomState(METHOD + "Avoiding thread creation. Exiting.");
            return;
        }

        ClientSettingsManager.getInstance();

        // A false setting sets NOT_ENABLED and returns; the token is not stored.
        boolean enabled = SettingsManager.getSettingAsBooleanWithConversion("Client_PushNotificationsRequested");

        if (!enabled) {
            setTokenState(IntercomTokenState.NOT_ENABLED);

            CLogger.log(INTERCOM_TAG, intercomLogLevel(), METHOD + "Push notifications are not enabled. Exiting!");
            return;
        }

        dumpIntercomState(METHOD + "Starting");

        // Example: with credentials present and "abc" already sent, passing "abc" again gives
        // DUPLICATE and nothing is sent. A new token "def", or "abc" after a reset, starts a task.
        boolean preReqsSet = hasRequiredLoginCredentials();

        // 1: no credentials; not logged in
        if (!preReqsSet) {
            setTokenState(IntercomTokenState.INVALID);
        }
        // 2: the same token was already sent
        else if ((mIntercomSentToken && !TextUtils.isEmpty(mIntercomToken)) &&
                 token.equals(mIntercomToken) && token.length() != 0
        ) {
            setTokenState(IntercomTokenState.DUPLICATE);

            CLogger.log(INTERCOM_TAG, Log.WARN, METHOD + "attempting to re-register with identical token... skipping!");
        }
        // 3: send the token
        else {
            try {
                // One task at a time: while one exists, the call returns and this token is
                // dropped, not queued.
                if (null != mBackgroundRegTask) {
                    CLogger.log(INTERCOM_TAG, Log.ERROR, METHOD + "background task already exists; exiting");
                    return; // bail!!!!
                }

                // assume fail until the background task succeeds
                mIntercomSentToken = false;
                mIntercomToken = null;

                // The task clears mBackgroundRegTask through setBackgroundRegTask(null) in both
                // handlePostExecute and onBackgroundError, which allows the next update to start.
                mBackgroundRegTask = new BackgroundTask() {

                    // used as prefix for the log messages
                    private final String taskName = "bkrd.updIntercomToken";

                    @Override
                    protected Object doInBackground(Object param) {
                        return doBackgroundWork((Void) param);
                    }

                    @Override
                    public String getClassname() {
                        return TAG;
                    }

                    /**
                     * Waits for a foreground activity, then sends the token
                     * to Intercom.
                     *
                     * @param param NOT USED
                     * @return boolean   true   notified <u>successfully</u>
                     *                   false  could not notify Intercom
                     */
                    protected Boolean doBackgroundWork(Void param) {
                        boolean success = false;

                        try {
                            final String task = taskName + " -- doInBackground : ";

                            CLogger.log(INTERCOM_TAG, intercomLogLevel(), task + "Starting...");

                            // Polls for a foreground activity every 5 seconds, up to 60 times (5
                            // minutes), setting WAITING on each pass. An interrupt is only logged,
                            // and the loop moves on to the next check.
                            Activity activity = EvleDorApp.getCurrentActivity();

                            int count = 0;

                            // wait up to 60 x 5 seconds for a foreground activity
                            while ((null == activity) && (count < 60)) {
                                ++count;

                                try {
                                    CLogger.log(INTERCOM_TAG, intercomLogLevel(), task + "Sleeping... {waiting for foreground activity}");
                                    setTokenStateFromTask(IntercomTokenState.WAITING);
                                    Thread.sleep(5000);
                                } catch (InterruptedException iex) {
                                    CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, task + "Interrupted", iex);
                                }
                                catch (Exception ex) {
                                    CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, task + "problem waiting on valid activity ref", ex);
                                }

                                CLogger.log(INTERCOM_TAG, intercomLogLevel(), task + "Awake...");
                                activity = EvleDorApp.getCurrentActivity();
                            }

                            // Example: no activity on any of the 60 passes gives count 60 and
                            // TIMED_OUT; an activity found on pass 3 gives count 3 and processing
                            // continues.
                            if (count == 60) {
                                setTokenStateFromTask(IntercomTokenState.TIMED_OUT);
                            }
                            else if (null == activity) {
                                setTokenStateFromTask(IntercomTokenState.FAILED);

                                CLogger.log(INTERCOM_TAG, Log.ERROR, task + "FATAL; activity is null!");
                            }
                            else {
                                setTokenStateFromTask(IntercomTokenState.PROCESSING);

                                final Application application = activity.getApplication();

                                if (null == application) {
                                    setTokenStateFromTask(IntercomTokenState.FAILED);

                                    CLogger.log(INTERCOM_TAG, Log.ERROR, task + "FATAL; application is null!");
                                }
                                else {
                                    // Uses a new push client rather than the shared
                                    // mIntercomPushClient. sendTokenToIntercom takes the
                                    // Application obtained from the activity.
                                    final IntercomPushClient intercomPushClient = new IntercomPushClient();

                                    try {
                                        intercomPushClient.sendTokenToIntercom(application, token);

                                        setIntercomSentToken(true);
                                        setIntercomToken(token);

                                        // The state name depends on the token and is turned into
                                        // the constant by the built-in valueOf(String): an empty
                                        // token gives REMOVED, any other UPDATED.
                                        String whichEvent = TextUtils.isEmpty(token) ? "REMOVED" : "UPDATED";
                                        IntercomTokenState state = IntercomTokenState.valueOf(whichEvent);
                                        setTokenStateFromTask(state);

                                        success = true;

                                        CLogger.log(INTERCOM_TAG, intercomLogLevel(), task + "*** Sent 'token' to Intercom ***");
                                    } catch (Exception ex) {
                                        CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, task + "problem updating Intercom with new token:\n" + token, ex);

                                        setTokenStateFromTask(IntercomTokenState.FAILED);
                                    }
                                }   // good application value
                            }   // good referenced activity
                        }
                        catch (Exception ex) {
                            final String task = taskName + " -- doInBackground : ";

                            CLogger.logWithPriority(taskName, Log.ERROR, task + "problem ", ex);
                        }

                        CLogger.log(INTERCOM_TAG, intercomLogLevel(), taskName + " -- doInBackground : returning result...");
                        return success;
                    }

                    protected void handlePostExecute(Boolean result) {
                        // A null or false result adds the failure note to the log; the token state
                        // already records the outcome.
                        final String result2 = (null == result || !result) ? " << Unable to notify Intercom of token change!" : "";

                        CLogger.log(INTERCOM_TAG, Log.VERBOSE, taskName + " -- onPostExecute : task completed; success: " + result + result2);

                        // allow another task to be started
                        setBackgroundRegTask(null);

                        logIntercomStateMessage(taskName + " -- onPostExecute : Done");
                    }

                    /**
                     * Marks the token update as failed and releases the task.
                     *
                     * @param ex
                     */
                    @Override
                    protected void onBackgroundError(Exception ex) {
                        // Records FAILED, and releases the task slot even if building the message
                        // throws, so later updates are not blocked.
                        try {
                            final String task = taskName + " -- onBackgroundError : ";

                            setTokenStateFromTask(IntercomTokenState.FAILED);

                            // A null exception gets a fixed, non-empty text, so the getClass call
                            // below is reached only for a real exception whose message is empty.
                            String desc = (null == ex) ? "-null-exception-" : ex.getMessage();
                            if (TextUtils.isEmpty(desc)) {
                                desc = ex.getClass().getSimpleName() + " -- no 'message'";
                            }

                            CLogger.log(TAG, Log.WARN, task + "FAILED; " + desc);
                        }
                        catch (Exception ex_) {
                            CLogger.logWithPriority(TAG, Log.ERROR, taskName + " -- onBackgroundError : problem: ", ex_);
                        }

                        setBackgroundRegTask(null);

                        logIntercomStateMessage(taskName + " -- onBackgroundError : Done");
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        handlePostExecute((Boolean) result);
                    }
                }.execute();
            }
            catch (Exception ex) {
                final String info = "unable to start background task";

                CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD + info, ex);
            }
        }
    }

    @NonNull
    private static String utcDateString(long secs) {
        // Example: 0 gives "1970-01-01T00:00:00Z", while -1 gives "-1", the unset value used by
        // mPWRegistrationTime.
        if (0 > secs) {
            // negative values are returned as-is
            return String.valueOf(secs);
        }

        return UTC_FORMAT.format(Instant.ofEpochSecond(secs));
    }

    /**
     * UTC epoch seconds of 'now'.
     */
    private static long utcSeconds() {
        // Whole seconds; any fraction is dropped.
        Instant now = Instant.now();

        return now.getEpochSecond();
    }

    /**
     * Records that the help centre opened; resetMsgrHelpCntrState clears it, and onMessengerOpened
     * does the same for the messenger.
     */
    public void onHelpCentreOpened() {
        setHelpCentreOpen(true);
    }

    public void onMessengerOpened() {
        setMessengerOpen(true);
    }

    /**
     * Uses the same checks as openHelpCentre, then presents the fixed video collection. Failures
     * go only to the local log, not to Sentry.
     */
    public void openVideoTutorials() {
        final String METHOD = TAG + ".openVideoTutorials -- ";

        if (intercomDisabled()) return;

        ThreadPreconditions.checkOnMainThread(); // Ensure this method runs on the main thread

        if (!PWIntercomHelper.isRegistered()) {
            CLogger.log(INTERCOM_TAG, Log.WARN, "openVideoTutorials before registration, ignoring. count=" + sVideoBeforeRegCount.incrementAndGet());
            return;
        }

        int count = sVideoAfterRegCount.incrementAndGet();
        CLogger.log(INTERCOM_TAG, intercomLogLevel(), "openVideoTutorials after registration. count=" + count);

        try {
            final IntercomContent.HelpCenterCollections videoTutorialsContent = new IntercomContent.HelpCenterCollections(
                    Collections.singletonList(getIntercomVideoSection())
            );
            Intercom.client().presentContent(videoTutorialsContent);
        } catch (Exception ex) {
            CLogger.logWithPriority(INTERCOM_TAG, Log.ERROR, METHOD + "problem: ", ex);
        }
    }

    /**
     * Read-and-clear: returns the closed flag and resets it, so a second call returns false until
     * the flag is set again. wasMessengerClosed works the same way.
     */
    public boolean wasHelpCentreClosed() {
        boolean closed = getHelpCentreClosed();
        setHelpCentreClosed(false);
        return closed;
    }

    public boolean wasMessengerClosed() {
        boolean closed = getMessengerClosed();
        setMessengerClosed(false);
        return closed;
    }

    // logs the caller's stack trace, then updates the launcher for the "global" owner
    private static void showLauncher(boolean visible) {
        final String METHOD = TAG + "showLauncher #1 -- ";

        try {
            // The exception is thrown and caught at once so that logWithPriority records the
            // caller's stack trace. The launcher update then goes through the public method with
            // owner "global".
            throw new FragmentStateException(METHOD + "requesting");
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD + "problem: ", ex);
            showLauncher("global", visible);
        }
    }

}   // class PWIntercomHelper
