/*
 * Shows a list of shared-folder links in a RecyclerView, one swipeable row each, and can reorder
 * them by name or by their getTarih value. The adapter keeps the list it was given as a fixed
 * source and binds rows from a second list. applyFilter rebuilds that second list from the source
 * and then sorts it, so one order never builds on the previous one. Each row holder sends taps on
 * its surface and on its remove button to its own onClick. The remove button reports the tapped
 * link to the SharedFolderSwipeListener set through setSharedFolderSwipeListener, and a row tap
 * shows or hides a detail panel.
 */
package com.teldelio.khanbi.shared;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.teldelio.khanbi.entities.SharedFolderResponse;
import com.teldelio.khanbi.interfaces.ResponseObject;
import com.teldelio.khanbi.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SharedAdapter extends RecyclerView.Adapter<SharedAdapter.SharedViewHolder> {

    private static final String TAG = SharedAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Source list, held by reference as it was passed in. applyFilter always copies from it, so it
     * keeps the caller's order.
     */
    private List<SharedFolderResponse> mItems;
    /**
     * Rows are bound from and counted by this list. It only ever holds the SharedFolderResponse
     * objects copied from mItems, which is why the casts in onBindViewHolder, onClick and the
     * comparators hold.
     */
    private List<ResponseObject> mFilteredResponseObjects;

    /**
     * The order last chosen through applyFilter; null until the first call.
     */
    private FilterType mFilterType;
    private int mAppColor;
    private int mHoloRedColor;

    private SharedFolderSwipeListener mSharedFolderSwipeListener;

    public SharedAdapter(Context pContext, List<SharedFolderResponse> pItems) {
        mContext = pContext;
        mItems = pItems;
        mFilteredResponseObjects = new ArrayList<>();
        // A copy rather than the same list, so sorting in applyFilter reorders only this list and
        // never mItems.
        mFilteredResponseObjects.addAll(pItems);
        // Both colours are resolved once here, not again in every bindView call.
        mAppColor = ContextCompat.getColor(pContext, R.color.app_main_color);
        mHoloRedColor = ContextCompat.getColor(pContext, R.color.holo_red_dark);
    }

    public void setSharedFolderSwipeListener(SharedFolderSwipeListener pSharedFolderSwipeListener) {
        mSharedFolderSwipeListener = pSharedFolderSwipeListener;
    }

    @Override
    public SharedAdapter.SharedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View lView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_list_view_item, parent, false);
        return new SharedViewHolder(lView);
    }

    @Override
    public void onBindViewHolder(SharedViewHolder holder, int position) {
        holder.bindView((SharedFolderResponse) mFilteredResponseObjects.get(position));
    }

    @Override
    public int getItemCount() {
        return mFilteredResponseObjects.size();
    }

    /**
     * Resets the shown list to the source order, then sorts it by the chosen key; a case not
     * listed keeps the source order. Example: source ["beta", "Alpha", "gamma"] with
     * ALPHABETICALLY_DECREASING gives gamma, beta, Alpha, since case is ignored.
     */
    public void applyFilter(FilterType pFilterType) {
        mFilterType = pFilterType;
        // Clearing and refilling first makes each call independent of the order the last call left
        // behind.
        mFilteredResponseObjects.clear();
        mFilteredResponseObjects.addAll(mItems);
        switch (mFilterType) {
            case ALPHABETICALLY_INCREASING:
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        SharedFolderResponse pResponse1 = (SharedFolderResponse) pObject1;
                        SharedFolderResponse pResponse2 = (SharedFolderResponse) pObject2;
                        // compareToIgnoreCase treats "apple" and "Apple" as equal, and since
                        // Collections.sort is stable, such names keep their source order.
                        return pResponse1.getOrjinalFileName().compareToIgnoreCase(pResponse2.getOrjinalFileName());
                    }
                });
                break;
            case ALPHABETICALLY_DECREASING:
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        SharedFolderResponse pResponse1 = (SharedFolderResponse) pObject1;
                        SharedFolderResponse pResponse2 = (SharedFolderResponse) pObject2;
                        // The arguments are swapped against the increasing case, which reverses
                        // the order.
                        return pResponse2.getOrjinalFileName().compareToIgnoreCase(pResponse1.getOrjinalFileName());
                    }
                });
                break;
            case OLDEST:
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        SharedFolderResponse pResponse1 = (SharedFolderResponse) pObject1;
                        SharedFolderResponse pResponse2 = (SharedFolderResponse) pObject2;
                        // Ascending by getTarih's own compareTo, so this is oldest first only as
                        // far as that value sorts by time.
                        return pResponse1.getTarih().compareTo(pResponse2.getTarih());
                    }
                });
                break;
            case NEWEST:
                Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
                    @Override
                    public int compare(ResponseObject pObject1, ResponseObject pObject2) {
                        SharedFolderResponse pResponse1 = (SharedFolderResponse) pObject1;
                        SharedFolderResponse pResponse2 = (SharedFolderResponse) pObject2;
                        // The swapped arguments give the reverse of the OLDEST order.
                        return pResponse2.getTarih().compareTo(pResponse1.getTarih());
                    }
                });
                break;
            default:
        }
        Logger.d(TAG, "Filter applied");
        // The whole list may have moved, so every row is redrawn; no per-item change is worked
        // out.
        notifyDataSetChanged();
    }

    public class SharedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SwipeLayout swipeLayout;
        private TextView sharedFolderName;
        private TextView sharedFolderCreatedBy;
        private ImageView sharedFolderIcon;
        private ImageButton removeBtn;
        private View sharedFolderDescription;
        private TextView sharedSharedOn;
        private TextView sharedEmail;
        private View sharedFolderSideColor;

        public SharedViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.sharedSwipeListView);
            sharedFolderName = (TextView) itemView.findViewById(R.id.sharedFolderName);
            sharedFolderCreatedBy = (TextView) itemView.findViewById(R.id.sharedFolderCreatedBy);
            sharedFolderIcon = (ImageView) itemView.findViewById(R.id.sharedFolderIcon);
            removeBtn = (ImageButton) itemView.findViewById(R.id.shared_remove_folder_btn);
            sharedFolderDescription = itemView.findViewById(R.id.shared_description);
            sharedSharedOn = (TextView) itemView.findViewById(R.id.sharedSharedOn);
            sharedEmail = (TextView) itemView.findViewById(R.id.sharedEmail);
            sharedFolderSideColor = itemView.findViewById(R.id.sharedFolderSideColor);

            // PullOut slides the menu in beside the surface rather than uncovering it beneath.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // The menu holding the remove button is dragged in from the right edge, that is, by
            // swiping right to left.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.rightToLeftSharedSwipeMenu));

            // Start every row with its swipe menu closed
            swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.close();
                }
            }, 50);

            // Both listeners are this holder, and onClick tells the taps apart by view id.
            swipeLayout.getSurfaceView().setOnClickListener(this);
            removeBtn.setOnClickListener(this);

        }

        /**
         * Every field is set on each bind, because a recycled holder still shows the previous
         * link's values. The side bar takes the app colour for downloaded links and dark red for
         * all others.
         */
        public void bindView(SharedFolderResponse pResponse) {
            sharedFolderName.setText(pResponse.getOrjinalFileName());
            sharedFolderCreatedBy.setText(pResponse.getUserName());
            // The icon is chosen from the file name, which is passed back in as the argument.
            sharedFolderIcon.setImageResource(pResponse.getFileTypeIconRes(pResponse.getOrjinalFileName()));
            if (pResponse.isDownloaded()) {
                sharedFolderSideColor.setBackgroundColor(mAppColor);
            } else {
                sharedFolderSideColor.setBackgroundColor(mHoloRedColor);
            }

            sharedSharedOn.setText(pResponse.getTarih());
            sharedEmail.setText(pResponse.getMailAdresi());
            // A recycled view may come with another link's details open.
            sharedFolderDescription.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.shared_remove_folder_btn:
                    // Closed first, so the row does not stay open whether or not the delete goes
                    // ahead.
                    swipeLayout.close();
                    // getAdapterPosition is NO_POSITION while the list is changing, with no link
                    // to delete, so the tap is then ignored.
                    if (mSharedFolderSwipeListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Passes the link from the shown, possibly sorted list, together with its
                        // position in that list rather than in mItems.
                        mSharedFolderSwipeListener.onDeleteShareClicked((SharedFolderResponse) mFilteredResponseObjects.get(getAdapterPosition()), getAdapterPosition());
                    }
                    break;
                case R.id.swipe_shared_folder_row:
                    // Toggles the detail panel; the state lives in the view, not in the item, so
                    // bindView closes it for the link the view shows next.
                    if (sharedFolderDescription.getVisibility() == View.GONE) {
                        sharedFolderDescription.setVisibility(View.VISIBLE);
                    } else {
                        sharedFolderDescription.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
