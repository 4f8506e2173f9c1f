/*
 * A WebView subclass that keeps process-wide bookkeeping of its live instances. A counter rises in
 * init and falls on destroy, and a set of view ids is filled by setId and emptied on destroy; both
 * log when more than one webview seems to be alive. Each instance reads the installed WebView
 * provider package at construction, caches its version string and major number, and stores them in
 * settings. One exact version is flagged, and stopLoading skips the platform call when that
 * version is in use. initialize resets stale static state, and setContext swaps the base View's
 * context by reflection.
 */
package com.evledor.mobile.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;

import androidx.webkit.WebViewCompat;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that implements an extended {@link WebView} functionality: it tracks the webview
 * instances and ids in use, logs the lifecycle, and determines the installed webview version.
 */
@SuppressWarnings({"NewApi", "deprecation"})
@Keep
public class PWGWebView extends WebView {

    private static final boolean SHOW_STACK_TRACE = false;

    private static final String INSTANCE_NOT_SET = "-not set-";
    @Keep
    public static final String TAG = "pwv";

    // Compared with equals in setBrokenWebview, so only this exact version string sets the flag.
    private static final String BROKEN_WEBVIEW_92_STR = "92.0.4515.105";

    // Static and shared by all instances. ArraySet is not thread-safe, so every access
    // synchronizes on the set itself.
    private static final ArraySet<Integer> sWebviewIds = new ArraySet<>();
    // Also locked on during increment and decrement, so the count is read and logged as one step.
    private static final AtomicInteger sInstanceCount = new AtomicInteger();

    // volatile so flags written during the lifecycle are visible to other threads.
    private volatile boolean mCreated; // set on creation, cleared on cleanup
    private volatile boolean mClearedContext; // when set, cleared redundant 'context' reference
    private volatile boolean mDestroyed; // flag when PWGWebView#destroy() called
    private volatile boolean mV92BrokenWebview;

    private volatile String mInstance;

    private volatile String mWebViewPackage;
    private volatile String mWebViewVersion;
    // 0 means the version is not yet known or could not be parsed, so getWebviewVersion repeats
    // the lookup while it stays 0.
    private volatile int mMajorVersionNumber;

    /**
     * Construct a new PWGWebView with the passed context.
     *
     * @param context The context used to create this view. <b>Required and must not be null</b>!
     */
    public PWGWebView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Construct a new PWGWebView with the passed context and attribute set.
     *
     * @param context The context used to create this view. <b>Required and must not be null</b>!
     * @param attrs The attribute set desired for this web view.
     */
    public PWGWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    /**
     * Construct a new PWGWebView with the passed context and attribute set.
     *
     * @param context The context used to create this view. <b>Required and must not be null</b>!
     * @param attrs The attribute set desired for this web view.
     * @param defStyleAttr The desired style for this web view.
     */
    public PWGWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(null);
    }

    /**
     * Construct a new PWGWebView with the passed context.
     *
     * @param context The context used to create this view. <b>Required and must not be null</b>!
     * @param instanceId instance id of this instance
     */
    public PWGWebView(@NonNull     Context context, @NonNull String instanceId) {
        super(context);
        init(instanceId);
    }

    /**
     * add the 'id' to the set of those used...
     *
     * @return {@code true} if the id was added, {@code false} if it was already present
     */
    private static boolean addId(Integer theId) {
        // A duplicate id is logged and rejected, so the set holds each id at most once.
        if (hasId(theId)) {
            CLogger.log(TAG, Log.ERROR, "addId -- WARN: attempting to add an indential 'id' value: " + theId);
            return false;
        }

        synchronized (sWebviewIds) {
            return sWebviewIds.add(theId);
        }
    }

    /**
     * perform final cleanup specific to webview
     */
    private void cleanup() {
        // Flags are set before the count and id are released, so a later destroy call is ignored
        // even if this cleanup throws.
        mCreated = false;
        mDestroyed = true;

        try {
            decrementCount();
            // getId is still valid here because cleanup runs before super.destroy. Removing an id
            // that is not in the set changes nothing.
            removeId(getId());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "cleanupproblem with 'id' cleanup: ", e);
        }
    }

    private static void decrementCount() {
        synchronized (sInstanceCount) {
            final int dec = sInstanceCount.decrementAndGet();
            CLogger.log(TAG, Log.VERBOSE, TAG + ".decrementCount -- webview count now: " + dec);
        }
    }

    /**
     * @return default severity level at which to log 'lifecycle' (init.,destroy) activity
     */
    private int getLifecycleSeverity() {
        return Log.ERROR;
    }

    /**
     * @return default severity level at which to log non-init., non-error activity
     */
    private int getLogSeverity() {
        return Log.WARN;
    }

    /**
     * determine whether this id exists in the set of ids
     * @param theId the id to check
     * @return true if this id already exists in the set
     */
    private static boolean hasId(Integer theId) {
        synchronized (sWebviewIds) {
            return sWebviewIds.contains(theId);
        }
    }

    /**
     * increment the count of webviews....
     * Should not exceed ONE; logs when it does.
     */
    private static void incrementCount() {
        synchronized (sInstanceCount) {
            final int inc = sInstanceCount.incrementAndGet();
            // For example, building a second webview before the first is destroyed makes the count
            // 2, which is logged.
            if (1 < inc) {
                CLogger.log(TAG, Log.ERROR, TAG + ".incrementCount -- webview count > 1 ;now: " + inc);
            }
        }
    }

    /**
     * Initialize the receiver.
     *
     * @param instance - instance name, may be null
     */
    private void init(String instance) {
        mCreated = true;
        mDestroyed = false;
        mClearedContext = false;

        // A null or empty name becomes "-not set-", which the creation log below then shows.
        setInstance(instance);

        incrementCount();
        // Cached version fields are reset before getWebviewVersion so that call performs a fresh
        // lookup for this instance.
        mMajorVersionNumber = 0;
        mWebViewPackage = null;
        mWebViewVersion = null;
        mV92BrokenWebview = false;

        getWebviewVersion();

        final String theMsg = getClassname() + " <ctor> -- " + "created webview for " + mInstance;
        wvLog(theMsg, getLifecycleSeverity());
    }

    /**
     * called early on in app-life-cycle
     *
     * will remove 'stale' webview counts...
     */
    public static void initialize() {
        // Each stale value is logged and reset only when it is non-zero or non-empty; a clean
        // start does nothing.
        synchronized (sWebviewIds) {
            int size = sWebviewIds.size();
            if (0 < size) {
                CLogger.log(TAG, Log.ERROR, TAG + ".initialize() -- 'sWebviewIds' was NOT empty; count: " + size + "!?");
                sWebviewIds.clear();
            }
        }

        synchronized (sInstanceCount) {
            if (sInstanceCount.get() > 0) {
                CLogger.log(TAG, Log.ERROR, TAG + ".initialize() -- 'sInstanceCount' was NOT 0!?");
                sInstanceCount.set(0);
            }
        }
    }

    /**
     * determine whether the installed webview version is known to be broken
     *
     * @return true if the broken version is in use
     */
    private boolean isBorkedWebview() {
        return mV92BrokenWebview;
    }

    /**
     * @return the number of distinct id(s), presumably webviews in use...
     */
    private static int numIds() {
        synchronized (sWebviewIds) {
            return sWebviewIds.size();
        }
    }


    /**
     * remove the passed id from the set. (likely due to webview being destroyed...)
     *
     * @param theId the id to remove...
     */
    private static void removeId(Integer theId) {
        synchronized (sWebviewIds) {
            sWebviewIds.remove(theId);
        }
    }

    /**
     * check if broken webview version
     *
     * @return true iff broken (~lock-up)
     */
    private boolean setBrokenWebview() {
        mV92BrokenWebview = BROKEN_WEBVIEW_92_STR.equals(mWebViewVersion);
        return mV92BrokenWebview;
    }

    /**
     * workaround to reset Context in 'base' class...
     */
    public static boolean setContext(@NonNull View theView, Context theContext) {
        try {
            PWGWebView kUs = null;

            if (theView instanceof PWGWebView) {
                kUs = (PWGWebView) theView;
            }

            if (null == kUs) {
                return false;
            }

            // Writes the private mContext field of View directly. If the field cannot be found or
            // set, the error is logged and false is returned.
            Field field = View.class.getDeclaredField("mContext");
            field.setAccessible(true);
            field.set(kUs, theContext);

            // A null context marks the reference as cleared, so getCurrentWebViewPackageInfo can
            // log why it returns null.
            kUs.mClearedContext = (null == theContext);

            Context kNow = kUs.getContext();
            // True only when getContext now returns the very object passed in.
            return kNow == theContext;
        } catch (IllegalAccessException | NoSuchFieldException e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "setContext -- unable to apply change #1: ", e);
        } catch (Exception e2) {
            CLogger.logWithPriority(TAG, Log.ERROR, "setContext -- unable to apply change #2: ", e2);
        }
        return false;
    }

    /**
     * output to console a string at the passed severity
     *
     * @param theMsg msg to display
     */
    private void wvLog(@NonNull String theMsg, final int theLogSeverity) {
        CLogger.log(TAG, theLogSeverity, theMsg);
    }

    @Override
    public void destroy() {
        // Makes destroy idempotent, so cleanup and super.destroy run only once per instance.
        if (mDestroyed) {
            wvLog(TAG + ".destroy -- " + "already destroyed. IGNORING!", getLifecycleSeverity());
            return;
        }

        cleanup();

        super.destroy();

        wvLog("pwv.destroy -- destroyed webview for: " + mInstance, getLifecycleSeverity());
    }

    @Override
    public void evaluateJavascript(@NonNull String script, ValueCallback<String> resultCallback) {
        // TODO: consider intercepting
        super.evaluateJavascript(script, resultCallback);
    }

    /**
     * @return the simple classname of the instance
     */
    protected String getClassname() {
        return PWGWebView.class.getSimpleName();
    }

    /**
     * Get the current webviewPackage.
     *
     * @return the current package being used as the webview, or null if not found.
     */
    @SuppressWarnings("JavadocReference")
    @SuppressLint("PrivateApi")
    public PackageInfo getCurrentWebViewPackageInfo() {
        PackageInfo packageInfo;
        try {
            Context ctxt = getContext();
            if (ctxt != null) {
                // WebViewCompat returns null when the provider package cannot be determined, and
                // that null passes straight to the caller.
                packageInfo = WebViewCompat.getCurrentWebViewPackage(ctxt);
            }
            else {
                packageInfo = null;
                final String kExplain = (mClearedContext ? "cleared context. " : "context unexpectedly null!? "); // see #setContext(View, Context)
                CLogger.log(TAG, Log.VERBOSE, TAG + ".getCurrentWebViewPackageInfo -- " + kExplain + "Returning null for package!");
            }
        }
        catch (Exception ex) {
            packageInfo = null;
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getCurrentWebViewPackageInfo -- problem: ", ex);
        }

        return packageInfo;
    }

    /**
     * get webview MAJOR version
     *
     * @return int webview version
     */
    public int getWebviewVersion() {
        // Returns the cached value once it is non-zero.
        if (0 != mMajorVersionNumber) {
            return mMajorVersionNumber;
        }

        final String verInfo = getWebviewVersionInfo();

        int majorVersion = 0;

        if (null != verInfo) {
            try {
                String versionInfoNoDots = StringUtils.removeDotsAfterFirst(verInfo);
                // expected ~67.0.3396.87
                String[] kParts = versionInfoNoDots.split("\\.");
                // For example, "67.0.3396.87" gives 67 from whatever precedes the first remaining
                // dot. A non-numeric prefix throws NumberFormatException, which is caught and
                // leaves 0.
                majorVersion = Integer.parseInt(kParts[0]);
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getWebviewVersion -- " + "problem parsing version string: ", e);
            }
        }

        mMajorVersionNumber = majorVersion;
        return mMajorVersionNumber;

    }

    /**
     * get webview version
     *
     * @return String containing webview version
     */
    public String getWebviewVersionInfo() {
        // Cached once non-empty. When no package info is found the field stays null and the lookup
        // repeats on the next call.
        if (!TextUtils.isEmpty(mWebViewVersion)) {
            return mWebViewVersion;
        }

        final PackageInfo webviewPkgInfo = getCurrentWebViewPackageInfo();
        if (null != webviewPkgInfo) {
            mWebViewPackage = webviewPkgInfo.packageName;
            mWebViewVersion = webviewPkgInfo.versionName;

            // The package name and version are recorded in settings, tagged with this method as
            // their source.
            SettingsManager.addSettingDelayed("Internal_WebViewPackage", mWebViewPackage, "~_"+TAG+".getWebviewVersionInfo");
            SettingsManager.addSettingDelayed("Internal_WebViewVersion", mWebViewVersion, "~_"+TAG+".getWebviewVersionInfo");
        }

        // Re-evaluated on every uncached call; a null version leaves the flag false.
        setBrokenWebview();
        return mWebViewVersion;
    }

    @Override
    public void loadUrl(@NonNull String theUrl, @NonNull Map<String, String> additionalHttpHeaders) {
        super.loadUrl(theUrl, additionalHttpHeaders);

        CLogger.log(TAG, Log.VERBOSE, "loadUrl -- *** called for url: " + theUrl);
    }

    @Override
    public void onPause() {
        String msg = getClassname() + ".onPause -- " + "for " + mInstance;
        wvLog(msg, getLogSeverity());
        super.onPause();
    }

    @Override
    public void onResume() {
        String msg = getClassname() + ".onResume -- " + "for " + mInstance;
        wvLog(msg, getLogSeverity());
        super.onResume();
    }

    @Override
    public void setId(int theId) {
        Objects.requireNonNull(sWebviewIds, "setId -- sWebviewIds is null!");

        // 1: check current id
        int curId = getId();

        // -1 is View.NO_ID. A warning is logged only when the current id is registered and differs
        // from the new one.
        boolean delta = (-1 != curId) && hasId(curId);
        // 2: if NOT the same value print warning
        if (delta && (curId != theId)) {
            CLogger.log(TAG, Log.ERROR,
                    "setId -- WARNING: proposed 'id' change from '" + curId + "' to '" + theId + "'");
        }

        // 3: SKIP IF -1
        if (-1 == theId) {
            // -1 skips both registration and super.setId, so the view keeps its current id.
            return;
        }

        // 4: add id
        addId(theId);

        // 5: count of ids
        if (numIds() > 1) {
            CLogger.log(TAG, Log.ERROR, "setId -- WARN: > 1 'id' value(s) {=> multiple webviews?}... Is this expected?");
        }

        super.setId(theId);
    }

    /**
     * set the associated instance name to be displayed when in log mode...
     *
     * @param theInstance the instance to associated with this webview
     */
    public void setInstance(String theInstance) {
        boolean isEmpty = TextUtils.isEmpty(theInstance);
        // Null or empty becomes "-not set-" and is not logged. Any other name is logged at ERROR.
        if (isEmpty) {
            theInstance = INSTANCE_NOT_SET;
        }

        mInstance = theInstance;

        if (!isEmpty) {
            CLogger.log(TAG, Log.ERROR, "instance now: " + mInstance);
        }
    }

    /**
     * Stops the current load, except on the known broken webview version.
     */
    @Override
    public void stopLoading() {
        // Ensures the version and broken flag are known before the check; after the first success
        // the values come from cache.
        getWebviewVersion();
        if (isBorkedWebview()) {
            // do nothing on the broken version (92.0.4515.105)
        } else {
            super.stopLoading();
        }
    }
}
