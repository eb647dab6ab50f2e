package com.sytetix.android.ui.navigation;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.chat.ChatStorage;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.alarms.AlarmsFragment;
import com.sytetix.android.ui.chat.ChatsFragment;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.fragment.MainDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.UserUnitFragment;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.actionhandler.DefaultActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ActionStrategyListener;
import com.sytetix.android.ui.menu.MenuFragment;
import com.sytetix.android.ui.menu.contact.EditContactProfileActivity;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.session.LogoutDialogHelper;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * The app's main screen: a tab bar ({@code navigation_layout}) whose tabs each keep a stack of
 * fragments, shown one at a time in {@code fragment_container}. The subclass adds the tabs and
 * says which fragment each directory or menu number opens. It also takes the links of other apps
 * that reach it, the search and group message modes, and opens the profiles.
 */
public abstract class AbstractNavigationActivity extends BaseNavigationActivity implements ActionStrategyListener {

    private static Logger log = Logger.getLogger(AbstractNavigationActivity.class.getName());

    /** A tab of the bar, named by its title, which also names its stack. */
    private static class Tab {
        int id;
        String title;
        boolean defaultTab;
        boolean selectable;
    }

    /** The tabs whose first fragment is their list. */
    private static final String TAB_ALARMS = "Alarms";
    private static final String TAB_CHATS = "Chats";

    private final List<Tab> tabs = new ArrayList<Tab>();
    private final Map<String, Stack<AbstractNavigationFragment>> mStacks = new HashMap<String, Stack<AbstractNavigationFragment>>();
    private int mCurrentTabIndex = -1;

    /** The title of the tab shown. */
    protected String mCurrentTab;
    /** The index of the tab whose fragment was shown last. */
    protected int mPreviousTabIndex = -1;
    /** The fragment shown, or null when the tab shows none. */
    protected AbstractNavigationFragment mCurrentFragment;
    /** The strategy running the last link from another app. */
    protected DefaultActionStrategy<?> actionStrategy;
    protected GroupMessageAction groupMessageAction = GroupMessageAction.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        addInitialTabs();
        if (this instanceof ViewTreeObserver.OnGlobalLayoutListener) {
            findViewById(R.id.navigation_layout).getViewTreeObserver()
                    .addOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) this);
        }
        setupActionBar(false);
        setCurrentTab(0);
        changeCurrentTab(0);
        changeTabFragment(0, true);
        handleIntentExtras();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentExtras();
    }

    @Override
    protected void onResume() {
        isShowingPinLock = willDisplayPinLock();
        super.onResume();
        ActionInfo actionInfo = getInterAppActionInfo();
        if (actionInfo != null && !isShowingPinLock) {
            handleInterApp(actionInfo);
        }
        setupBottomBar(false);
    }

    /** The payload of the intent (a trigger), and the notification it came from. */
    private void handleIntentExtras() {
        Serializable extra = getExtraSerializableData();
        if (extra instanceof String) {
            handleIntentExtra((String) extra);
        }
        int notification = getNotificationType();
        if (notification != 0) {
            getIntent().removeExtra(EXTRA_NOTIFICATION_TYPE);
            handleNotification(notification);
        }
    }

    /** A trigger the screen was started or brought back with. */
    protected void handleIntentExtra(String intentExtra) {
        log.info("No handling of the trigger " + intentExtra);
    }

    /** @return whether the notification's trigger was handled */
    protected boolean handleNotification(int trigger) {
        return false;
    }

    // ---------------------------------------------------------------- tabs

    /** The subclass adds its tabs with {@link #addTab}; the first one shows at start. */
    protected abstract void addInitialTabs();

    /**
     * Sets up the tab view of the layout with that id.
     *
     * @param defaultTab the tab opens its own first fragment: the landing spot of the directory,
     *                   the menu's first screen
     * @param selectable a tap on the tab while it shows selects it again
     * @param badgeCount the count its badge shows, none for 0
     */
    protected void addTab(int tabId, String title, int iconId, Bundle payload, boolean defaultTab, boolean selectable, int badgeCount) {
        final Tab tab = new Tab();
        tab.id = tabId;
        tab.title = title;
        tab.defaultTab = defaultTab;
        tab.selectable = selectable;
        final int index = tabs.size();
        tabs.add(tab);
        mStacks.put(title, new Stack<AbstractNavigationFragment>());
        View view = findViewById(tabId);
        ((TextView) view.findViewById(R.id.tab_title)).setText(title);
        ((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(iconId);
        setBadgeString((TextView) view.findViewById(R.id.tv_total_unread_count), badgeCount);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(index);
            }
        });
    }

    private void onTabClicked(int index) {
        if (index == mCurrentTabIndex && !tabs.get(index).selectable) {
            return;
        }
        setCurrentTab(index);
        changeCurrentTab(index);
        changeTabFragment(index, false);
    }

    /** Shows the count on the badge; a count of 0 hides it. */
    protected void setBadgeString(TextView badge, int count) {
        if (badge == null) {
            return;
        }
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** Marks the tab as the selected one in the bar. */
    @Override
    public void setCurrentTab(int index) {
        mCurrentTabIndex = index;
        setupBottomBar(false);
    }

    /** The tab bar as the state says: the selected tab. */
    public void setupBottomBar(boolean animate) {
        for (int i = 0; i < tabs.size(); i++) {
            findViewById(tabs.get(i).id).setSelected(i == mCurrentTabIndex);
        }
    }

    @Override
    public void showTabs(boolean show) {
        findViewById(R.id.navigation_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showDirectoryTab() {
        if (!TAB_DIRECTORY.equals(mCurrentTab)) {
            setCurrentTab(0);
            changeCurrentTab(0);
        }
    }

    /** The user picked the tab: it becomes the current one. */
    public void changeCurrentTab(int newTabIndex) {
        mCurrentTab = tabs.get(newTabIndex).title;
    }

    protected void changeTabFragment(int tabIndex) {
        changeTabFragment(tabIndex, false);
    }

    /**
     * Shows the top of the tab's stack; an empty stack of a default tab gets its first fragment
     * (the landing spot, the menu), the Alarms and Chats tabs their list, other empty tabs show no
     * fragment.
     */
    protected void changeTabFragment(int tabIndex, boolean dontUseAnimation) {
        Tab tab = tabs.get(tabIndex);
        mCurrentTab = tab.title;
        Stack<AbstractNavigationFragment> stack = mStacks.get(tab.title);
        if (!stack.isEmpty()) {
            showFragment(stack.peek(), AnimationHelper.AnimationDirection.NO_ANIMATION);
        } else if (tab.defaultTab && TAB_DIRECTORY.equals(tab.title)) {
            pushHomeFragment();
        } else if (tab.defaultTab && TAB_MENU.equals(tab.title)) {
            pushFragment(TAB_MENU, new MenuFragment(), AnimationHelper.AnimationDirection.NO_ANIMATION, true);
        } else if (TAB_ALARMS.equals(tab.title)) {
            pushFragment(TAB_ALARMS, new AlarmsFragment(), AnimationHelper.AnimationDirection.NO_ANIMATION, true);
        } else if (TAB_CHATS.equals(tab.title)) {
            pushFragment(TAB_CHATS, new ChatsFragment(), AnimationHelper.AnimationDirection.NO_ANIMATION, true);
        } else {
            showFragment(null, AnimationHelper.AnimationDirection.NO_ANIMATION);
            setActionBarTitle(tab.title, null);
            showActionBarBackButton(false);
        }
        mPreviousTabIndex = tabIndex;
    }

    // ---------------------------------------------------------------- stacks

    private Stack<AbstractNavigationFragment> stack(String tabName) {
        Stack<AbstractNavigationFragment> stack = mStacks.get(tabName);
        if (stack == null) {
            stack = new Stack<AbstractNavigationFragment>();
            mStacks.put(tabName, stack);
        }
        return stack;
    }

    public boolean isStackEmpty(String tabName) {
        return stack(tabName).isEmpty();
    }

    @Override
    public int getStackSize(String tabName) {
        return stack(tabName).size();
    }

    @Override
    public void clearStack(String tabName) {
        stack(tabName).clear();
    }

    /** The next fragment pushed on the directory tab is its root. */
    protected void setMainFragment() {
        clearStack(TAB_DIRECTORY);
    }

    protected void pushFragment(String tabName, AbstractNavigationFragment fragment, boolean addToStack) {
        pushFragment(tabName, fragment, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT, addToStack, null);
    }

    protected void pushFragment(String tabName, AbstractNavigationFragment fragment, AnimationHelper.AnimationDirection animation, boolean addToStack) {
        pushFragment(tabName, fragment, animation, addToStack, null);
    }

    /** Stacks the fragment on the tab; it shows when the tab is the current one. */
    @Override
    public void pushFragment(String tabName, AbstractNavigationFragment fragment, AnimationHelper.AnimationDirection animation,
                             boolean addToStack, Bundle payload) {
        if (payload != null) {
            fragment.setPayload(payload);
        }
        Stack<AbstractNavigationFragment> stack = stack(tabName);
        if (!addToStack && !stack.isEmpty()) {
            stack.pop();
        }
        stack.push(fragment);
        if (tabName.equals(mCurrentTab)) {
            showFragment(fragment, animation);
        }
        log.info("Pushed " + fragment.getClass().getSimpleName() + " on " + tabName);
    }

    /** Takes the top fragment off the current tab; false when it is the tab's only one. */
    protected boolean popFragment() {
        Stack<AbstractNavigationFragment> stack = stack(mCurrentTab);
        if (stack.size() <= 1) {
            return false;
        }
        stack.pop();
        showFragment(stack.peek(), AnimationHelper.AnimationDirection.LEFT_TO_RIGHT);
        return true;
    }

    /**
     * Unwinds the tab's stack to its first levels fragments and shows the top; an empty stack gets
     * the fragment.
     */
    protected void turboBack(String tabName, int levels, AbstractNavigationFragment fragmentIfEmpty, boolean dontUseAnimation) {
        Stack<AbstractNavigationFragment> stack = stack(tabName);
        while (stack.size() > levels) {
            stack.pop();
        }
        if (stack.isEmpty()) {
            stack.push(fragmentIfEmpty);
        }
        if (tabName.equals(mCurrentTab)) {
            showFragment(stack.peek(), dontUseAnimation ? AnimationHelper.AnimationDirection.NO_ANIMATION
                    : AnimationHelper.AnimationDirection.LEFT_TO_RIGHT);
        }
    }

    private void showFragment(AbstractNavigationFragment fragment, AnimationHelper.AnimationDirection animation) {
        if (fragment != null && fragment == mCurrentFragment && fragment.isAdded()) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (animation == AnimationHelper.AnimationDirection.LEFT_TO_RIGHT) {
            transaction.setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
        } else if (animation == AnimationHelper.AnimationDirection.RIGHT_TO_LEFT) {
            transaction.setCustomAnimations(R.animator.fragment_enter_anim, R.animator.fragment_exit_anim);
        }
        if (fragment != null) {
            transaction.replace(R.id.fragment_container, fragment);
        } else if (getCurrentNavigationFragment() != null) {
            transaction.remove(getCurrentNavigationFragment());
        }
        transaction.commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        mCurrentFragment = fragment;
        // the bar is the shown fragment's: the bar of the one before (its own, a search) goes
        handleSearchMode(fragment instanceof AbstractSearchFragment && ((AbstractSearchFragment) fragment).inSearchMode());
    }

    @Override
    protected AbstractNavigationFragment getCurrentNavigationFragment() {
        return mCurrentFragment != null ? mCurrentFragment : super.getCurrentNavigationFragment();
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFragment instanceof AbstractSearchFragment && ((AbstractSearchFragment) mCurrentFragment).inSearchMode()) {
            ((AbstractSearchFragment) mCurrentFragment).cancelSearch();
        } else if (!popFragment()) {
            super.onBackPressed();
        }
    }

    /**
     * The action bar's back: the previous fragment, or from the root of the directory tab up to the
     * directory's main screen.
     */
    @Override
    protected void onActionBarBackClicked() {
        if (popFragment()) {
            return;
        }
        if (TAB_DIRECTORY.equals(mCurrentTab) && !(mCurrentFragment instanceof MainDirectoryFragment)) {
            clearStack(TAB_DIRECTORY);
            pushDirectoryFragment(DIRECTORY_MAIN, null, AnimationHelper.AnimationDirection.LEFT_TO_RIGHT);
        }
    }

    @Override
    public void pushDirectoryFragment(int directoryType, Bundle payload) {
        pushDirectoryFragment(directoryType, payload, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
    }

    // ---------------------------------------------------------------- service messages

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        super.handleVapMessage(messageCode, obj);
        if (mCurrentFragment != null) {
            mCurrentFragment.handleVapMessage(messageCode, obj);
        }
    }

    @Override
    public void setFragmentForDeliverVap(AbstractNavigationFragment vapHandler) {
        mCurrentFragment = vapHandler;
    }

    @Override
    public void sessionReestablished() {
        super.sessionReestablished();
        if (mCurrentFragment != null) {
            mCurrentFragment.sessionReestablished();
        }
    }

    @Override
    protected String getAnalyticsDirectoryView() {
        return mCurrentFragment != null ? mCurrentFragment.getAnalyticsDirectoryName() : "";
    }

    // ---------------------------------------------------------------- links from other apps

    /**
     * Runs a link that reached this screen: a logout asks the user; the subclass runs the ones it
     * knows; any other is checked by the default strategy, which refuses an unknown one.
     */
    protected void handleInterApp(ActionInfo actionInfo) {
        clearInterAppActionInfo();
        if (actionInfo.getAction() == Action.LOGOUT) {
            new LogoutDialogHelper(this).show(true);
        } else {
            actionStrategy = new DefaultActionStrategy<ActionStrategyListener>(this);
            actionStrategy.executeAction(actionInfo);
        }
    }

    /** The settings of the link being run, or null. */
    public ActionSettings getCurrentActionSettings() {
        return null;
    }

    @Override
    public void onActionStrategySettings(ActionSettings actionSettings) {
    }

    @Override
    public void onActionStrategyError(Uri errorUri) {
        openUri(errorUri);
    }

    // ---------------------------------------------------------------- search and group message modes

    @Override
    public void handleSearchMode(boolean on) {
        setupActionBar(on);
        if (on) {
            AbstractNavigationFragment fragment = getCurrentNavigationFragment();
            if (fragment instanceof AbstractSearchFragment) {
                ((TextView) findViewById(R.id.ab_search_field)).setText(((AbstractSearchFragment) fragment).getSearchAction().getQuery());
            }
        }
    }

    @Override
    public void handleGroupMessageMode(boolean on) {
        groupMessageAction.setGroupMessageMode(on);
        setupBottomBar(false);
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshActionBar();
        }
    }

    /**
     * Writes to the recipients picked, under the subject that the directory tab's screen names, if
     * any.
     */
    @Override
    public void composeGroupMessage() {
        Stack<AbstractNavigationFragment> directory = stack(TAB_DIRECTORY);
        AbstractNavigationFragment shown = directory.isEmpty() ? null : directory.peek();
        startNewMessageActivity(shown instanceof UserUnitFragment ? ((UserUnitFragment) shown).getGroupMessageSubject() : null,
                null, null, true);
    }

    @Override
    public void addUserToGroupMessage(DirectoryNode user) {
        groupMessageAction.addUser(user);
    }

    @Override
    public void addUsersToGroupMessage(List<DirectoryNode> users) {
        for (DirectoryNode user : users) {
            groupMessageAction.addUser(user);
        }
    }

    @Override
    public void addRoleToGroupMessage(DirectoryObjectId role) {
        groupMessageAction.addRole(role);
    }

    @Override
    public void addRoomToGroupMessage(DirectoryObjectId room) {
        groupMessageAction.addRoom(room);
    }

    @Override
    public void removeUserFromGroupMessage(DirectoryNode user) {
        groupMessageAction.removeUser(user);
    }

    @Override
    public void removeUsersFromGroupMessage(List<DirectoryNode> users) {
        for (DirectoryNode user : users) {
            groupMessageAction.removeUser(user);
        }
    }

    @Override
    public void removeRoleFromGroupMessage(DirectoryObjectId role) {
        groupMessageAction.removeRole(role);
    }

    @Override
    public void removeRoomFromGroupMessage(DirectoryObjectId room) {
        groupMessageAction.removeRoom(room);
    }

    /**
     * Opens the conversation with the group message's recipients (users, roles, rooms), the title
     * its subject, and ends group message mode; with nobody picked it says so.
     */
    @Override
    public void startNewMessageActivity(String title, String uri, GroupInfo groupInfo, Boolean allowTextInput) {
        List<String> recipients = groupMessageAction.getRecipients();
        if (recipients.isEmpty()) {
            toastShort(getString(R.string.chats_no_recipients));
            return;
        }
        String conversation = ChatStorage.getInstance().getConversation(recipients, title).getId();
        handleGroupMessageMode(false);
        openChat(conversation);
    }

    @Override
    public void openChatScreen(DirectoryNode user) {
        openChat(user);
    }

    /** Opens the app's chat screen with the payload. */
    private void openChat(Serializable payload) {
        startActivity(getSytetixApp().getChatActivityClass(), payload, false, false, false);
    }

    // ---------------------------------------------------------------- profiles and other screens

    @Override
    public void showOtherUserProfile(DirectoryNode user) {
        startActivity(getSytetixApp().getUserProfileActivityClass(), user, false, false, false);
    }

    @Override
    public void showOtherRoleProfile(DirectoryNode role) {
        startActivity(getSytetixApp().getRoleProfileActivityClass(), role, false, false, false);
    }

    @Override
    public void showContactProfile(Contact contact) {
        startNextActivity("contact.click.trigger", contact);
    }

    @Override
    public void showAddContact() {
        startActivity(EditContactProfileActivity.class, null, false, false, false);
    }

    /** The menu's other screens are not in this app. */
    @Override
    public void showSettingsScreen() {
    }

    @Override
    public void showQuickMessagesScreen() {
    }

    @Override
    public void showFeedbackScreen() {
    }

    @Override
    public void showMyProfileScreen() {
    }

    /** Transfers start from their own screen. */
    @Override
    public boolean transferCallToUser(DirectoryNode user) {
        return false;
    }

    @Override
    public boolean transferCallToRole(DirectoryNode role) {
        return false;
    }

    @Override
    public void alarmUpdated(Alarm alarm) {
    }
}
