/*
 * Holds the views of one folder row in a swipe list. They are looked up once in the constructor so
 * binding code can reuse them through getters instead of searching the view tree again. The row is
 * a SwipeLayout with a name, a creator line and an icon. Its action buttons are copy, rename,
 * delete and left and right info, plus a second group for download, email, move and the two share
 * actions.
 */
package com.teldelio.khanbi.adapter.folder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.ViewHolder;

public class FolderViewHolder extends ViewHolder {

	private TextView folderName;
	
	private TextView folderCreatedBy;
	
	private ImageView folderIcon;

	private SwipeLayout swipeLayout;
	
	private ImageButton copyBtn;
	private ImageButton renameBtn;
	private ImageButton deleteBtn;
    private ImageButton infoBtnLeft;
    private ImageButton infoBtnRight;

	//SWIPE PART 2
	private ImageButton downloadBtn;
	private ImageButton emailBtn;
	private ImageButton moveBtn;
	private ImageButton shareWithTeamBtn;
	private ImageButton shareWithUserBtn;

	/**
	 * Every lookup runs once, against itemView; findViewById returns null for an id the inflated
	 * layout lacks, so that field and its getter stay null.
	 */
	public FolderViewHolder(View itemView) {
		
		super(itemView);
		
		// Each cast assumes the layout element has the matching type; a mismatch throws
		// ClassCastException here, when the row holder is created.
		swipeLayout = (SwipeLayout)itemView.findViewById(R.id.folderSwipeListView);
		
		folderName = (TextView) itemView.findViewById(R.id.folderName);
		
		folderCreatedBy = (TextView) itemView.findViewById(R.id.folderCreatedBy);
		
		folderIcon = (ImageView) itemView.findViewById(R.id.folderIcon);
		
		copyBtn = (ImageButton)itemView.findViewById(R.id.folder_item_copy_btn);
		renameBtn = (ImageButton)itemView.findViewById(R.id.folder_item_rename_btn);
		deleteBtn = (ImageButton)itemView.findViewById(R.id.folder_item_delete_btn);
        infoBtnLeft = (ImageButton)itemView.findViewById(R.id.folder_item_info_btn_left);
        infoBtnRight = (ImageButton)itemView.findViewById(R.id.folder_item_info_btn_right);
		downloadBtn = (ImageButton)itemView.findViewById(R.id.folder_item_download_btn);
		emailBtn = (ImageButton)itemView.findViewById(R.id.folder_item_email_btn);
		moveBtn = (ImageButton)itemView.findViewById(R.id.folder_item_move_btn);
		shareWithTeamBtn = (ImageButton)itemView.findViewById(R.id.folder_item_share_with_team_btn);
		shareWithUserBtn = (ImageButton)itemView.findViewById(R.id.folder_item_share_with_user_btn);

	}

	/**
	 * Getters return the cached views and never look them up again, so they always refer to the
	 * itemView passed to the constructor.
	 */
	public TextView getFolderName() {
		return folderName;
	}

	public TextView getFolderCreatedBy() {
		return folderCreatedBy;
	}

	public ImageView getFolderIcon() {
		return folderIcon;
	}

	public SwipeLayout getSwipeLayout() {
		return swipeLayout;
	}

	public ImageButton getCopyBtn() {
		return copyBtn;
	}

	public ImageButton getRenameBtn() {
		return renameBtn;
	}

	public ImageButton getDeleteBtn() {
		return deleteBtn;
	}

	public ImageButton getDownloadBtn() {
		return downloadBtn;
	}

	public ImageButton getEmailBtn() {
		return emailBtn;
	}

	public ImageButton getMoveBtn() {
		return moveBtn;
	}

	public ImageButton getShareWithTeamBtn() {
		return shareWithTeamBtn;
	}

	public ImageButton getShareWithUserBtn() {
		return shareWithUserBtn;
	}

    public ImageButton getInfoBtnLeft() {
        return infoBtnLeft;
    }

    public ImageButton getInfoBtnRight() {
        return infoBtnRight;
    }
}
