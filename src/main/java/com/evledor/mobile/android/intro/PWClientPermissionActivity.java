/*
 * Base for activities that need the INTERNET permission before going further. If it is denied, a
 * toast is shown and the activity finishes; if it is granted, control passes to the subclass
 * through proceedAfterPermissions.
 */
package com.evledor.mobile.android.intro;

import android.Manifest;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AbstractPermissionActivity;
import com.evledor.mobile.android.util.AppUtils;

public abstract class PWClientPermissionActivity extends AbstractPermissionActivity {

  private static final String TAG = "PWClientPermActy";

  private Class targetClass = null;

  @Override
  protected String[] getRequiredPermissions() {
    return new String[] {
        Manifest.permission.INTERNET
    };
  }

  @Override
  protected void onPermissionsDenied() {
    AppUtils.showToast(getResources().getString(R.string.error_no_permission));
    finish(); //end this activity
  }

  @Override
  public void onPermissionsGranted() {
    //only proceed after getting permission
    proceedAfterPermissions();
  }

  /**
   * Called only from onPermissionsGranted, so subclasses can rely on the permission being held.
   */
  abstract protected void proceedAfterPermissions();
}
