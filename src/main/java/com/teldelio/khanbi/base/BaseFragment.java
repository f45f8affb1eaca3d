package com.teldelio.khanbi.base;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Parent of the app's fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Shows the message at the bottom of the fragment's screen; nothing while it has no view.
     */
    public void showSnackBar(String message) {
        View view = getView();
        if (view != null) {
            // Snackbar searches up from this view for a parent to show in.
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }
}
