package com.evledor.mobile.android.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Test helper (menu and content-page tests): the stand-in server, a device that is online, and a
 * logged-in session reached as the program reaches it (login screen, then the menu LoginTask starts).
 */
public final class MenuSession {

    public static final String EMAIL = "sailor@example.com";
    public static final String PASSWORD = "secret";
    /** The server's page catalogue paths (data key PageUrlMappings), with a setting template. */
    public static final String URL_MAPPINGS = "{\"Tables\":\"/forecast/tables/{App_CurrentLocation}/\","
            + "\"Graphs\":\"/forecast/graphs/{App_CurrentLocation}/\",\"FindLocation\":\"/location/find/\","
            + "\"SailRouting\":\"/routing/sail/{App_CurrentLocation}/\"}";

    /** The account's location on the server. */
    public static long locationId;

    private MenuSession() {
    }

    /** The stand-in server (started once per test class) with one account and one location; the app pointed at it. */
    public static StubServer server() throws Exception {
        // Read before standInServer runs, so the seeding below happens only when no server existed
        // yet. A second call in the same class adds no second location and leaves locationId as
        // first set.
        boolean fresh = StubServer.current() == null;
        StubServer server = Screens.standInServer(EMAIL, PASSWORD);
        if (fresh) {
            locationId = server.addLocation(EMAIL, "Harbour", -36.84, 174.76);
            server.putData(null, "PageUrlMappings", URL_MAPPINGS);
        }
        // install and goOnline run on every call, so each test starts with the device online even
        // when the server was reused.
        Screens.install();
        goOnline();
        return server;
    }

    /**
     * The device has a validated Wi-Fi network: the system reports it to the network callbacks the
     * app registered (and, with {@link DeviceConnectivity}, to those it registers later).
     */
    public static void goOnline() {
        // The capabilities are filled in on a fresh object and then attached to whatever network
        // the manager reports as active. That network is then seen as Wi-Fi with internet that has
        // been validated.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(net, caps);
    }

    /** Logs in on the login screen; returns the menu screen the app opens next. */
    public static MenuActivity toMenu() throws Exception {
        server();
        Activity login = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), PWLoginActivity.class));
        logIn(login, EMAIL, PASSWORD);
        // Up to 15 seconds are allowed for the login round trip and for the menu to open; the cast
        // fails the test if the next screen is not the menu.
        MenuActivity menu = (MenuActivity) Screens.next(login, Duration.ofSeconds(15));
        // A further second lets the menu's start-up work finish before the caller reads its list.
        Screens.settle(Duration.ofSeconds(1));
        return menu;
    }

    /** Types the e-mail address and password into the login screen and taps its login button. */
    public static void logIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_emailaddress)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login_button).performClick();
    }

    /** Forgets the activities started so far (e.g. the page a first run opens by itself). */
    public static void drainStarted(Activity from) {
        // Each call removes one entry from the application's queue of started activities, so the
        // loop empties it. The second loop does the same for what the given activity started for a
        // result, so later lookups see only screens the test causes from here on.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop
        }
        while (shadowOf(from).getNextStartedActivityForResult() != null) {
            // drop
        }
    }

    public static ListView list(Activity menu) {
        return menu.findViewById(android.R.id.list);
    }

    /** The rows the menu's list shows. */
    public static List<MenuRow> rows(Activity menu) {
        ListView lv = list(menu);
        List<MenuRow> rows = new ArrayList<>();
        // Every adapter row counts, shown or not, in adapter order.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            rows.add((MenuRow) lv.getAdapter().getItem(i));
        }
        return rows;
    }

    /** The text the list shows for the row with the given id (as bound when scrolled into view). */
    public static String rowText(Activity menu, String id) {
        ListView lv = list(menu);
        for (int pos = 0; pos < lv.getAdapter().getCount(); pos++) {
            if (id.equals(((MenuRow) lv.getAdapter().getItem(pos)).getId())) {
                // The list keeps views only for rows on screen: for example, position 7 with first
                // visible position 3 is child 4. A row outside the shown range gets a freshly
                // bound view from the adapter instead.
                int child = pos - lv.getFirstVisiblePosition();
                View view = (child >= 0 && child < lv.getChildCount()) ? lv.getChildAt(child) : lv.getAdapter().getView(pos, null, lv);
                List<String> texts = new ArrayList<>();
                collectTexts(view, texts);
                // Visible, non-empty texts are joined with single spaces in depth-first order;
                // null comes back when no row has the id.
                return String.join(" ", texts);
            }
        }
        return null;
    }

    /**
     * Walks the tree depth first and takes a TextView's text before its children's. Only a
     * TextView's own visibility is checked, so the children of a hidden group are still visited.
     */
    private static void collectTexts(View v, List<String> out) {
        if (v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps the row with the given id in the menu's list. */
    public static void tapRow(Activity menu, String id) {
        ListView lv = list(menu);
        for (int pos = 0; pos < lv.getAdapter().getCount(); pos++) {
            if (id.equals(((MenuRow) lv.getAdapter().getItem(pos)).getId())) {
                // The adapter's view for the row is passed with its position, used as both
                // position and id, to the list's click handling.
                lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
                // Running queued main-thread work lets whatever the click posts happen before the
                // method returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing id fails the test at once instead of passing silently.
        throw new AssertionError("no row " + id);
    }

    /** Taps the row with the given id in the menu's list; returns the screen the app starts for it (null if none in 5 s). */
    public static Activity open(Activity menu, String id) throws ClassNotFoundException {
        tapRow(menu, id);
        // Null comes back when no screen is started within 5 seconds.
        return Screens.next(menu, Duration.ofSeconds(5));
    }
}
