/*
 * Abstract base activity that runs a fixed setup and teardown sequence and checks that subclass
 * overrides still call super. onCreate installs a process-wide uncaught exception handler through
 * initActivity() and then runs doSetup(). onStart runs runStartupSetup(), which registers the
 * dev-options launcher, calls the setup hooks and configures the action bar. onResume posts a
 * delayed action-bar refresh, and only one RefreshRunnable can be pending across all instances.
 * finish() and onDestroy() both go through doCleanup(), and a requestFinish() call is carried out
 * at the next onStart or onResume.
 */
package com.evledor.mobile.android.util;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LifecycleOwner;

import app.actionbar.ActionBarHelper;
import app.actionbar.ActionBarManager;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.menu.MainMenu;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuStatus;
import com.evledor.mobile.android.pref.gui.DevOptionsSettings;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.util.ActivityExceptionHandler;
import com.evledor.util.Alerter;
import com.evledor.util.BackgroundWorker;
import com.evledor.util.SentryHelper;
import com.evledor.util.StatusBarHelper;
import com.evledor.util.UiUtils;

import java.lang.ref.WeakReference;

/**
 * Subclasses implement onCreateContent(). Overrides of initActivity, prepareSetupResult,
 * runStartupSetup, markCleanupDone and resetState must call super, because each of those sets a
 * flag that a verify method checks right after the call.
 */
public abstract class PWActivityBase extends AppCompatActivity {
    private static final String TAG = "PWActBase";

    /**
     * Used by getActionBarTitle as the title when ActionBarManager.getInstance() returns null; an
     * empty title then falls through to getDefaultTitle().
     */
    private static final String NO_TITLE_RELEASE = "";
    private static final String NO_TITLE_DEBUG = "???";
    private static final String DIE = "!!!";

    public static final String NORMAL_LAUNCH = "normal_launch";

    public static final String PRINTABLE_NULL = "-null-";

    /**
     * Token passed to postAtTime and removeCallbacksAndMessages, so that pending action-bar
     * refreshes can be targeted without affecting other main-thread messages.
     */
    private static final String ACTIONBAR_REFRESH_TAG = "actbar_tag";

    /**
     * Static, so one handler is shared by every live instance. It is read and written only under
     * getLock(), through getExceptionHandler and setExceptionHandler.
     */
    private volatile static ActivityExceptionHandler exceptionHandler;

    /**
     * Records which activity last installed the handler. clearUncaughtExceptionHandler compares
     * against it so that one activity's teardown does not clear a handler another activity
     * installed later.
     */
    private static volatile WeakReference<PWActivityBase> handlerOwner;

    /**
     * lock guards exceptionHandler; actionBarLock serializes creating and cancelling
     * refreshRunnable.
     */
    private static final Object lock = new Object();
    private static final Object actionBarLock = new Object();

    /**
     * Holds the single pending refresh for all instances. refreshActionBar posts a new one only
     * while this is null, and it is reset to null by cancelRunnables or at the end of
     * RefreshRunnable.doWork.
     */
    private static volatile RefreshRunnable refreshRunnable;

    /**
     * Assigned in registerDevOptionsLauncher during runStartupSetup, so it stays null until the
     * first onStart.
     */
    private ActivityResultLauncher<Intent> devOptionsLauncher;

    private volatile boolean finishRequested; // set by requestFinish(); checked by doPendingFinish()

    /**
     * Each flag is set by the matching base method (initDone by initActivity, startupDone by
     * runStartupSetup, setupDone by prepareSetupResult, cleanupDone by markCleanupDone, resetDone
     * by resetState) and is checked by the verify methods; finished is set by finish().
     */
    private volatile boolean initDone;
    private volatile boolean startupDone;
    private volatile boolean setupDone;
    private volatile boolean cleanupDone;
    private volatile boolean resetDone;
    private volatile boolean finished;

    /**
     * The FragmentSetupException thrown here is caught and logged by doCleanup. It is not
     * propagated.
     */
    private void verifyCleanupCalled() {
        if (!cleanupDone) {
            throw new FragmentSetupException("PWActivityBase.markCleanupDone() [" + getClassSimpleName() + "] was not called. Did you forget to call super.markCleanupDone() ?");
        }
    }

    private boolean isFinished() {
        return finished;
    }

    private void verifyInitCalled() {
        if (!initDone) {
            throw new FragmentSetupException("PWActivityBase.initActivity() [" + getClassSimpleName() + "] was not called. Did you forget to call super.initActivity() ?");
        }
    }

    private void verifyResetCalled() {
        if (!resetDone) {
            throw new FragmentSetupException("PWActivityBase.resetState() [" + getClassSimpleName() + "] was not called. Did you forget to call super.resetState() ?");
        }
    }

    private void verifySetupCalled() {
        if (!setupDone) {
            throw new FragmentSetupException("PWActivityBase.prepareSetupResult() [" + getClassSimpleName() + "] was not called. Did you forget to call super.prepareSetupResult() ?");
        }
    }

    /**
     * Checks startupDone, which runStartupSetup sets, not setupDone.
     */
    private void verifySetupDoneCalled() {
        if (!startupDone) {
            throw new FragmentSetupException("runStartupSetup() for [" + getClassSimpleName() + "] was not called. Did you forget to call super?");
        }
    }

    public static Context getAppContext() {
        return EvleDorApp.getAppContext();
    }

    /**
     * RefreshRunnable calls this with null when its work ends, which lets the next
     * refreshActionBar post again.
     */
    static void setRefreshRunnable(final PWActivityBase.RefreshRunnable runnable) {
        refreshRunnable = runnable;
    }

    /**
     * The exception is thrown and caught in the same method, so a null launcher only produces an
     * error log with a stack trace and the caller continues. A non-empty desc replaces the default
     * message.
     */
    public static void launcherWithPermsNonNull(final ActivityResultLauncher<?> launcher, final String desc) {
        try {
            if (launcher == null) {
                String msg = TextUtils.isEmpty(desc) ? "'launcher' is null" : desc;
                throw new FragmentStateException(TAG + ".launcherWithPermsNonNull -- " + msg);
            }
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".launcherWithPermsNonNull -- problem: ", ex);
        }
    }

    /**
     * Same contract as launcherWithPermsNonNull: a null launcher is logged and never thrown to the
     * caller.
     */
    public static void launcherNonNull(final ActivityResultLauncher<?> launcher, final String desc) {
        try {
            if (launcher == null) {
                String msg = TextUtils.isEmpty(desc) ? "'launcher' is null" : desc;
                throw new FragmentStateException(TAG + ".launcherNonNull -- " + msg);
            }
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".launcherNonNull -- problem: ", ex);
        }
    }

    /**
     * True as soon as requestFinish() has run, even before finish() is called. refreshActionBar
     * and RefreshRunnable use it to skip work on an activity that is going away.
     */
    public boolean isAboutToDie() {
        return ( (isFinishRequested()) || (isFinishing()) );
    }

    protected View getMainContentView() {
        return findViewById(getMainContentId());
    }

    /**
     * Installs the exception handler before the app's exiting flag is cleared, so failures in the
     * later steps reach it. initDone is set only if every step succeeded. The device-id request
     * state is left to the request itself (RegisterDeviceRequest.complete).
     */
    protected void initActivity() {
        try {
            setupUncaughtExceptionHandler();

            EvleDorApp.getInstance().clearUserExiting();

            SentryHelper.setupSentry(this);

            // Reached only if all three steps succeed. If a step throws, initDone stays false, so
            // verifyInitCalled() in onCreate throws and doSetup(true) is skipped for this
            // creation.
            initDone = true;
        }
        catch (final Exception ex) {
            SentryLogger.logWithPriority(TAG, Log.ERROR, "Problem in PWActivityBase.init: ", ex);
        }
    }

    /**
     * Returns null when the layout has no such view; setupNavigationBar then does nothing.
     */
    protected View getNavigationBarOverlay() {
        return findViewById(R.id.navigation_bar_overlay);
    }

    // override to style the navigation bar overlay instead of hiding the status bar
    protected boolean useNavigationBarOverlay() {
        return false;
    }

    /**
     * Hook that lets a subclass replace or strip the saved state before super.onCreate sees it;
     * the default passes the Bundle through unchanged.
     */
    protected Bundle prepareSavedState(final Bundle savedInstanceState) {
        return savedInstanceState;
    }

    /**
     * Called from onPause right after super.onPause().
     */
    protected void applyPauseTransition() { UiUtils.overrideTransition(this, 1); }

    /**
     * Does not finish immediately. doPendingFinish() calls finish() at the next onStart or
     * onResume.
     */
    protected void requestFinish() {
        finishRequested = true;
        CLogger.info(TAG, "PWActivityBase.requestFinish() [" + getClassSimpleName() + "] -- mFinishRequested set!");
    }

    /**
     * The flags are set in finally, so a failure in onAttached() still counts as reset and
     * doCleanup does not retry it. Clearing setupDone means a later verifySetupCalled() passes
     * only after prepareSetupResult runs again.
     */
    protected void resetState() {
        try {
            ActionBarManager.getInstance().onAttached();
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".reset -- problem; incomplete: ", ex);
        }
        finally {
            resetDone = true;
            setupDone = false;
        }
    }

    /**
     * Because the field is static, a handler set from one activity replaces the one seen by every
     * instance.
     */
    protected void setExceptionHandler(final ActivityExceptionHandler handler) {
        if (null == handler) {
            CLogger.log(TAG, Log.VERBOSE, TAG + ".setExceptionHandler -- clearing handler for " + this);
        }
        else {
            CLogger.log(TAG, Log.VERBOSE, TAG + ".setExceptionHandler -- setting handler for " + this);
        }

        synchronized (getLock()) {
            exceptionHandler = handler;
        }
    }

    protected void setLightNavigationBar(final boolean isColorLight) {
        // On API 30 and later only the light-navigation-bar bit is in the mask, so other
        // appearance bits are left alone. For example, isColorLight false passes 0 with that mask
        // and clears just that bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController wic = getWindow().getInsetsController();

            if (wic != null) {
                wic.setSystemBarsAppearance(
                        (isColorLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0),
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }

            return;
        }

        // Before API 30 the same effect comes from setting or clearing the legacy visibility flag
        // while keeping the other flags read from the decor view.
        View decorView = getWindow().getDecorView();
        int visibilityFlags = decorView.getSystemUiVisibility();

        if (isColorLight) {
            visibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            visibilityFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        decorView.setSystemUiVisibility(visibilityFlags);
    }

    protected void prepareSetupResult() {
        // A subclass that closes without calling setResult therefore reports RESULT_CANCELED to
        // its caller.
        setResult(RESULT_CANCELED); // set default RESULT code
        setupDone = true;
    }

    protected void configureActionBar(final String title) {
        ActionBarManager ab = ActionBarManager.getInstance();
        ab.setTitle(title, "PWActBase.actionbarConfig");
        ab.setTitleChangeAllowed(false);

        // getMenuTitle() returns null when the selected page does not show update times, so the
        // summary is set to null in that case.
        ab.setSummary(getMenuTitle(), "PWActBase.actionbarConfig");

        ab.setBackEnabled(true, "PWActBase.actionbarConfig");
    }

    public String getMenuTitle() {
        if (!showMenuSummary()) { return null; }

        return MainMenu.getNextUpdateText();
    }

    /**
     * False when there is no MenuStatus or no selected row. Otherwise PagesJson decides, using the
     * selected row's id.
     */
    protected boolean showMenuSummary() {
        MenuStatus ms = MenuStatus.getInstance();

        if (null == ms) { return false; }

        MenuRow mr = ms.getSelection();

        if (null == mr) { return false; }

        return PagesJson.showUpdateTimesForPageWithId(mr.getId());
    }

    /**
     * Returns at once when a subclass opts out through isActionBarFlagged(). Exceptions inside the
     * worker are logged and do not reach the caller.
     */
    public void setupActionBar() {
        if (!isActionBarFlagged()) { return; }

        final Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    configureActionBar(getActivityTitle()); // setup base ActionBarManager content

                    // Reads back the back-enabled state that configureActionBar has just set, and
                    // passes it as both boolean arguments of ActionBarHelper.configure.
                    boolean persist = ActionBarManager.getInstance().isBackEnabled();

                    // configure/refresh ActionBarManager for this activity
                    ActionBarHelper.configure(
                        PWActivityBase.this,
                        getActionBarTitle(),
                        getActionBarSubtitle(),
                        persist,
                        persist,
                        "PWActBase.setupActionBar()"
                    );

                    CLogger.log(TAG, Log.VERBOSE, TAG + ".setupActionBar - done");
                }
                catch (final Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".setupActionBar -- problem in run: ", ex);
                }
            }
        };

        // On the main thread h is null, so the worker runs synchronously before this method
        // returns. From any other thread it is posted to the main looper and runs later.
        Handler h = (AppUtils.isOnMainThread() ? null : getMainHandler());

        // if null handler, then run on current thread
        if (null == h) {
            worker.run();
        }
        else {
            h.post(worker);
        }
    }

    // Returns the title of the current menu row, falling back to getDefaultTitle()
    public String getActivityTitle() {
        MenuStatus ms = MenuStatus.getInstance();

        // With no menu status or no selected row the result is the empty string, not
        // getDefaultTitle().
        if (null == ms) {
            return "";
        }

        MenuRow mr = ms.getSelection();

        if (null == mr) {
            return "";
        }

        final String idStr = mr.getId();
        String menuTitle = TextUtils.isEmpty(idStr) ? "" : " {" + idStr + "}";

        // Special rows use their own display label. Other rows look up the label by id in
        // PagesJson. A null label in either branch falls back to getDefaultTitle().
        if (mr.isSpecial()) {
            menuTitle = mr.getDisplayLabel();

            if (null == menuTitle) { menuTitle = getDefaultTitle(); }

            return menuTitle;
        }

        menuTitle = PagesJson.getLabelForPageWithId(idStr);

        if (null == menuTitle) {
            menuTitle = getDefaultTitle();
        }

        return menuTitle;
    }

    // Registers the activity result launchers used by this activity
    protected void registerDevOptionsLauncher() {
        // The assignment happens inside the argument, so launcherNonNull checks the launcher just
        // registered; a null result is only logged.
        launcherNonNull(devOptionsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // result is not used
                }
            }
        ), "'mDevOptionsLauncher' is null");
    }

    protected void onBeforeSetup() {
    }

    protected boolean isActionBarFlagged() { return true; }

    protected void runStartupSetup() {
        // Set before the try, so verifySetupDoneCalled() in onStart passes even if a step below
        // throws.
        startupDone = true;

        try {
            // The launcher is registered before the hooks, so onBeforeSetupDone() and
            // onSetupDone() can already use devOptionsLauncher.
            registerDevOptionsLauncher();
            onBeforeSetupDone();
            onSetupDone();

            // (re)setup action bar. Subclass may disable if not appropriate for activity.
            setupActionBar();
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWActBase.setupDone -- problem: ", ex);
        }
    }

    protected void styleNavigationBarOverlay(boolean firstTime, View v) {
    }

    protected View getStatusBarOverlay() {
        return findViewById(R.id.status_bar_overlay);
    }

    public void showMessage(String message) {
        AppUtils.showToast(message);
    }

    protected void configureSystemUi(final boolean forceFullscreen) {
        // System UI is applied only when doSetup passes firstTime true and the subclass leaves the
        // status bar enabled.
        if ( (!forceFullscreen) || (!isStatusBarEnabled()) ) { return; }

        AppUtils.applySystemUi(this);
    }

    protected void onBeforeSetupDone() {
    }

    protected void onSetupDone() {
    }

    protected void markCleanupDone() {
        // Pending action-bar refreshes are cancelled before the flag is set, so none of them acts
        // on an activity that is being torn down.
        cancelRunnables();
        cleanupDone = true;
    }

    protected boolean isFinishRequested() {
        // Logs at info on every call, and this includes the calls made from isAboutToDie,
        // refreshActionBar and doPendingFinish.
        CLogger.info(TAG, "PWActivityBase.finishRequested() [" + getClassSimpleName() + "] -- mFinishRequested? " + finishRequested);
        return finishRequested;
    }

    protected boolean isStatusBarEnabled() {
        return true;
    }

    /**
     * Cancels whichever refresh is pending, whoever posted it, because refreshRunnable is static.
     * markDone() is called first; RefreshRunnable.doWork skips its action-bar work when isDone()
     * is true.
     */
    private void cancelRunnables() {
        synchronized (actionBarLock) {
            if (refreshRunnable != null) {
                refreshRunnable.markDone();
            }

            Handler h = getMainHandler();

            if (h != null) {
                h.removeCallbacksAndMessages(ACTIONBAR_REFRESH_TAG);
                // The slot is cleared only when a handler was obtained; otherwise the old runnable
                // stays and blocks new posts until it runs.
                refreshRunnable = null;
            }
            else {
                CLogger.log(TAG, Log.VERBOSE, TAG + ".cancelRunnables -- " +
                        "handler was null. Should it be?");
            }
        }
    }

    /**
     * Synchronized on this instance, while the handler field itself is guarded by getLock(). The
     * finally block clears the static field even when a step throws.
     */
    private synchronized void clearUncaughtExceptionHandler() {
        if (null == getExceptionHandler()) {
            CLogger.log(TAG, Log.DEBUG, TAG + ".clearUncaughtExceptionHandler -- handler already is null");
            return;
        }

        // A cleared weak reference returns null, which is not this, so an owner that has been
        // collected is also treated as another activity and the handler is kept.
        if ( (null != handlerOwner) && (handlerOwner.get() != this) ) {
            CLogger.log(TAG, Log.DEBUG, TAG + ".clearUncaughtExceptionHandler -- handler belongs to another activity");
            return;
        }

        try {
            CLogger.log(TAG, Log.VERBOSE, TAG + ".clearUncaughtExceptionHandler -- starting...");

            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();

            // The process default is reset only when it is an ActivityExceptionHandler, so a
            // default handler of another type is left in place.
            if (current instanceof ActivityExceptionHandler) {
                Thread.setDefaultUncaughtExceptionHandler(null);
            }

            getExceptionHandler().clearIfCurrent(this);
        }
        catch (final Exception ex) {
            SentryLogger.logWithPriority(TAG, Log.ERROR, TAG + ".clearUncaughtExceptionHandler -- problem: ", ex);
        }
        finally {
            setExceptionHandler(null);
        }

        CLogger.log(TAG, Log.VERBOSE, TAG + ".clearUncaughtExceptionHandler -- done");
    }

    public String getActionBarTitle() {
        final ActionBarManager ab = ActionBarManager.getInstance();
        final String title = (null == ab ? NO_TITLE_RELEASE : ab.getTitle());

        // An empty or null title from the manager is replaced by getDefaultTitle(), which returns
        // "" unless a subclass overrides it.
        return ( (TextUtils.isEmpty(title)) ? getDefaultTitle() :  title);
    }

    public String getActionBarSubtitle() {
        if (!isSubtitleEnabled()) {
            return "";
        }

        ActionBarManager ab = ActionBarManager.getInstance();
        String summary = (null == ab) ? "" : ab.getSummary();

        return (null == summary) ? "" : summary;
    }

    /**
     * Creates a new Handler on the main looper on every call. It returns null only if construction
     * throws.
     */
    public Handler getMainHandler() {
        try {
            return new Handler(Looper.getMainLooper());
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getHandler -- problem: ", ex);
        }

        return null;
    }

    protected int getMainContentId() {
        return R.id.main_content;
    }

    protected int getNavbarColor() {
        return UiUtils.getColor(getAppContext(), R.color.default_navbar_color);
    }

    protected int getStatusBarInset() {
        // Live insets are used when available. getRootWindowInsets returns null before the decor
        // view is attached, and then the resource-based height is used.
        final WindowInsetsCompat wic = ViewCompat.getRootWindowInsets(getWindow().getDecorView());

        if (null != wic) {
            return wic.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        }

        return getStatusBarHeightFromResource();
    }

    // Returns height in pixels on current device
    protected int getStatusBarHeightFromResource() {
        try {
            final int defaultStatusBarHeightDp = 24;
            final Resources resources = this.getResources();

            int resourceId = resources.getIdentifier(
                "status_bar_height",
                "dimen",
                "android"
            );

            // An id of 0 means the framework dimen was not found. In that case 24dp is converted,
            // e.g. at density 2.75 this gives 66 px, and the cast truncates any fraction.
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }

            return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                defaultStatusBarHeightDp,
                getResources().getDisplayMetrics()
            );
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getStatusBarHeightFromResource -- problem: ", ex);
        }

        // Reached only when a lookup throws, so callers get 0 instead of an exception.
        return 0;
    }

    /**
     * Public so that other code can synchronize on the same object that guards exceptionHandler.
     */
    public Object getLock() {
        return lock;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CLogger.debugTagged(TAG, "onConfigurationChanged called...");
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange();
    }

    protected ActivityExceptionHandler getExceptionHandler() {
        synchronized (getLock()) {
            return exceptionHandler;
        }
    }

    /**
     * Order matters: super.onCreate() first, then initActivity() and its check, then doSetup(). Any verify
     * exception is caught here and only logged, so a subclass that skips super.initActivity() does not
     * crash the activity.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(prepareSavedState(savedInstanceState));
            initActivity();
            verifyInitCalled();
            doSetup(true);
            CLogger.debugTagged(TAG, getClassSimpleName() + ".onCreate -- done.");
        }
        catch (final Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in PWActivityBase.onCreate", ex);
        }
    }

    /**
     * Called only for configuration changes the activity handles itself, because Android recreates
     * the activity for the others.
     */
    protected void handleConfigurationChange() {
        if (isStatusBarEnabled()) {
            AppUtils.applySystemUi(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The class name is read before cleanup, and super.onDestroy() runs in finally so that the
        // framework teardown happens even if doCleanup throws.
        String cls = getClassSimpleName();

        try {
            doCleanup();
        }
        catch (final Exception ex) {
            CLogger.errorWithThrowable(TAG, cls + ".onDestroy - exception", ex);
        }
        finally {
            super.onDestroy();
        }

        CLogger.debugTagged(TAG, cls + ".onDestroy -- done.");
    }

    /**
     * This is reached from both finish() and onDestroy(). The cleanupDone and resetDone flags make
     * markCleanupDone() and resetState() run at most once per activity.
     */
    private void doCleanup() {
        try {
            // Dismisses any alert currently showing before the flags are checked.
            Alerter.dismissCurrent();

            if (!cleanupDone) {
                markCleanupDone();
                // If this throws, the resetState branch is skipped for this pass because it is in
                // the same try, but clearUncaughtExceptionHandler() still runs in finally.
                verifyCleanupCalled();
            }

            if (!resetDone) {
                resetState();
                verifyResetCalled();
            }
        }
        catch (final Exception ex) {
            SentryLogger.logWithPriority(TAG, Log.ERROR, getClassSimpleName() + ".doCleanup -- problem: ", ex);
        }
        finally {
            // reset exception handler for this activity to be safe
            clearUncaughtExceptionHandler();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replaces the stored intent, so later getIntent() calls return the newest one instead of
        // the one that started the activity.
        setIntent(newIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        applyPauseTransition();
        // Pending refreshes are cancelled on every pause; onResume schedules a new one.
        cancelRunnables();

        CLogger.debugTagged(TAG, getClassSimpleName() + ".onPause -- done.");
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The refresh is scheduled before the pending-finish check. If a finish was requested,
            // isAboutToDie() makes refreshActionBar return without posting.
            refreshActionBar();

            doPendingFinish(TAG + ".onResume"); // self-finish
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".onResume -- problem: ", ex);
        }
    }

    @Keep
    public void refreshActionBar() {
        synchronized (actionBarLock) {
            // No refresh is scheduled once a finish is requested or under way.
            if (isAboutToDie()) { return; }

            Handler h = getMainHandler();

            // Only one refresh can be pending. Calls at t and t+50 ms both arrive while the slot
            // is filled by the first, so only one refresh runs, at t+100 ms on the uptime clock.
            if ( (null != h) && (null == refreshRunnable) ) {
                refreshRunnable = new RefreshRunnable(this);

                refreshRunnable.setWorkerName(TAG + ".refreshActionBar");

                long target = SystemClock.uptimeMillis() + 100;
                h.postAtTime(refreshRunnable, ACTIONBAR_REFRESH_TAG, target);
            }
        }
    }

    /**
     * runStartupSetup() runs on every start, not only the first, so launchers and the action bar are set
     * up again each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        // Runs after super.onStart(). Errors in startup setup, including a failed verify, are
        // logged at debug level only.
        super.onStart();

        try {
            runStartupSetup();
            verifySetupDoneCalled();
        }
        catch (Exception ex) {
            CLogger.debugWithThrowable(TAG, "problem in onStart: ", ex);
        }

        // Outside the try, so a pending finish is carried out even when startup setup failed.
        doPendingFinish("onStart"); // self-finish
        CLogger.debugTagged(TAG, getClassSimpleName() + ".onStart -- done.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        CLogger.debugTagged(TAG, getClassSimpleName() + ".onStop -- done.");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        onWindowChanged(hasFocus);
    }

    protected void onWindowChanged(boolean hasFocus) {
        // Only a gain of focus does anything. The runnable keeps a strong reference to the
        // activity until it runs 150 ms later.
        if (hasFocus) {
            // update the system bars shortly after focus is gained
            final PWActivityBase pab = this;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    pab.handleFocusGained();
                }
            };

            Handler h = getMainHandler();
            if (h != null) {
                h.postDelayed(r,150);
            }
        }
    }

    private void doPendingFinish(String fromMethod) {
        // Does nothing unless a finish was requested. The finished check stops a second finish()
        // when both onStart and onResume run after one request.
        if ( (!isFinishRequested()) || (isFinished()) ) { return; }

        CLogger.debugTagged(TAG, "doPendingFinish -- calling finish() for classname: " + getClassSimpleName());
        finish();
    }

    /**
     * Runs on each window focus gain through handleFocusGained. Activities whose layout has no
     * navigation bar overlay skip everything here, including the back handler.
     */
    protected void setupNavigationBar() {
        View v = getNavigationBarOverlay();

        if (null == v) { return; }

        registerBackHandler(this);

        if (!useNavigationBarOverlay()) { hideStatusBar(); }
        else {
            styleNavigationBarOverlay(true, v);
            // A forced light navigation bar wins; otherwise lightness is derived from
            // getNavbarColor() through StatusBarHelper.isLightColor.
            setLightNavigationBar(!AppUtils.forceLightNavigationBar() ? StatusBarHelper.isLightColor(getNavbarColor()) : true);
        }
    }

    /**
     * Back presses call finish(), so the overridden finish() runs doCleanup before the activity
     * closes.
     */
    public void registerBackHandler(final LifecycleOwner lifecycleOwner) {
        getOnBackPressedDispatcher().addCallback(lifecycleOwner, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        final String trimVal = getTrimLevelName(level);
        CLogger.info(TAG, "onTrimMemory -- now: " + trimVal);
    }

    private String getTrimLevelName(final int level) {
        // The RUNNING_* levels, MODERATE and COMPLETE are deprecated from API 34, so they are
        // named only below it. On API 34 a level of TRIM_MEMORY_COMPLETE (80) gives
        // "-unknown-memory-level(80)-".
        boolean rightFive = (Build.VERSION.SDK_INT < 34);

        String val = null;

        if (rightFive) {
            switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    val = "TRIM_MEMORY_COMPLETE";
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    val = "TRIM_MEMORY_MODERATE";
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    val = "TRIM_MEMORY_RUNNING_CRITICAL";
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    val = "TRIM_MEMORY_RUNNING_LOW";
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                    val = "TRIM_MEMORY_RUNNING_MODERATE";
                    break;
            }
        }

        // BACKGROUND and UI_HIDDEN are named on every API level; any other unmatched level
        // produces the unknown text with its number.
        if (null == val) {
            switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    val = "TRIM_MEMORY_BACKGROUND";
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                    val = "TRIM_MEMORY_UI_HIDDEN";
                    break;

                default:
                    val = "-unknown-memory-level(" + level + ")-";
                    break;
            }
        }

        return val;
    }

    private synchronized void setupUncaughtExceptionHandler() {
        CLogger.log(TAG, Log.VERBOSE, TAG + ".setupUncaughtExceptionHandler -- starting...");

        // A snapshot of the shared handler. If there is one, it is moved to this activity instead
        // of creating a new one.
        ActivityExceptionHandler aeh = getExceptionHandler(); // get instance snapshot

        try {
            if (null == aeh) {
                aeh = createExceptionHandler();
                setExceptionHandler(aeh);
            }
            else { // recycle existing handler instance
                // Clears the static field when this activity owns the handler or there is no
                // owner; setExceptionHandler(aeh) then stores it again. When another activity owns
                // it, the clear returns early but the handler is still switched to this activity.
                clearUncaughtExceptionHandler();
                aeh.setActivity(this); // recycled, so switch to this activity
                setExceptionHandler(aeh);
            }
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".setupUncaughtExceptionHandler -- problem: ", ex);
        }

        // Ownership is recorded even if the branch above threw, and the handler is read again
        // because the branch may have replaced it.
        handlerOwner = new WeakReference<>(this);
        aeh = getExceptionHandler(); // ensure fetched handler instance is most current

        // The process default is replaced only when it differs, so a repeated call for the same
        // handler makes no change.
        if (Thread.getDefaultUncaughtExceptionHandler() != aeh) {
            Thread.setDefaultUncaughtExceptionHandler(aeh);
            CLogger.log(TAG, Log.DEBUG, TAG + ".setupUncaughtExceptionHandler -- using activity-based UncaughtExceptionHandler for " + this);
        }

        CLogger.log(TAG, Log.VERBOSE, TAG + ".setupUncaughtExceptionHandler -- done");
    }

    /**
     * Factory hook, so subclasses can supply their own ActivityExceptionHandler.
     */
    protected ActivityExceptionHandler createExceptionHandler() {
        return new ActivityExceptionHandler(this);
    }

    // Sizes the status and navigation bar overlay views from the window insets
    protected void applyWindowInsets() {
        View cv = getMainContentView();
        final View bv = getStatusBarOverlay();
        final View tv = getNavigationBarOverlay();
        final Window w = getWindow();

        // On API 30 and later the window draws edge to edge. The overlays are sized to the bar
        // insets, e.g. a 63 px status inset makes the status overlay 63 px tall, and the listener
        // returns the insets with both bars zeroed for the main content.
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ) {
            WindowCompat.setDecorFitsSystemWindows(w, false);

            ViewCompat.setOnApplyWindowInsetsListener(cv, (v, insets) -> {
                Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                if (null != bv) {
                    ViewGroup.LayoutParams bp = bv.getLayoutParams();

                    bp.height = statusInsets.top;

                    bv.setLayoutParams(bp);

                    bv.requestLayout();
                }

                if (null != tv) {
                    ViewGroup.LayoutParams np = tv.getLayoutParams();

                    np.height = navInsets.bottom;

                    tv.setLayoutParams(np);

                    tv.requestLayout();
                }

                // consume the system bar insets
                final Insets none = Insets.NONE;

                WindowInsetsCompat nullInsets = new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.statusBars(), none)
                    .setInsets(WindowInsetsCompat.Type.navigationBars(), none).build();
                return nullInsets;
            });

            ViewCompat.requestApplyInsets(cv);
        }
        else {
            // Below API 30 the decor fits the system windows. The overlays are sized the same way
            // but no extra layout pass is requested, and the insets are passed on unchanged.
            WindowCompat.setDecorFitsSystemWindows(w, true);

            ViewCompat.setOnApplyWindowInsetsListener(cv, (v, insets) -> {
                Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                if (null != bv) {
                    ViewGroup.LayoutParams bp = bv.getLayoutParams();

                    bp.height = statusInsets.top;

                    bv.setLayoutParams(bp);
                }

                if (null != tv) {
                    ViewGroup.LayoutParams np = tv.getLayoutParams();

                    np.height = navInsets.bottom;

                    tv.setLayoutParams(np);
                }

                return insets;
            });

            ViewCompat.requestApplyInsets(cv);
        }

        // Cleared on both paths after the listeners are installed.
        w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * In the client app only the login and menu activities may open developer options. In the
     * current app they never open, and in other builds any activity may open them. The launcher is
     * registered in runStartupSetup(), so this must be called after onStart().
     */
    protected void openDevelopSettings(final Bundle extras) {
        boolean fullVer = EvleDorApp.isClientApp();
        boolean prodVer = EvleDorApp.isCurrentApp();

        if (fullVer) {
            if ((!(this instanceof PWLoginActivity)) && ((!(this instanceof MenuActivity)))) {
                return;
            }
        }
        else if (prodVer) { return; }

        Intent devOpWind = new Intent(this, DevOptionsSettings.class);

        if (null != extras) {
            devOpWind.putExtras(extras);
        }

        devOptionsLauncher.launch(devOpWind);
    }

    public String getDefaultTitle() {
        return "";
    }

    protected boolean isNightMode() { return (AppUtils.getOrientationType() == 2); }

    protected boolean isLightMode() { return (!isNightMode()); }

    // override to hide the action bar summary
    protected boolean isSubtitleEnabled() { return true; }

    public void setActionBarVisible(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) { return; }

        if (enabled) {
            actionBar.show();
        }
        else {
            actionBar.hide();
        }
    }

    // returns TRUE if init method was properly called by subclass
    protected boolean isInitDone() {
        return initDone;
    }

    private void handleFocusGained() {
        // Runs 150 ms after focus is gained, so the navigation bar is restyled each time the
        // window regains focus.
        setupNavigationBar();
    }

    protected void hideStatusBar() {
        StatusBarHelper.setStatusBarVisible(this, false, getNavigationBarOverlay());
    }

    /**
     * The order is fixed: system UI, then content, then onBeforeSetup(), then prepareSetupResult(). A subclass
     * prepareSetupResult() that skips super is reported by verifySetupCalled(), and the exception is only
     * logged.
     */
    protected void doSetup(final boolean firstTime) {
        try {
            // The firstTime flag affects only configureSystemUi. The other steps run on every
            // call.
            logHeapInfo();
            configureSystemUi(firstTime);
            onCreateContent();
            onBeforeSetup();
            prepareSetupResult();
            // If this throws, the exception is logged at debug level and the activity keeps
            // running.
            verifySetupCalled();
        }
        catch (Exception ex) {
            CLogger.debugWithThrowable(TAG, "problem in doSetup", ex);
        }
    }

    private void logHeapInfo() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            if (am == null) {
                CLogger.log(TAG, Log.WARN, "logHeapInfo -- 'am' was null");
                return;
            }

            // getMemoryClass() reports the per-app heap limit in megabytes.
            int largeMem = am.getMemoryClass();

            CLogger.info(TAG, "logHeapInfo -- default heap size (Mb): " + largeMem);
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "logHeapInfo -- problem: ", ex);
        }
    }

    @Override
    public void finish() {
        try {
            // doCleanup runs here and again in onDestroy. Its flags stop repeated work, and the
            // second handler clear returns early because the handler is already null.
            doCleanup();
        }
        catch (final Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".finish -- problem: ", ex);
        }
        finally {
            // Set in finally, so super.finish() runs and doPendingFinish stops retrying even when
            // cleanup fails.
            finished = true;
            super.finish();
            CLogger.debugTagged(TAG, TAG + ".finish -- done.");
        }
    }

    // Returns the name of the class extending this one, so that printed log messages can show in
    //  which child subclass the messages are coming from
    //
    public String getClassSimpleName() {
        try {
            return getClass().getSimpleName();
        }
        catch (Exception ex) {
            return "-null-classname-";
        }
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
    }

    @Override
    public void setRequestedOrientation(final int requestedOrientation) {
        int currentOrientation = getRequestedOrientation();

        CLogger.debugTagged(TAG, "setRequestedOrientation -- currentOrientation: " + currentOrientation + " ; newOrientation: " + requestedOrientation);

        // A request equal to the current orientation is ignored, so the framework is not asked to
        // apply the same orientation again.
        if (requestedOrientation == currentOrientation) {
            CLogger.debugTagged(TAG, "setRequestedOrientation -- attempting to set the same orientation. Ignoring...");
            return;
        }

        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Called by doSetup after configureSystemUi and before onBeforeSetup and prepareSetupResult.
     */
    protected abstract void onCreateContent();

    /**
     * Single-use refresh that holds the activity weakly, so a pending post does not keep a
     * destroyed activity alive. getWorkerName returns R_TAG, and doWork uses it as the thread name
     * while the refresh runs.
     */
    private static class RefreshRunnable extends BackgroundWorker {
        private static final String R_TAG = "AB-RefreshRunnable";

        private WeakReference baseRef;

        RefreshRunnable(final PWActivityBase pwActivityBase) {
            baseRef = new WeakReference<>(pwActivityBase);
        }

        @Override
        public String getWorkerName() {
            return getDefaultTag();
        }

        @Override
        protected String getDefaultTag() {
            return R_TAG;
        }

        @Override
        public void doWork() {
            String threadName = Thread.currentThread().getName();

            setThreadName(getWorkerName());

            try {
                CLogger.debugTagged(R_TAG, "Refreshing menu state...");

                PWActivityBase baseActivity = null;

                if (null != baseRef) {
                    baseActivity = (PWActivityBase) baseRef.get();
                    // The reference is cleared right after it is read, so each instance acts on
                    // its activity at most once.
                    baseRef.clear();
                }

                // Skipped when the activity was collected, when cancelRunnables marked this worker
                // done, or when the activity is finishing.
                if ( ( null != baseActivity ) && (!isDone()) && (!baseActivity.isAboutToDie()) ) {
                    // this in turn will call onPrepareOptionsMenu()
                    baseActivity.invalidateOptionsMenu();

                    // now reconfigure action bar
                    baseActivity.setupActionBar();
                }

                baseRef = null;
                // The static slot is cleared even when the work was skipped, so the next
                // refreshActionBar can post a fresh runnable.
                setRefreshRunnable(null);
            }
            catch (final Exception ex) {
                CLogger.logWithPriority(R_TAG, Log.ERROR, "Problem in AB-RefreshRunnable", ex);
            }
            finally {
                // The original thread name is restored in finally, even if the refresh throws.
                restoreThreadName(threadName);
            }
        }
    }

}
