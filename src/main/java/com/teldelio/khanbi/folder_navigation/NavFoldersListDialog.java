/*
 * The title goes through the fragment arguments, while the items and listener are plain fields set
 * by chained setters before show. onCreateView reads these fields once and hands them to a
 * FolderNavAdapter, together with this dialog. The adapter is given the dialog so a pick can close
 * it as well as notify the listener.
 */
package com.teldelio.khanbi.folder_navigation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the breadcrumb's directories under a title; picking one tells the listener and closes the
 * dialog, as does the close button.
 */
public class NavFoldersListDialog extends RoundedCornerDialog {

    private static final String KEY_TITLE = "KEY_TITLE";

    /**
     * Starts as an empty list, so a dialog shown without setNavItems displays no rows instead of
     * failing. setNavItems stores the caller's own list, not a copy.
     */
    private List<FolderNavItem> mNavItems = new ArrayList<>();
    private FolderNavClickListener mNavClickListener;

    public static NavFoldersListDialog newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        NavFoldersListDialog fragment = new NavFoldersListDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public NavFoldersListDialog setNavItems(List<FolderNavItem> navItems) {
        mNavItems = navItems;
        return this;
    }

    /**
     * Must be called before the view is created, because onCreateView reads this field only once.
     * A later call does not reach the adapter.
     */
    public NavFoldersListDialog setNavClickListener(FolderNavClickListener listener) {
        mNavClickListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() is used without a null check just below, so this dialog must be created
        // through newInstance.
        View view = inflater.inflate(R.layout.dialog_nav_folders_list, container, false);
        ((TextView) view.findViewById(R.id.dialog_heading)).setText(getArguments().getString(KEY_TITLE));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        FolderNavAdapter adapter = new FolderNavAdapter(getActivity(), mNavItems);
        // The listener may be null here if setNavClickListener was never called.
        adapter.setListener(mNavClickListener);
        adapter.setParentDialog(this);
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }
}
