/*
 * Shows folder and file entries in a RecyclerView, each row a swipe layout with action menus
 * pulled out from its left and right edges. The adapter keeps the full list it was given and a
 * separate displayed list. applyFilter rebuilds the displayed list from the full list and sorts
 * it, while removeObjectAtPosition drops one displayed row. Each row holder binds a
 * FolderResponse's name, icon, date and size. It turns taps on the menu buttons or on the row
 * itself into calls on the registered FileAndFolderSwipeActionListener, passing the entry and its
 * index in the displayed list.
 */
package com.teldelio.khanbi.files_folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.FilterType;
import com.teldelio.khanbi.entities.FolderResponse;
import com.teldelio.khanbi.interfaces.ResponseObject;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileAndFoldersAdapter extends RecyclerView.Adapter<FileAndFoldersAdapter.FileAndFolderHolder> {

    private static final String TAG = FileAndFoldersAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * The full list passed in, kept by reference. Every applyFilter call reads it again, so it is
     * the source each re-sort starts from.
     */
    private List<FolderResponse> mItems;
    /**
     * The rows actually shown, in display order; binding, clicks and removeObjectAtPosition all
     * index into this list. It is typed ResponseObject, but every read casts to FolderResponse, so
     * only FolderResponse entries can be shown.
     */
    protected List<ResponseObject> mFilteredResponseObjects;
    /**
     * Fixed for the adapter's life; each holder constructor reads it once to decide whether to
     * hide the share-with-team button.
     */
    private boolean mIsTeamsScreen;
    private FilterType mFilterType;

    /**
     * May stay null; every click path checks it before calling, so without a listener a menu tap
     * only closes the swipe layout.
     */
    private FileAndFolderSwipeActionListener mSwipeActionListener;

    public FileAndFoldersAdapter(Context context, List<FolderResponse> items, boolean isTeamsScreen) {
        this.mContext = context;
        this.mItems = items;
        this.mIsTeamsScreen = isTeamsScreen;
        // Copying the entries lets the displayed list start in the caller's order and be cleared
        // and refilled later without touching items.
        mFilteredResponseObjects = new ArrayList<>();
        mFilteredResponseObjects.addAll(items);

        Logger.d(TAG, TAG + " created with " + mItems.size());
    }

    public void setSwipeActionListener(FileAndFolderSwipeActionListener listener) {
        mSwipeActionListener = listener;
    }

    /**
     * Drops only the displayed row at pPosition and animates its removal; mItems keeps the entry,
     * and the next applyFilter rebuilds the displayed list from mItems. pPosition indexes the
     * displayed list, like the position a listener callback receives.
     */
    public void removeObjectAtPosition(int pPosition)
    {
        mFilteredResponseObjects.remove(pPosition);
        notifyItemRemoved(pPosition);
    }

    @Override
    public FileAndFolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_view_item, parent, false);
        return new FileAndFolderHolder(view);
    }

    @Override
    public void onBindViewHolder(FileAndFolderHolder holder, int position) {
        holder.bindView((FolderResponse) mFilteredResponseObjects.get(position));
    }

    @Override
    public int getItemCount() {
        return mFilteredResponseObjects.size();
    }

    /**
     * Holds one row's views and acts as the single click listener for all its buttons and its
     * surface, sending each tap to the matching listener callback.
     */
    public class FileAndFolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeLayout swipeLayout;
        private TextView folderName, fileSize, folderCreatedBy;
        private ImageView folderIcon;

        private ImageButton infoBtnLeft, infoBtnRight, downloadBtn,
                deleteBtn, renameBtn, moveBtn, emailBtn, copyBtn, shareWithTeamBtn, shareWithUserBtn;

        public FileAndFolderHolder(View itemView) {
            super(itemView);

            folderName = (TextView) itemView.findViewById(R.id.folderName);
            fileSize = (TextView) itemView.findViewById(R.id.fileSize);
            folderCreatedBy = (TextView) itemView.findViewById(R.id.folderCreatedBy);
            folderIcon = (ImageView) itemView.findViewById(R.id.folderIcon);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.folderSwipeListView);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.setSwipeEnabled(true);

            // Dragging from either edge reveals that edge's menu; both menus' buttons are wired
            // below, and the two info buttons are handled alike in onClick.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.leftToRightFolderSwipeMenu));
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.rightToLeftFolderSwipeMenu));

            // Posted rather than called directly, so the close runs after the current UI-thread
            // work, 50 ms later, leaving a new holder with both menus shut.
            swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.close();
                }
            }, 50);

            copyBtn = (ImageButton) itemView.findViewById(R.id.folder_item_copy_btn);
            renameBtn = (ImageButton) itemView.findViewById(R.id.folder_item_rename_btn);
            deleteBtn = (ImageButton) itemView.findViewById(R.id.folder_item_delete_btn);
            infoBtnLeft = (ImageButton) itemView.findViewById(R.id.folder_item_info_btn_left);
            infoBtnRight = (ImageButton) itemView.findViewById(R.id.folder_item_info_btn_right);
            downloadBtn = (ImageButton) itemView.findViewById(R.id.folder_item_download_btn);
            emailBtn = (ImageButton) itemView.findViewById(R.id.folder_item_email_btn);
            moveBtn = (ImageButton) itemView.findViewById(R.id.folder_item_move_btn);
            shareWithTeamBtn = (ImageButton) itemView.findViewById(R.id.folder_item_share_with_team_btn);
            shareWithUserBtn = (ImageButton) itemView.findViewById(R.id.folder_item_share_with_user_btn);

            copyBtn.setOnClickListener(this);
            renameBtn.setOnClickListener(this);
            deleteBtn.setOnClickListener(this);
            infoBtnLeft.setOnClickListener(this);
            infoBtnRight.setOnClickListener(this);
            downloadBtn.setOnClickListener(this);
            emailBtn.setOnClickListener(this);
            moveBtn.setOnClickListener(this);
            shareWithTeamBtn.setOnClickListener(this);
            shareWithUserBtn.setOnClickListener(this);

            // Taps on the visible row surface fall through to the default branch of onClick and
            // call onFolderViewClicked.
            swipeLayout.getSurfaceView().setOnClickListener(this);

            // Done once here rather than in bindView because the flag never changes; bindView
            // never touches this button, so it stays hidden for every row this holder shows.
            if (mIsTeamsScreen) {
                shareWithTeamBtn.setVisibility(View.GONE);
            }
        }

        /**
         * Sets every view that varies by entry, including visibility in both directions, because
         * RecyclerView reuses holders. A holder last bound to a folder has email and download
         * hidden and must show them again when rebound to a file.
         */
        public void bindView(FolderResponse response) {
            folderName.setText(response.getFileName());
            if (response.isFolder())
                folderIcon.setImageResource(R.drawable.folder_menu_active);
            else
                folderIcon.setImageResource(response.getFileTypeIconRes(response.getFileName()));

            // Shows the entry's last date as converted by Utils.convertDateString.
            folderCreatedBy.setText(Utils.convertDateString(response.getLastDate()));

            if (response.isFolder()) {
                emailBtn.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.GONE);
                fileSize.setText("");
            } else {
                // For example, size 12 with size type KB displays as "12 KB".
                fileSize.setText(response.getSize() + " " + response.getSizeType());
                emailBtn.setVisibility(View.VISIBLE);
                downloadBtn.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each menu button first closes the swipe layout and then, if a listener is set, passes
         * the entry at the current adapter position together with that position. The position is
         * read at tap time, so it reflects removals made since the row was bound.
         */
        @Override
        public void onClick(View view) {
            // A row being removed or rebound has no adapter position (NO_POSITION) until the
            // next layout, and no entry to act on, so the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            switch (view.getId()) {
                case R.id.folder_item_info_btn_left:
                // Both info buttons lead to the same callback.
                case R.id.folder_item_info_btn_right:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemInfoClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_rename_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemRenameClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_copy_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemCopyClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_move_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemMoveClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_delete_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemDeleteClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_download_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemDownloadClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_email_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemEmailClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_share_with_team_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemShareWithTeamClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                case R.id.folder_item_share_with_user_btn:

                    swipeLayout.close();

                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderItemShareWithUserClicked(folderResponse, getAdapterPosition());
                    }

                    break;
                default:
                    // Reached by taps on the row surface; unlike the menu buttons, this branch
                    // does not close the swipe layout.
                    if (mSwipeActionListener != null) {
                        FolderResponse folderResponse = (FolderResponse) mFilteredResponseObjects.get(getAdapterPosition());
                        mSwipeActionListener.onFolderViewClicked(folderResponse, getAdapterPosition());
                    }
                    break;
            }
        }
    }

    /**
     * Restores the displayed list to every entry of mItems, sorts it in the chosen order and
     * redraws all rows. Rows dropped by removeObjectAtPosition come back if mItems still holds
     * them. filterType must not be null, since a switch on a null enum throws
     * NullPointerException.
     */
    public void applyFilter(FilterType filterType) {
        this.mFilterType = filterType;

        mFilteredResponseObjects.clear();
        mFilteredResponseObjects.addAll(mItems);

        // A FilterType value with no case here leaves the rows in mItems order.
        switch (mFilterType) {
            case ALPHABETICALLY_INCREASING:
                // Sorts by name ignoring case, e.g. apple, Banana, cherry. Collections.sort is
                // stable, so names equal apart from case keep their mItems order.
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        FolderResponse pResponse1 = (FolderResponse) pObject1;
                        FolderResponse pResponse2 = (FolderResponse) pObject2;

                        return pResponse1.getFileName().compareToIgnoreCase(pResponse2.getFileName());
                    }
                });
                break;
            case ALPHABETICALLY_DECREASING:
                // Same comparison with the arguments swapped, giving the reverse: cherry, Banana,
                // apple.
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        FolderResponse pResponse1 = (FolderResponse) pObject1;
                        FolderResponse pResponse2 = (FolderResponse) pObject2;

                        return pResponse2.getFileName().compareToIgnoreCase(pResponse1.getFileName());
                    }
                });
                break;
            case OLDEST:
                // Ascending by the natural order of getLastDate, so the smallest last-date value
                // comes first; NEWEST below swaps the arguments for the reverse.
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        FolderResponse pResponse1 = (FolderResponse) pObject1;
                        FolderResponse pResponse2 = (FolderResponse) pObject2;

                        return pResponse1.getLastDate().compareTo(pResponse2.getLastDate());
                    }
                });
                break;
            case NEWEST:
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        FolderResponse pResponse1 = (FolderResponse) pObject1;
                        FolderResponse pResponse2 = (FolderResponse) pObject2;

                        return pResponse2.getLastDate().compareTo(pResponse1.getLastDate());
                    }
                });
                break;
        }

        Logger.d(TAG, "Filter applied");

        // Refreshes the whole list, since both the content and the order may have changed.
        notifyDataSetChanged();
    }
}
