package com.sytetix.protocol.vap.datamodel;

/**
 * The client application's name and version, as it tells them to the server.
 */
public class AppInfo
{
	private String name;
	private String version;

	public AppInfo()
	{
	}

	public AppInfo(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	public String getName()	{	return name;	}
	public String getVersion()	{	return version;	}
}
