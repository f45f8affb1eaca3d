/*
 * Shows a message under a heading chosen by a success flag, with an OK button that closes it. The
 * message and flag travel in the fragment arguments, read in onCreate and applied in onCreateView.
 * A runnable set through runOnExit is posted after each dismiss call.
 */
package com.teldelio.khanbi.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;

public class RokhAlertDialog extends RoundedCornerDialog {

    private static final String TAG = RokhAlertDialog.class.getSimpleName();
    /**
     * Argument keys, so the message and flag survive fragment recreation.
     */
    private static final String KEY_ALERT_MESSAGE = "KEY_ALERT_MESSAGE";
    private static final String KEY_SUCCESS_STATUS = "KEY_SUCCESS_STATUS";

    private String mMessage;
    private boolean mIsSuccess;
    private TextView mMessageView;
    /**
     * A plain field, not an argument, so it is lost if the fragment is recreated.
     */
    private Runnable mPostRunnable;

    public static RokhAlertDialog newInstance(String message, boolean isSuccess) {
        Bundle args = new Bundle();
        args.putString(KEY_ALERT_MESSAGE, message);
        args.putBoolean(KEY_SUCCESS_STATUS, isSuccess);
        RokhAlertDialog fragment = new RokhAlertDialog();
        fragment.setCancelOnTouchOutSide(false);
        fragment.setArguments(args);
        return fragment;
    }

    public RokhAlertDialog runOnExit(Runnable runnable) {
        this.mPostRunnable = runnable;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so onCreateView has them before building the view.
        mMessage = getArguments().getString(KEY_ALERT_MESSAGE);
        mIsSuccess = getArguments().getBoolean(KEY_SUCCESS_STATUS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rokh_alert, container, false);

        TextView heading = (TextView) view.findViewById(R.id.dialog_heading);

        // True shows the alert title, false the error title.
        if (mIsSuccess) {
            heading.setText(getString(R.string.alert_dialog_title));
        } else {
            heading.setText(getString(R.string.error_dialog_title));
        }

        mMessageView = (TextView) view.findViewById(R.id.dialog_msg);
        mMessageView.setText(mMessage);

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void dismiss() {
        // Any call to dismiss triggers the runnable, not only OK. Posting through a new Handler on
        // the calling thread's looper runs it after this dismiss call returns.
        super.dismiss();
        if (mPostRunnable != null) {
            new Handler().post(mPostRunnable);
        }
    }
}
