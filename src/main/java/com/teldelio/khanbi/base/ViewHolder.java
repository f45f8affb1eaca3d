package com.teldelio.khanbi.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder of the app's lists.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Adds nothing; itemView is the row's root view.
     */
    public ViewHolder(View itemView) {
        super(itemView);
    }
}
