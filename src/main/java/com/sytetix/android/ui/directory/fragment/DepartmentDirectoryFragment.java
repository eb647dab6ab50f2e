/*
 * Lists the department children of the payload's node. Only department-type children are
 * requested, and each cached child is kept when its id's object type is the department type.
 * Tapping a department pushes the department users screen with its name and id as
 * "key.one.payload" and "key.two.payload", the keys DirectoryItemsFragment reads in onCreateView,
 * so every screen in the chain opens the same way.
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
 * The departments of a site (the payload's node), with how many are online in each; a department
 * opens its users.
 */
public class DepartmentDirectoryFragment extends DirectoryItemsFragment {

    @Override
    public AbstractNavigationFragment newInstance() {
        return new DepartmentDirectoryFragment();
    }

    @Override
    protected Set<String> getChildTypes() {
        return Collections.singleton(VapObject.DEPARTMENT_TYPE);
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        // The type is tested on the object id, the same type string getChildTypes requests, rather
        // than through a node helper as the building and unit lists do.
        return VapObject.DEPARTMENT_TYPE.equals(node.getObjId().getObjType());
    }

    @Override
    protected int getItemIconResource() {
        return R.drawable.vcom_dir_cellicon_department_a;
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        // Outside search mode the list has one group, so childPosition indexes itemsList in the
        // sorted order getListItems built.
        DirectoryNode department = itemsList.get(childPosition);
        Bundle payload = new Bundle();
        payload.putString("key.one.payload", department.getDisplayName());
        payload.putSerializable("key.two.payload", department.getObjId());
        navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_DEPARTMENT_USERS, payload);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.directory_departments);
    }

    @Override
    protected String getSubtitle() {
        // The title is the fixed departments string, so the site's name from the payload goes in
        // the subtitle.
        return locationName;
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Departments";
    }
}
