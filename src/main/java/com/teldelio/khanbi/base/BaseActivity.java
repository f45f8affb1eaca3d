package com.teldelio.khanbi.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.teldelio.khanbi.dialogs.RokhAlertDialog;

/**
 * Parent of the app's screens: sets the layout a subclass names, and shows toasts and alert
 * messages.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens that call setContentView themselves keep the default 0.
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }
    }

    /**
     * The layout set in onCreate; 0 sets none.
     */
    protected int getLayoutResId() {
        return 0;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showAlertMessage(String message, boolean isSuccess) {
        // Nothing runs after this alert closes.
        showAlertMessage(message, isSuccess, null);
    }

    /**
     * onExit runs after the alert is closed.
     */
    public void showAlertMessage(String message, boolean isSuccess, Runnable onExit) {
        // Tagged with the dialog's class name; a null onExit is passed on as it is.
        RokhAlertDialog.newInstance(message, isSuccess).runOnExit(onExit)
                .show(getSupportFragmentManager(), RokhAlertDialog.class.getSimpleName());
    }

    /**
     * Puts the fragment into the container, replacing the one shown there.
     */
    public void addFragmentToView(int containerId, Fragment fragment) {
        // commit runs later on the main thread, not at once. Committing after the state is saved
        // throws IllegalStateException.
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .commit();
    }
}
