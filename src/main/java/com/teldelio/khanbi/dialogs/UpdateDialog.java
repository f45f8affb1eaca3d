/*
 * Builds a one-button alert from the alert layout with a fixed title and message from string
 * resources. Pressing OK only closes it, and no result is reported to the caller.
 */
package com.teldelio.khanbi.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;

/**
 * Tells the user that the server asks for a newer version of the app than this one.
 */
public class UpdateDialog extends RoundedCornerDialog {

    public static UpdateDialog newInstance() {
        UpdateDialog fragment = new UpdateDialog();
        // Set on the new instance before it is shown, so touching outside the dialog does not
        // close it.
        fragment.setCancelOnTouchOutSide(false);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rokh_alert, container, false);
        ((TextView) view.findViewById(R.id.dialog_heading)).setText(getString(R.string.update_title));
        ((TextView) view.findViewById(R.id.dialog_msg)).setText(getString(R.string.update_message));
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the dialog: there is no listener, so the caller is not told about
                // the tap.
                dismiss();
            }
        });
        return view;
    }
}
