/*
 * Hosts a single web content fragment, loads the URL from its launching intent into it, and relays
 * background data-task callbacks to it on the main thread. onBeforeSetupDone adds or reuses the
 * fragment under a fixed tag. onSetupDone validates the extras through getBundleParams and then
 * either finishes or passes title, mapping name and update-time flag to the fragment. onResume
 * loads mUrl on the first resume and again after a billing request, and menu rows arrive through
 * loadPage(MenuRow). finish() stores a result bundle unless a finish was already requested, then
 * starts the menu intent as a new cleared task.
 */
package com.evledor.mobile.android.xweb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.actionbar.ActionBarManager;
import app.login.tasks.LoginTask;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.help.PWIntercomHelper;
import com.evledor.mobile.android.locn.AddLocationActivity;
import com.evledor.mobile.android.locn.LocationAwareActivity;
import com.evledor.mobile.android.menu.MenuActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.MenuStatus;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.mgr.ForecastManager;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.task.BackgroundTask;

public class ContentActivity extends LocationAwareActivity implements ContentFragment.ContentContract, ContentWebFragmentBase.ContentFragmentListener {

    public static final String TAG = ContentActivity.class.getSimpleName();
    /**
     * The fragment manager stores the content fragment under this tag, so a recreated activity
     * finds the existing fragment instead of adding a second one.
     */
    private static final String TAG_CONTENT_FRAGMENT = "contentFragTag";

    /**
     * Set in getBundleParams from EXTRA_URL, or from the deep URL when that is non-empty;
     * loadPage() sends it to the fragment.
     */
    private String mUrl;
    private boolean mShowUpdateTimes;

    /**
     * Result of getBundleParams in onSetupDone; while false, onResume loads nothing.
     */
    private boolean mBundleValid;

    private String mMappingName; // may be null
    private String mPageTitle;

    /**
     * Cleared after the first resume with valid extras; set true again when billing was requested,
     * which forces one more load.
     */
    private boolean mFirstLoad = true;

    /**
     * Assigned in registerDevOptionsLauncher and launched in onPageLoaded, which would throw if
     * that registration had not run.
     */
    private ActivityResultLauncher<Intent> mAddLocationLauncher;

    // The Fragment
    private ContentFragment mContentFrag;

    /**
     * Used by the posted runnables, it reads the field when they run, so they see whichever
     * fragment is held then, possibly null.
     */
    static ContentFragment fragmentOf(ContentActivity ca) {
        return ca.mContentFrag;
    }

    /**
     * Reuses a fragment already registered under the tag. A new one is created only when none
     * exists and the layout has m_menuitem_content, and it is placed in m_menuitem_content.
     * Errors are logged, not thrown.
     */
    private void addContentFragment() {
        String s = "addContentFragment";
        CLogger.unconditionalInfo(TAG, s + " -- starting...");
        try {
            FragmentManager fragmentManger = getSupportFragmentManager();

            // The transaction is begun before the lookup; when no fragment exists and the
            // container view is missing, neither branch commits it.
            FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();

            mContentFrag = (ContentFragment) fragmentManger.findFragmentByTag(TAG_CONTENT_FRAGMENT);

            String result;
            // Without the container view no fragment can be placed, so mContentFrag stays null and
            // later callers that need it log or skip.
            if (mContentFrag == null
                    && findViewById(com.evledor.mobile.android.R.id.m_menuitem_content) != null) {

                CLogger.unconditionalInfo(TAG, getClassSimpleName() + " -- " + s + ": creating new fragment");
                mContentFrag = new ContentFragment();
                // replace clears anything else in the container; commit is asynchronous, so the
                // fragment's view does not exist yet on return.
                fragmentTransaction.replace(com.evledor.mobile.android.R.id.m_menuitem_content, mContentFrag, TAG_CONTENT_FRAGMENT).commit();
                result = "created new content fragment";
            }
            else {
                if (mContentFrag != null) {
                    CLogger.unconditionalInfo(TAG, getClassSimpleName() + " -- " + s + ": fragment already existed");
                    fragmentTransaction.show(mContentFrag).commit();
                }

                // This text is also logged when no fragment exists and the container is missing,
                // though nothing is shown then.
                result = "showing existing content fragment";
            }
            CLogger.unconditionalInfo(TAG, s + " -- done; " + result);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in " + s + ": ", e);
        }
    }

    /**
     * Carries the page title, under EXTRA_TITLE, and the id of the page shown, under EXTRA_ID
     * (the menu reselects that row).
     */
    private Bundle buildResultBundle() {
        // this is the outbound (result) bundle

        Bundle b = new Bundle();

        b.putString("com.evledor.mobile.android.menu.EXTRA_TITLE", getPageTitle());
        b.putString("com.evledor.mobile.android.menu.EXTRA_ID", getPageId());

        return b;
    }

    /**
     * The stored page title is whatever ActionBarManager reports after configuration, not the
     * title argument itself; a null title configures the bar as "Map".
     */
    private void applyPageParams(String title, String mappingName, boolean showUpdateTimes) {

        mMappingName = mappingName;
        mShowUpdateTimes = showUpdateTimes;

        configureActionBar(title == null ? "Map" : title);

        ActionBarManager actionBarManager = ActionBarManager.getInstance();

        setPageTitle(actionBarManager.getTitle());
        actionBarManager.flushPendingChanges();

        // A false flag leaves the summary as it was rather than hiding it.
        if (showUpdateTimes) {
            actionBarManager.setSummaryVisible(true);
        }
    }

    /**
     * No-op when no fragment reference is held. Removal happens only when a fragment is registered
     * under the tag and its state is not saved yet.
     */
    private void removeContentFragment() {
        String s = "content fragment removed";

        // No reference held means nothing to remove and nothing is logged.
        if (mContentFrag == null) return;

        boolean okToDoTransaction = false;
        boolean fragmentExistedAlready = false;

        try {
            FragmentManager fragmentManger = getSupportFragmentManager();

            final ContentFragment contentFragment = fragmentManger != null
                ? (ContentFragment) fragmentManger.findFragmentByTag(TAG_CONTENT_FRAGMENT)
                : null;

            fragmentExistedAlready = contentFragment != null;

            // isStateSaved prevents committing after the state is saved, which would throw
            // IllegalStateException; in that case the fragment stays attached.
            if (fragmentExistedAlready && !fragmentManger.isStateSaved()) {
                FragmentTransaction t = fragmentManger.beginTransaction();
                t.remove(contentFragment).commit();
                CLogger.log(TAG, Log.WARN, contentFragment.getInstance() + " Content Fragment removed (transaction)");
                okToDoTransaction = true;
            }
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "removeContentFragment -- problem", e);
        }
        finally {
            // the reference is dropped even when the removal failed
            mContentFrag = null;

            // A missing fragment, a saved state or an exception each log FAILED.
            if (!okToDoTransaction) {
                s += " << FAILED";
            }
            else {
                if (!fragmentExistedAlready) s = "content fragment did NOT exist";
            }
            CLogger.log(TAG, Log.WARN, "removeContentFragment -- " + s);
        }
    }

    @Override
    protected void configureActionBar(String actionbarTitle) {
        super.configureActionBar(actionbarTitle);
        configureActionBar();
    }

    /**
     * Each titled configuration also allows title changes and asks the manager to use the location
     * name; s only identifies the caller.
     */
    protected void configureActionBar() {
        String s = TAG + ".actionbarActivityConfig";

        ActionBarManager actionBarManager = ActionBarManager.getInstance();
        actionBarManager.setTitleChangeAllowed(true);
        actionBarManager.updateTitleToLocationName(s);
    }

    @Override
    protected void onCreateContent() {
        setContentView(com.evledor.mobile.android.R.layout.content_layout);
    }

    @Override
    protected void onSetupDone() {
        super.onSetupDone();

        // A false result finishes at once, which also sets a result and starts the menu intent
        // through finish().
        mBundleValid = getBundleParams();
        if (!mBundleValid) {
            finish();
        } else {
            // Refresh state is reset before the fragment receives its page parameters; setupPage
            // is skipped if no fragment was added.
            ForecastManager.resetRefreshState();
            if (null != mContentFrag) {
                mContentFrag.setupPage(getPageTitle(), getMappingName(), shouldShowUpdateTimes());
            }
        }
    }

    /**
     * The fragment's view exists: apply the window insets to this screen's layout.
     */
    @Override
    public void onContractEvent() {
        applyWindowInsets();
    }

    @Override protected boolean isSubtitleEnabled() { return true; }

    @Override
    protected boolean isStatusBarEnabled() {
        return false;
    }

    protected String getMappingName() {
        return mMappingName;
    }

    @Override
    public void finish() {
        // setResult runs before super.finish so the result reaches the caller. The menu intent
        // starts on every finish, including the invalid-bundle path and the add-location result.
        String s = getClassSimpleName() + ".finish";

        CLogger.debugTagged(TAG, s + " -- cleaning up state...");
        finishWithResult();
        super.finish();

        Intent loginIntent = LoginTask.createMenuIntent(this);

        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(loginIntent);
    }

    protected void finishWithResult() {

        // The guard keeps a second call from overwriting the first result; requestFinish still
        // runs each time.
        if(!isFinishRequested()) {
            Intent result = new Intent();
            result.putExtras(buildResultBundle());
            setResult(RESULT_OK, result);
        }
        requestFinish();
    }

    @Override
    protected boolean getBundleParams() {
        // Returns false, so onSetupDone finishes, when the parent check fails, extras are absent,
        // or EXTRA_URL is null or equals "/dontloadthisnonsense".
        boolean rc = true;

        String s = TAG + ".getBundleParams -- ";

        CLogger.debugTagged(TAG, "getBundleParams...");

        if (!super.getBundleParams()) {
            CLogger.log(TAG, Log.ERROR, s + "parent bundle is bad");
            rc = false;
        } else {

            final Bundle bundle = getIntent().getExtras();

            if (bundle == null) {
                CLogger.warn(TAG, "getBundleParams -- ContentActivity called without 'extras'... EXITING!");
                rc = false;

            } else {

                String url = bundle.getString("com.evledor.mobile.android.menu.EXTRA_URL");

                // Example: EXTRA_URL "/a" with deep URL "/b" stores "/b"; with an empty deep URL,
                // "/a" is kept.
                if (null != url && !url.equals("/dontloadthisnonsense")) {
                    // a deep-link url, if present, takes precedence over the intent's url
                    String deepUrl = getDeepUrl();
                    if (!TextUtils.isEmpty(deepUrl)) {
                        url = deepUrl;
                    }
                    setUrl(url);

                    String mappingName = bundle.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
                    // EXTRA_SHOWUPDATETIMES reads as false when absent, per Bundle.getBoolean.
                    applyPageParams(
                            bundle.getString("com.evledor.mobile.android.menu.EXTRA_TITLE"),
                            mappingName,
                            bundle.getBoolean("com.evledor.mobile.android.menu.EXTRA_SHOWUPDATETIMES"));
                } else {
                    CLogger.info(TAG, "getBundleParams -- ContentActivity called with invalid/Null 'EXTRA_URL'... EXITING!");
                    rc = false;
                }
            }
        }
        return rc;
    }

    @Override
    public void onTaskComplete(BackgroundTask task)
    {
        // runOnUiThread runs at once when already on the main thread and posts otherwise, so
        // checkOnMainThread holds inside run whatever thread delivered the callback.
        runOnUiThread(new Runnable() {
            final static String RUNNABLE_TAG = "CA-locn-update";

            @Override
            public void run() {
                try {
                    String ss = getClassSimpleName();
                    CLogger.debugTagged(RUNNABLE_TAG, "notifyUpdateComplete(" + ss + ") -- locations may have been updated... try to send to fragment? ");
                    ThreadPreconditions.checkOnMainThread();
                    String message = MenuActivity.notifyUpdatesForWebview(fragmentOf(ContentActivity.this));
                    CLogger.debugTagged(TAG, "notifyUpdateComplete(" + ss + ") -- data update completed. " + message);
                }
                catch(Exception e) {
                    CLogger.errorWithThrowable(RUNNABLE_TAG, "problem updating locations", e);
                }
            }
        });
    }

    @Override
    public void onContentFragmentClosing() {
        // While finishing, the fragment is left to go with the activity; otherwise it is removed
        // and the reference dropped before the superclass hook.
        if (!isFinishing()) {
            removeContentFragment();
        }

        super.onContentFragmentClosing();
    }

    @Override
    protected boolean canRateAppNow() {
        // True only while this activity, or a subclass of it, is the app's current activity.
        return EvleDorApp.getCurrentAppCompatActivity() instanceof ContentActivity;
    }

    @Override
    public String getActivityTitle() {
        return super.getActivityTitle();
    }

    protected void setUrl(String url) {
        mUrl = url;
    }

    protected String getUrl() {
        return mUrl;
    }

    protected void setPageTitle(String title) {
        mPageTitle = title;
    }

    protected String getPageTitle() {
        return mPageTitle;
    }

    protected boolean shouldShowUpdateTimes() {
        return mShowUpdateTimes;
    }

    @Override
    @Keep
    protected ContentFragment getContentFragment() {
        return mContentFrag;
    }

    protected void loadPage() {
        String s = TAG + ".loadPage";

        try {
            // Without a fragment the URL is not kept for later; only an error is logged.
            if (null != mContentFrag) {
                String url = getUrl();
                mContentFrag.loadUrl(url);
            } else {
                CLogger.log(TAG, Log.ERROR, s + " -- content fragment is null. Unable to load page!");
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, s + " -- problem: ", e);
        }
    }

    @Override
    public void reloadCurrentPage() {
        String id = "reloadCurrentlySelectedPage";
        String s = id + " -- ";
        MenuStatus status = MenuStatus.getInstance();
        MenuRow row = status.getSelectionWithDefault(id);
        // A missing selection and a row flagged native are both refused, with the same log line.
        if (row != null && !row.isNativeUrl()) {
            loadPage(row);
        } else {
            CLogger.log(TAG, Log.ERROR, s + "current page is null or a native page. Can't reload");
        }
    }

    @Override
    public void loadPage(MenuRow row) {
        if (row == null) {
            return;
        }
        boolean showUpdateTimes;
        try {
            // A failing PagesJson lookup falls back to hiding update times rather than aborting
            // the load.
            showUpdateTimes = PagesJson.showUpdateTimesForPageWithId(row.getId());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateContent#2 -- problem: ", e);
            showUpdateTimes = false;
        }
        updateContent(row.getDisplayLabel(), row.getMapping(), row.getUrl(), showUpdateTimes);
    }

    private void updateContent(final String title, final String mappingName, final String url,
                               final boolean showUpdateTimes) {
        // Checked up front, but the runnable reads the fragment again when it runs.
        if (mContentFrag == null) {
            CLogger.log(TAG, Log.WARN, "updateContent#1 -- WARNING: mContentFrag is null! Exiting. Url: " + url);
            return;
        }

        // off the main thread the work is posted; on it, it runs directly
        Handler handler = AppUtils.isOnMainThread() ? null : getMainHandler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Because the fragment is re-read here, a fragment removed before a posted
                    // runnable runs makes this throw, and the exception is logged.
                    fragmentOf(ContentActivity.this).setupPage(title, mappingName, showUpdateTimes);
                    fragmentOf(ContentActivity.this).loadUrl(url);
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "updateContent#1 -- page loading failed: ", e);
                }
            }
        };

        if (handler != null) {
            CLogger.log(TAG, Log.ERROR, "updateContent#1 -- Not an error; posting runnable");
            handler.post(runnable);
            return;
        }
        runnable.run();
    }

    @Override
    protected void runStartupSetup() {
        super.runStartupSetup();

        setEnableBackCallback(true);
        setupOnBackPressedCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The insets state is set before super.onCreate, so it is already in place during base
        // creation.
        setInsetsState(PWFragmentActivityBase.InsetsState.USING);
        super.onCreate(savedInstanceState);
        SettingsManager.setSplitPaneMode(false);
    }

    @Override
    public void onResume() {
        String s = TAG + ".onResume";
        CLogger.debugTagged(TAG, s + "...");
        super.onResume();
        PWIntercomHelper.getSingleton();
        PWIntercomHelper.showLauncher(TAG, false);
        // Example: the first resume loads mUrl and clears mFirstLoad; a later resume loads nothing
        // unless billingWasRequested reports true, which this method does not reset.
        if (mBundleValid) {
            CLogger.debugTagged(TAG, "loading url: " + getUrl() + " ; mFirstLoad? " + mFirstLoad);

            if (SettingsManager.billingWasRequested()) {
                mFirstLoad = true;
                CLogger.info(TAG, "returned from billing screen, pretend this is a new load!");
            }
            if (mFirstLoad) {
                loadPage();
            }
            mFirstLoad = false; // set once for lifecycle
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mContentFrag != null) {
            CLogger.log(TAG, Log.VERBOSE, "onWindowFocusChanged -- screen is awake");
        }
        PWIntercomHelper.showLauncher(TAG, false);
    }

    @Override
    public void onPageEmpty() {

    }

    @Override
    public boolean isLoadingSuppressed() {
        // Loading is never suppressed on this screen.
        return false;
    }

    @Override
    public void onPageLoaded() {
        // Each call opens the add-location screen with the remapped FindLocation URL and its
        // label; any result from it finishes this activity.
        Intent addLocationIntent = new Intent(this, AddLocationActivity.class);
        String pageTitle = PagesJson.getLabelForPageWithId("FindLocation");
        //This needs to be a mapped URL
        String url = UrlMapHelper.remapUrl("FindLocation");
        addLocationIntent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", url);
        addLocationIntent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", pageTitle);
        mAddLocationLauncher.launch(addLocationIntent);
    }

    @Override
    public void onPageUnloaded() {
    }

    @Override
    protected void registerDevOptionsLauncher() {
        super.registerDevOptionsLauncher();
        // Any result, OK or cancelled, ends this activity; a throw from finish is logged instead
        // of propagated.
        mAddLocationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                try {
                    finish();
                } catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.ERROR,
                            "<AddLocationsLauncher>.onActivityResult -- problem: ", e);
                }
            }
        });
        PWActivityBase.launcherNonNull(mAddLocationLauncher, "mAddLocationsLauncher is null");
    }

    @Override
    protected void onWebViewGPSRequest() {
        // Without a fragment the GPS approval is dropped, not deferred.
        if (mContentFrag != null) {
            mContentFrag.approveWebviewGPSPermission();
        }
    }

    @Override
    protected void onWebViewGPSStopped() {
        // Without a fragment the denial is dropped as well.
        if (mContentFrag != null) {
            mContentFrag.denyWebviewGPSPermission();
        }
    }

    @Override
    protected void onBeforeSetupDone() {
        // onSetupDone skips passing page parameters if this leaves mContentFrag null.
        addContentFragment();
    }

    @Override
    public void onTaskError(BackgroundTask task, String message)
    {
        // Null or empty messages are dropped on the calling thread; other messages go to the
        // fragment on the UI thread.
        if (message == null || message.length() == 0)
        {
            CLogger.error(TAG, "notifyError -- no error string to report. Exiting...");
            return;
        }

        runOnUiThread(new Runnable() {
            final static String RUNNABLE_TAG = "CA-notify-error";

            @Override
            public void run() {
                try {
                    String ss = getClassSimpleName();
                    CLogger.debugTagged(RUNNABLE_TAG, "notifyError(" + ss + ") -- there was some problem with a data update.");
                    ThreadPreconditions.checkOnMainThread();
                    MenuActivity.updateWebviewWithError(fragmentOf(ContentActivity.this), message);
                    CLogger.debugTagged(TAG, "notifyError(" + ss + ") -- done.");
                }
                catch(Exception e) {
                    CLogger.errorWithThrowable(RUNNABLE_TAG, "problem updating locations", e);
                }
            }
        });
    }

    @Override
    public void onStatus(String status)
    {
        // The status string is passed to the fragment's refresh handler without any null or empty
        // check.
        runOnUiThread(new Runnable() {
            final static String RUNNABLE_TAG = "CA-notify-pageRefreshed";
            @Override
            public void run() {
                try {
                    String ss = getClassSimpleName();
                    CLogger.debugTagged(RUNNABLE_TAG, "notifyPageRefreshed(" + ss + ") -- starting...");
                    ThreadPreconditions.checkOnMainThread();
                    MenuActivity.updateWebviewRefreshPage(fragmentOf(ContentActivity.this), status);
                    CLogger.debugTagged(TAG, "notifyPageRefreshed(" + ss + ") -- done.");
                }
                catch(Exception e) {
                    CLogger.errorWithThrowable(RUNNABLE_TAG, "problem updating locations", e);
                }
            }
        });

    }
}
