/*
 * Callback through which the list reports a tapped remove button.
 */
package com.teldelio.khanbi.shared;

import com.teldelio.khanbi.entities.SharedFolderResponse;

public interface SharedFolderSwipeListener {

    void onDeleteShareClicked(SharedFolderResponse pResponse, int pPosition);
}
