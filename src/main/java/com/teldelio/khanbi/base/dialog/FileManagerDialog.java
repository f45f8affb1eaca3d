/*
 * Lets the user browse storage and toggle files in and out of a selection. The constructor fills
 * the adapter with storage roots from Utils and installs a row click listener. Tapping a directory
 * replaces the list with its children, and tapping a file toggles it in mSelectedItems and flips
 * its selected flag. Callers check isVisible to see whether any storage list was obtained, and
 * they read getSelectedItems for the result.
 */
package com.teldelio.khanbi.base.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.FileLocation;
import com.teldelio.khanbi.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerDialog extends BaseDialogListView {

    private static final String TAG = "FileManagerDialog";
    /**
     * The selection survives directory changes and is returned without copying, so callers see and
     * can change the live list.
     */
    private final List<FileLocation> mSelectedItems = new ArrayList<>();
    private Activity mActivity;
    private Context mContext;
    private ArrayAdapter mAdapter;
    private ImageView mImage;
    private TextView mText;
    /**
     * Holds init's result. It is false only when Utils returned no storage list.
     */
    private boolean isVisible = true;

    public FileManagerDialog(Context pContext, Activity pActivity, ArrayAdapter pAdapter) {
        super(pContext, pAdapter);
        this.mContext = pContext;
        this.mActivity = pActivity;
        this.mAdapter = pAdapter;
        isVisible = init();
    }

    private boolean init() {
        setListViewHeaderVisible(false);

        setHeaderText("FILE MANAGER");

        // The adapter passed in is already bound to the list by the superclass, so clearing it
        // discards any items it arrived with.
        mAdapter.clear();

        this.setCanceledOnTouchOutside(false);

        List<FileLocation> storageLocations = Utils.getStorageList(mContext);

        // With a null result, no click listener is set and the list stays empty. An empty but
        // non-null list still counts as visible.
        if(storageLocations != null){
            mAdapter.addAll(storageLocations);
            mAdapter.notifyDataSetChanged();

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    FileLocation lSelected = (FileLocation) adapterView.getItemAtPosition(position);

                    // These fields are refreshed on every click because deselectRow and selectRow
                    // style the row through them, so they must be set before either call.
                    mImage = (ImageView) view.findViewById(R.id.dialog_list_view_item_icon);
                    mText = (TextView) view.findViewById(R.id.dialog_list_view_item_name);

                    File file = lSelected.getFile();

                    // A location without a file has nothing to open or select.
                    if (file == null) {
                        return;
                    }
                    if (file.isDirectory()) {
                        loadFiles(file);
                    } else {
                        // Selection relies on FileLocation equality; the list is kept across
                        // directory changes, and the item's flag lets the adapter restyle a reused row.
                        if (mSelectedItems.contains(lSelected)) {
                            // Membership is tested with FileLocation's equals. That check decides
                            // whether this tap deselects or selects.
                            deselectRow(view);
                            mSelectedItems.remove(lSelected);
                            lSelected.setSelected(false);
                        } else {
                            selectRow(view);
                            mSelectedItems.add(lSelected);
                            lSelected.setSelected(true);
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void deselectRow(View view) {
        // Set inactive-row
        view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        mText.setTextColor(mContext.getResources().getColor(R.color.grey_80a3b2));
        // Restoring the file icon is enough because only non-directories reach the selection
        // toggle.
        mImage.setImageResource(R.drawable.file_inactive);
    }

    private void selectRow(View view) {
        // Set active-row
        mText.setTextColor(mContext.getResources().getColor(R.color.app_main_color));
        mImage.setImageResource(R.drawable.success_bg);

        view.setBackgroundColor(mContext.getResources().getColor(R.color.off_white));
    }

    private void loadFiles(File file) {

        // listFiles returns null when the path can't be listed; the list then becomes empty
        // instead of failing.
        File[] listDirectory = file.listFiles();

        List<FileLocation> filesList = new ArrayList<>();

        if (listDirectory != null) {
            for (File temp : listDirectory) {
                // Each child becomes a new two-argument FileLocation holding its name and File, so
                // a subdirectory can be opened by the same click handler.
                filesList.add(new FileLocation(temp.getName(), temp));
            }
        }

        // swapData refills the shared adapter, so the ListView redraws with the new directory's
        // entries.
        swapData(filesList);
    }

    public List<FileLocation> getSelectedItems() {
        return mSelectedItems;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
