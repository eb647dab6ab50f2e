/*
 * Shows the call-history list as a modal screen. onCreate reuses the CallHistoryFragment already
 * in fragment_container, or adds one, runs the transaction at once and then calls
 * pushHomeFragment. Each VAP message goes to the base class first and then to that fragment.
 * Message id 13 also asks the app to cancel the modal activity. A row click or the dialer trigger
 * opens the detail or dialer activity through getNextActivity; most other navigation hooks are
 * empty, and back closes the screen.
 */
package com.sytetix.android.one.navigation;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.one.voice.PhoneDialerActivity;
import com.sytetix.android.one.voice.history.CallHistoryFragment;
import com.sytetix.android.one.voice.history.OtherUserCallDetailActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;

import java.util.List;

public class SytetixOneCallHistoryActivity extends BaseNavigationActivity {

    /**
     * The only fragment that handleVapMessage forwards to. It is typed as the navigation base
     * class but always holds a CallHistoryFragment, either found or created in onCreate.
     */
    AbstractNavigationFragment callHistoryFragment;

    @Override
    public boolean isModalActivity() {
        return true;
    }

    @Override
    protected String getAnalyticsDirectoryView()
    {
        // The screen reports an empty string as its analytics directory view.
        return "";
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Maps a trigger to the activity that startNextActivity opens. Only the row-click and
        // dialer triggers are known; any other trigger yields null.
        Class<? extends AbstractSytetixActivity> intentClass = null;
        if (trigger.equals("CALL_HISTORY_ROW_CLICKED_TRIGGER")) {
            intentClass = OtherUserCallDetailActivity.class;
        }
        else if (trigger.equals("dialer.trigger")) {
            intentClass = PhoneDialerActivity.class;
        }
        return intentClass;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.single_directory_fragment);
        handleGroupMessageMode(false);
        handleSearchMode(false);

        FragmentManager fragmentManager = getFragmentManager();
        // Must be assigned before any VAP message is forwarded to it. A screen recreated with
        // saved state, as after a rotation, has its history fragment back already.
        callHistoryFragment = (CallHistoryFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (callHistoryFragment == null) {
            callHistoryFragment = new CallHistoryFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, callHistoryFragment);
            fragmentTransaction.commit();
        }

        // Run the pending transaction now so the fragment exists before the home fragment is pushed.
        fragmentManager.executePendingTransactions();


        // Called only after executePendingTransactions, so the history fragment is attached when
        // the home fragment is pushed.
        pushHomeFragment();


    }
    @Override
    public void onBackPressed() {
        // There is no fragment stack to pop here, so back closes the whole activity.
        finish();
    }

    public void showDialer() {
        // Uses the "dialer.trigger" key, which getNextActivity maps to PhoneDialerActivity.
        startNextActivity("dialer.trigger", false);
    }

    @Override
    public void handleVapMessage(int messageId, Object messageObj) {
        super.handleVapMessage(messageId, messageObj);
        // The base class handles the message first, then the history fragment sees the same id and
        // object.
        callHistoryFragment.handleVapMessage(messageId, messageObj);
        if (messageId == 13)
        {
            // Passes true only while the app is in the foreground, as reported by isBackgrounded.
            getSytetixApp().cancelModalActivity(!getSytetixApp().isBackgrounded());
        }
    }

    @Override
    public void setCurrentTab(int index) {

    }

    @Override
    public void composeGroupMessage() {

    }

    @Override
    public void handleGroupMessageMode(boolean on) {

    }

    @Override
    public void handleSearchMode(boolean on) {

    }

    @Override
    public void showContactProfile(Contact contact) {

    }

    @Override
    public void showAddContact() {

    }

    @Override
    public void showTabs(boolean show) {

    }

    @Override
    public void clearStack(String tab) {

    }

    @Override
    public void pushMenuFragment(int menuType, AnimationHelper.AnimationDirection animationDirection) {

    }

    @Override
    public void pushDirectoryFragment(int directoryType, Bundle payload) {

    }

    @Override
    public void pushDirectoryFragment(int directoryType, Bundle payload, AnimationHelper.AnimationDirection animationDirection) {

    }

    @Override
    public void pushFragment(String tab, AbstractNavigationFragment fragment, AnimationHelper.AnimationDirection transitionAnim, boolean isDirectory, Bundle payload) {

    }

    @Override
    public void setFragmentForDeliverVap(AbstractNavigationFragment vapHandler) {



    }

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

    @Override
    public void openChatScreen(DirectoryNode user) {

    }

    @Override
    public void showOtherUserProfile(DirectoryNode rowData) {

    }

    @Override
    public void showOtherRoleProfile(DirectoryNode rowData) {

    }

    @Override
    public void startNewMessageActivity(String title, String uri, GroupInfo info, Boolean allowTextInput) {

    }

    @Override
    public void addUserToGroupMessage(DirectoryNode user) {

    }

    @Override
    public void addRoleToGroupMessage(DirectoryObjectId role) {

    }

    @Override
    public void removeUserFromGroupMessage(DirectoryNode user) {

    }

    @Override
    public void removeRoleFromGroupMessage(DirectoryObjectId role) {

    }

    @Override
    public boolean callUser(DirectoryNode user) {
        // None of the call or transfer hooks act on this screen; each reports false.
        return false;
    }

    @Override
    public boolean callRole(DirectoryNode node) {
        return false;
    }

    @Override
    public boolean transferCallToUser(DirectoryNode user) {
        return false;
    }

    @Override
    public boolean transferCallToRole(DirectoryNode user) {
        return false;
    }

    @Override
    public void alarmUpdated(Alarm alarm) {

    }

    @Override
    public void addUsersToGroupMessage(List<DirectoryNode> users) {

    }

    @Override
    public void addRoomToGroupMessage(DirectoryObjectId room) {

    }

    @Override
    public void removeUsersFromGroupMessage(List<DirectoryNode> users) {

    }

    @Override
    public void removeRoomFromGroupMessage(DirectoryObjectId room) {

    }

    @Override
    protected boolean shouldPropagateInterAppAction()
    {
        return false;
    }
}
