package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Pref;

/**
 * The preferences: the user's own and those the administrator set for the whole system.
 */
public class PrefResponse extends VapMessage
{
	private Pref user;
	private Pref system;

	public PrefResponse()
	{
	}

	public PrefResponse(Pref user, Pref system)
	{
		this.user = user;
		this.system = system;
	}

	public Pref getUser()	{	return user;	}
	public Pref getSystem()	{	return system;	}
}
