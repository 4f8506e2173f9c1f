package com.evledor.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.setn.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Test helper: starts activities as Android would, runs the main looper and reads what a screen shows. */
public final class Screens {

    private Screens() {
    }

    /**
     * Grants the manifest's install-time (normal) permissions, as Android does when it installs the app,
     * and creates the manifest's androidx.startup provider, which Android creates at process start
     * (Robolectric does not): it starts ProcessLifecycleOwner, whose events EvleDorApp observes.
     */
    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.evledor.mobile.android.androidx-startup");
    }

    /**
     * The stand-in server (started once per test class, with a starting account) and the app pointed at it:
     * its test server index for this machine, on the server's port, and the live site off.
     */
    public static StubServer standInServer(String email, String password) throws IOException {
        if (StubServer.current() == null) {
            StubServer.start(0, email, password);
        }
        Consts.setLocalTestServerPort(StubServer.current().getPort());
        Consts.setTestServerIndex(Consts.LOCAL_TEST_SERVER_INDEX);
        SettingsStore.getInstance().setLiveSite2(false);
        return StubServer.current();
    }

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(Duration.ofMillis(500));
        return activity;
    }

    /** Runs the main looper (and real time for the app's worker threads) for the given span. */
    public static void settle(Duration span) {
        long end = System.currentTimeMillis() + span.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the app starts another activity and starts it; null when none came within the wait. */
    public static Activity next(Activity from, Duration wait) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + wait.toMillis();
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null && from != null) {
                started = shadowOf(from).getNextStartedActivity();
            }
            if (started != null && started.getComponent() != null) {
                return launch(started);
            }
            settle(Duration.ofMillis(200));
        }
        return null;
    }

    /** The screen's title and the texts of its visible text views. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== screen ").append(activity.getClass().getSimpleName());
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence barTitle = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            if (barTitle != null) {
                title = barTitle;
            }
        }
        sb.append(" — title: ").append(title).append('\n');
        for (String text : visibleTexts(activity)) {
            sb.append("   ").append(text).append('\n');
        }
        WebView web = webView(activity);
        if (web != null) {
            try {
                sb.append("   web page: ").append(pageText(web)).append('\n');
            } catch (IOException e) {
                sb.append("   web page: ").append(e).append('\n');
            }
        }
        return sb.toString();
    }

    /** The first visible web view of the screen, or null. */
    public static WebView webView(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the page a web view last loaded, when it is one of the app's assets (the web view draws nothing here). */
    public static String pageText(WebView webView) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return url;
        }
        try (InputStream in = webView.getContext().getAssets().open(url.substring(prefix.length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            html = html.replaceAll("(?s)<head>.*</head>", "").replaceAll("(?s)<[^>]*>", "\n");
            StringBuilder sb = new StringBuilder(url);
            for (String line : html.split("\n")) {
                if (!line.trim().isEmpty()) {
                    sb.append("\n   ").append(line.trim());
                }
            }
            return sb.toString();
        }
    }

    /** Taps a link of the page the web view shows: the web view hands the resolved URL to its client. */
    public static boolean tapLink(WebView webView, String href) {
        String base = shadowOf(webView).getLastLoadedUrl();
        String url = base == null ? href : base.substring(0, base.lastIndexOf('/') + 1) + href;
        final android.net.Uri uri = android.net.Uri.parse(url);
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        return webView.getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            } else if (((TextView) view).getHint() != null) {
                out.add("[" + ((TextView) view).getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
