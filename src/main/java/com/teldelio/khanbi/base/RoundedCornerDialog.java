package com.teldelio.khanbi.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.dialogs.RokhAlertDialog;

/**
 * Dialog fragment without a title on a transparent window, so that the layout's own rounded
 * background shows, as wide as @dimen/dialog_width. Messages go through RokhAlertDialog.
 */
public class RoundedCornerDialog extends DialogFragment {

    /**
     * Read in onCreateDialog, so set it before the dialog is shown.
     */
    private boolean mCancelOnTouchOutSide = true;

    public void setCancelOnTouchOutSide(boolean cancelOnTouchOutSide) {
        mCancelOnTouchOutSide = cancelOnTouchOutSide;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must come before any content is set on the dialog; onCreateDialog runs before that.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(mCancelOnTouchOutSide);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /** The layout is inflated without a parent, so its root's width is lost: the window takes it. */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width comes from @dimen/dialog_width and height follows the content. This runs on
            // every start, once the window exists.
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void showAlertMessage(String message, boolean isSuccess) {
        showAlertMessage(message, isSuccess, null);
    }

    public void showAlertMessage(String message, boolean isSuccess, Runnable onExit) {
        // Shown through the manager holding this dialog; onExit may be null.
        RokhAlertDialog.newInstance(message, isSuccess).runOnExit(onExit)
                .show(getFragmentManager(), RokhAlertDialog.class.getSimpleName());
    }
}
