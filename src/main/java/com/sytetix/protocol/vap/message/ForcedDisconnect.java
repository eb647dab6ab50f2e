package com.sytetix.protocol.vap.message;

/**
 * The server ends the session, for the reason its code gives.
 */
public class ForcedDisconnect extends VapMessage
{
	private int disconnect_code;

	public ForcedDisconnect()
	{
	}

	public ForcedDisconnect(int disconnectCode)
	{
		this.disconnect_code = disconnectCode;
	}

	public int getDisconnectCode()	{	return disconnect_code;	}
}
