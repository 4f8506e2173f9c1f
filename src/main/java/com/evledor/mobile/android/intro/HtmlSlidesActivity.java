/*
 * Shows a fixed run of seventeen HTML slides inside one HtmlSlidesFragment, moved by swipes, the
 * back key and callbacks from the slide pages. During setup, initSlides builds the slide list and
 * then addSlidesFragment creates or adopts the tagged fragment; loadSlideAt passes a slide's title
 * (used as its asset filename) and index to that fragment. When a page finishes loading,
 * onContentFragmentComplete sets the static currentSlideIndex, which isOnLastSlide and
 * slideCanGoBack then read. launchActivity disables the tour setting, starts the login activity in
 * a cleared task, removes the fragment and finishes; onStop also removes the fragment.
 */
package com.evledor.mobile.android.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.web.PWChildWebviewActivity;
import com.evledor.mobile.android.xweb.ContentWebFragmentBase;
import com.evledor.util.StatusBarHelper;
import com.evledor.util.UiUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Embedded web viewer/browser Activity used to display HTML content slides within the application.
 *
 */
public class HtmlSlidesActivity extends PWFragmentActivityBase implements HtmlSlidesFragment.SlidesContract,
                                                                          ContentWebFragmentBase.ContentFragmentListener {
    private static final String TAG = HtmlSlidesActivity.class.getSimpleName();

    private static final int NUM_WEBVIEWS = 1;
    /**
     * Marks "no current slide". createSlidesFragment treats it as slide 0, and indexFromTitle
     * returns it when nothing matches.
     */
    protected static final int INVALID_SLIDE_INDEX = -1;

    private static final String HTMLSLIDES_TAG = "htmlslidefrag";

    /**
     * Static, so the value belongs to the class rather than to one instance. initSlides resets it
     * to INVALID_SLIDE_INDEX whenever it builds a new list.
     */
    protected static int currentSlideIndex = INVALID_SLIDE_INDEX;
    /**
     * Index of the final slide, set by initSlides to size minus one (16 for the 17 slides). It is
     * the upper bound for loadNextPage, loadSlideAt and isOnLastSlide.
     */
    protected volatile int lastSlideIndex;
    protected volatile int slideCount; // same value as slideTotal
    /**
     * Title of the final slide, which isLastPage compares against page filenames.
     */
    protected volatile String lastSlideTitle;
    protected volatile int slideTotal;
    /**
     * Raw list whose elements are Slide objects, so every reader casts. It is null before
     * initSlides and after clearSlides, and callers check for that.
     */
    protected volatile CopyOnWriteArrayList slides; // list of slides (assets dir. filenames)
    /**
     * Set only through setSlidesFragment, which will not replace a non-null value, and cleared by
     * resetSlidesFragment.
     */
    private volatile HtmlSlidesFragment slidesFragment;
    /**
     * Becomes true once setSlidesFragment stores a fragment. addSlidesFragment returns at once
     * while it is true, so a repeated setup pass adds no second transaction.
     */
    private volatile boolean fragmentCreated;
    private volatile GestureDetector gestureDetector;
    private BackKeyAction backKeyAction;
    private SkipLinkAction skipLinkAction;

    /**
     * One slide entry. The title is read from a string resource when the Slide is built, so it
     * needs the activity's resources. backBlocked stops the back key and left swipes from leaving
     * this slide.
     */
    protected class Slide
    {
        private final int titleRes;
        private final CharSequence title;
        private final boolean backBlocked;

        public Slide(int titleRes, boolean backBlocked) {
            this.titleRes = titleRes;
            this.title = getResources().getString(titleRes);
            this.backBlocked = backBlocked;
        }

        public boolean isBackBlocked() { return this.backBlocked; }

        /**
         * Returns an empty string instead of null, so title comparisons never see null.
         */
        public String getTitle() {
            if (null == this.title)
                return "";
            return title.toString();
        }
    }

    /**
     * Logs page changes and stores the selected position as currentSlideIndex, but only if the
     * latest scroll-state change was IDLE.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener =
        new ViewPager.OnPageChangeListener()
        {
            private boolean scrollSettled = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                // Reset on every state change so that only IDLE leaves it true; DRAGGING or
                // SETTLING leave it false, and a selection made during them is not recorded.
                this.scrollSettled = false; // start false again
                if (ViewPager.SCROLL_STATE_IDLE == state) {
                    this.scrollSettled = true;
                }
                CLogger.unconditionalInfo(TAG, "onPageScrollStateChanged -- state: " + state + " ; final ? " + this.scrollSettled);
            }

            @Override
            public void onPageSelected(int position) {
                String title = "mSlides -null-";

                if (slides != null) {
                    // The pager position indexes the slide list directly, so position 0 is the
                    // first Slide.
                    Slide slide = (Slide)slides.get(position);
                    title = (null != slide) ? slide.getTitle() : ("mSlides(" + position + ") -null-");
                }

                CLogger.unconditionalInfo(TAG, "onPageSelected -- now at posn: " + position + " ; title: " + title);

                if (scrollSettled)
                    currentSlideIndex = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        }; // end of - pageChangeListener

    /**
     * Read by onBackKey. With PREV_SLIDE the key steps back while slideCanGoBack allows it and
     * finishes otherwise; with FINISH it always finishes.
     */
    @Keep
    public enum BackKeyAction
    {
        PREV_SLIDE,
        FINISH
    };

    /**
     * Read by loadLastPage. LAST_SLIDE jumps to the final slide and FINISH closes the activity.
     */
    @Keep
    public enum SkipLinkAction
    {
        LAST_SLIDE,
        FINISH
    };



    private HtmlSlidesFragment getSlidesFragment() { return this.slidesFragment; }
    /**
     * Result of getDirection, which only ever produces RIGHT, LEFT or NONE. onFling acts only on
     * RIGHT and LEFT.
     */
    private enum SwipeDirection
    {
        RIGHT,
        LEFT,
        UP,
        DOWN,
        NONE
    };

    /**
     * Linear search that compares each slide title with the page name after every "~ipad" is
     * removed from it, so "page~ipad" matches a slide titled "page". Logs an error and returns
     * INVALID_SLIDE_INDEX for a null or unmatched title.
     */
    private int indexFromTitle(String title)
    {
        if (null == title) {
            CLogger.log(TAG, Log.ERROR, "indexFromTitle -- title was null!");
            return INVALID_SLIDE_INDEX;
        }

        title = title.replace("~ipad", ""); // remove any (old) '...ipad' suffix
        final int len = (null == slides) ? 0 : slides.size();
        for (int i = 0; i < len; ++i)
            if (((Slide)slides.get(i)).getTitle().equals(title))
                return i;

        CLogger.log(TAG, Log.ERROR, "indexFromTitle -- failed to match title!");
        return INVALID_SLIDE_INDEX;
    }

    /**
     * Compares with the static currentSlideIndex. While that is -1 this is false, because
     * lastSlideIndex is never negative.
     */
    private boolean isOnLastSlide() { return (lastSlideIndex == currentSlideIndex); }

    private boolean isFragmentCreated() { return this.fragmentCreated; };

    //
    // launch main, ie. where we go when done slides.
    private boolean launchMainActivity(Class mainActivityClass, String url)
    {
        // The null check sits outside the try, so the exception reaches the caller instead of
        // turning into a false result.
        if (null == mainActivityClass)
            throw new IllegalArgumentException("launchMainActivity #2 -- mainClass cannot be 'null'");
        try {
            final Intent it = new Intent(getApplicationContext(), mainActivityClass);
            // The target becomes the root of a new task, and the current task's activities, this
            // one included, are cleared.
            it.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            if (null != url)
                it.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", url);

            startActivity(it);
            CLogger.debugTagged(TAG, getClassSimpleName() + "launchMainActivity #2 -- starting 'main' activity: " + mainActivityClass.getSimpleName());

            // These run only after startActivity succeeds, so the next start skips the slides. If
            // the launch throws, the setting stays unchanged and false is returned.
            SettingsManager.setTourEnabled(false); // make sure on next start it is false
            PWSharedSettings.savePrefs();

            // The fragment is removed before finish so that it is not left in the fragment
            // manager.
            removeSlidesFragment();
            finish();
            return true;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "launchMainActivity #2 -- problem: ", ex);
            return false;
        }
    }

    /**
     * Finds the fragment by its container id and clears its requested URL. If state has not yet
     * been saved, it commits the removal and drops this activity's references; the finally block
     * logs the outcome, and a missing fragment counts as a failure.
     */
    private void removeSlidesFragment()
    {
        FragmentManager fm = null;
        HtmlSlidesFragment hwf = null;

        try {
            fm = getSupportFragmentManager();
            Objects.requireNonNull(fm, "fm is null");
            hwf = (HtmlSlidesFragment)fm.findFragmentById(R.id.m_menuitem_content);
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "removeSlidesFragment -- problem: ", ex);
        }

        final boolean exists = (null != hwf);
        boolean failed = !exists; // a missing fragment is reported as a failed removal
        String exMsg = "slides fragment did NOT exist!";
        try
        {
            if (exists)
            {
                try
                {
                    try {
                        // Committing after state is saved would throw IllegalStateException. In
                        // that case the fragment and this activity's reference are both left in
                        // place.
                        hwf.clearRequestedUrl();

                        // remove - could be rotating ...
                        if ((null != fm) && !fm.isStateSaved()) {
                            final FragmentTransaction trx = fm.beginTransaction();
                            if (null != trx)
                                trx.remove(hwf).commit();
                            resetSlidesFragment();
                        }
                    }
                    catch (Throwable t) {
                        // Marks the failure before rethrowing. The outer catch logs an Exception;
                        // an Error passes through, but the finally block still logs it.
                        failed = true;
                        throw t;
                    }

                    final String instance = hwf.getInstance();
                    CLogger.log(TAG, Log.WARN, instance + " Content Fragment removed (transaction)");
                }
                catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "removeSlidesFragment -- problem", ex);
                }
            }
        } // end of - TRY
        finally { // always report the outcome
            if (failed)
                exMsg = "slides fragment removed" + " << FAILED";
            else if (exists)
                exMsg = "slides fragment removed";
            CLogger.log(TAG, Log.WARN, "removeSlidesFragment -- " + exMsg);
        }
    }

    private void setFragmentCreated(boolean created) { this.fragmentCreated = created; };

    /**
     * The first set wins. Later calls are ignored until resetSlidesFragment clears the reference.
     */
    private void setSlidesFragment(HtmlSlidesFragment hwf)
    {
        if (null != this.slidesFragment) {
            CLogger.log(TAG, Log.ERROR, "setSlidesFrag -- already set; ignoring! <<<<");
            return;
        }

        setFragmentCreated(true);
        this.slidesFragment = hwf;
    }

    /**
     * Returns false when there is no list, no current slide, or the current slide is back-blocked;
     * with initSlides that means indexes 0 and 1. A failed lookup, such as an index out of range,
     * also gives false.
     */
    private boolean slideCanGoBack()
    {
        if (null == slides)
            return false;

        if (INVALID_SLIDE_INDEX == currentSlideIndex)
            return false;

        try {
            Slide slide = (Slide)slides.get(currentSlideIndex);
            return !slide.isBackBlocked();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "slideCanGoBack -- problem: ", ex);
            return false;
        }
    }

    private void goToPreviousSlide()
    {
        if (slideCanGoBack()) {
            HtmlSlidesFragment hwf = getSlidesFragment();
            if (null != hwf)
                hwf.loadPrevPage();
        }
    }

    /**
     * While currentSlideIndex is still -1 this check passes, so the fragment is asked for the next
     * page.
     */
    private void goToNextSlide()
    {
        if (!isOnLastSlide()) {
            HtmlSlidesFragment hwf = getSlidesFragment();
            if (null != hwf)
                hwf.loadNextPage();
        }
    }

    static String getLogTag() { return TAG; }

    /**
     * Static entry points that SwipeGestureListener.onFling uses to drive this activity.
     */
    static void swipeToPrevious(HtmlSlidesActivity activity) { activity.goToPreviousSlide(); }
    static void swipeToNext(HtmlSlidesActivity activity) { activity.goToNextSlide(); }

    /**
     * Receives events from gestureDetector through dispatchTouchEvent. Only onDown and onFling do
     * work; every other callback does nothing or returns false.
     */
    class SwipeGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
    {
        private SwipeDirection getDirection(MotionEvent e1_down, MotionEvent e2_up, float velocityX, float velocityY)
        {
            SwipeDirection direction = SwipeDirection.NONE;
            final String methodName = "getDirection";

            try {
                // A fling counts only if its horizontal speed is greater in magnitude than its
                // vertical speed and the finger travelled more than 50 px sideways. Down x=300 and
                // up x=200 gives 100, so RIGHT (next); down 300 and up 280 gives 20, so NONE.
                final int Slop = 50;

                if (Math.abs(velocityX) > Math.abs(velocityY)) {

                    // fall back to the last 'down' event when none is supplied
                    MotionEvent down = e1_down;
                    // The stored down event is used at most once; clearing it keeps a stale press
                    // from pairing with a later fling.
                    if (null == down) {
                        down = lastDownEvent;
                        lastDownEvent = null;
                    }

                    // RTL or LTR swipes only
                    // shouldn't happen, but might (just checking)
                    if ((null != down) && (null != e2_up)) {
                        // pos (down) > pos (up) == swipe_RTL
                        // pos (up) > pos (down) == swipe_LTR

                        if ((down.getX() - e2_up.getX()) > Slop) {
                            CLogger.log(methodName, Log.DEBUG, "Right-to-Left swipe performed"); // right is 'next'
                            direction = SwipeDirection.RIGHT;
                        }

                        else if ((e2_up.getX() - down.getX()) > Slop) {
                            CLogger.log(methodName, Log.DEBUG, "Left-to-Right swipe performed"); // left is 'previous'
                            direction = SwipeDirection.LEFT;
                        }
                    }
                }
            } // end of - TRY

            catch (Exception ex) {
                CLogger.warnWithThrowable(TAG, "problem in " + methodName, ex);
            }

            return direction;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Returns true for every fling, even when no direction was found, so the fling is
            // always reported as consumed.
            SwipeDirection direction = getDirection(e1, e2, velocityX, velocityY);
            switch (direction) {
                case RIGHT:
                    swipeToNext(HtmlSlidesActivity.this);
                    break;
                case LEFT:
                    swipeToPrevious(HtmlSlidesActivity.this);
                    break;
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        /**
         * Most recent event from onDown, read only when onFling receives no first event.
         */
        private MotionEvent lastDownEvent;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // For ACTION_DOWN this true becomes dispatchTouchEvent's return value once the
            // detector exists.
            lastDownEvent = e;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }

    // HtmlSlidesFragment.SlidesContract
    //
    // slide (standalone) webviewer has no contract events
    @Override
    public void onContractEvent() {}

    /**
     * addSlidesFragment adds the fragment only when this layout provides the m_menuitem_content
     * view.
     */
    @Override
    protected void onCreateContent()
    {
        setContentView(R.layout.slides_html);
    }

    /**
     * Looks up the name starting from the root of the assets folder.
     */
    protected boolean hasAsset(String filename, Context context)
    {
        return hasAssetInPath(filename, "", context);
    }

    /**
     * Recursive. The first path segment is moved from filename into path: "video/intro.html" with
     * path "" becomes "intro.html" in "video", which is then listed. A name that starts or ends
     * with a slash is not split and is matched whole against one folder's entries.
     */
    protected boolean hasAssetInPath(String filename, String path, Context context)
    {
        final int slashIndex = filename.indexOf('/');

        if ((0 < slashIndex) && (slashIndex < (filename.length() - 1))) { // shouldn't start with / or end with /
            String newPath = null;
            if (path.length() > 0)
                newPath = path + "/" + filename.substring(0, slashIndex);
            else
                newPath = filename.substring(0, slashIndex);
            return hasAssetInPath(filename.substring(slashIndex + 1), newPath, context);
        }

        String[] files = null;
        try
        {
            // AssetManager.list throws IOException on failure; that is logged and gives false.
            files = context.getAssets().list(path);
            if (null == files)
                return false;

            final List<String> list = Arrays.asList(files);
            return list.contains(filename);
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "hasAsset#2 -- " + "problem", ex);
        }
        return false;
    }

    /**
     * Any launch request opens PWLoginActivity with the URL as an extra and returns whether that
     * start succeeded.
     */
    @Override // from- HtmlSlidesFragment.SlidesContract
    public boolean launchActivity(String url) {
        return launchMainActivity( PWLoginActivity.class, url );
    }

    // video links play in the child web view, which supports full-screen video; the slides stay
    @Override // from - SlidesContract
    public void launchVideo(String url)
    {
        // Failures are only logged, so the caller gets no signal that the video did not open.
        try {
            final Intent it = new Intent(this, PWChildWebviewActivity.class);
            it.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", url);
            startActivity(it);
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "launchVideo -- problem: ", ex);
        }
    }

    /**
     * A bad index is logged but not rejected. The list lookup that follows then throws and is
     * caught, so nothing loads. currentSlideIndex is not changed here; onContentFragmentComplete
     * sets it after the page loads.
     */
    protected void loadSlideAt(int slideIndex)
    {
        final HtmlSlidesFragment slidesFragment = getSlidesFragment();
        if (null == slidesFragment)
            return;

        if ((INVALID_SLIDE_INDEX >= slideIndex) || (lastSlideIndex < slideIndex))
            CLogger.log(TAG, Log.ERROR, "loadThatSlide -- bad index value: " + slideIndex);
        try {
           Slide slide = (Slide)slides.get(slideIndex);
           slidesFragment.setFilename(slide.getTitle());
           slidesFragment.setPage(slideIndex);
           slidesFragment.loadLocalizedPage();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "loadThatSlide -- " + "problem loading slide", ex);
        }
    }

    // - when any slide wants to go next, this is called by the slide.
    @Override // from - SlidesContract
    public void loadNextPage(int pagePosn) {
        // With pagePosn 16 and lastSlideIndex 16, nextPosn is 17 and the request is refused.
        final int nextPosn = pagePosn + 1;
        if (nextPosn > lastSlideIndex)
            CLogger.log(TAG, Log.ERROR, "loadNextPage -- problem; attempting to go past last slide. Ignoring");
        else
            loadSlideAt(nextPosn);
    }

    // - when any slide wants to go back (back link, swipe or back key), this is called by the slide.
    @Override // from - SlidesContract
    public void loadPrevPage(int pagePosn) {
        final int prevPosn = pagePosn - 1;
        // Moving before the first slide is refused.
        if (prevPosn < 0)
            CLogger.log(TAG, Log.ERROR, "loadPrevPage -- problem; attempting to go before first slide. Ignoring");
        else
            loadSlideAt(prevPosn);
    }

    // supports HtmlSlidesFragment.SlidesContract
    @Override // from - SlidesContract
    public void loadLastPage() {
        // With the LAST_SLIDE default from initSlides this loads index 16. If no action was ever
        // set, neither branch runs and nothing happens.
        if (SkipLinkAction.LAST_SLIDE == getSkipLinkAction()) {
            loadSlideAt(lastSlideIndex);
            return;
        } else if (SkipLinkAction.FINISH == getSkipLinkAction()) {
            finish();
        }
    }

    // supports HtmlSlidesFragment.SlidesContract
    @Override // from - SlidesContract
    public boolean isLastPage(String filename)
    {
        if (null == filename)
        {
            CLogger.log(TAG, Log.ERROR, "isLastPage -- pageName is null!");
            return false;
        }

        // Exact match only; unlike indexFromTitle, no "~ipad" suffix is removed.
        if (filename.equals(lastSlideTitle)) // only slideTitle (filename for slide) is compared
            return true;

        return false;
    }

    // supports HtmlSlidesFragment.SlidesContract.
    @Override // from - SlidesContract
    public boolean hasPage(String filename)
    {
        if (null == filename)
            return false;

        // Searched from the assets root, so names may include folders, as in "folder/page.html".
        if (hasAsset(filename, this)) {
            return true;
        }

        CLogger.log(TAG, Log.DEBUG, "hasTranslatedSlide -- slide not translated: " + filename);
        return false;
    }

    protected void setBackKeyAction(BackKeyAction action) { this.backKeyAction = action; }

    protected void setSkipLinkAction(SkipLinkAction action) { this.skipLinkAction = action; }

    /**
     * Clearing both the reference and the flag lets the next addSlidesFragment create or adopt a
     * fragment again.
     */
    private void resetSlidesFragment()
    {
        this.slidesFragment = null; // first
        setFragmentCreated(false); // second
    }

    private void createSlidesFragment()
    {
        if (null == slides) {
            CLogger.log(TAG, Log.ERROR, "createSlidesFragment -- " + "no slides, returning 'null'. Shouldn't happen!");
            return;
        }
        // Starts at the recorded slide when there is one and at slide 0 otherwise; the title
        // lookup runs even when a fragment is already held.
        final int index = (INVALID_SLIDE_INDEX != currentSlideIndex) ? currentSlideIndex : 0;
        String filename = null;
        try {
            final Slide slide = (Slide)slides.get(index);
            Objects.requireNonNull(slide, "slide is null");
            filename = slide.getTitle();
            Objects.requireNonNull(filename, "slide 'title'(filename) is null");
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "createSlidesFragment -- " + "problem getting slide: ", ex);
            return;
        }

        final HtmlSlidesFragment mgr = getSlidesFragment();
        if (null != mgr) {
            CLogger.unconditionalInfo(TAG, "createSlidesFragment -- using existing webview frag: " + mgr.getInstance());
            return; // already exists
        }

        try {
            // setSlidesFragment also sets fragmentCreated, which later addSlidesFragment calls
            // check.
            setSlidesFragment(HtmlSlidesFragment.newInstance(index, lastSlideIndex, filename));
        }
        catch (Exception ex) {
            CLogger.warnWithThrowable(TAG, "createSlidesFragment -- ", ex);
        }
    }

    /***** PWActivityBase overrides *************/

    @Override
    protected int getNavbarColor()
    {
        return UiUtils.getColor(PWActivityBase.getAppContext(), R.color.intro_navbar_color);
    }

    @Override
    protected void prepareSetupResult()
    {
        super.prepareSetupResult();
        // Until this runs, gestureDetector is null and dispatchTouchEvent returns only the normal
        // dispatch result.
        SwipeGestureListener listener = new SwipeGestureListener();
        gestureDetector = new GestureDetector(this, listener);
    }

    /**
     * Does nothing while a list already exists. Builds 17 slides, of which only the first two are
     * back-blocked, so slideCount and slideTotal become 17, lastSlideIndex 16 and lastSlideTitle
     * the title of slide_17.
     */
    protected void initSlides()
    {
        if (null != this.slides)
            return; // already been initialized

        this.slides = new CopyOnWriteArrayList();
        this.slides.add(new Slide(R.string.slide_1, true));
        this.slides.add(new Slide(R.string.slide_2, true));
        this.slides.add(new Slide(R.string.slide_3, false));
        this.slides.add(new Slide(R.string.slide_4, false));
        this.slides.add(new Slide(R.string.slide_5, false));
        this.slides.add(new Slide(R.string.slide_6, false));
        this.slides.add(new Slide(R.string.slide_7, false));
        this.slides.add(new Slide(R.string.slide_8, false));
        this.slides.add(new Slide(R.string.slide_9, false));
        this.slides.add(new Slide(R.string.slide_10, false));
        this.slides.add(new Slide(R.string.slide_11, false));
        this.slides.add(new Slide(R.string.slide_12, false));
        this.slides.add(new Slide(R.string.slide_13, false));
        this.slides.add(new Slide(R.string.slide_14, false));
        this.slides.add(new Slide(R.string.slide_15, false));
        this.slides.add(new Slide(R.string.slide_16, false));
        this.slides.add(new Slide(R.string.slide_17, false));

        this.slideCount = this.slides.size();
        this.slideTotal = this.slideCount;
        // A freshly built list starts with no current slide until a page reports in through
        // onContentFragmentComplete.
        currentSlideIndex = INVALID_SLIDE_INDEX;
        lastSlideIndex = Math.max(0, (this.slideTotal - 1)); // handle case where slides are not defined
        lastSlideTitle = ((Slide)this.slides.get(lastSlideIndex)).getTitle();
        setBackKeyAction(BackKeyAction.PREV_SLIDE); // CONFIGURABLE
        setSkipLinkAction(SkipLinkAction.LAST_SLIDE); // CONFIGURABLE
    }

    protected boolean isBackKeyPrevSlide() { return (BackKeyAction.PREV_SLIDE == getBackKeyAction()); }

    /**
     * Empties and drops the list, so the next initSlides builds it again.
     */
    protected void clearSlides() {
        if (null == this.slides)
            return; // nothing to do

       this.slides.clear();
       this.slides = null;
    }

    protected BackKeyAction getBackKeyAction() { return this.backKeyAction; }

    protected SkipLinkAction getSkipLinkAction() { return this.skipLinkAction; }

    @Override
    protected void runStartupSetup() {
        super.runStartupSetup();
        setEnableBackCallback(true);
        setupOnBackPressedCallback();
    }

    @Override
    protected void markCleanupDone()
    {
        // The slide list is released before the base class finishes its cleanup.
        clearSlides(); // if needed
        super.markCleanupDone();
    }

    // Slides have custom navbar.
    @Override
    public void onContentFragmentClosing()
    {
        // Restores the base window insets first, then hides the status bar.
        applyWindowInsets(); // the 'base'
        StatusBarHelper.setStatusBarVisible(this, false, getNavigationBarOverlay());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (null == event)
            return false;

        // Normal dispatch runs first, so the slide views still receive every event even when the
        // detector's result is the one returned.
        final boolean handled = super.dispatchTouchEvent(event);
        if (null == gestureDetector)
            return handled;

        // the gesture detector's result decides once it exists
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Maps the loaded URL to a filename and then to a slide index. On a match it records
     * currentSlideIndex and brings the fragment's filename and page up to date, so pages reached
     * by clicking links keep the navigation state right. Unmatched pages leave the index as it
     * was.
     */
    @Override
    public void onContentFragmentComplete(String urlString)
    {
        final String logTag = TAG;
        CLogger.unconditionalInfo(logTag, "onContentFragmentComplete -- url: " + urlString);

        // set action bar to show new url. This also calls 'onPrepareOptionsMenu' to update menu items.
        refreshActionBar();

        // new 'slide' cause by 'click navigation'
        final String pageName = HtmlSlidesResourceClient.pageNameFromUrl(urlString); // get filename
        final int pagePosn = indexFromTitle(pageName); // 'simple' filename

        if (INVALID_SLIDE_INDEX < pagePosn)
        {
            // Set before the fragment null check, so the index updates even when no fragment is
            // held.
            currentSlideIndex = pagePosn;

            HtmlSlidesFragment htmlWebFrag = getSlidesFragment();
            if (null == htmlWebFrag) {
                CLogger.warn(logTag, "onContentFragmentComplete -- htmlWebFrag was null. Ignoring!");
                return;
            }

            htmlWebFrag.setFilename(pageName);
            htmlWebFrag.setPage(pagePosn);
            CLogger.debugTagged(logTag, "onContentFragmentComplete -- index now set to: " + currentSlideIndex);
        }
    }

    @Override
    public boolean onBackKey() {
        final String logTag = TAG;
        String tagged = logTag + ".onBackKey -- ";
        boolean result = false;

        try {
            // On index 4 with PREV_SLIDE, this loads index 3. On index 0 or 1, which are
            // back-blocked, the user-exit signal is sent and the activity finishes. Returns false
            // only if something throws.
            if (isBackKeyPrevSlide() && slideCanGoBack()) {
                loadPrevPage(currentSlideIndex);
            }
            else {
                EvleDorApp.signalUserExiting();
                finish();
            }
            result = true;
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, tagged + "problem: ", ex);
            result = false;
        }

        return result; // done
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate runs.
        setInsetsState(InsetsState.USING);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        final String logTag = TAG;
        String tagged = logTag + ".onStop -- ";

        try
        {
            // Failures are only logged, so super.onStop always runs.
            removeSlidesFragment();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, tagged + "problem: ", ex);
        }

        super.onStop();
    }

    /******* Fragment Stuff **********/

    @Override
    protected void onBeforeSetupDone()
    {
        try {
           // Order matters: createSlidesFragment returns early while slides is null, so the list
           // must exist before the fragment is added. Exceptions are logged only at VERBOSE.
           initSlides(); // should happen before addFragments
           addSlidesFragment();
        }
        catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.VERBOSE, "addFragments -- problem adding fragment: ", ex);
        }
    }

    /**
     * Static, so one lock is shared by every instance of this activity.
     */
    private static final Object fragmentLock = new Object();

    protected void addSlidesFragment()
    {
        synchronized (fragmentLock)
        {
            final String logTag = TAG;
            FragmentManager fm = null;
            FragmentTransaction trx = null;
            String msg = null;

            try
            {
                CLogger.unconditionalInfo(logTag, "addSlidesFragment -- " + "starting...");
                if (isFragmentCreated()) // ignore, just created it
                    return;

                fm = getSupportFragmentManager();
                trx = fm.beginTransaction();
                HtmlSlidesFragment check = (HtmlSlidesFragment) fm.findFragmentByTag(HTMLSLIDES_TAG);

                final boolean fragExists = (null != check);
                final boolean viewExists = (null != findViewById(R.id.m_menuitem_content));
                // A new fragment is made only when no fragment carries HTMLSLIDES_TAG and the
                // container view exists; otherwise a tagged fragment is adopted if this activity
                // holds none, and then shown.
                final boolean needSlidesFrag = (!fragExists && viewExists);
                if (needSlidesFrag) {
                    CLogger.unconditionalInfo(logTag, "addSlidesFragment -- " + "creating new fragment");
                    createSlidesFragment(); // create
                    // Stored under HTMLSLIDES_TAG so that later calls, for example after the
                    // activity is recreated, can find it with findFragmentByTag.
                    trx.replace(R.id.m_menuitem_content, getSlidesFragment(), HTMLSLIDES_TAG);
                    trx.commit();
                    msg = "created new slides fragment";
                }
                else {
                    // If a tagged fragment exists but this activity no longer holds a reference to
                    // it, that fragment is adopted and shown.
                    if ((null == getSlidesFragment()) && fragExists)
                        setSlidesFragment(check);
                    final HtmlSlidesFragment htmlWebFrag = getSlidesFragment();
                    if (null != htmlWebFrag) {
                        CLogger.unconditionalInfo(logTag, "addSlidesFragment -- " + "fragment already existed");
                        trx.show(htmlWebFrag);
                        trx.commit();
                    }
                    // Set even when no fragment was held and nothing was shown.
                    msg = "showing existing slides fragment";
                }

                CLogger.log(logTag, Log.VERBOSE, "addSlidesFragment -- done; " + msg);
            } // end of - TRY
            catch (Exception ex) {
                CLogger.warnWithThrowable(TAG, "addSlidesFragment -- ", ex);
            }

        } // end of - SYNCHRONIZED
    }

} // end of - HtmlSlidesActivity
