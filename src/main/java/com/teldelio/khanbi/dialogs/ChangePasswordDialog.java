/*
 * Shows a rounded dialog with three password fields, checks them on OK, asks for a second
 * confirmation, then sends the change to the server and reports the result. onCreateView wires the
 * fields, their status icons and both buttons. onClick validates and passes the texts to
 * showConfirmationDialog, whose confirm callback calls doChange. doChange shows a wait dialog that
 * cannot be cancelled and gives UserService a callback; each of its three methods closes the wait
 * dialog before doing anything else. Each status icon is shown only while its field holds text.
 */
package com.teldelio.khanbi.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.base.RoundedCornerDialog;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.service.UserService;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.utils.RequestKeys;

public class ChangePasswordDialog extends RoundedCornerDialog implements View.OnClickListener {
    private static final String TAG = ChangePasswordDialog.class.getSimpleName();
    private TextInputEditText mOldPasswordInput;
    private TextInputEditText mNewPasswordInput;
    private TextInputEditText mReNewPasswordInput;

    private ImageView mOldPasswordStatus;
    private ImageView mNewPasswordStatus;
    private ImageView mReNewPasswordStatus;


    public static ChangePasswordDialog newInstance() {
        Bundle args = new Bundle();
        ChangePasswordDialog fragment = new ChangePasswordDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the view is returned unattached and container only supplies
        // layout parameters.
        View v = inflater.inflate(R.layout.dialog_change_password, container, false);

        mOldPasswordInput = (TextInputEditText) v.findViewById(R.id.passwordText);
        mNewPasswordInput = (TextInputEditText) v.findViewById(R.id.newPasswordText);
        mReNewPasswordInput = (TextInputEditText) v.findViewById(R.id.renewPasswordText);

        mOldPasswordStatus = (ImageView) v.findViewById(R.id.old_status_image);
        mNewPasswordStatus= (ImageView) v.findViewById(R.id.new_password_status_image);
        mReNewPasswordStatus= (ImageView) v.findViewById(R.id.re_new_password_status_image);

        // Both buttons share this dialog as listener; onClick tells them apart by view id.
        v.findViewById(R.id.ok_button).setOnClickListener(this);
        v.findViewById(R.id.cancel_button).setOnClickListener(this);


        // This watcher and the two below differ only in which status image they drive: any
        // non-empty text shows it, and deleting the last character hides it with GONE.
        mOldPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0)
                {
                    mOldPasswordStatus.setVisibility(View.VISIBLE);
                }
                else
                    mOldPasswordStatus.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mNewPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0)
                {
                    mNewPasswordStatus.setVisibility(View.VISIBLE);
                }
                else
                    mNewPasswordStatus.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mReNewPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0)
                {
                    mReNewPasswordStatus.setVisibility(View.VISIBLE);
                }
                else
                    mReNewPasswordStatus.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_button:
                // The checks run in order and stop at the first failure, so only one message
                // appears: old empty, new empty, retype empty, then mismatch. For example, new
                // "abc" with retype "abd" passes the first three checks and fails the equality
                // test.
                if (mOldPasswordInput.getText().length() == 0)
                    showAlertMessage(getString(R.string.input_old_password_msg), false);
                else if (mNewPasswordInput.getText().length() == 0)
                    showAlertMessage(getString(R.string.input_new_password_msg), false);
                else if (mReNewPasswordInput.getText().length() == 0)
                    showAlertMessage(getString(R.string.retype_password_msg), false);
                else if (!mNewPasswordInput.getText().toString().equals(mReNewPasswordInput.getText().toString()))
                    showAlertMessage(getString(R.string.passwords_do_not_match), false);
                else
                    showConfirmationDialog(mOldPasswordInput.getText().toString(), mNewPasswordInput.getText().toString(), mReNewPasswordInput.getText().toString());
                break;
            // Closes the dialog without any server call.
            case R.id.cancel_button:
                dismiss();
                break;
        }
    }

    /**
     * The parameters are final so the anonymous listener can capture them for doChange.
     */
    private void showConfirmationDialog(final String oldPass, final String newPass, final String confirmPassword)
        {
            ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(getString(R.string.password_change_confirmation));
            confirmationDialog.setCancelOnTouchOutSide(false);
            confirmationDialog.setConfirmationDialogListener(new ConfirmationDialog.ConfirmationDialogListener() {
                @Override
                public void onConfirmed() {
                    Logger.d(TAG, "Password change confirmed by user");
                    // Confirming is the only way into doChange; cancelling only logs and leaves
                    // this dialog open with its fields as typed.
                    doChange(oldPass, newPass, confirmPassword);
                }

                @Override
                public void onCanceled() {
                    Logger.d(TAG, "Password change canceled by user");
                }
            });
            // A null tag is passed, so the confirmation cannot later be looked up by tag.
            confirmationDialog.show(getFragmentManager(), null);
    }

    private void doChange(String oldPass, String newPass, String confirmPassword)
    {
        // The wait dialog is built on the activity and set not cancelable, so it stays up until
        // one of the callbacks below dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.updating_password));
        builder.setMessage(getString(R.string.please_wait));
        builder.setCancelable(false);
        // show() builds and displays the dialog at once; the result is kept final so the callbacks
        // can close it.
        final AlertDialog dialog = builder.show();

        UserService userService = new UserService(getActivity(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value, RequestKeys reqKey) throws Exception {
                dialog.dismiss();
                Logger.d(TAG, "Response: " + value);
                // Replies under any other request key close the wait dialog but show no message.
                if (reqKey == RequestKeys.CHANGE_USER_PASSWORD) {
                    ServerResponse response = new ServerResponse(value);
                    // A code of 0 closes this dialog before the message appears; any other code
                    // leaves the fields open for another try. The message is shown in both cases,
                    // passed along with the isSuccessful flag.
                    if (response.getCode() == 0)
                        dismiss();
                    Logger.d(TAG, "Server response : " + response);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                }
            }

            @Override
            public void onReceiveValue(String value, RequestKeys requestKey, ResponseParameters response) throws Exception {
                // This form of the reply only closes the wait dialog and shows nothing.
                dialog.dismiss();
            }

            @Override
            public void onReceiveError(String error, RequestKeys reqKey) throws Exception {
                // On error this dialog stays open, so the user can edit the fields and try again.
                dialog.dismiss();
                // The password_update_failed string is expected to hold a format slot for the
                // error text.
                showAlertMessage(String.format(getString(R.string.password_update_failed), error), false);
            }
        });
        // The request built by updatePassword is run with execute(true); its outcome reaches the
        // callback above rather than a return value.
        userService.updatePassword(oldPass, newPass, confirmPassword).execute(true);
    }

    /**
     * Creates a fresh request queue on each call and posts to the endpoint read from AppSettings;
     * success logs at most the first 500 characters of the reply, failure prints the stack trace.
     */
    private void sendVolleyRequest() {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(getActivity());

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppSettings.getApiEndPoint(getActivity()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Display the first 500 characters of the response string.
                        Logger.d("Response is: ", response.substring(0, Math.min(500, response.length())));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
