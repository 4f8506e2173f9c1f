package com.evledor.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for managing status bar appearance and edge-to-edge window insets.
 *
 * Android 15 (API 35): WindowInsetsController, scrim overlay for status bar
 * Android 14 and lower: Window status/navigation bar colours
 */
public abstract class StatusBarHelper {

    private static final String TAG = "i0";

    // colour value -> colour resource name
    private static final Map<Integer, String> statusBarColors = new HashMap<>();


    // initialize the cache
    static {
        // The context is fetched outside the try, so a throw from it fails class initialisation.
        // Failures in the colour lookups below are only logged.
        Context ctx = EvleDorApp.getAppContext();
        try {
            statusBarColors.put(ContextCompat.getColor(ctx, R.color.default_statusbar_color), "default_statusbar_color");
            statusBarColors.put(ContextCompat.getColor(ctx, R.color.default_statusbar_color), "default_navbar_color");
        }
        catch (Exception e) {
            String msg = "static{} problem: ";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
        }
    }


    /**
     * Returns true if the given color is perceptually light.
     *
     * Weighted luminance 0.299R + 0.587G + 0.114B, compared against a threshold of 186
     */
    public static boolean isLightColor(int color) {
        // The masks drop the alpha bits. Example: 0xFFFFFF00 gives 0.299*255 + 0.587*255 = 225.9,
        // which is above 186, so light; 0xFF808080 gives 128, so dark.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color) & 0xFF;
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
        return luminance > 186;
    }


    /**
     * Pre-API-35: set status bar colour on the Window object
     */
    public static void setStatusBarColor(Window window, int colorId) {
        // Does nothing on API 35 and above, where setupEdgeToEdge() colours the bar with a scrim.
        // colorId is a resource id, not a colour value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            return;
        Context context = window.getDecorView().getContext();
        window.setStatusBarColor(ContextCompat.getColor(context, colorId));
    }


    /**
     * Shared system bar setup used by both Activities and Fragments: sets the bar colours (a scrim on API 35), and
     * clears any insets listener and padding on spreadToView.
     */
    public static void setupEdgeToEdge(Window window,
                                       View spreadToView, View topSpacerView, View bottomSpacerView,
                                       int statusBarColor, int navBarColor) {

        // statusBarColor and navBarColor are colour values, not resource ids.
        WindowCompat.setDecorFitsSystemWindows(window, true);

        // Ensure bars are not drawn as translucent
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                              | android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // The window needs this flag for setStatusBarColor() and setNavigationBarColor() to take
        // effect.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // API-35: place scrim to cover the status bar
            applyStatusBarScrim(window, statusBarColor);

            // API-35: use WindowInsetsController for light/dark icons
            WindowInsetsController insetsController = window.getInsetsController();
            if (null != insetsController) {
                // A light background gets dark icons. The mask argument limits the change to the
                // light-status-bar bit, and passing 0 clears it.
                if (isLightColor(statusBarColor))
                    insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                else
                    insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
        else {
            // Pre-API-35: colour the bars directly on the Window
            window.setStatusBarColor(statusBarColor);
            window.setNavigationBarColor(navBarColor);
        }

        // remove any insets listener and padding from the content view
        ViewCompat.setOnApplyWindowInsetsListener(spreadToView, null);
        // Undoes applyInsetPadding() on the same view, so call order decides which one wins.
        spreadToView.setPadding(0, 0, 0, 0);
    }


    public static void setStatusBarVisible(Activity activity, boolean visible, View topSpacerView) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());

        // Only the hiding path touches topSpacerView; showing leaves its visibility as it is.
        if (visible)
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
        else {
            // ensure top spacing doesn't keep room for invisible status bar
            if (null != topSpacerView)
                topSpacerView.setVisibility(View.GONE);

            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }


    /**
     * Pads spreadToView by the window insets, and sets the heights of the optional top/bottom spacers to the
     * top/bottom insets.
     */
    public static void applyInsetPadding(View spreadToView, View topSpacerView, View bottomSpacerView) {
        // This replaces any earlier listener on spreadToView; setupEdgeToEdge() removes it.
        ViewCompat.setOnApplyWindowInsetsListener(spreadToView, (view, windowInsetsCompat) -> {
            Insets bars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);

            if (null != topSpacerView) {
                // The spacers must already have layout params, meaning they have been added to a
                // parent, or this throws. Example: a top inset of 63 px makes the top spacer 63 px
                // tall.
                final ViewGroup.LayoutParams topLayoutParams = topSpacerView.getLayoutParams();
                topLayoutParams.height = bars.top;
                topSpacerView.setLayoutParams(topLayoutParams);
                topSpacerView.requestLayout();
            }

            if (null != bottomSpacerView) {
                final ViewGroup.LayoutParams bottomLayoutParams = bottomSpacerView.getLayoutParams();
                bottomLayoutParams.height = bars.bottom;
                bottomSpacerView.setLayoutParams(bottomLayoutParams);
                bottomSpacerView.requestLayout();
            }

            // insets are passed on unchanged
            return windowInsetsCompat;
        });
    }


    private static void applyStatusBarScrim(Window window, int statusBarColor) {
        // API 35: the status bar is coloured by a View scrim placed over the top of the decor view
        View windowContentView = window.getDecorView();
        // If the decor view is not a FrameLayout, this returns without adding a scrim or a
        // listener.
        if (!(windowContentView instanceof FrameLayout))
            return;

        FrameLayout contentFrame = (FrameLayout) windowContentView;

        // Looked up by id, so repeated calls reuse one scrim and only recolour it instead of
        // stacking views.
        View scrim = contentFrame.findViewById(R.id.status_bar_scrim);

        if (null == scrim) {
            scrim = new View(contentFrame.getContext());
            scrim.setId(R.id.status_bar_scrim);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, 0); // height = 0 until insets arrive
            lp.gravity = Gravity.TOP;
            // Added last, so it draws above the decor view's existing children.
            contentFrame.addView(scrim, lp);
        }

        scrim.setBackgroundColor(statusBarColor);

        // keep the scrim's height in step with the insets
        View finalScrim = scrim;
        // Replaces any earlier insets listener on the decor view. From then on, the top inset
        // decides the scrim's height.
        ViewCompat.setOnApplyWindowInsetsListener(contentFrame, (v, insets) -> {

            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            // adjust the scrim's height (not just padding!) to match the top inset
            ViewGroup.LayoutParams lp = finalScrim.getLayoutParams();
            // Params change only when the height differs, which avoids a layout request on every
            // inset dispatch.
            if (lp.height != statusInsets.top) {
                lp.height = statusInsets.top;
                finalScrim.setLayoutParams(lp);
            }

            return insets;
        });
        ViewCompat.requestApplyInsets(contentFrame);
    }

}
