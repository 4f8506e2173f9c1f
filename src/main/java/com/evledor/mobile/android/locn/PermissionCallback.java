/*
 * Receives permission results by request name; LOCN_PERMS names location requests.
 */
package com.evledor.mobile.android.locn;

public interface PermissionCallback {
    void onPermissionsResult(String requestName, String[] permissions);
    String LOCN_PERMS = "LocnPerms";
}
