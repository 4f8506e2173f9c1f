/*
 * Robolectric tests of the main menu after MenuSession's login against the stub server. They cover
 * the rows and their labels, the timed refresh of the next-update row, and opening a page either
 * in a content screen or, on a landscape tablet, in a pane beside the menu. They also cover the
 * logout confirmation with push-token removal, and UrlMapHelper's rules for turning page names
 * into paths. Each test opens its own menu, and closeScreens tears every screen down afterwards.
 */
package com.evledor.mobile.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.fcm.PWIDListenerService;
import com.evledor.mobile.android.fcm.ShadowPlayServices;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.xweb.ContentActivity;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.util.SessionHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The main menu, opening its pages, logging out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnectivity.class)
public class MenuJobsTest {

    /**
     * Matches text such as "Next update in 5h 07m": any number of hours, then exactly two digits
     * of minutes.
     */
    private static final String NEXT_UPDATE = "Next update in \\d+h \\d\\dm";

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /** Rows in the catalogue's order and labels, the location and next update from the server. */
    @Test
    public void a_menuListsCatalogueRowsAndServerData() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        // Waits until the next-update row shows a time before the rows are read.
        assertTrue(Screens.waitFor(() -> MenuSession.rowText(menu, "NextUpdate").matches(NEXT_UPDATE)));
        List<String> ids = new ArrayList<>();
        for (MenuRow row : MenuSession.rows(menu)) {
            // Billing turns into Upgrade once the (unpaid) subscription state is known
            ids.add(row.isBillingOrUpgrade() ? "Billing|Upgrade" : row.getId());
            // Only rows whose URL is the catalogue's base path are checked against the catalogue's
            // labels.
            if (PagesJson.getBasePath().equals(row.getUrl())) {
                assertEquals(PagesJson.getLabelForPageWithId(row.getId()), row.getDisplayLabel());
            }
        }
        // The full row order, headers (Hdr_) included; a row added, removed or moved in the
        // catalogue makes this fail.
        assertEquals(Arrays.asList("TrialBanner", "Location", "NextUpdate", "Overview", "Tables", "Graphs", "UnifiedMap",
                "GMDSS", "Solunar", "Validation", "Hindcast", "Hdr_Observations", "Observations", "RainRadar",
                "SatelliteImagery", "Lightning", "Hdr_LocalKnowledge", "LocalKnowledge", "Hdr_WeatherRouting",
                "SailRouting", "PowerRouting", "Hdr_DeparturePlanning", "SailPlanner", "PowerPlanner", "Hdr_Tools",
                "BoatTracking", "YBTracking", "ForecastAlerts", "AISData", "ClimateData", "Hdr_Preferences", "Settings",
                "Billing|Upgrade", "Profile", "HelpCentre", "VideoTutorials", "Support", "Logout", "Version"), ids);
        assertEquals("Harbour", MenuSession.rowText(menu, "Location"));
        assertEquals("Forecast Replay", MenuSession.rowText(menu, "Hindcast"));
    }

    /** A changed next-update time reaches the list on the menu's 20-second refresh. */
    @Test
    public void b_twentySecondRefreshUpdatesNextUpdateRow() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        assertTrue(Screens.waitFor(() -> MenuSession.rowText(menu, "NextUpdate").matches(NEXT_UPDATE)));
        String before = MenuSession.rowText(menu, "NextUpdate");
        // a longer forecast cycle: the app's update timer recomputes the time on its own thread
        SettingsManager.addSettingNatively("App_HoursBetweenForecasts", 30L, "test");
        // Polls for up to 25 seconds of real time, because the timer runs on its own thread,
        // outside the main looper Robolectric controls.
        long end = System.currentTimeMillis() + 25000;
        while (MainMenu.getNextUpdateText().equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        String after = MainMenu.getNextUpdateText();
        assertTrue(after, after.matches(NEXT_UPDATE) && !after.equals(before));
        // MainMenu already has the new text but the list still shows the old one, which shows the
        // redraw waits for the refresh.
        assertEquals("the list is not redrawn before the refresh", before, MenuSession.rowText(menu, "NextUpdate"));
        // Advancing the main looper by 20 seconds fires the menu's refresh, after which the row
        // shows the new text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(after, MenuSession.rowText(menu, "NextUpdate"));
    }

    /** A page row opens the content screen; its web view loads the remapped URL with the app's headers. */
    @Test
    public void c_pageRowOpensContentPageWithMappedUrlAndHeaders() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        MenuSession.drainStarted(menu);
        MenuSession.tapRow(menu, "Graphs");
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Graphs", started.getStringExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME"));
        WebView web = Screens.webView(Screens.launch(started));
        String expected = Consts.getTestServerName() + "/forecast/graphs/" + MenuSession.locationId + "/";
        // The expected URL is the server name plus the remapped Graphs path, which contains the
        // location id.
        assertEquals(expected, Consts.getTestServerName() + UrlMapHelper.remapUrl("Graphs"));
        assertEquals(expected, shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        // The web view's User-Agent must begin with the app's own string; anything may follow it.
        assertTrue(headers.get("User-Agent"), headers.get("User-Agent").startsWith(SettingsStore.getInstance().getUserAgent()));
        assertEquals("en", headers.get("Accept-Language"));
    }

    /** On a landscape tablet (split pane) the page loads in the content pane beside the menu. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void d_splitPaneLoadsPageBesideMenu() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        // The xlarge-land qualifiers put the app in split-pane mode, which is confirmed before the
        // tap.
        assertTrue(SettingsManager.isSplitPaneMode());
        MenuSession.drainStarted(menu);
        MenuSession.tapRow(menu, "Graphs");
        Screens.settle(Duration.ofSeconds(2));
        // No activity is started; the page goes into the fragment tagged contentFragTag instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ContentFragment content = (ContentFragment) menu.getSupportFragmentManager().findFragmentByTag("contentFragTag");
        assertNotNull(content);
        // The fragment's view sits inside the menu's content container.
        assertEquals(menu.findViewById(com.evledor.mobile.android.R.id.m_menuitem_content), content.getView().getParent());
        assertEquals(Consts.getTestServerName() + "/forecast/graphs/" + MenuSession.locationId + "/",
                shadowOf(Screens.webView(menu)).getLastLoadedUrl());
        assertTrue("the menu stays beside the page", MenuSession.list(menu).isShown());
    }

    /** After the split-pane menu is recreated (e.g. a dark-mode switch), a page row still loads beside the menu. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void d2_splitPaneLoadsPageAfterRecreate() throws Exception {
        MenuActivity first = MenuSession.toMenu();
        // recreate() yields a new MenuActivity instance, so the test carries on with the returned
        // one rather than the first.
        MenuActivity menu = (MenuActivity) Screens.controller(first).recreate().get();
        Screens.settle(Duration.ofSeconds(1));
        MenuSession.drainStarted(menu);
        MenuSession.tapRow(menu, "Graphs");
        Screens.settle(Duration.ofSeconds(2));
        assertEquals(Consts.getTestServerName() + "/forecast/graphs/" + MenuSession.locationId + "/",
                shadowOf(Screens.webView(menu)).getLastLoadedUrl());
    }

    /** Logout asks first (Cancel keeps the session); OK unregisters the push token, then opens the login screen. */
    @Test
    @Config(shadows = {DeviceConnectivity.class, ShadowPlayServices.class})
    public void e_logoutConfirmUnregistersPushAndOpensLogin() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        StubServer server = MenuSession.server();
        String deviceId = SettingsStore.getInstance().getDeviceId();
        // Handing a new token to the listener service sends it to the server against this device
        // id.
        Robolectric.buildService(PWIDListenerService.class).create().get().onNewToken("tok-1");
        assertTrue(Screens.waitFor(() -> "tok-1".equals(server.getPushToken(deviceId))));
        MenuSession.drainStarted(menu);

        MenuSession.tapRow(menu, "Logout");
        // Reads the most recently shown dialog; its message is trimmed before the comparison.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", shadowOf(ask).getMessage().toString().trim());
        // Cancel must leave the token on the server and start no screen.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(Duration.ofSeconds(1));
        assertEquals("tok-1", server.getPushToken(deviceId));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        MenuSession.tapRow(menu, "Logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty token on the server means the device was unregistered; only then are the login
        // screen and the cleared session checked.
        assertTrue(Screens.waitFor(() -> server.getPushToken(deviceId).isEmpty()));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PWLoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(SessionHelper.getSessionId());
    }

    /** The rules page loading rests on: the server's page catalogue paths, their setting templates, and lookups by path. */
    @Test
    public void f_pageUrlMappingRules() throws Exception {
        // Mappings are put straight into DataManager with timestamp 100, so the set stored later
        // at 200 counts as newer.
        DataManager.addDataWithTimestamp("PageUrlMappings", new JSONObject("{\"Tables\":\"/forecast/tables/{Routing_ForecastModelType}/{Routing_NoSuchSetting}/\","
                + "\"Tides\":\"/tides/\",\"WindMap\":\"/maps/wind/{App_CurrentLocation}/\"}"), 100L);
        SettingsManager.addSettingNatively("Routing_ForecastModelType", "GFS", "test");
        // A placeholder naming a setting is filled with its value; one naming no setting becomes
        // the text "null".
        assertEquals("/forecast/tables/GFS/null/", UrlMapHelper.remapUrl("Tables"));
        assertEquals("/tides/", UrlMapHelper.remapUrl("Tides"));
        assertNull(UrlMapHelper.remapUrl("Nowhere"));
        // Lookups by path accept partial matches, and "tides" in lower case still finds Tides.
        assertEquals("WindMap", UrlMapHelper.pageNameFromUrl("Wind", false));
        assertEquals("Tides", UrlMapHelper.pageNameFromUrl("tides", false));
        assertEquals("Tables", UrlMapHelper.pageNameFromUrl("/forecast/tables", false));
        assertNull(UrlMapHelper.pageNameFromUrl("/nowhere", false));

        // newer mappings from the server replace the ones in use
        DataManager.addDataWithTimestamp("PageUrlMappings", new JSONObject("{\"Tables\":\"/tables/v2/\"}"), 200L);
        assertEquals("/tables/v2/", UrlMapHelper.remapUrl("Tables"));
        // Tides is gone after the newer set arrives, so the new mappings replace the old ones as a
        // whole rather than merging.
        assertNull(UrlMapHelper.remapUrl("Tides"));
    }
}
