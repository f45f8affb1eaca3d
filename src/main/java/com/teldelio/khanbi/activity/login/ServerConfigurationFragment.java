/*
 * Lets the user view and change the server address before logging in. The input is prefilled from
 * the stored root endpoint. Saving an unchanged value advances straight to the login page. A
 * different value needs confirmation; after it, the access token is cleared and the new URL stored
 * before the host is told through ServerConfigurationUIListener.
 */
package com.teldelio.khanbi.activity.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.BaseFragment;
import com.teldelio.khanbi.dialogs.ConfirmationDialog;
import com.teldelio.khanbi.settings.AppSettings;

public class ServerConfigurationFragment extends BaseFragment implements View.OnClickListener {

    private EditText mServerNameInput;
    private ServerConfigurationUIListener mServerConfigurationUIListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.server_configuration_fragment, container, false);
        mServerNameInput = (EditText) view.findViewById(R.id.server_name_input);
        mServerNameInput.setText(AppSettings.getRootEndPoint(getActivity()));
        view.findViewById(R.id.save_server_name_button).setOnClickListener(this);
        view.findViewById(R.id.clear_server_name).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must implement ServerConfigurationUIListener or this cast throws; before
        // onResume, the null checks skip the save callbacks.
        mServerConfigurationUIListener = (ServerConfigurationUIListener) getActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_server_name_button:
                // An empty input is ignored, with no message.
                if (mServerNameInput.getText().length() > 0) {
                    String existingEndPoint = AppSettings.getRootEndPoint(getActivity());
                    // The comparison is exact text, so a trailing slash or a case difference
                    // counts as a change and asks for confirmation.
                    if (!mServerNameInput.getText().toString().equals(existingEndPoint))
                        showConfirmationDialog();
                    else if (mServerConfigurationUIListener != null)
                        mServerConfigurationUIListener.onSaveServerName();
                }
                break;
            case R.id.clear_server_name:
                // Only refills the input with a fixed URL; nothing is stored until the save button
                // is pressed and confirmed.
                mServerNameInput.setText("https://api.filesystem.example/");
                break;
        }
    }

    private void showConfirmationDialog() {
        ConfirmationDialog.newInstance(getString(R.string.server_name_confirmation))
                .setConfirmationDialogListener(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onConfirmed() {
                        // The stored token is overwritten before the new URL is saved, and the
                        // page changes only after confirmation; cancelling keeps the old endpoint
                        // and stays on this page.
                        AppSettings.saveAccessToken(getActivity(), "");
                        AppSettings.saveAPIEndPointURL(getActivity(), mServerNameInput.getText().toString());
                        if (mServerConfigurationUIListener != null)
                            mServerConfigurationUIListener.onSaveServerName();
                    }

                    @Override
                    public void onCanceled() {

                    }
                }).show(getFragmentManager(), null);
    }


    public interface ServerConfigurationUIListener {
        void onSaveServerName();
        void onClearServerName();
    }
}
