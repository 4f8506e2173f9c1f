/*
 * Empty abstract base that cannot be instantiated and gives subclasses only a shared supertype.
 */
package com.evledor.mobile.android.xweb;

public abstract class XWebBridgeBase {
}
