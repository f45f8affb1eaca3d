/*
 * Hosts a folder browser fragment and hands the folder the user settles on back to the caller as
 * an activity result. Done puts the fragment's current directory under KEY_SELECTED_FOLDER with
 * RESULT_OK, back returns RESULT_CANCELED, and new asks the fragment to create a folder. The
 * heading follows the fragment's directory changes through the listener callback.
 */
package com.teldelio.khanbi.share_extension;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.BaseActivity;
import com.teldelio.khanbi.files_folders.FilesAndFoldersFragment;
import com.teldelio.khanbi.folder_navigation.FolderNavItem;
import com.teldelio.khanbi.logging.Logger;

import java.util.List;

public class FoldersActivity extends BaseActivity implements View.OnClickListener, FilesAndFoldersFragment.CurrentDirChangeListener {

    /**
     * Extra key the caller reads from the result intent to get the chosen directory.
     */
    public static final String KEY_SELECTED_FOLDER = "KEY_SELECTED_FOLDER";
    private static final String TAG = FoldersActivity.class.getSimpleName();
    private TextView mHeadingView;
    private FilesAndFoldersFragment mFilesAndFoldersFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_folders;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFilesAndFoldersFragment = FilesAndFoldersFragment.newInstance();
        addFragmentToView(R.id.mainFragmentContainer, mFilesAndFoldersFragment);

        mHeadingView = (TextView) findViewById(R.id.path_heading);
        findViewById(R.id.done_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.new_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back leaves at once with no result, whatever depth the browser has reached.
            case R.id.back_button:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.new_button:
                mFilesAndFoldersFragment.createFolder();
                break;

            case R.id.done_button:
                Intent resultIntent = new Intent();
                // The directory is read at the moment of the tap, so it is whatever the fragment
                // shows then.
                resultIntent.putExtra(KEY_SELECTED_FOLDER, mFilesAndFoldersFragment.getCurrentDirectory());
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
        }
    }

    @Override
    public void onCurrentDirectoryChanged(List<FolderNavItem> folderNavItems) {
        try {
            // The last nav entry is the deepest, current one; an empty list makes get(-1) throw,
            // which is caught and printed, leaving the heading as it was.
            FolderNavItem selectedItem = folderNavItems.get(folderNavItems.size() - 1);
            mHeadingView.setText(selectedItem.getDirName());
            Logger.d(TAG, "SelectedDirectory: " + selectedItem.getDirName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
