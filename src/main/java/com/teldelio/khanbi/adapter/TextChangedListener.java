/*
 * Switches an icon between two drawables depending on whether a text view is empty.
 * afterTextChanged reads the watched view's current text rather than the Editable it receives. It
 * shows the inactive image when that text is empty and the active one otherwise. The two other
 * TextWatcher callbacks do nothing.
 */
package com.teldelio.khanbi.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

public class TextChangedListener implements TextWatcher {


    private ImageView mImageView;
    private int mInActiveImageResourceId;
    private int mActiveImageResourceId;
    private TextView mView;
    private Context mContext;

    public TextChangedListener(Context pContext, TextView pView, ImageView pImageView, int pInActiveImageResourceId, int pActiveImageResourceId) {
        mView = pView;
        mContext = pContext;
        mImageView = pImageView;
        mInActiveImageResourceId = pInActiveImageResourceId;
        mActiveImageResourceId = pActiveImageResourceId;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit, so deleting the last character switches the icon back to the
        // inactive image.
        if (mView.getText().toString().isEmpty()){
            mImageView.setImageDrawable(mContext.getResources().getDrawable(mInActiveImageResourceId));
        } else {
            mImageView.setImageDrawable(mContext.getResources().getDrawable(mActiveImageResourceId));
        }
    }
}
