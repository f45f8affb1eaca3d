/*
 * Shows a list of local files and uploads them one after another to a personal folder or a team
 * folder the user picks. The chosen place comes back from FoldersActivity or TeamsActivity through
 * onActivityResult, which sets mRemoteTargetPath, mTeamGUID and the heading. Pressing OK calls
 * uploadNextItem, and each upload reply or error calls it again, so mCurrentItem walks the adapter
 * rows one at a time. While a row uploads, a scheduled ticker moves its progress bar. Rows can be
 * renamed or deleted during a run, and the rows and the chosen place are kept across a restart
 * through the saved state.
 */
package com.teldelio.khanbi.share_extension;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.RoundedCornerDialog;
import com.teldelio.khanbi.base.dialog.BaseDialog;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.DirectoryChangeListener;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.service.FileService;
import com.teldelio.khanbi.upload.UploadAdapter;
import com.teldelio.khanbi.upload.UploadItem;
import com.teldelio.khanbi.upload.UploadSwipeListener;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.utils.RequestKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Dialog to select a folder/team and upload file to it
 */
public class SelectUploadLocationDialog extends RoundedCornerDialog implements View.OnClickListener,
        ValueCallback<String>, InvokeWebserviceVolley.RequestListener, UploadSwipeListener {
    private static final String TAG = SelectUploadLocationDialog.class.getName();
    /**
     * A single thread runs the scheduled progress ticks, so only one tick runs at a time. The
     * executor is shut down in onDestroy; a late reply after that schedules nothing.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * A null mTeamGUID sends uploads to the user's own folders; otherwise they go to that team,
     * with mRemoteTargetPath inside it. mDisplayPath is only the heading text.
     */
    private String mDisplayPath, mRemoteTargetPath, mTeamGUID;
    private TextView mSelectedFolderView;
    private EditText mNewFolderInput;
    private DirectoryChangeListener mDirectoryChangeListener;
    private List<File> mFileList;
    // The rows' names after a restart, beside mFileList
    private List<String> mFileNames;
    private FileService mFileService;
    /**
     * mIsUploadInProgress blocks cancel and a second OK while the chain runs; mIsDirty is set by
     * any successful upload or folder creation and makes closing notify mDirectoryChangeListener,
     * if one is set, with mRemoteTargetPath.
     */
    private boolean mIsUploadInProgress, mIsDirty;
    private RecyclerView mRecyclerView;
    private UploadAdapter mAdapter;
    private Handler mHandler;
    private Runnable mPostRunnable;
    /**
     * Adapter index of the row being uploaded; -1 when idle, so the first uploadNextItem moves to
     * 0.
     */
    private int mCurrentItem;
    /**
     * Static, so every instance shares it; uploadNextItem overwrites it for each file before that
     * file's ticker is scheduled.
     */
    private static long PROGRESS_UPDATE_INTERVAL = 1000;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    private static final int REQUEST_SELECT_FOLDER = 121;
    private static final int REQUEST_SELECT_TEAM = 122;


    public static SelectUploadLocationDialog newInstance() {

        Bundle args = new Bundle();

        SelectUploadLocationDialog fragment = new SelectUploadLocationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The runnable is posted rather than run inside dismiss, so it runs on a later pass of the
     * calling thread's message loop.
     */
    public SelectUploadLocationDialog runOnExit(Runnable post) {
        mPostRunnable = post;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The heading starts as the choose prompt until a place is picked.
        mDisplayPath = getString(R.string.choose_folder);
        mHandler = new Handler();
        mIsDirty = false;
        // The service is given this dialog as its callback, so its replies arrive in
        // onReceiveValue and onReceiveError.
        mFileService = new FileService(getActivity(), this);
        mCurrentItem = -1;
        mRemoteTargetPath = getArguments().getString("KEY_REMOTE_TARGET_PATH");
        if (savedInstanceState != null) {
            // After a restart such as a rotation the rows and the chosen place come back from
            // onSaveInstanceState.
            mDisplayPath = savedInstanceState.getString("KEY_DISPLAY_PATH");
            mRemoteTargetPath = savedInstanceState.getString("KEY_REMOTE_TARGET_PATH");
            mTeamGUID = savedInstanceState.getString("KEY_TEAM_GUID");
            mFileNames = savedInstanceState.getStringArrayList("KEY_FILE_NAMES");
            mFileList = new ArrayList<>();
            for (String lPath : savedInstanceState.getStringArrayList("KEY_FILE_PATHS")) {
                mFileList.add(new File(lPath));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View lView = inflater.inflate(R.layout.dialog_upload_location, container, false);
        mSelectedFolderView = (TextView) lView.findViewById(R.id.choose_folder);
        mSelectedFolderView.setText(mDisplayPath);
        lView.findViewById(R.id.choose_folder).setOnClickListener(this);
        mRecyclerView = (RecyclerView) lView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new UploadAdapter(getActivity(), new ArrayList<UploadItem>());
        mAdapter.setUploadSwipeListener(this);
        mRecyclerView.setAdapter(mAdapter);
        lView.findViewById(R.id.dialog_ok_button).setOnClickListener(this);
        lView.findViewById(R.id.dialog_cancel_button).setOnClickListener(this);
        // mFileList must be set through setFileList before the view is created (onCreate restores
        // it after a restart), because iterating a null list here throws.
        addFilesToList();
        return lView;
    }

    /**
     * Adds the files from mFileList to the upload list
     */
    private void addFilesToList() {
        for (int i = 0; i < mFileList.size(); i++) {
            File file = mFileList.get(i);
            // Saved names and paths are stored at matching indexes, so a restored name pairs with
            // the file at the same index and keeps a rename made before the restart.
            String lName = mFileNames != null ? mFileNames.get(i) : file.getName();
            // status 1: not uploaded yet
            mAdapter.addItem(new UploadItem(lName, file.getAbsolutePath(), UploadItem.STATUS_READY));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The rows as they are now (renamed, deleted) and the chosen place
        ArrayList<String> lPaths = new ArrayList<>(), lNames = new ArrayList<>();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            lPaths.add(mAdapter.getItem(i).getFilePath());
            lNames.add(mAdapter.getItem(i).getName());
        }
        outState.putStringArrayList("KEY_FILE_PATHS", lPaths);
        outState.putStringArrayList("KEY_FILE_NAMES", lNames);
        outState.putString("KEY_DISPLAY_PATH", mDisplayPath);
        outState.putString("KEY_REMOTE_TARGET_PATH", mRemoteTargetPath);
        outState.putString("KEY_TEAM_GUID", mTeamGUID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel_button:
                if (mIsUploadInProgress) {
                    showAlertMessage(getString(R.string.wait_for_upload), false);
                } else {
                    // Closing notifies the listener only when something changed on the server
                    // during this dialog.
                    if (mIsDirty && mDirectoryChangeListener != null) {
                        mDirectoryChangeListener.onDirectoryListingUpdated(mRemoteTargetPath);
                    }
                    dismiss();
                }
                break;

            case R.id.dialog_ok_button:
                if (mAdapter.getItemCount() != 0) {
                    if (mIsUploadInProgress) {
                        showAlertMessage(getString(R.string.upload_in_progress_msg), false);
                    } else {
                        // Starts the chain at row mCurrentItem + 1; with mCurrentItem at -1 that
                        // is the first row.
                        uploadNextItem();
                    }
                } else {
                    showAlertMessage(getString(R.string.nothing_to_upload), false);
                }
                break;
            case R.id.choose_folder:
                openLocationSelectionDialog();
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mPostRunnable != null)
            new Handler().post(mPostRunnable);
    }

    private void openLocationSelectionDialog() {
        // A small chooser between personal folders and teams. Each button closes it, sets the
        // heading to its bare label and opens the matching picker for a result.
        final Dialog lDialog = new Dialog(getActivity());
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lDialog.setContentView(R.layout.dialog_folder_team_selection);

        lDialog.findViewById(R.id.folder_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
                mDisplayPath = getString(R.string.my_folder_label);
                mSelectedFolderView.setText(mDisplayPath);
                Intent intent = new Intent(getActivity(), FoldersActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_FOLDER);
            }
        });

        lDialog.findViewById(R.id.team_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lDialog.dismiss();
                mDisplayPath = getString(R.string.team_heading);
                mSelectedFolderView.setText(mDisplayPath);
                Intent intent = new Intent(getActivity(), TeamsActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_TEAM);
            }
        });

        lDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_FOLDER && resultCode == Activity.RESULT_OK) {
            // The folder choice clears a team picked earlier, so the upload goes to My folders.
            mTeamGUID = null;
            mRemoteTargetPath = data.getStringExtra(FoldersActivity.KEY_SELECTED_FOLDER);
            Logger.d(TAG, "Selected path: " + mRemoteTargetPath);
            // The heading was set to the bare label when the picker opened, so appending gives,
            // for a chosen path docs, label/docs.
            mDisplayPath += "/" + mRemoteTargetPath;
            mSelectedFolderView.setText(mDisplayPath);
        } else if (requestCode == REQUEST_SELECT_TEAM && resultCode == Activity.RESULT_OK) {
            mRemoteTargetPath = data.getStringExtra(TeamsActivity.KEY_SELECTED_PATH);
            String selectedTeamName = data.getStringExtra(TeamsActivity.KEY_SELECTED_TEAM_NAME);
            mTeamGUID = data.getStringExtra(TeamsActivity.KEY_SELECTED_TEAM_GUID);
            Logger.d(TAG, "Selected path: " + mRemoteTargetPath + " Team GUID: " + mTeamGUID);
            // Team choices put the team name between label and path, for example label/Sales/docs.
            mDisplayPath += "/" + selectedTeamName + "/" + mRemoteTargetPath;
            mSelectedFolderView.setText(mDisplayPath);
        }
    }

    private void uploadNextItem() {
        // Advances first, then reads; getItem returning null, as past the last row, is treated as
        // the end of the run.
        mCurrentItem++;
        UploadItem item = mAdapter.getItem(mCurrentItem);
        if (item != null) {
            mIsUploadInProgress = true;
            File file = new File(item.getFilePath());

            // the period must be positive for scheduleAtFixedRate
            PROGRESS_UPDATE_INTERVAL = Math.max(1, file.length() / 1000);
            Logger.d(TAG, "PROGRESS_UPDATE_INTERVAL: " + PROGRESS_UPDATE_INTERVAL + " FileSize: " + file.length() / 1000);

            // The reply comes back later through onReceiveValue or onReceiveError, each of which
            // calls uploadNextItem again, so rows upload strictly one after another.
            if (mTeamGUID == null)
                mFileService.uploadFile(mRemoteTargetPath, item.getName(), file)
                        .setRequestListener(this)
                        .execute(false);
            else
                mFileService.uploadFile(mTeamGUID, mRemoteTargetPath, item.getName(), file)
                        .setRequestListener(this)
                        .execute(false);
            Logger.d(TAG, "Uploading " + file.getAbsolutePath());
            // status 2: uploading
            item.setUploadStatus(UploadItem.STATUS_UPLOADING);
            mAdapter.notifyDataSetChanged();
            startProgressTask(item);
        } else {
            Logger.d(TAG, "No more items to upload ");
            // End of the run: resetting to -1 makes a later OK start again at the first row. The
            // runnable handed over with the completion message notifies the listener and
            // dismisses.
            mIsUploadInProgress = false;
            mCurrentItem = -1;
            showAlertMessage(getString(R.string.upload_complete_msg), true, new Runnable() {
                @Override
                public void run() {
                    if (mIsDirty && mDirectoryChangeListener != null) {
                        mDirectoryChangeListener.onDirectoryListingUpdated(mRemoteTargetPath);
                    }
                    SelectUploadLocationDialog.this.dismiss();
                }
            });
            // Stops the last row's ticker, which is still scheduled if the reply came before the
            // row reached 100.
            stopProgressUpdate();
        }
    }

    private void startProgressTask(final UploadItem item) {
        // Once onDestroy has shut the executor down, nothing more is scheduled.
        if (!mExecutorService.isShutdown()) {
            // One ticker at a time: the last item's, or this item's before a retry, stops here.
            stopProgressUpdate();
            Logger.d(TAG, "Scheduling progress update after every " + PROGRESS_UPDATE_INTERVAL);
            // The tick runs on the executor thread and only checks the row there. The change is
            // posted to mHandler, created in onCreate, so the item and adapter are updated on that
            // handler's thread.
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Progress is simulated and not taken from the network. It stops advancing
                        // once the status leaves 2 or once it reaches 100.
                        if (item.getUploadStatus() == UploadItem.STATUS_UPLOADING && item.getProgress() < 100)

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    item.setProgress(item.getProgress() + 1);
                                    Logger.d(TAG, item.getName() + " upload progress: " + item.getProgress());
                                    mAdapter.notifyDataSetChanged();

                                }
                            });
                        else
                            stopProgressUpdate();

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Each new schedule stops the one before, so mScheduleFuture is this
                        // tick's own.
                        mScheduleFuture.cancel(true);
                    }

                }
            }, PROGRESS_UPDATE_INITIAL_INTERVAL, PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        } else Logger.d(TAG, "Executor service is shutdown");
    }

    private void stopProgressUpdate() {
        // Null before the first schedule; cancelling a future that is already cancelled or
        // finished has no effect, so repeated calls are harmless.
        if (mScheduleFuture != null) {
            mScheduleFuture.cancel(true);
            Logger.d(TAG, "Progress update stopped");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow also interrupts a tick that is running at that moment.
        mExecutorService.shutdownNow();
    }

    @Override
    public void onReceiveValue(String response, RequestKeys requestKey) throws Exception {
        // This reply carries no request details, so it only moves on to the next row.
        uploadNextItem();
    }

    @Override
    public void onReceiveValue(String response, RequestKeys requestKey, ResponseParameters params) throws Exception {
        switch (requestKey) {
            case FILE_UPLOAD:
                // A response other than "true" still moves on below; the row then keeps status 2,
                // and its ticker is stopped by the next schedule or by the end of the run.
                if (response.equals("true")) {
                    mIsDirty = true;
                    Logger.d(TAG, "Upload Success");
                    UploadItem item = mAdapter.getItem(mCurrentItem);
                    // The status is only marked uploaded when the response is for the item
                    // currently being uploaded, matched by its local path; none is marked when
                    // that item was deleted.
                    if (item != null && item.getFilePath().equals(params.getFileName())) {
                        // status 3: uploaded
                        item.setUploadStatus(UploadItem.STATUS_COMPLETE);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                uploadNextItem();
                break;
            case CREATE_FOLDER:
                if (params.getResponse() != null) {
                    if (params.getResponse().isSuccessful()) {
                        // Makes the new folder the target. With path docs and new folder reports
                        // the target becomes docs/reports; with an empty path it becomes just
                        // reports.
                        if (mRemoteTargetPath.length() > 0)
                            mRemoteTargetPath += "/" + params.getFolderName();
                        else
                            mRemoteTargetPath += params.getFolderName();
                        mIsDirty = true;
                        Logger.d(TAG, "mRemoteTargetPath: " + mRemoteTargetPath);
                    }
                    // The message is shown whether or not creation succeeded; the second argument
                    // carries the success flag.
                    showAlertMessage(params.getResponse().getStatusMessage(getActivity()),
                            params.getResponse().isSuccessful());
                }
                break;
        }
    }

    @Override
    public void onReceiveError(String result, RequestKeys requestKey) throws Exception {
        // An error does not stop the run: the message is shown and the next row is tried, leaving
        // this row's status as it was.
        showAlertMessage(result, false);
        uploadNextItem();
    }

    @Override
    public void onRetry(final VolleyError error) {
        error.printStackTrace();
        // The message only appears while the dialog is visible. The block is posted to mHandler
        // because it touches views and the adapter.
        if (isVisible()) {
            mHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  showAlertMessage(String.format(getString(R.string.retrying), ExceptionUtils.getErrorMessage(error)), false);
                                  UploadItem item = mAdapter.getItem(mCurrentItem);
                                  if (item != null) {
                                      // The bar restarts from 0 on each retry;
                                      // startProgressTask stops the earlier schedule first.
                                      item.setProgress(0);
                                      startProgressTask(item);
                                  }
                              }
                          }
            );
        }
    }

    /**
     * Renaming changes only the name passed to uploadFile; the row's local file path stays the
     * same.
     */
    public void openRenameDialog(final UploadItem selectedFile) {
        final BaseDialog lDialog = new BaseDialog(getActivity(), R.layout.dialog_template);
        lDialog.setHeaderText(getString(R.string.file_name_heading));
        lDialog.setContentLayout(R.layout.dialog_input_text);
        final TextInputEditText lEditText = (TextInputEditText) lDialog.findViewById(R.id.dialog_input_text);
        lEditText.setText(selectedFile.getName());
        lEditText.requestFocus();
        lEditText.setSelection(lEditText.getText().length());
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedFile.setName(lEditText.getText().toString());
                mAdapter.notifyDataSetChanged();
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    @Override
    public void onRenameClicked(UploadItem uploadItem) {
        // isAdded keeps a tap that arrives after the dialog left its activity from building a
        // dialog with no activity.
        if (isAdded())
            openRenameDialog(uploadItem);
    }

    @Override
    public void onDeleteClicked(UploadItem uploadItem) {
        if (isAdded()) {
            try {
                // Removing an item at or before the one uploading shifts that one's index back by
                // one, and mCurrentItem with it.
                for (int i = 0; i <= mCurrentItem; i++) {
                    // Example: rows A, B, C with B uploading at index 1. Deleting A drops the
                    // index to 0, still B. Deleting C leaves it at 1. Deleting B drops it to 0, so
                    // the next uploadNextItem moves to 1, which is now C.
                    if (mAdapter.getItem(i) == uploadItem) {
                        mCurrentItem--;
                        break;
                    }
                }
                mAdapter.removeItem(uploadItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the given list object itself; after a restart onCreate replaces it with files rebuilt
     * from the saved paths.
     */
    public SelectUploadLocationDialog setFileList(List<File> fileList) {
        mFileList = fileList;
        return this;
    }
}
