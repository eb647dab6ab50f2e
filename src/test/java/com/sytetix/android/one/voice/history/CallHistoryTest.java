package com.sytetix.android.one.voice.history;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.R;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.menu.contact.EditContactProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alice's call history on the Voice tab: missed calls, pages, deleting, a party's calls by day. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest extends LoggedInDevice {

    /** The rows shown, by their names. */
    private Map<String, View> rows() {
        ListView list = (ListView) device.find("history_list");
        Map<String, View> rows = new LinkedHashMap<String, View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.call_history_list_bparty_name);
            if (name != null) {
                rows.put(name.getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    private void shown(String... names) throws Exception {
        device.until(() -> new ArrayList<String>(rows().keySet()).equals(Arrays.asList(names)));
    }

    private View swipeLeft(String name) throws Exception {
        View row = rows().get(name);
        device.swipe("history_list", ((ListView) device.find("history_list")).indexOfChild(row), true);
        return row.findViewById(R.id.call_history_list_delete_row_button);
    }

    /** The titles of the notifications posted. */
    private List<String> notifications() {
        List<String> titles = new ArrayList<String>();
        for (Notification posted : shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(posted.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private View badge() {
        return device.find("tab_voice").findViewById(R.id.tv_total_unread_count);
    }

    /** The user calls and gives up: the app fetches the newest page of its history. */
    private void missedCallFrom(String user) throws Exception {
        stubbed.server.command("call " + user);
        device.until(VoiceActivity.class);
        stubbed.server.command("cancel");
        device.until(() -> !(device.current() instanceof VoiceActivity));
    }

    @Test
    public void aMissedCallIsNotifiedAndBadgedUntilTheHistoryShowsItThenOnePartysCallsOrAllAreDeleted() throws Exception {
        // Back on a tab's root closes the app's screen; the service stays
        device.tap("tab_menu");
        device.back();
        stubbed.server.command("call bob");
        device.until(voice::displayingIncomingCall);
        stubbed.server.command("cancel");
        // Carol's missed call and now Bob's
        device.until(() -> notifications().equals(Arrays.asList("2 missed calls")));
        device.reopen();
        device.until(() -> device.current() instanceof SytetixNavigationActivity && badge().isShown());

        device.tap("tab_voice");
        shown("Bob Brown", "Carol Clark", "Dave Davis");
        assertFalse(badge().isShown());
        assertEquals(Arrays.asList(), notifications());
        device.tap("ab_call_histo_missed_calls_tab_option_layout");
        shown("Bob Brown", "Carol Clark");
        device.tap("ab_call_histo_all_calls_tab_option_layout");
        shown("Bob Brown", "Carol Clark", "Dave Davis");

        assertEquals(View.GONE, swipeLeft("Dave Davis").getVisibility());
        device.tap("ab_call_histo_edit");
        View delete = swipeLeft("Dave Davis");
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        shown("Bob Brown", "Carol Clark");
        device.tap("ab_call_histo_edit");

        // more calls than a page (30) holds, made on another phone; a missed call fetches the newest
        // page, which leaves a gap above the stored calls: these go until Load more brings them
        stubbed.server.command("called alice 5550100");
        for (int i = 0; i < 30; i++) {
            stubbed.server.command("called alice erin");
        }
        missedCallFrom("bob");
        shown("Bob Brown", "Erin Evans", "Load more");
        // back on the Voice tab: the reply to its read receipt is no page, so Load more stays
        device.tap("tab_directory");
        device.tap("tab_voice");
        device.settle(1);
        shown("Bob Brown", "Erin Evans", "Load more");
        device.tap("Load more");
        shown("Bob Brown", "Erin Evans", "555-0100", "Carol Clark");
        device.tap("ab_call_histo_edit");
        device.tap("ab_call_histo_keypad_clear_all");
        shown();
        assertTrue(device.find("history_empty_layout").isShown());
    }

    @Test
    public void editingListsEveryCallAfterTheMissedTabWhileTheHistoryChanges() throws Exception {
        device.tap("tab_voice");
        device.tap("ab_call_histo_missed_calls_tab_option_layout");
        shown("Carol Clark");
        device.tap("ab_call_histo_edit");
        shown("Carol Clark", "Dave Davis", "Bob Brown");
        // the history fetched again, then a party's calls deleted
        missedCallFrom("bob");
        shown("Bob Brown", "Carol Clark", "Dave Davis");
        swipeLeft("Carol Clark").performClick();
        shown("Bob Brown", "Dave Davis");
    }

    @Test
    public void aPartysDetailListsItsCallsUnderTheirDaysAndCallsBack() throws Exception {
        device.tap("tab_voice");
        shown("Carol Clark", "Dave Davis", "Bob Brown");
        device.tap("Bob Brown");
        OtherUserCallDetailActivity detail = device.until(OtherUserCallDetailActivity.class);
        ListView log = (ListView) detail.findViewById(R.id.shift_info_assignment_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            View row = log.getAdapter().getView(i, null, log);
            TextView day = (TextView) row.findViewById(R.id.call_log_title_day);
            rows.add(day != null ? "day" : ((TextView) row.findViewById(R.id.call_log_call_type)).getText()
                    + ", " + ((TextView) row.findViewById(R.id.call_log_call_duration)).getText());
        }
        assertEquals(Arrays.asList("day", "Incoming call, 0 h 2 min 10 s"), rows);
        device.tap("user_profile_call_button");
        device.until(VoiceActivity.class);
        assertEquals("Bob Brown", text("voice_bparty_full_name"));
        device.until(() -> stubbed.server.command("hangup").startsWith("CALL"));
        device.until(OtherUserCallDetailActivity.class);

        // a number that is no user's: a contact is added for it from its detail
        stubbed.server.command("called alice 5550100");
        missedCallFrom("bob");
        // missed on the call detail, not the navigation screen: notified all the same
        device.until(() -> notifications().equals(Arrays.asList("Missed call")));
        device.back();
        device.until(SytetixNavigationActivity.class);
        shown("Bob Brown", "555-0100", "Carol Clark", "Dave Davis");
        // Bob's row moves down to where the number's was, with his own picture
        missedCallFrom("carol");
        shown("Carol Clark", "Bob Brown", "555-0100", "Dave Davis");
        assertSame(device.app.getDrawable(R.drawable.vcom_dir_cellicon_generic_a).getConstantState(),
                ((ImageView) rows().get("Bob Brown").findViewById(R.id.call_history_list_avatar)).getDrawable().getConstantState());
        device.tap("555-0100");
        device.until(OtherUserCallDetailActivity.class);
        device.tap("Add contact");
        device.until(EditContactProfileActivity.class);
        assertEquals("5550100", text("edit_contact_number"));
        device.type("edit_contact_name", "Pharmacy");
        device.tap("edit_contact_save");
        device.until(() -> device.current() instanceof OtherUserCallDetailActivity && device.shows("Edit contact"));
        assertTrue(printed().contains("\"contacts\":[{\"display_name\":\"Pharmacy\",\"phone_num\":\"5550100\"}]"));
    }
}
