/*
 * Lists the logged-in user's teams, sorted by name, and opening one pushes the team-users
 * directory screen with that team's name and object id. getListItems rebuilds itemsList on each
 * call, and openNextScreen reads the same field. A tapped position therefore points at the right
 * team only while that list is unchanged since the last call.
 */
package com.sytetix.android.ui.directory.teams;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.fragment.DirectoryItemsFragment;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The teams the user is assigned to; a team opens its users.
 */
public class TeamsFragment extends DirectoryItemsFragment {

    @Override
    public AbstractNavigationFragment newInstance() {
        return new TeamsFragment();
    }

    @Override
    protected void activateListItems() {
        // the teams come with the user
    }

    @Override
    protected List<DirectoryNode> getListItems() {
        DirectoryNode user = getDir().getLoggedInUser();
        // With no logged-in user the list is empty rather than null, so the sort and the callers
        // always get a list.
        itemsList = user != null ? DirectoryNodeUtil.getTeams(user) : new ArrayList<DirectoryNode>();
        Collections.sort(itemsList, DirectoryViewUtil.userNameComparator);
        return itemsList;
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        // A node passes only when its object id's type equals the team type, so other directory
        // nodes are filtered out.
        return DirectoryNodeUtil.TEAM_TYPE.equals(node.getObjId().getObjType());
    }

    @Override
    protected int getItemIconResource() {
        return R.drawable.vcom_dir_cellicon_team_a;
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // Teams form a single flat list, so groupPosition is ignored and childPosition indexes
        // itemsList directly.
        openTeamProfile(itemsList.get(childPosition));
    }

    /** Opens the team's users. */
    protected void openTeamProfile(User team) {
        Bundle payload = new Bundle();
        // The next screen gets the team's name for display and its object id to look up the users;
        // both travel under these keys.
        payload.putString("key.one.payload", team.getDisplayName());
        payload.putSerializable("key.two.payload", team.getObjId());
        navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_TEAM_USERS, payload);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.directory_teams);
    }

    @Override
    protected String getListHeader() {
        return getString(R.string.directory_teams);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Teams";
    }
}
