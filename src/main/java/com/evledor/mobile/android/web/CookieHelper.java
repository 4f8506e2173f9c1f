/*
 * Holds cookie name and formatting constants and passes a connection's cookie handling to
 * PWGCookieMgr.saveCookies.
 */
package com.evledor.mobile.android.web;

import java.net.HttpURLConnection;

/**
 * Cookie utility class.
 */
public abstract class CookieHelper {
    private static final String TAG = "f";

    public final static String SESSIONID_COOKIE_KEY = "sessionid";
    public final static String CSRFTOKEN_COOKIE_KEY = "csrftoken";

    public final static String COOKIE_SEPARATOR = "; ";
    public final static String COOKIE_EQUALS = "=";

    /**
     * Hands the connection to PWGCookieMgr for cookie handling.
     */
    public static void applyCookies(HttpURLConnection con)
    {
    PWGCookieMgr.saveCookies(con);
    }

}
