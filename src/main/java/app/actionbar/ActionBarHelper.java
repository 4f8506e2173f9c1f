/*
 * Sets up an AppCompat action bar's home and up buttons and a custom title and subtitle view for
 * an activity or a fragment's host activity. configure checks the activity and its layout
 * inflater, and configureForFragment finds the fragment's activity and hands off to it. Both end
 * in applyActionBar, which compares the request with values kept in static fields from the
 * previous call. It rebuilds the bar when any value differs or upToDate is false. Every caller
 * shares this state, and reset() clears it so that the next call rebuilds.
 */
package app.actionbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWChildWebviewActivity;
import com.evledor.util.UiUtils;

/**
 * All configuration state is static, so a call from one activity sets the values that the next
 * activity's call is compared with.
 */
public class ActionBarHelper {

    private static final String TAG = "ActionBarHelper";
    private static String lastTitle;                             // title last configured
    private static String lastSummary;                           // summary last configured
    private static boolean lastHomeEnabled;                      // home last configured
    private static boolean lastBackEnabled;                      // back last configured
    /**
     * Cleared by reset() and at the start of each rebuild; while it is false, applyActionBar
     * rebuilds even when all four values match.
     */
    private static boolean upToDate;                             // button(s) up to date
    /**
     * Set when the current subtitle view is styled; cleared by reset() and on each fresh inflate.
     */
    private static boolean subtitleStyled;                       // true if already styled

    /**
     * Created during class initialization, so the constructor's reset() runs before any static
     * method reads the fields.
     */
    private static final ActionBarHelper instance = new ActionBarHelper();

    // private constructor
    private ActionBarHelper() {
        reset();
    }

    /**
     * Returns early, changing nothing, when the activity or its inflater is missing, and does
     * nothing when the activity has no support action bar; from appears only in log text.
     */
    public static void configure(final AppCompatActivity activity, final String title, final String summary, final boolean home, final boolean back, final String from) {

        if (activity == null) {
            CLogger.warn(TAG,  "configureActionBar -- *** Activity is null! Exiting without doing anything! *** ; from=" + from);
            return;
        }
        CLogger.debugTagged(TAG, "configureActionBar -- title=" + title + " ; summary=" + summary + " ; home=" + home + " ; back=" + back + " ; from=" + from);

        LayoutInflater inflater = null;
        // Any exception from getSystemService is caught, so it is handled the same way as a null
        // inflater below.
        try {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "configureActionBar -- can't get inflater: ", e);
        }

        if (inflater == null) {
            CLogger.warn(TAG,  "configureActionBar -- *** inflater is null! Exiting without doing anything! *** ; from=" + from);
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            applyActionBar(activity, actionBar, title, summary, home, back, inflater);
        }
    }

    /**
     * The fragment must be non-null, since it is dereferenced at once. Its activity is cast to
     * AppCompatActivity, so a host of another type throws ClassCastException, and a detached
     * fragment with no activity returns early.
     */
    public static void configureForFragment(final Fragment fragment, final String title, final String summary, final boolean home, final boolean back, final String from) {

        CLogger.debugTagged(TAG, "configureActionBarForFragment -- title=" + title + " ; summary=" + summary + " ; back=" + back + " ; from=" + from);

        // look up the activity
        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        if (activity == null) {
            CLogger.warn(TAG, "*** Activity is null! Exiting without doing anything! ***");
            return;
        }
        configure(activity, title, summary, home, back, from);
    }

    /**
     * Because upToDate becomes false, the next applyActionBar rebuilds even if it asks for no
     * title, no summary and both flags false, which match the cleared values.
     */
    public static void reset() {
        // clear the button shortcuts
        lastTitle    = null;
        lastSummary = null;
        lastHomeEnabled = false;
        lastBackEnabled = false;
        upToDate     = false;
        subtitleStyled = false;
    }

    /**
     * Rebuilds the bar when anything changed. For example, with "Home" last applied, a call with
     * "Billing", home true and back true shows the up arrow with the dark indicator and a freshly
     * inflated title view.
     */
    private static void applyActionBar(final AppCompatActivity activity, final ActionBar actionBar, final String title, String summary, final boolean homeEnabled, final boolean backEnabled, final LayoutInflater inflater) {

        if (actionBar == null) {
            CLogger.log(TAG, Log.ERROR, "setupActionBar -- " + "actionBar is null! Is the correct theme set? Exiting...");
            return;
        }
        if (inflater == null) {
            CLogger.log(TAG, Log.ERROR, "setupActionBar -- " + "inflater is null! Is the correct theme set? Exiting...");
            return;
        }

        try {
            // normalize the strings
            final String title_ = title == null ? "" : title;
            String summary_ = summary == null ? "" : summary;

            // child webview activities never show a summary
            final boolean isChildWebview = activity instanceof PWChildWebviewActivity;

            // see if the title, summary, home, and back have changed in any way
            final boolean titleOk    = (title != null && title.equals(lastTitle)) || (title == null && lastTitle == null);
            // Always false for a child webview activity, so every call from one rebuilds the bar.
            final boolean summaryOk = !isChildWebview && ((summary != null && summary.equals(lastSummary)) || (summary == null && lastSummary == null));
            final boolean homeOk     = lastHomeEnabled == homeEnabled;
            final boolean backOk     = lastBackEnabled == backEnabled;

            // save the current values to check against later
            lastTitle    = title;
            lastSummary = summary;
            lastHomeEnabled = homeEnabled;
            lastBackEnabled = backEnabled;

            // reconfigure when any value changed or the configuration is not up to date
            if (!titleOk || !summaryOk || !homeOk || !backOk || !upToDate) {

                upToDate = false;

                // special case -- billing and upgrade screens should use the dark back button
                final boolean theKing = "Billing".equals(title) || "Upgrade".equals(title);

                // With home on, the up arrow shows only when back is also true; with home off, all
                // three home settings are disabled whatever back is.
                if (homeEnabled) {
                    CLogger.info(TAG, "Home icon on");
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(backEnabled);
                    if (theKing)
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back_holo_dark);
                    else
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back_holo_light);
                }
                else {
                    CLogger.info(TAG, "Home icon off");
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }

                actionBar.setDisplayShowTitleEnabled(true);

                // Needed for the custom view attached at the end to be displayed.
                actionBar.setDisplayShowCustomEnabled(true);

                // custom view using TextView with ellipsis and PW formatting
                final String title_text = title_ == null ? "" : title_;

                // load the custom view layout
                final View customView = inflater.inflate(R.layout.actionbar_titleview, null);
                // The view was just inflated, so its subtitle has not been styled yet.
                subtitleStyled = false;
                if (customView != null) {

                    // access our custom title view and update the text if it has changed
                    TextView customTitle = (TextView) customView.findViewById(R.id.abs__action_bar_title);
                    if (customTitle != null) {
                        CharSequence text = customTitle.getText();
                        if (text == null || !text.toString().equals(title_text))
                            customTitle.setText(title_text);
                    }

                    // access our custom subtitle view and update the text if it has changed
                    final TextView customSubtitle = (TextView) customView.findViewById(R.id.abs__action_bar_subtitle);
                    if (customSubtitle != null) {

                        // Single line, ellipsized at the end, 12sp, dark grey.
                        if (!subtitleStyled) {
                            customSubtitle.setSingleLine(true);
                            customSubtitle.setEllipsize(TextUtils.TruncateAt.END);
                            customSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            customSubtitle.getTextSize();
                            customSubtitle.setTextColor(UiUtils.getColor(customSubtitle.getContext(), R.color.pw_actbar_darkgrey));
                            subtitleStyled = true;
                        }

                        // A child webview always shows an empty summary.
                        if (isChildWebview)
                            summary_ = "";

                        final int oldVisibility = customSubtitle.getVisibility();
                        final CharSequence text = customSubtitle.getText();
                        // Length of the subtitle text the layout already holds.
                        final int basis =  text == null ? 0 : text.length();

                        // Shown if either the existing text or the new summary is non-empty.
                        // Layout text "" with summary "" hides it; summary "Sydney" shows it and
                        // sets the text. Existing text "X" with summary "" keeps it visible and
                        // sets it to "".
                        if ((basis > 0) || (summary_.length() > 0)) { // if either text or given text available...
                            if (oldVisibility != View.VISIBLE) {
                                CLogger.debugTagged(TAG, "showing summary");
                                customSubtitle.setVisibility(View.VISIBLE);
                            }
                            if (text == null || !text.toString().equals(summary_)) {
                                customSubtitle.setText(summary_);
                            }
                        }
                        else {
                            if (View.GONE != oldVisibility) {
                                CLogger.debugTagged(TAG, "hiding summary");
                                customSubtitle.setVisibility(View.GONE);
                            }
                        }
                    }
                    // attach custom
                    actionBar.setCustomView(customView);
                }
            }
        }
        catch (Exception e) {
            // Any failure during the rebuild ends here; the bar keeps the settings already
            // applied.
            CLogger.logWithPriority(TAG, Log.ERROR, "setupActionBar -- " + "problem: ", e);
        }
    }
}
