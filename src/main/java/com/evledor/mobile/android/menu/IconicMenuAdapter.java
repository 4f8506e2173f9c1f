package com.evledor.mobile.android.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;

/**
 * ArrayAdapter implementation for MenuRow components - holds/provides both the menu row data and the supporting
 * code to manipulate these row items in support of the bound ListView.
 */
public class IconicMenuAdapter extends ArrayAdapter {

    private static final String TAG = IconicMenuAdapter.class.getSimpleName();

    public static final int NO_SELECTION = -1;

    /**
     * View types must stay within 0 to getViewTypeCount() - 1. ListView uses them as indices into
     * its view recycler.
     */
    private static final int TYPE_ROW = 0;
    private static final int TYPE_BANNER = 1;

    /** The containing Activity */
    MenuActivity activity;

    /** The index of the selected menu item, or NO_SELECTION. */
    int selectedIndex;

    /**
     * Create a new adapter object for the menu items maintained by the argument 'MenuActivity'
     *
     * @param activity - the containing MenuActivity
     * @param items    - arraylist containing all menu items
     */
    public IconicMenuAdapter(MenuActivity activity, ArrayList items) {

        super(activity, 0, items);
        this.activity = activity;
        this.selectedIndex = NO_SELECTION; // nothing is selected yet

        CLogger.debugTagged(TAG, "in constructor; count: " + getCount());
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False so ListView checks isEnabled per position; non-linkable rows are not clickable.
        return false;
    }

    public boolean isSelected(int index) {
        int selectedIndex = getSelectedIndex();
        return (index == selectedIndex);
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType = TYPE_ROW;

        MenuRow menuRow = (MenuRow) getItem(position);

        if ((menuRow != null) && (menuRow.isBanner() == true))
            itemViewType = TYPE_BANNER;

        return itemViewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int itemViewType = getItemViewType(position);
        View row = null;
        MenuRowWrapper wrapper = null;

        // ListView only passes back a view of the same type, so a recycled view already has the
        // right layout and a wrapper tag.
        if (convertView == null) {

            int layoutResource = (itemViewType == TYPE_BANNER) ? R.layout.banner_row : R.layout.menu_row;
            LayoutInflater inflater = LayoutInflater.from(this.activity);

            row = inflater.inflate(layoutResource, parent, false);

            // create row wrapper and set its tag object to the row
            wrapper = new MenuRowWrapper(row, this.activity);
            row.setTag(wrapper);

        } else {
            row = convertView;
            // Relies on every inflated row carrying a MenuRowWrapper tag, set in the branch above.
            wrapper = (MenuRowWrapper) convertView.getTag();
        }

        if (wrapper == null) {
            CLogger.warn(TAG, "getView -- WARNING: wrapper is null");
        }

        // Bind the menu row item to the wrapper/view
        MenuRow menuRow = (MenuRow) getItem(position);

        // Last row selected?
        boolean selected = isSelected(position);

        // When the wrapper or the item is missing, the row is returned unbound.
        if ((wrapper != null) && (menuRow != null))
            wrapper.bind(menuRow, position, selected);

        return (row);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values returned by getItemViewType.
        return (2);
    }

    @Override
    public boolean isEnabled(int position) {
        // Only linkable rows are enabled; a missing item is disabled.
        MenuRow menuRow = (MenuRow) getItem(position);
        boolean linkable = false;

        if (menuRow != null)
            linkable = menuRow.isLinkable();

        return (linkable);
    }

}
