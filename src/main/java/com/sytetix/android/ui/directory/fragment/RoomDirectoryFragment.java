/*
 * Shows the rooms handed over in the navigation payload as one list, using the directory cache's
 * copy of any room the cache already holds, and opens a per-room user screen when a row is tapped.
 * onCreateView builds itemsList from the payload, and activateListItems asks the directory to keep
 * those room ids active, with "person" as the requested child type. nodeRemoved and
 * getItemIndexToUpdate keep itemsList in step when the directory reports changes. Only room and
 * patient nodes are handled.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.directory.adapter.RoomListAdapter;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RoomDirectoryFragment extends DirectoryItemsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null without inflating while the activity is finishing, so no view is created
        // for a screen that is going away.
        if (getActivity().isFinishing()) {
            return null;
        }

        // Without a payload, itemsList keeps whatever it held before.
        if (getPayload() != null) {
            // The cast is unchecked: the payload entry is simply read as a list of directory
            // nodes.
            @SuppressWarnings("unchecked")
            List<DirectoryNode> items = (List<DirectoryNode>) getPayload().get("key.one.payload");

            // Overwrite children with cached node versions
            if (itemsList == null) {
                itemsList = new ArrayList<>();
            } else {
                // Clearing the list stops a second onCreateView from appending the payload nodes
                // again.
                itemsList.clear();
            }

            // Payload order is kept. For example, with payload [A, B] and only B cached, itemsList
            // becomes [A, cached B].
            for (DirectoryNode item : items) {
                if (getDir().isNodeCached(item.getObjId())) {
                    itemsList.add(getDir().getCachedNode(item));
                } else {
                    itemsList.add(item);
                }
            }
            retrievePreviousLocationFromPayload();
        }

        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public AbstractNavigationFragment newInstance() {
        return new RoomDirectoryFragment();
    }

    @Override
    protected LocationListAdapter getLocationListAdapter() {
        // One group header and an empty map to start with; the list content comes from
        // getListItems.
        LocationListAdapter adapter = new RoomListAdapter(
                getActivity(),
                Arrays.asList(getString(R.string.my_rooms)),
                new HashMap<String, List<DirectoryNode>>(), R.drawable.vcom_dir_cellicon_rooms_a, false, this);
        adapter.setCustomChildDivider(R.layout.row_divider);
        return adapter;
    }

    @Override
    protected List<DirectoryNode> getListItems() {
        return itemsList;
    }

    @Override
    protected void activateListItems() {
        List<DirectoryObjectId> items = new ArrayList<>();
        for (DirectoryNode node : itemsList) {
            items.add(node.getObjId());
        }
        // Activates every listed room id in the same order as itemsList, with this fragment as the
        // listener.
        getDir().setActiveNodesById(items, StringUtil.getSetFromStrings("person"), this);
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        // Any other node type makes nodeRemoved return at once.
        return node.isRoom() || node.isPatient();
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // There is only one header group, so childPosition indexes itemsList directly.
        DirectoryNode node = itemsList.get(childPosition);
        // The room's parent supplies the location id and name, so every listed room must have a
        // parent.
        openRoomUsers(node.getParent().getObjId(), node.getParent().getDisplayName(), node);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.my_rooms);
    }

    @Override
    protected String getListHeader() {
        return getString(R.string.my_rooms);
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
        if (!isNodeTypeValid(node)) {
            return;
        }

        // While searching, the base class handles the change.
        if (searchAction.isSearchMode()) {
            super.nodeRemoved(node);
        } else {
            // Replace the matching item (or the item among the node's children) with its cached version
            if (node.getChildren() != null) {
                // Only the first item that either has the same id as the changed node or is one of
                // its children is swapped for its cached copy.
                DirectoryNode cachedItem = null;
                int itemIndex = -1;
                for (DirectoryNode item : itemsList) {
                    if (item.getObjId().equals(node.getObjId()) ||
                        node.getChildren().contains(item)) {
                        cachedItem = getDir().getCachedNode(item);
                        itemIndex = itemsList.indexOf(item);
                        break;
                    }
                }
                // The list changes only when a match was found and the cache returned a node;
                // otherwise the adapter is still refreshed with the list as it was.
                if (itemIndex >= 0 && cachedItem != null) {
                    itemsList.set(itemIndex, cachedItem);
                }
            }
            updateItemsAdapter(true);
        }
    }

    @Override
    protected int getItemIndexToUpdate(DirectoryNode node) {
        // Stays -1 when no row matches.
        int idx = -1;

        for (int i = 0; i < itemsList.size(); i++) {
            DirectoryNode item = itemsList.get(i);

            // A room matches by its own id. A patient matches the first room whose "person"
            // children contain the patient's id; for example, a patient in the room at position 2
            // gives 2.
            if (node.isRoom()) {
                if (item.getObjId().equals(node.getObjId())) {
                    idx = i;
                    break;
                }
            } else if (node.isPatient()) {
                List<User> children = item.getChildrenOfType("person");
                if (!CollectionUtil.isNullOrEmpty(children)) {
                    for (Person person : children) {
                        if (person.getObjId().equals(node.getObjId())) {
                            idx = i;
                            break;
                        }
                    }
                    // The inner break leaves only the person loop, so this one stops the outer
                    // scan at the first match.
                    if (idx >= 0) {
                        break;
                    }
                }
            }
        }
        return idx;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Rooms";
    }

    @Override
    protected String getSubtitle() {
        return null;
    }
}
