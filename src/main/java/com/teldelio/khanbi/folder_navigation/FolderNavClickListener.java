/*
 * Callback that receives the folder entry the user tapped.
 */
package com.teldelio.khanbi.folder_navigation;

public interface FolderNavClickListener {
    public void onNavItemClicked(FolderNavItem clickedItem);
}
