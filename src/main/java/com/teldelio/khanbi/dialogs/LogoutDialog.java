package com.teldelio.khanbi.dialogs;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.activity.login.LoginActivity;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.utils.Utils;

/**
 * Asks before logging out; on OK the access token, the saved user and remember me are cleared and
 * the login screen replaces the app's screens.
 */
public class LogoutDialog extends ConfirmationDialog {

    /**
     * There are no arguments. The message comes from getMessage below, not from a bundle.
     */
    public static LogoutDialog newInstance() {
        return new LogoutDialog();
    }

    @Override
    protected String getMessage() {
        return getString(R.string.logout_message);
    }

    /**
     * This replaces the listener call. super is not called, so a listener set on this dialog never
     * hears OK.
     */
    @Override
    protected void onConfirmed() {
        FragmentActivity activity = getActivity();
        AppSettings.saveAccessToken(activity, "");
        Utils.saveUser(activity, null);
        AppSettings.setRememberMe(activity, false);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(LoginActivity.KEY_SCREEN_TO_DISPLAY, LoginActivity.LOGIN_SCREEN);
        // Starts a new task and clears the old one, so Back cannot return to a signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
