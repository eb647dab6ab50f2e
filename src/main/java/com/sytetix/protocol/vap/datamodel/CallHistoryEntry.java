package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;
import java.util.Date;

/**
 * One call of the user's call history as the server keeps it: its entry id (what a clear names),
 * the call's uuid, whether it was incoming, outgoing or missed, when it started and ended, whether
 * the user has seen it, and the other party. The party is a directory user when user is set, a
 * role when role is set, and otherwise the number with the caller id name that came with it.
 */
public class CallHistoryEntry implements Serializable
{
	public final static String INCOMING = "incoming";
	public final static String OUTGOING = "outgoing";
	public final static String MISSED = "missed";

	private int entry_id;
	private String call_uuid;
	private String call_type;
	private Date started;
	private Date finished;
	private boolean read;
	private User user;
	private RoleLocation role;
	private String number;
	private String display_name;

	public CallHistoryEntry()
	{
	}

	public CallHistoryEntry(int entryId, String callUuid, String callType, Date started, Date finished, boolean read,
			User user, RoleLocation role, String number, String displayName)
	{
		this.entry_id = entryId;
		this.call_uuid = callUuid;
		this.call_type = callType;
		this.started = started;
		this.finished = finished;
		this.read = read;
		this.user = user;
		this.role = role;
		this.number = number;
		this.display_name = displayName;
	}

	public int getEntryId()				{	return entry_id;	}
	public String getCallUuid()			{	return call_uuid;	}
	/** {@link #INCOMING}, {@link #OUTGOING} or {@link #MISSED}. */
	public String getCallType()			{	return call_type;	}
	public Date getStarted()			{	return started;	}
	/** Equal to the start, or null, when the call was not answered. */
	public Date getFinished()			{	return finished;	}
	public boolean isRead()				{	return read;	}
	public User getUser()				{	return user;	}
	public RoleLocation getRole()		{	return role;	}
	public String getNumber()			{	return number;	}
	public String getDisplayName()		{	return display_name;	}
}
