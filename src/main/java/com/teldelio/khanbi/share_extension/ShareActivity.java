package com.teldelio.khanbi.share_extension;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.teldelio.khanbi.base.BaseActivity;

import java.io.File;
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
        List<Uri> uris = Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
                ? getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                : Collections.singletonList((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        List<File> files = new ArrayList<>();
        for (Uri uri : uris) {
            String path = FileUtils.getPath(this, uri);
            if (path != null) {
                files.add(new File(path));
            }
        }
        SelectUploadLocationDialog.newInstance()
                .setFileList(files)
                .runOnExit(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                })
                .show(getSupportFragmentManager(), SelectUploadLocationDialog.class.getSimpleName());
    }
}
