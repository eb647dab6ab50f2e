/*
 * Checks chat on the Chats tab against the stub server, with a second client logged in elsewhere
 * acting as another user where one is needed. Incoming messages come either from console commands
 * or from that client. Outgoing messages are confirmed either through a listener registered on
 * Bob's client or by matching the CHAT line the server prints. The group tests pick people, a role
 * and a room in the directory, then check the compose count, the chat title and the recipients the
 * server received.
 */
package com.sytetix.android.ui.chat;

import android.view.View;
import android.widget.CheckBox;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.NullMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.*;

/** Alice's chats: Bob writes from the console, she reads and answers; she writes to a group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ChatTest extends LoggedInDevice {

    @Test
    public void aChatFromTheConsoleIsReadInTheChatsTabAndAnswered() throws Exception {
        SytetixClient bob = stubbed.loginElsewhere("bob", "bob1");
        // The listener is registered before Alice types, so her answer is captured for next() to
        // return.
        StubbedApp.Answers<NullMessage, ChatMessage> bobGets = new StubbedApp.Answers<NullMessage, ChatMessage>();
        bob.getChatManager().registerChatReceiveListener(bobGets);
        device.tap("tab_text");
        stubbed.server.command("chat bob Can you take bed 3?");
        device.until(() -> device.shows("Can you take bed 3?"));
        device.tap("Bob Brown");
        device.until(ChatActivity.class);
        device.until(() -> device.shows("Can you take bed 3?"));
        device.type("chat_text", "On my way");
        device.tap("chat_send");
        ChatMessage answer = (ChatMessage) bobGets.next();
        assertEquals("On my way", answer.getText());
        // The answer must reach Bob with Alice's text and with u1 as its sender.
        assertEquals("u1", answer.getFrom());
        device.until(() -> device.shows("On my way (delivered)"));
    }

    @Test
    public void aGroupMessageGoesToThePeoplePickedInTheDirectory() throws Exception {
        device.tap("tab_text");
        device.tap("chats_group_message");
        device.tap("tab_directory");
        device.until(() -> device.shows("Dave Davis"));
        device.tap("Dave Davis");
        device.tap("Erin Evans");
        device.tap("tab_text");
        device.until(() -> device.shows("Compose (2)"));
        device.tap("chats_compose");
        device.until(ChatActivity.class);
        device.type("chat_text", "Huddle at 3");
        device.tap("chat_send");
        // The order of recipients is not fixed, so the regex accepts dave,erin or erin,dave; (?s)
        // lets .* span the lines of the printed log.
        device.until(() -> stubbed.printed().matches("(?s).*CHAT alice to (dave,erin|erin,dave): Huddle at 3.*"));
    }

    /** Whether the check box of the list row that shows the text is checked. */
    private boolean checked(String text, int checkBoxId) {
        View row = device.find(text);
        // Climbs the parents of the view showing the text until one contains the check box; the
        // loop requires such an ancestor to exist.
        while (row.findViewById(checkBoxId) == null) {
            row = (View) row.getParent();
        }
        return ((CheckBox) row.findViewById(checkBoxId)).isChecked();
    }

    @Test
    public void aGroupMessageFromAnotherIsTitledWithTheNamesOfPeopleThisAppDidNotKnow() throws Exception {
        SytetixClient carol = stubbed.loginElsewhere("carol", "carol1");
        device.tap("tab_text");
        // The message goes to u1 and u2 with a null second argument, and the conversation is
        // expected to be titled with Bob's and Carol's names.
        carol.send(new ChatMessage(Arrays.asList("u1", "u2"), null, "Bed 3 is free"));
        device.until(() -> device.shows("Bob Brown, Carol Clark"));
    }

    @Test
    public void aRoleAndARoomPickedForAGroupMessageShowPickedAndReachTheirPeople() throws Exception {
        device.tap("tab_text");
        device.tap("chats_group_message");
        device.tap("tab_directory");
        device.tap("tab_view_role");
        // Nurse, held by several
        device.until(() -> device.shows("online"));
        device.tap("online");
        // Tapping the role's "online" row selects the role; the wait polls until its row's check
        // box is checked.
        device.until(() -> checked("online", R.id.cb_user_selected));
        device.tap("tab_view_rooms");
        device.until(() -> device.shows("Room 402"));
        device.tap("Room 402");
        device.until(() -> checked("Room 402", R.id.cb_location_selected));
        device.tap("tab_text");
        // Compose (2) counts the one role and the one room that were picked, not the people behind
        // them.
        device.until(() -> device.shows("Compose (2)"));
        device.tap("chats_compose");
        device.until(ChatActivity.class);
        // The title lists the room before the role.
        assertEquals("Room 402, Nurse", text("chat_title"));
        device.type("chat_text", "Huddle at 3");
        device.tap("chat_send");
        // The server receives the people the role and room stand for, in the order erin, carol,
        // dave.
        device.until(() -> stubbed.printed().contains("CHAT alice to erin,carol,dave: Huddle at 3"));
    }
}
