/*
 * Stand-in for com.kennyc.bottomsheet.BottomSheetListener of the kennyc BottomSheet library
 * (not served by any registry here): the callbacks a BottomSheet reports to.
 */
package com.kennyc.bottomsheet;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface BottomSheetListener {

    /** The sheet closed because one of its items was picked. */
    int DISMISS_EVENT_ITEM_SELECTED = 0;
    /** The sheet was closed without a pick (Back, a touch outside, or dragged down). */
    int DISMISS_EVENT_CANCELED = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DISMISS_EVENT_ITEM_SELECTED, DISMISS_EVENT_CANCELED})
    @interface DismissEvent {
    }

    void onSheetShown(@NonNull BottomSheet bottomSheet);

    void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem item);

    void onSheetDismissed(@NonNull BottomSheet bottomSheet, @DismissEvent int dismissEvent);
}
