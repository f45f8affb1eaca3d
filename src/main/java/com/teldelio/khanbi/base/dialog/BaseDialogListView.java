/*
 * Puts an ArrayAdapter's items into a ListView found by id, using either the default list template
 * or a caller layout that has the same list ids. Data changes go through swapData, which refills
 * the adapter in place. The header setters write to optional list-header views, and
 * getListViewHeader and getListView look those views up on each call.
 */
package com.teldelio.khanbi.base.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelio.khanbi.R;

import java.util.List;

public class BaseDialogListView<T> extends BaseDialog {

    private Context mContext;
    private ArrayAdapter<T> mAdapter;

    public BaseDialogListView(Context pContext, ArrayAdapter<T> pAdapter) {
        super(pContext,R.layout.dialog_list_view_template);

        mContext = pContext;
        mAdapter = pAdapter;
        // The layout is only in place after BaseDialog's constructor has run, so the list lookup
        // and adapter binding can happen only here.
        getListView().setAdapter(mAdapter);
    }

    public BaseDialogListView(Context pContext, ArrayAdapter<T> pAdapter, int pDialogLayoutResId) {
        super(pContext,pDialogLayoutResId);

        mContext = pContext;
        mAdapter = pAdapter;
        getListView().setAdapter(mAdapter);
    }

    public ArrayAdapter<?> getAdapter() {
        return mAdapter;
    }

    /**
     * Clears and then refills the same adapter instance the ListView already holds, so no
     * rebinding is needed. An empty list leaves the dialog showing no rows.
     */
    public void swapData(final List<T> pObjects) {
        mAdapter.clear();
        mAdapter.addAll(pObjects);
    }

    public void setListViewHeaderVisible(boolean isVisible){
        // Hidden uses GONE, so the list moves up into the header's space.
        getListViewHeader().setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setListViewHeaderHeading( String heading){
        ((TextView) findViewById(R.id.dialog_list_view_header_heading)).setText(heading);
    }

    public void setListViewHeaderIcon( int drawableResource){
        ((ImageView) findViewById(R.id.dialog_list_view_header_icon)).setImageResource(drawableResource);
    }

    public void setListViewHeaderUsername( String username){
        ((TextView) findViewById(R.id.dialog_list_view_header_username)).setText(username);
    }

    public View getListViewHeader(){
        return findViewById(R.id.dialog_list_view_header);
    }

    public ListView getListView() {
        return (ListView) findViewById(R.id.dialog_list_view_content);
    }
}
