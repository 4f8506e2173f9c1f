/*
 * Extends the app's activity base with what most screens share: a process-wide pending deep link
 * parsed from intent extras, optional edge-to-edge inset handling, back-key routing, the rating
 * prompt, permission filtering and start-up routing. The deep link is static, so one screen can
 * set it and a later one read it. Back handling registers a single OnBackPressedCallback, at
 * start-up setup or from registerBackHandler, which asks onBackKey() and, when that returns false,
 * steps aside so the dispatcher's next handler runs. Start-up routing chooses between a server
 * session check and the login screen or tour, which finishes this screen.
 */
package com.evledor.mobile.android.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.LifecycleOwner;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.intro.HtmlSlidesActivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.util.AppRatingHelper;
import com.evledor.util.BackKeyHelper;
import com.evledor.util.SessionHelper;

import java.util.ArrayList;

import mediapermissions.PermissionHelper;

/**
 * Base of the app's screens: PWActivityBase plus the pending deep link, the window-insets state,
 * the activity back key (routed to onBackKey()), the rating prompt and the start-up routing to the
 * menu, the login screen or the intro tour.
 */
public abstract class PWFragmentActivityBase extends PWActivityBase implements BackKeyListener {
    private static final String TAG = "PWFragActBase";

    /**
     * Held statically, so a link read by the splash or notification screen is still pending when
     * the menu activity starts. The menu clears it once handled.
     */
    private static volatile DeepLinkTarget pendingDeepLink;

    /**
     * Read only in onPostCreate, so changing it after that point has no effect on the insets.
     */
    private InsetsState insetsState = InsetsState.NONE;

    private BackKeyHelper backKeyHelper;
    private OnBackPressedCallback backCallback;
    /**
     * Kept apart from the callback so the wanted state survives until the callback exists and can
     * be restored after the callback steps aside in handleOnBackPressed.
     */
    private boolean backCallbackEnabled;

    // set while another screen, started for a result, may ask for location or notification permissions
    private volatile boolean locnPermsFlag;
    private volatile boolean pushNotifyFlag;

    /**
     * USING: the layout is drawn edge to edge and the status/navigation bar overlays are sized
     * from the window insets once the content exists. NONE: the window insets are left alone.
     */
    public enum InsetsState {
        NONE,
        USING
    }

    /**
     * A map area (location) and/or a page to open, with an optional fragment of that page.
     */
    public static class DeepLinkTarget {
        private final long mapAreaId;
        private final String pageId;
        private final String fragment;
        /**
         * Not final: set after construction from the intent's source extra, and may stay null.
         */
        private String source;

        public DeepLinkTarget(long mapId, String pageId, String fragment) {
            this.mapAreaId = mapId;
            this.pageId = pageId;
            this.fragment = fragment;
        }

        public long getMapAreaId() {
            return mapAreaId;
        }

        public String getPageId() {
            return pageId;
        }

        public String getFragment() {
            return fragment;
        }

        public boolean hasFragment() {
            // null and empty fragments both count as no fragment.
            return !TextUtils.isEmpty(fragment);
        }

        public void setSource(String source) {
            this.source = source;
        }

        // true only for links that arrived through the web deep-link activity
        public boolean isFromDeepLink() {
            // Calling equals on the constant makes a null source simply give false.
            return Consts.SRC_DEEPLINK.equals(source);
        }

        @Override
        public String toString() {
            return "DeepLinkTarget{mapAreaId=" + mapAreaId + ", pageId=" + pageId + ", fragment=" + fragment + ", source=" + source + "}";
        }
    }

    public static void setPendingDeepLink(DeepLinkTarget target) {
        CLogger.info(TAG, "setPendingDeepLink -- " + target);
        // Overwrites any link still pending; passing null clears it.
        pendingDeepLink = target;
    }

    public static DeepLinkTarget getPendingDeepLink() {
        return pendingDeepLink;
    }

    /**
     * Reads the deep-link extras of an intent. Returns null when the intent names neither a page
     * nor a location (map area id above 0).
     */
    public static DeepLinkTarget parseDeepLink(Intent intent) {
        if (intent == null) {
            return null;
        }

        try {
            // 0 is the default when the extra is absent, which the check below treats as no
            // location.
            long mapId = intent.getLongExtra(Consts.EXTRA_DEEPLINK_LOCATION, 0L);
            String pageId = intent.getStringExtra(Consts.EXTRA_DEEPLINK_SELECTION);

            // Either part alone is enough: mapId 0 with a pageId still yields a target, and mapId
            // 5 with no pageId yields one whose pageId is null.
            if ((mapId <= 0L) && TextUtils.isEmpty(pageId)) {
                return null;
            }

            // The fragment extra is optional and may be null here.
            DeepLinkTarget target = new DeepLinkTarget(mapId, pageId, intent.getStringExtra(Consts.EXTRA_DEEPLINK_FRAGMENT));
            target.setSource(intent.getStringExtra(Consts.EXTRA_DEEPLINK_SOURCE));
            return target;
        }
        catch (final Exception ex) {
            // Any failure reading the extras is logged and treated as no link, so callers only
            // need to handle null.
            CLogger.logWithPriority(TAG, Log.ERROR, "parseDeepLink -- problem: ", ex);
        }
        return null;
    }

    // call before super.onCreate()
    public void setInsetsState(InsetsState state) {
        // null maps to NONE, so insetsState is never null.
        insetsState = (state == null) ? InsetsState.NONE : state;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onCreate and onStart, so a content view set in onCreate exists
        // by now; without one there is nothing to size the overlays against.
        if ((InsetsState.USING == insetsState) && (null != getMainContentView())) {
            applyWindowInsets();
        }
    }

    @Override
    protected void runStartupSetup() {
        super.runStartupSetup();
        // After the base setup, registers the activity's back callback unless it already exists or
        // a subclass overrides possiblyAddBackKeyForActivity to skip it.
        possiblyAddBackKeyForActivity();
    }

    /**
     * The activity's own back handling: returns true if the back key was consumed. When false, the
     * key goes on to the next handler (by default the activity finishes).
     */
    @Override
    public boolean onBackKey() {
        return false;
    }

    public BackKeyHelper getBackKeyHelper() {
        // Created on first request and reused after that.
        if (backKeyHelper == null) {
            backKeyHelper = new BackKeyHelper();
        }
        return backKeyHelper;
    }

    public void setEnableBackCallback(boolean enable) {
        backCallbackEnabled = enable;

        // Before setupOnBackPressedCallback runs, the value is only stored; setup then creates the
        // callback with it.
        if (backCallback != null) {
            backCallback.setEnabled(enable);
        }
    }

    /**
     * Registers (once) the activity's back callback, which passes the back key to onBackKey().
     * Callbacks registered later (e.g. by fragments) are asked first.
     *
     * @return true if a callback is registered
     */
    public boolean setupOnBackPressedCallback() {
        // A repeat call only reapplies the stored state, so this activity adds no second callback
        // to the dispatcher.
        if (backCallback != null) {
            backCallback.setEnabled(backCallbackEnabled);
            return true;
        }

        try {
            backCallback = new OnBackPressedCallback(backCallbackEnabled) {
                @Override
                public void handleOnBackPressed() {
                    boolean handled = false;
                    try {
                        // A throwing onBackKey counts as not handled, so the key still moves on.
                        handled = onBackKey();
                    }
                    catch (final Exception ex) {
                        CLogger.logWithPriority(TAG, Log.ERROR, getClassSimpleName() + ".handleOnBackPressed -- problem: ", ex);
                    }

                    // Skipped when isAboutToDie() is true, so a screen that is going away does not
                    // pass the key on.
                    if (!handled && !isAboutToDie()) {
                        // let the next handler (or the default: finish) have the key
                        setEnabled(false);
                        // The callback must be disabled first; otherwise the dispatcher would hand
                        // the key straight back to this callback and recurse.
                        getOnBackPressedDispatcher().onBackPressed();
                        // Restored from the stored flag rather than to true, so a disable made
                        // through setEnableBackCallback still holds.
                        setEnabled(backCallbackEnabled);
                    }
                }
            };
            // Registered with this activity as lifecycle owner, so the dispatcher drops the
            // callback when the activity is destroyed.
            getOnBackPressedDispatcher().addCallback(this, backCallback);
            return true;
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, getClassSimpleName() + ".setupOnBackPressedCallback -- problem: ", ex);
        }
        // Reached only when creating or adding the callback threw.
        return false;
    }

    /**
     * The navigation-bar setup registers the back handler: here the back key goes to onBackKey()
     * (by default the activity still finishes), so callbacks of fragments are asked first.
     */
    @Override
    public void registerBackHandler(final LifecycleOwner lifecycleOwner) {
        // The lifecycleOwner argument is not used; the callback is always tied to this activity.
        possiblyAddBackKeyForActivity();
    }

    // override to keep the activity from handling the back key itself
    protected void possiblyAddBackKeyForActivity() {
        // The guard lets runStartupSetup and registerBackHandler both call this while only one
        // callback is registered.
        if (backCallback == null) {
            // Enabling first makes the new callback start enabled.
            setEnableBackCallback(true);
            setupOnBackPressedCallback();
        }
    }

    // override to allow the rating prompt while this activity is showing
    protected boolean canRateAppNow() {
        return false;
    }

    /**
     * Shows the app-rating prompt when the rating helper wants one and this activity allows it.
     */
    public void rateUs() {
        try {
            AppRatingHelper helper = AppClient.getAppRatingHelper();

            // rateNow() is asked only when a helper exists and rating is not suppressed.
            if ((helper == null) || helper.isRatingSuppressed() || !helper.rateNow()) {
                return;
            }

            // The activity's own consent comes after the helper's checks, so with the default
            // canRateAppNow no prompt shows.
            if (!canRateAppNow() || isAboutToDie()) {
                return;
            }

            helper.rateTheApp(this);
        }
        catch (final Exception ex) {
            // Failures are logged and not rethrown, so a rating problem does not reach the calling
            // screen.
            CLogger.logWithPriority(TAG, Log.ERROR, getClassSimpleName() + ".rateUs -- problem: ", ex);
        }
    }

    public boolean hasPermission(String permission) {
        return PermissionHelper.hasPermission(this, permission);
    }

    /**
     * Returns the permissions not granted yet (an empty array for null).
     */
    public String[] filterUngrantedPermissions(String[] permissions) {
        // Keeps input order, e.g. {A, B, C} with only B granted gives {A, C}; a null or empty
        // input gives an empty array.
        ArrayList<String> ungranted = new ArrayList<>();

        if (permissions != null) {
            for (String permission : permissions) {
                if (!hasPermission(permission)) {
                    ungranted.add(permission);
                }
            }
        }
        return ungranted.toArray(new String[0]);
    }

    public void setLocnPermsFlag(boolean flag) {
        // Volatile, so a value set from another thread is seen without locking.
        locnPermsFlag = flag;
    }

    public void setPushNotifyFlag(boolean flag) {
        pushNotifyFlag = flag;
    }

    /**
     * Start-up routing: with a stored session the session is checked with the server (the login
     * task answers onLoginResult of the splash screen: the menu for a valid session, else
     * launchLoginScreen()); without one, the login screen (or the tour) opens at once.
     */
    protected void launchClientOrLogin() {
        // Nothing is routed from a screen that is already going away.
        if (isAboutToDie()) {
            return;
        }

        String session = SessionHelper.getSessionId();

        // null and empty session ids both go to login with no server check.
        if (TextUtils.isEmpty(session)) {
            CLogger.info(TAG, getClassSimpleName() + ".launchClientOrLogin -- no session; login");
            launchLoginScreen();
            return;
        }

        CLogger.info(TAG, getClassSimpleName() + ".launchClientOrLogin -- checking session");
        // Passes this screen's class name; unlike the no-session branch, this path does not finish
        // the screen here.
        PWLoginActivity.startSessionLogin(getClassSimpleName());
    }

    /**
     * Opens the login screen, or the intro tour while App_EnableTour is on (the tour's login and
     * register links lead on to the login screen and turn the tour off), and finishes this screen.
     */
    protected void launchLoginScreen() {
        try {
            // Read on each launch, so turning the tour off takes effect the next time this runs.
            boolean tour = SettingsManager.getSettingAsBooleanWithConversion("App_EnableTour");

            Intent intent = new Intent(this, tour ? HtmlSlidesActivity.class : PWLoginActivity.class);

            startActivity(intent);
            CLogger.info(TAG, getClassSimpleName() + ".launchLoginScreen -- started " + (tour ? "tour" : "login"));
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, getClassSimpleName() + ".launchLoginScreen -- problem: ", ex);
        }

        // Outside the try, so this screen closes even when starting the login or tour screen
        // failed.
        finish();
    }
}
