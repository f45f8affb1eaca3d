package com.teldelio.khanbi.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same margin (in pixels) around every item of a list.
 */
public class RecyclerMarginDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;

    public RecyclerMarginDecoration(int margin) {
        mMargin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items each add their own margin, so the gap between two items is twice the
        // margin, while the list's outer edges get it once.
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
