/*
 * Robolectric tests of app start-up against the StubServer. They cover the device registration
 * made at launch, the cold path from splash through the tour's login link to an empty login
 * screen, and the splash's check of a stored session. Test a_ must run while no device id is
 * stored. Test c_ takes a real session from serverLogin, which logs in over HTTP without the app,
 * and then an unknown one. The name prefixes fix the order, and the app's statics carry each
 * method's effects on to the next.
 */
package com.evledor.mobile.android.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.util.SessionHelper;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/**
 * The app's start: application, splash, session check, tour, login screen, device id.
 * The app keeps its state in statics for the whole class, so the methods run in name order, the
 * cold starts (no device id, nobody logged in yet) first; one stand-in server serves them all.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {

    private static final String EMAIL = "sailor@example.com";
    private static final String PASSWORD = "secret";

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // activities get their own (display) context, as on a device
        System.setProperty("robolectric.createActivityContexts", "true");
        server = Screens.standInServer(EMAIL, PASSWORD);
        Screens.install();
    }

    @AfterClass
    public static void stopServer() {
        // The server is stopped once, after the last method.
        StubServer.stop();
    }

    /** Cold start without a session: splash → tour → its "Log in" link → the login screen, nothing typed yet. */
    @Test
    public void b_coldStartWithoutSessionShowsTourThenLoginScreen() throws Exception {
        Activity splash = Screens.launchApp();
        // launchApp returns the first activity, which is the splash, before it moves on.
        assertTrue(splash instanceof SplashActivity);

        Activity tour = Screens.next(splash, Duration.ofSeconds(10));
        assertTrue(String.valueOf(tour), tour instanceof HtmlSlidesActivity);
        assertTrue(Screens.tapLink(Screens.webView(tour), "login"));

        Activity login = Screens.next(tour, Duration.ofSeconds(10));
        assertTrue(String.valueOf(login), login instanceof PWLoginActivity);
        TextView email = login.findViewById(R.id.login_emailaddress);
        // An empty email field, hidden validation text and a shown login button together mark a
        // login screen nobody has typed into.
        assertEquals("", email.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.login_validation_text).getVisibility());
        assertTrue(login.findViewById(R.id.login_login_button).isShown());
    }

    /** At start the app asks the server for a device id, once, and stores the one it gets. */
    @Test
    public void a_startRegistersDeviceOnceAndStoresServerId() throws Exception {
        // The count is read before the launch, so the check covers this launch alone.
        int before = server.getRequestCount("/register/device");
        Screens.launchApp();
        // The test waits until a device id is stored, then settles for 2 more seconds, so any
        // second registration request would still be counted.
        Screens.waitFor(SettingsStore::hasDeviceId);
        Screens.settle(Duration.ofSeconds(2));

        assertEquals(before + 1, server.getRequestCount("/register/device"));
        List<String> ids = server.getDeviceIds();
        // The stored id must be the last one the server issued; if the server gave ids [x, y], the
        // app holds y.
        assertEquals(ids.get(ids.size() - 1), SettingsStore.getInstance().getDeviceId());
    }

    /** Splash with a stored session: the server confirms it → the menu; a session it does not know → the login screen. */
    @Test
    public void c_splashChecksStoredSession() throws Exception {
        // A session the server issued is stored, as a kept session would be, and the splash checks
        // it and goes to the menu.
        SessionHelper.setSessionId(serverLogin());
        Activity next = Screens.next(Screens.launchApp(), Duration.ofSeconds(15));
        assertTrue(String.valueOf(next), next instanceof MenuActivity);

        // The server never issued this id, so the splash must not go on to the menu.
        SessionHelper.setSessionId("unknown-session");
        next = Screens.next(Screens.launchApp(), Duration.ofSeconds(15));
        // the tour while App_EnableTour is on; its "Log in" link (test b) turned it off
        assertTrue(String.valueOf(next), next instanceof HtmlSlidesActivity || next instanceof PWLoginActivity);
    }

    /** A session as the server hands it out for the starting account (what an earlier run of the app kept). */
    private String serverLogin() throws Exception {
        // setDoOutput together with getOutputStream makes this a POST, and the body carries the
        // login fields as a form.
        HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + "/smartPhone/json?get").openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(("login=1&u=" + EMAIL + "&p=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        }
        // Reading a header sends the request and waits for the response.
        String cookie = con.getHeaderField("Set-Cookie");
        con.disconnect();
        assertNotNull(cookie);
        // The value between the first '=' and the first ';' is taken; for example,
        // sessionid=abc123; Path=/ gives abc123. A cookie with no ';' would make substring throw.
        return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    }
}
