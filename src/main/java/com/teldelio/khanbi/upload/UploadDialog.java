/*
 * Shows local files as rows and uploads them one at a time to a remote folder. The OK button calls
 * uploadNextItem, which takes the next row by index, hands the file to FileService with this
 * dialog as listener, and marks the row uploading. Each upload callback, whether success or error,
 * calls uploadNextItem again, until a null row ends the run with a completion message. During each
 * upload a scheduled ticker raises the row's progress by one per period on the main thread, so
 * progress follows a timer rather than transfer events. The create-folder button makes a remote
 * folder, and later uploads go into it; mIsDirty records remote changes, which are reported to the
 * DirectoryChangeListener on close.
 */
package com.teldelio.khanbi.upload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.base.RoundedCornerDialog;
import com.teldelio.khanbi.base.dialog.BaseDialog;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.DirectoryChangeListener;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.network.InvokeWebserviceVolley;
import com.teldelio.khanbi.service.FileService;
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
 * Dialog to upload one or more photos / files to cloud storage.
 */

public class UploadDialog extends RoundedCornerDialog implements View.OnClickListener,
	ValueCallback<String>, InvokeWebserviceVolley.RequestListener, UploadSwipeListener {
	private static final String TAG = UploadDialog.class.getSimpleName();

	private static final String KEY_PARCELABLE_FILE_ARRAY = "KEY_PARCELABLE_FILE_ARRAY";
	private static final String KEY_FILE_NAMES = "KEY_FILE_NAMES";
	private static final String KEY_TEAM_GUID = "KEY_TEAM_GUID";
	/**
	 * Serves both as the argument key set by newInstance and as the saved-state key, so onCreate
	 * reads it from either place.
	 */
	public static final String KEY_REMOTE_TARGET_PATH = "KEY_REMOTE_TARGET_PATH";
	private static final int REQUEST_CODE_IMAGE_PICKER = 633;
	/**
	 * Delay in milliseconds before the first progress tick of each item.
	 */
	private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
	/**
	 * Tick period in milliseconds, recomputed for each item from its size: a 5,000,000 byte file
	 * ticks every 5000 ms, so it reaches 100 after about 500 seconds; a 250 byte file gets 1 ms.
	 */
	private static long PROGRESS_UPDATE_INTERVAL = 1000;
	/**
	 * A single-threaded scheduler runs the progress task of the item uploading; startProgressTask
	 * stops the one before, and onDestroy shuts the scheduler down.
	 */
	private final ScheduledExecutorService mExecutorService =
		Executors.newSingleThreadScheduledExecutor();
	private RecyclerView mRecyclerView;
	private UploadAdapter mAdapter;
	/**
	 * Handle to the running progress ticker, cancelled through stopProgressUpdate before a new one
	 * is scheduled.
	 */
	private ScheduledFuture<?> mScheduleFuture;

	/**
	 * Remote folder that uploads and folder creation target; a successful folder creation extends
	 * it, so the files that follow go into the new folder.
	 */
	private String mRemoteTargetPath;
	/**
	 * Index of the row being uploaded, or -1 when idle; uploadNextItem increments it before
	 * reading, so the first upload uses row 0.
	 */
	private int mCurrentItem;
	private EditText mNewFolderInput;
	private FileService mFileService;
	/**
	 * True from the first uploaded row until the rows run out; while true, Cancel and a second OK
	 * only show a message.
	 */
	private boolean mIsUploadInProgress;
	private Handler mHandler;
	private Runnable mPostRunnable;
	/**
	 * Set after any successful upload or folder creation; the listener is told of the changed
	 * folder only when this is true.
	 */
	private boolean mIsDirty;
	private DirectoryChangeListener mDirectoryChangeListener;
	// Files to upload, and the rows' names; the rows are saved and restored with the instance state
	private List<File> mFileList;
	private List<String> mFileNames;
	/**
	 * Chooses team requests: uploads treat null or empty as no team, while folder creation only
	 * checks for null.
	 */
	private String mTeamGuid;
	private boolean mAskForFileName;

	/**
	 * The folder goes into the arguments so that it survives recreation, and touches outside the
	 * dialog don't close it.
	 */
	public static UploadDialog newInstance(String pCurrentFolder) {
		Bundle args = new Bundle();
		args.putString(KEY_REMOTE_TARGET_PATH, pCurrentFolder);

		UploadDialog fragment = new UploadDialog();
		fragment.setCancelOnTouchOutSide(false);
		fragment.setArguments(args);
		return fragment;
	}

	public UploadDialog setDirectoryChangeListener(DirectoryChangeListener directoryChangeListener) {
		mDirectoryChangeListener = directoryChangeListener;
		return this;
	}

	/**
	 * Sets a {@link Runnable} to be run when this dialog exits. The runnable will be run on the
	 * handler that was used to exit the dialog
	 *
	 * @param runnable Runnable to run after dialog is closed.
	 * @return This {@link UploadDialog} object to allow for chaining of calls to set methods.
	 */
	public UploadDialog runOnExit(Runnable runnable) {
		mPostRunnable = runnable;
		return this;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, which runs on the main thread, so runnables posted from the
		// scheduler thread touch the views on the main thread.
		mHandler = new Handler();
		mIsDirty = false;
		mFileService = new FileService(getActivity(), this);
		mCurrentItem = -1;
		// Read from the arguments first; a saved state below overrides it, keeping a folder that
		// was created earlier.
		mRemoteTargetPath = getArguments().getString(KEY_REMOTE_TARGET_PATH);

		Logger.d(TAG, "mRemoteTargetPath: " + mRemoteTargetPath);
		if (savedInstanceState != null) {
			// Restores the rows' paths and names, the target folder and team written by
			// onSaveInstanceState; the adapter is filled from them in onCreateView.
			List<String> lFilePathList = savedInstanceState.getStringArrayList(KEY_PARCELABLE_FILE_ARRAY);
			mFileNames = savedInstanceState.getStringArrayList(KEY_FILE_NAMES);
			mRemoteTargetPath = savedInstanceState.getString(KEY_REMOTE_TARGET_PATH);
			mTeamGuid = savedInstanceState.getString(KEY_TEAM_GUID);

			if (lFilePathList != null && lFilePathList.size() > 0) {
				if (mFileList == null) {
					mFileList = new ArrayList<>();
				}

				for (String lPath : lFilePathList) {
					mFileList.add(new File(lPath));
				}
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup pContainer,
				 @Nullable Bundle pSavedInstanceState) {
		View view = pInflater.inflate(R.layout.dialog_upload, pContainer, false);
		mNewFolderInput = (EditText) view.findViewById(R.id.newFolderNameText);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setHasFixedSize(true);
		// The adapter starts empty and is filled from mFileList, which holds either the caller's
		// files or the restored ones.
		mAdapter = new UploadAdapter(getActivity(), new ArrayList<UploadItem>());
		mAdapter.setUploadSwipeListener(this);
		mRecyclerView.setAdapter(mAdapter);
		view.findViewById(R.id.dialog_ok_button).setOnClickListener(this);
		view.findViewById(R.id.dialog_cancel_button).setOnClickListener(this);
		view.findViewById(R.id.createFolderBtn).setOnClickListener(this);
		addFilesToList();
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//	Start rename dialog for the first file if a file name should be asked for
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAdapter.getItemCount() > 0 && mAskForFileName) {
					openRenameDialog(mAdapter.getItem(0), false);
				}
			}
		}, 500);

	}

	private void addFilesToList() {
		if (mFileList != null) {
			for (int i = 0; i < mFileList.size(); i++) {
				File file = mFileList.get(i);
				// Names and files are matched by index; mFileNames is only set on restore, so a
				// fresh dialog shows the plain file names.
				String lName = mFileNames != null ? mFileNames.get(i) : file.getName();
				mAdapter.addItem(new UploadItem(lName, file.getAbsolutePath(), UploadItem.STATUS_READY));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle pOutState) {
		super.onSaveInstanceState(pOutState);
		pOutState.putString(KEY_REMOTE_TARGET_PATH, mRemoteTargetPath);
		pOutState.putString(KEY_TEAM_GUID, mTeamGuid);

		// The rows as they are now: picked, renamed and deleted files included.
		if (mAdapter != null) {
			ArrayList<String> lFilePathList = new ArrayList<>();
			ArrayList<String> lNameList = new ArrayList<>();

			for (int i = 0; i < mAdapter.getItemCount(); i++) {
				lFilePathList.add(mAdapter.getItem(i).getFilePath());
				lNameList.add(mAdapter.getItem(i).getName());
			}

			// Nothing is saved when there are no rows, so on restore the list stays null and
			// onCreate adds no files.
			if (lFilePathList.size() > 0) {
				pOutState.putStringArrayList(KEY_PARCELABLE_FILE_ARRAY, lFilePathList);
				pOutState.putStringArrayList(KEY_FILE_NAMES, lNameList);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.dialog_cancel_button:
				// Closing is refused while an upload runs, because the upload callbacks still use
				// this dialog.
				if (mIsUploadInProgress) {
					showAlertMessage(getString(R.string.wait_for_upload), false);
					return;
				}

				if (mIsDirty && mDirectoryChangeListener != null) {
					mDirectoryChangeListener.onDirectoryListingUpdated(mRemoteTargetPath);
				}

				dismiss();
				break;
			case R.id.createFolderBtn:
				// The response comes back through the three-argument onReceiveValue under
				// CREATE_FOLDER or TEAM_CREATE_FOLDER, and that callback updates the target path.
				if (mNewFolderInput.getText().length() != 0) {
					ResponseParameters lResponseParameters = new ResponseParameters();
					lResponseParameters.setPath(mRemoteTargetPath);
					lResponseParameters.setRequestKeys(mTeamGuid == null ? RequestKeys.CREATE_FOLDER : RequestKeys.TEAM_CREATE_FOLDER);
					lResponseParameters.setTeamGuid(mTeamGuid);
					lResponseParameters.setFolderName(mNewFolderInput.getText().toString());
					mFileService.createFolder(lResponseParameters).execute(true);
					// The input is cleared as soon as the request is sent, without waiting for the
					// response.
					mNewFolderInput.setText("");
				} else {
					showAlertMessage(getString(R.string.enter_folder_name), false);
				}
				break;
			case R.id.dialog_ok_button:
				if (mAdapter.getItemCount() == 0) {
					showAlertMessage(getString(R.string.nothing_to_upload), false);
					return;
				}

				if (mIsUploadInProgress) {
					showAlertMessage(getString(R.string.upload_in_progress_msg), false);
					return;
				}

				uploadNextItem();
				break;

		}
	}


	private void uploadNextItem() {
		// Every upload callback lands here, so each call moves one row forward; a null item means
		// the list is done.
		mCurrentItem++;
		final UploadItem item = mAdapter.getItem(mCurrentItem);

		if (item != null) {
			mIsUploadInProgress = true;
			File file = new File(item.getFilePath());
			// The scheduling period must be positive, even for files under 1000 bytes
			PROGRESS_UPDATE_INTERVAL = Math.max(1, file.length() / 1000);
			Logger.d(TAG, "PROGRESS_UPDATE_INTERVAL: " + PROGRESS_UPDATE_INTERVAL + " FileSize: " + file.length() / 1000);

			// The team overload is used only for a non-empty guid; either way this dialog receives
			// the result callbacks.
			if (mTeamGuid == null || mTeamGuid.length() == 0) {
				mFileService.uploadFile(mRemoteTargetPath, item.getName(),
					file).setRequestListener(this).execute(false);
			} else {
				mFileService.uploadFile(
					mTeamGuid, mRemoteTargetPath, item.getName(),
					file).setRequestListener(this).execute(false);
			}
			Logger.d(TAG, "Uploading " + file.getAbsolutePath());
			// The status changes after the request is issued, and the ticker only advances rows
			// whose status is uploading.
			item.setUploadStatus(UploadItem.STATUS_UPLOADING);
			mAdapter.notifyDataSetChanged();
			startProgressTask(item);
		} else {
			Logger.d(TAG, "No more items to upload ");
			mIsUploadInProgress = false;
			mCurrentItem = -1;
			// The runnable passed here reports the changed folder if needed and then closes the
			// dialog.
			showAlertMessage(getString(R.string.upload_complete_msg), true, new Runnable() {
				@Override
				public void run() {
					if (mIsDirty && mDirectoryChangeListener != null) {
						mDirectoryChangeListener.onDirectoryListingUpdated(mRemoteTargetPath);
					}

					dismiss();
				}
			});
			// Stops the ticker of the last uploaded row.
			stopProgressUpdate();

		}
	}

	private void startProgressTask(final UploadItem item) {
		// After onDestroy the executor is shut down, and scheduling on it would throw a
		// RejectedExecutionException, so this case only logs.
		if (!mExecutorService.isShutdown()) {
			// One ticker at a time: the last item's, or this item's before a retry, stops here.
			stopProgressUpdate();
			Logger.d(TAG, "Scheduling progress update after every " + PROGRESS_UPDATE_INTERVAL);
			mScheduleFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						// A finished row, or one at 100, makes the tick a no-op; the ticker keeps
						// running until the next item or a retry cancels it.
						if (item.getUploadStatus() != UploadItem.STATUS_UPLOADING ||
							item.getProgress() >= 100) {
							return;
						}

						// The progress change and the adapter refresh are posted to the
						// main-thread handler, because this runs on the scheduler thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								item.setProgress(item.getProgress() + 1);
								Logger.d(TAG, item.getName() + " upload progress: " + item.getProgress());
								mAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// Each new ticker stops the one before, so this is the current item's own.
						mScheduleFuture.cancel(true);
					}
				}
			}, PROGRESS_UPDATE_INITIAL_INTERVAL, PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
		} else {
			Logger.d(TAG, "Executor service is shutdown");
		}
	}

	private void stopProgressUpdate() {
		if (mScheduleFuture != null) {
			// Passing true interrupts a tick that is running; cancelling a future that is already
			// cancelled does nothing, so repeated calls do no harm.
			mScheduleFuture.cancel(true);
			Logger.d(TAG, "Progress update stopped");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any ticker and makes later startProgressTask calls log instead of scheduling.
		mExecutorService.shutdownNow();
	}


	private void openStorageDialog() {
		// Use the GET_CONTENT intent from the utility class
		Intent target = FileUtils.createGetContentIntent();
		// Create the chooser Intent
		Intent intent = Intent.createChooser(target,
			getString(R.string.choose_file));

		try {
			// Request code 1234 is the one that onActivityResult matches to add the picked file.
			startActivityForResult(intent, 1234);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "Error while opening storage dialog.", Toast.LENGTH_SHORT)
				.show();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();

		if (mPostRunnable != null) {
			// Posted rather than run directly, so the runnable runs after the current dismiss has
			// returned.
			new Handler().post(mPostRunnable);
		}
	}

	/**
	 * The name entered goes through UploadItem.setName, which keeps the file's extension; with
	 * displayExistingFileName false the field starts empty.
	 */
	public void openRenameDialog(final UploadItem selectedFile, final boolean displayExistingFileName) {
		final BaseDialog lDialog = new BaseDialog(getActivity(), R.layout.dialog_template);
		lDialog.setHeaderText(getString(R.string.file_name_heading));
		lDialog.setContentLayout(R.layout.dialog_input_text);
		final TextInputEditText lEditText = (TextInputEditText) lDialog.findViewById(R.id.dialog_input_text);
		if (displayExistingFileName) {
			lEditText.setText(selectedFile.getName());
		}
		lEditText.requestFocus();
		lEditText.setSelection(lEditText.getText().length());
		lDialog.setOkButtonActionListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				// An empty name keeps the rename dialog open and shows a message instead.
				if (lEditText.getText().length() > 0) {
					selectedFile.setName(lEditText.getText().toString());
					mAdapter.notifyDataSetChanged();
					lDialog.dismiss();
				} else {
					showAlertMessage("Please input a valid filename", false);
				}
			}
		});
		lDialog.show();
	}

	@Override
	public void onActivityResult(int pRequestcode, int pResultCode, Intent pData) {
		super.onActivityResult(pRequestcode, pResultCode, pData);

		switch (pRequestcode) {
			case 1234:
				// If the file selection was successful
				if (pResultCode == Activity.RESULT_OK) {
					// Get the URI of the selected file
					final Uri uri = pData.getData();

					// Create a file instance from the URI
					final String path = FileUtils.getPath(getActivity(), uri);

					// Only paths that resolve to local files become rows; other picks are ignored
					// without a message.
					if (path != null && FileUtils.isLocal(path)) {
						File lFile = new File(path);
						mAdapter.addItem(new UploadItem(lFile.getName(), lFile.getAbsolutePath(), UploadItem.STATUS_READY));
					}
				}
				break;
		}

	}

	@Override
	public void onReceiveValue(String pValue, RequestKeys pRequestKey) throws Exception {
		// The two-argument result carries no response details and only moves the upload on to the
		// next row.
		uploadNextItem();
	}

	@Override
	public void onReceiveValue(String pValue, RequestKeys pRequestKey, ResponseParameters pResponseParameters) throws Exception {
		Logger.d(TAG, pValue);
		switch (pRequestKey) {
			case FILE_UPLOAD:
				try {
					ServerResponse lServerResponse = new ServerResponse(pValue);

					if (lServerResponse.isSuccessful()) {
						mIsDirty = true;
						Logger.d(TAG, "Upload Success");
						// The current row is marked complete only if its path equals the file name
						// echoed in the response parameters.
						UploadItem item = mAdapter.getItem(mCurrentItem);
						if (item.getFilePath().equals(pResponseParameters.getFileName())) {
							item.setUploadStatus(UploadItem.STATUS_COMPLETE);
							mAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even after a failed response or a parse exception, so one bad upload
				// doesn't stop the rest of the rows.
				uploadNextItem();
				break;
			case CREATE_FOLDER:
			case TEAM_CREATE_FOLDER:
				if (pResponseParameters.getResponse() != null) {
					if (pResponseParameters.getResponse().isSuccessful()) {
						// Joins the name with a slash unless the path is empty: "" with "Photos"
						// gives "Photos", while "Docs" gives "Docs/Photos".
						if (mRemoteTargetPath.length() > 0) {
							mRemoteTargetPath += "/" + pResponseParameters.getFolderName();
						} else {
							mRemoteTargetPath += pResponseParameters.getFolderName();
						}
						mIsDirty = true;
						Logger.d(TAG, "mRemoteTargetPath: " + mRemoteTargetPath);
					}
					showAlertMessage(pResponseParameters.getResponse().getStatusMessage(getActivity()),
						pResponseParameters.getResponse().isSuccessful());
				}
				break;
		}
	}

	@Override
	public void onReceiveError(String pMessage, RequestKeys pRequestKey) throws Exception {
		// An error shows its message and moves on to the next row, as a success does.
		showAlertMessage(pMessage, false);
		uploadNextItem();
	}

	@Override
	public void onRetry(final VolleyError error) {
		error.printStackTrace();
		// Only when visible, the current row's ticker is restarted on the main thread;
		// startProgressTask cancels the previous ticker first.
		if (isVisible()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showAlertMessage(String.format(getString(R.string.retrying), ExceptionUtils.getErrorMessage(error)), false);
					final UploadItem item = mAdapter.getItem(mCurrentItem);
					if (item != null) {
						startProgressTask(item);
					}
				}
			});
		}
	}

	@Override
	public void onRenameClicked(UploadItem uploadItem) {
		if (isAdded()) {
			openRenameDialog(uploadItem, true);
		}
	}

	@Override
	public void onDeleteClicked(UploadItem uploadItem) {
		if (isAdded()) {
			try {
				// A row removed at or before the one uploading moves that one's index back by one.
				for (int i = 0; i <= mCurrentItem; i++) {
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
	 * Must be called before the view is created, because onCreateView reads this list; it is kept
	 * by reference, and onCreate adds restored files to it.
	 */
	public UploadDialog setFileList(List<File> fileList) {
		mFileList = fileList;
		return this;
	}

	public UploadDialog askForFileName(boolean askForFileName) {
		mAskForFileName = askForFileName;
		return this;
	}

	public UploadDialog setTeamGuid(String teamGuid) {
		this.mTeamGuid = teamGuid;
		return this;
	}
}
