/*
 * Marker interface with no methods; implementing it adds only a type.
 */
package com.evledor.mobile.android.xweb;

public interface JSFragmentBridge {}
