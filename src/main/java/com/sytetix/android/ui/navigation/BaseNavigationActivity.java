package com.sytetix.android.ui.navigation;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.datamodel.VapObject;

import java.util.List;
import java.util.logging.Logger;

/**
 * The base of the screens that host directory fragments: the main navigation with its tabs, and
 * the modal ones (a transfer target picker, the call history). It owns the action bar (title,
 * back, search field, the user's presence) and opens the user's landing spot. The fragments reach
 * the screen through the methods below; each screen does what it supports and ignores the rest.
 */
public abstract class BaseNavigationActivity extends AbstractSytetixActivity {

    private static Logger log = Logger.getLogger(BaseNavigationActivity.class.getName());

    /** The tab stack of the directory fragments. */
    public static final String TAB_DIRECTORY = "Directory";
    /** The tab stack of the menu fragments. */
    public static final String TAB_MENU = "Menu";

    /**
     * The directory screens that {@link #pushDirectoryFragment} opens. A number that is none of
     * them opens a unit's users.
     */
    public static final int DIRECTORY_UNIT_USERS = 1;
    public static final int DIRECTORY_DEPARTMENT_USERS = 2;
    public static final int DIRECTORY_UNITS = 3;
    public static final int DIRECTORY_DEPARTMENTS = 4;
    public static final int DIRECTORY_MAIN = 5;
    public static final int DIRECTORY_TEAMS = 6;
    public static final int DIRECTORY_TEAM_USERS = 7;
    public static final int DIRECTORY_BUILDINGS = 8;
    public static final int DIRECTORY_HOME = 10;
    public static final int DIRECTORY_HOME_DEPARTMENT = 11;
    public static final int DIRECTORY_HOME_UNIT = 12;
    public static final int DIRECTORY_ROLE_USERS = 13;
    public static final int DIRECTORY_GROUP_DRILL_DOWN = 14;
    public static final int DIRECTORY_ROOM_USERS = 15;
    public static final int DIRECTORY_ROOM_USERS_WITH_PATIENTS = 16;
    public static final int DIRECTORY_ROOMS = 101;
    public static final int DIRECTORY_PATIENTS = 102;

    /** True while the PIN lock covers this screen: it was due when the screen last resumed. */
    protected boolean isShowingPinLock;

    public boolean isShowingPinLock() {
        return isShowingPinLock;
    }

    /** Whether the PIN lock shows when this screen resumes now. */
    protected boolean willDisplayPinLock() {
        return getSytetixApp().isPinLockRequired() && canDisplayPinLock() && getSytetixApp().isLoggedIn();
    }

    /** A modal screen is one the app closes on its own, such as when the session ends. */
    public boolean isModalActivity() {
        return false;
    }

    /** Whether the action bar shows the user's own presence. */
    public boolean shouldShowPresenceIcon() {
        return true;
    }

    /** The name of the directory view shown, for analytics. */
    protected abstract String getAnalyticsDirectoryView();

    /** The fragment in the screen's container. */
    protected AbstractNavigationFragment getCurrentNavigationFragment() {
        return (AbstractNavigationFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // ---------------------------------------------------------------- action bar

    public void showActionBar() {
        if (getActionBar() != null) {
            getActionBar().show();
        }
    }

    /**
     * Puts the screen's bar in the action bar: title, subtitle, back and search, or in search mode
     * the search field. The current fragment then fills in its title.
     */
    public void setupActionBar(boolean searchMode) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        View bar = getLayoutInflater().inflate(searchMode ? R.layout.action_bar_search : R.layout.action_bar_navigation, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AbstractNavigationFragment fragment = getCurrentNavigationFragment();
        if (searchMode) {
            EditText field = (EditText) bar.findViewById(R.id.ab_search_field);
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    AbstractNavigationFragment current = getCurrentNavigationFragment();
                    if (current instanceof AbstractSearchFragment) {
                        ((AbstractSearchFragment) current).search(s.toString());
                    }
                }
            });
            field.requestFocus();
            bar.findViewById(R.id.ab_search_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractNavigationFragment current = getCurrentNavigationFragment();
                    if (current instanceof AbstractSearchFragment) {
                        ((AbstractSearchFragment) current).cancelSearch();
                    }
                }
            });
        } else {
            bar.findViewById(R.id.ab_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionBarBackClicked();
                }
            });
            View search = bar.findViewById(R.id.ab_search);
            search.setVisibility(fragment instanceof AbstractSearchFragment ? View.VISIBLE : View.GONE);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractNavigationFragment current = getCurrentNavigationFragment();
                    if (current instanceof AbstractSearchFragment) {
                        ((AbstractSearchFragment) current).onEnterSearchModeClicked();
                    }
                }
            });
            TextView presence = (TextView) bar.findViewById(R.id.ab_presence);
            if (shouldShowPresenceIcon() && getDir().getLoggedInUser() != null) {
                presence.setText(UserDisplayUtil.getPresenceText(this, getDir().getLoggedInUser().getPresence()));
                presence.setVisibility(View.VISIBLE);
            } else {
                presence.setVisibility(View.GONE);
            }
            showActionBarBackButton(false);
            if (fragment != null) {
                fragment.refreshActionBar();
            }
        }
    }

    /** The title and subtitle of what shows; search is offered when the fragment shown can search. */
    public void setActionBarTitle(String title, String subtitle) {
        TextView titleView = (TextView) findViewById(R.id.ab_title);
        TextView subtitleView = (TextView) findViewById(R.id.ab_subtitle);
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.ab_search).setVisibility(getCurrentNavigationFragment() instanceof AbstractSearchFragment ? View.VISIBLE : View.GONE);
    }

    public void showActionBarBackButton(boolean show) {
        View back = findViewById(R.id.ab_back);
        if (back != null) {
            back.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The action bar's back: as the back key. */
    protected void onActionBarBackClicked() {
        onBackPressed();
    }

    // ---------------------------------------------------------------- directory

    /**
     * Opens the user's landing spot: a unit or a department, else the unit the user is assigned
     * to; with neither, the directory's home.
     */
    public void pushHomeFragment() {
        DirectoryNode user = getDir().getLoggedInUser();
        DirectoryObject spot = user == null ? null : user.getDirectoryLandingSpot();
        if (spot == null && user != null) {
            spot = user.getDefaultUnit();
        }
        if (spot == null || spot.getObjId() == null) {
            pushDirectoryFragment(DIRECTORY_HOME, null);
            return;
        }
        log.info("Opening the landing spot " + spot.getPrintableIdTag());
        Bundle payload = new Bundle();
        payload.putString("key.one.payload", spot.getDisplayName());
        payload.putSerializable("key.two.payload", spot.getObjId());
        payload.putBoolean("key.landing.spot.auto.selected", true);
        if (VapObject.DEPARTMENT_TYPE.equals(spot.getObjId().getObjType())) {
            pushDirectoryFragment(DIRECTORY_HOME_DEPARTMENT, payload);
        } else {
            pushDirectoryFragment(DIRECTORY_HOME_UNIT, payload);
        }
    }

    /** The number of fragments stacked in the tab. */
    public int getStackSize(String tabName) {
        return 1;
    }

    // ---------------------------------------------------------------- what each screen does or ignores

    public abstract void setCurrentTab(int index);

    /** Makes the Directory tab the current one, for a directory screen opened from another tab. */
    public void showDirectoryTab() {
    }

    public abstract void showTabs(boolean show);

    public abstract void clearStack(String tabName);

    public abstract void pushMenuFragment(int menuType, AnimationHelper.AnimationDirection animation);

    public abstract void pushDirectoryFragment(int directoryType, Bundle payload);

    public abstract void pushDirectoryFragment(int directoryType, Bundle payload, AnimationHelper.AnimationDirection animation);

    /**
     * Stacks the fragment on the tab, with its payload.
     *
     * @param addToStack false replaces the tab's top fragment
     */
    public abstract void pushFragment(String tabName, AbstractNavigationFragment fragment, AnimationHelper.AnimationDirection animation,
                                      boolean addToStack, Bundle payload);

    /** The fragment that gets the service's messages. */
    public abstract void setFragmentForDeliverVap(AbstractNavigationFragment vapHandler);

    public abstract void handleSearchMode(boolean on);

    public abstract void handleGroupMessageMode(boolean on);

    public abstract void composeGroupMessage();

    public abstract void addUserToGroupMessage(DirectoryNode user);

    public abstract void addUsersToGroupMessage(List<DirectoryNode> users);

    public abstract void addRoleToGroupMessage(DirectoryObjectId role);

    public abstract void addRoomToGroupMessage(DirectoryObjectId room);

    public abstract void removeUserFromGroupMessage(DirectoryNode user);

    public abstract void removeUsersFromGroupMessage(List<DirectoryNode> users);

    public abstract void removeRoleFromGroupMessage(DirectoryObjectId role);

    public abstract void removeRoomFromGroupMessage(DirectoryObjectId room);

    public abstract void startNewMessageActivity(String title, String uri, GroupInfo groupInfo, Boolean allowTextInput);

    public abstract void openChatScreen(DirectoryNode user);

    public abstract void showOtherUserProfile(DirectoryNode user);

    public abstract void showOtherRoleProfile(DirectoryNode role);

    public abstract void showContactProfile(Contact contact);

    public abstract void showAddContact();

    public abstract void showSettingsScreen();

    public abstract void showQuickMessagesScreen();

    public abstract void showFeedbackScreen();

    public abstract void showMyProfileScreen();

    /** @return whether the call started */
    public abstract boolean callUser(DirectoryNode user);

    /** @return whether the call started */
    public abstract boolean callRole(DirectoryNode role);

    /** @return whether the transfer started */
    public abstract boolean transferCallToUser(DirectoryNode user);

    /** @return whether the transfer started */
    public abstract boolean transferCallToRole(DirectoryNode role);

    public abstract void alarmUpdated(Alarm alarm);
}
