/*
 * Runs the units settings screen as the menu opens it and checks the round trip of a change.
 * Picking or toggling a row writes the setting through SettingsManager. Up closes the screen with
 * a result that carries the changed keys under CHANGE_LIST, and handing that result back to the
 * menu gets the value onto the stub server. An unchanged visit must come back cancelled, with an
 * empty list that the menu turns into nothing. DeviceConnectivity is installed as a shadow for
 * every test.
 */
package com.evledor.mobile.android.pref.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.DeviceConnectivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuSession;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


import stubserver.StubServer;

/** General/units settings from the menu, the changed keys back to the menu and up to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnectivity.class)
public class UnitSettingsJobsTest {

    /**
     * Extra key under which the settings screen returns its changed keys as bracketed text, such
     * as "[]" when nothing changed.
     */
    private static final String CHANGE_LIST = "com.evledor.pref.change.list";

    /** Opens the menu's Settings row; returns the request the menu made. */
    private static ShadowActivity.IntentForResult openSettingsRow(MenuActivity menu) {
        MenuSession.tapRow(menu, "Settings");
        // Drains the menu's started-for-result queue and keeps the last start of UnitMapSettings,
        // failing if the tap started none.
        return SettingsScreens.startedForResult(menu, UnitMapSettings.class);
    }

    /** A changed unit comes back to the menu in the change list, which sends it to the server. */
    @Test
    public void changedUnitReturnsToMenuAndIsUploaded() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        ShadowActivity.IntentForResult request = openSettingsRow(menu);
        UnitMapSettings screen = SettingsScreens.open(request.intent);
        assertEquals("Knots", SettingsScreens.row(screen, "Units_WindSpeed").getSummary());

        // "2" must be one of the list row's entry values; the setting is then stored as that
        // string.
        SettingsScreens.choose(screen, "Units_WindSpeed", "2");
        assertEquals("2", SettingsManager.getSetting("Units_WindSpeed"));
        SettingsScreens.back(screen);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getStringExtra(CHANGE_LIST), result.getStringExtra(CHANGE_LIST).contains("Units_WindSpeed"));
        // receiveResult delivers the screen's result to the menu as the system would. The upload
        // is asynchronous, so the check polls the stub server through Screens.waitFor.
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertTrue("the server got the unit", Screens.waitFor(
                () -> "2".equals(StubServer.current().getSettings(MenuSession.EMAIL).get("Units_WindSpeed"))));
    }

    /** A map-layer box is stored as a boolean and listed; a screen left unchanged reports nothing and sends nothing. */
    @Test
    public void checkboxIsStoredAsBooleanAndNoChangeSendsNothing() throws Exception {
        MenuActivity menu = MenuSession.toMenu();
        ShadowActivity.IntentForResult request = openSettingsRow(menu);
        UnitMapSettings screen = SettingsScreens.open(request.intent);
        boolean roads = SettingsManager.getSettingAsBooleanWithConversion("VectorMap_RoadsEnabled");
        SettingsScreens.tap(screen, "VectorMap_RoadsEnabled");
        // The box is stored as a Boolean object, so assertEquals compares the boxed negation of
        // the value read before the tap.
        assertEquals(!roads, SettingsManager.getSetting("VectorMap_RoadsEnabled"));
        SettingsScreens.back(screen);
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra(CHANGE_LIST).startsWith("[VectorMap_RoadsEnabled"));

        // Opening the row again makes a new request and a fresh screen; the first screen's result
        // was never handed to the menu.
        request = openSettingsRow(menu);
        screen = SettingsScreens.open(request.intent);
        SettingsScreens.back(screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("[]", shadowOf(screen).getResultIntent().getStringExtra(CHANGE_LIST));
        Bundle empty = new Bundle();
        empty.putString(CHANGE_LIST, "[]");
        // processSettingChanges gives null for a bundle whose change list is "[]", which is how
        // the menu ends up sending nothing.
        assertNull(MenuActivity.processSettingChanges(empty));
    }
}
