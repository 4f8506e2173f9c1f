/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService.
 * Not the vendor's code: only the members the app's subclass (fcm.PWIDListenerService) overrides or
 * calls, written from that subclass. It is a plain Android Service and delivers nothing by itself
 * (no messaging server is behind it): a test hands a RemoteMessage to onMessageReceived, or a token
 * to onNewToken, of the created service, as the system would. The base callbacks do nothing; the
 * subclass does the work.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike the real service, incoming intents never reach these callbacks; they run only when called
 * directly.
 */
public class FirebaseMessagingService extends Service {

    /** A message arrived for this app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The server dropped messages it could not deliver. */
    public void onDeletedMessages() {
    }

    /** The device was given a new registration token. */
    public void onNewToken(String token) {
    }

    /** Not a bound service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
