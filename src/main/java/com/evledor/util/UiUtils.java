/*
 * Static helpers for text styling, colors, drawables, activity transitions and package-manager
 * lookups. Lookups that need a Context without receiving one use the application context from
 * EvleDorApp. Package and intent queries branch on Android 13 (TIRAMISU), where PackageManager
 * takes typed flag objects, and transitions branch on Android 14 (UPSIDE_DOWN_CAKE). Most helpers
 * catch exceptions, log them, and return null or a fallback value, so callers should check their
 * results. getDrawable and setTextAppearance have no such guard and need non-null arguments.
 */
package com.evledor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.List;
import java.util.Objects;

import androidx.core.content.res.ResourcesCompat;

public abstract class UiUtils {
    private static final String TAG = "q";

    // constants used by overrideTransition methods
    public final static int OVERRIDE_TRANSITION_OPEN = 0;
    /**
     * These values are passed straight through as the open or close type to
     * overrideActivityTransition on Android 14 and later, and are ignored on older versions.
     */
    public final static int OVERRIDE_TRANSITION_CLOSE = 1;

    public static void applyUnderline(TextView tv) {
        if (tv == null) {
            return;
        }

        int style = tv.getPaintFlags();
        // OR-ing keeps the existing paint flags, such as anti-aliasing, and only adds underlining;
        // calling it twice has no further effect.
        style |= Paint.UNDERLINE_TEXT_FLAG;
        tv.setPaintFlags(style);
    }

    public static int getColor(Context context, int resId)
    {
        int color = 0;

        try
        {
            Objects.requireNonNull(context, "'context' is null");
            // A null context throws here and is caught; the finally block then retries with the
            // application context.
            color = ContextCompat.getColor(context, resId);
        }
        catch(Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, TAG + ".getColorWrapper -- problem {using `black` as default}: ", ex );
        }
        finally
        {
            context = context==null ? getAppContext() : context;
            // Any color still 0 becomes black, so a failed lookup and a resource that resolves to
            // 0 (transparent) both end as black; with no context at all, the result stays 0.
            if( color == 0) color = (context != null) ? ContextCompat.getColor(context, R.color.black) : 0;
        }

        return color;

    }// eof- methhod

    private static Context getAppContext()
    {
        return EvleDorApp.getAppContext();
    }


    public static PackageInfo getPackageInfo(String pkgName)
    {
        // Flags are always 0, wrapped in PackageInfoFlags on Android 13 and later; a missing
        // package or a null app context is logged and yields null.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? getPackageInfoNew(pkgName, 0) : getPackageInfoOld(pkgName, 0);
    }

    private static PackageInfo getPackageInfoNew(String pkgName, long flags)
    {
        String SEL = TAG + "getPackageInfo_new -- ";

        PackageInfo pInfo = null;
        try
        {
            Context context = getAppContext();
            Objects.requireNonNull(context, "context is null");
            PackageManager pm = context.getPackageManager();
            pInfo = pm.getPackageInfo(pkgName, PackageManager.PackageInfoFlags.of(flags));
        }
        catch( Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, SEL + "problem: ", ex );
        }

        return pInfo;

    }// eof- method
    private static PackageInfo getPackageInfoOld(String pkgName, int flags)
    {
        String SEL = TAG + "getPackageInfo_old -- ";

        PackageInfo pInfo = null;
        try
        {
            Context context = getAppContext();
            Objects.requireNonNull(context, "context is null");
            PackageManager pm = context.getPackageManager();
            pInfo = pm.getPackageInfo(pkgName, flags);
        }
        catch( Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, SEL + "problem: ", ex );
        }

        return pInfo;
    }// eof - method

    public static Drawable getDrawable(Context context, int resId)
    {
        Resources res = context.getResources();

        return ResourcesCompat.getDrawable(res, resId, null);

    }// eof-method

    public static void overrideTransition(AppCompatActivity acty, int openClose)
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
        {
            int start = 0;
            int backGround = 0;
            int exit = 0;

            // Zero ids for start, exit and background request no animation and the default
            // background color for the given open or close transition.
            acty.overrideActivityTransition(openClose, backGround, start, exit);
        }
        else
            {
            int start = 0;
            int exit = 0;

            //noinspection deprecation
            acty.overridePendingTransition(start, exit);
        }
        //make no transition

    }// eof- method

    public static List queryActivities(Intent intent)
    {
        List<ResolveInfo> list = null;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            list = queryActivitiesNew(intent);
        }
        else
        {
            list = queryActivitiesOld(intent);
        }

        return list;

    }// eof- method

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private static List queryActivitiesNew(Intent intent)
    {
        Context context = getAppContext();

        List<ResolveInfo> list = null;
        try
        {
            // Adds CATEGORY_DEFAULT to the caller's own Intent object and matches only default
            // activities, so this path can return fewer matches than the older path, which passes
            // flags 0.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PackageManager pm = context.getPackageManager();
            list = pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
        }
        catch(Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, "queryIntentActivities_new -- problem: ", ex );
        }

        return list;

    }// eof- method
    private static List queryActivitiesOld(Intent intent)
    {
        // A null application context throws inside the try, so the failure surfaces only as a
        // logged error and a null list.
        Context context = getAppContext();

        List<ResolveInfo> list = null;
        try
        {
            PackageManager pm = context.getPackageManager();
            list = pm.queryIntentActivities(intent, 0);
        }
        catch(Exception ex)
        {
            CLogger.logWithPriority( TAG, Log.ERROR, "queryIntentActivities_old -- problem: ", ex );
        }

        return list;
    }// eof - method
    public static void setTextAppearance(TextView tv, int appearance)
    {
        // Uses the single-argument form, which takes only a style resource; tv must be non-null.
        tv.setTextAppearance(appearance);
    }
}
