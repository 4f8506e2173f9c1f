/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (the FCM
 * SDK, which this build cannot use). Not the vendor's code: only the members the app calls
 * (PWIDListenerService.getCurrentToken: getInstance() and getToken()), written from that caller.
 * No messaging server is behind it and nothing leaves the machine, so no token is ever issued:
 * getToken() fails as an unreachable service does, with an exception whose message ends in
 * "SERVICE_NOT_AVAILABLE" (the form the caller parses). A test hands a token to the app's
 * FirebaseMessagingService.onNewToken itself, as the system would. The Task is the served
 * com.google.android.gms.tasks one (listeners run on the main thread).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class FirebaseMessaging {

    /** Text of the failure getToken() gives. */
    private static final String SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** @return a completed task that failed: no messaging service issues a token */
    public Task<String> getToken() {
        // Always fails here; the real getToken yields the registration token once the messaging
        // service answers.
        return Tasks.forException(new ExecutionException(new IOException(SERVICE_NOT_AVAILABLE)));
    }
}
