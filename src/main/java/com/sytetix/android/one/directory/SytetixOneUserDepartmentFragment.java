/*
 * Department view of the directory. It is a unit fragment that groups roles under a single
 * category, turns off sorting by rooms and reports itself to analytics as Department. On resume it
 * may replace itself with a plain unit fragment.
 */
package com.sytetix.android.one.directory;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;

import java.util.List;

public class SytetixOneUserDepartmentFragment extends SytetixOneUserUnitFragment {

    @Override
    public void onResume() {
        super.onResume();

        // Leave the department if it is not the auto-selected landing spot
        if (getPayload() != null &&
                getPayload().getBoolean("key.landing.spot.auto.selected", false)) {
            final DirectoryObject landingSpot = getDir().getLoggedInUser().getDirectoryLandingSpot();
            if (nodeId != null && !nodeId.equals(landingSpot.getObjId())) {
                showDirectoryFragment(new SytetixOneUserUnitFragment());
            }
        }
    }

    @Override
    protected List<DirectoryNode> groupRoles(List<DirectoryNode> nodes) {
        // Group all roles under the empty category name ""
        return directoryRoleUtil.groupRoles(nodes, "");
    }

    @Override
    public SytetixOneUserDepartmentFragment newInstance() {
        return new SytetixOneUserDepartmentFragment();
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Department";
    }

    @Override
    protected boolean isSortByRoomsAvailable() {
        return false;
    }
}
