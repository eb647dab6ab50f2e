/*
 * Shows directory nodes as one expandable group under a header and manages the loading, empty and
 * search states. onCreateView reads the node's name and id from the payload, onViewCreated binds
 * the adapter, and onResume asks the directory for the node and draws whatever is already cached.
 * The listener callbacks nodesAdded, nodesUpdated and nodeRemoved redraw with refresh true, and
 * only such a redraw may show the empty view while nothing is listed. Subclasses pick the listed
 * children through getChildTypes and isNodeTypeValid and the tap target through openNextScreen.
 * itemsList is shared with them, so a row's position maps to a node.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.chat.ChatStorage;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.DirectoryListView;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of directory items, such as the places in a place: by default the children of the node
 * of the payload ("key.one.payload" its name, "key.two.payload" its id) that the subclass takes,
 * by name. A tap on an item opens the subclass's next screen.
 */
public abstract class DirectoryItemsFragment extends AbstractSearchFragment implements LocationListAdapter.Listener {

    /** The items listed. */
    protected List<DirectoryNode> itemsList = new ArrayList<DirectoryNode>();
    /**
     * Name of the payload's node, from "key.one.payload"; the default title and header.
     */
    protected String locationName;
    /**
     * Node whose children are listed. It is null without a payload or key, and then no request is
     * made and the list stays empty.
     */
    protected DirectoryObjectId nodeId;
    /** The place the payload came from ("key.two.payload" its name, "key.three.payload" its id). */
    protected String previousLocationName;
    /**
     * Filled only when retrievePreviousLocationFromPayload runs, which nothing in this class's
     * lifecycle calls; previousLocationName is the last fallback name in openRoomUsers.
     */
    protected DirectoryObjectId previousLocationId;
    /**
     * Built in onViewCreated, so redraws are skipped until the view exists.
     */
    protected LocationListAdapter itemsAdapter;

    private DirectoryListView listView;
    private View loadingLayout;
    private View emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a payload, locationName and nodeId stay null.
        if (getPayload() != null) {
            locationName = getPayload().getString("key.one.payload");
            nodeId = (DirectoryObjectId) getPayload().getSerializable("key.two.payload");
        }
        // The layout id comes from getLayoutId so a subclass can swap it. The view must still
        // contain the list, loading and empty views looked up in onViewCreated.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (DirectoryListView) view.findViewById(R.id.items_list);
        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        // The adapter is built through getLocationListAdapter so subclasses can replace it. It is
        // built only after the views are found, and redraws use it.
        itemsAdapter = getLocationListAdapter();
        listView.setAdapter(itemsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request goes out first, then the cached children are drawn at once. Passing false
        // keeps the loading view up while nothing is cached yet.
        activateListItems();
        updateItemsAdapter(false);
    }

    protected int getLayoutId() {
        return R.layout.fragment_directory_items;
    }

    protected void retrievePreviousLocationFromPayload() {
        // Here "key.two.payload" is read as a name string and "key.three.payload" as the id, the
        // layout MainDirectoryFragment builds for rooms and patients (one the rooms, two the unit
        // name, three the unit id).
        previousLocationName = getPayload().getString("key.two.payload");
        previousLocationId = (DirectoryObjectId) getPayload().getSerializable("key.three.payload");
    }

    protected LocationListAdapter getLocationListAdapter() {
        // The adapter starts with one header and an empty map, and this fragment receives its
        // clicks; updateItemsAdapter fills it later.
        LocationListAdapter adapter = new LocationListAdapter(getActivity(), Collections.singletonList(getListHeader()),
                new HashMap<String, List<DirectoryNode>>(), getItemIconResource(), true, this);
        adapter.setCustomChildDivider(R.layout.row_divider);
        return adapter;
    }

    protected int getItemIconResource() {
        return R.drawable.vcom_dir_cellicon_generic_a;
    }

    /** The node's children of these types are asked for; all when null. */
    protected Set<String> getChildTypes() {
        return null;
    }

    /** Asks the directory for the node with its children. */
    protected void activateListItems() {
        if (nodeId != null) {
            // The directory gets this fragment as the callback, and its nodesAdded, nodesUpdated
            // and nodeRemoved overrides redraw the list.
            getDir().getUpdatedNode(nodeId, getChildTypes(), this);
        }
    }

    /** The node's children that are items, by name. */
    protected List<DirectoryNode> getListItems() {
        // A fresh list is assigned rather than cleared, so the list an earlier draw put in the
        // adapter's map is not changed in place.
        itemsList = new ArrayList<DirectoryNode>();
        if (nodeId != null) {
            for (DirectoryNode child : getDir().getCachedChildren(nodeId, getChildTypes())) {
                if (isNodeTypeValid(child)) {
                    itemsList.add(child);
                }
            }
        }
        // Sorting by name fixes the row order, and openNextScreen relies on positions in itemsList
        // matching the rows.
        Collections.sort(itemsList, DirectoryViewUtil.userNameComparator);
        return itemsList;
    }

    /** Whether the node is one of this list's items. */
    protected abstract boolean isNodeTypeValid(DirectoryNode node);

    /** Opens what the item at the position leads to. */
    protected abstract void openNextScreen(int groupPosition, int childPosition);

    protected String getTitleName() {
        return locationName;
    }

    protected String getListHeader() {
        return locationName;
    }

    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getActionBarTitle() {
        return getTitleName();
    }

    @Override
    protected String getActionBarSubtitle() {
        return getSubtitle();
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    /**
     * Redraws the list.
     *
     * @param refresh the directory answered, so the loading ends even with no item to show
     */
    protected void updateItemsAdapter(boolean refresh) {
        // Directory callbacks can arrive when the fragment is detached or its view is gone, and
        // the views used below would not exist.
        if (!isAdded() || getView() == null) {
            return;
        }
        // In search mode, directory changes refresh the search results and leave the items alone.
        if (inSearchMode()) {
            displaySearchResults(getSearchResults());
            return;
        }
        List<DirectoryNode> items = getListItems();
        String header = getListHeader();
        Map<String, List<DirectoryNode>> map = new HashMap<String, List<DirectoryNode>>();
        map.put(header, items);
        // With no items the header list is empty, so no group row is shown; the map still holds
        // the empty list under the header.
        itemsAdapter.setListHeaders(items.isEmpty() ? new ArrayList<String>() : Collections.singletonList(header));
        itemsAdapter.setHeaderToItemsMap(map);
        // On the first draw from onResume with nothing cached (refresh false, no items), loading
        // stays visible. After a callback with no items, loading hides and the empty view shows.
        // Any items hide both views.
        if (refresh || !items.isEmpty()) {
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // The group is expanded after the headers are set, so its rows are shown rather than
        // collapsed.
        listView.expandGroupsForHeaders();
        itemsAdapter.notifyDataSetChanged();
        // The title and subtitle are read again from getTitleName and getSubtitle on every draw.
        refreshActionBar();
    }

    /** The index of the item the updated node changes, or -1. */
    protected int getItemIndexToUpdate(DirectoryNode node) {
        // Matches by DirectoryNode equality against itemsList; subclasses that show another list
        // override this.
        return itemsList.indexOf(node);
    }

    /**
     * Opens a room's people: with the patient for a user who may see patients.
     */
    protected void openRoomUsers(DirectoryObjectId unitId, String unitName, DirectoryNode room) {
        // Name fallback order: the given name, then the cached unit's non-null display name, then
        // previousLocationName, which may itself be null.
        if (unitName == null) {
            DirectoryNode unit = getDir().getCachedNode(unitId);
            unitName = unit != null && unit.getDisplayName() != null ? unit.getDisplayName() : previousLocationName;
        }
        Bundle payload = new Bundle();
        payload.putString("key.one.payload", unitName);
        payload.putSerializable("key.two.payload", unitId);
        // The room node itself travels in the payload as a serializable.
        payload.putSerializable("key.four.payload", room);
        DirectoryNode user = getDir().getLoggedInUser();
        // With no logged-in user, the plain room users screen is used.
        navigationListener.pushDirectoryFragment(user != null && user.hasPatientViewingPermission()
                ? BaseNavigationActivity.DIRECTORY_ROOM_USERS_WITH_PATIENTS : BaseNavigationActivity.DIRECTORY_ROOM_USERS, payload);
    }

    @Override
    public void onLocationClicked(int groupPosition, int childPosition) {
        // getChild resolves against the current headers, so in search mode the node is a search
        // result.
        DirectoryNode node = itemsAdapter.getChild(groupPosition, childPosition);
        if (node == null) {
            return;
        }
        GroupMessageAction group = GroupMessageAction.getInstance();
        if (inSearchMode()) {
            openSearchResult(node);
        } else if (group.isGroupMessageMode() && node.isRoom()) {
            // a room is picked for the group message: the server writes to its people
            ChatStorage.getInstance().setName(node.getObjId().getId(), node.getDisplayName());
            // Each tap toggles the room's membership in the group message.
            if (group.isPicked(node.getObjId())) {
                navigationListener.removeRoomFromGroupMessage(node.getObjId());
            } else {
                navigationListener.addRoomToGroupMessage(node.getObjId());
            }
            // Redraws the rows so the room's picked state shows.
            itemsAdapter.notifyDataSetChanged();
        } else {
            openNextScreen(groupPosition, childPosition);
        }
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        // Any addition redraws with refresh true, which ends the loading state.
        updateItemsAdapter(true);
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        // Redraws at most once per batch, and only when at least one updated node is currently
        // listed; getItemIndexToUpdate decides that.
        for (DirectoryNode node : nodes) {
            if (getItemIndexToUpdate(node) >= 0) {
                updateItemsAdapter(true);
                return;
            }
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        itemsList.remove(node);
        updateItemsAdapter(true);
    }

    @Override
    protected void displaySearchResults(List<DirectoryNode> results) {
        if (!isAdded() || getView() == null) {
            return;
        }
        // Search results always hide both the loading and empty views, even when there are none;
        // with no results no header is shown.
        String header = getString(R.string.header_search_results);
        Map<String, List<DirectoryNode>> map = new HashMap<String, List<DirectoryNode>>();
        map.put(header, results);
        itemsAdapter.setListHeaders(results.isEmpty() ? new ArrayList<String>() : Collections.singletonList(header));
        itemsAdapter.setHeaderToItemsMap(map);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        listView.expandGroupsForHeaders();
        itemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // After the search ends, the items are drawn again with refresh true so the loading and
        // empty views settle.
        updateItemsAdapter(true);
    }
}
