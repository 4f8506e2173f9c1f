/*
 * Tests the routing and planning options screens. It covers opening them from a content page's
 * cog, which rows each of the four modes builds, how rows enable as their switches change, and how
 * a change reaches the caller. openPage is shared with the comfort tests: it taps a menu row,
 * opens the content page started for a result, completes its load by hand and turns on its cog
 * through the page bridge. Options screens list changed keys in the CHANGE_LIST extra of their
 * result. A sub-screen opened over a parent returns cancelled, and its change shows up in the
 * parent's result instead.
 */
package com.evledor.mobile.android.pref.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.evledor.client.pref.gui.DPForecastModelsOptionsSettings;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.DeviceConnectivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.xweb.ContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** Routing options from a content page's cog; the forecast-model chooser's changes reach its parent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnectivity.class)
public class RoutingOptionsJobsTest {

    private static final String CHANGE_LIST = "com.evledor.pref.change.list";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a page from the menu; the page finishes loading and enables its settings cog through the bridge. */
    static Activity openPage(MenuActivity menu, String id) throws Exception {
        MenuSession.tapRow(menu, id);
        // The page is opened from the intent the menu started for a result.
        Activity page = SettingsScreens.open(SettingsScreens.startedForResult(menu, ContentActivity.class, id).intent);
        WebView web = Screens.webView(page);
        // The finish callback is called by hand with the last loaded address, so the page's
        // after-load handling runs even though no real page loads here.
        web.getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Screens.settle(Duration.ofMillis(300));
        // The bridge call passes a JSON array of key and value and sets App_EnableSettings the way
        // page script would; the cog click in the tests depends on it.
        Screens.callBridge(web, "setSetting", "[\"App_EnableSettings\",true]");
        Screens.settle(Duration.ofMillis(300));
        return page;
    }

    private static void store(String key, Object value) {
        SettingsManager.addSettingNatively(key, value, "test");
    }

    /** The cog opens the routing options; rows show the stored settings, a change is stored and reported. */
    @Test
    public void cogOpensRoutingOptionsShowingAndStoringSettings() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        // Values are stored before the page opens so the options screen reads them when built; the
        // long 5 is shown as "5m".
        store("Routing_DepthAvoidance", 5L);
        store("Routing_EnableTidalCurrents", false);
        store("Routing_OceanCurrentsSource", "hycom");
        Activity page = openPage(menu, "SailPlanner");
        shadowOf(page).clickMenuItem(R.id.menu_settings_cog);
        Screens.settle(Duration.ofMillis(300));
        ShadowActivity.IntentForResult request = SettingsScreens.startedForResult(page, SailPlanningOptionsSettings.class);
        SettingsBase options = SettingsScreens.openOver(page, request.intent);

        assertEquals("5m", SettingsScreens.row(options, "Routing_DepthAvoidance").getSummary());
        Preference model = SettingsScreens.row(options, "Routing_OceanCurrentsSource");
        assertEquals("HyCom", model.getSummary());
        // Tidal currents are off, so the model row is disabled; ticking the currents box below
        // enables it.
        assertFalse("the model follows the currents box", model.isEnabled());
        SettingsScreens.tap(options, "Routing_EnableTidalCurrents");
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("Routing_EnableTidalCurrents"));
        assertTrue(model.isEnabled());
        SettingsScreens.choose(options, "Routing_DepthAvoidance", "10");
        // Choosing "10" stores the long 10, not the string.
        assertEquals(10L, SettingsManager.getSetting("Routing_DepthAvoidance"));

        SettingsScreens.back(options);
        // Back from a changed screen gives RESULT_OK with both changed keys listed.
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        String changed = shadowOf(options).getResultIntent().getStringExtra(CHANGE_LIST);
        assertTrue(changed, changed.contains("Routing_EnableTidalCurrents") && changed.contains("Routing_DepthAvoidance"));
        // Handing the result to the page runs its result handling.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
    }

    /** A row without a mapping of its own (Sail Routing) loads its own page, and its cog opens its own options. */
    @Test
    public void sailRoutingRowLoadsItsPageAndOptions() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        Activity page = openPage(menu, "SailRouting");
        // The loaded address is the test server name followed by the remapped path for the
        // SailRouting key.
        assertEquals(Consts.getTestServerName() + UrlMapHelper.remapUrl("SailRouting"), shadowOf(Screens.webView(page)).getLastLoadedUrl());
        shadowOf(page).clickMenuItem(R.id.menu_settings_cog);
        Screens.settle(Duration.ofMillis(300));
        // Fails unless the cog started the sail routing options for a result.
        SettingsScreens.startedForResult(page, SailRoutingOptionsSettings.class);
    }

    /** Comfort rows follow "optimise for" and the advanced box; TWS/TWD follow the advanced-adjustments box. */
    @Test
    public void dependentRowsFollowTheirSwitches() throws Exception {
        store("Routing_OptimiseFor", "time");
        store("Routing_OptimiseAdvancedEnabled", false);
        store("Routing_AdvancedAdjustmentsEnabled", false);
        SettingsBase options = SettingsScreens.open(new Intent(app, SailRoutingOptionsSettings.class));
        String[] children = {"comfort_avoidrollscreen", "comfort_avoidvertaccscreen", "comfort_avoidslamincscreen", "comfort_advancednote"};
        // With "time" and both boxes off, the advanced box and all comfort rows start disabled.
        assertFalse(SettingsScreens.row(options, "Routing_OptimiseAdvancedEnabled").isEnabled());
        for (String key : children) {
            assertFalse(key, SettingsScreens.row(options, key).isEnabled());
        }
        SettingsScreens.choose(options, "Routing_OptimiseFor", "comfort");
        assertEquals("comfort", SettingsManager.getSetting("Routing_OptimiseFor"));
        assertTrue(SettingsScreens.row(options, "Routing_OptimiseAdvancedEnabled").isEnabled());
        // Choosing comfort enables the advanced box but not the comfort panes, which also need
        // that box ticked.
        assertFalse(SettingsScreens.row(options, "comfort_avoidrollscreen").isEnabled());
        SettingsScreens.tap(options, "Routing_OptimiseAdvancedEnabled");
        for (String key : children) {
            assertTrue(key, SettingsScreens.row(options, key).isEnabled());
        }
        // The default roll is shown with one decimal and an arrow.
        assertEquals("4.0 >", SettingsScreens.row(options, "comfort_avoidrollscreen").getSummary());

        // The TWS and TWD rows stay disabled until advanced adjustments are ticked.
        assertFalse(SettingsScreens.row(options, "Routing_TwsScaling").isEnabled());
        SettingsScreens.tap(options, "Routing_AdvancedAdjustmentsEnabled");
        assertTrue(SettingsScreens.row(options, "Routing_TwsScaling").isEnabled());
        assertTrue(SettingsScreens.row(options, "Routing_TwdAdjustment").isEnabled());
    }

    /** Each routing mode builds its own rows: boat screens by sail/power, optimisation, models and advanced rows by mode. */
    @Test
    public void eachModeShowsItsOwnRows() throws Exception {
        // All four screens are open at once, and each builds its rows from its own class.
        SettingsBase sr = SettingsScreens.open(new Intent(app, SailRoutingOptionsSettings.class));
        SettingsBase pr = SettingsScreens.open(new Intent(app, PowerRoutingOptionsSettings.class));
        SettingsBase sp = SettingsScreens.open(new Intent(app, SailPlanningOptionsSettings.class));
        SettingsBase pp = SettingsScreens.open(new Intent(app, PowerPlanningOptionsSettings.class));
        String[] keys = {"routing_sailsettings_edit", "routing_motoring_edit", "routing_powersettings_edit",
                "routing_optimizeroute_category", "dp_forecastmodels_edit", "routing_advancedsettings_category"};
        // Read against keys: sail routing has sail and motoring screens, optimisation and advanced
        // rows, but no power screen or model chooser. Power routing has only the power screen and
        // optimisation. Sail planning drops optimisation and adds the model chooser. Power
        // planning has the power screen, optimisation and models.
        assertEquals("[true, true, false, true, false, true]", present(sr, keys));
        assertEquals("[false, false, true, true, false, false]", present(pr, keys));
        assertEquals("[true, true, false, false, true, true]", present(sp, keys));
        assertEquals("[false, false, true, true, true, false]", present(pp, keys));
        // Power routing offers fuel and comfort, while sail routing offers time and comfort.
        assertEquals("[Min. Fuel Consumption, Comfort]", Arrays.toString(((ListPreference) SettingsScreens.row(pr, "Routing_OptimiseFor")).getEntries()));
        assertEquals("[Fastest Time, Comfort]", Arrays.toString(((ListPreference) SettingsScreens.row(sr, "Routing_OptimiseFor")).getEntries()));
    }

    /**
     * Returns, in key order, whether each key is a row on the screen, as a string such as "[true,
     * false]", so one assert compares a whole mode.
     */
    private static String present(SettingsBase screen, String[] keys) {
        boolean[] found = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            found[i] = screen.getPrefFragment().findPreference(keys[i]) != null;
        }
        return Arrays.toString(found);
    }

    /** The forecast-model chooser stores a model, shows the count note, and its change reaches the parent's result. */
    @Test
    public void modelChooserReportsItsChangesToTheParent() throws Exception {
        SettingsBase planning = SettingsScreens.open(new Intent(app, SailPlanningOptionsSettings.class));
        SettingsScreens.tap(planning, "dp_forecastmodels_edit");
        // Tapping the chooser row starts its screen, which is then opened over the planning
        // screen.
        SettingsBase models = SettingsScreens.openOver(planning, SettingsScreens.started(DPForecastModelsOptionsSettings.class));
        assertEquals(Boolean.TRUE, SettingsManager.getSetting("Routing_DepartureModelGFS"));
        // GFS starts on and the count note is absent.
        assertNull(models.getPrefFragment().findPreference("dp_fcstmodel_modelcountnote"));

        SettingsScreens.tap(models, "Routing_DepartureModelGFS");
        assertEquals(Boolean.FALSE, SettingsManager.getSetting("Routing_DepartureModelGFS"));
        // Once GFS is off the note is present; the assert message puts the count at three models.
        assertNotNull("three models: the count note shows", models.getPrefFragment().findPreference("dp_fcstmodel_modelcountnote"));
        SettingsScreens.back(models);
        // The chooser returns RESULT_CANCELED despite its change.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(models).getResultCode());

        SettingsScreens.resume(planning);
        SettingsScreens.back(planning);
        assertEquals(Activity.RESULT_OK, shadowOf(planning).getResultCode());
        String changed = shadowOf(planning).getResultIntent().getStringExtra(CHANGE_LIST);
        // After resuming, the planning screen's own result lists the chooser's key, so the change
        // has reached the parent.
        assertTrue(changed, changed.contains("Routing_DepartureModelGFS"));
    }
}
