package com.teldelio.khanbi.base;

import android.content.Context;

import com.teldelio.khanbi.dialogs.RokhAlertDialog;
import com.teldelio.khanbi.folder_navigation.FolderNavClickListener;
import com.teldelio.khanbi.folder_navigation.FolderNavItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the main screen (My folders, Teams, Shared): the toolbar actions it answers, its
 * breadcrumb items and the directory it shows. A crumb picked in the folder list dialog opens that
 * crumb's directory.
 */
public abstract class BaseRokhFragment extends BaseFragment implements FolderNavClickListener {

    /**
     * The breadcrumb items of the directory shown, the root first.
     */
    protected List<FolderNavItem> mNavItems = new ArrayList<>();

    /**
     * The view the page lists in, passed on with its requests.
     */
    protected int mViewType;

    /**
     * Null until setFragmentTag is called.
     */
    private String mFragmentTag;

    /**
     * Toolbar actions; each page decides what they do.
     */
    public abstract void createFolder();

    public abstract void startFilter();

    public abstract void startSearch();

    public abstract void goToDirectory(FolderNavItem item);

    public abstract List<FolderNavItem> getNavItems();

    public abstract String getNavTitle(Context context);

    @Override
    public void onNavItemClicked(FolderNavItem clickedItem) {
        // Every crumb click goes straight to goToDirectory, so subclasses decide what a crumb
        // opens.
        goToDirectory(clickedItem);
    }

    public void setFragmentTag(String fragmentTag) {
        mFragmentTag = fragmentTag;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }

    public void showAlertMessage(String message, boolean isSuccess) {
        // Shown through the manager holding this fragment, with no action on close.
        RokhAlertDialog.newInstance(message, isSuccess)
                .show(getFragmentManager(), RokhAlertDialog.class.getSimpleName());
    }
}
