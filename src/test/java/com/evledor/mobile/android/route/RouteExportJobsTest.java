/*
 * Tests exporting a routing result as GPX. The result is stored under the data key F-WR-Result,
 * and an export is asked for by route name, either through the web page's bridge or through
 * RouteExportHelper.exportRoute. RouteExporter leaves a report under RouteExport with the read and
 * written point counts, the source name and the GPX text. The GPX is also written to
 * exported/pwclient-route.gpx, and the page path shares it through the app's file provider in a
 * chooser. The stub server is set up before each test and stopped once after all of them.
 */
package com.evledor.mobile.android.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.ContentActivity;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import stubserver.StubServer;

/** GPX export of a routing result and its sharing through the file provider. */
@RunWith(RobolectricTestRunner.class)
public class RouteExportJobsTest {
    static {
        // activities get display-bound contexts, as on a device (the web fragments read the display's rotation)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    /**
     * The test application, used for its package manager, files directory and content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtStandInServer() throws Exception {
        // Points the app at the stub server with this account before Screens.install runs.
        Screens.standInServer("sailor@example.com", "secret");
        Screens.install();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** A router sample: position, time (unix seconds), wind and pressure. */
    private static JSONObject sample(double lat, double lon, long t) throws Exception {
        // Latitude and longitude go in as text inside "p", while time, wind, pressure and bearing
        // are numbers.
        return new JSONObject().put("p", new JSONObject().put("lat", String.valueOf(lat)).put("lon", String.valueOf(lon)))
                .put("t", t).put("tws", 5.144).put("twd", 270).put("twa", -45).put("press", 1013.2).put("bearing", 90);
    }

    /** The data key F-WR-Result as the router delivers it: routes by name ("src"), each with its samples. */
    private static JSONObject routingResult(String name, JSONArray samples) throws Exception {
        JSONObject path = new JSONObject().put("src", name).put("route", samples);
        JSONObject output = new JSONObject().put("paths", new JSONArray().put(path));
        // routerOutput holds two entries and the route is only in the second, so the lookup must
        // search past an entry with no paths.
        return new JSONObject().put("routerInitialValues",
                new JSONObject().put("routerOutput", new JSONArray().put(new JSONObject().put("paths", new JSONArray())).put(output)));
    }

    @Test
    public void pageExportsRouteAsGpxAndSharesItThroughTheFileProvider() throws Exception {
        // an app that opens GPX files
        ComponentName viewer = new ComponentName("org.example.charts", "org.example.charts.OpenGpx");
        // Registers an activity that handles VIEW of application/gpx+xml in the default category,
        // so an intent for the shared file resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/gpx+xml");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        Activity page = Screens.launch(new Intent(app, ContentActivity.class)
                .putExtra("com.evledor.mobile.android.menu.EXTRA_URL", "https://forecast-host.example/router")
                .putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", "Routing"));
        WebView web = Screens.webView(page);
        JSONArray samples = new JSONArray().put(sample(50.1, -4.2, 1735732800L))
                .put(sample(49.8, -4.9, 1735736400L)).put(sample(49.5, -5.6, 1735740000L));
        // Hands the page's bridge a key and a value, as the page would, which puts the routing
        // result into the data store.
        Screens.callBridge(web, "setData", new JSONArray().put("F-WR-Result").put(routingResult("ROUTE1", samples)).toString());
        Screens.settle(Duration.ofMillis(500));
        // The route is asked for as "route1" while the result names it "ROUTE1", so names match
        // regardless of case.
        Screens.callBridge(web, "exportRoute", "[\"route1\",\"gpx\"]");
        ShadowActivity.IntentForResult chooser = null;
        // The export runs asynchronously. The loop polls up to 50 times with 100 ms settles, about
        // five seconds in all, for the chooser.
        for (int i = 0; i < 50 && chooser == null; i++) {
            Screens.settle(Duration.ofMillis(100));
            chooser = shadowOf(page).getNextStartedActivityForResult();
        }

        JSONObject report = DataManager.getDataAsJSONObject("RouteExport");
        assertEquals(3, report.getInt(RouteExporter.RP_READ_COUNT));
        assertEquals(3, report.getInt(RouteExporter.RP_WRITE_COUNT));
        assertEquals("ROUTE1", report.getString(RouteExporter.SOURCE));
        String gpx = report.getString(RouteExporter.EXPORTED);
        assertTrue(gpx, gpx.contains("<gpx version=\"1.1\""));
        // Splitting on the opening tag gives one more piece than there are points, so three points
        // give four pieces.
        assertEquals(3, gpx.split("<rtept ").length - 1);
        File written = new File(app.getFilesDir(), "exported/pwclient-route.gpx");
        // The file on disk holds exactly the GPX reported.
        assertEquals(gpx, new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

        assertNotNull("no chooser for the GPX file", chooser);
        // The chooser wraps the actual VIEW intent in EXTRA_INTENT; that inner intent carries the
        // URI, the type and the read grant.
        Intent view = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = view.getData();
        assertEquals("application/gpx+xml", view.getType());
        assertEquals("com.evledor.mobile.android.cp.file", shared.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the provider serves the written file under that URI
        try (Cursor served = app.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals("pwclient-route.gpx", served.getString(served.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(written.length(), served.getLong(served.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void exportRules() throws Exception {
        // Sets the default zone to UTC so the time in point names carries +0000.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        JSONArray samples = new JSONArray().put(sample(50.1, -4.2, 1735732800L)).put(sample(50.1, -4.2, 1735736400L))
                .put(sample(49.8, -4.9, 1735740000L)).put(sample(49.5, -5.6, 1735743600L));
        // Samples 0 and 1 share a position; sample 2 gets turn type -1 and sample 3 gets type 1.
        samples.getJSONObject(2).getJSONObject("p").put("type", -1);
        samples.getJSONObject(3).getJSONObject("p").put("type", 1);
        // Stored straight into DataManager with no page open, so the helper reads the route from
        // the store.
        DataManager.addData("F-WR-Result", routingResult("ROUTE1", samples), 0L, RequestSource.NATIVE, null);
        File written = new File(app.getFilesDir(), "exported/pwclient-route.gpx");
        // Deleting first makes the existence check below depend only on the refused call.
        written.delete();

        // the temporary waypoints are refused: nothing is exported
        RouteExportHelper.exportRoute(new JSONArray("[\"_waypoints\",\"gpx\",\"provider\"]"));
        assertNull(DataManager.getDataAsJSONObject("RouteExport"));
        assertTrue(!written.exists());

        // Asked for as "Route1" with the extra "provider" argument, which still finds ROUTE1.
        RouteExportHelper.exportRoute(new JSONArray("[\"Route1\",\"gpx\",\"provider\"]"));
        JSONObject report = DataManager.getDataAsJSONObject("RouteExport");
        // a sample at the previous position is not written again
        assertEquals(4, report.getInt(RouteExporter.RP_READ_COUNT));
        assertEquals(3, report.getInt(RouteExporter.RP_WRITE_COUNT));
        String gpx = report.getString(RouteExporter.EXPORTED);
        // a point is named by its time (the sample's unix seconds) and conditions: 5.144 m/s = 10 kn, TWA 45 to port
        assertTrue(gpx, gpx.contains("<name>20250101-1200-+0000-TWS10.0-TWD270-TWA45P-Pres10132</name>"));
        // a point with a turn type is named by it (-1 = port); the last one is the End
        assertTrue(gpx, gpx.contains("<type>Port</type>"));
        assertTrue(gpx, gpx.contains("<type>End</type>"));
        // Each point keeps the sample's bearing in the exp namespace.
        assertTrue(gpx, gpx.contains("<exp:brg>90</exp:brg>"));
    }

    /** A route whose name holds an ampersand exports as well-formed GPX that carries the name as given. */
    @Test
    public void routeNameWithAmpersandGivesWellFormedGpx() throws Exception {
        JSONArray samples = new JSONArray().put(sample(50.1, -4.2, 1735732800L)).put(sample(49.8, -4.9, 1735736400L));
        // The route's source name holds a raw ampersand, which must be escaped in the XML.
        DataManager.addData("F-WR-Result", routingResult("DOVER & CALAIS", samples), 0L, RequestSource.NATIVE, null);
        RouteExportHelper.exportRoute(new JSONArray().put("Dover & Calais").put("gpx").put("provider"));

        String gpx = DataManager.getDataAsJSONObject("RouteExport").getString(RouteExporter.EXPORTED);
        // The parse throws on an unescaped ampersand, so reaching the next line shows the GPX is
        // well formed.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(gpx)));
        // The first name element holds the route's source name as stored, not the "Dover & Calais"
        // the export was asked for.
        assertEquals("DOVER & CALAIS", doc.getElementsByTagName("name").item(0).getTextContent());
    }
}
