/*
 * Lets a grid report the full height of all its rows instead of a scrolling window. While the
 * expanded flag is set, each measure pass asks for an effectively unbounded height and copies the
 * result into the layout params; otherwise the grid measures as usual.
 */
package com.evledor.mobile.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that, when expanded, measures itself to the full height of its content
 *
 */
public class ExpandableHeightGridView extends GridView {

    boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // HACK to make the gridview NOT scrollable
        if (isExpanded()) {
            // The size is shifted right by two because a measure spec keeps its mode in the top
            // two bits, so the size must fit in the remaining bits.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded)
    {
        // This takes effect on the next measure pass; the setter does not request a new layout
        // itself.
        this.expanded = expanded;
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
