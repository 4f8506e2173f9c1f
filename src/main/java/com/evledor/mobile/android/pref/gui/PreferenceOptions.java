/*
 * Declares an empty abstract base type with no members.
 */
package com.evledor.mobile.android.pref.gui;

public abstract class PreferenceOptions {

}
