package com.evledor.mobile.android.menu;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.SettingsClassResolver;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.ArrayUtil;
import com.evledor.mobile.android.util.Logger;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.mobile.android.xweb.ContentUpdateListener;

/**
 * Hosts one FindLocationFragment, loads the URL passed in the intent, and refreshes the page and
 * title when the stored location changes.
 */
public class FindLocationActivity extends ImageCachingActivity implements ContentFragment.PageContract, ContentUpdateListener.UpdateCallback {
    public  static final String                     TAG = FindLocationActivity.class.getSimpleName();
    private              boolean                    mFirstLoad  = true;
    private              boolean                    mHasValidParams;
    /**
     * Captured when the activity is constructed; getActionBarTitle compares the current location
     * name against this value.
     */
    private              String                     mLastLocationKey = LocationSettings.getLocationName();
    private              String                     mMappingName;
    private              String                     mTitle;
    private              String                     mUrl;

    /** pointer to currently active fragment (for refreshing etc.) */
    private FindLocationFragment mFindLocationFrag;

    private void applyTitle(final String title)
    {
    }

    /**
     * Returns true only when EXTRA_URL is present and is not "/dontloadthisnonsense". Title and
     * mapping name are read as given and may be null.
     */
    private boolean parseExtras()
    {
        final Bundle            extras = getIntent().getExtras();
        final String            url;

        if (extras == null) {
            Logger.error(TAG, "getBundleParams -- called without 'extras'... EXITING!");

            return false;

        } else {
            if ((url = extras.getString("com.evledor.mobile.android.menu.EXTRA_URL")) != null && !url.equals("/dontloadthisnonsense")) {
                mUrl   = url;
                       extras.getString("com.evledor.mobile.android.menu.EXTRA_SETTINGSNAME");
                mMappingName   = extras.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
                mTitle = extras.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");

                return true;

            } else {
                Logger.debug(TAG, "getBundleParams -- called with invalid/Null 'EXTRA_URL'... EXITING!");

                return false;
            }
        }
    }

    @Override
    protected void loadParamsOrFinish()
    {
        super.loadParamsOrFinish();

        // The result is kept so onResume loads nothing after finish() has been requested.
        if (!(mHasValidParams = parseExtras())) {
            finish();
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean showUpdateTimes()
    {
        return true;
    }

    @Override
    public void notifyUpdateComplete(AsyncTask task)
    {
        // Refreshes only when the settings report a location change. Without a fragment the update
        // is ignored.
        boolean locationUpdated = SettingsManager.hasLocationChanged(false);
        String message = "notifyUpdateComplete -- location update? " + locationUpdated;

        if (locationUpdated) {
            if (mFindLocationFrag != null) {
                mFindLocationFrag.refreshPage(RefreshMode.REGULAR);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void loadPageItem(final ContentPage page)
    {
        String    title;
        String    mapping;
        String    url;
        boolean   native_page;

        if (page == null ) {
            return;
        }

        native_page = false;
        // If the settings class can't be resolved, the page is loaded as non-native instead of
        // being dropped.
        try {
            native_page = SettingsClassResolver.isNative(page.getSettingsClass());
        } catch (Exception e) {
            Logger.log(TAG, 6, "updateContent#2 -- "+"problem: ", e);
        }

        title            = page.getTitle();
        mapping          = page.getMapping();
        url              = page.getUrl();


        updateContentInternal(title, mapping, url, native_page);
    }

    @Override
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
        ContentPage    page;

        page = MenuHistory.getInstance().getCurrentPage();
        // Native pages are not loaded through the web fragment, so they are not reloaded here.
        if (page == null || page.isNativePage()) {
            Logger.log(TAG,
                    6,
                    method+"current page is null or a native page. Can't reload");
            return;
        }

        loadPageItem(page);
    }

    @Override
    public String getActionBarSummary()
    {
        ContentFragment frag = mFindLocationFrag;
        return frag != null ? frag.actionbarSummary() : null;
    }

    @Override
    public boolean hasPendingAction()
    {
        return false;
    }

    @Override
    public void onContentReady()
    {
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getActionBarTitle()
    {
        // This is the default title. It is kept while no fragment exists, while the name is
        // unchanged, or when the name has become null.
        String  lkey = ArrayUtil.getResourceString("menu_findlocation", this);

        if (mFindLocationFrag == null)
            return lkey;

        boolean               have = mLastLocationKey != null;
        final String         currentLocationKey = LocationSettings.getLocationName();
        boolean              diff;

        // compare the current location with the one known when this activity was created
        if (have) {
            diff = !mLastLocationKey.equals(currentLocationKey);

        } else {
            // With no name captured at creation, any non-null current name counts as a change.
            diff = (currentLocationKey != null);
        }

        // mLastLocationKey is not reassigned here, so once the name differs every call sets the
        // title and refreshes the summary again.
        if (diff && currentLocationKey != null) {
            mFindLocationFrag.setTitle(currentLocationKey);
            applyTitle(currentLocationKey);

            mFindLocationFrag.refreshSummary(TAG+".actionbarTitle");
            lkey = mFindLocationFrag.getSummary();
        }

        return lkey;
    }

    private void updateContentInternal(String title, String mapping, String url, boolean is_native)
    {
        final String       method = "updateContent#1 -- ";
        String           instance;

        // A missing fragment makes the load a logged no-op.
        if (mFindLocationFrag == null) {
            Logger.info(TAG, method+"WARNING: mFindLocationFrag is null! Exiting...(page load will fail!) ");

            return;
        }

        instance = mFindLocationFrag.getInstance();

        Logger.info(TAG, instance+method+"starting...");

        // Load failures are logged and not rethrown, so the activity stays up.
        try {
            mFindLocationFrag.setPageInfo(title, mapping, is_native);
            mFindLocationFrag.loadUrl(url);
        } catch (Exception e) {
            Logger.log(TAG, 6, method+"page loading failed: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		ActionBarConfigurer.configure(this, "", null, true, false, TAG+".onCreate");
       
		FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager may already hold the fragment. Reusing it avoids
        // adding a second copy.
        Fragment frag = fm.findFragmentById(R.id.m_menuitem_content);

        mFindLocationFrag = (FindLocationFragment)frag;

        if (mFindLocationFrag == null) {
            mFindLocationFrag = new FindLocationFragment();

            FragmentTransaction ft  = fm.a();

            ft.a(android.R.id.content, mFindLocationFrag);
            ft.a();
        }

        // The page is marked not native, using the intent's title and mapping name.
        mFindLocationFrag.setPageInfo(mTitle, mMappingName, false);  // not native
    }

    @Override
    public void onResume()
    {
        final String    method = TAG+".onResume...";

        super.onResume();

        // Nothing is loaded when the intent params were rejected.
        if (mHasValidParams) {
            final StringBuilder sb;

            sb = new StringBuilder();

            sb.append("loading url: ");   sb.append(mUrl);
            sb.append(" ; mFirstLoad? "); sb.append(mFirstLoad);

            // Returning from billing forces a reload even after the first load.
            if (SettingsManager.isReturningFromBilling()) {
                mFirstLoad = true;
                    Logger.debug(TAG, "returned from billing screen, pretend this is a new load!");
            }
            if (mFirstLoad) {
                mFindLocationFrag.loadUrl(mUrl);
            }

            // Later resumes keep the already-loaded page unless billing forced a reload.
            mFirstLoad = false;
        }
    }

}
