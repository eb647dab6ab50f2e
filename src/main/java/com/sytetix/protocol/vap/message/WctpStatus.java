package com.sytetix.protocol.vap.message;

/**
 * The status of an alarm, named by its message_id: pushed by the server when the alarm was read,
 * replied to or closed, or sent by the client as a read receipt (acknowledged by an {@link Ack}).
 */
public class WctpStatus extends VapMessage
{
	/** What happened to the alarm. */
	public enum Status
	{
		/** the user read the alarm */
		READ,
		/** the alarm got its reply */
		REPLIED,
		/** the alarm ended on the server and takes no more replies */
		CLOSED
	}

	private String message_id;
	private Status status;

	public WctpStatus()
	{
	}

	public WctpStatus(String messageId, Status status)
	{
		this.message_id = messageId;
		this.status = status;
	}

	public String getMessageId()	{	return message_id;	}
	public Status getStatus()	{	return status;	}
}
