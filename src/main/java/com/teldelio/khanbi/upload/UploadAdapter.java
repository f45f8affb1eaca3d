/*
 * Lists upload items in a RecyclerView, showing each file's name, a type icon and a status line,
 * plus a progress bar while uploading. The adapter works on the caller's list directly: addItem
 * and removeItem change it and refresh every row. Rename and delete taps are passed to
 * UploadSwipeListener along with the item at the tapped position.
 */
package com.teldelio.khanbi.upload;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;

import java.util.List;

public class UploadAdapter extends RecyclerView.Adapter<UploadAdapter.UploadHolder> {
	private static final String TAG = UploadAdapter.class.getSimpleName();

	private List<UploadItem> mItems;
	private Context mContext;
	private UploadSwipeListener mUploadSwipeListener;
	/**
	 * Status strings are resolved once in the constructor instead of on every bind.
	 */
	private String mMessageUploading, mMessageReady, mMessageComplete;
	
	public UploadAdapter(Context pContext, List<UploadItem> pItems) {
		mContext = pContext;
		mItems = pItems;
		mMessageUploading = mContext.getString(R.string.uploading);
		mMessageReady = mContext.getString(R.string.status_ready);	
		mMessageComplete = mContext.getString(R.string.upload_complete_msg);	
	}
	
	public void setUploadSwipeListener(UploadSwipeListener pListener) {
		mUploadSwipeListener = pListener;
	}
	
	public void addItem(UploadItem pItem) {
		// This appends to the caller's own list, so the caller sees the new item too; the refresh
		// redraws every row rather than just the new one.
		mItems.add(pItem);
		notifyDataSetChanged();
		Logger.d(TAG, "Item added, total " + mItems.size());
	}
	
	public void removeItem(UploadItem pItem) {
		// List.remove matches by equals and drops the first match; if no item matches, the list is
		// unchanged but the refresh and log still run.
		mItems.remove(pItem);
		notifyDataSetChanged();
		Logger.d(TAG, "Item removed, total " + mItems.size());
	}
	
	@Override
	public UploadHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
		View itemView = LayoutInflater.from(pParent.getContext()).inflate(R.layout.upload_list_item, pParent, false);
		return new UploadHolder(itemView);
	}

	@Override
	public void onBindViewHolder(UploadHolder pViewHolder, int pPosition) {
		pViewHolder.bindView(mItems.get(pPosition));
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	public UploadItem getItem(int pPosition) {
		// Returns null for any out-of-range index, such as -1 or size, instead of throwing.
		return (pPosition >= 0 && pPosition < mItems.size()) ? mItems.get(pPosition) : null;
	}
	
	/**
	 * 
	 * View holder class for item view in Upload recycler view
	 *
	 */
	public class UploadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView fileName, status;
		private ImageView typeIcon;
		private ProgressBar progressBar;
		private ImageButton renameButton, deleteButton;
		private SwipeLayout swipeLayout;

		public UploadHolder(View pView) {
			super(pView);

			fileName = (TextView) pView.findViewById(R.id.file_name);
			status = (TextView) pView.findViewById(R.id.upload_status);
			typeIcon = (ImageView) pView.findViewById(R.id.upload_type_icon);
			progressBar = (ProgressBar) pView.findViewById(R.id.upload_progress);
			// Progress values are read as a percentage from 0 to 100.
			progressBar.setMax(100);
			
			renameButton = (ImageButton) pView.findViewById(R.id.rename_btn);
			deleteButton = (ImageButton) pView.findViewById(R.id.delete_btn);
			
			renameButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			
			swipeLayout = (SwipeLayout) pView.findViewById(R.id.uploadSwipeListView);
			swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			swipeLayout.setSwipeEnabled(true);
			swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.leftToRightSwipeMenu));
			// No menu view is given for the right edge; only the left edge gets one.
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);
			swipeLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.close();
				}}, 50);
		}

		public void bindView(UploadItem pItem) {
			fileName.setText(pItem.getName());
			// Holders are reused, so the bar is hidden first; otherwise a row recycled from an
			// uploading item would keep showing its bar.
			progressBar.setVisibility(View.GONE);
			// status 2: uploading, status 3: upload complete
			if (pItem.getUploadStatus() == UploadItem.STATUS_UPLOADING) {
				status.setText(mMessageUploading);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(pItem.getProgress());
			} else if (pItem.getUploadStatus() == UploadItem.STATUS_COMPLETE) {
				status.setText(mMessageComplete);
			} else {
				// Any status other than uploading or complete shows the ready message.
				status.setText(mMessageReady);
			}
			// The icon is chosen from the file name, so renaming can change it.
			typeIcon.setImageResource(pItem.getFileTypeIconRes(pItem.getName()));
		}

		@Override
		public void onClick(View pView) {
			// A tap between a list change and the next layout has no position; it is ignored.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) {
				return;
			}
			switch(pView.getId()) {
			case R.id.rename_btn:
				if (mUploadSwipeListener != null) {
					// Only the item is passed to the listener, not its position.
					mUploadSwipeListener.onRenameClicked(mItems.get(getAdapterPosition()));
				}
				break;

			case R.id.delete_btn:
				if (mUploadSwipeListener != null) {
					mUploadSwipeListener.onDeleteClicked(mItems.get(getAdapterPosition()));
				}
				break;
			}
		}	
	}
}
