/*
 * Base class with static checks of single Android permissions. It turns the system's
 * granted/denied answer and the rationale flag into the three-way status used by the media helper.
 */
package mediapermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Base of the permission helpers (location, media): plain checks of single Android permissions.
 */
public abstract class PermissionHelper {

    /**
     * Status given by {@link #getPermissionStatus(Activity, String)} for a permission the user has
     * already refused; callers treat it as a refusal and do not ask again.
     */
    public static final int PERMISSION_REFUSED = 1;

    /**
     * @return true when the permission is granted to the app; false for a null context
     */
    public static boolean hasPermission(final Context context, final String permission) {
        // A null permission also yields false instead of reaching ContextCompat.
        if (context == null || permission == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return PERMISSION_GRANTED when held; {@link #PERMISSION_REFUSED} when the user refused it
     * before (Android would show a rationale); PERMISSION_DENIED otherwise (not yet asked)
     */
    public static int getPermissionStatus(final Activity acty, final String permission) {
        // Null inputs report DENIED, the same as "not yet asked".
        if (acty == null || permission == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (hasPermission(acty, permission)) {
            return PackageManager.PERMISSION_GRANTED;
        }
        // Android returns true here after an earlier refusal, but false again after a permanent
        // "don't ask again" refusal, so that case reports DENIED. PERMISSION_REFUSED (1) differs
        // from GRANTED (0) and DENIED (-1).
        if (ActivityCompat.shouldShowRequestPermissionRationale(acty, permission)) {
            return PERMISSION_REFUSED;
        }
        return PackageManager.PERMISSION_DENIED;
    }
}
