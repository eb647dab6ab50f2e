package com.sytetix.protocol.vap.message;

import java.util.Date;
import java.util.List;

/**
 * An alarm pushed by the server: its id (the message_id that statuses and replies name), its
 * priority ("LOW", "NORMAL" or "HIGH"), its text, the reply choices offered to the user and when it
 * was raised.
 */
public class WctpRequest extends VapMessage
{
	private String message_id;
	private String priority;
	private String text;
	private List<String> choices;
	private Date timestamp;

	public WctpRequest()
	{
	}

	public WctpRequest(String messageId, String priority, String text, List<String> choices, Date timestamp)
	{
		this.message_id = messageId;
		this.priority = priority;
		this.text = text;
		this.choices = choices;
		this.timestamp = timestamp;
	}

	public String getMessageId()	{	return message_id;	}
	public String getPriority()	{	return priority;	}
	public String getText()	{	return text;	}
	public List<String> getChoices()	{	return choices;	}
	public Date getTimestamp()	{	return timestamp;	}
}
