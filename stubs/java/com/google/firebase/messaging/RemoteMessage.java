/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage. Not the
 * vendor's code: only the members the app reads (PWIDListenerService: getData(), getNotification(),
 * Notification.getBody()/getTitle()), written from that caller, plus one constructor so a test can
 * build the message the system would hand to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param data         the message's data entries (null = none)
     * @param notification the display part, or null for a data-only message
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        // Public only here; the real RemoteMessage is built from a Bundle by the library.
        this.data = Collections.unmodifiableMap(data == null ? new HashMap<>() : new HashMap<>(data));
        this.notification = notification;
    }

    /** The data entries; never null (empty when there are none). */
    public Map<String, String> getData() {
        return data;
    }

    /** The display part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The display part of a message: its title and body text. */
    public static class Notification {
        private final String title;
        private final String body;

        /**
         * Public only here; the real library builds Notification itself.
         */
        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
