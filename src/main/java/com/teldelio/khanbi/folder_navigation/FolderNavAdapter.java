/*
 * Shows folder entries as a RecyclerView list, one text label per item, and turns a tap into a
 * folder choice. Each holder shows its item's directory name; a tap looks up the item at the
 * holder's current adapter position, passes it to the listener and then dismisses the parent
 * dialog. Both setListener and setParentDialog are expected before any tap, since a tap with a
 * listener set also dismisses the dialog.
 */
package com.teldelio.khanbi.folder_navigation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelio.khanbi.R;

import java.util.List;

public class FolderNavAdapter extends RecyclerView.Adapter<FolderNavAdapter.NavHolder> {

    private Context mContext;
    private List<FolderNavItem> mItems;
    private FolderNavClickListener mListener;
    private NavFoldersListDialog mParentDialog;

    public FolderNavAdapter(Context context, List<FolderNavItem> items) {
        this.mContext = context;
        this.mItems = items;
    }
    public void setListener(FolderNavClickListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public NavHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_nav_list_item, parent, false);
        return new NavHolder(view);
    }

    @Override
    public void onBindViewHolder(NavHolder holder, int position) {
        FolderNavItem item = mItems.get(position);
        holder.bindView(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class NavHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView dirName;

        public NavHolder(View itemView) {
            super(itemView);
            dirName = itemView.findViewById(R.id.folderName);
            itemView.setOnClickListener(this);
        }

        public void bindView(FolderNavItem item) {
            dirName.setText(item.getDirName());
        }

        @Override
        public void onClick(View view) {
            // Without a listener a tap does nothing and the dialog stays open.
            if (mListener != null) {
                // getAdapterPosition gives the row's current position, so the item is looked up at
                // click time rather than at bind time.
                mListener.onNavItemClicked(mItems.get(getAdapterPosition()));
                mParentDialog.dismiss();
            }
        }
    }

    public void setParentDialog(NavFoldersListDialog dialog) {
        this.mParentDialog = dialog;
    }

}
