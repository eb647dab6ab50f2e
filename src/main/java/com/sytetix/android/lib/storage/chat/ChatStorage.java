package com.sytetix.android.lib.storage.chat;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.VapObject;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * The user's conversations while the session lasts, kept from the chats the server pushes (code
 * 200), the user's chats once sent (201) and the server's statuses of these (202). A conversation
 * is the one with the same other people, named by their user ids.
 */
public class ChatStorage {

    private static Logger log = Logger.getLogger(ChatStorage.class.getName());

    private static ChatStorage instance;

    /** One message of a conversation; the user's own has no sender. */
    public static class Chat {
        private final String fromName;
        private final String text;
        private final String msgKey;
        private ChatStatus.Status status;

        Chat(String fromName, String text, String msgKey) {
            this.fromName = fromName;
            this.text = text;
            this.msgKey = msgKey;
        }

        public boolean isMine() {
            return fromName == null;
        }

        public String getFromName() {
            return fromName;
        }

        public String getText() {
            return text;
        }

        /** The server's status of the user's own message, null until it answers. */
        public ChatStatus.Status getStatus() {
            return status;
        }
    }

    /** The messages with the same people, oldest first, and the subject of a group message. */
    public class Conversation {
        private final String id;
        private final List<String> userIds;
        private String subject;
        private final List<Chat> chats = new ArrayList<Chat>();

        Conversation(String id, List<String> userIds) {
            this.id = id;
            this.userIds = userIds;
        }

        public String getId() {
            return id;
        }

        /** The ids of the other people. */
        public List<String> getUserIds() {
            return userIds;
        }

        public String getSubject() {
            return subject;
        }

        public List<Chat> getChats() {
            return chats;
        }

        /** The subject, or the other people's names as a chat or the directory told them. */
        public String getTitle() {
            if (subject != null) {
                return subject;
            }
            List<String> title = new ArrayList<String>();
            for (String userId : userIds) {
                DirectoryNode user = DirectoryCache.getDirectory().getCachedNode(new DirectoryObjectId(VapObject.USER_TYPE, userId));
                title.add(names.containsKey(userId) ? names.get(userId) : user != null ? user.backupDisplayName() : userId);
            }
            return String.join(", ", title);
        }
    }

    /** The conversations, the one with the latest message last. */
    private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private final Map<String, String> names = new HashMap<String, String>();

    public static synchronized ChatStorage getInstance() {
        if (instance == null) {
            instance = new ChatStorage();
        }
        return instance;
    }

    /** The name the conversations show for the user. */
    public void setName(String userId, String name) {
        names.put(userId, name);
    }

    public Conversation getConversation(String id) {
        return conversations.get(id);
    }

    /**
     * The conversation with these people (user ids), new when there is none; a new one takes the
     * subject.
     */
    public Conversation getConversation(List<String> userIds, String subject) {
        List<String> sorted = new ArrayList<String>(new TreeSet<String>(userIds));
        String id = String.join(",", sorted);
        Conversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new Conversation(id, sorted);
            conversation.subject = subject;
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /** The conversations, the one with the latest message first. */
    public List<Conversation> getConversations() {
        List<Conversation> list = new ArrayList<Conversation>(conversations.values());
        Collections.reverse(list);
        return list;
    }

    /**
     * Takes a chat service message (200, 201 or 202; others are left alone).
     *
     * @param myId the logged-in user's id, who is no other person of a conversation
     */
    public void processMessage(int code, Object obj, String myId) {
        if (code == 200 || code == 201) {
            ChatMessage m = (ChatMessage) obj;
            List<String> others = new ArrayList<String>(m.getTo());
            if (code == 200) {
                others.add(m.getFrom());
                setName(m.getFrom(), m.getFromName());
            }
            others.remove(myId);
            // the people this app does not know yet are asked of the directory, for the title
            List<DirectoryObjectId> unknown = new ArrayList<DirectoryObjectId>();
            for (String id : others) {
                DirectoryObjectId userId = new DirectoryObjectId(VapObject.USER_TYPE, id);
                if (!names.containsKey(id) && !DirectoryCache.getDirectory().isNodeCached(userId)) {
                    unknown.add(userId);
                }
            }
            if (!unknown.isEmpty()) {
                DirectoryCache.getDirectory().setActiveNodesById(unknown, null);
            }
            Conversation conversation = getConversation(others, m.getSubject());
            conversation.chats.add(new Chat(code == 200 ? m.getFromName() : null, m.getText(), m.getMsgKey()));
            // the conversation moves to the end, as the latest
            conversations.remove(conversation.id);
            conversations.put(conversation.id, conversation);
        } else if (code == 202) {
            ChatStatus status = (ChatStatus) obj;
            for (Conversation conversation : conversations.values()) {
                for (Chat chat : conversation.chats) {
                    if (chat.isMine() && chat.msgKey != null && chat.msgKey.equals(status.getMsgKey())) {
                        chat.status = status.getStatus();
                        return;
                    }
                }
            }
            log.info("Status for an unknown chat " + status.getMsgKey());
        }
    }

    /** Forgets the conversations, as at logout. */
    public void clear() {
        conversations.clear();
        names.clear();
    }
}
