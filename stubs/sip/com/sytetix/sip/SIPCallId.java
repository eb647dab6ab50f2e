/*
 * Stand-in for the SIP stack (no audio): a plain replacement written from its callers in this
 * project. Only the members the project uses are here.
 */
package com.sytetix.sip;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies one call of the SIP stack. The id is the stack's own call id and is what makes two
 * SIPCallIds equal; the uuid is the call's id on the server side (the caller uuid of call
 * notifications) and may be null or change, e.g. after a transfer.
 */
public class SIPCallId implements Serializable
{
	private final String id;
	private final String uuid;

	public SIPCallId(String id, String uuid)
	{
		this.id= id;
		this.uuid= uuid;
	}

	public String getId()		{	return id;	}
	public String getUuid()		{	return uuid;	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SIPCallId && Objects.equals(id, ((SIPCallId)o).id);
	}

	@Override
	public int hashCode()
	{
		return id != null ? id.hashCode() : 0;
	}
}
