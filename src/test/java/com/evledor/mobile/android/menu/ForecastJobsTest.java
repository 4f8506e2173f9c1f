/*
 * Robolectric tests that log in through MenuSession against the stub server and check what
 * DataManager then holds. A timestamp equal to the server's shows a key was fetched; zero shows it
 * was not. Keys carry a location id, so other locations' forecasts can be told apart. The page
 * tests reach the app's JavaScript bridge on a content screen opened from the Graphs row.
 */
package com.evledor.mobile.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;

import stubserver.StubServer;

/** Forecast data reaches the app, from the menu's forecast refresh and from a page's request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnectivity.class)
public class ForecastJobsTest {

    @After
    public void closeScreens() {
        // Tears down every screen a test opened, so each test starts with none.
        Screens.closeAll();
    }

    /** The menu asks for the user's forecast keys; those of the current location arrive with the server's timestamps. */
    @Test
    public void currentLocationForecastsArriveAfterMenuOpens() throws Exception {
        StubServer server = MenuSession.server();
        // Built from MenuSession's location id, so these keys belong to the current location; the
        // L999 key names another location, the one that must not be fetched.
        String tables = "F-tables-L" + MenuSession.locationId + "-pwg-12k-10";
        String graphs = "F-graphs-L" + MenuSession.locationId + "-gfs-7";
        server.putData(MenuSession.EMAIL, "UserForecastKeys", "[\"" + tables + "\",\"" + graphs + "\",\"F-tables-L999-pwg-12k-10\"]");
        server.putData(MenuSession.EMAIL, tables, "{\"rows\":[1,2,3]}");
        server.putData(MenuSession.EMAIL, graphs, "{\"series\":[4,5]}");
        server.putData(MenuSession.EMAIL, "F-tables-L999-pwg-12k-10", "{\"rows\":[9]}");

        MenuSession.toMenu();
        // Waits until graphs has a timestamp, then compares both keys' timestamps with the
        // server's.
        assertTrue(Screens.waitFor(() -> DataManager.getTimestamp(graphs) > 0));
        assertEquals(server.getDataTimestamp(MenuSession.EMAIL, tables), DataManager.getTimestamp(tables));
        assertEquals(server.getDataTimestamp(MenuSession.EMAIL, graphs), DataManager.getTimestamp(graphs));
        // A timestamp of zero means DataManager holds no copy of the key.
        assertEquals("another location's forecast is not fetched", 0, DataManager.getTimestamp("F-tables-L999-pwg-12k-10"));
    }

    /** A page asks for a key the app does not hold: the server's copy arrives in DataManager and is handed to the page. */
    @Test
    public void pageRequestDataFetchesServerKey() throws Exception {
        StubServer server = MenuSession.server();
        server.putData(MenuSession.EMAIL, "F-WR-Result", "{\"routerInitialValues\":{\"routerOutput\":[]}}");
        MenuActivity menu = MenuSession.toMenu();
        // Drains the menu's earlier started activities so that the next intent read is the one
        // from tapping Graphs.
        MenuSession.drainStarted(menu);
        MenuSession.tapRow(menu, "Graphs");
        WebView web = Screens.webView(Screens.launch(shadowOf(menu).getNextStartedActivityForResult().intent));
        // Gives the content screen time to load before the bridge is called.
        Screens.settle(Duration.ofSeconds(1));

        // The key goes in as a JSON array nested in the argument array.
        Screens.callBridge(web, "requestData", "[[\"F-WR-Result\"]]");
        assertTrue(Screens.waitFor(() -> DataManager.getTimestamp("F-WR-Result") > 0));
        assertEquals(server.getDataTimestamp(MenuSession.EMAIL, "F-WR-Result"), DataManager.getTimestamp("F-WR-Result"));
        assertTrue(DataManager.getDataAsJSONObject("F-WR-Result").has("routerInitialValues"));
    }

    /** A page's data reload fetches only forecasts that are due: one fetched an hour ago is kept, a missing one comes. */
    @Test
    public void pageReloadFetchesOnlyForecastsThatAreDue() throws Exception {
        StubServer server = MenuSession.server();
        String tables = "F-tables-L" + MenuSession.locationId + "-pwg-12k-5";
        String graphs = "F-graphs-L" + MenuSession.locationId + "-gfs-5";
        server.putData(MenuSession.EMAIL, "UserForecastKeys", "[\"" + tables + "\",\"" + graphs + "\"]");
        server.putData(MenuSession.EMAIL, tables, "{\"rows\":[1,2,3]}");
        server.putData(MenuSession.EMAIL, graphs, "{\"series\":[4,5]}");
        MenuActivity menu = MenuSession.toMenu();
        assertTrue(Screens.waitFor(() -> DataManager.getTimestamp(tables) > 0 && DataManager.getTimestamp(graphs) > 0));
        MenuSession.drainStarted(menu);
        MenuSession.tapRow(menu, "Graphs");
        WebView web = Screens.webView(Screens.launch(shadowOf(menu).getNextStartedActivityForResult().intent));
        Screens.settle(Duration.ofSeconds(1));

        // Seconds since the epoch, the unit compared against DataManager's timestamps here.
        long hourAgo = System.currentTimeMillis() / 1000L - 3600L;
        DataManager.addDataWithTimestamp(tables, DataManager.getDataAsJSONObject(tables), hourAgo);
        // Null data with timestamp zero makes graphs look missing, so the reload has to fetch it.
        DataManager.addDataWithTimestamp(graphs, null, 0L);
        // the page asks for its data again (window.android.requestDataReload())
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // Reflection calls the bridge method as the page's script would; setAccessible covers a
        // bridge class that is not public.
        Method reload = bridge.getClass().getMethod("requestDataReload");
        reload.setAccessible(true);
        reload.invoke(bridge);
        assertTrue(Screens.waitFor(() -> DataManager.getTimestamp(graphs) > 0));
        // An unchanged timestamp shows that tables was not fetched a second time.
        assertEquals("a forecast within the hours between forecasts is not fetched again", hourAgo, DataManager.getTimestamp(tables));
    }
}
