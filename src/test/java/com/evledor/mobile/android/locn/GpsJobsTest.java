/*
 * Robolectric tests of how location fixes reach the GeoLocation data key. Each test opens the
 * add-location page through LocnSession, with or without the permissions it is handed. It then
 * uses the PlayLocationService shadow to see whether updates were requested, delivers fixes
 * through it, and reads the key back as JSON text. DeviceConnectivity and PlayLocationService are
 * shadowed for every method, and closeAll closes each test's screens before the next test runs.
 */
package com.evledor.mobile.android.locn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.evledor.mobile.android.pref.mgr.dm.DataManager;

import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.menu.DeviceConnectivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** GPS fixes from the fused location provider into the data key GeoLocation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceConnectivity.class, PlayLocationService.class})
public class GpsJobsTest {

    // Both location permissions are listed here. They are handed to addLocationPage to open the
    // page with them, and to denyPermissions to take them back.
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @After
    public void closeScreens() {
        LocnSession.closeAll();
    }

    private static String geo() {
        // String.valueOf turns the stored JSON into text, so the tests compare exact strings; a
        // null result would read as "null".
        return String.valueOf(DataManager.getDataAsJSONObject("GeoLocation"));
    }

    /** With permission: a fix of 100 m or better is stored (the most accurate of a batch); a worse one is dropped. */
    @Test
    public void a_fixWithin100mStoredWorseDropped() throws Exception {
        LocnSession.addLocationPage(LOCATION);
        assertTrue(PlayLocationService.isRequested());

        PlayLocationService.deliver(PlayLocationService.fix(-36.85, 174.75, 100f));
        // An accuracy of 100 is within the limit, so the fix is stored, and 100f prints as 100.
        assertEquals("{\"coords\":{\"latitude\":-36.85,\"longitude\":174.75,\"accuracy\":100}}", geo());
        // An accuracy of 100.5 is over the limit, so the key keeps the earlier fix.
        PlayLocationService.deliver(PlayLocationService.fix(-36.90, 174.70, 100.5f));
        assertEquals("{\"coords\":{\"latitude\":-36.85,\"longitude\":174.75,\"accuracy\":100}}", geo());
        // From a batch with accuracies 60, 8 and 0, the 8 m fix is the one stored; the 0 m fix is
        // passed over, not taken as best.
        PlayLocationService.deliver(PlayLocationService.fix(-36.91, 174.71, 60f), PlayLocationService.fix(-36.92, 174.72, 8f),
                PlayLocationService.fix(-36.93, 174.73, 0f));
        assertEquals("{\"coords\":{\"latitude\":-36.92,\"longitude\":174.72,\"accuracy\":8}}", geo());
    }

    /** Without permission: the page asks; refused, the key says unauthorized and no updates are asked for. */
    @Test
    public void b_refusedPermissionMarksUnauthorized() throws Exception {
        AddLocationActivity page = LocnSession.addLocationPage();
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // The page asks for coarse before fine, the reverse of LOCATION's order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        // Robolectric shows no permission dialog, so the refusal is handed straight to the
        // activity's result callback.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Screens.settle(Duration.ofMillis(300));
        assertEquals("{\"status\":\"unauthorized\"}", geo());
        assertFalse(PlayLocationService.isRequested());
    }

    /** Permission taken back while the app was away: on its return the key says unauthorized. */
    @Test
    public void c_revokedWhileAwayMarksUnauthorized() throws Exception {
        LocnSession.addLocationPage(LOCATION);
        PlayLocationService.deliver(PlayLocationService.fix(-36.85, 174.75, 20f));
        assertTrue(geo(), geo().contains("coords"));

        // The lambda runs while the app is away, so the app meets the revoked permissions only
        // when it returns.
        LocnSession.backgroundAndBack(() -> {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        });
        assertEquals("{\"status\":\"unauthorized\"}", geo());
        assertFalse(PlayLocationService.isRequested());
    }

    /** The page asks for the permission; allowed, updates are asked for and the next fix is stored. */
    @Test
    public void d_allowedOnAskStartsUpdates() throws Exception {
        AddLocationActivity page = LocnSession.addLocationPage();
        assertFalse(PlayLocationService.isRequested());
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // The permissions are granted in Robolectric before GRANTED is reported, so any later
        // check of them agrees with the result handed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The settle lets the update request that follows the grant take place.
        Screens.settle(Duration.ofMillis(300));
        assertTrue(PlayLocationService.isRequested());
        PlayLocationService.deliver(PlayLocationService.fix(-36.85, 174.75, 12f));
        assertEquals("{\"coords\":{\"latitude\":-36.85,\"longitude\":174.75,\"accuracy\":12}}", geo());
    }
}
