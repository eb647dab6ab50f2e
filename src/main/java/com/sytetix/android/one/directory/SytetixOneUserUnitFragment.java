/*
 * Unit view of the directory. It builds a two-section user list once, headed by the unit name and
 * by offline users, and applies the same swipe rules in both directions. Departments open through
 * SytetixOneUserDepartmentFragment.
 */
package com.sytetix.android.one.directory;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.directory.fragment.UserUnitFragment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Arrays;
import java.util.HashMap;

public class SytetixOneUserUnitFragment extends UserUnitFragment {

    @Override
    protected void setupUsersAdapter() {
        // The adapter is built only once; later calls keep it, so its swipe option and call-limit
        // flag reflect the call state at the time it was created.
        if (usersListAdapter == null) {
            usersListAdapter = new UsersListAdapter(navigationActivity,
                    Arrays.asList(locationName,
                            getString(R.string.header_offline_users)), new HashMap<>(),
                    getVoiceInfo().transferringCall() ?
                            UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_1.ordinal() :
                            UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_0.ordinal(),
                    !getVoiceInfo().maxCallsReached(), true, this);
            usersListAdapter.setCustomChildDivider(R.layout.row_divider);
            usersListAdapter.setDelegate(this);
            usersListAdapter.setListener(this);
        }
    }

    /**
     * Swiping is off unless notRefreshingOrSelf passes. After that it is off for a missing node,
     * during a call transfer, for a load-more node, and in search mode for a non-user node that
     * cannot be made a favorite. Example: in search mode, a user node can still be swiped even if
     * it cannot be a favorite.
     */
    private boolean isSwipeEnabled(int groupPosition, int childPosition) {
        boolean result = false;
        if (notRefreshingOrSelf(groupPosition, childPosition)) {
            DirectoryNode node = usersListAdapter.getChild(groupPosition, childPosition);
            if (node == null || getVoiceInfo().transferringCall()
                    || (inSearchMode() && (!canSetToFavorite(node)) && !node.isUser())
                    || node.isLoadMoreNode()) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int childPosition) {
        return isSwipeEnabled(groupPosition, childPosition);
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int childPosition) {
        return isSwipeEnabled(groupPosition, childPosition);
    }

    @Override
    public SytetixOneUserUnitFragment newInstance() {
        return new SytetixOneUserUnitFragment();
    }

    @Override
    protected void showDepartment(String displayName, DirectoryObjectId objId) {
        // Uses this app's department fragment, so its landing-spot check runs when the department
        // resumes.
        showDirectoryFragment(new SytetixOneUserDepartmentFragment(), createDepartmentArgs(displayName, objId));
    }
}
