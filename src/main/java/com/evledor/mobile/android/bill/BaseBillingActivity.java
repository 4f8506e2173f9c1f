/*
 * Hosts the billing and account-details screen: onCreate sets the layout, fits the content around
 * the system bars, then runs setupScreen, whose fixed sequence of hooks lets subclasses add their
 * own setup before the account fields are filled from SettingsStore. A login check reports back
 * through onLoginResult, either from the login code or from the BillingTimer timeout via
 * onExpired. onLoginResult always hops to the main thread, stops the timer, lifts the wait screen
 * and then refreshes the account info or shows the login-failed dialog. Behaviour splits on
 * isSubclassed: only subclasses get the wait screen, purchase area and transaction tracking. When
 * finish() runs on the base class itself, it resets the product catalogue and reopens the account
 * activity.
 */
package com.evledor.mobile.android.bill;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evledor.client.account.LoginResult;
import com.evledor.client.account.LoginResultListener;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Tracking;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.AppRatingHelper;
import com.evledor.util.OkDialog;
import com.evledor.util.RevenueCatHelper;

import app.actionbar.ActionBarHelper;
import intercept.ActivityInterceptor;
import app.login.tasks.LoginTask;
import app.session.BillingTimer;

import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Activity base for billing screens; it is its own login-result listener, billing-timer listener
 * and activity interceptor.
 */
public class BaseBillingActivity extends AppCompatActivity implements LoginResultListener, BillingTimer.BillingListener, ActivityInterceptor {
    /**
     * One handler bound to the main looper, shared by all instances; code running on background
     * threads posts UI changes through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Keep
    private static final String TAG = "BBA";

    /**
     * onCreate stops early when the app's package name still begins with this prefix.
     */
    private static final String DEFAULT_PACKAGE_PREFIX = "com.example";

    /**
     * Seconds handed to BillingTimer.start before onExpired reports a login timeout.
     */
    private static final int LOGIN_TIMEOUT_SECS = 30;

    private static final String DIALOG_TAG = "dialog";
    /**
     * Request code put into the login-failed dialog's arguments under "requestCode".
     */
    private static final int CONFIRM_LOGIN_FAILED = 2010;

    protected volatile TextView accountValue;
    protected volatile TextView currentPackageValue;

    protected volatile TextView expiryValue;
    protected volatile TextView currentPackageLabel;
    protected volatile TextView expiryLabel;

    protected volatile LinearLayout expiryPair;
    private volatile LinearLayout purchaseArea;

    protected volatile View mainScreen;
    /**
     * Mirrors the wait state: it is set from the progress bar's visibility in the layout, then by
     * every applyWaitScreen call.
     */
    protected volatile boolean waitScreenShown;
    protected volatile ProgressBar waitProgress;

    /**
     * The one menu handler added to this activity as MenuHost; it is kept so that finish() can
     * remove exactly that instance.
     */
    private volatile MenuProvider menuProvider = null;

    /**
     * Guards startTracking and stopTracking, so that repeated calls start or stop transaction
     * observation only once.
     */
    private volatile boolean trackingStarted;

    private volatile AlertDialog dialog;

    /**
     * True if "this" is an instance of a subclass; false if it is BaseBillingActivity itself.
     */
    private volatile boolean isSubclassed;

    /**
     * The billing timer is reset as soon as the activity is constructed, before onCreate, so a
     * timer left from an earlier screen cannot expire into this one.
     */
    public BaseBillingActivity() {
        initBilling();

        dialog = null;
        // Only simple class names are compared, so a class counts as subclassed whenever its
        // simple name differs from "BaseBillingActivity".
        final String local = BaseBillingActivity.this.getClass().getSimpleName();
        isSubclassed = !getBaseSimpleName().equals(local);
    }

    /**
     * Menu callbacks for the action bar; only the home (up) button is handled.
     */
    private class MenuHandler implements MenuProvider {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
            // nothing
        }

        @Override
        public void onPrepareMenu(@NonNull Menu menu) {
            // nothing
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            // Handle the action bar options
            final int id = menuItem.getItemId();
            // The up arrow closes the screen through finish(), which also tidies the menu and, for
            // the base class, opens the account screen.
            if (android.R.id.home == id) {
                finish();
                return true;
            }
            // Returning false leaves every other item to other menu providers or to the activity.
            return false;
        }

        @Override
        public void onMenuClosed(@NonNull Menu menu) {
            // nothing
        }
    }

    private void initViews() {
        // get wait progress bar
        waitProgress = findWaitProgress();
        // The wait state starts as whatever visibility the layout gave the progress bar; with no
        // progress bar it is false.
        waitScreenShown = waitProgress != null && waitProgress.getVisibility() == View.VISIBLE;

        // locate the main screen content view
        mainScreen = findViewById(R.id.screen_main);
    }

    private void initBilling() {
        BillingTimer.reset();
    }

    private void setPurchaseAreaVisible(boolean doShow) {
        try {
            // The visibility change must happen on the UI thread; from any other thread the call
            // is logged and ignored, not posted.
            ThreadPreconditions.checkOnMainThread();
        } catch (Exception e) {
            CLogger.log(TAG, Log.ERROR, "showHidePurchaseAreanot called on GUI thread!");
            return;
        }

        if (purchaseArea != null) {
            purchaseArea.setVisibility(doShow ? View.VISIBLE : View.GONE);
        }
    }

    private void openAccountActivity() {
        final Intent detailIntent = LoginTask.createMenuIntent(this);
        // NEW_TASK together with CLEAR_TOP brings the account activity forward and clears any
        // activities stacked above it, instead of adding another copy.
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(detailIntent);
    }

    /**
     * Size the status bar overlay to the status bar height and give it the action bar colour.
     */
    private void updateStatusBarOverlay() {
        final View overlay = findStatusBarOverlay();
        if (overlay == null) {
            return;
        }

        // Example: with a 72 px status bar the overlay becomes 72 px tall, so it fills the band
        // behind the status bar in the action bar colour.
        int statusBarInset = getStatusBarInset();
        ViewGroup.LayoutParams layoutParams = overlay.getLayoutParams();
        layoutParams.height = statusBarInset;
        overlay.setLayoutParams(layoutParams);
        overlay.setBackgroundColor(ContextCompat.getColor(this, R.color.basebilling_actionbar_background));
    }

    public static void resetProductCatalogue() {
        // This clears the shared catalogue's entries, listener and recorded purchases, and sets
        // its state back to unknown, for every user of the singleton.
        ProductCatalogue.getInstance().reset();
    }

    private void clearMainScreen() {
        mainScreen = null;
    }

    private void dismissDialog() {
        // The dialog is dismissed only while it is showing, and the field is cleared in every case
        // so that a stale reference is not reused.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void clearMenuProvider() {
        menuProvider = null;
    }

    /**
     * The new handler is also stored in the menuProvider field, which removeMenuProviderSafely
     * later reads.
     */
    private MenuProvider createMenuProvider() {
        menuProvider = new MenuHandler();
        return menuProvider;
    }

    /**
     * Exactly one of the two views is visible: showing the wait screen hides the main content and
     * shows the progress bar, and hiding it does the reverse. Either view may be absent.
     */
    private void applyWaitScreen(boolean doShow) {
        if (mainScreen != null) {
            mainScreen.setVisibility(doShow ? View.GONE : View.VISIBLE);
        }
        if (waitProgress != null) {
            waitProgress.setVisibility(doShow ? View.VISIBLE : View.GONE);
        }
        waitScreenShown = doShow;
    }

    private void showLoginFailedDialog() {
        final String title = this.getResources().getString(R.string.dialog_billinglogincheck_failed_title);
        final String message = getLoginFailedMessage();

        // This local OkDialog is not stored in the dialog field, so dismissDialog does not close
        // it; the fragment manager holds it under the "login-failed" tag.
        final OkDialog dialog = new OkDialog();

        final Bundle args = new Bundle();
        args.putString("OKDialog.Title", title);
        args.putString("OKDialog.Message", message);
        args.putInt("requestCode", CONFIRM_LOGIN_FAILED);

        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), "login-failed");
    }

    private String getBaseSimpleName() {
        return BaseBillingActivity.class.getSimpleName();
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected
    ///////////////////////////////////////////////////////////////////////////

    protected static Handler getMainHandler() {
        return mainHandler;
    }

    private MenuHost getMenuHost() {
        return this;
    }

    private MenuProvider getMenuProvider() {
        return menuProvider;
    }

    /**
     * Reads the platform's navigation_bar_height dimension when it exists. Otherwise it converts a
     * fixed dp value, 42 when infer is set and 48 when not, by display density; at density 2.0, 48
     * dp gives 96 px. Any exception yields 0.
     */
    private int getNavigationBarInset(boolean infer) {
        float pixelValue;
        try {
            // try system resources
            Resources resources = getResources();
            int resourceId = resources.getIdentifier(
                    "navigation_bar_height",
                    "dimen",
                    "android");

            if (resourceId > 0) {
                pixelValue = getResources().getDimensionPixelSize(resourceId);
                return (int) pixelValue;
            }

            int offsetDp = infer ? 42 : 48;
            pixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    offsetDp, getResources().getDisplayMetrics());
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getNavBarHeightFromResource -- problem: ", e);
            return 0;
        }

        return (int) pixelValue;
    }

    private void hideSystemUi() {
        // Fallback for releases below API 30: lays out behind the navigation bar, hides it, and
        // with immersive-sticky lets a swipe show it for a moment.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Hide navigation bar (only)
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void hideNavigationBar() {
        // From API 30 the insets controller hides only the navigation bars, and a swipe brings
        // them back for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.navigationBars());

                insetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } else {
            hideSystemUi();
        }
    }

    /**
     * Forces the menu to be built again so that an added or removed provider takes effect; errors
     * are logged, not thrown.
     */
    private void invalidateMenuHost() {
        try {
            final MenuHost menuHost = getMenuHost();
            if (menuHost == null) {
                return;
            }
            menuHost.invalidateMenu();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "invalidateMenuHost -- problem: ", e);
        }
    }

    /**
     * Return true if this is an instance of a subclass; false for BaseBillingActivity itself.
     */
    private boolean isSubclassed() {
        return isSubclassed;
    }

    /**
     * Does nothing from API 35 on; below that it gives the status bar the colour of the given
     * colour resource.
     */
    private void setStatusBarColor(final Window window, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }

        window.setStatusBarColor(ContextCompat.getColor(window.getDecorView()
                        .getContext(), colorId));
    }

    private String getLoginFailedMessage() {
        final Resources resources = getResources();

        final String message = resources.getString(R.string.dialog_billinglogincheck_failed_body);
        final String suggestion = resources.getString(R.string.dialog_login_loginfailed_checkinternet);

        // The failure text and the connectivity hint are separated by a blank line.
        return message + "\n\n" + suggestion;
    }

    /**
     * Verify that the package name has been edited, i.e. does not start with "com.example".
     */
    private void checkPackageName() {
        // An unchanged sample package name is reported as a RuntimeException, which onCreate
        // catches before it sets any content.
        if (getPackageName().startsWith(DEFAULT_PACKAGE_PREFIX)) {
            throw new RuntimeException("Please change the sample's package name!");
        }
    }

    private void removeMenuProviderSafely() {

        // With no registered provider there is nothing to remove, so repeated calls such as a
        // second finish() return here.
        final MenuProvider menuProvider = getMenuProvider();
        if (menuProvider == null) {
            return;
        }

        try {
            // The field is cleared before removal, so even if removal throws, later calls see no
            // provider and do not try again.
            clearMenuProvider();    // first, after retrieving it, clear it

            final MenuHost menuHost = getMenuHost();
            if (menuHost == null) {
                return;
            }

            menuHost.removeMenuProvider(menuProvider);

            // The menu is rebuilt so the removed provider's items no longer appear.
            invalidateMenuHost();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "BBA.removeMenuProvider -- problem: ", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////////

    public void setWaitScreen(boolean doShow) {
        // On the UI thread the change is applied at once; from another thread it is posted to the
        // main handler and takes effect only after this call returns.
        if (AppUtils.isOnMainThread()) {
            // we are on UI thread
            applyWaitScreen(doShow);
        }
        else {
            final Handler handler = getMainHandler();
            if (handler == null) {
                CLogger.log(TAG, Log.WARN, "setWaitScreen -- handler was null. Exiting...");
                return;
            }

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The posted work runs later on the main thread; its exceptions are logged
                        // there because no caller is left to receive them.
                        applyWaitScreen(doShow);
                    }
                    catch (Exception e) {
                        CLogger.logWithPriority(TAG, Log.ERROR, "setWaitScreen -- problem: ", e);
                    }
                }
            };

            handler.post(runnable);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected
    ///////////////////////////////////////////////////////////////////////////


    protected void setupScreen(Bundle savedInstanceState) {
        // Order matters: rating prompts are held back while billing is shown (stopAppRating undoes
        // this in onDestroy), the action bar and menu come before the subclass hooks, and the
        // views are located only after onPreSetup and onBeforeViews.
        startAppRating();

        setupActionBar();

        // add custom menu handler; invalidate it
        setupMenu();

        onBeforeMenu();

        onPreSetup(savedInstanceState);

        onBeforeViews();

        initViews();

        // Only subclasses open with the wait screen; they are expected to lift it later, for
        // example through onLoginResult.
        if (isSubclassed()) {
            setWaitScreen(true);
        }

        // The billing TextView fields are first looked up below, so on first creation they are
        // still null while onSetupComplete runs.
        onSetupComplete();

        // hide the purchase area
        setPurchaseAreaVisible(false);

        findBillingViews();

        // Account-only screens skip the account refresh here; by default isAccountOnly is false.
        if (!isAccountOnly()) {
            refreshAccountInfo();
        }
    }

    @Override
    public boolean matchesActivity(AppCompatActivity activity) {
        return false;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Each field is null when the current layout has no view with that id; the update methods
     * check for null before writing.
     */
    protected void findBillingViews() {
        accountValue = (TextView) findViewById(R.id.b_account_value);

        currentPackageValue = (TextView) findViewById(R.id.b_currentpackage_value);

        expiryPair = (LinearLayout) findViewById(R.id.b_expiry_pair);
        expiryValue = (TextView) findViewById(R.id.b_expiry_value);
        expiryLabel = (TextView) findViewById(R.id.b_expiry_label);

        currentPackageLabel = (TextView) findViewById(R.id.b_currentpackage_label);
    }

    public void setupActionBar() {
        // The action bar gets this screen's title, no subtitle, and two flags set to true; the
        // last argument names the caller.
        ActionBarHelper.configure(
                this,
                getActionBarTitle(),
                "",
                true,
                true,
                "BBA.setupActionBar()"
        );

        CLogger.log(TAG, Log.ERROR, "BBA.setupActionBar - done");
    }


    protected void setupMenu() {
        // Assigning the result again here is what lets removeMenuProviderSafely find the provider
        // later.
        menuProvider = createMenuProvider();
        if (menuProvider == null) {
            return;
        }

        try {
            final MenuHost menuHost = getMenuHost();
            if (menuHost == null) {
                return;
            }

            menuHost.addMenuProvider(menuProvider);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "BBA.setupMenu -- problem: ", e);
        }
        finally {
            // The menu is invalidated in finally, so it is rebuilt even when adding the provider
            // fails.
            invalidateMenuHost();
        }
    }

    protected boolean isAccountOnly() {
        return false;
    }

    protected void onSetupComplete() {
        // no-op; for subclasses
    }

    @Override
    public void onStopped() {
    }

    protected void startTracking() {
        // only subclasses observe transactions
        if (isSubclassed() && !trackingStarted) {
            Tracking.startObservingTransactions();
            trackingStarted = true;
        }
    }


    @Override
    public void onLoginResult(LoginResult resultSource, boolean success, String errorMessage) {
        // A null error message is replaced with a placeholder so that the log line is still built;
        // the timeout path always passes null.
        if (errorMessage == null) {
            errorMessage = "-null-error-message-";
        }
        CLogger.log(TAG, Log.INFO, "BBA.onLoginResult -- login result: resultSource[" + resultSource + "]; success[" + success + "] ; errorMessage: " + errorMessage);

        final Handler handler = getMainHandler();
        if (handler == null) {
            CLogger.log(TAG, Log.WARN, "BBA.onLoginResult -- handler was null. Exiting...");
            return;
        }

        // The callback may arrive on any thread, such as the login task or the timer, so all of
        // the work is posted to the main handler.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The timer is stopped first so that a timeout cannot fire after a real result
                    // has been handled.
                    cancelWaitTimer();

                    // ensure that a dialog is not showing
                    dismissDialog();

                    // The wait screen is lifted only for subclasses, matching setupScreen, which
                    // shows it only for them.
                    if (isSubclassed()) {
                        setWaitScreen(false);
                    }

                    // Timeout is set only when the result came from onExpired, which always passes
                    // success as false.
                    final boolean timeout = (LoginResult.TIMEOUT == resultSource);

                    if (success) {
                        // A successful login reloads the account details from the settings before
                        // the purchase area is shown.
                        refreshAccountInfo();

                        if (isSubclassed()) {
                            setPurchaseAreaVisible(success);
                        }
                        else {
                            if (!shouldShowLoginFailed()) {
                                showLoginFailedDialog();
                            }

                        }
                    }
                    else {
                        // A failed login or a timeout, whose success is always false, shows the
                        // login-failed dialog.
                        if (timeout || !success) {
                            showLoginFailedDialog();
                        }
                    }

                }
                catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "BBA.onLoginResult -- problem: ", e);
                }
            }
        };

        handler.post(runnable);
    }

    protected void startWaitTimer() {
        try {
            // Registers this activity as the BillingListener, so onExpired handles the timeout
            // after LOGIN_TIMEOUT_SECS (30) seconds.
            BillingTimer.start(LOGIN_TIMEOUT_SECS, this);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "BBA.startWaitTimer -- problem: ", e);
        }
    }

    protected View findStatusBarOverlay() {
        return findViewById(R.id.status_bar_overlay);
    }

    protected void stopTracking() {
        if (isSubclassed() && trackingStarted) {
            Tracking.stopObservingTransactions();
            trackingStarted = false;
        }
    }

    protected void cancelWaitTimer() {
        BillingTimer.stop();
    }


    protected String getActionBarTitle() {
        return "Billing";
    }

    /**
     * Fills in the account email, the current package and the expiry text from SettingsStore; each
     * part is skipped when its TextView is missing from the layout.
     */
    public void updateAccountInfo() {
        SettingsStore ss = SettingsStore.getInstance();

        if (accountValue != null) {
            String accountName = ss.getUserEmail();
            if (accountName == null) {
                // A missing email is shown as "???" and not left blank.
                accountName = "???";
            }

            accountValue.setText(accountName);
        }

        if (currentPackageValue != null) {
            String packageDetails = null;

            boolean lookupEnabled = RevenueCatHelper.isRevenueCatEnabled();

            String basicLevel = getString(R.string.billing_subscription_level_free);

            String currentPackage = ss.getUserProduct();
            // A product name that begins with "MISSING" is treated the same as the default
            // product: an "unknown" text is shown, and when RevenueCat is enabled it is the
            // subscription wording, otherwise the package wording.
            boolean isPackageMissing = currentPackage.startsWith("MISSING");

            if (ss.isUserProductDefault() || isPackageMissing) {
                if (lookupEnabled) {
                    packageDetails = getString(R.string.billing_accountinfo_unknownsubscription);
                }
                else {
                    packageDetails = getString(R.string.billing_accountinfo_unknownpackage);
                }
            }
            else {
                packageDetails = StringUtils.capitalizeFirst(currentPackage);
            }

            if (packageDetails != null) {
                currentPackageValue.setText(packageDetails);
            }

            // The expiry text goes into the same local variable; from here on it holds what is
            // written to expiryValue.
            packageDetails = ss.getUserProductExpiry();

            if (!TextUtils.isEmpty(packageDetails)) {
                try {
                    // expiry text may end with a two-character marker: "#R" (auto-renew) or "#r" (no auto-renew)
                    if (packageDetails.startsWith("expires")) {
                        // Example: "expires 05/03/24#R" ends in marker "#R"; the marker is cut
                        // off, leaving "expires 05/03/24", and the tail becomes the auto-renew
                        // text. Text that starts with "expires" but has no marker is shown as is.
                        int markerIndex = packageDetails.length() - 2;
                        String marker = packageDetails.substring(markerIndex);
                        String tail = "";   // prep

                        if (marker.startsWith("#")) {
                            packageDetails = packageDetails.substring(0, markerIndex);
                            String token = marker.substring(1);

                            if ("R".equals(token)) {
                                tail = getString(R.string.billing_accountinfo_autorenew);
                            }
                            else if ("r".equals(token)) {
                                tail = getString(R.string.billing_accountinfo_no_autorenew);
                            }


                            // continue to format the prior date text
                            String[] parts = packageDetails.split("\\s+");
                            int partsCount = parts == null ? 0 : parts.length;

                            if (partsCount > 1) {
                                String filterResult = formatExpiryDate(parts[partsCount - 1]);
                                // When the date does not have three slash-separated parts,
                                // formatExpiryDate returns null and the text without the marker is
                                // kept.
                                if (filterResult != null) {
                                    packageDetails = filterResult;
                                }
                            }

                            packageDetails = packageDetails + tail;
                        }
                    }
                }
                catch (Exception e) {
                    // If parsing throws, the marker-stripped or original text is still written
                    // below.
                    CLogger.logWithPriority(TAG, Log.ERROR, "BBA.subUpdateAccountInfo -- problem: ", e);
                }


            }
            else {
                // An empty or null expiry means the user never subscribed, and the matching string
                // is shown.
                packageDetails = getString(R.string.billing_accountinfo_subs_never);
            }

            if (packageDetails != null) {
                if (expiryValue != null) {
                    expiryValue.setText(packageDetails);
                }
            }
        }
    }

    public void refreshAccountInfo() {
        boolean lookupEnabled = RevenueCatHelper.isRevenueCatEnabled();

        updateAccountInfo();

        if (currentPackageLabel != null) {
            // The label is replaced with fixed English text only when RevenueCat lookup is off;
            // otherwise the layout's own label stays.
            if (!lookupEnabled) {
                currentPackageLabel.setText("Current Package");
            }
        }
    }

    public boolean shouldShowLoginFailed() {
        return true;
    }

    protected void onBeforeViews() {
    }

    protected void onBeforeMenu() {
    }

    protected void onBeforeDestroy() {
    }

    protected void startAppRating() {
        final AppRatingHelper appRatingHelper = AppClient.getAppRatingHelper();
        if (appRatingHelper != null) {
            appRatingHelper.suppressRating();
        }
    }

    protected void stopAppRating() {
        final AppRatingHelper appRatingHelper = AppClient.getAppRatingHelper();
        if (appRatingHelper != null) {
            appRatingHelper.unsuppressRating();
        }

    }

    /**
     * Format a "d/M/y" date (two- or four-digit year) as "E d MMM yyyy" in the device locale;
     * returns null if the input does not have three parts.
     */
    protected String formatExpiryDate(String dateInput) {

        // Splits on "/" into day, month and year, in that order.
        String[] parts = dateInput.split("/");

        int partsCount = parts == null ? 0 : parts.length;
        if (3 != partsCount) {
            return null;
        }

        String monthDay = parts[0];
        String monthNum = parts[1];
        String shortYear = parts[2];

        String longYear;

        // Years that do not have exactly two digits, such as "2024", pass through unchanged;
        // two-digit years are parsed with pattern "yy", which maps them into 2000 to 2099, so "24"
        // becomes "2024".
        if (shortYear == null || 2 != shortYear.length()) {
            longYear = shortYear;
        }
        else {
            Year year = Year.parse(shortYear, DateTimeFormatter.ofPattern("yy"));
            longYear = year.toString();
        }

        // recreate using full length year as yyyy-MM-dd
        String recombined = String.format(Locale.US, "%s-%s-%s", longYear, monthNum, monthDay);

        int[] ymd = DateUtils2.parseDateParts(recombined);
        // Midnight UTC is used so that no time-zone shift can move the printed day.
        DateTime joda = new DateTime(ymd[0], ymd[1], ymd[2], 0, 0, DateTimeZone.UTC);

        Locale workerLocale = DateUtils2.getDeviceLocale();
        return DateTimeFormat.forPattern("E d MMM yyyy")
                .withLocale(workerLocale)
                .print(joda);
    }

    ///////////////////////////////////////////////////////////////////////////
    // override android.app.Activity
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void finish() {
        // The menu provider is removed before the activity finishes, so its handler is not left
        // registered.
        removeMenuProviderSafely();
        super.finish();

        // Only the plain base screen resets the shared catalogue and returns to the account
        // activity; subclasses simply close.
        if (!isSubclassed()) {
            resetProductCatalogue();
            openAccountActivity();
        }
    }

    protected int getContentId() {
        return R.id.billing_content;
    }

    protected int getLayoutId() {
        return R.layout.activity_accountdetails;
    }


    protected int getNavigationBarInsetOrHeight(boolean infer) {
        // Root insets are null until the decor view is attached, which is the case in onCreate, so
        // the resource-based height is used then.
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        if (windowInsets != null) {
            Insets navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // Only the bottom inset is used, because that is where the navigation bar sits.
            return navBarInsets.bottom;
        }

        // fall back to the resource-based height
        return getNavigationBarInset(infer);
    }

    protected int getStatusBarInset() {
        // Root insets are null until the decor view is attached; then the resource-based height is
        // used.
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        if (windowInsets != null) {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            return statusBarInsets.top;
        }

        // fall back to the resource-based height
        return getStatusBarHeight();
    }

    protected int getStatusBarHeight() {
        float pixelValue;
        try {
            // try system resources
            Resources resources = getResources();
            int resourceId = resources.getIdentifier(
                    "status_bar_height",
                    "dimen",
                    "android");
            if (resourceId > 0) {
                pixelValue = getResources().getDimensionPixelSize(resourceId);
                return (int) pixelValue;
            }

            // Fallback of 24 dp when the platform does not define the dimension; at density 3.0
            // this is 72 px. Any exception gives 0.
            pixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    24, getResources().getDisplayMetrics());
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getStatusBarHeightFromResource -- problem: ", e);
            return 0;
        }

        return (int) pixelValue;
    }

    ///////////////////////////////////////////////////////////////////////////
    // override AppCompatActivity
    ///////////////////////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A package name check that fails skips the rest of onCreate, so no layout is set and
            // setupScreen never runs.
            checkPackageName();
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "BBA.onCreate -- problem: ", e);
            return;
        }

        setContentView(getLayoutId());
        View mainContent = findContentView();

        // Below API 30 the content's top padding is increased by the sum of the status bar and
        // navigation bar heights; example: 72 + 126 px gives 198 px added to the top. From API 30
        // the window is set to fit the system bars itself.
        if (!(Build.VERSION_CODES.R <= Build.VERSION.SDK_INT)) {
            if (mainContent != null) {
                // pad the content below the system bars
                int statusBarInset = getStatusBarInset();
                int navigationBarInset = getNavigationBarInsetOrHeight(false);
                mainContent.setPadding(
                        mainContent.getPaddingLeft(),
                        statusBarInset + navigationBarInset,
                        mainContent.getPaddingRight(),
                        mainContent.getPaddingBottom()
                );
            }
        }
        else {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        }


        // The screen is set up only after the layout is set, because setupScreen looks up views by
        // id.
        setupScreen(savedInstanceState);


        hideNavigationBar();

        // The status bar overlay is sized after setup, using the same inset lookup as above.
        updateStatusBarOverlay();

        // Without the content view there is nothing to inset, so the insets listener and status
        // bar colour steps are skipped.
        if (mainContent == null) {
            CLogger.log(TAG, Log.ERROR, "BBA.onCreate -- problem; mainContent is null!");
            return;
        }

        // From API 34 the content is given margins equal to the system bar insets each time insets
        // are dispatched; below that only the status bar colour is set.
        if (Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT) {
            // apply the system bar insets as top and bottom margins
            ViewCompat.setOnApplyWindowInsetsListener(mainContent, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    ViewGroup.MarginLayoutParams lpc = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    lpc.topMargin = systemBarInsets.top;
                    lpc.bottomMargin = systemBarInsets.bottom;
                    v.setLayoutParams(lpc);
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });
        }
        else {
            final int savedColorId = R.color.basebilling_actionbar_background;
            setStatusBarColor(getWindow(), savedColorId);
        }
    }

    @Override
    public void onDestroy() {
        // The subclass hook runs first, while the views and state are still in place; then the
        // main screen reference is dropped and rating prompts are allowed again.
        CLogger.debugTagged(TAG, "Destroying helper.");

        onBeforeDestroy();

        clearMainScreen();

        stopAppRating();

        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // BillingTimer.BillingListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onExpired() {
        CLogger.log(TAG, Log.WARN, "waitTimerExpired -- " + "WaitTimer expired");

        // A timeout takes the same path as a real login result, so the timer's thread hands the
        // work to the main thread through onLoginResult.
        onLoginResult(LoginResult.TIMEOUT, false, null);
    }


    protected View findContentView() {
        return findViewById(getContentId());
    }

    /**
     * Returns null when the layout has no screen_wait view or that view is not a ProgressBar;
     * callers then skip the progress bar.
     */
    protected ProgressBar findWaitProgress() {
        View view = findViewById(R.id.screen_wait);
        if (!(view instanceof ProgressBar)) {
            return null;
        }

        final ProgressBar progressBar = (ProgressBar) view;
        return progressBar;
    }

    protected void onPreSetup(Bundle savedInstanceState) {
        // by default, no-op
    }

}
