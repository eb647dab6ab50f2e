package com.sytetix.protocol.vap.message;

import java.util.List;

/**
 * A chat message, sent by the client (answered by a {@link ChatStatus}) or pushed by the server.
 * It goes to the users named by their ids, or to the holders of a role or the people of a room
 * named by its id; the server tells the sender of a message it pushes. A group message may carry
 * its subject.
 */
public class ChatMessage extends VapMessage
{
	private String from;
	private String from_name;
	private List<String> to;
	private String subject;
	private String text;

	public ChatMessage()
	{
	}

	/** The user's message to the users with these ids. */
	public ChatMessage(List<String> to, String subject, String text)
	{
		this.to = to;
		this.subject = subject;
		this.text = text;
	}

	/** A message from the user with this id and name, as the server pushes it. */
	public ChatMessage(String from, String fromName, List<String> to, String subject, String text)
	{
		this(to, subject, text);
		this.from = from;
		this.from_name = fromName;
	}

	public String getFrom()			{	return from;	}
	public String getFromName()		{	return from_name;	}
	public List<String> getTo()		{	return to;	}
	public String getSubject()		{	return subject;	}
	public String getText()			{	return text;	}
}
