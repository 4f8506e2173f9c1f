/*
 * Checks the rating prompt end to end through the app's own sessions. afterPageLoad drives the
 * menu to a loaded page and reports any VIEW intent it started, and ratingInfo reads the stored
 * RatingInfo record. Because the methods run in name order over shared statics, a_ must still see
 * fewer than 8 launches before b_ writes a record of 7 and triggers a launch. b_'s last check
 * relies on the prompt it has just opened having reset the schedule.
 */
package com.evledor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.fcm.PushSession;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.pref.mgr.ClientDataManager;
import com.evledor.mobile.android.pref.mgr.dm.DataManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.webfrag.RequestSource;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The rate-the-app prompt: when a page has loaded, the Play Store page of the app opens if
 * the app wants a rating (8 launches of this build, 15 days since the first, or the retry date passed),
 * and not otherwise. The methods run in name order and share the app's statics.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingJobsTest {

    /** Opens a page from the menu and lets it finish loading; returns the store page it opened, if any. */
    private static Intent afterPageLoad() throws Exception {
        Activity page = MenuSession.open(PushSession.startToMenu(), "Overview");
        PushSession.pageFinished(page);
        // Drains every started activity rather than reading only the first, so a VIEW started
        // after other screens is still found; null when none was a VIEW.
        for (Intent started = shadowOf(page).getNextStartedActivity(); started != null; started = shadowOf(page).getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    private static JSONObject ratingInfo() {
        // Called only for its side effect before the read; the returned manager is dropped.
        ClientDataManager.getInstance2();
        return DataManager.getDataAsJSONObject("RatingInfo");
    }

    /** The first launches of a build: a loaded page opens no rating prompt. */
    @Test
    public void a_firstLaunchesDoNotPrompt() throws Exception {
        // Guards the order: this test only means something while the shared record is below 8
        // launches.
        assertTrue(ratingInfo().optInt("int_launchCount") < 8);
        assertNull(afterPageLoad());
    }

    /** The 8th launch of this build wants a rating: the next loaded page opens the app's store page, once. */
    @Test
    public void b_eighthLaunchOpensStorePageOnce() throws Exception {
        // as seven earlier launches of this build left it
        JSONObject seven = new JSONObject().put("int_launchCount", 7).put("int_ratingCount", 0)
                .put("date_firstLaunch", DateUtils2.unixNowUtc()).put("int_versionCode", AppUtils.getVersionCodeAsLong());
        DataManager.addData("RatingInfo", seven, 0, RequestSource.NATIVE, null);
        AppClient.getAppRatingHelper().appLaunched();    // what the app's start does (EvleDorApp.showAppRating)

        Intent prompt = afterPageLoad();
        assertNotNull("no store page opened", prompt);
        assertEquals("market://details?id=com.evledor.mobile.android", prompt.getDataString());
        JSONObject info = ratingInfo();
        assertEquals(1, info.getInt("int_ratingCount"));
        // Seconds to whole days. A rateAfter 15 days out, read 10 s later, gives 1295990 / 86400 =
        // 14 after integer division, so both 14 and 15 are accepted.
        long days = (info.getLong("date_rateAfter") - DateUtils2.unixNowUtc()) / 86400;
        assertTrue("next prompt in " + days + " days", days >= 14 && days <= 15);

        AppClient.getAppRatingHelper().appLaunched();    // the next launch: rated, not due again yet
        // The rating count is now 1 and rateAfter lies about two weeks ahead, so this launch opens
        // nothing.
        assertNull(afterPageLoad());
    }
}
