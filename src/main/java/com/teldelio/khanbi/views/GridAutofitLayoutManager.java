package com.teldelio.khanbi.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose column count is as many columns of the given width (in pixels) as fit the list.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private final int mColumnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        // Starts with one span; the real count is set once the list has a size.
        super(context, 1);
        mColumnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int space = getOrientation() == VERTICAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        // Before the list has a size, or with no column width, the span count stays as it was.
        // Otherwise it is at least one column, so 1080 px with 300 px columns gives 3, and 200 px
        // gives 1.
        if (space > 0 && mColumnWidth > 0) {
            setSpanCount(Math.max(1, space / mColumnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
