/*
 * Tags a request or change with its origin, so handlers can tell app-driven calls from page-driven
 * ones.
 */
package com.evledor.mobile.android.webfrag;

import androidx.annotation.Keep;

/**
 * Where a request or a change came from.
 * <ul>
 *   <li>NATIVE -- the app's own code</li>
 *   <li>BRIDGE -- the web page, through the javascript bridge</li>
 *   <li>DELAYED -- native, but its notification is held back until later</li>
 *   <li>NOT_SET -- unknown</li>
 * </ul>
 */
@Keep
public enum RequestSource {
    NOT_SET,
    NATIVE,
    BRIDGE,
    DELAYED
}
