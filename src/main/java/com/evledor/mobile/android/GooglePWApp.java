package com.evledor.mobile.android;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.evledor.mobile.android.locn.BaseLocnDelegate;
import com.evledor.mobile.android.locn.GoogleLocnDelegate;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.AppRatingHelper;
import com.evledor.util.AppsFlyerHelper;
import com.evledor.util.GoogleRatingHelper;
import com.evledor.util.RevenueCatHelper;

/**
 * Derived class specific to builds using Google API.
 */
public class GooglePWApp extends EvleDorApp {
    private static final String TAG = GooglePWApp.class.getSimpleName();

    /**
     * @return the result of configuring RevenueCat for the given app.
     */
    public static boolean isGoogleServicesReady(EvleDorApp pwApp) {
        // Readiness here depends solely on RevenueCat configuration.
        return RevenueCatHelper.configure2(pwApp);
    }

    @Override
    protected BaseLocnDelegate getLocationDelegate() {
        return GoogleLocnDelegate.getInstance();
    }

    @Override
    public boolean setupAppsFlyer() {
        return AppsFlyerHelper.initAppsFlyer(this);
    }

    /**
     * Initializes firebase, and logs the available Firebase configuration details
     * for the current firebase app to logcat.
     *
     * @return always {@code True}.
     */
    @Override
    public boolean setupFirebase() {
        final String extTag = TAG + ".onCreateFirebase -- ";

        // Any Firebase exception is caught and logged, never rethrown.
        try {
            FirebaseApp fbapp = FirebaseApp.initializeApp(this);

            if (fbapp != null) {
                FirebaseOptions fbOptions = fbapp.getOptions();

                // Logged at ERROR priority although this is the success path; the literal
                // backslash before the newline belongs to the message text.
                CLogger.log(TAG, Log.ERROR, extTag + "FirebaseOptions: \\\n" + (fbOptions == null ? "-null-firebaseoptions-" : fbOptions.toString()));
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, extTag + "problem with firebase: ", e);
        }

        // Always true, even when initialization throws or yields no app, so callers cannot detect
        // a Firebase failure from this result.
        return true;
    }

    /**
     * Configures RevenueCat and, when successful, refreshes the user's offerings.
     */
    @Override
    public boolean setupRevenueCat() {
        boolean bRevenueCat = isGoogleServicesReady(this);

        // Offerings are refreshed only after RevenueCat configured successfully; otherwise the
        // refresh is skipped.
        if (bRevenueCat) {
            AppClient.refreshUserOfferings();
        }

        return bRevenueCat;
    }

    @Override
    public AppRatingHelper getAppRatingHelper() {
        return GoogleRatingHelper.getInstance3();
    }
}
