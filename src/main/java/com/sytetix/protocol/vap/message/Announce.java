package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.AppInfo;

/**
 * The first message on a connection: the client's protocol version and application. Answered by a
 * {@link Confirm} with the server's version.
 */
public class Announce extends VapMessage
{
	private String protocol_version;
	private AppInfo app_info;

	public Announce()
	{
	}

	public Announce(String protocolVersion, AppInfo appInfo)
	{
		this.protocol_version = protocolVersion;
		this.app_info = appInfo;
	}
}
