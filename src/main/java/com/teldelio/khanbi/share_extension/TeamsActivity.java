/*
 * Hosts a teams fragment and returns a chosen team, plus a directory inside it, as an activity
 * result. Done is accepted only once the fragment has a selected team. It then sends the team's
 * folder name, its GUID and the fragment's current directory under the three public keys with
 * RESULT_OK. Back first lets the fragment step back a level and cancels only when it cannot.
 */
package com.teldelio.khanbi.share_extension;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.BaseActivity;
import com.teldelio.khanbi.teams.TeamsFragment;

public class TeamsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result extra keys; SelectUploadLocationDialog reads all three on RESULT_OK.
     */
    public static final String KEY_SELECTED_PATH = "KEY_SELECTED_PATH";
    private static final String TAG = TeamsActivity.class.getSimpleName();
    public static final String KEY_SELECTED_TEAM_NAME = "KEY_SELECTED_TEAM_NAME";
    public static final String KEY_SELECTED_TEAM_GUID = "KEY_SELECTED_TEAM_GUID";
    private TeamsFragment mTeamsFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_teams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTeamsFragment = TeamsFragment.newInstance();
        addFragmentToView(R.id.mainFragmentContainer, mTeamsFragment);
        findViewById(R.id.done_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.new_button).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // A false from goBack means there is no level left to go back to, so the picker
                // closes with RESULT_CANCELED.
                if (!mTeamsFragment.goBack()) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.new_button:
                mTeamsFragment.openNewTeamDialog();
                break;

            case R.id.done_button:
                // With no team chosen, a toast asks for one and the activity stays open.
                if (mTeamsFragment.getSelectedTeam() != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(KEY_SELECTED_TEAM_NAME, mTeamsFragment.getSelectedTeam().getFolderName());
                    resultIntent.putExtra(KEY_SELECTED_TEAM_GUID, mTeamsFragment.getSelectedTeam().getGuid());
                    resultIntent.putExtra(KEY_SELECTED_PATH, mTeamsFragment.getCurrentDirectory());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    showToast(getString(R.string.select_one_team_msg));
                }
                break;
        }
    }

}
