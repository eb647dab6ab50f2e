package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;

/**
 * A role at a location with the extension that reaches it, as call history names the party of a
 * role call.
 */
public class RoleLocation implements Serializable
{
	private String role;
	private String location;
	private String extension;

	public String getRole()	{	return role;	}
	public String getLocation()	{	return location;	}
	public String getExtension()	{	return extension;	}
}
