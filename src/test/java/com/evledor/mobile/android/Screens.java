/*
 * Helpers that make Robolectric act like a device for end-to-end tests. install sets up what
 * Android prepares at process start, and launch builds and resumes activities, keeping their
 * controllers in the static STARTED list. next turns the intents the app fires into launched
 * activities. settle advances the paused main looper in 100 ms steps while sleeping real time, so
 * worker threads can post results; waitFor and dialog poll with it. The view readers walk the
 * decor view tree, skipping invisible subtrees, to collect texts and the first web view. STARTED
 * persists across tests until closeAll clears it.
 */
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.setn.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helper: starts activities as Android would, runs the main looper and reads what a screen shows. */
public final class Screens {

    /** The screens launch() started and closeAll() has not closed, in start order. */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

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
        // Starts the server only once. Later calls reuse the running server and ignore the account
        // they are given.
        if (StubServer.current() == null) {
            // With port 0 the port is not fixed here; the one in use is read back from the server
            // below.
            StubServer.start(0, email, password);
        }
        // Set on every call, so a call made after the settings were reloaded, as in
        // loginKeptAcrossRestart, points the app back at the server.
        Consts.setLocalTestServerPort(StubServer.current().getPort());
        Consts.setTestServerIndex(Consts.LOCAL_TEST_SERVER_INDEX);
        SettingsStore.getInstance().setLiveSite(false);
        return StubServer.current();
    }

    /** Starts the activity as Android does, keeping its controller for the test's lifecycle steps. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component. The class is loaded by that name, and asSubclass
        // throws ClassCastException for a non-Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // when it is returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Recorded so that controller() and closeAll() can find it later.
        STARTED.add(controller);
        // Half a second of settling lets work posted during start-up run before the caller
        // inspects the screen.
        settle(Duration.ofMillis(500));
        return controller.get();
    }

    /** Starts the app as the launcher does: its MAIN/LAUNCHER activity. */
    public static Activity launchApp() throws ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The package manager resolves the launcher activity, as a home screen would. If nothing
        // matches, resolveActivity returns null and this line throws.
        launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        return launch(launch);
    }

    /** The controllers of the screens started by launch() and not yet closed, in start order. */
    public static List<ActivityController<? extends Activity>> started() {
        // The live list, not a copy: callers see later launches and clears.
        return STARTED;
    }

    /** The controller of a screen started by launch(). */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        // Matches by identity, so only activities created through launch() are found.
        for (ActivityController<? extends Activity> c : STARTED) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalArgumentException("not started by launch(): " + activity);
    }

    /** Takes the screens started so far through pause and destroy, as leaving the app does (static state stays clean). */
    public static void closeAll() {
        // Exceptions are caught per controller, so one failing lifecycle step does not leave the
        // remaining screens open.
        for (ActivityController<? extends Activity> c : STARTED) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
        // Empties the list even if some controllers threw, so the next test starts with nothing
        // recorded.
        STARTED.clear();
    }

    /** Runs the main looper (and real time for the app's worker threads) for the given span. */
    public static void settle(Duration span) {
        // A wall-clock deadline, because worker threads run in real time while the looper runs on
        // shadow time.
        long end = System.currentTimeMillis() + span.toMillis();
        // The do-while runs the looper at least once, even for a zero span. A 300 ms span runs
        // about 15 passes (20 ms sleep plus work) and so advances the looper clock by about 1.5 s;
        // posted delays longer than the span can still fire.
        do {
            // idleFor moves the paused looper's clock forward 100 ms and runs every task due by
            // then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short sleep yields real time to background threads, so their results are
                // posted before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops settling at once.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Settles the main looper until the condition holds (at most 15 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        // A fixed 15 s limit. The condition is tested before each 100 ms settle, so one that
        // already holds returns true without running the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(Duration.ofMillis(100));
        }
        return true;
    }

    /** The dialog fragment the screen shows under the tag, once it is up (null if none comes within 15 s). */
    public static DialogFragment dialog(FragmentActivity screen, String tag) {
        // The result of waitFor is ignored; the second lookup returns null if the dialog never
        // showed.
        waitFor(() -> shownDialog(screen, tag) != null);
        return shownDialog(screen, tag);
    }

    private static DialogFragment shownDialog(FragmentActivity screen, String tag) {
        androidx.fragment.app.Fragment f = screen.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment counts only while its dialog exists and is showing, so one still being
        // created or already dismissed gives null.
        return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    /** Waits until the app starts another activity and starts it; null when none came within the wait. */
    public static Activity next(Activity from, Duration wait) throws ClassNotFoundException {
        // Each pass checks the application's started intents first and then the activity's, since
        // a start can be recorded on either context.
        long end = System.currentTimeMillis() + wait.toMillis();
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null && from != null) {
                started = shadowOf(from).getNextStartedActivity();
            }
            // getNextStartedActivity consumes the intent; an implicit one without a component is
            // dropped, because launch needs a class name.
            if (started != null && started.getComponent() != null) {
                // The returned activity is already resumed and recorded in STARTED.
                return launch(started);
            }
            // Otherwise the looper gets 200 ms so that pending starts can happen.
            settle(Duration.ofMillis(200));
        }
        return null;
    }

    /** The screen's title and the texts of its visible text views. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== screen ").append(activity.getClass().getSimpleName());
        CharSequence title = activity.getTitle();
        // The support action bar's title, when present and non-null, replaces the activity title,
        // because the bar is what the screen shows.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence barTitle = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            if (barTitle != null) {
                title = barTitle;
            }
        }
        sb.append(" — title: ").append(title).append('\n');
        // Texts appear in depth-first layout order, one indented line each.
        for (String text : visibleTexts(activity)) {
            sb.append("   ").append(text).append('\n');
        }
        WebView web = webView(activity);
        if (web != null) {
            // An asset that cannot be read is written into the description instead of failing it.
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
        // An invisible view hides its whole subtree, so the search stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the first visible web view in layout order is the one
            // returned.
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
        // Anything outside the asset prefix, including a null URL, is returned as is.
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return url;
        }
        try (InputStream in = webView.getContext().getAssets().open(url.substring(prefix.length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Removes the head, then turns every tag into a line break, so text between tags lands
            // on separate lines. The greedy match spans from the first <head> to the last </head>.
            html = html.replaceAll("(?s)<head>.*</head>", "").replaceAll("(?s)<[^>]*>", "\n");
            StringBuilder sb = new StringBuilder(url);
            // Blank lines are dropped; each kept line is trimmed and indented under the URL.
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
        String url = base == null || href.contains("://") ? href : base.substring(0, base.lastIndexOf('/') + 1) + href;
        final android.net.Uri uri = android.net.Uri.parse(url);
        // A request shaped like a user's tap: a main-frame GET with a gesture, no redirect and no
        // headers.
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // Returns the client's answer, which under the WebViewClient contract is true when the
        // client takes over the load.
        return webView.getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /** The page calls window.android.nativeMethod(command, params) (the web view calls the bridge on its own thread). */
    public static void callBridge(WebView webView, String command, String params) throws ReflectiveOperationException {
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        // Found by reflection, because the bridge's class is not visible from this package.
        Method method = bridge.getClass().getMethod("nativeMethod", String.class, String.class);
        method.setAccessible(true); // the bridge class is package-private; the web view reaches it all the same
        // Runs on the test thread; an exception from the bridge arrives wrapped in
        // InvocationTargetException.
        method.invoke(bridge, command, params);
    }

    /**
     * Lists the texts of visible text views, with a blank field shown by its hint in brackets.
     */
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
            // Text is trimmed and blank text skipped. A blank field adds its hint in brackets
            // instead, e.g. [E-mail]; with no hint it adds nothing.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            } else if (((TextView) view).getHint() != null) {
                out.add("[" + ((TextView) view).getHint() + "]");
            }
        }
        // A view's own text is added before its children's, so a container's text precedes its
        // contents.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
