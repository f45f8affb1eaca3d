/*
 * Callbacks for the rename and delete actions on an upload row.
 */
package com.teldelio.khanbi.upload;

public interface UploadSwipeListener {
	void onRenameClicked(UploadItem uploadItem);

	void onDeleteClicked(UploadItem uploadItem);
}
