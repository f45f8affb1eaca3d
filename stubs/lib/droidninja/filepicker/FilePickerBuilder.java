/*
 * Stand-in for droidninja.filepicker.FilePickerBuilder of the droidninja FilePicker library (not
 * served by any registry here). pickPhoto/pickFile start FilePickerActivity for a result, with
 * request code 233 for photos and 234 for documents; the picked files' absolute paths come back
 * in the result Intent as a String ArrayList extra, "SELECTED_PHOTOS" or "SELECTED_DOCS".
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class FilePickerBuilder {

    static final int REQUEST_CODE_PHOTO = 233;
    static final int REQUEST_CODE_DOC = 234;

    private int mMaxCount = Integer.MAX_VALUE;
    private int mTheme;
    private ArrayList<String> mSelectedFiles = new ArrayList<>();
    private final ArrayList<String> mExtraTypeExtensions = new ArrayList<>();
    private final ArrayList<Integer> mExtraTypeIcons = new ArrayList<>();

    /**
     * A new builder for each pick.
     */
    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /**
     * The most files the user can pick.
     */
    public FilePickerBuilder setMaxCount(int maxCount) {
        mMaxCount = maxCount;
        return this;
    }

    /**
     * The theme of the picking screen.
     */
    public FilePickerBuilder setActivityTheme(int theme) {
        mTheme = theme;
        return this;
    }

    /**
     * Paths shown as already picked.
     */
    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        mSelectedFiles = selectedFiles;
        return this;
    }

    /**
     * Documents ending in one of the extensions (".zip") are offered too, with the icon.
     */
    public FilePickerBuilder addFileSupport(String title, String[] extensions, int icon) {
        for (String extension : extensions) {
            mExtraTypeExtensions.add(extension.toLowerCase());
            mExtraTypeIcons.add(icon);
        }
        return this;
    }

    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(createIntent(activity, FilePickerActivity.TYPE_PHOTO), REQUEST_CODE_PHOTO);
    }

    public void pickPhoto(Fragment fragment) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), FilePickerActivity.TYPE_PHOTO), REQUEST_CODE_PHOTO);
    }

    public void pickFile(Activity activity) {
        activity.startActivityForResult(createIntent(activity, FilePickerActivity.TYPE_DOC), REQUEST_CODE_DOC);
    }

    private Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_TYPE, type);
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, mMaxCount);
        intent.putExtra(FilePickerActivity.EXTRA_THEME, mTheme);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_SELECTED, mSelectedFiles);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_TYPE_EXTENSIONS, mExtraTypeExtensions);
        intent.putIntegerArrayListExtra(FilePickerActivity.EXTRA_TYPE_ICONS, mExtraTypeIcons);
        return intent;
    }
}
