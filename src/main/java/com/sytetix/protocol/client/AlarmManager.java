/*
 * Binds alarm listeners into the client's two dispatch tables. Incoming registrations hear the
 * WCTP requests and statuses the server starts. Request registrations hear about replies, statuses
 * and history requests the client sends, and get their answers and errors. Registering again for
 * the same message class replaces the earlier listener.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

/**
 * Alarms (WCTP messages): the server's alarms and statuses, and the client's replies, statuses and
 * history requests.
 * Requests are sent with {@link SytetixClient#send}.
 */
public class AlarmManager
{
	private final SytetixClient client;

	AlarmManager(SytetixClient client)
	{
		this.client = client;
	}

	public void registerReceivingWctpRequestListener(VapMessageListener<NullMessage, WctpRequest> listener)
	{
		client.registerIncomingListener(WctpRequest.class, listener);
	}

	public void registerReceivingWctpStatusListener(VapMessageListener<NullMessage, WctpStatus> listener)
	{
		client.registerIncomingListener(WctpStatus.class, listener);
	}

	public void registerWctpHistoryListener(VapMessageListener<WctpHistoryRequest, WctpHistoryResponse> listener)
	{
		client.registerRequestListener(WctpHistoryRequest.class, listener);
	}

	public void registerReceivingWctpReplyListener(VapMessageListener<WctpReply, Ack> listener)
	{
		client.registerRequestListener(WctpReply.class, listener);
	}

	/**
	 * WctpStatus sits in both tables: a status that arrives with the key of one the client sent
	 * goes here, and any other goes to the incoming listener.
	 */
	public void registerReceivingSendWctpStatusListener(VapMessageListener<WctpStatus, Ack> listener)
	{
		client.registerRequestListener(WctpStatus.class, listener);
	}
}
