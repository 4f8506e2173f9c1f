/*
 * Decides when the app may ask for a rating by keeping one JSON record (launch count, rating
 * count, first-launch and next-prompt times in Unix seconds, build version code) under a single
 * DataManager key. appLaunched first checks that the store holds any keys, then has
 * updateLaunchCount bump or reset the record, rereads it and stores the verdict in a static flag
 * that rateNow returns. updateRatingCount and bumpRatingTime raise the rating count and push the
 * next-prompt time forward by 15 days or 1 day. Rating state, the want flag and the suppression
 * flag are static and shared by the singleton, and every read-and-rewrite of the record runs under
 * one static lock.
 */
package com.evledor.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.webfrag.RequestSource;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Helper for app ratings.
 */
public class AppRatingHelper {
    // Rating state
    private static RatingState ratingState;
    /**
     * Of these values, only NOT_SUPPORTED (constructor), SETUP_FAILED and RATING_ERROR (both in
     * appLaunched) are assigned in this class; SETUP_FAILED makes updateRatingCount and
     * bumpRatingTime return false at once.
     */
    @Keep
    public enum RatingState {
        SETUP_FAILED,
        NOT_SUPPORTED,   // Rating not enabled
        SUPPORTED,       // Rating is supported
        RATING_ERROR,    // Can't present rating
        RATING_INPROGRESS,
        RATING_SUCCESS,
        RATING_FAILURE
    }

    /**
     * Returns the simple class name, which logRatingInfo uses as the prefix of its dump line.
     */
    public  @Keep
    String getClassname() { return TAG; }
    protected String getLogTag() { return "RatingHlpr.App"; }

    private int getLogLevel() {
        return Log.VERBOSE;
    }

    // Logging switch
    private boolean isLoggingEnabled() {
        return true;
    }

    private static final String TAG = AppRatingHelper.class.getSimpleName();
    /**
     * Static, so every instance and every thread contends on the same monitor for the stored
     * record and the want flag.
     */
    private final static Object lock = new Object();  // prevent concurrency problems

    /**
     * Both date keys hold Unix seconds, written through DateUtils2.toUnixSeconds or unixNowUtc and
     * read back with dateTimeFromUnix.
     */
    private static final String DATE_RATEAFTER_KEY = "date_rateAfter";
    private static final String DATE_FIRSTLAUNCH_KEY = "date_firstLaunch";
    private static final String LAUNCH_COUNT_KEY = "int_launchCount";
    private static final String RATING_COUNT_KEY = "int_ratingCount";
    /**
     * Compared with the running build's version code on each launch; any mismatch replaces the
     * whole record with a fresh one.
     */
    private static final String VERSION_CODE_KEY = "int_versionCode";  // app version code, used to reset counts when new build introduced
    /**
     * The whole record is stored as one JSONObject under this key, so each update rewrites every
     * field together.
     */
    private static final String DM_RATING_KEY = "RatingInfo";

    /**
     * Static, and read or changed only through isRatingSuppressed, suppressRating and
     * unsuppressRating.
     */
    private static boolean ratingSuppressed = false;
    /**
     * Filled during class initialization from the getters below: 8 launches, 15 days after first
     * launch, 15 days after a rating, 1 day after a bump.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = getLaunchesUntilPrompt();
    private static final int DAYS_UNTIL_FIRST_PROMPT = getDaysUntilFirstPrompt();
    private static final int DAYS_UNTIL_NEXT_PROMPT = getDaysUntilNextPrompt();
    private static final int RETRY_DAYS_UNTIL_NEXT = getRetryDaysUntilNext();

    /**
     * Written only by setWantRating and read by rateNow, both while holding the lock; it stays
     * false until appLaunched runs.
     */
    private static boolean wantRating = false;

    /**
     * ratingState is static, so building any instance resets the shared state to NOT_SUPPORTED,
     * including clearing an earlier SETUP_FAILED.
     */
    public AppRatingHelper() {
        setRatingState(RatingState.NOT_SUPPORTED);
    }

    public static Context getContext() { return EvleDorApp.getAppContext(); }

    private static int getLaunchesUntilPrompt() { return 8; }
    private static int getDaysUntilFirstPrompt() { return 15; }
    private static int getDaysUntilNextPrompt() { return 15; }
    private static int getRetryDaysUntilNext() { return 1; }

    // Lazily created singleton holder
    private abstract static class AppRatingHelperHolder {
        /**
         * The holder class is initialized on the first getInstance call, and class initialization
         * runs once, so only one instance is built even when first calls race.
         */
        private final static AppRatingHelper instance = new AppRatingHelper();
        static AppRatingHelper getInstance() { return AppRatingHelperHolder.instance; }
    }

    public static AppRatingHelper getInstance() {
        return AppRatingHelperHolder.getInstance();
    }

    /**
     * Increments int_ratingCount and sets date_rateAfter to now plus 15 days, then saves; e.g. a
     * count of 1 becomes 2 and appLaunched reports no rating wanted for the next 15 days. Returns
     * true only when the save does not throw.
     */
    public boolean updateRatingCount() {
        String mthd = TAG + ".updateRatingCount -- ";

        if (isSetupFailed()) {
            CLogger.log(TAG, Log.ERROR, mthd + "not setup!");
            return false;
        }

        boolean ret = false;
        synchronized (lock) {
            try {
                CLogger.log(TAG, Log.VERBOSE, mthd + "Starting...");

                JSONObject jobjAppInfo = getCurrentRatingInfo();
                // An empty object means no record was stored or reading it failed, so nothing is
                // written rather than saving a record with only two fields.
                if (jobjAppInfo == null || jobjAppInfo.length() == 0) {
                    CLogger.log(getLogTag(), Log.ERROR, mthd + "failed to get rating info. Exiting!");
                    return false;
                }

                // update ratingCount
                try {
                    int currRatingCnt = jobjAppInfo.optInt(RATING_COUNT_KEY, 0);
                    jobjAppInfo.put(RATING_COUNT_KEY, ++currRatingCnt);
                } catch (Exception ex) {
                    SentryLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem updating 'ratingCount': ", ex);
                    return false;
                }

                // add next rating time
                try {
                    // Once saved, this date overrides the launch count in appLaunched until it has
                    // passed.
                    DateTime dtRateAfter = DateUtils2.now().plusDays(DAYS_UNTIL_NEXT_PROMPT);
                    jobjAppInfo.put(DATE_RATEAFTER_KEY, DateUtils2.toUnixSeconds(dtRateAfter));
                    if (isLoggingEnabled()) { CLogger.log(getLogTag(), getLogLevel(), mthd + "added 'date_rateAfter'"); }
                } catch (Exception ex) {
                    SentryLogger.logWithPriority(TAG, Log.ERROR, mthd + "problem adding 'rateAfter': ", ex);
                    return false;
                }

                try {
                    ClientDataManager.getInstance2();   // save new date in DM
                    DataManager.addData(DM_RATING_KEY, jobjAppInfo, 0, RequestSource.NATIVE, null);

                    ret = true;  // SUCCESS
                } catch (Exception ex) {
                    SentryLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem saving rating change to DM: ", ex);
                }

            } catch (Exception ex) {
                SentryLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem: ", ex);
            } finally {
                // Runs on the early returns above as well, so failures also log "Done; false" and
                // a dump of the stored record.
                if (isLoggingEnabled()) {
                    CLogger.log(getLogTag(), getLogLevel(), mthd + "Done; " + ret);
                    logRatingInfo();
                }
            }
        }

        return ret;
    }

    /**
     * Same steps as updateRatingCount, including the rating-count increment, but the next prompt
     * is due after 1 day instead of 15; e.g. bumping now makes appLaunched want a rating again on
     * launches made more than a day later.
     */
    public boolean bumpRatingTime() {
        String mthd = TAG + ".bumpRatingTime -- ";
        if (isSetupFailed()) {
            CLogger.log(TAG, Log.ERROR, mthd + "not setup!");
            return false;
        }

        boolean ret = false;
        synchronized (lock) {
            try {
                CLogger.log(TAG, Log.VERBOSE, mthd + "Starting...");

                JSONObject jobjAppInfo = getCurrentRatingInfo();
                if (jobjAppInfo == null || jobjAppInfo.length() == 0) {
                    CLogger.log(getLogTag(), Log.ERROR, mthd + "failed to get rating info. Exiting!");
                    return false;
                }

                // update ratingCount
                try {
                    int currRatingCnt = jobjAppInfo.optInt(RATING_COUNT_KEY, 0);
                    jobjAppInfo.put(RATING_COUNT_KEY, ++currRatingCnt);
                } catch (Exception ex) {
                    SentryLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem updating 'ratingCount': ", ex);
                    return false;
                }

                // add next rating time
                try {
                    DateTime dtRateAfter = DateUtils2.now().plusDays(RETRY_DAYS_UNTIL_NEXT);   // only bump by the retry interval
                    jobjAppInfo.put(DATE_RATEAFTER_KEY, DateUtils2.toUnixSeconds(dtRateAfter));
                } catch (Exception ex) {
                    SentryLogger.logWithPriority(TAG, Log.ERROR, mthd + "problem adding 'rateAfter': ", ex);
                    return false;
                }

                try {
                    ClientDataManager.getInstance2();   // save new date in DM
                    DataManager.addData(DM_RATING_KEY, jobjAppInfo, 0, RequestSource.NATIVE, null);

                    ret = true;  // SUCCESS
                } catch (Exception ex) {
                    SentryLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem saving rating change to DM: ", ex);
                }

            } catch (Exception ex) {
                SentryLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem: ", ex);
            } finally {
                if (isLoggingEnabled()) {
                    CLogger.log(getLogTag(), getLogLevel(), mthd + "Done; " + ret);
                    logRatingInfo();
                }
            }
        }

        return ret;
    }

    /**
     * Throws UnsupportedOperationException for every call, whatever the argument.
     */
    public void rateTheApp(PWFragmentActivityBase callerCtx) {
        String mthd = TAG + ".rateTheApp -- ";
        String err = mthd + "not supported for this build";
        throw new UnsupportedOperationException(err);
    }

    public boolean isRatingSuppressed() {
        return ratingSuppressed;
    }

    public void suppressRating() { ratingSuppressed = true; }

    public void unsuppressRating() {
        ratingSuppressed = false;
    }

    /**
     * Sets the want flag from, in order, the launch count and then either the saved rateAfter date
     * or, when no date is saved, the first-launch age; the later check can override the earlier
     * one.
     */
    public void appLaunched() {
        // Get AppInfo from DM (create if not exist) to determine if it is time to rate the app
        // DM contents example:     {"date_firstLaunch":1590637581,"int_ratingCount":1,"int_versionCode":384,"date_rateAfter":1592433166,"int_launchCount":3}
        String mthd = TAG + ".appLaunched -- ";
        // Copied into the static flag by the finally block, so whatever value this holds when the
        // try exits becomes the published result.
        boolean setWantRating = false;

        synchronized (lock) {
            // Check DM liveness
            try {
                ClientDataManager dm = ClientDataManager.getInstance2();
                // A store with zero keys is taken as not connected; SETUP_FAILED then blocks
                // updateRatingCount and bumpRatingTime. The throw is caught just below, so the
                // method returns without changing the want flag.
                if (dm.getKeyCount() == 0) {  // This is how to find out if DM connected
                    setRatingState(RatingState.SETUP_FAILED);
                    throw new IllegalStateException(mthd + "DM appears empty? " + TAG + " setup failed!");
                }
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, mthd + "problem: ", ex);
                return;
            }

            // Determine if want rating
            try {
                // update launch count
                if (!updateLaunchCount()) {
                    CLogger.log(TAG, Log.ERROR, mthd + "failed to updated launch count!");
                    // This return still passes through the finally block below, which publishes
                    // false because the local flag has not been set yet.
                    setRatingState(RatingState.RATING_ERROR);
                    return; // don't know if we can ask...
                }

                // Read again because updateLaunchCount has just saved the incremented or reset
                // record.
                JSONObject jobjAppInfo = getCurrentRatingInfo();
                // Check 'launches'
                long nLaunchCnt = jobjAppInfo.optInt(LAUNCH_COUNT_KEY, 1);
                // E.g. a saved count of 8 wants a rating and 7 does not; after a build change the
                // count restarts at 1.
                if (nLaunchCnt >= LAUNCHES_UNTIL_PROMPT) {
                    if (isLoggingEnabled()) {
                        CLogger.log(getLogTag(), getLogLevel(), mthd + "launch_count => wantRating");
                    }
                    setWantRating = true;
                } else {
                    setWantRating = false;
                }

                // Check "rateAfter" date, if set
                long nRateAfter = jobjAppInfo.optLong(DATE_RATEAFTER_KEY, 0);
                // A saved date decides alone: with 12 launches but date_rateAfter tomorrow the
                // result is false, and with 2 launches and a date in the past it is true.
                if (0 != nRateAfter) {
                    DateTime dtRateAfter = DateUtils2.dateTimeFromUnix(nRateAfter);
                    if (dtRateAfter.isBeforeNow()) {   // time to rate?
                        if (isLoggingEnabled()) { CLogger.log(getLogTag(), getLogLevel(), mthd + "dtRateAfter => wantRating"); }
                        setWantRating = true;   // yes, if due
                    } else {
                        if (isLoggingEnabled()) { CLogger.log(getLogTag(), getLogLevel(), mthd + "dtRateAfter => (wantRating reset)"); }
                        setWantRating = false; // not due yet, regardless of launch count
                    }
                } else {
                    // Check for time since first launch
                    DateTime dtFirstLaunch = DateUtils2.dateTimeFromUnix(jobjAppInfo.optLong(DATE_FIRSTLAUNCH_KEY, DateUtils2.unixNowUtc()));
                    // Only reached before any rating or bump has saved a date; e.g. a first launch
                    // 16 days ago wants a rating even at 3 launches. A missing first-launch time
                    // defaults to now, which is never due.
                    if (dtFirstLaunch.plusDays(DAYS_UNTIL_FIRST_PROMPT).isBeforeNow()) {
                        if (isLoggingEnabled()) { CLogger.log(getLogTag(), getLogLevel(), mthd + "firstLaunch => wantRating"); }
                        setWantRating = true;
                    }
                }
            } catch (Exception ex) {
                // The finally block still publishes the value decided before the failure.
                SentryLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem determining if we want a rating...", ex);
            } finally {
                if (isLoggingEnabled()) {
                    CLogger.log(getLogTag(), getLogLevel(), mthd + "wantRating now: " + setWantRating);
                }

                setWantRating(setWantRating); // move flag
            }
        }
    }

    /**
     * Never returns null: a missing key or a thrown exception yields a new empty object, which
     * callers treat as "no record". It takes no lock itself; each caller already holds it.
     */
    private JSONObject getCurrentRatingInfo() {
        String mthd = TAG + ".getCurrentRatingInfo -- ";
        JSONObject jobj = null;    // rating data
        try {
            ClientDataManager.getInstance2();
            jobj = DataManager.getDataAsJSONObject(DM_RATING_KEY);
        } catch(Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, mthd + "problem: ", ex);
        } finally {
            if (null == jobj) {  // caller expects good data
                jobj = new JSONObject();
            }
        }

        return jobj;
    }

    /**
     * Increments the stored launch count, or replaces the record with a fresh one (launch count 1,
     * no rateAfter) when none exists or the build changed, then saves. E.g.
     * {"int_launchCount":3,"int_versionCode":384} under build 384 becomes 4; under build 385 it
     * becomes a new record with count 1.
     */
    private boolean updateLaunchCount() {
        String mthd = TAG + ".updateLaunchCount -- ";
        // A false result here makes appLaunched set RATING_ERROR.
        if (null == getContext()) {
            CLogger.log(TAG, Log.ERROR, mthd + "context cannot be null!");
            return false;
        }

        long nAppVer = AppUtils.getVersionCodeAsLong(); // build

        // get launch count and update
        boolean bResetData = false;   // default to not reset, update

        // STEP 1: does user have any rating info?
        JSONObject jobjAppInfo = getCurrentRatingInfo();
        if (null == jobjAppInfo || 0 == jobjAppInfo.length()) {
            CLogger.log(getLogTag(), getLogLevel(), mthd + "rating info was empty!?");
            // The fresh record already counts this launch as 1, so the reset flag skips the
            // increment in step 3.
            jobjAppInfo = createRatingInfo();
            bResetData = true;
        }

        // STEP 2: check if app version same. If not reset.
        long nSavedAppVer = (null == jobjAppInfo) ? (-1) : jobjAppInfo.optInt(VERSION_CODE_KEY, 0);
        // A record just created above carries the current version code, so it is not reset a
        // second time.
        if (nAppVer != nSavedAppVer) {
            // Build has changed. Reset data
            jobjAppInfo = createRatingInfo();
            bResetData = true;
        }

        // STEP 3: update launch count
        if (!bResetData) {
            // A record without a launch count is taken as 1, so it is saved as 2.
            int nLaunchCount = (null == jobjAppInfo) ? 0 : jobjAppInfo.optInt(LAUNCH_COUNT_KEY, 1);
            int nNewLaunchCount = ++nLaunchCount;
            try {
                jobjAppInfo.put(LAUNCH_COUNT_KEY, nNewLaunchCount);
            } catch (Exception PossibleException) {
                SentryLogger.logWithPriority(TAG, Log.ERROR, mthd + "problem incrementing launch count: ", PossibleException);
                return false;
            }
        }

        // STEP 4: save state (DM)
        try {
            ClientDataManager.getInstance2();   // save new date in DM
            // Saved in both cases, fresh record or incremented count.
            DataManager.addData(DM_RATING_KEY, jobjAppInfo, 0,RequestSource.NATIVE, null);
        } catch (Exception ex) {
            CLogger.logWithPriority(getLogTag(), Log.ERROR, mthd + "problem updating rating info: ", ex);
            return false;
        } finally {
            // Runs after a failed save too, so the dump then shows whatever the store still holds.
            if (isLoggingEnabled()) {
                CLogger.log(getLogTag(), getLogLevel(), mthd + "rating info updated to ...");
                logRatingInfo();
            }
        }

        return true;
    }

    public void logRatingInfo() {
        String mthd = TAG + ".logRatingInfo -- ";

        // Java monitors are reentrant, so calls from methods already holding this lock do not
        // block here.
        synchronized (lock) {
            CLogger.log(TAG, Log.VERBOSE, mthd + "Starting...");
            JSONObject jobjAppInfo = getCurrentRatingInfo();

            String msg = "-null-";
            if (null != jobjAppInfo) {
                msg = jobjAppInfo.toString();
            }
            if (isLoggingEnabled()) { CLogger.log(getLogTag(), Log.VERBOSE, getClassname() + " -- " + msg); }
        }
    }

    /**
     * Builds launch count 1, rating count 0, first launch now and the current version code; with
     * no date_rateAfter, appLaunched takes the first-launch path. With no context an empty object
     * is returned.
     */
    private static JSONObject createRatingInfo() {
        String mthd = TAG + ".createRoutingInfo -- ";
        JSONObject jobjAppInfo = new JSONObject();

        if (null == getContext()) {
            CLogger.log(TAG, Log.ERROR, mthd + "context cannot be null. Breaks version number stuff");
            return jobjAppInfo;
        }

        // create new and reset
        long nAppVer = AppUtils.getVersionCodeAsLong();
        jobjAppInfo = makeRatingInfoObject(1, 0, DateUtils2.unixNowUtc(), nAppVer);
        return jobjAppInfo;
    }

    /**
     * If a put throws, the error is logged and the object is returned with only the fields set
     * before it.
     */
    private static JSONObject makeRatingInfoObject(int nLaunchCount, int nRatingCnt, long nFirstLaunchTime, long nAppVer) {
        //{"date_firstLaunch":1590637581,"int_ratingCount":1,"int_versionCode":384,"date_rateAfter":1592433166,"int_launchCount":3}
        JSONObject jsonInfo = new JSONObject();
        try {
            jsonInfo.put(LAUNCH_COUNT_KEY, nLaunchCount);
            jsonInfo.put(RATING_COUNT_KEY, nRatingCnt);
            jsonInfo.put(DATE_FIRSTLAUNCH_KEY, nFirstLaunchTime);
            jsonInfo.put(VERSION_CODE_KEY, nAppVer);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "makeRatingInfoObject -- problem: ", ex);
        }
        return jsonInfo;
    }

    /**
     * Returns false for any activity, logging a warning on each call.
     */
    public boolean activityAllowsRating(AppCompatActivity activity) {
        String logTag = getClassname() + ".activityAllowsRating -- ";
        boolean ret = false;
        if (isLoggingEnabled()) { CLogger.log(getLogTag(), Log.WARN, logTag + "returning false"); }
        return ret;
    }

    /**
     * Reports the flag last published by appLaunched, reading it under the lock that setWantRating
     * writes it under.
     */
    public boolean rateNow() {
        String mthd = TAG + ".rateNow -- ";
        boolean ret;
        synchronized (lock) {
            if (isLoggingEnabled()) {
                CLogger.log(getLogTag(), getLogLevel(), mthd + AppRatingHelper.wantRating);
            }
            ret = AppRatingHelper.wantRating;
        }

        return ret;
    }

    public RatingState getRatingState() {
        return AppRatingHelper.ratingState;
    }

    /**
     * Not synchronized; the field is static, so the new state is seen through every instance.
     */
    public void setRatingState(RatingState state) {
        AppRatingHelper.ratingState = state;
    }

    public boolean isSetupFailed() {
        return (getRatingState() == RatingState.SETUP_FAILED);
    }

    /**
     * Takes the lock to write the shared flag that rateNow reads.
     */
    protected void setWantRating(boolean flag) {
        String mthd = TAG + ".setWantRating -- ";
        synchronized (lock) {
            wantRating = flag;
            if (isLoggingEnabled()) {
                CLogger.log(getLogTag(), getLogLevel(), mthd + "set to: " + AppRatingHelper.wantRating);
            }
        }
    }
}
