package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Presence;

/**
 * Sets the user's presence. Acknowledged by an {@link Ack}.
 */
public class ProfileUpdate extends VapMessage
{
	private Presence presence;

	public ProfileUpdate()
	{
	}

	public ProfileUpdate(Presence presence)
	{
		this.presence = presence;
	}

	public Presence getPresence()	{	return presence;	}
}
