/*
 * Outcomes of a permission check: granted, denied, or why no request happened.
 */
package app.push.permissions;

public enum PermissionStatus {
    UNKNOWN,
    NO_ACTIVITY,
    INCOMPATIBLE_CLIENT,
    REQUESTING_PERMS,
    NOT_REQUESTED,
    PERMS_GRANTED,
    PERMS_DENIED;

}
