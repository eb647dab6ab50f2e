/*
 * Binds session listeners into the client. Each step the client sends, namely announce, login,
 * verification, continue, client update and logout, gets a request listener. That listener hears
 * whether the step went out and then its answer or error. A forced disconnect from the server
 * reaches its receive-only listener by type.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ForcedDisconnect;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.VerificationRequest;

/**
 * The session: announce, login, verification, continue, client update and logout, and the
 * server's forced disconnect.
 * Requests are sent with {@link SytetixClient#send}.
 */
public class SessionManager
{
	private final SytetixClient client;

	SessionManager(SytetixClient client)
	{
		this.client = client;
	}

	public void registerLoginListener(VapMessageListener<LoginRequest, LoginResponse> listener)
	{
		client.registerRequestListener(LoginRequest.class, listener);
	}

	public void registerLogoutListener(VapMessageListener<LogoutRequest, Ack> listener)
	{
		client.registerRequestListener(LogoutRequest.class, listener);
	}

	public void registerForcedDisconnectListener(VapMessageListener<NullMessage, ForcedDisconnect> listener)
	{
		// Paired with NullMessage because no request from the client comes before it.
		client.registerIncomingListener(ForcedDisconnect.class, listener);
	}

	public void registerVerificationListener(VapMessageListener<VerificationRequest, LoginResponse> listener)
	{
		// Verification is answered with the same LoginResponse type as login, but through its own
		// listener.
		client.registerRequestListener(VerificationRequest.class, listener);
	}

	public void registerContinueListener(VapMessageListener<ContinueRequest, Ack> listener)
	{
		client.registerRequestListener(ContinueRequest.class, listener);
	}

	public void registerAnnounceListener(VapMessageListener<Announce, Confirm> listener)
	{
		// An announce is answered with Confirm, not the Ack that logout, continue and client
		// update get.
		client.registerRequestListener(Announce.class, listener);
	}

	public void registerClientUpdateListener(VapMessageListener<ClientUpdate, Ack> listener)
	{
		client.registerRequestListener(ClientUpdate.class, listener);
	}
}
