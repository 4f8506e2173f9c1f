/*
 * Opens this app's Play Store page as the app-rating action and records the outcome in the
 * inherited rating state. The single instance comes from getInstance3 and is built when the nested
 * holder class is first loaded; the constructor marks rating as supported at once. rateTheApp
 * first checks activityAllowsRating. It then tries the market: URI and falls back to the web URL
 * only when no app handles market:. Finally it moves the state to success or failure.
 */
package com.evledor.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;

/**
 * Rating helper of the Google Play build: the rating prompt opens the app's Play Store page.
 */
public class GoogleRatingHelper extends AppRatingHelper {
    private static final String TAG = "GoogleRatingHelper";

    private static final String MARKET_URI = "market://details?id=";
    private static final String PLAY_WEB_URI = "https://play.google.com/store/apps/details?id=";

    public GoogleRatingHelper() {
        super();
        setRatingState(RatingState.SUPPORTED);
    }

    @Override
    protected String getLogTag() { return "RatingHlpr.Google"; }

    private abstract static class Holder {
        private final static GoogleRatingHelper instance = new GoogleRatingHelper();
    }

    /**
     * The JVM initialises Holder on the first call only, so the instance is created lazily and
     * exactly once, with no explicit locking.
     */
    public static AppRatingHelper getInstance3() {
        return Holder.instance;
    }

    /**
     * Only a live (not finishing) activity can show the store page.
     */
    @Override
    public boolean activityAllowsRating(AppCompatActivity activity) {
        // A failed setup (isSetupFailed from the base class) blocks rating even for a live
        // activity.
        return (activity != null) && !activity.isFinishing() && !isSetupFailed();
    }

    /**
     * Opens the Play Store page of this app (the Play Store app, else the web page). Success moves
     * the next prompt 15 days ahead; a failure retries a day later.
     */
    @Override
    public void rateTheApp(PWFragmentActivityBase callerCtx) {
        String mthd = TAG + ".rateTheApp -- ";
        if (!activityAllowsRating(callerCtx)) {
            CLogger.log(getLogTag(), Log.WARN, mthd + "activity does not allow rating");
            setRatingState(RatingState.RATING_ERROR);
            return;
        }

        setRatingState(RatingState.RATING_INPROGRESS);
        String pkg = callerCtx.getPackageName();
        try {
            // The inner catch handles only a missing store app; any other exception, or one thrown
            // by the web fallback, reaches the outer catch and counts as a failure.
            try {
                callerCtx.startActivity(storeIntent(MARKET_URI + pkg));
            } catch (ActivityNotFoundException noStoreApp) {
                callerCtx.startActivity(storeIntent(PLAY_WEB_URI + pkg));
            }
            // Success here means an activity was started, not that the user actually rated.
            setRatingState(RatingState.RATING_SUCCESS);
            updateRatingCount();
        } catch (Exception e) {
            CLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem: ", e);
            setRatingState(RatingState.RATING_FAILURE);
            bumpRatingTime();
        }
    }

    private static Intent storeIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NO_HISTORY drops the store screen from the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }
}
