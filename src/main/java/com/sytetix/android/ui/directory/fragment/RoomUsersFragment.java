/*
 * Shows the online users assigned to one room as a single group sorted by name, headed by the
 * room's display name, and supports group messages to them. The room is read from the payload in
 * initializeData, and almost every other method dereferences it. getAssignedUsers is the one
 * source for the list, the selection checks, select all and the subject. It recomputes from
 * directoryUtil's current online users on every call, so each method sees the latest assignments.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomUsersFragment extends UserUnitFragment {
    /**
     * Stays null when there is no payload. The title, the headers and getAssignedUsers all
     * dereference it.
     */
    DirectoryNode room;

    @Override
    public RoomUsersFragment newInstance() {
        return new RoomUsersFragment();
    }

    @Override
    protected boolean initializeData() {
        if (getPayload() != null) {
            // Assigned before the superclass initialisation runs.
            room = (DirectoryNode) getPayload().get("key.four.payload");
        }
        return super.initializeData();
    }

    @Override
    protected String getActionBarSubtitle() {
        return locationName;
    }

    @Override
    protected String getActionBarTitle() {
        return room.getDisplayName();
    }

    @Override
    protected void refreshListAdapter(boolean forceRefresh) {
        // Whether or not the UI can be refreshed, the refresh end timestamp is always recorded.
        if (isAdded() && canRefreshUi()) {
            // The assigned list and the sorted map each call getAssignedUsers, so they are built
            // from two separate lookups.
            final List<DirectoryNode> assignedUsers = getAssignedUsers();
            final Map<String, List<DirectoryNode>> sortedUsersMap = getSortedUsersMap();

            // The loading layout is dropped when forced or when directoryUtil has any users at
            // all, not only assigned ones. The empty screen is configured from whether this room
            // has no assigned online users.
            if (forceRefresh || directoryUtil.getUsers().size() > 0) {
                displayLoadingLayout(false);
                configureEmptyScreen(CollectionUtil.isNullOrEmpty(assignedUsers));
            }
            usersListAdapter.setHeaderToUserListMap(sortedUsersMap);
            // Only a non-forced refresh resets the adapter to name view.
            if (forceRefresh == false) {
                usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
            }
            // The single header is the room name, the same single key that getSortedUsersMap uses.
            usersListAdapter.setListHeaders(Arrays.asList(room.getDisplayName()));
            usersListAdapter.notifyDataSetChanged();
            touchListener.cancelSwipe();
            setRefreshEndTimestamp();
        } else {
            setRefreshEndTimestamp();
        }
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // Force name view type when search is cancelled
        usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);

    }

    /**
     * Returns the online users assigned to this room
     */
    protected List<DirectoryNode> getAssignedUsers() {
        // Keeps the online users whose assignment matches the room's user id.
        return directoryUtil.selectAssignedToRoom(directoryUtil.getOnlineUsers(), room.getUserId());
    }

    @Override
    public boolean groupMessageSelectAll(int groupIndex, String key) {
        // groupIndex and key are ignored: select all always covers every online user assigned to
        // the room.
        onClickedGroupMessageOnlineRecipients(true);
        return true;
    }

    @Override
    public void groupMessageDeselectAll(int groupIndex, String key) {
        onClickedGroupMessageOnlineRecipients(false);
    }

    @Override
    public boolean isSingleUserSelected(int groupIndex, String key) {
        Set<String> selectedUsers = groupMessageAction.getSelectedUsers();

        // An empty selection answers false without looking up the room's users.
        if (selectedUsers.size() == 0) {
            return false;
        }
        List<DirectoryNode> assignedUsers = getAssignedUsers();
        // True as soon as any assigned user's id is among the selected ids.
        for (DirectoryNode user : assignedUsers) {
            if (selectedUsers.contains(user.getObjId().getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Bundle createRoleUsersBundle(DirectoryObjectId roleId, String roleName, String locationName) {
        // Adds the room and sets the group message flag for the next screen.
        Bundle userBundle = super.createRoleUsersBundle(roleId, roleName, locationName);
        userBundle.putSerializable("key.three.payload", room);
        userBundle.putBoolean("key.group_message.payload", true);
        return userBundle;
    }

    @Override
    protected Map<String, List<DirectoryNode>> getSortedUsersMap() {
        Map<String, List<DirectoryNode>> sortedUsersMap = new HashMap<>();
        List<DirectoryNode> onlineUsers = getAssignedUsers();
        // The list from getAssignedUsers is sorted in place with the shared name comparator.
        Collections.sort(onlineUsers, DirectoryViewUtil.userNameComparator);
        sortedUsersMap.put(room.getDisplayName(), onlineUsers);
        return sortedUsersMap;
    }

    @Override
    protected List<DirectoryNode> groupRoles(List<DirectoryNode> users) {
        // Uses the three-argument grouping with null and the room's user id.
        return directoryRoleUtil.groupRoles(users, null, room.getUserId());
    }


    @Override
    public void onClickedGroupMessageOnlineRecipients(boolean selectAll) {
        final List<DirectoryNode> onlineUsers = getAssignedUsers();
        if (onlineUsers != null) {
            addUsersToGroupMsg(onlineUsers, selectAll);
        }
        // The adapter is notified even when no list was available.
        usersListAdapter.notifyDataSetChanged();
    }

    @Override
    public String getGroupMessageSubject() {
        final Set<String> selectedUsers = groupMessageAction.getSelectedUsers();
        // Only set a subject when all selected recipients are in the room
        if (selectedUsers.isEmpty() || !getUsersInRoom().containsAll(selectedUsers)) {
            return null;
        }
        return ChatUiUtil.computeAdvancedGroupMessagingSubject(room);
    }

    /**
     * Collects the ids of the assigned online users for the containsAll check in
     * getGroupMessageSubject.
     */
    protected Set<String> getUsersInRoom() {
        final Set<String> users = new HashSet<>();
        for(DirectoryNode user : getAssignedUsers()) {
            users.add(user.getObjId().getId());
        }
        return users;
    }

    @Override
    protected boolean canSendBulkGroupMessages() {
        return true;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Room";
    }

    @Override
    protected boolean isSortByRoomsAvailable() {
        return false;
    }

    @Override
    protected int getNoItemsImageResource() {
        return R.drawable.vcom_dir_blank_no_user_a;
    }

    @Override
    protected int getNoItemsTextResource() {
        return R.string.no_users_in_location;
    }

    @Override
    public List<UsersListAdapter.ViewType> getTabsViews() {
        return null;
    }
}
