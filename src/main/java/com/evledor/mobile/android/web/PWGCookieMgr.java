/*
 * Bridges java.net cookie handling to the WebView cookie manager, so HttpURLConnection traffic and
 * web traffic share one cookie jar. getSingleton builds the single instance and calls init, which
 * stores the WebKit manager in a static field that get, put, setCookie, flush and removeAllCookies
 * all use, so getSingleton must run first. put copies Set-Cookie and Set-Cookie2 values into
 * WebKit and then flushes. getSessionCookieFromWebview and saveCookies move the "sessionid" cookie
 * into SessionHelper and SettingsStore, and write preferences only when something was stored.
 */
package com.evledor.mobile.android.web;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.util.SessionHelper;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Implementation of the Cookie Manager to be used by HTTPURLConnection for both HTTP and web traffic.
 *  Cookies are read from and written to the WebKit cookie manager.
 */
@SuppressWarnings("Since15")
public class PWGCookieMgr extends CookieManager {

  private static final String TAG = "PWGCookieMgr";

  /**
   * Set only by init and stays null until getSingleton has run, so instance methods called before
   * that fail on it.
   */
  private static android.webkit.CookieManager webKitCookieManager = null;
  private static       PWGCookieMgr           instance            = null;

  /**
   * Guards the lazy creation in getSingleton so that concurrent callers get the same instance.
   */
  private static final Object lock = new Object();

  private static final boolean SHOW_SET_COOKIE = false;

  private static boolean acceptCookies = false;

  @Override
  public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
    if (uri == null || requestHeaders == null) {
      throw new IllegalArgumentException("uri/requestHeaders are null");
    }

    String urlString = uri.toString();
    Map<String, List<String>> rmap = new HashMap<String, List<String>>();
    String cookies = webKitCookieManager.getCookie(urlString);
    if(cookies != null){
      List<String> cl = Arrays.asList(cookies);
      rmap.put("Cookie",cl);
    }

    return rmap;
  }

  @Override
  public CookieStore getCookieStore() {
    final String ML = TAG + ".getCookieStore -- ";

    // Cookies live in WebKit, so callers must go through get and put rather than the store passed
    // to the superclass.
    throw new UnsupportedOperationException(ML + "no direct access!");
  }

  /**
   * Passes one trimmed header value to WebKit per call; a null cookie throws inside the try and is
   * only logged.
   */
  public void setCookie(String url, String cookie) {
    final String ML = TAG + ".setCookie -- ";

    try {
      String[] cookies = { cookie.trim() };
      for(String c : cookies){
        webKitCookieManager.setCookie(url,c);
      }

      if(url != null && url.endsWith("forecast.example")){
        // host check currently has no effect
      }

    } catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, ML + "problem: ", ex);
    }
  }

  @SuppressWarnings("Since15")
  @Override
  public void put(URI uri, Map<String, List<String>> responseHeaders) {
    final String ML = TAG + ".put -- ";

    if (uri == null || responseHeaders == null) {
      CLogger.log(TAG, Log.ERROR, ML + "uri or responseHeaders were null. Exiting!");
      return;
    }

    String urlString = uri.toString();

    // Header names match case-insensitively; a null key, such as the status line entry, is logged
    // as skipped.
    for (String headerKey : responseHeaders.keySet()) {
      if (headerKey != null && (headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie"))) {
        List<String> cookies = (List<String>) responseHeaders.get(headerKey);
        if (cookies != null) {
          for (String cookie : cookies) {
            CLogger.log(TAG, Log.DEBUG, ML + "setting cookie: " + headerKey);
            setCookie(urlString, cookie);
          }
        }

      } else {
          CLogger.log(TAG, Log.DEBUG, ML + "Skipping header: " + headerKey);
      }
    }
    // Runs once after all headers, even when none were cookies.
    flush();
  }

  /**
   * Passed to removeAllCookies: a true result (cookies removed) is flushed, false is ignored and
   * null is logged.
   */
  private ValueCallback flushCallback = new ValueCallback(){
    public void onReceiveValue(Object receivedObj) {
      onFlushResult((Boolean) receivedObj);
    }

    public void onFlushResult(Boolean receivedResult) {
      if (receivedResult != null) {
        if (receivedResult) {
          PWGCookieMgr.this.flush();
        }
      }else{
        CLogger.log(PWGCookieMgr.getTag(), Log.ERROR, "onReceiveValue -- got null. Ignoring...");
      }
    }
  };

  public void flush(){
    webKitCookieManager.flush();
  }

  public void getSessionCookieFromWebview(String url){
    final String ML = TAG + ".getSessionCookieFromWebview -- ";

    boolean saveToDisk = false;
    try{
      if(url == null){throw new IllegalStateException(ML + "'fromUrl' cannot be null");}

      if(webKitCookieManager == null){throw new IllegalStateException(ML + "'mWebKitCookieManager' cannot be null");}

      String rawCookie = webKitCookieManager.getCookie(url);
      if(rawCookie != null){
        // Pairs are split on "; " and then on the first "=", so "sessionid=ab=c" gives the value
        // "ab=c", while "sessionid=" or "sessionid" gives null.
        String cookiePairs[] = rawCookie.split("; ");
        for(String cookiePair : cookiePairs){
          String key = null;
          String keyValue = null;
          String kvArray[] = cookiePair.split("=", 2);
          key = kvArray[0];
          if(1 == kvArray.length || kvArray[1].isEmpty()){
            keyValue = null;
          }else{
            keyValue = kvArray[1];
          }
          // A failure on one pair is logged and the loop continues with the next pair.
          try{
            if(key.equals("sessionid")){
              SettingsStore ps = SettingsStore.getInstance();
              String sessionIdSaved = SessionHelper.getSessionId();
              boolean _sessionIdSavedNull = (sessionIdSaved == null);
              boolean _keyValueNull = (keyValue == null);
              // Stores only on change: a null value replaces a saved id, and a non-null value
              // replaces a different or missing one. Example: saved "abc" and "sessionid=xyz"
              // stores "xyz"; both null, or equal values, leave everything untouched.
              if((_keyValueNull && !_sessionIdSavedNull) || (!_keyValueNull && !keyValue.equals(sessionIdSaved))){
                  saveToDisk = true;
                  SessionHelper.setSession(keyValue);
                  ps.updateSessionCookie(cookiePair);
              }
            }
          }catch(Exception ex){
            CLogger.logWithPriority(TAG, Log.ERROR, ML + "problem with key: sessionid ", ex);
          }
        }
      }
    }catch(Exception ex){
      CLogger.logWithPriority(TAG, Log.ERROR, ML + "problem extracting/saving cookies: ", ex);
    }

    // Preferences are written once, after parsing, and only if the session id changed, even if a
    // later exception was logged.
    if(saveToDisk){
      PWSharedSettings.savePrefs();
    }
  }

  public void removeAllCookies() {
    // Removal is asynchronous and its result arrives in flushCallback.
    webKitCookieManager.removeAllCookies(flushCallback);
  }

  private PWGCookieMgr(CookieStore cookieStore, CookiePolicy cookiePolicy) {
    super(cookieStore, cookiePolicy);
  }

  /**
   * Any use of this constructor throws after building, so only the two-argument form can yield an
   * instance.
   */
  private PWGCookieMgr() {
    this(null, null);
    throw new IllegalStateException("using wrong <ctor>");
  }

  /**
   * The store goes to the superclass, but this class reads and writes cookies through WebKit
   * instead.
   */
  private static CookieStore createCookieStore() {
    Context context = EvleDorApp.getAppContext();
    return new ContextCookieStore(context);
  }

  static String getTag() {
    return TAG;
  }

  /**
   *  Obtain single (App specific) instance.
   *
   *  @return PWGCookieMgr instance if successful null if could not be set.
   */
  public static PWGCookieMgr getSingleton() {
    final String ML = TAG + ".getSingleton -- ";

    synchronized (lock) {
      if (instance == null) {

        try {
          // init runs after construction but before instance is set. If either step throws, the
          // error is logged, null is returned and the next call tries again.
          PWGCookieMgr cookieMgr = new PWGCookieMgr(createCookieStore(), CookiePolicy.ACCEPT_ALL);
          init(true, true);

          instance = cookieMgr;
        } catch (Exception ex) {CLogger.logWithPriority(TAG, Log.ERROR, ML + "problem: ", ex);}
      }
      return instance;
    }
  }

  /**
   * Initializes Web Kit Cookie Manager so that web traffic and HTTP traffic use the same functionality.
   * @param acceptCookiesFlag
   * @param acceptFileCookiesFlag
   */
  private static void init(boolean acceptCookiesFlag, boolean acceptFileCookiesFlag) {
    final String ML = TAG + ".init -- ";

    acceptCookies = acceptCookiesFlag;

    webKitCookieManager = android.webkit.CookieManager.getInstance();

    if(webKitCookieManager == null){
      RuntimeException ex = new IllegalStateException(ML + "cannot create webkit cookie manager");
      CLogger.log(TAG, Log.ERROR, ML + "cannot create webkit cookie manager throwing...");
      throw ex;
    }

    webKitCookieManager.setAcceptCookie(acceptCookies);
    int buildVer = android.os.Build.VERSION.SDK_INT;
    // File-scheme cookie acceptance is set only below API level 30.
    if ( buildVer < 30 ) {
      android.webkit.CookieManager.setAcceptFileSchemeCookies(acceptFileCookiesFlag);
    }
  }


  /**
   * Save the cookies in the response to the cookie jar.
   * @param httpConn The HttpConnection object that has just been used.
   */
  public static void saveCookies(HttpURLConnection httpConn){

    if(httpConn != null) {
      final String ML = "saveCookies -- ";
      boolean saveToDisk = false;
      try {
        Map<String, List<String>> headerFieldMap = httpConn.getHeaderFields();

        if (null == headerFieldMap) {
          return;
        }

        // Non-session cookies are filed under this host.
        String uriHost = StringUtils.extractHost(httpConn.getURL().toString(), true);

        SettingsStore ps = SettingsStore.getInstance();
        int numCookies = 0;

        // Only the "Set-Cookie" key is read, so Set-Cookie2 headers are not handled here.
        List<String> cookieList = headerFieldMap.get("Set-Cookie");
        numCookies = (cookieList == null ? 0 : cookieList.size());
        if (numCookies == 0) {
          return;
        }

        for (String cookie : cookieList) {
          // Splits off the attributes; only the first segment, name=value, is parsed, and a cookie
          // whose first segment lacks "=" is skipped.
          String cookiePair[] = cookie.split(";\\s*");
          if (!cookiePair[0].contains("=")) {
            continue;
          }
          String pp[] = cookiePair[0].split("=", 2);

          int split = pp.length;
          String key = pp[0];
          // "a=" or "a" gives a null value. "a=b=c" keeps "b=c".
          String val = (1 == split || pp[1].isEmpty() ? null : pp[1]);

          CLogger.log(TAG, Log.DEBUG, ML + "Found cookie ; name = " + key);

          // Set for every parsed cookie, even when storeCookies reports failure.
          saveToDisk = true;
          // Unlike getSessionCookieFromWebview, this stores the session without comparing it to
          // the saved id, and passes the full header value, attributes included.
          if ("sessionid".equals(key)) {
            SessionHelper.setSession(val);
            ps.updateSessionCookie(cookie);
          } else {
            boolean rv = ps.storeCookies(uriHost, cookie);
            if (!rv) {
              CLogger.log(TAG, Log.ERROR, ML + "failed to save cookie to cookie jar!");
            }
          }
        }
      } catch (Exception ex) {
        CLogger.logWithPriority(TAG, Log.ERROR, ML + "problem extracting/saving cookies: ", ex);
      }
      // Preferences are written once when any cookie was parsed, even if an exception stopped the
      // loop partway.
      if (saveToDisk) {
        PWSharedSettings.savePrefs();
      }
    }
  }
}
