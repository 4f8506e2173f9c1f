/*
 * Location menu screen with both back and home icons. Its title comes from getMenuTitle3. Menu
 * icons are shown only while AddLocationActivity.isCurrentPageDifferent returns true.
 */
package com.evledor.mobile.android.locn;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.xweb.ContentFragment;

public class LocationsMenu extends ContentFragment {
    private static String TAG = "a";

    @Override
    protected void setMenuIconsVisible(final boolean visible) {
        // Requests to show icons are turned into false when adding a location is unavailable. For
        // example, visible true with that check false passes false to super.
        boolean adjusted = ( isAddLocationAvailable() == false ? false : visible );
        CLogger.debugTagged(TAG, "setMenuIconsVisible -- calling super.setMenuIconsVisible(" + adjusted + ")");
        super.setMenuIconsVisible(adjusted);
    }

    @Override
    protected String getMenuTitle() {
        return getMenuTitle3();
    }

    @Override
    protected boolean hasBackIcon() {
        return true;
    }

    @Override
    protected boolean hasHomeIcon() {
        return true;
    }

    protected boolean isAddLocationAvailable() {
        return (AddLocationActivity.isCurrentPageDifferent());
    }
}
