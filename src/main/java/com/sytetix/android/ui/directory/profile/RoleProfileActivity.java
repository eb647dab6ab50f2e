package com.sytetix.android.ui.directory.profile;

import android.app.ActionBar;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;

/**
 * A role's profile: the role (the node's tag) at its place, held by the node's user; the call
 * goes to the role's assignment.
 */
public abstract class RoleProfileActivity extends OtherUserProfileActivity {

    /** The role's assignment at the place, when the user holds it there, else the user. */
    @Override
    protected CallInfoUtil.CallableInfo createCallableInfo() {
        DirectoryNode role = userProfile.getUser();
        Assignment assignment = role.getAssignmentByRoleAndLocationNames(role.getTag(), role.getUserLocation());
        return assignment != null ? CallInfoUtil.getCallableInfoForAssignment(role, assignment) : CallInfoUtil.getCallableInfoForUser(role);
    }

    @Override
    protected void setupActionBar(ActionBar actionBar) {
        super.setupActionBar(actionBar);
        if (actionBarTitle != null) {
            actionBarTitle.setText(R.string.role_profile_title);
        }
    }

    @Override
    protected void showUser() {
        super.showUser();
        DirectoryNode role = userProfile.getUser();
        ((TextView) findViewById(R.id.user_info_name)).setText(role.getTag());
        ((TextView) findViewById(R.id.user_info_status_line)).setText(role.backupDisplayName()
                + (role.getUserLocation() != null ? " - " + role.getUserLocation() : ""));
    }
}
