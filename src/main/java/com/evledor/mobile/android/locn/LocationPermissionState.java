/*
 * The possible results of a location permission check.
 */
package com.evledor.mobile.android.locn;

public enum LocationPermissionState {
  NO_GPS,
  NO_ACTIVITY,
  INCOMPATIBLE_CLIENT,
  REQUESTING_PERMS,
  NOT_REQUESTED,
  PERMS_GRANTED,
  PERMS_DENIED
;
}
