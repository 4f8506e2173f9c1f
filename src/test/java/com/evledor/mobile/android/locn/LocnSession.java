package com.evledor.mobile.android.locn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.setn.SettingsStore;

import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helper: the stand-in server with the account's locations, and the menu reached by logging in. */
public final class LocnSession {

    public static final String EMAIL = "sailor@example.com";
    public static final String PASSWORD = "secret";
    /** The server's page catalogue paths (data key PageUrlMappings). */
    public static final String URL_MAPPINGS = "{\"Tables\":\"/forecast/tables/{App_CurrentLocation}/\",\"FindLocation\":\"/location/find/\"}";

    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    private LocnSession() {
    }

    private static final Map<Long, String> LABELS = new HashMap<>();
    private static Application lifecycleApp;

    /** Starts the server (once per test class) with one location, "Harbour"; the device online. */
    public static StubServer server() throws Exception {
        System.setProperty("robolectric.createActivityContexts", "true");
        if (StubServer.current() == null) {
            int port = StubServer.start(0, EMAIL, PASSWORD);
            addLocation("Harbour");
            StubServer.current().putData(null, "PageUrlMappings", URL_MAPPINGS);
            Consts.setLocalTestServerPort(port);
            Consts.setTestServerIndex(Consts.LOCAL_TEST_SERVER_INDEX);
        }
        SettingsStore.getInstance().setLiveSite2(false);
        Screens.install();
        // androidx.startup initialises once per process (AppInitializer keeps what it ran), but Robolectric
        // makes a new application for each test: attach the process lifecycle to this one as well
        Application app = RuntimeEnvironment.getApplication();
        if (lifecycleApp != null && lifecycleApp != app) {
            ProcessLifecycleOwner.init$lifecycle_process_release(app);
        }
        lifecycleApp = app;
        // the device is on a validated Wi-Fi network
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return StubServer.current();
    }

    /** Adds a location to the account on the server; returns its id. */
    public static long addLocation(String label) {
        long id = StubServer.current().addLocation(EMAIL, label, -36.8 + LABELS.size(), 174.7);
        LABELS.put(id, label);
        return id;
    }

    /** The labels of the account's locations on the server, in the server's order. */
    public static List<String> serverLabels() {
        List<String> out = new ArrayList<>();
        for (long id : StubServer.current().getLocationIds(EMAIL)) {
            out.add(LABELS.get(id));
        }
        return out;
    }

    /** Logs in on the login screen; returns the menu the app opens next. */
    public static MenuActivity toMenu() throws Exception {
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), PWLoginActivity.class));
        ((EditText) login.findViewById(R.id.login_emailaddress)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_login_button).performClick();
        MenuActivity menu = (MenuActivity) next(login);
        Screens.settle(Duration.ofSeconds(1));
        return menu;
    }

    /** Starts the activity as Android does, keeping it to be closed after the test. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        OPEN.add(controller);
        Screens.settle(Duration.ofMillis(500));
        return controller.get();
    }

    /** Another screen covers this one (started for a result): it pauses and stops, as on a phone. */
    public static void cover(Activity activity) {
        controller(activity).pause().stop();
    }

    /** The covering screen is gone: this one restarts (pending results arrive) and resumes. */
    public static void uncover(Activity activity) {
        controller(activity).restart().resume();
        Screens.settle(Duration.ofMillis(500));
    }

    private static ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : OPEN) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Waits (up to 15 s) for the next activity the app starts, and starts it. */
    public static Activity next(Activity from) throws Exception {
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

    /** Leaves the app as a user does: home (its screens stop, the app goes to the background), then they are destroyed. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : OPEN) {
            try {
                c.pause().stop();
            } catch (RuntimeException e) {
                // already stopped
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process is told it is in the background
        for (ActivityController<? extends Activity> c : OPEN) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        OPEN.clear();
    }

    /** The texts the menu's list shows for the row with the given id. */
    public static String rowText(MenuActivity menu, String id) {
        ListView lv = menu.findViewById(android.R.id.list);
        for (int pos = 0; pos < lv.getAdapter().getCount(); pos++) {
            if (id.equals(((MenuRow) lv.getAdapter().getItem(pos)).getId())) {
                View row = lv.getAdapter().getView(pos, null, lv);
                List<String> texts = new ArrayList<>();
                collect(row, texts);
                return String.join(" ", texts);
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps the menu row with the given id. */
    public static void tapRow(MenuActivity menu, String id) {
        ListView lv = menu.findViewById(android.R.id.list);
        for (int pos = 0; pos < lv.getAdapter().getCount(); pos++) {
            if (id.equals(((MenuRow) lv.getAdapter().getItem(pos)).getId())) {
                lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
                Screens.settle(Duration.ofMillis(200));
                return;
            }
        }
        throw new AssertionError("no menu row " + id);
    }

    /** The device has a GPS receiver; the given location permissions are granted (none: not granted). */
    public static void gps(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(granted);
    }

    /**
     * The menu's way to the add-location page: the locations screen's "Add Location" row, whose result
     * the menu receives; returns the page the menu opens, once its web view has finished loading.
     */
    public static AddLocationActivity addLocationPage(MenuActivity menu) throws Exception {
        tapRow(menu, "Location");
        ShadowActivity.IntentForResult locations = shadowOf(menu).getNextStartedActivityForResult();
        Activity screen = launch(locations.intent);
        ListView list = screen.findViewById(android.R.id.list);
        int add = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(add, null, list), add, add);
        shadowOf(menu).receiveResult(locations.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Screens.settle(Duration.ofMillis(500));
        AddLocationActivity page = (AddLocationActivity) launch(shadowOf(menu).getNextStartedActivityForResult().intent);
        // the web view reports the page loaded, as it does once the server's page is in
        WebView web = Screens.webView(page);
        String url = shadowOf(web).getLastLoadedUrl();
        web.getWebViewClient().onPageStarted(web, url, null);
        web.getWebViewClient().onPageFinished(web, url);
        Screens.settle(Duration.ofMillis(500));
        return page;
    }

    /** The app goes to the background (its screens stop) and comes back (they start again), as on a device. */
    public static void backgroundAndBack(Runnable meanwhile) {
        List<ActivityController<? extends Activity>> shown = new ArrayList<>();
        for (ActivityController<? extends Activity> c : OPEN) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy(); // finished screens are gone by now
            } else {
                shown.add(c);
                c.pause().stop();
            }
        }
        OPEN.retainAll(shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process is told it is in the background
        meanwhile.run();
        for (ActivityController<? extends Activity> c : shown) {
            c.restart().resume(); // restart() starts it too
        }
        Screens.settle(Duration.ofSeconds(2));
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
