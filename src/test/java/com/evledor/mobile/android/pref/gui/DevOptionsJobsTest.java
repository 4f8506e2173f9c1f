package com.evledor.mobile.android.pref.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.fcm.PWIDListenerService;
import com.evledor.mobile.android.fcm.PushSession;
import com.evledor.mobile.android.fcm.ShadowPlayServices;
import com.evledor.mobile.android.menu.DeviceConnectivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import stubserver.StubServer;

/** Developer options — how they are unlocked, the test push, the dump and clear commands, the masked rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceConnectivity.class, ShadowPlayServices.class})
public class DevOptionsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Whether the screen's options menu, as the system builds it, shows the developer cog. */
    private static boolean cogShown(Activity screen) {
        // The PopupMenu only supplies an empty Menu to fill; the screen's panel callbacks are then
        // called in the order the system uses.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // The cog is read only after both create and prepare have run, so a visibility set in
        // either callback is seen.
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.menu_settings_cog).isVisible();
    }

    /** Five turns of the general settings screen show the developer cog, which opens the developer options. */
    @Test
    public void fiveRotationsUnlockTheDeveloperCog() throws Exception {
        UnitMapSettings general = SettingsScreens.open(new Intent(app, UnitMapSettings.class));
        assertFalse(cogShown(general));
        // Turns alternate: 1 and 3 go to landscape, 2 and 4 to portrait. The fifth turn below is
        // landscape again.
        for (int turn = 1; turn <= 4; turn++) {
            SettingsScreens.rotate(general, turn % 2 == 1 ? "+land" : "+port");
        }
        assertFalse("four turns are not enough", cogShown(general));
        SettingsScreens.rotate(general, "+land");
        assertTrue(cogShown(general));
        shadowOf(general).clickMenuItem(R.id.menu_settings_cog);
        // Fails unless the cog click started the developer options for a result.
        SettingsScreens.startedForResult(general, DevOptionsSettings.class);
    }

    /** Five taps on the login screen's logo open the developer options; their logout row then just closes them. */
    @Test
    public void fiveLogoTapsOpenDeveloperOptions() throws Exception {
        // Only the server is prepared; there is no login, because the login screen itself is under
        // test.
        PushSession.server();
        Activity login = SettingsScreens.open(new Intent(app, PWLoginActivity.class));
        for (int tap = 1; tap <= 4; tap++) {
            login.findViewById(R.id.login_pwlogo).performClick();
        }
        // After four taps nothing has been started for a result.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        login.findViewById(R.id.login_pwlogo).performClick();
        Intent request = SettingsScreens.startedForResult(login, DevOptionsSettings.class).intent;
        // The request names its caller, the login screen.
        assertEquals("PWLoginActivity", request.getStringExtra("com.evledor.mobile.android.EXTRA_DEVSETN_CALLER"));

        DevOptionsSettings dev = SettingsScreens.openOver(login, request);
        SettingsScreens.tap(dev, "Dev_command_logout");
        assertTrue(dev.isFinishing());
        // Here the logout row finishes the options screen without starting a new login screen.
        assertNull("no login flow", SettingsScreens.started(PWLoginActivity.class));
    }

    /** "test notification" asks the server to push to this device, once notifications are allowed. */
    @Test
    public void testNotificationRequestReachesTheServer() throws Exception {
        // Logs in up to the menu with the push shadows from the class's Config in place.
        PushSession.startToMenu();
        StubServer server = StubServer.current();
        String deviceId = SettingsStore.getInstance().getDeviceId();
        // A new token is delivered through the listener service. The test waits until the server
        // stores it for this device id, and the message shows both sides if it never does.
        Robolectric.buildService(PWIDListenerService.class).create().get().onNewToken("tok-dev");
        assertTrue(deviceId + " " + server.getDeviceIds(), Screens.waitFor(() -> "tok-dev".equals(server.getPushToken(deviceId))));
        DevOptionsSettings dev = SettingsScreens.open(new Intent(app, DevOptionsSettings.class));

        // With the permission denied, the tap must make no call to the test-push path.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsScreens.tap(dev, "Dev_command_testnotification");
        // A second of settling gives any request time to arrive, so a count of zero means none was
        // sent.
        Screens.settle(Duration.ofSeconds(1));
        assertEquals("not allowed: no request", 0, server.getRequestCount("/alerts/iphone/test"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsScreens.tap(dev, "Dev_command_testnotification");
        // After the permission is granted, exactly one test message reaches the server for this
        // device.
        assertTrue(Screens.waitFor(() -> server.getTestMessages(deviceId).size() == 1));
    }

    /** The server rows show the server in use (the stand-in); another choice switches the app's server. */
    @Test
    public void serverRowsShowAndSwitchTheServer() throws Exception {
        PushSession.server();
        DevOptionsSettings dev = SettingsScreens.open(new Intent(app, DevOptionsSettings.class));
        // Opening the screen must not change the server index chosen for the tests.
        assertEquals("opening keeps the server", Consts.LOCAL_TEST_SERVER_INDEX, SettingsStore.getInstance().getTestServerIndex());
        assertEquals("local-stand-in", SettingsScreens.row(dev, "Dev_TestServerIndex").getSummary());
        assertTrue(((androidx.preference.TwoStatePreference) SettingsScreens.row(dev, "Dev_UseTestServer")).isChecked());
        SettingsScreens.choose(dev, "Dev_TestServerIndex", "2");
        assertEquals(2, SettingsStore.getInstance().getTestServerIndex());
        SettingsScreens.choose(dev, "Dev_TestServerIndex", String.valueOf(Consts.LOCAL_TEST_SERVER_INDEX));
        assertEquals(Consts.LOCAL_TEST_SERVER_INDEX, SettingsStore.getInstance().getTestServerIndex());
    }

    /** The device id and token rows stay masked until hidden settings are on and the row is tapped ten times. */
    @Test
    public void deviceRowsAreMaskedUntilRevealed() throws Exception {
        SettingsStore.getInstance().setDeviceId("dev-4711");
        DevOptionsSettings dev = SettingsScreens.open(new Intent(app, DevOptionsSettings.class));
        String uid = "Dev_deviceuid";
        // The masked title ends with a no-break space, and the summary only says the id is valid.
        assertEquals("-hidden-\u00a0", SettingsScreens.row(dev, uid).getTitle().toString());
        assertEquals("DeviceUid: -valid-", SettingsScreens.row(dev, uid).getSummary());
        // Ten taps while hidden settings are off leave the row masked.
        for (int tap = 0; tap < 10; tap++) {
            SettingsScreens.row(dev, uid).performClick();
        }
        Screens.settle(Duration.ofMillis(300));
        assertEquals("hidden settings off: taps do nothing", "-hidden-\u00a0", SettingsScreens.row(dev, uid).getTitle().toString());

        // With hidden settings on, the next ten taps on the same row reveal the id.
        SettingsManager.addSettingNatively("Client_ShowHiddenDevSettings", true, "test");
        for (int tap = 0; tap < 10; tap++) {
            SettingsScreens.row(dev, uid).performClick();
        }
        Screens.settle(Duration.ofMillis(300));
        assertEquals("dev-4711\u00a0", SettingsScreens.row(dev, uid).getTitle().toString());
        // The token row stays masked, because taps on one row do not count for another.
        assertEquals("the token row counts its own taps", "-hidden-\u00a0", SettingsScreens.row(dev, "Dev_devicetoken").getTitle().toString());
    }

    /** With native logs switched on, "dump settings" writes the settings to the log; clear session; clear all data exits. */
    @Test
    public void dumpAndClearCommands() throws Exception {
        SettingsStore.getInstance().setSessionId("s-dev");
        DevOptionsSettings dev = SettingsScreens.open(new Intent(app, DevOptionsSettings.class));
        // The tap switches native logging on and stores true, which the dump needs in order to
        // write.
        SettingsScreens.tap(dev, "App_EnableLogging");
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("App_EnableLogging"));
        // Clearing the captured log first means a matching line can only come from the dump.
        ShadowLog.clear();
        SettingsScreens.tap(dev, "Dev_command_dumpsetn");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Dumping") && l.msg.contains("settings")));

        SettingsScreens.tap(dev, "Dev_command_clearsession");
        // Either a null or an empty session id counts as cleared.
        assertTrue(SettingsStore.getInstance().getSessionId() == null || SettingsStore.getInstance().getSessionId().isEmpty());

        SettingsScreens.tap(dev, "Dev_command_clearalldata");
        // The clear-all row opens a confirm dialog fragment under this tag, and its positive
        // button is pressed directly.
        DialogFragment confirm = (DialogFragment) dev.getSupportFragmentManager().findFragmentByTag("dev-clearalldatabutton");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(Duration.ofMillis(300));
        // Confirming marks all data for removal on exit, finishes the screen and kills the app's
        // own process.
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("App_RemoveAllDataOnExit"));
        assertTrue(dev.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
