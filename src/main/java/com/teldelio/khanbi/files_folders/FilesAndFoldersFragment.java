/*
 * Shows a user's own folder tree as a swipeable list, lets the user step into folders and back
 * out, and turns each row action into a dialog or a FileService request. Requests go out through
 * mFileService with this fragment as the callback, and the results come back through the two
 * onReceiveValue overloads. A listing result goes to setupAdapter, which builds a fresh adapter
 * and applies any chosen filter; an action result shows an alert and, on success, asks for the
 * listing again. mCurrentDirectory is the shared state: it decides which folder gets listed, the
 * default path for item actions and the breadcrumb items that notifyDirectoryChange builds.
 * mInSearchMode and mSearchQuery decide whether a successful rename repeats the search or reloads
 * the folder.
 */
package com.teldelio.khanbi.files_folders;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.adapter.AdapterType;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.base.BaseRokhFragment;
import com.teldelio.khanbi.base.FilterType;
import com.teldelio.khanbi.base.dialog.BaseDialog;
import com.teldelio.khanbi.base.dialog.BaseDialogListView;
import com.teldelio.khanbi.base.dialog.DialogListViewArrayAdapter;
import com.teldelio.khanbi.base.dialog.FileLocationBuilder;
import com.teldelio.khanbi.dialogs.DownloadDialog;
import com.teldelio.khanbi.dialogs.DownloadedFilesDialog;
import com.teldelio.khanbi.dialogs.NewAppDialog;
import com.teldelio.khanbi.entities.DialogListViewItem;
import com.teldelio.khanbi.entities.FolderResponse;
import com.teldelio.khanbi.entities.FolderResponseWrapper;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.folder_navigation.FolderNavItem;
import com.teldelio.khanbi.interfaces.DirectoryChangeListener;
import com.teldelio.khanbi.interfaces.FilterListener;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.previews.AudioPreviewActivity;
import com.teldelio.khanbi.previews.BasePreviewActivity;
import com.teldelio.khanbi.previews.ExcelPreviewActivity;
import com.teldelio.khanbi.previews.ImagePreviewActivity;
import com.teldelio.khanbi.previews.PDFViewActivity;
import com.teldelio.khanbi.previews.PowerPointPreview;
import com.teldelio.khanbi.previews.VideoPreviewActivityNew;
import com.teldelio.khanbi.service.FileService;
import com.teldelio.khanbi.shared.SharedFragment;
import com.teldelio.khanbi.utils.FileUtils;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance handles many sources: swipe actions from the list adapter, clicks on breadcrumb
 * items, the header and the close button, filter choices, directory-change events, gesture
 * callbacks and FileService results.
 */
public class FilesAndFoldersFragment extends BaseRokhFragment implements ValueCallback<String>, FileAndFolderSwipeActionListener,
        View.OnClickListener, DirectoryChangeListener, GestureDetector.OnGestureListener, FilterListener {

    private final static String TAG = FilesAndFoldersFragment.class.getSimpleName();
    /**
     * Request codes that tell onRequestPermissionsResult which permission prompt has answered,
     * contacts for email or storage for download.
     */
    private static final int REQUEST_CONTACTS_CODE = 100;
    private static final int REQUEST_STORAGE_CODE = 101;

    protected RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private SuperSwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout mEmptyView;
    private FileAndFoldersAdapter mFoldersAdapter;
    /**
     * A slash-separated path relative to the user's root folder. goBack, notifyDirectoryChange and
     * onFolderViewClicked treat the empty value as the root and add no breadcrumb levels below it.
     */
    private String mCurrentDirectory;
    private boolean mAnimating;
    private FileService mFileService;
    private GestureDetector gestureDetector;
    /**
     * Keeps the item whose download is waiting for the storage permission prompt, so
     * onRequestPermissionsResult can open the download dialog once the permission is granted.
     */
    private FolderResponse mPendingDownload;
    /**
     * Keeps the item whose email dialog is waiting for the contacts permission prompt.
     */
    private FolderResponse mPendingEmail;
    /**
     * Set in onResume only when the host activity implements CurrentDirChangeListener; while it is
     * null, notifyDirectoryChange does nothing.
     */
    private CurrentDirChangeListener mCurrentDirChangeListener;
    /**
     * The last filter the user chose. It is kept so that each new adapter built by setupAdapter
     * gets the same filter again.
     */
    private FilterType mFilterType;
    /**
     * True only while search results fill the list. The rename handler uses it to choose between
     * rerunning the search and reloading the folder.
     */
    private boolean mInSearchMode;
    /**
     * The text from the last search dialog, reused when a successful rename reruns the search.
     */
    private String mSearchQuery;
    private RelativeLayout mUploadContainer;
    private TextView mUploadFileName;
    private ProgressBar mUploadProgress;

    float x1, x2;
    float y1, y2;
    float dx, dy;

    /**
     * The fragment tag is the creation time in milliseconds, written as a decimal string.
     */
    public static FilesAndFoldersFragment newInstance() {
        Bundle args = new Bundle();
        FilesAndFoldersFragment fragment = new FilesAndFoldersFragment();
        fragment.setArguments(args);
        fragment.setFragmentTag(String.valueOf(System.currentTimeMillis()));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited view type that every ResponseParameters built in this fragment
        // carries.
        mViewType = 1;
        // Results of every request made through this service come back to this fragment through
        // its ValueCallback methods.
        mFileService = new FileService(getActivity(), this);
        // The fragment always starts at the root, even when it is re-created.
        mCurrentDirectory = "";
        // Built with this fragment as its listener; each gesture callback below returns false and
        // so does not consume the event.
        gestureDetector = new GestureDetector(getActivity(), this);
        mInSearchMode = false;
        mSearchQuery = "";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.files_and_folder_fragment, container, false);

        mUploadContainer = (RelativeLayout) view.findViewById(R.id.upload_layout_container);
        mUploadProgress = (ProgressBar) view.findViewById(R.id.upload_progress);
        mUploadFileName = (TextView) view.findViewById(R.id.file_name);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.empty_view);

        view.findViewById(R.id.close_button).setOnClickListener(this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // Scrolling down more than five pixels in one step hides the pull-to-refresh indicator,
        // which could otherwise stay visible after a partial pull.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 5) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mSwipeRefreshLayout = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setHeaderView(createHeaderView(container));
        // None of the pull callbacks sends a request. The header view added above takes clicks,
        // which onClick handles.
        mSwipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {

            }
        });

        // Each time the view is created, the listing is requested again for mCurrentDirectory.
        loadData();

        return view;
    }

    @NonNull
    private View createHeaderView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_header, container, false);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Lets subclasses replace what the fragment loads when its view is created. The default loads
     * the current folder's listing.
     */
    protected void loadData() {
        loadFilesAndFoldersList();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // If the host activity does not implement CurrentDirChangeListener, the cast throws
            // ClassCastException, which is caught and logged. The field then keeps its earlier
            // value, which is null until a cast succeeds.
            mCurrentDirChangeListener = (CurrentDirChangeListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the listing of mCurrentDirectory and clears the search flag first, so a listing
     * that replaces search results is not treated as search results.
     */
    private void loadFilesAndFoldersList() {
        mInSearchMode = false;
        ResponseParameters lParameters = new ResponseParameters();
        lParameters.setViewType(mViewType);
        // The file location always names the root folder label with an empty location. Only the
        // directory argument below follows the current level.
        lParameters.setFileLocation(
                new FileLocationBuilder()
                        .setName(getString(R.string.my_folder_label))
                        .setLocation("")
                        .setAdapterType(AdapterType.FOLDER)
                        .build()
        );
        mFileService.localFileAndFolderList(
                mCurrentDirectory,
                null,
                lParameters,
                RequestKeys.LOCAL_FILE_AND_FOLDER_LIST
        ).execute(true);
    }

    @Override
    public void onReceiveValue(String value, RequestKeys requestKey) throws Exception {
        Logger.d(TAG, "onReceiveValue 1, Request: " + requestKey);
        switch (requestKey) {
            case FILE_DOWNLOAD:
            case TEAM_FILE_DOWNLOAD:
                // The toast only reports that the download finished; the listing is not reloaded.
                Toast.makeText(getActivity(), getString(R.string.download_finished_msg), Toast.LENGTH_SHORT).show();
                break;
            // The search flag is set after setupAdapter, which clears it, so later actions can
            // tell that search results are on screen.
            case SEARCH_FILE_AND_FOLDER:
                setupAdapter(value);
                mInSearchMode = true;
                break;
            // Plain listings clear the search flag before the adapter is built, so the list is
            // treated as a folder view.
            case LOCAL_FILE_LIST:
            case LOCAL_FILE_AND_FOLDER_LIST:
            case TEAM_LOCAL_FILE_AND_FOLDER_LIST:
                mInSearchMode = false;
                setupAdapter(value);
                break;
            // Every share result only reports the server's status message; nothing is reloaded.
            case SHARE_FOLDER_WITH_TEAM:
                displayServerResponse(value);
                break;
            case SHARE_FILE_WITH_TEAM:
                displayServerResponse(value);
                break;
            case SHARE_FOLDER_WITH_USER:
            case SHARE_FILE_WITH_USER:
                displayServerResponse(value);
                break;
            case SEND_MAIL:
            case TEAM_SEND_MAIL:
                // If the body cannot be parsed as a ServerResponse, the catch shows the raw body
                // as a failure and no broadcast is sent.
                try {
                    ServerResponse serverResponse = new ServerResponse(value);
                    showAlertMessage(serverResponse.getStatusMessage(getActivity()), serverResponse.isSuccessful());

                    // After the status alert, a local broadcast tells the shared list to refresh.
                    // It is sent whether or not the server reported success.
                    Intent updateShared = new Intent(SharedFragment.ACTION_UPDATE_SHARED_LIST);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateShared);
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(value, false);
                }
                break;
            default:
                Logger.d(TAG, "default case");
                break;
        }
    }

    /**
     * Shows the server's status message with its success flag. If parsing fails, the raw body is
     * shown as a failure.
     */
    private void displayServerResponse(String value) {
        try {
            ServerResponse response = new ServerResponse(value);
            showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
        } catch (Exception e) {
            e.printStackTrace();
            showAlertMessage(value, false);
        }
    }

    @Override
    public void onReceiveValue(String value, RequestKeys pRequestKey, ResponseParameters pResponseParameters) throws Exception {
        Logger.d(TAG, "onReceiveValue 2, value: " + value + " requestKey: " + pRequestKey);
        switch (pRequestKey) {
            // No search flag is set in this overload, so setupAdapter alone decides it, and a
            // non-empty list clears it.
            case SEARCH_FILE_AND_FOLDER:
            case LOCAL_FILE_AND_FOLDER_LIST:
            case TEAM_LOCAL_FILE_AND_FOLDER_LIST:
                setupAdapter(value);
                break;
            case DELETE_FILE:
            case DELETE_FOLDER:
            case MOVE_FILE:
            case MOVE_FOLDER:
                // When the parsed response is null, the case shows nothing and reloads nothing.
                if (pResponseParameters.getResponse() != null) {
                    showAlertMessage(
                            pResponseParameters.getResponse().getStatusMessage(getActivity()),
                            pResponseParameters.getResponse().isSuccessful()
                    );
                    if (pResponseParameters.getResponse().isSuccessful()) {
                        // Reloads mCurrentDirectory with fresh root-labelled parameters, so a
                        // delete or move made from search results returns the list to the folder
                        // view.
                        loadFilesAndFoldersList();
                    }
                }
                break;
            case FILE_UPLOAD:
            case CREATE_FOLDER:
                if (pResponseParameters.getResponse() != null) {
                    showAlertMessage(
                            pResponseParameters.getResponse().getStatusMessage(getActivity()),
                            pResponseParameters.getResponse().isSuccessful()
                    );
                    if (pResponseParameters.getResponse().isSuccessful()) {
                        // Reuses the request's parameters and shows a refreshing message while the
                        // current folder is listed again.
                        mFileService.localFileAndFolderList(getCurrentDirectory(), getString(R.string.refreshing_dir_msg),
                                pResponseParameters, RequestKeys.LOCAL_FILE_AND_FOLDER_LIST).execute(true);
                    }
                }
                break;
            case RENAME_FILE:
            case RENAME_FOLDER:
                if (pResponseParameters.getResponse() != null) {
                    showAlertMessage(
                            pResponseParameters.getResponse().getStatusMessage(getActivity()),
                            pResponseParameters.getResponse().isSuccessful()
                    );
                    if (pResponseParameters.getResponse().isSuccessful()) {
                        // A rename made from search results reruns the stored query in the current
                        // directory with a null team argument, so the renamed entry shows again
                        // among the results.
                        if (mInSearchMode) {
                            mFileService.searchFileAndFolder(getCurrentDirectory(), mSearchQuery, null).execute(true);
                        } else {
                            mFileService.localFileAndFolderList(getCurrentDirectory(), getString(R.string.refreshing_dir_msg),
                                    pResponseParameters, RequestKeys.LOCAL_FILE_AND_FOLDER_LIST).execute(true);
                        }

                    }
                }
                break;
            case COPY_FILE:
            case COPY_FOLDER:
                if (pResponseParameters.getResponse() != null) {
                    showAlertMessage(
                            pResponseParameters.getResponse().getStatusMessage(getActivity()),
                            pResponseParameters.getResponse().isSuccessful()
                    );
                    if (pResponseParameters.getResponse().isSuccessful()) {
                        mFileService.localFileAndFolderList(getCurrentDirectory(), getString(R.string.refreshing_dir_msg),
                                pResponseParameters, RequestKeys.LOCAL_FILE_AND_FOLDER_LIST).execute(true);
                    }
                }
                break;
            case FILE_PREVIEW:
                try {
                    ServerResponse serverResponse = new ServerResponse(value);
                    // A failed status shows the server's message, and no preview is opened.
                    if (serverResponse.isSuccessful()) {
                        // The body is parsed a second time as raw JSON to read "Link". If the key
                        // is missing, getString throws and the catch below shows the preview
                        // failure.
                        JSONObject object = new JSONObject(value);
                        String previewLink = object.getString("Link");
                        Logger.d(TAG, "Preview Link: " + previewLink);
                        // File type codes as returned by FileUtils.getFileType
                        switch (FileUtils.getFileType(previewLink)) {
                            // Each recognised type opens a preview activity and passes the link
                            // under BasePreviewActivity.KEY_PREVIEW_LINK. A code that matches no
                            // case opens nothing and shows no alert.
                            case FileUtils.UNKNOWN:
                                showAlertMessage(getString(R.string.preview_failed_msg), false);
                                break;
                            case FileUtils.IMAGE:
                                Intent imagePreview = new Intent(getActivity(), ImagePreviewActivity.class);
                                imagePreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(imagePreview);
                                break;
                            case FileUtils.AUDIO:
                                Intent audioPreview = new Intent(getActivity(), AudioPreviewActivity.class);
                                audioPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(audioPreview);
                                break;
                            case FileUtils.PDF:
                                Intent pdfPreview = new Intent(getActivity(), PDFViewActivity.class);
                                pdfPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(pdfPreview);
                                break;
                            case FileUtils.EXCEL:
                                Intent excelPreview = new Intent(getActivity(), ExcelPreviewActivity.class);
                                excelPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(excelPreview);
                                break;
                            case FileUtils.WORD:
                                Intent wordPreview = new Intent(getActivity(), ExcelPreviewActivity.class);
                                wordPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(wordPreview);
                                break;
                            case FileUtils.POWER_POINT:
                                Intent powerPointPreview = new Intent(getActivity(), PowerPointPreview.class);
                                powerPointPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(powerPointPreview);
                                break;
                            case FileUtils.VIDEO:
                                Intent videoPreview = new Intent(getActivity(), VideoPreviewActivityNew.class);
                                videoPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(videoPreview);
                                break;
                        }
                    } else {
                        showAlertMessage(serverResponse.getStatusMessage(getActivity()), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(getString(R.string.preview_failed_msg), false);
                }
                break;
        }
    }


    /**
     * Turns a JSON array body into the list. A null parse result, which Gson returns for an empty
     * body, or an empty array shows the empty view and leaves the previous adapter attached but
     * hidden. Malformed JSON makes Gson throw, and the exception leaves the calling
     * onReceiveValue.
     */
    private void setupAdapter(String value) {
        FolderResponse[] response = Utils.getGsonInstance().fromJson(value, FolderResponse[].class);
        if (response != null) {
            List<FolderResponse> list = new ArrayList<>();
            Collections.addAll(list, response);
            if (list.size() > 0) {
                hideEmptyView();
                // Each listing gets a new adapter rather than an update to the old one, so any
                // state held by the earlier adapter is dropped.
                mFoldersAdapter = new FileAndFoldersAdapter(getActivity(), list, false);
                mFoldersAdapter.setSwipeActionListener(this);
                mRecyclerView.setAdapter(mFoldersAdapter);
                // Clearing the flag here is why the SEARCH_FILE_AND_FOLDER case in the
                // two-argument callback sets it again after this call.
                mInSearchMode = false;
                // Runs after the adapter is attached, so the stored filter also applies to the
                // fresh list.
                applyFilter();
            } else {
                showEmptyView();
            }
        } else {
            showEmptyView();
        }
    }

    /**
     * Shows the list and hides the empty placeholder; showEmptyView below does the reverse, so
     * exactly one of the two is visible.
     */
    private void hideEmptyView() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }


    /**
     * Moves to the given path, the folder's own path as the server sends it (a search result may
     * lie anywhere below the current directory).
     */
    private void setCurrentDirectory(String folderPath) {
        mCurrentDirectory = folderPath;

        // Rebuilds the breadcrumb items for the new path; this does nothing until onResume has
        // attached a listener.
        notifyDirectoryChange();
    }


    public String getCurrentDirectory() {
        Logger.d(TAG, "getCurrentDirectory: " + mCurrentDirectory);
        return mCurrentDirectory;
    }


    @Override
    public void onReceiveError(String error, RequestKeys requestKey) throws Exception {
        Logger.d(TAG, "onReceiveError: " + error);
    }

    @Override
    public void onFolderViewClicked(FolderResponse lResponse, int position) {
        if (lResponse.isFolder()) {
            Logger.d(TAG, "onFolderViewClicked, it is a directory");
            String lCurrentDirectory = getCurrentDirectory();
            String lFolderName = lResponse.getFileName();
            String folderPath;
            // The folder path sent by the server wins. Otherwise the name is joined to the current
            // directory: current "docs" and folder "x" give "docs/x", and at the root the result
            // is just "x".
            if (!Utils.checkIsNullString(lResponse.getFolderPath())) {
                folderPath = lResponse.getFolderPath();
            } else {
                if (lCurrentDirectory.isEmpty()) {
                    folderPath = lFolderName;
                } else {
                    folderPath = lCurrentDirectory + "/" + lFolderName;
                }
            }

            // These parameters are built from the item and carry the new folder as their file
            // location, so the listing result is tied to the folder that was opened.
            ResponseParameters responseParameters = getResponseParameters(lResponse);
            responseParameters.setFileLocation(
                    new FileLocationBuilder()
                            .setLocation(folderPath)
                            .setName(lFolderName)
                            .setAdapterType(AdapterType.FOLDER)
                            .build()
            );

            mFileService.localFileAndFolderList(
                    folderPath,
                    null,
                    responseParameters,
                    RequestKeys.LOCAL_FILE_AND_FOLDER_LIST
            ).execute(true);

            // The path is advanced only after the listing request is queued, to the folder listed.
            setCurrentDirectory(folderPath);

        } else {
            Logger.d(TAG, "Selected folder response is a file, opening preview");
            ResponseParameters responseParameters = getResponseParameters(lResponse);


            // The preview path is the current directory unless the item carries its own path, as
            // search results can lie deeper than the current level.
            String path = mCurrentDirectory;
            if (lResponse.getPath() != null) {
                path = lResponse.getPath();
            }

            mFileService.previewFile(
                    path,
                    responseParameters,
                    RequestKeys.FILE_PREVIEW
            ).execute(true);
        }
    }

    @Override
    public void onFolderItemCopyClicked(final FolderResponse folderResponse, int position) {
        ResponseParameters responseParameters = getResponseParameters(folderResponse);
        responseParameters.setPath(getItemDirectory(folderResponse));
        // The request key chooses which result case in the callback reports the copy and refreshes
        // the list.
        responseParameters.setRequestKeys(folderResponse.isFolder() ? RequestKeys.COPY_FOLDER : RequestKeys.COPY_FILE);

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.setCurrentDirectory(mCurrentDirectory);
        dialog.handleFileExplorer(responseParameters);
    }

    /**
     * The folder the item lies in: its own path when the server sent one (a search result can lie
     * deeper than the current directory), else the current directory.
     */
    private String getItemDirectory(FolderResponse folderResponse) {
        return folderResponse.getPath() != null ? folderResponse.getPath() : mCurrentDirectory;
    }

    @NonNull
    private ResponseParameters getResponseParameters(FolderResponse folderResponse) {
        ResponseParameters responseParameters = new ResponseParameters();
        responseParameters.setPath(folderResponse.getPath());
        responseParameters.setFileName(folderResponse.getFileName());
        responseParameters.setFolderName(folderResponse.getFileName());
        responseParameters.setNewFolderName(folderResponse.getFileName());
        responseParameters.setNewFileName(folderResponse.getFileName());
        responseParameters.setViewType(mViewType);
        return responseParameters;
    }

    @Override
    public void onFolderItemDeleteClicked(FolderResponse folderResponse, int position) {
        ResponseParameters responseParameters = getResponseParameters(folderResponse);
        responseParameters.setPath(getItemDirectory(folderResponse));
        // The list position goes with the delete request in the parameters the dialog receives.
        responseParameters.setPosition(position);
        responseParameters.setRequestKeys(folderResponse.isFolder() ? RequestKeys.DELETE_FOLDER : RequestKeys.DELETE_FILE);

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        if (folderResponse.isFolder()) {
            dialog.openDeleteFolderDialog(responseParameters);
        } else {
            dialog.openDeleteFileDialog(responseParameters);
        }
    }

    @Override
    public void onFolderItemDownloadClicked(final FolderResponse folderResponse, int position) {
        if (hasStoragePermission()) {
            DownloadDialog.newInstance(FolderResponseWrapper.wrap(folderResponse))
                    .show(getFragmentManager(), DownloadDialog.class.getSimpleName());
        } else {
            mPendingDownload = folderResponse;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_CODE);
        }
    }

    /**
     * True only when the storage write permission is already granted.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onFolderItemEmailClicked(final FolderResponse folderResponse, int position) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            openEmailDialog(folderResponse);
        } else {
            mPendingEmail = folderResponse;
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_CODE);
        }
    }

    /**
     * Builds SEND_MAIL parameters for the item's own folder with an empty team GUID. The result
     * comes back through the SEND_MAIL case of the two-argument callback.
     */
    private void openEmailDialog(FolderResponse folderResponse) {
        ResponseParameters responseParameters = getResponseParameters(folderResponse);
        responseParameters.setRequestKeys(RequestKeys.SEND_MAIL);
        responseParameters.setPath(getItemDirectory(folderResponse));
        responseParameters.setTeamGuid("");

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.openEmailDialog(responseParameters);
    }

    @Override
    public void onFolderItemInfoClicked(final FolderResponse folderResponse, int position) {
        List<DialogListViewItem> lItems = new ArrayList<>();

        lItems.add(new DialogListViewItem(R.drawable.upload_icon_active, getString(R.string.info_dialog_export)));
        lItems.add(new DialogListViewItem(R.drawable.scan_icon_active, getString(R.string.info_dialog_save_scan)));
        lItems.add(new DialogListViewItem(R.drawable.rename_icon_active, getString(R.string.info_dialog_rename)));
        lItems.add(new DialogListViewItem(R.drawable.file_move, getString(R.string.info_dialog_move)));
        lItems.add(new DialogListViewItem(R.drawable.copy_icon_active, getString(R.string.info_dialog_copy)));
        lItems.add(new DialogListViewItem(R.drawable.delete_icon_active, getString(R.string.info_dialog_delete)));
        lItems.add(new DialogListViewItem(R.drawable.download_icon_active, getString(R.string.info_dialog_download)));
        lItems.add(new DialogListViewItem(R.drawable.email_icon_active, getString(R.string.info_dialog_email)));
        lItems.add(new DialogListViewItem(R.drawable.share_with_team, getString(R.string.info_dialog_share_team)));
        lItems.add(new DialogListViewItem(R.drawable.share_with_user, getString(R.string.info_dialog_share_user)));


        // The adapter is cleared before the items are added, so the dialog shows exactly the ten
        // entries built above.
        DialogListViewArrayAdapter adapter = new DialogListViewArrayAdapter(getActivity(), R.layout.dialog_list_view_item);
        BaseDialogListView lDialog = new BaseDialogListView<>(getActivity(), adapter);
        lDialog.setHeaderText(getString(R.string.info_title));
        lDialog.setListViewHeaderVisible(false);
        lDialog.setHeaderInvisible();
        lDialog.setVisibleOkButton(false);
        adapter.clear();
        adapter.addAll(lItems);
        lDialog.show();
    }

    @Override
    public void onFolderItemMoveClicked(FolderResponse lResponse, int position) {
        ResponseParameters responseParameters = getResponseParameters(lResponse);
        responseParameters.setRequestKeys(lResponse.isFolder() ? RequestKeys.MOVE_FOLDER : RequestKeys.MOVE_FILE);
        responseParameters.setPath(getItemDirectory(lResponse));

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.handleFileExplorer(responseParameters);
    }

    @Override
    public void onFolderItemRenameClicked(FolderResponse folderResponse, int position) {
        ResponseParameters responseParameters = getResponseParameters(folderResponse);
        responseParameters.setPath(mCurrentDirectory);

        Logger.d(TAG, "mCurrentDirectory: " + mCurrentDirectory + " FolderPath: " + folderResponse.getPath());

        if (folderResponse.getPath() != null) {
            responseParameters.setPath(folderResponse.getPath());
        }

        responseParameters.setRequestKeys(folderResponse.isFolder() ? RequestKeys.RENAME_FOLDER : RequestKeys.RENAME_FILE);

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        if (folderResponse.isFolder()) {
            dialog.openRenameFolderDialog(responseParameters);
        } else {
            dialog.openRenameFileDialog(responseParameters);
        }
    }

    @Override
    public void onFolderItemShareWithTeamClicked(FolderResponse folderResponse, int position) {
        ResponseParameters lResponseParameters = getResponseParameters(folderResponse);
        lResponseParameters.setRequestKeys(folderResponse.isFolder() ? RequestKeys.SHARE_FOLDER_WITH_TEAM : RequestKeys.SHARE_FILE_WITH_TEAM);

        Logger.d(TAG, "mCurrentDirectory: " + mCurrentDirectory);
        lResponseParameters.setPath(getItemDirectory(folderResponse));

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.openTeamDialog(lResponseParameters);
    }

    @Override
    public void onFolderItemShareWithUserClicked(FolderResponse folderResponse, int position) {
        ResponseParameters lResponseParameters = getResponseParameters(folderResponse);
        lResponseParameters.setRequestKeys(folderResponse.isFolder() ? RequestKeys.SHARE_FOLDER_WITH_USER : RequestKeys.SHARE_FILE_WITH_USER);

        Logger.d(TAG, "mCurrentDirectory: " + mCurrentDirectory);
        lResponseParameters.setPath(getItemDirectory(folderResponse));

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.openUserDialog(lResponseParameters);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The length check covers a cancelled prompt, which Android reports with an empty results
        // array.
        if (requestCode == REQUEST_CONTACTS_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "Permission granted");
            if (mPendingEmail != null) {
                openEmailDialog(mPendingEmail);
            }
        } else if (requestCode == REQUEST_STORAGE_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mPendingDownload != null) {
                DownloadDialog.newInstance(FolderResponseWrapper.wrap(mPendingDownload))
                        .show(getFragmentManager(), DownloadDialog.class.getSimpleName());
            }
        } else {
            // Denials of either permission and any other request code end here with a snackbar.
            Logger.d(TAG, "Permission denied");
            showSnackBar(getString(R.string.permission_denied_msg));
        }
    }

    /**
     * Drops the last path segment: "a/b/c" becomes "a/b" and "a" becomes "". At the root the path
     * stays empty, but the breadcrumb and the listing are still refreshed.
     */
    public void goBack() {
        try {
            Logger.d(TAG, "mCurrentDir: " + mCurrentDirectory);
            if (mCurrentDirectory.length() != 0) {
                if (mCurrentDirectory.contains("/")) {
                    mCurrentDirectory = mCurrentDirectory.substring(0, mCurrentDirectory.lastIndexOf("/"));
                } else {
                    mCurrentDirectory = "";
                }
                Logger.d(TAG, "parentDir: " + mCurrentDirectory);
            }

            notifyDirectoryChange();
            loadFilesAndFoldersList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the inherited mNavItems list from the current path and passes it to the listener.
     * Each item carries its cumulative path, so clicking it through onClick goes straight to that
     * level.
     */
    private void notifyDirectoryChange() {
        if (mCurrentDirChangeListener != null) {
            mNavItems.clear();
            FolderNavItem rootItem = new FolderNavItem(getActivity(), getString(R.string.my_folder_label), "");
            rootItem.setOnClickListener(this);
            mNavItems.add(rootItem);
            if (!mCurrentDirectory.equals("")) {
                // For "a/b", the items are the root with path "", then "a" with path "a", then "b"
                // with path "a/b", which is highlighted as the current level.
                String[] paths = mCurrentDirectory.split("/");
                Logger.d(TAG, "Total dirs: " + paths.length + " " + Arrays.toString(paths));
                String currentPath = "";
                for (int i = 0; i < paths.length; i++) {
                    if (currentPath.length() == 0) {
                        currentPath = currentPath + paths[i];
                    } else {
                        currentPath = currentPath + "/" + paths[i];
                    }

                    FolderNavItem item = new FolderNavItem(getActivity(), paths[i], currentPath);
                    item.setOnClickListener(this);
                    if (i + 1 == paths.length) {
                        item.setTextColor(R.color.app_main_color);
                    }
                    mNavItems.add(item);
                    Logger.d(TAG, "currentPath: " + currentPath);
                }
            } else {
                // At the root, the root item itself is highlighted because no deeper items exist.
                rootItem.setTextColor(R.color.app_main_color);
            }
            mCurrentDirChangeListener.onCurrentDirectoryChanged(mNavItems);
        }
    }


    @Override
    public void createFolder() {
        ResponseParameters lResponseParameters = new ResponseParameters();
        lResponseParameters.setPath(getCurrentDirectory());
        lResponseParameters.setRequestKeys(RequestKeys.CREATE_FOLDER);
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.openCreateFolderDialog(lResponseParameters);
    }


    @Override
    public void startFilter() {
        Logger.d(TAG, "Starting filter...");
        if (getActivity() == null) {
            Logger.d(TAG, "Activity is null");
        } else {
            Logger.d(TAG, "Is attached to an activity.");
        }

        Logger.d(TAG, "isAdded: " + isAdded());
        Logger.d(TAG, "isResumed: " + isResumed());
        NewAppDialog dialog = new NewAppDialog(getContext(), this);
        dialog.openFolderFilterDialog(this);
    }


    @Override
    public void startSearch() {
        openSearchDialog(getCurrentDirectory(), null);
    }


    @Override
    public void goToDirectory(FolderNavItem item) {
        try {
            mCurrentDirectory = item.getPath();
            Logger.d(TAG, "mCurrentDir: " + mCurrentDirectory);
            notifyDirectoryChange();
            loadFilesAndFoldersList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<FolderNavItem> getNavItems() {
        if (mNavItems.size() == 0) {
            FolderNavItem rootItem = getRootNavItem();
            rootItem.setTextColor(R.color.app_main_color);
            mNavItems.add(rootItem);
        }
        return mNavItems;
    }

    @Override
    public String getNavTitle(Context context) {
        return context.getString(R.string.nav_heading_my_folder);
    }

    /**
     * Root item with path "" and this fragment as its click listener, matching the root that
     * notifyDirectoryChange builds.
     */
    private FolderNavItem getRootNavItem() {
        FolderNavItem rootItem = new FolderNavItem(getActivity(), getString(R.string.my_folder_label), "");
        rootItem.setOnClickListener(this);
        return rootItem;
    }

        /**
         * The OK handler stores the typed query in mSearchQuery before sending the request, so a
         * later successful rename can rerun the same search.
         */
        public void openSearchDialog(final String currentDirectory, final String teamGUID) {
            BaseDialog lDialog = new BaseDialog(getActivity(), R.layout.dialog_template);
            lDialog.setHeaderText(getActivity().getString(R.string.search_title));
            lDialog.setContentLayout(R.layout.dialog_input_text);
            final TextInputEditText lEditText = (TextInputEditText) lDialog.findViewById(R.id.dialog_input_text);
            lEditText.setHint(getActivity().getString(R.string.search_hint));
            lDialog.setOkButtonActionListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.d("openSearchDialog", "Search initiated in " + currentDirectory);
                    mSearchQuery = lEditText.getText().toString();
                    mFileService.searchFileAndFolder(currentDirectory, mSearchQuery, teamGUID).execute(true);
                    // The dialog is dismissed right after the request is sent; the results arrive
                    // later through the callbacks.
                    lDialog.dismiss();
                }
            });
            lDialog.show();
        }

    @Override
    public void onClick(View view) {
        if (view instanceof FolderNavItem) {
            goToDirectory((FolderNavItem) view);
        } else {
            switch (view.getId()) {
                case R.id.close_button:
                    // Hides the upload panel only when it is visible.
                    if (mUploadContainer.getVisibility() == View.VISIBLE) {
                        mUploadContainer.setVisibility(View.GONE);
                    }
                    break;
                // Lists the files saved in the public Downloads "ROKH" folder and opens them in a
                // dialog. When the folder is missing or empty, an alert is shown instead.
                case R.id.header_menu:
                    mSwipeRefreshLayout.setRefreshing(false);
                    List<File> downloadedFiles = new ArrayList<>();
                    String rokhDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            + File.separator
                            + "ROKH";
                    File rokhDir = new File(rokhDirPath);
                    if (rokhDir.isDirectory()) {
                        File[] rokhFiles = rokhDir.listFiles();
                        // listFiles returns null on an I/O error, and the check here turns that
                        // case into an empty list.
                        if (rokhFiles != null) {
                            Collections.addAll(downloadedFiles, rokhFiles);
                        }
                    }
                    if (downloadedFiles.size() > 0) {
                        DownloadedFilesDialog.newInstance()
                                       .setDownloads(downloadedFiles)
                                       .show(getFragmentManager(), DownloadedFilesDialog.class.getSimpleName());
                    } else {
                        showAlertMessage(getString(R.string.empty_list_message), false);
                    }

                    break;
            }
        }
    }

    @Override
    public void onDirectoryListingUpdated(String directoryPath) {
        if (isAdded()) {
            loadFilesAndFoldersList();
        }
    }


    /**
     * Implemented by the host activity, which gets the full breadcrumb list every time the
     * directory changes.
     */
    public interface CurrentDirChangeListener {
        void onCurrentDirectoryChanged(List<FolderNavItem> navItems);
    }


    /**
     * Every gesture callback returns false or does nothing, so touch handling stays with the list
     * and the refresh layout.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onFilterSelected(FilterType filterType) {
        mFilterType = filterType;
        applyFilter();
    }

    /**
     * Does nothing until both an adapter and a filter exist. A filter chosen before the first
     * listing waits here and is applied by setupAdapter.
     */
    private void applyFilter() {
        if ((mFoldersAdapter != null) && (mFilterType != null)) {
            mFoldersAdapter.applyFilter(mFilterType);
        }
    }
}
