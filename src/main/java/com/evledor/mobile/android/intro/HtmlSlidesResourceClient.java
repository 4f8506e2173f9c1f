/*
 * Serves the welcome-slide WebView from bundled app assets and turns slide link clicks into
 * navigation on the hosting HtmlSlidesFragment. shouldInterceptRequest maps a request URL's
 * extension to an HTMLResource and picks an asset folder: the images folder for images, or the
 * slides path for the device type for other files. It then reads the file into memory and wraps it
 * in a WebResourceResponse; returning null lets the WebView load the URL itself.
 * shouldOverrideUrlLoading passes each link to pwShouldOverrideUrlLoading, which compares the page
 * number in the link with the number in the current page URL to choose back, next, login,
 * register, close or video. sDeviceType is filled by init, which the constructor calls, so it is
 * set before any request is intercepted.
 */
package com.evledor.mobile.android.intro;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.web.PWGWebResourceClient;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.util.UserAgentHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import streams.StreamUtils;

@androidx.annotation.Keep
class HtmlSlidesResourceClient extends PWGWebResourceClient {

  private static String TAG = "HTMLResClient";
  private static String OK = "OK"; // http status string
  /**
   * Shared by all instances. It is filled once in init and then used to choose the slides asset
   * folder for non-image resources.
   */
  private static String sDeviceType;

  private static final int INVALID_PAGE_INDEX = -1;

  // Last HTML Page Action
  private static String mLastPageAction; //Value will be NEXT, BACK, LOGIN, REGISTER, CLOSE, VIDEO or FAILED

  private static final String HTML_EXTN = ".html";
  private static final String IPAD = "~ipad";
  private static final String YOUTUBE = "youtube";

  private static final String ACTION_NEXT = "next";
  private static final String ACTION_BACK = "back";
  private static final String ACTION_LOGIN = "login";
  private static final String ACTION_REG = "register";
  private static final String ACTION_CLOSE = "close";
  private static final String ACTION_VIDEO = "video";
  private static final String ACTION_FAILED = "failed";

  public static final String LOGIN_BUTTON = "login";    // Login URL from the welcome slides
  public static final String REGISTER_BUTTON = "register"; // Signup URL from the welcome slides
  public static final String CLOSE_BUTTON = "close";    // Close URL to dismiss the welcome slides on last skip as well

  /**
   * Once launchActivity returns true, later login, register or last-page clicks on this instance
   * do not launch again; nothing in this class sets it back to false.
   */
  private boolean mLaunchingMainActivity; // true while mainactivity is being lauched before intro is dismissed

  /************************************************************
   *
   *
   *                 HTML RESOURCE ENUM
   *
   *
  ************************************************************/

  @androidx.annotation.Keep
  public enum HTMLResource {

    PNG (".png"),
    JPG (".jpg"),
    GIF (".gif"),
    SVG (".svg"),
    CSS (".css"),
    JS  (".js");

    private final String mStringValue;
    HTMLResource(String text) { mStringValue = text; }

    /**
     * Takes the text from the last dot to the end and matches it exactly. For example,
     * ".../intro/images/a.png" gives ".png", which is PNG. "a.css?v=2" gives ".css?v=2", which
     * matches nothing, so the result is null.
     */
    public static HTMLResource findExtension(String url) {
      HTMLResource returnVal = null;

      // Uses -2 for a null URL so that it fails the "-1 <" test below, just as a URL with no dot
      // (-1) does.
      int d_index = (null == url ? -2 : url.lastIndexOf("."));

      if (-1 < d_index) returnVal = HTMLResource.valueFor(url.substring(d_index));

      return returnVal;
    }

    /**
     * Each isX check compares against the extension text including the dot, so isCSS(".css") is
     * true and isCSS("css") is false.
     */
    public static boolean isCSS(String val) {
      boolean returnVal = false;

      try {
        returnVal = CSS.toString().equals(val);
      } catch(Exception ex) {
        // going with 'false'
      }

      return returnVal;
    }

    public static boolean isGif(String val) {
      boolean returnVal = false;

      try {
        returnVal = GIF.toString().equals(val);
      } catch(Exception ex) {
        // going with 'false'
      }

      return returnVal;
    }

    /**
     * True only for the four image types. CSS, JS, null and unknown extensions are false, so they
     * take the slides-path branch in shouldInterceptRequest.
     */
    public static boolean isImage(String val) {
      if (null == val) return false;
      if (isPng(val)) return true;
      if (isJpg(val)) return true;
      if (isGif(val)) return true;
      if (isSvg(val)) return true;

      return false;
    }

    public static boolean isJS(String val) {
      boolean returnVal = false;

      try {
        returnVal = JS.toString().equals(val);
      } catch(Exception ex) {
        // going with 'false'
      }

      return returnVal;
    }

    public static boolean isJpg(String val) {
      boolean returnVal = false;

      try {
        returnVal = JPG.toString().equals(val);
      } catch(Exception ex) {
        // going with 'false'
      }

      return returnVal;
    }

    public static boolean isPng(String val) {
      boolean returnVal = false;

      try {
        returnVal = PNG.toString().equals(val);
      } catch(Exception ex) {
        // going with 'false'
      }

      return returnVal;
    }

    public static boolean isSvg(String val) {
      boolean returnVal = false;

      try {
        returnVal = SVG.toString().equals(val);
      } catch(Exception ex) {
        // going with 'false'
      }

      return returnVal;
    }

    /**
     * Exact, case-sensitive match on the extension text, so ".PNG" returns null.
     */
    public static HTMLResource valueFor(String key) {
      HTMLResource returnVal = null;

      for (HTMLResource htmlResource : values()) {
        if (htmlResource.mStringValue.equals(key)) {
          returnVal = htmlResource;
          break;
        }
      }

      return returnVal;
    }

    public boolean isCSS() {
      return (HTMLResource.isCSS(toString()));
    }

    public boolean isJS() {
      return (HTMLResource.isJS(toString()));
    }

    @Override
    @NonNull
    public String toString() {
      return (null != mStringValue ? mStringValue : "");
    }
  }


  /************************************************************
   *
   *                 CONSTRUCTORS
   *
  ************************************************************/

  public HtmlSlidesResourceClient(@NonNull PWGWebViewFragment fragment) {
    super(fragment);
    init();
  }

  /**
   * shouldInterceptRequest only checks the result for null. Image bytes go through
   * getImageResourceResponse, and CSS/JS responses hard-code UTF-8, so this string is not passed
   * on.
   */
  private String encodingForResource(HTMLResource resource) {
    String returnVal = null;

    // return correct Encoding for Resource
    switch (resource) {
      case PNG:
      case JPG:
      case GIF:
      case SVG:
        returnVal = "base64";
        break;
      case CSS:
      case JS:
        returnVal = "UTF-8";
        break;

      default:
        break;
    }
    return returnVal;
  }

  /**
   * "UTF-8" maps to UTF_8; anything else, including "base64" and null, maps to US_ASCII.
   */
  private Charset charsetFromEncoding(String enc) {
    return ("UTF-8".equals(enc) ? StringUtils.Charsets.UTF_8 : StringUtils.Charsets.US_ASCII);
  }

  /**
   * Reads from the application context, so assets can be opened without holding an Activity.
   */
  private Context getApplicationContext() {
    return (EvleDorApp.getAppContext());
  }

  private Context getContext() {
    return getApplicationContext();
  }

  private void logAccess(@NonNull String prefix, @NonNull String msg) {
  }

  /**
   * Asset folder for every intercepted image, relative to the assets root; the requested file name
   * is appended directly.
   */
  public static String makeBasenameForImages() {
    return "intro/images/";
  }

  private String mimeTypeForResource(HTMLResource resource) {
    String returnVal = null;

    // return correct MimeType for Resource
    switch (resource) {
      case PNG:
        returnVal = "image/png";
        break;
      case JPG:
        returnVal = "image/jpeg";
        break;
      case GIF:
        returnVal = "image/gif";
        break;
      case SVG:
        returnVal = "image/svg+xml";
        break;
      case CSS:
        returnVal = "text/css";
        break;
      case JS:
        returnVal = "text/javascript";
        break;

      default:
        break;
    }
    return returnVal;
  }

  /**
   * Returns the last path segment. For example, ".../intro/slide-3.html" gives "slide-3.html". A
   * string with no "/" returns null. String.split drops trailing empty strings, so "a/b/" gives
   * "b".
   */
  public static String pageNameFromUrl(@NonNull String uri) {
    String returnVal = null;

    String[] parts = uri.split("/");
    int size = parts.length;
    if (1 < size) returnVal = parts[size - 1];

    return returnVal;
  }

  /**
   * Returning true means the link was handled here and the WebView does not load it; returning
   * false lets the WebView load it normally.
   */
  private boolean pwShouldOverrideUrlLoading (@NonNull WebView webView, @NonNull String uri) {

    String TAG_METHOD = TAG + ".pwShouldOverrideUrlLoading -- ";
    String action = ACTION_NEXT;
    boolean returnVal = false;

    try {
      HtmlSlidesFragment htmlFrag = null;
      PWGWebViewFragment wvFrag = getWebViewFragment();
      // Navigation is only handled when the host fragment is an HtmlSlidesFragment; otherwise the
      // method logs and returns false.
      if (wvFrag instanceof HtmlSlidesFragment) htmlFrag = (HtmlSlidesFragment) wvFrag;

      if (null != htmlFrag) {
        // Any link containing "youtube" anywhere is handed to the fragment as a video, before any
        // page-number parsing.
        if (uri.contains(YOUTUBE)) {

          action = ACTION_VIDEO;
          htmlFrag.launchVideo(uri);
          returnVal = true;

        } else {
          // This is the page being left, which is read before navigation so its number can be
          // compared with the link's number.
          String lastPageUrl = webView.getUrl(); // used next, but in case it throws an exception ... caught below. ;)
          lastPageUrl = (null == lastPageUrl ? "" : lastPageUrl);

          // A "~ipad" link ends its page number at "~" rather than at ".". The same rule is
          // applied to the current page URL below.
          boolean newTabLink = uri.contains(IPAD);
          String lastPageName;
          String[] htmlParts = lastPageUrl.split("/");

          lastPageName = (htmlParts.length > 0 ? htmlParts[htmlParts.length - 1] : "");
          lastPageName = (null == lastPageName ? "" : lastPageName);

          if ((null != lastPageName) && (newTabLink)) {

            int domainMarker = lastPageName.indexOf(IPAD);
            // Strips the "~ipad" suffix so isLastPage sees the plain page name. For example,
            // "slide-4~ipad.html" becomes "slide-4.html".
            lastPageName = (-1 < domainMarker ? lastPageName.substring(0, domainMarker) + HTML_EXTN : lastPageName);
          }

          int maxPageNumber = 0;
          int lastPageNumber = 0;
          boolean lastPageNumberValid = true; // completely verified further below

          if (!TextUtils.isEmpty(lastPageUrl)) {

            // The number lies between the last "-" and the first "." (or first "~"). For example,
            // ".../slide-4.html" gives "4". With no "-", lastPageNumber stays 0 and still counts
            // as valid.
            int beginIndex = lastPageUrl.lastIndexOf("-");
            beginIndex = (-1 != beginIndex ? beginIndex + 1 : beginIndex);
            int endIndex = (newTabLink ? lastPageUrl.indexOf("~") : lastPageUrl.indexOf("."));

            if ((-1 != beginIndex) && (-1 != endIndex)) {
              String lastPageNumberStr = lastPageUrl.substring(beginIndex, endIndex);
              try {
                lastPageNumber = Integer.parseInt(lastPageNumberStr);
              } catch (NumberFormatException nfe) {
                CLogger.log(TAG, Log.ERROR, TAG_METHOD + "lastPageStr {" + lastPageNumberStr + "} < not a number!");
                lastPageNumberValid = false;
              }
            }
          }

          int pageNumber;
          boolean pageNumberValid = true; // completely verified further below

          int beginIndex = uri.lastIndexOf("-");
          beginIndex = (-1 != beginIndex ? beginIndex + 1 : beginIndex);
          int endIndex = (newTabLink ? uri.indexOf("~") : uri.indexOf("."));

          // With no "-" or "." in the link, "-1" is parsed, which fails the INVALID_PAGE_INDEX
          // test below and so leads to next.
          String pageNumberStr = "-1";
          if ((-1 != beginIndex) && (-1 != endIndex)) {
            pageNumberStr = uri.substring(beginIndex, endIndex);
          }

          try {
            pageNumber = Integer.parseInt(pageNumberStr);
          } catch (NumberFormatException nfe) {
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + "pageNumberStr {" + pageNumberStr + "} < not a number!");
            pageNumberValid = false;
            // pageNumberValid is now false, so the value 0 cannot produce back.
            pageNumber = 0; // will force failure
          }

          maxPageNumber = lastPageNumber;
          // Back when the link's number is from 0 up to the current number, inclusive. For
          // example, on slide-4, a link to slide-3 or slide-4 is back and a link to slide-5 is
          // next. If the current URL was empty, only a link numbered 0 is back.
          action = ((lastPageNumberValid && pageNumberValid && (INVALID_PAGE_INDEX < pageNumber) && (pageNumber <= maxPageNumber)) ? ACTION_BACK : ACTION_NEXT);

          String pageName = pageNameFromUrl(uri);
          // Checks the page being left, not the link target, so any forward link from the last
          // slide enters the branch below.
          boolean isLastPage = htmlFrag.isLastPage(lastPageName);

          if (ACTION_BACK.equals(action)) {
            returnVal = true;
            htmlFrag.loadPrevPage();

          } else {
            // pageName must equal "login" exactly, but a name ending in "register" or "close" also
            // qualifies. The isReg and isClose tests then use exact equality, so a name such as
            // "x-register" keeps action next and, unless on the last page, launches with the
            // sign-up URL.
            if ((null != pageName) && (pageName.equals(ACTION_LOGIN) || pageName.endsWith(ACTION_REG) || pageName.endsWith(ACTION_CLOSE)) || isLastPage) {

              returnVal = true;

              // Build the sign up URL for the live or test site
              boolean liveSite = SettingsStore.getInstance().isLiveSite();

              boolean isClose = ACTION_CLOSE.equals(pageName);
              boolean isLogin = ACTION_LOGIN.equals(pageName);
              boolean isReg = ACTION_REG.equals(pageName);

              // Built for every case in this branch, but only used when a non-login action
              // launches the main activity.
              String base = AppUtils.makeFullUrl("/register/free/yourDetails?", liveSite);

              if (isLogin) action = ACTION_LOGIN;
              else if (isReg) action = ACTION_REG;
              else action = ACTION_NEXT;

              if (isClose) {
                // Close jumps straight to the fragment's last page instead of launching anything.
                htmlFrag.loadLastPage();

              } else {
                // From the last slide, an ordinary next link is passed to loadNextPage, so the
                // fragment decides what lies past the end.
                if ((ACTION_NEXT.equals(action) && isLastPage)) {
                  htmlFrag.loadNextPage();
                } else {
                  // Prevents a second launch while the first is still pending.
                  if (!mLaunchingMainActivity) {
                    // login is launched without a url; the others get the sign up url
                    String launchUrl = (isLogin ? null : base);

                    mLaunchingMainActivity = htmlFrag.launchActivity(launchUrl);
                  }
                }
              }

            } else {

              // Every other forward link advances one slide; the link URL itself is never loaded.
              if (ACTION_NEXT.equals(action)) {
                returnVal = true;
                htmlFrag.loadNextPage();
              }
            }
          }
        }
      } else {
        CLogger.log(TAG, Log.ERROR, TAG_METHOD + "htmlFrag cannot be null. Exiting!");
      }

    } catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem: ", ex);
      action = ACTION_FAILED;

    } finally {
      // Runs on success and failure alike, so the last action always reflects this call, including
      // failed.
      mLastPageAction = action;
      CLogger.log(TAG, Log.VERBOSE, TAG_METHOD + "action: " + action + "; result: " + returnVal);
    }

    return returnVal;
  }

  /**
   * Builds a 200 OK response with the shared sResponseHeaders and the text re-encoded as UTF-8
   * bytes.
   */
  private WebResourceResponse stringToWebResourceResponse(String mimeType, String data) throws Exception {
    return new WebResourceResponse(mimeType,
        "UTF-8",
        200,
        OK,
        sResponseHeaders,
        new ByteArrayInputStream(data.getBytes("UTF-8")));
  }

  @Override
  protected void init() {
    super.init();

    // Skipped when another instance already set it, so the user-agent lookup runs once per process
    // unless the value is cleared.
    if (null == sDeviceType) // allow for resets or crashed scenario
      sDeviceType = UserAgentHelper.getUiType(EvleDorApp.getAppContext());
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    String TAG_METHOD = TAG + ".shouldInterceptRequest -- ";

    WebResourceResponse returnVal = null;

    // A null request or URL returns null, so the WebView falls back to its own loading.
    if (null == request) {
      CLogger.log(TAG, Log.ERROR, TAG_METHOD + "request was null! Exiting");
      return returnVal;
    }

    Uri uri = request.getUrl();

    if (null == uri) {
      CLogger.log(TAG, Log.ERROR, TAG_METHOD + "uri was null! Exiting");
      return returnVal;
    }

    String url = uri.toString();
    HTMLResource resource = HTMLResource.findExtension(url);
    String extension = (null == resource ? "" : resource.toString());

    logAccess(TAG_METHOD, "url: " + url + " ; resExtn: " + resource);

    // INPUT: initial configuration check:
    //
    // 1) valid extension
    // 2) valid offset for the file name
    // 3) set the upcoming prefix for the location based on if
    //  a) it is an image or
    //  b) the device type
    //
    if ((0 < extension.length())
            && (-1 < url.lastIndexOf("/"))) {

      // Only the text after the last "/" is kept. For example, ".../css/main.css" looks up
      // "main.css", so assets must sit directly in the chosen folder.
      String fileName = url.substring(url.lastIndexOf("/") + 1);
      String basePrefix, filePath;

      boolean isImage = HTMLResource.isImage(extension);

      if (isImage) basePrefix = makeBasenameForImages();
      else {
        // Non-image files (CSS and JS) come from the slides path for the device type found in
        // init.
        basePrefix = HtmlSlidesFragment.buildSlidesPath(sDeviceType, null);
      }

      filePath = basePrefix + fileName;

      String mimeType = mimeTypeForResource(resource);
      // Unknown types get no response and load normally.
      if (null == mimeType) return returnVal;

      String encoding = encodingForResource(resource);
      if (null == encoding) return returnVal;

      InputStream is = null;
      String data = null;

      ByteArrayOutputStream baos;

      try {
        is = getContext().getAssets().open(filePath, AssetManager.ACCESS_BUFFER);

        baos = new ByteArrayOutputStream();
        // Copies the whole file into memory so the stream can be closed in finally before the
        // response is read.
        StreamUtils.copy(is, baos);

        if (isImage) {

          returnVal = getImageResourceResponse(new ByteArrayInputStream(baos.toByteArray()), mimeType, url);

        } else {

          if (resource.isCSS() || resource.isJS()) {

            // Decodes with the platform default charset, which is UTF-8 on Android, then
            // stringToWebResourceResponse re-encodes it as UTF-8.
            data = baos.toString();
            returnVal = stringToWebResourceResponse(mimeType, data);

          } else {
            CLogger.log(TAG, Log.ERROR, TAG_METHOD + "failed to handle resource with extension: " + resource);
          }
        }

      } catch (FileNotFoundException fnfEx) {

        // A file that is not bundled is expected. It is logged as info and the null result lets
        // the WebView fetch it.
        CLogger.unconditionalInfo(TAG, TAG_METHOD + "File not part of SlideShow: " + fnfEx.getMessage());
      } catch (IOException ioe) {
        CLogger.log(TAG, Log.ERROR, TAG_METHOD + "(ioe) #1: " + ioe);

      } catch(Exception ex) {
        CLogger.log(TAG, Log.ERROR, TAG_METHOD + "(e) #2: " + ex);

      } finally {
        // Closes the asset stream on every path, including errors; a failure to close is only
        // logged.
        if (null != is) {
          try {
            is.close();
          } catch (IOException ioe) {
            CLogger.log(TAG, Log.INFO, TAG_METHOD + "(ioe) #3; problem closing stream: " + ioe);
          }
        }
      }
    }

    if (null == returnVal) {
      logAccess(TAG_METHOD, "did NOT remap this resource/url: " + url);

    } else {
      logAccess(TAG_METHOD, "returning response from `cache` for url:" + url);
    }

    return returnVal;
  }

  @Override
  public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {

    String TAG_METHOD = TAG + ".shouldOverrideUrlLoading#2 -- ";
    boolean returnVal = false;

    try {
      // A null URL throws here and is caught below, which returns false so the WebView loads
      // normally.
      String uri = request.getUrl().toString();
      returnVal = pwShouldOverrideUrlLoading (view, uri);

    } catch (Exception ex) {
      CLogger.logWithPriority(TAG, Log.ERROR, TAG_METHOD + "problem: ", ex);
      // Covers failures that happen before pwShouldOverrideUrlLoading can record its own action.
      mLastPageAction = ACTION_FAILED;

    }

    CLogger.log(TAG, Log.VERBOSE, TAG_METHOD + "action: " + mLastPageAction + "; result: " + returnVal);
    return returnVal;
  }
}
