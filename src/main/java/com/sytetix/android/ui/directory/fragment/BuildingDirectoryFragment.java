/*
 * Lists the building children of the payload's node through the shared DirectoryItemsFragment
 * flow. Only location-type children are requested and read from the cache, and of those only nodes
 * reporting isBuilding are kept. Tapping a building pushes the units screen with the building's
 * name and id under the same two payload keys this list read its own node from, so the next list
 * loads that building's children the same way.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.protocol.vap.datamodel.VapObject;

import java.util.Collections;
import java.util.Set;

/**
 * The buildings of a site (the payload's node); a building opens its units.
 */
public class BuildingDirectoryFragment extends DirectoryItemsFragment {

    @Override
    public AbstractNavigationFragment newInstance() {
        return new BuildingDirectoryFragment();
    }

    @Override
    protected Set<String> getChildTypes() {
        // Buildings are locations, so the request covers all location children and isNodeTypeValid
        // narrows them.
        return Collections.singleton(VapObject.LOCATION_TYPE);
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        return node.isBuilding();
    }

    @Override
    protected int getItemIconResource() {
        return R.drawable.vcom_dir_cellicon_building_a;
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // Taps reach here only outside search mode, where the list has a single group and
        // childPosition indexes the sorted itemsList.
        DirectoryNode building = itemsList.get(childPosition);
        Bundle payload = new Bundle();
        payload.putString("key.one.payload", building.getDisplayName());
        payload.putSerializable("key.two.payload", building.getObjId());
        navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_UNITS, payload);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.directory_buildings);
    }

    @Override
    protected String getSubtitle() {
        // The title is the fixed buildings string, so the site's name shows as the subtitle.
        return locationName;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Buildings";
    }
}
