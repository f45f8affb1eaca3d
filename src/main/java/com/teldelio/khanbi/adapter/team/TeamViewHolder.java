/*
 * Holds the views of one team row in a swipe list, looked up once in the constructor and returned
 * by plain getters. The row has a name and icon, rename and delete buttons, and a second group
 * with add-user and delete-user buttons.
 */
package com.teldelio.khanbi.adapter.team;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.ViewHolder;

public class TeamViewHolder extends ViewHolder {

	private TextView teamName;

	private ImageView teamIcon;

	private SwipeLayout swipeLayout;

	private ImageButton renameBtn;
	private ImageButton deleteBtn;

	//SWIPE PART 2
	private ImageButton addUserBtn;
	private ImageButton deleteUserBtn;

	/**
	 * Each findViewById runs once per row; an id the layout lacks leaves that field null.
	 */
	public TeamViewHolder(View itemView) {
		
		super(itemView);
		
		swipeLayout = (SwipeLayout)itemView.findViewById(R.id.teamSwipeListView);
		teamName = (TextView) itemView.findViewById(R.id.teamName);
		teamIcon = (ImageView) itemView.findViewById(R.id.teamIcon);
		renameBtn = (ImageButton) itemView.findViewById(R.id.team_rename_btn);
		deleteBtn = (ImageButton) itemView.findViewById(R.id.team_delete_btn);
		// The two user buttons make up the second swipe group and are found the same way as the
		// rest.
		addUserBtn = (ImageButton)itemView.findViewById(R.id.team_add_user_btn);
		deleteUserBtn = (ImageButton)itemView.findViewById(R.id.team_delete_user_btn);

	}

	public TextView getTeamName() {
		return teamName;
	}

	public ImageView getTeamIcon() {
		return teamIcon;
	}

	public SwipeLayout getSwipeLayout() {
		return swipeLayout;
	}

	public ImageButton getRenameBtn() {
		return renameBtn;
	}

	public ImageButton getDeleteBtn() {
		return deleteBtn;
	}

	public ImageButton getAddUserBtn() {
		return addUserBtn;
	}

	public ImageButton getDeleteUserBtn() {
		return deleteUserBtn;
	}
}
