package com.sytetix.android.ui.navigation;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.one.directory.*;
import com.sytetix.android.one.directory.favorites.SytetixOneFavoritesFragment;
import com.sytetix.android.ui.directory.fragment.*;
import com.sytetix.android.ui.util.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

/** The app's navigation screen without its voice parts; it records the messages it gets. */
public class TestNavigationActivity extends AbstractNavigationActivity {

    public final List<Integer> codes = new ArrayList<Integer>();

    @Override
    protected void addInitialTabs() {
        addTab(R.id.tab_directory, "Directory", R.drawable.selector_directory_icon, null, true, false, 0);
        addTab(R.id.tab_voice, "Voice", R.drawable.selector_voice_icon, null, false, true, 0);
        addTab(R.id.tab_alarm, "Alarms", R.drawable.selector_alarm_icon, null, false, true, 0);
        addTab(R.id.tab_text, "Chats", R.drawable.selector_text_icon, null, false, true, 0);
        addTab(R.id.tab_menu, "Menu", R.drawable.selector_menu_icon, null, true, true, 0);
    }

    public AbstractNavigationFragment current() {
        return mCurrentFragment;
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        codes.add(messageCode);
        super.handleVapMessage(messageCode, obj);
    }

    @Override
    public void pushDirectoryFragment(int id, Bundle payload, AnimationHelper.AnimationDirection animation) {
        if (id == 12) {
            setMainFragment();
        }
        AbstractNavigationFragment frag = id == 2 ? new SytetixOneUserDepartmentFragment() : id == 3 ? new UnitDirectoryFragment()
                : id == 4 ? new DepartmentDirectoryFragment() : id == 5 ? new MainDirectoryFragment() : id == 6 ? new SytetixOneTeamFragment()
                : id == 7 ? new SytetixOneUserTeamFragment() : id == 8 ? new BuildingDirectoryFragment() : id == 13 ? new RoleUsersFragment()
                : id == 16 ? new RoomUsersWithPatientsFragment() : id == 101 ? new RoomDirectoryFragment() : new SytetixOneUserUnitFragment();
        frag.setPayload(payload);
        pushFragment("Directory", frag, animation, true);
    }

    @Override
    public void pushMenuFragment(int menuItemId, AnimationHelper.AnimationDirection animation) {
        pushFragment("Menu", new SytetixOneFavoritesFragment(), animation, true);
    }

    @Override
    public boolean callUser(DirectoryNode user) {
        return false;
    }

    @Override
    public boolean callRole(DirectoryNode role) {
        return false;
    }
}
