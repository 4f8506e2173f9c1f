/*
 * Robolectric tests of the HTML slide tour. Each test launches the app as far as the tour, moves
 * between slides with links, swipes and the back key, and reads the current slide from the
 * WebView's last loaded URL. Every move must be followed by slide(), which lets posted work run
 * and calls onPageFinished by hand. The @Before method sets up the server and turns the tour back
 * on before each method, because a login or register link turns it off for the rest of the class.
 */
package com.evledor.mobile.android.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubserver.StubServer;

/** The intro tour the app shows before the first login. */
@RunWith(RobolectricTestRunner.class)
public class IntroTourJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtStandInServer() throws Exception {
        Screens.standInServer("sailor@example.com", "secret");
        Screens.install();
        SettingsManager.setTourEnabled(true); // as installed (the methods share the app's statics)
    }

    @AfterClass
    public static void stopServer() {
        // The server is stopped once, after all methods have run; the @Before method leaves it
        // running between them.
        StubServer.stop();
    }

    /** Cold start from the launcher, nobody logged in: the splash screen opens the tour. */
    private Activity startApp() throws Exception {
        // This waits up to 10 seconds for the splash to start its next activity. The assertion
        // message prints that activity if it is not the tour.
        Activity tour = Screens.next(Screens.launchApp(), Duration.ofSeconds(10));
        assertTrue(String.valueOf(tour), tour instanceof HtmlSlidesActivity);
        return tour;
    }

    /** The slide the web view loaded; the WebView then reports the page finished, as it does on a device. */
    private static String slide(WebView web) {
        // The first settle lets the load caused by the last move happen, so getLastLoadedUrl names
        // the new slide.
        Screens.settle(Duration.ofMillis(200));
        String url = shadowOf(web).getLastLoadedUrl();
        web.getWebViewClient().onPageFinished(web, url);
        Screens.settle(Duration.ofMillis(200));
        // Only the file name after the last slash is returned; for example, a URL ending in
        // /intro/phone/en/slide-3.html gives slide-3.html.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        // All three events share one down time and arrive at 0, 10 and 20 ms, at height 300, with
        // the move halfway between fromX and toX. This makes a quick horizontal gesture; from 280
        // to 40 it goes forward, and from 40 to 280 it goes back.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void slidesPageForwardAndBackByLinkSwipeAndBackKey() throws Exception {
        Activity tour = startApp();
        WebView web = Screens.webView(tour);
        assertEquals("slide-1.html", slide(web));
        Screens.tapLink(web, "slide-2.html");
        assertEquals("slide-2.html", slide(web));
        // A right-to-left swipe of 240 pixels moves forward by one slide.
        swipe(tour, 280, 40);
        assertEquals("slide-3.html", slide(web));
        Screens.tapLink(web, "slide-4.html");
        assertEquals("slide-4.html", slide(web));
        // A left-to-right swipe moves back by one slide.
        swipe(tour, 40, 280);
        assertEquals("slide-3.html", slide(web));
        // The back key goes to the previous slide while an earlier slide exists.
        tour.onBackPressed();
        assertEquals("slide-2.html", slide(web));
        Screens.tapLink(web, "slide-1.html");
        assertEquals("slide-1.html", slide(web));
        assertFalse(tour.isFinishing());

        // the first slides cannot go back: the back key leaves the tour
        tour.onBackPressed();
        assertTrue(tour.isFinishing());
    }

    @Test
    @Config(qualifiers = "fr")
    public void skipGoesToTheLastSlideAndUntranslatedSlidesShowInEnglish() throws Exception {
        Activity tour = startApp();
        WebView web = Screens.webView(tour);
        slide(web);
        // The app reads French from the fr qualifier, yet the URL checked next lies in the en
        // folder.
        assertEquals("fr", SupportedLocale.getLanguage(tour));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/intro/phone/en/slide-1.html"));
        // The close link jumps to slide-17, and a forward swipe there leaves it on slide-17.
        Screens.tapLink(web, "close");
        assertEquals("slide-17.html", slide(web));
        swipe(tour, 280, 40);
        assertEquals("slide-17.html", slide(web));
    }

    @Test
    public void loginAndRegisterLinksOpenTheLoginScreenAndTurnTheTourOff() throws Exception {
        Activity tour = startApp();
        slide(Screens.webView(tour));
        Screens.tapLink(Screens.webView(tour), "login");
        // getNextStartedActivity takes the intent off Robolectric's queue without starting it, so
        // the login screen is checked but not launched.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(PWLoginActivity.class.getName(), login.getComponent().getClassName());
        // The login link passes no URL extra; the register link below passes one, and the login
        // screen follows that URL.
        assertNull(login.getStringExtra("com.evledor.mobile.android.menu.EXTRA_URL"));
        assertTrue(tour.isFinishing());
        // Following either link turns App_EnableTour off.
        assertFalse(SettingsManager.getSettingAsBooleanWithConversion("App_EnableTour"));

        // a fresh install again: the tour as the splash screen opens it
        SettingsManager.setTourEnabled(true);
        // The tour is built directly from a plain intent, as the splash starts it, because the
        // first tour is already finishing.
        tour = Robolectric.buildActivity(HtmlSlidesActivity.class, new Intent(app, HtmlSlidesActivity.class)).setup().get();
        slide(Screens.webView(tour));
        Screens.tapLink(Screens.webView(tour), "register");
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(PWLoginActivity.class.getName(), register.getComponent().getClassName());
        String url = register.getStringExtra("com.evledor.mobile.android.menu.EXTRA_URL");
        // Only the start and end of the URL are checked, since the port comes from the running
        // server.
        assertTrue(url, url.startsWith("http://forecast-host.example:") && url.endsWith("/register/free/yourDetails?"));
        assertTrue(tour.isFinishing());
        assertFalse(SettingsManager.getSettingAsBooleanWithConversion("App_EnableTour"));
        // with the URL, the login screen goes on to registration
        Activity next = Screens.next(Screens.launch(register), Duration.ofSeconds(5));
        assertEquals("com.evledor.client.account.RegistrationActivity", next.getClass().getName());
    }
}
