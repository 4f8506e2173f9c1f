/*
 * Declares an empty abstract base class with no fields or methods to inherit.
 */
package com.evledor.mobile.android;

public abstract class EvleDorBase {}
