/*
 * Declares an empty abstract class that subclasses can extend; it adds no fields or methods.
 */
package com.evledor.mobile.android;

public abstract class AbstractBase {
}
