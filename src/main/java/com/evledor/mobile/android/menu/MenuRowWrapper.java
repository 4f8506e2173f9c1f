/*
 * Binds a MenuRow model to one reusable list row view and styles it as a banner, a heading, a
 * version line or an ordinary entry. bind stores the row and its position, then picks exactly one
 * setAs method in a fixed order of precedence. Each setAs method refreshes the badge, sets the
 * label text, colours, padding and icon, and resets listeners, because the same view may have
 * shown a different row before. Child views are looked up lazily by id and cached in fields.
 * Clicks on the label or icon of a row with a URL are forwarded to the enclosing ListView as an
 * item click at the stored position, and touch-ups on unfocused views are turned into clicks.
 */
package com.evledor.mobile.android.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.BillingConfig;
import com.evledor.util.UiUtils;

// wraps a menu row view and binds a MenuRow model to it
//
class MenuRowWrapper implements OnClickListener, OnTouchListener {

    private static final String TAG = "PWMenuRowWrapper";
    private static final boolean USE_TRANSLATION = true;

    /**
     * Root of the row layout; child views are found under it and cached in the fields below.
     */
    View rowView;

    ImageView iconView = null;

    private boolean selected;

    TextView labelView = null;
    TextView badgeView = null;
    Button startTrialButton = null;

    private MenuRow row = null;         // the model
    /**
     * Index given to bind; onClick passes it to the ListView's performItemClick.
     */
    private int position;
    private MenuActivity activity;

    private int rowHeight;
    private int baseRowHeight;
    private int textSize;
    private int headerTextSize;
    private int rowPadding;
    private int headerPadding;
    private int headerHeight;
    private int iconWidth;
    private int iconHeight;

    private Context context;
    private int lightGreyColor;
    private int normalColor;
    private int locnColor;
    private int headingColor;
    private int whiteColor;
    private int versionColor;
    private int selectedDebugColor;

    // ----------------------------------
    // constructor
    // ----------------------------------

    MenuRowWrapper(View rowView, MenuActivity activity) {
        this.rowView = rowView;
        this.activity = activity;

        // Reads all sizes and colours once, so rebinding the wrapper to other rows needs no
        // further resource lookups.
        Resources res = activity.getResources();
        int w = res.getDimensionPixelSize(R.dimen.m_lr_row_height);
        this.rowHeight = w;
        this.baseRowHeight = w;

        // getDimension returns a float that the cast truncates, while getDimensionPixelSize rounds
        // to whole pixels.
        this.textSize = (int) res.getDimension(R.dimen.m_lr_text_size);
        this.headerTextSize = (int) res.getDimension(R.dimen.m_lr_header_text_size);
        this.rowPadding = res.getDimensionPixelSize(R.dimen.m_lr_row_padding);
        this.headerPadding = res.getDimensionPixelSize(R.dimen.m_lr_header_padding);
        this.headerHeight = res.getDimensionPixelSize(R.dimen.m_lr_header_height);
        // The icon box is as wide as the text size and twice as tall, so a 16px text size gives a
        // 16x32 box.
        this.iconWidth = this.textSize;
        this.iconHeight = (int) (2.0F * this.iconWidth);

        this.context = this.rowView.getContext();
        this.lightGreyColor = UiUtils.getColor(this.context, R.color.mm_rowbkgrd_lightgrey);
        this.normalColor = UiUtils.getColor(this.context, R.color.mm_rowbkgrd_normal);
        this.locnColor = UiUtils.getColor(this.context, R.color.mm_rowbkgrd_locn);
        this.versionColor = UiUtils.getColor(this.context, R.color.mm_rowbkgrd_version);
        this.headingColor = UiUtils.getColor(this.context, R.color.grey);
        this.whiteColor = UiUtils.getColor(this.context, R.color.white);

        this.selectedDebugColor =
                UiUtils.getColor(this.context, R.color.mm_rowbkgrd_selected__debug);
    }

    private int getBadgeCount() {
        // With no badge view there is nothing to show, so the count is reported as 0. This call
        // also caches the badge view that updateBadge then reads from the field.
        if (getBadgeView() == null) {
            return 0;
        } else {
            return row.getBadgeCount();
        }
    }

    private Button getStartTrialButton() {
        if (startTrialButton == null) {
            startTrialButton = (Button) rowView.findViewById(R.id.startFreeTrial);
        }

        return startTrialButton;
    }

    // Returns the row's heading or label text, localized from a string resource when one exists
    //
    private String getHeadingText() {
        return resolveText(true /* heading */, true /* localize */);
    }

    private String getLabelText() {
        return resolveText(false /* not heading */, true /* localize */);
    }

    /**
     * Returns null before any row is bound. When localizing, MenuRow.localize looks up a resource
     * named from the row id and otherwise returns the given text, so the raw text is reached only
     * when both are null.
     */
    private String resolveText(boolean isHeading, boolean doLocalize) {
        if (this.row == null) {
            return null; // no row bound yet
        }

        String text = (isHeading)
                ? this.row.getHeading()
                : this.row.getLabel();

        if (doLocalize) {
            String localizedStr = this.row.localize(text);
            if (localizedStr != null) {
                return localizedStr;
            }
        }

        return text;
    }

    private TextView getLabelView() {
        if (labelView == null) {
            labelView = (TextView) rowView.findViewById(R.id.mr_label);
        }

        return labelView;
    }

    private void hideIcon() {
        ImageView icon = getIconView();

        if (icon == null) {
            CLogger.debugTagged(TAG, "noIcon -- Icon was null!");
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Banner rows show their label and the start-trial button, and never an icon.
     */
    private void setAsBanner() {
        String text = getLabelText();
        TextView view = getLabelView();

        this.updateBadge(); // refresh the badge since this wrapper may be reused for another row
        if (view != null) {
            // firstNonNull substitutes an empty string, so a missing label clears any text left
            // from a previous row.
            view.setText((CharSequence) DefaultValues.firstNonNull(text, ""));
            this.setRowBackground(view, this.normalColor);

            // set appropriate style values
            //
            Context context = view.getContext();
            UiUtils.setTextAppearance(view, R.style.PWListDefaultTextAppearance);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            view.setGravity(Gravity.LEFT);
            view.setPadding(this.rowPadding, 0, 0, 0);
            view.setTextColor(UiUtils.getColor(context, R.color.mm_rowtext_black));
        }

        Button trialButton = this.getStartTrialButton();
        if (trialButton != null) {
            String buttonText = this.row.getBannerText();

            // use the string resource if we're in landscape mode
            //
            Configuration config = trialButton.getContext().getResources().getConfiguration();
            // In landscape the string resource always wins. In portrait the row's banner text is
            // used when non-empty; otherwise the button keeps the text it already had.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                trialButton.setText(R.string.start_free_trial);

            } else if (!TextUtils.isEmpty(buttonText)) {
                trialButton.setText(buttonText);
            }

            // onClick recognizes the banner case by the clicked view being a Button on a banner
            // row.
            trialButton.setOnClickListener(this);
        }
        this.hideIcon();
    }

    /**
     * Headings show the heading field, localized by row id, in white on grey as single-line text
     * cut off with an ellipsis. They have no icon and no click handling.
     */
    private void setAsHeading() {
        String heading = getHeadingText();
        TextView headingTextView = getLabelView();

        if (headingTextView == null) {
            CLogger.warn(TAG, "setAsHeading -- TextView is null!");

        } else {
            this.updateBadge(); // refresh the badge since this wrapper may be reused for another row
            if ((heading == null) || (heading.length() == 0)) {
                CLogger.debugTagged(TAG, "setAsHeading -- heading text was null or empty!");
                heading = "";
            }

            setRowBackground(headingTextView, headingColor);
            headingTextView.setGravity(Gravity.LEFT);
            headingTextView.setText(heading);

            // set appropriate style values
            //
            UiUtils.setTextAppearance(headingTextView, R.style.PWListHeadingTextAppearance);
            headingTextView.setTextColor(whiteColor);

            headingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);

            headingTextView.setPadding(0, 0, 0, 0);
            headingTextView.setSingleLine(true);
            headingTextView.setEllipsize(TextUtils.TruncateAt.END);

            // remove onClicks/onTouch
            //
            headingTextView.setOnClickListener(null);
            headingTextView.setOnTouchListener(null);
            this.hideIcon();
        }
    }

    /**
     * Ordinary rows get left-aligned single-line text, a colour chosen by row kind, click wiring
     * when there is a URL, and either the row's icon or a spacer.
     */
    private void setAsRow() {
        String label = getLabelText();
        String url = row.getUrl();
        boolean isDimmed = row.isPaid();
        boolean isNextUpdate = row.isNextUpdate();
        TextView lbl = getLabelView(); /* cached label */

        if (lbl == null) {
            CLogger.warn(TAG, "setAsRow -- label TextView is null!");

        } else {
            this.updateBadge(); // refresh the badge since this wrapper may be reused for another row
            // process the label if it is a location (i.e. label ends in '#')
            //
            if (label != null) {
                // A trailing '#' only marks a location row, so it is cut from the text shown:
                // 'Home#' displays as 'Home'.
                if (label.endsWith("#")) {
                    label = label.substring(0, label.length() - 1);
                }
            }
            // The root background is cleared; the colour is applied instead to the label and its
            // parent through setRowBackground.
            this.rowView.setBackground(null);

            if (label == null) {
                lbl.setText("");
                CLogger.debugTagged(TAG, "setAsRow -- model label was null!");
            } else {
                lbl.setText(label);
            }

            // setup the label
            //
            Context context = lbl.getContext();
            UiUtils.setTextAppearance(lbl, R.style.PWListDefaultTextAppearance);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            lbl.setGravity(Gravity.LEFT);

              /*
               set black by default, but use grey for dimmed, 'next-update', and location rows
              */
            final Resources res = this.activity.getResources();
            final boolean isLocation = row.isLocation();

            int textColor = UiUtils.getColor(context, R.color.mm_rowtext_black);
            // isLocation tests for the id 'Location', not the '#' flag, so rows whose label ends
            // in '#' keep black text unless they are dimmed.
            if (isDimmed || isNextUpdate || isLocation) {
                textColor = UiUtils.getColor(context, R.color.mm_rowtext_grey);
            }

            lbl.setTextColor(textColor);
            lbl.setPadding(this.rowPadding, 0, 0, 0);
            lbl.setSingleLine(true);
            lbl.setEllipsize(TextUtils.TruncateAt.END);

            // reset the background color of the row
            //
            int rowBkColor = this.normalColor;
            // NextUpdate takes precedence over Location for the background colour; every other
            // row, dimmed or not, gets the normal colour.
            if (isNextUpdate) {
                rowBkColor = this.lightGreyColor;
            } else if (isLocation) {
                rowBkColor = this.locnColor;
            }

            this.setRowBackground(lbl, rowBkColor);

            // set onClicks/onTouch
            //
            if ((url == null) || (url.length() <= 0)) {
                lbl.setOnClickListener(null);
                lbl.setOnTouchListener(null);
            } else {
                lbl.setOnClickListener(this /* 'this' as in MenuRowWrapper */);
                lbl.setOnTouchListener(this /* 'this' as in MenuRowWrapper */);
            }

            // set the icon
            //
            if (row.hasIconResource()) {
                this.showIcon();
            } else {
                // no icon, so substitute it with a 'transparent' icon
                //
                if (this.headerHeight > 0) {
                    this.setSpacerIcon(this.headerHeight);
                }
            }
        }
    }

    /**
     * Version rows show the label right-aligned with a 'v' prefix, so '3.2' becomes 'v3.2' while
     * an empty label stays empty.
     */
    private void setAsVersion() {
        String label = getLabelText();
        TextView version = getLabelView();

        if (version == null) {
            CLogger.warn(TAG, "setAsVersion -- TextView is null!");

        } else {
            this.updateBadge(); // refresh the badge since this wrapper may be reused for another row
            if ((label == null) || (label.length() == 0)) {
                CLogger.debugTagged(TAG, "setAsVersion -- label text was null or empty!");
                label = "";
            }

            if (!TextUtils.isEmpty(label)) {
                label = "v" + label;
            }

            setRowBackground(version, this.versionColor);
            version.setGravity(Gravity.RIGHT);
            version.setText(label);
            UiUtils.setTextAppearance(version, R.style.VersionTextAppearance);

            // set onClicks/onTouch, then make it non-clickable
            //
            version.setOnClickListener(this);
            version.setOnTouchListener(this);
            version.setClickable(false);

            if (this.headerHeight > 0) {
                this.setSpacerIcon(this.headerHeight);
            } else {
                // no spacer height, so hide the icon
                //
                CLogger.debugTagged(TAG, "\t\t\tusing noIcon");
                this.hideIcon();
            }
        }
    }

    /**
     * Colours both the label and its parent. The parent is cast to LinearLayout, so the label must
     * sit directly inside one, or a ClassCastException is thrown.
     */
    private void setRowBackground(TextView row, int color) {
        LinearLayout parentView = (LinearLayout) row.getParent();
        parentView.setBackgroundColor(color);
        row.setBackgroundColor(color);
    }

    /**
     * Does nothing when the row has no icon name. Otherwise it loads the drawable when getImageId
     * finds it, sizes the view to the iconWidth by iconHeight box, and fades it to 40% opacity for
     * paid rows.
     */
    private void showIcon() {
        String iconName = this.row.getIcon();
        boolean isPaid = this.row.isPaid();

        if ((iconName != null) && (iconName.length() > 0)) {
            ImageView iconImageView = getIconView();

            if (iconImageView == null) {
                CLogger.debugTagged(TAG, "setIcon -- Icon was null!");
            } else {
                int imageId =
                        AppUtils.getImageId(iconImageView.getContext(), iconName);

                if (Integer.MIN_VALUE != imageId) {
                    iconImageView.setImageResource(imageId);
                } else {
                    CLogger.info(TAG, "setIcon -- imageId was invalid");
                }

                ViewGroup.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(this.iconWidth, this.iconHeight);
                iconImageView.setLayoutParams(layoutParams);

                // possible scale types:
                // - CENTER_CROP: scales uniformly to fill, clipping if necessary
                // - CENTER_INSIDE - scales uniformly to fit...no clipping
                //
                iconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iconImageView.setVisibility(View.VISIBLE);
                iconImageView.setAlpha((isPaid) ? 0.4f : 1.0f);
                // Listeners are cleared first and added back only for rows with a URL, so a reused
                // view never keeps another row's handler.
                iconImageView.setOnClickListener(null);
                iconImageView.setOnTouchListener(null);

                String url = this.row.getUrl();
                if ((url != null) && url.length() > 0) {
                    iconImageView.setOnClickListener(this /* 'this' as in MenuRowWrapper */);
                    iconImageView.setOnTouchListener(this /* 'this' as in MenuRowWrapper */);
                }
            }
        }
    }

    /**
     * Shows a one-pixel-wide image of the given height at full opacity. Each stage has its own try
     * block, so the layout is still applied when loading the image fails.
     */
    private void setSpacerIcon(int iconHeight) {
        ImageView iconView = getIconView();

        if (iconView == null) {
            CLogger.debugTagged(TAG, "spacerIcon -- Icon was null!");
        } else {
            int imageId = AppUtils.getImageId(iconView.getContext(), "trans_1x80");

            try {
                if (Integer.MIN_VALUE != imageId) {
                    iconView.setImageResource(imageId);
                } else {
                    CLogger.info(TAG, "spacerIcon -- imageId was invalid");
                }
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "spacerIcon -- problem: ", ex);
            }

            try {
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(1, iconHeight);
                iconView.setLayoutParams(layoutParams);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iconView.setPadding(0, 0, 0, 0);
                iconView.setVisibility(View.VISIBLE);
                iconView.setAlpha(1.0f);
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "spacerIcon -- problem: ", ex);
            }
        }
    }

    /**
     * Reads the badge view straight from the field and relies on getBadgeCount having just looked
     * it up. A count of 0 hides the badge; any other value, such as 3, is shown as its decimal
     * text '3'.
     */
    private void updateBadge() {
        int count = getBadgeCount();
        TextView badge = this.badgeView;

        if (badge != null) {
            if (count == 0) {
                badge.setVisibility(View.GONE);
                return;
            }

            String report;
            report = String.valueOf(count);
            badge.setText(report);
            badge.setVisibility(View.VISIBLE);
        }
    }

    TextView getBadgeView() {
        if (this.badgeView == null) {
            this.badgeView = (TextView) this.rowView.findViewById(R.id.mr_badge);
        }

        return this.badgeView;
    }

    ImageView getIconView() {
        if (this.iconView == null) {
            this.iconView = (ImageView) this.rowView.findViewById(R.id.mr_icon);
        }

        return this.iconView;
    }

    @Override
    public void onClick(View v) {
        // A Button click on a banner row is handled as the trial button. Every other click is a
        // row click and has an effect only when the row has a URL.
        final boolean isBanner = (this.row != null) && this.row.isBanner();

        if (isBanner && (v instanceof Button)) {
            CLogger.debugTagged(TAG, "onClick -- banner button clicked");
            BillingConfig.isTrialAllowed(false);
        } else {
            // just handle the row click
            //
            boolean hasUrl = ((this.row != null) && this.row.hasUrl());
            if (hasUrl) {
                CLogger.debugTagged(TAG, "onClick -- you clicked on this row (label): "
                        + this.row.getLabel());

                // Simulate a click on the row.
                // The parent of the clicked view is the LinearLayout row, and its parent
                // is the ListView (where performItemClick is valid)
                //
                try {
                    // Any cast or null failure here is caught and logged, so a click on a view
                    // that is not inside a LinearLayout within a ListView does nothing.
                    ListView mainListView = (ListView) ((LinearLayout) v.getParent()).getParent();
                    mainListView.performItemClick(null, this.position,
                            mainListView.getItemIdAtPosition(this.position));
                } catch (Exception ex) {
                    CLogger.debugWithThrowable(TAG, "problem in onClick", ex);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        // Only the finger-up of a touch on an unfocused view becomes a click, and that event is
        // consumed; all other events return false so normal touch handling goes on.
        if (evt.getAction() == MotionEvent.ACTION_UP) {
            if (!v.hasFocus()) {
                CLogger.debugTagged(TAG, "onTouch -- converting to a 'click'");
                v.performClick();
                return true;
            }
        }

        return false;
    }

    /**
     * Must be called before any click or touch callback relies on row and position, and row must
     * not be null since its id is read at once. Precedence is banner, then header ('Hdr_' id),
     * then the 'Version' id, then ordinary row; for example, a row with banner text and id
     * 'Hdr_Top' is still drawn as a banner.
     */
    void bind(MenuRow row, int position, boolean selected) {
        this.row = row;
        this.position = position;
        this.selected = selected;

        final String id = row.getId();

        if (row.isBanner()) {
            this.setAsBanner();
            return;
        }

        if (row.isHeader()) {
            this.setAsHeading();
            return;
        }

        if ("Version".equals(id)) {
            this.setAsVersion();
            return;
        }

        this.setAsRow();
    }
}
