/*
 * Lists the user's teams and, once a team is chosen, that team's files and folders, in one
 * RecyclerView that switches between a TeamsAdapter and a FileAndFoldersAdapter. Requests go out
 * through TeamService and FileService, both built with this fragment as the callback. Their
 * replies come back to the two onReceiveValue overloads, which switch on the RequestKeys value to
 * rebuild the list, show the server's status message or open a preview screen. Where the user is
 * kept in mCurrentTeam plus mCurrentDirectory, a "/"-joined path inside the team that is "" at the
 * team root. goToDirectory, goBack and folder taps change these two fields, and
 * notifyDirectoryChange then rebuilds the breadcrumb items and passes them to the hosting
 * activity. The chosen filter is kept and applied again each time a non-empty list installs a new
 * adapter.
 */
package com.teldelio.khanbi.teams;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
import com.teldelio.khanbi.entities.TeamResponse;
import com.teldelio.khanbi.files_folders.FileAndFolderSwipeActionListener;
import com.teldelio.khanbi.files_folders.FileAndFoldersAdapter;
import com.teldelio.khanbi.files_folders.FilesAndFoldersFragment;
import com.teldelio.khanbi.folder_navigation.FolderNavItem;
import com.teldelio.khanbi.interfaces.DirectoryChangeListener;
import com.teldelio.khanbi.interfaces.FilterListener;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.previews.AudioPreviewActivity;
import com.teldelio.khanbi.previews.BasePreviewActivity;
import com.teldelio.khanbi.previews.ExcelPreviewActivity;
import com.teldelio.khanbi.previews.ImagePreviewActivity;
import com.teldelio.khanbi.previews.PdfPreviewActivity;
import com.teldelio.khanbi.previews.PowerPointPreview;
import com.teldelio.khanbi.previews.VideoPreviewActivityNew;
import com.teldelio.khanbi.reside_menu.ResideMenuActivity;
import com.teldelio.khanbi.service.FileService;
import com.teldelio.khanbi.service.TeamService;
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
 * One object serves as the callback for service replies, for swipe actions on team rows and file
 * rows, for clicks on breadcrumb items and the list header, for the filter dialog and for
 * directory listing updates.
 */
public class TeamsFragment extends BaseRokhFragment implements ValueCallback<String>,
        TeamSwipeActionListener,
        FileAndFolderSwipeActionListener,
        View.OnClickListener, FilterListener, DirectoryChangeListener {

    private static final String TAG = TeamsFragment.class.getSimpleName();
    /**
     * Request code for the READ_CONTACTS prompt. onRequestPermissionsResult matches it to resume
     * an email that was put on hold.
     */
    private static final int REQUEST_CONTACTS_CODE = 100;

    /**
     * The arguments bundle is empty, so every new instance starts at the team list and holds no
     * team or directory.
     */
    public static TeamsFragment newInstance() {

        Bundle args = new Bundle();

        TeamsFragment fragment = new TeamsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private TeamsAdapter mAdapter;
    private FileAndFoldersAdapter mFileAndFoldersAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * The team being browsed, or null while the team list is shown. loadTeams clears it.
     * createFolder and onFolderItemDownloadClicked read its GUID directly, so they rely on a team
     * being open.
     */
    private TeamResponse mCurrentTeam;
    private FileService mFileService;
    private TeamService mTeamService;
    /**
     * The path inside the current team, with segments joined by "/" and "" for the team root. It
     * is set to "" in onCreate and is never assigned null afterwards.
     */
    private String mCurrentDirectory;
    /**
     * The hosting activity, cast in onResume. While it is null, notifyDirectoryChange does
     * nothing, not even clearing mNavItems.
     */
    private FilesAndFoldersFragment.CurrentDirChangeListener
            mCurrentDirChangeListener;
    /**
     * True after a file listing reply, even an empty one, and false after a team list reply.
     * isInFileMode exposes it.
     */
    private boolean mInFileMode;
    private SuperSwipeRefreshLayout mSuperSwipeRefreshLayout;
    private RelativeLayout mEmptyView;
    /**
     * The last filter chosen. While it is null, applyFilter does nothing.
     */
    private FilterType mFilterType;

    /**
     * The item whose email action waited for the contacts permission. onRequestPermissionsResult
     * opens the email dialog for it once the permission is granted.
     */
    private FolderResponse mPendingEmail;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both services take this fragment as their callback, so their replies come back through
        // onReceiveValue and onReceiveError.
        mFileService = new FileService(getActivity(), this);
        mTeamService = new TeamService(getActivity(), this);

        // Starting with "" and file mode off puts the first screen at the team list, which goBack
        // treats as the top level.
        mCurrentDirectory = "";
        mInFileMode = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.teams_fragment_new, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mEmptyView = (RelativeLayout) view.findViewById(R.id.empty_view);

        // A scroll toward the end of the list by more than 5 pixels in one step stops the
        // pull-to-refresh indicator. The listener reads mSuperSwipeRefreshLayout only when it
        // runs, so assigning that field a few lines later is enough.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 5) {
                    mSuperSwipeRefreshLayout.setRefreshing(false);
                }
            }

        });
        mSuperSwipeRefreshLayout = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // The custom header carries the header_menu button, whose click goes to onClick and lists
        // the downloaded files.
        mSuperSwipeRefreshLayout.setHeaderView(createHeaderView(container));
        // The team list is requested each time the view is created. Its reply, GET_TEAM_LIST,
        // installs the TeamsAdapter through setupTeamsAdapter.
        loadTeams();
        return view;
    }

    private View createHeaderView(ViewGroup container) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.list_header, container, false);
        view.findViewById(R.id.header_menu).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws if the activity does not implement CurrentDirChangeListener. The
        // exception is caught, the field keeps its previous value, and no breadcrumbs are
        // published.
        try {
            mCurrentDirChangeListener = (FilesAndFoldersFragment.CurrentDirChangeListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TeamResponse getSelectedTeam() {
        return mCurrentTeam;
    }

    /**
     * Clears the open team and asks for the team list. Either onReceiveValue overload passes the
     * GET_TEAM_LIST reply to setupTeamsAdapter. mCurrentDirectory is left alone, so callers that
     * leave a team reset it themselves.
     */
    private void loadTeams() {
        if (mCurrentTeam != null) {
            mCurrentTeam = null;
        }
        ResponseParameters lParameters = new ResponseParameters();
        lParameters.setFileLocation(new FileLocationBuilder()
                .setName("My Team")
                .setLocation("")
                .setAdapterType(AdapterType.TEAM)
                .build());
        mTeamService.getTeamList(lParameters)
                .execute(true);
        // The search icon is hidden at the team list. requireSearch shows it again once a file
        // listing loads.
        dismissSearch();
    }

    /**
     * Handles replies that arrive as a bare string. Each team or share action parses the reply as
     * a ServerResponse and shows its status message. A successful create, delete or rename of a
     * team reloads the team list. When parsing throws, the raw reply text is shown as a failure
     * instead.
     */
    @Override
    public void onReceiveValue(String pValue, RequestKeys pRequestKey) throws Exception {
        Logger.d(TAG, "onReceiveValue 1: " + pValue + " Request: " + pRequestKey);
        switch (pRequestKey) {
            case CREATE_TEAM:
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                    if (response.isSuccessful()) {
                        loadTeams();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;

            case DELETE_TEAM:
                Logger.d(TAG, "Response matched: " + RequestKeys.DELETE_TEAM);
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                    if (response.isSuccessful()) {
                        loadTeams();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;

            // Adding or removing a team member shows the status only. The team list is not
            // reloaded, since its rows do not change.
            case ADD_TEAM_USER:
                Logger.d(TAG, "Response matched: " + RequestKeys.ADD_TEAM_USER);
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;

            case DELETE_TEAM_USER:
                Logger.d(TAG, "Response matched: " + RequestKeys.DELETE_TEAM_USER);
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;

            case RENAME_TEAM:
                Logger.d(TAG, "Response matched: " + RequestKeys.RENAME_TEAM);
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                    if (response.isSuccessful()) {
                        loadTeams();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;

            case GET_TEAM_LIST:
                setupTeamsAdapter(pValue);
                break;
            // In this branch a parse failure is only printed, and no message is shown.
            case SHARE_FILE_WITH_TEAM:
            case SHARE_FOLDER_WITH_TEAM:
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case SHARE_FILE_WITH_USER:
            case TEAM_SHARE_FILE_WITH_USER:
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;

            case SHARE_FOLDER_WITH_USER:
            case TEAM_SHARE_FOLDER_WITH_USER:
                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;
            case SEND_MAIL:
            case TEAM_SEND_MAIL:

                try {
                    ServerResponse response = new ServerResponse(pValue);
                    showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                    // The broadcast goes out whenever the reply parses, whatever its status, so
                    // receivers registered for ACTION_UPDATE_SHARED_LIST refresh after every mail
                    // attempt.
                    Intent updateShared = new Intent(SharedFragment.ACTION_UPDATE_SHARED_LIST);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateShared);
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;

            // Search results use the same file adapter as a folder listing, so the swipe actions
            // below also work on them.
            case SEARCH_FILE_AND_FOLDER:
                setupAdapter(pValue);
                break;
        }
    }

    /**
     * Parses the reply as a JSON array of teams. mInFileMode is cleared before parsing. If parsing
     * yields null, the previous adapter and views stay as they were. An empty array still installs
     * an empty TeamsAdapter and hides the empty view, unlike setupAdapter.
     */
    private void setupTeamsAdapter(String pValue) {
        mInFileMode = false;
        TeamResponse[] response = Utils.getGsonInstance().fromJson(pValue, TeamResponse[].class);
        if (response != null) {
            List<TeamResponse> list = new ArrayList<>();
            Collections.addAll(list, response);
            // Setting this fragment as the swipe listener routes row actions to the onTeam*Clicked
            // methods below.
            mAdapter = new TeamsAdapter(getActivity(), list);
            mAdapter.setSwipeActionListener(this);
            mRecyclerView.setAdapter(mAdapter);
            hideEmptyView();
            // A filter chosen earlier carries over to the new list.
            applyFilter();
        }
    }

    /**
     * Handles replies that come with their ResponseParameters, where the caller has already parsed
     * the server status into getResponse().
     */
    @Override
    public void onReceiveValue(String value, RequestKeys pRequestKey, ResponseParameters responseParameters)
            throws Exception {
        Logger.d(TAG, "onReceiveValue 2: " + value + " RequestKey: " + pRequestKey);
        switch (pRequestKey) {
            case GET_TEAM_LIST:
                setupTeamsAdapter(value);
                break;

            // After a successful team file operation, the current directory is listed again, so
            // the change shows up without leaving the folder.
            case TEAM_FILE_UPLOAD:
            case TEAM_CREATE_FOLDER:
            case TEAM_RENAME_FILE:
            case TEAM_DELETE_FILE:
            case TEAM_DELETE_FOLDER:
            case TEAM_RENAME_FOLDER:
            case TEAM_COPY_FILE:
            case TEAM_COPY_FOLDER:
            case TEAM_MOVE_FILE:
            case TEAM_MOVE_FOLDER:
                // A null parsed response means no status could be read, so the raw reply text is
                // shown as a failure and the list is left as it is.
                if (responseParameters.getResponse() != null) {
                    showAlertMessage(
                            responseParameters.getResponse().getStatusMessage(getActivity()),
                            responseParameters.getResponse().isSuccessful());
                    if (responseParameters.getResponse().isSuccessful()) {
                        loadFilesAndFoldersList();
                    }
                } else {
                    showAlertMessage(value, false);
                }

                break;


            // Personal file keys are handled the same way as the team keys above, also reloading
            // the team directory that is open.
            case DELETE_FILE:
            case DELETE_FOLDER:
            case MOVE_FILE:
            case MOVE_FOLDER:
                if (responseParameters.getResponse() != null) {
                    showAlertMessage(
                            responseParameters.getResponse().getStatusMessage(getActivity()),
                            responseParameters.getResponse().isSuccessful());
                    if (responseParameters.getResponse().isSuccessful()) {
                        loadFilesAndFoldersList();
                    }
                } else {
                    showAlertMessage(value, false);
                }
                break;
            case TEAM_LOCAL_FILE_AND_FOLDER_LIST:
                setupAdapter(value);
                break;
            case FILE_PREVIEW:
                try {
                    ServerResponse serverResponse = new ServerResponse(value);
                    if (serverResponse.isSuccessful()) {
                        // The preview link is read from the same JSON body as the status. Its file
                        // type selects the preview screen, with EXCEL and WORD both opening the
                        // spreadsheet preview. Types not listed open nothing.
                        String previewLink = new JSONObject(value).getString("Link");
                        Logger.d(TAG, "Preview Link: " + previewLink);
                        switch (FileUtils.getFileType(previewLink)) {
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
                                Intent pdfPreview = new Intent(getActivity(), PdfPreviewActivity.class);
                                pdfPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(pdfPreview);
                                break;

                            case FileUtils.EXCEL:
                            case FileUtils.WORD:
                                Intent excelPreview = new Intent(getActivity(), ExcelPreviewActivity.class);
                                excelPreview.putExtra(BasePreviewActivity.KEY_PREVIEW_LINK, previewLink);
                                startActivity(excelPreview);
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
                        // An unsuccessful status shows the server's message and opens no screen.
                        showAlertMessage(serverResponse.getStatusMessage(getActivity()), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply without a readable link opens nothing, so the failure is shown.
                    showAlertMessage(getString(R.string.preview_failed_msg), false);
                }
                break;
        }

    }

    /**
     * Parses a file and folder listing and enters file mode even when it is empty. For null or an
     * empty array, only the empty view is shown. The previous adapter stays attached behind it, so
     * startFilter, requiresSearch and applyFilter still see the previous adapter's type.
     */
    private void setupAdapter(String value) {
        mInFileMode = true;
        FolderResponse[] response = Utils.getGsonInstance().fromJson(value, FolderResponse[].class);
        if (response != null) {
            List<FolderResponse> list = new ArrayList<>();
            Collections.addAll(list, response);

            if (list.size() > 0) {
                hideEmptyView();
                mFileAndFoldersAdapter = new FileAndFoldersAdapter(getActivity(), list, true);
                // Setting this fragment as the swipe listener routes file row actions to the
                // onFolder*Clicked methods below.
                mFileAndFoldersAdapter.setSwipeActionListener(this);
                mRecyclerView.setAdapter(mFileAndFoldersAdapter);
                requireSearch();
                applyFilter();
            } else {
                showEmptyView();
            }
        } else {
            showEmptyView();
        }
    }

    /**
     * Exactly one of the list and the empty view is visible after this call or showEmptyView.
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
     * Requests the root listing of the given team. The name passed along is "" when the team's
     * GUID equals its folder name; for example, GUID "abc" and folder name "abc" give "". The path
     * comes from getCurrentDirectory(), so callers leave mCurrentDirectory at "" to get the team
     * root.
     */
    private void loadTeam(TeamResponse lTeamResponse) {
        String name = (lTeamResponse.getGuid().equals(lTeamResponse.getFolderName())) ?
                "" : lTeamResponse.getFolderName();
        ResponseParameters lResponseParameters = Utils.createResponseParameterFromFileLocation(new FileLocationBuilder()
                .setAdapterType(AdapterType.FOLDER)
                .setLocation("")
                .setName(name)
                .build());
        // The team GUID scopes the listing to this team. The reply key
        // TEAM_LOCAL_FILE_AND_FOLDER_LIST leads to setupAdapter.
        lResponseParameters.setTeamGuid(lTeamResponse.getGuid());
        new FileService(getActivity(), this)
                .localFileAndFolderList(getCurrentDirectory(),
                        null,
                        lResponseParameters,
                        RequestKeys.TEAM_LOCAL_FILE_AND_FOLDER_LIST)
                .execute(true);
    }

    public String getCurrentDirectory() {
        return mCurrentDirectory;
    }

    /**
     * Errors are only logged. No message is shown, and the list on screen stays unchanged.
     */
    @Override
    public void onReceiveError(String error, RequestKeys requestKey) throws Exception {
        Logger.d(TAG, "onReceiveValue 3");
    }

    /**
     * Prepares a folder creation in the current directory of the open team, so mCurrentTeam must
     * be non-null. Its key, TEAM_CREATE_FOLDER, is one the second onReceiveValue handles by
     * listing the directory again on success.
     */
    @Override
    public void createFolder() {
        ResponseParameters lResponseParameters = new ResponseParameters();
        lResponseParameters.setPath(getCurrentDirectory());
        lResponseParameters.setRequestKeys(RequestKeys.TEAM_CREATE_FOLDER);
        lResponseParameters.setTeamGuid(mCurrentTeam.getGuid());
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.openCreateFolderDialog(lResponseParameters);
    }

    /**
     * The dialog depends on which adapter is attached. With no adapter yet, nothing opens.
     */
    @Override
    public void startFilter() {
        if (mRecyclerView.getAdapter() instanceof TeamsAdapter) {
            NewAppDialog dialog = new NewAppDialog(getActivity(), this);
            dialog.openTeamFilterDialog(this);
        } else if (mRecyclerView.getAdapter() instanceof FileAndFoldersAdapter) {
            NewAppDialog dialog = new NewAppDialog(getActivity(), this);
            dialog.openFolderFilterDialog(this);
        }
    }

    /**
     * At the team list no team is open, so the search goes out with a null GUID and the current
     * directory "". Results come back as SEARCH_FILE_AND_FOLDER in the first onReceiveValue.
     */
    @Override
    public void startSearch() {
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        String teamGUID = null;
        if (mCurrentTeam != null) {
            teamGUID = mCurrentTeam.getGuid();
        }
        dialog.openSearchDialog(getCurrentDirectory(), teamGUID);
    }

    /**
     * Handles breadcrumb clicks in three cases. The root item has path "" and returns to the team
     * list. The team item's path is the team's folder name, as set in notifyDirectoryChange, and
     * opens the team root. Any other item opens its cumulative path.
     */
    @Override
    public void goToDirectory(FolderNavItem item) {
        try {
            if (item.getPath().equals("")) {
                mCurrentDirectory = "";
                loadTeams();
            } else if (mCurrentTeam != null && item.getPath().equals(mCurrentTeam.getFolderName())) {
                mCurrentDirectory = "";
                loadTeam(mCurrentTeam);
            } else {
                // Example: Path is Dir1/Dir2/Dir3, We select Dir2 to open it
                // Any other item already holds its full cumulative path, so it replaces
                // mCurrentDirectory outright rather than being appended.
                mCurrentDirectory = item.getPath();
                loadFilesAndFoldersList();
            }
            Logger.d(TAG, "mCurrentDir: " + mCurrentDirectory);
            // This runs after the branch above, so in the root case loadTeams has already cleared
            // mCurrentTeam and the breadcrumb is reduced to the root item.
            notifyDirectoryChange();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<FolderNavItem> getNavItems() {
        // mNavItems comes from the base class. When it is empty, it is seeded with a highlighted
        // root item, so the breadcrumb is never empty.
        if (mNavItems.size() == 0) {
            FolderNavItem rootItem = getRootNavItem();
            rootItem.setTextColor(R.color.app_main_color);
            mNavItems.add(rootItem);
        }
        return mNavItems;
    }

    @Override
    public String getNavTitle(Context context) {
        return context.getString(R.string.nav_heading_teams);
    }

    @Override
    public void onTeamViewClicked(TeamResponse team, int position) {
        // The team must be set before notifyDirectoryChange, which reads mCurrentTeam to add the
        // team item. Later file actions also read it for the GUID.
        mCurrentTeam = team;
        loadTeam(mCurrentTeam);
        notifyDirectoryChange();
    }

    @Override
    public void onTeamRenameClicked(TeamResponse team, int position) {
        Logger.d(TAG, "onTeamRenameClicked");
        // The current folder name becomes the hint of the rename field.
        openRenameTeamDialog(team.getFolderName(), team.getGuid());
    }

    @Override
    public void onTeamDeleteClicked(TeamResponse team, int position) {

        Logger.d(TAG, "onTeamDeleteClicked: GUID: " + team.getGuid());
        // Only the GUID is needed. A confirmed delete sends DELETE_TEAM, which reloads the list on
        // success.
        openDeleteTeamDialog(team.getGuid());
    }

    @Override
    public void onTeamAddUserClicked(TeamResponse team, int position) {
        Logger.d(TAG, "onTeamAddUserClicked");
        NewAppDialog appDialog = new NewAppDialog(getActivity(), this);
        appDialog.openAddTeamUserDialog(team.getGuid(), team.getFolderName());
    }

    @Override
    public void onTeamDeleteUserClicked(TeamResponse team, int position) {
        Logger.d(TAG, "onTeamDeleteUserClicked");
        NewAppDialog appDialog = new NewAppDialog(getActivity(), this);
        appDialog.openDeleteTeamUserDialog(team.getGuid(), team.getFolderName());
    }

    @Override
    public void onFolderViewClicked(FolderResponse lResponse, int position) {
        Logger.d(TAG, "onFolderViewClicked");
        if (lResponse.isFolder()) {
            Logger.d(TAG, "onFolderViewClicked, it is a directory");
            // The listing request is started first, and the local directory is set afterwards by
            // setCurrentDirectory. The two must describe the same folder.
            loadFilesInDir(lResponse);
            setCurrentDirectory(lResponse);
        } else {
            Logger.d(TAG, "Selected folder response is a file, opening preview");
            // Passing true adds the open team's GUID to the parameters.
            ResponseParameters responseParameters = getResponseParameters(lResponse, true);
            // Files are previewed rather than entered. The request goes out with the item's own
            // folder (a search result can lie deeper) and the team GUID from getResponseParameters.
            mFileService.previewFile(getItemDirectory(lResponse),
                    responseParameters,
                    RequestKeys.FILE_PREVIEW)
                    .execute(true);

        }
    }

    /**
     * Requests the listing of a tapped folder. The location is the server's folder path when
     * Utils.checkIsNullString reports one. Otherwise it is the current directory plus "/" plus the
     * name, or the name alone at the root. For example, current directory "Reports/Q1" and folder
     * "Invoices" give "Reports/Q1/Invoices". setCurrentDirectory computes the same value, so
     * mCurrentDirectory matches the listing shown.
     */
    private void loadFilesInDir(FolderResponse lResponse) {
        String lCurrentDirectory = getCurrentDirectory();
        String lFolderName = lResponse.getFileName();
        String lFolderLocation;
        if (!Utils.checkIsNullString(lResponse.getFolderPath())) {
            lFolderLocation = lResponse.getFolderPath();
        } else {
            lFolderLocation = lCurrentDirectory.isEmpty() ?
                    lFolderName :
                    lCurrentDirectory + "/" + lFolderName;
        }
        ResponseParameters responseParameters = getResponseParameters(lResponse, true);
        // This file location replaces the path taken from getResponseParameters as the place to
        // list.
        responseParameters.setFileLocation(new FileLocationBuilder()
                .setLocation(lFolderLocation)
                .setName(lFolderName)
                .setAdapterType(AdapterType.FOLDER)
                .build());
        mFileService.localFileAndFolderList(lFolderLocation,
                null,
                responseParameters,
                RequestKeys.TEAM_LOCAL_FILE_AND_FOLDER_LIST)
                .execute(true);
    }

    @Override
    public void onFolderItemCopyClicked(FolderResponse folderResponse, int position) {
        ResponseParameters responseParameters = getResponseParameters(folderResponse, true);
        responseParameters.setPath(getItemDirectory(folderResponse));
        // Folders and files use separate keys, and the reply handler accepts both and reloads the
        // listing on success.
        responseParameters.setRequestKeys(folderResponse.isFolder() ?
                RequestKeys.TEAM_COPY_FOLDER :
                RequestKeys.TEAM_COPY_FILE);

        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        // The copy dialog also receives mCurrentDirectory. The move handler below does not pass
        // it.
        dialog.setCurrentDirectory(mCurrentDirectory);
        dialog.handleFileExplorer(responseParameters);
    }

    @Override
    public void onFolderItemDeleteClicked(FolderResponse folderResponse, int position) {

        ResponseParameters responseParameters = getResponseParameters(folderResponse, true);
        responseParameters.setPath(getItemDirectory(folderResponse));
        // The row position travels with the request alongside the item's directory.
        responseParameters.setPosition(position);
        responseParameters.setRequestKeys(folderResponse.isFolder() ?
                RequestKeys.TEAM_DELETE_FOLDER :
                RequestKeys.TEAM_DELETE_FILE);
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        if (folderResponse.isFolder()) {
            dialog.openDeleteFolderDialog(responseParameters);
        } else {
            dialog.openDeleteFileDialog(responseParameters);
        }
    }

    @Override
    public void onFolderItemDownloadClicked(FolderResponse folderResponse, int position) {
        // The item is wrapped for the dialog. The team GUID comes from mCurrentTeam, so a team
        // must be open.
        DownloadDialog.newInstance(FolderResponseWrapper.wrap(folderResponse)).setTeamGuid(mCurrentTeam.getGuid())
                .show(getFragmentManager(), DownloadDialog.class.getSimpleName());
    }

    @Override
    public void onFolderItemEmailClicked(FolderResponse folderResponse, int position) {
        // Choosing recipients needs READ_CONTACTS. Without it, the item is kept in mPendingEmail
        // and the system prompt is shown. Its answer arrives in onRequestPermissionsResult with
        // REQUEST_CONTACTS_CODE.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            openEmailDialog(folderResponse);
        } else {
            mPendingEmail = folderResponse;
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_CODE);
        }
    }

    @Override
    public void onFolderItemInfoClicked(FolderResponse folderResponse, int position) {
        // Builds a fixed list of ten actions, each with an icon and a label, in the order shown
        // below.
        List<DialogListViewItem> lItems = new ArrayList<>();
        lItems.add(new DialogListViewItem(R.drawable.upload_icon_active,
                getString(R.string.info_dialog_export)));
        lItems.add(new DialogListViewItem(R.drawable.scan_icon_active,
                getString(R.string.info_dialog_save_scan)));
        lItems.add(new DialogListViewItem(R.drawable.rename_icon_active,
                getString(R.string.info_dialog_rename)));
        lItems.add(new DialogListViewItem(R.drawable.file_move,
                getString(R.string.info_dialog_move)));
        lItems.add(new DialogListViewItem(R.drawable.copy_icon_active,
                getString(R.string.info_dialog_copy)));
        lItems.add(new DialogListViewItem(R.drawable.delete_icon_active,
                getString(R.string.info_dialog_delete)));
        lItems.add(new DialogListViewItem(R.drawable.download_icon_active,
                getString(R.string.info_dialog_download)));
        lItems.add(new DialogListViewItem(R.drawable.email_icon_active,
                getString(R.string.info_dialog_email)));
        lItems.add(new DialogListViewItem(R.drawable.share_with_team,
                getString(R.string.info_dialog_share_team)));
        lItems.add(new DialogListViewItem(R.drawable.share_with_user,
                getString(R.string.info_dialog_share_user)));


        DialogListViewArrayAdapter adapter = new DialogListViewArrayAdapter(getActivity(),
                R.layout.dialog_list_view_item);
        BaseDialogListView lDialog = new BaseDialogListView<>(getActivity(), adapter);
        lDialog.setHeaderText(getString(R.string.info_title));
        lDialog.setListViewHeaderVisible(false);
        lDialog.setHeaderInvisible();
        lDialog.setVisibleOkButton(false);
        // Clearing before addAll makes the dialog show exactly these ten entries.
        adapter.clear();
        adapter.addAll(lItems);
        lDialog.show();
    }

    @Override
    public void onFolderItemMoveClicked(FolderResponse folderResponse, int position) {
        // Same fields as copy, with the move keys. Both keys are handled in the second
        // onReceiveValue, which reloads the listing on success.
        ResponseParameters responseParameters = getResponseParameters(folderResponse, true);
        responseParameters.setPath(getItemDirectory(folderResponse));
        responseParameters.setRequestKeys(folderResponse.isFolder() ?
                RequestKeys.TEAM_MOVE_FOLDER :
                RequestKeys.TEAM_MOVE_FILE);
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.handleFileExplorer(responseParameters);
    }

    @Override
    public void onFolderItemRenameClicked(FolderResponse folderResponse, int position) {
        // getResponseParameters has already set the new name to the current name. The rename
        // dialog receives it along with the item's directory.
        ResponseParameters responseParameters = getResponseParameters(folderResponse, true);
        responseParameters.setPath(getItemDirectory(folderResponse));
        responseParameters.setRequestKeys(folderResponse.isFolder() ?
                RequestKeys.TEAM_RENAME_FOLDER :
                RequestKeys.TEAM_RENAME_FILE);
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        if (folderResponse.isFolder()) {
            dialog.openRenameFolderDialog(responseParameters);
        } else {
            dialog.openRenameFileDialog(responseParameters);
        }
    }

    @Override
    public void onFolderItemShareWithTeamClicked(FolderResponse folderResponse, int position) {
    }

    @Override
    public void onFolderItemShareWithUserClicked(FolderResponse folderResponse, int position) {
        ResponseParameters lResponseParameters = getResponseParameters(folderResponse, true);
        lResponseParameters.setPath(getItemDirectory(folderResponse));
        // The team share keys send the team guid; the result arrives in the first onReceiveValue.
        lResponseParameters.setRequestKeys(folderResponse.isFolder() ?
                RequestKeys.TEAM_SHARE_FOLDER_WITH_USER :
                RequestKeys.TEAM_SHARE_FILE_WITH_USER);
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.openUserDialog(lResponseParameters);
    }

    /**
     * The folder the item lies in: its own path when the server sent one (a search result can lie
     * deeper than the current directory), else the current directory.
     */
    private String getItemDirectory(FolderResponse folderResponse) {
        // This reads getPath(), not the getFolderPath() value that getResponseParameters and
        // loadFilesInDir use.
        return folderResponse.getPath() != null ? folderResponse.getPath() : mCurrentDirectory;
    }

    /**
     * Builds the parameters common to every item action. The item's name is copied into all four
     * name fields, the path is its folder path (most callers then replace it with
     * getItemDirectory), and the view type comes from the base class. Every call in this class
     * passes true, so the GUID is left out only when no team is open.
     */
    @NonNull
    private ResponseParameters getResponseParameters(FolderResponse folderResponse,
                                                     boolean includeTeamGUID) {
        ResponseParameters responseParameters = new ResponseParameters();
        responseParameters.setPath(folderResponse.getFolderPath());
        responseParameters.setFileName(folderResponse.getFileName());
        responseParameters.setFolderName(folderResponse.getFileName());
        responseParameters.setNewFolderName(folderResponse.getFileName());
        responseParameters.setNewFileName(folderResponse.getFileName());
        responseParameters.setViewType(mViewType);
        if (includeTeamGUID && mCurrentTeam != null) {
            responseParameters.setTeamGuid(mCurrentTeam.getGuid());
            Logger.d(TAG, "TeamGUID set to : " + mCurrentTeam.getGuid());
        }
        return responseParameters;
    }

    /**
     * Moves to the folder's own path when the server sent one (a search result may lie deeper),
     * as loadFilesInDir lists it; else appends one segment with a "/" separator, except at the
     * root where the name becomes the whole path. It then refreshes the breadcrumb.
     */
    private void setCurrentDirectory(FolderResponse response) {
        if (!Utils.checkIsNullString(response.getFolderPath())) {
            mCurrentDirectory = response.getFolderPath();
        } else if (mCurrentDirectory.length() > 0) {
            // Example: current directory "Reports" and folder "Q1" give "Reports/Q1".
            mCurrentDirectory = mCurrentDirectory + "/" + response.getFileName();
        } else {
            mCurrentDirectory = response.getFileName();
        }
        notifyDirectoryChange();
    }

    /**
     * Email uses TEAM_SEND_MAIL. Its reply, in the first onReceiveValue, also sends the
     * shared-list update broadcast.
     */
    private void openEmailDialog(FolderResponse folderResponse) {
        ResponseParameters responseParameters = getResponseParameters(folderResponse, true);
        responseParameters.setRequestKeys(RequestKeys.TEAM_SEND_MAIL);
        NewAppDialog dialog = new NewAppDialog(getActivity(), this);
        dialog.openEmailDialog(responseParameters);
    }

    // Go back to the parent directory
    public boolean goBack() {
        // Returns false only at the top level, with no team and no directory, so the caller can
        // handle the back press itself. Every other case returns true, even when an exception is
        // caught. Example: "A/B" lists "A", "A" lists the team root, and "" with a team open
        // returns to the team list.
        try {
            if (mCurrentTeam == null && mCurrentDirectory.length() == 0) {
                return false;
            } else {
                Logger.d(TAG, "mCurrentDir: " + mCurrentDirectory);
                boolean atTeamRoot = mCurrentDirectory.length() == 0;
                if (!atTeamRoot) {
                    if (mCurrentDirectory.contains("/")) {
                        // Drops the last segment: "Reports/Q1/Invoices" becomes "Reports/Q1".
                        mCurrentDirectory = mCurrentDirectory.substring(0, mCurrentDirectory.lastIndexOf("/"));
                    } else {
                        mCurrentDirectory = "";
                    }
                    Logger.d(TAG, "parentDir: " + mCurrentDirectory);
                }
                // Only the team's root goes back to the team list (loadTeams also clears
                // mCurrentTeam); one back press from a team folder at depth one lists the team root.
                if (atTeamRoot) {
                    loadTeams();
                } else {
                    loadFilesAndFoldersList();
                }
                // The breadcrumb is rebuilt after loadTeams has cleared the team, as goToDirectory
                // does.
                notifyDirectoryChange();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Rebuilds the breadcrumb from scratch. It starts with the root item (path ""), then the team
     * item (path equal to the team's folder name), then one item per directory segment carrying
     * the cumulative path. Only the deepest item is highlighted. Example: team "Sales" and
     * directory "A/B" give Teams, Sales, A ("A") and B ("A/B"), with B highlighted.
     */
    private void notifyDirectoryChange() {
        if (mCurrentDirChangeListener != null) {
            mNavItems.clear();
            FolderNavItem rootItem = getRootNavItem();
            mNavItems.add(rootItem);
            FolderNavItem teamItem = null;
            if (mCurrentTeam != null) {
                teamItem = new FolderNavItem(getActivity(), mCurrentTeam.getFolderName(), mCurrentTeam.getFolderName());
                // Each item's click comes back to onClick, which passes it to goToDirectory.
                teamItem.setOnClickListener(this);
                mNavItems.add(teamItem);
            }


            // With no directory, the team item is highlighted when a team is open, and the root
            // item when none is.
            if (!mCurrentDirectory.equals("")) {
                String[] paths = mCurrentDirectory.split("/");
                Logger.d(TAG, "Total dirs: " + paths.length + " " + Arrays.toString(paths));
                String currentPath = "";

                for (int i = 0; i < paths.length; i++) {
                    if (currentPath.length() == 0) {
                        currentPath += paths[i];
                    } else {
                        currentPath += "/" + paths[i];
                    }
                    FolderNavItem item = new FolderNavItem(getActivity(), paths[i], currentPath);
                    item.setOnClickListener(this);
                    if (i + 1 == paths.length) {
                        item.setTextColor(R.color.app_main_color);
                    }
                    mNavItems.add(item);
                    Logger.d(TAG, "currentPath: " + currentPath);
                }
            } else if (mCurrentTeam != null && teamItem != null) {
                teamItem.setTextColor(R.color.app_main_color);
            } else {
                rootItem.setTextColor(R.color.app_main_color);
            }
            mCurrentDirChangeListener.onCurrentDirectoryChanged(mNavItems);
        }
    }

    @NonNull
    private FolderNavItem getRootNavItem() {
        // Path "" is the value goToDirectory treats as a return to the team list.
        FolderNavItem rootItem = new FolderNavItem(getActivity(), getString(R.string.teams), "");
        rootItem.setOnClickListener(this);
        return rootItem;
    }

    /**
     * Sends the name as given. The CREATE_TEAM reply shows its status and reloads the team list on
     * success.
     */
    public void createNewTeam(String teamName) {
        mTeamService.createTeam(teamName).execute(true);
    }

    public void openNewTeamDialog() {
        final BaseDialog lDialog = new BaseDialog(getActivity(), R.layout.dialog_template);
        lDialog.setHeaderText(getString(R.string.new_team_title));
        lDialog.setContentLayout(R.layout.dialog_input_text);
        final TextInputEditText lEditText = (TextInputEditText) lDialog.findViewById(R.id.dialog_input_text);
        lEditText.setHint(getString(R.string.new_team_hint));
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name shows a message instead of sending a request. The dialog closes in
                // both cases.
                if (lEditText.getText().length() > 0) {
                    mTeamService.createTeam(lEditText.getText().toString())
                            .execute(true);
                } else {
                    showAlertMessage(getString(R.string.enter_team_name_msg), false);
                }
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Lists mCurrentDirectory in the open team, scoped by its GUID when there is one. The reply
     * key TEAM_LOCAL_FILE_AND_FOLDER_LIST leads to setupAdapter. This is the shared reload after
     * successful file operations, back presses, breadcrumb clicks and listing updates.
     */
    private void loadFilesAndFoldersList() {
        ResponseParameters lParameters = new ResponseParameters();
        lParameters.setViewType(mViewType);
        if (mCurrentTeam != null) {
            lParameters.setTeamGuid(mCurrentTeam.getGuid());
            Logger.d(TAG, "TeamGUID set to : " + mCurrentTeam.getGuid());
        }
        lParameters.setFileLocation(new FileLocationBuilder()
                .setName("My Folder")
                .setLocation("")
                .setAdapterType(AdapterType.FOLDER)
                .build());
        mFileService.localFileAndFolderList(mCurrentDirectory,
                null,
                lParameters,
                RequestKeys.TEAM_LOCAL_FILE_AND_FOLDER_LIST)
                .execute(true);
        requireSearch();
    }

    private void requireSearch() {
        try {
            // The search icon belongs to the host activity. Any other host, or a null activity
            // once the fragment is detached, fails the instanceof test and nothing happens.
            if (getActivity() instanceof ResideMenuActivity) {
                ResideMenuActivity activity = (ResideMenuActivity) getActivity();
                activity.displaySearchIcon();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissSearch() {
        try {
            if (getActivity() instanceof ResideMenuActivity) {
                ResideMenuActivity activity = (ResideMenuActivity) getActivity();
                activity.hideSearchIcon();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before sending the delete. The DELETE_TEAM reply reloads the team list
     * on success.
     */
    public void openDeleteTeamDialog(final String pTeamGuid) {
        final BaseDialog lDialog = new BaseDialog(getActivity(), R.layout.dialog_template);
        lDialog.setContentLayout(R.layout.dialog_confirm);
        lDialog.setHeaderInvisible();
        lDialog.setOkButtonActionListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mTeamService.deleteTeam(pTeamGuid).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    public void openRenameTeamDialog(String pTeamName, final String pTeamGuid) {
        final BaseDialog lDialog = new BaseDialog(getActivity(), R.layout.dialog_template);
        lDialog.setHeaderText(getString(R.string.rename_title));
        lDialog.setContentLayout(R.layout.dialog_input_text);
        final TextInputEditText lEditText = (TextInputEditText) lDialog.findViewById(R.id.dialog_input_text);
        // The old name is only a hint, not prefilled text, so OK sends exactly what was typed.
        lEditText.setHint(pTeamName);
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTeamService.renameTeam(lEditText.getText().toString(), pTeamGuid).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, which Android gives when the prompt is interrupted, counts
        // as denied and shows the snackbar.
        if (requestCode == REQUEST_CONTACTS_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "Permission granted");
            if (mPendingEmail != null) {
                openEmailDialog(mPendingEmail);
            }
        } else {
            Logger.d(TAG, "Permission denied");
            showSnackBar(getString(R.string.permission_denied_msg));
        }
    }

    @Override
    public void onClick(View view) {
        // Breadcrumb items are views of type FolderNavItem, so they are told apart by type. The
        // header button is matched by its id.
        if (view instanceof FolderNavItem) {
            goToDirectory((FolderNavItem) view);
        } else {
            switch (view.getId()) {
                case R.id.header_menu:
                    mSuperSwipeRefreshLayout.setRefreshing(false);
                    List<File> downloadedFiles = new ArrayList<>();

                    // Downloads are looked for in a folder named ROKH under the public Downloads
                    // directory.
                    String rokhDirPath = Environment.getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_DOWNLOADS)
                            + File.separator + "ROKH";

                    File rokhDir = new File(rokhDirPath);

                    // Only the top-level entries are collected, since listFiles does not recurse.
                    // A missing folder leaves the list empty.
                    if (rokhDir.isDirectory()) {
                        // listFiles() returns null when the directory can't be read
                        File[] files = rokhDir.listFiles();
                        if (files != null) {
                            Collections.addAll(downloadedFiles, files);
                        }
                    }
                    // An empty or missing folder shows the empty-list message instead of the
                    // dialog.
                    if (downloadedFiles.size() > 0) {
                        DownloadedFilesDialog.newInstance().setDownloads(downloadedFiles)
                                .show(getFragmentManager(), DownloadedFilesDialog.class.getSimpleName());
                    } else {
                        showAlertMessage(getString(R.string.empty_list_message), false);
                    }
                    break;
            }
        }
    }

    public boolean requiresSearch() {
        // True whenever the file adapter is attached, including while the empty view hides it.
        return mRecyclerView != null &&
                mRecyclerView.getAdapter() != null &&
                mRecyclerView.getAdapter() instanceof FileAndFoldersAdapter;
    }

    @Override
    public void onFilterSelected(FilterType filterType) {
        // The filter is stored so that lists loaded later get it through applyFilter as well.
        mFilterType = filterType;
        applyFilter();
    }

    private void applyFilter() {
        if (mFilterType != null) {
            // mAdapter and mFileAndFoldersAdapter are assigned together with setAdapter, so the
            // field matching the attached adapter's type is the one on screen.
            if (mRecyclerView.getAdapter() instanceof TeamsAdapter) {
                mAdapter.applyFilter(mFilterType);
            } else if (mRecyclerView.getAdapter() instanceof FileAndFoldersAdapter) {
                mFileAndFoldersAdapter.applyFilter(mFilterType);
            }
        }
    }

    public boolean isInFileMode() {
        return mInFileMode;
    }

    @Override
    public void onDirectoryListingUpdated(String directoryPath) {
        // isAdded skips the reload while the fragment is detached, when getActivity would return
        // null. The given path is not used: the directory open here is listed instead.
        if (isAdded()) {
            loadFilesAndFoldersList();
        }
    }
}
