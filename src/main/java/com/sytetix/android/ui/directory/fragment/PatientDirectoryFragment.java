/*
 * Treats the inherited itemsList as rooms and shows, instead of them, the patients found among
 * each room's cached person children, sorted by name. The patients are kept in their own list so
 * itemsList still holds the rooms. getItemIndexToUpdate and openNextScreen read that list, so
 * updates and taps line up with the rows shown. A tapped patient opens its room's people through
 * openRoomUsers, with the room's parent as the unit.
 */
package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.vap.datamodel.VapObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The patients in the rooms of the payload, as the rooms tell them; a patient opens the room it
 * is in.
 */
public class PatientDirectoryFragment extends RoomDirectoryFragment {

    private final List<DirectoryNode> patients = new ArrayList<DirectoryNode>();

    @Override
    public AbstractNavigationFragment newInstance() {
        return new PatientDirectoryFragment();
    }

    @Override
    protected List<DirectoryNode> getListItems() {
        // Cleared and refilled on each draw. The copy returned keeps the adapter's list from
        // changing the next time patients is refilled.
        patients.clear();
        for (DirectoryNode room : itemsList) {
            for (DirectoryNode person : getDir().getCachedChildren(room.getObjId(), Collections.singleton(VapObject.PERSON_TYPE))) {
                if (person.isPatient()) {
                    patients.add(person);
                }
            }
        }
        // Sorting comes before the copy, so positions in patients match the rows that
        // openNextScreen indexes.
        Collections.sort(patients, DirectoryViewUtil.userNameComparator);
        return new ArrayList<DirectoryNode>(patients);
    }

    @Override
    protected int getItemIndexToUpdate(DirectoryNode node) {
        return patients.indexOf(node);
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        DirectoryNode patient = patients.get(childPosition);
        // The patient's parent is taken as its room and the room's parent as the unit. If the room
        // is not cached or has no parent, the tap does nothing.
        DirectoryNode room = getDir().getCachedNode(patient.getParent().getObjId());
        if (room == null || room.getParent() == null) {
            return;
        }
        // The unit's name is passed along, and openRoomUsers falls back to a lookup only when that
        // name is null.
        openRoomUsers(room.getParent().getObjId(), room.getParent().getDisplayName(), room);
    }

    @Override
    protected String getTitleName() {
        return getString(R.string.my_patients);
    }

    @Override
    protected String getListHeader() {
        return getString(R.string.my_patients);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Patients";
    }
}
