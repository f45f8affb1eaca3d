package com.teldelio.khanbi.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.teldelio.khanbi.dialogs.RokhAlertDialog;

/**
 * Dialog fragment without a title on a transparent window, so that the layout's own rounded
 * background shows. Messages go through RokhAlertDialog.
 */
public class RoundedCornerDialog extends DialogFragment {

    private boolean mCancelOnTouchOutSide = true;

    public void setCancelOnTouchOutSide(boolean cancelOnTouchOutSide) {
        mCancelOnTouchOutSide = cancelOnTouchOutSide;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(mCancelOnTouchOutSide);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    public void showAlertMessage(String message, boolean isSuccess) {
        showAlertMessage(message, isSuccess, null);
    }

    public void showAlertMessage(String message, boolean isSuccess, Runnable onExit) {
        RokhAlertDialog.newInstance(message, isSuccess).runOnExit(onExit)
                .show(getFragmentManager(), RokhAlertDialog.class.getSimpleName());
    }
}
