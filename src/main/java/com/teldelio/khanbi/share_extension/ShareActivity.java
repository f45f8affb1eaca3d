package com.teldelio.khanbi.share_extension;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.teldelio.khanbi.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives files shared from another app (ACTION_SEND / ACTION_SEND_MULTIPLE) and offers them for
 * upload in SelectUploadLocationDialog; closes when the dialog does.
 */
public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ACTION_SEND carries one link in EXTRA_STREAM, and ACTION_SEND_MULTIPLE carries a list of
        // them; both are read into one list.
        List<Uri> uris = Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
                ? getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                : Collections.singletonList((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        List<File> files = new ArrayList<>();
        for (Uri uri : uris) {
            // A path comes back only when the link maps to a file on disk; otherwise the content
            // is copied into the cache.
            String path = FileUtils.getPath(this, uri);
            if (path == null) {
                path = copyToCache(uri);
            }
            // A link that can be neither resolved nor copied is left out, so the dialog can get
            // fewer files than were shared, or none.
            if (path != null) {
                files.add(new File(path));
            }
        }
        // After a restart such as a rotation the dialog comes back by itself, with its rows; only
        // its exit is set again.
        SelectUploadLocationDialog lDialog = savedInstanceState != null
                ? (SelectUploadLocationDialog) getSupportFragmentManager().findFragmentByTag(SelectUploadLocationDialog.class.getSimpleName())
                : SelectUploadLocationDialog.newInstance().setFileList(files);
        // The Runnable holds this activity instance, so it is set on every creation; the one from
        // before a restart would finish the old instance.
        lDialog.runOnExit(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        // The dialog is shown only on a first start; after a restart the fragment manager already
        // restores it, and showing it again would add a second dialog.
        if (savedInstanceState == null) {
            lDialog.show(getSupportFragmentManager(), SelectUploadLocationDialog.class.getSimpleName());
        }
    }

    /**
     * A content link with no file path behind it (another app's file provider) is read into the
     * app's cache under the provider's display name; null when it can't be read.
     */
    private String copyToCache(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // getName keeps only the last part of the display name, so the copy always lands
            // directly in the cache folder. A later share with the same name overwrites it, and a
            // null name throws and ends in null below.
            File file = new File(getCacheDir(), new File(cursor.getString(0)).getName());
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getPath();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
