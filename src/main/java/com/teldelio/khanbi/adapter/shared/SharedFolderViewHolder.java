/*
 * Holds the views of one shared-folder row in a swipe list, found once in the constructor and
 * handed out by getters. Besides the SwipeLayout, name, creator and icon, it keeps the sharing
 * e-mail and shared-on text, a remove button, a description area and a side colour strip.
 */
package com.teldelio.khanbi.adapter.shared;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.ViewHolder;

public class SharedFolderViewHolder extends ViewHolder {

	private TextView sharedFolderName;
	
	private TextView sharedFolderCreatedBy;
	
	private ImageView sharedFolderIcon;

	/**
	 * Uses its own layout id, separate from the folder row's swipe layout.
	 */
	private SwipeLayout swipeLayout;
	
	private TextView sharedEmail;
	private TextView sharedSharedOn;

    private ImageButton removeBtn;

	/**
	 * Typed as plain View, so no cast is made and any widget type is accepted for this id; the
	 * side colour field below works the same way.
	 */
	private View sharedFolderDescription;

	private View sharedFolderSideColor;

	/**
	 * All lookups run here against itemView; an id missing from the layout leaves its field null
	 * rather than failing.
	 */
	public SharedFolderViewHolder(View itemView) {
		
		super(itemView);
		
		swipeLayout = (SwipeLayout)itemView.findViewById(R.id.sharedSwipeListView);
		
		sharedFolderName = (TextView) itemView.findViewById(R.id.sharedFolderName);
		
		sharedFolderCreatedBy = (TextView) itemView.findViewById(R.id.sharedFolderCreatedBy);
		
		sharedFolderIcon = (ImageView) itemView.findViewById(R.id.sharedFolderIcon);
		
		removeBtn = (ImageButton)itemView.findViewById(R.id.shared_remove_folder_btn);
		sharedFolderDescription = itemView.findViewById(R.id.shared_description);
		sharedSharedOn = (TextView) itemView.findViewById(R.id.sharedSharedOn);
		sharedEmail = (TextView) itemView.findViewById(R.id.sharedEmail);
		sharedFolderSideColor = itemView.findViewById(R.id.sharedFolderSideColor);
	}

	public TextView getSharedFolderName() {
		return sharedFolderName;
	}

	public TextView getSharedFolderCreatedBy() {
		return sharedFolderCreatedBy;
	}

	public ImageView getSharedFolderIcon() {
		return sharedFolderIcon;
	}

	public SwipeLayout getSwipeLayout() {
		return swipeLayout;
	}

    public ImageButton getRemoveBtn() {
        return removeBtn;
    }

	public View getSharedFolderDescription() {
		return sharedFolderDescription;
	}

	public TextView getSharedSharedOn() {
		return sharedSharedOn;
	}

	public TextView getSharedEmail() {
		return sharedEmail;
	}

	public View getSharedFolderSideColor() {
		return sharedFolderSideColor;
	}
}
