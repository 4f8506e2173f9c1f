/*
 * Result codes of MediaPermissions.checkUploadPermissions, one for each step at which that check
 * stops.
 */
package mediapermissions;

/**
 * Outcome of a media (upload) permission check. Only PERMS_GRANTED means the permission is held;
 * every other value counts as not granted.
 */
public enum PermissionRequestResult {
    NOT_SUPPORTED,
    NO_ACTIVITY,
    INCOMPATIBLE_CLIENT,
    REQUESTING_PERMS,
    NOT_REQUESTED,
    PERMS_GRANTED,
    PERMS_DENIED;

}
