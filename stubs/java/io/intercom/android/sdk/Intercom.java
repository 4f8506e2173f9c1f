/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.Intercom (in-app help centre,
 * support messenger and its launcher; the SDK would talk to Intercom's servers, which this build
 * cannot use). Not the vendor's code: only the members the app calls (EvleDorApp.doSetupIntercom,
 * help.PWIntercomHelper), written from those callers. Nothing leaves the machine. It keeps the
 * state the callers read back and records every call in order (getRecordedCalls()), so a test can
 * see what the app asked of Intercom:
 * - client() is null until initialize() was called.
 * - loginIdentifiedUser() only records the login and keeps its callback pending; the support
 *   service's answer comes from a test's own call to completePendingLogin(). isUserLoggedIn() is
 *   true after a successful answer until logout().
 * - present()/presentContent() record what would be shown (the messenger, an article, help-centre
 *   collections); no Intercom screen exists here.
 * - fetchHelpCenterCollections() cannot reach the service: its callback gets onFailure().
 * - The unread count is 0 until a test sets it (setUnreadConversationCount), which tells the
 *   listeners as the service would.
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.helpcenter.api.CollectionRequestCallback;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;

public class Intercom {

    /** Visibility of the messenger launcher button. */
    public enum Visibility {
        VISIBLE,
        GONE
    }

    private static final Object LOCK = new Object();
    private static final List<String> recordedCalls = new ArrayList<>();
    private static Intercom client;

    private final List<UnreadConversationCountListener> countListeners = new ArrayList<>();
    private IntercomStatusCallback pendingCallback;
    private boolean userLoggedIn;
    private int unreadCount;

    private Intercom() {
    }

    private static void record(String call) {
        synchronized (LOCK) {
            recordedCalls.add(call);
        }
    }

    /** Makes the client (once); later calls keep the first client. */
    public static void initialize(Application application, String apiKey, String appId) {
        synchronized (LOCK) {
            if (client == null) {
                client = new Intercom();
            }
        }
        record("initialize " + appId);
    }

    /**
     * No log level is changed; the call is only recorded.
     */
    public static void setLogLevel(int level) {
        record("setLogLevel " + level);
    }

    /** The client, or null before initialize(). */
    public static Intercom client() {
        synchronized (LOCK) {
            return client;
        }
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        synchronized (LOCK) {
            if (listener != null && !countListeners.contains(listener)) {
                countListeners.add(listener);
            }
        }
        record("addUnreadConversationCountListener");
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        synchronized (LOCK) {
            countListeners.remove(listener);
        }
        record("removeUnreadConversationCountListener");
    }

    /** No service to ask: the callback is told the request failed. */
    public void fetchHelpCenterCollections(CollectionRequestCallback callback) {
        record("fetchHelpCenterCollections");
        if (callback != null) {
            callback.onFailure();
        }
    }

    public int getUnreadConversationCount() {
        synchronized (LOCK) {
            return unreadCount;
        }
    }

    /** Ends the user's session: logged out, any pending login dropped. */
    public void logout() {
        synchronized (LOCK) {
            userLoggedIn = false;
            pendingCallback = null;
        }
        record("logout");
    }

    /** Records the content that would be shown (an article or help-centre collections). */
    public void presentContent(IntercomContent content) {
        record("presentContent " + content);
    }

    /** Records that the messenger would be shown. */
    public void present() {
        record("present");
    }

    /**
     * The record says only whether a token was given; the token is neither kept nor checked.
     */
    public void setUserJwt(String jwt) {
        record("setUserJwt " + (jwt == null ? "null" : "set"));
    }

    /** Records the login; the callback waits for completePendingLogin (the service's answer). */
    public void loginIdentifiedUser(Registration registration, IntercomStatusCallback callback) {
        synchronized (LOCK) {
            pendingCallback = callback;
        }
        record("loginIdentifiedUser " + registration);
    }

    public boolean isUserLoggedIn() {
        synchronized (LOCK) {
            return userLoggedIn;
        }
    }

    /**
     * No launcher exists here, so the padding moves nothing; it is only recorded.
     */
    public void setBottomPadding(int padding) {
        record("setBottomPadding " + padding);
    }

    /**
     * No launcher is shown or hidden; the visibility is only recorded.
     */
    public void setLauncherVisibility(Visibility visibility) {
        record("setLauncherVisibility " + visibility);
    }

    // ----- test hooks (stand-in only: what the support service or the SDK's UI would do) -----

    /** Every call made so far, in order, e.g. "present", "presentContent HelpCenterCollections[1680721]". */
    public static List<String> getRecordedCalls() {
        synchronized (LOCK) {
            return new ArrayList<>(recordedCalls);
        }
    }

    /**
     * Answers the pending login as the service would: null = accepted (the user is logged in),
     * otherwise refused with that error. Returns false when no login is pending.
     */
    public boolean completePendingLogin(IntercomError error) {
        final IntercomStatusCallback callback;
        synchronized (LOCK) {
            callback = pendingCallback;
            if (callback == null) {
                return false;
            }
            pendingCallback = null;
            userLoggedIn = (error == null);
        }
        if (error == null) {
            callback.onSuccess();
        }
        else {
            callback.onFailure(error);
        }
        return true;
    }

    /** Sets the unread conversation count and tells the listeners, as the service would. */
    public void setUnreadConversationCount(int count) {
        final List<UnreadConversationCountListener> listeners;
        synchronized (LOCK) {
            unreadCount = count;
            listeners = new ArrayList<>(countListeners);
        }
        for (UnreadConversationCountListener listener : listeners) {
            listener.onCountUpdate(count);
        }
    }
}
