package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.VapMessage;

/**
 * Listens to one kind of exchange: the requests of type S that the client sends and the messages
 * of type R that answer them, or, for a receive-only listener, the messages of type R that the
 * server starts.
 */
public interface VapMessageListener<S extends VapMessage, R extends VapMessage>
{
	/** A reply to a request, or a message the server started. */
	void receivedVapMessage(R m);

	/** The server refused the request; original is null when no pending request matches. */
	void receivedVapError(ErrorMessage m, S original);

	/** The request went out. */
	void sentVapMessage(S m);

	/** The request could not be sent, or the connection dropped before it was answered. */
	void couldNotDeliverVapMessage(S m);
}
