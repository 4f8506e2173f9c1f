package com.evledor.mobile.android.pref.widget;

/**
 * A preference row whose look is chosen by a style level (e.g. PWPreference: 10 bold title,
 * 20 generic title, 30 highlighted title).
 */
public interface PWStyleable {

    /**
     * Sets the style level applied when the row's view is next bound.
     */
    void setStyle(int level);
}
