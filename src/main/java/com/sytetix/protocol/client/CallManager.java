/*
 * Binds call listeners into the client. Notifications and cancellations reach receive-only
 * listeners by message type. The history listener hears how a history request it sent fared, then
 * gets the response or error by msg_key.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.NullMessage;

/**
 * Calls: the server's incoming call notifications and cancellations, and call history.
 * Requests are sent with {@link SytetixClient#send}.
 */
public class CallManager
{
	private final SytetixClient client;

	CallManager(SytetixClient client)
	{
		this.client = client;
	}

	public void registerCallNotificationListener(VapMessageListener<NullMessage, CallNotification> listener)
	{
		client.registerIncomingListener(CallNotification.class, listener);
	}

	public void registerCallCancelNotificationListener(VapMessageListener<NullMessage, CallCancelNotification> listener)
	{
		client.registerIncomingListener(CallCancelNotification.class, listener);
	}

	/**
	 * Only one history listener is held; registering again replaces it.
	 */
	public void registerCallHistoryListener(VapMessageListener<CallHistoryRequest, CallHistoryResponse> listener)
	{
		client.registerRequestListener(CallHistoryRequest.class, listener);
	}
}
