package com.sytetix.protocol.vap.message;

/**
 * The user's reply to an alarm, named by its message_id: the text of the chosen choice.
 * Acknowledged by an {@link Ack}.
 */
public class WctpReply extends VapMessage
{
	private String message_id;
	private String reply;

	public WctpReply()
	{
	}

	public WctpReply(String messageId, String reply)
	{
		this.message_id = messageId;
		this.reply = reply;
	}

	public String getMessageId()	{	return message_id;	}
	public String getReply()	{	return reply;	}
}
