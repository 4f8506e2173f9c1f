/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.evledor.mobile.android.billingmodule.subs;

public abstract class SubsAbstractOne {
}
