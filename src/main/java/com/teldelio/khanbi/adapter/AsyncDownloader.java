/*
 * Downloads one file on a background thread and tells the user with a toast when it fails. The
 * constructor takes a notification builder and manager, the target file name and a possibly quoted
 * URL string. doInBackground strips the quotes and passes the URL and name to Utils.downloadFile,
 * returning 0 on success or -1 otherwise. onPostExecute then runs on the UI thread and shows the
 * failure message for a negative result.
 */
package com.teldelio.khanbi.adapter;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.Utils;

import java.io.File;

public class AsyncDownloader extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = AsyncDownloader.class.getSimpleName();

    private File mPathInPhone;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * Fixed notification id, so every notify call replaces the same notification instead of adding
     * another.
     */
    private int id = 1;
    private String mByteValue;
    private String mFileName;
    private Context mContext;

    public AsyncDownloader(final NotificationCompat.Builder builder, NotificationManager pNotifyManager, String pFileName, String pByteValue) {
        mBuilder = builder;
        mNotifyManager = pNotifyManager;
        mFileName = pFileName;
        mByteValue = pByteValue;
        // The context comes from the builder, so the download and the toast both use the builder's
        // context.
        mContext = builder.mContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mBuilder.setProgress(0, 0, true);
        mNotifyManager.notify(id, mBuilder.build());
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Removes every double quote, so a JSON-quoted value such as "abc" with its quotes becomes
        // abc before use.
        String lUrl = mByteValue.replace("\"", "");
        Logger.d(TAG, "lUrl:" + lUrl);

        if (Utils.downloadFile(mContext, lUrl, mFileName)) {
            // 0 means successful
            return 0;

        } else {
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (result < 0) {
            Toast.makeText(mContext, "Cant' Download. No external storage available.", Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(result);
    }
}
