/*
 * Declares an empty abstract class with no state or behavior.
 */
package com.evledor.mobile.android.web;

public abstract class WebSupport {
}
