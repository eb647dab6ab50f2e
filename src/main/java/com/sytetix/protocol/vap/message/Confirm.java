package com.sytetix.protocol.vap.message;

/**
 * The server's answer to an {@link Announce}, with the server's version.
 */
public class Confirm extends VapMessage
{
	private String server_version;

	public Confirm()
	{
	}

	public Confirm(String serverVersion)
	{
		this.server_version = serverVersion;
	}

	public String getServerVersion()	{	return server_version;	}
}
