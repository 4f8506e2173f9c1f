/*
 * Robolectric tests that drive the sail-routing options screen and the panes it opens, through the
 * SettingsScreens helpers. They type into rows, then read back the value SettingsManager stored
 * and the summary the row shows. Starting values are seeded with store before a screen opens. A
 * pane is opened by tapping its row on the options screen and launching the started intent of the
 * expected class over it. Values are stored as soon as they are entered, so the options screen
 * must be resumed before its row summaries show them. Graph options are reached from a menu page's
 * cog instead, and report the keys they changed in their result intent.
 */
package com.evledor.mobile.android.pref.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.DeviceConnectivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The comfort panes, motoring options and graph options store and range-check their values. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnectivity.class)
public class ComfortJobsTest {

    /**
     * Extra key under which the graph options screen's result intent carries the changed setting
     * keys as one string; the last test checks that both changed keys appear in it.
     */
    private static final String CHANGE_LIST = "com.evledor.pref.change.list";
    /**
     * Application context, used only to build the intents that open settings screens.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a setting straight into SettingsManager with source "test", without any screen, so a
     * test can set its starting state.
     */
    private static void store(String key, Object value) {
        SettingsManager.addSettingNatively(key, value, "test");
    }

    /** Sail routing options with comfort routing and its advanced panes switched on. */
    private SettingsBase comfortOptions() throws Exception {
        // Seeded before the screen opens, so the options screen is built with comfort routing and
        // the advanced comfort rows switched on.
        store("Routing_OptimiseFor", "comfort");
        store("Routing_OptimiseAdvancedEnabled", true);
        return SettingsScreens.open(new Intent(app, SailRoutingOptionsSettings.class));
    }

    /** Taps a pane row of the routing options and opens the pane it starts. */
    private static SettingsBase openPane(SettingsBase options, String row, Class<? extends Activity> pane) throws Exception {
        // A tap only starts the pane; started(pane) picks the started intent of that class, and
        // openOver launches it above the options screen.
        SettingsScreens.tap(options, row);
        return SettingsScreens.openOver(options, SettingsScreens.started(pane));
    }

    /** The avoid-roll pane stores a one-decimal value, pulls a negative one up to 0, and the routing row shows it. */
    @Test
    public void avoidRollIsStoredRangeCheckedAndShownOnTheRoutingRow() throws Exception {
        SettingsBase options = comfortOptions();
        SettingsBase roll = openPane(options, "comfort_avoidrollscreen", AvoidRollOptionsSettings.class);

        // "6.25" is cut to one decimal, 6.2 and not 6.3, and is held as a Double, so the summary
        // reads "6.2".
        SettingsScreens.enter(roll, "Routing_ComfortMaxRoll", "6.25");
        assertEquals(6.2, SettingsManager.getSetting("Routing_ComfortMaxRoll"));
        assertEquals("6.2", SettingsScreens.row(roll, "Routing_ComfortMaxRoll").getSummary());
        // A negative entry is not refused outright: it is pulled up to the minimum, so -3 stores
        // 0.0.
        SettingsScreens.enter(roll, "Routing_ComfortMaxRoll", "-3");
        assertEquals("refused below the minimum: set to it", 0.0, SettingsManager.getSetting("Routing_ComfortMaxRoll"));
        SettingsScreens.enter(roll, "Routing_ComfortMaxRoll", "7");
        // Leaving the pane gives RESULT_CANCELED even though values were stored, because each
        // entry is written at once and not handed back as a result.
        SettingsScreens.back(roll);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(roll).getResultCode());

        // The options row only shows the new value after a resume; 7 is shown as "7.0 >", with one
        // decimal and the row's " >" suffix.
        SettingsScreens.resume(options);
        assertEquals("7.0 >", SettingsScreens.row(options, "comfort_avoidrollscreen").getSummary());
    }

    /** A value changed and then changed back to the one the pane opened with is stored again. */
    @Test
    public void avoidRollChangedBackIsStored() throws Exception {
        // The pane opens with 5.0, so the final entry below restores the value it opened with.
        store("Routing_ComfortMaxRoll", 5.0);
        SettingsBase roll = openPane(comfortOptions(), "comfort_avoidrollscreen", AvoidRollOptionsSettings.class);
        SettingsScreens.enter(roll, "Routing_ComfortMaxRoll", "6");
        assertEquals(6.0, SettingsManager.getSetting("Routing_ComfortMaxRoll"));
        // Going back to the opening value is still written, so entries are not compared against
        // the value the pane opened with.
        SettingsScreens.enter(roll, "Routing_ComfortMaxRoll", "5");
        assertEquals(5.0, SettingsManager.getSetting("Routing_ComfortMaxRoll"));
    }

    /** The slamming and vertical-acceleration panes show their defaults and refuse negative values the same way. */
    @Test
    public void slammingAndVerticalAccelerationPanesRangeCheck() throws Exception {
        SettingsBase options = comfortOptions();
        // Defaults shown before any entry: 50.0 for slamming and 0.2 for vertical acceleration.
        assertEquals("50.0 >", SettingsScreens.row(options, "comfort_avoidslamincscreen").getSummary());
        assertEquals("0.2 >", SettingsScreens.row(options, "comfort_avoidvertaccscreen").getSummary());
        SettingsBase slam = openPane(options, "comfort_avoidslamincscreen", AvoidSlammingOptionsSettings.class);
        SettingsScreens.enter(slam, "Routing_ComfortMaxSlammingInc", "-12");
        // -12 is pulled up to 0.0, the same lower bound the roll pane uses.
        assertEquals(0.0, SettingsManager.getSetting("Routing_ComfortMaxSlammingInc"));
        // Back to the options screen and resume it before the next openPane, which taps a row on
        // that screen.
        SettingsScreens.back(slam);
        SettingsScreens.resume(options);
        SettingsBase vert = openPane(options, "comfort_avoidvertaccscreen", AvoidVertAccOptionsSettings.class);
        SettingsScreens.enter(vert, "Routing_ComfortMaxVerticalAcc", "0.35");
        // 0.35 becomes 0.3, so this pane also cuts to one decimal.
        assertEquals(0.3, SettingsManager.getSetting("Routing_ComfortMaxVerticalAcc"));
        SettingsScreens.enter(vert, "Routing_ComfortMaxVerticalAcc", "-0.5");
        assertEquals(0.0, SettingsManager.getSetting("Routing_ComfortMaxVerticalAcc"));
    }

    /** Motoring speeds show with the motoring box; a speed is stored, text that is no number is refused. */
    @Test
    public void motoringSpeedsFollowTheBoxAndRefuseNonNumbers() throws Exception {
        // Motoring starts switched off, so the speed rows start hidden.
        store("Routing_EnableMotoring", false);
        SettingsBase options = SettingsScreens.open(new Intent(app, SailRoutingOptionsSettings.class));
        SettingsBase motoring = openPane(options, "routing_motoring_edit", MotoringOptionsSettings.class);
        assertFalse(SettingsScreens.row(motoring, "Routing_MotoringBoatSpeed").isVisible());

        // Tapping the box stores TRUE at once and reveals both speed rows.
        SettingsScreens.tap(motoring, "Routing_EnableMotoring");
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("Routing_EnableMotoring"));
        assertTrue(SettingsScreens.row(motoring, "Routing_MotoringBoatSpeed").isVisible());
        assertTrue(SettingsScreens.row(motoring, "Routing_MotoringWindSpeed").isVisible());
        SettingsScreens.enter(motoring, "Routing_MotoringBoatSpeed", "7.5");
        assertEquals(7.5, SettingsManager.getSetting("Routing_MotoringBoatSpeed"));
        // "." cannot be parsed as a number, so the stored 7.5 and its "7.5" summary both stay.
        SettingsScreens.enter(motoring, "Routing_MotoringBoatSpeed", ".");
        assertEquals("not a number: kept", 7.5, SettingsManager.getSetting("Routing_MotoringBoatSpeed"));
        assertEquals("7.5", SettingsScreens.row(motoring, "Routing_MotoringBoatSpeed").getSummary());
    }

    /** Graph options from the Graphs page's cog store the length and the model box and report both. */
    @Test
    public void graphOptionsFromTheGraphsCogAreStoredAndReported() throws Exception {
        // The Graphs page comes from the menu; its cog starts GraphOptionsSettings for a result,
        // and the request is kept so that result can be fed back at the end.
        MenuActivity menu = MenuSession.toMenu();
        Activity page = RoutingOptionsJobsTest.openPage(menu, "Graphs");
        shadowOf(page).clickMenuItem(R.id.menu_settings_cog);
        Screens.settle(Duration.ofMillis(300));
        ShadowActivity.IntentForResult request = SettingsScreens.startedForResult(page, GraphOptionsSettings.class);
        SettingsBase graphs = SettingsScreens.openOver(page, request.intent);
        // Default forecast length, shown as "7 Day".
        assertEquals("7 Day", SettingsScreens.row(graphs, "Graphs_ForecastLength").getSummary());

        // The chosen length is stored as the string "1", not as a number.
        SettingsScreens.choose(graphs, "Graphs_ForecastLength", "1");
        assertEquals("1", SettingsManager.getSetting("Graphs_ForecastLength"));
        // The model box starts on, so tapping it stores FALSE.
        SettingsScreens.tap(graphs, "Graphs_ShowGFSandECMWF");
        assertEquals(Boolean.FALSE, SettingsManager.getSetting("Graphs_ShowGFSandECMWF"));
        SettingsScreens.back(graphs);
        // Unlike the roll pane, leaving with changes gives RESULT_OK, and the change list names
        // both keys.
        assertEquals(Activity.RESULT_OK, shadowOf(graphs).getResultCode());
        String changed = shadowOf(graphs).getResultIntent().getStringExtra(CHANGE_LIST);
        assertTrue(changed, changed.contains("Graphs_ForecastLength") && changed.contains("Graphs_ShowGFSandECMWF"));
        // Hands the result back to the Graphs page, as the system would after the settings screen
        // closes.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(graphs).getResultIntent());
    }
}
