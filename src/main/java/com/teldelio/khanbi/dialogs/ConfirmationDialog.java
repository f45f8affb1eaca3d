/*
 * The message travels through the fragment arguments under a private key and is read back by
 * getMessage when the view is built. The listener is only a field, set by the chained setter after
 * newInstance and before show. Button clicks and onCancel all go through the protected onConfirmed
 * and onCanceled hooks. Subclasses can override these hooks instead of supplying a listener. The
 * default hooks do nothing when no listener is set.
 */
package com.teldelio.khanbi.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;

/**
 * Asks the user to confirm a message with OK or Cancel and tells the listener which one was
 * chosen; closing the dialog any other way counts as Cancel.
 */
public class ConfirmationDialog extends RoundedCornerDialog {

    private static final String KEY_CONFIRMATION_MESSAGE = "KEY_CONFIRMATION_MESSAGE";

    private ConfirmationDialogListener mListener;

    /**
     * Keeping the message in the arguments Bundle rather than in a field lets the framework
     * restore it when the fragment is recreated.
     */
    public static ConfirmationDialog newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(KEY_CONFIRMATION_MESSAGE, message);
        ConfirmationDialog fragment = new ConfirmationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so the call can be chained before show.
     */
    public ConfirmationDialog setConfirmationDialogListener(ConfirmationDialogListener listener) {
        mListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirmation, container, false);
        ((TextView) view.findViewById(R.id.dialog_heading)).setText(getString(R.string.confirm_title));
        ((TextView) view.findViewById(R.id.dialog_msg)).setText(getMessage());
        // The hook runs before dismiss, while the fragment is still attached. dismiss does not go
        // through onCancel, so the OK path reports only onConfirmed.
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmed();
                dismiss();
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCanceled();
                dismiss();
            }
        });
        return view;
    }

    /**
     * This runs for the back key or an outside touch, not for dismiss. So the buttons and this
     * path each report one callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCanceled();
    }

    protected String getMessage() {
        // Returns null when the fragment was made without arguments. LogoutDialog overrides this
        // to return a fixed string instead.
        return getArguments() != null ? getArguments().getString(KEY_CONFIRMATION_MESSAGE) : null;
    }

    protected void onConfirmed() {
        // With no listener set, the choice is dropped silently; the same holds in onCanceled.
        if (mListener != null) {
            mListener.onConfirmed();
        }
    }

    protected void onCanceled() {
        if (mListener != null) {
            mListener.onCanceled();
        }
    }

    public interface ConfirmationDialogListener {
        void onConfirmed();

        void onCanceled();
    }
}
