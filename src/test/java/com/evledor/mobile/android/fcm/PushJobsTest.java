package com.evledor.mobile.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.menu.PortraitMenuActivity;
import com.evledor.mobile.android.notify.DeviceRegistrar;
import com.evledor.mobile.android.notify.PWRegistrationManager;
import com.evledor.mobile.android.notify.RegistrationStatus;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.intercom.android.sdk.push.IntercomPushClient;
import stubserver.StubServer;

/**
 * Push notifications: forecast-alert pushes, the push token's registration with the server,
 * the notification permission. The methods run in name order and share the app's statics and one
 * stand-in server; the device has Play services (ShadowPlayServices).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushJobsTest {

    private static final String MENU_EXTRA = "com.evledor.mobile.android.menu.";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Map<String, String> data(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        return data;
    }

    /** Hands a message to the app's messaging service as the system does; returns the notifications shown so far. */
    private static List<Notification> push(Map<String, String> data) {
        PWIDListenerService service = Robolectric.buildService(PWIDListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, null));
        Screens.settle(Duration.ofMillis(200));
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification last(List<Notification> shown) {
        return shown.get(shown.size() - 1);
    }

    /** Taps the notification's "Open" action; returns the activity start it makes. */
    private static Intent tapOpen(Notification n) throws Exception {
        assertEquals("Open EvleDor", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        Screens.settle(Duration.ofMillis(200));
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Nobody logged in yet: the alert's "Open" starts the app at its splash screen. */
    @Test
    public void a_alertWhileLoggedOutOpensSplash() throws Exception {
        PushSession.server();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent open = tapOpen(last(push(data("title", "Wind alert", "body", "PWE forecast: 25 kt"))));
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    /** A forecast-alert push → a notification in the app's channel; its "Open" → the menu, at the alert's page and area. */
    @Test
    public void b_forecastAlertPushShowsNotificationThatOpensMenu() throws Exception {
        PushSession.startToMenu();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<Notification> shown = push(data("title", "Wind alert", "body", "The PWE Forecast has triggered",
                "page", "ForecastAlerts", "mapAreaId", String.valueOf(PushSession.locationId)));

        Notification n = last(shown);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Forecast Alerts", nm.getNotificationChannel(PWIDListenerService.FORECAST_CHANNEL_ID).getName().toString());
        assertEquals(PWIDListenerService.FORECAST_CHANNEL_ID, n.getChannelId());
        assertEquals("Wind alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The PWE Forecast has triggered", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());

        Intent open = tapOpen(n);
        assertEquals(PortraitMenuActivity.getMenuActivityClass().getName(), open.getComponent().getClassName());
        assertEquals("PWE", open.getStringExtra(PWIDListenerService.FORECAST_SOURCE_ID));
        Activity menu = Screens.launch(open);
        assertAlertPageOpened(menu);
    }

    /** The menu went to the alert's area and opened its page. */
    private static void assertAlertPageOpened(Activity menu) throws Exception {
        assertTrue(menu instanceof MenuActivity);
        assertEquals(PushSession.locationId, SettingsManager.getCurrentLocationId());
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals("ForecastAlerts", page.getStringExtra(MENU_EXTRA + "EXTRA_ID"));
    }

    /** The text, title, source and deep-link rules of an alert; a message without data, or without the permission, shows nothing. */
    @Test
    public void c_alertTextRules() throws Exception {
        PushSession.startToMenu();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int before = push(data()).size();
        assertEquals("no data entries: dropped", 0, before);

        Notification n = last(push(data("message", "Gusts PWG 30 kt", "alert", "{\"body\":\"Wind 25kt\"}")));
        assertEquals("'alert' JSON body wins", "Wind 25kt", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New Forecast Alert", n.extras.getString(Notification.EXTRA_TITLE_BIG));
        Intent open = tapOpen(n);
        assertEquals("Other", open.getStringExtra(PWIDListenerService.FORECAST_SOURCE_ID));
        assertNull(open.getStringExtra(MENU_EXTRA + "EXTRA_DEEPLINK_SELECTION"));

        n = last(push(data("message", "Gusts PWG 30 kt", "mapAreaId", "x1")));
        assertEquals("Gusts PWG 30 kt", n.extras.getString(Notification.EXTRA_TEXT));
        open = tapOpen(n);
        assertEquals("PWG", open.getStringExtra(PWIDListenerService.FORECAST_SOURCE_ID));
        assertFalse("bad map-area id: no deep link", open.hasExtra(MENU_EXTRA + "EXTRA_DEEPLINK_LOCATION"));
        assertEquals("Alert Received", last(push(data("page", ""))).extras.getString(Notification.EXTRA_TEXT));
        int shown = push(data("body", "x")).size();
        assertEquals("each alert has its own id", 4, shown);

        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(shown, push(data("body", "not allowed")).size());
    }

    /** A new token → registered with the server for this device; logging out unregisters it. */
    @Test
    public void d_newTokenRegistersWithServerAndLogoutUnregisters() throws Exception {
        MenuActivity menu = PushSession.startToMenu();
        StubServer server = PushSession.server();
        String deviceId = SettingsStore.getInstance().getDeviceId();
        Robolectric.buildService(PWIDListenerService.class).create().get().onNewToken("tok-1");
        Screens.waitFor(() -> "tok-1".equals(server.getPushToken(deviceId)));
        Screens.waitFor(PWRegistrationManager::isRegistered);
        assertEquals("tok-1", server.getPushToken(deviceId));
        assertEquals(RegistrationStatus.SUCCESS, PWRegistrationManager.getRegistrationStatus());
        assertEquals("tok-1", SettingsStore.getInstance().getDeviceToken());
        assertEquals("tok-1", FCMUtils.getRegistrationId());

        MenuSession.tapRow(menu, "Logout");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Screens.waitFor(() -> server.getPushToken(deviceId).isEmpty());
        assertEquals("", server.getPushToken(deviceId));
        Screens.waitFor(() -> FCMUtils.getRegistrationId().isEmpty());
        assertEquals("", FCMUtils.getRegistrationId());
    }

    /** The server checks the device id: a token sent for a device it never issued is refused and nothing is stored. */
    @Test
    public void e_registrationForUnknownDeviceFails() throws Exception {
        PushSession.startToMenu();
        StubServer server = PushSession.server();
        String deviceId = SettingsStore.getInstance().getDeviceId();
        SettingsStore.getInstance().setDeviceId("pwid000000000000");
        DeviceRegistrar.clearTask(); // an earlier test's unregister task may not have reported back
        try {
            Robolectric.buildService(PWIDListenerService.class).create().get().onNewToken("tok-2");
            Screens.waitFor(() -> PWRegistrationManager.getRegistrationStatus() == RegistrationStatus.FAILED);
            assertEquals(RegistrationStatus.FAILED, PWRegistrationManager.getRegistrationStatus());
            assertEquals("", SettingsStore.getInstance().getDeviceToken());
            assertEquals("", server.getPushToken(deviceId));
        } finally {
            SettingsStore.getInstance().setDeviceId(deviceId);
        }
    }

    /** Support messages: a push of the support service goes to its push client, not to a forecast alert. */
    @Test
    public void f_supportPushIsHandedToIntercom() throws Exception {
        PushSession.supportLogin();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int shown = push(data()).size();
        push(data(IntercomPushClient.PUSH_MARKER_KEY, "true", "conversation_id", "42"));
        assertEquals(shown, push(data()).size());
        List<String> handled = IntercomPushClient.getRecordedCalls();
        assertTrue(handled.toString(), handled.get(handled.size() - 1).startsWith("handlePush")
                && handled.get(handled.size() - 1).contains("conversation_id=42"));
    }

    /**
     * On Android 13+ the Forecast Alerts page asks for the notification permission; once the
     * user has refused it, the page does not ask again but tells the user, once.
     */
    @Test
    public void g_forecastAlertsPageAsksNotificationPermission() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MenuActivity menu = PushSession.startToMenu();
        Activity page = MenuSession.open(menu, "ForecastAlerts");
        PushSession.pageFinished(page);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions));

        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        page = MenuSession.open(menu, "ForecastAlerts");
        PushSession.pageFinished(page);
        assertNull(shadowOf(page).getLastRequestedPermission());
        assertTrue(SettingsManager.getSettingAsBooleanWithConversion("Internal_PushNotifyPermsDenied"));
        assertTrue(Screens.visibleTexts(page).toString(), Screens.visibleTexts(page).stream()
                .anyMatch(t -> t.startsWith("Notifications disabled")));
    }

    /** OpenViaNotification (the manifest's notification entry): keeps the alert's deep link, starts the menu, which opens it. */
    @Test
    public void h_openViaNotificationStartsMenuAtAlert() throws Exception {
        PushSession.startToMenu();
        Activity bootstrap = Screens.launch(new Intent(app(), OpenViaNotification.class)
                .putExtra(MENU_EXTRA + "EXTRA_DEEPLINK_SELECTION", "ForecastAlerts")
                .putExtra(MENU_EXTRA + "EXTRA_DEEPLINK_LOCATION", PushSession.locationId));
        Screens.waitFor(bootstrap::isFinishing);
        assertTrue(bootstrap.isFinishing());
        assertEquals("ForecastAlerts", PWFragmentActivityBase.getPendingDeepLink().getPageId());
        Intent main = shadowOf(bootstrap).getNextStartedActivity();
        assertEquals(PortraitMenuActivity.getMenuActivityClass().getName(), main.getComponent().getClassName());
        assertAlertPageOpened(Screens.launch(main));
        assertNull(PWFragmentActivityBase.getPendingDeepLink());
    }

    /** A later alert with a page only deep-links to that page, not to the area of the alert before it. */
    @Test
    public void i_pageOnlyAlertKeepsNoEarlierArea() throws Exception {
        PushSession.server();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push(data("body", "Wind 25kt", "page", "ForecastAlerts", "mapAreaId", String.valueOf(PushSession.locationId)));
        Intent open = tapOpen(last(push(data("body", "Rain", "page", "wx-rain"))));
        assertEquals("wx-rain", open.getStringExtra(MENU_EXTRA + "EXTRA_DEEPLINK_SELECTION"));
        assertFalse(open.hasExtra(MENU_EXTRA + "EXTRA_DEEPLINK_LOCATION"));
    }
}
