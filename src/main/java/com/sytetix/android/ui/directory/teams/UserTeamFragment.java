/*
 * Lists a team location's online users under one header named by locationName, either sorted by
 * name or grouped by role, and decides which group actions show in group-message mode.
 * setupUsersAdapter creates the adapter once. refreshListAdapter then builds data for the current
 * view type and pushes the map, headers, view type and action indexes into that adapter. Entering
 * group-message mode triggers a refresh so the actions match the new mode. nodeRemoved first asks
 * for a fresh copy of a cached node when the server version string is "3.4.0", then runs the base
 * handling.
 */
package com.sytetix.android.ui.directory.teams;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.directory.fragment.UserUnitFragment;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class UserTeamFragment extends UserUnitFragment {

    protected static Logger log = Logger
            .getLogger(UserTeamFragment.class.getName());

    @Override
    protected void setupUsersAdapter() {
        // Only the first call builds the adapter; later calls keep the same instance and
        // listeners.
        if (usersListAdapter == null) {
            usersListAdapter = createUsersListAdapter();
            usersListAdapter.setCustomChildDivider(R.layout.row_divider);
            usersListAdapter.setDelegate(this);
            usersListAdapter.setListener(this);
        }
    }

    protected UsersListAdapter createUsersListAdapter() {
        // One header, locationName, with an empty map; refreshListAdapter fills the data.
        return new UsersListAdapter(navigationActivity, Arrays.asList(locationName),
                new HashMap<String, List<DirectoryNode>>(), 0, false, true, this);
    }

    @Override
    protected void refreshListAdapter(boolean forceRefresh) {
        // Unlike the room screen, nothing is recorded when the refresh is skipped.
        if (!isAdded() || !canRefreshUi()) {
            return;
        }

        // These defaults stay empty for any view type other than NAME or ROLE.
        Map<String, List<DirectoryNode>> sortedUsersMap = new HashMap<>();
        List<DirectoryNode> rolesList = new ArrayList<>();
        switch (getCurrentViewType()) {
            case NAME:
                sortedUsersMap = getSortedUsersMap(forceRefresh);
                break;

            case ROLE:
                // In role view the grouped roles become the only group, under locationName.
                rolesList = groupRoles(directoryUtil.getOnlineUsers());
                sortedUsersMap.put(locationName, rolesList);
                break;
        }

        // The loading layout is hidden once there is something to show, or when forced.
        if (!rolesList.isEmpty() || !sortedUsersMap.isEmpty()
                || forceRefresh) {
            displayLoadingLayout(false);
            configureEmptyScreen();
        }
        usersListAdapter.setRoleLocation(nodeId);
        usersListAdapter.setHeaderToUserListMap(sortedUsersMap);

        List<Integer> groupActionIndexes = new ArrayList<>();
        // Index 0 is shown only in group-message mode when users other than self exist. It is
        // cleared again when nobody is online or bulk messages are not allowed. For example, with
        // others present and 3 users online the indexes are [0]; with 0 online they are [].
        if (inGroupMessageMode()) {
            if (hasUsersBesidesSelf()) {
                groupActionIndexes.add(0);
            }
            // No group actions when nobody is online or bulk messages are not allowed
            if (directoryUtil.getOnlineUsers().size() > 0) {
                if (!canSendBulkGroupMessages()) {
                    groupActionIndexes.clear();
                }
            } else {
                groupActionIndexes.clear();
            }
        }

        usersListAdapter.setVisibleGroupActionIndexes(groupActionIndexes);
        usersListAdapter.setListHeaders(Arrays.asList(locationName));
        usersListAdapter.setViewType(getCurrentViewType());
        // Expands the groups for the headers so the users show without a tap.
        this.itemsListView.expandGroupsForHeaders();

        usersListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEnterGroupMessageModeClicked() {
        // Returns the superclass result unchanged after refreshing, so the group action indexes
        // match the new mode.
        boolean isEmpty = super.onEnterGroupMessageModeClicked();
        refreshListAdapter(false);
        return isEmpty;
    }

    @Override
    public boolean isSingleUserSelected(int groupIndex, String key) {
        // In name view, any selected online user counts; other view types are left to the
        // superclass.
        if (getCurrentViewType() == UsersListAdapter.ViewType.NAME) {
            Set<String> selectedUsers = groupMessageAction.getSelectedUsers();

            for (DirectoryNode user : directoryUtil.getOnlineUsers()) {
                if (selectedUsers.contains(user.getObjId().getId())) {
                    return true;
                }
            }
            return false;
        }
        return super.isSingleUserSelected(groupIndex, key);
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        // For that server version, a cached node is cancelled and then requested again with its
        // child node types, this fragment being the listener. The base handling runs in every
        // case.
        if (ProtocolUtil.getVersionString(AbstractSytetixApplication
                .getServerVersion()).equals("3.4.0")) {
            // Request a full update of the cached node
            if (getDir().isNodeCached(node.getObjId())) {
                getDir().cancelNodes(Arrays.asList(node.getObjId()));

                getDir().getUpdatedNode(node.getObjId(), node.getObjId().getChildNodeTypes(), this);
            }

        }
        super.nodeRemoved(node);
    }

    protected Map<String, List<DirectoryNode>> getSortedUsersMap(
            boolean forceRefresh) {
        Map<String, List<DirectoryNode>> sortedUsersMap = new HashMap<>();
        // Before directoryUtil exists, an empty map is returned and the call is logged.
        if (directoryUtil == null) {
            log.info("DirectoryViewUtil has not yet been instantiated.");
            return sortedUsersMap;
        }
        List<DirectoryNode> onlineUsers = directoryUtil.getOnlineUsers();

        // With no online users the map stays empty, rather than holding an empty group.
        if (onlineUsers.size() > 0) {
            // Sorts the list returned by getOnlineUsers in place.
            Collections.sort(onlineUsers, DirectoryViewUtil.userNameComparator);
            sortedUsersMap.put(locationName, onlineUsers);
        }
        return sortedUsersMap;
    }

    @Override
    protected List<DirectoryNode> groupRoles(List<DirectoryNode> users) {
        // Groups by role using the two-argument form with the team's locationName.
        return directoryRoleUtil.groupRoles(users, locationName);
    }

    @Override
    protected Bundle createRoleUsersBundle(DirectoryObjectId roleId,
                                           String roleName, String locationName) {
        Bundle userBundle = super.createRoleUsersBundle(roleId, roleName,
                locationName);
        // Sets the group message flag for the role screen that opens next.
        userBundle.putBoolean("key.group_message.payload", true);
        return userBundle;
    }

    @Override
    protected boolean canSendBulkGroupMessages() {
        return true;
    }

    @Override
    protected boolean shouldDisableSelectOffline() {
        return true;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Team";
    }

    @Override
    protected boolean isSortByRoomsAvailable() {
        return false;
    }
}
