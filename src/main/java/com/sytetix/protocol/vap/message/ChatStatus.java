package com.sytetix.protocol.vap.message;

/**
 * The status of a chat message: the server's answer to a sent one, or a later change. The answer
 * carries the msg_key of the message.
 */
public class ChatStatus extends VapMessage
{
	/** Where the message is. */
	public enum Status
	{
		/** the server took it */
		SENT,
		/** it reached a recipient's app */
		DELIVERED
	}

	private Status status;

	public ChatStatus()
	{
	}

	public ChatStatus(Status status)
	{
		this.status = status;
	}

	public Status getStatus()	{	return status;	}
}
