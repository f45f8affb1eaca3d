/*
 * Fetches the resource at a link on a new background thread and saves it in a ROKH subfolder of
 * the public Downloads folder. The caller builds a Downloader, sets its listener through the
 * chaining setter, then calls download. run streams the bytes to disk and reports the outcome by
 * posting a callback to the main thread. The listener must be set before download, because both
 * callbacks call it without a null check.
 */
package com.teldelio.khanbi.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.teldelio.khanbi.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class Downloader implements Runnable {
    private static final String TAG = Downloader.class.getSimpleName();

    private String mLink;
    private DownloadListener mDownloadListener;

    public Downloader(String link) {
        mLink = link;
    }

    public Downloader setDownloadListener(DownloadListener downloadListener) {
        this.mDownloadListener = downloadListener;
        return this;
    }

    /**
     * Returns at once; the outcome arrives later through the listener.
     */
    public void download() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public interface DownloadListener {
        void onDownloadComplete(File file);

        void onDownloadFailed(String errorMsg);
    }

    @Override
    public void run() {

        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {

            String downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    + File.separator + "ROKH";
            File extDir = new File(downloadDirPath);

            if (!extDir.exists()) {
                extDir.mkdirs();
            }

            // The file takes the name that ends the link's path, so each link has a file of its own.
            String outFilePath = downloadDirPath + File.separator + new File(new URL(mLink).getPath()).getName();
            // For a link whose path is /docs/report.pdf, the file is ROKH/report.pdf.
            Logger.d(TAG, "Saving output file to: " + outFilePath);
            File outFile = new File(outFilePath);
            // An earlier file of the same name is removed first, so the new download replaces it.
            if (outFile.exists()) {
                outFile.delete();
            }
            double progress = 0.0;
            in = new BufferedInputStream(new URL(mLink).openStream());
            fout = new FileOutputStream(outFile);

            final byte data[] = new byte[1024];
            int count;
            // read may fill less than the 1024-byte buffer, so only count bytes are written each
            // pass; -1 marks the end of the stream.
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
                progress += count;
            }
            in.close();
            fout.close();

            // Success is reported only after both streams are closed, so the listener sees a
            // complete file.
            notifySuccess(outFile);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a bad link or a network or disk error, becomes a message for
            // the listener.
            notifyFailure(ExceptionUtils.getErrorMessage(e));
        } finally {
            // These closes cover an exception thrown before the closes in the try block ran.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posting to a handler on the main looper runs the listener on the UI thread.
     */
    private void notifySuccess(final File outFile) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onDownloadComplete(outFile);
            }
        });
    }

    private void notifyFailure(final String errorMessage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDownloadListener.onDownloadFailed(errorMessage);
            }
        });
    }
}
