/*
 * Callback contract for row actions in the team list; each method receives the tapped team and its
 * adapter position at tap time.
 */
package com.teldelio.khanbi.teams;

import com.teldelio.khanbi.entities.TeamResponse;

/**
 * 
 * Recycler view swipe action listener
 *
 */
public interface TeamSwipeActionListener {

	void onTeamViewClicked(TeamResponse pResponse, int pPosition);
	
	void onTeamRenameClicked(TeamResponse pResponse, int pPosition);

	void onTeamDeleteClicked(TeamResponse pResponse, int pPosition);

	void onTeamAddUserClicked(TeamResponse pResponse, int pPosition);

	void onTeamDeleteUserClicked(TeamResponse pResponse, int pPosition);
}
