package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;

/**
 * A user's assignment: a role at a target, such as a unit, a room or a team.
 */
public class Assignment implements Serializable
{
	private DirectoryObject role;
	private DirectoryObject target;

	public DirectoryObject getRole()	{	return role;	}
	public DirectoryObject getTarget()	{	return target;	}
}
