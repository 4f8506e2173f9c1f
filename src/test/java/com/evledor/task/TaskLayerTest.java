/*
 * Exercises the task layer against a local HTTP server: logging in, running tasks through
 * EvleDorApp.addTask with a listener that records calls, and calling ServerRequestTask and
 * BulkServerRequest directly. Most tests log in to the server made before each test, then compare
 * what it holds (data, locations, timestamps) with what DataManager and SettingsManager hold once
 * a task has finished. The listener's call order is asserted, so the order in which a task reports
 * error, finished and complete matters. The last test runs its own HttpServer on a free port to
 * script the answer to each follow-up request.
 */
package com.evledor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.PWActivityRef;
import com.evledor.util.SessionHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import json.parse.JsonParser;
import stubserver.StubServer;

/**
 * Task layer: a ServerRequestTask/BulkServerRequest response (data, dataT, settings,
 * remaining) lands in the data and settings stores. The stand-in server runs in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskLayerTest {

    /**
     * The server is made to accept only these credentials, and logIn sends the same pair.
     */
    private static final String EMAIL = "sailor@example.com";
    private static final String PASSWORD = "secret";

    /** Records a task's calls to its listener. */
    static class Listener implements TaskListener {
        /**
         * Each callback appends a label in call order; tests compare whole lists, so an extra or
         * reordered call fails them.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onFinished() {
            calls.add("finished");
        }

        @Override
        public void onTaskComplete(BackgroundTask task) {
            calls.add("complete");
        }

        @Override
        public void onTaskError(BackgroundTask task, String errorMsg) {
            calls.add("error: " + errorMsg);
        }

        @Override
        public void onStatus(String message) {
            calls.add("status: " + message);
        }
    }

    private StubServer server;

    @Before
    public void pointTheAppAtTheStandInServer() throws Exception {
        // A fresh server for every test, so locations and data from one test never carry over.
        server = Screens.standInServer(EMAIL, PASSWORD);
    }

    /** Logs in as the registration page does: the server's login answer goes to JsonParser. */
    private void logIn() throws Exception {
        // Posts the login form to the server's get endpoint and hands the whole JSON answer to
        // JsonParser, which must report success.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/smartPhone/json?get").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The credentials are sent without URL encoding; these values contain no characters
            // that need it.
            out.write(("login=1&u=" + EMAIL + "&p=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            assertTrue(JsonParser.extractAllFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** The job: the app's bulk update fetches every chunk named in "remaining" into the data store. */
    @Test
    public void bulkResponseInChunksLandsInTheDataStore() throws Exception {
        logIn();
        server.putData(null, "PageUrlMappings", "{\"tables\":\"/t\"}");
        server.putData(null, "WorldMagneticModel", "[1,2,3]");
        server.putData(null, "PredefinedBoatPolars", "{\"boats\":[\"Sloop\"]}");
        // A chunk size of 1 puts one key in each answer, so the bulk update needs one request per
        // key.
        server.setChunkSize(1);
        // Requests are counted relative to those already made, for example during login.
        int before = server.getRequestCount("/smartPhone/data/");

        DataChangeListeningActivity.updateData();
        assertTrue(Screens.waitFor(() -> DataManager.hasKey("PageUrlMappings") && DataManager.hasKey("WorldMagneticModel")
                && DataManager.hasKey("PredefinedBoatPolars")));

        // Three keys at one per chunk give exactly 3 data requests.
        assertEquals(3, server.getRequestCount("/smartPhone/data/") - before);
        assertEquals("/t", DataManager.getDataAsJSONObject("PageUrlMappings").getString("tables"));
        // The stored array [1,2,3] counts as 3 entries.
        assertEquals(3, DataManager.getDataCount("WorldMagneticModel"));
        assertEquals("Sloop", DataManager.getDataAsJSONObject("PredefinedBoatPolars").getJSONArray("boats").getString(0));
        for (String key : new String[] {"PageUrlMappings", "WorldMagneticModel", "PredefinedBoatPolars"}) {
            // Every key's stored timestamp must equal the one the server recorded for it.
            assertEquals(key, server.getDataTimestamp(null, key), DataManager.getTimestamp(key));
        }
    }

    /** A plain GET task's answer is stored with the server's timestamps, and the task reports its outcome. */
    @Test
    public void getResponseIsStoredWithTheServersTimestamps() throws Exception {
        logIn();
        // Adds five locations; only the id returned last is kept, and it is the one deleted.
        long gone = 0;
        for (int i = 0; i < 5; i++) {
            gone = server.addLocation(EMAIL, "Bay " + i, 50.2, -1.5);
        }
        Listener listener = new Listener();

        EvleDorApp.addTask(new DeleteLocationRequest(gone), listener);
        assertTrue(Screens.waitFor(() -> listener.calls.contains("complete")));

        // finished is always reported before complete.
        assertEquals(List.of("finished", "complete"), listener.calls);
        JSONArray locations = DataManager.getDataAsJSONArray("Locations");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            ids.add(locations.getJSONObject(i).getLong("id"));
        }
        // The stored list must equal the server's remaining ids in the same order.
        assertEquals(server.getLocationIds(EMAIL), ids);
        assertFalse(ids.contains(gone));
        assertEquals(server.getDataTimestamp(EMAIL, "Locations"), DataManager.getTimestamp("Locations"));
        // The deleted location's id is kept as a setting once the task succeeds.
        assertEquals(gone, SettingsManager.getSettingAsLongWithConversion("Internal_DeletedLocnId"));
    }

    /** The server asks for a login: the session ends, nothing is stored, the login screen opens instead of the listener. */
    @Test
    public void serverAskingForLoginEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        logIn();
        long id = server.addLocation(EMAIL, "Harbour", 50.1, -1.4);
        // A session the server does not accept, so the delete request is answered with a demand to
        // log in.
        SessionHelper.setSessionId("expired-session");
        // A live activity registered with PWActivityRef gives the app a screen from which to start
        // the login screen.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PWActivityRef.getInstance().setActivity(screen);
        // Zero means not yet handled; the wait below ends when the task writes any other value.
        SettingsManager.addSettingNatively("Internal_DeletedLocnId", 0L, "test");
        Listener listener = new Listener();

        EvleDorApp.addTask(new DeleteLocationRequest(id), listener);
        assertTrue(Screens.waitFor(() -> SettingsManager.getSettingAsLongWithConversion("Internal_DeletedLocnId") != 0L));

        // In this case the listener receives no calls at all.
        assertEquals(List.of(), listener.calls);
        assertNull(SessionHelper.getSessionId());
        assertFalse(SettingsStore.getInstance().isLoggedIn());
        // The location survives on the server, and -1 is written as the deleted id.
        assertTrue(server.getLocationIds(EMAIL).contains(id));
        assertEquals(-1L, SettingsManager.getSettingAsLongWithConversion("Internal_DeletedLocnId"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PWLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** An HTTP error reaches the listener before it is told the task finished; the session stays. */
    @Test
    public void httpErrorIsReportedToTheListener() throws Exception {
        logIn();
        Listener listener = new Listener();

        // An id the server has no location for, so it answers with a 404.
        EvleDorApp.addTask(new DeleteLocationRequest(987654L), listener);
        assertTrue(Screens.waitFor(() -> listener.calls.contains("complete")));

        // Three calls: the error carrying the status first, then finished and complete just as on
        // success.
        assertEquals(3, listener.calls.size());
        String error = listener.calls.get(0);
        assertTrue(error, error.startsWith("error: Something went wrong.") && error.contains("404"));
        assertEquals(List.of("finished", "complete"), listener.calls.subList(1, 3));
        assertEquals(-1L, SettingsManager.getSettingAsLongWithConversion("Internal_DeletedLocnId"));
        // An HTTP error does not end the session.
        assertTrue(SettingsStore.getInstance().isLoggedIn());
    }

    /** Response rules: server settings apply except Dev_/Internal_ ones; an unreadable answer asks for a login. */
    @Test
    public void responseSettingsApplyAndUnreadableAnswersAskForLogin() {
        // A task whose URL is never fetched; only its response handling is used.
        ServerRequestTask task = new ServerRequestTask() {
            @Override
            protected String getUrl(boolean isOnLive) {
                return null;
            }

            @Override
            public String getClassname() {
                return "TaskLayerTest";
            }
        };
        ApiResponse answer = new ApiResponse(true, null);
        // Units_ settings are applied, Dev_ ones are never stored, and Internal_RebuildPrefs is
        // not applied, so it reads false.
        assertTrue(task.processResponse("{\"needsLogin\":false,\"settings\":{\"Units_WindSpeed\":\"kts\","
                + "\"Dev_ShowAll\":true,\"Internal_RebuildPrefs\":true}}", answer));
        // Settings are checked only after postProcess, which follows processResponse on the same
        // ApiResponse.
        assertTrue(task.postProcess(answer));
        assertEquals("kts", SettingsManager.getSetting("Units_WindSpeed"));
        assertFalse(SettingsManager.hasSetting("Dev_ShowAll"));
        assertFalse(SettingsManager.getSettingAsBooleanWithConversion("Internal_RebuildPrefs"));

        ApiResponse page = new ApiResponse(true, null);
        // An HTML page cannot be read as JSON: processResponse returns false and marks the answer
        // as needing a login.
        assertFalse(task.processResponse("<html><body>Sign in</body></html>", page));
        assertTrue(page.isNeedsLogin());

        ApiResponse empty = new ApiResponse(true, null);
        // An empty body is accepted without asking for a login, but postProcess then reports
        // failure.
        assertTrue(task.processResponse("", empty));
        assertFalse(empty.isNeedsLogin());
        assertFalse(task.postProcess(empty));
    }

    /** A server that keeps naming "remaining" keys: follow-ups ask only for those (a "delay" entry skipped), and the task stops. */
    @Test
    public void chunkFollowUpsAskOnlyForRemainingKeysAndStop() throws Exception {
        // Thread-safe list, since the handler runs on the server's own threads while the test
        // reads it afterwards.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/smartPhone/data/", exchange -> {
            // Each form body is stored URL-decoded, e.g. get=["K-1",0,"K-2",0] for the first
            // request.
            asked.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            // The first answer delivers K-1 with a timestamp and names a delay entry and K-2 as
            // remaining; every later answer sends no data and names K-2 again.
            String answer = asked.size() == 1
                    ? "{\"data\":{\"K-1\":[1]},\"dataT\":{\"K-1\":1700000000},\"remaining\":[\"delay5\",\"K-2\"]}"
                    : "{\"data\":{},\"remaining\":[\"K-2\"]}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        try {
            // Points the app at this server's port before the task builds its URL.
            Consts.setLocalTestServerPort(http.getAddress().getPort());
            // Runs the bulk request on the test thread, so all its requests are done when it
            // returns and the server can be stopped.
            new BulkServerRequest(new JSONArray("[\"K-1\",\"K-2\"]")).doInBackground((Void) null);
        } finally {
            http.stop(0);
        }

        // The first request lists every key followed by 0.
        assertEquals("get=[\"K-1\",0,\"K-2\",0]", asked.get(0));
        // At least one follow-up and at most three, so the task stops even though K-2 keeps being
        // named.
        assertTrue(asked.toString(), asked.size() > 1 && asked.size() <= 4);
        for (String followUp : asked.subList(1, asked.size())) {
            // Every follow-up asks for K-2 alone: K-1 has arrived and the delay entry is never
            // requested.
            assertEquals("get=[\"K-2\",0]", followUp);
        }
        // The timestamp from the first answer is kept for K-1.
        assertEquals(1700000000L, DataManager.getTimestamp("K-1"));
    }
}
