/*
 * Builds a version snapshot of the running package: getVersionInfo starts from code -1 and name
 * "Unknown", then replaces both with values from the package info and AppUtils.
 */
package com.evledor.mobile.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.evledor.util.UiUtils;

/**
 * Utility class for getting version information.
 */

public class VersionInfo {

    private static final String TAG = "Vers";

    public long versionCode;
    public String versionName;

    VersionInfo(int code, String name) {
        versionCode = code;
        versionName = name;
    }

    public static VersionInfo getVersionInfo(Context context) {
        // create the new object to be returned
        VersionInfo version = new VersionInfo(-1, "Unknown");

        try {
            if (context == null)  {
                // A null context goes to the catch below, so the caller gets the defaults rather
                // than an exception.
                throw new NullPointerException("context was null");
            }

            PackageInfo info = UiUtils.getPackageInfo(context.getPackageName());
            long code = AppUtils.getVersionCodeAsLong();
            String name = ((info != null) ? info.versionName : "?");
            // Both fields are set only after every lookup succeeds, so a failure never leaves a
            // mixed result.
            version.versionCode = code;
            version.versionName = name;
        } catch (Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, "Vers.getVersionInfo -- problem: ", e);
        }

        return version;
    }
}
