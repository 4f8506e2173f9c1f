/*
 * Robolectric tests that drive the login activity against the local stub server. Each test opens
 * the login screen in a fresh task and replays the system's network callbacks so the screen leaves
 * its offline layout. It then acts through MenuSession or the screen's views and follows the
 * activities the app starts with Screens.next. SettingsStore, SessionHelper and the server are
 * static, so their state outlives a test within the JVM, and tests reset the parts they depend on.
 * The server counts requests per path, which lets a test assert exactly how many calls a step
 * made.
 */
package com.evledor.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.util.SessionHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The login screen's jobs against the stand-in server: log in, refusals, password reset, basic auth, registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The account handed to Screens.standInServer. The server keeps the account it first started
     * with for as long as it runs, so every test logs in with these.
     */
    private static final String EMAIL = "sailor@example.com";
    private static final String PASSWORD = "secret";

    /**
     * The shared server that StubServer.current() returns. It is the same instance for every test
     * of the class until stopServer.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // activities get their own (display) context, as on a device
        System.setProperty("robolectric.createActivityContexts", "true");
        // Starts the server only on first use, but points the app's settings at its port before
        // every test.
        server = Screens.standInServer(EMAIL, PASSWORD);
        // Passes null credentials before each test, because basicAuthDialogRetriesWithCredentials
        // sets real ones on the same shared server.
        server.requireBasicAuth(null, null);
        // Runs before any launch, so the network permissions are granted by the time the login
        // screen starts.
        Screens.install();
    }

    @AfterClass
    public static void stopServer() {
        // Static because the server serves every test of the class; it is stopped once, after the
        // last one.
        StubServer.stop();
    }

    /** The login screen as the tour's "Log in" link opens it, once the system has reported its network. */
    private static PWLoginActivity openLogin() throws Exception {
        // Screens.launch loads the activity class from this intent's explicit component, so the
        // component must be set here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PWLoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Activity login = Screens.launch(intent);
        // Must come after the launch: the screen registers its network callback while starting,
        // and networkUp only calls callbacks that are already registered.
        networkUp();
        // The login button is missing only in the offline layout; Screens.next then waits up to 5
        // s for the restarted screen.
        if (login.findViewById(R.id.login_login_button) == null) {
            // it showed its offline layout: the network's arrival restarts it
            login = Screens.next(login, Duration.ofSeconds(5));
        }
        return (PWLoginActivity) login;
    }

    /** What Android does right after the app registers a network callback: it reports the (validated Wi-Fi) network. */
    private static void networkUp() {
        MenuSession.goOnline();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Iterates over a copy, so a callback that unregisters or re-registers during the call, as
        // a restarting activity does, leaves the iterated list unchanged.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // Each callback gets onAvailable and then onCapabilitiesChanged with the active
            // network's own capabilities, the order Android uses for a newly registered callback.
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
        // Gives the main looper 300 ms to run whatever the callbacks posted, such as the activity
        // restart.
        Screens.settle(Duration.ofMillis(300));
    }

    private static String title(DialogFragment f) {
        // Reads the title from the fragment's arguments under OKDialog.Title, so it does not
        // depend on the dialog's views.
        return f.requireArguments().getString("OKDialog.Title");
    }

    /** Fills the dialog's fields and presses its OK button. */
    private static void answer(DialogFragment f, int[] fields, String... values) {
        // Expects the showing AlertDialog that Screens.dialog returns. Fields and values pair by
        // index, so values needs at least fields.length entries.
        AlertDialog d = (AlertDialog) f.getDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) d.findViewById(fields[i])).setText(values[i]);
        }
        Screens.settle(Duration.ofMillis(300)); // the OK button is enabled by a posted check
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A known account logs in → the server's session is kept → the menu starts. */
    @Test
    public void knownAccountLogsInToMenu() throws Exception {
        PWLoginActivity login = openLogin();
        MenuSession.logIn(login, EMAIL, PASSWORD);

        // Allows up to 15 s for the login request and the menu's start.
        Activity next = Screens.next(login, Duration.ofSeconds(15));
        assertTrue(String.valueOf(next), next instanceof MenuActivity);
        assertTrue(SettingsStore.getInstance().isLoggedIn());
        // The session id the app stored must be one that the server issued and still accepts.
        assertTrue(server.isSessionValid(SessionHelper.getSessionId()));
        assertEquals(EMAIL, SettingsStore.getInstance().getUserEmail());
    }

    /** The login is kept; a start that reads the settings back from the prefs file goes through the session check to the menu. */
    @Test
    public void loginKeptAcrossRestart() throws Exception {
        SettingsStore.getInstance().clearSessionId(); // logged out (the test JVM keeps earlier tests' logins)
        PWLoginActivity login = openLogin();
        MenuSession.logIn(login, EMAIL, PASSWORD);
        Activity menu = Screens.next(login, Duration.ofSeconds(15));
        assertTrue(String.valueOf(menu), menu instanceof MenuActivity);
        // Lets the menu finish what it started before its screens are torn down.
        MenuSession.drainStarted(menu);
        String session = SessionHelper.getSessionId();
        // Destroying every screen mimics leaving the app; only what reached the prefs file counts
        // from here on.
        Screens.closeAll();
        // Reads the app's own prefs file directly, proving the session id and logged-in flag were
        // written to disk and not only held in memory.
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("PWPrefsFile", Context.MODE_PRIVATE);
        assertEquals(session, file.getString("session_id", null));
        assertTrue(file.getBoolean("logged_in", false));

        // a new process: nothing unsaved survives, and its start reads the settings from the file
        SettingsStore.getInstance().resetState();
        // The order matters: the store is emptied and marked not ready before loadPrefs, so every
        // value the launch sees comes from the file.
        SettingsStore.getInstance().markNotReady();
        PWSharedSettings.loadPrefs();
        Screens.standInServer(EMAIL, PASSWORD); // the file may predate this JVM's pointing at the stand-in
        // Takes the request count before the launch, so the check below can demand exactly one
        // more request.
        int checks = server.getRequestCount("/smartPhone/json");
        Activity next = Screens.next(Screens.launchApp(), Duration.ofSeconds(15));
        assertTrue(String.valueOf(next), next instanceof MenuActivity);
        // Exactly one call: the start validates the stored session instead of logging in again.
        assertEquals(checks + 1, server.getRequestCount("/smartPhone/json"));
        // An unchanged session id shows that the stored session was reused, not replaced.
        assertEquals(session, SessionHelper.getSessionId());
    }

    /** Refusals: an empty e-mail is stopped by the screen's own check; a wrong password by the server's failure dialog. */
    @Test
    public void emptyEmailAndWrongPasswordAreRefused() throws Exception {
        PWLoginActivity login = openLogin();
        // Baseline count: the empty e-mail must be refused before any request is sent.
        int requests = server.getRequestCount("/smartPhone/json");

        MenuSession.logIn(login, "", PASSWORD);
        // There is no dialog or activity to wait for here, so a fixed 500 ms lets the validation
        // text appear.
        Screens.settle(Duration.ofMillis(500));
        TextView check = login.findViewById(R.id.login_validation_text);
        assertEquals(View.VISIBLE, check.getVisibility());
        // The expected text is the invalid-address message formatted with the field's own label.
        assertEquals(login.getString(R.string.login_emailaddress_invalid, login.getString(R.string.login_emailaddress)),
                check.getText().toString());
        assertEquals(requests, server.getRequestCount("/smartPhone/json"));

        // The same screen, now with a valid address but a wrong password, so this attempt does
        // reach the server.
        MenuSession.logIn(login, EMAIL, "wrong");
        DialogFragment failed = Screens.dialog(login, "login-failed");
        assertNotNull(failed);
        assertEquals(login.getString(R.string.dialog_login_loginfailed_title), title(failed));
        // A valid address hides the earlier validation text again.
        assertEquals(View.GONE, check.getVisibility());
        // No activity may start within 1 s: the failed login keeps the user on the login screen.
        assertNull(Screens.next(login, Duration.ofSeconds(1)));
    }

    /** Password reset from the login screen (OK only for a valid address) → the server answers → confirmed; an unknown address → the failure dialog. */
    @Test
    public void passwordResetConfirmedOrFailed() throws Exception {
        PWLoginActivity login = openLogin();
        // A one-element array, because answer() takes arrays of field ids.
        int[] emailField = {R.id.dialog_login_passwordreset_email__value};

        login.findViewById(R.id.login_forgotpassword_link).performClick();
        DialogFragment ask = Screens.dialog(login, "reset-password?");
        AlertDialog askDialog = (AlertDialog) ask.getDialog();
        ((EditText) askDialog.findViewById(emailField[0])).setText("not-an-address");
        // Lets the posted check run; with an invalid address the OK button must then still be
        // disabled.
        Screens.settle(Duration.ofMillis(300));
        assertFalse(askDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // answer() replaces the text with a valid address, settles, and presses OK.
        answer(ask, emailField, EMAIL);
        DialogFragment confirmed = Screens.dialog(login, "confirm-password-reset");
        assertNotNull(confirmed);
        assertEquals(login.getString(R.string.dialog_login_passwordresetconfirmed_title), title(confirmed));
        // The server recorded exactly one reset request for this address.
        assertEquals(1, server.getPasswordResetCount(EMAIL));
        // Closed so the next tap on the link starts from the login screen alone.
        confirmed.dismiss();

        login.findViewById(R.id.login_forgotpassword_link).performClick();
        // An address the server does not know gets the failure dialog instead of the confirmation.
        answer(Screens.dialog(login, "reset-password?"), emailField, "nobody@example.com");
        DialogFragment failed = Screens.dialog(login, "failure-password-reset");
        assertNotNull(failed);
        assertEquals(login.getString(R.string.dialog_login_passwordresetfailure_title), title(failed));
    }

    /** The server answers 401 → the basic-auth dialog → the login is retried with the entered credentials → the menu. */
    @Test
    public void basicAuthDialogRetriesWithCredentials() throws Exception {
        // Set before the screen opens, so the very first login request is answered with 401.
        server.requireBasicAuth("tester", "gate");
        PWLoginActivity login = openLogin();
        // Baseline count for the two requests expected below.
        int requests = server.getRequestCount("/smartPhone/json");

        MenuSession.logIn(login, EMAIL, PASSWORD);
        DialogFragment auth = Screens.dialog(login, "basic-auth");
        assertNotNull(auth);
        // Field ids and values pair by position: user name first, then password.
        answer(auth, new int[]{R.id.dialog_login_basicauth_username__value, R.id.dialog_login_basicauth_password__value},
                "tester", "gate");

        Activity next = Screens.next(login, Duration.ofSeconds(15));
        assertTrue(String.valueOf(next), next instanceof MenuActivity);
        // Two requests: the refused first attempt and the retry carrying the entered credentials.
        assertEquals(requests + 2, server.getRequestCount("/smartPhone/json"));
    }

    /** The registration page hands the new account's login data to its bridge → the user is logged in → the menu. */
    @Test
    public void registrationPageLogsInThroughBridge() throws Exception {
        PWLoginActivity login = openLogin();
        login.findViewById(R.id.login_register_button).performClick();
        // The register button starts RegistrationActivity, which Screens.next launches.
        Activity registration = Screens.next(login, Duration.ofSeconds(10));
        assertTrue(String.valueOf(registration), registration instanceof RegistrationActivity);

        WebView page = Screens.webView(registration);
        assertNotNull(page);
        // The page is never rendered; the shadow's last loaded URL shows that the registration
        // form was requested.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("/register/free/yourDetails"));
        // Fetched from the shadow under the interface name that the page's script uses.
        RegistrationFragment.AndroidRegistrationBridge bridge =
                (RegistrationFragment.AndroidRegistrationBridge) shadowOf(page).getJavascriptInterface("evledor");
        String answer = postForm(server.getBaseUrl() + "/register/free/yourDetails", "email=new%40example.com&password=pw1");
        bridge.smartPhoneData(answer);

        Activity next = Screens.next(registration, Duration.ofSeconds(15));
        assertTrue(String.valueOf(next), next instanceof MenuActivity);
        assertTrue(SettingsStore.getInstance().isLoggedIn());
        assertEquals("new@example.com", SettingsStore.getInstance().getUserEmail());
        assertTrue(server.isSessionValid(SessionHelper.getSessionId()));
    }

    /** What the registration page's script posts, and the text it hands to the bridge. */
    private static String postForm(String url, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes the connection send a body, which HttpURLConnection sends as a POST.
        con.setDoOutput(true);
        // The body is written and closed before the response is read, which completes the request.
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a refused registration fails the test
        // here.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
