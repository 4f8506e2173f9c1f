/*
 * Decides, for each navigation the WebView attempts, whether the app takes it over instead of
 * letting the page load. shouldOverrideUrlLoading turns the request into a URL string and passes
 * it to pwShouldOverrideUrlLoading, which sorts it into an UrlOverrideReason by host and path. The
 * switch then acts on that reason: it opens the system browser or a child webview, calls the
 * add-location hook, finishes the fragment, or records a registration. If no rule matches,
 * classification falls back to a local lookup that serves files from the uploads temp folder as
 * image responses with shared CORS headers. The fragment passed to the constructor is held until
 * cleanup clears it.
 */
package com.evledor.mobile.android.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.xweb.ContentFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * PWGWebResourceClient overrides the {@link PWGWebViewClient} class and overrides the
 * {@link #shouldOverrideUrlLoading(WebView, WebResourceRequest)} call to allow for custom handling
 * E.g., 'external' urls can be opened on the 'external' device web browser.
 */
@SuppressWarnings("NewApi")
@Keep
public class PWGWebResourceClient extends PWGWebViewClient {
    /**
     * Simple private class to encapsulate the resource lookup results.
     */
    private static class ResourceLookup {
        /**
         * A null response means nothing local was found and the WebView should fetch normally.
         * requestedUrl keeps the URL as asked, and resolvedUrl holds it after any settings
         * override rewrite.
         */
        public WebResourceResponse response;
        public String requestedUrl;
        public String resolvedUrl;
    }

    /**
     * Enum with URL override 'reasons'.
     */
    @Keep
    private enum UrlOverrideReason {
        /**
         * The order of checks in pwShouldOverrideUrlLoading, not the order here, decides which
         * reason wins. NO_OVERRIDE lets the WebView load the URL itself.
         */
        CACHED_RESOURCE,
        CHILD_WEBVIEW,
        LOG_IN_HERE,
        ADD_LOCATION,
        REGISTRATION_SUCCESS,
        NO_OVERRIDE,
        EXTERNAL_BROWSER;
    }

    /**
     * HTTP status code attached to every response this class builds locally.
     */
    private static final int STATUS_OK = 200;

    private static final Object sLoadResource = new Object();

    protected static final String JS_MIME = "text/javascript";
    protected static final String CSS_MIME = "text/css";
    protected static final String PNG_MIME = "image/png";
    protected static final String JPEG_MIME = "image/jpeg";
    protected static final String GIF_MIME = "image/gif";
    protected static final String SVG_MIME = "image/svg+xml";
    protected static final String PBF_MIME = TileUrls.mimeTypeOf(TileType.VECTOR);
    protected static final String BASE_64 = "base64";

    private static final String PNG = "PNG";
    private static final String JPG = "JFIF";
    private static final String DOT_JPG = ".jpg";
    protected static final String UNKNOWN_MIME = "???";


    private static final String MAPS_TILEURL = "Maps_TileOverrideUrl";
    private static final String NEVER_FOUND = "never_found.png";
    private static final String TAG = "{prc}";

    private WebViewErrorReason mLastReason = WebViewErrorReason.INVALID;
    /**
     * Static and shared by all instances. It is sent as the headers of every locally built
     * response, and the wildcard allow-origin lets pages from any origin read those responses.
     */
    protected static Map<String, String> sResponseHeaders;

    private PWGWebViewFragment mWebFragment;
    /**
     * While false, getResourceFromCache skips the tile branch, so every non-upload URL gets an
     * empty lookup.
     */
    private boolean mUseTileCache = false;

    static {
        // TODO: consider 'enhanced' shared response headers...
        if (null == sResponseHeaders) {
            sResponseHeaders = new HashMap<>(1); // def. load 0.75 -> 1 entry
            sResponseHeaders.put("Access-Control-Allow-Origin", "*");
        }
    }

    /**
     * Create a PWGWebView Client with the passed PWGWebViewFragment.
     *
     * @param webFragment fragment being used
     */
    public PWGWebResourceClient(@NonNull final PWGWebViewFragment webFragment) {
        super(webFragment);
        mWebFragment = webFragment;
        // Runs inside this constructor, so a subclass override executes before that subclass's own
        // field initializers and must not rely on them.
        init();
    }

    /**
     * hook for subclass initialization
     */
    protected void init() {
    }

    /**
     * checks if a resource is available locally (uploads, tiles).
     *
     * @param theWebView the web view requesting the resource
     * @param theUrl The requested resource url
     * @return the lookup result, or null if the url is null or not a tile url
     */

    @SuppressWarnings({"RedundantSuppression"})
    private ResourceLookup getResourceFromCache(@NonNull WebView theWebView, @NonNull String theUrl) {
        ResourceLookup lookupResult = new ResourceLookup();
        if (null == theUrl) {
            CLogger.log(TAG, Log.ERROR, "getResourceFromCache -- url is null!");
            return null;
        }

        // An upload URL always returns here with whatever getUploadImage produced, possibly null,
        // whether or not the tile cache is on.
        if (theUrl.startsWith("pwclient:///uploads/")) {
            lookupResult.response = getUploadImage(theWebView, theUrl);
            return lookupResult;
        }

        if (mUseTileCache) {
            final String kTileUrlBase = TileUrls.getTileUrlBase();

            lookupResult.requestedUrl = theUrl;


            // With the tile cache on, a URL outside the tile base returns null. With it off, the
            // same URL gets an empty lookup. Callers treat both as no local response.
            if (!theUrl.startsWith(kTileUrlBase)) {
                return null;
            }

            // TODO: check tileCache and see if we have this one...
            // rewrite the url if an override is set in the settings
            final String kCandidateFromSettings = TileUrls.rewriteTileUrlForOverride(theUrl); // can be null or rewritten URL
            if (null != kCandidateFromSettings) {
                // The rewritten URL replaces theUrl, so resolvedUrl carries the override while
                // requestedUrl keeps the original.
                theUrl = kCandidateFromSettings;
            }
            lookupResult.resolvedUrl = theUrl;
            TileFormat tileFormat = TileUrls.tileFormatOf(theUrl);
            if (null != tileFormat) {
                tileFormat.toString();

                final PWGWebViewFragment kWebViewFragment = getWebViewFragment();
                if (null != kWebViewFragment) {
                    try {
                        kWebViewFragment.isNetworkAvailable();
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, Log.ERROR,
                                "getResourceFromCache -- problem getting network status from webfrag", e);
                    }
                }
            }

            CLogger.debugTagged(TAG, "getResourceFromCache -- returning null;\n . do default processing.");
        }

        // For tile URLs the response is left null, so the caller falls through to normal loading.
        return lookupResult;
    }


    private WebResourceResponse getUploadImage(@NonNull WebView theWebView, String theUrl) {
        if (null == theUrl) {
            CLogger.error(TAG, "getUploadImage -- url is null!");
            return null;
        }

        final String kUploadsPrefix = "pwclient:///uploads/";

        if (!theUrl.startsWith(kUploadsPrefix)) {
            return null;
        }

        final String kFileName = theUrl.substring(kUploadsPrefix.length());

        // Rejects names with a ".." segment so the lookup cannot climb out of the uploads folder.
        // For example, "a/../../x" is refused.
        if (hasParentReference(kFileName)) {
            CLogger.error(TAG, "getUploadImage -- invalid upload file name; url: " + theUrl);
            return null;
        }

        final File kFile = FileUtils.getUploadsTempFile(kFileName, false, false);

        try {
            // A missing or unreadable file throws here; the catch below logs it and the method
            // returns null.
            final FileInputStream kIStream = new FileInputStream(kFile);

            String mimeType = "image/*"; // this is a guess...

            // The opened stream is handed to the response for the WebView to read and is not
            // closed here.
            final WebResourceResponse kResponse = getImageResourceResponse(kIStream, mimeType, theUrl);
            if (null == kResponse) {
                CLogger.info(TAG, "getUploadImage -- unable to generate resource response for 'Upload' ; url: " + theUrl);
            } else {
                return kResponse;
            }
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "getUploadImage -- " + "problem with 'uploads'", e);
        }

        return null;
    }

    /**
     * checks whether a relative file name contains a '..' path segment
     *
     * @param theName the relative file name
     * @return true if any segment refers to a parent folder
     */
    private static boolean hasParentReference(@NonNull String theName) {
        // Splits on both forward and back slashes, so "a\..\b" gives the segments a, .., b and is
        // rejected just like "a/../b".
        for (String kSegment : theName.split("[/\\\\]")) {
            if ("..".equals(kSegment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * logs the Z/X/Y coordinates contained in a tile url
     *
     * @param theUrl the tile url
     */
    private void logTileInfo(@NonNull String theUrl) {
        try {
            // Only debuggable builds log anything, and any failure is logged rather than thrown.
            if (AppUtils.isDebuggable(EvleDorApp.getAppContext())) {
                final String kTileUrlBase = TileUrls.getTileUrlBase();
                // indexOf is used instead of startsWith, so the base may appear anywhere in the
                // URL. The text after it is parsed, and elements 0, 1 and 2 are logged as Z, X and
                // Y.
                final int kIndex = theUrl.indexOf(kTileUrlBase);
                if (-1 < kIndex) {
                    final String[] kCoords = TileUrls.parseTileCoords(theUrl.substring(kIndex + kTileUrlBase.length()));
                    if (null == kCoords) {
                        CLogger.warn(TAG, TAG + ".logTileInfo -- failed to get coords from url! (regex borked?)");
                        return;
                    }
                    CLogger.debugTagged(TAG, TAG + ".logTileInfo -- url has following coords: Z=" + kCoords[0]
                            + " ; X=" + kCoords[1] + " ; Y=" + kCoords[2]);
                }
            }
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, TAG + ".logTileInfo -- Problem logging: ", e);
        }
    }


    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean openChildWebview(@NonNull String theUrl) {
        // Stays false when the fragment is not a ContentFragment or the launch throws. The caller
        // then returns false and the WebView loads the URL in place.
        boolean success = false;
        try {
            PWGWebViewFragment frag = getWebViewFragment();
            ContentFragment cfrag = null;
            if (frag instanceof ContentFragment) {
                cfrag = (ContentFragment) frag;
            }
            if (null != cfrag) {
                success = cfrag.launchWebviewActivity(theUrl);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "openChildWebview -- " + "problem: ", e);
        }
        return success;
     }

    /**
     * Determines how the passed url should be handled: external urls go to the browser,
     * add-location, log-in and registration urls get their own handling, other hosts of our
     * domain (not containing "iphone" or "forecast") open in a child webview.
     *
     * @return the reason for overriding, or NO_OVERRIDE
     */

    private @NonNull UrlOverrideReason pwShouldOverrideUrlLoading(@NonNull WebView theWebView, @NonNull String theUrl) {
        final UrlOverrideReason actionResult = UrlOverrideReason.NO_OVERRIDE;
        final String kUrlHost = Uri.parse(theUrl).getHost();
        // Matches the exact host or any subdomain of it; a host that merely ends with the same
        // letters without the dot does not match. A null host, as in a mailto: URI, counts as
        // external.
        final boolean kIsPWUrl = (null != kUrlHost)
                && (kUrlHost.equals("vendorsite.example") || kUrlHost.endsWith(".vendorsite.example"));

        if (!kIsPWUrl) {
            return UrlOverrideReason.EXTERNAL_BROWSER;
        }

        // contains matches anywhere in the URL, query included, and the first matching check wins.
        if (theUrl.contains("/location/add/")) {
            return UrlOverrideReason.ADD_LOCATION;
        }

        if (theUrl.contains("/login?next=/login/smartPhoneData&no_intro=1")) {
            return UrlOverrideReason.LOG_IN_HERE;
        }

        final boolean k_1st_time_user = theUrl.contains("/login/smartPhoneDataFirstTime");

        if (k_1st_time_user) {
            return UrlOverrideReason.REGISTRATION_SUCCESS;
        }

        try {
            String kHost = null;

            // Iff PW domain.
            if (kIsPWUrl) {
                final URI uri = new URI(theUrl);
                kHost = uri.getHost();

                // Hosts containing "iphone" or "forecast" skip the child webview and fall through
                // to the local lookup. A URISyntaxException, or a null host from java.net.URI, is
                // logged and falls through the same way.
                if (kHost.contains("iphone")) {
                    // i.e., skip child webview
                } else {
                    if (kHost.contains("forecast")) {
                        // i.e., skip child webview
                    } else {
                        return UrlOverrideReason.CHILD_WEBVIEW;
                    }
                }
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".pwShouldOverrideUrlLoading -- " + "problem: ", e);
        }

        // Only an upload URL that produced a response yields CACHED_RESOURCE; everything else ends
        // as NO_OVERRIDE.
        final ResourceLookup kResult = getResourceFromCache(theWebView, theUrl);
        if ((null != kResult) && (null != kResult.response)) {
            return UrlOverrideReason.CACHED_RESOURCE;
        }

        return actionResult;
    }

    @Override
    public void cleanup() {
        // Drops the fragment reference before the parent's own cleanup runs.
        mWebFragment = null;

        super.cleanup();
    }


    /*-----------------------------------------
            getImageResourceResponse
    -------------------------------------------
    *   Given the desired mime type and file to
    *   be opened, retrieve a result.
    *
    * @params:
        retrieveThis - an opened filestream from the file to be retrieved
        forMimeType - the mime type with which to associate the result
        forUrl - the url associated with the file stream
    * @returns: a WebResourceResponse
    * @exceptions: throws IOException
    * ---------------------------------------*/
    protected WebResourceResponse getImageResourceResponse(@NonNull InputStream retrieveThis, @NonNull String forMimeType, @NonNull String forUrl) throws IOException {
        if (null == retrieveThis) {
            return null;
        }

        // The status-code constructor needs a non-empty reason phrase, which "from-cache"
        // supplies; the shared CORS headers go with it.
        return new WebResourceResponse(forMimeType, BASE_64,
                STATUS_OK, "from-cache", sResponseHeaders, retrieveThis);
    }



    /**
     * Subclasses override this method to open the add-location screen.
     *
     * @return true for success, false otherwise
     */
    public boolean openAddLocation() {
        // The base version returns false, so ADD_LOCATION URLs load in the WebView unless a
        // subclass opens the screen and returns true.
        return false;
    }

    /**
     * start activity for (clicked) web page given url, {@code forUrl}.
     *
     * @param forUrl web url to be opened
     */
    public void openWebPage(@NonNull String forUrl) {
        final Context kParent = getParentActivity();
        if (null == kParent) {
            CLogger.log(TAG, Log.ERROR, TAG + ".openWebPage -- parent is null. EXITING");
            return;
        }

        final Uri kUri = Uri.parse(forUrl);
        final Intent kIntent = new Intent(Intent.ACTION_VIEW, kUri);

        // Checking resolveActivity first avoids the ActivityNotFoundException that startActivity
        // throws when no app handles the URI; in that case nothing opens.
        if (kIntent.resolveActivity(kParent.getPackageManager()) != null) {
            kParent.startActivity(kIntent);
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(@NonNull WebView theWebView, @NonNull WebResourceRequest thePWGWebResourceRequest) {
        // False lets the WebView load the URL itself, which is also the result after any
        // exception.
        boolean shouldOverrideLoading_retval = false;
        try {
            final Uri kUri = thePWGWebResourceRequest.getUrl();
            final String kUrl = kUri.toString();

            final UrlOverrideReason kReason = pwShouldOverrideUrlLoading(theWebView, kUrl);

            // NO_OVERRIDE has no case, and REGISTRATION_SUCCESS leaves the result false, so the
            // registration page still loads after tracking.
            switch (kReason) {
                case CHILD_WEBVIEW:
                    shouldOverrideLoading_retval = openChildWebview(kUrl);
                    break;
                case EXTERNAL_BROWSER:
                    // the load is overridden even if opening the page fails
                    shouldOverrideLoading_retval = true;
                    openWebPage(kUrl);
                    break;
                case LOG_IN_HERE:
                    shouldOverrideLoading_retval = true;
                    mWebFragment.finishFragment();
                    break;
                case ADD_LOCATION:
                    shouldOverrideLoading_retval = openAddLocation();
                    break;
                case REGISTRATION_SUCCESS:
                    AppClient kClient = AppClient.getInstance();
                    if (null != kClient) {
                        kClient.trackRegistration();
                    }
                    break;
                case CACHED_RESOURCE:
                    shouldOverrideLoading_retval = true;
                    break;
            }

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".shouldOverrideUrlLoading#2 -- " + "problem: ", e);
        }

        CLogger.log("{prc}", Log.VERBOSE, "{prc}.shouldOverrideUrlLoading#2 -- returning: " + shouldOverrideLoading_retval);

        return shouldOverrideLoading_retval;
    }

}
