/*
 * Drives the logged-in user through the navigation screen of the stub-server app, tapping and
 * typing by view id or visible text. The tests check how directory screens reached by tabs, back
 * presses and searches replace each other in the fragment container. They also check that the user
 * list follows the server's presence, search paging, patient assignment and profile actions. Most
 * assertions compare the rows of users_list in order, so the server's stub data fixes the exact
 * names, headers such as "Search results", "Offline" and "Load more", and their sorting. The
 * device, stub and row helpers come from the LoggedInDevice base class.
 */
package com.sytetix.android.ui.directory;

import android.app.Fragment;
import android.widget.TextView;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.R;
import com.sytetix.android.one.directory.*;
import com.sytetix.android.one.directory.favorites.SytetixOneFavoritesFragment;
import com.sytetix.android.one.directory.profile.SytetixOneOtherUserProfileActivity;
import com.sytetix.android.one.directory.profile.SytetixOneRoleProfileActivity;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.one.voice.PhoneDialerActivity;
import com.sytetix.android.one.voice.history.CallHistoryFragment;
import com.sytetix.android.ui.alarms.AlarmsFragment;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.chat.ChatsFragment;
import com.sytetix.android.ui.directory.fragment.*;
import com.sytetix.android.ui.menu.MenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Alice logs in on the launcher and uses the directory of the stub server, as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DirectoryTest extends LoggedInDevice {

    /**
     * Captured once before each test. Any test that logs in again must reassign it, because
     * shown() reads its fragment manager.
     */
    private SytetixNavigationActivity nav;

    @Before
    public void atTheNavigationScreen() {
        // The cast makes every test fail at once unless login ends on the navigation screen.
        nav = (SytetixNavigationActivity) device.current();
    }

    private Fragment shown() {
        // Each tab and directory screen is swapped into this container, so the fragment it holds
        // tells which screen is in front.
        return nav.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void open(String idOrText, Class<?> fragment) throws Exception {
        device.until(() -> device.shows(idOrText));
        device.tap(idOrText);
        // isInstance also accepts subclasses, so a screen that extends the expected class
        // satisfies the wait too.
        device.until(() -> fragment.isInstance(shown()));
    }

    private List<String> users() {
        // Rows in list order, headers included. The equality checks below therefore depend on both
        // order and section headers.
        return rows("users_list");
    }

    /** Searches for Dave, opens his profile from the results and finds them again on coming back. */
    private void searchDaveAndComeBackFromHisProfile() throws Exception {
        device.tap("ab_search");
        device.type("ab_search_field", "dave");
        // Typing one lowercase word finds the single matching person under a "Search results"
        // header.
        device.until(() -> users().equals(Arrays.asList("Search results", "Dave Davis")));
        openProfileAndBack("Dave Davis");
        // Asserted without waiting: the results must already be there after returning from the
        // profile, not be fetched again.
        assertEquals(Arrays.asList("Search results", "Dave Davis"), users());
    }

    /** Taps the button of the dialog once it shows. */
    private void answer(String button) throws Exception {
        device.until(() -> device.shows(button));
        device.tap(button);
    }

    @Test
    public void eachTabKeepsItsStackAndTheVoiceTabCountsMissedCalls() throws Exception {
        // The first screen after login is the user's own unit, and the tab bar must be visible
        // before tabs can be tapped.
        device.until(() -> shown() instanceof SytetixOneUserUnitFragment && device.find("navigation_layout").isShown());
        // The stub server leaves one missed call, which the voice tab shows as its unread count.
        device.until(() -> "1".equals(((TextView) device.find("tab_voice").findViewById(R.id.tv_total_unread_count)).getText().toString()));
        open("ab_back", MainDirectoryFragment.class);
        open("Departments", DepartmentDirectoryFragment.class);
        open("tab_menu", MenuFragment.class);
        open("Favorites", SytetixOneFavoritesFragment.class);
        open("tab_voice", CallHistoryFragment.class);
        open("tab_alarm", AlarmsFragment.class);
        open("tab_text", ChatsFragment.class);
        // Returning to the directory tab shows the department list opened earlier, not the tab's
        // first screen, so each tab keeps its own back stack.
        open("tab_directory", DepartmentDirectoryFragment.class);
        // Likewise the menu tab comes back on the Favorites screen opened from it.
        open("tab_menu", SytetixOneFavoritesFragment.class);
        open("tab_directory", DepartmentDirectoryFragment.class);
        // Back pops the directory tab's stack from departments to the main directory. A further
        // back with nothing left finishes the navigation activity.
        device.back();
        assertTrue(shown() instanceof MainDirectoryFragment);
        device.back();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void theDirectoryIsBrowsedAndFollowsPresence() throws Exception {
        // Online people are listed first under the unit header, and offline people follow under
        // their own "Offline" header.
        device.until(() -> users().equals(Arrays.asList("4 West", "Alice Adams", "Dave Davis", "Erin Evans", "Offline", "Carol Clark")));
        stubbed.server.command("presence carol available");
        // Once the server marks the offline user available, they leave the offline section and
        // take their alphabetical place among the online people.
        device.until(() -> users().equals(Arrays.asList("4 West", "Alice Adams", "Carol Clark", "Dave Davis", "Erin Evans")));
        device.tap("tab_view_role");
        // The role view lists the unit's roles and counts the people online, which is three at
        // this point.
        device.until(() -> users().equals(Arrays.asList("4 West", "Charge Nurse", "Nurse")) && device.shows("3 online"));
        open("ab_back", MainDirectoryFragment.class);
        open("Departments", DepartmentDirectoryFragment.class);
        open("Cardiology", SytetixOneUserDepartmentFragment.class);
        device.until(() -> users().contains("Bob Brown"));
        // Two backs return from the department's users to the department list and then to the main
        // directory, where Teams is listed.
        device.back();
        device.back();
        open("Teams", SytetixOneTeamFragment.class);
        open("Rapid Response", SytetixOneUserTeamFragment.class);
        device.until(() -> users().containsAll(Arrays.asList("Alice Adams", "Dave Davis")));
        // the team's search results come back from the result opened
        searchDaveAndComeBackFromHisProfile();
        device.tap("ab_search_cancel");
        // After cancelling the search, two backs lead from the team's users to the team list and
        // back to the main directory.
        device.back();
        device.back();
        open("Buildings", BuildingDirectoryFragment.class);
        open("Main Building", UnitDirectoryFragment.class);
        open("4 West", SytetixOneUserUnitFragment.class);
    }

    @Test
    public void aDepartmentLandingSpotLeadsUpToTheSitesDirectory() throws Exception {
        // The forced logout link ends the preset session so that another user can log in.
        device.open("sytetix://logout?force=true");
        device.until(SytetixOneLoginActivity.class);
        device.type("login_username", "bob");
        device.type("login_password", "bob1");
        device.tap("login_button");
        nav = device.until(SytetixNavigationActivity.class);
        // This user's landing screen is a department rather than a unit.
        device.until(() -> shown() instanceof SytetixOneUserDepartmentFragment);
        open("ab_back", MainDirectoryFragment.class);
        device.until(() -> device.shows("Departments"));
    }

    @Test
    public void aPatientIsShownAuditedAndAssignedOnlyAfterConfirmation() throws Exception {
        // the unit with its rooms is loaded
        device.until(() -> device.shows("Alice Adams"));
        open("tab_view_rooms", RoomDirectoryFragment.class);
        device.until(() -> device.shows("Doe, Jane"));
        open("Room 401", RoomUsersWithPatientsFragment.class);
        device.until(() -> users().equals(Arrays.asList("Doe, Jane", "Care Team", "Alice Adams")));
        // Opening the room makes the stub server print an audit line recording that the user
        // viewed the patient.
        device.until(() -> stubbed.printed().contains("AUDIT alice viewed"));
        // a search in the room: its results come back from the result opened; cancelled, the room shows as before
        searchDaveAndComeBackFromHisProfile();
        device.tap("ab_search_cancel");
        // Cancelling the search must restore the room's own rows, with the patient first, before
        // the unassign button is used.
        device.until(() -> users().equals(Arrays.asList("Doe, Jane", "Care Team", "Alice Adams")) && device.shows("btn_patient_unassign"));
        device.tap("btn_patient_unassign");
        answer("Cancel");
        // Settling for half a second gives a wrongly applied unassignment time to show before the
        // list is checked.
        device.settle(0.5);
        assertTrue(users().contains("Alice Adams"));
        device.tap("btn_patient_unassign");
        answer("OK");
        // Once unassigned, the user's row disappears and the button turns into assign.
        device.until(() -> device.find("btn_patient_assign").isShown() && users().equals(Arrays.asList("Doe, Jane")));
        device.tap("btn_patient_assign");
        answer("OK");
        device.until(() -> device.find("btn_patient_unassign").isShown() && users().contains("Alice Adams"));
        // the patient leaves the room
        stubbed.server.command("remove person p1");
        device.until(() -> !users().contains("Doe, Jane"));
        device.back();
        open("Room 402", RoomUsersWithPatientsFragment.class);
        // The other room has no patient, only its team header and member.
        device.until(() -> users().equals(Arrays.asList("Room Team", "Erin Evans")));
    }

    @Test
    public void theActionBarFollowsTheTabAndTheScreenShown() throws Exception {
        device.until(() -> shown() instanceof SytetixOneUserUnitFragment);
        open("tab_voice", CallHistoryFragment.class);
        // Coming back from the voice tab restores the unit's own title, search and presence items
        // in the action bar.
        open("tab_directory", SytetixOneUserUnitFragment.class);
        assertEquals("4 West", text("ab_title"));
        assertTrue(device.find("ab_search").isShown() && device.find("ab_presence").isShown());
        open("tab_voice", CallHistoryFragment.class);
        device.tap("ab_call_histo_keypad_clear_all");
        device.until(PhoneDialerActivity.class);
        device.tap("ab_phone_dialer_cancel");
        device.until(SytetixNavigationActivity.class);
        // Cancelling the dialer returns to the call history with its action bar item still shown.
        assertTrue(device.shows("ab_call_histo_keypad_clear_all"));
        open("tab_directory", SytetixOneUserUnitFragment.class);
        device.tap("ab_search");
        device.type("ab_search_field", "a");
        open("Main Building", UnitDirectoryFragment.class);
        assertEquals("Main Building", text("ab_title"));
        // Opening a search result replaces the search field with the result's title.
        assertFalse(device.shows("ab_search_field"));
    }

    @Test
    public void searchShowsPagesOfResultsAndLoadsMore() throws Exception {
        device.until(() -> shown() instanceof SytetixOneUserUnitFragment);
        device.tap("ab_search");
        device.type("ab_search_field", "a");
        // A search for a single letter returns results a page at a time. The first page shows
        // three results and a "Load more" row.
        device.until(() -> users().equals(Arrays.asList("Search results", "General Hospital", "Main Building", "Doe, Jane", "Load more")));
        device.tap("Load more");
        // The second page appends three more results and keeps the "Load more" row at the end.
        device.until(() -> users().equals(Arrays.asList("Search results", "General Hospital", "Main Building", "Doe, Jane",
                "Cardiology", "Charge Nurse", "Cardiologist", "Load more")));
        open("Cardiology", SytetixOneUserDepartmentFragment.class);
        // the search shown again gets its next pages, once each
        device.back();
        // Returning from a result shows the search again with its pages so far, and the next page
        // can still be loaded.
        device.until(() -> device.shows("Load more"));
        device.tap("Load more");
        device.until(() -> users().contains("Carol Clark"));
        openProfileAndBack("Carol Clark");
        // Scrolling to the end brings the "Load more" row into view. It is tapped until the
        // results run out and the row disappears.
        device.scroll("users_list", true);
        device.tap("Load more");
        device.until(() -> !device.shows("Load more"));
        device.scroll("users_list", true);
        // The last three rows are the final page, sorted by name, with no "Load more" row after
        // them.
        List<String> end = users().subList(users().size() - 3, users().size());
        assertEquals(Arrays.asList("Carol Clark", "Dave Davis", "Erin Evans"), end);
    }

    @Test
    public void anotherPersonsProfileCallsWritesAndFavoursAndARoleProfileCallsTheRole() throws Exception {
        device.until(() -> device.shows("Dave Davis"));
        device.tap("Dave Davis");
        device.until(SytetixOneOtherUserProfileActivity.class);
        device.tap("action_bar_user_profile_favorite");
        // The favorite button's label flips to "Unfavorite" once the person is added.
        device.until(() -> device.shows("Unfavorite"));
        device.tap("user_profile_text_button");
        device.until(ChatActivity.class);
        device.back();
        device.until(SytetixOneOtherUserProfileActivity.class);
        device.tap("user_profile_call_button");
        // The call attempt ends in the base class's decline step before returning to the profile.
        declined();
        device.back();
        device.until(SytetixNavigationActivity.class);
        open("ab_back", MainDirectoryFragment.class);
        open("Departments", DepartmentDirectoryFragment.class);
        open("Cardiology", SytetixOneUserDepartmentFragment.class);
        device.tap("tab_view_role");
        device.until(() -> users().contains("Cardiologist"));
        device.tap("Cardiologist");
        device.until(SytetixOneRoleProfileActivity.class);
        // A role's profile shows the role name in place of a person's name.
        assertEquals("Cardiologist", text("user_info_name"));
        device.tap("user_profile_call_button");
        declined();
    }
}
