/*
 * Receives Firebase Cloud Messaging data messages and token changes, and shows forecast alerts as
 * Android notifications. onMessageReceived passes any message with a non-empty data map to
 * handleNotification. That method hands Intercom pushes to the Intercom push client. Otherwise it
 * builds a big-text notification on the forecast channel, whose action opens the menu or splash
 * activity with deep-link extras that handleExtraKeys cached in static fields. Tokens from
 * onNewToken or from getCurrentToken's task listener go through TokenInfo.updateToken, which
 * stores them under TOKEN_LOCK and posts a registration update to the main thread. A receiver
 * registered in onCreate and removed in onDestroy answers each ping broadcast with a pong.
 */
package com.evledor.mobile.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.menu.PortraitMenuActivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.PWLoginHelper;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.push.permissions.NotifyPermissions;

/**
 * Service class that receives notification messages from Firebase and shows them as notifications.
 */

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "StringConcatenationInLoop"})
@Keep
public class PWIDListenerService extends FirebaseMessagingService
{
    private static final boolean DEBUGGING_SERVICE = false;

    /** Android Notification Channel ID - new with Android O (8.0). */
    public static final String FORECAST_CHANNEL_ID = "forecast_alert";
    public static final String SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    // Evaluated once at class initialisation from the application context, so that context must
    // already exist when this class first loads; the three IDs below are built from it, e.g.
    // "<package>.forecast_notify_id".
    private static final String PKG_NAME = EvleDorApp.getAppContext().getPackageName();

    // FORECAST_NOTIFY_ID and FORECAST_SOURCE_ID are the extra keys put on the tap Intent, carrying
    // the notification ID and the result of dataSourceForMessage.
    public static final String FORECAST_GROUP_ID = PKG_NAME + ".forecast_group";
    public static final String FORECAST_NOTIFY_ID = PKG_NAME + ".forecast_notify_id";
    public static final String FORECAST_SOURCE_ID = PKG_NAME + ".forecast_source";

    // Source reported when the message is null or mentions neither token.
    public static final String FORECAST_SOURCE_OTHER = "Other";

    // Action the ping receiver listens for; PWID_SRVC_PONG is the action of its reply broadcast.
    public static final String PWID_SRVC_PING = "PWID.srvc.ping";
    public static final String PWID_SRVC_PONG = "PWID.srvc.pong";

    /** value to signal an invalid notification ID. */
    public static final int INVALID_NOTIFY_ID = -1;

    @Keep
    private static final String TAG = "PWID.srvc";
    // Word-boundary patterns, compiled case-insensitively, so "The pwe Forecast" matches but
    // "XPWE" does not.
    private static final String PWE_REGEX = "\\bPWE\\b";
    private static final String PWG_REGEX = "\\bPWG\\b";
    /**
     * Preferences entry for the last used notification ID.
     */
    private static final String PREFERENCE_LAST_NOTIF_ID = "PREFERENCE_LAST_NOTIF_ID";

    // MESSAGE_LOCK serialises handleNotification across service instances; TOKEN_LOCK guards every
    // TokenInfo field read and write.
    private static final Object MESSAGE_LOCK = new Object();
    private static final Object TOKEN_LOCK = new Object();

    // Set by onNewToken and cleared again by clearToken.
    private static volatile boolean mOnNewTokenCalled = false; // `true` if onNewToken(String) was called

    // The single shared TokenInfo; every token update mutates this object, and getTokenInfo hands
    // out this same instance.
    private static final TokenInfo mTokenInfo = new TokenInfo();

    // store keys associated with notification
    private static volatile long mMAId;
    @SuppressWarnings("FieldCanBeLocal")
    private static volatile String mPageId;

    // Per-instance receiver; null means none is registered.
    private volatile ServicePingReceiver mPingReceiver = null;

    // Cached channel; null until createForecastAlertsChannel succeeds, and set back to null by
    // reset in onCreate and onDestroy.
    private static volatile NotificationChannel mNotificationChannel; // Android Notification Channel

    private static void clearToken()
    {
        try
        {
            CLogger.log(TAG, Log.VERBOSE, "clearToken -- clearing existing token...");
            // A null token with wasGood false and no error makes setTokenUpdated store null and
            // leave mTokenUpdated false, so no registration update is posted.
            TokenInfo.updateToken(mTokenInfo, null, false, null); // signal will clear it
            mOnNewTokenCalled = false;
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "clearToken -- problem clearing tokenInfo: ", e);
        }
    }


    /**
     * Creates a NotificationChannel -- this is Android O and up only.
     *
     * @param context -- The current 'context'.
     *
     * @return boolean result - true == success; false == fail.
     */
    private boolean createForecastAlertsChannel(@NonNull final Context context)
    {
        try
        {
            boolean result = true;
            final String channelId           = FORECAST_CHANNEL_ID;
            final CharSequence channelName   = getChannelName();
            final String channelDescription  = getChannelDescription();
            final int importance             = getPriority();
            String TAG2 = "PWID.srvc.createForecastAlertsChannel";

            // The system keeps channels between runs, so the channel is looked up first and
            // reused; only when none exists is a new one built and registered.
            NotificationManager notificationManager =
                    (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
            mNotificationChannel = notificationManager.getNotificationChannel(channelId);

            // create the channel
            if (mNotificationChannel == null)
            {
                mNotificationChannel = new NotificationChannel(channelId, channelName, importance);
                mNotificationChannel.setDescription(channelDescription);

                // Because an existing channel is never re-registered, changes to getChannelName or
                // getChannelDescription only reach devices where the channel does not yet exist.
                notificationManager.createNotificationChannel(mNotificationChannel);
                CLogger.log(TAG, Log.WARN, TAG2 + " -- created channel");
            }
            else
            {
                CLogger.log(TAG, Log.DEBUG, TAG2 + " -- channel existed");
            }

            // Any exception, such as a null NotificationManager, lands in the catch and yields
            // false, which makes handleNotification drop the message.
            return (result);
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR,  "PWID.srvc.createForecastAlertsChannel -- problem creating channel: ", e);
        }

        return (false);
    }


    // Classifies message text by whole-word token: "PWE" wins if present, else "PWG", else
    // FORECAST_SOURCE_OTHER. Text with both tokens gives "PWE" because it is checked first;
    // examplePWGForecastAlertText gives "PWG". The patterns are compiled on every call.
    private static String dataSourceForMessage(String message)
    {
        String dataSource = FORECAST_SOURCE_OTHER;

        if (message == null) return (dataSource);  // WYSIWYG

        try
        {
            Pattern pwePattern = Pattern.compile(PWE_REGEX, Pattern.CASE_INSENSITIVE);
            Pattern pwgPattern = Pattern.compile(PWG_REGEX, Pattern.CASE_INSENSITIVE);

            Matcher pweMatcher = pwePattern.matcher(message);
            if (pweMatcher.find()) // there is a match
            {
                dataSource = "PWE";
            }
            else
            {
                Matcher pwgMatcher = pwgPattern.matcher(message);
                if (pwgMatcher.find()) // there is a match
                {
                    dataSource = "PWG";
                }
            }
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR,  "dataSourceForMessage -- problem: ", e);
        }

        return (dataSource);
    }


    // Sample text that dataSourceForMessage classifies as "PWE".
    public static String examplePWEForecastAlertText()
    {
        String text = "Your forecast alert for Auckland has been triggered.\n";
        text += "\n";
        text += "The PWE Forecast has triggered the alert for Tuesday and Wednesday.\n";

        return (text);
    }


    // Sample text that dataSourceForMessage classifies as "PWG".
    public static String examplePWGForecastAlertText()
    {
        String text = "Your forecast alert for Auckland has been triggered.\n";
        text += "\n";
        text += "The PWG Forecast has triggered the alert for Tuesday and Wednesday.\n";

        return (text);
    }


    // When the login setting is set, the tap Intent targets the class returned by
    // PortraitMenuActivity.getMenuActivityClass; otherwise it targets SplashActivity.
    private static Class getActivityClass()
    {
        return ((PWLoginHelper.isLoginSettingSet()) ?
                PortraitMenuActivity.getMenuActivityClass() : SplashActivity.class);
    }


    private String getChannelDescription()
    {
        return "EvleDor notifications for matched forecast conditions.";
    }


    private CharSequence getChannelName()
    {
        return ("Forecast Alerts");
    }


    // Returns null when the last update carried no error. Synchronises on the class monitor, while
    // getErrorMessage itself takes TOKEN_LOCK.
    public static String getCurrentError()
    {
        String id = null;

        synchronized (PWIDListenerService.class)
        {
            if (mTokenInfo != null)
            {
                id = mTokenInfo.getErrorMessage();
            }
        }

        return (id);
    }


    /**
     * Requests the "current" FCM Token.  The result is stored in the {@link TokenInfo} when the task completes.
     */
    @SuppressWarnings({"OverlyNestedMethod", "CatchMayIgnoreException"})
    public static synchronized void getCurrentToken()
    {
        CLogger.log(TAG, Log.VERBOSE, "getCurrentToken -- starting...");

        @SuppressWarnings("UnusedAssignment") FirebaseMessaging firebaseMessaging = null;
        try
        {
            // FirebaseMessaging.getInstance throws when Firebase is not initialised; that case is
            // logged and leaves firebaseMessaging null.
            firebaseMessaging = FirebaseMessaging.getInstance();
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "getCurrentToken -- problem getting FirebaseMessaging: ", e);
        }

        if (firebaseMessaging == null)
        {
            // WYSIWYG
            CLogger.log(TAG, Log.ERROR, "getCurrentToken -- firebaseMessaging is null. Exiting...");
        }
        else // we seem to have a FirebaseMessaging object
        {
            CLogger.log(TAG, Log.VERBOSE, "getCurrentToken -- :: Requesting token ::");
            // The listener runs asynchronously after the task completes, so this method returns
            // before any token is stored. Its static lock only serialises issuing the request, not
            // the completion handling.
            Task<String> taskResult = firebaseMessaging.getToken().addOnCompleteListener(task ->
                                                 {
                                                     final String TAG3 = "PWID.srvc";
                                                     final String TAG2 = "onComplete";

                                                     CLogger.log(TAG3, Log.VERBOSE, TAG2 + " -- starting...");
                                                     try
                                                     {
                                                         if (task.isSuccessful())
                                                         {
                                                             try
                                                             {
                                                                 CLogger.log(TAG3, Log.VERBOSE, TAG2 + " -- :: Got GOOD Token response ::");
                                                                 String token = task.getResult();

                                                                 // A good result is stored as a good token, which
                                                                 // makes setTokenUpdated post a registration update
                                                                 // on the main thread.
                                                                 TokenInfo.updateToken(mTokenInfo, token, true, null); // {UPDATE}
                                                                 return;
                                                             }
                                                             catch (Exception e2)
                                                             {
                                                                 CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- problem getting token from task: ", e2);

                                                                 // A failure while reading the result is recorded as
                                                                 // an error, which routes to FCMUtils.updateError
                                                                 // rather than a registration update.
                                                                 TokenInfo.updateToken(mTokenInfo, null, false, "Problem getting Token"); // {UPDATE}
                                                             }
                                                         }
                                                         else // not task.isSuccessful()
                                                         {
                                                             String errorMessage = "Problem getting Token";
                                                             Exception taskException =  task.getException();

                                                             CLogger.log(TAG, Log.VERBOSE, TAG2 + " -- :: Got BAD Token response ::");

                                                             if (taskException != null)
                                                             {
                                                                 try
                                                                 {
                                                                     String exceptionMessage = taskException.getMessage();
                                                                     if (exceptionMessage != null)
                                                                     {
                                                                         // Keeps only the text after the last colon, e.g.
                                                                         // "java.io.IOException: SERVICE_NOT_AVAILABLE"
                                                                         // becomes "SERVICE_NOT_AVAILABLE". A message without
                                                                         // a colon leaves the default "Problem getting
                                                                         // Token".
                                                                         int lastColonPosition = exceptionMessage.lastIndexOf(":");
                                                                         if (-1 < lastColonPosition)
                                                                         {
                                                                             errorMessage = exceptionMessage.substring(lastColonPosition+1).trim();
                                                                         }
                                                                     }
                                                                 }
                                                                 catch (Exception e2)
                                                                 {
                                                                     CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- problem parsing exception message: ", e2);
                                                                 }
                                                             }

                                                             TokenInfo.updateToken(mTokenInfo, null, false, errorMessage); // {UPDATE}

                                                             CLogger.logWithPriority(TAG, Log.WARN, TAG2 + " -- getToken failed", taskException);
                                                             return;
                                                         }
                                                     }
                                                     catch (Exception e)
                                                     {
                                                         CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- problem: ", e);
                                                     }

                                                     CLogger.log(TAG, Log.VERBOSE, TAG2 + " -- done");
                                                 });
            // addOnCompleteListener returns the same task it was called on.
            if (taskResult == null)
            {
                CLogger.log(TAG, Log.ERROR, "getCurrentToken -- taskResult is null!");
            }
        }
    }

    
    private long getMAId()
    {
        return (mMAId);
    }


    /**
     * Gets the next available notification ID.
     *
     * @param context -- The current context.
     * @return int - The next available notification ID (or -1 if error).
     */
    private static int getNextNotifyId(@NonNull final Context context)
    {
        String TAG2 = "getNextNotifyId";

        int id = INVALID_NOTIFY_ID;

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The default of 0 makes the very first ID 1.
            id = prefs.getInt(PREFERENCE_LAST_NOTIF_ID, 0); // {GET}
            id++; // bump up to have new ID

            // Wraps before overflow: a stored MAX_VALUE-1 increments to MAX_VALUE and is replaced
            // by 0, so the next call returns 1. IDs therefore stay within 0..MAX_VALUE-1 and never
            // reach INVALID_NOTIFY_ID by counting.
            if(id == Integer.MAX_VALUE)
            {
                id = 0; // make sure we don't have ID rolled over
            }

            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next call in this process sees the new value.
            prefs.edit().putInt(PREFERENCE_LAST_NOTIF_ID, id).apply(); // {PUT}
        }
        catch (Exception e)
        {
            // If preferences fail before the read, -1 is returned and handleNotification skips the
            // notification.
            CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- " + "problem: ", e);
        }

        CLogger.debugTagged(TAG, TAG2 + " -- returning 'id': "+id);

        return (id);
    }


    /**
     * Gets or Creates the Intercom PushClient object for the "current application".
     *
     * @return {@link IntercomPushClient} - The {@link IntercomPushClient} else null.
     */
    private static IntercomPushClient getOrCreatePushClient()
    {
        // Null when the Intercom client cannot be created; handleNotification then falls through
        // to the regular notification path.
        IntercomPushClient pushClient = PWIntercomHelper.getOrCreatePushClient();

        if (pushClient == null)
        {
            CLogger.log(TAG, Log.WARN, "PWID.srvc.getOrCreatePushClient -- not created: " + "{Google}");
        }

        return (pushClient);
    }


    private String getPageId()
    {
        return (mPageId);
    }


    private int getPriority()
    {
        // Used as the channel importance when the channel is first created.
        return (NotificationManager.IMPORTANCE_DEFAULT);
    }


    private Intent getReplyIntent()
    {
        // setPackage limits the pong to receivers inside this app.
        return new Intent(PWID_SRVC_PONG).setPackage(getPackageName()).putExtra("message", "pong");
    }


    /**
     * Get a reference to the Token.
     *
     * @return TokenInfo object.
     */
    public static TokenInfo getTokenInfo()
    {
        // The lock only orders the read; the caller gets the live shared object, whose fields
        // change with later updates.
        synchronized (TOKEN_LOCK)
        {
            return (mTokenInfo);
        }
    }


    /**
     * @param extras -- The data inside the message.
     *
     * @return False if no extra keys were found; else true.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean handleExtraKeys(Map<String, String> extras)
    {
        // A page counts only when non-empty, and a map area only when it parses as a long greater
        // than zero. Example: {"mapAreaId":"180","page":"wx-rain"} stores 180 and "wx-rain" and
        // returns true. {"mapAreaId":"abc"} fails to parse, leaves maId at -1, returns false and
        // leaves the statics untouched.
        String pageId = extras.get("page");
        long maId = -1;
        boolean hasPageId = !TextUtils.isEmpty(pageId);
        boolean hasMAId = false;
        String TAG2 = "PWID.srvc.handleExtraKeys";
        final String MA = "mapAreaId";

        if (extras.containsKey(MA))
        {
            String maIdStr = extras.get(MA);
            if (!TextUtils.isEmpty(maIdStr))
            {
                try
                {
                    maId = Long.parseLong(maIdStr);
                }
                catch (NumberFormatException nfe)
                {
                    CLogger.log(TAG, Log.ERROR, TAG2 + " -- 'ma' is not a long: "+maIdStr);
                }
            }

            // Zero and negative IDs are treated as absent.
            hasMAId = (0 < maId);
        }

        if (hasPageId || hasMAId)
        {
            // Updates are paused only when SettingsChangeNotifier.shouldPause reports true, and
            // the finally block then always resumes them, even if a setter throws.
            boolean pausedUpdate = SettingsChangeNotifier.shouldPause();
            try
            {
                if (pausedUpdate)    SettingsChangeNotifier.pauseUpdates(TAG2);
                setMAId(hasMAId ? maId : -1);
                setPageId(hasPageId ? pageId : null);
            }
            catch (Exception e)
            {
                CLogger.warnWithThrowable(TAG, TAG2+" -- problem: ", e);
            }
            finally
            {
                if (pausedUpdate)
                {
                    SettingsChangeNotifier.resumeUpdates(TAG2);
                }
            }

            // Returns true even when the setters threw, because the catch only logs.
            return (true);
        }

        return (false);
    }


    /* -------------------------------------------------------------------------------- *
     * Shows a notification for a received data message; Intercom pushes are handed to
     * the Intercom push client instead.
     *
     * Example:
     *
     *      "data":{"mapAreaId":"180","page":"wx-rain"}
     *
     * * ------------------------------------------------------------------------------- */
    @SuppressWarnings({"SpellCheckingInspection", "unchecked", "StringConstantCanBeUsed"})
    private void handleNotification(RemoteMessage remoteMessage, final int EXTRA_KEYS_COUNT)
    {
        String TAG2 = "PWID.srvc.handleNotification";

        if (remoteMessage == null)
        {
            CLogger.log(TAG, Log.ERROR, TAG2 + " -- message was null!");
            return;    // WYSIWYG
        }

        // The whole message is handled under one lock, so concurrent messages cannot interleave
        // their cached page and map IDs or their notification ID allocation.
        synchronized (MESSAGE_LOCK)
        {
            CLogger.log(TAG, Log.WARN, TAG2 + " -- Starting >>>");

            boolean isIntercomPush = false;
            IntercomPushClient pushClient = null; // null here == NO Intercom!
            final Map<String, String> MESSAGE_DATA = remoteMessage.getData();
            String intercomEmail;
            final boolean HAS_EXTRA_KEYS = (EXTRA_KEYS_COUNT > 0);
            final boolean HAS_NOTIFICATION = (remoteMessage.getNotification() != null);

            // Always true when called from onMessageReceived, which only passes positive key
            // counts.
            if (HAS_EXTRA_KEYS)
            {
                try
                {
                    pushClient = getOrCreatePushClient();

                    if (pushClient == null) // couldn't create 'pushClient'
                    {
                        boolean isLoggedIn = PWIntercomHelper.sdkUserLoggedIn();

                        if (!isLoggedIn)
                        {
                            intercomEmail = PWIntercomHelper.getIntercomEmail();
                            CLogger.log("PW.Intercom", Log.INFO,
                                       TAG2+" -- IntercomPushClient not created; 'user' "+
                                               (isLoggedIn ? "logged in" : "NOT logged in")+"; email: "+
                                               (TextUtils.isEmpty(intercomEmail) ? "-empty-" : intercomEmail));
                        }
                    }

                    if (pushClient != null)
                    {
                        // When the data map is an Intercom push, the Intercom client shows it and
                        // this method returns, so no forecast notification is built and no
                        // notification ID is used.
                        isIntercomPush = pushClient.isIntercomPush(MESSAGE_DATA);

                        if (isIntercomPush)
                        {
                            pushClient.handlePush(getApplication(), MESSAGE_DATA);

                            CLogger.log(TAG, Log.INFO, TAG2 + " -- Intercom notification handled!");

                            return;                // WYSIWYG -- `pushClient` handles the notification
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure in the Intercom path is logged and processing continues with a
                    // regular notification.
                    CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- problem with Intercom notification: ", e);
                }
            }

            try
            {
                // If the permission check itself throws, the error is logged and processing
                // continues as though permission were granted.
                if (NotifyPermissions.requiresNotifyPermission())    // do we need "permission"?
                {
                    if (!NotifyPermissions.hasPermissions()) // permission not granted
                    {
                        CLogger.log(TAG, Log.ERROR, TAG2 + " -- don't have required NOTIFICATION permission; Exiting before constructing notification");
                        return; // WYSIWYG
                    }
                }
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR,  TAG2+" -- problem checking permissions: ", e);
            }

            CLogger.log(TAG, Log.VERBOSE, TAG2 + " -- have required permission to show notification");

            // The short-circuit creates the channel only when none is cached; if creation fails
            // the message is dropped.
            if ((mNotificationChannel == null) && !createForecastAlertsChannel(getApplicationContext()))
            {
                CLogger.log(TAG, Log.ERROR, TAG2 + " -- failed to create notification channel");

                return;    // WYSIWYG
            }
            else // have "channel"
            {
                boolean hasMessage = false;
                String messageStr = null;
                String titleStr = null;
                boolean hasTitle = false;
                boolean hasExtraKeys = false;

                try
                {
                    // Body precedence: the notification body, then a data "body" key if present
                    // (even empty), then a data "message" key only if the result is still empty.
                    // Example: notification body "A" with data body "" ends as "" and then takes
                    // data "message".
                    if (HAS_NOTIFICATION)
                    {
                        messageStr = remoteMessage.getNotification().getBody(); // get text
                    }

                    if (MESSAGE_DATA.containsKey("body"))
                    {
                        messageStr = MESSAGE_DATA.get("body");
                    }

                    if (TextUtils.isEmpty(messageStr) && MESSAGE_DATA.containsKey("message"))
                    {
                        messageStr = MESSAGE_DATA.get("message");
                    }

                    // have message?
                    hasMessage = !TextUtils.isEmpty(messageStr);

                    if (!hasMessage)
                    {
                        CLogger.log(TAG, Log.WARN, TAG2 + " -- remoteMessage missing 'body(message)' !");

                        // hasMessage stays false, so the log below still reports the missing body.
                        messageStr = "Alert Received";    // default text
                    }

                    if (HAS_NOTIFICATION)
                    {
                        titleStr = remoteMessage.getNotification().getTitle(); // get title
                    }

                    // A data "title" key overrides the notification title even when its value is
                    // empty.
                    if (MESSAGE_DATA.containsKey("title"))
                    {
                        titleStr = MESSAGE_DATA.get("title");
                    }

                    hasTitle = !TextUtils.isEmpty(titleStr);

                    // Runs after the default text is set, so an alert can replace "Alert
                    // Received". A JSON alert with a non-empty "body" uses that body, e.g.
                    // {"body":"Rain"} gives "Rain". A JSON alert without one keeps the earlier
                    // text. A non-JSON alert such as "Rain soon" throws in the JSONObject
                    // constructor and becomes the whole message.
                    if (MESSAGE_DATA.containsKey("alert"))
                    {
                        String alertStr = MESSAGE_DATA.get("alert");
                        if (!TextUtils.isEmpty(alertStr))
                        {
                            // 'alert' is a "stringified" JSON object
                            try
                            {
                                JSONObject jso = new JSONObject(alertStr);
                                String tmpStr = jso.optString("body");
                                if (!tmpStr.isEmpty())
                                {
                                    messageStr = tmpStr;   // use _inner_ message body
                                }
                            }
                            catch (Exception e)
                            {
                                CLogger.log(TAG, Log.DEBUG, TAG2 + " -- 'alert' found, not JSON; plain String");
                                messageStr = alertStr;
                            }
                        }
                    }

                    // extract some interesting information from the notification
                    hasExtraKeys = handleExtraKeys(MESSAGE_DATA); // cache processed values
                }
                catch (Exception e)
                {
                    // Any exception while extracting fields drops the message without a
                    // notification.
                    CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- problem with notification: ", e);
                    return;
                }

                CLogger.log(TAG, Log.VERBOSE, TAG2 + " -- messageData has title: " + hasTitle + " ; message: " + hasMessage);

                // set once the notification has been handed to the NotificationManager
                boolean delivered = false;
                try
                {
                    String dataSource = dataSourceForMessage(messageStr);
                    // generate next free notification ID
                    int id = getNextNotifyId(this);
                    if (INVALID_NOTIFY_ID == id)
                    {
                        CLogger.log(TAG, Log.ERROR, TAG2+" -- got invalid 'id' for notification. Skipping notification");

                        return;
                    }

                    Class activityClass = getActivityClass();
                    boolean isSplashActivity = activityClass.getName().startsWith("SplashActivity");

                    Intent target = new Intent(this, activityClass);
                    target.putExtra(FORECAST_SOURCE_ID, dataSource);
                    // use notification ID
                    target.putExtra(FORECAST_NOTIFY_ID, id);

                    // If the target activity is already on top it is reused rather than stacked;
                    // if it is lower in the task, the activities above it are cleared.
                    target.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (hasExtraKeys)
                    {
                        String pageId = getPageId();
                        if (!TextUtils.isEmpty(pageId))
                        {
                            target.putExtra("com.evledor.mobile.android.menu.EXTRA_DEEPLINK_SELECTION", pageId);
                        }
                        long maId = getMAId();
                        if (0 < maId)
                        {
                            target.putExtra("com.evledor.mobile.android.menu.EXTRA_DEEPLINK_LOCATION", maId);
                        }
                    }

                    // create native notification click intent
                    PendingIntent activityPendingIntent = PendingIntent.getActivity(this,
                                                                                    (int) System.currentTimeMillis(),
                                                                                    target,
                                                                                    PendingIntent.FLAG_IMMUTABLE);

                    if (activityPendingIntent == null)
                    {
                        CLogger.log(TAG, Log.ERROR, TAG2 + " -- activityPendingIntent was null");
                    }

                    int priority = getPriority();

                    @SuppressWarnings("UnnecessaryLocalVariable") String channelId = null;
                    if (mNotificationChannel != null)
                    {
                        channelId = mNotificationChannel.getId();

                        int channelImportance = mNotificationChannel.getImportance();
                    }
                    // Throws when no channel is cached; the outer catch logs it and delivered
                    // stays false.
                    Objects.requireNonNull(channelId, "channelId was null");

                    // Notification CHANNEL
                    @SuppressWarnings("DiscouragedApi") NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, channelId);

                    // Fallback title used for the expanded big-text view.
                    String contentTitle = hasTitle ? titleStr : "New Forecast Alert";

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.setBigContentTitle(contentTitle);
                    style.bigText(messageStr);

                    // The action carries activityPendingIntent, so pressing it opens the chosen
                    // activity with the extras set above.
                    NotificationCompat.Action openPWApp =
                            new NotificationCompat.Action.Builder(0,
                                                                  "Open EvleDor",
                                                                  activityPendingIntent).build();

                    if (openPWApp == null)
                    {
                        CLogger.log(TAG, Log.ERROR, TAG2 + " -- openPWApp was null!");
                    }

                    try
                    {
                        // setAutoCancel(false) keeps the notification after it is used. A failure
                        // here is only logged, and build is still attempted on the partly
                        // configured builder.
                        notifyBuilder.setContentTitle(titleStr)
                                .setSmallIcon(R.drawable.ic_stat_notify)
                                .setWhen(System.currentTimeMillis())
                                .setStyle(style)
                                .setContentText(messageStr)
                                .setAutoCancel(false)
                                .addAction(openPWApp);
                    }
                    catch (Exception e)
                    {
                        CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- problem configuring NotificationCompat.Builder: ", e);
                    }

                    Notification notification = null;
                    try
                    {
                        notification = notifyBuilder.build();
                    }
                    catch (Exception e)
                    {
                        CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- failed to 'build' notification: ", e);
                    }

                    if (notification == null)
                    {
                        CLogger.log(TAG, Log.ERROR, TAG2 + " -- notification is null. Exiting!");

                        return;    // WYSIWYG
                    }

                    NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (ns != null)
                    {
                        // delivered becomes true only after this call.
                        ns.notify(id, notification);

                        CLogger.log(TAG, Log.VERBOSE, TAG2 + " -- Notify!");
                        delivered = true;
                    }
                    else // no NotificationManager
                    {
                        CLogger.log(TAG, Log.ERROR, TAG2 + " -- NotificationManager was null!");
                    }
                }
                catch (Exception e)
                {
                    CLogger.logWithPriority(TAG, Log.ERROR, TAG2 + " -- problem: ", e);
                }

                // Covers a null NotificationManager and any exception after ID allocation; the
                // earlier returns have already logged their own reason.
                if (!delivered)
                {
                    CLogger.log(TAG, Log.ERROR, TAG2 + " -- failed to deliver notification message!!");
                }
            }

            CLogger.log(TAG, Log.WARN, TAG2 + " -- <<< Done");
        }
    }


    @Override public void onCreate()
    {
        super.onCreate();

        // Clears the cached channel so the first message re-reads the channel from the system
        // before the ping receiver is registered.
        reset();
        registerPingReceiver();
    }


    @Override
    public void onDeletedMessages()
    {
        super.onDeletedMessages();

        CLogger.log(TAG, Log.VERBOSE, "onDeletedMessages -- called");
    }


    @Override
    public void onDestroy()
    {
        // The receiver is unregistered before the statics are reset and the framework teardown
        // runs.
        unregisterPingReceiver();
        reset();

        super.onDestroy();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        if (remoteMessage == null) return; // WYSIWYG

        Map<String,String> messageData = remoteMessage.getData();
        // Stays -1 for a null data map, so such a message is treated the same as one with an empty
        // map.
        int extraKeysCount = -1;

        if (messageData == null)
        {
            CLogger.log(TAG, Log.ERROR, "PWID.srvc.onMessageReceived -- WARNING: messageData is null.");
        }
        else // there's an "extras" map attached
        {
            extraKeysCount = messageData.size();
        }

        boolean hasExtraKeysFirst = (extraKeysCount > 0);

        // Messages whose data map is empty are not shown by this service, even when they carry a
        // notification payload.
        if (hasExtraKeysFirst)   handleNotification(remoteMessage, extraKeysCount);
    }


    /**
     * Called when a new FCM token is received.
     *
     * @param token The new token.
     */
    @Override
    public void onNewToken(@NonNull String token)
    {
        try
        {
            // Update RealTimeMessaging --timestamp
            SettingsManager.addSettingNatively("Internal_NewTokenReceivedTs", DateUtils2.unixTimeIfChanged(), "onNewToken");

            mOnNewTokenCalled = true;

            // Stored as a good token, so setTokenUpdated posts a registration update.
            TokenInfo.updateToken(mTokenInfo, token, true, null); // signal update
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "onNewToken -- problem handling new token: ", e);
        }
    }


    /**
     * Reset the "statics" in this class. Call anytime a state-clear is needed.
     */
    private static void reset()
    {
        // Only the channel is cleared; the token and the cached deep-link IDs keep their values.
        mNotificationChannel = null; // new PW setup will need to re-create channel
    }


    private void registerPingReceiver()
    {
        // Calling this again is a no-op while a receiver is held.
        if (mPingReceiver != null) return; // all done

        try
        {
            mPingReceiver = new ServicePingReceiver();

            IntentFilter ifilter = new IntentFilter(PWID_SRVC_PING);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            registerReceiver (mPingReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR,  "registerPingReceiver -- problem registering receiver", e);
        }
    }


    private void setMAId(long maId)
    {
        mMAId = maId;
    }


    private void setPageId(String pageId)
    {
        mPageId = pageId;
    }


    private void unregisterPingReceiver()
    {
        if (mPingReceiver == null) return; // WYSIWYG

        try
        {
            unregisterReceiver(mPingReceiver);
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR,  "unregisterPingReceiver -- problem unregistering receiver", e);
        }

        // The field is cleared even if unregistering threw, so a later registerPingReceiver
        // creates a fresh receiver.
        mPingReceiver = null;
    }


    // Holds the current token, whether it counts as updated, and the last error. Its fields are
    // written only in setTokenUpdated under TOKEN_LOCK and read under the same lock, except the
    // volatile flag.
    @Keep
    public static class TokenInfo
    {
        private volatile boolean mTokenUpdated = false;
        private volatile String mToken = null;
        private volatile String mErrorMessage = null;

        private TokenInfo()
        {
            // Runs during the outer class's static initialisation because mTokenInfo is static. It
            // calls FCMUtils.getInstance at that point, but posts nothing since the token is null
            // and not marked good.
            setTokenUpdated(null, false, null);
        }

        /**
         * For use by accessor to update tokenInfo object (static side effect)
         *
         * @param tokenInfo -- The tokenInfo object to update.
         * @param token     -- The current token.
         * @param wasGood   -- True if "token" is good; else false.
         * @param error     -- [optional] The current error message.
         */
        static void updateToken(TokenInfo tokenInfo, final String token, final boolean wasGood, final String error)
        {
            // side effect: to update via static method
            tokenInfo.setTokenUpdated(token, wasGood, error);
        }


        public String getErrorMessage()
        {
            synchronized (TOKEN_LOCK)
            {
                return (mErrorMessage);
            }
        }


        public String getToken()
        {
            synchronized (TOKEN_LOCK)
            {
                return (mToken);
            }
        }


        boolean isTokenUpdated()
        {
            // Read without the lock; volatile makes the latest write visible.
            return (mTokenUpdated);
        }


        private void setTokenUpdated(String token, boolean tokenUpdated, final String errorMessage)
        {
            // FCMUtils is fetched before TOKEN_LOCK is taken.
            FCMUtils fcmUtils = FCMUtils.getInstance();

            synchronized (TOKEN_LOCK)
            {
                String prevToken = mToken;

                mToken = token;
                mTokenUpdated = tokenUpdated;
                mErrorMessage = errorMessage;

                // With no error, the flag ends true when the caller passed wasGood or when the
                // token changed to a non-empty value. Example: prev "A", new "B", wasGood false
                // sets it true. Prev "A", new "A", wasGood true also posts an update, so a
                // repeated good token re-registers.
                if (TextUtils.isEmpty(mErrorMessage))
                {
                    if (!Objects.equals(prevToken, token) && !TextUtils.isEmpty(token))
                    {
                        mTokenUpdated = true;
                    }

                    if (isTokenUpdated())
                    {
                        if (fcmUtils == null)
                        {
                            CLogger.log(TAG, Log.ERROR, "TokenInfo.setTokenUpdated -- FCMUtils returned null. Exiting!");
                        }
                        else // save new token information
                        {
                            // The runnable reads getTokenInfo when it runs, so it registers
                            // whatever token is current then, not necessarily the one that queued
                            // it.
                            Runnable r = () ->
                            {
                                FCMUtils.UpdateResult updateResult;

                                try
                                {
                                    TokenInfo tokenInfo = getTokenInfo(); // {update}
                                    updateResult = FCMUtils.UpdateResult.UNKNOWN;

                                    if (tokenInfo != null)
                                    {
                                        updateResult = FCMUtils.updateRegistration(tokenInfo); // {update}

                                        // The Intercom token is updated after the registration
                                        // attempt and only when that attempt did not throw.
                                        PWIntercomHelper.tokenUpdated(tokenInfo.getToken());
                                    }

                                    CLogger.log(TAG, Log.WARN, "PWID.srvc#saveAndUpdateToken-R -- updateRegistration result: "+updateResult.toString());
                                }
                                catch (Exception e)
                                {
                                    String errorText = "PWID.srvc#saveAndUpdateToken-R -- problem updating registration via FCMUtils: ";

                                    CLogger.logWithPriority(TAG, Log.ERROR, errorText, e);
                                }
                            };

                            // see `getTokenInfo()`
                            Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                            mainHandler.post(r);
                        }
                    }
                }
                else // have an error
                {
                    if (fcmUtils != null)
                    {
                        // With an error present, the shared TokenInfo is passed to
                        // FCMUtils.updateError, and only when an FCMUtils instance exists.
                        FCMUtils.updateError(getTokenInfo());
                    }
                }
            }
        }
    }


    // Inner class so it can use the service's getReplyIntent and sendBroadcast; every ping gets a
    // pong whatever the incoming Intent carries.
    private class ServicePingReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Intent pwidServiceIntent = getReplyIntent();

                sendBroadcast(pwidServiceIntent);
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR,  "ServicePingReceiver.onReceive -- problem sending broadcast", e);
            }
        }
    }
}
