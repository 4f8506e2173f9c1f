/*
 * Shows a LocationsMenu fragment in the activity's content area and loads the URL passed in the
 * launching intent, along with a mapping name and title from the same intent. prepareSetupResult
 * runs parseExtras and finishes the activity when the URL is missing or rejected. onCreate
 * attaches the fragment, or reuses the one already there, and passes it the stored title and
 * mapping. onResume loads the URL the first time, or again after a return from billing. Menu-row
 * loads go through loadPage and updateContentInternal, and both need the fragment set by onCreate.
 * When a background task completes and the location has changed, the page is refreshed, and
 * getActionBarTitle switches the title to the current location label.
 */
package com.evledor.mobile.android.menu;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.actionbar.ActionBarHelper;
import app.actionbar.ActionBarManager;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.locn.LocationsMenu;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.task.BackgroundTask;

/**
 * Hosts one LocationsMenu fragment, loads the URL passed in the intent, and refreshes the page and
 * title when the stored location changes.
 */
public class FindLocationActivity extends ImageCachingActivity implements ContentFragment.ContentContract {
    public  static final String                     TAG = FindLocationActivity.class.getSimpleName();
    /**
     * True until the first onResume with valid parameters, so the URL is loaded only once, unless
     * a billing return sets it back to true.
     */
    private              boolean                    mFirstLoad  = true;
    /**
     * Holds the result of parseExtras; while it is false, onResume loads nothing.
     */
    private              boolean                    mHasValidParams;
    /**
     * Captured when the instance is built and not reassigned in this class, so getActionBarTitle
     * always compares against the label as it was at construction.
     */
    private              String                     mLastLocationKey = AppClient.getCurrentLocationLabel();
    private              String                     mMappingName;
    private              String                     mTitle;
    private              String                     mUrl;

    /** pointer to currently active fragment (for refreshing etc.) */
    private LocationsMenu mFindLocationFrag;

    private void applyTitle(final String title)
    {
    }

    private boolean parseExtras()
    {
        // Returns false, and so causes finish(), when there are no extras, no URL extra, or the
        // URL equals the rejected path; otherwise it stores the URL, mapping and title.
        final Bundle            extras = getIntent().getExtras();
        final String            url;

        if (extras == null) {
            CLogger.error(TAG, "getBundleParams -- called without 'extras'... EXITING!");

            return false;

        } else {
            if ((url = extras.getString("com.evledor.mobile.android.menu.EXTRA_URL")) != null && !url.equals("/dontloadthisnonsense")) {
                mUrl   = url;
                       extras.getString("com.evledor.mobile.android.menu.EXTRA_SETTINGSNAME");
                // Either of these may be null if the intent lacks that key; onCreate passes them
                // to setupPage as they are.
                mMappingName   = extras.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
                mTitle = extras.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");

                return true;

            } else {
                CLogger.debugTagged(TAG, "getBundleParams -- called with invalid/Null 'EXTRA_URL'... EXITING!");

                return false;
            }
        }
    }

    @Override
    protected void prepareSetupResult()
    {
        super.prepareSetupResult();

        // The result is stored before the check so that onResume can skip loading for an activity
        // that is finishing.
        if (!(mHasValidParams = parseExtras())) {
            finish();
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean isSubtitleEnabled()
    {
        return true;
    }

    @Override
    public void onTaskComplete(BackgroundTask task)
    {
        // Only a reported location change triggers a refresh, and only if the fragment exists;
        // otherwise the completed task has no effect here.
        boolean locationUpdated = SettingsManager.locationDidChange(false);
        String message = "notifyUpdateComplete -- location update? " + locationUpdated;

        if (locationUpdated) {
            if (mFindLocationFrag != null) {
                mFindLocationFrag.refreshPage(RefreshMode.REGULAR);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void loadPage(final MenuRow page)
    {
        String    title;
        String    mapping;
        String    url;
        boolean   native_page;

        if (page == null ) {
            return;
        }

        native_page = false;
        // If the native check fails, the page is loaded as non-native instead of being dropped.
        try {
            native_page = page.isNativeUrl();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "updateContent#2 -- "+"problem: ", e);
        }

        // These come from the row as it is; the native flag stays false when the check above
        // threw.
        title            = page.getDisplayLabel();
        mapping          = page.getMapping();
        url              = page.getUrl();


        updateContentInternal(title, mapping, url, native_page);
    }

    public void onActionBarUpdate(String actionbarSummary)
    {
        refreshActionBar();
    }

    @Keep
    @Override
    protected ContentFragment getContentFragment()
    {
        return mFindLocationFrag;
    }

    @Override
    public void reloadCurrentPage()
    {
        final String method = "reloadCurrentlySelectedPage -- ";
        MenuRow    page;

        // Only a non-native selection can be reloaded; loadPage then checks the native flag again
        // before loading.
        page = MenuStatus.getInstance().getSelectionWithDefault("reloadCurrentlySelectedPage");
        if (page == null || page.isNativeUrl()) {
            CLogger.log(TAG,
                    Log.ERROR,
                    method+"current page is null or a native page. Can't reload");
            return;
        }

        loadPage(page);
    }

    public String getActionBarSummary()
    {
        ContentFragment frag = mFindLocationFrag;
        // Null until onCreate has attached the fragment.
        return frag != null ? frag.actionbarSummary() : null;
    }

    @Override
    public boolean isLoadingSuppressed()
    {
        return false;
    }

    @Override
    public void onPageLoaded()
    {
    }

    @Override
    public void onPageEmpty()
    {
    }

    @Override
    public void onPageUnloaded()
    {
    }

    @Override
    protected void onCreateContent()
    {
        setContentView(R.layout.content_layout);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getActionBarTitle()
    {
        // The localized default is returned when no fragment exists or the location label has not
        // changed.
        String  lkey = StringUtils.getStringResource("menu_findlocation", this);

        if (mFindLocationFrag == null)
            return lkey;

        // Example: last key "Paris" and current "Lyon" give diff true; a null last key with
        // current "Lyon" also gives true; two null keys give false.
        boolean               have = mLastLocationKey != null;
        final String         currentLocationKey = AppClient.getCurrentLocationLabel();
        boolean              diff;

        // compare the current location with the one known when this activity was created
        if (have) {
            diff = !mLastLocationKey.equals(currentLocationKey);

        } else {
            diff = (currentLocationKey != null);
        }

        // A change to a null label keeps the default title. Otherwise the fragment gets the new
        // label, and the title is read back from ActionBarManager after updateTitle.
        if (diff && currentLocationKey != null) {
            mFindLocationFrag.setTitle(currentLocationKey);
            applyTitle(currentLocationKey);

            mFindLocationFrag.updateTitle(TAG+".actionbarTitle");
            lkey = ActionBarManager.getInstance().getTitle();
        }

        return lkey;
    }

    private void updateContentInternal(String title, String mapping, String url, boolean is_native)
    {
        final String       method = "updateContent#1 -- ";
        String           instance;

        // Without the fragment the request is dropped after logging; nothing is queued for later.
        if (mFindLocationFrag == null) {
            CLogger.info(TAG, method+"WARNING: mFindLocationFrag is null! Exiting...(page load will fail!) ");

            return;
        }

        instance = mFindLocationFrag.getInstance();

        CLogger.info(TAG, instance+method+"starting...");

        // setupPage runs before loadUrl so the page knows its title, mapping and native flag
        // before loading; any exception from either is logged and not rethrown.
        try {
            mFindLocationFrag.setupPage(title, mapping, is_native);
            mFindLocationFrag.loadUrl(url);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, method+"page loading failed: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		ActionBarHelper.configure(this, "", null, true, false, TAG+".onCreate");
       
		FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager may already hold the fragment, so it is reused
        // instead of adding a second one; the cast expects a LocationsMenu there.
        Fragment frag = fm.findFragmentById(android.R.id.content);

        mFindLocationFrag = (LocationsMenu)frag;

        if (mFindLocationFrag == null) {
            mFindLocationFrag = new LocationsMenu();

            FragmentTransaction ft  = fm.beginTransaction();

            ft.add(android.R.id.content, mFindLocationFrag);
            ft.commit();
        }

        // Runs for both a new and a reused fragment, always as a non-native page, using the fields
        // parseExtras filled.
        mFindLocationFrag.setupPage(mTitle, mMappingName, false);  // not native
    }

    @Override
    public void onResume()
    {
        final String    method = TAG+".onResume...";

        super.onResume();

        // Nothing loads when the extras were invalid, because the activity has already been asked
        // to finish.
        if (mHasValidParams) {
            final StringBuilder sb;

            sb = new StringBuilder();

            sb.append("loading url: ");   sb.append(mUrl);
            sb.append(" ; mFirstLoad? "); sb.append(mFirstLoad);

            // A billing request resets the first-load state, so the URL loads again on this
            // resume.
            if (SettingsManager.billingWasRequested()) {
                mFirstLoad = true;
                    CLogger.debugTagged(TAG, "returned from billing screen, pretend this is a new load!");
            }
            if (mFirstLoad) {
                // mFindLocationFrag is set in onCreate, which runs before onResume.
                mFindLocationFrag.loadUrl(mUrl);
            }

            // Cleared after every valid resume, so later resumes keep the current page.
            mFirstLoad = false;
        }
    }

}
