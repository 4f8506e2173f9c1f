/*
 * Robolectric tests of the locations list screen and the add-location page, run against the
 * StubServer that LocnSession provides. Each test adds a location on the server, reaches the menu,
 * and opens the screen by tapping the menu's Location row. The intent that started the screen is
 * kept so its result can be handed back to the menu later. Deletes go through the long-press
 * context menu and are checked on the server, in the list, and in the result or the failure
 * dialog. One test holds the server's lock so that a delete goes unanswered past the app's
 * timeout. The last test checks the add-location page's URL and that a GPS fix reaches its script.
 */
package com.evledor.mobile.android.locn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;
import android.content.DialogInterface;
import android.os.Looper;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.DeviceConnectivity;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.evledor.util.SessionHelper;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The locations screen (pick, delete) and the add-location page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceConnectivity.class, PlayLocationService.class})
public class LocationsJobsTest {

    @After
    public void closeScreens() {
        LocnSession.closeAll();
    }

    // Labels are read from the adapter, which covers rows off screen as well; the last entry is
    // the Add Location row.
    private static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((LocationItem) list.getAdapter().getItem(i)).label);
        }
        return out;
    }

    private static int position(ListView list, String label) {
        // The result is -1 when no row has the label, and the callers test for that.
        return labels(list).indexOf(label);
    }

    /** Opens the locations screen from the menu's location row. */
    private static LocationsActivity openLocations(MenuActivity menu, ShadowActivity.IntentForResult[] started) throws Exception {
        MenuSession.tapRow(menu, "Location");
        // The menu started the screen for a result, and this takes that intent off Robolectric's
        // queue without launching it.
        started[0] = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(LocationsActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return (LocationsActivity) Screens.launch(started[0].intent);
    }

    /** Long-presses the row and picks Delete in the context menu the screen shows. */
    private static void longPressDelete(LocationsActivity screen, String label) {
        ListView list = screen.findViewById(android.R.id.list);
        int pos = position(list, label);
        assertTrue(label, pos >= 0);
        // The child index is the adapter position minus the first visible position, so the row
        // must be on screen for this to work.
        assertTrue(list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick());
        // The context menu shows as the latest AlertDialog, and Delete must be its first item.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete", String.valueOf(((MenuItem) items.getAdapter().getItem(0)).getTitle()));
        // Clicking item 0 with a freshly made item view picks Delete.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Screens.settle(Duration.ofMillis(200));
    }

    /** The list is the server's; picking one makes it current, relabels the menu and returns locn_selected. */
    @Test
    public void a_pickLocationFromServerList() throws Exception {
        LocnSession.server();
        long reef = LocnSession.addLocation("Reef");
        MenuActivity menu = MenuSession.toMenu();
        // Reef exists on the server but is not current, so picking it below changes both the
        // setting and the row text.
        assertTrue(SettingsManager.getCurrentLocationId() != reef);
        assertTrue(!"Reef".equals(MenuSession.rowText(menu, "Location")));

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        LocationsActivity screen = openLocations(menu, started);
        ListView list = screen.findViewById(android.R.id.list);
        List<String> expected = LocnSession.serverLabels();
        // The screen lists the server's labels in the server's order and then the Add Location
        // row.
        expected.add("Add Location");
        assertEquals(expected, labels(list));

        int pos = position(list, "Reef");
        // The click uses the row's adapter position for both the position and the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        assertTrue(screen.isFinishing());
        assertEquals(reef, SettingsManager.getCurrentLocationId());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The change list extra holds the text of a one-element list.
        assertEquals("[locn_selected]", result.getStringExtra("com.evledor.locn.change.list"));

        // The result is handed to the menu while it is covered, and the row text is read after it
        // is uncovered.
        LocnSession.cover(menu);
        shadowOf(menu).receiveResult(started[0].intent, Activity.RESULT_OK, result);
        LocnSession.uncover(menu);
        assertEquals("Reef", MenuSession.rowText(menu, "Location"));
    }

    /** Long-press → Delete: the server deletes it, the list refreshes, back returns locn_deleted. */
    @Test
    public void b_longPressDeleteRemovesLocation() throws Exception {
        StubServer server = LocnSession.server();
        long rock = LocnSession.addLocation("Rock");
        MenuActivity menu = MenuSession.toMenu();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        LocationsActivity screen = openLocations(menu, started);

        longPressDelete(screen, "Rock");
        // The test waits first for the server to drop the id and then for the list to lose the
        // row.
        assertTrue(Screens.waitFor(() -> !server.getLocationIds(MenuSession.EMAIL).contains(rock)));
        ListView list = screen.findViewById(android.R.id.list);
        assertTrue(Screens.waitFor(() -> position(list, "Rock") < 0));
        List<String> expected = LocnSession.serverLabels();
        expected.add("Add Location");
        assertEquals(expected, labels(list));

        // Back goes through the OnBackPressedDispatcher, and the screen finishes with its result
        // set.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals("[locn_deleted]", shadowOf(screen).getResultIntent().getStringExtra("com.evledor.locn.change.list"));
    }

    /** The dialog the screen shows for a failed delete, once it is up. */
    private static androidx.appcompat.app.AlertDialog failureDialog(LocationsActivity screen) {
        // The dialog comes from what Screens.dialog finds under the name deletion-failed.
        return (androidx.appcompat.app.AlertDialog) Screens.dialog(screen, "deletion-failed").getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** A delete the server refuses (the location went meanwhile) shows the failure dialog; OK closes the screen. */
    @Test
    public void c_refusedDeleteShowsFailureDialog() throws Exception {
        StubServer server = LocnSession.server();
        long gone = LocnSession.addLocation("Gone");
        MenuActivity menu = MenuSession.toMenu();
        LocationsActivity screen = openLocations(menu, new ShadowActivity.IntentForResult[1]);
        // another device deletes it first
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + "/smartPhone/location/delete/" + gone).openConnection();
        // The app's own session goes in the cookie, so the server accepts the delete for the same
        // account.
        http.setRequestProperty("Cookie", "sessionid=" + SessionHelper.getSessionId());
        // Reading the response code sends the request, and 200 shows the location was gone before
        // the app's delete.
        assertEquals(200, http.getResponseCode());

        longPressDelete(screen, "Gone");
        androidx.appcompat.app.AlertDialog dialog = failureDialog(screen);
        assertEquals("Delete failed", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(dialog, android.R.id.message), text(dialog, android.R.id.message).startsWith("Something went wrong."));
        // The positive button is OK, and clicking it closes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(Duration.ofMillis(300));
        assertTrue(screen.isFinishing());
    }

    /** A server that does not answer within 30 seconds: the failure dialog tells of the timeout. */
    @Test
    public void d_unansweredDeleteTimesOut() throws Exception {
        StubServer server = LocnSession.server();
        LocnSession.addLocation("Slow");
        MenuActivity menu = MenuSession.toMenu();
        LocationsActivity screen = openLocations(menu, new ShadowActivity.IntentForResult[1]);
        androidx.appcompat.app.AlertDialog dialog;
        synchronized (server) { // the server takes the request but answers nothing meanwhile
            longPressDelete(screen, "Slow");
            // The looper's clock is moved on by 31 seconds, past the 30-second limit, while the
            // server is still held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            // The dialog is read inside the block, before the lock is released and the server can
            // answer.
            dialog = failureDialog(screen);
        }
        assertEquals("The server did not answer in time.\n Please try again later.", text(dialog, android.R.id.message));
    }

    /** The "Add Location" row opens the add-location page: it loads the server's page, and a new GPS position reaches it. */
    @Test
    public void e_addLocationRowOpensPageThatFollowsGps() throws Exception {
        // The page is opened holding both location permissions.
        AddLocationActivity page = LocnSession.addLocationPage(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WebView web = Screens.webView(page);
        // The page loads the /location/find/ path under the test server name.
        assertEquals(Consts.getTestServerName() + "/location/find/", shadowOf(web).getLastLoadedUrl());
        assertTrue(Screens.visibleTexts(page).contains("Add Location"));

        // the page's script takes the data it is handed and says so through the bridge
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // getMethod finds public methods only, and setAccessible is still needed when the bridge's
        // class itself is not public.
        Method clear = bridge.getClass().getMethod("clearDataChanges", String.class);
        clear.setAccessible(true);
        // An empty JSON array is what the script sends once it has taken the data handed to it.
        clear.invoke(bridge, "[]");
        PlayLocationService.deliver(PlayLocationService.fix(-36.95, 174.65, 25f));
        Screens.settle(Duration.ofMillis(300));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Once the fix is stored, the app calls the page's updatedData with GeoLocation among the
        // changed keys.
        assertTrue(js, js.contains("window.app.client.response.updatedData([\"GeoLocation\"]"));
    }
}
