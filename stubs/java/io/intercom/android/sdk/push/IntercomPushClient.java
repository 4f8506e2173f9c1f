/*
 * Stand-in for the Intercom Android SDK's io.intercom.android.sdk.push.IntercomPushClient (hands
 * Intercom's pushes to the SDK and the device's push token to Intercom). Not the vendor's code:
 * only the members the app calls (fcm.PWIDListenerService, help.PWIntercomHelper), written from
 * those callers. Nothing leaves the machine and nothing is shown; it records what it was given
 * (getRecordedCalls()):
 * - a message is an Intercom push when its data has the entry PUSH_MARKER_KEY ("intercom_push")
 *   with the value "true" (this stand-in's marker; the forecast-alert pushes never carry it);
 * - handlePush() records the push it was handed;
 * - sendTokenToIntercom() records the token Intercom would be sent.
 */
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntercomPushClient {

    /** Data entry that marks a message as an Intercom push (stand-in's own marker). */
    public static final String PUSH_MARKER_KEY = "intercom_push";

    private static final List<String> recordedCalls = new ArrayList<>();

    public IntercomPushClient() {
    }

    private static void record(String call) {
        synchronized (recordedCalls) {
            recordedCalls.add(call);
        }
    }

    public boolean isIntercomPush(Map<String, String> data) {
        return (data != null) && "true".equals(data.get(PUSH_MARKER_KEY));
    }

    public void handlePush(Application application, Map<String, String> data) {
        record("handlePush " + data);
    }

    public void sendTokenToIntercom(Application application, String token) {
        record("sendTokenToIntercom " + token);
    }

    // ----- test hooks (stand-in only) -----

    /** Every push handled and token sent so far, in order. */
    public static List<String> getRecordedCalls() {
        synchronized (recordedCalls) {
            return new ArrayList<>(recordedCalls);
        }
    }
}
