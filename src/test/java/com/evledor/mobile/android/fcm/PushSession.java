/*
 * Shared setup for the push and help tests. server() starts or reuses the StubServer with one
 * account and, on a first start, one location, and then installs the app's settings. startToMenu()
 * launches the app and drives it screen by screen until the menu shows. rowView and pageFinished
 * do by hand what layout and a device's WebView would do, so tests can reach a menu row's view and
 * a page's loaded state. supportLogin builds on startToMenu, and locationId keeps the value from
 * the first server() call of a test class.
 */
package com.evledor.mobile.android.fcm;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.intro.HtmlSlidesActivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuSession;

import org.robolectric.Shadows;

import java.time.Duration;

import io.intercom.android.sdk.Intercom;
import stubserver.StubServer;

/** Test helper (push and help tests): the stand-in server, and the app started from the launcher up to the menu. */
public final class PushSession {

    /**
     * These are the credentials of the one account server() creates; startToMenu logs in with the
     * same ones, so the two must match.
     */
    public static final String EMAIL = "skipper@example.com";
    public static final String PASSWORD = "secret";

    /** The account's one location (a forecast area an alert can name). */
    public static long locationId;

    private PushSession() {
    }

    /** The stand-in server with one account, started once per test class, the app pointed at it. */
    public static StubServer server() throws Exception {
        // activities get their own (display) context, as on a device
        System.setProperty("robolectric.createActivityContexts", "true");
        // current() is null only when no server is running yet. The location is added only in that
        // case, so later calls in the same class add no second location and locationId keeps its
        // first value.
        boolean fresh = StubServer.current() == null;
        StubServer server = Screens.standInServer(EMAIL, PASSWORD);
        if (fresh) {
            locationId = server.addLocation(EMAIL, "Harbour", -36.84, 174.76);
        }
        // This runs on every call, whether the server is fresh or reused.
        Screens.install();
        return server;
    }

    /** Starts the app as the launcher does and follows it to the menu: splash, tour, login screen (logs in), menu. */
    public static MenuActivity startToMenu() throws Exception {
        server();
        Activity screen = Screens.launchApp();
        // At most six screens are followed, so a run that never reaches the menu still ends. After
        // that, the cast below returns null for a null screen or throws ClassCastException for any
        // screen that is not the menu.
        for (int i = 0; i < 6 && screen != null && !(screen instanceof MenuActivity); i++) {
            // The tour is left by its login link, and the login screen is filled in. Other
            // screens, such as the splash, are simply waited past.
            if (screen instanceof HtmlSlidesActivity) {
                Screens.tapLink(Screens.webView(screen), "login");
            } else if (screen instanceof PWLoginActivity) {
                MenuSession.logIn(screen, EMAIL, PASSWORD);
            }
            // Each step gets up to 15 seconds for the current screen to lead to the next.
            screen = Screens.next(screen, Duration.ofSeconds(15));
        }
        return (MenuActivity) screen;
    }

    /** The row view of the menu row with this page id, scrolled into view (null when absent). */
    public static View rowView(Activity menu, String rowId) {
        ListView list = MenuSession.list(menu);
        // The loop scans adapter items rather than child views, because only rows on screen have
        // views. Each item is taken as a MenuRow.
        for (int pos = 0; pos < list.getCount(); pos++) {
            if (rowId.equals(((MenuRow) list.getItemAtPosition(pos)).getId())) {
                // The list is selected, measured and laid out at a fixed 1080 by 1920 so that
                // views exist for rows around the selection. The child index is the adapter
                // position minus the first visible position; for example, position 7 with first
                // visible 5 is child 2.
                list.setSelection(pos);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                return list.getChildAt(pos - list.getFirstVisiblePosition());
            }
        }
        // Null is returned when no row's id equals rowId.
        return null;
    }

    /** The page's web view reports its page loaded, as the system does once the page is in. */
    public static void pageFinished(Activity page) {
        WebView web = Screens.webView(page);
        // The app's WebViewClient is called directly with the last loaded URL, because
        // Robolectric's WebView loads nothing and never reports a page finished itself.
        web.getWebViewClient().onPageFinished(web, Shadows.shadowOf(web).getLastLoadedUrl());
        Screens.settle(Duration.ofMillis(500));
    }

    /**
     * The menu, with the user logged in to the support service as the app does it: the menu asks
     * for the login when it comes up (once a menu selection allowed it) and the service (the
     * stand-in, answered here) accepts.
     */
    public static MenuActivity supportLogin() throws Exception {
        MenuActivity menu = startToMenu();
        // completePendingLogin is called only while nobody is logged in. If it returns false, no
        // login was pending, so the Overview row is opened and the app is driven to the menu
        // again; the menu then asks for the login, and the call below completes it.
        if (!Intercom.client().isUserLoggedIn() && !Intercom.client().completePendingLogin(null)) {
            MenuSession.open(menu, "Overview");
            menu = startToMenu();
            Intercom.client().completePendingLogin(null);
        }
        return menu;
    }
}
