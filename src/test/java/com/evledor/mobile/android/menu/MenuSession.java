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
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.setn.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
            + "\"Graphs\":\"/forecast/graphs/{App_CurrentLocation}/\",\"FindLocation\":\"/location/find/\"}";

    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    /** The account's location on the server. */
    public static long locationId;

    private MenuSession() {
    }

    /** The stand-in server (started once per test class) with one account and one location; the app pointed at it. */
    public static StubServer server() throws Exception {
        if (StubServer.current() == null) {
            int port = StubServer.start(0, EMAIL, PASSWORD);
            locationId = StubServer.current().addLocation(EMAIL, "Harbour", -36.84, 174.76);
            StubServer.current().putData(null, "PageUrlMappings", URL_MAPPINGS);
            Consts.setLocalTestServerPort(port);
            Consts.setTestServerIndex(Consts.LOCAL_TEST_SERVER_INDEX);
        }
        SettingsStore.getInstance().setLiveSite2(false);
        Screens.install();
        goOnline();
        return StubServer.current();
    }

    /**
     * The device has a validated Wi-Fi network: the system reports it to the network callbacks the
     * app registered (and, with {@link DeviceConnectivity}, to those it registers later).
     */
    public static void goOnline() {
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
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), PWLoginActivity.class));
        ((EditText) login.findViewById(R.id.login_emailaddress)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_login_button).performClick();
        MenuActivity menu = (MenuActivity) next(login);
        Screens.settle(Duration.ofSeconds(1));
        return menu;
    }

    /** Starts the activity as Android does (as Screens.launch), keeping it to be closed after the test. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        OPEN.add(controller);
        Screens.settle(Duration.ofMillis(500));
        return controller.get();
    }

    /** Waits (up to 15 s) for the next activity the app starts, and starts it (as Screens.next). */
    public static Activity next(Activity from) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null && from != null) {
                started = shadowOf(from).getNextStartedActivity();
            }
            if (started != null && started.getComponent() != null) {
                return launch(started);
            }
            Screens.settle(Duration.ofMillis(200));
        }
        return null;
    }

    /** Forgets the activities started so far (e.g. the page a first run opens by itself). */
    public static void drainStarted(Activity from) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop
        }
        while (shadowOf(from).getNextStartedActivityForResult() != null) {
            // drop
        }
    }

    /** Takes the screens started here through pause and destroy, as leaving the app does (static state stays clean). */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : OPEN) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
        OPEN.clear();
    }

    public static ListView list(Activity menu) {
        return menu.findViewById(android.R.id.list);
    }

    /** The rows the menu's list shows. */
    public static List<MenuRow> rows(Activity menu) {
        ListView lv = list(menu);
        List<MenuRow> rows = new ArrayList<>();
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
                int child = pos - lv.getFirstVisiblePosition();
                View view = (child >= 0 && child < lv.getChildCount()) ? lv.getChildAt(child) : lv.getAdapter().getView(pos, null, lv);
                List<String> texts = new ArrayList<>();
                collectTexts(view, texts);
                return String.join(" ", texts);
            }
        }
        return null;
    }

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
                lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Settles the main looper until the condition holds (at most 15 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Screens.settle(Duration.ofMillis(100));
        }
        return true;
    }
}
