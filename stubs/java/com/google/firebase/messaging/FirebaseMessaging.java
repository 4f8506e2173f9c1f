/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (the FCM
 * SDK, which this build cannot use). Not the vendor's code: only the members the app calls
 * (PWIDListenerService.getCurrentToken: getInstance() and getToken()), written from that caller.
 * No messaging server is behind it and nothing leaves the machine, so no token is ever issued by
 * itself: getToken() fails as an unreachable service does, with an exception whose message ends in
 * "SERVICE_NOT_AVAILABLE" (the form the caller parses). A token exists only after a test's own call
 * to setTestToken(String); getToken() then completes with it. The Task is the served
 * com.google.android.gms.tasks one (listeners run on the main thread).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class FirebaseMessaging {

    /** Text of the failure getToken() gives while no token exists. */
    private static final String SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /** Set only by a test (setTestToken); null means no token was issued. */
    private volatile String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * @return a completed task: the current token, or a failure (no service) while there is none
     */
    public Task<String> getToken() {
        final String current = token;
        if (current == null) {
            return Tasks.forException(new ExecutionException(new IOException(SERVICE_NOT_AVAILABLE)));
        }
        return Tasks.forResult(current);
    }

    /**
     * Test hook (stand-in only): the token the messaging service would have issued for this
     * device; null takes it away again. A test hands the same token to the app's
     * FirebaseMessagingService.onNewToken itself, as the system would.
     */
    public static void setTestToken(String newToken) {
        instance.token = newToken;
    }
}
