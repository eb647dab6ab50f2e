/*
 * Narrows directoryUtil's users to those holding the role named in the payload, splits them into
 * online and offline lists sorted by name, and counts the same set for the user count.
 * initializeData reads the role name before running the superclass setup, and the headers, map and
 * title then use it. The place is the payload's node, and holdsRole accepts either an assignment
 * at that place or the role itself being the node.
 */
package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The users of a place who hold a role there ("key.role.payload"): online ones under the role, then
 * the offline ones. The place may be the role itself: then its holders anywhere.
 */
public class RoleUsersFragment extends UserUnitFragment {

    private String roleName;

    @Override
    public RoleUsersFragment newInstance() {
        return new RoleUsersFragment();
    }

    @Override
    protected boolean initializeData() {
        if (getPayload() != null) {
            // Read before the superclass's initialization runs, so roleName is set by the time
            // that setup and later calls use it.
            roleName = getPayload().getString("key.role.payload");
        }
        return super.initializeData();
    }

    @Override
    protected List<String> getDefaultHeaders() {
        // Header order: the role's name (online holders) first, then the offline header.
        return new ArrayList<String>(Arrays.asList(roleName, getString(R.string.header_offline_users)));
    }

    @Override
    protected Map<String, List<DirectoryNode>> getSortedUsersMap() {
        List<DirectoryNode> online = new ArrayList<DirectoryNode>();
        List<DirectoryNode> offline = new ArrayList<DirectoryNode>();
        for (DirectoryNode user : directoryUtil.getUsers()) {
            if (holdsRole(user)) {
                (DirectoryViewUtil.isOnline(user) ? online : offline).add(user);
            }
        }
        Collections.sort(online, DirectoryViewUtil.userNameComparator);
        Collections.sort(offline, DirectoryViewUtil.userNameComparator);
        Map<String, List<DirectoryNode>> map = new HashMap<String, List<DirectoryNode>>();
        // Empty groups are left out of the map, so a role with only offline holders has just the
        // offline entry.
        if (!online.isEmpty()) {
            map.put(roleName, online);
        }
        if (!offline.isEmpty()) {
            map.put(getString(R.string.header_offline_users), offline);
        }
        return map;
    }

    /** Whether the user holds the role here: at this place, or anywhere when the place is the role. */
    private boolean holdsRole(DirectoryNode user) {
        for (Assignment a : user.getSafeAssignments()) {
            // The role matches by display name, not by id. Example: an assignment with role
            // "Charge Nurse" targeted at unit U counts on the screen for U, and also on a screen
            // whose node is that role's own id.
            if (a.getRole() != null && roleName != null && roleName.equals(a.getRole().getDisplayName())
                    && (nodeId.equals(a.getRole().getObjId()) || (a.getTarget() != null && nodeId.equals(a.getTarget().getObjId())))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected int getUserCount() {
        int count = 0;
        for (DirectoryNode user : directoryUtil.getUsers()) {
            // Applies the same test as getSortedUsersMap, so the count equals the online and
            // offline lists together.
            count += holdsRole(user) ? 1 : 0;
        }
        return count;
    }

    @Override
    public List<UsersListAdapter.ViewType> getTabsViews() {
        // No tabs for this screen, and sorting by rooms is turned off below.
        return null;
    }

    @Override
    protected boolean isSortByRoomsAvailable() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return roleName;
    }

    @Override
    protected String getActionBarSubtitle() {
        return locationName;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Role";
    }
}
