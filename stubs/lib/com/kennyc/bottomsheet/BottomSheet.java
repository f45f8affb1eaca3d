/*
 * Stand-in for com.kennyc.bottomsheet.BottomSheet of the kennyc BottomSheet library (not served by
 * any registry here): a sheet at the bottom of the screen listing a menu resource's items under a
 * title, as a list or a grid, and reporting the picked item to its BottomSheetListener.
 */
package com.kennyc.bottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomSheet extends BottomSheetDialog {

    private final BottomSheetListener mListener;
    private int mDismissEvent = BottomSheetListener.DISMISS_EVENT_CANCELED;

    private BottomSheet(Context context, Menu menu, String title, boolean grid, int columnCount,
                        BottomSheetListener listener) {
        super(context);
        mListener = listener;
        int padding = dp(16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setPadding(0, 0, 0, padding);
            content.addView(titleView);
        }
        int columns = grid ? Math.max(1, columnCount) : 1;
        LinearLayout row = null;
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (row == null || row.getChildCount() == columns) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                content.addView(row);
            }
            TextView cell = new TextView(context);
            cell.setText(item.getTitle());
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            cell.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
            cell.setCompoundDrawablePadding(padding / 2);
            if (grid) {
                cell.setGravity(Gravity.CENTER);
                cell.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            } else {
                cell.setGravity(Gravity.CENTER_VERTICAL);
                cell.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            }
            cell.setEnabled(item.isEnabled());
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDismissEvent = BottomSheetListener.DISMISS_EVENT_ITEM_SELECTED;
                    dismiss();
                    if (mListener != null) {
                        mListener.onSheetItemSelected(BottomSheet.this, item);
                    }
                }
            });
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        setContentView(content);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onSheetShown(BottomSheet.this);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onSheetDismissed(BottomSheet.this, mDismissEvent);
                }
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final Context mContext;
        private int mMenuRes;
        private String mTitle;
        private boolean mGrid;
        private int mColumnCount = 1;
        private BottomSheetListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The menu resource whose items the sheet lists.
         */
        public Builder setSheet(int menuRes) {
            mMenuRes = menuRes;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Lays the items out in a grid (setColumnCount columns) instead of a list.
         */
        public Builder grid() {
            mGrid = true;
            return this;
        }

        public Builder setColumnCount(int columnCount) {
            mColumnCount = columnCount;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            mListener = listener;
            return this;
        }

        public BottomSheet show() {
            MenuBuilder menu = new MenuBuilder(mContext);
            new SupportMenuInflater(mContext).inflate(mMenuRes, menu);
            BottomSheet sheet = new BottomSheet(mContext, menu, mTitle, mGrid, mColumnCount, mListener);
            sheet.show();
            return sheet;
        }
    }
}
