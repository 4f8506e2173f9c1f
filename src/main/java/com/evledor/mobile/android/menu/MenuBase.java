/*
 * Empty abstract class declaring no fields or methods.
 */
package com.evledor.mobile.android.menu;

public abstract class MenuBase {
}
