/*
 * Lists the location children of the payload's node that report isUnit, sorted by name. Tapping a
 * unit pushes the unit users screen with its name and id under the same two keys. The group header
 * is the fixed units string, and the title stays the base default, the place's name from the
 * payload.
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
 * The units of a place, such as a building (the payload's node), with how many are online in
 * each; a unit opens its users.
 */
public class UnitDirectoryFragment extends DirectoryItemsFragment {

    @Override
    public AbstractNavigationFragment newInstance() {
        return new UnitDirectoryFragment();
    }

    @Override
    protected Set<String> getChildTypes() {
        // Units are locations, so all location children are requested and isNodeTypeValid narrows
        // them.
        return Collections.singleton(VapObject.LOCATION_TYPE);
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        return node.isUnit();
    }

    @Override
    protected int getItemIconResource() {
        return R.drawable.vcom_dir_cellicon_unit_a;
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // Outside search mode childPosition indexes the sorted itemsList of the single group.
        DirectoryNode unit = itemsList.get(childPosition);
        Bundle payload = new Bundle();
        payload.putString("key.one.payload", unit.getDisplayName());
        payload.putSerializable("key.two.payload", unit.getObjId());
        navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_UNIT_USERS, payload);
    }

    @Override
    protected String getListHeader() {
        // The header is fixed, while the inherited title still shows the place's name.
        return getString(R.string.directory_units);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Units";
    }
}
