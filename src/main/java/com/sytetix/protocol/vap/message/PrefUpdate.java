package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Pref;

/**
 * Stores the user's preferences on the server. Acknowledged by an {@link Ack}.
 */
public class PrefUpdate extends VapMessage
{
	private Pref pref;

	public PrefUpdate()
	{
	}

	public PrefUpdate(Pref pref)
	{
		this.pref = pref;
	}

	public Pref getPref()	{	return pref;	}
}
