/*
 * Shows a download dialog for one folder entry and fetches the file in two stages. When the view
 * is created, a download request goes through FileService, which was given this dialog as its
 * callback. The three-argument onReceiveValue reads a file URL from the JSON reply and starts the
 * Downloader task. Downloader streams that URL into a ROKH folder under the public Downloads
 * directory. It posts progress to the main thread through mHandler and mProgressRunnable, and when
 * it finishes it shows the result text and then dismisses the dialog.
 */
package com.teldelio.khanbi.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;
import com.teldelio.khanbi.entities.FolderResponse;
import com.teldelio.khanbi.entities.FolderResponseWrapper;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.service.FileService;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.utils.RequestKeys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DownloadDialog extends RoundedCornerDialog implements View.OnClickListener, ValueCallback<String> {

    private static final String TAG = DownloadDialog.class.getCanonicalName();
    private static final String RESPONSE_KEY = "RESPONSE_KEY";
    /**
     * Not final: onCreate replaces it with the localized done string, and onPostExecute compares
     * the task's result with it to tell success from an error message.
     */
    private static String DOWNLOAD_SUCCESS_RESPONSE = "Download Complete";
    /**
     * Runs on the thread that owns mHandler and copies the latest percent written by the
     * background loop into the bar, so the view is never touched from the worker thread.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setProgress(mDownloadPercent);

        }
    };

    private FolderResponseWrapper mResponseWrapper;
    private FileService mFileService;
    private TextView mFileNameView;
    private TextView mStatusView;
    private ProgressBar mProgressBar;
    /**
     * Set only once the service reply arrives, so a cancel confirmed before then has no task to
     * cancel and just dismisses.
     */
    private Downloader mDownloader;
    /**
     * While true, the cancel button asks for confirmation instead of closing at once.
     */
    private boolean mDownloadInProgress;
    /**
     * Created in onCreate on the main thread, so posted runnables run on the main looper.
     */
    private Handler mHandler;
    /**
     * Written by the background loop and read by mProgressRunnable; it holds a whole percentage
     * from 0 up.
     */
    private int mDownloadPercent;
    /**
     * Null means a personal file; when it is set, the request key switches to the team variant.
     */
    private String mTeamGuid;

    public DownloadDialog() {
    }

    /**
     * The wrapper travels in the arguments bundle, so a recreated fragment reads it back in
     * onCreate.
     */
    public static DownloadDialog newInstance(FolderResponseWrapper folderResponse) {


        Bundle args = new Bundle();
        args.putSerializable(RESPONSE_KEY, folderResponse);
        DownloadDialog fragment = new DownloadDialog();
        fragment.setCancelOnTouchOutSide(false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A team file is asked for with TEAM_FILE_DOWNLOAD, so FileService adds the team guid.
     */
    public DownloadDialog setTeamGuid(String pTeamGuid) {
        mTeamGuid = pTeamGuid;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wrapper must have been supplied through newInstance, because getArguments is read
        // without a null check.
        mResponseWrapper = (FolderResponseWrapper) getArguments().getSerializable(RESPONSE_KEY);
        mFileService = new FileService(getActivity(), this);
        mHandler = new Handler();
        DOWNLOAD_SUCCESS_RESPONSE = getString(R.string.done);

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        mFileNameView = (TextView) view.findViewById(R.id.file_name);
        mStatusView = (TextView) view.findViewById(R.id.status_label);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);


        mFileNameView.setText(mResponseWrapper.getFileName());
        mStatusView.setText(getString(R.string.status_downloading));

        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDownloadInProgress = true;
        // Setting the flag before sending the request makes cancel ask for confirmation from the
        // first moment.
        ResponseParameters responseParameters = getResponseParameters(FolderResponseWrapper.unwrap(mResponseWrapper));
        responseParameters.setTeamGuid(mTeamGuid);
        // setTeamGuid has to be called before the view is created, because the key is chosen here
        // from mTeamGuid.
        responseParameters.setRequestKeys(mTeamGuid == null ? RequestKeys.FILE_DOWNLOAD : RequestKeys.TEAM_FILE_DOWNLOAD);

        // The reply comes back through this dialog's onReceiveValue, since the service was built
        // with this as its callback.
        mFileService.fileDownload(responseParameters).execute(false);

    }

    /**
     * The path comes from the folder path, and every name field gets the file name, including the
     * folder and new-name fields.
     */
    private ResponseParameters getResponseParameters(FolderResponse folderResponse) {
        ResponseParameters responseParameters = new ResponseParameters();
        responseParameters.setPath(folderResponse.getFolderPath());
        responseParameters.setFileName(folderResponse.getFileName());
        responseParameters.setFolderName(folderResponse.getFileName());
        responseParameters.setNewFolderName(folderResponse.getFileName());
        responseParameters.setNewFileName(folderResponse.getFileName());
        return responseParameters;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                if (!mDownloadInProgress) {
                    dismiss();
                } else {
                    // Confirming cancels the running task with interruption and closes the dialog,
                    // while declining leaves both untouched.
                    ConfirmationDialog.newInstance(getString(R.string.download_in_progress_msg)).setConfirmationDialogListener(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onConfirmed() {
                            if (mDownloader != null) {
                                mDownloader.cancel(true);
                            }
                            dismiss();
                        }

                        @Override
                        public void onCanceled() {

                        }
                    }).show(getFragmentManager(), ConfirmationDialog.class.getSimpleName());
                }
                break;
        }
    }


    /**
     * Only logs the value and starts no download.
     */
    @Override
    public void onReceiveValue(String value, RequestKeys requestKey) throws Exception {
        Logger.d(TAG, "onReceiveValue 1: " + value);
    }

    @Override
    public void onReceiveValue(String value, RequestKeys requestKey, ResponseParameters responseParameters) throws Exception {
        Logger.d(TAG, "onReceiveValue 2: " + value);

        // A response arriving after the dialog was dismissed is ignored, so no download starts
        // without a dialog to report to; one arriving before the window is drawn is still used.
        if (getDialog() != null && getDialog().isShowing()) {
            try {

                // The reply must be a JSON object with a string "Path". A missing key or malformed
                // JSON throws and ends in the alert below.
                JSONObject jsonObject = new JSONObject(value);
                String fileUrl = jsonObject.getString("Path");
                Logger.d(TAG, "Download file url: " + fileUrl);
                // A new task is created for each reply, because an AsyncTask can be executed only
                // once.
                mDownloader = new Downloader();
                mDownloader.execute(fileUrl, mResponseWrapper.getFileName());

            } catch (Exception e) {
                e.printStackTrace();
                showAlertMessage(ExceptionUtils.getErrorMessage(e), false);
            }
        }
    }

    /**
     * Only logs the error text and changes nothing on screen.
     */
    @Override
    public void onReceiveError(String value, RequestKeys requestKey) throws Exception {
        Logger.d(TAG, "onReceiveError: " + value);
    }

    /**
     * The parameters are the file URL and the file name. It returns either the success text or an
     * error message, and onPostExecute turns that string into the alert.
     */
    private class Downloader extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {

            String fileUrl = params[0];
            String fileName = params[1];

            InputStream in = null;
            FileOutputStream out = null;

            try {

                URL url = new URL(fileUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 10000 ms, so a stalled connect or read throws and ends in the
                // error return.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                in = urlConnection.getInputStream();
                String ROKHPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "ROKH";
                File file = new File(ROKHPath);

                // If mkdirs fails, this is only logged; opening the output stream then throws, and
                // the error message becomes the result.
                if (!file.exists()) {
                    Logger.d(TAG, "Rokh Dir does not exist, creating now");
                    if (file.mkdirs()) {
                        Logger.d(TAG, file.getAbsolutePath() + " created successfully");
                    } else {
                        Logger.d(TAG, "Failed to create Rokh dir");
                    }
                }
                String outputFilePath = ROKHPath + File.separator + fileName;
                Logger.d(TAG, "Saving output file to: " + outputFilePath);
                File outputFile = new File(outputFilePath);
                // Canonical paths resolve ".." and links. A name such as "../a.txt" resolves to
                // Downloads/a.txt, which lacks the ROKH/ prefix and is rejected. Appending the
                // separator also rejects a sibling folder whose name merely begins with ROKH.
                if (!outputFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // Any earlier file with the same name is replaced rather than appended to.
                if (outputFile.exists())
                    outputFile.delete();

                out = new FileOutputStream(outputFile);

                // The length from the response header is the denominator for the percentage.
                int file_size = urlConnection.getContentLength();
                Logger.d(TAG, "File size: " + file_size);

                double sum = 0;
                InputStream reader = null;
                FileOutputStream writer = null;

                // The file content is read from a second stream opened on the same URL
                try {
                    reader = new BufferedInputStream(new URL(fileUrl).openStream());

                    writer = new FileOutputStream(outputFile);
                    byte[] buffer = new byte[1024];
                    int readBytes;

                    // Checking isCancelled before each read makes cancel(true) stop the copy
                    // within one 1 KB chunk, even if the interrupt does not break a blocking read.
                    while (!isCancelled() && (readBytes = reader.read(buffer, 0, 1024)) != -1) {
                        writer.write(buffer, 0, readBytes);
                        sum += readBytes;
                        // The value is truncated toward zero. For a 3000-byte file, after 1000
                        // bytes it is 1000/3000*100 = 33.3, which becomes 33; after all 3000 bytes
                        // it is 100.
                        mDownloadPercent = (int) (sum / (float) file_size * 100);
                        Logger.d(TAG, "Download percent: " + mDownloadPercent);
                        // One runnable is posted per chunk, and each run shows whatever percent is
                        // current when it runs.
                        mHandler.post(mProgressRunnable);
                    }

                } finally {
                    if (reader != null)
                        reader.close();
                    if (writer != null)
                        writer.close();
                }
                // A cancelled download leaves no partial file behind.
                if (isCancelled())
                    outputFile.delete();

                // These closes run only on the normal path; the finally below closes the streams
                // again when an exception skips them.
                in.close();
                out.close();

                // A cancelled task still returns here, but AsyncTask calls onCancelled instead of
                // onPostExecute, so no completion alert follows a cancel.
                return DOWNLOAD_SUCCESS_RESPONSE;
            } catch (Exception e) {
                e.printStackTrace();
                // The error text is returned rather than thrown, so onPostExecute shows it as a
                // failed result.
                return ExceptionUtils.getErrorMessage(e);
            } finally {

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

        @Override
        protected void onPostExecute(String downloadResponse) {
            super.onPostExecute(downloadResponse);
            // The flag is true only when the result equals the localized done text. The runnable
            // closes the dialog after either outcome.
            showAlertMessage(downloadResponse, downloadResponse.equals(DOWNLOAD_SUCCESS_RESPONSE), new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }
}
