/*
 * Defines a permission-result callback taking a tag and permission names.
 */
package app.push.permissions;

public interface PermissionRequester {

    public static final String PUSHNOTIFY_PERMS = "PushNotifyPerms";
    
    public void onPermissionsResult(final String tag, final String[] permissions);

}
