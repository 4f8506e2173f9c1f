/*
 * Robolectric tests that open the Graphs content screen through the menu and then act as its web
 * page would. They call named bridge commands with JSON-array argument strings through
 * Screens.callBridge, tap links, or call the web view's WebChromeClient callbacks directly.
 * Effects are read back from SettingsManager, DataManager, started intents, shown dialogs, and the
 * last JavaScript the web view evaluated, which is how replies to the page are seen. Bridge work
 * completes later, so checks poll with Screens.waitFor rather than asserting at once. After each
 * test, every screen it opened is closed.
 */
package com.evledor.mobile.android.xweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.billingmodule.subs.UpgradeSubscriptionActivity;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.menu.DeviceConnectivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWChildWebviewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a content page asks of the app (bridge, links, dialogs, location, uploads). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnectivity.class)
public class ContentPageJobsTest {

    /**
     * Runs after every test, so screens opened by one test are closed before the next test's
     * openPage.
     */
    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /** Logs in and opens the Graphs page from the menu, as a tap does; returns the content screen. */
    static ContentActivity openPage() throws Exception {
        // Draining first leaves the Graphs tap as the next started-for-result intent; the
        // one-second settle gives the page time to load before the test uses it.
        MenuActivity menu = MenuSession.toMenu();
        MenuSession.drainStarted(menu);
        MenuSession.tapRow(menu, "Graphs");
        ContentActivity page = (ContentActivity) Screens.launch(shadowOf(menu).getNextStartedActivityForResult().intent);
        Screens.settle(Duration.ofSeconds(1));
        return page;
    }

    /** setSetting, upgrade, exportRoute and an unknown command, as the page sends them. */
    @Test
    public void a_bridgeCommandsReachSettingsBillingAndExport() throws Exception {
        ContentActivity page = openPage();
        WebView web = Screens.webView(page);

        // setSetting stores the value in SettingsManager and also writes the key into the
        // shared-preferences file the settings GUI uses; on failure the assertion message prints
        // that file's whole map.
        Screens.callBridge(web, "setSetting", "[\"Routing_ForecastModelType\",\"ECMWF\"]");
        assertTrue(Screens.waitFor(() -> "ECMWF".equals(SettingsManager.getSettingAsString("Routing_ForecastModelType"))));
        SharedPreferences gui = RuntimeEnvironment.getApplication().getSharedPreferences(
                PWPreferenceFragmentBase.getPrefFileName(), PWPreferenceFragmentBase.getPrefMode());
        assertTrue(gui.getAll().toString(), gui.contains("Routing_ForecastModelType"));

        // The upgrade arguments are the selection and the feature name; they become the billing
        // extras of an UpgradeSubscriptionActivity start for result.
        Screens.callBridge(web, "upgrade", "[\"standard\",\"Forecast Alerts\"]");
        assertTrue(Screens.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null));
        Intent billing = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UpgradeSubscriptionActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals("standard", billing.getStringExtra(Consts.BILLING_SELECTION));
        assertEquals("Forecast Alerts", billing.getStringExtra(Consts.BILLING_FEATURENAME));

        // Seeds a routing result holding one FASTEST path of two timed points, the data
        // exportRoute reads.
        DataManager.addDataFromJSON(new JSONObject("{\"F-WR-Result\":{\"routerInitialValues\":{\"routerOutput\":[{\"paths\":[{\"src\":\"FASTEST\",\"route\":["
                + "{\"p\":{\"lat\":\"-36.8\",\"lon\":\"174.7\"},\"t\":1797000000},{\"p\":{\"lat\":\"-36.9\",\"lon\":\"174.9\"},\"t\":1797003600}]}]}]}}}"));
        // Lower-case "fastest" selects the path whose src is FASTEST, and the GPX text is stored
        // under the RouteExport data key with that source.
        Screens.callBridge(web, "exportRoute", "[\"fastest\",\"gpx\"]");
        assertTrue(Screens.waitFor(() -> DataManager.getDataAsJSONObject("RouteExport") != null));
        assertEquals("FASTEST", DataManager.getDataAsJSONObject("RouteExport").optString("source"));
        assertTrue(DataManager.getDataAsJSONObject("RouteExport").optString("exported").contains("<gpx"));

        // Logging is turned on and CLogger is reset, so the log line for the unknown command
        // reaches ShadowLog.
        SettingsManager.addSettingNatively("App_EnableLogging", Boolean.TRUE, "developer options");
        CLogger.resetState();
        Screens.callBridge(web, "flyToTheMoon", "[]");
        assertTrue(Screens.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("unimplemented native method: > flyToTheMoon <"))));
    }

    /** An outside link goes to the browser; another host of the app's domain opens the child web view screen. */
    @Test
    public void b_linksOpenBrowserOrChildWebview() throws Exception {
        ContentActivity page = openPage();
        WebView web = Screens.webView(page);
        // A browser is registered for this URL, so the view intent resolves to an app; earlier
        // starts are drained so the next started activity comes from the tap.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/tides"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browse, browser);
        MenuSession.drainStarted(page);

        // true means the page's web view did not load the link itself; the outside URL leaves as a
        // plain ACTION_VIEW.
        assertTrue(Screens.tapLink(web, "https://example.org/tides"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/tides", started.getDataString());

        // A help host under the app's domain is not sent to the browser; it opens
        // PWChildWebviewActivity, which loads the same URL.
        String help = "https://help.vendorsite.example/guides/tables";
        assertTrue(Screens.tapLink(web, help));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PWChildWebviewActivity.class.getName(), started.getComponent().getClassName());
        WebView child = Screens.webView(Screens.launch(started));
        assertEquals(help, shadowOf(child).getLastLoadedUrl());

        // the app's own forecast pages stay in the page's web view
        assertFalse(Screens.tapLink(web, "https://forecast.vendorsite.example/forecast/graphs/1/"));
        // No activity is started for the forecast page, which confirms the false above.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A result receiver for the web view's JS dialog results (what the web view waits on). */
    static class Answer implements JsResult.ResultReceiver {
        JsResult result;

        @Override
        public void onJsResultComplete(JsResult result) {
            this.result = result;
        }
    }

    /** window.alert/confirm/prompt get native dialogs whose buttons answer the page; the bridge's confirm answers its JS callback. */
    @Test
    public void c_jsDialogsAnswerThePage() throws Exception {
        ContentActivity page = openPage();
        WebView web = Screens.webView(page);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // The alert is shown as a native dialog; the main looper must be idled after the click
        // before the result is set, and OK answers true.
        Answer alert = new Answer();
        assertTrue(chrome.onJsAlert(web, "page", "Route saved", new JsResult(alert)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Route saved", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.result.getResult());

        // The negative button of the confirm dialog cancels the JsResult instead of confirming it.
        JsResult confirm = new JsResult(new Answer());
        assertTrue(chrome.onJsConfirm(web, "page", "Delete route?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

        Answer prompt = new Answer();
        // The prompt's default "6" fills the dialog's text field; the edited "7.5" is what the
        // page receives.
        assertTrue(chrome.onJsPrompt(web, "page", "Boat speed?", "6", new JsPromptResult(prompt)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(ask).getView();
        assertEquals("6", input.getText().toString());
        input.setText("7.5");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7.5", ((JsPromptResult) prompt.result).getStringResult());

        // Arguments are title, message, button label and JS callback; this dialog is an androidx
        // AlertDialog, and the wait skips the earlier prompt dialog so the check does not pass on
        // a stale one.
        Screens.callBridge(web, "confirmMessage", "[\"Routes\",\"Keep this route?\",\"Keep\",\"app.onKeep\"]");
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing()));
        androidx.appcompat.app.AlertDialog keep = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Keep", keep.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        keep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Keep button replies by evaluating the named callback with true.
        assertTrue(Screens.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("app.onKeep(true)")));
    }

    /** The page's geolocation request asks the user for location permission; a grant lets the page have it. */
    @Test
    public void d_pageGeolocationAsksForPermission() throws Exception {
        // The device is given GPS hardware before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        ContentActivity page = openPage();
        WebView web = Screens.webView(page);
        // Records the allow flag the page's geolocation callback receives; null means it has not
        // been answered yet.
        final Boolean[] allowed = new Boolean[1];
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://forecast.vendorsite.example",
                (origin, allow, retain) -> allowed[0] = allow);
        Screens.settle(Duration.ofMillis(300));
        // Asking for fine location comes before any answer, so the callback stays uncalled until
        // the user decides.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertNotNull(asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(allowed[0]);

        // The ints default to 0, which is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported granted and the page is then allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Screens.settle(Duration.ofMillis(300));
        assertEquals(Boolean.TRUE, allowed[0]);
    }

    /** A file input offers camera and picker; the picked photo is copied for upload and handed back to the page. */
    @Test
    public void e_uploadChooserHandsPickedPhotoToPage() throws Exception {
        // A camera is declared before the screen opens; the chooser then lists "Take a photo".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ContentActivity page = openPage();
        WebView web = Screens.webView(page);
        final Uri[][] handedBack = new Uri[1][];
        // Parameters of a single-file image input without capture; the remaining parameters are
        // left null.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        MenuSession.drainStarted(page);
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> handedBack[0] = uris, params));

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(choice).getItems()) {
            items.add(item.toString());
        }
        assertEquals(Arrays.asList("Take a photo", "Choose photo", "Cancel"), items);
        // Item 1 is "Choose photo", which starts the system image picker for a result.
        shadowOf(choice).clickOnItem(1);

        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // the photo the user picks, as the system's photo picker serves it
        Uri photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The provider's size is static and set before registration, because the provider instance
        // is created by Robolectric and not by the test.
        PickedPhotos.size = jpeg.size();
        Robolectric.setupContentProvider(PickedPhotos.class, "media");
        // The content resolver serves the JPEG bytes for this URI when the app reads the picked
        // photo.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));

        // The page gets one file URI whose bytes equal the JPEG, so the photo was copied to a
        // local file and not handed over by its content URI.
        assertTrue(Screens.waitFor(() -> handedBack[0] != null));
        assertEquals(1, handedBack[0].length);
        assertEquals("file", handedBack[0][0].getScheme());
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(handedBack[0][0].getPath()).toPath()));
    }

    /** Stand-in for the system's photo picker provider (authority "media"): one picked JPEG's name, size and type. */
    public static class PickedPhotos extends ContentProvider {
        static long size;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row: the display name is the URI's last segment plus ".jpg" (1000.jpg here), and
            // the size is the length the test set.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment() + ".jpg", size});
            return cursor;
        }
    }

    /** The rules of setSetting/setSettings from the page: app switches coerced to booleans, the page id saved, several keys at once, bad input dropped; each call releases the page's JS API. */
    @Test
    public void f_bridgeSettingRules() throws Exception {
        ContentActivity page = openPage();
        WebView web = Screens.webView(page);
        // Script the app evaluates after each setSetting call; seeing it means the page's JS API
        // was released.
        String release = "window.app.client.response.done()";

        // App switches are coerced to booleans: the number 1 turns refresh on and the string
        // "false" turns it off.
        Screens.callBridge(web, "setSetting", "[\"App_EnableRefresh\",1]");
        assertTrue(Screens.waitFor(SettingsManager::isRefreshEnabled));
        Screens.callBridge(web, "setSetting", "[\"App_EnableRefresh\",\"false\"]");
        assertTrue(Screens.waitFor(() -> !SettingsManager.isRefreshEnabled()));
        assertTrue(Screens.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(release)));

        // App_CurrentPage is saved as the current page id and read back through getCurrentPage.
        Screens.callBridge(web, "setSetting", "[\"App_CurrentPage\",\"Tables\"]");
        assertTrue(Screens.waitFor(() -> "Tables".equals(SettingsManager.getCurrentPage())));

        // setSettings takes one object of several keys; the depth value 3 reads back as the long
        // 3.
        Screens.callBridge(web, "setSettings", "[{\"Routing_DepthAvoidance\":3,\"Routing_ForecastModelType\":\"GFS\"}]");
        assertTrue(Screens.waitFor(() -> "GFS".equals(SettingsManager.getSettingAsString("Routing_ForecastModelType"))));
        assertEquals(3L, SettingsManager.getSettingAsLongWithConversion("Routing_DepthAvoidance", -1L));

        // Makes some other script the last evaluated one, so the release seen next can only come
        // from the malformed call.
        web.evaluateJavascript("/* the page goes on */", null); // marks where the next reply must appear
        // Malformed JSON stores nothing, and the model type stays GFS, yet the page's JS API is
        // still released.
        Screens.callBridge(web, "setSetting", "{not json");
        assertTrue(Screens.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(release)));
        assertEquals("GFS", SettingsManager.getSettingAsString("Routing_ForecastModelType"));
    }

    /** The bridge's prompt lets the user type an answer, which goes to its JS callback. */
    @Test
    public void g_bridgePromptSendsTypedText() throws Exception {
        WebView web = Screens.webView(openPage());
        // Arguments are title, message, button label, JS callback and default text; the default
        // "Sloop" pre-fills the input in the dialog's custom view.
        Screens.callBridge(web, "promptMessage", "[\"Boat\",\"Boat name?\",\"Save\",\"app.onName\",\"Sloop\"]");
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        EditText input = (EditText) custom.getChildAt(0);
        assertEquals("Sloop", input.getText().toString());
        input.setText("Windward");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Save calls the callback with the typed text as a quoted string, followed by true.
        assertTrue(Screens.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("app.onName(\"Windward\",true)")));
    }

    /** The page's ignoreUpdatedKey takes a changed setting off the list of changes. */
    @Test
    public void h_bridgeIgnoreUpdatedKeyClearsTheChange() throws Exception {
        WebView web = Screens.webView(openPage());
        // ECMWF becomes the previous value through refreshPreviousSettings, so setting GFS
        // afterwards puts the key on the changed list.
        SettingsManager.addSettingNatively("Routing_ForecastModelType", "ECMWF", "test");
        SettingsManager.refreshPreviousSettings("test");
        SettingsManager.addSettingNatively("Routing_ForecastModelType", "GFS", "test");
        assertTrue(SettingsManager.changedKeyList().contains("Routing_ForecastModelType"));
        Screens.callBridge(web, "ignoreUpdatedKey", "[\"Routing_ForecastModelType\"]");
        assertTrue(Screens.waitFor(() -> !SettingsManager.changedKeyList().contains("Routing_ForecastModelType")));
    }

    /** The page's clearData drops the account's stored locations. */
    @Test
    public void i_bridgeClearDataDropsTheUserData() throws Exception {
        WebView web = Screens.webView(openPage());
        // The login leaves stored locations in DataManager; clearData removes the Locations key.
        assertTrue(DataManager.hasKey("Locations"));
        Screens.callBridge(web, "clearData", "[]");
        assertTrue(Screens.waitFor(() -> !DataManager.hasKey("Locations")));
    }
}
