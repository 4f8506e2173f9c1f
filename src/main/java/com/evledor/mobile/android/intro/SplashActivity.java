/*
 * Launch screen that waits until the needed permissions are granted and then routes the user
 * onward. proceedAfterPermissions only records the grant; navigation starts on the next onResume
 * that finds the flag set. onLoginResult then sends a valid session to the menu page and anything
 * else to the login screen, unless the activity is already finishing. Before that, onCreate stores
 * any deep link from the launching intent, and doSetup finishes the activity early when the
 * version name fails sanitizing.
 */
package com.evledor.mobile.android.intro;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.evledor.client.account.LoginResult;
import com.evledor.client.account.LoginResultListener;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.ForecastManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.SentryLogger;
import app.login.tasks.LoginTask;

/**
 * SplashActivity waits for the required permissions and then moves on to the client or the login screen.
 */
public class SplashActivity extends PWClientPermissionActivity implements LoginResultListener {
    private static final String TAG = SplashActivity.class.getSimpleName();

    private ImageView logoView;

    private boolean permissionGranted;

    private Thread splashThread = null;

    @Override
    public void onLoginResult(LoginResult loginResult, boolean doUpdate, String result) {
        // Results can arrive after the activity has started finishing; returning early keeps a
        // dying activity from opening new screens.
        if (isAboutToDie()) {
            return;
        }
        if (loginResult == LoginResult.VALID_SESSION) {
            LoginTask.startMenuPage(this);
        }
        else {
            launchLoginScreen();
        }
    }

    private static final int IMAGE_CLICK_THRESHOLD = 5;

    @Override
    protected void onCreateContent() {
        setContentView(R.layout.slides);
    }

    @Override
    protected void initActivity() {
        // The two try blocks are separate so that a failure in the base initialization does not
        // skip the device-strings wait and the forecast refresh reset.
        try {
            super.initActivity();
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "Problem in init() -- unable to setup Sentry", e);
        }

        try {
            EvleDorApp.startWaitForDeviceStrings();
            ForecastManager.resetRefreshState();
        } catch (Exception e) {
            // Sentry is used only after initialization has completed and Sentry is enabled;
            // otherwise the error goes to the local log.
            if (isInitDone() && SentryLogger.isSentryEnabled()) {
                SentryLogger.errorWithThrowable(TAG, "Problem in init()", e);
            }
            else {
                CLogger.errorWithThrowable(TAG, "Problem in init()", e);
            }
        }
    }

    @Override
    protected void prepareSetupResult() {
        super.prepareSetupResult();

        logoView = findViewById(R.id.s_logo);
        if (logoView != null) {
            logoView.setClickable(true);
        }
    }

    private void navigateOnward() {
        launchClientOrLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();   //always do the default handling first
        
        try {
            // Without a recorded grant nothing happens here; navigation waits for a later resume
            // after proceedAfterPermissions.
            if (permissionGranted) {
                startNavigation();
            }
            else {
                CLogger.log(TAG, Log.INFO, "onResume -- permissions not granted!");
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in onResume: ", e);
        }
        CLogger.debugTagged(TAG, getClassSimpleName() + ".onResume -- done.");
    }

    @Override
    protected void possiblyAddBackKeyForActivity() {
        // do nothing here
    }

    @Override
    protected void doSetup(boolean initialLoad) {
        CLogger.debugTagged(TAG, getClassSimpleName() + ".doSetup -- initialLoad? " + initialLoad);

        // An invalid version name ends setup: the activity is asked to finish and the base doSetup
        // is never reached.
        try {
            AppUtils.sanitizeVersionName();
        } catch (FragmentSetupException fse) {
            requestFinish();
            SentryLogger.warn(TAG, getResources().getString(R.string.error_invalid_versionname));
            return;
        }

        super.doSetup(initialLoad);
    }

    @Override
    protected void onStop() {
        super.onStop();   //always do the default handling first
        markCleanupDone();
    }

    @Override
    protected void proceedAfterPermissions() {
        // Only sets the flag; onResume reads it to decide whether to navigate.
        permissionGranted = true;
    }

    protected void startNavigation() {
        navigateOnward();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The deep link is taken from the intent before super.onCreate, so it is already pending
        // when base-class setup runs.
        setInsetsState(InsetsState.NONE);
        DeepLinkTarget dlt = parseDeepLink(getIntent());
        if (dlt != null) {
            setPendingDeepLink(dlt);
        }

        super.onCreate(savedInstanceState);
    }

}
