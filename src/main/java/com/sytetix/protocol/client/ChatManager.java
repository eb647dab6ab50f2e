/*
 * Binds chat listeners into the client's two tables. Receive-only listeners hear messages the
 * server starts, picked by message type. Request listeners hear whether a message the client sent
 * went out, then get its answer or error matched by msg_key. Each class keeps one listener per
 * table, and a new registration replaces the old one.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;
import com.sytetix.protocol.vap.message.ConversationMuteRequest;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.UserActivityUpdate;

/**
 * Chats: messages both ways, their statuses, user activity, history, conversation info and mute,
 * and read receipts.
 * Requests are sent with {@link SytetixClient#send}.
 */
public class ChatManager
{
	private final SytetixClient client;

	ChatManager(SytetixClient client)
	{
		this.client = client;
	}

	public void registerChatReceiveListener(VapMessageListener<NullMessage, ChatMessage> listener)
	{
		client.registerIncomingListener(ChatMessage.class, listener);
	}

	/**
	 * Sending a ChatMessage is answered with a ChatStatus; a ChatMessage that arrives without a
	 * pending key goes to the receive listener instead.
	 */
	public void registerChatStatusListener(VapMessageListener<ChatMessage, ChatStatus> listener)
	{
		client.registerRequestListener(ChatMessage.class, listener);
	}

	public void registerChatStatusUpdateListener(VapMessageListener<NullMessage, ChatStatus> listener)
	{
		// A ChatStatus the server pushes on its own lands here, while one answering a sent
		// ChatMessage goes to the status listener above.
		client.registerIncomingListener(ChatStatus.class, listener);
	}

	public void registerReceivingUserActivityUpdateListener(VapMessageListener<NullMessage, UserActivityUpdate> listener)
	{
		client.registerIncomingListener(UserActivityUpdate.class, listener);
	}

	/**
	 * NullMessage stands as the answer type because the client sends its activity updates without
	 * expecting a reply.
	 */
	public void registerSendingUserActivityUpdateListener(VapMessageListener<UserActivityUpdate, NullMessage> listener)
	{
		client.registerRequestListener(UserActivityUpdate.class, listener);
	}

	public void registerChatHistoryListener(VapMessageListener<ChatHistoryRequest, ChatHistoryResponse> listener)
	{
		client.registerRequestListener(ChatHistoryRequest.class, listener);
	}

	public void registerConversationInfoListener(VapMessageListener<ConversationInfoRequest, ConversationInfoResponse> listener)
	{
		client.registerRequestListener(ConversationInfoRequest.class, listener);
	}

	public void registerConversationMuteListener(VapMessageListener<ConversationMuteRequest, Ack> listener)
	{
		client.registerRequestListener(ConversationMuteRequest.class, listener);
	}

	public void registerSendingReadReceiptListener(VapMessageListener<ReadReceipt, Ack> listener)
	{
		client.registerRequestListener(ReadReceipt.class, listener);
	}
}
