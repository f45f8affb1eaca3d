/*
 * Stand-in for the picking screen of the droidninja FilePicker library (not served by any
 * registry here), started by FilePickerBuilder. It lists the device's photos (MediaStore) or its
 * documents (files under external storage with a document extension or one added with
 * addFileSupport), lets the user tick up to the maximum count, and on OK returns RESULT_OK with
 * the ticked absolute paths as a String ArrayList extra: "SELECTED_PHOTOS" or "SELECTED_DOCS".
 * Back returns RESULT_CANCELED.
 */
package droidninja.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends Activity {

    static final String EXTRA_TYPE = "droidninja.filepicker.TYPE";
    static final String EXTRA_MAX_COUNT = "droidninja.filepicker.MAX_COUNT";
    static final String EXTRA_THEME = "droidninja.filepicker.THEME";
    static final String EXTRA_SELECTED = "droidninja.filepicker.SELECTED";
    static final String EXTRA_TYPE_EXTENSIONS = "droidninja.filepicker.TYPE_EXTENSIONS";
    static final String EXTRA_TYPE_ICONS = "droidninja.filepicker.TYPE_ICONS";
    static final int TYPE_PHOTO = 0;
    static final int TYPE_DOC = 1;

    static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private static final List<String> DOC_EXTENSIONS = Arrays.asList(
            ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".txt");
    private static final int MAX_DEPTH = 8;
    private static final int REQUEST_READ_STORAGE = 1;

    private int mType;
    private int mMaxCount;
    private List<String> mExtensions;
    private List<Integer> mExtensionIcons;
    private final List<String> mPaths = new ArrayList<>();
    private ListView mListView;
    private TextView mCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getIntExtra(EXTRA_THEME, 0) != 0) {
            setTheme(intent.getIntExtra(EXTRA_THEME, 0));
        }
        super.onCreate(savedInstanceState);
        mType = intent.getIntExtra(EXTRA_TYPE, TYPE_PHOTO);
        mMaxCount = intent.getIntExtra(EXTRA_MAX_COUNT, Integer.MAX_VALUE);
        mExtensions = intent.getStringArrayListExtra(EXTRA_TYPE_EXTENSIONS);
        mExtensionIcons = intent.getIntegerArrayListExtra(EXTRA_TYPE_ICONS);
        if (mExtensions == null || mExtensionIcons == null) {
            mExtensions = new ArrayList<>();
            mExtensionIcons = new ArrayList<>();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        mCountView = new TextView(this);
        mCountView.setPadding(padding, padding, padding, padding);
        root.addView(mCountView);
        mListView = new ListView(this);
        mListView.setChoiceMode(mMaxCount == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelection();
            }
        });
        root.addView(okButton);
        setContentView(root);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tick past the maximum is taken back.
                if (mListView.isItemChecked(position) && getCheckedPaths().size() > mMaxCount) {
                    mListView.setItemChecked(position, false);
                }
                updateCount();
            }
        });

        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        } else {
            loadFiles();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the permission only the files that are readable anyway are listed.
        loadFiles();
    }

    private void loadFiles() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> paths = new ArrayList<>();
                if (mType == TYPE_PHOTO) {
                    findPhotos(paths);
                } else {
                    findDocuments(Environment.getExternalStorageDirectory(), 0, paths);
                    Collections.sort(paths);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFiles(paths);
                    }
                });
            }
        }).start();
    }

    private void findPhotos(List<String> paths) {
        try {
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).isFile()) {
                        paths.add(path);
                    }
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            // No access to the photos: the list stays empty.
        }
    }

    private void findDocuments(File dir, int depth, List<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    findDocuments(file, depth + 1, paths);
                }
            } else if (isDocument(file.getName())) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    private boolean isDocument(String name) {
        return DOC_EXTENSIONS.contains(extensionOf(name)) || mExtensions.contains(extensionOf(name));
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase();
    }

    private void showFiles(List<String> paths) {
        mPaths.clear();
        mPaths.addAll(paths);
        // Photos and documents alike are listed here by file name only, with an icon just for
        // added extensions. The library's picker shows photos as a thumbnail grid and sorts
        // documents into tabs by type.
        mListView.setAdapter(new ArrayAdapter<String>(this,
                mMaxCount == 1 ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_multiple_choice, mPaths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                String path = mPaths.get(position);
                view.setText(new File(path).getName());
                int typeIndex = mExtensions.indexOf(extensionOf(path));
                view.setCompoundDrawablesWithIntrinsicBounds(typeIndex < 0 ? 0 : mExtensionIcons.get(typeIndex), 0, 0, 0);
                return view;
            }
        });
        ArrayList<String> selected = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        if (selected != null) {
            for (String path : selected) {
                int position = mPaths.indexOf(path);
                if (position >= 0 && getCheckedPaths().size() < mMaxCount) {
                    mListView.setItemChecked(position, true);
                }
            }
        }
        updateCount();
    }

    private ArrayList<String> getCheckedPaths() {
        ArrayList<String> checked = new ArrayList<>();
        SparseBooleanArray positions = mListView.getCheckedItemPositions();
        if (positions != null) {
            for (int i = 0; i < positions.size(); i++) {
                if (positions.valueAt(i) && positions.keyAt(i) < mPaths.size()) {
                    checked.add(mPaths.get(positions.keyAt(i)));
                }
            }
        }
        return checked;
    }

    private void updateCount() {
        if (mMaxCount == Integer.MAX_VALUE) {
            mCountView.setText(String.valueOf(getCheckedPaths().size()));
        } else {
            mCountView.setText(getCheckedPaths().size() + "/" + mMaxCount);
        }
    }

    private void returnSelection() {
        Intent result = new Intent();
        result.putStringArrayListExtra(mType == TYPE_PHOTO ? KEY_SELECTED_PHOTOS : KEY_SELECTED_DOCS, getCheckedPaths());
        setResult(RESULT_OK, result);
        finish();
    }
}
