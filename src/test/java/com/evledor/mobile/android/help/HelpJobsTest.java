/*
 * One test drives the app to the menu and then reads Intercom's recorded calls to see what the
 * menu sends. It checks the login sent at start, that help rows do nothing before the login
 * completes, what each row presents afterwards, and that an unread count set on the client shows
 * as a badge on the Support row. callsSince slices the recorded list from a size taken before each
 * action, so calls made earlier don't enter the checks.
 */
package com.evledor.mobile.android.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.fcm.PushSession;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import io.intercom.android.sdk.Intercom;

/**
 * Help and support: the menu's Help Centre, Video Tutorials and Support rows reach the
 * support service (the Intercom stand-in records its calls); its unread count reaches the Support row.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    private static List<String> callsSince(int from) {
        List<String> calls = Intercom.getRecordedCalls();
        // from is a size read earlier, so the slice holds only the calls recorded since then.
        return calls.subList(from, calls.size());
    }

    /**
     * The menu logs the user in to the support service; until it answers, the rows open
     * nothing, then each opens its part of help; the service's unread count reaches the Support row
     * with the menu's next refresh.
     */
    @Test
    public void a_helpRowsReachIntercomAfterSupportLogin() throws Exception {
        MenuActivity menu = PushSession.startToMenu();
        String login = String.join("\n", Intercom.getRecordedCalls());
        assertTrue(login, login.contains("setUserJwt set"));
        assertTrue(login, login.contains("loginIdentifiedUser Registration{userId=evledor_"));
        assertTrue(login, login.contains("email=" + PushSession.EMAIL));

        int from = Intercom.getRecordedCalls().size();
        MenuSession.tapRow(menu, "HelpCentre");
        // An empty slice shows that the tap was ignored while the login was still pending.
        assertTrue(callsSince(from).toString(), callsSince(from).isEmpty());

        // The call must return true, which shows that the menu's login was waiting for an answer.
        assertTrue(Intercom.client().completePendingLogin(null));
        from = Intercom.getRecordedCalls().size();
        MenuSession.tapRow(menu, "HelpCentre");
        MenuSession.tapRow(menu, "VideoTutorials");
        MenuSession.tapRow(menu, "Support");
        assertEquals(List.of("presentContent HelpCenterCollections[1680721]",
                "presentContent HelpCenterCollections[10830457]", "present"), callsSince(from));

        Intercom.client().setUnreadConversationCount(3);
        Screens.settle(Duration.ofMillis(200));
        // The main looper's clock is moved on by 21 seconds so that the menu's next refresh, which
        // carries the count to the row, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // rowView scrolls the row into view and lays out the list, so the row's badge view exists
        // to be read.
        TextView badge = PushSession.rowView(menu, "Support").findViewById(R.id.mr_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
    }
}
