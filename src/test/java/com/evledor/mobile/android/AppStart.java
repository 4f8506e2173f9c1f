/*
 * Each pass of the loop prints one screen, taps the page's login link when its text offers one,
 * and lets Screens.next wait up to 10 s for the activity the app starts. The walk ends early when
 * no activity comes.
 */
package com.evledor.mobile.android;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The start command (see README): starts the stand-in server, then the app as Android starts it
 * (the manifest's application and MAIN/LAUNCHER activity), follows the screens it opens by itself and
 * prints each one's title and visible texts. Not a test: surefire runs it only when named with -Dtest.
 * Options: -Dstart.email, -Dstart.password (the server's starting account).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The system properties override the starting account; without them the defaults below are
        // used.
        String email = System.getProperty("start.email", "sailor@example.com");
        String password = System.getProperty("start.password", "secret");
        int port = Screens.standInServer(email, password).getPort();
        System.out.println("stand-in server on port " + port + ", account " + email);

        Screens.install();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Activity screen = Screens.launchApp();
        // At most ten screens, so screens that keep starting each other still end the run.
        for (int i = 0; i < 10 && screen != null; i++) {
            System.out.println(Screens.describe(screen));
            android.webkit.WebView web = Screens.webView(screen);
            // String.valueOf turns a null page text into "null", which never matches.
            if (web != null && String.valueOf(Screens.pageText(web)).contains("Log in")) {
                System.out.println("-- tapping the page's \"Log in\" link");
                Screens.tapLink(web, "login");
            }
            screen = Screens.next(screen, Duration.ofSeconds(10));
        }
        // Stops the server here, since this class has no @AfterClass hook.
        StubServer.stop();
    }
}
