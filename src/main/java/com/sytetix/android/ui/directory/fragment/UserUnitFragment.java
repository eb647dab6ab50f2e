package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.chat.ChatStorage;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.ui.directory.DirectoryListView;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.adapter.SwipeRowTouchListener;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.util.DirectoryRoleUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.VapObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The users of a place (a unit; the subclasses: a department, a team, a room, a role): online
 * users by name, then the offline ones, or the roles the online users hold. The list follows the
 * users' presence while it shows. From here: a user's profile, a role's users or profile, the
 * unit's rooms, and search.
 */
public class UserUnitFragment extends AbstractSearchFragment implements UsersListAdapter.Listener, UsersListAdapter.Delegate {

    /** No image. */
    protected static final int INVALID_RESOURCE_ID = 0;

    protected UsersListAdapter usersListAdapter;
    /** The place's name, the header of its online users. */
    protected String locationName;
    protected DirectoryObjectId nodeId;
    protected DirectoryViewUtil directoryUtil = new DirectoryViewUtil();
    protected DirectoryRoleUtil directoryRoleUtil = new DirectoryRoleUtil();
    protected DirectoryListView itemsListView;
    protected View loadingLayout;
    protected SwipeRowTouchListener touchListener;
    protected GroupMessageAction groupMessageAction = GroupMessageAction.getInstance();

    private View emptyLayout;
    private ViewGroup viewTabs;
    private UsersListAdapter.ViewType currentViewType = UsersListAdapter.ViewType.NAME;
    /** When the list was last redrawn from the directory. */
    private long refreshEndTimestamp;

    @Override
    public UserUnitFragment newInstance() {
        return new UserUnitFragment();
    }

    /**
     * The place from the payload ("key.one.payload" its name, "key.two.payload" its id), else the
     * user's landing spot or unit.
     *
     * @return whether there is a place to show
     */
    protected boolean initializeData() {
        if (getPayload() != null && getPayload().getSerializable("key.two.payload") != null) {
            locationName = getPayload().getString("key.one.payload");
            nodeId = (DirectoryObjectId) getPayload().getSerializable("key.two.payload");
        } else if (getDir().getLoggedInUser() != null) {
            DirectoryObject spot = getDir().getLoggedInUser().getDirectoryLandingSpot();
            if (spot == null) {
                spot = getDir().getLoggedInUser().getDefaultUnit();
            }
            if (spot != null) {
                locationName = spot.getDisplayName();
                nodeId = spot.getObjId();
            }
        }
        return nodeId != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        initializeData();
        itemsListView = (DirectoryListView) view.findViewById(R.id.users_list);
        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        viewTabs = (ViewGroup) view.findViewById(R.id.view_tabs);
        setupUsersAdapter();
        touchListener = new SwipeRowTouchListener(usersListAdapter);
        usersListAdapter.setSwipeTouchListener(touchListener);
        itemsListView.setAdapter(usersListAdapter);
        setupViewTabs();
        displayLoadingLayout(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActiveParent();
        if (inSearchMode()) {
            // the results, which a list that draws itself whole (a team's) would draw over
            displaySearchResults(getSearchResults());
        } else {
            // with no place to show, there is nothing to wait for
            refreshListAdapter(nodeId == null);
        }
    }

    /** Builds the adapter once: the place's online users, then the offline ones. */
    protected void setupUsersAdapter() {
        if (usersListAdapter == null) {
            usersListAdapter = new UsersListAdapter(navigationActivity, getDefaultHeaders(), new HashMap<String, List<DirectoryNode>>(),
                    UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_0.ordinal(), true, true, this);
            usersListAdapter.setCustomChildDivider(R.layout.row_divider);
            usersListAdapter.setDelegate(this);
        }
    }

    /** The headers of the name view, in order. */
    protected List<String> getDefaultHeaders() {
        return new ArrayList<String>(Arrays.asList(locationName, getString(R.string.header_offline_users)));
    }

    /**
     * This fragment hears of the place's changes, and asks for the place with its users (and for
     * a unit, its rooms); meanwhile it shows the users the directory knows.
     */
    public void setActiveParent() {
        if (nodeId == null) {
            return;
        }
        DirectoryNotificationManager.getInstance().registerActiveParentListener(this);
        directoryUtil.setUsers(getDir().getCachedChildren(nodeId, Collections.singleton(VapObject.USER_TYPE)));
        Set<String> childTypes = isSortByRoomsAvailable() ? StringUtil.getSetFromStrings(VapObject.USER_TYPE, VapObject.LOCATION_TYPE)
                : Collections.singleton(VapObject.USER_TYPE);
        getDir().getUpdatedNode(nodeId, childTypes, this);
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        super.handleVapMessage(messageCode, obj);
        switch (messageCode) {
            case 617:
            case 618:
                // an assignment changed: the place's people are asked for again
                setActiveParent();
                break;
            case 100:
                displayLoadingLayout(false);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- what the directory tells

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        if (nodeId != null) {
            directoryUtil.setUsers(getDir().getCachedChildren(nodeId, Collections.singleton(VapObject.USER_TYPE)));
        }
        if (!inSearchMode()) {
            refreshUiForServerData();
        }
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        List<DirectoryNode> users = getNodesToUpdate(nodes);
        directoryUtil.updateUsers(users);
        if (inSearchMode()) {
            if (canRefreshUi()) {
                usersListAdapter.notifyDataSetChanged();
            }
        } else if (!users.isEmpty()) {
            refreshUiForServerData();
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        directoryUtil.removeUser(node);
        if (!inSearchMode()) {
            refreshUiForServerData();
        }
    }

    /** The updated nodes that are users of this list. */
    protected List<DirectoryNode> getNodesToUpdate(List<DirectoryNode> nodes) {
        List<DirectoryNode> users = directoryUtil.getUsers();
        List<DirectoryNode> toUpdate = new ArrayList<DirectoryNode>();
        for (DirectoryNode node : nodes) {
            if (users.contains(node)) {
                toUpdate.add(node);
            }
        }
        return toUpdate;
    }

    // ---------------------------------------------------------------- the list

    protected void refreshUiForServerData() {
        refreshListAdapter(true);
    }

    protected boolean canRefreshUi() {
        return getView() != null && getActivity() != null && !getActivity().isFinishing();
    }

    protected void setRefreshEndTimestamp() {
        refreshEndTimestamp = System.currentTimeMillis();
    }

    /**
     * Redraws the list from the users known: by name, online users under the place's name and
     * offline users under their header; by role, the roles the online users hold.
     *
     * @param forceRefresh the directory answered, so the loading ends even with nobody to show
     */
    protected void refreshListAdapter(boolean forceRefresh) {
        if (!isAdded() || !canRefreshUi()) {
            setRefreshEndTimestamp();
            return;
        }
        if (inSearchMode()) {
            displaySearchResults(getSearchResults());
            setRefreshEndTimestamp();
            return;
        }
        List<String> headers = new ArrayList<String>();
        Map<String, List<DirectoryNode>> map;
        if (getCurrentViewType() == UsersListAdapter.ViewType.ROLE) {
            map = new HashMap<String, List<DirectoryNode>>();
            List<DirectoryNode> roles = groupRoles(directoryUtil.getOnlineUsers());
            if (!roles.isEmpty()) {
                map.put(locationName, roles);
                headers.add(locationName);
            }
        } else {
            map = getSortedUsersMap();
            for (String header : getDefaultHeaders()) {
                if (map.containsKey(header)) {
                    headers.add(header);
                }
            }
        }
        if (forceRefresh || directoryUtil.getUsers().size() > 0) {
            displayLoadingLayout(false);
            configureEmptyScreen();
        }
        usersListAdapter.setListHeaders(headers);
        usersListAdapter.setHeaderToUserListMap(map);
        usersListAdapter.setRoleLocation(nodeId);
        usersListAdapter.setViewType(getCurrentViewType());
        itemsListView.expandGroupsForHeaders();
        usersListAdapter.notifyDataSetChanged();
        touchListener.cancelSwipe();
        setRefreshEndTimestamp();
    }

    /** The name view: online users under the place's name, offline ones under their header. */
    protected Map<String, List<DirectoryNode>> getSortedUsersMap() {
        Map<String, List<DirectoryNode>> map = new HashMap<String, List<DirectoryNode>>();
        List<DirectoryNode> online = directoryUtil.getOnlineUsers();
        List<DirectoryNode> offline = directoryUtil.getOfflineUsers();
        Collections.sort(online, DirectoryViewUtil.userNameComparator);
        Collections.sort(offline, DirectoryViewUtil.userNameComparator);
        if (!online.isEmpty()) {
            map.put(locationName, online);
        }
        if (!offline.isEmpty()) {
            map.put(getString(R.string.header_offline_users), offline);
        }
        return map;
    }

    /** The roles the users hold here. */
    protected List<DirectoryNode> groupRoles(List<DirectoryNode> users) {
        return directoryRoleUtil.groupRoles(users, locationName);
    }

    protected void displayLoadingLayout(boolean isDisplay) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
        }
    }

    protected void configureEmptyScreen() {
        configureEmptyScreen(getCurrentViewType() == UsersListAdapter.ViewType.ROLE ? getRoleCount() == 0 : getUserCount() == 0);
    }

    /** Shows the "nobody here" screen when the list is empty. */
    protected void configureEmptyScreen(boolean isEmpty) {
        if (emptyLayout == null) {
            return;
        }
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        ImageView image = (ImageView) emptyLayout.findViewById(R.id.empty_image);
        if (getNoItemsImageResource() != INVALID_RESOURCE_ID) {
            image.setImageResource(getNoItemsImageResource());
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }
        ((TextView) emptyLayout.findViewById(R.id.empty_text)).setText(getNoItemsTextResource());
    }

    protected int getNoItemsImageResource() {
        return R.drawable.vcom_dir_blank_no_user_a;
    }

    protected int getNoItemsTextResource() {
        return R.string.no_users_in_location;
    }

    protected int getUserCount() {
        return directoryUtil.getUsers().size();
    }

    protected int getRoleCount() {
        return groupRoles(directoryUtil.getOnlineUsers()).size();
    }

    // ---------------------------------------------------------------- views by name, role and room

    /** The views offered above the list: by name and role, and the rooms of a unit; null for none. */
    public List<UsersListAdapter.ViewType> getTabsViews() {
        List<UsersListAdapter.ViewType> views = new ArrayList<UsersListAdapter.ViewType>(
                Arrays.asList(UsersListAdapter.ViewType.NAME, UsersListAdapter.ViewType.ROLE));
        if (isSortByRoomsAvailable()) {
            views.add(UsersListAdapter.ViewType.ROOM);
        }
        return views;
    }

    /** Whether the place has rooms to list. */
    protected boolean isSortByRoomsAvailable() {
        return true;
    }

    protected UsersListAdapter.ViewType getCurrentViewType() {
        return currentViewType;
    }

    private void setupViewTabs() {
        List<UsersListAdapter.ViewType> views = getTabsViews();
        if (views == null || inSearchMode()) {
            viewTabs.setVisibility(View.GONE);
            return;
        }
        viewTabs.setVisibility(View.VISIBLE);
        setupViewTab(R.id.tab_view_name, UsersListAdapter.ViewType.NAME, views);
        setupViewTab(R.id.tab_view_role, UsersListAdapter.ViewType.ROLE, views);
        setupViewTab(R.id.tab_view_rooms, UsersListAdapter.ViewType.ROOM, views);
    }

    private void setupViewTab(int id, final UsersListAdapter.ViewType type, List<UsersListAdapter.ViewType> views) {
        View tab = viewTabs.findViewById(id);
        tab.setVisibility(views.contains(type) ? View.VISIBLE : View.GONE);
        tab.setSelected(type == currentViewType);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == UsersListAdapter.ViewType.ROOM) {
                    openRooms();
                } else {
                    currentViewType = type;
                    setupViewTabs();
                    refreshListAdapter(true);
                }
            }
        });
    }

    /** Opens the list of the place's rooms. */
    protected void openRooms() {
        ArrayList<DirectoryNode> rooms = new ArrayList<DirectoryNode>();
        for (DirectoryNode child : getDir().getCachedChildren(nodeId, Collections.singleton(VapObject.LOCATION_TYPE))) {
            if (child.isRoom()) {
                rooms.add(child);
            }
        }
        Bundle payload = new Bundle();
        payload.putSerializable("key.one.payload", rooms);
        payload.putString("key.two.payload", locationName);
        payload.putSerializable("key.three.payload", nodeId);
        navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_ROOMS, payload);
    }

    // ---------------------------------------------------------------- taps and swipes

    @Override
    public void onUserRowClicked(int groupPosition, int childPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, childPosition);
        if (node == null) {
            return;
        }
        if (inSearchMode()) {
            openSearchResult(node);
        } else if (inGroupMessageMode() && !node.isUser()) {
            // a role several hold is picked as the role: the server writes to its holders
            ChatStorage.getInstance().setName(node.getObjId().getId(), node.getTag());
            if (groupMessageAction.isPicked(node.getObjId())) {
                navigationListener.removeRoleFromGroupMessage(node.getObjId());
            } else {
                navigationListener.addRoleToGroupMessage(node.getObjId());
            }
            usersListAdapter.notifyDataSetChanged();
        } else if (inGroupMessageMode()) {
            if (groupMessageAction.getSelectedUsers().contains(node.getObjId().getId())) {
                navigationListener.removeUserFromGroupMessage(node);
            } else {
                navigationListener.addUserToGroupMessage(node);
            }
            usersListAdapter.notifyDataSetChanged();
        } else if (usersListAdapter.getViewType() == UsersListAdapter.ViewType.ROLE && node.getTag() != null) {
            openRoleProfile(node);
        } else if (getVoiceInfo().transferringCall()) {
            navigationListener.transferCallToUser(node);
        } else {
            navigationListener.showOtherUserProfile(node);
        }
    }

    @Override
    protected void openSearchResult(DirectoryNode node) {
        if (VapObject.DEPARTMENT_TYPE.equals(node.getObjId().getObjType())) {
            showDepartment(node.getDisplayName(), node.getObjId());
        } else {
            super.openSearchResult(node);
        }
    }

    /** Opens a department's users. */
    protected void showDepartment(String displayName, DirectoryObjectId objId) {
        navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_DEPARTMENT_USERS, createDepartmentArgs(displayName, objId));
    }

    protected Bundle createDepartmentArgs(String displayName, DirectoryObjectId objId) {
        Bundle args = new Bundle();
        args.putString("key.one.payload", displayName);
        args.putSerializable("key.two.payload", objId);
        return args;
    }

    /**
     * A role row: several online holders open the role's users here, one its profile (or the
     * transfer to it).
     */
    protected void openRoleProfile(DirectoryNode roleNode) {
        String roleName = roleNode.getTag() != null ? roleNode.getTag() : roleNode.getUserMainRoleName();
        int onlineCount = roleNode.getOnlineCount();
        if (onlineCount > 1) {
            openRoleUsers(nodeId, locationName, roleName);
        } else if (onlineCount == 1) {
            if (getVoiceInfo().transferringCall()) {
                navigationListener.transferCallToRole(roleNode);
            } else {
                openRoleProfile(roleName, roleNode, locationName);
            }
        }
    }

    /** Opens the profile of the role, held by the node's user at the unit. */
    protected void openRoleProfile(String roleName, DirectoryNode roleNode, String unitName) {
        DirectoryNode role = new DirectoryNode(roleNode);
        role.setTag(roleName);
        role.setWorkLocation(unitName);
        navigationListener.showOtherRoleProfile(role);
    }

    /** Opens the users who hold the role at the place. */
    protected void openRoleUsers(DirectoryObjectId locationId, String locationName, String roleName) {
        navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_ROLE_USERS, createRoleUsersBundle(locationId, roleName, locationName));
    }

    /**
     * The payload of a role's users.
     *
     * @param roleId the place whose users hold the role
     */
    protected Bundle createRoleUsersBundle(DirectoryObjectId roleId, String roleName, String locationName) {
        Bundle bundle = new Bundle();
        bundle.putString("key.one.payload", locationName);
        bundle.putSerializable("key.two.payload", roleId);
        bundle.putString("key.role.payload", roleName);
        return bundle;
    }

    /** Whether the place is the user's own unit. */
    protected boolean isUserUnit() {
        DirectoryNode user = getDir().getLoggedInUser();
        if (user == null || nodeId == null) {
            return false;
        }
        DirectoryObject unit = user.getDirectoryLandingSpot() != null ? user.getDirectoryLandingSpot() : user.getDefaultUnit();
        return unit != null && nodeId.equals(unit.getObjId());
    }

    /** Whether the row may be swiped: a user other than oneself. */
    protected boolean notRefreshingOrSelf(int groupPosition, int childPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, childPosition);
        return node != null && !node.equals(getDir().getLoggedInUser());
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, childPosition);
        return notRefreshingOrSelf(groupPosition, childPosition) && !node.isLoadMoreNode() && usersListAdapter.isSwipeLeftOptEnabled();
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, childPosition);
        return notRefreshingOrSelf(groupPosition, childPosition) && !node.isLoadMoreNode();
    }

    /** Left: a call to the user or the role; during a transfer, the transfer to them. */
    @Override
    public void onSwipeLeft(int groupPosition, int childPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, childPosition);
        boolean role = usersListAdapter.getViewType() == UsersListAdapter.ViewType.ROLE && node.getTag() != null;
        if (usersListAdapter.getSwipeOption() == UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_1) {
            if (role) {
                navigationListener.transferCallToRole(node);
            } else {
                navigationListener.transferCallToUser(node);
            }
        } else if (role) {
            navigationListener.callRole(node);
        } else {
            navigationListener.callUser(node);
        }
    }

    /** Right: a chat with the user. */
    @Override
    public void onSwipeRight(int groupPosition, int childPosition) {
        navigationListener.openChatScreen(usersListAdapter.getChild(groupPosition, childPosition));
    }

    @Override
    public boolean shouldDisplayUnit() {
        return false;
    }

    // ---------------------------------------------------------------- search

    @Override
    protected void displaySearchResults(List<DirectoryNode> results) {
        if (!canRefreshUi()) {
            return;
        }
        String header = getString(R.string.header_search_results);
        Map<String, List<DirectoryNode>> map = new HashMap<String, List<DirectoryNode>>();
        map.put(header, results);
        usersListAdapter.setListHeaders(results.isEmpty() ? new ArrayList<String>() : Collections.singletonList(header));
        usersListAdapter.setHeaderToUserListMap(map);
        usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
        displayLoadingLayout(false);
        emptyLayout.setVisibility(View.GONE);
        itemsListView.expandGroupsForHeaders();
        usersListAdapter.notifyDataSetChanged();
        touchListener.cancelSwipe();
    }

    @Override
    public void onEnterSearchModeClicked() {
        super.onEnterSearchModeClicked();
        setupViewTabs();
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        if (canRefreshUi()) {
            setupViewTabs();
            // all that the server's data draws, a room's patient banner too
            refreshUiForServerData();
        }
    }

    // ---------------------------------------------------------------- group message

    protected boolean inGroupMessageMode() {
        return groupMessageAction.isGroupMessageMode();
    }

    /** Enters group message mode; returns whether there is nobody to pick. */
    public boolean onEnterGroupMessageModeClicked() {
        navigationListener.handleGroupMessageMode(true);
        return !hasUsersBesidesSelf();
    }

    protected boolean hasUsersBesidesSelf() {
        return hasUsersBesidesSelf(directoryUtil.getOnlineUsers());
    }

    protected boolean hasUsersBesidesSelf(List<DirectoryNode> users) {
        return !removeSelf(users).isEmpty();
    }

    /** A new list of the users without the logged-in user. */
    protected List<DirectoryNode> removeSelf(List<DirectoryNode> users) {
        List<DirectoryNode> others = new ArrayList<DirectoryNode>(users);
        others.remove(getDir().getLoggedInUser());
        return others;
    }

    /** Picks the users for the group message, or unpicks them; never oneself. */
    protected void addUsersToGroupMsg(List<DirectoryNode> users, boolean select) {
        for (DirectoryNode user : removeSelf(users)) {
            if (select && shouldDisableSelectOffline() && !DirectoryViewUtil.isOnline(user)) {
                continue;
            }
            if (select) {
                navigationListener.addUserToGroupMessage(user);
            } else {
                navigationListener.removeUserFromGroupMessage(user);
            }
        }
    }

    public void onClickedGroupMessageOnlineRecipients(boolean selectAll) {
        addUsersToGroupMsg(directoryUtil.getOnlineUsers(), selectAll);
        usersListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean groupMessageSelectAll(int groupIndex, String key) {
        onClickedGroupMessageOnlineRecipients(true);
        return true;
    }

    @Override
    public void groupMessageDeselectAll(int groupIndex, String key) {
        onClickedGroupMessageOnlineRecipients(false);
    }

    @Override
    public boolean isSingleUserSelected(int groupIndex, String key) {
        Set<String> selected = groupMessageAction.getSelectedUsers();
        for (int i = 0; i < usersListAdapter.getChildrenCount(groupIndex); i++) {
            DirectoryNode node = usersListAdapter.getChild(groupIndex, i);
            if (node != null && selected.contains(node.getObjId().getId())) {
                return true;
            }
        }
        return false;
    }

    /** The subject of a group message to this place's people; none by default. */
    public String getGroupMessageSubject() {
        return null;
    }

    /** The first text of a group message to these users; none by default. */
    public String getInitialText(Set<String> userIdsToBeAdded) {
        return null;
    }

    /** Whether a header may pick its whole group. */
    protected boolean canSendBulkGroupMessages() {
        return false;
    }

    /** Whether offline users are left out when picking. */
    protected boolean shouldDisableSelectOffline() {
        return false;
    }

    // ---------------------------------------------------------------- action bar

    @Override
    protected String getActionBarTitle() {
        return locationName;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Unit";
    }
}
