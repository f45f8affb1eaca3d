/*
 * Shows teams in a RecyclerView where each row has swipe-out action buttons, and lets the caller
 * re-sort the displayed rows. The adapter keeps the source list plus a separate display copy, and
 * binding, counting and clicks all read the display copy. Positions passed to
 * TeamSwipeActionListener therefore follow the current sort order, not the source list.
 * applyFilter rebuilds the copy from the source and refreshes every row.
 */
package com.teldelio.khanbi.teams;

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
import com.teldelio.khanbi.entities.TeamResponse;
import com.teldelio.khanbi.interfaces.ResponseObject;
import com.teldelio.khanbi.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamsAdapter extends RecyclerView.Adapter<TeamsAdapter.TeamsViewHolder> {
	private static final String TAG = TeamsAdapter.class.getSimpleName();
	
	private Context mContext;
	/**
	 * Source list, held by reference; changes the caller makes to it reach the display only when
	 * applyFilter copies it again.
	 */
	private List<TeamResponse> mItems;
	/**
	 * Display list of TeamResponse objects typed as ResponseObject, hence the casts wherever items
	 * are read.
	 */
	private List<ResponseObject> mFilteredResponseObjects;
	private TeamSwipeActionListener mTeamSwipeActionListener;
	private FilterType mFilterType;
	
	public TeamsAdapter(Context pContext, List<TeamResponse> pItems) {
		mContext = pContext;
		mItems = pItems;
		mFilteredResponseObjects = new ArrayList<ResponseObject>();
		// Until applyFilter is called, rows appear in source order.
		mFilteredResponseObjects.addAll(pItems);
	}

	public void setSwipeActionListener(TeamSwipeActionListener pListener) {
		mTeamSwipeActionListener = pListener;
	}
	
	@Override
	public TeamsViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
		View itemView = LayoutInflater.from(pParent.getContext()).inflate(R.layout.team_list_view_item, pParent, false);
		return new TeamsViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(TeamsViewHolder pViewHolder, int pPosition) {
		pViewHolder.bindView((TeamResponse) mFilteredResponseObjects.get(pPosition));
	}

	@Override
	public int getItemCount() {
		return mFilteredResponseObjects.size();
	}
	
	public void applyFilter(FilterType pType) {
		mFilterType = pType;

		// Rebuilding from mItems each time keeps sorts from building on one another and picks up
		// items added to the source since the last call.
		mFilteredResponseObjects.clear();
		mFilteredResponseObjects.addAll(mItems);

		// Any FilterType other than the two alphabetical ones leaves the copy in source order.
		switch(mFilterType) {
		case ALPHABETICALLY_INCREASING:
			Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
				@Override
				public int compare(ResponseObject pObject1, ResponseObject pObject2) {
					TeamResponse pResponse1 = (TeamResponse) pObject1;
					TeamResponse pResponse2 = (TeamResponse) pObject2;

					// Case-insensitive comparison, so "alpha" sorts before "Beta";
					// Collections.sort is stable, so names equal apart from case keep their source
					// order.
					return pResponse1.getFolderName().compareToIgnoreCase(pResponse2.getFolderName());
				}
			});
			break;
		case ALPHABETICALLY_DECREASING:
			Collections.sort(mFilteredResponseObjects, new Comparator<ResponseObject>() {
				@Override
				public int compare(ResponseObject pObject1, ResponseObject pObject2) {
					TeamResponse pResponse1 = (TeamResponse) pObject1;
					TeamResponse pResponse2 = (TeamResponse) pObject2;

					// Operands are swapped to reverse the order instead of negating the result.
					return pResponse2.getFolderName().compareToIgnoreCase(pResponse1.getFolderName());
				}
			});
			break;
		}
		Logger.d(TAG, "Filter applied");
		// A full refresh, because sorting can move every row.
		notifyDataSetChanged();
	}
	
	/**
	 * 
	 *  ViewHolder for {@link TeamsAdapter}
	 *
	 */
	public class TeamsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView teamIcon;
		private TextView teamName;
		private SwipeLayout swipeLayout;
		private ImageButton renameBtn, deleteBtn, addUserBtn, deleteUserBtn;

		public TeamsViewHolder(View pView) {
			super(pView);

			swipeLayout = (SwipeLayout) pView.findViewById(R.id.teamSwipeListView);
			teamName = (TextView) pView.findViewById(R.id.teamName);
			teamIcon = (ImageView) pView.findViewById(R.id.teamIcon);
			renameBtn = (ImageButton) pView.findViewById(R.id.team_rename_btn);
			deleteBtn = (ImageButton) pView.findViewById(R.id.team_delete_btn);
			addUserBtn = (ImageButton) pView.findViewById(R.id.team_add_user_btn);
			deleteUserBtn = (ImageButton) pView.findViewById(R.id.team_delete_user_btn);
			
			renameBtn.setOnClickListener(this);
			deleteBtn.setOnClickListener(this);
			addUserBtn.setOnClickListener(this);
			deleteUserBtn.setOnClickListener(this);
			
			swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
			// The left and right edges each reveal their own menu view; which buttons sit in each
			// menu comes from the layout.
			swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.leftToRightTeamSwipeMenu));
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.rightToLeftTeamSwipeMenu));
			// Closes the row 50 ms after the holder is built, so a new row starts with both menus
			// hidden.
			swipeLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					swipeLayout.close();
				}}, 50);
			// Taps on the row surface reach onClick's default branch and become onTeamViewClicked.
			swipeLayout.getSurfaceView().setOnClickListener(this);
		}

		public void bindView(TeamResponse pTeam) {
			teamName.setText(pTeam.getFolderName());
			// Every team gets the same icon; only the name differs between rows.
			teamIcon.setImageResource(R.drawable.team_active);
		}

		@Override
		public void onClick(View pView) {
			// A row removed or rebound since the last layout has no adapter position
			// (NO_POSITION) and no team to act on, so the tap is ignored.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) {
				return;
			}
			switch(pView.getId()) {
			case R.id.team_add_user_btn:
				// The menu closes even when no listener is set.
				swipeLayout.close();
				if (mTeamSwipeActionListener != null) {
					// Both the team and the position come from the display list, so the position
					// matches the sorted order.
					mTeamSwipeActionListener.onTeamAddUserClicked((TeamResponse) mFilteredResponseObjects.get(getAdapterPosition()), getAdapterPosition());
				}
				break;
				
			case R.id.team_delete_user_btn:
				swipeLayout.close();
				if (mTeamSwipeActionListener != null) {
					mTeamSwipeActionListener.onTeamDeleteUserClicked((TeamResponse) mFilteredResponseObjects.get(getAdapterPosition()), getAdapterPosition());
				}
				break;
				
			case R.id.team_rename_btn:
				swipeLayout.close();
				if (mTeamSwipeActionListener != null) {
					mTeamSwipeActionListener.onTeamRenameClicked((TeamResponse) mFilteredResponseObjects.get(getAdapterPosition()), getAdapterPosition());
				}
				break;

			case R.id.team_delete_btn:
				swipeLayout.close();
				if (mTeamSwipeActionListener != null) {
					mTeamSwipeActionListener.onTeamDeleteClicked((TeamResponse) mFilteredResponseObjects.get(getAdapterPosition()), getAdapterPosition());
				}
				break;
				
			// Any other view using this listener, here the row surface, opens the team without
			// closing the swipe menu.
			default:		
				if (mTeamSwipeActionListener != null) {
					mTeamSwipeActionListener.onTeamViewClicked((TeamResponse) mFilteredResponseObjects.get(getAdapterPosition()), getAdapterPosition());
				}
				break;
			}
		}	
	}
}
