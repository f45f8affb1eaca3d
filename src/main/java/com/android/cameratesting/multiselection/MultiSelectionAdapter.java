/*
 * A RecyclerView adapter that shows one image per Package4Image and lets taps mark items for
 * removal. Marked items are kept in a map from adapter position to item. toggleSelection and
 * deleteSelectedItems both rebuild every row with notifyDataSetChanged and report the new count to
 * the registered listener. mImageType, fixed at construction, decides which of each item's stored
 * paths is decoded for the preview. The list passed in is held by reference, so removals here
 * change the caller's list.
 */
package com.android.cameratesting.multiselection;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.cameratesting.Package4Image;
import com.android.cameratesting.Singelton;
import com.teldelio.khanbi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectionAdapter extends RecyclerView.Adapter<MultiSelectionAdapter.MultiSelectItemHolder> {

    /**
     * Keyed by adapter position; deleteSelectedItems clears it after removing items, so no stored
     * position outlives a shift in the list.
     */
    private Map<Integer, Package4Image> mSelectedForRemoval;
    private List<Package4Image> mFiles;
    private Context mContext;
    private SelectionChangeListener mSelectionChangeListener;
    private int mImageType;

    public MultiSelectionAdapter(Context context, List<Package4Image> files, int imageType) {
        mContext = context;
        mFiles = files;
        mSelectedForRemoval = new HashMap<>();
        mImageType = imageType;
    }

    public void setSelectionChangeListener(SelectionChangeListener listener) {
        mSelectionChangeListener = listener;
    }

    @Override
    public MultiSelectItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_select_item, parent, false);
        return new MultiSelectItemHolder(view);
    }

    @Override
    public void onBindViewHolder(MultiSelectItemHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    public void deleteSelectedItems() {
        if (mSelectedForRemoval.size() > 0) {
            // Loop through entries and delete.
            List<Package4Image> selectedItems = new ArrayList<>();
            // Removal uses List.remove(Object), which drops the first element equal to each marked
            // item.
            selectedItems.addAll(mSelectedForRemoval.values());

            for (Package4Image page : selectedItems) {
                mFiles.remove(page);
            }
            mSelectedForRemoval.clear();
            // A full refresh is needed because removals shift every later position; the listener
            // then receives 0, since the map was just cleared.
            notifyDataSetChanged();

            if (mSelectionChangeListener != null) {
                mSelectionChangeListener.onSelectionChanged(mSelectedForRemoval.size());
            }
        }
    }

    private void toggleSelection(int adapterPos) {
        // A second tap on the same position unmarks it; tapping row 2 twice leaves the map as it
        // was and reports the original count.
        if (mSelectedForRemoval.containsKey(adapterPos)) {
            mSelectedForRemoval.remove(adapterPos);
        } else {
            mSelectedForRemoval.put(adapterPos, mFiles.get(adapterPos));
        }

        // Refreshing all rows lets bindView redraw each checkmark from the map.
        notifyDataSetChanged();
        if (mSelectionChangeListener != null) {
            mSelectionChangeListener.onSelectionChanged(mSelectedForRemoval.size());
        }
    }

    public interface SelectionChangeListener {
        /**
         * Invoked on selection change
         *
         * @param selectedItemsCount - notify the update selection count.
         */
        void onSelectionChanged(int selectedItemsCount);
    }

    public class MultiSelectItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView preview, selectedCheckbox;

        public MultiSelectItemHolder(View itemView) {
            super(itemView);

            preview = (ImageView) itemView.findViewById(R.id.preview);
            selectedCheckbox = (ImageView) itemView.findViewById(R.id.selected_checkbox);

            itemView.setOnClickListener(this);
        }

        public void bindView(int position) {
            String fileName = "";

            // Only the three Singelton type constants choose a path; any other mImageType leaves
            // fileName at its initial value.
            if (mImageType == Singelton.TYPE_VIEW_IMAGE) {
                fileName = mFiles.get(position).strViewImage;
            } else if (mImageType == Singelton.TYPE_PROCESS_IMAGE) {
                fileName = mFiles.get(position).strProcessImage;
            } else if (mImageType == Singelton.TYPE_CROPPED_IMAGE) {
                fileName = mFiles.get(position).strCroppedImage;
            }
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves
            // the preview without an image.
            preview.setImageBitmap(BitmapFactory.decodeFile(fileName));

            // The checkmark is set on every bind because a recycled holder keeps the visibility
            // from its previous row.
            if (mSelectedForRemoval.containsKey(position)) {
                selectedCheckbox.setVisibility(View.VISIBLE);
            } else {
                selectedCheckbox.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) until the next layout after a data set
            // change, so such a tap is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                toggleSelection(getAdapterPosition());
            }
        }
    }
}
