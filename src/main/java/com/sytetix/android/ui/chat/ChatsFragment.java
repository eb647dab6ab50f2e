/*
 * Lists the conversations from ChatStorage as a tab on AbstractListTabFragment. getItems supplies
 * the rows, and changesItems says which message codes call for a reload. refresh also shows the
 * group-message buttons that fit the current GroupMessageAction mode. Each row is tagged with its
 * conversation and uses this fragment as its click listener. onClick sorts clicks by button id and
 * treats any other view as a row, and every click ends in refresh so the buttons follow the mode
 * just set.
 */
package com.sytetix.android.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.chat.ChatStorage;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.navigation.AbstractListTabFragment;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;

import java.util.List;

/**
 * The Chats tab: the conversations, the latest first, with their last message; a tap opens one.
 * "New group message" starts group message mode, in which the directory's lists pick the
 * recipients; "Compose" then writes to them and "Cancel" ends the mode.
 */
public class ChatsFragment extends AbstractListTabFragment<ChatStorage.Conversation> implements View.OnClickListener {

    private Button groupButton;
    private Button composeButton;
    private Button cancelButton;

    @Override
    public AbstractNavigationFragment newInstance() {
        return new ChatsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats, container, false);
        emptyText = view.findViewById(R.id.list_empty);
        groupButton = (Button) view.findViewById(R.id.chats_group_message);
        composeButton = (Button) view.findViewById(R.id.chats_compose);
        cancelButton = (Button) view.findViewById(R.id.chats_cancel);
        groupButton.setOnClickListener(this);
        composeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        adapter = new ArrayAdapter<ChatStorage.Conversation>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatStorage.Conversation conversation = getItem(position);
                List<ChatStorage.Chat> chats = conversation.getChats();
                ((TextView) row.findViewById(android.R.id.text1)).setText(conversation.getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(chats.isEmpty() ? "" : chats.get(chats.size() - 1).getText());
                // onClick reaches its last branch for any view that is not one of the three
                // buttons, and reads the conversation from this tag.
                row.setTag(conversation);
                row.setOnClickListener(ChatsFragment.this);
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        return view;
    }

    @Override
    protected List<ChatStorage.Conversation> getItems() {
        return ChatStorage.getInstance().getConversations();
    }

    /** A chat came, went or changed status, or the directory told the names of its people. */
    @Override
    protected boolean changesItems(int messageCode) {
        // Codes 200 to 202 are chat events and 604 carries names. For example, 201 reloads the
        // list, while 203 or 603 does not.
        return messageCode >= 200 && messageCode <= 202 || messageCode == 604;
    }

    @Override
    protected void refresh() {
        super.refresh();
        GroupMessageAction group = GroupMessageAction.getInstance();
        // Only one set shows at a time: outside the mode only the group button, inside it compose
        // and cancel.
        groupButton.setVisibility(group.isGroupMessageMode() ? View.GONE : View.VISIBLE);
        composeButton.setVisibility(group.isGroupMessageMode() ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(group.isGroupMessageMode() ? View.VISIBLE : View.GONE);
        // The compose label is formatted with the current number of recipients, so picks made in
        // the directory show on the next refresh.
        composeButton.setText(getString(R.string.chats_compose, group.getRecipients().size()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.chats_group_message) {
            // Mode changes go through the navigation listener. The toast only prompts the user to
            // pick recipients from the lists.
            navigationListener.handleGroupMessageMode(true);
            navigationActivity.toastShort(getString(R.string.chats_pick_recipients));
        } else if (view.getId() == R.id.chats_compose) {
            navigationListener.composeGroupMessage();
        } else if (view.getId() == R.id.chats_cancel) {
            navigationListener.handleGroupMessageMode(false);
        } else {
            // Passes the conversation's id as the payload, which is the String case that
            // ChatActivity looks up in ChatStorage.
            navigationActivity.startActivity(getSytetixApp().getChatActivityClass(), ((ChatStorage.Conversation) view.getTag()).getId(), false, false, false);
        }
        // Runs after every branch, so the buttons match the mode that the listener just set.
        refresh();
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.chats_title);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Chats";
    }
}
