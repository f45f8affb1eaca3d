/*
 * Builds and shows the app's confirmation, text-input and list dialogs, and turns the user's
 * choices into requests on FileService, TeamService and UserService. Each service sends its reply
 * either to the caller's callback or to this object's onReceiveValue. onReceiveValue reads the
 * request key, parses the JSON reply with Gson and loads the items into one shared list adapter
 * through swap. It then opens the list dialog that matches the key. Copy and move dialogs browse
 * folders by tapping rows: FolderItemClickListener adds each tapped name to mCurrentDirectory and
 * requests a new listing, and that listing refills the same adapter.
 */
package com.teldelio.khanbi.dialogs;

import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.adapter.AsyncDownloader;
import com.teldelio.khanbi.adapter.TextChangedListener;
import com.teldelio.khanbi.base.FilterType;
import com.teldelio.khanbi.base.dialog.BaseDialog;
import com.teldelio.khanbi.base.dialog.BaseDialogListView;
import com.teldelio.khanbi.base.dialog.DialogListViewArrayAdapter;
import com.teldelio.khanbi.entities.FilterItem;
import com.teldelio.khanbi.entities.FolderResponse;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.entities.TeamResponse;
import com.teldelio.khanbi.entities.User;
import com.teldelio.khanbi.entities.UserEmail;
import com.teldelio.khanbi.interfaces.FilterListener;
import com.teldelio.khanbi.interfaces.ResponseObject;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.service.FileService;
import com.teldelio.khanbi.service.TeamService;
import com.teldelio.khanbi.service.UserService;
import com.teldelio.khanbi.shared.SharedAdapter;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens the app's dialogs and dispatches service responses to them by request key.
 */
public class NewAppDialog implements ValueCallback {

    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = NewAppDialog.class.getSimpleName();

    /**
     * Callback of the code that created this object. Services built with it report their results
     * there instead of to onReceiveValue.
     */
    private ValueCallback mMainCallback;

    private Context mContext;

    /**
     * Reports to the caller's callback. It sends the final operations (rename, delete, copy, move,
     * share, mail), whose results the caller handles.
     */
    private FileService mFileService;

    /**
     * Reports to this object, so replies to download requests reach onReceiveValue, where the
     * download cases start the downloader.
     */
    private FileService mLocalFileService;

    /**
     * Reports to this object. Team lists and team-member lists fetched with it come back to
     * onReceiveValue, which opens the matching selection dialog.
     */
    private TeamService mLocalTeamService;

    /**
     * Reports to the caller's callback. It is used for adding and removing team users once a user
     * has been picked.
     */
    private TeamService mParentTeamService;

    /**
     * Reports to this object. User lists fetched with it come back to onReceiveValue, which opens
     * the add-user or share-with-user dialog.
     */
    private UserService mUserService;

    /**
     * One adapter shared by every list dialog this class opens. Each swap replaces its whole
     * contents, so a list dialog shows whatever the most recent swap loaded.
     */
    private DialogListViewArrayAdapter mAdapter;

    /**
     * Folder path built by setCurrentDirectory from "/"-joined folder names. The empty string
     * means no folder has been chosen yet.
     */
    private String mCurrentDirectory = "";

    /**
     * Static field, so it keeps the last non-null file name passed to openEmailDialog across every
     * instance. The send button reads this field, not the parameters.
     */
    private static String mFileName;

    /**
     * Creates the list adapter and the services once. Each service gets either pMainCallback or
     * this object as its callback, as the field comments describe.
     */
    public NewAppDialog(Context pContext, ValueCallback pMainCallback) {
        mContext = pContext;
        mMainCallback = pMainCallback;
        mAdapter = new DialogListViewArrayAdapter(mContext, R.layout.dialog_list_view_item);
        mFileService = new FileService(mContext, mMainCallback);
        mLocalFileService = new FileService(mContext, this);
        mLocalTeamService = new TeamService(mContext, this);
        mParentTeamService = new TeamService(mContext, mMainCallback);
        mUserService = new UserService(mContext, this);
    }

    /**
     * The hint shows the current folder name. OK writes the typed text into the caller's
     * parameters as the new folder name, sends the rename through mFileService so the caller's
     * callback gets the result, and closes the dialog.
     */
    public void openRenameFolderDialog(final ResponseParameters pResponseParameters) {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setHeaderText(mContext.getString(R.string.rename_title));
        lDialog.setContentLayout(R.layout.dialog_input_text);
        final TextInputEditText lEditText = (TextInputEditText)lDialog.findViewById(R.id.dialog_input_text);
        lEditText.setHint(pResponseParameters.getFolderName());
        lEditText.requestFocus(lEditText.getText().length());
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This changes the caller's ResponseParameters object directly, so the caller sees
                // the new name in it afterwards.
                pResponseParameters.setNewFolderName(lEditText.getText().toString());
                mFileService.renameFolder(pResponseParameters).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Works the same way as the folder rename: the hint is the current file name, and OK stores
     * the typed text as the new file name and sends renameFile.
     */
    public void openRenameFileDialog(final ResponseParameters pResponseParameters) {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setHeaderText(mContext.getString(R.string.rename_title));
        lDialog.setContentLayout(R.layout.dialog_input_text);
        final TextInputEditText lEditText = (TextInputEditText)lDialog.findViewById(R.id.dialog_input_text);
        lEditText.setHint(pResponseParameters.getFileName());
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pResponseParameters.setNewFileName(lEditText.getText().toString());
                mFileService.renameFile(pResponseParameters).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Confirmation dialog with no header. The delete request is sent only when OK is pressed, and
     * any other way out of the dialog sends nothing.
     */
    public void openDeleteFolderDialog(final ResponseParameters pResponseParameters) {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setContentLayout(R.layout.dialog_confirm);
        lDialog.setHeaderInvisible();
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileService.deleteFolder(pResponseParameters).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Confirmation dialog for deleting a file. The request goes out only on OK, and its result
     * reaches the caller's callback.
     */
    public void openDeleteFileDialog(final ResponseParameters pResponseParameters) {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setContentLayout(R.layout.dialog_confirm);
        lDialog.setHeaderInvisible();
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileService.deleteFile(pResponseParameters).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Opens no dialog yet. It fetches the user list through mUserService with the ADD_TEAM_USER
     * key. When the reply arrives, onReceiveValue loads the users into the adapter and calls
     * handleAddTeamUserDialog, which reads the team guid and name carried here.
     */
    public void openAddTeamUserDialog(String pTeamGuid, String pTeamName) {
        ResponseParameters lResponseParameters = new ResponseParameters();
        lResponseParameters.setTeamGuid(pTeamGuid);
        lResponseParameters.setTeamName(pTeamName);
        lResponseParameters.setRequestKeys(RequestKeys.ADD_TEAM_USER);
        mUserService.getUsers(lResponseParameters).execute(true);
    }

    /**
     * Fetches the team's members through the team service that reports back here, keyed
     * DELETE_TEAM_USER. The team name is stored in the folder-name slot, and
     * handleDeleteTeamUserDialog reads it back from there for its list header.
     */
    public void openDeleteTeamUserDialog(final String pTeamGuid, final String pTeamName) {
        ResponseParameters lResponseParams = new ResponseParameters();
        lResponseParams.setRequestKeys(RequestKeys.DELETE_TEAM_USER);
        lResponseParams.setFolderName(pTeamName);
        lResponseParams.setTeamGuid(pTeamGuid);
        mLocalTeamService.getTeamUsers(pTeamGuid, lResponseParams).execute(true);
    }

    /**
     * Goes through mLocalFileService so the reply comes to onReceiveValue, where the FILE_DOWNLOAD
     * and TEAM_FILE_DOWNLOAD cases build a notification and start AsyncDownloader.
     */
    public void download(ResponseParameters pResponseParameters) {
        mLocalFileService.fileDownload(pResponseParameters).execute(true);
    }

    /**
     * Replaces the shared adapter's items and redraws them. Any open list dialog backed by
     * mAdapter shows the new items at once.
     */
    public void swap(List<ResponseObject> pResponseObjects) {
        mAdapter.clear();
        mAdapter.addAll(pResponseObjects);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called from onReceiveValue once a folder listing is in the adapter. Tapping a row goes down
     * into that folder through FolderItemClickListener. OK sets the target path to the directory
     * built so far and chooses the copy call by request key. For any other key, OK only closes the
     * dialog.
     */
    public void openCopyDialog(final ResponseParameters pResponseParameters) {
        final BaseDialogListView lDialog = openFileExplorer(mContext.getString(R.string.copy_title));
        AdapterView.OnItemClickListener lListener = new FolderItemClickListener(this, pResponseParameters);
        lDialog.getListView().setOnItemClickListener(lListener);

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCurrentDirectory() != null) {
                    pResponseParameters.setTargetPath(getCurrentDirectory());
                    RequestKeys lRequestKey = pResponseParameters.getRequestKeys();
                    // Example: key TEAM_COPY_FILE sends copyFile, and key COPY_FOLDER sends
                    // copyFolder. Both results reach the caller's callback.
                    if (lRequestKey == RequestKeys.COPY_FILE || lRequestKey == RequestKeys.TEAM_COPY_FILE) {
                        Logger.d(TAG, "Copying file to " + getCurrentDirectory());
                        mFileService.copyFile(pResponseParameters).execute(true);
                    } else if (lRequestKey == RequestKeys.COPY_FOLDER || lRequestKey == RequestKeys.TEAM_COPY_FOLDER){
                        Logger.d(TAG, "Copying folder to " + getCurrentDirectory());
                        mFileService.copyFolder(pResponseParameters).execute(true);
                    }
                }
                // The dialog closes whether or not a request was sent.
                lDialog.dismiss();
            }
        });

        lDialog.show();
    }

    /**
     * Works like openCopyDialog, except that OK sends moveFile or moveFolder depending on whether
     * the key is a file-move or folder-move key.
     */
    public void openMoveDialog(final ResponseParameters pResponseParameters) {
        final BaseDialogListView lDialog = openFileExplorer(mContext.getString(R.string.move_title));
        AdapterView.OnItemClickListener lListener = new FolderItemClickListener(this, pResponseParameters);
        lDialog.getListView().setOnItemClickListener(lListener);

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCurrentDirectory() != null) {
                    // The target is the path built by tapping folders. Example: tapping "Docs" and
                    // then "Work" gives "Docs/Work".
                    pResponseParameters.setTargetPath(getCurrentDirectory());
                    RequestKeys lRequestKey = pResponseParameters.getRequestKeys();
                    if (lRequestKey == RequestKeys.MOVE_FILE || lRequestKey == RequestKeys.TEAM_MOVE_FILE) {
                        mFileService.moveFile(pResponseParameters).execute(true);
                    } else if (lRequestKey == RequestKeys.MOVE_FOLDER || lRequestKey == RequestKeys.TEAM_MOVE_FOLDER) {
                        mFileService.moveFolder(pResponseParameters).execute(true);
                    }
                }
                lDialog.dismiss();
            }
        });

        lDialog.show();
    }

    /**
     * Asks for a new folder name. OK stores the typed text as the folder name in the caller's
     * parameters and sends createFolder through a new FileService that reports to the caller's
     * callback.
     */
    public void openCreateFolderDialog(final ResponseParameters pResponseParameters) {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setHeaderText(mContext.getString(R.string.create_folder));
        lDialog.setContentLayout(R.layout.dialog_input_text);
        final TextInputEditText lEditText = (TextInputEditText)lDialog.findViewById(R.id.dialog_input_text);
        lEditText.setHint(mContext.getString(R.string.new_folder_name_hint));
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String folderPath = pResponseParameters.getPath() + "," + lEditText.getText().toString();

                pResponseParameters.setFolderName(lEditText.getText().toString());

                new FileService(mContext, mMainCallback).createFolder(pResponseParameters).execute(true);

                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Loads five sort options into the shared adapter and uses single selection. If OK is pressed
     * with nothing selected, a toast appears and the dialog stays open. Otherwise the chosen
     * FilterType is passed to filterListener and the dialog closes.
     */
    public void openFolderFilterDialog(final FilterListener filterListener) {
        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        // false means single selection: tapping one option clears any other option, so getSelected
        // returns at most the tapped one.
        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, false);

        lDialog.getListView().setOnItemClickListener(lItemListener);

        lDialog.setHeaderText(mContext.getString(R.string.filter_heading));
        lDialog.setListViewHeaderVisible(false);

        List<FilterItem> lItems = new ArrayList<>();
        lItems.add(new FilterItem(mContext.getString(R.string.filter_none), FilterType.NONE));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_a_z), FilterType.ALPHABETICALLY_INCREASING));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_z_a), FilterType.ALPHABETICALLY_DECREASING));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_newest), FilterType.NEWEST));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_oldest), FilterType.OLDEST));

        // The FilterItem list is copied into a List<ResponseObject> because swap takes that type.
        // This works only because FilterItem is a ResponseObject.
        swap(new ArrayList<ResponseObject>(lItems));

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getSelected returns the first selected item, or null when nothing is selected.
                FilterItem lSelected = (FilterItem) lItemListener.getSelected();
                if (lSelected == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.no_filter_selected_msg), Toast.LENGTH_LONG).show();
                } else {
                    filterListener.onFilterSelected(lSelected.getFilterType());
                    lDialog.dismiss();
                }
            }
        });

        lDialog.show();
    }

    /**
     * Same flow as openFolderFilterDialog, but with only three options: none, A to Z and Z to A.
     * There are no newest or oldest choices.
     */
    public void openTeamFilterDialog(final FilterListener filterListener) {
        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, false);

        lDialog.getListView().setOnItemClickListener(lItemListener);

        lDialog.setHeaderText(mContext.getString(R.string.filter_heading));
        lDialog.setListViewHeaderVisible(false);

        List<FilterItem> lItems = new ArrayList<>();
        lItems.add(new FilterItem(mContext.getString(R.string.filter_none), FilterType.NONE));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_a_z), FilterType.ALPHABETICALLY_INCREASING));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_z_a), FilterType.ALPHABETICALLY_DECREASING));

        swap(new ArrayList<ResponseObject>(lItems));

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterItem lSelected = (FilterItem) lItemListener.getSelected();
                if (lSelected == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.no_filter_selected_msg), Toast.LENGTH_LONG).show();
                } else {
                    filterListener.onFilterSelected(lSelected.getFilterType());
                    lDialog.dismiss();
                }
            }
        });

        lDialog.show();
    }

    /**
     * Offers the same five options as the folder filter. Instead of notifying a listener, it
     * applies the chosen FilterType straight to the given SharedAdapter.
     */
    public void openSharedFilterDialog(final SharedAdapter adapter) {
        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, false);

        lDialog.getListView().setOnItemClickListener(lItemListener);

        lDialog.setHeaderText(mContext.getString(R.string.filter_heading));
        lDialog.setListViewHeaderVisible(false);

        List<FilterItem> lItems = new ArrayList<>();
        lItems.add(new FilterItem(mContext.getString(R.string.filter_none), FilterType.NONE));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_a_z), FilterType.ALPHABETICALLY_INCREASING));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_z_a), FilterType.ALPHABETICALLY_DECREASING));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_newest), FilterType.NEWEST));
        lItems.add(new FilterItem(mContext.getString(R.string.filter_oldest), FilterType.OLDEST));

        swap(new ArrayList<ResponseObject>(lItems));

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterItem lSelected = (FilterItem) lItemListener.getSelected();
                if (lSelected == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.no_filter_selected_msg), Toast.LENGTH_LONG).show();
                } else {
                    adapter.applyFilter(lSelected.getFilterType());
                    lDialog.dismiss();
                }
            }
        });

        lDialog.show();
    }

    /**
     * Confirmation dialog that deletes a shared folder by team guid through mFileService once OK
     * is pressed.
     */
    public void openDeleteSharedFolderDialog(final String pTeamGuid) {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setContentLayout(R.layout.dialog_confirm);
        lDialog.setHeaderInvisible();
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileService.deleteSharedFolder(pTeamGuid).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Sends the typed query, the given directory and the team guid to searchFileAndFolder through
     * a new FileService. The results go to the caller's callback, not to this object.
     */
    public void openSearchDialog(final String currentDirectory, final String teamGUID) {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setHeaderText(mContext.getString(R.string.search_title));
        lDialog.setContentLayout(R.layout.dialog_input_text);
        final TextInputEditText lEditText = (TextInputEditText)lDialog.findViewById(R.id.dialog_input_text);
        lEditText.setHint(mContext.getString(R.string.search_hint));
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d("openSearchDialog", "Search initiated in " + currentDirectory);
                new FileService(mContext, mMainCallback).searchFileAndFolder(currentDirectory, lEditText.getText().toString(), teamGUID).execute(true);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Public entry point for folder browsing. It hands the parameters to openDirectory.
     */
    public void handleFileExplorer(ResponseParameters pResponseParameters) {
      openDirectory(pResponseParameters);
    }

    /**
     * If the parameters carry a target path, that name is first added to mCurrentDirectory. The
     * service reports back here, so onReceiveValue loads the listing into the adapter and, for
     * copy or move keys, opens that dialog. Example: current "A" with target "B" lists "A/B".
     */
    private void openDirectory(ResponseParameters pResponseParameters) {
        if (!Utils.checkIsNullString(pResponseParameters.getTargetPath())) {
            setCurrentDirectory(pResponseParameters.getTargetPath());
        }

        // A new FileService is created for each listing. Its reply comes to onReceiveValue with
        // the key taken from pResponseParameters.
        new FileService(mContext, this).localFolderList(getCurrentDirectory(), pResponseParameters).execute(true);
    }

    public String getCurrentDirectory() {
        return mCurrentDirectory;
    }

    /**
     * Adds a folder name to the current path, or resets the path. Example: "" plus "Docs" gives
     * "Docs", then "Work" gives "Docs/Work". A value that Utils.checkIsNullString flags sets the
     * path back to "".
     */
    public void setCurrentDirectory(String pDirectory) {

        if (!Utils.checkIsNullString(pDirectory)) {
            if (!Utils.checkIsNullString(mCurrentDirectory)) {
                mCurrentDirectory += ("/" + pDirectory);
            } else {
                mCurrentDirectory = pDirectory;
            }
        } else {
            mCurrentDirectory = "";
        }


        Logger.d(TAG, "mCurrentDirectory is set to: " + mCurrentDirectory);
    }

    /**
     * Requests the team list through the team service that reports back here. For the
     * SHARE_FILE_WITH_TEAM and SHARE_FOLDER_WITH_TEAM keys, onReceiveValue then opens the team
     * share dialog.
     */
    public void openTeamDialog(ResponseParameters pResponseParameters) {
        mLocalTeamService.getTeamList(pResponseParameters).execute(true);
    }

    /**
     * Builds a list dialog on the shared adapter with the given header and no list header. The
     * caller attaches the listeners and calls show.
     */
    private BaseDialogListView openFileExplorer(String pHeaderText) {
        BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);
        lDialog.setHeaderText(pHeaderText);
        lDialog.setListViewHeaderVisible(false);
        return lDialog;
    }

    /**
     * Saves the file name in the static mFileName when one is given, so a later call without a
     * name reuses the previous one. The add button opens a contact picker that adds addresses to
     * the field. The send button checks the inputs before mailing.
     */
    public void openEmailDialog(final ResponseParameters pResponseParameters) {
        String lFileName = pResponseParameters.getFileName();
        if (lFileName != null) {
            mFileName = lFileName;
        }

        // Passed to openContactsDialog, which adds every confirmed contact to this set.
        final Set<ResponseObject> selectedEmails = new HashSet<>();

        final EmailDialog lDialog = new EmailDialog(mContext);
        final EditText lEditTextEmailIds = (EditText) lDialog.findViewById(R.id.dialog_email_name);
        final EditText lEditTextArea = (EditText) lDialog.findViewById(R.id.dialog_email_text_area);
        final ImageButton lAddUserBtn = (ImageButton) lDialog.findViewById(R.id.dialog_email_add_btn);
        final ImageButton lSendEmailBtn = (ImageButton) lDialog.findViewById(R.id.dialog_header_email_button);
        final TextInputEditText daysInput = (TextInputEditText)lDialog.findViewById(R.id.expiry_days_val);

        lEditTextEmailIds.addTextChangedListener(new TextChangedListener(mContext, lEditTextEmailIds, lSendEmailBtn, R.drawable.send_email_inactive, R.drawable.send_email_active));

        lAddUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContactsDialog(selectedEmails, lEditTextEmailIds);
            }
        });

        // The cancel button only closes the dialog and sends nothing.
        lDialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lDialog.dismiss();
            }
        });

        lSendEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lEmailIds = lEditTextEmailIds.getText().toString();
                String lBodyContent = lEditTextArea.getText().toString();
                String expiry = daysInput.getText().toString();

                // Checks run in order: addresses, then body, then expiry. The first empty field
                // shows its toast and the dialog stays open.
                if (Utils.checkIsNullString(lEmailIds)) {
                    Toast.makeText(mContext, mContext.getString(R.string.recipient_address_msg), Toast.LENGTH_LONG).show();
                } else if (Utils.checkIsNullString(lBodyContent)) {
                    Toast.makeText(mContext, mContext.getString(R.string.empty_body_msg), Toast.LENGTH_LONG).show();
                } else if(Utils.checkIsNullString(expiry)) {
                    Toast.makeText(mContext, mContext.getString(R.string.empty_expiry_days), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The expiry must parse as a positive int. Example: "0" and "abc" (which
                        // throws NumberFormatException and is caught) both show the expiry toast
                        // and return, while "7" goes on to send.
                        int exp = Integer.parseInt(expiry);
                        if(exp <= 0){
                            Toast.makeText(mContext, mContext.getString(R.string.empty_expiry_days), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(mContext, mContext.getString(R.string.empty_expiry_days), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The expiry is passed as the original string, not as the parsed int. The
                    // addresses and body are read again from their fields.
                    mFileService.sendMail(pResponseParameters.getPath(), mFileName, lEditTextEmailIds.getText().toString(),
                            lEditTextArea.getText().toString(), pResponseParameters.getTeamGuid(), pResponseParameters.getRequestKeys(), expiry).execute(true);
                    lDialog.dismiss();
                }
            }
        });

        lDialog.show();
    }

    /**
     * Loads the contact email list from Utils.getEmailDetails into the shared adapter, replacing
     * its current items, and allows multiple selection. If OK is pressed with nothing picked, a
     * toast appears. Otherwise each picked address is added to the field, and the picks are added
     * to selectedEmails.
     */
    private void openContactsDialog(final Set<ResponseObject> selectedEmails, final EditText pEditText) {

        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        // true means multiple selection: tapping toggles one contact without clearing the others.
        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, true);

        lDialog.getListView().setOnItemClickListener(lItemListener);

        lDialog.setHeaderText("");
        lDialog.setListViewHeaderVisible(false);

        List<UserEmail> emailIds = Utils.getEmailDetails(mContext);

        swap(new ArrayList<ResponseObject>(emailIds));

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copied into a HashSet, which has no defined iteration order, so addresses may be
                // added in a different order from the taps.
                Set<ResponseObject> selectedEmailUsers = new HashSet<>(lItemListener.getAllSelected());
                if (selectedEmailUsers.isEmpty()) {
                    Toast.makeText(mContext, mContext.getString(R.string.select_one_email_msg), Toast.LENGTH_LONG).show();
                } else {
                    // Starts from the field's current text, so picks are added after addresses
                    // already there. Example: a field holding one address with two picks becomes
                    // three addresses joined by ", ".
                    StringBuilder builder = new StringBuilder(pEditText.getText().toString());
                    for(ResponseObject selectedEmail : selectedEmailUsers) {
                        // Add comma to the old text if the EditText is not empty.
                        if(!builder.toString().isEmpty()) {
                            builder.append(", ");
                        }
                        builder.append(((UserEmail)selectedEmail).getEmail());
                    }
                    pEditText.setText(builder.toString());
                    selectedEmails.addAll(selectedEmailUsers);
                    lDialog.dismiss();
                }
            }
        });

        lDialog.show();
    }

    /**
     * Runs after onReceiveValue has put the team list in the adapter. OK with no team selected
     * shows a toast. Otherwise the team guid goes into the parameters and SHARE_FILE_WITH_TEAM
     * sends shareFileWithTeam, while any other key sends shareFolderWithTeam.
     */
    private void handleShareFileWithTeam(final ResponseParameters pResponseParameters) {
        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, false);

        lDialog.setHeaderText(mContext.getString(R.string.share_title));
        lDialog.setListViewHeaderVisible(false);

        lDialog.getListView().setOnItemClickListener(lItemListener);
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TeamResponse lSelectedTeam = (TeamResponse) lItemListener.getSelected();
                if (lSelectedTeam == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.select_one_team_msg), Toast.LENGTH_SHORT).show();
                } else {
                    // The team guid is written into the caller's parameters before the share
                    // request is built from them.
                    pResponseParameters.setTeamGuid(lSelectedTeam.getGuid());
                    if (pResponseParameters.getRequestKeys() == RequestKeys.SHARE_FILE_WITH_TEAM) {
                        mFileService.shareFileWithTeam(pResponseParameters).execute(true);
                    } else {
                        mFileService.shareFolderWithTeam(pResponseParameters).execute(true);
                    }
                    lDialog.dismiss();
                }
            }
        });
        lDialog.show();
    }

    /**
     * Fetches users through the user service that reports back here. For share-with-user keys,
     * onReceiveValue then opens openShareWithUserDialog with these parameters.
     */
    public void openUserDialog(ResponseParameters pResponseParameters) {
        mUserService.getUsers(pResponseParameters).execute(true);
    }

    /**
     * Runs after onReceiveValue has put the user list in the adapter. The folder name is shown in
     * the list header. If OK is pressed with nothing selected, it does nothing and the dialog
     * stays open.
     */
    private void openShareWithUserDialog(final ResponseParameters pResponseParameters) {
        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, false);
        lDialog.setHeaderText(mContext.getString(R.string.share_title));
        lDialog.setListViewHeaderVisible(false);
        lDialog.setListViewHeaderUsername(pResponseParameters.getFolderName());

        lDialog.getListView().setOnItemClickListener(lItemListener);
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User lSelectedUser = (User) lItemListener.getSelected();
                if (lSelectedUser != null) {
                    RequestKeys lRequestKey = pResponseParameters.getRequestKeys();
                    // The file keys send the file name and the folder keys send the folder name,
                    // each with the path, team guid and key. The dialog closes after any
                    // selection, even when the key matches neither branch.
                    if (lRequestKey == RequestKeys.SHARE_FILE_WITH_USER || lRequestKey == RequestKeys.TEAM_SHARE_FILE_WITH_USER) {
                        mFileService.shareFileWithUser(pResponseParameters.getPath(), pResponseParameters.getFileName(), lSelectedUser.getUserName(), pResponseParameters.getTeamGuid(), lRequestKey).execute(true);
                    } else if (lRequestKey == RequestKeys.SHARE_FOLDER_WITH_USER || lRequestKey == RequestKeys.TEAM_SHARE_FOLDER_WITH_USER) {
                        mFileService.shareFolderWithUser(pResponseParameters.getPath(), pResponseParameters.getFolderName(), lSelectedUser.getUserName(), pResponseParameters.getTeamGuid(), lRequestKey).execute(true);
                    }
                    lDialog.dismiss();
                }
            }
        });
        lDialog.show();
    }

    /**
     * Runs after onReceiveValue has put the users in the adapter. The list header shows the team
     * name. OK requires a selected user and sends addTeamUser through mParentTeamService, so the
     * result reaches the caller's callback.
     */
    private void handleAddTeamUserDialog(final ResponseParameters pResponseParameters) {
        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, false);

        lDialog.getListView().setOnItemClickListener(lItemListener);

        lDialog.setHeaderText(mContext.getString(R.string.user_heading));
        lDialog.setListViewHeaderHeading("User");
        lDialog.setListViewHeaderIcon(R.drawable.user_icon);
        lDialog.setListViewHeaderUsername(pResponseParameters.getTeamName());

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User lSelectedUser = (User) lItemListener.getSelected();
                if (lSelectedUser == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.select_one_user_msg), Toast.LENGTH_SHORT).show();
                } else {
                    mParentTeamService.addTeamUser(pResponseParameters.getTeamGuid(), lSelectedUser.getUserName()).execute(true);
                    lDialog.dismiss();
                }
            }
        });

        lDialog.show();
    }

    /**
     * The team name shown here comes from the folder-name slot that openDeleteTeamUserDialog
     * filled. OK requires a selected member and sends deleteTeamUser to the caller's callback.
     */
    private void handleDeleteTeamUserDialog(final ResponseParameters pResponseParameters) {
        final BaseDialogListView lDialog = new BaseDialogListView(mContext, mAdapter);

        DialogAdapterItemClickListener lItemListener = new DialogAdapterItemClickListener(mAdapter, false);

        lDialog.getListView().setOnItemClickListener(lItemListener);

        lDialog.setHeaderText(mContext.getString(R.string.delete_user_heading));
        lDialog.setListViewHeaderHeading(mContext.getString(R.string.team_heading));
        lDialog.setListViewHeaderIcon(R.drawable.team_active);
        lDialog.setListViewHeaderUsername(pResponseParameters.getFolderName());

        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User lSelectedUser = (User) lItemListener.getSelected();
                if (lSelectedUser == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.select_one_user_msg), Toast.LENGTH_SHORT).show();
                } else {
                    mParentTeamService.deleteTeamUser(pResponseParameters.getTeamGuid(), lSelectedUser.getUserName()).execute(true);
                    lDialog.dismiss();
                }
            }
        });

        lDialog.show();
    }

    /**
     * The two-argument callback does nothing here. Only the three-argument form below routes
     * replies.
     */
    @Override
    public void onReceiveValue(Object value, RequestKeys requestKey) throws Exception {
    }

    /**
     * Each case parses pValue.toString() as a JSON array of the matching type, loads it into the
     * shared adapter and opens the dialog for that key. The listing cases only refresh the
     * adapter, and the download cases start AsyncDownloader. Keys with no case are ignored.
     */
    @Override
    public void onReceiveValue(Object pValue, RequestKeys requestKey, ResponseParameters pResponseParameters) throws Exception {

        FolderResponse[] lFolderResponse;

        RequestKeys lRequestKeys;

        // A key stored in the parameters takes priority over the key passed in. That is how
        // requests tagged here, such as ADD_TEAM_USER or LOCAL_FOLDER_LIST, end up in their own
        // case.
        if (pResponseParameters.getRequestKeys() != null) {
            lRequestKeys = pResponseParameters.getRequestKeys();
        } else {
            lRequestKeys = requestKey;
        }

        switch (lRequestKeys) {
            case COPY_FILE:
            case COPY_FOLDER:
            case TEAM_COPY_FILE:
            case TEAM_COPY_FOLDER:
                Logger.d(TAG, "copy case");
                lFolderResponse = Utils.getGsonInstance().fromJson(pValue.toString(), FolderResponse[].class);
                swap(new ArrayList<ResponseObject>(Arrays.asList(lFolderResponse)));
                openCopyDialog(pResponseParameters);
                break;
            case MOVE_FILE:
            case MOVE_FOLDER:
            case TEAM_MOVE_FILE:
            case TEAM_MOVE_FOLDER:
                lFolderResponse = Utils.getGsonInstance().fromJson(pValue.toString(), FolderResponse[].class);
                swap(new ArrayList<ResponseObject>(Arrays.asList(lFolderResponse)));
                openMoveDialog(pResponseParameters);
                break;
            // Refresh only. A copy or move dialog that is already open on the shared adapter shows
            // the new folder's contents without another dialog being opened.
            case LOCAL_FILE_AND_FOLDER_LIST:
            case LOCAL_FILE_LIST :
            case TEAM_LOCAL_FOLDER_LIST:
            case LOCAL_FOLDER_LIST:
                lFolderResponse = Utils.getGsonInstance().fromJson(pValue.toString(), FolderResponse[].class);
                swap(new ArrayList<ResponseObject>(Arrays.asList(lFolderResponse)));
                break;
            case DELETE_TEAM_USER:
                User[] lUsers = Utils.getGsonInstance().fromJson(pValue.toString(), User[].class);
                swap(new ArrayList<ResponseObject>(Arrays.asList(lUsers)));
                handleDeleteTeamUserDialog(pResponseParameters);
                break;
            case SHARE_FILE_WITH_TEAM:
            case SHARE_FOLDER_WITH_TEAM:
                TeamResponse[] lTeamResponse = Utils.getGsonInstance().fromJson(pValue.toString(), TeamResponse[].class);
                swap(new ArrayList<ResponseObject>(Arrays.asList(lTeamResponse)));
                handleShareFileWithTeam(pResponseParameters);
                break;
            case SHARE_FOLDER_WITH_USER:
            case SHARE_FILE_WITH_USER:
            case TEAM_SHARE_FILE_WITH_USER:
            case TEAM_SHARE_FOLDER_WITH_USER:
                User[] lUserResponse = Utils.getGsonInstance().fromJson(pValue.toString(), User[].class);
                swap(new ArrayList<ResponseObject>(Arrays.asList(lUserResponse)));
                openShareWithUserDialog(pResponseParameters);
                break;
            // Builds a notification with a title, message and icon. It hands the notification and
            // its manager, along with the file name and the reply text, to AsyncDownloader.
            case FILE_DOWNLOAD:
            case TEAM_FILE_DOWNLOAD:
                NotificationManager lNotificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(mContext);
                lBuilder.setContentTitle(mContext.getString(R.string.download_notification_title))
                        .setContentText(mContext.getString(R.string.download_notification_msg))
                        .setSmallIcon(R.drawable.file_icon_active);

                new AsyncDownloader(lBuilder, lNotificationManager, pResponseParameters.getFileName(), pValue.toString()).execute();
                break;
            case ADD_TEAM_USER:
                lUserResponse = Utils.getGsonInstance().fromJson(pValue.toString(), User[].class);
                swap(new ArrayList<ResponseObject>(Arrays.asList(lUserResponse)));
                handleAddTeamUserDialog(pResponseParameters);
                break;
            default:
                break;
        }
    }

    /**
     * Errors sent to this object are ignored.
     */
    @Override
    public void onReceiveError(String error, RequestKeys requestKey) throws Exception {
    }

    /**
     * Keeps track of which adapter items are selected, in tap order, and sets each item's selected
     * flag so the list can show it. In single-select mode, any previous choice is cleared when a
     * new item is tapped.
     */
    private class DialogAdapterItemClickListener implements AdapterView.OnItemClickListener {
        List<ResponseObject> mSelectedItems = new ArrayList<ResponseObject>();
        boolean isMultiSelect = false;
        ArrayAdapter mAdapter;

        public DialogAdapterItemClickListener(ArrayAdapter pAdapter, boolean isMultiSelect) {
            this.isMultiSelect = isMultiSelect;
            mAdapter = pAdapter;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Logger.d(TAG, "DialogAdapterItemClickListener onItemClick");
            // Tapping an item that is already selected deselects it, and tapping any other item
            // selects it.
            ResponseObject lSelectedItem = (ResponseObject) adapterView.getItemAtPosition(position);
            ImageView iconView = (ImageView) view.findViewById(R.id.dialog_list_view_item_icon);
            TextView nameView = (TextView) view
                    .findViewById(R.id.dialog_list_view_item_name);

            if(mSelectedItems.contains(lSelectedItem)){
                lSelectedItem.setSelected(false);
                mSelectedItems.remove(lSelectedItem);
            } else {
                lSelectedItem.setSelected(true);
                mSelectedItems.add(lSelectedItem);
            }

            // Single selection: every item other than the tapped one is cleared. Example: A is
            // selected and B is tapped, which leaves [B]. Tapping B again leaves the list empty.
            if (!isMultiSelect) {
                if (mSelectedItems.size() > 0) {
                    for(int index = 0; index<adapterView.getCount(); index++) {
                       ResponseObject lItem = (ResponseObject)adapterView.getItemAtPosition(index);
                        if(!lItem.equals(lSelectedItem)) {
                            lItem.setSelected(false);
                            mSelectedItems.remove(lItem);
                        }
                    }
                }
            }
            // Redraws the list so each row reflects its item's new selected flag.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * In single-select mode this is the only selected item. In multi-select mode it is the
         * earliest one still selected.
         */
        public ResponseObject getSelected() {
            return mSelectedItems.size() == 0 ? null : mSelectedItems.get(0);
        }

        /**
         * Returns the listener's own list, not a copy. openContactsDialog copies it into a set
         * before using it.
         */
        public List<ResponseObject> getAllSelected() {
            return mSelectedItems;
        }
     }

    /**
     * Handles a tap on a folder row in the copy and move dialogs. It adds the row's name to the
     * current path and requests a listing of the new folder, keeping the original team guid.
     */
    private class FolderItemClickListener implements AdapterView.OnItemClickListener {

        NewAppDialog mDialog;
        ResponseParameters mResponseParameters;

        public FolderItemClickListener(NewAppDialog pDialog, ResponseParameters responseParameters) {
            mDialog = pDialog;
            mResponseParameters = responseParameters;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            TextView lText = (TextView) view.findViewById(R.id.dialog_list_view_item_name);
            // The name is read from the row's text view, not from the adapter item.
            mDialog.setCurrentDirectory(lText.getText().toString());
            ResponseParameters lResponseParameters = new ResponseParameters();
            // LOCAL_FOLDER_LIST makes the reply only refresh the adapter, so the open copy or move
            // dialog stays and shows the new folder. The new parameters get only the path, the key
            // and the team guid.
            lResponseParameters.setRequestKeys(RequestKeys.LOCAL_FOLDER_LIST);
            lResponseParameters.setPath(mDialog.getCurrentDirectory());
            lResponseParameters.setTeamGuid(mResponseParameters.getTeamGuid());
            mDialog.openDirectory(lResponseParameters);
        }
    }
}
