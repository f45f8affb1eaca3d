/*
 * Collects username, password and company code, then runs a chain of requests: a token POST, a
 * version check and a user-info fetch. Each request is started from onReceiveValue when the
 * previous one succeeds. Every request goes through InvokeWebserviceVolley with this fragment as
 * callback, and the RequestKeys value of each reply selects the next step. A successful chain
 * saves the user and replaces the login screen with TabMainActivity, while a newer server version
 * stops it at an update dialog. A remember-me state, kept as a view tag, decides whether
 * credentials are saved and whether the next launch logs in by itself.
 */
package com.teldelio.khanbi.activity.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.BaseFragment;
import com.teldelio.khanbi.dialogs.UpdateDialog;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.entities.Token;
import com.teldelio.khanbi.entities.User;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.network.RequestParams;
import com.teldelio.khanbi.tab_ui.TabMainActivity;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

import java.util.HashMap;

public class LoginFragment extends BaseFragment implements ValueCallback<String> {


    private EditText userNameText;
    private EditText passwordText;

    private EditText companyCodeText;
    private RelativeLayout loginBtn;
    /**
     * One progress dialog is shared by the whole chain: its message changes before the user-info
     * request, and it is dismissed on errors, on the version reply and on the user-info reply.
     */
    private ProgressDialog mDialog;
    /**
     * The remember-me state lives in this view's tag as ENABLED or DISABLED; mRememberMeStatus
     * only shows it as an image.
     */
    private LinearLayout mRememberMeCheckBox;
    private ImageView mRememberMeStatus;
    private ServerChangeRequestListener mServerChangeRequestListener;

    private static final String TAG = LoginFragment.class.getSimpleName();
    private static final String ENABLED = "enabled";
    private static final String DISABLED = "disabled";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle("");
        mDialog.setMessage(getString(R.string.loading_message));
        mRememberMeCheckBox = (LinearLayout) view.findViewById(R.id.rememberMeCheckBox);
        mRememberMeStatus = (ImageView) view.findViewById(R.id.rememberMeStatus);
        userNameText = (EditText) view.findViewById(R.id.userNameText);
        passwordText = (EditText) view.findViewById(R.id.passwordText);
        companyCodeText = (EditText) view.findViewById(R.id.companyCodeText);
        loginBtn = (RelativeLayout) view.findViewById(R.id.loginBtn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = userNameText.getText().toString();
                String password = passwordText.getText().toString();
                String code = companyCodeText.getText().toString();

                // All three fields must be non-empty; otherwise a toast asks for them and no
                // request is made.
                if (username.length() > 0 && password.length() > 0 && code.length() > 0){
                    mDialog.show();
                    // Credentials are stored at click time, before the server has accepted them,
                    // whenever the tag is ENABLED.
                    if (ENABLED.equals(mRememberMeCheckBox.getTag())){
                        AppSettings.saveUserName(getActivity(), username);
                        AppSettings.savePassword(getActivity(), password);
                        AppSettings.saveCompany(getActivity(), code);
                    }

                    // loadData runs 1000 ms after the click on a Handler for the clicking thread,
                    // with the progress dialog already showing.
                    new Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    loadData();
                                }
                            }, 1000);
                }
                else
                    Toast.makeText(getActivity(), getString(R.string.fill_all_fields_msg), Toast.LENGTH_LONG).show();
            }
        });

        view.findViewById(R.id.request_server_change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is assigned only in onResume, so until then this click does
                // nothing.
                if (mServerChangeRequestListener != null)
                    mServerChangeRequestListener.onServerChangeRequested();
            }
        });

        mRememberMeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRememberCheckbox();
            }
        });

        // Tapping the label toggles the same state as tapping the box.
        view.findViewById(R.id.rememberLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRememberCheckbox();
            }
        });

        // Restore saved credentials and log in automatically
        if (AppSettings.rememberMe(getActivity())){
            mRememberMeStatus.setImageResource(R.drawable.success_bg);
            // Setting ENABLED before the click below means the restored credentials are saved
            // again and remember-me stays on after a successful login.
            mRememberMeCheckBox.setTag(ENABLED);

            userNameText.setText(AppSettings.getUserName(getActivity()));
            passwordText.setText(AppSettings.getPassword(getActivity()));
            companyCodeText.setText(AppSettings.getCompany(getActivity()));

            // performClick runs the login handler at once from onCreateView, so restored fields go
            // through the same validation and delayed loadData as a user tap.
            loginBtn.performClick();
        }

        return view;
    }

    /**
     * Flips the tag between DISABLED and ENABLED and swaps the status image to match; a null tag
     * or any other value leaves both unchanged.
     */
    private void updateRememberCheckbox() {
        if (mRememberMeCheckBox.getTag() != null){
            if (mRememberMeCheckBox.getTag().toString().equals(DISABLED)){
                mRememberMeStatus.setImageResource(R.drawable.success_bg);
                mRememberMeCheckBox.setTag(ENABLED);
            }
            else if (mRememberMeCheckBox.getTag().toString().equals(ENABLED)){
                mRememberMeStatus.setImageResource(R.drawable.success_bg_inactive);
                mRememberMeCheckBox.setTag(DISABLED);


            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must implement ServerChangeRequestListener or this cast throws
        // ClassCastException; LoginActivity does.
        mServerChangeRequestListener = (ServerChangeRequestListener) getActivity();
    }

    /**
     * Builds a password-grant request that carries the company code as scope. It is sent
     * unauthenticated to the root endpoint rather than the API endpoint, and the reply comes back
     * under TOKEN_KEY.
     */
    protected void loadData(){
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("username", userNameText.getText().toString());
        requestParams.put("password", passwordText.getText().toString());
        requestParams.put("grant_type", "password");
        requestParams.put("scope", companyCodeText.getText().toString());

        RequestParams params = new RequestParams();
        params.setBinding("REST");
        params.setWebMethodName("token");
        params.setRequestKey(RequestKeys.TOKEN_KEY);
        params.setHttpMethod(Request.Method.POST);
        params.setEndpointUrl(AppSettings.getRootEndPoint(getActivity()));
        params.setIsAuthenticated(false);
        params.setRequestParams(requestParams);
        params.setResultType(new TypeToken<String>(){}.getType());

        InvokeWebserviceVolley<String> volleyRequest = new InvokeWebserviceVolley<String>(this, getActivity(), params);
        volleyRequest.execute(true);
    }

    /**
     * Reached only after a token has been saved; requests Setting/GetVersionAndroid from the API
     * endpoint, and the reply comes back under GET_VERSION_ANDROID.
     */
    private void checkForUpdates() {
        RequestParams params = new RequestParams();
        params.setBinding("REST");
        params.setWebMethodName("Setting/GetVersionAndroid");
        params.setRequestKey(RequestKeys.GET_VERSION_ANDROID);
        params.setHttpMethod(Request.Method.GET);
        params.setEndpointUrl(AppSettings.getApiEndPoint(getActivity()));
        params.setProgressDialogMessage(getString(R.string.checking_for_update));
        params.setResultType(new TypeToken<String>(){}.getType());
        params.setAuthHeaderRequired(true);

        InvokeWebserviceVolley<String> request = new InvokeWebserviceVolley<String>(this, getActivity(), params);
        request.execute(true);
    }

    @Override
    public void onReceiveValue(String value, RequestKeys requestKey) throws Exception {
        // Each case handles one step of the chain; a key with no case is ignored.
        switch (requestKey){
            case TOKEN_KEY:
                // A null parse result ends the chain here without saving anything.
                Token token = new Gson().fromJson(value, Token.class);
                if (token != null){

                    // Stores type and token joined by a space, e.g. token_type "bearer" and
                    // access_token "abc" give "bearer abc".
                    AppSettings.saveAccessToken(getActivity(), token.getToken_type() + " " + token.getAccess_token());
                    checkForUpdates();
                }
                break;
            case GET_USER_INFO_KEY:
                User user = new Gson().fromJson(value, User.class);
                if (user != null) {
                    // The raw JSON text is saved, not the parsed User object.
                    Utils.saveUser(getActivity(), value);

                    mDialog.dismiss();
                    // Clearing first run and, when the tag is ENABLED, setting remember-me makes
                    // the next onCreateView restore the fields and log in by itself.
                    AppSettings.setFirstRun(getActivity(), false);
                    if (mRememberMeCheckBox.getTag().toString().equals(ENABLED)){
                        AppSettings.setRememberMe(getActivity(), true);
                    }

                    View rootView = getView();
                    // Navigation happens only while the fragment still has a view, so a reply
                    // after the view is gone just saves the user.
                    if (rootView != null) {
                        Intent intent = new Intent(getActivity(), TabMainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
                        // TabMainActivity in the task; finish() then removes the login screen so
                        // Back does not return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }
                break;
            case GET_VERSION_ANDROID:
                Logger.d(TAG, "Got the version response: "+ value);
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                try {

                    // The value must be plain integer text; anything else throws
                    // NumberFormatException, which the catch turns into a snackbar, and the chain
                    // stops.
                    int remoteVersion = Integer.parseInt(value);
                    // The reply is compared against 3, the number the log calls the installed
                    // version: "4" shows UpdateDialog and stops the login, while "3" or lower
                    // continues to getUserInfo.
                    if (remoteVersion > 3) {
                        Logger.d(TAG, "There is an update available, remote version: "+remoteVersion+" installedVersion: 3");
                        UpdateDialog.newInstance().show(getFragmentManager(), UpdateDialog.class.getSimpleName());
                    } else {
                        Logger.d(TAG, "No update found, remote version: "+remoteVersion+" installedVersion: 3");
                        getUserInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showSnackBar(ExceptionUtils.getErrorMessage(e));
                }
                break;
        }
    }

    @Override
    public void onReceiveValue(String value, RequestKeys requestKey, ResponseParameters responseParameters) throws Exception {

    }

    @Override
    public void onReceiveError(String error, RequestKeys requestKey) throws Exception {
        // Any failed request in the chain ends here: the dialog closes and the error text is shown
        // as a toast, with no retry.
        mDialog.dismiss();
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
    }

    /**
     * Last request in the chain; it asks the API endpoint for User/GetAuth with the auth header
     * flag set, and the reply comes back under GET_USER_INFO_KEY.
     */
    private void getUserInfo(){
        // The dialog was dismissed when the version reply arrived, so it is given a new message
        // and shown again.
        mDialog.setMessage(getString(R.string.fetching_user_info_msg));
        mDialog.show();
        RequestParams params = new RequestParams();
        params.setBinding("REST");
        params.setWebMethodName("User/GetAuth");
        params.setRequestKey(RequestKeys.GET_USER_INFO_KEY);
        params.setHttpMethod(Request.Method.GET);
        params.setEndpointUrl(AppSettings.getApiEndPoint(getActivity()));
        params.setIsAuthenticated(false);
        params.setAuthHeaderRequired(true);
        params.setResultType(new TypeToken<String>(){}.getType());

        InvokeWebserviceVolley<String> volleyRequest = new InvokeWebserviceVolley<String>(this, getActivity(), params);
        volleyRequest.execute(true);
    }

    /**
     * Implemented by the host activity to switch back to the server configuration page.
     */
    public interface ServerChangeRequestListener {
        void onServerChangeRequested();
    }
}
