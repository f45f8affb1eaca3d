/*
 * Shows the shared-folder links in a list, fetches them through FileService and handles deleting
 * one. onCreateView starts a fetch, and its answer is handled under GET_FILE_SHARED_LIST by the
 * three-argument onReceiveValue, which builds a new adapter. A remove tap reaches
 * onDeleteShareClicked, which opens a delete dialog for that link's guid. A DELETE_SHARED_FOLDER
 * answer to the two-argument onReceiveValue shows the result and, on success, fetches the list
 * again. A local ACTION_UPDATE_SHARED_LIST broadcast also fetches again, without progress, while
 * the fragment is added.
 */
package com.teldelio.khanbi.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.adapter.AdapterType;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.base.BaseRokhFragment;
import com.teldelio.khanbi.base.dialog.FileLocationBuilder;
import com.teldelio.khanbi.dialogs.NewAppDialog;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.entities.SharedFolderResponse;
import com.teldelio.khanbi.folder_navigation.FolderNavItem;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.service.FileService;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedFragment extends BaseRokhFragment implements
        ValueCallback<String>, SharedFolderSwipeListener {

    private static final String TAG = SharedFragment.class.getSimpleName();
    /**
     * SharedReceiver listens for this action; sending it as a local broadcast reloads the list
     * without a progress display.
     */
    public static final String ACTION_UPDATE_SHARED_LIST = "ACTION_UPDATE_SHARED_LIST";

    private FileService mFileService;

    private RecyclerView mRecyclerView;

    private SharedAdapter adapter;

    private SharedReceiver mReceiver;
    private IntentFilter mFilter;

    public static SharedFragment newInstance() {
        // The arguments bundle stays empty; the fragment takes no input.
        Bundle lArgs = new Bundle();
        SharedFragment lFragment = new SharedFragment();
        lFragment.setArguments(lArgs);
        return lFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment passes itself, its ValueCallback, so FileService can report to the
        // onReceiveValue methods below.
        mFileService = new FileService(getActivity(), this);
        mReceiver = new SharedReceiver();
        mFilter = new IntentFilter(ACTION_UPDATE_SHARED_LIST);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment, not as long as its view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, mFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View lView = inflater.inflate(R.layout.shared_fragment, container, false);
        mRecyclerView = (RecyclerView) lView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Fetches again, with progress, each time the view is created; rows appear only once the
        // answer reaches setupAdapter.
        loadSharedList(true);
        return lView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * Asks FileService for the shared list of a SHARED_FOLDER location with an empty path.
     * pDisplayProgress goes to execute: true from onCreateView and after a delete, false from a
     * broadcast.
     */
    private void loadSharedList(boolean pDisplayProgress) {
        ResponseParameters lParameters = new ResponseParameters();
        lParameters.setFileLocation(
                new FileLocationBuilder()
                        .setName("My Shared Folder")
                        .setLocation("")
                        .setAdapterType(AdapterType.SHARED_FOLDER)
                        .build());
        mFileService
                .getFileSharedList(lParameters)
                .execute(pDisplayProgress);
    }

    @Override
    public void onReceiveValue(String pValue, RequestKeys pRequestKey) throws Exception {
        Logger.d(TAG, "onReceiveValue 1: " + pValue);
        switch (pRequestKey) {
            case DELETE_SHARED_FOLDER:
                Logger.d(TAG, "response matched: " + RequestKeys.DELETE_SHARED_FOLDER);
                try {
                    // Parsing may throw; the catch then shows the raw answer as a failed message.
                    ServerResponse lServerResponse = new ServerResponse(pValue);
                    showAlertMessage(lServerResponse.getStatusMessage(getActivity()), lServerResponse.isSuccessful());
                    if (lServerResponse.isSuccessful()) {
                        // Reloads after a successful delete so the removed link leaves the list;
                        // the adapter is rebuilt rather than edited.
                        loadSharedList(true);
                    }
                } catch (Exception pE) {
                    pE.printStackTrace();
                    showAlertMessage(pValue, false);
                }
                break;
        }
    }

    @Override
    public void onReceiveValue(String pValue, RequestKeys pRequestKey, ResponseParameters pResponseParameters) throws Exception {
        Logger.d(TAG, "onReceiveValue 2 value: " + pValue);
        switch (pRequestKey) {
            case GET_FILE_SHARED_LIST:
                Logger.d(TAG, "Response matched " + RequestKeys.GET_FILE_SHARED_LIST);
                setupAdapter(pValue);
                break;
        }
    }

    private void setupAdapter(String pValue) {
        // Expects a JSON array of links; "[]" gives an empty list and an empty screen.
        SharedFolderResponse[] responses = Utils.getGsonInstance().fromJson(pValue, SharedFolderResponse[].class);
        // The ArrayList wrapper gives a resizable list in place of the fixed-size view that
        // Arrays.asList returns over the array.
        List<SharedFolderResponse> sharedFolders = new ArrayList<>(Arrays.asList(responses));
        // Each answer makes a new adapter, so an order chosen earlier through startFilter is not
        // kept after a reload.
        adapter = new SharedAdapter(getActivity(), sharedFolders);
        adapter.setSharedFolderSwipeListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onReceiveError(String pValue, RequestKeys pRequestKey) throws Exception {
        Logger.d(TAG, "onReceiveError: " + pValue);
    }

    @Override
    public void createFolder() {

    }

    @Override
    public void startFilter() {
        NewAppDialog lDialog = new NewAppDialog(getActivity(), this);
        // adapter is null until the first list arrives; until then nothing opens (as on the Teams page).
        if (adapter != null) {
            lDialog.openSharedFilterDialog(adapter);
        }
    }

    @Override
    public void startSearch() {

    }

    @Override
    public void goToDirectory(FolderNavItem pNavItem) {

    }

    @Override
    public List<FolderNavItem> getNavItems() {
        // The root item is added only while the list is empty, so later calls return the same item
        // rather than stacking copies.
        if (mNavItems.size() == 0) {
            FolderNavItem rootNavItem = getRootNavItem();
            rootNavItem.setTextColor(R.color.app_main_color);
            mNavItems.add(rootNavItem);
        }
        return mNavItems;
    }

    @Override
    public String getNavTitle(Context pContext) {
        return pContext.getString(R.string.nav_heading_shared);
    }

    private FolderNavItem getRootNavItem() {
        return new FolderNavItem(getActivity(), getString(R.string.shared_folders), "");
    }

    @Override
    public void onDeleteShareClicked(SharedFolderResponse pResponse, int pPosition) {
        Logger.d(TAG, "onDeleteShareClicked");
        NewAppDialog lDialog = new NewAppDialog(getActivity(), this);
        // Only the link's guid goes to the dialog.
        lDialog.openDeleteSharedFolderDialog(pResponse.getGuid());
    }

    private class SharedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            // Ignores broadcasts while the fragment is not added, since loading needs getActivity.
            // A null action is also dropped, because a switch on a null String throws.
            if (!isAdded() || pIntent.getAction() == null) {
                return;
            }
            switch (pIntent.getAction()) {
                case ACTION_UPDATE_SHARED_LIST:
                    loadSharedList(false);
                    break;
            }
        }
    }
}
