/*
 * Shows a swipeable series of intro slides in a ViewPager, each page built as a SlideFragment,
 * together with login and register buttons and an action-bar Next item. prepareSetupResult loads
 * slides, slideCount and lastSlideIndex, which the pager adapter and the Next item then read. This
 * base version loads no slides and leaves opening pages and the post-permission step empty for
 * subclasses. Next stays visible until the pager's current page is lastSlideIndex. The permission
 * flag set by proceedAfterPermissions is checked on every resume.
 */
package com.evledor.mobile.android.intro;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

public class SlidesActivity extends PWClientPermissionActivity implements SlideFragment.ImageClickListener {

    private static final String TAG = SlidesActivity.class.getSimpleName();

    /**
     * Filled by loadSlides. The adapter indexes it by page position, so it must hold at least
     * slideCount entries.
     */
    protected Slide[] slides;

    protected int slideCount;
    /**
     * Never below 0, so with zero or one slide it is 0.
     */
    protected int lastSlideIndex;

    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {

        @Override
        public void onPageSelected(int position) {
            String s = TAG + ". onPageSelected -- now at posn: " + position;
        }

    };

    /**
     * Set once proceedAfterPermissions runs and not cleared in this class; onResume calls
     * onPermissionsReady only after that.
     */
    private boolean permissionsGranted = false;

    protected class Slide {
        private int imageRes;
    }

    /**
     * True while a pager exists and its current page is not the last one. For example, with 4
     * slides, pages 0 to 2 give true and page 3 gives false.
     */
    private boolean hasNextSlide() {
        boolean b = false;

        if(pager == null) return b;

        if(pager.getCurrentItem() != lastSlideIndex) b = true;

        return b;
    }

    /**
     * Returns the visibility it applied, or false when the menu has no Next item.
     */
    private boolean updateNextMenuItem(Menu menu, boolean showState) {
        boolean result = false;

        MenuItem item = menu.findItem(R.id.action_next);
        if(item != null) {
            result = showState;

            String sInvisible = "Inv";
            String sVisible = "V";

            String msg = TAG + ".updateNextMenuItem" + " -- Next menu is now: " +
                    (showState ? sVisible : sInvisible) + "isible";
            item.setVisible(showState);
        }// else unexpected


        return result;
    }

    @Override
    protected void prepareSetupResult() {
        super.prepareSetupResult();

        loadSlides();

        validateSlideCount();

        this.pager = (ViewPager)this.findViewById(R.id.pager);
        if(pager != null) {
            // Clearing the adapter first detaches any adapter left from an earlier setup before
            // the new one is set.
            pager.setAdapter(null);

            pagerAdapter = new SlidesPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(pageChangeListener);
            // the layout is shared with the splash screen, which keeps the pager and buttons hidden
            pager.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_register).setVisibility(View.VISIBLE);
        }// else something wrong with Layout
    }

    private class SlidesPagerAdapter extends FragmentStatePagerAdapter {

        public SlidesPagerAdapter(FragmentManager fm) {
            super (fm);
        }

        @Override
        public int getCount() {
            return slideCount;
        }

        @Override
        public Fragment getItem(int position) {
            Slide slide = slides[position];
            // Each page gets its position, the last index, its image resource and a flag saying
            // whether it is the final page.
            return SlideFragment.newInstance(position, lastSlideIndex, slide.imageRes, isLastSlide(position));
        }


    }


    @Override
    protected void proceedAfterPermissions() {
        permissionsGranted = true;

    }

    /**
     * Called from markCleanupDone, so the activity no longer holds the pager or the adapter once
     * cleanup is done.
     */
    protected void clearPagerReferences() {

        pagerAdapter = null;
        pager = null;
    }

    protected void validateSlideCount() {
        // make this trivial for the default implementation
        if( slideCount < 2) {
        }
    }


    /**
     * The default loads an empty array, which gives slideCount 0 and lastSlideIndex max(0, -1) =
     * 0. Five slides would give 5 and 4.
     */
    protected void loadSlides(){
        this.slides = new Slide[0];

        this.slideCount = slides.length;
        this.lastSlideIndex = Math.max(0, slideCount - 1);
    }

    /**
     * With no slides, position 0 still counts as last, because lastSlideIndex is clamped to 0.
     */
    protected boolean isLastSlide(int  slideNumber) {
        return slideNumber == lastSlideIndex;
    }

    // the buttons' android:onClick in the layout
    public void onClick(View view) {

        // Login opens a page with a null path and register opens it with the registration path;
        // openPage decides what each path leads to.
        int id = view.getId();
        switch(id) {
            case R.id.btn_login:
                openPage(null);
                break;

            case R.id.btn_register:
                openPage("/register/free/yourDetails?");
                break;

            default:
                CLogger.warn(TAG, "onClick -- unknown button with id: " + id);
                break;
        }
    }

    protected void openPage(String path){
        // NoOp in base class

    }

    ///////////////////////////////////////////////////////////////
    // Action Bar menu
    ///////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An inflation error is only logged, so the base class menu setup and the Next update
        // still run.
        try {
            getMenuInflater().inflate(R.menu.slides, menu);
        } catch(Exception x) {
            CLogger.errorWithThrowable(TAG, "problem in onCreateOptionsMenu", x);
        }

        super.onCreateOptionsMenu(menu);

        return updateNextMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean b = false;
        int itemId = item.getItemId();

        // Next moves forward one page; ViewPager clamps the index, so on the last page the pager
        // stays where it is.
        if(itemId == R.id.action_next) {
            b = true;

            if(pager != null) {
                int currentItem = pager.getCurrentItem();
                pager.setCurrentItem(currentItem + 1);
            }
        } else {
            b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    private boolean updateNextMenu(Menu menu) {
        boolean hasNext = hasNextSlide();

        return updateNextMenuItem(menu, hasNext);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Next visibility is worked out again from the pager's current page each time the menu is
        // prepared.
        super.onPrepareOptionsMenu(menu);

        return updateNextMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(permissionsGranted) {
            onPermissionsReady();
        } else {
            CLogger.log(TAG, Log.INFO, "onResume -- permissions not granted!");
        }

        String msg = getClassSimpleName() + ".onResume -- done.";
    }

    protected void onPermissionsReady() {
        // NoOp in base class
    }

    @Override
    protected void markCleanupDone() {
        // The pager references are dropped before the base class marks cleanup as done.
        clearPagerReferences();
        super.markCleanupDone();
    }

    @Override
    protected void onCreateContent() {
        this.setContentView(R.layout.slides);

    }

    @Override
    public void imageClick(View view) {
    }
}
