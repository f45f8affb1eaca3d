/*
 * Callbacks that FileAndFoldersAdapter makes when a row or one of its swipe-menu actions is
 * tapped, each given the tapped entry and its position in the displayed list.
 */
package com.teldelio.khanbi.files_folders;

import com.teldelio.khanbi.entities.FolderResponse;

public interface FileAndFolderSwipeActionListener {
    /**
     * Called for a tap on the row surface itself rather than on a menu button.
     */
    void onFolderViewClicked(FolderResponse file, int position);
    void onFolderItemInfoClicked(FolderResponse file, int position);
    void onFolderItemDownloadClicked(FolderResponse file, int position);
    void onFolderItemDeleteClicked(FolderResponse file, int position);
    void onFolderItemRenameClicked(FolderResponse file, int position);
    void onFolderItemMoveClicked(FolderResponse file, int position);
    void onFolderItemEmailClicked(FolderResponse file, int position);
    void onFolderItemCopyClicked(FolderResponse file, int position);
    void onFolderItemShareWithTeamClicked(FolderResponse file, int position);
    void onFolderItemShareWithUserClicked(FolderResponse file, int position);
}
