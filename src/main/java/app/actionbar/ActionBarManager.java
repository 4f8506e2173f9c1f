package app.actionbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.menu.MainMenu;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

/**
 * Holds pending action bar state in static volatile fields shared by every instance. Setters mark
 * dirty; flushPendingChanges pushes the state to the current activity.
 */
public class ActionBarManager {

    public static final String TAG = "b";

    // actionbar related
    private volatile static String title;
    private volatile static String originalTitle;
    private static volatile String titleSource;
    private static volatile boolean titleSet;
    private static volatile boolean titleIsLocation;
    private static volatile boolean titleChangeAllowed;
    public volatile static String summary;
    public volatile static boolean summaryVisible;
    public volatile static String summaryDetail;
    public volatile static boolean backEnabled;
    public volatile static String backTarget;
    public volatile static boolean dirty;

    // singleton
    private static final ActionBarManager instance = new ActionBarManager();
    public static ActionBarManager getInstance() {
        if (instance == null) {
            throw new FragmentStateException("ActionBarManager.mSingleton is null!");
        }
        return instance;
    }

    /**
     * Public and calls reset(), so building any new instance clears the shared static state.
     */
    public ActionBarManager() {
        // note: set values to defaults
        reset();
    }

    /**
     * Removes every '#' and all whitespace, not only trailing ones. Example: "Bay of #Islands #"
     * gives "BayofIslands". Null gives "".
     */
    public static String stripHashes(final String in) {
        return in == null ? "" : in.replaceAll("#", "").replaceAll("\\s+", "");
    }

    private boolean isSummaryVisible() {
        return summaryVisible;
    }

    private boolean isTitleSet() {
        return titleSet;
    }

    /**
     * Returns null while the summary is hidden, even when one is set.
     */
    public String getSummary() {
        return !isSummaryVisible() ? null : summary;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The page named by the title now set (a location title without its '#'); "" before any.
     */
    public String getDefaultPageName() {
        return title;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    public void reset() {
        title = "";
        originalTitle = null;
        titleSource = null;
        titleSet = false; // title was NOT explicitly set
        titleIsLocation = false;
        titleChangeAllowed = false; // NOT allowed to change
        summary = "";
        summaryVisible = false; // not visible
        summaryDetail = null;
        backEnabled = false;
        backTarget = null;
        dirty = false; // no pending changes
    }

    /**
     * Calls the refreshActionBar method of the current activity by reflection.
     *
     * @return true if the method was invoked
     */
    public boolean refreshActionBarReflectively() {
        // getMethod finds only a public no-argument refreshActionBar, inherited ones included. Any
        // other case returns false with a verbose log.
        String methodName = "refreshActionBar";
        boolean didIt = false;

        try {
            Activity currentTop = EvleDorApp.getCurrentActivity();

            if (currentTop != null) {
                String className = currentTop.getClass().getName();

                try {
                    currentTop.getClass().getMethod(methodName).invoke(currentTop);

                    didIt = true;

                }
                catch (NoSuchMethodException e) {
                    CLogger.logWithPriority(TAG, Log.VERBOSE, "refreshActionbar -- No such method '" + methodName + "'' in class: " + className, e);
                }
                catch (IllegalAccessException e) {
                    CLogger.logWithPriority(TAG, Log.VERBOSE, "refreshActionbar -- " + "Illegal Access: " + methodName, e);
                }
                catch (InvocationTargetException e) {
                    CLogger.logWithPriority(TAG, Log.VERBOSE, "refreshActionbar -- " + "Invocation Target Exception: " + methodName, e);
                }
                catch (Exception e) {
                    CLogger.logWithPriority(TAG, Log.VERBOSE, "refreshActionbar -- " + "Problem invoking: " + methodName, e);
                }
            }

        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "refreshActionbar -- " + "problem with " + methodName + ": ", e);
        }

        return didIt;
    }

    /**
     * dirty is cleared even when the reflective call fails. A failed refresh is not retried until
     * another setter marks a change.
     */
    public void flushPendingChanges() {
        // if have pending changes, do them
        if (dirty) {
            refreshActionBarReflectively();
        }
        dirty = false; // no longer have pending changes to apply
    }

    public void onAttached() { }

    /**
     * The target is stored only when the enabled flag flips; a new target with the same flag is
     * dropped.
     */
    public void setBackEnabled(final boolean enable, final String target) {
        if (enable != backEnabled) {
            backEnabled = enable;
            backTarget = target;
            dirty = true; // we have new stuff to push to the actionbar
        }
    }

    /**
     * Null or empty summaries are ignored, so this can't clear the summary. summaryDetail changes
     * only together with a changed summary.
     */
    public void setSummary(final String summary_, final String honkie_) {
        if (!TextUtils.isEmpty(summary_) && !Objects.equals(summary_, summary)) {
            summary = summary_;
            ActionBarManager.summaryDetail = honkie_;
            dirty = true; // we have new stuff to push to the actionbar

            CLogger.log(TAG, Log.VERBOSE, "setActionbarSummary -- changed to: " + summary_);
        }
    }

    /**
     * A title ending in '#' marks a location title. titleIsLocation is recomputed on every call,
     * even when the title text is unchanged. originalTitle keeps the first title set after
     * reset().
     */
    public void setTitle(final String title_, final String from) {
        titleIsLocation = false;

        final String title__ = title_ == null ? "" : title_;

        // detect site/date pattern titles... those end with '#'
        if (title__.endsWith("#")) {
            titleIsLocation = true;

            // Only one trailing '#' is removed, then whitespace is trimmed. Example: "Auckland #"
            // gives "Auckland"; "A##" gives "A#".
            final String modified = title__.substring(0, title__.length()-1).trim(); // remove the '#'

            if (!modified.equals(title)) {
                title = modified; // might be just trimmed
                titleSet = true;
                if (originalTitle == null) {
                    originalTitle = title; // remember the first ever title
                }
                titleSource = from;
                dirty = true; // we have new stuff to push to the actionbar
            }
        }
        else if (!title__.equals(title)) {
            title = title__;
            titleSet = true; // explicitly set
            if (originalTitle == null) {
                originalTitle = title__; // remember the first ever title
            }
            titleSource = from;
            dirty = true; // we have new stuff to push to the actionbar
        }
    }

    public void setSummaryVisible(final boolean visible) {
        // only flag pending changes when the value differs
        if (this.summaryVisible != visible) {
            dirty = true; // we have new stuff to push to the actionbar
        }
        this.summaryVisible = visible;
    }

    public void setTitleChangeAllowed(final boolean allow) {
        titleChangeAllowed = allow;
    }

    public boolean isTitleChangeAllowed() {
        return titleChangeAllowed;
    }

    public boolean isTitleLocation() {
        return titleIsLocation;
    }

    /**
     * Acts only after setTitle, on a title that ended in '#', and while title change is allowed.
     * An empty location name falls back to MainMenu.getAddLocationText().
     */
    public void updateTitleToLocationName(final String from) {
        if (!isTitleSet()) {
            CLogger.log(TAG, Log.ERROR, "updateTitleToLocnName -- trying to update to a locn name; call setTitle first! (change requested by" + from + ")");
            return;
        }
        if (!isTitleLocation()) {
            CLogger.debugTagged(TAG, "updateTitleToLocnName -- " + "title is not a location");
        }
        else {
            if (isTitleChangeAllowed()) {

                String newTitle = SettingsManager.getCurrentLocationName();
                if (!TextUtils.isEmpty(newTitle)) {
                    title = newTitle;
                    setSummaryVisible(true);
                    dirty = true; // we have new stuff to push to the actionbar
                }
                else {
                    newTitle = MainMenu.getAddLocationText();
                    title = newTitle;
                    dirty = true; // we have new stuff to push to the actionbar
                }

                CLogger.debugTagged(TAG, "updateTitleToLocnName -- new title is: " + newTitle);
            }
            else {
                CLogger.debugTagged(TAG, "updateTitleToLocnName -- " + "title change is NOT allowed");
            }
        }
    }
}
