/*
 * Drives links through real intent resolution. open() builds a browsable VIEW intent limited to
 * the app's package, resolves it to the activity whose filter matches, checks that this is
 * DeepLinkActivity and launches it through Screens. Test a creates a location on the test server
 * and follows the link into MenuActivity and then the content page. Test b checks the fallback for
 * a path the app has no page for, first with no other handler and then with a browser registered.
 * The @After hook closes whatever screens a test left open.
 */
package evledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.locn.LocnSession;
import com.evledor.mobile.android.menu.DeviceConnectivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.xweb.ContentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Links to the forecast site opened from other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnectivity.class)
public class DeepLinkJobsTest {

    @After
    public void closeScreens() {
        LocnSession.closeAll();
    }

    /** Opens the link as Android does: the app's activity whose intent filter takes it. */
    private static Activity open(String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so the browser registered in test b can never
        // take the link here; the assert below fails fast if the manifest filter stops matching.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        view.setComponent(view.resolveActivity(app.getPackageManager()));
        assertEquals(DeepLinkActivity.class.getName(), view.getComponent().getClassName());
        return Screens.launch(view);
    }

    /** A forecast link opens the menu with its page and location selected. */
    @Test
    public void a_forecastLinkOpensMenuOnPageAndLocation() throws Exception {
        LocnSession.server();
        long reef = LocnSession.addLocation("Reef");
        MenuSession.toMenu();
        // The ma parameter carries the new location's id, which later asserts expect as the
        // current location and inside the loaded URL path.
        Activity link = open("https://forecast.marine.example/forecast/tables/?ma=" + reef);
        // DeepLinkActivity shows nothing itself: it finishes with RESULT_OK and leaves the work to
        // the menu.
        assertTrue(link.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());

        // Waits up to 15 seconds for the menu that follows the link.
        MenuActivity menu = (MenuActivity) Screens.next(link, Duration.ofSeconds(15));
        assertEquals(reef, SettingsManager.getCurrentLocationId());
        // The menu opens the page for a result; its EXTRA_ID, Tables, matches the
        // /forecast/tables/ path of the link.
        Intent page = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(ContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Tables", page.getStringExtra("com.evledor.mobile.android.menu.EXTRA_ID"));
        Activity content = Screens.launch(page);
        String loaded = shadowOf(Screens.webView(content)).getLastLoadedUrl();
        // The page loads from the test server, not from the link's host, with the location id
        // appended to the tables path.
        assertTrue(loaded, loaded.startsWith(Consts.getTestServerName() + "/forecast/tables/" + reef));
    }

    /** A link the app has no page for goes to another app that opens it (never back to this one); none: a toast. */
    @Test
    public void b_otherLinkGoesToAnotherAppOrToast() throws Exception {
        LocnSession.server();
        String url = "https://forecast.marine.example/about/team";
        Activity link = open(url);
        assertTrue(link.isFinishing());
        // Nothing is started while only this app handles https links, so the link never loops back
        // here; a toast is shown instead.
        assertNull(shadowOf(link).getNextStartedActivity());
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Unable to open url. Please open manually in a browser."));

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // A browser with a DEFAULT-category https VIEW filter gives the second open another app to
        // hand off to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        link = open(url);
        Intent started = shadowOf(link).getNextStartedActivity();
        // The link goes to the browser with its URL unchanged.
        assertEquals(browser, started.getComponent());
        assertEquals(Uri.parse(url), started.getData());
        assertTrue(link.isFinishing());
    }
}
