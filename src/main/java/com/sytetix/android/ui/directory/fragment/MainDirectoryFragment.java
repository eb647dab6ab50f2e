/*
 * Builds the directory home from category rows made in code rather than from a node's children.
 * activateListItems picks a start node (the landing spot if it is a location, else the default
 * unit, else a department landing spot) and walkUp requests it. Each nodesAdded then reads the
 * cached node for walking and requests its parent, until the site at the top is reached and stored
 * in siteId. getListItems adds rows depending on siteId, the user's teams and whether the unit is
 * cached, and openNextScreen turns a row into the matching screen and payload.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.VapObject;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The directory's main screen: the buildings and departments of the user's site, the user's
 * teams, and the rooms and patients of the user's unit. The site is found by going up from the
 * user's unit (or department landing spot), one parent at a time.
 */
public class MainDirectoryFragment extends DirectoryItemsFragment {

    /**
     * Object type of the category rows, the only nodes isNodeTypeValid accepts. The id strings
     * below tell openNextScreen which screen a row opens.
     */
    private static final String CATEGORY_TYPE = "category";
    private static final String BUILDINGS = "buildings";
    private static final String DEPARTMENTS = "departments";
    private static final String TEAMS = "teams";
    private static final String ROOMS = "rooms";
    private static final String PATIENTS = "patients";

    /** The user's unit, where the walk up starts. */
    private DirectoryObjectId unitId;
    /** The node asked for on the way up, until the site is found. */
    private DirectoryObjectId walking;
    /**
     * Top of the parent chain. While it is null, the buildings and departments rows are left out
     * and the header is the directory title.
     */
    private DirectoryObjectId siteId;

    @Override
    public AbstractNavigationFragment newInstance() {
        return new MainDirectoryFragment();
    }

    @Override
    protected void activateListItems() {
        DirectoryNode user = getDir().getLoggedInUser();
        // Once the site is known, later onResume calls do not restart the walk. With no logged-in
        // user nothing is requested.
        if (user == null || siteId != null) {
            return;
        }
        DirectoryObject landingSpot = user.getDirectoryLandingSpot();
        DirectoryObject unit = landingSpot;
        // The landing spot counts as the unit only when it is a location; otherwise the user's
        // default unit is used.
        if (unit == null || !unit.isLocation()) {
            unit = user.getDefaultUnit();
        }
        if (unit != null) {
            // unitId is set only on this path. A department landing spot leaves it null, so no
            // rooms or patients rows appear.
            unitId = unit.getObjId();
            walkUp(unitId);
        } else if (landingSpot != null) {
            // a department landing spot is no unit, but the site is found from it too
            walkUp(landingSpot.getObjId());
        }
    }

    private void walkUp(DirectoryObjectId id) {
        walking = id;
        // Each step marks the node that nodesAdded inspects next and requests it with its location
        // and department children.
        getDir().getUpdatedNode(id, StringUtil.getSetFromStrings(VapObject.LOCATION_TYPE, VapObject.DEPARTMENT_TYPE), this);
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        // Example walk: unit U with parent B, whose parent S has none. The first answer finds U's
        // parent and requests B, the next requests S, and the third finds no parent and sets
        // siteId to S. The walk also ends on a node missing from the cache or whose parent has no
        // id.
        if (walking != null) {
            DirectoryNode node = getDir().getCachedNode(walking);
            if (node != null && node.getParent() != null && node.getParent().getObjId() != null) {
                walkUp(node.getParent().getObjId());
            } else {
                siteId = walking;
                walking = null;
            }
        }
        // The base redraw runs after the walk state is updated, so the rows reflect a newly found
        // site.
        super.nodesAdded(nodes);
    }

    @Override
    protected List<DirectoryNode> getListItems() {
        itemsList = new ArrayList<DirectoryNode>();
        // The rows keep this fixed order (buildings, departments, teams, rooms, patients) because,
        // unlike the base list, they are not sorted.
        if (siteId != null) {
            itemsList.add(category(BUILDINGS, R.string.directory_buildings));
            itemsList.add(category(DEPARTMENTS, R.string.directory_departments));
        }
        if (getDir().getLoggedInUser() != null && !DirectoryNodeUtil.getTeams(getDir().getLoggedInUser()).isEmpty()) {
            itemsList.add(category(TEAMS, R.string.directory_teams));
        }
        // The rooms row appears only once the unit node itself is in the cache, that is, after the
        // walk's first answer.
        if (unitId != null && getDir().isNodeCached(unitId)) {
            itemsList.add(category(ROOMS, R.string.my_rooms));
            // The patients row needs the same permission openRoomUsers checks to choose the screen
            // with patients.
            if (getDir().getLoggedInUser().hasPatientViewingPermission()) {
                itemsList.add(category(PATIENTS, R.string.my_patients));
            }
        }
        return itemsList;
    }

    /**
     * Builds a row node with no directory data behind it: only a (category type, key) id and a
     * localized name.
     */
    private DirectoryNode category(String id, int nameId) {
        DirectoryNode node = new DirectoryNode();
        node.setObjId(new DirectoryObjectId(CATEGORY_TYPE, id));
        node.setDisplayName(getString(nameId));
        return node;
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        return CATEGORY_TYPE.equals(node.getObjId().getObjType());
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // The id part of a category row is its key, such as the one for buildings.
        String category = itemsList.get(childPosition).getObjId().getId();
        Bundle payload = new Bundle();
        if (BUILDINGS.equals(category) || DEPARTMENTS.equals(category)) {
            // The site's name and id go under the two keys the buildings and departments lists
            // read in onCreateView.
            payload.putString("key.one.payload", getDir().getSafeCachedNode(siteId).getDisplayName());
            payload.putSerializable("key.two.payload", siteId);
            navigationListener.pushDirectoryFragment(BUILDINGS.equals(category) ? BaseNavigationActivity.DIRECTORY_BUILDINGS
                    : BaseNavigationActivity.DIRECTORY_DEPARTMENTS, payload);
        } else if (TEAMS.equals(category)) {
            // The teams screen is pushed with no payload.
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_TEAMS, null);
        } else {
            // Rooms and patients both get the unit's room children, with the unit's name and id
            // under keys two and three, the keys retrievePreviousLocationFromPayload reads.
            ArrayList<DirectoryNode> rooms = new ArrayList<DirectoryNode>();
            for (DirectoryNode child : getDir().getCachedChildren(unitId, Collections.singleton(VapObject.LOCATION_TYPE))) {
                if (child.isRoom()) {
                    rooms.add(child);
                }
            }
            payload.putSerializable("key.one.payload", rooms);
            payload.putString("key.two.payload", getDir().getSafeCachedNode(unitId).getDisplayName());
            payload.putSerializable("key.three.payload", unitId);
            navigationListener.pushDirectoryFragment(ROOMS.equals(category) ? BaseNavigationActivity.DIRECTORY_ROOMS
                    : BaseNavigationActivity.DIRECTORY_PATIENTS, payload);
        }
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.directory_title);
    }

    @Override
    protected String getListHeader() {
        // The header shows the site's cached name once the walk has found it.
        return siteId != null ? getDir().getSafeCachedNode(siteId).getDisplayName() : getString(R.string.directory_title);
    }

    @Override
    protected boolean hasBackButton() {
        // The back button shows only when the directory tab's stack holds a screen below this one,
        // so the home at the root of the tab has none.
        return navigationActivity.getStackSize(BaseNavigationActivity.TAB_DIRECTORY) > 1;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Directory";
    }
}
