/*
 * Team members view whose list adapter and swipe rules depend on the current call state, and which
 * keeps the team name in the action bar current from directory updates. createUsersListAdapter
 * builds one section headed by locationName. handleVapMessage passes each message to the parent
 * first, then checks directory updates for a new name for this team.
 */
package com.sytetix.android.one.directory;

import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.directory.teams.UserTeamFragment;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.DirectoryUpdate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SytetixOneUserTeamFragment extends UserTeamFragment {

    @Override
    protected UsersListAdapter createUsersListAdapter() {
        // Swipe option index 1 is used while a call is being transferred and index 0 otherwise;
        // the next argument becomes false once the maximum number of calls is reached.
        return new UsersListAdapter(navigationActivity,
                Arrays.asList(locationName), new HashMap<>(),
                getVoiceInfo().transferringCall() ?
                        UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_1.ordinal() :
                        UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_0.ordinal(),
                !getVoiceInfo().maxCallsReached(), true, this);
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        // Swiping in either direction is blocked during a call transfer and on the load-more row.
        return !getVoiceInfo().transferringCall() && !usersListAdapter.isLoadMoreRow(groupPosition, childPosition);
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        return !getVoiceInfo().transferringCall() && !usersListAdapter.isLoadMoreRow(groupPosition, childPosition);
    }

    @Override
    public SytetixOneUserTeamFragment newInstance() {
        return new SytetixOneUserTeamFragment();
    }

    @Override
    public void handleVapMessage(int opCode, Object message) {
        super.handleVapMessage(opCode, message);
        // 603: directory update
        if (opCode == 603) {
            updateTeamName(message);
        }
    }

    /**
     * Reads only the first node of the update. Each of its assignments whose target id and object
     * type both match nodeId sets locationName and refreshes the action bar, so several matches
     * refresh it several times. A null assignment list changes nothing.
     */
    public void updateTeamName(Object message) {
        DirectoryUpdate directoryUpdate = (DirectoryUpdate) message;
        List<User> users = directoryUpdate.getNodes();
        List<Assignment> assignments = users.get(0).getAssignments();
        if (assignments != null) {
            for (int i = 0; i < assignments.size(); i++) {
                if (assignments.get(i).getTarget().getObjId().getId().equals(nodeId.getId()) &&
                        assignments.get(i).getTarget().getObjId().getObjType().equals(nodeId.getObjType())) {
                    locationName = assignments.get(i).getTarget().getDisplayName();
                    refreshActionBar();
                }
            }
        }
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Team";
    }
}
