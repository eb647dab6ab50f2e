/*
 * Covers the Menu tab's favorites and personal contacts for the logged-in user. Helpers wait for a
 * row or item to show before acting, and each swipe is aimed at a list row by its child index.
 * Swiping a favorite one way opens a chat and the other way starts a call. Edit mode combined with
 * a search checks how a removal shows in the list, and a new contact is created, then called by
 * swipe and from its profile.
 */
package com.sytetix.android.ui.menu;

import android.view.View;
import android.view.ViewGroup;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.one.menu.SytetixOneContactProfileActivity;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.menu.contact.EditContactProfileActivity;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alice's favorites and personal contacts in the Menu tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MenuTest extends LoggedInDevice {

    @Before
    public void start() throws Exception {
        // Every test starts on the Menu tab, from which Favorites and Contacts are opened.
        device.tap("tab_menu");
    }

    /** The person taps the item once it shows. */
    private void tap(String idOrText) throws Exception {
        device.until(() -> device.shows(idOrText));
        device.tap(idOrText);
    }

    /** The person swipes the row of the list that shows the text. */
    private void swipe(String listId, String text, boolean left) throws Exception {
        // Waits for the row first, since the list can fill in after the screen opens.
        device.until(() -> rows(listId).contains(text));
        ViewGroup list = (ViewGroup) device.find(listId);
        // Only the rows laid out now are searched. The index passed to device.swipe is the child's
        // position among them, not its place in the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // The first matching row is swiped and the search stops. If no child matches,
                // nothing is swiped and the caller's next wait fails instead.
                device.swipe(listId, i, left);
                return;
            }
        }
    }

    @Test
    public void favoritesAreCalledOrWrittenBySwipeAndEditModeRemovesOne() throws Exception {
        // Two favorites are added through the service proxy, so the Favorites list opens with two
        // people.
        stubbed.app.getServiceProxy().addFavorite(new DirectoryObjectId("user", "u2"));
        stubbed.app.getServiceProxy().addFavorite(new DirectoryObjectId("user", "u4"));
        tap("Favorites");
        // A swipe in one direction, here with left false, opens a chat with that person.
        swipe("users_list", "Bob Brown", false);
        device.until(ChatActivity.class);
        device.back();
        device.until(SytetixNavigationActivity.class);
        // A swipe the other way places a call, which the base class's decline step ends.
        swipe("users_list", "Dave Davis", true);
        declined();
        // removed during a search, Bob's row stays among the results shown
        tap("Edit");
        device.tap("ab_search");
        device.type("ab_search_field", "bob");
        device.until(() -> rows("users_list").equals(Arrays.asList("Done", "Search results", "Bob Brown")));
        swipe("users_list", "Bob Brown", true);
        // A favorite removed while search results show stays in the results. The one-second settle
        // gives a wrong refresh time to appear before the assert.
        device.settle(1);
        assertEquals(Arrays.asList("Done", "Search results", "Bob Brown"), rows("users_list"));
        device.tap("ab_search_cancel");
        // After cancelling the search, the favorites show without the removed person, and edit
        // mode stays on with "Done".
        device.until(() -> rows("users_list").equals(Arrays.asList("Done", "Favorites", "Dave Davis")));
        device.back();
        tap("Favorites");
        // Leaving and reopening Favorites ends edit mode, and the removal persists.
        device.until(() -> rows("users_list").equals(Arrays.asList("Edit", "Favorites", "Dave Davis")));
        // a search from the favorites: its results come back from the result opened
        device.tap("ab_search");
        device.type("ab_search_field", "bob");
        device.until(() -> rows("users_list").equals(Arrays.asList("Edit", "Search results", "Bob Brown")));
        openProfileAndBack("Bob Brown");
        assertTrue(rows("users_list").equals(Arrays.asList("Edit", "Search results", "Bob Brown")));
        // a team found shows at once, on the Directory tab
        device.type("ab_search_field", "Rapid");
        tap("Rapid Response");
        // Tapping a team in the results opens its member list directly, headed by the team name.
        device.until(() -> rows("users_list").equals(Arrays.asList("Rapid Response", "Alice Adams", "Dave Davis")));
    }

    @Test
    public void aContactIsAddedCalledBySwipeAndFromItsProfile() throws Exception {
        tap("Contacts");
        // The contact list starts empty and shows its empty-state text.
        device.until(() -> device.shows("No contacts yet."));
        device.tap("contacts_add");
        device.until(EditContactProfileActivity.class);
        device.type("edit_contact_name", "Bob mobile");
        device.type("edit_contact_number", "1002");
        device.tap("edit_contact_save");
        device.until(SytetixNavigationActivity.class);
        swipe("contacts_list", "Bob mobile", true);
        declined();
        tap("Bob mobile");
        device.until(SytetixOneContactProfileActivity.class);
        device.tap("call_contact");
        declined();
    }
}
