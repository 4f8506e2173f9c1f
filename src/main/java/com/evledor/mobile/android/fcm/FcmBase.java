/*
 * Abstract class with no members, so it adds nothing for subclasses to inherit.
 */
package com.evledor.mobile.android.fcm;

public abstract class FcmBase {
}
