/*
 * Shows one intro slide, a local HTML file from the app's assets, inside a web-view fragment.
 * newInstance packs the page number, last page and file name into arguments, and onCreate unpacks
 * them before the base class sets up. When the base class asks for a URL, loadLocalizedPage picks
 * the device-specific file name and the user's language. It falls back to the English folder when
 * the contract reports no such page. Navigation, video and activity launches are not handled here;
 * they are forwarded to the hosting SlidesContract, and failures are logged rather than thrown.
 */
package com.evledor.mobile.android.intro;

import android.os.Bundle;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.web.PWGWebView;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.xweb.ContractFragment;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.UserAgentHelper;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class HtmlSlidesFragment extends ContractFragment<HtmlSlidesFragment.SlidesContract> {
    public static final String TAG = "a";

    public static final String ARG_PAGE = "page";
    public static final String ARG_LASTPAGE = "last";
    public static final String ARG_FILENAME = "filename";

    public static final String SLIDES_FOLDER = "intro/";
    public static final String IMAGES_FOLDER = "images/";

    private static final String FRAGMENT_BRIDGE_NAME = "";

    private static final String REGISTER = "register";
    private static final String LOAD_TAG = "localHtmlPage";  // used to find the log statements for a slide fragment
    private static final String LOGIN = "login";

    // ---- fragment instance counting ... for a particular app session (all of these fragments)
    private static final AtomicInteger instanceCounter = new AtomicInteger();
    private static String instanceId;

    private volatile String filename;
    private volatile int page;
    private volatile int lastPage;
    private volatile boolean pageLoaded;

    public HtmlSlidesFragment() {
        initFragment();
    }

    /**
     * Builds the asset folder for a slide, for example device "pad" and lang "fr" give
     * "intro/pad/fr/"; a null or empty lang drops the language segment, giving "intro/pad/".
     */
    public static String buildSlidesPath(String device, String lang) {
        StringBuilder sb = new StringBuilder(200);

        sb.append(SLIDES_FOLDER);
        sb.append(device);
        sb.append("/");
        if (lang != null && !lang.isEmpty()) {
            sb.append(lang);
            sb.append("/");
        }
        return sb.toString();
    }

    /**
     * Arguments are used instead of constructor parameters so the values survive the system
     * recreating the fragment; onCreate reads them back under the same keys.
     */
    public static HtmlSlidesFragment newInstance(int aPageNum, int aLastPage, String aFilename) {
        HtmlSlidesFragment fragment = new HtmlSlidesFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, aPageNum);
        args.putInt(ARG_LASTPAGE, aLastPage);
        args.putCharSequence(ARG_FILENAME, aFilename);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void createWebClient() {
        setWebClient(new HtmlSlidesResourceClient(this));
    }

    @Override
    protected int getId_WebView() {
        return R.id.webView;
    }

    @Override
    protected int getId_layout() {
        return R.layout.htmlslides_fragment;
    }

    /**
     * Slides load only through loadRequestedUrlOrDefaultUrl, so this and the other empty overrides
     * below leave the page as it is.
     */
    @Override
    protected void loadData() {
        // Intro slide pages have no data
    }

    /**
     * Combines the shared instanceId with the base class's own identifier for log lines; any
     * failure yields a fixed placeholder, so logging never throws.
     */
    @Override
    public String getInstance() {
        try {
            return String.format(Locale.US, "i-htmlslides-frag#%s -- %s", instanceId, super.getInstance());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in getInstance: ", e);
        }
        return "-null-instance-";
    }

    @Override
    public int getMaxWebViewFragInstanceCount() {
        return 2;       // <-- Only 2 of these at a time
    }

    @Override
    protected String getMenuTitle() {
        return this.filename;
    }

    @Override
    protected void loadDefaultUrl() {
        // nothing!
    }

    /**
     * Slides are addressed by file name, never by anchor, so this path fails loudly instead of
     * loading something unexpected.
     */
    @Override
    public boolean loadPageWithId(String anchor) {
        throw new FragmentSetupException(TAG + "loadPageWithId -- should not be called!");
    }

    @Override
    protected void reloadCurrentlySelectedPage() {
    }

    /**
     * Every URL request from the base class becomes a localized asset load; any requested URL is
     * ignored.
     */
    @Override
    protected void loadRequestedUrlOrDefaultUrl(PWGWebView webView) {
        loadLocalizedPage();
    }

    @Override
    public void refreshPage(RefreshMode mode) {

        // Note: slides fragments never need to be refreshed
    }

    /**
     * Arguments are applied before super.onCreate, so the file name and page are set before
     * base-class setup that may use them. A missing bundle is logged and leaves the fields unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Bundle args = getArguments();
            Objects.requireNonNull(args, "args cannot be null");

            int page = args.getInt(ARG_PAGE);
            setPage(page);
            lastPage = args.getInt(ARG_LASTPAGE);
            CharSequence csq = args.getCharSequence(ARG_FILENAME);
            // A placeholder such as "Page#3" keeps getMenuTitle and getFileForDevice non-null when
            // the file-name argument is absent.
            if (csq == null) {  // for debugging -- should never happen
                csq = "Page#" + page;
            }
            setFilename(csq.toString());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "Problem in onCreate: ", e);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageStarted(String url) {
        CLogger.log(TAG, Log.DEBUG, getInstance() + "onPageStarted -- url: " + url);
    }
    
    /**
     * Tablets use a variant file, for example "welcome.html" becomes "welcome~ipad.html"; "phone"
     * and any other value keep the name unchanged. dev must not be null, because a switch on a
     * null String throws NullPointerException.
     */
    public String getFileForDevice(String dev) {
        String ret = null;
        switch (dev) {  // dev: switch on strings requires Java 1.7
            case "pad":
                if (this.filename != null) {
                    ret = this.filename.replace(".html", "~ipad.html");
                }
                break;
            case "phone":
            default:
                ret = this.filename;
                break;
        }
        
        return ret;
    }

    public int getPage() {
        return page;
    }

    /**
     * Returns false when the contract is missing or throws, so callers treat an error as "not the
     * last page".
     */
    public boolean isLastPage(String url) {
        String tag = TAG + ".isLastPage -- ";
        try {
            SlidesContract contract = getContract();
            Objects.requireNonNull(contract, "contract is null");
            return contract.isLastPage(url);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
        return false;
    }

    /**
     * The pending requested URL is cleared first, so a later reload does not replay the link that
     * started the activity; a null contract ends up in the catch and returns false.
     */
    public boolean launchActivity(String url) {
        try {
            clearRequestedUrl();
            return getContract().launchActivity(url);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in launchActivity", e);
        }
        return false;
    }

    @Override
    protected void signalApplyInsets() {
        String tag = TAG + ".signalApplyInsets -- ";
        try {
            SlidesContract contract = getContract();
            if (contract != null) {
                contract.onContractEvent();   // <-- apply insets!
            }
            else {
                CLogger.log(TAG, Log.ERROR, tag + "Contract was null!");
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }


    /**
     * Returns true only if a URL was given, the network is available and a contract exists to play
     * it; otherwise nothing is launched.
     */
    public boolean launchVideo(String url) {
        boolean launched = false;
        if (url != null) {
            try {
                if (PWConnectionHelper.isNetworkAvailable()) {
                    SlidesContract contract = getContract();
                    if (contract != null) {
                        contract.launchVideo(url);
                        launched = true;
                    }
                }
                else {
                    CLogger.log(TAG, Log.ERROR, "launchVideo -- no internet; skipping");
                }
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, Log.ERROR, "launchVideo -- problem: ", e);
            }
        }
        return launched;
    }

    public void loadLastPage() {
        String tag = TAG + ".loadLastPage -- ";
        try {
            SlidesContract contract = getContract();
            Objects.requireNonNull(contract, "contract is null");
            contract.loadLastPage();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }
    
    public void loadLocalPage(String url) {
        try {
            PWGWebView webView = getWebView();
            if (webView != null) {

                url = "file:///android_asset/" + url;
                loadUrlUsingCache(url);
                pageLoaded = true;
            } else {
                CLogger.info(LOAD_TAG, "Webview did not exist. Trying to load page: " + url);
            }
        } catch (Exception e) {
            CLogger.info(LOAD_TAG, "loadLocalPage(e) #2: " + e);
        }
    }

    /**
     * Tries the user's language first, then English, for example "intro/pad/fr/welcome~ipad.html"
     * and then "intro/pad/en/welcome~ipad.html". A null contract also forces the English path,
     * because hasPage cannot be asked.
     */
    public void loadLocalizedPage() {
        String device = UserAgentHelper.getUiType(getContext());  // "pad" or "phone"
        String filename = getFileForDevice(device);

        String lang = resolveLanguage();
        String localFile = buildSlidesPath(device, lang) + filename;

        SlidesContract contract = getContract();
        if (contract == null || !contract.hasPage(localFile)) {
            localFile = buildSlidesPath(device, "en") + filename;
        }

        loadLocalPage(localFile);
    }

    /**
     * Passes the current page number so the host can work out the neighbour; loadPrevPage does the
     * same in the other direction.
     */
    public void loadNextPage() {
        String tag = TAG + ".loadNextPage -- ";
        try {
            SlidesContract contract = getContract();
            Objects.requireNonNull(contract, "contract is null");
            contract.loadNextPage(getPage());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }
    
    public void loadPrevPage() {
        String tag = TAG + ".loadPrevPage -- ";
        try {
            SlidesContract contract = getContract();
            Objects.requireNonNull(contract, "contract is null");
            contract.loadPrevPage(getPage());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }    

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getInstance());
        sb.append("  ");
        sb.append(getFileForDevice(UserAgentHelper.getUiType(getContext())));
        return sb.toString();
    }

    /**
     * SupportedLocale.getLanguage returns the first two characters of a supported locale, such as
     * "es" from "es_ES", with English as its own fallback; the null check adds a second "en"
     * default.
     */
    private String resolveLanguage() {
        String lang = SupportedLocale.getLanguage(getParentActivity());
        if (lang == null) {
            lang = "en";
        }
        return lang;
    }

    private static void increment(String id) {
        String tag = TAG + ".increment -- ";
        // Locking on the counter makes the increment and the instanceId write one step relative to
        // other fragments being constructed.
        synchronized (instanceCounter) {
            CLogger.log(TAG, Log.VERBOSE, tag + "incremented count to: " + instanceCounter.incrementAndGet());
            instanceId = id;
        }
    }

    /**
     * Runs from the constructor, before arguments or a context exist, so it only assigns a random
     * id, logs and clears any requested URL.
     */
    private void initFragment() {
        String id = UUID.randomUUID().toString();
        increment(id);

        CLogger.unconditionalInfo(TAG, "init -- new fragment: " + getInstance());

        this.clearRequestedUrl();
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Host callbacks that do the work the fragment delegates. hasPage decides whether the
     * localized file exists before the English fallback is used.
     */
    public interface SlidesContract extends ContractFragment.ContractCallback {
        boolean launchActivity(String pageId);

        void loadLastPage();

        void loadNextPage(int curPage);

        void loadPrevPage(int curPage);

        boolean isLastPage(String page);

        boolean hasPage(String filename);

        void launchVideo(String url);
    }
}
