/*
 * Opens a team's profile by pushing a SytetixOneUserTeamFragment onto the Directory stack with a
 * right-to-left slide, passing the team's display name and object id in the payload bundle.
 */
package com.sytetix.android.one.directory;

import android.os.Bundle;

import com.sytetix.android.ui.directory.teams.TeamsFragment;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.protocol.vap.datamodel.User;

public class SytetixOneTeamFragment extends TeamsFragment {

    @Override
    protected void openTeamProfile(User team) {
        Bundle b = new Bundle();
        b.putString("key.one.payload", team.getDisplayName());
        b.putSerializable("key.two.payload", team.getObjId());
        navigationActivity.pushFragment("Directory", new SytetixOneUserTeamFragment(), AnimationHelper.AnimationDirection.RIGHT_TO_LEFT, true, b);
    }
}
