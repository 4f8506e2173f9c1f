package com.evledor.mobile.android.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;

public class PortraitMenuActivity extends MenuActivity {

    /**
     * Tablet layouts use the plain MenuActivity. Other devices get this portrait variant.
     */
    public static Class getMenuActivityClass() {
        Activity activity = EvleDorApp.getCurrentActivity();
        return AppUtils.isTabletDevice(activity) ? MenuActivity.class : PortraitMenuActivity.class;
    }

    /**
     * Create an Intent for the menu Activity suited to the device
     */
    public static Intent createIntent(Activity currentActivity) {
        // The class comes from EvleDorApp's current activity, and the intent is built on the
        // application context.
        Context context = EvleDorApp.getAppContext();
        return new Intent(context, getMenuActivityClass());
    }

    @Override
    protected void setSplitPaneAllowed() {
        // Turns off split-pane layout for the portrait menu.
        splitPanePermitted = false;
    }

    @Override
    protected boolean isStatusBarEnabled() {
        return false;
    }

    @Override
    protected int getNavbarColor() {
        return ContextCompat.getColor(this, R.color.mm_navbar_color);
    }

}
