/*
 * Helpers for the location tests, built on MenuSession's server and login. They record a label for
 * every location id, so the server's list of ids can be read back as labels. They also drive
 * activity controllers through pause, stop, restart and destroy to imitate a screen being covered,
 * the app going to the background, and the user leaving. server() must run first because it
 * records the first location's label and attaches the process lifecycle to the current test's
 * application; addLocationPage calls it itself. Screens.started() is the shared list of live
 * controllers that closeAll and backgroundAndBack walk and prune.
 */
package com.evledor.mobile.android.locn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.os.Looper;
import android.widget.ListView;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;

import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Test helper: the stand-in server with the account's locations (MenuSession's), and the app's lifecycle steps. */
public final class LocnSession {

    private LocnSession() {
    }

    /**
     * Label for each location id, filled by server() and addLocation. It is static, so entries
     * outlive a single test and its size keeps growing.
     */
    private static final Map<Long, String> LABELS = new HashMap<>();
    /**
     * The application the process lifecycle was last attached to. It stays null until the first
     * server() call.
     */
    private static Application lifecycleApp;

    /** Starts the server (once per test class) with one location, "Harbour"; the device online. */
    public static StubServer server() throws Exception {
        // Set before anything launches, so every activity Robolectric builds afterwards gets its
        // own context.
        System.setProperty("robolectric.createActivityContexts", "true");
        StubServer server = MenuSession.server();
        LABELS.put(MenuSession.locationId, "Harbour");
        // androidx.startup initialises once per process (AppInitializer keeps what it ran), but Robolectric
        // makes a new application for each test: attach the process lifecycle to this one as well
        Application app = RuntimeEnvironment.getApplication();
        // Skips the first call, when nothing is attached yet, and repeat calls in the same test,
        // which share one application; only a later test's new application is attached.
        if (lifecycleApp != null && lifecycleApp != app) {
            ProcessLifecycleOwner.init$lifecycle_process_release(app);
        }
        lifecycleApp = app;
        return server;
    }

    /** Adds a location to the account on the server; returns its id. */
    public static long addLocation(String label) {
        // Latitude moves one degree for each label already known, so each added location gets its
        // own point. With only "Harbour" recorded, the first added location sits at -35.8 and the
        // next at -34.8.
        long id = StubServer.current().addLocation(MenuSession.EMAIL, label, -36.8 + LABELS.size(), 174.7);
        LABELS.put(id, label);
        return id;
    }

    /** The labels of the account's locations on the server, in the server's order. */
    public static List<String> serverLabels() {
        List<String> out = new ArrayList<>();
        for (long id : StubServer.current().getLocationIds(MenuSession.EMAIL)) {
            // An id the server returns that was not recorded through these helpers appears as null
            // in the list.
            out.add(LABELS.get(id));
        }
        return out;
    }

    /** Another screen covers this one (started for a result): it pauses and stops, as on a phone. */
    public static void cover(Activity activity) {
        // Pause before stop, the order Android uses when another screen comes to the front.
        Screens.controller(activity).pause().stop();
    }

    /** The covering screen is gone: this one restarts (pending results arrive) and resumes. */
    public static void uncover(Activity activity) {
        // restart() runs onRestart and onStart, so results queued while the screen was covered
        // arrive before resume; the settle lets posted work run.
        Screens.controller(activity).restart().resume();
        Screens.settle(Duration.ofMillis(500));
    }

    /** Leaves the app as a user does: home (its screens stop, the app goes to the background), then they are destroyed. */
    public static void closeAll() {
        // The first pass only stops the screens, so the background signal comes before any
        // destroy, as when pressing home is followed later by teardown.
        for (ActivityController<? extends Activity> c : Screens.started()) {
            // A controller that cannot pause or stop throws; that screen is left as it is.
            try {
                c.pause().stop();
            } catch (RuntimeException e) {
                // already stopped
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process is told it is in the background
        for (ActivityController<? extends Activity> c : Screens.started()) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        // Clearing the list keeps later helpers from touching controllers of destroyed screens.
        Screens.started().clear();
    }

    /**
     * On a device with a GPS receiver and the given location permissions (none: not granted), logs in and
     * takes the menu's way to the add-location page: the locations screen's "Add Location" row, whose result
     * the menu receives; returns the page the menu opens, once its web view has finished loading.
     */
    public static AddLocationActivity addLocationPage(String... granted) throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Both location permissions are revoked before the grant, so only the names passed in end
        // up granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(granted);
        MenuActivity menu = MenuSession.toMenu();
        MenuSession.tapRow(menu, "Location");
        ShadowActivity.IntentForResult locations = shadowOf(menu).getNextStartedActivityForResult();
        Activity screen = Screens.launch(locations.intent);
        ListView list = screen.findViewById(android.R.id.list);
        // The "Add Location" row is the adapter's last item.
        int add = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(add, null, list), add, add);
        // Hands the locations screen's result code and data to the menu, which then starts the
        // add-location page for a result.
        shadowOf(menu).receiveResult(locations.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Screens.settle(Duration.ofMillis(500));
        AddLocationActivity page = (AddLocationActivity) Screens.launch(shadowOf(menu).getNextStartedActivityForResult().intent);
        // the web view reports the page loaded, as it does once the server's page is in
        WebView web = Screens.webView(page);
        String url = shadowOf(web).getLastLoadedUrl();
        // Calls the start and finish callbacks on the page's own client, in load order, for the
        // URL the web view last loaded.
        web.getWebViewClient().onPageStarted(web, url, null);
        web.getWebViewClient().onPageFinished(web, url);
        Screens.settle(Duration.ofMillis(500));
        return page;
    }

    /** The app goes to the background (its screens stop) and comes back (they start again), as on a device. */
    public static void backgroundAndBack(Runnable meanwhile) {
        // Screens that were showing before backgrounding; only these are brought back.
        List<ActivityController<? extends Activity>> shown = new ArrayList<>();
        for (ActivityController<? extends Activity> c : Screens.started()) {
            // A finishing screen would not return, so it is torn down now rather than restarted.
            if (c.get().isFinishing()) {
                c.pause().stop().destroy(); // finished screens are gone by now
            } else {
                shown.add(c);
                c.pause().stop();
            }
        }
        // Drops the destroyed controllers from the shared list so that later helpers skip them.
        Screens.started().retainAll(shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process is told it is in the background
        // Runs while every kept screen is stopped and the background signal has been idled
        // through.
        meanwhile.run();
        for (ActivityController<? extends Activity> c : shown) {
            c.restart().resume(); // restart() starts it too
        }
        // Two seconds of settling lets work started on the return finish.
        Screens.settle(Duration.ofSeconds(2));
    }
}
