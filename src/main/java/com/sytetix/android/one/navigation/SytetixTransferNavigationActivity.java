/*
 * Shows a directory browser for picking where to send a call that is being transferred. onCreate
 * puts a MainDirectoryFragment in the container as the base and then calls pushHomeFragment.
 * pushDirectoryFragment picks a fragment class for a directory type and hands it to pushFragment,
 * which replaces the container, adds to the back stack and counts entries in fragmentsStackSize;
 * onBackPressed undoes the count, and getStackSize reports it. Choosing a user or role goes
 * through transferCallToUser or transferCallToRole into attemptCallTransfer, which starts an
 * attended or blind transfer and closes the screen. Voice responses and onCallFinished also close
 * it, and transferCallEnded blocks any later transfer attempt.
 */
package com.sytetix.android.one.navigation;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.Toast;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.one.directory.SytetixOneTeamFragment;
import com.sytetix.android.one.directory.SytetixOneUserDepartmentFragment;
import com.sytetix.android.one.directory.SytetixOneUserTeamFragment;
import com.sytetix.android.one.directory.SytetixOneUserUnitFragment;
import com.sytetix.android.one.directory.favorites.SytetixOneFavoritesFragment;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.directory.fragment.BuildingDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.DepartmentDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.GroupDrillDownSelectorFragment;
import com.sytetix.android.ui.directory.fragment.MainDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.PatientDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.RoleUsersFragment;
import com.sytetix.android.ui.directory.fragment.RoomDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.RoomUsersFragment;
import com.sytetix.android.ui.directory.fragment.RoomUsersWithPatientsFragment;
import com.sytetix.android.ui.directory.fragment.SuperHomeDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.UnitDirectoryFragment;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.sip.SIPCallId;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class SytetixTransferNavigationActivity extends BaseNavigationActivity {

    private static Logger log = Logger.getLogger(SytetixTransferNavigationActivity.class.getName());
    /**
     * Set only through setFragmentForDeliverVap. It receives every VAP message except id 401, and
     * a search fragment here becomes the cancel listener for a group drill-down.
     */
    private AbstractNavigationFragment visibleFragment;
    /**
     * Set by onCallFinished and never cleared. From then on attemptCallTransfer refuses without a
     * further toast.
     */
    private boolean transferCallEnded;
    /**
     * Stays "no view" until the first pushDirectoryFragment, then holds that fragment's analytics
     * directory name.
     */
    private String analyticsDirectoryView = "no view";

    /**
     * Counts the base fragment plus each pushed entry. For example, onCreate sets 1, one
     * pushFragment makes 2, and one back press returns it to 1.
     */
    private int fragmentsStackSize;

    @Override
    protected String getAnalyticsDirectoryView()
    {
        return analyticsDirectoryView;
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Only "voice.trigger" maps to an activity; any other trigger gives null.
        Class<? extends AbstractSytetixActivity> intentClass = null;
        if (trigger.equals("voice.trigger")) {
            intentClass = VoiceActivity.class;
        }
        return intentClass;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.single_directory_fragment);
        handleGroupMessageMode(false);
        handleSearchMode(false);

        // Added without addToBackStack, so it is the base screen that back presses return to.
        MainDirectoryFragment directoryFragment = new MainDirectoryFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, directoryFragment);
        fragmentTransaction.commit();

        // Run the pending transaction now; this must happen before showing the home
        // fragment since that also calls on fragments.
        fragmentManager.executePendingTransactions();
        // The base fragment is counted directly, because it was added here and not through
        // pushFragment.
        fragmentsStackSize = 1;

        pushHomeFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void clearStack(String tabName) {
        //Nothing to do
    }

    @Override
    public void pushMenuFragment(int menuType, AnimationHelper.AnimationDirection animationType) {
        //Nothing to do
    }

    @Override
    public void pushDirectoryFragment(int directoryType, Bundle payload) {
        // The two-argument form always pushes with NO_ANIMATION. pushFragment sets no custom
        // animators for that value.
        pushDirectoryFragment(directoryType, payload, AnimationHelper.AnimationDirection.NO_ANIMATION);
    }

    @Override
    public void pushDirectoryFragment(int directoryType, Bundle payload, AnimationHelper.AnimationDirection animationType) {
        AbstractNavigationFragment fragment;

        // DIRECTORY_DEPARTMENT_USERS and DIRECTORY_HOME_DEPARTMENT share a fragment. Any unlisted
        // type gets SytetixOneUserUnitFragment, the same class as DIRECTORY_HOME_UNIT. The cases
        // that return early perform the same steps as the shared tail below.
        switch (directoryType) {
            case DIRECTORY_MAIN:
                fragment = new MainDirectoryFragment();
                break;
            case DIRECTORY_BUILDINGS:
                fragment = new BuildingDirectoryFragment();
                break;
            case DIRECTORY_UNITS:
                fragment = new UnitDirectoryFragment();
                break;
            case DIRECTORY_DEPARTMENTS:
                fragment = new DepartmentDirectoryFragment();
                break;
            case DIRECTORY_HOME:
                fragment = new SuperHomeDirectoryFragment();
                break;
            // Type 9 is matched as a literal and gets the favorites fragment.
            case 9:
                fragment = new SytetixOneFavoritesFragment();
                break;
            case DIRECTORY_TEAMS:
                fragment = new SytetixOneTeamFragment();
                break;
            case DIRECTORY_TEAM_USERS:
                fragment = new SytetixOneUserTeamFragment();
                break;
            case DIRECTORY_HOME_UNIT:
                fragment = new SytetixOneUserUnitFragment();
                break;
            case DIRECTORY_DEPARTMENT_USERS:
            case DIRECTORY_HOME_DEPARTMENT:
                fragment = new SytetixOneUserDepartmentFragment();
                break;
            case DIRECTORY_ROOMS:
                fragment = new RoomDirectoryFragment();
                fragment.setPayload(payload);
                pushFragment("Directory", fragment, animationType);
                this.analyticsDirectoryView = fragment.getAnalyticsDirectoryName();
                return;
            case DIRECTORY_PATIENTS:
                fragment = new PatientDirectoryFragment();
                fragment.setPayload(payload);
                pushFragment("Directory", fragment, animationType);
                this.analyticsDirectoryView = fragment.getAnalyticsDirectoryName();
                return;
            case DIRECTORY_GROUP_DRILL_DOWN:
                fragment = new GroupDrillDownSelectorFragment();
                // The check runs while visibleFragment still points at the current screen. It
                // changes only when setFragmentForDeliverVap is called, so a search fragment on
                // screen becomes the cancel listener of the new drill-down.
                if (visibleFragment instanceof AbstractSearchFragment) {
                    GroupDrillDownSelectorFragment groupDrillDownSelectorFragment =
                            (GroupDrillDownSelectorFragment) fragment;
                    groupDrillDownSelectorFragment.setCancelSearchListener((AbstractSearchFragment) visibleFragment);
                }
                break;
            case DIRECTORY_ROOM_USERS:
                fragment = new RoomUsersFragment();
                break;
            case DIRECTORY_ROOM_USERS_WITH_PATIENTS:
                fragment = new RoomUsersWithPatientsFragment();
                break;
            case DIRECTORY_ROLE_USERS:
                fragment = new RoleUsersFragment();
                break;
            default:
                fragment = new SytetixOneUserUnitFragment();
                fragment.setPayload(payload);
                pushFragment("Directory", fragment, animationType);
                this.analyticsDirectoryView = fragment.getAnalyticsDirectoryName();
                return;
        }
        // Each case that breaks out of the switch ends here. The payload is set before the push,
        // and the analytics name is taken from the fragment just pushed.
        fragment.setPayload(payload);
        pushFragment("Directory", fragment, animationType);
        this.analyticsDirectoryView = fragment.getAnalyticsDirectoryName();
    }

    @Override
    public void setCurrentTab(int index) {
        //Nothing to do
    }

    @Override
    public void addUserToGroupMessage(DirectoryNode user) {
        //Nothing to do
    }

    @Override
    public void addUsersToGroupMessage(List<DirectoryNode> users) {
        //Nothing to do
    }

    @Override
    public void addRoleToGroupMessage(DirectoryObjectId role) {
        //Nothing to do
    }

    @Override
    public void addRoomToGroupMessage(DirectoryObjectId room) {
        //Nothing to do
    }

    @Override
    public void removeUserFromGroupMessage(DirectoryNode user) {
        //Nothing to do
    }

    @Override
    public void removeUsersFromGroupMessage(List<DirectoryNode> users) {
        //Nothing to do
    }

    @Override
    public void removeRoleFromGroupMessage(DirectoryObjectId role) {
        //Nothing to do
    }

    @Override
    public void removeRoomFromGroupMessage(DirectoryObjectId room) {
        //Nothing to do
    }

    @Override
    public void composeGroupMessage() {
        //Nothing to do
    }

    @Override
    public void handleVapMessage(int messageId, Object messageObj) {
        super.handleVapMessage(messageId, messageObj);

        // A 401 message is cast to VoiceResponse and never reaches visibleFragment. Other response
        // types under this id are ignored.
        if (messageId == 401) {
            VoiceResponse voiceResponse = (VoiceResponse) messageObj;

            // A completed transfer leaves search mode and closes the screen. The isFinishing check
            // avoids a second finish call.
            if (voiceResponse.getRespType() == VoiceResponse.RespType.VR_CALL_TRANSFERRED) {
                handleSearchMode(false);
                if (!isFinishing()) {
                    finish();
                }
            } else if (voiceResponse.getRespType() == VoiceResponse.RespType.VR_CALL_HANG_UP) {
                // A hang-up ends the call before any transfer started.
                toastTransferCallEndedAndThenFinish();
            }

        } else {
            // Messages that arrive before any handler is registered are dropped.
            if (visibleFragment != null) {
                visibleFragment.handleVapMessage(messageId, messageObj);
            }
        }
    }

    @Override
    public void setFragmentForDeliverVap(AbstractNavigationFragment vapHandler) {
        this.visibleFragment = vapHandler;
    }

    public void pushFragment(String tabName, AbstractNavigationFragment fragment, AnimationHelper.AnimationDirection animationDirection) {
        // Incremented before the transaction so getStackSize counts this entry. onBackPressed is
        // what decrements it.
        fragmentsStackSize++;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // LEFT_TO_RIGHT sets enter, exit and both pop animators. RIGHT_TO_LEFT sets only enter and
        // exit, so popping it back has no custom animation. A null or any other direction sets
        // none.
        if (animationDirection != null) {
            if (animationDirection == AnimationHelper.AnimationDirection.LEFT_TO_RIGHT) {
                fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_right_enter, R.animator.fragment_slide_left_exit,
                        R.animator.fragment_slide_left_enter, R.animator.fragment_slide_right_exit);
            } else if (animationDirection == AnimationHelper.AnimationDirection.RIGHT_TO_LEFT) {
                fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_anim, R.animator.fragment_exit_anim);
            }
        }
        // Replace plus addToBackStack lets a back press restore the previous fragment.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Run the pending transaction now so the fragment is in place right away.
        fragmentManager.executePendingTransactions();

        log.info("Displaying navigation fragment: " + fragment.getClass().getCanonicalName());
    }

    @Override
    public void showSettingsScreen() {
        //Nothing to do
    }

    @Override
    public void showQuickMessagesScreen() {
        //Nothing to do
    }

    @Override
    public void showFeedbackScreen() {
        //Nothing to do
    }

    @Override
    public void showTabs(boolean show) {
        //Nothing to do
    }

    @Override
    public void handleSearchMode(boolean on) {
        // Search mode here only changes the action bar through setupActionBar.
        super.setupActionBar(on);
    }

    @Override
    public void handleGroupMessageMode(boolean on) {
        //Nothing to do
    }

    @Override
    public void showMyProfileScreen() {
        //Nothing to do
    }

    @Override
    public void openChatScreen(DirectoryNode user) {
        //Nothing to do
    }

    @Override
    public void showOtherUserProfile(DirectoryNode user) {
        //Nothing to do
    }

    @Override
    public void showOtherRoleProfile(DirectoryNode role) {
        //Nothing to do
    }

    @Override
    public void showContactProfile(Contact contact) {
        //Nothing to do
    }

    @Override
    public void startNewMessageActivity(String title, String uri, GroupInfo groupInfo, Boolean allowTextInput) {
        //Nothing to do
    }

    @Override
    public void showAddContact() {
        //Nothing to do
    }

    @Override
    public boolean callUser(DirectoryNode user) {
        return false;
    }

    @Override
    public boolean callRole(DirectoryNode role) {
        return false;
    }

    @Override
    public boolean transferCallToUser(DirectoryNode user) {
        // A user who can't be called gets an error toast, and no transfer is attempted.
        CallInfoUtil.CallableInfo callInfo = CallInfoUtil.getCallableInfoForUser(user);
        if (!callInfo.isCallable()) {
            toastShort(getString(R.string.voice_call_transfer_non_callable_error));
            return false;
        }

        // The user's callable number is used both for the loop check and for a blind transfer.
        String callableNumber = callInfo.getCallableNumber();
        VoiceCallUser voiceCallUser = callInfo.createVoiceCallUser(user);
        return attemptCallTransfer(voiceCallUser, callableNumber);
    }

    /**
     * Begins the call transfer using the specified call user. Toasts and returns false if an error occurs.
     *
     * @param user           The user to transfer the call to.
     * @param callableNumber The number that corresponds to the voice call user.
     * @return {@code true} if the transfer was started, {@code false} otherwise.
     */
    private boolean attemptCallTransfer(VoiceCallUser user, String callableNumber) {
        // The hang-up has already been reported by toastTransferCallEndedAndThenFinish.
        if (transferCallEnded) {
            // previous toast should have enlightened user already
            return false;
        }

        // Sending the call back to the party it is being transferred from is refused as a loop.
        String transferredParty = getVoiceInfo().getTransferredParty();
        if (callableNumber.equals(transferredParty)) {
            toastShort(getString(R.string.voice_call_transfer_loop_error));
            return false;
        }

        String transferStyle = null;
        boolean success = true;
        // Attended transfer starts an outgoing call tagged with the SIP id of the call being
        // transferred. Any other transfer type goes through transferCall with just the number.
        if (getVoiceInfo().getTransferType() == VoiceInfoManager.TransferType.ATTENDED_TRANSFER) {
            SIPCallId sipCallId = getVoiceInfo().getTransferredCall();
            user.setAttendedTransferSipCallId(sipCallId);
            // If the outgoing call can't start, transferStyle stays null, so no analytics event is
            // sent and the method returns false.
            if (startOutgoingCall(user, true)) {
                transferStyle = "Attended";
            } else {
                success = false;
                Toast.makeText(this, getString(R.string.xfer_cancelled_for_incoming), Toast.LENGTH_SHORT).show();
            }
        } else {
            // A blind transfer is counted as success without checking what transferCall reports.
            transferStyle = "Blind";
            transferCall(callableNumber);
        }
        // Only transfers that actually started are tracked, labelled "Attended" or "Blind".
        if (transferStyle != null) {
            Properties props = new Properties();
            props.put("transferLookup", "Directory");
            props.put("transferStyle", transferStyle);
            AnalyticsUtil.trackEvent("Call Transferred", props);
        }

        // Reached whether or not an attended call started, so the screen closes once an attempt
        // gets past the two early checks.
        finish();
        log.info("Finished activity. Transferred call " + success);
        return success;
    }

    @Override
    public boolean transferCallToRole(DirectoryNode roleAssignmentNode) {
        // The assignment is found from the node's tag and user location. A null result is logged
        // as severe and the method returns false.
        Assignment assignment = roleAssignmentNode.getAssignmentByRoleAndLocationNames(
                roleAssignmentNode.getTag(), roleAssignmentNode.getUserLocation());
        if (assignment != null) {
            CallInfoUtil.CallableInfo callInfo = CallInfoUtil.getCallableInfoForAssignment(roleAssignmentNode, assignment);
            String callableNumber = callInfo.getCallableNumber();
            // A missing number is only logged at info level and returns false, with no toast.
            if (callableNumber != null) {
                // The call user is built from the number alone and set to call by phone. Unlike
                // transferCallToUser, there is no callable check first.
                VoiceCallUser user = new VoiceCallUser(new User("-1", callableNumber, callableNumber), getSytetixApp().getSessionToken(), null);
                user.setCallBy(VoiceCallUser.CallByField.CALL_BY_PHONE);

                // The role's display name is used only when the number is the node's own extension
                // or the client type is SYTETIX_ME.
                if (callableNumber.equals(roleAssignmentNode.getExtension())
                        || roleAssignmentNode.getClientType() == LicensedCapabilities.ClientType.SYTETIX_ME) {
                    user.setDisplayName(roleAssignmentNode.getDisplayName());
                }

                // Shares the ended, loop and attended-or-blind handling with user transfers.
                return attemptCallTransfer(user, callableNumber);
            } else {
                log.info("No callable number for assignment " + assignment.getRole() + " at " + assignment.getTarget());
                return false;
            }
        } else {
            log.severe("Cannot transfer call to role " + roleAssignmentNode.getDisplayName() + " with null assignment");
            return false;
        }

    }

    @Override
    public void alarmUpdated(Alarm alarm) {
        //Nothing to do
    }

    @Override
    public boolean canDisplayActiveEventsOnResume() {
        return false;
    }

    private void toastTransferCallEndedAndThenFinish() {
        // The guard covers both callers, the hang-up response and onCallFinished. Once the
        // activity is finishing, a second call adds no further toast.
        if (!isFinishing()) {
            log.info("Transfer call hung up before transfer started");
            handleSearchMode(false);
            toastShortAndFinish(getString(R.string.voice_call_transfer_call_ended));
        }
    }

    @Override
    public int getStackSize(String currentTab) {
        // The tab name is ignored. There is a single stack, whose depth is tracked by pushFragment
        // and onBackPressed.
        return fragmentsStackSize;
    }

    @Override
    public void onBackPressed() {
        // Skipping the decrement while finishing keeps the counter from dropping below the real
        // stack.
        if (isFinishing()) return;
        fragmentsStackSize--;
        super.onBackPressed();
    }

    @Override
    protected void bringVoiceActivityToFront(String tag) {
        // Search mode is switched off before the voice activity is brought forward.
        handleSearchMode(false);
        super.bringVoiceActivityToFront(tag);
    }

    @Override
    public void onCallFinished(String analyticsHangupWhoValue) {
        // Set before the toast so any transfer attempt after this point returns false at once.
        transferCallEnded = true;
        toastTransferCallEndedAndThenFinish();
        super.onCallFinished(analyticsHangupWhoValue);
    }

    @Override
    protected void onStop() {
        // The screen closes itself when it stops because an activity of a different class is now
        // the app's current one.
        if (!isFinishing() && !getSytetixApp().getCurrentActivity().getClass().equals(getClass())) {
            finish();
        }
        super.onStop();
    }

    @Override
    public boolean shouldShowPresenceIcon() {
        return false;
    }

    @Override
    public void pushFragment(String tabName, AbstractNavigationFragment fragment, AnimationHelper.AnimationDirection animationType, boolean showNowPlayingMenu, Bundle payload) {
        // showNowPlayingMenu is ignored. The payload is set here, and the three-argument
        // pushFragment does the push and the count.
        fragment.setPayload(payload);
        pushFragment(tabName, fragment, animationType);
    }
}
