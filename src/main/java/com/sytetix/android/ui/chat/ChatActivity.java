/*
 * Shows one conversation: onCreate resolves the conversation in ChatStorage from the payload and
 * closes the activity when none results. It then binds an adapter that refresh fills from the
 * conversation's chats. Sending goes through the proxy without touching the list. The list changes
 * only when handleVapMessage receives codes 200 to 202 and reloads it.
 */
package com.sytetix.android.ui.chat;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.chat.ChatStorage;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One conversation: its messages, oldest first, the user's own with their status, and the field
 * to write the next. The payload is the other user (a directory node) or the id of a conversation
 * of the {@link ChatStorage}.
 */
public class ChatActivity extends AbstractSytetixActivity implements View.OnClickListener {

    private ChatStorage.Conversation conversation;
    private ArrayAdapter<ChatStorage.Chat> adapter;
    private EditText textField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable payload = getExtraSerializableData();
        ChatStorage storage = ChatStorage.getInstance();
        if (payload instanceof DirectoryNode) {
            DirectoryNode user = (DirectoryNode) payload;
            // The user's backup display name is recorded under their id before the conversation
            // for that single id, with a null subject, is fetched.
            storage.setName(user.getUserId(), user.backupDisplayName());
            conversation = storage.getConversation(Collections.singletonList(user.getUserId()), null);
        } else if (payload instanceof String) {
            conversation = storage.getConversation((String) payload);
        }
        // Any other payload type, or a lookup that returns null, ends the activity before a view
        // is set, so adapter stays null.
        if (conversation == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_chat);
        ((TextView) findViewById(R.id.chat_title)).setText(conversation.getTitle());
        textField = (EditText) findViewById(R.id.chat_text);
        findViewById(R.id.chat_send).setOnClickListener(this);
        // The two-line row gets the sender on the first line, or the user's own label for own
        // chats. The second line gets the text, with the delivery status added for own chats.
        adapter = new ArrayAdapter<ChatStorage.Chat>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatStorage.Chat chat = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(chat.isMine() ? getString(R.string.chat_me) : chat.getFromName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(chat.isMine()
                        ? getString(R.string.chat_own_text, chat.getText(), getString(statusText(chat.getStatus()))) : chat.getText());
                return row;
            }
        };
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(adapter);
        refresh();
    }

    private static int statusText(ChatStatus.Status status) {
        // A null status means no status has come yet and shows as sending. DELIVERED shows as
        // delivered, and any other status as sent.
        return status == null ? R.string.chat_sending : status == ChatStatus.Status.DELIVERED ? R.string.chat_delivered : R.string.chat_sent;
    }

    private void refresh() {
        // The whole list is rebuilt from the conversation each time, so status changes of older
        // chats show as well as new chats.
        adapter.clear();
        adapter.addAll(conversation.getChats());
    }

    /** Sends the text; it shows once sent (201). */
    @Override
    public void onClick(View view) {
        // Whitespace-only input sends nothing. The field is cleared at once, but the chat appears
        // only when a following 200 to 202 message triggers refresh.
        String text = textField.getText().toString().trim();
        if (!text.isEmpty()) {
            // The message goes to a copy of all the conversation's user ids, with the
            // conversation's subject.
            getProxy().sendChat(new ChatMessage(new ArrayList<String>(conversation.getUserIds()), conversation.getSubject(), text));
            textField.setText("");
        }
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        super.handleVapMessage(messageCode, obj);
        // adapter is null when onCreate ended early without a conversation, so a message arriving
        // then must not refresh.
        if (messageCode >= 200 && messageCode <= 202 && adapter != null) {
            refresh();
        }
    }
}
