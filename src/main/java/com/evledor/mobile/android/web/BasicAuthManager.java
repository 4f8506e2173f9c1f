/*
 * Keeps one set of Basic Authorization credentials and the host they apply to, stored both in app
 * settings and in the WebView's HTTP auth database under a fixed realm. Reads prefer the WebView
 * database when called on the main thread with a host set, then fall back to settings and copy
 * what they find back into the database. Writes and clears run at once on the main thread;
 * otherwise they are posted to a main-looper Handler and finish later. addAuthorization turns the
 * stored pair into an Authorization header on an outgoing HttpURLConnection.
 */
package com.evledor.mobile.android.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebViewDatabase;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

import java.net.HttpURLConnection;

/**
 * Manages how user credentials are handled between this app and the website
 * when using Basic Authorization.
 */
public abstract class BasicAuthManager {
    private static final String TAG = "d";
    private static final String BASIC_AUTH_REALM = "PWClient-DEV";  // match with web server
    /**
     * Settings keys for the username, the password and the host the credentials apply to; the
     * setters write them and clearCredentials sets them to null.
     */
    private static final String AUTH_USER_KEY = "Internal_BasicAuthUser";
    private static final String AUTH_PASS_KEY = "Internal_BasicAuthPassword";
    private static final String AUTH_HOST_KEY = "Internal_BasicAuthHost";

    /**
     * Attempts to pass basic auth credentials along with request.
     *
     * @param con the target HttpURLConnection
     * @param url the target URL
     * @return true if it succeeded, false otherwise.
     */
    public static boolean addAuthorization(HttpURLConnection con, String url){
        try {
            if (con == null) {
                CLogger.log(TAG, Log.ERROR, "addAuthorization -- 'con' cannot be null!");
                return false;
            }
            String host = con.getURL().getHost();
            // Only this host and its subdomains get the header. Every other
            // host logs an error and returns false.
            if (host.equals("forecast-host.example") || host.endsWith(".forecast-host.example")) {
                String[] tokens = getBasicAuthCredentials();
                // Only a two-element {user, password} result is used; null or any other length
                // leaves the method returning false.
                if ((tokens != null) && (2 == tokens.length)) {
                    String authUser = tokens[0];
                    String authPass = tokens[1];
                    // Both parts must be non-empty, otherwise no header is added and false is
                    // returned.
                    if (!(TextUtils.isEmpty(authUser) || TextUtils.isEmpty(authPass))) {
                        String userpass = authUser + ":" + authPass;
                        // NO_WRAP keeps the Base64 text on one line, since a header value can't
                        // hold a line break; for user u and password p the header is "Basic dTpw".
                        // The bytes use the platform default charset.
                        String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                        // addRequestProperty adds a value and does not overwrite an Authorization
                        // property already on the connection.
                        con.addRequestProperty("Authorization", basicAuth);
                        return true;
                    }
                }
            } else {
                CLogger.log(TAG, Log.ERROR, "addAuthorization -- can't authorized host");
            }
        }   catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "addAuthorization -- problem: ", e);
        }
        return false;
    }

    // clears basic auth credentials from storage
    public static void clearBasicAuthCredentials() {
        // On the main thread the clear is synchronous, so the stored credentials are gone when
        // this returns.
        if (AppUtils.isOnMainThread()) {
            clearCredentials(); // just do it
        } else {
            // Off the main thread the clear is posted to the main looper and happens later, so
            // callers can't assume it is done on return.
            Handler handler = getHandler();
            if (handler == null) {
                CLogger.log(TAG, Log.ERROR, "clearBasicAuthCredentials -- handler was null. Exiting...");
                return;
            }
            handler.post(new Runnable() {
                private final static String RUNNABLE_TAG = "R-clearCredentials";

                @Override
                public void run() {
                    try {
                        clearCredentialsNow();
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, Log.ERROR, "clearBasicAuthCredentials -- problem: ", e);
                    }
                }
            });
        }
    }

    // does the actual clearing of credentials.
    private static void clearCredentials(){
        try {
            // The WebView database is cleared first and catches its own errors, so settings below
            // are still cleared if it fails. Its clear call drops every saved HTTP auth pair, not
            // just this host's.
            clearWebViewDatabaseCredentials();

            SettingsManager.addSettingNatively(AUTH_USER_KEY, null, "clearCredentials -- ");
            SettingsManager.addSettingNatively(AUTH_PASS_KEY, null, "clearCredentials -- ");
            setHost(null);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "clearCredentials -- problem: ", e);
        }
    }

    // clears webviewdatabase credentials
    private static void clearWebViewDatabaseCredentials(){
        try {
            WebViewDatabase wvdb = getWebViewDatabase();
            wvdb.clearHttpAuthUsernamePassword();
        }   catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "clearWVDBCredentials -- problem: ", e);
        }
    }

    // returns the stored credentials as {user, password}, or null if none are stored
    public static String[] getBasicAuthCredentials() {
        String[] credentials = null;
        try {
            String host = getBasicAuthHost();
            boolean hasHost = TextUtils.isEmpty(host) ? false : true;
            boolean isMainThread = AppUtils.isOnMainThread();
            boolean updateWebviewDatabase = false;
            // Backfilling is only done when a host is known and this is the main thread, the case
            // where saveBasicAuthCredentials stores synchronously.
            if (hasHost && isMainThread) {
                updateWebviewDatabase = true;
            }

            // first look for credentials in WebviewDatabase
            if (isMainThread && !TextUtils.isEmpty(host)) {
                boolean hasCredentials = false;
                WebViewDatabase wvdb = getWebViewDatabase();
                if (wvdb != null) {
                    hasCredentials = wvdb.hasHttpAuthUsernamePassword();
                }
                if (hasCredentials) {
                    // The lookup is by host plus the fixed realm; a pair saved under another host
                    // or realm yields null and falls through to settings.
                    credentials = wvdb.getHttpAuthUsernamePassword(host, BASIC_AUTH_REALM);
                }
            }

            // if not found, look in settings manager
            if (credentials == null) {
                String username = SettingsManager.getSettingAsStringWithConversion(AUTH_USER_KEY);
                String password = SettingsManager.getSettingAsStringWithConversion(AUTH_PASS_KEY);

                boolean hasUsername = TextUtils.isEmpty(username) ? false : true;
                boolean hasPassword = TextUtils.isEmpty(password) ? false : true;

                // Both values must be non-empty, otherwise null is returned.
                if(hasUsername && hasPassword) {
                    if (updateWebviewDatabase) {
                        // On the main thread this rewrites settings with trimmed values and stores
                        // the pair in the WebView database under the host, so the next main-thread
                        // read is served from there.
                        saveBasicAuthCredentials(username, password); // saves to WebviewDatabase for future use
                    }
                    credentials = new String[2];
                    credentials[0] = username;
                    credentials[1] = password;
                }
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getBasicAuthCredentials -- problem: ", e);
        }

        return credentials;
    }

    // get handler for the main loop thread
    private static Handler getHandler() {
        Handler h = null;
        try {
            Looper looper = Looper.getMainLooper();
            // A new Handler on the main looper is made on each call; work posted to it runs on the
            // main thread in posting order.
            h = new Handler(looper);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getHandler -- problem: ", e);
        }
        return h;
    }

    // returns host to which the credentials should be applied.
    private static String getBasicAuthHost() {
        // Defaults to an empty string when no host is stored, which callers treat as no host.
        return SettingsManager.getSettingAsStringWithConversion(AUTH_HOST_KEY, "");
    }

    private static WebViewDatabase getWebViewDatabase(){
        WebViewDatabase wvdb = null;
        try {
            Context context = EvleDorApp.getAppContext();
            wvdb = WebViewDatabase.getInstance(context);
        }   finally {
            if (wvdb == null) {
                CLogger.log(TAG, Log.ERROR, TAG + ".getWebviewDatabase -- returning null!");
            }
        }
        return wvdb;
    }

    // stores the credentials, on the main thread
    public static void saveBasicAuthCredentials(String username, String password) {
        if (AppUtils.isOnMainThread()) {
            setCredentials(username, password); // just do it
        } else {
            // Off the main thread the save is posted and finishes later; the runnable captures
            // username and password.
            Handler handler = getHandler();
            if (handler == null) {
                CLogger.log(TAG, Log.ERROR, "saveBasicAuthCredentials -- handler was null. Exiting...");
                return;
            }
            handler.post(new Runnable() {
                private final static String RUNNABLE_TAG = "R-saveBasicAuthCredentials";

                @Override
                public void run() {
                    try {
                        setCredentialsNow(username, password);
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, Log.ERROR, "saveBasicAuthCredentials -- problem: ", e);
                    }
                }
            });
        }
    }

    // stores the target host, on the main thread
    public static void saveBasicAuthHost(String host) {
        if (AppUtils.isOnMainThread()) {
            setHost(host); // just do it
        } else {
            Handler handler = getHandler();
            if (handler == null) {
                CLogger.log(TAG, Log.ERROR, "saveBasicAuthHost -- handler was null. Exiting...");
                return;
            }
            handler.post(new Runnable() {
                private final static String RUNNABLE_TAG = "R-saveBasicAuthHost";

                @Override
                public void run() {
                    try {
                        setHostNow(host);
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, Log.ERROR, "saveBasicAuthHost -- problem: ", e);
                    }
                }
            });
        }
    }

    // does the actual storing of credentials.
    private static void setCredentials(String username, String password) {
        try {
            // A null username or password throws here and is logged below, and then nothing is
            // stored. Surrounding spaces are removed, so " u " is stored as "u".
            String trimmedUsername = username.trim();
            String trimmedPassword = password.trim();

            // store in settings manager for future use
            SettingsManager.addSettingNatively(AUTH_USER_KEY, trimmedUsername, "setCredentials -- ");
            // Settings are written before the WebView database, so even without a host the pair
            // stays available to getBasicAuthCredentials.
            SettingsManager.addSettingNatively(AUTH_PASS_KEY, trimmedPassword, "setCredentials -- ");

            // store in webview database for immediate use
            String host = getBasicAuthHost();
            // Without a saved host only settings are updated; saving the host first lets the pair
            // reach the WebView database at once.
            if (!TextUtils.isEmpty(host)) {
                WebViewDatabase db = getWebViewDatabase();
                db.setHttpAuthUsernamePassword(host, BASIC_AUTH_REALM, trimmedUsername, trimmedPassword);
                CLogger.log(TAG, Log.DEBUG, "setCredentials -- WebviewDatabase updated");
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "setCredentials -- problem: ", e);
        }
    }

    /**
     * Package-visible entry point that the posted runnable calls to clear on the main thread.
     */
    static void clearCredentialsNow() {
        clearCredentials();
    }

    static void setCredentialsNow(String username, String password) {
        setCredentials(username, password);
    }

    // does the actual storing of target host.
    private static void setHost(String host) {
        if (host == null) {
            CLogger.log(TAG, Log.WARN, "setHost --WARNING: host is null!");
        }
        // Null is stored too, which is how clearCredentials removes the host.
        SettingsManager.addSettingNatively(AUTH_HOST_KEY, host, "setHost --");
    }

    static void setHostNow(String host) {
        setHost(host);
    }
}
